/*
 * Builds the list of downloadable companion releases by joining an optional names file with the
 * paginated GitHub Releases JSON. fetchVersions first loads display names, and any failure there
 * is only logged. It then walks every release page through allReleases, getPage and nextLink, and
 * skips drafts and prereleases. Assets whose names match ASSET become Items grouped by upper-cased
 * title id, and each group is sorted newest first with compareVersions; fetch keeps only the head
 * of each group. Every network call blocks on the calling thread.
 */
package dev.peanuts;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The companion catalog: names from catalog.json, versions from GitHub
 * Releases (one asset = one version). Blocking — call from a worker thread.
 */
public final class Catalog {

    /** One downloadable companion release asset. */
    public static final class Item {
        public final String titleId;      // upper-case
        public final String packageName;  // from the asset name, or DualScreen-{titleId}
        public final String version;      // e.g. 1.0.0
        public final String url;          // browser_download_url
        public final String tag;          // release tag
        public final long size;
        public final String gameName;
        public final String date;         // published_at, else created_at
        public final String notes;        // release body
        public final String sha256;       // lower-case hex from the asset digest; null = absent
        public final String sha256Url;    // .sha256 sidecar asset, only when there is no digest

        Item(String titleId, String packageName, String version, String url,
             String tag, long size, String gameName, String date, String notes,
             String sha256, String sha256Url) {
            this.titleId = titleId;
            this.packageName = packageName;
            this.version = version;
            this.url = url;
            this.tag = tag;
            this.size = size;
            this.gameName = gameName;
            // Missing dates and notes become empty strings so readers need no null checks for
            // them; sha256 and sha256Url keep null as their "absent" marker.
            this.date = date != null ? date : "";
            this.notes = notes != null ? notes : "";
            this.sha256 = sha256;
            this.sha256Url = sha256Url;
        }
    }

    /** Release asset names: group 1 title id, optional group 2 package name,
     *  optional group 3 version. */
    private static final Pattern ASSET = CompanionFile.ASSET;
    /** GitHub release assets carry their digest as "sha256:hex". */
    private static final Pattern SHA256_DIGEST = Pattern.compile("sha256:([0-9A-Fa-f]{64})");

    /**
     * Only static methods; never instantiated.
     */
    private Catalog() {}

    /** The catalog names file and the releases API. */
    public static final String NAMES =
            "https://raw.githubusercontent.com/example-dev/eden-duo-companions/main/catalog.json";
    public static final String RELEASES =
            "https://api.github.com/repos/example-dev/eden-duo-companions/releases?per_page=100";

    /** The newest version per title id. */
    public static List<Item> fetch() throws IOException {
        // Relies on fetchVersions having sorted each list newest first, so index 0 is the newest
        // version of that title.
        List<Item> out = new ArrayList<>();
        for (List<Item> versions : fetchVersions().values()) {
            if (!versions.isEmpty()) out.add(versions.get(0));
        }
        return out;
    }

