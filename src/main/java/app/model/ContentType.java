/*
 * Kinds of content a RequestParams can describe; CategoryFragment sends CATEGORY.
 */
package app.model;

public enum ContentType {
    LIST_MUSIC,
    SEARCH_MUSIC,
    ALBUM,
    SINGER,
    CATEGORY,
    SORT
}
