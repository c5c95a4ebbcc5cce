package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dev.peanuts.GameReturn;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.Screens;
import dev.peanuts.build.BuildLog;
import dev.peanuts.build.BuildLogShare;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.Kits;
import dev.peanuts.build.ReuseCheck;
import dev.peanuts.build.ShaderUpgradeUi;
import dev.peanuts.ctl.Ctl;
import dev.peanuts.folders.FolderList;
import dev.peanuts.launch.FrontendFolder;
import dev.peanuts.launch.GameShortcuts;
import dev.peanuts.launch.PlayTime;
import dev.peanuts.launch.RecentGames;
import dev.peanuts.settings.ModsSection;
import dev.peanuts.ui.BottomScreen;
import dev.peanuts.ui.BuildLogUi;
import dev.peanuts.ui.BuildsPage;
import dev.peanuts.ui.DriverActivity;
import dev.peanuts.ui.FontGate;
import dev.peanuts.ui.LayoutChoice;
import dev.peanuts.ui.Library;
import dev.peanuts.ui.LibrarySettings;
import dev.peanuts.ui.LogChoice;
import dev.peanuts.ui.PagePlace;
import dev.peanuts.ui.Popups;
import dev.peanuts.ui.SettingsPage;
import dev.peanuts.users.UsersPage;
import dev.peanuts.users.WhoPlaysActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The launcher: the home (the library, or the setup guide), Settings, a game's page and the
 * Advanced panel, all drawn in one scrolling column. Pickers answer here and are handed to the
 * part that asked, by request code.
 */
public class MainActivity extends Activity {

    private static final String TAG = "peanuts";

    private FrameLayout root;
    private LinearLayout column;
    /** The home's column; Settings and a game's page lay on a page of their own over it. */
    private LinearLayout home;
    /** Whether the page over the home is a game's. */
    private boolean overGame;
    /** Where the home draws: the library, the setup guide or the builds page. */
    private LinearLayout holder;
    private boolean drawnWithAccess;

