/*
 * Builds the Settings rows and sheets for build kits and mod kits, a game's build kit row with its
 * change log, and a sheet that follows the build kit download. Each Settings row shows a summary
 * read from PeanutsPrefs and Kits; tapping it opens a sheet whose switches and radio buttons write
 * those settings, reschedule KitsAhead and, when downloading is wanted, call download, which
 * starts KitsAhead and opens the progress sheet. The progress sheet registers a listener with
 * KitsAhead and redraws from its tally on every call, removing the listener when dismissed or when
 * the activity is gone. The two Settings sheets take a runnable that redraws the row that opened
 * them, and the static shown keeps a second progress sheet from opening over a live one.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildLogBundle;
import dev.peanuts.build.KitNotes;
import dev.peanuts.build.Kits;
import dev.peanuts.build.KitsAhead;
import dev.peanuts.build.ModKits;

import java.io.File;

/**
 * The Settings rows and sheets for the build kits and the mod kits, and the sheet that shows the
 * build kit download.
 */
final class KitsUi {
    private KitsUi() {}

    /**
     * MODES and LABELS line up by index: the radio button at index i stores MODES[i] as its tag,
     * and line() reuses LABELS[0] and LABELS[1].
     */
    private static final String[] MODES = { "mine", "all", "build" };
    private static final String[] LABELS = {
        "For my games", "For all games", "Only when I build"
    };

    /** Versions shown at first; the rest wait behind a button. */
    private static final int SHOWN = 3;

    /** The one download sheet open, if any, so a second one is not opened over it. */
    private static AlertDialog shown;

