/*
 * Base connection to a printer. A subclass's connect() opens the transport and sets the streams,
 * then calls onConnected, which starts a reader thread and a writer thread that share the
 * connected flag. Commands go into the writer's bounded queue and are sent in order; for a command
 * with a response listener, the writer first registers it with the reader, which hands incoming
 * bytes to the oldest pending command or fires that command's timeout. disconnect() clears
 * connected, wakes the writer with an empty command, closes the streams and notifies the listener.
 */
package com.prideza.sdk2;

import android.content.Context;

import com.prideza.sdk2.command.Cmd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses open the transport in connect() and then call either onConnected or notifyConnectFail.
 * Queued writes go through WriteThread, and replies are routed by ReadThread.
 */
public abstract class PrinterConnection {
    public Context context;
    public ConnectType connectType;
    public ConnectionListenerInternal connectionListener;
    /**
     * Volatile because the reader and writer loops poll it from their own threads; setting it
     * false is what ends both loops.
     */
    public volatile boolean connected;
    public InputStream inputStream;
    public OutputStream outputStream;
    public PrinterResponse responseListener;

    public WriteThread writeThread; // 写出指令
    public ReadThread readThread; // 读取指令

    public PrinterConnection(Context context, ConnectionListenerInternal connectionListener) {
        // Only the application context is kept; the USB subclasses register and unregister their
        // broadcast receivers on it.
        this.context = context.getApplicationContext();
        this.connectionListener = connectionListener;
    }

    /**
     * Wraps raw bytes in a command with no response listener; returns false when not connected,
     * before onConnected has created the writer, for null or empty data, or when the 1000-slot
     * queue is full.
     */
    public boolean queueBytes(byte[] data) {
        if (connected && writeThread != null) {
            return writeThread.enqueue(data);
        }
        return false;
    }

    /**
     * Writes straight to the stream on the caller's thread, bypassing the queue; the writer thread
     * uses this for each command, and UsbDevicePrinterConnection overrides it with bulk transfers.
     */
    public void writeBytes(byte[] data) throws IOException {
        if (outputStream == null) {
            throw new IOException("OutputStream is null");
        }

        outputStream.write(data);
    }

    public void writeRange(byte[] data, int offset, int length) throws IOException {
        if (outputStream == null) {
            throw new IOException("OutputStream is null");
        }

        outputStream.write(data, offset, length);
    }

    public int readBytes(byte[] buffer) throws IOException {
        if (inputStream == null) {
            throw new IOException("OutputStream is null");
        }

        return inputStream.read(buffer);
    }

    public int readBytes(byte[] buffer, int offset, int length) throws IOException {
        if (inputStream == null) {
            throw new IOException("OutputStream is null");
        }

        return inputStream.read(buffer, offset, length);
    }

    public void disconnect() {
        Logger.debug("Connection", "Printer disconnect");
        // Cleared first so both thread loops stop after their current step and their IOException
        // handlers skip a second disconnect.
        connected = false;

        if (writeThread != null) {
            // The writer may be blocked in takeFirst on an empty queue; this empty command wakes
            // it, is skipped by the length check, and lets the loop see that connected is false.
            writeThread.enqueue(new Cmd() {
                @Override
                public byte[] getBytes() {
                    return new byte[0];
                }
            });
        }

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            Logger.error("Connection", e);
        }