    // Read by reflection (GamePagePort, ctl/Up): keep their names.
    private boolean resumed;
    private boolean advancedOpen;
    private Game settingsGame;
    private boolean settingsPage;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Before any profile is read: the fetched kit index overlays the baked one.
        Kits.attach(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        BananaBackgroundView back = new BananaBackgroundView(this);
        back.setOnPop(() -> Prefs.addBananaPopped(this));
        root.addView(back, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        column = home = Ui.page(this, root, 760);
        Game.collapse(this);
        build();
        PagePlace.restore(saved, (ScrollView) column.getParent());
        Intent start = getIntent();
        boolean backToGame = GameReturn.back(this, start);
        if (!backToGame) WhoPlaysActivity.appOpened(this, start);
        BottomScreen.home(this, () -> page(true));
        BottomScreen.onPop(this, () -> Prefs.addBananaPopped(this));
        FrontendFolder.watch(this);
        RecentGames.refresh(this);
        Updater.onStart(this);
        LayoutChoice.offer(this);
        LibrarySettings.addMissingFonts(this);
        if (!backToGame) fromIntent(start);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (GameReturn.back(this, intent)) return;
        fromIntent(intent);
    }

    /** What a start asks for: the builds page, a game from a frontend, a pack or a driver. */
    private void fromIntent(Intent intent) {
        if (intent == null) return;
        BuildsPage.fromIntent(this, intent);
        String frontendGame = intent.getStringExtra("frontend_game");
        if (frontendGame != null) {
            intent.removeExtra("frontend_game");
            try {
                String titleId = Pack.playableIdOf(new File(frontendGame));
                dev.peanuts.ui.GameSheet.open(this, titleId);
            } catch (IOException e) {
                error(e.getMessage());
            }
        }
        PackUi.fromIntent(this, intent);
        GpuDriver.fromIntent(this, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The home's place; while a page covers it, the place it had then.
        PagePlace.save(out, (ScrollView) column.getParent(), settingsGame != null || settingsPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        onResumeViews();
        // Commands over adb wait for this screen; it comes in front again rather than anew.
        Ctl.attach(this);
        ExitWatch.resume(this);
        Updater.resume(this);
        // Waiting builds go on, a held queue follows the packer, and a due reuse check starts.
        BuildPipeline.resume(this);
        BuildPipeline.followPacker(this);
        ReuseCheck.startAny(this);
        // Back from a game: what this session played, once.
        String played = PlayTime.sessionNote(this);
        if (played != null) Popups.info(this, played, "playtime");
    }

    @Override
    protected void onStart() {
        super.onStart();
        BuildPipeline.front(true);
    }

    @Override
    protected void onStop() {
        BuildPipeline.front(false);
        super.onStop();
    }

    @Override
    protected void onPause() {
        resumed = false;
        ExitWatch.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Library.gone(this);
        Ondevice.gone(this);
        super.onDestroy();
    }

    /** The page's views, told that the app is in front again. */
    private void onResumeViews() {
        if (advancedOpen || settingsGame != null) return;
        if (settingsPage) LibrarySettings.resume(this);
        // All files access may have been given meanwhile: the banner goes.
        else if (drawnWithAccess != Environment.isExternalStorageManager()) build();
    }

    // ---- pages ----

    /** Home (false) or Settings (true). */
    private void page(boolean settings) {
        settingsPage = settings;
        settingsGame = null;
        if (!settings) BottomScreen.home(this, () -> page(true));
        build();
        top();
    }

    /** Draws the page that is open. */
    private void build() {
        // The page over the home goes once it is left, and with it what SettingsPage or GamePage
        // laid beside it.
        if (column != home && (overGame != (settingsGame != null) || settingsGame == null && !settingsPage)) {
            root.removeView((View) column.getParent().getParent());
            column = home;
        }
        column.removeAllViews();
        overGame = settingsGame != null;
        if (settingsGame != null) {
            Game g = settingsGame;
            // GamePage lays a wide screen's side panel beside the page's column, as SettingsPage does.
            ownPage();
            GameSettings.build(this, column, g, () -> gameSettingsAgainFor(g.titleId), this::closeGame);
        } else if (settingsPage) {
            settings();
        } else {
            holder = new LinearLayout(this);
            holder.setOrientation(LinearLayout.VERTICAL);
            drawnWithAccess = Environment.isExternalStorageManager();
            if (!drawnWithAccess) column.addView(accessBanner());
            column.addView(Ondevice.card(this));
            column.addView(holder);
            if (!BuildsPage.lay(this, holder)) Library.show(this, holder, () -> page(true));
        }
        Ctl.screen();
    }

    private void top() {
        View scroll = (View) column.getParent();
        if (scroll instanceof ScrollView) ((ScrollView) scroll).scrollTo(0, 0);
    }

    /** Draws the open page again where it is. */
    void refresh() {
        int y = column.getParent() instanceof ScrollView ? ((ScrollView) column.getParent()).getScrollY() : 0;
        build();
        if (column.getParent() instanceof ScrollView) {
            ScrollView s = (ScrollView) column.getParent();
            s.post(() -> s.scrollTo(0, y));
        }
    }

    /**
     * SettingsPage lays a wide screen's sidebar, and GamePage its side panel, beside the page's own
     * column, the ScrollView's child in a FrameLayout, and that column leaves the window with the page.
     */
    private void ownPage() {
        if (column == home) {
            FrameLayout page = new FrameLayout(this);
            root.addView(page);
            column = Ui.page(this, page, 760);
            page.requestApplyInsets();
        }
        // Laid again: the sidebar or panel of the last lay, between the ScrollView and the scrim, goes.
        FrameLayout page = (FrameLayout) column.getParent().getParent();
        if (page.getChildCount() > 2) page.removeViewAt(1);
    }

    private View accessBanner() {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.body(this, "Allow all files access, so the app can read your games where they are."));
        Ui.add(card, Ui.button(this, "Allow", Ui.Kind.PRIMARY, v -> needAccess()), 10, Ui.wrap());
        LinearLayout.LayoutParams lp = Ui.fill();
        lp.bottomMargin = Ui.dp(this, 12);
        card.setLayoutParams(lp);
        return card;
    }

    /** The Settings page: every section's rows, laid out by SettingsPage. */
    private void settings() {
        ownPage();
        LinearLayout content = column;
        LibrarySettings.add(this, content);
        section(content, "Library",
                row("📁", "Folders", "The pack and save folders of your games", v -> Folders.dialog(this)),
                row("💾", "Storage", "What the app keeps, and what can go", v -> StorageUi.dialog(this)));
        section(content, "Graphics",
                row("🖥️", "GPU driver", null, v -> DriverActivity.open(this)),
                ScreenMode.defaultRow(this).view,
                Profile.anyResolution() ? choice("🖼️", "Resolution", Prefs.WINDOW_NAMES,
                        java.util.Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.window(this)), v -> Prefs.window(this, Prefs.WINDOWS[v])) : null,
                ResScale.defaultRow(this).view,
                choice("🔍", "Upscaler", GameUpscaler.MODES, GameUpscaler.mode(this), v -> GameUpscaler.modeDefault(this, v)),
                choice("🔆", "FSR sharpness", GameUpscaler.SHARP_NAMES, GameUpscaler.sharpIndex(GameUpscaler.sharp(this)),
                        v -> Prefs.of(this).edit().putFloat(GameUpscaler.SHARP, GameUpscaler.SHARPS[v]).apply()),
                choice("📼", "CRT filter", CrtFilter.MODES, CrtFilter.mode(this), v -> CrtFilter.modeDefault(this, v)),
                choice("📉", "Dynamic resolution", Prefs.DRS_NAMES, Prefs.drs(this), v -> Prefs.drsDefault(this, v)),
                choice("⏱️", "Frame rate cap", CAP_NAMES, capIndex(Prefs.fpsCap(this)), v -> Prefs.fpsCap(this, CAPS[v])),
                toggle("🎞️", "Frame generation", Lsfg.on(this), (b, on) -> {
                    Prefs.of(this).edit().putBoolean(Lsfg.PREF, on).apply();
                    Lsfg.pickIfMissing(this);
                }),
                toggle("⚡", "Use fast cores", Prefs.pinThreads(this), (b, on) -> Prefs.pinThreadsDefault(this, on)),
                toggle("📊", "Overlay", Prefs.overlay(this), (b, on) -> Prefs.overlay(this, on)));
        section(content, "Controls",
                choice("🕹️", "Button mapping", PadMapUi.NAMES, java.util.Arrays.asList(PadMapUi.MAPS).indexOf(Prefs.padMap(this)),
                        v -> Prefs.padMapDefault(this, PadMapUi.MAPS[v])),
                choice("👆", "On-screen controls", new String[]{"Off", "While no gamepad is connected", "Always"},
                        TouchControls.mode(this), v -> Prefs.of(this).edit().putInt("touch_mode", v).apply()),
                toggle("👁️", "Show / hide button", TouchControls.hideButton(this),
                        (b, on) -> Prefs.of(this).edit().putBoolean("touch_hide", on).apply()),
                choice("🎮", "Controller: in-game panel", new String[]{"Home, or − and + held", "Home only",
                        "− and + held only", "Neither"}, PadPanel.open(Prefs.panelPad(this)), v -> Prefs.panelPad(this, v)),
                toggle("📳", "Rumble", Prefs.rumble(this), (b, on) -> Prefs.rumbleDefault(this, on)));
        section(content, "Screens",
                toggle("🔄", "Screen rotation", Prefs.rotationAuto(this), (b, on) -> Prefs.rotationAuto(this, on)),
                toggle("☀️", "Keep the screen on while preparing", Prefs.keepScreenPreparing(this),
                        (b, on) -> Prefs.keepScreenPreparing(this, on)),
                toggle("📺", "CRT filter on the bottom screen", CrtFilter.bottom(this),
                        (b, on) -> CrtFilter.bottom(this, on)));
        section(content, "Users",
                row("👤", "Users", UsersUi.summary(this), v -> users()));
        section(content, "Console",
                row("🕒", "Time of day", TimeOfDay.label(this), v -> TimeOfDay.dialog(this, this::refresh)));
        section(content, "Updates",
                row("⬇️", "Check for updates", null, v -> Updater.checkNow(this)));
        section(content, "Help",
                row("✅", "Readiness check", "Whether this phone can run the games",
                        v -> startActivityForResult(new Intent(this, ReadinessActivity.class), ReadinessActivity.REQUEST)),
                row("🧪", "Graphics self-test", null, v -> startActivity(new Intent(this, SelftestActivity.class))),
                row("❓", "Questions and answers", null, v -> openLink(LogDigest.DOCS_BASE)),
                row("📤", "Share log", "The newest log of a game", v -> shareNewestLog()));
        section(content, "Developer",
                row("🛠️", "Advanced", "Switches for testing", v -> openAdvanced(null, null)),
                toggle("🧪", "Tester settings", Prefs.testerRows(this), (b, on) -> Prefs.testerRows(this, on)),
                toggle("🔌", "ADB control (debug)", Prefs.adbControl(this), (b, on) -> Prefs.adbControl(this, on)));
        Ui.add(content, Ui.section(this, "About"), 16).setAccessibilityHeading(true);
        LinearLayout about = Ui.add(content, Ui.card(this), 8);
        about.addView(Ui.small(this, getString(R.string.app_name) + " 0.1.11 (663e598b3c93)"));
        SettingsPage.lay(this, content);
    }

    private void section(LinearLayout content, String heading, View... rows) {
        Ui.add(content, Ui.section(this, heading), 16).setAccessibilityHeading(true);
        LinearLayout card = Ui.add(content, Ui.listCard(this), 8);
        for (View r : rows) if (r != null) card.addView(r);
    }

    private View row(String icon, String title, String value, View.OnClickListener click) {
        return new Ui.Setting(this, icon, title, click).value(value).chevron(this).view;
    }

    /** A row whose value is one of {@code names}; a pick stores its index through {@code pick}. */
    private View choice(String icon, String title, String[] names, int now, java.util.function.IntConsumer pick) {
        int[] at = {now};
        Ui.Setting[] s = new Ui.Setting[1];
        s[0] = new Ui.Setting(this, icon, title, v -> new PadFocus.Builder(this).setTitle(title)
                .setSingleChoiceItems(names, at[0], (d, w) -> {
                    pick.accept(at[0] = w);
                    s[0].value(names[w]);
                    d.dismiss();
                }).setNegativeButton("Cancel", null).show()).chevron(this);
        return s[0].value(now >= 0 && now < names.length ? names[now] : null).view;
    }

    private static final int[] CAPS = {-1, 60, 30, 20, 15};
    private static final String[] CAP_NAMES = {capLabel(-1), capLabel(60), capLabel(30), capLabel(20), capLabel(15)};

    private static int capIndex(int cap) {
        for (int i = 0; i < CAPS.length; i++) if (CAPS[i] == cap) return i;
        return -1;
    }

    private View toggle(String icon, String title, boolean on,
                        android.widget.CompoundButton.OnCheckedChangeListener changed) {
        Ui.Setting s = new Ui.Setting(this, icon, title, null);
        s.toggle(this, on, changed);
        s.view.setOnClickListener(v -> s.toggle.toggle());
        return s.view;
    }

    private void users() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        UsersPage.fill(this, col, false);
        Ui.sheet(this, "Users", col).setPositiveButton("Done", (d, w) -> refresh()).show();
    }

