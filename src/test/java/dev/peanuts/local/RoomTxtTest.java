/*
 * Tests the key/value record that announces a room. encode turns the title, build, display
 * version, mods, host name and a RoomState into a string map, and decode reads it back from byte
 * values as NSD delivers them. The tests also check which fields encode refuses and which missing
 * keys make decode give null. They cover the helpers for picking a LAN host, the multicast lock
 * rule and service names as well.
 */
package dev.peanuts.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RoomTxtTest {

    /**
     * Turns each value into UTF-8 bytes, the form NsdServiceInfo attributes hold; RoomCompatTest
     * uses it too.
     */
    static Map<String, byte[]> bytes(Map<String, String> txt) {
        Map<String, byte[]> out = new HashMap<>();
        for (Map.Entry<String, String> e : txt.entrySet()) out.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
        return out;
    }

    @Test
    public void aRoomReadsBackAsItWasAnnounced() {
        RoomState open = new RoomState(true, true, "open", 0, 47601, 4, 0, Arrays.asList(
                new RoomState.Node(0, "192.168.1.2", "Ann"), new RoomState.Node(1, "192.168.1.3", "Bo")));
        // The é checks that a non-ASCII name survives the UTF-8 round trip.
        RoomTxt t = RoomTxt.decode(bytes(RoomTxt.encode("0100000000010000", "ABCDEF", "1.2.0",
                "00000000000000aa", "Ann é", open)));
        assertEquals(1, t.version);
        assertEquals("0100000000010000", t.titleId);
        assertEquals("ABCDEF", t.build);
        assertEquals("1.2.0", t.display);
        assertEquals("00000000000000aa", t.mods);
        assertEquals("Ann é", t.name);
        assertEquals(47601, t.port);
        // The count comes from the two nodes; the port and max come from the state.
        assertEquals(2, t.count);
        assertEquals(4, t.max);
        assertTrue(t.open());

        // Before the game opens a room the record still carries the port and a count.
        Map<String, String> none = RoomTxt.encode("0100000000010000", "ABCDEF", null, "0", "Ann", RoomState.NONE);
        assertEquals("47600", none.get("p"));
        assertEquals("0", none.get("c"));
        RoomTxt waiting = RoomTxt.decode(bytes(none));
        assertNull(waiting.display);
        assertFalse(waiting.open());
        // A room that was left counts nobody.
        RoomState left = new RoomState(true, true, "left", 3, 47600, 4, 0, open.nodes);
        assertEquals("0", RoomTxt.encode("0100000000010000", "AB", null, "0", "Ann", left).get("c"));
    }

    @Test
    public void refusesFieldsItCannotCarry() {
        // Each row must throw IllegalArgumentException: a 14-character title, a null build, null
        // mods, a null name, and a 300-character name.
        String[][] bad = {{"01000000000100", "AB", "0", "Ann"}, {"0100000000010000", null, "0", "Ann"},
                {"0100000000010000", "AB", null, "Ann"}, {"0100000000010000", "AB", "0", null},
                {"0100000000010000", "AB", "0", new String(new char[300]).replace('\0', 'x')}};
        for (String[] b : bad) {
            try {
                RoomTxt.encode(b[0], b[1], null, b[2], b[3], RoomState.NONE);
                fail(Arrays.toString(b));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void decodesOtherVersionsButNotBrokenRecords() {
        // A newer version with only v and p still decodes; for version 1, each of the six keys
        // removed below is required.
        Map<String, String> newer = new HashMap<>();
        newer.put("v", "2");
        newer.put("p", "47600");
        assertEquals(2, RoomTxt.decode(bytes(newer)).version);

        Map<String, String> good = RoomTxt.encode("0100000000010000", "AB", null, "0", "Ann", RoomState.NONE);
        for (String key : new String[] {"v", "p", "t", "b", "m", "n"}) {
            Map<String, String> broken = new HashMap<>(good);
            broken.remove(key);
            assertNull(key, RoomTxt.decode(bytes(broken)));
        }
        Map<String, String> port = new HashMap<>(good);
        port.put("p", "x");
        assertNull(RoomTxt.decode(bytes(port)));
        assertNull(RoomTxt.decode(null));
    }

    @Test
    public void lanHostAndMulticastLock() throws Exception {
        // lanHost gives the text address only for a private IPv4 address; public, IPv6 link-local
        // and null input give null.
        assertEquals("192.168.1.2", RoomTxt.lanHost(InetAddress.getByName("192.168.1.2")));
        assertNull(RoomTxt.lanHost(InetAddress.getByName("8.8.8.8")));
        assertNull(RoomTxt.lanHost(InetAddress.getByName("fe80::1")));
        assertNull(RoomTxt.lanHost(null));
        // needsMulticastLock is true for 31 and false for 34 when the second argument is 0.
        assertTrue(RoomTxt.needsMulticastLock(31, 0));
        assertFalse(RoomTxt.needsMulticastLock(34, 0));
        assertTrue(RoomTxt.newServiceName().matches("peanuts-[0-9a-f]{8}"));
    }
}
