package dev.peanuts.update;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import dev.peanuts.InternalBroadcast;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.ModBuildPipeline;
import dev.peanuts.build.ReuseCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands a downloaded and checked APK to the package installer and reports
 * the result.
 *
 * <p>The checksum is computed again while the file is written into the
 * installer session, so what Android installs is exactly the checked file.
 *
 * <p>A running game or build blocks the install, since installing closes
 * the app.
 */
final class Install {

    private static final String TAG = "nxupdate";
    private static final String ACTION = ".APP_UPDATE_STATUS";

    /** Session of the current install, checked on receipt (an old one could still ring). */
    private static int session;

    /**
     * Set once the status receiver is registered; it then stays registered for the life of the
     * process, so later commits do not register it again.
     */
    private static boolean receiving;

    /** Callbacks of the latest commit; the receiver reports to these. */
    private static volatile Told current;

    private Install() {}

    /**
     * Settles there is no game running and no build.
     *
     * @throws Problem if one of the two is running.
     */
    static void free(Context context) throws Problem {
        if (ReuseCheck.gameRunning(context)) {
            throw new Problem(Problem.Why.GAME_RUNS, "");
        }
        // Builds count whether they run in this process or in the separate pack process.
        if (BuildPipeline.running() != 0 || ModBuildPipeline.running() != 0
                || packing(context)) {
            throw new Problem(Problem.Why.BUILD_RUNS, "");
        }
    }

