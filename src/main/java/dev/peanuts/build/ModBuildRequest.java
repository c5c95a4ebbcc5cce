package dev.peanuts.build;

import java.io.File;

/** Everything a build with mods needs. */
public final class ModBuildRequest {
    /** The game's dump to build from. */
    public File dump;
    /** The game's pack built without mods, which must already hold pack.tsv. */
    public File normalPack;
    /** The pack directory of the build. */
    public File packDir;
    /** The game's title id, 16 hex digits. */
    public String titleId;
    /** The game's name, shown while it builds. */
    public String name;
    /** Names the set of enabled mods; a build needs it nonempty. */
    public String variantId;
    /** The mods' arguments for the build; a build needs them nonempty. */
    public String modArgs;
    /** Scratch space for the build. */
    public File workDir;
}
