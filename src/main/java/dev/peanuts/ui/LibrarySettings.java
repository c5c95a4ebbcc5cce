/*
 * Builds the library card of the settings page as a column of rows, each backed by a preference in
 * PeanutsPrefs or a sibling switch class, and keeps their value lines current through refreshRows,
 * which reads the static row fields that add fills and the activity kept in rowsOf. Tapping a row
 * writes or cycles its preference and then calls refreshRows, so each row's text follows the
 * stored state. The keys and firmware rows open document pickers whose answers come back through
 * result, which passes each request code to the sub-page that asked for it and otherwise copies a
 * prod.keys or reads a firmware folder or zip on worker threads, posting outcomes to the main
 * thread through UI. The firmware progress is shared state in fontsState and firmwareTried, read
 * by the row text, resume and firmwareAfterAccess. refreshRows does nothing until add has run for
 * an activity.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.peanuts.Companion;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.BuildQueue;
import dev.peanuts.folders.FolderKind;
import dev.peanuts.folders.FolderKinds;
import dev.peanuts.smooth.DevView;
import dev.peanuts.smooth.Smooth;
import dev.peanuts.smooth.SmoothItems;
import dev.peanuts.users.FirmwarePictures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The library card of the settings page: folders, keys and firmware, the
 * home view, and the app's other switches.
 */
public final class LibrarySettings {
    /**
     * Shown three times here: under the Firmware row, in the keys sheet and in the firmware source
     * sheet, so all three stay in step.
     */
    static final String KEYS_FIRMWARE_GUIDANCE =
            "Firmware and keys should be the same version.";

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private LibrarySettings() {}

    // The library card and its rows. The list of folders itself is in
    // LibraryFolders; the theme card is ThemePage.

    private static PUi.Setting keysRow, fontsRow, rescanRow,
            homeViewRow, themeRow, devRow, mixAudioRow, directNspRow,
            tvRow, bottomRow, gamesRow, besideRow, tvCompanionRow,
            swapRow, companionsRow,
            hapticsRow, motionRow, soundsRow, smoothRow;
    /** The box the Smooth Experience parts hang in, shown only while it is on. */
    private static LinearLayout smoothBox;
    /**
     * The activity the current rows belong to; refreshRows and scanned read it and do nothing
     * while it is null, that is, before the first add.
     */
    private static Activity rowsOf;
    // Posts results from the worker threads back to the main thread.
    private static final Handler UI = new Handler(Looper.getMainLooper());
    // Set once Rescan is tapped: only then does its row report the result.
    private static boolean rescanAsked;

