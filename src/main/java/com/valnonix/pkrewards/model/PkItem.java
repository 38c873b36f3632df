/*
 * Holds one reward's id, title, image, link, posting time, read flag and view count. The
 * constructor sets every field, and only the read flag and the view count change afterwards,
 * through their setters. A screen can therefore hand an updated reward back in the same object it
 * received.
 */
package com.valnonix.pkrewards.model;

import java.io.Serializable;

/**
 * One reward from the backend. It travels between the screens as the "pk_object" extra.
 */
public class PkItem implements Serializable {

    private String id;
    private String title;
    private String image;
    private String url;
    private String postedOn;
    /**
     * A boxed Boolean, so it may be null as well as true or false, and code that unboxes it must
     * allow for null.
     */
    private Boolean read;
    private String viewCount;

    public PkItem(String id, String title, String image, String url, String postedOn, Boolean read, String viewCount) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.url = url;
        this.postedOn = postedOn;
        this.read = read;
        this.viewCount = viewCount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public Boolean isRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    /**
     * An integer string, as the backend sends it.
     */
    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }
}
