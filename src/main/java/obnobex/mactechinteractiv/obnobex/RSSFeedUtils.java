/*
 * Holds one list of stations for the whole process and finds a station's neighbours by its stream
 * URL. The list is set from outside. nextItem and prevItem both look the URL up with indexOf and
 * step one place with wrap-around, so they need a non-empty list to be set first.
 */
package obnobex.mactechinteractiv.obnobex;

import java.util.ArrayList;

import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSItem;

/**
 * The process-wide station list that the splash loads and RadioService steps through.
 */
public class RSSFeedUtils {

    private static final RSSFeedUtils instance = new RSSFeedUtils();
    private ArrayList<RSSItem> rssFeedArrayList;

    public static RSSFeedUtils getInstance() {
        return instance;
    }

    public ArrayList<RSSItem> getRssFeedArrayList() {
        return rssFeedArrayList;
    }

    public void setRssFeedArrayList(ArrayList<RSSItem> rssFeedArrayList) {
        this.rssFeedArrayList = rssFeedArrayList;
    }

    /** The station after the one playing url, wrapping to the first; the first for an unknown url. */
    public RSSItem nextItem(String url) {
        int i = indexOf(url);
        // With three stations, a url at index 2 gives (2 + 1) % 3 = 0, the first; an unknown url
        // gives -1 and so index 0.
        return rssFeedArrayList.get(i < 0 ? 0 : (i + 1) % rssFeedArrayList.size());
    }

    /** The station before the one playing url, wrapping to the last; the first for an unknown url. */
    public RSSItem prevItem(String url) {
        int i = indexOf(url);
        // Adding the size before subtracting keeps the operand non-negative, since Java's % keeps
        // the sign: for index 0 of three, (0 + 3 - 1) % 3 = 2, the last.
        return rssFeedArrayList.get(i < 0 ? 0 : (i + rssFeedArrayList.size() - 1) % rssFeedArrayList.size());
    }

    private int indexOf(String url) {
        // A linear scan with equals; when two stations share a URL, the first one wins.
        for (int i = 0; i < rssFeedArrayList.size(); i++) {
            if (rssFeedArrayList.get(i).getRadioStreamUrl().equals(url)) {
                return i;
            }
        }
        return -1;
    }
}
