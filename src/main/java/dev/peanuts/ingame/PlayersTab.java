package dev.peanuts.ingame;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.peanuts.Bridge;
import dev.peanuts.local.LanAddress;
import dev.peanuts.local.RoomCode;
import dev.peanuts.local.RoomState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The Players panel. It polls the live room on a short timer while visible, so joining
 * and leaving show up while it's open.
 *
 * All the decisions (which rows show, the wording, what "same player" means) live in
 * {@link PlayersList}; this view reads it and draws.
 */
public final class PlayersTab extends LinearLayout {

    /** How often the room is read while the panel is visible. */
    static final long POLL_MS = 500;

    private final Consumer<View> style;
    /** Off while the constructor builds the first rows; views added after that go
     *  through {@link #style}. */
    private boolean styled;
    private RoomState room = RoomState.NONE;
    /** The player whose removal is being asked about; null when none is. */
    private RoomState.Node asking;
    /** The last removal's verdict, shown under the list until the next one. */
    private String result;
    private boolean resultBad;

    private boolean visible;
    /** What was drawn, to notice a change worth redrawing for. */
    private String shownKey;
    /** When the room was last read, so a quick reopen waits out the rest of the poll
     *  instead of reading again. */
    private long readAt;

    private PlayersTab(Context context, Consumer<View> style) {
        super(context);
        this.style = style;
        setOrientation(VERTICAL);
        // One read here; the poll takes over once the panel is visible.
        read();
        // Set only after the constructor's read, so the first rows skip the style consumer and
        // later repaints go through it.
        styled = true;
    }

    /** Builds the tab and adds it to {@code panel}. Polling follows the tab's visibility. */
    public static void fill(Context context, LinearLayout panel, Consumer<View> style) {
        panel.addView(new PlayersTab(context, style),
                new LinearLayout.LayoutParams(-1, -2));
    }

    /** The room's share code. Only a host with a port has one; null when no LAN
     *  address is known. */
    public static String roomCode(Context context, RoomState room) {
        // A port below 1 means the host has no port to share yet.
        if (!room.host || room.port < 1) return null;
        RoomCode.Endpoint address = LanAddress.of(context);
        return address == null ? null : RoomCode.encode(address.ip, room.port);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        visible = isVisible;
        // Poll only while someone can see it.
        removeCallbacks(tick);
        // post rather than postDelayed, so tick decides at once whether a full poll has passed.
        if (visible) post(tick);
    }

    private final Runnable tick = this::tick;

    private void tick() {
        // Drop any other pending tick first, so only one chain of ticks ever runs, however often
        // tick is reached.
        removeCallbacks(tick);
        if (!visible) return;
        // Keep ticking, but only read once a full poll has passed since the last read;
        // otherwise wait out the remainder.
        long now = SystemClock.uptimeMillis();
        // Both sides use the uptime clock, the same base postDelayed counts in. With readAt 1000
        // and now 1300, wait is 200, so a panel reopened 300 ms after a read waits 200 ms more
        // instead of reading again.
        long wait = readAt + POLL_MS - now;
        if (wait <= 0) {
            read();
            wait = POLL_MS;
        }
        postDelayed(tick, wait);
    }

    private void read() {
        readAt = SystemClock.uptimeMillis();
        show(Bridge.localRoomSafe());
    }

