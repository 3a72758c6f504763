package compat.core.view;

import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

/**
 * Sets a menu item's show-as-action flags through androidx.core's MenuItemCompat.
 */
public class MenuItemHelper {

    public static void setShowAsAction(MenuItem item, int actionEnum) {
        MenuItemCompat.setShowAsAction(item, actionEnum);
    }
}
