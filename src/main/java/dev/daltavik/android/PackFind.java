package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Finds a game's pack among the places it may be. */
final class PackFind {
    private PackFind() {}

    static final class Found {
        final File dir;
        final Pack pack;

        Found(File dir, Pack pack) {
            this.dir = dir;
            this.pack = pack;
        }
    }

    /**
     * In order of preference: the picked folder, the app's copy, the folders beside and inside the
     * game that Pack.find looks at, and a packs folder at the top of the game's storage.
     */
    static List<File> candidates(File picked, File appPack, File game, String titleId, File volumeRoot) {
        List<File> out = new ArrayList<>();
        if (picked != null) out.add(picked);
        if (appPack != null && !out.contains(appPack)) out.add(appPack);
        if (game != null) {
            File parent = game.getAbsoluteFile().getParentFile();
            List<File> near = new ArrayList<>();
            if (parent != null) near.add(new File(parent, titleId + "-work/android-pack"));
            near.add(new File(game, "android-pack"));
            near.add(new File(game, titleId + "-work/android-pack"));
            for (File f : near) if (!out.contains(f)) out.add(f);
        }
        if (volumeRoot != null) {
            File top = new File(volumeRoot, "packs/" + titleId);
            if (!out.contains(top)) out.add(top);
        }
        return out;
    }

    /** The storage volume a path is on ("/storage/emulated/0", "/storage/1234-ABCD"), or null. */
    static File volumeRoot(File f) {
        if (f == null) return null;
        String[] parts = f.getAbsolutePath().split("/");
        if (parts.length >= 4 && parts[1].equals("storage") && parts[2].equals("emulated"))
            return new File("/storage/emulated/" + parts[3]);
        if (parts.length >= 3 && parts[1].equals("storage") && !parts[2].equals("self"))
            return new File("/storage/" + parts[2]);
        return null;
    }

    /**
     * The first candidate holding this title's pack; for a game that is a dump, the first that
     * the blocking check also passes. Null when none does.
     */
    static Found best(List<File> candidates, String titleId, boolean isDump, Function<Pack, String> blocking) {
        for (File dir : candidates) {
            Pack pack;
            try {
                pack = Pack.read(dir);
            } catch (IOException | RuntimeException e) {
                continue;
            }
            if (!pack.titleId.equalsIgnoreCase(titleId)) continue;
            if (isDump && blocking.apply(pack) != null) continue;
            return new Found(dir, pack);
        }
        return null;
    }
}
