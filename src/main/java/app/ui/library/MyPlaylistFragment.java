/*
 * Lists the user's saved playlists from the local database in a two-column grid, and lets the user
 * add a new one through a dialog. The fragment keeps one playlists list and hands it to the
 * adapter. Creating a playlist replaces that list's contents with what the database returns, then
 * notifies the adapter and recomputes the empty-state view. A tap hands the position to the
 * navigator, which was built with openPlaylist as its callback. The search field filters the
 * adapter as the user types, but only while the search view is expanded.
 */
package app.ui.library;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.sdab.R;
import com.music.sdab.SongByMyPlaylistActivity;
import com.music.utils.MusicDbHelper;
import com.music.utils.OnlineNavigator;

import app.adapters.PlaylistAdapter;
import app.callback.PageCallback;
import app.model.SongGroup;

import java.util.ArrayList;

public class MyPlaylistFragment extends Fragment {

    private SearchView searchView;
    private OnlineNavigator navigator;
    private MusicDbHelper database;
    private ArrayList<SongGroup> playlists;

    private Context context;
    private Button addPlaylistButton;
    private FrameLayout emptyContainer;
    private RecyclerView playlistRecycler;
    private PlaylistAdapter playlistAdapter;

    /**
     * Filters only while the search view is expanded, so text changes while it is iconified leave
     * the list as it is. Returning true marks each change as handled. Submit returns false, so the
     * search view keeps its default submit handling.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextChange(String text) {

        if (playlistAdapter != null) {
          if (!searchView.isIconified()) {
            playlistAdapter.getSearchFilter().filter(text);
            playlistAdapter.notifyDataSetChanged();
          }
        }
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String text) {
        return false;
      }
    };

    /**
     * Starts the playlist's song screen and passes the adapter's item at this position as the
     * "item" extra, so the item type must be one that an Intent extra accepts. The source argument
     * is not used.
     */
    private void openPlaylist(int position, String source) {
        Intent intent = new Intent(getActivity(), SongByMyPlaylistActivity.class);
        intent.putExtra("item", playlistAdapter.getItem(position));
        startActivity(intent);
    }
    
    private void onAddPlaylistClick(View v) {
      showAddPlaylistDialog();
    }
    
    /**
     * A name that is empty or only whitespace does nothing and leaves the dialog open. On a valid
     * name the list is cleared and refilled from the database's returned list rather than appended
     * to. The adapter is notified only after that refill, and the empty view is recomputed before
     * the dialog closes.
     */
    private void savePlaylist(EditText editText, Dialog dialog, View v) {
      String playlistName = editText.getText().toString().trim();
      if (!playlistName.isEmpty()) {
        playlists.clear();
        playlists.addAll(database.createPlaylist(editText.getText().toString(), true));
        Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
        playlistAdapter.notifyDataSetChanged();
        refreshEmptyState();
        dialog.dismiss();
      }
    }
    
    /**
     * Builds a dialog with no title, holding a text field, an add button that goes through
     * savePlaylist and a close icon that dismisses without saving.
     */
    private void showAddPlaylistDialog() {
        final InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText editText = (EditText) dialog.findViewById(R.id.et_dialog_addplay);
        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.iv_addplay_close);
        Button button = (Button) dialog.findViewById(R.id.button_addplay_add);
        button.setOnClickListener((v) -> {
            savePlaylist(editText, dialog, v);
          });
        closeBtn.setOnClickListener((v) -> {
            dialog.dismiss();
          });
        // The transparent background lets the layout's own shape show through. The width and
        // height are applied after show() because the window layout is
        // reset when the dialog is shown.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Apply dialog animation
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Posted so that the keyboard request and the focus run after show() has returned and the
        // dialog's field is attached to its window.
        new Handler().post(() -> {
            inputMgr.showSoftInput(editText, 0);
            editText.requestFocus();
          });
    }
    
    /**
     * Shows the grid when at least one playlist exists. Otherwise it swaps the grid for a newly
     * inflated no-data view with its retry button hidden. Old children are removed first, so
     * repeated calls never stack copies of the message.
     */
    private void refreshEmptyState() {
      if (playlists.size() > 0) {
        emptyContainer.setVisibility(View.GONE);
        playlistRecycler.setVisibility(View.VISIBLE);
      } else {
        emptyContainer.setVisibility(View.VISIBLE);
        playlistRecycler.setVisibility(View.GONE);
        emptyContainer.removeAllViews();
        View child = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
        TextView text = (TextView)child.findViewById(R.id.tv_empty_msg);
        text.setText(getString(R.string.err_no_playlist_found));
        child.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
        emptyContainer.addView(child);
      }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the search item inflated
        // next remains. The collapse flag makes the search view fold back to an icon when not in
        // use.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home), MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView)menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        // Playlists are read from the database on the calling thread before the adapter is built,
        // so the first empty-state check reflects the stored data.
        View view = inflater.inflate(R.layout.fragment_my_playlist, container, false);
        context = getActivity();
        database = new MusicDbHelper(getActivity());
        navigator = new OnlineNavigator(getActivity(), this::openPlaylist);
        playlists = new ArrayList<>();
        playlists.addAll(database.getPlaylists(true));
        addPlaylistButton = (Button) view.findViewById(R.id.button_add_myplaylist);
        emptyContainer = (FrameLayout) view.findViewById(R.id.fl_empty);
        playlistRecycler = (RecyclerView) view.findViewById(R.id.rv_myplaylist);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        playlistRecycler.setLayoutManager(layoutManager);
        playlistRecycler.setItemAnimator(new DefaultItemAnimator());
        playlistRecycler.setHasFixedSize(true);
        playlistRecycler.setNestedScrollingEnabled(false);

        // Click listener
        addPlaylistButton.setOnClickListener((v) -> {
            onAddPlaylistClick(v);
          });

        // onRetry only re-runs the empty-state check, and taps go through the navigator with an
        // empty source string. The trailing TRUE is passed through to the adapter.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, new PageCallback() {

            @Override
            public void onPageSelected(int position) {
              navigator.navigate(position, "");
            }

            @Override
            public void onRetry() {
              refreshEmptyState();
            }
          }, Boolean.TRUE);

        playlistRecycler.setAdapter(playlistAdapter);
        refreshEmptyState();
        // Requesting the menu is what leads to onCreateOptionsMenu, which sets searchView. Until
        // then no query listener is attached.
        setHasOptionsMenu(true);
        return view;
    }

}