    /**
     * Builds the whole card into box and reassigns every row field, so the static fields point at
     * the newest card after each call. Rows that exist only on some devices are reset to null
     * before they are maybe built, which is how refreshRows knows to skip them. The call ends with
     * refreshRows, so every value line is filled once all fields are set.
     */
    public static void add(Activity a, LinearLayout box) {
        // Set first so refreshRows, reached from row callbacks and at the end of add, works on
        // this activity.
        rowsOf = a;
        BottomScreen.page(a);
        PUi.add(box, PUi.section(a, "Library"), 16);

        // The single list card every row below is added to; LibraryFolders puts the folder rows at
        // its top.
        LinearLayout library = PUi.add(box, PUi.listCard(a), 8);
        LibraryFolders.rows(a, library);

        // Opens the keys sheet; the picked file returns through result with REQ_KEYS. The value
        // line is written later by refreshRows from keysValue.
        keysRow = new PUi.Setting(a, "🔑", "Keys",
                Haptics.on(Haptics.Word.TICK, v -> pickKeys(a)))
                .chevron(a);
        library.addView(keysRow.view);

        // Opens the choice between a firmware folder and a zip; its line comes from fontsValue in
        // refreshRows.
        fontsRow = new PUi.Setting(a, "🔤", "Firmware",
                Haptics.on(Haptics.Word.TICK, v -> pickFirmwareSource(a)))
                .chevron(a);
        library.addView(fontsRow.view);
        PUi.add(library, PUi.body(a, KEYS_FIRMWARE_GUIDANCE), 12);

        rescanRow = new PUi.Setting(a, "🔄", "Rescan",
                Haptics.on(Haptics.Word.CLICK, v -> {
                    // Set before the rescan so rescanValue reports the game count once the scan
                    // ends; the scanned call right after shows the "Looking in" line while
                    // lib.scanningNow() is true.
                    rescanAsked = true;
                    Library.rescan(a);
                    scanned();
                }))
                .value(rescanValue(a))
                .chevron(a);
        library.addView(rescanRow.view);

        // The switch is built already set from the stored preference, and its listener is the only
        // place the preference is written, so a row tap and a switch tap take the same path.
        PUi.Setting chargerRow = new PUi.Setting(a, "🔌",
                "Only while charging", null)
                .value("A new build starts only while the phone charges")
                .toggle(a, PeanutsPrefs.buildOnlyCharging(a), (b, on) -> {
                    Feel.toggled(b, on);
                    PeanutsPrefs.buildOnlyCharging(a, on);
                    // The build pipeline is told at once, so a change applies without waiting for
                    // its next own check.
                    BuildPipeline.lookAgain(a);
                });
        // Tapping anywhere on the row flips the switch, which fires the listener above; the other
        // toggle rows repeat this.
        chargerRow.view.setOnClickListener(v -> chargerRow.toggle.toggle());
        library.addView(chargerRow.view);

        // Turning Overnight on also asks for exact alarms when they are not allowed.
        PUi.Setting nightRow = new PUi.Setting(a, "🌙", "Overnight",
                null)
                .value("Builds start from " + BuildQueue.nightHours())
                .toggle(a, PeanutsPrefs.buildOvernight(a), (b, on) -> {
                    Feel.toggled(b, on);
                    PeanutsPrefs.buildOvernight(a, on);
                    BuildPipeline.lookAgain(a);
                    // Only turning Overnight on asks; askAlarms itself returns at once when exact
                    // alarms are already allowed.
                    if (on) askAlarms(a);
                });
        nightRow.view.setOnClickListener(v -> nightRow.toggle.toggle());
        library.addView(nightRow.view);

        // Its line is rewritten by refreshRows to say whether NSP and XCI get a .nup copy, so the
        // listener must call refreshRows after saving.
        directNspRow = new PUi.Setting(a, "", "Load NSP / XCI directly", null)
                .toggle(a, PeanutsPrefs.directNsp(a), (b, on) -> {
                    Feel.toggled(b, on);
                    PeanutsPrefs.directNsp(a, on);
                    refreshRows();
                });
        directNspRow.view.setOnClickListener(v -> directNspRow.toggle.toggle());
        library.addView(directNspRow.view);

        // Opens the list of deletable original dumps; the row is not kept in a field because its
        // text never changes.
        library.addView(new PUi.Setting(a, "🧹", "Free up space",
                Haptics.on(Haptics.Word.TICK, v -> freeUpSpace(a)))
                .value("Delete original dumps of games already built")
                .chevron(a).view);
        // The total play time, as a plain line without a tap.
        String played = dev.peanuts.launch.PlayTime.totalLine(a);
        // When PlayTime gives no line, no row is added at all.
        if (played != null) {
            PUi.Setting time = new PUi.Setting(a, "⏱️", "Played", null).value(played);
            // Neither clickable nor focusable, so it reads as information and is skipped by touch
            // and key navigation.
            time.view.setClickable(false);
            time.view.setFocusable(false);
            library.addView(time.view);
        }

        // refreshRows is handed to chooseView as the callback, so the row's line shows the new
        // view name once one is chosen.
        homeViewRow = new PUi.Setting(a, "", "Home view",
                Haptics.on(Haptics.Word.TICK, v -> Library.chooseView(a,
                        LibrarySettings::refreshRows)))
                .chevron(a);
        library.addView(homeViewRow.view);

        themeRow = new PUi.Setting(a, "🎨", "Theme",
                Haptics.on(Haptics.Word.TICK, v -> ThemePage.open(a)))
                .chevron(a);
        library.addView(themeRow.view);

        // Flips hapticsOff; the preference is written before Haptics.refresh so the refresh reads
        // the new value, then the click plays and the line is rewritten.
        hapticsRow = new PUi.Setting(a, "📳", "Haptics", v -> {
            PeanutsPrefs.hapticsOff(a, !PeanutsPrefs.hapticsOff(a));
            Haptics.refresh(a);
            Haptics.play(v, Haptics.Word.CLICK);
            refreshRows();
        });
        library.addView(hapticsRow.view);

        // Same order as Haptics: preference, Motion.refresh, click, then the row line.
        motionRow = new PUi.Setting(a, "🎞️", "Motion", v -> {
            PeanutsPrefs.motionReduced(a, !PeanutsPrefs.motionReduced(a));
            Motion.refresh(a);
            Haptics.play(v, Haptics.Word.CLICK);
            refreshRows();
        });
        library.addView(motionRow.view);

        // Sounds.on with two arguments stores the flipped value; Haptics.refresh then runs before
        // the click, as in the rows above.
        soundsRow = new PUi.Setting(a, "", "Sounds", v -> {
            Sounds.on(a, !Sounds.on(a));
            Haptics.refresh(a);
            Haptics.play(v, Haptics.Word.CLICK);
            refreshRows();
        });
        library.addView(soundsRow.view);

        // Popups adds its own rows into the same card, between the feel rows and the screen rows.
        Popups.rows(a, library);

        // Only with a second display.
        swapRow = null;
        if (Companion.hasSecondDisplay(a)) {
            swapRow = new PUi.Setting(a, "🔃", "Swap screens",
                    v -> {
                        PeanutsPrefs.swapScreens(a, !PeanutsPrefs.swapScreens(a));
                        Haptics.play(v, Haptics.Word.CLICK);
                        refreshRows();
                    });
            library.addView(swapRow.view);
        }

        // Flips tvPlay; refreshRows then also greys out and disables the TV companion row below.
        tvRow = new PUi.Setting(a, "", "TV and monitors",
                v -> {
                    PeanutsPrefs.tvPlay(a, !PeanutsPrefs.tvPlay(a));
                    Haptics.play(v, Haptics.Word.CLICK);
                    refreshRows();
                });
        library.addView(tvRow.view);

        // Both rows depend on a second display; they are cleared together because they are built
        // together.
        gamesRow = null;
        bottomRow = null;
        if (Companion.hasSecondDisplay(a)) {
            bottomRow = new PUi.Setting(a, "📱", "Bottom screen",
                    v -> {
                        PeanutsPrefs.bottomScreen(a, !PeanutsPrefs.bottomScreen(a));
                        // BottomScreen is told after the preference is written, so it reads the
                        // new value.
                        BottomScreen.settingChanged();
                        Haptics.play(v, Haptics.Word.CLICK);
                        refreshRows();
                    });
            library.addView(bottomRow.view);

            // Taps cycle Android's screen, the stats page and the cover;
            // refused while Bottom screen is off.
            gamesRow = new PUi.Setting(a, "🎮", "Games without a companion",
                    v -> {
                        // While Bottom screen is off the tap is refused with a reject haptic and
                        // nothing is stored.
                        if (!PeanutsPrefs.bottomScreen(a)) {
                            Haptics.play(v, Haptics.Word.REJECT);
                            return;
                        }
                        // Three states cycle on each tap: off becomes on with the stats page, on
                        // with stats becomes on with the cover, and on with the cover becomes off.
                        // For example want false gives in-games true plus "stats"; the next tap,
                        // with stats true, stores "cover".
                        boolean want = PeanutsPrefs.bottomScreenInGames(a);
                        boolean stats = PeanutsPrefs.bottomScreenGamesPage(a).equals("stats");
                        if (!want) { PeanutsPrefs.bottomScreenInGames(a, true); PeanutsPrefs.bottomScreenGamesPage(a, "stats"); }
                        else if (stats) PeanutsPrefs.bottomScreenGamesPage(a, "cover");
                        else PeanutsPrefs.bottomScreenInGames(a, false);
                        Haptics.play(v, Haptics.Word.CLICK);
                        refreshRows();
                    });
            library.addView(gamesRow.view);
        }

        // Greyed out and disabled while Play on the TV is on (see refreshRows).
        tvCompanionRow = new PUi.Setting(a, "", "Companion on a TV", null)
                .toggle(a, PeanutsPrefs.tvCompanion(a), (b, on) -> {
                    Feel.toggled(b, on);
                    PeanutsPrefs.tvCompanion(a, on);
                    refreshRows();
                });
        // The row tap checks isEnabled because calling toggle() on a disabled switch would still
        // flip it and fire the listener.
        tvCompanionRow.view.setOnClickListener(v -> {
            if (tvCompanionRow.toggle.isEnabled()) tvCompanionRow.toggle.toggle();
        });
        library.addView(tvCompanionRow.view);

        // Only on devices without a second display.
        besideRow = null;
        // Only on a single-display device, the reverse of the condition used for the swap and
        // bottom screen rows.
        if (!Companion.hasSecondDisplay(a)) {
            besideRow = new PUi.Setting(a, "", "Companion beside the game", null)
                    .toggle(a, PeanutsPrefs.beside(a), (b, on) -> {
                        Feel.toggled(b, on);
                        PeanutsPrefs.beside(a, on);
                        refreshRows();
                    });
            besideRow.view.setOnClickListener(v -> besideRow.toggle.toggle());
            library.addView(besideRow.view);
        }

        // The catalogue of companion pages for games.
        companionsRow = new PUi.Setting(a, "🖥️",
                "Dual-screen companions",
                Haptics.on(Haptics.Word.TICK, v ->
                        a.startActivity(new android.content.Intent()
                                .setClassName(a.getPackageName(),
                                        "dev.peanuts.CatalogActivity"))))
                .chevron(a);
        library.addView(companionsRow.view);

        // The Miis you make in the app.
        library.addView(new PUi.Setting(a, "🙂", "Miis",
                Haptics.on(Haptics.Word.TICK, v ->
                        a.startActivity(new android.content.Intent()
                                .setClassName(a.getPackageName(),
                                        "dev.peanuts.mii.MiiActivity"))))
                .value("Make your own Miis for games").chevron(a).view);
        // A long press on the companions row turns the developer second-screen
        // readout on or off.
        companionsRow.view.setOnLongClickListener(v -> {
            // The long press flips developerReadout, shows the new state in a toast and rewrites
            // the row line; returning true consumes the press, so no click fires afterwards.
            boolean now = !PeanutsPrefs.developerReadout(a);
            PeanutsPrefs.developerReadout(a, now);
            android.widget.Toast.makeText(a,
                    "Developer second-screen readout: " + (now ? "on" : "off"),
                    android.widget.Toast.LENGTH_SHORT).show();
            refreshRows();
            return true;
        });

        // Its line is fixed text, so the listener only saves the preference and skips refreshRows.
        PUi.Setting modsTabRow = new PUi.Setting(a, "",
                "Mods tab", null)
                .value("Cheats and mods in the quick menu")
                .toggle(a, PeanutsPrefs.modsTabAll(a),
                        (b, on) -> { Feel.toggled(b, on); PeanutsPrefs.modsTabAll(a, on); });
        modsTabRow.view.setOnClickListener(v -> modsTabRow.toggle.toggle());
        library.addView(modsTabRow.view);

        // Built before its click listener so the callback below can rewrite this row's label once
        // QuickButton stores a new choice.
        PUi.Setting quickButtonRow = new PUi.Setting(a, "",
                "Quick menu button", null)
                .chevron(a)
                .value(QuickButton.label(a));
        quickButtonRow.view.setOnClickListener(v -> QuickButton.row(a,
                () -> quickButtonRow.value(QuickButton.label(a))));
        library.addView(quickButtonRow.view);

        // Shown only while Updates.offer returns an offer; UpdateHint.follow is given a callback
        // that rewrites the row's line.
        if (dev.peanuts.update.Updates.offer() != null) {
            PUi.Setting updRow = new PUi.Setting(a, "", "App update",
                    Haptics.on(Haptics.Word.TICK, v -> UpdatePage.open(a)))
                    .chevron(a);
            UpdateHint.follow(updRow.view, () -> updRow.value(UpdateHint.line()));
            library.addView(updRow.view);
        }

        // A fixed row: it opens the release notes and never changes its line.
        library.addView(new PUi.Setting(a, "", "Changelog",
                Haptics.on(Haptics.Word.TICK, v -> UpdatePage.openNotes(a)))
                .chevron(a)
                .value("What is new in 0.1.11").view);

        // UpdatePage.betaChanged is told after the preference is saved, with the new value.
        PUi.Setting betaRow = new PUi.Setting(a, "", "Beta updates", null)
                .value("Also offer a new version on its first day, before it is a full release")
                .toggle(a, PeanutsPrefs.betaUpdates(a), (b, on) -> {
                    Feel.toggled(b, on);
                    PeanutsPrefs.betaUpdates(a, on);
                    UpdatePage.betaChanged(a, on);
                });
        betaRow.view.setOnClickListener(v -> betaRow.toggle.toggle());
        library.addView(betaRow.view);

        // The build kits' row, or else the mod kits' row when those are fetched.
        if (dev.peanuts.build.Kits.remote()) {
            library.addView(KitsUi.row(a));
        } else if (dev.peanuts.build.ModKits.fetches()) {
            library.addView(KitsUi.modRow(a));
        }

        // One switch for Smooth Experience, its parts beneath it in smoothBox.
        smoothRow = new PUi.Setting(a, "", "Smooth Experience", null)
                .toggle(a, Smooth.on(a), (b, on) -> {
                    Feel.toggled(b, on);
                    PeanutsPrefs.smooth(a, on);
                    refreshRows();
                });
        smoothRow.view.setOnClickListener(v -> smoothRow.toggle.toggle());
        library.addView(smoothRow.view);
        // A vertical, tinted box with rounded corners that holds the three parts, placed right
        // under the Smooth Experience row.
        smoothBox = new LinearLayout(a);
        smoothBox.setOrientation(LinearLayout.VERTICAL);
        smoothBox.setBackground(PUi.round(PUi.col(a, R.color.bn_tint),
                PUi.dp(a, 14f), 0, 0));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, as tall as its rows.
        LinearLayout.LayoutParams boxP = new LinearLayout.LayoutParams(-1, -2);
        boxP.leftMargin = PUi.dp(a, 52f);      // border at the row's text edge
        boxP.rightMargin = PUi.dp(a, 6f);
        boxP.bottomMargin = PUi.dp(a, 6f);
        library.addView(smoothBox, boxP);
        // Each key both names the part's own preference and picks its line from SmoothItems.
        smoothPart(a, smoothBox, new PUi.Setting(a, "", "Start screen", null),
                "start_log");
        smoothPart(a, smoothBox, new PUi.Setting(a, "", "Preparing graphics notice", null),
                "warm");
        smoothPart(a, smoothBox, new PUi.Setting(a, "", "Graphics driver notice", null),
                "skip");

        // Its line says whether other apps' music keeps playing, so the listener calls
        // refreshRows.
        mixAudioRow = new PUi.Setting(a, "", "Play with other apps' sound", null)
                .toggle(a, PeanutsPrefs.mixAudio(a), (b, on) -> {
                    Feel.toggled(b, on);
                    PeanutsPrefs.mixAudio(a, on);
                    refreshRows();
                });
        mixAudioRow.view.setOnClickListener(v -> mixAudioRow.toggle.toggle());
        library.addView(mixAudioRow.view);

        // DevView stores the switch itself; refreshRows then rewrites the line for the new state.
        devRow = new PUi.Setting(a, "", "Developer view", null)
                .toggle(a, DevView.on(a), (b, on) -> {
                    Feel.toggled(b, on);
                    DevView.on(a, on);
                    refreshRows();
                });
        devRow.view.setOnClickListener(v -> devRow.toggle.toggle());
        library.addView(devRow.view);

        // The two amiibo rows have fixed lines, so their listeners only store the switch through
        // AmiiboSwitch.
        PUi.Setting amiiboRow = new PUi.Setting(a, "", "amiibo", null)
                .value("Games find your amiibo on Peanuts' stand, from their next start."
                        + " Off: they find none, as before.")
                .toggle(a, dev.peanuts.amiibo.AmiiboSwitch.all(a), (b, on) -> {
                    Feel.toggled(b, on);
                    dev.peanuts.amiibo.AmiiboSwitch.all(a, on);
                });
        amiiboRow.view.setOnClickListener(v -> amiiboRow.toggle.toggle());
        library.addView(amiiboRow.view);
        PUi.Setting amiiboPicRow = new PUi.Setting(a, "", "amiibo pictures", null)
                .value("Turning this on downloads each amiibo's picture from AmiiboAPI on GitHub"
                        + " (raw.githubusercontent.com) when a page shows it."
                        + " Off: Peanuts' own card, nothing downloaded.")
                .toggle(a, dev.peanuts.amiibo.AmiiboSwitch.pictures(a), (b, on) -> {
                    Feel.toggled(b, on);
                    dev.peanuts.amiibo.AmiiboSwitch.pictures(a, on);
                });
        amiiboPicRow.view.setOnClickListener(v -> amiiboPicRow.toggle.toggle());
        library.addView(amiiboPicRow.view);
        // Fills every value line now that all row fields, including the nullable ones, are set.
        refreshRows();
    }

