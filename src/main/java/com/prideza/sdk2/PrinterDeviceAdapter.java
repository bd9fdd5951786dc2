/*
 * Android list adapter that shows found printers as one text row each, labelled with the
 * connection type and the printer name. Rows are inflated once, and each row's TextView is stored
 * in its tag so reused views skip findViewById. The label comes from the connect_method string
 * array by index, picked by the device's runtime class.
 */
package com.prideza.sdk2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.util.ArrayList;
import java.util.List;

public class PrinterDeviceAdapter extends BaseAdapter {
    /**
     * Raw, public and changeable from outside; after changing it directly, callers must call
     * notifyDataSetChanged themselves, as addDevice does.
     */
    public List  devices = new ArrayList();

    public PrinterDeviceAdapter() {
    }

    public List  getDevices() {
        return devices;
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public PrinterDevice getItem(int position) {
        // Casts with no check, so any non-PrinterDevice object put in the raw list fails here with
        // ClassCastException.
        return (PrinterDevice) devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.psdk_widget_text_item, parent, false);
            tv = convertView.findViewById(R.id.text);
            convertView.setTag(tv);
        } else {
            tv = (TextView) convertView.getTag();
        }
        // Indexes 0 to 3 are used, so the connect_method array must hold at least four entries;
        // USB and USB accessory devices share index 1.
        String[] method = parent.getContext().getResources().getStringArray(R.array.connect_method);
        PrinterDevice device = getItem(position);
        // Device types not matched below show an empty row instead of failing.
        String text = "";
        if (device instanceof WifiPrinterDevice) {
            text = method[3] + ":" + device.getPrinterName();
        } else if (device instanceof BluetoothPrinterDevice) {
            text = method[0] + ":" + device.getPrinterName();
        } else if (device instanceof UsbPrinterDevice || device instanceof UsbAccessoryPrinterDevice) {
            text = method[1] + ":" + device.getPrinterName();
        }else if(device instanceof SerialPortPrinterDevice){
            text = method[2] + ":" + device.getPrinterName();
        }
        tv.setText(text);
        return convertView;
    }

    /**
     * Adds duplicates without checking, and must be called on the UI thread because it notifies
     * the list view.
     */
    public void addDevice(final PrinterDevice device) {
        devices.add(device);
        notifyDataSetChanged();

    }
}
