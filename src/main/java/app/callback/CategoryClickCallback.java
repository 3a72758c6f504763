package app.callback;

/**
 * Reports the tapped position together with the navigator's mode ("online" or "").
 */
public interface CategoryClickCallback {
    void onCategoryClick(int position, String mode);
}
