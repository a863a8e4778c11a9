/*
 * Shows a tutorial version of the home stage: sized to the real stage view, it centres the app
 * tray icon and, if the stage model has items, adds a bitmap snapshot of the stage view with faint
 * circles over empty slots. updateConfiguration picks the slot count and slot size for the current
 * orientation and has to run before layout, which onAddedTo ensures. The snapshot and placeholder
 * work is posted to a Handler made on the constructing thread, so it runs after the current layout
 * call returns. show fades everything in over 600 ms, and hide makes descendants transparent and
 * removes that fade.
 */
package com.midevo.home.tutorial.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.stage.Stage;
import com.midevo.home.util.LayoutUtils;

public class TutorialStage extends Component {

    /**
     * A white filled circle of the given radius in a 2r by 2r bounds, drawn at 10% alpha.
     */
    private static class PlaceHolder extends Component {
        private final float mRadius;
        private final Paint mPaint;

        public PlaceHolder(Scene scene, float radius) {
            super(scene);
            prepareForDrawing();
            setSize(2.0f * radius, 2.0f * radius);
            mRadius = radius;
            mPaint = getPaint();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            setAlpha(0.1f);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
        }
    }

    private final Stage mStage;
    private final Image mAppTrayIcon;
    private final ResourceManager mResourceManager;
    private final Handler mHandler;
    private final Component mPlaceHolderContainer;
    private Image mStageViewCopy;
    private ComponentAnimation mShowAnimation;
    private int mSlots;
    private float mSlotSize;
    /**
     * Read once in the constructor, so later configuration changes do not refresh these two
     * values.
     */
    private final int mMaxItems;
    private final boolean mPortraitInLandscape;

    public TutorialStage(Scene scene, Stage stage) {
        super(scene);
        prepareForDrawing();
        mStage = stage;

        mResourceManager = HomeApplication.getResourceManager(mScene.getContext());

        mHandler = new Handler();
        mAppTrayIcon = new Image(mScene, R.drawable.apptray_icon_view);
        addChild(mAppTrayIcon);

        mPlaceHolderContainer = new Component(mScene);
        addChild(mPlaceHolderContainer);

        mMaxItems = mResourceManager.getInteger(R.integer.max_items_in_stage);
        mPortraitInLandscape = mResourceManager.getBoolean(R.bool.tablet_force_portrait_in_stage);
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        updateConfiguration();
        layout();
    }

    public void updateConfiguration() {
        setSizeTo(mStage.getView());

        boolean landscape = LayoutUtils.isLandscape(mScene);
        // Landscape slot resources apply only when the device is landscape and the resource
        // forcing a portrait stage is false.
        if (landscape && !mPortraitInLandscape) {
            // Landscape layout
            mSlots = mResourceManager.getInteger(R.integer.stage_view_item_slots_landscape);
            mSlotSize = mResourceManager
                    .getDimensionPixelSize(R.dimen.stage_view_item_slot_unit_size_landscape);
        } else {
            // Portrait layout
            mSlots = mResourceManager.getInteger(R.integer.stage_view_item_slots_portrait);
            mSlotSize = mResourceManager
                    .getDimensionPixelSize(R.dimen.stage_view_item_slot_unit_size);
        }
    }

    public void layout() {
        if (isStagePopulated()) {
            // The previous snapshot is removed before a new one is added, so repeated layouts keep
            // a single copy. The placeholders are positioned inside the same task, after the
            // container has been sized to this component.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeChild(mStageViewCopy);
                    mStageViewCopy = new Image(mScene, mStage.getView().createBitmap());
                    addChild(mStageViewCopy);
                    Layouter.place(mStageViewCopy, 0.5f, 0.5f, TutorialStage.this, 0.5f, 0.5f);
                    // Puts the placeholder container's descendants back to full alpha, which
                    // hide() may have set to 0.
                    mPlaceHolderContainer.setDescendantAlpha(1.0f);
                    mPlaceHolderContainer.setSizeToParent();
                    positionPlaceHolders();
                }
            });
        }

        Layouter.place(mAppTrayIcon, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.envelopDescendants(this);
    }

    private void positionPlaceHolders() {
        boolean isLandscape = LayoutUtils.isLandscape(mScene);

        // Emptied first so each layout pass rebuilds the placeholders instead of adding more.
        mPlaceHolderContainer.clear();

        float width;
        float height;
        float relativeStep;

        // The extent along the slot axis is one slot size times the slot count, and relativeStep
        // is one slot as a fraction of it: 5 slots of 100 px give 500 and a step of 0.2.
        if (isLandscape && !mPortraitInLandscape) {
            width = mPlaceHolderContainer.getWidth();
            height = mSlotSize * mSlots;
            relativeStep = mSlotSize / height;
        } else {
            width = mSlotSize * mSlots;
            height = mPlaceHolderContainer.getHeight();
            relativeStep = mSlotSize / width;
        }

        mPlaceHolderContainer.setSize(width, height);

        // Rounds the maximum down to an even number so slots pair up: 7 becomes 6, with half = 3.
        int maxItems = mMaxItems - (mMaxItems % 2);
        int half = maxItems / 2;
        // Place holders are added pairwise for empty slots, from both ends towards the middle
        for (int i = 0; i < half; ++i) {
            // Pairs slot i with its mirror slot, and only slots with no model item get a
            // placeholder.
            ItemLocation locLeft = new ItemLocation(0, i);
            ItemLocation locRight = new ItemLocation(0, maxItems - i - 1);
            Item left = mStage.getModel().getItemAtLocation(locLeft);
            Item right = mStage.getModel().getItemAtLocation(locRight);

            // The offset from the centre shrinks toward the middle: with half = 3 and a step of
            // 0.2, i = 0, 1 and 2 give ±0.6, ±0.4 and ±0.2.
            float step = relativeStep * (half - i);

            if (left == null) {
                addPlaceHolder(isLandscape, -step);
            }
            if (right == null) {
                addPlaceHolder(isLandscape, step);
            }
        }
    }

    private void addPlaceHolder(boolean landscape, float relativeStep) {
        // A radius of half the tray icon width makes each placeholder as wide as the icon.
        PlaceHolder icon = new PlaceHolder(mScene, mAppTrayIcon.getWidth() / 2);
        mPlaceHolderContainer.addChild(icon);

        // The offset moves the centre along y in the landscape layout and along x otherwise.
        if (landscape && !mPortraitInLandscape) {
            Layouter.place(icon, 0.5f, 0.5f, mPlaceHolderContainer, 0.5f, 0.5f + relativeStep);
        } else {
            Layouter.place(icon, 0.5f, 0.5f, mPlaceHolderContainer, 0.5f + relativeStep, 0.5f);
        }
    }

    /**
     * Each call makes a new fade task and keeps only the newest one, which is the task that hide()
     * later removes.
     */
    public void show() {
        mShowAnimation = new ComponentAnimation(this);
        mShowAnimation.setAlpha(0.0f, 1.0f);
        mShowAnimation.setDescendantAlpha(0.0f, 1.0f);
        mShowAnimation.setDuration(600L);
        mShowAnimation.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        mScene.addTask(mShowAnimation);
    }

    public void hide() {
        setDescendantAlpha(0.0f);
        // Removes the stored fade so it cannot raise the alpha again after it was set to 0.
        mScene.removeTask(mShowAnimation);
        mShowAnimation = null;
    }

    private boolean isStagePopulated() {
        // Only a non-zero model count triggers the snapshot and placeholders in layout().
        return mStage.getModel().getCount() > 0;
    }
}
