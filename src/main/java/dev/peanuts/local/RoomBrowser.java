package dev.peanuts.local;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.ext.SdkExtensions;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Browses local rooms on the LAN (Android NSD).
 *
 * Android 14+ follows each found service through a service info callback; older versions
 * resolve the found services one at a time through a queue, retrying failed resolves.
 * A lost service is dropped only after a short grace, so a service coming back cancels it.
 */
public final class RoomBrowser {

    public interface Listener {
        /** The current set of listed rooms changed (runs on the main thread). */
        void changed(List<Found> rooms);
    }

    /** One listed room on the LAN. */
    public static final class Found {
        public final String service; // the DNS-SD service name
        public final String host;    // the LAN IPv4 address
        public final RoomTxt txt;
        public final long foundMs;   // from start() until found
        public final long resolveMs; // from resolve start until resolved

        Found(String service, String host, RoomTxt txt, long foundMs, long resolveMs) {
            this.service = service;
            this.host = host;
            this.txt = txt;
            this.foundMs = foundMs;
            this.resolveMs = resolveMs;
        }
    }

    static final String TAG = "pn-local-rooms";

    // Resolve attempts per service before giving up, and the pause between them.
    private static final int ATTEMPTS = 3;
    private static final int RETRY_MS = 500;
    // Delay before a lost service is dropped from the list.
    static final int LOST_GRACE_MS = 2000;
    // Connect timeout of reachable().
    private static final int PROBE_MS = 1500;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // A row of the app's game library, read by reflection below.
    private static final class Game {
        final String titleId;
        final String name;
        final String gameDir;
        final String packDir;
        final long used;

        Game(String titleId, String name, String gameDir, String packDir, long used) {
            this.titleId = titleId;
            this.name = name;
            this.gameDir = gameDir;
            this.packDir = packDir;
            this.used = used;
        }
    }

    private static final class Entry {
        final NsdServiceInfo info;
        final long foundMs;
        Found found;
        int attempts;
        long resolveStart;

        Runnable loss; // pending drop after a loss, cancelled when the service returns
        Object callback; // Android 14+ follow (NsdManager.ServiceInfoCallback)

        Entry(NsdServiceInfo info, long foundMs) {
            this.info = info;
            this.foundMs = foundMs;
        }
    }

    private final Context app;
    private final NsdManager nsd;
    private final Listener listener;
    // Insertion-ordered, so the list keeps a stable order as rooms trickle in.
    private final Map<String, Entry> rooms = new LinkedHashMap<>();
    private final ArrayDeque<String> queue = new ArrayDeque<>(); // services waiting to resolve
    private NsdManager.DiscoveryListener discovery;
    private WifiManager.MulticastLock lock;
    private boolean running;
    private boolean resolving; // a resolve is in flight: one resolve at a time
    private long started;      // elapsedRealtime of start(): a found room's time since discovery

    public RoomBrowser(Context context, Listener listener) {
        this.app = context.getApplicationContext();
        this.nsd = app.getSystemService(NsdManager.class);
        this.listener = listener;
    }

    /**
     * Starts browsing. No-op when running; a failure to start is logged and the running
     * state is left set.
     */
    public void start() {
        if (running) {
            return;
        }
        // Set before discovery is tried, so after a failed start, stop() must run before start()
        // works again.
        running = true;
        started = SystemClock.elapsedRealtime();
        lock = multicastLock(app, TAG);
        NsdManager.DiscoveryListener l = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String type, int error) {
                Log.w(TAG, "browsing failed to start: " + error);
            }

            @Override public void onStopDiscoveryFailed(String type, int error) {
                Log.w(TAG, "browsing failed to stop: " + error);
            }

            @Override public void onDiscoveryStarted(String type) {
            }

            @Override public void onDiscoveryStopped(String type) {
            }

            // NSD callbacks arrive off the main thread; all state lives on main.
            @Override public void onServiceFound(NsdServiceInfo info) {
                MAIN.post(() -> found(this, info));
            }