    private void shareNewestLog() {
        File newest = null;
        File[] logs = LogProvider.dir(this).listFiles((d, n) -> n.endsWith(".log"));
        if (logs != null) for (File f : logs)
            if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
        if (newest == null) {
            error("No game has written a log yet.");
            return;
        }
        shareRun(newest);
    }

    /** Shares a run's log with its digest when there is one. */
    private void shareRun(File log) {
        File digest = ExitWatch.digestOf(log);
        shareLog(log, digest != null && digest.isFile() ? digest : null);
    }

    // ---- the game page ----

    /** Opens a game's page. */
    void gameSettings(Game g) {
        settingsGame = g;
        BottomScreen.page(this);
        build();
        top();
    }

    /** The game page, drawn again from the top (a tab changed). */
    void gameSettingsTop() {
        if (settingsGame == null) return;
        build();
        top();
    }

    /** The game page, drawn again where it is, when it still shows this game. */
    void gameSettingsAgainFor(String titleId) {
        if (settingsGame != null && settingsGame.titleId.equals(titleId)) refresh();
    }

    private void closeGame() {
        settingsGame = null;
        page(settingsPage);
    }

    /** Makes a game's shaders again with this app version: a Prepare again in the build queue. */
    void updateShaders(Game g) {
        if (Library.queuePrepare(this, new File(g.gameDir)))
            Toast.makeText(this, "The shaders of " + g.name + " are made again in the build queue.",
                    Toast.LENGTH_LONG).show();
        else error("The shaders of " + g.name + " could not be queued.");
    }

