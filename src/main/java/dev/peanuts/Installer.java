package dev.peanuts;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a dual-screen companion release zip, verifies it, and extracts it into
 * the companion directory (`<base>/<package>`).
 *
 * <h3>Slots</h3>
 * <ul>
 *   <li>`<base>/<pkg>`        the ACTIVE version</li>
 *   <li>`<base>/<pkg>.new`    the staging slot a package is extracted into</li>
 *   <li>`<base>/<pkg>.old`    where the previous active version is parked during a swap</li>
 *   <li>`<base>/.peanuts-versions/<pkg>/<version>`    archived versions that can be re-activated</li>
 * </ul>
 * Installing extracts into `<pkg>.new`, then a rename swap moves the active version to
 * `<pkg>.old` and the staged one into the active path; the parked version is then
 * archived under its version name.
 *
 * Blocking; call off the UI thread.
 */
public final class Installer {
    /**
     * Stages reported are "download" (total is the catalog size), "verify" (total is the file
     * length) and "extract" (done counts files and total is always 0).
     */
    public interface Progress { void on(String stage, long done, long total); }

    /**
     * Per-package install lock: two installs for the same package must not interleave
     * their extract → rename-swap sequence. Different packages stay parallel.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.locks.ReentrantLock> LOCKS =
            new java.util.concurrent.ConcurrentHashMap<>();

    private static java.util.concurrent.locks.ReentrantLock lockFor(String packageName) {
        // computeIfAbsent creates exactly one lock per package name, even under races. Entries are
        // never removed, so every caller for a package shares the same lock for the life of the
        // process.
        return LOCKS.computeIfAbsent(packageName, k -> new java.util.concurrent.locks.ReentrantLock());
    }

    private Installer() {}

    /** The ACTIVE (loadable) slot. Never rewritten in place, may be replaced by a rename swap. */
    public static File installedDir(File base, String packageName) { return new File(base, packageName); }
    /** The staging slot a package is extracted into before it is swapped in. */
    private static File stagingDir(File base, String packageName) { return new File(base, packageName + ".new"); }
    /** The slot the previous active version is parked in during a swap. */
    private static File oldDir(File base, String packageName) { return new File(base, packageName + ".old"); }

    private static final String VERSIONS_DIR = ".peanuts-versions";

    /** Directory holding the archived versions of a package. */
    private static File versionsRoot(File base, String packageName) {
        return new File(new File(base, VERSIONS_DIR), packageName);
    }

    /** Archive directory of one version of a package. */
    private static File versionDir(File base, String packageName, String version) {
        return new File(versionsRoot(base, packageName), version);
    }

    /** Installed version tag from `<pkg>/installed.json` ("version"), or null if not installed. */
    public static String installedVersion(File base, String packageName) {
        return versionOf(installedDir(base, packageName));
    }

