/*
 * Builds the header Update button and keeps it current. The button is visible only when
 * Updates.hint allows it, its label shows download progress or the next step, and its content
 * description gives a spoken summary of the offer. follow runs the refresh at once and subscribes
 * it to Updates only while the view is attached. The caller's sync callback runs once after
 * posting, and again whenever the button's visibility changes.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.update.Offer;
import dev.peanuts.update.Problem;
import dev.peanuts.update.Updates;

final class UpdateHint {

    private UpdateHint() { }

    /**
     * The refresh runs now and again on each attach, to catch changes made while detached. The
     * same Runnable instance is passed to listen and unlisten so the pair matches.
     */
    static void follow(View v, Runnable button) {
        button.run();
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View x) { Updates.listen(button); button.run(); }
            @Override public void onViewDetachedFromWindow(View x) { Updates.unlisten(button); }
        });
    }

    static View button(Activity a, Runnable sync) {
        View row = Library.headerAction(a, R.drawable.ic_build,
                "Update", "Update", null, Haptics.on(Haptics.Word.CLICK,
                        v -> UpdatePage.open(a)));
        // Depends on headerAction returning a ViewGroup with an ImageView at index 0 and a
        // TextView at index 1; any other layout throws ClassCastException here.
        ViewGroup h = (ViewGroup) row;
        ImageView face = (ImageView) h.getChildAt(0);
        TextView word = (TextView) h.getChildAt(1);
        Drawable mark = Icons.get(a, "download", Icons.Ink.NORMAL);
        // When the "download" icon is missing, the ic_build image stays.
        if (mark != null) face.setImageDrawable(mark);
        follow(row, () -> {
            // Visibility before and after is compared so sync runs only on a change, not on every
            // progress refresh.
            int before = row.getVisibility();
            row.setVisibility(Updates.hint(a) ? View.VISIBLE : View.GONE);
            Offer o = Updates.offer();
            // With no offer, the label and description keep their previous values.
            if (o != null) {
                word.setText(word());
                face.setContentDescription("Update " + o.version + ". " + line());
            }
            if (before != row.getVisibility()) sync.run();
        });
        // post queues the first sync on the UI thread instead of running it during construction.
        row.post(sync);
        return row;
    }

    private static String word() {
        switch (Updates.phase()) {
            case RUNNING:
                // Math.max stops a total of zero from dividing by zero, and 100L keeps the product
                // in long; 3,000,000 of 12,000,000 gives "25%".
                return (Updates.done() * 100L / Math.max(1L, Updates.total())) + "%";
            case PAUSED:
                return "Paused";
            case READY:
            case INSTALLING:
                return "Install";
            default:
                return "Update";
        }
    }

    static String line() {
        Offer o = Updates.offer();
        if (o == null) return "";
        String v = "Version " + o.version + (o.beta ? " (beta)" : "");
        // 1.048576E06 is 1024 * 1024, so the downloaded amount is shown in whole MiB, rounded;
        // 5,242,880 bytes gives 5.
        String done = Math.round(Updates.done() / 1.048576E06) + " of " + Problem.mb(Updates.total());
        switch (Updates.phase()) {
            case RUNNING: return v + ", downloading, " + done;
            case PAUSED: return v + ", paused at " + done;
            case READY: return v + " is downloaded and ready to install";
            case INSTALLING: return v + " is being installed";
            case FAILED: return v + ". " + Updates.problem().why.title;
            // Any other phase reports the offer as available, together with the APK size.
            default: return v + " is available, " + Problem.mb(o.apk.size);
        }
    }
}
