/*
 * Gson-mapped album record with an id, a name, an image url and a music count, read only through
 * getters; nothing here assigns the fields.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Album implements Serializable {

    @Expose
    @SerializedName("id")
    private String albumId;

    @Expose
    @SerializedName("name")
    private String albumName;

    @Expose
    @SerializedName("image")
    private String imageUrl;

    /**
     * The count is kept as the JSON text and is never parsed to a number here.
     */
    @Expose
    @SerializedName("total_musics")
    private String totalMusics;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getTotalMusics() {
        return totalMusics;
    }

    public String getAlbumId() {
        return albumId;
    }
}
