package com.weldeza.wechat.app.model;

import java.io.Serializable;

/**
 * Serializable so it can be passed as an Intent extra, as ChatAdapter does under "image_info".
 * sizeText is shown as stored and is never derived from size here. The selected flag drives
 * DocGridAdapter's mark.
 */
public class FileItem implements Serializable
{
    private String path;
    private String name;
    private long size;
    private String sizeText;
    private int time;
    private boolean selected;
    private int width;
    private int height;
    private String thumbPath;
    private String srcPath;
    private byte typeMask;
    private int index;
    private int sortValue;
    private int id;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public byte getTypeMask() {
        return typeMask;
    }

    public void setTypeMask(byte typeMask) {
        this.typeMask = typeMask;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSortValue() {
        return sortValue;
    }

    public void setSortValue(int sortValue) {
        this.sortValue = sortValue;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
