/*
 * Fills in a PNG icon beside a .nup that has no art of its own. keep is the entry point: it finds
 * the sibling .png path with beside, records the .nup in a process-wide set, reads the embedded
 * icon through inside, and only when there is none copies the given source with copyPng. copyPng
 * checks the data with isPng and writes through a temp file in the target's folder.
 */
package dev.peanuts.ui;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Gets the icon off a .nup to a PNG beside the dump. */
final class NupIcon {

    /**
     * Upper bound in bytes for both an embedded icon and a source file; anything larger counts as
     * no icon or is not copied.
     */
    static final int MAX = 4 * 1024 * 1024;

    private static final byte[] PNG = { -119, 80, 78, 71, 13, 10, 26, 10 };

    /**
     * Keys of path, size and modified time already handled by keep, shared by all callers and
     * guarded by synchronizing on the set.
     */
    private static final Set<String> looked = new HashSet<>();

    private NupIcon() {}

    /**
     * Swaps a trailing .nup, in any case, for .png in the same folder: /g/Game.NUP gives
     * /g/Game.png. Returns null for a null file, a file with no parent, a name without the .nup
     * ending, or a name of four characters or fewer such as ".nup".
     */
    static File beside(File nup) {
        String name = nup == null ? "" : nup.getName();
        File dir = nup == null ? null : nup.getParentFile();
        return dir == null || name.length() <= 4
                || !name.toLowerCase(Locale.ROOT).endsWith(".nup") ? null :
                new File(dir, name.substring(0, name.length() - 4) + ".png");
    }

    /** The .nup's own art, or null. IOException if it cannot be read. */
    static byte[] inside(File nup) throws IOException {
        try {
            // The reader and its members are reached by reflection and made accessible, so a
            // missing or changed reader surfaces as an IOException.
            Class<?> reader = Class.forName("dev.daltavik.android.Nup");
            Method peek = reader.getDeclaredMethod("peek", File.class);
            Method meta = reader.getDeclaredMethod("gameMeta");
            peek.setAccessible(true);
            meta.setAccessible(true);
            Object game = meta.invoke(peek.invoke(null, nup));
            Field art = game.getClass().getDeclaredField("icon");
            art.setAccessible(true);
            byte[] icon = (byte[]) art.get(game);
            // Empty or oversize art counts as none.
            return icon == null || icon.length == 0 || icon.length > MAX ? null : icon;
        } catch (InvocationTargetException e) {
            // Keeps an IOException thrown by the reader as is and wraps anything else.
            Throwable cause = e.getCause();
            throw cause instanceof IOException ? (IOException) cause
                    : new IOException(String.valueOf(cause), cause);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            throw new IOException("upstream's .nup reader: " + e, e);
        }
    }

    static boolean isPng(byte[] bytes) {
        if (bytes == null || bytes.length < PNG.length || bytes.length > MAX) {
            return false;
        }
        for (int i = 0; i < PNG.length; i++) {
            if (bytes[i] != PNG[i]) {
                return false;
            }
        }
        return true;
    }

    /** Copies source to target if it is a real PNG. True on write. */
    static boolean copyPng(File source, File target) throws IOException {
        File dir = target == null ? null : target.getParentFile();
        // A null source or a non-file gives size 0, which the length check turns into false before
        // anything is read.
        long size = source != null && source.isFile() ? source.length() : 0;
        if (dir == null || size < PNG.length || size > MAX) {
            return false;
        }
        byte[] bytes = Files.readAllBytes(source.toPath());
        if (!isPng(bytes)) {
            return false;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The temp file sits in the target's folder, so the rename stays within one directory; on
        // any failure it is deleted and the error is rethrown.
        File temp = File.createTempFile("." + target.getName() + ".", ".tmp", dir);
        try {
            Files.write(temp.toPath(), bytes);
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp.getName() + " to " + target.getName());
            }
            return true;
        } catch (Throwable e) {
            if (temp != null) {
                temp.delete();
            }
            throw e;
        }
    }

    /** Does its part of the icon pass for one catalogued .nup. */
    static boolean keep(File nup, File nso) throws IOException {
        if (nup == null || nso == null || !nup.isFile() || !nso.isFile()) {
            return false;
        }
        File png = beside(nup);
        if (png == null || png.exists()) {
            return false;
        }
        synchronized (looked) {
            // The key is recorded before the .nup is read, so each combination of path, size and
            // modified time is tried once per process, whatever the outcome.
            String account = nup.getPath() + "|" + nup.length() + "|" + nup.lastModified();
            if (!looked.add(account)) {
                return false;
            }
        }
        if (inside(nup) != null) {
            return false;
        }
        return copyPng(nso, png);
    }
}
