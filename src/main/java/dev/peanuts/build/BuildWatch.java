package dev.peanuts.build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Decides from /proc readings and timestamps whether a running packer is still doing anything. Kept free of Android so a test can reach it.
 */
final class BuildWatch {
    /** How long a packer that is not running may stay quiet before it is called stalled. */
    static final long STALL_MS = 600_000L;
    /** How long a running packer may stay quiet, with its CPU clock idle, before it is called hung. */
    static final long HANG_MS = 1_800_000L;
    /** How long a running packer may stay quiet before it is called hung even though its CPU clock still climbs. */
    static final long BUSY_HANG_MS = 10_800_000L;
    /**
     * Example: the test minimum of 10 s gives 60 s. Any threshold at or above HANG_MS gives the
     * fixed BUSY_HANG_MS of three hours, even a threshold longer than that.
     */
    static long busyMs(long hangMs) {
        return hangMs >= HANG_MS ? BUSY_HANG_MS : 6 * hangMs;
    }
    static final String TEST_FILE = "test-hang-seconds";
    /** Name prefix of the import's thread. */
    static final String IMPORT_THREAD = "peanuts-import";
    /** Once the import has been cancelled, how long it is given to come to an end. */
    static final long GIVE_UP_MS = 120_000L;
    /**
     * Watches an import from another thread. Once no progress has been heard for {@code hangMs} the import is marked hung and cancelled, and if nothing is heard for
     * {@code giveUpMs} after that, it is given up on.
     */
    static final class ImportWatch implements Runnable {
        private final LongSupplier clock;
        private final AtomicBoolean hung = new AtomicBoolean();
        private final AtomicLong heard;
        private final long hangMs, giveUpMs;
        private final Runnable cancel, giveUp;
        private boolean done, givenUp;
        ImportWatch(LongSupplier clock, long hangMs, long giveUpMs, Runnable cancel, Runnable giveUp) {
            this.clock = clock;
            this.hangMs = hangMs;
            this.giveUpMs = giveUpMs;
            this.cancel = cancel;
            this.giveUp = giveUp;
            // The first hangMs is counted from when the watch is built, not from the first
            // progress report.
            heard = new AtomicLong(clock.getAsLong());
        }
        /** Called whenever the import reports progress. */
        void heard() { heard.set(clock.getAsLong()); }
        boolean hung() { return hung.get(); }
        /** Stops the watch. True unless the watch had already given up on the import. */
        synchronized boolean done() { done = true; notifyAll(); return !givenUp; }
        @Override
        public void run() {
            // The watch polls four times per the shorter limit, held between 10 ms and 15 s. With
            // HANG_MS and GIVE_UP_MS, 120,000 / 4 = 30,000, which is capped to 15,000 ms.
            long spanMs = Math.max(10, Math.min(15_000, Math.min(hangMs, giveUpMs) / 4));
            // Zero means the cancel has not been fired yet.
            long shotAt = 0L;
            for(;;) {
                long now = clock.getAsLong();
                // First cancel a silent import, then give up if it stays silent after the cancel.
                if(shotAt == 0L && now - heard.get() > hangMs) {
                    hung.set(true);
                    cancel.run();
                    shotAt = now;
                } else if(shotAt > 0L && now - Math.max(shotAt, heard.get()) > giveUpMs) {
                    // The flag is checked and set under the lock so that done() and the give-up
                    // cannot both win. Once givenUp is set, done() returns false.
                    synchronized(this) { if(done) return; givenUp = true; }
                    giveUp.run();
                    return;
                }
                synchronized(this) {
                    if(done) return;
                    // wait releases the lock, so done() can get in and its notifyAll ends the wait
                    // early. An interrupt ends the watch without giving up.
                    try { wait(spanMs); } catch(InterruptedException e) { return; }
                    // This is checked again so that a done() during the wait stops the loop before
                    // the clocks are checked again.
                    if(done) return;
                }
            }
        }
    }
    /** How soon after the packer was seen gone a change may still be counted against that exit. */
    static final long GONE_GRACE_MS = 15_000L;
    /** How long after the packer was seen gone it is called gone. */
    static final long PACKER_BACK_MS = 300_000L;
    static final int NONE = 0, GONE = 1, HANG = 2, LOW_MEMORY = 3;
    static final int CRASH = 4, ANR = 6;
    static final int CRASH_NATIVE = 5;

