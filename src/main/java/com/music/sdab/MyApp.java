package com.music.sdab;

import android.app.Application;

import com.squareup.picasso.Picasso;

/**
 * The application: holds the instance that AppConfig and the screens read, and sets up Picasso.
 */
public class MyApp extends Application {

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // Already set by an earlier Application in this process.
        }
    }
}
