package com.prideza.sdk2;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Printer connection over a serial device file such as /dev/ttyS1. The line speed is set with
 * stty, then the file's streams serve as the link. A plain file needs no line settings, so it can
 * stand in for a port: what is written is appended to it.
 */
public class SerialPortConnection extends PrinterConnection {
    public static final String TAG = "SerialPortConnection";
    public final String path;
    public final int baudRate;

    public SerialPortConnection(Context context, String path, int baudRate, ConnectionListenerInternal connectionListener) {
        super(context, connectionListener);
        connectType = ConnectType.SERIAL_PORT;
        this.path = path;
        this.baudRate = baudRate;
    }

    @Override
    public void connect() {
        // Runs on a worker thread because stty and opening a tty may block.
        ThreadUtil.submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    if (!file.exists()) {
                        throw new IOException("no such device: " + path);
                    }
                    // Only a device (not a regular file) has a line to set; a failed stty fails
                    // the connect.
                    if (!file.isFile()) {
                        Process p = new ProcessBuilder("stty", "-F", path, String.valueOf(baudRate), "raw", "-echo")
                                .redirectErrorStream(true).start();
                        if (p.waitFor() != 0) {
                            throw new IOException("stty failed for " + path);
                        }
                    }
                    inputStream = new FileInputStream(file);
                    outputStream = new FileOutputStream(file, true);
                    onConnected();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    try {
                        if (inputStream != null) inputStream.close();
                        if (outputStream != null) outputStream.close();
                    } catch (IOException ignored) {
                    }
                    inputStream = null;
                    outputStream = null;
                    notifyConnectFail();
                }
            }
        });
    }

    @Override
    public int readBytes(byte[] buffer) throws IOException {
        int length = super.readBytes(buffer);
        // A plain file gives end of file instead of blocking like a tty; wait a little so the
        // reader loop does not spin.
        if (length < 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return 0;
        }
        return length;
    }
}
