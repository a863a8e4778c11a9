/*
 * Draws a nine-patch border with four edge handles over a page item and lets the user drag the
 * handles to resize the item in grid cells. attachTo reads the item's resize info and grid
 * location, sizes and places the frame, and adds a touch delegate to the desktop container so
 * touches there reach the frame; detach and exit undo this. A handle drag goes through
 * DraggableArea to onDragged, which calls moveFrame to shift one edge in pixels, then rounds the
 * edges to cell lines and reports any change through changeFrameSize to the listener. onTouchEvent
 * reads and clears the press, release and handle flags the handles set: on press the unused
 * handles fade out, on release they fade back in and animateFrame snaps the edges to cell lines,
 * and an event with no handle touch exits the frame.
 */
package com.midevo.home.desktop;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentListeners;
import com.midevo.flix.components.Group;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.TouchArea;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.util.Animation;
import com.midevo.grid.Grid;
import com.midevo.grid.GridRect;
import com.midevo.home.R;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageView;

import java.util.ArrayList;

/**
 * A drag frame with resize handles.
 */
public class ResizableFrame extends Component implements Scene.Touchable {

    /**
     * Item being resized, or null while detached; it is passed to every listener callback.
     */
    private PageItemView mPageItemView;

    /**
     * Copied from the item in attachTo; onSizeChanged uses it to inset and offset the border and
     * handles inside the frame.
     */
    private final Rect mDefaultPadding = new Rect();

    /**
     * Handles pressed during the current gesture; animateUnusedHandles fades every other handle,
     * and the list is cleared on release.
     */
    private final ArrayList<ResizeHandle> mActiveHandles;
    private final Group mHandles;
    private final ResizeHandle mHandleLeft;
    private final ResizeHandle mHandleTop;
    private final ResizeHandle mHandleRight;
    private final ResizeHandle mHandleBottom;

    private final NinePatchImage mBorder;

    /**
     * Set by ResizeHandle.onTouch and cleared by onTouchEvent; mHandleTouched decides whether the
     * event hit a handle or should exit the frame.
     */
    private boolean mWasPressed;
    private boolean mWasReleased;
    private boolean mHandleTouched;

    private Grid mGrid;
    /**
     * Current cell rectangle, rewritten by changeFrameSize during drags; getCellBounds hands out
     * copies.
     */
    private final GridRect mCellBounds;
    /**
     * mCellBounds grown by one column and one row, set by updateAllowedCellBounds; animateFrame
     * clamps snapped edges to it.
     */
    private final GridRect mAllowedCellBounds;
    /**
     * Frame edges in pixels from the grid origin; moveFrame changes them, and onDragged and
     * animateFrame round them to cell lines.
     */
    private float mFrameLeft;
    private float mFrameTop;
    private float mFrameRight;
    private float mFrameBottom;

    /**
     * minSpanX and minSpanY set the minimum size in moveFrame; the mode bits choose which handles
     * are shown.
     */
    private PageItemView.ResizeInfo mResizeInfo;

    private ResizableFrameListener mListener;

    /**
     * Added to the desktop container in attachTo and removed in detach; it forwards its touch and
     * hover events to this frame.
     */
    private final TouchDelegate mTouchDelegate;

