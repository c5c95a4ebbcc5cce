package dev.peanuts.mods;

import io.github.pellevo.mistel.mncf.CodeModule;
import io.github.pellevo.mistel.mncf.ConvertException;
import io.github.pellevo.mistel.mncf.Converter;
import io.github.pellevo.mistel.mncf.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Converts an Atmosphere cheat text for one build through the library's
 * converter.
 */
public final class MncfConvert {
    private MncfConvert() {
    }

    /**
     * Converts the Atmosphere text {@code main} for the build {@code hash}.
     *
     * @throws IllegalArgumentException the module is missing or not of this build
     * @throws ConvertException the converter refuses the text
     */
    public static String check(final String game, final String hash, final String main,
            final CodeModule module) throws ConvertException {
        // The Source is keyed by the uppercased build.
        final String want = hash.toUpperCase(Locale.ROOT);
        if (module == null || !sameBuild(module, want)) {
            throw new IllegalArgumentException(
                    "the main is not of build " + want);
        }
        final List<Source> sources = new ArrayList<>();
        sources.add(Source.builder(want, CheatSources.body(main)).module(module).build());
        return Converter.fromAtmosphere(sources,
                Converter.Options.forGame(game)).text();
    }

    /** Whether the module's build id starts with the given build. */
    static boolean sameBuild(final CodeModule module, final String want) {
        final String asked = module.buildId();
        // Only the module's id may be the longer one: "ABCD" passes for "AB", but not the reverse.
        // buildKey in MncfBuild accepts a prefix in either direction.
        return asked != null
                && asked.toUpperCase(Locale.ROOT).startsWith(want.toUpperCase(Locale.ROOT));
    }
}
