/*
 * Shows an online song list described by a serialized RequestParams (the "item" extra), loads it
 * page by page from the network and starts playback from it. onCreate sets up ads, the collapsing
 * header and a RecyclerView with an endless-scroll listener, then loadPlaylist posts the first
 * loadSongs call. Each loadSongs run starts a MusicFetchTask for the current page; onResult
 * appends copies of the songs, advances the page and either creates the adapter or refreshes it.
 * The flags loading, loadingMore and endReached, together with a null placeholder row at the end
 * of songs, coordinate scroll-triggered loads, and updateEmptyState handles errors and empty
 * results. Taps go to OnlineNavigator, which calls back into playSongAt to fill the shared
 * AppConfig queue and start PlayerService.
 */
package com.music.sdab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AdSongByAdapter;
import app.callback.IndexCallback;
import app.callback.SongListCallback;
import app.model.Category;
import app.model.RequestParams;
import app.model.Song;
import app.net.task.MusicFetchTask;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.music.utils.AppConfig;
import com.music.utils.EndlessScrollListener;
import com.music.utils.OnlineNavigator;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses BaseActivity's drawer, mainToolbar, slidingPanel, activeDialog and dbHelper.
 */
public class SongDetailActivity extends BaseActivity {

    private Context context;
    private RequestParams playlist;
    private FrameLayout emptyContainer;
    private ProgressBar progressBar;

    /**
     * While a next page loads, this list may end with a null placeholder row; onStart removes it
     * before new results are appended.
     */
    private List<Song> songs;
    private AdSongByAdapter adapter;

    /**
     * endReached is set when a successful page comes back empty, and it stops onLoadMore from
     * requesting more pages.
     */
    private Boolean endReached = false;
    private Boolean loading = false;
    /**
     * loadingMore is set when a scroll load starts. It picks between first-page and next-page
     * handling in onStart and showSongs.
     */
    private Boolean loadingMore = false;

    /**
     * Compared by exact text in updateEmptyState to choose an error layout; null or empty means
     * the plain no-songs view.
     */
    private String errorMessage;

    private ImageView collapseImage;
    private ImageView collapseImage2;
    private OnlineNavigator playbackHelper;
    private RecyclerView recyclerView;
    private TextView noSongText;

    private LinearLayout bannerContainer;
    private com.google.android.gms.ads.AdView adView;

