/*
 * Runs the GPU driver screen, which has two pages. The cover page lists installed drivers as a
 * radio group, the known release sources and the local zip files. The source page lists one
 * repository's releases, fetched from the GitHub API. render() clears the page and rebuilds one of
 * the two from source, job, fileResult and the static installing flag, and every action ends by
 * calling it again. Installs run on worker threads that post back through the main-thread Handler,
 * and installFinished then clears the flag and redraws whichever page is on screen. Picks apply to
 * the app default, or to one game when a title id was passed.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import dev.daltavik.android.BananaBackgroundView;
import dev.daltavik.android.R;
import dev.daltavik.android.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GPU drivers: picking the one a game or the app runs, and installing new
 * ones from GitHub releases or from a zip file.
 */
public final class DriverActivity extends Activity {

    /**
     * Request code that openForGame passes to startActivityForResult. This page sets no result of
     * its own, so the caller only learns that it came back.
     */
    public static final int REQUEST_GAME = 8;
    /**
     * Tag for every warning logged here; each caught failure is logged under it and otherwise
     * swallowed.
     */
    private static final String TAG = "peanuts";

    /**
     * Request code for the document picker; onActivityResult returns early for any other code.
     */
    private static final int REQ_ZIP = 1;
    /** First paint showed eight releases, so the next tap adds eight. */
    private static final int SHOWN = 8;

    /** A plain description of each known source. */
    private static final Map<String, String> ABOUT = new HashMap<>();
    /** One install at a time across the whole app. */
    private static boolean installing;
    /** The page on screen, the one to refresh when an install finishes. */
    private static DriverActivity visiblePage;

    static {
        // Keys are repository paths, the same strings DriverPort.sources() gives as s[0]. A source
        // missing from this map just shows no description on either page.
        ABOUT.put("maker-one/turnip-builds",
                "Turnip, the open Mesa driver, in one build for Adreno 6xx, 7xx and 8xx.");
        ABOUT.put("maker-two/AdrenoToolsDrivers",
                "Turnip builds, and Qualcomm's own drivers taken from other devices.");
        ABOUT.put("maker-three/freedreno_turnip-CI",
                "Turnip test builds aimed at Adreno 8xx. Its author calls them unstable.");
        ABOUT.put("maker-four/freedreno_turnip-CI",
                "Turnip built from Mesa every two weeks, with builds for some phones' quirks.");
        ABOUT.put("maker-five/GameHub-8Elite-Drivers",
                "Qualcomm's drivers from GameHub, for Adreno 8xx (Snapdragon 8 Elite).");
        ABOUT.put("maker-six/Adreno-Tools-Drivers",
                "Turnip builds and Qualcomm's own drivers, most of them for Adreno 8xx.");
        ABOUT.put("maker-seven/Aurora-Drivers",
                "Turnip builds for Adreno, including an edition tuned for Snapdragon 8 Gen 2.");
        ABOUT.put("maker-eight/mali-panvk",
                "Mesa PanVK builds for supported Mali and Immortalis GPUs with Arm's kbase kernel driver.");
        ABOUT.put("maker-nine/panvk-driver-rp4pro",
                "PanVK builds for Mali-G57, G77, G610 and G710. From v1.1.5 with placed memory maps on G57 and G77.");
    }

    /**
     * Opens the page for the app-wide default: with no title_id extra, gameTitleId stays null and
     * picks go to DriverPort.select.
     */
    public static void open(Activity parent) {
        parent.startActivity(new Intent(parent, DriverActivity.class));
    }

    /** For a game. */
    public static void openForGame(Activity parent, String titleId, String gameName) {
        // Both extras are read back in onCreate; the page comes back to the caller under
        // REQUEST_GAME.
        parent.startActivityForResult(new Intent(parent, DriverActivity.class)
                .putExtra("title_id", titleId)
                .putExtra("game_name", gameName), REQUEST_GAME);
    }

    /** Game id, or null when this is the app tab and the choice is the default. */
    private String gameTitleId;
    /**
     * Shown as the cover header's subtitle; null on the app tab.
     */
    private String gameName;

    /**
     * Container that every render empties and refills; it is built once in onCreate and never
     * replaced.
     */
    private LinearLayout content;
    /** The source open on screen, or null for the cover page. */
    private String[] source;
    /** Releases already fetched, per source, reused for CACHE_MS. */
    private static final Map<String, Read> READ = new HashMap<>();
    /**
     * 10 * 60 * 1000 = 600000 ms. A cached read is reused until the time since its fetch began
     * exceeds this.
     */
    private static final long CACHE_MS = 10 * 60 * 1000L;

    /** Anything larger is taken to be no driver package. */
    private static final long MAX_ZIP = 512L * 1024 * 1024;

    /** Releases whose notes are open. */
    private final Set<String> openNotes = new HashSet<>();
    /** How many releases the source page shows. */
    private int shown = SHOWN;

    /** Posts results from worker threads to the main thread. */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Message from the last local zip install, kept across renders until the next installFile
     * clears it. fileFailed chooses the danger or leaf colour for it.
     */
    private String fileResult;
    private boolean fileFailed;
    /** The source last closed, to put the cursor back on its row. */
    private String focusSource;
    /** Progress views of the download in flight, nulled on every render. */
    private ProgressBar jobBar;
    /**
     * Set only by file() while this page's job is running. After a render that leaves them null,
     * progress() writes nothing.
     */
    private TextView jobText;
    /**
     * The last download started from this page. It is kept after it finishes, so that file's row
     * keeps showing its result until another download replaces it.
     */
    private Job job;

