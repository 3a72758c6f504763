/*
 * Lists downloaded songs in a RecyclerView whose inner adapter reads the fragment's songs list
 * directly. LoadDownloadsTask reads the database off the main thread and refills that same list in
 * place, on creation and on each refresh swipe, after which updateEmptyState picks the list or the
 * empty message. A tap goes through OnlineNavigator, which calls playSong to copy songs into the
 * global queue in AppConfig and start PlayerService. removeSong deletes the files and rows and
 * updates the list in place.
 */
package app.ui.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows the downloaded songs from the local database; a tap plays the list from the local files,
 * and a row's remove control deletes the file and its download row.
 */
public class DownloadFragment extends Fragment {

    private RecyclerView recyclerView;

    private DownloadAdapter downloadAdapter;

    private ProgressBar progressBar;

    /**
     * Set in onCreateView and used by later callbacks for toasts, inflation and the service
     * intent.
     */
    private Context context;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Tags the player queue source (see AppConfig.queueSource).
     */
    private final String currentTab = "songByTab-download";

    /**
     * Source of the download rows and target of removals.
     */
    private MusicDbHelper database;

    /**
     * Built with playSong as its callback, so navigate ends in playSong.
     */
    private OnlineNavigator playbackHelper;

    /**
     * The one list shared by the adapter, the load task, playback and removal; it is cleared and
     * refilled in place, never replaced, so the adapter always reads the current rows.
     */
    private ArrayList<Song> songs;

    private FrameLayout emptyContainer;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public DownloadFragment() {
    }

    public static Fragment newInstance() {
        return new DownloadFragment();
    }

    /**
     * Plays from position in this list. The queue is always refilled, because a removal changes
     * the list; a download queue that is not online makes PlayerService read each song's
     * fileUrl, the local path getDownloads builds, through LocalDataSource.
     */
    private void playSong(int position, String source) {
        AppConfig.isOnlineQueue = false;
        AppConfig.isDownloadQueued = true;
        // Clearing and then adding copies the references into the queue list, so later removals
        // here leave a running queue's list untouched.
        AppConfig.songs.clear();
        AppConfig.songs.addAll(songs);
        AppConfig.queueSource = currentTab;
        AppConfig.isFirstRun = true;

        // position must be valid for songs, as it indexes the queue just copied from it.
        AppConfig.currentSongIndex = position;
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    }

    /**
     * position is the adapter position, which equals the index in songs because the adapter shows
     * songs unfiltered.
     */
    private void playOffline(int position) {
        // Mode "" calls back without the connection check: the files are local.
        playbackHelper.navigate(position, "");
    }

    /**
     * Deletes the file and the download row of the song at position; rows of the same song are
     * removed together, as removeDownload deletes by song id.
     */
    private void removeSong(int position) {
        // Ids are compared with null-safe equality, so rows with a null id match each other.
        String songId = songs.get(position).getSongId();
        for (Iterator<Song> it = songs.iterator(); it.hasNext(); ) {
            Song song = it.next();
            // Example: with songs A(id 7), B(id 9), C(id 7), a tap on C's remove control deletes
            // the files of A and C and leaves only B.
            if (songId == null ? song.getSongId() == null : songId.equals(song.getSongId())) {
                // The result of delete is ignored, so a file already gone still lets its row be
                // removed.
                new File(song.getFileUrl()).delete();
                // Removal goes through the iterator, since removing from songs directly inside the
                // loop would throw ConcurrentModificationException.
                it.remove();
            }
        }
        // Runs once after the loop, covering every row of that id.
        database.removeDownload(songId);
        // A full notify, since several rows may have gone from different positions.
        downloadAdapter.notifyDataSetChanged();
        updateEmptyState();
        Toast.makeText(context, getString(R.string.download_removed), Toast.LENGTH_SHORT).show();
    }

    private void onRefresh() {
        // The swipe spinner stops at once; the progress bar shown by the task marks the reload
        // instead.
        swipeRefresh.setRefreshing(false);
        scheduleLoad();
    }

