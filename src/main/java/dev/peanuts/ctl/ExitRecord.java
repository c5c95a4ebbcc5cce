package dev.peanuts.ctl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lee el "exit record" de un juego: lineas {@code clave=valor}.
 */
public final class ExitRecord {

    private ExitRecord() {
    }

    /**
     * Las llaves del record tal como vienen del texto.
     *
     * No tira excepcion con lineas malas ni con un texto nulo; las ignora.
     */
    public static Map<String, String> parse(String text) {
        // When a key repeats, the later line overwrites the earlier one.
        Map<String, String> record = new HashMap<>();
        if (text == null) return record;

        // Trim also strips a trailing \r, so CRLF text gives the same keys.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            // Lines with no '=' or an empty key are skipped. Only the first '=' splits, so "a=b=c"
            // gives key "a" and value "b=c".
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            record.put(key, value);
        }
        return record;
    }

    /**
     * PID en caso de haber, si no -1.
     */
    public static int pid(Map<String, String> record) {
        try {
            // A missing or non-numeric pid gives -1.
            return Integer.parseInt(record.getOrDefault("pid", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Forma de un game para `status`. {@code null} si el record no tiene titleid.
     *
     * running y title_id siempre; name, pid, since y log solo si estan en el
     * record; ended_as solo cuando el juego ya no corre y el record trae "state".
     */
    public static Map<String, Object> game(Map<String, String> record,
                                           boolean running) {
        // The title id is read from the "title" key.
        String titleId = record.get("title");
        if (titleId == null || titleId.isEmpty()) return null;

        Map<String, Object> game = new LinkedHashMap<>();
        game.put("running", running);
        game.put("title_id", titleId);
        if (record.get("name") != null) game.put("name", record.get("name"));
        // A pid of 0 or less is left out.
        if (pid(record) > 0) game.put("pid", pid(record));
        try {
            // since is left out unless start parses as a long.
            game.put("since", Long.parseLong(record.getOrDefault("start", "")));
        } catch (NumberFormatException ignored) {
        }
        if (record.get("log") != null) game.put("log", record.get("log"));
        if (!running && record.get("state") != null)
            game.put("ended_as", record.get("state"));
        return game;
    }
}
