package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The error digest: the rows of digest/errors.tsv, each a pattern over an
 * error token and the texts it yields for the player.
 */
final class Errors {
   static final String ASSET = "digest/errors.tsv";
   /* Android's regex engine does not take UNICODE_CHARACTER_CLASS. */
   private static final int FLAGS = "The Android Project".equals(System
      .getProperty("java.vendor")) ? 0 : Pattern.UNICODE_CHARACTER_CLASS;
   /**
    * One digit only: {0} to {9}. A slot such as {10} is left as it stands.
    */
   private static final Pattern SLOT = Pattern.compile("\\{(\\d)\\}");

   private Errors() {
   }

   /** The rows of the table in file order; empty and # lines are skipped,
    * and the first other line must be the header.
    *
    * @throws IllegalArgumentException if the header is not the expected one */
   static List<Row> table(String text) {
      List<Row> rows = new ArrayList<>();
      // The limit of -1 keeps trailing empty lines. They are skipped below, but the index still
      // matches the file line for error messages.
      String[] lines = text.split("\n", -1);
      boolean header = false;

      for (int i = 0; i < lines.length; i++) {
         String line = lines[i];

         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }

         String[] f = line.split("\t", -1);

         // Extra header columns are allowed. Text with no data or header line returns an empty
         // list rather than throwing.
         if (!header) {
            if (f.length < 6 || !f[0].equals("id") || !f[1].equals("when")
                  || !f[2].equals("cause") || !f[3].equals("player")
                  || !f[4].equals("do") || !f[5].equals("doc")) {
               throw new IllegalArgumentException("line " + (i + 1)
                  + ": header is not id when cause player do doc");
            }

            header = true;
            continue;
         }

         String[] cols = new String[6];

         // Short rows are padded with empty fields, and columns past the sixth are dropped.
         for (int c = 0; c < 6; c++) {
            cols[c] = c < f.length ? f[c] : "";
         }

         // A malformed when pattern throws from Pattern.compile here, ending the whole table read.
         rows.add(new Row(cols[0], cols[1], cols[2], cols[3], cols[4],
            cols[5]));
      }

      return rows;
   }

   /** Whether the token is one of the generic exit words. */
   static boolean fallback(String token) {
      return token.equals("killed") || token.equals("unknown");
   }

   /** The first row whose when matches, the matched groups filling the
    * cause, player and do fields.
    *
    * @return null if no row fits
    */
   static Error match(List<Row> rows, String token) {
      for (Row row : rows) {
         Matcher m = row.rx.matcher(token);

         // find, not matches, so an unanchored pattern fits anywhere in the token. The first
         // fitting row wins, so row order matters.
         if (m.find()) {
            return new Error(row.id, fill(row.cause, m), fill(row.player, m),
               fill(row.todo, m), row.doc, token);
         }
      }

      return null;
   }

   /** Replaces {n} with capture group n, or with nothing when the group is
    * absent. */
   private static String fill(String template, Matcher m) {
      Matcher sub = SLOT.matcher(template);
      // appendReplacement takes a StringBuffer in this API.
      StringBuffer out = new StringBuffer();

      while (sub.find()) {
         // {0} is the whole match.
         int g = sub.group(1).charAt(0) - '0';
         // quoteReplacement keeps $ and \ in the captured text literal.
         sub.appendReplacement(out, Matcher.quoteReplacement(
            g <= m.groupCount() && m.group(g) != null ? m.group(g) : ""));
      }

      sub.appendTail(out);
      return out.toString();
   }

   /** One line of the table. */
   static final class Row {
      final String id;
      final String when;
      final String cause;
      final String player;
      final String todo;
      final String doc;
      final Pattern rx;

      Row(String id, String when, String cause, String player, String todo,
            String doc) {
         this.id = id;
         this.when = when;
         this.cause = cause;
         this.player = player;
         this.todo = todo;
         this.doc = doc;
         rx = Pattern.compile(when, FLAGS);
      }
   }

   /** What one error token means for the player. */
   static final class Error {
      final String id;
      final String cause;
      final String player;
      final String todo;
      final String doc;
      /** The token the row matched. */
      final String fact;
      /** Filled in after matching. */
      String tech;

      Error(String id, String cause, String player, String todo, String doc,
            String fact) {
         this.id = id;
         this.cause = cause;
         this.player = player;
         this.todo = todo;
         this.doc = doc;
         this.fact = fact;
      }
   }
}
