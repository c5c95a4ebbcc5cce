package dev.daltavik.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The rewrite cache keys of a title: SHA-256 over the tools, the title, its
 *  state, patches.py and game.tsv, once for every combination of tool
 *  variants listed under rewriter_equiv/&lt;tool&gt;.&lt;suffix&gt;. */
final class RewriteKey {
    private RewriteKey() {
    }

    /** Feeds the title's own state into the key. */
    interface Module {
        void hash(MessageDigest d) throws IOException;
    }

    static final String EQUIV = "dm/tools/rewriter_equiv/";

    /** The name game.tsv's build rows are hashed under. */
    static final String ROWS = "game.tsv build rows";

    /** The build and fps_decouple rows of game.tsv, every field stripped,
     *  one row per line. */
    static byte[] buildRows(byte[] tsv) {
        StringBuilder rows = new StringBuilder();
        for (String line : new String(tsv, StandardCharsets.ISO_8859_1)
                .split("\n", -1)) {
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = strip(f[i]);
            }
            if (f[0].equals("build") || f[0].equals("fps_decouple")) {
                rows.append(String.join("\t", f)).append('\n');
            }
        }
        return rows.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Strips spaces, CR, VT and FF from both ends; tabs and newlines are
     *  already split away. */
    private static String strip(String value) {
        String drop = " \r\u000B\f";
        int start = 0;
        int end = value.length();
        while (start < end && drop.indexOf(value.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && drop.indexOf(value.charAt(end - 1)) >= 0) {
            end--;
        }
        return value.substring(start, end);
    }

    /** Every candidate key, each ending in " target=android". game.tsv is
     *  tried as its build rows, as the shipped file, and as versionTsv when
     *  that differs but has the same build rows. */
    static List<String> keys(Map<String, byte[]> env, String[] rev,
                             String tsvPrefix, String title, Module state,
                             byte[] versionTsv) throws IOException {
        List<List<Object[]>> combos = new ArrayList<>();
        combos.add(new ArrayList<>());
        for (String tool : rev) {
            byte[] canonical = env.get("dm/tools/" + tool);
            if (canonical == null) {
                throw new IOException("the APK's tools have no dm/tools/" + tool);
            }
            List<byte[]> variants = new ArrayList<>();
            variants.add(canonical);
            String prefix = EQUIV + tool + ".";
            // sorted iteration keeps the variant order deterministic
            for (Map.Entry<String, byte[]> e : new TreeMap<>(env).entrySet()) {
                String k = e.getKey();
                if (k.startsWith(prefix) && k.length() > prefix.length()
                        && k.indexOf('.', prefix.length()) < 0) {
                    variants.add(e.getValue());
                }
            }
            List<List<Object[]>> grown = new ArrayList<>();
            for (List<Object[]> c : combos) {
                for (byte[] v : variants) {
                    List<Object[]> next = new ArrayList<>(c);
                    next.add(new Object[]{tool, v});
                    grown.add(next);
                }
            }
            combos = grown;
        }

        // One partial digest per tool combination; the common part is fed to
        // all of them at once, then each game.tsv choice finishes a clone.
        List<MessageDigest> common = new ArrayList<>();
        for (List<Object[]> combo : combos) {
            MessageDigest digest = sha256();
            for (Object[] tool : combo) {
                part(digest, (String) tool[0], (byte[]) tool[1]);
            }
            common.add(digest);
        }
        MessageDigest stable = new Tee(common);
        stable.update((title + "\0").getBytes(StandardCharsets.UTF_8));
        state.hash(stable);
        byte[] patches = env.get(tsvPrefix + "patches.py");
        if (patches != null) {
            part(stable, "patches.py", patches);
        }

        byte[] tsv = env.get(tsvPrefix + "game.tsv");
        if (tsv == null) {
            throw new IOException("the APK's tools have no "
                    + tsvPrefix + "game.tsv");
        }
        List<Object[]> tsvChoices = new ArrayList<>();
        tsvChoices.add(new Object[]{ROWS, buildRows(tsv)});
        tsvChoices.add(new Object[]{"game.tsv", tsv});
        if (versionTsv != null && !Arrays.equals(versionTsv, tsv)
                && Arrays.equals(buildRows(versionTsv), buildRows(tsv))) {
            tsvChoices.add(new Object[]{"game.tsv", versionTsv});
        }

        List<String> out = new ArrayList<>();
        for (Object[] input : tsvChoices) {
            for (MessageDigest partial : common) {
                MessageDigest d;
                try {
                    d = (MessageDigest) partial.clone();
                } catch (CloneNotSupportedException e) {
                    throw new IOException(e);
                }
                part(d, (String) input[0], (byte[]) input[1]);
                StringBuilder hex = new StringBuilder();
                for (byte b : d.digest()) {
                    hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                }
                out.add(hex + " target=android");
            }
        }
        return out;
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void part(MessageDigest digest, String name, byte[] data) {
        digest.update((name + "\0").getBytes(StandardCharsets.UTF_8));
        digest.update(data);
    }

    /** Feeds one byte stream to several digests; it has no digest of its
     *  own. */
    private static final class Tee extends MessageDigest {
        private final List<MessageDigest> digests;

        Tee(List<MessageDigest> digests) {
            super("tee");
            this.digests = digests;
        }

        @Override
        protected void engineUpdate(byte input) {
            for (MessageDigest digest : digests) {
                digest.update(input);
            }
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int length) {
            for (MessageDigest digest : digests) {
                digest.update(input, offset, length);
            }
        }

        @Override
        protected byte[] engineDigest() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineReset() {
            for (MessageDigest digest : digests) {
                digest.reset();
            }
        }
    }
}
