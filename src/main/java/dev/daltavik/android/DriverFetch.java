/*
 * Lists the zip assets in the GitHub releases of a fixed set of repos, downloads the one the user
 * picks and installs and selects it as the Vulkan driver. The flow runs dialog() to releases() to
 * download(): each of the last two shows a blocking wait dialog, does its network work on a new
 * thread through list() or fetch(), then posts back to the main thread through the shared UI
 * handler. open() is the single place requests are made, and why() turns every failure into the
 * one-line text shown in a toast. fetch() blocks and must run off the UI thread.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloading Vulkan driver packages from the GitHub releases of a
 * fixed list of repos.
 */
final class DriverFetch {
    private DriverFetch() {}

    /**
     * list() appends the repo path and "/releases?per_page=30" to this base.
     */
    private static final String API = "https://api.github.com/repos/";
    /** Upper bound for one driver zip, both as listed and as downloaded. */
    private static final long MAX_ZIP = 512L << 20;

    /* The repos offered: {owner/repo, label}. */
    static final String[][] REPOS = {
        {"maker-one/turnip-builds", "Maker One Turnip"},
        {"maker-two/AdrenoToolsDrivers", "Maker Two Turnip"},
        {"maker-three/freedreno_turnip-CI", "Maker Three Turnip CI"},
        {"maker-four/freedreno_turnip-CI", "Maker Four Freedreno CI"},
        {"maker-five/GameHub-8Elite-Drivers", "GameHub Adreno 8xx"},
        {"maker-six/Adreno-Tools-Drivers", "Maker Six Turnip and Qualcomm"},
        {"maker-seven/Aurora-Drivers", "Maker Seven Turnip"},
        {"maker-eight/mali-panvk", "PanVK for Mali"},
        {"maker-nine/panvk-driver-rp4pro", "PanVK Maker Nine"}
    };

    /** One asset: a zip a release offers. */
    static final class Asset {
        /**
         * repo is carried along for the caller; size comes from the listing and is 0 when the
         * listing gave none.
         */
        final String repo, tag, name, url;
        final long size;

        Asset(String repo, String tag, String name, String url,
                long size) {
            this.repo = repo;
            this.tag = tag;
            this.name = name;
            this.url = url;
            this.size = size;
        }

        /**
         * Two lines per picker item; size is shown in units of 1048576 bytes, so 5242880 bytes
         * reads "(5.0 MB)". Locale.US keeps the decimal point a dot on every device.
         */
        String label() {
            return tag + "\n  " + name + String.format(
                    Locale.US, "  (%.1f MB)", size / 1048576.0);
        }
    }

    /** An IOException whose message is shown to the user as is. */
    private static final class Failure extends IOException {
        /**
         * why() shows this message unchanged, so it should read as a finished sentence for the
         * user.
         */
        Failure(String reason) {
            super(reason);
        }
    }

    /** Opens an https request with the headers GitHub wants.
        Rate limiting and any answer but 200 raise Failure. */
    private static HttpsURLConnection open(String url, String accept)
            throws IOException {
        // A malformed string throws here, before any connection is made; why() then shows the
        // exception's own message.
        URL u = new URL(url);
        // A release can carry any download link; only https is accepted
        if (!"https".equals(u.getProtocol())) {
            throw new Failure("not an https link: " + url);
        }
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setRequestProperty("User-Agent", "BananaNative-driver-fetch");
        c.setRequestProperty("Accept", accept);
        // A connect or read timeout ends as SocketTimeoutException, which why() reports as GitHub
        // not answering in time.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        // getResponseCode() sends the request; 403 and 429 are both reported as rate limiting.
        int rc = c.getResponseCode();
        if (rc == 403 || rc == 429) {
            c.disconnect();
            throw new Failure("GitHub rate limit, try again later");
        }
        // Any other code but 200 fails, including a redirect that was not followed. On success the
        // caller owns the connection and must disconnect it.
        if (rc != 200) {
            c.disconnect();
            throw new Failure("GitHub answered HTTP " + rc);
        }
        return c;
    }

