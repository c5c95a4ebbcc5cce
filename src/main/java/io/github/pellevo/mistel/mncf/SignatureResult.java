/*
 * Carries the outcome of a signature check: one of five status strings, the signer names, the key
 * ids read from the signature lines, and a key id to public-key map of the lines that verified.
 * The constructors copy both lists and clone every key array, so an instance does not change once
 * built; verified() hands out fresh copies on each call, while verifiedKeys() gives package code
 * the stored map without copying.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SignatureResult {

    public static final String VERIFIED = "verified";
    public static final String INVALID = "invalid";
    public static final String UNSIGNED = "unsigned";
    public static final String UNKNOWN_KEY = "unknown-key";
    public static final String REVOKED = "revoked";

    private final String result;
    private final List<String> signers;
    private final List<String> keyIds;
    private final Map<String, byte[]> verified;

    SignatureResult(String result, List<String> signers, List<String> keyIds) {
        // Used for results that carry no verified keys, such as the unsigned and early-invalid
        // returns of Signatures.check.
        this(result, signers, keyIds, Collections.emptyMap());
    }

    SignatureResult(
            String result,
            List<String> signers,
            List<String> keyIds,
            Map<String, byte[]> verified) {
        this.result = result;
        this.signers = Collections.unmodifiableList(new ArrayList<>(signers));
        this.keyIds = Collections.unmodifiableList(new ArrayList<>(keyIds));
        this.verified = Collections.unmodifiableMap(copy(verified));
    }

    private static Map<String, byte[]> copy(Map<String, byte[]> keys) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> e : keys.entrySet()) {
            out.put(e.getKey(), e.getValue().clone());
        }
        return out;
    }

    public String result() {
        return result;
    }

    public List<String> signers() {
        return signers;
    }

    public List<String> keyIds() {
        return keyIds;
    }

    /**
     * The key id → public-key map of the lines that checked out. Copies, so
     * a caller may keep them as they are.
     */
    public Map<String, byte[]> verified() {
        return Collections.unmodifiableMap(copy(verified));
    }

    /** The raw view of {@link #verified()}; internal, and not to be mutated. */
    Map<String, byte[]> verifiedKeys() {
        return verified;
    }

    @Override
    public String toString() {
        // Prints the status alone, or the status and the signer list, e.g. verified [a, b].
        return result + (signers.isEmpty() ? "" : " " + signers);
    }
}
