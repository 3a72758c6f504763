/*
 * Shows the albums of one production, passed in through newInstance, as a two-column grid that
 * loads further pages as the user scrolls, can be filtered from the search menu item, and carries
 * a native banner ad. onCreateView builds the views, setupRecyclerView reads the production, and
 * the first loadAlbums is posted. Scrolling, typing and the retry button all lead back to
 * loadAlbums, which reads the shared page and query fields and clears the grid itself when page is
 * 1. Each fetch result is checked against the page and query it was asked with before it touches
 * items, the adapter or the empty view. A tap passes its position to the OnlineNavigator, which
 * was built with openAlbumDetail, the method that starts the detail screen.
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

import androidx.appcompat.app.ActionBar;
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
import com.music.sdab.MainActivity;
import com.music.sdab.R;
import com.music.sdab.SongDetailActivity;
import com.music.utils.EndlessScrollListener;
import com.music.utils.OnlineNavigator;

import androidx.core.view.MenuItemCompat;

import app.adapters.AlbumAdapter;
import app.net.task.AlbumFetchTask;
import app.callback.CategoryListCallback;
import app.callback.IndexCallback;
import app.model.Category;
import app.model.ContentType;
import app.model.RequestParams;
import app.model.Singer;

import java.util.ArrayList;
import java.util.List;

public class AlbumsByProductionFragment extends Fragment {

    private final String tag = AlbumsByProductionFragment.class.getSimpleName();
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private ProgressBar progressBar;
    private FrameLayout emptyContainer;
    private Context context;
    /**
     * updateEmptyState compares this with three error strings to pick a layout, so it has to hold
     * one of them whenever the grid can end up empty.
     */
    private String errorMessage = "";
    /**
     * Next page to request; 1 means a fresh query. It rises by one only after a successful fetch,
     * so a page that failed is asked for again on the next load.
     */
    private int page = 1;
    private String query = "";
    /**
     * Backing list kept in step with the adapter's rows; openAlbumDetail indexes it by the tapped
     * position, so rows are added to and cleared from both together.
     */
    private ArrayList<Category> items;
    /**
     * noMoreData stops scroll paging once the server answers "-1"; loadingMore blocks a second
     * scroll load until onResult or the offline branch of loadAlbums clears it.
     */
    private Boolean noMoreData = false, loadingMore = false;
    private Singer production = null;
    private OnlineNavigator onlineNavigator;
    private View rootView;
    /**
     * loadHandler holds the first load and searchHandler the search loads; onDestroyView empties
     * both so no posted load runs after the view is gone.
     */
    private final Handler loadHandler = new Handler();
    private final Handler searchHandler = new Handler();

    private void scheduleInitialLoad() {
        // Posted rather than called, so the load runs after onCreateView has finished setting up
        // the menu and the ad.
        loadHandler.postDelayed(this::loadAlbums, 50);
    }
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout adContainer;
    private LinearLayout adUnitView;

    /**
     * Inflates a fresh banner unit into the ad container and fills it from the loaded ad;
     * unregisterView first detaches the ad from views it was registered with before. Only the
     * title and the call-to-action button are registered as clickable, with the icon view passed
     * as the ad's icon.
     */
    private void bindNativeAd(NativeBannerAd ad) {
        ad.unregisterView();
        adContainer = rootView.findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(context);
        adUnitView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, adContainer, false);
        adContainer.addView(adUnitView);
        RelativeLayout adChoicesContainer = adUnitView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(context, ad, adContainer);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        TextView nativeAdTitle = adUnitView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adUnitView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adUnitView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adUnitView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adUnitView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the unit does not reflow when
        // the ad has no call to action.
        nativeAdCallToAction.setVisibility(
                ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        sponsoredLabel.setText(ad.getSponsoredTranslation());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        ad.registerViewForInteraction(adUnitView, nativeAdIconView, clickableViews);
    }

    private void loadNativeAd() {
        nativeBannerAd = new NativeBannerAd(context, context.getResources().getString(R.string.facebook__native_banner));
        NativeAdListener nativeAdListener = new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e(tag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(tag, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(tag, "Native ad is loaded and ready to be displayed!");
                // Only the ad this fragment currently holds gets bound; a callback for another
                // instance is ignored.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                bindNativeAd(nativeBannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(tag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(tag, "Native ad impression logged!");
            }
        };
        nativeBannerAd.setAdListener(nativeAdListener);
        nativeBannerAd.loadAd();
    }

    private void setupRecyclerView() {
        // The lookup gives a row that the adapter reports as a loading item the full width of both
        // columns; every other row takes one column.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isLoadingItem(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // onLoadMore's own page argument is not used; loadAlbums reads the fragment's page field.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // After "-1" no further pages are requested, and while one load is pending further
                // scroll events are dropped.
                if (!noMoreData && !loadingMore) {
                    loadingMore = true;
                    Handler handler = new Handler();
                    // Posted so the load starts after the scroll callback has returned.
                    handler.postDelayed(() -> loadNextPage(), 1);
                }
            }

            private void loadNextPage() {
                loadAlbums();
            }
        });
        adapter = new AlbumAdapter(context);
        adapter.setClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        if (getArguments() != null) {
            // Reads the production from the arguments set by newInstance; loadAlbums later calls
            // production.getSingerId(), so this must not be null.
            production = (Singer) getArguments().getSerializable("ITEM_PRODUCTION");
            // The host must be a MainActivity, as context is cast to it to reach the action bar.
            ActionBar actionBar = ((MainActivity) context).getSupportActionBar();
            if (actionBar != null) {
                // Concatenating with "" turns a null name into the text "null" instead of
                // throwing.
                actionBar.setTitle(production.getSingerName() + "");
            }
        }
    }

    /**
     * Builds RequestParams of type ALBUM from the row at position in items, using its category id
     * as the query, and hands them to SongDetailActivity under the "item" extra; position must be
     * a valid index into items.
     */
    private void openAlbumDetail(int position, String source) {
        Intent intent = new Intent(getActivity(), SongDetailActivity.class);
        RequestParams params = new RequestParams();
        params.setType(ContentType.ALBUM);
        params.setQuery(items.get(position).getCategoryId());
        params.setName(items.get(position).getCategoryName());
        params.setTotalMusics(items.get(position).getTotalMusics());
        params.setImage(items.get(position).getImageUrl());

        intent.putExtra("item", params);
        startActivity(intent);

    }

    /**
     * Grid taps go through playOnline, so the position passes through the OnlineNavigator rather
     * than straight to openAlbumDetail.
     */
    private final IndexCallback itemClickListener = i -> playOnline(i);

    private void playOnline(int position) {
        onlineNavigator.navigate(position, "online");
    }

    /**
     * Starts one AlbumFetchTask for the current query, production and page. Its onStart empties
     * the grid when page is 1 and shows the progress bar; its onResult appends rows and advances
     * page. When offline, no request is made and the internet error is shown instead.
     */
    private void loadAlbums() {
        if (onlineNavigator.isOnline()) {
            // The page and query at call time are kept so onResult can tell whether a newer load
            // has replaced this one. For example, if a search sets query to "abc" while a page-1
            // load for "ab" is in flight, that result comes back with query already "abc" and is
            // discarded.
            final int askedPage = page;
            final String askedQuery = query;
            AlbumFetchTask fetchTask = new AlbumFetchTask(new CategoryListCallback() {
                @Override
                public void onResult(String status, ArrayList<Category> items) {
                    // A result that lands after the screen closed, or that a later search or reload has
                    // replaced, is dropped; the newer one fills the grid.
                    if (getActivity() == null || askedPage != page || !askedQuery.equals(query)) return;
                    // "1" means rows came back, "-1" means no albums, and anything else is a
                    // server error. If page 3 answers "-1" while 40 rows are shown, noMoreData
                    // turns on and the message is set, but updateEmptyState sees 40 items and
                    // keeps the grid.
                    if (status.equals("1")) {
                        //fetch success
                        AlbumsByProductionFragment.this.items.addAll(items);
                        // The same rows go to both the list and the adapter, so openAlbumDetail's
                        // indexes match what is shown.
                        adapter.addAlbums(items);
                        adapter.notifyDataSetChanged();
                        // page advances only here, so "-1" or a server error leaves it unchanged.
                        page++;
                    } else if (status.equals("-1")) {
                        noMoreData = true;
                        errorMessage = getString(R.string.err_no_albums_found);
                    } else {
                        //server error
                        errorMessage = getString(R.string.err_server);
                    }
                    progressBar.setVisibility(View.GONE);
                    loadingMore = false;
                    updateEmptyState();
                }

                @Override
                public void onStart() {
                    //fetch start
                    if (page == 1) {
                        // Page 1 means a fresh query, so old rows are dropped from both the
                        // adapter and the backing list before results arrive, and paging reopens.
                        noMoreData = false;
                        adapter.clearAlbums();
                        items.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, query, production.getSingerId(), page);

            fetchTask.execute(String.valueOf(page));
        } else {
            // A scroll load that cannot start frees loadingMore, as a failed request does.
            loadingMore = false;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    private void onRetryClick(View view) {
        // Retry clears the search: it reloads page 1 with an empty query, not the last typed one.
        applyQuery("");
    }

    /**
     * The production is stored in the arguments bundle under "ITEM_PRODUCTION", the key
     * setupRecyclerView reads, so it is still there if the fragment is recreated.
     */
    public static AlbumsByProductionFragment newInstance(Singer production) {
        AlbumsByProductionFragment fragment = new AlbumsByProductionFragment();
        Bundle args = new Bundle();
        args.putSerializable("ITEM_PRODUCTION", production);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the grid when items has rows. Otherwise it swaps in the error layout chosen by
     * errorMessage, with the message text and a retry button wired to onRetryClick.
     */
    private void updateEmptyState() {
        if (items.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // The previous error view is removed first, so repeated calls do not stack views.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = null;
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                emptyView = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView tvErrMsg = emptyView.findViewById(R.id.tv_empty_msg);
            tvErrMsg.setText(errorMessage);
            emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(this::onRetryClick);
            emptyContainer.addView(emptyView);
        }
    }

    private void applyQuery(String query) {
        // Kept as typed; the fetch task URL-encodes it.
        this.query = query;
        page = 1;
        // Each call posts another load 50 ms later without cancelling earlier ones. A posted load
        // reads query and page when it runs, and the check in onResult discards results overtaken
        // by a newer query or page.
        searchHandler.postDelayed(this::loadAlbums, 50);
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            applyQuery(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            applyQuery(query);
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already in the menu are removed before the search item is added.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // Shows the search item in the bar when there is room, and lets its search view collapse
        // back into the icon.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_albums_by_production, container, false);
        context = getActivity();
        // Taps reach openAlbumDetail through this navigator; context and items must be set before
        // setupRecyclerView and the first load, which use them.
        onlineNavigator = new OnlineNavigator(context, (index, source) -> openAlbumDetail(index, source));
        items = new ArrayList<>();
        progressBar = rootView.findViewById(R.id.progressBar);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_albums);
        setupRecyclerView();
        scheduleInitialLoad();
        setHasOptionsMenu(true);
        loadNativeAd();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The ad and the loads posted for this view end with it; onCreateView makes new ones.
        loadHandler.removeCallbacksAndMessages(null);
        searchHandler.removeCallbacksAndMessages(null);
        nativeBannerAd.destroy();
        super.onDestroyView();
    }

}
