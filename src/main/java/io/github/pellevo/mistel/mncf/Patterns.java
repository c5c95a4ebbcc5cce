package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/**
 * Builds byte patterns that find a target offset in a module uniquely.
 */
final class Patterns {
    private Patterns() {}

    /**
     * Only the code and rodata sections are searched, each clamped to the image length; a section
     * the module lacks adds no range.
     */
    private static List<long[]> searchRanges(CodeModule module) {
        long size = module.image().length;
        List<long[]> ranges = new ArrayList<>();
        for (String section : new String[]{"code", "rodata"}) {
            if (module.hasSection(section)) {
                ranges.add(new long[]{Math.min(module.sectionStart(section), size),
                        Math.min(module.sectionEnd(section), size)});
            }
        }
        return ranges;
    }

    /**
     * Each item is a byte value 0 to 255, or -1 as a wildcard for a byte that moves between builds
     * or is excluded.
     */
    private static int[] items(CodeModule module, int start, int end, Set<Integer> moving) {
        int[] out = new int[end - start];
        byte[] image = module.image();
        for (int i = start; i < end; i++) {
            out[i - start] = (moving.contains(i) || module.excluded(i, 1L)) ? -1 : (image[i] & 0xFF);
        }
        return out;
    }

    private static final class Anchor {
        final long distance;
        final long start;
        final byte[] piece;

        Anchor(long distance, long start, byte[] piece) {
            this.distance = distance;
            this.start = start;
            this.piece = piece;
        }
    }

    /** Every aligned 4-byte piece without wildcards, nearest to the anchor
     * first. */
    private static List<Anchor> anchors(int[] items, long lo, long anchor) {
        // Pieces start at offsets congruent to the anchor mod 4; with lo 100 and anchor 130, i is
        // 2 and pieces start at 102, 106, ..., 130.
        int i = (int) Math.floorMod(anchor - lo, 4L);
        List<Anchor> out = new ArrayList<>();
        for (; i + 4 <= items.length; i += 4) {
            byte[] piece = new byte[4];
            boolean clean = true;
            for (int j = 0; j < 4; j++) {
                int v = items[i + j];
                // One wildcard byte rejects the whole piece, so the -1 cast into piece is never
                // used.
                clean &= v >= 0;
                piece[j] = (byte) v;
            }
            if (clean) out.add(new Anchor(Math.abs(lo + i - anchor), lo + i, piece));
        }
        // Ties in distance go to the lower start, which keeps the order deterministic.
        Collections.sort(out, new Comparator<Anchor>() {
            @Override
            public int compare(Anchor a, Anchor b) {
                int c = Long.compare(a.distance, b.distance);
                return c != 0 ? c : Long.compare(a.start, b.start);
            }
        });
        return out;
    }

    /** Start offsets of every occurrence of the given 4-byte pieces, in the
     * searched ranges, found with one pass over each range. A piece
     * that overflows `limit` occurrences is reported as null. */
    static List<List<Long>> occurrences(byte[] image, List<byte[]> pieces, List<long[]> ranges, final int limit) {
        int count = pieces.size();
        final int[] words = new int[count];
        for (int p = 0; p < count; p++) {
            byte[] piece = pieces.get(p);
            // Little-endian packing, the same order the rolling word in words() uses; bytes 01 02
            // 03 04 give 0x04030201.
            words[p] = (piece[0] & 0xFF) | ((piece[1] & 0xFF) << 8)
                    | ((piece[2] & 0xFF) << 16) | ((piece[3] & 0xFF) << 24);
        }
        List<List<Long>> result = new ArrayList<>();
        final boolean[] full = new boolean[count];
        for (int p = 0; p < count; p++) result.add(new ArrayList<Long>());
        for (long[] range : ranges) {
            final int start = (int) Math.max(0, Math.min(range[0], image.length));
            final int end = (int) Math.max(0, Math.min(range[1], image.length));
            final int span = end - start;
            int parts = parts(span);
            // Ceiling division so the parts cover the whole span; the last part may be shorter.
            final int size = (span + parts - 1) / parts;
            final int[][][] got = new int[parts][][];
            IntStream stream = IntStream.range(0, parts);
            if (parts > 1) stream = stream.parallel();
            stream.forEach(new IntConsumer() {
                @Override
                public void accept(int part) {
                    int part_start = start + part * size;
                    // The extra 3 bytes let a match starting near the end of a part be read whole,
                    // while only starts inside the part are scanned, so no offset is counted
                    // twice.
                    got[part] = words(image, words, part_start,
                            Math.min(end, part_start + size + 3), limit);
                }
            });
            // Parts are merged in order, so offsets stay ascending within each range.
            for (int part = 0; part < parts; part++) {
                for (int p = 0; p < count; p++) {
                    // A null from any part means that part alone passed the limit.
                    if (got[part][p] == null) full[p] = true;
                    for (int at = 0; !full[p] && at < got[part][p].length; at++) {
                        result.get(p).add((long) got[part][p][at]);
                        // Collecting stops once the total passes the limit, so no list grows past
                        // limit + 1.
                        full[p] = result.get(p).size() > limit;
                    }
                }
            }
        }
        // An overflowed piece becomes null even if later ranges held few matches.
        for (int p = 0; p < count; p++) if (full[p]) result.set(p, null);
        return result;
    }

