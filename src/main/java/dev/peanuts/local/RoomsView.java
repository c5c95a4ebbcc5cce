package dev.peanuts.local;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Lists Peanuts rooms found on this Wi-Fi. The empty state only shows after
 * discovery has had a short while to answer.
 */
public final class RoomsView {
  private static final long EMPTY_AFTER_MS = 2000L;

  private RoomsView() {}

  public static View create(Activity a, String titleId, Consumer<Room> onPick) {
    return new Rooms(a, titleId, onPick).root;
  }

  static View create(Activity a, String titleId, Consumer<Room> onPick, Consumer<Room> onFocus) {
    Rooms rooms = new Rooms(a, titleId, onPick);
    // Set before the view is attached, so the first rows built already get the focus listener.
    rooms.onFocus = onFocus;
    return rooms.root;
  }

  /** The discovered room at this host and port, if any. */
  static Room find(View root, String host, int port) {
    Object tag = root.getTag();
    return tag instanceof Rooms ? ((Rooms) tag).find(host, port) : null;
  }

  /** Whether the finder has finished looking and found nobody. */
  static boolean empty(View root) {
    Object tag = root.getTag();
    // True only after the empty timer fired and discovery still holds no rooms.
    return tag instanceof Rooms && ((Rooms) tag).looked && ((Rooms) tag).found.isEmpty();
  }

  /** Sets a callback run after each redraw. */
  static void onChange(View root, Runnable changed) {
    Object tag = root.getTag();
    if (tag instanceof Rooms) ((Rooms) tag).changed = changed;
  }

  /** The explanation for a room's state. */
  static LocalText.Why why(View root, Room room) {
    Object tag = root.getTag();
    return tag instanceof Rooms ? ((Rooms) tag).why(room) : null;
  }

  public static final class Room {
    public final String name;
    public final String host;
    public final int port;
    public final int count;
    public final int max;
    public final RoomCompat compat;
    /** Their display version, shown against this device's. */
    public final String display;
    public final String titleId;
    /** Their game's name as known here; {@code null} when unknown. */
    public final String game;
    /** This device's local state. */
    public final RoomCompat.Local here;
    public final int version;

    Room(RoomBrowser.Found f, RoomCompat compat, String game, RoomCompat.Local here) {
      name = f.txt.name;
      host = f.host;
      port = f.txt.port;
      count = f.txt.count;
      max = f.txt.max;
      this.compat = compat;
      display = f.txt.display;
      titleId = f.txt.titleId;
      this.game = game;
      this.here = here;
      version = f.txt.version;
    }

    public boolean joinable() {
      // A max of 0 or less means no cap: count 9 with max 0 is joinable, count 4 with max 4 is
      // not.
      return compat == RoomCompat.OK && (max <= 0 || count < max);
    }
  }

  private static final class Rooms {
    final Activity a;
    final String titleId;
    final Consumer<Room> onPick;
    final LinearLayout root;
    final LinearLayout list;
    final LinearLayout empty;
    final TextView emptyText;
    final LinearLayout more;
    final ProgressBar looking;
    final TextView lookingText;
    final RoomBrowser rooms;
    final Map<String, Bitmap> covers = new HashMap<>();
    /** Profile names by title, empty when none was found. */
    final Map<String, String> known = new HashMap<>();
    /** Your library's game names by title. */
    Map<String, String> names = new HashMap<>();
    /** Titles that have been built. */
    Set<String> built = new HashSet<>();
    /** This device's local state, null until loaded. */
    RoomCompat.Local here;
    List<RoomBrowser.Found> found = new ArrayList<>();
    /** Told which room is focused or tapped. */
    Consumer<Room> onFocus;
    /** Runs after each redraw. */
    Runnable changed;
    boolean looked;
    boolean probing;
    final Runnable showEmpty = () -> {
      looked = true;
      render();
    };