    /** The Saves (true) or Storage (false) tab of a game's page. */
    void gameTab(LinearLayout root, Game g, boolean saves) {
        if (saves) {
            UserSaves.picker(this, root, g);
            LinearLayout card = Ui.add(root, Ui.listCard(this), 12);
            card.addView(row("", "Back up saves", SaveUi.backupLine(this, g), v -> SaveUi.backup(this, g)));
            card.addView(row("", "Restore saves", null, v -> SaveUi.restoreList(this, g)));
            card.addView(row("", "Import save", null, v -> SaveUi.importPick(this, g)));
            UserSaves.copyRow(this, card, g);
            card.addView(row("", "Delete save data", UserSaves.deleteNote(this, g), v -> SaveUi.delete(this, g)));
            TextView where = Ui.add(root, Ui.small(this, UserSaves.saveOf(this, g, "save")), 8);
            UserSaves.where(where, g);
            return;
        }
        Ui.add(root, Ui.section(this, "Game files"), 12).setAccessibilityHeading(true);
        LinearLayout files = Ui.add(root, new LinearLayout(this), 6);
        files.setOrientation(LinearLayout.VERTICAL);
        files.addView(new Ui.Setting(this, "🎮", "Game", null).value(g.gameDir).view);
        files.addView(new Ui.Setting(this, "📦", "Pack", null).value(g.packDir).view);
        LinearLayout card = Ui.add(root, Ui.listCard(this), 12);
        card.addView(row("", "Export pack…", null, v -> PackUi.exportPick(this, g)));
        card.addView(row("", "Import pack…", null, v -> PackUi.importPick(this, g)));
        card.addView(row("", "Folders", null, v -> Folders.dialog(this, g)));
        card.addView(row("", "Add to home screen", null, v -> GameShortcuts.pin(this, g.titleId, g.name,
                BitmapFactory.decodeFile(new File(getFilesDir(), "icons/" + g.titleId + ".png").getPath()))));
        help(root, g);
        Button remove = Ui.button(this, "Remove from Home", Ui.Kind.SOFT, v -> Ui.confirmDanger(this,
                "Remove " + g.name + "?", "The game leaves Home. Its files, pack and saves stay.", "Remove", () -> {
                    List<Game> games = new ArrayList<>(Game.load(this));
                    games.removeIf(x -> x.gameDir.equals(g.gameDir) && x.titleId.equals(g.titleId));
                    Game.save(this, games);
                    closeGame();
                    Library.rescan(this);
                }));
        Ui.add(root, remove, 16, Ui.wrap());
    }