    /** Offsets of every occurrence of any of the given words inside one
     * slice of the image, or null for a word that occurs more than
     * `limit` times. */
    private static int[][] words(byte[] image, int[] words, int start, int end, int limit) {
        int count = words.length;
        int[][] hits = new int[count][16];
        int[] counts = new int[count];
        // Fewer than 4 bytes or no words gives an empty hit list for every word.
        if (end - start < 4 || count <= 0) return grant(hits, counts, count, limit);
        int first = words[0];
        // Missing second and third words repeat the first, which keeps the quick reject below
        // correct.
        int second = count > 1 ? words[1] : first;
        int third = count > 2 ? words[2] : first;
        // the first three bytes sit one byte high; each step shifts in the next byte
        int rolling = ((image[start] & 0xFF) << 8) | ((image[start + 1] & 0xFF) << 16)
                | ((image[start + 2] & 0xFF) << 24);
        for (int i = start; i + 4 <= end; i++) {
            int next = image[i + 3] & 0xFF;
            rolling = (rolling >>> 8) | (next << 24);
            // The quick reject applies only with at most three words; with more, every position is
            // checked in full.
            if (rolling != first && rolling != second && rolling != third && count <= 3) continue;
            for (int p = 0; p < count; p++) {
                if (rolling != words[p]) continue;
                // Recording stops at limit + 1 hits, which is enough for grant to report null.
                if (counts[p] > limit) continue;
                if (counts[p] == hits[p].length) hits[p] = Arrays.copyOf(hits[p], counts[p] * 2);
                hits[p][counts[p]++] = i;
            }
        }
        return grant(hits, counts, count, limit);
    }

    private static int[][] grant(int[][] hits, int[] counts, int count, int limit) {
        int[][] result = new int[count][];
        for (int p = 0; p < count; p++) {
            result[p] = counts[p] > limit ? null : Arrays.copyOf(hits[p], counts[p]);
        }
        return result;
    }

    /**
     * One part per MiB, at least 1 and at most twice the processor count; 40 MiB on 8 processors
     * gives 16 parts.
     */
    static int parts(long bytes) {
        return (int) Math.max(1, Math.min(java.lang.Runtime.getRuntime().availableProcessors() * 2L, bytes / (1024 * 1024)));
    }

    static final class Found {
        final int[] items;
        final long start;
        /** Target offset minus the start of the pattern: zero means the
         * match starts exactly at the target. */
        final long place;

        Found(int[] items, long start, long place) {
            this.items = items;
            this.start = start;
            this.place = place;
        }

