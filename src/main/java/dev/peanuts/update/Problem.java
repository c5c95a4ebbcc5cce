/*
 * Describes a failed update as an IOException whose Why reason fixes the title, the default line
 * for the user and what the next button does. The factories build problems from what failed: space
 * gives exact sizes, busy turns a rate-limit wait into words, and of maps network and file errors
 * to a reason depending on whether the update check or the download threw. The exception message
 * is the reason's name plus the detail, when there is one, so logs show both.
 */
package dev.peanuts.update;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * A failure of the update, with a title and a line for the user and what
 * the next button does.
 */
public final class Problem extends IOException {

    private static final long serialVersionUID = 1L;

    /** What the next button does. */
    public enum Next {
        /** Try again. */
        RETRY,
        /**
         * Used by MISMATCH and INVALID, whose lines ask for a new download.
         */
        AGAIN,
        /** Open the release page. */
        PAGE,
        /**
         * Used only by NO_SPACE.
         */
        STORAGE,
        /** Go on anyway. */
        ANYWAY
    }

    /**
     * The constant's name also starts the exception message, since the constructor concatenates
     * the enum value.
     */
    public enum Why {
        OFFLINE("No internet",
                "The download goes on where it stopped when you are online again.",
                Next.RETRY),
        CHECK_OFFLINE("No internet",
                "The app could not ask GitHub for a newer version. Connect, then check again.",
                Next.RETRY),
        SLOW("GitHub did not answer",
                "The connection is too slow or GitHub is busy."
                        + " The download goes on where it stopped.",
                Next.RETRY),
        SECURE("No secure connection",
                "Open a page in the browser first: the Wi-Fi may want a sign-in."
                        + " Check the date and time of this device too.",
                Next.RETRY),
        HOST("This network sent the download somewhere else",
                "Nothing was taken from there. The Wi-Fi may want a sign-in:"
                        + " open a page in the browser, then try again.",
                Next.RETRY),
        BUSY("GitHub limits downloads from this network",
                "Try again later, or use another network.", Next.RETRY),
        SERVER("GitHub has a problem",
                "What is downloaded so far is kept."
                        + " Try again in a few minutes.",
                Next.RETRY),
        GONE("This version is not there any more",
                "Check for updates again, or open the release page.", Next.PAGE),
        LIST("The answer could not be read",
                "This network may have answered in GitHub's place,"
                        + " for example a Wi-Fi sign-in."
                        + " Open a page in the browser, then check again.",
                Next.RETRY),
        METERED("This network may cost money",
                "Nothing of the download is lost."
                        + " Connect to Wi-Fi and go on, or download now.",
                Next.ANYWAY),
        /**
         * space() replaces this generic line with the exact sizes.
         */
        NO_SPACE("Not enough space",
                "Free up space, then go on.", Next.STORAGE),
        NOT_WRITTEN("The download could not be saved",
                "Restart the device if this comes again.", Next.RETRY),
        MISMATCH("The download is damaged",
                "It is not the file the release lists,"
                        + " so it was deleted and not installed.",
                Next.AGAIN),
        NO_CHECKSUM("This release cannot be checked",
                "It lists no checksum, so the app does not install it."
                        + " Get it from the release page.", Next.PAGE),
        TOO_BIG("This release is too big",
                "The app downloads up to 1 GB. Get it from the release page.",
                Next.PAGE),
        CANCELLED("Download stopped",
                "What is downloaded so far is kept.", Next.RETRY),
        OTHER_APP("This is not Peanuts Native",
                "The file is another app, so it was not installed.", Next.PAGE),
        OTHER_SIGNER("Signed by someone else",
                "This file does not have the key this app was signed with,"
                        + " so it was not installed."
                        + " Your app, games and saves are as they were.", Next.PAGE),
        OLDER("This is not newer",
                "Android does not install an older version over a newer one."
                        + " Your app stays as it is.", Next.PAGE),
        ANDROID("This version does not run here",
                "It needs a newer Android version or another device."
                        + " Your app stays as it is.", Next.PAGE),
        GAME_RUNS("A game is running",
                "Installing closes the app."
                        + " Save in the game and close it, then install.", Next.RETRY),
        BUILD_RUNS("A build is running",
                "Installing closes the app."
                        + " Wait until the build is done, or pause it in Builds, then install.",
                Next.RETRY),
        NOT_ALLOWED("Installing is not allowed yet",
                "Android asks once: allow Peanuts Native to install apps."
                        + " The download is kept.", Next.RETRY),
        ABORTED("Not installed",
                "You or Android closed the question. The download is kept,"
                        + " so you can install it any time.", Next.RETRY),
        BLOCKED("Android blocked the installation",
                "Play Protect, another security app or the owner of this device"
                        + " stopped it. The download is kept.", Next.PAGE),
        CONFLICT("It does not fit the installed app",
                "Your app, games and saves are as they were."
                        + " Do not uninstall the app to get around this:"
                        + " that can delete them. Report it on the release page.", Next.PAGE),
        INVALID("Android could not read the file",
                "It was not installed. Download it again.", Next.AGAIN),
        TIMEOUT("Android did not finish in time",
                "The download is kept. Try again.", Next.RETRY),
        INSTALLER("Not installed",
                "Android gave no reason. The download is kept. Try again,"
                        + " or restart the device first.", Next.RETRY);

