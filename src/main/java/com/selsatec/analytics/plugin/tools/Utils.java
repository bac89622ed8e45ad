/*
 * Static helpers used by the plug-in's service and tasks: reporting an event by starting
 * EvaAnalyticsService, device checks, and all on-disk event storage. Every storage path is built
 * from getSDCardCachePath, so the files follow whichever cache directory is available. readEvents
 * and writeEvents are the one line-per-event format shared by queues, chunks, exceptions and
 * old-layout files. listFiles turns a missing folder into an empty array, so scans over storage
 * that does not exist do nothing.
 */
package com.selsatec.analytics.plugin.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Pair;

import com.selsatec.analytics.plugin.BuildConfig;
import com.selsatec.analytics.plugin.EvaAnalyticsService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Helpers of the plug-in. Storage lies in one folder under the cache path, each file one event
 * JSON a line: exceptions.json, and a folder per label with its saved queue (queue.json) and its
 * chunks (chunk_TIME.json). Files lying directly in the folder under other names are messages of
 * the earlier layout.
 */
public class Utils {

    private static final String STORAGE_FOLDER = "eva_analytics";
    private static final String EXCEPTION_FILE = "exceptions.json";
    private static final String QUEUE_FILE = "queue.json";
    private static final String CHUNK_PREFIX = "chunk_";
    /**
     * Bounds the ArrayBlockingQueue used to restore a saved queue. readEvents stops once offer
     * fails, so a queue file with 501 lines comes back with 500 events.
     */
    public static final int QUEUE_CAPACITY = 500;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, and checkFreeStorageSpace requires strictly more than
     * this.
     */
    private static final long MIN_FREE_SPACE = 10 * 1024 * 1024;

    public static void sendEvent(Context context, String event, String level, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        // The stack trace is turned into text so that it can travel in the string field text2.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        sendEvent(context, event, level, stackTrace.toString());
    }

    /**
     * Starts EvaAnalyticsService with the event {"event", "text1": level, "text2": text} under the
     * game's label.
     */
    public static void sendEvent(Context context, String event, String level, String text) {
        try {
            JSONObject json = new JSONObject();
            json.put("event", event);
            json.put("text1", level);
            json.put("text2", text);
            Intent intent = new Intent(context, EvaAnalyticsService.class);
            intent.putExtra("stringJsonEvent", json.toString());
            intent.putExtra("appLabel", BuildConfig.app);
            context.startService(intent);
        } catch (Exception e) {
            // Any failure, including a failing startService, is logged and swallowed, so a report
            // never throws into its caller.
            CustomLogger.printLog("EXCEPTION at sendEvent: " + e.toString());
        }
    }

