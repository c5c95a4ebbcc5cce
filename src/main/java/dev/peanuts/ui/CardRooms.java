package dev.peanuts.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import dev.peanuts.local.RoomBrowser;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * What a game card says about nearby Play Together rooms for its game. Browsed only once the
 * scrolling has rested on the card, and only for a short while.
 */
final class CardRooms {

    /** Browsed at most this long, then stopped. */
    static final long BROWSE_MS = 15_000;

    /** Browsing starts only once the scrolling has come to rest. */
    static final long REST_MS = 600;

    private CardRooms() {}

    /**
     * One shared browse for all cards. Starting one for a new title ends the last.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static RoomBrowser browser;
    private static String titleId;
    private static String line;
    private static Runnable changed;
    private static Runnable start;
    private static final Runnable end = () -> {
        if (browser != null) {
            browser.stop();
            browser = null;
        }
    };

    /** What this card says about the rooms for {@code id}, or null until a browse said something. */
    static String line(String id) {
        return id != null && id.equals(titleId) ? line : null;
    }

    /** Browse for rooms on behalf of {@code id}'s card, after the scrolling has rested on it. */
    static void browse(Context context, String id, Runnable onChange) {
        // The listener is replaced even for the same title, so the latest card is the one told.
        changed = onChange;
        // The same title again keeps the running browse and its line.
        if (Objects.equals(id, titleId)) return;
        UI.removeCallbacks(start);
        UI.removeCallbacks(end);
        // The callbacks are removed first, so an old end timer cannot stop the browse started
        // next.
        end.run();
        titleId = id;
        line = null;
        if (id == null) return;
        // The delayed browse keeps only the application context, not the calling one.
        Context app = context.getApplicationContext();
        UI.postDelayed(start = () -> {
            // The array lets the listener compare itself with the current browser. Results from a
            // stopped or replaced browser are dropped.
            RoomBrowser[] self = new RoomBrowser[1];
            self[0] = new RoomBrowser(app, found -> {
                if (browser != self[0]) return;
                // Only what was made for this title is said: a card is not a place for all the rooms.
                Predicate<RoomBrowser.Found> forThis =
                        it -> it.txt.version == 1 && it.txt.titleId != null
                        && it.txt.titleId.equalsIgnoreCase(id);
                String next = PlayTogetherCard.nearby(RoomBrowser.nearby(found, id),
                        found.stream().filter(forThis).map(it -> it.txt.name).findFirst().orElse(null));
                if (!Objects.equals(next, line)) {
                    line = next;
                    if (changed != null) changed.run();
                }
            });
            browser = self[0];
            browser.start();
            // The browse stops after BROWSE_MS, and the last line found stays.
            UI.postDelayed(end, BROWSE_MS);
        }, REST_MS);
    }

}
