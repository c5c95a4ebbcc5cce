package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packed resources carry every id of the committed R under its own name. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyIdOfRNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int n = 0;
        for (Class<?> kind : R.class.getDeclaredClasses()) {
            for (Field f : kind.getDeclaredFields()) {
                int id = f.getInt(null);
                assertEquals(kind.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(f.getName(), res.getResourceEntryName(id).replace('.', '_'));
                n++;
            }
        }
        assertEquals(327, n);
    }

    @Test
    public void themeColoursResolve() {
        Application app = RuntimeEnvironment.getApplication();
        Resources.Theme t = app.getResources().newTheme();
        t.applyStyle(R.style.Theme_Banana, true);
        int classic = app.getResources().getColor(R.color.bn_bg, t);
        assertEquals(app.getResources().getColor(R.color.pn_classic_bg, t), classic);
        t.applyStyle(app.getResources().getIdentifier("PeanutsColors.Black", "style",
                app.getPackageName()), true);
        assertNotEquals(classic, app.getResources().getColor(R.color.bn_bg, t));
        assertNotNull(app.getDrawable(R.drawable.ic_play));
        assertEquals("Cheats zip imported (3).", app.getString(R.string.cheats_zip_done, 3));
    }
}
