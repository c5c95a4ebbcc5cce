package io.github.pellevo.mistel.mncf;

/**
 * An update source a package names: its url and the host of that url.
 */
public final class Update {

    private final String url;
    private final String host;

    /**
     * Created only within this package, with host stored as given.
     */
    Update(String url, String host) {
        this.url = url;
        this.host = host;
    }

    public String url() {
        return url;
    }

    /** The host of {@link #url()}. */
    public String host() {
        return host;
    }

    @Override
    public String toString() {
        return url;
    }
}
