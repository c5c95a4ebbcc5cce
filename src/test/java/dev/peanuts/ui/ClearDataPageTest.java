/*
 * Drives the app's manage-space activity end to end. A 3 MB save file is planted, the activity the
 * manifest names is started, and the test waits for its confirmation dialog and checks the size it
 * reports. It then confirms and expects the package manager to record a user-data clear for this
 * app. The helpers read a dialog's text by walking its view tree.
 */
package dev.peanuts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J12: the app's manage-space page counts what the app holds and deletes it when asked. */
@RunWith(RobolectricTestRunner.class)
public class ClearDataPageTest {

    @Test
    public void theManageSpacePageCountsTheSavesAndDeletesAll() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The saves/<title id>/ path places the file where the page counts it as saves.
        File save = new File(app.getExternalFilesDir(null), "saves/0100000000010000/a.bin");
        save.getParentFile().mkdirs();
        // 3 * 1024 * 1024 = 3,145,728 zero bytes, which the page must report as "3 MB".
        Files.write(save.toPath(), new byte[3 * 1024 * 1024]);
        // The page Android opens from the app's storage settings, as the manifest names it.
        String page = app.getApplicationInfo().manageSpaceActivityName;
        assertNotNull("the manifest names no manage-space page", page);
        // Loading the class by the manifest's name makes the test follow whatever activity the
        // manifest points at; asSubclass throws at once if that class is not an Activity.
        android.app.Activity shown = Robolectric.buildActivity(Class.forName(page).asSubclass(android.app.Activity.class),
                new Intent().setClassName(app, page)).setup().get();
        AlertDialog ask = null;
        // The loop idles the main looper and polls up to 100 times, 20 ms apart, until the latest
        // dialog contains "Delete all"; an earlier, different dialog does not end the wait.
        for (int i = 0; i < 100 && (ask == null || !says(ask, "Delete all")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            ask = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        // On failure the message is every text in the dialog.
        assertTrue(texts(ask.getWindow().getDecorView()), says(ask, "Your saves, 3 MB."));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Android clears the data and ends the process; here its package manager records it.
        assertEquals(java.util.Collections.singletonList(app.getPackageName()),
                ((ShadowApplicationPackageManager) Shadow.extract(shown.getPackageManager()))
                        .getClearedApplicationUserDataPackages());
    }

    /**
     * Null-checked, so it can be called before any dialog has been shown.
     */
    private static boolean says(AlertDialog d, String text) {
        return d != null && texts(d.getWindow().getDecorView()).contains(text);
    }

    /**
     * Depth-first walk that appends each TextView's text and a newline, children in index order;
     * callers match with contains, so a phrase inside a longer text still counts.
     */
    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
