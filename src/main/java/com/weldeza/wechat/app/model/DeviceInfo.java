package com.weldeza.wechat.app.model;

/**
 * Holds the lower-cased brand that MainActivity compares against. RecoverApplication.onCreate sets
 * it before any activity starts.
 */
public class DeviceInfo
{
    // lower-case device brand, set by the Application class
    public static String brand = "";
}
