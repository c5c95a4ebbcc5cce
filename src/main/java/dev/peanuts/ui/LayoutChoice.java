/*
 * Asks the user once per process to pick an in-game menu layout in a dialog of picture cards.
 * offer passes through a chain of gates: setup finished, not already asked, no setup seen earlier
 * in this process, activity not finishing, no layout picked yet, fewer than TIMES showings, and
 * SmallerApp not asking. Only then does it build the cards with card(). Showing the dialog raises
 * the stored showing count, and tapping a card stores that layout and closes the dialog. Taps
 * within INPUT_DELAY_MS of showing are ignored. padAttached decides how the first card takes
 * focus.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.Companion;
import dev.peanuts.PeanutsPrefs;

public final class LayoutChoice {
   static final long INPUT_DELAY_MS = 600L;
   /**
    * Indices into NAMES, LINES and PICTURES; the value at an index is what menuLayoutPick stores.
    */
   private static final int[] LAYOUTS = new int[]{0, 1, 2};
   private static final String[] LINES = new String[]{
      "The game menu at the left, the settings at the right.", "Everything in one place over the game.", "The game in full view on top, the menu below."
   };
   private static final String[] NAMES = new String[]{"Two menus", "One menu at the right", "Bottom screen"};
   private static final String[] PICTURES = new String[]{"pil_layout_two", "pil_layout_right", "pil_layout_bottom"};
   private static final int PICTURE_DP = 108;
   /**
    * Most showings offer allows; the count is raised in onShow, not on a pick.
    */
   static final int TIMES = 2;
   /**
    * Set before the dialog is built and never cleared, so offer shows at most once per process;
    * asking() exposes it.
    */
   private static boolean asked;
   /**
    * Once set, it is never cleared, so the dialog never appears in a process that ran setup.
    */
   private static boolean setupRun;

   private LayoutChoice() {
   }

   static boolean asking() {
      return asked;
   }

   public static void offer(final Activity activity) {
      if (!PeanutsPrefs.setupDone(activity)) {
         // Setup not finished yet, so the question is held back for the rest of this process.
         setupRun = true;
      } else if (!asked) {
         if (!setupRun) {
            if (!activity.isFinishing()) {
               if (!PeanutsPrefs.menuLayoutPicked(activity)) {
                  if (PeanutsPrefs.menuLayoutAsked(activity) < TIMES) {
                     if (!SmallerApp.asking()) {
                        asked = true;
                        // A third card, Bottom screen, is offered only with a second display; it
                        // then carries a badge and takes first focus.
                        boolean twoScreens = Companion.hasSecondDisplay(activity);
                        int count;
                        if (twoScreens) {
                           count = 3;
                        } else {
                           count = 2;
                        }

                        float density = activity.getResources().getDisplayMetrics().density;
                        boolean wide;
                        // Landscape when wider than tall; this sets the card row direction and the
                        // width cap below.
                        if (activity.getResources().getDisplayMetrics().widthPixels > activity.getResources().getDisplayMetrics().heightPixels) {
                           wide = true;
                        } else {
                           wide = false;
                        }

                        final Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LinearLayout box = new LinearLayout(activity);
                        box.setOrientation(LinearLayout.VERTICAL);
                        int sidePad = Math.round(22.0F * density);
                        int topPad = Math.round(20.0F * density);
                        int bottomPad = Math.round(10.0F * density);
                        box.setPadding(sidePad, topPad, sidePad, bottomPad);
                        box.setBackground(PUi.round(PUi.col(activity, R.color.bn_card), 28.0F * density, 0, 0));
                        box.addView(PUi.text(activity, "How should the in-game menus look?", 22.0F, R.color.bn_text, 700));
                        TextView note = PUi.text(
                           activity, "Pick how the menus look in a game. The menu's own settings change it later.", 14.0F, R.color.bn_text_2, 400
                        );
                        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
                        noteParams.topMargin = Math.round(6.0F * density);
                        box.addView(note, noteParams);
                        LinearLayout row = new LinearLayout(activity);
                        // Side by side in landscape, stacked otherwise
                        row.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                        row.setBaselineAligned(false);
                        View[] cards = new View[count];
                        // Time the dialog was shown; taps before the input delay are ignored
                        final long[] shownAt = new long[]{Long.MAX_VALUE};

                        for(int i = 0; i < count; ++i) {
                           final int layout = LAYOUTS[i];
                           View card = card(activity, density, i, twoScreens && layout == 2);
                           card.setOnClickListener(new View.OnClickListener() {
                              public void onClick(View view) {
                                 // Shown at 10000 and tapped at 10400 gives 400 < 600, so the tap
                                 // is dropped and the dialog stays.
                                 if (SystemClock.uptimeMillis() - shownAt[0] >= INPUT_DELAY_MS) {
                                    PeanutsPrefs.menuLayoutPick(activity, layout);
                                    dialog.dismiss();
                                 }
                              }
                           });
                           LinearLayout.LayoutParams cardParams;
                           if (wide) {
                              // Zero width with weight 1 makes the cards share the row equally.
                              cardParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
                           } else {
                              cardParams = new LinearLayout.LayoutParams(-1, -2);
                           }

                           int margin = Math.round(6.0F * density);
                           cardParams.setMargins(margin, Math.round(14.0F * density), margin, 0);
                           row.addView(card, cardParams);
                           cards[i] = card;
                        }

                        ScrollView scroll = new ScrollView(activity);
                        scroll.addView(row);
                        // Weight 1 lets the scroll take the leftover height, so the Later button
                        // stays on screen when stacked cards are tall.
                        box.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1.0F));
                        TextView later = PUi.text(activity, "Later", 15.0F, R.color.bn_accent, 700);
                        int laterSide = Math.round(16.0F * density);
                        int laterTop = Math.round(10.0F * density);
                        later.setPadding(laterSide, laterTop, laterSide, laterTop);
                        // The 99 dp radius rounds the ripple into a pill shape.
                        later.setBackground(PUi.ripple(activity, PUi.round(0, 99.0F * density, 0, 0)));
                        later.setFocusable(true);
                        later.setClickable(true);
                        later.setOnClickListener(new View.OnClickListener() {
                           public void onClick(View view) {
                              // Closes without picking; the showing was already counted, so the
                              // question returns only until TIMES showings are used.
                              dialog.dismiss();
                           }
                        });
                        LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(-2, -2);
                        laterParams.gravity = Gravity.END;
                        laterParams.topMargin = Math.round(8.0F * density);
                        box.addView(later, laterParams);
                        dialog.setContentView(box);
                        if (dialog.getWindow() != null) {
                           // A transparent window background lets the rounded box show its own
                           // corners.
                           dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                           // 92% of the screen width, capped in landscape at 900 dp for three
                           // cards or 640 dp for two. On a 2400 px wide screen at density 2: 2208
                           // against 1800, so 1800.
                           int full = Math.round((float)activity.getResources().getDisplayMetrics().widthPixels * 0.92F);
                           int width = full;
                           if (wide) {
                              int cap;
                              if (count == 3) {
                                 cap = 900;
                              } else {
                                 cap = 640;
                              }

                              width = Math.min(full, Math.round((float)cap * density));
                           }

                           dialog.getWindow().setLayout(width, -2);
                        }

                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                           public void onShow(DialogInterface dialogInterface) {
                              shownAt[0] = SystemClock.uptimeMillis();
                              // Counted at show time, so a dismissal by back or Later still uses
                              // one of the TIMES showings.
                              PeanutsPrefs.menuLayoutAsked(activity, PeanutsPrefs.menuLayoutAsked(activity) + 1);
                           }
                        });
                        dialog.show();
                        // The last card with two screens, otherwise the first.
                        final View first = cards[twoScreens ? count - 1 : 0];
                        // requestFocusFromTouch leaves touch mode so the focus ring shows when a
                        // gamepad is attached. Posting waits until the shown dialog has laid out.
                        final boolean pad = padAttached();
                        first.post(new Runnable() {
                           public void run() {
                              if (pad) {
                                 first.requestFocusFromTouch();
                              } else {
                                 first.requestFocus();
                              }

                           }
                        });
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * True when any non-virtual input device supports the gamepad source.
    */
   private static boolean padAttached() {
      int[] ids = InputDevice.getDeviceIds();
      for (int id : ids) {
         InputDevice device = InputDevice.getDevice(id);
         // Virtual devices are ignored.
         if (device != null && !device.isVirtual() && device.supportsSource(InputDevice.SOURCE_GAMEPAD)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Builds one tappable card for layout index: a picture, an optional badge, a name and a line of
    * text. The name doubles as the content description.
    */
   private static View card(Activity activity, float density, int index, boolean forTwoScreens) {
      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      int pad = Math.round(10.0F * density);
      layout.setPadding(pad, pad, pad, pad);
      float corner = 18.0F * density;
      StateListDrawable focus = new StateListDrawable();
      // The ring is the foreground only while focused, and the default
      // highlight is turned off so it is the only ring shown.
      focus.addState(new int[]{android.R.attr.state_focused}, PUi.round(0, corner, PUi.col(activity, R.color.bn_banana_deep), Math.round(3.0F * density)));
      focus.addState(new int[0], new ColorDrawable(0));
      layout.setBackground(PUi.ripple(activity, PUi.round(PUi.col(activity, R.color.bn_tint), corner, 0, 0)));
      layout.setForeground(focus);
      layout.setFocusable(true);
      layout.setClickable(true);
      layout.setDefaultFocusHighlightEnabled(false);
      layout.setContentDescription(NAMES[index]);
      ImageView picture = new ImageView(activity);
      // A missing drawable leaves the picture empty instead of failing.
      int pictureId = activity.getResources().getIdentifier(PICTURES[index], "drawable", activity.getPackageName());
      if (pictureId != 0) {
         picture.setImageResource(pictureId);
      }

      picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
      FrameLayout frame = new FrameLayout(activity);
      frame.addView(picture, new FrameLayout.LayoutParams(-1, -1));
      if (forTwoScreens) {
         TextView badge = PUi.text(activity, "For two screens", 12.0F, R.color.bn_on_banana, 600);
         pad = Math.round(8.0F * density);
         int badgeTop = Math.round(3.0F * density);
         badge.setPadding(pad, badgeTop, pad, badgeTop);
         badge.setBackground(PUi.round(PUi.col(activity, R.color.bn_banana), 99.0F * density, 0, 0));
         // The badge sits over the picture's top-start corner.
         frame.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
      }

      layout.addView(frame, new LinearLayout.LayoutParams(-1, Math.round(PICTURE_DP * density)));
      TextView name = PUi.text(activity, NAMES[index], 15.0F, R.color.bn_text, 700);
      // Style 1 is Typeface.BOLD.
      name.setTypeface(Typeface.create("sans-serif-medium", 1));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = Math.round(8.0F * density);
      layout.addView(name, params);
      TextView line = PUi.text(activity, LINES[index], 12.5F, R.color.bn_text_2, 400);
      params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = Math.round(2.0F * density);
      layout.addView(line, params);
      return layout;
   }
}
