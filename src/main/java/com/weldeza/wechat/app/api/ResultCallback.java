package com.weldeza.wechat.app.api;

import android.app.Activity;

/**
 * Receives HttpRequests results. The calling thread depends on the context passed.
 */
public interface ResultCallback {
    /**
     * 请求成功回调
     * @param activity 发起请求的界面，非界面时为null
     * @param body 返回内容
     */
    void onSuccess(Activity activity, String body);

    /**
     * 请求失败回调
     * @param code 错误码
     * @param msg 错误信息
     */
    void onFailure(int code, String msg);

}