    // One smoothing part: its line from SmoothItems, a switch for its own
    // preference, and a compact look inside smoothBox.
    private static void smoothPart(Activity a, LinearLayout box,
                                   PUi.Setting s, String key) {
        // The part's line comes from SmoothItems.of(key), and its switch starts from and writes
        // the per-key smoothItem preference; refreshRows then updates the summary on smoothRow.
        s.value(SmoothItems.of(key).line).toggle(a, PeanutsPrefs.smoothItem(a, key),
                (b, on) -> {
                    Feel.toggled(b, on);
                    PeanutsPrefs.smoothItem(a, key, on);
                    refreshRows();
                });
        // No icon, the text close to the box edge. Children: [0] the icon
        // slot, [1] the text column.
        s.view.setOnClickListener(v -> s.toggle.toggle());
        // Hides the first child, which this code treats as the icon slot in the Setting view's
        // layout.
        s.view.getChildAt(0).setVisibility(View.GONE);
        // A 52 dp minimum height and narrow padding keep the part rows compact inside the box.
        s.view.setMinimumHeight(PUi.dp(a, 52f));
        s.view.setPadding(PUi.dp(a, 4f), PUi.dp(a, 6f),
                PUi.dp(a, 12f), PUi.dp(a, 6f));
        // The title one step down: it is an option, the row above it is the card.
        ((TextView) ((LinearLayout) s.view.getChildAt(1)).getChildAt(0))
                .setTextSize(15);
        // Added to the box passed in, not to the library card.
        box.addView(s.view);
    }

