/*
 * Shows the first-run setup guide inside a holder LinearLayout that the library screen passes in,
 * keeping all of its state in static fields shared by every call. fill is the entry point. It
 * resets that state when the activity changes, hides the views above the holder, builds the shell
 * (a stage tile with the peanut, plus a page column) once per screen size, and redraws the page
 * only when a signature of everything the step shows has changed. The step buttons call go, which
 * stores the step in PeanutsPrefs and repaints through fill or Library.changed. On the DONE step a
 * delayed callback lays a cover over the window, and finish then marks setup as done. leave undoes
 * the hiding and drops the shell.
 */
package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.folders.FolderKind;
import dev.peanuts.folders.FolderKinds;
import dev.peanuts.folders.FolderList;
import dev.peanuts.setup.SetupSteps;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * The setup guide as a page: a stage with the peanut on its tile, and a page column with
 * one screen per step. On a wide window the two stand side by side, on a narrow one the
 * stage sits above the page.
 */
final class SetupPage {
    /**
     * Main-thread handler, used only for the delayed close that fill schedules on the DONE step.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Minimum window width in dp for the side-by-side layout; fill also requires the width to
     * exceed the height.
     */
    static final int WIDE_DP = 600;

    /**
     * The page column now inside root; swap replaces it, and build or leave set it to null when
     * the shell goes away.
     */
    private static LinearLayout page;
    /**
     * Signature of the page last drawn; when fill computes the same string, the page is kept and
     * only focus and the bottom screen are refreshed.
     */
    private static String shown;
    /**
     * Step of the page last drawn; fill compares it with the stored step to detect a step change
     * and to pick the slide direction.
     */
    private static SetupSteps.Step shownStep;
    /**
     * Set by go and by fill on a step change, and cleared at the end of fill; while it is set,
     * focus ignores the remembered tag and goes to the page's first choice.
     */
    private static boolean moved;
    /* The tag of the view that last had focus inside the guide. */
    private static Object lastFocus;
    /**
     * True while a delayed close for the DONE step is pending, so repeated fills schedule it only
     * once.
     */
    private static boolean waitTimed;
    /**
     * True from the moment lastWait adds its cover until the cover has faded out, so a second
     * cover is never stacked.
     */
    private static boolean covering;
    /**
     * File-access state when the page was last drawn; resumed compares it with the current state
     * to decide whether to rebuild.
     */
    private static boolean drawnWithAccess;
    /**
     * Main action of the drawn page; focus falls back to it when there is no firstChoice.
     */
    private static View primary;
    /* The view that takes the first focus before the primary button, where a step has one. */
    private static View firstChoice;
    /**
     * Package-visible so other code can flag a rejected keys file. While it is set, state reports
     * keys as missing and the keys screen shows a warning; finish clears it.
     */
    static boolean keysRejected;
    /**
     * One peanut view is kept across shell rebuilds for the same activity and moved into each new
     * tile, so its animation state survives a resize.
     */
    private static SetupPeanut peanut;

    /* The shell: a row on a wide window, a column on a narrow one. */
    private static LinearLayout root;
    /**
     * The round frame that holds the peanut; stage and size change its layout params.
     */
    private static FrameLayout tile;
    /* The stage column on a wide window, kept so the fit pass can set its height. */
    private static View stageView;
    /**
     * The running tile-resize animator; it is cancelled before any new size is set and on rebuild
     * or leave, so that it does not write into stale layout params.
     */
    private static ValueAnimator sizing;
    /**
     * Activity that the static views belong to; fill drops the views when it is called for a
     * different one.
     */
    private static Activity owner;
    /**
     * The "widthxheight" dp key the shell was built for; any other size makes fill rebuild.
     */
    private static String builtFor;
    /**
     * Views that chrome hid, so that only those are shown again; weak keys let dropped views be
     * collected.
     */
    private static final Map<View, Boolean> HIDDEN = new WeakHashMap<>();
    /* The height measured by the fit pass. */
    private static int fitH;
    /* Whether the window was wider than tall when fitH was measured. */
    private static boolean fitWide;

    /**
     * Static-only holder; never instantiated.
     */
    private SetupPage() {}

    /**
     * Asks SetupSteps whether the guide must show, given the number of game folders, the done flag
     * and the number of listed games. When it need not show, the done flag is also written, so
     * later calls skip the check on the stored value.
     */
    static boolean needed(Activity activity) {
        boolean done=PeanutsPrefs.setupDone(activity);
        if(!SetupSteps.needed(PeanutsPrefs.gameDirs(activity).size(),done,listedGames(activity)))
            {if(!done) PeanutsPrefs.setupDone(activity,true); return false;}
        return true;
    }

    /** The number of games already in the stored list. */
    private static int listedGames(Activity activity) {
        // Parses the "list" entry of the "games" preferences as a JSON array. A missing entry
        // defaults to "[]" and gives 0, and text that does not parse also gives 0.
        try {return new JSONArray(activity.getSharedPreferences("games",Activity.MODE_MULTI_PROCESS)
            .getString("list","[]")).length();}
        catch(JSONException e) {return 0;}
    }

    /**
     * A fresh snapshot on every call, read from preferences and the platform, so each screen and
     * each Continue tap sees current values.
     */
    static SetupSteps.State state(Activity activity) {
        SetupSteps.State s=new SetupSteps.State();
        s.access=Environment.isExternalStorageManager();
        // A flagged rejection hides keys that are stored, so the guide treats them as absent until
        // the flag clears.
        s.keys=PeanutsPrefs.hasKeys(activity)&&!keysRejected;
        s.firmware=PeanutsPrefs.hasFonts(activity);
        s.gameFolders=PeanutsPrefs.gameDirs(activity).size();
        s.addonFolders=PeanutsPrefs.addonDirs(activity).size();
        s.keysLater=PeanutsPrefs.setupMark(activity,"keys_later");
        s.firmwareLater=PeanutsPrefs.setupMark(activity,"firmware_later");
        // The furthest step is the further of the current step and the stored furthest, so it
        // never trails the current step even if the stored furthest lags.
        s.furthest=SetupSteps.further(SetupSteps.of(PeanutsPrefs.setupStep(activity)),
            SetupSteps.of(PeanutsPrefs.setupFurthest(activity)));
        return s;
    }

    static SetupSteps.Step current(Activity activity) {
        // The stored key is mapped back to a step; an unknown or missing key gives null.
        SetupSteps.Step step=SetupSteps.of(PeanutsPrefs.setupStep(activity));
        /* No stored step: a fresh pass, so the peanut starts over. */
        if(step==null) SetupPeanut.reset();
        return step!=null?step:SetupSteps.Step.WELCOME;
    }

    /**
     * Stores the new step, then raises the stored furthest step when SetupSteps.further ranks the
     * new step at or past it; moving back never lowers it.
     */
    private static void go(Activity activity, SetupSteps.Step step) {
        PeanutsPrefs.setupStep(activity,step.key);
        if(SetupSteps.further(step,SetupSteps.of(PeanutsPrefs.setupFurthest(activity)))==step)
            PeanutsPrefs.setupFurthest(activity,step.key);
        // Marks a move so the fill that follows sends focus to the new page's first choice.
        moved=true;
        /* Shown in a holder: repaint it directly, else let the library rebuild. */
        if(root!=null&&root.getParent() instanceof LinearLayout) SetupPage.fill(activity,(LinearLayout)root.getParent());
        else Library.changed(activity);
    }

