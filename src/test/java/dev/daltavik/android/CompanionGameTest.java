package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.peanuts.Companion;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ui.GameScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** J37: while a game runs, its companion goes to the device's second screen and leaves with it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CompanionGameTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theCompanionShowsOnTheSecondScreenWhileTheGameRuns() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a dual-screen device (the emulator's second screen, as the app recognises it)
        ShadowBuild.setHardware("ranchu");
        int second = ShadowDisplayManager.addDisplay("w400dp-h300dp", "Emulator 2");
        // the developer readout (a long press on Settings › Dual-screen companions) shows the
        // companion's page before the host has decided on one
        PeanutsPrefs.developerReadout(app, true);
        ActivityController<GameActivity> run = Robolectric.buildActivity(GameActivity.class,
                GameActivityTest.intent(tmp)).setup();
        GameActivityTest.settle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(shown), shown instanceof Presentation && shown.isShowing());
        assertEquals(second, ((Presentation) shown).getDisplay().getDisplayId());
        Intent told = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (Companion.STATE.equals(i.getAction())) told = i;
        assertEquals("shown", told.getStringExtra("state"));

        run.pause().stop().destroy();
        assertFalse("the companion stays after the game", shown.isShowing());
    }

    @Test
    public void aGameSwappedOnTheShownGameScreenGetsItsIcon() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int second = ShadowDisplayManager.addDisplay("w400dp-h300dp");
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // each game has its saved icon, told apart by its size
        File icons = PeanutsPrefs.iconsDir(app);
        icons.mkdirs();
        for (int size : new int[] {8, 12})
            try (FileOutputStream out = new FileOutputStream(new File(icons, "g" + size + ".png"))) {
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        Display d = app.getSystemService(DisplayManager.class).getDisplay(second);
        GameScreen.open(host, d, "g8", "First", GameScreen.PLAYING);
        MainActivityTest.settle(() -> cover("F") == 8);
        // the next game on the screen that is already up
        GameScreen.open(host, d, "g12", "Second", GameScreen.PLAYING);
        MainActivityTest.settle(() -> cover("S") == 12);
        assertEquals(12, cover("S"));
        GameScreen.close();
    }

    /** The width of the icon on the shown game screen's tile with the letter {@code letter}, or -1. */
    private static int cover(String letter) {
        View tile = tile(ShadowDialog.getLatestDialog().getWindow().getDecorView(), letter);
        // the icon fades in over the letter's background: the cover is the top layer
        Drawable cover = tile == null ? null : tile.getBackground();
        if (cover instanceof LayerDrawable) cover = ((LayerDrawable) cover).getDrawable(((LayerDrawable) cover).getNumberOfLayers() - 1);
        return cover instanceof BitmapDrawable ? ((BitmapDrawable) cover).getBitmap().getWidth() : -1;
    }

    /** The shown text view with the text {@code text}. */
    private static View tile(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = tile(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }
}