    /**
     * Network cases are checked before Failure because all of them are IOExceptions. The last
     * fallback uses the class name, so a message-less exception never shows "null".
     */
    private static String why(Throwable e) {
        if (e instanceof UnknownHostException
                || e instanceof ConnectException) {
            return "No network (cannot reach GitHub)";
        }
        if (e instanceof SocketTimeoutException) {
            return "No network (GitHub did not answer in time)";
        }
        if (e instanceof Failure) {
            return e.getMessage();
        }
        if (e instanceof JSONException) {
            return "GitHub's answer could not be read: " + e.getMessage();
        }
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Every https .zip asset of the last 30 releases of one repo,
       drafts left out. */
    static List<Asset> list(String repo) throws IOException, JSONException {
        // Only one page of up to 30 releases is read; older releases are never listed.
        HttpsURLConnection c = open(API + repo + "/releases?per_page=30",
                "application/vnd.github+json");
        String body;
        // The whole body is read before parsing, and the connection is closed even when reading
        // fails.
        try (InputStream in = c.getInputStream()) {
            body = new String(Streams.readAll(in), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        List<Asset> out = new ArrayList<>();
        // A body that is not a JSON array throws JSONException here, which why() reports as an
        // unreadable answer.
        JSONArray releases = new JSONArray(body);
        for (int i = 0; i < releases.length(); i++) {
            JSONObject rel = releases.getJSONObject(i);
            // Drafts are skipped; prereleases stay in the list.
            if (rel.optBoolean("draft")) {
                continue;
            }
            // The tag falls back to the release name, then to "?".
            String tag = rel.optString("tag_name",
                    rel.optString("name", "?"));
            JSONArray assets = rel.optJSONArray("assets");
            if (assets == null) {
                continue;
            }
            for (int j = 0; j < assets.length(); j++) {
                JSONObject a = assets.getJSONObject(j);
                String name = a.optString("name", "");
                String url = a.optString("browser_download_url", "");
                // The .zip check ignores case. The https prefix matches what open() demands later,
                // so a listed asset cannot fail that check at download time.
                if (name.toLowerCase(Locale.ROOT).endsWith(".zip")
                        && url.startsWith("https://")) {
                    // A missing size becomes 0 and passes the check in fetch(); the running byte
                    // count during download still holds the bound.
                    out.add(new Asset(repo, tag, name, url,
                            a.optLong("size", 0)));
                }
            }
        }
        return out;
    }

    /** Downloads one asset (size limited) to a temporary file and
       installs it, exactly like a picked zip. The temporary file is
       always deleted. Call off the UI thread. */
    static GpuDriver.Info fetch(Activity act, Asset a)
            throws IOException {
        // The listed size is checked before any temp file or connection exists.
        if (a.size > MAX_ZIP) {
            throw new Failure("the zip is larger than 512 MB: not a driver package");
        }
        // The temp file goes in the app's cache dir; it is created before the try, so the finally
        // only deletes a file that exists.
        File tmp = File.createTempFile("driver-", ".zip", act.getCacheDir());
        try {
            HttpsURLConnection c = open(a.url, "application/octet-stream");
            try {
                long total = 0;
                try (InputStream in = c.getInputStream();
                     OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // read() returns -1 at the end, which ends the loop; each chunk is counted
                    // before it is written.
                    while ((n = in.read(buf)) > 0) {
                        /* The listed size is not trusted - hold the
                           download to the bound while it runs */
                        if ((total += n) > MAX_ZIP) {
                            throw new Failure("the download is larger than 512 MB: not a driver package");
                        }
                        out.write(buf, 0, n);
                    }
                }
            } finally {
                // Disconnects after both streams have closed, on success and on failure alike.
                c.disconnect();
            }
            // Install reads the finished temp file, never the live network stream, so a cut-short
            // download has already failed above.
            try (InputStream in = new FileInputStream(tmp)) {
                /* The file name is only the fallback; install() prefers
                   the zip's own meta over it */
                String fallback = a.name.replaceAll("(?i)(\\.adpkg)?\\.zip$", "");
                // The fallback strips a trailing ".zip" or ".adpkg.zip" in any case:
                // "turnip.ADPKG.zip" gives "turnip".
                return GpuDriver.install(act, in, fallback);
            }
        } finally {
            // The delete result is ignored; the file sits in the cache dir either way.
            tmp.delete();
        }
    }

    /**
     * Bound to the main looper, so worker threads post their results back to the UI thread through
     * it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Checked before touching dialogs or toasts once background work has finished.
     */
    private static boolean gone(Activity act) {
        return act.isFinishing() || act.isDestroyed();
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the thread runs; the posted result
     * dismisses it.
     */
    private static AlertDialog busy(Activity act, String msg) {
        AlertDialog d = new PadFocus.Builder(act).setMessage(msg)
                .setCancelable(false).create();
        d.show();
        return d;
    }

    /** The repo picker. current is handed on to the release list and
       to the driver dialog shown after an install. */
    static void dialog(Activity act, int current) {
        // Item i maps straight back to REPOS[i], so the labels must keep the table's order.
        String[] labels = new String[REPOS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = REPOS[i][1] + "\n  github.com/" + REPOS[i][0];
        }
        new PadFocus.Builder(act)
                .setTitle("Download a driver (GitHub releases)")
                .setItems(labels, (d, i) -> releases(
                        act, REPOS[i][0], current))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void releases(Activity act, String repo, int current) {
        // Shown on the UI thread before the worker starts; only the posted result dismisses it.
        AlertDialog wait = busy(act, "Reading the releases of " + repo + "…");
        new Thread(() -> {
            List<Asset> found = null;
            String err = null;
            // Throwable is caught so any failure, runtime errors included, becomes a message;
            // found stays null only when err is set.
            try {
                found = list(repo);
            } catch (Throwable e) {
                err = why(e);
            }
            final List<Asset> assets = found;
            final String problem = err;
            UI.post(() -> {
                // When the activity is gone, the result is dropped and nothing is shown.
                if (gone(act)) {
                    return;
                }
                wait.dismiss();
                if (problem != null) {
                    Toast.makeText(act, repo + ": " + problem,
                            Toast.LENGTH_LONG).show();
                } else if (assets.isEmpty()) {
                    Toast.makeText(act, repo
                            + ": no .zip assets in its releases",
                            Toast.LENGTH_LONG).show();
                } else {
                    String[] labels = new String[assets.size()];
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = assets.get(i).label();
                    }
                    // Back reopens the repo picker with the same current value.
                    new PadFocus.Builder(act)
                            .setTitle(repo)
                            .setItems(labels, (d, i) -> download(
                                    act, assets.get(i), current))
                            .setNegativeButton("Back", (d, i) -> dialog(act, current))
                            .show();
                }
            });
        }, "driver-list").start();
    }

    private static void download(Activity act, Asset a, int current) {
        AlertDialog wait = busy(act, "Downloading " + a.name + "…");
        new Thread(() -> {
            GpuDriver.Info picked = null;
            String problem = null;
            try {
                picked = fetch(act, a);
            } catch (Throwable e) {
                problem = why(e);
            }
            // Selection happens on the worker thread right after a successful install, so the new
            // driver is picked even if the activity has gone by the time the result posts.
            if (picked != null) {
                GpuDriver.select(act, picked);
            }
            final String err = problem;
            final GpuDriver.Info info = picked;
            UI.post(() -> {
                if (gone(act)) {
                    return;
                }
                wait.dismiss();
                if (err != null) {
                    Toast.makeText(act, "Not installed: " + err,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(act, "Installed and picked "
                            + info.label(), Toast.LENGTH_LONG).show();
                    // Reopens the driver dialog so the freshly picked driver shows at once.
                    GpuDriver.dialog(act, current);
                }
            });
        }, "driver-download").start();
    }
}
