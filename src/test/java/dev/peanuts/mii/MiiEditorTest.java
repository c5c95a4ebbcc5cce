package dev.peanuts.mii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J30: a new Mii made in the editor is kept for the games. */
@RunWith(RobolectricTestRunner.class)
public class MiiEditorTest {

    @Test
    public void aNewMiiIsSaved() {
        MiiEditor editor = Robolectric.buildActivity(MiiEditor.class).setup().get();
        ArrayList<View> done = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(done, "Done", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        done.get(0).performClick();

        List<MiiStore.Mii> saved = MiiStore.load(editor.getFilesDir());
        assertEquals(1, saved.size());
        assertEquals("Mii 1", saved.get(0).name);
        assertTrue(MiiStore.database(editor.getFilesDir()).length() > MiiStore.CHARINFO);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(MiiStore.hex(saved.get(0).createId),
                MiiEditor.result(Activity.RESULT_OK, shadowOf(editor).getResultIntent()));
    }
}
