/*
 * Shows songs in a RecyclerView, with a title filter, a popup menu on each row, a download button,
 * and a tap that passes the song's index in the full list to the IndexCallback. Songs arrive in
 * batches through addSongs. The adapter keeps two separate lists: allSongs holds every song added,
 * and songs holds what is on screen, which each filter result replaces with a new list.
 * getItemViewType gives the row at AppConfig.adPosition a code that depends on the tab named by
 * layoutTab. onCreateViewHolder turns any non-zero type into a song row and 0 into a progress row,
 * and onBindViewHolder fills song rows and wires their taps to the private handlers.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.music.sdab.PlayerService;
import com.music.sdab.R;
import com.music.sdab.SongDetailActivity;
import com.music.utils.AppConfig;
import com.music.utils.ConnectionUtils;
import com.music.utils.MusicDbHelper;
import com.music.utils.OnlineNavigator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.callback.ActionCallback;
import app.callback.IndexCallback;
import app.model.ContentType;
import app.model.RequestParams;
import app.model.Song;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;
import java.util.List;

public class SongByAdapter extends RecyclerView.Adapter {

    /**
     * Optional; when set, downloadSong calls onDone on it before each download attempt.
     */
    private ActionCallback callback;
    private Context context;
    /**
     * Shown rows. This starts as its own empty list, separate from allSongs, and each filter
     * result replaces it.
     */
    private List<Song> songs = new ArrayList<>();
    private final IndexCallback clickListener;
    private SongByFilter filter;
    /**
     * Every song added through addSongs, minus any removed from a playlist; the filter searches
     * this list and onItemClick maps rows into it.
     */
    private List<Song> allSongs = new ArrayList<>();
    private OnlineNavigator musicHelper;
    private MusicDbHelper playlistManager;
    /**
     * Compared with "playlist" to choose between removing the song and adding it to a playlist;
     * showPopupMenu calls equals on it, so it must not be null.
     */
    private String source;
    /**
     * Tab name that picks the view type code for the row at AppConfig.adPosition; null gives no
     * tab code.
     */
    private final String layoutTab;

    /**
     * Both lists start empty, so no rows appear until addSongs is called.
     */
    public SongByAdapter(
            Context context,
            IndexCallback clickListener,
            String source,
            String layoutTab
    ) {
        this.context = context;
        this.source = source;
        this.layoutTab = layoutTab;
        this.clickListener = clickListener;
        musicHelper = new OnlineNavigator(context);
        playlistManager = new MusicDbHelper(context);
    }

    /**
     * Row for null entries in songs, which get view type 0; onBindViewHolder leaves it as it is.
     */
    private static class ProgressHolder extends RecyclerView.ViewHolder {

        private ProgressHolder(View v) {
            super(v);
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    //ini untuk setiapitem yang di tampilkan songbylist
    private final class SongHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView durationText;
        private final TextView categoryText;
        private final ImageView thumbnail;
        private final ImageView optionButton;
        private final ImageView downloadButton;
        private final RelativeLayout container;
        private final TextView sizeText;
        private final EqualizerView equalizer;
        private final TextView downloadText;
        private final TextView viewsText;


        /**
         * Looks up each view once. The download count and icon are hidden when downloads are off
         * in AppConfig, and the title and album/singer lines get the asset font.
         */
        SongHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.item_container);
            viewsText = (TextView) view.findViewById(R.id.tv_views);
            downloadText = (TextView) view.findViewById(R.id.tv_download);
            sizeText = (TextView) view.findViewById(R.id.tv_size);
            nameText = (TextView) view.findViewById(R.id.tv_songlist_name);
            durationText = (TextView) view.findViewById(R.id.tv_duration);
            equalizer = (EqualizerView) view.findViewById(R.id.equalizer_view);
            categoryText = (TextView) view.findViewById(R.id.tv_songlist_cat);
            thumbnail = (ImageView) view.findViewById(R.id.iv_songlist);
            optionButton = (ImageView) view.findViewById(R.id.iv_songlist_option);
            downloadButton = (ImageView) view.findViewById(R.id.iv_download);
            //DOWNLOAD MUSIC BUTTON
            //jika false download music button tidak muncul
            ImageView downloadHolder = (ImageView) view.findViewById(R.id.iv_download_icon);
            if (!AppConfig.isDownloadEnabled) {
                downloadText.setVisibility(View.GONE);
                downloadHolder.setVisibility(View.GONE);
            }
            setupFonts();
        }

        /**
         * The typeface is loaded from assets again for every holder created.
         */
        private void setupFonts() {
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(face, Typeface.NORMAL);
            categoryText.setTypeface(face, Typeface.NORMAL);
        }
    }


    /**
     * onDone fires first, whether or not a connection exists; the download itself needs
     * ConnectionUtils to report one.
     */
    private void downloadSong(Song item) {
        if (callback != null) {
            callback.onDone();
        }
        if (ConnectionUtils.isConnected(context)) {
            musicHelper.download(item);
        }
    }

    /**
     * The adapter position is read when the button is tapped, and the popup's listener keeps it
     * until a menu entry is chosen.
     */
    private void onOptionClick(RecyclerView.ViewHolder holder, View v) {
        showPopupMenu(((SongByAdapter.SongHolder) holder).optionButton, holder.getAdapterPosition());
    }

    /**
     * downloadSong runs before the connection check, so callback.onDone fires even offline; the
     * check below only decides the icon.
     */
    private void onDownloadClick(Song item, RecyclerView.ViewHolder holder, View v) {

        downloadSong(item);
        // offline no download starts, so the button stays as it is
        if (!ConnectionUtils.isConnected(context)) return;

        //change download icon to done icon
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_cloud_done_black_24dp);


        ((SongByAdapter.SongHolder) holder).downloadButton.setImageDrawable(drawable);

        //disable download button
        ((SongByAdapter.SongHolder) holder).downloadButton.setClickable(false);//disable button download


    }

    private void onItemClick(RecyclerView.ViewHolder holder, int indexPlaylist, View v) {

        // This guard only checks the holder's current index against the list size; the song at
        // that current index (not the bound one, which a removal above may have shifted) is passed
        // on as its index in the full list, which the caller plays from.
        if (songs.size() > holder.getAdapterPosition()) {
            // indexOf compares with Song.equals. With the full list [A, B, C] filtered to [C],
            // tapping row 0 sends 2; a song not found in allSongs sends -1.
            clickListener.onIndexSelected(allSongs.indexOf(songs.get(holder.getAdapterPosition())));

        }


    }

    /**
     * item is read from songs when an entry is chosen, at the position captured when the popup
     * opened. Every case, unknown ids included, returns true so the click counts as handled.
     */
    private boolean onMenuItemSelected(int position, MenuItem menuItem) {
        Boolean single = true;

        Song item = songs.get(position);// click melalui position dari popup menu
        Intent intent;
        RequestParams params;
        String image;

        switch (menuItem.getItemId()) {


            case R.id.popup_youtube:
                // Asks the YouTube app to search for the song title; NEW_TASK lets the activity
                // start from a context that is not an activity.
                Intent intent1 = new Intent(Intent.ACTION_SEARCH);
                intent1.setPackage("com.google.android.youtube");
                intent1.putExtra("query", songs.get(position).getTitle());
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent1);
                return true;


            case R.id.popup_share:
                musicHelper.share(songs.get(position), single);

                return true;


            case R.id.popup_download:
                downloadSong(item);
                return true;


            case R.id.popup_artist:
                // Opens the detail screen for the singer, using the singer's name as both query
                // and display name; nothing happens when the song has no singer.
                if (item.getSinger() != null) {
                    intent = new Intent(context, SongDetailActivity.class);
                    params = new RequestParams();
                    params.setType(ContentType.SINGER);
                    params.setTotalMusics("0");
                    params.setQuery(item.getSinger());
                    params.setName(item.getSinger());
                    image = (item.getSingerImage());
                    params.setImage(image);
                    intent.putExtra("item", params);
                    context.startActivity(intent);

                }
                return true;

            case R.id.popup_album:
                // Opens the same screen for the album, but the query is the album id while the
                // name shown is the album title.
                if (item.getAlbum() != null) {
                    intent = new Intent(context, SongDetailActivity.class);
                    params = new RequestParams();
                    params.setType(ContentType.ALBUM);
                    params.setTotalMusics("0");
                    params.setQuery(item.getAlbumId());
                    params.setName(item.getAlbum());
                    image = (item.getAlbumImage());
                    params.setImage(image);
                    intent.putExtra("item", params);
                    context.startActivity(intent);

                }
                return true;

            case R.id.popup_add_song:
                // In a playlist the entry removes the song from the database first, then from both
                // lists, and then animates the row out at the same position.
                if ("playlist".equals(source)) {
                    playlistManager.removeSongFromPlaylist(item.getSongId(), single);
                    // Both lists lose the entry, so clearing the filter does not bring the row back.
                    songs.remove(position);
                    allSongs.remove(item);
                    notifyItemRemoved(position);
                    Toast.makeText(context, context.getString(R.string.remove_from_playlist), Toast.LENGTH_SHORT).show();

                    if (songs.size() == 0) {

                    }

                } else {
                    musicHelper.addToPlaylist(item, single);
                }
                return true;

            default:
                return true;


        }
    }

    private void showPopupMenu(ImageView view, int position) {
        /*
         * position pada element popup menu
         */
        PopupMenu popup = new PopupMenu(context, view);


        popup.getMenuInflater().inflate(R.menu.popup_song, popup.getMenu());
        // In a playlist the add entry is relabelled as remove, matching what onMenuItemSelected
        // does for that source.
        if (source.equals("playlist"))
            popup.getMenu().findItem(R.id.popup_add_song).setTitle(context.getString(R.string.remove));
        // Entries are hidden rather than removed, so their ids still resolve in the menu.
        if (!musicHelper.isYoutubeEnabled())
            popup.getMenu().findItem(R.id.popup_youtube).setVisible(false);
        if (!AppConfig.isDownloadEnabled)
            popup.getMenu().findItem(R.id.popup_download).setVisible(false);


        popup.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(position, menuItem));


        popup.show();
    }

    /**
     * Appends the same items to both lists and redraws every row; while a filter result is shown,
     * the new items join it whether or not they match.
     */
    public void addSongs(List<Song> items) {

        this.songs.addAll(items);
        allSongs.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Empties both lists but sends no change notice; the next addSongs call redraws the rows.
     */
    public void clearSongs() {
        if (songs != null)
            songs.clear();
        if (allSongs != null)
            allSongs.clear();
    }

    /**
     * Creates the filter on first use and returns the same instance on later calls.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new SongByAdapter.SongByFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so while a filter is applied only the matching songs are rows.
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions, so an id follows the row slot rather than the song.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Log.i("AdapterSongBy", "layoutTab: " + layoutTab);
        // each tab uses its own view type at the position AppConfig.adPosition
        switch (position) {
            // Example: with layoutTab "layout_tab_popular" and AppConfig.adPosition 3, position 3
            // gets 600, and position 4 gets 1 for a song or 0 for a null entry. The most-download
            // and user-request tabs share 800, and an unknown or null tab never gets a tab code.
            default:
                // Only the row at index AppConfig.adPosition gets a tab-specific type; every other
                // row falls through to the null check below.
                if (layoutTab != null && layoutTab.equals("layout_tab_new") && position == AppConfig.adPosition) {
                    return 500;
                } else if (layoutTab != null && layoutTab.equals("layout_tab_popular") && position == AppConfig.adPosition) {
                    return 600;
                } else if (layoutTab != null && layoutTab.equals("layout_tab_old_song") && position == AppConfig.adPosition) {
                    return 900;
                } else if (layoutTab != null && layoutTab.equals("layout_tab_most_view") && position == AppConfig.adPosition) {
                    return 700;
                } else if (layoutTab != null && layoutTab.equals("layout_tab_most_download") && position == AppConfig.adPosition) {
                    return 800;
                } else if (layoutTab != null && layoutTab.equals("layout_tab_user_request") && position == AppConfig.adPosition) {
                    return 800;

                }

        }
        // Outside the tab code case, a song gives type 1 and a null entry gives type 0, the
        // progress row.
        return songs.get(position) != null ? 1 : 0;
    }

    //bind item
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only song rows are filled; progress rows keep their inflated layout.
        if (holder instanceof SongByAdapter.SongHolder) {
            final Song item = songs.get(position);
            SongByAdapter.SongHolder SongHolder = (SongByAdapter.SongHolder) holder;

            // The view, download and size values arrive as strings and must each parse as a
            // number; Double.parseDouble throws on null or non-numeric text.
            SongHolder.viewsText.setText(musicHelper.formatCount(Double.parseDouble(item.getView())));
            SongHolder.downloadText.setText(musicHelper.formatCount(Double.parseDouble(item.getDownload())));
            SongHolder.nameText.setText(songs.get(position).getTitle());
            SongHolder.durationText.setText(songs.get(position).getDuration());
            SongHolder.sizeText.setText(musicHelper.formatSize(Double.parseDouble(item.getSize())));

                /*
                load singer or album image
                 */

            String singerImageUrl = songs.get(position).getSingerImage();
            String albumImageUrl = songs.get(position).getAlbumImage();
            RequestCreator creator;

            // Thumbnail source order: the singer image if non-empty, else the album image if
            // non-empty, else the placeholder itself. The error image is the placeholder in every
            // case.
            if (singerImageUrl != null && !singerImageUrl.isEmpty()) {
                creator = Picasso.get().load(singerImageUrl);
                creator.placeholder(R.drawable.placeholder_song);
            } else {
                if (albumImageUrl != null && !albumImageUrl.isEmpty()) {
                    creator = Picasso.get().load(albumImageUrl);
                    creator.placeholder(R.drawable.placeholder_song);
                } else {
                    creator = Picasso.get().load(R.drawable.placeholder_song);
                }
            }
            creator.error(R.drawable.placeholder_song);
            creator.into(SongHolder.thumbnail);


            // The equalizer shows only on the row whose song id matches the song at
            // AppConfig.currentSongIndex in AppConfig.songs, and only while the player is playing.
            if (PlayerService.isPlaying() && AppConfig.songs.get(AppConfig.currentSongIndex).getSongId().equals(songs.get(position).getSongId())) {
                // The test above reads AppConfig.songs at currentSongIndex only while playing,
                // since && stops early, and that index must then be valid.
                SongHolder.thumbnail.setVisibility(View.VISIBLE);
                SongHolder.equalizer.setVisibility(View.VISIBLE);
                SongHolder.equalizer.animateBars();

            } else {
                SongHolder.thumbnail.setVisibility(View.VISIBLE);
                SongHolder.equalizer.setVisibility(View.GONE);
                SongHolder.equalizer.stopBars();

            }

            SongHolder.categoryText.setText(songs.get(position).getAlbumWithSinger());
            // optionButton mean popupmenu klik OPTION BUTTON nanti muncul popup menu
            SongHolder.optionButton.setOnClickListener(
                    v -> onOptionClick(holder, v));

            // The lambda keeps the item bound here, while the option and row taps read the
            // holder's position at the moment of the tap.
            SongHolder.downloadButton.setOnClickListener(
                    v -> onDownloadClick(item, holder, v));


            //check if selected change icon

            //    download icon change to done icon
            if (item.isSelected()) {
                // Both the icon and clickability are set on every bind, so a recycled holder does
                // not keep the state of the song it showed before.
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_cloud_done_black_24dp);
                SongHolder.downloadButton.setImageDrawable(drawable);
                SongHolder.downloadButton.setClickable(false);
            } else {
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_cloud_download_black_24dp);
                SongHolder.downloadButton.setImageDrawable(drawable);
                SongHolder.downloadButton.setClickable(true);

            }


            //ketika item di click buka item
            SongHolder.container.setOnClickListener(
                    v -> onItemClick(holder, position, v));


        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view;
        // The tab-specific types at position AppConfig.adPosition (500 for "layout_tab_new", 600 to
        // 900 for the other tabs) have no row of their own here, so they show the song as type 1.
        if (viewType == 500) {
            Log.i("AdapterSongBy", "Constant.AD_HOME" + AppConfig.homeAd);
        }
        // Type 0, from a null entry outside the tab code case, is the only type that gets a
        // progress row.
        if (viewType != 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_song_item, parent, false);
            return new SongByAdapter.SongHolder(view);

        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new SongByAdapter.ProgressHolder(view);
        }
    }


    /**
     * Case-insensitive substring match of the constraint against song titles in the full list. As
     * with Android's Filter, performFiltering runs on a worker thread and publishResults on the
     * main thread.
     */
    private class SongByFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint must not be null, since toString is called on it. For example, "LOVE"
            // becomes "love" and matches the title "Endless Love".
            constraint = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();


            if (constraint.toString().length() > 0) {
                List<Song> filteredSongs = new ArrayList<>();
                for (int i = 0, l = allSongs.size(); i < l; i++) {
                    if (allSongs.get(i).getTitle().toLowerCase().contains(constraint))
                        filteredSongs.add(allSongs.get(i));
                }
                results.count = filteredSongs.size();
                results.values = filteredSongs;
            } else {
                synchronized (this) {
                    // An empty constraint publishes a copy of allSongs, so the shown list and the
                    // full list stay separate objects, and the two removals in onMenuItemSelected
                    // act on different lists.
                    results.values = new ArrayList<>(allSongs);
                    results.count = allSongs.size();
                }
            }


            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list and redraws every row; positions captured earlier now point
            // into the new list.
            songs = (List<Song>) results.values;
            notifyDataSetChanged();
        }
    }
}
