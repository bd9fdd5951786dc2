/*
 * Holds two lazily created shared objects: a thread pool for background work and a Handler bound
 * to the main looper. The pool has no core threads and an unbounded maximum, and it hands tasks
 * over a SynchronousQueue, so each submit runs at once on an idle or new thread, and threads idle
 * for 60 seconds end. runOnMainThread runs the action inline on the main thread and otherwise
 * posts it to run later. Both getters use double-checked locking on the class, so only one
 * instance of each is created.
 */
package com.prideza.sdk2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadUtil {

    /**
     * Volatile so the double-checked creation in getExecutor publishes a fully built pool to other
     * threads.
     */
    public static volatile ExecutorService executor;
    public static Handler mainHandler;

    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (ThreadUtil.class) {
                if (executor == null) {
                    ThreadFactory threadFactory = new ThreadFactory() {
                        // Numbers threads pool-1, pool-2 and so on in creation order; the count
                        // never resets, even after idle threads end.
                        public final AtomicInteger threadNumber = new AtomicInteger(1);
                        public final ThreadGroup group = new ThreadGroup("PrinterSdk");

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(
                                    group,
                                    r,
                                    "pool-" + threadNumber.getAndIncrement(),
                                    0
                            );
                            // Non-daemon, so a running task keeps the process's JVM alive until it
                            // finishes.
                            t.setDaemon(false);
                            t.setPriority(Thread.NORM_PRIORITY);
                            return t;
                        }
                    };
                    executor = new ThreadPoolExecutor(
                            0,
                            Integer.MAX_VALUE,
                            60L
                            , TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            threadFactory);
                }
            }
        }
        return executor;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (ThreadUtil.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    public static void runOnMainThread(Runnable action) {
        // Compares thread ids against the main looper's thread; when called from a background
        // thread the action runs later, not before this method returns.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            getMainHandler().post(action);
        } else {
            action.run();
        }
    }

    /**
     * A null task returns null instead of a Future, so callers must check before using the result.
     */
    public static Future submitTask(Runnable runnable) {
        if (runnable == null) {
            return null;
        }
        return getExecutor().submit(runnable);
    }
    public static Future submitTask(Callable callable) {
        if (callable == null) {
            return null;
        }
        return getExecutor().submit(callable);
    }
}
