/*
 * Checks that an uncaught exception on a background thread becomes a crashlog event, at level
 * error, sent through a service Intent carrying the game's label, and is then still passed to the
 * handler that was installed before the application's onCreate.
 */
package com.selsatec.analytics.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    @Test
    public void uncaughtExceptionIsSentAsCrashlogAndHandedToThePreviousHandler() throws Exception {
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Set before onCreate, this recording handler is the previous handler that the crash must
        // be passed on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        app.exceptionHandler = null;
        app.onCreate();

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // The uncaught handler runs on the dying thread before it ends, so once join returns, both
        // the report and the hand-on have already happened.
        crashing.join();

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(BuildConfig.app, sent.getStringExtra("appLabel"));
        JSONObject event = new JSONObject(sent.getStringExtra("stringJsonEvent"));
        assertEquals("crashlog", event.getString("event"));
        assertEquals("error", event.getString("text1"));
        // text2 holds the printed stack trace, whose first line contains the exception class and
        // its message.
        assertTrue(event.getString("text2").contains("IllegalStateException: boom"));
        assertEquals(1, handedOn.size());
    }
}
