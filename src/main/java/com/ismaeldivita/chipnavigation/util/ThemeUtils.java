package com.ismaeldivita.chipnavigation.util;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeUtils {
    /**
     * Resolve a value from a theme attribute.
     * @param context The context to use to resolve the attribute.
     * @param attr The attribute to resolve.
     * @return The resolved attribute value (if any).
     */
    public static final int getValueFromAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows references, so a colour or dimension attribute that points at a
        // resource yields the final value; if the attribute is absent, data keeps its default of
        // 0.
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }
}
