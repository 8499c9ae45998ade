package com.weldeza.wechat.app.model;

import android.os.Build;

/**
 * App-wide state. vipType is the membership level: 1 = not paid, 2 = VIP1, 3 = full.
 */
public class AppConfig
{
    /**
     * 3 is the only value that shows deleted chat messages unmasked in ChatAdapter.
     */
    public static int vipType = 1;
    public static boolean isQq;
    public static String microMsgPath;
    public static boolean isNeedConnectPC = true;
    public static int needPCBk;
    public static boolean isSH;
    public static boolean isChangePay = true;
    public static boolean pcConnected;
    public static boolean showPolicy;

    public static String brand = Build.BRAND;
    public static boolean wxIdFlag;
    public static boolean upgradeLocked;
    public static boolean isSpecialDiscount;
    public static String wxPayIdType = "";
    public static int contactLockMode;

    public static String wxService;
    public static String qqService;
    public static String qqTwoService;
    public static String phoneService;
    public static String wxUrl;
    /**
     * MainActivity passes forceUpdate and forceUrl to UpdateManager when it starts. A value of 0
     * shows no panel.
     */
    public static int forceUpdate;
    public static String forceUrl;
    public static String hwBackupUrl;

    public static int firstPlanPrice = 98;
    public static int secondPlanPrice = 28;
    public static int fixPlanPrice = 70;
    public static boolean redEnvelopeEnabled;
    public static int redEnvelopeFlag;
}
