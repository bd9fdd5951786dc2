package com.prideza.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prideza.standin.StandInPrinter;
import com.prideza.standin.StandInUdpResponder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final String MAC = StandInPrinter.MAC;
    private final LinkedBlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
    private StandInPrinter printer;

    @Before
    public void setUp() throws Exception {
        Printer.setBroadcastAddress("127.0.0.1");
        printer = new StandInPrinter();
        printer.start();
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    /** Each packet as "command value-bytes-as-text", e.g. "4 255.255.0.0". */
    private static List<String> decode(byte[] data, boolean withMac) {
        List<String> out = new ArrayList<>();
        for (int offset = 0; offset < data.length; ) {
            // Parses from the current offset to the end, then moves past this packet's own length,
            // so several packets sent back to back are split one by one.
            NetworkPacket p = NetworkPacket.parse(Arrays.copyOfRange(data, offset, data.length));
            byte[] v = p.getValue();
            offset += p.getBytes().length;
            // A 4-byte value prints as dotted decimals, a 1-byte value as an unsigned number, and
            // any other length prints nothing, as "7" shows.
            out.add((withMac ? p.getMac() + " " : "") + p.getCommand() + (v.length == 4 ? " " + (v[0] & 0xFF) + "." + (v[1] & 0xFF)
                    + "." + (v[2] & 0xFF) + "." + (v[3] & 0xFF) : v.length == 1 ? " " + (v[0] & 0xFF) : ""));
        }
        return out;
    }

    private List<String> setNetwork(String newIp, String gateway, String netmask, int bytes) throws Exception {
        printer.reset();
        Printer.setPrinterNetwork("127.0.0.1", newIp, gateway, netmask, results::add);
        // poll returns null after 5 s, so comparing with true also fails when the callback never
        // fires.
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
        assertTrue(printer.awaitReceived(bytes, 2000));
        return decode(printer.received(), false);
    }

    @Test
    public void tcpSetUpDeliversOnlyTheChangedFields() throws Exception {
        // New IP and gateway with a null netmask give two 17-byte packets, 34 bytes in all. The
        // same IP with an empty gateway leaves only the netmask, 17 bytes, so null, empty and
        // unchanged fields are not sent.
        assertEquals(List.of("2 10.0.0.9", "3 10.0.0.1"), setNetwork("10.0.0.9", "10.0.0.1", null, 34));
        assertEquals(List.of("4 255.255.0.0"), setNetwork("127.0.0.1", "", "255.255.0.0", 17));
    }

    @Test
    public void tcpSetUpFailsWhenNothingListens() throws Exception {
        printer.stop();
        Printer.setPrinterNetwork("127.0.0.1", "10.0.0.9", "", "", results::add);
        // A refused connection must report false, not merely time out as null.
        assertEquals(false, results.poll(5, TimeUnit.SECONDS));
    }

    private List<String> udpPackets(int count) throws Exception {
        StandInUdpResponder udp = printer.udp();
        // Polls for up to 250 × 20 ms = 5 s until at least count packets have arrived.
        for (int i = 0; i < 250 && udp.packets().size() < count; i++) {
            Thread.sleep(20);
        }
        List<String> out = new ArrayList<>();
        // The responder keeps every packet since start, so later checks take sublists past the
        // earlier ones.
        for (byte[] packet : udp.packets()) {
            out.addAll(decode(packet, true));
        }
        return out;
    }

    @Test
    public void udpSetUpSendsEachPacketWithMacAndValueThenReboot() throws Exception {
        Printer.setPrinterNetworkUdp(MAC, "10.0.0.9", "", "255.255.255.0");
        // The empty gateway is skipped, and a command 7 packet with no value follows the settings.
        assertEquals(List.of(MAC + " 2 10.0.0.9", MAC + " 4 255.255.255.0", MAC + " 7"), udpPackets(3));
        Printer.setPrinterNetworkDhcp(MAC, true, 200);
        // Turning DHCP on gives value 1, the 200 argument follows, and command 7 ends the set
        // again.
        assertEquals(List.of(MAC + " 5 1", MAC + " 6 200", MAC + " 7"), udpPackets(6).subList(3, 6));
        Printer.setPrinterRebootUdp(MAC);
        assertEquals(List.of(MAC + " 7"), udpPackets(7).subList(6, 7));
    }
}
