package dev.peanuts.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.NspDirect;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;
import dev.peanuts.users.UsersPage;
import dev.peanuts.users.UsersPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Play together: host a local room for a game, or join one found on the same network
 * or given by room code or address.
 */
public final class PlayTogether {

  /**
   * OFFERED and READING are plain HashMaps, touched in offered() and in posts to this handler. So
   * offered() is to be called on the main thread, where nothing interleaves with those posts.
   */
  private static final Handler UI = new Handler(Looper.getMainLooper());
  /** Key: pack file path + length + time -> {@link LdnGames#offered}. */
  private static final Map<String, Boolean> OFFERED = new HashMap<>();
  /** While a read is in flight: its key, and who is waiting for it. */
  private static final Map<String, List<Runnable>> READING = new HashMap<>();
  private static final ExecutorService READ = Executors.newSingleThreadExecutor(r ->
      new Thread(r, "pn-ldn"));

  private PlayTogether() {}

  /**
   * Whether Play together is offered for the game's patched pack. Cached per pack file
   * (path, length, time) and read off the main thread.
   *
   * @return the answer, or null while it is being read ({@code done} runs then,
   *     on the main thread, and the caller re-asks).
   */
  public static Boolean offered(String titleId, String pack, Runnable done) {
    // Null input answers false at once, uncached, and done never runs.
    if (titleId == null || pack == null) return false;
    java.io.File p = new java.io.File(pack, "main.patched.bin");
    // The key carries the file's identity: a changed pack simply stops matching.
    String key = p.getPath() + '\t' + p.length() + '\t' + p.lastModified();
    Boolean known = OFFERED.get(key);
    if (known != null) return known;
    List<Runnable> waiting = READING.get(key);
    if (waiting != null) { waiting.add(done); return null; } // someone is already reading it
    waiting = new ArrayList<>();
    READING.put(key, waiting); // a later caller joins the read
    waiting.add(done);
    READ.execute(() -> {
      boolean offered;
      // The key names main.patched.bin, but the read is given the pack directory itself.
      try { offered = LdnGames.offered(titleId, new java.io.File(pack)); }
      catch (java.io.IOException e) { Log.w("peanuts-local", "nn::ldn imports: " + e); offered = false; }
      // offered is assigned in both the try and the catch, so it is not effectively final; the
      // lambda needs this copy.
      final boolean was = offered;
      UI.post(() -> {
        OFFERED.put(key, was);
        // OFFERED is filled before the waiters run, so a waiter that asks again finds the answer
        // at once instead of starting a second read.
        for (Runnable r : READING.remove(key)) r.run();
      });
    });
    return null;
  }

  /** The sheet's game, plus what a launch needs. */
  private static final class Game {
    final String titleId, name;
    final java.io.File gameDir, packDir;
    final Runnable play;
    Game(String t, String n, java.io.File g, java.io.File p, Runnable pl) {
      titleId = t; name = n; gameDir = g; packDir = p; play = pl;
    }
    /** The game's home, derived from its dir. */
    java.io.File home() { return NspDirect.gameHome(gameDir); }
  }

  /** Opens the Play together sheet for a game. */
  public static void open(Activity activity, String titleId, String name,
                          String gameDir, String packDir, Runnable play) {
    sheet(activity, new Game(titleId, name, new java.io.File(gameDir), new java.io.File(packDir), play));
  }

