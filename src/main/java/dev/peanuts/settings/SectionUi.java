/*
 * Builds settings views (section headers, setting rows ending in a switch or chevron, and buttons)
 * by calling static methods and a nested class of PUi through reflection, and builds plain Android
 * views when that fails. The constructor loads the three classes once. Each builder looks up its
 * member on every call and catches both reflective and runtime failures, so a class that did not
 * load leads to the fallback view. The static helpers size margins in dp and lay buttons out in a
 * horizontal row of equal-width cells.
 */
package dev.peanuts.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Settings rows, section headers and buttons. It borrows {@code PUi}'s classes (daltavik's {@code Ui})
 * through reflection, and falls back to plain views when they cannot be reached.
 */
public final class SectionUi
{
    /**
     * Kind names passed to button(); they must match constants of PUi.Kind, because
     * Enum.valueOf looks them up by name.
     */
    static final String DANGER   = "DANGER";
    static final String PRIMARY  = "PRIMARY";
    static final String QUIET    = "QUIET";
    /**
     * Log tag used only when a setting row falls back.
     */
    private static final String TAG = "peanuts";

    /**
     * Context handed to every reflective call and fallback view.
     */
    final Context c;

    /**
     * Null when loading fails, so any later call on them throws NullPointerException, which the
     * builders catch as a RuntimeException before building the plain view.
     */
    private Class<?>     setting, kind, ui;
    public SectionUi (Context c)
    {
        this.c = c;
        try
        {
            ui      = Class.forName ("dev.peanuts.ui.PUi");
            setting = Class.forName ("dev.peanuts.ui.PUi$Setting");
            kind    = Class.forName ("dev.peanuts.ui.PUi$Kind");
        }
        catch (ClassNotFoundException e)
        {
            // Clearing ui also covers the case where PUi loaded but a nested class did not, so no
            // builder uses a half-resolved set.
            ui = null;
        }
    }

    /** One button. When daltavik is there its {@code Ui.button} builds it with the given kind; otherwise a
     *  plain {@link Button}, red for {@link #DANGER}. */
    @SuppressWarnings ({"unchecked", "rawtypes"})
    View button (String text, String kind, View.OnClickListener click)
    {
        try
        {
            // An unknown kind name makes valueOf throw IllegalArgumentException, which falls
            // through to the plain button.
            Enum value = Enum.valueOf ((Class) this.kind, kind);
            Method button = ui.getDeclaredMethod ("button", Context.class, CharSequence.class,
                this.kind, View.OnClickListener.class);
            button.setAccessible (true);
            // The receiver is null because button is looked up as a static method.
            return (View) button.invoke (null, c, text, value, click);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
        }

        Button fallback = new Button (c);
        fallback.setText        (text);
        fallback.setAllCaps     (false);
        fallback.setOnClickListener (click);
        // Only DANGER changes the fallback's look, so PRIMARY and QUIET produce identical plain
        // buttons.
        if (kind.equals (DANGER))
            fallback.setTextColor (Color.rgb (0xB0, 0x30, 0x20));
        return fallback;
    }

    /** Full-width, wrap-height params with the given bottom and top margins in dp. */
    static LinearLayout.LayoutParams lp (int bottom, int top)
    {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams (-1, -2);
        p.topMargin = dp (top);
        p.bottomMargin = dp (bottom);
        return p;
    }

    static int dp (int n)
    {
        // Uses the system display density, not the context's, and rounds; at density 2.75, dp(8)
        // is 22 and dp(10) is 27.5, rounded to 28.
        return Math.round (n * Resources.getSystem ().getDisplayMetrics ().density);
    }

    static LinearLayout buttons (Context context)
    {
        LinearLayout row = new LinearLayout (context);
        row.setOrientation (LinearLayout.HORIZONTAL);
        row.setPadding (dp (10), 0, dp (12), dp (8));
        return row;
    }

