package com.midevo.flix.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.BoringLayout;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.midevo.flix.debug.FlixUsageWarnings;

import java.lang.reflect.Field;

/**
 * A {@link TextComponent} that paints Strings. A label will automatically have
 * its size set to the text's dimensions.
 */
public class Label extends Component implements Component.TextComponent {

    /**
     * Reflected handle to the private line count of StaticLayout, looked up once and shared by all
     * labels. It stays null if the lookup fails, and line limiting is then skipped.
     */
    private static Field sFieldLineCount;

    protected CharSequence mText;
    // Cached metrics to avoid recalculation of text widths. Used only if mTextLayout is not used.
    protected float mAscent;
    protected float mDescent;

    /**
     * Number of leading chars that fit in mMaxWidth for simple text. -1 means the whole text fits,
     * 0 means nothing fits and nothing is drawn.
     */
    protected int mNbrCharsToDraw;
    protected int mMaxWidth;
    protected int mTextColor;

    protected boolean mAutoRefreshLayout;
    /**
     * Reset to -1 on every refreshLayout so any value derived from the previous layout is
     * recomputed.
     */
    protected float mTopline;
    protected Layout mTextLayout;

    // Some parameters for the layout
    protected int mMaxLines;
    protected Layout.Alignment mLayoutAlignment;
    protected float mLayoutLineSpacingMultiply;
    protected float mLayoutLineSpacingAdd;

    // Shadow
    protected RectF mShadowPadding; // left, top, right, bottom

    // EdgeFade
    protected boolean mEdgeFade;

    // Performance enhancement:
    protected BoringLayout.Metrics mSavedLayoutMetrics;
    /**
     * Fade shader for clipped single-line text. It is non-null only while the text is clipped and
     * edge fade is on.
     */
    protected LinearGradient mLinearGradient;
    /**
     * When false, String text is measured and drawn directly with the paint. When true, a Layout
     * is built instead. Any non-String text or a max line count other than 1 turns it on, and it
     * is never turned back off automatically.
     */
    protected boolean mLayoutedTextEnabled;

    /**
     * Creates a label with empty text.
     * 
     * @param scene The scene this component is associated with.
     */
    public Label(Scene scene) {
        this(scene, null);
    }

    /**
     * Creates a label.
     * 
     * @param scene The scene the component is associated with.
     * @param text The text to paint.
     */
    public Label(Scene scene, CharSequence text) {
        this(scene, text, true);
    }

    /**
     * Creates a label.
     * 
     * @param scene The scene the component is associated with.
     * @param text The text to paint.
     * @param autoRefreshLayout Whether to refresh the layout of the text at creation time and whenever
     *            the text, style or layout parameters change.
     */
    public Label(Scene scene, CharSequence text, boolean autoRefreshLayout) {
        super(scene);
        init(scene, text, autoRefreshLayout);
    }

    /**
     * Order matters here. The paint must exist before the template copies into it, and the
     * defaults below run while auto refresh is still off, so the layout is computed once at the
     * end instead of once per setter.
     */
    private void init(Scene scene, CharSequence text, boolean autoRefreshLayout) {
        // mPaint is used by everything below, so it has to be created first.
        prepareForDrawing();

        // Load default and override with arguments
        Label template = getDefaultTemplate(scene);
        if (template != null) {
            mPaint.setTypeface(template.mPaint.getTypeface());
            mPaint.setTextSize(template.mPaint.getTextSize());
            mPaint.setColor(template.mPaint.getColor());
            mPaint.setSubpixelText(template.mPaint.isSubpixelText());
            mPaint.setTextScaleX(template.mPaint.getTextScaleX());
        }

        Typeface typeFace = Label.getDefaultTypeface(scene);
        if (typeFace != null) {
            mPaint.setTypeface(typeFace);
        }

        // The setters below override the template's text size and color, so the template only
        // decides typeface, subpixel and scale-x.
        setText(text);
        setTextSizeSp(14);
        setTextColor(Color.WHITE);
        setTextMaxLines(1);
        setTextEdgeFade(true);
        setLayoutAlignment(Layout.Alignment.ALIGN_NORMAL);
        setLayoutLineSpacing(1.0f, 0.0f);

        if (autoRefreshLayout) {
            // Turning auto refresh on from off triggers the first refreshLayout.
            setAutoRefreshLayout(true);
        }
    }

