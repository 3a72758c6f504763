/*
 * Shows albums as square cover tiles with titles and turns each null list entry into a
 * progress-bar row. Callers fill the list through addAlbums and clearAlbums. Neither of these
 * notifies the view, so a notify call must follow them. getItemViewType maps each entry to type 1
 * or 0, and onCreateViewHolder inflates the matching layout. onBindViewHolder sizes the cover,
 * loads it with Picasso and reports clicks by position to the IndexCallback.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.music.sdab.R;
import com.music.utils.OnlineNavigator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.callback.IndexCallback;
import app.model.Category;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * Side of every square cover in pixels, fixed at construction from
     * OnlineNavigator.calculateItemSize(2, 5).
     */
    private int itemSize;
    private List<Category> albums = new ArrayList<>();
    private IndexCallback clickListener;
    private final Context context;

    public AlbumAdapter(Context context) {
        super();
        this.context = context;

        // calculate item size
        itemSize = new OnlineNavigator(context).calculateItemSize(2, 5);
    }

    /**
     * Forwards only the index; with no listener set the click is ignored.
     */
    private void onItemClicked(int index, View view) {
        if (clickListener != null) clickListener.onIndexSelected(index);
    }

    public void addAlbums(List<Category> albums) {
        this.albums.addAll(albums);
    }

    public void clearAlbums() {
        if (albums != null) albums.clear();
    }

    /**
     * A null entry stands for a loading row rather than an album.
     */
    public boolean isLoadingItem(int position) {
        return albums.get(position) == null;
    }

    public void setClickListener(IndexCallback listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an album tile; a null entry gets type 0, which onCreateViewHolder turns into a
        // progress row.
        return (albums.get(position) != null) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Progress rows have nothing to bind, so only album holders are filled.
        if (holder instanceof  AlbumHolder) {
            AlbumHolder albumHolder = (AlbumHolder)holder;

            // set item size
            albumHolder.coverImage.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));

            // set data
            albumHolder.titleView.setText(albums.get(position).getCategoryName());
            albumHolder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Picasso loads the cover in the background and shows the placeholder meanwhile; a new
            // request on a recycled view replaces its old one.
            RequestCreator request = Picasso.get().load(albums.get(position).getImageUrl());
            request.placeholder(R.drawable.placeholder_song);
            request.into(albumHolder.coverImage);
            // Adds bold on top of the Battambang face set in setupFont instead of replacing that
            // face.
            albumHolder.titleView.setTypeface(albumHolder.titleView.getTypeface(), Typeface.BOLD);

            // set onclick
            albumHolder.container.setOnClickListener(view -> onItemClicked(position, view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album_item, parent, false);
            return new AlbumHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressHolder(view);
        }
    }

    class AlbumHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private RoundedImageView coverImage;
        private LinearLayout container;

        AlbumHolder(View itemView) {
            super(itemView);

            container = (LinearLayout)itemView.findViewById(R.id.item_container);
            titleView = (TextView)itemView.findViewById(R.id.tv_name);
            coverImage = (RoundedImageView)itemView.findViewById(R.id.iv_cover);

            // setup font
            setupFont();
        }

        /**
         * Reads the font from assets once per created holder, not once per bind.
         */
        private void setupFont() {
            // setup text font
            Typeface titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            titleView.setTypeface(titleFont, Typeface.NORMAL);
        }
    }

    private static class ProgressHolder extends RecyclerView.ViewHolder {
        private ProgressHolder(View itemView) {
            super(itemView);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

}
