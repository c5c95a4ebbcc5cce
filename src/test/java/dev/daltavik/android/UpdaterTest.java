/*
 * Runs the release server from stubs/ReleaseServer.java as a separate java process that serves
 * files from a temporary www folder, and cuts every file answer after CUT bytes. A daemon thread
 * copies the server's output into log. The server's "proxy" and "trust" lines then point the JVM's
 * https proxy and default socket factory at it, so the app's HTTPS requests for the hosts these
 * tests use reach that server. Each test lays its files out under www as host name followed by URL
 * path, and drives the app through Updates, UpdateCheck, ApkDownload, DriverFetch and settings
 * pages. The server, www and log are static and shared by every test; stopServer undoes the JVM
 * settings.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import dev.peanuts.ui.UpdatePage;
import dev.peanuts.update.ApkDownload;
import dev.peanuts.update.Problem;
import dev.peanuts.update.Updates;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J41 (app update), J25's driver download, J14's kit list and J31's amiibo pictures against the
 * stand-in release server (stubs/ReleaseServer.java), reached through the JVM's proxy and trust
 * settings; then the rules
 * the update rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
// the JDK's own TLS, as on a desktop JVM: Robolectric's Conscrypt provider does not start here
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdaterTest {
    /** Every file answer is cut after this many bytes, so the download has to resume. */
    private static final int CUT = 100_000;

    /**
     * The server process is started once for the class and destroyed in stopServer.
     */
    private static Process server;
    /**
     * Root folder of the served files; put writes each file under a path that begins with the host
     * name, matching the URLs the tests list.
     */
    private static File www;
    /**
     * Filled by the reader thread and read by the tests, so every access holds its monitor;
     * notifyAll wakes a line() that is waiting.
     */
    private static final List<String> log = new ArrayList<>();
    /**
     * Default socket factory from before pointAt, put back after the class so later tests use the
     * JDK's usual trust.
     */
    private static SSLSocketFactory trustedBefore;

    @BeforeClass
    public static void startServer() throws Exception {
        // Only the files the tests put here are served.
        www = Files.createTempDirectory("release-server-www").toFile();
        // Runs the server's source file with this JVM's own java launcher, passing the www root,
        // "0" and the cut size.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ReleaseServer.java", www.getPath(), "0", "cut=" + CUT)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(),
                StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    // Each line is added under the lock, and waiters are woken so line() can
                    // rescan.
                    synchronized (log) { log.add(line); log.notifyAll(); }
                }
            } catch (IOException ignored) {
                // the server ended
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the server has printed both lines; their space-separated fields are proxy
        // host and port, and keystore path and password, as pointAt reads them.
        String[] proxy = line("proxy ").split(" "), trust = line("trust ").split(" ");
        trustedBefore = pointAt(proxy, trust);
    }

    /**
     * The setting that points the app at this machine: the JVM's https proxy and trust store, from
     * the server's "proxy" and "trust" lines. Answers the socket factory it replaced.
     */
    public static SSLSocketFactory pointAt(String[] proxy, String[] trust) throws Exception {
        // HttpsURLConnection's default proxy selection reads these properties, so requests for any
        // https host go through the server.
        System.setProperty("https.proxyHost", proxy[1]);
        System.setProperty("https.proxyPort", proxy[2]);
        // The keystore holds what the server's certificate must chain to; only its entries are
        // trusted, not the JDK's default certificates.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trust[1])) {
            ks.load(in, trust[2].toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is sent; a null SecureRandom lets the provider
        // pick its default.
        ssl.init(null, tmf.getTrustManagers(), null);
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Changes every HttpsURLConnection opened from now on, which is why the previous factory
        // is returned and restored in stopServer.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return before;
    }

    @AfterClass
    public static void stopServer() {
        // The proxy properties are cleared, not reset to earlier values.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // trustedBefore stays null if startServer failed before pointAt, and the factory is then
        // left as it is.
        if (trustedBefore != null) HttpsURLConnection.setDefaultSSLSocketFactory(trustedBefore);
        if (server != null) server.destroy();
    }

    /** The first line of the server's output that starts with the prefix. */
    private static String line(String prefix) throws InterruptedException {
        // Waits at most 60 seconds in total for the line.
        long end = System.currentTimeMillis() + 60_000;
        synchronized (log) {
            while (System.currentTimeMillis() < end) {
                // The whole log is scanned again on each wake, so a line added before the wait
                // began is still found.
                for (String l : log) if (l.startsWith(prefix)) return l;
                // A server that has exited will print nothing more, so the wait ends at once and
                // reports its output.
                if (!server.isAlive()) break;
                // wait releases the monitor so the reader thread can add lines; the 200 ms timeout
                // rechecks the deadline and whether the process is alive.
                log.wait(200);
            }
        }
        throw new AssertionError("the stand-in server did not start: " + log);
    }

    private static File put(String path, byte[] data) throws IOException {
        File f = new File(www, path);
        // Creates the host and path folders the file sits in.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private static String sha(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        // Lowercase hex, two digits per byte, so the digest is 64 characters long, as the release
        // lists expect after "sha256:".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds. It does not fail on timeout; the caller's
        // assertion reports the state.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle after the loop runs main-thread work posted by the step that met the
        // condition.
        ShadowLooper.idleMainLooper();
    }

    private static <V extends View> V find(View v, Class<V> type, String text) {
        // Buttons match by their text and other views by their content description; the search is
        // depth-first and returns the first match.
        if (type.isInstance(v) && (v instanceof Button ? text.contentEquals(((Button) v).getText())
                : text.contentEquals(v.getContentDescription()))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V f = find(((ViewGroup) v).getChildAt(i), type, text);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void aNewerReleaseIsOfferedWithItsPictureAndItsDownloadResumesAndIsChecked() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        byte[] apk = new byte[3 * CUT - 123];
        new Random(7).nextBytes(apk);
        String assets = "https://github.com/example-owner/peanuts-native/releases/download/";
        put("github.com/example-owner/peanuts-native/releases/download/v0.1.12/peanuts-0.1.12.apk", apk);
        BufferedImage shot = new BufferedImage(800, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(shot, "png", png);
        put("raw.githubusercontent.com/example-owner/peanuts-native/main/shot.png", png.toByteArray());
        // The list holds a draft v0.1.13, a prerelease v0.2.0, a full v0.1.12 whose notes hold a
        // picture and whose apk has its size and SHA-256, and v0.1.11. The test expects v0.1.12 to
        // be offered.
        put("api.github.com/repos/example-owner/peanuts-native/releases", ("["
                + "{\"tag_name\":\"v0.1.13\",\"draft\":true,\"assets\":[]},"
                + "{\"tag_name\":\"v0.2.0\",\"prerelease\":true,\"body\":\"beta\",\"assets\":[{\"name\":\"b.apk\","
                + "\"browser_download_url\":\"" + assets + "v0.2.0/b.apk\",\"size\":5,\"digest\":\"sha256:" + sha(new byte[5]) + "\"}]},"
                + "{\"tag_name\":\"v0.1.12\",\"body\":\"## Faster\\n\\n![shot](https://raw.githubusercontent.com/example-owner/peanuts-native/main/shot.png)\","
                + "\"assets\":[{\"name\":\"peanuts-0.1.12.apk\",\"browser_download_url\":\"" + assets
                + "v0.1.12/peanuts-0.1.12.apk\",\"size\":" + apk.length + ",\"digest\":\"sha256:" + sha(apk) + "\"}]},"
                + "{\"tag_name\":\"v0.1.11\",\"body\":\"this build\",\"assets\":[]}]").getBytes(StandardCharsets.UTF_8));

        // on Wi-Fi, so the download is not held back for a metered network
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network with TYPE_WIFI is set as the active network.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // "Check for updates": the update page checks the release list and offers v0.1.12
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Updater.checkNow(home);
        // The check runs off the main thread; waitFor keeps the main looper moving until the phase
        // leaves CHECKING.
        waitFor(() -> Updates.phase() != Updates.Phase.CHECKING);
        // Passing the problem as the message shows why the check failed if the phase is not FOUND.
        assertEquals(String.valueOf(Updates.problem()), Updates.Phase.FOUND, Updates.phase());
        assertEquals("v0.1.12", Updates.offer().tag);
        assertEquals(apk.length, Updates.offer().apk.size);

        // The app follows its front activity from its first start on; Robolectric gives each test
        // a new Application while the statics stay, so the follower is registered on this one too
        java.lang.reflect.Field front = Updates.class.getDeclaredField("FRONT");
        front.setAccessible(true);
        // The same static callbacks object is registered on this test's Application.
        c.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) front.get(null));

        // its notes show the picture, fetched from the release's image host
        UpdatePage page = Robolectric.buildActivity(UpdatePage.class).setup().get();
        View screen = page.getWindow().getDecorView();
        // The picture's ImageView is found by its content description "shot", the alt text in the
        // release notes' markdown.
        waitFor(() -> find(screen, ImageView.class, "shot") != null);
        assertNotNull(find(screen, ImageView.class, "shot"));

        // Android reads the file as this app's next version, signed with the app's own key, and
        // the user lets the app install packages
        PackageManager pm = c.getPackageManager();
        SigningInfo key = new SigningInfo();
        Shadows.shadowOf(key).setSignatures(new Signature[]{new Signature(new byte[]{7, 7})});
        // Gives the installed package a signing key made of one fixed signature.
        Shadows.shadowOf(pm).getInternalMutablePackageInfo(c.getPackageName()).signingInfo = key;
        PackageInfo next = new PackageInfo();
        next.packageName = c.getPackageName();
        // Version code one above the installed app's, with the same key, so the downloaded file
        // reads as this app's next version.
        next.setLongVersionCode(pm.getPackageInfo(c.getPackageName(), 0).getLongVersionCode() + 1);
        next.signingInfo = key;
        File got = ApkDownload.apk(new File(c.getCacheDir(), "app-update"));
        // The archive info is tied to the path ApkDownload.apk gives inside cache/app-update,
        // where the download is expected to land.
        Shadows.shadowOf(pm).setPackageArchiveInfo(got.getPath(), next);
        Shadows.shadowOf(pm).setCanRequestPackageInstalls(true);

        // Update: the download is cut twice and resumes from where it stopped each time
        find(screen, Button.class, "Update").performClick();
        waitFor(() -> Updates.phase() != Updates.Phase.RUNNING);
        synchronized (log) {
            // The request lines are read under log's lock because the reader thread may still be
            // adding to the list.
            assertTrue(Updates.problem() + " " + log, log.stream().anyMatch(l -> l.endsWith("Range: bytes=" + CUT + "-")));
            assertTrue(log.toString(), log.stream().anyMatch(l -> l.endsWith("Range: bytes=" + 2 * CUT + "-")));
        }
        // The resumed pieces must join into exactly the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(got.toPath()));
        // checked against the installed app, the file is handed to the installer from the open page
        java.util.function.BooleanSupplier committed = () -> ShadowLog.getLogsForTag("nxupdate").stream()
                .anyMatch(l -> l.msg.matches("install session \\d+ committed"));
        // Installing is confirmed only by the "nxupdate" log message, so the test polls for it.
        waitFor(committed);
        assertTrue(String.valueOf(Updates.problem()), committed.getAsBoolean());
    }

    @Test
    public void aDriverZipIsListedFromItsReleasesAndInstalled() throws Exception {
        // Uses the first repository listed in DriverFetch.REPOS.
        String repo = DriverFetch.REPOS[0][0];
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The zip holds a meta.json naming the driver, its version and its library file, plus
            // that library, whose four bytes start with the ELF magic.
            out.putNextEntry(new ZipEntry("driver/meta.json"));
            out.write(("{\"name\":\"Turnip served\",\"driverVersion\":\"25.2\","
                    + "\"libraryName\":\"libvulkan_freedreno.so\"}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("driver/libvulkan_freedreno.so"));
            out.write(new byte[]{0x7f, 'E', 'L', 'F'});
        }
        String dl = "https://github.com/" + repo + "/releases/download/";
        put("github.com/" + repo + "/releases/download/r25/turnip.zip", zip.toByteArray());
        // r26 is a draft; r25 also holds a notes.txt and a plain.zip on an http URL. The test
        // expects turnip.zip to be the only asset listed.
        put("api.github.com/repos/" + repo + "/releases", ("["
                + "{\"tag_name\":\"r26\",\"draft\":true,\"assets\":[{\"name\":\"d.zip\",\"browser_download_url\":\"" + dl + "r26/d.zip\"}]},"
                + "{\"tag_name\":\"r25\",\"assets\":["
                + "{\"name\":\"notes.txt\",\"browser_download_url\":\"" + dl + "r25/notes.txt\"},"
                + "{\"name\":\"plain.zip\",\"browser_download_url\":\"http://github.com/x/plain.zip\"},"
                + "{\"name\":\"turnip.zip\",\"browser_download_url\":\"" + dl + "r25/turnip.zip\",\"size\":" + zip.size() + "}]}]")
                .getBytes(StandardCharsets.UTF_8));

        List<DriverFetch.Asset> listed = DriverFetch.list(repo);
        assertEquals(1, listed.size());
        assertEquals("r25", listed.get(0).tag);
        assertEquals("turnip.zip", listed.get(0).name);

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Downloads and installs the listed asset; label() joins the meta.json name and version as
        // "name (version)".
        GpuDriver.Info d = DriverFetch.fetch(act, listed.get(0));
        assertEquals("Turnip served (25.2)", d.label());
        // The installed driver's folder is the one fetch reported.
        assertEquals(d.dir, GpuDriver.installed(act).get(0).dir);
    }

    private static UpdateCheck.Release release(String tag, boolean draft, boolean pre, String url, String digest) {
        // Each release has one "app.apk" asset of 10 bytes from github("o/r"), so only the tag,
        // flags, URL and digest differ.
        return new UpdateCheck.Release(tag, draft, pre, "", Arrays.asList(
                new UpdateCheck.Asset("app.apk", url, 10, digest)), UpdateCheck.github("o/r"));
    }

    @Test
    public void theNewestUsableReleaseOnTheSourcesOwnHostsIsPicked() {
        int[] installed = UpdateCheck.appVersion("0.1.11-beta");
        // The "-beta" suffix is dropped and the missing fourth field is filled with 0.
        assertArrayEquals(new int[]{0, 1, 11, 0}, installed);
        assertTrue(UpdateCheck.compare(UpdateCheck.tagVersion("v0.1.11.1"), installed) > 0);
        // Fields compare as numbers, so 9 is below 11.
        assertTrue(UpdateCheck.compare(UpdateCheck.tagVersion("0.1.9"), installed) < 0);
        // A tag with a suffix such as "-rc1" gets no version.
        assertNull(UpdateCheck.tagVersion("1.2.3-rc1"));

        String ok = "https://github.com/o/r/releases/download/v/app.apk";
        // 32 × "ab" gives 64 hex digits, a well-formed SHA-256.
        String good = "sha256:" + "ab".repeat(32);
        List<UpdateCheck.Release> list = Arrays.asList(
                release("v0.3.0", true, false, ok, good),                          // draft
                release("v0.2.5", false, false, "http://github.com/app.apk", good),  // not https
                release("v0.2.4", false, false, "https://evil.example/app.apk", good), // other host
                release("v0.2.3", false, false, "https://github.com:8443/app.apk", good), // other port
                release("v0.2.2", false, false, ok, "sha256:nothex"),              // bad digest
                release("v0.2.1", false, true, ok, good),                          // beta
                release("v0.2.0", false, false, ok, good),
                release("v0.1.12", false, false, ok, good));
        // With beta off, every newer release above v0.2.0 fails one rule: draft, http, another
        // host, another port, bad digest, or prerelease.
        assertEquals("v0.2.0", UpdateCheck.pick(list, installed, false).tag());
        // The picked release's sha256 is the digest without its "sha256:" prefix.
        assertEquals("ab".repeat(32), UpdateCheck.pick(list, installed, false).sha256);
        // With beta on, the prerelease v0.2.1 becomes the newest usable release.
        assertEquals("v0.2.1", UpdateCheck.pick(list, installed, true).tag());
        // Nothing usable is newer than 0.2.1: v0.3.0 is a draft, and the others up to v0.2.2 fail
        // their host, port or digest rules.
        assertNull(UpdateCheck.pick(list, UpdateCheck.appVersion("0.2.1"), true));
        assertFalse(UpdateCheck.allowedImage("https://evil.example/p.png", UpdateCheck.github("o/r")));
        assertTrue(UpdateCheck.allowedImage("https://raw.githubusercontent.com/p.png", UpdateCheck.github("o/r")));
    }

    /** Answers every request with the given bytes, whole. */
    private static ApkDownload.Web serving(byte[] data, int[] asked) {
        return (url, from, etag) -> {
            // Counts every request, so the tests can show whether the server was asked at all.
            asked[0]++;
            return new ApkDownload.Answer() {
                public int code() { return 200; }
                public String header(String name) { return null; }
                // from and etag are ignored: each answer is 200 with the whole body and no
                // headers.
                public InputStream body() { return new ByteArrayInputStream(data); }
                public void close() { }
            };
        };
    }

    @Test
    public void aDownloadWhoseSha256DiffersIsRefusedAndNothingIsKept() throws Exception {
        File dir = Files.createTempDirectory("app-update").toFile();
        byte[] data = "not the release's bytes".getBytes(StandardCharsets.UTF_8);
        String url = "https://github.com/o/r/releases/download/v/app.apk";
        // The expected digest is that of zeros of the same length, so the served bytes cannot
        // match it.
        ApkDownload.Want want = new ApkDownload.Want("v0.1.12", "app.apk", url, data.length, sha(new byte[data.length]));
        ApkDownload.Device device = new ApkDownload.Device() {
            // Unlimited free space, a fixed clock, and network() and sleep() that return at once,
            // so the download never waits.
            public long free() { return Long.MAX_VALUE; }
            public long nowSeconds() { return 0; }
            public void network() { }
            public void sleep(long ms) { }
        };
        int[] asked = {0};
        try {
            ApkDownload.run(dir, want, u -> u.startsWith("https://github.com/"), serving(data, asked), device,
                    null, () -> false);
            fail("a download with another SHA-256 was accepted");
        } catch (Problem p) {
            assertEquals(Problem.Why.MISMATCH, p.why);
        }
        // One request was made before the digest was compared.
        assertEquals(1, asked[0]);
        assertFalse(ApkDownload.apk(dir).exists());
        // After the mismatch, neither the apk nor a kept partial file remains.
        assertNull(ApkDownload.kept(dir));

        // a host off the allow-list is never asked
        try {
            ApkDownload.run(dir, new ApkDownload.Want("v0.1.12", "app.apk", "https://evil.example/app.apk",
                    data.length, sha(data)), u -> u.startsWith("https://github.com/"), serving(data, asked), device,
                    null, () -> false);
            fail("a host off the allow-list was asked");
        } catch (Problem p) {
            assertEquals(Problem.Why.HOST, p.why);
        }
        // Still 1: the refused host got no request.
        assertEquals(1, asked[0]);
    }

    /** The row of a shown page whose title is {@code title}: its clickable holder. */
    private static View row(View v, String title) {
        if (v instanceof android.widget.TextView && title.contentEquals(((android.widget.TextView) v).getText())) {
            while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = row(((ViewGroup) v).getChildAt(i), title);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void settingsShowTheChangelogAndBetaUpdatesOfferAPrerelease() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        // Only a prerelease is newer than v0.1.11, so no update is found while Beta updates is
        // off.
        put("api.github.com/repos/example-owner/peanuts-native/releases", ("["
                + "{\"tag_name\":\"v0.2.0\",\"prerelease\":true,\"body\":\"beta\",\"assets\":[{\"name\":\"b.apk\","
                + "\"browser_download_url\":\"https://github.com/example-owner/peanuts-native/releases/download/v0.2.0/b.apk\","
                + "\"size\":5,\"digest\":\"sha256:" + sha(new byte[5]) + "\"}]},"
                + "{\"tag_name\":\"v0.1.11\",\"body\":\"What this version fixed\",\"assets\":[]}]")
                .getBytes(StandardCharsets.UTF_8));
        // Gives the launcher a game folder and marks setup done, so it opens on its home.
        dev.peanuts.PeanutsPrefs.gameDirs(c, java.util.Collections.singletonList(www.getPath()));
        dev.peanuts.PeanutsPrefs.setupDone(c, true);
        MainActivity home = MainActivityTest.start().get();
        View screen = home.getWindow().getDecorView();
        waitFor(() -> Updates.phase() != Updates.Phase.CHECKING && MainActivityTest.find(screen, "Settings") != null);
        assertEquals("no full release is newer", Updates.Phase.NONE, Updates.phase());
        MainActivityTest.find(screen, "Settings").performClick();
        dev.peanuts.ui.SettingsPage.go(home, "Updates");
        ShadowLooper.idleMainLooper();

        // Changelog: this version's notes
        row(screen, "Changelog").performClick();
        UpdatePage notes = Robolectric.buildActivity(UpdatePage.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> MainActivityTest.shows(notes, "What this version fixed"));
        assertTrue(MainActivityTest.texts(notes), MainActivityTest.shows(notes, "What this version fixed"));

        // Beta updates: the prerelease is offered
        row(screen, "Beta updates").performClick();
        // Turning Beta updates on starts a new check, which now finds the prerelease.
        waitFor(() -> Updates.phase() == Updates.Phase.FOUND);
        assertEquals("v0.2.0", Updates.offer().tag);
    }

    /** The launcher's home on a library holding the test game, once the library is scanned. */
    private static MainActivity home(Application c) throws Exception {
        File games = Files.createTempDirectory("games").toFile();
        GameFiles.dump(new File(games, "Test Game"));
        dev.peanuts.PeanutsPrefs.gameDirs(c, java.util.Collections.singletonList(games.getPath()));
        dev.peanuts.PeanutsPrefs.setupDone(c, true);
        MainActivity home = MainActivityTest.start().get();
        // Waits until the library has scanned the game and the Settings control is shown.
        waitFor(() -> dev.peanuts.ui.Library.scannedGame(GameFiles.TITLE) != null
                && MainActivityTest.find(home.getWindow().getDecorView(), "Settings") != null);
        return home;
    }

    @Test
    public void aKitListTheMakerDidNotSignIsRefused() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        // the releases list a newer kit of the game, and serve it, but the list's signature is not the maker's
        byte[] kit = "a newer kit".getBytes(StandardCharsets.UTF_8);
        // The kit file's name holds the first 12 hex digits of its SHA-256.
        String name = "kit-" + GameFiles.TITLE + "-" + sha(kit).substring(0, 12) + ".zip";
        String kits = "github.com/example-user/peanuts-native/releases/download/kits/";
        put(kits + name, kit);
        // A kit list row with the title, version, file name, size and SHA-256, served beside the
        // kit.
        put(kits + "kits-0.1.11.tsv", ("# build kits\tformat 1\tapp 0.1.11\n" + GameFiles.TITLE + "\t1.1.0\t"
                + name + "\t" + kit.length + "\t" + sha(kit) + "\n").getBytes(StandardCharsets.UTF_8));
        // The signature file exists but its bytes are not a valid signature for the list.
        put(kits + "kits-0.1.11.tsv.sig", "not the maker's signature".getBytes(StandardCharsets.UTF_8));
        Shadows.shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Settings › Build kits: turning on Download build kits fetches the kits of the library's games
        MainActivity home = home(c);
        View screen = home.getWindow().getDecorView();
        MainActivityTest.find(screen, "Settings").performClick();
        dev.peanuts.ui.SettingsPage.go(home, "Updates");
        ShadowLooper.idleMainLooper();
        row(screen, "Build kits").performClick();
        // The Build kits row opens a dialog; its first Switch turns on downloading.
        View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        first(sheet, android.widget.Switch.class).performClick();
        // Waits until KitsAhead reports a run that has ended.
        waitFor(() -> dev.peanuts.build.KitsAhead.run() != null && dev.peanuts.build.KitsAhead.run().end != null);

        // the list was refused: the kit in the app's own list is wanted, not the served one
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("PeanutsKits").stream().anyMatch(l -> l.msg.equals(
                "build kits: manifest not fetched (kits-0.1.11.tsv is not signed with the releases' key): the one in hand")));
        View progress = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(MainActivityTest.texts(progress), MainActivityTest.shows(progress,
                "1 build kit could not be downloaded. 0 of 1 build kits are on this phone."));
        // Neither the served list nor the kit was written into the app's files.
        assertFalse(new File(c.getFilesDir(), "peanuts/kits/manifest.tsv").exists());
        assertFalse(new File(c.getFilesDir(), "peanuts/kits/" + sha(kit) + ".zip").exists());
    }

    @Test
    public void anAmiibosPictureArrivesOnceTheUserTurnsPicturesOn() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 80, BufferedImage.TYPE_INT_ARGB), "png", png);
        // A 64 × 80 PNG is served as the picture of the amiibo tagged 0000000000000002.
        put("raw.githubusercontent.com/N3evin/AmiiboAPI/master/images/icon_00000000-00000002.png", png.toByteArray());

        // Settings › Users › amiibo pictures, then the game page's amiibo area with the game's switch on
        MainActivity home = home(c);
        View screen = home.getWindow().getDecorView();
        MainActivityTest.find(screen, "Settings").performClick();
        dev.peanuts.ui.SettingsPage.go(home, "amiibo");
        ShadowLooper.idleMainLooper();
        row(screen, "amiibo pictures").performClick();
        // Opens the game's settings for a Game whose folder is the scanned game's path and whose
        // pack is a fresh temporary folder.
        home.gameSettings(Game.put(c, new Game(GameFiles.TITLE, "Test Game",
                dev.peanuts.ui.Library.scannedGame(GameFiles.TITLE)[1], Files.createTempDirectory("pack").toString())));
        waitFor(() -> MainActivityTest.find(screen, "amiibo") != null);
        MainActivityTest.find(screen, "amiibo").performClick();
        waitFor(() -> MainActivityTest.shows(home, "Import"));
        SaveUiTest.click(screen, "amiibo in Test Game");

        // Mario's square in "Fit Test Game" shows the served picture
        waitFor(() -> screen.findViewWithTag("0000000000000002") instanceof ImageView && ((ImageView)
                screen.findViewWithTag("0000000000000002")).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable)
                ((ImageView) screen.findViewWithTag("0000000000000002")).getDrawable()).getBitmap();
        // Height 80 is the served image's height.
        assertEquals(80, shown.getHeight());
        // The picture is also cached under the cache folder's amiibo directory, named by its tag.
        assertTrue(new File(c.getCacheDir(), "amiibo/0000000000000002.png").isFile());
        dev.peanuts.amiibo.AmiiboPage.leave();
    }

    private static <V extends View> V first(View v, Class<V> type) {
        // Depth-first: returns the first view of the type, the root itself included.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V f = first(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }
}