    /**
     * The wording depends on whether there is a second display; while the developer readout is on,
     * a note on how to turn it off is joined to it.
     */
    private static CharSequence companionsValue(Activity a) {
        String main = Companion.hasSecondDisplay(a)
                ? "Pages made for one game that show on the second screen while you play,"
                        + " like its map or items. Install, update or remove them."
                : "Pages made for one game that show beside it or from the in-game menu"
                        + " while you play, like its map or items. Install, update or remove them.";
        return PeanutsPrefs.developerReadout(a)
                ? PUi.joined(main, "developer readout on (long press to turn off)")
                : main;
    }

    /**
     * Rewrites the rows' lines from the current preferences.
     */
    static void refreshRows() {
        // Returns when add has not run. keysRow and fontsRow are not null-checked further down
        // because add sets both together.
        Activity a = rowsOf;
        if (a == null || keysRow == null) return;
        keysRow.value(keysValue(a));
        // The passed text is what fontsValue shows when no firmware path has been chosen yet.
        fontsRow.value(fontsValue(
                a, "Used by games and companions. Missing characters in Android's fonts can "
                        + "prevent a game from starting."));
        if (directNspRow != null) {
            directNspRow.value(PeanutsPrefs.directNsp(a)
                    ? "On: no .nup copy for NSP and XCI"
                    : "Off: imports into a .nup copy");
        }
        if (companionsRow != null) companionsRow.value(companionsValue(a));
        if (homeViewRow != null) {
            // HomeViews.of turns the stored home view into an index into NAMES.
            homeViewRow.value(HomeViews.NAMES[HomeViews.of(PeanutsPrefs.homeView(a))]);
        }
        if (themeRow != null) themeRow.value(Themes.name(Themes.current(a)));
        if (hapticsRow != null) hapticsRow.value(PeanutsPrefs.hapticsOff(a)
                ? "Off. Tap to follow the system's touch feedback setting again."
                : "System: follows Android's touch feedback setting. "
                        + "Tap to turn the app's own haptics off.");
        if (motionRow != null) motionRow.value(PeanutsPrefs.motionReduced(a)
                ? "Reduced: fades and progress only. Tap to follow the system's animation setting again."
                : "System: follows Android's animation setting. "
                        + "Tap for reduced motion (fades and progress only).");
        if (soundsRow != null) soundsRow.value(Sounds.on(a)
                ? "On: soft sounds for each step, choice and Play. Silent when "
                        + "Android's touch sounds are off or the phone is on silent."
                : "Off. Tap for soft sounds on each step, choice and Play, "
                        + "here and in the in-game menus.");
        // The box is hidden while Smooth Experience is off, so its parts are only shown and tapped
        // while it is on.
        if (smoothRow != null) {
            boolean on = Smooth.on(a);
            smoothRow.value(SmoothItems.rowLine(on, Smooth.picked(a)));
            // smoothBox is null-checked on its own since only add creates it.
            if (smoothBox != null) smoothBox.setVisibility(on ? LinearLayout.VISIBLE : LinearLayout.GONE);
        }
        if (mixAudioRow != null) mixAudioRow.value(PeanutsPrefs.mixAudio(a)
                ? "On: music or a video keeps playing beside the game."
                : "Off: starting a game pauses music or a video.");
        if (devRow != null) {
            devRow.value(DevView.on(a)
                    ? "On: messages for testers and the in-game menu's tool words show."
                            + " Tap to turn them off."
                    : "Off: no messages for testers, and the in-game menu in plain words."
                            + " The log keeps them. Tap to show them.");
        }
        if (swapRow != null) swapRow.value(PeanutsPrefs.swapScreens(a)
                ? "On: games start on the other screen, the companion is on this one."
                        + " Tap to swap back. Takes effect at the next game start."
                : "Off: games start on this screen, the companion is on the other one."
                        + " Tap to swap, for a clip-on top screen."
                        + " Takes effect at the next game start.");
        if (tvRow != null) tvRow.value(PeanutsPrefs.tvPlay(a)
                ? "Play on the TV: a game starts full screen on a TV or monitor."
                        + " Tap to follow the system."
                : "System: a TV or monitor shows what Android sends it."
                        + " Tap to start games on the TV instead.");
        // The rows after this one depend on bottomScreen and tvPlay, so they are rewritten after
        // those rows.
        if (bottomRow != null) bottomRow.value(PeanutsPrefs.bottomScreen(a)
                ? "On: a second screen shows the game you are on, with Play and its page."
                        + " Tap to leave that screen to Android."
                : "Off: a second screen shows Android's own launcher while you are here."
                        + " Tap to turn it on.");
        if (besideRow != null) besideRow.value(PeanutsPrefs.beside(a)
                ? "On: with a controller connected, the game shares this screen with its companion."
                        + " Arrange screens in the in-game menu moves them."
                : "Off: the game keeps the whole screen;"
                        + " Companion in the in-game menu opens the companion over it.");
        // Dimmed to half opacity while Bottom screen is off. The nested choice matches the three
        // states the row's tap cycles through, plus the off case: off gives "Needs Bottom screen
        // on.", in-games false gives Android's screen, "stats" gives the stats text, anything else
        // the cover.
        if (gamesRow != null) {
            boolean bottomRowOn = PeanutsPrefs.bottomScreen(a);
            gamesRow.view.setAlpha(bottomRowOn ? 1f : 0.5f);
            gamesRow.value(!bottomRowOn
                    ? "Needs Bottom screen on."
                    : !PeanutsPrefs.bottomScreenInGames(a)
                        ? "Android's own screen while you play."
                                + " Tap for the game's live stats there."
                    : PeanutsPrefs.bottomScreenGamesPage(a).equals("stats")
                        ? "Stats: frame rate, frame times, GPU, CPU, temperature,"
                                + " battery and the game's RAM while you play."
                                + " A four-finger tap on the game hides or shows it."
                                + " Tap for the game's cover instead."
                        : "The game's cover stays on the second screen while you play."
                                + " A four-finger tap on the game hides or shows it."
                                + " Tap to leave it to Android.");
        }
        // While tvPlay is on the row is dimmed, its switch disabled, and the line explains where
        // the companion goes; the stored tvCompanion value is kept and shows again once tvPlay is
        // off.
        if (tvCompanionRow != null) {
            boolean games = PeanutsPrefs.tvPlay(a);
            tvCompanionRow.view.setAlpha(games ? 0.5f : 1f);
            tvCompanionRow.toggle.setEnabled(!games);
            tvCompanionRow.value(games
                    ? "Play on the TV is on: the game goes to the TV,"
                            + " its companion stays on this device."
                    : PeanutsPrefs.tvCompanion(a)
                            ? "On: while you play on this device, a connected TV or"
                                    + " monitor shows the companion."
                            : "Off: the companion stays on this device.");
        }
        // The screens card is refreshed together with this card.
        ScreensCard.refresh();
    }

