/*
 * Turns the feed document into an RSSFeed with one RSSItem per item element, in document order,
 * each built from the item's title, link and thumbnail texts. parseXml lets the DOM builder fetch
 * the URL itself, and text picks out each field.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the station feed: {@code <rss><channel><item><title/><link/><thumbnail/></item>...}.
 */
public class DOMParser {

    /**
     * Downloads and parses the feed. A download or parse failure gives a feed with no stations.
     */
    public RSSFeed parseXml(String url) {
        RSSFeed feed = new RSSFeed();
        try {
            // getElementsByTagName searches the whole document tree, so item elements are found at
            // any depth.
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url)
                    .getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                feed.getRssItems().add(new RSSItem(text(item, "title"), text(item, "link"), text(item, "thumbnail")));
            }
        } catch (Exception e) {
            Log.w("DOMParser", "feed not read: " + url, e);
            // Returns a fresh feed rather than the partly filled one, so a failure midway leaves
            // no stations at all.
            return new RSSFeed();
        }
        return feed;
    }

    private static String text(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        // The first descendant with the tag gives the value, trimmed; a missing tag gives null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
