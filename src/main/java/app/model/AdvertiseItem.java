/*
 * Holds one advertisement's settings as Gson parses them from JSON, with each @SerializedName
 * naming the key for its field. Nothing here assigns a field, so values come only from
 * deserialization and callers can only read them. Network, type and display settings stay raw
 * strings. The nested enums hold lowercase constant names, and being Serializable lets the whole
 * object pass through Java serialization.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdvertiseItem implements Serializable {

    @Expose
    @SerializedName("id")
    private String itemId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("ad_type")
    private String adType;

    @Expose
    @SerializedName("ad_network")
    private String adNetwork;

    @Expose
    @SerializedName("ad_show")
    private String adShow;

    @Expose
    @SerializedName("ad_unit")
    private String adUnit;

    /**
     * Boxed Integer, so a missing "view" key leaves it null rather than 0; clicked behaves the
     * same way.
     */
    @Expose
    @SerializedName("view")
    private Integer view;

    @Expose
    @SerializedName("clicked")
    private Integer clicked;

    @Expose
    @SerializedName("file_url")
    private String fileUrl;

    @Expose
    @SerializedName("client_url")
    private String clientUrl;

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getAdShow() {
        return adShow;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdType() {
        return adType;
    }

    public Integer getClicked() {
        return clicked;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getItemId() {
        return itemId;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public Integer getView() {
        return view;
    }

    /**
     * Constant names are lowercase; matching the String adType against them needs name() or
     * valueOf, and valueOf throws IllegalArgumentException on any text that is not an exact name,
     * such as "Banner".
     */
    public enum AdType {
        banner,
        interstitial,
        video
    }

    public enum AdNetwork {
        custom,
        facebook,
        admob
    }

    public enum AdAction {
        open,
        download,
        home,
        popular,
        view,
        request
    }

    @Override
    public String toString() {
        // Every getter's value is joined in, and a null field prints as the text "null".
        return "ItemAdvertise(" +
                "id=" +
                getItemId() +", title=" + getTitle() +", image=" + getImage() +", url=" + getUrl() +", addType=" + getAdType() +", adNetwork=" + getAdNetwork() +
                ", adShow=" + getAdShow() +", adUnit=" + getAdUnit() +", view=" + getView() +", clicked=" + getClicked() + ", fileUrl=" + getFileUrl() + ", clientUrl=" + getClientUrl() + ")";
    }
}