        /** The short title above the line. */
        public final String title;
        /** The line: what it means, what helps. */
        public final String text;
        /**
         * Which button follows; several reasons share the same one.
         */
        public final Next next;

        Why(String title, String text, Next next) {
            this.title = title;
            this.text = text;
            this.next = next;
        }
    }

    /**
     * Never null unless a caller passes null, which would already fail in the constructor when it
     * reads why.text.
     */
    public final Why why;

    /**
     * The line next to the title: {@link Why#text} unless a more exact one
     * is given.
     */
    public final String text;

    /**
     * Technical detail for logs; null or empty leaves it out of the message.
     */
    public final String detail;

    public Problem(Why why, String detail) {
        // Uses the reason's own line when no more exact one is given.
        this(why, why.text, detail);
    }

    Problem(Why why, String text, String detail) {
        // For example NO_SPACE with detail "disk" gives "NO_SPACE: disk"; with null or "" the
        // message is only "NO_SPACE".
        super(why + ((detail == null || detail.isEmpty()) ? "" : ": " + detail));
        this.why = why;
        this.text = text;
        this.detail = detail;
    }

    /** Not enough free space: how much is needed and how much is free. */
    static Problem space(long needed, long free) {
        // With 300 MiB needed and 100 MiB free the line reads "needs 300 MB free, and 100 MB are.
        // Free up 200 MB". The 1 MiB floor keeps the amount positive when the gap is tiny or
        // negative. The detail keeps the raw byte counts.
        return new Problem(Why.NO_SPACE,
                "The update needs " + mb(needed) + " free, and " + mb(free)
                        + " are. Free up " + mb(Math.max(1048576L, needed - free))
                        + ", then go on.",
                needed + " needed, " + free + " free");
    }

    /**
     * A rate limit: names the wait when it is known and at most a day,
     * else only the generic line.
     */
    static Problem busy(long wait, long now, String headers) {
        // wait is a moment in seconds, compared with now and rounded up to whole minutes, with at
        // least 1 even if it has passed. A value of 0 or less means unknown. Example: wait = now +
        // 61 gives (61 + 59) / 60 = 2 minutes.
        long minutes = wait <= 0 ? 0 : Math.max(1, (wait - now + 59) / 60);
        // An unknown wait, or one over 1440 minutes, gets the generic line, with the headers as
        // detail.
        if (minutes == 0 || minutes > 24 * 60) {
            return new Problem(Why.BUSY, headers);
        }
        // 75 minutes becomes "an hour"; from 90 on, hours are rounded to the nearest: 100 gives
        // (100 + 30) / 60 = 2 hours, and 150 gives 3.
        String when = minutes == 1 ? "a minute"
                : minutes < 60 ? minutes + " minutes"
                : minutes < 90 ? "an hour"
                : (minutes + 30) / 60 + " hours";
        return new Problem(Why.BUSY, "Try again in " + when + ", or use another network.",
                headers);
    }

    /**
     * Maps an exception to a problem; {@code check} tells whether it came
     * from the update check rather than the download.
     */
    public static Problem of(Throwable t, boolean check) {
        if (t instanceof Problem) {
            // A Problem passes through unchanged, keeping any more exact line it already has.
            return (Problem) t;
        }
        // For example "SocketException: Connection reset", or only the class name when there is no
        // message.
        String d = t.getClass().getSimpleName()
                + (t.getMessage() == null ? "" : ": " + t.getMessage());
        // SSLException and SocketTimeoutException are both IOExceptions, so they must be tested
        // before the broad IOException branch below, or they would show up as offline.
        if (t instanceof SSLException) {
            return new Problem(Why.SECURE, d);
        }
        if (t instanceof SocketTimeoutException) {
            return check ? new Problem(Why.CHECK_OFFLINE, d) : new Problem(Why.SLOW, d);
        }
        // During the download every other IOException counts as offline, because the download
        // resumes. During the check only these network exceptions reach this branch.
        if (t instanceof UnknownHostException
                || t instanceof ConnectException
                || t instanceof NoRouteToHostException
                || t instanceof SocketException
                || (t instanceof IOException && !check)) {
            return new Problem(check ? Why.CHECK_OFFLINE : Why.OFFLINE, d);
        }
        // The leftovers are other IOExceptions from the check (CHECK_OFFLINE), anything else from
        // the check, such as a list that cannot be parsed (LIST), and non-IO errors in the
        // download (NOT_WRITTEN). So in a check the only outcomes other than CHECK_OFFLINE are
        // SECURE and LIST.
        return new Problem(
                t instanceof IOException && check ? Why.CHECK_OFFLINE
                        : check ? Why.LIST : Why.NOT_WRITTEN, d);
    }

    /** A size for people: in MB, or GB from 1 GiB on. */
    public static String mb(long bytes) {
        // 2^30 bytes; Locale.US keeps the decimal point, so 1.5 GiB prints as "1.5 GB" on any
        // device language.
        if (bytes >= 1_073_741_824L) {
            return String.format(Locale.US, "%.1f GB", bytes / 1.073741824E09);
        }
        // Rounds to the nearest MiB with a floor of 1, so 0 bytes prints "1 MB" and 1.6 MiB prints
        // "2 MB".
        return Math.max(1, Math.round(bytes / 1048576.0))
                + " MB";
    }
}
