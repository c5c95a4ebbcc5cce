/*
 * Drives the Users page through the main activity. With setup marked done and an empty games
 * folder, the test opens Settings, picks the Users section, adds a user, renames it, then turns on
 * asking and checks that a fresh launch starts WhoPlaysActivity. Helpers find views by text or
 * content description, poll the main looper until a view appears, and answer the name dialog. A
 * second test calls WhoPlays.decide directly.
 */
package dev.peanuts.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dev.daltavik.android.MainActivity;
import dev.peanuts.PeanutsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J29: users are added and renamed from Settings › Users; then opening the app asks who plays. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class UsersPageTest {

    /**
     * Depth-first, returns the first view that is an instance of type and a TextView whose text
     * equals text exactly, or null.
     */
    public static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * First EditText found depth-first, or null; answer relies on the dialog holding one.
     */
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

    /**
     * Types the name into the latest dialog's field and confirms; idling then runs posted work so
     * UsersPort.list reflects the change.
     */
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

    /** Clicks the shown view that reads {@code label}, or whose description starts with it. */
    private static void click(View root, String label) {
        // Polls up to 100 rounds of 20 ms; an interrupt stops the wait early, and the assertion
        // below then fails on a missing view.
        View v = null;
        for (int i = 0; i < 100 && (v = shown(root, label)) == null; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View shown(View v, String label) {
        // A view that is not visible hides its whole subtree, so hidden copies of a label are
        // never matched.
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence d = v.getContentDescription();
        // && binds tighter than ||: text must equal the label exactly, while a description need
        // only start with it but then the view itself must be clickable.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())
                || d != null && d.toString().startsWith(label) && v.isClickable()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = shown(((ViewGroup) v).getChildAt(i), label);
                if (hit != null) return hit;
            }
        return null;
    }

    /**
     * Each call builds a fresh activity from a launcher intent, as when the app is opened from the
     * home screen.
     */
    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void addAndRenameAUserThenTheAppAsksWhoPlays() {
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        Context app = RuntimeEnvironment.getApplication();
        File games = new File(app.getFilesDir(), "Games");
        games.mkdirs();
        // A games folder is set and setup is marked done before the activity is built.
        PeanutsPrefs.gameDirs(app, Collections.singletonList(games.getPath()));
        PeanutsPrefs.setupDone(app, true);
        MainActivity a = open();
        View screen = a.getWindow().getDecorView();
        click(screen, "Settings");
        click(screen, "Sections of Settings");
        // The section list is shown in a dialog, so Users is looked for in that dialog's view
        // tree.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Users");
        // Counting the users first keeps the checks true whatever users exist at the start.
        int before = UsersPort.list(a).size();

        click(screen, "Add a user");
        answer("Ann");
        assertEquals(before + 1, UsersPort.list(a).size());
        // The new user is added at the end of the list.
        assertEquals("Ann", names(a).get(before));

        // The new user is focused, so the panel under the cards renames Ann.
        click(screen, "Rename");
        answer("Bo");
        assertEquals("Bo", names(a).get(before));
        assertNotNull(find(screen, TextView.class, "Bo"));

        // Asked to ask, the app opened again first asks who is playing.
        click(screen, "Who's playing?");
        // The first entry of the list that opens is the one that makes the app ask.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // open() builds a second activity, and the first activity it starts must be
        // WhoPlaysActivity.
        Intent asked = shadowOf(open()).getNextStartedActivity();
        assertEquals(WhoPlaysActivity.class.getName(), asked.getComponent().getClassName());
    }

    @Test
    public void aGameStartedInTheAppPlaysAsItsAlwaysUser() {
        String a = "0123456789abcdef0123456789abcdef", b = "fedcba9876543210fedcba9876543210";
        // Not from a frontend, with two users: the game's "always" user, not the default.
        assertEquals(b, WhoPlays.decide(Arrays.asList(a, b), a, WhoPlays.ASK, b, null, false).uid);
    }
}