  static void sheet(Activity activity, Game game) {
    final String titleId = game.titleId;
    LinearLayout body = LocalPage.column(activity);
    LinearLayout head = PUi.row(activity);
    TextView tile = PUi.tile(activity, game.name, 64);
    cover(activity, tile, titleId);
    head.addView(tile);
    LinearLayout heading = LocalPage.column(activity);
    heading.setPadding(PUi.dp(activity, 14), 0, 0, 0);
    TextView title = PUi.text(activity, "Play together", 19, R.color.bn_text, 700);
    title.setAccessibilityHeading(true);
    heading.addView(title);
    heading.addView(PUi.small(activity, LocalText.where(game.name)));
    PUi.add(heading, PUi.chip(activity,
        LdnGames.tested(titleId) ? "Tested" : "Not tested yet"),
        6, PUi.wrap());
    head.addView(heading, PUi.weight());
    body.addView(head);

    /* The actions dismiss the chooser and hand over. The rows' handlers reach the
     * dialog through the array, since it is created after them. */
    AlertDialog[] chooser = new AlertDialog[1];
    // These handlers read chooser[0] only when tapped. It is set below before the sheet is shown,
    // so they never see null.
    View host = PUi.add(body, row(activity, "users", "Host a room",
        "Others on your Wi-Fi join you",
        v -> { chooser[0].dismiss(); host(activity, game); }), 16);
    /* The join row's hint (its tag) names rooms found nearby. */
    TextView join = (TextView) PUi.add(body, row(activity, "link", "Join a room", null,
        v -> { chooser[0].dismiss(); join(activity, game); }), 10).getTag();
    if (LocalStart.linkPlaySet(activity, titleId)) {
      PUi.add(body, PUi.small(activity,
          "Link Play stays off for a game started from here."), 14);
    }
    PUi.add(body, PUi.small(activity, "Every device needs the game ready and "
        + "its own save. Playing over the internet comes later."), 14);

    // chooser[0] is assigned inside the call, before Feel.dialog gets it.
    Feel.dialog(chooser[0] = PUi.sheet(activity, null, body)
        .setNegativeButton("Close", null).create());
    LocalPage.keys(chooser[0]);
    RoomBrowser browser = new RoomBrowser(activity, rooms -> {
      String nearby = LocalText.nearby(RoomBrowser.nearby(rooms, titleId));
      // A null nearby text hides the hint again once no rooms are found.
      join.setText(nearby == null ? "" : nearby);
      join.setVisibility(nearby == null ? View.GONE : View.VISIBLE);
    });
    /* The browser listens only while the sheet is shown. */
    chooser[0].setOnDismissListener(d -> browser.stop());
    // The dismiss listener is set before show and start, so every way the sheet closes stops the
    // browser.
    chooser[0].show();
    browser.start();
    host.requestFocus();
  }

  /** The game's own cover from the icons dir, best-effort, read off the main thread. */
  private static void cover(Activity activity, TextView tile, String titleId) {
    java.io.File icon = new java.io.File(PeanutsPrefs.iconsDir(activity),
        titleId.toUpperCase(java.util.Locale.ROOT) + ".png");
    new Thread(() -> {
      // A file that does not decode yields null, and the tile keeps its text.
      Bitmap bm = icon.isFile() ? BitmapFactory.decodeFile(icon.getPath()) : null;
      if (bm != null) UI.post(() -> PUi.tileIcon(tile, bm));
    }, "pn-local-cover").start();
  }

  /** The account Play together hosts and joins as: the default user, else the first one. */
  private static UsersPort.User user(Context context) {
    String current = UsersPort.defaultUid(context);
    for (UsersPort.User u : UsersPort.list(context)) if (u.uid.equals(current)) return u;
    // This requires at least one user; an empty list throws here.
    return UsersPort.list(context).get(0);
  }

  /* ------------------------------------------------------------------ host */

