package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.build.KitNotes;
import dev.peanuts.build.ModKits;
import dev.peanuts.mods.ModStore;
import dev.peanuts.mods.PortInstall;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** The mod kit line shown for an installed mod: what's new, an update, a way
 *  back, or a conversion of an external download.
 *
 *  A mod without a mod kit gets no line: {@link #row} returns null. State is
 *  cached per mod directory and rebuilt when the mod's port record changes
 *  on disk or when {@link ModKits#changes} moves. */
public final class ModKitUi {
    /** Builds a row view from its text and click action. */
    public interface Row { View make(CharSequence text, View.OnClickListener then); }

    public interface Actions {
        /** Switch the mod to the given kit version. */
        void change(ModKits.Kit kit);
        /** Convert an external download into a mod kit in place. */
        void convert(ModKits.Mod mod);
        /** Add the mod's own download again. */
        void again(ModKits.Mod mod);
    }

    private static final class State {
        long stamp;
        int changes;
        /** Installed kit version, as its receipt recorded it. */
        String version;
        String port;
        /** A newer kit to update to, or null. */
        ModKits.Kit update;
        /** The version this mod was installed over, to go back to, or null. */
        ModKits.Kit back;
        /** A kit that needs a newer app, or null. */
        ModKits.Kit newer;
        /** The external download this folder is, when it can be converted. */
        ModKits.Mod raw;
        /** A matching mod whose kit record is missing. */
        ModKits.Mod old;
    }

    private static final Map<String, State> STATES = new HashMap<>();

    private static State state(Context context, String titleId, ModStore.Mod mod) {
        // File.lastModified is 0 when the port record is missing, so a record appearing or
        // disappearing also changes the stamp and rebuilds the state.
        long stamp = new File(mod.dir, ".port/port.tsv").lastModified();
        State cached = STATES.get(mod.dir.getPath());
        // A cached state is reused only while both the record's stamp and ModKits.changes match
        // what it was built with.
        if (cached != null && cached.stamp == stamp
                && cached.changes == ModKits.changes) return cached;
        State state = new State();
        state.stamp = stamp;
        state.changes = ModKits.changes;
        // Upper-cased with Locale.ROOT so the comparison with the receipt's title id does not
        // depend on the device's language.
        String id = titleId.toUpperCase(Locale.ROOT);
        PortInstall.Receipt recorded = PortInstall.receipt(mod.dir);
        // A receipt for a different title matches neither branch, so the state stays empty and no
        // row is shown.
        if (recorded != null && recorded.titleId.equals(id)) {
            state.port = recorded.port;
            state.version = recorded.version;
            ModKits.Kit own = ModKits.newest(context, id, recorded.port, false);
            // Only a strictly newer kit counts as an update. An equal or older newest kit leaves
            // update null.
            if (own != null && KitNotes.compare(own.version, recorded.version) > 0) {
                state.update = own;
            }
            // Going back is offered only when the version installed over is older than the current
            // one. find may still return null, and then no button appears.
            if (KitNotes.compare(recorded.before, recorded.version) < 0) {
                state.back = ModKits.find(context, id, recorded.port, recorded.before);
            }
            // Can be set alongside update, when an even newer kit exists that this app cannot run.
            state.newer = ModKits.needsApp(context, id, recorded.port);
        } else if (recorded == null) {
            // No receipt: match this folder against the game's mods, either as
            // the exact download or as a copy without code whose name matches.
            for (ModKits.Mod candidate : ModKits.mods(context, id)) {
                // The loop does not stop at a match, so a later matching candidate overwrites
                // port, update and newer. raw and old can both end up set from different
                // candidates.
                boolean same = candidate.is(mod.dir);
                // A name match counts only when the folder has no code of its own. An exact match
                // counts either way.
                if (same || !mod.hasCode()
                        && PortInstall.named(mod.name, candidate.name)) {
                    state.port = candidate.port;
                    if (same) state.raw = candidate; else state.old = candidate;
                    // No version comparison here. A null update means there is nothing to convert
                    // to, and row then reports that a newer app is needed.
                    state.update = ModKits.newest(context, id, candidate.port, false);
                    state.newer = ModKits.needsApp(context, id, candidate.port);
                }
            }
        }
        // Cache the result, including an empty one.
        STATES.put(mod.dir.getPath(), state);
        return state;
    }

    /** The external download that can be converted into a mod kit in place,
     *  or null. */
    public static ModKits.Mod convertible(Context context, String titleId,
            ModStore.Mod mod) {
        State state = state(context, titleId, mod);
        // Both are needed: a matching download and a kit to convert it with.
        return state.raw != null && state.update != null ? state.raw : null;
    }

    /** The mod kit's row for this mod, or null when it has no mod kit. */
    public static View row(Activity activity, Row row, String titleId,
            ModStore.Mod mod, boolean free, Actions actions) {
        State state = state(activity, titleId, mod);
        // A null port is the marker for "no mod kit". Every other field is meaningless then.
        if (state.port == null) return null;
        String id = titleId.toUpperCase(Locale.ROOT);
        if (state.raw != null || state.old != null) {
            // A null click action means the row does nothing when tapped.
            if (state.update == null) return row.make(
                    "Its mod kit needs a newer Peanuts Native.", null);
            // The listener captures this State object. A rebuild makes a new object, so a row that
            // has not been rebuilt keeps acting on the old state.
            View.OnClickListener then = Haptics.on(Haptics.Word.TICK, view -> {
                if (state.raw != null) actions.convert(state.raw);
                else actions.again(state.old);
            });
            View conversion = chip(activity, row.make(
                            state.raw != null
                                    ? "Made for another version of the game. Version "
                                            + state.update.version
                                            + " converts it, without adding it again."
                                    : "Converted without its mod kit's record. Add the mod's own download once more to get version "
                                            + state.update.version + " and its updates.",
                            then),
                    state.raw != null ? "Convert" : "Add again");
            return shut(conversion, free);
        }
        View.OnClickListener notes = Haptics.on(Haptics.Word.TICK, view ->
                whatsNew(activity, id, mod.name, state, actions::change));
        // The day can be null. The text then is the version alone, e.g. "1.2" rather than "1.2,
        // <day>".
        String day = KitsUi.day(ModKits.date(activity, id,
                state.port, state.version));
        String version = state.version + (day == null ? "" : ", " + day);
        View line;
        if (state.update != null) {
            String summary = "";
            // The summary is the first note of the update's version that is not of kind "about".
            // It stays empty when there is none.
            for (KitNotes.Note note : ModKits.notes(activity, id, state.port)) {
                if (note.version.equals(state.update.version)
                        && !note.kind.equals("about")) {
                    summary = " " + note.text;
                    break;
                }
            }
            line = chip(activity, row.make(state.update.version
                    + " is ready." + summary, notes), "Update");
        } else {
            line = row.make(version + (state.newer != null
                    ? ". Version " + state.newer.version
                            + " needs a newer Peanuts Native."
                    : ". What's new"), notes);
        }
        return shut(line, free);
    }

    /** Disables and dims the view while its actions can't be used. */
    private static View shut(View shown, boolean free) {
        shown.setEnabled(free);
        shown.setAlpha(free ? 1f : 0.4f);
        return shown;
    }

    /** Adds a labelled chip to the row. */
    private static View chip(Activity activity, View shown, String label) {
        TextView pill = PUi.chip(activity, label);
        pill.setSingleLine(true);
        // A 999 dp radius is larger than any chip, so the ends are fully rounded whatever the
        // height.
        pill.setBackground(PUi.round(
                PUi.col(activity, R.color.bn_banana),
                PUi.dp(activity, 999f), 0, 0));
        pill.setTextColor(PUi.col(activity, R.color.bn_on_banana));
        LinearLayout.LayoutParams size = PUi.wrap();
        size.rightMargin = PUi.dp(activity, 6f);
        // A row that is not a LinearLayout gets no chip, and the label is dropped.
        if (shown instanceof LinearLayout) {
            // before the row's last child
            LinearLayout box = (LinearLayout) shown;
            // The max keeps the index at 0 for an empty box.
            box.addView(pill, Math.max(0, box.getChildCount() - 1), size);
        }
        return shown;
    }

    /** The mod kit's notes grouped by version, with buttons to update or go
     *  back when those are available. */
    private static void whatsNew(Activity activity, String titleId,
            String name, State state, Consumer<ModKits.Kit> change) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        List<KitNotes.Note> all = ModKits.notes(activity, titleId, state.port);
        // Groups are runs of equal versions, so notes must come ordered by version. Versions [2,
        // 2, 1] give groups 2 (0 to 2) and 1 (2 to 3). A version that reappears later would form a
        // second group.
        for (int start = 0; start < all.size(); ) {
            String version = all.get(start).version;
            int end = start;
            while (end < all.size()
                    && all.get(end).version.equals(version)) end++;
            ModKits.Kit kit = ModKits.find(activity, titleId,
                    state.port, version);
            // "in use" wins over "needs a newer Peanuts Native" when both would apply.
            String label = version
                    + (version.equals(state.version) ? ", in use"
                    : kit != null && !kit.runs()
                            ? ", needs a newer Peanuts Native" : "");
            PUi.add(column, KitsUi.version(activity, label,
                    kit != null ? KitsUi.day(kit.date) : null,
                    all.subList(start, end), true), 10);
            start = end;
        }
        if (all.isEmpty()) PUi.add(column,
                PUi.body(activity, "No notes for this mod kit yet."), 10);
        AlertDialog.Builder dialog = PUi.sheet(activity,
                "What's new in " + name, column)
                .setNegativeButton(state.update != null ? "Later" : "Close", null);
        // The positive and neutral buttons exist only when update or back is set. The negative
        // label changes so that "Later" appears only when an update is being declined.
        if (state.update != null) dialog.setPositiveButton(
                "Update to " + state.update.version,
                Feel.confirm((dialog1, which) -> change.accept(state.update)));
        if (state.back != null) dialog.setNeutralButton(
                "Go back to " + state.back.version,
                Feel.confirm((dialog1, which) -> change.accept(state.back)));
        dialog.show();
    }

    private ModKitUi() {}
}
