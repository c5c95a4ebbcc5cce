/*
 * Walks a view tree from apply and restyles each recognised stock control in place, tagging it
 * with DONE so a later pass leaves it and its subtree alone. walk picks a styler by the view's
 * type: radio groups become segmented controls or lists with drawn rings, check boxes get a switch
 * drawn at their end, sliders are tinted, all-caps buttons become pills, and plain labels may
 * become section headers or hints. After a container's children are styled, each label directly
 * above a slider may be split into a name/value row. Rows are widened into their parent's padding
 * by inset, and a weak set records widened views so their margins shift only once. chosen and
 * landing are separate helpers that steer focus entering a segmented control onto its checked
 * segment.
 */
package dev.peanuts.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Restyles the stock controls of a settings panel: segmented radio groups, switch-like
 * check boxes, tinted sliders, pill buttons, section headers and label/value rows.
 */
public final class PanelPolish {
    private static final int ACCENT = -10929;
    private static final int CREAM = -3630;
    /** Tag marking a view that has already been styled. */
    private static final String DONE = "pn_polish";
    private static final int HEAD = -3296116;
    private static final int PEANUT = -11912928;
    private static final int QUIET = -5196872;
    private static final int TRACK = -13816271;

    /** Views whose margins were already widened by {@link #inset}. */
    private static final Set<View> INSET = Collections.newSetFromMap(new WeakHashMap<>());
    /** A label followed by a value starting with a digit, e.g. "Speed 1.5x". */
    private static final Pattern VALUED = Pattern.compile("^(\\D+?)\\s+(\\d.*)$");

    private PanelPolish() {}

