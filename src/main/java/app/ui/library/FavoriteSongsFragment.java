/*
 * Lists the songs marked as favorites in the local database, with search filtering,
 * pull-to-refresh and playback. onCreateView creates the database helper, a navigator built with
 * playFavoriteSong as its callback, and the list and adapter, then schedules a load.
 * LoadFavoritesTask reads the favorites on a background thread, copies each one with its favorite
 * flag, and on the main thread puts them into songs and the adapter before showing either the list
 * or an empty view. A tapped row goes through songClickListener to the navigator in "online" mode.
 * playFavoriteSong copies songs into the shared AppConfig queue and starts PlayerService, and a
 * sticky Category event refreshes the rows while the fragment is started.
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

public class FavoriteSongsFragment extends Fragment {

    private MusicDbHelper favoriteRepository;
    private SongByAdapter songAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ArrayList<Song> songs;
    private OnlineNavigator songPlaybackHelper;
    /**
     * playFavoriteSong sets this to "songByTab-favorite" before it is ever compared, so the
     * initial value is never used for the queue check.
     */
    private String queueTag = "favorite";
    private ProgressBar progressBar;
    private FrameLayout emptyView;
    private Context context;
    private SearchView searchView;

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // Created once; each load only clears and refills this adapter rather than replacing it.
        songAdapter = new SongByAdapter(context, this.songClickListener, "fav", "layout_tab_favorite");
        recyclerView.setAdapter(songAdapter);
    }

    /**
     * songIndex is a position in songs, which becomes the shared queue, so the list must be loaded
     * before playback starts.
     */
    private void playFavoriteSong(int songIndex, String mode) {
        // The queue tag is compared against AppConfig.queueSource, which here records which list
        // currently fills the shared play queue.
        queueTag = "songByTab-favorite";
        AppConfig.isFirstRun = true;

        // Replace the play queue only when it does not already hold the favorites as loaded here
        if (!AppConfig.queueSource.equals(queueTag) || !AppConfig.songs.containsAll(songs)) {
            AppConfig.songs.clear();
            AppConfig.songs.addAll(songs);
            AppConfig.queueSource = queueTag;
            AppConfig.isOnlineQueue = true;
        }
        // The index is stored whether or not the queue was replaced. When queueSource already
        // equals the tag and the queue holds every loaded song, only the position changes.
        AppConfig.currentSongIndex = songIndex;

        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        // The queue and index are written before the service starts, so they are already set when
        // the play action arrives.
        context.startService(intent);
    }

    /**
     * A tap calls playOnlineSong, which needs songPlaybackHelper, set in onCreateView.
     */
    private final IndexCallback songClickListener = this::playOnlineSong;

    private void loadFavorites() {
        // A new task is made on each call because an AsyncTask instance can run only once.
        new LoadFavoritesTask().execute();
    }

    private void playOnlineSong(int songIndex) {
        songPlaybackHelper
                .navigate(songIndex, "online");
    }

    private void onRefresh() {
        // The swipe spinner stops at once; the progress bar shown in onPreExecute marks the
        // reload.
        refreshLayout.setRefreshing(false);
        scheduleLoad();
    }

    private void scheduleLoad() {
        // The Handler uses the current thread's looper. The 1 ms delay runs the load on a later
        // loop turn, so onCreateView returns before onPreExecute touches the views.
        final Handler handler = new Handler();
        handler.postDelayed(this::loadFavorites, 1);
    }

    private Boolean isFavorite(String songId) {
        Boolean favorite = false;
        if (favoriteRepository.isFavorite(songId)) {
            favorite = true;
        } else {
            favorite = false;
        }
        return favorite;
    }

    /**
     * Builds new Song objects field by field and sets selected from a database lookup, one query
     * per song, so it is called off the main thread. Null or empty input gives an empty list.
     */
    private List<Song> copySongs(List<Song> songsList) {
        List<Song> loadedSongs = new ArrayList<>();
        if (songsList != null && songsList.size() > 0) {
            for (Song item : songsList) {
                Song song = new Song();
                song.setSongId(item.getSongId());
                song.setTitle(item.getTitle());
                song.setFileUrl(item.getFileUrl());
                song.setAlbum(item.getAlbum());
                song.setAlbumId(item.getAlbumId());
                song.setAlbumImage(item.getAlbumImage());
                song.setSinger(item.getSinger());
                song.setSingerImage(item.getSingerImage());
                song.setDuration(item.getDuration());
                song.setView(item.getView());
                song.setSize(item.getSize());
                song.setDownload(item.getDownload());
                song.setSelected(isFavorite(item.getSongId()));
                loadedSongs.add(song);
            }
        }

        return loadedSongs;
    }

    private void updateEmptyState() {
        // The progress bar is hidden on both branches, once the list is shown or the empty view
        // replaces it.
        if (songs.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            // Removing the old views stops repeated empty loads from stacking several no-data
            // layouts; the retry button is hidden because this screen has nothing to retry.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.layout_err_nodata, null);
            View tryBtn = v.findViewById(R.id.btn_empty_try);
            tryBtn.setVisibility(View.GONE);
            emptyView.addView(v);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void applySearchFilter(String searchQuery) {
        // Search events can arrive before setupRecyclerView has created the adapter.
        if (songAdapter == null)
            return;

        // Filtering runs only when searchView.isIconified() is false.
        if (!searchView.isIconified()) {
            songAdapter.getFilter().filter(searchQuery);
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Typing and submitting both go to the same filter, and returning true marks the query as
     * handled.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            applySearchFilter(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            applySearchFilter(query);
            return true;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registers with the event bus only while the fragment is in the onStart/onStop window,
        // paired with the unregister below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the search item from this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search_home);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Kept for applySearchFilter's iconified check; the listener is attached only after this
        // assignment.
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        context = getActivity();
        favoriteRepository = new MusicDbHelper(context);

        songPlaybackHelper = new OnlineNavigator(context, (songIndex, mode) -> FavoriteSongsFragment.this.playFavoriteSong(songIndex, mode));
        songs = new ArrayList<>();
        emptyView = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.progressBar);
        // Stays hidden until LoadFavoritesTask's onPreExecute shows it.
        progressBar.setVisibility(View.GONE);

        recyclerView = rootView.findViewById(R.id.rv_song_by_cat);
        refreshLayout = rootView.findViewById(R.id.swipe_container);

        refreshLayout.setOnRefreshListener(this::onRefresh);

        setupRecyclerView();
        scheduleLoad();
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Listen event for onEquilizerChange
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Category obj) {
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
        // Sticky events are also delivered on register, so one posted while stopped is handled at
        // the next onStart. Removing it stops it from being delivered again at every later
        // registration.
        EventBus.getDefault().removeStickyEvent(obj);
    }

    private final class LoadFavoritesTask extends AsyncTask<String, String, String> {

        private List<Song> songs_;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // The list and adapter are emptied on the main thread before the load fills them.
            if (songs != null)
                songs.clear();
            if (songAdapter != null)
                songAdapter.clearSongs();
        }

        @Override
        protected String doInBackground(String... args) {
            // The database read happens here on the background thread, together with copySongs'
            // per-song favorite lookups.
            ArrayList<Song> favoriteSongs = favoriteRepository.getFavorites();
            // Only read here; the shared songs list is filled in onPostExecute on the main thread.
            songs_ = copySongs(favoriteSongs);
            return null;
        }

        @Override
        protected void onPostExecute(String resp) {
            // context is assigned in onCreateView; the check skips the view updates if it is still
            // unset.
            if (context != null) {
                // This load's songs replace what an overlapping load put in the list and adapter.
                songs.clear();
                songs.addAll(songs_);
                songAdapter.clearSongs();
                songAdapter.addSongs(songs);
                updateEmptyState();
            }
            super.onPostExecute(resp);

        }

    }
}
