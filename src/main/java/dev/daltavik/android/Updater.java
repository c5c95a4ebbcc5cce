/*
 * Looks for a newer release of the app, downloads its APK and hands it to the system package
 * installer. The automatic check in onStart and the manual checkNow both fetch every release
 * source's list in parallel under one joint deadline, then let UpdateCheck pick an update. A found
 * update is shown as a page whose download action runs fetch on a worker thread. Fetch verifies
 * the file's length and SHA-256 before install commits it through a PackageInstaller session.
 * Static state ties the steps together: the APK held in pending while the install permission is
 * asked for, the front activity set by resume, and the once-per-process receiver that handles the
 * installer's result.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.peanuts.InternalBroadcast;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ui.GitHubText;
import dev.peanuts.ui.UpdatePage;
import dev.peanuts.update.Offer;
import dev.peanuts.update.TestRelease;
import dev.peanuts.update.Updates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks the app's release sources for a newer version, downloads the APK
 * from the release, verifies its size and SHA-256 and hands it to the system
 * installer.
 */
final class Updater {

    /**
     * Log tag used by every message this class writes.
     */
    private static final String TAG = "nxupdate";

    /**
     * With no override keys, sources hands this repository path to UpdateCheck.github as the one
     * release source.
     */
    static final String PEANUTS_REPO = "example-owner/peanuts-native";

    /**
     * Timeouts in milliseconds for release-list requests, which are small JSON answers.
     */
    private static final int API_CONNECT_MS = 6000;
    private static final int API_READ_MS = 8000;

    /**
     * Download timeouts are longer because the body is the whole APK.
     */
    private static final int DL_CONNECT_MS = 15000;
    private static final int DL_READ_MS = 30000;

    // Ceilings against a hostile or broken answer.
    private static final int MAX_LIST = 4 << 20;
    /**
     * 1L << 30 is 1,073,741,824 bytes, the "1 GB" in fetch's message. It is checked against both
     * the announced size and the bytes actually received.
     */
    private static final long MAX_APK = 1L << 30;

    /**
     * Appended to the package name to form the broadcast action. commit's PendingIntent and
     * receiver's IntentFilter must build the same string, or install results are never heard.
     */
    private static final String ACTION = ".UPDATE_INSTALL_STATUS";

    /**
     * Main-thread handler: the check, download and progress threads post all dialog, toast and
     * view work through it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** At most one automatic look per process. */
    private static boolean checkedThisStart;

    // The install-result receiver is registered once per process.
    private static boolean receiverOn;

    /** The activity currently in front: the installer's confirmation is
     * started from it when it is still there. */
    private static WeakReference<Activity> front = new WeakReference<>(null);

    /** The downloaded APK while the install-from-this-app permission is being
     * asked for in settings: null otherwise. */
    private static File pending;

    /**
     * Every member is static, so there are no instances.
     */
    private Updater() {}

    /**
     * Non-null only from install's permission request until resume or the dialog's Cancel clears
     * it.
     */
    static File pending() {
        return pending;
    }

    /** The test override settings: none in this build. */
    private static Map<String, String> override(Context c) {
        // Returns a new empty map on each call, so sources, version and TestRelease.list see no
        // override keys.
        return new HashMap<>();
    }

    /** Is there anything to check against this build? */
    static boolean available(Context c) {
        // True when sources yields at least one source; with the empty override map that list
        // holds the single GitHub source.
        return !sources(c).isEmpty();
    }

    /** The release sources to ask, in order. Empty means nothing to check. */
    static List<UpdateCheck.Source> sources(Context c) {
        Map<String, String> ov = override(c);
        List<UpdateCheck.Source> out = new ArrayList<>();
        // With the override map empty, all three parts hold: the literal is non-empty and the two
        // package strings are equal. So the single GitHub source is returned and the keys below
        // are not read.
        if (ov.isEmpty()
                && !"peanuts-native-0.1.11".isEmpty()
                && "dev.daltavik.android.peanuts".equals("dev.daltavik.android.peanuts")) {
            out.add(UpdateCheck.github(PEANUTS_REPO));
            return out;
        }
        // Otherwise each key present adds one source, in the fixed order repo, forgejo, dir, url.
        if (ov.containsKey("repo")) out.add(UpdateCheck.github(ov.get("repo")));
        if (ov.containsKey("forgejo")) out.add(UpdateCheck.forgejo(ov.get("forgejo")));
        if (ov.containsKey("dir")) {
            // The "dir" key adds a GitHub source under a fixed placeholder name; the key's value
            // is not used here.
            out.add(UpdateCheck.github("test/test"));
        }
        if (ov.containsKey("url")) {
            // The url override becomes a custom JSON source named after its host, or the whole URL
            // when Uri finds no host.
            String u = ov.get("url");
            // the override's own host may serve the APK as well
            String host = Uri.parse(u).getHost();
            List<String> hosts = new ArrayList<>(UpdateCheck.github("example-dev/BananaNative").assetHosts);
            if (host != null) hosts.add(host.toLowerCase(Locale.ROOT));
            out.add(new UpdateCheck.Source(host == null ? u : host, u, "application/json", null,
                    hosts.toArray(new String[0])));
        }
        return out;
    }

