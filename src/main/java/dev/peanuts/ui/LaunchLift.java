/*
 * Runs the launch animation that lifts a tapped tile into a full-window cover. arm records the
 * pressed tile and its id. go checks that the launching intent matches that tile, adds a
 * StartCover over the home activity's decor view, hides the tile, and writes the tile's screen
 * square, window size and start time into the intent as extras, which from(intent) reads back. The
 * cover, hidden tile, home and lifecycle watcher are static state that lives until done(). done()
 * runs when home resumes after a pause, stops or is destroyed, when it never pauses within
 * NO_PAUSE_MS, or through cancel(). transition picks long or short window animations from the
 * marks flag go stored.
 */
package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dev.peanuts.GameReturn;
import dev.peanuts.smooth.Smooth;

import java.lang.ref.WeakReference;

public final class LaunchLift {
   static final String EXTRA_AT = "pn_lift_at";
   static final String EXTRA_FROM = "pn_lift_from";
   static final String EXTRA_SCREEN = "pn_lift_screen";
   private static final long ARMED_MS = 15000;
   private static final long NO_PAUSE_MS = 3000;
   private static final long STALE_MS = 60000;
   private static final int TILE_RADIUS_DP = 16;

   /**
    * Weak references let an armed activity or tile be collected if go never runs; arm sets both,
    * and go clears the tile reference.
    */
   private static WeakReference<Activity> armedHome = new WeakReference(null);
   private static WeakReference<View> armedTile = new WeakReference(null);
   private static String armedId;
   private static String armedName;
   private static long armedAt;

   /**
    * The cover currently attached to the decor view; while it is non-null a lift is in progress
    * and go refuses to start another.
    */
   private static StartCover layer;
   private static View hidden;
   /**
    * Alpha the tile had before go set it to zero, put back by done.
    */
   private static float hiddenAlpha;
   private static Activity home;
   /**
    * The hides flag from the last go, read by transition to choose the long or short animation
    * pair.
    */
   private static boolean marks;
   private static Application.ActivityLifecycleCallbacks watch;
   /**
    * Set by Watch when home pauses, so the no-pause timeout and onActivityResumed can tell a
    * launch that left the screen from one that never did.
    */
   private static boolean paused;

   private LaunchLift() {
   }

   /**
    * Only records the tile; nothing is shown until go finds a matching intent within ARMED_MS of
    * this uptime stamp.
    */
   static void arm(Activity activity, View tile, String armedId, String armedName) {
      armedHome = new WeakReference(activity);
      armedTile = new WeakReference(tile);
      LaunchLift.armedId = armedId;
      LaunchLift.armedName = armedName;
      armedAt = SystemClock.uptimeMillis();
   }

