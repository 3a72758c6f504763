/*
 * Listener for song loading: a start signal, and a status with songs.
 */
package app.callback;

import app.model.Song;

import java.util.ArrayList;

public interface SongListCallback {
    void onResult(String status, ArrayList<Song> itemList);
    void onStart();
}
