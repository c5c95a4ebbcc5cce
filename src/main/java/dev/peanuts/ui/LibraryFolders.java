package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.peanuts.folders.FolderKind;
import dev.peanuts.folders.FolderKinds;
import dev.peanuts.folders.FolderList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/// The library folder list and its sheets.
final class LibraryFolders {

    private LibraryFolders() {}

    /**
     * The activity the live rows were built in; refresh ignores calls from any other activity.
     */
    private static Activity rowsOf;
    /**
     * The folder rows now in the section, so refresh can take exactly these out before building
     * new ones.
     */
    private static final List<View> folderRows = new ArrayList<>();
    private static View addRow;

    /// Folders added while the add sheet stays open, newest last, with the
    /// kind of folder each is. Listed under Added when the sheet reopens.
    private static final List<Added> added = new ArrayList<>();
    /**
     * Set by pick and reopen, cleared by addSheet and picked. addSheet keeps the Added list only
     * when it finds this true, so opening the sheet from the Add row starts with an empty list.
     */
    private static boolean sheetOpen;
    /// The kind whose picker was opened last; its entry takes the focus when
    /// the add sheet reopens.
    private static FolderKind lastKind;
    /// The folder a Pick another swap is replacing: it leaves the list when
    /// the picked folder is added.
    private static String replacing;

    /// A folder added in the open sheet.
    private static final class Added {
        final FolderKind kind;
        final String path;

        Added(FolderKind kind, String path) {
            this.kind = kind;
            this.path = path;
        }
    }

    /// The library section rows. Every kind's existing rows, then one Add row
    /// under them. Tapping a folder row opens a sheet about its folder.
    static void rows(Activity activity, LinearLayout body) {
        rowsOf = activity;
        // Only the rows of this build are tracked; refresh removes these and no others.
        folderRows.clear();
        for (View row : folderRows(activity)) {
            body.addView(row);
            folderRows.add(row);
        }
        addRow = new PUi.Setting(activity, "", "Add folder",
                Haptics.on(Haptics.Word.TICK, a -> addSheet(activity)))
                .value(addLine(activity)).view;
        body.addView(addRow);
        for (FolderKind kind : FolderKinds.ALL) {
            // Each kind's hooks are handed a callback that rebuilds this activity's section.
            kind.hooks.rows(activity, () -> refresh(activity));
        }
    }

    /// Passes the resume on to every kind's hooks.
    static void resumed(Activity activity) {
        for (FolderKind kind : FolderKinds.ALL) kind.hooks.resumed(activity);
    }

    /// One row per folder of every kind, in the order the kinds are declared.
    private static List<View> folderRows(Activity activity) {
        List<View> rows = new ArrayList<>();
        for (FolderKind kind : FolderKinds.ALL) {
            List<String> folders = kind.list(activity);
            for (int i = 0; i < folders.size(); i++) {
                String dir = folders.get(i);
                // A null state leaves the row showing the label alone.
                CharSequence state = kind.hooks.state(activity, dir);
                // Where a kind's first folder is its default, the row says so.
                CharSequence label = kind.firstIsDefault && i == 0
                        ? PUi.joined("Default", dir) : dir;
                PUi.Setting row = new PUi.Setting(activity, "", kind.title,
                        Haptics.on(Haptics.Word.TICK, a -> folderSheet(activity, kind, dir)));
                rows.add(row.value(state != null ? PUi.joined(label, state) : label).view);
            }
        }
        return rows;
    }

    /// What the add row says. Only kinds with room to add are mentioned, so
    /// the row never names a picker that cannot be opened.
    private static CharSequence addLine(Activity activity) {
        List<String> open = new ArrayList<>();
        boolean any = false;
        for (FolderKind kind : FolderKinds.ALL) {
            // any is true when at least one kind has a folder; it decides which sentence the row
            // uses.
            if (!kind.list(activity).isEmpty()) any = true;
            // The first open label keeps its capital and later ones are lowercased, so two open
            // kinds labelled Games and Extras read "Games or extras".
            if (!kind.full(activity)) {
                open.add(open.isEmpty() ? kind.label
                        : Character.toLowerCase(kind.label.charAt(0)) + kind.label.substring(1));
            }
        }
        String add = or(open);
        // With no folders yet the phrase goes mid-sentence, so its first letter is lowercased too:
        // "Add the folders with your games or extras".
        return any
                ? add + ". As many as you like."
                : "Add the folders with your "
                        + Character.toLowerCase(add.charAt(0)) + add.substring(1);
    }