    /**
     * Whether the app's separate {@code :pack} process runs in the
     * foreground or as a foreground service.
     */
    private static boolean packing(Context context) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> infos =
                am == null ? null : am.getRunningAppProcesses();
        // With no process list the pack process counts as not running.
        if (infos == null) {
            return false;
        }
        String name = context.getPackageName() + ":pack";
        for (ActivityManager.RunningAppProcessInfo p : infos) {
            if (name.equals(p.processName)
                    && p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the downloaded file with the installed app: package name,
     * version and signing keys.
     *
     * @throws Problem when the file does not fit the installed app.
     */
    static void check(Context context, File file) throws Problem {
        PackageManager pm = context.getPackageManager();
        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new Problem(Problem.Why.INSTALLER, e.toString());
        }
        // This is null when the file cannot be parsed as an APK, and then it is passed on as null
        // facts.
        PackageInfo whole = pm.getPackageArchiveInfo(file.getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        ApkCheck.check(facts(whole, true), facts(installed, false));
    }

    /**
     * Package name, version and the digests of the signing certificates.
     * With {@code asVolume} and a single signer, the whole certificate
     * history is taken; else the current signers.
     */
    private static ApkCheck.Facts facts(PackageInfo info, boolean asVolume) {
        if (info == null) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        SigningInfo signing = info.signingInfo;
        if (signing != null) {
            // With a single signer, the history also lists the keys that signer rotated away from.
            // With several signers there is no history, so the current signers are taken.
            Signature[] router = asVolume && !signing.hasMultipleSigners()
                    ? signing.getSigningCertificateHistory()
                    : signing.getApkContentsSigners();
            if (router != null) {
                for (Signature cert : router) {
                    // A fresh digest for each certificate gives one key string per certificate.
                    MessageDigest dg = ApkDownload.digest();
                    dg.update(cert.toByteArray());
                    keys.add(ApkDownload.hex(dg));
                }
            }
        }
        return new ApkCheck.Facts(info.packageName, info.getLongVersionCode(), keys);
    }

    /**
     * Abandons the install sessions an earlier start left open in the
     * installer.
     */
    static void abandon(Context context) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Only sessions this app created are listed. A failure on one is logged and the loop goes
        // on.
        for (PackageInstaller.SessionInfo open : installer.getMySessions()) {
            try {
                installer.abandonSession(open.getSessionId());
                Log.i(TAG, "install session " + open.getSessionId()
                        + " of an earlier start removed");
            } catch (RuntimeException e) {
                Log.w(TAG, "install session " + open.getSessionId() + ": " + e);
            }
        }
    }

    /**
     * Writes the file into an installer session and commits it. If creating
     * or writing fails, the session is abandoned. The result comes back
     * through {@code told}: the system confirmation is asynchronous.
     *
     * @throws Problem when writing fails or the file changed after its check.
     */
    static void commit(Context context, File apk, String digest, Told told)
            throws Problem {
        // The receiver and the pending intent outlive the caller, so they are bound to the
        // application context.
        Context c = context.getApplicationContext();
        // The receiver is registered before the commit, so the status cannot arrive before anyone
        // listens.
        receive(c, told);
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(c.getPackageName());
        // The installer knows the size in advance, for its own space check.
        params.setSize(apk.length());
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        // The user is asked to confirm, even where Android could update without asking.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);

        // 0 stands for no session yet, so the catch block abandons only a session that was really
        // created.
        int id = 0;
        try {
            id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                MessageDigest again = ApkDownload.digest();
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    // 64 << 10 = 65536 bytes per read. The loop ends on 0 or -1.
                    byte[] buf = new byte[64 << 10];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        again.update(buf, 0, n);
                    }
                    // The bytes are forced to disk before the digest is compared and the session
                    // committed.
                    session.fsync(out);
                }
                String now = ApkDownload.hex(again);
                // The digest covers exactly the bytes written into the session, so a file swapped
                // after its check is caught here and never committed.
                if (!now.equals(digest)) {
                    throw new Problem(Problem.Why.MISMATCH,
                            "the file changed after its check (" + now + ")");
                }
                // This is set before the commit, so the receiver already accepts this session's
                // status when it comes.
                Install.session = id;
                // The session id as request code gives each session its own pending intent.
                // FLAG_MUTABLE is needed because the installer adds the status and session extras.
                // setPackage keeps the broadcast inside this app.
                PendingIntent result = PendingIntent.getBroadcast(c, id,
                        new Intent(c.getPackageName() + ACTION).setPackage(c.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(result.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            if (id != 0) {
                try {
                    installer.abandonSession(id);
                } catch (RuntimeException again) {
                    Log.w(TAG, "install session " + id + ": " + again);
                }
            }
            // Problem is an IOException, so a mismatch also lands here. The session is abandoned
            // first and the Problem is rethrown unchanged.
            if (e instanceof Problem) {
                throw (Problem) e;
            }
            // A full disk is reported like the installer's own storage failure. Any other error
            // becomes INSTALLER.
            throw e instanceof IOException
                    && ApkDownload.full((IOException) e, 0).why
                    == Problem.Why.NO_SPACE
                    ? ApkCheck.status(PackageInstaller.STATUS_FAILURE_STORAGE,
                    e.toString())
                    : new Problem(Problem.Why.INSTALLER, e.toString());
        }
        // Committed only means handed over. The result comes later through the receiver.
        Log.i(TAG, "install session " + id + " committed");
    }

    /** Callbacks for the result of an install. */
    interface Told {
        void ask(Intent confirm);

        void done();

        void failed(Problem why);
    }

    private static synchronized void receive(Context c, Told told) {
        current = told;
        if (receiving) {
            return;
        }
        receiving = true;
        InternalBroadcast.register(c, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // A missing status is treated as a failure.
                int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                int id = i.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0);
                Told callbacks = current;
                // Statuses of other sessions are dropped. One without a session id is still
                // handled.
                if (id != 0 && id != session) {
                    return;
                }
                // The installer waits for the user. The intent in the extras opens its
                // confirmation screen, and the caller starts it.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // Below Android 13 the confirmation intent is checked first.
                    Intent ask = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                            : i.getParcelableExtra(Intent.EXTRA_INTENT);
                    // From Android 13 the intent is taken as given. Below that, it has to pass
                    // confirmation() first, or the install fails.
                    if (ask != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            || confirmation(c, ask))) {
                        callbacks.ask(ask);
                    } else {
                        callbacks.failed(new Problem(Problem.Why.INSTALLER,
                                "no confirmation screen"));
                    }
                    return;
                }
                Problem why = ApkCheck.status(status,
                        i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                // A null result from the status mapping means success.
                if (why == null) {
                    callbacks.done();
                } else {
                    callbacks.failed(why);
                }
            }
        }, new IntentFilter(c.getPackageName() + ACTION));
    }

    /**
     * Whether the confirmation intent looks like the system installer's:
     * the confirm action, not aimed at this app, and no URI permission
     * grants.
     */
    private static boolean confirmation(Context c, Intent ask) {
        String mine = c.getPackageName();
        // Every condition must hold: the installer's confirm action, no target package or
        // component of this app, and none of the four URI grant flags.
        return "android.content.pm.action.CONFIRM_INSTALL".equals(ask.getAction())
                && !mine.equals(ask.getPackage())
                && (ask.getComponent() == null
                || !mine.equals(ask.getComponent().getPackageName()))
                && (ask.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)) == 0;
    }
}
