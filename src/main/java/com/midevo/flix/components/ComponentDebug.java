package com.midevo.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.midevo.flix.debug.Logx;

/**
 * A class for rendering and debugging Flix {@link Component components}.
 */
public class ComponentDebug {
    static boolean sDebugRenderAllBorders = false;
    private static boolean sRenderName = false;
    private static final Paint sPaint = new Paint();
    private static boolean sRenderPivotPoint = false;

    static {
        sPaint.setTextSize(26);
        sPaint.setAntiAlias(true);
        // The initializer turns pivot rendering on, overriding the false in the field declaration.
        sRenderPivotPoint = true;
    }

    protected boolean mRenderBorders;
    protected boolean mRenderCullingArea;

    protected static void renderDebug(Component component, Canvas canvas) {
        renderBorders(component, canvas);
        if (sRenderName) {
            renderName(component, canvas);
        }
        if (sRenderPivotPoint) {
            renderPivotPoint(component, canvas);
        }
    }

    /**
     * Renders the components area, padding, inner margin and outline.
     */
    protected static void renderBorders(Component component, Canvas canvas) {
        final Component c = component;
        final float w = c.mWidth;
        final float h = c.mHeight;
        // Layers in draw order: a faint fill of the bounds, the padding band outside, the
        // inner-margin band inside, and an outline on top.
        renderFilledRect(canvas, 0, 0, w, h, 0x0FFF0000);
        renderFilledBorder(canvas, 0, 0, w, h, -c.mPadding.left, -c.mPadding.top, w
                + c.mPadding.right, h + c.mPadding.bottom, 0x7F0000FF);
        if (c.mInnerMargin != null) {
            renderFilledBorder(canvas, 0, 0, w, h, c.mInnerMargin.left, c.mInnerMargin.top, w
                    - c.mInnerMargin.right, h - c.mInnerMargin.bottom, 0x7F00FF00);
        }
        renderRect(canvas, 0, 0, w, h, 0, 0xAFFFFF00);
    }

    /**
     * Renders the components pivot point.
     */
    protected static void renderPivotPoint(Component component, Canvas canvas) {
        final Component c = component;
        // The arm length scales with canvas height: half a percent, so 10 px on a 2000 px canvas.
        int off = (int) (canvas.getHeight() * 0.005f);
        int thickness = 1;
        renderFilledRect(canvas, c.mPivotX * c.getWidth() - off, c.mPivotY * c.getHeight()
                - thickness, off + c.mPivotX * c.getWidth(), thickness + c.mPivotY * c.getHeight(),
                0xFFFF7FFF);
        renderFilledRect(canvas, c.mPivotX * c.getWidth() - thickness, c.mPivotY * c.getHeight()
                - off, c.mPivotX * c.getWidth() + thickness, off + c.mPivotY * c.getHeight(),
                0xFFFF7FFF);
    }

    /**
     * Renders the components name or the components short string.
     */
    protected static void renderName(Component component, Canvas canvas) {
        // The text is drawn one pixel below and right in black, then in the colour, giving a drop
        // shadow; y is one text line height so the top row stays visible.
        float y = sPaint.descent() - sPaint.ascent();
        sPaint.setColor(0xFF000000);
        String name;
        name = (component.getName() != null ? component.getName() : component.toShortString());
        canvas.drawText(name, 4, 1 + y, sPaint);
        sPaint.setColor(0xFF7FFF7F);
        canvas.drawText(name, 3, 0 + y, sPaint);
    }

    protected static void renderRect(Canvas canvas, float l, float t, float r, float b, int weight,
            int color) {
        Paint p = sPaint;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(weight);
        p.setColor(color);
        // Right and bottom are pulled in by one so the stroke stays inside a w by h area.
        canvas.drawRect(l, t, r - 1, b - 1, p);
    }

    protected static void renderFilledRect(Canvas canvas, float l, float t, float r, float b,
            int color) {
        Paint p = sPaint;
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        canvas.drawRect(l, t, r, b, p);
    }

    protected static void renderFilledBorder(Canvas canvas, float outerL, float outerT,
            float outerR, float outerB, float innerL, float innerT, float innerR, float innerB,
            int color) {
        Paint p = sPaint;
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        // Sorting each edge pair lets the band cover either direction: padding extends outward,
        // inner margin inward. Four rectangles form the frame without overlapping in the corners.
        float l = Math.min(outerL, innerL);
        float lo = Math.max(outerL, innerL);
        float t = Math.min(outerT, innerT);
        float to = Math.max(outerT, innerT);
        float r = Math.min(outerR, innerR);
        float ro = Math.max(outerR, innerR);
        float b = Math.min(outerB, innerB);
        float bo = Math.max(outerB, innerB);
        canvas.drawRect(l, t, lo, bo, p);
        canvas.drawRect(r, t, ro, bo, p);
        canvas.drawRect(lo, t, r, to, p);
        canvas.drawRect(lo, b, r, bo, p);
    }

