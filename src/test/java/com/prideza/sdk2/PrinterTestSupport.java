/*
 * Before each test, registers one ConnectionListener. It appends "connected", "fail" or
 * "disconnect" to events, and keeps the Printer from the last connect or failure. After each test
 * it removes the listeners and disconnects every connected printer with auto-reconnect off. It
 * then clears the list and idles the main looper. await() pumps the main looper because connection
 * callbacks that are posted there only run when it is idled.
 */
package com.prideza.sdk2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prideza.sdk2.model.PrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Shared part of the printer tests: connection events, bounded waits, clean-up. */
public abstract class PrinterTestSupport {
    /**
     * Callbacks can arrive on other threads while the test thread reads, so events is
     * copy-on-write and printer is volatile.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    volatile Printer printer;

    private final ConnectionListener listener = new ConnectionListener() {
        @Override
        public void onPrinterConnected(Printer p) {
            printer = p;
            events.add("connected");
        }

        @Override
        public void onPrinterConnectFail(Printer p) {
            // Kept on failure too, so a test can check that the failed printer refuses to print.
            printer = p;
            events.add("fail");
        }

        @Override
        public void onPrinterDisconnect(Printer p) {
            events.add("disconnect");
        }
    };

    @Before
    public void addListener() {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        Printer.addConnectionListener(listener);
    }

    @After
    public void disconnectAll() {
        // Listeners are removed first, so the disconnects below add no events.
        Printer.removeAllConnectionListener();
        // The loop walks a copy, so it is unaffected if disconnect removes the printer from the
        // live list.
        for (Printer p : new ArrayList<>(Printer.getConnectedPrinters())) {
            // Auto-reconnect is turned off before disconnecting, so the link is not reopened after
            // the test.
            p.setAutoReConnect(false, 0);
            p.disconnect();
        }
        Printer.getConnectedPrinters().clear();
        // Runs callbacks posted by the disconnects, so they cannot land in the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after 5 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after every idle, including once after the 5 s deadline passes,
        // before giving up.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    Printer connect(PrinterDevice device) throws InterruptedException {
        Printer.connect(device);
        assertTrue("connected", await(() -> events.contains("connected")));
        return printer;
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own runtime class, so the field must be
        // declared there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
