package com.prideza.gpsnap.flutter.fota.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.prideza.gpsnap.MainActivity;
import com.prideza.sdk2.BluetoothConnection;
import com.prideza.sdk2.Printer;
import com.prideza.sdk2.PrinterContentProvider;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.standin.StandInPrinter;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Firmware update through the ota channel as the Flutter side calls it, and the packet split. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
  private final StandardMessageCodec codec = new StandardMessageCodec();
  private final List<String> events = new CopyOnWriteArrayList<>();
  /**
   * Only callbacks with arguments, meaning progress and error, add here. It is not cleared with
   * events, so indexes count from the start of a test.
   */
  private final List<Object> args = new CopyOnWriteArrayList<>();
  private ActivityController<MainActivity> controller;
  private BinaryMessenger messenger;
  private StandInPrinter standIn;

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(PrinterContentProvider.class);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    for (String name : new String[] {"onOtaReady", "onOtaProgress", "onOtaAllFinish", "onOtaError"}) {
      new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.FlutterOtaApi." + name, codec)
          .setMessageHandler(
              (message, reply) -> {
                events.add(name);
                if (message != null) args.add(message);
                // An empty reply list has no more than one element, which sendToFlutter reads as
                // success.
                reply.reply(Collections.emptyList());
              });
    }
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    Printer.getConnectedPrinters().clear();
    if (standIn != null) standIn.stop();
  }

  /**
   * Runs the main looper after each sleep so callbacks are delivered. Fails with "timed out" after
   * 5 s.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static byte[] image(int size) {
    byte[] data = new byte[size];
    // Each byte mixes its index and its 256-byte block, so a misplaced packet changes the bytes
    // compared. For example, i = 300 gives 2101, stored as 53.
    for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + i / 256);
    return data;
  }

  private void ota(byte[] data) throws Exception {
    File file = File.createTempFile("firmware", ".bin");
    file.deleteOnExit();
    Files.write(file.toPath(), data);
    ota(file.getPath());
  }

  private void ota(String path) {
    List<Object> replies = new ArrayList<>();
    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.PlatformHostApi.ota", codec)
        .send(Collections.singletonList(path), replies::add);
    assertEquals(List.of(Collections.singletonList(null)), replies);
  }

  @Test
  public void otaSendsFileToConnectedPrinterInPackets() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    standIn = new StandInPrinter(port);
    standIn.start();
    WifiPrinterDevice device = new WifiPrinterDevice();
    device.setIp("127.0.0.1");
    device.setPort(port);
    // Connects through Printer directly rather than over the channel, so ota finds a connected
    // printer.
    Printer.connect(device);
    await(() -> !Printer.getConnectedPrinters().isEmpty());
    // Three full packets plus 100 bytes make four packets. With the 512-byte packets the last test
    // expects, that is 1636 bytes, and progress rounds down: 512/1636 gives 31, 1024 gives 62,
    // 1536 gives 93, and the end gives 100.
    byte[] data = image(3 * OtaConstants.DEFAULT_PACKET_SIZE + 100);

    ota(data);
    await(() -> events.contains("onOtaAllFinish"));
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(standIn.awaitReceived(data.length, 5000));
    assertArrayEquals(data, standIn.received());
    assertEquals("onOtaReady", events.get(0));
    assertEquals("onOtaAllFinish", events.get(events.size() - 1));
    assertEquals(1, Collections.frequency(events, "onOtaAllFinish"));
    // Four packets, each reporting the share sent so far.
    assertEquals(List.of(List.of(31L), List.of(62L), List.of(93L), List.of(100L)), args);
  }

  @Test
  public void otaWithoutPrinterOrFileReportsAnError() throws Exception {
    ota(image(10));
    await(() -> events.contains("onOtaError"));
    OtaError error = OtaError.NOT_CONNECTED;
    // With no printer, only onOtaReady comes before the error.
    assertEquals(List.of(error.getErrorCode(), error.getDescription()), args.get(0));
    assertEquals(List.of("onOtaReady", "onOtaError"), events);

    events.clear();
    // A path with no file behind it fails reading. This is args.get(1) because the first error is
    // still held.
    ota(new File(controller.get().getFilesDir(), "missing.bin").getPath());
    await(() -> events.contains("onOtaError"));
    error = OtaError.READ_FAILED;
    assertEquals(List.of(error.getErrorCode(), error.getDescription()), args.get(1));
  }

  @Test
  public void otaStopsWithAnErrorWhenAPacketCannotBeWritten() throws Exception {
    // The Bluetooth connect needs this permission under Robolectric.
    shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothDevice device =
        controller.get().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:88");
    Printer.connect(new BluetoothPrinterDevice(device, -40, "bt"));
    await(() -> !Printer.getConnectedPrinters().isEmpty());
    // The printer's end of the link is gone: every write fails.
    shadowOf(device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID)).getOutputStreamSink().close();

    ota(image(3 * OtaConstants.DEFAULT_PACKET_SIZE));
    await(() -> events.contains("onOtaError"));
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    // Once a write fails, completion must never be reported.
    assertFalse(events.contains("onOtaAllFinish"));
    OtaError error = OtaError.SEND_FAILED;
    assertTrue(args.contains(List.of(error.getErrorCode(), error.getDescription())));
  }

  @Test
  public void lastPacketHoldsTheRemainderAndFinishIsReportedOnce() {
    List<byte[]> packets = new ArrayList<>();
    List<String> calls = new ArrayList<>();
    OtaManager manager =
        new OtaManager(controller.get(), null, new OtaManager.EventListener() {
          public void onOtaReady() { calls.add("ready"); }
          public void onOtaProgress(int progress) { calls.add("" + progress); }
          public void onOtaAllFinish() { calls.add("finish"); }
          public void onOtaError(OtaError error) { calls.add("error"); }
        }) {
          public void init() {}

          // Allows a send while the data provider still has blocks left.
          protected boolean canSendNow() {
            return dataProvider != null && !dataProvider.isBlockSendFinish();
          }

          // Captures each packet instead of writing it. The delay is ignored.
          protected void btSendData(byte[] dataBytes, int delayMillis) {
            packets.add(dataBytes);
          }
        };
    byte[] data = image(2 * OtaConstants.DEFAULT_PACKET_SIZE + 1);
    manager.setOtaData(data);
    manager.startOTA();
    // As SppOtaManager's handler does after each write, plus calls past the end.
    for (int i = 0; i < 5; i++) manager.runDataSend();
    shadowOf(Looper.getMainLooper()).idle();

    // With 2 × 512 + 1 = 1025 bytes, the packets end at 512, 1024 and 1025, so the last one holds
    // a single byte.
    int[] ends = {512, 1024, 1025};
    assertEquals(3, packets.size());
    for (int i = 0; i < 3; i++) {
      assertArrayEquals(Arrays.copyOfRange(data, i * 512, ends[i]), packets.get(i));
    }
    // Progress rounds down: 512/1025 gives 49, 1024/1025 gives 99, then 100. The two extra
    // runDataSend calls add no packet and no second finish.
    assertEquals(List.of("ready", "49", "99", "100", "finish"), calls);
  }
}
