package com.obrerix.hicamera.bean;

/**
 * A folder on the camera's TF card (named yyyyMMdd) and whether it is ticked in the grid.
 */
public class DirectoryBean {
    private String path;
    private boolean isChecked;

    public DirectoryBean(String path, boolean checked) {
        this.path = path;
        this.isChecked = checked;
    }

    public String getPath() {
        return path;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
