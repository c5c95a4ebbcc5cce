/*
 * Builds Android views, drawables, layout params and dialogs in code, styled from the app's color
 * resources, with sizes given in dp and converted through dp() at build time. Most surfaces are a
 * round() shape, often wrapped by ripple() for touch feedback, and button-like controls pick their
 * fill and text color from a Kind through style() and textColor(). The composites Details, Action,
 * Setting and Segmented keep references to their child views so later calls can restyle them in
 * place. page() installs a scroll container whose padding is recomputed from window insets on each
 * dispatch, and callers add content to the column it returns.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;

import java.util.Locale;
import java.util.function.IntConsumer;

/** Small helper factory for dynamic Android-native UI; dev.daltavik.android.Ui is the same set under that package's name. */
public class PUi {
  /**
   * Protected so the class is not instantiated directly but can still be subclassed; every builder
   * here is static.
   */
  protected PUi(){}
  public static final int GAP=12, SECTION_GAP=24;
  /** dp to px for this context density. */
  public static int dp(Context context, float v){return Math.round(v*context.getResources().getDisplayMetrics().density);}
  /** Read a color resource. */
  public static int col(Context context,int colorRes){return context.getColor(colorRes);}
  /** Rounded fill/stroke drawable. */
  public static GradientDrawable round(int fill,float radiusDp,int stroke,int strokeDp){
    // The radius is used as pixels, so callers pass a value already run through dp(), e.g.
    // dp(context,14); a radius such as dp(context,999) on a short view gives a full pill.
    GradientDrawable shape=new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(radiusDp);
    // A zero or negative strokeDp skips the outline entirely; the width is also taken as pixels,
    // as in dp(context,1).
    if(strokeDp>0)shape.setStroke(strokeDp,stroke);
    return shape;
  }
  /** Material touch feedback on a shaped background. */
  public static Drawable ripple(Context context,GradientDrawable shape){
    // The mask only needs to be opaque; copying the shape's radius keeps the ripple inside the
    // rounded corners instead of filling a plain rectangle.
    GradientDrawable mask=new GradientDrawable();
    mask.setColor(0xFF000000);
    mask.setCornerRadius(shape.getCornerRadius());
    // The shape is the visible content layer and the mask bounds the ripple, so a transparent fill
    // of 0 still shows feedback when pressed.
    return new RippleDrawable(
      ColorStateList.valueOf(0x336B4423),
      shape,
      mask);
  }
  /**
   * Uses the weight-taking Typeface.create overload, so numbers such as 400, 600 or 800 pick a
   * numeric weight of the sans-serif family, never italic.
   */
  public static Typeface face(int weight){return Typeface.create(Typeface.SANS_SERIF,weight,false);}

  public static Drawable icon(Context context,int drawableRes,int colRes){
    // mutate() gives this drawable its own state, so tinting it does not recolor other uses of the
    // same resource.
    Drawable drawable=context.getDrawable(drawableRes).mutate();
    drawable.setTint(col(context,colRes));
    return drawable;
  }

