package dev.peanuts.ctl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The answer to "do" with cmd "game": the switches the running game has,
 * the frame rate cap, the console mode, the second screen, the controls
 * overview and the amiibo stand.
 */
public final class GameLive {

    /** The action a call to the running game is sent with. */
    public static final String ACTION = "dev.peanuts.ctl.GAME_LIVE";
    /** The extra that carries the game's answer. */
    public static final String EXTRA_ANSWER = "answer";
    /** The longest one waits for the game's answer. */
    public static final long ANSWER_MS = 4000;

    /** The arguments "do" understands for this command. */
    public static final List<String> ARGS = Arrays.asList("do", "value", "title_id");
    /** The switches this command understands. */
    public static final List<String> ACTIONS = Arrays.asList(
        "fps_cap", "console_mode", "second_screen", "controls", "amiibo");

    static final List<String> MODES = Arrays.asList("docked", "handheld");
    static final List<String> SCREEN = Arrays.asList("toggle", "on", "off");

    private GameLive() {}

    /**
     * Checks the value "do" with cmd "game" is given, before the game
     * is asked.
     */
    static void check(Request r, String action) throws Request.Bad {
        switch (action) {
            case "fps_cap": {
                // The value is lowercased, so OWN or Default are taken too. The rate is not
                // range-checked here, so 999 passes.
                String v = r.need("value").toLowerCase(Locale.ROOT);
                // own, default, or a rate of up to three digits
                if (!v.equals("own") && !v.equals("default")
                        && !v.matches("[0-9]{1,3}"))
                    throw new Request.Bad("bad_args",
                        "value is a frame rate such as 30, own or default,"
                            + " not " + v);
                break;
            }
            case "console_mode":
                // need comes first, so an absent value fails there rather than in word.
                r.need("value");
                r.word("value", MODES);
                break;
            case "second_screen":
                r.need("value");
                r.word("value", SCREEN);
                break;
            case "controls":
                break;
            case "amiibo": {
                // status, off, an amiibo ID of 16 hex digits, or own:<key>
                String v = r.need("value").toLowerCase(Locale.ROOT);
                // An own key is "own:" followed by 16 hex digits, a dash and 14 more.
                if (!v.equals("status") && !v.equals("off")
                        && !v.matches("[0-9a-f]{16}")
                        && !v.matches("own:[0-9a-f]{16}-[0-9a-f]{14}"))
                    throw new Request.Bad("bad_args",
                        "value is status, off, an amiibo ID of 16 hex digits"
                            + " or own:<key>, not " + v);
                break;
            }
            // Unknown actions pass here, and run refuses them with the list of switches.
            default:
                break;
        }
    }

    /** The call's arguments, for the game to run, without the
     * command naming itself. */
    public static Map<String, String> args(Request r) {
        Map<String, String> a = new LinkedHashMap<>();
        // Only the arguments given are copied, in ARGS order. cmd is left out, and answer puts it
        // back as game.
        for (String name : ARGS)
            if (r.str(name) != null) a.put(name, r.str(name));
        return a;
    }

    /** Runs a call on the running game and gives the answer as JSON. */
    public static String answer(Map<String, String> args, Live live) {
        Map<String, String> raw = new LinkedHashMap<>(args);
        // cmd is set after the copy, so it is game whatever args held.
        raw.put("cmd", "game");
        Request r = new Request(raw, 0);
        Result res = new Result(r);
        try {
            r.check();
            run(r, live, res);
        } catch (Request.Bad e) {
            res.fail(e.code, e.getMessage());
        } catch (RuntimeException e) {
            res.fail("internal", "the game refused: " + e);
        }
        return Json.write(res.toMap());
    }