    static void fill(Activity activity, LinearLayout holder) {
        // Views made for another activity cannot be reused, so the shell and peanut are dropped
        // and the per-activity flags start over.
        if(activity!=owner) {root=null; peanut=null; waitTimed=false; covering=false;}
        owner=activity;
        // Hides the views above the holder, keeps the enclosing ScrollView from taking focus, and
        // registers the focus listener; each of these acts only once until undone.
        chrome(holder,false);
        holdPageFocus(holder);
        watchFocus(activity);
        SetupSteps.Step step=current(activity);
        SetupSteps.State s0=state(activity);
        Configuration cfg=activity.getResources().getConfiguration();
        /* Wide needs width and more width than height. */
        boolean wide=cfg.screenWidthDp>=WIDE_DP&&cfg.screenWidthDp>cfg.screenHeightDp;
        /* Built per screen size: a resize rebuilds the shell. */
        String key=cfg.screenWidthDp+"x"+cfg.screenHeightDp;
        // A first call or a changed window size builds a new shell; build also clears shown, which
        // forces the page to redraw below.
        if(root==null||!key.equals(builtFor)) build(activity,cfg,wide,key);
        // The shell must join this holder when it was just built or when it stood elsewhere. A
        // view can have only one parent, so it leaves the old one first, and the height fit is
        // then posted for the new position.
        boolean attach=root.getParent()!=holder;
        if(attach) {if(root.getParent() instanceof ViewGroup)
            ((ViewGroup)root.getParent()).removeView(root);
            holder.removeAllViews(); holder.addView(root,new LinearLayout.LayoutParams(-1,-2)); fitHeight(holder);}
        // For example, moving from ACCESS to KEYS makes this true; the same step redrawn after a
        // folder was added keeps it false.
        boolean changed=step!=shownStep;
        if(changed) moved=true; /* A new step: focus goes to its first choice. */
        // For example, picking a prod.keys file flips the keys flag, which changes the signature
        // and redraws the same step.
        String s=signature(activity,step,s0);
        if(!s.equals(shown))
        {
            SetupSteps.Step old=shownStep;
            shown=s; shownStep=step;
            // The tile animates its new size only on a real step change after an earlier step; a
            // first draw or rebuild sets it directly.
            stage(activity,step,wide,changed&&old!=null);
            LinearLayout body=new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
            // Cleared before screen runs, because the step builders assign them and a leftover
            // view from the old page must not receive focus.
            primary=null; firstChoice=null;
            drawnWithAccess=Environment.isExternalStorageManager();
            screen(activity,body,step,s0,wide);
            BottomScreen.setup(activity,explain(activity,step,s0));
            View f=firstChoice!=null?firstChoice:primary;
            // The first choice, or else the primary action, becomes the default focus of the new
            // page.
            if(f!=null) f.setFocusedByDefault(true);
            // Integer.compare yields 1 going forward, -1 going back and 0 on a first draw or a
            // redraw of the same step; swap slides only when this is nonzero.
            int dir=(changed&&old!=null)?Integer.compare(step.ordinal(),old.ordinal()):0;
            swap(activity,holder,body,wide,dir);
        }
        else
        {
            // The page is unchanged; the bottom screen is set again only after a reattach, and
            // focus is restored when not in touch mode.
            if(attach) BottomScreen.setup(activity,explain(activity,step,s0));
            if(!holder.isInTouchMode()) focus(activity);
        }
        // Moves the peanut to the crack stage derived from the step and state; the second argument
        // is true only on DONE.
        peanut.to(SetupSteps.crack(step,s0),step==SetupSteps.Step.DONE);
        /* The last step closes by itself once the peanut's last motion has played out. */
        if(step==SetupSteps.Step.DONE&&!waitTimed)
        {waitTimed=true; UI.postDelayed(() -> {waitTimed=false;
            if(owner!=null&&needed(owner)&&current(owner)==SetupSteps.Step.DONE) lastWait(owner);},
                SetupPeanut.endLeft()+80);}
        // Cleared last, so any focus call during this fill has already seen the move.
        moved=false;
    }

    /**
     * Starts with no page and a zero-sized tile; the fill that follows sizes the tile through
     * stage and adds the page through swap.
     */
    private static void build(Activity activity, Configuration cfg, boolean wide, String key) {
        /* The old shell leaves whatever holder it stood in before the new one is made. */
        if(root!=null&&root.getParent() instanceof ViewGroup)
            ((ViewGroup)root.getParent()).removeView(root);
        // The old animator writes into the old tile's params, so it is stopped with the shell it
        // belongs to.
        if(sizing!=null) {sizing.cancel(); sizing=null;}
        // Forgets the drawn page along with the old shell, so the next fill redraws in full.
        builtFor=key; shown=null; shownStep=null; page=null;
        /* A narrow column on a broad window keeps a limited line width. */
        int side=(!wide)&&cfg.screenWidthDp>560?PUi.dp(activity,(cfg.screenWidthDp-520)/2):0;
        root=new LinearLayout(activity);
        root.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
        root.setPadding(side,0,side,0);
        // Clipping is off on root, stage and tile because the peanut view is 1.5 times the tile
        // size and must draw past its bounds.
        root.setClipChildren(false);
        /* A height fitted before on the same orientation applies right away. */
        boolean nowWide=cfg.screenWidthDp>cfg.screenHeightDp;
        // Reuses the last fitted height only when the orientation matches, so a rotation does not
        // start out with a height measured for the other orientation.
        if(fitH>0&&fitWide==nowWide) root.setMinimumHeight(fitH);
        LinearLayout stage=new LinearLayout(activity);
        stage.setOrientation(LinearLayout.VERTICAL); stage.setGravity(Gravity.CENTER);
        stage.setClipChildren(false);
        /* The round stage tile with the peanut centred on it. */
        tile=new FrameLayout(activity);
        GradientDrawable circ=new GradientDrawable(); circ.setShape(GradientDrawable.OVAL);
        circ.setColor(PUi.col(activity,R.color.bn_tint));
        circ.setStroke(PUi.dp(activity,1),PUi.col(activity,R.color.bn_card_stroke));
        tile.setBackground(circ);
        tile.setClipChildren(false);
        // A peanut kept from the previous shell is taken out of its old tile before it is added to
        // the new one.
        if(peanut!=null&&peanut.getParent() instanceof ViewGroup) ((ViewGroup)peanut.getParent()).removeView(peanut);
        if(peanut==null) peanut=new SetupPeanut(activity);
        // For example, a wide window gives a peanut view of 236 dp times 1.5, rounded to whole
        // pixels, larger than any tile size stage sets.
        int disc=Math.round(PUi.dp(activity,wide?236:220)*1.5f);
        tile.addView(peanut,new FrameLayout.LayoutParams(disc,disc,Gravity.CENTER));
        // The tile starts at 0 by 0; stage treats a zero width as never sized and sets the first
        // size without animating.
        stage.addView(tile,new LinearLayout.LayoutParams(0,0));
        if(wide)
        {
            stageView=stage;
            // On a wide window the stage is a 290 dp column whose height is the fitted height when
            // known, else MATCH_PARENT (-1).
            root.addView(stage,new LinearLayout.LayoutParams(PUi.dp(activity,290),
                    (fitH>0&&fitWide==nowWide)?fitH:-1));
        }
        else
        {
            stageView=null;
            // On a narrow window the stage spans the width and wraps its height above the page.
            root.addView(stage,new LinearLayout.LayoutParams(-1,-2));
        }
    }

