package com.music.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.music.sdab.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.callback.CategoryClickCallback;
import app.model.Song;
import app.model.SongGroup;
import app.net.task.DownloadUpdateTask;
import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Screen-side helper shared by the lists and activities: routes item clicks through a connection
 * check to the caller's callback, styles the window, and runs the song-row actions (share, add to
 * playlist, download) plus the small formatting helpers the rows use.
 */
public class OnlineNavigator {
    private final Context context;
    private final CategoryClickCallback callback;

    public OnlineNavigator(Context context) {
        this(context, null);
    }

    public OnlineNavigator(Context context, CategoryClickCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Calls back with (index, mode). In "online" mode only when connected; otherwise a toast says
     * there is no connection. Any other mode (e.g. "" for local lists) calls back directly.
     */
    public void navigate(int index, String mode) {
        if ("online".equals(mode) && !isOnline()) {
            Toast.makeText(context, context.getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            return;
        }
        if (callback != null) {
            callback.onCategoryClick(index, mode);
        }
    }

    public boolean isOnline() {
        return ConnectionUtils.isConnected(context);
    }

    /** Colours the status bar with colorPrimaryDark (API 21 and up). */
    public void setupWindow(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }
    }

    /**
     * The form body of a song suggestion. SuggestionActivity passes the title both as the
     * suggestion's title and as the song name.
     */
    public RequestBody buildSuggestionParams(String title, String song, String artist, String description) {
        return new FormBody.Builder()
                .add("title", title)
                .add("song", song)
                .add("artist", artist)
                .add("description", description)
                .build();
    }

    /** A rounded rectangle filled with the colour. */
    public Drawable createButtonBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(8));
        drawable.setColor(color);
        return drawable;
    }

    /** The side in px of a square grid cell: the screen width less the spacing, split over the columns. */
    public int calculateItemSize(int columns, int spacingDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (metrics.widthPixels - dpToPx(spacingDp) * (columns + 1)) / columns;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** 950 -> "950", 1500 -> "1.5K", 2300000 -> "2.3M". */
    public String formatCount(Double count) {
        double value = count;
        String[] units = {"", "K", "M", "B"};
        int unit = 0;
        while (Math.abs(value) >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        if (unit == 0) {
            return String.valueOf(Math.round(value));
        }
        return trimZero(String.format(Locale.US, "%.1f", value)) + units[unit];
    }

    /** A size in bytes as "512 B", "4.1 KB", "3.2 MB" or "1.1 GB". */
    public String formatSize(Double bytes) {
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return Math.round(value) + " B";
        }
        return trimZero(String.format(Locale.US, "%.1f", value)) + " " + units[unit];
    }

    private static String trimZero(String number) {
        return number.endsWith(".0") ? number.substring(0, number.length() - 2) : number;
    }

    /** Shares the song's title, singer and file link as text through the system chooser. */
    public void share(Song song, Boolean single) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, song.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, song.getTitle() + " - " + song.getSinger() + "\n" + song.getFileUrl());
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share_song_via));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** Whether the YouTube app is installed. */
    public boolean isYoutubeEnabled() {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Lets the user pick one of the playlists, or create one by name, and stores the song in it.
     */
    public void addToPlaylist(final Song song, final Boolean online) {
        final MusicDbHelper dbHelper = new MusicDbHelper(context);
        final ArrayList<SongGroup> playlists = dbHelper.getPlaylists(online);
        String[] names = new String[playlists.size() + 1];
        for (int i = 0; i < playlists.size(); i++) {
            names[i] = playlists.get(i).getGroupName();
        }
        names[playlists.size()] = context.getString(R.string.new_playlist_entry);

        new AlertDialog.Builder(context)
                .setTitle(R.string.choose_playlist)
                .setItems(names, (dialog, which) -> {
                    if (which < playlists.size()) {
                        storeInPlaylist(dbHelper, song, playlists.get(which), online);
                    } else {
                        askNewPlaylist(dbHelper, song, online);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void askNewPlaylist(final MusicDbHelper dbHelper, final Song song, final Boolean online) {
        final EditText nameInput = new EditText(context);
        nameInput.setHint(R.string.playlist_name_hint);
        new AlertDialog.Builder(context)
                .setTitle(R.string.new_playlist_entry)
                .setView(nameInput)
                .setPositiveButton(R.string.create_playlist, (dialog, which) -> {
                    String name = nameInput.getText().toString().trim();
                    if (name.isEmpty()) {
                        return;
                    }
                    Set<String> oldIds = new HashSet<>();
                    for (SongGroup group : dbHelper.getPlaylists(online)) {
                        oldIds.add(group.getGroupId());
                    }
                    // createPlaylist returns every playlist; the new one is the id not seen before.
                    for (SongGroup group : dbHelper.createPlaylist(name, online)) {
                        if (!oldIds.contains(group.getGroupId())) {
                            storeInPlaylist(dbHelper, song, group, online);
                            break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void storeInPlaylist(MusicDbHelper dbHelper, Song song, SongGroup playlist, Boolean online) {
        dbHelper.addToPlaylist(song, playlist.getGroupId(), online);
        Toast.makeText(context, context.getString(R.string.added_to_playlist, playlist.getGroupName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the song's file into <external storage>/sdabmuisc/temp/<tempid> on a background
     * thread, then records it as a download (the song's tempId) and reports it to the
     * server. Nothing happens until the storage permission is granted.
     */
    public void download(final Song song) {
        if (!ConnectionUtils.hasStoragePermission(context)) {
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final String tempId = song.getSongId() + "_" + System.currentTimeMillis() + fileExtension(song.getFileUrl());
        final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConfig.databaseBaseName + File.separator + "temp");
        new Thread(() -> {
            boolean saved = false;
            HttpURLConnection connection = null;
            try {
                dir.mkdirs();
                connection = (HttpURLConnection) new URL(song.getFileUrl()).openConnection();
                connection.setConnectTimeout(AppConfig.requestTimeoutMs);
                connection.setReadTimeout(AppConfig.requestTimeoutMs);
                if (connection.getResponseCode() / 100 == 2) {
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(new File(dir, tempId))) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    saved = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                new File(dir, tempId).delete();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            final boolean done = saved;
            mainHandler.post(() -> {
                if (done) {
                    song.setTempId(tempId);
                    new MusicDbHelper(context).addToDownloads(song);
                    new DownloadUpdateTask(song.getSongId()).execute();
                    Toast.makeText(context, context.getString(R.string.song_downloaded, song.getTitle()), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.song_download_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /** The URL's file extension (".mp3", ".wav"...), ".mp3" when it has none. */
    private static String fileExtension(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && path.length() - dot <= 5) {
                return path.substring(dot).toLowerCase(Locale.US);
            }
        }
        return ".mp3";
    }

    /** Called on every getItemViewType of the song list; there is nothing to track, so it does nothing. */
    public void trackViewType() {
    }
}
