/*
 * Gson-mapped playlist record. CategoryFragment reads its name, image url and music count to build
 * the request it hands to the detail screen.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Playlist implements Serializable {

    @Expose
    @SerializedName("id")
    private String playlistId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("image")
    private String imageUrl;

    @Expose
    @SerializedName("total_musics")
    private String totalMusics;

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns name, not display_name; CategoryFragment uses it as both the query and the name.
     */
    public String getName() {
        return name;
    }

    public String getTotalMusics() {
        return totalMusics;
    }
}