    private void show(RoomState room) {
        this.room = room;
        // One reading of the clock per pass, not per row.
        long now = SystemClock.elapsedRealtime();
        // The rows and every joined line in this pass use the same now.
        PlayersList.seen(room, now);
        List<PlayersList.Row> rows = PlayersList.rows(room);
        // The joined lines change with time while the room does not, so they are part
        // of what differs between two readings.
        List<String> joined = new ArrayList<>(rows.size());
        for (PlayersList.Row row : rows) {
            joined.add(PlayersList.joined(room, row, now));
        }
        // Outside a room a past verdict no longer applies, so it is dropped.
        if (!room.inRoom()) result = null;
        // Keep the open request only while that player is still there to be asked about.
        if (asking != null) {
            boolean still = false;
            for (PlayersList.Row row : rows) {
                if (row.removable && PlayersList.same(row.node, asking)) still = true;
            }
            if (!still) asking = null;
        }
        // Repaint only when something the user can see changed, so an unchanged poll
        // doesn't rebuild identical rows and move the focus.
        String key = PlayersList.key(room) + "\n" + (asking != null ? asking.index : -1)
                + "\n" + result + "\n" + resultBad + "\n" + joined;
        // Also true when ask or cancel change nothing visible, and then the rows are left as they
        // are.
        if (key.equals(shownKey)) return;
        shownKey = key;

        // Remember what was focused by tag, so the repaint keeps it where it was.
        View held = findFocus();
        // Read before removeAllViews, while the focused view is still attached. A view without a
        // tag falls back to the first focusable.
        Object during = held != null ? held.getTag() : null;
        removeAllViews();

        Context context = getContext();
        // Only a host in a room shows its code.
        String code = room.host && room.inRoom() ? roomCode(context, room) : null;
        if (code != null) add(codeCard(context, code));
        String state = PlayersList.state(room);
        if (state != null) {
            // A state message stands in for the list.
            TextView wait = text(context, state, 15f, 0xFFE8EAED, true);
            wait.setPadding(0, Look.dp(context, 14), 0, Look.dp(context, 6));
            wait.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            add(wait);
        } else {
            add(heading(context, PlayersList.heading(room), PlayersList.count(room)));
            for (int i = 0; i < rows.size(); i++) {
                PlayersList.Row row = rows.get(i);
                add(row(context, row, joined.get(i)));
                // The confirmation sits directly under the row the question is about.
                if (asking != null && row.node.index == asking.index) add(ask(context, row));
            }
            // The last verdict, until something else is asked. Without it a failed removal
            // reads the same as one that never happened.
            if (result != null) {
                TextView note = text(context, result, 13f, resultBad ? 0xFFFF9670 : 0xFFCDB48C, false);
                note.setPadding(0, Look.dp(context, 10), 0, 0);
                note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                add(note);
            }
            // The footnote on what this list shows.
            TextView note = new TextView(context);
            note.setText(PlayersList.note(room));
            note.setTextSize(12);
            note.setTextColor(0xFFCCCCCC);
            note.setPadding(0, Look.dp(context, 12), 0, 0);
            add(note);
        }

        // Focus is restored only when this panel held it before, so a repaint never pulls focus in
        // from elsewhere.
        if (held != null) {
            View restored = during != null ? findViewWithTag(during) : null;
            if (restored == null) restored = first();
            if (restored != null) restored.requestFocus();
        }
    }

    private void add(View view) {
        super.addView(view);
        // Views built after the constructor go through the style consumer.
        if (styled && style != null) style.accept(view);
    }

    private View first() {
        List<View> seen = getFocusables(FOCUS_DOWN);
        return seen.isEmpty() ? null : seen.get(0);
    }

    private void ask(PlayersList.Row row) {
        asking = row.node;
        // A new question hides the previous verdict, so the verdict always belongs to the last
        // removal.
        result = null;
        // Redraws from the room already held, without reading it again.
        show(room);
        // Focus moves to Cancel only outside touch mode.
        View cancel = findViewWithTag("cancel");
        if (cancel != null && !isInTouchMode()) cancel.requestFocus();
    }

    private void cancel() {
        // Captured before asking is cleared. -1 matches no tag, so focus falls back to the first
        // focusable.
        int node = asking != null ? asking.index : -1;
        asking = null;
        show(room);
        focusRow(node);
    }

    /** Removes the player, once the live room confirms the row still names the same node. */
    private void remove(PlayersList.Row row) {
        // Cleared before any show below, so the confirmation closes whichever way this ends.
        asking = null;
        RoomState now = Bridge.localRoomSafe();
        // Counts as a read, so the poll does not read the room again right after this one.
        readAt = SystemClock.uptimeMillis();
        // Gone since this was drawn.
        if (!PlayersList.same(now.node(row.node.index), row.node)) {
            // Not marked bad, because the player is already out of the room and nothing failed.
            result = PlayersList.gone(row);
            resultBad = false;
            show(now);
            focusRow(row.node.index);
            return;
        }
        // Stays -1 when the native call is missing, so that case is reported as not removed and
        // shown in the warning colour.
        int code = -1;
        try {
            code = Bridge.localKick(row.node.index);
        } catch (UnsatisfiedLinkError ignored) { }
        Log.i("peanuts", "local: remove node " + row.node.index + ": "
                + (code == 0 ? "done" : "result " + code));
        result = code == 0 ? PlayersList.removed(row) : PlayersList.notRemoved(row);
        resultBad = code != 0;
        show(now);
        focusRow(row.node.index);
    }

