package dev.peanuts.ctl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One parsed request: which command, which arguments, and the checks that
 * turn the raw strings into the values the rest of the app speaks.
 */
public final class Request {

    /** The command names this request accepts. */
    public static final List<String> COMMANDS = Arrays.asList(
            "status", "list", "scan", "nav", "build", "reimport", "prepare",
            "job", "play", "game",
            "screens_off", "set", "companion", "share_build_log", "import_pack",
            "rooms");

    /** Home's filter words. */
    static final List<String> FILTERS =
            Arrays.asList("all", "building", "ready", "build", "not_in_app");

    /** Home's view modes. */
    static final List<String> VIEWS =
            Arrays.asList("grid", "row", "compact", "carousel", "covers");

    /** What cmd=companion can do about a game's companion package. */
    static final List<String> COMPANION_ACTIONS =
            Arrays.asList("list", "install", "update", "remove");

    /** The per-game settings tabs. */
    static final List<String> TABS =
            Arrays.asList("performance", "game", "saves", "storage");

    /** cmd=game's actions: stop, ctl and the GameLive actions. */
    static final List<String> GAME_ACTIONS = gameActions();

    /**
     * This runs once at class load. The list is built from the two fixed actions followed by
     * GameLive.ACTIONS, and it cannot be changed afterwards.
     */
    private static List<String> gameActions() {
        ArrayList<String> a = new ArrayList<>(
                Arrays.asList("stop", "ctl"));
        a.addAll(GameLive.ACTIONS);
        return Collections.unmodifiableList(a);
    }

    /**
     * Only these words count as a flag. Request.flag matches against them after lowercasing.
     */
    private static final Set<String> YES = new HashSet<>(Arrays.asList(
            "true", "1", "on", "yes"));
    private static final Set<String> NO = new HashSet<>(Arrays.asList(
            "false", "0", "off", "no"));

    /** A refusal with its error code. */
    public static final class Bad extends Exception {
        public final String code;

