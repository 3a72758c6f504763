/*
 * Lists recently played songs read from the local database. It reloads on swipe-to-refresh and
 * filters by search while the search view is expanded. A background task copies each song and
 * marks whether it is downloaded. Then, on the main thread, it replaces both the songs list and
 * the adapter's contents and updates the empty state. A tap goes through the navigator, built with
 * playSong as its callback; playSong fills the app-wide queue in AppConfig from songs and sends
 * the play action to the player service. While started, the fragment listens on the event bus for
 * a sticky Category event, which only redraws the list.
 */
package app.ui.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.music.sdab.PlayerService;
import com.music.sdab.R;
import com.music.utils.AppConfig;
import com.music.utils.MusicDbHelper;
import com.music.utils.OnlineNavigator;

import app.adapters.SongByAdapter;
import app.callback.IndexCallback;
import app.model.Category;
import app.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the recent songs from the local database.
 */
public class RecentSongsFragment extends Fragment {

    private RecyclerView recyclerView;

    private SongByAdapter recentAdapter;

    private ProgressBar progressBar;

    private SearchView searchView;

    private Context context;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set to the queue-source tag when playback starts. That tag is what playSong compares with
     * AppConfig.queueSource.
     */
    private String currentTab = "recent";

    private MusicDbHelper database;

    private OnlineNavigator navigator;

    /**
     * The main thread's list of the last load. playSong takes the queue contents from here.
     */
    private ArrayList<Song> songs;

    private FrameLayout emptyContainer;

    private final IndexCallback itemClickListener = position -> playOnline(position);

    /**
     * Filters through the adapter's standard getFilter() only while the search view is expanded.
     * Submit returns false and is left to the default handling.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String text) {

            if (recentAdapter != null) {
                if (!searchView.isIconified()) {
                    recentAdapter.getFilter().filter(text);
                    recentAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            return false;
        }
    };

    /**
     * Starts playback at position, in the order the songs list holds. The shared queue is refilled
     * only when it is not already this tab's list as loaded here, so replaying from the same tab
     * keeps the existing queue until a reload.
     */
    private void playSong(int position, String src) {

        currentTab = "songByTab-recent";

        AppConfig.isOnlineQueue = true;

        // containsAll checks only that every song is present, not order or size. For example, a
        // queue of [A, B, C] with songs [A, B] counts as already loaded and is not refilled.
        if (!AppConfig.queueSource.equals("songByTab-recent") || !AppConfig.songs.containsAll(songs)) {
            AppConfig.songs.clear();
            AppConfig.songs.addAll(songs);
            AppConfig.queueSource = currentTab;
            AppConfig.isFirstRun = true;
        }

        // The play action carries no extras. The index and list it refers to are the shared
        // AppConfig values set above.
        AppConfig.currentSongIndex = position;
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    }
    
    private void startLoadTask() {
        new LoadRecentTask().execute();
    }

    private void playOnline(int position) {
        navigator.navigate(position, "online");
    }

    /**
     * The swipe spinner stops at once. The reload then shows the fragment's own progress bar
     * through the task's onPreExecute.
     */
    private void onRefresh() {
        swipeRefresh.setRefreshing(false);
        scheduleLoad();
    }

    /**
     * Posting defers the task's start to a later main-thread message, so it never begins inside
     * onCreateView or inside the refresh callback itself.
     */
    private void scheduleLoad() {

        new Handler().postDelayed(() -> startLoadTask(), 1);
    }

    /**
     * Check if the song is in the downloaded table
     */
    private Boolean isDownloaded(String songId) {
        if (database.isDownloaded(songId)) {
            return true;
        }
        return false;
    }

    /**
     * Copy array of songs
     *
     * @return arrayList
     */
    private List<Song> copySongs(List<Song> songs) {
        List<Song> arrayList = new ArrayList<Song>();
        // Null or empty input gives an empty list, never null. Each song is a new object, so
        // setting its selected flag leaves the database's list unchanged.
        if (songs != null && songs.size() > 0) {
            for (Song s : songs) {
                final Song song = new Song();
                song.setSongId(s.getSongId());
                song.setTitle(s.getTitle());
                song.setFileUrl(s.getFileUrl());
                song.setAlbum(s.getAlbum());
                song.setAlbumId(s.getAlbumId());
                song.setSinger(s.getSinger());
                song.setAlbumImage(s.getAlbumImage());
                song.setSingerImage(s.getSingerImage());
                song.setDownload(s.getDownload());
                song.setView(s.getView());
                song.setSize(s.getSize());
                song.setDuration(s.getDuration());
                // check if the song is in our downloaded table and update its selected status
                song.setSelected(isDownloaded(s.getSongId()));
                arrayList.add(song);
            }
        }
        return arrayList;
    }
    
    /**
     * The no-data view keeps its layout's default message, and its retry button is hidden because
     * swipe-to-refresh is how this tab reloads. The progress bar is hidden in both branches.
     */
    private void updateEmptyState() {

        // Checking if we do have data in arrayList
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View child = inflater.inflate(R.layout.layout_err_nodata, null);
            child.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(child);
        }
        progressBar.setVisibility(View.GONE);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Tying registration to onStart and onStop means events arrive only while the fragment is
        // started. Under the event bus's sticky rules, an event posted while stopped is delivered
        // when it registers again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the search item remains.
        // Here the show-as-action flags are set directly on the menu item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView)menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_recent_songs, container, false);

        // Requested before the views are set up. searchView itself is assigned only once
        // onCreateOptionsMenu runs.
        setHasOptionsMenu(true);
        
        context = getActivity();
        database = new MusicDbHelper(getActivity());
        navigator = new OnlineNavigator(context, this::playSong);
        songs = new ArrayList<Song>();
        emptyContainer = (FrameLayout)view.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_recent);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(() -> {
                onRefresh();
            });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter starts empty and is filled only by the load task. scheduleLoad below is the
        // only load made at creation.
        recentAdapter = new SongByAdapter(context, itemClickListener, "online", "layout_tab_recent");
        recyclerView.setAdapter(recentAdapter);
        scheduleLoad(); // Load recent songs
        return view;
    }


    /**
     * Sticky delivery means a Category event posted before registration still arrives on register.
     * Removing it afterwards stops it from being delivered again at the next onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Category event) {
        recentAdapter.notifyDataSetChanged();
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * onPreExecute clears the list and adapter and shows the spinner on the main thread.
     * doInBackground reads and copies from the database off the main thread, and onPostExecute
     * publishes the result.
     */
    private final class LoadRecentTask extends AsyncTask<String, String, String> {

        private List<Song> tmpSongs;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The list and adapter are emptied when the load begins, so the old rows disappear
            // while the new load runs.
            progressBar.setVisibility(View.VISIBLE);
            if (songs != null)
                songs.clear();
            if (recentAdapter != null)
                recentAdapter.clearSongs();

        }

        @Override
        protected String doInBackground(String[] params) {
            // Both this query and the download lookups in copySongs run on the background thread.
            // AppConfig.maxFreeSongs is passed through to the query.
            ArrayList<Song> favoriteSongs = database.getRecentSongs(true, AppConfig.maxFreeSongs);
            // Only read here; the list the UI also reads is filled in onPostExecute.
            tmpSongs = copySongs(favoriteSongs);
            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            if (context != null) {
                // This load's songs replace what an overlapping load put in the list and adapter.
                songs.clear();
                songs.addAll(tmpSongs);
                recentAdapter.clearSongs();
                recentAdapter.addSongs(songs);
                updateEmptyState();
            }
            super.onPostExecute(string);
        }

    }
}
