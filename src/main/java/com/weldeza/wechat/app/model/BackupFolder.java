package com.weldeza.wechat.app.model;

/**
 * BackupInfoAdapter shows only the last path segment and the time formatted as "yyyy/MM/dd HH:mm".
 */
public class BackupFolder
{
    private String path;
    private int time;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
