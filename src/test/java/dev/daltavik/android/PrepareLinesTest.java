package dev.daltavik.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J13: a build from the launcher shows its job's step, detail and time lines as they come. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = {GameBuildTest.Thermal.class, GameBuildTest.RealSleep.class})
public class PrepareLinesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aBuildShowsItsStepDetailAndTimeLinesOnThePrepareCardAndTheBuildsPage() throws Exception {
        TwoGames t = new TwoGames(tmp);
        Set<String> cards = new LinkedHashSet<>(), pages = new LinkedHashSet<>();
        t.build(t.game, "Build", () -> {
            cards.add(TwoGames.card());
            pages.add(MainActivityTest.texts(t.a));
        });
        // The card: the job's step, the detail under its bar, and the estimate.
        assertTrue(String.join("\n--\n", cards), cards.stream().anyMatch(c -> c.contains(
                t.game.name + ": Making shaders for this phone: 1 of 2, 1 left, step 4 of 5.\n")
                && c.contains("\n57 %, 1 shaders left\n") && c.contains("\nabout 7-15 minutes\n")));
        assertTrue(cards.stream().anyMatch(c -> c.contains(t.game.name + ": Saving the shaders, step 4 of 5.")));
        // Once made, the count stays the shaders' own.
        assertTrue(cards.stream().anyMatch(c -> c.contains(t.game.name + ": Finishing up, step 5 of 5.\n")
                && c.contains(" %, 2 of 2 shaders\n")));
        // The Builds page: the running build's steps with the time left, then its time in the history.
        assertTrue(String.join("\n--\n", pages), pages.stream().anyMatch(p -> p.contains("\nFinding the shaders\n")
                && p.contains("\nMaking shaders for this phone\n")
                && p.matches("(?s).*\n(About \\d+ minutes|Less than a minute) left\n.*")));
        t.launcher.newIntent(new Intent(t.app, MainActivity.class).putExtra("dev.peanuts.builds", "history"));
        MainActivityTest.settle(() -> MainActivityTest.shows(t.a, "Ready, in"));
        assertTrue(MainActivityTest.texts(t.a), MainActivityTest.shows(t.a, "Ready, in"));
    }
}
