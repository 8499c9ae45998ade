package com.weldeza.wechat.app.model;

/**
 * Plain holder with three string fields, all null until set.
 */
public class BroadcastEntry
{
    private String name;
    private String action;
    private String detail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
