package dev.peanuts.build;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Import again: which game files remake a .nup, what is missing, and the texts that tell the user.
 * Kept apart from the screen so that it can be tested.
 */
public final class Reimport
{
    /** The kinds of part a game is made of. */
    public static final int BASE = 0, UPDATE = 1, DLC = 2;

    /**
     * Holds only static members and is never instantiated.
     */
    private Reimport() {}

    /**
     * The plan for Import again, from the parts the .nup has ({@code inNup}) and the game files found
     * ({@code kept}), preferring {@code keptUpdate} as the update. {@code folders} only names, in the
     * text of what is missing, where was looked.
     */
    public static Plan plan(File nup, List<Part> inNup, List<Part> kept, File keptUpdate, FileChoice stated, List<File> folders, long freeBytes)
    {
        Plan plan = new Plan();
        plan.nup = nup;
        // File.length() is 0 for a file that does not exist.
        plan.oldBytes = nup == null ? 0 : nup.length();
        plan.freeBytes = freeBytes;
        List<String> lacks = new ArrayList<>();

        // The first existing base file in {@code kept} order is used.
        for (Part part : kept)
            if (part.kind == BASE && part.file != null && part.file.isFile() && plan.base == null)
                plan.base = part.file;
        if (plan.base == null)
            lacks.add("the base game's file (an .nsp, .nsz, .xci or .xcz file)");

        // The newest update the .nup has, -1 when it has none.
        long onSheet = -1;
        for (Part part : inNup)
            if (part.kind == UPDATE) onSheet = Math.max(onSheet, part.version);
        // An update chosen on the game page comes first; otherwise the kept update file, else the newest found.
        boolean stated1 = stated.update != -1;
        Part update = null;
        for (Part part : kept)
        {
            if (part.kind != UPDATE || part.file == null || !part.file.isFile()) continue;
            if (stated1)
            {
                // Among the updates the page allows, the kept file wins.
                if (stated.update(part.version) && (update == null || part.file.equals(keptUpdate)))
                    update = part;
            }
            else if (keptUpdate != null && part.file.equals(keptUpdate))
            {
                update = part;
                break;
            }
            else if (update == null || part.version > update.version)
                update = part;
        }
        // A stated update of 0 that is not found is not reported as missing.
        if (stated1 && update == null && stated.update != 0)
            lacks.add("the update picked on the game page (" + version(stated.update) + ")");
        else if (stated1)
        {
            if (update != null) { plan.update = update.file; plan.updateVersion = update.version; }
            // With a stated update, a newer update in the .nup is listed as left out rather than
            // missing.
            if (onSheet > (update == null ? 0 : update.version))
                plan.leaves.add("the update the .nup has (" + version(onSheet) + ")");
        }
        else if (update == null && onSheet >= 0)
            lacks.add("the update the .nup has (" + version(onSheet) + ")");
        else if (update != null && onSheet >= 0 && update.version != 0 && update.version < onSheet)
            lacks.add("an update as new as the one the .nup has (" + version(onSheet) + "; "
                    + update.file.getName() + " is " + version(update.version) + ")");
        else if (update != null)
        {
            plan.update = update.file;
            plan.updateVersion = update.version;
        }

        // Every DLC the page allows, from the files found, by title id.
        List<String> granted = new ArrayList<>();
        for (Part part : kept)
            if (part.kind == DLC && part.file != null && part.file.isFile() && stated.dlc(part.titleId))
            {
                // Files are deduped, and title ids are recorded for each allowed DLC file.
                if (!plan.dlcs.contains(part.file)) plan.dlcs.add(part.file);
                granted.add(part.titleId);
            }
        List<String> lacking = new ArrayList<>();
        int barred = 0;
        for (Part part : inNup)
        {
            if (part.kind != DLC) continue;
            if (!stated.dlc(part.titleId))
            {
                // Left out on the game page: counted among what is left out, not as missing.
                barred++;
                continue;
            }
            // Title ids are upper-cased in Part, so case does not matter here. Each missing id is
            // listed once.
            if (granted.contains(part.titleId) || lacking.contains(part.titleId)) continue;
            lacking.add(part.titleId);
        }
        if (barred > 0)
            plan.leaves.add(barred + " of the DLC the .nup has");
        // The choice later builds get: the update found here when there is one, else the page's own;
        // the page's without is passed on.
        plan.take = new FileChoice(
                plan.update == null ? stated.update : (plan.updateVersion > 0 ? plan.updateVersion : -1),
                stated.without);
        if (!lacking.isEmpty())
            lacks.add(lacking.size() + " of the DLC the .nup has (" + String.join(", ", lacking) + ")");

        // inputs() lists each file once, so a file shared by two parts is counted once.
        for (File file : plan.inputs()) plan.needBytes += file.length();
        // missing stays null when everything was found, and callers test that.
        if (!lacks.isEmpty())
        {
            List<String> shown = new ArrayList<>();
            if (folders != null) for (File folder : folders) shown.add(folder.getPath());
            plan.missing = "Import again makes the .nup from your game files, and not all of them were found."
                    + " Missing: " + String.join("; ", lacks) + ". Looked in "
                    + (shown.isEmpty() ? "no folder (none is set in Settings › Library)" : String.join(", ", shown))
                    + ", two folders deep, and at the files added on the game page."
                    + " Put the files back, or set their folders in Settings › Library, then tap Import again."
                    + " Nothing was changed.";
        }
        return plan;
    }

