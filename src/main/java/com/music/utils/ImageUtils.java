package com.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image download for the player notification's album art. Blocking: call it off the main thread.
 */
public class ImageUtils {

    /**
     * Downloads the image at the url and decodes it. Returns null for a null or empty url, a
     * failed or non-2xx request, or data that does not decode as an image.
     */
    public static Bitmap getBitmapFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(AppConfig.requestTimeoutMs);
            connection.setReadTimeout(AppConfig.requestTimeoutMs);
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