    /** The share of the elapsed time the packer's CPU time has to exceed for a reading to count as busy. */
    static final double IDLE_SHARE = 0.01;
    private BuildWatch() {}
    /** A user-supplied hang threshold in seconds, used only when {@code test} is set and it is at least ten; otherwise {@link #HANG_MS}. */
    static long hangMs(boolean test, String seconds) {
        // The override applies only in test mode. A null, unparsable or under-10 value falls back
        // to HANG_MS. Example: " 45 " gives 45,000.
        if(test && seconds != null) {
            try {
                long s = Long.parseLong(seconds.trim());
                if(s >= 10) return s * 1000L;
            } catch(NumberFormatException ignore) {}
        }
        return HANG_MS;
    }
    /**
     * Pauses the packer. With {@code force}, it is then killed, waited on for up to {@code grace} while it is not gone, and paused again.
     */
    static void end(Packer packer, boolean force, LongSupplier now, long grace, Runnable wait) {
        // The pause always happens, and without force it is the only step.
        packer.pause();
        if(!force)
            return;
        packer.kill();
        // The deadline is taken once, after the kill. With a grace of zero or less the loop body
        // never runs.
        long stop = now.getAsLong() + grace;
        while(!packer.gone() && now.getAsLong() < stop)
            wait.run();
        // This runs whether the packer went or the deadline passed.
        packer.pause();
    }

    /**
     * SIGNALED equals HANG and STALL equals LOW_MEMORY, so a switch on these codes cannot tell
     * those pairs apart.
     */
    static final int SIGNALED = 2, STALL = 3;

    interface Packer {
        boolean gone();
        void kill();
        void pause();
    }

    /**
     * Every pid whose command line is {@code $0}, and every descendant of one, read from the procfs at {@code proc}.
     */
    static List<Integer> pids(File proc, String $0) {
        List<Integer> out = new ArrayList<>();
        // This is null when proc is not a readable directory, and then no pids are found.
        String[] ids = proc.list();
        if(ids == null)
            return out;
        Map<Integer, List<Integer>> children = new HashMap<>();
        for(String id : ids) {
            // Only entries starting with a digit can be processes; names such as self are skipped
            // here.
            if(id.isEmpty() || id.charAt(0) < '0' || id.charAt(0) > '9')
                continue;
            int pid;
            try {
                // A leading digit is not enough: "1x", or a number past int range, fails here.
                pid = Integer.parseInt(id);
            } catch(NumberFormatException ignore) {
                continue;
            }
            // Only the first argument is compared, and an unreadable cmdline reads as an empty
            // string.
            if($0.equals(cmdline(new File(proc, id + "/cmdline"))))
                out.add(pid);
            // Parents are recorded for every process, matching or not, so descendants are found
            // whatever their command line.
            Stat st = Stat.read(new File(proc, id + "/stat"));
            if(st != null)
                children.computeIfAbsent(st.parent, k -> new ArrayList<>()).add(pid);
        }
        // seen keeps a pid that is both a match and a child of a match from being listed twice.
        Set<Integer> seen = new HashSet<>(out);
        // out grows while it is walked, so descendants at any depth are added.
        for(int i = 0; i < out.size(); i++) {
            List<Integer> cs = children.get(out.get(i));
            if(cs != null)
                for(int c : cs)
                    if(seen.add(c))
                        out.add(c);
        }
        return out;
    }

    /** {@link #pids} with each pid's starttime, for {@link #anyLeft} to compare with later. */
    static Map<Integer, Long> running(File proc, String $0) {
        Map<Integer, Long> out = new LinkedHashMap<>();
        for(int pid : pids(proc, $0)) {
            long at = started(proc, pid);
            // A pid that exited or turned zombie since the listing is left out.
            if(at >= 0)
                out.put(pid, at);
        }
        return out;
    }

    /** True if any recorded pid still belongs to the process that had it, judged by its starttime. */
    static boolean anyLeft(File proc, Map<Integer, Long> recorded) {
        for(Map.Entry<Integer, Long> p : recorded.entrySet())
            if(started(proc, p.getKey()) == p.getValue())
                return true;
        return false;
    }

