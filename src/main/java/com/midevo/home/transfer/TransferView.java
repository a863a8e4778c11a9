package com.midevo.home.transfer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentTransform;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.util.Animation;
import com.midevo.home.R;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.util.HolographicOutlineHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple utility class for performing drag and drop type of operations.
 */
public class TransferView extends Component implements Scene.Touchable, DropTarget.DropCallback, TransferHandler {
  /**
   * Peak scale reached halfway through the pick-up pop for one-cell items, before settling at the
   * pickup scale.
   */
  private static final float POP_IN_MIDDLE_SCALE = 1.6f;

  public interface TransferViewListener {
    void onTransferStart(Transferable transferable);

    void onTransferEnd();
  }

  private final List<TransferViewListener> mTransferListeners = new ArrayList<TransferViewListener>();

  private final float[] mPoint = new float[2];
  private DragSource mDragSource;
  private Transferable mTransferable;
  /**
   * Default drop action, restored by cleanup() after every transfer.
   */
  private int mAction = 1;
  private boolean mItemIsPickedUp = false;
  private boolean mTransferViewDrawn = false;
  private float mPrevTouchX;
  private float mPrevTouchY;
  private ComponentAnimation mOverFolderAnimation;
  private final Canvas mCanvas = new Canvas();
  private boolean mAnimateTransferInStarted;
  private PopupAnimation mPopupAnimation;
  private Image mTransferImage;

  /** The current target that the item is over, or null. */
  private DropTarget mCurrentDropTarget;

  /** Persistent to reduce allocations. */
  private final DropTarget.TransferEvent mTransferEvent;

  private final int mDropHintColor;
  private final int mDropHintPadding;

  private final HolographicOutlineHelper mHolographicOutlineHelper;

  private final float mPickupScaleFactor;
  private final float mLargeItemPickupScaleFactor;

  /** Components which will be accepted as drop targets */
  private final List<Integer> mTargets;

  /** @see #mTargets */
  private final List<Component> mWorkingTargets;

  public void addTransferListener(TransferViewListener transferListener) {
    mTransferListeners.add(transferListener);
  }

  public void removeTransferListener(TransferViewListener transferListener) {
    mTransferListeners.remove(transferListener);
  }

  public void removeAllListeners() {
    mTransferListeners.clear();
  }

  public void removeTarget(int id) {
    Component th = getScene().findById(id);
    mWorkingTargets.remove(th);
  }

  public TransferView(Scene scene) {
    super(scene);
    setName(TransferView.class.getSimpleName());
    mTransferEvent = new DropTarget.TransferEvent();
    setPivotPoint(0f, 0f);

    mTargets = new ArrayList<Integer>();
    mTargets.add(R.id.delete_area_dropzone);
    mTargets.add(R.id.apptray_dropzone_drop_area);
    mTargets.add(R.id.folder_grid_view);
    mTargets.add(R.id.stage_id);
    mTargets.add(R.id.apptray_view);
    mTargets.add(R.id.view_id_desktop_view);

    mWorkingTargets = new ArrayList<Component>();

    Resources resources = scene.getContext().getResources();
    mDropHintColor = resources.getColor(R.color.Light_Dashboard);
    float density = resources.getDisplayMetrics().density;
    mDropHintPadding = (int) Math.ceil(2.0f * density);
    mHolographicOutlineHelper = HolographicOutlineHelper.obtain(scene.getContext());
    TypedValue value = new TypedValue();
    resources.getValue(R.dimen.transfer_view_pickup_scale, value, true);
    mPickupScaleFactor = value.getFloat();
    resources.getValue(R.dimen.transfer_view_large_item_pickup_scale, value, true);
    mLargeItemPickupScaleFactor = value.getFloat();
  }

