/*
 * Robolectric tests of EvaAnalyticsService driven through ServiceHost, which starts it with a
 * label and an optional event JSON. Connectivity is switched by putting the shadowed active
 * network back or setting it to null. Results are checked in Recorder's list of received JSON
 * requests, in the service's queues map and in the eva_analytics storage folder. Requests are
 * awaited by index, so a test expecting several sends reads them in the order they arrive. Offline
 * starts leave events in memory and on disk, and later label-only starts while online send them.
 */
package com.selsatec.analytics.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.selsatec.analytics.plugin.tools.SettingsDAO;
import com.selsatec.analytics.plugin.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class EvaAnalyticsServiceTest {

    private Application app;
    private Recorder collector;
    private ServiceHost host;
    private File storage;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        collector = new Recorder();
        host = new ServiceHost();
        // This is the same path Utils builds, so tests can read exceptions.json and old-layout
        // files directly.
        storage = new File(Utils.getSDCardCachePath(app), "eva_analytics");
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original active network is kept so that setOnline can restore it after setting null.
        network = connectivity.getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private static String event(String name) {
        return "{\"event\":\"" + name + "\"}";
    }

    private void setOnline(boolean online) {
        // A null active network makes Utils.checkNetwork return false.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    private JSONObject awaitRequest(int index) throws Exception {
        // The index is zero-based, so awaitRequest(1) waits until a second request has arrived.
        host.await(() -> collector.requests.size() > index);
        return collector.requests.get(index);
    }

    private static int lastSessionCount(ServiceHost host) throws Exception {
        Object[] queued = host.service().queues.get("game").toArray();
        // Reads session_count from the last queued event, which shows the value the service
        // assigned to the most recent event.
        return new JSONObject((String) queued[queued.length - 1]).getInt("session_count");
    }

    private static int lineCount(File file) {
        try {
            return Files.readAllLines(file.toPath()).size();
        } catch (IOException e) {
            // Returns -1 for a missing file, so await conditions such as == 2 stay false until the
            // file exists.
            return -1;
        }
    }

    @Test
    public void sendsEnrichedRunEventWithBaseFieldsOnline() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new SettingsDAO(app).updateSetting("install_referrer", "utm_source=shop");

        host.start("game", event("run"));

        JSONObject sent = awaitRequest(0);
        assertEquals("/in", sent.getString("path"));
        assertEquals("run", sent.getString("event"));
        assertEquals("game", sent.getString("app"));
        // On a fresh install the first run event is session 1, and the field is sent as a string.
        assertEquals("1", sent.getString("session_count"));
        assertEquals("1", sent.getString("device_network"));
        assertTrue(sent.getString("event_value").matches("[01]"));
        assertEquals("1", sent.getString("value2"));
        assertEquals("utm_source=shop", sent.getString("text3"));
        assertTrue(Math.abs(System.currentTimeMillis() - sent.getLong("client_event_time")) < 60000);
        assertEquals("dev-android-0.2", sent.getString("tracker_version"));
        assertEquals("true", sent.getString("session_timeout"));
        assertEquals("1200", sent.getString("session_timeout_value"));
        assertEquals(Locale.getDefault().getLanguage(), sent.getString("device_language"));
        assertTrue(sent.getString("screen_resolution").matches("\\d+x\\d+"));
        assertEquals("android", sent.getString("os_name"));
        assertEquals(Build.VERSION.RELEASE, sent.getString("os_version"));
        assertEquals(Build.MANUFACTURER, sent.getString("device_manufacturer"));
        assertEquals(Build.MODEL, sent.getString("device_model"));
        assertEquals("phone", sent.getString("device_type"));
        assertFalse(sent.has("idfv_gadid"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletIsStoredAsTabletDeviceType() {
        setOnline(false);
        host.start("game", null);
        assertEquals("tablet", new SettingsDAO(app).getSettingsValue("device_type"));
    }

    @Test
    public void countsSessionsAcrossCloseAppTimeoutAndNewInstance() throws Exception {
        setOnline(false);
        // The run event opens session 1, and the level event stays in it.
        host.start("game", event("run"));
        host.start("game", event("level"));
        assertEquals(1, lastSessionCount(host));
        // The close app event itself still belongs to session 1. Only the event after it opens
        // session 2.
        host.start("game", event("close app"));
        assertEquals(1, lastSessionCount(host));
        host.start("game", event("level"));
        assertEquals(2, lastSessionCount(host));

        // A second service instance continues from the persisted count of 2 instead of starting a
        // new session.
        ServiceHost next = new ServiceHost();
        next.start("game", event("level"));
        assertEquals(2, lastSessionCount(next));
        // Moving the last event time back 21 * 60 * 1000 = 1,260,000 ms puts it past the session
        // timeout, so the next event opens session 3.
        next.service().settingsDAO.updateSetting("last_known_event_time", System.currentTimeMillis() - 21 * 60 * 1000L);
        next.start("game", event("level"));
        assertEquals(3, lastSessionCount(next));
    }

    @Test
    public void offlineEventsAreSavedRestoredAndFlushedAfterStoredExceptions() throws Exception {
        setOnline(false);
        host.start("game", event("run"));
        host.start("game", event("crashlog"));
        host.start("game", event("close app"));
        File queueFile = Utils.getSavedQueueFile(app, "game");
        // The crashlog goes to exceptions.json, not the queue, so the queue file holds 2 lines
        // (run and close app) and the exception file holds 1.
        host.await(() -> lineCount(queueFile) == 2);
        assertEquals(1, lineCount(new File(storage, "exceptions.json")));

        setOnline(true);
        ServiceHost next = new ServiceHost();
        // With no event, this start only triggers sending. Stored exceptions go out first, as
        // request 0.
        next.start("game", null);
        JSONObject exceptions = awaitRequest(0);
        assertEquals("/packet", exceptions.getString("path"));
        assertEquals("gp_evastudiomermaid", exceptions.getJSONObject("base").getString("app"));
        assertEquals(1, exceptions.getJSONArray("packet").length());
        assertEquals("crashlog", exceptions.getJSONArray("packet").getJSONObject(0).getString("event"));
        next.await(() -> !Utils.exceptionFileExists(app));

        // The saved queue is sent only on a later label-only start, after the exception file is
        // gone, so it arrives as request 1.
        next.start("game", null);
        JSONObject queue = awaitRequest(1);
        assertEquals("game", queue.getJSONObject("base").getString("app"));
        assertEquals("dev-android-0.2", queue.getJSONObject("base").getString("tracker_version"));
        JSONArray packet = queue.getJSONArray("packet");
        assertEquals("run", packet.getJSONObject(0).getString("event"));
        assertEquals("close app", packet.getJSONObject(1).getString("event"));
        // Success clears both the saved queue file and the in-memory queue.
        next.await(() -> !queueFile.exists() && next.service().queues.get("game").isEmpty());
    }

    @Test
    public void labelOnlyStartWithoutAQueueSendsNothing() {
        host.start("game", null);
        // Pending work is run first, so the empty request list is checked only after the service
        // has had its chance to send.
        host.runPending();
        assertTrue(collector.requests.isEmpty());
    }

    @Test
    public void eventsStoredWhileAPacketIsInFlightAreKeptAfterItsSuccess() throws Exception {
        setOnline(false);
        host.start("game", event("level"));
        setOnline(true);
        // While hold is set, the collector's answer waits for countDown, which keeps the packet in
        // flight while new events arrive.
        collector.hold = new CountDownLatch(1);
        host.start("game", null);
        assertEquals(1, awaitRequest(0).getJSONArray("packet").length());
        setOnline(false);
        host.start("game", event("purchase"));
        host.start("game", event("crashlog"));
        collector.hold.countDown();
        host.await(() -> host.service().queues.get("game").size() < 2);
        assertEquals(1, host.service().queues.get("game").size());
        // Of the 2 queued events only the sent level is removed, so purchase, queued while the
        // packet was in flight, stays. The crashlog went to exceptions.json instead.
        assertEquals("purchase", new JSONObject((String) host.service().queues.get("game").peek()).getString("event"));

        File exceptions = new File(storage, "exceptions.json");
        setOnline(true);
        collector.hold = new CountDownLatch(1);
        host.start("game", null);
        assertEquals("crashlog", awaitRequest(1).getJSONArray("packet").getJSONObject(0).getString("event"));
        setOnline(false);
        host.start("game", event("exception"));
        collector.hold.countDown();
        // The file held 2 lines, the sent crashlog and the exception stored during the flight.
        // After success it is rewritten with only the exception.
        host.await(() -> lineCount(exceptions) != 2);
        assertEquals(1, lineCount(exceptions));
        assertTrue(Files.readAllLines(exceptions.toPath()).get(0).contains("\"exception\""));
    }

    @Test
    public void fullQueueOverflowsIntoChunkThatIsSentOnceTheQueueIsEmpty() throws Exception {
        setOnline(false);
        // 501 offline events: the first 500 fill the queue, which is written out as a chunk of
        // 500, and 1 event is left in memory.
        for (int i = 0; i < 501; i++)
            host.start("game", event("level"));
        host.await(() -> Utils.getChunkIfAvailable(app, "game") != null && Utils.getChunkIfAvailable(app, "game").second.size() == 500);
        assertEquals(1, host.service().queues.get("game").size());

        setOnline(true);
        host.start("game", null);
        // The in-memory queue is sent before the chunk, as a packet with 1 event.
        assertEquals(1, awaitRequest(0).getJSONArray("packet").length());
        host.await(() -> host.service().queues.get("game").isEmpty());

        host.start("game", event("level"));
        // The new event goes out alone to /in. The chunk follows as request 2, a packet of 500
        // events under the game label.
        assertEquals("/in", awaitRequest(1).getString("path"));
        JSONObject chunk = awaitRequest(2);
        assertEquals("game", chunk.getJSONObject("base").getString("app"));
        assertEquals(500, chunk.getJSONArray("packet").length());
        // The chunk file is deleted once its packet succeeds.
        host.await(() -> Utils.getChunkAppLabelIfPresent(app, Collections.singleton("game")) == null);
    }

    @Test
    public void startMigratesOldMessagesOnceCleansEmptyFilesAndReportsAMovedStoragePath() throws Exception {
        setOnline(false);
        File oldMessages = new File(storage, "messages_1");
        // An old-layout file lies directly in the storage folder. Its highest session_count is 7,
        // so the next run event is counted as session 8.
        Utils.writeEvents(oldMessages, new Object[]{"{\"event\":\"run\",\"session_count\":7}", "{\"event\":\"level\",\"session_count\":5}"}, false);
        // An empty chunk in a label folder is removed by the cleanup, and so is its folder, which
        // it leaves empty.
        Utils.writeEvents(new File(storage, "old/chunk_1.json"), new Object[0], false);
        // A stored storage_path that differs from the current cache path causes an unitytracker
        // warning naming the old path, and the setting is overwritten.
        new SettingsDAO(app).updateSetting("storage_path", "/moved/away");

        host.start("game", event("run"));
        assertFalse(oldMessages.exists());
        assertFalse(new File(storage, "old").exists());
        assertEquals(8, lastSessionCount(host));
        assertEquals(Utils.getSDCardCachePath(app), host.service().settingsDAO.getSettingsValue("storage_path"));

        Intent warning = shadowOf(app).getNextStartedService();
        assertEquals(BuildConfig.app, warning.getStringExtra("appLabel"));
        JSONObject warningEvent = new JSONObject(warning.getStringExtra("stringJsonEvent"));
        assertEquals("unitytracker", warningEvent.getString("event"));
        assertEquals("warning", warningEvent.getString("text1"));
        assertTrue(warningEvent.getString("text2").contains("/moved/away"));

        // A file written again after the first start survives the next start, so migration runs
        // only once.
        Utils.writeEvents(oldMessages, new Object[]{"{\"event\":\"run\",\"session_count\":7}"}, false);
        host.start("game", event("level"));
        assertTrue(oldMessages.exists());
    }

    @Test
    public void taskRemovalSchedulesARestartThatSavesTheQueues() throws Exception {
        setOnline(false);
        host.start("game", event("level"));
        host.service().onTaskRemoved(new Intent());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The restart alarm is set 1000 ms ahead on the elapsed-realtime clock, and the queue has
        // not been saved yet.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertFalse(Utils.getSavedQueueFile(app, "game").exists());

        // Starting the alarm's saved Intent on a new host writes the 1 queued event to the queue
        // file.
        new ServiceHost().start(restart);
        host.await(() -> lineCount(Utils.getSavedQueueFile(app, "game")) == 1);
    }

    @Test
    public void killMeEndsTheProcess() {
        host.start(new Intent(app, EvaAnalyticsService.class).putExtra("killMe", true));
        // ShadowProcess records killProcess calls, so the test runner itself is not ended.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void singleEventThatCannotReachTheCollectorGoesBackIntoItsQueue() throws Exception {
        // With the collector stopped, the send fails, and the event returns to the in-memory queue
        // instead of being written to a chunk.
        collector.stop();
        host.start("game", event("level"));
        host.await(() -> host.service().queues.get("game").size() == 1);
        assertNull(Utils.getChunkAppLabelIfPresent(app, Collections.singleton("game")));
    }
}
