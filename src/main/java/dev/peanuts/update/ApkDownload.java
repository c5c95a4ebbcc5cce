package dev.peanuts.update;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Downloads a release APK into a directory, resuming a part file and checking
 * the result against the published SHA-256.
 *
 * <p>The HTTP is behind an interface so that a test can answer, redirect,
 * refuse, run out of space and be asked to stop in front of the file it
 * writes.
 */
public final class ApkDownload {

    private static final int TRIES = 4;

    /**
     * The most redirects followed for one request.
     */
    private static final int REDIRECTS = 5;

    /**
     * The largest file this will take in.
     */
    static final long MAX = 1024L * 1024 * 1024;

    /**
     * Space kept free beyond what the download needs.
     */
    static final long MARGIN = 64L * 1024 * 1024;

    private ApkDownload() {
    }

    /**
     * The release asset to fetch.
     */
    public static final class Want {
        public final String tag;
        public final String name;
        public final String url;
        public final long size;

        public final String sha256;

        public Want(String tag, String name, String url, long size, String sha256) {
            this.tag = tag;
            this.name = name;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * What the host gives back.
     */
    public interface Answer extends Closeable {
        int code();

        String header(String name);

        InputStream body() throws IOException;
    }

    public interface Web {
        /**
         * Asks for the bytes from an offset when it is above zero, with the
         * entity tag as the validator for that range.
         */
        Answer get(String url, long offset, String etag) throws IOException;
    }

    /**
     * The disk, the clock and the network state, as the download sees them.
     */
    public interface Device {
        long free();

        long nowSeconds();

        /**
         * @throws Problem when the network is not fit to download over.
         */
        void network() throws Problem;

        /**
         * Waits between two tries.
         */
        void sleep(long ms) throws InterruptedException;
    }

    /**
     * The file a download is written to.
     */
    static File part(File dir) {
        return new File(dir, "update.part");
    }

    public static File apk(File dir) {
        return new File(dir, "update.apk");
    }

    static File meta(File dir) {
        return new File(dir, "update.tsv");
    }

    /**
     * What was brought down before, or none.
     */
    public static Want kept(File dir) {
        Map<String, String> kv = read(dir);
        try {
            Want w = new Want(
                    kv.get("tag"), kv.get("name"), kv.get("url"),
                    Long.parseLong(kv.get("size")), kv.get("sha256"));
            if (w.tag != null && w.name != null && w.url != null && w.sha256 != null &&
                    w.size > 0) {
                return w;
            }
        } catch (NumberFormatException ignore) {
        }
        return null;
    }

    /**
     * How much this already has, when it is for the same file.
     */
    public static long have(File dir, Want w) {
        if (!same(kept(dir), w)) {
            return 0;
        }
        long apk = apk(dir).length();
        if (apk == w.size) {
            return apk;
        }
        // Capped so a part longer than the file never counts as more than all of it.
        return Math.min(part(dir).length(), w.size);
    }

    /**
     * Name and url are not compared, so a moved asset with the same tag, size and sum keeps its
     * part.
     */
    static boolean same(Want a, Want b) {
        return a != null && b != null && a.tag.equals(b.tag) &&
                a.size == b.size && a.sha256.equals(b.sha256);
    }

    /**
     * Deletes everything in the directory.
     */
    public static boolean clear(File dir) {
        boolean ok = true;
        File[] all = dir.listFiles();
        if (all != null) {
            for (File f : all) {
                ok &= f.delete();
            }
        }
        return ok;
    }

    /**
     * What is left to fetch, room for the whole file once more, and the margin.
     */
    static long need(Want w, long have) {
        // Example: a 100 MiB file with 40 MiB kept needs 60 + 100 + 64 = 224 MiB free.
        return w.size - have + w.size + MARGIN;
    }

    /**
     * Brings the file down, or finds it already there, and checks it.
     *
     * @param dir    the directory the download is kept in.
     * @param set    what the release says it is.
     * @param urls   tells which addresses may be asked.
     * @param web    does the requests.
     * @param how    the device state.
     * @param update called with the bytes it has, may be null.
     * @param stop   asked whether to cancel.
     * @return the checked APK.
     * @throws Problem typed with what went wrong.
     */
    public static File run(File dir, Want set, Predicate<String> urls, Web web, Device how,
                           Progress update, BooleanSupplier stop) throws Problem {
        // Lower case only, because hex() gives lower case and the sums are compared with equals.
        if (set.sha256 == null || !set.sha256.matches("[0-9a-f]{64}")) {
            throw new Problem(Problem.Why.NO_CHECKSUM, set.name);
        }
        if (set.size > MAX) {
            throw new Problem(Problem.Why.TOO_BIG, set.size + " bytes");
        }
        if (set.size <= 0) {
            throw new Problem(Problem.Why.NO_CHECKSUM, "no size");
        }
        if (!urls.test(set.url)) {
            throw new Problem(Problem.Why.HOST, set.url);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Problem(Problem.Why.NOT_WRITTEN, "cannot make " + dir);
        }

        if (!same(kept(dir), set)) {
            clear(dir);
        }

        File apk = apk(dir);
        File part = part(dir);

        // A complete APK that sums right is returned without any request.
        if (apk.isFile()) {
            try {
                if (apk.length() == set.size &&
                        sha(apk, set.size, update, stop).equals(set.sha256)) {
                    return apk;
                }
            } catch (Problem e) {
                // Cancelling is not a bad file.
                throw e;
            } catch (IOException e) {
                // A file that can't be read is fetched again.
            }
            apk.delete();
        }
        // A part longer than the file cannot be a prefix of it.
        if (part.length() > set.size) {
            part.delete();
        }

        long need = need(set, part.length());
        long free = how.free();
        if (free < need) {
            throw Problem.space(need, free);
        }

        // Written before any byte comes, so that kept() matches next time and the part can be
        // resumed. The stored tag is kept.
        write(dir, set, etag(dir));

        // A resumed part gets one more pass from nothing if it sums wrong.
        for (boolean fresh = part.length() > 0; ; ) {
            fetch(dir, set, urls, web, how, update, stop);
            String summed;
            try {
                summed = sha(part, set.size, null, stop);
            } catch (Problem e) {
                // A cancellation, landing while it was read.
                throw e;
            } catch (IOException e) {
                throw new Problem(Problem.Why.NOT_WRITTEN, e.toString());
            }
            if (summed.equals(set.sha256)) {
                try {
                    // Part and APK are in the same directory, so the move can be atomic.
                    Files.move(part.toPath(), apk.toPath(),
                            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new Problem(Problem.Why.NOT_WRITTEN, e.toString());
                }
                return apk;
            }
            // The tag went with the bad bytes, so the next request carries no If-Range.
            part.delete();
            write(dir, set, null);
            if (!fresh) {
                clear(dir);
                throw new Problem(Problem.Why.MISMATCH,
                        "SHA-256 " + summed + ", the release says " + set.sha256);
            }
            fresh = false;
        }
    }

    /**
     * Fetches until the part file has the whole size, waiting longer after
     * each try that brought nothing.
     */
    private static void fetch(File dir, Want w, Predicate<String> urls, Web web, Device how,
                              Progress update, BooleanSupplier stop) throws Problem {
        File part = part(dir);
        int tried = 0;
        for (long had = part.length(); part.length() < w.size; ) {
            if (stop.getAsBoolean()) {
                throw new Problem(Problem.Why.CANCELLED, "");
            }
            how.network();
            if (tried > 0) {
                // Waits 1 s, 2 s and then 4 s. The fourth try without progress throws, because
                // TRIES is 4.
                long ms = 1000L << (tried - 1);
                try {
                    how.sleep(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new Problem(Problem.Why.CANCELLED, "interrupted");
                }
                if (stop.getAsBoolean()) {
                    throw new Problem(Problem.Why.CANCELLED, "");
                }
            }
            Problem why;
            try {
                once(dir, w, urls, web, how, update, stop);
                // The answer ended before the whole file was there.
                why = new Problem(Problem.Why.SLOW, "the answer ended at " +
                        part.length() + " of " + w.size);
            } catch (Problem e) {
                why = e;
                // Only server errors and stalls are worth another try.
                if (e.why != Problem.Why.SERVER && e.why != Problem.Why.SLOW) {
                    throw e;
                }
            } catch (IOException e) {
                // A network failure; a secure connection failure is not retried.
                why = Problem.of(e, false);
                if (why.why == Problem.Why.SECURE) {
                    throw why;
                }
            }
            // A whole part ends the loop even when the try reported a failure.
            if (part.length() >= w.size) {
                break;
            }
            // Progress starts the count of failed tries over.
            tried = part.length() > had ? 1 : tried + 1;
            had = Math.max(had, part.length());
            if (tried >= TRIES) {
                throw why;
            }
        }
        if (part.length() != w.size) {
            throw new Problem(Problem.Why.MISMATCH, part.length() + " bytes of " + w.size);
        }
    }

    private static void once(File dir, Want w, Predicate<String> urls, Web web, Device how,
                             Progress update, BooleanSupplier stop) throws IOException {
        File part = part(dir);
        long from = part.length();
        String url = w.url;
        String tag = etag(dir);
        int hop = 0;
        for (; ; ) {
            if (!urls.test(url)) {
                // The query is cut from the message.
                throw new Problem(Problem.Why.HOST, url.replaceAll("\\?.*", ""));
            }
            // The tag is only sent with a range request.
            try (Answer a = web.get(url, from, from > 0 ? tag : null)) {
                int c = a.code();
                // Redirects are followed here, so that each location is
                // checked against the list before it is asked.
                if (c == 301 || c == 302 || c == 303 || c == 307 || c == 308) {
                    String to = a.header("Location");
                    // Up to five redirects are followed; a sixth ends the request.
                    if (to == null || hop >= REDIRECTS) {
                        throw new Problem(Problem.Why.SERVER,
                                "HTTP " + c + (to == null ? " without a location" : ": too many"));
                    }
                    hop++;
                    // Resolved against the current address; a location that
                    // can't be parsed ends it.
                    try {
                        // A relative location such as "/x" takes the host of the current address.
                        url = URI.create(url).resolve(to.trim()).toString();
                    } catch (IllegalArgumentException e) {
                        throw new Problem(Problem.Why.HOST, "a location that is no address");
                    }
                    continue;
                }
                // The asked range lies past the file. The part and its tag are dropped, and fetch
                // tries again from zero.
                if (c == 416 && from > 0) {
                    part.delete();
                    write(dir, w, null);
                    return;
                }
                // Refusal and rate limiting are both treated as busy.
                if (c == 403 || c == 429) {
                    throw limited(a, how.nowSeconds());
                }
                if (c == 404 || c == 410) {
                    throw new Problem(Problem.Why.GONE, "HTTP " + c);
                }
                if (c != 200 && c != 206) {
                    throw new Problem(Problem.Why.SERVER, "HTTP " + c);
                }
                String type = a.header("Content-Type");
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html")) {
                    // A web page handed out in place of the file.
                    throw new Problem(Problem.Why.HOST, "a page, not a file");
                }
                if (c == 206) {
                    String range = a.header("Content-Range");
                    // A range that does not start where the part ends, or is of another total
                    // size, cannot be appended. The part is dropped instead.
                    if (range == null || !range.trim().startsWith("bytes " + from + "-") ||
                            !range.trim().endsWith("/" + w.size)) {
                        part.delete();
                        write(dir, w, null);
                        return;
                    }
                } else {
                    // A whole file, so it starts from nothing.
                    from = 0;
                }
                // Keeps the tag of this answer for the next range request.
                String its = a.header("ETag");
                // Rewritten only when the tag changed. A missing tag removes the stored one.
                if (its == null || !its.equals(tag)) {
                    write(dir, w, its);
                }
                copy(a.body(), part, from, w.size, update, stop);
                return;
            }
        }
    }

    /**
     * A refused or rate-limited answer as a busy problem, with the time to try
     * again taken from Retry-After or the rate-limit headers when they give one.
     */
    static Problem limited(Answer a, long now) {
        String after = a.header("Retry-After");
        String reset = a.header("X-RateLimit-Reset");
        long at = 0;
        try {
            if (after != null) {
                // Retry-After is taken as seconds from now; a date in it fails to parse and gives
                // no time. The reset header is an absolute time, used only when no requests
                // remain. Example: now 1000 and Retry-After "30" give 1030.
                at = now + Long.parseLong(after.trim());
            } else if (reset != null && "0".equals(a.header("X-RateLimit-Remaining"))) {
                at = Long.parseLong(reset.trim());
            }
        } catch (NumberFormatException e) {
            // No time given.
        }
        return Problem.busy(at, now, "HTTP " + a.code());
    }

    private static void copy(InputStream in, File part, long base, long size,
                             Progress update, BooleanSupplier stop) throws IOException {
        FileOutputStream out;
        try {
            // Appends only when resuming from an offset above zero.
            out = new FileOutputStream(part, base > 0);
        } catch (IOException e) {
            throw new Problem(Problem.Why.NOT_WRITTEN, e.toString());
        }
        try {
            byte[] buf = new byte[64 * 1024];
            long at = base;
            long last = base;
            if (update != null) {
                update.at(at, size);
            }
            for (int n; (n = in.read(buf)) > 0; ) {
                if (stop.getAsBoolean()) {
                    throw new Problem(Problem.Why.CANCELLED, "");
                }
                // Bytes past the size mean the answer is not this file. The part is removed.
                if (at + n > size) {
                    out.close();
                    part.delete();
                    throw new Problem(Problem.Why.MISMATCH, "more than " + size + " bytes");
                }
                try {
                    out.write(buf, 0, n);
                } catch (IOException e) {
                    throw full(e, size - at);
                }
                at += n;
                // Progress is reported about every 256 KiB, and once more at the end.
                if (update != null && at - last >= 256 * 1024) {
                    update.at(at, size);
                    last = at;
                }
            }
            try {
                // Syncs so the bytes are on the device before the part is summed and moved. A sync
                // failure can also mean a full disk.
                out.getFD().sync();
            } catch (IOException e) {
                throw full(e, 0);
            }
            if (update != null) {
                update.at(at, size);
            }
        } finally {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Tells a full disk from another write failure by the message.
     */
    static Problem full(IOException e, long left) {
        String m = String.valueOf(e.getMessage());
        if (m.contains("ENOSPC") || m.contains("No space left")) {
            return new Problem(Problem.Why.NO_SPACE, m);
        }
        return new Problem(Problem.Why.NOT_WRITTEN, m);
    }

    /**
     * The SHA-256 of a file on the disk, in lower case hex.
     *
     * @throws Problem when cancelled, or IOException when it will not read.
     */
    static String sha(File f, long size, Progress update, BooleanSupplier stop)
            throws IOException {
        MessageDigest sha = digest();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            long at = 0;
            long last = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                if (stop.getAsBoolean()) {
                    throw new Problem(Problem.Why.CANCELLED, "");
                }
                sha.update(buf, 0, n);
                at += n;
                // Progress is reported about every 256 KiB, and once more at the end.
                if (update != null && (at - last >= 256 * 1024 || at == size)) {
                    update.at(at, size);
                    last = at;
                }
            }
        }
        return hex(sha);
    }

    public static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The digest in lower case hex.
     */
    public static String hex(MessageDigest sha) {
        StringBuilder s = new StringBuilder();
        for (byte b : sha.digest()) {
            // A negative byte prints as its unsigned value, so -1 gives "ff".
            s.append(String.format(Locale.ROOT, "%02x", b));
        }
        return s.toString();
    }

    private static String etag(File dir) {
        return read(dir).get("etag");
    }

    private static Map<String, String> read(File dir) {
        Map<String, String> kv = new LinkedHashMap<>();
        try {
            // A table larger than this is not one this wrote.
            if (meta(dir).length() <= 64 * 1024) {
                // A missing file throws here and gives an empty table. Lines without a key before
                // a tab are skipped. A later duplicate key wins.
                for (String line : new String(Files.readAllBytes(meta(dir).toPath()),
                        StandardCharsets.UTF_8).split("\n")) {
                    int t = line.indexOf('\t');
                    if (t > 0) {
                        kv.put(line.substring(0, t), line.substring(t + 1));
                    }
                }
            }
        } catch (IOException again) {
            // A table that can't be read counts as none.
            kv.clear();
        }
        return kv;
    }

    private static void write(File dir, Want w, String etag) throws Problem {
        String row =
                "tag\t" + line(w.tag) + "\n" +
                        "name\t" + line(w.name) + "\n" +
                        "url\t" + line(w.url) + "\n" +
                        "size\t" + w.size + "\n" +
                        "sha256\t" + w.sha256 + "\n" +
                        // Weak tags can't validate a range, so they are not kept.
                        (etag == null || etag.startsWith("W/") ? "" : "etag\t" + line(etag) + "\n");
        // Staged and moved atomically, so a reader never sees half a table.
        File staged = new File(dir, "update.tsv.new");
        try {
            Files.write(staged.toPath(), row.getBytes(StandardCharsets.UTF_8));
            Files.move(staged.toPath(), meta(dir).toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw full(e, 0);
        }
    }

    private static String line(String s) {
        // A tab or line break in a value would split a row or a field.
        return s.replaceAll("[\\t\\r\\n]", " ");
    }

    public interface Progress {
        void at(long done, long of);
    }
}
