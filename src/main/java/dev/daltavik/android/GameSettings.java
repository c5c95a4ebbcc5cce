/*
 * Builds the per-game settings page. It draws a header with Play, a tab strip and, on the
 * Performance and Game tabs, sections of rows that either toggle in place or open a picker. A
 * picker stores a per-game preference and then runs the caller's refresh so the page is built
 * again from the stored state. The Saves and Storage tabs are handed to the activity, and
 * GamePagePort or CheatsPage can take over the whole page first. Static fields carry state across
 * rebuilds: the open tab, the tablet section shown, whether Advanced is unfolded, the
 * recommendation card's Custom flag, a one-shot render restart note and the cached shader-update
 * answers. Within one build, a map of tracked rows and a shared redraw runnable tie the rows to
 * the recommendation card, so their tags follow each toggle.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import dev.peanuts.amiibo.AmiiboSwitch;
import dev.peanuts.mods.CheatsPage;
import dev.peanuts.settings.CompanionSection;
import dev.peanuts.ui.DriverActivity;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.OffMain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The per-game settings pane: the Performance and Game tabs of the
 * game page. Leaving a setting on Default keeps following the global
 * settings.
 */
final class GameSettings
{
    /**
     * Left and right end labels of the Motion clarity slider, passed to StepSlider.dialog by
     * clarity().
     */
    static final String CLARITY_LEFT = "Steady";
    static final String CLARITY_RIGHT = "Clear";
    /**
     * Third Display choice, offered only when the game can fill the screen; display() appends a
     * warning to it when the profile marks the aspect as untested.
     */
    static final String FILL_NAME = "Fill the screen (the game draws for this screen's shape; from the next start)";
    /**
     * Tab keys kept in tab; build and stepTab order them Performance, Game, Saves, Storage, and a
     * game that is not ready gets only Saves and Storage.
     */
    static final String GAME = "game";
    static final String PERFORMANCE = "performance";
    static final String SAVES = "saves";
    static final String STORAGE = "storage";

    /**
     * Whether the phone layout's Advanced section is unfolded; it is static, so it stays as chosen
     * across rebuilds and across games in the same session.
     */
    private static boolean advancedOpen;
    /**
     * Set when the user picks Custom on the recommendation card while nothing differs from the
     * recommendations; redraw clears it as soon as a setting is changed, and build clears it when
     * another game's page is built.
     */
    private static boolean custom;
    /**
     * Title id the custom flag belongs to; build compares it with the game being drawn and resets
     * custom on a mismatch.
     */
    private static String customFor;
    /**
     * Title id whose last render change needs a restart; renderRows shows the restart note on the
     * next build for that game and then clears this, so the note appears once.
     */
    private static String renderNoteFor;
    /**
     * Key of the section the tablet layout shows; rail falls back to the first non-empty section
     * when this key is not among the sections being drawn.
     */
    private static String shown = "picture";
    /** the tab the pane opens on: the last one used in this session */
    private static String tab = PERFORMANCE;
    /** pack dir -> whether a shader update is available, from the last check */
    private static final Map<String, Boolean> UPDATE = new ConcurrentHashMap<>();
    /**
     * Runs the shader-update checks; it is built in the static block below and shared by every
     * pane.
     */
    private static final OffMain UPDATE_CHECK;
    /**
     * Stored values of GPU timing; gpuTiming maps radio id 1 to null (game default), id 2 to the
     * first entry and id 3 to the second.
     */
    static final String[] GPU_TS = {"segment", "submission"};

    /**
     * One named worker thread, so the checks run one after another. OffMain gets the executor for
     * the work and a poster onto the main looper for the results.
     */
    static
    {
        ExecutorService service = Executors.newSingleThreadExecutor(r -> new Thread(r,
            "peanuts-shader-update"));
        Handler main = new Handler(Looper.getMainLooper());
        UPDATE_CHECK = new OffMain(service, r -> main.post(r));
    }

    /**
     * Only static members, so no instances.
     */
    private GameSettings() {}

    /** opens the pane on Performance, or on Saves when the game is not ready */
    static void open(MainActivity activity, Game g)
    {
        // Profile.missing returns null for a game that is ready. The tab has to be set before
        // gameSettings builds the pane, because build reads it.
        tab = Profile.missing(g.titleId, g.name) == null ? PERFORMANCE : SAVES;
        activity.gameSettings(g);
    }

    /** opens the pane on the given tab */
    static void openOn(MainActivity activity, Game g, String tabKey)
    {
        // openOn also tells GamePagePort the tab, so a port-built page opens on the same key.
        tab = tabKey;
        GamePagePort.at(tabKey);
        activity.gameSettings(g);
    }

