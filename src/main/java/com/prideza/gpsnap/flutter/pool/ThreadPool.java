/*
 * Gives static, lazily built access to a main-thread Handler and a shared background executor.
 * Main-thread work runs inline when the caller is already on the main thread and is posted
 * otherwise. Background work goes to a cached pool whose threads start on demand and end after
 * sixty idle seconds. Both are built on first use under the class lock, so no setup call is
 * needed.
 */
package com.prideza.gpsnap.flutter.pool;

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

public class ThreadPool {
    private static Handler handler;
    private static volatile ExecutorService pool;

    public static void onMainScheduler(Runnable runnable) {
        // Thread ids are compared with the main looper's thread, so a call from the main thread
        // runs synchronously before this method returns.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            getHandler().post(runnable);
        } else {
            runnable.run();
        }
    }

    public static void removeAllCallbacksAndMessages() {
        // A null token clears every pending runnable and message on the shared handler, including
        // delayed ones queued by postDelay.
        getHandler().removeCallbacksAndMessages(null);
    }

    public static void postDelay(Runnable runnable, int delay) {
        getHandler().postDelayed(runnable, delay);
    }

    public static Future<?> submit(Runnable runnable) {
        if (runnable == null) {
            // Null tasks give a null Future rather than reaching the executor, so callers must
            // check the result.
            return null;
        }
        return getPool().submit(runnable);
    }

    public static <T> Future<T> submit(Callable<T> callable) {
        if (callable == null) {
            return null;
        }
        return getPool().submit(callable);
    }

    private static Handler getHandler() {
        if (handler == null) {
            synchronized (ThreadPool.class) {
                if (handler == null) handler = new Handler(Looper.getMainLooper());
            }
        }
        return handler;
    }

    private static ExecutorService getPool() {
        if (pool == null) {
            synchronized (ThreadPool.class) {
                if (pool == null) {
                    ThreadFactory factory = new ThreadFactory() {
                        private static final String NAME_PREFIX = "pool-";
                        private final AtomicInteger threadNumber = new AtomicInteger(1);
                        private final ThreadGroup group = new ThreadGroup("PrinterSdk");

                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread t = new Thread(group, runnable, NAME_PREFIX + threadNumber.getAndIncrement(), 0);
                            t.setDaemon(false);
                            t.setPriority(Thread.NORM_PRIORITY);
                            return t;
                        }
                    };
                    // Zero core threads plus a SynchronousQueue means each submit hands off to an
                    // idle thread or starts a new one; nothing queues, and the thread count is
                    // capped only by Integer.MAX_VALUE.
                    pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                            60L, TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            factory);
                }
            }
        }
        return pool;
    }
}
