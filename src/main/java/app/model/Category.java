/*
 * Category record that is filled either by Gson from the JSON keys id, name, image and
 * total_musics, or directly through the four-argument constructor.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Category implements Serializable {

    /**
     * A no-argument constructor lets Gson create the instance before it fills the fields.
     */
    public Category() {
    }

    /**
     * Arguments map in order to id, name, image url and count; the count stays a String.
     */
    public Category(String categoryId, String name, String url, String count) {
        this.categoryId = categoryId;
        this.categoryName = name;
        this.imageUrl = url;
        this.totalMusics = count;
    }

    @Expose
    @SerializedName("id")
    private String categoryId;

    @Expose
    @SerializedName("name")
    private String categoryName;

    @Expose
    @SerializedName("image")
    private String imageUrl;

    @Expose
    @SerializedName("total_musics")
    private String totalMusics;

    public String getCategoryId() {
        return categoryId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getTotalMusics() {
        return totalMusics;
    }
}
