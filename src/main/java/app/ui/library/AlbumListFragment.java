/*
 * Shows a paged, searchable two-column grid of albums loaded from the network, with a native
 * banner ad above it. onCreateView builds the grid and schedules the first load. Scrolling,
 * searching and retrying all lead to loadAlbums, which sends the current page and query to
 * AlbumFetchTask. Its callback appends the results and advances the page, or records an error
 * message that showState turns into an error layout. The fields page, query, loading and
 * reachedEnd are shared by these paths: page 1 makes the callback clear the grid, and a result
 * whose page or query has since changed is dropped. A tap on an album goes through
 * OnlineNavigator, whose callback opens SongDetailActivity.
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

import app.adapters.AlbumAdapter;
import app.callback.CategoryListCallback;
import app.callback.IndexCallback;
import app.model.Category;
import app.model.ContentType;
import app.model.RequestParams;
import app.net.task.AlbumFetchTask;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends Fragment {
   private final String tag = AlbumListFragment.class.getSimpleName();
   private ArrayList<Category> albums;
   private AlbumAdapter adapter;
   private Context context;
   private ProgressBar progressBar;
   private FrameLayout emptyContainer;
   /**
    * Holds one of the three error strings; showState compares it against those same strings to
    * choose which error layout to inflate.
    */
   private String errorMessage = "";
   private OnlineNavigator navigator;
   private Boolean reachedEnd = false;
   /**
    * Set by the scroll listener before its delayed load and cleared when a result arrives or the
    * device is offline; search does not check it.
    */
   private Boolean loading = false;
   /**
    * Next page to request. It starts at 1, is reset to 1 by search, and advances only on a "1"
    * result.
    */
   private int page = 1;
   private String query = "";
   private RecyclerView recyclerView;
   private GridLayoutManager mLayoutManager;
   private View rootView;
   private NativeBannerAd nativeBannerAd;
   private LinearLayout adUnitView;
   private NativeAdLayout adContainer;
   /**
    * uiHandler carries the first load and handler carries searches. Both are cleared in
    * onDestroyView so no posted load runs against a destroyed view.
    */
   private final Handler uiHandler = new Handler();
   private final Handler handler = new Handler();
   private void scheduleLoad(){
      // Posting the load lets it run after onCreateView has returned, so the views and adapter it
      // touches already exist.
      uiHandler.postDelayed(()->loadAlbums(), 50);
   }

   /**
    * Called only from onAdLoaded. It detaches the ad from any earlier views, inflates an ad unit
    * into the container, fills it from the ad's metadata, and registers it for clicks.
    */
   private void bindAdView(NativeBannerAd nativeBannerAd) {
      // Unregister last ad
      nativeBannerAd.unregisterView();
      // Add the Ad view into the ad container.
      adContainer = rootView.findViewById(R.id.native_banner_ad_container);
      LayoutInflater inflater = LayoutInflater.from(context);
      // Inflate the Ad view.
      adUnitView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, adContainer, false);
      adContainer.addView(adUnitView);

      // Create native UI using the ad metadata.
      RelativeLayout adChoicesContainer = adUnitView.findViewById(R.id.ad_choices_container);
      AdOptionsView adOptionsView = new AdOptionsView(context, nativeBannerAd, adContainer);
      // The choices container is emptied first so it holds exactly one options view.
      adChoicesContainer.removeAllViews();
      adChoicesContainer.addView(adOptionsView, 0);

      // Set the Text.
      TextView nativeAdTitle = adUnitView.findViewById(R.id.native_ad_title);
      TextView nativeAdSocialContext = adUnitView.findViewById(R.id.native_ad_social_context);
      TextView sponsoredLabel = adUnitView.findViewById(R.id.native_ad_sponsored_label);
      AdIconView nativeAdIconView = adUnitView.findViewById(R.id.native_icon_view);
      Button nativeAdCallToAction = adUnitView.findViewById(R.id.native_ad_call_to_action);
      nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
      // INVISIBLE keeps the button's space in the row, so the layout does not shift when an ad has
      // no call to action.
      nativeAdCallToAction.setVisibility(
          nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
      nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
      nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
      sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

      // Register the Title and CTA button to listen for clicks.
      List<View> clickableViews = new ArrayList<>();
      clickableViews.add(nativeAdTitle);
      clickableViews.add(nativeAdCallToAction);
      // The icon view and the whole unit are registered, but only the title and the button in
      // clickableViews react to taps.
      nativeBannerAd.registerViewForInteraction(
          adUnitView, nativeAdIconView, clickableViews);

   }

   /**
    * Each call makes a new ad object and stores it in nativeBannerAd, which onDestroyView
    * destroys. Only a successful load leads to bindAdView; the other listener callbacks just log.
    */
   private void loadNativeAd() {
      // Instantiate a NativeBannerAd object.
      nativeBannerAd = new NativeBannerAd(context, context.getResources().getString(R.string.facebook__native_banner));
      nativeBannerAd.setAdListener(new NativeAdListener() {

         @Override
         public void onMediaDownloaded(Ad ad) {
            // Native ad finished downloading all assets
            Log.e(tag, "Native ad finished downloading all assets.");
         }

         @Override
         public void onError(Ad ad, AdError adError) {
            // Native ad failed to load
            Log.e(tag, "Native ad failed to load: " + adError.getErrorMessage());
         }

         @Override
         public void onAdLoaded(Ad ad) {
            // Native ad is loaded and ready to be displayed
            Log.d(tag, "Native ad is loaded and ready to be displayed!");
            // Only bind the ad this fragment requested
            if (nativeBannerAd == null || nativeBannerAd != ad) {
               return;
            }
            // Inflate Native Banner Ad into Container
            bindAdView(nativeBannerAd);



         }

         @Override
         public void onAdClicked(Ad ad) {
            // Native ad clicked
            Log.d(tag, "Native ad clicked!");
         }

         @Override
         public void onLoggingImpression(Ad ad) {
            // Native ad impression
            Log.d(tag, "Native ad impression logged!");
         }
      });

      // Request an ad
      nativeBannerAd.loadAd();

   }

   private void setupGrid() {
      // Two columns; the span lookup below decides how many of them each row item takes.
      mLayoutManager  = new GridLayoutManager(getActivity(), 2);
      mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

         @Override
         public int getSpanSize(int position) {
            // The loading row returns the span count, 2, so it fills a whole row; each album cell
            // returns 1 and takes half a row.
            return adapter.isLoadingItem(position) ? mLayoutManager.getSpanCount() : 1;
         }
      });
      recyclerView.setLayoutManager(mLayoutManager);
      recyclerView.setItemAnimator(new DefaultItemAnimator());

      recyclerView.setHasFixedSize(true);
      // onLoadMore fires as the grid nears its end; the listener's own page counter is ignored in
      // favour of the fragment's page field.
      recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
         private void loadMore() {
            loadAlbums();
         }
         @Override
         public void onLoadMore(int page, int totalItemsCount) {
            // reachedEnd is only set by a "-1" result and cleared by a new first page. Failed
            // requests leave paging open.
            if (reachedEnd || loading)
               return;
               // Set before posting so a second onLoadMore in the same scroll cannot queue another
               // load.
               loading = true;
            // The load is posted with a 1 ms delay, so loadAlbums runs after the scroll callback
            // returns rather than inside it.
            new Handler().postDelayed(()->loadMore(), 1);

         }
      });

      // The span lookup reads adapter only when laying out, so creating the adapter here, before
      // setAdapter, is enough.
      adapter = new AlbumAdapter(context);
      adapter.setClickListener(itemClickListener);
      recyclerView.setAdapter(adapter);
   }


   /**
    * A tap passes its position to playAlbum. The navigator then calls back into openAlbum through
    * the lambda set in onCreateView.
    */
   private final IndexCallback itemClickListener = (position ) -> {

      playAlbum(position);
   };



   /**
    * Builds an ALBUM request from the album at position, with the album id as the query, and
    * passes it to SongDetailActivity as the "item" extra. position must index albums, which holds
    * the same items as the adapter.
    */
   private void openAlbum(int position, String type) {
      Intent mIntent = new Intent(getActivity(), SongDetailActivity.class);
      RequestParams params = new RequestParams();
      params.setType(ContentType.ALBUM);
      params.setTotalMusics(albums.get(position).getTotalMusics());
      params.setQuery(albums.get(position).getCategoryId());
      params.setName(albums.get(position).getCategoryName());
      params.setImage(albums.get(position).getImageUrl());
      mIntent.putExtra("item", params);
      startActivity(mIntent);
   }

   private void playAlbum(int position){
      navigator.navigate(position, "online");
   }


   private void onRetryClicked(View v) {
      // Retry always starts over from page 1 with an empty query, whatever was searched before.
      search("");
  }







   private void loadAlbums() {
      if (navigator.isOnline()) {
         // Snapshots of page and query, so onResult can tell whether a search changed them while
         // the request was pending. Example: page 2 is in flight, then the user types "ab". search
         // sets page 1, so askedPage 2 != 1 and the old result is dropped.
         final int askedPage = page;
         final String askedQuery = query;
         new AlbumFetchTask(new CategoryListCallback() {
            @Override
            public void onStart() {
               // page is read when the task starts, so a search posted before this runs decides
               // whether the grid is cleared.
               if (page == 1) {
                  // A new first page (a search or retry) reopens paging.
                  reachedEnd = false;
                  adapter.clearAlbums();
                  albums.clear();
                  emptyContainer.setVisibility(View.GONE);
                  recyclerView.setVisibility(View.GONE);
               }
               progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String result, ArrayList<Category> data) {
               // A result that lands after the screen closed, or that a later search or reload has
               // replaced, is dropped; the newer one fills the grid.
               if (getActivity() == null || askedPage != page || !askedQuery.equals(query)) return;
               // "1" means albums were returned, "-1" means there are none, and anything else is
               // treated as a server error.
               if (result.equals("1")) {
                  albums.addAll(data);
                  adapter.addAlbums(data);
                  adapter.notifyDataSetChanged();
                  // Only success moves page forward, so a failed page is requested again by the
                  // next scroll or retry.
                  page++;
               } else if (result.equals("-1")) {
                  reachedEnd = true;
                  errorMessage = getString(R.string.err_no_albums_found);
               } else {
                  errorMessage = getString(R.string.err_server);
               }
               progressBar.setVisibility(View.GONE);

               loading = false;
               // Runs after loading is cleared. It shows the grid if any album is held; otherwise
               // it shows the error chosen above.
               showState();
            }
         }, query, "", page).execute(String.valueOf(page));
      } else {
         // A scroll load that cannot start leaves paging open, as a failed request does.
         loading = false;
         errorMessage = getString(R.string.err_internet_not_conn);
         showState();
      }

   }

   /**
    * A non-empty list shows the grid. An empty one replaces the empty container's content with the
    * error layout that matches errorMessage, along with its retry button.
    */
   private void showState() {
      if (albums.size() > 0) {
         recyclerView.setVisibility(View.VISIBLE);
         emptyContainer.setVisibility(View.GONE);
      } else {
         recyclerView.setVisibility(View.GONE);
         emptyContainer.setVisibility(View.VISIBLE);
         // Old views are removed first so repeated calls do not stack error layouts.
         emptyContainer.removeAllViews();
         LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View view = null;
         if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
            view = inflater.inflate(R.layout.layout_err_nodata, null);
         } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
            view = inflater.inflate(R.layout.layout_err_internet, null);
         } else if (errorMessage.equals(getString(R.string.err_server))) {
            view = inflater.inflate(R.layout.layout_err_server, null);
         }
         // set error message
         TextView emptyMsg = view.findViewById(R.id.tv_empty_msg);
         emptyMsg.setText(errorMessage);
         view.findViewById(R.id.btn_empty_try).setOnClickListener(this::onRetryClicked);
         emptyContainer.addView(view);
      }
   }


   /**
    * The query is kept as typed (the fetch task encodes it). Page 1 makes onStart clear the
    * existing grid. The load is delayed 50 ms like the first load.
    */
   private void search(String q) {
      query = q;
      page = 1;
      // Searches go through handler with the same 50 ms delay as the first load. Several quick
      // searches can each post a load, and the result check in loadAlbums keeps only the latest.
      handler.postDelayed(()->loadAlbums(),50);


   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.fragment_albums, container, false);
      // context must be set before the navigator, the grid adapter and the ad, which all take it.
      context = getActivity();
      navigator = new OnlineNavigator(context,(i,state)->{
         openAlbum(i,state);
      });

      albums = new ArrayList<>();
      progressBar = rootView.findViewById(R.id.progressBar);
      emptyContainer = rootView.findViewById(R.id.fl_empty);
       recyclerView= rootView.findViewById(R.id.rv_albums);

      setupGrid();
      // The load is scheduled after setupGrid, so the adapter that onStart clears already exists.
      scheduleLoad();
      setHasOptionsMenu(true);

      loadNativeAd();
      return rootView;
   }

   @Override
   public void onDestroyView() {
      // The ad and the loads posted for this view end with it; onCreateView makes new ones.
      uiHandler.removeCallbacksAndMessages(null);
      handler.removeCallbacksAndMessages(null);
      // The ad is destroyed with the view, and onCreateView creates a new one.
      nativeBannerAd.destroy();
      super.onDestroyView();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      menu.clear();
      inflater.inflate(R.menu.menu_search, menu);
      MenuItem menuItem = menu.findItem(R.id.menu_search_home);
      MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      // The action view is cast to the AppCompat SearchView that the menu resource is expected to
      // declare.
      SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
      searchView.setOnQueryTextListener(searchListener);
   }

   /**
    * Each text change and each submit runs a new search from page 1. No loading check is made, so
    * several requests can be pending at once; only the result for the current page and query is
    * kept.
    */
   private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String query) {
         search(query);
         return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
         search(query);
         return true;
      }
   };
}
