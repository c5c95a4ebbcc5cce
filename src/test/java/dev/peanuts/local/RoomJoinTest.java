/*
 * Runs a room end to end under Robolectric. RoomBeacon registers an NSD service, and the test
 * reads that service out of the shadow NsdManager. It hands the service to a RoomBrowser's
 * discovery listener and resolve callbacks with a chosen LAN host, then checks the found room's
 * record, compatibility and code. Last, it arms a join start from that code and reads the marker
 * back as environment lines. RoomBeacon is stopped after each test so its registration does not
 * remain for the next one.
 */
package dev.peanuts.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

/** J38: a hosted room is announced, found by a joining phone, judged, joined by its code. */
@RunWith(RobolectricTestRunner.class)
public class RoomJoinTest {
    private static final String TITLE = "0100000000010000";
    private static final String MAIN = "0123456789abcdef0123456789abcdef";

    @After
    public void stop() {
        RoomBeacon.stop();
    }

    @SuppressWarnings("unchecked")
    private static NsdServiceInfo registered() throws Exception {
        // registeredListeners is a private static map of the shadow NsdManager, so it is read by
        // reflection; the loop polls it for up to five seconds until the beacon's registration
        // shows up.
        Field f = ShadowNsdManager.class.getDeclaredField("registeredListeners");
        f.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (RoomBeacon.class) {
                Map<Object, NsdServiceInfo> m = (Map<Object, NsdServiceInfo>) f.get(null);
                // Only one beacon is started, so the first entry is the room.
                if (!m.isEmpty()) return m.values().iterator().next();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no room registered");
    }

    @Test
    public void aHostedRoomIsFoundAndJoinedByItsCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host announces its room.
        RoomBeacon.start(app, TITLE, MAIN, "1.0", "00000000000000aa", "Ann");
        NsdServiceInfo announced = registered();
        assertEquals("_peanuts-local._tcp", announced.getServiceType());

        // The joining phone browses; the network hands it the announced service.
        List<RoomBrowser.Found> seen = new ArrayList<>();
        RoomBrowser browser = new RoomBrowser(app, rooms -> { seen.clear(); seen.addAll(rooms); });
        browser.start();
        // Drains the main looper so the browser's discovery listener is in place before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        NsdManager nsd = app.getSystemService(NsdManager.class);
        shadowOf(nsd).getDiscoveryListeners("_peanuts-local._tcp").get(0).onServiceFound(announced);
        ShadowLooper.idleMainLooper();
        // Resolution is played by hand: a copy of the announced service with a chosen LAN host,
        // its attributes set back from bytes to UTF-8 strings.
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(announced.getServiceName());
        resolved.setServiceType(announced.getServiceType());
        resolved.setPort(announced.getPort());
        resolved.setHostAddresses(Collections.singletonList(InetAddress.getByName("192.168.77.5")));
        for (Map.Entry<String, byte[]> e : announced.getAttributes().entrySet()) {
            resolved.setAttribute(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
        }
        // Every resolve callback the browser registered for the announced service receives the
        // resolved copy.
        for (NsdManager.ServiceInfoCallback cb : shadowOf(nsd).getServiceInfoCallbacks(announced)) {
            cb.onServiceUpdated(resolved);
        }
        ShadowLooper.idleMainLooper();

        List<RoomBrowser.Found> rooms = browser.rooms();
        assertEquals(1, rooms.size());
        RoomBrowser.Found room = rooms.get(0);
        assertEquals("Ann", room.txt.name);
        assertEquals("192.168.77.5", room.host);
        assertEquals(1, RoomBrowser.nearby(rooms, TITLE));
        // The local values equal what the beacon announced, so the verdict is OK.
        RoomCompat.Local here = new RoomCompat.Local(TITLE, MAIN, "1.0", "00000000000000aa", 1, true);
        assertEquals(RoomCompat.OK, RoomCompat.of(room.txt, here));
        browser.stop();

        // The host's code, typed on the joining phone, arms the game's start as a join.
        RoomCode.Endpoint host = RoomCode.address(room.host + ":" + room.txt.port);
        String code = RoomCode.encode(host.ip, host.port);
        assertNull(LocalStart.startForCtl(app, TITLE, "join", code));
        String marker = new String(Files.readAllBytes(LocalStart.armedFile(app).toPath()), StandardCharsets.UTF_8);
        // take reads the armed marker for this title at the current elapsed time; lines then
        // yields the environment, including the join target decoded from the code.
        ArmedStart armed = ArmedStart.take(marker, TITLE, SystemClock.elapsedRealtime());
        assertTrue(armed.lines("0123456789abcdef0123456789abcdef", "DM_COOP_MODS=0")
                .contains("DM_COOP=join:192.168.77.5:47600"));
    }
}
