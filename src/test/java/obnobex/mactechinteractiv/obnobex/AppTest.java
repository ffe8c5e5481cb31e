/*
 * The base for the app's Robolectric tests. Before each test it clears the static singletons and
 * starts a fresh HTTP server over stubs/data and a fresh AndroidHost. After each test it destroys
 * any running RadioService and stops the server. Subclasses drive the app through the helpers
 * here, which push the main looper forward with host.runUntil and read views of whichever activity
 * is on top.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.inmystream.radiox.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import host.AndroidHost;
import obnobex.mactechinteractiv.obnobex.radio.RadioManager;
import obnobex.mactechinteractiv.obnobex.radio.RadioService;

/**
 * What the app's tests share: the stand-in server as the network and AndroidHost as the system.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInServer server;
    protected AndroidHost host;
    protected Activity splash;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps the app's classes between tests; each test starts as a new process.
        ReflectionHelpers.setStaticField(RadioManager.class, "instance", null);
        // A fresh default bus, so activities left over from earlier tests stay registered on the
        // old one and receive no posts.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // A relative path, so tests must run with the project folder as the working directory.
        server = new StandInServer("stubs/data");
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        // Destroys a service still alive at the end, so it does not outlast its test.
        if (host.service() != null) {
            host.service().onDestroy();
        }
        server.close();
    }

    /** Starts the app and waits for its station list. */
    protected MainActivity launch() {
        splash = host.launch();
        // Three rows is the size of the feed in stubs/data, as FeedTest checks; waiting for the
        // rows, not just the activity, means they are laid out and ready for tap.
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && list().getChildCount() == 3, 20000));
        return (MainActivity) host.current();
    }

    protected RecyclerView list() {
        return host.current().findViewById(R.id.list);
    }

    protected void tap(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so tap needs
        // the row to be on screen.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    protected String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    /** Waits until the main screen's view shows the text. */
    protected void awaitText(int id, String expected) {
        assertTrue("waiting for " + expected + ", shown: " + text(id),
                host.runUntil(() -> text(id).equals(expected), 20000));
    }

    protected void awaitStatus(String status) {
        awaitText(R.id.status, status);
    }

    protected void send(String action) {
        // The intent is only queued here; the host hands it to RadioService on its next step, so a
        // wait must follow.
        app.startService(new Intent(app, RadioService.class).setAction(action));
    }
}
