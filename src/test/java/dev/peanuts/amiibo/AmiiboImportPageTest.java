package dev.peanuts.amiibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dev.peanuts.users.UsersPageTest;

/** J31: a dump picked on the game page's amiibo area becomes one of yours. */
@RunWith(RobolectricTestRunner.class)
public class AmiiboImportPageTest {

    @Test
    public void importsAPickedDump() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        a.setContentView(body);
        AmiiboPage.area(a, body, "0100000000010000", "Test Game", false);

        ((Button) UsersPageTest.find(body, Button.class, "Import")).performClick();
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        View files = UsersPageTest.find(sheet.getWindow().getDecorView(), TextView.class, "Files");
        while (!files.hasOnClickListeners()) files = (View) files.getParent();
        files.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AmiiboPage.REQ_FILES, asked.requestCode);

        // A dump: byte 0 is 0x04, the id sits at 84..91.
        byte[] dump = new byte[540];
        dump[0] = 0x04;
        dump[1] = 0x11;
        dump[91] = 0x02;
        Uri uri = Uri.parse("content://picked/Download/mario.bin");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(dump));
        assertTrue(AmiiboPage.result(a, asked.requestCode, Activity.RESULT_OK, new Intent().setData(uri)));

        long end = System.currentTimeMillis() + 5000;
        List<AmiiboStore.Own> owns = AmiiboStore.list(a.getFilesDir());
        while (owns.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            owns = AmiiboStore.list(a.getFilesDir());
        }
        assertEquals(1, owns.size());
        assertEquals("0000000000000002", owns.get(0).id);
        assertEquals("file", owns.get(0).from);
        AmiiboPage.leave();
    }
}
