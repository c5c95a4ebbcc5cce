package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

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

    /** Whether the pack's rewritten code is all there, with its keys. */
    static Boolean code(Context context, Pack pack, File game) {
        return Outputs.codeComplete(pack.dir, Arrays.asList(pack.modules));
    }

    /** What is wrong with the pack's shaders for this app, or null when they are current. */
    static String shaders(File pack, String titleId) {
        return Pack.libraryProblem(pack, titleId);
    }
}
