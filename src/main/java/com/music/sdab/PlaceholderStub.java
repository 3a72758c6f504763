/*
 * Declares an empty public class with no fields or methods.
 */
package com.music.sdab;

public class PlaceholderStub {
}
