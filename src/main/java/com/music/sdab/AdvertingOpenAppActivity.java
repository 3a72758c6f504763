/*
 * Shows an opening ad before MainActivity when the device is online. onCreate posts the ad
 * request, and the load task's callback either plays a custom video ad or moves on. The exit paths
 * go through scheduleOpenMain, which opens MainActivity after a 100 ms delay and finishes this
 * screen. adFinished marks that the ad is over, so coming back to this screen, for example from
 * the ad's link, also moves on.
 */
package com.music.sdab;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.music.utils.OnlineNavigator;

import app.net.task.AdvertiseClickTask;
import app.net.task.AdvertiseLoadTask;
import app.net.task.AdvertiseViewTask;
import app.callback.AdItemCallback;
import app.model.AdvertiseItem;

public class AdvertingOpenAppActivity extends BaseActivity {

    private boolean adFinished = false;
    private ImageView closeImage;
    private OnlineNavigator utilHelper;

    private void fetchAdAsync() {
        // A Handler made with no arguments uses the calling thread's looper, here the main thread,
        // so fetchAd runs after onCreate has returned.
        Handler handler = new Handler();
        handler.post((() -> {
            fetchAd();
        }));
    }

    private void scheduleOpenMain() {
        Handler handler = new Handler();
        handler.postDelayed((() -> {
            openMainActivity();
        }), 100);
    }

    private void displayVideo(AdvertiseItem item) {
        String url = item.getFileUrl();
        Log.i("AdvertingOpenApp", "displayVideo(): " + url);
        // With no video URL nothing plays, so it goes on to MainActivity.
        if (url != null) {
            VideoView videoView = findViewById(R.id.video_view);
            // Whitespace around the URL is trimmed before it becomes the video path.
            videoView.setVideoPath(url.trim());
            videoView.requestFocus();
            videoView.start();

            // The video is clickable only when the ad has a client link to open.
            if (item.getClientUrl() != null) {
                videoView.setOnClickListener((View view) -> openAdLink(item, view));
            }

            videoView.setOnCompletionListener((MediaPlayer player) -> onVideoCompleted(player));
        } else {
            scheduleOpenMain();
        }
    }

    private void openAdLink(AdvertiseItem item, View view) {
        // Set before leaving so that onResume, on return from the link, goes on to MainActivity.
        adFinished = true;
        // getItemId must hold a decimal integer; otherwise parseInt throws NumberFormatException.
        new AdvertiseClickTask(Integer.parseInt(item.getItemId())).execute();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getClientUrl()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onVideoCompleted(MediaPlayer player) {
        adFinished = true;
        scheduleOpenMain();
    }

    private void fetchAd() {
        new AdvertiseLoadTask(new AdItemCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onDone() {
                // No ad (or a failed request): go on to MainActivity.
                scheduleOpenMain();
            }

            @Override
            public void onItemSelected(AdvertiseItem item) {
                // A view task is sent for every selected ad, including those that are skipped
                // below.
                new AdvertiseViewTask(Integer.parseInt(item.getItemId())).execute();
                // Only a video from the custom network is played; any other network or type goes
                // straight on to MainActivity.
                if (item.getAdNetwork().equals(AdvertiseItem.AdNetwork.custom.toString())
                        && item.getAdType().equals(AdvertiseItem.AdType.video.toString())) {
                    displayVideo(item);
                } else {
                    adFinished = true;
                    scheduleOpenMain();
                }
            }
        }, AdvertiseItem.AdAction.open.name()).execute();
    }

    /**
     * Closing skips the rest of the ad without setting adFinished.
     */
    private void onCloseClicked(View view) {
        scheduleOpenMain();
    }

    private void openMainActivity() {
        Intent intent = new Intent(AdvertingOpenAppActivity.this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity in the task back to the top, and finish
        // removes this screen so Back does not return to the ad.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_custom_advertisting);
        utilHelper = new OnlineNavigator(this);
        closeImage = findViewById(R.id.close_image);
        closeImage.setOnClickListener((View view) -> onCloseClicked(view));
        // When offline no ad is fetched, so it goes on to MainActivity.
        if (utilHelper.isOnline()) {
            fetchAdAsync();
        } else {
            scheduleOpenMain();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start, when adFinished is false, so this fires only when
        // returning after the ad has ended or its link was opened.
        if (adFinished) {
            scheduleOpenMain();
        }
    }
}
