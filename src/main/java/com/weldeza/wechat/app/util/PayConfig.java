package com.weldeza.wechat.app.util;

public class PayConfig
{
    /**
     * Static flag; it stays false unless something sets it at runtime.
     */
    public static boolean hidePay = false;
}