        public Bad(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final String cmd;
    public final String id;
    public final long time;
    private final Map<String, String> args = new LinkedHashMap<>();

    /**
     * Null keys and values are dropped and values are trimmed, so every later lookup sees either a
     * non-empty trimmed string, an empty string, or nothing.
     */
    public Request(Map<String, String> extras, long receivedMs) {
        for (Map.Entry<String, String> e : extras.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            args.put(e.getKey(), e.getValue().trim());
        }
        String c = args.get("cmd");
        // The command is lowercased here, so "Status" and "status" pick the same branch everywhere
        // after this point.
        cmd = c == null ? "" : c.toLowerCase(Locale.ROOT);
        String i = args.get("id");
        // An absent or empty id falls back to the req argument as it stands, which may itself be
        // absent.
        id = (i == null || i.isEmpty()) ? args.get("req") : i;
        time = receivedMs;
    }

    /** The argument as a trimmed string, null if absent or empty. */
    public String str(String key) {
        String v = args.get(key);
        return (v == null || v.isEmpty()) ? null : v;
    }

    /** The argument as a lowercase word, checked against the words it may be. */
    public String word(String key, List<String> allowed) throws Bad {
        String v = str(key);
        if (v == null) return null;
        // The value is lowercased before the check, so the allowed lists must hold lowercase words
        // and the returned word is always lowercase.
        v = v.toLowerCase(Locale.ROOT);
        if (!allowed.contains(v)) {
            throw new Bad("bad_args", key + " is " + String.join(", ", allowed) + ", not " + v);
        }
        return v;
    }

    /** A required argument. */
    public String need(String key) throws Bad {
        String v = str(key);
        if (v == null) {
            throw new Bad("bad_args", cmd + " needs -e " + key + " <value>");
        }
        return v;
    }

    /** A title id, normalized to uppercase. */
    public String titleId(boolean required) throws Bad {
        String v = required ? need("title_id") : str("title_id");
        if (v == null) return null;
        // Either case is accepted, so "0100abcd..." and "0100ABCD..." come back as the same
        // uppercase id.
        if (!v.matches("[0-9A-Fa-f]{16}")) {
            throw new Bad("bad_args", "title_id is 16 hex digits, not " + v);
        }
        return v.toUpperCase(Locale.ROOT);
    }

    /** A flag, accepting true/1/on/yes and false/0/off/no. */
    public Boolean flag(String key) throws Bad {
        String v = str(key);
        if (v == null) return null;
        v = v.toLowerCase(Locale.ROOT);
        if (YES.contains(v)) return true;
        if (NO.contains(v)) return false;
        // Any other word is refused rather than read as off.
        throw new Bad("bad_args", key + " is on or off, not " + v);
    }

    /** A flag that defaults to off. */
    public boolean on(String key) throws Bad {
        // An absent flag is off, but a flag that is present and unreadable still throws.
        return Boolean.TRUE.equals(flag(key));
    }

    // ----- job -----

    public String action() throws Bad {
        if (cmd.equals("job")) {
            // For job, do is required. A missing do throws here before the word check can return
            // null.
            need("do");
            List<String> actions =
                    Arrays.asList("pause", "stop", "resume", "retry", "try_anyway");
            String a = word("do", actions);
            // "stop" is reported as "pause".
            return "stop".equals(a) ? "pause" : a;
        }
        if (cmd.equals("game")) {
            // line= without do= is a control line, the same as do=ctl.
            if (str("do") == null && str("line") != null) return "ctl";
            need("do");
            return word("do", GAME_ACTIONS);
        }
        if (cmd.equals("companion")) {
            need("do");
            return word("do", COMPANION_ACTIONS);
        }
        // Other commands have no action.
        return null;
    }

    /** Whether this is cmd=job with do=stop. */
    public boolean stopAsked() {
        return cmd.equals("job") && "stop".equalsIgnoreCase(str("do"));
    }

    /**
     * Where one title stands: compares the configured companion version
     * with the installed one.
     */
    public static String companionState(String configured, String installed) {
        // Versions are compared as exact strings. For example, configured "2" with installed "1"
        // gives update, and both null gives none.
        if (configured == null) return installed == null ? "none" : "installed";
        if (installed == null) return "not_installed";
        return installed.equals(configured) ? "installed" : "update";
    }

    /** Structural validation: commands, required args, words they must be. */
    public void check() throws Bad {
        // The empty command is checked first so it gets bad_args rather than unknown_command.
        if (cmd.isEmpty()) {
            throw new Bad("bad_args", "no command: -e cmd <name> ("
                    + String.join(", ", COMMANDS) + ")");
        }
        if (!COMMANDS.contains(cmd)) {
            throw new Bad("unknown_command", cmd + " is not a command ("
                    + String.join(", ", COMMANDS) + ")");
        }
        if (id != null && id.length() > 64) {
            throw new Bad("bad_args", "id is at most 64 characters");
        }
        // force is checked for every command, so a bad force value is refused even where nothing
        // reads it.
        flag("force");

        switch (cmd) {
            case "nav": {
                need("to");
                // to is required just above, so this never returns null and to.equals is safe
                // below.
                String to = word("to", Arrays.asList("home", "settings", "game", "builds"));
                word("filter", FILTERS);
                word("view", VIEWS);
                // The builds screen has its own tabs.
                word("tab", to.equals("builds")
                        ? Arrays.asList("now", "history") : TABS);
                if (to.equals("game")) titleId(true);
                break;
            }
            case "set":
                need("key");
                need("value");
                titleId(false);
                break;
            case "build":
                titleId(true);
                break;
            case "reimport":
                titleId(true);
                flag("confirm");
                flag("delete_first");
                break;
            case "import_pack":
                titleId(true);
                need("path");
                break;
            case "share_build_log": {
                titleId(true);
                break;
            }
            case "prepare": {
                titleId(true);
                break;
            }
            case "game": {
                // action is never null here, because do or line is required for cmd=game.
                String action = action();
                if (action.equals("ctl")) {
                    String line = need("line");
                    if (line.indexOf('\n') >= 0 || line.indexOf('\r') >= 0) {
                        throw new Bad("bad_args", "line is one line");
                    }
                } else if (action.equals("stop")) {
                    if (!on("confirm")) {
                        throw new Bad("needs_confirm",
                                "game stop ends the game and unsaved progress is lost: add -e confirm true");
                    }
                } else {
                    // Every other game action is validated by GameLive.check.
                    GameLive.check(this, action);
                }
                titleId(false);
                break;
            }
            case "job": {
                action();
                titleId(false);
                break;
            }
            case "companion": {
                String action = action();
                boolean wantsFile = str("path") != null;
                if (wantsFile && !action.equals("install")) {
                    throw new Bad("bad_args",
                            "path is for do=install only: a companion from a file on the device");
                }
                // title_id is required except for do=list and for an install from a file.
                titleId(!action.equals("list") && !wantsFile);
                if (wantsFile) flag("confirm");
                // Removal deletes the package, so it needs explicit confirmation.
                if (action.equals("remove") && !on("confirm")) {
                    throw new Bad("needs_confirm",
                            "companion remove deletes the game's companion package: add -e confirm true");
                }
                break;
            }
            case "play": {
                titleId(true);
                // Local play: -e local host, or -e local join with -e room NAME.
                String local = word("local", Arrays.asList("host", "join"));
                if ("join".equals(local)) {
                    need("room");
                } else if (str("room") != null) {
                    throw new Bad("bad_args", "room is for -e local join only");
                }
                break;
            }
            case "rooms": {
                titleId(true);
                String secs = str("secs");
                if (secs != null && !secs.matches("[0-9]{1,2}")) {
                    throw new Bad("bad_args", "secs is 1 to 60");
                }
                break;
            }
            case "screens_off":
                // on must be present and must be a valid flag. A missing on throws instead of
                // defaulting to off.
                if (flag("on") == null) {
                    throw new Bad("bad_args", "screens_off needs -e on true or -e on false");
                }
                break;
            default:
                // list, status, scan take no arguments beyond id and force.
                break;
        }
    }

    /** Whether this command needs the screen. */
    public boolean needsScreen() throws Bad {
        switch (cmd) {
            case "nav":
            case "scan":
            case "build":
            case "reimport":
            case "import_pack":
            case "prepare":
            case "play":
                return true;
            case "screens_off":
                // screens_off needs the screen only when turning screens on.
                return on("on");
            case "job":
                // A job pause or stop does not need the screen. action() can throw Bad if do is
                // missing or unknown.
                return !"pause".equals(action());
            default:
                return false;
        }
    }

    /** The request for the log line: argument names only, values never shown. */
    public String logLine() {
        // Argument names are sorted by the TreeSet, so the line reads the same whatever order the
        // extras came in. The id is shown.
        return "cmd=" + cmd + (id == null ? "" : " id=" + id)
                + " args=" + new TreeSet<>(args.keySet());
    }
}
