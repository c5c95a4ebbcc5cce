package dev.peanuts.update;

import java.util.Collection;
import java.util.Collections;

// Checks a downloaded APK against the installed app and maps installer
// status codes to problems.
public final class ApkCheck {

	// Package name, version code and signing certificates of an APK.
	public static final class Facts {
		final String packageName;
		final long versionCode;
		// The signing certificates; the APK and the installed app must share one.
		final Collection<String> certs;

		public Facts(String packageName, long versionCode, Collection<String> certs) {
			this.packageName = packageName;
			this.versionCode = versionCode;
			this.certs = certs;
		}
	}

	private ApkCheck() {}

	// Throws when the APK is not a valid update of the installed app.
	public static void check(Facts apk, Facts installed) throws Problem {
		// `installed` must not be null; a null there throws NullPointerException, not Problem.
		if (apk == null) {
			throw new Problem(Problem.Why.ANDROID, "Android does not read the APK");
		}
		// The checks run in this order, so a wrong package is reported before a signer or version
		// problem.
		if (!installed.packageName.equals(apk.packageName)) {
			throw new Problem(Problem.Why.OTHER_APP, apk.packageName);
		}
		// An empty certificate set on either side counts as another signer.
		if (installed.certs.isEmpty() || apk.certs.isEmpty()
				|| Collections.disjoint(apk.certs, installed.certs)) {
			throw new Problem(Problem.Why.OTHER_SIGNER, "certificates " + apk.certs
					+ ", this app's " + installed.certs);
		}
		// An equal version code passes, so a reinstall of the same version is accepted.
		if (apk.versionCode < installed.versionCode) {
			throw new Problem(Problem.Why.OLDER, "version code " + apk.versionCode
					+ ", installed " + installed.versionCode);
		}
	}

	// PackageInstaller status codes, mapped to problems. Null when there is no problem.
	public static Problem status(int status, String message) {
		// With status 6 and no message, detail is "status 6".
		String detail = "status " + status + (message == null ? "" : ": " + message);
		String m = message == null ? "" : message;
		boolean downgrade = m.contains("VERSION_DOWNGRADE");
		switch (status) {
			// STATUS_SUCCESS and STATUS_PENDING_USER_ACTION; the second only means that the user
			// must confirm.
			case 0: case -1:
				return null;
			case 2:
				return new Problem(Problem.Why.BLOCKED, detail);
			case 3:
				return new Problem(Problem.Why.ABORTED, detail);
			case 4:
				return new Problem(downgrade ? Problem.Why.OLDER
						: m.contains("OLDER_SDK") ? Problem.Why.ANDROID : Problem.Why.INVALID, detail);
			case 5:
				// Here signer text wins over downgrade text when the message holds both.
				return new Problem(m.contains("UPDATE_INCOMPATIBLE") || m.contains("SIGNATURE")
						? Problem.Why.OTHER_SIGNER
						: downgrade ? Problem.Why.OLDER : Problem.Why.CONFLICT, detail);
			case 6:
				// The raw status stays in `detail`; the player sees the plain text.
				return new Problem(Problem.Why.NO_SPACE,
						"Android needs more space to install the update. "
						+ "The download is kept. Free up space, then go on.", detail);
			case 7:
				return new Problem(downgrade ? Problem.Why.OLDER : Problem.Why.ANDROID, detail);
			case 8:
				return new Problem(Problem.Why.TIMEOUT, detail);
			// This includes STATUS_FAILURE (1) and any unknown code.
			default:
				return new Problem(Problem.Why.INSTALLER, detail);
		}
	}
}
