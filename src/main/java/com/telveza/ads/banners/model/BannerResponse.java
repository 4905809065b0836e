/*
 * Mutable holder for one banner's settings: refresh interval, type, pixel size, text, image and
 * click targets, the scale and preflight flags, and a priority. Values go in through setters. Only
 * type, size, text, image URL and click URL can be read back, and toString renders every field
 * except priority.
 */
package com.telveza.ads.banners.model;

public final class BannerResponse {
    private int refresh;
    private int type;
    private int bannerWidth;
    private int bannerHeight;
    private String text;
    private String imageUrl;
    private ClickType clickType;
    private String clickUrl;
    private String urlType;
    private boolean scale;
    private boolean skipPreflight;
    /**
     * Starts at 0 and can only be written here. It has no getter and toString leaves it out.
     */
    private int priority = 0;

    public final int getBannerHeight() {
        return this.bannerHeight;
    }

    public final void setBannerHeight(int bannerHeight) {
        this.bannerHeight = bannerHeight; }

    public final void setClickType(ClickType clickType) {
        this.clickType = clickType; }

    public final void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl; }

    public final void setScale(boolean scale) {
        this.scale = scale; }

    public final int getBannerWidth() {
        return this.bannerWidth;
    }

    public final void setBannerWidth(int bannerWidth) {
        this.bannerWidth = bannerWidth; }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl; }

    public final void setSkipPreflight(boolean skipPreflight) {
        this.skipPreflight = skipPreflight; }

    public final String getClickUrl() {
        return this.clickUrl;
    }

    public final void setRefresh(int refresh) {
        this.refresh = refresh; }

    public final void setText(String text) {
        this.text = text; }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final void setType(int type) {
        this.type = type; }

    public final void setUrlType(String urlType) {
        this.urlType = urlType; }

    public final String getText() {
        return this.text;
    }

    public final void setPriority(int priority) {
        this.priority = priority; }

    public final int getType() {
        return this.type;
    }

    @Override
    public final String toString() {
        // Produces text such as "Response [refresh=30, type=1, bannerWidth=320, ...]". Unset
        // strings and clickType print as "null", and priority is not included.
        return "Response [refresh=" + this.refresh + ", type=" + this.type + ", bannerWidth=" + this.bannerWidth + ", bannerHeight=" + this.bannerHeight + ", text=" + this.text + ", imageUrl=" + this.imageUrl + ", clickType=" + this.clickType + ", clickUrl=" + this.clickUrl + ", urlType=" + this.urlType + ", scale=" + this.scale + ", skipPreflight=" + this.skipPreflight + "]";
    }
}
