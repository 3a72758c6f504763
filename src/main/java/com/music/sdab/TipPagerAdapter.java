/*
 * Feeds TipItems to a ViewPager: each page is inflated from slide_tab_layout, filled from the item
 * at its position and added to the pager's container.
 */
package com.music.sdab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class TipPagerAdapter extends PagerAdapter {

    private Context context;
    private List<TipItem> items;

    TipPagerAdapter(Context context, List<TipItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The page count follows the list passed in, which is held by reference, not copied.
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so a view matches its key only
        // when they are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.slide_tab_layout, null);

        TextView topText = (TextView) view.findViewById(R.id.TopText);
        TextView titleText = (TextView) view.findViewById(R.id.Title);
        TextView descText = (TextView) view.findViewById(R.id.Description);
        ImageView imgView = (ImageView) view.findViewById(R.id.Image);

        topText.setText(items.get(position).getTopText());
        titleText.setText(items.get(position).getTitle());
        descText.setText(items.get(position).getDescription());

        descText.setText(items.get(position).getDescription());
        imgView.setImageResource(items.get(position).getImageResId());

        container.addView(view);

        return view;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the very view that instantiateItem added and returned as this page's key.
        container.removeView((View) object);
    }

}
