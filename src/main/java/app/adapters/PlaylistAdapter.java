/*
 * Backs a grid of playlists with two lists: allPlaylists holds every entry and playlists holds
 * what is shown, which the search filter swaps between a filtered copy and allPlaylists itself.
 * Binding reads the shown list, sizes each cover block to the side computed once in the
 * constructor, and loads up to four covers through Picasso. Taps and delete controls read the
 * holder's position at click time, so both act on the shown list. Deletion also removes the
 * database rows and then asks the callback to refresh.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.music.sdab.R;
import com.music.utils.MusicDbHelper;
import com.music.utils.OnlineNavigator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.callback.PageCallback;
import app.model.SongGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of local playlists showing each name and four cover images; a tap reports the position in
 * the list currently shown, and a cell's delete control removes that playlist.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {

    /**
     * Rows currently shown; either the same object as allPlaylists or a new list built by the
     * filter.
     */
    private ArrayList<SongGroup> playlists;
    private final ArrayList<SongGroup> allPlaylists;
    /**
     * Width and height given to every cover block, computed once in the constructor and reused by
     * each bind.
     */
    private int itemSize = 0;
    private final PageCallback listener;
    private final Context context;
    /**
     * Passed as-is to deletePlaylist.
     */
    private final Boolean online;
    private final MusicDbHelper playlistManager;
    /**
     * Created on first request and then reused, so one filter instance serves all searches.
     */
    private PlaylistFilter filter;

    public PlaylistAdapter(Context context, ArrayList<SongGroup> playlists, PageCallback listener, Boolean online) {
        super();
        this.context = context;
        // Both fields start as the caller's list, which the caller refills in place; the filter
        // replaces only the shown list.
        this.playlists = playlists;
        this.allPlaylists = playlists;
        this.listener = listener;
        this.online = online;
        this.playlistManager = new MusicDbHelper(context);

        // calculate item size
        itemSize = new OnlineNavigator(context).calculateItemSize(2, 5);
    }

    private void onItemClicked(RecyclerView.ViewHolder holder, View view) {
        // The index is in the shown list, so after a search it can differ from the entry's place
        // in allPlaylists; getItem turns it back into the playlist. NO_POSITION, seen while a row
        // is being removed or laid out, is ignored.
        int index = holder.getAdapterPosition();
        if (index != RecyclerView.NO_POSITION) listener.onPageSelected(index);
    }

    /**
     * Deletes the playlist and its songs from the database, drops it from both lists and lets the
     * callback refresh the grid or the empty view.
     */
    private void onDeleteClicked(RecyclerView.ViewHolder holder, View view) {
        int index = holder.getAdapterPosition();
        if (index == RecyclerView.NO_POSITION) return;

        // The item is fetched before any removal, because the index is only valid for the shown
        // list as it is now.
        SongGroup item = playlists.get(index);
        playlistManager.deletePlaylist(item.getGroupId(), online);
        // ArrayList.remove(Object) drops the first equal entry.
        allPlaylists.remove(item);
        // When no search is active both fields name one list, so a second remove would drop
        // another equal entry; the identity check skips it.
        if (playlists != allPlaylists) playlists.remove(item);
        // A full refresh, since every row after the deleted one moves up.
        notifyDataSetChanged();

        Toast.makeText(context, context.getString(R.string.playlist_deleted), Toast.LENGTH_SHORT).show();
        listener.onRetry();
    }

    public SongGroup getItem(int position) {
        // Indexes the shown list, matching the position passed to onPageSelected.
        return playlists.get(position);
    }

    public Filter getSearchFilter() {
        if (filter == null) filter = new PlaylistFilter();
        return this.filter;
    }

    // playlists filter class
    private class PlaylistFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            // Case-insensitive substring match on names; an empty query recovers the whole list.
            query = query.toString().toLowerCase();
            FilterResults results = new FilterResults();

            if (query.length() > 0) {
                ArrayList<SongGroup> containerList = new ArrayList<>();
                for (SongGroup container : allPlaylists) {
                    String name = container.getGroupName();
                    // Entries with no name never match; for the query "rock", "Rock Hits" and
                    // "hard ROCK" match and "Pop" does not.
                    if (name != null && name.toLowerCase().contains(query))
                        containerList.add(container);
                }
                results.count = containerList.size();
                results.values = containerList;
            } else {
                // The full list itself, not a copy, so afterwards playlists and allPlaylists are
                // the same object again.
                results.values = allPlaylists;
                results.count = allPlaylists.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread after performFiltering finished on a worker thread, so the
            // swap and the notify happen where the RecyclerView reads the list.
            playlists = (ArrayList<SongGroup>) results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift whenever a search or a deletion moves rows.
        return position;
    }

    /**
     * A "1" entry (an empty playlist), a missing or an empty URL shows the song placeholder.
     */
    private void loadCover(String imageUrl, ImageView imageView) {
        RequestCreator request = (imageUrl == null || imageUrl.trim().isEmpty() || imageUrl.equals("1"))
                ? Picasso.get().load(R.drawable.placeholder_song) : Picasso.get().load(imageUrl);
        // Loading and failed requests both show the same placeholder, so a bad URL looks like an
        // empty slot.
        request.placeholder(R.drawable.placeholder_song);
        request.error(R.drawable.placeholder_song);
        request.into(imageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistHolder playlistHolder = (PlaylistHolder) holder;
        SongGroup item = playlists.get(position);

        // set item size
        playlistHolder.coverLayout.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));

        // set data
        playlistHolder.titleText.setText(item.getGroupName());
        List<String> images = item.getImageUrls();
        for (int i = 0; i < playlistHolder.coverImages.length; i++) {
            // Slots beyond the list get null and so the placeholder: with two URLs, covers 3 and 4
            // show it; a null list fills all four with it.
            loadCover(images != null && images.size() > i ? images.get(i) : null, playlistHolder.coverImages[i]);
        }

        // set onclick
        playlistHolder.container.setOnClickListener(view -> onItemClicked(holder, view));
        // Listeners are set on every bind and capture the holder, not the position, so a recycled
        // holder reports its current row.
        playlistHolder.deleteButton.setOnClickListener(view -> onDeleteClicked(holder, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new PlaylistHolder(view);
    }

    class PlaylistHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final LinearLayout coverLayout;
        private final ImageView[] coverImages;
        private final ImageView deleteButton;
        private final LinearLayout container;

        PlaylistHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_container);
            titleText = itemView.findViewById(R.id.tv_name);
            coverLayout = itemView.findViewById(R.id.ll_covers);
            // Slot order matters: slot i shows the i-th URL of getImageUrls.
            coverImages = new ImageView[]{
                    itemView.findViewById(R.id.iv_cover1),
                    itemView.findViewById(R.id.iv_cover2),
                    itemView.findViewById(R.id.iv_cover3),
                    itemView.findViewById(R.id.iv_cover4)
            };
            deleteButton = itemView.findViewById(R.id.iv_playlist_delete);

            // setup font
            setupFont();
        }

        /**
         * Reads the font from assets each time a holder is created, using the adapter's context.
         */
        private void setupFont() {
            // setup text font
            Typeface titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            // The typeface is applied with a bold style request.
            titleText.setTypeface(titleFont, Typeface.BOLD);
        }
    }

}
