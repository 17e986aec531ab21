package com.ralronia.aegis.media;

/**
 * A poster image of a media item.
 */
public final class Posters {

    private final String url;

    private final int height;

    public Posters(String url, int height) {
        this.url = url;
        this.height = height;
    }

    /**
     * @return the poster's url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the poster's height in pixels
     */
    public int getHeight() {
        return height;
    }
}
