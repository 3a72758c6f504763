/*
 * Pads a view by the system window insets on the chosen sides, on top of the padding it had when
 * the listener was attached. applyWindowInsets builds a callback that adds the selected insets to
 * that saved padding. attachInsetsListener saves the padding, installs the callback as the view's
 * insets listener and makes sure an insets pass happens: right away if the view is attached,
 * otherwise at its first attach.
 */
package com.ismaeldivita.chipnavigation.util;

import android.view.View;
import android.view.WindowInsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class WindowInsetsUtils {
    /**
     * Apply window insets to view from selected sides.
     */
    public static final void applyWindowInsets(final View view, boolean left, boolean top, boolean right, boolean bottom) {
        attachInsetsListener(view,
                new Function3<View, WindowInsets, InitialPadding, Unit>() {
                    @Override
                    public Unit invoke(View view, WindowInsets windowInsets, InitialPadding initialPadding) {
                        // Each side starts from the saved padding, not the current one, so
                        // repeated inset passes do not pile up; a saved top of 8 and a top inset
                        // of 24 give 32 on every pass, never 56.
                        int paddingLeft = initialPadding.getLeft();
                        Integer insetLeft = windowInsets.getSystemWindowInsetLeft();
                        // A side that was not selected adds 0, so its padding stays at the saved
                        // value.
                        if (!left) {
                            insetLeft = null;
                        }
                        paddingLeft += insetLeft != null ? insetLeft : 0;

                        int paddingTop = initialPadding.getTop();
                        Integer insetTop = windowInsets.getSystemWindowInsetTop();
                        if (!top) {
                            insetTop = null;
                        }
                        paddingTop += insetTop != null ? insetTop : 0;

                        int paddingRight = initialPadding.getRight();
                        Integer insetRight = windowInsets.getSystemWindowInsetRight();
                        if (!right) {
                            insetRight = null;
                        }
                        paddingRight += insetRight != null ? insetRight : 0;

                        int paddingBottom = initialPadding.getBottom();
                        Integer insetBottom = windowInsets.getSystemWindowInsetBottom();
                        if (!bottom) {
                            insetBottom = null;
                        }
                        paddingBottom += insetBottom != null ? insetBottom : 0;

                        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        return Unit.INSTANCE;
                    }
                }
        );
    }

    /**
     * Attach window insets listener from current View.
     * @param viewCallback The callback that will be called when view window insets are changed.
     */
    private static final void attachInsetsListener(final View view, final Function3<? super View, ? super WindowInsets, ? super InitialPadding, Unit> viewCallback) {
        // Read once, before the listener exists, so the captured values are the view's own padding
        // and not padding already widened by insets.
        final InitialPadding initialPadding = readInitialPadding(view);
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                viewCallback.invoke(v, insets, initialPadding);
                // Insets are returned unconsumed, so the view's children still receive them after
                // this callback runs.
                return insets;
            }
        });
        // Insets are dispatched only to attached views, so a view that is not yet attached waits
        // for its first attach before asking for them.
        if (view.isAttachedToWindow()) {
            view.requestApplyInsets();
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {
                    // The listener removes itself, so the request happens only on the first
                    // attach; later passes arrive through the insets listener alone.
                    v.removeOnAttachStateChangeListener(this);
                    v.requestApplyInsets();
                }

                public void onViewDetachedFromWindow(View v) {
                }
            });
        }

    }

    /**
     * Read initial paddings from view.
     * @return InitialPadding The initial paddings from selected view.
     */
    private static final InitialPadding readInitialPadding(View view) {
        return new InitialPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }
}
