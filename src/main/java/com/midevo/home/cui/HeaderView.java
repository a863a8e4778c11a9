/*
 * A header component that shows a back icon and a current-level icon in one container, a text
 * label rendered to a bitmap, and a divider along the bottom edge. The constructor only reads
 * dimensions and a color. The child views are created on the first setSize, and each later size
 * change renders the label again and replaces the click button that covers the header. Pressing
 * the button scales the icon container down and back, and a click is forwarded to
 * CuiHeaderViewEventListener. Keyboard focus events are passed on to that button.
 */
package com.midevo.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Rectangle;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleButton;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Utils;
import com.midevo.home.R;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.textview.TextViewUtilities;

public class HeaderView extends Component implements KeyboardFocusManager.Focusable {

    /**
     * Both interpolators are shared by all instances and used for the press and release scaling.
     */
    private static final Interpolator DECELERATE = HomeAnimationUtils.getDecelerateInterpolator();

    private static final Interpolator ACCELERATE = HomeAnimationUtils.getAccelerateInterpolator();

    protected TextView mTextView;

    protected Component mIconsContainer;

    protected Image mCurrentLevelView;

    protected AccessibleButton mButton;

    protected Image mLabelView;

    protected Image mBackView;

    private Rectangle mDivider;

    private final int mTextSize;

    private final int mDividerSize;

    private final int mDividerColor;

    private final Bitmap mBackIcon;

    protected final Bitmap mCurrentLevelIcon;

    protected final String mLabel;

    protected final CuiHeaderViewEventListener mHeaderViewEventListener;

    public HeaderView(Scene scene, CuiHeaderViewEventListener headerViewEventListener,
            Bitmap previousLevel, Bitmap backIcon, String label) {
        super(scene);
        mHeaderViewEventListener = headerViewEventListener;
        // The previousLevel bitmap is the one shown by mCurrentLevelView.
        mCurrentLevelIcon = previousLevel;
        mBackIcon = backIcon;
        mLabel = label;

        Resources resources = mScene.getContext().getResources();
        mTextSize = resources.getDimensionPixelSize(R.dimen.cui_header_text_size);
        mDividerSize = resources.getDimensionPixelSize(R.dimen.cui_header_divider_height);
        mDividerColor = resources.getColor(R.color.cui_header_divider_color);
        setCullingEnabled(true);
    }

    /**
     * The label bitmap and click area are rebuilt on each size change, because they depend on the
     * final width and height; the other children are built once and placed again.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        setUpViews();
        setUpClickArea();
        // The label is placed against mIconsContainer, so setUpViews must already have sized the
        // container.
        Layouter.place(mIconsContainer, 0, 0.5f, this, 0, 0.5f);
        Layouter.place(mButton, 0, 0.5f, this, 0, 0.5f);
        Layouter.place(mBackView, 0, 0.5f, mIconsContainer, 0, 0.5f);
        Layouter.place(mCurrentLevelView, 0, 0.5f, mBackView, 1, 0.5f);
        Layouter.place(mLabelView, 0, 0.5f, mIconsContainer, 1, 0.5f);
        // The divider is created once; later calls only resize it to the new width.
        if (mDivider == null) {
            mDivider = new Rectangle(mScene);
            mDivider.setColor(mDividerColor);
            addChild(mDivider);
        }
        mDivider.setSize(width, mDividerSize);
        Layouter.place(mDivider, 0, 1, this, 0, 1);
    }

    protected void setUpViews() {
        Scene scene = getScene();
        Context context = scene.getContext();
        // A new TextView is created on each call and used only to render the label bitmap.
        mTextView = TextViewUtilities.createTextView(context, mTextSize);

        // Guards first-time creation; the level view and label view are created and added only
        // once.
        if (mIconsContainer == null) {
            mIconsContainer = new Component(mScene);
            addChild(mIconsContainer);

            mCurrentLevelView = new Image(scene);
            mIconsContainer.addChild(mCurrentLevelView);
            mCurrentLevelView.setBitmap(mCurrentLevelIcon);

            mLabelView = new Image(scene);
            addChild(mLabelView);
        }

        mTextView.setText(mLabel);
        // Rendered at the header's current width, so this depends on super.setSize having run
        // first.
        mLabelView.setBitmap(Utils.createBitmapFromView(mTextView, (int)getWidth(), -1,
                1, Bitmap.Config.ARGB_4444));

        // On the first call no button exists yet, and setUpClickArea sets its description right
        // after.
        if (mButton != null) {
            mButton.setDescription(mLabel);
        }

        if (mBackView == null) {
            mBackView = new Image(getScene());
            mIconsContainer.addChild(mBackView);
            mBackView.setBitmap(mBackIcon);
        }

        // The container is as wide as both icons together and as tall as the header.
        mIconsContainer.setSize(mBackView.getWidth() + mCurrentLevelView.getWidth(), getHeight());
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager source, int type,
            Component component, int fromDirection) {
        // Before the first setSize there is no button, and the event is reported as handled by
        // returning true.
        return mButton != null ? mButton.onKeyboardFocusEvent(source, type, component, fromDirection)
                : true;
    }

    public interface CuiHeaderViewEventListener {
        void onHeaderClicked();
    }

    private void setUpClickArea() {
        // The old button is removed, so only one click area sized to the current header remains.
        if (mButton != null) {
            removeChild(mButton);
        }
        mButton = new AccessibleButton(getScene(), getWidth(), getHeight()) {
            @Override
            public void onPress(float x, float y) {
                // Scales the icon container from 1 to 0.9 over 80 ms; release plays the reverse
                // with the accelerating curve.
                getScene()
                        .addTask(
                                new ComponentAnimation(mIconsContainer, 80L).setScaling(1f, 0.9f)
                                        .setInterpolator(DECELERATE));
            }

            @Override
            public void onRelease(float x, float y) {
                getScene()
                        .addTask(
                                new ComponentAnimation(mIconsContainer, 80L).setScaling(0.9f, 1f)
                                        .setInterpolator(ACCELERATE));
            }

            @Override
            public void onClick(float x, float y) {
                mHeaderViewEventListener.onHeaderClicked();
            }
        };
        mButton.setDescription(mLabel);
        // This marks the button as not focusable by the focus manager; focus reaches it only
        // through the header's onKeyboardFocusEvent.
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
        addChild(mButton);
    }
}