  /**
   * Scales the transfer image in or out. Scaling out only happens if a scale in was started.
   *
   * @param in - true to scale in, false to scale back out.
   * @param duration - duration of the animation in milliseconds.
   */
  public void animateTransferImage(boolean in, long duration) {
    // Captured before cancelCurrentAnimations() because that call clears
    // mAnimateTransferInStarted; reading it afterwards would never allow a scale-out.
    boolean animateNeeded = in || mAnimateTransferInStarted;
    cancelCurrentAnimations();
    if (animateNeeded) {
      mOverFolderAnimation = new ComponentAnimation(mTransferImage, duration);
      // A scale-out resets this to false, so a second scale-out in a row does nothing until
      // another scale-in.
      mAnimateTransferInStarted = in;
      if (in) {
        // Scaling arguments are passed as (mPickupScaleFactor, 1.0f) for in and reversed for out.
        mOverFolderAnimation.setScaling(mPickupScaleFactor, 1.0f);
      } else {
        mOverFolderAnimation.setScaling(1.0f, mPickupScaleFactor);
      }
      mScene.addTask(mOverFolderAnimation);
    }
  }

  /**
   * Used when picking up a transferable, tells the TransferHandler to take over.
   *
   * @param dragSource - the origin of the drag, should not be null.
   * @param action - the drop action.
   * @param transferable - what is being transferred.
   */
  @Override
  public void startTransfer(DragSource dragSource, int action, Transferable transferable, float x, float y) {
    Component component = transferable.getComponent();
    Scene scene = getScene();

    // Targets are looked up by id again on every transfer, because the components may not exist
    // when this view is built; an id that is not found adds null, which findTarget() skips.
    mWorkingTargets.clear();
    for (int i = 0; i < mTargets.size(); i++) {
      int id = mTargets.get(i).intValue();
      mWorkingTargets.add(getScene().findById(id));
    }

    mDragSource = dragSource;
    mTransferable = transferable;
    mAction = action;
    mItemIsPickedUp = true;
    // Cleared so that touch moves are not tracked as previous points until draw() has run once for
    // this transfer.
    mTransferViewDrawn = false;

    ComponentTransform.projectComponentPointOnScreen(component, component.getPivotPointX(), component.getPivotPointY(), mPoint);
    // mPoint now holds the source component's pivot in this view's coordinates, which is where the
    // transfer image starts.
    ComponentTransform.projectScreenPointOnComponent(this, mPoint[0], mPoint[1], true, mPoint);

    Bitmap dragBitmap = transferable.getBitmap();
    if (dragBitmap == null) {
      dragBitmap = component.createBitmap();
    }

    if (transferable.supportsHinting()) {
      addDropHintBitmap(transferable, dragBitmap);
    }

    mTransferImage = new Image(scene, dragBitmap);
    mTransferImage.setName("TransferImage");
    mTransferImage.setZ(transferable.getWorldZ());
    mTransferImage.setKeepUpdatedTransformMatrix(true);

    boolean isOneCell = (transferable.getRowSpan() == 1) && (transferable.getColSpan() == 1);
    if (isOneCell) {
      // Drag images for one cell items need to be adjusted in order
      // to retain the touch point on the image.

      // Define the actual top of the visible part
      final float factor = 0.6f;
      // One-cell items use 60% of the cell height as the top of the visible part; e.g. height 100
      // and row span 1 give 60, so a touch at y = 20 moves the image up by 40.
      float yMinVisibleSize = (component.getHeight() / ((float) transferable.getRowSpan())) * factor;

      // If we've picked up below the top of the visible part we move up to the top
      // of the visible part, if not we keep the current position.
      mPoint[1] -= (y > yMinVisibleSize) ? 0 : (yMinVisibleSize - y);
    }

    // Equal world Z needs no perspective correction; otherwise the position and every scale are
    // divided by the camera scaling for the Z difference so that the image looks the same size on
    // screen.
    if (transferable.getWorldZ() == component.getWorldZ()) {
      mTransferImage.setPosition(mPoint[0], mPoint[1]);

      // Any running pop or over-folder animation is stopped before mPopupAnimation is replaced, so
      // that two tasks never drive the same image.
      cancelCurrentAnimations();
      if (isOneCell) {
        mPopupAnimation = new PopupAnimation(mTransferImage, 1.0f, POP_IN_MIDDLE_SCALE, mPickupScaleFactor, PopupAnimation.PICK_UP_DURATION, 0);
      } else {
        // Large items pop up to mLargeItemPickupScaleFactor and return to 1.0 over 300 ms.
        mPopupAnimation = new PopupAnimation(mTransferImage, 1.0f, mLargeItemPickupScaleFactor, 1.0f, PopupAnimation.PICK_UP_DURATION, 0);
      }
    } else {
      // we need to do a reverse-perspective scaling trick.
      Component canvasImage = getScene().findById(R.id.desktop_container_3D);
      float reversePerspectiveScaling = canvasImage.getCameraPerspectiveScaling(transferable.getWorldZ() - component.getWorldZ());
      mTransferImage.setPosition(mPoint[0] / reversePerspectiveScaling, mPoint[1] / reversePerspectiveScaling);

      cancelCurrentAnimations();
      if (isOneCell) {
        mPopupAnimation = new PopupAnimation(mTransferImage, 1.0f / reversePerspectiveScaling, POP_IN_MIDDLE_SCALE / reversePerspectiveScaling, mPickupScaleFactor, PopupAnimation.PICK_UP_DURATION, 0);
      } else {
        mPopupAnimation = new PopupAnimation(mTransferImage, 1.0f / reversePerspectiveScaling, mLargeItemPickupScaleFactor / reversePerspectiveScaling, 1.0f, PopupAnimation.PICK_UP_DURATION, 0);
      }
    }

    mPopupAnimation.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
    getScene().addTask(mPopupAnimation);
    // Listeners are notified only after the image is attached and the pop is queued.
    addChild(mTransferImage);

    for (TransferViewListener listener : mTransferListeners) {
      listener.onTransferStart(mTransferable);
    }
  }

