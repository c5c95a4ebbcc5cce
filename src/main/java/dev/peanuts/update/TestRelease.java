package dev.peanuts.update;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * A local test release: serves {@code releases.json} and the files from a
 * folder, with the switches {@code offline}, {@code metered}, {@code kbs}
 * and {@code cut}.
 */
public final class TestRelease implements ApkDownload.Web {

    /**
     * Read from other threads, hence volatile.
     */
    static volatile TestRelease current;

    /** The switches of the launch. */
    private final Map<String, String> options;
    private final File dir;

    private TestRelease(Map<String, String> options) {
        this.options = options;
        this.dir = new File(options.get("dir"));
    }

    /** The test release list: {@code null} when no test release is set. */
    public static String list(Map<String, String> options) throws IOException {
        current = options.containsKey("dir") ? new TestRelease(options) : null;
        if (current == null) {
            return null;
        }
        if (options.containsKey("offline")) {
            throw new UnknownHostException("offline=1");
        }
        return new String(Files.readAllBytes(
                new File(current.dir, "releases.json").toPath()),
                StandardCharsets.UTF_8);
    }

    /** Whether the test release acts as if the network were metered. */
    static boolean metered() {
        return current != null && current.options.containsKey("metered");
    }

    private long number(String key) {
        try {
            // A missing or non-numeric switch gives 0, which turns it off.
            return Long.parseLong(options.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public ApkDownload.Answer get(String url, long from, String asset)
            throws IOException {
        if (options.containsKey("offline")) {
            throw new UnknownHostException("offline=1");
        }
        // What is asked for is the file's name in the folder.
        File file = new File(dir, new File(url).getName());
        if (!file.isFile()) {
            // A missing file answers 404 with an empty body.
            return answer(404, null, new ByteArrayInputStream(new byte[0]));
        }
        FileInputStream in = new FileInputStream(file);
        in.skip(from);
        long kbs = number("kbs");
        // The file is served up to this byte count and then cut off.
        long cut = number("cut");
        // From byte 100 of a 1000-byte file this gives "bytes 100-999/1000".
        String range = "bytes " + from + "-" + (file.length() - 1) + "/" + file.length();
        // 206 for a resumed request, 200 for one from the start.
        return answer(from > 0 ? 206 : 200, range, new InputStream() {
            private long sent;

            @Override
            public int read() throws IOException {
                // Single-byte reads go through the same cut and throttle.
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                // cut counts bytes sent by this answer, not the file offset. Once it is reached,
                // the next read fails like a dropped connection.
                if (cut > 0 && sent >= cut) {
                    throw new SocketException("cut=" + cut);
                }
                // The read is capped, so exactly cut bytes go out before the failure.
                int n = in.read(buf, off, cut > 0 ? (int) Math.min(len, cut - sent) : len);
                if (n <= 0) {
                    return n;
                }
                sent += n;
                // n / 1024 is taken first: 65536 bytes at kbs = 64 sleep 1000 ms, and reads under
                // 1 KiB sleep 1 ms.
                if (kbs > 0) {
                    try {
                        // Throttled to kbs kilobytes per second.
                        Thread.sleep(Math.max(1, n / 1024 * 1000 / kbs));
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        });
    }

    private static ApkDownload.Answer answer(int code, String range, InputStream body) {
        return new ApkDownload.Answer() {
            @Override
            public int code() {
                return code;
            }

            @Override
            public String header(String name) {
                // Only Content-Range is answered. Every other header is null.
                return "Content-Range".equals(name) ? range : null;
            }

            @Override
            public InputStream body() {
                return body;
            }

            @Override
            public void close() throws IOException {
                body.close();
            }
        };
    }
}
