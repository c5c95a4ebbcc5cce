package dev.daltavik.android;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

/** The software-keyboard request surfaced as a real Android text box + keyboard. */
final class TextInput {
  private TextInput() {}

  /** The waiting guest thread posts the dialog here, onto the UI thread. */
  private static final Handler UI = new Handler(Looper.getMainLooper());

  private static String utf8(byte[] b) {
    return b == null ? "" : new String(b, StandardCharsets.UTF_8);
  }

  /** One keyboard request from the game, and the dialog and answer that go with it. */
  private static final class Request {
    final String title;
    final String sub;
    final String guide;
    final String initial;
    final int max;
    final int min;
    String typed;
    boolean done;
    String result;

    Request(String title, String sub, String guide, String initial, int max, int min) {
      this.title = title;
      this.sub = sub;
      this.guide = guide;
      this.initial = initial;
      this.max = max;
      this.min = min;
    }

    AlertDialog dialog;
  }

  private static Request pending;
  // The game screen the pending keyboard is drawn on.
  private static GameActivity screen;

  /** Block a worker-thread caller until the user confirms or cancels; returns the text or null on cancel. */
  static byte[] ask(byte[] title, byte[] sub, byte[] guide, byte[] initial, int max, int min) {
    // A negative max or min counts as 0. A max of 0 means no length limit.
    Request r =
        new Request(
            utf8(title), utf8(sub), utf8(guide), utf8(initial), Math.max(0, max), Math.max(0, min));
    // For example, min 10 with max 8: the box asks for 8.
    if (r.max > 0 && r.min > r.max) {
      Native.note("[RED] keyboard: minimum length " + r.min + " above the maximum "
          + r.max + ": the maximum is used as the minimum");
    }
    // Only one request is pending. It is set before the post, so show finds it.
    synchronized (TextInput.class) {
      pending = r;
    }
    UI.post(TextInput::show);
    // The loop guards against spurious wakeups. done is set under r's lock in finish.
    synchronized (r) {
      while (!r.done) {
        try {
          r.wait();
        } catch (InterruptedException e) {
          // The interrupt flag is restored, and the null result reads as a cancel.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    synchronized (TextInput.class) {
      if (pending == r) pending = null; // worker was interrupted while parked: drop the orphan
    }
    return r.result == null ? null : r.result.getBytes(StandardCharsets.UTF_8);
  }

  // Close a request and hand its answer in; the single funnel so a pending request always gets notified.
  private static void finish(Request r, String result) {
    // Every path out (OK, Done, Cancel, back, a closing screen) comes through here, so ask is
    // always woken.
    if (r.dialog != null) {
      r.dialog.setOnDismissListener(null);
      r.dialog.dismiss();
      r.dialog = null;
    }
    synchronized (TextInput.class) {
      if (pending == r) pending = null;
    }
    synchronized (r) {
      r.result = result;
      r.done = true;
      r.notifyAll();
    }
  }

  /** The running screen called in: draw its keyboard if a game is waiting for one. */
  static void screen(GameActivity activity) {
    // A request that came while no screen was up is drawn now.
    screen = activity;
    show();
  }

  /**
   * The game screen went away. Its dialog is closed and what was typed is kept for the next one; when the screen is
   * finishing, the game gets a cancel.
   */
  static void gone(GameActivity activity) {
    // An older screen going away after a newer one has registered leaves the newer one in place.
    if (screen != activity) return;
    screen = null;
    Request r;
    synchronized (TextInput.class) {
      r = pending;
    }
    if (r == null) return;
    if (r.dialog != null) {
      // keep the typed text for the dialog that comes back after the screen is rebuilt
      r.typed = ((EditText) r.dialog.findViewById(android.R.id.edit)).getText().toString();
      r.dialog.setOnDismissListener(null);
      r.dialog.dismiss();
      r.dialog = null;
    }
    // When the screen is not finishing (rebuilt, for example on rotation), the request stays
    // pending for the next screen call.
    if (activity.isFinishing()) {
      Native.note("[RED] keyboard: the game's screen closed while its input box was up: the game gets a cancel");
      finish(r, null);
    }
  }

  // The length of the text, counted in UTF-16 units.
  private static int chars(CharSequence s) {
    // LengthFilter counts the same units, so a character outside the BMP counts 2 on both sides.
    return s.length();
  }

  /** Draw the pending keyboard if there is one, a screen to draw on, and no dialog already up. UI thread only. */
  private static void show() {
    final Request r;
    synchronized (TextInput.class) {
      r = pending;
    }
    GameActivity a = screen;
    // A dialog already up blocks a second one when the post and a screen call both arrive.
    if (r == null || r.done || r.dialog != null || a == null || a.isFinishing() || a.isDestroyed()) {
      return;
    }
    // the minimum the box asks for, never above the maximum
    final int min = r.max > 0 ? Math.min(r.min, r.max) : r.min;

    EditText edit = new EditText(a);
    edit.setId(android.R.id.edit);
    edit.setSingleLine(true);
    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    edit.setImeOptions(
        EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    if (r.max > 0) edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(r.max)});
    // text kept from a closed screen comes back, else the game's initial text, cut to the maximum
    String start = r.typed != null ? r.typed : r.initial;
    // For example, max 5 and an initial "abcdefg" give "abcde".
    edit.setText(r.max > 0 && start.length() > r.max ? start.substring(0, r.max) : start);
    // cursor at the end
    edit.setSelection(edit.getText().length());
    if (!r.guide.isEmpty()) edit.setHint(r.guide);
    float density = a.getResources().getDisplayMetrics().density;
    FrameLayout frame = new FrameLayout(a);
    int px = Math.round(20 * density);
    frame.setPadding(px, Math.round(8 * density), px, 0);
    frame.addView(edit);

    StringBuilder msg = new StringBuilder(r.sub);
    if (!r.guide.isEmpty()) msg.append(msg.length() > 0 ? "\n" : "").append(r.guide);
    if (min > 0) {
      msg.append(msg.length() > 0 ? "\n" : "")
          .append("At least ")
          .append(min)
          .append(min == 1 ? " character." : " characters.");
    }

    // OK is disabled until the text is long enough; Cancel always works.
    AlertDialog.Builder b = new PadFocus.Builder(a)
            .setTitle(r.title.isEmpty() ? "Enter text" : r.title)
            .setView(frame)
            .setPositiveButton("OK", null)
            .setNegativeButton("Cancel", (di, w) -> finish(r, null))
            .setCancelable(true);
    if (msg.length() > 0) b.setMessage(msg);
    // OK's listener is replaced once the dialog is shown. The default one would close the dialog
    // even on too-short text.
    final AlertDialog d = b.create(); // listeners go on before it is shown
    d.setCanceledOnTouchOutside(false);
    // Back counts as Cancel, so the game gets null.
    d.setOnCancelListener(di -> finish(r, null));
    // OK and the IME's Done both submit through here
    Runnable submit =
        () -> {
          if (chars(edit.getText()) < min) return; // too short: stay open
          finish(r, edit.getText().toString());
        };
    d.setOnShowListener(
        di -> {
          d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit.run());
          // The enabled state starts from the text already in the box.
          d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(chars(edit.getText()) >= min);
          edit.requestFocus(); // bring up the soft keyboard
        });
    edit.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            // getButton is null until the dialog is shown.
            if (d.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
              d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(chars(s) >= min);
            }
          }
        });
    edit.setOnEditorActionListener(
        (v, actionId, event) -> {
          if (actionId != EditorInfo.IME_ACTION_DONE
              && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            return false; // not our key: leave it to the IME
          }
          // submit once per press, on the key going down; the key is consumed either way
          if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            submit.run();
          }
          return true;
        });
    // The soft keyboard comes up with the dialog.
    if (d.getWindow() != null)
      d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    // Set before show, so gone and finish can close it.
    r.dialog = d;
    d.show();
  }
}
