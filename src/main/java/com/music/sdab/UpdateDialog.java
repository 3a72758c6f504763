/*
 * Shows an update prompt as a title-less dialog with an optional title and message, a YouTube
 * player view and two ways to update: the Play Store listing for this app's package or a direct
 * APK link. The constructor only stores its arguments. onCreate inflates the layout, hides empty
 * text views, sets the close icon's visibility from showClose and wires the click handlers.
 */
package com.music.sdab;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class UpdateDialog extends Dialog {

    private TextView titleView, messageView;
    private LinearLayout playStoreButton, directApkButton;
    private Context context;
    String title, message, apkUrl;
    ImageView closeButton, videoCloseButton;
    private boolean showClose;

    public UpdateDialog(Context context, String title, String apkUrl, String message, boolean showClose) {
        super(context);
        this.context = context;
        this.apkUrl = apkUrl;
        this.title = title;
        this.message = message;
        this.showClose = showClose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed before setContentView, because window features must be
        // requested first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_app_update);
        this.titleView = (TextView) findViewById(R.id.tvTitle);
        this.messageView = (TextView) findViewById(R.id.tvMessage);
        TextView textViewUpdate = (TextView) findViewById(R.id.tvUpdateNow);
        this.playStoreButton = (LinearLayout) findViewById(R.id.play_store);
        this.directApkButton = (LinearLayout) findViewById(R.id.direct_apk);
        videoCloseButton = (ImageView) findViewById(R.id.videoClose);
        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);

        // Hides the player and its close icon; nothing in this dialog shows them again.
        videoCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                youTubePlayerView.setVisibility(View.GONE);
                videoCloseButton.setVisibility(View.GONE);
            }
        });


        closeButton = (ImageView) findViewById(R.id.ivClose);
        // With showClose false there is no close icon, and this class never calls setCancelable,
        // so back or an outside touch are left to the Dialog defaults.
        if(showClose) {
            closeButton.setVisibility(View.VISIBLE);
        } else  {
            closeButton.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // TextUtils.isEmpty is true for null as well as for "", so a missing title or message
        // hides its view.
        if (!TextUtils.isEmpty(this.title)) {
            this.titleView.setText(this.title);
        } else {
            this.titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.message)) {
            // The message is shown as it is, not used as a format string, so a '%' in it stays.
            this.messageView.setText(this.message);
        } else {
            this.messageView.setVisibility(View.GONE);
        }

        this.playStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = context.getPackageName();
                try {
                    // Tries the market: scheme first; if no app handles it, the same listing opens
                    // through the https store page.
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        this.directApkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = context.getPackageName();
                try {
                    // Opens apkUrl in whatever app handles it, such as a browser; if none does, it
                    // falls back to the Play Store web page for this package.
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(apkUrl)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

    }
}
