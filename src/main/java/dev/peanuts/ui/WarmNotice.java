package dev.peanuts.ui;

// Text and visibility rules for the notice about graphics pipelines still being prepared.
public final class WarmNotice {

	private WarmNotice() {}

	// A negative count means that the counter cannot be read; then there is nothing to poll.
	public static boolean poll(int remaining) { return remaining >= 0; }

	/**
	 * Zero hides the notice while polling goes on; only a negative count stops polling.
	 */
	public static boolean shown(int remaining) { return remaining > 0; }

	public static String text(int remaining) {
		// With 1, the text reads "1 pipeline left"; with 3, "3 pipelines left".
		return "Preparing graphics: " + remaining
				+ (remaining == 1 ? " pipeline" : " pipelines")
				+ " left. Parts of the picture may be missing until they"
				+ " are ready (first run only).";
	}
}