    private void scheduleLoad() {
        // A Handler made here uses this thread's looper, so the task is started from the main
        // thread a moment later, which AsyncTask.execute requires.
        new Handler().postDelayed(() -> new LoadDownloadsTask().execute(), 1);
    }

    /**
     * Also the last step of every load and removal, and it hides the progress bar in both
     * branches.
     */
    private void updateEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated empty states from stacking messages.
            emptyContainer.removeAllViews();
            // Inflated without a parent, so the layout root's own params are dropped and the
            // FrameLayout's defaults apply.
            View child = LayoutInflater.from(context).inflate(R.layout.layout_err_nodata, null);
            ((TextView) child.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_download_found));
            // A refresh swipe reloads instead of the retry button.
            child.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(child);
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        context = getContext();
        database = new MusicDbHelper(context);
        playbackHelper = new OnlineNavigator(context, this::playSong);
        songs = new ArrayList<Song>();
        emptyContainer = (FrameLayout) view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_download);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Content changes do not alter the RecyclerView's own size, which lets it skip relayout of
        // itself.
        recyclerView.setHasFixedSize(true);
        downloadAdapter = new DownloadAdapter();
        recyclerView.setAdapter(downloadAdapter);
        scheduleLoad(); // Load downloaded songs
        return view;
    }

    /**
     * Reads the download table in the background and hands the rows to the list on the UI thread.
     */
    private final class LoadDownloadsTask extends AsyncTask<String, String, ArrayList<Song>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background read starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Song> doInBackground(String... args) {
            // Runs on a worker thread, keeping the database read off the main thread.
            return database.getDownloads();
        }

        @Override
        protected void onPostExecute(ArrayList<Song> downloads) {
            // If the fragment was detached during the read, the results are dropped rather than
            // written to views no longer shown.
            if (isAdded()) {
                songs.clear();
                // A null result is treated as no downloads, which then shows the empty message.
                if (downloads != null) songs.addAll(downloads);
                downloadAdapter.notifyDataSetChanged();
                updateEmptyState();
            }
            super.onPostExecute(downloads);
        }
    }

    /**
     * One row per downloaded song: its image, title, album and singer, and a remove control.
     */
    private final class DownloadAdapter extends RecyclerView.Adapter<DownloadHolder> {

        @Override
        public int getItemCount() {
            return songs.size();
        }

        @Override
        public DownloadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
            return new DownloadHolder(view);
        }

        @Override
        public void onBindViewHolder(DownloadHolder holder, int position) {
            // Rows come straight from songs; positions match it one to one.
            Song item = songs.get(position);
            holder.nameText.setText(item.getTitle());
            holder.categoryText.setText(item.getAlbumWithSinger());

            // The singer image is used first, then the album image, then the local placeholder.
            String singerImage = item.getSingerImage();
            String albumImage = item.getAlbumImage();
            RequestCreator request;
            if (singerImage != null && !singerImage.trim().isEmpty()) {
                request = Picasso.get().load(singerImage);
            } else if (albumImage != null && !albumImage.trim().isEmpty()) {
                request = Picasso.get().load(albumImage);
            } else {
                request = Picasso.get().load(R.drawable.placeholder_song);
            }
            request.placeholder(R.drawable.placeholder_song);
            request.error(R.drawable.placeholder_song);
            request.into(holder.coverImage);

            holder.container.setOnClickListener(v -> {
                // The position is read at tap time, as rows shift after removals; NO_POSITION
                // during a pending change is ignored.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) playOffline(index);
            });
            holder.removeButton.setOnClickListener(v -> {
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) removeSong(index);
            });
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it only keeps looked-up views.
     */
    private static final class DownloadHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView nameText;
        private final TextView categoryText;
        private final ImageView coverImage;
        private final ImageView removeButton;

        DownloadHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            nameText = itemView.findViewById(R.id.tv_songlist_name);
            categoryText = itemView.findViewById(R.id.tv_songlist_cat);
            coverImage = itemView.findViewById(R.id.iv_songlist);
            removeButton = itemView.findViewById(R.id.iv_download_remove);
        }
    }
}
