/*
 * Checks GETMinVersion.getMinimumVersion against three failure cases: no active network, a server
 * reply whose body has no version, and an HTTP 404. Each test calls ask. It registers a callback
 * that records that it ran and the Version it got, then waits for that callback. So every test
 * also asserts that the listener is answered with null, not left unanswered.
 */
package com.pelvania.inovacemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvania.inovacemini.network.MinVersionServer;
import com.pelvania.inovacemini.network.version.GETMinVersion;
import com.pelvania.inovacemini.network.version.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MinVersionTest {
    /**
     * Built anew for each test, since JUnit makes a new instance per test method;
     * getMinimumVersion gets it as its context.
     */
    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private boolean answered;
    private Version version;

    @Test
    public void withoutConnectionTheListenerGetsNullAndAToastSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the listener is still called, with null, and a toast reports the
        // missing connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ask();

        assertTrue(answered);
        assertNull(version);
        assertEquals("No Network Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBodyWithoutVersionGivesNull() throws Exception {
        // A 200 reply whose body holds only a status field still yields a null Version.
        askServer(200, Collections.singletonMap("status", "ok"));

        assertTrue(answered);
        assertNull(version);
    }

    @Test
    public void anHttpErrorShowsItsMessageAndGivesNull() throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("status", "404");
        body.put("message", "No such resource");
        askServer(404, body);

        assertTrue(answered);
        assertNull(version);
        // The toast is not the body's message field, "No such resource", so the shown text does
        // not come from that field.
        assertEquals("Resource not found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Stops the server in finally, so a failing or timed-out ask does not leave it running into
     * the next test.
     */
    private void askServer(int status, Object body) throws Exception {
        MinVersionServer server = TestSupport.startVersionServer(status, body);
        try {
            ask();
        } finally {
            server.stop();
        }
    }

    private void ask() {
        new GETMinVersion().getMinimumVersion(activity, v -> {
            answered = true;
            version = v;
        });
        // Waits until the callback has set answered; asserting earlier would read the untouched
        // field values of a request still in flight.
        TestSupport.idleUntil(() -> answered);
    }
}
