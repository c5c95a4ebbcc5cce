/*
 * Lists one game's installed mods on its settings page and lets the user turn them on or off,
 * reorder, delete, install, convert or change their mod kit. It also manages the separate "build
 * with mods" pack that code mods need. Process-wide static fields record the one running build,
 * the one install or kit change, the one delete, and the section waiting to build. Every instance
 * redraws its body from that shared state. `current` points at the section on screen, so worker
 * threads post results to the main-thread handler and redraw through renderCurrent. autoBuild asks
 * ModdedBuild.autoBuild whether to start a build now, wait and poll every 5 seconds, or only
 * redraw.
 */
package dev.peanuts.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.AppStorage;
import dev.daltavik.android.GameFilesBridge;
import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildListener;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.Kits;
import dev.peanuts.build.KitsAhead;
import dev.peanuts.build.ModBuild;
import dev.peanuts.build.ModBuildPipeline;
import dev.peanuts.build.ModBuildRequest;
import dev.peanuts.build.ModKits;
import dev.peanuts.build.ModShadersUi;
import dev.peanuts.build.ModdedBuild;
import dev.peanuts.build.ReuseCheck;
import dev.peanuts.mods.CheatImportUi;
import dev.peanuts.mods.ModImportUi;
import dev.peanuts.mods.ModPort;
import dev.peanuts.mods.ModRuntime;
import dev.peanuts.mods.ModStore;
import dev.peanuts.mods.PortInstall;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.ModKitGet;
import dev.peanuts.ui.ModKitUi;
import dev.peanuts.ui.PUi;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Built only through its static entry points. Each instance is bound to one title and its dump,
 * normal pack and mods home, while the static fields coordinate work across all instances.
 */
public final class ModsSection {

    /**
     * The section whose view is attached now: set by view() and cleared on detach. Results of
     * background work redraw this section, which may not be the one that started the work.
     */
    private static ModsSection current;
    /**
     * Worker threads post every change of the static state through this handler, so that state is
     * read and written on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Run after a change that alters the mods: a successful install, delete or kit change, or a
     * merge of copies that changed something.
     */
    public static Runnable listChanged;

    /**
     * Used when no settings view is needed, to start an automatic build. It returns when the
     * section on screen is for the same title, because that section runs its own autoBuild. The
     * constructor still runs first, so a repair of the game list entry can start either way.
     */
    public static void due(Activity activity, String titleId, String name, String dump, String pack) {
        ModsSection s = new ModsSection(activity, new SectionUi(activity), titleId, name, dump, pack);
        if (current != null && current.titleId.equals(titleId)) return;
        s.autoBuild();
    }

    /**
     * buildTitle and buildVariant are non-null only from startBuild until the listener's done().
     * busy() and the chips test them to know whether a build is under way.
     */
    private static String buildTitle;
    private static String buildVariant;
    private static String buildText;
    private static long buildSince;
    /**
     * -1 means no build is running. waitText clamps it to 0 for the running title.
     */
    private static int buildPct = -1;
    /**
     * -1 means the files are still being counted, and it shows as "Counting its files…".
     */
    private static int deletePct = -1;
    /**
     * Variant id to the failure message of its last build. forget and waitText treat keys that
     * begin with the upper-cased title id plus "-mod-" as belonging to that title.
     */
    private static final Map<String, String> FAILED = new HashMap<>();
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending poll before a new one is
     * posted, so at most one poll is queued.
     */
    private static final Runnable POLL = ModsSection::poll;

    /**
     * Home paths already swept in this process, plus one fixed key for the import cache. Each
     * sweep therefore starts once. A failed delete removes its home path so the next render sweeps
     * the leftovers.
     */
    private static final Set<String> SWEPT = Collections.synchronizedSet(new HashSet<>());

    /**
     * Mod folders already offered a conversion in this process, so offerConvert asks at most once
     * per mod.
     */
    private static final Set<String> OFFERED = new HashSet<>();

    /**
     * The section whose automatic build was deferred, and the variant id it waits for. poll reruns
     * that section's autoBuild once nothing else is busy.
     */
    private static ModsSection waiting;
    private static String waitingVariant;

    /**
     * importTitle is non-null while an install or a kit change runs, and it blocks the other
     * actions. changeName is set only by work(), which makes the progress row use the kit label.
     * importText is the status line shown in that row.
     */
    private static String importTitle;
    private static String changeName;
    private static CharSequence importText;

    /**
     * At most one delete runs at a time. All three fields are set in startDelete and cleared on
     * the main thread when it ends.
     */
    private static String deleteTitle, deleteName, deleteText;

    /**
     * The section that opened the file picker. startImport takes it and clears it, so each pick is
     * used once.
     */
    private static ModsSection pickFor;

    private final Activity activity;
    private final SectionUi ui;
    private final String titleId;
    private final String gameName;
    private final File game;
    private final File pack;
    private final File home;
    private final LinearLayout body;

    private ModsSection(Activity activity, SectionUi ui, String titleId, String gameName, String dump, String pack) {
        this.activity = activity;
        this.ui = ui;
        this.titleId = titleId;
        this.gameName = gameName;
        // An empty dump string counts as no dump, and gameFiles() then returns null.
        this.game = dump != null && !dump.isEmpty() ? new File(dump) : null;
        File given = pack != null && !pack.isEmpty() ? new File(pack) : null;
        // When the given pack is itself a build with mods, this finds the game's normal pack. If
        // that pack differs from the given one, the saved game entry is rewritten in the
        // background.
        File normal = normalPack(activity, titleId, given);
        if (normal != null && !normal.equals(given)) repairEntry(activity.getApplicationContext(), titleId, gameName, dump, normal);
        // A pack counts only when its pack.tsv exists. Without it, pack and home stay null and
        // render shows only the "Build the game first" row.
        this.pack = normal != null && new File(normal, "pack.tsv").isFile() ? normal : null;
        // The mods home is found from the dump and from the folder that holds the normal pack.
        this.home = this.pack != null ? ModRuntime.home(activity, titleId, game, normal.getParentFile()) : null;
        this.body = new LinearLayout(activity);
        this.body.setOrientation(LinearLayout.VERTICAL);
    }

    public static View view(Activity activity, String titleId, String name, String dump, String pack) {
        // Same as the full form with the Install button shown.
        return view(activity, titleId, name, dump, pack, true);
    }

