package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The time-of-day override, set with a date picker and a time picker, or cleared back to the phone's clock. */
final class TimeOfDay {
  private TimeOfDay() {}

  /** The override as text, or the phone's clock when there is none. */
  static String label(Context context) {
    String epoch = Prefs.timeOverride(context);
    // Stored as "yyyy-MM-ddTHH:mm". An empty string means no override.
    return epoch.isEmpty() ? "The phone's clock" : epoch.replace('T', ' ');
  }

  /** Offer picking a date and time, or going back to the phone's clock; runs {@code onApply} after a change. */
  static void dialog(Activity a, Runnable onApply) {
    String[] choices = {"Pick a date and time…", "The phone's clock"};
    new AlertDialog.Builder(a)
        .setTitle("Time of day")
        .setItems(
            choices,
            (d, which) -> {
              if (which == 0) pickDate(a, onApply);
              else {
                // null clears the override.
                Prefs.timeOverride(a, null);
                onApply.run();
              }
            })
        .setNegativeButton("Cancel", null)
        .show();
  }

  private static void pickDate(Activity a, Runnable onApply) {
    Calendar when = Calendar.getInstance();
    String current = Prefs.timeOverride(a);
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
    if (!current.isEmpty()) {
      try {
        // Stamps without seconds get ":00" to fit the pattern. "2026-03-01T07:30" (16 chars)
        // becomes "2026-03-01T07:30:00".
        when.setTime(iso.parse(current.length() == "yyyy-MM-ddTHH:mm".length() ? current + ":00" : current));
      } catch (ParseException ignored) {
        // unreadable leftover: the pickers start at now
      }
    }
    new DatePickerDialog(
            a,
            (pd, year, month, day) -> {
              // The picker's month is 0-based, as Calendar's is.
              when.set(year, month, day);
              new TimePickerDialog(
                      a,
                      (tp, hour, minute) -> {
                        when.set(Calendar.HOUR_OF_DAY, hour);
                        when.set(Calendar.MINUTE, minute);
                        // Seconds are zeroed, since the stored stamp holds minutes only.
                        when.set(Calendar.SECOND, 0);
                        // Locale.ROOT keeps ASCII digits, whatever the phone's language.
                        String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT).format(when.getTime());
                        if (!valid(stamp)) {
                          Toast.makeText(a, "Not a valid date and time: " + stamp, Toast.LENGTH_LONG).show();
                          return;
                        }
                        Prefs.timeOverride(a, stamp);
                        onApply.run();
                      },
                      when.get(Calendar.HOUR_OF_DAY),
                      when.get(Calendar.MINUTE),
                      true)
                  .show();
            },
            when.get(Calendar.YEAR),
            when.get(Calendar.MONTH),
            when.get(Calendar.DAY_OF_MONTH))
        .show();
  }

  /**
   * A shape check can pass (2026-02-30T05:00) while naming a day that does not exist. SimpleDateFormat is lenient by
   * default and rolls such a day over, so leniency is switched off before parsing.
   */
  static boolean valid(String stamp) {
    // Seconds are optional in the shape.
    if (stamp == null || !stamp.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?")) return false;
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
    f.setLenient(false);
    try {
      // The same seconds padding as pickDate uses.
      f.parse(stamp.length() == "yyyy-MM-ddTHH:mm".length() ? stamp + ":00" : stamp);
      return true;
    } catch (ParseException unparseable) {
      return false;
    }
  }
}