    /**
     * Builds the fixed frame once: a background view under a page container. onStart draws what
     * goes into that container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are null when the page was opened through open().
        gameTitleId = getIntent().getStringExtra("title_id");
        gameName = getIntent().getStringExtra("game_name");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(PUi.col(this, R.color.bn_bg));
        root.addView(new BananaBackgroundView(this),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The container comes from PUi.page with 760 passed in; its parent is taken out of focus
        // traversal.
        content = PUi.page(this, root, 760);
        ((View) content.getParent()).setFocusable(false);
        // The focus frame for game pads, looked up by reflection.
        try {
            // watch is called as a static method on the window. If the class or method is absent
            // or throws, only a warning is logged and the page works without the focus frame.
            Class<?> focus = Class.forName("dev.daltavik.android.PadFocus");
            Method watch = focus.getDeclaredMethod("watch", Window.class);
            watch.setAccessible(true);
            watch.invoke(null, getWindow());
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "focus frame: " + e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before drawing, so an install that ends while this page is shown redraws it.
        // Rendering on every start also picks up changes made while the page was stopped.
        visiblePage = this;
        render();
    }

    @Override
    protected void onStop() {
        // Cleared only if this instance is still registered, so a newer page whose onStart ran
        // first keeps its registration.
        if (visiblePage == this) visiblePage = null;
        super.onStop();
    }

    /** Ends the install and redraws the page on screen, if there is one. */
    private static void installFinished() {
        // Runs on the main thread, posted by the install threads. The flag is cleared before
        // render so that the redrawn buttons come back enabled. Because both fields are static,
        // the page redrawn may be a different instance from the one that started the install.
        installing = false;
        DriverActivity page = visiblePage;
        if (page != null && !page.isFinishing()) page.render();
    }

    @Override
    public void onBackPressed() {
        // On a source page, back returns to the cover page instead of leaving the screen.
        if (source != null) { closeSource(); return; }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A game pad's B button behaves like back; it is handled on key up and consumed.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) { onBackPressed(); return true; }
        return super.onKeyUp(keyCode, event);
    }

    // ----- Rendering --------------------------------------------------------

    private void render() {
        // Every view from the previous render is thrown away. jobBar and jobText are nulled so
        // that progress() cannot write to detached views until file() sets them again.
        content.removeAllViews();
        jobBar = null;
        jobText = null;
        if (source == null) { main(); return; }
        sourcePage();
    }

    private void main() {
        // The back arrow finishes the screen. gameName is the subtitle and is null on the app tab.
        content.addView(PUi.header(this, PUi.back(this, v -> finish()),
                "GPU driver",
                gameName, null));

        PUi.add(content, PUi.body(this,
                "System is the phone's own driver. A custom one can make a game run faster or look right, and another game worse. "
                + (gameTitleId != null ? "Your choice applies to this game on its next start."
                : "Your choice applies to games using the app default.")), 4);

        // These defaults stand when DriverPort throws: no installed drivers, nothing selected, and
        // the first row labelled as following System.
        List<DriverPort.Driver> installed = new ArrayList<>();
        String selected = null;
        String gameChoice = null;
        String chosenName = "Default (System)";
        try {
            // selected starts as the folder name of the app-wide pick. On a game page it is
            // replaced by the game's own choice, and the app pick only names the default row.
            installed = DriverPort.installed(this);
            File inUse = DriverPort.selected(this);
            selected = inUse == null ? null : inUse.getName();
            if (gameTitleId != null) {
                gameChoice = DriverPort.gameChoice(this, gameTitleId);
                // Names what the default row resolves to for this game.
                String recommended = DriverPort.gameRecommendation(this, gameTitleId);
                // For example, if there is no recommendation and the app pick is the folder of a
                // driver named X, the row reads "Default (X)". A name that matches no installed
                // folder gives "Default (System)".
                chosenName = recommended == null
                        ? "Default (" + driverName(installed, selected) + ")"
                        : "Recommended (" + driverName(installed, recommended) + ")";
                selected = gameChoice;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "gpu drivers: " + e);
            // After a failure, selected is the game's choice if it was read before the throw, and
            // null otherwise. On the app tab that is always null, so System shows as checked.
            selected = gameChoice;
        }
        String gpu = DriverPort.gpu();

        PUi.add(content, PUi.section(this, "On this phone"), 24);
        LinearLayout list = PUi.add(content, PUi.listCard(this), 8);
        // For a game, the first row follows the recommendation or the app
        // default, and is picked when the game has no choice of its own.
        boolean defaultPicked = gameTitleId != null && selected == null;
        if (gameTitleId != null)
            list.addView(choice(chosenName,
                    "Follow the recommendation for this game or the app default.", defaultPicked, null, true));

        // Any selected value that matches no installed folder checks System. So does a pick whose
        // folder has since been removed.
        boolean systemPicked = !defaultPicked && pickedDriver(installed, selected) == null;
        list.addView(choice("System",
                gpu != null ? "The phone's own driver for its " + gpu + "."
                        : "The phone's own driver.", systemPicked, null, false));
        // One row per installed driver, checked by folder name. Its hint joins the declared
        // details with any warning, which is shown in red.
        for (DriverPort.Driver d : installed) {
            String info = about(d);
            String problem = problem(d);
            list.addView(choice(d.name, withProblem(info, problem),
                    d.dir.getName().equals(selected), d, false));
        }

        // Getting one we do not have.
        PUi.add(content, PUi.section(this, "Add a driver"), 24);

        // Only shown when the phone's GPU is known.
        String family = DriverMatch.family(gpu);
        // The hint needs a known GPU. A null family gives general advice, "mali" uses MaliDriver's
        // hint, and any other family names the Adreno family.
        if (gpu != null)
            PUi.add(content, PUi.small(this, "This phone's GPU is " + gpu + ". "
                            + (family == null
                            ? "Check each release's supported GPUs."
                            : family.equals("mali")
                            ? MaliDriver.hint()
                            : "Look for drivers made for Adreno " + family + ".")), 8);

        LinearLayout sources = PUi.add(content, PUi.listCard(this), 8);
        // Starts empty, so a failing source lookup leaves an empty card instead of breaking the
        // rest of the render.
        String[][] found = new String[0][];
        try {
            found = DriverPort.sources();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "driver sources: " + e);
        }
        View gainedFocus = null;
        for (final String[] s : found) {
            // s[0] is the repository path, used as the key and address; s[1] is the title shown on
            // the row.
            String about = ABOUT.get(s[0]);
            String subtitle = (about != null ? about + "\n" : "") + "github.com/" + s[0];
            LinearLayout row = row(s[1], subtitle, v -> openSource(s));
            row.addView(chevron());
            sources.addView(row);
            // focusSource is set by closeSource to the repository that was open.
            if (s[0].equals(focusSource)) gainedFocus = row;
        }
        // The cursor goes back to the row of the source just closed.
        if (gainedFocus != null) {
            final View target = gainedFocus;
            // Posted so that focus is requested after the row is attached. focusSource is cleared
            // so later renders do not pull the cursor back.
            target.post(target::requestFocus);
            focusSource = null;
        }

