/*
 * Drives the Miis list under Robolectric. The test clicks the New Mii tile, runs MiiEditor with
 * the intent the list started for a result, and presses Done. It then checks the saved store and
 * database and hands the result back to the list, which must show the new Mii after resuming.
 */
package dev.peanuts.mii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import dev.peanuts.users.UsersPageTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J30: a new Mii made from the Miis list is saved, listed and kept for the games. */
@RunWith(RobolectricTestRunner.class)
public class MiiEditorTest {

    @Test
    public void aNewMiiFromTheListIsSaved() {
        ActivityController<MiiActivity> list = Robolectric.buildActivity(MiiActivity.class).setup();
        // The label may not take clicks itself, so the loop below climbs to the first ancestor
        // with a click listener.
        View tile = UsersPageTest.find(list.get().getWindow().getDecorView(), TextView.class, "New Mii");
        while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
        tile.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(list.get()).getNextStartedActivityForResult();
        // The list is paused and stopped as an activity behind the editor would be, then restarted
        // once the result arrives.
        list.pause().stop();

        MiiEditor editor = Robolectric.buildActivity(MiiEditor.class, asked.intent).setup().get();
        ArrayList<View> done = new ArrayList<>();
        // Done is found by content description.
        editor.getWindow().getDecorView().findViewsWithText(done, "Done", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        done.get(0).performClick();

        List<MiiStore.Mii> saved = MiiStore.load(editor.getFilesDir());
        assertEquals(1, saved.size());
        assertEquals("Mii 1", saved.get(0).name);
        // The database must be longer than one record of CHARINFO bytes.
        assertTrue(MiiStore.database(editor.getFilesDir()).length() > MiiStore.CHARINFO);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(list.get()).receiveResult(asked.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        list.restart().resume();
        assertNotNull(UsersPageTest.find(list.get().getWindow().getDecorView(), TextView.class, "Mii 1"));
    }
}