    /** The Help rows of a game's page: its play time, its logs and its details. */
    private void help(LinearLayout root, Game g) {
        Ui.add(root, Ui.section(this, "More"), 12).setAccessibilityHeading(true);
        LinearLayout card = Ui.add(root, Ui.listCard(this), 6);
        CharSequence played = PlayTime.line(this, g.titleId);
        card.addView(new Ui.Setting(this, "", "Played", null).value(played != null ? played : "Not yet").view);
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        File run = BuildLogUi.newestRunLog(this, g.titleId);
        BuildLogShare.Found build = BuildLogShare.found(this, g.titleId);
        String runLine = run == null ? null : "Game log: " + LogChoice.runLine(run.getName(), run.lastModified(),
                BuildLog.tail(run, 64 << 10), ExitWatch.read(this), GameReturn.processAlive(this, ":game", -1), now, zone);
        String built = build == null ? null : build.log != null
                ? LogChoice.buildLine(build.log, "running".equals(build.jobState), now, zone)
                : LogChoice.jobLine(build.jobState, build.jobStep, build.jobUpdated, 0, now, zone);
        String buildLine = built == null ? "Build log" : "Build log: " + built;
        Runnable shareBuild = () -> BuildLogUi.shareLog(this, g.titleId, g.name, null, null);
        // Share log sends the one log there is, and asks which when there are both.
        int choice = LogChoice.choose(run != null, build != null);
        card.addView(row("", choice == LogChoice.ASK ? "Share log…" : "Share log",
                choice == LogChoice.RUN ? runLine : choice == LogChoice.BUILD ? buildLine
                        : choice == LogChoice.ASK ? null : "No log yet", v -> {
                    if (choice == LogChoice.RUN) shareRun(run);
                    else if (choice == LogChoice.BUILD) shareBuild.run();
                    else if (choice == LogChoice.NONE)
                        Toast.makeText(this, "No log of this game yet.", Toast.LENGTH_LONG).show();
                    else new PadFocus.Builder(this).setTitle("Share which log?")
                            .setItems(new CharSequence[]{runLine, buildLine},
                                    (d, which) -> { if (which == 0) shareRun(run); else shareBuild.run(); })
                            .setNegativeButton("Cancel", null).show();
                }));
        card.addView(row("", "Share build log", "The newest build of this game, for a bug report",
                v -> shareBuild.run()));
        Ui.add(root, Ui.details(this, "Title ID: " + g.titleId + "\nGame: " + g.gameDir + "\nPack: " + g.packDir
                + "\nSave: " + Folders.save(this, g)), 12);
    }

