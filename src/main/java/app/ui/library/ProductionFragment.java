/*
 * Shows a paged, two-column grid of production items fetched from the server, together with a
 * native banner ad. loadPage starts a fetch task for the current page number. A successful result
 * appends to productionItems and advances page. Depending on the paging flag, which the scroll
 * listener sets before loading more, it then either builds the adapter on the first load or
 * notifies it on later ones. A "-1" result sets noMoreData, after which reaching the end of the
 * list hides the adapter's footer instead of fetching again. Empty and error states are drawn from
 * emptyMessage, whose text selects the error layout, and each state's retry reloads the current
 * page.
 */
package app.ui.library;

import android.content.Context;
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
import androidx.core.view.MenuItemCompat;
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
import com.music.utils.EndlessScrollListener;
import com.music.utils.OnlineNavigator;

import app.adapters.ProductionAdapter;
import app.callback.IndexCallback;
import app.callback.SingerListCallback;
import app.model.Singer;
import app.net.task.ProductionFetchTask;

import java.util.ArrayList;
import java.util.List;

public class ProductionFragment extends Fragment {

    private final String TAG = ProductionFragment.class.getSimpleName();


    private RecyclerView recyclerView;

    private ProgressBar progressBar;

    private OnlineNavigator navigator;

    private View rootView;

    private SearchView searchView;

    private Context context;

    /**
     * Once true, the scroll listener stops asking for pages and hides the footer instead.
     */
    private Boolean noMoreData = false;
    /**
     * Stays false until the first scroll-triggered load. showList uses it to choose between
     * building the adapter and notifying it.
     */
    private Boolean paging = false;
    /**
     * updateEmptyState compares this text with three error strings to choose a layout. When the
     * list is empty, it has to hold exactly one of them.
     */
    private String emptyMessage = "";

    private ArrayList<Singer> productionItems;
    private ProductionAdapter productionAdapter;
    private GridLayoutManager gridLayoutManager;

    private FrameLayout emptyContainer;
    /**
     * Page number sent with the next request, starting at 1. It is incremented only on a "1"
     * result, so a retry after a failure asks for the same page again.
     */
    private int page = 1;
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout adContainer;

    private LinearLayout nativeAdView;

    /**
     * Same rule as the other library tabs: the text filters the adapter only while the search view
     * is expanded, and submit is left to the default handling.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextChange(String text) {

        if (productionAdapter != null) {
          if (!searchView.isIconified()) {
            productionAdapter.getSearchFilter().filter(text);
            productionAdapter.notifyDataSetChanged();
          }
        }
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String newText) {
        return false;
      }
    };
    /**
     * Taps go through the navigator, which was built with openProductionItem as its callback and
     * receives "online" as the source.
     */
    private final IndexCallback itemClickListener = position -> playItem(position);


    /**
     * Inflates the ad unit into the container and adds the ad-choices view. It then fills the
     * title, social context, sponsored label and call-to-action from the ad's metadata. Last, it
     * registers the unit so the SDK tracks the impression and clicks on the title and button.
     * unregisterView runs first to release any view the ad was registered with before.
     */
    private void showNativeAd(NativeBannerAd nativeBannerAd) {
        nativeBannerAd.unregisterView();

        // Add the Ad view into the ad container.
        adContainer = rootView.findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the Ad view.
        nativeAdView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, adContainer, false);
        adContainer.addView(nativeAdView);

        // Add the AdOptionsView
        RelativeLayout adChoicesContainer = nativeAdView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView =
            new AdOptionsView(context, nativeBannerAd, adContainer);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = nativeAdView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = nativeAdView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the row keeps its shape when the
        // ad has no call to action.
        nativeAdCallToAction.setVisibility(
            nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Clickable areas of the ad.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the ad view for clicks and impressions.
        nativeBannerAd.registerViewForInteraction(
            nativeAdView, nativeAdIconView, clickableViews);
    }


    
    /**
     * Creates a new ad with the placement id from the string resources and requests it. The ad is
     * only drawn later, in onAdLoaded, and only if it is still the current nativeBannerAd. Load
     * errors are only logged, so the list works without an ad.
     */
    private void loadNativeAd() {
      nativeBannerAd = new NativeBannerAd(context, context.getResources().getString(R.string.facebook__native_banner));
      nativeBannerAd.setAdListener(new NativeAdListener() {
        
        @Override
        public void onMediaDownloaded(Ad ad) {
          // Native ad finished downloading all assets
          Log.e(TAG, "Native ad finished downloading all assets.");
        }
        
        @Override
        public void onError(Ad ad, AdError adError) {
          // Native ad failed to load
          Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
        }
        
        @Override
        public void onAdLoaded(Ad ad) {
          // Native ad is loaded and ready to be displayed
          Log.d(TAG, "Native ad is loaded and ready to be displayed!");
          // Only show the ad that was requested last
          if (nativeBannerAd == null || nativeBannerAd != ad) {
            return;
          }
          // Inflate Native Ad into Container
          showNativeAd(nativeBannerAd);
        }
        
        @Override
        public void onAdClicked(Ad ad) {
          // Native ad clicked
          Log.d(TAG, "Native ad clicked!");
        }
        
        @Override
        public void onLoggingImpression(Ad ad) {
          // Native ad impression
          Log.d(TAG, "Native ad impression logged!");
        }
      });
      
      // Request an ad
      nativeBannerAd.loadAd();
    }


