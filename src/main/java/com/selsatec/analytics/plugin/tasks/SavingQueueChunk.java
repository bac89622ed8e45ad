/*
 * Background task that copies one label's in-memory event queue into a new chunk file, one event
 * per line. The queue is only read here and never drained, so emptying it after the write is up to
 * whoever runs the task.
 */
package com.selsatec.analytics.plugin.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.selsatec.analytics.plugin.tools.CustomLogger;
import com.selsatec.analytics.plugin.tools.Utils;

import java.io.File;
import java.util.concurrent.BlockingQueue;

/**
 * Writes the events of a full queue to a new chunk file of the label.
 */
public class SavingQueueChunk extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final BlockingQueue events;
    private final String appLabel;

    public SavingQueueChunk(Context context, BlockingQueue events, String appLabel) {
        this.context = context;
        this.events = events;
        this.appLabel = appLabel;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File chunk = Utils.getNewChunkFile(context, appLabel);
        Utils.writeEvents(chunk, events.toArray(), false);
        // The size is read after the write, so it can differ from the number of lines written if
        // the queue changed in between.
        CustomLogger.printLog("CHUNK SAVED " + chunk + " WITH " + events.size() + " EVENTS");
        return null;
    }
}
