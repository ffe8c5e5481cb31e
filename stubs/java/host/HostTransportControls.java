/*
 * Each command reaches its controller through the inner-class outer reference, then its session by
 * token. It calls that session's dispatch method with this app's own package, pid and uid as
 * caller, and a controller whose session was not built here gets nothing.
 */
package host;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's media-session service, which Robolectric lacks: besides recording each
 * command, as Robolectric does, it hands it to the callback of the session that the controller
 * names, on that callback's handler.
 */
@Implements(MediaController.TransportControls.class)
public class HostTransportControls extends ShadowTransportControls {

    @Implementation
    protected void prepare() {
        dispatch("dispatchPrepare");
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        dispatch("dispatchPlay");
    }

    @Override
    @Implementation
    protected void pause() {
        super.pause();
        dispatch("dispatchPause");
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        dispatch("dispatchStop");
    }

    @Override
    @Implementation
    protected void skipToNext() {
        super.skipToNext();
        dispatch("dispatchNext");
    }

    @Override
    @Implementation
    protected void skipToPrevious() {
        super.skipToPrevious();
        dispatch("dispatchPrevious");
    }

    private void dispatch(String method) {
        MediaController controller = ReflectionHelpers.getField(realTransportControls, "this$0");
        MediaSession session = HostMediaSession.sessions.get(controller.getSessionToken());
        if (session != null) {
            MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
            ReflectionHelpers.callInstanceMethod(session, method,
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller));
        }
    }
}
