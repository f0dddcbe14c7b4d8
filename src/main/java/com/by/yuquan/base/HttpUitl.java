/*
 * Sends asynchronous GET requests through one shared OkHttp client, turning each map entry into an
 * encoded query parameter; the callback runs on an OkHttp worker thread, not the main thread.
 */
package com.by.yuquan.base;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUitl {
    private static final OkHttpClient client = new OkHttpClient();

    public static void get(String url, Map<String, String> params, Callback callback) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        client.newCall(new Request.Builder().url(builder.build()).build()).enqueue(callback);
    }
}
