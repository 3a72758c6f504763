/*
 * Fluent set of request settings that travels between screens as a Serializable Intent extra. Each
 * setter stores its value and returns this, so calls can be chained. Two getters normalise values
 * when they are read rather than when they are written.
 */
package app.model;

import java.io.Serializable;

public class RequestParams implements Serializable {

    private String query;
    private int page;
    private String name;
    private String image;
    private ContentType type;
    private String totalMusics;

    public String getImage() {
        // An empty image string reads back as null, so callers see one absent value instead of
        // two; toString shows the same result.
        return image != null && image.isEmpty() ? null : image;
    }

    public String getName() {
        return name;
    }

    public int getPage() {
        // An unset page (0) reads as 1, so pages count from 1; a negative value passes through
        // unchanged.
        return page == 0 ? 1 : page;
    }

    public String getQuery() {
        return query;
    }

    public String getTotalMusics() {
        return totalMusics;
    }

    public ContentType getType() {
        return type;
    }

    public RequestParams setImage(String image) {
        this.image = image;
        return this;
    }

    public RequestParams setName(String name) {
        this.name = name;
        return this;
    }

    public RequestParams setPage(int page) {
        this.page = page;
        return this;
    }

    public RequestParams setQuery(String query) {
        this.query = query;
        return this;
    }

    public RequestParams setTotalMusics(String totalMusics) {
        this.totalMusics = totalMusics;
        return this;
    }

    public RequestParams setType(ContentType type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        return "Parameters(" +
                "query=" +
                getQuery() + ", page=" + getPage() + ", name=" + getName() + ", image=" + getImage() + ", type=" + getType() + ", totalMusics=" + getTotalMusics()
                +")";
    }
 }
