/*
 * Installs a default uncaught exception handler that logs each crash, reports it as a "crashlog"
 * event through Utils.sendEvent, then hands it to the previously installed default handler, and
 * keeps the application in a static field for getAppContext.
 */
package com.selsatec.analytics.plugin;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.selsatec.analytics.plugin.tools.CustomLogger;
import com.selsatec.analytics.plugin.tools.Utils;

public class CustomApplication extends MultiDexApplication {

    private static Context appContext;
    public Thread.UncaughtExceptionHandler exceptionHandler;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        if(exceptionHandler == null) {
            exceptionHandler = new Thread.UncaughtExceptionHandler() {
                Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {

                    CustomLogger.printLog("UNITY CORE UNHANDLED EXCEPTION!");
                    Utils.sendEvent(getAppContext(), "crashlog", "error", throwable);

                    if (oldHandler != null)
                        oldHandler.uncaughtException(thread, throwable);
                }
            };
        }

        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        super.onCreate();
        // Until this runs, getAppContext returns null.
        appContext = this;
        Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
    }
}