    /** offers to make the game's shaders again when an update is
     * available; the check runs off the main thread and rebuilds the
     * pane when its answer changed */
    private static void shaderUpdateCard(MainActivity activity, LinearLayout root, Game g)
    {
        // A game without a profile gets neither the card nor a check.
        if (Profile.of(g.titleId) == null) { return; }
        String packDir = g.packDir;
        String id = g.titleId;
        File gameDir = new File(g.gameDir);
        File pack = new File(g.packDir);
        // The answer is read before the new check starts, so this build shows the card from the
        // previous check's answer; the new check only reports back later.
        Boolean known = UPDATE.get(packDir);
        // Each build starts a check. The answer is delivered only while the activity is not
        // finishing, and a failure is only logged.
        UPDATE_CHECK.run(() -> gameDir.exists() && Pack.shaderUpdateAvailable(pack, id),
            () -> !activity.isFinishing(),
            found ->
            {
                // put returns the previous answer, and a missing one counts as false. The pane is
                // rebuilt only when the answer flips, which stops each rebuild's check from
                // triggering another rebuild. Example: first build, nothing cached, the check
                // finds true; null counts as false, so it rebuilds. That build shows the card, its
                // check finds true again, and it matches, so there is no rebuild.
                Boolean before = UPDATE.put(packDir, found);
                if (found.booleanValue() != (before != null && before.booleanValue()))
                {
                    activity.gameSettingsAgainFor(id);
                }
            },
            e -> Log.w("GameSettings", "shader update check: " + e));
        // No card until a check has answered true for this pack directory.
        if (known == null || !known) { return; }
        LinearLayout card = Ui.add(root, Ui.card(activity), 12);
        card.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
            Ui.dp(activity, 14), Ui.dp(activity, 12));
        card.addView(Ui.text(activity, "Shader update available", 15, R.color.bn_text, 700));
        Ui.add(card, Ui.small(activity,
            "Optional: the game plays as it does now. This version of "
                + activity.getString(R.string.app_name)
                + " makes shaders with an updated translator. Updating makes this game's shaders again on the phone, which can take a long time for a big game: keep the phone charging."),
            6).setTextSize(13);
        Ui.add(card, Ui.action(activity, 0, "Update shaders", Ui.Kind.PRIMARY,
            v -> activity.updateShaders(g)), 10);
    }

    /**
     * Moves the tab by step for pad input and returns whether the step was used. The cheats page
     * and GamePagePort get the step first, and a non-null answer from the port is final.
     */
    static boolean stepTab(Game g, int step)
    {
        if (CheatsPage.stepTab(g.titleId, step)) { return true; }
        Boolean port = GamePagePort.step(g, step);
        if (port != null) { return port; }
        String[] keys;
        if (Profile.missing(g.titleId, g.name) == null)
            keys = new String[]{PERFORMANCE, GAME, SAVES, STORAGE};
        else
            keys = new String[]{SAVES, STORAGE};
        // An unknown current tab counts as the first key.
        int i = Math.max(0, Arrays.asList(keys).indexOf(tab));
        // PadPanel.tab gives the new index; an unchanged index means there was nowhere to go, so
        // false lets the caller handle the step otherwise.
        int n = PadPanel.tab(i, step, keys.length);
        if (n == i) { return false; }
        tab = keys[n];
        return true;
    }

    /**
     * Fills root with the page for game g. Refresh rebuilds the page after a stored change and
     * back leaves it. All sections are built on every call, and only the ones in the order chosen
     * for the tab are attached.
     */
    static void build(MainActivity activity, LinearLayout root, Game g,
                      Runnable refresh, Runnable back)
    {
        // A page built by the port or by the cheats page replaces everything below.
        if (GamePagePort.build(activity, root, g, refresh, back)) { return; }
        if (CheatsPage.build(activity, root, g.titleId, g.name, g.gameDir,
                g.packDir, refresh, back))
        {
            return;
        }
        String id = g.titleId;
        // The Custom choice is per game: moving to another game starts it as off.
        if (!id.equals(customFor)) { customFor = id; custom = false; }
        // Tablet: the settings split into a section list and a single
        // section; phone: the long scrolling list. Same sections, same
        // handlers, different layout.
        boolean rail = activity.getResources().getConfiguration().screenWidthDp
            >= 600
            && !GamePagePort.harvesting();
        // Null when the game is ready. Otherwise this is the text shown under the tabs, and it
        // also limits the tabs to Saves and Storage.
        String needs = Profile.missing(id, g.name);

        // The header offers Play only when the game is ready.
        root.addView(header(activity, g, needs == null, rail, back));

        // a game that is not ready only gets the Saves and Storage tabs
        String[] keys = needs == null
            ? new String[]{PERFORMANCE, GAME, SAVES, STORAGE}
            : new String[]{SAVES, STORAGE};
        // Labels run parallel to keys, so the tab index picks both.
        String[] labels = needs == null
            ? new String[]{"Performance", "Game", "Saves", "Storage"}
            : new String[]{"Saves", "Storage"};
        // A tab left over from another key set falls back to the first key. Example: tab "game" on
        // a game that is not ready gives indexOf -1, then 0, so Saves.
        int sel = Math.max(0, Arrays.asList(keys).indexOf(tab));
        tab = keys[sel];
        // A tab tap only stores the key and asks the activity to draw the page again from the top;
        // build then reads the new tab.
        Ui.add(root, Ui.tabs(activity, labels, sel,
            sel2 -> { tab = keys[sel2]; activity.gameSettingsTop(); }), 4);

        if (needs != null) { Ui.add(root, Ui.small(activity, needs), 12); }

        // The Switch 2 Edition toggle stores its choice and rebuilds, so the row's description
        // follows the new state.
        if (Edition.offered(g))
        {
            LinearLayout sw = Ui.add(root, Ui.listCard(activity), 12);
            boolean on = Edition.on(activity, id);
            sw.addView(new Ui.Setting(activity, "\uD83C\uDFAE", "Switch 2 Edition", null)
                .value(on ? "Play starts the Switch 2 Edition (its own "
                    + "pack). Same save as the Switch game."
                    : "Play starts the Switch game. Turn on for the Switch "
                    + "2 Edition; the save is shared.")
                .toggle(activity, on, (b, v) ->
                {
                    Edition.set(activity, id, v);
                    refresh.run();
                }).view);
        }
        // The shader card shows on every tab, above the tab's own content.
        shaderUpdateCard(activity, root, g);

        // Saves and Storage are built by the activity; the flag tells it which of the two.
        if (!tab.equals(PERFORMANCE) && !tab.equals(GAME))
        {
            activity.gameTab(root, g, tab.equals(SAVES));
            return;
        }
        boolean perf = tab.equals(PERFORMANCE);
        if (perf)
        {
            // The driver status chip appears on Performance only.
            Ui.add(root, Ui.statusChip(activity, chipText(activity, id)),
                12, Ui.wrap());
        }
        Ui.add(root, Ui.small(activity,
            "For this game only. Default follows Settings."), 6)
          .setPadding(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), 0);

        // the rows under their recommendation key, so the card can tag them
        Map<String, Ui.Setting> rows = new HashMap<>();
        // A one-slot holder, so the lambdas created below can call whatever redraw is set later.
        // It starts as a no-op, which keeps the toggles working when there is no recommendation
        // card; with a card, it is replaced and then run at the end of build.
        Runnable[] redraw = new Runnable[]{() -> {}};

        // Null when this phone has no recommendations for the game. Then no card is built, and the
        // Reset button takes its place.
        String line = Recommend.line(Prefs.recStates(activity, id),
            (n, v) -> Prefs.recCardName(activity, id, n, v));
        if (line != null)
        {
            // the card is only shown on Performance; on Game it is built
            // off-screen so the row tags still follow it
            LinearLayout card = Ui.add(perf ? root
                : new LinearLayout(activity), Ui.card(activity), 12);
            card.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
                Ui.dp(activity, 14), Ui.dp(activity, 12));
            card.addView(Ui.text(activity, "Recommended for this phone",
                15, R.color.bn_text, 700));
            // A holder, so the picker's own listener and the dialog callbacks can reselect it.
            final Ui.Segmented[] picker = new Ui.Segmented[1];
            // It starts on Recommended; the redraw at the end of build moves it to Custom when
            // anything differs.
            picker[0] = Ui.add(card, new Ui.Segmented(
                activity, new String[]{"Recommended", "Custom"}, 0,
                i ->
                {
                    // Picking Custom changes no preference; it only sets the flag and redraws the
                    // card.
                    if (i == 1) { custom = true; redraw[0].run(); return; }
                    // With nothing changed, Recommended just clears the flag. Otherwise a
                    // confirmation restores the recommended values and rebuilds, and cancelling
                    // puts the picker back on Custom, which still matches the stored settings.
                    int n = Recommend.changedCount(Prefs.recStates(activity, id));
                    if (n == 0) { custom = false; redraw[0].run(); return; }
                    new PadFocus.Builder(activity)
                        .setTitle("Use recommended \u00b7 " + g.name)
                        .setMessage("The settings you changed for this "
                            + "game that have a recommendation for this "
                            + "phone take it again. Your other settings "
                            + "stay.")
                        .setPositiveButton("Use recommended",
                            (dialog, w) ->
                            {
                                Prefs.backToRecommended(activity, id);
                                custom = false;
                                refresh.run();
                            })
                        .setNegativeButton("Cancel",
                            (dialog, w) -> picker[0].select(1))
                        .setOnCancelListener(dialog -> picker[0].select(1))
                        .show();
                }), 10);
            TextView lineView = Ui.add(card, Ui.body(activity, line), 8);
            lineView.setTextSize(14);
            // Empty at first; redraw fills it or hides it.
            TextView note = Ui.add(card, Ui.small(activity, ""), 2);
            // Re-tags the tracked rows, recounts the changes and updates the picker, the reasons
            // line and the note. Example: 2 changed gives custom false, picker on Custom, and a
            // note ending "Recommended puts them back." With 0 changed and custom on, the picker
            // stays on Custom with the "own values" note. With 0 changed and custom off, the
            // picker is on Recommended and the note is hidden.
            redraw[0] = () ->
            {
                List<Recommend.State> states = Prefs.recStates(activity, id);
                for (Recommend.State s : states)
                {
                    // States whose setting has no tracked row in this build are skipped.
                    Ui.Setting row = rows.get(s.setting);
                    if (row != null) { decorate(activity, id, row, s); }
                }
                int n = Recommend.changedCount(states);
                String reasons = Recommend.line(states,
                    (key, v) -> Prefs.recCardName(activity, id, key, v));
                String changed = Recommend.changedLine(n);
                // A real change replaces the Custom flag, so once every change is undone the
                // picker falls back to Recommended rather than staying on Custom.
                if (n > 0) { custom = false; }
                // 1 = Custom; 0 (Recommended) only while nothing
                // has been changed
                picker[0].select(n > 0 || custom ? 1 : 0);
                // A null reasons line keeps the text already shown.
                if (reasons != null) { lineView.setText(reasons); }
                note.setText(changed != null
                    ? changed + " Recommended puts them back."
                    : custom ? "Your own values stay: change any "
                    + "setting below." : "");
                note.setVisibility(note.length() == 0
                    ? View.GONE
                    : View.VISIBLE);
            };
        }

        // The sections, once: the phone lays them out one under
        // the other, the tablet lists them in a rail and shows
        // one at a time. Empty ones are hidden either way.
        Section picture = new Section(activity, "picture", "\uD83D\uDDBC\uFE0F", "Picture");
        // Each Section collects its rows and their titles; empty ones are left out by both
        // layouts.
        Section speed = new Section(activity, "speed", "\u23F1\uFE0F", "Speed");
        Section options = new Section(activity, "options", "\uD83C\uDF3F", "Game options");
        Section controls = new Section(activity, "controls", "\uD83D\uDD79\uFE0F", "Controls");
        Section advanced = new Section(activity, "advanced", "\uD83E\uDDEA", "Advanced");
        // Info lines are shown under each section; later checks append to speed.info or set
        // options.info.
        picture.info = "The in-game panel changes the upscaler and the window while the game runs; the rest applies at the next start.";
        speed.info = "The in-game panel changes the frame rate cap, Hold 60 fps and Full game speed while the game runs.";
        // May be null for a game without a profile, which is why most rows below check it.
        Profile shelfProfile = Profile.of(id);
        // The "next start" note is used only when no profile option is marked live.
        if (shelfProfile == null
            || shelfProfile.options.stream().noneMatch(o -> o.live))
        {
            options.info = "These apply at the next start.";
        }
        advanced.info = "For testing and troubleshooting.";

        // one Resolution row carries window and 3D picture together;
        // Advanced splits them back apart
        List<ResPresets.Preset> pictures = ResPresets.presets(shelfProfile);
        // The simple mode hides the Advanced resolution split, the upscaler rows and Dynamic
        // resolution.
        boolean simpleRes = Prefs.simpleRes(activity, id);
        // With presets, a single Resolution row stands for both the window and the 3D picture;
        // without them, Window and 3D scene rows appear on their own.
        if (!pictures.isEmpty())
        {
            String choice = Prefs.resolutionChoice(activity, id);
            // Tracked as res_preset so the recommendation card can tag it; prepared moves a "needs
            // Prepare again" suffix from the value into the row's status.
            picture.add(track(rows, "res_preset", prepared(new Ui.Setting(activity,
                    "\uD83D\uDDBC\uFE0F", "Resolution",
                    v -> presets(activity, g, refresh)),
                    presetValue(activity, g, pictures, choice, simpleRes))
                    .note("Window and 3D picture together; lower is faster and softer. In a running game the window changes at once, the 3D picture the next time the game starts.")
                    .chevron(activity)));
            // Choosing Advanced adds the Window and 3D scene rows indented under Resolution, but
            // not in the simple mode.
            if ("advanced".equals(choice) && !simpleRes)
            {
                if (shelfProfile.hasResolution())
                {
                    picture.add(new Ui.Setting(activity, "\uD83E\uDE9F", "Window",
                            v -> resolution(activity, g, refresh))
                        .value(windowLabel(activity, id)).chevron(activity).sub());
                }
                if (!SceneRes.presets(shelfProfile).isEmpty())
                {
                    picture.add(prepared(new Ui.Setting(activity, "\uD83C\uDFAC", "3D scene",
                            v -> scene(activity, g, refresh)),
                        sceneValue(activity, g, SceneRes.presets(shelfProfile)))
                        .chevron(activity).sub());
                }
            }
        }
        else
        {
            // Without presets, the window row is titled Resolution and needs a profile with its
            // own resolution setting.
            if (shelfProfile != null && shelfProfile.hasResolution())
            {
                picture.add(new Ui.Setting(activity, "\uD83D\uDDBC\uFE0F", "Resolution",
                        v -> resolution(activity, g, refresh))
                    .value(windowLabel(activity, id)).chevron(activity));
            }
            if (!SceneRes.presets(shelfProfile).isEmpty())
            {
                picture.add(prepared(new Ui.Setting(activity, "\uD83C\uDFAC", "3D scene",
                        v -> scene(activity, g, refresh)),
                    sceneValue(activity, g, SceneRes.presets(shelfProfile)))
                    .chevron(activity));
            }
        }
        // ScreenMode and ResScale return null when they do not apply, and then no row is added.
        Ui.Setting screenRow = ScreenMode.row(activity, g, refresh);
        if (screenRow != null) { picture.add(screenRow); }
        Ui.Setting scaleRow = ResScale.row(activity, g, refresh);
        if (scaleRow != null) { picture.add(scaleRow); }
        // Games that take their render settings from a config get the three render rows.
        if (shelfProfile != null && shelfProfile.renderCfg())
        {
            renderRows(activity, g, shelfProfile, picture, refresh);
        }
        // a DLSS game shows the DLSS modes where the others show the
        // FSR upscaler
        if (!simpleRes)
        {
            // A DLSS game gets the DLSS mode row, tracked under the same upscaler key the FSR row
            // uses.
            if (Prefs.dlssGame(id))
            {
                // An index into DlssTune.MODE_NAMES; it also decides which of the two sliders
                // below appear.
                int mode = GameUpscaler.dlssMode(activity, id);
                picture.add(track(rows, "upscaler", new Ui.Setting(activity,
                        "\uD83D\uDD0D", "Upscaler",
                        v -> dlssMode(activity, g, refresh))
                    .value(shortName(DlssTune.MODE_NAMES[mode]))
                    .chevron(activity)));
                // the two sliders show only for the modes that use them
                if (DlssTune.showsClarity(mode))
                {
                    picture.add(new Ui.Setting(activity, "\uD83C\uDF00", "Motion clarity",
                            v -> clarity(activity, g, refresh))
                        .value(dflt(GameUpscaler.ownClarity(activity, id),
                            DlssTune.clarityName(GameUpscaler.clarity(activity, id))))
                        .chevron(activity).sub());
                }
                if (DlssTune.showsSharp(mode))
                {
                    picture.add(new Ui.Setting(activity, "\u2728",
                            DlssTune.sharpTitle(mode),
                            v -> dlssSharp(activity, g, refresh))
                        .value(dflt(GameUpscaler.ownDlssSharp(activity, id),
                            DlssTune.sharpName(GameUpscaler.dlssSharp(activity, id))))
                        .chevron(activity).sub());
                }
            }
            else
            {
                picture.add(track(rows, "upscaler", new Ui.Setting(activity,
                        "\uD83D\uDD0D", "Upscaler",
                        v -> upscaler(activity, g, refresh))
                    .value(shortName(GameUpscaler.MODES[GameUpscaler.mode(activity, id)]))
                    .chevron(activity)));
                // The FSR sharpness row appears only while the game's upscaler mode is index 2.
                if (GameUpscaler.mode(activity, id) == 2)
                {
                    picture.add(new Ui.Setting(activity, "\u2728", "FSR sharpness",
                            v -> sharpness(activity, g, refresh))
                        .value(dflt(GameUpscaler.ownSharp(activity, id),
                            GameUpscaler.sharpName(activity, id)))
                        .chevron(activity).sub());
                }
            }
        }
        picture.add(new Ui.Setting(activity, "\uD83D\uDCFA", "Display",
                v -> display(activity, g, refresh))
            .value(displayLabel(activity, id)).chevron(activity));
        picture.add(new Ui.Setting(activity, "\uD83D\uDCFC", "CRT filter",
                v -> crt(activity, g, refresh))
            .value(CrtFilter.label(CrtFilter.mode(activity, id))).chevron(activity));
        // The Aspect ratio row appears only when the profile yields at least one shape.
        if (!aspects(shelfProfile).isEmpty())
        {
            picture.add(new Ui.Setting(activity, "\uD83D\uDD33", "Aspect ratio",
                    v -> aspect(activity, g, refresh))
                .value(aspectLabel(activity, id)).chevron(activity));
        }

        // Kept so the Experimental badge can be added below.
        Ui.Setting capRow = speed.add(track(rows, "fps_cap", new Ui.Setting(activity,
                "\u23F1\uFE0F", "Frame rate cap",
                v -> cap(activity, g, refresh))
            .value(capLabel(activity, id)).chevron(activity)));
        // Both conditions add the badge and append a warning to the speed info.
        if (Prefs.limited(id) && Prefs.presentOnly(id))
        {
            capRow.badge("Experimental");
            speed.info += " Experimental for this game. Changing the frame "
                + "rate may change game speed or cause bugs.";
        }
        // This sentence is appended after any earlier one, so the info can carry several notes.
        if (Prefs.limited(id) && Prefs.fpsVariant(id))
        {
            speed.info += " 60 fps plays the game with its speed "
                + "fixed for 60 fps. Your pick applies at the next start.";
        }
        // The toggle stores its value and then redraws, because the row is tracked and its
        // recommendation tag may change.
        if (Prefs.steps(id))
        {
            Ui.Setting hold = new Ui.Setting(activity, "\uD83C\uDFAF",
                    "Hold 60 fps", null)
                .toggle(activity, Prefs.hold60(activity, id),
                    (b, v) ->
                    {
                        Prefs.hold60(activity, id, v);
                        redraw[0].run();
                    });
            hold.says("Never drops to 30; less even under 60",
                      "Drops to 30 when 60 does not hold");
            speed.add(track(rows, "hold60", hold));
        }
        // Not tracked, so storing needs no redraw.
        if (Prefs.paced(id))
        {
            Ui.Setting decouple = new Ui.Setting(activity, "\uD83C\uDFC3",
                    "Full game speed", null)
                .toggle(activity, Prefs.decouple(activity, id),
                    (b, v) -> Prefs.decouple(activity, id, v));
            decouple.says("Normal speed when the frame rate drops",
                          "Slows down with the frame rate");
            speed.add(decouple);
        }
        // Dynamic resolution is offered only for DRS games and not in the simple mode.
        if (Prefs.drsGame(id) && !simpleRes)
        {
            speed.add(track(rows, "drs", new Ui.Setting(activity, "\uD83D\uDCCF",
                    "Dynamic resolution",
                    v -> drs(activity, g, refresh))
                .value(drsValue(Prefs.drs(activity, id))).chevron(activity)));
        }
        // Opens the driver screen for this title; the value shows the chosen driver, or System.
        speed.add(track(rows, "driver",
            new Ui.Setting(activity, "\uD83C\uDFAE", "GPU driver",
                v -> DriverActivity.openForGame(activity, g.titleId, g.name))
                .value(driverShort(activity, id)).chevron(activity)));
        // Only profiles flagged for vegetation detail get this switch.
        if (shelfProfile != null && shelfProfile.vegetationDetail)
        {
            Ui.Setting veg = new Ui.Setting(activity, "\uD83C\uDF3F",
                    "Full vegetation", null)
                .toggle(activity, Prefs.fullVegetation(activity, id),
                    (b, v) ->
                    {
                        Prefs.fullVegetation(activity, id, v);
                        redraw[0].run();
                    });
            veg.says("All grass and foliage",
                     "Less grass and foliage, less GPU work");
            options.add(track(rows, "vegetation", veg));
        }
        // The Hidden layers row is tracked as skip_layers and redraws the card on each toggle.
        if (Prefs.skipLayersGame(id))
        {
            Ui.Setting skip = new Ui.Setting(activity, "\uD83D\uDE80",
                    "Hidden layers off", null)
                .toggle(activity, Prefs.skipLayers(activity, id),
                    (b, v) ->
                    {
                        Prefs.skipLayers(activity, id, v);
                        redraw[0].run();
                    });
            skip.badge("Experimental")
                .says("Skips layers drawn over later",
                      "Draws every layer");
            options.add(track(rows, "skip_layers", skip));
        }
        // the profile's own switches; members of a group share one
        // row that picks one of them
        if (shelfProfile != null && !shelfProfile.options.isEmpty())
        {
            // Null when the game has no pack directory, in which case isSupported is asked with
            // null.
            File pack = g.packDir != null ? new File(g.packDir) : null;
            // Only stand-alone switches get an entry, so members of a group are skipped by
            // applyOptions.
            Map<String, Ui.Setting> byEnv = new LinkedHashMap<>();
            boolean[] batch = new boolean[1];
            // refreshes every switch row; a switch turned on by another
            // shows checked and greyed out. batch keeps the toggle
            // listeners quiet meanwhile
            Runnable applyOptions = () ->
            {
                // setChecked below would fire the toggle listeners, which would store values and
                // start another pass; the flag makes them return early, and finally resets it even
                // if the pass throws.
                batch[0] = true;
                try
                {
                    for (Profile.Option opt : shelfProfile.options)
                    {
                        Ui.Setting host = byEnv.get(opt.env);
                        if (host == null) { continue; }
                        // The option that turns this one on by implication, or null when none of
                        // the enabling options is stored as on.
                        Profile.Option force = Profile.findImpliedBy(
                            shelfProfile.options, opt,
                            e -> Prefs.gameOption(activity, id, e));
                        boolean works = opt.isSupported(pack);
                        host.value(opt.description);
                        // An unsupported switch shows the Prepare again status ahead of the
                        // "Turned on by" status.
                        host.status(!works
                            ? "Needs Prepare again: patches the game's "
                            + "code (Storage \u203A Prepare again)"
                            : force != null
                            ? "Turned on by " + force.label
                            : null);
                        if (force != null)
                        {
                            // A forced switch shows as checked, disabled and dimmed, while its own
                            // stored value is left alone.
                            host.toggle.setChecked(true);
                            host.toggle.setEnabled(false);
                            host.view.setAlpha(0.6f);
                        }
                        else
                        {
                            host.toggle.setChecked(
                                Prefs.gameOption(activity, id, opt.env));
                            host.toggle.setEnabled(true);
                            host.view.setAlpha(1.0f);
                        }
                    }
                }
                finally
                {
                    batch[0] = false;
                }
            };
            // Names of groups that already have their row.
            Set<String> groups = new HashSet<>();
            for (Profile.Option opt : shelfProfile.options)
            {
                if (!opt.group.isEmpty())
                {
                    Profile.OptionGroup grp = null;
                    // If two groups shared a name, the last match would win.
                    for (Profile.OptionGroup candidate : shelfProfile.optionGroups)
                    {
                        if (candidate.name.equals(opt.group)) { grp = candidate; }
                    }
                    // the first member of a group adds the group's row
                    if (grp != null && groups.add(grp.name))
                    {
                        // The group row is added at the place of the group's first member in the
                        // option list.
                        options.add(optionGroupRow(activity, g, shelfProfile,
                            grp, pack, refresh));
                    }
                    // Group members never get their own toggle row.
                    continue;
                }
                // The stored value at build time; applyOptions may still show the switch as forced
                // on.
                boolean strict = Prefs.gameOption(activity, id, opt.env);
                Ui.Setting option = new Ui.Setting(activity,
                    optionIcon(opt.env), opt.label, null)
                    .toggle(activity, strict,
                        (b, v) ->
                        {
                            // Quiet during applyOptions, which sets the checked states itself.
                            if (batch[0]) { return; }
                            // Stores the switch, re-runs applyOptions so the switches it implies
                            // update, then redraws the card.
                            Prefs.gameOption(activity, id, opt.env, v);
                            applyOptions.run();
                            redraw[0].run();
                        });
                byEnv.put(opt.env, option);
                // Tracked as "option." plus the variable name, the key the recommendations use.
                options.add(track(rows, "option." + opt.env, option));
            }
            // One pass after all rows exist sets every switch's checked state, status and value.
            applyOptions.run();
        }
        if (LinkPlay.has(id))
        {
            options.add(new Ui.Setting(activity, "\uD83D\uDD17", "Link Play",
                    v -> LinkPlay.dialog(activity, g, refresh))
                .value(LinkPlay.label(activity, id)).chevron(activity));
        }
        // The value resolves Default against the phone's language tag.
        options.add(new Ui.Setting(activity, "\uD83C\uDF10", "Game language",
                v -> language(activity, g, refresh))
            .value(GameLanguage.label(Prefs.gameLang(activity, id), phoneTag()))
            .chevron(activity));
        if (shelfProfile != null && shelfProfile.timeOfDay)
        {
            options.add(new Ui.Setting(activity, "\uD83D\uDD52", "Time of day",
                    v -> TimeOfDay.dialog(activity, refresh))
                .value(TimeOfDay.label(activity)).chevron(activity));
        }
        // The amiibo toggle appears only when AmiiboSwitch offers it for this title.
        if (AmiiboSwitch.offered(activity, id))
        {
            options.add(new Ui.Setting(activity, "\uD83C\uDFF7\uFE0F", "amiibo", null)
                .toggle(activity, AmiiboSwitch.on(activity, id),
                    (b, v) -> AmiiboSwitch.game(activity, id, v))
                .says("Your amiibo on Peanuts' stand, from the next start",
                      "No amiibo: the game finds none, as before"));
        }

        // Controls rows store their values at once and are not tracked by the recommendation card.
        controls.add(new Ui.Setting(activity, "\uD83D\uDCF3", "Rumble", null)
            .toggle(activity, Prefs.rumble(activity, id),
                (b, v) -> Prefs.rumble(activity, id, v))
            .says("The controller, or the phone without one",
                  "No rumble"));
        controls.add(new Ui.Setting(activity, "\uD83D\uDD79\uFE0F", "Button mapping",
                v -> PadMapUi.forGame(activity, g, refresh))
            .value(PadMapUi.label(activity, id)).chevron(activity));
        controls.add(new Ui.Setting(activity, "\uD83C\uDFAF", "Motion sensitivity",
                v -> motionSens(activity, g, refresh))
            .value(Prefs.MOTION_NAMES[Prefs.motionSens(activity, id)])
            .note("How far the phone's gyro turns the aim; from the next start")
            .chevron(activity));

        // Opens the GPU timing sheet; the value shows the game default when nothing is stored.
        advanced.add(new Ui.Setting(activity, "\u23F2\uFE0F", "GPU timing",
                v -> gpuTiming(activity, g, refresh))
            .value(gpuTsLabel(activity, id))
            .note("What the game's GPU timestamps measure: per segment "
                + "lets its dynamic resolution see the real GPU time")
            .chevron(activity));
        advanced.add(new Ui.Setting(activity, "\uD83E\uDDE9", "Instanced draws", null)
            .toggle(activity, Prefs.instancedDraws(activity, id),
                (b, v) -> Prefs.instancedDraws(activity, id, v))
            .says("Repeated meshes drawn as one",
                  "One draw per mesh"));
        advanced.add(new Ui.Setting(activity, "\uD83E\uDDF1", "Classic render passes", null)
            .toggle(activity, Prefs.classicPasses(activity, id),
                (b, v) -> Prefs.classicPasses(activity, id, v))
            .says("Less CPU a pass on Qualcomm's driver",
                  "Dynamic rendering"));
        advanced.add(track(rows, "pso_async",
            new Ui.Setting(activity, "\uD83E\uDDF5",
                "Background pipelines", null)
                .toggle(activity, Prefs.psoAsync(activity, id),
                        (b, v) -> { Prefs.psoAsync(activity, id, v); redraw[0].run(); })
                .says("A short pop-in, not a stutter",
                      "Made when first drawn: may stutter")));
        advanced.add(new Ui.Setting(activity, "\uD83D\uDCBE", "RAM saver", null)
            .toggle(activity, Prefs.ramSaver(activity, id),
                (b, v) -> Prefs.ramSaver(activity, id, v))
            .says("Texture data in a file: needs GBs free",
                  "Texture data in compressed RAM"));
        advanced.add(new Ui.Setting(activity, "\u26A1", "Use fast cores", null)
            .toggle(activity, Prefs.pinThreads(activity, id),
                (b, v) -> Prefs.pinThreads(activity, id, v))
            .says("Busy threads off the small cores",
                  "Android places the threads"));
        advanced.add(new Ui.Setting(activity, "\u23F8\uFE0F", "Pause on return", null)
            .toggle(activity, Prefs.pauseOnReturn(activity, id),
                (b, v) -> Prefs.pauseOnReturn(activity, id, v))
            .says("Back from the background: paused until a tap",
                  "Back from the background: runs at once"));
        // Its own click listener opens the Advanced switches screen through the activity instead
        // of a dialog.
        Ui.Setting switches = new Ui.Setting(activity, "\uD83D\uDEE0\uFE0F",
                "Advanced switches", null)
            .chevron(activity);
        // Opened through the launcher, which knows it is open and draws the page again on
        // return, so the count updates.
        switches.view.setOnClickListener(v -> activity.openAdvanced(id, g.name));
        // With nothing set, it invites a search; otherwise it shows how many switches are set.
        switches.value(AdvancedSettings.count(activity, id) == 0
            ? "Search every switch; each starts at Auto"
            : AdvancedSettings.count(activity, id) + " set");
        advanced.add(switches);
        // An empty value counts as 0 lines. Split drops trailing empty strings, so "A=1\nB=2\n"
        // counts 2, and the value reads "2 lines: A=1 B=2 " with newlines turned into spaces.
        String env = Prefs.gameEnv(activity, id);
        int envLines = env.isEmpty() ? 0 : env.split("\n").length;
        advanced.add(new Ui.Setting(activity, "\uD83D\uDCDD", "Extra environment",
                v -> env(activity, g, refresh))
            .value(envLines == 0 ? "None"
                : envLines + (envLines == 1 ? " line: " : " lines: ")
                + env.replace('\n', ' '))
            .chevron(activity));
        // Added straight to the view, so the options section is never empty but these two entries
        // are not in its titles list.
        options.rows.addView(CheatsPage.entry(activity, id, g.name,
            g.gameDir, g.packDir, refresh));
        options.rows.addView(CompanionSection.view(activity, id,
            CompanionSection.root(g.packDir)));

        // Sections left out of the order are built but never attached. Harvesting attaches all
        // five; otherwise Performance shows Picture, Speed and Advanced, and Game shows Game
        // options and Controls.
        final Section[] order = GamePagePort.harvesting()
            ? new Section[]{picture, speed, options, controls, advanced}
            : perf ? new Section[]{picture, speed, advanced}
                   : new Section[]{options, controls};
        // with a recommendation card, its Recommended choice takes the
        // place of Reset
        Button reset = line != null ? null
            : Ui.button(activity, "Reset to defaults", Ui.Kind.SOFT, x ->
                {
                    // The confirmation resets the game's preferences and rebuilds; as its message
                    // says, extra environment lines are kept.
                    new PadFocus.Builder(activity)
                        .setTitle("Reset to defaults \u00b7 " + g.name)
                        .setMessage("The game will follow global settings. Extra environment lines are kept.")
                        .setPositiveButton("Reset", (dialog, which) ->
                        {
                            Prefs.resetGame(activity, id);
                            refresh.run();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
                });
        // Both layouts take the same sections and the same Reset button.
        if (rail)
            rail(activity, root, order, reset, refresh);
        else
            column(activity, root, order, reset);
        // Run last, when all the tracked rows exist, so the tags and the picker reflect the stored
        // states.
        redraw[0].run();
    }

    /**
     * the game's header: back arrow, the title, Play when the game is
     * ready, and a line of the game's details under the title once
     * they load
     */
    private static LinearLayout header(MainActivity activity, Game g, boolean playable,
            boolean wide, Runnable back)
    {
        // Returns the header so build can add it first. The title sits in the bar on wide screens
        // and on its own line otherwise.
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = Ui.row(activity);
        bar.setMinimumHeight(Ui.dp(activity, 56));
        bar.addView(Ui.back(activity, v -> back.run()));
        // Titles longer than 30 characters get 19sp instead of 22sp.
        TextView title = Ui.text(activity, g.name, g.name.length() > 30 ? 19 : 22,
            R.color.bn_text, 800);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAccessibilityHeading(true);
        // Wide: the weighted title fills the bar between the back arrow and Play. Narrow: a spacer
        // pushes Play to the end.
        if (wide)
        {
            title.setPadding(Ui.dp(activity, 14), 0, Ui.dp(activity, 8), 0);
            bar.addView(title, Ui.weight());
        }
        else
        {
            bar.addView(Ui.spacer(activity));
        }
        if (playable)
        {
            Button play = Ui.button(activity, "Play", Ui.Kind.PRIMARY,
                Feel.launch(v -> activity.launch(g)));
            play.setCompoundDrawablesRelativeWithIntrinsicBounds(Ui.icon(activity,
                R.drawable.ic_play, R.color.bn_on_banana), null, null, null);
            play.setCompoundDrawablePadding(Ui.dp(activity, 4));
            play.setPadding(Ui.dp(activity, 14), 0, Ui.dp(activity, 18), 0);
            bar.addView(play, Ui.wrap());
        }
        header.addView(bar);
        if (!wide)
        {
            // on a phone the title goes on its own line under the bar
            title.setPadding(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), 0);
            Ui.add(header, title, 4);
        }
        TextView meta = Ui.small(activity, "");
        // On the wide layout the details line is indented further to line up with the title beside
        // the back arrow.
        meta.setPadding(Ui.dp(activity, wide ? 62 : 4), 0, Ui.dp(activity, 4), 0);
        meta.setVisibility(View.GONE);
        Ui.add(header, meta, 2);
        // The details line stays hidden until the loaded metadata gives a non-null line.
        GameMeta.loadControl(new File(g.gameDir), Edition.control(activity, g), m ->
        {
            String text = m.line();
            if (text != null)
            {
                meta.setText(text);
                meta.setVisibility(View.VISIBLE);
            }
        });
        return header;
    }

    /** the phone layout: every section under the last, Advanced folded */
    private static void column(MainActivity activity, LinearLayout root, Section[] sections,
            View reset)
    {
        // Empty sections are skipped; the Advanced section gets a foldable header, and every other
        // section gets a heading, its rows and its info.
        for (Section s : sections)
        {
            if (s.empty()) { continue; }
            if (!s.key.equals("advanced"))
            {
                Ui.add(root, Ui.section(activity, s.label), 20);
                Ui.add(root, s.rows, 6);
                if (s.info != null) { info(activity, root, s.info); }
                continue;
            }
            // A clickable header with the section label, a count text and a chevron that turns
            // with the folded state.
            LinearLayout head = Ui.row(activity);
            head.setMinimumHeight(Ui.dp(activity, 44));
            head.setBackground(Ui.ripple(activity, Ui.round(0, Ui.dp(activity, 12), 0, 0)));
            head.addView(Ui.section(activity, s.label), Ui.weight());
            TextView count = Ui.text(activity, "", 13, R.color.bn_accent, 700);
            count.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 4), 0);
            head.addView(count);
            ImageView chevron = new ImageView(activity);
            chevron.setImageDrawable(Ui.icon(activity, R.drawable.ic_chevron, R.color.bn_accent));
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            head.addView(chevron,
                new LinearLayout.LayoutParams(Ui.dp(activity, 20), Ui.dp(activity, 20)));
            head.setClickable(true);
            head.setFocusable(true);
            Ui.add(root, head, 12);
            // The info line is created with the folded text; show() rewrites it.
            TextView infoView = info(activity, root,
                s.info + " " + String.join(", ", s.titles) + ".");
            Ui.add(root, s.rows, 6);
            // folded, the info line lists the rows it hides
            Runnable show = () ->
            {
                // Folded: the rows are hidden, the info lists the hidden rows' titles, and the
                // count reads "Show" plus how many there are.
                s.rows.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
                infoView.setText(advancedOpen ? s.info
                    : s.info + " " + String.join(", ", s.titles) + ".");
                count.setText(advancedOpen ? "Hide" : "Show " + s.titles.size());
                chevron.setRotation(advancedOpen ? -90 : 90);
                head.setContentDescription(advancedOpen ? "Hide Advanced"
                    : "Show Advanced, " + s.titles.size() + " settings");
            };
            head.setOnClickListener(v ->
            {
                // Flips the static flag, so the choice also holds for later rebuilds.
                advancedOpen ^= true;
                show.run();
            });
            // Applies the stored state once, so a rebuild opens Advanced as it was left.
            show.run();
        }
        // Reset comes last, under the final section.
        if (reset != null) { Ui.add(root, reset, 20, Ui.wrap()); }
    }

    /** the tablet layout: a list of the sections beside the one shown */
    private static void rail(MainActivity activity, LinearLayout root, Section[] sections,
            View reset, Runnable refresh)
    {
        // The shown section if it is among these and not empty, else the first non-empty one. If
        // every section is empty, nothing is drawn, Reset included.
        Section current = null;
        for (Section s : sections)
        {
            if (!s.empty() && s.key.equals(shown)) { current = s; }
        }
        if (current == null)
        {
            for (Section s : sections)
            {
                if (!s.empty()) { current = s; break; }
            }
        }
        if (current == null) { return; }
        LinearLayout split = Ui.add(root, Ui.row(activity), 16);
        split.setGravity(Gravity.TOP);
        LinearLayout nav = new LinearLayout(activity);
        nav.setOrientation(LinearLayout.VERTICAL);
        for (Section s : sections)
        {
            if (s.empty()) { continue; }
            // Tapping a section stores its key and rebuilds, and the rebuilt page shows it.
            Ui.add(nav, Ui.navItem(activity, s.emoji, s.label, s == current, v ->
            {
                shown = s.key;
                refresh.run();
            }), 2);
        }
        // The section list is 210dp wide, and the page beside it takes the remaining width.
        split.addView(nav, new LinearLayout.LayoutParams(Ui.dp(activity, 210),
            LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = Ui.weight();
        params.setMarginStart(Ui.dp(activity, 20));
        split.addView(page, params);
        page.addView(Ui.section(activity, current.label));
        Ui.add(page, current.rows, 6);
        if (current.info != null) { info(activity, page, current.info); }
        if (reset != null) { Ui.add(page, reset, 20, Ui.wrap()); }
    }

    /**
     * Adds a small 12sp info line to the layout and returns it, so the caller can change its text
     * later.
     */
    private static TextView info(MainActivity activity, LinearLayout root, String text)
    {
        TextView view = Ui.add(root, Ui.small(activity, text), 6);
        view.setTextSize(12);
        view.setPadding(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), 0);
        return view;
    }

    /** an icon for a game switch, guessed from its variable's name */
    static String optionIcon(String env)
    {
        // Checked in order and the first match wins: "FPS_RES" contains RES, so it gets the first
        // icon.
        String name = env.toUpperCase(Locale.ROOT);
        if (name.contains("RES")) { return "\uD83D\uDD2D"; }
        if (name.contains("POOL") || name.contains("MEM")) { return "\uD83E\uDDE0"; }
        if (name.contains("FPS") || name.contains("RATE")) { return "\u23E9"; }
        return "\uD83C\uDF9A\uFE0F";
    }

    /** sets the value, turning a "needs Prepare again" suffix into the row's status */
    private static Ui.Setting prepared(Ui.Setting setting, String value)
    {
        // The suffix must match the one presetValue and sceneValue append. Example: "Native ·
        // needs Prepare again" becomes the value "Native" plus the Prepare again status; any other
        // value clears the status.
        String suffix = " \u00b7 needs Prepare again";
        boolean needs = value.endsWith(suffix);
        setting.value(needs ? value.substring(0, value.length() - suffix.length()) : value);
        return setting.status(needs
            ? "Needs Prepare again: makes this 3D scene size from your game files (Storage \u203A Prepare again)"
            : null);
    }

    static String drsValue(int drs)
    {
        // Zero or below means Off; any other value indexes DRS_NAMES for the lower bound.
        if (drs <= 0) { return "Off"; }
        return "Between " + Prefs.DRS_NAMES[drs] + " and 100% of the window";
    }

    /** a name without its parenthesised explanation */
    static String shortName(String name)
    {
        // Cuts at the first " (" unless it starts the name: "Quality (slower)" gives "Quality".
        int cut = name.indexOf(" (");
        return cut > 0 ? name.substring(0, cut) : name;
    }

    /**
     * The driver chosen for this title, or System when none is chosen.
     */
    static String driverShort(MainActivity activity, String titleId)
    {
        GpuDriver.Info driver = GpuDriver.selected(activity, titleId);
        return driver == null ? "System" : driver.label();
    }

    static String chipText(MainActivity activity, String titleId)
    {
        GpuDriver.Info driver = GpuDriver.selected(activity, titleId);
        // Falls back to the system facts' driver word and then to "System driver"; the GL name is
        // put in front when it is known.
        String word = driver != null ? driver.label()
            : Readiness.driverWord(Prefs.facts(activity, ":system"));
        if (word == null) { word = "System driver"; }
        String gl = GpuGl.name();
        return gl != null ? gl + " \u00b7 " + word : word;
    }

    /** the rows of a game that takes its render settings from a config */
    private static void renderRows(MainActivity activity, Game g, Profile p, Section section,
            Runnable refresh)
    {
        String id = g.titleId;
        // The current render settings. Each picker builds a new Render that differs from it in one
        // field.
        Profile.Render render = Prefs.render(activity, p, id);
        RenderLabels labels = new RenderLabels(activity);
        // Labels run parallel to the values, so a picked index maps straight back to a value.
        String[] outs = p.renderOutputs();
        String[] outNames = new String[outs.length];
        int pcts = Profile.RENDER_PCTS.length;
        String[] pctNames = new String[pcts];
        for (int i = 0; i < outs.length; i++)
        {
            outNames[i] = labels.out(p, outs[i]);
        }
        for (int i = 0; i < pcts; i++)
        {
            pctNames[i] = labels.pct(Profile.RENDER_PCTS[i]);
        }
        // Compares the new settings with the current ones before storing them, and marks this game
        // when a restart is needed, so the next build shows the note.
        Consumer<Profile.Render> apply = r ->
        {
            renderNoteFor = p.renderRestartNote(r, null, render, Prefs.lowRam(activity)) ? id : null;
            Prefs.render(activity, id, r);
            refresh.run();
        };
        // An output not in the list gives indexOf -1, and the dialog opens with nothing checked.
        section.add(new Ui.Setting(activity, "\uD83D\uDDBC\uFE0F", labels.resTitle,
                v -> radio(activity, labels.resTitle + " \u00b7 " + g.name, outNames,
                    Arrays.asList(outs).indexOf(render.out),
                    w -> apply.accept(new Profile.Render(outs[w], render.pct, render.quality))))
            .value(labels.out(p, render.out)).chevron(activity));
        // A percentage not in RENDER_PCTS falls back to the first entry, for both the value and
        // the checked item.
        int pct = Math.max(0, indexOfPct(render.pct));
        section.add(new Ui.Setting(activity, "\uD83D\uDD0D", labels.upscaleTitle,
                v -> radio(activity, labels.upscaleTitle + " \u00b7 " + g.name, pctNames, pct,
                    w -> apply.accept(new Profile.Render(render.out, Profile.RENDER_PCTS[w],
                        render.quality))))
            .value(pctNames[pct]).chevron(activity));
        // Quality on is item 0 of the graphics choice, off is item 1.
        int gfx = render.quality ? 0 : 1;
        section.add(new Ui.Setting(activity, "\u2728", labels.gfxTitle,
                v -> radio(activity, labels.gfxTitle + " \u00b7 " + g.name, labels.gfx, gfx,
                    w -> apply.accept(new Profile.Render(render.out, render.pct, w == 0))))
            .value(labels.gfx[gfx]).chevron(activity));
        // the note shows once, right after a change that needs a restart
        if (id.equals(renderNoteFor))
        {
            // The restart note goes before any existing info and is cleared, so it shows only on
            // the build right after the change.
            section.info = section.info == null ? labels.restartNote
                : labels.restartNote + " " + section.info;
            renderNoteFor = null;
        }
    }

    /**
     * Position of pct in RENDER_PCTS, or -1 when it is not there.
     */
    static int indexOfPct(int pct)
    {
        for (int i = 0; i < Profile.RENDER_PCTS.length; i++)
        {
            if (Profile.RENDER_PCTS[i] == pct) { return i; }
        }
        return -1;
    }

    /**
     * A plain single-choice dialog: a tap gives feedback, dismisses it, then passes the index on.
     */
    private static void radio(MainActivity activity, String title, String[] names, int now,
            IntConsumer pick)
    {
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(names, now, (d, w) ->
            {
                Feel.picked(d);
                d.dismiss();
                pick.accept(w);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * A profile mode's own label when the stored window is one of its modes, else the general
     * window name.
     */
    static String windowLabel(MainActivity activity, String titleId)
    {
        String window = Prefs.gameWindow(activity, titleId);
        Profile p = Profile.of(titleId);
        if (p != null && p.modeOf(window) >= 0)
        {
            return p.modeLabel(p.modeOf(window));
        }
        return Prefs.windowName(window, false);
    }

    /**
     * Three cases. A game that is not limited and owns its rate shows "Game owned". A limited game
     * shows its pace, plus the rate it actually gets when the screen cannot show that pace.
     * Otherwise it shows the cap, with a negative cap falling back to the profile's target when
     * there is one.
     */
    static String capLabel(MainActivity activity, String titleId)
    {
        if (!Prefs.limited(titleId) && Prefs.ownRate(activity, titleId))
        {
            return "Game owned";
        }
        if (Prefs.limited(titleId))
        {
            int pace = Prefs.paceCap(activity, titleId);
            int maxHz = Prefs.displayMaxHz(activity);
            return Prefs.paceLabel(pace)
                + (FrameRateCaps.onScreen(pace, maxHz) != pace
                    ? ", runs at " + FrameRateCaps.limitRate(pace, maxHz) + " fps on this screen"
                    : "");
        }
        int cap = Prefs.fpsCap(activity, titleId);
        Profile p = Profile.of(titleId);
        if (cap < 0 && p != null && p.fpsTarget > 0)
        {
            return p.fpsTarget + " fps";
        }
        return MainActivity.capLabel(cap);
    }

    /**
     * Records the row under its recommendation key and returns it, so the call can wrap the add.
     */
    private static Ui.Setting track(Map<String, Ui.Setting> rows, String key, Ui.Setting setting)
    {
        rows.put(key, setting);
        return setting;
    }

    /** tags a row with its recommendation state */
    static void decorate(MainActivity activity, String titleId, Ui.Setting setting,
            Recommend.State state)
    {
        // A "Changed" tag is drawn highlighted, and the recommended value goes in the note only
        // while the setting differs; otherwise the note is cleared.
        String tag = Recommend.tag(state);
        setting.tag(activity, tag, "Changed".equals(tag));
        setting.note(state.changed()
            ? "Recommended: " + Prefs.recName(activity, titleId, state.setting, state.recommended)
            : null);
    }

    /**
     * Any value other than "segment" reads as per submission.
     */
    private static String gpuTsName(String ts)
    {
        return ts.equals("segment") ? "Per segment" : "Per submission";
    }

    /**
     * A stored value shows its name; with none, the game default shows the profile's value, or
     * submission when there is no profile.
     */
    static String gpuTsLabel(MainActivity activity, String titleId)
    {
        String ts = Prefs.gpuTs(activity, titleId);
        Profile p = Profile.of(titleId);
        if (ts != null) { return gpuTsName(ts); }
        return "Game default \u00b7 " + gpuTsName(p == null ? "submission" : p.gpuTs);
    }

    private static void gpuTiming(MainActivity activity, Game g, Runnable refresh)
    {
        Profile p = Profile.of(g.titleId);
        // Item 0 is the game default, items 1 and 2 follow GPU_TS.
        String[] names = {"Game default ("
            + gpuTsName(p == null ? "submission" : p.gpuTs) + ")",
            "Per segment", "Per submission"};
        String ts = Prefs.gpuTs(activity, g.titleId);
        // Null gives 0, "segment" gives 1, "submission" gives 2; the radio ids below are these
        // plus one.
        int now = ts == null ? 0 : Math.max(0, Arrays.asList(GPU_TS).indexOf(ts)) + 1;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        final AlertDialog[] dlg = new AlertDialog[1];
        body.addView(Ui.small(activity,
            "Per segment: the game's timestamps see the real GPU time, so its dynamic resolution can adapt. Per submission: one time for the whole submission (the older behaviour). A DM_NVN_GPU_TS line in env.txt wins."));
        RadioGroup pick = new RadioGroup(activity);
        for (int i = 0; i < 3; i++)
        {
            RadioButton row = new RadioButton(activity);
            row.setText(names[i]);
            // ids start at 1: id 0 cannot be checked
            row.setId(i + 1);
            pick.addView(row);
        }
        // Checked before the listener is set, so the initial check stores nothing.
        pick.check(now + 1);
        pick.setOnCheckedChangeListener((group, id) ->
        {
            // Id 1 stores null (game default); ids 2 and 3 index GPU_TS.
            Prefs.gpuTs(activity, g.titleId, id <= 1 ? null : GPU_TS[id - 2]);
            dlg[0].dismiss();
            refresh.run();
        });
        Ui.add(body, pick, 8);
        dlg[0] = Ui.sheet(activity, "GPU timing \u00b7 " + g.name, body)
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** the 3D scenes the prepared pack holds; empty when it cannot be read */
    private static Map<String, String> packScenes(Game g)
    {
        // A missing directory or a pack that fails to read gives an empty map, so callers treat
        // the scenes as not prepared.
        File src = g.packDir != null ? new File(g.packDir) : null;
        try
        {
            return src != null ? Pack.read(src).scenes : Map.of();
        }
        catch (IOException | RuntimeException ignored)
        {
            return Map.of();
        }
    }

    private static String presetValue(MainActivity activity, Game g,
            List<ResPresets.Preset> presets, String choice,
            boolean simpleRes)
    {
        // Advanced has its own text, worded for the simple or the full mode.
        if ("advanced".equals(choice))
        {
            return simpleRes
                ? "Custom setup (window and 3D scene set apart)"
                : "Advanced: window and 3D scene apart";
        }
        // An unknown choice shows an empty value.
        ResPresets.Preset p = ResPresets.of(presets, choice);
        if (p == null) { return ""; }
        String name = ResPresets.label(presets, choice);
        File src = g.packDir != null ? new File(g.packDir) : null;
        // An overlay preset whose scene cannot be found among the prepared ones gets the suffix
        // that prepared() turns into a status.
        boolean needs = p.overlay()
            && SceneRes.overlay(packScenes(g), src, p.id) == null;
        return needs ? name + " \u00b7 needs Prepare again" : name;
    }

    /**
     * Shows the Resolution presets as radio rows. The recommended one is marked, and rows whose
     * scene is not prepared say so.
     */
    private static void presets(MainActivity activity, Game g, Runnable refresh)
    {
        List<ResPresets.Preset> presets = ResPresets.presets(Profile.of(g.titleId));
        if (presets.isEmpty()) { return; }
        Map<String, String> scenes = packScenes(g);
        File src = g.packDir != null ? new File(g.packDir) : null;
        // The preset recommended for this phone, used to mark its row.
        String recommended = Prefs.rec(activity, g.titleId, "res_preset");
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        final AlertDialog[] dialog = new AlertDialog[1];
        boolean simpleRes = Prefs.simpleRes(activity, g.titleId);
        list.addView(Ui.small(activity, "Window and 3D picture together; "
            + "lower is faster and softer. In a running game the window "
            + "changes at once, the 3D picture the next time the game "
            + "starts. Menus and text follow the window. Sizes marked "
            + "about are estimates. The 3D pictures are made from your "
            + "game files when the game is prepared."));
        RadioGroup pick = new RadioGroup(activity);
        // the last row is Advanced, left out in the simple mode
        for (int i = 0; i <= presets.size() - (simpleRes ? 1 : 0); i++)
        {
            RadioButton row = new RadioButton(activity);
            if (i < presets.size())
            {
                ResPresets.Preset p2 = presets.get(i);
                boolean needs = p2.overlay()
                    && SceneRes.overlay(scenes, src, p2.id) == null;
                row.setText(ResPresets.itemText(p2, i == 0,
                        p2.id.equals(recommended))
                    + (needs ? " \u00b7 needs Prepare again" : ""));
            }
            else
            {
                row.setText("Advanced (for testers)\n"
                    + "window and 3D scene set apart");
            }
            // ids start at 1: id 0 cannot be checked
            row.setId(i + 1);
            pick.addView(row);
        }
        // The stored choice, or null when it is Advanced or unknown.
        ResPresets.Preset active = ResPresets.of(presets,
            Prefs.resolutionChoice(activity, g.titleId));
        if (active != null)
        {
            // Checked before the listener is set, so opening the sheet stores nothing.
            pick.check(presets.indexOf(active) + 1);
        }
        else if (!simpleRes)
        {
            // With no matching preset, the full mode checks Advanced, and the simple mode checks
            // nothing.
            pick.check(presets.size() + 1);
        }
        pick.setOnCheckedChangeListener((group, id) ->
        {
            // Ids up to the preset count store that preset's id; the id after them stores
            // "advanced".
            Prefs.resPreset(activity, g.titleId, id <= presets.size()
                ? presets.get(id - 1).id : "advanced");
            dialog[0].dismiss();
            refresh.run();
        });
        Ui.add(list, pick, 8);
        dialog[0] = Ui.sheet(activity, "Resolution \u00b7 " + g.name, list)
            .setNegativeButton("Cancel", null)
            .show();
    }

    private static String sceneValue(MainActivity activity, Game g,
            List<SceneRes.Preset> presets)
    {
        // The value shows the stored scene's label, plus the Prepare again suffix when needed.
        String choice = Prefs.sceneRes(activity, g.titleId);
        String name = SceneRes.label(presets, choice);
        SceneRes.Preset p = SceneRes.of(presets, choice);
        // Presets passed as game arguments need no prepared overlay, so only the others are
        // checked against the pack.
        if (p != null && !p.arg())
        {
            File src = g.packDir != null ? new File(g.packDir) : null;
            if (SceneRes.overlay(presets, packScenes(g), src, choice) == null)
            {
                return name + " \u00b7 needs Prepare again";
            }
        }
        return name;
    }

    private static void scene(MainActivity activity, Game g, Runnable refresh)
    {
        List<SceneRes.Preset> presets = SceneRes.presets(Profile.of(g.titleId));
        if (presets.isEmpty()) { return; }
        // Item 0 is the game default and each preset follows, one index later.
        String[] names = new String[presets.size() + 1];
        names[0] = "Game default (its own dynamic resolution)";
        for (int i = 0; i < presets.size(); i++)
        {
            names[i + 1] = presets.get(i).label;
        }
        SceneRes.Preset active = SceneRes.of(presets,
            Prefs.sceneRes(activity, g.titleId));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        final AlertDialog[] dlg = new AlertDialog[1];
        // The help text differs depending on whether every preset works through game arguments.
        body.addView(Ui.small(activity, presets.stream()
            .allMatch(SceneRes.Preset::arg)
            ? "The 3D scene as a share of the picture, set through "
                + "the game's own settings: higher is sharper and "
                + "slower, menus and text stay sharp. Sizes are the "
                + "most the game draws; under load its dynamic "
                + "resolution lowers them. Applies at the next start. "
                + "A DM_GAME_ARGS_ADD line in env.txt wins."
            : "The 3D scene as a scale of the window's upscaler "
                + "output, before the upscaler takes it to the window: "
                + "lower is faster and softer. Menus and text stay "
                + "sharp. Made from your game files when the game is "
                + "prepared; applies at the next start. A "
                + "DM_ROMFS_OVERLAY line in env.txt wins."));
        RadioGroup pick = new RadioGroup(activity);
        for (int i = 0; i < names.length; i++)
        {
            RadioButton row = new RadioButton(activity);
            row.setText(names[i]);
            row.setId(i + 1);
            pick.addView(row);
        }
        // Row ids are item index plus one, so preset i sits at id i+2, and no stored preset checks
        // id 1.
        pick.check(active != null ? presets.indexOf(active) + 2 : 1);
        pick.setOnCheckedChangeListener((group, id) ->
        {
            // Id 1 stores null (game default), and any higher id stores presets[id-2].
            Prefs.sceneRes(activity, g.titleId, id <= 1
                ? null : presets.get(id - 2).name);
            // A scene picked on its own moves the Resolution row to Advanced.
            keepAdvanced(activity, g);
            dlg[0].dismiss();
            refresh.run();
        });
        Ui.add(body, pick, 8);
        dlg[0] = Ui.sheet(activity, "3D scene \u00b7 " + g.name, body)
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * The phone's language tag, used to name the default game language.
     */
    static String phoneTag()
    {
        return Locale.getDefault().toLanguageTag();
    }

    static void language(Activity activity, Game g, Runnable refresh)
    {
        // Item 0 is the default, labelled for the phone's language; items 1 onward run parallel to
        // GameLanguage.CODES.
        String[] names = new String[GameLanguage.CODES.length + 1];
        names[0] = GameLanguage.label(null, phoneTag());
        System.arraycopy(GameLanguage.NAMES, 0, names, 1,
            GameLanguage.NAMES.length);
        String pick = Prefs.gameLang(activity, g.titleId);
        // Null gives 0, and a stored code at CODES index i gives i+1.
        int now = pick != null
            ? Math.max(0, Arrays.asList(GameLanguage.CODES)
                .indexOf(pick)) + 1 : 0;
        new PadFocus.Builder(activity)
            .setTitle("Game language \u00b7 " + g.name)
            .setSingleChoiceItems(names, now, (d, w) ->
            {
                Prefs.gameLang(activity, g.titleId,
                    w == 0 ? null : GameLanguage.CODES[w - 1]);
                d.dismiss();
                refresh.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** a window or scene picked apart moves the resolution preset to Advanced */
    private static void keepAdvanced(MainActivity activity, Game g)
    {
        // Only games that have presets get moved to Advanced.
        if (!ResPresets.presets(Profile.of(g.titleId)).isEmpty())
        {
            Prefs.resPreset(activity, g.titleId, "advanced");
        }
    }

    /** "Window" when the resolution presets exist, "Resolution" otherwise */
    private static String windowTitle(Game g)
    {
        // Matches the row's title in build: Window under presets, Resolution without them.
        return ResPresets.presets(Profile.of(g.titleId)).isEmpty()
            ? "Resolution" : "Window";
    }

    private static void resolution(MainActivity activity, Game g, Runnable refresh)
    {
        // a profile with its own two modes picks between them
        Profile p = Profile.of(g.titleId);
        // A profile with its own modes gets a two-item choice between them instead of the general
        // window list.
        String[] modes = p != null ? p.modes() : null;
        if (modes != null)
        {
            new PadFocus.Builder(activity)
                .setTitle(windowTitle(g) + " \u00b7 " + g.name)
                .setSingleChoiceItems(new String[]{p.modeLabel(0),
                    p.modeLabel(1)},
                    p.modeOf(Prefs.gameWindow(activity, g.titleId)),
                    (d, w) ->
                    {
                        Prefs.gameWindow(activity, g.titleId, modes[w]);
                        keepAdvanced(activity, g);
                        d.dismiss();
                        refresh.run();
                    })
                .setNegativeButton("Cancel", null)
                .show();
            return;
        }
        // Item 0 names the default window; each later item is a window from Prefs.WINDOWS.
        String[] names = new String[Prefs.WINDOWS.length + 1];
        names[0] = "Default ("
            + Prefs.windowName(Prefs.defaultWindow(activity, g.titleId),
                false) + ")";
        // Read again; here it may be null, and then the general window names are used.
        p = Profile.of(g.titleId);
        for (int i = 0; i < Prefs.WINDOWS.length; i++)
        {
            names[i + 1] = p != null
                ? p.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i])
                : Prefs.WINDOW_NAMES[i];
        }
        // Without a window of its own, item 0 is checked; otherwise the window's index plus one.
        int now = Prefs.ownWindow(activity, g.titleId)
            ? Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(
                Prefs.gameWindow(activity, g.titleId))) + 1 : 0;
        new PadFocus.Builder(activity)
            .setTitle(windowTitle(g) + " \u00b7 " + g.name)
            .setSingleChoiceItems(names, now, (d, w) ->
            {
                Prefs.gameWindow(activity, g.titleId,
                    w == 0 ? null : Prefs.WINDOWS[w - 1]);
                keepAdvanced(activity, g);
                d.dismiss();
                refresh.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Needs a profile and the game's main build, which the profile checks.
     */
    static boolean fillable(Profile p, String build)
    {
        return p != null && p.fillable(build);
    }

    static boolean fillable(Context context, String titleId)
    {
        // Uses the main build of the most recently used copy of the title.
        return fillable(Profile.of(titleId), mainBuild(context, titleId));
    }

    /** whether the game is set to fill the screen and can */
    static boolean filling(Context context, String titleId)
    {
        // Filling needs both a fillable game and the "screen" aspect stored.
        return fillable(context, titleId)
            && "screen".equals(Prefs.aspect(context, titleId));
    }

    /** the main build of the most recently used copy of the title */
    static String mainBuild(Context context, String titleId)
    {
        // Title ids match without regard to case, and the copy with the highest used value wins.
        Game newest = null;
        for (Game g : Game.load(context))
        {
            if (!g.titleId.equalsIgnoreCase(titleId)) { continue; }
            if (newest == null || g.used > newest.used) { newest = g; }
        }
        return newest == null ? null : mainBuild(newest);
    }

    static String mainBuild(Game g)
    {
        // No pack, or a pack or build list that cannot be read, gives null, which fillable treats
        // as not fillable.
        if (g == null || g.packDir == null || g.packDir.isEmpty()) { return null; }
        try
        {
            return (String) BuildCheck.builds(Pack.read(new File(g.packDir))).get("main");
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    static String displayLabel(Context context, String titleId)
    {
        // Fill the screen takes precedence; otherwise stretch picks item 1 of DISPLAY_NAMES and
        // fit item 0.
        if (filling(context, titleId)) { return "Fill the screen"; }
        return Prefs.DISPLAY_NAMES[Prefs.stretch(context, titleId) ? 1 : 0];
    }

    /** 0 fit, 1 stretch, 2 fill the screen */
    static void setDisplay(Context context, String titleId, int choice)
    {
        // Stretch is on only for choice 1, so fill stores it off.
        Prefs.stretch(context, titleId, choice == 1);
        // Fill stores the "screen" aspect. Fit and stretch clear the aspect only while it is
        // filling, so a stored ratio such as 21:9 stays.
        if (choice == 2)
        {
            Prefs.aspect(context, titleId, "screen");
            return;
        }
        if (filling(context, titleId))
        {
            Prefs.aspect(context, titleId, null);
        }
    }

    private static void display(MainActivity activity, Game g, Runnable refresh)
    {
        // Asks about this copy's own main build.
        boolean fill = fillable(Profile.of(g.titleId), mainBuild(g));
        // The profile is non-null here whenever fill is true, because fillable checks it.
        boolean untested = fill && Profile.of(g.titleId).aspectUntested;
        String[] names;
        if (fill)
        {
            names = new String[]{Prefs.DISPLAY_NAMES[0], Prefs.DISPLAY_NAMES[1],
                FILL_NAME.concat(untested
                    ? ". Untested on this game: it may look wrong or not start; pick Fit to go back"
                    : "")};
        }
        else
        {
            names = Prefs.DISPLAY_NAMES;
        }
        // Fill is item 2, stretch item 1, fit item 0.
        int now = filling(activity, g.titleId) ? 2
            : Prefs.stretch(activity, g.titleId) ? 1 : 0;
        new PadFocus.Builder(activity)
            .setTitle("Display \u00b7 " + g.name)
            .setSingleChoiceItems(names, now, (d, w) ->
            {
                setDisplay(activity, g.titleId, w);
                d.dismiss();
                refresh.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** one row for a group of switches, of which at most one is on */
    private static Ui.Setting optionGroupRow(MainActivity a, Game g,
            Profile p, Profile.OptionGroup grp, File src, Runnable refresh)
    {
        // The members give the icon: the first member's variable name picks it.
        List<Profile.Option> members
            = Profile.groupMembers(p.options, grp.name);
        // The member stored as on, or null for Default, which shows the group's own description.
        Profile.Option pick = Profile.groupChoice(p.options, grp.name,
            e -> Prefs.gameOption(a, g.titleId, e));
        Ui.Setting row = new Ui.Setting(a, optionIcon(
            members.get(0).env), grp.label,
            v -> optionGroup(a, g, p, grp, refresh))
            .chevron(a);
        row.value(pick == null ? "Default" : pick.label)
            .note(pick == null ? grp.description : pick.description);
        // Default never needs Prepare again; a picked member does when its patch is not supported
        // by the pack.
        boolean works = pick == null || pick.isSupported(src);
        row.status(!works
            ? "Needs Prepare again: patches the game's code"
                + " (Storage \u203A Prepare again)"
            : null);
        return row;
    }

    private static void optionGroup(MainActivity a, Game g, Profile p,
            Profile.OptionGroup grp, Runnable refresh)
    {
        List<Profile.Option> members
            = Profile.groupMembers(p.options, grp.name);
        Profile.Option pick = Profile.groupChoice(p.options, grp.name,
            e -> Prefs.gameOption(a, g.titleId, e));
        // Item 0 is Default; each member follows one index later, and every item is enabled.
        String[] names = new String[members.size() + 1];
        boolean[] on = new boolean[names.length];
        names[0] = "Default";
        on[0] = true;
        int now = 0;
        for (int i = 0; i < members.size(); i++)
        {
            names[i + 1] = members.get(i).label;
            on[i + 1] = true;
            // Compared by identity, since both come from p.options.
            if (members.get(i) == pick) { now = i + 1; }
        }
        new PadFocus.Builder(a)
            .setTitle(grp.label + " \u00b7 " + g.name)
            .setSingleChoiceItems(capItems(a, names, on), now, (d, w) ->
            {
                // Stores the picked member's variable for the group, or null for Default.
                Prefs.gameOptionGroup(a, g.titleId, grp.name,
                    w == 0 ? null : members.get(w - 1).env);
                d.dismiss();
                refresh.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** single-choice items where the disabled ones are greyed out and cannot be picked */
    private static ListAdapter capItems(MainActivity activity, String[] names, boolean[] enabled)
    {
        // Disabled items are shown at 40% alpha and cannot be picked. Returning false from
        // areAllItemsEnabled makes the list ask isEnabled for each item.
        return new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names)
        {
            @Override
            public boolean isEnabled(int position)
            {
                return enabled[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                view.setEnabled(enabled[position]);
                view.setAlpha(enabled[position] ? 1.0f : 0.4f);
                return view;
            }

            @Override
            public boolean areAllItemsEnabled()
            {
                return false;
            }
        };
    }

    private static void cap(MainActivity activity, Game g, Runnable refresh)
    {
        // A limited game picks a pace, and each one depends on what the game allows and what the
        // screen can show.
        if (Prefs.limited(g.titleId))
        {
            int[] caps = FrameRateCaps.menu();
            int[] allowed = Prefs.paceCaps(g.titleId);
            boolean[] on = new boolean[caps.length + 1];
            // Item 0, the default, can always be picked.
            on[0] = true;
            String[] names = new String[caps.length + 1];
            int profileLimit = Prefs.profileLimit(g.titleId);
            Integer rec = Prefs.recCap(activity, g.titleId);
            Profile p = Profile.of(g.titleId);
            // The first item names, in this order: the recommendation, the default of a game that
            // owned its rate before, the profile's limit, then the global setting.
            if (rec != null)
            {
                names[0] = "Recommended (" + Prefs.paceLabel(rec) + ")";
            }
            else if (FrameRateCaps.ownedBefore(p))
            {
                names[0] = "Default (" + Prefs.paceLabel(FrameRateCaps.defaultLimit(p)) + ")";
            }
            else if (profileLimit > 0)
            {
                names[0] = "Default (this game's: "
                    + Prefs.paceLabel(Prefs.paceOf(profileLimit)) + ")";
            }
            else
            {
                names[0] = "Default (Settings: "
                    + Prefs.paceLabel(Prefs.paceOf(Prefs.fpsCap(activity))) + ")";
            }
            int pace = Prefs.paceCap(activity, g.titleId);
            int maxHz = Prefs.displayMaxHz(activity);
            int now = 0;
            for (int i = 0; i < caps.length; i++)
            {
                // A cap must be allowed by the game and still be allowed after limiting to the
                // screen. An allowed cap the screen cannot show names the screen's maximum, and
                // any other disabled cap reads unavailable.
                boolean contains = FrameRateCaps.contains(allowed, caps[i]);
                on[i + 1] = contains && FrameRateCaps.contains(
                    FrameRateCaps.onScreen(allowed, maxHz), caps[i]);
                names[i + 1] = Prefs.paceLabel(caps[i])
                    + (on[i + 1] ? ""
                        : contains ? ", this screen shows up to "
                            + FrameRateCaps.screenMax(maxHz) + " fps"
                        : ", unavailable for this game");
                // Only a cap stored for this game is checked; otherwise Default is checked.
                if (Prefs.ownFpsCap(activity, g.titleId) && caps[i] == pace)
                {
                    now = i + 1;
                }
            }
            new PadFocus.Builder(activity)
                .setTitle("Frame rate cap \u00b7 " + g.name)
                .setSingleChoiceItems(capItems(activity, names, on), now, (d, w) ->
                {
                    // Taps on disabled items are ignored.
                    if (!on[w]) { return; }
                    // Default stores null, and any other item stores its cap.
                    Prefs.fpsCap(activity, g.titleId, w == 0 ? null : Integer.valueOf(caps[w - 1]));
                    d.dismiss();
                    refresh.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
            return;
        }
        // default, unlimited, then the targets
        int[] caps = FrameRateCaps.targetMenu();
        // Caps the game offers; the others are greyed out below.
        int[] allowed = Prefs.offeredCaps(activity, g.titleId);
        // Two fixed items come first: Default and unlimited.
        boolean[] on = new boolean[caps.length + 2];
        on[0] = true;
        on[1] = true;
        String[] names = new String[caps.length + 2];
        Integer rec = Prefs.recCap(activity, g.titleId);
        Profile p = Profile.of(g.titleId);
        // The global cap counts only when it is actually stored.
        int targetDefault = FrameRateCaps.targetDefault(p,
            Prefs.of(activity).contains("fps_cap") ? Integer.valueOf(Prefs.fpsCap(activity)) : null);
        // With no recommendation and no target default, a profile's own target names the default;
        // otherwise the recommendation or the global setting does.
        names[0] = rec == null && targetDefault < 0 && p != null
            ? "Default (this game's: " + p.fpsTarget + " fps)"
            : firstLabel(rec != null ? MainActivity.capLabel(rec) : null,
                MainActivity.capLabel(Prefs.fpsCap(activity)));
        // Item 1 is unlimited, stored as -1.
        names[1] = MainActivity.capLabel(-1);
        boolean own = Prefs.ownFpsCap(activity, g.titleId);
        int cap = Prefs.fpsCap(activity, g.titleId);
        // A stored negative cap checks unlimited, and a stored target below moves the check to its
        // row.
        int now = own && cap < 0 ? 1 : 0;
        for (int i = 0; i < caps.length; i++)
        {
            // A target of 0 is labelled Game owned.
            names[i + 2] = caps[i] == 0 ? "Game owned" : MainActivity.capLabel(caps[i]);
            on[i + 2] = FrameRateCaps.contains(allowed, caps[i]);
            if (!on[i + 2])
            {
                names[i + 2] = names[i + 2] + ", unavailable for this game";
            }
            if (own && caps[i] == cap) { now = i + 2; }
        }
        new PadFocus.Builder(activity)
            .setTitle("Frame rate cap \u00b7 " + g.name)
            .setSingleChoiceItems(capItems(activity, names, on), now, (d, w) ->
            {
                if (!on[w]) { return; }
                // Item 0 stores null, item 1 stores -1, and later items store caps[w-2].
                Prefs.fpsCap(activity, g.titleId,
                    w == 0 ? null : Integer.valueOf(w == 1 ? -1 : caps[w - 2]));
                d.dismiss();
                refresh.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private static void env(MainActivity activity, Game g, Runnable refresh)
    {
        EditText text = new EditText(activity);
        // multi-line text without suggestions
        text.setInputType(655361);
        text.setMinLines(4);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(13);
        // The hint shows the KEY=VALUE form.
        text.setHint("DM_WATCH_STALL=25");
        text.setText(Prefs.gameEnv(activity, g.titleId));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.small(activity,
            "KEY=VALUE lines for the host, one a line (# starts a comment). They come after env.txt and win over it, for "
                + g.name + " only."));
        Ui.add(body, text, 8);
        Ui.sheet(activity, "Extra environment \u00b7 " + g.name, body)
            .setPositiveButton("Save", (d, w) ->
            {
                // Save stores the text as typed, and Clear stores null; both rebuild the page so
                // the row's line count updates.
                Prefs.gameEnv(activity, g.titleId, text.getText().toString());
                refresh.run();
            })
            .setNeutralButton("Clear", (d, w) ->
            {
                Prefs.gameEnv(activity, g.titleId, null);
                refresh.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** the first item of a choice: the recommendation if there is one, else the global setting */
    private static String firstLabel(String recommended, String global)
    {
        // The recommendation wins the first item's label; otherwise the global setting is named.
        return recommended != null ? "Recommended (" + recommended + ")"
            : "Default (Settings: " + global + ")";
    }

    private static String recLabel(String[] names, String[] values, String rec)
    {
        // A recommendation with no matching name gives null, so firstLabel falls back to the
        // global setting.
        int index = Recommend.index(values, rec);
        return index >= 0 && index < names.length ? names[index] : null;
    }

    /** a choice with a Default first item; null stores Default */
    private static void choose(MainActivity activity, String title, String[] names, String first,
            boolean own, int now, Consumer<Integer> set, Runnable refresh)
    {
        // Items are names shifted by one behind the Default item. With own true and now 2, item 3
        // is checked; tapping item 3 passes 2 to set, and tapping Default passes null.
        String[] items = new String[names.length + 1];
        items[0] = first;
        System.arraycopy(names, 0, items, 1, names.length);
        new PadFocus.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(items, own ? now + 1 : 0, (d, w) ->
            {
                set.accept(w == 0 ? null : Integer.valueOf(w - 1));
                d.dismiss();
                refresh.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private static void upscaler(MainActivity activity, Game g, Runnable refresh)
    {
        // The default item names the recommendation if there is one, else the global upscaler
        // mode.
        choose(activity, "Upscaler \u00b7 " + g.name, GameUpscaler.MODES,
            firstLabel(recLabel(GameUpscaler.MODES, Recommend.UPSCALERS,
                Prefs.rec(activity, g.titleId, "upscaler")),
                GameUpscaler.MODES[GameUpscaler.mode(activity)]),
            GameUpscaler.ownMode(activity, g.titleId), GameUpscaler.mode(activity, g.titleId),
            v -> GameUpscaler.mode(activity, g.titleId, v), refresh);
    }

    private static void sharpness(MainActivity activity, Game g, Runnable refresh)
    {
        // Stores the sharpness value at the picked index, or null for Default.
        choose(activity, "FSR sharpness \u00b7 " + g.name, GameUpscaler.SHARP_NAMES,
            firstLabel(null, GameUpscaler.sharpName(GameUpscaler.sharp(activity))),
            GameUpscaler.ownSharp(activity, g.titleId),
            GameUpscaler.sharpIndex(GameUpscaler.sharp(activity, g.titleId)),
            v -> GameUpscaler.sharp(activity, g.titleId,
                v == null ? null : Float.valueOf(GameUpscaler.SHARPS[v])), refresh);
    }

    private static void crt(MainActivity activity, Game g, Runnable refresh)
    {
        // The first item names the global CRT mode.
        choose(activity, "CRT filter \u00b7 " + g.name, CrtFilter.MODES,
            firstLabel(null, CrtFilter.label(CrtFilter.mode(activity))),
            CrtFilter.ownMode(activity, g.titleId), CrtFilter.mode(activity, g.titleId),
            v -> CrtFilter.mode(activity, g.titleId, v), refresh);
    }

    private static void dlssMode(MainActivity activity, Game g, Runnable refresh)
    {
        // Without a recommendation, the first item names the first DLSS mode.
        choose(activity, "Upscaler \u00b7 " + g.name, DlssTune.MODE_NAMES,
            firstLabel(recLabel(DlssTune.MODE_NAMES, Recommend.DLSS_MODES,
                Prefs.rec(activity, g.titleId, "upscaler")), DlssTune.MODE_NAMES[0]),
            GameUpscaler.ownDlssMode(activity, g.titleId), GameUpscaler.dlssMode(activity, g.titleId),
            v -> GameUpscaler.dlssMode(activity, g.titleId, v), refresh);
    }

    private static void clarity(MainActivity activity, Game g, Runnable refresh)
    {
        // Clarity step 2 is the default step name passed to the slider.
        StepSlider.dialog(activity, "Motion clarity", " \u00b7 " + g.name, DlssTune.clarityNames(),
            GameUpscaler.clarity(activity, g.titleId), CLARITY_LEFT, CLARITY_RIGHT,
            DlssTune.clarityName(2), GameUpscaler.ownClarity(activity, g.titleId),
            v -> GameUpscaler.clarity(activity, g.titleId, v), refresh);
    }

    private static void dlssSharp(MainActivity activity, Game g, Runnable refresh)
    {
        // The title follows the current DLSS mode; step 3 is the default name.
        StepSlider.dialog(activity, DlssTune.sharpTitle(GameUpscaler.dlssMode(activity, g.titleId)),
            " \u00b7 " + g.name, DlssTune.sharpNames(), GameUpscaler.dlssSharp(activity, g.titleId),
            "Softer", "Sharper", DlssTune.sharpName(3), GameUpscaler.ownDlssSharp(activity, g.titleId),
            v -> GameUpscaler.dlssSharp(activity, g.titleId, v), refresh);
    }

    private static void motionSens(MainActivity activity, Game g, Runnable refresh)
    {
        // Step 4 of the motion names is passed as the default.
        StepSlider.dialog(activity, "Motion sensitivity", " \u00b7 " + g.name, Prefs.MOTION_NAMES,
            Prefs.motionSens(activity, g.titleId), "Slower", "Faster", Prefs.MOTION_NAMES[4],
            Prefs.ownMotionSens(activity, g.titleId),
            v -> Prefs.motionSens(activity, g.titleId, v), refresh);
    }

    private static void drs(MainActivity activity, Game g, Runnable refresh)
    {
        // The first item names the recommended or the global DRS level.
        DrsSlider.dialog(activity, " \u00b7 " + g.name, Prefs.drs(activity, g.titleId),
            firstLabel(recLabel(Prefs.DRS_NAMES, Recommend.DRS_VALUES,
                Prefs.rec(activity, g.titleId, "drs")),
                Prefs.DRS_NAMES[Prefs.drs(activity)]),
            Prefs.ownDrs(activity, g.titleId),
            v -> Prefs.drs(activity, g.titleId, v), refresh);
    }

    /** the aspect ratios the profile offers: its variants' ratios, its
     * camera ratios, and "screen" when it has camera ratios */
    static List<String> aspects(Profile p)
    {
        // Example: variants "a=21:9,b=4:3,c" give 21:9 and 4:3; cameraAspects "21:9,32:9" then
        // adds only 32:9, and "screen" comes last. An empty cameraAspects adds nothing, and a
        // variant without "=" or a ratio is skipped.
        List<String> list = new ArrayList<>();
        if (p == null) { return list; }
        for (String variant : p.variants.split(","))
        {
            int eq = variant.indexOf('=');
            if (eq > 0)
            {
                String ratio = variant.substring(eq + 1);
                if (ratio.matches("[0-9]+:[0-9]+")) { list.add(ratio); }
            }
        }
        for (String ratio : p.cameraAspects.split(","))
        {
            if (ratio.matches("[0-9]+:[0-9]+") && !list.contains(ratio)) { list.add(ratio); }
        }
        if (!p.cameraAspects.isEmpty()) { list.add("screen"); }
        return list;
    }

    static String aspectLabel(Context context, String titleId)
    {
        String aspect = Prefs.aspect(context, titleId);
        Profile p = Profile.of(titleId);
        // p is non-null past these checks, because aspects(null) is empty.
        if ("screen".equals(aspect) && aspects(p).contains(aspect))
        {
            return "Screen shape";
        }
        if (aspect != null && aspects(p).contains(aspect))
        {
            // A ratio with its own variant is native; the others change only the 3D view.
            return aspect + (p.aspectVariant(aspect) != null ? " (native)" : " (3D view)");
        }
        return "16:9 (as shipped)";
    }

    private static void aspect(MainActivity activity, Game g, Runnable refresh)
    {
        List<String> shapes = aspects(Profile.of(g.titleId));
        String[] names = new String[shapes.size() + 1];
        names[0] = "16:9 (as shipped)";
        for (int i = 0; i < shapes.size(); i++)
        {
            String shape = shapes.get(i);
            names[i + 1] = "screen".equals(shape)
                ? "Screen shape (the picture fills the window; applies at the next start)"
                : shape + (Profile.of(g.titleId).aspectVariant(shape) != null
                    ? " (native: cameras and menus laid out for " + shape + ")"
                    : " (3D view follows it; HUD and menus keep their 16:9 layout)");
        }
        String pick = Prefs.aspect(activity, g.titleId);
        // A stored shape the profile no longer offers gives -1, then 0, so the as-shipped item is
        // checked.
        int now = pick != null ? Math.max(0, shapes.indexOf(pick) + 1) : 0;
        new PadFocus.Builder(activity)
            .setTitle("Aspect ratio \u00b7 " + g.name)
            .setSingleChoiceItems(names, now, (d, w) ->
            {
                // Item 0 stores null (as shipped), and any other item stores its shape.
                Prefs.aspect(activity, g.titleId, w == 0 ? null : shapes.get(w - 1));
                d.dismiss();
                refresh.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Returns value as it is; own is not used.
     */
    static String dflt(boolean own, String value)
    {
        return value;
    }

    /**
     * One block of rows with its heading, icon and key. The titles list only the rows added
     * through add, which the folded Advanced line names.
     */
    private static final class Section
    {
        String info;
        final List<String> titles = new ArrayList<>();
        final String key;
        final String emoji;
        final String label;
        final LinearLayout rows;

        Section(MainActivity activity, String key, String emoji, String label)
        {
            this.key = key;
            this.emoji = emoji;
            this.label = label;
            rows = Ui.listCard(activity);
        }

        boolean empty()
        {
            // Empty means no child views, including views added to rows directly.
            return rows.getChildCount() == 0;
        }

        Ui.Setting add(Ui.Setting setting)
        {
            rows.addView(setting.view);
            // Records the title text so the folded Advanced line can list it.
            titles.add(setting.title.getText().toString());
            return setting;
        }
    }
}
