/*
 * Finds a game's RomFS location through its pack file and returns one file's bytes from it,
 * reading either a plain folder on disk or a node inside a package.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Reads one file from a game's RomFS, either from a plain folder or from inside a package. */
public final class GameFilesBridge {
    private GameFilesBridge() { }

    /** null when there is no such file; throws when the RomFS or its package is missing. */
    public static byte[] romfsFile(File gameDir, File packFile, String relPath) throws IOException {
        // romfsPath gives either a plain folder path or a reference into a package.
        String romfs = Pack.read(packFile).romfsPath(gameDir);
        if (romfs == null) throw new IOException("the game's RomFS is not there");
        Nup.Ref ref = Nup.parse(romfs);
        // parse returns null for a plain folder path, which is then read straight from disk.
        if (ref == null) {
            File f = new File(romfs, relPath);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        Nup nup = Nup.open(new File(ref.path));
        // Without a selector the newest package is used.
        Nup.Pkg pkg = ref.selector == null ? nup.newest() : nup.find(ref.selector);
        if (pkg == null) throw new IOException(romfs + ": no such package");
        // An empty sub path means the package's top-level romfs folder; a missing node or a
        // directory gives null, not an error.
        Nup.Node n = nup.lookup(pkg, (ref.sub.isEmpty() ? "romfs" : ref.sub) + "/" + relPath);
        return n == null || n.dir ? null : nup.read(n, -1);
    }
}
