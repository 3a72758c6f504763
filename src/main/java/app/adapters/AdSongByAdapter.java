/*
 * Shows a list of songs in a RecyclerView, with a text filter over titles, a popup menu on each
 * row, a download button, and a tap that hands the song's index in the full list to the
 * IndexCallback. The methods share two lists: allSongs holds the full list the caller passed in,
 * and songs holds what is on screen. songs starts as that very same list object and is replaced by
 * each filter result. onCreateViewHolder builds a song, banner or progress row by view type, and
 * onBindViewHolder fills song rows and wires their taps to the private handlers. Every fifth tap
 * on a download button loads a full-screen ad and shows it once it has loaded.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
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

public class AdSongByAdapter extends RecyclerView.Adapter {


    /**
     * Optional listener that stays null until setCallback is called; when set, downloadSong calls
     * its onDone before each download attempt.
     */
    private ActionCallback callback;
    private Context context;
    /**
     * Rows currently shown. getItemCount, binding and the menu handlers all index into this list,
     * and the filter replaces it on each result.
     */
    private List<Song> songs;
    private final IndexCallback clickListener;

    private AdSongByFilter filter;
    /**
     * Full unfiltered list, the same object as the caller's items. The filter searches it and
     * onItemClick maps positions into it.
     */
    private List<Song> allSongs;
    private OnlineNavigator musicHelper;
    private MusicDbHelper playlistManager;
    /**
     * Compared with "playlist" to decide whether the add/remove menu entry removes the song from
     * the playlist or adds it to one.
     */
    private String source;
    private final String layoutTab;
    /**
     * Counts download taps across all rows, starting from 1. The tap that finds 5 loads the ad and
     * sets it back to 1, so the ad comes on taps 5, 10, 15 and so on.
     */
    int downloadCount=1;


    /**
     * items is kept as both the shown list and the full list with no copy, so removals the adapter
     * makes also change the caller's list.
     */
    public AdSongByAdapter(
            Context context,
            IndexCallback clickListener,
            List<Song> items,
            String source,
            String layoutTab
    ) {
        this.context = context;
        this.songs = items;
        this.allSongs = items;
        this.source = source;
        this.layoutTab = layoutTab;
        this.clickListener = clickListener;
        musicHelper = new OnlineNavigator(context);
        playlistManager = new MusicDbHelper(context);
    }

    /**
     * Row for entries of songs that are null (view type 0), inflated from layout_progressbar;
     * onBindViewHolder leaves it as it is.
     */
    private static class LoadingHolder extends RecyclerView.ViewHolder {

        private LoadingHolder(View v) {
            super(v);
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Row created for view type 500 from layout_facebook_banner; it keeps no views of its own and
     * is not filled on bind.
     */
    private class AdBannerHolder extends RecyclerView.ViewHolder {

        AdBannerHolder(View view) {
            super(view);

        }
    }

    /**
     * Caches the views of one song row so binding does not search the layout each time; the
     * download count and its icon are hidden when downloads are off in AppConfig.
     */
    private final class AdSongHolder extends RecyclerView.ViewHolder {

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


        AdSongHolder(View view) {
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
         * Loads the typeface from the app's assets again for every holder created, and applies it
         * only to the title and the album/singer line.
         */
        private void setupFonts() {
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(face, Typeface.NORMAL);
            categoryText.setTypeface(face, Typeface.NORMAL);
        }
    }

    /**
     * callback.onDone runs first, whether or not a connection exists; the download itself starts
     * only when ConnectionUtils reports one.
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
     * Linear scan of allSongs by song id, so songId must not be null. If no id matches, idx stays
     * 0 and the first song's index is returned. For the full list [A, B, C] and the id of C, the
     * result is 2.
     */
    private int indexOfSong(String songId) {
        int idx = 0;
        for (int i = 0; i < allSongs.size(); i++) {
            if (songId.equals(allSongs.get(i).getSongId())) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * The adapter position is read when the button is tapped, and the popup's listener keeps it
     * until a menu entry is chosen.
     */
    private void onOptionClick(RecyclerView.ViewHolder holder, View v) {
        showPopupMenu(((AdSongByAdapter.AdSongHolder) holder).optionButton, holder.getAdapterPosition());
    }

    /**
     * The connection is checked again after downloadSong so the done icon shows only when a
     * download could start. The icon lasts until the row is bound again, when onBindViewHolder
     * sets it from item.isSelected().
     */
    private void onDownloadClick(Song item, RecyclerView.ViewHolder holder, View v) {

        downloadSong(item);

        //change download icon to done icon, only when the download could start
        if (ConnectionUtils.isConnected(context)) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_cloud_done_black_24dp);


            ((AdSongByAdapter.AdSongHolder) holder).downloadButton.setImageDrawable(drawable);

            //disable download button
            ((AdSongByAdapter.AdSongHolder) holder).downloadButton.setClickable(false);
        }

        // downloadCount is counted on every tap, online or offline, before this test.
        if (downloadCount==5) {
            //setting up ad int, shown once loaded (the field is replaced by each new holder)
            final InterstitialAd ad = interstitialAd;
            // The listener is set before loadAd so the onAdLoaded override sees the load finish
            // and shows the ad; the other callbacks stay empty, as in AdListener.
            ad.setAdListener(new AdListener() {
                @Override public void onAdLoaded(Ad loaded) { ad.show(); }
            });
            ad.loadAd();
            Toast.makeText(context.getApplicationContext(),"5 Download show Ads",Toast.LENGTH_SHORT).show();
            downloadCount=1;
        }else{
            downloadCount=downloadCount+1;
        }


    }

    /**
     * Maps the tapped row of the shown list back to its index in the full list: with the full list
     * [A, B, C] filtered to [C], tapping row 0 sends index 2 to the IndexCallback.
     */
    private void onItemClick(RecyclerView.ViewHolder holder, View v) {
        clickListener.onIndexSelected(indexOfSong(songs.get(holder.getAdapterPosition()).getSongId()));
        Toast.makeText(context.getApplicationContext(), "Music Play", Toast.LENGTH_SHORT).show();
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
                // Asks the YouTube app to search for the song title. setPackage limits the intent
                // to that app, and NEW_TASK lets it start from a context that is not an activity.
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
                // Opens the detail screen for the singer, passing the singer's name as both query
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
                // In a playlist this entry removes the song: first from the database, then from
                // the shown list, then the row is animated out at the same position.
                if ("playlist".equals(source)) {
                    playlistManager.removeSongFromPlaylist(item.getSongId(), single);
                    songs.remove(position);
                    // a filtered songs is a list of its own; the full list loses the song too
                    if (songs != allSongs) allSongs.remove(item);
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

        // source must not be null here, since equals is called on it. In a playlist the add entry
        // is relabelled as remove, matching what onMenuItemSelected does.
        if (source.equals("playlist"))
            popup.getMenu().findItem(R.id.popup_add_song).setTitle(context.getString(R.string.remove));
        // Entries are hidden rather than removed, so their ids still resolve in the menu.
        if (!musicHelper.isYoutubeEnabled())
            popup.getMenu().findItem(R.id.popup_youtube).setVisible(false);
        if (!AppConfig.isDownloadEnabled)
            popup.getMenu().findItem(R.id.popup_download).setVisible(false);


         /*
         Menangani klik item
         */
        popup.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(position, menuItem));


        popup.show();
    }


    /**
     * Creates the filter on first use and returns the same instance on later calls.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new AdSongByFilter();
        }
        return filter;
    }

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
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

        {
            musicHelper.trackViewType();
        }
        // A null entry in songs gives type 0, which onCreateViewHolder turns into a progress row;
        // a song gives type 1, a song row.
        return songs.get(position) != null ? 1 : 0;

    }

    //bind item
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only song rows are filled; progress and banner rows keep their inflated layout.
        if (holder instanceof AdSongByAdapter.AdSongHolder) {
            final Song item = songs.get(position);
            AdSongByAdapter.AdSongHolder adSongHolder = (AdSongByAdapter.AdSongHolder) holder;

            // The view, download and size values arrive as strings and must each parse as a
            // number; Double.parseDouble throws on null or non-numeric text.
            adSongHolder.viewsText.setText(musicHelper.formatCount(Double.parseDouble(item.getView())));
            adSongHolder.downloadText.setText(musicHelper.formatCount(Double.parseDouble(item.getDownload())));
            adSongHolder.nameText.setText(songs.get(position).getTitle());
            adSongHolder.durationText.setText(songs.get(position).getDuration());
            adSongHolder.sizeText.setText(musicHelper.formatSize(Double.parseDouble(item.getSize())));

                /*
                load singer or album image
                 */

            String singerImageUrl = item.getSingerImage();
            String albumImageUrl = item.getAlbumImage();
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
            creator.into(adSongHolder.thumbnail);


            // Equalizer only on the song at AppConfig.currentSongIndex while playing; both branches set
            // state for recycled holders.
            if (PlayerService.isPlaying() && AppConfig.songs.get(AppConfig.currentSongIndex).getSongId().equals(item.getSongId())) {
                // The test above reads AppConfig.songs at currentSongIndex only while playing,
                // since && stops early, and that index must then be valid.
                adSongHolder.thumbnail.setVisibility(View.VISIBLE);
                adSongHolder.equalizer.setVisibility(View.VISIBLE);
                adSongHolder.equalizer.animateBars();

            } else {
                adSongHolder.thumbnail.setVisibility(View.VISIBLE);
                adSongHolder.equalizer.setVisibility(View.GONE);
                adSongHolder.equalizer.stopBars();

            }

            adSongHolder.categoryText.setText(songs.get(position).getAlbumWithSinger());
            // optionButton mean popupmenu klik OPTION BUTTON nanti muncul popup menu
            adSongHolder.optionButton.setOnClickListener(
                    v -> onOptionClick(holder, v));

            // The lambda keeps the item bound here, while the option and row taps read the
            // holder's current position when tapped.
            adSongHolder.downloadButton.setOnClickListener(
                    v -> onDownloadClick(item, holder, v));


            //check if selected change icon

            //    download icon change to done icon
            if (item.isSelected()) {
                // Both the icon and clickability are set from item.isSelected() on every bind, so
                // a recycled holder does not keep the state of the song it showed before.
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_cloud_done_black_24dp);
                adSongHolder.downloadButton.setImageDrawable(drawable);
                adSongHolder.downloadButton.setClickable(false);
            } else {
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_cloud_download_black_24dp);
                adSongHolder.downloadButton.setImageDrawable(drawable);
                adSongHolder.downloadButton.setClickable(true);

            }


            //ketika item di click buka item
            adSongHolder.container.setOnClickListener(
                    v -> onItemClick(holder, v));


        }

    }

    /**
     * Replaced with a new ad object by every onCreateViewHolder call; onDownloadClick loads
     * whichever one was created last.
     */
    private InterstitialAd interstitialAd;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // The new ad object is made before the view type is checked, so banner and progress rows
        // replace it too.
        interstitialAd = new InterstitialAd(context, context.getString(R.string.facebook_inter));
        View view;
        // Type 500 gives a banner row, 1 a song row, and any other type, including 0 for null
        // entries, a progress row.
        if (viewType == 500) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_facebook_banner, parent, false);
            return new AdSongByAdapter.AdBannerHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_song_item, parent, false);
            return new AdSongByAdapter.AdSongHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new AdSongByAdapter.LoadingHolder(view);
        }

    }


    /**
     * Case-insensitive substring match of the constraint against song titles in the full list. As
     * with Android's Filter, performFiltering runs on a worker thread and publishResults on the
     * main thread.
     */
    private class AdSongByFilter extends Filter {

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
                // An empty constraint returns allSongs itself, so after publishing, songs and
                // allSongs are the same object again.
                synchronized (this) {
                    results.values = allSongs;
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
