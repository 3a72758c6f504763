/*
 * Gson-mapped singer record keyed by id, name, image and total_albums; the getters expose the id,
 * the name and the image url.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Singer implements Serializable {

    @Expose
    @SerializedName("id")
    private String singerId;

    @Expose
    @SerializedName("name")
    private String singerName;

    @Expose
    @SerializedName("image")
    private String imageUrl;

    /**
     * The album count stays as JSON text, like the music counts on the other records.
     */
    @Expose
    @SerializedName("total_albums")
    private String totalAlbums;

    public String getSingerId() {
        return singerId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSingerName() {
        return singerName;
    }
}
