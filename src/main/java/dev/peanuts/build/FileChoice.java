package dev.peanuts.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Which parts of a title go in the rebuilt gamedir: the update version to take and the DLC
 * title ids to leave out.
 */
public final class FileChoice {
  public static final long ANY = -1;           // any update version
  public static final long NONE = 0;           // no update

  public final long update;
  public final List<String> without;           // upper-case

  public FileChoice(long update, Collection<String> without) {
    // Any negative version folds to ANY, so "-5:" parses the same as "-1:".
    this.update = update < 0 ? ANY : update;
    TreeSet<String> w = new TreeSet<>();
    // The TreeSet sorts and drops duplicates, so toString is stable. Null and empty ids are
    // dropped. Upper-casing lets dlc() match ids in any case.
    for (String dlc : without) if (dlc != null && !dlc.isEmpty()) w.add(dlc.toUpperCase(Locale.ROOT));
    this.without = Collections.unmodifiableList(new ArrayList<>(w));
  }

  public static final FileChoice ALL = new FileChoice(ANY, java.util.Collections.emptyList());

  /** Every part included: any update and no DLC left out. */
  public boolean all() { return update == ANY && without.isEmpty(); }

  /**
   * NONE takes no update at all, not even a part whose version is 0. ANY takes every version.
   */
  public boolean update(long version) { return update == ANY || (update != NONE && version == update); }

  public boolean dlc(String titleId) {
    return titleId == null || without.isEmpty() || !without.contains(titleId.toUpperCase(Locale.ROOT));
  }

  @Override public String toString() { return all() ? "all" : update + ":" + String.join(",", without); }

  public static FileChoice parse(String text) {
    // The form is "version:ID,ID". For example, "65536:0100AB,0100CD" keeps update 65536 and
    // leaves out two DLC. "0:" takes no update and leaves out no DLC, because the empty id is
    // dropped. Text with no colon, or a bad number, means ALL.
    int at = text == null ? -1 : text.indexOf(':');
    if (at < 0) return ALL;
    try {
      return new FileChoice(Long.parseLong(text.substring(0, at)), Arrays.asList(text.substring(at + 1).split(",")));
    } catch (NumberFormatException unparseable) { return ALL; }
  }

  /** Whether this choice amounts to taking every part of the given set. */
  public boolean asAll(Collection<Reimport.Part> hand) {
    // An empty hand only counts when the rule itself is all().
    return all() || (!hand.isEmpty() && holds(hand, hand));
  }

  /** Whether the parts in hand are what this rule picks out of the available parts, and no more. */
  public boolean holds(Collection<Reimport.Part> hand, Collection<Reimport.Part> firm) {
    // An empty side, either in hand or available, always holds.
    if (firm.isEmpty() || hand.isEmpty()) return true;
    TreeSet<String> withDlc = new TreeSet<>();
    long always = 0, held = 0;
    for (Reimport.Part part : hand) {
      if (part.kind == 1) always = Math.max(always, part.version);
      else if (part.kind == 2) withDlc.add(part.titleId);
    }
    // held is the newest available update that this rule accepts. It stays 0 under NONE.
    for (Reimport.Part part : firm) if (part.kind == 1 && update(part.version)) held = Math.max(held, part.version);
    for (String dlc : withDlc) if (!dlc(dlc)) return false;
    // Every available DLC not left out must be in hand. Parts with an empty title id are ignored.
    for (Reimport.Part part : firm) if (part.kind == 2 && !part.titleId.isEmpty() && dlc(part.titleId)
        && !withDlc.contains(part.titleId)) return false;
    // With ANY, the hand must have at least the newest available update. Otherwise it must have
    // exactly that version; under NONE this means no update at all.
    return update == ANY ? held <= always : always == held;
  }
}