  private static void host(Activity activity, Game game) {
    // Null when there is no network to host on; the page then explains that, and Start game stays
    // disabled.
    RoomCode.Endpoint room = LocalStart.hostAddress(activity);
    LocalPage page = new LocalPage(activity, "Host a room", game.name, true)
        .onBack(() -> sheet(activity, game));

    UsersPort.User user = user(activity);
    /* Renames the user, then rebuilds the page with the new name. */
    Runnable rename = () -> {
      AlertDialog renamer = UsersPage.nameDialog(activity, "Rename", user.name,
          n -> UsersPort.rename(activity, user.uid, n));
      // The page is rebuilt on any dismissal, whether the name changed or the rename was
      // cancelled.
      renamer.setOnDismissListener(d -> {
        page.close();
        // host() also reads the address and the user again.
        host(activity, game);
      });
      LocalPage.keys(renamer);
      renamer.show();
    };

    LinearLayout code = PUi.card(activity);
    if (room != null) {
      code.addView(LocalPage.label(activity, "Room code"));
      TextView words = PUi.text(activity, RoomCode.encode(room.ip, room.port), 40,
          R.color.bn_text, 800);
      words.setTypeface(android.graphics.Typeface.create(
          android.graphics.Typeface.MONOSPACE, 800, false));
      words.setLetterSpacing(0.06f);
      words.setTextIsSelectable(true);
      PUi.add(code, words, 6);
      PUi.add(code, PUi.small(activity, page.wide
          ? "Others pick your room under Join a room, or type this code."
          : "Others pick your room under Join a room, or type this code. Same Wi-Fi only."), 8);
      PUi.add(code, PUi.small(activity, LocalText.address(room.host())), 6);
    } else {
      code.addView(PUi.body(activity, "Connect to a Wi-Fi network or turn on this "
          + "phone's hotspot first. Others join you there."));
    }
    page.main.addView(code, PUi.fill());

    /* Narrow renames through the Change link; wide through the X button. */
    TextView changeLink = page.wide ? null : link(activity, "Change", v -> rename.run());
    PUi.add(page.main, LocalPage.value(activity, "Your name", user.name,
        changeLink), 16);
    /* The version and mods rows stay hidden until their values are read. */
    LinearLayout versionRow = PUi.add(page.main, LocalPage.value(activity, "Game version",
        "", null), 8);
    LinearLayout modsRow = PUi.add(page.main, LocalPage.value(activity, "Mods",
        "", null), 8);
    versionRow.setVisibility(View.GONE);
    modsRow.setVisibility(View.GONE);
    PUi.add(page.main, LocalPage.value(activity, "Players", "Up to 8", null), 8);
    PUi.add(page.main, checked(activity, "Others need the same game version and "
        + "the same mods."), 14);

    String[] hostSteps = LdnGames.play(game.titleId);
    if (page.wide) {
      TextView start = PUi.text(activity, "Ready to host", 18, R.color.bn_text, 700);
      start.setAccessibilityHeading(true);
      page.side.addView(start);
      PUi.add(page.side, PUi.small(activity, LocalText.hostNow(hostSteps)), 8);
      PUi.add(page.side, PUi.small(activity, "Keep the screens on while others "
          + "play. The room ends for everyone when this game stops."), 8);
    } else {
      PUi.add(page.main, PUi.small(activity, LocalText.hostSteps(hostSteps)), 12);
    }

    /* Enabled only when there is an address to host on. */
    PUi.Action start = page.button(page.keys, "A", "Start game", PUi.Kind.PRIMARY,
        Feel.heavy(v -> start(activity, page, game, null, page::close)));
    start.setEnabled(room != null);
    if (page.wide) {
      page.button(page.keys, "X", "Rename", PUi.Kind.TONAL,
          Feel.button(v -> rename.run()));
    }
    page.backButton(page.keys);
    /* The version row fills first, then the mods row, while the page is shown. */
    new Thread(() -> {
      RoomCompat.Local version = RoomBrowser.local(activity, game.titleId, false);
      UI.post(() -> {
        // The page may have closed during the read. A version with no display text keeps its row
        // hidden.
        if (!page.dialog.isShowing() || version.display == null) return;
        ((TextView) versionRow.getChildAt(1)).setText(version.display);
        versionRow.setVisibility(View.VISIBLE);
        Feel.appeared(versionRow);
      });
      RoomCompat.Local mods = RoomBrowser.local(activity, game.titleId);
      UI.post(() -> {
        // The mods read runs after the version read, on the same thread.
        if (!page.dialog.isShowing()) return;
        ((TextView) modsRow.getChildAt(1)).setText(LocalText.modsOn(mods.modsOn));
        modsRow.setVisibility(View.VISIBLE);
        Feel.appeared(modsRow);
      });
    }, "pn-local-host").start();
    // With no address there is no start action to hand to show.
    page.show(room != null ? start : (PUi.Action) null);
  }

