/*
 * Shows a song list with cover, counts, duration, size and a per-row options menu, plus progress
 * rows for null entries and, for some layouts, one banner row. Songs arrive through addSongs into
 * both a shown list and a full list; SongFilter narrows the shown list by title while the full
 * list stays whole. A row click maps the shown song back to its index in the full list before
 * calling the PageCallback. The options menu opens album or artist details, removes from or adds
 * to a playlist, searches the title in the YouTube app, shares or downloads. Binding also marks
 * the row whose song is playing with an animated equalizer.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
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
import app.callback.PageCallback;
import app.model.ContentType;
import app.model.RequestParams;
import app.model.Song;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter {

    /**
     * Gets the full-list index on row clicks and a retry call after a playlist removal.
     */
    private PageCallback listener;
    /**
     * Rows currently shown; filtering replaces this list.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Every song added so far; the filter searches it, and click positions are resolved against
     * it.
     */
    private ArrayList<Song> allSongs = new ArrayList<>();
    private Context context;
    private OnlineNavigator viewUtils;
    /**
     * Called from the download item before the connection check, whether or not a download then
     * runs.
     */
    private ActionCallback downloadListener;
    private MusicDbHelper playlistManager;
    /**
     * With the value "playlist", the add item is relabelled and instead deletes the song from the
     * database.
     */
    private String listType;
    /**
     * Picks which banner type, if any, appears at AppConfig.adPosition; a null value means songs
     * and progress rows only.
     */
    private final String layoutName;
    private SongFilter filter;

    public SongListAdapter(Context context, PageCallback listener, String listType, String layoutName) {
        super();
        this.context = context;
        this.listType = listType;
        this.layoutName = layoutName;
        this.listener = listener;
        this.viewUtils = new OnlineNavigator(context);
        this.playlistManager = new MusicDbHelper(context);
    }

    /**
     * Linear scan for the first full-list song with an equal id; the id must not be null. When
     * none matches it returns 0, so an unknown id falls back to the first song. With full ids a,
     * b, c and a filtered view showing only c, a click on that row maps to 2.
     */
    private int findPositionById(String id) {
        int position = 0;
        for (int i = 0; i < allSongs.size(); i++) {
            String songId = allSongs.get(i).getSongId();
            if (id.equals(songId)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Reads the adapter position at click time and ignores it if the shown list has since become
     * shorter.
     */
    private void onItemClicked(RecyclerView.ViewHolder holder, View view) {
        // find position in the full list
        if (songs.size() > holder.getAdapterPosition()) {
            int index = findPositionById(songs.get(holder.getAdapterPosition()).getSongId());
            listener.onPageSelected(index);
        }

    }

    private void onOptionsClicked(RecyclerView.ViewHolder holder, View view) {
        SongHolder songHolder = (SongHolder) holder;

        // show popup
        showPopupMenu(songHolder.optionButton, holder.getAdapterPosition());
    }

    private boolean onMenuItemSelected(int position, MenuItem menuItem) {
        // get item
        Song item = songs.get(position);

        // Every branch returns true, so each menu click counts as handled even when nothing is
        // done, as with a song lacking an album or singer.
        switch (menuItem.getItemId()) {
            case R.id.popup_album:
                // open album details
                if (item.getAlbum() == null)
                    return true;

                // build request params
                RequestParams albumParams = new RequestParams();
                // Album details are looked up by album id, with the total preset to "0".
                albumParams.setType(ContentType.ALBUM);
                albumParams.setTotalMusics("0");
                albumParams.setQuery(item.getAlbumId());
                albumParams.setName(item.getAlbum());
                albumParams.setImage(item.getAlbumImage());

                Intent albumIntent = new Intent(context, SongDetailActivity.class);
                albumIntent.putExtra("item", albumParams);
                context.startActivity(albumIntent);
                return true;
            case R.id.popup_artist:
                // open artist details
                if (item.getSinger() == null)
                    return true;

                // build request params
                RequestParams artistParams = new RequestParams();
                // Artist details use the singer name as both query and title, while albums query
                // by id.
                artistParams.setType(ContentType.SINGER);
                artistParams.setTotalMusics("0");
                artistParams.setQuery(item.getSinger());
                artistParams.setName(item.getSinger());
                artistParams.setImage(item.getSingerImage());

                Intent artistIntent = new Intent(context, SongDetailActivity.class);
                artistIntent.putExtra("item", artistParams);
                context.startActivity(artistIntent);
                return true;
            case R.id.popup_add_song:
                // check list type
                if ("playlist".equals(listType)) {
                    // remove from database
                    playlistManager.removeSongFromPlaylist(item.getSongId(), true);

                    // remove from layout
                    songs.remove(position);
                    // Only the shown list loses the row here; notifyItemRemoved animates that
                    // single position away.
                    notifyItemRemoved(position);

                    // show message
                    Toast.makeText(context, context.getString(R.string.remove_from_playlist), Toast.LENGTH_SHORT).show();

                    // reload data, so the full list, the count and the empty view follow the database
                    listener.onRetry();
                }
                else {
                    // add to playlist
                    viewUtils.addToPlaylist(item, true);
                }
                return true;

            case R.id.popup_youtube:
                // A search intent limited to the YouTube app package, with the song title as
                // query; FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an
                // activity.
                Intent intent = new Intent(Intent.ACTION_SEARCH);
                intent.setPackage("com.google.android.youtube");
                intent.putExtra("query", songs.get(position).getTitle());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;

            case R.id.popup_share:
                viewUtils.share(songs.get(position), true);
                return true;

            case R.id.popup_download:
                // The listener is told before the connection check, so it hears of the request
                // even when no download follows.
                try {
                    // notify download listener
                    if (downloadListener != null) downloadListener.onDone();

                    if (ConnectionUtils.isConnected(context)) {
                        viewUtils.download(songs.get(position));
                    }
                } catch (Exception ex) {
                    // Any failure is printed and swallowed, and the click still returns true.
                    ex.printStackTrace();
                }
                return true;

            default:
                return true;
        }
    }

    /**
     * Builds the menu afresh on each tap, so the relabel and hidden items follow the current list
     * type and settings. The position is fixed when the menu opens and is passed on to
     * onMenuItemSelected.
     */
    private void showPopupMenu(ImageView menuButton, final int position) {
        // create menu
        PopupMenu popupMenu = new PopupMenu(context, menuButton);
        popupMenu.getMenuInflater().inflate(R.menu.popup_song, popupMenu.getMenu());

        // check list type
        if (listType.equals("playlist")) {
            popupMenu.getMenu().findItem(R.id.popup_add_song).setTitle(context.getString(R.string.remove));
        }

        // check youtube setting
        if (!viewUtils.isYoutubeEnabled()) {
            popupMenu.getMenu().findItem(R.id.popup_youtube).setVisible(false);
        }

        // check download setting
        if (!AppConfig.isDownloadEnabled) {
            popupMenu.getMenu().findItem(R.id.popup_download).setVisible(false);
        }

        // set onclick
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(position, item));

        // show menu
        popupMenu.show();
    }



    /**
     * Appends the same songs to both lists and redraws every row.
     */
    public void addSongs(List<Song> newSongs) {
        songs.addAll(newSongs);
        allSongs.addAll(newSongs);
        notifyDataSetChanged();
    }


    /**
     * Created on first use and reused for later queries.
     */
    public Filter getFilter() {
        if (filter == null) filter = new SongFilter();
        return this.filter;
    }

    // songs filter class
    private class SongFilter extends Filter {
        /**
         * Runs on a worker thread; both title and query are lowercased, so "love" matches "Endless
         * Love".
         */
        @Override
        protected FilterResults performFiltering(CharSequence query) {// perform your search here using the searchConstraint String.
            query = query.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // check query is not empty
            if (query.toString().length() > 0) {
                ArrayList<Song> containerList= new ArrayList<>();
                for (int i = 0, l = allSongs.size(); i < l; i++) {
                    Song container = allSongs.get(i);
                    if (container.getTitle().toLowerCase().contains(query))
                        containerList.add(allSongs.get(i));
                }

                results.count = containerList.size();
                results.values = containerList;
            } else {
                // An empty query shows a copy of allSongs, so addSongs still appends to each
                // list once.
                synchronized (this) {
                    // recover all
                    results.values = new ArrayList<>(allSongs);
                    results.count = allSongs.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Replaces only the shown list; the full list keeps every song for later queries and
            // click lookups.
            songs = (ArrayList<Song>) results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * At the single position equal to AppConfig.adPosition, a banner row replaces the song for the
     * listed layouts: 800 for the new and user download tabs, 400 for the others. The song at that
     * position is hidden rather than shifted down.
     */
    @Override
    public int getItemViewType(int position) {
        Log.i("XMAN", "Ok.....");
        if (this.layoutName != null) {
            if (this.layoutName.equals("layout_tab_new") && position == AppConfig.adPosition)
                return 800;
            if (this.layoutName.equals("layout_page_default") && position == AppConfig.adPosition)
                return 400;
            if (this.layoutName.equals("layout_tab_popular") && position == AppConfig.adPosition)
                return 400;
            if (this.layoutName.equals("layout_tab_old_song") && position == AppConfig.adPosition)
                return 400;
            if (this.layoutName.equals("layout_tab_most_view") && position == AppConfig.adPosition)
                return 400;
            if (this.layoutName.equals("layout_tab_user_request") && position == AppConfig.adPosition)
                return 400;
            if (this.layoutName.equals("layout_tab_user_download") && position == AppConfig.adPosition)
                return 800;
        }
        // Away from the banner position, a null entry becomes a progress row (type 0) and any song
        // a song row (type 1).
        return (songs.get(position) != null) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Banner and progress rows need no binding.
        if (holder instanceof SongHolder) {
            // The view, download and size strings must parse as numbers, since parseDouble throws
            // on anything else. The parsed values go to OnlineNavigator for display.
            final Song item = songs.get(position);
            SongHolder songHolder = (SongHolder)holder;

            // set data
            songHolder.viewsText.setText(viewUtils.formatCount(Double.valueOf(Double.parseDouble(item.getView()))));
            songHolder.downloadText.setText(viewUtils.formatCount(Double.valueOf(Double.parseDouble(item.getDownload()))));

            songHolder.nameText.setText(songs.get(position).getTitle());
            songHolder.durationText.setText(songs.get(position).getDuration());
            songHolder.sizeText.setText(viewUtils.formatSize(Double.valueOf(Double.parseDouble(item.getSize()))));

            String singerImage = songs.get(position).getSingerImage();
            String albumImage =  songs.get(position).getAlbumImage();

            RequestCreator request = null;
            // Prefers the singer image, then the album image, and uses the bundled placeholder
            // when both are null or empty; the error drawable covers failed loads.
            if (singerImage != null && !singerImage.isEmpty()) {
                request = Picasso.get().load(singerImage);
                request.placeholder(R.drawable.placeholder_song);
            } else if (albumImage != null && !albumImage.isEmpty()) {
                request = Picasso.get().load(albumImage);
                request.placeholder(R.drawable.placeholder_song);
            } else {
                request =  Picasso.get().load(R.drawable.placeholder_song);
            }

            request.error(R.drawable.placeholder_song);
            request.into(songHolder.coverImage);

            // check player for visualizer
            if (PlayerService.isPlaying() && AppConfig.songs.get(AppConfig.currentSongIndex).getSongId().equals(songs.get(position).getSongId())) {
                // Reached only while the player plays and this row's id matches the current
                // song's. Both branches set the cover and equalizer state because a recycled
                // holder may still carry the previous row's animation.
                songHolder.coverImage.setVisibility(View.VISIBLE);
                songHolder.equalizer.setVisibility(View.VISIBLE);
                songHolder.equalizer.animateBars();
            }
            else {
                songHolder.coverImage.setVisibility(View.VISIBLE);
                songHolder.equalizer.setVisibility(View.GONE);
                songHolder.equalizer.stopBars();
            }

            songHolder.categoryText.setText(songs.get(position).getAlbumWithSinger());

            // Passing the holder rather than the bound position lets each handler read the current
            // position, which stays right after rows are removed or moved.
            songHolder.container.setOnClickListener(view -> onItemClicked(holder, view));
            songHolder.optionButton.setOnClickListener(view -> onOptionsClicked(holder, view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 400) {
            // The banner is built in code with its unit id from string resources, and it starts
            // loading as soon as the row is created.
            AdView adView = new AdView(this.context);
            AdSize adSize = AdSize.BANNER;
            adView.setAdSize(adSize);
            adView.setAdUnitId(this.context.getString(R.string.admob_app_banner));

            // calculate size
            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            float density = metrics.density;
            // Converts the banner height from dp to pixels: 50 dp at density 2.0 gives 100 px.
            int height = Math.round(adSize.getHeight() * density);
            android.widget.AbsListView.LayoutParams params = new android.widget.AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)height
            );
            adView.setLayoutParams(params);

            // load ad
            AdRequest ad = new AdRequest.Builder().build();
            adView.loadAd(ad);
            return new AdHolder(adView);
        } else if(viewType == 800) {
            Log.i("XMAN", "Ok.....");
            // Inflates the banner layout and fills its container with an image view carrying the
            // nav header background.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_facebook_banner, parent, false);
            LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.banner_container);

            ImageView imageView = new ImageView(this.context);
            imageView.setBackgroundResource(R.drawable.nav_header_bg);

            adContainer.addView(imageView);
            return new AdHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_song_item, parent, false);
            return new SongHolder(view);
        } else {
            // Any other type, including 0 for a null entry, becomes a progress row.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressHolder(view);
        }
    }

    class SongHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView categoryText;
        private ImageView coverImage;
        private TextView durationText;
        private TextView sizeText;
        private ImageView optionButton;
        private RelativeLayout container;
        private EqualizerView equalizer;
        private TextView viewsText;
        private TextView downloadText;

        /**
         * Looks up every child view once per holder. The download setting is read only here, so a
         * change to it affects only holders created afterwards.
         */
        SongHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout)itemView.findViewById(R.id.item_container);
            viewsText = (TextView)itemView.findViewById(R.id.tv_views);
            downloadText = (TextView)itemView.findViewById(R.id.tv_download);
            sizeText = (TextView)itemView.findViewById(R.id.tv_size);
            nameText = (TextView)itemView.findViewById(R.id.tv_songlist_name);
            durationText = (TextView)itemView.findViewById(R.id.tv_duration);
            categoryText = (TextView)itemView.findViewById(R.id.tv_songlist_cat);
            coverImage = (ImageView)itemView.findViewById(R.id.iv_songlist);
            optionButton = (ImageView)itemView.findViewById(R.id.iv_songlist_option);
            equalizer = itemView.findViewById(R.id.equalizer_view);
            ImageView downloadIcon = (ImageView)itemView.findViewById(R.id.iv_download_icon);

            // check download setting
            if (!AppConfig.isDownloadEnabled) {
                // With downloads off, both the count and its icon disappear from this row for the
                // holder's whole life.
                downloadText.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
            }

            // setup font
            setupFont();
        }

        /**
         * Reads the font from assets once per created holder and applies it to the title and the
         * album-with-singer line.
         */
        private void setupFont() {
            // setup text font
            Typeface titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(titleFont, Typeface.NORMAL);
            categoryText.setTypeface(titleFont, Typeface.NORMAL);
        }
    }

    private static class ProgressHolder extends RecyclerView.ViewHolder {
        private ProgressHolder(View itemView) {
            super(itemView);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Plain wrapper for both banner kinds; onBindViewHolder leaves it untouched.
     */
    private class AdHolder extends RecyclerView.ViewHolder {
        AdHolder(View itemView) {
            super(itemView);
        }
    }

}
