/*
 * Parses a small tab-separated amiibo list and checks lookups of listed ids, of unlisted ids and
 * of malformed keys.
 */
package dev.peanuts.amiibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

public class AmiiboDbTest {
    @Test
    public void looksUpListedAndUnlistedIds() throws Exception {
        AmiiboDb db = AmiiboDb.parse(new StringReader("# The amiibo of a test list\n"
                + "A\t0000000000000002\tMario - Gold\n"
                + "N\t0100000000010000\tTest Game\n"
                + "W\t0\tUnlocks a costume\n"
                + "U\t0100000000010000\t0\t1\t0000000000000002\n"));
        // Spaces around the key and a 0x prefix are ignored in the lookup.
        assertTrue(db.get(" 0x0000000000000002 ").known);
        // The listed name "Mario - Gold" is shown as "Mario (Gold)".
        assertEquals("Mario (Gold)", db.get("0000000000000002").title());
        assertTrue(db.keepsData("0100000000010000", "0000000000000002"));
        AmiiboDb.Amiibo unknown = db.get("00000000000000FF");
        assertFalse(unknown.known);
        // An unlisted id gets a name made from its 16 hex digits, written in lowercase as two
        // groups of 8.
        assertEquals("amiibo 00000000 000000ff", unknown.name);
        // A remote caller may send anything as a key: a short one is simply not listed.
        assertFalse(db.get("12ab").known);
    }
}
