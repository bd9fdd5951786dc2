package com.prideza.gpsnap.flutter.fota.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * Sends a firmware image to the printer packet by packet. Subclasses say how a packet is written
 * and call runDataSend once it is out; listener calls arrive on the main thread.
 */
public abstract class OtaManager {
  /** Delay a subclass waits after each packet before the next one is sent. */
  private static final int SEND_DELAY_MILLIS = 0;

  protected final Context context;
  protected final BluetoothDevice device;
  private final EventListener listener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  protected DataProvider dataProvider;
  private boolean allFinishNotified;

  public OtaManager(Context context, BluetoothDevice device, EventListener listener) {
    this.context = context;
    this.device = device;
    this.listener = listener;
  }

  public abstract void init();

  public void release() {
    dataProvider = null;
  }

  /** Splits the image into packets (one block: the whole image) and reports ready. */
  public void setOtaData(byte[] data) {
    dataProvider =
        new DataProvider(
            data, OtaConstants.DEFAULT_PACKET_SIZE, OtaConstants.UNDEFINED_BLOCK_SIZE);
    allFinishNotified = false;
    mainHandler.post(listener::onOtaReady);
  }

  public boolean isReadyToUpdate() {
    return dataProvider != null;
  }

  public void startOTA() {
    sendOtaDataOnce();
  }

  /** Sends the next packet and reports the share of the image sent so far. */
  protected void sendOtaDataOnce() {
    if (!canSendNow()) {
      return;
    }
    byte[] packet = dataProvider.nextPacket();
    final int progress = dataProvider.getProgress();
    btSendData(packet, SEND_DELAY_MILLIS);
    mainHandler.post(() -> listener.onOtaProgress(progress));
  }

  /** Called after a packet went out: sends the next one, or reports the end once. */
  protected void runDataSend() {
    if (canSendNow()) {
      sendOtaDataOnce();
    } else if (dataProvider != null && !allFinishNotified) {
      allFinishNotified = true;
      mainHandler.post(listener::onOtaAllFinish);
    }
  }

  protected abstract boolean canSendNow();

  protected abstract void btSendData(byte[] dataBytes, int delayMillis);

  protected void notifyOnError(final OtaError error) {
    mainHandler.post(() -> listener.onOtaError(error));
  }

  /** The image cut into packets, with the cursor of the next packet to send. */
  protected static class DataProvider {
    private final byte[] data;
    private final int packetSize;
    private final int blockEnd;
    private int offset;

    DataProvider(byte[] data, int packetSize, int blockSize) {
      this.data = data;
      this.packetSize = packetSize;
      this.blockEnd =
          blockSize == OtaConstants.UNDEFINED_BLOCK_SIZE
              ? data.length
              : Math.min(blockSize, data.length);
    }

    public boolean isBlockSendFinish() {
      return offset >= blockEnd;
    }

    byte[] nextPacket() {
      int end = Math.min(offset + packetSize, blockEnd);
      byte[] packet = Arrays.copyOfRange(data, offset, end);
      offset = end;
      return packet;
    }

    int getProgress() {
      return data.length == 0 ? 100 : (int) (offset * 100L / data.length);
    }
  }

  public interface EventListener {
    void onOtaReady();

    void onOtaProgress(int progress);

    void onOtaAllFinish();

    void onOtaError(OtaError error);
  }
}