    Rooms(Activity a, String titleId, Consumer<Room> onPick) {
      this.a = a;
      // Matching against advertised title ids is exact, so only ids advertised in upper case land
      // in this game's section.
      this.titleId = titleId.toUpperCase(Locale.ROOT);
      this.onPick = onPick;
      root = new LinearLayout(a);
      root.setOrientation(LinearLayout.VERTICAL);
      // The static helpers find this state through the tag; if it is replaced they return null or
      // false.
      root.setTag(this);
      list = new LinearLayout(a);
      list.setOrientation(LinearLayout.VERTICAL);
      root.addView(list, PUi.fill());

      empty = new LinearLayout(a);
      empty.setOrientation(LinearLayout.VERTICAL);
      empty.setGravity(Gravity.CENTER_HORIZONTAL);
      empty.setPadding(
          PUi.dp(a, 10),
          PUi.dp(a, 26),
          PUi.dp(a, 10),
          PUi.dp(a, 8));
      ImageView icon = new ImageView(a);
      icon.setImageDrawable(Icons.get(a, "search", Icons.Ink.QUIET));
      icon.setScaleType(ImageView.ScaleType.CENTER);
      icon.setBackground(
          PUi.round(PUi.col(a, R.color.bn_tint), PUi.dp(a, 20), 0, 0));
      icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      empty.addView(icon, new LinearLayout.LayoutParams(PUi.dp(a, 64), PUi.dp(a, 64)));
      TextView head = PUi.text(a, "No rooms on this Wi-Fi yet", 17, R.color.bn_text, 700);
      head.setGravity(Gravity.CENTER);
      PUi.add(empty, head, 10, PUi.wrap());
      emptyText = PUi.small(a, LocalText.empty("this game"));
      emptyText.setGravity(Gravity.CENTER);
      PUi.add(empty, emptyText, 6);
      empty.setVisibility(View.GONE);
      root.addView(empty, PUi.fill());

      more = PUi.row(a);
      looking = new ProgressBar(a, null, android.R.attr.progressBarStyleSmall);
      looking.setIndeterminate(true);
      looking.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      more.addView(looking, new LinearLayout.LayoutParams(
          PUi.dp(a, 18), PUi.dp(a, 18)));
      lookingText = PUi.small(a, "Looking for more rooms");
      lookingText.setPadding(PUi.dp(a, 10), 0, 0, 0);
      lookingText.setVisibility(View.GONE);
      more.addView(lookingText, PUi.wrap());
      more.setContentDescription("Looking for more rooms");
      PUi.add(root, more, 14);
      rooms = new RoomBrowser(a, v -> {
        found = v;
        render();
      });

      // Discovery follows attachment: each attach restarts it and each detach stops it.
      root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
          open();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
          close();
        }
      });
    }

    /** Starts discovery and schedules the empty state. */
    void open() {
      // Reset on every attach, so reattaching waits the full delay again before claiming no rooms.
      looked = false;
      // The empty state waits EMPTY_AFTER_MS, so a quiet network reads as "looking" for the first
      // 2 seconds; close() cancels this timer.
      root.postDelayed(showEmpty, EMPTY_AFTER_MS);
      new Thread(() -> {
        // Reads the library off the main thread; the results are applied together.
        RoomCompat.Local local = RoomBrowser.local(a, titleId);
        Map<String, String> lib = RoomBrowser.library(a);
        Set<String> got = RoomBrowser.built(a);
        root.post(() -> {
          // If the view was detached before the library read finished, the results are dropped and
          // discovery is not started, so a closed list never begins browsing.
          if (!root.isAttachedToWindow()) return;
          here = local;
          names = lib;
          built = got;
          emptyText.setText(LocalText.empty(gameName(titleId, "this game")));
          // Discovery starts only after local state is set, so results can always be judged
          // against it.
          rooms.start();
          render();
        });
      }, "peanuts-rooms-local").start();
    }

    /** Stops looking; the rows already drawn stay. */
    void close() {
      root.removeCallbacks(showEmpty);
      rooms.stop();
      // The drawn rows stay until the next render, which then sees an empty list.
      found = new ArrayList<>();
    }

    /**
     * The game's name from your library, else from its profile. Profile
     * lookups are cached, misses included, so redraws never repeat them.
     */
    String gameName(String tid, String fallback) {
      if (tid != null) {
        String mine = names.get(tid);
        if (mine != null) return mine;
        // Misses are cached as "", so containsKey separates "never asked" from "asked, nothing
        // found".
        if (!known.containsKey(tid)) {
          String disc = RoomBrowser.profileName(tid);
          known.put(tid, disc == null ? "" : disc);
        }
        if (!known.get(tid).isEmpty()) return known.get(tid);
      }
      return fallback;
    }

    Room find(String host, int port) {
      // Rooms cannot be judged without local state, so lookups return null until it has loaded.
      if (here == null) return null;
      for (RoomBrowser.Found f : found) {
        if (f.host.equals(host) && f.txt.port == port) return room(f);
      }
      return null;
    }

    LocalText.Why why(Room r) {
      // This device's display version is only passed on when both sides run the same title.
      boolean sameGame = r.here != null && r.here.titleId.equals(r.titleId);
      return LocalText.why(r.compat, r.name, r.game,
          r.titleId != null && names.containsKey(r.titleId),
          r.titleId != null && built.contains(r.titleId),
          r.display,
          sameGame ? r.here.display : null,
          r.count,
          r.max,
          newer(r));
    }

    Room room(RoomBrowser.Found f) {
      return new Room(f, RoomCompat.of(f.txt, here), gameName(f.txt.titleId, null), here);
    }

    void render() {
      // Rebuilding drops focus; restore it on the new row with the same tag.
      View focused = list.findFocus();
      Object keep = focused == null ? null : focused.getTag();
      list.removeAllViews();
      // Until local state loads, rows are cleared, the empty state is left as it was and the
      // change callback is not run.
      if (here == null) {
        // Nothing to judge rooms against yet.
        more.setVisibility(View.GONE);
        return;
      }
      // This game's rooms first, then the others; each section only appears
      // when it has a room.
      List<RoomBrowser.Found> ours = new ArrayList<>();
      List<RoomBrowser.Found> theirs = new ArrayList<>();
      for (RoomBrowser.Found f : found) {
        (titleId.equals(f.txt.titleId) ? ours : theirs).add(f);
      }
      if (!ours.isEmpty()) {
        PUi.add(list, LocalPage.label(a, gameName(titleId, "This game")), 0);
        for (RoomBrowser.Found f : ours) PUi.add(list, row(f), 10);
      }
      if (!theirs.isEmpty()) {
        // With no section above, the heading needs no top gap.
        PUi.add(list, LocalPage.label(a, "Other games"), ours.isEmpty() ? 0 : 24);
        for (RoomBrowser.Found f : theirs) PUi.add(list, row(f), 10);
      }
      // The empty state needs both no rooms and the timer having fired; before that only the bare
      // spinner shows.
      empty.setVisibility(found.isEmpty() && looked ? View.VISIBLE : View.GONE);
      more.setVisibility(found.isEmpty() && looked ? View.GONE : View.VISIBLE);
      // The text beside the spinner only appears once at least one room is listed.
      lookingText.setVisibility(found.isEmpty() ? View.GONE : View.VISIBLE);
      // Rows are tagged with their service, so focus lands on the same room after the rebuild, if
      // it is still listed.
      View kept = keep == null ? null : list.findViewWithTag(keep);
      if (kept != null) kept.requestFocus();
      if (changed != null) changed.run();
    }

    View row(RoomBrowser.Found f) {
      Room r = room(f);
      boolean ours = titleId.equals(f.txt.titleId);
      boolean named = f.txt.titleId != null && names.containsKey(f.txt.titleId);
      String sub = LocalText.room(f.txt.name);
      String status = LocalText.players(f.txt.count, f.txt.max);
      // Rooms of a different protocol, or of a game neither ours nor in the library, show the game
      // name instead of players.
      if (r.compat == RoomCompat.OTHER_PROTOCOL || (!ours && !named)) {
        // Show their game's name instead of the player count when known.
        if (r.game != null) status = r.game;
      } else if (!ours && r.game != null) {
        // Another game from your library: its name, then the player count.
        status = r.game + ", " + (f.txt.open() ? status : status.toLowerCase(Locale.ROOT));
      }
      String unavailable = state(r, named);
      // Rooms that can never be joined from here are dimmed.
      boolean notOpen = r.compat == RoomCompat.OTHER_PROTOCOL
          || (r.compat == RoomCompat.OTHER_GAME && !named);

      LinearLayout row = PUi.row(a);
      row.setTag(f.service);
      row.setPadding(PUi.dp(a, 12), PUi.dp(a, 12),
          PUi.dp(a, 12), PUi.dp(a, 12));
      row.setBackground(PUi.ripple(a, PUi.round(PUi.col(a, R.color.bn_card),
          PUi.dp(a, 20), PUi.col(a, R.color.bn_card_stroke), PUi.dp(a, 1))));
      TextView tile = PUi.tile(a, r.game != null ? r.game : f.txt.name, 52);
      cover(tile, f.txt.titleId);
      row.addView(tile);
      LinearLayout block = new LinearLayout(a);
      block.setOrientation(LinearLayout.VERTICAL);
      block.setPadding(PUi.dp(a, 12), 0, PUi.dp(a, 8), 0);
      TextView title = PUi.text(a, sub, 15.5f, R.color.bn_text, 700);
      // Long names end in an ellipsis.
      title.setSingleLine(true);
      title.setEllipsize(TextUtils.TruncateAt.END);
      block.addView(title);
      TextView subtitle = PUi.small(a, status);
      subtitle.setSingleLine(true);
      subtitle.setEllipsize(TextUtils.TruncateAt.END);
      block.addView(subtitle);
      row.addView(block, PUi.weight());
      // The room's state mark, swapped for a spinner while the room is probed.
      FrameLayout region = new FrameLayout(a);
      // Version and mod mismatches use the danger colour; other reasons stay muted.
      View state = mark(unavailable, r.compat == RoomCompat.OTHER_VERSION || r.compat == RoomCompat.OTHER_MODS);
      region.addView(state, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      ProgressBar spin = new ProgressBar(a, null, android.R.attr.progressBarStyleSmall);
      spin.setVisibility(View.GONE);
      region.addView(spin, new FrameLayout.LayoutParams(
          PUi.dp(a, 24), PUi.dp(a, 24), Gravity.CENTER));
      row.addView(region);
      row.setContentDescription(sub + ", " + status + ", "
          + (unavailable == null ? "can join" : unavailable));
      if (notOpen) row.setAlpha(0.62f);
      row.setFocusable(true);
      row.setClickable(true);
      row.setOnClickListener(Feel.row(v -> {
        // With a focus callback, a touch only shows the room; a key or D-pad click falls through
        // and tries to join.
        if (onFocus != null) {
          onFocus.accept(r); // touch shows a room before joining it
          if (v.isInTouchMode()) return;
        }
        if (r.joinable()) pick(r, state, spin);
        else if (onFocus == null) LocalPage.explain(a, why(r), null);
      }));
      if (onFocus != null) {
        row.setOnFocusChangeListener((v, focused) -> {
          if (focused) onFocus.accept(r);
        });
      }
      return row;
    }

    String state(Room r, boolean named) {
      switch (r.compat) {
        case OTHER_PROTOCOL:
          return newer(r) ? "Needs a newer Peanuts" : "Host needs to update Peanuts";
        case OTHER_GAME:
          if (!named) return "Not in your games";
          return (built.contains(r.titleId) ? "Other game" : "Build first");
        case NOT_BUILT:
          return "Build first";
        case OTHER_VERSION:
          // here is non-null here, since rows are only built after render has checked it.
          return LocalText.otherVersion(r.display, here.display);
        case OTHER_MODS:
          return "Different mods";
        case OK:
        default:
          // A compatible room that is at capacity; see joinable().
          return r.joinable() ? null : "Full";
      }
    }

    /** A disc for a joinable room, else the reason it can't be joined. */
    View mark(String state, boolean softDanger) {
      if (state == null) return LocalPage.disc(a, null, 30);
      TextView mark = PUi.text(a, state, 12.5f,
          softDanger ? R.color.bn_danger : R.color.bn_text_2, 600);
      mark.setGravity(Gravity.END);
      mark.setMaxLines(2);
      mark.setMaxWidth(PUi.dp(a, 112));
      // Redundant with the row's contentDescription, which already says.
      mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      return mark;
    }

    /** Sets a room's icon from your library, caching the decoded bitmap. */
    void cover(TextView tile, String titleId) {
      if (titleId == null) return;
      if (!covers.containsKey(titleId)) {
        // A null entry marks the title as started, so each cover is decoded once; a missing or
        // undecodable file stays null and is never retried.
        covers.put(titleId, null);
        File png = new File(PeanutsPrefs.iconsDir(a), titleId + ".png");
        new Thread(() -> {
          // Decode off the main thread.
          Bitmap b = png.isFile() ? BitmapFactory.decodeFile(png.getPath()) : null;
          // Only a successful decode triggers a redraw, which then finds the cached bitmap for
          // every row with this title.
          if (b != null) root.post(() -> {
            covers.put(titleId, b);
            render();
          });
        }, "peanuts-rooms-cover").start();
      } else if (covers.get(titleId) != null) {
        PUi.tileIcon(tile, covers.get(titleId));
      }
    }

    /** Probes the exact room's reachability before committing the player. */
    void pick(Room r, View joinButton, ProgressBar hitProgress) {
      // One probe at a time across all rows, so a second tap anywhere while a probe runs is
      // ignored rather than queued.
      if (probing) return;
      probing = true;
      joinButton.setVisibility(View.INVISIBLE);
      hitProgress.setVisibility(View.VISIBLE);
      new Thread(() -> {
        boolean ok = RoomBrowser.reachable(r.host, r.port);
        root.post(() -> {
          // The mark and spinner are restored before the screen check, so they never stay stuck
          // even when the result is dropped.
          probing = false;
          joinButton.setVisibility(View.VISIBLE);
          hitProgress.setVisibility(View.GONE);
          // Only act while the screen is still shown.
          if (a.isFinishing() || a.isDestroyed() || !root.isAttachedToWindow()) return;
          if (ok) onPick.accept(r);
          else LocalPage.explain(a, LocalText.unreached(r.name), () -> pick(r, joinButton, hitProgress));
        });
      }, "peanuts-rooms-probe").start();
    }
  }

  /** Whether a room speaks a newer wire format than this one. */
  private static boolean newer(Room r) {
    // Only a protocol mismatch with a version above 1 counts as newer; any other mismatch means
    // the host is behind.
    return r.compat == RoomCompat.OTHER_PROTOCOL && r.version > 1;
  }
}
