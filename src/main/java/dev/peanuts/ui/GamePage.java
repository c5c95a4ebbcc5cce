package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.amiibo.AmiiboPage;
import dev.peanuts.amiibo.AmiiboStand;
import dev.peanuts.ctl.Ctl;
import dev.peanuts.launch.PlayTime;
import dev.peanuts.local.LocalStart;
import dev.peanuts.local.PlayTogether;
import dev.peanuts.mods.CheatsPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/// The page a game opens on: a hub of area tiles, each area opened as its own
/// page, with the cover, name and Play control above it on a phone and in a side
/// panel on wide screens.
public final class GamePage {
	private GamePage() {}

	/// The open area, null on the hub.
	private static String area;
	/// The game [#area] belongs to.
	private static String areaFor;
	/// The area just left for the hub, so focus lands back on its tile.
	private static String cameFrom;
	/// The page holding the hub or the open area.
	private static LinearLayout pane;
	/// The last focused view inside the pane.
	private static View paneLast;
	/// The key of the explanation shown last.
	private static Object explained;
	/// An area to open on the next lay.
	private static String pending;
	/// The body of the Mods & Cheats area while it is open.
	private static View modsBody;
	/// The body of the build area while it is open.
	private static View buildBody;
	/// The rows gathered for this game's areas.
	private static Got got;
	private static Facts facts;
	/**
	 * The wide side panel, null on a phone. Focus inside it counts as being on the page.
	 */
	private static View panelView;
	/**
	 * The keys of the areas this game has, in GameAreas.ALL order.
	 */
	private static final List<String> shown = new ArrayList<>();
	/// Each tile's line, by area key.
	private static final Map<String, TextView> tileLines = new HashMap<>();
	/**
	 * The activity that last laid the page. onBack ignores any other activity.
	 */
	private static Activity owner;
	/**
	 * Either the Play button or the sheet's primary button, whichever was made last. Y presses it.
	 */
	private static View play;
	/**
	 * The Peanuts Local tile while the hub shows it, else null.
	 */
	private static View localTile;
	/// Set when the page should play its enter motion on the next lay.
	private static boolean entering;
	/**
	 * Decides, from each Y event, whether the press is complete. Play is clicked only then.
	 */
	private static final Presses playPress = new Presses();
	/**
	 * All three are in dp. From WIDE_DP of screen width the side panel is used, PANEL_DP wide,
	 * with GAP_DP between it and the page.
	 */
	static final int GAP_DP = 18, PANEL_DP = 210, WIDE_DP = 600;
	static final String COVER_TAG = "peanuts.gamecover";
	public static final String SAVES_AREA = "saves";