  /** One confirmation line with a checked disc. */
  private static View checked(Context c, CharSequence text) {
    LinearLayout row = PUi.row(c);
    row.setGravity(Gravity.TOP);
    View disc = LocalPage.disc(c, null, 20);
    row.addView(disc, new LinearLayout.LayoutParams(PUi.dp(c, 20), PUi.dp(c, 20)));
    TextView line = PUi.small(c, text);
    line.setPadding(PUi.dp(c, 8), 0, 0, 0);
    row.addView(line, PUi.weight());
    return row;
  }

  /** A tappable inline text link, padded so it is easy to hit. */
  private static TextView link(Context c, CharSequence text, View.OnClickListener tap) {
    TextView l = PUi.text(c, text, 14, R.color.bn_accent, 700);
    l.setPadding(PUi.dp(c, 10), PUi.dp(c, 8), PUi.dp(c, 10), PUi.dp(c, 8));
    l.setBackground(PUi.ripple(c, PUi.round(0, PUi.dp(c, 12), 0, 0)));
    l.setFocusable(true);
    l.setClickable(true);
    l.setOnClickListener(Feel.button(tap));
    return l;
  }

  /* ------------------------------------------------------------------ join */

  private static void join(Activity activity, Game game) {
    LocalPage page = new LocalPage(activity, "Join a room", "Rooms on this Wi-Fi", true)
        .onBack(() -> sheet(activity, game));

    // The arrays let go and submit reach the list, and the wide page reach its details, before
    // those are built.
    View[] list = new View[1];
    Details[] details = new Details[1];
    if (page.wide) details[0] = new Details(activity, page, game);
    Consumer<RoomsView.Room> go = room -> {
      RoomCode.Endpoint endpoint = RoomCode.address(room.host + ":" + room.port);
      // An address that does not parse, or a page already closed, ignores the pick.
      if (endpoint == null || !page.dialog.isShowing()) return;
      /* Wide starts the game at once; narrow opens the room's page first. */
      if (page.wide) start(activity, page, game, endpoint, page::close);
      else room(activity, game, list[0], room, endpoint, page::close);
    };
    list[0] = page.wide
        ? RoomsView.create(activity, game.titleId, go, details[0]::show)
        : RoomsView.create(activity, game.titleId, go);
    page.main.addView(list[0], PUi.fill());

    /* The manual path: a room code or an address. */
    LinearLayout code = PUi.card(activity);
    code.addView(LocalPage.label(activity, "Room code or address"));
    EditText field = new EditText(activity);
    field.setSingleLine(true);
    field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    field.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
    field.setTypeface(android.graphics.Typeface.create(
        android.graphics.Typeface.MONOSPACE, 700, false));
    field.setTextSize(22);
    field.setLetterSpacing(0.06f);
    field.setTextColor(PUi.col(activity, R.color.bn_text));
    field.setPadding(PUi.dp(activity, 16), 0, PUi.dp(activity, 16), 0);
    field.setBackground(PUi.round(PUi.col(activity, R.color.bn_bg),
        PUi.dp(activity, 16), PUi.col(activity, R.color.bn_banana),
        PUi.dp(activity, 2)));
    field.setContentDescription("Room code or address");
    PUi.add(code, field, 10,
        new LinearLayout.LayoutParams(-1, PUi.dp(activity, 54)));
    TextView problem = PUi.small(activity, "");
    problem.setTextColor(PUi.col(activity, R.color.bn_danger));
    problem.setVisibility(View.GONE);
    PUi.add(code, problem, 6);
    PUi.add(code, PUi.small(activity, "The host sees the code under Host a "
        + "room and in the game's side panel."), 10);
    Runnable submit = () -> {
      String entered = field.getText().toString();
      // A null error means the text can be parsed by RoomCode.join below.
      String bad = RoomCode.joinError(entered);
      problem.setText(bad == null ? "" : bad);
      problem.setVisibility(bad == null ? View.GONE : View.VISIBLE);
      if (bad != null) {
        Feel.refused(activity);
        field.requestFocus();
        return;
      }
      probe(activity, page, game, RoomCode.join(entered), list[0], page::close);
    };
    page.button(code, "A", "Join", PUi.Kind.PRIMARY, Feel.button(v -> submit.run()));
    field.setOnEditorActionListener((v, action, e) -> {
      // Other actions return false, so the editor handles them as usual.
      if (action != android.view.inputmethod.EditorInfo.IME_ACTION_GO) return false;
      submit.run();
      return true;
    });

    /* Says when rooms may not be seen, and offers the hotspot instead. */
    View hint = LocalPage.note(activity, "info",
        "Some Wi-Fi networks keep devices apart, often guest and public ones. A phone's "
            + "hotspot works: one player turns it on and everyone else connects to it.",
        v -> hotspot(activity));
    /* The Y action, kept so narrow can hide it once the code entry is shown. */
    PUi.Action[] y = new PUi.Action[1];
    if (page.wide) {
      page.side.addView(details[0].box, PUi.fill());
      page.side.addView(code, PUi.fill());
      // Inside the side pane the card drops its own background and padding.
      code.setBackground(null);
      code.setPadding(0, 0, 0, 0);
      PUi.add(page.side, hint, 12);
      /* A joins the shown room; Y swaps the side pane between the room and the code. */
      details[0].startButton = page.button(page.keys, "A", "Start game and join",
          PUi.Kind.PRIMARY, Feel.heavy(v -> details[0].pick()));
      y[0] = page.button(page.keys, "Y", "Code", PUi.Kind.TONAL,
          Feel.button(v -> details[0].code(!details[0].coding)));
      details[0].code = code;
      details[0].hint = hint;
      details[0].list = list[0];
      // These fields must be set before code() runs, since it touches hint, code and startButton.
      details[0].code(true);
      RoomsView.onChange(list[0], () -> {
        // An emptied list switches to the code entry unless it is already shown.
        if (RoomsView.empty(list[0]) && !details[0].coding) details[0].code(true);
      });
    } else {
      PUi.add(page.main, code, 16);
      PUi.add(page.main, hint, 12);
      code.setVisibility(View.GONE);
      hint.setVisibility(View.GONE);
      Runnable swap = () -> {
        code.setVisibility(View.VISIBLE);
        hint.setVisibility(View.VISIBLE);
        // y[0] is set just below; the check covers a swap run before that.
        if (y[0] != null) y[0].setVisibility(View.GONE);
      };
      y[0] = page.button(page.keys, "Y", "Join with code or address", PUi.Kind.TONAL,
          Feel.button(v -> { swap.run(); field.requestFocus(); page.reveal(code); }));
      /* An emptied list opens the code entry. */
      RoomsView.onChange(list[0], () -> { if (RoomsView.empty(list[0])) swap.run(); });
    }
    if (page.wide) page.backButton(page.keys);
    page.show(null);
  }

