/*
 * Fills PrinterDeviceAdapter with a Wi-Fi device, a Bluetooth device and a serial device, then
 * checks that each row's TextView reads "method:name". Wi-Fi shows its set name rather than its
 * IP, Bluetooth shows its label, and the serial device shows its path.
 */
package com.prideza.sdk2;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prideza.sdk2.model.MacBluetoothPrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterDeviceAdapterTest {

    @Test
    public void rowsShowMethodAndName() {
        WifiPrinterDevice wifi = new WifiPrinterDevice();
        wifi.setIp("127.0.0.1");
        wifi.setName("Office");
        PrinterDeviceAdapter adapter = new PrinterDeviceAdapter();
        adapter.addDevice(wifi);
        adapter.addDevice(new MacBluetoothPrinterDevice("00:11:22:33:44:55", -40, "Label", "bluetooth"));
        adapter.addDevice(new SerialPortPrinterDevice("/dev/ttyS1", 9600));

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The expected texts follow the order in which devices were added.
        String[] rows = {"Wi-Fi:Office", "Bluetooth:Label", "Serial port:/dev/ttyS1"};
        View row = null;
        for (int i = 0; i < rows.length; i++) {
            // Each row after the first reuses the previous view, as a list recycles it.
            row = adapter.getView(i, row, parent);
            // The cast needs the row view to be a TextView itself, not a layout around one.
            assertEquals(rows[i], ((TextView) row).getText().toString());
        }
    }
}
