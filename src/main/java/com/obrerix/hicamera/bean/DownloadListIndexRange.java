/*
 * Holds three positions into a download list (start, middle and end), where -1 means unset. The
 * constructor and reset put all three back to -1, and the single setters clamp lower values to -1,
 * e.g. setStartIndex(-5) stores -1.
 */
package com.obrerix.hicamera.bean;

public class DownloadListIndexRange {

    private int startIndex = -1;
    private int middleIndex = -1;
    private int endIndex = -1;
    public DownloadListIndexRange() {
        startIndex = -1;
        middleIndex = -1;
        endIndex = -1;
    }

    /**
     * Unlike the single setters, this stores values as given, so a value below -1 is kept.
     */
    public void setIndex(int start, int middle, int end) {
        this.startIndex = start;
        this.middleIndex = middle;
        this.endIndex = end;
    }

    public void setStartIndex(int index) {
        this.startIndex = index < -1 ? -1 : index;
    }

    public void setMiddleIndex(int index) {
        this.middleIndex = index < -1 ? -1 : index;
    }

    public void setEndIndex(int index) {
        this.endIndex = index < -1 ? -1 : index;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public int getMiddleIndex() {
        return this.middleIndex;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public void reset() {
        this.startIndex = -1;
        this.middleIndex = -1;
        this.endIndex = -1;
    }
}