  private void cancelCurrentAnimations() {
    if (mOverFolderAnimation != null) {
      mScene.removeTask(mOverFolderAnimation);
      mOverFolderAnimation = null;
    }
    if (mPopupAnimation != null) {
      mScene.removeTask(mPopupAnimation);
      mPopupAnimation = null;
    }
    mAnimateTransferInStarted = false;
  }

  private void addDropHintBitmap(Transferable transferable, Bitmap dragBitmap) {
    Bitmap dropHintBitmap;
    // Without built-in padding, the bitmap is enlarged by mDropHintPadding on each side so that
    // the outline glow has room; with padding, a mutable copy is enough.
    if (!transferable.bitmapHasPadding()) {
      int width = dragBitmap.getWidth() + (mDropHintPadding * 2);
      int height = dragBitmap.getHeight() + (mDropHintPadding * 2);
      dropHintBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      mCanvas.setBitmap(dropHintBitmap);
      mCanvas.drawBitmap(dragBitmap, mDropHintPadding, mDropHintPadding, null);
    } else {
      dropHintBitmap = dragBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    mHolographicOutlineHelper.applyMediumExpensiveOutlineWithBlur(dropHintBitmap, mCanvas, mDropHintColor, mDropHintColor);

    // Detaches the shared canvas so it does not keep a reference to the hint bitmap.
    mCanvas.setBitmap(null);
    transferable.setDropHintBitmap(dropHintBitmap);
  }

  @Override
  public void cancelTransfer() {
    // The current target is told to exit before dropFinished() clears mCurrentDropTarget in
    // cleanup().
    if (mCurrentDropTarget != null) {
      mCurrentDropTarget.exit(mTransferable, mTransferImage);
    }
    if (isInTransfer()) {
      // Result code 0 makes the drag source receive onTransferCanceled.
      dropFinished(0, null);
    }
  }

  @Override
  public boolean isInTransfer() {
    return mDragSource != null;
  }

  @Override
  public boolean isOurTransfer(DropTarget dropTarget) {
    return dropTarget != null && mCurrentDropTarget == dropTarget;
  }

  @Override
  public boolean isOurTransfer(DragSource dragSource) {
    return isInTransfer() && mDragSource == dragSource;
  }

  /**
   * Only used during the drop itself, when dragging around. dropFinished() is used for the actual drop result.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only an active pickup consumes touches; once ACTION_UP clears mItemIsPickedUp, later events
    // fall through.
    final boolean mAmIHandling = mTransferable != null && mItemIsPickedUp;
    float xTouch = event.getX();
    float yTouch = event.getY();
    if (mAmIHandling) {
      final int action = event.getAction();
      if (action == MotionEvent.ACTION_MOVE) {
        // At Z 0 the screen delta is used directly; otherwise both touch points are projected into
        // the image's plane and the delta is rescaled, so the image keeps up with the finger under
        // perspective.
        if (mTransferImage.getZ() == 0) {
          mTransferImage.move(xTouch - mPrevTouchX, yTouch - mPrevTouchY);
        } else {
          ComponentTransform.projectScreenPointOnComponent(mTransferImage, mPrevTouchX, mPrevTouchY, mPoint);
          float xPrev = mPoint[0];
          float yPrev = mPoint[1];
          ComponentTransform.projectScreenPointOnComponent(mTransferImage, xTouch, yTouch, mPoint);
          mTransferImage.move((mPoint[0] - xPrev) * mTransferImage.getScaling(), (mPoint[1] - yPrev) * mTransferImage.getScaling());
        }
      } else if (action == MotionEvent.ACTION_UP) {
        mItemIsPickedUp = false;
        if (mCurrentDropTarget != null) {
          // The target calls dropFinished() back on this handler when the drop resolves; until
          // then the transfer state stays set.
          mCurrentDropTarget.drop(mTransferable, mAction, mTransferImage, this);
        } else {
          dropFinished(0, null);
        }
      }
      mScene.invalidate();
    }

    // Previous touch coordinates only start updating after the first draw, so the first move is
    // measured from a point recorded after the image exists.
    if (mTransferViewDrawn) {
      mPrevTouchX = xTouch;
      mPrevTouchY = yTouch;
    }
    return mAmIHandling;
  }

  @Override
  public boolean onHoverEvent(MotionEvent event) {
    return false;
  }

  @Override
  public void draw(Canvas canvas, float parentWorldX, float parentWorldY, DrawingState drawingState) {
    super.draw(canvas, parentWorldX, parentWorldY, drawingState);
    if (mTransferImage != null) {
      // Target detection runs on every frame rather than on every touch, so enter, over and exit
      // follow animation as well as movement.
      findTarget();
    }
    mTransferViewDrawn = true;
  }

  @Override
  public void dropFinished(int resultCode, DropEvent dropEvent) {
    if (mDragSource != null) {
      // Result 1 means completed and 0 means canceled; any other code notifies neither, but
      // listeners are still told and the state is still reset.
      if (resultCode == 1) {
        mDragSource.onTransferCompleted(mTransferable, dropEvent);
      } else if (resultCode == 0) {
        mDragSource.onTransferCanceled(mTransferable);
      }
    }
    for (TransferViewListener listener : mTransferListeners) {
      listener.onTransferEnd();
    }
    cleanup();
  }

  /**
   * Checks if you can cancel the transfer or not
   * 
   * @return true if you can cancel, false otherwise
   */
  public boolean isCancellable() {
    boolean isCancellable = false;
    if (mTransferable != null) {
      isCancellable = mTransferable.isCancellable();
    }
    return isCancellable;
  }

  /**
   * Checks if you can drop the item into a folder. <br />
   * Currently valid items for folders are resolved activities and shortcuts.
   * 
   * @return true if valid to drop into folder, false otherwise
   */
  public boolean canBePutIntoAFolder() {
    boolean canBePut = false;
    if (mTransferable != null) {
      Item item = mTransferable.getItem();
      canBePut = item != null && (item instanceof ActivityItem || item instanceof ShortcutItem);
    }
    return canBePut;
  }

  /**
   * Resets all member variables.
   */
  private void cleanup() {
    mDragSource = null;
    mCurrentDropTarget = null;
    mTransferable = null;
    mAction = 1;
    // The image is removed from the scene before the reference is dropped.
    removeChild(mTransferImage);
    mTransferImage = null;
    mItemIsPickedUp = false;
  }

  /**
   * Finds the drop target under the touch point, if any, and notifies it of enter, over and exit.
   */
  private DropTarget findTarget() {
    DropTarget target = null;
    Component nextTarget = null;
    if (mTransferImage != null && mItemIsPickedUp) {
      // The first match in mTargets order wins, so earlier ids take priority over later ones; a
      // background drop target matches even when the touch is outside it.
      for (Component th : mWorkingTargets) {
        if (th != null) {
          if (th.isVisible() && !th.isCulled()
              // Check if the setting exists for this target, or if we're actually over the target.

              && (th.hasProperty("DropTarget.IsBackgroundDropTarget")
                  || ComponentTransform.projectScreenPointOnComponent(th, mPrevTouchX, mPrevTouchY, false, null))) {
            nextTarget = th;
            break;
          }
        }
      }
      if (nextTarget != null) {
        mTransferEvent.xScreenTouchPosition = mPrevTouchX;
        mTransferEvent.yScreenTouchPosition = mPrevTouchY;

        // The centre of the transfer image, not the touch point, gives the item position sent to
        // the target.
        ComponentTransform.projectComponentPointOnScreen(mTransferImage, .5f, .5f, mPoint);
        mTransferEvent.xScreenItemPosition = mPoint[0];
        mTransferEvent.yScreenItemPosition = mPoint[1];

        ComponentTransform.projectScreenPointOnComponent(nextTarget, mPoint[0], mPoint[1], true, mPoint);
        mTransferEvent.xLocalItemPosition = mPoint[0];
        mTransferEvent.yLocalItemPosition = mPoint[1];
      }

      DropTarget nextDropTarget = null;
      if (nextTarget != null) {
        if (nextTarget instanceof DropTarget) {
          nextDropTarget = (DropTarget) nextTarget;
        } else {
          // Components that are not DropTargets can delegate through this property; if it is
          // missing the result is null and the target counts as absent.
          nextDropTarget = (DropTarget) nextTarget.getProperty("DropTarget.DropTarget");
        }
      }

      // On a change of target, exit on the old one precedes enter and over on the new one; the
      // same target only gets over.
      if (nextDropTarget != mCurrentDropTarget) {
        if (mCurrentDropTarget != null) {
          mCurrentDropTarget.exit(mTransferable, mTransferImage);
        }
        // Assign new target even when null so that we can lose the old target.
        mCurrentDropTarget = nextDropTarget;
        if (mCurrentDropTarget != null) {
          mCurrentDropTarget.enter(mTransferable, mTransferImage, mTransferEvent);
          mCurrentDropTarget.over(mTransferable, this, mTransferEvent);
        }
      } else if (mCurrentDropTarget != null) {
        mCurrentDropTarget.over(mTransferable, this, mTransferEvent);
      }
      target = mCurrentDropTarget;
    }
    return target;
  }

  /**
   * Animates scale of a component over time
   */
  private static class PopupAnimation extends Animation {

    /**
     * The 'pick up' animation is moving from mStart -> mMiddle -> mEnd
     */
    public static final int PICK_UP_DURATION = 300;

    private final Component mComponent;
    private final float mStart;
    private final float mMiddle;
    private final float mEnd;

    /**
     * Create a new popup animation with the following specified properties.
     * 
     * @param component component to be animated
     * @param startScale the beginning scale value of the component
     * @param middleScale the middle scale value of the component, where there's a peak
     * @param endScale the final scale value of the component
     * @param duration duration of this animation in milliseconds. The middle scale value is reached at duration/2.0.
     * @param startTime start delay of this animation in milliseconds
     */
    public PopupAnimation(Component component, float startScale, float middleScale, float endScale, long duration, long startTime) {
      super(duration, startTime);
      mComponent = component;
      mStart = startScale;
      mMiddle = middleScale;
      mEnd = endScale;

      // Negative values for the first part of the animation and non-negative for the second part.
      setRange(-1.0f, 1.0f);
    }

    @Override
    public void onUpdate(float value, float deltaTime) {
      if (value < 0.0f) {
        final float middleToStart = mMiddle - mStart;
        // Because 1 - value² gives an ease toward the peak, e.g. value -0.5 gives mStart + 0.75 *
        // (mMiddle - mStart).
        mComponent.setScaling(mStart + ((1.0f - (value * value)) * middleToStart));
      } else {
        final float middleToEnd = mMiddle - mEnd;
        mComponent.setScaling(mEnd + ((1.0f - (value * value)) * middleToEnd));
      }
      mComponent.getScene().invalidate();
    }
  }
}
