package com.weldeza.wechat.app.model;

import java.io.Serializable;

/**
 * Serializable so it can travel in Intents and Bundles. In ChatAdapter, type 0 is the user's own
 * message and contentType 3, 34 and 43 are image, voice and video. A deleted message is masked
 * unless vipType is 3.
 */
public class ChatMessage implements Serializable
{
    /**
     * May be null. ChatAdapter then shows it as empty text.
     */
    private String content;
    private String imgPath;
    private int contentType;
    private int time;
    private String headPath;
    private String name;
    private String videoPath;
    private String voicePath;
    private String uid;
    private int type;
    private int voiceSec;
    private String msgId;
    private boolean deleted;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getHeadPath() {
        return headPath;
    }

    public void setHeadPath(String headPath) {
        this.headPath = headPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVoicePath() {
        return voicePath;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVoiceSec() {
        return voiceSec;
    }

    public void setVoiceSec(int voiceSec) {
        this.voiceSec = voiceSec;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