	/**
	 * This is null while no game page is shown.
	 */
	static Runnable again() {
		return facts == null || pane == null || !pane.isAttachedToWindow() ? null : facts.again;
	}
	/**
	 * Runs the switch polling in explainRow on the main thread.
	 */
	private static final Handler UI = new Handler(Looper.getMainLooper());
	/// Marks an area's tile with its key.
	private static final class Tile {
		final String key; Tile(String key) { this.key = key; }
	}
	/**
	 * For example, a 600dp-wide screen gets the side panel and a 599dp-wide one gets the phone
	 * header.
	 */
	static boolean wide(Context c) {
		return c.getResources().getConfiguration().screenWidthDp >= WIDE_DP;
	}
	/// The area to show for `game`: a pending one first, else the open one if it
	/// belongs to this game.
	public static String area(String game) {
		if (pending != null) return pending;
		// An area left open for another game is not shown for this one.
		return game.equals(areaFor) ? area : null;
	}
	/// True when the area needs Storage's rows drawn.
	public static boolean storageWanted(String key) {
		return "files".equals(key) || "help".equals(key) || "build".equals(key);
	}
	/// Opens `key` on the next lay.
	public static void openAt(String key) {
		pending = key;
	}
	/// Moves to the neighbouring area. True when it moved, false at the edge or on
	/// the hub, null when the page is not showing this game.
	public static Boolean step(String game, int dir) {
		// Null rather than false lets the caller tell "not this game's page" from "at the edge".
		if (pane == null || !pane.isAttachedToWindow() || !game.equals(areaFor)) return null;
		final String area = GamePage.area;
		if (area == null) return false;
		final String next = GameAreas.step(shown, area, dir);
		// An unchanged key means there is no neighbour in that direction.
		if (next.equals(area)) return false;
		// leaveArea reads the current area, so it must run before area changes.
		leaveArea(next);
		GamePage.area = next; entering = true;
		return true;
	}
	/// Steps out of an area to the hub. False on the hub, so going back closes the game.
	public static boolean onBack(Activity game) {
		if (game != owner || pane == null || !pane.isAttachedToWindow()
			|| area == null || facts == null) return false;
		// Amiibo first gets a chance to go back within itself.
		if ("amiibo".equals(area) && AmiiboPage.back()) return true;
		// cameFrom makes the next lay put focus back on the tile of the area just left. leaveArea
		// runs before area is cleared.
		cameFrom = area; leaveArea(null); area = null; entering = true;
		facts.top.run();
		return true;
	}
	/// Clears the page's state when it is left.
	public static void left() {
		// This runs before area is cleared, so the open area still gets closed.
		leaveArea(null);
		area = null; areaFor = null; cameFrom = null; pane = null;
		play = null; paneLast = null;
	}
	/// Lets Mods & Cheats and Amiibo close up when the page moves away from them.
	private static void leaveArea(String next) {
		// Moving within the same area closes nothing.
		if ("mods".equals(area) && !"mods".equals(next)) CheatsPage.leaveArea();
		if ("amiibo".equals(area) && !"amiibo".equals(next)) AmiiboPage.leave();
	}
	public static void lay(Activity activity, LinearLayout ctx, Facts f) {
		owner = activity; facts = f;
		if (!f.titleId.equals(areaFor)) { areaFor = f.titleId; area = null; cameFrom = null; } // another game, hub first
		// A pending area takes precedence over the kept one, and it always plays the enter motion.
		if (pending != null) { area = pending; pending = null; entering = true; }
		tileLines.clear(); modsBody = null; buildBody = null;
		panelView = null;
		explained = null;
		shaderView = null; shaderWords = null;
		// Got must exist before shown is filled, since has() reads it.
		Got got = new Got(activity, f);
		GamePage.got = got;
		shown.clear();
		// shown keeps the order of GameAreas.ALL. The hub's tiles and step() both follow it.
		for (GameAreas.Area a : GameAreas.ALL) if (got.has(a.key)) shown.add(a.key);
		// An area this game no longer has falls back to the hub.
		if (area != null && !shown.contains(area)) area = null;
		// CheatsPage is told to leave on every lay outside Mods & Cheats, even when it was never
		// open.
		if (!"mods".equals(area)) CheatsPage.leaveArea();
		ctx.removeAllViews();
		Pane page = new Pane(activity);
		page.setOrientation(LinearLayout.VERTICAL);
		ctx.addView(page, PUi.fill());
		pane = page; paneLast = null;
		boolean wide = wide(activity);
		// This is cleared so Y never presses a button left over from the previous lay.
		play = null;
		// panel adds nothing unless ctx sits in a ScrollView inside a FrameLayout.
		if (wide) panel(activity, ctx, f);
		if (area == null) {
			if (!wide) phoneTop(activity, page, f);
			hub(activity, page, got, f, wide);
		} else {
			areaPage(activity, page, got, f, area, wide);
		}
		watchFocus(activity);
		// The flag is read and cleared so the motion plays once per request.
		boolean entering = GamePage.entering;
		GamePage.entering = false;
		if (entering) Motion.enterPage(page, area == null ? 0 : 1);
		// cameFrom is used for a single lay only.
		var toward = cameFrom; cameFrom = null;
		// Focus settles once the page is measured.
		if (!ctx.isInTouchMode() && (entering || toward != null)) page.post(() -> {
			// Focus goes to the tile just left, else the hub's first tile, else the first
			// clickable view past the back row, else any clickable view.
			View target = toward != null ? tileOf(page, toward) : null;
			if (target == null && area == null) target = tileOf(page, shown.isEmpty() ? "" : shown.get(0));
			if (target == null) target = SettingsPage.firstClickable(
				page.getChildCount() > 1 ? page.getChildAt(1) : page); // past the back row
			if (target == null) target = SettingsPage.firstClickable(page);
			if (target != null) target.requestFocus();
		});
		else if (!ctx.isInTouchMode() && area == null && activity.getCurrentFocus() == null)
			// The hub's first tile, once measured.
			page.post(() -> {
				// This only acts when nothing else has taken focus in the meantime.
				if (activity.getCurrentFocus() == null || !activity.getCurrentFocus().isAttachedToWindow()) {
					View target = tileOf(page, shown.isEmpty() ? "" : shown.get(0));
					if (target != null) target.requestFocus();
				}
			});
		explainRows(got);
		// With focus outside the page, explain the page itself.
		page.post(() -> {
			// This does nothing when another lay has replaced the page since it was posted.
			if (GamePage.pane == page && page.isAttachedToWindow()
				&& (activity.getCurrentFocus() == null
				|| (!isIn(activity.getCurrentFocus(), page) && !isIn(activity.getCurrentFocus(), panelView))))
				explainNothing();
		});
		Ctl.screen();
	}
	/// The phone header: back row over cover, name, chips and the play control.
	private static void phoneTop(Activity activity, LinearLayout ctx, Facts f) {
		LinearLayout header = PUi.row(activity);
		header.setMinimumHeight(PUi.dp(activity, 48));
		header.addView(PUi.back(activity, v -> backKey(activity)));
		ctx.addView(header);
		LinearLayout hero = PUi.row(activity);
		hero.setGravity(Gravity.CENTER_VERTICAL);
		ImageView cover = coverView(activity);
		hero.addView(cover, new LinearLayout.LayoutParams(
			PUi.dp(activity, 112), PUi.dp(activity, 112)));
		LinearLayout names = new LinearLayout(activity);
		names.setOrientation(LinearLayout.VERTICAL);
		names.setPadding(PUi.dp(activity, 14), 0, 0, 0);
		TextView head = PUi.text(activity, f.name, 20, R.color.bn_text, 800);
		head.setMaxLines(3); head.setEllipsize(TextUtils.TruncateAt.END);
		head.setAccessibilityHeading(true);
		names.addView(head);
		LinearLayout chips = PUi.row(activity);
		TextView c1 = chip(activity), c2 = chip(activity);
		chips.addView(c1, PUi.wrap());
		LinearLayout.LayoutParams second = PUi.wrap();
		second.setMarginStart(PUi.dp(activity, 6));
		chips.addView(c2, second);
		chips.setVisibility(View.GONE);
		PUi.add(names, chips, 6);
		if (f.edition) {
			TextView chip = PUi.chip(activity, "Switch 2 Edition");
			chip.setSingleLine(true);
			PUi.add(names, chip, 6, PUi.wrap());
		}
		CharSequence played = PlayTime.line(activity, f.titleId);
		if (played != null) {
			PUi.add(names, PUi.small(activity, played), 6);
		}
		hero.addView(names, PUi.weight());
		PUi.add(ctx, hero, 8);
		View scanPlay = null;
		// primaryButton sets play and playLabel itself. It is built only when there is no Play.
		if (f.play == null) scanPlay = primaryButton(activity, f);
		if (f.play != null) {
			Button playButton = playButton(activity, f);
			PUi.add(ctx, playButton, 14,
				new LinearLayout.LayoutParams(-1, PUi.dp(activity, 48)));
			play = playButton;
		}
		else if (scanPlay != null) PUi.add(ctx, scanPlay, 14);
		else if (f.missing != null) PUi.add(ctx, PUi.small(activity, f.missing), 12);
		// got here is the field this lay has just set.
		if (got != null && got.shader != null)
			PUi.add(ctx, shaderLine(activity, got.shader), 10);
		cover(activity, f, cover, c1, c2, chips);
	}
	private static View primaryButton(Activity activity, Facts f) {
		GameSheet.Primary primary = f.sheet == null ? null : f.sheet.primary();
		// With no sheet or no primary action, nothing is made and play stays as it was.
		if (primary == null) return null;
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		Button button = PUi.button(activity, primary.label, PUi.Kind.PRIMARY,
			Feel.heavy(v -> primary.run.run()));
		button.setCompoundDrawablesRelativeWithIntrinsicBounds(
			PUi.icon(activity, primary.icon, R.color.bn_on_banana), null, null, null);
		button.setCompoundDrawablePadding(PUi.dp(activity, 4));
		button.setGravity(Gravity.CENTER);
		button.setEnabled(primary.enabled);
		column.addView(button, new LinearLayout.LayoutParams(
			-1, PUi.dp(activity, 48)));
		if (primary.line != null && !primary.line.isEmpty()) {
			TextView hint = PUi.small(activity, primary.line);
			hint.setGravity(Gravity.CENTER); hint.setMaxLines(3);
			PUi.add(column, hint, 6);
		}
		play = button; playLabel = primary.label; // the Y key's label follows the button
		return column;
	}
	/**
	 * The text shown beside Y. It is reset to Play whenever a Play button is made.
	 */
	private static String playLabel = "Play";
	private static Button playButton(Activity activity, Facts f) {
		playLabel = "Play";
		Button b = PUi.button(activity, "Play", PUi.Kind.PRIMARY, Feel.launch(v -> {
			LocalStart.clear(activity); f.play.run();
		}));
		b.setCompoundDrawablesRelativeWithIntrinsicBounds(
			PUi.icon(activity, R.drawable.ic_play, R.color.bn_on_banana), null, null, null);
		b.setCompoundDrawablePadding(PUi.dp(activity, 4));
		b.setGravity(Gravity.CENTER);
		return b;
	}
	private static ImageView coverView(Context c) {
		ImageView cover = new ImageView(c);
		// Code in this package can find the cover by this tag.
		cover.setTag(COVER_TAG);
		cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
		cover.setBackground(PUi.round(
			PUi.col(c, R.color.bn_tint), PUi.dp(c, 16), 0, 0));
		// The outline clips the bitmap to the same 16dp corners as the background.
		cover.setOutlineProvider(new ViewOutlineProvider() {
			@Override public void getOutline(View v, Outline o) {
				o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), PUi.dp(v.getContext(), 16));
			}
		});
		cover.setClipToOutline(true);
		cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // the head carries the name
		return cover;
	}
	/// The wide side panel beside the scrolling page: back, cover, name, chips and
	/// the play control.
	private static void panel(Activity activity, LinearLayout ctx, Facts f) {
		// The panel needs ctx inside a ScrollView inside a FrameLayout. Otherwise no panel is
		// added.
		if (!(ctx.getParent() instanceof ScrollView)
			|| !(ctx.getParent().getParent() instanceof FrameLayout)) return;
		ScrollView scroller = (ScrollView) ctx.getParent();
		FrameLayout frame = (FrameLayout) scroller.getParent();
		// The panel goes right after the scroller, so the FrameLayout draws it above the scroller.
		// The child that followed the scroller becomes the sibling that is sized to the top inset.
		int at = frame.indexOfChild(scroller) + 1;
		final View sibling = at < frame.getChildCount() ? frame.getChildAt(at) : null;
		Panel side = new Panel(activity);
		side.setOrientation(LinearLayout.VERTICAL);
		panelView = side;
		side.addView(PUi.back(activity, v -> backKey(activity)),
			new LinearLayout.LayoutParams(PUi.dp(activity, 40), PUi.dp(activity, 40)));
		ImageView cover = coverView(activity);
		side.cover = cover; // sized square in Panel.onMeasure
		LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(
			PUi.dp(activity, 140), PUi.dp(activity, 140));
		coverLp.topMargin = PUi.dp(activity, 10);
		side.addView(cover, coverLp);
		TextView head = PUi.text(activity, f.name, 18, R.color.bn_text, 800);
		head.setMaxLines(3); head.setEllipsize(TextUtils.TruncateAt.END);
		head.setAccessibilityHeading(true);
		PUi.add(side, head, 10);
		LinearLayout chips = PUi.row(activity);
		TextView c1 = chip(activity), c2 = chip(activity);
		chips.addView(c1, PUi.wrap());
		LinearLayout.LayoutParams second = PUi.wrap();
		second.setMarginStart(PUi.dp(activity, 6));
		chips.addView(c2, second);
		PUi.add(side, chips, 6);
		chips.setVisibility(View.GONE); // shown once a chip gets text
		if (f.edition) {
			TextView chip = PUi.chip(activity, "Switch 2 Edition");
			chip.setSingleLine(true);
			PUi.add(side, chip, 6, PUi.wrap());
		}
		CharSequence played = PlayTime.line(activity, f.titleId);
		if (played != null) {
			TextView line = PUi.small(activity, played);
			line.setMaxLines(2);
			PUi.add(side, line, 6);
		}
		if (got != null && got.shader != null)
			PUi.add(side, shaderLine(activity, got.shader), 12);
		// A weighted spacer keeps the play control at the panel's floor.
		side.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
		View scanPlay = null;
		if (f.play == null) scanPlay = primaryButton(activity, f);
		if (f.play != null) {
			Button playButton = playButton(activity, f);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				-1, PUi.dp(activity, 48));
			lp.topMargin = PUi.dp(activity, 12);
			side.addView(playButton, lp);
			play = playButton;
		} else if (scanPlay != null) {
			LinearLayout.LayoutParams lp = PUi.fill();
			lp.topMargin = PUi.dp(activity, 12);
			side.addView(scanPlay, lp);
		}
		else if (f.missing != null) {
			TextView scanLine = PUi.small(activity, f.missing);
			scanLine.setMaxLines(6);
			PUi.add(side, scanLine, 12);
		}
		cover(activity, f, cover, c1, c2, chips);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			PUi.dp(activity, PANEL_DP), FrameLayout.LayoutParams.MATCH_PARENT);
		frame.addView(side, at, lp);
		// The page is padded to clear the panel and the insets; the panel sits at the
		// same side margin, and the sibling below it takes the top inset's height.
		scroller.setOnApplyWindowInsetsListener((v, insets) -> {
			Insets s = insets.getInsets(WindowInsets.Type.systemBars()
				| WindowInsets.Type.displayCutout());
			int width = activity.getResources().getDisplayMetrics().widthPixels;
			int floor = PUi.dp(activity,
				activity.getResources().getConfiguration().screenWidthDp < 360 ? 16 : 20);
			// The page content is centred in a column of at most 1040dp. For example, on a
			// 1280dp-wide screen with no side insets, pad = (1280 − 1040) / 2 = 120dp. Below
			// 1080dp the floor takes over: 20dp, or 16dp on screens narrower than 360dp.
			int pad = Math.max(floor, (width - s.left - s.right
				- PUi.dp(activity, 1040)) / 2);
			// The left padding also clears the panel and the gap. With no inset and the 20dp
			// floor, that is 20 + 210 + 18 = 248dp.
			v.setPadding(s.left + pad + PUi.dp(activity, PANEL_DP + GAP_DP),
				s.top + PUi.dp(activity, 8),
				s.right + pad,
				s.bottom + PUi.dp(activity, 24));
			side.setPadding(0, s.top + PUi.dp(activity, 8), 0,
				s.bottom + PUi.dp(activity, 16));
			// The layout params are set only when the margin changes, so an insets pass does not
			// request a layout every time.
			if (lp.leftMargin != s.left + pad) {
				lp.leftMargin = pad + s.left;
				side.setLayoutParams(lp);
			}
			if (sibling != null && sibling.getLayoutParams() != null
				&& sibling.getLayoutParams().height != s.top) {
				sibling.getLayoutParams().height = s.top;
				sibling.requestLayout();
			}
			return insets;
		});
		// Insets are requested again so the listener also runs for the panel just added.
		frame.requestApplyInsets();
	}
	/// The sheet's primary action on a bar fixed over the phone page's bottom edge.
	private static void dock(Activity activity, LinearLayout ctx, Facts f) {
		// The bar appears only when there is no Play and the sheet has a primary action.
		if (f.play != null || f.sheet == null || f.sheet.primary() == null) return;
		// ctx's parent must be the scrolled LinearLayout, whose parent is a ScrollView in a
		// FrameLayout.
		final LinearLayout page = ctx.getParent() instanceof LinearLayout
			? (LinearLayout) ctx.getParent() : null;
		if (page == null || !(page.getParent() instanceof ScrollView)
			|| !(page.getParent().getParent() instanceof FrameLayout)) return;
		final FrameLayout frame = (FrameLayout) ((ScrollView) page.getParent()).getParent();
		// primaryButton points play at this bar's button, so Y presses it.
		View control = primaryButton(activity, f);
		if (control == null) return;
		final LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.VERTICAL);
		int sidePad = PUi.dp(activity, 16);
		bar.setPadding(sidePad, PUi.dp(activity, 10), sidePad, PUi.dp(activity, 14));
		bar.setBackground(PUi.round(
			PUi.col(activity, R.color.bn_bg), 0, 0, 0));
		bar.setElevation(PUi.dp(activity, 6));
		bar.addView(control, PUi.fill());
		frame.addView(bar, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// The bar lives on the screen's frame, so it goes when the page detaches.
		ctx.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View v) {}
			@Override public void onViewDetachedFromWindow(View v) {
				// The bar is removed only while it is still on this frame.
				if (bar.getParent() == frame) frame.removeView(bar);
			}
		});
		bar.setOnApplyWindowInsetsListener((v, insets) -> {
			Insets s = insets.getInsets(WindowInsets.Type.systemBars());
			v.setPadding(sidePad, PUi.dp(activity, 10),
				sidePad, PUi.dp(activity, 14) + s.bottom);
			return insets;
		});
		// The scrolling content is padded to clear the bar's measured height.
		bar.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) -> {
			int height = b - t;
			// The padding only grows, so a bar that gets shorter keeps the larger padding. For
			// example, a 96px-tall bar gives 96px plus 12dp.
			if (page.getPaddingBottom() < height)
				page.setPadding(page.getPaddingLeft(), page.getPaddingTop(),
					page.getPaddingRight(), height + PUi.dp(activity, 12));
		});
		frame.requestApplyInsets();
	}
	/// An empty, hidden chip for the reported metadata.
	private static TextView chip(Context c) {
		TextView chip = PUi.chip(c, "");
		chip.setSingleLine(true);
		chip.setEllipsize(TextUtils.TruncateAt.END);
		chip.setVisibility(View.GONE);
		return chip;
	}
	/// Fills `target` with the cached cover first, then with what [Facts#meta]
	/// reports, and shows the reported chips.
	private static void cover(Activity activity, Facts f,
		ImageView target, TextView c1, TextView c2, View chips) {
		// The cached file is named by the title ID in upper case, so IDs that differ only in case
		// share one file.
		File file = new File(PeanutsPrefs.iconsDir(activity), f.titleId.toUpperCase(Locale.ROOT) + ".png");
		// The file is decoded on its own thread, which keeps disk reads off the UI thread.
		new Thread(() -> {
			Bitmap bmp = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
			if (bmp != null) activity.runOnUiThread(() -> {
				// Whichever image arrives first stays. A later cached or reported image does not
				// replace it.
				if (target.getDrawable() == null) target.setImageBitmap(bmp);
			});
		}, "peanuts-game-cover").start();
		if (f.meta == null) return;
		// A cover the user picked is not replaced by the reported icon.
		boolean ownCover = GamePictures.ownCover(activity, f.titleId);
		// meta answers off the UI thread, so every view change is moved onto it.
		f.meta.accept((icon, contentType, version) -> activity.runOnUiThread(() -> {
			if (icon != null && !ownCover && target.getDrawable() == null) target.setImageBitmap(icon);
			boolean any = false;
			if (contentType != null && !contentType.isEmpty()) {
				c1.setText(contentType); c1.setVisibility(View.VISIBLE); any = true;
			}
			if (version != null && !version.isEmpty()) {
				c2.setText(version); c2.setVisibility(View.VISIBLE); any = true;
			}
			// The chip row hides when neither text arrived.
			chips.setVisibility(any ? View.VISIBLE : View.GONE);
		}));
	}
	private static void backKey(Activity a) {
		a.onBackPressed();
	}
	/// Y presses the play control from anywhere on the page except Mods & Cheats.
	private static boolean playKey(KeyEvent event) {
		// Only Y is handled here. All other keys go on through the view tree.
		if (event.getKeyCode() != KeyEvent.KEYCODE_BUTTON_Y) return false;
		// On Mods & Cheats, Y is left to that area.
		if (!"mods".equals(area)) {
			View play = GamePage.play;
			if (play != null && play.isShown()) {
				if (playPress.released(event.getKeyCode(), event.getAction(),
					event.getRepeatCount(), event.getDownTime(), event.getFlags())) play.performClick();
				// While play is shown, both the down and the up event of Y are consumed, even when
				// they do not complete a press.
				return true;
			}
		}
		return false;
	}
	/// Where focus goes when it enters the page: the last focused view in it, else
	/// the hub's first tile or the first clickable. Null when the page is not shown.
	private static View paneTarget() {
		if (pane == null || !pane.isShown()) return null;
		// The remembered view is used only while it is still shown inside the current pane.
		if (paneLast != null && paneLast.isAttachedToWindow() && paneLast.isShown()
			&& isIn(paneLast, pane)) return paneLast;
		View target = area == null
			? tileOf(pane, shown.isEmpty() ? "" : shown.get(0)) : null;
		if (target == null) target = SettingsPage.firstClickable(
			pane.getChildCount() > 1 ? pane.getChildAt(1) : pane); // past the back row
		return target != null ? target : SettingsPage.firstClickable(pane);
	}
	private static Activity focusWatched;
	/// Watches focus on `activity`'s window once.
	private static void watchFocus(Activity activity) {
		// Each activity gets one listener, and a new lay in the same activity adds none.
		if (focusWatched == activity) return;
		focusWatched = activity;
		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((lost, got) -> {
			LinearLayout page = pane;
			// pane is read when focus moves, so the listener always follows the page laid last.
			if (got != null && page != null && isIn(got, page)) paneLast = got;
			if (got != null) explain(got);
			// Focus that lands on the page's scroller is passed on into the page.
			if (got instanceof ScrollView && page != null && page.isAttachedToWindow()
				&& page.getParent() != null && page.getParent().getParent() == got && !got.isInTouchMode()) {
			// The request is posted so the current focus change can finish first.
			page.post(() -> { View t = paneTarget(); if (t != null && t.isShown()) t.requestFocus(); });
			}
		});
	}
	/// The page: left from its edge goes to Play, and up or down at its edge stays
	/// inside it.
	private static final class Pane extends LinearLayout {
		Pane(Context c) { super(c); }
		@Override public View focusSearch(View from, int dir) {
			View hit = super.focusSearch(from, dir);
			// This only applies when the normal search would leave the page.
			if (from != null && isIn(from, this) && (hit == null || !isIn(hit, this))) {
				// Left out of the page goes to Play while it is shown. Otherwise the normal result
				// stands.
				if (dir == View.FOCUS_LEFT) { if (play != null && play.isShown()) return play; }
				else if (dir == View.FOCUS_UP || dir == View.FOCUS_DOWN) {
					// The search is limited to the page, and at its real edge focus stays on
					// `from`.
					View next = FocusFinder.getInstance().findNextFocus(this, from, dir);
					return next != null ? next : from;
				}
			}
			return hit;
		}
		@Override public boolean dispatchKeyEvent(KeyEvent event) {
			return GamePage.playKey(event) || super.dispatchKeyEvent(event);
		}
	}
	/// The wide side panel: right goes into the page, and up or down does not leave it.
	private static final class Panel extends LinearLayout {
		/// The square cover, sized to what the other children leave.
		ImageView cover;
		Panel(Context c) { super(c); }
		@Override protected void onMeasure(int w, int h) {
			super.onMeasure(w, h);
			// With unbounded height there is no space to share, so the cover keeps its laid size.
			if (cover == null || MeasureSpec.getMode(h) == MeasureSpec.UNSPECIFIED) return;
			int hSpace = getPaddingTop() + getPaddingBottom();
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				if (v == cover || v.getVisibility() == View.GONE) continue;
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
				// Weighted children, such as the spacer, take only leftover space, so they add
				// nothing to the sum.
				hSpace += lp.weight > 0 ? 0
					: v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			}
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cover.getLayoutParams();
			hSpace += lp.topMargin + lp.bottomMargin;
			// The cover is kept square, as wide as the panel allows and as tall as the other
			// children leave, and never smaller than 56dp. For example, in a 210dp panel that is
			// 600dp tall, with 400dp taken by the rest: side = max(56, min(210, 200)) = 200dp.
			int side = Math.max(PUi.dp(getContext(), 56),
				Math.min(MeasureSpec.getSize(w) - getPaddingLeft() - getPaddingRight(),
					MeasureSpec.getSize(h) - hSpace));
			// The panel is measured again only when the size changes, so the second pass finds the
			// width already equal and returns.
			if (lp.width != side) {
				lp.width = side; lp.height = side;
				super.onMeasure(w, h);
			}
		}
		@Override public View focusSearch(View from, int dir) {
			View hit = super.focusSearch(from, dir);
			if (from != null && isIn(from, this)) {
				if (dir == View.FOCUS_RIGHT) {
					// Right, from anywhere in the panel, goes to the page's remembered view.
					View page = GamePage.paneTarget();
					if (page != null) return page;
				}
				// Up or down stays in the panel. A null result still passes through.
				if ((dir == View.FOCUS_UP || dir == View.FOCUS_DOWN) && hit != null && !isIn(hit, this)) {
					return from;
				}
			}
			return hit;
		}
		@Override public boolean dispatchKeyEvent(KeyEvent event) {
			return GamePage.playKey(event) || super.dispatchKeyEvent(event);
		}
	}
	/// Whether `view` is `ancestor` or lies inside it.
	static boolean isIn(View view, View ancestor) {
		while (view != null) {
			if (view == ancestor) return true;
			ViewParent p = view.getParent();
			view = p instanceof View ? (View) p : null;
		}
		return false;
	}
	/// Whether a physical gamepad is connected.
	static boolean controller() {
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			// Virtual devices, and those only partly matching the gamepad source, do not count.
			if (device != null && !device.isVirtual() && (device.getSources()
				& InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true;
		}
		return false;
	}
	public static boolean used(Context c) { return true; }
	private static View shaderView;
	private static CharSequence shaderWords;
	/// A row for the shader update offer, built from the offer block's text and its
	/// clickable action.
	private static View shaderLine(Activity activity, View source) {
		CharSequence op = null;
		View release = null;
		// The loop starts at child 1 to skip the block's heading.
		if (source instanceof ViewGroup)
			for (int i = 1; i < ((ViewGroup) source).getChildCount(); i++) {
				View part = ((ViewGroup) source).getChildAt(i);
				// The first plain text becomes the offer's words, and the first other clickable
				// child becomes its action. Buttons are never taken as words.
				if (part instanceof TextView && !(part instanceof Button)) {
					if (op == null) op = ((TextView) part).getText();
				} else if (release == null && part.hasOnClickListeners()) release = part;
			}
		LinearLayout line = PUi.row(activity);
		line.setGravity(Gravity.CENTER_VERTICAL);
		line.setMinimumHeight(PUi.dp(activity, 52));
		line.setPadding(PUi.dp(activity, 8), PUi.dp(activity, 6),
			PUi.dp(activity, 10), PUi.dp(activity, 6));
		line.setBackground(PUi.ripple(activity, PUi.round(
			PUi.col(activity, R.color.bn_card),
			PUi.dp(activity, 14),
			PUi.col(activity, R.color.bn_card_stroke), PUi.dp(activity, 1))));
		line.addView(rowTile(activity, "update"),
			new LinearLayout.LayoutParams(PUi.dp(activity, 36), PUi.dp(activity, 36)));
		LinearLayout label = new LinearLayout(activity);
		label.setOrientation(LinearLayout.VERTICAL);
		label.setPadding(PUi.dp(activity, 10), 0, 0, 0);
		TextView head = PUi.text(activity, "Shader update", 14, R.color.bn_text, 600);
		head.setSingleLine(true);
		head.setEllipsize(TextUtils.TruncateAt.END);
		label.addView(head);
		TextView state = PUi.text(activity, "Optional", 12, R.color.bn_text_2, 400);
		state.setSingleLine(true);
		label.addView(state);
		line.addView(label, PUi.weight());
		line.setFocusable(true); line.setClickable(true);
		line.setContentDescription("Shader update available. Optional");
		// A press opens the explanation first; the update itself is a button in it.
		CharSequence words = op;
		View target = release;
		line.setOnClickListener(Feel.row(v -> shaderSheet(activity, words, target)));
		// These are kept so focus on this row explains the shader offer.
		shaderView = line; shaderWords = op;
		return line;
	}
	/// The shader offer's words with Later and, when the offer has an action,
	/// Update shaders.
	private static void shaderSheet(Activity activity, CharSequence words, View target) {
		AlertDialog.Builder b = PUi.sheet(activity, "Shader update available",
			PUi.body(activity, words == null ? "" : words))
			.setNegativeButton("Later", null);
		// Without an action, the dialog offers only Later.
		if (target != null) b.setPositiveButton("Update shaders",
			(d, w) -> target.performClick()); // the offer's own action
		AlertDialog dialog = b.create(); Feel.dialog(dialog); dialog.show();
	}
	/// The hub: a grid of area tiles, with the advanced tile full width below it.
	private static void hub(Activity activity, LinearLayout ctx, Got got, Facts f, boolean wide) {
		int width = activity.getResources().getConfiguration().screenWidthDp;
		// The width is in dp: the screen width capped at 1040, minus 40 for margins, minus the
		// panel and gap on wide screens. For example, 1280dp wide gives 1040 − 40 − 228 = 772, so
		// 3 columns. An 800dp screen gives 800 − 40 − 228 = 532, so 2 columns.
		int interior = Math.min(width, 1040) - 40 - (wide ? PANEL_DP + GAP_DP : 0);
		int columns = interior >= 700 ? 3 : 2;
		List<View> cells = new ArrayList<>();
		// The advanced tile is laid full width after the grid, not in it.
		for (String a : shown) if (!a.equals("advanced")) cells.add(tile(activity,
			GameAreas.area(a), got.line(a), false, !wide));
		View offer = localTile(activity, f, !wide);
		if (offer != null) cells.add(offer);
		LinearLayout rowLayout = null;
		int n = 0;
		for (View tile : cells) {
			int col = n % columns;
			if (col == 0) {
				rowLayout = PUi.row(activity);
				rowLayout.setBaselineAligned(false);
				PUi.add(ctx, rowLayout, n == 0 ? (wide ? 4 : 16) : 8);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
			if (col > 0) lp.setMarginStart(PUi.dp(activity, 8));
			rowLayout.addView(tile, lp);
			n++;
		}
		// For example, 5 tiles in 3 columns leave 5 % 3 = 2 in the last row, so one Space is
		// added.
		int filled = n % columns; // fill a half row so its tiles keep their width
		while (rowLayout != null && filled > 0 && filled < columns) {
			LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -1, 1);
			gap.setMarginStart(PUi.dp(activity, 8));
			rowLayout.addView(new Space(activity), gap); filled++;
		}
		// n is 0 when no grid tile was laid, so the advanced tile sits closer to the top.
		if (shown.contains("advanced"))
			PUi.add(ctx, tile(activity, GameAreas.area("advanced"),
				got.line("advanced"), true, false), n != 0 ? 8 : 4);
	}
	/// An area's tile: icon, label and its line, stacked on the phone. `extra` draws
	/// it without the card fill.
	private static View tile(Activity activity, GameAreas.Area ar, CharSequence value, boolean extra, boolean stacked) {
		LinearLayout box = stacked ? new LinearLayout(activity) : PUi.row(activity);
		if (stacked) box.setOrientation(LinearLayout.VERTICAL);
		// The tag lets tileOf and explain find the tile and its area key.
		box.setTag(new Tile(ar.key));
		box.setMinimumHeight(PUi.dp(activity, stacked ? 104 : (extra ? 48 : 60)));
		int pad = PUi.dp(activity, stacked ? 12 : 10);
		box.setPadding(pad, PUi.dp(activity, stacked ? 12 : 8),
			pad, PUi.dp(activity, stacked ? 12 : 8));
		box.setBackground(PUi.ripple(activity, PUi.round(
			extra ? 0 : PUi.col(activity, R.color.bn_card),
			PUi.dp(activity, 16), PUi.col(activity, R.color.bn_card_stroke), PUi.dp(activity, 1))));
		box.addView(rowTile(activity, ar.icon),
			new LinearLayout.LayoutParams(PUi.dp(activity, 36), PUi.dp(activity, 36)));
		LinearLayout labels = new LinearLayout(activity);
		labels.setOrientation(LinearLayout.VERTICAL);
		labels.setPadding(stacked ? 0 : PUi.dp(activity, 12),
			stacked ? PUi.dp(activity, 8) : 0, PUi.dp(activity, 4), 0);
		TextView head = PUi.text(activity, ar.label, 15, R.color.bn_text, 600);
		head.setSingleLine(true);
		head.setEllipsize(TextUtils.TruncateAt.END);
		labels.addView(head);
		TextView line = PUi.text(activity, value == null ? "" : value, 13, R.color.bn_text_2, 400);
		if (stacked) line.setMaxLines(2); else line.setSingleLine(true);
		line.setEllipsize(TextUtils.TruncateAt.END);
		line.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
		labels.addView(line);
		// This is kept so the companion line can be updated after the hub is laid.
		tileLines.put(ar.key, line);
		box.addView(labels, stacked ? PUi.fill() : PUi.weight());
		box.setFocusable(true); box.setClickable(true);
		box.setContentDescription(ar.label + (value == null || value.length() == 0 ? "" : ". " + value));
		box.setOnClickListener(Feel.row(v -> open(ar.key)));
		return box;
	}
	/// The tile carrying `key` under `root`, or null.
	private static View tileOf(View root, String key) {
		if (root.getTag() instanceof Tile && key.equals(((Tile) root.getTag()).key)) return root;
		if (!(root instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
			View hit = tileOf(((ViewGroup) root).getChildAt(i), key);
			if (hit != null) return hit;
		}
		return null;
	}
	/// The Peanuts Local tile, present only while PlayTogether offers this game.
	private static View localTile(Activity activity, Facts f, boolean stacked) {
		// This is cleared on every lay so explain never matches a tile from an earlier hub.
		localTile = null;
		// The tile needs a playable game with both folders known.
		if (f.play == null || f.gameDir == null || f.packDir == null) return null;
		// When the offer becomes known later, the hub is laid again.
		Runnable again = f.again;
		// Anything but TRUE shows no tile for now. When the answer comes later, the hub is laid
		// again only if this game's hub is still showing and the offer is now true. The second
		// call passes a no-op so it asks nothing further.
		Boolean offer = PlayTogether.offered(f.titleId, f.packDir, () -> {
			if (facts == f && area == null && pane != null && pane.isAttachedToWindow() && again != null
				&& Boolean.TRUE.equals(PlayTogether.offered(
					f.titleId, f.packDir, () -> {}))) again.run();
		});
		if (!Boolean.TRUE.equals(offer)) return null;
		View entry = tile(activity, LOCAL, "Play together on this Wi-Fi", false, stacked);
		entry.setOnClickListener(Feel.row(v -> PlayTogether.open(
			activity, f.titleId, f.name, f.gameDir, f.packDir, f.play)));
		localTile = entry;
		return entry;
	}
	private static final GameAreas.Area LOCAL = new GameAreas.Area("local", "Peanuts Local",
		"users", "Play this game with others on the same Wi-Fi: host a room, or join one nearby. "
			+ "Every device plays its own copy with its own save.");
	private static void explainLocal() {
		Facts f = facts; if (f == null) return;
		BottomScreen.Explain e = start("local", LOCAL.icon, LOCAL.label, f.name, LOCAL.line);
		e.keys = keys(new String[]{"A", "Open"}, playKeyIf(), new String[]{"B", "Home"});
		show(e);
	}
	private static TextView rowTile(Context c, String drawable) {
		TextView t = PUi.text(c, "", 17, R.color.bn_text, 400);
		t.setGravity(Gravity.CENTER);
		t.setBackground(PUi.round(PUi.col(c, R.color.bn_tint), PUi.dp(c, 11), 0, 0));
		t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // the row names itself
		t.setLayoutParams(new LinearLayout.LayoutParams(PUi.dp(c, 36), PUi.dp(c, 36)));
		Icons.tile(t, drawable);
		return t;
	}
	private static void open(String a) {
		Facts f = facts;
		// Opening the area already open does nothing.
		if (f == null || a.equals(area)) return;
		leaveArea(a);
		area = a; entering = true;
		f.top.run();
	}
	/// An open area: its header, then its body.
	private static void areaPage(Activity activity, LinearLayout ctx, Got got, Facts f, String key, boolean wide) {
		GameAreas.Area ar = GameAreas.area(key);
		LinearLayout header = PUi.row(activity);
		header.setMinimumHeight(PUi.dp(activity, wide ? 40 : 56));
		if (!wide) header.addView(PUi.back(activity, v -> backKey(activity)));
		LinearLayout titleBox = new LinearLayout(activity);
		titleBox.setOrientation(LinearLayout.VERTICAL);
		titleBox.setPadding(wide ? 0 : PUi.dp(activity, 14), 0, PUi.dp(activity, 8), 0);
		TextView head = PUi.text(activity, ar.label, wide ? 20 : 22, R.color.bn_text, 800);
		head.setAccessibilityHeading(true);
		titleBox.addView(head);
		// On wide screens the panel already shows the game's name.
		if (!wide) {
			TextView name = PUi.text(activity, f.name, 12, R.color.bn_text_2, 400);
			name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
			titleBox.addView(name);
		}
		header.addView(titleBox, PUi.weight());
		ctx.addView(header);
		LinearLayout stack = new LinearLayout(activity);
		stack.setOrientation(LinearLayout.VERTICAL);
		PUi.add(ctx, stack, 4);
		// Amiibo, Mods, saves and companion return early and take no grouped rows. So do files and
		// help when the sheet draws them for a scanned game.
		switch (key) {
			case "amiibo":
				AmiiboPage.area(activity, stack, f.titleId, f.name, wide);
				return;
			case "mods":
				modsBody = stack;
				CheatsPage.area(activity, stack, f.titleId, f.name, f.gameDir, f.packDir, f.again);
				return;
			case "build":
				buildBody = stack;
				if (f.sheet != null) f.sheet.area(stack, f.again);
				break;
			case "options":
				GamePictures.rows(activity, stack, f.titleId, f.again);
				break;
			case "files":
				if (f.scanned && f.sheet != null) { f.sheet.filesArea(stack); return; }
				for (View s : got.gameFiles)
					PUi.add(stack, detach(s), stack.getChildCount() == 0 ? 4 : 6);
				break;
			case "saves":
				for (View v : got.saves)
					PUi.add(stack, detach(v), stack.getChildCount() == 0 ? 4 : 8);
				return;
			case "companion":
				if (got.companion != null) PUi.add(stack, PUi.listCard(activity), 4).addView(detach(got.companion));
				return;
			case "graphics":
				if (got.recommend != null) PUi.add(stack, detach(got.recommend), 4);
				break;
			case "help":
				if (f.scanned && f.sheet != null) { f.sheet.helpArea(stack); return; }
				break;
		}
		// Every key that did not return above reaches the grouped rows, including keys with no
		// case, such as advanced.
		groups(activity, stack, got, key);
		// The docked bar is for the phone only. On wide screens the panel holds the primary
		// action.
		if (key.equals("build") && !wide) dock(activity, ctx, f);
		if (key.equals("help") && got.details != null)
			PUi.add(stack, detach(got.details), 12);
		if (key.equals("advanced") && got.reset != null)
			PUi.add(stack, detach(got.reset), 20, PUi.wrap());
		if (key.equals("files") && got.remove != null)
			PUi.add(stack, detach(got.remove), 20, PUi.wrap());
	}
	/// An area's rows, a card per group in the area's group order. A lone group
	/// named after the area or "More" goes without a heading.
	private static void groups(Activity c, LinearLayout ctx, Got got, String key) {
		Map<String, List<View>> bins = got.rows.get(key);
		if (bins == null) return;
		List<String> order = GameAreas.groups(key);
		int visible = 0;
		// Non-empty groups are counted first, because the heading rule needs the total.
		for (String g : order)
			if (bins.containsKey(g) && !bins.get(g).isEmpty()) visible++;
		String title = GameAreas.area(key).label;
		for (String g : order) {
			List<View> row = bins.get(g);
			if (row == null || row.isEmpty()) continue;
			// For example, a lone group named More gets no heading, while two or more groups
			// always get headings.
			boolean heading = visible > 1 || !g.equals(title) && !g.equals("More");
			if (heading) PUi.add(ctx, PUi.section(c, g), ctx.getChildCount() == 0 ? 6 : 18);
			LinearLayout box = PUi.add(ctx, PUi.listCard(c),
				heading ? 6 : (ctx.getChildCount() == 0 ? 4 : 12));
			for (View entry : inOrder(got, row)) box.addView(detach(entry));
			String line = got.info.get(g); // the group's note under its card
			if (line != null) {
				TextView read = PUi.small(c, line);
				PUi.add(ctx, read, 6).setTextSize(12);
				read.setPadding(PUi.dp(c, 4), 0, PUi.dp(c, 4), 0);
			}
		}
	}
	/// Keeps each titled row together with the untitled rows after it and orders
	/// these runs by the titled row's place order.
	private static List<View> inOrder(Got got, List<View> rows) {
		List<List<View>> groups = new ArrayList<>();
		for (View v : rows) {
			// An untitled first row still starts a run of its own.
			if (SettingsPage.title(v) != null || groups.isEmpty()) groups.add(new ArrayList<>());
			groups.get(groups.size() - 1).add(v);
		}
		// Runs with no recorded order sort last. List.sort is stable, so runs with equal orders
		// keep their page order.
		groups.sort(Comparator.comparingInt(g -> got.orderOf.getOrDefault(g.get(0), Integer.MAX_VALUE)));
		List<View> out = new ArrayList<>();
		for (List<View> g : groups) out.addAll(g);
		return out;
	}
	/// Lifts a view out of whatever used to hold it so it can land in a card.
	private static <V extends View> V detach(V v) {
		if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
		return v;
	}
	/// Explains the focused view on the bottom screen. False when it is not on the
	/// page or the panel.
	private static boolean explain(View view) {
		// False for anything off the page or the panel.
		if (owner == null || got == null || view == null
			|| pane == null || !pane.isAttachedToWindow()) return false;
		if (!(isIn(view, pane) || panelView != null && isIn(view, panelView))) return false;
		// Mods & Cheats views with their own focus listener explain themselves.
		if (modsBody != null && isIn(view, modsBody)) {
			// The walk stops at modsBody. Any focus listener found on the way means the view
			// explains itself.
			for (View v = view; v != null && v != modsBody;
				v = v.getParent() instanceof View ? (View) v.getParent() : null)
				if (v.getOnFocusChangeListener() != null) return true;
			explainArea("mods");
			return true;
		}
		// For build views the sheet decides. When it declines, the checks below go on.
		if (buildBody != null && isIn(view, buildBody)
			&& facts != null && facts.sheet != null && facts.sheet.explain(view)) return true;
		if (view == play) {
			if (facts != null && facts.play == null && facts.sheet != null) facts.sheet.explainPrimary(); else explainPlay();
			return true;
		}
		if (view == shaderView) {
			explainShader();
			return true;
		}
		if (localTile != null && isIn(view, localTile)) {
			explainLocal();
			return true;
		}
		// The walk goes up to the pane, and the nearest tile or placed row wins.
		for (View v = view; v != null && v != pane;
			v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getTag() instanceof Tile) {
				explainArea(((Tile) v.getTag()).key);
				return true;
			}
			String[] p = got.placeOf.get(v);
			if (p != null) {
				explainRow(v, p[0], p[1]);
				return true;
			}
		}
		// Anything else on the page explains the open area, or the game on the hub.
		explainNothing();
		return true;
	}
	/// The open area, or the game on the hub.
	private static void explainNothing() {
		if (area != null) explainArea(area); else explainGame();
	}
	private static BottomScreen.Explain start(Object key, String icon, String title, String place, String text) {
		BottomScreen.Explain e = new BottomScreen.Explain();
		e.key = key; e.icon = icon; e.title = title; e.place = place; e.text = text;
		return e;
	}
	/// The given keys, the null ones left out.
	private static List<String[]> keys(String[]... all) {
		List<String[]> keys = new ArrayList<>();
		for (String[] k : all) if (k != null) keys.add(k);
		return keys;
	}
	private static final String[] PLAY = {"Y", "Play"};
	/// The Y key while there is a play control, except on Mods & Cheats.
	private static String[] playKeyIf() {
		// PLAY is reused when the label is Play. Otherwise a pair with the primary action's label
		// is made.
		return play == null || "mods".equals(area) ? null : "Play".equals(playLabel) ? PLAY : new String[] {"Y", playLabel};
	}
	private static void explainGame() {
		Facts f = facts; if (f == null) return;
		Got got = GamePage.got;
		if (got == null) return;
		CharSequence played = PlayTime.line(owner, f.titleId);
		BottomScreen.Explain e = start("game:" + f.titleId, "game", f.name,
			f.edition ? "Switch 2 Edition" : "", f.missing != null ? f.missing : null);
		e.rows = new ArrayList<>();
		if (played != null) e.rows.add(new CharSequence[] {"Played", played});
		for (String a : shown) if (a.equals("graphics") || a.equals("mods") || a.equals("saves")
			|| a.equals("options") || a.equals("controls")) e.rows.add(new CharSequence[] {GameAreas.area(a).label, got.line(a)});
		e.keys = keys(new String[] {"A", "Open"}, playKeyIf(), new String[] {"B", "Home"});
		show(e);
	}
	private static void explainArea(String key) {
		Facts f = facts; Got got = GamePage.got;
		GameAreas.Area ar = GameAreas.area(key);
		if (f == null || got == null || ar == null) return;
		// The open area uses a key of its own, which keeps its explanation apart from its tile's.
		BottomScreen.Explain e = start("area:" + key + (key.equals(area) ? ":in" : ""),
			ar.icon, ar.label, f.name, ar.line);
		e.rows = got.listed(key);
		// An area with no listed rows shows its tile line as a single row.
		if (e.rows.isEmpty()) e.rows.add(new CharSequence[] {ar.label, got.line(key)});
		e.keys = key.equals(area)
			? keys(playKeyIf(), new String[] {"B", "Back"}, new String[] {"L", ""}, new String[] {"R", "Areas"})
			: keys(new String[] {"A", "Open"}, playKeyIf(), new String[] {"B", "Home"});
		show(e);
	}
	private static void explainShader() {
		Facts f = facts; if (f == null) return;
		BottomScreen.Explain e = start("shader", "update", "Shader update available",
			f.name, shaderWords == null ? "" : shaderWords.toString());
		e.keys = keys(new String[] {"A", "Details"},
			new String[] {"B", area == null ? "Home" : "Back"});
		show(e);
	}
	private static void explainPlay() {
		Facts f = facts; Got got = GamePage.got;
		if (f == null || got == null) return;
		BottomScreen.Explain e = start("play", "play", "Play", f.name,
			f.edition ? "Starts the game's Switch 2 Edition with what is set on this page."
				: "Starts the game with what is set on this page.");
		e.rows = new ArrayList<>();
		if (shown.contains("graphics")) e.rows.add(new CharSequence[] {"Graphics", got.line("graphics")});
		if (shown.contains("mods")) e.rows.add(new CharSequence[] {"Mods & Cheats", got.line("mods")});
		CharSequence played = PlayTime.line(owner, f.titleId);
		if (played != null) e.rows.add(new CharSequence[] {"Played", played});
		e.keys = keys(new String[] {"A", "Play"}, new String[] {"B", area == null ? "Home" : "Back"});
		show(e);
	}
	/// A settings row: its help, its value or switch state, and what A does.
	private static void explainRow(View row, String key, String areaKey) {
		Facts f = facts; if (f == null) return;
		GameAreas.Area place = GameAreas.area(areaKey);
		TextView value = value(row);
		Switch toggle = toggle(row);
		String tileValue = tileText(row);
		String icon = GameAreas.icon(GameAreas.place(key, null, tileValue),
			key, value == null ? null : value.getText(), toggle == null ? null : toggle.isChecked());
		String help = GameHelp.of(key);
		// The explanation is keyed by the row itself, so explained == row later tells whether this
		// row is still the one explained.
		BottomScreen.Explain e = start(row, icon != null ? icon : place != null ? place.icon : "game",
			key, (place != null ? place.label + ", " : "") + f.name, help != null ? help : "");
		if (toggle != null) {
			e.on = toggle.isChecked();
			// Flip only acts on an enabled switch, and then redraws the explanation.
			e.flip = () -> { if (toggle.isEnabled()) { toggle.toggle(); explainRow(row, key, areaKey); } };
		} else if (value != null && value.getVisibility() == View.VISIBLE && !GameHelp.action(key))
			e.value = value.getText();
		// Rows that cannot be clicked get no A key.
		String start = !row.isClickable() ? null
			: toggle != null ? toggle.isChecked() ? "Turn off" : "Turn on" : GameHelp.action(key) ? "Open" : "Change";
		e.keys = keys(start == null ? null : new String[] {"A", start}, playKeyIf(),
			new String[] {"B", GamePage.area == null ? "Home" : "Back"},
			GamePage.area == null ? null : new String[] {"L", ""},
			GamePage.area != null ? new String[] {"R", "Areas"} : null);
		// This is read before show, since show replaces explained.
		boolean fresh = explained != row;
		show(e);
		// While this row stays explained, its switch is polled so a change from
		// elsewhere redraws the explanation.
		if (toggle != null && fresh)
			UI.postDelayed(new Runnable() {
				boolean was = toggle.isChecked();
				@Override public void run() {
					if (explained != row || !row.isAttachedToWindow()) return;
					if (toggle.isChecked() != was) { was = toggle.isChecked(); explainRow(row, key, areaKey); }
					UI.postDelayed(this, 250);
				}
			}, 250);
	}
	private static void show(BottomScreen.Explain e) {
		if (owner == null) return;
		explained = e.key;
		BottomScreen.explain(owner, e);
	}
	/// For the open area's rows: explains a row when touched, and again when the
	/// explained row's value changes.
	private static void explainRows(Got got) {
		for (Map.Entry<View, String[]> entry : got.placeOf.entrySet()) {
			View row = entry.getKey();
			String[] place = entry.getValue();
			// Only the open area's rows get these listeners.
			if (area == null || !area.equals(place[1])) continue;
			row.setOnTouchListener((v, e) -> {
				// The row is explained when the finger lifts.
				if (e.getActionMasked() == MotionEvent.ACTION_UP)
					explainRow(row, place[0], place[1]);
				return false; // the click still goes through
			});
			TextView value = value(row);
			if (value != null) value.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
				@Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
				@Override public void afterTextChanged(Editable s) {
					// Only the row being explained redraws.
					if (explained == row) explainRow(row, place[0], place[1]);
				}
			});
		}
	}
	/// A row's state as shown: On or Off for a switch, else its visible value.
	private static CharSequence shown(View row) {
		Switch toggle = toggle(row);
		if (toggle != null) return toggle.isChecked() ? "On" : "Off";
		TextView value = value(row);
		return value != null && value.getVisibility() == View.VISIBLE
			? value.getText() : "";
	}
	private static List<View> children(ViewGroup group) {
		List<View> out = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) out.add(group.getChildAt(i));
		return out;
	}
	private static String text(View view) {
		return view instanceof TextView ? String.valueOf(((TextView) view).getText()).trim() : null;
	}
	/// The heading text leading a horizontal group row, or null.
	private static TextView headOf(View group) {
		if (!(group instanceof LinearLayout) || ((LinearLayout) group).getOrientation() != LinearLayout.HORIZONTAL
			|| ((LinearLayout) group).getChildCount() == 0) return null;
		View head = ((LinearLayout) group).getChildAt(0);
		return head instanceof TextView && head.isAccessibilityHeading() ? (TextView) head : null;
	}
	/// The text of a row's leading icon tile, or null.
	private static String tileText(View box) {
		View head = box instanceof LinearLayout && ((LinearLayout) box).getChildCount() > 0
			? ((LinearLayout) box).getChildAt(0) : null;
		return head instanceof TextView ? String.valueOf(((TextView) head).getText()) : null;
	}
	/**
	 * The expected shape is row = [icon, [title, value], ...]. Any other shape gives null.
	 */
	static TextView value(View row) {
		if (!(row instanceof LinearLayout) || ((LinearLayout) row).getChildCount() < 2
			|| !(((LinearLayout) row).getChildAt(1) instanceof LinearLayout)) return null;
		LinearLayout side = (LinearLayout) ((LinearLayout) row).getChildAt(1);
		return side.getChildCount() > 1 && side.getChildAt(1) instanceof TextView
			? (TextView) side.getChildAt(1) : null;
	}
	static Switch toggle(View row) {
		if (!(row instanceof LinearLayout)) return null;
		// The switch, if any, is the row's last child. An empty row gives null.
		View side = ((LinearLayout) row).getChildAt(((LinearLayout) row).getChildCount() - 1);
		return side instanceof Switch ? (Switch) side : null;
	}
	/**
	 * Any of the three may be null. An empty or null text hides its chip.
	 */
	public interface Meta { void meta(Bitmap icon, String contentType, String version); }
	/// The game's settings views sorted into areas and groups, with the blocks the
	/// areas take whole.
	private static final class Got {
		final Activity activity; final Facts facts;
		/**
		 * For each anchor row, the untitled rows already placed after it, so the next one lands
		 * after them.
		 */
		private final Map<View, List<View>> afters = new HashMap<>();
		/**
		 * Maps area to group to rows. Groups keep the order they were first filed in.
		 */
		final Map<String, Map<String, List<View>>> rows = new HashMap<>();
		/// Each row's title and area.
		final Map<View, String[]> placeOf = new HashMap<>();
		/**
		 * values maps a title to its shown value, empty when the value is hidden. info maps a
		 * group to its note.
		 */
		final Map<String, String> values = new HashMap<>(), info = new HashMap<>();
		final Map<String, Boolean> switches = new HashMap<>();
		View companion, reset, remove, details, recommend;
		/// The shader update offer block.
		View shader;
		final Map<View, Integer> orderOf = new HashMap<>();
		final List<View> saves = new ArrayList<>();
		final List<View> gameFiles = new ArrayList<>();
		Got(Activity activity, Facts facts) {
			this.activity = activity; this.facts = facts;
			// Performance is walked before storage, so a title found in both keeps its performance
			// place.
			if (facts.performance != null) walk(facts.performance);
			if (facts.saves != null) for (int i = 0; i < facts.saves.getChildCount(); i++)
				saves.add(facts.saves.getChildAt(i));
			if (facts.saves != null) for (View save : saves) icons(save, "saves");
			if (facts.storage != null) storage(facts.storage);
		}
		boolean has(String a) {
			// A scanned game has only build, files and help.
			if (facts.scanned) return a.equals("build") || a.equals("files") || a.equals("help");
			return switch (a) {
				case "companion" -> companion != null;
				case "mods" -> facts.missing == null;
				case "build" -> facts.sheet != null || rows.containsKey(a);
				case "files", "saves", "help" -> true;
				case "amiibo" -> AmiiboStand.usesAmiibo(activity, facts.titleId);
				case "graphics" -> recommend != null || rows.containsKey(a);
				default -> rows.containsKey(a);
			};
		}
		/// Sorts the performance settings: headings name the groups, cards hold the
		/// rows, and a text after a card with rows is its group's note.
		private void walk(LinearLayout performance) {
			String group = null;
			boolean filled = false;
			for (View v : GamePage.children(performance)) {
				// A heading starts a new group with no rows yet.
				if (v instanceof TextView && v.isAccessibilityHeading()) { group = GamePage.text(v); filled = false; continue; }
				TextView head = headOf(v);
				if (head != null) { group = GamePage.text(head); filled = false; continue; }
				// Buttons other than Reset to defaults are dropped, and only the first reset is
				// kept.
				if (v instanceof Button) {
					if (reset == null && "Reset to defaults".contentEquals(((Button) v).getText())) reset = v;
					continue;
				}
				// A plain text counts as the group's note only after a card with rows, and only
				// the first such text.
				if (v instanceof TextView) {
					if (filled && group != null && !info.containsKey(group))
						info.put(group, GamePage.text(v));
					continue;
				}
				// Only vertical cards carry rows.
				if (!(v instanceof LinearLayout) || ((LinearLayout) v).getOrientation() != LinearLayout.VERTICAL) continue;
				String box = ((LinearLayout) v).getChildCount() > 0
					&& ((LinearLayout) v).getChildAt(0) instanceof TextView
					? GamePage.text(((LinearLayout) v).getChildAt(0)) : null;
				// The recommended and shader blocks are taken whole by their heading text, keeping
				// the first of each.
				if ("Recommended for this phone".equals(box)) {
					if (recommend == null) recommend = v;
					continue;
				}
				if ("Shader update available".equals(box)) {
					if (shader == null) shader = v;
					continue;
				}
				View prev = null;
				filled = false;
				for (View row : GamePage.children((LinearLayout) v)) {
					String t = SettingsPage.title(row);
					if (t == null) {
						// Untitled rows follow the row before them; the Companion block
						// is taken whole and the Mods block left to its own area.
						LinearLayout block = row instanceof LinearLayout
							&& ((LinearLayout) row).getOrientation() == LinearLayout.VERTICAL
							? (LinearLayout) row : null;
						String name = block != null && block.getChildCount() > 0
							&& block.getChildAt(0) instanceof TextView
							? GamePage.text(block.getChildAt(0)) : null;
						if (block != null && "Companion".equalsIgnoreCase(name)) {
							if (companion == null) companion = companionBody(block);
						} else if (block == null
							|| !"Mods & Cheats".equalsIgnoreCase(name) && !"Mods".equalsIgnoreCase(name)) {
							// Untitled rows with no kept titled row before them in this card are
							// dropped.
							if (prev != null) after(prev, row);
							continue;
						}
					} else if (add(row, t, group)) prev = row; else prev = null;
					// Titled rows, even duplicates, and the Companion or Mods blocks mark the card
					// as filled.
					filled = true;
				}
			}
		}
		/// Drops the block's heading and tiles its rows, also those added later.
		private View companionBody(LinearLayout rows) {
			// Child 0 is the Companion heading, and what is left becomes the companion view.
			rows.removeViewAt(0);
			icons(rows, "companion");
			rows.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
				@Override public void onChildViewAdded(View p, View c) { icons(c, "companion"); }
				@Override public void onChildViewRemoved(View p, View c) {}
			});
			for (int i = 0; i < rows.getChildCount(); i++)
				if (rows.getChildAt(i) instanceof ViewGroup)
					((ViewGroup) rows.getChildAt(i)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
						@Override public void onChildViewAdded(View p, View c) { icons(c, "companion"); }
						@Override public void onChildViewRemoved(View p, View c) {}
					});
			return rows;
		}
		private void storage(LinearLayout body) {
			String group = null;
			for (View v : GamePage.children(body)) {
				if (v instanceof TextView) {
					if (v.isAccessibilityHeading()) {
						group = GamePage.text(v);
						// The Game files heading is kept as the first entry of gameFiles.
						if ("Game files".equalsIgnoreCase(group)) gameFiles.add(v);
						continue;
					}
				}
				// Any button is taken as remove, and the last one wins.
				if (v instanceof Button) { remove = v; continue; }
				// The "Game files" heading and the block after it.
				if ("Game files".equalsIgnoreCase(group)
					&& v instanceof LinearLayout && gameFiles.size() == 1) {
					gameFiles.add(v);
					filesIcons((LinearLayout) v);
					continue;
				}
				// This matches by simple class name, so any class named Details counts.
				if (v.getClass().getSimpleName().equals("Details")) { details = v; continue; }
				if (!(v instanceof LinearLayout) || ((LinearLayout) v).getOrientation() != LinearLayout.VERTICAL) continue;
				// Untitled rows follow the titled row before them.
				View prev = null;
				for (View row : GamePage.children((LinearLayout) v)) {
					String t = SettingsPage.title(row);
					if (t == null) { if (prev != null) after(prev, row); continue; }
					if (add(row, t, group)) prev = row; else prev = null;
				}
			}
		}
		/// Tiles the game file lines by their leading symbol, also those added later.
		private void filesIcons(LinearLayout body) {
			ViewGroup.OnHierarchyChangeListener icons = new ViewGroup.OnHierarchyChangeListener() {
				@Override public void onChildViewAdded(View parent, View child) {
					String text = GamePage.tileText(child);
					// Lines are tiled by their leading symbol. Other lines keep their text.
					String area = text == null ? null
						: text.startsWith("\uD83C\uDFAE") ? "game"
						: text.startsWith("\u2B06") ? "update"
						: text.startsWith("\uD83E\uDDE9") ? "dlc" : text.startsWith("\u26A0") ? "warning" : null;
					if (area != null)
						Icons.tile((TextView) ((LinearLayout) child).getChildAt(0), area);
				}
				@Override public void onChildViewRemoved(View parent, View child) {}
			};
			body.setOnHierarchyChangeListener(icons);
			// Lines already present go through the same listener.
			for (View line : GamePage.children(body)) icons.onChildViewAdded(body, line);
		}
		/// The visible rows of an area with their shown state, in the page's order.
		List<CharSequence[]> listed(String key) {
			List<CharSequence[]> out = new ArrayList<>();
			// placeOf is a HashMap with no order, so the rows are sorted after they are gathered.
			for (Map.Entry<View, String[]> e : placeOf.entrySet())
				if (e.getValue()[1].equals(key) && e.getKey().getVisibility() == View.VISIBLE)
					out.add(new CharSequence[] {e.getValue()[0], GamePage.shown(e.getKey())});
			List<String> groups = GameAreas.groups(key);
			out.sort((a, b) -> {
				GameAreas.Place pa = GameAreas.place(String.valueOf(a[0]), null, null);
				GameAreas.Place pb = GameAreas.place(String.valueOf(b[0]), null, null);
				// A group missing from the area's order gets index −1, so its rows sort before all
				// others.
				int ga = Integer.compare(groups.indexOf(pa.group), groups.indexOf(pb.group));
				return ga != 0 ? ga : Integer.compare(pa.order, pb.order);
			});
			return out;
		}
		/// Files a titled row under its area and group. False when a row with this
		/// title was already taken.
		private boolean add(View row, String title, String header) {
			// The first row with a given title wins.
			if (values.containsKey(title)) return false;
			GameAreas.Place place = GameAreas.place(title, header, GamePage.tileText(row));
			rows.computeIfAbsent(place.area, a -> new LinkedHashMap<>())
				.computeIfAbsent(place.group, g -> new ArrayList<>()).add(row);
			orderOf.put(row, place.order);
			placeOf.put(row, new String[] {title, place.area});
			TextView value = value(row); Switch toggle = toggle(row);
			values.put(title, value != null && value.getVisibility() == View.VISIBLE
				? String.valueOf(value.getText()) : "");
			if (toggle != null) switches.put(title, toggle.isChecked());
			String icon = GameAreas.icon(place, title,
				value == null ? null : value.getText(),
				toggle != null ? toggle.isChecked() : null);
			if (icon != null && ((LinearLayout) row).getChildAt(0) instanceof TextView)
				Icons.tile((TextView) ((LinearLayout) row).getChildAt(0), icon);
			return true;
		}
		/// Places `row` after `anchor` and the rows already placed after it.
		private void after(View anchor, View row) {
			for (Map<String, List<View>> area : rows.values())
				for (List<View> group : area.values()) {
					int at = group.indexOf(anchor);
					if (at >= 0) { afters.computeIfAbsent(anchor, z -> new ArrayList<>()).add(row);
						// The row goes after the anchor and after the rows already placed after
						// it. For example, with the anchor at index 3 and one row already after
						// it, the new row lands at 3 + 2 = 5. An anchor that is not filed in any
						// group drops the row.
						group.add(at + afters.get(anchor).size(), row); return; }
				}
		}
		/// Tiles the titled rows under `row` and places them in `area`.
		private void icons(View row, String area) {
			// A titled view is placed and not searched further. Other groups are searched through
			// their children, except horizontal scrollers.
			String title = SettingsPage.title(row);
			if (title != null) {
				GameAreas.Place place = GameAreas.place(title, null, GamePage.tileText(row));
				// These rows go into placeOf for explaining, but not into rows.
				placeOf.put(row, new String[] {title, area});
				TextView value = value(row); Switch toggle = toggle(row);
				String icon = GameAreas.icon(place, title,
					value == null ? null : value.getText(),
					toggle != null ? toggle.isChecked() : null);
				if (icon == null && area.equals("companion")
					&& String.valueOf(tileText(row)).startsWith("\u26A0"))
					icon = "warning";
				if (icon != null && ((LinearLayout) row).getChildAt(0) instanceof TextView)
					Icons.tile((TextView) ((LinearLayout) row).getChildAt(0), icon);
				// This can run after the hub is laid, so the companion tile's line is refreshed
				// here.
				if (area.equals("companion") && title.equals("Dual-screen companion")) {
					values.put("Companion", value == null ? "" : String.valueOf(value.getText()));
					TextView tile = GamePage.tileLines.get("companion");
					if (tile != null) {
						CharSequence line = line("companion");
						tile.setText(line);
						tile.setVisibility(line == null || line.length() == 0 ? View.GONE : View.VISIBLE);
					}
				}
				return;
			}
			if (!(row instanceof ViewGroup) || row instanceof HorizontalScrollView) return;
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
				icons(((ViewGroup) row).getChildAt(i), area);
		}
		/// The line an area's tile shows.
		CharSequence line(String area) {
			return switch (area) {
				case "graphics" -> GameAreas.line(
					Boolean.TRUE.equals(facts.recommended) ? "Recommended" : null,
					shortValueOf("Resolution"), shortValueOf("Upscaler"),
					shortValueOf("Frame rate cap"));
				case "options" -> {
					Map<String, List<View>> bin = rows.get("options");
					int on = 0;
					if (bin != null)
						for (List<View> group : bin.values())
							for (View row : group) {
								String text = SettingsPage.title(row);
								if (text != null && Boolean.TRUE.equals(switches.get(text))) on++;
							}
					yield GameAreas.line(shortValueOf("Game language"),
						on != 0 ? on + (on == 1 ? " switch on" : " switches on") : null);
				}
				case "advanced" -> {
					String set = values.getOrDefault("Advanced switches", "");
					int digits = 0;
					while (digits < set.length() && Character.isDigit(set.charAt(digits))) digits++;
					String count = set.substring(0, digits);
					yield !count.isEmpty() && set.startsWith(count + " set")
						? count + (count.equals("1") ? " switch set" : " switches set") + ". For testing"
						: "For testing. Every switch at Auto";
				}
				case "companion" -> shortValueOf("Companion");
				case "controls" -> {
					String mapping = values.get("Button mapping");
					yield GameAreas.line(
						switches.containsKey("Rumble")
							? switches.get("Rumble") ? "Rumble on" : "Rumble off" : null,
						mapping == null ? null : mapping.startsWith("As in Settings")
							? "buttons as in Settings" : "own buttons");
				}
				case "mods" -> CheatsPage.tileLine(activity, facts.titleId, facts.name, facts.gameDir, facts.packDir);
				case "saves" -> facts.savesLine != null ? facts.savesLine : "Back up, restore and import";
				case "files" -> facts.scanned ? "Import pack, home screen shortcut" : "Pack, folders and shortcut";
				case "build" -> facts.sheet != null ? facts.sheet.tileLine()
					: facts.built ? "Rebuild, import again" : "Not built yet";
				case "help" -> facts.scanned ? "Build log and title ID" : "Share log, title ID and folders";
				case "amiibo" -> AmiiboPage.tileLine(activity, facts.titleId);
				default -> null;
			};
		}
		private String shortValueOf(String key) {
			return GameAreas.shortValue(values.get(key));
		}
	}
	public static final class Facts {
		public String titleId;
		public String savesLine;
		public String name;
		public String packDir;
		public String gameDir;
		/// Why the game cannot be played, null when it can.
		public String missing;
		public boolean built;
		public Boolean recommended;
		public boolean scanned;
		/**
		 * play is null when the game cannot start, and the sheet's primary action then takes
		 * Play's place.
		 */
		public Runnable top, play, close, again;
		public GameSheet sheet;
		public LinearLayout performance, saves, storage;
		/// Asked for the cover and chip texts, answered off the UI thread.
		public Consumer<Meta> meta;
		public boolean edition;
	}
}
