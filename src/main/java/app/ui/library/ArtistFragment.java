/*
 * Lists artists, held as Album objects, in a three-column grid that loads further pages on scroll,
 * reloads on a pull gesture, filters from the search menu item and carries a native banner ad.
 * Every path (the first load in onCreateView, scroll, search, pull-to-refresh and retry) runs
 * loadArtists, whose callbacks read and update the shared page, query and flag fields. A scroll
 * load first appends a null entry as a loading row; onStart takes it out again and onResult
 * appends the new artists. When appending is false, showArtists builds a new ArtistAdapter over
 * the artists list; otherwise it only notifies the existing adapter.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import app.adapters.ArtistAdapter;
import app.net.task.SingerFetchTask;
import app.callback.IndexCallback;
import app.callback.AlbumListCallback;
import app.model.Album;
import app.model.ContentType;
import app.model.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class ArtistFragment extends Fragment {
    private final String tag = ArtistFragment.class.getSimpleName();
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    private ProgressBar progressBar;
    private FrameLayout emptyContainer;
    private Context context;
    /**
     * Chooses the error layout in updateEmptyState; a value matching none of the three strings,
     * such as the initial empty string, keeps the no-data layout.
     */
    private String errorMessage = "";
    /**
     * Next page to request. applyQuery resets it to 1, and it rises only when a page brings rows.
     */
    private int page = 1;
    private String query = "";
    /**
     * endReached stops scroll paging after an empty page. loadingMore blocks overlapping scroll
     * loads and makes updateEmptyState return early. appending marks that a loading row ends the
     * list and that the adapter already exists; it stays true until a page-1 onStart clears it.
     */
    private Boolean endReached = false, loadingMore = false, appending = false;
    private OnlineNavigator onlineNavigator;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Backing list, which ends with a null loading row while a scroll load is pending; showArtists
     * hands it to the adapter and openArtistDetail indexes it.
     */
    private List<Album> artists;

    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout adContainer;
    private LinearLayout adUnitView;

    /**
     * Inflates a fresh banner unit into the ad container and fills it from the loaded ad, after
     * detaching the ad from earlier views; the title and call-to-action button are its clickable
     * views.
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
        // INVISIBLE keeps the button's space when the ad has no call to action.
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
                // Callbacks for any ad other than the one currently held are ignored.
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
        // layoutManager must already exist; onCreateView builds it just before calling this
        // method, otherwise null would reach setLayoutManager and EndlessScrollListener.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                // No further pages after an empty one, and only one scroll load at a time.
                if (!endReached && !loadingMore) {
                    loadingMore = true;
                    // null entry stands for the loading row at the end of the list
                    artists.add(null);
                    // Posted so the insert notification runs after the scroll callback has
                    // returned.
                    recyclerView.post(() -> notifyLoadingInserted());
                    Handler handler = new Handler();
                    // Queued after the insert notification on the main thread, so the row is
                    // announced before onStart removes it. With 30 artists, the null goes in at
                    // index 30 (size 31); onStart removes index 30 and notifies removal at 30.
                    handler.post(() -> loadMoreArtists());
                }
            }

            private void notifyLoadingInserted() {
                // Passes the index of the loading row, the last one; notifyItemRemoved receives
                // the size after removal, which is that same index.
                adapter.notifyItemInserted(artists.size() - 1);
            }

            private void loadMoreArtists() {
                // Tells onStart that a loading row ends the list, and tells showArtists to notify
                // rather than rebuild the adapter.
                appending = true;
                loadArtists();
            }
        });
    }

    /**
     * Builds RequestParams of type SINGER from the artist at position, using its album id as the
     * query, and opens SongDetailActivity with them under the "item" extra.
     */
    private void openArtistDetail(int position, String source) {
        Intent intent = new Intent(context, SongDetailActivity.class);
        RequestParams params = new RequestParams();
        params.setType(ContentType.SINGER);
        params.setQuery(artists.get(position).getAlbumId());
        params.setName(artists.get(position).getAlbumName());
        params.setTotalMusics(artists.get(position).getAlbumName());
        params.setImage(artists.get(position).getImageUrl());
        intent.putExtra("item", params);
        startActivity(intent);
    }

    private final IndexCallback itemClickListener = i -> playOnline(i);

    private void refreshArtists() {
        // The pull spinner stops at once; the grid's progress bar shows the reload instead.
        swipeRefresh.setRefreshing(false);
        // Reapplies the current search text, so a refresh reloads page 1 without clearing the
        // filter.
        applyQuery(query);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void playOnline(int position) {
        onlineNavigator.navigate(position, "online");
    }

    private void onRetryClick(View view) {
        // Reruns the load with the current page and query, keeping the search text.
        loadArtists();
    }

    /**
     * Starts one SingerFetchTask for the current query and page; when offline, it only shows the
     * internet error.
     */
    private void loadArtists() {
        if (onlineNavigator.isOnline()) {
            // Snapshot compared in onResult to spot a load that a newer search or refresh has
            // replaced.
            final int askedPage = page;
            final String askedQuery = query;
            SingerFetchTask fetchTask = new SingerFetchTask(new AlbumListCallback() {
                @Override
                public void onResult(String status, ArrayList<Album> items) {
                    // A result that lands after the screen closed, or that a later search or reload has
                    // replaced, is dropped; the newer one fills the grid. A dropped scroll load
                    // frees loadingMore, or the newer result's empty-state check would never show it.
                    if (getActivity() == null || askedPage != page || !askedQuery.equals(query)) {
                        if (askedPage > 1) loadingMore = false;
                        return;
                    }
                    // Both codes go through the row check, so an empty list ends paging whichever
                    // code came with it. If page 3 comes back empty with 60 artists shown,
                    // endReached turns on; updateEmptyState returns early because loadingMore is
                    // still set, and the grid stays.
                    if (status.equals("1") || status.equals("-1")) {
                        //fetch success; "-1" is an empty page: no (more) artists
                        if (items == null || items.size() == 0) {
                            endReached = true;
                            errorMessage = getString(R.string.err_no_artist_found);
                            updateEmptyState();
                        } else {
                            artists.addAll(items);
                            // page advances only when rows arrive, so an error asks for the same
                            // page again.
                            page++;
                            showArtists();
                        }
                    } else {
                        //server error
                        errorMessage = getString(R.string.err_server);
                        updateEmptyState();
                    }
                    progressBar.setVisibility(View.GONE);
                    // Cleared after updateEmptyState has run, which is why a scroll load's result
                    // leaves the grid in place.
                    loadingMore = false;
                }

                @Override
                public void onStart() {
                    //fetch start
                    if (page == 1) {

                        // Setting appending to false here keeps the next step from removing a
                        // row from a list that was just cleared; a new first page reopens paging.
                        appending = false;
                        endReached = false;
                        artists.clear();
                    }
                    if (appending) {
                        // The loading row is the last entry because onLoadMore appended it just
                        // before this load.
                        int loadingPos = artists.size() - 1;
                        artists.remove(loadingPos);
                        recyclerView.post(() -> notifyLoadingRemoved());
                    }
                    // With nothing to show, both the grid and any old error view are hidden while
                    // the progress bar runs.
                    if (artists.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }

                private void notifyLoadingRemoved() {
                    adapter.notifyItemRemoved(artists.size());
                }
            }, query, page);
            fetchTask.execute();
        } else {
            // A scroll load that cannot start takes its loading row away and frees paging again.
            if (artists.remove(null)) adapter.notifyItemRemoved(artists.size());
            loadingMore = false;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    private void applyQuery(String query) {
        // Kept as typed, as in the album list; the fetch task URL-encodes it.
        this.query = query;
        page = 1;
        // Posted without delay; loadArtists reads query and page when it runs, not when posted.
        Handler handler = new Handler();
        handler.post(() -> loadArtists());
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            applyQuery(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            applyQuery(query);
            return true;
        }
    };

    /**
     * For a first page it attaches a new adapter over artists and settles visibility; for appended
     * pages it only posts a full refresh, because the rows were already added to the shared list.
     */
    private void showArtists() {
        if (!appending) {
            adapter = new ArtistAdapter(context, itemClickListener, artists);
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else {
            recyclerView.post(() -> refreshAdapter());
        }
    }

    private void updateEmptyState() {
        // While a scroll load is pending the empty state is left alone, so the grid stays up.
        if (loadingMore) return;
        if (artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated up front so emptyView is not null when errorMessage matches none of the
            // three strings.
            View emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already in the menu are removed before the search item is added.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_artist, container, false);
        context = getContext();
        onlineNavigator = new OnlineNavigator(context, (index, source) -> openArtistDetail(index, source));
        artists = new ArrayList<>();
        progressBar = rootView.findViewById(R.id.progressBar);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Three columns, and the loading row spans all of them. The lookup reads adapter, which
        // showArtists creates with the first page; until then the grid has no adapter and no rows
        // to size.
        layoutManager = new GridLayoutManager(context, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isLoadingItem(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setRefreshing(false);
        // A pull gesture reloads page 1 through refreshArtists.
        swipeRefresh.setOnRefreshListener(() -> refreshArtists());
        setupRecyclerView();
        setHasOptionsMenu(true);
        // The first load is called directly rather than posted, after the views, layout manager
        // and swipe listener exist.
        loadArtists();
        loadNativeAd();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The ad made for this view ends with it; onCreateView makes a new one.
        nativeBannerAd.destroy();
        super.onDestroyView();
    }
}
