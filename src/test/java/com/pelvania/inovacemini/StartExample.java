/*
 * Drives the app's start under Robolectric against a MinVersionServer that reports a minimum of
 * 1.6 for TipsoiMiniAndroid. It advances the main looper by fixed times through three onboarding
 * pages, then follows each activity the current one starts. It prints the shown texts of each
 * screen it reaches. No assertions are made: a screen that fails to appear surfaces as an
 * exception in next.
 */
package com.pelvania.inovacemini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvania.inovacemini.activity.LauncherActivity;
import com.pelvania.inovacemini.network.MinVersionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/**
 * The start example, kept out of the normal test run (README): starts the app under Robolectric
 * with the version stand-in on loopback and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MinVersionServer server = new MinVersionServer(200, Collections.singletonMap("version",
                Collections.singletonMap("TipsoiMiniAndroid", "1.6")));
        System.setProperty("inovacemini.minVersionUrl", server.getUrl());

        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Each page gets 1600 ms before printing and 5400 ms after, 7000 ms in all, or 21 s for
        // three pages.
        for (int page = 0; page < 3; page++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            print(activity, "onboarding page " + (page + 1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5400));
        }
        // After onboarding, the launcher starts itself again, as StartTest checks. This second
        // instance runs the version check.
        activity = next(activity);
        print(activity, "version check");
        final Activity launcher = activity;
        // The version answer arrives asynchronously, so the looper is polled until the launcher
        // starts its next activity. StartTest expects HomeActivity for a minimum of 1.6.
        TestSupport.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        activity = next(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print(activity, "home");
        server.stop();
    }

    /**
     * idle() first lets posted startActivity calls run. getNextStartedActivity consumes the
     * intent, and the same intent is passed to the built activity so its extras reach it.
     */
    private static Activity next(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<? extends Activity>) classOf(intent), intent).setup().get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns an unknown target class into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    private static void print(Activity activity, String step) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + step + ")");
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk. A view that is not shown ends the walk for its whole subtree, and empty
     * TextViews are skipped. Buttons are TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