  /**
   * A typed code or address is checked for reachability first. A reached room opens its
   * page; otherwise the player can try again, start anyway, or go back.
   */
  private static void probe(Activity activity, LocalPage page, Game game,
                            RoomCode.Endpoint endpoint, View list, Runnable close) {
    // Busy stays on until the reach answer arrives.
    page.busy(true);
    new Thread(() -> {
      boolean reachable = RoomBrowser.reachable(endpoint.host(), endpoint.port);
      UI.post(() -> {
        // Once the page or activity is gone, the answer is dropped.
        if (activity.isFinishing() || !page.dialog.isShowing()) return;
        page.busy(false);
        if (reachable) {
          // A reached address that is not in the list gives a null room, so the room page titles
          // it by its code.
          room(activity, game, list, RoomsView.find(
              list, endpoint.host(), endpoint.port), endpoint, close);
          return;
        }
        AlertDialog gone = new AlertDialog.Builder(activity)
            .setTitle("Couldn't reach the room")
            .setMessage("Both devices need to be on the same Wi-Fi. Some Wi-Fi networks "
                + "keep devices apart, often guest ones. A phone's hotspot works.")
            .setPositiveButton("Try again", Feel.confirm((dialog, n) ->
                probe(activity, page, game, endpoint, list, close)))
            .setNeutralButton("Start anyway", (dialog, n) ->
                start(activity, page, game, endpoint, close))
            .setNegativeButton("Back", null)
            .create();
        Feel.dialog(gone);
        LocalPage.keys(gone);
        gone.show();
      });
    }, "pn-probe").start();
  }