    /** The version compared against the newest tag: the override's or the build's own. */
    static String version(Context c) {
        // Must parse as X.Y.Z through UpdateCheck.appVersion, or both onStart and checkNow skip
        // the comparison.
        return override(c).getOrDefault("version", "0.1.11");
    }

    /**
     * GET one https URL into an open connection, following redirects. With
     * bust set, caches are bypassed.
     */
    private static HttpsURLConnection open(String url, String accept, String source,
                                           int connectMs, int readMs, boolean bust)
            throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, which why reports through
        // its generic fallback.
        URL u = new URL(url);
        // Non-https links are refused before any connection opens, and as a Failure, so the popup
        // shows this message as it stands.
        if (!"https".equals(u.getProtocol())) {
            throw new Failure("not an https link: " + url);
        }
        // The cast holds because the protocol was just checked to be https.
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setRequestProperty("User-Agent", "BananaNative-updater");
        c.setRequestProperty("Accept", accept);
        // Only release-list requests set bust; APK downloads go through caches normally.
        if (bust) {
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("Pragma", "no-cache");
            c.setUseCaches(false);
        }
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        // HttpURLConnection follows redirects only within the same protocol, so an https request
        // is not redirected to plain http.
        c.setInstanceFollowRedirects(true);
        // Updates.listAnswer receives the connection after the headers are set but before the
        // response is read, and only for busted list requests.
        if (bust) Updates.listAnswer(c);
        // This call sends the request and reads the status line; connect and read timeouts surface
        // here as SocketTimeoutException.
        int code = c.getResponseCode();
        // Both 403 and 429 are reported as a rate limit naming the source, and the connection is
        // closed first.
        if (code == HttpsURLConnection.HTTP_FORBIDDEN
                || code == 429) {
            // 403 or 429: rate limited
            c.disconnect();
            throw new Failure(source + " rate limit, try again later");
        }
        // Any other status fails with its code, for example "<source> answered HTTP 404";
        // redirects have already been followed by now.
        if (code != HttpsURLConnection.HTTP_OK) {
            c.disconnect();
            throw new Failure(source + " answered HTTP " + code);
        }
        // The caller owns the open connection and must disconnect it.
        return c;
    }

    /** What went wrong, as one short sentence for the popup rather than a stack trace. */
    private static String why(Throwable e, String source) {
        // Order matters: Failure is tested before IllegalArgumentException, because Failure
        // messages are already written for the user.
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return "No network (cannot reach " + source + ")";
        }
        if (e instanceof SocketTimeoutException) {
            return "No network (" + source + " did not answer in time)";
        }
        if (e instanceof Failure) return e.getMessage();
        if (e instanceof IllegalArgumentException) {
            return source + "'s answer could not be read: " + e.getMessage();
        }
        // The last fallback uses the exception's message, or its class name when the message is
        // null.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** One source's release list. */
    private static List<UpdateCheck.Release> releases(UpdateCheck.Source s) throws IOException {
        // the current time busts any cache between here and the source
        HttpsURLConnection c = open(UpdateCheck.busted(s.api, Long.toString(System.currentTimeMillis())),
                s.accept, s.name, API_CONNECT_MS, API_READ_MS, true);
        // Filled inside the try so the connection is disconnected in finally, even when the answer
        // is too large.
        String body;
        try (InputStream in = c.getInputStream()) {
            // Asking for one byte past MAX_LIST (4 MiB) lets the check below tell an answer of
            // exactly 4 MiB from a larger one.
            byte[] b = Streams.readUpTo(in, MAX_LIST + 1);
            if (b.length > MAX_LIST) {
                throw new Failure(s.name + "'s answer is too large");
            }
            body = new String(b, StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        // Parse errors thrown as IllegalArgumentException become "…'s answer could not be read" in
        // why.
        return UpdateCheck.parse(body, s);
    }

    /**
     * Every source's release list, one entry per source in source order,
     * asked in parallel under one joint deadline. A slot that stays null is a
     * source that did not answer; if none answered, every reason is joined
     * into the thrown message.
     */
    static List<List<UpdateCheck.Release>> releases(Context c) throws IOException {
        List<UpdateCheck.Source> sources = sources(c);
        int n = sources.size();
        final List<List<UpdateCheck.Release>> got = new ArrayList<>();
        // Holds each failed source's reason at the same index as its slot in got.
        final String[] reasons = new String[n];
        Thread[] workers = new Thread[n];
        for (int i = 0; i < n; i++) {
            // got is pre-filled with null so each worker can set its own slot by index.
            got.add(null);
            final int slot = i;
            final UpdateCheck.Source s = sources.get(i);
            // Each worker catches every Throwable, so a failing source yields a reason instead of
            // an empty slot with no explanation.
            Thread t = new Thread(() -> {
                List<UpdateCheck.Release> r = null;
                String why = null;
                try {
                    r = releases(s);
                } catch (Throwable e) {
                    why = why(e, s.name);
                }
                // Result and reason are written together under got's lock. The read below takes
                // the same lock, which also covers workers that finish after their join has timed
                // out.
                synchronized (got) {
                    got.set(slot, r);
                    reasons[slot] = why;
                }
            }, "nx-update-" + i);
            workers[i] = t;
            t.start();
        }
        // one deadline for them all
        long deadline = System.currentTimeMillis() + 16000L;
        for (Thread t : workers) {
            try {
                // join(0) would wait forever, so once the deadline has passed each remaining join
                // waits 1 ms.
                t.join(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops; whatever has arrived is still
                // collected below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        List<List<UpdateCheck.Release>> out = new ArrayList<>();
        boolean answered = false;
        StringBuilder why = new StringBuilder();
        synchronized (got) {
            for (int i = 0; i < n; i++) {
                List<UpdateCheck.Release> r = got.get(i);
                // A null slot with no reason is a worker that did not finish before the deadline.
                if (r == null) {
                    String w = reasons[i] != null ? reasons[i]
                            : "No network (" + sources.get(i).name + " did not answer in time)";
                    Log.w(TAG, "release source " + sources.get(i).name + " failed: " + w);
                    // Reasons are joined with "; ", for example "A rate limit, try again later; No
                    // network (cannot reach B)".
                    why.append(why.length() > 0 ? "; " : "").append(w);
                } else {
                    answered = true;
                }
                // Null slots are kept so positions still match the source order that pickAll
                // receives.
                out.add(r);
            }
        }
        // Throws only when no source answered. With no sources at all, the message is "no release
        // source".
        if (!answered) {
            throw new Failure(n == 0 ? "no release source" : why.toString());
        }
        return out;
    }

    /** Has this activity gone? */
    private static boolean gone(Activity a) {
        // Both are tested because a finishing activity is not yet destroyed.
        return a.isFinishing() || a.isDestroyed();
    }

    /** The automatic check: at most once per process, silent on failure. */
    static void onStart(Activity act) {
        // UpdatePage.onStart gets the first say. When it returns true, nothing else runs and
        // checkedThisStart stays unset.
        if (UpdatePage.onStart(act, peanuts(act), checks(act))) return;
        if (checkedThisStart) return;
        checkedThisStart = true;
        // The worker does its file and network work with the application context; act is only used
        // in the posted UI step.
        Context app = act.getApplicationContext();
        new Thread(() -> {
            // Old downloads are deleted before each automatic check, except the APK that is
            // waiting for permission.
            cleanup(app);
            if (!available(app)) return;
            int[] current = UpdateCheck.appVersion(version(app));
            if (current == null) {
                Log.i(TAG, "check skipped: version " + version(app) + " is not X.Y.Z");
                return;
            }
            UpdateCheck.Update u;
            try {
                // pickAll gets the per-source lists, including null slots, and the parsed current
                // version; null means nothing newer.
                u = UpdateCheck.pickAll(releases(app), current);
            } catch (Throwable e) {
                Log.w(TAG, "update check failed: " + why(e, "the release sources"));
                return;
            }
            if (u == null) {
                Log.i(TAG, "up to date (" + version(app) + ")");
                return;
            }
            Log.i(TAG, u.tag() + " is newer than " + version(app) + ": " + u.apk.name);
            UpdateCheck.Update found = u;
            UI.post(() -> {
                // The activity may have finished during the network round trip, so the popup is
                // skipped then.
                if (gone(act)) return;
                popup(act, found);
            });
        }, "nx-update-check").start();
    }

    /** "Check for updates" in settings: asks now, always answers something. */
    static void checkNow(Activity act) {
        // Unlike onStart, every early exit here tells the user why nothing was checked.
        if (!available(act)) {
            msg(act, "Updates", "Only the release app checks for updates. A test app "
                    + "checks when update.txt in its files folder names repo= or url=.");
            return;
        }
        int[] current = UpdateCheck.appVersion(version(act));
        if (current == null) {
            msg(act, "Updates", "This build's version (" + version(act)
                    + ") is not a release version: nothing to compare.");
            return;
        }
        // UpdatePage.checkNow may take over, but only after both preconditions have passed.
        if (UpdatePage.checkNow(act, peanuts(act))) return;
        // A non-cancellable wait dialog stays up until the posted result step dismisses it.
        AlertDialog wait = new PadFocus.Builder(act)
                .setMessage("Checking for updates…")
                .setCancelable(false).create();
        wait.show();
        Context app = act.getApplicationContext();
        new Thread(() -> {
            String err = null;
            UpdateCheck.Update u = null;
            try {
                u = UpdateCheck.pickAll(releases(app), current);
            } catch (Throwable e) {
                err = why(e, "the release sources");
                Log.w(TAG, "update check failed: " + err);
            }
            String status = err;
            UpdateCheck.Update found = u;
            UI.post(() -> {
                // Dismisses only a showing dialog of an activity that is not destroyed, so no
                // detached window is touched.
                if (wait.isShowing() && !act.isDestroyed()) wait.dismiss();
                if (gone(act)) return;
                // Three outcomes: an error toast, an up-to-date toast with the current version, or
                // the update page.
                if (status != null) {
                    Toast.makeText(act, "Update check failed: " + status,
                            Toast.LENGTH_LONG).show();
                } else if (found == null) {
                    Toast.makeText(act, "You're up to date (v"
                                    + UpdateCheck.text(current) + ")",
                            Toast.LENGTH_LONG).show();
                } else {
                    popup(act, found);
                }
            });
        }, "nx-update-check").start();
    }

    private static void msg(Activity act, String title, String text) {
        new PadFocus.Builder(act)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show();
    }

    static void popup(Activity act, UpdateCheck.Update update) {
        // UpdatePage.sample may show the offer itself; otherwise ReleasePage opens with download
        // as its action.
        if (UpdatePage.sample(act, offer(update), peanuts(act))) return;
        try {
            ReleasePage.show(act, update, version(act), () -> download(act, update));
        } catch (Throwable e) {
            Log.e(TAG, "the update page did not open for " + update.tag(), e);
            try {
                Toast.makeText(act, "Version " + UpdateCheck.text(update.version)
                        + " is available, but its page could not be shown. Get it from"
                        + " the project's releases page.", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
                // nothing more to show
            }
        }
    }

    /**
     * The release notes blocks as styled text: bold headings in three sizes,
     * bullet and numbered lists with indents per level, and bold, italic,
     * code and https link spans. Images are left out.
     */
    static CharSequence styled(Context c,
                                       List<GitHubText.Block> blocks) {
        // Spans are collected in marks and applied only after trailing newlines are trimmed, so
        // their ends can be clamped to the final length.
        SpannableStringBuilder b = new SpannableStringBuilder();
        List<Object[]> marks = new ArrayList<>();
        // Sizes are converted from dp, so indents and bullet dots scale with screen density.
        int step = Ui.dp(c, 18); // indent per nesting level
        int gap = Ui.dp(c, 8);
        int dotR = Ui.dp(c, 3);
        int dot = Ui.col(c, R.color.bn_text_2);
        int code = Ui.col(c, R.color.bn_card_stroke);
        GitHubText.Kind prev = null;
        for (GitHubText.Block bl : blocks) {
            // Image blocks are skipped without updating prev, so spacing is decided by the block
            // before the image.
            if (bl.kind == GitHubText.Kind.IMAGE) continue;
            boolean li = bl.kind == GitHubText.Kind.BULLET || bl.kind == GitHubText.Kind.NUMBER;
            boolean prevLi = prev == GitHubText.Kind.BULLET || prev == GitHubText.Kind.NUMBER;
            // consecutive list items get no blank line between them
            if (b.length() > 0 && (!li || !prevLi)) b.append("\n");
            int start = b.length();
            // A numbered item's text is prefixed with its label and a space. For example, label
            // "2." with text "Fix" gives "2. Fix", and body starts 3 characters after start.
            String marker = bl.kind == GitHubText.Kind.NUMBER ? bl.label + " " : "";
            b.append(marker).append(bl.text);
            int body = start + marker.length();
            int end = b.length();
            b.append("\n");
            for (GitHubText.Span s : bl.spans) {
                // Inline span offsets are relative to the block text, so they are shifted past the
                // start and the marker.
                int from = body + s.start;
                int to = body + s.end;
                // Empty or reversed spans are dropped.
                if (to <= from) continue;
                if (s.style == GitHubText.Style.BOLD) {
                    marks.add(new Object[]{new StyleSpan(Typeface.BOLD), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                } else if (s.style == GitHubText.Style.ITALIC) {
                    marks.add(new Object[]{new StyleSpan(Typeface.ITALIC), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                } else if (s.style == GitHubText.Style.CODE) {
                    marks.add(new Object[]{new TypefaceSpan("monospace"), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                    marks.add(new Object[]{new BackgroundColorSpan(code), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                } else if (s.style == GitHubText.Style.LINK
                        && s.url != null && s.url.startsWith("https://")) {
                    // only https links become clickable
                    marks.add(new Object[]{new URLSpan(s.url), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                }
            }
            // A block with no text gets no heading or list styling.
            if (end == start) {
                // an empty line gets no marker and no indent
                prev = bl.kind;
                continue;
            }
            if (bl.kind == GitHubText.Kind.HEADING) {
                marks.add(new Object[]{new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                // Heading level 1 or lower is scaled ×1.3, level 2 ×1.2, and deeper levels ×1.1.
                float scale = bl.level <= 1 ? 1.3f : bl.level == 2 ? 1.2f : 1.1f;
                marks.add(new Object[]{new RelativeSizeSpan(scale), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
            } else if (bl.kind == GitHubText.Kind.BULLET) {
                // Paragraph spans run to end + 1 so they cover the block's newline. Level-0
                // bullets get only the dot; a level-2 bullet is indented 36 dp first.
                if (bl.level > 0) marks.add(new Object[]{
                        new LeadingMarginSpan.Standard(bl.level * step), start, end + 1,
                        Spanned.SPAN_PARAGRAPH});
                marks.add(new Object[]{new BulletSpan(gap, dot, dotR), start, end + 1,
                        Spanned.SPAN_PARAGRAPH});
            } else if (bl.kind == GitHubText.Kind.NUMBER) {
                // The first line is indented by level steps, and wrapped lines by one more step
                // plus the gap. At level 1 that is 18 dp, then 44 dp.
                int first = bl.level * step;
                marks.add(new Object[]{
                        new LeadingMarginSpan.Standard(first, first + step + gap), start, end + 1,
                        Spanned.SPAN_PARAGRAPH});
            }
            prev = bl.kind;
        }
        // trailing line ends are cut, and the spans are clamped to the text's end
        int end = b.length();
        while (end > 0 && b.charAt(end - 1) == '\n') end--;
        b.delete(end, b.length());
        for (Object[] m : marks) {
            // Ends are clamped because paragraph spans that reached end + 1 on the last block
            // would otherwise pass the trimmed text.
            b.setSpan(m[0], (Integer) m[1], Math.min(end, (Integer) m[2]), (Integer) m[3]);
        }
        return b;
    }

    /**
     * The same two preconditions checkNow tests, passed to UpdatePage.onStart.
     */
    private static boolean checks(Context c) {
        return available(c) && UpdateCheck.appVersion(version(c)) != null;
    }

    /** The update offer the shared page shows. */
    private static Offer offer(UpdateCheck.Update u) {
        // The closure lets the shared page test any asset URL against the same host rule that
        // fetch enforces.
        UpdateCheck.Source s = u.release.source;
        return new Offer(u.tag(), UpdateCheck.text(u.version), u.release.body, u.apk.name,
                u.apk.url, u.apk.size, u.sha256, s.name, s.page,
                u.release.prerelease, url -> UpdateCheck.allowedAsset(url, s));
    }

    /** This build's release sources, wrapped for the shared update page. */
    private static Updates.Source peanuts(Context c) {
        // Each call returns a new object, so from and ownBeta belong to that object alone.
        Context app = c.getApplicationContext();
        return new Updates.Source() {

            /** The source the offered update or notes came from. */
            private UpdateCheck.Source from;

            @Override
            public Offer newest() throws IOException {
                List<List<UpdateCheck.Release>> sources = new ArrayList<>();
                IOException gh = null;
                RuntimeException other = null;
                // Sources are asked one after another with no joint deadline. Failed ones are
                // dropped rather than kept as null slots, and the last error of each kind is
                // remembered.
                for (UpdateCheck.Source s : Updater.sources(app)) {
                    // a test release list is used instead of the source's own
                    try {
                        // When TestRelease.list returns text for the override map, that text is
                        // parsed as the list instead of asking the network.
                        String mine = TestRelease.list(Updater.override(app));
                        sources.add(mine != null
                                ? UpdateCheck.parse(mine, s) : Updater.releases(s));
                    } catch (IOException e) {
                        gh = e;
                    } catch (RuntimeException e) {
                        other = e;
                    }
                }
                // Throws only when no source produced a list, preferring an IOException over a
                // runtime error.
                if (sources.isEmpty() && gh != null) throw gh;
                if (sources.isEmpty() && other != null) throw other;
                int[] cur = UpdateCheck.appVersion(Updater.version(app));
                // Recorded before picking, so beta() reports this call's result.
                ownBeta = UpdateCheck.ownBeta(sources, cur);
                // Unlike onStart and checkNow, this pick also takes the user's beta-updates
                // preference.
                UpdateCheck.Update u = UpdateCheck.pickAll(sources, cur,
                        PeanutsPrefs.betaUpdates(app));
                // When nothing newer is found, from keeps whatever an earlier newest or notes set.
                if (u != null) from = u.release.source;
                return u != null ? Updater.offer(u) : null;
            }

            /** Set by the last newest(). */
            private boolean ownBeta;

            @Override
            public boolean beta() {
                return ownBeta;
            }

            /** The notes of this build's own release, from the first source that has it. */
            @Override
            public String notes() throws IOException {
                // Compares against the literal "0.1.11", not version(app), so an override version
                // does not change which release's notes are shown.
                int[] cur = UpdateCheck.appVersion("0.1.11");
                if (cur == null) return null;
                for (UpdateCheck.Source s : Updater.sources(app)) {
                    String mine = TestRelease.list(Updater.override(app));
                    List<UpdateCheck.Release> list = mine != null
                            ? UpdateCheck.parse(mine, s) : Updater.releases(s);
                    for (UpdateCheck.Release r : list) {
                        int[] v = UpdateCheck.tagVersion(r.tag);
                        // The first non-draft release whose tag parses to a version equal to this
                        // build's wins, and its source becomes from.
                        if (v != null && !r.draft && UpdateCheck.compare(v, cur) == 0) {
                            from = s;
                            return r.body;
                        }
                    }
                }
                return null;
            }

            /** Images resolve through the release's source, else the first source. */
            @Override
            public void picture(Context ctx, String path, int width,
                                Consumer<Bitmap> done) {
                List<UpdateCheck.Source> srcs = Updater.sources(app);
                // Falls back to the first source when neither newest nor notes has set from; with
                // no sources the callback gets null.
                UpdateCheck.Source s = from != null ? from
                        : srcs.isEmpty() ? null : srcs.get(0);
                if (s == null) { done.accept(null); return; }
                // Passes on the loaded result's bitmap, or null when nothing loaded.
                ReleaseImages.load(ctx, path, s, width, p -> done.accept(p == null ? null : p.bitmap));
            }
        };
    }

    private static File dir(Context c) {
        // fetch writes into this folder and cleanup empties it.
        return new File(c.getCacheDir(), "updates");
    }

    /** Old downloads, except the one waiting for the install permission. */
    static void cleanup(Context c) {
        File d = dir(c);
        File[] fs = d.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            // File.equals compares paths, so the APK awaiting the install permission survives the
            // cleanup.
            if (f.equals(pending)) continue;
            if (!f.delete()) Log.w(TAG, "could not delete " + f);
        }
    }

    private static void download(Activity act, UpdateCheck.Update u) {
        LinearLayout v = new LinearLayout(act);
        v.setOrientation(LinearLayout.VERTICAL);
        TextView note = Ui.body(act, "Starting…");
        v.addView(note);
        ProgressBar bar = Ui.progress(act);
        // A maximum of 1000 gives tenths of a percent: 5 MB of 20 MB sets 250.
        bar.setMax(1000);
        Ui.add(v, bar, 12);

        // Cancel sets this one-element flag, which fetch reads after each chunk it reads.
        boolean[] cancelled = {false};
        AlertDialog box = Ui.sheet(act, "Downloading " + u.tag(), v)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, w) -> cancelled[0] = true)
                .show();

        Context app = act.getApplicationContext();
        new Thread(() -> {
            File apk = null;
            String err = null;
            try {
                // fetch reports at most once per 256 KiB plus once at the end, and each report is
                // posted to the main thread.
                apk = fetch(app, u, cancelled, (got, total) -> UI.post(() -> {
                    // When the release gives no size, total is 0 and the bar stays at 0.
                    bar.setProgress(total > 0 ? (int) (got * 1000 / total) : 0);
                    note.setText(UpdateCheck.mb(got) + " of " + UpdateCheck.mb(total));
                }));
            } catch (Throwable e) {
                err = why(e, u.release.source.name);
                Log.w(TAG, "download of " + u.apk.url + " failed: " + err);
            }
            File done = apk;
            String status = err;
            UI.post(() -> {
                if (box.isShowing()) box.dismiss();
                // After a cancel, or once the activity is gone, neither an error nor the installer
                // is shown.
                if (cancelled[0] || gone(act)) return;
                if (status != null) {
                    msg(act, "Update not installed", status);
                } else {
                    install(act, done);
                }
            });
        }, "nx-update-download").start();
    }

    /**
     * Download the asset into the cache dir, verify its size and SHA-256,
     * and return the finished APK. Runs on a background thread; throws on
     * failure and removes the partial file.
     */
    static File fetch(Context c, UpdateCheck.Update u, boolean[] cancelled, Progress p)
            throws IOException {
        // A size of 0 or less counts as unknown and disables the length checks below.
        long expected = u.apk.size;
        if (expected > MAX_APK) {
            throw new Failure("the APK is larger than 1 GB");
        }
        File d = dir(c);
        if (!d.isDirectory() && !d.mkdirs()) {
            throw new Failure("cannot make " + d);
        }
        // The tag is made filename-safe: "v1.2/beta" gives "banana-native-v1.2_beta".
        String base = "banana-native-" + u.tag().replaceAll("[^A-Za-z0-9._-]", "_");
        File part = new File(d, base + ".part");
        File dest = new File(d, base + ".apk");
        // Leftovers with the same names are removed so a stale file cannot be mistaken for this
        // download.
        part.delete();
        dest.delete();

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new Failure("no SHA-256");
        }
        // only the source's own download hosts are allowed
        if (!UpdateCheck.allowedAsset(u.apk.url, u.release.source)) {
            throw new Failure("the download link is not on " + u.release.source.name + ": "
                    + u.apk.url);
        }
        // No cache busting here: only the list requests use it.
        HttpsURLConnection c2 = open(u.apk.url, "application/octet-stream",
                u.release.source.name, DL_CONNECT_MS, DL_READ_MS, false);
        try (InputStream in = c2.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[64 << 10];
            long got = 0, lastNote = 0;
            int n;
            // Ends when read returns -1; with a non-empty buffer, read blocks until it can return
            // at least one byte.
            while ((n = in.read(buf)) > 0) {
                // Checked after each read, so up to one more 64 KiB chunk can arrive before a
                // cancel is noticed.
                if (cancelled[0]) {
                    throw new Failure("cancelled");
                }
                got += n;
                // never more than the ceiling or than the release announced
                if (got > MAX_APK || (expected > 0 && got > expected)) {
                    throw new Failure("the download is larger than the release says");
                }
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                // A progress note goes out each time another 256 KiB has arrived since the last
                // one.
                if (got - lastNote >= (256 << 10)) {
                    lastNote = got;
                    p.at(got, expected);
                }
            }
            p.at(got, expected);
            // A stream that ends short of a known size fails, for example 9,000,000 of 10,000,000
            // bytes.
            if (expected > 0 && got != expected) {
                part.delete();
                throw new Failure("the download is incomplete ("
                        + got + " of " + expected + " bytes)");
            }
            // The digest is formatted as lowercase hex and compared exactly. A release without a
            // SHA-256 skips this check but has already passed the length checks.
            if (u.sha256 != null) {
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest()) {
                    hex.append(String.format(Locale.ROOT, "%02x", b));
                }
                if (!hex.toString().equals(u.sha256)) {
                    part.delete();
                    throw new Failure("the download's SHA-256 does not match the release (" + hex + ")");
                }
                Log.i(TAG, u.apk.name + ": " + got + " bytes, SHA-256 matches");
            } else {
                Log.i(TAG, u.apk.name + ": " + got + " bytes (the release gives no SHA-256)");
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            c2.disconnect();
        }
        // Only a file that passed every check gets the .apk name.
        if (!part.renameTo(dest)) {
            part.delete();
            throw new Failure("cannot rename the download");
        }
        return dest;
    }

    /** Download progress: bytes so far and the expected total. */
    interface Progress {
        /**
         * total is the announced size, which may be 0 when unknown.
         */
        void at(long got, long total);
    }

    /** Expected failure with a user-facing message. */
    private static final class Failure extends IOException {
        /**
         * Being an IOException, it travels through the IOException signatures, and why shows its
         * message as it stands.
         */
        Failure(String m) {
            super(m);
        }
    }

    /** Install the verified APK; without the install-from-this-app permission,
     * asks for it in settings first and keeps the APK pending. */
    private static void install(Activity act, File apk) {
        // Without the "install unknown apps" permission for this app, the APK is kept and the user
        // is sent to settings.
        if (!act.getPackageManager().canRequestPackageInstalls()) {
            // Set so that resume installs the file on return, and so that cleanup spares it
            // meanwhile.
            pending = apk;
            new PadFocus.Builder(act)
                    .setTitle("Allow installs")
                    .setMessage("To install the update, allow Peanuts Native to install "
                            + "apps (\"Install unknown apps\"), then come back.")
                    .setPositiveButton("Open settings", (d, w) ->
                            act.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + act.getPackageName()))))
                    .setNegativeButton("Cancel", (d, w) -> {
                        // Cancel ends the flow and removes the verified download.
                        pending = null;
                        apk.delete();
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        // Cleared before committing so a later resume does not install the same file again.
        pending = null;
        try {
            commit(act, apk);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "install failed: " + e);
            // Session and copy errors are shown with "the installer" as the source.
            msg(act, "Update not installed", why(e, "the installer"));
        }
    }

    /**
     * Called from onResume of the activities: installs the pending APK if the
     * permission was granted meanwhile, else deletes it.
     */
    static void resume(Activity act) {
        // Updated on every resume, before the pending check, so the install result has the latest
        // activity to start the confirmation from.
        front = new WeakReference<>(act);
        if (pending == null) return;
        File apk = pending;
        // When the file no longer exists, the pending install is dropped without a message.
        if (!apk.isFile()) {
            pending = null;
            return;
        }
        // Granted meanwhile: install clears pending and commits.
        if (act.getPackageManager().canRequestPackageInstalls()) {
            install(act, apk);
            return;
        }
        // Returning from settings without granting deletes the APK and ends the flow.
        pending = null;
        apk.delete();
        Toast.makeText(act, "Installs from this app are not allowed: the update was not installed",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Hand the APK to the system installer through a PackageInstaller session;
     * the result comes back to the receiver. A failed session is abandoned.
     */
    private static void commit(Activity act, File apk) throws IOException {
        Context ctx = act.getApplicationContext();
        // Registered before the session exists, so the result broadcast has a listener.
        receiver(ctx);
        PackageInstaller ins = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to installing this app's own package.
        p.setAppPackageName(ctx.getPackageName());
        // Gives the installer the size up front; the whole file is written below as "base.apk".
        p.setSize(apk.length());
        int id = ins.createSession(p);
        try (PackageInstaller.Session s = ins.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] b = new byte[64 << 10];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                // fsync flushes the session's file before it is committed.
                s.fsync(out);
            }
            // The session id is the request code, so each session gets its own PendingIntent. The
            // intent is limited to this package, and FLAG_MUTABLE lets the installer add its
            // status extras.
            s.commit(PendingIntent.getBroadcast(ctx, id,
                    new Intent(ctx.getPackageName() + ACTION).setPackage(ctx.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (IOException | RuntimeException e) {
            // Any failure abandons the session before the error goes back to install.
            ins.abandonSession(id);
            throw e;
        }
        // After commit the session holds the bytes, so the cached APK is deleted.
        apk.delete();
        Log.i(TAG, "install session " + id + " committed");
    }

    /**
     * Whether a result's confirmation intent may be started: only the install
     * confirmation, never aimed at one of this app's own components and
     * carrying no URI permission grants.
     */
    static boolean confirmIntent(Context ctx, Intent confirm) {
        // Only the platform's confirm-install action passes.
        if (!"android.content.pm.action.CONFIRM_INSTALL".equals(confirm.getAction())) {
            return false;
        }
        String me = ctx.getPackageName();
        // The intent must not name this app as its package or component, and must not carry any
        // URI grant flag.
        return !me.equals(confirm.getPackage())
                && (confirm.getComponent() == null || !me.equals(confirm.getComponent().getPackageName()))
                && (confirm.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)) == 0;
    }

    private static synchronized void receiver(Context ctx) {
        // Synchronized, and checked once per process, so repeated installs never add a second
        // receiver.
        if (receiverOn) return;
        receiverOn = true;
        InternalBroadcast.register(ctx, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        // A missing status counts as failure.
                        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                        String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                        // May be null when no activity has resumed or the weak reference has been
                        // cleared.
                        Activity act = front.get();
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            // From API 33 the typed getParcelableExtra is used; older releases use
                            // the untyped form.
                            Intent confirm = Build.VERSION.SDK_INT >= 33
                                    ? i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                                    : i.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (confirm != null) {
                                // below API 33 the carried intent is checked here
                                if (Build.VERSION.SDK_INT < 33
                                        && !confirmIntent(c, confirm)) {
                                    Log.w(TAG, "installer answer ignored: not the install confirmation");
                                    return;
                                }
                                // Started from the live front activity when there is one.
                                // Otherwise it is started from the receiver's context, which needs
                                // FLAG_ACTIVITY_NEW_TASK because that context is not an activity.
                                if (act != null && !gone(act)) {
                                    act.startActivity(confirm);
                                } else {
                                    c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            }
                            return;
                        } else if (status == PackageInstaller.STATUS_SUCCESS) {
                            // Success is only logged.
                            Log.i(TAG, "update installed");
                            return;
                        }
                        Log.w(TAG, "install failed: status " + status
                                + (msg != null ? ": " + msg : ""));
                        // A user abort is only logged; other failures get a dialog when a live
                        // activity is in front.
                        if (status != PackageInstaller.STATUS_FAILURE_ABORTED
                                && act != null && !gone(act)) {
                            msg(act, "Update not installed",
                                    msg != null ? msg : "The installer answered status " + status + ".");
                        }
                    }
                },
                new IntentFilter(ctx.getPackageName() + ACTION));
    }
}