    /* Sizes the stage tile for the step, animated over 280 ms when the step changed. */
    private static void stage(Activity activity, SetupSteps.Step step, boolean wide, boolean animate) {
        // The tile is 236 dp on a wide window; on a narrow one it is 220 dp for WELCOME and 170 dp
        // for the other steps, and its top margin is 48 dp on WELCOME, 8 dp elsewhere and 0 when
        // wide.
        int disc=PUi.dp(activity,wide?236:(step==SetupSteps.Step.WELCOME?220:170));
        int top=wide?0:PUi.dp(activity,step==SetupSteps.Step.WELCOME?48:8);
        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) tile.getLayoutParams();
        /* A running resize stops before the start values are read. */
        if(sizing!=null) {sizing.cancel(); sizing=null;}
        // Already at the target size: nothing to set or animate.
        if(lp.width==disc&&lp.topMargin==top) return;
        // Animates only when asked, when the tile was sized before, and when both the app's motion
        // setting and the system animator scale allow it.
        if(animate&&lp.width!=0&&Motion.on()&&ValueAnimator.areAnimatorsEnabled())
        {
            int from=lp.width, fromTop=lp.topMargin;
            sizing=ValueAnimator.ofFloat(0f,1f); sizing.setDuration(280);
            sizing.setInterpolator(new DecelerateInterpolator());
            sizing.addUpdateListener(a -> {float t=(float)a.getAnimatedValue();
                // Linear blend of start and target scaled by the decelerating fraction; for
                // example, going from 220 to 170 at t = 0.5 gives 195.
                int w=Math.round(from+(disc-from)*t);
                size(lp,w,Math.round(fromTop+(top-fromTop)*t));});
            sizing.start();
        }
        else size(lp,disc,top);
    }

    /**
     * Writes the size into the shared params object and gives the tile size to the peanut; it does
     * nothing once the shell has been dropped.
     */
    private static void size(LinearLayout.LayoutParams lp, int disc, int top) {
        if(tile==null||peanut==null) return;
        lp.height=disc; lp.width=disc; lp.topMargin=top; tile.setLayoutParams(lp);
        peanut.disc(disc);
    }

    /* Everything the shown screen depends on: a change redraws the step. */
    private static String signature(Activity activity, SetupSteps.Step step, SetupSteps.State s) {
        // Joins the step key, the keys and firmware flags, the later marks, the rejection flag,
        // file access, the firmware status text and folder, every game and add-on folder with what
        // it holds, and the games count. Any change in these redraws the page.
        StringBuilder b=new StringBuilder().append(step.key).append('|')
            .append(s.keys).append(s.firmware).append(s.keysLater).append(s.firmwareLater)
            .append(keysRejected).append(Environment.isExternalStorageManager());
        b.append('|').append(LibrarySettings.firmwareState()).append('|')
            .append(PeanutsPrefs.firmwareDir(activity));
        for(FolderKind kind : new FolderKind[]{FolderKinds.GAMES,FolderKinds.ADDONS})
            for(String f : kind.list(activity))
                b.append('|').append(kind.key).append(':').append(f).append('=').append(holds(kind,f));
        b.append('|').append(gamesFound());
        Library lib=Library.now();
        if(step==SetupSteps.Step.DONE)
            b.append('|').append(lib!=null&&lib.scanningNow());
        return b.toString();
    }

    /* Replaces the page; a new page slides in from the side of its direction over 220 ms. */
    private static void swap(Activity activity, LinearLayout holder, LinearLayout incoming,
                             boolean wide, int dir) {
        // A wide page takes the width left beside the stage; a narrow one takes the height left
        // below it, through a weight of 1 in both cases.
        LinearLayout.LayoutParams lp=wide
            ?new LinearLayout.LayoutParams(0,-2,1f)
            :new LinearLayout.LayoutParams(-1,0,1f);
        // When wide, the page's minimum height is the fitted height, but only if the last fit pass
        // saw a wide window.
        if(wide) {lp.setMarginStart(PUi.dp(activity,14)); incoming.setMinimumHeight(fitWide?fitH:0);}
        LinearLayout outgoing=page;
        page=incoming;
        // The new page is added and focused before the old page is removed, and the old page's
        // running slide is cancelled with its removal.
        root.addView(incoming,lp);
        if(!holder.isInTouchMode()) focus(activity);
        if(outgoing!=null)
        {
            outgoing.animate().cancel();
            root.removeView(outgoing);
        }
        // No slide for a first draw or a redraw of the same step, or when motion is off.
        if(dir==0||!Motion.on()||!ValueAnimator.areAnimatorsEnabled()) return;
        incoming.setAlpha(0f);
        // For example, a wide window slides a forward page in from 18 dp to the right and a back
        // page from 18 dp to the left; a narrow window always rises 12 dp after a 60 ms delay.
        if(wide) incoming.setTranslationX(PUi.dp(activity,18)*dir);
        else incoming.setTranslationY(PUi.dp(activity,12));
        incoming.animate().alpha(1f).translationX(0).translationY(0)
            .setStartDelay(wide?0:60)
            .setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
    }

    /* Focus after a rebuild: the view that had it, found by its tag, else the page's first choice. */
    private static void focus(Activity activity) {
        // Tags are the only link between views of a page and their rebuilt copies, so the
        // remembered tag is looked up in the new shell.
        View target=firstChoice!=null?firstChoice:primary;
        /* The earlier view counts only while the step stays the same. */
        View prev=lastFocus==null||moved?null:root.findViewWithTag(lastFocus);
        if(prev!=null&&prev.isFocusable()&&prev.isEnabled()) target=prev;
        /* Focus already inside the page stays where it is. */
        View current=activity.getCurrentFocus();
        // Focus is moved on a step change, when nothing has focus, when the focused view has left
        // the window, or when it sits outside the page, for example on the stage or a hidden
        // toolbar.
        if(target!=null&&(moved||current==null||!current.isAttachedToWindow()||!isIn(current,page)))
            target.requestFocus();
    }

    private static void watchFocus(Activity activity) {
        // The listener is added once per activity; a second fill for the same activity returns
        // here.
        if(wentUp==activity) return;
        wentUp=activity;
        View deco=activity.getWindow().getDecorView();
        deco.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> {
            // Records the tag of any tagged view that gains focus inside the shell; untagged views
            // and views outside leave the last tag in place.
            if(now!=null&&root!=null&&now.getTag()!=null&&isIn(now, root)) lastFocus=now.getTag();
        });
    }
    /**
     * Activity whose decor view already has the focus listener.
     */
    private static Activity wentUp;

    /**
     * Walks up the parent chain, counting v itself as inside; it stops at the first parent that is
     * not a View, such as the view root.
     */
    private static boolean isIn(View v, View parent) {
        while(v!=null) {if(v==parent) return true;
            v=v.getParent() instanceof View?(View)v.getParent():null;}
        return false;
    }

    /* Takes the shell out of its holder and gives the hidden views back. */
    static void leave(LinearLayout holder) {
        // Drops the shell only when it stands in this holder or in no holder, so a call for
        // another holder cannot tear down a guide shown elsewhere. The chrome and scroll focus are
        // restored either way.
        if(root!=null&&(root.getParent()==holder||root.getParent()==null))
        {
            if(sizing!=null) {sizing.cancel(); sizing=null;}
            root=null; page=null; tile=null; peanut=null; stageView=null; shown=null;
            shownStep=null; lastFocus=null;
            // Passing null clears the guide's explanation from the bottom screen.
            if(owner!=null) BottomScreen.setup(owner,null);
        }
        // Gives the ScrollView back the focusability it had before the guide held it.
        if(pageScroll!=null) {pageScroll.setFocusable(pageFocusable);pageScroll=null;}
        chrome(holder,true);
    }

    /**
     * The ScrollView whose focusability is held; null when none is held.
     */
    private static ScrollView pageScroll;
    /**
     * Focusability of pageScroll before it was turned off.
     */
    private static boolean pageFocusable;

    /* The enclosing ScrollView is kept from taking focus while the guide is shown. */
    private static void holdPageFocus(LinearLayout holder) {
        // Once held, the saved value stays until leave restores it, so repeated fills never save
        // the already-cleared value.
        if(pageScroll!=null) return;
        ViewParent p=holder.getParent();
        while(p!=null) {if(p instanceof ScrollView){pageScroll=(ScrollView)p;break;} p=p.getParent();}
        if(pageScroll==null) return;
        pageFocusable=pageScroll.isFocusable();
        pageScroll.setFocusable(false);
    }

    /* Back in the app: hide the chrome again and redraw if file access changed meanwhile. */
    static void resumed(Activity activity) {
        // Acts only when this activity shows the shell in a holder and setup is still needed;
        // chrome is hidden again because views above the holder may have been shown while the app
        // was away.
        if(activity==owner&&root!=null&&root.getParent() instanceof LinearLayout
                &&needed(activity))
        {
            chrome((LinearLayout)root.getParent(),false);
            // File access changed while the user was in the system settings, so the library
            // rebuilds the guide.
            if(Environment.isExternalStorageManager()!=drawnWithAccess) Library.changed(activity);
        }
    }

    /* Hides the views above the holder, or shows the hidden ones again. */
    private static void chrome(LinearLayout holder, boolean restore) {
        // Works on the holder's siblings that come before it in their parent, and does nothing
        // when the parent is not a ViewGroup.
        if(!(holder.getParent() instanceof ViewGroup)) return;
        ViewGroup shell=(ViewGroup)holder.getParent();
        int idx=shell.indexOfChild(holder);
        for(int i=0;i<idx;i++) {
            View c=shell.getChildAt(i);
            // Only views that were visible are recorded, so a view already hidden by other code
            // stays hidden on restore.
            if(!restore) {if(c.getVisibility()==View.VISIBLE) {HIDDEN.put(c,true);c.setVisibility(View.GONE);}}
            else if(HIDDEN.remove(c)!=null)
                /* The second view stays hidden while file access is granted. */
                c.setVisibility(i==1&&Environment.isExternalStorageManager()?View.GONE:View.VISIBLE);
        }
    }

    /* Fits the shell to the space left in the enclosing ScrollView. */
    private static void fitHeight(LinearLayout holder) {
        /* Posted: the layout positions are known only after a pass. */
        root.post(() -> {
            // Looks for the nearest ScrollView above the holder; without one, or once the shell
            // has gone, the pass ends.
            ViewParent p=holder.getParent(); ScrollView sv=null;
            while(p!=null&&sv==null) {if(p instanceof ScrollView) sv=(ScrollView)p; p=p.getParent();}
            if(sv==null||root==null||!root.isAttachedToWindow()) return;
            int[] a=new int[2], b=new int[2];
            root.getLocationInWindow(a); sv.getLocationInWindow(b);
            View inner=sv.getChildAt(0);
            int pad=sv.getPaddingBottom()+(inner!=null?inner.getPaddingBottom():0);
            // Height left below the shell's top in the scroll content: the scroller's height minus
            // the shell's offset from its top plus the scroll position, minus a bottom reserve of
            // the larger of the paddings and 16 dp. For example, a 2000 px scroller with the shell
            // 300 px down, no scroll, no padding and 16 dp equal to 32 px gives 1668.
            int h=sv.getHeight()-(a[1]-b[1]+sv.getScrollY())-Math.max(pad,PUi.dp(sv.getContext(),16));
            // A shell lying below the visible area gives zero or less and is left as it is.
            if(h<=0) return;
            fitH=h;
            // Remembers the orientation so that build and swap reuse fitH only for the same kind
            // of window.
            fitWide=sv.getResources().getConfiguration().screenWidthDp
                >sv.getResources().getConfiguration().screenHeightDp;
            if(root.getMinimumHeight()!=h) root.setMinimumHeight(h);
            // Only a wide shell has stageView; its stage column and page are given the full fitted
            // height so the two stand the same height.
            if(stageView!=null&&stageView.getParent()==root&&stageView.getLayoutParams().height!=h)
            {stageView.getLayoutParams().height=h; stageView.requestLayout();}
            if(stageView!=null&&page!=null&&page.getMinimumHeight()!=h) page.setMinimumHeight(h);
        });
    }

    /* The one screen per step: place line, question, explanation, the step's content and its actions. */
    private static void screen(Activity activity, LinearLayout col, SetupSteps.Step step,
                               SetupSteps.State s, boolean wide) {
        // Step builders add actions in reading order, with the primary one last. A wide bar shows
        // them left to right with the primary at the end, and a narrow bar reverses them so the
        // primary is on top.
        List<View> actions=new ArrayList<>();

        // On a wide WELCOME, this spacer and the ones added later each take a share of the free
        // height, centering the content vertically.
        if(step==SetupSteps.Step.WELCOME&&wide) col.addView(new View(activity),
            new LinearLayout.LayoutParams(1,0,1f));
        // On a narrow DONE page the kicker has no top gap of its own, so the column gets a 14 dp
        // top padding.
        if(step==SetupSteps.Step.DONE&&!wide) col.setPadding(0,PUi.dp(activity,14),0,0);
        /* The back button and the place line in one row. */
        String place=step==SetupSteps.Step.WELCOME?"Welcome"
            :step==SetupSteps.Step.DONE?"All set":place(step);
        LinearLayout kicker=PUi.row(activity);
        kicker.setGravity(Gravity.CENTER_VERTICAL);
        // Only the middle steps get a back button; WELCOME and DONE have no step to go back to.
        // Its tag lets focus return to it after a redraw.
        if(step!=SetupSteps.Step.WELCOME&&step!=SetupSteps.Step.DONE)
        {
            View back=PUi.back(activity,Haptics.on(Haptics.Word.TICK,
                v -> go(activity,SetupSteps.previous(step))));
            back.setTag("back");
            LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(
                PUi.dp(activity,40),PUi.dp(activity,40));
            bp.setMarginEnd(PUi.dp(activity,10)); kicker.addView(back,bp);
        }
        kicker.addView(PUi.section(activity,place));
        // The kicker has no top gap on WELCOME or on a wide window, and 14 dp otherwise.
        PUi.add(col,kicker,step==SetupSteps.Step.WELCOME||wide?0:14);

        // The heading is 34 on WELCOME and 28 elsewhere, in weight 800, and is marked as an
        // accessibility heading.
        TextView q=PUi.text(activity,question(activity,step),
            step==SetupSteps.Step.WELCOME?34:28,R.color.bn_text,800);
        q.setAccessibilityHeading(true);
        PUi.add(col,q,4);
        TextView body=PUi.text(activity,line(activity,step,s),15,R.color.bn_text_2,400);
        PUi.add(col,body,8);

        LinearLayout inner=new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        PUi.add(col,inner,16,
            new LinearLayout.LayoutParams(-1,-2));

        // DONE is reached through default, so any step not listed also gets the finish screen.
        switch(step)
        {
            case WELCOME:
                welcome(activity,inner,actions);
                break;
            case ACCESS:
                access(activity,inner,s,actions);
                break;
            case KEYS:
                keys(activity,inner,s,actions);
                break;
            case FIRMWARE:
                firmware(activity,inner,s,actions,wide);
                break;
            case GAMES:
                games(activity,inner,s,actions);
                break;
            default:
                done(activity,inner,s,actions);
                break;
        }

        // Middle steps and every narrow page get weight 2 here, pushing the action bar low. Wide
        // WELCOME and DONE get weight 1, matching their other spacers so the content sits centred.
        col.addView(new View(activity),new LinearLayout.LayoutParams(1,0,
            (step!=SetupSteps.Step.WELCOME&&step!=SetupSteps.Step.DONE)||!wide?2f:1f));

        LinearLayout bar=new LinearLayout(activity);
        bar.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
        bar.setGravity(step==SetupSteps.Step.WELCOME&&wide?Gravity.START|Gravity.CENTER_VERTICAL
            :wide?Gravity.END|Gravity.CENTER_VERTICAL:Gravity.CENTER_HORIZONTAL);
        /* Stacked on a narrow window, the primary action on top. */
        if(!wide) Collections.reverse(actions);
        for(View a : actions)
        {
            // A wide bar keeps wrapped buttons with 12 dp between them; a narrow bar stretches
            // each one to full width with 8 dp between.
            LinearLayout.LayoutParams lp=wide?PUi.wrap()
                :new LinearLayout.LayoutParams(-1,-2);
            if(bar.getChildCount()>0)
            {if(wide) lp.setMarginStart(PUi.dp(activity,12)); else lp.topMargin=PUi.dp(activity,8);}
            bar.addView(a,lp);
        }
        PUi.add(col,bar,14,new LinearLayout.LayoutParams(-1,-2));

        // Inserted at index 0, above all content, so a wide DONE page is centred between two equal
        // spacers.
        if(step==SetupSteps.Step.DONE&&wide) col.addView(new View(activity),0,
            new LinearLayout.LayoutParams(1,0,1f));

        if(step==SetupSteps.Step.WELCOME)
        {
            TextView promise=PUi.text(activity,
                "Keys, firmware and folders stay on this device.",12,R.color.bn_text_2,400);
            if(!wide) promise.setGravity(Gravity.CENTER);
            PUi.add(col,promise,12,new LinearLayout.LayoutParams(-1,-2));
            if(wide)
                col.addView(new View(activity),new LinearLayout.LayoutParams(1,0,1f));
        }
    }

    /**
     * The default branch serves DONE. For example, three titles give "3 games found"; none while a
     * scan runs gives "Looking for your games".
     */
    private static String question(Activity activity, SetupSteps.Step step) {
        switch(step)
        {
            case WELCOME:
                return "Peanuts Native";
            case ACCESS:
                return "Allow file access";
            case KEYS:
                return "Add your keys";
            case FIRMWARE:
                return "Add your firmware";
            case GAMES:
                return "Where are your games?";
            default:
            {
                int n=gamesFound();
                Library lib=Library.now();
                if(n>0) return count(n,"game")+" found";
                if(lib!=null&&lib.scanningNow()) return "Looking for your games";
                return "Your games are set up";
            }
        }
    }

    /**
     * On DONE, for example, 2 game folders and 1 add-on folder read "In 2 game folders, with 1
     * update and DLC folder."; with no add-on folders the middle clause is left out.
     */
    private static String line(Activity activity, SetupSteps.Step step, SetupSteps.State s) {
        switch(step)
        {
            case WELCOME:
                return "Your own Switch games, built for this device. "
                    +"Four short steps: file access, your keys, your firmware, your games.";
            case ACCESS:
                return "The app reads your games and your firmware where you keep them, on this device "
                    +"or an SD card. Android asks for this once.";
            case KEYS:
                return "The prod.keys of your own console. The app opens NSP and XCI files with "
                    +"them; they never leave this device.";
            case FIRMWARE:
                return "Games take their fonts from it, Miis their parts. The same version as your keys.";
            case GAMES:
                return "Every folder with NSP, NSZ, XCI, XCZ, .nup files or dump folders. "
                    +"Add each place you keep games.";
            default:
                return "In "+count(s.gameFolders,"game folder")
                    +(s.addonFolders>0?", with "+count(s.addonFolders,"update and DLC folder"):"")
                    +". Anything here can be changed later in Settings.";
        }
    }

    private static void welcome(Activity activity, LinearLayout col, List<View> actions) {
        // The only action on WELCOME moves to the step that follows it.
        primary=main(activity,"Set up",null,
            v -> go(activity,SetupSteps.next(SetupSteps.Step.WELCOME)));
        actions.add(primary);
    }

    private static void access(Activity activity, LinearLayout col, SetupSteps.State s,
                               List<View> actions) {
        // With access already granted, the step shows a done chip and Continue; otherwise a hint
        // and a button that opens the system settings page.
        if(s.access)
        {
            col.addView(chip(activity,"check","File access allowed",null,Chip.DONE,null),
                PUi.wrap());
            primary=next(activity,SetupSteps.Step.ACCESS);
            actions.add(primary);
            return;
        }
        col.addView(PUi.text(activity,
            "Android opens its page for this app: turn the switch on, then come back here.",
            13,R.color.bn_text_2,400));
        primary=main(activity,"Allow access","lock",
            v -> LibrarySettings.openAccessSettings(activity));
        actions.add(primary);
    }

    private static void keys(Activity activity, LinearLayout col, SetupSteps.State s,
                             List<View> actions) {
        // Checked before the keys flag, since a rejection makes state report keys as missing.
        if(keysRejected)
        {
            col.addView(chip(activity,"warning","Not a prod.keys. Nothing was changed.",
                null,Chip.WARN,null),PUi.wrap());
            // Later stores the keys_later mark and moves on, so the DONE screen can remind about
            // the keys.
            actions.add(quiet(activity,"Later",v -> later(activity,"keys_later",SetupSteps.Step.KEYS)));
            primary=main(activity,"Choose another file","key",v -> LibrarySettings.pickFile(
                activity,60,"Pick your prod.keys"));
            actions.add(primary);
            return;
        }
        // Keys present: a done chip, an option to replace the file, and Continue as the primary
        // action.
        if(s.keys)
        {
            col.addView(chip(activity,"check","prod.keys added",null,Chip.DONE,null),
                PUi.wrap());
            actions.add(quiet(activity,"Choose another",v -> LibrarySettings.pickFile(
                activity,60,"Pick your prod.keys")));
            primary=next(activity,SetupSteps.Step.KEYS);
            actions.add(primary);
            return;
        }
        actions.add(quiet(activity,"Later",v -> later(activity,"keys_later",SetupSteps.Step.KEYS)));
        primary=main(activity,"Choose prod.keys","key",v -> LibrarySettings.pickFile(
            activity,60,"Pick your prod.keys"));
        actions.add(primary);
    }

    private static void firmware(Activity activity, LinearLayout col, SetupSteps.State s,
                                 List<View> actions, boolean wide) {
        // The branches below go by the prefix of this status text; a null status skips every
        // prefix check.
        String fw=LibrarySettings.firmwareState();
        String dir=PeanutsPrefs.firmwareDir(activity);
        String dirName=dir!=null?new File(dir).getName():"Firmware";
        boolean compare=fw!=null;
        /* Firmware being read or copied: a progress card instead of the choices. */
        if(compare&&(fw.startsWith("Reading")||fw.startsWith("Copying")))
        {
            LinearLayout work=new LinearLayout(activity);
            work.setOrientation(LinearLayout.VERTICAL);
            work.setBackground(PUi.round(PUi.col(activity,R.color.bn_card),
                PUi.dp(activity,20),PUi.col(activity,R.color.bn_card_stroke),
                PUi.dp(activity,1)));
            work.setPadding(PUi.dp(activity,16),PUi.dp(activity,14),
                PUi.dp(activity,16),PUi.dp(activity,16));
            LinearLayout rowCard=PUi.row(activity);
            rowCard.setGravity(Gravity.CENTER_VERTICAL);
            rowCard.addView(icon(activity,"driver",22));
            TextView labelCard=PUi.text(activity,dirName,16,R.color.bn_text,700);
            LinearLayout.LayoutParams lpCard=PUi.weight();
            lpCard.setMarginStart(PUi.dp(activity,10));
            rowCard.addView(labelCard,lpCard);
            work.addView(rowCard);
            PUi.add(work,Strip.of(activity,PUi.col(activity,R.color.bn_card_stroke),
                    true),12,new LinearLayout.LayoutParams(-1,-2));
            col.addView(work);
            actions.add(primary=quiet(activity,"Later",v -> later(activity,"firmware_later",
                SetupSteps.Step.FIRMWARE)));
            return;
        }
        // Firmware present: a done chip, an option to choose another source, and Continue.
        if(s.firmware)
        {
            col.addView(chip(activity,"check","Firmware added",null,Chip.DONE,null),
                PUi.wrap());
            actions.add(quiet(activity,"Choose another",v -> LibrarySettings.pickFirmwareSource(activity)));
            primary=next(activity,SetupSteps.Step.FIRMWARE);
            actions.add(primary);
            return;
        }
        // Tested before the shorter "Firmware not added" prefix below, which would also match this
        // text.
        if(fw!=null&&fw.startsWith("Firmware not added: add your prod.keys"))
        {
            col.addView(chip(activity,"warning",
                "Add your keys first: the firmware is read with them",
                null,Chip.WARN,null),PUi.wrap());
            actions.add(quiet(activity,"Later",v -> later(activity,"firmware_later",SetupSteps.Step.FIRMWARE)));
            // With the keys missing, the primary action jumps straight to the KEYS step.
            primary=main(activity,"Go to keys","key",v -> go(activity,SetupSteps.Step.KEYS));
            actions.add(primary);
            return;
        }
        if(fw!=null&&fw.startsWith("Waiting for file access"))
        {
            View grant=chip(activity,"lock",
                "Allow file access: the firmware is read then",
                null,Chip.WARN,v -> LibrarySettings.openAccessSettings(activity));
            col.addView(grant,PUi.wrap());
            // The grant chip is clickable and placed first, so it becomes the first focus ahead of
            // the source cards.
            firstChoice=grant;
        }
        else if(compare&&fw.startsWith("Firmware not added"))
            col.addView(chip(activity,"warning",
                "Not read. Pick your own console's firmware, the same version as your keys",
                null,Chip.WARN,null),PUi.wrap());

        /* The two sources: an unpacked folder or a zip file. */
        LinearLayout options=new LinearLayout(activity);
        options.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
        View optFolder=choice(activity,"folder","A folder","Its NCA files, unpacked",
            v -> LibrarySettings.pickFolder(activity,64,
                "Pick your firmware folder"));
        View optZip=choice(activity,"pack-in","A .zip file","As it comes",v ->
            LibrarySettings.pickFile(activity,67,
                "Pick your firmware zip","application/zip"));
        // Two equal halves side by side when wide, stacked full width when narrow, with 12 dp or
        // 10 dp between them.
        LinearLayout.LayoutParams lf=wide?new LinearLayout.LayoutParams(0,-2,1)
            :new LinearLayout.LayoutParams(-1,-2);
        LinearLayout.LayoutParams lz=wide?new LinearLayout.LayoutParams(0,-2,1)
            :new LinearLayout.LayoutParams(-1,-2);
        if(wide) lz.setMarginStart(PUi.dp(activity,12));
        else lz.topMargin=PUi.dp(activity,10);
        options.addView(optFolder,lf);
        options.addView(optZip,lz);
        // The 12 dp gap is added only when a warning chip already sits above the cards.
        PUi.add(col,options,col.getChildCount()>0?12:0,
            new LinearLayout.LayoutParams(-1,-2));
        // The folder card takes first focus unless the grant chip already has it.
        if(firstChoice==null) firstChoice=optFolder;

        // Later is the primary action here, so its button is the focus fallback.
        actions.add(primary=quiet(activity,"Later",v -> later(activity,"firmware_later",SetupSteps.Step.FIRMWARE)));
    }

    /* The game folders as chips, each opening its folder's sheet, plus ways to add one. */
    private static void games(Activity activity, LinearLayout col, SetupSteps.State s, List<View> actions) {
        // Flow wraps the chips onto as many rows as they need.
        Flow f=new Flow(activity);
        if(!Environment.isExternalStorageManager())
        {
            // Without file access, a grant chip comes first and takes the first focus.
            View grant=chip(activity,"lock","Allow file access first",null,Chip.WARN,
                v -> LibrarySettings.openAccessSettings(activity));
            f.addView(grant);
            firstChoice=grant;
        }
        for(FolderKind kind : new FolderKind[]{FolderKinds.GAMES,FolderKinds.ADDONS})
            for(String dir : kind.list(activity))
            {
                String info=holds(kind,dir);
                // One chip per listed folder of both kinds, with its short path and, after a scan,
                // what it holds; tapping opens that folder's sheet.
                View c=chip(activity,kind.icon,shortPath(dir),info,Chip.NORMAL,
                    v -> LibraryFolders.folderSheet(activity,kind,dir));
                // The tag carries the folder path, so focus returns to the same chip after a
                // redraw.
                c.setTag("folder:"+dir);
                c.setContentDescription(kind.title+", "+dir+(info!=null?", "+info:""));
                f.addView(c);
            }
        View add=chip(activity,"add","Add a folder",null,Chip.ADD,
            v -> LibraryFolders.pick(activity,FolderKinds.GAMES,false));
        add.setTag("add:games");
        f.addView(add);
        // With access already granted, the add chip takes the first focus.
        if(firstChoice==null) firstChoice=add;
        /* Suggestions: Download, and a Games folder on the shared storage, where not yet listed. */
        if(Environment.isExternalStorageManager())
        {
            File pub=Environment.getExternalStorageDirectory();
            File downloads=new File(pub,Environment.DIRECTORY_DOWNLOADS);
            File games=new File(pub,"Games");
            List<String> had=FolderKinds.GAMES.list(activity);
            // Offered only when Download exists and no listed game folder already holds it.
            if(downloads.isDirectory()&&FolderList.holding(had,downloads.getPath())==null)
                f.addView(chip(activity,"folder","Use Download",null,Chip.ADD,
                    v -> LibraryFolders.picked(activity,FolderKinds.GAMES,downloads.getPath(),false)));
            if(FolderList.holding(had,games.getPath())==null)
                f.addView(chip(activity,"add",
                    games.isDirectory()?"Use the Games folder":"Make a Games folder",null,
                    Chip.ADD,v -> {
                        // The Games folder is created on tap if it is missing; when mkdirs fails,
                        // an error is shown and nothing is added.
                        if(!games.isDirectory()&&!games.mkdirs())
                        {LibrarySettings.error(activity,
                            "The Games folder could not be made. Add a folder instead.");return;}
                        LibraryFolders.picked(activity,FolderKinds.GAMES,games.getPath(),false);
                    }));
        }
        col.addView(f,new LinearLayout.LayoutParams(-1,-2));

        // The text depends on whether any add-on folder is listed yet.
        View sep=link(activity,"update",s.addonFolders==0
                ?"Updates and DLC in a folder of their own? Add it too"
                :"Add another update and DLC folder",
            v -> LibraryFolders.pick(activity,FolderKinds.ADDONS,false));
        sep.setTag("add:addons");
        PUi.add(col,sep,12,PUi.wrap());

        Button next=(Button)next(activity,SetupSteps.Step.GAMES);
        // Continue stays in the bar but disabled and at half opacity; primary stays null, so focus
        // goes to the first choice instead.
        if(!SetupSteps.canGoOn(SetupSteps.Step.GAMES,s))
        { /* Shown dimmed until the step can go on. */
            next.setEnabled(false); next.setAlpha(0.5f);
        }
        else primary=next;
        actions.add(next);
    }

    private static void done(Activity activity, LinearLayout col, SetupSteps.State s,
                              List<View> actions) {
        /* Reminders for what was left for later. */
        Flow notes=new Flow(activity);
        // Each reminder appears only for what is still missing; the Flow is added only when it
        // holds a chip.
        if(!s.keys)
            notes.addView(chip(activity,"key","Keys later: needed before your first build",
                null,Chip.WARN,null));
        if(!s.firmware)
            notes.addView(chip(activity,"driver","Firmware later: needed before your first build",
                null,Chip.WARN,null));
        if(notes.getChildCount()>0) col.addView(notes,new LinearLayout.LayoutParams(-1,-2));
    }

    /* A cover over the window while the setup finishes: it stays at least COVER_MIN_MS,
       and while the library scans up to COVER_MAX_MS. */
    private static final long COVER_MIN_MS=1800;
    /**
     * Upper bound on the cover time while the library is still scanning.
     */
    private static final long COVER_MAX_MS=10000;
    /**
     * Interval between checks of elapsed time and scanning.
     */
    private static final long COVER_POLL_MS=200;

    private static void lastWait(Activity activity) {
        // Does nothing when a cover is already up, when the activity is closing, or when the state
        // does not allow finishing.
        if(covering||activity.isFinishing()||activity.isDestroyed()||!SetupSteps.canFinish(state(activity)))
            return;
        covering=true;
        ViewGroup deco=(ViewGroup)activity.getWindow().getDecorView();
        FrameLayout cover=new FrameLayout(activity);
        cover.setBackgroundColor(PUi.col(activity,R.color.bn_bg));
        // A clickable, focusable cover takes touches and key focus away from the guide beneath it.
        cover.setClickable(true); cover.setFocusable(true);
        LinearLayout word=new LinearLayout(activity);
        word.setOrientation(LinearLayout.VERTICAL); word.setGravity(Gravity.CENTER_HORIZONTAL);
        word.addView(new CrackingPeanut(activity),
            new LinearLayout.LayoutParams(PUi.dp(activity,180),PUi.dp(activity,180)));
        TextView please=PUi.text(activity,"Setting up Peanuts Native",20,R.color.bn_text,700);
        please.setPadding(0,PUi.dp(activity,12),0,0);
        word.addView(please,PUi.wrap());
        cover.addView(word,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));
        cover.setAlpha(0f);
        deco.addView(cover,new FrameLayout.LayoutParams(-1,-1));
        cover.requestFocus(); /* Takes focus off the controls beneath. */
        cover.animate().alpha(1f).setDuration(160).start();
        // Measured with uptimeMillis, which does not count deep sleep.
        long begin=SystemClock.uptimeMillis();
        cover.postDelayed(new Runnable() {
            @Override public void run() {
                long elapsed=SystemClock.uptimeMillis()-begin;
                Library lib=Library.now();
                boolean working=lib!=null&&lib.scanningNow();
                // For example, a scan that ends at 900 ms finishes at the first check past 1800
                // ms, while a scan still running at 10 s is cut off at the check that first passes
                // 10000 ms.
                if(elapsed>=COVER_MIN_MS&&(!working||elapsed>=COVER_MAX_MS))
                {
                    // finish may still decline if the state changed; the cover fades out either
                    // way.
                    finish(activity);
                    cover.animate().alpha(0f).setDuration(260)
                        .withEndAction(() -> {deco.removeView(cover); covering=false;}).start();
                    return;
                }
                cover.postDelayed(this,COVER_POLL_MS);
            }
        },COVER_POLL_MS);
    }

    private static void finish(Activity activity) {
        /* Checked again at the moment of finishing. */
        if(!SetupSteps.canFinish(state(activity))) return;
        // Marks setup as done, clears the stored step, furthest step and marks, and resets the
        // rejection flag, the timer flag and the peanut for any later pass.
        PeanutsPrefs.setupDone(activity,true);
        PeanutsPrefs.setupClear(activity);
        keysRejected=false; waitTimed=false;
        SetupPeanut.reset();
        // The library is told through the activity that owns the shell when there is one.
        Activity host=owner!=null?owner:activity;
        Library.changed(host);
    }

    private static void later(Activity activity, String mark, SetupSteps.Step step) {
        // The mark is stored before moving on, so the next step's state already includes it.
        PeanutsPrefs.setupMark(activity,mark,true);
        go(activity,SetupSteps.next(step));
    }

    static boolean onBack(Activity activity) {
        // Returns false so the caller handles Back itself when the guide is not showing in this
        // activity.
        if(activity!=owner||root==null||!root.isAttachedToWindow()||!root.isShown()) return false;
        SetupSteps.Step step=current(activity);
        /* The first and the last screen have no step to go back to. */
        if(step==SetupSteps.Step.WELCOME||step==SetupSteps.Step.DONE)
            Haptics.play(activity.getWindow().getDecorView(),Haptics.Word.EDGE);
        else go(activity,SetupSteps.previous(step));
        return true;
    }

    /* The bottom screen's explanation of the current step. */
    private static BottomScreen.Explain explain(Activity activity, SetupSteps.Step step,
                                                SetupSteps.State s) {
        // The explanation's key is "setup:" plus the step key; rows hold label and value pairs,
        // and keys hold button and action pairs.
        BottomScreen.Explain x=new BottomScreen.Explain();
        x.key="setup:"+step.key; x.icon=step.icon;
        x.rows=new ArrayList<>(); x.keys=new ArrayList<>();
        switch(step)
        {
            case WELCOME:
            {
                x.title="Welcome";
                x.place="Set up";
                x.text="Four steps, about a minute. Everything can be changed later in Settings.";
                x.rows.add(new CharSequence[]{"File access","Step 1"});
                x.rows.add(new CharSequence[]{"Keys","Step 2"});
                x.rows.add(new CharSequence[]{"Firmware","Step 3"});
                x.rows.add(new CharSequence[]{"Your games","Step 4"});
                x.keys.add(new String[]{"A","Set up"});
                break;
            }
            case ACCESS:
                x.title="File access";
                x.place=place(step);
                x.text="Android lets an app read folders outside its own only with this access. "
                    +"The app reads the folders you add, and nothing leaves this device.";
                x.rows.add(new CharSequence[]{"Now",s.access?"Allowed":"Not allowed yet"});
                x.rows.add(new CharSequence[]{"Needed for","Reading your games"});
                break;
            case KEYS:
                x.title="Keys";
                x.place=place(step);
                x.text="An NSP or XCI file is locked with your console's keys. The app reads it "
                    +"with them on this device and never sends them anywhere.";
                x.rows.add(new CharSequence[]{"Now",s.keys?"Added":"Not added yet"});
                x.rows.add(new CharSequence[]{"Needed for","Building a game"});
                break;
            case FIRMWARE:
                x.title="Firmware";
                x.place=place(step);
                x.text="Games take their fonts from your console's firmware, and Miis their "
                    +"parts. Without the fonts some games stop at their start.";
                x.rows.add(new CharSequence[]{"Now",s.firmware?"Added":"Not added yet"});
                x.rows.add(new CharSequence[]{"Needed for","Building a game"});
                break;
            case GAMES:
                x.title="Your games";
                x.place=place(step);
                x.text="Add every folder you keep games in: the phone, an SD card, both. Open "
                    +"a folder's chip to remove it; its files stay.";
                x.rows.add(new CharSequence[]{"Game folders",String.valueOf(s.gameFolders)});
                if(s.addonFolders>0)
                    x.rows.add(new CharSequence[]{"Update and DLC folders",String.valueOf(s.addonFolders)});
                x.rows.add(new CharSequence[]{"Games found",String.valueOf(gamesFound())});
                break;
            default:
            {
                x.title="All set";
                x.place="Set up";
                x.text="Your games show on Home now. Anything here can be changed later in Settings.";
                x.rows.add(new CharSequence[]{"Keys",s.keys?"Added":"Later"});
                x.rows.add(new CharSequence[]{"Firmware",s.firmware?"Added":"Later"});
                x.rows.add(new CharSequence[]{"Game folders",String.valueOf(s.gameFolders)});
                x.rows.add(new CharSequence[]{"Games",String.valueOf(gamesFound())});
                break;
            }
        }
        // Only the middle steps get the Choose and Back hints; WELCOME has its own "Set up" hint
        // and DONE has none.
        if(step!=SetupSteps.Step.WELCOME&&step!=SetupSteps.Step.DONE)
        {
            x.keys.add(new String[]{"A","Choose"});
            x.keys.add(new String[]{"B","Back"});
        }
        return x;
    }

    private static String place(SetupSteps.Step step) {
        // For example, step number 2 with four counted steps gives "Step 2 of 4"; Locale.ROOT
        // keeps the digits ASCII.
        return String.format(Locale.ROOT,"Step %d of %d",
            SetupSteps.number(step),SetupSteps.COUNTED.size());
    }

    private static View link(Activity activity, String icon, String text,
                              View.OnClickListener go) {
        LinearLayout row=PUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(PUi.dp(activity,36));
        row.setPadding(PUi.dp(activity,6),0,PUi.dp(activity,10),0);
        // A ripple over a transparent 12 dp rounded shape gives touch feedback without a visible
        // fill.
        row.setBackground(PUi.ripple(activity,PUi.round(0,PUi.dp(activity,12),0,0)));
        ImageView glyph=new ImageView(activity);
        // Mutated before tinting so the accent colour does not change other users of the same
        // drawable.
        Drawable tinted=Icons.get(activity,icon,Icons.Ink.NORMAL);
        if(tinted!=null)
        {
            tinted=tinted.mutate();
            tinted.setTint(PUi.col(activity,R.color.bn_accent));
        }
        glyph.setImageDrawable(tinted);
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(glyph,new LinearLayout.LayoutParams(PUi.dp(activity,18),PUi.dp(activity,18)));
        TextView label=PUi.text(activity,text,14,R.color.bn_accent,700);
        LinearLayout.LayoutParams lp=PUi.wrap();
        lp.setMarginStart(PUi.dp(activity,8));
        row.addView(label,lp);
        row.setFocusable(true); row.setClickable(true);
        row.setOnClickListener(Haptics.on(Haptics.Word.TICK,go));
        return row;
    }

    /**
     * Chip styles: NORMAL is a bordered card, ADD uses the tint colour, DONE the leaf colours and
     * WARN the danger colours.
     */
    private enum Chip {NORMAL,ADD,DONE,WARN}

    private static View chip(Activity activity, String icon, CharSequence label, CharSequence sub,
                              Chip kind, View.OnClickListener go) {
        LinearLayout c=PUi.row(activity);
        c.setGravity(Gravity.CENTER_VERTICAL);
        // DONE chips are 44 dp tall and the others 40 dp.
        c.setMinimumHeight(PUi.dp(activity,kind==Chip.DONE?44:40));
        c.setPadding(PUi.dp(activity,12),PUi.dp(activity,6),
            PUi.dp(activity,16),PUi.dp(activity,6));
        int fill,ink;
        switch(kind)
        {
            case ADD:
                fill=PUi.col(activity,R.color.bn_tint);
                ink=PUi.col(activity,R.color.bn_accent);
                break;
            case DONE:
                fill=PUi.col(activity,R.color.bn_leaf);
                ink=PUi.col(activity,R.color.bn_on_leaf);
                break;
            case WARN:
                fill=PUi.col(activity,R.color.bn_danger_tint);
                ink=PUi.col(activity,R.color.bn_danger);
                break;
            default:
                fill=PUi.col(activity,R.color.bn_card);
                ink=PUi.col(activity,R.color.bn_text);
                break;
        }
        GradientDrawable bg=PUi.round(fill,PUi.dp(activity,22),
            kind==Chip.NORMAL?PUi.col(activity,R.color.bn_card_stroke):0,
            kind==Chip.NORMAL?PUi.dp(activity,1):0);
        // Only clickable chips get a ripple; static chips keep the plain background.
        c.setBackground(go!=null?PUi.ripple(activity,bg):bg);
        ImageView i=new ImageView(activity);
        i.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        Drawable ic=Icons.get(activity,icon,Icons.Ink.NORMAL);
        // NORMAL chips keep the icon's own colours; the other kinds tint it to their ink colour.
        if(ic!=null&&kind!=Chip.NORMAL) {ic=ic.mutate(); ic.setTint(ink);}
        i.setImageDrawable(ic);
        c.addView(i,new LinearLayout.LayoutParams(PUi.dp(activity,18),PUi.dp(activity,18)));
        TextView t=PUi.text(activity,label,14,R.color.bn_text,kind==Chip.NORMAL?600:700);
        // The ink colour overrides the default text colour, so each kind's label matches its
        // style.
        t.setTextColor(ink);
        LinearLayout.LayoutParams tp=PUi.wrap();
        tp.setMarginStart(PUi.dp(activity,8));
        c.addView(t,tp);
        // An optional second label, in the secondary colour, follows the main one.
        if(sub!=null)
        {
            TextView s=PUi.text(activity,sub,14,R.color.bn_text_2,500);
            LinearLayout.LayoutParams sp=PUi.wrap();
            sp.setMarginStart(PUi.dp(activity,8));
            c.addView(s,sp);
        }
        // Without a listener the chip is neither focusable nor clickable, so focus passes over
        // status chips.
        if(go!=null)
        {
            c.setFocusable(true); c.setClickable(true);
            c.setOnClickListener(Haptics.on(Haptics.Word.TICK,go));
        }
        return c;
    }

    /* A choice card: icon tile, title and a short description. */
    private static View choice(Activity activity, String icon, String title, String sub,
                               View.OnClickListener go) {
        LinearLayout card=new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(PUi.dp(activity,16),PUi.dp(activity,16),
            PUi.dp(activity,16),PUi.dp(activity,16));
        card.setBackground(PUi.ripple(activity,PUi.round(PUi.col(activity,
            R.color.bn_card),PUi.dp(activity,20),PUi.col(activity,R.color.bn_card_stroke),
            PUi.dp(activity,1))));
        // The icon tile is an empty TextView that Icons.tile fills, hidden from accessibility
        // since the card carries the description.
        TextView tile=PUi.text(activity,"",18,R.color.bn_text,400);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(PUi.round(PUi.col(activity,R.color.bn_tint),
            PUi.dp(activity,14),0,0));
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        Icons.tile(tile,icon);
        card.addView(tile,new LinearLayout.LayoutParams(PUi.dp(activity,44),PUi.dp(activity,44)));
        PUi.add(card,PUi.text(activity,title,16,R.color.bn_text,700),10);
        PUi.add(card,PUi.text(activity,sub,13,R.color.bn_text_2,400),2);
        card.setFocusable(true); card.setClickable(true);
        card.setContentDescription(title+", "+sub);
        card.setOnClickListener(Haptics.on(Haptics.Word.TICK,go));
        // Tagged by title, so focus returns to the same card after a redraw.
        card.setTag("choice:"+title);
        return card;
    }

    private static ImageView icon(Activity activity, String name, int dp) {
        ImageView v=new ImageView(activity);
        v.setImageDrawable(Icons.get(activity,name,Icons.Ink.NORMAL));
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The icon is sized to the given dp on both sides.
        v.setLayoutParams(new LinearLayout.LayoutParams(PUi.dp(activity,dp),PUi.dp(activity,dp)));
        return v;
    }

    private static View main(Activity activity, String label, String icon,
                              View.OnClickListener go) {
        // A primary button; an optional icon goes at the start, which is the right side in
        // right-to-left layouts.
        Button b=PUi.button(activity,label,PUi.Kind.PRIMARY,
            Haptics.on(Haptics.Word.TICK,go));
        if(icon!=null)
        {
            Drawable d=Icons.get(activity,icon,Icons.Ink.ON_BANANA);
            if(d!=null)
            {
                b.setCompoundDrawablesRelativeWithIntrinsicBounds(d,null,null,null);
                b.setCompoundDrawablePadding(PUi.dp(activity,8));
            }
        }
        // Tagged by label so focus can find it again after a redraw; quiet buttons are tagged the
        // same way.
        b.setTag("main:"+label);
        return b;
    }

    private static View quiet(Activity activity, String label, View.OnClickListener go) {
        Button b=PUi.button(activity,label,PUi.Kind.QUIET,
            Haptics.on(Haptics.Word.TICK,go));
        b.setTag("quiet:"+label);
        return b;
    }

    private static View next(Activity activity, SetupSteps.Step step) {
        // Every step's Continue shares the "next" tag; since a step change sets moved, a
        // remembered tag is never carried over to another step.
        Button b=PUi.button(activity,"Continue",PUi.Kind.PRIMARY,
            Haptics.on(Haptics.Word.TICK,v -> {
                // State is read again at tap time, since the page may have been drawn before the
                // state changed.
                if(!SetupSteps.canGoOn(step,state(activity)))
                { /* The step cannot go on yet: a reject haptic instead. */
                    Haptics.play(v,Haptics.Word.REJECT); return;
                }
                go(activity,SetupSteps.next(step));
            }));
        b.setTag("next");
        return b;
    }

    /** /storage/XXXX-XXXX/rest becomes SD card/rest; the emulated storage becomes Phone/rest. */
    static String shortPath(String dir) {
        // A path that cleans to null gives an empty label.
        String p=FolderList.clean(dir);
        if(p==null) return "";
        // For example, "/storage/emulated/0/Games" becomes "Phone/Games".
        if(p.startsWith("/storage/emulated/0")) return "Phone"+p.substring("/storage/emulated/0".length());
        Matcher m=Pattern
            .compile("/storage/[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}(.*)").matcher(p);
        // For example, "/storage/1A2B-3C4D/roms" becomes "SD card/roms"; a path matching neither
        // form is returned cleaned but unchanged.
        if(m.matches()) return "SD card"+m.group(1);
        return p;
    }

    private static int gamesFound() {
        // No title list yet counts as 0 games.
        List<LibraryScanner.Title> titles=Library.titlesNow();
        return titles!=null?titles.size():0;
    }

    /**
     * What a folder holds: the number of games for a game folder, the updates and DLC for an
     * add-on folder. Null until a scan has run.
     */
    private static String holds(FolderKind kind, String dir) {
        List<LibraryScanner.Title> titles=Library.titlesNow();
        if(titles==null||!Library.scannedOnce()) return null;
        // The single-element list lets FolderList.holding test one folder against each file path.
        List<String> one=Collections.singletonList(dir);
        int games=0,updates=0,dlcs=0;
        for(LibraryScanner.Title t : titles)
        {
            // Counts the titles whose base file lies under dir, and each update and DLC file under
            // it.
            if(t.base!=null&&FolderList.holding(one,t.base.file.getPath())!=null) games++;
            for(LibraryScanner.Source s : t.updates)
                if(FolderList.holding(one,s.file.getPath())!=null) updates++;
            for(LibraryScanner.Source s : t.dlcs)
                if(FolderList.holding(one,s.file.getPath())!=null) dlcs++;
        }
        // For example, an add-on folder with 2 updates and 1 DLC gives "2 updates, 1 DLC", and 1
        // update alone gives "1 update"; with neither there is no label.
        if(kind==FolderKinds.ADDONS)
        {
            if(updates==0&&dlcs==0) return null;
            return updates==0?dlcs+" DLC"
                :dlcs==0?count(updates,"update")
                :count(updates,"update")+", "+dlcs+" DLC";
        }
        // A game folder always shows its count once scanned, including "0".
        return String.valueOf(games);
    }

    private static String count(int n, String noun) {
        // Adds a plain "s" for any count but 1: "1 game", "0 games", "3 games".
        return String.format(Locale.ROOT,"%d %s%s",n,noun,n==1?"":"s");
    }

    /** Lays its children out in rows, wrapping to a new row when one is full. */
    private static final class Flow extends ViewGroup {
        /**
         * Horizontal and vertical space between children, 8 dp.
         */
        private final int gap;

        Flow(Context c) {super(c); gap=PUi.dp(c,8);}

        @Override
        protected void onMeasure(int w, int h) {
            // Each visible child is measured at most as wide as the row, with no limit on its
            // height. The row is tracked by x (width used so far, including trailing gaps) and
            // rowH (tallest child in the row).
            int max=MeasureSpec.getSize(w), x=0, y=0, rowH=0;
            for(int i=0;i<getChildCount();i++)
            {
                View v=getChildAt(i);
                if(v.getVisibility()==GONE) continue;
                v.measure(MeasureSpec.makeMeasureSpec(max,MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
                // Wraps when a child would pass the right edge, except as the first child of a
                // row; for example, with a width of 300 and a gap of 8, children 120 wide land at
                // 0 and 128, and the third moves to the next row.
                if(x>0&&x+v.getMeasuredWidth()>max) {y+=rowH+gap; x=0; rowH=0;}
                x+=v.getMeasuredWidth()+gap;
                rowH=Math.max(rowH,v.getMeasuredHeight());
            }
            // Always takes the full offered width; the height is all full rows plus the last row.
            setMeasuredDimension(max,y+rowH);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Repeats the measuring rule with the actual width, so children are placed on the same
            // rows that onMeasure counted.
            int max=r-l, x=0, y=0, rowH=0;
            for(int i=0;i<getChildCount();i++)
            {
                View v=getChildAt(i);
                if(v.getVisibility()==GONE) continue;
                if(x>0&&x+v.getMeasuredWidth()>max) {y+=rowH+gap; x=0; rowH=0;}
                v.layout(x,y,x+v.getMeasuredWidth(),y+v.getMeasuredHeight());
                x+=v.getMeasuredWidth()+gap;
                rowH=Math.max(rowH,v.getMeasuredHeight());
            }
        }
    }
}
