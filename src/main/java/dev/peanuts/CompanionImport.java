package dev.peanuts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import dev.daltavik.android.AppStorage;
import dev.peanuts.ui.CtlPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Brings a picked companion file into the library.
 *
 * The picked file is copied once into the cache, read from its own declaration, matched to the
 * game folder it belongs to, then handed to {@link Installer}.
 *
 * Install failures throw {@link IOException}. The result carries a ready-to-print
 * {@link Done#message() message} describing what happened.
 */
public final class CompanionImport {

    /** The largest file a picked URI may be copied from. */
    static final long MAX_BYTES = 512L << 20;

    private CompanionImport() {}

    /** The display name of a picked URI, or null when the provider does not give one. */
    public static String displayName(Context context, Uri uri) {
        // A provider may return a null cursor. Try-with-resources skips closing a null resource,
        // so the null check below is enough.
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {}
        // Reached when there is no cursor, no row or a null name, and also when the provider
        // throws.
        return null;
    }

    /**
     * Copies a picked URI into the cache, capped at {@link #MAX_BYTES}. A partial copy is
     * deleted on failure.
     */
    public static File copy(Context context, Uri uri) throws IOException {
        File dir = new File(context.getCacheDir(), "companion-files");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // The nanoTime stamp keeps repeated picks from writing over each other's copies in the
        // shared cache folder.
        File dest = new File(dir, "picked-" + System.nanoTime() + ".dsmod.zip");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("the picker gave no file");
            CompanionFile.copy(in, dest, MAX_BYTES);
        } catch (IOException | RuntimeException e) {
            // Runs for runtime failures as well, so no half-written copy is left in the cache.
            dest.delete();
            // Callers only ever see IOException. A runtime failure is wrapped with its message
            // kept.
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString(), e);
        }
        return dest;
    }

    /**
     * The folder a game's companions live in: the library row's companion root when it has one,
     * otherwise a {@code peanuts} folder beside the game's pack. The name is the row's, falling
     * back to the title ID.
     */
    public static Target target(Context context, String runningTitleId) {
        CtlPort.Row row = row(CtlPort.rows(context), runningTitleId);
        File root = row == null ? null : row.companionRoot;
        if (root == null) {
            // Made absolute first, because a relative pack path with no directory part has a null
            // parent.
            File parent = AppStorage.pack(context, runningTitleId).getAbsoluteFile().getParentFile();
            root = new File(parent, "peanuts");
        }
        // An empty or missing row name falls back to the title ID, so the name is never empty
        // unless the ID is.
        String name = row != null && row.name != null && !row.name.isEmpty()
                ? row.name : runningTitleId;
        // A row can exist without a built pack.
        return new Target(root, name, row != null, row != null && row.pack != null);
    }

    /** The library row with this title ID, compared case-insensitively, or null. */
    private static CtlPort.Row row(List<CtlPort.Row> rows, String runningTitleId) {
        for (CtlPort.Row row : rows) {
            // Rows without a title ID are skipped. When several rows match, the first one wins.
            if (row.titleId != null && row.titleId.equalsIgnoreCase(runningTitleId)) return row;
        }
        return null;
    }

    /**
     * Reads the copied file, finds the game it belongs to and installs it there.
     *
     * When {@code donorTitleId} is given, its library name is looked up and passed on with it.
     */
    public static Done install(Context context, File copied, String runningTitleId,
            String donorTitleId, boolean showDonor, Installer.Progress progress) throws IOException {
        // The target comes from the title ID the file declares, not from the running game, so a
        // file is installed to the game it is for.
        CompanionFile.Info info = CompanionFile.read(copied, runningTitleId);
        Target target = target(context, info.titleId);

        // A donor with the same title as the file reuses the target's name and does not scan the
        // rows a second time. The match is case-insensitive, as in row().
        String donorName = donorTitleId == null ? null
                : donorTitleId.equalsIgnoreCase(info.titleId)
                ? target.name : target(context, donorTitleId).name;

        Installer.FileInstall result = Installer.installFile(copied, info, target.root,
                donorTitleId, donorName, showDonor, context, progress);
        return new Done(info, target, result);
    }

    /** Where one companion lives. `root` is the game's own Peanuts folder. */
    public static final class Target {
        public final File root;
        public final String name;
        /** False when no library row has this title ID. */
        public final boolean inLibrary;
        /** The library row has a pack built. */
        public final boolean built;

        Target(File root, String name, boolean inLibrary, boolean built) {
            this.root = root;
            this.name = name;
            this.inLibrary = inLibrary;
            this.built = built;
        }
    }

    public static final class Done {
        public final CompanionFile.Info info;
        public final Target target;
        public final Installer.FileInstall result;

        Done(CompanionFile.Info info, Target target, Installer.FileInstall result) {
            this.info = info; this.target = target; this.result = result;
        }

        /** One sentence on what happened, fit to show on its own. */
        public String message() {
            // A game outside the library is named by its title ID, because its target name is only
            // that ID.
            String where = target.inLibrary ? target.name
                    : "the game with title ID " + info.titleId;
            String head;
            switch (result.kind) {
                case SAME:
                    head = cap(info.label()) + " version " + result.version
                            + " is installed already for " + where + ". Nothing changed.";
                    break;
                case UPDATE:
                    // A missing earlier version, or one given as "?", gets a message without
                    // "from".
                    head = (result.was == null || result.was.equals("?"))
                            ? "Updated " + info.label() + " to version " + result.version
                                    + ", for " + where + "."
                            : "Updated " + info.label() + " from version " + result.was
                                    + " to " + result.version + ", for " + where + ".";
                    break;
                case OLDER:
                    head = "Installed the older version " + result.version + " of "
                            + info.label() + " for " + where + ". Version " + result.was
                            + " stays on this device under Versions.";
                    break;
                default:
                    head = "Installed " + info.label() + ", version " + result.version
                            + ", for " + where + ".";
                    break;
            }
            // When nothing changed, the message leaves out when the companion will be used.
            if (!result.changed()) return head;

            // Checked before built, because built is always false when the game is not in the
            // library.
            if (!target.inLibrary) {
                return head + " That game is not in your library yet."
                        + " The companion is used once you add and build it.";
            }
            if (!target.built) {
                return head + " It is used once the game is built.";
            }
            return head + " It shows on the second screen the next time the game starts.";
        }
    }

    private static String cap(String s) {
        // Guards charAt(0), which would throw on an empty label.
        if (s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
