/*
 * Plays the Android system's part for Robolectric: it starts activities and RadioService from the
 * queues the app fills, and advances the main looper in real-time steps of STEP_MS.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import obnobex.mactechinteractiv.obnobex.radio.RadioService;

/**
 * Stand-in for the Android system's part that Robolectric leaves to its caller. It creates the
 * app's content providers; grants the phone-state permission; launches the app as the launcher does, and each activity that the app
 * starts; runs RadioService when the app starts or binds it (onCreate, onBind and the connection,
 * onStartCommand for each started intent, onUnbind when the last client goes, onDestroy once
 * nothing is bound and it was never started or has stopped itself); destroys finished activities;
 * tells which notification shows; delivers audio-focus changes; and lets time pass on the main
 * looper in step with the real time in which the app's own threads work.
 */
public class AndroidHost {

    private static final long STEP_MS = 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ComponentName radioService = new ComponentName(app, RadioService.class);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<ServiceConnection> connections = new HashSet<>();
    private ServiceController<RadioService> service;
    private int startId;
    private boolean started;

    public AndroidHost() throws Exception {
        // Android creates the app's content providers when its process starts.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }
        // Robolectric would connect the app to a null binder; the host connects the real one.
        shadowApp.declareComponentUnbindable(radioService);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        Mp3Decoder.install();
        // The device's user has granted the phone-state permission that the app declares.
        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Starts the app as the launcher does; gives the launched activity. */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return activities.get(activities.size() - 1).get();
    }

    /** The activity on top, or null when none is left. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** The running RadioService, or null. */
    public RadioService service() {
        return service == null ? null : service.get();
    }

    /** The notification that shows, or null. */
    public Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .findFirst().orElse(null);
    }

    /**
     * Another app takes audio focus (a loss) or gives it back (a gain): the change goes to the
     * focus holder that has not abandoned its request, and to RadioService, whose AudioFocusRequest
     * names it as the app's listener.
     */
    public void audioFocus(int change) {
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        ShadowAudioManager.AudioFocusRequest holder = audio.getLastAudioFocusRequest();
        if (holder != null && holder.audioFocusRequest != audio.getLastAbandonedAudioFocusRequest()
                && holder.listener != service()) {
            holder.listener.onAudioFocusChange(change);
        }
        if (service() != null) {
            // Android tells only the current focus holder; here RadioService gets every change,
            // even without a live focus request.
            service().onAudioFocusChange(change);
        }
    }

    /** Lets the app run for the given time. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets the app run until the condition holds or the time is up; tells whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            deliver();
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            start(intent);
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (radioService.equals(intent.getComponent())) {
                create().get().onStartCommand(intent, 0, ++startId);
                started = true;
            }
        }
        List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
        for (ServiceConnection connection : bound) {
            if (connections.add(connection)) {
                // Android calls onBind once and hands its IBinder to every later client; here each
                // new connection gets a fresh onBind call.
                connection.onServiceConnected(radioService, create().get().onBind(serviceIntent()));
            }
        }
        if (connections.retainAll(bound) && connections.isEmpty() && service != null) {
            service.get().onUnbind(serviceIntent());
        }
        if (service != null && connections.isEmpty() && (!started || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            started = false;
        }
        activities.removeIf(controller -> {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                return true;
            }
            return false;
        });
    }

    private void start(Intent intent) {
        Activity top = current();
        // Only FLAG_ACTIVITY_SINGLE_TOP is honoured; other launch flags, which Android acts on,
        // are ignored here.
        if (top != null && top.getComponentName().equals(intent.getComponent())
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            for (ActivityController<? extends Activity> controller : activities) {
                if (controller.get() == top) {
                    controller.newIntent(intent);
                }
            }
            return;
        }
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The activity below is not paused or stopped here, unlike Android, which pauses it
            // when a new one starts on top.
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ServiceController<RadioService> create() {
        if (service == null) {
            service = Robolectric.buildService(RadioService.class, serviceIntent()).create();
        }
        return service;
    }

    private Intent serviceIntent() {
        return new Intent().setComponent(radioService);
    }
}
