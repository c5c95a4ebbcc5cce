package dev.peanuts.overlay;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The chip's temperature, from the hottest CPU or SoC thermal zone the system lets us read. */
public final class SocTemp {
    private SocTemp() {}

    private static final File ZONES = new File("/sys/class/thermal");

    /** Degrees Celsius, or Integer.MIN_VALUE when no zone can be read. */
    public static int celsius() {
        File[] zones = ZONES.listFiles((d, n) -> n.startsWith("thermal_zone"));
        if (zones == null) return Integer.MIN_VALUE;
        int best = Integer.MIN_VALUE;
        for (File zone : zones) {
            String type = read(new File(zone, "type")).toLowerCase(java.util.Locale.ROOT);
            if (!(type.contains("cpu") || type.contains("soc") || type.contains("tsens")
                    || type.contains("mtktscpu"))) continue;
            try {
                long raw = Long.parseLong(read(new File(zone, "temp")));
                // Most zones report millidegrees; a few report whole degrees.
                int c = (int) (raw > 1000 ? raw / 1000 : raw);
                if (c > 0 && c < 150) best = Math.max(best, c);
            } catch (NumberFormatException ignored) {
            }
        }
        return best;
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
