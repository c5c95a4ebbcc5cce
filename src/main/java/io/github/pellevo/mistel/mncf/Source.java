/*
 * Holds a source text tied to a build id, with an optional version, code module and build key.
 * Source.builder takes the two required values; version, module and buildKey may be set in any
 * order before build(), and any left unset stay null. A Source has no setters, and each build()
 * call makes a new instance from the builder's current values.
 */
package io.github.pellevo.mistel.mncf;

public final class Source {

    private final String buildId;
    private final String text;
    private final String version;
    private final CodeModule module;
    private final String buildKey;

    private Source(Builder b) {
        this.buildId = b.buildId;
        this.text = b.text;
        this.version = b.version;
        this.module = b.module;
        this.buildKey = b.buildKey;
    }

    public static Builder builder(String buildId, String text) {
        return new Builder(buildId, text);
    }

    public String buildId() {
        return buildId;
    }

    public String text() {
        return text;
    }

    public String version() {
        return version;
    }

    public CodeModule module() {
        return module;
    }

    public String buildKey() {
        return buildKey;
    }

    public static final class Builder {

        private final String buildId;
        private final String text;
        private String version;
        private CodeModule module;
        private String buildKey;

        private Builder(String buildId, String text) {
            this.buildId = buildId;
            this.text = text;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder module(CodeModule module) {
            this.module = module;
            return this;
        }

        public Builder buildKey(String buildKey) {
            this.buildKey = buildKey;
            return this;
        }

        public Source build() {
            return new Source(this);
        }
    }
}
