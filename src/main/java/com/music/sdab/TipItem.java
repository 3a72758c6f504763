/*
 * Holds one tip page's data (a top text, a title, a description and an image resource id), set
 * once in the constructor and read by TipPagerAdapter through package-private getters.
 */
package com.music.sdab;

class TipItem {

    private String topText;
    private String title;
    private String description;
    private int imageRes;

    TipItem(String topText, String title, String description, int drawableId) {
        this.topText = topText;
        this.title = title;
        this.description = description;
        this.imageRes = drawableId;
    }

    String getDescription() {
        return description;
    }

    String getTopText() {
        return topText;
    }

    int getImageResId() {
        return imageRes;
    }

    String getTitle() {
        return title;
    }

}
