package com.selsatec.analytics.plugin.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.selsatec.analytics.plugin.tools.CustomLogger;
import com.selsatec.analytics.plugin.tools.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Writes each label's queue to its saved-queue file, replacing the earlier one. The events stay
 * in memory.
 */
public class SavingQueueTasks extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final HashMap<String, BlockingQueue> queues;

    public SavingQueueTasks(Context context, HashMap<String, BlockingQueue> queues) {
        this.context = context;
        // A copy, as the service may add a label's queue while this runs.
        this.queues = new HashMap<>(queues);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Map.Entry<String, BlockingQueue> queue : queues.entrySet()) {
            Utils.writeEvents(Utils.getSavedQueueFile(context, queue.getKey()), queue.getValue().toArray(), false);
            CustomLogger.printLog("QUEUE " + queue.getKey() + " SAVED WITH " + queue.getValue().size() + " EVENTS");
        }
        return null;
    }
}