    /**
     * Sets whether the label's size is updated every time the style, text or other related properties change.
     * <p>
     * Automatic refreshing is enabled by default. However, when a series of changes is
     * requested it is better to disable automatic refresh layout,
     * and then do a manual {@link #refreshLayout} call. Every call method that alters the text, the
     * style or the layout parameters triggers a layout and a size re-evaluation when the automatic
     * refresh layout is enabled.
     * <p>
     * Note that when automatic refresh layout is disabled, no layout process happens
     * when changing the parameters. The re-calculation of the layout takes place only when
     * {@link #refreshLayout} is called.
     * 
     * @param enabled Whether to enable or disable automatic refresh layout.
     */
    public void setAutoRefreshLayout(boolean enabled) {
        // A pending refresh runs only on the off-to-on transition, so settings changed while auto
        // refresh was off take effect at that moment.
        if (enabled && !mAutoRefreshLayout) {
            refreshLayout();
        }
        mAutoRefreshLayout = enabled;
    }

    /**
     * Sets the text.
     * 
     * @param text The text that is to be displayed.
     */
    public void setText(CharSequence text) {
        // Null and empty text are both stored as "". Any old layout is dropped so that an empty
        // label draws nothing.
        if (text == null || text.length() == 0) {
            mText = "";
            mTextLayout = null;
            mSavedLayoutMetrics = null;
            autoRefreshLayout();
        } else if (!text.equals(mText)) {
            mText = text;
            // Spannables and other CharSequences cannot go through the String-only simple path,
            // which casts mText to String.
            if (!(text instanceof String)) {
                setLayoutedTextEnabled(true);
            }
            autoRefreshLayout();
        }
    }

    /**
     * Sets this component's text from a resource.
     *
     * @param res Resources used to load the text.
     * @param resId identifier for a string resource.
     *
     * @see #setText(CharSequence)
     */
    public void setText(Resources res, int resId) {
        setText(res.getString(resId));
    }

    /** Gets the text. */
    @Override
    public CharSequence getText() {
        return mText;
    }

    /** Sets the size of the text. */
    public void setTextSize(float size) {
        if (size != mPaint.getTextSize()) {
            mPaint.setTextSize(size);
            autoRefreshLayout();
        }
    }