    /** One row in Settings: the state of it, and the sheet. */
    static View row(Activity a) {
        // The runnable handed to sheet recomputes line(a), so the row's value follows whatever the
        // sheet changes.
        PUi.Setting row = new PUi.Setting(a, "", "Build kits", null)
                .chevron(a);
        row.value(line(a));
        row.view.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> sheet(a,
                () -> row.value(line(a)))));
        return row.view;
    }

    /**
     * Off wins over any mode, and "build" gets its own sentence. Every other stored mode,
     * including an unexpected one, uses the "For my games" label unless it is exactly "all". Only
     * these two wordings mention mobile data; for example, "all" with mobile data on gives "For
     * all games, on Wi-Fi or mobile data".
     */
    private static String line(Activity a) {
        if (!Kits.allowed(a)) return "Off, nothing is downloaded";
        String mode = PeanutsPrefs.kitsAhead(a);
        if (mode.equals("build")) return "Each game's kit when you build it";
        return LABELS[mode.equals("all") ? 1 : 0]
                + (PeanutsPrefs.kitsMobile(a) ? ", on Wi-Fi or mobile data" : ", on Wi-Fi");
    }

    /**
     * The build kit row in a game's settings: the version offered, the one the game was built with
     * when that is older, and a way to read what changed. Null for a game with no kit.
     */
    static View sheetRow(Activity a, String titleId, String typeLabel, File packDir) {
        // Both early returns give null, so callers must skip the row.
        if (!Kits.remote()) return null;
        String latest = Kits.version(a, titleId);
        if (latest.isEmpty()) return null;
        // An empty kept version means it is not known, which rules out the "Built with" wording
        // below.
        String kept = Kits.keptVersion(packDir);
        java.util.List<KitNotes.Version> history = Kits.history(a, titleId);
        // The date is shown only when the newest entry in the history is the version offered.
        String when = !history.isEmpty() && history.get(0).version.equals(latest)
                ? day(history.get(0).date) : null;
        // The rebuild prompt comes first, then the unchecked own file, then the latest version
        // with its date and a "What's new" hint. For example, kept "1.2" and latest "1.3", with
        // compare giving a negative result, show "Built with 1.2. Version 1.3 is ready, rebuild to
        // use it."
        String value = !kept.isEmpty() && KitNotes.compare(kept, latest) < 0
                ? "Built with " + kept + ". Version " + latest + " is ready, rebuild to use it."
                : Kits.isUnchecked(a, titleId) ? "Not checked, your own file"
                : latest + (when != null ? ", " + when : "")
                        + (history.isEmpty() ? "" : ". What's new");
        PUi.Setting row = new PUi.Setting(a, "", "Build kit", null)
                .value(value);
        // Without history the row gets no chevron and no click action.
        if (!history.isEmpty()) {
            row.chevron(a);
            row.view.setOnClickListener(Haptics.on(Haptics.Word.TICK, v ->
                    history(a, titleId, typeLabel, kept)));
        }
        // The row's first child is cast to TextView so the icon can be drawn on it.
        Icons.tile((TextView) row.view.getChildAt(0), "kit");
        return row.view;
    }

    /**
     * What changed in the kit, one version at a time, marking the version in use and the one ready
     * to be used.
     */
    static void history(Activity a, String titleId, String typeLabel, String kept) {
        // History and latest are fetched again here rather than passed in, so the sheet shows the
        // values as they are when it opens.
        java.util.List<KitNotes.Version> history = Kits.history(a, titleId);
        String latest = Kits.version(a, titleId);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        PUi.add(box, PUi.body(a, typeLabel), 0);
        // Versions after the first few, hidden until asked for.
        LinearLayout rest = new LinearLayout(a);
        rest.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < history.size(); i++) {
            KitNotes.Version h = history.get(i);
            String when = day(h.date);
            // ", in use" marks the kept version. ", ready" marks only the latest entry, and only
            // when the kept version is known and older. The subtitle puts the parsed day first
            // when there is one, then "since" and the app value.
            LinearLayout block = version(a, h.version
                            + (h.version.equals(kept) ? ", in use"
                                    : h.version.equals(latest) && !kept.isEmpty()
                                            && KitNotes.compare(kept, latest) < 0 ? ", ready" : ""),
                    (when != null ? when + ", " : "") + "since " + h.app, h.notes, false);
            // The first SHOWN entries go straight into the sheet and the rest wait in the hidden
            // box. For example, five entries show three, and the button reads "Show 2 older
            // versions".
            PUi.add(i < SHOWN ? box : rest, block, 10);
        }
        // With SHOWN or fewer entries, neither the button nor the hidden box is added.
        if (history.size() > SHOWN) {
            int older = history.size() - SHOWN;
            Button more = PUi.button(a, older == 1 ? "Show the older version"
                    : "Show " + older + " older versions", PUi.Kind.QUIET, null);
            // The button hides itself for good and moves focus to the revealed versions.
            more.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> {
                more.setVisibility(View.GONE);
                rest.setVisibility(View.VISIBLE);
                rest.requestFocus();
            }));
            PUi.add(box, more, 4, PUi.wrap());
            rest.setVisibility(View.GONE);
            // Focusable so it can take the focus when it is shown.
            rest.setFocusable(true);
            box.addView(rest, PUi.fill());
        }
        // This is reached when the history fetched here is empty, leaving only the type label and
        // this line.
        if (history.isEmpty()) {
            PUi.add(box, PUi.body(a, "No history for this game's build kit yet."), 10);
        }
        PUi.sheet(a, "What's new in the build kit", box)
                .setPositiveButton("Close", null).show();
    }

    /**
     * One version's change log: an optional title and subtitle, the "about" notes, then the other
     * notes grouped under a heading per kind, each run signed with its authors.
     */
    static LinearLayout version(Activity a, String title, String subtitle,
            java.util.List<KitNotes.Note> notes, boolean withground) {
        // A tinted, rounded card. The withground flag changes only the wording of the "not"
        // heading.
        LinearLayout block = new LinearLayout(a);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setBackground(PUi.round(PUi.col(a, R.color.bn_tint), PUi.dp(a, 16), 0, 0));
        block.setPadding(PUi.dp(a, 16), PUi.dp(a, 12), PUi.dp(a, 16), PUi.dp(a, 12));
        if (title != null) block.addView(PUi.text(a, title, 15, R.color.bn_text, 700),
                PUi.wrap());
        if (subtitle != null) block.addView(PUi.small(a, subtitle), PUi.wrap());

        // The first pass adds the "about" notes straight away, so they always sit above every
        // headed note, whatever their place in the list. The other notes keep their order.
        java.util.List<KitNotes.Note> items = new java.util.ArrayList<>();
        for (KitNotes.Note note : notes) {
            if (note.kind.equals("about")) {
                // The preamble runs on under the title rather than under a heading.
                PUi.add(block, PUi.text(a, note.text, 15, R.color.bn_text_2,
                        400), 3);
            } else {
                items.add(note);
            }
        }
        // Because last starts empty, the first note counts as a new run.
        String last = "";
        for (int i = 0; i < items.size(); i++) {
            KitNotes.Note note = items.get(i);
            String heading = heading(note.kind, withground);
            // Only neighbours are compared, and nothing sorts the notes, so one kind split by
            // another kind gets its heading twice. A kind with no heading gets the wider gap of 8
            // instead of 3.
            boolean grouped = note.kind.equals(last);
            if (!grouped && !heading.isEmpty()) {
                // A heading opens each run of notes of one kind.
                PUi.add(block, PUi.text(a, heading, 13, R.color.bn_accent,
                        700), 8);
            }
            last = note.kind;
            PUi.add(block, PUi.body(a, note.text), heading.isEmpty() ? 8 : 3);
            // The authors once, at the end of a run of notes that share them.
            String by = KitNotes.by(note.authors);
            if (!by.isEmpty() && (i + 1 == items.size()
                    || !items.get(i + 1).authors.equals(note.authors))) {
                PUi.add(block, PUi.small(a, by), 3);
            }
        }
        return block;
    }

    /**
     * Any kind not listed returns an empty string, which both skips the heading and widens the gap
     * before the note.
     */
    private static String heading(String kind, boolean withground) {
        switch (kind) {
            case "new": return "New";
            case "shaders": return "Shaders";
            case "fixed": return "Fixed";
            case "changed": return "Changed";
            case "game": return "Game version";
            case "not": return withground ? "Not in it" : "No longer in it";
            default: return "";
        }
    }

    /** A date as day and month, with the year when it is not this one; null when it does not parse. */
    static String day(String ts) {
        // LocalDate.parse takes ISO year-month-day text only. Null or any other form throws a
        // RuntimeException, and the caller gets null. The month is always spelled in English, and
        // the year is left out when it matches the current year on the device clock.
        try {
            java.time.LocalDate date = java.time.LocalDate.parse(ts);
            return date.format(java.time.format.DateTimeFormatter.ofPattern(
                    date.getYear() == java.time.LocalDate.now().getYear() ? "d MMMM" : "d MMMM yyyy",
                    java.util.Locale.ENGLISH));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** The Settings row for mod kits. */
    static View modRow(Activity a) {
        // The same runnable sets the first value and is handed to modSheet, which runs it after
        // each change.
        PUi.Setting row = new PUi.Setting(a, "", "Mod kits", null).chevron(a);
        Runnable refresh = () -> row.value(Kits.allowed(a)
                ? "Newer ones are downloaded on Wi-Fi" : "Off, nothing is downloaded");
        refresh.run();
        row.view.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> modSheet(a, refresh)));
        return row.view;
    }

    /**
     * This switch writes the same Kits.allow setting as the build kit sheet, so turning downloads
     * off here also turns off build kit downloads.
     */
    private static void modSheet(Activity a, Runnable onChange) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        PUi.add(box, PUi.body(a, "A mod kit converts a whole mod, such as CTGP Deluxe, "
                + "for your version of the game. The app brings mod kits. Newer versions are "
                + "downloaded only when you allow it, and an installed mod changes only when you "
                + "update it in the game's Mods & Cheats."), 0);

        Switch toggle = new Switch(a);
        toggle.setText(PUi.joined("Download mod kits",
                "From Peanuts Native's releases on GitHub. Off, nothing is downloaded"));
        toggle.setChecked(Kits.allowed(a));
        toggle.setMinHeight(PUi.dp(a, 48));
        PUi.add(box, toggle, 8);

        // The status line stays hidden until a check runs.
        TextView status = PUi.body(a, "");
        status.setVisibility(View.GONE);
        PUi.add(box, status, 8);
        // Check now waits when downloading is off.
        PUi.Setting check = new PUi.Setting(a, "", "Check now", null)
                .chevron(a);
        // This must run again after every toggle, since Check now is dimmed and disabled while
        // downloading is off.
        Runnable enabled = () -> {
            boolean on = Kits.allowed(a);
            check.view.setEnabled(on);
            check.view.setAlpha(on ? 1f : 0.4f);
        };
        // The status shows "Checking." at once. The network work runs on a thread named
        // "mod-kits", and the result is posted back to the UI thread.
        Runnable run = () -> {
            status.setText("Checking.");
            status.setVisibility(View.VISIBLE);
            android.content.Context app = a.getApplicationContext();
            new Thread(() -> {
                // A newer kit is one that raised the count.
                int before = ModKits.count(app);
                boolean ok = ModKits.refresh(app, message -> Log.i("peanuts", message));
                boolean added = ModKits.count(app) > before;
                a.runOnUiThread(() -> status.setText(!ok
                        ? "The list of mod kits could not be downloaded. The mod kits on this device stay as they are."
                        : added ? "Checked. There is a newer mod kit. The game's Mods & Cheats shows it."
                        : "Checked. There is no newer mod kit."));
            }, "mod-kits").start();
        };
        check.view.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> run.run()));
        enabled.run();

        // Kits.allow returns whether downloading is now allowed, and only then does a check start.
        // The schedule is refreshed either way, then the button state and the Settings row are
        // redrawn.
        toggle.setOnCheckedChangeListener((b, on) -> {
            Haptics.play(b, Haptics.Word.CLICK);
            boolean allowed = Kits.allow(a, on);
            KitsAhead.schedule(a);
            if (allowed) run.run(); else status.setVisibility(View.GONE);
            enabled.run();
            onChange.run();
        });

        Icons.tile((TextView) check.view.getChildAt(0), "update");
        PUi.add(box, check.view, 8);

        // A mod kit file downloaded on another device.
        PUi.Setting packRow = new PUi.Setting(a, "", "Use a kit file…",
                Haptics.on(Haptics.Word.TICK, v -> KitImportUi.pick(a, null)))
                .value("A mod kit downloaded on another device").chevron(a);
        // The kit file picker here gets null where the build kit sheet passes its refresh.
        Icons.tile((TextView) packRow.view.getChildAt(0), "folder");
        PUi.add(box, packRow.view, 4);

        PUi.sheet(a, "Mod kits", box).setPositiveButton("Done", null).show();
    }

    /**
     * The sheet's controls are given their starting state before their listeners are attached, so
     * building the sheet fires no listener.
     */
    private static void sheet(Activity a, Runnable onChange) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        PUi.add(box, PUi.body(a, "A game's build kit holds its shader list and fixes. "
                + "Kept on the phone, a build starts at once and works without internet. "
                + "Mod kits, which convert a whole mod such as CTGP Deluxe, are checked with them."), 0);

        Switch toggle = new Switch(a);
        toggle.setText(PUi.joined("Download build kits",
                "From Peanuts Native's releases on GitHub. Off, nothing is downloaded, and a game builds only with a kit already here or a kit file"));
        toggle.setChecked(Kits.allowed(a));
        toggle.setMinHeight(PUi.dp(a, 48));
        PUi.add(box, toggle, 8);

        // As the calls below use it, a status array holds kits on the phone, kits in total, bytes
        // on the phone and bytes in total. Here the total count and total size describe the "all"
        // choice.
        long[] lib = Kits.status(a, Kits.all(a));
        String[] help = {
            "The games in your library, kept up to date",
            "All " + lib[1] + " games, " + BuildLogBundle.size(lib[3]) + " once",
            "A game's kit downloads when you build it"
        };
        // Each button gets a generated id so the group can tell the buttons apart. The tag carries
        // the mode that the listener saves.
        RadioGroup choices = new RadioGroup(a);
        String mode = PeanutsPrefs.kitsAhead(a);
        for (int i = 0; i < MODES.length; i++) {
            RadioButton b = new RadioButton(a);
            b.setId(View.generateViewId());
            b.setText(PUi.joined(LABELS[i], help[i]));
            b.setMinHeight(PUi.dp(a, 48));
            b.setTag(MODES[i]);
            choices.addView(b);
            if (MODES[i].equals(mode)) b.setChecked(true);
        }
        PUi.add(box, choices, 8);

        Switch cellular = new Switch(a);
        cellular.setText("Use mobile data");
        cellular.setChecked(PeanutsPrefs.kitsMobile(a));
        cellular.setMinHeight(PUi.dp(a, 48));
        PUi.add(box, cellular, 8);

        TextView status = PUi.body(a, "");
        PUi.add(box, status, 8);

        // A one-slot array lets the Check now action, built before the redraw runnable exists, use
        // that runnable later.
        Runnable[] download = new Runnable[1];
        PUi.Setting check = new PUi.Setting(a, "", "Check now",
                Haptics.on(Haptics.Word.TICK, v -> {
                    KitsAhead.now(a);
                    download(a, download[0]);
                })).chevron(a);
        // The status is empty when the mode is "build" or nothing is wanted; empty text hides it.
        // For example, with 2 of 5 wanted kits held, it reads "2 of 5 build kits on this phone, "
        // followed by the size. Turning downloads off disables every choice, and the "build" mode
        // also disables mobile data and Check now.
        Runnable refresh = () -> {
            boolean on = Kits.allowed(a);
            String ask = PeanutsPrefs.kitsAhead(a);
            long[] wanted = Kits.status(a, KitsAhead.wanted(a));
            status.setText(!on ? "Nothing is downloaded until you turn on Download build kits."
                    : ask.equals("build") || wanted[1] == 0 ? ""
                    : wanted[0] == 0
                            ? "None of these " + wanted[1] + " build kits is on this phone yet."
                            : wanted[0] + " of " + wanted[1] + " build kits on this phone, "
                                    + BuildLogBundle.size(wanted[2]) + "."
            );
            status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
            for (int i = 0; i < choices.getChildCount(); i++) choices.getChildAt(i).setEnabled(on);
            cellular.setEnabled(on && !ask.equals("build"));
            check.view.setEnabled(on && !ask.equals("build"));
            check.view.setAlpha(on && !ask.equals("build") ? 1f : 0.4f);
        };
        // This redraws the sheet and the Settings row. It is passed to progress and runs when the
        // progress sheet is dismissed.
        download[0] = () -> {
            refresh.run();
            onChange.run();
        };
        refresh.run();

        // Turning downloads on schedules and runs KitsAhead, then opens the download unless the
        // mode is "build". Turning them off only reschedules.
        toggle.setOnCheckedChangeListener((b, on) -> {
            Haptics.play(b, Haptics.Word.CLICK);
            if (Kits.allow(a, on)) { KitsAhead.schedule(a); KitsAhead.now(a); if (!PeanutsPrefs.kitsAhead(a).equals("build")) download(a, download[0]); }
            else KitsAhead.schedule(a);
            refresh.run();
            onChange.run();
        });
        // The group reports an id with no button when its check is cleared, so a null button is
        // ignored.
        choices.setOnCheckedChangeListener((g, id) -> {
            RadioButton b = g.findViewById(id);
            if (b == null) return;
            Haptics.play(b, Haptics.Word.CLICK);
            PeanutsPrefs.kitsAhead(a, (String) b.getTag());
            KitsAhead.schedule(a);
            KitsAhead.now(a);
            // Choosing "build" stops any download that is running; any other choice starts one and
            // shows its progress.
            if (b.getTag().equals("build")) {
                KitsAhead.stop(a);
            } else {
                download(a, download[0]);
            }
            refresh.run();
            onChange.run();
        });
        // Only turning mobile data on starts a download; turning it off just reschedules.
        cellular.setOnCheckedChangeListener((b, on) -> {
            Haptics.play(b, Haptics.Word.CLICK);
            PeanutsPrefs.kitsMobile(a, on);
            KitsAhead.schedule(a);
            KitsAhead.now(a);
            if (on) download(a, download[0]);
            refresh.run();
            onChange.run();
        });

        Icons.tile((TextView) check.view.getChildAt(0), "update");
        PUi.add(box, check.view, 8);

        // A kit file downloaded on another device.
        PUi.Setting packRow = new PUi.Setting(a, "", "Use a kit file…",
                Haptics.on(Haptics.Word.TICK, v -> KitImportUi.pick(a, refresh)))
                .value("A kit downloaded on another device, for building without internet").chevron(a);
        Icons.tile((TextView) packRow.view.getChildAt(0), "folder");
        PUi.add(box, packRow.view, 4);

        // The row appears only while some game builds with an unchecked file. Tapping it removes
        // them all at once and hides the row.
        if (Kits.uncheckedCount(a) > 0) {
            PUi.Setting keptRow = new PUi.Setting(a, "", "Stop using kit files that are not checked",
                    null).chevron(a)
                    .value(Kits.uncheckedCount(a) == 1 ? "1 game builds with one"
                            : Kits.uncheckedCount(a) + " games build with one");
            Icons.tile((TextView) keptRow.view.getChildAt(0), "close");
            keptRow.view.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> {
                Kits.removeUnchecked(a);
                // Nothing left here to act on.
                keptRow.view.setVisibility(View.GONE);
                refresh.run();
            }));
            PUi.add(box, keptRow.view, 4);
        }

        // The progress sheet opens after this one, so it sits on top.
        PUi.sheet(a, "Build kits", box).setPositiveButton("Done", null).show();

        // A download already running shows its progress over the sheet.
        if (KitsAhead.running()) progress(a, download[0]);
    }

    /** Starts the download and shows its progress. */
    static void download(Activity a, Runnable onChange) {
        KitsAhead.start(a, false);
        progress(a, onChange);
    }

    /**
     * A stored dialog that is not showing, or whose window is detached, does not block a new
     * sheet. When this returns early, onChange is not hooked to anything.
     */
    private static void progress(Activity a, Runnable onChange) {
        // Only one progress sheet at a time.
        if (shown != null && shown.isShowing() && shown.getWindow().getDecorView().isAttachedToWindow()) return;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView message = PUi.body(a, "");
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        PUi.add(box, message, 0);
        // Determinate once there is a total.
        ProgressBar bar = PUi.progress(a);
        // Permille, as the tally reports it.
        bar.setMax(1000);
        PUi.add(box, bar, 14, PUi.fill());
        TextView size = PUi.small(a, "");
        // Which game's kit is downloading.
        TextView item = PUi.small(a, "");
        PUi.add(box, size, 8);
        PUi.add(box, item, 2);

        // The buttons start with null listeners and get new click listeners later. Replacing a
        // button's listener skips the dialog's automatic dismiss, so each action calls dismiss
        // itself when it should close.
        AlertDialog dialog = PUi.sheet(a, "Downloading build kits", box)
                .setPositiveButton("Hide", null)
                .setNegativeButton("Cancel", null)
                .show();
        shown = dialog;
        Button hide = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // The array lets the listener refer to itself, so it can unregister itself.
        Runnable[] watch = new Runnable[1];
        watch[0] = () -> {
            // Nothing to show any more: stop listening.
            Kits.Tally t = KitsAhead.run();
            // If there is no tally or the activity is destroyed, the listener is removed and the
            // sheet keeps its last state.
            if (a.isDestroyed() || t == null) { KitsAhead.unlisten(watch[0]); return; }

            // A tally with no end is still running. In the visibility test below, && binds before
            // ||, so after a run the bar stays only for an end other than OFF that had a total.
            boolean running = t.end == null;
            dialog.setTitle(running ? "Downloading build kits" : "Build kits");

            size.setVisibility(running && t.of > 0 ? View.VISIBLE : View.GONE);
            item.setVisibility(running && t.now != null ? View.VISIBLE : View.GONE);
            // The bar spins until the total is known, then fills in permille; for example, 3 of 4
            // kits gives about 750, as the tally computes it.
            bar.setIndeterminate(running && t.of == 0);
            bar.setProgress(t.permille());
            bar.setVisibility(running || t.end != Kits.Tally.End.OFF && t.of > 0
                    ? View.VISIBLE : View.GONE);
            if (running) {
                message.setText(t.stop ? "Stopping."
                        : t.of == 0 ? "Checking which build kits are missing."
                        : t.have + " of " + t.of + " build kits on this phone");
                size.setText(BuildLogBundle.size(t.bytes()) + " of " + BuildLogBundle.size(t.ofBytes));
                if (t.now != null)
                    item.setText("Downloading " + Upstream.profiles().getOrDefault(t.now, t.now));
                button(hide,"Hide", dialog::dismiss);
                // Once a stop is asked for, Cancel stays visible but disabled.
                button(cancel,"Cancel", t.stop ? null : () -> {
                    // The sheet stays open and shows how the download ended.
                    KitsAhead.stop(a);
                    watch[0].run();
                });
            } else {
                // The counts come from the finished tally when it has a total.
                long[] s = t.of > 0 ? new long[] { t.have, t.of, t.haveBytes, t.ofBytes }
                        : Kits.status(a, KitsAhead.wanted(a));
                String held = s[0] + " of " + s[1] + " build kits are on this phone.";
                // A retry starts without the mobile data allowance and redraws at once.
                Runnable again = () -> { KitsAhead.start(a, false); watch[0].run(); };
                // The default branch covers failures and any end not listed above.
                switch (t.end) {
                    case ALL:
                        message.setText(s[1] == 0 ? "None of your games has a build kit to download yet."
                                : "All " + s[1] + " build kits are on this phone ("
                                + BuildLogBundle.size(s[2]) + ").");
                        button(hide,"Done",dialog::dismiss);
                        button(cancel,null, null);
                        break;
                    case OFF:
                        message.setText("Download build kits is off, so nothing is downloaded.");
                        button(hide,"Close",dialog::dismiss);
                        button(cancel,null, null);
                        break;
                    case STOPPED:
                        message.setText("Stopped. " + held + " The one that was downloading was not kept.");
                        button(hide,"Go on",again);
                        button(cancel,"Close",dialog::dismiss);
                        break;
                    case METERED:
                        message.setText("There is no Wi-Fi, and Use mobile data is off, so the build kits "
                                + "wait for Wi-Fi. " + held);
                        button(hide,"Use mobile data this time", () -> {
                            KitsAhead.start(a, true);
                            watch[0].run();
                        });
                        // Waiting runs KitsAhead once more and closes the sheet.
                        button(cancel,"Wait for Wi-Fi", () -> {
                            KitsAhead.now(a);
                            dialog.dismiss();
                        });
                        break;
                    case OFFLINE:
                        message.setText("GitHub could not be reached, so nothing more was downloaded. "
                                + "Check the connection, then try again. " + held);
                        button(hide,"Try again",again);
                        button(cancel,"Close",dialog::dismiss);
                        break;
                    default:
                        message.setText((t.failed == 1 ? "1 build kit" : t.failed + " build kits")
                                + " could not be downloaded. " + held);
                        button(hide,"Retry",again);
                        button(cancel,"Close",dialog::dismiss);
                        break;
                }
            }
            // The main button takes the focus unless a usable view already holds it.
            android.view.View focus = dialog.getCurrentFocus();
            if (focus == null || !focus.isShown() || !focus.isEnabled()) hide.requestFocus();
        };
        KitsAhead.listen(watch[0]);
        // shown is cleared only if it still points at this dialog, since a newer sheet may have
        // replaced it.
        dialog.setOnDismissListener(d -> {
            KitsAhead.unlisten(watch[0]);
            if (shown == dialog) shown = null;
            if (onChange != null) onChange.run();
        });
        // The first draw runs at once rather than waiting for KitsAhead's next report.
        watch[0].run();
    }

    /** Shows a button with the label and action, or hides it when the label is null. */
    private static void button(Button b, String label, Runnable action) {
        b.setVisibility(label == null ? View.GONE : View.VISIBLE);
        if (label != null) b.setText(label);
        b.setEnabled(action != null);
        b.setOnClickListener(action == null ? null
                : Haptics.on(Haptics.Word.TICK, v -> action.run()));
    }
}