        if (connectionListener != null) {
            connectionListener.onPrinterDisconnect();
        }
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public void setResponseListener(PrinterResponse responseListener) {
        this.responseListener = responseListener;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The listener is stored on the command itself so the reader and the timeout task can find it;
     * returns false when not connected or when the queue is full.
     */
    public boolean sendCommand(Cmd cmd, PrinterResponse responseListener) {
        if (!connected || writeThread == null) {
            return false;
        }
        cmd.setResponseListener(responseListener);

        return writeThread.enqueue(cmd);
    }

    public void notifyConnectFail() {
        Logger.debug("Connection", "Printer connect fail");
        if (connectionListener != null) {
            connectionListener.onPrinterConnectFail();
        }
    }

    public void onConnected() {
        Logger.debug("Connection", "Printer connected");
        connected = true;

        // The reader is created before the writer because the writer calls
        // readThread.scheduleCommand as soon as it takes a command with a listener.
        readThread = new ReadThread();
        readThread.start();

        writeThread = new WriteThread();
        writeThread.start();

        if (connectionListener != null) {
            connectionListener.onPrinterConnected();
        }
    }

    public abstract void connect();

    public class WriteThread extends Thread {
        public final BlockingDeque<Cmd> commandQueue = new LinkedBlockingDeque<>(1000);

        public boolean enqueue(Cmd cmd) {
            if (cmd != null) {
                return commandQueue.offerLast(cmd);
            }
            return false;
        }

        @Override
        public void run() {
            super.run();
            while (connected) {
                try {
                    Cmd cmd = commandQueue.takeFirst();
                    byte[] cmdBytes = cmd.getBytes();
                    if (!connected || cmdBytes == null || cmdBytes.length <= 0) {
                        continue;
                    }

                    // Registered before the bytes go out so the reply can't arrive before the
                    // command is pending; this also starts its timeout, which counts from here
                    // rather than from the write.
                    if (cmd.getResponseListener() != null) {
                        readThread.scheduleCommand(cmd);
                    }

                    if (cmd.isReadUntilTimeout()) {
                        readThread.responseLength = 0;
                    }

                    Logger.debug("Connection", "write " + cmdBytes.length + " bytes");
                    writeBytes(cmdBytes);
                    // The reader compares against this time to decide whether collecting bytes is
                    // still inside the command's timeout.
                    cmd.setWriteTimeStamp(System.currentTimeMillis());
                } catch (IOException e) {
                    // Only a live connection is torn down here; once disconnect() has run, a write
                    // failure is ignored and the loop ends.
                    if (connected) {
                        Logger.error("Connection", e);
                        disconnect();
                    }
                } catch (Exception e) {
                    Logger.error("Connection", e);
                }
            }
            Logger.error("Connection", "Lost connection, stop WriteThread!");
            commandQueue.clear();
        }

        public boolean enqueue(byte[] data) {
            if (data != null && data.length > 0) {
                Cmd cmd = new Cmd() {
                    @Override
                    public byte[] getBytes() {
                        return data;
                    }
                };
                return commandQueue.offerLast(cmd);
            }
            return false;
        }
    }

    public class ReadThread extends Thread {
        public final int bufferSize = 1024;
        /**
         * Each read takes at most 1024 bytes, so a longer reply arrives in several chunks, each
         * handled as its own response unless the command collects until timeout.
         */
        public final byte[] readBuffer = new byte[bufferSize];
        /**
         * Collects chunks for a read-until-timeout command, up to 2048 bytes; responseLength
         * counts the bytes held and is shared with the writer and the timeout tasks.
         */
        public final byte[] responseBuffer = new byte[2048];
        public int responseLength = 0;

        /**
         * Commands awaiting replies, oldest first; at most 100, and scheduleCommand's offerLast
         * fails beyond that.
         */
        public final BlockingDeque<Cmd> pendingCommands = new LinkedBlockingDeque<>(100);

        public ScheduledExecutorService executor;

        @Override
        public void run() {
            super.run();
            while (connected) {
                try {
                    int length = readBytes(readBuffer);
                    // A socket gives -1 only at its end, once the printer has closed the link. USB
                    // reads give -1 on a timeout or an empty transfer, and a serial port gives 0.
                    if (length < 0 && (connectType == ConnectType.WIFI || connectType == ConnectType.BLUETOOTH)) {
                        throw new EOFException("The printer closed the connection");
                    }
                    if (length > 0) {
                        Logger.debug("Connection", "read " + length + " bytes");
                        // Replies are matched by order only: a chunk goes to the oldest pending
                        // command.
                        Cmd cmd = pendingCommands.peek();
                        if (cmd != null && cmd.getResponseListener() != null) {
                            // Keeps collecting while the chunk still fits and the command's
                            // timeout hasn't passed since its write; for example, with 1500 bytes
                            // held, a 600-byte chunk would pass 2048, so it is delivered on its
                            // own and the command is completed.
                            if (cmd.isReadUntilTimeout() && responseLength + length <= responseBuffer.length
                                    && (System.currentTimeMillis() - cmd.getWriteTimeStamp()) < cmd.getResponseTimeout()) {
                                System.arraycopy(readBuffer, 0, responseBuffer, responseLength, length);
                                responseLength += length;
                            } else if (pendingCommands.remove(cmd)) {
                                // Removes this command only; if its timeout took it first, the
                                // listener has had its null and the next command stays pending.
                                cmd.getResponseListener().onPrinterResponse(Arrays.copyOf(readBuffer, length));
                            }
                        }

                        if (responseListener != null) {
                            responseListener.onPrinterResponse(Arrays.copyOf(readBuffer, length));
                        }
                    }
                } catch (IOException e) {
                    if (connected) {
                        Logger.error("Connection", "IOException on read data");
                        Logger.error("Connection", e);
                        disconnect();
                    }
                }
            }

            Logger.error(PrinterConnection.class.getName(), "Connection was lost, stop ReadThread!");
            // Clearing the pending commands means any timeout task still to run finds nothing to
            // remove and calls no listener; the executor is then shut down with the connection.
            pendingCommands.clear();
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
                executor = null;
            }
        }

        /**
         * Schedules the command's timeout and adds it to the pending queue; the executor is
         * created on first use and again after run() has shut it down.
         */
        public boolean scheduleCommand(Cmd cmdForResponse) {
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newScheduledThreadPool(5);
            }

            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    PrinterResponse responseListener = cmdForResponse.getResponseListener();
                    // remove succeeds only if the reader hasn't already completed this command, so
                    // each command is settled by only one of the reader and the timeout.
                    if (pendingCommands.remove(cmdForResponse)) {
                        if (responseListener != null) {
                            responseListener.onPrinterResponse(null);
                        }

                        // A read-until-timeout command gets a second call: the collected bytes, or
                        // null if none came, after which the buffer is reset for the next command.
                        if (cmdForResponse.isReadUntilTimeout() && responseListener != null) {
                            if (responseLength > 0) {
                                responseListener.onPrinterResponse(Arrays.copyOf(responseBuffer, responseLength));
                            } else {
                                responseListener.onPrinterResponse(null);
                            }
                            responseLength = 0;
                        }
                    }
                }
            }, cmdForResponse.getResponseTimeout(), TimeUnit.MILLISECONDS);
            return pendingCommands.offerLast(cmdForResponse);
        }
    }
}
