package dev.peanuts.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J29: users are added and renamed from the Users page. */
@RunWith(RobolectricTestRunner.class)
public class UsersPageTest {

    static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText hit = field(((ViewGroup) v).getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void answer(String name) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        field(d.getWindow().getDecorView()).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> names(Activity a) {
        List<String> out = new ArrayList<>();
        for (UsersPort.User u : UsersPort.list(a)) out.add(u.name);
        return out;
    }

    @Test
    public void addAndRenameAUser() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        a.setContentView(col);
        UsersPage.fill(a, col, false);
        int before = UsersPort.list(a).size();

        ((View) find(col, TextView.class, "Add a user").getParent()).performClick();
        answer("Ann");
        assertEquals(before + 1, UsersPort.list(a).size());
        assertEquals("Ann", names(a).get(before));

        // The new user is focused, so the panel under the cards renames Ann.
        View rename = find(col, TextView.class, "Rename");
        assertNotNull(rename);
        rename.performClick();
        answer("Bo");
        assertEquals("Bo", names(a).get(before));
        assertNotNull(find(col, TextView.class, "Bo"));
    }
}
