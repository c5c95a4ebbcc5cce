/*
 * Shows the updater's state as a page: a state card with buttons that drive Updates (check,
 * download, pause, install, skip), a progress section, and release notes that are parsed on a
 * worker thread. The static entry points store the Updates.Source in a shared static field before
 * they start the activity, and onCreate closes the page when no source was stored. Once onStart
 * registers it, the changed listener calls update(). update() rebuilds the state card only when
 * the phase, offer tag, problem text or asks flag changes; on every other call it only refreshes
 * the numbers. Opened with the notes extra, the page never touches the updater state and only
 * loads the changelog.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.BananaBackgroundView;
import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.update.Offer;
import dev.peanuts.update.Problem;
import dev.peanuts.update.Updates;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The update page: shows the state of {@link Updates} with its buttons and the release notes. Opened with the
 * "notes" extra it shows only the changelog.
 */
public final class UpdatePage extends Activity {

    private static final String TAG = "nxupdate";
    /**
     * Shared by all instances and the static entry points: onStart and checkNow set it, and
     * onCreate, the retry buttons and the changelog loader read it. A new process starts with it
     * null.
     */
    private static Updates.Source source;

    private FrameLayout frame;
    private LinearLayout state, notes;
    /** Scrolls the notes; the right stick scrolls it as well. */
    private ScrollView notesScroll;
    /** Stick values below this count as centred. */
    private static final float TILT = 0.2f;
    /** Pixels a fully tilted stick scrolls per frame. */
    private static final float TILT_PX = 14;
    /**
     * Runs once per animation frame while the stick is tilted, and reposts itself each time. It
     * stops on the first frame after stick returns to 0. For example, at stick 0.5 and a density
     * of 2, it scrolls round(0.5 × 28) = 14 px per frame; a negative tilt scrolls up.
     */
    private final Runnable scrolling = new Runnable() {
        @Override public void run() {
            if (stick == 0 || notesScroll == null) return;
            notesScroll.scrollBy(0, Math.round(stick * PUi.dp(UpdatePage.this, TILT_PX)));
            notesScroll.postOnAnimation(this);
        }
    };
    /**
     * The right stick's vertical value outside the dead zone, or 0 when centred.
     * onGenericMotionEvent writes it and scrolling reads it.
     */
    private float stick;
    /** The download progress views; null while no progress is shown. */
    private ProgressBar bar;
    /**
     * Set by progress() and cleared by state() on every rebuild. percent stays null in the narrow
     * layout.
     */
    private TextView percent, left, amount;
    /** Two columns: state on the left, notes on the right. */
    private boolean wide;
    /** The state the state card was last built for. */
    private String shown;

    /**
     * Records the source and lets Updates decide whether to open this page; its callback marks the
     * offer as shown and opens the page. The first flag only counts once setup is done. The
     * success popup is posted to the decor view so that it runs after the window is attached. The
     * method always returns true.
     */
    public static boolean onStart(Activity activity, Updates.Source updates, boolean first) {
        source = updates;
        Updates.onStart(activity, updates, first && PeanutsPrefs.setupDone(activity), () -> {
            Updates.shown(activity);
            open(activity);
        });
        if (Updates.justUpdated(activity)) {
            activity.getWindow().getDecorView().post(() -> Popups.success(activity,
                    "Peanuts Native 0.1.11 is installed. Its changelog is in Settings, App.", "updated"));
        }
        return true;
    }

    /**
     * A FAILED phase is restarted only when the failure came from checking, so download and
     * install failures keep their own retry buttons on the page. Because && binds tighter than ||,
     * the failedIn test applies only to FAILED.
     */
    public static boolean checkNow(Activity activity, Updates.Source updates) {
        source = updates;
        // A running check or a download is left alone; otherwise a new check starts.
        if (Updates.phase() == Updates.Phase.NONE || Updates.phase() == Updates.Phase.FOUND
                || Updates.phase() == Updates.Phase.FAILED
                        && Updates.failedIn() == Updates.Phase.CHECKING) {
            Updates.check(activity, updates);
        }
        open(activity);
        return true;
    }

