/*
 * main runs the one test through JUnit, prints every failure's trace, and exits with 1 unless all
 * passed. The test boots the app through AndroidHost and runs it until the launcher finishes or a
 * dialog appears, then a little longer. It then loops over input lines, echoing each after "> ",
 * acting on it and running the app for 1000 ms, or for the seconds given after wait, before a
 * fresh printout. End of input or quit stops the loop. A RuntimeException from an action prints as
 * "cannot:", while a checked one, such as a failed file write for shot, ends the test.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import obnobex.mactechinteractiv.obnobex.radio.RadioService;

/**
 * The app's start under Robolectric, its host here (./run starts the stand-in server, then this).
 * AndroidHost does the system's part; this does the user's: it reads actions from standard input,
 * one a line, and after each prints what the screen shows, the notification and any dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;

    @Test
    public void start() throws Exception {
        host = new AndroidHost();
        if (Boolean.getBoolean("offline")) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        Activity launcher = host.launch();
        host.runUntil(() -> launcher.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        host.run(500);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            System.out.println("> " + line.trim());
            try {
                act(words);
            } catch (RuntimeException e) {
                System.out.println("cannot: " + e);
            }
            host.run(words[0].equals("wait") ? (long) (Double.parseDouble(words[1]) * 1000) : 1000);
            print();
        }
    }

    private void act(String[] words) throws Exception {
        Activity activity = host.current();
        switch (words[0]) {
            case "tap":
                RecyclerView list = find(activity.findViewById(android.R.id.content), RecyclerView.class);
                list.findViewHolderForAdapterPosition(Integer.parseInt(words[1]) - 1).itemView.performClick();
                break;
            case "down":
            case "up":
                int code = words[0].equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "play":
            case "pause":
            case "stop":
            case "next":
            case "prev":
                String action = words[0].equals("prev") ? "PREVIOUS" : words[0].toUpperCase();
                app.startService(new Intent(app, RadioService.class)
                        .setAction(RadioService.class.getField("ACTION_" + action).get(null).toString()));
                break;
            case "notification":
                host.notification().contentIntent.send();
                break;
            case "call":
            case "hangup":
                shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(words[0].equals("call")
                        ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE);
                break;
            case "focus-loss":
                host.audioFocus(AudioManager.AUDIOFOCUS_LOSS);
                break;
            case "focus-gain":
                host.audioFocus(AudioManager.AUDIOFOCUS_GAIN);
                break;
            case "unplug":
                app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                break;
            case "resume":
                app.sendBroadcast(new Intent("com.inmystream.RADIO_RESUME"));
                break;
            case "exit":
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                break;
            case "shot":
                View screen = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new android.graphics.Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                System.out.println("unknown action: " + words[0]);
        }
    }

    private void print() {
        Activity activity = host.current();
        System.out.println("screen: " + (activity == null ? "none" : activity.getLocalClassName()));
        if (activity != null) {
            describe(activity.findViewById(android.R.id.content), "  ");
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  button: " + button.getText());
                }
            }
        }
        Notification notification = host.notification();
        System.out.println("notification: " + (notification == null ? "none"
                : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** Each view that has an id, with its text or whether it shows an image; the rows of a list. */
    private void describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getParent() instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view.getParent();
            System.out.println(indent + "row " + (list.getChildAdapterPosition(view) + 1) + ": "
                    + find(view, TextView.class).getText()
                    + (find(view, ImageView.class).getDrawable() != null ? ", thumbnail loaded" : ", no thumbnail")
                    + (view.isSelected() ? ", highlighted" : ""));
            return;
        }
        // A view without an id prints nothing itself, but its children are still walked.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : null;
        if (name != null && view instanceof TextView) {
            System.out.println(indent + name + ((TextView) view).getText());
        } else if (name != null && view instanceof ImageView) {
            System.out.println(indent + name + (((ImageView) view).getDrawable() != null ? "image shown" : "no image"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
