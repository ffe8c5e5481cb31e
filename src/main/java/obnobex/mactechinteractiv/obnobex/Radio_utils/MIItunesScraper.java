/*
 * Fetches a cover image for a search term on a new thread as soon as the object is built, and
 * hands the bitmap back on the main thread. The search asks for at most one result and decodes
 * that result's artworkUrl100 image. No result, any failure on that path, or an image that does
 * not decode all fall back to fallbackImageUrl. download is the single HTTP path, shared by the
 * search and both images through one static OkHttpClient.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Looks up a song's cover with the iTunes Search API, off the main thread. The cover is the first
 * result's artwork, else the fallback image, else null; onSuccess gets it once, on the main thread.
 */
public class MIItunesScraper {

    public interface ItuneCover {
        void onSuccess(Bitmap cover);
    }

    /**
     * One client serves all lookups, so its connection pool is shared rather than made per call.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public MIItunesScraper(String term, String entity, String fallbackImageUrl, ItuneCover callback) {
        // Bound to the main looper, so the callback lands on the main thread whichever thread
        // builds the scraper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap cover = null;
            try {
                // Both parts are URL-encoded, so a term with spaces or an ampersand stays a single
                // query value.
                String search = "http://itunes.apple.com/search?term=" + URLEncoder.encode(term, "UTF-8")
                        + "&entity=" + URLEncoder.encode(entity, "UTF-8") + "&limit=1";
                JSONArray results = new JSONObject(new String(download(search), StandardCharsets.UTF_8))
                        .getJSONArray("results");
                // An empty results array leaves cover null and moves on to the fallback.
                if (results.length() > 0) {
                    cover = bitmap(results.getJSONObject(0).getString("artworkUrl100"));
                }
            } catch (Exception e) {
                Log.w("MIItunesScraper", "no cover found for " + term, e);
            }
            // BitmapFactory.decodeByteArray gives null for data it cannot decode, which also leads
            // into this branch.
            if (cover == null && fallbackImageUrl != null) {
                try {
                    cover = bitmap(fallbackImageUrl);
                } catch (IOException e) {
                    Log.w("MIItunesScraper", "no fallback image " + fallbackImageUrl, e);
                }
            }
            // cover is reassigned above, so the lambda needs this final copy.
            Bitmap result = cover;
            // Posted with null when both the search and the fallback yield nothing, so the caller
            // hears back either way.
            mainHandler.post(() -> callback.onSuccess(result));
        }).start();
    }

    private static Bitmap bitmap(String url) throws IOException {
        byte[] data = download(url);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static byte[] download(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx answer becomes an IOException, which sends the search path to the fallback
            // and makes the fallback yield null.
            if (!response.isSuccessful()) {
                throw new IOException(url + " answered " + response.code());
            }
            // try-with-resources closes the response once the body has been read into memory.
            return response.body().bytes();
        }
    }
}
