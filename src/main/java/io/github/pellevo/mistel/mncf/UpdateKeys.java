/*
 * Parses and checks the update metadata of a parsed top-level map. readSigners and readKeys take
 * the map and a shared reasons list, and they append a short tag to that list for every problem
 * instead of throwing. readKeys validates the id first and then reads file_version, because both
 * the update entry and a non-empty changes list depend on them. The version, file-id, URL and date
 * checks are static predicates that these readers and other callers use. compare throws on
 * malformed input, so callers check isVersion before calling it.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading and checking the update metadata (the id, update, signers and
 * changes keys), https update URLs and dotted version numbers.
 */
final class UpdateKeys {

    static final int MAX_ID = 128;
    static final int MAX_URL = 2048;

    /**
     * One lowercase host label of 1 to 63 characters, which cannot start or end with a hyphen.
     */
    private static final String LABEL = "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?";
    /**
     * Each component has at most 9 digits, so Integer.parseInt in numbers can never overflow
     * (999999999 fits in an int).
     */
    private static final Pattern VERSION =
            Pattern.compile("[0-9]{1,9}(\\.[0-9]{1,9}){0,7}");
    private static final Pattern FILE_ID =
            Pattern.compile("[a-z0-9._-]+(/[a-z0-9._-]+)*");
    private static final Pattern DATE =
            Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})");
    /**
     * The host needs at least two labels. Group 1 is the host, group 2 the optional port digits,
     * then an optional path and an optional query. Fragments and userinfo are not matched.
     */
    private static final Pattern URL = Pattern.compile("https://("
            + LABEL + "(?:\\." + LABEL + ")+)(?::([0-9]{1,5}))?"
            + "(/[A-Za-z0-9\\-._~!$&'()*+,;=:@/%]*)?"
            + "(\\?[A-Za-z0-9\\-._~!$&'()*+,;=:@/?%]*)?");
    /**
     * Finds a percent sign that is not followed by two hex digits, such as a trailing "%" or
     * "%G1".
     */
    private static final Pattern BAD_ESCAPE = Pattern.compile("%(?![0-9A-Fa-f]{2})");
    private static final List<String> UPDATE_KEYS = Values.list("url");
    private static final List<String> CHANGE_KEYS = Values.list(
            "version", "date", "text", "added", "fixed", "removed", "renamed");
    private static final int[] DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private UpdateKeys() {
    }

    /** A dotted version: 1 to 8 components of 1 to 9 digits each. */
    static boolean isVersion(String s) {
        return s != null && VERSION.matcher(s).matches();
    }

    private static int[] numbers(String v) {
        List<String> parts = Py.split(v, '.');
        int[] out = new int[parts.size()];
        for (int i = 0; i < out.length; i++) {
            // Safe here only because callers pass strings that already matched VERSION.
            out[i] = Integer.parseInt(parts.get(i));
        }
        return out;
    }

    /** -1, 0 or 1; missing components count as zero. */
    static int compare(String a, String b) {
        if (!isVersion(a) || !isVersion(b)) {
            throw new IllegalArgumentException("not a version");
        }
        int[] x = numbers(a);
        int[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = i < x.length ? x[i] : 0;
            int d = i < y.length ? y[i] : 0;
            if (c != d) {
                return c < d ? -1 : 1;
            }
        }
        return 0;
    }

    /** True when candidate is strictly newer than current. */
    static boolean above(String candidate, String current) {
        if (!isVersion(candidate)) {
            return false;
        }
        // An invalid current version never blocks a valid candidate, so any valid candidate counts
        // as newer than a missing or malformed current.
        return !isVersion(current) || compare(candidate, current) > 0;
    }

    /** A slash-separated file-id. Dot segments are rejected. */
    static boolean isFileId(String id) {
        // The regex allows "." and ".." as segments, which is why the loop below has to reject
        // them separately.
        if (id == null || id.isEmpty() || id.length() > MAX_ID
                || !FILE_ID.matcher(id).matches()) {
            return false;
        }
        for (String part : Py.split(id, '/')) {
            if (part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /** The https URL's host, or null when the URL is not allowed. */
    static String urlHost(String url) {
        // The length cap is applied before running the regex on the string.
        if (url == null || url.length() > MAX_URL) {
            return null;
        }
        Matcher m = URL.matcher(url);
        if (!m.matches() || BAD_ESCAPE.matcher(url).find()) {
            return null;
        }
        String host = m.group(1);
        String label = host.substring(host.lastIndexOf('.') + 1);
        if (digits(label)) {
            return null;
        }
        // The port regex allows 0 to 99999 in up to 5 digits, so parsing cannot overflow. This
        // check limits it to 1..65535, and ":0" is rejected.
        if (m.group(2) != null
                && (Integer.parseInt(m.group(2)) < 1
                        || Integer.parseInt(m.group(2)) > 65535)) {
            return null;
        }
        return host;
    }

    private static boolean digits(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** A real calendar day in YYYY-MM-DD form. */
    static boolean isDate(String s) {
        // Py.match returns null here when s does not fit the pattern.
        Matcher m = Py.match(DATE, s);
        if (m == null) {
            return false;
        }
        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2));
        int day = Integer.parseInt(m.group(3));
        if (month < 1 || month > 12) {
            return false;
        }
        // Gregorian rule: a year divisible by 100 but not by 400 is not a leap year, so it gets 28
        // February days.
        boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
        int max = month == 2 && leap ? 29 : DAYS[month - 1];
        return day >= 1 && day <= max;
    }

    private static String str(Object v) {
        // Returns null for any non-String value, including a missing key.
        return v instanceof String ? (String) v : null;
    }

    /**
     * Parse the signers key. Returns an empty list (recorded in reasons) when invalid.
     */
    static List<byte[]> readSigners(Map<String, Object> top, List<String> reasons) {
        // When the signers key is absent, the result is an empty list and nothing is added to
        // reasons.
        List<byte[]> result = new ArrayList<>();
        if (top.containsKey("signers")) {
            Object raw = top.get("signers");
            boolean ok = raw instanceof List;
            if (ok) {
                for (Object item : (List<?>) raw) {
                    byte[] key;
                    try {
                        // A non-String item becomes an empty array, and an undecodable string does
                        // too. Both then fail the 32-byte length check.
                        key = item instanceof String
                                ? Base64.getDecoder().decode((String) item)
                                : new byte[0];
                    } catch (IllegalArgumentException e) {
                        key = new byte[0];
                    }
                    // Re-encoding requires canonical padded Base64: a 32-byte key is exactly 44
                    // characters, and other spellings of the same bytes are rejected. A duplicate
                    // key also makes the whole list invalid.
                    if (key.length != 32
                            || !Base64.getEncoder().encodeToString(key).equals(item)
                            || holds(result, key)) {
                        ok = false;
                        break;
                    }
                    result.add(key);
                }
            }
            if (!ok) {
                reasons.add("signers");
                // One bad entry discards all keys accepted so far, and a single "signers" tag is
                // recorded.
                return new ArrayList<>();
            }
        }
        return result;
    }

    /**
     * Compares contents with Arrays.equals, because byte arrays use identity equality.
     */
    private static boolean holds(List<byte[]> keys, byte[] key) {
        for (byte[] k : keys) {
            if (Arrays.equals(k, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result of readKeys. id and update stay null unless they validate, and changes stays empty
     * unless the changes list is accepted.
     */
    static final class Keys {
        String id;
        Update update;
        List<Release> changes = new ArrayList<>();
    }

    /**
     * Validator for names that appear in change entries. release casts a value to String after it
     * passes, so it should accept only Strings.
     */
    interface Name {
        boolean ok(Object o);
    }

    /**
     * Reads the id, update and changes keys; changeId checks the names listed
     * in each change entry. Problems are recorded in reasons.
     */
    static Keys readKeys(Map<String, Object> top, List<String> reasons, Name changeId) {
        Keys result = new Keys();
        if (top.containsKey("id")) {
            // An invalid id is not stored, so a later update entry is also rejected for lacking an
            // id.
            if (isFileId(str(top.get("id")))) {
                result.id = str(top.get("id"));
            } else {
                reasons.add("id");
            }
        }
        String version = str(top.get("file_version"));
        boolean versionOk = isVersion(version);
        if (top.containsKey("update")) {
            Object up = top.get("update");
            String host = null;
            if (up instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) up;
                // Unknown keys are reported but do not make the update entry invalid by
                // themselves.
                for (String key : (Set<String>) map.keySet()) {
                    if (!UPDATE_KEYS.contains(key)) {
                        reasons.add("unknown-key:update." + key);
                    }
                }
                host = urlHost(str(map.get("url")));
            }
            // A non-map update, a missing or disallowed url, a missing valid id, or an invalid
            // file_version each add a single "update" tag.
            if (host == null || result.id == null || !versionOk) {
                reasons.add("update");
            } else {
                result.update = new Update(str(((Map<?, ?>) up).get("url")), host);
            }
        }
        if (top.containsKey("changes")) {
            Object log = top.get("changes");
            boolean logOk = log instanceof List;
            if (logOk) {
                for (Object entry : (List<?>) log) {
                    logOk &= entry instanceof Map;
                }
                // A non-empty list needs a valid file_version, because release compares every
                // entry against it. An empty list is accepted without one.
                logOk &= ((List<?>) log).isEmpty() || versionOk;
            }
            if (!logOk) {
                reasons.add("changes");
                // Any structural failure drops the whole list, leaving changes empty.
                return result;
            }
            List<?> entries = (List<?>) log;
            List<Release> releases = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                Map<?, ?> entry = (Map<?, ?>) entries.get(i);
                for (String key : (Set<String>) entry.keySet()) {
                    if (!CHANGE_KEYS.contains(key)) {
                        reasons.add("unknown-key:changes." + key);
                    }
                }
                Release release = release(entry, version, releases, changeId);
                if (release == null) {
                    Object v = entry.get("version");
                    // The tag names the entry's version string when it has one, otherwise its
                    // 1-based position. For example, an invalid third entry with no version gives
                    // "changes:3".
                    reasons.add("changes:"
                            + (v instanceof String ? (String) v : String.valueOf(i + 1)));
                } else {
                    releases.add(release);
                }
            }
            // Sorts newest first by swapping the arguments to compare.
            Collections.sort(releases, new Comparator<Release>() {
                @Override
                public int compare(Release a, Release b) {
                    return UpdateKeys.compare(b.version(), a.version());
                }
            });
            result.changes = releases;
        }
        return result;
    }

    /**
     * Returns null when the entry is rejected. current is a valid version here, which readKeys
     * guarantees before calling.
     */
    private static Release release(Map<?, ?> entry, String current,
            List<Release> earlier, Name changeId) {
        String v = str(entry.get("version"));
        // An entry may not claim a version newer than the file's own version.
        if (!isVersion(v) || compare(v, current) > 0) {
            return null;
        }
        for (Release e : earlier) {
            // Numeric equality is used, so "1.0" after an accepted "1.0.0" counts as a duplicate.
            if (compare(v, e.version()) == 0) {
                return null;
            }
        }
        String date = null;
        if (entry.containsKey("date")) {
            if (!isDate(str(entry.get("date")))) {
                return null;
            }
            date = str(entry.get("date"));
        }
        String text = null;
        if (entry.containsKey("text")) {
            if (!(entry.get("text") instanceof String)) {
                return null;
            }
            text = str(entry.get("text"));
        }
        List<List<String>> names = new ArrayList<>();
        // Each list is kept in order added, fixed, removed, and an absent key contributes an empty
        // list.
        for (String key : new String[] {"added", "fixed", "removed"}) {
            List<String> names2 = new ArrayList<>();
            if (entry.containsKey(key)) {
                names2 = names(entry.get(key), changeId);
                if (names2 == null) {
                    return null;
                }
            }
            names.add(names2);
        }
        Set<String> flat = new HashSet<>();
        int total = 0;
        for (List<String> part : names) {
            flat.addAll(part);
            total += part.size();
        }
        // The set being smaller than the total means a name appears in more than one of added,
        // fixed and removed. For example, x in both added and fixed gives a set of 1 and a total
        // of 2.
        if (flat.size() != total) {
            return null;
        }
        List<String> removed = names.get(2);
        Map<String, String> renamed = new LinkedHashMap<>();
        if (entry.containsKey("renamed")) {
            Object raw = entry.get("renamed");
            if (!(raw instanceof Map)) {
                return null;
            }
            for (Map.Entry<?, ?> mapping : ((Map<?, ?>) raw).entrySet()) {
                if (!(changeId.ok(mapping.getKey()) && changeId.ok(mapping.getValue()))) {
                    return null;
                }
                renamed.put((String) mapping.getKey(), (String) mapping.getValue());
            }
            // Two old names may not map to the same new name.
            if (new HashSet<>(renamed.values()).size() != renamed.size()) {
                return null;
            }
            for (String old : renamed.keySet()) {
                // A name cannot be both renamed and removed in the same entry.
                if (removed.contains(old)) {
                    return null;
                }
            }
        }
        return new Release(v, date, text, names.get(0), names.get(1), removed, renamed);
    }

    private static List<String> names(Object raw, Name changeId) {
        if (!(raw instanceof List)) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (Object o : (List<?>) raw) {
            if (!changeId.ok(o)) {
                return null;
            }
            result.add((String) o);
        }
        // A repeated name inside one list rejects the list, and the caller then rejects the whole
        // entry.
        return new HashSet<>(result).size() == result.size() ? result : null;
    }

    /**
     * Name check that defers to Py.matches against Values.ID.
     */
    static final Name CHEAT_ID = new Name() {
        @Override
        public boolean ok(Object o) {
            return Py.matches(Values.ID, o);
        }
    };
}
