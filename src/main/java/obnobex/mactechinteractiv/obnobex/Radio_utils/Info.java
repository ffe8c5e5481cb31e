/*
 * Station name, contact and link strings, kept as mutable statics that any class can read and
 * overwrite.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

public class Info {

    public static String StationName = "Sample Station", MobileNo = "+39", EmailId = "", EmailSubject = "", StationURL = "", metaDataNoti = "", WebviewURL = "", GooglePlayURL = "";
}
