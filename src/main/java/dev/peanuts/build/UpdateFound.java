package dev.peanuts.build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * What can be taken in along with a dump: an update newer than the installed game holds, and
 * add-on packs it does not hold yet. Also words the offer.
 */
public final class UpdateFound {

    /**
     * Kinds compared against Part.kind; a part of any other kind is neither an update nor an
     * add-on here and is ignored by of().
     */
    public static final int DLC = 2;
    public static final int UPDATE = 1;

    private UpdateFound() {}

    /** One part of a package. */
    public static final class Part {
        final int kind;
        final String titleId;
        final long version;
        final boolean inside;
        public Part(int kind, String titleId, long version, boolean inside) {
            this.kind = kind;
            // Upper-casing lets the same id in either case match when add-ons are compared; a null
            // id becomes empty, and of() then skips it as an add-on.
            this.titleId = titleId == null ? "" : titleId.toUpperCase(Locale.ROOT);
            this.version = version;
            this.inside = inside;
        }
    }

    /** What can be taken in. */
    public static final class Found {
        /** The newest update version offered; 0 when no new update. */
        public final long update;
        /** The title ids of new add-on packs, in order of title id. */
        public final List<String> dlcs;
        Found(long update, List<String> dlcs) { this.update = update; this.dlcs = dlcs; }

        /** Tells one offer from another: the update version, then the add-ons by their title ids. */
        public String key() { return update + "|" + String.join(",", dlcs); }
    }

    /** What the parts offer beyond the installed file, or null when there is nothing to take in. */
    public static Found of(Collection<Part> parts, Collection<Long> updateVersions) {
        // what the installed file already holds: its newest update and its add-on titles
        TreeSet<String> inside = new TreeSet<>();
        // -1 means no update is inside. Below, Math.max(held, 0) then lets any positive version
        // count as newer.
        long held = -1;
        for (Part p : parts) if (p.inside) {
            if (p.kind == UPDATE) held = Math.max(held, p.version);
            else if (p.kind == DLC) inside.add(p.titleId);
        }
        // the newest update outside it that is newer and among the given versions
        long update = 0;
        for (Part p : parts) {
            if (p.inside || p.kind != UPDATE) continue;
            // An outside update must be newer than the held one and also listed in updateVersions.
            // With held 3 and outside parts 5 and 7 but only 5 listed, 5 is offered.
            if (p.version > Math.max(held, 0) && updateVersions.contains(p.version))
                update = Math.max(update, p.version);
        }
        // and the add-on packs not in it yet
        TreeSet<String> dlcs = new TreeSet<>();
        for (Part p : parts) {
            if (p.inside || p.kind != DLC) continue;
            // The TreeSet drops duplicate ids and keeps them in id order, so key() stays the same
            // for the same offer.
            if (p.titleId.isEmpty() || inside.contains(p.titleId)) continue;
            dlcs.add(p.titleId);
        }
        // Found is never made with no update and no add-ons, which what() depends on: cap("")
        // would throw.
        if (update == 0 && dlcs.isEmpty()) return null;
        return new Found(update, new ArrayList<>(dlcs));
    }

    /** Whether [ticked] is what was offered: the found update, or [source] when no update was found. */
    public static boolean takesWhatItNamed(Found found, long source, long ticked) {
        // A ticked value of 0 never matches, even when no update was found and source is 0.
        return found != null && ticked != 0
                && ticked == (found.update > 0 ? found.update : source);
    }

    /** The title of the offer. */
    public static String what(Found f, String gameName) {
        String dlc = f.dlcs.isEmpty() ? "" : f.dlcs.size() == 1 ? "1 add-on" : f.dlcs.size() + " add-ons";
        if (f.update > 0) return "Update " + gameName + (!dlc.isEmpty() ? " and " + dlc : "") + " found";
        return (f.dlcs.size() == 1 ? "An add-on" : cap(dlc)) + " found";
    }

    /** The text that asks to take the offer in. */
    public static String ask(Found f, String here) {
        boolean both = (f.update > 0 && !f.dlcs.isEmpty()) || f.dlcs.size() > 1;
        // "It is" only for exactly one thing: an update alone, or a single add-on alone. An update
        // with one add-on, or two add-ons, gives "They are".
        return ((f.update <= 0 || f.dlcs.isEmpty()) && (f.update > 0 || f.dlcs.size() == 1) ? "It is" : "They are")
                + " beside the game file of " + here + ", which does not hold " + (both ? "them" : "it") + " yet. Build takes "
                + (both ? "them" : "it") + " in with Import again. What did not change since the last build is kept from before,"
                + " so it is much quicker than a first build. Your saves stay.";
    }

    private static String cap(String s) { return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1); }
}