    /**
     * When non-null, the Firmware row shows this text instead of a line made from the preferences.
     * Several places test it by prefix ("Reading the firmware…", "Waiting for file access",
     * "Copying the firmware zip", "Firmware not added: add your prod.keys"), so those texts must
     * change together with the checks.
     */
    private static String fontsState;          // text the firmware row shows instead
    /**
     * Cleared again when a new folder waits for access or when keys arrive after a failed read,
     * which lets firmwareAfterAccess try the same folder once more.
     */
    private static String firmwareTried;       // folder already read after access was granted

    /**
     * Stored by a successful read; addMissingFonts reads the folder again when the stored value is
     * lower than this.
     */
    static final int FIRMWARE_READ = 3;

    /**
     * Rewrites only the Rescan line, and only while that row and its activity exist.
     */
    static void scanned() {
        if (rescanRow != null && rowsOf != null) rescanRow.value(rescanValue(rowsOf));
    }

    /**
     * Picks one of three lines. While scanning it counts the stored roots: one root gives "Looking
     * in 1 folder…", three give "Looking in 3 folders…". After a Rescan tap it shows the library's
     * shown game count, e.g. "Done: 12 games in your library.". Otherwise a plain hint.
     */
    private static String rescanValue(Activity a) {
        Library lib = Library.of(a);
        if (lib != null && lib.scanningNow()) {
            int n = PeanutsPrefs.roots(a).size();
            return "Looking in " + n + (n == 1 ? " folder…" : " folders…");
        }
        // The result is given only after a Rescan tap.
        if (rescanAsked && lib != null) {
            int n = lib.gamesShown();
            return "Done: " + n + (n == 1 ? " game" : " games")
                    + " in your library. Tap to read the folders again.";
        }
        return "Reads the folders again";
    }

    /** The Keys row's line. */
    static CharSequence keysValue(Activity a) {
        if (!PeanutsPrefs.hasKeys(a))
            return "Needed to build a game (Build asks for them). Tap to pick the prod.keys from your own console.";
        return PUi.joined(
                "prod.keys is in the app (" + PeanutsPrefs.keysFile(a).length() + " bytes)",
                ImporterPort.get().available() ? null
                        : "the importer is not in this build");
    }

    /**
     * Reads a firmware folder once all files access is there and no fonts
     * have been read yet; each folder is tried once.
     */
    private static void firmwareAfterAccess(Activity a) {
        // Only an absolute path is read here; a zip's provider name stored as the firmware dir
        // does not start with "/" and is skipped, and so is a folder already tried.
        String fw = PeanutsPrefs.firmwareDir(a);
        if (fw == null || !fw.startsWith("/") || fw.equals(firmwareTried)) return;
        // Nothing to do once fonts exist, and no read is attempted without all files access.
        if (PeanutsPrefs.hasFonts(a) || !Environment.isExternalStorageManager()) return;
        // A read already in progress is not started a second time.
        if ("Reading the firmware…".equals(fontsState)) return;

        File dir = new File(fw);
        // A missing folder is not marked as tried, so a later call looks again.
        if (!dir.exists()) return;
        // Marked before extractFonts because extractFonts calls refreshRows, which calls
        // fontsValue and so this method again; without the mark it would start the same read
        // again.
        firmwareTried = fw;
        extractFonts(a, fw, null);
    }

    /** Refreshes the rows when the page comes back. */
    public static void resume(Activity a) {
        // Once access has been granted, the waiting text is dropped so the row can show the real
        // state, and firmwareAfterAccess below can start the read.
        if (fontsState != null && fontsState.startsWith("Waiting for file access")
                && Environment.isExternalStorageManager()) {
            fontsState = null;
        }
        firmwareAfterAccess(a);
        LibraryFolders.resumed(a);
        SetupPage.resumed(a);
        refreshRows();
    }

    /**
     * The current firmware status text, or null when the row builds its line from the preferences.
     */
    static String firmwareState() { return fontsState; }

    /**
     * Gives a waiting read its chance first, then picks the first that applies: the status text,
     * "Firmware added" with the path, the path with "not added yet", or the idle text when no path
     * is stored.
     */
    static CharSequence fontsValue(Activity a, String idle) {
        firmwareAfterAccess(a);
        String path = PeanutsPrefs.firmwareDir(a);
        if (fontsState != null) return fontsState;
        if (PeanutsPrefs.hasFonts(a))
            return "Firmware added" + (path == null ? "" : " from " + path);
        return path == null ? idle
                : PUi.joined(path, "not added yet");
    }

    // --- keys ---------------------------------------------------------------

    public static void pickKeys(Activity a) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        PUi.add(body, PUi.body(a, KEYS_FIRMWARE_GUIDANCE), 0);
        PUi.sheet(a, "Firmware and keys", body)
                .setPositiveButton("Choose keys",
                        (d, w) -> pickFile(a, REQ_KEYS, "Pick your prod.keys"))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * result only looks at codes from REQ_KEYS to REQ_MOD_ZIP, 60 to 70, after the delegates and
     * folder kinds, so a new code for this class must fall in that range.
     */
    static final int REQ_KEYS = 60;
    static final int REQ_FIRMWARE = 64;
    /** The MIME types a zip may come under, offered to the document picker. */
    private static final String[] ZIP_TYPES = {
            "application/zip", "application/x-zip-compressed", "application/x-zip",
            "multipart/x-zip", "application/octet-stream",
    };

    /**
     * Offers every file type.
     */
    static void pickFile(Activity a, int request, String hint) {
        pickFile(a, request, hint, "*/*");
    }

