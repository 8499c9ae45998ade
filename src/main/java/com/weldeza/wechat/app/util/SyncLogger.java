/*
 * Builds a signed report of device, app and membership fields, sends it with HttpRequests.get, and
 * writes parts of the reply back into AppConfig's shared static fields. The request map and the
 * signature string are filled side by side. The signature is an underscore-joined string in a
 * fixed field order, which differs from the map's key order, and it is sent as its MD5 under
 * app_sign. Event 1001 also carries a clipboard code, and the signature is rebuilt to include it.
 * The callback then updates wxPayIdType, isSpecialDiscount and vipType.
 */
package com.weldeza.wechat.app.util;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.weldeza.wechat.app.RecoverApplication;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.api.HttpRequests;
import com.weldeza.wechat.app.api.JsonParser;
import com.weldeza.wechat.app.api.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * SyncLogger handles logging and VIP status management
 */
public class SyncLogger { // 同步日志工具类，处理日志记录和VIP状态管理

    /**
     * Send sync log to server
     *
     * @param eventType 事件类型
     */
    public static void syncLog(int eventType) { // 发送同步日志到服务器
        Map<String, String> data = new HashMap<>(); // 创建请求数据Map
        String channel = Func.getUmengChannel(RecoverApplication.getContext()); // 获取渠道号
        String millis = String.valueOf(System.currentTimeMillis()); // 获取当前时间戳
        String appVersionName = Func.getVersionName(RecoverApplication.getContext()); // 获取应用版本号
        String deviceId = Func.getMachineCode(RecoverApplication.getContext()); // 获取设备ID
        String nType = String.valueOf(eventType); // 事件类型转字符串
        data.put("at", "api/syncLog"); // API地址
        data.put("app_chan", channel); // 应用渠道
        data.put("app_time", millis); // 应用时间
        data.put("app_ver", appVersionName); // 应用版本
        data.put("device_id", deviceId); // 设备ID
        data.put("event_type", nType); // 事件类型
        // Set to "1" only when wxIdFlag is on. The same value is sent as wx_id and appended as the
        // last signature segment, so the two must stay equal.
        String deviceInfoSign = ""; // wx_id 的取值，同时参与签名
        if (AppConfig.wxIdFlag) { // 如果启用微信ID标志
            deviceInfoSign = "1"; // 设置为1
            data.put("wx_id", deviceInfoSign); // 添加微信ID
        }
        String sysVer = Build.VERSION.RELEASE; // 系统版本
        String model = android.os.Build.MODEL; // 设备型号
        String brand = AppConfig.brand; // 品牌
        String mPackage = Func.getAppPackageName(RecoverApplication.getContext()); // 包名
        data.put("sys_version", sysVer); // 系统版本
        data.put("model", model); // 设备型号
        data.put("brand", brand); // 品牌
        data.put("app_package", mPackage); // 包名
        data.put("app_col", AppConfig.vipType + ""); // VIP等级
        String sign; // 签名变量
        if (AppConfig.wxIdFlag) { // 如果启用微信ID标志
            // The segments are channel, vipType, a fixed literal, package, time, version, brand,
            // device, event, model and system version. For example, a vipType of 0 gives
            // "channel_0_…". The receiver must join them in exactly this order, or the MD5 will
            // not match.
            sign = channel + "_" + AppConfig.vipType + "_YOUR_SIGN_SECRET_" + mPackage + "_" + millis + "_" + appVersionName + "_" + brand + "_" + deviceId + "_" + nType + "_" + model + "_" + sysVer + "_" + deviceInfoSign;
        } else { // 否则
            sign = channel + "_" + AppConfig.vipType + "_YOUR_SIGN_SECRET_" + mPackage + "_" + millis + "_" + appVersionName + "_" + brand + "_" + deviceId + "_" + nType + "_" + model + "_" + sysVer;
        }

        // For event 1001 the signature is built again with clipCode placed between brand and
        // deviceId. Every other event keeps the signature built above.
        if (eventType == 1001) { // 如果是事件类型1001
            String clipCode = Func.getClipboardText(RecoverApplication.getContext()); // 获取剪贴板中的激活码
            // Clipboard text is accepted only when it is exactly 32 characters long. Anything
            // else, including empty or null text, becomes "0", and that "0" is also what gets
            // signed.
            if (TextUtils.isEmpty(clipCode) || clipCode.length() != 32) { // 如果激活码为空或长度不等于32
                clipCode = "0"; // 设置为0
            }
            data.put("clip_code", clipCode); // 添加激活码
            if (AppConfig.wxIdFlag) { // 如果启用微信ID标志
                sign = channel + "_" + AppConfig.vipType + "_YOUR_SIGN_SECRET_" + mPackage + "_" + millis + "_" + appVersionName + "_" + brand + "_" + clipCode + "_" + deviceId + "_" + nType + "_" + model + "_" + sysVer + "_" + deviceInfoSign;
            } else { // 否则
                sign = channel + "_" + AppConfig.vipType + "_YOUR_SIGN_SECRET_" + mPackage + "_" + millis + "_" + appVersionName + "_" + brand + "_" + clipCode + "_" + deviceId + "_" + nType + "_" + model + "_" + sysVer;
            }
        }
        // The request carries only the hash of the joined string, never the string itself.
        data.put("app_sign", Func.md5Hash(sign)); // 添加应用签名
        
        HttpRequests.get(null, data, new ResultCallback() { // 发送请求
            @Override
            public void onSuccess(Activity activity, String result) { // 请求成功回调
                // wxPayIdType is filled from the first reply that arrives while it is still empty.
                // Later replies never overwrite it.
                if (TextUtils.isEmpty(AppConfig.wxPayIdType)) { // 如果微信支付ID类型为空
                    AppConfig.wxPayIdType = JsonParser.getWxPayIdType(result); // 获取微信支付ID类型
                }
                int oldVipLevel = JsonParser.getIsVip(result); // 获取服务端返回的VIP等级
                if (!AppConfig.upgradeLocked) { // 如果升级未锁定
                    AppConfig.isSpecialDiscount = JsonParser.getDiscountType(result) == 2; // 获取特殊折扣类型
                    // The server level can only raise vipType here and never lowers it. For
                    // example, a local 2 with a server 1 stays 2.
                    if (AppConfig.vipType < oldVipLevel) { // 如果当前VIP等级小于服务端VIP等级
                        AppConfig.vipType = oldVipLevel; // 更新VIP等级
                    }

                    if ("".contains("vip1")) {
                        AppConfig.vipType = 2; // 设置为VIP 2级
                        return;
                    }
                    if (!"".contains("vip2")) {
                        return;
                    }
                }
                // This line is reached when upgradeLocked is true. In that case the reply's level
                // and discount are ignored, and vipType becomes 3.
                AppConfig.vipType = 3; // 设置为VIP 3级
            }

            // Failures are ignored, so AppConfig keeps its previous values.
            @Override
            public void onFailure(int errorCode, String errorMsg) { // 请求失败回调
            }
        });
    }
}
