/*
 * Carries one video file's display data and its download state: checked, queued, downloading,
 * downloaded, progress and byte counts. Callers flip the flags through the setters. reset returns
 * the download state to a fresh one while keeping the file's name, duration and total size.
 */
package com.obrerix.hicamera.bean;

public class VideoFileBean {
    private boolean isChecked=false;
    private int progress=0;
    private boolean isDownloading=false;
    private boolean bInDownloadList = false;
    private boolean isDownloaded = false;
    private String name;
    private long during;
    private int totalSize;
    private int downloadedSize;
    public VideoFileBean(){

    }
    public VideoFileBean(String name){
        this.name=name;
    }

    /**
     * Delegates to Object, so two beans are equal only when they are the same instance, even if
     * they share a name.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDuring(long during) {
        this.during = during;
    }

    public long getDuring() {
        return during;
    }

    public void setTotalSize(int size) {
        this.totalSize = size;
    }

    public int getTotalSize() {
        return this.totalSize;
    }

    public void setDownloadedSize(int size) {
        this.downloadedSize = size;
    }

    public int getDownloadedSize() {
        return this.downloadedSize;
    }

    /**
     * Sets both sizes in one call, e.g. (1000, 250) for a file with 250 of its 1000 units fetched.
     */
    public void setFileSize(int totalSize, int downloadedSize) {
        this.totalSize = totalSize;
        this.downloadedSize = downloadedSize;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean getChecked() {
        return isChecked;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setbInDownloadList(boolean b) {
        this.bInDownloadList = b;
    }

    public boolean bInDownloadList() {
        return bInDownloadList;
    }

    public void setIsDownloaded(boolean b) {
        this.isDownloaded = b;
    }

    public boolean isDownloaded() {
        return this.isDownloaded;
    }

    /**
     * Clears progress, downloadedSize and every flag but leaves name, during and totalSize as they
     * were, so the same bean can be queued again.
     */
    public void reset(){

        progress=0;
        bInDownloadList = false;
        isChecked = false;
        isDownloading = false;
        isDownloaded = false;
        downloadedSize = 0;
    }

}
