/*
 * Tests PackZip's export, staging and swapping on a minimal pack: a pack.tsv for one title and a
 * main.patched.bin whose text marks which copy it is. Staging unpacks into <title>.partial beside
 * the target, swapIn replaces the target, and recover restores a pack left in <title>.replaced. A
 * zip for another title, or one with an entry leading outside, is refused and leaves nothing
 * behind.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackZipTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The title_id here, 0100000000010000, is the id that titleOf reads back and that stage checks
     * against.
     */
    private static final String TSV = "format\t1\ntarget\tandroid\ntitle_id\t0100000000010000\nname\tG\n"
            + "version\t0\nromfs\tbase/romfs\nmodules\tmain\n";

    private File pack(File dir, String mark) throws IOException {
        GameFiles.write(new File(dir, "pack.tsv"), TSV.getBytes(StandardCharsets.UTF_8));
        GameFiles.write(new File(dir, "main.patched.bin"), mark.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Reads back the mark text, which tells which copy of the pack is in place.
     */
    private static String mark(File pack) throws IOException {
        return new String(Files.readAllBytes(new File(pack, "main.patched.bin").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aStagedPackSwapsInAndAnInterruptedSwapIsUndone() throws IOException {
        File packs = tmp.newFolder("packs"), target = pack(new File(packs, "0100000000010000"), "old");
        File zip = PackZip.export(pack(tmp.newFolder("made"), "new"), tmp.newFolder("out"));
        assertEquals("0100000000010000", PackZip.titleOf(zip));

        Pack staged = PackZip.stage(zip, packs, "0100000000010000");
        assertEquals(new File(packs, "0100000000010000.partial"), staged.dir);
        // After the swap, both the staging folder and the .replaced copy must be gone.
        PackZip.swapIn(staged.dir, target);
        assertEquals("new", mark(target));
        assertFalse(staged.dir.exists());
        assertFalse(new File(packs, "0100000000010000.replaced").exists());

        // A swap cut short after the old pack was moved aside: the old one comes back.
        File replaced = new File(packs, "0100000000010000.replaced");
        // Moves the current pack aside and leaves an empty target, as a swap stopped at that point
        // would; recover must bring back the moved pack, here the "new" one.
        assertTrue(target.renameTo(replaced));
        target.mkdirs();
        PackZip.recover(target);
        assertEquals("new", mark(target));
        assertFalse(replaced.exists());
    }

    @Test
    public void aZipForAnotherGameOrWithPathsOutsideIsRefused() throws IOException {
        File packs = tmp.newFolder("packs");
        File zip = PackZip.export(pack(tmp.newFolder("made"), "new"), tmp.newFolder("out"));
        // A zip whose title differs from the expected one is refused.
        assertThrows(IOException.class, () -> PackZip.stage(zip, packs, "0100000000020000"));

        File evil = tmp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("pack.tsv"));
            out.write(TSV.getBytes(StandardCharsets.UTF_8));
            // This entry would resolve from packs/<title>.partial to packs/outside.bin; stage must
            // refuse it, write nothing there and leave no .partial folder.
            out.putNextEntry(new ZipEntry("../outside.bin"));
            out.write(1);
        }
        IOException e = assertThrows(IOException.class, () -> PackZip.stage(evil, packs, "0100000000010000"));
        assertTrue(e.getMessage(), e.getMessage().contains("outside"));
        assertFalse(new File(packs, "outside.bin").exists());
        assertFalse(new File(packs, "0100000000010000.partial").exists());
    }
}
