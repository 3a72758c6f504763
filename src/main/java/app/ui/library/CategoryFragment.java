/*
 * Shows a two-column grid of playlist items that are fetched page by page, together with a native
 * banner ad and a search filter. loadData runs on view creation, on each endless-scroll trigger
 * and on retry. On success its callback advances page, appends to items, and then either builds
 * the adapter or notifies it, depending on loading. updateEmptyState follows every result and
 * switches between the grid and an error layout chosen by errorMessage.
 */
package app.ui.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.music.sdab.R;
import com.music.sdab.SongDetailActivity;
import com.music.utils.EndlessScrollListener;
import com.music.utils.OnlineNavigator;

import androidx.core.view.MenuItemCompat;

import app.adapters.CategoryAdapter;
import app.callback.IndexCallback;
import app.callback.PlaylistListCallback;
import app.model.ContentType;
import app.model.Playlist;
import app.model.RequestParams;
import app.net.task.CategoryFetchTask;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends Fragment {

    private final String logTag = CategoryFragment.class.getSimpleName();

    private View rootView;
    private Context context;
    private OnlineNavigator navigator;

    // Views
    private ProgressBar progressBar;
    private FrameLayout emptyContainer;
    private RecyclerView recyclerView;
    private NativeAdLayout adContainer;
    private LinearLayout adView;

    // Variables
    private Boolean loading = false;
    /**
     * Set once the server answers "-1"; after that, scroll triggers only hide the loading row and
     * fetch nothing.
     */
    private Boolean noMoreData = false;
    private GridLayoutManager layoutManager;
    /**
     * Collects every page in fetch order; the adapter is built with this list, and the empty state
     * checks its size.
     */
    private ArrayList<Playlist> items;
    private CategoryAdapter adapter;
    /**
     * The current ad; onAdLoaded compares against it so that ads from an earlier view are ignored.
     */
    private NativeBannerAd bannerAd;

    // Params
    private String errorMessage = "";
    /**
     * Next page to request; it starts at 1 and grows by one after each status "1", so two
     * successful loads leave it at 3.
     */
    private int page = 1;

    private SearchView searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_category, container, false);
        context = getActivity();

        // The navigator is given openDetail as its handler, and onItemClick passes each tap to it
        // with mode "online".
        navigator = new OnlineNavigator(context, this::openDetail);
        items = new ArrayList<>();

        emptyContainer = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The loading row spans both columns (getSpanCount() is 2) and each playlist takes one.
        // The lookup reads adapter, so it relies on refreshAdapter having set one before layout.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isLoadingItem(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // Set on scroll down
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                // current_page and totalItemsCount are ignored; the fragment's own page field
                // decides what is fetched, and once noMoreData is set only the loading row is
                // hidden.
                if(!noMoreData){
                    // Posted with zero delay, so loading and loadData run on a later pass of this
                    // thread's looper instead of inside the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Marks every later result as an append; nothing here sets it back to
                            // false, so from now on refreshAdapter keeps notifying the existing
                            // adapter.
                            loading = true;
                            loadData();
                        }
                    }, 0);
                } else {
                    adapter.hideLoadingIndicator();
                }
            }
        });

        // First fetch of page 1; its result builds the adapter because loading is still false.
        loadData();

        // Load banner ad
        setHasOptionsMenu(true);
        loadBannerAd();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The ad made for this view ends with it; onCreateView makes a new one.
        bannerAd.destroy();
        super.onDestroyView();
    }


    private void loadBannerAd() {
        // The placement id comes from a string resource, and a new ad replaces the field each time
        // the view is created.
        bannerAd = new NativeBannerAd(context, context.getResources().getString(R.string.facebook__native_banner));
        bannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e(logTag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // A failed ad is only logged; nothing is added to the ad container.
                Log.e(logTag, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(logTag, "Native ad is loaded and ready to be displayed!");
                // Ignores a load that is not for the current bannerAd, such as one for an ad that
                // was replaced when the view was recreated.
                if (bannerAd == null || bannerAd != ad) {
                    return;
                }
                showBannerAd(bannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(logTag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(logTag, "Native ad impression logged!");
            }
        });
        bannerAd.loadAd();
    }

    private void openDetail(int index, String mode) {
        Intent intent = new Intent(getActivity(), SongDetailActivity.class);
        RequestParams item = new RequestParams();
        // The playlist's name goes in as both query and name; getImage later turns an empty image
        // url into null.
        item.setType(ContentType.CATEGORY);
        // The index is a position in the list the adapter shows, which a filter may have narrowed.
        item.setTotalMusics(adapter.getItem(index).getTotalMusics());
        item.setQuery(adapter.getItem(index).getName());
        item.setName(adapter.getItem(index).getName());
        item.setImage(adapter.getItem(index).getImageUrl());
        intent.putExtra("item", item);
        startActivity(intent);
    }

    private void onItemClick(int index) {
        navigator.navigate(index, "online");
    }

    private void onRetryClick(View v) {
        // Retries with the current page and loading flag, so a failed first load still builds the
        // adapter once a retry succeeds.
        loadData();
    }

    private void loadData() {
        // When offline, the fetch is skipped; the no-connection layout shows only if items is
        // empty.
        if (navigator.isOnline()) {
            PlaylistListCallback callback = new PlaylistListCallback() {
                @Override
                public void onStart() {
                    // Only the first load shows the full-screen spinner; later pages leave the
                    // grid visible.
                    if (items.size() == 0) {
                        items.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onResult(String status, ArrayList<Playlist> items_list) {
                    // The result may arrive after the fragment is gone; it is dropped if
                    // getActivity() returns null.
                    if (getActivity() != null) {
                        // Status "1" appends the page and advances the counter, and "-1" stops
                        // further paging. Any other status is a server error that leaves page
                        // unchanged, so the next load asks for the same page again.
                        if (status.equals("1")) {
                            page += 1;
                            items.addAll(items_list);
                            refreshAdapter();
                        } else if (status.equals("-1")) {
                            noMoreData = true;
                            errorMessage = getString(R.string.err_no_playlist_found);
                        } else {
                            errorMessage = getString(R.string.err_server);
                        }
                        // Runs for every status, so a failed page after earlier successes keeps
                        // the grid and hides the spinner; error layouts appear only when items is
                        // empty.
                        updateEmptyState();
                    }
                }
            };
            new CategoryFetchTask(callback, page, "").execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    private void refreshAdapter() {
        // The first result builds and attaches the adapter; once loading is true, the new items
        // are already in items and the adapter is only told to redraw.
        if (!loading) {
            adapter = new CategoryAdapter(getActivity(), items);
            adapter.setClickListener(itemClickListener);
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    // Item click
    final private IndexCallback itemClickListener = index -> onItemClick(index);

    public void updateEmptyState() {
        progressBar.setVisibility(View.GONE);
        if (items.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Cleared before inflating, so repeated failures do not stack error layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View EmptyView = null;
            // The layout is chosen by comparing errorMessage with the three resource strings; a
            // message that matches none inflates nothing and leaves the container blank.
            boolean is_no_data = errorMessage.equals(getString(R.string.err_no_playlist_found));
            if (is_no_data) {
                EmptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                EmptyView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                EmptyView = inflater.inflate(R.layout.layout_err_server, null);
            }

            if (EmptyView != null) {
                TextView message = EmptyView.findViewById(R.id.tv_empty_msg);
                message.setText(errorMessage);

                View retry_button = EmptyView.findViewById(R.id.btn_empty_try);
                retry_button.setOnClickListener(v -> onRetryClick(v));

                emptyContainer.addView(EmptyView);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever the menu already holds so the search item is not added twice.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home), MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    // Search query
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Filtering waits until the adapter exists and the search view is expanded; text
            // changes while collapsed are ignored.
            if (adapter != null) {
                if (!searchView.isIconified()) {
                    adapter.getFilter().filter(query);
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves a submit to the SearchView's default handling; filtering has
            // already happened on each change.
            return false;
        }
    };


    private void showBannerAd(NativeBannerAd nativeBannerAd) {
        // Clears any earlier view registration before this ad is bound to a new layout.
        nativeBannerAd.unregisterView();
        adContainer = rootView.findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(context);
        adView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, adContainer, false);
        adContainer.addView(adView);

        // Create native UI using the ad metadata.
        RelativeLayout adChoicesContainer =  adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeBannerAd, adContainer);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Set the Text.
        TextView nativeAdTitle =  adView.findViewById(R.id.native_ad_title);
        TextView nativeAdBody =  adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel =  adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView =  adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction =  adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // there is no call to action.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdBody.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and the call-to-action button respond to clicks; the icon view is passed
        // as the ad's icon.
        nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }
}
