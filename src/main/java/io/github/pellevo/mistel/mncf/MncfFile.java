/*
 * Holds one parsed MNCF file as a read-only snapshot. Package code fills a mutable Parts carrier,
 * and the constructor copies its lists, maps and byte arrays into unmodifiable views, so later
 * edits to the Parts do not reach the file. The raw bytes, the signed bytes and each signer key
 * are cloned again on every read, so callers always get their own arrays. The doc, origin and i18n
 * maps are stored and returned as given, without a copy or wrapper.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The read-only MNCF document. Byte arrays are returned as copies; lists and
 * maps are unmodifiable.
 */
public final class MncfFile {
    private final byte[] data, signed;
    private final SignatureResult signature;
    private final Map<String, Object> doc;
    private final String name;
    private final Platform platform;
    private final String gameId, gameName;
    private final List<String> authors;
    private final String about, fileVersion;
    private final String id;
    private final List<byte[]> signers;
    private final Update update;
    private final List<Release> changes;
    private final String language;
    private final Map<String, Object> origin;
    private final List<String> required, optional;
    private final Map<String, Build> builds;
    private final Map<String, Map<Number, String>> choices;
    private final List<Cheat> cheats;
    private final List<Preset> presets;
    private final Map<String, Object> i18n;
    private final List<String> warnings;

    /**
     * Copying happens here so the Parts carrier can be reused or changed afterward. Element
     * objects such as Cheat, Build or Release are shared; only their containers are new. data and
     * signed must be non-null, since clone is called on both.
     */
    MncfFile(byte[] data, byte[] signed, SignatureResult signature, Parts p) {
        this.data = data.clone();
        this.signed = signed.clone();
        this.signature = signature;
        this.doc = p.doc;
        this.name = p.name;
        this.platform = p.platform;
        this.gameId = p.gameId;
        this.gameName = p.gameName;
        this.authors = Collections.unmodifiableList(new ArrayList<>(p.authors));
        this.about = p.about;
        this.fileVersion = p.fileVersion;
        this.id = p.id;
        this.signers = copies(p.signers);
        this.update = p.update;
        this.changes = Collections.unmodifiableList(new ArrayList<>(p.changes));
        this.language = p.language;
        this.origin = p.origin;
        this.required = Collections.unmodifiableList(new ArrayList<>(p.required));
        this.optional = Collections.unmodifiableList(new ArrayList<>(p.optional));
        this.builds = Collections.unmodifiableMap(new LinkedHashMap<>(p.builds));
        // choices is copied two levels deep. Each inner value-to-label map gets its own
        // unmodifiable LinkedHashMap, so neither the key set nor any label map can be changed
        // through choices(). Insertion order from Parts is kept.
        Map<String, Map<Number, String>> cvs = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Number, String>> e : p.choices.entrySet()) {
            cvs.put(e.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(e.getValue())));
        }
        this.choices = Collections.unmodifiableMap(cvs);
        this.cheats = Collections.unmodifiableList(new ArrayList<>(p.cheats));
        this.presets = Collections.unmodifiableList(new ArrayList<>(p.presets));
        this.i18n = p.i18n;
        this.warnings = Collections.unmodifiableList(new ArrayList<>(p.warnings));
    }

    /**
     * Clones each array into a new mutable list, keeping the order; an empty input yields an empty
     * list. It is used both when storing signers and on every signers() call, so a caller who
     * edits a returned key never alters the stored one.
     */
    static List<byte[]> copies(List<byte[]> in) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] b : in) {
            out.add(b.clone());
        }
        return out;
    }

    /** The raw file bytes. */
    public byte[] data() {
        return data.clone();
    }

    /** The signed bytes. */
    public byte[] signedBytes() {
        return signed.clone();
    }

    public SignatureResult signature() {
        return signature;
    }

    /** The raw document. */
    public Map<String, Object> doc() {
        return doc;
    }

    public String name() {
        return name;
    }

    public Platform platform() {
        return platform;
    }

    public String gameId() {
        return gameId;
    }

    public String gameName() {
        return gameName;
    }

    public List<String> authors() {
        return authors;
    }

    public String about() {
        return about;
    }

    public String fileVersion() {
        return fileVersion;
    }

    public String id() {
        return id;
    }

    /**
     * Returns a fresh list of fresh arrays on each call. The other list getters hand out the same
     * unmodifiable view every time.
     */
    public List<byte[]> signers() {
        return copies(signers);
    }

    public Update update() {
        return update;
    }

    public List<Release> changes() {
        return changes;
    }

    public String language() {
        return language;
    }

    public Map<String, Object> origin() {
        return origin;
    }

    public List<String> requiredExtensions() {
        return required;
    }

    public List<String> optionalExtensions() {
        return optional;
    }

    public Map<String, Build> builds() {
        return builds;
    }

    /** Choice value labels by key: {@code key -> (value -> label)}. */
    public Map<String, Map<Number, String>> choices() {
        return choices;
    }

    public List<Cheat> cheats() {
        return cheats;
    }

    /** The cheat with {@code cheatId}, or {@code null}. */
    public Cheat cheat(String cheatId) {
        // Scans the cheats in list order. If two cheats share an id, the first one wins; an id
        // with no match gives null rather than an exception.
        for (Cheat c : cheats) {
            if (c.id().equals(cheatId)) {
                return c;
            }
        }
        return null;
    }

    public List<Preset> presets() {
        return presets;
    }

    public Map<String, Object> i18n() {
        return i18n;
    }

    public List<String> warnings() {
        return warnings;
    }

    /** Mutable carrier of the parts the file is constructed from. */
    static final class Parts {
        Map<String, Object> doc;
        String name;
        Platform platform;
        String gameId, gameName;
        List<String> authors = new ArrayList<>();
        String about, fileVersion;
        String id;
        List<byte[]> signers = new ArrayList<>();
        Update update;
        List<Release> changes = new ArrayList<>();
        /**
         * Defaults to "en" when the language is never set. The collections start empty, so the
         * constructor's copies have something to copy even when a section is absent.
         */
        String language = "en";
        Map<String, Object> origin;
        List<String> required = new ArrayList<>();
        List<String> optional = new ArrayList<>();
        Map<String, Build> builds = new LinkedHashMap<>();
        Map<String, Map<Number, String>> choices = new LinkedHashMap<>();
        List<Cheat> cheats = new ArrayList<>();
        List<Preset> presets = new ArrayList<>();
        Map<String, Object> i18n = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
    }
}