    private void playItem(int position) {
        navigator.navigate(position, "online");
    }

    /**
     * Opens the albums for the tapped item. The position indexes the list the adapter shows, which
     * a filter may have narrowed. The source argument is not used.
     */
    private void openProductionItem(int position, String source) {
        AlbumsByProductionFragment f = AlbumsByProductionFragment.newInstance(productionAdapter.getItem(position));
        MainActivity.instance.switchFragment(f, "production_album");
    }

    /**
     * Reloads the page that failed, because page advances only on success.
     */
    private void onRetryClick(View v) {
        loadPage();
    }

    /**
     * Without a connection no request is made. The no-internet message is set and the empty state
     * is refreshed, and if items are already loaded, updateEmptyState keeps the grid visible.
     */
    private void loadPage() {

        if (navigator.isOnline()) {
            // The page number is copied into the task when it is created, so a later change to
            // page does not affect a request already in flight.
            new ProductionFetchTask(new SingerListCallback() {

                @Override
                public void onStart() {

                    // The spinner replaces the grid only while nothing is loaded. Loads of later
                    // pages keep the grid on screen.
                    if (productionItems.size() == 0) {
                        productionItems.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onResult(String result, ArrayList<Singer> arrayList) {
                    // The fragment may no longer be attached when the task finishes.
                    if (getActivity() != null) {
                        // "1" means the page loaded and "-1" means the server has no data. Any
                        // other result is a server or network error.
                        if (result.equals("1")) {
                            // page advances before the items are added, so the next
                            // scroll-triggered load asks for the page after this one. For example,
                            // the first success moves page from 1 to 2.
                            page++;
                            productionItems.addAll(arrayList);
                            showList();
                        } else if (result.equals("-1")) {
                            // empty data from server
                            noMoreData = true;
                            emptyMessage = getString(R.string.err_no_playlist_found);
                        } else {
                            emptyMessage = getString(R.string.err_server);
                        }
                        // Runs for every outcome so the spinner is always hidden. After a
                        // successful first load, showList has already called it once.
                        updateEmptyState();
                    }

                }

            }, page, "").execute();
        } else {
            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    /**
     * On the first load it creates the adapter over productionItems, attaches it and sets the tap
     * listener. Later pages only notify, which relies on the adapter reading productionItems, the
     * list the new page was appended to.
     */
    private void showList() {
        if (!paging) {
            productionAdapter = new ProductionAdapter(getActivity(), productionItems);
            recyclerView.setAdapter(productionAdapter);
            productionAdapter.setOnItemClickListener(itemClickListener);
            updateEmptyState();
        } else {
            productionAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Hides the spinner, then shows the grid if any items are loaded. Otherwise it rebuilds the
     * empty container with the layout that matches emptyMessage: no data, no internet or server
     * error. Each variant wires its try-again button to onRetryClick.
     */
    private void updateEmptyState() {
        progressBar.setVisibility(View.GONE);
        if (productionItems.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View child = null;
            if (emptyMessage.equals(getString(R.string.err_no_playlist_found))) {
                child = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                child = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                child = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView)child.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            View tryAgainButton = child.findViewById(R.id.btn_empty_try);

            tryAgainButton.setOnClickListener((v) -> {
                onRetryClick(v);
              });
            emptyContainer.addView(child);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home), MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView)menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * The adapter does not exist until the first page returns, so the span lookup below is reached
     * only once that adapter is attached and lays out rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        rootView = inflater.inflate(R.layout.fragment_production, container, false);
        context = getActivity();
        productionItems = new ArrayList<Singer>();
        navigator = new OnlineNavigator(getActivity(), 
                this::openProductionItem
              );
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        gridLayoutManager = new GridLayoutManager(context, 2);
        // Footer rows take the full span count, two here, and every other row takes one column.
        // Items therefore sit two per row, with the loading footer alone beneath them.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() { // Span size info for pagination
                @Override
                public int getSpanSize(int position) {
                    return productionAdapter.isFooter(position) ? gridLayoutManager.getSpanCount() : 1;
                }
            });

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
                private void loadMore() {
                    paging = true;
                    loadPage(); // Load more data when hit the end of recyclerview
                }

                @Override
                public void onLoadMore(int page, int totalItemsCount) {

                    if (!noMoreData) { // pagination

                        // Load more data if we have more
                        new Handler().postDelayed(() -> loadMore(), 0);
                    } else {
                        // No more pages to load
                        productionAdapter.hideFooter();
                    }
                }
            });

        // The first page is requested before the ad, and each loads on its own. The list is drawn
        // whether or not an ad arrives.
        loadPage();
        setHasOptionsMenu(true);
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
