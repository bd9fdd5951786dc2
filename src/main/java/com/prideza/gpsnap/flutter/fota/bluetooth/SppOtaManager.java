/*
 * Sends firmware update data to the first printer the printer SDK reports as connected, reporting
 * an error when no printer is connected or a write fails. After each successful write, a delayed
 * MESSAGE_WRITE on mHandler calls runDataSend again, so init must run before any data is sent.
 */
package com.prideza.gpsnap.flutter.fota.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.prideza.sdk2.Printer;

import java.io.IOException;

public final class SppOtaManager extends OtaManager {
  private static final String TAG = "";
  public static final int MESSAGE_WRITE = 3;
  private Handler mHandler;
  private final Handler.Callback sppCallback =
      msg -> {
        // Any other message is still reported as handled by returning true.
        if (msg.what == MESSAGE_WRITE) {
          runDataSend();
        }
        return true;
      };

  public SppOtaManager(Context context, BluetoothDevice device, EventListener listener) {
    super(context, device, listener);
  }

  @Override
  public void init() {
    // A Handler built without a Looper binds to the calling thread's looper, so init must run on a
    // thread that has one.
    mHandler = new Handler(sppCallback);
  }

  @Override
  public void release() {
    super.release();
  }

  @Override
  public void startOTA() {
    if (Printer.getConnectedPrinters().isEmpty()) {
      notifyOnError(OtaError.NOT_CONNECTED);
      return;
    }
    super.startOTA();
  }

  @Override
  protected void sendOtaDataOnce() {
    super.sendOtaDataOnce();
  }

  @Override
  protected boolean canSendNow() {
    // Sending continues only while a provider exists and its current block is unfinished.
    return dataProvider != null && !dataProvider.isBlockSendFinish();
  }

  @Override
  protected void btSendData(byte[] dataBytes, int delayMillis) {
    if (!Printer.getConnectedPrinters().isEmpty()) {

      try {
        // Only the first printer in the list receives the data.
        Printer.getConnectedPrinters().get(0).print(dataBytes);
      } catch (IOException e) {
        Log.e(TAG, "btSendData: " + e.getMessage());
        // The update stops here: the printer must not get the rest of an incomplete image.
        notifyOnError(OtaError.SEND_FAILED);
        return;
      }

      // Schedule the next send after the given delay
      mHandler.sendMessageDelayed(
          mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, dataBytes), delayMillis);
    } else {
      notifyOnError(OtaError.NOT_CONNECTED);
    }
  }
}
