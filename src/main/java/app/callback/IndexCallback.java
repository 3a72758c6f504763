/*
 * Single-method listener that passes a chosen integer index to its owner.
 */
package app.callback;

public interface IndexCallback {
    void onIndexSelected(int index);
}
