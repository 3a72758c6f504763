package app.callback;

/**
 * Reports the tapped position together with the category id.
 */
public interface CategoryClickCallback {
    void onCategoryClick(int position, String category_id);
}
