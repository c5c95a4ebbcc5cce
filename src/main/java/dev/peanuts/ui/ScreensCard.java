/*
 * Shows the device's screens as a hand-laid-out picture of boxes, with a title, chips and a line
 * of text under or beside it, all drawn from DeviceScreens for the form the card was built with.
 * The static card factory builds an instance, which records itself in the static shown field so
 * that refresh can redraw it later. forget drops it once its activity goes. Each update reads a
 * fresh State from preferences and Screens, passes the boxes to the inner Picture and sets the
 * line and TV chip. A display listener, registered only while the card's view is attached, calls
 * update when displays come or go.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.Companion;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.Screens;

import java.util.ArrayList;
import java.util.List;

// A picture of the device's screens, with words under it that say the same;
// each screen in the picture goes to its settings when touched.
final class ScreensCard {

    /**
     * Holds only the most recently built card, so refresh redraws that one alone; forget clears it
     * only when it belongs to the given activity, so a newer card from another activity is kept.
     */
    private static ScreensCard shown;

    // Displays added or removed redraw the card.
    private final DisplayManager.DisplayListener displays =
            new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int id) {
                    update();
                }

                @Override
                public void onDisplayRemoved(int id) {
                    update();
                }

                // Changes to an existing display do not redraw the card; only added or removed
                // displays do.
                @Override
                public void onDisplayChanged(int id) {}
            };

    private final Activity activity;
    private final DeviceScreens.Kind kind;
    private final LinearLayout view;
    private final Picture picture;
    /**
     * update shows tvChip or hides it (GONE) as s.tv says; line is left empty until update sets
     * its text.
     */
    private final TextView line, tvChip;

    private ScreensCard(Activity context, DeviceScreens.Kind form, boolean row) {
        activity = context;
        kind = form;
        view = PUi.card(context);

        LinearLayout body = row ? PUi.row(context) : new LinearLayout(context);
        if (!row) {
            body.setOrientation(LinearLayout.VERTICAL);
        }
        view.addView(body, PUi.fill());

        // Wide mode gives the picture a fixed share, so it cannot grow into
        // the words.
        picture = new Picture(context);
        body.addView(
                picture,
                row
                        ? new LinearLayout.LayoutParams(PUi.dp(context, 250), LinearLayout.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout words = new LinearLayout(context);
        words.setOrientation(LinearLayout.VERTICAL);
        // In row mode the words sit beside the picture, so only a left padding separates them;
        // stacked mode spaces them with the margin passed to PUi.add below.
        if (row) {
            words.setPadding(PUi.dp(context, 20), 0, 0, 0);
        }

        TextView title = PUi.text(context, name(form), 18f, R.color.bn_text, 700);
        title.setAccessibilityHeading(true);
        words.addView(title);

        LinearLayout chips = PUi.row(context);
        chips.addView(PUi.chip(context, form.label));

        tvChip = PUi.chip(context, "TV connected");
        LinearLayout.LayoutParams gap = PUi.wrap();
        gap.setMarginStart(PUi.dp(context, 6));
        chips.addView(tvChip, gap);
        PUi.add(words, chips, 8);

        this.line = PUi.text(context, "", 14f, R.color.bn_text_2, 400);
        PUi.add(words, this.line, 8);
        PUi.add(words, PUi.small(context, "Choose a screen to go to its settings."), 6);

        if (row) {
            body.addView(words, PUi.weight());
        } else {
            PUi.add(body, words, 14);
        }

        // The display listener is registered only while the card is attached.
        view.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        DisplayManager dm = context.getSystemService(DisplayManager.class);
                        if (dm != null) {
                            // Callbacks are posted on the main looper because update changes
                            // views. The update that follows catches any display change made while
                            // the card was detached and the listener was off.
                            dm.registerDisplayListener(displays, new Handler(Looper.getMainLooper()));
                        }
                        update();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        DisplayManager dm = context.getSystemService(DisplayManager.class);
                        if (dm != null) {
                            // Unregistering here stops display callbacks from reaching a card
                            // whose view has left the window.
                            dm.unregisterDisplayListener(displays);
                        }
                    }
                });

        // The card becomes the one refresh reaches before its first update, so it has a picture
        // and text even before it is attached.
        shown = this;
        update();
    }

    // Judged from a second display, a hinge sensor, a built-in gamepad and the
    // screen's size.
    static DeviceScreens.Kind kind(Activity activity) {
        boolean hinge = activity.getPackageManager().hasSystemFeature("android.hardware.sensor.hinge_angle");
        boolean builtInPad = false;
        // Only a gamepad that is neither virtual nor external counts as built in; the mask test
        // needs every bit of SOURCE_GAMEPAD. The loop does not stop at the first match, but the
        // result is the same.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual() && !device.isExternal()
                    && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                builtInPad = true;
            }
        }
        Configuration configuration = activity.getResources().getConfiguration();
        // Passes the smallest width and the longer of the current width and height, both in dp,
        // next to the three hardware facts.
        return DeviceScreens.kind(
                Companion.hasSecondDisplay(activity),
                hinge,
                builtInPad,
                configuration.smallestScreenWidthDp,
                Math.max(configuration.screenWidthDp, configuration.screenHeightDp));
    }

    /**
     * A new snapshot is taken on every update, so the picture follows preference changes whenever
     * refresh or the display listener runs.
     */
    private static DeviceScreens.State state(Activity activity) {
        DeviceScreens.State s = new DeviceScreens.State();
        s.swap = PeanutsPrefs.swapScreens(activity);
        s.tv = Screens.tvConnected(activity);
        s.tvPlay = PeanutsPrefs.tvPlay(activity);
        s.tvCompanion = PeanutsPrefs.tvCompanion(activity);
        s.beside = PeanutsPrefs.beside(activity);
        s.clipOn = Screens.clipOn(activity);
        return s;
    }

    static View card(Activity activity, DeviceScreens.Kind form, boolean row) {
        return new ScreensCard(activity, form, row).view;
    }

    private static String name(DeviceScreens.Kind form) {
        // A null or blank model name falls back to the form's label, so the title is never empty
        // unless the label is.
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        return model.isEmpty() ? form.label : model;
    }

    // Redraws the card on screen, if there is one.
    static void refresh() {
        if (shown != null) {
            shown.update();
        }
    }

    static void forget(Activity activity) {
        if (shown != null && shown.activity == activity) {
            shown = null;
        }
    }

    private void update() {
        // The display listener or refresh can still call this after the activity is destroyed; the
        // check skips any drawing then.
        if (activity.isDestroyed()) {
            return; // The activity it drew on is gone.
        }
        DeviceScreens.State s = state(activity);
        picture.show(DeviceScreens.picture(kind, s));
        line.setText(DeviceScreens.line(kind, s));
        tvChip.setVisibility(s.tv ? View.VISIBLE : View.GONE);
    }

    // Null when DeviceScreens has no note for this kind.
    static View missing(Activity activity, DeviceScreens.Kind form) {
        String note = DeviceScreens.missing(form);
        return note == null ? null : PUi.small(activity, note);
    }

    // One box of the picture: a shell, a stand or fold, or a labelled screen
    // that goes to its settings group when it has one.
    private static View box(Context context, DeviceScreens.Box b) {
        int fill, ink, edge;
        switch (b.look) {
            case GAME:
                fill = PUi.col(context, R.color.bn_tint);
                ink = edge = PUi.col(context, R.color.bn_text);
                break;
            case COMPANION:
                fill = PUi.col(context, R.color.bn_banana);
                ink = edge = PUi.col(context, R.color.bn_on_banana);
                // ink and edge are first both set to bn_on_banana; edge is then replaced, so text
                // uses bn_on_banana and the outline uses bn_banana_deep.
                edge = PUi.col(context, R.color.bn_banana_deep);
                break;
            case OFF:
                fill = 0xFF000000;
                ink = 0x99FFFFFF;
                edge = PUi.col(context, R.color.bn_text_2);
                break;
            case NO_TV:
                ink = edge = PUi.col(context, R.color.bn_text_2);
                // A zero fill is fully transparent, so a missing TV shows only its dashed outline,
                // set further down.
                fill = 0;
                break;
            // STAND and FOLD are plain views with no text or click and are hidden from screen
            // readers. FOLD masks off bn_text_2's alpha byte and ORs in 0x66, keeping its colour
            // but making it translucent.
            case STAND: // The hinge and the body, not a screen.
            case FOLD:
                View plate = new View(context);
                plate.setBackground(PUi.round(
                        b.look == DeviceScreens.Look.FOLD
                                ? 0x66000000 | (0x00FFFFFF & PUi.col(context, R.color.bn_text_2))
                                : PUi.col(context, R.color.bn_text_2),
                        PUi.dp(context, 2), 0, 0));
                plate.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                return plate;
            case SHELL: // A frame without a face.
                View frame = new View(context);
                frame.setBackground(PUi.round(
                        0,
                        PUi.dp(context, 14),
                        PUi.col(context, R.color.bn_text_2),
                        PUi.dp(context, 2)));
                frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                return frame;
            // Any other look is an ordinary screen drawn in the card's colours.
            default:
                fill = PUi.col(context, R.color.bn_card);
                ink = PUi.col(context, R.color.bn_text_2);
                edge = PUi.col(context, R.color.bn_card_stroke);
                break;
        }

        TextView surface = new TextView(context);
        surface.setText(b.word);
        surface.setTextColor(ink);
        surface.setTypeface(PUi.face(700));
        surface.setGravity(Gravity.CENTER);
        surface.setMaxLines(1);
        // The word shrinks from 13sp down to 7sp in 1sp steps so it fits on one line in a small
        // box.
        surface.setAutoSizeTextTypeUniformWithConfiguration(7, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        int pad = PUi.dp(context, 3);
        surface.setPadding(pad, pad, pad, pad);

        GradientDrawable drawn = PUi.round(fill, PUi.dp(context, 7), edge, PUi.dp(context, 1.5f));
        if (b.look == DeviceScreens.Look.NO_TV) {
            // Redraws the edge dashed, 5dp on and 4dp off, at the same 1.5dp width.
            drawn.setStroke(
                    PUi.dp(context, 1.5f), edge, PUi.dp(context, 5), PUi.dp(context, 4));
        }
        surface.setBackground(PUi.ripple(context, drawn));

        // Only a box with a settings group is clickable and focusable and gets a spoken
        // description naming the group; other boxes just show their word.
        if (b.group != null) {
            surface.setClickable(true);
            surface.setFocusable(true);
            surface.setContentDescription(b.says + ". Goes to " + b.group + ".");
            surface.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> SettingsPage.toGroup(b.group)));
        }
        return surface;
    }

    // Lays its boxes out by hand: each box's edges are fractions of a frame
    // twice as wide as it is high.
    private static final class Picture extends ViewGroup {

        /**
         * boxes runs parallel to the children: entry i describes child i, and onMeasure and
         * onLayout index both lists together, so show clears and refills both in one pass.
         */
        private final List<DeviceScreens.Box> boxes = new ArrayList<>();
        /**
         * Holds the string form of the last list shown; a new list whose toString matches is
         * treated as unchanged and skipped.
         */
        private String drawn = "";

        Picture(Context context) {
            super(context);
        }

        void show(List<DeviceScreens.Box> picture) {
            // Rebuilt only when it changed; if the picture had focus, it goes to
            // the first focusable box.
            if (picture.toString().equals(drawn)) {
                return;
            }
            drawn = picture.toString();
            // Focus must be read before removeAllViews, since removing the children drops it.
            boolean hadFocus = hasFocus();
            removeAllViews();
            boxes.clear();
            boxes.addAll(picture);
            for (DeviceScreens.Box b : picture) {
                addView(box(getContext(), b));
            }
            if (hadFocus) {
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).isFocusable()) {
                        getChildAt(i).requestFocus();
                        break;
                    }
                }
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Width is 300dp unless the parent's spec is smaller; height is always half of it.
            // With 400px allowed and 300dp being 900px, wide is 400 and high is 200. A box from l
            // 0.1 to r 0.6 and t 0.2 to b 0.9 measures 200 by 140px; the floor of 1px keeps thin
            // boxes from measuring zero.
            int wide = PUi.dp(getContext(), 300);
            if (MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
                wide = Math.min(wide, MeasureSpec.getSize(widthSpec));
            }
            int high = wide / 2; // The picture is twice as wide as it is high.

            for (int i = 0; i < getChildCount(); i++) {
                DeviceScreens.Box b = boxes.get(i);
                getChildAt(i)
                        .measure(
                                MeasureSpec.makeMeasureSpec(Math.max(1, Math.round((b.r - b.l) * wide)), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(Math.max(1, Math.round((b.b - b.t) * high)), MeasureSpec.EXACTLY));
            }
            // An exact width is kept as given even beyond 300dp; onLayout then centres the picture
            // in the spare space.
            setMeasuredDimension(
                    MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthSpec) : wide, high);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Layout works from the final height, with the frame twice as wide and centred. With
            // width 1000 and height 300, wide is 600 and offset 200, so a box at l 0.5 starts at x
            // 500; offset stays 0 when the view is narrower than the frame.
            int high = bottom - top;
            int wide = high * 2;
            int offset = Math.max(0, (right - left - wide) / 2);
            for (int i = 0; i < getChildCount(); i++) {
                DeviceScreens.Box b = boxes.get(i);
                View child = getChildAt(i);
                int x = offset + Math.round(b.l * wide);
                int y = Math.round(b.t * high);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }
}
