/*
 * Checks connectivity, then loads the station list from an XML feed on a background thread and
 * resolves any .m3u playlist links to the stream address they hold. With no active network it
 * shows a dialog that can't be cancelled, and its only button closes the activity, so nothing is
 * loaded. After loading, the list goes into the RSSFeedUtils singleton. The feed reaches
 * MainActivity both as an intent extra and through AppConst.RSS_FEED, and then the splash
 * finishes.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.inmystream.radiox.R;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.RSSFeedUtils;
import obnobex.mactechinteractiv.obnobex.Utils.AppConst;

public class MISplashActivity extends Activity {

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * only after the background work returns.
     */
    RSSFeed feed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // All three checks must pass; a null NetworkInfo means there is no active network.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            new AsyncLoadXMLFeed().execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Unable to reach server, \nPlease check your connectivity.").setTitle("Sample Station").setCancelable(false)
                    .setPositiveButton("Exit",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MISplashActivity.this.finish();
                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The fetch and parse run here, off the main thread, because Android rejects network
            // calls made on it.
            DOMParser parser = new DOMParser();
            feed = parser.parseXml("http://feeds.example/app/station/android.xml");
            ArrayList<RSSItem> radioStationLst = feed.getRssItems();
            if (radioStationLst != null && radioStationLst.size() > 0) {
                OkHttpClient client = new OkHttpClient();
                // Resolve .m3u playlist links to the stream URL they contain
                for (int i = 0; i < radioStationLst.size(); i++) {
                    String radioStreamUrl = radioStationLst.get(i).getRadioStreamUrl();
                    // Other URLs are kept as given. The playlist's first line that is not a comment
                    // becomes the new URL; a failed response or an IOException leaves the .m3u
                    // link in place.
                    if (radioStreamUrl.endsWith(".m3u")) {
                        Request request = new Request.Builder().url(radioStreamUrl).build();
                        try (Response response = client.newCall(request).execute()) {
                            if (response.isSuccessful()) {
                                String url = response.body().string().replaceAll("(?m)^\\s*#.*", "").trim().split("\\s+")[0];
                                radioStationLst.get(i).setRadioStreamUrl(url);
                                Log.d("RadioApp", "... " + i + ". " + radioStationLst.get(i).getRadioName() + ", " + radioStationLst.get(i).getRadioStreamUrl());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Stored even when the list is null or empty, so readers of the singleton meet both
            // cases.
            RSSFeedUtils.getInstance().setRssFeedArrayList(radioStationLst);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Bundle extras = new Bundle();
            // The feed travels as a Serializable extra and is also kept in AppConst.RSS_FEED for
            // code that reads the static.
            extras.putSerializable("feed", feed);

            AppConst.RSS_FEED = feed;

            Intent intent = new Intent(MISplashActivity.this, MainActivity.class);
            intent.putExtras(extras);

            MISplashActivity.this.startActivity(intent);
            // Finishing takes the splash off the back stack, so pressing Back in MainActivity does
            // not return here.
            MISplashActivity.this.finish();
        }
    }
}