  /**
   * The chosen room's page: name, game and players, then the checks, the join steps
   * and Start game. A room known only by code has no name, so its title is the code.
   */
  private static void room(Activity activity, Game game, View list,
                           RoomsView.Room room, RoomCode.Endpoint endpoint, Runnable close) {
    // Without a listed room there is no name, so the title comes from the code.
    String title = room != null ? LocalText.room(room.name)
        : LocalText.codeRoom(RoomCode.encode(endpoint.ip, endpoint.port));
    String sub = room != null
        ? (room.game != null ? room.game : game.name) + ", "
            + LocalText.players(room.count, room.max).toLowerCase(java.util.Locale.ROOT)
        : game.name;
    LocalPage page = new LocalPage(activity, title, sub, false);

    LinearLayout checks = PUi.card(activity);
    if (room != null && room.joinable()) {
      PUi.add(checks, LocalPage.check(activity, "Same game", "Ready"), 0);
      /* The room's advertised version, else the local one. */
      String version = room.display != null ? room.display : room.here.display;
      if (version != null) {
        PUi.add(checks, LocalPage.check(activity, "Same version", version), 12);
      }
      PUi.add(checks, LocalPage.check(activity, "Same mods",
          LocalText.modsOn(room.here.modsOn)), 12);
      PUi.add(checks, LocalPage.check(activity, "Room reached", "Just now"), 12);
    } else {
      // A room known only by code, or one that cannot be joined, gets the reach row and, if known,
      // the reason it cannot be joined.
      PUi.add(checks, LocalPage.check(activity, "Room reached", "Just now"), 0);
      LocalText.Why why = room == null ? null : RoomsView.why(list, room);
      if (why != null) {
        PUi.add(checks, PUi.text(activity, why.title, 15,
            R.color.bn_text, 600), 12);
        PUi.add(checks, PUi.small(activity, why.text), 6);
      }
      PUi.add(checks, PUi.small(activity, "The game checks the version "
          + "and the mods when you join."), 12);
    }
    page.main.addView(checks, PUi.fill());

    /* The join steps name the room and the player. */
    String[] steps = LocalText.joinSteps(LdnGames.play(game.titleId),
        room != null ? room.name : null, user(activity).name);
    for (int i = 0; i < steps.length; i++) {
      // Steps are numbered from 1.
      PUi.add(page.main, LocalPage.step(activity, i + 1, null, steps[i], false),
          i == 0 ? 16 : 8);
    }
    PUi.Action start = page.button(page.keys, "A", "Start game", PUi.Kind.PRIMARY,
        Feel.heavy(v -> start(activity, page, game, endpoint, () -> { page.close(); close.run(); })));

    page.backButton(page.keys);
    page.show(start);
  }

  private static void start(Activity activity, LocalPage page, Game game,
                            RoomCode.Endpoint endpoint, Runnable done) {
    page.busy(true);
    new Thread(() -> {
      /* The mods forecast is best-effort: a failure is only logged. */
      try { LocalStart.modsForecast(activity, game.titleId, game.gameDir.getPath(),
          game.packDir.getPath()); } catch (RuntimeException fine) {
        Log.w("peanuts-local", "mods: " + fine);
      }
      UI.post(() -> {
        // Once the activity is finishing, nothing more is shown and busy is left as is.
        if (activity.isFinishing()) return;
        page.busy(false);
        // When arming fails, neither done nor play runs, so the calling page stays open.
        if (!LocalStart.arm(activity, game.titleId, endpoint)) {
          String notStarted =
              "The game was not started. Peanuts could not write to its own storage. Try again.";
          AlertDialog never = new AlertDialog.Builder(activity)
              .setTitle("The game was not started")
              .setMessage(notStarted.substring(notStarted.indexOf(". ") + 2))
              .setNegativeButton("OK", null)
              .create();
          LocalPage.keys(never);
          never.show();
          return;
        }
        // done closes the pages before the game is played.
        done.run();
        game.play.run();
      });
    }, "pn-local-start").start();
  }

