/*
 * A value holder for one station, Serializable so it can travel inside an RSSFeed extra; the name
 * and image URL are fixed at construction, while the stream URL alone can be replaced later.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import java.io.Serializable;

/**
 * One station of the feed: its name, its stream URL (or an .m3u link to it) and its image URL.
 */
public class RSSItem implements Serializable {

    private final String radioName;
    /**
     * The only mutable field; changing it also changes what RSSFeedUtils matches when it looks a
     * station up by URL.
     */
    private String radioStreamUrl;
    private final String radioThumbnailUrl;

    public RSSItem(String radioName, String radioStreamUrl, String radioThumbnailUrl) {
        this.radioName = radioName;
        this.radioStreamUrl = radioStreamUrl;
        this.radioThumbnailUrl = radioThumbnailUrl;
    }

    public String getRadioName() {
        return radioName;
    }

    public String getRadioStreamUrl() {
        return radioStreamUrl;
    }

    public void setRadioStreamUrl(String radioStreamUrl) {
        this.radioStreamUrl = radioStreamUrl;
    }

    public String getRadioThumbnailUrl() {
        return radioThumbnailUrl;
    }
}
