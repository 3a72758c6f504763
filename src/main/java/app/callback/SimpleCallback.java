/*
 * Callback with a single no-argument onDone, the same shape as ActionCallback.
 */
package app.callback;

public interface SimpleCallback {
    void onDone();
}
