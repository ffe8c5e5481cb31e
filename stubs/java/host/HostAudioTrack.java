/*
 * Position advances from clock time measured between calls, only while playing, and never passes
 * the frames Robolectric counts.
 */
package host;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output. Robolectric's AudioTrack counts each written frame as
 * played at once, so a stream drains as fast as it arrives; this one plays the written frames at
 * the track's sample rate on the system clock, while the track is playing.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long played;
    private long lastMs = -1;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.elapsedRealtime();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && lastMs >= 0) {
            played += (now - lastMs) * track.getSampleRate() / 1000;
        }
        lastMs = now;
        played = Math.min(played, super.getPlaybackHeadPosition());
        return (int) played;
    }
}
