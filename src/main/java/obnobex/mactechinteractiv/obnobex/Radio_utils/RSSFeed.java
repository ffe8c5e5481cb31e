/*
 * A Serializable list of stations, filled in place by DOMParser through the getter, which hands
 * out the live list rather than a copy.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stations of the feed, in the document's order. It travels in the Intent's Bundle.
 */
public class RSSFeed implements Serializable {

    private final ArrayList<RSSItem> rssItems = new ArrayList<>();

    public ArrayList<RSSItem> getRssItems() {
        return rssItems;
    }
}
