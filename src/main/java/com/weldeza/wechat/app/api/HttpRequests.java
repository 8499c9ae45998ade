/*
 * Builds OkHttp requests from a parameter map and sends them asynchronously, passing the raw
 * response text to a ResultCallback. post2 and get each call buildRequest with a method name and
 * hand the request to enqueueRequest. enqueueRequest sends it and, when the context is an
 * Activity, delivers success on that Activity's UI thread.
 */
package com.weldeza.wechat.app.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequests {

    private static Request buildRequest(String requestType, Map<String, String> params) {
        StringBuilder strBuilder = new StringBuilder(System.getProperty("api.base", "http://api.example/"));
        FormBody.Builder formBuilder = new FormBody.Builder();
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {    //参数进行编码
            String value = URLEncoder.encode(entry.getValue());
            if ("at".equals(entry.getKey())) {
                strBuilder.append(entry.getValue()).append("?");
            } else {
                formBuilder.add(entry.getKey(), entry.getValue());
                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(entry.getKey()).append("=").append(value);
            }
        }
        if (TextUtils.equals(requestType, "post")) {
            return new Request.Builder().url(strBuilder.toString()).post(formBuilder.build()).build();
        } else if (TextUtils.equals(requestType, "get")) {
            // The query goes after the "?" that the "at" entry added; pair order follows the map's
            // iteration order.
            strBuilder.append(query);
            return new Request.Builder().url(strBuilder.toString()).build();
        }
        return null;
    }

    public static void post2 (Context context, Map <String, String> params,  ResultCallback callback) {
        Request request = buildRequest("post", params);
        enqueueRequest(context, request, callback);
    }



    /**
     * Each call builds its own client: 10 seconds to connect, one minute each for writes and
     * reads. Both Callback methods run on an OkHttp worker thread.
     */
    private static void enqueueRequest(final Context context, Request request, final ResultCallback callback) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        OkHttpClient httpClient = clientBuilder
                                        .connectTimeout(10L, TimeUnit.SECONDS)
                                        .writeTimeout(1L, TimeUnit.MINUTES)
                                        .readTimeout(1L, TimeUnit.MINUTES)
                                        .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {                         //连接网络失败处理
                if (context != null && context instanceof Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
                        }
                    });
               }
               // Called on the worker thread, after the toast is posted, whether or not the
               // context is an Activity.
               callback.onFailure(-1, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {   //接受json数据
                // Read here on the worker thread because reading may block on the network; any
                // HTTP status, error codes included, reaches onSuccess.
                final String body = response.body().string();
                if (context != null && context instanceof  Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //请求接口处理成功后调用
                            callback.onSuccess((Activity)context, body);
                        }
                    });
                } else {
                    callback.onSuccess(null, body);
                }
            }
        });
    }

    public static void get (Context context, Map <String, String> params,  ResultCallback callback) {
        Request request = buildRequest("get", params);
        enqueueRequest(context, request, callback);
    }
}