    /// A list joined the way prose joins one: nothing, one, two, or a comma
    /// list with the or on the last.
    static String or(List<String> items) {
        // Worked: [A] gives "A", [A, B] gives "A or B", [A, B, C] gives "A, B, or C". An empty
        // list gives the empty string.
        if (items.isEmpty()) return "";
        if (items.size() == 1) return items.get(0);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) out.append(i == items.size() - 1
                    ? (items.size() > 2 ? ", or " : " or ") : ", ");
            out.append(items.get(i));
        }
        return out.toString();
    }

    /// Rebuilds the live library section in place: the folder rows and the add
    /// row. Called whenever any kind's folder list changes.
    static void refresh(Activity activity) {
        // Only the activity that built the rows, and only once rows has run. The casts below
        // depend on PUi.Setting's layout: child 1 is a LinearLayout with the title at 0 and the
        // value at 1. titleOf depends on the same shape.
        if (rowsOf != activity || addRow == null) return;
        ((TextView) ((LinearLayout) ((LinearLayout) addRow).getChildAt(1))
                .getChildAt(1)).setText(addLine(activity));
        // Removing a focused folder row would drop focus, so it moves to the
        // Add row when one of the folder rows had it.
        ViewGroup parent = (ViewGroup) addRow.getParent();
        boolean wasOnAdd = false;
        for (View row : folderRows) {
            // True when any of the folder rows held focus.
            wasOnAdd |= row.hasFocus();
            SettingsPage.drop(row);
            // A row may already be detached; only attached ones are removed.
            if (row.getParent() instanceof ViewGroup) {
                ((ViewGroup) row.getParent()).removeView(row);
            }
        }
        folderRows.clear();
        // With the Add row out of any parent, the old rows are gone and none are rebuilt.
        if (parent == null) return;
        // New rows go just above the Add row; at moves with each insert so they keep their order.
        int at = parent.indexOfChild(addRow);
        for (View row : folderRows(activity)) {
            parent.addView(row, at);
            folderRows.add(row);
            SettingsPage.adopt(row, titleOf(row));
            at++;
        }
        if (wasOnAdd) addRow.requestFocus();
    }

    /// The title text a built row carries, read off the row itself.
    private static String titleOf(View row) {
        return String.valueOf(((TextView) ((LinearLayout) ((LinearLayout) row)
                .getChildAt(1)).getChildAt(0)).getText());
    }

    /// The add sheet: one choice per kind still allowed another folder, or,
    /// once folders were added from it, those folders and a button per kind
    /// to add another. A row to grant file access shows while it is missing.
    static void addSheet(Activity activity) {
        // A fresh open clears the list, while a reopen after a pick keeps it. sheetOpen is cleared
        // at once so only pick or reopen can set it again.
        if (!sheetOpen) added.clear();
        sheetOpen = false;
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // Declared up front so a row built early can close over them.
        AlertDialog[] dialog = new AlertDialog[1];

        List<FolderKind> open = new ArrayList<>();
        for (FolderKind kind : FolderKinds.ALL) {
            if (!kind.full(activity)) open.add(kind);
        }
        LinearLayout pairs = null;
        View firstPair = null;
        if (added.isEmpty()) {
            PUi.add(sheet, PUi.body(activity, "What is in the folder?"), 0);
            pairs = PUi.add(sheet, PUi.listCard(activity), 10);
            for (FolderKind kind : open) {
                PUi.Setting row = new PUi.Setting(activity, "", kind.label,
                        Haptics.on(Haptics.Word.TICK, a -> {
                            // The sheet closes before the picker starts; picked rebuilds it
                            // through reopen because fromSheet is true.
                            dialog[0].dismiss();
                            pick(activity, kind, true);
                        })).value(kind.line).chevron(activity);
                Icons.tile((TextView) row.view.getChildAt(0), kind.icon);
                pairs.addView(row.view);
                // Focus goes to the entry of the kind picked last, else to the first entry.
                if (firstPair == null || kind == lastKind) firstPair = row.view;
            }
        } else {
            PUi.add(sheet, PUi.section(activity, "Added"), 0);
            LinearLayout list = PUi.add(sheet, PUi.listCard(activity), 6);
            for (Added a : added) {
                PUi.Setting row = new PUi.Setting(activity, "", a.path, null)
                        .value(a.kind.label);
                Icons.tile((TextView) row.view.getChildAt(0), a.kind.icon);
                TextView title = (TextView) ((LinearLayout) row.view.getChildAt(1)).getChildAt(0);
                // Added rows wrap the whole path and are display only, so key focus passes over
                // them to the buttons.
                title.setSingleLine(false);
                row.view.setClickable(false);
                row.view.setFocusable(false);
                ImageView check = new ImageView(activity);
                check.setImageDrawable(Icons.get(activity, "check", Icons.Ink.NORMAL));
                // Screen readers skip the check; the row's text already names the folder and its
                // kind.
                check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.view.addView(check, new LinearLayout.LayoutParams(
                        PUi.dp(activity, 22), PUi.dp(activity, 22)));
                list.addView(row.view);
            }
            if (!open.isEmpty()) {
                PUi.add(sheet, PUi.section(activity, "Add another"), 14);
                /// On narrow screens the buttons stack; on wide ones they sit
                /// side by side.
                boolean stacked = activity.getResources()
                        .getConfiguration().screenWidthDp < 480;
                // Below 480dp the buttons stack, so a 411dp phone stacks them and a 600dp tablet
                // sets them in a row.
                LinearLayout doors = new LinearLayout(activity);
                doors.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                for (FolderKind kind : open) {
                    View door = PUi.button(activity, kind.label, PUi.Kind.TONAL,
                            Haptics.on(Haptics.Word.TICK, a -> {
                                dialog[0].dismiss();
                                pick(activity, kind, true);
                            }));
                    // Stacked buttons take the full width (-1 is MATCH_PARENT, -2 WRAP_CONTENT).
                    LinearLayout.LayoutParams lp = stacked
                            ? new LinearLayout.LayoutParams(-1, -2)
                            : PUi.wrap();
                    // The gap goes between buttons only, above or to the left depending on the
                    // layout.
                    if (doors.getChildCount() > 0) {
                        int gap = PUi.dp(activity, 8);
                        if (stacked) lp.topMargin = gap; else lp.leftMargin = gap;
                    }
                    doors.addView(door, lp);
                    if (firstPair == null || kind == lastKind) firstPair = door;
                }
                PUi.add(sheet, doors, 8);
            }
        }
        if (!Environment.isExternalStorageManager()) {
            LinearLayout grants = PUi.add(sheet, PUi.listCard(activity), 12);
            PUi.Setting grant = new PUi.Setting(activity, "",
                    "Allow file access", Haptics.on(Haptics.Word.TICK, a -> {
                        dialog[0].dismiss();
                        LibrarySettings.openAccessSettings(activity);
                    })).value("The app needs All files access to read the games in these folders").chevron(activity);
            Icons.tile((TextView) grant.view.getChildAt(0), "lock");
            grants.addView(grant.view);
        }
        AlertDialog.Builder builder = PUi.sheet(activity, "Add a folder", sheet);
        if (added.isEmpty()) {
            /// Nothing added yet, so the way out is Cancel.
            builder.setNegativeButton("Cancel", null);
        } else {
            /// Something was added, so the way out is Done.
            builder.setPositiveButton("Done", null);
        }
        dialog[0] = builder.show();
        View focusFirst = firstPair;
        // Focus is placed only outside touch mode, where key or D-pad use needs a starting point.
        if (focusFirst != null && !sheet.isInTouchMode()) {
            // After the dialog window takes focus; focused at build it is dropped.
            final View target = focusFirst;
            sheet.post(target::requestFocus);
        }
    }

    /// The folder picker. request is private to each kind: a result lands in
    /// the list it was asked for.
    static void pick(Activity activity, FolderKind kind, boolean fromSheet) {
        // picked reads sheetOpen to decide whether the add sheet comes back; lastKind then decides
        // its focus.
        sheetOpen = fromSheet;
        lastKind = kind;
        Toast.makeText(activity, kind.pick, Toast.LENGTH_LONG).show();
        // Opens at the root of shared storage.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        activity.startActivityForResult(picker, kind.request);
    }

    /// The picker's result, routed by kind. path comes back null for a folder
    /// without a filesystem path (a cloud or document provider).
    static void picked(Activity activity, FolderKind kind, String path, boolean cancelled) {
        // Read and cleared up front, so one result reopens the sheet at most once.
        boolean reopen = sheetOpen;
        sheetOpen = false;
        if (cancelled) {
            // A cancel brings the sheet back with its Added list; nothing else changes.
            if (reopen) reopen(activity);
            return;
        }
        if (path == null) {
            LibrarySettings.error(activity, "That folder is not on the phone's storage (a cloud provider, say). Pick one on the phone or its SD card.");
            // Restored, not reopened: the error shows instead of the sheet, and the next addSheet
            // still keeps the Added list.
            sheetOpen = reopen;
            return;
        }
        List<String> current = kind.list(activity);
        ArrayList<String> host = new ArrayList<>();
        // From here the swap is used up, whether or not the add succeeds. A cancelled or pathless
        // result returns earlier and leaves it set.
        String swapOut = replacing;
        replacing = null;
        // The old folder is taken out only in the list handed to add. Storage changes only at
        // save, so a rejected result keeps it. host starts empty, and what add leaves in it is
        // what gets saved.
        FolderList.Added result = FolderList.add(
                swapOut != null ? FolderList.remove(current, swapOut) : current,
                path, kind.max, host);
        if (result == FolderList.Added.ALREADY) {
            // Nothing added: reject it and say why.
            Haptics.play(activity.getWindow().getDecorView(), Haptics.Word.REJECT);
            Toast.makeText(activity, FolderList.clean(path) + " is already in the list", Toast.LENGTH_LONG).show();
            if (reopen) reopen(activity);
            return;
        }
        // Any other result adds nothing and shows nothing beyond reopening the sheet.
        if (result != FolderList.Added.ADDED) {
            if (reopen) reopen(activity);
            return;
        }
        kind.save(activity, host);
        // Listed under Added when the sheet comes back.
        if (reopen) added.add(new Added(kind, FolderList.clean(path)));
        // The kind's hook runs first. The row refresh, the rescan, and then the sheet or the
        // access prompt all wait for its callback.
        kind.hooks.added(activity, FolderList.clean(path), () -> {
            changed(activity);
            // The picker came from the add sheet, so the sheet comes back.
            if (reopen) {
                reopen(activity);
            } else if (!Environment.isExternalStorageManager()) {
                LibrarySettings.askAccess(activity, kind.hooks
                        .accessNeed(FolderList.clean(path)).toString());
            }
        });
    }

    /// Reopens the add sheet at its current state after a pick lands in it.
    private static void reopen(Activity activity) {
        sheetOpen = true;
        // No sheet is built on an activity that is finishing or destroyed, since a pick result can
        // land after that.
        if (!activity.isFinishing() && !activity.isDestroyed()) addSheet(activity);
    }

    /// Refreshes what shows the folder lists, then rescans the library.
    private static void changed(Activity activity) {
        refresh(activity);
        LibrarySettings.refreshRows();
        Library.changed(activity);
        Library.rescan(activity);
    }

    /// One folder, taken on its own: what it is holding, and the calls the
    /// sheet offers. Remove is always there. Make default only where the
    /// kind's first folder is its default, unless the folder is already first;
    /// otherwise Pick another for a kind that holds one folder.
    static void folderSheet(Activity activity, FolderKind kind, String dir) {
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // A card, so the path reads as the thing the sheet is about.
        LinearLayout card = PUi.add(sheet, PUi.card(activity), 0);
        card.setPadding(PUi.dp(activity, 14), PUi.dp(activity, 12),
                PUi.dp(activity, 14), PUi.dp(activity, 12));
        TextView path = PUi.text(activity, dir, 16, R.color.bn_text, 600);
        // The path can be selected and copied.
        path.setTextIsSelectable(true);
        card.addView(path);
        CharSequence state = kind.hooks.sheetLine(activity, dir);
        if (state == null) {
            // With no line from the hooks, the sheet says what the last scan found here, else just
            // the kind's about text.
            String games = holds(kind, dir);
            state = games == null ? kind.about : games + ". " + kind.about;
        }
        PUi.add(card, PUi.small(activity, state), 4);
        if (!new File(dir).isDirectory() && Environment.isExternalStorageManager()) {
            PUi.add(sheet, PUi.small(activity,
                    "This folder is not there now (an SD card that is out, say). Its games come back when it is."), 12);
        }
        CharSequence rule = kind.hooks.removeNote();
        if (rule != null) PUi.add(sheet, PUi.small(activity, rule), 12);
        List<String> folders = kind.list(activity);
        AlertDialog.Builder sheetBuilder = PUi.sheet(activity, kind.title, sheet)
                .setPositiveButton("Close", null)
                .setNeutralButton(kind.hooks.removeLabel(), (d, w) ->
                        kind.hooks.removing(activity, dir, () -> {
                            // Removal re-reads the list when it runs, after the hooks allow it,
                            // not the list read when the sheet opened.
                            kind.save(activity, FolderList.remove(kind.list(activity), dir));
                            Haptics.play(activity.getWindow().getDecorView(), Haptics.Word.CLICK);
                            changed(activity);
                        }));
        // Make default needs a second folder, and the folder already first gets no button. The
        // comparison goes through FolderList.same, not equals.
        if (kind.firstIsDefault && folders.size() > 1 && !FolderList.same(folders.get(0), dir)) {
            sheetBuilder.setNegativeButton("Make default", (d, w) -> {
                // Re-read rather than reuse folders, in case the list changed.
                kind.save(activity, FolderList.first(kind.list(activity), dir));
                changed(activity);
            });
        } else if (kind.max == 1) {
            // The folder being replaced leaves the list only when the picked
            // one is added, so backing out keeps what was there.
            sheetBuilder.setNegativeButton("Pick another", (d, w) -> {
                // Set before pick, so picked sees it when the result lands.
                replacing = dir;
                pick(activity, kind, false);
            });
        }
        sheetBuilder.show();
    }

    /// What the folder gave the scanned library, counted in titles rather than
    /// files: games, and for add-on folders updates and DLC. Null when the
    /// library has not been scanned yet or the folder holds none.
    private static String holds(FolderKind kind, String dir) {
        List<LibraryScanner.Title> titles = Library.titlesNow();
        // An empty or never-scanned library gives no count rather than zero.
        if (titles == null || titles.isEmpty() || !Library.scannedOnce()) return null;
        List<String> one = Collections.singletonList(dir);
        int games = 0, updates = 0, dlc = 0;
        for (LibraryScanner.Title t : titles) {
            // A title counts once as a game when its base or any original lies in this folder.
            // Updates and DLC count each file.
            boolean base = t.base != null && FolderList.holding(one, t.base.file.getPath()) != null;
            for (LibraryScanner.Source s : t.originals) {
                base |= FolderList.holding(one, s.file.getPath()) != null;
            }
            if (base) games++;
            for (LibraryScanner.Source s : t.updates) {
                if (FolderList.holding(one, s.file.getPath()) != null) updates++;
            }
            for (LibraryScanner.Source s : t.dlcs) {
                if (FolderList.holding(one, s.file.getPath()) != null) dlc++;
            }
        }
        if (kind == FolderKinds.BUILDS) {
            return games == 0 ? null : "Builds of " + count(games, "game");
        }
        if (kind == FolderKinds.ADDONS) {
            if (updates == 0 && dlc == 0) return games == 0 ? null : count(games, "game");
            // DLC takes no plural, as in "2 DLC".
            if (updates == 0) return dlc + " DLC";
            if (dlc == 0) return count(updates, "update");
            return count(updates, "update") + " and " + dlc + " DLC";
        }
        return games == 0 ? null : count(games, "game");
    }

    /// A count and the word it counts, singular at one.
    private static String count(int n, String word) {
        // Worked: count(1, "game") is "1 game" and count(3, "update") is "3 updates". Locale.ROOT
        // keeps the digits ASCII.
        return String.format(Locale.ROOT, "%d %s%s", n, word, n == 1 ? "" : "s");
    }

}