    protected static void renderCullingArea(Component component, Canvas canvas) {
        final Component c = component;
        float l, t, r, b;
        if (c.mCullingArea != null) {
            l = c.mCullingArea.left;
            t = c.mCullingArea.top;
            r = c.mCullingArea.right;
            b = c.mCullingArea.bottom;
        } else {
            l = 0;
            t = 0;
            r = 0 + canvas.getWidth();
            b = 0 + canvas.getHeight();
        }
        // The culling area is in a different space from the component, so the canvas is moved back
        // by the drawn offset and restored at the end.
        canvas.translate(-c.getDrawnLeft(), -c.getDrawnTop());
        Paint p = sPaint;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x3FFF00FF);
        canvas.drawRect(l, t, r, b, sPaint);
        // A black border 8 px each way is drawn first, then a white one 2 px each way on top,
        // giving an outlined edge.
        int off = 1 + 7;
        p.setColor(0xFF000000);
        canvas.drawRect(l - off, t - off, r + off, t + off, sPaint);
        canvas.drawRect(l - off, b - off, r + off, b + off, sPaint);
        canvas.drawRect(l - off, t + off, l + off, b - off, sPaint);
        canvas.drawRect(r - off, t + off, r + off, b - off, sPaint);
        off = 2;
        p.setColor(0xFFFFFFFF);
        canvas.drawRect(l - off, t - off, r + off, t + off, sPaint);
        canvas.drawRect(l - off, b - off, r + off, b + off, sPaint);
        canvas.drawRect(l - off, t + off, l + off, b - off, sPaint);
        canvas.drawRect(r - off, t + off, r + off, b - off, sPaint);
        canvas.translate(c.getDrawnLeft(), c.getDrawnTop());
    }

    /**
     * Prints a hierarchical list of all visible, non-culled components in the tree.
     *
     * @param root the first component in the tree (usually a Scene).
     * @param longFormat prints the long string of each component.
     */
    public static void printTree(Component root, boolean longFormat) {
        printTree(root, false, false, longFormat, Integer.MAX_VALUE);
    }

    /**
     * Prints a hierarchical list of components in the tree.
     *
     * @param root the first component in the tree (usually a Scene).
     * @param includeInvisibleComponents also prints invisible components.
     * @param includeCulledComponents also prints culled components.
     * @param longFormat prints the long string of each component.
     * @param maxDepth the maximum depth of the tree.
     */
    public static void printTree(Component root, boolean includeInvisibleComponents,
            boolean includeCulledComponents, boolean longFormat, int maxDepth) {
        printTree(root, includeInvisibleComponents, includeCulledComponents, longFormat, maxDepth,
                null);
    }

    /**
     * Prints a hierarchical list of components in the tree.
     * @param root the first component in the tree (usually a Scene).
     * @param includeInvisibleComponents also prints invisible components.
     * @param includeCulledComponents also prints culled components.
     * @param longFormat prints the long string of each component.
     * @param maxDepth the maximum depth of the tree.
     * @param condition a debug condition to match the printed components against
     */
    public static void printTree(Component root, boolean includeInvisibleComponents,
            boolean includeCulledComponents, boolean longFormat, int maxDepth,
            DebugCondition condition) {
        StringBuilder buf = new StringBuilder();
        Logx.Short.i("Printing scene tree:");
        int c = countTree(root, includeInvisibleComponents, includeCulledComponents, longFormat,
                maxDepth, 0, condition, 0, buf);
        Logx.Short.i("");
        Logx.Short.i("Component count: " + c);
    }

    private static int countTree(Component root, boolean includeInvisibleComponents,
                                    boolean includeCulledComponents, boolean longFormat,
                                    int maxDepth, int depth, DebugCondition condition,
                                    int count, StringBuilder buf) {
        // Components failing the condition are not printed, but their children are still visited
        // and counted.
        if (buf != null && (condition == null || condition.evaluate(root))) {
            buf.setLength(0);
            for (int i = 0; i < depth; i++) {
                buf.append("  ");
            }
            buf.append(longFormat ? root.toLongString() : root);
            Logx.Short.i(buf.toString());
        }
        // Children below maxDepth are not visited or counted; printTree with a depth of
        // Integer.MAX_VALUE means no limit.
        if (depth < maxDepth) {
            final int length = root.getNbrChildren();
            for (int i = 0; i < length; i++) {
                final Component child = root.getChild(i);
                if ((includeInvisibleComponents || child.isVisible())
                        && (includeCulledComponents || !child.isCulled())) {
                    count = countTree(child, includeInvisibleComponents, includeCulledComponents,
                            longFormat, maxDepth, depth + 1, condition, count, buf);
                }
            }
        }
        // Every visited component adds one, including the root, so the result is the number of
        // components visited.
        return count + 1;
    }

    public interface DebugCondition {
        boolean evaluate(Component c);
    }

}
