/*
 * Listener for album loading: a start signal, and a status with albums.
 */
package app.callback;

import app.model.Album;

import java.util.ArrayList;

public interface AlbumListCallback {
    void onResult(String status, ArrayList<Album> itemList);
    void onStart();
}
