package com.music.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.music.sdab.PlayerService;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        int keyAction = event.getAction();
        if (keyAction == KeyEvent.ACTION_DOWN && PlayerService.player != null) {
            Intent intent1 = new Intent(context, PlayerService.class);
            intent1.setAction("action.ACTION_TOGGLE");
            context.startService(intent1);
        }
        this.abortBroadcast();
    }
}