    /** The frame rate cap as the pickers name it: negative is no cap. */
    static String capLabel(int cap) {
        return cap < 0 ? "Unlimited" : cap + " fps";
    }

    // ---- the Advanced panel ----

    /** Opens the Advanced switches, of a game or (with a null title) of every game. */
    void openAdvanced(String titleId, String name) {
        advancedOpen = true;
        AdvancedPage.show(this, titleId, name, () -> {
            advancedOpen = false;
            refresh();
        });
    }

    private void closeAdvanced() {
        if (!AdvancedPage.close(this)) advancedOpen = false;
    }

    // ---- what the parts ask of the launcher ----

    /** Tells of a failure. */
    void error(String message) {
        AlertDialog d = new PadFocus.Builder(this)
                .setMessage(message == null ? "Something went wrong." : message)
                .setPositiveButton("OK", null)
                .show();
        Ctl.dialog(d);
    }

    /** A folder picker; its answer comes back under {@code code}. */
    void pickFolder(int code, String prompt) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(pick, code);
            if (prompt != null) Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            error("This device has no folder picker.");
        }
    }

    /** True when All files access is missing; then it is asked for. */
    boolean needAccess() {
        if (Environment.isExternalStorageManager()) return false;
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            error("Allow all files access for this app in the phone's settings.");
        }
        return true;
    }

    /** As needAccess, for a folder: the app's own folders need no access. */
    boolean needAccess(File dir) {
        File own = getExternalFilesDir(null);
        String path = dir == null ? "" : dir.getAbsolutePath();
        if (path.startsWith(getFilesDir().getParent())
                || (own != null && path.startsWith(own.getParentFile().getAbsolutePath()))) return false;
        return needAccess();
    }

    /** The file picker of Add a game; its answer is copied by GameCopy.copyNup. */
    private static final int PICK_GAME_FILE = 51;

    /** Adds a game: a folder of games, or a copy into the app. */
    void addGame() {
        new PadFocus.Builder(this)
                .setTitle("Add a game")
                .setItems(new CharSequence[]{"Add the folder with your games", "Copy a game into the app",
                                "Copy a game file into the app (.nup or .nsp)"},
                        (d, which) -> {
                            if (which == 0) {
                                page(true);
                                getWindow().getDecorView().post(() -> SettingsPage.go(this, "Folders"));
                            } else if (which == 1) GameCopy.pickTree(this);
                            else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_GAME_FILE);
                        })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * A game was copied into the app and its page opens. With its pack built it joins the list;
     * else the copies' folder is a game folder, and the page is the scanned title's, with Build.
     */
    void copied(File dir) {
        try {
            String titleId = Pack.playableIdOf(dir);
            Profile p = Profile.of(titleId);
            File pack = Folders.packFor(this, dir, titleId);
            if (pack == null) pack = AppStorage.pack(this, titleId);
            Game g = new Game(titleId, p != null ? p.name : dir.getName(), dir.getPath(), pack.getPath());
            if (new File(pack, "pack.tsv").isFile()) g = Game.put(this, g);
            else {
                List<String> dirs = new ArrayList<>();
                FolderList.add(PeanutsPrefs.gameDirs(this), dir.getParent(), 0, dirs);
                PeanutsPrefs.gameDirs(this, dirs);
            }
            Library.rescan(this);
            gameSettings(g);
        } catch (IOException e) {
            // A copy that is no game is not kept; deleteCopy leaves a folder outside the app's storage.
            error(e.getMessage() + (GameCopy.deleteCopy(this, dir) ? " The copy was removed."
                    : " The copy in " + dir + " was not removed."));
        }
    }

    /** Starts a game of the list. */
    void launch(Game listed) {
        String missing = Profile.missing(listed.titleId, listed.name);
        if (missing != null) {
            error(missing);
            return;
        }
        File goneSave = Folders.goneSave(this, listed);
        if (goneSave != null) {
            Folders.saveGoneDialog(this, listed, goneSave);
            return;
        }
        if (SaveUi.busy(listed.titleId)) {
            error("A save of " + listed.name + " is being copied. Start it when that is done.");
            return;
        }
        // Shaders of an earlier app version are offered their upgrade first; the game starts after it.
        Profile profile = Profile.of(listed.titleId);
        File listedPack = new File(listed.packDir);
        if (profile != null && Pack.shaderUpdateAvailable(listedPack, listed.titleId)
                && ShaderUpgradeUi.before(this, listed.titleId, listedPack, profile.shaderInputs, true,
                        () -> play(listed))) return;
        play(listed);
    }

    private void play(Game listed) {
        Game g = Edition.forPlay(this, listed);
        if (g == null) {
            error("The Switch 2 Edition of " + listed.name + " has no pack yet. Turn it off on the game page to play the Switch game.");
            return;
        }
        boolean[] without = {false};
        String found = ModsSection.packToPlay(this, g.titleId, g.gameDir, g.packDir, () -> without[0] = true);
        String pack = found == null ? g.packDir : found;
        // Code mods that cannot run now: the game starts without them, after one made for another
        // game version is offered its conversion.
        if (without[0] && ModsSection.convertAsk(this, g.titleId, g.name, g.gameDir, g.packDir,
                () -> start(listed, g, pack))) return;
        start(listed, g, pack);
    }

    private void start(Game listed, Game g, String pack) {
        // The fonts, the Miis and the users' pictures go into the game's env before it starts.
        FontGate.check(this, g.titleId, g.name, () -> {
            Game.touch(this, listed);
            Library.launching(listed.titleId, listed.name);
            Screens.startGame(this, new Intent(this, GameActivity.class)
                    .putExtra("title_id", g.titleId)
                    .putExtra("name", g.name)
                    .putExtra("game", g.gameDir)
                    .putExtra("pack", pack)
                    .putExtra("peanuts_list_id", listed.titleId));
            GameReturn.remember(this, g.titleId, g.name, g.gameDir, pack);
            Ctl.started(g.titleId, g.gameDir, pack);
        });
    }

    void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }

    /** Shares a game's log, with its digest when there is one. */
    void shareLog(File log, File digest) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(LogProvider.uri(log));
        if (digest != null) uris.add(LogProvider.uri(digest));
        Intent send = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1) send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            startActivity(Intent.createChooser(send, "Share the log"));
        } catch (ActivityNotFoundException e) {
            error("No app here can take the log.");
        }
    }

    // ---- answers ----

    @Override
    protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        Uri uri = code == RESULT_OK && data != null ? data.getData() : null;
        switch (request) {
            case ReadinessActivity.REQUEST:
                if (code == ReadinessActivity.FIX_DRIVER) DriverActivity.open(this);
                return;
            case DriverActivity.REQUEST_GAME:
                refresh();
                return;
            case Lsfg.PICK_DLL:
                if (uri != null) Lsfg.picked(this, uri);
                return;
            case Folders.PICK_PACK:
            case Folders.PICK_SAVE:
                if (file(uri) != null) Folders.activityResult(this, request, file(uri));
                return;
            case PackUi.PICK_EXPORT:
            case PackUi.PICK_IMPORT_DIR:
                if (file(uri) != null) PackUi.activityResult(this, request, file(uri));
                return;
            case PackUi.PICK_IMPORT_ZIP:
                if (uri != null) PackUi.documentResult(this, request, uri);
                return;
            case SaveUi.PICK_IMPORT_ZIP:
            case SaveUi.PICK_IMPORT_DIR:
            case SaveUi.CREATE_EXPORT:
                if (uri != null) SaveUi.documentResult(this, request, uri);
                return;
            case GameCopy.PICK_TREE:
                if (code == RESULT_OK && data != null) GameCopy.activityResult(this, request, data);
                return;
            case PICK_GAME_FILE:
                if (uri != null) GameCopy.copyNup(this, uri);
                return;
            case CheatsUi.PICK_FILE:
            case CheatsUi.PICK_ZIP:
            case CheatsUi.CREATE_ZIP:
                if (uri != null) CheatsUi.documentResult(this, request, uri);
                return;
            default:
                LibrarySettings.result(this, request, code, data);
        }
    }

    /** A picked folder as a file, or null when cancelled or not on the phone's storage. */
    private static File file(Uri tree) {
        String path = tree == null ? null : PathUtil.treeToPath(tree);
        return path == null ? null : new File(path);
    }

    @Override
    public void onBackPressed() {
        if (advancedOpen) {
            closeAdvanced();
            return;
        }
        if (settingsGame != null) {
            if (!SettingsPage.onBack(this)) closeGame();
            return;
        }
        if (settingsPage) {
            if (!SettingsPage.onBack(this)) page(false);
            return;
        }
        if (BuildsPage.onBack(this) || Library.onBack(this)) return;
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The gamepad's B goes back like the back key.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
