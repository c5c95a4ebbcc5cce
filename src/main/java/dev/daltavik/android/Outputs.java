package dev.daltavik.android;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Arrays;
import java.util.List;

/** Which of a build's outputs are on disk, and so which done steps must run again. */
final class Outputs {
    private Outputs() {}

    /** The marker a step writes last into a folder it has filled. */
    static final String COMPLETE = "complete";

    static boolean complete(File dir) {
        return new File(dir, COMPLETE).isFile();
    }

    /** Every module has its rewritten code and key in the pack. */
    static boolean codeComplete(File pack, List<String> modules) {
        for (String m : modules)
            if (!new File(pack, m + ".patched.bin").isFile() || !new File(pack, m + ".android.key").isFile())
                return false;
        return true;
    }

    /** The shader folder holds the library of this chain. */
    static boolean libraryComplete(File shaders, String chain) {
        return new File(shaders, "v-" + chain + "/dmsh_vk.lib").isFile();
    }

    /**
     * The steps to run again: a done step whose output is gone, and every done step that uses the
     * output of one run again (uses[i] lists the steps that read step i's output).
     */
    static boolean[] redo(boolean[] done, boolean[] exists, int[][] uses) {
        boolean[] redo = new boolean[done.length];
        for (int i = 0; i < done.length; i++) {
            if (done[i] && !exists[i]) redo[i] = true;
            if (redo[i] && uses[i] != null)
                for (int user : uses[i]) if (done[user]) redo[user] = true;
        }
        return redo;
    }

    /** Where a title's step results are made before they are moved into the pack. */
    static File results(File jobDir, File noBackup, String titleId) {
        return new File(noBackup, "results/" + titleId);
    }

    static Iterable<File> resultFolders(File jobDir, File noBackup, String titleId) {
        return Arrays.asList(results(jobDir, noBackup, titleId), new File(jobDir, "tmp"));
    }

    /** Removes a folder and all inside it; a link is removed, not followed. */
    static void deleteTree(File f) {
        if (f == null) return;
        if (Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }
}
