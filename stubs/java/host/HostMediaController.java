/*
 * Metadata comes from the session's last setMetadata, null if none.
 */
package host;

import android.media.MediaMetadata;
import android.media.session.MediaController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

/**
 * Part of the stand-in for Android's media-session service: a controller reads the metadata that
 * its session last set.
 */
@Implements(MediaController.class)
public class HostMediaController extends ShadowMediaController {

    @RealObject
    private MediaController controller;

    @Override
    @Implementation
    protected MediaMetadata getMetadata() {
        return HostMediaSession.metadata.get(controller.getSessionToken());
    }
}