  /* ---------------------------------------------------------- shared view */

  /** How to play without Wi-Fi: one phone makes a hotspot, step by step. */
  static void hotspot(Activity activity) {
    LocalPage page = new LocalPage(activity, "Play without Wi-Fi", null, false);
    page.main.addView(PUi.small(activity, "On the train or at a friend's place: one phone "
        + "makes a hotspot, the others connect to it. No internet is used."));
    // Each entry is a pair: a step's title, then its text.
    for (int i = 0; i < LocalText.NO_WIFI_STEPS.length; i++) {
      PUi.add(page.main, LocalPage.step(activity, i + 1, LocalText.NO_WIFI_STEPS[i][0],
          LocalText.NO_WIFI_STEPS[i][1], true), i == 0 ? 14 : 10);
    }
    PUi.add(page.main, LocalPage.note(activity, "battery", "The hotspot uses more battery. "
        + "If the host's phone is also the hotspot, plug it in for long sessions.", null), 14);
    page.show(page.backButton(page.keys));
  }

  /**
   * A detail row: an icon, a title with an optional hint below it, and a chevron.
   * The hint view is the row's tag.
   */
  private static View row(Activity activity, String glyph, String title, String hint,
                          View.OnClickListener tap) {
    LinearLayout row = PUi.row(activity);
    row.setMinimumHeight(PUi.dp(activity, 72));
    row.setPadding(PUi.dp(activity, 14), PUi.dp(activity, 12),
        PUi.dp(activity, 14), PUi.dp(activity, 12));
    row.setBackground(PUi.ripple(activity, PUi.round(
        PUi.col(activity, R.color.bn_tint), PUi.dp(activity, 20), 0, 0)));
    row.setFocusable(true);
    row.setClickable(true);
    row.setOnClickListener(Feel.row(tap));

    android.widget.ImageView icon = new android.widget.ImageView(activity);
    icon.setImageDrawable(Icons.get(activity, glyph, Icons.Ink.NORMAL));
    icon.setScaleType(android.widget.ImageView.ScaleType.CENTER);
    icon.setBackground(PUi.round(
        PUi.col(activity, R.color.bn_card), PUi.dp(activity, 14), 0, 0));
    // The icon and chevron are decorative and skipped by accessibility services.
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(icon, new LinearLayout.LayoutParams(PUi.dp(activity, 44),
        PUi.dp(activity, 44)));

    LinearLayout text = LocalPage.column(activity);
    text.setPadding(PUi.dp(activity, 14), 0, PUi.dp(activity, 8), 0);
    TextView label = PUi.text(activity, title, 16, R.color.bn_text, 700);
    label.setSingleLine(true);
    label.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(label);
    TextView sub = PUi.small(activity, hint != null ? hint : "");
    sub.setVisibility(hint == null ? View.GONE : View.VISIBLE);
    text.addView(sub);
    // The sheet reads this tag to update the hint later.
    row.setTag(sub);
    row.addView(text, PUi.weight());

    android.widget.ImageView chevron = new android.widget.ImageView(activity);
    chevron.setImageDrawable(PUi.icon(activity, R.drawable.ic_chevron, R.color.bn_text_2));
    chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(chevron, new LinearLayout.LayoutParams(PUi.dp(activity, 20),
        PUi.dp(activity, 20)));
    return row;
  }

  /* ---------------------------------------------------------------- detail */

  /**
   * The wide join page's side pane: either the highlighted room, with Start game and
   * join, or the code entry.
   */
  private static final class Details {
    final Activity activity;
    final LocalPage page;
    final Game game;
    /** The shown room's details. */
    final LinearLayout box;
    /** Start game and join; hidden while the code entry is shown. */
    PUi.Action startButton;
    /** The room list, the code entry and its hint. */
    View list, code, hint;
    boolean coding;
    /** The room last shown; late reach answers for another room are ignored. */
    RoomsView.Room shown;

