/*
 * Drives the main screen end to end through the running service. It covers the list's rows and
 * D-pad highlight, tapping to play, pause and switch, the service's control intents, and
 * interruptions from phone calls, audio focus and noisy output. It also covers when the service
 * lives or dies. Status is read as the text MainActivity shows, which is the string the service
 * posts. serviceRules alone builds RadioService without the host and calls its player callback
 * directly to check how player states map to statuses.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.inmystream.radiox.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephonyManager;

import obnobex.mactechinteractiv.obnobex.radio.RadioService;

/** Jobs 3, 4, 5, 7 and 8: the station list, playback, its controls, interruptions, service life. */
public class MainScreenTest extends AppTest {

    /**
     * The raw status strings that the service posts and the status view shows.
     */
    private static final String PLAYING = "PlaybackStatus_PLAYING";
    private static final String PAUSED = "PlaybackStatus_PAUSED";

    @Test
    public void listShowsEveryStationAndMovesTheHighlight() {
        launch();
        String[] names = {"Blue FM", "Red Radio", "Green Wave"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        // Thumbnails load in the background, so the test waits until rows 0 and 2 have a drawable.
        assertTrue(host.runUntil(() -> ((ImageView) row(0).findViewById(R.id.thumb)).getDrawable() != null
                && ((ImageView) row(2).findViewById(R.id.thumb)).getDrawable() != null, 10000));

        tap(1);
        // Tapping a row also highlights it, and the D-pad moves the highlight on from there.
        assertEquals(1, highlighted());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, highlighted());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The highlight stops at the last row instead of wrapping; three presses up from row 2 end
        // at row 0 in the same way.
        assertEquals(2, highlighted());
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, highlighted());
    }

    @Test
    public void tapPlaysPausesAndSwitchesStations() throws Exception {
        launch();
        tap(0);
        awaitStatus(PLAYING);
        assertEquals("Sample Station", host.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(host.notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        // Tapping the playing row again pauses it; tapping another row plays that one instead.
        tap(0);
        awaitStatus(PAUSED);
        tap(2);
        awaitStatus(PLAYING);
        awaitText(R.id.song, "Unknown Band - Field Recording");

        // Back closes the only activity while the stream goes on, and the notification's content
        // intent must bring MainActivity back with all three stations.
        host.current().onBackPressed();
        host.run(500);
        assertNull(host.current());
        host.notification().contentIntent.send();
        host.run(500);
        assertTrue(host.current() instanceof MainActivity);
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void serviceIntentsControlPlayback() {
        launch();
        tap(0);
        awaitStatus(PLAYING);
        send(RadioService.ACTION_PAUSE);
        awaitStatus(PAUSED);
        send(RadioService.ACTION_PLAY);
        awaitStatus(PLAYING);
        // A pause soon after resuming holds past the resume's 3 s check.
        send(RadioService.ACTION_PAUSE);
        awaitStatus(PAUSED);
        // The wait covers the 3 s after resuming; the status must still read paused once it has
        // passed.
        host.run(3500);
        assertEquals(PAUSED, text(R.id.status));
        // Playback is on index 0: NEXT goes to index 1, PREVIOUS goes back to 0, and PREVIOUS
        // again wraps to index 2, each checked by the song its stream carries.
        send(RadioService.ACTION_NEXT);
        awaitText(R.id.song, "Crimson Lake - Embers");
        send(RadioService.ACTION_PREVIOUS);
        awaitText(R.id.song, "The Blue Notes - Morning Tide");
        send(RadioService.ACTION_PREVIOUS);
        awaitText(R.id.song, "Unknown Band - Field Recording");
        send(RadioService.ACTION_STOP);
        // STOP must remove the notification.
        assertTrue(host.runUntil(() -> host.notification() == null, 5000));
    }

    @Test
    public void interruptionsPauseAndResume() {
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        launch();
        tap(0);
        awaitStatus(PLAYING);
        // setCallState notifies the listeners registered with the telephony manager; ringing must
        // pause and idle must resume.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        awaitStatus(PAUSED);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        awaitStatus(PLAYING);
        // Focus changes reach the service through AndroidHost, which hands them on directly.
        host.audioFocus(AudioManager.AUDIOFOCUS_LOSS);
        awaitStatus(PAUSED);
        host.audioFocus(AudioManager.AUDIOFOCUS_GAIN);
        awaitStatus(PLAYING);
        // A noisy-output broadcast pauses, and the app's own resume broadcast plays again.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitStatus(PAUSED);
        app.sendBroadcast(new Intent("com.inmystream.RADIO_RESUME"));
        awaitStatus(PLAYING);

        // A call that ends after the service has gone reaches nothing.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        awaitStatus(PAUSED);
        send(RadioService.ACTION_STOP);
        awaitStatus("PlaybackStatus_IDLE");
        // Kept so the old instance can still be checked after the host drops it.
        RadioService gone = host.service();
        host.current().onBackPressed();
        host.run(500);
        assertNull(host.service());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Allows time for any resume that the idle state might trigger; the destroyed service must
        // not have created a new player.
        host.run(2500);
        assertNull(gone.exoPlayer);
    }

    @Test
    public void playingStreamOutlivesTheActivityAndAnIdleServiceStops() {
        launch();
        // The activity's bind alone creates the service; with nothing playing, closing the
        // activity unbinds it and the service ends.
        assertNotNull(host.service());
        host.current().onBackPressed();
        host.run(500);
        assertNull(host.service());

        launch();
        tap(0);
        awaitStatus(PLAYING);
        host.current().onBackPressed();
        // Under the host's rules the service survives the last unbind only when it was started and
        // has not stopped itself, which playback must ensure.
        host.run(2000);
        assertNull(host.current());
        assertTrue(host.service().isPlaying());
    }

    @Test
    public void serviceRules() {
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        // A null intent and an intent with no action both return START_NOT_STICKY and leave the
        // service idle with no notification.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 2));
        assertEquals("PlaybackStatus_IDLE", service.getStatus());
        assertNull(host.notification());

        // Player states map as follows: BUFFERING gives LOADING; READY gives PLAYING or PAUSED
        // depending on playWhenReady; ENDED gives STOPPED and IDLE gives IDLE with playWhenReady
        // true.
        service.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        assertEquals("PlaybackStatus_LOADING", service.getStatus());
        service.onPlayerStateChanged(true, Player.STATE_READY);
        assertEquals(PLAYING, service.getStatus());
        assertTrue(service.isPlaying());
        service.onPlayerStateChanged(false, Player.STATE_READY);
        assertEquals(PAUSED, service.getStatus());
        assertFalse(service.isPlaying());
        service.onPlayerStateChanged(true, Player.STATE_ENDED);
        assertEquals("PlaybackStatus_STOPPED", service.getStatus());
        service.onPlayerStateChanged(true, Player.STATE_IDLE);
        assertEquals("PlaybackStatus_IDLE", service.getStatus());
        service.onDestroy();
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private int highlighted() {
        // Lets the selection change settle on the looper before reading it; returns -1 when no row
        // is selected.
        host.run(100);
        for (int i = 0; i < 3; i++) {
            if (row(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A down then an up, as a real key press sends.
     */
    private void key(int code) {
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
