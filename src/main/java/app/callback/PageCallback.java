/*
 * Listener for a selected page position and for a retry request.
 */
package app.callback;

public interface PageCallback {
    void onPageSelected(int position);
    void onRetry();
}
