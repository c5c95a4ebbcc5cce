/*
 * Checks how Cracked adds up points. A build, a Mii and a first start each count once, and the
 * About page card shows the running total and follows later changes. Play time read from the
 * ledger file is shown before settling and counted only once by settle.
 */
package dev.peanuts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: the cracked-peanuts points rise with builds, starts, a Mii and play, and the About page shows them. */
@RunWith(RobolectricTestRunner.class)
public class CrackedTest {
    private static final String TITLE = "0100ABCDEF000000";

    @Test
    public void buildMiiAndStartRaiseTheCountTheAboutPageShows() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Cracked.built(a, TITLE, "v1", 2500);               // 25, and 2 for 2000 shaders
        Cracked.built(a, TITLE.toLowerCase(), "v1", 9000);  // the same build again: nothing
        Cracked.mii(a);                                     // 5
        Cracked.mii(a);                                     // once only
        // 25 + 2 + 5 = 32; the repeated build under a lowercase title and the second Mii add
        // nothing.
        assertEquals(32, Cracked.total(a));

        LinearLayout pane = new LinearLayout(a);
        // The pane is set as content and the looper idled so the filled views attach and any
        // posted update runs before they are searched.
        AboutPage.fill(a, pane, false, "", () -> { }, () -> { });
        a.setContentView(pane);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(pane, "32"));

        Cracked.starting(a, TITLE);                         // 10 for the first start
        shadowOf(Looper.getMainLooper()).idle();
        // 32 + 10 = 42, shown by the same pane without filling it again.
        assertTrue("the card follows the count", shows(pane, "42"));
    }

    @Test
    public void playTimeCountsOnceThroughSettle() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ledger(a, 150 * 60_000L);                 // 2 h 30 min played
        assertEquals("shown before it is settled", 10, Cracked.total(a));
        Cracked.settle(a);
        // Settling twice over the same ledger must not count the same play twice.
        Cracked.settle(a);
        assertEquals(10, Cracked.total(a));
        ledger(a, 210 * 60_000L);                 // one more hour: the 30 min left over plus 60
        Cracked.settle(a);
        // 210 minutes is 3 whole hours; at 5 points an hour, as the first check's 10 for 2 whole
        // hours shows, that makes 15.
        assertEquals(15, Cracked.total(a));
    }

    /**
     * Each call overwrites the file with a header and one row for TITLE, so the second call sets a
     * new total for the title rather than adding to it.
     */
    private static void ledger(Activity a, long ms) throws Exception {
        Files.write(new File(a.getFilesDir(), "peanuts-playtime.tsv").toPath(),
                ("# peanuts play time v1\n" + TITLE + "\t" + ms + "\t1\t0\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Exact text match, so "32" does not match inside a longer text; the search is depth-first and
     * stops at the first hit.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