    public static boolean checkNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that case counts
        // as offline.
        return network != null && network.isConnected();
    }

    public static boolean checkFreeStorageSpace(Context context) {
        // Measures the cache root rather than the eva_analytics folder, which may not exist yet.
        return new File(getSDCardCachePath(context)).getUsableSpace() > MIN_FREE_SPACE;
    }

    public static boolean checkRamUsage(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        // lowMemory is the system's own low-memory flag, so true here means memory is not low.
        return !memory.lowMemory;
    }

    public static boolean isRooted(Context context) {
        // A build signed with test keys counts as rooted without looking for an su binary.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;
        for (String folder : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"}) {
            if (new File(folder + "su").exists())
                return true;
        }
        return false;
    }

    public static String getSDCardCachePath(Context context) {
        File folder = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and in that case
        // storage falls back to the internal cache.
        if (folder == null)
            folder = context.getCacheDir();
        return folder.getAbsolutePath();
    }

    public static HashMap<String, BlockingQueue> grabAllSavedQueues(Context context) {
        HashMap<String, BlockingQueue> queues = new HashMap<>();
        // Every entry is tried as a label folder. For a plain file such as exceptions.json, the
        // queue.json path below is not a file, so that entry is skipped.
        for (File folder : listFiles(getStorageFolder(context))) {
            File file = new File(folder, QUEUE_FILE);
            if (file.isFile())
                queues.put(folder.getName(), readEvents(file, new ArrayBlockingQueue<String>(QUEUE_CAPACITY)));
        }
        return queues;
    }

    public static File getSavedQueueFile(Context context, String appLabel) {
        return new File(getLabelFolder(context, appLabel), QUEUE_FILE);
    }

    public static void deleteSavedQueue(Context context, String appLabel) {
        // The result of delete is ignored, so deleting a queue file that does not exist is
        // harmless.
        getSavedQueueFile(context, appLabel).delete();
    }

    public static void addExceptionToStorage(Context context, JSONObject json) {
        // Append mode, so each call adds exactly one line after any stored exceptions.
        writeEvents(getExceptionFile(context), new Object[]{json}, true);
    }

    public static boolean exceptionFileExists(Context context) {
        return getExceptionFile(context).exists();
    }

    public static BlockingQueue getExceptionsIfPresent(Context context) {
        // An unbounded queue, so every stored exception line is read, unlike restored queues,
        // which stop at 500.
        return readEvents(getExceptionFile(context), new LinkedBlockingQueue<String>());
    }

    /**
     * Deletes the first sentCount exceptions, those of the sent packet, and the file once none is
     * left; exceptions stored while the packet was in flight stay.
     */
    public static void deleteExceptionFile(Context context, int sentCount) {
        File file = getExceptionFile(context);
        BlockingQueue<String> left = readEvents(file, new LinkedBlockingQueue<String>());
        // If 3 were sent and 2 were stored meanwhile, 5 lines are read, 3 are polled and the 2
        // newer ones are rewritten. poll returns null on an empty queue, so a sentCount larger
        // than the file simply empties it.
        for (int i = 0; i < sentCount; i++)
            left.poll();
        if (left.isEmpty())
            file.delete();
        else
            writeEvents(file, left.toArray(), false);
    }

    public static File getNewChunkFile(Context context, String appLabel) {
        // Names differ only in the millisecond time, so as long as the time has the same number of
        // digits, name order matches creation order; getOldestChunk depends on this.
        return new File(getLabelFolder(context, appLabel), CHUNK_PREFIX + System.currentTimeMillis() + ".json");
    }

    /**
     * A label of the set that has a saved chunk, or null.
     */
    public static String getChunkAppLabelIfPresent(Context context, Set<String> appLabels) {
        for (String appLabel : appLabels) {
            // Returns the first match in the set's iteration order. This is not the label with the
            // oldest chunk.
            if (getOldestChunk(context, appLabel) != null)
                return appLabel;
        }
        return null;
    }

    /**
     * The label's oldest chunk file path and its events, or null when it has none.
     */
    public static Pair<String, BlockingQueue> getChunkIfAvailable(Context context, String appLabel) {
        File chunk = getOldestChunk(context, appLabel);
        if (chunk == null)
            return null;
        // The absolute path is returned so that the caller can later delete exactly this file with
        // deleteChunkFile.
        return new Pair<String, BlockingQueue>(chunk.getAbsolutePath(), readEvents(chunk, new LinkedBlockingQueue<String>()));
    }

    public static void deleteChunkFile(String path) {
        new File(path).delete();
    }

    /**
     * Deletes the message files of the earlier layout and returns the highest session_count that
     * their events carry, 0 when there are none.
     */
    public static int deleteOldStorage(Context context) {
        int sessionCount = 0;
        for (File file : listFiles(getStorageFolder(context))) {
            // Only plain files directly in the storage folder are removed. Label folders and
            // exceptions.json are left alone.
            if (file.isFile() && !file.getName().equals(EXCEPTION_FILE)) {
                for (Object event : readEvents(file, new LinkedBlockingQueue<String>())) {
                    try {
                        // optInt gives 0 when the key is missing or not a number. Events carrying
                        // 7 and 5 return 7. A line that is not JSON is logged and skipped, and its
                        // file is still deleted.
                        sessionCount = Math.max(sessionCount, new JSONObject((String) event).optInt("session_count"));
                    } catch (JSONException e) {
                        CustomLogger.printLog("OLD MESSAGE IS NOT JSON: " + event);
                    }
                }
                file.delete();
            }
        }
        return sessionCount;
    }

    /**
     * Deletes storage files that hold no event, and label folders left empty.
     */
    public static void deleteRudimentStorage(Context context) {
        for (File file : listFiles(getStorageFolder(context))) {
            if (file.isDirectory()) {
                for (File labelFile : listFiles(file)) {
                    // holdsEvent stops at the first non-blank line, so the check reads little even
                    // for a large file.
                    if (!holdsEvent(labelFile))
                        labelFile.delete();
                }
                // A folder is deleted only when it is empty.
                file.delete();
            } else if (!holdsEvent(file)) {
                file.delete();
            }
        }
    }

    /**
     * {"base": a copy of base with "app": appLabel, "packet": events}; base itself stays unchanged.
     */
    public static JSONObject formPacketMessage(JSONArray events, JSONObject base, String appLabel) {
        try {
            // Copying through toString means that adding "app" never changes the base object the
            // caller keeps.
            JSONObject packetBase = new JSONObject(base.toString());
            packetBase.put("app", appLabel);
            JSONObject packet = new JSONObject();
            packet.put("base", packetBase);
            packet.put("packet", events);
            return packet;
        } catch (JSONException e) {
            CustomLogger.printLog("EXCEPTION at formPacketMessage: " + e.toString());
            // Callers get null when building the packet fails and must check for it.
            return null;
        }
    }

    /**
     * Writes each event's text as one line, after the file's lines when appending.
     */
    public static void writeEvents(File file, Object[] events, boolean append) {
        // Creates the label folder on its first write. Every path built in this class has a parent
        // folder.
        file.getParentFile().mkdirs();
        // With append false the file is truncated first. An IOException partway through is only
        // logged and leaves the lines already written.
        try (Writer writer = new FileWriter(file, append)) {
            for (Object event : events)
                writer.write(event + "\n");
        } catch (IOException e) {
            CustomLogger.printLog("EXCEPTION writing " + file + ": " + e.toString());
        }
    }

    private static File getStorageFolder(Context context) {
        return new File(getSDCardCachePath(context), STORAGE_FOLDER);
    }

    private static File getLabelFolder(Context context, String appLabel) {
        return new File(getStorageFolder(context), appLabel);
    }

    private static File getExceptionFile(Context context) {
        return new File(getStorageFolder(context), EXCEPTION_FILE);
    }

    private static File getOldestChunk(Context context, String appLabel) {
        File oldest = null;
        for (File file : listFiles(getLabelFolder(context, appLabel))) {
            // Files without the chunk_ prefix, such as queue.json, are skipped. Among chunks, the
            // smallest name wins: chunk_1000.json comes before chunk_2000.json.
            if (file.getName().startsWith(CHUNK_PREFIX) && (oldest == null || file.getName().compareTo(oldest.getName()) < 0))
                oldest = file;
        }
        return oldest;
    }

    private static File[] listFiles(File folder) {
        File[] files = folder.listFiles();
        // File.listFiles returns null for a missing path or for a path that is not a directory.
        return files == null ? new File[0] : files;
    }

    private static boolean holdsEvent(File file) {
        // A capacity of 1 ends the read at the first non-blank line.
        return !readEvents(file, new ArrayBlockingQueue<String>(1)).isEmpty();
    }

    /**
     * Adds the file's non-blank lines to events until it is full.
     */
    private static BlockingQueue<String> readEvents(File file, BlockingQueue<String> events) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // Blank lines are skipped without being offered. The loop ends at end of file or when
            // offer fails because the queue is full. A missing file raises FileNotFoundException,
            // which is logged, and the queue is returned unchanged.
            while ((line = reader.readLine()) != null && (line.trim().isEmpty() || events.offer(line))) {
            }
        } catch (IOException e) {
            CustomLogger.printLog("EXCEPTION reading " + file + ": " + e.toString());
        }
        return events;
    }
}
