/*
 * Shows the songs of one locally stored playlist, passed as a serialized SongGroup under the
 * "item" extra, in a collapsing-header screen, and starts playback from them. onCreate builds the
 * views and the adapter, then a background task reads the playlist's songs from dbHelper into the
 * songs list. Back on the main thread, the task hands them to the adapter and updates the count
 * label and the empty view. A row tap goes through the adapter's PageCallback to OnlineNavigator,
 * which calls back into playSongAt; that method fills the shared AppConfig queue and starts
 * PlayerService. The search field filters the adapter in place, and sticky Category events redraw
 * the rows.
 */
package com.music.sdab;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SongListAdapter;
import app.callback.PageCallback;
import app.model.Category;
import app.model.Song;
import app.model.SongGroup;

import com.google.android.material.appbar.AppBarLayout;
import com.music.utils.AppConfig;
import com.music.utils.OnlineNavigator;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on BaseActivity for drawer, mainToolbar, slidingPanel, activeDialog and dbHelper, which
 * are used here without being declared.
 */
public class SongByMyPlaylistActivity extends BaseActivity {

    private Context context;
    private SongGroup playlist;
    private FrameLayout emptyContainer;
    private ProgressBar progressBar;
    /**
     * Filled by LoadPlaylistSongsTask, passed to the adapter after loading, and copied into
     * AppConfig.songs by playSongAt.
     */
    private ArrayList<Song> songs;
    private SongListAdapter playlistAdapter;
    // Queue tag used to tell whether the player already holds this playlist
    private String sourceTag = "songByMyPlaylist";
    private ImageView collapseImage;
    private ImageView collapseImage2;
    private OnlineNavigator playbackHelper;
    private RecyclerView recyclerView;
    private AppBarLayout appBar;
    private TextView noSongText;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detail layout is inflated into BaseActivity's content frame, so every view looked up
        // below exists only after this inflate call.
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_detail, contentFrameLayout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        context = this;
        // The extra must be present, because getGroupName is called on it at once. A group named
        // "Favorites" gives the tag "songByMyPlaylistFavorites", so each playlist has its own
        // queue source.
        playlist = (SongGroup) getIntent().getSerializableExtra("item");
        sourceTag = sourceTag + playlist.getGroupName();
        // The lambda is the route by which OnlineNavigator hands a chosen index and URL back to
        // playSongAt.
        playbackHelper = new OnlineNavigator(this, (index, url) -> playSongAt(index, url));
        playbackHelper.setupWindow(getWindow());
        // The shared toolbar is hidden and the layout's own toolbar becomes the action bar, so its
        // up arrow reaches onOptionsItemSelected as android.R.id.home.
        mainToolbar.setVisibility(View.GONE);
        appBar = findViewById(R.id.mainappbar);
        Toolbar toolbar = findViewById(R.id.toolbar_playlist);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        songs = new ArrayList<>();
        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        collapseImage = findViewById(R.id.iv_collapse_playlist);
        collapseImage2 = findViewById(R.id.iv_collapse_playlist2);
        noSongText = findViewById(R.id.tv_playlist_no_song);
        // Both header images load the fourth entry of getImageUrls(), so that list needs at least
        // four entries or get(3) throws. The placeholder shows while loading and on error.
        RequestCreator requestCreator = Picasso.get().load(playlist.getImageUrls().get(3));
        requestCreator.placeholder(R.drawable.placeholder_artist);
        requestCreator.error(R.drawable.placeholder_artist);
        requestCreator.into(collapseImage);
        RequestCreator requestCreator2 = Picasso.get().load(playlist.getImageUrls().get(3));
        requestCreator2.placeholder(R.drawable.placeholder_artist);
        requestCreator2.error(R.drawable.placeholder_artist);
        requestCreator2.into(collapseImage2);
        AppBarLayout appBarLayout = findViewById(R.id.mainappbar);
        appBarLayout.addOnOffsetChangedListener((layout, verticalOffset) -> onAppBarOffsetChanged(layout, verticalOffset));
        // The adapter must exist before the task starts, because onPostExecute calls
        // playlistAdapter.addSongs.
        setupAdapter();
        new LoadPlaylistSongsTask().execute();
    }

    /**
     * Replaces the shared queue only when another source, or this playlist as loaded before,
     * last filled it, so a second tap in the same playlist keeps the queue and only moves the
     * play position.
     */
    private void playSongAt(int position, String url) {
        AppConfig.isOnlineQueue = true;
        if (!AppConfig.queueSource.equals(sourceTag) || !AppConfig.songs.containsAll(songs)) {
            AppConfig.songs.clear();
            AppConfig.songs.addAll(songs);
            AppConfig.queueSource = sourceTag;
            AppConfig.isFirstRun = true;
        }
        AppConfig.currentSongIndex = position;
        // The play request carries no extras; the queue and position reach the service only
        // through the static AppConfig fields set above.
        Intent i = new Intent(context, PlayerService.class);
        i.setAction("action.ACTION_PLAY");
        startService(i);
    }

    private void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Alpha fades from 1 when the bar is expanded to 0 when it is fully collapsed. For
        // example, with a total scroll range of 300 and an offset of -150, alpha is 1 - 0.5 = 0.5.
        noSongText.setAlpha(1 - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
        collapseImage.setAlpha(1 - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
        collapseImage2.setAlpha(1 - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
    }

    /**
     * Used as the search icon's click listener, so opening search collapses the header and leaves
     * more room for the list.
     */
    private void collapseAppBar (View v) {
        appBar.setExpanded(false);
    }

    private void updateViews() {
        // The label is the count followed by the songs string, and it is set even when the count
        // is 0.
        noSongText.setText(songs.size() + " " + getString(R.string.songs));
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old children are removed first, so repeated calls do not stack empty views. The
            // retry button is hidden, so this empty view offers no reload.
            emptyContainer.removeAllViews();
            LayoutInflater inflaterEmpty = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewEmpty;
            viewEmpty = inflaterEmpty.inflate(R.layout.layout_err_nodata, null);
            viewEmpty.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(viewEmpty);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void setupAdapter() {
        // onRetry rebuilds the adapter and reloads from the database. onPageSelected passes the
        // tapped index to OnlineNavigator with an empty URL.
        playlistAdapter = new SongListAdapter(this, new PageCallback() {
            @Override
            public void onRetry() { setupAdapter(); new LoadPlaylistSongsTask().execute(); }

            @Override
            public void onPageSelected(int index) {
                playbackHelper.navigate(index, "");
            }
        },"playlist", null);

        recyclerView.setAdapter(playlistAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menu_search_home);
        // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets the search item expand into its SearchView
        // action view.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(searchListener);
        searchView.setOnSearchClickListener(e -> collapseAppBar(e));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Typing and submitting run the same filter, and returning true marks each event as handled.
     */
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            filterSongs(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            filterSongs(newText);
            return true;
        }
    };

    private void filterSongs(String keyword){
        // The adapter's own Filter does the matching; this method only forwards the keyword once
        // the adapter exists and the search view is open.
        if (playlistAdapter == null || searchView.isIconified()) {
            return;
        }
        playlistAdapter.getFilter().filter(keyword);
        playlistAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel, then dismisses an open dialog, and only
        // then leaves the activity.
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (activeDialog!=null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Delivered on the main thread. Removing the sticky event after handling it stops it from
     * being redelivered to later subscribers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Category category) {
        if (playlistAdapter !=null) {
            playlistAdapter.notifyDataSetChanged();
        }
        EventBus.getDefault().removeStickyEvent(category);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow is handled like back, so the panel and dialog checks in onBackPressed apply
        // to it too.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The database read runs in doInBackground and the results are published in onPostExecute, so
     * the adapter receives the list only after the read has finished.
     */
    private final class LoadPlaylistSongsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... sUrl) {
            if (songs!=null) songs.clear();
            ArrayList<Song> selectedList = dbHelper.getPlaylistSongs(playlist.getGroupId(), true);
            songs.addAll(selectedList);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (context != null) {
                playlistAdapter.addSongs(songs);
                updateViews();
            }
            super.onPostExecute(result);
        }
    }
}
