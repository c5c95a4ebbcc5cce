/*
 * Starts a local HTTPS release server as a separate Java process once for the class, points HTTPS
 * traffic at it and serves files the tests write under its web root. The first test lays out a
 * catalog, a release listing and a companion zip with its SHA-256 digest, then walks from the
 * launcher's Settings into the catalog and installs from it. The second test feeds a companion zip
 * through the document picker. Both record one listed game first, then poll the main looper with
 * settle until the install shows under the root that listed returns.
 */
package dev.peanuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * J36: the companion catalog, opened from Settings, lists the stand-in server's catalog
 * (stubs/ReleaseServer.java) beside the user's games and installs a companion checked by its
 * SHA-256; and a companion installs from a picked file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CatalogActivityTest {
    /**
     * The title id shared by the game list, the companion's package.json and the catalog entry, so
     * that all of them match.
     */
    private static final String TITLE = "0100000000010000";
    private static Process server;
    /**
     * The web root given to the server; put writes files here as host/path.
     */
    private static File www;
    /**
     * The default HTTPS socket factory returned by pointAt, which stopServer puts back.
     */
    private static SSLSocketFactory before;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        www = Files.createTempDirectory("catalog-www").toFile();
        // Runs the server source file with the JVM that runs the tests, passing it the web root
        // and "0"; stderr is merged into the output that is read below.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ReleaseServer.java", www.getPath(), "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String[] proxy = null, trust = null;
        // Reads output lines until both the proxy line and the trust line have been seen, or until
        // the stream ends.
        for (String l; (proxy == null || trust == null) && (l = out.readLine()) != null; ) {
            if (l.startsWith("proxy ")) proxy = l.split(" ");
            if (l.startsWith("trust ")) trust = l.split(" ");
        }
        // Only the trust line is checked here; if the output ends first, trust stays null and the
        // class fails at this point.
        assertNotNull("the stand-in server did not start", trust);
        // Keeps reading the server's later output so its pipe never fills and blocks the process;
        // as a daemon thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
        before = dev.daltavik.android.UpdaterTest.pointAt(proxy, trust);
    }

    @AfterClass
    public static void stopServer() {
        // Undoes the proxy settings and the socket factory so later test classes in the same JVM
        // use ordinary HTTPS.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        if (before != null) HttpsURLConnection.setDefaultSSLSocketFactory(before);
        if (server != null) server.destroy();
    }

    private static File put(String path, byte[] data) throws Exception {
        // The path's first segment is the host name the app requests, so the file is found by host
        // and then path.
        File f = new File(www, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** A companion package: package.json and dualscreen/manifest.json. */
    private static byte[] companion(String version) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // package.json carries the name "Map", which the tests later pass to Installer to find
            // the install.
            out.putNextEntry(new ZipEntry("package.json"));
            out.write(("{\"title_id\":\"" + TITLE + "\",\"version\":\"" + version + "\",\"name\":\"Map\"}")
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("dualscreen/manifest.json"));
            out.write(("{\"title_id\":\"" + TITLE + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }

    /** The user's game list: one game whose pack lives under packs/. */
    private File listed() throws Exception {
        File pack = new File(tmp.newFolder("packs"), TITLE);
        // Stores a one-game list whose pack folder, packs/TITLE, is not created itself; commit
        // writes it at once, so it is in place before any activity reads it.
        app.getSharedPreferences("games", 0).edit().putString("list", "[{\"title_id\":\"" + TITLE
                + "\",\"name\":\"Test Game\",\"game\":\"" + tmp.newFolder("game") + "\",\"pack\":\"" + pack + "\"}]")
                .commit();
        // The install root is a sibling of the pack, packs/peanuts, and this is what the
        // assertions read from.
        return new File(pack.getParentFile(), "peanuts");
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 200 rounds of 50 ms, about 10 s, running pending main-looper work each
        // round; a timeout does not fail here, only the assertions after it do.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle runs any work posted after the condition turned true.
        ShadowLooper.idleMainLooper();
    }

    /** The shown view, clickable or inside a clickable one, whose text or description starts with the label. */
    private static View find(View v, String label) {
        // A hidden view hides its whole subtree, so no match is returned from under it.
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        // Returns the labelled view itself, not its clickable ancestor, so callers wrap the result
        // in clickable before clicking.
        if (t != null && t.toString().startsWith(label) && clickable(v) != null) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    private static Button button(View v, String text) {
        // Matches the whole text exactly, unlike find's prefix match, and does not look at
        // visibility.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    /**
     * Walks up from the view to the first clickable one; it returns null once the parent is no
     * longer a View, such as at the window root.
     */
    private static View clickable(View v) {
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    @Test
    public void theCatalogFromSettingsInstallsAVerifiedCompanionForAListedGame() throws Exception {
        byte[] zip = companion("1.0.0");
        String name = TITLE + "-Map-1.0.0.dsmod.zip";
        put("github.com/example-dev/eden-duo-companions/releases/download/v1/" + name, zip);
        StringBuilder digest = new StringBuilder("sha256:");
        // Lowercase two-digit hex of every byte after "sha256:", which is the form of the asset's
        // digest field below; install checks the download against it.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(zip)) digest.append(String.format("%02x", b));
        put("raw.githubusercontent.com/example-dev/eden-duo-companions/main/catalog.json",
                ("[{\"titleId\":\"" + TITLE + "\",\"name\":\"Test Game\"}]").getBytes(StandardCharsets.UTF_8));
        // The release listing names the asset, gives its exact size and digest, and gives a
        // download URL whose host and path match where the zip was put.
        put("api.github.com/repos/example-dev/eden-duo-companions/releases", ("[{\"tag_name\":\"v1\","
                + "\"assets\":[{\"name\":\"" + name + "\",\"size\":" + zip.length + ",\"digest\":\"" + digest
                + "\",\"browser_download_url\":\"https://github.com/example-dev/eden-duo-companions/releases/download/v1/"
                + name + "\"}]}]").getBytes(StandardCharsets.UTF_8));
        File root = listed();
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        // The game folder and the finished setup are stored before the launcher is built.
        PeanutsPrefs.gameDirs(app, Collections.singletonList(tmp.newFolder("Games").getPath()));
        PeanutsPrefs.setupDone(app, true);

        // Settings › Dual-screen companions
        Activity home = Robolectric.buildActivity(Class.forName("dev.daltavik.android.MainActivity")
                .asSubclass(Activity.class), new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup().get();
        View screen = home.getWindow().getDecorView();
        settle(() -> find(screen, "Settings") != null);
        clickable(find(screen, "Settings")).performClick();
        dev.peanuts.ui.SettingsPage.go(home, "Companion");
        settle(() -> find(screen, "Dual-screen companions") != null);

        clickable(find(screen, "Dual-screen companions")).performClick();
        // Robolectric does not launch started activities, so the intent the click sent is taken
        // and the catalog is built from it.
        Intent open = Shadows.shadowOf(home).getNextStartedActivity();
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, open).setup().get();
        View page = catalog.getWindow().getDecorView();
        settle(() -> button(page, "Install") != null);
        assertNotNull(find(page, "Test Game"));

        button(page, "Install").performClick();
        // The install runs off the main thread, so the test waits for the version to appear and
        // only then checks the version and the digest check.
        settle(() -> Installer.installedVersion(root, "Map") != null);
        assertEquals("1.0.0", Installer.installedVersion(root, "Map"));
        assertTrue("installed unchecked", Installer.installedVerified(root, "Map"));
        // The page then redraws the entry as installed, showing Remove and the installed version.
        settle(() -> button(page, "Remove") != null);
        assertNotNull(find(page, "installed 1.0.0"));
    }

    @Test
    public void aCompanionFileIsInstalledForItsGame() throws Exception {
        File root = listed();
        File file = tmp.newFile("Map.dsmod.zip");
        Files.write(file.toPath(), companion("2.0"));
        // the game's companion section asks for a file for its title
        CatalogActivity page = Robolectric.buildActivity(CatalogActivity.class, new Intent(app, CatalogActivity.class)
                .putExtra(CatalogActivity.EXTRA_TITLE, TITLE)).setup().get();
        // Opening with EXTRA_TITLE makes the page ask at once for a file, which the test answers
        // with the zip's file Uri.
        Intent pick = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Shadows.shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The package name comes from the installed file's contents, so the test asks the
        // companion section for it rather than assuming "Map".
        settle(() -> dev.peanuts.settings.CompanionSection.packageFor(root, TITLE) != null);
        String pkg = dev.peanuts.settings.CompanionSection.packageFor(root, TITLE);
        assertEquals("2.0", Installer.installedVersion(root, pkg));
    }
}
