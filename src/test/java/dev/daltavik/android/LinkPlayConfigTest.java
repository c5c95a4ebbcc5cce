/*
 * Plain JUnit checks, with no Android runtime, of LinkPlayConfig's static helpers. addressError
 * returns null for an accepted address and a message otherwise. room normalizes a room code or
 * returns null. valid combines the address and room checks. env builds the join lines only when
 * Link Play is on and the visit is valid. In every call the boolean selects the Internet network
 * rather than the local one.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Link Play's address and room checks, and the lines that join the PC host. */
public class LinkPlayConfigTest {
    @Test
    public void addressesAreCheckedForTheChosenNetwork() {
        // Surrounding spaces are trimmed, and a port after a colon is accepted.
        assertNull(LinkPlayConfig.addressError(" 192.168.1.5 ", false));
        assertNull(LinkPlayConfig.addressError("10.0.0.2:47600", false));
        assertNotNull(LinkPlayConfig.addressError("", true));
        // Three octets, an octet above 255 and port 0 are each refused.
        assertNotNull(LinkPlayConfig.addressError("192.168.1", false));
        assertNotNull(LinkPlayConfig.addressError("192.168.1.256", false));
        assertNotNull(LinkPlayConfig.addressError("192.168.1.5:0", false));
        assertNotNull(LinkPlayConfig.addressError("host.example", true));
        // a host on another network needs Internet / Tailscale
        assertNotNull(LinkPlayConfig.addressError("100.64.1.9", false));
        assertNull(LinkPlayConfig.addressError("100.64.1.9", true));
    }

    @Test
    public void roomCodesAreNormalized() {
        // Spaces and dashes are dropped, letters upper-cased, and the sixteen characters regrouped
        // in fours with dashes.
        assertEquals("ABCD-EFGH-1234-5678", LinkPlayConfig.room(" abcd efgh-1234 5678 "));
        // Twelve characters are too few, and a character outside letters and digits voids the
        // code.
        assertNull(LinkPlayConfig.room("ABCD-EFGH-1234"));
        assertNull(LinkPlayConfig.room("ABCD-EFGH-1234-567!"));
        assertTrue(LinkPlayConfig.valid("100.64.1.9", true, "abcdefgh12345678"));
        assertFalse(LinkPlayConfig.valid("100.64.1.9", true, ""));
        // On the local network no room is needed, so an empty one passes.
        assertTrue(LinkPlayConfig.valid("192.168.1.5", false, ""));
    }

    @Test
    public void envJoinsOnlyAValidVisit() {
        // On the local network the room line stays empty even when a room string is passed.
        assertEquals(Arrays.asList("DM_COOP=join:192.168.1.5", "DM_COOP_INTERNET=0", "DM_COOP_ROOM="),
                LinkPlayConfig.env(true, " 192.168.1.5", false, "junk"));
        assertEquals(Arrays.asList("DM_COOP=join:100.64.1.9:5000", "DM_COOP_INTERNET=1",
                        "DM_COOP_ROOM=ABCD-EFGH-1234-5678"),
                LinkPlayConfig.env(true, "100.64.1.9:5000", true, "abcdefgh12345678"));
        assertTrue(LinkPlayConfig.env(false, "192.168.1.5", false, "").isEmpty());
        // The address refused above for the local network makes env return nothing.
        assertTrue(LinkPlayConfig.env(true, "100.64.1.9", false, "").isEmpty());
    }
}
