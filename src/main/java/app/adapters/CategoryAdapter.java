/*
 * Shows playlists as square cover tiles with names, followed by one extra footer row that holds a
 * progress bar. The shown list starts as the full list passed in. CategoryFilter swaps it,
 * matching the query against playlist names without regard to case and restoring the full list on
 * an empty query. The footer is always the last position, so getItemCount is the list size plus
 * one, and isLoadingItem and getItemViewType find the footer by comparing with that size. The most
 * recently created footer holder is kept so hideLoadingIndicator can hide its progress bar.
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
import app.model.Playlist;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * List currently shown; publishResults replaces it each time a filter runs.
     */
    private ArrayList<Playlist> categories;
    /**
     * Full list the filter searches; it starts as the very same object as categories.
     */
    private ArrayList<Playlist> allCategories;
    private int itemSize = 0;
    private IndexCallback clickListener;
    private final Context context;
    private CategoryFilter filter;
    /**
     * Last footer holder built by onCreateViewHolder; null until the footer row is first created.
     */
    private ProgressHolder footer;

    private static class ProgressHolder extends RecyclerView.ViewHolder {
        /**
         * This footer row's own progress bar; every new one starts hidden.
         */
        private final ProgressBar progressBar;
        private ProgressHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        }
    }

    public CategoryAdapter(Context context, ArrayList<Playlist> playlist) {
        super();
        this.context = context;
        this.categories = playlist;
        this.allCategories = playlist;

        // calculate item size
        itemSize = new OnlineNavigator(context).calculateItemSize(2, 5);
    }

    private void onItemClicked(int index, View view) {
        if (clickListener != null) clickListener.onIndexSelected(index);
    }

    /**
     * Created on first use and reused, so one CategoryFilter serves every query.
     */
    public Filter getFilter() {
        if (filter == null) filter = new CategoryFilter();
        return this.filter;
    }

    // categories filter class
    private class CategoryFilter extends Filter {
        /**
         * Android runs this on a worker thread and hands the result to publishResults on the main
         * thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence query) {// perform your search here using the searchConstraint String.
            // Both sides are lowercased, so the query "Rock" becomes "rock" and matches a playlist
            // named "Classic Rock".
            query = query.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // check query is not empty
            if (query.toString().length() > 0) {
                ArrayList<Playlist> containerList= new ArrayList<>();
                for (int i = 0, l = allCategories.size(); i < l; i++) {
                    Playlist container = allCategories.get(i);
                    if (container.getName().toLowerCase().contains(query))
                        containerList.add(allCategories.get(i));
                }

                results.count = containerList.size();
                results.values = containerList;
            } else {
                // An empty query hands back the full list object itself, not a copy.
                synchronized (this) {
                    // recover all
                    results.values = allCategories;
                    results.count = allCategories.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // From here on, positions, getItem and clicks refer to the filtered list.
            categories = (ArrayList<Playlist>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Acts on the footer row this adapter created last; nothing to hide before it exists.
     */
    public void hideLoadingIndicator() {
        if (footer != null) footer.progressBar.setVisibility(View.GONE);
    }

    /**
     * Indexes the shown list, so after filtering the position may differ from the playlist's place
     * in the full list; click callbacks get the same shown-list position.
     */
    public Playlist getItem(int position) {
        return categories.get(position);
    }

    public boolean isLoadingItem(int position) {
        // Only the position one past the last playlist is the footer; with 3 playlists that is
        // position 3 of a count of 4.
        return position == categories.size();
    }

    public void setClickListener(IndexCallback listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // One more than the list for the footer, so an empty list still yields a count of 1.
        return categories.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return !isLoadingItem(position) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryHolder) {
            CategoryHolder categoryHolder = (CategoryHolder)holder;

            // set item size
            categoryHolder.coverImage.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));

            // set data
            categoryHolder.titleText.setText(categories.get(position).getName());
            categoryHolder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RequestCreator request = Picasso.get().load(categories.get(position).getImageUrl());
            request.placeholder(R.drawable.placeholder_song);
            request.into(categoryHolder.coverImage);
            categoryHolder.titleText.setTypeface(categoryHolder.titleText.getTypeface(), Typeface.BOLD);

            // set onclick
            categoryHolder.container.setOnClickListener(view -> onItemClicked(position, view));
        } else {
            // With no playlists the footer is the only row, and its progress bar is kept hidden.
            if (getItemCount() == 1)
                ((ProgressHolder) holder).progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_category_item, parent, false);
            return new CategoryHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            // Kept so hideLoadingIndicator can reach it; a footer holder created later replaces
            // this reference.
            footer = new ProgressHolder(view);
            return footer;
        }
    }

    class CategoryHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final RoundedImageView coverImage;
        private final LinearLayout container;

        CategoryHolder(View itemView) {
            super(itemView);

            container = (LinearLayout)itemView.findViewById(R.id.item_container);
            titleText = (TextView)itemView.findViewById(R.id.tv_name);
            coverImage = (RoundedImageView)itemView.findViewById(R.id.iv_cover);

            // setup font
            setupFont();
        }

        private void setupFont() {
            // setup text font
            Typeface titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            titleText.setTypeface(titleFont, Typeface.NORMAL);
        }
    }

}
