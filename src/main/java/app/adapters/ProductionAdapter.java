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
import app.model.Singer;

import java.util.ArrayList;

/**
 * Production grid that adds one footer row after the filtered list for the loading progress bar;
 * a click reports the position in the list currently shown.
 */
public class ProductionAdapter extends RecyclerView.Adapter {

    private ArrayList<Singer> productions;
    private ArrayList<Singer> allProductions;
    private int itemSize = 0;
    private IndexCallback clickListener;
    private final Context context;
    private ProductionFilter filter;
    private ProgressBar footerProgress;
    private boolean footerHidden = false;

    private static class ProgressHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar;
        private ProgressHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    public ProductionAdapter(Context context, ArrayList<Singer> productions) {
        super();
        this.context = context;
        // Both fields start as the caller's list, so pages the caller appends are shown after a
        // notify, and an empty filter returns that list itself.
        this.productions = productions;
        this.allProductions = productions;

        // calculate item size
        itemSize = new OnlineNavigator(context).calculateItemSize(2, 5);
    }

    private void onItemClicked(RecyclerView.ViewHolder holder, View view) {
        int index = holder.getAdapterPosition();
        if (clickListener != null && index != RecyclerView.NO_POSITION) clickListener.onIndexSelected(index);
    }

    public Filter getSearchFilter() {
        if (filter == null) filter = new ProductionFilter();
        return this.filter;
    }

    // productions filter class
    private class ProductionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            // Case-insensitive substring match on names; an empty query recovers the whole list.
            query = query.toString().toLowerCase();
            FilterResults results = new FilterResults();

            if (query.length() > 0) {
                ArrayList<Singer> containerList = new ArrayList<>();
                for (Singer container : allProductions) {
                    String name = container.getSingerName();
                    if (name != null && name.toLowerCase().contains(query))
                        containerList.add(container);
                }
                results.count = containerList.size();
                results.values = containerList;
            } else {
                results.values = allProductions;
                results.count = allProductions.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            productions = (ArrayList<Singer>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Hides the footer's progress bar for good. It does not notify, because the caller runs it
     * from a scroll callback, where the RecyclerView refuses changes.
     */
    public void hideFooter() {
        footerHidden = true;
        if (footerProgress != null) footerProgress.setVisibility(View.GONE);
    }

    public Singer getItem(int position) {
        return productions.get(position);
    }

    public boolean isFooter(int position) {
        // The footer is at index productions.size(), one past the last real item.
        return position == productions.size();
    }

    public void setOnItemClickListener(IndexCallback listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra row for the loading footer.
        return productions.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return !isFooter(position) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProductionHolder) {
            ProductionHolder productionHolder = (ProductionHolder) holder;
            Singer item = productions.get(position);

            // set item size
            productionHolder.coverImage.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));

            // set data
            productionHolder.titleText.setText(item.getSingerName());
            productionHolder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String imageUrl = item.getImageUrl();
            RequestCreator request = (imageUrl != null && !imageUrl.trim().isEmpty())
                    ? Picasso.get().load(imageUrl) : Picasso.get().load(R.drawable.placeholder_artist);
            request.placeholder(R.drawable.placeholder_artist);
            request.error(R.drawable.placeholder_artist);
            request.into(productionHolder.coverImage);
            productionHolder.titleText.setTypeface(productionHolder.titleText.getTypeface(), Typeface.BOLD);

            // set onclick
            productionHolder.container.setOnClickListener(view -> onItemClicked(holder, view));
        } else {
            // The footer spins while more pages may come; an empty list or hideFooter stops it.
            footerProgress = ((ProgressHolder) holder).progressBar;
            footerProgress.setVisibility(footerHidden || productions.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_production, parent, false);
            return new ProductionHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressHolder(view);
        }
    }

    class ProductionHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final RoundedImageView coverImage;
        private final LinearLayout container;

        ProductionHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_container);
            titleText = itemView.findViewById(R.id.tv_name);
            coverImage = itemView.findViewById(R.id.iv_cover);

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
