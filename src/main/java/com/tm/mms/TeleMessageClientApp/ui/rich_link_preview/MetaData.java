/*
 * Mutable holder that RichLinkViewTwitter.load fills and that bindMetaData and the card's click
 * handler read back. Every field starts as an empty string, so a getter returns empty rather than
 * null until a setter stores null.
 */
package com.tm.mms.TeleMessageClientApp.ui.rich_link_preview;

/**
 * What a link preview shows: page url, title, description, image url and site name.
 */
public class MetaData {

    /**
     * The empty defaults let a fresh instance be bound without null checks, and TextUtils.isEmpty
     * treats them as absent.
     */
    private String url = "";
    private String title = "";
    private String description = "";
    private String imageUrl = "";
    private String siteName = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }
}
