/*
 * Immutable value holding four padding amounts; all are fixed in the constructor and only read
 * back through the getters.
 */
package com.ismaeldivita.chipnavigation.util;

/**
 * The padding a view had before any window insets were applied.
 */
public final class InitialPadding {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /**
     * Values are stored as given, without range checks, so negatives are kept.
     */
    public InitialPadding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
