package com.selsatec.analytics.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;

/**
 * The README's example, run by `mvn test -Dtest=HostExample -Devents=FILE`: does the game's and
 * Android's part. Robolectric creates CustomApplication from the manifest; each line of the events
 * file ("appLabel JSON") is started on one EvaAnalyticsService, and the main looper then runs
 * until the plug-in's sends have been answered. The plug-in's log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ServiceHost host = new ServiceHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events", "examples/events.txt")))) {
            if (line.isBlank())
                continue;
            String[] labelAndEvent = line.split(" ", 2);
            host.start(labelAndEvent[0], labelAndEvent[1]);
            host.runPending();
        }
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000 && System.currentTimeMillis() < end) {
            OkHttpClient client = host.service().client;
            if (host.runPending() || client != null && client.dispatcher().runningCallsCount() > 0)
                quietSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
    }
}