   /**
    * True only for the same id ignoring case, a tile not yet collected, and under 15000 ms since
    * arm; armed at 1000 and asked at 16000 gives exactly 15000, which fails.
    */
   static boolean armed(String id) {
      if (armedId != null
         && armedId.equalsIgnoreCase(id)
         && armedTile.get() != null
         && SystemClock.uptimeMillis() - armedAt < ARMED_MS) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true only when the cover was added and the extras written; on false the intent is
    * left as it came. The tile reference is cleared first, so one arm serves a single go.
    */
   public static boolean go(Activity home, Intent intent) {
      View tile = (View)armedTile.get();
      armedTile = new WeakReference(null);
      String titleId = intent.getStringExtra("title_id");
      String listId = intent.getStringExtra("peanuts_list_id");
      // The armed id may match either the title_id or the peanuts_list_id extra. The tile must be
      // visible, attached and have a View parent, because its position is read through that
      // parent.
      if (armedId != null
         && (
            armedId.equalsIgnoreCase(titleId) || armedId.equalsIgnoreCase(listId)
         )
         && tile != null
         && armedHome.get() == home
         && SystemClock.uptimeMillis() - armedAt <= ARMED_MS
         && layer == null
         && tile.isAttachedToWindow()
         && tile.isShown()
         && tile.getParent() instanceof View) {
         Motion.refresh(home);
         boolean hides = Smooth.hides(home, "start_log");
         // Skipped when system animators are off, or when the cover would neither hide marks nor
         // move.
         if (!ValueAnimator.areAnimatorsEnabled() || !hides && !Motion.on()) {
            return false;
         } else if (GameReturn.processAlive(home, ":game", -1)) {
            return false;
         } else {
            View decor = home.getWindow().getDecorView();
            // The decor must be a laid-out ViewGroup, since the cover is added to it and its size
            // becomes the target screen.
            if (!(decor instanceof ViewGroup) || decor.getWidth() <= 0 || decor.getHeight() <= 0) {
               return false;
            } else {
               int[] spot = new int[2];
               ((View)tile.getParent()).getLocationOnScreen(spot);
               // The shorter tile edge becomes the side of a square centred on the tile.
               float side = (float)Math.min(tile.getWidth(), tile.getHeight());
               if (side <= 0.0F) {
                  return false;
               } else {
                  // Square around the tile's centre: x, y, side, scale, corner radius
                  float[] from = new float[5];
                  // The parent's screen position plus the tile's left and top gives the tile's
                  // screen position. For a 120x80 tile with left 40, top 10 and parent at (0,200):
                  // side 80, x = 0+40+(120-80)/2 = 60, y = 200+10+0 = 210.
                  from[0] = (float)spot[0] + (float)tile.getLeft() + ((float)tile.getWidth() - side) / 2.0F;
                  from[1] = (float)spot[1] + (float)tile.getTop() + ((float)tile.getHeight() - side) / 2.0F;
                  from[2] = side;
                  from[3] = tile.getScaleX();
                  // 16 dp in pixels; at density 2.75 this gives 44.
                  from[4] = TILE_RADIUS_DP * home.getResources().getDisplayMetrics().density;
                  int[] screen = new int[]{decor.getWidth(), decor.getHeight()};
                  long at = SystemClock.uptimeMillis();
                  // These keys equal EXTRA_AT, EXTRA_FROM and EXTRA_SCREEN, so from(intent)
                  // rebuilds the same Lift the cover gets here, sharing one start time.
                  intent.putExtra("pn_lift_at", at).putExtra("pn_lift_from", from).putExtra("pn_lift_screen", screen);
                  marks = hides;
                  final StartCover cover = StartCover.layer(
                     home, armedId, armedName,
                     new StartCover.Lift(at, new LaunchPose.From(from[0], from[1], from[2], from[3], from[4]), screen[0], screen[1]),
                     hides
                  );
                  layer = cover;
                  ((ViewGroup)decor).addView(cover, new FrameLayout.LayoutParams(-1, -1));
                  if (Motion.on()) {
                     // The tile is hidden only when Motion is on, so that the moving cover stands
                     // in for it.
                     hidden = tile;
                     hiddenAlpha = tile.getAlpha();
                     tile.setAlpha(0.0F);
                  }

                  LaunchLift.home = home;
                  paused = false;
                  Watch watcher = new Watch(home);
                  watch = watcher;
                  // Unregistered again in done.
                  home.registerActivityLifecycleCallbacks(watcher);
                  // Drop the cover if the home screen never pauses
                  cover.postDelayed(new Runnable() {
                     public void run() {
                        if (LaunchLift.layer == cover && !LaunchLift.paused) {
                           LaunchLift.done();
                        }
                     }
                  }, NO_PAUSE_MS);
                  return true;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Calls overridePendingTransition with the stay animation for entry and the out animation for
    * exit; if either is missing by name (id 0), the default transition stays.
    */
   public static void transition(Activity activity) {
      String outName;
      if (marks) {
         outName = "peanuts_lift_out";
      } else {
         outName = "peanuts_lift_out_short";
      }

      int stay;
      if (marks) {
         stay = id(activity, "peanuts_lift_stay");
      } else {
         stay = id(activity, "peanuts_lift_stay_short");
      }

      int out = id(activity, outName);
      if (out != 0 && stay != 0) {
         activity.overridePendingTransition(stay, out);
      }

   }

   /**
    * Public way to tear down the cover, restore the tile and drop the watcher.
    */
   public static void cancel() {
      done();
   }

   /**
    * True only while a cover is up and the given activity is the one that started it.
    */
   static boolean active(Activity activity) {
      boolean active;
      if (layer != null && home == activity) {
         active = true;
      } else {
         active = false;
      }

      return active;
   }

   /**
    * Returns null for missing extras, arrays shorter than five floats or two ints, or a stamp
    * older than STALE_MS. For example, at 5000 read at 70000 gives 65000 > 60000, so null.
    */
   static StartCover.Lift from(Intent intent) {
      if (intent != null && intent.hasExtra("pn_lift_at")) {
         float[] from = intent.getFloatArrayExtra("pn_lift_from");
         int[] screen = intent.getIntArrayExtra("pn_lift_screen");
         long at = intent.getLongExtra("pn_lift_at", 0L);
         if (from != null && from.length >= 5 && screen != null && screen.length >= 2) {
            if (SystemClock.uptimeMillis() - at > STALE_MS) {
               return null;
            } else {
               LaunchPose.From start = new LaunchPose.From(from[0], from[1], from[2], from[3], from[4]);
               return new StartCover.Lift(at, start, screen[0], screen[1]);
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Looks up an anim resource in the app package by name; 0 when it does not exist.
    */
   private static int id(Context context, String name) {
      return context.getResources().getIdentifier(name, "anim", context.getPackageName());
   }

   /**
    * Each piece is read, nulled, then undone, so a repeat call finds nothing left. paused is not
    * reset here; go resets it.
    */
   private static void done() {
      StartCover cover = layer;
      layer = null;
      if (cover != null && cover.getParent() instanceof ViewGroup) {
         ((ViewGroup)cover.getParent()).removeView(cover);
      }

      View tile = hidden;
      hidden = null;
      if (tile != null) {
         tile.setAlpha(hiddenAlpha);
      }

      Activity activity = home;
      home = null;
      if (activity != null && watch != null) {
         activity.unregisterActivityLifecycleCallbacks(watch);
      }

      watch = null;
   }

   /**
    * Tied to one activity; callbacks for any other activity are ignored.
    */
   private static final class Watch implements Application.ActivityLifecycleCallbacks {
      private final Activity of;

      Watch(Activity of) {
         this.of = of;
      }

      public void onActivityPaused(Activity activity) {
         if (activity == this.of) {
            LaunchLift.paused = true;
         }

      }

      public void onActivityResumed(Activity activity) {
         // A resume counts only after a pause, so home coming back to the front ends the lift,
         // while a resume that was never preceded by a pause does nothing.
         if (activity == this.of && LaunchLift.paused) {
            LaunchLift.done();
         }

      }

      public void onActivityStopped(Activity activity) {
         if (activity == this.of) {
            LaunchLift.done();
         }

      }

      public void onActivityDestroyed(Activity activity) {
         if (activity == this.of) {
            LaunchLift.done();
         }

      }

      public void onActivityCreated(Activity activity, Bundle bundle) {
      }

      public void onActivityStarted(Activity activity) {
      }

      public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
      }
   }
}