    public ResizableFrame(Scene scene, Grid grid) {
        super(scene);
        mGrid = grid;
        mCellBounds = new GridRect();
        mAllowedCellBounds = new GridRect();
        setPivotPoint(0, 0);

        mBorder = new NinePatchImage(scene, R.drawable.widget_resize_frame);
        addChild(mBorder);

        mActiveHandles = new ArrayList<ResizeHandle>();
        mHandles = new Group(scene);
        addChild(mHandles);

        // Left and top handles pivot at 0.67 across their edge, right and bottom at 0.33, so the
        // pivot fractions mirror each other on opposite sides.
        final float handleCenterAdj = 0.66999996f;
        final float handleEdgeAdj = 0.33f;

        // Edges: 0 = left, 1 = top, 2 = right, 3 = bottom
        mHandleLeft = new ResizeHandle(scene, 0);
        mHandleLeft.setPivotPoint(handleCenterAdj, 0.5f);
        mHandles.addChild(mHandleLeft);
        mHandleTop = new ResizeHandle(scene, 1);
        mHandleTop.setPivotPoint(0.5f, handleCenterAdj);
        mHandles.addChild(mHandleTop);
        mHandleRight = new ResizeHandle(scene, 2);
        mHandleRight.setPivotPoint(handleEdgeAdj, 0.5f);
        mHandles.addChild(mHandleRight);
        mHandleBottom = new ResizeHandle(scene, 3);
        mHandleBottom.setPivotPoint(0.5f, handleEdgeAdj);
        mHandles.addChild(mHandleBottom);

        // Only the first image decodes the resource; the other three reuse its bitmap. All four
        // share the name "HandleImage" so attachTo and animateUnusedHandles can find them with
        // findByName.
        Image handleImage = new Image(scene, R.drawable.widget_resize_handle);
        handleImage.setName("HandleImage");
        mHandleLeft.addChild(handleImage);

        Image handleImageTop = new Image(scene, handleImage.getBitmap());
        handleImageTop.setName("HandleImage");
        mHandleTop.addChild(handleImageTop);

        Image handleImageRight = new Image(scene, handleImageTop.getBitmap());
        handleImageRight.setName("HandleImage");
        mHandleRight.addChild(handleImageRight);

        Image handleImageBottom = new Image(scene, handleImageRight.getBitmap());
        handleImageBottom.setName("HandleImage");
        mHandleBottom.addChild(handleImageBottom);

        // Recomputes the border and handle layout whenever the frame's size changes, including the
        // setSize calls in attachTo and moveFrame.
        getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                // Handle thickness is 15% of the scene's average size.
                final float handleSize = getScene().getAverageSize() * 0.15f;
                final NinePatchImage border = mBorder;

                // Example: padding left 10 and right 4 on a 100-wide frame gives boundsOffsetX 3
                // and boundsWidth 86. Math.abs keeps the size non-negative when the padding is
                // larger than the frame.
                final float boundsOffsetX = (mDefaultPadding.left - mDefaultPadding.right) * 0.5f;
                final float boundsOffsetY = (mDefaultPadding.top - mDefaultPadding.bottom) * 0.5f;
                final float boundsWidth = Math.abs(width - mDefaultPadding.left
                        - mDefaultPadding.right);
                final float boundsHeight = Math.abs(height - mDefaultPadding.top
                        - mDefaultPadding.bottom);

                border.setPosition(boundsOffsetX, boundsOffsetY);
                border.setContentSize(boundsWidth, boundsHeight);

                // Each handle is one handle thickness longer than the border content; with a pivot
                // of 0.5 along the edge, it reaches half a thickness past each corner.
                final float contentWidth = border.getWidth(2);
                final float contentHeight = border.getHeight(2);

                final float leftEdgeX = border.getPointX(0.0f, 2);
                final float centerX = border.getPointX(0.5f, 2);
                final float rightEdgeX = border.getPointX(1.0f, 2);
                final float topEdgeY = border.getPointY(0.0f, 2);
                final float centerY = border.getPointY(0.5f, 2);
                final float bottomEdgeY = border.getPointY(1.0f, 2);

                // Place each handle along its side of the border
                mHandleLeft.setPosition(leftEdgeX + boundsOffsetX, centerY + boundsOffsetY);
                mHandleLeft.setSize(handleSize, contentHeight + handleSize);
                mHandleTop.setPosition(centerX + boundsOffsetX, topEdgeY + boundsOffsetY);
                mHandleTop.setSize(contentWidth + handleSize, handleSize);
                mHandleRight.setPosition(rightEdgeX + boundsOffsetX, centerY + boundsOffsetY);
                mHandleRight.setSize(handleSize, contentHeight + handleSize);
                mHandleBottom.setPosition(centerX + boundsOffsetX, bottomEdgeY + boundsOffsetY);
                mHandleBottom.setSize(contentWidth + handleSize, handleSize);
            }
        });

        mTouchDelegate = new TouchDelegate(scene);
        setVisible(false);
    }

    /**
     * Detaching first drops a frame whose pixel edges were computed from the old grid's cell size.
     */
    public void updateConfiguration(Grid grid) {
        detach();
        mGrid = grid;
    }

    /**
     * Example: bounds at col 2, row 1, spanning 3 by 2 give allowed bounds at col 2, row 1,
     * spanning 4 by 3. attachTo calls this; after changeFrameSize the allowed bounds still reflect
     * the old cell bounds until it is called again.
     */
    public void updateAllowedCellBounds() {
        mAllowedCellBounds.set(mCellBounds);
        mAllowedCellBounds.colSpan++;
        mAllowedCellBounds.rowSpan++;
    }

    /**
     * A copy, so callers cannot change the frame's internal bounds.
     */
    public GridRect getCellBounds() {
        return new GridRect(mCellBounds);
    }

    /**
     * Returns false and leaves the frame unchanged when the resize info is invalid. Otherwise it
     * detaches any earlier item first, so only one item and one touch delegate are attached at a
     * time.
     */
    public boolean attachTo(PageItemView pageItemView, PageView pageView) {
        final PageItemView.ResizeInfo resizeInfo = pageItemView.getResizeInfo();
        if (!isResizeInfoValid(resizeInfo, pageItemView)) {
            return false;
        }
        detach();
        mResizeInfo = resizeInfo;
        pageView.addChild(this);

        Component containerView = getScene().findById(R.id.desktop_container_3D);
        containerView.addChild(mTouchDelegate);

        mPageItemView = pageItemView;
        mDefaultPadding.set(pageItemView.getDefaultPadding());

        // Restores full opacity, since a previous gesture may have left handle images faded to 0
        // by animateUnusedHandles.
        for (int i = 0; i < mHandles.getNbrChildren(); i++) {
            Component parent = mHandles.getChild(i);
            Component child = parent.findByName("HandleImage");
            child.setAlpha(1.0f);
        }

        setVisible(true);

        // Example: col 1 spanning 2 columns with 80-pixel cells gives mFrameLeft 80 and
        // mFrameRight 240, so the frame is 160 wide.
        final GridRect cellBounds = mPageItemView.getItem().getLocation().grid;
        mFrameLeft = cellBounds.col * mGrid.getCellWidth();
        mFrameTop = cellBounds.row * mGrid.getCellHeight();
        mFrameRight = (cellBounds.col + cellBounds.colSpan) * mGrid.getCellWidth();
        mFrameBottom = (cellBounds.row + cellBounds.rowSpan) * mGrid.getCellHeight();
        setSize(mFrameRight - mFrameLeft, mFrameBottom - mFrameTop);
        setPosition(pageItemView.getX(), pageItemView.getY());

        // Resize mode bits: 1 = horizontal, 2 = vertical
        mHandleLeft.setVisible((mResizeInfo.mode & 1) != 0);
        mHandleTop.setVisible((mResizeInfo.mode & 2) != 0);
        mHandleRight.setVisible((mResizeInfo.mode & 1) != 0);
        mHandleBottom.setVisible((mResizeInfo.mode & 2) != 0);

        mCellBounds.set(cellBounds);
        updateAllowedCellBounds();

        return true;
    }

    /**
     * Can be called when nothing is attached: visibility and the item are cleared only if an item
     * was set, but the frame and delegate are always removed from the scene.
     */
    public void detach() {
        if (mPageItemView != null) {
            setVisible(false);
            mPageItemView = null;
        }
        removeFromScene();
        mTouchDelegate.removeFromScene();
    }

    /**
     * Modifies the caller's resize info: each minimum span is lowered to the item's current span,
     * so an item already smaller than its minimum keeps its size. It is valid only if an enabled
     * axis has a minimum span below the grid's count. Example: mode 1, minSpanX 4, colSpan 2 and 4
     * columns give minSpanX 2, which is below 4, so it returns true; mode 2 with minSpanY and row
     * count both 4 returns false.
     */
    private boolean isResizeInfoValid(PageItemView.ResizeInfo resizeInfo, PageItemView pageItemView) {
        if (resizeInfo == null) {
            return false;
        }
        final GridRect cellBounds = pageItemView.getItem().getLocation().grid;
        resizeInfo.minSpanX = Math.min(resizeInfo.minSpanX, cellBounds.colSpan);
        resizeInfo.minSpanY = Math.min(resizeInfo.minSpanY, cellBounds.rowSpan);

        final boolean canResizeHorizontally =
                (resizeInfo.mode & 1) != 0;
        final boolean canResizeVertically =
                (resizeInfo.mode & 2) != 0;
        final boolean canResizeToMinX =
                canResizeHorizontally && resizeInfo.minSpanX < mGrid.getNumCols();
        final boolean canResizeToMinY =
                canResizeVertically && resizeInfo.minSpanY < mGrid.getNumRows();

        return canResizeToMinX || canResizeToMinY;
    }

    public void setListener(ResizableFrameListener listener) {
        mListener = listener;
    }

    /**
     * Takes inclusive cell indices: left 1 and right 3 give colSpan 3. The listener receives the
     * internal mCellBounds, not a copy.
     */
    protected void changeFrameSize(int left, int top, int right, int bottom) {
        mCellBounds.col = left;
        mCellBounds.row = top;
        mCellBounds.colSpan = right - left + 1;
        mCellBounds.rowSpan = bottom - top + 1;

        if (mListener != null) {
            mListener
            .onResizableFrameCellBoundsChanged(this, mPageItemView, mCellBounds);
        }
    }

    /**
     * detach clears mPageItemView, so the item is kept beforehand and passed to
     * onResizableFrameExited.
     */
    protected void exit() {
        // Kept before detach nulls mPageItemView, so the listener still gets the item.
        final PageItemView pageItemView = mPageItemView;
        detach();
        if (mListener != null) {
            mListener.onResizableFrameExited(this, pageItemView);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press fades the unused handles. A release fades them back in, snaps the frame to
        // cells, and only then clears the active list, because animateUnusedHandles needs it.
        if (mWasPressed) {
            mWasPressed = false;
            animateUnusedHandles(false);
            if (mListener != null) {
                mListener.onResizableFramePressed(this, mPageItemView);
            }
        } else if (mWasReleased) {
            mWasReleased = false;
            animateUnusedHandles(true);
            animateFrame();
            mActiveHandles.clear();
            if (mListener != null) {
                mListener.onResizableFrameReleased(this, mPageItemView);
            }
        }
        // Any event with no handle touch since the last call exits the frame and returns false.
        if (mHandleTouched) {
            mHandleTouched = false;
        } else {
            exit();
            return false;
        }
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }

    /**
     * Gives the frame the container's events, so touches outside the handles still reach
     * onTouchEvent and can exit the frame.
     */
    public class TouchDelegate extends Component implements Scene.Touchable {

        public TouchDelegate(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return getScene().dispatchTouchEventTo(ResizableFrame.this, event);
        }

        @Override
        public boolean onHoverEvent(MotionEvent event) {
            return getScene().dispatchHoverEventTo(ResizableFrame.this, event);
        }

    }

    /**
     * Does nothing while no handle is active. Otherwise it fades each inactive handle's image over
     * 200 ms: from 0 to 1 when show is true, from 1 to 0 otherwise.
     */
    private void animateUnusedHandles(boolean show) {
        if (!mActiveHandles.isEmpty()) {
            final int nbrHandles = mHandles.getNbrChildren();
            for (int i = 0; i < nbrHandles; i++) {
                final Component handle = mHandles.getChild(i);
                if (!mActiveHandles.contains(handle)) {
                    final Component handleImage = handle.findByName("HandleImage");
                    if (show) {
                        getScene().addTask(new ComponentAnimation(handleImage, 200).setAlpha(0, 1));
                    } else {
                        getScene().addTask(new ComponentAnimation(handleImage, 200).setAlpha(1, 0));
                    }
                }
            }
        }
    }

    /**
     * Over 200 ms, moves each edge to its nearest cell line. onStart computes every edge's
     * distance once, and onUpdate feeds each nonzero distance, scaled by the step's delta, through
     * moveFrame, so the size and grid clamps still apply.
     */
    private void animateFrame() {
        Animation anim = new Animation(200) {
            private float mDiffLeft;
            private float mDiffTop;
            private float mDiffRight;
            private float mDiffBottom;

            @Override
            public void onStart() {
                final float cellWidth = mGrid.getCellWidth();
                final float cellHeight = mGrid.getCellHeight();
                final int minLeft = mAllowedCellBounds.col;
                final int minTop = mAllowedCellBounds.row;
                final int maxRight = mAllowedCellBounds.col + mAllowedCellBounds.colSpan - 1;
                final int maxBottom = mAllowedCellBounds.row + mAllowedCellBounds.rowSpan - 1;

                // Example: mFrameLeft 130 with 80-pixel cells rounds 1.625 to col 2, a target of
                // 160, so mDiffLeft is 30. The left and top edges are never snapped below the
                // allowed col and row.
                int col = Math.round(mFrameLeft / cellWidth);
                if (col < minLeft) {
                    col = minLeft;
                }
                mDiffLeft = col * cellWidth - mFrameLeft;

                int row = Math.round(mFrameTop / cellHeight);
                if (row < minTop) {
                    row = minTop;
                }
                mDiffTop = row * cellHeight - mFrameTop;

                // The right and bottom edges are clamped from above. Example: allowed col 1 with
                // colSpan 3 gives maxRight 3, so a right edge at 290 with 80-pixel cells rounds to
                // 4, is clamped to 3, and targets 240.
                col = Math.round(mFrameRight / cellWidth);
                if (col > maxRight) {
                    col = maxRight;
                }
                mDiffRight = col * cellWidth - mFrameRight;

                row = Math.round(mFrameBottom / cellHeight);
                if (row > maxBottom) {
                    row = maxBottom;
                }
                mDiffBottom = row * cellHeight - mFrameBottom;
            }

            @Override
            public void onUpdate(float value, float delta) {
                if (mDiffLeft != 0) {
                    moveFrame(0, mDiffLeft * delta);
                }
                if (mDiffTop != 0) {
                    moveFrame(1, mDiffTop * delta);
                }
                if (mDiffRight != 0) {
                    moveFrame(2, mDiffRight * delta);
                }
                if (mDiffBottom != 0) {
                    moveFrame(3, mDiffBottom * delta);
                }
            }
        };
        anim.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
        getScene().addTask(anim);
    }

    /**
     * Edges are 0 left, 1 top, 2 right, 3 bottom; a positive delta moves an edge right or down, so
     * it shrinks the frame from the left or top and grows it from the right or bottom. Only one
     * clamp applies per call: the minimum-size check, and only when that passes, the grid-boundary
     * check. Any other edge value throws.
     */
    private void moveFrame(int edge, float dragDelta) {
        final float width = getWidth();
        final float height = getHeight();
        final float cellWidth = mGrid.getCellWidth();
        final float cellHeight = mGrid.getCellHeight();
        final float maxWidth = mGrid.getNumCols() * cellWidth;
        final float maxHeight = mGrid.getNumRows() * cellHeight;
        final float minWidth = mResizeInfo.minSpanX * cellWidth;
        final float minHeight = mResizeInfo.minSpanY * cellHeight;

        switch (edge) {
        case 0:
            // Example: width 160, minWidth 80 and dragDelta 100 would leave 60, so dragDelta
            // becomes 80; the width ends at 80 and mFrameLeft grows by 80.
            if (width - dragDelta < minWidth) {
                dragDelta = width - minWidth;
            } else if (mFrameLeft + dragDelta < 0) {
                dragDelta = -mFrameLeft;
            }
            move(dragDelta * 0.5f, 0);
            setSize(width - dragDelta, height);
            mFrameLeft += dragDelta;
            break;

        case 1:
            if (height - dragDelta < minHeight) {
                dragDelta = height - minHeight;
            } else if (mFrameTop + dragDelta < 0) {
                dragDelta = -mFrameTop;
            }
            move(0, dragDelta * 0.5f);
            setSize(width, height - dragDelta);
            mFrameTop += dragDelta;
            break;

        case 2:
            if (width + dragDelta < minWidth) {
                dragDelta = -(width - minWidth);
            } else if (mFrameRight + dragDelta > maxWidth) {
                dragDelta = maxWidth - mFrameRight;
            }
            move(dragDelta * 0.5f, 0);
            setSize(width + dragDelta, height);
            mFrameRight += dragDelta;
            break;

        case 3:
            if (height + dragDelta < minHeight) {
                dragDelta = -(height - minHeight);
            } else if (mFrameBottom + dragDelta > maxHeight) {
                dragDelta = maxHeight - mFrameBottom;
            }
            move(0, dragDelta * 0.5f);
            setSize(width, height + dragDelta);
            mFrameBottom += dragDelta;
            break;

        default:
            throw new IllegalArgumentException("Unknown edge " + edge);
        }
    }

    @SuppressWarnings("synthetic-access")
    private class ResizeHandle extends DraggableArea {

        private final int mEdge;

        public ResizeHandle(Scene scene, int edge) {
            super(scene);
            mEdge = edge;
        }

        @Override
        public boolean onTouch(int action, boolean keepCapture, float x, float y, MotionEvent event) {
            super.onTouch(action, keepCapture, x, y, event);
            // Action 1 records this handle as active and flags a press; action 0 flags a release.
            // Every action sets mHandleTouched, so onTouchEvent does not exit.
            if (action == 1) {
                mActiveHandles.add(this);
                mWasPressed = true;
            } else if (action == 0) {
                mWasReleased = true;
            }
            mHandleTouched = true;
            return false;
        }

        @Override
        public void onDragged(float deltaX, float deltaY, float totalX, float totalY) {
            final ResizableFrame frame = ResizableFrame.this;
            final float sx = 1.0f / mGrid.getCellWidth();
            final float sy = 1.0f / mGrid.getCellHeight();
            // Edges are rounded to cell lines before and after the move, and the listener is told
            // only when a rounded line changes.
            final int origLeft = Math.round(mFrameLeft * sx);
            final int origTop = Math.round(mFrameTop * sy);
            final int origRight = Math.round(mFrameRight * sx);
            final int origBottom = Math.round(mFrameBottom * sy);

            switch (mEdge) {
            case 0:
            case 2:
                moveFrame(mEdge, deltaX);
                break;

            default:
                moveFrame(mEdge, deltaY);
                break;
            }

            final int left = Math.round(mFrameLeft * sx);
            final int top = Math.round(mFrameTop * sy);
            final int right = Math.round(mFrameRight * sx);
            final int bottom = Math.round(mFrameBottom * sy);

            if (left != origLeft || top != origTop || right != origRight || bottom != origBottom) {
                // Right and bottom are exclusive cell lines, so 1 is subtracted to pass inclusive
                // indices. Example: with 80-pixel cells, moving mFrameRight from 190 to 210
                // changes the rounded line from 2 to 3, so right - 1 is 2.
                frame.changeFrameSize(left, top, right - 1, bottom - 1);
            }
        }
    }

    /**
     * Tracks where the press began and the previous pointer position, and gives onDragged both the
     * step delta and the total offset since the press.
     */
    private abstract static class DraggableArea extends TouchArea {

        private float mDownX;
        private float mDownY;
        private float mPrevX;
        private float mPrevY;

        public DraggableArea(Scene scene) {
            super(scene);
        }

        public abstract void onDragged(float deltaX, float deltaY, float totalX, float totalY);

        @Override
        public boolean onTouch(int action, boolean keepCapture, float x, float y, MotionEvent event) {

            // Touch actions: 1 = pressed, 2 and 3 = dragged
            switch (action) {
            case 1:
                mDownX = event.getX();
                mDownY = event.getY();
                // The first drag event measures its delta from the press point.
                mPrevX = mDownX;
                mPrevY = mDownY;
                break;

            case 2:
            case 3:
                final float moveX = event.getX();
                final float moveY = event.getY();
                onDragged(moveX - mPrevX, moveY - mPrevY, moveX - mDownX, moveY - mDownY);
                mPrevX = moveX;
                mPrevY = moveY;
                break;
            }
            // Invalidates the scene on every action, including ones not handled above.
            getScene().invalidate();

            return true;
        }

        @Override
        public boolean onHover(int action, boolean keepCapture, float x, float y, MotionEvent event) {
            return false;
        }
    }
}
