package dev.peanuts.users;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Each user's picture: a Mii on a background colour, or a firmware picture. Kept in
 * files/users/pictures.tsv as "uid, background, Mii id, firmware picture" lines; a user with no
 * line gets a background picked by their place in the list.
 */
public final class UserPictures {
    /** Background colours (RGB): blue, green, red, orange, purple, grey, light blue, brown. */
    public static final int[] BACKGROUNDS = {
            0x2F6FD6, 0x3E9B4F, 0xD6455A, 0xE8962E, 0x8056C8, 0x8A8A8A, 0x4FB6E0, 0x8B5E3C,
    };

    private UserPictures() {}

    public static final class Picture {
        final int background;
        final String mii;
        final String firmware;

        Picture(int background, String mii, String firmware) {
            this.background = Math.floorMod(background, BACKGROUNDS.length);
            this.mii = mii == null || mii.isEmpty() ? null : mii;
            this.firmware = firmware == null || firmware.isEmpty() ? null : firmware;
        }

        /** The hex create id of the user's Mii, or null. */
        public String mii() {
            return mii;
        }

        /** The index into BACKGROUNDS. */
        public int background() {
            return background;
        }

        /** The name of the firmware picture in FirmwarePictures.dir, or null. */
        public String firmware() {
            return firmware;
        }
    }

    static File file(File filesDir) {
        return new File(new File(filesDir, "users"), "pictures.tsv");
    }

    private static List<String[]> rows(File filesDir) {
        List<String[]> rows = new ArrayList<>();
        File f = file(filesDir);
        if (!f.isFile()) return rows;
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] c = line.split("\t", -1);
                if (c.length == 4 && !c[0].isEmpty()) rows.add(c);
            }
        } catch (IOException ignored) {
            // An unreadable file gives every user the default picture.
        }
        return rows;
    }

    private static void write(File filesDir, List<String[]> rows) throws IOException {
        File f = file(filesDir);
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        StringBuilder out = new StringBuilder();
        for (String[] r : rows) out.append(String.join("\t", r)).append('\n');
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The user's picture; without a choice, the background at their list index. */
    public static Picture of(File filesDir, String uid, int listIndex) {
        for (String[] r : rows(filesDir)) {
            if (!r[0].equals(uid)) continue;
            int bg;
            try {
                bg = Integer.parseInt(r[1]);
            } catch (NumberFormatException e) {
                bg = listIndex;
            }
            return new Picture(bg, r[2], r[3]);
        }
        return new Picture(listIndex, null, null);
    }

    /** Keeps the user's choice. */
    static void set(File filesDir, String uid, Picture p) throws IOException {
        List<String[]> rows = rows(filesDir);
        rows.removeIf(r -> r[0].equals(uid));
        rows.add(new String[]{uid, String.valueOf(p.background),
                p.mii == null ? "" : p.mii, p.firmware == null ? "" : p.firmware});
        write(filesDir, rows);
    }

    /** Forgets a removed user's picture. */
    public static void remove(File filesDir, String uid) throws IOException {
        List<String[]> rows = rows(filesDir);
        if (rows.removeIf(r -> r[0].equals(uid))) write(filesDir, rows);
    }

    /** A deleted Mii leaves every picture it was in; the background stays. */
    public static void forgetMii(File filesDir, String miiHex) throws IOException {
        List<String[]> rows = rows(filesDir);
        boolean changed = false;
        for (String[] r : rows) {
            if (r[2].equalsIgnoreCase(miiHex)) {
                r[2] = "";
                changed = true;
            }
        }
        if (changed) write(filesDir, rows);
    }

    /** The users whose picture is this Mii. */
    static List<String> usersOf(File filesDir, String miiHex) {
        List<String> uids = new ArrayList<>();
        for (String[] r : rows(filesDir)) if (r[2].equalsIgnoreCase(miiHex)) uids.add(r[0]);
        return uids;
    }
}
