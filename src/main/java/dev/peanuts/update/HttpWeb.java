package dev.peanuts.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The requests of the downloader over HttpURLConnection, limited to one
 * scheme, HTTPS unless told otherwise.
 */
class HttpWeb implements ApkDownload.Web {
    private final String scheme;

    HttpWeb() {
        this("https");
    }

    HttpWeb(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public ApkDownload.Answer get(String url, long from, String etag) throws IOException {
        URL u = new URL(url);
        // Each redirect comes through here, so every hop is held to the one scheme.
        if (!scheme.equals(u.getProtocol())) {
            throw new Problem(Problem.Why.HOST, u.getProtocol());
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestProperty("User-Agent", "BananaNative-updater");
        c.setRequestProperty("Accept", "application/octet-stream");
        // Not compressed, because a range counts the bytes of the file itself.
        c.setRequestProperty("Accept-Encoding", "identity");
        if (from > 0) {
            c.setRequestProperty("Range", "bytes=" + from + "-");
            if (etag != null) {
                // If the file has changed, the host answers with all of it.
                c.setRequestProperty("If-Range", etag);
            }
        }
        // In milliseconds: 15 s to connect, 20 s between reads.
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // Redirects are followed by the caller, which checks each location.
        c.setInstanceFollowRedirects(false);
        int code;
        try {
            code = c.getResponseCode();
        } catch (IOException e) {
            // No Answer exists yet to close, so the connection is dropped here.
            c.disconnect();
            throw e;
        }
        return answer(c, code);
    }

    /**
     * Wraps a connection that has its response code.
     */
    static ApkDownload.Answer answer(HttpURLConnection c, int code) {
        return new ApkDownload.Answer() {
            @Override
            public int code() {
                return code;
            }

            @Override
            public String header(String n) {
                return c.getHeaderField(n);
            }

            @Override
            public InputStream body() throws IOException {
                return c.getInputStream();
            }

            @Override
            public void close() {
                // Closing an Answer drops the connection; run() and once() close each one by
                // try-with-resources.
                c.disconnect();
            }
        };
    }
}