    public static View view(Activity activity, String titleId, String name, String dump, String pack,
            boolean install) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        SectionUi ui = new SectionUi(activity);
        root.addView(ui.section("Mods"), SectionUi.lp(0, 12));
        ModsSection s = new ModsSection(activity, ui, titleId, name, dump, pack);
        s.ownInstall = install;
        root.addView(s.body, SectionUi.lp(0, 0));
        // Set before autoBuild runs, so the renders that autoBuild and its callbacks trigger reach
        // this section.
        current = s;
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            // Cleared only when it is still this section, so a newer section that replaced it
            // stays current.
            @Override public void onViewDetachedFromWindow(View v) { if (current == s) current = null; }
        });
        // checkKits refreshes kits in the background. autoBuild always ends in a render, either
        // its own or startBuild's. offerConvert may then open a dialog over the finished view.
        s.checkKits();
        s.autoBuild();
        s.offerConvert();
        return root;
    }

    /**
     * Returns false when no section is on screen, the section has no home, or an install is
     * running, so the caller knows the pick was not taken.
     */
    public static boolean installPicked(Activity activity, Uri uri, String name, boolean folder) {
        ModsSection s = current;
        if (s == null || s.home == null || importTitle != null) return false;
        pickFor = s;
        if (folder) pickedFolder(activity, uri);
        else pickedZip(activity, uri, name);
        return true;
    }

    /**
     * Gives the pack path to launch. The variant pack is returned only when there are enabled code
     * mods, a variant id exists, that variant is not being built, and variantProblem finds
     * nothing. In the other cases the normal pack is returned, and hide runs when a build is under
     * way or the variant is unusable.
     */
    public static String packToPlay(Context context, String titleId, String dump, String pack, Runnable hide) {
        try {
            File given = pack != null && !pack.isEmpty() ? new File(pack) : null;
            File normal = normalPack(context, titleId, given);
            if (normal == null || !new File(normal, "pack.tsv").isFile()) return pack;
            // From here on, every fallback returns the normal pack, even when the caller passed a
            // build with mods.
            pack = normal.getPath();
            File dir = dump != null && !dump.isEmpty() ? new File(dump) : null;
            File home = ModRuntime.home(context, titleId, dir, normal.getParentFile());
            List<ModStore.Mod> mods = ModRuntime.mods(home, titleId);
            List<ModStore.Mod> chosen = ModStore.enabledCodeMods(mods);
            if (chosen.isEmpty()) return pack;
            String variant = ModStore.variantId(titleId, chosen);
            if (variant == null) return pack;
            File head = AppStorage.pack(context, variant);
            // The variant being built now cannot be launched yet.
            if (variant.equals(buildVariant)) {
                if (hide != null) hide.run();
                return pack;
            }
            if (variantProblem(context, titleId, normal, head) != null) {
                if (hide != null) hide.run();
                return pack;
            }
            return head.getPath();
        } catch (RuntimeException e) {
            Log.w("peanuts", "mods: the pack to play: " + e);
            return pack;
        }
    }

    /**
     * A pack that is already a build with mods counts as on without reading the mods. Otherwise
     * the answer is whether any enabled code mod exists, and any runtime failure gives false.
     */
    public static boolean codeModsOn(Context context, String titleId, File dump, File pack) {
        try {
            if (pack != null && ModdedBuild.isVariantPack(pack)) return true;
            File normal = normalPack(context, titleId, pack);
            if (normal == null) return false;
            File home = ModRuntime.home(context, titleId, dump, normal.getParentFile());
            return !ModStore.enabledCodeMods(ModRuntime.mods(home, titleId)).isEmpty();
        } catch (RuntimeException e) {
            Log.w("peanuts", "mods: code mods on: " + e);
            return false;
        }
    }

    public static String waitText(String titleId, String normal, boolean pending) {
        // given ends up holding the failure message of a variant of this title, if one is
        // recorded.
        String given = null;
        String prefix = titleId.toUpperCase(Locale.ROOT) + "-mod-";
        for (Map.Entry<String, String> f : FAILED.entrySet()) {
            if (f.getKey().startsWith(prefix)) given = f.getValue();
        }
        // Progress and elapsed time are passed only when the running build belongs to this title.
        // For another title they are -1 and 0.
        return ModdedBuild.waitText(normal, pending,
                titleId.equals(buildTitle) ? Math.max(0, buildPct) : -1,
                titleId.equals(buildTitle) ? SystemClock.elapsedRealtime() - buildSince : 0,
                waiting != null && titleId.equals(waiting.titleId),
                given);
    }

    /**
     * Returns null when the variant pack can be used, or else a short reason. ModdedBuild's own
     * check comes first, then the profile header, then the shader library test, and the first
     * reason found wins.
     */
    private static String variantProblem(Context context, String titleId, File normalPack, File variantPack) {
        String problem = ModdedBuild.variantProblem(variantPack);
        if (problem == null && staleProfile(context, titleId, variantPack)) {
            problem = "it was made by another version of the app";
        }
        // A variant counts as stale when the normal pack has this shader library and the variant
        // lacks it.
        if (problem == null && normalPack != null
                && new File(normalPack, "shaders/v-67daf7a35f16/dmsh_vk.lib").isFile()
                && !new File(variantPack, "shaders/v-67daf7a35f16/dmsh_vk.lib").isFile()) {
            problem = "its shaders are of another version of the app";
        }
        return problem;
    }

    /**
     * For a build with mods, it tries the normal pack beside it and then the app's pack for the
     * title id. It returns the first one that has a pack.tsv and is not a variant, or null when
     * neither qualifies. Any other pack, including null, is returned unchanged.
     */
    private static File normalPack(Context context, String titleId, File pack) {
        if (pack != null && ModdedBuild.isVariantPack(pack)) {
            for (File own : new File[]{ModdedBuild.normalPackBeside(pack), AppStorage.pack(context, titleId)}) {
                if (own != null && new File(own, "pack.tsv").isFile() && !ModdedBuild.isVariantPack(own)) {
                    Log.w("peanuts", "mods: " + titleId + ": the game list names a build with mods as the"
                            + " game's pack (" + pack + "); the game's own is " + own);
                    return own;
                }
            }
            Log.w("peanuts", "mods: " + titleId + ": the game list names a build with mods as the"
                    + " game's pack (" + pack + "), and the game's own pack was not found");
            return null;
        }
        return pack;
    }

    /**
     * Saves the game entry again with the normal pack path, on a worker thread. Game's constructor
     * and static put are reached by reflection, with invoke given null as the receiver. Without a
     * dump nothing is saved, and failures are only logged.
     */
    private static void repairEntry(Context context, String titleId, String name, String dump, File pack) {
        if (dump == null || dump.isEmpty()) return;
        new Thread(() -> {
            try {
                Class<?> game = Class.forName("dev.daltavik.android.Game");
                Constructor<?> ctor = game.getDeclaredConstructor(String.class, String.class, String.class, String.class);
                ctor.setAccessible(true);
                Method put = game.getDeclaredMethod("put", Context.class, game);
                put.setAccessible(true);
                put.invoke(null, context, ctor.newInstance(titleId, name, dump, pack.getPath()));
                Log.i("peanuts", "mods: " + titleId + ": the game list has the game's own pack again (" + pack + ")");
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w("peanuts", "mods: " + titleId + ": the game list could not be put right: " + e);
            }
        }, "peanuts-mod-list").start();
    }

    /**
     * Compares the first 8 bytes of the variant's profile.bin with the profile bundled for the
     * title. Different bytes mean the variant is stale. A missing profile.bin gives false, and so
     * does any IOException, including a missing asset or a file shorter than 8 bytes, which makes
     * readFully throw EOFException.
     */
    private static boolean staleProfile(Context context, String titleId, File pack) {
        try {
            File copy = new File(pack, "profile.bin");
            if (!copy.isFile()) return false;
            byte[] own = new byte[8], asset = new byte[8];
            try (DataInputStream d = new DataInputStream(new FileInputStream(copy));
                    DataInputStream a = new DataInputStream(
                            context.getAssets().open("profiles/" + titleId + ".profile.bin"))) {
                d.readFully(own);
                a.readFully(asset);
            }
            return !Arrays.equals(own, asset);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Redraws the section on screen, which is not necessarily the one that calls this.
     */
    private static void renderCurrent() {
        ModsSection s = current;
        if (s != null) s.render();
    }

    /**
     * True while this class has a build, install or delete running, or while either pipeline
     * reports work. A deferred build waits until this turns false.
     */
    private static boolean busy() {
        return buildTitle != null || importTitle != null || deleteTitle != null
                || ModBuildPipeline.running() != 0 || BuildPipeline.busy();
    }

    /**
     * A lower importance value means more important, so foreground and visible processes pass and
     * background ones do not.
     */
    private static boolean onScreen() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Works out the variant only when the mods need a build. ready means a variant was found with
     * no stop reason. In that case variant() guarantees that id and pack are set.
     * ModdedBuild.autoBuild then gets whether the variant is usable, failed before, is already
     * building, or is blocked. "start" builds now, "wait" defers, and anything else only redraws.
     */
    private void autoBuild() {
        if (home == null) { renderCurrent(); return; }
        // A stale wait for this title is dropped first. It is set again below if the decision is
        // still "wait".
        if (waiting != null && waiting.titleId.equals(titleId)) { waiting = null; waitingVariant = null; }
        List<ModStore.Mod> mods = ModRuntime.mods(home, titleId);
        Variant v = ModStore.needsBuild(mods) ? variant(mods) : null;
        boolean ready = v != null && v.stopTitle == null;
        String next = ModdedBuild.autoBuild(ready,
                ready && v.problem == null,
                ready && FAILED.containsKey(v.id),
                ready && titleId.equals(buildTitle) && v.id.equals(buildVariant),
                busy() || !onScreen());
        if (next.equals("start")) {
            // startBuild redraws by itself, so this path returns without renderCurrent.
            startBuild(v.id, v.pack, v.plan);
            return;
        }
        if (next.equals("wait")) {
            // Only one section waits at a time, so a newer wait replaces the section polled
            // before.
            waiting = this;
            waitingVariant = v.id;
            MAIN.removeCallbacks(POLL);
            MAIN.postDelayed(POLL, 5000);
        }
        renderCurrent();
    }

    /**
     * Also called directly when a build, install, change or delete ends, so a waiting build starts
     * at once instead of at the next 5-second tick. While something stays busy or the app is not
     * visible, it posts itself again.
     */
    private static void poll() {
        MAIN.removeCallbacks(POLL);
        ModsSection s = waiting;
        if (s == null) return;
        if (busy() || !onScreen()) { MAIN.postDelayed(POLL, 5000); return; }
        s.autoBuild();
    }

    /**
     * Drops the recorded failures of every variant of the title. Once the mods change, autoBuild
     * no longer sees an earlier failure and may try again.
     */
    private static void forget(String titleId) {
        String prefix = titleId.toUpperCase(Locale.ROOT) + "-mod-";
        FAILED.keySet().removeIf(variant -> variant.startsWith(prefix));
    }

    /**
     * Rebuilds the whole body from the current mods and the static state on every call.
     */
    private void render() {
        body.removeAllViews();
        if (home == null) {
            View none = icon(ui.setting("🧩", "Mods", "Build the game first", null), "mods");
            none.setEnabled(false); none.setAlpha(.5f);
            body.addView(none, SectionUi.lp(0, 0));
            return;
        }
        List<ModStore.Mod> mods = ModRuntime.mods(home, titleId);
        // These flags cover only this title. The buttons further down are gated on an install or
        // delete of any title.
        boolean deleting = titleId.equals(deleteTitle), importing = titleId.equals(importTitle), busy = importing || deleting;
        // The sweep starts only while no install or delete runs anywhere, and SWEPT.add returns
        // true only the first time for each home. The worker sweeps deleted mods and merges
        // converted copies. It redraws and runs listChanged only when mergeCopies reports a
        // change.
        if (deleteTitle == null && importTitle == null && SWEPT.add(home.getPath())) {
            Context app = activity.getApplicationContext();
            File keep = ModRuntime.modsRoot(home);
            new Thread(() -> {
                ModStore.sweepDeleted(keep, titleId);
                if (mergeCopies(app, keep, titleId)) MAIN.post(() -> {
                    renderCurrent();
                    if (listChanged != null) listChanged.run();
                });
            }, "peanuts-mod-sweep").start();
        }
        // The staging cache is swept once per process, and not while an install runs.
        if (importTitle == null && SWEPT.add("the app's cache")) ModImportUi.sweepStaging(activity);
        // Shown only when there are no mods and no install or delete is running for this title.
        if (mods.isEmpty() && !busy) {
            body.addView(icon(ui.setting("🧩", "No mods installed", "Files, cheats and code mods from this device", null), "mods"),
                    SectionUi.lp(0, 0));
        }
        // built is true only when the variant of the enabled code mods has no stop reason and no
        // problem. A runtime failure in variant() leaves it false.
        boolean built = false;
        if (ModStore.needsBuild(mods)) {
            try {
                Variant v = variant(mods);
                built = v.stopTitle == null && v.problem == null;
            } catch (RuntimeException ignored) {}
        }
        for (ModStore.Mod mod : mods) {
            boolean copy = ModKitUi.convertible(activity, titleId, mod) != null;
            // Chip for the mod: null for a mod a kit can convert, which is then described as not
            // made for this version. Mods without code get "Next start", enabled code mods with a
            // usable variant get "Built", and every other code mod gets "Needs a build". A
            // disabled code mod therefore reads "Needs a build" even when the variant is built.
            body.addView(modRow(mod, !busy,
                    copy ? null
                            : !mod.hasCode() ? "Next start" : built && mod.enabled ? "Built" : "Needs a build"),
                    SectionUi.lp(0, 0));
            // Not every mod has a kit row, so a null row is skipped.
            View kitRow = ModKitUi.row(activity, (s, tap) -> icon(ui.setting("", "Mod kit", s, tap), "kit"),
                    titleId, mod, !busy, new ModKitUi.Actions() {
                @Override public void change(ModKits.Kit kit) { changeKit(mod, kit); }
                @Override public void convert(ModKits.Mod convert) { askConvert(mod, convert, null); }
                @Override public void again(ModKits.Mod entry) { askAgain(entry); }
            });
            if (kitRow != null) body.addView(kitRow, SectionUi.lp(0, 0));
        }
        if (titleId.equals(importTitle)) {
            // A kit change shows its own title with the kit tile, and an install shows the fixed
            // install label.
            body.addView(changeName == null
                            ? ui.setting("📥", "Installing a mod", importText, null)
                            : icon(ui.setting("", changeName, importText, null), "kit"),
                    SectionUi.lp(0, 0));
        }
        if (deleting) {
            body.addView(ui.setting("🗑", "Deleting " + deleteName,
                  deleteText + " Install, the switches and Build with mods wait for it.", null),
                  SectionUi.lp(0, 0));
        }
        // The order button appears only with two or more mods, and it stays disabled while any
        // install or delete runs.
        if (mods.size() > 1) {
            LinearLayout actions = SectionUi.buttons(activity);
            SectionUi.add(actions, ui.button("Change order", "QUIET", v -> orderSheet()), importTitle == null && deleteTitle == null);
            body.addView(actions, SectionUi.lp(0, 0));
        }
        if (ModStore.needsBuild(mods)) buildRows(mods);
        // Without its own install, the section ends here.
        if (!ownInstall) return;
        LinearLayout actions = SectionUi.buttons(activity);
        // Enabled only when no install and no delete runs for any title.
        SectionUi.add(actions, ui.button("Install mod…", "PRIMARY", v -> install()), importTitle != null || deleteTitle != null ? false : true);
        body.addView(actions, SectionUi.lp(0, 4));
    }

    /**
     * live=false disables the whole switch row and its delete button. A null state replaces the
     * subtitle with the "not made for this version" text and adds no chip.
     */
    private View modRow(ModStore.Mod mod, boolean live, String state) {
        View v = ui.toggle(mod.hasCode() ? "⚙️" : "🧩", mod.name,
                state == null ? "Not made for this version of the game" : what(mod),
                mod.enabled, (s, on) -> setEnabled(mod, on, s));
        if (!live) setEnabledDeep(v, false);
        if (v instanceof LinearLayout && ((LinearLayout) v).getChildAt(0) instanceof TextView)
            Icons.tile((TextView) ((LinearLayout) v).getChildAt(0), mod.hasCode() ? "build" : "mods");
        if (v instanceof LinearLayout && state != null) {
            TextView tag = PUi.chip(activity, state);
            tag.setSingleLine(true);
            if (state.equals("Needs a build")) {
                // Only "Needs a build" gets the highlighted pill. The other chips keep PUi.chip's
                // look.
                tag.setBackground(PUi.round(PUi.col(activity, R.color.bn_banana),
                        SectionUi.dp(999), 0, 0));
                tag.setTextColor(PUi.col(activity, R.color.bn_on_banana));
            }
            LinearLayout.LayoutParams by = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            by.rightMargin = SectionUi.dp(6);
            LinearLayout row = (LinearLayout) v;
            // The chip goes before the row's last child. Math.max keeps the index at 0 for a row
            // with no children.
            row.addView(tag, Math.max(0, row.getChildCount() - 1), by);
        }
        // The delete button is appended after every other child, at a fixed 44 dp square.
        if (v instanceof LinearLayout) {
            TextView delete = new TextView(activity);
            delete.setText("🗑"); delete.setTextSize(17); delete.setGravity(Gravity.CENTER);
            delete.setContentDescription("Delete " + mod.name);
            delete.setFocusable(true);
            delete.setEnabled(live);
            delete.setAlpha(live ? 1.0f : 0.4f);
            delete.setOnClickListener(Feel.row(x -> confirmDelete(mod)));
            LinearLayout.LayoutParams by = new LinearLayout.LayoutParams(SectionUi.dp(44), SectionUi.dp(44));
            by.leftMargin = SectionUi.dp(4);
            ((LinearLayout) v).addView(delete, by);
            Icons.tile(delete, "trash");
        }
        return v;
    }

    /**
     * The tile is applied only when the first child is a TextView. The row is returned so calls
     * can be chained.
     */
    private static View icon(View row, String tile) {
        if (row instanceof LinearLayout && ((LinearLayout) row).getChildAt(0) instanceof TextView)
            Icons.tile((TextView) ((LinearLayout) row).getChildAt(0), tile);
        return row;
    }

    /**
     * Recurses into every child, so nested controls are disabled along with the row.
     */
    private static void setEnabledDeep(View v, boolean on) {
        v.setEnabled(on);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setEnabledDeep(((ViewGroup) v).getChildAt(i), on);
    }

    /**
     * A misplaced mod gets only the warning. Otherwise each kind present adds one entry, with one
     * entry per DLC id. For example, romfs plus cheats joins "Files" and "Cheats". A mod with none
     * of them reads "Empty".
     */
    private static CharSequence what(ModStore.Mod mod) {
        if (mod.misplaced()) return "Added where the game cannot read it. Delete it and add the mod's download again";
        List<CharSequence> kinds = new ArrayList<>();
        if (mod.hasRomfs()) kinds.add("Files");
        for (int id : mod.addOns()) kinds.add("DLC " + id + " files");
        if (mod.hasSdcard()) kinds.add("SD card files");
        if (mod.hasCheats()) kinds.add("Cheats");
        if (mod.hasCode()) kinds.add("Code: needs a build with mods");
        return kinds.isEmpty() ? "Empty" : PUi.joined(kinds.toArray(new CharSequence[0]));
    }

    private void setEnabled(ModStore.Mod mod, boolean on, CompoundButton s) {
        // The switch stays disabled until the write has ended and the result is posted back.
        s.setEnabled(false);
        new Thread(() -> {
            String error = null;
            try { ModStore.setEnabled(ModRuntime.modsRoot(home), titleId, mod.dir.getName(), on); }
            catch (IOException e) { error = e.getMessage(); }
            String failure = error;
            MAIN.post(() -> {
                s.setEnabled(true);
                if (failure != null) Feel.refused(activity);
                if (failure != null) Toast.makeText(activity, "Could not turn " + mod.name + (on ? " on: " : " off: ") + failure,
                        Toast.LENGTH_LONG).show();
                else if (!mod.hasCode()) Toast.makeText(activity, mod.name + (on ? " is on" : " is off") + " from the game's next start.",
                        Toast.LENGTH_SHORT).show();
                // Only code mods change the variant, so they clear the old failures and rerun
                // autoBuild. Other mods show the next-start toast and redraw.
                if (failure == null && mod.hasCode()) { forget(titleId); autoBuild(); }
                else renderCurrent();
            });
        }, "peanuts-mod-toggle").start();
    }

    private void orderSheet() {
        // The chevrons swap entries of this list in place. onOpen keeps the order as it was when
        // the sheet opened. Cancel drops the swaps, and Save writes only when the folder order
        // differs.
        List<ModStore.Mod> order = ModRuntime.mods(home, titleId);
        List<String> onOpen = folders(order);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        PUi.add(content, PUi.body(activity, "When two mods that are on have the same file, the one higher in the list wins."), 0);
        LinearLayout rows = PUi.listCard(activity);
        PUi.add(content, rows, 10);
        orderRows(rows, order, -1, 0);
        PUi.sheet(activity, "Order of the mods", content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", Feel.confirm((dialog, item) -> {
                    if (!folders(order).equals(onOpen)) setOrder(folders(order));
                }))
                .show();
    }

    private static List<String> folders(List<ModStore.Mod> mods) {
        List<String> names = new ArrayList<>();
        for (ModStore.Mod m : mods) names.add(m.dir.getName());
        return names;
    }

    /**
     * Redraws every row after each swap. moved is the new index of the swapped row and Dir is the
     * direction it moved. Focus goes to that row's chevron in the same direction when that chevron
     * is enabled, and otherwise to its other one. Example with three rows: moving row 1 down swaps
     * 1 and 2, and since row 2 cannot move down, focus lands on its up chevron.
     */
    private void orderRows(LinearLayout list, List<ModStore.Mod> order, int moved, int Dir) {
        list.removeAllViews();
        View focused = null;
        for (int i = 0; i < order.size(); i++) {
            ModStore.Mod mod = order.get(i);
            PUi.Setting row = new PUi.Setting(activity, mod.hasCode() ? "⚙️" : "🧩",
                    mod.name, null).value(mod.enabled ? what(mod) : "Off");
            Icons.tile((TextView) row.view.getChildAt(0), mod.hasCode() ? "build" : "mods");
            row.view.setClickable(false);
            row.view.setFocusable(false);
            for (int d = -1; d <= 1; d += 2) {
                // Copies taken per pass, because the click lambda needs effectively final values.
                int from = i, to = i + d, dir = d;
                View chevron = PUi.iconButton(activity, R.drawable.ic_chevron,
                        (d < 0 ? "Move up " : "Move down ") + mod.name, PUi.Kind.QUIET,
                        Feel.button(x -> { Collections.swap(order, from, to); orderRows(list, order, to, dir); }));
                // The one chevron drawable is turned -90° for up and 90° for down.
                chevron.setRotation(90f * d);
                // The first row cannot move up and the last cannot move down, so those chevrons
                // stay disabled.
                boolean allowed = to >= 0 && to < order.size();
                chevron.setEnabled(allowed);
                chevron.setAlpha(allowed ? 1f : .4f);
                row.view.addView(chevron);
                if (i == moved && allowed && (focused == null || d == Dir)) focused = chevron;
            }
            list.addView(row.view);
        }
        // Focus is moved only outside touch mode, where it matters for key navigation.
        if (focused != null && !list.isInTouchMode()) focused.requestFocus();
    }

    /**
     * Saves the order on a worker thread and compares the variant id of the enabled code mods
     * before and after. When the id changes, the old failures are dropped and autoBuild runs.
     * Otherwise the change is reported as applying from the next start.
     */
    private void setOrder(List<String> names) {
        new Thread(() -> {
            String before = ModStore.variantId(titleId, ModStore.enabledCodeMods(ModRuntime.mods(home, titleId)));
            String error = null;
            try { ModStore.setOrder(ModRuntime.modsRoot(home), titleId, names); }
            catch (IOException e) { error = e.getMessage(); }
            String after = ModStore.variantId(titleId, ModStore.enabledCodeMods(ModRuntime.mods(home, titleId)));
            boolean stale = !Objects.equals(before, after);
            String failure = error;
            MAIN.post(() -> {
                if (failure != null) Feel.refused(activity);
                if (failure != null) Toast.makeText(activity, "Could not save the order: " + failure, Toast.LENGTH_LONG).show();
                else if (!stale) Toast.makeText(activity, "The new order applies from the game's next start.",
                        Toast.LENGTH_SHORT).show();
                if (stale) { forget(titleId); autoBuild(); }
                else renderCurrent();
            });
        }, "peanuts-mod-order").start();
    }

    private void confirmDelete(ModStore.Mod mod) {
        new AlertDialog.Builder(activity)
                .setTitle("Delete this mod?")
                .setMessage(mod.name + " and its files are deleted from this device"
                        + (mod.hasCode() ? ", and the builds with mods made with it" : "")
                        + ". The game and its saves are not changed.")
                .setPositiveButton("Delete", Feel.confirm((dialog, w) -> startDelete(mod)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void startDelete(ModStore.Mod mod) {
        // Refused without a message while any delete or install runs. The row's delete button is
        // disabled in that state anyway.
        if (deleteTitle != null || importTitle != null) return;
        boolean modded = mod.hasCode();
        // A code mod cannot be deleted while its title is building, because the running build uses
        // its variant.
        if (modded && titleId.equals(buildTitle)) {
            message("Delete this mod",
                    gameName + " is being built with its mods now. Delete " + mod.name
                    + " when the build has ended.");
            return;
        }
        deleteTitle = titleId;
        deleteName = mod.name;
        deleteText = "Counting its files…"; deletePct = -1;
        renderCurrent();
        File root = ModRuntime.modsRoot(home);
        File homeDir = home;
        // Copies for the worker thread. modded_ holds the title id only for a code mod, and later
        // steps test it for null.
        String id = titleId, modded_ = modded ? titleId : null, folder = mod.dir.getName(), name = mod.name;
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            String error;
            try {
                ModStore.remove(root, id, folder, (now, total) -> {
                    // Example: 50 of 200 counted gives 25. A total of 0 gives -1, which is shown
                    // as still counting.
                    int pct = total > 0 ? (int) (now * 100 / total) : -1;
                    // A post is made only when the percentage differs from the last value posted.
                    if (pct == deletePct) return;
                    MAIN.post(() -> {
                        deletePct = pct;
                        deleteText = pct < 0 ? "Counting its files…" : pct + " %.";
                        renderCurrent();
                    });
                });
                error = null;
            }
            catch (IOException e) { error = e.getMessage(); }
            // Runs even after a failed remove, so builds whose mods are gone are cleared either
            // way.
            if (modded_ != null) sweepVariants(app, modded_, homeDir);
            String failure = error;
            MAIN.post(() -> {
                deleteTitle = null; deleteName = null; deleteText = null; deletePct = -1;
                // Forgetting the home lets the next render sweep what the failed delete left
                // behind.
                if (failure != null) SWEPT.remove(homeDir.getPath());
                if (failure != null) Log.w("peanuts", "mods: delete of " + name + ": " + failure);
                // The failure is shown on the section on screen, which may differ from the one
                // that started the delete.
                if (current != null && failure != null) Feel.refused(current.activity);
                if (current != null && failure != null) {
                    current.message("Delete failed", name + ": " + failure
                            + "\n\nWhat is left of it is removed the next time this page is opened.");
                }
                if (modded_ != null) forget(id);
                // A deleted code mod changes the variant, so autoBuild runs on the section that
                // started the delete.
                if (modded_ != null) autoBuild();
                else renderCurrent();
                if (failure == null && listChanged != null) listChanged.run();
                // Lets a build that waited for this delete start now.
                poll();
            });
        }, "peanuts-mod-delete").start();
    }

    /**
     * Keeps only the variants still reachable from the remaining mods, in both the app's packs
     * folder and the build game folder. Packs live in external files when those exist and in
     * internal files otherwise. Runtime failures are only logged.
     */
    private static void sweepVariants(Context app, String titleId, File home) {
        try {
            File root = ModRuntime.modsRoot(home);
            if (!root.isDirectory()) return;
            List<ModStore.Mod> mods = ModRuntime.mods(home, titleId);
            Set<String> alive = ModStore.reachableVariantIds(titleId, mods);
            File external = app.getExternalFilesDir(null);
            File packs = new File(external != null ? external : app.getFilesDir(), "packs");
            int gone = ModdedBuild.sweepVariants(titleId, alive, packs, PeanutsPrefs.buildGameDir(app, titleId), home);
            if (gone > 0) Log.i("peanuts", "mods: " + titleId + ": " + gone + " build(s) with mods of a deleted mod removed");
        } catch (RuntimeException e) {
            Log.w("peanuts", "mods: removing the builds of a deleted mod: " + e);
        }
    }

    /**
     * False only when view() was called with install=false.
     */
    private boolean ownInstall = true;

    private void install() {
        // The picker result comes back through pickedFolder or pickedZip, which take their section
        // from pickFor.
        pickFor = this;
        ModImportUi.pick(activity, titleId,
                () -> ModImportUi.pickFolder(activity, 69), () -> ModImportUi.pickZip(activity, 70));
    }

    private ModPort.GameFiles gameFiles() {
        File dump = game, pack = this.pack;
        // Returns null unless both the dump and the normal pack are known. Otherwise the lambda
        // reads a game file from them.
        return dump != null && pack != null ? filePath -> GameFilesBridge.romfsFile(dump, pack, filePath) : null;
    }

    /**
     * Imports into the owner's mods root. Progress updates the status row, and completion goes to
     * importDone. Nothing happens when startImport refuses.
     */
    public static void pickedFolder(Activity activity, Uri root) {
        ModsSection owner = startImport();
        if (owner == null) return;
        ModImportUi.importFolder(activity, root, ModRuntime.modsRoot(owner.home), owner.titleId, null,
                ModdedBuild.buildIds(owner.pack), owner.gameFiles(), ModsSection::importProgress,
                (ok, text) -> importDone(activity, owner, ok, text));
    }

    public static void pickedZip(Activity activity, Uri zip, String name) {
        ModsSection owner = startImport();
        if (owner == null) return;
        ModImportUi.importZip(activity, zip, ModRuntime.modsRoot(owner.home), owner.titleId,
                name, ModdedBuild.buildIds(owner.pack), owner.gameFiles(), ModsSection::importProgress,
                (ok, text) -> importDone(activity, owner, ok, text));
    }

    /**
     * Takes pickFor once. It returns null when none is set, the section has no home, or an install
     * already runs. On success it sets the install state and redraws before the copy starts.
     */
    private static ModsSection startImport() {
        ModsSection owner = pickFor;
        pickFor = null;
        if (owner == null || owner.home == null || importTitle != null) return null;
        importTitle = owner.titleId;
        importText = "Starting…";
        renderCurrent();
        return owner;
    }

    private static void importProgress(long copied, long total, String message) {
        // Example: 30 of 120 gives "25 %" joined with the message. With no total, only the message
        // shows.
        importText = total > 0 ? PUi.joined((copied * 100 / total) + " %", message) : message;
        renderCurrent();
    }

    /**
     * Clears the install state before anything else so other actions are free again. The result
     * dialog opens only while the activity is alive. On success its OK runs ModShadersUi.before,
     * and the failure records of the title are dropped before autoBuild.
     */
    private static void importDone(Activity activity, ModsSection owner, boolean ok, String message) {
        importTitle = null;
        importText = null;
        if (ok) Feel.accepted(activity);
        else Feel.refused(activity);
        if (!activity.isFinishing() && !activity.isDestroyed())
            new AlertDialog.Builder(activity).setTitle("Install mod").setMessage(message)
                    .setPositiveButton("OK", ok ? (d, w) -> ModShadersUi.before(activity,
                            owner.titleId, owner.pack, owner.home, false, null) : null).show();
        if (ok) { forget(owner.titleId); owner.autoBuild(); }
        else renderCurrent();
        // Lets a build that waited for this install start now.
        poll();
        if (ok && listChanged != null) listChanged.run();
    }

    /**
     * Set once per process, on the first section that has a mod with a kit receipt or a
     * convertible mod.
     */
    private static boolean kitsChecked;

    /**
     * Returns early when kits are not allowed, may not be downloaded, or no mod relates to a kit.
     * The refresh runs on a worker thread and redraws only when it returns true.
     */
    private void checkKits() {
        if (kitsChecked || home == null) return;
        if (!Kits.allowed(activity) || !KitsAhead.mayDownload(activity)) return;
        boolean any = false;
        for (ModStore.Mod mod : ModRuntime.mods(home, titleId))
            any |= PortInstall.receipt(mod.dir) != null
                    || ModKitUi.convertible(activity, titleId, mod) != null;
        if (!any) return;
        kitsChecked = true;
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            if (ModKits.refresh(app, msg -> Log.i("peanuts", msg))) {
                MAIN.post(ModsSection::renderCurrent);
            }
        }, "peanuts-mod-kits").start();
    }

    private void changeKit(ModStore.Mod mod, ModKits.Kit kit) {
        Context app = activity.getApplicationContext();
        ModPort.GameFiles files = gameFiles();
        // No sheet is shown. The status row reports progress, and the returned text becomes the
        // result dialog's message.
        work(mod, "Changing " + mod.name, "To version " + kit.version + ". Until that is done, the mod stays as it is.",
                false, progress -> {
            ModKits.apply(app, mod.dir, kit, files, () -> ReuseCheck.gameRunning(app), msg -> Log.w("peanuts", msg));
            return mod.name + " has mod kit " + kit.version + " now, from the game's next start.";
        });
    }

    /**
     * Offers at most one conversion per call: the first enabled convertible mod not offered before
     * in this process. Nothing is offered while an install or delete runs.
     */
    private void offerConvert() {
        if (home == null || importTitle != null || deleteTitle != null) return;
        for (ModStore.Mod mod : ModRuntime.mods(home, titleId)) {
            if (!mod.enabled) continue;
            ModKits.Mod kits = ModKitUi.convertible(activity, titleId, mod);
            if (kits == null || !OFFERED.add(mod.dir.getPath())) continue;
            askConvert(mod, kits, null);
            return;
        }
    }

    /**
     * The section built here is never attached, so current is unchanged. Only enabled code mods
     * are checked. It returns true once a dialog is shown, and that dialog's neutral button runs
     * otherwise.
     */
    public static boolean convertAsk(Activity activity, String titleId, String name, String dump, String pack, Runnable otherwise) {
        ModsSection ms = new ModsSection(activity, new SectionUi(activity), titleId, name, dump, pack);
        if (ms.home == null) return false;
        for (ModStore.Mod mod : ModStore.enabledCodeMods(ModRuntime.mods(ms.home, titleId))) {
            ModKits.Mod kits = ModKitUi.convertible(activity, titleId, mod);
            if (kits != null) { ms.askConvert(mod, kits, otherwise); return true; }
        }
        return false;
    }

    private void askConvert(ModStore.Mod mod, ModKits.Mod kits, Runnable play) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("Convert " + kits.name)
                .setMessage(kits.name + " was made for another version of " + gameName
                        + ", so it cannot run as it is. Its mod kit converts it on this device in about a minute,"
                        + " and you do not add it again. Its files stay on this device."
                        + " Its own code goes, it cannot run here.")
                .setPositiveButton("Convert", Feel.confirm((d, w) -> convert(mod, kits)))
                .setNegativeButton("Not now", null);
        // The neutral button exists only when a play action was given.
        if (play != null) b.setNeutralButton("Play without mods", (d, w) -> play.run());
        b.show();
    }

    /**
     * Runs with a blocking sheet. The port is fetched with progress shown in both the sheet and
     * the row, and the mod is then converted in place. Builds with mods that no longer follow from
     * the mods are removed afterwards.
     */
    private void convert(ModStore.Mod mod, ModKits.Mod kits) {
        Context app = activity.getApplicationContext();
        ModPort.GameFiles files = gameFiles();
        work(mod, "Converting " + kits.name,
                "Until that is done, the mod stays as it is.", true, progress -> {
            ModPort port = ModKitGet.port(activity, kits, progress);
            progress.accept("Converting with mod kit " + port.version + ". Until that is done, the mod stays as it is.");
            PortInstall.convert(mod.dir, titleId.toUpperCase(Locale.ROOT), port, files, () -> ReuseCheck.gameRunning(app));
            sweepVariants(app, titleId, home);
            return kits.name + " is converted with mod kit " + port.version
                    + (mod.enabled ? ", and on from the game's next start." : ". Turn it on to play with it.");
        });
    }

    /**
     * Work run on the worker thread of work(). It returns the success message and reports progress
     * text that is posted to the main thread.
     */
    private interface Change {
        String run(Consumer<String> progress) throws IOException;
    }

    /** Merges converted copies of the same mod; true when something was merged or a merge failed. */
    private static boolean mergeCopies(Context app, File root, String titleId) {
        // changed also turns true when a merge fails, so the caller redraws in both cases. A
        // failure for one mod does not stop the loop.
        boolean changed = false;
        for (ModKits.Mod mod : ModKits.mods(app, titleId)) {
            try {
                PortInstall.Merged done = PortInstall.merge(root, titleId, mod.port, mod.name, mod::is, null, new PortInstall.Merged());
                if (!done.gone.isEmpty()) {
                    Log.i("peanuts", "mods: " + mod.name + ": " + done.gone + " merged into " + done.keep);
                    changed = true;
                }
            } catch (IOException | RuntimeException e) {
                Log.w("peanuts", "mods: " + mod.name + ": copies not merged: " + e);
                changed = true;
            }
        }
        return changed;
    }

    private void askAgain(ModKits.Mod kits) {
        new AlertDialog.Builder(activity)
                .setTitle("Add " + kits.name + " again")
                .setMessage("This " + kits.name + " was converted by an earlier Peanuts Native, or copied without its record," +
                        " so its mod kit cannot update it. Add the download from the mod's own site once more," +
                        " its zip or the folder it unpacks to, not a converted copy. The new one takes its place," +
                        " with the same switch and place in the order.")
                .setPositiveButton("Add again", Feel.confirm((d, w) -> {
                    // The section without its own Install button adds the mod again through
                    // CheatImportUi.
                    if (ownInstall) install();
                    else CheatImportUi.add(activity, titleId);
                }))
                .setNegativeButton("Not now", null).show();
    }

    /**
     * Refused with a dialog while an install or delete runs, while a game runs, or while a code
     * mod's title is building. It borrows the install state so the rest of the page stays locked.
     * When a sheet is used, it cannot be cancelled and is dismissed at the end.
     */
    private void work(ModStore.Mod mod, String title, String status, boolean withSheet, Change change) {
        if (importTitle != null || deleteTitle != null) {
            message("Wait a moment", "A mod is being installed, changed or deleted now. Try again when that has ended.");
            return;
        }
        if (ReuseCheck.gameRunning(activity.getApplicationContext())) {
            Feel.refused(activity);
            message("Close the game first", "A game is running. The mod can change when it is closed.");
            return;
        }
        if (mod.hasCode() && titleId.equals(buildTitle)) {
            message("Wait for the build",
                    gameName + " is being built with its mods now. The mod can change when that has ended.");
            return;
        }
        importTitle = titleId;
        changeName = title;
        importText = status;
        TextView text = PUi.body(activity, status);
        // A one-element array, so the worker thread's lambda can reach the dialog created here.
        AlertDialog[] dialog = new AlertDialog[1];
        if (withSheet) {
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            PUi.add(content, text, 0);
            ProgressBar bar = PUi.progress(activity);
            bar.setIndeterminate(true);
            PUi.add(content, bar, 14, PUi.fill());
            dialog[0] = PUi.sheet(activity, title, content).setCancelable(false).show();
        }
        renderCurrent();
        new Thread(() -> {
            String done = null, failure = null;
            // Each progress message is posted to the main thread, where it updates the sheet text,
            // the status row and the page.
            try { done = change.run(msg -> MAIN.post(() -> { importText = msg; text.setText(msg); renderCurrent(); })); }
            catch (ModKitGet.NoKit e) { failure = e.getMessage(); }
            catch (IOException | RuntimeException | OutOfMemoryError e) {
                Log.w("peanuts", "mods: " + title, e);
                // An IOException with a message uses that message, and any other failure gets a
                // generic text. A missing period is added. Example: "disk full" becomes "disk
                // full." followed by the pending or unchanged tail.
                String reason = e instanceof IOException && e.getMessage() != null ? e.getMessage()
                        : "The files of this version could not be made.";
                failure = (reason.endsWith(".") ? reason : reason + ".")
                        + (PortInstall.pending(mod.dir) ? " The change goes on the next time this page opens."
                                : " The mod stays as it was.");
            }
            String message = failure != null ? failure : done;
            String error = failure;
            MAIN.post(() -> {
                importTitle = null; importText = null; changeName = null;
                // A RuntimeException from dismiss is ignored, so the rest of this callback still
                // runs.
                try { if (dialog[0] != null) dialog[0].dismiss(); } catch (RuntimeException ignored) {}
                // The result goes to the section on screen, otherwise to the starting activity
                // only when a sheet was shown, otherwise nowhere.
                Activity owner = current != null ? current.activity : withSheet ? activity : null;
                if (owner != null) {
                    if (error == null) Feel.done(owner); else Feel.refused(owner);
                }
                if (owner != null && !owner.isFinishing() && !owner.isDestroyed())
                    new AlertDialog.Builder(owner).setTitle(error != null ? "Not changed" : mod.name)
                            .setMessage(message)
                            .setPositiveButton("OK", error == null ? (d, w) -> ModShadersUi.before(owner,
                                    titleId, pack, home, false, null) : null)
                            .show();
                // A successful change to a code mod clears the old failures and reruns autoBuild.
                // Other outcomes only redraw.
                if (error == null && mod.hasCode()) { forget(titleId); autoBuild(); }
                else renderCurrent();
                if (error == null && listChanged != null) listChanged.run();
                // Lets a build that waited for this change start now.
                poll();
            });
        }, "peanuts-mod-kit").start();
    }

    /**
     * A non-null stopTitle means no build. An empty stopTitle means a mod still needs conversion,
     * and nothing is shown. id, pack and problem are set only when stopTitle is null, while
     * warning and plan may be set before a later stop.
     */
    private static final class Variant {
        String stopTitle, stopText, warning;
        ModBuild.Plan plan;
        String id;
        File pack;
        String problem;
    }

    /**
     * Checks in order that the normal modules can be read, that no enabled code mod awaits
     * conversion, that the plan is not refused, and that a variant id and something to build
     * exist. Only then are the variant pack and its problem filled in.
     */
    private Variant variant(List<ModStore.Mod> mods) {
        Variant v = new Variant();
        List<String> modules = ModdedBuild.normalModules(pack);
        if (modules == null) {
            v.stopTitle = "Cannot build with mods";
            v.stopText = "The game's build cannot be read: "
                    + new File(pack, "pack.tsv") + " is missing or has no modules row."
                    + " Leave this page and open it again; if it still says so, build the game again"
                    + " (its mods are then built by themselves).";
            return v;
        }
        List<ModStore.Mod> chosen = ModStore.enabledCodeMods(mods);
        for (ModStore.Mod mod : chosen) {
            if (ModKitUi.convertible(activity, titleId, mod) != null) {
                v.stopTitle = "";
                return v;
            }
        }
        v.plan = ModBuild.compose(modules, chosen, true);
        if (v.plan.refusal != null) {
            v.stopTitle = "Cannot build with these mods";
            v.stopText = v.plan.refusal;
            return v;
        }
        v.warning = ModdedBuild.exlaunchWarning(modules, v.plan);
        v.id = ModStore.variantId(titleId, chosen);
        // && binds tighter than ||, so this stops when the id is null or the plan has no source,
        // no patch sets and no nros.
        if (v.id == null || v.plan.source.isEmpty() && v.plan.patchSets.isEmpty() && v.plan.nros.isEmpty()) {
            v.stopTitle = "Nothing to build";
            v.stopText = "The code mods that are on have no module (main, subsdk…) and no patch"
                    + " (.ips, .ips32 or .pchtxt) in them. Turn them off, or install them again.";
            return v;
        }
        v.pack = AppStorage.pack(activity, v.id);
        v.problem = variantProblem(activity, titleId, pack, v.pack);
        return v;
    }

    /**
     * The note follows the first case that holds: this variant building, waiting, another build
     * running, a failure, ready, or needing a rebuild. A plain first build is the last case, where
     * problem is exactly "not built".
     */
    private void buildRows(List<ModStore.Mod> mods) {
        Variant v = variant(mods);
        String warning = v.warning;
        String stopTitle = v.stopTitle, stopText = v.stopText;
        // stale here means never built. That case gets the "Build with mods" label, and a ready
        // variant makes the button quiet.
        boolean ready = v.problem == null, stale = "not built".equals(v.problem);
        if (warning != null) {
            explain("⚠️", "A hook module: it changes the game's code while the game runs", warning);
        }
        if (stopTitle != null) {
            // An empty stopTitle shows nothing, because the convert offer covers that case.
            if (stopTitle.isEmpty()) return;
            explain("⚠️", stopTitle, stopText);
            return;
        }
        String id = v.id;
        File variant = v.pack;

        boolean hereRunning = titleId.equals(buildTitle) && id.equals(buildVariant);
        // True for any running build. The check for this variant comes first, so this case only
        // catches other builds.
        boolean otherRunning = buildTitle != null;
        boolean hereWaiting = waiting != null && titleId.equals(waiting.titleId)
                && id.equals(waitingVariant);
        String failed = FAILED.get(id);
        String note;
        if (hereRunning) note = "Building: " + buildText;
        else if (hereWaiting) note = "Waiting: starts when the "
                + (importTitle != null ? "install" : deleteTitle != null ? "delete" : "build")
                + " that is running finishes.";
        else if (otherRunning) note = "Another game is being built with mods. Wait for it to finish.";
        else if (failed != null) note = "Failed: " + failed;
        else if (ready) note = "Ready. Play starts the game with its code mods.";
        else if (!stale) note = "The build with mods must be made again: " + v.problem
                    + ". Until then Play waits for it.";
        else note = "Code mods need a build of their own: until it is made, Play waits for it."
                + " The normal build is kept as it is.";

        // The row opens the failure text only when a failure is shown, meaning nothing is running
        // or waiting here.
        body.addView(ui.setting("🔨", "Build with mods", note,
                        failed != null && !hereRunning && !hereWaiting
                                ? s -> message("Build with mods failed", failed) : null),
                SectionUi.lp(0, 0));
        // No button while this variant builds. The button is disabled during any build, install or
        // delete.
        if (!hereRunning) {
            LinearLayout actions = SectionUi.buttons(activity);
            SectionUi.add(actions, ui.button(!stale ? "Rebuild with mods" : "Build with mods",
                            ready ? "QUIET" : "PRIMARY", Feel.heavy(v2 -> startBuild(id, variant, v.plan))),
                    !otherRunning && deleteTitle == null && importTitle == null);
            body.addView(actions, SectionUi.lp(0, 0));
        }
    }

    private void explain(String graphic, String title, String message) {
        // A tap repeats the row's text in a dialog, because the row itself may cut it short.
        body.addView(ui.setting(graphic, title, message, text -> message(title, message)),
                SectionUi.lp(0, 0));
    }

    private void message(String title, String text) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton("OK", null).show();
    }

    /**
     * The pack parameter is the variant pack to build into, and this.pack is the normal pack it
     * starts from. Any wait for this title is dropped, the old failure of the variant is cleared,
     * and the shared build state plus its start time are set before the pipeline starts.
     */
    private void startBuild(String id, File pack, ModBuild.Plan plan) {
        if (waiting != null && waiting.titleId.equals(titleId)) { waiting = null; waitingVariant = null; }
        ModBuildRequest job = new ModBuildRequest();
        job.titleId = titleId;
        job.name = gameName;
        job.dump = game;
        job.normalPack = this.pack;
        job.variantId = id;
        job.workDir = ModdedBuild.workDir(home, id);
        job.packDir = pack;
        job.modArgs = ModdedBuild.rewriteArgvJoined(plan);
        FAILED.remove(id);
        buildTitle = titleId;
        buildVariant = id;
        buildText = "starting…";
        buildSince = SystemClock.elapsedRealtime();
        buildPct = 0;
        String name = gameName, title = titleId;
        File normal = this.pack;
        Activity app = activity;
        ModBuildPipeline.start(activity, job, new BuildListener() {
            @Override
            public void progress(String step, int percent, String message) {
                buildText = message + " (" + percent + " %)";
                buildPct = percent;
                renderCurrent();
            }

            @Override
            public void done(boolean ok, String message, String error) {
                // Clears the build state first, so busy() and the chips see the build as ended.
                buildTitle = null;
                buildVariant = null;
                buildText = null;
                buildPct = -1;
                if (!ok) FAILED.put(id, message);
                // A finished build is checked again, and a variant packToPlay would reject is
                // recorded as a failure.
                String bad = ok ? variantProblem(app, title, normal, pack) : null;
                if (bad != null) FAILED.put(id, "The build ended, but " + bad + ".");
                if (ok) Feel.done(app);
                else if (!"cancelled".equals(error)) Feel.refused(app);
                Toast.makeText(app.getApplicationContext(),
                         ok ? name + " with mods is ready."
                             : "Build with mods failed: " + message,
                         Toast.LENGTH_LONG).show();
                renderCurrent();
                // Lets a build that waited for this one start now.
                poll();
            }
        });
        renderCurrent();
    }
}
