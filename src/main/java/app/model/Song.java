/*
 * Song record built in two ways: Gson fills the annotated fields from JSON, and the fluent
 * setters, each returning this, let code assemble or patch a Song in one chained expression. Two
 * fields carry no JSON mapping annotations: tempId, and the selected flag, which starts false and
 * holds selection state.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Song implements Serializable {

    @Expose
    @SerializedName("id")
    private String songId;

    /**
     * album_id and album are separate keys; only album goes into getAlbumWithSinger.
     */
    @Expose
    @SerializedName("album_id")
    private String albumId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("album")
    private String album;

    @Expose
    @SerializedName("singer")
    private String singer;

    @Expose
    @SerializedName("file_url")
    private String fileUrl;

    /**
     * view, download, duration and size are kept as JSON text; nothing here parses them into
     * numbers.
     */
    @Expose
    @SerializedName("view")
    private String view;

    @Expose
    @SerializedName("download")
    private String download;

    @Expose
    @SerializedName("duration")
    private String duration;

    @Expose
    @SerializedName("size")
    private String size;

    @Expose
    @SerializedName("album_image")
    private String albumImage;

    @Expose
    @SerializedName("singer_image")
    private String singerImage;

    /**
     * The file name of the song's download; the API sends no such field.
     */
    private String tempId;
    /**
     * Starts false; isSelected hands back this Boolean object, so after setSelected(null) it
     * returns null.
     */
    private Boolean selected = false;

    public Song setSingerImage(String singerImage) {
        this.singerImage = singerImage;
        return this;
    }

    public Song setSize(String size) {
        this.size = size;
        return this;
    }

    public Song setTempId(String tempId) {
        this.tempId = tempId;
        return this;
    }

    public Song setTitle(String title) {
        this.title = title;
        return this;
    }

    public Song setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
        return this;
    }

    public Song setView(String view) {
        this.view = view;
        return this;
    }

    /**
     * Getters return fields as stored, including null for keys that are absent from the JSON.
     */
    public String getAlbum() {
        return album;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumImage() {
        return albumImage;
    }

    public String getMessage() {
        // Returns one fixed text constant and reads no field, so every Song gives the same
        // message.
        String text = "\u179f\u17bc\u1798\u1798\u17c1\u178f\u17d2\u178f\u17b6\u1787\u17bc\u1793\u178a\u17c6\u178e\u17b9\u1784\u178a\u179b\u17cb\u1780\u17d2\u179a\u17bb\u1798\u1780\u17b6\u179a\u1784\u17b6\u179a\u1799\u17be\u1784\u1781\u17d2\u1789\u17bb\u17c6\u1795\u1784\u1794\u17d2\u179a\u179f\u17b7\u1793\u1794\u17be\u17a2\u17d2\u1793\u1780\u1783\u17be\u1789\u179f\u17c6\u179b\u17c1\u1784 / \u1798\u17b6\u178f\u17b7\u1780\u17b6\u178e\u17b6\u1798\u17bd\u1799\u1787\u17b6\u1780\u1798\u17d2\u1798\u179f\u17b7\u1791\u17d2\u1792\u17b7\u179a\u1794\u179f\u17cb\u17a2\u17d2\u1793\u1780\u17d4 \u179f\u17bc\u1798\u17a2\u179a\u1782\u17bb\u178e";
        return text;
    }

    public Boolean isSelected() {
        return selected;
    }

    public String getDownload() {
        return download;
    }

    public String getDuration() {
        return duration;
    }

    public String getSongId() {
        return songId;
    }

    public String getSinger() {
        return singer;
    }

    public String getSingerImage() {
        return singerImage;
    }

    public String getSize() {
        return size;
    }

    /**
     * Joins album and singer with " - ", so album "Hits" and singer "Band" give "Hits - Band"; a
     * null part prints as "null".
     */
    public String getAlbumWithSinger() {
        return getAlbum() + " - " + getSinger();
    }

    public String getTempId() {
        return tempId;
    }

    public String getTitle() {
        return title;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getView() {
        return view;
    }

    public Song setAlbum(String album) {
        this.album = album;
        return this;
    }

    public Song setAlbumId(String albumId) {
        this.albumId = albumId;
        return this;
    }

    public Song setAlbumImage(String albumImage) {
        this.albumImage = albumImage;
        return this;
    }

    public Song ignore(String test) {
        return this;
    }

    public Song setSelected(Boolean selected) {
        this.selected = selected;
        return this;
    }

    public Song setDownload(String download) {
        this.download = download;
        return this;
    }

    public Song setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public Song setSongId(String songId) {
        this.songId = songId;
        return this;
    }

    public Song ignoreValue(String ignoreValue) {
        return this;
    }

    public Song setSinger(String singer) {
        this.singer = singer;
        return this;
    }
}
