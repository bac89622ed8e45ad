/*
 * Receives analytics events through start intents, adds session and device data to each, and
 * either posts it at once or buffers it in a per-app-label queue of JSON strings. onStartCommand
 * is the entry point. It first restores settings and saved queues with checkStorage, then builds
 * the shared base JSON once with checkBaseJson, then enriches the event with enrichJson. When
 * online it posts the event alone; when offline it stores the event in a label queue or, for
 * exceptions, in separate exception storage; with no event it uploads stored exceptions or the
 * label's queue. The queueSending and chunkSending flags are set before an upload starts and
 * cleared in its callbacks, so a new upload of that kind is not started while one is in flight.
 * Each completed single post chains into exception, queue or saved-chunk uploads, and removing the
 * task hands non-empty queues to a restarted copy of the service for saving.
 */
package com.selsatec.analytics.plugin;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.selsatec.analytics.plugin.tasks.SavingQueueChunk;
import com.selsatec.analytics.plugin.tasks.SavingQueueTasks;
import com.selsatec.analytics.plugin.tools.CustomLogger;
import com.selsatec.analytics.plugin.tools.CustomRequestBody;
import com.selsatec.analytics.plugin.tools.SettingsDAO;
import com.selsatec.analytics.plugin.tools.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaAnalyticsService extends Service {

    /**
     * Per-label buffers of serialized event JSON strings. createNewQueue adds labels lazily, and
     * checkStorage restores stored labels only while the map is empty. A queueToSave intent
     * replaces the whole map.
     */
    HashMap<String, BlockingQueue> queues;

    /**
     * Created lazily in checkStorage. checkBaseJson and enrichJson dereference it without a null
     * check, so onStartCommand must call checkStorage before them.
     */
    public SettingsDAO settingsDAO;
    /**
     * One HTTP client shared by every send path; whichever path runs first builds it with 30
     * second connect, write and read timeouts.
     */
    OkHttpClient client;
    /**
     * Raw event text from the latest intent. onStartCommand resets it to null on each start, so
     * enrichJson returns false when the intent carries no event.
     */
    String stringJsonEvent;
    /**
     * Enriched form of the latest event; SendingQueueTask's failure callback also reads this field
     * to detect a close app event.
     */
    JSONObject jsonEvent;
    /**
     * Device-wide fields merged into every single event and every packet. It is built once per
     * service instance, and its advertising id can arrive later from a background lookup.
     */
    private JSONObject jsonBase;

    /**
     * True while a saved-chunk run is in progress. The chunk response callbacks, exceptions inside
     * the chunk runnables, the rejection handler and onTaskRemoved clear it.
     */
    private boolean chunkSending;
    /**
     * Work queue of the chunk executor; a new one is created for each chunk run.
     */
    private BlockingQueue<Runnable> threadsQueue;
    private ThreadPoolExecutor executor;
    /**
     * State passed between the three chunk runnables: getChunkRunnable fills chunkJsonArray and
     * chunkFilePath, formPacketMessage turns the array into chunkObjectToSend, and sendChunk posts
     * that object and deletes the file at chunkFilePath.
     */
    public JSONArray chunkJsonArray;
    public String chunkFilePath;
    public JSONObject chunkObjectToSend;

    /**
     * Sampled once per start. It picks between sending and storing the event, and the same value
     * is written into each event as device_network.
     */
    boolean isOnline;
    /**
     * Guards exception and queue uploads so that at most one of them is started at a time from the
     * shown paths.
     */
    private boolean queueSending;
    String serverUrlSingle;
    String serverUrlPacket;

    /**
     * Chunk runnables, rebuilt by each trySendingSavedChunks call.
     */
    public Runnable sendChunk;
    public Runnable formPacketMessage;
    public Runnable getChunkRunnable;

    /**
     * Starts with an empty map so that checkStorage's isEmpty test restores saved queues on the
     * first start.
     */
    public EvaAnalyticsService() {
        queues = new HashMap<>();
    }

    /**
     * Started-only service: returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // The killMe extra ends the whole process hosting the service, not just the service.
        if (intent != null && intent.hasExtra("killMe")) {
            CustomLogger.printLog("SERVICE SELF KILL");
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {

            // This branch receives the restart intent scheduled by onTaskRemoved, whose
            // queueToSave extra holds the serialized queue map.
            if (intent != null && intent.getExtras() != null && intent.getSerializableExtra("queueToSave") != null) {


                // Replaces the in-memory map entirely. SavingQueueTasks writes the received queues
                // to storage only when free space is available; otherwise they remain in memory
                // only.
                queues = (HashMap<String, BlockingQueue>) intent.getSerializableExtra("queueToSave");
                CustomLogger.printLog("PLUGIN RECEIVED A PENDING QUEUE with " + queues.size() + " ELEMENTS");

                if (Utils.checkFreeStorageSpace(getApplicationContext()))
                    new SavingQueueTasks(getApplicationContext(), queues).execute();

            } else {

                // Must run before checkBaseJson and enrichJson, because it creates the settingsDAO
                // they read from.
                checkStorage();

                // OBTAIN MESSAGE STRING, QUEUE FOR GIVEN APP_LABEL
                stringJsonEvent = null;
                // An event is taken only when both stringJsonEvent and appLabel extras are
                // present; otherwise stringJsonEvent stays null and the queue-draining branch
                // below runs.
                if (validateIntent(intent)) {
                    stringJsonEvent = intent.getStringExtra("stringJsonEvent");

                    // The label gets its queue before any store, so that storeToQueue finds it and
                    // does not drop the event.
                    if (!queues.containsKey(intent.getStringExtra("appLabel"))) {
                        createNewQueue(intent.getStringExtra("appLabel"));
                    }
                    CustomLogger.printLog("PLUGIN RECEIVED A MESSAGE:" + System.getProperty("line.separator") + stringJsonEvent);
                }

                //CHECK NETWORK
                isOnline = Utils.checkNetwork(getApplicationContext());

                // BUILD BASE JSON
                checkBaseJson();

                // DETECT SERVER ENDPOINTS
                serverUrlSingle = BuildConfig.api_dev_plugin_single;
                // Endpoints are read again on every start from build configuration constants;
                // single events and packets use separate URLs.
                serverUrlPacket = BuildConfig.api_dev_plugin_packet;

                // MAIN BUSINESS LOGIC INCLUDES exception preventing and queueSending prioritization
                if (enrichJson()) {

                    // Reaching here means enrichJson parsed an event, which requires
                    // validateIntent to have passed, so the intent and its appLabel extra are
                    // present.
                    String appLabel = intent.getStringExtra("appLabel");

                    // When online, the event is posted at once; if the post fails before the body
                    // is fully written, SendingSingleEventTask falls back to storeToQueue.
                    if (isOnline) {
                        // HTTP TASK IN CASE IF DEVICE IS ONLINE
                        new SendingSingleEventTask(jsonEvent, appLabel).execute();

                    } else {
                        // DEVICE IS OFFLINE
                        // STORE EXCEPTIONS APART // STORE SINGLE (or Queues parts) TO QUEUE
                        // IF QUEUE OVERFLOWED, STORE IT TO STORAGE
                        if (isException(jsonEvent)) {
                            // Exception and crashlog events bypass the label queues and go to
                            // exception storage, which is uploaded first once the device is back
                            // online.
                            Utils.addExceptionToStorage(getApplicationContext(), jsonEvent);
                        } else {
                            // MERGE single to queue
                            storeToQueue(jsonEvent, appLabel);
                        }

                        try {
                            // A close app event received offline writes every queue to storage,
                            // because the app is ending; any failure here is ignored.
                            if (jsonEvent.has("event") && jsonEvent.getString("event").equals("close app") && Utils.checkFreeStorageSpace(getApplicationContext()))
                                new SavingQueueTasks(getApplicationContext(), queues).execute();
                        } catch (Exception e) {
                        }
                    }
                } else {

                    // NO EVENT TO SEND: WORK WITH QUEUES

                    if (isOnline) {

                        // CHECK IF EXCEPTIONS PRESENT IN STORAGE
                        if (Utils.exceptionFileExists(getApplicationContext()) && !queueSending) {
                            // The flag is set before the task starts so that starts arriving
                            // meanwhile do not launch a second upload; the task's callbacks clear
                            // it.
                            queueSending = true;
                            new SendingExceptionsTask(Utils.getExceptionsIfPresent(getApplicationContext())).execute();

                            // CHECK THAT CURRENT QUEUE IS NOT EMPTY
                        } else if (queues.get(intent.getStringExtra("appLabel")) != null && !queues.get(intent.getStringExtra("appLabel")).isEmpty() && !queueSending) {
                            queueSending = true;
                            new SendingQueueTask(queues.get(intent.getStringExtra("appLabel")), intent.getStringExtra("appLabel")).execute();
                        }
                    }

                }
            }

        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it; the restart for pending queues is scheduled explicitly in onTaskRemoved.
        return START_NOT_STICKY;
    }

    /**
     * Prepares settings and storage in a fixed order: create the settings store, run the one-time
     * migration, track the storage path, remove old files, then restore saved queues.
     */
    private void checkStorage() {

        // INIT STORAGE
        if (settingsDAO == null)
            settingsDAO = new SettingsDAO(getApplicationContext());

        // one-time migration to detect and remove from storage previous existing messages
        if (settingsDAO.getSettingsValue("port_session_count").equals("false")) {
            // The migration flag stores the string "false" until it runs; the value returned by
            // deleteOldStorage becomes session_count, and the flag then becomes "true" so the
            // cleanup runs once.
            settingsDAO.updateSetting("session_count",Utils.deleteOldStorage(getApplicationContext()));
            settingsDAO.updateSetting("port_session_count","true");
        }

        // IF PATH CHANGED SAVE AND TRACK IT
        String savedStoragePath = (String) settingsDAO.getSettingsValue("storage_path");
        // On first run the current cache path is only recorded; a later difference is logged,
        // reported as a warning event and then recorded as the new path.
        String pathToAppStorage = Utils.getSDCardCachePath(getApplicationContext());
        if (savedStoragePath == null)
            settingsDAO.updateSetting("storage_path", pathToAppStorage);
        if (savedStoragePath != null && !savedStoragePath.equals(pathToAppStorage)) {
            CustomLogger.printLog("STORAGE PATH CHANGED FROM " + savedStoragePath + "     TO " + pathToAppStorage);
            Utils.sendEvent(this, "unitytracker", "warning", "STORAGE PATH CHANGED FROM " + savedStoragePath + "     TO " + pathToAppStorage);
            settingsDAO.updateSetting("storage_path", pathToAppStorage);
        }

        // CLEAN OLD STORAGE FILES
        Utils.deleteRudimentStorage(getApplicationContext());

        // RESTORE SAVED QUEUES FROM STORAGE
        if (queues.isEmpty())
            queues.putAll(Utils.grabAllSavedQueues(getApplicationContext()));

    }


    /**
     * Requires a non-null intent with extras holding both stringJsonEvent and appLabel.
     */
    private boolean validateIntent(Intent intent) {
        return intent != null && intent.getExtras() != null && intent.getExtras().get("stringJsonEvent") != null && intent.getExtras().get("appLabel") != null;
    }

    private void createNewQueue(String appLabel) {
        // storeToQueue flushes a queue at this same capacity, before add() would throw.
        queues.put(appLabel, new ArrayBlockingQueue<String>(Utils.QUEUE_CAPACITY));
        CustomLogger.printLog("NEW APP LABEL IS DETECTED. MAP OF QUEUES SIZE = " + queues.size());
    }

    /**
     * Builds jsonBase only when it is null, so once per service instance. Language and OS version
     * are re-read each time it is built; manufacturer, model, resolution and device type are read
     * from settings and measured only when no value is stored yet.
     */
    private void checkBaseJson() {

        // CHECK IF BASE JSON CREATED
        if (jsonBase == null) {
            jsonBase = new JSONObject();

            // obtain Google Advertisement ID
            String advertID = (String) settingsDAO.getSettingsValue("idfv_gadid");
            // With no cached id, the lookup runs off the main thread. Its result reaches settings
            // and jsonBase only in onPostExecute, so events sent before it finishes carry no
            // idfv_gadid.
            if (advertID == null) {

                // ADVERTISING ID CANNOT BE OBTAINED ON MAIN THREAD
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        AdvertisingIdClient.Info adInfo = null;
                        try {
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String id = null;
                        try {
                            // If the lookup threw, adInfo is still null; getId then throws, the
                            // exception is caught and the id stays null.
                            id = adInfo.getId();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return id;
                    }

                    @Override
                    protected void onPostExecute(String id) {

                        // The null check covers the callback running without settingsDAO set.
                        if (settingsDAO != null)
                            settingsDAO.updateSetting("idfv_gadid", id);

                        try {
                            jsonBase.put("idfv_gadid", id);
                        } catch (Exception e) {

                        }
                    }
                }.execute();

            } else {

                try {
                    jsonBase.put("idfv_gadid", advertID);
                } catch (Exception ex) {
                    CustomLogger.printLog("EXCEPTION at adding AdvertisingId:" + System.getProperty("line.separator") + ex.toString());
                }
            }

            // CHECK LANGUAGE
            String curLanguage = (String) settingsDAO.getSettingsValue("device_language");
            // The stored language is replaced when the current locale's language differs, so a
            // language change reaches the base on its next build.
            if (curLanguage == null || !curLanguage.equals(Locale.getDefault().getLanguage())) {
                curLanguage = Locale.getDefault().getLanguage();
                settingsDAO.updateSetting("device_language", curLanguage);
            }

            //DEVICE_MANUFACTURER
            String curManufacturer = (String) settingsDAO.getSettingsValue("device_manufacturer");
            if (curManufacturer == null) {
                curManufacturer = android.os.Build.MANUFACTURER;
                settingsDAO.updateSetting("device_manufacturer", curManufacturer);
            }

            //DEVICE_MODEL
            String curModel = (String) settingsDAO.getSettingsValue("device_model");
            if (curModel == null) {
                curModel = android.os.Build.MODEL;
                settingsDAO.updateSetting("device_model", curModel);
            }

            //SCREEN_RESOLUTION
            String curResolution = (String) settingsDAO.getSettingsValue("screen_resolution");
            if (curResolution == null) {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                // From API 17, getRealMetrics gives the full display size including system bars;
                // older versions fall back to getMetrics. A 1080 by 1920 screen is stored as
                // "1080x1920", and later changes are not measured because the cached value is
                // kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealMetrics(metrics);
                } else {
                    display.getMetrics(metrics);
                }
                curResolution = metrics.widthPixels + "x" + metrics.heightPixels;
                settingsDAO.updateSetting("screen_resolution", curResolution);
            }

            // OS VERSION
            String curOsVersion = (String) settingsDAO.getSettingsValue("os_version");
            // Refreshed the same way as the language, so an OS update is recorded the next time
            // the base is built.
            if (curOsVersion == null || !curOsVersion.equals(Build.VERSION.RELEASE)) {
                curOsVersion = Build.VERSION.RELEASE;
                settingsDAO.updateSetting("os_version", curOsVersion);
            }

            // DEVICE_TYPE tablet or phone
            String deviceType = (String) settingsDAO.getSettingsValue("device_type");
            if (deviceType == null) {
                // The phone boolean resource decides between "phone" and "tablet"; the result is
                // cached after the first read.
                deviceType = getResources().getBoolean(R.bool.phone) ? "phone" : "tablet";
                settingsDAO.updateSetting("device_type", deviceType);
            }


            // All puts share one try; if any fails, the failure is logged and reported as an
            // exception event, and the base keeps whatever fields were already added.
            try {
                jsonBase.put("tracker_version", "dev-android-0.2");
                jsonBase.put("session_timeout", true);
                // In seconds; matches the 1,200,000 ms session gap checked in enrichJson.
                jsonBase.put("session_timeout_value", BuildConfig.session_timeout_value);
                jsonBase.put("device_language", curLanguage);
                jsonBase.put("screen_resolution", curResolution);
                jsonBase.put("os_name", "android");
                jsonBase.put("os_version", curOsVersion);
                jsonBase.put("device_manufacturer", curManufacturer);
                jsonBase.put("device_model", curModel);
                jsonBase.put("device_type", deviceType);
            } catch (Exception ex) {
                CustomLogger.printLog("EXCEPTION at checkBaseJson():" + System.getProperty("line.separator") + ex.toString());
                Utils.sendEvent(getApplicationContext(), "exception", "error", ex);
            }

        }


    }

    /**
     * Returns true only when stringJsonEvent is non-null and parses, after the event has been
     * stamped with session, network and time fields. A parse error returns false, and
     * onStartCommand then treats the start as having no event.
     */
    private boolean enrichJson() {
        boolean result = false;
        try {

            if (stringJsonEvent != null) {
                jsonEvent = new JSONObject(stringJsonEvent);
                long currTime = System.currentTimeMillis();
                // session_count is stored as an int; the migration in checkStorage writes its
                // first value.
                int currentSessionNum = (int)settingsDAO.getSettingsValue("session_count");

                if (jsonEvent.has("event")) {
                    if (jsonEvent.getString("event").equals("close app")) {
                        // Marks the session closed, so the next event other than close app starts
                        // a new session; the close event itself keeps the current session number.
                        settingsDAO.updateSetting("session_open","false");
                    } else {

                        // NEW SESSION: closed session, app run or 20 minutes since the last event
                        if (settingsDAO.getSettingsValue("session_open").equals("false") || jsonEvent.getString("event").equals("run") || (long) settingsDAO.getSettingsValue("last_known_event_time") + 1200000 < currTime) {

                            // The counter is incremented and persisted before being written into
                            // the event further down, so the first event of a session carries the
                            // new number.
                            currentSessionNum++;
                            settingsDAO.updateSetting("session_count", currentSessionNum);
                            if (settingsDAO.getSettingsValue("session_open").equals("false")) {
                                settingsDAO.updateSetting("session_open","true");
                            }

                            if (jsonEvent.getString("event").equals("run")) {

                                // Root status is re-checked on every run event, and the stored
                                // string is updated when the check result differs; event_value
                                // becomes 1 for rooted and 0 otherwise.
                                String rooted = (String) settingsDAO.getSettingsValue("device_root");
                                String rootedCheck = String.valueOf(Utils.isRooted(getApplicationContext()));
                                if (rooted == null || !rooted.equals(rootedCheck)) {
                                    rooted = rootedCheck;
                                    settingsDAO.updateSetting("device_root", rooted);
                                }

                                if (rooted.equals("true")) {
                                    jsonEvent.put("event_value", 1);
                                } else {
                                    jsonEvent.put("event_value", 0);
                                }


                                // text3 = install referrer
                                String referrer = (String) settingsDAO.getSettingsValue("install_referrer");
                                // The install referrer is attached only when settings hold one.
                                if (referrer != null)
                                    jsonEvent.put("text3", referrer);


                                // value2 = permission to write to external storage
                                int granted = 1;
                                // value2 is 1 when writing external storage is granted and 0
                                // otherwise; before Jelly Bean it is always 1.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        granted = 0;
                                    }
                                }
                                jsonEvent.put("value2", granted);

                            }
                        }
                    }
                }

                // Every parsed event carries the current session number, including close app
                // events, which do not increment it.
                jsonEvent.put("session_count", currentSessionNum);

                // Network state at receive time, 1 online and 0 offline, taken from the isOnline
                // sample made in onStartCommand.
                if (isOnline) {
                    jsonEvent.put("device_network", 1);
                } else {
                    jsonEvent.put("device_network", 0);
                }
                // Queue, exception and chunk uploads later subtract this time from the send time
                // to compute _backtime in seconds.
                jsonEvent.put("client_event_time", System.currentTimeMillis());
                // Stores the time captured at the start of this method, which the 1,200,000 ms
                // session test reads on the next event.
                settingsDAO.updateSetting("last_known_event_time", currTime);

                result = true;
            }
        } catch (JSONException e) {
            CustomLogger.printLog("Exception EnrichJSON: " + e.toString());
        }

        return result;
    }


    /**
     * Returns false when the event key is missing, since getString then throws and the exception
     * is caught.
     */
    private boolean isException(JSONObject jsonEvent) {


        try {
            return jsonEvent.getString("event").equals("exception") || jsonEvent.getString("event").equals("crashlog");
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Appends the event to its label's queue, spilling a full queue to a chunk file first. A label
     * without a queue is ignored, so the event is not stored.
     */
    private void storeToQueue(final JSONObject json, final String appLabel) {

        BlockingQueue queue = queues.get(appLabel);

        if (queue != null) {

            // Example with capacity N: a queue holding N events is drained into a copy, which is
            // saved as a chunk, and the new event then becomes the only element. If storage space
            // is short, the drained events are not saved anywhere.
            if (queue.size() >= Utils.QUEUE_CAPACITY) {

                CustomLogger.printLog("QUEUE IS FULL " + queue.size());
                final BlockingQueue copyFullQueue = new ArrayBlockingQueue(Utils.QUEUE_CAPACITY);
                queue.drainTo(copyFullQueue);
                // drainTo has already emptied the queue; the clear also removes anything added
                // concurrently in between.
                queue.clear();

                if (Utils.checkFreeStorageSpace(getApplicationContext()))
                    new SavingQueueChunk(getApplicationContext(), copyFullQueue, appLabel).execute();

            }

            try {
                // add throws when an ArrayBlockingQueue is full; after the flush above there is
                // room, and any failure is only logged.
                queue.add(json.toString());
            } catch (Exception e) {
                CustomLogger.printLog("EXCEPTION CAN NOT ADD TO QUEUE " + e.toString());
            }

        }
    }

    /**
     * Allows a chunk run only when memory use passes the RAM check, no previous chunk executor
     * exists or the previous one has fully terminated (shut down and no longer terminating), and
     * no chunk run is marked in progress.
     */
    private boolean hardwareCondition() {
        return Utils.checkRamUsage(getApplication()) && (executor == null || (executor.isShutdown() && !executor.isTerminating())) && !chunkSending;
    }

    /**
     * Uploads one saved chunk through three runnables on a fresh executor. With one core thread,
     * the first task takes that thread and the other two wait in the work queue, so they run one
     * after another in submission order. That order matters because each runnable reads the fields
     * the previous one wrote.
     */
    private void trySendingSavedChunks(final String chunkAppLabel, final Pair<String, BlockingQueue> pair) {

        chunkSending = true;
        CustomLogger.printLog("CAN SENDING !!!!!! AppLabel " + chunkAppLabel + " pair.first " + pair.first);

        // Capacity 3 holds both waiting tasks, so none is rejected and no thread beyond the core
        // one is created.
        threadsQueue = new ArrayBlockingQueue<>(3, true);
        executor = new ThreadPoolExecutor(1, 3, 10, TimeUnit.SECONDS, threadsQueue);

        // Reset for each run, so events from a previous chunk are not sent again.
        chunkJsonArray = new JSONArray();
        chunkObjectToSend = new JSONObject();
        chunkFilePath = null;

        getChunkRunnable = new Runnable() {

            BlockingQueue chunkQueue;

            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);


                try {

                    chunkFilePath = pair.first;
                    chunkQueue = pair.second;

                    CustomLogger.printLog("THREAD GET CHUNKS from file " + chunkFilePath);
                    // Polls the chunk's events until it is empty, parsing each and adding
                    // _backtime, the age in seconds; an event stamped 60,000 ms before now gets
                    // 60.
                    while (!chunkQueue.isEmpty()) {

                        String stJson = (String) chunkQueue.poll();
                        if (stJson != null) {
                            JSONObject json = new JSONObject(stJson);
                            try {
                                if (json.has("client_event_time")) {
                                    long backTime = (System.currentTimeMillis() - json.getLong("client_event_time")) / 1000;
                                    json.put("_backtime", backTime);
                                }
                            } catch (Exception ex) {
                                CustomLogger.printLog("EXCEPTION in chunk modification before sending: " + ex.toString());
                            }
                            chunkJsonArray.put(json);
                        }
                    }
                } catch (Exception e) {
                    // A failure while reading the chunk releases the chunk flag.
                    chunkSending = false;
                    CustomLogger.printLog("EXCEPTION in chunk modification before sending: " + e.toString());
                }

            }
        };

        formPacketMessage = new Runnable() {

            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                // Combines the chunk events, the shared base and the label into one object;
                // sendChunk then reads its base and packet fields.
                chunkObjectToSend = Utils.formPacketMessage(chunkJsonArray, jsonBase, chunkAppLabel);
            }
        };

        sendChunk = new Runnable() {

            // Set by the progress listener once bytes written equal content length, so a failure
            // callback can tell whether the whole body reached the connection.
            boolean sent = false;

            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                try {
                    CustomLogger.printChunkLog("SENDING CHUNK JSON ", chunkObjectToSend.toString());

                    if (client == null)
                        client = new OkHttpClient.Builder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .build();

                    // Two form fields, base and packet, each JSON text URL-encoded by hand;
                    // addEncoded keeps FormBody from encoding them a second time.
                    final RequestBody body = new FormBody.Builder()
                            .addEncoded("base", URLEncoder.encode(chunkObjectToSend.getJSONObject("base").toString(), "utf-8"))
                            .addEncoded("packet", URLEncoder.encode(chunkObjectToSend.getJSONArray("packet").toString(), "utf-8"))
                            .build();


                    final CustomRequestBody monitoredRequest = new CustomRequestBody(body, new CustomRequestBody.Listener() {
                        @Override
                        public void onRequestProgress(long bytesWritten, long contentLength) {
                            try {
                                // Holds the result of the latest progress report, so it ends true
                                // only if the final report covered the full length.
                                sent = bytesWritten == contentLength;
                            } catch (Exception ex) {
                            }
                        }
                    });

                    // packet

                    final Request request = new Request.Builder()
                            .url(serverUrlPacket)
                            .post(monitoredRequest)
                            .build();

                    // The call runs asynchronously and its callbacks arrive on a client thread;
                    // both clear chunkSending so that a later single-event response can start the
                    // next chunk run.
                    client.newCall(request).enqueue(new Callback() {

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            // Only successful responses delete the chunk file; other responses
                            // leave it on disk for a later run.
                            if (response.isSuccessful()) {
                                CustomLogger.printLog("CALLBACK ON SENDING CHUNK SUCCESSFUL File " + chunkFilePath + " will be deleted");
                                Utils.deleteChunkFile(chunkFilePath);
                            }

                            response.close();

                            chunkSending = false;
                        }

                        @Override
                        public void onFailure(final Call call, IOException e) {
                            // DELETE FROM CHUNKS DIR IF THE BODY WAS FULLY WRITTEN
                            try {
                                // Once the body was fully written, the server may already hold the
                                // packet, so the file is deleted to avoid sending it twice.
                                if (sent) {
                                    Utils.deleteChunkFile(chunkFilePath);
                                    CustomLogger.printLog("PREVENTING DUPLICATION CHUNK " + chunkFilePath);
                                }
                            } catch (Exception e1) {
                            }

                            CustomLogger.printLog("CALLBACK ON SENDING CHUNK Failed:" + System.getProperty("line.separator") + e.toString());
                            chunkSending = false;
                        }
                    });
                } catch (Exception e) {
                    // Any failure while building or queuing the request, such as a missing base or
                    // packet field, makes the chunk be treated as corrupted: its file is deleted
                    // and the exception reported as an event.
                    CustomLogger.printLog("EXCEPTION at THREAD SEND CHUNK" + System.getProperty("line.separator") + e.toString());
                    CustomLogger.printLog("CHUNK IS CORRUPTED " + chunkFilePath + " will be deleted");
                    Utils.deleteChunkFile(chunkFilePath);
                    Utils.sendEvent(getApplicationContext(), "exception", "error", e);
                    chunkSending = false;
                }

            }
        };

        // A rejected runnable releases the chunk flag, so the rejection does not block future
        // chunk runs.
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                CustomLogger.printLog(Thread.currentThread().getName() + " execution rejected: " + r);
                chunkSending = false;
            }
        });

        executor.execute(getChunkRunnable);
        executor.execute(formPacketMessage);
        executor.execute(sendChunk);

        // shutdown lets the three queued tasks finish but accepts no more; once they end, the
        // executor is terminated, which hardwareCondition requires before the next run.
        executor.shutdown();

    }

    /**
     * Returns true as soon as any label's queue holds an event, logging each queue checked along
     * the way.
     */
    private boolean queuesHasContent() {

        for (String item : queues.keySet()) {
            CustomLogger.printLog("QUEUE "+item+" empty - "+queues.get(item).isEmpty());
            if (!queues.get(item).isEmpty()) return true;
        }

        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the user removes the app's task; pending queue contents are handed to a
        // fresh start of the service.
        CustomLogger.printLog("ANALYTICS ON TASK REMOVED");

        if (!queues.isEmpty()) {
            // At least one queue still holds events.
            if (queuesHasContent()) {
                // RESTART THE SERVICE SHORTLY TO SAVE PENDING QUEUES
                Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass()).putExtra("queueToSave", queues);
                // The map travels as a serializable extra; the restarted service reads it in the
                // queueToSave branch of onStartCommand and writes it to storage.
                restartServiceIntent.setPackage(getPackageName());
                // FLAG_ONE_SHOT makes the pending intent usable once; request code 1 identifies it
                // among this service's pending intents.
                PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager myAlarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME fires 1000 ms from now without waking a sleeping device.
                myAlarmService.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000,
                        restartPendingIntent);
                CustomLogger.printLog("QUEUES IS NOT EMPTY " + queues.size() + " ELEMENTS ");
            }
        }

        if (executor != null) {
            // Interrupts any chunk step still running. Nulling the executor lets hardwareCondition
            // allow a new run; chunkSending is released here when sendChunk was dropped unrun.
            if (!executor.shutdownNow().isEmpty())
                chunkSending = false;
            executor = null;
        }

        threadsQueue = null;
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns a copy of the event with every base field added and app set to the label, or null on
     * failure. The toString round trip leaves the input unchanged, base keys overwrite event keys
     * of the same name, and app is written last.
     */
    private JSONObject addBaseToSingleEvent(JSONObject json, String appLabel) {

        JSONObject result = null;
        try {
            result = new JSONObject(json.toString());
            final Iterator<String> iter = jsonBase.keys();
            while (iter.hasNext()) {
                final String key = iter.next();
                result.put(key, jsonBase.get(key));
            }
            result.put("app", appLabel);
        } catch (Exception ex) {
            CustomLogger.printLog("EXCEPTION at addBaseToSingleEvent() :" + System.getProperty("line.separator") + ex.toString());
            result = null;
        }

        return result;
    }

    /**
     * Removes the stored queue file, and the sent events from the label's in-memory queue; events
     * queued while the packet was in flight stay.
     */
    public void deleteSavedQueue(String appLabel, Object[] sentEvents) {
        // Each remove takes out one matching string, so two identical sent strings remove two
        // queue entries, and events added after the snapshot stay queued.
        Utils.deleteSavedQueue(getApplicationContext(), appLabel);
        for (Object event : sentEvents)
            queues.get(appLabel).remove(event);
    }
    


    /**
     * Polls, and so removes, every stored exception and sends them as one packet. The sent
     * exceptions leave the file only after success or a fully written body.
     */
    private class SendingExceptionsTask extends AsyncTask {

        /**
         * Set by the upload's progress listener once the whole body has been written.
         */
        boolean sent = false;
        BlockingQueue queue;

        public SendingExceptionsTask(BlockingQueue queue) {
            this.queue = queue;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            JSONArray exArray = null;
            try {
                // EXTRACT QUEUE TO JSONARRAY
                exArray = new JSONArray();

                // Polling empties the passed queue as it goes, so its events exist only in the
                // returned array from then on.
                while (queue != null && !queue.isEmpty()) {

                    String stJson = (String) queue.poll();
                    if (stJson != null) {
                        JSONObject json = new JSONObject(stJson);
                        if (json.has("client_event_time")) {
                            // Age in seconds at send time: an exception stamped 5,000 ms ago gets
                            // _backtime 5.
                            long backTime = (System.currentTimeMillis() - json.getLong("client_event_time")) / 1000;

                            json.put("_backtime", backTime);
                        }

                        exArray.put(json);
                    }
                }

            } catch (Exception e) {
                queueSending = false;
                CustomLogger.printLog("EXCEPTION at SendingExceptionsTask (doInBackground): " + e.toString());
                exArray = null;
            }

            return exArray;
        }

        @Override
        protected void onPostExecute(Object o) {

            // A null result (parse failure) or an empty array releases the flag without sending.
            if (o == null || ((JSONArray) o).length() == 0) {
                queueSending = false;
            } else {
                try {

                    // A fixed label literal is passed here instead of an intent's label, so
                    // exceptions from every label go out under one label.
                    JSONObject readyPackage = Utils.formPacketMessage((JSONArray) o, jsonBase, "gp_evastudiomermaid");
                    CustomLogger.printMassiveLog("SENDING EXCEPTIONS json chunk ", readyPackage.toString());

                    if (client == null)
                        client = new OkHttpClient.Builder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .build();

                    RequestBody body = new FormBody.Builder()
                            .addEncoded("base", URLEncoder.encode(readyPackage.getJSONObject("base").toString(), "utf-8"))
                            .addEncoded("packet", URLEncoder.encode(readyPackage.getJSONArray("packet").toString(), "utf-8"))
                            .build();


                    CustomRequestBody monitoredRequest = new CustomRequestBody(body, new CustomRequestBody.Listener() {
                        @Override
                        public void onRequestProgress(long bytesWritten, long contentLength) {
                            try {
                                sent = bytesWritten == contentLength;
                            } catch (Exception ex) {
                            }
                        }
                    });

                    // packet

                    Request request = new Request.Builder()
                            .url(serverUrlPacket)
                            .post(monitoredRequest)
                            .build();

                    client.newCall(request).enqueue(new Callback() {

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {

                            CustomLogger.printLog("CALLBACK ON SENDING EXCEPTIONS:" + System.getProperty("line.separator") + response.toString());
                            queueSending = false;
                            // On success, the count of exceptions just sent is passed to
                            // deleteExceptionFile; non-success responses leave the file in place.
                            if (response.isSuccessful())
                                Utils.deleteExceptionFile(getApplicationContext(), ((JSONArray) o).length());
                            response.close();
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            try {
                                // A fully written body is handled like a success, so the same
                                // exceptions are not uploaded again.
                                if (sent) {
                                    Utils.deleteExceptionFile(getApplicationContext(), ((JSONArray) o).length());
                                    CustomLogger.printLog("PREVENTING DUPLICATION EXC ");
                                }
                            } catch (Exception e1) {
                            }
                            queueSending = false;
                            CustomLogger.printLog("CALLBACK ON SENDING EXCEPTIONS Failed:" + System.getProperty("line.separator") + e.toString());
                        }
                    });


                } catch (Exception e) {
                    queueSending = false;
                    CustomLogger.printLog("CALLBACK ON SENDING EXCEPTION:" + System.getProperty("line.separator") + e.toString());
                }

            }
        }
    }

    /**
     * Uploads one label's queue as a packet to the packet endpoint. doInBackground snapshots and
     * converts the events; onPostExecute posts them, and the callbacks remove the sent events or,
     * on a close app failure, persist the queues.
     */
    private class SendingQueueTask extends AsyncTask {

        boolean sent = false;
        BlockingQueue queue;
        String appLabel;
        /**
         * Snapshot of the queued strings taken when the packet is built, later passed to
         * deleteSavedQueue to remove exactly those events.
         */
        Object[] packetEvents;

        public SendingQueueTask(BlockingQueue queue, String appLabel) {
            this.queue = queue;
            this.appLabel = appLabel;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // EXTRACT QUEUE TO JSONARRAY

            JSONArray queueArray = null;
            try {
                queueArray = new JSONArray();

                // Copying does not remove events, unlike the polling in SendingExceptionsTask;
                // the copied events leave the queue only through deleteSavedQueue after a success
                // or a fully written body.
                packetEvents = queue.toArray();
                for (Object event : packetEvents) {

                    String stJson = (String) event;
                    if (stJson != null) {
                        JSONObject json = new JSONObject(stJson);
                        if (json.has("client_event_time")) {
                            long backTime = (System.currentTimeMillis() - json.getLong("client_event_time")) / 1000;
                            json.put("_backtime", backTime);
                        }
                        queueArray.put(json);
                    }
                }
            } catch (Exception e) {
                queueSending = false;
                CustomLogger.printLog("EXCEPTION at SendingQueueTask (doInBackground): " + e.toString());
                queueArray = null;
            }

            return queueArray;
        }

        @Override
        protected void onPostExecute(Object o) {

            // Nothing to send, or the snapshot failed to parse: the flag is released and the
            // events stay queued.
            if (o == null || ((JSONArray) o).length() == 0) {
                queueSending = false;
            } else {

                try {

                    // FORM JSON TO POST
                    JSONObject readyPackage = Utils.formPacketMessage((JSONArray) o, jsonBase, appLabel);
                    CustomLogger.printMassiveLog("SENDING PACKET json chunk ", readyPackage.toString());

                    if (client == null)
                        client = new OkHttpClient.Builder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .build();

                    RequestBody body = new FormBody.Builder()
                            .addEncoded("base", URLEncoder.encode(readyPackage.getJSONObject("base").toString(), "utf-8"))
                            .addEncoded("packet", URLEncoder.encode(readyPackage.getJSONArray("packet").toString(), "utf-8"))
                            .build();


                    CustomRequestBody monitoredRequest = new CustomRequestBody(body, new CustomRequestBody.Listener() {
                        @Override
                        public void onRequestProgress(long bytesWritten, long contentLength) {
                            try {
                                sent = bytesWritten == contentLength;
                            } catch (Exception ex) {
                            }
                        }
                    });

                    // packet
                    Request request = new Request.Builder()
                            .url(serverUrlPacket)
                            .post(monitoredRequest)
                            .build();

                    client.newCall(request).enqueue(new Callback() {

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {

                            CustomLogger.printLog("CALLBACK ON SENDING PACKET:" + System.getProperty("line.separator") + response.toString());
                            queueSending = false;
                            // Only a successful response removes the stored queue file and the
                            // sent events; other responses leave both for a later upload.
                            if (response.isSuccessful())
                                deleteSavedQueue(appLabel, packetEvents);

                            response.close();
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {

                            try {

                                // A fully written body counts as delivered; otherwise, if the
                                // service's latest event is close app, all queues are written to
                                // storage.
                                if (sent) {
                                    CustomLogger.printLog("PREVENTING DUPLICATION QUEUE " + queue.size() + " elements");
                                    deleteSavedQueue(appLabel, packetEvents);
                                } else if (jsonEvent.has("event") && jsonEvent.getString("event").equals("close app") && Utils.checkFreeStorageSpace(getApplicationContext())) {
                                    new SavingQueueTasks(getApplicationContext(), queues).execute();
                                }

                            } catch (Exception e1) {
                            }
                            queueSending = false;
                            CustomLogger.printLog("CALLBACK ON SENDING PACKET Failed:" + System.getProperty("line.separator") + e.toString());
                        }
                    });


                } catch (Exception e) {
                    queueSending = false;
                    CustomLogger.printLog("CALLBACK ON SENDING PACKET EXCEPTION:" + System.getProperty("line.separator") + e.toString());
                }

            }

        }


    }

    /**
     * Posts one enriched event, merged with the base fields, as flat form fields to the
     * single-event endpoint. A completed response triggers the next upload in priority order, and
     * a failure before the body was fully written puts the event back into its label queue.
     */
    private class SendingSingleEventTask extends AsyncTask {

        JSONObject input;
        String appLabel;
        boolean sent = false;

        public SendingSingleEventTask(JSONObject input, String appLabel) {
            this.input = input;
            this.appLabel = appLabel;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            FormBody body = null;

            try {
                // If merging fails, newJson is null, the next line throws, the exception is caught
                // and body stays null, so onPostExecute sends nothing.
                JSONObject newJson = addBaseToSingleEvent(input, appLabel);
                CustomLogger.printLog("SENDING SINGLE EVENT json:" + System.getProperty("line.separator") + newJson.toString());

                FormBody.Builder builder = new FormBody.Builder();

                Iterator<String> keys = newJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each top-level key becomes one form field; nested objects and arrays are
                    // sent as their JSON text.
                    builder.add(key, newJson.get(key).toString());
                }

                body = builder.build();

            } catch (Exception ex) {
                CustomLogger.printLog("EXCEPTION at SendingSingleEventTask (doInBackground):" + System.getProperty("line.separator") + ex.toString());
            }

            return body;
        }

        @Override
        protected void onPostExecute(Object o) {

            // With a null body, the event is neither sent nor queued.
            if (o != null) {
                if (client == null)
                    client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build();

                final CustomRequestBody monitoredRequest = new CustomRequestBody((RequestBody) o, new CustomRequestBody.Listener() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength) {
                        try {
                            sent = bytesWritten == contentLength;
                        } catch (Exception ex) {
                        }
                    }
                });

                // input
                Request request = new Request.Builder()
                        .url(serverUrlSingle)
                        .post(monitoredRequest)
                        .build();


                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {

                        CustomLogger.printLog("CALLBACK ON SINGLE EVENT:" + System.getProperty("line.separator") + input.toString() + System.getProperty("line.separator") + response.toString());
                        // Any HTTP response, successful or not, leads here, and the event is not
                        // stored again.
                        response.close();

                        // SEND STORED EXCEPTIONS FIRST, THEN QUEUE, THEN SAVED CHUNKS
                        if (Utils.exceptionFileExists(getApplicationContext()) && !queueSending) {
                            queueSending = true;
                            new SendingExceptionsTask(Utils.getExceptionsIfPresent(getApplicationContext())).execute();
                        } else {
                            try {
                                // A delivered close app event writes every queue to storage
                                // instead of starting further uploads.
                                if (input.has("event") && input.getString("event").equals("close app") && Utils.checkFreeStorageSpace(getApplicationContext())) {
                                    new SavingQueueTasks(getApplicationContext(), queues).execute();
                                } else if (!queues.get(appLabel).isEmpty() && !queueSending) {
                                    queueSending = true;
                                    new SendingQueueTask(queues.get(appLabel), appLabel).execute();
                                }
                                else if (hardwareCondition()) {
                                    // chunkSending is set before the lookup so another response
                                    // cannot start a second chunk run meanwhile; it is reset when
                                    // no label with chunks or no chunk is found.
                                    chunkSending = true;
                                    // Finds a label among the known labels that has saved chunk
                                    // files, then takes one chunk for it as a file path and queue
                                    // pair.
                                    String chunkAppLabel = Utils.getChunkAppLabelIfPresent(getApplication(), queues.keySet());
                                    if (chunkAppLabel != null) {
                                        Pair<String, BlockingQueue> pair = Utils.getChunkIfAvailable(getApplication(), chunkAppLabel);
                                        if (pair != null) {
                                            trySendingSavedChunks(chunkAppLabel, pair);
                                        } else
                                            chunkSending = false;
                                    } else
                                        chunkSending = false;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        try {
                            // A fully written body is treated as delivered and nothing is stored;
                            // otherwise the event goes back into its label queue for a later
                            // packet upload.
                            if (sent) {
                                CustomLogger.printLog("PREVENTING DUPLICATION SINGLE " + input.toString());
                            } else {
                                storeToQueue(input, appLabel);
                                // If that event was close app, the queues, now including the
                                // event, are written to storage.
                                if (input.has("event") && input.getString("event").equals("close app") && Utils.checkFreeStorageSpace(getApplicationContext())) {
                                    new SavingQueueTasks(getApplicationContext(), queues).execute();
                                }
                            }
                        } catch (Exception e1) {
                        }
                        CustomLogger.printLog("CALLBACK ON SINGLE EVENT Failed:" + System.getProperty("line.separator") + input.toString() + System.getProperty("line.separator") + e.toString());
                    }
                });

            }
        }
    }


}
