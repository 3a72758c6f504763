/*
 * Listener that gets a start signal and a single message string as its result.
 */
package app.callback;

public interface StringListCallback {
    void onResult(String message);
    void onStart();
}
