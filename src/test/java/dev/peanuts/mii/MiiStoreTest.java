/*
 * Saves six default Miis and one random Mii with three edited eye fields. It loads them back and
 * checks ids, names, char info and the edited values, then reads the Mii count from the games'
 * database.
 */
package dev.peanuts.mii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiiStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedMiisLoadBackWithTheirIdsAndValues() throws Exception {
        File root = tmp.getRoot();
        List<MiiStore.Mii> miis = new ArrayList<>();
        for (int i = 0; i < 6; i++) miis.add(MiiStore.fromDefault(i, "Mii " + i));
        // The fixed seed keeps the random Mii the same on every run.
        MiiStore.Mii rolled = MiiStore.random("Rolled", new Random(7));
        rolled.set("eye_type", 41);
        rolled.set("eye_x", 3);
        rolled.set("eye_y", 17);
        miis.add(rolled);
        MiiStore.save(root, miis);

        List<MiiStore.Mii> back = MiiStore.load(root);
        assertEquals(miis.size(), back.size());
        for (int i = 0; i < miis.size(); i++) {
            // Ids render as 32 lowercase hex characters and must survive the round trip unchanged.
            String id = MiiStore.hex(miis.get(i).createId);
            assertTrue(id, id.matches("[0-9a-f]{32}"));
            assertEquals(id, MiiStore.hex(back.get(i).createId));
            assertEquals(miis.get(i).name, back.get(i).name);
            assertArrayEquals(MiiStore.charInfo(miis.get(i)), MiiStore.charInfo(back.get(i)));
        }
        MiiStore.Mii again = back.get(miis.size() - 1);
        assertEquals(41, again.get("eye_type"));
        assertEquals(3, again.get("eye_x"));
        assertEquals(17, again.get("eye_y"));

        // The games' database: a count, then one 88-byte record a Mii, after the header.
        byte[] db = Files.readAllBytes(MiiStore.database(root).toPath());
        // The count sits just before the records: with seven Miis of 88 bytes it starts 4 + 616 =
        // 620 bytes before the end, and is read little-endian.
        int head = db.length - 4 - miis.size() * MiiStore.CHARINFO;
        assertEquals(miis.size(), ByteBuffer.wrap(db, head, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }
}
