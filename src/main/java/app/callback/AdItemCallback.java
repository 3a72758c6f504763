/*
 * Listener reporting start, completion, and a chosen AdvertiseItem to its owner.
 */
package app.callback;

import app.model.AdvertiseItem;

public interface AdItemCallback {

    void onStart();
    void onDone();
    void onItemSelected(AdvertiseItem item);
}
