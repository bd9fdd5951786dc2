/*
 * Plain TCP client. connect opens a socket to host and port, keeps its output stream for write,
 * and starts a background task that passes each block read from the socket to a listener; close
 * shuts the stream and the socket. write and close do nothing before a successful connect, and a
 * repeated connect while the socket is still open returns true without opening a new one.
 */
package com.prideza.sdk2;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class TcpClient {

    public String host;
    public int port;
    public Socket socket;
    public OutputStream outputStream;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean connect(final PrinterResponse listener) {
        // A new socket is opened only when there is none or the old one is closed or was never
        // connected; otherwise the method returns true and starts no second reader.
        if (socket == null || socket.isClosed() || !socket.isConnected())
            try {
                // The constructor connects on the calling thread and blocks until it succeeds or
                // throws; any IOException makes connect return false.
                socket = new Socket(host, port);
                // Disables Nagle's algorithm, so small writes are sent immediately instead of
                // being held for coalescing.
                socket.setTcpNoDelay(true);
                outputStream = socket.getOutputStream();
                ThreadUtil.submitTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reading ends at the end of the stream or when it throws. A null
                            // listener means nothing is read.
                            if (socket != null && listener != null) {
                                InputStream inputStream = socket.getInputStream();
                                byte[] buffer = new byte[1024];
                                int read;
                                while ((read = inputStream.read(buffer, 0, 1024)) != -1) {
                                    // Each callback gets a new array with only the bytes from this
                                    // read, at most 1024.
                                    listener.onPrinterResponse(Arrays.copyOfRange(buffer, 0, read));
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();

                return false;
            }
        return true;
    }

    public void close() {
        if (socket != null)
            try {
                // If either close throws, both fields keep their old values.
                outputStream.close();
                socket.close();

                outputStream = null;
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    public void write(byte[] bytes) throws IOException {
        // Writes are skipped silently when there is no socket or stream, or when bytes is null or
        // empty.
        if (socket != null && bytes != null && bytes.length > 0 && outputStream != null) {
            Log.d("TcpClient", String.format("write %d bytes", bytes.length));
            outputStream.write(bytes);
        }
    }
}