    /** The dialog's wording: what goes, what stays, what is left out and what was found. */
    public static String confirm(Plan plan, String label)
    {
        // Needs plan.nup and plan.base to be non-null, through found().
        return "This makes the .nup of " + label + " again from your game files, with the DLC found now,"
                + " then builds the game again. It takes about 25 minutes, in the background.\n\n"
                + "Deleted: the .nup that is there now (" + size(plan.oldBytes) + ", " + plan.nup.getPath() + ")."
                + " It is replaced only when the new one is complete: if the import fails or is stopped,"
                + " the game stays as it is.\n\n"
                + "Kept: your saves, mods and settings, and the built game until the new build replaces it.\n\n"
                + (plan.leaves.isEmpty() ? "" : "Left out, as you chose on the game page: "
                + String.join(", ", plan.leaves) + ".\n\n")
                + "Found: " + found(plan) + ". These files must stay in their folders until the import is done.";
    }

    /** The files found, as one phrase. */
    public static String found(Plan plan)
    {
        return "the base game (" + plan.base.getName() + "), "
                + (plan.update == null ? "no update" : "update " + version(plan.updateVersion) + " ("
                + plan.update.getName() + ")") + ", "
                + (plan.dlcs.isEmpty() ? "no DLC" : plan.dlcs.size() + " DLC");
    }

    /** Why there is not room, and, where it would make room, the offer to delete the old .nup first. */
    public static String lowSpace(Plan plan)
    {
        // getParentFile() is null for a bare file name, and the text then says "its folder".
        File into = plan.nup.getParentFile();
        String text = "Import again keeps the old .nup until the new one is complete, so both are on the"
                + " storage for a while. The new one needs about " + size(plan.needBytes) + " free in "
                + (into == null ? "its folder" : into.getPath()) + ", and " + size(plan.freeBytes)
                + " is free now. Free up " + size(plan.needBytes - plan.freeBytes)
                + " and tap Import again. Nothing was changed.";
        // The offer is made only when the old .nup's size covers the shortfall.
        return plan.fitsWithoutOld()
                ? text + "\n\nOr delete the old .nup first (" + size(plan.oldBytes) + "): then there is room."
                + " The risk: if the import fails or is stopped, the game has no .nup and cannot be played"
                + " until a build from its sheet has made one."
                : text;
    }

    /** The warning before deleting the old .nup first. */
    public static String deleteFirst(Plan plan, String label)
    {
        return plan.nup.getPath() + " (" + size(plan.oldBytes) + ") is deleted before the new one is made."
                + " If the import fails or is stopped, " + label + " cannot be played until a build from its"
                + " sheet has made the .nup again. Your saves, mods and settings are kept.";
    }

    /** An update's version as shown: a multiple of 0x10000 by its upper bits (0x10000 is v1), any other as it is. */
    static String version(long update)
    {
        // 0x30000 shows as "v3", and 0x30001 shows as "v196609".
        if (update == 0) return "v0";
        return (update & 0xffff) == 0 ? "v" + (update >> 16) : "v" + update;
    }

    /** A size as "24.6 GB" or "310 MB". */
    public static String size(long bytes)
    {
        if (bytes < 0) bytes = 0;
        // This is checked after the clamp, so Long.MAX_VALUE stands for an unknown size.
        if (bytes == Long.MAX_VALUE) return "an unknown amount";
        // 26414048870 bytes shows as "24.6 GB". Below 1 GiB the value is rounded up, so 1 byte
        // shows as "1 MB".
        if (bytes >= 1L << 30) return String.format(Locale.US, "%.1f GB", bytes / 1073741824.0);
        return String.format(Locale.US, "%.0f MB", (double) Math.ceil(bytes / 1048576.0));
    }

    /** One part a game is built from: in a .nup, or a file found. */
    public static final class Part
    {
        public final int kind;
        public final String titleId;
        public final long version;
        public final File file;

        public Part(int kind, String titleId, long version, File file)
        {
            this.kind = kind;
            // Upper-cased so title ids compare without regard to case. Null becomes "".
            this.titleId = titleId == null ? "" : titleId.toUpperCase(Locale.ROOT);
            this.version = version;
            this.file = file;
        }
    }

    /** What Import again would do, as values: the screen words them. */
    public static final class Plan
    {
        public File nup;
        public long oldBytes, freeBytes, needBytes;
        public File base, update;
        public long updateVersion;
        public final List<File> dlcs = new ArrayList<>();
        /** How later builds take the game: the update found here where there is one, {@code without} passed on. */
        public FileChoice take = FileChoice.ALL;
        public final List<String> leaves = new ArrayList<>();
        /** The text naming what was not found; null when all was found. */
        public String missing;

        /**
         * True when the new .nup would not fit beside the old one.
         */
        public boolean lowSpace() { return freeBytes < needBytes; }
        /** Whether deleting the old .nup first would leave room. */
        public boolean fitsWithoutOld() { return oldBytes >= needBytes - freeBytes; }

        /** What the build is made from: base, taken update, every DLC the page allows. */
        public List<File> inputs()
        {
            // Keeps the order base, update, then DLC, and drops repeats.
            LinkedHashSet<File> files = new LinkedHashSet<>();
            if (base != null) files.add(base);
            if (update != null) files.add(update);
            files.addAll(dlcs);
            return new ArrayList<>(files);
        }
    }
}
