/*
 * Shows a vertically paged list of songs for one tab, ordered by the tab's "sort" argument or
 * filtered by a typed search, with swipe-to-refresh and rewarded video ads. resetAndLoad sets the
 * shared RequestParams to page 1, clears the list and flags, and loadData posts fetchSongs. Scroll
 * loads reuse the same request with appendMode set. fetchSongs appends copied songs and advances
 * the request's page, dropping any result whose query and page no longer match. A tap goes through
 * OnlineNavigator to startSongPlayer, which fills the shared AppConfig queue and starts
 * PlayerService; the adapter's callback counts taps toward a rewarded ad. While started, the
 * fragment redraws its rows on sticky Category events from EventBus.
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
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.music.sdab.PlayerService;
import com.music.sdab.R;
import com.music.utils.AppConfig;
import com.music.utils.EndlessScrollListener;
import com.music.utils.MusicDbHelper;
import com.music.utils.OnlineNavigator;
import com.music.utils.RewardManager;

import app.adapters.AdSongByAdapter;
import app.callback.ActionCallback;
import app.callback.IndexCallback;
import app.callback.SongListCallback;
import app.model.Category;
import app.model.ContentType;
import app.model.RequestParams;
import app.model.Song;
import app.net.task.MusicFetchTask;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class SongListFragment extends Fragment {
   private final String tag = SongListFragment.class.getSimpleName();
   private ArrayList<Song> songs;
   private AdSongByAdapter adapter;
   private Context context;
   private FrameLayout emptyContainer;
   private ProgressBar progressBar;
   private RecyclerView recyclerView;
   /**
    * One request object holds type, query and page for every fetch. resetAndLoad rewrites it, each
    * successful page advances its page, and fetchSongs keys results on it.
    */
   private final RequestParams request = new RequestParams();
   private String errorMessage = "";
   private OnlineNavigator navigator;
   private Boolean reachedEnd = false;
   private String layoutTab = "";
   private Boolean loading = false;
   /**
    * False after a reset, so showSongs builds a fresh adapter. True for scroll loads, so showSongs
    * only notifies the existing adapter.
    */
   private Boolean appendMode = false;
   private SwipeRefreshLayout swipeRefresh;
   private RewardedVideoAd rewardedAd;
   private RewardManager rewardManager;
   private String cacheKey;
   /**
    * Last typed text; the collapse listener sets it to "" so the next reset restores the sort
    * query.
    */
   private String searchText = "";

   private final IndexCallback itemClickListener =   (position) -> {

      playItem(position);
   };



   /**
    * Given to each new adapter through setCallback; the adapter invokes it to count taps toward a
    * rewarded ad.
    */
   private ActionCallback adTrigger =  () -> maybeShowAd();

   private MusicDbHelper database;



   /**
    * Fragments need a public no-argument constructor so the framework can recreate them; arguments
    * come from newInstance.
    */
   public SongListFragment() {
   }

   /**
    * Both text callbacks keep the query as typed (the fetch task encodes it) and reload, but only
    * when no page is in flight.
    * A query typed while loading is kept in searchText and used by the next reset.
    */
   private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String query) {
         searchText = query;
         // Empty text is ignored here. Returning to the sort query is done by the search item's
         // collapse listener.
         if(!searchText.equals("") && !loading){
            resetAndLoad();
         }
         return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
         searchText = query;
         if(!searchText.equals("") && !loading){
            resetAndLoad();
         }
         return true;
      }
   };

   private void resetAndLoad(){
      // A single typed space is treated like empty input, so the tab's sort query is restored.
      if (searchText.equals("") || searchText.equals(" ")) {
         // getArguments() must be non-null, as newInstance guarantees. With no "sort" value, the
         // request keeps its previous type and query.
         if(getArguments().getString("sort") != null) {
            String tab = getArguments().getString("sort");
            request.setType(ContentType.SORT);
            request.setQuery(tab);
         }
      } else {
         request.setType(ContentType.SEARCH_MUSIC);
         request.setPage(1);
         request.setQuery(searchText);
      }
      // Page 1 is set on every path, so both a search and a sort reset start from the first page.
      request.setPage(1);
      if (songs.size() > 0) {
         songs.clear();
      }
      reachedEnd = false;
      // Clearing loading here lets a new search start even while an older page request is still
      // pending. The older result is then dropped in fetchSongs, not added to the cleared list.
      loading = false;
      appendMode = false;
      loadData();

   }

   /**
    * The endless scroll listener appends pages to the list. layoutTab is read here from the
    * "layout_tab" argument and later passed to each new adapter.
    */
   private void setupRecycler() {
      LinearLayoutManager layoutManager = new SafeLinearLayoutManager( context, RecyclerView.VERTICAL,false);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setItemAnimator(new DefaultItemAnimator());

      recyclerView.setHasFixedSize(true);
      recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
         @Override
         public void onLoadMore(int page, int totalItemsCount) {
            if (reachedEnd || loading)
               return;
            // loading is set before loadData so further scroll events are ignored until this
            // page's result arrives.
            loading = true;
            appendMode = true;
            loadData();
         }
      });
      if (getArguments() != null) {
         layoutTab = getArguments().getString("layout_tab");
      }
   }

   /**
    * The queue source key depends only on the tab, not on the search text. The shared queue is
    * replaced when the key differs or when the queue lacks some current song, for example after
    * another page has been appended; isFirstRun then marks it as new.
    */
   private void startSongPlayer(final int position, final String type) {
      cacheKey = buildCacheKey();
      AppConfig.isOnlineQueue = true;
      if (!AppConfig.queueSource.equals(cacheKey) || !AppConfig.songs.containsAll(songs)) {
         AppConfig.songs.clear();
         AppConfig.songs.addAll(songs);
         AppConfig.queueSource = cacheKey;
         AppConfig.isFirstRun = true;
      }
      // position indexes songs, the same list that was just copied into the queue.
      AppConfig.currentSongIndex = position;
      Intent serviceIntent = new Intent(
          this.context,
          PlayerService.class);
      serviceIntent
          .setAction("action.ACTION_PLAY");
      this.context.startService(serviceIntent);
   }

   private void fetchSongs() {
      // Key of the request as sent. Example: query "pop" at page 2 gives "pop#2". A reset sets
      // page 1, so the current key becomes "pop#1", the keys differ, and the late result is
      // dropped.
      final String asked = request.getQuery() + "#" + request.getPage();
      new MusicFetchTask(new SongListCallback() {
         @Override
         public void onResult(String result, ArrayList<Song> data) {
            // A result that a later search or refresh has replaced is dropped; the newer one
            // fills the list.
            if (!asked.equals(request.getQuery() + "#" + request.getPage())) return;
            if (getContext() != null) {
               if (result.equals("1")) {
                  // An empty "1" page ends paging. If songs already holds rows, showState just
                  // keeps the list visible.
                  if (data.size() == 0) {
                     reachedEnd = true;
                     errorMessage = getString(R.string.err_no_songs_found);
                     showState();
                  } else {
                     songs.addAll(copySongs(data));
                     // The page advances only after rows were added, so a failed page is asked for
                     // again on retry.
                     request.setPage(request.getPage() + 1);
                     showSongs();
                  }
               } else {
                  errorMessage = getString(R.string.err_server);
                  showState();
               }
               progressBar.setVisibility(View.GONE);
               loading = false;
            }
         }

         @Override
         public void onStart() {
            // Views are hidden only while the list is empty, so appending a page keeps the current
            // rows on screen.
            if (songs.size() == 0) {
               emptyContainer.setVisibility(View.GONE);
               recyclerView.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.VISIBLE);
         }
      }, request).execute();
   }

   private void playItem(int position){
      navigator.navigate(position, "online");
   }


   private void maybeShowAd() {
      if (AppConfig.isVideoLoaded) {
         AppConfig.offset++;
         // offset is incremented first, so the == 0 check can only match after an int overflow.
         // With columnCount 4, the ad is considered on taps 4, 8, 12 and so on.
         if (AppConfig.offset % AppConfig.columnCount == 0 || AppConfig.offset == 0) {
             // A rewarded ad is shown only when the manager's last ad date equals today's date
             // from AppConfig.
             if (rewardManager.getLastAdDate().equals(AppConfig.getCurrentDate())) {
               showRewardedAd();
            }

         }
      }

   }

   // reload the song list from the first page
   private void onRefresh() {
      // The pull spinner stops at once; the progress bar shows the reload instead.
      swipeRefresh.setRefreshing(false);
      resetAndLoad();
   }

   private void onRetryClicked(View v) {
      // Retry repeats the request unchanged, with the same type, query and page.
      loadData();
   }

   /**
    * Load the rewarded video ad
    */

   private void loadRewardedAd() {
      // A new ad instance is requested only when none exists or the current one has not loaded.
      // The listener reloads the ad after a close, a load failure or leaving the app, so one can
      // be ready for the next trigger.
      if (rewardedAd == null || !rewardedAd.isLoaded()) {
         rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
         rewardedAd.loadAd(AppConfig.videoAdUnitId,
             new AdRequest.Builder().build());

         rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

          @Override
             public void onRewarded(RewardItem reward) {

             }

            @Override
            public void onRewardedVideoCompleted() {
               // The reward is granted when the video completes; onRewarded does nothing.
               rewardManager.grantReward();
            }

            @Override
            public void onRewardedVideoAdClosed() {
               rewardedAd.loadAd(AppConfig.videoAdUnitId,
                   new AdRequest.Builder().build());
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
               rewardedAd.loadAd(AppConfig.videoAdUnitId,
                   new AdRequest.Builder().build());
            }

            @Override
            public void onRewardedVideoAdLoaded() {
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
               rewardedAd.loadAd(AppConfig.videoAdUnitId,
                   new AdRequest.Builder().build());
            }
         });
      }

   }

   private void loadData() {
      if (navigator.isOnline()) {
         // fetchSongs is posted rather than called, so it runs after the current callback, such as
         // a scroll event, has returned.
         new Handler()
             .post(() ->
                 fetchSongs()
             );
      } else {
         // A scroll load that cannot start frees loading, or every later search would be ignored.
         loading = false;
         errorMessage = getString(R.string.err_internet_not_conn);
         showState();
      }
   }

   /**
    * Stores the tab's sort query under "sort" and the screen name under "layout_tab"; resetAndLoad
    * and getLayoutTab read them back.
    */
   public static SongListFragment newInstance(String query, String screen) {
      SongListFragment fragment = new SongListFragment();
      Bundle bundle = new Bundle();
      bundle.putString("sort", query);
      bundle.putString("layout_tab", screen);
      fragment.setArguments(bundle);
      return fragment;
   }

   private Boolean isDownloaded(String songId) {
      Boolean downloaded;
      if (database.isDownloaded(songId)) {
         downloaded = true;
      } else {
         downloaded = false;
      }
      return downloaded;

   }

   private String buildCacheKey(){
          // Example: layout tab "top" gives "songByTab-top". A missing "layout_tab" key makes
          // Bundle.getString return null, which gives "songByTab-null".
          return "songByTab" + "-" + getLayoutTab();
   }

   /**
    * Null or empty input returns an empty list. Each song is copied field by field, and selected
    * is set from the download database instead of being copied.
    */
   private List<Song>  copySongs(List<Song> repos) {
      List<Song> records = new ArrayList();
      if (repos != null && repos.size() > 0) {
         for (Song loc : repos) {
            Song l = new Song();
            l.setSongId(loc.getSongId());
            l.setTitle(loc.getTitle());
            l.setFileUrl(loc.getFileUrl());
            l.setAlbum(loc.getAlbum());
            l.setAlbumId(loc.getAlbumId());
            l.setSinger(loc.getSinger());
            l.setAlbumImage(loc.getAlbumImage());
            l.setSingerImage(loc.getSingerImage());
            l.setDownload(loc.getDownload());
            l.setView(loc.getView());
            l.setSize(loc.getSize());
            l.setDuration(loc.getDuration());
            l.setSelected(isDownloaded(loc.getSongId()));

            records.add(l);
         }
      }
      return records;
   }

   private String getLayoutTab() {
      String result = "";
      if (getArguments() != null) {
         result = getArguments().getString("layout_tab");
      }
      return result;
   }



   /**
    * A fresh page 1 gets a new adapter over songs, with the tap and ad callbacks. An appended page
    * only notifies the existing adapter, and any exception from that is logged.
    */
   private void showSongs() {
      if (!appendMode) {
         adapter = new AdSongByAdapter(context, itemClickListener, songs, "online", layoutTab);
         recyclerView.setAdapter(adapter);
         adapter.setCallback(adTrigger);
         showState();
      } else {
         try {
            adapter.notifyDataSetChanged();
         } catch (Exception e) {
            Log.d(tag, "try to notifyItemRemoved" + e.getMessage());
         }
      }
   }

   /**
    * With no rows, the empty container's content is replaced by the error layout that matches
    * errorMessage, whose retry button calls onRetryClicked.
    */
   private void showState() {
      if (songs.size() > 0) {
         recyclerView.setVisibility(View.VISIBLE);
         emptyContainer.setVisibility(View.GONE);
      } else {
         recyclerView.setVisibility(View.GONE);
         emptyContainer.setVisibility(View.VISIBLE);
         emptyContainer.removeAllViews();
         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View view = null;
         if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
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

   private void showRewardedAd() {
      // The ad is shown only if it has finished loading; otherwise the trigger is skipped.
      if (rewardedAd.isLoaded()) {
         rewardedAd.show();
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      // Subscribed only between onStart and onStop. A sticky event posted while stopped is
      // delivered when the fragment registers again.
      EventBus.getDefault().register(this);

   }

   @Override
   public void onStop() {
      EventBus.getDefault().unregister(this);
      super.onStop();
   }


   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      menu.clear();
      inflater.inflate(R.menu.menu_search, menu);
      final MenuItem item = menu.findItem(R.id.menu_search_home);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
         @Override
         public boolean onMenuItemActionCollapse(MenuItem item) {
            Log.d(tag, "close search");
            // Closing the search clears the text and reloads the tab's sort query from page 1,
            // even if a page is still loading.
            searchText = "";
            resetAndLoad();
            return true;
         }

         @Override
         public boolean onMenuItemActionExpand(MenuItem item) {
            Log.d(tag, "open search");
            return true;
         }
      });
      SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
      searchView.setOnQueryTextListener(searchListener);
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_song_by, container, false);
      setHasOptionsMenu(true);
      context = getActivity();
      rewardManager = new RewardManager(context);
      database = new MusicDbHelper(context);
      // The ads library is initialized before loadRewardedAd asks for an ad instance.
      MobileAds.initialize(context, initializationStatus -> {
      });
      loadRewardedAd();
      navigator = new OnlineNavigator(context,(i,state)->{
         startSongPlayer(i,state);
      });
      songs = new ArrayList<>();
      progressBar = view.findViewById(R.id.progressBar);
      recyclerView = view.findViewById(R.id.rv_latest);
      emptyContainer = view.findViewById(R.id.fl_empty);
      swipeRefresh = view.findViewById(R.id.swipe_container);
      swipeRefresh.setRefreshing(false);
      swipeRefresh.setOnRefreshListener(() ->
          onRefresh()
      );

      setupRecycler();
      // The first load runs last, after songs, the views, the navigator and the recycler are set
      // up, since resetAndLoad and the fetch callbacks use them.
      resetAndLoad();
      return view;
   }


   /**
    * Catches IndexOutOfBoundsException thrown during child layout, logs it, and lets layout
    * continue instead of propagating the exception.
    */
   private final class SafeLinearLayoutManager extends LinearLayoutManager {

      public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
         super(context, orientation, reverseLayout);
      }


      @Override
      public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
          try {
              super.onLayoutChildren(recycler, state);
          } catch (IndexOutOfBoundsException e) {
              Log.e("TAG", "meet a IndexOutOfBoundsException in RecyclerView");
          }
      }
   }

   /**
    * Refreshes the rows, then removes the sticky event so the same event does not redraw the list
    * again on the next start.
    */
   @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
   public void onEquilizerChange(Category evt) {
      try {
         // An exception here, including a null adapter before any page is shown, is only printed,
         // and the sticky event is still removed.
         adapter.notifyDataSetChanged();
      } catch (Exception e) {
         e.printStackTrace();
      }
      EventBus.getDefault().removeStickyEvent(evt);
   }
}
