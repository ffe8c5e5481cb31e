/*
 * A mutable static holder for the process-wide feed, which is null until something sets it.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSFeed;

public class AppConst {

    /** The feed that the splash loaded, for screens opened without it. */
    public static RSSFeed RSS_FEED;
}