    /** The pid's starttime, or -1 for one that is gone or a zombie. */
    static long started(File proc, int pid) {
        Stat st = Stat.read(new File(proc, pid + "/stat"));
        // 'Z' is a zombie and 'X' a dead task, and both count as gone.
        return st == null || st.state == 'Z' || st.state == 'X' ? -1 : st.start;
    }

    /** The first argument of a cmdline file, or empty if it cannot be read. */
    private static String cmdline(File file) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            int end = 0;
            // The scan stops at the first NUL, which ends the first argument.
            while(end < data.length && data[end] != 0)
                end++;
            return new String(data, 0, end, StandardCharsets.UTF_8);
        } catch(IOException | RuntimeException e) {
            return "";
        }
    }

    /**
     * The CPU ticks of every process {@link #pids} finds, summed, or -1 if none could be read.
     */
    static long cpuTicks(File proc, String $0) {
        boolean any = false;
        long sum = 0;
        for(int pid : pids(proc, $0)) {
            long t = statTicks(new File(proc, pid + "/stat"));
            if(t >= 0) {
                sum += t;
                any = true;
            }
        }
        // -1 tells "nothing readable" apart from a real sum of zero.
        return any ? sum : -1;
    }

    /** The CPU ticks in a stat file, or -1 if it cannot be read. */
    static long statTicks(File stat) {
        Stat s = Stat.read(stat);
        return s == null ? -1 : s.ticks;
    }

    /** The fields read out of a {@code /proc/&lt;pid&gt;/stat} line. */
    private static final class Stat {
        final char state;
        final int parent;
        final long ticks, start;
        private Stat(char state, int parent, long ticks, long start) {
            this.state = state;
            this.parent = parent;
            this.ticks = ticks;
            this.start = start;
        }
        /** Null for a file that is gone or malformed. comm may contain anything, so the fields are counted from the last ')': state is index 0, the parent 1, utime, stime, cutime and cstime 11..14 and starttime 19. */
        static Stat read(File file) {
            try {
                String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                int c = s.lastIndexOf(')');
                if(c < 0)
                    return null;
                String[] f = s.substring(c + 1).trim().split("\\s+");
                // Reading index 19 needs at least 20 fields.
                if(f.length < 20 || f[0].isEmpty())
                    return null;
                // cutime and cstime add the time of children already waited for. A field that does
                // not parse throws, which gives null.
                return new Stat(f[0].charAt(0), Integer.parseInt(f[1]), Long.parseLong(f[ 11 ]) + Long.parseLong(f[ 12 ]) + Long.parseLong(f[ 13 ]) + Long.parseLong(f[ 14 ]), Long.parseLong(f[ 19 ]));
            } catch(IOException | RuntimeException e) {
                return null;
            }
        }
    }

    /** What happened to the packer, in words for the user. */
    static String endWords(int why) {
        switch(why) {
            case SIGNALED: return "it was ended";
            case STALL: return "the phone ran out of memory";
            case CRASH:
            case CRASH_NATIVE: return "it crashed";
            case ANR: return "it stopped responding";
            default: return "";
        }
    }

    /** True if any of the lines says the storage is full. */
    static boolean full(String... lines) {
        // Null lines are skipped, and the match is case-sensitive.
        for(String l : lines)
            if(l != null && (l.contains("No space left") || l.contains("ENOSPC") || l.contains("The storage is full")))
                return true;
        return false;
    }

    /** True for a native crash of an import on the import's own thread, or on an unknown thread. */
    static boolean stopsAtOnce(int why, String kind, String worker) {
        // A null worker counts as the import's own thread.
        return why == CRASH_NATIVE && "import".equals(kind) && (worker == null || worker.startsWith(IMPORT_THREAD));
    }

    /** The crashing thread's name out of a crash report read from {@code in}. Null if the report is longer than {@code cap} bytes, cannot be read, or names no such thread. */
    static String crashThread(InputStream in, int cap) {
        if(in == null)
            return null;
        // The stream is closed here on every path, including a null return.
        try(InputStream ip = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[ 64 * 1024 ];
            // The loop stops at end of stream, or on a read of zero bytes.
            for(int n; (n = ip.read(buf)) > 0; ) {
                // The cap is checked before writing, so no more than cap bytes are held. A report
                // of exactly cap bytes is accepted.
                if(out.size() + n > cap)
                    return null;
                out.write(buf, 0, n);
            }
            return crashThread(out.toByteArray());
        } catch(IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The crashing thread's name out of a crash report in protobuf form. Field 6 is the crashed thread's id; each field 16 is a thread with its id in field 1 and a nested
     * message in field 2 that holds a fallback id in field 1 and the name in field 2.
     */
    static String crashThread(byte[] data) {
        try {
            Proto r = new Proto(data, 0, data.length);
            Map<Long, String> names = new HashMap<>();
            long crashed = -1;
            while(r.more()) {
                long key = r.varint();
                // Each key is field << 3 | wire type. For example, 0x30 is field 6 with wire type
                // 0, the crashed thread's id.
                int field = (int) (key >>> 3), wire = (int) (key & 7);
                if(field == 6 && wire == 0) {
                    // A repeated field 6 keeps the last value.
                    crashed = r.varint();
                } else if(field == 16 && wire == 2) {
                    Proto v = r.sub();
                    long id = -1;
                    String name = null;
                    while(v.more()) {
                        key = v.varint();
                        field = (int) (key >>> 3);
                        wire = (int) (key & 7);
                        if(field == 1 && wire == 0)
                            id = v.varint();
                        else if(field == 2 && wire == 2) {
                            Proto e = v.sub();
                            while(e.more()) {
                                key = e.varint();
                                field = (int) (key >>> 3);
                                wire = (int) (key & 7);
                                if(field == 1 && wire == 0) {
                                    long sig = e.varint();
                                    // The fallback fills the id only when none was seen yet. A
                                    // field 1 of the thread that comes later still overwrites it.
                                    if(id < 0)
                                        id = sig;
                                } else if(field == 2 && wire == 2)
                                    name = e.string();
                                else
                                    e.skip(wire);
                            }
                        } else
                            v.skip(wire);
                    }
                    // A thread without both an id and a name is dropped, and a repeated id keeps
                    // the last name.
                    if(id >= 0 && name != null)
                        names.put(id, name);
                } else
                    r.skip(wire);
            }
            // The result is null if no crashed id came or no thread carries it.
            return crashed < 0 ? null : names.get(crashed);
        } catch(RuntimeException e) {
            return null;
        }
    }

    /** A minimal protobuf reader over a slice of a byte array. Throws IllegalArgumentException on malformed input. */
    private static final class Proto {
        private final byte[] buf;
        private int pos;
        private final int end;
        Proto(byte[] buf, int pos, int end) {
            this.buf = buf;
            this.pos = pos;
            this.end = end;
        }
        boolean more() { return pos < end; }
        long varint() {
            long v = 0;
            // A varint takes at most ten bytes, for shifts 0 through 63 in steps of 7. Bits past
            // the 64th are dropped.
            for(int shift = 0; shift < 64; shift += 7) {
                need(1);
                byte x = buf[pos++];
                v |= (long) (x & 0x7f) << shift;
                // A clear high bit ends the varint.
                if((x & 0xff) < 128)
                    return v;
            }
            throw new IllegalArgumentException("a varint longer than 10 bytes");
        }
        /** A length prefix, checked against what is left. */
        private int len() {
            long n = varint();
            // A negative n comes from a varint past Long.MAX_VALUE. Bounding n by what is left
            // also keeps the int cast exact.
            if(n < 0 || n > end - pos)
                throw new IllegalArgumentException("a length past the end");
            return (int) n;
        }
        Proto sub() {
            int len = len();
            // The sub-reader shares the array but stops at the message's end, so nested reads
            // cannot run into the parent's data.
            Proto p = new Proto(buf, pos, pos + len);
            pos += len;
            return p;
        }
        String string() {
            int len = len();
            String s = new String(buf, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }
        /**
         * Wire 1 is eight fixed bytes, 5 is four and 2 is a length-prefixed run. Groups (3, 4) and
         * unknown types are rejected.
         */
        void skip(int wire) {
            switch(wire) {
                case 0: varint(); return;
                case 1: need(8); pos += 8; return;
                case 2: pos += len(); return;
                case 5: need(4); pos += 4; return;
                default: throw new IllegalArgumentException("wire type " + wire);
            }
        }
        private void need(int n) {
            if(end - pos < n)
                throw new IllegalArgumentException("cut short");
        }
    }

    /**
     * The judgement only: from when the packer last changed anything and when its CPU clock last moved, says whether it is gone, hung or stalled.
     */
    static final class Watch {
        final long hangMs, busyMs, backMs, stallMs;
        /**
         * This is -1 until the first usable reading sets the baseline.
         */
        private long cpuTicks = -1;
        private long cpuReadAt, cpuAt, changedAt;
        /** Starts every clock at {@code now}. */
        Watch(long now, long hangMs, long busyMs, long backMs, long stallMs) {
            this.hangMs = hangMs;
            this.busyMs = busyMs;
            this.backMs = backMs;
            this.stallMs = stallMs;
            // Nothing can be judged hung, gone or stalled until the thresholds have passed since
            // construction.
            cpuReadAt = cpuAt = changedAt = now;
        }
        Watch(long now, long hangMs) {
            this(now, hangMs, busyMs(hangMs), PACKER_BACK_MS, STALL_MS);
        }
        /**
         * Something arrived that proves the packer was running at {@code now}. This refreshes the CPU watch as well.
         */
        void changed(long now) {
            // max keeps a late, older timestamp from moving the clocks back. verdict compares
            // changedAt with gone + GONE_GRACE_MS, so a change more than 15 s after the exit keeps
            // the packer from being called GONE.
            changedAt = Math.max(changedAt, now);
            cpuAt = Math.max(cpuAt, now);
        }

        /** A pause counts as a change only if the packer started it. */
        void paused(long now, boolean byPacker) {
            if(byPacker)
                changed(now);
        }

        /** True once the CPU clock is due to be read again. */
        boolean cpuDue(long now) {
            // The interval is a quarter of hangMs, at most 15 s. HANG_MS gives 15,000 ms and a 10
            // s test threshold gives 2,500 ms.
            return now - cpuReadAt >= Math.min(15_000, hangMs / 4);
        }

        /**
         * Takes a reading of the CPU clock. If the ticks since the last reading exceed {@link #IDLE_SHARE} of the elapsed time, the packer counts as busy now.
         */
        void cpu(long now, long ticks, long ticksPerSecond) {
            long dt = now - cpuReadAt;
            // This moves even when the reading is unusable, so the next elapsed time counts from
            // this attempt.
            cpuReadAt = now;
            // A failed read (-1) or unchanged ticks leaves the baseline as it is and does not
            // count as busy.
            if(ticks >= 0 && ticks != cpuTicks && ticksPerSecond > 0) {
                // The first usable reading only sets the baseline.
                if(cpuTicks < 0) {
                    cpuTicks = ticks;
                    return;
                }
                long delta = ticks - cpuTicks;
                cpuTicks = ticks;
                // Example at 100 ticks per second over 15,000 ms: the bar is 150 ms, so 16 ticks
                // (160 ms) counts as busy and 15 do not. A drop in ticks only resets the baseline.
                if(0 < delta && 0 < dt && delta * 1000.0 / ticksPerSecond > dt * IDLE_SHARE)
                    cpuAt = now;
            }
        }

        /**
         * {@code gone} is either 0 or when the packer was seen exiting. {@code running} is whether it is alive now.
         */
        int verdict(long now, boolean running, long gone) {
            // Gone, with nothing changed since shortly after it went, for longer than backMs.
            if(gone > 0 && !running && changedAt <= gone + GONE_GRACE_MS && now - gone > backMs)
                return GONE;
            // Quiet past hangMs, and either its CPU idle as long or quiet past busyMs.
            if(running && now - changedAt > hangMs && (now - cpuAt > hangMs || now - changedAt > busyMs))
                return HANG;
            // This is checked after GONE, so a packer seen exiting is called GONE once backMs has
            // passed, even if it is also quiet past stallMs.
            if(!running && now - changedAt > stallMs)
                return STALL;
            // This is reached, for example, by a running packer quiet for 40 minutes whose CPU
            // clock moved 10 minutes ago. Under the defaults it is not HANG until three hours of
            // quiet.
            return NONE;
        }
        /** How long nothing has changed. */
        long quietMs(long now) { return now - changedAt; }
        /** True if the CPU clock moved within {@code hangMs}. */
        boolean busy(long now) { return now - cpuAt <= hangMs; }
    }
}
