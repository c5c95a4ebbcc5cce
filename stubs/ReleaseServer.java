/*
 * Stand-in for the release servers the app asks (api.github.com, github.com and the
 * *.githubusercontent.com hosts). It is not GitHub: it is a small HTTPS file server on the JDK's
 * own HttpsServer, with a certificate it makes for those names at each start, and it serves the
 * files of the folder it is started on: https://<host>/<path> answers <folder>/<host>/<path>
 * (the query is ignored), so a release list is <folder>/api.github.com/repos/<owner>/<repo>/releases
 * and an asset is <folder>/github.com/<owner>/<repo>/releases/download/<tag>/<name>. Downloads
 * answer "Range: bytes=N-" with 206 when If-Range, if sent, matches the file's ETag.
 *
 * The app is pointed at it by a JVM setting, not by a change to the app: its front door on
 * 127.0.0.1 is an HTTPS proxy (CONNECT, whatever the named host is, reaches this server), and the
 * JVM trusts the stand-in's certificate through a trust store. Start it, then start the app with
 * the line it prints (Robolectric with Conscrypt off, so that the JDK's TLS reads that trust store):
 *
 *     java stubs/ReleaseServer.java <folder> [port] [cut=<bytes>]
 *
 * port is the proxy port (0 or none: any free one). cut=<bytes> ends every file answer after that
 * many bytes, like a dropped connection, so that a download has to resume.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {

    static final String PASS = "stand-in";
    /** The names the certificate holds: every host the app asks for releases, assets and pictures. */
    static final String NAMES = "dns:github.com,dns:*.github.com,dns:*.githubusercontent.com";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/ReleaseServer.java <folder> [port] [cut=<bytes>]");
            System.exit(2);
        }
        Path root = Paths.get(args[0]).toRealPath();
        int port = 0;
        long cut = 0;
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("cut=")) cut = Long.parseLong(args[i].substring(4));
            else port = Integer.parseInt(args[i]);
        }

        // Its own certificate, made fresh by the JDK's keytool, and a trust store holding it.
        Path keys = Files.createTempDirectory("release-server-");
        Path server = keys.resolve("server.p12"), trust = keys.resolve("trust.p12");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=release server stand-in", "-ext", "SAN=" + NAMES, "-validity", "30",
                "-storetype", "PKCS12", "-keystore", server.toString(),
                "-storepass", PASS, "-keypass", PASS).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(server)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("stand-in", ks.getCertificate("stand-in"));
        try (OutputStream out = Files.newOutputStream(trust)) {
            ts.store(out, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loop = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loop, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        long cutAt = cut;
        https.createContext("/", ex -> serve(ex, root, cutAt));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        int inner = https.getAddress().getPort();

        ServerSocket front = new ServerSocket(port, 50, loop);
        String at = front.getInetAddress().getHostAddress();
        System.out.println("serving " + root + " for https://<host>/<path>");
        System.out.println("proxy " + at + " " + front.getLocalPort());
        System.out.println("trust " + trust + " " + PASS);
        System.out.println("JDK_JAVA_OPTIONS=\"-Dhttps.proxyHost=" + at + " -Dhttps.proxyPort="
                + front.getLocalPort() + " -Djavax.net.ssl.trustStore=" + trust
                + " -Djavax.net.ssl.trustStorePassword=" + PASS
                + " -Drobolectric.conscryptMode=OFF\" mvn -o test -Dtest=Start");
        System.out.flush();
        while (true) {
            Socket s = front.accept();
            new Thread(() -> tunnel(s, loop, inner), "tunnel").start();
        }
    }

    /** One CONNECT: whatever host it names, the bytes go to the HTTPS server. */
    static void tunnel(Socket client, InetAddress loop, int inner) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0 || head.size() > 8192) return;
                head.write(b);
            }
            OutputStream out = client.getOutputStream();
            String line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0];
            if (!line.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Only CONNECT\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket server = new Socket(loop, inner)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread back = new Thread(() -> pump(server, client), "tunnel-back");
                back.start();
                pump(client, server);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                to.close();
                from.close();
            } catch (IOException ignored) {
                // both closed
            }
        }
    }

    /** GET or HEAD of <folder>/<host>/<path>; a "bytes=N-" range gives 206. */
    static void serve(HttpExchange ex, Path root, long cut) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                    .replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            String range = ex.getRequestHeaders().getFirst("Range");
            System.out.println(ex.getRequestMethod() + " https://" + host + ex.getRequestURI()
                    + (range != null ? " Range: " + range : ""));
            System.out.flush();
            Path f = root.resolve(host).resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
            if (host.isEmpty() || host.contains("/") || !f.startsWith(root.resolve(host)) || !Files.isRegularFile(f)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (!head && !"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            long size = Files.size(f);
            String etag = "\"" + size + "-" + Files.getLastModifiedTime(f).toMillis() + "\"";
            String ifRange = ex.getRequestHeaders().getFirst("If-Range");
            long from = 0;
            if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
            }
            ex.getResponseHeaders().set("Content-Type", type(f.getFileName().toString()));
            ex.getResponseHeaders().set("ETag", etag);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (from > 0 && from >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            long send = size - from;
            ex.sendResponseHeaders(from > 0 ? 206 : 200, head || send == 0 ? -1 : send);
            if (head) return;
            try (RandomAccessFile in = new RandomAccessFile(f.toFile(), "r")) {
                in.seek(from);
                OutputStream out = ex.getResponseBody();
                byte[] buf = new byte[64 << 10];
                long sent = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cut > 0 && sent + n > cut) n = (int) (cut - sent);
                    out.write(buf, 0, n);
                    sent += n;
                    if (cut > 0 && sent >= cut && sent < send) {
                        out.flush();
                        // The connection is dropped here, in the middle of the answer.
                        throw new IOException("cut after " + cut + " bytes");
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".sig") || n.endsWith(".zip") || n.endsWith(".apk")) return "application/octet-stream";
        if (n.endsWith(".tsv") || n.endsWith(".txt") || n.endsWith(".sha256")) return "text/plain";
        return n.contains(".") ? "application/octet-stream" : "application/json";
    }
}