    /** Adds a view to the row as an equal-width cell, enabled or not. */
    static void add (LinearLayout buttons, android.view.View button, boolean own)
    {
        // Passing own as false leaves the view shown but unclickable.
        button.setEnabled (own);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
            (0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
        // Every cell, the last included, gets this right margin, on top of the row's own right
        // padding.
        p.rightMargin = dp (8);
        buttons.addView (button, p);
    }

    /** A section header. */
    public View section (String n)
    {
        try
        {
            // Looked up as a static method, so it is invoked with a null receiver.
            Method section = ui.getDeclaredMethod ("section", Context.class, CharSequence.class);
            section.setAccessible (true);
            return (View) section.invoke (null, c, n);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
        }

        TextView header = new TextView (c);
        header.setText           (n);
        header.setAllCaps        (true);
        header.setLetterSpacing  (0.08f);
        header.setTextSize       (TypedValue.COMPLEX_UNIT_SP, 12);
        // The weighted Typeface.create overload needs API level 28 or later.
        header.setTypeface       (Typeface.create (Typeface.SANS_SERIF, 700, false));
        header.setPadding        (dp (4), 0, 0, 0);
        return header;
    }

    /** One setting row: a badge, a title and a value line, ending in a chevron when a tap opens something. */
    public View setting (String title, String detail, CharSequence value, View.OnClickListener click)
    {
        // With toggle false the row gains a chevron only when click is non-null.
        return row (title, detail, value, click, false, false, null);
    }

    public View toggle (String title, String detail, CharSequence value, boolean on,
        CompoundButton.OnCheckedChangeListener changed)
    {
        // No click listener is passed, so only the switch reacts, through changed.
        return row (title, detail, value, null, true, on, changed);
    }

    private View row (String title, String detail, CharSequence value, View.OnClickListener click,
        boolean toggle, boolean on, CompoundButton.OnCheckedChangeListener changed)
    {
        try
        {
            Constructor<?> build = setting.getDeclaredConstructor (Context.class, String.class,
                String.class, View.OnClickListener.class);
            build.setAccessible (true);
            // Title, detail and click go to the constructor; value and the trailing control are
            // applied afterwards on the same instance.
            Object o = build.newInstance (c, title, detail, click);

            Method word = setting.getDeclaredMethod ("value", CharSequence.class);
            word.setAccessible (true);
            word.invoke (o, value);

            // A toggle row never shows a chevron, even if a click listener were given.
            if (toggle)
            {
                Method switcher = setting.getDeclaredMethod ("toggle", Context.class,
                    boolean.class, CompoundButton.OnCheckedChangeListener.class);
                switcher.setAccessible (true);
                switcher.invoke     (o, c, on, changed);
            }
            else if (click != null)
            {
                Method chevron = setting.getDeclaredMethod ("chevron", Context.class);
                chevron.setAccessible (true);
                chevron.invoke      (o, c);
            }

            // The finished view is read from the private field only after value and the trailing
            // control are set, so the returned view includes them.
            Field v = setting.getDeclaredField ("view");
            v.setAccessible (true);
            return (View) v.get (o);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            Log.w (TAG, "Ui.Setting: " + e);
        }

        LinearLayout built = new LinearLayout (c);
        built.setOrientation  (LinearLayout.HORIZONTAL);
        built.setGravity      (Gravity.CENTER_VERTICAL);
        built.setPadding      (dp (10), dp (8), dp (12), dp (8));
        built.setMinimumHeight (dp (60));
        built.setOnClickListener (click);

        TextView badge = new TextView (c);
        // Title fills a 40 dp square badge, detail becomes the bold heading, and value becomes the
        // second line.
        badge.setText     (title);
        badge.setGravity  (Gravity.CENTER);
        badge.setTextSize (TypedValue.COMPLEX_UNIT_SP, 18);
        built.addView (badge, new LinearLayout.LayoutParams (dp (40), dp (40)));

        LinearLayout words = new LinearLayout (c);
        words.setOrientation  (LinearLayout.VERTICAL);
        words.setPadding      (dp (14), 0, dp (8), 0);

        TextView heading = new TextView (c);
        heading.setText      (detail);
        heading.setTextSize  (TypedValue.COMPLEX_UNIT_SP, 16);
        heading.setTypeface  (Typeface.create (Typeface.SANS_SERIF, 600, false));
        heading.setSingleLine (true);
        heading.setEllipsize (TextUtils.TruncateAt.END);
        words.addView (heading);

        TextView reading = new TextView (c);
        reading.setText     (value);
        reading.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
        reading.setMaxLines (2);
        reading.setEllipsize (TextUtils.TruncateAt.END);
        // A null or empty value hides the line entirely, so the heading sits alone in the row's
        // vertical centre.
        reading.setVisibility (value == null || value.length () == 0 ? View.GONE : View.VISIBLE);
        words.addView      (reading);
        // Weight 1 lets the text take the remaining width, pushing the switch or chevron to the
        // row's end.
        built.addView  (words, new LinearLayout.LayoutParams (0, -2, 1));

        if (toggle)
        {
            Switch button = new Switch (c);
            button.setChecked            (on);
            button.setOnCheckedChangeListener (changed);
            built.addView (button);
        }
        else if (click != null)
        {
            TextView chevron = new TextView (c);
            // A right-pointing angle mark drawn as text, shown only on tappable rows.
            chevron.setText     ("\u203a");
            chevron.setTextSize (TypedValue.COMPLEX_UNIT_SP, 20);
            built.addView (chevron);
        }
        return built;
    }
}
