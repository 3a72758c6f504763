/*
 * Shows artists as circular avatar tiles with names, and shows a progress row wherever the list
 * holds null. The list is the caller's own object, kept by reference, so later changes to it
 * appear once the caller notifies the adapter. The click callback is fixed in the constructor.
 * getItemViewType picks type 1 or 2, and onCreateViewHolder inflates the artist or progress
 * layout. onBindViewHolder shapes each tile into a circle, loads the avatar with Picasso and
 * reports clicks by position.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.music.sdab.R;
import com.music.utils.OnlineNavigator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.callback.IndexCallback;
import app.model.Album;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter {

    /**
     * Entries may be null to mark loading rows.
     */
    private final List<Album> artists;
    /**
     * Tile side in pixels from OnlineNavigator.calculateItemSize(3, 20), used for every size and
     * corner radius in a bound row.
     */
    private int itemSize;
    private IndexCallback clickListener;
    private final Context context;

    public ArtistAdapter(Context context, IndexCallback listener, List<Album> singers) {
        super();
        this.context = context;

        // calculate item size
        itemSize = new OnlineNavigator(context).calculateItemSize(3, 20);

        // set artists
        artists = singers;
        clickListener = listener;
    }

    /**
     * Receives the position captured when the row was bound; a null listener is allowed, and
     * clicks are then ignored.
     */
    private void onItemClicked(int index, View view) {
        if (clickListener != null) clickListener.onIndexSelected(index);
    }

    /**
     * Returns null at a loading position; onBindViewHolder only calls it for artist rows.
     */
    public Album getArtist(int position) {
        return artists.get(position);
    }

    public boolean isLoadingItem(int position) {
        return artists.get(position) == null;
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries get type 2; onCreateViewHolder treats every type other than 1 as a progress
        // row.
        return (artists.get(position) != null) ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ArtistHolder) {
            ArtistHolder artistHolder = (ArtistHolder) holder;
            // Hidden on each bind, so a recycled holder never shows this image.
            artistHolder.imageView.setVisibility(View.GONE);
            Album item = getArtist(position);

            // set item size
            artistHolder.catView.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            artistHolder.avatarImage.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            artistHolder.cardView.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
            // Half the side turns the square card and avatar into circles: itemSize 150 gives
            // radius 75, and 151 also gives 75 through integer division.
            artistHolder.cardView.setRadius(itemSize / 2);
            artistHolder.avatarImage.setCornerRadius(itemSize / 2);

            // set content
            artistHolder.nameText.setText(item.getAlbumName());
            artistHolder.avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RequestCreator request = Picasso.get().load(item.getImageUrl());
            request.placeholder(R.drawable.placeholder_artist);
            request.into(artistHolder.avatarImage);

            // set onclick
            artistHolder.container.setOnClickListener(view -> onItemClicked(position, view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_artist_item, parent, false);
            return new ArtistHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressHolder(view);
        }
    }

    class ArtistHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final RoundedImageView avatarImage;
        private final ImageView imageView;
        private final CardView cardView;
        private final LinearLayout container;
        private final View catView;

        ArtistHolder(View itemView) {
            super(itemView);

            nameText = (TextView)itemView.findViewById(R.id.tv_cat);
            avatarImage = (RoundedImageView)itemView.findViewById(R.id.iv_cat);
            imageView = (ImageView)itemView.findViewById(R.id.iv);
            cardView = (CardView)itemView.findViewById(R.id.cv_cat);
            container = (LinearLayout)itemView.findViewById(R.id.item_container);
            catView = itemView.findViewById(R.id.view_cat);

            // setup font
            setupFont();
        }

        /**
         * Reads the font from assets once per created holder.
         */
        private void setupFont() {
            // setup text font
            Typeface titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(titleFont, Typeface.NORMAL);
        }
    }

    private static class ProgressHolder extends RecyclerView.ViewHolder {
        private ProgressHolder(View itemView) {
            super(itemView);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

}
