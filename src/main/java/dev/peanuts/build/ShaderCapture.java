/*
 * Connects the build side to the game activity during shader capture. intent packs the title, the
 * paths, the capture folder, the save folder and the capture keys into extras. On the game side,
 * each public helper first checks active, which is true when the capture folder extra is present;
 * otherwise the helper does nothing or returns null. failure writes the error file that
 * RuntimeShaders.capture reads after the game ends.
 */
package dev.peanuts.build;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class ShaderCapture {

	/**
	 * Extra keys; the presence of DIR also marks capture mode.
	 */
	private static final String DIR = "pn_capture_dir";
	private static final String SAVE = "pn_capture_save";
	private static final String KEYS = "pn_capture_keys";

	private ShaderCapture() {

	}

	/**
	 * The new-task flag is required because RuntimeShaders starts this intent from the application
	 * context.
	 */
	static Intent intent(Context context,
			String titleId,
			File game,
			File pack,
			File captureDir,
			File saveDir,
			String captureKeys) {
		return new Intent()
				.setClassName(context.getPackageName(), "dev.daltavik.android.GameActivity")
				.putExtra("title_id", titleId)
				.putExtra("name", game.getName())
				.putExtra("game", game.getPath())
				.putExtra("pack", pack.getPath())
				.putExtra(DIR, captureDir.getPath())
				.putExtra(SAVE, saveDir.getPath())
				.putExtra(KEYS, captureKeys == null ? "" : captureKeys)
				.putExtra("no_pause", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}

	public static boolean active(Activity activity) {
		return activity.getIntent().hasExtra(DIR);
	}

	/**
	 * Returns the save folder named in the intent, creating it if needed, or null outside capture
	 * mode.
	 */
	public static File save(Activity activity) throws IOException {
		if (!active(activity))
			return null;
		File saveDir = new File(activity.getIntent().getStringExtra(SAVE));
		if (!saveDir.isDirectory() && !saveDir.mkdirs())
			throw new IOException("Finishing graphics setup could not make its folder.");
		return saveDir;
	}

	/**
	 * Drops any earlier values of the listed variables so that each appears only once, then sets
	 * the save folder, the capture folder, audio off and companion off. DM_KEYS is added only when
	 * keys is non-empty, and DM_USERS and DM_USER are left removed.
	 */
	public static void environment(Activity activity, List<String> environment) {
		if (!active(activity))
			return;
		environment.removeIf(value -> value.startsWith("DM_KEYS=")
				|| value.startsWith("DM_SAVE=")
				|| value.startsWith("DM_GLSLC_CAPTURE=")
				|| value.startsWith("DM_AUDIO=")
				|| value.startsWith("PN_COMPANION=")
				|| value.startsWith("DM_USERS=")
				|| value.startsWith("DM_USER="));
		environment.add("DM_SAVE=" + activity.getIntent().getStringExtra(SAVE));
		environment.add("DM_GLSLC_CAPTURE=" + activity.getIntent().getStringExtra(DIR));
		environment.add("DM_AUDIO=0");
		environment.add("PN_COMPANION=off");
		String keys = activity.getIntent().getStringExtra(KEYS);
		if (keys != null && !keys.isEmpty())
			environment.add("DM_KEYS=" + keys);
	}

	/**
	 * The clickable full-screen panel takes the touches meant for the game beneath it and shows a
	 * spinner, a message and a Cancel button.
	 */
	public static void cover(Activity activity, FrameLayout content) {
		if (!active(activity))
			return;
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setBackgroundColor(0xff101714);
		panel.setClickable(true);
		ProgressBar progress = new ProgressBar(activity);
		panel.addView(progress);
		TextView text = new TextView(activity);
		text.setText("Finishing graphics setup\n\nThis step finishes automatically.");
		text.setGravity(Gravity.CENTER);
		text.setTextColor(0xffffffff);
		text.setTextSize(20);
		// Converts 24 dp to pixels.
		int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		panel.addView(text);
		Button cancel = new Button(activity);
		cancel.setText("Cancel");
		cancel.setOnClickListener(view -> cancel(activity));
		panel.addView(cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		content.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public static void cancel(Activity activity) {
		activity.startService(new Intent(activity, BuildService.class).setAction("dev.peanuts.build.CANCEL"));
	}

	/**
	 * Write failures are only logged.
	 */
	public static void failure(Activity activity, String message) {
		try {
			java.nio.file.Files.write(error(new File(activity.getIntent().getStringExtra(DIR))).toPath(),
					message.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			android.util.Log.w("peanuts.build", "capture error: " + ex);
		}
	}

	static File error(File captureDir) {
		return new File(captureDir, "capture-error.txt");
	}
}
