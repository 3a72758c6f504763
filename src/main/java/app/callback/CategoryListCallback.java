/*
 * Listener for category loading: a start signal, and a status with categories.
 */
package app.callback;

import app.model.Category;

import java.util.ArrayList;

public interface CategoryListCallback {
    void onResult(String status, ArrayList<Category> itemList);
    void onStart();
}