    /**
     * A null root is ignored. Density and scaled density are read once and passed down, so every
     * size below is a dp or sp count times them; at a density of 2 the 38dp minimum height becomes
     * 76 px.
     */
    public static void apply(View root) {
        if (root == null) {
            return;
        }
        walk(root, root.getResources().getDisplayMetrics().density,
                root.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The focus highlight and the ripple backgrounds of compound buttons and sliders are dropped
     * before the DONE check, so this part runs again even on views styled by an earlier pass.
     */
    private static void walk(View view, float dp, float sp) {
        if (view.isFocusable()) {
            view.setDefaultFocusHighlightEnabled(false);
        }
        boolean compound = view instanceof CompoundButton;
        if ((compound || view instanceof SeekBar) && view.getBackground() instanceof RippleDrawable) {
            view.setBackground(null);
        }
        // A tagged view returns before its own styling, its inset and its children.
        if (DONE.equals(view.getTag())) {
            return;
        }
        boolean radioGroup = view instanceof RadioGroup;
        if (radioGroup) {
            RadioGroup group = (RadioGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setDefaultFocusHighlightEnabled(false);
            }
            // segmented returns false when the group does not qualify; radios then styles it as a
            // list.
            if (!segmented(group, dp)) {
                radios(group, dp);
            }
        } else if (view instanceof CheckBox) {
            switchLook((CheckBox) view, dp);
        } else if (view instanceof SeekBar) {
            slider((SeekBar) view);
        } else if (view instanceof Button) {
            button((Button) view, dp);
        } else if (view instanceof TextView && !compound) {
            text((TextView) view, dp, sp);
        }
        // Focusable rows with under 6dp of left padding are widened; at a density of 2 that means
        // under 12 px. Sliders are skipped, and radio buttons in a group are handled by radios.
        if (view.isFocusable() && !(view instanceof SeekBar) && !(view.getParent() instanceof RadioGroup)
                && view.getPaddingLeft() < Math.round(6 * dp)) {
            inset(view, dp);
        }
        // Children of a radio group are not walked, since segmented or radios already styled them.
        if (view instanceof ViewGroup && !radioGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), dp, sp);
            }
            // valued() may insert a row, so the count is read on every pass
            for (int i = 0; i + 1 < group.getChildCount(); i++) {
                // The row valued inserts is not walked. After an insert at i the hidden label sits
                // at i + 1, so the next pass reaches it and valued rejects it as not visible.
                valued(group, i, dp);
            }
        }
    }

    /** Turns a short group of up to four short radio buttons into a horizontal segmented control. */
    private static boolean segmented(RadioGroup group, float dp) {
        // Qualifies only with one to four children, each a RadioButton whose text is at most 12
        // characters; "Off", "Low", "High" qualify, while a fifth child or a 13-character label
        // falls back to radios.
        int count = group.getChildCount();
        if (count < 1 || count > 4) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (!(child instanceof RadioButton) || String.valueOf(((RadioButton) child).getText()).length() > 12) {
                return false;
            }
        }
        group.setOrientation(LinearLayout.HORIZONTAL);
        // The DONE tag and the horizontal orientation set here are what landing checks to
        // recognise a segmented control.
        group.setTag(DONE);
        int pad = Math.round(3 * dp);
        group.setPadding(pad, pad, pad, pad);
        group.setBackground(pill(TRACK, 0, dp, 12));
        for (int i = 0; i < count; i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setMaxLines(1);
            button.setMinHeight(Math.round(38 * dp));
            float side = 8 * dp;
            button.setPadding(Math.round(side), 0, Math.round(side), 0);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // A state list takes its first matching row, so a segment that is both checked and
            // disabled gets the checked colour.
            button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked},
                    {-android.R.attr.state_enabled}, new int[0]}, new int[]{CREAM, 1722856376, QUIET}));
            // Unchecked segments get a pill of the same 9dp radius with fill 0, and the checked
            // one a filled pill.
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_checked}, pill(PEANUT, 0, dp, 9));
            background.addState(new int[0], pill(0, 0, dp, 9));
            button.setBackground(background);
            // Width 0 with weight 1 shares the row evenly: four segments each take a quarter of
            // the width inside the 3dp padding.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(0, 0, 0, 0);
            button.setLayoutParams(params);
        }
        return true;
    }

    /**
     * When focus enters a segmented control from outside, the checked segment that
     * should take it instead of {@code target}, or null.
     */
    public static View chosen(View focused, View target) {
        // Only a radio button whose direct parent is a radio group can be redirected.
        if (!(target instanceof RadioButton) || !(target.getParent() instanceof RadioGroup)) {
            return null;
        }
        // If any ancestor of the focused view is the target's group, focus is moving inside the
        // control and is left alone.
        if (focused != null) {
            for (ViewParent parent = focused.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == target.getParent()) {
                    return null;
                }
            }
        }
        // landing hands back the target itself when no redirect applies, and that case is reported
        // as null.
        View landing = landing(target);
        if (landing == target) {
            return null;
        }
        return landing;
    }

    /** The checked segment of a segmented control for an unchecked {@code view}, else the view itself. */
    public static View landing(View view) {
        // Only an unchecked radio button in a group that segmented has styled is redirected; every
        // other view comes back unchanged.
        if (view instanceof RadioButton && !((RadioButton) view).isChecked() && view.getParent() instanceof RadioGroup) {
            RadioGroup group = (RadioGroup) view.getParent();
            if (DONE.equals(group.getTag()) && group.getOrientation() == LinearLayout.HORIZONTAL) {
                // The found view must be a direct child of the group and be enabled and focusable;
                // otherwise the original view is returned.
                View checked = group.findViewById(group.getCheckedRadioButtonId());
                if (checked != null && checked.getParent() == group && checked.isEnabled() && checked.isFocusable()) {
                    return checked;
                }
            }
        }
        return view;
    }

    private static void radios(RadioGroup group, float dp) {
        // A DONE-tagged group is left as it is, which keeps margins from being shifted twice.
        if (DONE.equals(group.getTag())) {
            return;
        }
        group.setTag(DONE);
        int bleed = Math.round(10 * dp);
        ViewGroup parent = group.getParent() instanceof ViewGroup ? (ViewGroup) group.getParent() : null;
        // The group bleeds only if the parent has at least 10dp of padding on both sides and the
        // group is vertical with LinearLayout params; at a density of 2 that needs 20 px, so a
        // parent padded 24 px qualifies and one padded 16 px does not.
        boolean wide = parent != null && parent.getPaddingLeft() >= bleed && parent.getPaddingRight() >= bleed
                && group.getOrientation() == LinearLayout.VERTICAL
                && group.getLayoutParams() instanceof LinearLayout.LayoutParams;
        if (wide) {
            // stretch the group into the parent's padding so rows reach the edges
            parent.setClipToPadding(false);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) group.getLayoutParams();
            params.leftMargin -= bleed;
            params.rightMargin -= bleed;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            group.setLayoutParams(params);
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton) {
                RadioButton button = (RadioButton) group.getChildAt(i);
                button.setButtonTintList(null);
                if (button.getBackground() instanceof RippleDrawable) {
                    button.setBackground(null);
                }
                // When the group is widened, the mark moves right by the same bleed and the right
                // padding grows by it, so mark and text stay where they were while backgrounds
                // reach the edges.
                button.setButtonDrawable(radioMark(dp, wide ? bleed : 0));
                button.setMinHeight(Math.round(40 * dp));
                if (wide) {
                    button.setPadding(button.getPaddingLeft(), button.getPaddingTop(),
                            button.getPaddingRight() + bleed, button.getPaddingBottom());
                    ViewGroup.LayoutParams params = button.getLayoutParams();
                    if (params != null) {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        button.setLayoutParams(params);
                    }
                }
            }
        }
    }

    private static Drawable radioMark(float dp, int shift) {
        // Order matters because the first matching state wins: checked and enabled, then checked
        // (so disabled), then disabled, then the default.
        StateListDrawable mark = new StateListDrawable();
        mark.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, ring(dp, ACCENT, true));
        mark.addState(new int[]{android.R.attr.state_checked}, ring(dp, 1721409702, true));
        mark.addState(new int[]{-android.R.attr.state_enabled}, ring(dp, 1721409702, false));
        mark.addState(new int[0], ring(dp, -6643546, false));
        // 3dp of space before the mark, plus any shift, and 12dp between the mark and the text.
        return new InsetDrawable(mark, Math.round(3 * dp) + shift, 0, Math.round(dp * 12), 0);
    }

    /**
     * An 18dp ring with a 2dp stroke; the filled form layers a solid dot inset 5dp on each side,
     * so at a density of 1 an 8 px dot sits inside the 18 px ring.
     */
    private static Drawable ring(float dp, int color, boolean filled) {
        int size = Math.round(18 * dp);
        GradientDrawable outline = new GradientDrawable();
        outline.setShape(GradientDrawable.OVAL);
        outline.setStroke(Math.round(2 * dp), color);
        outline.setSize(size, size);
        if (!filled) {
            return outline;
        }
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{outline, dot});
        int gap = Math.round(dp * 5);
        layers.setLayerInset(1, gap, gap, gap, gap);
        return layers;
    }

    /** Replaces the check mark with a switch drawn at the end of the row. */
    private static void switchLook(CheckBox box, float dp) {
        if (DONE.equals(box.getTag())) {
            return;
        }
        box.setTag(DONE);
        // The check mark is removed and a two-state switch becomes the end compound drawable; the
        // start and end padding are zeroed, then inset adds 10dp back on each side when the parent
        // has room.
        box.setButtonDrawable(null);
        StateListDrawable toggle = new StateListDrawable();
        toggle.addState(new int[]{android.R.attr.state_checked}, toggle(dp, true));
        toggle.addState(new int[0], toggle(dp, false));
        box.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, toggle, null);
        box.setCompoundDrawablePadding(Math.round(12 * dp));
        box.setMinHeight(Math.round(44 * dp));
        if (box.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            box.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        box.setPaddingRelative(0, box.getPaddingTop(), 0, box.getPaddingBottom());
        inset(box, dp);
    }

    /** Widens a row into its parent's padding, once, keeping its content where it was. */
    private static void inset(View view, float dp) {
        int bleed = Math.round(dp * 10);
        if (INSET.contains(view) || !(view.getParent() instanceof ViewGroup)
                || !(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        // At a density of 2 the bleed is 20 px: both margins drop by 20 and both paddings grow by
        // 20, so content stays put while the background reaches the parent's edges. A view is
        // recorded only when it is widened, so one whose parent lacked padding is tried again on a
        // later pass.
        if (parent.getPaddingLeft() >= bleed && parent.getPaddingRight() >= bleed) {
            INSET.add(view);
            parent.setClipToPadding(false);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin -= bleed;
            params.rightMargin -= bleed;
            view.setLayoutParams(params);
            view.setPadding(view.getPaddingLeft() + bleed, view.getPaddingTop(), view.getPaddingRight() + bleed,
                    view.getPaddingBottom());
        }
    }

    private static Drawable toggle(float dp, boolean on) {
        // A 34 by 14dp track centred in a 38 by 22dp box, with a 20dp knob at the start when off
        // and at the end when on.
        GradientDrawable track = pill(on ? -1426074289 : -10525848, 0, dp, 7);
        GradientDrawable knob = new GradientDrawable();
        knob.setShape(GradientDrawable.OVAL);
        knob.setColor(on ? ACCENT : -4341306);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, knob});
        int w = Math.round(38 * dp);
        int h = Math.round(22 * dp);
        layers.setLayerSize(0, Math.round(34 * dp), Math.round(14 * dp));
        layers.setLayerGravity(0, Gravity.CENTER);
        float knobSize = dp * 20;
        layers.setLayerSize(1, Math.round(knobSize), Math.round(knobSize));
        layers.setLayerGravity(1, (on ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        layers.setBounds(0, 0, w, h);
        // The zero inset wrapper reports a fixed intrinsic size of w by h, which the compound
        // drawable call uses for its bounds.
        return new InsetDrawable(layers, 0) {
            @Override
            public int getIntrinsicWidth() {
                return w;
            }

            @Override
            public int getIntrinsicHeight() {
                return h;
            }
        };
    }

    /**
     * Only tints are changed; the slider keeps its stock track and thumb drawables.
     */
    private static void slider(SeekBar bar) {
        if (DONE.equals(bar.getTag())) {
            return;
        }
        bar.setTag(DONE);
        bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(-10525848));
        bar.setThumbTintList(ColorStateList.valueOf(ACCENT));
    }

    private static GradientDrawable pill(int fill, int edge, float dp) {
        return pill(fill, edge, dp, 8);
    }

    /**
     * r is in dp, and the stroke is 1dp wide, drawn only when edge is non-zero; the button's
     * radius of 999 is larger than half of any button's height, so its ends come out fully round.
     */
    private static GradientDrawable pill(int fill, int edge, float dp, float r) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(r * dp);
        if (edge != 0) {
            shape.setStroke(Math.round(dp), edge);
        }
        return shape;
    }

    /** Styles bold padded labels as section headers and small grey labels as hints. */
    private static void text(TextView view, float dp, float sp) {
        // Interactive labels and labels in a row where every child is weighted are left alone.
        if (view.isFocusable() || view.isClickable() || inWeightedRow(view)) {
            return;
        }
        Typeface face = view.getTypeface();
        boolean strong = face != null && face.isBold();
        float size = view.getTextSize();
        // A header must be bold, have no left padding, at least 12dp of top padding and a size of
        // at least 13sp. The size is 12sp scaled by size over 15sp: a 15sp label becomes 12sp and
        // an 18sp one 14.4sp.
        if (strong && view.getPaddingLeft() == 0 && view.getPaddingTop() >= Math.round(12 * dp) && size >= 13 * sp) {
            view.setTag(DONE);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * 12 * (size / (15 * sp)));
            view.setAllCaps(true);
            view.setLetterSpacing(0.08f);
            view.setTextColor(HEAD);
            view.setPadding(0, Math.round(20 * dp), 0, Math.round(2 * dp));
            return;
        }
        // A hint must be non-bold, exactly this colour and no larger than 13sp. Labels matching
        // neither case get no DONE tag and are checked again on later passes.
        if (!strong && view.getCurrentTextColor() == -3355444 && size <= 13 * sp) {
            float small = sp * 12;
            view.setTag(DONE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
            view.setTextColor(-7697782);
            view.setLineSpacing(0, 1.15f);
        }
    }

    /** Splits a "Label 42" text above a slider into a label on the left and its value on the right. */
    private static void valued(ViewGroup parent, int i, float dp) {
        View head = parent.getChildAt(i);
        // Needs a slider as the next sibling, a plain visible TextView matching VALUED, and a
        // vertical LinearLayout parent. The lazy label stops at the first space before a digit:
        // "Level 3 of 5" gives "Level" and "3 of 5", while "42 items" fails, because the label
        // must hold at least one non-digit.
        if (!(parent.getChildAt(i + 1) instanceof SeekBar)) {
            return;
        }
        if (!(head instanceof TextView) || head instanceof CompoundButton || head instanceof Button) {
            return;
        }
        TextView label = (TextView) head;
        if (label.getVisibility() != View.VISIBLE || !VALUED.matcher(String.valueOf(label.getText())).matches()) {
            return;
        }
        if (!(parent instanceof LinearLayout) || ((LinearLayout) parent).getOrientation() != LinearLayout.VERTICAL) {
            return;
        }
        LinearLayout top = new LinearLayout(parent.getContext());
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setPadding(0, Math.round(6 * dp), 0, 0);
        TextView name = new TextView(parent.getContext());
        TextView value = new TextView(parent.getContext());
        for (TextView part : new TextView[]{name, value}) {
            part.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize());
            part.setTextColor(-1512723);
            part.setSingleLine(true);
        }
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // If later text stops matching, the whole text goes to the name and the value is emptied.
        Runnable refresh = () -> {
            Matcher matcher = VALUED.matcher(String.valueOf(label.getText()));
            String shown;
            if (matcher.matches()) {
                name.setText(matcher.group(1));
                shown = matcher.group(2);
            } else {
                name.setText(label.getText());
                shown = "";
            }
            value.setText(shown);
        };
        refresh.run();
        // the hidden label keeps receiving updates; mirror them into the split row
        label.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable ignored) {
                refresh.run();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // The label stays in the parent, hidden, and the new row takes its old index, pushing the
        // label and the slider down by one.
        label.setVisibility(View.GONE);
        parent.addView(top, i);
    }

    /** True when every child of the view's LinearLayout parent has a positive weight. */
    private static boolean inWeightedRow(View view) {
        if (!(view.getParent() instanceof LinearLayout)) {
            return false;
        }
        LinearLayout parent = (LinearLayout) view.getParent();
        int count = parent.getChildCount();
        // An empty parent and any child without a positive weight both give false.
        if (count == 0) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            ViewGroup.LayoutParams lp = parent.getChildAt(i).getLayoutParams();
            if (!(lp instanceof LinearLayout.LayoutParams)
                    || ((LinearLayout.LayoutParams) lp).weight <= 0) {
                return false;
            }
        }
        return true;
    }

    /** Turns an all-caps stock button into a rounded pill. */
    private static void button(Button button, float dp) {
        // Buttons that are not all caps are skipped without a tag, so they are checked again on
        // each pass.
        if (!button.isAllCaps()) {
            return;
        }
        button.setTag(DONE);
        button.setAllCaps(false);
        // Dropping the state list animator removes the stock pressed-state animation.
        button.setStateListAnimator(null);
        button.setBackground(pill(-12960962, 0, dp, 999));
        button.setTextColor(-1512723);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        float minHeight = 38 * dp;
        button.setMinHeight(Math.round(minHeight));
        // TextView's min height and View's minimum height are separate limits, so both are raised.
        button.setMinimumHeight(Math.round(minHeight));
        float side = dp * 18;
        button.setPadding(Math.round(side), 0, Math.round(side), 0);
    }
}