    /** "do" with cmd "game": the game's switch, run on the live game. */
    static void run(Request r, Live live, Result out) throws Request.Bad {
        if (live == null)
            throw new Request.Bad("not_ready",
                "The game's screen is not ready yet. Try again in a moment.");
        String action = r.action();
        // A title id given must be the running game's
        String said = r.titleId(false);
        String here = live.titleId();
        // The ids are compared only when both are known, and case is ignored.
        if (said != null && here != null && !said.equalsIgnoreCase(here))
            throw new Request.Bad("other_game",
                "The game that runs is " + here + ", not " + said + ".");
        // This is set before the switch, so every branch that goes on from here names the running
        // title.
        out.put("title_id", here);
        switch (action) {
            case "fps_cap":
                fpsCap(r.need("value").toLowerCase(Locale.ROOT), live, out);
                return;
            case "console_mode":
                consoleMode(r.word("value", MODES), live, out);
                return;
            case "second_screen":
                secondScreen(r.word("value", SCREEN), live, out);
                return;
            case "controls":
                controls(live, out);
                return;
            case "amiibo":
                amiibo(r.need("value").toLowerCase(Locale.ROOT), live, out);
                return;
            default:
                throw new Request.Bad("bad_args",
                    "do is " + String.join(", ", ACTIONS) + " here, not " + action);
        }
    }

    /** The word a cap label is given as: own for Game owned, the digits
     * for a rate in fps, else the label itself. */
    static String capWord(String label) {
        if (label == null) return null;
        if (label.equalsIgnoreCase("Game owned")) return "own";
        // "60 fps" gives "60" because the four characters of " fps" are cut. The suffix match is
        // case-sensitive.
        if (label.endsWith(" fps"))
            return label.substring(0, label.length() - 4);
        return label;
    }

    /** The rates a game offers, as the words a command is given. */
    static String offeredText(Live live) {
        List<String> parts = new ArrayList<>();
        for (int cap : live.caps())
            if (live.capOffered(cap)) parts.add(capWord(live.capLabel(cap)));
        return String.join(", ", parts);
    }

