/*
 * Keeps the Ed25519 public keys that a signature check may accept, filed by key id, along with a
 * set of revoked ids. Keys enter through trust or through fromToml, which validates a mncf-keys/1
 * document and feeds its entries to trust and revoke. Signatures.check asks isRevoked before
 * keys(id), so a revoked id fails even while its keys are still filed. Both collections keep
 * insertion order and only grow.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class TrustList {

    private static final Pattern KEY_ID = Pattern.compile("[0-9a-f]{16}");

    /**
     * An id is Signatures.keyId, the first 8 bytes of SHA-256 as 16 hex digits, so distinct keys
     * can share an id and each id holds a list; trusting the same key twice adds a second entry.
     */
    private final Map<String, List<Key>> keys = new LinkedHashMap<>();
    private final Set<String> revoked = new LinkedHashSet<>();

    public TrustList trust(String name, byte[] publicKey) {
        // Only the length is checked here, and the key is cloned so later changes to the caller's
        // array do not reach the list.
        if (publicKey.length != 32) {
            throw new IllegalArgumentException("an Ed25519 public key is 32 bytes");
        }
        String id = Signatures.keyId(publicKey);
        List<Key> l = keys.get(id);
        if (l == null) {
            l = new ArrayList<>();
            keys.put(id, l);
        }
        l.add(new Key(name, publicKey.clone()));
        return this;
    }

    public TrustList revoke(String keyId) {
        revoked.add(Py.lower(keyId));
        return this;
    }

    public Set<String> revoked() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(revoked));
    }

    boolean isRevoked(String keyId) {
        // An exact match; the ids Signatures.check passes in are already lower-case hex because of
        // its line pattern.
        return revoked.contains(keyId);
    }

    /** The keys filed under this id (several distinct keys may share one). */
    List<Key> keys(String keyId) {
        List<Key> l = keys.get(keyId);
        // An unknown id gives an empty list rather than null.
        return l == null ? Collections.emptyList() : l;
    }

    static final class Key {
        final String name;
        final byte[] publicKey;

        Key(String name, byte[] publicKey) {
            this.name = name;
            this.publicKey = publicKey;
        }
    }

    /**
     * Loads a trust-list document (the `mncf-keys/1` format).
     *
     * @throws MncfException A distinct error on malformed TOML (`toml`), on a
     *                       missing format tag (`format`) and on schema
     *                       violations (`schema:key`, `schema:revoked`).
     */
    public static TrustList fromToml(String text) throws MncfException {
        // The isEmpty test below comes first because iterator().next() would throw on an empty
        // document.
        Map<String, Object> doc = Mncf.parseToml(text, "toml");
        // the format tag must be the first key of the document
        if (doc.isEmpty() || !doc.keySet().iterator().next().equals("format")
                || !"mncf-keys/1".equals(doc.get("format"))) {
            throw new MncfException(
                    "format", "`format = \"mncf-keys/1\"` must be the first key of a trust list");
        }
        TrustList t = new TrustList();

        // An absent key or revoked entry counts as an empty list, so a document with only the
        // format line gives an empty trust list.
        Object k = doc.containsKey("key") ? doc.get("key") : Collections.emptyList();
        Object r = doc.containsKey("revoked") ? doc.get("revoked") : Collections.emptyList();
        if (!isTableArrayOrEmpty(k)) {
            throw new MncfException("schema:key", "`key` must be an array of tables");
        }
        // Keys are trusted one by one before revoked is type-checked, but any failure throws, so
        // no partly filled list is returned.
        for (Object o : (List<?>) k) {
            Map<?, ?> e = (Map<?, ?>) o;
            Object name = e.get("name");
            Object pub = e.get("public");
            // undecodable base64 leaves the key empty, which fails the check below
            byte[] decoded = new byte[0];
            if (pub instanceof String) {
                try {
                    decoded = Base64.getDecoder().decode((String) pub);
                } catch (IllegalArgumentException bad) {
                    decoded = new byte[0];
                }
            }
            // The re-encode comparison accepts only the standard padded encoding of exactly those
            // 32 bytes; input that decodes but is written differently, such as without its
            // padding, is rejected, as is a public value that is not a string.
            if (!(name instanceof String)
                    || ((String) name).isEmpty()
                    || decoded.length != 32
                    || !Base64.getEncoder().encodeToString(decoded).equals(pub)) {
                throw new MncfException("schema:key", "a key needs a `name` and a `public` key of 32 bytes in base64");
            }
            // id is optional; when present it must equal the computed id, and the message shows
            // both.
            if (e.containsKey("id") && !Signatures.keyId(decoded).equals(e.get("id"))) {
                throw new MncfException(
                        "schema:key",
                        "the key id of "
                                + Py.repr(name)
                                + " is "
                                + Signatures.keyId(decoded)
                                + ", not "
                                + Py.repr(e.get("id")));
            }
            t.trust((String) name, decoded);
        }
        if (!isTableArrayOrEmpty(r)) {
            throw new MncfException("schema:revoked", "`revoked` must be an array of tables");
        }
        for (Object o : (List<?>) r) {
            Map<?, ?> e = (Map<?, ?>) o;
            Object id = e.get("id");
            // Revoked ids are checked against KEY_ID, the shape keyId produces, and need not
            // belong to any trusted key.
            if (!Py.matches(KEY_ID, id)) {
                throw new MncfException("schema:revoked", "a revoked key needs an `id` of 16 lower-case hexadecimal digits");
            }
            t.revoke((String) id);
        }
        return t;
    }

    /**
     * True for an empty list or a list made only of maps; a value that is not a List at all is
     * refused.
     */
    private static boolean isTableArrayOrEmpty(Object v) {
        if (!(v instanceof List)) {
            return false;
        }
        for (Object o : (List<?>) v) {
            if (!(o instanceof Map)) {
                return false;
            }
        }
        return true;
    }
}