  /** Themed text label. */
  public static TextView text(Context context,CharSequence value,float sp,int colRes,int weight){
    TextView view=new TextView(context);
    view.setText(value);
    // The size is in sp, so text follows the user's font scale, unlike the dp paddings around it.
    view.setTextSize(sp);
    view.setTextColor(col(context,colRes));
    view.setTypeface(face(weight));
    // No extra spacing, with a 1.1 line-height multiplier.
    view.setLineSpacing(0,1.1f);
    return view;
  }
  /** Headline used by screen and section titles. */
  public static TextView title(Context context,CharSequence value){
    // 24sp at weight 800; single line with an end ellipsis so a long title never wraps the header.
    TextView view=text(context,value,24,R.color.bn_text,800);
    view.setLetterSpacing(-.01f);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }
  public static TextView heading(Context context,CharSequence value){return text(context,value,18,R.color.bn_text,700);}
  public static TextView body(Context context,CharSequence value){return text(context,value,15,R.color.bn_text,400);}
  public static TextView small(Context context,CharSequence value){return text(context,value,13,R.color.bn_text_2,400);}
  /**
   * The 999dp radius clamps to a fully rounded pill; padding is 10dp across and 5dp top and
   * bottom.
   */
  public static TextView chip(Context context,CharSequence value){TextView view=text(context,value,12,R.color.bn_text_2,600);view.setBackground(round(col(context,R.color.bn_tint),dp(context,999),0,0));view.setPadding(dp(context,10),dp(context,5),dp(context,10),dp(context,5));return view;}
  /** Status pill: the chip's shape around an accessible status line. */
  public static TextView statusChip(Context context,CharSequence value){TextView view=chip(context,"");status(view,value,R.color.bn_text);return view;}
  /** One entry of a side rail: glyph and label, filled while selected. */
  public static LinearLayout navItem(Context context,String emoji,String label,boolean selected,View.OnClickListener click){
    // row() gives a horizontal, vertically centered layout; the 48dp minimum keeps a standard
    // touch target.
    LinearLayout view=row(context);
    view.setMinimumHeight(dp(context,48));view.setPadding(dp(context,12),0,dp(context,12),0);
    // An unselected item has a transparent fill but still gets the ripple.
    view.setBackground(ripple(context,round(selected?col(context,R.color.bn_tint):0,dp(context,14),0,0)));
    view.setSelected(selected);view.setClickable(true);view.setFocusable(true);view.setOnClickListener(click);
    view.addView(text(context,emoji,18,R.color.bn_text,400));
    // Selection changes both color and weight (700 against 500), so it is not signaled by color
    // alone.
    TextView name=text(context,label,15,selected?R.color.bn_text:R.color.bn_text_2,selected?700:500);
    name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(dp(context,12),0,0,0);
    // weight() lets the label take the remaining width and ellipsize instead of pushing past the
    // row.
    view.addView(name,weight());
    // The description is the label alone, so the glyph is not read aloud.
    view.setContentDescription(label);
    return view;
  }
  /** Tab strip: the selected tab is bold over a banana bar; tapping another calls changed with its index. */
  public static LinearLayout tabs(Context context,String[] labels,int selected,IntConsumer changed){
    LinearLayout view=row(context);
    for(int i=0;i<labels.length;i++){
      // index is a per-iteration copy of i for the lambda; on is fixed at build time, so the strip
      // never restyles itself after a tap.
      boolean on=i==selected;int index=i;
      TextView tab=text(context,labels[i],15,on?R.color.bn_text:R.color.bn_text_2,on?800:600);
      tab.setGravity(Gravity.CENTER);tab.setSingleLine(true);tab.setEllipsize(TextUtils.TruncateAt.END);
      tab.setMinHeight(dp(context,48));tab.setPadding(dp(context,8),0,dp(context,8),0);
      // A one-layer LayerDrawable lets the indicator's gravity, height and insets be set;
      // unselected tabs get a transparent bar of the same shape.
      LayerDrawable under=new LayerDrawable(new Drawable[]{round(on?col(context,R.color.bn_banana):0,dp(context,2),0,0)});
      // The bar is bottom-aligned, stretched horizontally, 3dp tall and inset 12dp on each side.
      under.setLayerGravity(0,Gravity.BOTTOM|Gravity.FILL_HORIZONTAL);under.setLayerHeight(0,dp(context,3));
      under.setLayerInsetLeft(0,dp(context,12));under.setLayerInsetRight(0,dp(context,12));
      // The ripple is the background and the bar the foreground, so the bar stays drawn over the
      // press feedback.
      tab.setBackground(ripple(context,round(0,dp(context,12),0,0)));tab.setForeground(under);
      tab.setSelected(on);tab.setClickable(true);tab.setFocusable(true);
      // Tapping the tab already selected is ignored; any other reports its index, e.g. the third
      // label passes 2.
      tab.setOnClickListener(v->{if(index!=selected)changed.accept(index);});
      // Zero width with weight 1 splits the row equally among all tabs.
      view.addView(tab,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    }
    return view;
  }
  /**
   * Draws a thin rounded vertical bar in place of the character it spans, sized from the paint's
   * text size so it scales with the surrounding font.
   */
  private static final class Bar extends ReplacementSpan{
    /**
     * Reserves the bar width plus 0.9 of the text size; at a 36px text size that is 3 + 32.4,
     * rounded to 35px. fm is left untouched, so line height comes from the real text.
     */
    @Override public int getSize(Paint paint,CharSequence text,int start,int end,Paint.FontMetricsInt fm){return Math.round(width(paint)+paint.getTextSize()*.9f);}
    /** Small secondary-color pill separating dense context chips. */
    @Override public void draw(Canvas canvas,CharSequence text,int start,int end,float x,int top,int y,int bottom,Paint paint){
      // The bar is 0.7 of the text size tall and starts 0.45 of it after x; at 36px it is 25.2px
      // tall after a 16.2px lead gap, leaving about 15.8px after it.
      float w=width(paint),h=paint.getTextSize()*.7f,gap=paint.getTextSize()*.45f;
      Paint.FontMetrics metrics=paint.getFontMetrics();
      // Centers on the midpoint of ascent and descent around baseline y, so the bar sits on the
      // middle of the glyphs rather than the middle of the line box.
      float center=y+(metrics.ascent+metrics.descent)/2f;
      int color=paint.getColor();
      Paint.Style style=paint.getStyle();
      // Keeps the paint's RGB and scales its alpha to 35%, e.g. an opaque alpha of 255 becomes 89.
      paint.setColor((Math.round(Color.alpha(color)*.35f)<<24)|(color&0x00FFFFFF));
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRoundRect(x+gap,center-h/2f,x+gap+w,center+h/2f,w/2f,w/2f,paint);
      // The paint is shared with the rest of the line's text, so its color and style are restored
      // after drawing.
      paint.setColor(color);
      paint.setStyle(style);
    }
    /**
     * One twelfth of the text size, never below 1px.
     */
    private static float width(Paint paint){return Math.max(1f,paint.getTextSize()/12f);} 
  }
  /**
   * Joins the non-empty values with a single space carrying a Bar span; null or empty entries are
   * skipped without leaving a separator, e.g. ("A", null, "B") gives "A B" with one bar. No values
   * gives an empty builder.
   */
  public static CharSequence joined(CharSequence... values){
    SpannableStringBuilder output=new SpannableStringBuilder();
    for(int i=0;i<values.length;i++){
      if(values[i]==null||values[i].length()==0)continue;
      // A separator is added only once something has been written, so there is never a leading or
      // doubled bar; the span covers exactly the inserted space.
      if(output.length()>0){int p=output.length();output.append(' ');output.setSpan(new Bar(),p,p+1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);}
      output.append(values[i]);
    }
    return output;
  }
  /** Group label shared by dense tools/settings sheets. */
  public static TextView section(Context context,CharSequence value){TextView view=text(context,value,12,R.color.bn_text_2,700);view.setAllCaps(true);view.setLetterSpacing(.08f);view.setPadding(dp(context,4),0,0,0);view.setAccessibilityHeading(true);return view;}
  /** Accessible state label with a neutral dot; color is never the only signal. */
  public static TextView status(Context context,CharSequence value,int colRes){TextView view=text(context,"",13,colRes,600);status(view,value,colRes);return view;}
  /** Replace status without clearing the accessibility live-region contract. */
  public static void status(TextView view,CharSequence value,int colRes){
    // The dot prefix marks the line as a state even without color, while the content description
    // keeps only the value so the dot is not spoken.
    view.setText(TextUtils.concat("●  ",value));
    view.setContentDescription(value);
    // A polite live region makes screen readers announce later text changes without interrupting;
    // it is reapplied on each update.
    view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // The color is resolved from the view's own context, so this overload needs no Context
    // argument.
    view.setTextColor(col(view.getContext(),colRes));
  }
  /** Collapsible, selectable technical output with a copy control. */
  public static final class Details extends LinearLayout{
    /**
     * All three children are created in the constructor and stay in this order: toggle, text,
     * copy.
     */
    public final Button toggle; public final TextView text; public final Button copy;
    public Details(Context context){
      super(context);
      setOrientation(VERTICAL);
      // The toggle flips visibility through open(), which also relabels the toggle itself.
      toggle=button(context,"Details",Kind.QUIET,v->open(!isOpen()));
      toggle.setPadding(dp(context,4),0,dp(context,4),0);
      addView(toggle,wrap());
      // Selectable so the user can copy part of the text; hidden until opened.
      text=small(context,"");text.setTextIsSelectable(true);text.setVisibility(GONE);
      addView(text,fill());
      copy=button(context,"Copy details",Kind.QUIET,v->{
        ClipboardManager clipboard=context.getSystemService(ClipboardManager.class);
        // Copies the full current text; with no clipboard service nothing is copied, yet the toast
        // still appears.
        if(clipboard!=null)clipboard.setPrimaryClip(ClipData.newPlainText("Peanuts Native details",text.getText()));
        Toast.makeText(context,"Details copied",Toast.LENGTH_SHORT).show();
      });
      copy.setPadding(dp(context,4),0,dp(context,4),0);copy.setVisibility(GONE);
      addView(copy,wrap());
      // Applies the collapsed state and its labels, so each new panel starts closed.
      open(false);
    }
    /** Whether technical detail rows are currently visible. */
    public boolean isOpen(){return text.getVisibility()==VISIBLE;}
    /** Show/hide rows and the copy affordance together. */
    public void open(boolean value){text.setVisibility(value?VISIBLE:GONE);copy.setVisibility(value?VISIBLE:GONE);toggle.setText(value?"Hide details":"Details");toggle.setContentDescription((value?"Hide":"Show")+" details");}
    /**
     * Fills the text and shows the whole panel, or hides the panel for null or empty input.
     */
    public Details set(CharSequence value){
      boolean empty=value==null||value.length()==0;
      // Empty input leaves the previous text in place while hiding the panel; an unchanged value
      // is not set again, so an open panel keeps any selection the user made.
      if(!empty&&!value.toString().contentEquals(text.getText()))text.setText(value);
      // Hides the container, not the text row, so the open or closed state survives being hidden
      // and shown again.
      setVisibility(empty?GONE:VISIBLE);
      return this;
    }
  }
  /**
   * Returns the new panel already filled, or already GONE when value is null or empty.
   */
  public static Details details(Context context,CharSequence value){return new Details(context).set(value);}
  /** Shared plain-language operation explanation with optional technical details. */
  public static AlertDialog.Builder explain(Activity activity,CharSequence title,CharSequence summary,CharSequence details){
    LinearLayout body=new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.addView(body(activity,summary));
    // add() applies the 8dp top margin because the summary is already a child; null or empty
    // details add nothing.
    if(details!=null&&details.length()>0)add(body,details(activity,details),8);
    // Returns the builder unshown so callers can add buttons before showing it.
    return sheet(activity,title,body);
  }
  /** Accessible warning chip that opens an explanation dialog. */
  public static TextView warnChip(Activity activity,CharSequence label,CharSequence title,CharSequence message){
    // The "!  " prefix marks a warning in the text itself, so the warn tint is not the only
    // signal.
    TextView view=text(activity,"!  "+label,12,R.color.bn_text,600);
    view.setBackground(ripple(activity,round(col(activity,R.color.bn_warn_tint),dp(activity,999),0,0)));
    view.setPadding(dp(activity,10),dp(activity,5),dp(activity,12),dp(activity,5));
    view.setSingleLine(true);view.setEllipsize(TextUtils.TruncateAt.END);
    // The spoken label appends a hint that the chip opens more.
    view.setContentDescription(label+": tap for details");
    // setOnClickListener also makes the chip clickable; each tap builds and shows a new one-button
    // dialog.
    view.setOnClickListener(v->new AlertDialog.Builder(activity)
      .setTitle(title).setMessage(message).setPositiveButton("OK",null).show());
    return view;
  }
  /** Stable initial block that gives missing app icons an intentional identity. */
  public static TextView tile(Context context,String label,int dp){
    String clean=label==null?"":label.trim();
    // Takes the first code point, not the first char, so a character outside the basic plane is
    // not split; null or blank labels show "?", and "  apple " gives "A". Locale.ROOT keeps
    // uppercasing free of locale-specific rules.
    String initial=clean.isEmpty()?"?":clean.substring(0,clean.offsetByCodePoints(0,1)).toUpperCase(Locale.ROOT);
    // The text size is 40% of the tile side, read as sp: a 48dp tile gets 19.2sp.
    TextView view=text(context,initial,dp*.4f,R.color.bn_on_banana,800);
    view.setGravity(Gravity.CENTER);
    // Dropping font padding keeps the letter optically centered in the square.
    view.setIncludeFontPadding(false);
    view.setBackground(round(col(context,R.color.bn_banana),dp(context,16),0,0));
    // Decorative, so hidden from accessibility.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // A square of dp on each side, set as LinearLayout params.
    view.setLayoutParams(new LinearLayout.LayoutParams(dp(context,dp),dp(context,dp)));
    return view;
  }
  /** Replace a tile's fallback block with clipped adaptive artwork, or restore fallback colors. */
  public static void tileIcon(TextView view,Bitmap icon){
    Context context=view.getContext();
    // A null bitmap restores the initial's color and the 16dp block, undoing an earlier icon.
    if(icon==null){view.setTextColor(col(context,R.color.bn_on_banana));view.setBackground(round(col(context,R.color.bn_banana),dp(context,16),0,0));return;}
    view.setBackground(new BitmapDrawable(context.getResources(),icon));
    // The initial stays as text but fully transparent, so the view keeps its size and the letter
    // can return later.
    view.setTextColor(0x00000000);
    // The outline is computed from the view's current size on each query with the same 16dp radius
    // as the fallback block; clipToOutline then rounds the bitmap's corners.
    view.setOutlineProvider(new ViewOutlineProvider(){@Override public void getOutline(View target,Outline outline){outline.setRoundRect(0,0,target.getWidth(),target.getHeight(),dp(context,16));}});
    view.setClipToOutline(true);
  }
  /**
   * A vertical column with 20dp corners, a 1dp stroke and 18dp padding on every side.
   */
  public static LinearLayout card(Context context){LinearLayout view=new LinearLayout(context);view.setOrientation(LinearLayout.VERTICAL);view.setBackground(round(col(context,R.color.bn_card),dp(context,20),col(context,R.color.bn_card_stroke),dp(context,1)));int p=dp(context,18);view.setPadding(p,p,p,p);return view;}
  /** Grouped panel for repeated rows; row controls provide their own touch feedback. */
  public static LinearLayout listCard(Context context){LinearLayout view=card(context);view.setPadding(dp(context,6),dp(context,6),dp(context,6),dp(context,6));return view;}
  /**
   * A nested panel without a stroke, filled from fillRes, with 16dp corners and 14dp padding.
   */
  public static LinearLayout inner(Context context,int fillRes){LinearLayout view=new LinearLayout(context);view.setOrientation(LinearLayout.VERTICAL);view.setBackground(round(col(context,fillRes),dp(context,16),0,0));int p=dp(context,14);view.setPadding(p,p,p,p);return view;}
  /**
   * Children are centered vertically, so mixed-height glyphs and text line up.
   */
  public static LinearLayout row(Context context){LinearLayout view=new LinearLayout(context);view.setOrientation(LinearLayout.HORIZONTAL);view.setGravity(Gravity.CENTER_VERTICAL);return view;}
  /**
   * Full width with wrapped height; the params add() uses by default.
   */
  public static LinearLayout.LayoutParams fill(){return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);}
  /** Centered-friendly layout params for icons and compact standalone controls. */
  public static LinearLayout.LayoutParams wrap(){return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);}
  /**
   * Zero width with weight 1 shares leftover space equally among weighted siblings.
   */
  public static LinearLayout.LayoutParams weight(){return new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);}
  /**
   * Shorthand for add() with full-width params.
   */
  public static <V extends View> V add(LinearLayout parent,V child,int topDp){return add(parent,child,topDp,fill());}
  /**
   * The top margin is set only when the parent already has children, so the first child sits flush
   * and each later one is spaced by topDp; the passed params object is modified. Returns the child
   * for chaining.
   */
  public static <V extends View> V add(LinearLayout parent,V child,int topDp,LinearLayout.LayoutParams params){if(parent.getChildCount()>0)params.topMargin=dp(parent.getContext(),topDp);parent.addView(child,params);return child;}
  /** Consumes positive slack; useful in non-scrolling hierarchical forms. */
  public static View spacer(Context context){View view=new View(context);view.setLayoutParams(new LinearLayout.LayoutParams(0,1,1));return view;}
  /**
   * A 1dp full-width line in the card stroke color.
   */
  public static View divider(Context context){View view=new View(context);view.setBackgroundColor(col(context,R.color.bn_card_stroke));view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(context,1)));return view;}

  /**
   * Create an insets-aware scrolling page. System bar and cutout insets are applied
   * per side, and the content is centered up to the preferred width.
   */
  public static LinearLayout page(Activity activity,FrameLayout root,int preferredDp){
    // Receive raw insets, apply only the safe padding, and paint the top
    // inset zone with a scrim so content never scrolls visibly behind it.
    activity.getWindow().setDecorFitsSystemWindows(false);
    // Overlay drawn across the top inset so scrolled content passes under a nearly opaque band.
    View systemAreaScrim=new View(activity);
    // Keeps bn_bg's RGB with alpha 0xEE.
    systemAreaScrim.setBackgroundColor(0xEE000000|(col(activity,R.color.bn_bg)&0x00FFFFFF));
    ScrollView scroll=new ScrollView(activity);
    // Fill viewport stretches short pages to the full height, so a spacer can push content down.
    scroll.setFillViewport(true);
    // Without clipping, content scrolls through the inset padding instead of being cut off at it.
    scroll.setClipToPadding(false);
    // Scrollbars are drawn over the padding at the edge rather than inside it.
    scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    LinearLayout content=new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(content,new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(scroll,new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    // Added after the scroll view so it draws above it; its height starts at 0 and is set from the
    // top inset.
    root.addView(systemAreaScrim,new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,0));
    // Runs on every insets dispatch, such as after rotation, and recomputes padding from scratch
    // each time.
    scroll.setOnApplyWindowInsetsListener((view,insets)->{
      // Combines system bars and display cutout, so each side takes whichever inset is larger.
      Insets ime=insets.getInsets(WindowInsets.Type.systemBars()
        |WindowInsets.Type.displayCutout());
      // Uses the display width in pixels, not the view's measured width.
      int width=activity.getResources().getDisplayMetrics().widthPixels;
      // Screens narrower than 360dp get a 16dp minimum side margin, others 20dp.
      boolean compact=activity.getResources().getConfiguration().screenWidthDp<360;
      int minimum=dp(activity,compact?16f:20f),available=width-ime.left-ime.right;
      // The side margin centers a column of preferredDp, never below the minimum. At 1080px,
      // density 2.625 and 600dp, (1080-1575)/2 is negative, so side is the 53px minimum; at 2560px
      // and density 2 it is (2560-1200)/2 = 680px.
      int side=Math.max(minimum,(available-dp(activity,preferredDp))/2);
      // Each inset is added outside the side margin; the top adds 8dp and the bottom 24dp beyond
      // the bars.
      view.setPadding(ime.left+side,ime.top+dp(activity,8),side+ime.right,ime.bottom+dp(activity,24));
      // The scrim's height tracks the top inset; requestLayout applies the changed params.
      systemAreaScrim.getLayoutParams().height=ime.top;
      systemAreaScrim.requestLayout();
      // Insets are returned unconsumed, so other listeners in the tree still receive them.
      return insets;
    });
    // Requests a new dispatch so the listener runs for the newly added views even if insets were
    // already delivered.
    root.requestApplyInsets();
    return content;
  }
  /** Back + title header with balanced trailing-action slot. */
  public static LinearLayout header(Context context,View back,CharSequence value,View trailing){return header(context,back,value,null,trailing);}
  /** Back + title/source header with balanced trailing-action slot. */
  public static LinearLayout header(Context context,View back,CharSequence value,CharSequence source,View trailing){LinearLayout view=row(context);view.setMinimumHeight(dp(context,56));if(back!=null)view.addView(back);TextView titleText=title(context,value);titleText.setAccessibilityHeading(true);int start=dp(context,back!=null?14:4);if(source==null){titleText.setPadding(start,0,dp(context,8),0);view.addView(titleText,weight());}else{LinearLayout titles=new LinearLayout(context);titles.setOrientation(LinearLayout.VERTICAL);titles.setPadding(start,0,dp(context,8),0);titles.addView(titleText);TextView sourceText=text(context,source,11,R.color.bn_accent,600);sourceText.setSingleLine(true);sourceText.setEllipsize(TextUtils.TruncateAt.END);sourceText.setTextIsSelectable(true);titles.addView(sourceText);view.addView(titles,weight());}if(trailing!=null)view.addView(trailing);return view;}
  /**
   * A tonal 44dp icon button whose accessible label is "Back".
   */
  public static ImageView back(Context context,View.OnClickListener click){return iconButton(context,R.drawable.ic_back,"Back",Kind.TONAL,click);}
  /**
   * Visual role of a control: PRIMARY and DANGER get filled colors, TONAL a tint, SOFT only an
   * outline, QUIET nothing but the ripple.
   */
  public enum Kind{PRIMARY,TONAL,SOFT,DANGER,QUIET}
  /**
   * Picks fill and stroke from the kind and wraps them in ripple(); SOFT is the only kind with a
   * stroke, 1.5dp wide.
   */
  private static void style(Context context,View view,Kind kind,float radiusDp){int fill,stroke=0;
    switch(kind){case PRIMARY:fill=col(context,R.color.bn_banana);break;case TONAL:fill=col(context,R.color.bn_tint);break;case SOFT:fill=0;stroke=col(context,R.color.bn_card_stroke);break;case DANGER:fill=col(context,R.color.bn_danger_tint);break;default:fill=0;}
    view.setBackground(ripple(context,round(fill,dp(context,radiusDp),stroke,stroke==0?0:dp(context,1.5f))));
  }
  /**
   * Text and icon color per kind; TONAL and SOFT fall through to the plain text color.
   */
  private static int textColor(Kind kind){return kind==Kind.PRIMARY?R.color.bn_on_banana:kind==Kind.DANGER?R.color.bn_danger:kind==Kind.QUIET?R.color.bn_accent:R.color.bn_text;}
  /**
   * Disabling dims the button to 42% opacity, since the custom background has no disabled state.
   * Clearing the state list animator removes press elevation, and both the TextView and View
   * minimums are set so the 64 by 48dp floor holds. QUIET gets 12dp side padding, others 18dp;
   * PRIMARY text is weight 700, the rest 600.
   */
  public static Button button(Context context,CharSequence value,Kind kind,View.OnClickListener click){Button button=new Button(context){@Override public void setEnabled(boolean enabled){super.setEnabled(enabled);setAlpha(enabled?1f:.42f);}};button.setText(value);button.setAllCaps(false);button.setTextSize(15);button.setTypeface(face(kind==Kind.PRIMARY?700:600));button.setLetterSpacing(0);button.setStateListAnimator(null);button.setMinWidth(dp(context,64));button.setMinimumWidth(dp(context,64));button.setMinHeight(dp(context,48));button.setMinimumHeight(dp(context,48));int padX=dp(context,kind==Kind.QUIET?12:18);button.setPadding(padX,0,padX,0);button.setSingleLine(true);button.setEllipsize(TextUtils.TruncateAt.END);button.setGravity(Gravity.CENTER);button.setIncludeFontPadding(false);button.setTextColor(col(context,textColor(kind)));style(context,button,kind,14);button.setOnClickListener(click);return button;}
  /** Full-width action capsule built from a clickable LinearLayout. */
  public static final class Action extends LinearLayout{
    /**
     * Fixed at construction; kind is kept so setIcon tints new glyphs with the same color.
     */
    public final ImageView icon;public final TextView label;public final Kind kind;
    public Action(Context context,int iconRes,CharSequence value,Kind actionKind,View.OnClickListener click){
      // 56dp tall with 20dp side padding and a 16dp radius, larger than the 14dp used by button().
      super(context);kind=actionKind;setOrientation(HORIZONTAL);setGravity(Gravity.CENTER);setMinimumHeight(dp(context,56));setPadding(dp(context,20),0,dp(context,20),0);style(context,this,actionKind,16);setClickable(true);setFocusable(true);
      // The 22dp icon is decorative; the capsule's content description carries the meaning.
      icon=new ImageView(context);icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);addView(icon,new LinearLayout.LayoutParams(dp(context,22),dp(context,22)));
      // 10dp gap between icon and label.
      label=text(context,value,17,textColor(actionKind),700);label.setSingleLine(true);label.setIncludeFontPadding(false);LinearLayout.LayoutParams labelParams=wrap();labelParams.leftMargin=dp(context,10);addView(label,labelParams);
      // setIcon runs after label and kind exist; an iconRes of 0 starts the capsule with no icon.
      setIcon(iconRes);setContentDescription(value);setOnClickListener(click);
    }
    /**
     * The same 42% dimming as button().
     */
    @Override public void setEnabled(boolean enabled){super.setEnabled(enabled);setAlpha(enabled?1f:.42f);}
    /**
     * Reports as a Button so accessibility services announce it as one.
     */
    @Override public CharSequence getAccessibilityClassName(){return Button.class.getName();}
    /**
     * Keeps the spoken description in step with the visible label.
     */
    public void setText(CharSequence value){label.setText(value);setContentDescription(value);}
    /** Change or remove the leading glyph while preserving ripple and hit target. */
    public void setIcon(int iconRes){icon.setImageDrawable(iconRes==0?null:icon(getContext(),iconRes,textColor(kind)));icon.setVisibility(iconRes==0?View.GONE:View.VISIBLE);}
  }
  /** Reusable full-width button with leading vector asset. */
  public static Action action(Context context,int iconRes,CharSequence value,Kind kind,View.OnClickListener click){return new Action(context,iconRes,value,kind,click);}
  /** Fixed-size ripple icon action for headers, rows, and compact controls. */
  public static ImageView iconButton(Context context,int drawable,String label,Kind kind,View.OnClickListener click){ImageView view=new ImageView(context);view.setImageDrawable(icon(context,drawable,R.color.bn_text));view.setScaleType(ImageView.ScaleType.CENTER);style(context,view,kind,14);view.setContentDescription(label);view.setClickable(true);view.setFocusable(true);view.setOnClickListener(click);view.setLayoutParams(new LinearLayout.LayoutParams(dp(context,44),dp(context,44)));return view;}
  /** Overflow action icon button. */
  public static ImageView more(Context context,String label,View.OnClickListener click){return iconButton(context,R.drawable.ic_more,label,Kind.QUIET,click);}
  /** Two equal flexible controls for confirm/cancel-like decisions. */
  public static LinearLayout pair(Context context,View start,View end){LinearLayout view=row(context);view.addView(start,weight());if(end!=null){LinearLayout.LayoutParams end_=weight();end_.leftMargin=dp(context,10);view.addView(end,end_);}return view;}
  /** Mascot mark on a circular background; the negative inset enlarges the artwork. */
  public static ImageView badge(Context context,int dp){
    ImageView view=new ImageView(context);
    // A negative inset fraction draws the artwork 16% beyond each edge, enlarging it inside the
    // circle.
    view.setImageDrawable(new InsetDrawable(context.getDrawable(R.drawable.ic_banana_happy),-.16f));
    GradientDrawable circle=new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    // A fixed color rather than a color resource.
    circle.setColor(0xFF1E5B3A);
    view.setBackground(circle);
    // FIT_CENTER scales the inset artwork to the square while keeping its aspect ratio.
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    view.setLayoutParams(new LinearLayout.LayoutParams(dp(context,dp),dp(context,dp)));
    // Decorative, so hidden from accessibility.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }
  /** Horizontal accent progress bar. */
  public static android.widget.ProgressBar progress(Context context){
    // The horizontal style comes from the framework attribute, giving a determinate bar.
    android.widget.ProgressBar view=new android.widget.ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
    view.setProgressTintList(ColorStateList.valueOf(col(context,R.color.bn_banana_deep)));
    view.setProgressBackgroundTintList(ColorStateList.valueOf(col(context,R.color.bn_card_stroke)));
    // Scaling draws the bar 1.6 times thicker without changing its measured height.
    view.setScaleY(1.6f);
    return view;
  }
  /** Tappable settings row with a leading glyph, a title and an optional value line. */
  public static final class Setting{
    /**
     * toggle stays null until toggle() is called; value is the second line of the text column.
     */
    public final LinearLayout view;public final TextView value;public Switch toggle;
    /** The leading glyph and the title line. */
    public final TextView tile,title;
    /**
     * copy is the vertical text column; top, the pill row, is created lazily.
     */
    private final LinearLayout copy;private LinearLayout top;
    /**
     * Each optional line is made on first use and appended to copy, so their order follows call
     * order, except note, which is inserted right after value.
     */
    private TextView note,status,badge,tag;
    /**
     * Both null until says(); the switch listener checks only saysOn.
     */
    private CharSequence saysOn,saysOff;
    public Setting(Context context,String initial,String title,View.OnClickListener click){
      view=row(context);
      int horizontal=dp(context,10);
      // 10dp on the start side, 12dp at the end and 8dp top and bottom.
      view.setPadding(horizontal,dp(context,8),dp(context,12),dp(context,8));
      view.setMinimumHeight(dp(context,60));
      // A transparent rounded shape, so only the press ripple shows.
      view.setBackground(ripple(context,round(0,dp(context,14),0,0)));
      view.setOnClickListener(click);
      // The glyph is an 18sp initial centered on a 40dp tinted square and hidden from
      // accessibility.
      tile=text(context,initial,18,R.color.bn_text,400);
      tile.setGravity(Gravity.CENTER);
      tile.setIncludeFontPadding(false);
      tile.setBackground(round(col(context,R.color.bn_tint),dp(context,12),0,0));
      tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      view.addView(tile,new LinearLayout.LayoutParams(dp(context,40),dp(context,40)));
      // 14dp before the text and 8dp after it, ahead of any trailing controls.
      copy=new LinearLayout(context);copy.setOrientation(LinearLayout.VERTICAL);copy.setPadding(dp(context,14),0,dp(context,8),0);
      this.title=text(context,title,16,R.color.bn_text,600);this.title.setSingleLine(true);this.title.setEllipsize(TextUtils.TruncateAt.END);copy.addView(this.title);
      // The title and the value stay the text column's first two children, as the rows' readers expect.
      value=small(context,"");value.setMaxLines(2);value.setEllipsize(TextUtils.TruncateAt.END);value.setVisibility(View.GONE);copy.addView(value);
      // Weighted so the text column takes the width left by the glyph and trailing controls.
      view.addView(copy,weight());
    }
    /**
     * Appended at the row's end as a 20dp decorative arrow.
     */
    public Setting chevron(Context context){ImageView arrow=new ImageView(context);arrow.setImageDrawable(icon(context,R.drawable.ic_chevron,R.color.bn_text_2));arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);view.addView(arrow,new LinearLayout.LayoutParams(dp(context,20),dp(context,20)));return this;}
    /**
     * The switch is appended after any existing children, so calling chevron() before toggle()
     * puts both at the end in call order. A row that says() something rewrites its value line on
     * every change, programmatic ones included.
     */
    public Setting toggle(Context context,boolean checked,CompoundButton.OnCheckedChangeListener changed){toggle=new Switch(context);toggle.setChecked(checked);toggle.setOnCheckedChangeListener((button,on)->{if(saysOn!=null)value(on?saysOn:saysOff);if(changed!=null)changed.onCheckedChanged(button,on);});view.addView(toggle);return this;}
    /**
     * Null or empty hides the line; anything else shows it, up to two lines.
     */
    public Setting value(CharSequence text){value.setText(text);value.setVisibility(text==null||text.length()==0?View.GONE:View.VISIBLE);return this;}
    /** What the row's switch means on and off, shown as its value line. */
    public Setting says(String on,String off){saysOn=on;saysOff=off;return value(toggle!=null&&toggle.isChecked()?on:off);}
    /** A further explanation below the value; null or empty hides it. */
    public Setting note(CharSequence text){if(note==null){note=small(view.getContext(),"");note.setTextSize(12);copy.addView(note,1+copy.indexOfChild(value));}note.setText(text);note.setVisibility(text==null||text.length()==0?View.GONE:View.VISIBLE);return this;}
    /** A state line with a dot under the row's text; null hides it. */
    public Setting status(CharSequence text){if(status==null){status=text(view.getContext(),"",13,R.color.bn_accent,600);copy.addView(status);}if(text==null||text.length()==0)status.setVisibility(View.GONE);else{PUi.status(status,text,R.color.bn_accent);status.setVisibility(View.VISIBLE);}return this;}
    /** A warning pill after the title, such as "Experimental". */
    public Setting badge(String text){if(badge==null){badge=pill(view.getContext(),R.color.bn_warn_tint,R.color.bn_text);top().addView(badge);}badge.setText(text);badge.setVisibility(text==null||text.isEmpty()?View.GONE:View.VISIBLE);return this;}
    /** A state pill after the title; a highlighted one is filled banana. Null hides it. */
    public Setting tag(Context context,String text,boolean highlighted){if(tag==null){tag=pill(context,R.color.bn_tint,R.color.bn_text_2);top().addView(tag);}tag.setBackground(round(col(context,highlighted?R.color.bn_banana:R.color.bn_tint),dp(context,999),0,0));tag.setTextColor(col(context,highlighted?R.color.bn_on_banana:R.color.bn_text_2));tag.setText(text);tag.setVisibility(text==null||text.isEmpty()?View.GONE:View.VISIBLE);return this;}
    /** Indents the row under the one before it, with a smaller glyph. */
    public Setting sub(){Context context=view.getContext();view.setPaddingRelative(dp(context,34),view.getPaddingTop(),view.getPaddingEnd(),view.getPaddingBottom());view.setMinimumHeight(dp(context,52));tile.setLayoutParams(new LinearLayout.LayoutParams(dp(context,32),dp(context,32)));tile.setTextSize(15);return this;}
    /** The row of pills, made below the text on first use. */
    private LinearLayout top(){if(top==null){top=row(view.getContext());copy.addView(top);}return top;}
    /**
     * An 11sp bold pill with a 6dp start margin, so consecutive pills are spaced apart.
     */
    private static TextView pill(Context context,int fillRes,int textRes){TextView pill=text(context,"",11,textRes,700);pill.setSingleLine(true);pill.setBackground(round(col(context,fillRes),dp(context,999),0,0));pill.setPadding(dp(context,8),dp(context,2),dp(context,8),dp(context,2));LinearLayout.LayoutParams params=wrap();params.setMarginStart(dp(context,6));pill.setLayoutParams(params);return pill;}
  }

  /** Small segmented control for compact mutually exclusive choices. */
  public static final class Segmented extends LinearLayout{
    /**
     * items is indexed by label position; selected is what taps compare against.
     */
    private final TextView[] items;private int selected;
    public Segmented(Context context,String[] labels,int initial,IntConsumer changed){
      super(context);setOrientation(HORIZONTAL);
      setBackground(round(col(context,R.color.bn_tint),dp(context,14),col(context,R.color.bn_card_stroke),dp(context,1)));
      // The 3dp inset leaves the tinted track visible around the segments.
      int inset=dp(context,3);setPadding(inset,inset,inset,inset);items=new TextView[labels.length];
      for(int i=0;i<labels.length;i++){
        TextView item=text(context,labels[i],14,R.color.bn_text,700);
        item.setGravity(Gravity.CENTER);item.setSingleLine(true);item.setEllipsize(TextUtils.TruncateAt.END);
        item.setMinHeight(dp(context,40));item.setPadding(dp(context,10),0,dp(context,10),0);
        item.setClickable(true);item.setFocusable(true);int index=i;
        // Tapping the current choice does nothing; otherwise visuals update before changed runs,
        // so the callback sees the new state.
        item.setOnClickListener(v->{if(index==selected)return;select(index);changed.accept(index);});
        // Equal widths through zero width and weight 1.
        items[i]=item;addView(item,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
      }
      // Styles the initial choice without calling changed.
      select(initial);
    }
    /** Programmatic choices get the same ripple and state contract as taps. */
    public void select(int index){
      // An index outside 0 to length-1 is stored but styles every segment as unselected.
      selected=index;Context context=getContext();
      for(int i=0;i<items.length;i++){boolean on=i==index;
        // The chosen segment is a solid block without ripple, the others a transparent ripple
        // shape; the 11dp radius matches the track's 14dp corners less the 3dp inset.
        items[i].setBackground(on?round(col(context,R.color.bn_banana),dp(context,11),0,0):ripple(context,round(0,dp(context,11),0,0)));
        // setSelected exposes the choice as view state, not color alone.
        items[i].setTextColor(col(context,on?R.color.bn_on_banana:R.color.bn_text_2));items[i].setSelected(on);}
    }
  }
  /** Scrollable dialog body shared by long explanations and option pickers. */
  public static AlertDialog.Builder sheet(Activity activity,CharSequence title,View content){ScrollView scroll=new ScrollView(activity);scroll.setFillViewport(true);scroll.setClipToPadding(false);int margin=dp(activity,20);content.setPadding(margin,dp(activity,4),margin,dp(activity,8));scroll.addView(content);return new AlertDialog.Builder(activity).setTitle(title).setView(scroll);}
  /** Start focus on Cancel, then color the confirm button once buttons exist. */
  public static void confirmDanger(Activity activity,String title,CharSequence message,String label,Runnable delete){AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(label,(d,which)->delete.run()).setNegativeButton("Cancel",null).create();dialog.setOnShowListener(d->{Button positive=dialog.getButton(AlertDialog.BUTTON_POSITIVE);if(positive!=null)positive.setTextColor(col(activity,R.color.bn_danger));Button cancel=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);if(cancel!=null)cancel.requestFocus();});dialog.show();}
}