    /**
     * The fourth argument is passed to setType, so it carries a MIME type, such as
     * "application/zip" from the firmware sheet.
     */
    static void pickFile(Activity a, int request, String hint, String windowTitle) {
        Toast.makeText(a, hint, Toast.LENGTH_LONG).show();
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(windowTitle)
                .addCategory(Intent.CATEGORY_OPENABLE);
        // Zips come under several MIME types, so all of them are offered.
        if ("application/zip".equals(windowTitle)) {
            i.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, ZIP_TYPES);
        }
        // Start the picker at the root of primary storage.
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        // The answer arrives in the activity's onActivityResult with this request code, where
        // result handles it.
        a.startActivityForResult(i, request);
    }

    /** Asks whether the firmware comes from a folder or from a zip. */
    static void pickFirmwareSource(Activity a) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        AlertDialog[] d = new AlertDialog[1];
        PUi.add(body, PUi.body(a,
                "Pick the folder your firmware is extracted into,"
                        + " or a firmware .zip (its NCA files flat inside, stored or deflated)."), 0);
        PUi.add(body, PUi.body(a, KEYS_FIRMWARE_GUIDANCE), 12);
        PUi.add(body, new PUi.Setting(a, "📁", "Folder",
                v -> { d[0].dismiss(); pickFolder(a, REQ_FIRMWARE, "Pick your firmware folder"); })
                .chevron(a).view, 12);
        PUi.add(body, new PUi.Setting(a, "🗜️", "Zip file",
                v -> { d[0].dismiss(); pickFile(a, REQ_FIRMWARE_ZIP, "Pick your firmware zip",
                        "application/zip"); })
                .chevron(a).view, 0);
        d[0] = PUi.sheet(a, "Firmware", body)
                .setPositiveButton("Cancel", null)
                .show();
    }

    /** Opens the folder picker at the root of primary storage. */
    static void pickFolder(Activity a, int request, String hint) {
        Toast.makeText(a, hint, Toast.LENGTH_LONG).show();
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        a.startActivityForResult(i, request);
    }

    /** A build folder picked from the game sheet is handed back to that sheet too. */
    static void addBuildFolder(Activity a) {
        buildFolderFromSheet = true;
        LibraryFolders.pick(a, FolderKinds.BUILDS, false);
    }

    static final int REQ_FIRMWARE_ZIP = 67;
    public static final int REQ_MOD_FOLDER = 69;
    public static final int REQ_MOD_ZIP = 70;

    static final int REQ_SHEET_UPDATE = 65;
    static final int REQ_SHEET_DLC = 66;

    private static boolean buildFolderFromSheet;

    /**
     * Returns true when the answer was handled here or by a delegate; the first delegate that
     * claims the request code wins, so their order decides who answers a shared code.
     */
    public static boolean result(Activity a, int request, int code, Intent data) {
        // Each sub-page answers only the request codes it asked for.
        if (BuildLogUi.result(a, request, code, data)) return true;
        if (PackImportUi.result(a, request, code, data)) return true;
        if (KitImportUi.result(a, request, code, data)) return true;
        if (dev.peanuts.mods.CheatImportUi.result(a, request, code, data)) return true;
        // The theme page's request.
        if (request == 87) {
            if (code == Activity.RESULT_OK) ThemePage.recreate(a);
            return true;
        }
        if (GamePictures.result(a, request, code, data)) return true;
        if (dev.daltavik.android.CheatsBridge.result(a, request, code, data)) return true;
        if (dev.peanuts.amiibo.AmiiboPage.result(a, request, code, data)) return true;
        // Library folders, each kind to its own row.
        FolderKind fk = FolderKinds.ofRequest(request);
        // Cancelled picks or ones without a URI are passed on as deferred with a null path;
        // treeToPath can also give null for a folder that is not on the device.
        if (fk != null) {
            boolean deferred = code != Activity.RESULT_OK || data == null || data.getData() == null;
            String path = deferred ? null : Upstream.treeToPath(data.getData());
            boolean viaSheet = buildFolderFromSheet
                    && fk == FolderKinds.BUILDS;
            // Cleared on every folder answer, so a later folder pick from the settings page is not
            // handed to the game sheet.
            buildFolderFromSheet = false;
            LibraryFolders.picked(a, fk, path, deferred);
            // Picked from the game sheet: the folder goes back to it as well.
            if (viaSheet && path != null && GameSheet.current != null)
                GameSheet.current.chooseBuildFolder(
                        dev.peanuts.folders.FolderList.clean(path));
            return true;
        }
        // Codes outside this class's range return false, so the caller can route them elsewhere.
        if (request < REQ_KEYS || request > REQ_MOD_ZIP) return false;
        // A cancelled pick in range is consumed with no change.
        if (code != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri pick = data.getData();
        if (request == REQ_KEYS) { copyKeys(a, pick); return true; }
        // Library.changed runs at once; the zip itself is read later on worker threads.
        if (request == REQ_FIRMWARE_ZIP) { pickedFirmwareZip(a, pick); Library.changed(a); return true; }
        if (request == REQ_MOD_FOLDER) { dev.peanuts.settings.ModsSection.pickedFolder(a, pick); return true; }
        if (request == REQ_MOD_ZIP) {
            dev.peanuts.settings.ModsSection.pickedZip(a, pick, displayName(a, pick)); return true;
        }
        // The game sheet's update and DLC files, opened by their path.
        if (request == REQ_SHEET_UPDATE || request == REQ_SHEET_DLC) {
            // The sheet needs a real file path; a document without one gets an error instead of a
            // pick.
            String file = Upstream.documentToPath(pick);
            if (file != null && new File(file).isFile()) {
                if (GameSheet.current != null) GameSheet.current.picked(request, new File(file));
            } else {
                error(a, "Pick the file from the phone's storage (not Recent or a"
                        + " cloud provider), so the app can open it by its path.");
            }
            return true;
        }
        // The rest are folder picks, which need a path on the device.
        String path = Upstream.treeToPath(pick);
        if (path == null) {
            error(a, "That folder is not on the phone's storage (a cloud provider, say)."
                    + " Pick one on the phone or its SD card.");
            return true;
        }
        if (request != REQ_FIRMWARE) return true;

        // The path is saved first, so firmwareAfterAccess can find it once access is granted
        // later.
        PeanutsPrefs.firmwareDir(a, path);
        // The firmware is read only once all files access is there.
        if (Environment.isExternalStorageManager()) extractFonts(a, path, null);
        else {
            // Cleared so the newly picked folder is tried when access arrives; resume clears the
            // waiting text then.
            firmwareTried = null;
            fontsState = "Waiting for file access: allow All files access for"
                    + " the app, and the firmware is read.";
        }
        // The access dialog opens on top of the page; leaving and returning runs resume, which
        // picks the read up.
        if (!Environment.isExternalStorageManager()) {
            askAccess(a, "The app needs All files access to read " + path
                    + ". Allow it, then come back.");
        }
        refreshRows();
        Library.changed(a);
        return true;
    }

    /** Asks for exact alarms when the app may not set them. */
    static void askAlarms(Activity a) {
        if (BuildPipeline.exactAlarms(a)) return;
        new AlertDialog.Builder(a)
                .setTitle("Allow alarms")
                .setMessage("Overnight sets an alarm for 23:00 so the builds start on"
                        + " time. Allow Alarms & reminders for the app."
                        + " Without it the app waits in the background, and Android"
                        + " may stop that wait before the night.")
                .setPositiveButton("Open settings", (d, w) -> {
                    // startActivity throws when no activity answers the intent, so a missing
                    // settings page becomes a toast.
                    try {
                        a.startActivity(new Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + a.getPackageName())));
                    } catch (RuntimeException ex) {
                        Toast.makeText(a, "Android has no Alarms & reminders page here",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    /** Asks for all files access, with a way to the settings page. */
    static void askAccess(Activity a, String answer) {
        // The message passed in is shown as is; the positive button goes through
        // openAccessSettings.
        new AlertDialog.Builder(a)
                .setTitle("Allow file access")
                .setMessage(answer)
                .setPositiveButton("Open settings", (d, w) -> openAccessSettings(a))
                .setNegativeButton("Later", null)
                .show();
    }

    // The app's own all files access page, or the general one where it is missing.
    static void openAccessSettings(Activity a) {
        // Tries the per-app page first; when starting it throws, the general all files access list
        // opens.
        try {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (Exception ignored) {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * Copies the picked prod.keys to a temporary file and puts it in place only
     * after the importer accepts it, so a rejected file leaves the working keys.
     */
    private static void copyKeys(Activity a, Uri from) {
        // The temporary name adds System.nanoTime() to the keys path, so it sits in the same
        // folder and renameTo can move it into place.
        File to = PeanutsPrefs.keysFile(a);
        to.getParentFile().mkdirs();
        File tmp = new File(to.getPath() + "." + System.nanoTime() + ".tmp");
        ImporterPort imp = ImporterPort.get();
        // Copying and checking run on a worker thread; every outcome is posted back to the main
        // thread through UI.
        new Thread(() -> {
                String bad = null;
                try (
                        InputStream in = a.getContentResolver().openInputStream(from);
                        OutputStream out = new FileOutputStream(tmp)) {
                    // A null stream is turned into an IOException so it takes the same failure
                    // path.
                    if (in == null) throw new IOException("the picker gave no file");
                    byte[] buf = new byte[1 << 16];
                    long copied = 0;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        copied += n;
                        // The copy stops once more than 1 MiB (1,048,576 bytes) has been read; the
                        // check runs after each 64 KiB write, so an oversized file is cut off at
                        // the first chunk past that limit.
                        if (copied > 1L << 20) {
                            throw new IOException("that file is too large for a prod.keys");
                        }
                    }
                } catch (IOException | SecurityException ex) {
                    bad = "keys: " + ex.getMessage();
                }
                // A failed copy deletes the temporary file and reports the reason; the working
                // keys file is not touched.
                if (bad != null) {
                    tmp.delete();
                    String msg = bad;
                    UI.post(() -> keysRefused(a, msg));
                    return;
                }
                // Without the importer in this build there is nothing to check
                // against, so the keys take the file as it was.
                if (!imp.available()) {
                    boolean placed = tmp.renameTo(to);
                    if (!placed) tmp.delete();
                    UI.post(() -> {
                        if (!placed) error(a, "Could not place the keys in " + to);
                        else { SetupPage.keysRejected = false; keysLanded(a); }
                    });
                    return;
                }
                // A return code of 0 counts as accepted; the error text is read right away, before
                // anything else can use the importer.
                int rc = imp.keys(tmp.getPath());
                String why = imp.lastError();
                // A refused file is dropped and the importer reloads the keys in place.
                boolean ok = rc == 0 && tmp.renameTo(to);
                if (!ok) {
                    tmp.delete();
                    // KEYS_OK is reset and ensureKeys runs on this worker thread, before the
                    // refusal is posted.
                    ImporterPort.Holder.KEYS_OK = false;
                    ImporterPort.ensureKeys(a);
                } else {
                    // The importer has just loaded these bytes.
                    ImporterPort.Holder.KEYS_OK = true;
                }
                // Success plays a click, shows "Keys loaded" and clears the setup page's rejected
                // flag before the refresh.
                UI.post(() -> {
                    if (!ok) keysRefused(a, "keys refused by the importer: " + why);
                    else {
                        SetupPage.keysRejected = false;
                        Haptics.play(a.getWindow().getDecorView(), Haptics.Word.CLICK);
                        Toast.makeText(a, "Keys loaded", Toast.LENGTH_LONG).show(); keysLanded(a); }
                });
        }, "peanuts-keys").start();
    }

    /** Logs a refused keys file and tells the user, on the setup page by its own row. */
    private static void keysRefused(Activity a, String reason) {
        // On the setup page the refusal shows as that page's keys row state with a reject haptic;
        // elsewhere it becomes an error dialog.
        Log.w("peanuts", reason);
        if (SetupPage.needed(a)) {
            SetupPage.keysRejected = true;
            Haptics.play(a.getWindow().getDecorView(), Haptics.Word.REJECT);
            keysLanded(a);
            return;
        }
        error(a, "That file is not a prod.keys the app can read. Your keys were not changed."
                + " Pick the prod.keys from your own console, the same version as your firmware.");
    }

    /** Refreshes everything that depends on the keys. */
    private static void keysLanded(Activity a) {
        // Keys now present undo a firmware failure that was only for missing keys, so
        // firmwareAfterAccess below can retry the same folder.
        if (PeanutsPrefs.hasKeys(a)) {
            // A firmware read that failed for want of keys may be tried again.
            if (fontsState != null && fontsState.startsWith("Firmware not added: add your prod.keys")) {
                fontsState = null;
                firmwareTried = null;
            }
        }
        firmwareAfterAccess(a);
        refreshRows();
        // The open game sheet, if any, and the library are told after the rows.
        if (GameSheet.current != null) GameSheet.current.keysChanged();
        Library.changed(a);
    }

    // --- fonts --------------------------------------------------------------

    /**
     * Reads the fonts and other files out of the firmware through the importer,
     * on a worker thread. Needs the keys. A staged copy is deleted afterwards.
     */
    private static void extractFonts(Activity a, String firmware, File staged) {
        // The staged file belongs to this method and is deleted on each way out: importer missing,
        // keys missing, or after the read.
        ImporterPort imp = ImporterPort.get();
        if (!imp.available()) {
            fontsState = "The importer is not in this build: the firmware is read when it is.";
            refreshRows();
            if (staged != null) staged.delete();
            return;
        }
        // Set before the thread starts, so firmwareAfterAccess sees a read in progress and does
        // not start another.
        fontsState = "Reading the firmware…";
        refreshRows();
        File dir = PeanutsPrefs.fontsDir(a);
        dir.mkdirs();
        new Thread(() -> {
            // ensureKeys runs on the worker thread; without keys the firmware is not read and the
            // row asks for keys first.
            if (!ImporterPort.ensureKeys(a)) {
                if (staged != null) staged.delete();
                UI.post(() -> { fontsState = "Firmware not added: add your prod.keys"
                        + " first (Keys, above). The firmware is read then;"
                        + " choose it again if it is not."; fontsLanded(a); });
                return;
            }
            // Fonts go into the app's fonts folder; the read level is recorded only on a return
            // code of 0.
            int rc = imp.firmwareFonts(firmware, dir.getPath());
            String why = imp.lastError();
            if (rc == 0) PeanutsPrefs.firmwareRead(a, FIRMWARE_READ);
            if (staged != null) staged.delete();
            UI.post(() -> {
                // On success the status goes back to null, so the row falls back to "Firmware
                // added".
                fontsState = rc == 0 ? null
                        : "Firmware not added: " + why + "\nFirmware and keys should be the same version.";
                fontsLanded(a);
            });
        }, "peanuts-fonts").start();
    }

    /**
     * Once per run: reads the firmware folder again when an older read left
     * out files that the current one adds.
     */
    public static void addMissingFonts(Activity a) {
        // triedMoreFonts is static, so this runs once per process.
        if (triedMoreFonts) return;
        triedMoreFonts = true;
        // Returns when the stored read level already reaches FIRMWARE_READ. Otherwise it needs a
        // stored firmware path and standard.ttf from an earlier read, and it stops when
        // cjk_sc.ttf, ShapeHigh.dat and the pictures folder are all there or the path is not an
        // existing absolute one.
        if (PeanutsPrefs.firmwareRead(a) >= FIRMWARE_READ) return;
        File dir = PeanutsPrefs.fontsDir(a);
        String firmware = PeanutsPrefs.firmwareDir(a);
        boolean done = new File(dir, "cjk_sc.ttf").isFile()
                && new File(PeanutsPrefs.miiModelDir(a), "ShapeHigh.dat").isFile()
                && FirmwarePictures.dir(a).isDirectory();
        if (firmware == null || !new File(dir, "standard.ttf").isFile()) return;
        if (done || !firmware.startsWith("/") || !new File(firmware).exists()) return;
        extractFonts(a, firmware, null);
    }

    private static boolean triedMoreFonts;

    /**
     * After each firmware outcome, the rows, the open game sheet and the library are refreshed.
     */
    private static void fontsLanded(Activity a) {
        refreshRows();
        if (GameSheet.current != null) GameSheet.current.keysChanged();
        Library.changed(a);
    }

    /**
     * Reads a picked firmware zip: by its path when it has one, else from a
     * copy in the cache made on a worker thread.
     */
    private static void pickedFirmwareZip(Activity a, Uri from) {
        // A zip with a real file path is read in place with no copy; only provider-only documents
        // are copied into the cache.
        String direct = Upstream.documentToPath(from);
        if (direct != null && new File(direct).isFile()) {
            PeanutsPrefs.firmwareDir(a, direct);
            extractFonts(a, direct, null);
            return;
        }
        fontsState = "Copying the firmware zip…";
        refreshRows();
        new Thread(() -> {
            // The same cache file name is used for each copy, and extractFonts deletes it after
            // reading.
            File staged = new File(a.getCacheDir(), "firmware_import.zip");
            long totalBytes = sizeOf(a, from);
            Exception failure = null;
            try (
                InputStream in = a.getContentResolver().openInputStream(from);
                OutputStream out = new FileOutputStream(staged)) {
                if (in == null) throw new IOException("the picker gave no file");
                byte[] buf = new byte[1 << 20];
                long total = 0;
                long lastTapped = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    total += n;
                    // 8192L << 20 bytes is 8 GiB; a larger file fails the copy.
                    if (total > 8192L << 20) {
                        throw new IOException("that file is too large for a firmware zip");
                    }
                    // The progress line, at most every half second.
                    long now = android.os.SystemClock.elapsedRealtime();
                    if (now - lastTapped >= 500) {
                        // Sizes are shown in MiB by shifting right 20 bits: 300 MiB copied of
                        // 1,200 gives "Copying the firmware zip, 300 of 1200 MB"; with an unknown
                        // size the " of" part is left out.
                        String line = "Copying the firmware zip, " + (total >> 20)
                                + (totalBytes > 0 ? " of " + (totalBytes >> 20) : "") + " MB";
                        UI.post(() -> {
                            // Only while the copy is still what the row shows.
                            if (fontsState != null && fontsState.startsWith("Copying the firmware zip")) {
                                fontsState = line;
                                refreshRows();
                            }
                        });
                        lastTapped = now;
                    }
                }
            } catch (IOException | RuntimeException ex) {
                failure = ex;
            }
            // A failed copy deletes the partial file and reports the reason in the row.
            if (failure != null) {
                staged.delete();
                String why = failure.getMessage();
                UI.post(() -> {
                    fontsState = "Firmware not added: could not copy the zip (" + why + ")";
                    fontsLanded(a);
                });
                return;
            }
            // The provider's name for the zip is what the row shows.
            String label = displayName(a, from);
            UI.post(() -> {
                // The stored firmware dir becomes the provider's name, or "a firmware zip";
                // neither starts with "/", so firmwareAfterAccess and addMissingFonts leave it
                // alone.
                PeanutsPrefs.firmwareDir(a, label == null ? "a firmware zip" : label);
                extractFonts(a, staged.getPath(), staged);
            });
        }, "peanuts-firmware-copy").start();
    }

    /** The picked document's size, for the copy line's progress. */
    private static long sizeOf(Activity a, Uri uri) {
        // Returns 0 when the provider gives no size or the query fails, which drops the total from
        // the progress line.
        try (android.database.Cursor c = a.getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return Math.max(0, c.getLong(0));
        } catch (Exception ignored) {}
        return 0;
    }

    /** The provider's name for the pick; null when it gives none. */
    private static String displayName(Activity a, Uri uri) {
        // Returns null when the query fails or has no display name column; callers fall back to
        // their own text.
        try (android.database.Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (col >= 0) return c.getString(col);
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Lists the original dumps of built games, each deleted on its own
     * confirmation. Files a direct NSP / XCI title reads are left out.
     */
    static void freeUpSpace(Activity a) {
        java.util.Set<String> held = new java.util.HashSet<>();
        for (LibraryScanner.Title t : Library.titlesNow()) {
            if (t.base != null && t.base.isDirect())
                held.addAll(dev.peanuts.build.NspDirect.referencedFiles(t.base.file));
        }
        List<LibraryScanner.Title> built = new ArrayList<>();
        for (LibraryScanner.Title t : Library.titlesNow()) {
            if (t.status != LibraryScanner.Status.READY || t.base == null
                    || !t.base.isNup() || !t.base.file.isFile()
                    || t.base.file.length() == 0) continue;
            for (LibraryScanner.Source o : t.originals) {
                if (o.file.isFile() && !held.contains(dev.peanuts.build.NspDirect.canon(o.file))) {
                    built.add(t);
                    break;
                }
            }
        }

        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        // With no built game, the sheet only explains why the list is empty.
        body.setPadding(PUi.dp(a, 20), PUi.dp(a, 4),
                PUi.dp(a, 20), 0);
        // Filled once the sheet is shown, so a row's delete can close it.
        AlertDialog[] cur = new AlertDialog[1];
        if (built.isEmpty()) {
            PUi.add(body, PUi.small(a,
                    "Nothing to free: no built game still has its original"
                            + " game files in your folders (or the library is still scanning)."), 0);
        } else {
            PUi.add(body, PUi.small(a,
                    "These games are built, so they play and rebuild without their"
                            + " original dump. Keep the original if you will add a later"
                            + " game update: an update can only be applied to the original."), 8);
        }
        for (LibraryScanner.Title t : built) {
            for (LibraryScanner.Source o : t.originals) {
                if (!o.file.isFile() || held.contains(dev.peanuts.build.NspDirect.canon(o.file))) continue;
                // Decimal gigabytes with Locale.ROOT, so the point is a dot: 2,500,000,000 bytes
                // shows "2.5 GB".
                String size = String.format(java.util.Locale.ROOT, "%.1f GB",
                        o.file.length() / 1e9);
                File file = o.file;
                // A holder, so the row's own tap can change the row.
                PUi.Setting[] row = new PUi.Setting[1];
                // The row's title falls back to the title ID when the title has no name.
                row[0] = new PUi.Setting(a, "🗑️",
                        t.name.isEmpty() ? t.titleId : t.name,
                        v -> PUi.confirmDanger(a, "Delete the original dump?",
                                file.getName() + " (" + size + ") is deleted. "
                                        + (t.name.isEmpty() ? "The game" : t.name)
                                        + " keeps playing from its built copy, with its saves."
                                        + " To add a later game update you will need this file again.",
                                "Delete", () -> {
                                    // The row is disabled and dimmed at once, so it cannot be
                                    // confirmed twice while the delete runs.
                                    row[0].value("Deleting " + file.getName() + "…");
                                    row[0].view.setEnabled(false);
                                    row[0].view.setAlpha(0.6f);
                                    new Thread(() -> {
                                        LibraryScanner.icon(a, t);
                                        // Re-checked at the tap: the built copy still reads.
                                        boolean ok = file.isFile() && t.base.file.isFile()
                                                && t.base.file.length() > 0 && file.delete();
                                        UI.post(() -> {
                                            // Nothing is shown once the activity is finishing or
                                            // destroyed.
                                            if (a.isFinishing() || a.isDestroyed()) return;
                                            Toast.makeText(a, ok
                                                            ? "Deleted " + file.getName() + ", "
                                                                    + size + " freed"
                                                            : "Could not delete " + file.getName(),
                                                    Toast.LENGTH_LONG).show();
                                            // The sheet closes and the library rescans, so opening
                                            // it again lists only what is still on disk.
                                            if (cur[0] != null) cur[0].dismiss();
                                            Library.rescan(a);
                                        });
                                    }, "peanuts-free-space").start();
                                }));
                row[0].value(PUi.joined("Original " + size, file.getName()));
                body.addView(row[0].view);
            }
        }
        // cur is filled only after show(), which is before any row can be tapped.
        cur[0] = PUi.sheet(a, "Free up space", body)
                .setPositiveButton("Done", null)
                .show();
    }

    /**
     * Shows a one-button dialog titled "Library" after a reject haptic.
     */
    static void error(Activity a, String message) {
        // No dialog on a window that is going away.
        if (a.isFinishing() || a.isDestroyed()) return;
        Haptics.play(a.getWindow().getDecorView(), Haptics.Word.REJECT);
        new AlertDialog.Builder(a)
                .setTitle("Library")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

}
