/*
 * Playlist fetch listener; CategoryFragment reads status "1" as success and "-1" as empty.
 */
package app.callback;

import app.model.Playlist;

import java.util.ArrayList;

public interface PlaylistListCallback {
    void onResult(String status, ArrayList<Playlist> itemList);
    void onStart();
}