    /** Version recorded in a slot's installed.json; "?" when it is unknown, null when the slot holds no package. */
    private static String versionOf(File dir) {
        File marker = new File(dir, "installed.json");
        // A package.json without installed.json still counts as installed, with version "?". A
        // slot with neither file is not installed.
        if (!marker.isFile()) return new File(dir, "package.json").isFile() ? "?" : null;
        try {
            // An unreadable or malformed marker yields "?" rather than null, so the slot still
            // counts as holding a package.
            return new JSONObject(new String(java.nio.file.Files.readAllBytes(marker.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8)).optString("version", "?");
        } catch (Exception e) { return "?"; }
    }

    /** Whether the ACTIVE version was sha256-verified at install (false when no
     *  published checksum existed). */
    public static boolean installedVerified(File base, String packageName) {
        File marker = new File(installedDir(base, packageName), "installed.json");
        if (!marker.isFile()) return false;
        try {
            return new JSONObject(new String(java.nio.file.Files.readAllBytes(marker.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8)).optBoolean("verified", false);
        } catch (Exception e) { return false; }
    }

    /**
     * Versions of this package available ON DEVICE, newest first: the active version
     * plus every archived version directory that holds a manifest.
     */
    public static java.util.List<String> localVersions(File base, String packageName) {
        java.util.List<String> out = new java.util.ArrayList<>();
        String active = installedVersion(base, packageName);
        // "?" cannot be named as a version to re-activate, so it is left out of the list.
        if (active != null && !active.equals("?")) out.add(active);
        File[] slots = versionsRoot(base, packageName).listFiles();
        if (slots != null) {
            for (File slot : slots) {
                // The directory name is the version. Only slots with a manifest count, so
                // half-moved archives are ignored.
                if (slot.isDirectory() && new File(slot, "dualscreen/manifest.json").isFile()) out.add(slot.getName());
            }
        }
        // The arguments are swapped on purpose: this sorts in descending version order.
        out.sort((a, b) -> Catalog.compareVersions(b, a));
        return out;
    }

    /** Convenience: download + extract a catalog {@link Catalog.Item} by its asset url. */
    public static String install(Catalog.Item item, File base, File download, Progress progress) throws IOException {
        return install(item, base, download, progress, null, null);
    }

    public static String install(Catalog.Item item, File base, File download, Progress progress,
                                 String buildId) throws IOException {
        return install(item, base, download, progress, buildId, null);
    }

    /**
     * Downloads + installs a catalog item. Returns non-null when the package's module does
     * not list the game's build id (likely to not load). Pass null when unknown.
     */
    public static String install(Catalog.Item item, File base, File download, Progress progress,
                                 String buildId, Context guardCtx) throws IOException {
        // Serialize per package, and clean up a crashed swap first so
        // the staging slot below is truly inactive.
        java.util.concurrent.locks.ReentrantLock lock = lockFor(item.packageName);
        // The lock is taken before the game check, so the check and every later write happen under
        // the same lock.
        lock.lock();
        try {
            refuseIfGameRunning(guardCtx);
            // This runs before staging is reused. If a crash left no active slot, a complete
            // "<pkg>.new" is promoted here before extractAndActivate wipes that slot.
            repairLocked(base, item.packageName);
            // Title, package and version all go into the name. Different packages never share a
            // download file, and the same package is serialized by the lock.
            File zip = new File(download, item.titleId + "-" + item.packageName + "-" + item.version + ".dsmod.zip");
            try {
                download(item.url, zip, item.size, progress);
                // Fail-closed: only a verified native package is activated.
                verify(zip, item, progress);
                // Recorded as verified=true in installed.json, because verify() threw on any
                // missing or mismatched digest.
                String warn = extractAndActivate(zip, item.titleId, item.packageName, item.version, item.tag, item.url,
                        true, base, buildId, guardCtx, progress);
                // Drop any archived copy of the version that is now active.
                delete(versionDir(base, item.packageName, item.version));
                return warn;
            } finally { zip.delete(); }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Activate an already-on-disk {@link CompanionFile} (no network, no re-verify). When the
     * decision is SAME, nothing is written and the result is {@link FileInstall#changed() !changed}.
     */
    public static FileInstall installFile(File file, CompanionFile.Info info, File base, String buildId,
                                          String gameName, boolean confirmOlder, Context guardCtx,
                                          Progress progress) throws IOException {
        // The package name is resolved before locking, because the lock is keyed by it.
        String pkg = CompanionFile.packageName(info,
                dev.peanuts.settings.CompanionSection.packageFor(base, info.titleId));
        java.util.concurrent.locks.ReentrantLock lock = lockFor(pkg);
        lock.lock();
        try {
            refuseIfGameRunning(guardCtx);
            repairLocked(base, pkg);
            String was = installedVersion(base, pkg);
            CompanionFile.Kind kind = CompanionFile.decide(info, buildId, gameName,
                    was, RUNTIME_VERSION, confirmOlder);
            // Nothing on disk changes. The current version is reported as both the new and the
            // previous one.
            if (kind == CompanionFile.Kind.SAME) {
                return new FileInstall(kind, pkg, was, was, null);
            }
            if (!base.isDirectory() && !base.mkdirs()) throw new IOException("cannot create " + base);
            // A null file name records "file:" alone. The "file" tag and verified=false mark a
            // package that had no checksum check.
            String url = "file:" + (info.fileName == null ? "" : info.fileName);
            String warn = extractAndActivate(file, info.titleId, pkg, info.version, "file", url, false,
                    base, null, guardCtx, progress);
            // Drop any archived copy of the version that is now active.
            delete(versionDir(base, pkg, info.version));
            return new FileInstall(kind, pkg, info.version, was, warn);
        } finally {
            lock.unlock();
        }
    }

    /** Outcome of {@link #installFile}. {@link #warning} uses the same semantics as download installs'
     *  {@code buildIdWarning}: the package loads but its module does not list this game's build. */
    public static final class FileInstall {
        public final CompanionFile.Kind kind;
        public final String packageName;
        public final String version;
        public final String was;
        public final String warning;
        FileInstall(CompanionFile.Kind kind, String packageName, String version, String was, String warning) {
            this.kind = kind; this.packageName = packageName; this.version = version; this.was = was;
            this.warning = warning;
        }
        /** False when the same file was already active and nothing was written. */
        public boolean changed() { return kind != CompanionFile.Kind.SAME; }
    }

    /** Make an archived local version the active one. The previously active version is
     *  archived and can be re-activated later. Returns non-null when the target package's
     *  module does not list the caller's build id (activation still completes). */
    public static void activateLocalVersion(File base, String packageName, String version) throws IOException {
        activateLocalVersion(base, packageName, version, null, null);
    }

    public static String activateLocalVersion(File base, String packageName, String version,
                                              String buildId) throws IOException {
        return activateLocalVersion(base, packageName, version, buildId, null);
    }

    public static String activateLocalVersion(File base, String packageName, String version,
                                              String buildId, Context guardCtx) throws IOException {
        java.util.concurrent.locks.ReentrantLock lock = lockFor(packageName);
        lock.lock();
        try {
            refuseIfGameRunning(guardCtx);
            repairLocked(base, packageName);
            // The target is already active, so this is a no-op with no warning.
            if (version.equals(installedVersion(base, packageName))) return null;
            File slot = versionDir(base, packageName, version);
            if (!slot.isDirectory()) throw new IOException(packageName + " " + version + " is not on this device");
            // Compatibility is refused before any slot moves.
            refuseIfIncompatible(slot);
            String warn = buildIdWarning(slot, buildId);
            // Checked again as the last step before the active slot changes.
            refuseIfGameRunning(guardCtx);
            // Rename swap: the current active version gets archived, the target's directory becomes active.
            swap(base, packageName, slot, version);
            return warn;
        } finally {
            lock.unlock();
        }
    }

    /** Delete everything installed for a package. */
    public static void remove(File base, String packageName) {
        // Without a Context, gameRunning() is always false, so this catch cannot fire from the
        // game guard.
        try { remove(base, packageName, null); }
        catch (IOException e) { /* game running; nothing removed */ }
    }

    public static void remove(File base, String packageName, Context guardCtx) throws IOException {
        java.util.concurrent.locks.ReentrantLock lock = lockFor(packageName);
        lock.lock();
        try {
            refuseIfGameRunning(guardCtx);
            // Every slot, including staging and the parked one, is deleted, so repair has nothing
            // left to restore.
            delete(installedDir(base, packageName));
            delete(versionsRoot(base, packageName));
            delete(stagingDir(base, packageName));
            delete(oldDir(base, packageName));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Delete one archived LOCAL companion version. The installed version cannot be removed.
     */
    public static void forgetLocalVersion(File base, String packageName, String version) throws IOException {
        java.util.concurrent.locks.ReentrantLock lock = lockFor(packageName);
        lock.lock();
        try {
            // Only the active version is protected. This path has no game guard.
            if (version.equals(installedVersion(base, packageName))) {
                throw new IOException("cannot remove the installed version; switch away from it first");
            }
            delete(versionDir(base, packageName, version));
        } finally {
            lock.unlock();
        }
    }

    /** Whether the game is running right now, detected by its `:game` process.
     *  A `false` can be a miss when the process list is unavailable. */
    public static boolean gameRunning(Context ctx) {
        if (ctx == null) return false;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs =
                    am.getRunningAppProcesses();
            // A missing process list is treated as "not running" (fail open).
            if (procs == null) return false; // unknown: allow
            // Only this app's own ":game" process is recognized.
            String gameProc = ctx.getPackageName() + ":game";
            for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
                if (gameProc.equals(p.processName)) return true;
            }
            return false;
        } catch (RuntimeException ignored) { return false; } // fail open: never block on a broken query
    }

    /**
     * The guard behind install/activate/remove: refuse while the game is running.
     */
    private static void refuseIfGameRunning(Context ctx) throws IOException {
        if (gameRunning(ctx)) {
            throw new IOException("close the game first. Its companion cannot be changed while the game runs.");
        }
    }

    /** The compat tier this runtime hosts; packages declaring a higher
     *  {@code min_runtime} are refused up front instead of failing in-game. */
    static final int RUNTIME_VERSION = 25;

    /** Highest {@code min_runtime} declared in `dualscreen/manifest.json` or
     *  package.json. 0 when absent. */
    private static int minRuntimeOf(File dir) {
        // Example: manifest 20 and package.json 26 gives 26, which is above RUNTIME_VERSION 25 and
        // is refused.
        return Math.max(minRuntimeField(new File(dir, "dualscreen/manifest.json")),
                minRuntimeField(new File(dir, "package.json")));
    }

    private static int minRuntimeField(File f) {
        if (!f.isFile()) return 0;
        try {
            JSONObject o = new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8));
            // An explicit null, or a value that is not a number, counts as 0, which never blocks.
            return o.has("min_runtime") && !o.isNull("min_runtime") ? o.optInt("min_runtime", 0) : 0;
        } catch (Exception e) { return 0; }
    }

    /** Refuse before anything becomes active when the slot declares a newer tier
     *  than this runtime. */
    private static void refuseIfIncompatible(File dir) throws IOException {
        int need = minRuntimeOf(dir);
        if (need > RUNTIME_VERSION) {
            throw new IOException("this version needs a newer app (companion runtime " + need
                    + ", this app has " + RUNTIME_VERSION + "). Update the app first.");
        }
    }

    /** Non-null warning when the module does not list this game's build id (likely to not load).
     * Matches by prefix in either direction, ignoring trailing zero padding of the build id. */
    private static String buildIdWarning(File dir, String buildId) {
        // Build ids shorter than 16 characters are treated as unknown, and no warning is given.
        if (buildId == null || buildId.length() < 16) return null;   // unknown -> don't guess
        File m = new File(dir, "dualscreen/manifest.json");
        if (!m.isFile()) return null;
        try {
            JSONObject o = new JSONObject(new String(java.nio.file.Files.readAllBytes(m.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8)).optJSONObject("module");
            if (o == null) return null;
            JSONArray ids = o.optJSONArray("build_ids");
            if (ids == null || ids.length() == 0) return null;
            String b = buildId.toUpperCase(java.util.Locale.ROOT), r = b;
            while (r.length() > 16 && r.endsWith("0")) r = r.substring(0, r.length() - 1);
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i, "").toUpperCase(java.util.Locale.ROOT);
                // Empty ids are skipped because "" would prefix-match everything. Example: listed
                // "0123456789ABCDEF" or "0123456789ABCDEF12" both match the build above.
                if (!id.isEmpty() && (b.startsWith(id) || id.startsWith(r))) return null;   // matches
            }
            return "this package's module does not list your game's build; it may fail to load "
                    + "(dualscreen/manifest.json's module.build_ids)";
        } catch (Exception e) { return null; }
    }

    private static final Pattern SHA256_LINE = Pattern.compile("([0-9A-Fa-f]{64})");

    private static void verify(File zip, Catalog.Item item, Progress progress) throws IOException {
        String expected = item.sha256;
        // A digest given inline in the catalog wins, and the .sha256 asset is fetched only without
        // it.
        if (expected == null && item.sha256Url != null) expected = parseSha256(fetchText(item.sha256Url));
        // No published digest -> refuse (fail closed).
        if (expected == null) throw new IOException("no checksum published for "
                + item.packageName + " " + item.version
                + " - refusing to install an unverified native package (no release digest and no .sha256 asset)");
        // Compared case-insensitively; the computed digest is lowercase.
        if (!expected.equalsIgnoreCase(sha256(zip, progress))) {
            throw new IOException("sha256 mismatch for " + item.packageName + " " + item.version
                    + ": the download does not match the published checksum - refusing to install it");
        }
    }

    private static String sha256(File f, Progress progress) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[64 * 1024];
                long done = 0; int n;
                while ((n = in.read(buf)) > 0) { md.update(buf, 0, n); done += n;
                    if (progress != null) progress.on("verify", done, f.length()); }
            }
            StringBuilder sb = new StringBuilder();
            // %02x on a byte gives exactly two lowercase digits, with negatives as unsigned.
            // Example: -1 gives "ff".
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) { throw new IOException("sha256: " + e); }
    }

    private static String parseSha256(String checksumFile) {
        // Null text gives no digest, which verify() turns into a refusal.
        Matcher mt = SHA256_LINE.matcher(checksumFile == null ? "" : checksumFile);
        return mt.find() ? mt.group(1).toLowerCase(java.util.Locale.ROOT) : null;
    }

    private static String fetchText(String urlStr) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestProperty("User-Agent", "PeanutsNative");
        c.setInstanceFollowRedirects(true);
        // Timeouts are in milliseconds: 15 s to connect, 30 s between reads.
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream()) {
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " for " + urlStr);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    private static void download(String urlStr, File dest, long total, Progress progress) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestProperty("User-Agent", "PeanutsNative");
        c.setInstanceFollowRedirects(true);
        // Larger files get a 60 s read timeout.
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        // Any existing file at dest is overwritten.
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            byte[] buf = new byte[64 * 1024]; long done = 0; int n;
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); done += n;
                if (progress != null) progress.on("download", done, total); }
        } finally { c.disconnect(); }
    }

    /** Extract `zip` into the staging slot, write installed.json, then swap
     *  the slot in as active (the old active gets archived). */
    private static String extractAndActivate(File zip, String titleId, String packageName, String version,
                                             String tag, String url, boolean verified, File base,
                                             String buildId, Context guardCtx,
                                             Progress progress) throws IOException {
        File staging = stagingDir(base, packageName);
        // A leftover staging slot is cleared so its files cannot mix with this extraction.
        delete(staging);
        if (!staging.mkdirs()) throw new IOException("cannot create " + staging);
        String warn;
        try {
            extract(zip, staging, progress);
            if (!new File(staging, "package.json").isFile()
                    || !new File(staging, "dualscreen/manifest.json").isFile())
                throw new IOException("this file is not a dual-screen companion (no package.json and dualscreen/manifest.json)");
            String m = new String(java.nio.file.Files.readAllBytes(new File(staging, "dualscreen/manifest.json").toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);
            // Only the manifest side is upper-cased, so a match needs titleId already in upper
            // case. A missing title_id skips the check.
            String manifestTitle = new JSONObject(m).optString("title_id", "").toUpperCase(java.util.Locale.ROOT);
            if (!manifestTitle.isEmpty() && !manifestTitle.equals(titleId))
                throw new IOException("package is for title " + manifestTitle + ", not " + titleId);
            refuseIfIncompatible(staging);
            warn = buildIdWarning(staging, buildId);
            // installed.json is written last. Its presence in "<pkg>.new" is what lets repair
            // promote the slot as fully extracted and checked.
            JSONObject meta = new JSONObject().put("version", version).put("tag", tag).put("url", url).put("verified", verified);
            try (OutputStream o = new FileOutputStream(new File(staging, "installed.json"))) {
                o.write(meta.toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // Checked again after the slow extraction, right before the active slot changes.
            refuseIfGameRunning(guardCtx);
            swap(base, packageName, staging, version);
        } catch (JSONException e) { throw new IOException("manifest: " + e.getMessage()); }
        finally { delete(staging); } // no-op after a successful swap (the slot was moved away)
        return warn;
    }

    /**
     * Make `newSlot` the active version. The current active is RENAMED to the
     * `<pkg>.old` slot, the new version is renamed into the active path, and the
     * parked version is then archived. If the second rename fails, the parked
     * version is moved back when possible.
     */
    private static void swap(File base, String packageName, File newSlot, String version) throws IOException {
        File active = installedDir(base, packageName);
        File rollback = oldDir(base, packageName);
        boolean hadActive = false;
        // Free the parking slot by archiving its occupant; discard it if that fails.
        if (rollback.exists()) {
            archiveOldSlot(base, packageName, rollback);
            if (rollback.exists()) {
                android.util.Log.w("peanuts", "swap: could not archive the parked " + rollback
                        + "; discarding it to free the slot for " + packageName + " " + version);
                delete(rollback);
            }
        }
        if (active.isDirectory()) {
            // Moved by rename, not copied, so the previous version always sits whole at either the
            // active or the parked path. A failure here throws before anything has moved.
            if (!active.renameTo(rollback))
                throw new IOException("cannot activate " + packageName + " " + version
                        + ": the currently active version would not move aside");
            hadActive = true;
        }
        if (!newSlot.renameTo(active)) {
            // The previous version is moved back. If that rename also fails, it stays at
            // "<pkg>.old" with no active slot, and repairLocked restores it.
            if (hadActive && rollback.renameTo(active))
                throw new IOException("cannot activate " + packageName + " " + version
                        + "; the previous version is still active");
            throw new IOException("cannot activate " + packageName + " " + version
                    + (hadActive ? "; the previous version is safely parked and will be restored automatically" : ""));
        }
        // Archive the superseded version under its own version name. Best-effort:
        // a failure keeps the occupant at `<pkg>.old`, which repair archives later.
        if (hadActive) archiveOldSlot(base, packageName, rollback);
    }

    /** Moves a parked slot into the versions archive under its recorded version.
     *  An occupant without a known version, or one whose version is already
     *  archived, is deleted instead. */
    private static void archiveOldSlot(File base, String packageName, File slot) {
        String occupantVersion = versionOf(slot);
        // The archive is keyed by version name, so an occupant without one cannot be stored.
        if (occupantVersion == null || occupantVersion.equals("?")) {
            delete(slot);   // version unknown
            return;
        }
        File archive = versionDir(base, packageName, occupantVersion);
        // The archived copy already there is kept, and the occupant is dropped.
        if (archive.exists()) {
            delete(slot);   // this version is archived already
        } else {
            File parent = archive.getParentFile();
            if (parent.isDirectory() || parent.mkdirs())
                slot.renameTo(archive); // best-effort: a failure keeps the occupant at `<pkg>.old`
        }
    }

    /**
     * Reconciliation of the slot layout after an interrupted install, serialized like
     * installs by the same per-package lock (skipped when the lock is busy or the game runs).
     * Without an active slot, a complete "<pkg>.old" is restored, else a complete
     * "<pkg>.new" with installed.json is promoted, else both are discarded. With an
     * active slot, "<pkg>.new" is discarded and "<pkg>.old" is archived.
     */
    public static void repair(File base, String packageName) { repair(base, packageName, null); }

    public static void repair(File base, String packageName, Context guardCtx) {
        java.util.concurrent.locks.ReentrantLock lock = lockFor(packageName);
        // Never blocks the caller. The install holding the lock runs repairLocked itself.
        if (!lock.tryLock()) return; // an install is running; it reconciles itself
        try {
            if (gameRunning(guardCtx)) return;
            repairLocked(base, packageName);
        } finally {
            lock.unlock();
        }
    }

    private static void repairLocked(File base, String packageName) {
        File active = installedDir(base, packageName);
        File previous = oldDir(base, packageName);
        File staging = stagingDir(base, packageName);
        if (!active.isDirectory()) {
            // restore a parked active ONLY when it is complete (a half-moved
            // `<pkg>.old` must not be promoted); otherwise a complete staging
            // slot may be the latest intended version
            if (isUsablePackage(previous) && previous.renameTo(active)) { delete(staging); return; }
            if (isPromotableNew(staging) && staging.renameTo(active)) { delete(previous); return; }
            // neither survivor is usable: remove both
            delete(previous);
            delete(staging);
            return;
        }
        // With an active slot present, staging is never promoted.
        delete(staging); // inactive by this point: a crashed install's half-extracted slot
        if (previous.isDirectory()) archiveOldSlot(base, packageName, previous);
    }

    /** Like {@link #isUsablePackage}, plus the install marker: a staging slot without
     *  installed.json has no version/tag/verified metadata and cannot be restored
     *  faithfully after a crash between staging and activation. */
    private static boolean isPromotableNew(File slot) {
        return isUsablePackage(slot) && new File(slot, "installed.json").isFile();
    }

    /** A moved slot is usable only when both required descriptors are present (a
     *  half-moved directory must not be promoted). */
    private static boolean isUsablePackage(File dir) {
        return dir.isDirectory()
                && new File(dir, "package.json").isFile()
                && new File(dir, "dualscreen/manifest.json").isFile();
    }

    /** Zip extraction with zip-slip entry containment. */
    private static void extract(File zip, File dest, Progress progress) throws IOException {
        // Every entry must resolve inside the canonical destination root.
        String root = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e; long done = 0;
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dest, e.getName());
                // The root ends with a separator, so a sibling such as "<pkg>.new-x" cannot pass
                // the prefix test. Any "../" escape is caught after canonicalization.
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("zip entry escapes the package: " + e.getName());
                // A failed mkdirs is not checked here; the FileOutputStream for a file beneath it
                // then throws.
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile(); if (parent != null) parent.mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    byte[] buf = new byte[64 * 1024]; int n;
                    while ((n = zin.read(buf)) > 0) o.write(buf, 0, n);
                }
                // Progress counts files, and 0 as the total means unknown.
                done++; if (progress != null) progress.on("extract", done, 0);
            }
        }
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a non-empty
     * one. Failures are ignored, and a null or missing path is a no-op.
     */
    private static void delete(File f) {
        if (f != null && f.exists()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) delete(k);
            f.delete();
        }
    }
}
