package dev.daltavik.android;

import android.content.Context;

import dev.peanuts.build.Kits;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Whether a pack can be played with a game's files, and which of its parts are current. */
final class PackCheck {
    private PackCheck() {}

    /** Why this pack cannot run this game, in the player's words; null when it can. */
    static String blocking(Context context, Pack pack, File game) {
        String unfinished = pack.unfinishedModule();
        if (unfinished != null)
            return "The pack's " + unfinished + " was not finished. Build the game again.";
        BuildCheck.Result fit = BuildCheck.build(pack, game);
        // An untested version is played with Try anyway, so it does not block.
        if (!fit.ok() && fit.kind != BuildCheck.Kind.UNSUPPORTED) return fit.message;
        return null;
    }

    /**
     * Whether every module's rewritten code was made from this game's module with the title's
     * current tables: its .android.key is one of the keys they give. Null when the tables cannot
     * be read.
     */
    static Boolean code(Context context, Pack pack, File game) {
        try {
            Map<String, byte[]> tables = tables(context, pack.titleId);
            String version = pack.gameVersion(game);
            for (String module : pack.modules) {
                File keyFile = new File(pack.dir, module + ".android.key");
                if (!keyFile.isFile()) return false;
                String have = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim();
                if (!keys(tables, pack.titleId, game, version, module).contains(have)) return false;
            }
            return true;
        } catch (IOException e) {
            return null;
        }
    }

    /** What is wrong with the pack's shaders for this app, or null when they are current. */
    static String shaders(File pack, String titleId) {
        return Pack.libraryProblem(pack, titleId);
    }

    /** The files of the title's tables (its build kit, or the app's own), by path. */
    static Map<String, byte[]> tables(Context context, String titleId) throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        try (InputStream in = Kits.tables(context, titleId); ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buf = new byte[1 << 16];
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int n; (n = zip.read(buf)) > 0; ) bytes.write(buf, 0, n);
                out.put(e.getName(), bytes.toByteArray());
            }
        }
        return out;
    }

    /**
     * The rewrite keys of a module: over the converter tools the tables carry, the title, the
     * module's bytes and the title's game.tsv.
     */
    static List<String> keys(Map<String, byte[]> tables, String titleId, File game, String version,
                             String module) throws IOException {
        List<String> tools = new ArrayList<>();
        for (String name : tables.keySet())
            if (name.startsWith("dm/tools/") && !name.startsWith(RewriteKey.EQUIV) && !name.endsWith("/"))
                tools.add(name.substring("dm/tools/".length()));
        BuildCheck.Mod mod = BuildCheck.mod(game, version, module);
        return RewriteKey.keys(tables, tools.toArray(new String[0]), "dm/games/" + titleId + "/",
                titleId, mod::hash, null);
    }
}
