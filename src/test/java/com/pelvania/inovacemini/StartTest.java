/*
 * Tests where LauncherActivity leads. A first launch runs the onboarding pages, restarts the
 * launcher and clears the first-launch flag. Onboarding opened on a later page restarts the
 * launcher exactly once. In a later launch, the launcher fetches the minimum version from a
 * MinVersionServer and either opens HomeActivity or shows the update layout. launchWithMinimum
 * prepares that later launch and waits for either outcome.
 */
package com.pelvania.inovacemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelvania.inovacemini.activity.HomeActivity;
import com.pelvania.inovacemini.activity.LauncherActivity;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.fragments.splash.SplashFragment;
import com.pelvania.inovacemini.network.MinVersionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsOnboardingThenStartsLauncherAgain() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // 22 seconds of looper time cover the timers of all onboarding pages, which StartExample
        // spends 21 s on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // Finishing onboarding records that the first launch is over.
        assertFalse(SharedPrefManager.isLaunchedFirstTime());
    }

    @Test
    public void onboardingOpenedOnALaterPageStartsTheLauncherOnce() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        SplashFragment splash = new SplashFragment();
        // The page is chosen before the fragment is attached, so onboarding begins on the second
        // page.
        splash.selectPage(1);
        // commitNow swaps the fragment in synchronously, before the looper is advanced.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.launcher_fragment_container, splash).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Started intents are consumed in order, so null shows the launcher was not started a
        // second time.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterLaunchOpensHomeForACurrentVersion() throws Exception {
        // A minimum equal to 1.6 must count as current and lead to HomeActivity.
        LauncherActivity activity = launchWithMinimum("1.6");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterLaunchStopsAtUpdatePromptForANewerMinimum() throws Exception {
        // A newer minimum of 1.7 must leave the launcher open with its update layout visible.
        LauncherActivity activity = launchWithMinimum("1.7");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcher_update_layout).getVisibility());
        assertFalse(activity.isFinishing());
    }

    private LauncherActivity launchWithMinimum(String minimum) throws Exception {
        // The server answers status 200 with the body version → TipsoiMiniAndroid → minimum.
        MinVersionServer server = TestSupport.startVersionServer(200, Collections.singletonMap("version",
                Collections.singletonMap("TipsoiMiniAndroid", minimum)));
        try {
            SharedPrefManager.initialize(RuntimeEnvironment.getApplication());
            // Marks the launch as a later one, so the launcher goes to the version check instead
            // of onboarding.
            SharedPrefManager.setTheAppLaunchedFirstTime();
            LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // idleUntil polls about ten seconds, 500 rounds of 20 ms, for either outcome: a
            // started activity or the visible update layout.
            TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                    || activity.findViewById(R.id.launcher_update_layout).getVisibility() == View.VISIBLE);
            return activity;
        } finally {
            // The server is stopped even if setup or waiting throws; the activity has already
            // reached its outcome.
            server.stop();
        }
    }
}