    /** Every version per title id, newest first. Names are optional: if
     *  catalog.json fails, the title id stands in for the name. */
    public static Map<String, List<Item>> fetchVersions() throws IOException {
        // Keys are upper-cased so they match the upper-cased tid looked up when each Item gets its
        // gameName.
        Map<String, String> names = new HashMap<>();
        try {
            JSONArray catalog = new JSONArray(get(
                    NAMES));
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.getJSONObject(i);
                String titleId = entry.optString("titleId").toUpperCase(Locale.ROOT);
                names.put(titleId, entry.optString("name"));
            }
        } catch (Exception e) {
            // Any failure, whether network, HTTP status or JSON, leaves the names gathered so far
            // and carries on; titles without a name fall back to their id.
            Log.w("peanuts", "catalog names: " + e);
        }
        // A LinkedHashMap keeps title ids in the order they are first seen across the release
        // pages.
        Map<String, List<Item>> versions = new LinkedHashMap<>();
        try {
            for (JSONObject rel : allReleases()) {
                if (rel.optBoolean("draft") || rel.optBoolean("prerelease")) continue;
                JSONArray assets = rel.optJSONArray("assets");
                if (assets == null) continue;
                // Indexes this release's assets by name so the ".sha256" sidecar lookup only finds
                // files from the same release.
                Map<String, JSONObject> sidecars = new HashMap<>();
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    sidecars.put(asset.optString("name"), asset);
                }
                // Prefers published_at, then created_at, then "".
                String date = rel.optString("published_at", rel.optString("created_at", ""));
                String notes = rel.optString("body", "");
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    Matcher m = ASSET.matcher(asset.optString("name"));
                    if (!m.matches()) continue;
                    String tid = m.group(1).toUpperCase(Locale.ROOT);
                    // Without a package in the name, "DualScreen-" plus the id is used. The
                    // version fallback below keeps the digits after the tag's last hyphen, e.g.
                    // tag "eden-duo-1.2.0" gives "1.2.0". A tag with no such suffix is kept whole
                    // and must then pass the character check.
                    String pkg = m.group(2) != null ? m.group(2)
                            : "DualScreen-" + tid;
                    // Without a version in the file name, take it from the tag.
                    String version = m.group(3) != null ? m.group(3)
                            : rel.optString("tag_name").replaceAll(".*-(\\d[\\d.]*)$", "$1");
                    // Only safe characters, no "..".
                    if (!version.matches("[0-9A-Za-z.\\-]{1,32}") || version.contains("..")) continue;
                    // A sidecar URL is looked up only when the asset has no usable sha256 digest,
                    // so an Item carries at most one of the two checksum sources.
                    String digest = digestOf(asset);
                    String sidecar = null;
                    if (digest == null) {
                        JSONObject sc = sidecars.get(asset.optString(
                                "name") + ".sha256");
                        if (sc != null) sidecar = sc.optString("browser_download_url");
                    }
                    Item item = new Item(tid, pkg, version,
                            asset.optString("browser_download_url"), rel.optString("tag_name"),
                            asset.optLong("size"), names.getOrDefault(tid, tid),
                            date, notes, digest, sidecar);
                    // Assets from different releases that share a title and version are all kept
                    // as separate Items.
                    versions.computeIfAbsent(tid, k -> new ArrayList<>()).add(item);
                }
            }
        } catch (JSONException e) {
            // Malformed release JSON fails the whole fetch, unlike a failure of the names file.
            throw new IOException("releases: " + e.getMessage());
        }
        for (List<Item> list : versions.values()) {
            // The arguments are swapped (b before a) to sort in descending version order.
            list.sort((a, b) -> compareVersions(b.version, a.version));
        }
        return versions;
    }

    /** All releases across pages, at most 20 pages. */
    private static List<JSONObject> allReleases() throws IOException {
        List<JSONObject> out = new ArrayList<>();
        try {
            String url = RELEASES;
            // Stops when the previous page had no rel="next" link, or after 20 pages, which caps
            // the result at 2000 releases with per_page=100.
            for (int page = 0; url != null && page < 20; page++) {
                // A fresh one-slot holder for each page lets getPage return the next URL alongside
                // the body without reusing an earlier page's link.
                String[] next = {null};
                JSONArray arr = new JSONArray(getPage(url, next));
                for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
                url = next[0];
            }
            return out;
        } catch (JSONException e) {
            throw new IOException("releases: " + e.getMessage());
        }
    }

    /** One GET that also surfaces the Link header for pagination. */
    private static String getPage(String url, String[] nextOut) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", "PeanutsNative");
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // getInputStream throws for 4xx/5xx statuses, so the explicit check below catches other
        // non-200 codes after the body is read.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            // The whole body is buffered in memory before it is decoded as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            // The Link header is read only after a 200, so a failed page never advances
            // pagination.
            nextOut[0] = nextLink(conn.getHeaderField("Link"));
            return bos.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** The rel="next" URL of a Link header, or null. */
    private static String nextLink(String link) {
        // Example: `<A>; rel="next", <B>; rel="last"` gives A. Entries are split on "," and their
        // parameters on ";".
        if (link == null) return null;
        for (String part : link.split(",")) {
            String[] seg = part.split(";");
            if (seg.length < 2) continue;
            String url = seg[0].trim();
            // The URL part must be wrapped in angle brackets; the brackets are stripped on return.
            if (!url.startsWith("<") || !url.endsWith(">")) continue;
            for (int i = 1; i < seg.length; i++) {
                // Spaces are removed first, so `rel = "next"` also matches.
                if (seg[i].trim().replace(" ", "").equals("rel=\"next\"")) {
                    return url.substring(1, url.length() - 1);
                }
            }
        }
        return null;
    }

    /**
     * Returns the 64-hex-digit sha256 in lower case, or null when the digest is missing or holds
     * no sha256 value. find() lets the "sha256:" prefix appear anywhere in the field.
     */
    private static String digestOf(JSONObject asset) {
        String d = asset.optString("digest", null);
        if (d == null) return null;
        Matcher m = SHA256_DIGEST.matcher(d);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : null;
    }

    /** Same ordering as CompanionFile.compareVersions. */
    public static int compareVersions(String a, String b) {
        // Delegates so callers of Catalog and CompanionFile sort versions identically.
        return CompanionFile.compareVersions(a, b);
    }

    /** Blocking GET returning the body as UTF-8; throws on anything but 200. */
    public static String get(String url) throws IOException {
        // Same request setup and body reading as getPage, but without parsing the Link header.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", "PeanutsNative");
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
            // Codes other than 200 that reach this point, such as 204, are turned into an
            // IOException naming the URL.
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            return bos.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
