/*
 * Checks that a room code made from a private IPv4 address and port joins back to the same pair
 * however it is typed. It also checks that dotted addresses join with or without a port, and that
 * public, loopback or malformed input is refused both when joined and when encoded. Addresses are
 * passed as packed ints built by the ip helper.
 */
package dev.peanuts.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.Test;

public class RoomCodeTest {

    private static int ip(int a, int b, int c, int d) {
        return (a << 24) | (b << 16) | (c << 8) | d;
    }

    @Test
    public void codesJoinTheAddressTheyWereMadeFrom() {
        // Rows are {packed address, port}, covering 192.168, 10, 172.31 and 169.254 addresses and
        // the ports 1 and 65535.
        int[][] rooms = {
                {ip(192, 168, 1, 23), 47600}, {ip(10, 200, 3, 4), 47601}, {ip(172, 31, 255, 254), 1},
                {ip(169, 254, 0, 1), 65535}, {ip(192, 168, 0, 0), 47600},
        };
        for (int[] room : rooms) {
            String code = RoomCode.encode(room[0], room[1]);
            assertTrue(code, code.matches("[0-9A-Z]{1,4}(-[0-9A-Z]{4})*"));
            // Joining must ignore case, missing dashes and surrounding spaces.
            for (String typed : new String[] {code, code.toLowerCase(Locale.ROOT), " " + code.replace("-", "") + " "}) {
                assertNull(typed, RoomCode.joinError(typed));
                RoomCode.Endpoint e = RoomCode.join(typed);
                assertEquals(typed, room[0], e.ip);
                assertEquals(typed, room[1], e.port);
            }
        }
        // A home network's code with the default port stays short.
        assertEquals(4, RoomCode.encode(ip(192, 168, 1, 23), 47600).length());
    }

    @Test
    public void addressesJoinWithTheDefaultPort() {
        RoomCode.Endpoint e = RoomCode.join("192.168.1.5");
        assertEquals("192.168.1.5:47600", e.toString());
        assertEquals("10.0.0.2:5000", RoomCode.join(" 10.0.0.2:5000 ").toString());
        // address, unlike join, needs an explicit port, and refuses an octet over 255 or port 0.
        assertEquals("192.168.1.5", RoomCode.address("192.168.1.5:1").host());
        assertNull(RoomCode.address("192.168.1.5"));
        assertNull(RoomCode.address("192.168.1.256:47600"));
        assertNull(RoomCode.address("192.168.1.5:0"));
    }

    @Test
    public void refusesWhatIsNeitherACodeNorALanAddress() {
        // Empty and blank input, a public address, three octets, an octet or port out of range,
        // code-like strings that must still be refused, and loopback.
        for (String bad : new String[] {"", "   ", "8.8.8.8", "192.168.1", "300.1.1.1:47600",
                "192.168.1.5:70000", "UUUU", "ab!c", "ZZZZ-ZZZZ-ZZZZ-Z",
                "127.0.0.1:47600"}) {
            assertNotNull(bad, RoomCode.joinError(bad));
            assertNull(bad, RoomCode.join(bad));
        }
        // encode throws IllegalArgumentException for a public address rather than giving a code.
        try {
            RoomCode.encode(ip(8, 8, 8, 8), 47600);
            fail("a public address has no code");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void lanRanges() {
        assertTrue(RoomCode.lan(ip(172, 16, 0, 1)));
        assertFalse(RoomCode.lan(ip(172, 15, 255, 255)));
        assertFalse(RoomCode.lan(ip(172, 32, 0, 1)));
        assertFalse(RoomCode.lan(ip(11, 0, 0, 1)));
        assertFalse(RoomCode.lan(ip(192, 169, 0, 1)));
    }
}
