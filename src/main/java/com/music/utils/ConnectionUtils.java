package com.music.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Network and storage-permission checks: whether the active network is connected, and whether
 * the external-storage permission that the downloads need is granted.
 */
public class ConnectionUtils {
    private final Context context;

    public ConnectionUtils(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return isConnected(context);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when reading and writing external storage is granted. Otherwise, from an activity, the
     * permission is requested and false is returned; the user opens the screen again once granted.
     */
    public static boolean hasStoragePermission(Context context) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (!granted && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, permissions, 1);
        }
        return granted;
    }
}
