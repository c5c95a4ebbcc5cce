package dev.peanuts.update;

import java.util.function.Predicate;

/**
 * A release the check found, with the APK to download ({@link ApkDownload}).
 */
public final class Offer {

    /** The host GitHub serves release files from (see {@link #apkHost}). */
    static final String GITHUB_FILES = "https://release-assets.githubusercontent.com/";

    public final String tag;
    public final String version;
    /** Release notes from the listing. */
    public final String notes;
    /** Name of the release source. */
    public final String sourceName;
    /** The release page. */
    public final String page;
    public final boolean beta;

    /** The APK to download. */
    public final ApkDownload.Want apk;

    /** Which URLs the APK may be downloaded from. */
    final Predicate<String> apkHost;

    /**
     * @param apkHost which hosts are allowed.
     */
    public Offer(String tag, String version, String notes, String url,
                 String asset, long size, String digest,
                 String sourceName, String page, boolean beta,
                 Predicate<String> apkHost) {
        this.tag = tag;
        this.version = version;
        this.notes = notes;
        this.sourceName = sourceName;
        this.page = page;
        this.beta = beta;
        // Below, the host rule widens only for the source named exactly "GitHub". GITHUB_FILES
        // ends in a slash, so a URL on a longer host name that merely begins the same way does not
        // pass.
        this.apk = new ApkDownload.Want(tag, url, asset, size, digest);
        // GitHub sources also allow GitHub's release file host.
        this.apkHost = "GitHub".equals(sourceName)
                ? apkHost.or(u -> u.startsWith(GITHUB_FILES))
                : apkHost;
    }
}
