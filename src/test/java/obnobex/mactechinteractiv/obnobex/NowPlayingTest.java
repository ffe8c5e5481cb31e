/*
 * Checks that the stream's song title and cover reach the main screen, the notification and the
 * media session, and how the cover is chosen. The first test runs the server over a temporary copy
 * of stubs/data so it can change a station image mid-test. The second test calls MIItunesScraper
 * directly. Images are told apart by the colour of their top-left pixel.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.ImageView;

import com.inmystream.radiox.R;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;

import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;

/** Job 6: the stream's title and its cover on the screen, the notification and the media session. */
public class NowPlayingTest extends AppTest {

    /**
     * The expected top-left pixels of the catalogue cover and of the green and red station images.
     */
    private static final int YELLOW = Color.rgb(240, 210, 40);
    private static final int GREEN = Color.rgb(40, 170, 70);
    private static final int RED = Color.rgb(210, 40, 40);

    @Test
    public void songTitleAndCoverShowEverywhere() throws Exception {
        Path data = Files.createTempDirectory("data");
        // Files.walk visits a folder before its contents, so each folder is copied empty before
        // its files land in it; the root maps onto the temp folder itself.
        try (var files = Files.walk(Path.of("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(Path.of("stubs/data").relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Restarts the server over the copy, so the overwrite below leaves stubs/data untouched.
        server.close();
        server = new StandInServer(data.toString());
        launch();

        // The catalogue has this title: its cover shows.
        tap(0);
        String title = "The Blue Notes - Morning Tide";
        // YELLOW is the catalogue's cover for this title, not the station's image.
        assertTrue(host.runUntil(() -> text(R.id.song).equals(title) && colour(cover()) == YELLOW, 20000));
        assertEquals(title, host.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MediaMetadataCompat metadata = new MediaControllerCompat(app,
                host.service().getMediaSession().getSessionToken()).getMetadata();
        assertEquals(title, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The session's artist is the station name.
        assertEquals("Blue FM", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(YELLOW, colour(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)));

        // It lacks this one: the station's image is the cover, fetched again every 10 s.
        tap(2);
        assertTrue(host.runUntil(() -> text(R.id.song).equals("Unknown Band - Field Recording")
                && colour(cover()) == GREEN, 20000));
        // Overwrites the green station image with the red one; the periodic refetch must then show
        // red within 15 s, which is longer than the 10 s period.
        Files.copy(data.resolve("stations/red.png"), data.resolve("stations/green.png"),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(host.runUntil(() -> colour(cover()) == RED, 15000));
    }

    @Test
    public void coverFallsBackToTheStationImageThenToNone() {
        // The term is not in the catalogue, so the cover is the fallback's image; a missing image
        // and no fallback both give null.
        assertEquals(GREEN, colour(lookUp("http://img.example/stations/green.png")));
        assertNull(lookUp("http://img.example/stations/none.png"));
        assertNull(lookUp(null));
    }

    private Bitmap lookUp(String fallbackImageUrl) {
        AtomicReference<Bitmap> cover = new AtomicReference<>();
        // A separate flag is needed because null is a valid cover and cannot mark that the
        // callback ran.
        AtomicReference<Boolean> called = new AtomicReference<>(false);
        new MIItunesScraper("Nobody - Nothing", "song", fallbackImageUrl, bitmap -> {
            cover.set(bitmap);
            called.set(true);
        });
        // The callback is posted to the main looper, which only runs while runUntil idles it.
        assertTrue(host.runUntil(called::get, 10000));
        return cover.get();
    }

    private Bitmap cover() {
        ImageView cover = host.current().findViewById(R.id.cover);
        // Null when the view has no drawable yet.
        return cover.getDrawable() == null ? null : ((BitmapDrawable) cover.getDrawable()).getBitmap();
    }

    private static int colour(Bitmap bitmap) {
        // 0 stands for no bitmap; none of the expected colours is 0, since each is opaque.
        return bitmap == null ? 0 : bitmap.getPixel(0, 0);
    }
}
