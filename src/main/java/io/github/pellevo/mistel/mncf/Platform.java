package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Facts about one supported platform: game and module ids, architectures,
 * modules, regions and buttons.
 */
public final class Platform {

    /**
     * Hex module ids have 1 to 64 digits.
     */
    private static final Pattern HEX_ID = Pattern.compile("[0-9A-Fa-f]{1,64}");
    private static final Pattern SHA256_ID = Pattern.compile("sha256:[0-9A-Fa-f]{64}");
    private static final Pattern PC_BUTTON = Pattern.compile("[A-Z0-9_]+");
    private static final Map<String, Platform> PLATFORMS;

    static {
        List<String> swButtons = Arrays.asList(
                ("A B X Y L R ZL ZR PLUS MINUS LSTICK RSTICK DUP DDOWN DLEFT DRIGHT "
                        + "LSTICK_UP LSTICK_DOWN LSTICK_LEFT LSTICK_RIGHT "
                        + "RSTICK_UP RSTICK_DOWN RSTICK_LEFT RSTICK_RIGHT SL SR")
                        .split(" "));
        // switch2 has the switch buttons plus C.
        List<String> sw2Buttons = new ArrayList<>(swButtons);
        sw2Buttons.add("C");
        List<String> n64Buttons =
                Arrays.asList("A B Z START L R CUP CDOWN CLEFT CRIGHT DUP DDOWN DLEFT DRIGHT".split(" "));
        List<String> swModules = new ArrayList<>(Arrays.asList("main", "sdk"));
        // Modules subsdk0 through subsdk9 follow main and sdk.
        for (int i = 0; i < 10; i++) swModules.add("subsdk" + i);
        List<String> swRegions = Arrays.asList("heap", "alias", "aslr");

        Map<String, Platform> platforms = new LinkedHashMap<>();
        platforms.put("switch", new Platform("switch",
                Pattern.compile("[0-9A-Fa-f]{16}"), Arrays.asList("arm64"),
                false, 8, swModules, false, swRegions, false, swButtons));
        platforms.put("switch2", new Platform("switch2",
                Pattern.compile("[0-9A-Fa-f]{16}"), Arrays.asList("arm64"),
                false, 8, swModules, false, swRegions, false, sw2Buttons));
        // An n64 game id is exactly four printable ASCII characters, space excluded.
        platforms.put("n64", new Platform("n64",
                Pattern.compile("[\\x21-\\x7E]{4}"), Arrays.asList("mips"),
                true, 4, Arrays.asList("rom"), true,
                Collections.<String>emptyList(), true, n64Buttons));
        // A pc game id is a lower-case prefix, a colon, then a non-empty run with no whitespace or
        // separator characters.
        platforms.put("pc", new Platform("pc",
                Pattern.compile("[a-z0-9-]+:[^\\x09-\\x0D\\x1C-\\x20\\x{85}\\x{A0}"
                        + "\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}"
                        + "\\x{205F}\\x{3000}]+"),
                Arrays.asList("x86-64", "arm64"), false, 8,
                Collections.<String>emptyList(), true,
                Collections.<String>emptyList(), false,
                Collections.<String>emptyList()));
        // Insertion order is kept, so all() lists switch, switch2, n64, pc.
        PLATFORMS = Collections.unmodifiableMap(platforms);
    }

    private final String name;
    private final Pattern gameId;
    private final List<String> archs;
    private final boolean bigEndian;
    private final int pointerSize;
    private final List<String> modules;
    private final boolean sha256Ids;
    private final List<String> regions;
    private final boolean addresses;
    private final List<String> buttons;

    private Platform(String name, Pattern gameId, List<String> archs,
            boolean bigEndian, int pointerSize, List<String> modules,
            boolean sha256Ids, List<String> regions, boolean addresses,
            List<String> buttons) {
        this.name = name;
        this.gameId = gameId;
        // The lists are copied and wrapped, so the caller's lists can change without affecting
        // this platform.
        this.archs = Collections.unmodifiableList(new ArrayList<>(archs));
        this.bigEndian = bigEndian;
        this.pointerSize = pointerSize;
        this.modules = Collections.unmodifiableList(new ArrayList<>(modules));
        this.sha256Ids = sha256Ids;
        this.regions = Collections.unmodifiableList(new ArrayList<>(regions));
        this.addresses = addresses;
        this.buttons = Collections.unmodifiableList(new ArrayList<>(buttons));
    }

    /**
     * Unknown names give null.
     */
    public static Platform forName(String name) {
        return PLATFORMS.get(name);
    }

    public static List<Platform> all() {
        return Collections.unmodifiableList(new ArrayList<>(PLATFORMS.values()));
    }

    public String name() {
        return name;
    }

    public List<String> archs() {
        return archs;
    }

    public boolean bigEndian() {
        return bigEndian;
    }

    public int pointerSize() {
        return pointerSize;
    }

    public List<String> modules() {
        return modules;
    }

    public String moduleIdKind() {
        return sha256Ids ? "sha256" : "hex";
    }

    public List<String> regions() {
        return regions;
    }

    public boolean addresses() {
        return addresses;
    }

    public List<String> buttons() {
        return buttons;
    }

    public boolean isValidGameId(String id) {
        return Py.matches(gameId, id);
    }

    public boolean isValidModuleId(Object id) {
        return Py.matches(sha256Ids ? SHA256_ID : HEX_ID, id);
    }

    /** Case-insensitive: hex ids match if the shorter one is a prefix of the
     * longer, sha256 ids only if they are equal. */
    public boolean moduleIdMatches(String selector, String moduleId) {
        // Both ids are lower-cased, so a hex selector "0123" matches id "0123ABCD" and the
        // reverse.
        String a = Py.lower(selector);
        String b = Py.lower(moduleId);
        if (!sha256Ids) {
            return a.length() <= b.length() ? b.startsWith(a) : a.startsWith(b);
        }
        return a.equals(b);
    }

    /**
     * A platform with a button list accepts only those buttons; otherwise
     * any name of upper-case letters, digits and underscores is valid.
     */
    public boolean isValidButton(String name) {
        // A non-empty list is matched exactly, so case matters.
        if (!buttons.isEmpty()) return buttons.contains(name);
        return Py.matches(PC_BUTTON, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