    /**
     * Sets the scaled pixel size of the text. Useful if you want to use
     * units independent from the density.
     * 
     * @param size The scaled pixel size.
     */
    public void setTextSizeSp(float size) {
        // Without a scene context the value is taken as raw pixels. For example, 14 sp at density
        // scale 2.0 becomes 28 px, but with no context it stays 14 px.
        if (mScene != null && mScene.getContext() != null) {
            DisplayMetrics metrics = mScene.getContext().getResources().getDisplayMetrics();
            setTextSize(TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics));
        } else {
            setTextSize(size);
        }
    }

    /**
     * Sets the text size to a dimension from resources.
     * <p>
     * If a resource exists with the dimension qualifier <code>"sp"</code>
     * (for example <code>"14sp"</code>) this method is preferable to
     * {@link #setTextSize(float)}, as it takes the density of the screen into
     * account.
     * 
     * @param resId Resource id of a dimension for the size of the text.
     * @throws NotFoundException Thrown if the dimension cannot be found.
     * @see #setTextSize(float)
     * @see android.content.res.Resources#getDimension(int)
     */
    public void setTextSizeDimen(int resId) {
        Resources resources = mScene.getContext().getResources();
        setTextSize(resources.getDimension(resId));
    }

    /** Gets the size of the text. */
    public float getTextSize() {
        return mPaint.getTextSize();
    }

    /** Sets the color of the text. */
    public void setTextColor(int argb) {
        mTextColor = argb;
        mPaint.setColor(argb);
        autoRefreshLayout();
    }

    /** Gets the color of the text. */
    public int getTextColor() {
        return mTextColor;
    }

    /**
     * Sets the maximum width of the text. Assigning 0 removes the default size settings.
     *
     * @param width The maximum width of the text.
     */
    public void setTextMaxWidth(float width) {
        // Rounded up, so 120.2 becomes 121. Any value of 0 or below means no limit.
        int newMaxWidth = (int) Math.ceil(width);
        if (newMaxWidth != mMaxWidth) {
            mMaxWidth = newMaxWidth;
            autoRefreshLayout();
        }
    }

    /**
     * Sets the maximum number of lines for the text. Assigning zero lines stands for unlimited
     * lines.
     * 
     * @param lines The maximum number of lines.
     * 
     * @see #setTextMaxLinesUnlimited()
     */
    public void setTextMaxLines(int lines) {
        // Negative values are clamped to 0, which means unlimited.
        if (lines < 0) {
            lines = 0;
        }
        if (lines != mMaxLines) {
            mMaxLines = lines;
            // Multi-line text needs a Layout. Going back to 1 line leaves layouted mode on.
            if (lines != 1) {
                setLayoutedTextEnabled(true);
            }
            autoRefreshLayout();
        }
    }

    /**
     * Sets the maximum number of lines for the text to unlimited.
     * 
     * @see #setTextMaxLines(int)
     */
    public void setTextMaxLinesUnlimited() {
        setTextMaxLines(0);
    }

    /**
     * Sets if the text can be drawn through a {@link Layout}. Layouted text is measured and drawn
     * using a {@link Layout} instead of drawing the String directly.
     * 
     * @param isEnabled true to enable layouted text, else false
     * @see StaticLayout
     * @see Layout
     */
    public void setLayoutedTextEnabled(boolean isEnabled) {
        mLayoutedTextEnabled = isEnabled;
        // Dropping the cached layout makes sure onDraw falls back to direct drawing rather than
        // reusing a stale Layout.
        if (!isEnabled) {
            mTextLayout = null;
            mSavedLayoutMetrics = null;
        }
    }

    /**
     * Sets the alignment of the layout's text.
     * 
     * @param alignment The alignment. Must be one of <code><b><a
     *            href="http://developer.android.com/reference/android/text/Layout.Alignment.html#ALIGN_NORMAL">ALIGN_NORMAL</a></b></code>
     *            ,<code><b><a
     *            href="http://developer.android.com/reference/android/text/Layout.Alignment.html#ALIGN_OPPOSITE">ALIGN_OPPOSITE</a></b></code>
     *            , or <code><b><a
     *            href="http://developer.android.com/reference/android/text/Layout.Alignment.html#ALIGN_CENTER">ALIGN_CENTER</a></b></code>
     * 
     * @see android.text.Layout.Alignment
     */
    public void setLayoutAlignment(Layout.Alignment alignment) {
        mLayoutAlignment = alignment;
        autoRefreshLayout();
    }

    /**
     * Sets the parameters of the line spacing of the layouted text.
     * 
     * @param mult The line spacing multiplier. The default value is <code>1.0</code>.
     * @param add The line spacing extra space value. The default value is <code>0.0</code>.
     * 
     * @see #setTextMaxLines(int)
     */
    public void setLayoutLineSpacing(float mult, float add) {
        mLayoutLineSpacingMultiply = mult;
        mLayoutLineSpacingAdd = add;
        autoRefreshLayout();
    }

    /**
     * Adds a shadow to the text for creating a drop shadow effect.
     * <p>
     * This will require some canvas redraws by the underlying graphics library and therefore
     * is not a drawing optimal effect.
     * 
     * @param radius the radius of the shadow blur effect
     * @param dx The distance in pixels in the horizontal direction to position the shadow.
     * A positive value moves the shadow to the right.
     * @param dy The distance in pixels in the vertical direction to position the shadow.
     * A positive value moves the shadow down.
     * @param alpha (Should be from 0 to 1) The alpha value of the shadow
     * @param argb The color of the shadow
     */
    public void setTextShadow(float radius, float dx, float dy, float alpha, int argb) {
        // Alpha in the range 0..1 is scaled to 0..255 and replaces the color's own alpha. For
        // example, 0.5 becomes 128, so the color becomes 0x80 followed by the RGB bytes.
        alpha = Math.round(0xFF * alpha);
        mPaint.setShadowLayer(radius, dx, dy, (((int) alpha) << 24) | (0x00FFFFFF & argb));
        if (mShadowPadding == null) {
            mShadowPadding = new RectF();
        }
        // Padding on each side is half the blur radius, shifted by the shadow offset
        float shadowSize = radius * 0.5f;
        // The offset grows the padding on one side and shrinks it on the other, never below 0. For
        // example, radius 4 and dx 3 give a shadow size of 2, a left padding of 0 and a right
        // padding of 5.
        float prL = (shadowSize - dx > 0) ? shadowSize - dx : 0;
        float prT = (shadowSize - dy > 0) ? shadowSize - dy : 0;
        float prR = (shadowSize + dx > 0) ? shadowSize + dx : 0;
        float prB = (shadowSize + dy > 0) ? shadowSize + dy : 0;
        mShadowPadding.set(prL, prT, prR, prB);
        autoRefreshLayout();
    }

    /**
     * Whether the text should fade to transparent at the ends of the component.
     * 
     * @param enabled Whether to use an edge fade effect.
     * 
     * @see #setTextMaxWidth(float)
     */
    public void setTextEdgeFade(boolean enabled) {
        mEdgeFade = enabled;
        autoRefreshLayout();
    }

    /** Refreshes the layout(height/width) if {@link #setAutoRefreshLayout} is true. */
    protected void autoRefreshLayout() {
        if (mAutoRefreshLayout) {
            refreshLayout();
        }
    }

    /** Refreshes the layout. This updates the width and height of this component. */
    public void refreshLayout() {
        // Reset the cross-calculations
        mTopline = -1;
        if (mLayoutedTextEnabled) {
            refreshLayoutedText();
        } else {
            refreshSimpleText();
        }
    }

    /** Refreshes the simple text. This updates the size and the metrics of the text. */
    protected void refreshSimpleText() {
        // Updates the metrics
        mAscent = -mPaint.ascent();
        mDescent = mPaint.descent();
        // Starts as "whole text fits" and is lowered only when breakText stops early.
        mNbrCharsToDraw = -1;

        float width = mMaxWidth;
        if (mMaxWidth > 0) {
            // The cast is valid only because non-String text always switches to layouted mode.
            int breakNum = mPaint.breakText((String) mText, true, mMaxWidth, null);
            if (breakNum < mText.length()) {
                // Means there is not enough space to fit the text
                mNbrCharsToDraw = breakNum;
                mPaint.setColor(mTextColor);
                if (mEdgeFade) {
                    // Set paint color otherwise the gradient end blends with black
                    mPaint.setColor(Color.WHITE);
                    if (isRtl(mText)) {
                        // RTL text is clipped on the left, so the fade runs over one text size
                        // width at the left edge. LTR text fades over the last text size width
                        // before mMaxWidth.
                        mLinearGradient = new LinearGradient(0, 0, getTextSize(), 0, mTextColor & 0x00FFFFFF, mTextColor,
                                Shader.TileMode.CLAMP);
                    } else {
                        mLinearGradient = new LinearGradient(mMaxWidth - getTextSize(), 0, mMaxWidth, 0,
                                mTextColor, mTextColor & 0x00FFFFFF, Shader.TileMode.CLAMP);
                    }
                }
            }
        }

        if (mNbrCharsToDraw == -1) {
            // Number of all chars
            width = mPaint.measureText((String) mText);
            // Clears a fade left over from an earlier clipped layout and restores the real text
            // color that was replaced by white.
            if (mLinearGradient != null) {
                mLinearGradient = null;
                mPaint.setColor(mTextColor);
            }
        }

        if (mShadowPadding != null) {
            mAscent += mShadowPadding.top;
            mDescent += mShadowPadding.bottom;
            // Shadow padding is added to the size so the blur is not cut off at the component's
            // bounds.
            width += mShadowPadding.width();
        }
        setSize(width, mAscent + mDescent);
    }

    /** Refreshes the layouted text. This updates the size and the metrics of the text. */
    protected void refreshLayoutedText() {
        int maxWidth;
        boolean isClipped = false;
        // 3 different code paths for this method. Differ in the following order:
        // Spannable text,
        // BoringLayouts,
        // StaticLayouts
        int metricWidth = (int) Math.ceil(Layout.getDesiredWidth(mText, (TextPaint) mPaint));

        // A single line is laid out at its full natural width and is clipped by the component
        // size, not wrapped.
        if (mMaxLines == 1) {
            maxWidth = metricWidth;
        } else {
            if (mMaxWidth <= 0) { // Unlimited width
                maxWidth = metricWidth;
            } else {
                maxWidth = mMaxWidth;
            }
        }

        if (mText.length() == 0) {
            setSize(0, mPaint.descent() - mPaint.ascent());
        } else if (mText instanceof Spannable) {
            // DynamicLayout follows later span edits. The override caps the reported line count so
            // that only mMaxLines lines are drawn. The height still covers every line.
            mTextLayout = new DynamicLayout(mText, (TextPaint) mPaint, maxWidth, mLayoutAlignment,
                    mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, false) {
                // Limits the number of drawn lines to the label's max lines
                @Override
                public int getLineCount() {
                    return mMaxLines > 0 ? Math.min(mMaxLines, super.getLineCount()) : super.getLineCount();
                }

            };
            float width = metricWidth;
            if (mMaxWidth > 0 && metricWidth > mMaxWidth) {
                width = mMaxWidth;
                isClipped = true;
            }

            setSize(width, mTextLayout.getHeight());
        } else {
            // Create the desired layout
            if (mSavedLayoutMetrics != null) {
                // The saved metrics are reused as the output object of isBoring, so they are
                // zeroed first and no stale values leak in.
                mSavedLayoutMetrics.top = 0;
                mSavedLayoutMetrics.ascent = 0;
                mSavedLayoutMetrics.descent = 0;
                mSavedLayoutMetrics.bottom = 0;
            }
            BoringLayout.Metrics boring = BoringLayout.isBoring(mText, (TextPaint) mPaint, mSavedLayoutMetrics);
            // Multi-line text goes to StaticLayout only when it cannot be laid out as one boring
            // line within mMaxWidth.
            if (mMaxLines != 1 && (boring == null || boring.width > mMaxWidth)) {
                // If maxLine is 1 this results automatically in a BoringLayout, so skip here
                final Layout.Alignment biDiAlignment = getBiDiAlignment(getScene().getContext(), mLayoutAlignment, mText);
                final StaticLayout staticLayout = new StaticLayout(mText, (TextPaint) mPaint, maxWidth,
                        biDiAlignment, mLayoutLineSpacingMultiply,
                        mLayoutLineSpacingAdd, false);

                // Get the desired width
                float desiredWidth = 0f;
                // First pass: find the widest of the visible lines. The layout is then rebuilt at
                // that width, so the component is no wider than its text.
                int nrOfLines = staticLayout.getLineCount();
                if (mMaxLines > 0 && mMaxLines < nrOfLines) {
                    nrOfLines = mMaxLines;
                }
                for (int i = 0; i < nrOfLines; ++i) {
                    final float lineMax = staticLayout.getLineMax(i);
                    if (lineMax > desiredWidth) {
                        desiredWidth = lineMax;
                    }
                }
                desiredWidth = (float) Math.ceil(desiredWidth);
                mTextLayout = new StaticLayout(mText, (TextPaint) mPaint, (int) desiredWidth, biDiAlignment,
                        mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, false);
                if (mMaxLines > 0) {
                    // Truncates the reported line count so that the layout height and drawing stop
                    // at mMaxLines.
                    setStaticLayoutMaxLines((StaticLayout) mTextLayout, mMaxLines);
                }
                setSize(desiredWidth, mTextLayout.getHeight());
            } else {
                // The result is kept for the next isBoring call. A null result clears the cache.
                mSavedLayoutMetrics = boring;
                if (boring == null) {
                    // Boring results in null when the text is not representable by a
                    // single Layout-line. In this case we need the metric parameters
                    // only in the layout creation
                    BoringLayout.Metrics workingMetrics = new BoringLayout.Metrics();
                    workingMetrics.width = metricWidth;
                    workingMetrics.ascent = (int) Math.ceil(mPaint.ascent());
                    workingMetrics.descent = (int) Math.ceil(mPaint.descent());
                    boring = workingMetrics;
                }
                // Use BoringLayout, it is faster and is better to use when the text fits into one line
                if (mTextLayout instanceof BoringLayout) {
                    mTextLayout = ((BoringLayout) mTextLayout).replaceOrMake(mText, (TextPaint) mPaint, maxWidth,
                            Layout.Alignment.ALIGN_NORMAL,
                            mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, boring, false);
                } else {
                    mTextLayout = BoringLayout.make(mText, (TextPaint) mPaint, maxWidth,
                            Layout.Alignment.ALIGN_NORMAL,
                            mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, boring, false);
                }

                float width = boring.width;
                if (mMaxWidth > 0 && boring.width > mMaxWidth) {
                    width = mMaxWidth;
                    isClipped = true;
                }
                setSize(width, mTextLayout.getHeight());
            }
        }

        // Processing the edge fade
        if (mEdgeFade && isClipped) {
            // EdgeFade works only for one line text, and that is why there is no check for mMaxLines == 1
            int textColor = getTextColor();
            if (isRtl(mText)) {
                mLinearGradient = new LinearGradient(0, 0, getTextSize(), 0, textColor & 0x00FFFFFF, textColor,
                        Shader.TileMode.CLAMP);
            } else {
                mLinearGradient = new LinearGradient(mMaxWidth - getTextSize(), 0, mMaxWidth, 0, textColor,
                        textColor & 0x00FFFFFF, Shader.TileMode.CLAMP);
            }
            // The gradient is built from the text size and mMaxWidth; this branch clears
            // mTextLayout when the text is empty.
            if (mText.length() == 0) {
                mTextLayout = null;
            }
        } else {
            mLinearGradient = null;
        }
    }

    /**
     * Set the max line count for the StaticLayout.
     */
    private static void setStaticLayoutMaxLines(StaticLayout textLayout, int maxLines) {
        // The lookup happens once and the result is cached. If the field does not exist on this
        // platform version, a warning is logged and the layout keeps its full line count.
        if (sFieldLineCount == null) {
            try {
                sFieldLineCount = android.text.StaticLayout.class.getDeclaredField("mLineCount");
                sFieldLineCount.setAccessible(true);
            } catch (NoSuchFieldException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            }
        }
        if (sFieldLineCount != null) {
            try {
                // Only ever lowers the count; it never raises it above the real number of lines.
                sFieldLineCount.setInt(textLayout, Math.min(textLayout.getLineCount(), maxLines));
            } catch (IllegalArgumentException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            } catch (IllegalAccessException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            }
        }
    }

    @Override
    public void prepareForDrawing() {
        if (mPaint == null) {
            // The flags need API 11 or higher; older versions get a TextPaint with default flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setPaint(new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG));
            } else {
                setPaint(new TextPaint());
            }
        }
    }

    /**
     * On API level 17 or higher, inverts the given {@code layoutAlignment} if the layout direction of the
     * configuration and the text direction are not consistent.
     */
    private static Layout.Alignment getBiDiAlignment(Context context, Layout.Alignment layoutAlignment, CharSequence text) {
        Layout.Alignment biDiAlignment = layoutAlignment;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            boolean isLayoutDirectionRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            boolean isTextDirectionRtl = isRtl(text);

            // Alignment is swapped only when the UI direction and the text direction differ.
            // ALIGN_CENTER is left unchanged.
            if (isLayoutDirectionRtl != isTextDirectionRtl) {
                if (layoutAlignment == Layout.Alignment.ALIGN_NORMAL) {
                    biDiAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                } else if (layoutAlignment == Layout.Alignment.ALIGN_OPPOSITE) {
                    biDiAlignment = Layout.Alignment.ALIGN_NORMAL;
                }
            }
        }

        return biDiAlignment;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mText.length() == 0) {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
            return;
        }

        if (mTextLayout != null) {
            // The fade shader is applied only to BoringLayout, which is always single line. It is
            // swapped in and then restored so the paint's own shader is kept.
            if (mEdgeFade && mTextLayout instanceof BoringLayout) {
                // EdgeFade works only for one line text, and that is why there is no check for mMaxLines == 1
                Shader shader = mPaint.getShader();
                // If the text is not clipped, mLinearGradient is null and the layout draws without
                // a fade.
                mPaint.setShader(mLinearGradient);
                // draw layout
                mTextLayout.draw(canvas);
                mPaint.setShader(shader);
            } else {
                mTextLayout.draw(canvas);
            }
        } else {
            // Assumed that the text is a String because the mNbrCharsToDraw is
            // initialized only in that case
            if (mNbrCharsToDraw < 0) {
                canvas.drawText((String) mText, 0, mAscent, mPaint);
            } else if (mNbrCharsToDraw > 0) {
                if (mEdgeFade) {
                    Shader shader = mPaint.getShader();
                    mPaint.setShader(mLinearGradient);
                    // One extra char beyond the fitting ones is drawn so that it shows partly
                    // faded at the edge.
                    canvas.drawText(mText, 0, mNbrCharsToDraw + 1, 0, mAscent, mPaint);
                    mPaint.setShader(shader);
                } else {
                    canvas.drawText(mText, 0, mNbrCharsToDraw, 0, mAscent, mPaint);
                }
            }
            // else if mNbrCharsToDraw == 0 do draw nothing
        }
    }

    @Override
    public String toShortString() {
        return super.toShortString() + ": " + mText;
    }

    /**
     * Returns whether the first strongly directional character of the text is right-to-left.
     *
     * @param chars the text in the layout
     * @return true if the first strongly directional character is right-to-left
     * @see Character#getDirectionality(char) for explanations
     */
    protected static boolean isRtl(CharSequence chars) {
        int index, size;
        boolean rtl = false;

        size = chars.length();
        // Scans until the first strong character. Text that is empty or has no strong character
        // counts as LTR.
        for (index = 0; index < size; index++) {
            switch (Character.getDirectionality(chars.charAt(index))) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    break;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    rtl = true;
                    break;
                default:
                    // Not a strong direction, keep looking
                    continue;
            }
            // The first strongly directional character decides
            break;
        }
        return rtl;
    }

    /** Gets the default {@link Label} used as a 'template' when initializing labels. */
    public static Label getDefaultTemplate(Scene scene) {
        // Reads the template from a scene property. The value must be a Label or null, or the cast
        // throws.
        return (Label) scene.getProperty("flix.components.Label#DefaultTemplate");
    }

    /** Gets the default {@link Typeface} used when initializing labels. */
    public static Typeface getDefaultTypeface(Scene scene) {
        // Reads the default typeface from a scene property. It is applied after the template's
        // typeface, so it takes precedence over it.
        return (Typeface) scene.getProperty("flix.components.Label#DefaultTypeFace");
    }
}
