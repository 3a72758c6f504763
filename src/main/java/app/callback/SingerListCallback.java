/*
 * Listener for singer loading: a start signal, and a status with singers.
 */
package app.callback;

import app.model.Singer;

import java.util.ArrayList;

public interface SingerListCallback {
    void onResult(String status, ArrayList<Singer> itemList);
    void onStart();
}