    /**
     * Opens the page without extras, so notesOnly is false there.
     */
    static void open(Activity activity) {
        activity.startActivity(new Intent(activity, UpdatePage.class));
    }

    /**
     * Does nothing until an entry point has stored a source.
     */
    static void betaChanged(Activity activity, boolean allowed) {
        if (source != null) Updates.betaChanged(activity, source, allowed);
    }

    /** Opens the changelog only. */
    static void openNotes(Activity activity) {
        activity.startActivity(new Intent(activity, UpdatePage.class).putExtra(NOTES, true));
    }

    /**
     * True when the page was opened through openNotes. It is fixed for the activity's life and
     * every lifecycle method checks it.
     */
    private boolean notesOnly;
    private static final String NOTES = "notes";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        notesOnly = getIntent().getBooleanExtra(NOTES, false);
        // With no source nothing can be checked or loaded, so the page closes at once.
        if (source == null) { finish(); return; }
        // The page draws under the system bars; the insets are applied in build().
        getWindow().setDecorFitsSystemWindows(false);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(PUi.col(this, R.color.bn_bg));
        setContentView(frame);
        // A runtime fault or a missing class while building the views closes the page with a toast
        // instead of crashing the app.
        try {
            build();
        } catch (RuntimeException | LinkageError fault) {
            Log.e(TAG, "the update page did not open", fault);
            Toast.makeText(this,
                    "The update page could not be shown. The newest version is on the project's releases page.",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The focus frame is optional: a failure here only loses the frame.
        try {
            // Found by reflection, so the page still works when the class or its method is absent;
            // the static method is called with a null receiver.
            Class<?> pad = Class.forName("dev.daltavik.android.PadFocus");
            Method watch = pad.getDeclaredMethod("watch", Window.class);
            watch.setAccessible(true);
            watch.invoke(null, getWindow());
        } catch (ReflectiveOperationException | RuntimeException err) {
            Log.w(TAG, "focus frame: " + err);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The changelog has no updater state, so nothing is registered. A page that already
        // finished in onCreate also stops here.
        if (notesOnly || isFinishing()) return;
        // The listener is registered before update() runs, so no change between the two is missed.
        // onStop removes it again.
        Updates.listen(changed);
        Updates.onPage(true);
        Updates.shown(this);
        update();
    }

    private final Runnable changed = this::update;

    @Override
    protected void onStop() {
        // unlisten runs in both modes. onPage(false) only balances the onPage(true) of the full
        // page, and the bottom screen explanation is cleared so that it ends with the page.
        Updates.unlisten(changed);
        if (!notesOnly) Updates.onPage(false);
        BottomScreen.pageExplain(null);
        super.onStop();
    }

    @Override
    public boolean onKeyUp(int code, KeyEvent key) {
        if (code == 97 /* KEYCODE_BUTTON_B */) { finish(); return true; }
        return super.onKeyUp(code, key);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        // Only joystick move events are taken, and only the AXIS_RZ value. A magnitude below TILT
        // becomes 0, so 0.15 stops the scroll and 0.6 keeps it going. The runnable is posted only
        // on the change from centred to tilted, so one loop runs at a time. Events with the stick
        // centred fall through to the default handling.
        if (ev.isFromSource(InputDevice.SOURCE_JOYSTICK)
                && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float y = ev.getAxisValue(MotionEvent.AXIS_RZ);
            boolean held = stick != 0;
            stick = Math.abs(y) < TILT ? 0 : y;
            if (stick != 0 && !held && notesScroll != null)
                notesScroll.postOnAnimation(scrolling);
            if (stick != 0) return true;
        }
        return super.onGenericMotionEvent(ev);
    }

    private void build() {
        // The changelog always uses one column; otherwise a screenWidthDp of 600 or more selects
        // two columns.
        wide = !notesOnly && getResources().getConfiguration().screenWidthDp >= 600;

        // The background view is added first so that it lies beneath the page.
        frame.removeAllViews();
        frame.addView(new BananaBackgroundView(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Cleared so that the next update() rebuilds the state card inside the new state layout.
        shown = null;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        View back = PUi.back(this, v -> finish());
        // In the changelog the focus starts on Back.
        if (notesOnly) back.setFocusedByDefault(true);
        LinearLayout bar = PUi.header(this, back,
                notesOnly ? "Changelog" : "Update",
                notesOnly ? "Peanuts Native 0.1.11" : null, null);

        TextView notesTitle = PUi.section(this, "What's new");
        notes = PUi.card(this);
        int p10 = PUi.dp(this, 10);
        notes.setPadding(p10, p10, p10, p10);

        state = new LinearLayout(this);
        state.setOrientation(LinearLayout.VERTICAL);

        notesScroll = new ScrollView(this);
        notesScroll.setClipToPadding(false);
        notesScroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The notes scroll view takes no focus itself; the right stick scrolls it instead.
        notesScroll.setFocusable(false);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        notesScroll.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (wide) {
            // Left column: the header above a scrolling state card.
            LinearLayout left = new LinearLayout(this);
            left.setOrientation(LinearLayout.VERTICAL);
            left.addView(bar);
            // In the left column the state card scrolls on its own. fillViewport stretches the
            // card to the column's height when its content is shorter.
            android.widget.ScrollView statusScroll =
                    new android.widget.ScrollView(this);
            statusScroll.setFillViewport(true);
            statusScroll.setFocusable(false);
            LinearLayout statusCard = PUi.card(this);
            statusCard.addView(state, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            statusScroll.addView(statusCard, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Height 0 with weight 1 gives the state scroll view all the height left below the
            // header.
            LinearLayout.LayoutParams statusP =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            statusP.topMargin = PUi.dp(this, 8);
            left.addView(statusScroll, statusP);

            // Right column: the notes.
            LinearLayout.LayoutParams leftP =
                    new LinearLayout.LayoutParams(PUi.dp(this, 260), ViewGroup.LayoutParams.MATCH_PARENT);
            // The left column is a fixed 260 dp wide; the notes take the remaining width through
            // weight 1.
            page.addView(left, leftP);
            LinearLayout.LayoutParams notesP =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            notesP.leftMargin = PUi.dp(this, 20);
            page.addView(notesScroll, notesP);
            // The wide layout has no version card, so headTitle stays null and the Beta note heads
            // the notes column instead.
            PUi.add(inner, headBeta = beta(), 0);
            PUi.add(inner, notesTitle, 24);
            PUi.add(inner, notes, 8);
        } else {
            // The header, version card and section title scroll together with the notes. The
            // changelog shows only the header and the notes.
            PUi.add(inner, bar, 0);
            if (!notesOnly) {
                PUi.add(inner, head(), 8);
                PUi.add(inner, notesTitle, 24);
            }
            PUi.add(inner, notes, 8);
            // The notes take all the height above the state panel.
            page.addView(notesScroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // The state sits below the notes, separated by a rule.
            if (!notesOnly) {
                View divider = new View(this);
                divider.setBackgroundColor(PUi.col(this, R.color.bn_card_stroke));
                page.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, PUi.dp(this, 1)));
                // The state panel gets the page colour so the background view does not show
                // through it.
                state.setBackgroundColor(PUi.col(this, R.color.bn_bg));
                page.addView(state, PUi.fill());
            }
        }
        frame.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // System bars and cutouts are kept clear by padding.
        final int keep = PUi.dp(this, 20);
        // The decor does not fit the system windows, so the insets are applied here as padding.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            // Wide layout: the page is padded at its sides and top. The notes get a bottom
            // padding, and because they do not clip to padding they scroll under the navigation
            // bar. state's parent is the state card, which gets keep on every side.
            if (wide) {
                page.setPadding(bars.left + keep, bars.top + PUi.dp(this, 8), bars.right + keep, 0);
                notesScroll.setPadding(0, 0, 0, bars.bottom + PUi.dp(this, 20));
                ((View) state.getParent()).setPadding(keep, keep, keep, keep);
                return insets;
            }
            // The notes are at most 900 dp wide and centred.
            int side = (int) Math.max(keep,
                    (getResources().getDisplayMetrics().widthPixels - bars.left - bars.right
                            - PUi.dp(this, 900)) / 2);
            page.setPadding(0, bars.top, 0, 0);
            // The bottom inset goes into the notes only in the changelog. In the full page the
            // state panel below the notes takes it.
            notesScroll.setPadding(bars.left + side, PUi.dp(this, 8), bars.right + side,
                    PUi.dp(this, 20) + (notesOnly ? bars.bottom : 0));
            state.setPadding(bars.left + keep, PUi.dp(this, 12), bars.right + keep,
                    bars.bottom + PUi.dp(this, 12));
            return insets;
        });
        // Asks for an insets pass so that the listener runs at least once with the current insets.
        page.requestApplyInsets();
        // notesOf is reset to null so that update() loads the notes into the new card.
        if (notesOnly) changelog();
        else { notesOf = null; update(); }
    }

    // ---- the version card ------------------------------------------------------------------------

    private TextView headTitle, headLine;
    /**
     * In the narrow layout this is the Beta note inside the version card; in the wide layout it is
     * the one at the top of the notes. update() toggles it.
     */
    private View headBeta;

    /** The version card: the offered version, its facts and the Beta note. */
    private View head() {
        LinearLayout card = PUi.card(this);
        // Both texts stay empty until update() fills them.
        headTitle = PUi.heading(this, "");
        headLine = PUi.body(this, "");
        card.addView(headTitle);
        PUi.add(card, headLine, 4);
        PUi.add(card, headBeta = beta(), 12);
        return card;
    }

    /** The Beta note: what a beta is and why it is offered. */
    private View beta() {
        LinearLayout card = PUi.inner(this, R.color.bn_warn_tint);
        card.setPadding(PUi.dp(this, 14), PUi.dp(this, 12),
                PUi.dp(this, 14), PUi.dp(this, 12));
        card.addView(PUi.text(this, "Beta", 15, R.color.bn_text, 700));
        PUi.add(card, PUi.small(this,
                "A pre-release: it becomes a full release after about a day without problems, and until then it may still have a fault. You get it because Beta updates is on in Settings, App."),
                4);
        // Kept out of the focus order, so the D-pad moves between buttons only.
        card.setFocusable(false);
        return card;
    }

    /** The version with " (beta)" for a beta. */
    private static String version(Offer offer) {
        // For example, version "1.2" of a beta gives "1.2 (beta)".
        return offer.version + (offer.beta ? " (beta)" : "");
    }

    /** The running version. */
    private static String have() {
        return "You have 0.1.11".concat(Updates.runningBeta() ? ", a beta." : ".");
    }

    /** The running version, and on a beta whether the next update may be a beta. */
    private String newest() {
        // Outside a beta this is just have(). On a beta with Beta updates off, the extra sentence
        // is appended.
        if (!Updates.runningBeta()) return have();
        return have() + (PeanutsPrefs.betaUpdates(this) ? ""
                : " Beta updates is off, so the next update is a full release.");
    }

    // ---- the state, from the updater alone --------------------------------------------------

    /** The label of the primary button, shown on the bottom screen. */
    private String primaryWord = "";

    /**
     * Called from build, from onStart and for every change Updates reports. The progress numbers
     * and header are refreshed on every call; the card itself is rebuilt only when the key
     * changes.
     */
    private void update() {
        if (notesOnly || isFinishing()) return;

        Offer offer = Updates.offer();
        Problem shownProblem = Updates.problem();
        // The state card is rebuilt only when the state changes, not on every progress tick.
        String key = Updates.phase() + "|" + (offer == null ? "" : offer.tag) + "|"
                + (shownProblem == null ? "" : shownProblem.text) + "|" + Updates.asks();
        if (!key.equals(shown)) {
            shown = key;
            state(offer, shownProblem);
        }
        numbers();

        // headTitle exists only in the narrow layout.
        if (headTitle != null && !wide) {
            headTitle.setText(offer == null ? "Peanuts Native 0.1.11" : "Version " + version(offer));
            headLine.setText(offer != null ? facts(offer) : "");
            headLine.setVisibility(offer != null ? View.VISIBLE : View.GONE);
        }
        if (headBeta != null) headBeta.setVisibility(offer != null && offer.beta ? View.VISIBLE : View.GONE);

        // The notes follow the offer; without one the changelog of the running version is shown.
        if (offer != null && !offer.tag.equals(notesOf)) { notesOf = offer.tag; notes(offer.notes, offer.tag); }
        else if (offer == null && notesOf == null && Updates.phase() != Updates.Phase.CHECKING) {
            notesOf = ""; changelog();
        }
    }

    private String notesOf;

    /** The version card line: the running version, the size, the source and what stays. */
    private String facts(Offer offer) {
        // Problem.mb formats the APK size in bytes.
        return have() + " " + Problem.mb(offer.apk.size) + " from " + offer.sourceName
                + ". Games, builds, saves, mods and settings stay.";
    }

    // ---- the state -------------------------------------------------------------------------------

    private boolean followed;

    private void state(Offer offer, Problem problem) {
        // The focus is read before the views are removed, because removing them drops it.
        View was = getCurrentFocus();
        boolean intendedHere = was != null && isIn(was, state);

        state.removeAllViews();
        // The old progress views and primary action are cleared, so numbers() skips a card without
        // progress and explain() does not show the previous label.
        bar = null; left = null; percent = null; amount = null; primary = null; primaryWord = "";

        switch (Updates.phase()) {
            case CHECKING -> {
                words("Checking for updates", null);
                ProgressBar spinner = Strip.card(this);
                spinner.setIndeterminate(true);
                PUi.add(state, spinner, 14);
            }
            case NONE -> {
                words("You have the newest version", newest());
                buttons(main("Check again", () -> { if (source != null) Updates.check(this, source); }));
            }
            case FOUND -> {
                // The narrow layout shows these facts in the version card.
                if (wide) words("Version " + version(offer), facts(offer));
                List<View> buttons = new ArrayList<>();
                buttons.add(main("Update", () -> Updates.download(this, false)));
                buttons.add(other("Later", this::finish));
                buttons.add(other("Skip " + offer.version,
                        () -> { Updates.skip(this); finish(); }));
                buttons(buttons.toArray(new View[0]));
            }
            case RUNNING -> {
                words("Downloading " + offer.version, null);
                progress();
                PUi.add(state, PUi.small(this, "You can leave this page. The download goes on while the app is open."),
                        10);
                buttons(other("Pause", Updates::pause));
                // Pause is a tonal button from other(), so its label is set here to still show it
                // on the A key.
                primaryWord = "Pause";
            }
            case PAUSED -> {
                words("Paused", "What is downloaded is kept, also when you close the app.");
                progress();
                buttons(main("Go on", () -> Updates.download(this, false)),
                        other("Delete download", () -> Updates.discard(this)));
            }
            case READY -> {
                words("Downloaded and checked",
                        "Android asks once. Then the app closes, and the next start is " + offer.version + ".");
                buttons(main("Install", () -> Updates.install(this)),
                        other("Later", this::finish));
            }
            case INSTALLING -> {
                words(Updates.asks() ? "Android asks you now" : "Handing it to Android",
                        Updates.asks() ? "Confirm the installation there. Nothing is installed without your yes."
                                : "The download is checked once more.");
                if (Updates.asks()) {
                    buttons(main("Ask again",
                            () -> Updates.install(this)));
                } else {
                    ProgressBar spinner = Strip.card(this);
                    spinner.setIndeterminate(true);
                    PUi.add(state, spinner, 14);
                }
            }
            // All remaining phases, FAILED among them, show the failure.
            default -> failed(offer, problem);
        }

        // The first button takes the focus on the first build, or when the focus was in the state card.
        if (intendedHere || !followed) {
            state.post(() -> {
                View first = SettingsPage.firstClickable(state);
                if (first != null && !first.isInTouchMode()) first.requestFocus();
            });
        }
        followed = true;

        explain(offer, problem);
    }

    /** A failure: its title and text, and the buttons for the next step it needs. */
    private void failed(Offer offer, Problem problem) {
        words(problem.why.title, problem.text);
        boolean checking = Updates.failedIn() == Updates.Phase.CHECKING;
        boolean installing = Updates.failedIn() == Updates.Phase.INSTALLING;
        // Partial progress is shown only for download failures with some but not all bytes
        // received.
        if (!checking && !installing && Updates.done() > 0 && Updates.done() < Updates.total())
            progress();
        Runnable again = checking ? () -> { if (source != null) Updates.check(this, source); }
                : installing ? () -> Updates.install(this)
                : () -> Updates.download(this, false);
        String label = checking ? "Check again"
                : installing ? "Install"
                : Updates.done() > 0 ? "Go on"
                : "Try again";
        // This stays null without an offer or a page; buttons() skips nulls.
        Button url = offer != null && offer.page != null
                ? other("Open release page", () -> Updates.openPage(this)) : null;
        // problem.why.next chooses the row of buttons.
        switch (problem.why.next) {
            case ANYWAY -> {
                List<View> row = new ArrayList<>();
                // This is the only call in the page that passes true to download.
                row.add(main("Download now", () -> Updates.download(this, true)));
                row.add(other("Not now", this::finish));
                buttons(row.toArray(new View[0]));
            }
            case STORAGE -> buttons(main("Open storage",
                    () -> Updates.openStorage(this)), other(label, again));
            case AGAIN -> buttons(main("Download again",
                    () -> Updates.download(this, false)), url);
            // The release page becomes the primary button when it is known; otherwise the retry
            // does. BLOCKED also gets a second button labelled Install that runs again.
            case PAGE -> buttons(url != null ? main("Open release page",
                    () -> Updates.openPage(this)) : main(label, again),
                    problem.why == Problem.Why.BLOCKED ? other("Install", again)
                            : null);
            // NOT_ALLOWED offers only the Android settings, and BUILD_RUNS offers Install next to
            // Builds. Every other reason gets the retry plus the release page, except ABORTED and
            // GAME_RUNS, which get no page button.
            default -> {
                if (problem.why == Problem.Why.NOT_ALLOWED)
                    buttons(main("Open Android settings",
                            () -> Updates.openPermission(this)));
                else if (problem.why == Problem.Why.BUILD_RUNS)
                    buttons(main("Install", again),
                            other("Open Builds", this::builds));
                else buttons(main(label, again),
                    problem.why == Problem.Why.ABORTED || problem.why == Problem.Why.GAME_RUNS ? null : url);
            }
        }
    }

    /** Opens the app's Builds page. */
    private void builds() {
        // Restarts the app's own launch activity with the builds extra. Without a launch intent
        // the page only closes.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) startActivity(launch.putExtra("dev.peanuts.builds", "now"));
        finish();
    }

    /** The heading of a state and its text; after the first build both are announced. */
    private void words(String heading, String text) {
        // The first build is not announced; later states are read out as heading and text joined
        // by ". ".
        if (followed)
            state.announceForAccessibility(text == null ? heading : heading + ". " + text);
        TextView there = PUi.heading(this, heading);
        there.setAccessibilityHeading(true);
        PUi.add(state, there, 0);
        if (text != null && !text.isEmpty()) PUi.add(state, PUi.body(this, text), 4);
    }

    // ---- the progress -----------------------------------------------------------------------------

    private void progress() {
        // The large percentage only in the wide layout; the narrow one puts it in the amount line.
        if (wide) {
            percent = PUi.text(this, "", 34, R.color.bn_text, 700);
            PUi.add(state, percent, 8);
        }
        bar = Strip.card(this);
        // A maximum of 1000 gives steps of 0.1 %.
        bar.setMax(1000);
        PUi.add(state, bar, 8);
        amount = PUi.small(this, "");
        PUi.add(state, amount, 6);
        left = PUi.small(this, "");
        PUi.add(state, left, 0);
        // Only the amount line is read by accessibility services.
        for (View v : new View[] {percent, bar, amount, left}) if (v != null)
            v.setImportantForAccessibility(v == amount
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Returns at once when the card has no progress section. The total is clamped to at least 1 so
     * an unknown total cannot divide by zero, and done is clamped to the total so the bar never
     * passes 1000. For example, 20 MiB of 80 MiB gives bar 250, rounded 25 and, narrow, "25%, 20
     * of …".
     */
    private void numbers() {
        if (bar == null) return;
        long of = Math.max(1, Updates.total());
        long got = Math.min(Updates.done(), of);
        bar.setProgress((int) (got * 1000 / of));

        // Integer division truncates, so 99.9 % shows as 99%.
        int rounded = (int) (got * 100 / of);
        if (percent != null) percent.setText(rounded + "%");
        amount.setText((wide ? "" : rounded + "%, ")
                + Math.round(got / 1_048_576.0) + " of " + Problem.mb(of));

        // Seconds left; negative when unknown.
        long seconds = Updates.left();
        // Adding 30 rounds to the nearest minute. For example, 45 s gives "Less than a minute", 75
        // s "About a minute", 90 s (90 + 30) / 60 = 2 minutes and 150 s 3 minutes.
        left.setText(seconds < 0 ? ""
                : seconds < 50 ? "Less than a minute left"
                : seconds < 90 ? "About a minute left" : "About " + (seconds + 30) / 60 + " minutes left");
        left.setVisibility(seconds < 0 ? View.GONE : View.VISIBLE);

        // Calling this on every tick keeps the bottom screen's percentage current.
        explain(Updates.offer(), Updates.problem());
    }

    // ---- the buttons ------------------------------------------------------------------------------

    private Runnable primary;

    /**
     * If a build calls main() more than once, the last call sets primary and primaryWord.
     */
    private Button main(String label, Runnable run) {
        primary = run;
        primaryWord = label;
        return PUi.button(this, label, PUi.Kind.PRIMARY, Haptics.on(Haptics.Word.CLICK, v -> run.run()));
    }

    private Button other(String label, Runnable run) {
        return PUi.button(this, label, PUi.Kind.TONAL, Haptics.on(Haptics.Word.CLICK, v -> run.run()));
    }

    /** Adds the buttons, skipping nulls: one per line when wide, else at most two per row. */
    private void buttons(View... views) {
        if (wide) {
            for (int i = 0; i < views.length; i++) if (views[i] != null)
                PUi.add(state, views[i], i == 0 ? 16 : 8);
            return;
        }
        LinearLayout line = PUi.row(this);
        int onLine = 0;
        for (View view : views) {
            if (view == null) continue;
            // A full row is added to the card before a new one starts.
            if (onLine == 2) { PUi.add(state, line, 12); line = PUi.row(this); onLine = 0; }
            LinearLayout.LayoutParams p = PUi.weight();
            if (onLine > 0) p.leftMargin = PUi.dp(this, 10);
            line.addView(view, p);
            onLine++;
        }
        // The last row is always added, even when every button was null.
        PUi.add(state, line, 12);
    }

    /** Whether the view is the outer view or lies anywhere inside it. */
    private static boolean isIn(View inner, View outer) {
        // Walks up the parents until it finds outer or reaches a parent that is not a View, such
        // as the view root.
        for (Object node = inner; node instanceof View; node = ((View) node).getParent())
            if (node == outer) return true;
        return false;
    }

    // ---- the bottom screen ------------------------------------------------------------------------

    private void explain(Offer offer, Problem problem) {
        if (notesOnly) return;
        BottomScreen.Explain screen = new BottomScreen.Explain();
        screen.key = "update:" + Updates.phase();
        screen.icon = "update";
        screen.place = "Update";
        // The text follows the same phases as state(). RUNNING adds a truncated percentage value
        // computed the same way as numbers().
        switch (Updates.phase()) {
            case CHECKING -> {
                screen.title = "Checking for updates";
                screen.text = "The app asks GitHub for a newer version.";
            }
            case FOUND -> {
                screen.title = "Download and install " + version(offer);
                screen.text = (offer.beta ? "A beta: it becomes a full release after about a day. " : "")
                        + "Downloads " + Problem.mb(offer.apk.size)
                        + " and checks the file. Android then asks once before it installs. Nothing is installed without your yes.";
            }
            case RUNNING -> {
                screen.title = "Downloading " + offer.version;
                screen.value = Updates.done() * 100 / Math.max(1, Updates.total()) + " %";
                screen.text = "If the app or the network closes, the download goes on from here next time. The file is checked before Android gets it.";
            }
            case PAUSED -> {
                screen.title = "Paused";
                screen.text = "What is downloaded is kept, also when you close the app.";
            }
            case READY -> {
                screen.title = "Install " + offer.version;
                screen.text = "Games, builds, saves, mods and settings stay. The app closes, and the next start is the new version.";
            }
            case INSTALLING -> {
                screen.title = "Android asks you";
                screen.text = "Confirm the installation there. Nothing is installed without your yes.";
            }
            // FAILED takes the title and text of the current problem.
            case FAILED -> { screen.title = problem.why.title; screen.text = problem.text; }
            default -> {
                screen.title = "You have the newest version";
                screen.text = newest();
            }
        }
        List<String[]> keys = new ArrayList<>();
        // The A key is listed only when a primary label exists; the B key is always listed.
        if (!primaryWord.isEmpty()) keys.add(new String[]{"A", primaryWord});
        keys.add(new String[]{"B", "Back"});
        screen.keys = keys;
        BottomScreen.pageExplain(screen);
    }

    // ---- the changelog ----------------------------------------------------------------------------

    public static boolean sample(Activity activity, Offer offer, Updates.Source source) {
        return true;
    }

    /** Loads the changelog of the running version; a failure shows its reason and a retry. */
    private void changelog() {
        // A spinner shows while Updates fetches the changelog. The callback gets either the text
        // or a failed Problem.
        notes.removeAllViews();
        ProgressBar waiting = Strip.card(this);
        waiting.setIndeterminate(true);
        notes.addView(waiting, PUi.fill());
        Updates.changelog(this, source, (text, failed) -> {
            // After the activity is destroyed the result is dropped.
            if (isDestroyed()) return;
            // An offer found meanwhile has put its own notes in place; they stay.
            if (!notesOnly && !"".equals(notesOf)) return;
            if (failed == null) { notes(text, "0.1.11"); return; }
            notes.removeAllViews();
            PUi.add(notes, PUi.heading(this, failed.why.title), 0);
            PUi.add(notes, PUi.body(this,
                    failed.why == Problem.Why.CHECK_OFFLINE
                            ? "The changelog comes from GitHub and is kept after that. Connect, then try again."
                            : failed.text),
                    4);
            // The retry simply runs changelog() again; main() also makes it the primary label.
            PUi.add(notes, main("Try again", this::changelog),
                    14, PUi.wrap());
        });
    }

    /**
     * Parses the notes off the main thread and builds their views on it. A body that cannot be shown
     * leaves a short message instead.
     */
    private void notes(String body, String tag) {
        notes.removeAllViews();
        if (body == null || body.trim().isEmpty()) {
            // In the full page with an offer and a tag the message says the release has none;
            // otherwise it points to the release page.
            notes.addView(PUi.small(this, !notesOnly && !tag.isEmpty() && Updates.offer() != null
                    ? "This release has no notes." : "The notes of this version are on its release page."));
            return;
        }
        ProgressBar waiting = Strip.card(this);
        waiting.setIndeterminate(true);
        notes.addView(waiting, PUi.fill());
        // The card is captured so that a result arriving after build replaced notes is dropped by
        // the board != notes test.
        LinearLayout board = notes;
        new Thread(() -> {
            // Parsing runs on the worker thread. The views are built in the post, on the main
            // thread.
            List parsed = GitHubText.parseRelease(body);
            board.post(() -> {
                if (isDestroyed() || board != notes) return;
                board.removeAllViews();
                // If building the views fails, the partly filled card is replaced by a short
                // message.
                try { ReleaseView.fill(this, board, parsed, source); }
                catch (RuntimeException bad) {
                    Log.e(TAG, "the notes did not show", bad);
                    board.removeAllViews();
                    board.addView(PUi.small(this, "The notes could not be shown. They are on the release page."));
                }
            });
        }, "release-notes").start();
    }

}