        PUi.add(content, PUi.section(this, "From a file"), 24);
        LinearLayout files = PUi.add(content, PUi.listCard(this), 8);
        List<File> zips = new ArrayList<>();
        try {
            // Zips already in the app's driver folder. Each one gets an Install button that
            // installs from the File.
            zips = DriverPort.zips(this);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "driver zips: " + e);
        }
        for (final File z : zips) {
            LinearLayout row = row(z.getName(), "In the app's driver folder.", null);
            // Installs from the folder's File. The file name only labels the log line if the
            // install fails.
            Button install = PUi.button(this, "Install",
                    PUi.Kind.TONAL, v -> installFile(z.getName(), () -> DriverPort.install(this, z)));
            // The flag is static, so an install started from any page disables these buttons.
            install.setEnabled(!installing);
            row.addView(install);
            files.addView(row);
        }
        LinearLayout other = row("Pick a zip file", "A driver zip with its meta.json, from anywhere on the phone.",
                v -> pickZip());
        other.addView(chevron());
        files.addView(other);

        // While any install runs, a spinner replaces the message. installFile clears the old
        // message at start, so a stale one never shows under the spinner.
        if (installing) {
            ProgressBar spin = Strip.card(this);
            spin.setIndeterminate(true);
            PUi.add(content, spin, 12);
        } else if (fileResult != null) {
            PUi.add(content, PUi.status(this, fileResult,
                    fileFailed ? R.color.bn_danger : R.color.bn_leaf), 12);
        }

    }

    /** Null when none of the installed drivers is the one that is picked.
     * Compared by the driver's folder name. */
    private static DriverPort.Driver pickedDriver(List<DriverPort.Driver> installed,
                                                  String selected) {
        // Linear scan by folder name. A null selected never equals a name, so it returns null.
        for (DriverPort.Driver d : installed)
            if (d.dir.getName().equals(selected)) return d;
        return null;
    }

    /** The driver a choice resolves to, for naming the default in the list. */
    private static String driverName(List<DriverPort.Driver> installed, String name) {
        // Returns "System" when name is null or names no installed folder, matching the System
        // row.
        DriverPort.Driver picked = pickedDriver(installed, name);
        return picked == null ? "System" : picked.name;
    }

    /** What to say about a driver on this phone, or null, also when asking
     * fails. */
    private String problem(DriverPort.Driver driver) {
        // Any failure becomes null, so the row still draws, just without a warning.
        try {
            return DriverPort.problem(this, driver);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "driver problem: " + e);
            return null;
        }
    }

    /**
     * When about is empty, because the driver declared nothing, the problem stands alone with no
     * leading newline. The red span covers only the problem text.
     */
    private CharSequence withProblem(String about, String problem) {
        if (problem == null) return about;
        SpannableStringBuilder text = new SpannableStringBuilder(about);
        if (text.length() > 0) text.append('\n');
        int start = text.length();
        text.append(problem);
        text.setSpan(new ForegroundColorSpan(getColor(R.color.bn_danger)),
                start, text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** Version, author and the fact of it being recommended, whichever of them
     * the driver declared. Nothing is added that the driver did not say. */
    private static String about(DriverPort.Driver d) {
        // Example: version "1.2", author A and recommended give "Version 1.2, by A. Recommended
        // for this phone." Author alone gives "By A." Nothing declared gives an empty string, and
        // row() then draws no subtitle.
        StringBuilder about = new StringBuilder();
        if (!d.version.isEmpty()) about.append("Version ").append(d.version);
        if (!d.author.isEmpty())
            about.append(about.length() > 0 ? ", by " : "By ").append(d.author);
        if (about.length() > 0) about.append('.');
        if (d.recommended)
            about.append(about.length() > 0 ? " " : "").append("Recommended for this phone.");
        return about.toString();
    }

    /** A selectable row of a radio group, with a Remove button for an
     * installed driver. */
    private LinearLayout choice(String title, CharSequence hint, boolean picked,
                                DriverPort.Driver d, boolean defaultRow) {
        // The whole row is the click target. The radio only shows the state, so it is neither
        // clickable nor focusable and is hidden from accessibility. The row's content description
        // carries "in use" instead.
        LinearLayout row = row(title, hint, v -> pick(d, defaultRow));
        RadioButton radio = new RadioButton(this);
        radio.setChecked(picked);
        radio.setClickable(false);
        radio.setFocusable(false);
        radio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(radio, 0);
        row.setContentDescription(title + (picked ? ", in use" : ""));
        // Only installed drivers get Remove; the System and Default rows pass a null driver.
        if (d != null)
            row.addView(PUi.button(this, "Remove",
                    PUi.Kind.QUIET, v -> remove(d)));
        return row;
    }

    /** Chooses for this game when there is one, for the app otherwise. */
    private void select(Context context, DriverPort.Driver d, boolean defaultRow)
            throws ReflectiveOperationException {
        // App tab: DriverPort.select, with null for System. Game: a null mode drops the game's own
        // choice so it follows the default; otherwise the System value or the driver's folder
        // name.
        if (gameTitleId == null) { DriverPort.select(context, d); return; }
        String mode = defaultRow ? null : (d == null ? DriverPort.systemChoice() : d.dir.getName());
        DriverPort.gameChoice(context, gameTitleId, mode);
    }

    private void pick(DriverPort.Driver d, boolean defaultRow) {
        // Picks are ignored during an install, because the install selects its own driver when it
        // ends.
        if (installing) return;
        try {
            select(this, d, defaultRow);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "pick driver: " + e);
        }
        // Haptic feedback, then a redraw to move the check to the new pick.
        Haptics.quiet(150L);
        render();
    }

    private void remove(DriverPort.Driver d) {
        if (installing) return;
        // The lambda runs only if the user confirms in the dialog.
        PUi.confirmDanger(this,
                "Remove " + d.name + "?",
                "Deleted: the app's copy of this driver.\n\nKept: the zip you installed it from, your games, packs and saves. This removes the driver for every game in the app. Games that picked it will use System.",
                "Remove driver", () -> {
                    // Checked again, an install may have started while the
                    // dialog was open.
                    if (installing) return;

                    try {
                        DriverPort.remove(this, d);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        Log.w(TAG, "remove driver: " + e);
                    }
                    // Redrawn even after a failure, so the list shows whatever state DriverPort
                    // left behind.
                    render();
                });
    }

    // ----- Local package ----------------------------------------------------

    private void pickZip() {
        // Refused during an install, because installFile would refuse the result anyway.
        if (installing) return;
        // The wildcard type is narrowed by EXTRA_MIME_TYPES on pickers that honour that extra.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                // A zip may come under any of these types.
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/zip", "application/x-zip-compressed",
                        "application/octet-stream"}), REQ_ZIP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_ZIP || resultCode != RESULT_OK || data == null
                || data.getData() == null) return;
        Uri uri = data.getData();
        // The label is only used in the log line. Everything up to the last '/' or ':' is dropped,
        // so "primary:Download/d.zip" becomes "d.zip". A missing segment gives "the zip".
        String name = uri.getLastPathSegment() == null ? "the zip"
                : uri.getLastPathSegment().replaceAll(".*[/:]", "");
        installFile(name, () -> DriverPort.install(this, uri));
    }

    /**
     * Lets installFile run a File install or a Uri install through one call that can throw
     * IOException.
     */
    private interface Install {
        DriverPort.Driver run() throws IOException;
    }

    /** Installs a local package off the main thread and picks it. */
    private void installFile(String name, Install install) {
        // Checked and set on the main thread before the thread starts, so a second tap is refused
        // even before the redraw disables the buttons.
        if (installing) return;
        installing = true;
        // The old message is cleared and the page redrawn, so the spinner shows and the buttons
        // are disabled while the worker runs.
        fileResult = null;
        render();
        new Thread(() -> {
            String note;
            boolean problem = false;
            try {
                // The new driver is picked at once, for this game or the app, in the same try as
                // the install.
                DriverPort.Driver driver = install.run();
                select(this, driver, false);
                note = installedMessage(driver);
            } catch (Throwable t) {
                problem = true;
                note = "Not installed: " + reason(t) + ". The drivers and your choice are as they were.";
                Log.w(TAG, "driver " + name + ": " + t);
            }
            final String result = note;
            final boolean bad = problem;
            // The result fields are written on the main thread, the same thread render reads them
            // on.
            ui.post(() -> {
                fileResult = result;
                fileFailed = bad;
                installFinished();
            });
        }, "peanuts-driver-file").start();
    }

    // ----- A repository's releases ------------------------------------------

    private void openSource(String[] s) {
        // Each source opens with the first SHOWN releases, whatever the last source had expanded
        // to.
        source = s;
        shown = SHOWN;
        render();
        // Focus goes to the page when nothing on it has it.
        content.post(() -> {
            // Posted so this runs after render has attached the new views.
            if (content.findFocus() == null) content.requestFocus();
        });
    }

    private void closeSource() {
        // Remembered so that the cover page puts the cursor back on this source's row.
        focusSource = source[0];
        source = null;
        render();
    }

    /** One fetch of a source's releases, or its error. */
    private static final class Read {
        /**
         * Null until a fetch succeeds. On failure it is set to an empty list and error holds the
         * reason. at is stamped when the object is created, just before the fetch starts.
         */
        List<Release> releases;
        String error;
        final long at = System.currentTimeMillis();
    }

    private void sourcePage() {
        final String repository = source[0];
        content.addView(PUi.header(this,
                PUi.back(this, v -> closeSource()), source[1],
                "github.com/" + repository, null));
        String about = ABOUT.get(repository);
        if (about != null) PUi.add(content, PUi.body(this, about), 4);

        // The cache is static, so it is shared by every page instance for the life of the process.
        Read read = READ.get(repository);
        // Fetched again off the main thread when missing or older than
        // CACHE_MS; the page shows a spinner until it arrives.
        if (read == null || System.currentTimeMillis() - read.at > CACHE_MS) {
            // read is nulled so a stale entry shows the spinner rather than old data. load's
            // posted result redraws the page when it arrives.
            load(repository);
            read = null;
        }
        // No cached data: only the header, description and a spinner are drawn.
        if (read == null) {
            ProgressBar spin = Strip.card(this);
            spin.setIndeterminate(true);
            PUi.add(content, spin, 20);
            return;
        }
        // A cached failure keeps showing this error until Try again or until the cache entry
        // expires.
        if (read.error != null) {
            PUi.add(content, PUi.body(this,
                    "The releases did not load: " + read.error + ". Check the connection and try again."), 16);
            LinearLayout actions = PUi.row(this);
            // Removing the cache entry makes the next render fetch again.
            actions.addView(PUi.button(this, "Try again",
                            PUi.Kind.TONAL, v -> { READ.remove(repository); render(); }),
                    PUi.wrap());
            PUi.add(content, actions, 10);
            return;
        }
        if (read.releases.isEmpty()) {
            PUi.add(content, PUi.body(this, "This source has no driver zips in its releases."), 16);
            return;
        }
        // Matched against this phone's GPU.
        String family = DriverMatch.family(DriverPort.gpu());
        // Installed drivers, by the download address they came from.
        Map<String, String> installed = installedFrom();
        // Shows at most shown releases. The first card is spaced 16 from the header, the rest 12
        // from each other.
        for (int i = 0; i < read.releases.size() && i < shown; i++)
            PUi.add(content, release(read.releases.get(i), family, installed), i == 0 ? 16 : 12);
        // Each tap adds SHOWN: 8, 16, 24, 32. releases() fetches at most 30, so a full list of 30
        // needs three taps, and the button then disappears because 30 is not greater than 32.
        if (read.releases.size() > shown) {
            LinearLayout more = PUi.row(this);
            more.addView(PUi.button(this, "Show older releases",
                    PUi.Kind.TONAL, v -> { shown += SHOWN; render(); }), PUi.wrap());
            PUi.add(content, more, 12);
        }
    }

    /** Download addresses of installed drivers, each mapped to the driver's
     * folder name. */
    private Map<String, String> installedFrom() {
        // Scans every stored preference and keeps only values that name an installed folder.
        // Entries for removed drivers remain stored but stop marking any file.
        Map<String, String> from = new HashMap<>();
        List<String> names = new ArrayList<>();
        try {
            for (DriverPort.Driver d : DriverPort.installed(this)) names.add(d.dir.getName());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // If the installed list cannot be read, no file is marked as installed.
            return from;
        }
        for (Map.Entry<String, ?> edit : prefs().getAll().entrySet())
            if (edit.getValue() instanceof String && names.contains((String) edit.getValue()))
                from.put(edit.getKey(), (String) edit.getValue());
        return from;
    }

    /** One release. With a single file, the file row carries the release's
     * title and date. */
    private View release(Release r, String family, Map<String, String> installed) {
        // One card per release. The asymmetric padding leaves room for the buttons on the right.
        LinearLayout card = PUi.card(this);
        card.setPadding(PUi.dp(this, 18), PUi.dp(this, 12),
                PUi.dp(this, 12), PUi.dp(this, 12));

        // day() turns the API timestamp into a short date; pre-releases get a prefix.
        String date = (r.prerelease ? "Pre-release, " : "") + day(r.date);
        TextView notes = null;
        Button notesToggle = null;
        if (!r.notes.trim().isEmpty()) {
            // The key joins repository and title, so a note's open state survives re-renders and
            // source changes. Two releases with the same title in one repository share it.
            final String noteKey = source[0] + "\n" + r.title;
            notes = GitHubTextStyle.view(this, r.notes);
            notes.setFocusable(false);
            notes.setPadding(0, 0, 0, 0);
            notes.setVisibility(openNotes.contains(noteKey) ? View.VISIBLE : View.GONE);
            final TextView body = notes;
            notesToggle = PUi.button(this,
                    openNotes.contains(noteKey) ? "Hide notes"
                            : "Notes",
                    PUi.Kind.QUIET, null);
            final Button toggle = notesToggle;
            toggle.setOnClickListener(v -> {
                // remove returns true when the notes were open, so this flips the state. The view
                // and label change directly, without a render.
                boolean nowOpen = openNotes.remove(noteKey);
                if (!nowOpen) openNotes.add(noteKey);
                body.setVisibility(nowOpen ? View.GONE : View.VISIBLE);
                toggle.setText(nowOpen ? "Notes"
                        : "Hide notes");
            });
        }
        // A single file takes the title, date and notes button itself. With more files, a heading
        // with the file count comes first and a row follows for each file.
        if (r.assets.size() == 1) {
            card.addView(file(r.assets.get(0), r.title, date, family, installed, notesToggle));
        } else {
            LinearLayout head = PUi.row(this);
            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(PUi.text(this, r.title, 17, R.color.bn_text, 700));
            texts.addView(PUi.small(this, date + ", "
                    + r.assets.size() + " files."));
            head.addView(texts, PUi.weight());
            if (notesToggle != null) head.addView(notesToggle);
            card.addView(head);
        }
        // The notes open under the heading they belong to.
        if (notes != null) PUi.add(card, notes, 10);
        // Rows for individual files carry neither title, date nor notes button, since the heading
        // already has them.
        if (r.assets.size() > 1)
            for (Asset a : r.assets)
                PUi.add(card, file(a, null, null, family, installed, null), 12);
        return card;
    }

    /** One file. Title and date are the release's when it has only this file;
     * otherwise the row is titled with the file's name. */
    private View file(Asset a, String title, String date, String family,
                      Map<String, String> installed, View notesButton) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head = PUi.row(this);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        // The release title in bold when there is one, otherwise the file name in a smaller size.
        CharSequence primary = title != null ? title : a.name;
        texts.addView(PUi.text(this, primary, title != null ? 17 : 15,
                R.color.bn_text, title != null ? 700 : 600));

        // gpus is the readable list for the subtitle. wrongGpu compares the file's GPUs with this
        // phone's family.
        String gpus = DriverMatch.words(a.gpus);
        boolean wrongGpu = DriverMatch.otherGpu(a.gpus, family);
        texts.addView(PUi.small(this,
                (date != null ? date + ", " : "") + mb(a.size)
                        + (!gpus.isEmpty() ? ", for " + gpus + "." : ".")));

        // Installed from this exact file, judged by its address.
        boolean fromHere = installed.containsKey(a.url);
        // True only for the row of this page's current download, matched by address.
        boolean thisOne = job != null && job.url.equals(a.url);
        // The wrong-GPU warning wins. The installed mark is hidden on a finished job's own row,
        // because the result status below already says what happened.
        if (wrongGpu)
            PUi.add(texts, PUi.status(this,
                    "Not made for this phone's " + DriverPort.gpu(), R.color.bn_danger), 2);
        else if (fromHere && !(thisOne && job.finished))
            PUi.add(texts, PUi.status(this,
                    "Installed from this file", R.color.bn_leaf), 2);
        head.addView(texts, PUi.weight());
        // "Install again" when the file is already installed. The button is tonal for that case or
        // a wrong GPU, and primary otherwise.
        Button action = PUi.button(this,
                fromHere ? "Install again"
                        : "Install",
                wrongGpu || fromHere ? PUi.Kind.TONAL : PUi.Kind.PRIMARY,
                v -> {
                    // A file for another GPU needs a confirmation before it downloads; Cancel does
                    // nothing.
                    if (!wrongGpu) { download(a); return; }
                    new AlertDialog.Builder(this)
                            .setTitle("Install " + a.name + "?")
                            .setMessage("It is made for " + gpus + ". This phone's GPU is " + DriverPort.gpu()
                                    + ", so games may not start with it. You can pick System again at any time.")
                            .setPositiveButton("Install",
                                    (d, which) -> download(a))
                            .setNegativeButton("Cancel", null)
                            .show();
                });
        // One install at a time.
        action.setEnabled(!installing);
        if (notesButton != null) head.addView(notesButton);
        head.addView(action);
        body.addView(head);

        // A running job gets a bar and text, kept in jobBar and jobText for progress(). A finished
        // job shows its result in its own colour.
        if (thisOne) {
            if (!job.finished) {
                jobBar = Strip.card(this);
                jobText = PUi.small(this, "");
                PUi.add(body, jobBar, 8);
                PUi.add(body, jobText, 4);
                progress();
            } else {
                PUi.add(body, PUi.status(this, job.result,
                        job.failed ? R.color.bn_danger : R.color.bn_leaf), 8);
            }
        }
        return body;
    }

    /**
     * Reads the counts the download thread writes. It returns early when the row is not drawn or
     * there is no job.
     */
    private void progress() {
        if (jobBar == null || job == null) return;
        // total comes from the size GitHub listed. A size of zero or less gives an indeterminate
        // bar.
        jobBar.setIndeterminate(job.total <= 0);
        if (job.total > 0) {
            // Scaled to 1000 steps: 3 MB done of 12 MB gives 250.
            jobBar.setMax(1000);
            jobBar.setProgress((int) (job.done * 1000 / job.total));
        }
        // Once every byte is in, the rest of the time goes to installing.
        jobText.setText(job.done >= job.total && job.total > 0
                ? "Installing"
                : mb(job.done) + " of " + mb(job.total));
    }

    /** What a download does, from the outside, while it runs. Read on the ui
     * thread, written on its own, so both counts are volatile. */
    private static final class Job {
        /**
         * The counts are written on the download thread. finished, failed and result are written
         * and read on the main thread only.
         */
        final String url;
        volatile long done;
        volatile long total;
        boolean finished;
        boolean failed;
        String result;
        Job(String url) { this.url = url; }
    }

    /** A zip of a release, as GitHub describes it. */
    static final class Asset {
        final String name;
        final String url;
        final long size;
        /** GPUs the file is made for, as read from its name and its release. */
        TreeSet<String> gpus = new TreeSet<>();
        /**
         * gpus starts empty and is filled in by releases() after all of a release's files are
         * known.
         */
        Asset(String name, String url, long size) {
            this.name = name; this.url = url; this.size = size;
        }
    }

    /**
     * The flag is static, so this also refuses while a local zip install runs.
     */
    private void download(Asset a) {
        if (installing) return;
        installing = true;
        job = new Job(a.url);
        // Set before the render, so the first progress draw already knows the expected size.
        job.total = a.size;
        render();
        // The application context does the cache file and the install work, so the thread does not
        // depend on this page for them.
        Context app = getApplicationContext();
        new Thread(() -> {
            File temp = null;
            String note;
            boolean problem = false;
            try {
                // Checked against the listed size before any byte is fetched; the loop checks the
                // real byte count as well.
                if (a.size > MAX_ZIP)
                    throw new IOException("the file is larger than 512 MB, so it is no driver package");
                // A fresh file in the cache directory; it is deleted in finally whatever happens.
                temp = File.createTempFile("driver-", ".zip", app.getCacheDir());
                // open() has already thrown if the status was not 200, so this stream is the
                // file's body.
                HttpsURLConnection http = open(a.url, "application/octet-stream");
                try (InputStream in = http.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    // Read in 64 KiB chunks, so done grows by up to 65536 at a time.
                    byte[] buffer = new byte[65536];
                    int read;
                    // This local shadows the field. It holds the time of the last progress post
                    // and starts at 0, so the first chunk posts.
                    long shown = 0;
                    // InputStream.read on a non-empty buffer returns at least one byte or -1, so
                    // the loop ends at end of stream.
                    while ((read = in.read(buffer)) > 0) {
                        job.done += read;
                        // The size GitHub gave may be wrong, so the bytes are
                        // counted too.
                        if (job.done > MAX_ZIP)
                            throw new IOException("the download is larger than 512 MB, so it is no driver package");
                        out.write(buffer, 0, read);
                        // Progress at most every 250 ms.
                        long now = System.currentTimeMillis();
                        // Throttled so that a fast download does not flood the main thread with
                        // posts.
                        if (now - shown > 250) { shown = now; ui.post(this::progress); }
                    }
                } finally {
                    // Runs after the try-with-resources has closed both streams.
                    http.disconnect();
                }
                // A final post, so the bar fills and the text reads "Installing" before the
                // install starts.
                ui.post(this::progress);
                DriverPort.Driver driver;
                try (InputStream in = new FileInputStream(temp)) {
                    // The name drops ".zip" or ".adpkg.zip", ignoring case, so "x.adpkg.zip" is
                    // installed as "x".
                    driver = DriverPort.install(app, in,
                            a.name.replaceAll("(?i)(\\.adpkg)?\\.zip$", ""));
                }
                // The driver is picked for this game or the app, and only then is its address
                // remembered.
                select(app, driver, false);
                // Remembered so the release page can say it was installed
                // from this file.
                prefs().edit().putString(a.url, driver.dir.getName()).apply();
                // Reached only after install, selection and the preference write all succeeded.
                note = installedMessage(driver);
            } catch (Throwable t) {
                problem = true;
                note = "Not installed: " + reason(t) + ". The drivers and your choice are as they were.";
                Log.w(TAG, "driver download " + a.url + ": " + t);
            } finally {
                // If deleting fails, the file is marked for deletion when the process exits.
                if (temp != null && !temp.delete()) temp.deleteOnExit();
            }
            final String result = note;
            final boolean bad = problem;
            // The job's fields are set on the main thread before installFinished redraws the page.
            ui.post(() -> {
                job.finished = true;
                job.result = result;
                job.failed = bad;
                installFinished();
            });
        }, "peanuts-driver-download").start();
    }

    /** Says what was picked, for this game or for the app. */
    private String installedMessage(DriverPort.Driver driver) {
        // A game page says the pick is for this game; the app tab says nothing more.
        return "Installed and picked " + driver.name
                + (gameTitleId == null ? "." : " for this game.")
                + " It applies from the next game start.";
    }

    /**
     * Each call starts its own thread. The result is cached even if the user has left the source,
     * so coming back within CACHE_MS reuses it.
     */
    private void load(String repository) {
        new Thread(() -> {
            // Created before the fetch, so its time stamp marks when the fetch began.
            Read read = new Read();
            try {
                read.releases = releases(repository);
            } catch (Throwable t) {
                // A failed read is cached like a good one, with the reason as text and an empty
                // list.
                read.error = reason(t);
                read.releases = new ArrayList<>();
                Log.w(TAG, "driver releases " + repository + ": " + t);
            }
            ui.post(() -> {
                // Stored on the main thread, the only thread that reads the cache.
                READ.put(repository, read);
                // Only drawn if this repository is still the one on screen.
                if (source != null && source[0].equals(repository) && !isFinishing() && !isDestroyed()) render();
            });
        }, "peanuts-driver-releases").start();
    }

    /** Every release with at least one zip, in GitHub's order, drafts left
     * out. Throws when the fetch or the answer fails. */
    static List<Release> releases(String repository) throws Exception {
        // A single request for the newest 30 releases, with no paging. Older releases never
        // appear.
        HttpsURLConnection http = open("https://api.github.com/repos/" + repository
                + "/releases?per_page=30", "application/vnd.github+json");
        String body;
        try (InputStream in = http.getInputStream()) {
            body = new String(Streams.readAll(in), StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
        List<Release> out = new ArrayList<>();
        JSONArray data = new JSONArray(body);
        for (int i = 0; i < data.length(); i++) {
            JSONObject raw = data.getJSONObject(i);
            // Drafts are skipped whatever they contain.
            if (raw.optBoolean("draft")) continue;
            String tag = raw.optString("tag_name", "");
            // isNull is checked first so that a JSON null body becomes empty instead of the text
            // "null".
            String notes = raw.isNull("body") ? "" : raw.optString("body", "");
            // An empty or blank name falls back to the tag.
            String title = raw.optString("name", "").trim();
            if (title.isEmpty()) title = tag;
            // A name without a space is taken for a file name and loses its
            // extensions and underscores.
            if (!title.contains(" "))
                title = title.replaceAll("(?i)(\\.adpkg)?(\\.zip)?$", "").replace('_', ' ');
            // Example: a name "driver_v2.zip" has no space, so it becomes "driver v2".
            Release release = new Release(title, raw.optString("published_at", ""),
                    notes, raw.optBoolean("prerelease"));
            JSONArray assets = raw.optJSONArray("assets");
            for (int a = 0; assets != null && a < assets.length(); a++) {
                JSONObject asset = assets.getJSONObject(a);
                String fileName = asset.optString("name", "");
                String url = asset.optString("browser_download_url", "");
                // Only files ending in .zip, ignoring case, and served over https are kept. A
                // missing size becomes 0.
                if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip") || !url.startsWith("https://")) continue;
                release.assets.add(new Asset(fileName, url, asset.optLong("size", 0L)));
            }
            // Releases without any usable zip are dropped entirely.
            if (!release.assets.isEmpty()) {
                // Each file's GPUs are read alongside the release's other
                // file names.
                List<String> names = new ArrayList<>();
                for (Asset a : release.assets) names.add(a.name);
                // Every file is matched with all of the release's file names, title and tag, notes
                // and repository.
                for (Asset a : release.assets)
                    a.gpus = DriverMatch.forFile(a.name, names,
                            release.title + " " + tag, notes, repository);
                // Kept in the order GitHub returned.
                out.add(release);
            }
        }
        return out;
    }

    /**
     * The status is read here, so callers get a connection that has already answered 200, or an
     * exception.
     */
    private static HttpsURLConnection open(String address, String accept) throws IOException {
        URL url = new URL(address);
        // Only https addresses are opened; the release parser keeps only https download addresses
        // too.
        if (!"https".equals(url.getProtocol())) throw new IOException("not an https address");
        HttpsURLConnection http = (HttpsURLConnection) url.openConnection();
        http.setRequestProperty("User-Agent", "PeanutsNative-driver-page");
        http.setRequestProperty("Accept", accept);
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        http.setInstanceFollowRedirects(true);
        // Sends the request and waits for the status, within the 15 s connect and 30 s read
        // limits.
        int status = http.getResponseCode();
        // GitHub's rate limit.
        if (status == 403 || status == 429) {
            // Both 403 and 429 are reported to the user as the hourly limit.
            http.disconnect();
            throw new IOException("GitHub's limit for this hour is reached");
        }
        // Any other status that is not 200 becomes a message with the number.
        if (status != 200) {
            http.disconnect();
            throw new IOException("GitHub answered " + status);
        }
        return http;
    }

    /**
     * Turns a failure into words for the messages. Lookup or connect failures and timeouts get
     * fixed phrases.
     */
    private static String reason(Throwable t) {
        if (t instanceof UnknownHostException || t instanceof ConnectException)
            return "no connection to GitHub";
        if (t instanceof SocketTimeoutException) return "GitHub did not answer in time";
        // A bare exception with no message falls back to its class name, such as
        // "NullPointerException".
        String message = t.getMessage();
        return message == null || message.isEmpty() ? t.getClass().getSimpleName() : message;
    }

    /**
     * One release as parsed from the API. assets holds only the usable zips.
     */
    static final class Release {
        final String title;
        final String date;
        final String notes;
        final boolean prerelease;
        final List<Asset> assets = new ArrayList<>();
        Release(String title, String date, String notes, boolean prerelease) {
            this.title = title;
            this.date = date;
            this.notes = notes;
            this.prerelease = prerelease;
        }
    }

    /**
     * The store is private to the app and maps a download address to an installed folder name.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("peanuts_drivers", MODE_PRIVATE);
    }

    // ----- Shared bits ------------------------------------------------------

    /** A card row with a title and an optional subtitle, focusable and
     * clickable when it has a listener. */
    private LinearLayout row(CharSequence title, CharSequence subtitle, View.OnClickListener click) {
        // The padding and 60 dp minimum height are the same for every row on both pages.
        LinearLayout row = PUi.row(this);
        row.setPadding(PUi.dp(this, 12), PUi.dp(this, 10),
                PUi.dp(this, 12), PUi.dp(this, 10));
        row.setMinimumHeight(PUi.dp(this, 60));
        // Only clickable rows get a ripple, haptic feedback and focus; rows without a listener are
        // plain text.
        if (click != null) {
            row.setBackground(PUi.ripple(this, PUi.round(
                    0, PUi.dp(this, 14), 0, 0)));
            row.setOnClickListener(Haptics.on(Haptics.Word.TICK, click));
            row.setFocusable(true);
        }
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(PUi.dp(this, 6), 0, PUi.dp(this, 8), 0);
        texts.addView(PUi.text(this, title, 16, R.color.bn_text, 600));
        if (subtitle != null && subtitle.length() > 0)
            texts.addView(PUi.small(this, subtitle));
        row.addView(texts, PUi.weight());
        return row;
    }

    /**
     * A fixed 20 dp decoration that accessibility services skip.
     */
    private View chevron() {
        ImageView chevron = new ImageView(this);
        chevron.setImageDrawable(PUi.icon(this, R.drawable.ic_chevron, R.color.bn_text_2));
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(PUi.dp(this, 20), PUi.dp(this, 20));
        chevron.setLayoutParams(params);
        return chevron;
    }

    /**
     * The threshold is 1 << 20 = 1048576 bytes: 1572864 gives "1.5 MB" and 524288 gives "512 KB".
     * Locale.US keeps a dot as the decimal mark.
     */
    private static String mb(long bytes) {
        return bytes >= 1 << 20
                ? String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
                : String.format(Locale.US, "%.0f KB", bytes / 1024.0);
    }

    /**
     * Uses the first ten characters, the yyyy-MM-dd part of the API's timestamp. A short or
     * unparsable string throws a RuntimeException and is returned unchanged, so an empty date
     * stays empty.
     */
    private static String day(String iso) {
        try {
            return LocalDate.parse(iso.substring(0, 10))
                    .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH));
        } catch (RuntimeException ignored) {
            return iso;
        }
    }
}
