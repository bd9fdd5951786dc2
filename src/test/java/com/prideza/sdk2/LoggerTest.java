/*
 * With logging on and given a file, a connect to a device of no known type writes "invalid device"
 * to that file. After logging is turned off, the same connect leaves the file's length unchanged.
 */
package com.prideza.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prideza.sdk2.model.PrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * An anonymous PrinterDevice matches none of the known device types, so connect rejects it.
     */
    private static final PrinterDevice UNKNOWN = new PrinterDevice() {
        @Override
        public String getPrinterName() {
            return "unknown";
        }
    };

    @Test
    public void enabledLogIsWrittenToTheFile() throws Exception {
        File log = File.createTempFile("sdk", ".log");
        log.deleteOnExit();
        Printer.setLogEnable(true, log);
        try {
            Printer.connect(UNKNOWN);
        } finally {
            // Runs in finally, so logging is off again even if connect throws.
            Printer.setLogEnable(false, log);
        }
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("invalid device"));

        long size = log.length();
        Printer.connect(UNKNOWN);
        // An unchanged length shows nothing was appended once logging was off.
        assertEquals(size, log.length());
    }
}