    Details(Activity activity, LocalPage page, Game game) {
      this.activity = activity;
      this.page = page;
      this.game = game;
      this.box = LocalPage.column(activity);
    }

    /** Shows the code entry, or the room if one is shown and {@code show} is false. */
    void code(boolean show) {
      // With no room shown yet, the code entry is forced, whatever show says.
      coding = show || shown == null;
      box.setVisibility(coding ? View.GONE : View.VISIBLE);
      hint.setVisibility(coding ? View.VISIBLE : View.GONE);
      code.setVisibility(coding ? View.VISIBLE : View.GONE);
      startButton.setVisibility(coding ? View.GONE : View.VISIBLE);
    }

    /**
     * A null pick leaves the pane as it is.
     */
    void show(RoomsView.Room pick) {
      if (pick == null) return;
      shown = pick;
      box.removeAllViews();
      TextView head = PUi.text(activity, LocalText.room(pick.name), 18, R.color.bn_text, 700);
      head.setSingleLine(true);
      head.setEllipsize(TextUtils.TruncateAt.END);
      box.addView(head);
      String gameLine = pick.game != null ? pick.game : game.name;
      box.addView(PUi.small(activity, gameLine + ", "
          + LocalText.players(pick.count, pick.max).toLowerCase(java.util.Locale.ROOT)));
      LocalText.Why why = RoomsView.why(list, pick);
      if (pick.joinable()) {
        String version = pick.display != null ? pick.display : pick.here.display;
        if (version != null) {
          PUi.add(box, LocalPage.check(activity, "Same version", version), 12);
        }
        PUi.add(box, LocalPage.check(activity, "Same mods",
            LocalText.modsOn(pick.here.modsOn)), 8);
        /* The reach row is laid out hidden and appears once the room answers. */
        LinearLayout reach = PUi.add(box, LocalPage.check(activity, "Room reached",
            "Just now"), 8);
        reach.setVisibility(View.GONE);
        PUi.add(box, PUi.small(activity, LocalText.joinNow(LdnGames.play(game.titleId), pick.name)), 12);
        new Thread(() -> {
          boolean ok = RoomBrowser.reachable(pick.host, pick.port);
          UI.post(() -> {
            // shown is compared by identity, so an answer for a room the player has moved away
            // from is dropped. An unreachable room leaves the row hidden.
            if (!ok || shown != pick) return;
            reach.setVisibility(View.VISIBLE);
            Feel.appeared(reach);
          });
        }, "pn-local-reach").start();
      } else if (why != null) {
        PUi.add(box, PUi.text(activity, why.title, 15, R.color.bn_text, 600), 12);
        PUi.add(box, PUi.small(activity, why.text), 6);
      }
      // Start game and join is enabled only for a joinable room.
      startButton.setEnabled(pick.joinable());
      code(false);
    }

    /** Start game and join: checks the room is reachable, then starts the game. */
    void pick() {
      RoomsView.Room pick = shown;
      // A room that cannot be joined leaves the button doing nothing; the button is also disabled
      // for it in show().
      if (pick == null || !pick.joinable()) {
        return;
      }
      page.busy(true);
      new Thread(() -> {
        boolean ok = RoomBrowser.reachable(pick.host, pick.port);
        UI.post(() -> {
          if (!page.dialog.isShowing()) return;
          page.busy(false);
          // A host and port that do not parse are treated like an unreached room.
          RoomCode.Endpoint endpoint = RoomCode.address(pick.host + ":" + pick.port);
          if (ok && endpoint != null) {
            start(activity, page, game, endpoint, page::close);
          } else {
            // A retry calls pick() again, which uses whichever room is shown by then.
            LocalPage.explain(activity, LocalText.unreached(pick.name), this::pick);
          }
        });
      }, "pn-local-reach").start();
    }
  }
}