    /** The caps as answers list them: only the offered ones, or all of
     * them with whether each is offered. */
    static List<Map<String, Object>> capList(Live live, boolean offeredOnly) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int cap : live.caps()) {
            boolean offered = live.capOffered(cap);
            if (offeredOnly && !offered) continue;
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("value", capWord(live.capLabel(cap)));
            one.put("label", live.capLabel(cap));
            if (!offeredOnly) one.put("offered", offered);
            out.add(one);
        }
        return out;
    }

    /** The cap a word names, offered or not, in the game's own list;
     * null when no rate has that word. */
    static Integer capOf(String word, Live live) {
        for (int cap : live.caps())
            if (word.equals(capWord(live.capLabel(cap)))) return cap;
        return null;
    }

    private static void fpsCap(String v, Live live, Result out) throws Request.Bad {
        if (v.equals("default")) {
            // forget the wanted cap, then set the game's default if it is offered
            live.forgetCap();
            Integer def = live.defaultCap();
            boolean offered = def != null && live.capOffered(def);
            if (offered) {
                live.cap(def);
                // cap(def) applies the default. Forgetting again afterwards leaves no wanted cap
                // behind, which matches the stored answer "default".
                live.forgetCap();
            }
            capAnswer(live, out, offered, "The frame rate cap is back to the default");
            out.put("stored", "default");
            return;
        }
        // own or a rate: set it if the game offers it, else refuse
        // naming what is offered
        Integer want = capOf(v, live);
        // capOf also finds caps the menu has but does not offer. Those are refused below, with the
        // game's reason when it gives one.
        if (want != null && live.capOffered(want)) {
            live.cap(want);
            capAnswer(live, out, true, "The frame rate cap is " + live.capLabel(want));
            return;
        }
        // This is put before the throw, so the list is already in the result when the refusal is
        // recorded.
        out.put("offered", capList(live, true));
        String why = want == null ? null : live.capWhy(want);
        // own is named by its label, and a rate word gets its unit back, so 60 becomes "60 fps".
        String named = v.equals("own") ? "Game owned" : v + " fps";
        throw new Request.Bad("not_offered", (why != null ? named + " is not offered"
            + " here. " + why : "This game does not offer " + named + ".")
            + " It offers " + offeredText(live) + ".");
    }

    private static void capAnswer(Live live, Result out, boolean chose, String head) {
        int want = live.cap(), run = live.capRunning();
        // The cap applies now only when one was chosen and the wanted cap is the one running. A
        // default that is not offered always reports next_start.
        boolean now = chose && want == run;
        String w = want == -1 ? null : live.capLabel(want), now_ = live.capLabel(run);
        out.ok(now
            ? head + (head.endsWith("default") ? ", " + w + ", now." : " now.")
            : head + ". It applies at the next start."
                + (now_ == null ? "" : " Until then the game runs at " + now_ + "."));
        out.put("cap", capWord(w)).put("cap_label", w).put("running", capWord(now_))
            .put("running_label", now_).put("effective", now ? "now" : "next_start");
    }

    private static void consoleMode(String word, Live live, Result out) throws Request.Bad {
        // a negative mode means the game's Resolution sets it
        if (live.consoleMode() < 0)
            throw new Request.Bad("not_for_this_game", "This game's Resolution sets the console mode.");
        // The index in MODES is the mode number Live takes: docked 0, handheld 1. Reordering MODES
        // changes what is sent.
        boolean now = live.consoleMode(MODES.indexOf(word));
        out.ok(now ? "The console mode is " + word + " now."
            : "The console mode is set to " + word + ". It applies at the next start.")
            .put("console_mode", word).put("effective", now ? "now" : "next_start");
    }

    static String modeWord(int mode) {
        // Any other number, including the negative ones where Resolution decides, reads as fixed.
        return mode == 0 ? "docked" : mode == 1 ? "handheld" : "fixed";
    }

    private static void secondScreen(String word, Live live, Result out) throws Request.Bad {
        Boolean now = live.screenShown();
        if (now == null)
            throw new Request.Bad("no_second_screen", "The second screen cannot be changed now:"
                + " there is no second display, or the game is not in front.");
        // Because of precedence this is toggle || ((!on) == now): on and off flip the screen only
        // when it is in the other state, so "on" while shown gives changed=false and no call.
        // "toggle" always flips.
        boolean toggle = word.equals("toggle"), changed = toggle || !word.equals("on") == now;
        if (changed) now = live.toggleScreen();
        // The screen can go away between the two calls. A null here is refused the same way as
        // before.
        if (now == null)
            throw new Request.Bad("no_second_screen", "The second screen cannot be changed now:"
                + " there is no second display, or the game is not in front.");
        out.ok(now ? "The second screen shows the game's page or companion."
                : "The second screen is hidden. Android's own screen is there until it is shown again.")
            .put("second_screen", now ? "on" : "off").put("changed", changed);
    }

    private static void controls(Live live, Result out) {
        int mode = live.consoleMode(), want = live.cap(), run = live.capRunning();
        // A want of -1 means the wanted cap is not on the menu. The message then says so, and cap
        // is null.
        String w = want == -1 ? null : live.capLabel(want), r = live.capLabel(run);
        Boolean screen = live.screenShown();
        // The running rate is mentioned only when it is known and differs from the wanted one.
        out.ok("Console mode " + modeWord(mode) + ". Frame rate cap "
            + (w == null ? "not one of the menu's" : w)
            + (r == null || r.equals(w) ? "" : ", running at " + r)
            + ". Second screen "
            + (screen == null ? "not there" : screen ? "shown" : "hidden") + ".");
        // Unlike a refusal, caps here lists every cap with whether it is offered.
        out.put("console_mode", modeWord(mode)).put("cap",
            capWord(w)).put("cap_label", w).put("running", capWord(r)).put("running_label", r)
            .put("caps", capList(live, false))
            .put("second_screen", screen == null ? null : screen ? "on" : "off");
    }

    /** The game's amiibo stand: put an amiibo on, take it off, or
     * show it. */
    static void amiibo(String value, Live live, Result out) throws Request.Bad {
        String status = live.amiiboStatus();
        // The default amiiboStatus is empty, so a Live without a stand is refused here for every
        // value.
        if (status == null || status.isEmpty())
            throw new Request.Bad("not_for_this_game",
                "This game's host has no amiibo stand.");
        // amiibo must be enabled for this game
        if (!("\n" + status).contains("\nenabled=1\n"))
            throw new Request.Bad("not_for_this_game",
                "amiibo is off for this game: turn it on in the game's"
                    + " Game options or in Settings › Users › amiibo, then start the game again.");
        if (value.equals("off")) {
            live.amiiboOff();
            out.put("placed", "off");
        } else if (!value.equals("status")) {
            int placed = live.amiiboPlace(value);
            if (placed == 0)
                throw new Request.Bad("not_offered", "No amiibo " + value
                    + " here, or the game has no amiibo stand.");
            // 1 reads as found, and any other non-zero result as ready.
            out.put("placed", placed == 1 ? "found" : "ready");
        }
        // the answer is the stand as the game has it now, one field
        // for each key=value line
        status = live.amiiboStatus();
        if (status == null || status.isEmpty())
            throw new Request.Bad("not_for_this_game",
                "This game's host has no amiibo stand.");
        for (String line : status.split("\n")) {
            int eq = line.indexOf('=');
            // Lines with no '=', or starting with one, are skipped. The value is everything after
            // the first '=' and may hold more. For example, "id=abc" becomes amiibo_id "abc".
            if (eq > 0) out.put("amiibo_" + line.substring(0, eq), line.substring(eq + 1));
        }
        out.ok(value.equals("status") ? "The amiibo stand as the game has it."
            : value.equals("off") ? "The amiibo is off the stand." : "The amiibo is on the stand.");
    }

    /** Reads the running game's answer into the result; null means the
     * game did not answer. */
    static void take(String raw, Result out) {
        if (raw == null) {
            out.fail("no_answer", "The game did not answer. Its screen may still be"
                + " starting, or it is stopping.");
            return;
        }
        Map<String, Object> m;
        try {
            // A top-level value that is not an object fails this cast, and the catch below reports
            // it as internal.
            m = (Map<String, Object>) Json.read(raw);
        } catch (RuntimeException e) {
            out.fail("internal", "the game's answer does not read: " + e.getMessage());
            return;
        }
        // A data member that is not an object is ignored. Its fields are copied before ok or fail
        // is recorded.
        if (m.get("data") instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) m.get("data")).entrySet())
                out.put((String) e.getKey(), e.getValue());
        String message = m.get("message") == null ? null : String.valueOf(m.get("message"));
        // Only a JSON true in ok counts as success. A missing ok or any other value is a failure,
        // with "internal" when error is absent.
        if (Boolean.TRUE.equals(m.get("ok"))) out.ok(message);
        else out.fail(m.get("error") == null ? "internal" : String.valueOf(m.get("error")), message);
    }

    /** What the running game answers with. */
    public interface Live {
        /** The running title's id. */
        String titleId();

        /** The console mode: negative where the game's Resolution sets
         * it, 0 docked, 1 handheld. */
        int consoleMode();

        /** Sets the console mode; true when it applies now. */
        boolean consoleMode(int mode);

        /** The caps the game's menu has. */
        int[] caps();

        String capLabel(int cap);

        boolean capOffered(int cap);

        /** The wanted cap, -1 when it is not one of the menu's. */
        int cap();

        void cap(int cap);

        /** The menu's default cap, or null. */
        Integer defaultCap();

        /** Forgets the wanted cap. */
        void forgetCap();

        /** The cap the game runs at now. */
        int capRunning();

        /** Whether the second screen shows the game; null where there
         * is no second display, or the game is not in front. */
        Boolean screenShown();

        /** Toggles the second screen and says whether it shows the
         * game now; null as for screenShown. */
        Boolean toggleScreen();

        /** Why a cap is not offered, or null. */
        default String capWhy(int cap) {
            return null;
        }

        /** The amiibo stand as key=value lines; empty where there is
         * none. */
        default String amiiboStatus() {
            return "";
        }

        /** Puts the amiibo with this id on the stand; 0 when there is
         * none to put. */
        default int amiiboPlace(String id) {
            return 0;
        }

        /** Takes the amiibo off the stand. */
        default void amiiboOff() {
        }

    }
}
