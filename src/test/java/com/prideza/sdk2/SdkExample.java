package com.prideza.sdk2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.standin.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's start, outside the default test run: connects to the stand-in printer on 127.0.0.1
 * over TCP, prints a BitmapCanvas label in each language, queries status, model and language,
 * prints a self-test page and sets the network over TCP and UDP, printing what comes back.
 * mvn test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(16);

    private Object answer() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object a = answers.poll(10, TimeUnit.MILLISECONDS);
            if (a != null) {
                return a;
            }
        }
        return "(no answer)";
    }

    private void put(Object o) {
        answers.offer(o == null ? "null" : o);
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        StandInPrinter standIn = new StandInPrinter();
        standIn.start();
        Printer.setBroadcastAddress("127.0.0.1");

        Printer.addConnectionListener(new ConnectionListener() {
            public void onPrinterConnected(Printer p) {
                put(p);
            }

            public void onPrinterConnectFail(Printer p) {
                put("connect failed");
            }

            public void onPrinterDisconnect(Printer p) {
                put("disconnected");
            }
        });
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp("127.0.0.1");
        device.setPort(StandInPrinter.TCP_PORT);
        Printer.connect(device);
        Object connected = answer();
        System.out.println("connect: " + connected);
        if (!(connected instanceof Printer)) {
            standIn.stop();
            return;
        }
        Printer printer = (Printer) connected;

        BitmapCanvas canvas = new BitmapCanvas(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        int y = canvas.drawText(10, 30, "Stand-in label: text wraps inside the box", 24, null, 200, 0, 6);
        canvas.drawLine(10, y, 310, y, 3);
        canvas.drawRect(220, 10, 310, 100, 2);
        Bitmap dot = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLACK);
        canvas.drawImage(10, y + 10, dot);

        for (Instruction instruction : Instruction.values()) {
            PrinterConfig config = new PrinterConfig();
            config.setInstruction(instruction);
            int before = standIn.received().length;
            printer.print(canvas.getDrawBitmap(), 1, config);
            Thread.sleep(500);
            System.out.println("print " + instruction + ": the printer received "
                    + (standIn.received().length - before) + " bytes");
        }
        for (Instruction instruction : Instruction.values()) {
            printer.getPrinterStatus(instruction, this::put);
            System.out.println("status " + instruction + ": " + answer());
        }
        printer.getPrinterModel(Instruction.ZPL, this::put);
        System.out.println("model (ZPL): " + answer());
        printer.getPrinterModel(this::put);
        System.out.println("model: " + answer().toString().replace("\u0000", ""));
        printer.getPrinterInstruction(this::put);
        System.out.println("instruction: " + answer());
        printer.printSelfTestPage(Instruction.TSC);
        Thread.sleep(300);
        printer.disconnect();
        System.out.println("disconnect: " + answer());

        Printer.setPrinterNetwork("127.0.0.1", "192.168.1.50", "192.168.1.1", "255.255.255.0", this::put);
        System.out.println("network over TCP: " + answer());
        Printer.setPrinterNetworkUdp(StandInPrinter.MAC, "192.168.1.50", "192.168.1.1", "255.255.255.0");
        Thread.sleep(500);
        System.out.println("network over UDP: the printer received "
                + (standIn.udp() == null ? 0 : standIn.udp().packets().size()) + " packets");
        System.out.println("the printer received " + standIn.received().length + " bytes over TCP in all");
        Printer.removeAllConnectionListener();
        Printer.getConnectedPrinters().clear();
        standIn.stop();
    }
}
