package com.prideza.sdk2.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.prideza.sdk2.BitmapCanvas;
import com.prideza.sdk2.ConnectionListener;
import com.prideza.sdk2.Printer;
import com.prideza.sdk2.PrinterConfig;
import com.prideza.sdk2.PrinterContentProvider;
import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;
import com.prideza.sdk2.model.PrintMode;
import com.prideza.sdk2.model.PrinterState;
import com.prideza.sdk2.model.TearMode;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.standin.StandInPrinter;
import com.prideza.standin.StandInReplies;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Bitmap jobs, queries and the self-test page through Printer to the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobTest {
    private final StandInPrinter standIn = new StandInPrinter();
    private Printer printer;

    private final ConnectionListener listener = new ConnectionListener() {
        public void onPrinterConnected(Printer p) {
            printer = p;
        }

        public void onPrinterConnectFail(Printer p) {
        }

        public void onPrinterDisconnect(Printer p) {
        }
    };

    @Before
    public void connect() throws Exception {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        standIn.start();
        Printer.addConnectionListener(listener);
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp("127.0.0.1");
        device.setPort(StandInPrinter.TCP_PORT);
        Printer.connect(device);
        assertTrue(await(() -> printer != null));
    }

    @After
    public void disconnect() throws Exception {
        Printer.removeAllConnectionListener();
        printer.disconnect();
        await(() -> !printer.isConnected());
        Printer.getConnectedPrinters().clear();
        standIn.stop();
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** A 320 x 240 label, its top-left quarter black. */
    static Bitmap label() {
        BitmapCanvas canvas = new BitmapCanvas(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        Bitmap black = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        canvas.drawImage(0, 0, black);
        return canvas.getDrawBitmap();
    }

    /** Prints the label, waits until the stand-in has received the whole job and returns it as text. */
    private String print(PrinterConfig config, int copies) throws Exception {
        byte[] sent = printer.print(label(), copies, config);
        assertTrue(standIn.awaitReceived(1, 5000));
        for (int size = -1; size != standIn.received().length; Thread.sleep(300)) {
            size = standIn.received().length;
        }
        assertArrayEquals(sent, standIn.received());
        return new String(standIn.received(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void escJob() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.setInstruction(Instruction.ESC);
        config.setPaperType(PaperType.PAPER_TYPE_BLACK_LINE);
        config.setTearMode(TearMode.CUT);
        String job = print(config, 2);
        String one = "\u001b@\u001ba\u0001\u001d\u000c\u001dv0\u0000\u0028\u0000\u00f0\u0000";
        assertEquals(2 * (one.length() + 40 * 240 + 4), job.length());
        assertTrue(job.startsWith(one) && job.substring(job.length() / 2).startsWith(one));
        assertEquals((char) 0xFF, job.charAt(one.length()));
        assertEquals((char) 0x00, job.charAt(one.length() + 39));
        assertTrue(job.endsWith("\u001dVB\u0000"));
    }

    @Test
    public void tsplJob() throws Exception {
        String job = print(new PrinterConfig(), 3);
        String head = "SIZE 40 mm,30 mm\r\nCLS\r\nDENSITY 8\r\nSPEED 4.0\r\nGAP 2 mm,0 mm\r\nREFERENCE 0,0\r\n"
                + "SET TEAR ON\r\nSET PEEL OFF\r\nSET CUTTER OFF\r\nBITMAP 0,0,40,240,0,";
        assertTrue(job.startsWith(head));
        assertEquals(head.length() + 40 * 240 + "\r\nPRINT 3\r\n".length(), job.length());
        assertTrue(job.endsWith("\r\nPRINT 3\r\n"));
        // a 0 bit prints in TSPL
        assertEquals((char) 0x00, job.charAt(head.length()));
        assertEquals((char) 0xFF, job.charAt(head.length() + 39));
    }

    @Test
    public void cpclJob() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.setInstruction(Instruction.CPCL);
        config.setDpi(Dpi.DPI_300);
        String job = print(config, 2);
        String head = "\r\n! 0 300 300 360 2\r\nPAGE-WIDTH 480\r\nSPEED 4\r\nCENTER\r\n60 360 0 0 ";
        assertTrue(job.startsWith(head + "FFFF"));
        assertEquals(head.length() + 60 * 360 * 2 + "\r\nPRINT\r\n".length(), job.length());
        assertTrue(job.endsWith("00\r\nPRINT\r\n"));
    }

    @Test
    public void zplJob() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.setInstruction(Instruction.ZPL);
        config.setPaperType(PaperType.PAPER_TYPE_BLACK_LINE);
        config.setPrintMode(PrintMode.THERMAL_TRANSFER);
        String job = print(config, 4);
        assertTrue(job, job.startsWith("^XA^CD,^MCY^CVN^CF0,30,40^PMN^PON^MUD^PW320^LL240~SD08^LH0,0^PR4"
                + "^MTT^MMT~TA020^MNM^MFF,F^XZ\r\n^XA^FO0,0^GFA,9600,9600,40,FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000"));
        assertTrue(job.endsWith("^FS^PQ4^XZ\r\n"));
    }

    @Test
    public void queriesAndSelfTestAnswerFromThePrinter() throws Exception {
        for (Instruction instruction : Instruction.values()) {
            AtomicReference<PrinterState> state = new AtomicReference<>();
            printer.getPrinterStatus(instruction, state::set);
            assertTrue(instruction.name(), await(() -> state.get() != null && state.get().isReady()));
        }
        AtomicReference<Object> answer = new AtomicReference<>();
        printer.getPrinterModel(Instruction.ZPL, answer::set);
        assertTrue(await(() -> answer.get() != null && answer.get().toString().contains(StandInReplies.MODEL)));
        answer.set(null);
        printer.getPrinterModel(answer::set);
        assertTrue(await(() -> answer.get() != null && answer.get().toString().contains(StandInReplies.MODEL)));
        answer.set(null);
        printer.getPrinterInstruction(answer::set);
        assertTrue(await(() -> answer.get() == Instruction.ESC));

        standIn.reset();
        printer.printSelfTestPage(Instruction.TSC);
        assertTrue(standIn.awaitReceived(10, 5000));
        assertEquals("SELFTEST\r\n", new String(standIn.received(), StandardCharsets.US_ASCII));
    }

    @Test
    public void queriesAnswerNullOrEmptyWithoutAPrinter() throws Exception {
        printer.disconnect();
        assertTrue(await(() -> !printer.isConnected()));
        AtomicReference<Object> answer = new AtomicReference<>("unset");
        printer.getPrinterStatus(Instruction.TSC, answer::set);
        assertNull(answer.get());
        printer.getPrinterModel(answer::set);
        assertEquals("", answer.get());
        printer.getPrinterInstruction(answer::set);
        assertTrue(await(() -> answer.get() == null));
    }
}
