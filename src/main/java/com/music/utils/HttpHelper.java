package com.music.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking GET and POST over one shared OkHttp client, timing out after AppConfig.requestTimeoutMs.
 * Both return the response body as text and throw on a network failure or a non-2xx answer.
 */
public class HttpHelper {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(AppConfig.requestTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(AppConfig.requestTimeoutMs, TimeUnit.MILLISECONDS)
            .build();

    public static String get(String url) throws IOException {
        return execute(new Request.Builder().url(url).get().build());
    }

    public static String post(String url, RequestBody body) throws IOException {
        return execute(new Request.Builder().url(url).post(body).build());
    }

    private static String execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + request.url());
            }
            return response.body().string();
        }
    }
}