    private void focusRow(int node) {
        // In touch mode there is no focus to move, so nothing is requested.
        if (isInTouchMode()) return;
        View back = findViewWithTag("node:" + node);
        if (back == null) back = first();
        if (back != null) back.requestFocus();
    }

    private TextView text(Context context, String value, float size, int color, boolean medium) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        if (medium) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /** The share code, labelled for a screen reader. */
    private View codeCard(Context context, String code) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Look.dp(context, 14), Look.dp(context, 12), Look.dp(context, 14), Look.dp(context, 12));
        card.setBackground(Look.round(0xFF4A3920, Look.dp(context, 14)));

        // Monospaced and spaced out, so it reads evenly.
        TextView digits = text(context, code, 22f, 0xFFE8EAED, false);
        digits.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        digits.setLetterSpacing(0.05f);
        digits.setSingleLine(true);
        card.addView(digits);

        TextView hint = text(context, "Your room code. Others join from Join a room in Peanuts.", 12f, 0xFFCDB48C, false);
        hint.setGravity(Gravity.END);
        // Zero width with weight 1 lets the hint take the space left beside the digits and push
        // its text to the end.
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -2, 1f);
        gap.leftMargin = Look.dp(context, 12);
        card.addView(hint, gap);

        // Spelled out one character at a time for the screen reader.
        StringBuilder spoken = new StringBuilder("Room code");
        for (char c : code.toCharArray()) spoken.append(' ').append(c);
        spoken.append(". Others join from Join a room in Peanuts.");
        card.setContentDescription(spoken.toString());
        card.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        LinearLayout.LayoutParams sized = new LinearLayout.LayoutParams(-1, -2);
        sized.topMargin = Look.dp(context, 6);
        card.setLayoutParams(sized);
        return card;
    }

    private View heading(Context context, String text, String count) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Look.dp(context, 18), 0, Look.dp(context, 2));
        TextView label = text(context, text, 12f, 0xFFCDB48C, false);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setAllCaps(true);
        label.setLetterSpacing(0.08f);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        if (count != null) row.addView(text(context, count, 12f, 0xFFB0B3B8, true));
        // Heard as one line, with the count when there is one.
        row.setContentDescription(count != null ? text + ", " + count + " players" : text);
        row.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        return row;
    }

    private View row(Context context, PlayersList.Row row, String joined) {
        LinearLayout entry = new LinearLayout(context);
        entry.setOrientation(HORIZONTAL);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setPadding(Look.dp(context, 10), Look.dp(context, 6), Look.dp(context, 8), Look.dp(context, 6));
        entry.setMinimumHeight(Look.dp(context, 50));
        entry.setBackground(Look.round(0xFF2D2E31, Look.dp(context, 12)));
        LinearLayout.LayoutParams placed = new LinearLayout.LayoutParams(-1, -2);
        placed.topMargin = Look.dp(context, 5);
        entry.setLayoutParams(placed);

        // Unnamed rows leave the circle empty.
        String name = row.node.name;
        // Takes the whole first code point, so a character outside the basic plane (two chars) is
        // not split in half.
        String initial = name.isEmpty() ? "" : name.substring(0, Character.charCount(name.codePointAt(0)))
                .toUpperCase(Locale.ROOT);
        TextView avatar = text(context, initial, 14f, 0xFFE8EAED, false);
        avatar.setTypeface(Typeface.DEFAULT_BOLD);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(Look.round(0xFF3A3B3E, Look.dp(context, 16)));
        avatar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        entry.addView(avatar, new LinearLayout.LayoutParams(Look.dp(context, 32), Look.dp(context, 32)));

        LinearLayout words = new LinearLayout(context);
        words.setOrientation(VERTICAL);
        words.setPadding(Look.dp(context, 12), 0, Look.dp(context, 8), 0);
        TextView title = text(context, row.name(), 15f,
                name.isEmpty() ? 0xFFB0B3B8 : 0xFFE8EAED, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        words.addView(title);
        if (row.self) {
            words.addView(text(context, "This device", 12f, 0xFFB0B3B8, false));
        } else if (joined != null) {
            words.addView(text(context, joined, 12f, 0xFFB0B3B8, false));
        }
        entry.addView(words, new LinearLayout.LayoutParams(0, -2, 1f));

        if (row.node.isHost()) {
            TextView badge = text(context, "Host", 12f, 0xFF2A1D0C, false);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setPadding(Look.dp(context, 8), Look.dp(context, 2), Look.dp(context, 8), Look.dp(context, 2));
            badge.setBackground(Look.round(0xFFFFD54F, Look.dp(context, 999)));
            entry.addView(badge);
        }

        // One sentence for the screen reader, so the row is heard as a player and not
        // as three fragments.
        StringBuilder spoken = new StringBuilder(row.name());
        if (row.node.isHost()) spoken.append(", host");
        if (row.self) spoken.append(", this device");
        else if (joined != null) spoken.append(", ").append(joined.toLowerCase(Locale.ROOT));

        if (row.removable) {
            TextView remove = text(context, "Remove", 13f, 0xFFE8EAED, true);
            remove.setGravity(Gravity.CENTER);
            remove.setPadding(Look.dp(context, 12), 0, Look.dp(context, 12), 0);
            remove.setMinHeight(Look.dp(context, 34));
            remove.setBackground(Look.round(0xFF3A3B3E, Look.dp(context, 999)));
            entry.addView(remove);
            entry.setClickable(true);
            entry.setOnClickListener(v -> ask(row));
            spoken.append(". Remove from the room");
        }
        // Every row is focusable, removable or not, so a directional pad can reach each one and
        // focusRow can find it by its tag.
        entry.setFocusable(true);
        entry.setTag("node:" + row.node.index);
        entry.setContentDescription(spoken);
        return entry;
    }

    /** The confirmation shown under the row. Cancel comes first and takes the focus:
     *  stepping onto Remove has to be a decision, not an accident. */
    private View ask(Context context, PlayersList.Row row) {
        LinearLayout ask = new LinearLayout(context);
        ask.setOrientation(VERTICAL);
        ask.setPadding(Look.dp(context, 10), Look.dp(context, 10), Look.dp(context, 10), Look.dp(context, 10));
        ask.setBackground(Look.round(0xFF2D2E31, Look.dp(context, 12)));
        LinearLayout.LayoutParams placed = new LinearLayout.LayoutParams(-1, -2);
        placed.topMargin = Look.dp(context, 5);
        ask.setLayoutParams(placed);

        TextView prompt = text(context, PlayersList.ask(row), 14f, 0xFFE8EAED, true);
        prompt.setPadding(0, 0, 0, Look.dp(context, 10));
        ask.addView(prompt);

        // Left from Remove goes to Cancel, keeping the focus on this pair.
        LinearLayout buttons = new LinearLayout(context) {
            @Override
            public View focusSearch(View from, int direction) {
                // Child 1 is Remove and child 0 is Cancel, which relies on the order of the two
                // addView calls below.
                if (direction == FOCUS_LEFT && from == getChildAt(1)) return getChildAt(0);
                return super.focusSearch(from, direction);
            }
        };
        buttons.setOrientation(HORIZONTAL);
        TextView cancel = button(context, "Cancel", 0xFFE8EAED, v -> cancel());
        TextView go = button(context, "Remove", 0xFFFF9670, v -> remove(row));
        // Tagged so focus can find them again after a repaint.
        cancel.setTag("cancel");
        go.setTag("remove");
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, Look.dp(context, 40), 1f);
        second.leftMargin = Look.dp(context, 8);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, Look.dp(context, 40), 1f));
        buttons.addView(go, second);
        ask.addView(buttons);
        return ask;
    }

    private TextView button(Context context, String label, int color, OnClickListener action) {
        TextView button = text(context, label, 14f, color, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(Look.round(0xFF3A3B3E, Look.dp(context, 10)));
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(action);
        return button;
    }

}
