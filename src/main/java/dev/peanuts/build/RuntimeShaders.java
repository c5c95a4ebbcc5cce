/*
 * Runs the run-time shader capture step of a build and gets the job ready to continue. capture
 * launches the game through ShaderCapture's intent, then polls once a second for .glslc files
 * while watching for the package's ":game" process, and it ends that process on every exit path.
 * The static helpers read shader counts from a job JSON file. rerun resets the job's shader steps
 * and points env.txt at the capture folder. RuntimeShaderMap does the table and library checks.
 */
package dev.peanuts.build;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RuntimeShaders {

	/**
	 * Upper bound on a capture run, measured from launch.
	 */
	private static final long CAPTURE_MS = 150_000L;
	/**
	 * The game process must appear within this time, or the capture fails.
	 */
	private static final long START_MS = 30_000L;
	/**
	 * Variable that rerun writes into env.txt, set to the capture folder path.
	 */
	private static final String ENV = "DM_GLSLC_CAPTURE";
	private static final String TAG = "peanuts.build";

	private final Context appContext;

	RuntimeShaders(Context appContext) {
		this.appContext = appContext.getApplicationContext();
	}

	/**
	 * First element of shaders_missing; an unreadable file, bad JSON, or an absent or empty array
	 * gives 0.
	 */
	static int missing(File raw) {
		try {
			JSONArray array = new JSONObject(new String(java.nio.file.Files.readAllBytes(raw.toPath()), StandardCharsets.UTF_8))
					.optJSONArray("shaders_missing");
			return array == null || array.length() < 1 ? 0 : array.optInt(0);
		} catch (IOException | JSONException ex) {
			return 0;
		}
	}

	/**
	 * First two elements of shaders_failed, or {0, 0} when the file can't be read or the array has
	 * fewer than two elements.
	 */
	static long[] failed(File raw) {
		try {
			JSONArray array = new JSONObject(new String(java.nio.file.Files.readAllBytes(raw.toPath()), StandardCharsets.UTF_8))
					.optJSONArray("shaders_failed");
			return array == null || array.length() < 2
					? new long[] {0, 0}
					: new long[] {array.optLong(0), array.optLong(1)};
		} catch (IOException | JSONException ex) {
			return new long[] {0, 0};
		}
	}

	static boolean compilesAtRunTime(Context context, String titleId) throws IOException {
		return RuntimeShaderMap.compilesAtRunTime(Kits.tables(context, titleId), titleId);
	}

	static int missingInPack(Context context, String titleId, File pack) throws IOException {
		File library = new File(pack, "shaders/v-67daf7a35f16/dmsh_vk.lib");
		return RuntimeShaderMap.missing(Kits.tables(context, titleId), titleId, library);
	}

	static String captureKeys(Context context, String titleId) {
		try {
			return RuntimeShaderMap.captureKeys(Kits.tables(context, titleId), titleId);
		} catch (IOException ex) {
			Log.w(TAG, "capture: no capture keys for " + titleId + " (" + ex.getMessage() + ")");
			return "";
		}
	}

	static File captureDir(File output) {
		return new File(output, "glslc_capture");
	}

	/**
	 * A folder that doesn't exist yields 0, because list returns null.
	 */
	static int captured(File directory) {
		String[] files = directory.list((dir, name) -> name.endsWith(".glslc"));
		return files == null ? 0 : files.length;
	}

	/**
	 * Returns whether the folder holds at least missing captures at the end; a missing of 0 or
	 * less returns true at once. Throws when a game is already running, when the launch is
	 * refused, when the game doesn't appear within START_MS, or when the game side wrote an error
	 * file.
	 */
	boolean capture(String titleId,
			File game,
			File pack,
			File output,
			int missing,
			Prepare.Progress progress,
			BooleanSupplier canceled) throws IOException {
		File directory = captureDir(output);
		if (captured(directory) >= missing)
			return true;
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Finishing graphics setup could not make its folder. Tap Retry. If it stops again, share the build log with a bug report.\n"
					+ directory);
		if (gameAlive())
			throw new IOException("Finishing graphics setup needs the game to start, and a game is running. Close it, then tap Retry.");
		File saveDir = new File(output, "shader-capture-save");
		// Deletes an error file left by an earlier run so that it can't fail this one.
		java.nio.file.Files.deleteIfExists(ShaderCapture.error(directory).toPath());
		try {
			progress.on(0, "Finishing graphics setup");
			Intent intent = ShaderCapture.intent(appContext, titleId, game, pack, directory, saveDir,
					captureKeys(appContext, titleId));
			try {
				appContext.startActivity(intent);
			} catch (RuntimeException ex) {
				throw new IOException("Android did not let graphics setup start. Open the app and tap Retry.", ex);
			}
			long started = SystemClock.elapsedRealtime();
			boolean alive = false;
			while (!canceled.getAsBoolean()) {
				SystemClock.sleep(1_000L);
				int shadersCaptured = captured(directory);
				boolean runningNow = gameAlive();
				// alive latches once the game has been seen, so a later absence means the game
				// ended rather than not yet started.
				alive |= runningNow;
				if (shadersCaptured >= missing) {
					progress.on(100, "Finishing graphics setup");
					break;
				}
				long elapsed = SystemClock.elapsedRealtime() - started;
				if (alive && !runningNow) {
					Log.w(TAG, "capture: the game ended with " + shadersCaptured + " of " + missing);
					break;
				}
				if (!alive && elapsed > START_MS)
					throw new IOException("Finishing graphics setup could not start the game. Tap Retry. If it stops again, share the build log with a bug report.");
				if (elapsed > CAPTURE_MS) {
					Log.w(TAG, "capture: " + shadersCaptured + " of " + missing + " after " + elapsed / 1_000L + " s");
					break;
				}
				// Progress runs from 5 to 95 in proportion to the captures: missing 200 with 50
				// captured gives 5 + 4500 / 200 = 27 after rounding down. Math.max avoids division
				// by zero.
				progress.on((int) Math.min(95, 5 + shadersCaptured * 90L / Math.max(1, missing)),
						String.format(Locale.ROOT, "Finishing graphics setup: %,d of %,d", shadersCaptured, missing));
			}
		} finally {
			// Ends the game after a cancel, a timeout, a success or a thrown error.
			endGame();
		}
		File error = ShaderCapture.error(directory);
		if (error.isFile())
			throw new IOException("Finishing graphics setup stopped. Tap Retry. If it stops again, share the build log with a bug report.\n"
					+ new String(java.nio.file.Files.readAllBytes(error.toPath()), StandardCharsets.UTF_8));
		return captured(directory) >= missing;
	}

	/**
	 * Sets DM_GLSLC_CAPTURE in the env.txt beside the job file. Marks the split, shaders and pack
	 * steps pending with zero counts, creating any absent step, and sends the job back to split.
	 * Removing the shader result fields makes missing and failed read 0 until they are written
	 * again. A job without a steps object throws.
	 */
	static void rerun(File output, File job) throws IOException {
		File file = job.getParentFile();
		File extras = new File(file, "env.txt");
		String old = extras.isFile() ? new String(java.nio.file.Files.readAllBytes(extras.toPath()), StandardCharsets.UTF_8) : "";
		java.nio.file.Files.write(extras.toPath(), withLine(old, ENV + "=" + captureDir(output).getPath()).getBytes(StandardCharsets.UTF_8));
		try {
			JSONObject state = new JSONObject(new String(java.nio.file.Files.readAllBytes(job.toPath()), StandardCharsets.UTF_8));
			JSONObject steps = state.optJSONObject("steps");
			if (steps == null)
				throw new IOException("Finishing graphics setup could not go on with the build. Tap Retry. If it stops again, share the build log with a bug report.\njob.json has no steps: " + job);
			for (String step : new String[] {"split", "shaders", "pack"}) {
				JSONObject entry = steps.optJSONObject(step);
				if (entry == null) {
					entry = new JSONObject();
					steps.put(step, entry);
				}
				entry.put("state", "pending").put("done", 0).put("total", 0).put("stage", "");
			}
			state.put("state", "pending")
					.put("step", "split")
					.put("reason", "")
					.put("error", "");
			state.remove("shaders_missing");
			state.remove("shaders_failed");
			state.remove("shader_cache");
			java.nio.file.Files.write(job.toPath(), state.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (JSONException ex) {
			throw new IOException("Finishing graphics setup could not go on with the build. Tap Retry. If it stops again, share the build log with a bug report.\njob.json cannot be reset: " + ex.getMessage());
		}
	}

	private boolean gameAlive() {
		ActivityManager manager = appContext.getSystemService(ActivityManager.class);
		List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo info : processes)
				if (info.processName != null && info.processName.equals(appContext.getPackageName() + ":game"))
					return true;
		return false;
	}

	/**
	 * Appends state=stopped to last-exit.txt only if the file already exists. Then it kills each
	 * ":game" process of this package and waits 1.5 s.
	 */
	private void endGame() {
		File record = new File(appContext.getFilesDir(), "last-exit.txt");
		if (record.isFile())
			try {
				java.nio.file.Files.write(record.toPath(), "state=stopped\n".getBytes(StandardCharsets.UTF_8),
						java.nio.file.StandardOpenOption.APPEND);
			} catch (IOException ex) {
				Log.w(TAG, "capture: exit record " + ex);
			}
		ActivityManager manager = appContext.getSystemService(ActivityManager.class);
		List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo info : processes)
				if (info.processName != null && info.processName.equals(appContext.getPackageName() + ":game"))
					android.os.Process.killProcess(info.pid);
		SystemClock.sleep(1_500L);
	}

	/**
	 * The key is the text up to and including the first '='. Blank lines and lines whose trimmed
	 * text starts with the key are dropped, then line is appended with a trailing newline.
	 * Example: old "A=1\nDM_GLSLC_CAPTURE=/x" and line "DM_GLSLC_CAPTURE=/y" give
	 * "A=1\nDM_GLSLC_CAPTURE=/y\n".
	 */
	static String withLine(String old, String line) {
		String key = line.substring(0, line.indexOf('=') + 1);
		List<String> lines = new ArrayList<>();
		for (String value : (old == null ? "" : old).split("\n"))
			if (!value.trim().isEmpty() && !value.trim().startsWith(key))
				lines.add(value);
		lines.add(line);
		return String.join("\n", lines) + "\n";
	}
}
