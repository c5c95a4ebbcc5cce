package dev.daltavik.android;

import dev.peanuts.ctl.Json;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Version-choice and safety rules for the app's own GitHub/Forgejo release updates. */
final class UpdateCheck {
    static final String REPO = "example-user/ExampleApp";
    static final String GITHUB_HOST = "github.com";
    static final String FORGEJO_HOST = "git.eden-emu.dev";
    static final String GITHUB_ATTACHMENTS = "github-production-user-asset-6210df.s3.amazonaws.com";
    static final String BAD_DIGEST = "";
    static final List<Source> SOURCES = Arrays.asList(github(REPO), forgejo(REPO));

    /** Hosts GitHub serves release images from. */
    static final java.util.List<String> GITHUB_IMAGE_HOSTS = java.util.Arrays.asList(
        "private-user-images.githubusercontent.com",
        "user-images.githubusercontent.com",
        "raw.githubusercontent.com");

    /**
     * An optional `-` build suffix of 1–4 digits is matched and dropped: "v1.2.3-45" gives
     * {1,2,3,0}, and "1.2.3-rc1" gives null. Fields of at most six digits always fit in an int, so
     * parseInt cannot overflow.
     */
    private static final Pattern TAG = Pattern.compile(
        "[vV]?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})(?:\\.(\\d{1,6}))?(?:-\\d{1,4})?");
    /**
     * Any suffix must start with a non-digit. "1.2.3-beta" gives {1,2,3,0}. "1.2.3456789" gives
     * null, because the third field stops at six digits and the rest would start with a digit.
     */
    private static final Pattern APP = Pattern.compile(
        "[vV]?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})(?:\\.(\\d{1,6}))?(?:[^0-9].*)?");
    /**
     * Exactly 64 hex digits, the length of a SHA-256 value.
     */
    private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]{64}");

    /**
     * A release source an update can be read from.
     *
     * @param name provenance label of the source.
     * @param api the REST endpoint listing this repo's releases.
     * @param accept the response media type requested from the listing endpoint.
     * @param page the human release page.
     * @param assetHosts APK downloads are accepted only from HTTPS URLs on these exact hosts.
     */
    static final class Source {
        final String name, api, accept, page;
        /**
         * Compared against lowercased hosts, so entries must be lowercase.
         */
        final List<String> assetHosts;

        Source(String name, String api, String accept, String page, String... assetHosts) {
            this.name = name;
            this.api = api;
            this.accept = accept;
            this.page = page;
            this.assetHosts = Arrays.asList(assetHosts);
        }
    }

    static Source github(String repo) {
        return new Source("GitHub", "https://api.github.com/repos/" + repo + "/releases?per_page=10",
            "application/vnd.github+json", "https://" + GITHUB_HOST + "/" + repo + "/releases",
            GITHUB_HOST, "objects.githubusercontent.com");
    }

    /** The Forgejo release listing of the given repository, in the same shape as GitHub's. */
    static Source forgejo(String repo) {
        return new Source("git.eden-emu.dev",
            "https://" + FORGEJO_HOST + "/api/v1/repos/" + repo + "/releases?limit=10",
            "application/json", "https://" + FORGEJO_HOST + "/" + repo + "/releases",
            FORGEJO_HOST);
    }

    /**
     * Appends a cache-defeating `_` query parameter, placed before any fragment so an already
     * query-bearing URL keeps its `?`/`&` separation valid.
     */
    static String busted(String url, String stamp) {
        // Only the last `?`/`&` state of the part before `#` decides the separator. With stamp 7:
        // "a" gives "a?_=7", "a?" gives "a?_=7", and "a?x=1#f" gives "a?x=1&_=7#f".
        if (url == null) return null;
        int hash = url.indexOf('#');
        String base = hash < 0 ? url : url.substring(0, hash);
        String frag = hash < 0 ? "" : url.substring(hash);
        String sep = base.indexOf('?') < 0 ? "?"
            : base.endsWith("?") || base.endsWith("&") ? "" : "&";
        return base + sep + "_=" + stamp + frag;
    }

    private UpdateCheck() {
    }

    /** Reads a source's JSON release listing; missing names, URLs, tags and bodies become empty. */
    static List<Release> parse(String json, Source source) {
        Object root = Json.read(json);
        // Entries that are not objects are skipped, both here and in assets. A digest stays null
        // when absent, which sha256() reads as no vendor digest.
        if (!(root instanceof List)) throw new IllegalArgumentException("not a list of releases");
        List<Release> releases = new ArrayList<>();
        for (Object item : (List) root) {
            if (!(item instanceof Map)) continue;
            Map release = (Map) item;
            List<Asset> assets = new ArrayList<>();
            Object assetList = release.get("assets");
            if (assetList instanceof List) {
                for (Object entry : (List) assetList) {
                    if (!(entry instanceof Map)) continue;
                    Map asset = (Map) entry;
                    String name = Json.str(asset, "name");
                    String url = Json.str(asset, "browser_download_url");
                    assets.add(new Asset(name == null ? "" : name, url == null ? "" : url,
                        Json.num(asset, "size"), Json.str(asset, "digest")));
                }
            }
            String tag = Json.str(release, "tag_name");
            String body = Json.str(release, "body");
            boolean draft = Json.bool(release, "draft");
            boolean prerelease = Json.bool(release, "prerelease");
            releases.add(new Release(tag == null ? "" : tag, draft, prerelease, body == null ? "" : body,
                assets, source));
        }
        return releases;
    }

    static final class Asset {
        final String name;
        final String url;
        final long size;
        final String digest;

        Asset(String name, String url, long size, String digest) {
            this.name = name;
            this.url = url;
            this.size = size;
            this.digest = digest;
        }
    }

    /**
     * @param prerelease vendor `prerelease` flag.
     */
    static final class Release {
        final String tag;
        final boolean draft;
        final boolean prerelease;
        final String body;
        final List<Asset> assets;
        final Source source;

        Release(String tag, boolean draft, boolean prerelease, String body, List<Asset> assets,
                Source source) {
            this.tag = tag;
            this.draft = draft;
            this.prerelease = prerelease;
            this.body = body;
            this.assets = assets;
            this.source = source;
        }

        /** Defaults to the primary source. */
        Release(String tag, boolean draft, boolean prerelease, String body, List<Asset> assets) {
            this(tag, draft, prerelease, body, assets, SOURCES.get(0));
        }
    }

    static final class Update {
        final Release release;
        final int[] version;
        final Asset apk;
        /**
         * Expected SHA-256 ({@code null} = no vendor digest to compare against).
         */
        final String sha256;

        Update(Release release, int[] version, Asset apk, String sha256) {
            this.release = release;
            this.version = version;
            this.apk = apk;
            this.sha256 = sha256;
        }

        String tag() {
            return release.tag;
        }
    }

    /**
     * The APK URLs this check is allowed to download: HTTPS, no userinfo, the default port (written or
     * not), and a host on the source's own allow-list.
     */
    static boolean allowedAsset(String url, Source source) {
        if (url == null || source == null) return false;
        URI u;
        try {
            u = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        // getScheme is case-sensitive here, so "HTTPS:" is refused. Port -1 means none was
        // written, and an explicit 443 is also accepted. Any user@ part is refused.
        if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null
            || (u.getPort() != -1 && u.getPort() != 443)) return false;
        String host = u.getHost();
        return host != null && source.assetHosts.contains(host.toLowerCase(Locale.ROOT));
    }

    /** All hosts a release image is accepted on: the APK-download set plus {@link #GITHUB_IMAGE_HOSTS} for GitHub. */
    static boolean allowedImage(String url, Source source) {
        if (allowedAsset(url, source)) return true;
        // Only sources whose allow-list holds GITHUB_HOST get the extra image hosts. Other sources
        // are limited to their asset hosts.
        if (url == null || source == null || !source.assetHosts.contains(GITHUB_HOST)) return false;
        URI u;
        try {
            u = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null
            || (u.getPort() != -1 && u.getPort() != 443)) return false;
        String host = u.getHost();
        return host != null && GITHUB_IMAGE_HOSTS.contains(host.toLowerCase(Locale.ROOT));
    }

    /**
     * A redirect hop of an allowed image URL: the image allow-list, plus GitHub's
     * `user-attachments/assets/*` redirect to its attachment storage host.
     */
    static boolean allowedImageRedirect(String from, String to, Source source) {
        if (allowedImage(to, source)) return true;
        if (from == null || to == null || !allowedImage(from, source)) return false;
        // The hop is accepted only if `from` is itself an allowed image. The trailing slash makes
        // the `to` prefix end exactly at the attachment host.
        return from.startsWith("https://" + GITHUB_HOST + "/user-attachments/assets/")
            && to.startsWith("https://" + GITHUB_ATTACHMENTS + "/");
    }

    /**
     * Parses a `major.minor.patch[.wip]` version from a git tag, optionally followed by `-build`.
     *
     * @param tag git tag such as `v1.2.3` or `1.2.3.1`.
     * @return `{major,minor,patch,wip}`, `null` when the tag is not version-shaped.
     */
    static int[] tagVersion(String tag) {
        return match(TAG, tag);
    }

    /**
     * Parses this app's own numeric version prefix (`1.2.3`, `1.2.3.1`), ignoring any suffix that starts
     * with a non-digit.
     */
    static int[] appVersion(String version) {
        return match(APP, version);
    }

    private static int[] match(Pattern pattern, String version) {
        if (version == null) return null;
        Matcher matcher = pattern.matcher(version.trim());
        if (!matcher.matches()) return null;
        int[] out = new int[4];
        out[0] = Integer.parseInt(matcher.group(1));
        out[1] = Integer.parseInt(matcher.group(2));
        out[2] = Integer.parseInt(matcher.group(3));
        out[3] = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
        return out;
    }

    /**
     * Numeric four-field comparison used for both tags and this app's own version; a missing wip field
     * counts as zero.
     */
    static int compare(int[] a, int[] b) {
        // Both arrays need at least four fields; tagVersion and appVersion always return exactly
        // four.
        for (int i = 0; i < 4; i++) {
            if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        }
        return 0;
    }

    /**
     * Renders a parsed version back to dotted text, keeping the wip field only when non-zero.
     */
    static String text(int[] version) {
        return version[0] + "." + version[1] + "." + version[2]
            + (version[3] == 0 ? "" : "." + version[3]);
    }

    /**
     * Extracts the lowercase SHA-256 from a `sha256:<hex>` asset digest.
     *
     * @return digest; {@link #BAD_DIGEST} when the digest names the algorithm but the value is not a
     *     valid SHA-256; `null` when there is no vendor SHA-256 to compare against.
     */
    static String sha256(String digest) {
        if (digest == null) return null;
        String value = digest.trim();
        if (value.isEmpty()) return null;
        int colon = value.indexOf(':');
        // A digest of another algorithm (e.g. "sha512:…") or one without a colon counts as no
        // digest, not as a bad one. "SHA256: ABC…" is accepted, because case and spaces around
        // each part are ignored.
        if (colon < 0 || !value.substring(0, colon).trim().equalsIgnoreCase("sha256")) return null;
        String hex = value.substring(colon + 1).trim();
        if (HEX.matcher(hex).matches()) return hex.toLowerCase(Locale.ROOT);
        return BAD_DIGEST;
    }

    /**
     * First APK asset that is an accepted download URL on its release's source and whose digest is not
     * {@link #BAD_DIGEST}.
     */
    static Asset apk(Release release) {
        if (release.assets == null) return null;
        for (Asset asset : release.assets) {
            // Assets are taken in listing order and the extension is matched case-insensitively.
            // An asset without a digest still qualifies, and its Update then carries a null
            // sha256.
            if (asset != null && asset.name != null && asset.url != null
                && asset.name.toLowerCase(Locale.ROOT).endsWith(".apk")
                && allowedAsset(asset.url, release.source) && !BAD_DIGEST.equals(sha256(asset.digest))) return asset;
        }
        return null;
    }

    /**
     * Picks the newest non-draft release newer than the installed version that has a usable APK asset.
     *
     * <p>Whether pre-releases are eligible is the caller's decision — `betas` allows them.
     *
     * @return the winner, may be `null` when nothing is eligible.
     */
    static Update pick(List<Release> releases, int[] installed) {
        // Without the flag, pre-releases are eligible.
        return pick(releases, installed, true);
    }

    static Update pick(List<Release> releases, int[] installed, boolean betas) {
        if (releases == null || installed == null) return null;
        Update best = null;
        for (Release release : releases) {
            if (release == null || release.draft || (release.prerelease && !betas)) continue;
            int[] version = tagVersion(release.tag);
            if (version == null || compare(version, installed) <= 0) continue;
            // On equal versions the release met first is kept. A newer tag with no usable APK is
            // skipped, so an older release that has one can still win.
            if (best != null && compare(version, best.version) <= 0) continue;
            Asset apk = apk(release);
            if (apk == null) continue;
            best = new Update(release, version, apk, sha256(apk.digest));
        }
        return best;
    }

    /**
     * The newest candidate across several sources' lists; each release keeps its own source's asset
     * rules, and the higher tag wins regardless of which source publishes it.
     */
    static Update pickAll(List<List<Release>> lists, int[] installed) {
        return pickAll(lists, installed, true);
    }

    static Update pickAll(List<List<Release>> lists, int[] installed, boolean betas) {
        if (lists == null) return null;
        List<Release> all = new ArrayList<>();
        for (List<Release> list : lists) {
            // Releases are taken list by list, so on a tie the earlier list's release wins.
            if (list != null) all.addAll(list);
        }
        return pick(all, installed, betas);
    }

    /**
     * Whether the first non-draft release with the installed version is flagged a pre-release.
     */
    static boolean ownBeta(List<List<Release>> lists, int[] installed) {
        if (lists == null || installed == null) return false;
        for (List<Release> list : lists) {
            if (list == null) continue;
            for (Release release : list) {
                if (release == null || release.draft) continue;
                int[] version = tagVersion(release.tag);
                // The first matching release decides, in list order across lists.
                if (version != null && compare(version, installed) == 0) return release.prerelease;
            }
        }
        return false;
    }

    /**
     * Formats a byte size in binary megabytes (1 MB = 1048576 bytes).
     */
    static String mb(long bytes) {
        // Locale.US keeps the decimal point a dot; 1572864 bytes gives "1.5 MB".
        return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
    }
}