            @Override public void onServiceLost(NsdServiceInfo info) {
                // The name is read on the callback thread, before posting.
                MAIN.post(() -> lost(this, info.getServiceName()));
            }
        };
        // Assigned before browsing begins, so events from this listener pass the source check
        // while those from an earlier one fail it.
        discovery = l;
        try {
            nsd.discoverServices("_peanuts-local._tcp", NsdManager.PROTOCOL_DNS_SD, l);
        } catch (RuntimeException ex) {
            Log.w(TAG, "browsing failed to start: " + ex);
        }
    }

    /** Stops browsing, releases the multicast lock; the room list is cleared. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            nsd.stopServiceDiscovery(discovery);
        } catch (RuntimeException ex) {
            // Stopping continues regardless.
        }
        // Pending drops are cancelled and follows unregistered before the map is cleared. Late
        // resolve results are then ignored through the running check.
        for (Entry entry : rooms.values()) {
            cancelLoss(entry);
            forget(entry);
        }
        rooms.clear();
        queue.clear();
        // Cleared so a later start() is not blocked by a resolve that never reports back.
        resolving = false;
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }

    /** A snapshot of the currently listed rooms. */
    public List<Found> rooms() {
        List<Found> out = new ArrayList<>();
        for (Entry entry : rooms.values()) {
            if (entry.found != null) {
                out.add(entry.found);
            }
        }
        return out;
    }

    private void found(NsdManager.DiscoveryListener source, NsdServiceInfo info) {
        String service = info.getServiceName();
        // Ignore events of a replaced listener and services without a name.
        if (!running || source != discovery || service == null) {
            return;
        }
        Entry entry = rooms.get(service);
        if (entry != null) {
            // A repeated find of a room with no pending drop changes nothing.
            if (entry.loss != null) {
                // Back within the grace: cancel the drop and resolve it afresh.
                cancelLoss(entry);
                Log.i(TAG, "\"" + service + "\" back: resolved again");
                // Unregisters the old follow first, so only the new one reports. Below Android 14
                // this does nothing.
                forget(entry);
                // A returning service gets a fresh budget of resolve attempts.
                entry.attempts = 0;
                if (Build.VERSION.SDK_INT >= 34) {
                    follow(entry);
                } else {
                    queue.add(service);
                    next();
                }
            }
            return;
        }
        entry = new Entry(info, SystemClock.elapsedRealtime() - started);
        rooms.put(service, entry);
        if (Build.VERSION.SDK_INT >= 34) {
            follow(entry);
        } else {
            queue.add(service);
            next();
        }
    }

    private void lost(NsdManager.DiscoveryListener source, String service) {
        if (!running || source != discovery) {
            return;
        }
        Entry entry = rooms.get(service);
        if (entry == null || entry.loss != null) {
            return;
        }
        // Drop the room only if the service does not come back within the grace.
        entry.loss = () -> {
            // cancelLoss removes this callback, but the check also stops a drop that is already
            // due from acting after stop() or on an entry no longer in the map.
            if (!running || rooms.get(service) != entry || entry.loss == null) {
                return;
            }
            entry.loss = null;
            rooms.remove(service);
            Log.i(TAG, "lost \"" + service + "\"");
            forget(entry);
            // Only a room that was listed changes the list.
            if (entry.found != null) {
                changed();
            }
        };
        MAIN.postDelayed(entry.loss, LOST_GRACE_MS);
    }

    private static void cancelLoss(Entry entry) {
        if (entry.loss != null) {
            MAIN.removeCallbacks(entry.loss);
            entry.loss = null;
        }
    }

    private void forget(Entry entry) {
        // The field is typed Object, so Entry names no Android 14 type. The cast runs only behind
        // the SDK check.
        if (Build.VERSION.SDK_INT >= 34 && entry.callback != null) {
            try {
                nsd.unregisterServiceInfoCallback((NsdManager.ServiceInfoCallback) entry.callback);
            } catch (RuntimeException ex) {
                // Already unregistered.
            }
            entry.callback = null;
        }
    }

    /** Android 14+: follows the service and reports every update the OS delivers. */
    private void follow(Entry entry) {
        if (Build.VERSION.SDK_INT < 34) {
            return;
        }
        // Set once per follow, not per update, so every later update measures resolveMs from the
        // same start. A follow begun at 10 000 ms whose second update comes at 14 500 ms reports
        // 4500 ms.
        entry.resolveStart = SystemClock.elapsedRealtime();
        NsdManager.ServiceInfoCallback callback = new NsdManager.ServiceInfoCallback() {
            @Override public void onServiceInfoCallbackRegistrationFailed(int errorCode) {
                Log.w(TAG, "\"" + entry.info.getServiceName() + "\" not resolved: " + errorCode);
            }

            @Override public void onServiceInfoCallbackUnregistered() {
            }

            @Override public void onServiceUpdated(NsdServiceInfo info) {
                if (rooms.get(entry.info.getServiceName()) != entry) {
                    return; // replaced or discarded
                }
                InetAddress host = null;
                // The first address lanHost accepts wins. When none does, host stays null and the
                // room is unlisted as having no LAN IPv4 address.
                for (InetAddress address : info.getHostAddresses()) {
                    if (RoomTxt.lanHost(address) != null) {
                        host = address;
                        break;
                    }
                }
                resolved(entry, host, info.getAttributes());
            }

            @Override public void onServiceLost() {
            }
        };
        // Stored before registering, so forget() can unregister it even if updates start at once.
        // It is cleared again when registration throws.
        entry.callback = callback;
        try {
            // The main executor delivers updates on the main thread, where the room state lives,
            // so no post is needed here.
            nsd.registerServiceInfoCallback(entry.info, app.getMainExecutor(), callback);
        } catch (RuntimeException ex) {
            entry.callback = null;
            Log.w(TAG, "\"" + entry.info.getServiceName() + "\" not resolved: " + ex);
        }
    }

    private void next() {
        if (resolving || !running) {
            return;
        }
        String service = queue.poll();
        if (service == null) {
            return;
        }
        Entry entry = rooms.get(service);
        // The service was dropped while queued, so move on to the next. Recursion goes at most one
        // level per queued name.
        if (entry == null) {
            next();
            return;
        }
        // Only one resolve runs at a time. Every outcome below clears the flag before calling
        // next().
        resolving = true;
        NsdManager.DiscoveryListener session = discovery;
        entry.attempts++;
        entry.resolveStart = SystemClock.elapsedRealtime();
        NsdManager.ResolveListener listener = new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo info, int error) {
                MAIN.post(() -> {
                    if (!running || session != discovery) {
                        return;
                    }
                    resolving = false;
                    // With ATTEMPTS at 3, the first two failures requeue the service behind any
                    // others and retry after 500 ms. The third failure is logged and the service
                    // is given up, so it gets at most three resolves per find.
                    if (rooms.get(service) == entry && entry.attempts < ATTEMPTS) {
                        // Retry after a short pause until the attempts are spent.
                        queue.add(service);
                        MAIN.postDelayed(() -> next(), RETRY_MS);
                        return;
                    }
                    // A failure for an entry that was dropped or replaced in the meantime is not
                    // logged.
                    if (rooms.get(service) == entry) {
                        Log.w(TAG, "\"" + service + "\" not resolved: " + error);
                    }
                    next();
                });
            }

            @Override public void onServiceResolved(NsdServiceInfo info) {
                MAIN.post(() -> {
                    if (!running || session != discovery) {
                        return;
                    }
                    resolving = false;
                    if (rooms.get(service) == entry) {
                        resolved(entry, info.getHost(), info.getAttributes());
                    }
                    next();
                });
            }
        };
        try {
            nsd.resolveService(entry.info, listener);
        } catch (RuntimeException ex) {
            resolving = false;
            Log.w(TAG, "\"" + service + "\" not resolved: " + ex);
            next();
        }
    }

    private void resolved(Entry entry, InetAddress address, Map<String, byte[]> attributes) {
        String service = entry.info.getServiceName();
        String host = RoomTxt.lanHost(address);
        RoomTxt txt = RoomTxt.decode(attributes);
        long resolveMs = SystemClock.elapsedRealtime() - entry.resolveStart;
        Found fresh = null;
        // Why the service is not listed, or null when it is.
        String reason = txt == null ? "its record does not fit"
                : host == null ? "no LAN IPv4 address"
                : own(host) ? "this device's own room" : null;
        Found previous = entry.found;
        // Every resolve replaces the listing. An update that fails a check unlists a room that was
        // listed, and that removal is reported below.
        entry.found = reason == null ? new Found(service, host, txt, entry.foundMs, resolveMs) : fresh;
        // Logged on the first resolve that had nothing listed before.
        if (previous == null) {
            Log.i(TAG, new StringBuilder().append("found \"").append(service)
                    .append("\" after ").append(entry.foundMs).append(" ms, ")
                    .append("resolved in ").append(resolveMs).append(" ms: ")
                    .append(reason != null ? "not listed, " + reason
                            : new StringBuilder().append(txt.name).append(" ").append(host)
                                    .append(":").append(txt.port).append(" t=").append(txt.titleId)
                                    .append(" v=").append(txt.version).append(" c=")
                                    .append(txt.open() ? txt.count + "/" + txt.max : "-").toString())
                    .toString());
        }
        // Nothing listed before or now: no change to report.
        if (previous == null && entry.found == null) {
            return;
        }
        // Reported on every update that lists or unlists the room, even when its values are
        // unchanged.
        changed();
    }

    private void changed() {
        List<Found> current = rooms();
        // The listener gets a read-only view of a fresh copy, so later changes to the map never
        // show through it.
        listener.changed(Collections.unmodifiableList(current));
    }

    /** Whether a host address belongs to this device. */
    private static boolean own(String host) {
        Set<String> mine = new HashSet<>();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    mine.add(addr.getHostAddress());
                }
            }
        } catch (IOException | RuntimeException ex) {
            Log.w(TAG, "own addresses unreadable: " + ex);
        }
        // Loopback addresses count as own even when the interface list could not be read. Matches
        // compare the text form from getHostAddress().
        return mine.contains(host) || host.startsWith("127.");
    }

    /** Whether a TCP connect to the room host succeeds within 1.5 seconds. */
    public static boolean reachable(String host, int port) {
        try (Socket socket = new Socket()) {
            // The timeout covers the connect only; InetSocketAddress resolves a host name before
            // it. Any failure, including an unresolvable name, gives false.
            socket.connect(new InetSocketAddress(host, port), PROBE_MS);
            return true;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * The game library, read through the app's own class by reflection; on failure the
     * rows read so far are returned.
     */
    @SuppressWarnings("unchecked")
    private static List<Game> games(Context context) {
        List<Game> out = new ArrayList<>();
        try {
            Class<?> klass = Class.forName("dev.daltavik.android.Game");
            Method load = klass.getDeclaredMethod("load", Context.class);
            load.setAccessible(true);
            Field titleId = klass.getDeclaredField("titleId");
            Field name = klass.getDeclaredField("name");
            Field gameDir = klass.getDeclaredField("gameDir");
            Field packDir = klass.getDeclaredField("packDir");
            Field used = klass.getDeclaredField("used");
            for (Field field : new Field[] {titleId, name, gameDir, packDir, used}) {
                field.setAccessible(true);
            }
            // titleId and name go through String.valueOf, so a null becomes "null". A directory
            // field that is not a String throws and ends the list with the rows read so far.
            for (Object row : (List<Object>) load.invoke(null, context)) {
                out.add(new Game(String.valueOf(titleId.get(row)), String.valueOf(name.get(row)),
                        (String) gameDir.get(row), (String) packDir.get(row), used.getLong(row)));
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            Log.w(TAG, "game list unreadable: " + ex);
        }
        return out;
    }

    /** The library's upper-case title ids and their names. */
    static Map<String, String> library(Context context) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Game game : games(context)) {
            // Upper-cased with Locale.ROOT so the key does not depend on the device locale. A
            // later row with the same id replaces the name.
            out.put(game.titleId.toUpperCase(Locale.ROOT), game.name);
        }
        return out;
    }

    /** Upper-case title ids whose pack directory holds a pack.tsv. */
    static Set<String> built(Context context) {
        Set<String> out = new HashSet<>();
        for (Game game : games(context)) {
            if (game.packDir != null && !game.packDir.isEmpty()
                    && new File(game.packDir, "pack.tsv").isFile()) {
                out.add(game.titleId.toUpperCase(Locale.ROOT));
            }
        }
        return out;
    }

    /** The non-empty name of a profile, or null. */
    static String profileName(String hex8) {
        try {
            Class<?> klass = Class.forName("dev.daltavik.android.Profile");
            Method of = klass.getDeclaredMethod("of", String.class);
            of.setAccessible(true);
            Object profile = of.invoke(null, hex8);
            if (profile == null) {
                return null;
            }
            Field name = klass.getDeclaredField("name");
            name.setAccessible(true);
            Object value = name.get(profile);
            return value == null || value.toString().isEmpty() ? null : value.toString();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            Log.w(TAG, "profile name " + hex8 + ": " + ex);
            return null;
        }
    }

    /** How many listed rooms of record version 1 belong to a title. */
    public static int nearby(List<Found> rooms, String titleId) {
        int nearby = 0;
        for (Found room : rooms) {
            // Listed rooms always have a record, since resolved() lists none without one. A null
            // titleId argument matches nothing.
            if (room.txt.version == 1 && room.txt.titleId != null
                    && room.txt.titleId.equalsIgnoreCase(titleId)) {
                nearby++;
            }
        }
        return nearby;
    }

    /**
     * This device's own answer about a title, with the mods forecast. Among the library
     * rows of one title the most recently used one answers.
     */
    public static RoomCompat.Local local(Context context, String titleId) {
        return local(context, titleId, true);
    }

    /** As {@link #local(Context, String)}; the mods forecast is only computed when asked for. */
    public static RoomCompat.Local local(Context context, String titleId, boolean mods) {
        Game own = null;
        for (Game game : games(context)) {
            if (!game.titleId.equalsIgnoreCase(titleId)) {
                continue;
            }
            // The comparison is strictly greater, so among rows with equal use times the first one
            // stays.
            if (own == null || game.used > own.used) {
                own = game;
            }
        }
        File tsv = own != null && own.packDir != null && !own.packDir.isEmpty()
                ? new File(own.packDir, "pack.tsv") : null;
        boolean have = tsv != null && tsv.isFile();
        String imprint = null;
        List<String> metaLines = null;
        if (have) {
            try {
                metaLines = Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8);
                imprint = RoomCompat.Local.mainBuild(metaLines);
            } catch (IOException ex) {
                // An unreadable pack.tsv counts as no pack.
                imprint = null;
                have = false;
            }
        }
        // The display name, read next to the pack's manifest.
        String display = null;
        // metaLines is set only when a pack was found, so own is not null here.
        if (metaLines != null) {
            File meta = new File(own.packDir, "game.tsv");
            if (meta.isFile()) {
                try {
                    display = RoomCompat.Local.display(metaLines,
                            Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    Log.w(TAG, "game.tsv: " + ex);
                }
            }
        }
        // Without a pack or a forecast, a placeholder digest is used.
        LocalStart.Mods forecast = null;
        if (mods && have && own.gameDir != null && !own.gameDir.isEmpty()) {
            try {
                forecast = LocalStart.modsForecast(context, titleId, own.gameDir, own.packDir);
            } catch (RuntimeException ex) {
                Log.w(TAG, "mods forecast: " + ex);
            }
        }
        String digest = forecast != null ? forecast.value : "0000000000000000";
        int on = forecast != null ? forecast.on : 0;
        return new RoomCompat.Local(titleId, imprint, display, digest, on, have);
    }

    /**
     * Browses for the given number of seconds (1 to 60) and hands the rooms found, classified
     * against this device's own answer for the title, to the consumer on the main thread.
     */
    public static void snapshotForCtl(Context context, String titleId, int seconds,
            Consumer<List<Map<String, Object>>> consumer) {
        Context app = context.getApplicationContext();
        // Clamped to 1 to 60 seconds: 0 gives 1000 ms and 90 gives 60 000 ms.
        long window = 1000L * Math.max(1, Math.min(60, seconds));
        // The local answer reads files, so it is computed off the main thread.
        new Thread(() -> {
            RoomCompat.Local me = local(app, titleId);
            // Browsing runs on the main thread.
            MAIN.post(() -> {
                // The listener is a no-op; the rooms are read once, when the window ends.
                RoomBrowser browser = new RoomBrowser(app, ignored -> {
                });
                browser.start();
                MAIN.postDelayed(() -> {
                    List<Map<String, Object>> out = new ArrayList<>();
                    for (Found found : browser.rooms()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("name", found.txt.name);
                        row.put("host", found.host);
                        row.put("port", found.txt.port);
                        row.put("count", found.txt.count);
                        row.put("max", found.txt.max);
                        row.put("compat", RoomCompat.of(found.txt, me).name());
                        row.put("display", found.txt.display == null ? "-" : found.txt.display);
                        row.put("found_ms", found.foundMs);
                        row.put("resolve_ms", found.resolveMs);
                        out.add(row);
                    }
                    // Browsing stops before the consumer runs, and the consumer runs on the main
                    // thread.
                    browser.stop();
                    consumer.accept(out);
                }, window);
            });
        }, "peanuts-rooms-ctl").start();
    }

    /** Acquires a Wi-Fi multicast lock where RoomTxt says one is needed, else null. */
    static WifiManager.MulticastLock multicastLock(Context context, String tag) {
        // Below API 33 the extension version is passed as 0.
        int ext = Build.VERSION.SDK_INT >= 33
                ? SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) : 0;
        if (!RoomTxt.needsMulticastLock(Build.VERSION.SDK_INT, ext)) {
            return null;
        }
        try {
            WifiManager wifi = context.getSystemService(WifiManager.class);
            WifiManager.MulticastLock lock = wifi.createMulticastLock(tag);
            // Not reference counted, so the single release() in stop() frees it however often it
            // was acquired.
            lock.setReferenceCounted(false);
            lock.acquire();
            return lock;
        } catch (RuntimeException ex) {
            Log.w(TAG, "no multicast lock: " + ex);
            return null;
        }
    }
}
