package dev.peanuts.local;

import java.util.List;

/** Whether this device can join a listed room, and if not the first reason why. */
public enum RoomCompat {
    OK, OTHER_PROTOCOL, OTHER_GAME, NOT_BUILT, OTHER_VERSION, OTHER_MODS;

    /** The verdict, checked in order: record version, game, built here, build, mods. */
    public static RoomCompat of(RoomTxt theirs, Local here) {
        if (theirs.version != RoomTxt.VERSION) return OTHER_PROTOCOL;
        if (!theirs.titleId.equalsIgnoreCase(here.titleId)) return OTHER_GAME;
        if (!here.built) return NOT_BUILT;
        if (here.build == null || !here.build.equalsIgnoreCase(theirs.build)) return OTHER_VERSION;
        if (!here.mods.equalsIgnoreCase(theirs.mods)) return OTHER_MODS;
        return OK;
    }

    /** This device's side of a title: its build, display version and mods. */
    public static final class Local {
        public final String titleId;
        /** The main build id of the pack, null when unknown. */
        public final String build;
        /** The version as players know it, null when unknown. */
        public final String display;
        /** The mods fingerprint. */
        public final String mods;
        /** How many mods are on. */
        public final int modsOn;
        /** Whether the game is built here. */
        public final boolean built;

        public Local(String titleId, String build, String display, String modsDigest, int modsOn,
                     boolean built) {
            this.titleId = titleId;
            this.build = build;
            this.display = display;
            this.mods = modsDigest;
            this.modsOn = modsOn;
            this.built = built;
        }

        /** The main build id from pack.tsv's "build\tmain=<id>" line, null when there is none. */
        public static String mainBuild(List<String> packTsv) {
            for (String line : packTsv) {
                String[] c = line.split("\t");
                if (c.length >= 2 && c[0].equals("build") && c[1].startsWith("main=")) {
                    String id = c[1].substring(5).trim();
                    return id.isEmpty() ? null : id;
                }
            }
            return null;
        }

        /**
         * The display version of the pack's main build: the third column of the game.tsv
         * "build" row whose main hash matches it on the first 32 characters; null when none does.
         */
        public static String display(List<String> packTsv, List<String> gameTsv) {
            String main = mainBuild(packTsv);
            if (main == null || main.length() < 32) return null;
            for (String line : gameTsv) {
                String[] c = line.split("\t");
                if (c.length < 4 || !c[0].equals("build")) continue;
                for (int i = 3; i < c.length; i++) {
                    String[] role = c[i].split("=", 2);
                    if (role.length == 2 && role[0].equals("main") && role[1].length() >= 32
                            && role[1].substring(0, 32).equalsIgnoreCase(main.substring(0, 32))) {
                        return c[2].trim().isEmpty() ? null : c[2].trim();
                    }
                }
            }
            return null;
        }
    }
}
