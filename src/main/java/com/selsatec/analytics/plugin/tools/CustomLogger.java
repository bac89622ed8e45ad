package com.selsatec.analytics.plugin.tools;

import android.util.Log;

/**
 * Logcat output of the plug-in, under one tag. Long texts go out in pieces short enough for
 * Logcat to keep each one whole.
 */
public class CustomLogger {

    private static final String TAG = "EvaAnalytics";
    private static final int PIECE_LENGTH = 4000;

    public static void printLog(String text) {
        Log.d(TAG, text);
    }

    public static void printMassiveLog(String title, String text) {
        int pieces = Math.max(1, (text.length() + PIECE_LENGTH - 1) / PIECE_LENGTH);
        for (int i = 0; i < pieces; i++) {
            int end = Math.min(text.length(), (i + 1) * PIECE_LENGTH);
            Log.d(TAG, title + " (" + (i + 1) + "/" + pieces + ") " + text.substring(i * PIECE_LENGTH, end));
        }
    }

    public static void printChunkLog(String title, String text) {
        printMassiveLog(title, text);
    }
}