    private com.google.android.gms.ads.InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        songs = new ArrayList<>();
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_detail, contentFrameLayout);
        // Initializes the Audience Network SDK when the screen is created.
        AudienceNetworkAds.initialize(this);
        bannerContainer = findViewById(R.id.banner_container);
        Log.i("adContainer", "" + bannerContainer);
        if (bannerContainer != null && adView != null) {
            // adView is never assigned in this class, so it is added only if it holds a view.
            bannerContainer.addView(adView);
        }
        // An interstitial ad request starts as soon as the screen opens, using the ad unit from
        // resources.
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_app_inter));
        interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdLoaded() {
            }
        });
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The extra must be present, because getImage, getName and getTotalMusics are called on it
        // below.
        playlist = (RequestParams) getIntent().getSerializableExtra("item");
        playbackHelper = new OnlineNavigator(context, (index, url) -> playSongAt(index, url));
        playbackHelper.setupWindow(getWindow());
        mainToolbar.setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.toolbar_playlist);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recycler_view);
        collapseImage = findViewById(R.id.iv_collapse_playlist);
        collapseImage2 = findViewById(R.id.iv_collapse_playlist2);
        noSongText = findViewById(R.id.tv_playlist_no_song);
        // Both header views load the same image URL, and each falls back to the artist placeholder
        // if the load fails.
        RequestCreator requestCreator = Picasso.get().load(playlist.getImage());
        requestCreator.error(R.drawable.placeholder_artist);
        requestCreator.into(collapseImage);
        RequestCreator requestCreator2 = Picasso.get().load(playlist.getImage());
        requestCreator2.error(R.drawable.placeholder_artist);
        requestCreator2.into(collapseImage2);
        AppBarLayout appBarLayout = findViewById(R.id.mainappbar);
        CollapsingToolbarLayout collapsingToolbar = appBarLayout.findViewById(R.id.collapsing_play);
        collapsingToolbar.setTitle(playlist.getName());
        appBarLayout.addOnOffsetChangedListener((layout, verticalOffset) -> onAppBarOffsetChanged(layout, verticalOffset));
        // getTotalMusics is a String. "0" hides the label; otherwise it reads, for example, "25"
        // plus a space and the songs string.
        if (playlist.getTotalMusics().equals("0")) {
            noSongText.setVisibility(View.GONE);
        } else {
            String text = playlist.getTotalMusics() + " " + getString(R.string.songs);
            noSongText.setText(text);
        }
        // Pagination is set up first because it installs the layout manager. The adapter is
        // created only when the first page arrives, in showSongs.
        setupPagination();
        loadPlaylist();
    }

    private void loadPlaylist() {
        playlist = (RequestParams) getIntent().getSerializableExtra("item");
        // Posting defers loadSongs to a later main-thread turn, after onCreate has returned.
        final Handler handler = new Handler();
        handler.post(() -> loadSongs());
    }

    private void setupPagination() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // The page arguments from EndlessScrollListener are ignored. The page to fetch is kept in
        // playlist, and onResult advances it.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The loading flag stops a second page request until onResult, or a try with no
                // network, clears it; endReached stops requests after an empty page.
                if (!endReached && !loading) {
                    loading = true;
                    final Handler handler = new Handler();
                    handler.post(this::loadNextPage);
                }
            }

            private void loadNextPage() {
                loadingMore = true;
                // A null entry stands for the loading row at the end of the list
                songs.add(null);
                // The notification is posted to the RecyclerView, so the adapter is not changed
                // while RecyclerView is inside its scroll callback, where it rejects such changes.
                recyclerView.post(this::notifyLoaderInserted);
                // loadSongs runs with the null row already in place, so onStart can take it out
                // again.
                loadSongs();
            }

            private void notifyLoaderInserted() {
                adapter.notifyItemInserted(songs.size());
            }

        });
    }

    private void playSongAt(int position, String url) {
        // The tag depends only on the request type: "songByTab-detail-" plus the enum name. Two
        // lists of the same type therefore share a tag, and only the containsAll check tells them
        // apart.
        String tag = buildPlaylistTag();
        AppConfig.isOnlineQueue = true;
        // The queue is rebuilt when another source filled it or when it lacks any loaded song.
        // After another page loads, containsAll fails, so the queue is refilled with the longer
        // list.
        if (!AppConfig.queueSource.equals(tag)
                || !AppConfig.songs.containsAll(songs)) {
            AppConfig.songs.clear();
            AppConfig.songs.addAll(songs);
            AppConfig.queueSource = tag;
            AppConfig.isFirstRun = true;
        }
        AppConfig.currentSongIndex = position;
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        startService(intent);
    }

    private void onItemPlay(int position) {
        // The "online" mode string is passed to OnlineNavigator, which reaches playSongAt through
        // the lambda set in onCreate.
        playbackHelper.navigate(position, "online");
    }

    /**
     * Given to each new AdSongByAdapter as its row-tap callback.
     */
    private final IndexCallback itemClickListener = position -> onItemPlay(position);

    private void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        noSongText.setAlpha(1 - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
        collapseImage.setAlpha(1 - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
        collapseImage2.setAlpha(1 - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
    }

    private void loadSongs() {
        if (playbackHelper.isOnline()) {
            new MusicFetchTask(new SongListCallback() {
                @Override
                public void onStart() {
                    if (loadingMore) {
                        // Drop the loading row added for pagination
                        songs.remove(songs.size() - 1);
                        recyclerView.post(this::notifyLoaderRemoved);
                    }
                    // When no rows are shown yet, both the list and the empty view are hidden, so
                    // only the progress bar is visible during the fetch.
                    if (songs.size() == 0) {
                        songs.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String response, ArrayList<Song> mSongs) {
                    if (context != null) {
                        // A response of "1" marks success; any other value is treated as a server
                        // error.
                        if (response.equals("1")) {
                            // An empty successful page ends pagination. If nothing was loaded at
                            // all, updateEmptyState then shows the error or no-songs view.
                            if (mSongs.size() == 0) {
                                endReached = true;
                                updateEmptyState();
                            } else {
                                // Copies are appended, then the page advances so the next call
                                // fetches the following page; if getPage() was 1, it becomes 2.
                                songs.addAll(copySongs(mSongs));
                                playlist.setPage(playlist.getPage() + 1);
                                showSongs();
                            }
                        } else {
                            // A server error shows the error view (with Retry) when the list is
                            // empty; it does not clear loadingMore.
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                        progressBar.setVisibility(View.GONE);
                        // Clearing loading here lets the next scroll request through once this
                        // page has been handled.
                        loading = false;
                    }
                }

                private void notifyLoaderRemoved() {
                    adapter.notifyItemRemoved(songs.size());
                }

            }, playlist).execute();
        } else {
            // A scroll load drops its loading row, as onStart does, and frees the loading flag.
            if (loadingMore) {
                songs.remove(songs.size() - 1);
                recyclerView.post(() -> adapter.notifyItemRemoved(songs.size()));
            }
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            loading = false;
        }
    }

    /**
     * Posted from showSongs, so the full refresh runs after the current layout pass.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void onRetryClicked(View v) {
        // Retry reruns the load with the page currently stored in the request.
        loadPlaylist();
    }

    private String buildPlaylistTag() {
        // A null playlist yields just the "songByTab-detail-" prefix.
        return "songByTab-detail-" + (playlist == null ? "" :
                playlist.getType().name());
    }

    /**
     * Builds new Song objects field by field. Null or empty input returns an empty list, never
     * null.
     */
    private List<Song> copySongs(List<Song> oldSongs) {
        List<Song> tmpList = new ArrayList<>();
        if (oldSongs != null && oldSongs.size() > 0) {
            for (Song song : oldSongs) {
                Song newSong = new Song();
                newSong.setSongId(song.getSongId());
                newSong.setTitle(song.getTitle());
                newSong.setFileUrl(song.getFileUrl());
                newSong.setAlbum(song.getAlbum());
                newSong.setAlbumId(song.getAlbumId());
                newSong.setSinger(song.getSinger());
                newSong.setAlbumImage(song.getAlbumImage());
                newSong.setSingerImage(song.getSingerImage());
                newSong.setDownload(song.getDownload());
                newSong.setView(song.getView());
                newSong.setSize(song.getSize());
                newSong.setDuration(song.getDuration());
                // The selected flag carries whether dbHelper reports the song as downloaded, so
                // copying costs one database lookup per song.
                newSong.setSelected(isDownloaded(song.getSongId()));
                tmpList.add(newSong);
            }
        }
        return tmpList;
    }

    private Boolean isDownloaded(String songId) {
        if (dbHelper.isDownloaded(songId)) {
            return true;
        } else {
            return false;
        }
    }

    private void showSongs() {
        // First-page results build the adapter over songs and update the empty state.
        // Scroll-triggered results only post a refresh of the existing adapter.
        if (!loadingMore) {
            adapter = new AdSongByAdapter(context, itemClickListener, songs, "online", "layout_page_default");
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else {
            recyclerView.post(this::refreshAdapter);
        }
    }

    /**
     * Shows the list when any song is loaded. Otherwise it replaces the empty container's content
     * with a view chosen by errorMessage.
     */
    public void updateEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            View emptyView = null;
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflaterEmpty = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflaterEmpty == null) return;
            if (!TextUtils.isEmpty(errorMessage)) {
                // The message is matched by exact text against the app-level strings. A message
                // matching none of the three leaves the container empty.
                if (errorMessage.equals(MyApp.getInstance().getString(R.string.err_no_songs_found))) {
                    emptyView = inflaterEmpty.inflate(R.layout.layout_err_nodata, null);
                } else if (errorMessage.equals(MyApp.getInstance().getString(R.string.err_internet_not_conn))) {
                    emptyView = inflaterEmpty.inflate(R.layout.layout_err_internet, null);
                } else if (errorMessage.equals(MyApp.getInstance().getString(R.string.err_server))) {
                    emptyView = inflaterEmpty.inflate(R.layout.layout_err_server, null);
                }
                if (emptyView != null) {
                    ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
                    // Each error layout's retry button reloads through onRetryClicked.
                    emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(v -> onRetryClicked(v));
                    emptyContainer.addView(emptyView);
                }
            } else {
                // With no message, the no-data layout gets the no-songs text, and its retry button
                // is left without a click listener.
                emptyView = inflaterEmpty.inflate(R.layout.layout_err_nodata, null);
                ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_songs_found));
                emptyContainer.addView(emptyView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menu_search_home);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(searchListener);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Typing filters live. Submit filters too, but returns false so the SearchView's default
     * submit handling also runs.
     */
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            filterSongs(s);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            filterSongs(newText);
            return false;
        }

        private void filterSongs(String s) {
            // The filter runs over the loaded titles, so spaces stay as typed (no URL encoding).
            String newText = s;
            if (adapter != null) {
                adapter.getFilter().filter(newText);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel, then dismisses an open dialog, and only
        // then leaves the activity.
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        } else if (activeDialog != null && activeDialog.isShowing()) {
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
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBus.getDefault().removeStickyEvent(category);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed, so the panel and dialog checks apply to it as
        // well.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
