/*
 * Computes, for a time in ms since launch, the cover's geometry and fade progress values. It has
 * no shared state: each call to at builds a fresh pose from the tile's starting square (From), the
 * target square and the eased Curve values. In motion mode the tile lifts for 0 to 130 ms, grows
 * and moves for 130 to 450 ms, and the ground eases in over 0 to 180 ms. The letter fades out over
 * 270 to 450 ms, the mark fades in over 330 to 510 ms, and done turns true at 510. In still mode
 * everything fades in at the target over 180 ms.
 */
package dev.peanuts.ui;

final class LaunchPose {
   static final int END_MS = 510;
   static final int GROUND_MS = 180;
   static final int GROW_MS = 320;
   static final int LETTER_AT = 270;
   /**
    * The tile grows to 108% of its side during the lift.
    */
   static final float LIFTED = 1.08F;
   static final int LIFT_MS = 130;
   static final int MARK_AT = 330;
   static final int MARK_MS = 180;
   static final LaunchPose.Curve OUT = new LaunchPose.Curve(0.2F, 0.0F, 0.0F, 1.0F);
   static final LaunchPose.Curve IN = new LaunchPose.Curve(0.3F, 0.0F, 1.0F, 1.0F);
   private static final float RISE_DP = 8.0F;
   private static final float Z_HIGH_DP = 12.0F;
   private static final float Z_LOW_DP = 1.0F;
   private static final float Z_REST_DP = 6.0F;
   float cover;
   boolean done;
   float ground;
   float letter;
   float mark;
   float radius;
   float rise;
   float size;
   float x;
   float y;
   float z;

   private LaunchPose() {
   }

   // Pose ms after start: the tile lifts in place, then grows into the target square.
   // With still set, everything just fades in at the target.
   static LaunchPose at(long ms, LaunchPose.From from, float x, float y, float size, float radius, float dp, boolean still) {
      LaunchPose pose = new LaunchPose();
      if (still) {
         // Ground, mark and cover all share one eased fade; no rise or letter is shown.
         float fade = OUT.at(clamp((float)ms / 180.0F));
         pose.x = x;
         pose.y = y;
         pose.size = size;
         pose.radius = radius;
         pose.z = dp * Z_REST_DP;
         pose.cover = fade;
         pose.ground = fade;
         pose.mark = fade;
         pose.rise = 0.0F;
         pose.letter = 0.0F;
         pose.done = ms >= 180L;
         return pose;
      } else {
         LaunchPose.Curve curve = OUT;
         // Before 130 ms the grow term clamps to 0, and after it lift stays at 1.
         float lift = curve.at(clamp((float)ms / LIFT_MS));
         float grow = curve.at(clamp((float)(ms - LIFT_MS) / GROW_MS));
         float lifted = from.size * LIFTED;
         float side;
         if (ms <= LIFT_MS) {
            side = from.size;
            // Interpolates from the tile's own scale to 1.08; a 100 px tile at scale 1 with lift
            // 0.5 gives 100 × 1.04 = 104.
            side *= from.scale + (LIFTED - from.scale) * lift;
         } else {
            // After the lift, the side eases from the lifted size to the target size.
            side = lifted + (size - lifted) * grow;
         }

         float centerX = from.x + from.size / 2.0F;
         float centerY = from.y + from.size / 2.0F;
         float half = size / 2.0F;
         pose.size = side;
         float halfSide = side / 2.0F;
         // The centre moves from the tile's centre to the target's centre by grow, and subtracting
         // half the current side gives the left edge. Tile x 60 size 80 (centre 100), target x 0
         // size 400 (centre 200), grow 0.5 gives side 243.2 and x = 150 − 121.6 = 28.4.
         pose.x = centerX + (x + half - centerX) * grow - halfSide;
         pose.y = centerY + (half + y - centerY) * grow - halfSide;
         float corner = from.radius;
         if (ms <= LIFT_MS) {
            // During the lift the corner scales with the side; afterwards it eases from the lifted
            // corner to the target radius.
            corner = corner * side / from.size;
         } else {
            corner = from.radius * LIFTED + (radius - from.radius * LIFTED) * grow;
         }

         pose.radius = corner;
         float height;
         if (ms <= LIFT_MS) {
            // Elevation climbs from 1 to 12 dp while lifting, then settles from 12 to 6 dp while
            // growing.
            height = Z_LOW_DP + 11.0F * lift;
         } else {
            height = Z_HIGH_DP + -6.0F * grow;
         }

         pose.z = height * dp;
         pose.cover = 1.0F;
         pose.ground = IN.at(clamp((float)ms / GROUND_MS));
         float mark = OUT.at(clamp((float)(ms - MARK_AT) / MARK_MS));
         pose.mark = mark;
         float left = 1.0F - mark;
         // The rise offset shrinks from 8 dp to 0 as the mark fades in.
         pose.rise = RISE_DP * dp * left;
         pose.letter = 1.0F - OUT.at(clamp((float)(ms - LETTER_AT) / 180.0F));
         pose.done = ms >= END_MS;
         return pose;
      }
   }

   /**
    * Limits a progress value to the range 0 to 1 before easing.
    */
   private static float clamp(float value) {
      float result = value;
      if (value < 0.0F) {
         result = 0.0F;
      }

      value = result;
      if (result > 1.0F) {
         value = 1.0F;
      }

      return value;
   }

   // Cubic bezier easing curve from (0,0) to (1,1)
   static final class Curve {
      private final float x1;
      private final float x2;
      private final float y1;
      private final float y2;

      Curve(float x1, float y1, float x2, float y2) {
         this.x1 = x1;
         this.y1 = y1;
         this.x2 = x2;
         this.y2 = y2;
      }

      /**
       * Bisects 28 times for the curve parameter whose x equals t, which needs x to rise steadily;
       * x1 and x2 inside 0 to 1 ensure that. It then returns the y at that parameter.
       */
      float at(float t) {
         if (t <= 0.0F) {
            return 0.0F;
         } else if (t >= 1.0F) {
            return 1.0F;
         } else {
            float low = 0.0F;
            float high = 1.0F;
            float mid = t;

            // Bisect for the curve parameter whose x matches t
            for(int i = 0; i < 28; ++i) {
               mid = (low + high) / 2.0F;
               if (bez(mid, this.x1, this.x2) < t) {
                  low = mid;
               } else {
                  high = mid;
               }
            }

            return bez(mid, this.y1, this.y2);
         }
      }

      /**
       * One coordinate of a cubic Bézier with end points fixed at 0 and 1 and control values p1,
       * p2.
       */
      private static float bez(float t, float p1, float p2) {
         float rest = 1.0F - t;
         return 3.0F * rest * rest * t * p1 + 3.0F * rest * t * t * p2 + t * t * t;
      }
   }

   /**
    * The tile's start square in screen pixels: top-left x and y, side, the tile's scaleX, and
    * corner radius.
    */
   static final class From {
      final float radius;
      final float scale;
      final float size;
      final float x;
      final float y;

      From(float x, float y, float size, float scale, float radius) {
         this.x = x;
         this.y = y;
         this.size = size;
         this.scale = scale;
         this.radius = radius;
      }
   }
}
