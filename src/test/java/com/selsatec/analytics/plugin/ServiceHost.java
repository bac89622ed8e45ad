package com.selsatec.analytics.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Plays the game's and Android's part: starts intents on one EvaAnalyticsService, hands it the
 * intents that the plug-in starts itself, and runs the main looper.
 */
class ServiceHost {

    final ServiceController<EvaAnalyticsService> controller = Robolectric.buildService(EvaAnalyticsService.class).create();
    private int startId;

    EvaAnalyticsService service() {
        return controller.get();
    }

    void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** A start with the label and, unless json is null, one event. */
    void start(String appLabel, String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvaAnalyticsService.class).putExtra("appLabel", appLabel);
        if (json != null)
            intent.putExtra("stringJsonEvent", json);
        start(intent);
    }

    /** Runs the work posted to the main looper and the plug-in's own starts; says whether any ran. */
    boolean runPending() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean ran = !looper.isIdle();
        looper.idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
            ran = true;
        }
        return ran;
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runPending();
            Thread.sleep(20);
        }
    }
}
