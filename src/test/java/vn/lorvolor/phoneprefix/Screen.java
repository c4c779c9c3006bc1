/*
 * Helpers for the Robolectric tests. servers() writes system properties that name the server
 * addresses. stub() launches the stub HTTP server in a separate JVM once per test run and
 * remembers its address. start() builds MainActivity through Robolectric's setup(), and find()
 * searches a view tree for a text or hint. idle() and waitFor() drain the main looper so that
 * results posted by background work can be observed. A test usually sets the servers, starts the
 * activity, then clicks and waits.
 */
package vn.lorvolor.phoneprefix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the app as the launcher does, finds views by text or hint, and waits. */
final class Screen {
    static final String NO_SERVER = "http://localhost:1";
    private static String stubAddress;

    private Screen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Points the app's three server settings at address.
    static void servers(String address) {
        for (String name : new String[]{"backend", "server", "geocoder"}) System.setProperty("phoneprefix." + name, address);
    }

    // stubs/StubServer.java, started once for the whole run.
    static synchronized String stub() throws Exception {
        if (stubAddress == null) {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            stubAddress = line.substring(line.indexOf("http://"));
        }
        return stubAddress;
    }

    static MainActivity start() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, String text) {
        // A view matches on its text or its hint, and a null hint compares as the string "null".
        // The search is depth-first with the root checked first, and it returns the first match or
        // null.
        if (root instanceof TextView && (text.equals(((TextView) root).getText().toString()) || text.equals(String.valueOf(((TextView) root).getHint())))) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                View found = find(((ViewGroup) root).getChildAt(index), text);
                if (found != null) return (T) found;
            }
        }
        return null;
    }

    static <T extends View> T find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static void click(Activity activity, String text) {
        // If no view shows the text, find returns null and this call throws NullPointerException.
        find(activity, text).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until background work has posted what the condition waits for.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 attempts with a 20 ms sleep give about 10 s of sleeping before the test fails, plus
        // the time spent idling.
        for (int attempt = 0; attempt < 500; attempt++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }
}
