package dev.daltavik.android;

import android.app.Activity;

import dev.peanuts.ui.GitHubText;

/** The offer of one update: its version, size and release notes, with Download and Later. */
final class ReleasePage {

    private ReleasePage() {}

    static void show(Activity act, UpdateCheck.Update update, String installed, Runnable download) {
        CharSequence notes = Updater.styled(act, GitHubText.parseRelease(update.release.body));
        CharSequence head = "You have " + installed + ". " + update.apk.name + ", "
                + UpdateCheck.mb(update.apk.size) + ", from " + update.release.source.name + ".";
        new PadFocus.Builder(act)
                .setTitle("Version " + UpdateCheck.text(update.version) + " is available")
                .setMessage(notes.length() == 0 ? head : android.text.TextUtils.concat(head, "\n\n", notes))
                .setPositiveButton("Download", (d, w) -> download.run())
                .setNegativeButton("Later", null)
                .show();
    }
}
