/*
 * Sessions and metadata sit in static maps keyed by token and are cleared by reset. Here
 * setMetadata only stores the value, so no MediaController.Callback hears of the change as it
 * would on Android.
 */
package host;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for Android's media-session service: it knows each session and its
 * metadata by its token, so that HostTransportControls can hand a controller's commands to that
 * session and HostMediaController can read its metadata.
 */
@Implements(MediaSession.class)
public class HostMediaSession extends ShadowMediaSession {

    static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
    static final Map<MediaSession.Token, MediaMetadata> metadata = new HashMap<>();

    @RealObject
    private MediaSession session;

    @Implementation
    protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
        Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
        sessions.put(session.getSessionToken(), session);
    }

    @Implementation
    protected void setMetadata(MediaMetadata sessionMetadata) {
        metadata.put(session.getSessionToken(), sessionMetadata);
    }

    @Resetter
    public static void reset() {
        ShadowMediaSession.reset();
        sessions.clear();
        metadata.clear();
    }
}
