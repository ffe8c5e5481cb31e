/*
 * Shows the stations as a tappable list, along with the playback status, song title and cover that
 * arrive as EventBus events. onCreate takes the stations from the Intent's feed or, failing that,
 * from the process-wide AppConst feed. It then builds the RecyclerView with a click handler that
 * passes the tapped station's name, stream URL and image URL to RadioManager, registers for events
 * and binds through RadioManager. onDestroy undoes the binding and then the registration. In
 * between, posted Strings go to onStatus and posted Pairs go to onNowPlaying.
 */
package obnobex.mactechinteractiv.obnobex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.inmystream.radiox.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSFeed;
import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSItem;
import obnobex.mactechinteractiv.obnobex.RecyclerView.RadioAdapter;
import obnobex.mactechinteractiv.obnobex.RecyclerView.onItemClickListener;
import obnobex.mactechinteractiv.obnobex.Utils.AppConst;
import obnobex.mactechinteractiv.obnobex.radio.RadioManager;

/**
 * The station list and what is playing. A tap on a station plays or pauses it through
 * RadioService, and the service's EventBus posts show here.
 */
public class MainActivity extends Activity {

    /**
     * Found once in onCreate and written only by the event handlers, which can run only after
     * registration.
     */
    private TextView status;
    private TextView song;
    private ImageView cover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        status = findViewById(R.id.status);
        song = findViewById(R.id.song);
        cover = findViewById(R.id.cover);

        // Opened from the notification there is no extra: the splash's feed is still loaded.
        RSSFeed feed = (RSSFeed) getIntent().getSerializableExtra("feed");
        // If neither the extra nor AppConst.RSS_FEED is set, getRssItems is called on null and
        // onCreate throws, so AppConst.RSS_FEED must be set before this screen opens without the
        // extra.
        ArrayList<RSSItem> stations = (feed != null ? feed : AppConst.RSS_FEED).getRssItems();

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RadioAdapter(this, stations, new onItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter is backed by this same list instance, so the adapter position
                // indexes it directly.
                RSSItem station = stations.get(position);
                RadioManager.with(MainActivity.this).playOrPause(station.getRadioName(),
                        station.getRadioStreamUrl(), station.getRadioThumbnailUrl());
            }
        }));

        // Registration comes after the views are looked up, because the handlers write to them.
        EventBus.getDefault().register(this);
        RadioManager.with(this).bind();
    }

    @Override
    protected void onDestroy() {
        // Reverses onCreate's order; unregistering matters because the default bus would otherwise
        // keep this destroyed activity as a subscriber.
        RadioManager.with(this).unbind();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ThreadMode.MAIN moves a post made on another thread to the main thread, which the TextView
     * needs; EventBus matches by the event's class, so every String posted to the default bus
     * lands here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatus(String playbackStatus) {
        status.setText(playbackStatus);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNowPlaying(Pair<String, Bitmap> nowPlaying) {
        song.setText(nowPlaying.first);
        cover.setImageBitmap(nowPlaying.second);
    }
}
