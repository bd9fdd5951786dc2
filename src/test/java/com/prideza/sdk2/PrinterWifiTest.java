package com.prideza.sdk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.standin.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Printer over Wi-Fi/TCP against the stand-in printer on 127.0.0.1:9100. */
@RunWith(RobolectricTestRunner.class)
public class PrinterWifiTest extends PrinterTestSupport {
    private final StandInPrinter standIn = new StandInPrinter();

    @Before
    public void startStandIn() throws IOException {
        standIn.start();
    }

    @After
    public void stopStandIn() {
        disconnectAll();
        standIn.stop();
    }

    private static WifiPrinterDevice wifi(String ip, int port) {
        WifiPrinterDevice device = new WifiPrinterDevice();
        device.setIp(ip);
        device.setPort(port);
        return device;
    }

    @Test
    public void sendsReceivesAndDisconnects() throws Exception {
        Printer p = connect(wifi("127.0.0.1", 9100));
        assertEquals(ConnectType.WIFI, p.getConnectType());
        List<byte[]> read = new CopyOnWriteArrayList<>();
        p.setPrinterReadDataListener((from, data) -> read.add(data));

        // A zero byte and 0xFF are included to show that bytes pass unchanged, not as text.
        byte[] job = {'h', 'i', 0, (byte) 0xFF, '\n'};
        p.print(job);
        assertTrue(standIn.awaitReceived(job.length, 5000));
        assertArrayEquals(job, standIn.received());

        standIn.send(new byte[]{1, 2, 3});
        assertTrue(await(() -> !read.isEmpty()));
        assertArrayEquals(new byte[]{1, 2, 3}, read.get(0));

        p.disconnect();
        assertTrue(await(() -> events.contains("disconnect")));
        // The pause and one more idle let a second, late disconnect event show up in the count.
        Thread.sleep(200);
        await(() -> true);
        assertEquals(1, events.stream().filter("disconnect"::equals).count());
        assertFalse(Printer.getConnectedPrinters().contains(p));
        try {
            // Printing after disconnect must throw IOException.
            p.print(job);
            fail("print after disconnect");
        } catch (IOException expected) {
        }
    }

    @Test
    public void printWaitsForTheReplyOrGivesNullAfterTheTimeout() throws Exception {
        Printer p = connect(wifi("127.0.0.1", 9100));
        AtomicReference<String> reply = new AtomicReference<>();
        // A null reply is stored as the string "null", so a timeout can be told apart from a
        // callback that has not run yet.
        PrinterResponse<byte[]> callback = r -> reply.set(r == null ? "null" : new String(r));

        p.print("ask".getBytes(), 2000, callback);
        assertTrue(standIn.awaitReceived(3, 5000));
        // Later than the default 500 ms wait, within the 2000 ms asked for.
        Thread.sleep(700);
        assertNull(reply.get());
        standIn.send("ok".getBytes());
        assertTrue(await(() -> "ok".equals(reply.get())));

        reply.set(null);
        p.print("ask".getBytes(), 200, callback);
        assertTrue(await(() -> "null".equals(reply.get())));
    }

    @Test
    public void statusQueryWaitsTheTimeoutItIsGiven() throws Exception {
        // Backlog 1 and no accept: the connect completes but nothing ever answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Printer p = connect(wifi("127.0.0.1", silent.getLocalPort()));
            // "unset" tells whether the callback has run; a value of null means it ran and the
            // query timed out.
            AtomicReference<Object> state = new AtomicReference<>("unset");
            p.getPrinterStatus(Instruction.TSC, 2000, state::set);
            // Later than the default 500 ms wait, within the 2000 ms asked for.
            Thread.sleep(700);
            assertEquals("unset", state.get());
            assertTrue(await(() -> state.get() == null));
        }
    }

    @Test
    public void refusedInvalidAndUnknownConnectsFail() throws Exception {
        int freePort;
        // The port is taken and released again, so the connect below is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            freePort = s.getLocalPort();
        }
        Printer.connect(wifi("127.0.0.1", freePort));
        assertTrue(await(() -> events.contains("fail")));
        try {
            // printer was set by the fail callback, and it must refuse to print.
            printer.print("x".getBytes());
            fail("print without a connection");
        } catch (IOException expected) {
        }

        // Empty, an octet over 255, only three parts, and a part that is not a number all fail.
        for (String ip : new String[]{"", "256.0.0.1", "127.0.1", "127.0.0.x"}) {
            events.clear();
            Printer.connect(wifi(ip, 9100));
            assertTrue(ip, await(() -> events.contains("fail")));
        }

        events.clear();
        Printer.connect(new PrinterDevice() {
            @Override
            public String getPrinterName() {
                return "unknown";
            }
        });
        assertTrue(await(() -> events.contains("fail")));
        assertEquals(0, standIn.clients());

        // A second connect to a printer that is already connected fails and opens no link.
        connect(wifi("127.0.0.1", 9100));
        events.clear();
        Printer.connect(wifi("127.0.0.1", 9100));
        assertTrue(await(() -> events.contains("fail")));
        assertEquals(1, standIn.clients());
        assertEquals(1, Printer.getConnectedPrinters().size());
    }

    @Test
    public void aLinkThePrinterClosesIsADisconnect() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Printer p = connect(wifi("127.0.0.1", server.getLocalPort()));
            // Accepting and closing at once gives the printer end-of-stream on its socket.
            server.accept().close();
            assertTrue(await(() -> events.contains("disconnect")));
            assertFalse(p.isConnected());
        }
    }

    @Test
    public void reconnectsAfterADrop() throws Exception {
        Printer p = connect(wifi("127.0.0.1", 9100));
        p.setAutoReConnect(true, 3);
        standIn.dropClient();
        // A second client shows the printer reconnected on its own, and isConnected must be true
        // again.
        assertTrue(await(() -> standIn.clients() == 2 && p.isConnected()));

        p.print("again".getBytes());
        assertTrue(standIn.awaitReceived(5, 5000));
        assertEquals("again", new String(standIn.received()));
        // The reconnect replaced the link without reporting a disconnect.
        assertFalse(events.contains("disconnect"));
        assertTrue(Printer.getConnectedPrinters().contains(p));

        // Asked for, the disconnect is final and no reconnect follows.
        p.disconnect();
        assertTrue(await(() -> events.contains("disconnect")));
        Thread.sleep(300);
        assertFalse(p.isConnected());
        // After 300 ms there is still no third client, so no reconnect followed the requested
        // disconnect.
        assertEquals(2, standIn.clients());
    }
}
