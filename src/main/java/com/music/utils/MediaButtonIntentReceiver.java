/*
 * Turns hardware media-button broadcasts into commands that it sends to PlayerService through
 * startService, each with an action string. Broadcasts with another action, or without a key
 * event, return at once. Only the first key-down of a press is acted on, and only while
 * PlayerService.player exists.
 */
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
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        int keyAction = event.getAction();
        // Requiring ACTION_DOWN with repeat count 0 stops a single press from firing on release or
        // while the key is held.
        if (keyAction == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && PlayerService.player != null) {
            // Next and previous have their own actions; play and pause toggle only when they change
            // the state, the play/pause and headset keys always; other keys and repeats do nothing.
            int code = event.getKeyCode();
            // For example, KEYCODE_MEDIA_PLAY while getPlayWhenReady is already true yields null,
            // so nothing is sent; while paused it yields the toggle.
            boolean playing = PlayerService.player.getPlayWhenReady();
            String command = code == KeyEvent.KEYCODE_MEDIA_NEXT ? "action.ACTION_NEXT" : code == KeyEvent.KEYCODE_MEDIA_PREVIOUS ? "action.ACTION_PREVIOUS"
                    : code == KeyEvent.KEYCODE_HEADSETHOOK || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || (code == KeyEvent.KEYCODE_MEDIA_PLAY && !playing) || (code == KeyEvent.KEYCODE_MEDIA_PAUSE && playing) ? "action.ACTION_TOGGLE" : null;
            if (command != null) {
                Intent serviceIntent = new Intent(context, PlayerService.class);
                serviceIntent.setAction(command);
                context.startService(serviceIntent);
            }
        }
        // This runs for every media-button broadcast that carries a key event, even when no
        // command was sent.
        this.abortBroadcast();
    }
}
