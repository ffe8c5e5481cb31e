/*
 * Checks the splash's two outcomes, plus the feed helpers without the UI. With the server
 * reachable, the stations go into RSSFeedUtils, are shared with AppConst and passed to
 * MainActivity in the feed extra, and the splash finishes. With no active network, a dialog that
 * cannot be dismissed offers only Exit, which leaves no activity. feedRules exercises DOMParser's
 * failure paths and the wrap-around of nextItem and prevItem.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import obnobex.mactechinteractiv.obnobex.Radio_utils.DOMParser;
import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSFeed;
import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSItem;
import obnobex.mactechinteractiv.obnobex.Utils.AppConst;

/** Jobs 1 and 2: the splash loads the station feed, or says that it can't. */
public class FeedTest extends AppTest {

    @Test
    public void splashLoadsTheFeedAndOpensTheStationList() {
        MainActivity main = launch();

        ArrayList<RSSItem> stations = RSSFeedUtils.getInstance().getRssFeedArrayList();
        assertEquals(3, stations.size());
        assertEquals("Red Radio", stations.get(1).getRadioName());
        assertEquals("http://radio.example/live/red", stations.get(1).getRadioStreamUrl());
        // The same instance, not an equal copy: one list is stored in both places.
        assertSame(stations, AppConst.RSS_FEED.getRssItems());
        assertEquals(3, ((RSSFeed) main.getIntent().getSerializableExtra("feed")).getRssItems().size());
        // The splash finishes itself once the list opens, so Back does not return to it.
        assertTrue(splash.isDestroyed());
    }

    @Test
    public void withoutANetworkTheSplashOnlyOffersExit() {
        // No active network info is how the splash sees an offline device.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.launch();
        // Gives the splash time to show the dialog; nothing is awaited here.
        host.run(500);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sample Station", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Unable to reach server, "));
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The negative button exists but is hidden, so Exit is the only choice.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(500);
        // Exit finishes the splash and nothing replaces it.
        assertNull(host.current());
    }

    @Test
    public void feedRules() {
        DOMParser parser = new DOMParser();
        // A URL the server does not serve and a PNG that is not XML both make parsing fail, which
        // gives an empty feed rather than an exception.
        assertTrue(parser.parseXml("http://feeds.example/no/such/feed.xml").getRssItems().isEmpty());
        assertTrue(parser.parseXml("http://img.example/stations/blue.png").getRssItems().isEmpty());

        RSSItem one = new RSSItem("one", "http://s/1", null);
        RSSItem two = new RSSItem("two", "http://s/2", null);
        RSSItem three = new RSSItem("three", "http://s/3", null);
        RSSFeedUtils.getInstance().setRssFeedArrayList(new ArrayList<>(Arrays.asList(one, two, three)));
        // Worked case: next of index 0 is 1, next of index 2 wraps to 0, previous of 0 wraps to 2,
        // and previous of 2 is 1.
        assertSame(two, RSSFeedUtils.getInstance().nextItem("http://s/1"));
        assertSame(one, RSSFeedUtils.getInstance().nextItem("http://s/3"));
        assertSame(three, RSSFeedUtils.getInstance().prevItem("http://s/1"));
        assertSame(two, RSSFeedUtils.getInstance().prevItem("http://s/3"));
        // An unknown URL gives index -1, which both methods map to the first station.
        assertSame(one, RSSFeedUtils.getInstance().nextItem("http://unknown"));
        assertSame(one, RSSFeedUtils.getInstance().prevItem("http://unknown"));
    }
}