        /**
         * Wildcards print as "??", other bytes as two upper-case hex digits.
         */
        String text() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < items.length; i++) {
                if (i > 0) sb.append(' ');
                sb.append(items[i] < 0 ? "??" : String.format("%02X", items[i]));
            }
            return sb.toString();
        }

        Map<String, Object> location(String module) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("module", module);
            out.put("find", text());
            if (place != 0) out.put("offset", place);
            return out;
        }
    }

    /** The pattern around the target, grown until it is as short as possible
     * without also matching anywhere else. */
    static Found make(CodeModule module, long target, int want) {
        String section = module.sectionOf(target);
        // Only targets inside code or rodata can get a pattern.
        if (!"code".equals(section) && !"rodata".equals(section)) return null;
        long start = module.sectionStart(section);
        long end = Math.min(module.sectionEnd(section), module.image().length);
        // In code, a target at or past textSize gets no pattern, and the search stops at textSize.
        if ("code".equals(section) && module.textSize() != null) {
            if (target >= module.textSize()) return null;
            end = Math.min(end, module.textSize());
        }
        byte[] image = module.image();
        // The pattern is built from at most 64 bytes on each side of the target, clamped to the
        // section.
        int lo = (int) Math.max(start, target - 64);
        int hi = (int) Math.min(end, target + 64);
        int[] items = items(module, lo, hi, Arm64.movingBytes(image, lo, hi));
        // At least one byte, at most want, and no more than the bytes left before hi.
        int count = (int) Math.max(1, Math.min(want, hi - target));
        List<long[]> ranges = searchRanges(module);
        // Search with the three pieces nearest to the target.
        List<Anchor> anchors = anchors(items, lo, target);
        List<Anchor> best = anchors.subList(0, Math.min(3, anchors.size()));

        List<byte[]> pieces = new ArrayList<>();
        for (Anchor a : best) pieces.add(a.piece);
        // A piece with more than 200000 occurrences comes back null, and its anchor is skipped.
        List<List<Long>> hits = occurrences(image, pieces, ranges, 200000);
        Found found = null;
        for (int j = 0; j < best.size(); j++) {
            Anchor anchor = best.get(j);
            List<Long> stats = hits.get(j);
            if (stats == null) continue;
            // Every anchor is tried with all three growth orders; a shorter pattern wins, then one
            // whose start is closer to the target.
            for (String dir : new String[]{"forward", "backward", "both"}) {
                Found grown = grow(image, target, count, lo, hi, items,
                        anchor.start, stats, ranges, dir, 64);
                if (grown != null && (found == null || grown.items.length < found.items.length
                        || grown.items.length == found.items.length
                        && Math.abs(grown.place) < Math.abs(found.place))) {
                    found = grown;
                }
            }
        }
        if (found == null) return null;
        // Re-check: the evaluator must find the pattern exactly once, at its start.
        if (!Evaluator.findAll(module.toModuleWithoutId(), found.items, null, 2)
                .equals(Collections.singletonList(found.start))) return null;
        return found;
    }

    private static Found grow(byte[] image, long target, int want, int lo, int hi,
            int[] items, long anchor, List<Long> stats, List<long[]> ranges,
            String dir, int limit) {
        long low = Math.min(target, anchor);
        // When the target is 4-aligned, the window start is aligned down to a multiple of 4.
        if (target % 4 == 0) low -= Math.floorMod(low, 4L);
        long high = Math.max(target + want, anchor + 1);
        // The length is rounded up to a multiple of 4 and capped at hi; low 96 and high 103 give
        // top 104.
        long top = Math.min((long) hi, low + ((high - low + 3) / 4) * 4);
        List<Long> current = null;
        long[] lastWindow = null;
        boolean backout = false;
        int turn = 0;
        while (true) {
            int[] window = slice(items, low - lo, top - lo);
            // A window is tested only if both end bytes are concrete, it contains the anchor and
            // it is at least 4 bytes long.
            if (window.length > 0 && window[0] >= 0 && window[window.length - 1] >= 0 && low <= anchor && anchor < top && top - low >= 4) {
                long offset = anchor - low;
                // Each anchor occurrence minus the anchor's offset in the window is a candidate
                // start for the pattern.
                if (current == null) {
                    current = new ArrayList<>();
                    for (Long s : stats) current.add(s - offset);
                }
                boolean fresh = window.length == top - low;
                int skipFrom = 0;
                int skipTo = 0;
                // Every remaining candidate already matched the previous window, so its bytes are
                // skipped; this holds only if that window was not clamped.
                if (lastWindow != null && fresh) {
                    skipFrom = (int) (lastWindow[0] - low);
                    skipTo = (int) (lastWindow[1] - low);
                }
                List<Long> next = new ArrayList<>();
                for (Long s : current) {
                    if (matches(image, s, window, ranges, skipFrom, skipTo)) next.add(s);
                }
                lastWindow = fresh ? new long[]{low, top} : null;
                current = next;
                // Success needs exactly one candidate left, and it must be the window's own start.
                if (next.size() == 1 && next.get(0) == low) {
                    return new Found(window, low, target - low);
                }
                // This check runs at most once per search.
                if (current.size() > 64 && !backout) {
                    // Too many candidates: if two of them still match the
                    // largest window this search can reach, the pattern can
                    // never become unique.
                    backout = true;
                    long[] outer = lastWindow(low, top, lo, hi, dir, limit, turn);
                    int[] outerWindow = slice(items, outer[0] - lo, outer[1] - lo);
                    if (outerWindow.length == outer[1] - outer[0]) {
                        int others = 0;
                        for (Long s : current) {
                            // The candidate is moved back to where the outer window would start.
                            if (matches(image, s - (low - outer[0]), outerWindow, ranges, 0, 0)) {
                                others++;
                                if (others == 2) return null;
                            }
                        }
                    }
                }
            }
            long before = top - low;
            boolean first = low - 4 >= lo;
            boolean second = top + 4 <= hi;
            // Growth stops at limit bytes or when neither side has room for 4 more, and no pattern
            // is found.
            if (before >= limit || !first && !second) return null;
            // Directions cycle and fall back when a side runs out of room,
            // so the pattern keeps growing as far as the data allows.
            boolean growEnd = second;
            // Forward grows the end while it can, backward grows the start while it can, and both
            // alternates, starting with the end.
            if (!dir.equals("forward")) {
                if (dir.equals("backward")) {
                    growEnd = !first;
                } else {
                    growEnd = second && (turn % 2 == 0 || !first);
                    turn++;
                }
            }
            if (growEnd) {
                top += 4;
            } else {
                // Moving low down by 4 moves each candidate start by the same amount.
                if (current != null) {
                    List<Long> shifted = new ArrayList<>();
                    for (Long s : current) shifted.add(s - 4);
                    current = shifted;
                }
                low -= 4;
            }
        }
    }

    /** The window the growth loop would end with, grown the same way from
     * the given one until the size limit or both bounds are reached. Does
     * not touch the turn-based state of the search. */
    private static long[] lastWindow(long low, long top, int lo, int hi,
            String dir, int limit, int turn) {
        // turn is a copy, so the caller's alternation is unchanged.
        while (top - low < limit && (low - 4 >= lo || top + 4 <= hi)) {
            boolean first = low - 4 >= lo;
            boolean second = top + 4 <= hi;
            boolean growEnd = second;
            if (!dir.equals("forward")) {
                if (dir.equals("backward")) {
                    growEnd = !first;
                } else {
                    growEnd = second && (turn % 2 == 0 || !first);
                    turn++;
                }
            }
            if (growEnd) top += 4; else low -= 4;
        }
        return new long[]{low, top};
    }

    /** Whether the window occurs at `pos` inside one of the ranges; negative
     * items match any byte. Bytes inside the skip range were already checked
     * against the previous, smaller window. */
    private static boolean matches(byte[] image, long pos, int[] window,
            List<long[]> ranges, int skipFrom, int skipTo) {
        int n = window.length;
        boolean inside = false;
        // The whole window must lie inside a single range.
        for (long[] range : ranges) inside |= (range[0] <= pos && pos + n <= range[1]);
        if (!inside || pos < 0 || pos + n > image.length) return false;
        for (int j = 0; j < n; j++) {
            // Jumps from skipFrom straight to skipTo.
            if (j == skipFrom && skipTo > skipFrom) {
                j = skipTo - 1;
                continue;
            }
            if (window[j] < 0) continue;
            if ((image[(int) pos + j] & 0xFF) != window[j]) return false;
        }
        return true;
    }

    // slice of an int array, negative indices from the end or clamped
    private static int[] slice(int[] values, long from, long to) {
        int n = values.length;
        // Negative indices count from the end; all bounds are clamped to the array.
        long start = from < 0 ? Math.max(0, from + n) : Math.min(from, n);
        long end = to < 0 ? Math.max(0, to + n) : Math.min(to, n);
        return end <= start ? new int[0] : Arrays.copyOfRange(values, (int) start, (int) end);
    }
}
