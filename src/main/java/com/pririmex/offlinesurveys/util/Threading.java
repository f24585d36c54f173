/*
 * Runs tasks either on one shared pool of five worker threads or by posting them to the main
 * thread's looper.
 */
package com.pririmex.offlinesurveys.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Threading {
    private static ExecutorService service = Executors.newFixedThreadPool(5);

    public static void background(Runnable block) {
        service.execute(block);
    }

    public static void foreground(Runnable block) {
        new Handler(Looper.getMainLooper()).post(block);
    }
}
