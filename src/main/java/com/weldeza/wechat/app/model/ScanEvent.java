package com.weldeza.wechat.app.model;

/**
 * Event posted on EventBus. type says what data holds; uid is set only for conversation results.
 */
public class ScanEvent
{
    public int type;
    public int serviceId;
    public Object data;
    public String uid;

    public ScanEvent(int type) {
        this.type = type;
    }

    public ScanEvent(int type, int serviceId, Object data) {
        this.type = type;
        this.serviceId = serviceId;
        this.data = data;
    }
}
