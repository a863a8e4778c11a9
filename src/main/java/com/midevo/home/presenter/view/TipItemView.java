/*
 * Shows a tip on a page as a bold title and a plain info text, each rendered to a bitmap and laid
 * over a top background that is sized to fit them, with a fixed bottom background beneath and a
 * close button in the top corner. setTitle and setInfo only store the strings. onLayout turns them
 * into bitmaps, keeping one set per orientation, and then positions each piece relative to one
 * placed before it. The view starts hidden at zero alpha. Gaining focus starts a fade-in task,
 * losing focus during the fade jumps straight to fully shown, and stopping hides it again. Clicks
 * reach the base class only once the close button has been pressed.
 */
package com.midevo.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleImageButton;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Utils;
import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.Item;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.textview.TextViewUtilities;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;

public class TipItemView extends PageItemView {

	// Share of the view width that the labels may use
	private static final float TIP_SCALE_IMAGE_SIZE = 0.95f;

	/**
	 * Parent of both backgrounds; onLayout sizes it to envelop all descendants and centres it in
	 * this view.
	 */
	private final Component mContainer;
	private final AccessibleImageButton mCloseButtonView;
	private final Image mTitleLabelImage;
	private final Image mInfoLabelImage;
	private final Image mBgTopImage;
	private final Image mBgBottomImage;
	/**
	 * Per-orientation bitmap caches: null means not built yet, and cleanup resets them all so the
	 * next setBitmaps rebuilds them from the current strings and sizes.
	 */
	private Bitmap mTitleLabelBitmapLandscape;
	private Bitmap mInfoLabelBitmapLandscape;
	private Bitmap mTitleLabelBitmapPortrait;
	private Bitmap mInfoLabelBitmapPortrait;
	private Bitmap mBgTopBitmapLandscape;
	private Bitmap mBgTopBitmapPortrait;
	/**
	 * Shared by both orientations because it is decoded from a resource rather than sized from the
	 * labels.
	 */
	private Bitmap mBgBottomBitmap;
	private String mTitleString = "";
	private String mInfoString = "";
	/**
	 * Non-null only while a fade-in task is registered with the scene, so stopAnimationsIfNeeded
	 * can tell whether a fade was cut short.
	 */
	private ComponentAnimation mFadeInAnimation;
	/**
	 * Set only by the close button listener and never reset in this class.
	 */
	private boolean mAllowCloseDown = false;

	private final int mPadding;
	private final int mTitleTextSize;
	private final int mInfoTextSize;
	private final int mTitleTextColor;
	private final int mInfoTextColor;

	public TipItemView(Scene scene, Item item, PageItemViewListener listener) {
		super(scene, item, listener);
		setAnimateClick(false);

		Context context = scene.getContext();
		Resources res = context.getResources();
		mPadding = res.getDimensionPixelSize(R.dimen.tip_padding_and_offset);
		mTitleTextSize = res.getDimensionPixelSize(R.dimen.tip_title_text);
		mInfoTextSize = res.getDimensionPixelSize(R.dimen.tip_info_text);
		mTitleTextColor = res.getColor(R.color.tip_title_color);
		mInfoTextColor = res.getColor(R.color.tip_info_color);

		// Create a container that the text views and the backgrounds
		// are attached to as children.
		mContainer = new Component(scene);

		mBgTopImage = new Image(scene);
		mContainer.addChild(mBgTopImage);

		mBgBottomImage = new Image(scene);
		mContainer.addChild(mBgBottomImage);

		// Create and add labels and close button
		mTitleLabelImage = new Image(scene);
		// Labels and the close button are children of the top background, so they are placed
		// relative to it in onLayout.
		mBgTopImage.addChild(mTitleLabelImage);

		mInfoLabelImage = new Image(scene);
		mBgTopImage.addChild(mInfoLabelImage);

		mCloseButtonView = new AccessibleImageButton(scene, R.drawable.tip_close, null);
		mBgTopImage.addChild(mCloseButtonView);

		mCloseButtonView.setPadding(mPadding);
		mCloseButtonView.addButtonListener(new ButtonListener.Adapter() {

			@Override
			public void onClick(Button button, float relativeX, float relativeY) {
				// Set before doClick so that the guard in doClick lets this click through.
				mAllowCloseDown = true;
				doClick();
			}
		});

		// Add container to the tip item view component
		addChild(mContainer);

		// Hide the tip until the fade in animation is started
		setVisible(false);
		// Starting hidden makes the isVisible check in onFocus start the fade on the first focus.
		setDescendantAlpha(0.0f);
	}

	public void setTitle(String title) {
		mTitleString = title;
	}

	public void setInfo(String info) {
		mInfoString = info;
	}

	@Override
	public boolean isDraggable() {
		return false;
	}

	@Override
	public void onLayout(int width, int height) {
		setBitmaps();

		// Order matters: each component is placed against one already placed, and the container is
		// enveloped only after all its descendants have positions, then centred in this view.
		Layouter.place(mBgTopImage, 0.5f, 0.0f, mContainer, 0.5f, 0.0f);
		Layouter.place(mTitleLabelImage, 0.5f, 0.0f, mBgTopImage, 0.5f, 0.0f);
		Layouter.place(mCloseButtonView, 1.0f, 0.0f, mBgTopImage, 1.0f, 0.0f);
		Layouter.place(mInfoLabelImage, 0.5f, 0.0f, mTitleLabelImage, 0.5f, 1.0f);
		Layouter.place(mBgBottomImage, 0.5f, 0.0f, mBgTopImage, 0.5f, 1.0f);
		Layouter.envelopDescendants(mContainer);
		Layouter.place(mContainer, 0.5f, 0.5f, this, 0.5f, 0.5f);

		// Force a redraw
		getScene().invalidateComponent(this);
	}

	@Override
	public void onFocus() {
		super.onFocus();
		if (!isVisible()) {
			// Removes any fade still registered before the reference is replaced, so this view
			// never tracks two fade tasks at once.
			stopAnimationsIfNeeded();
			mFadeInAnimation = createFadeInAnimation();
			getScene().addTask(mFadeInAnimation);
		}
	}

	@Override
	public void onDefocus() {
		super.onDefocus();
		// A fade cut short by defocus would leave partial alpha, so the tip is shown at full alpha
		// instead; with no pending fade the state is left as it is.
		boolean stoppedAnimation = stopAnimationsIfNeeded();
		if (stoppedAnimation) {
			show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// hide TipItemView when page is not active
		stopAnimationsIfNeeded();
		// Resets visibility and alpha, so the next onFocus finds the view hidden and fades it in
		// again.
		hide();
	}

	/**
	 * Sets the same end state as a finished fade: visible at alpha 1.
	 */
	private void show() {
		setVisible(true);
		setDescendantAlpha(1.0f);
		getScene().invalidateComponent(this);
	}

	private void hide() {
		setVisible(false);
		setDescendantAlpha(0.0f);
		getScene().invalidateComponent(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanup();
	}

	@Override
	public void onRelease() {
		cleanup();
	}

	/**
	 * Only the cached references are dropped; the Image components are not touched here and
	 * receive new bitmaps on the next setBitmaps.
	 */
	private void cleanup() {
		stopAnimationsIfNeeded();
		mTitleLabelBitmapLandscape = null;
		mInfoLabelBitmapLandscape = null;
		mTitleLabelBitmapPortrait = null;
		mInfoLabelBitmapPortrait = null;
		mBgTopBitmapLandscape = null;
		mBgTopBitmapPortrait = null;
		mBgBottomBitmap = null;
	}

	@Override
	protected void doClick() {
		// Only perform click if mAllowCloseDown is set to true (i.e. the close
		// button has been pressed).
		if (mAllowCloseDown) {
			super.doClick();
		}
	}

	private void setBitmaps() {
		// A square scene counts as portrait; for example, 1920x1080 is landscape and 1080x1920 is
		// portrait.
		boolean isLandscape = getScene().getWidth() > getScene().getHeight();
		if (isLandscape) {
			if (mTitleLabelBitmapLandscape == null) {
				mTitleLabelBitmapLandscape = createTitleLabelBitmap();
			}
			mTitleLabelImage.setBitmap(mTitleLabelBitmapLandscape);

			if (mInfoLabelBitmapLandscape == null) {
				mInfoLabelBitmapLandscape = createInfoLabelBitmap();
			}
			mInfoLabelImage.setBitmap(mInfoLabelBitmapLandscape);

			// Built only after both label bitmaps are set, because createBgTopBitmap takes its
			// size from the label images.
			if (mBgTopBitmapLandscape == null) {
				mBgTopBitmapLandscape = createBgTopBitmap();
			}
			mBgTopImage.setBitmap(mBgTopBitmapLandscape);
		} else {
			if (mTitleLabelBitmapPortrait == null) {
				mTitleLabelBitmapPortrait = createTitleLabelBitmap();
			}
			mTitleLabelImage.setBitmap(mTitleLabelBitmapPortrait);

			if (mInfoLabelBitmapPortrait == null) {
				mInfoLabelBitmapPortrait = createInfoLabelBitmap();
			}
			mInfoLabelImage.setBitmap(mInfoLabelBitmapPortrait);

			if (mBgTopBitmapPortrait == null) {
				mBgTopBitmapPortrait = createBgTopBitmap();
			}
			mBgTopImage.setBitmap(mBgTopBitmapPortrait);
		}

		if (mBgBottomBitmap == null) {
			Resources res = getScene().getContext().getResources();
			// Decoded once with default options and reused in both orientations.
			mBgBottomBitmap = BitmapFactory.decodeResource(res, R.drawable.tip_bg_bottom, null);
		}
		mBgBottomImage.setBitmap(mBgBottomBitmap);
	}

	private Bitmap createTitleLabelBitmap() {
		// Leaves a close-button width free on each side of the centred title; for example, width
		// 400 and button width 40 give 400 * 0.95 - 80 = 300, truncated by the int cast.
		float maxWidthTemp = getWidth() * TIP_SCALE_IMAGE_SIZE - 2 * mCloseButtonView.getWidth();
		int maxWidth = (int) maxWidthTemp;
		// No bottom padding, so the info label placed under the title follows it directly.
		Rect padding = new Rect(mPadding, mPadding, mPadding, 0);
		Typeface typeFace = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		return createBitmapFromLabel(getScene().getContext(), mTitleString, mTitleTextSize, 2,
				mTitleTextColor, padding, typeFace, maxWidth);
	}

	private Bitmap createInfoLabelBitmap() {
		int maxWidth = (int) (getWidth() * TIP_SCALE_IMAGE_SIZE);
		// No top padding and triple bottom padding; with mPadding 10, 30 px of space stay under
		// the info text.
		Rect padding = new Rect(mPadding, 0, mPadding, 3 * mPadding);
		Typeface typeFace = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		return createBitmapFromLabel(getScene().getContext(), mInfoString, mInfoTextSize, 4,
				mInfoTextColor, padding, typeFace, maxWidth);
	}

	private static Bitmap createBitmapFromLabel(Context context, String label, float textSize,
			int rows, int color, Rect padding, Typeface typeface, int maxWidth) {
		// Gravity.CENTER already includes CENTER_HORIZONTAL, so this value equals CENTER.
		int gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
		TextView view = TextViewUtilities.createTextView(context, label, textSize, rows, color,
				padding, typeface, gravity);
		// ARGB_4444 stores 4 bits per channel, half the memory of ARGB_8888.
		return Utils.createBitmapFromView(view, maxWidth, -1, 1, Bitmap.Config.ARGB_4444);
	}

	private Bitmap createBgTopBitmap() {
		// Example: title 300 wide, close button 40 and info 380 give max(380, 380) = 380; title
		// height 60 plus info height 120 gives 180.
		int width = (int) Math.max(mTitleLabelImage.getWidth() + 2 * mCloseButtonView.getWidth(),
				mInfoLabelImage.getWidth());
		int height = (int) (mTitleLabelImage.getHeight() + mInfoLabelImage.getHeight());
		Context context = getScene().getContext();
		Resources res = context.getResources();
		Drawable drawable = res.getDrawable(R.drawable.tip_bg_top);
		return IconUtilities.createIconBitmap(context, width, height, drawable);
	}

	private ComponentAnimation createFadeInAnimation() {
		ComponentAnimation animation = new ComponentAnimation(this, 500L, 100L);
		final float startAlpha = 0.0f;
		final float endAlpha = 1.0f;
		animation.setDescendantAlpha(startAlpha, endAlpha);
		animation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
		// Lets the view, hidden since construction, become visible as the fade begins.
		animation.setVisibleOnStart(true);
		return animation;
	}

	private boolean stopAnimationsIfNeeded() {
		boolean animationFound = false;
		if (mFadeInAnimation != null) {
			getScene().removeTask(mFadeInAnimation);
			mFadeInAnimation = null;
			animationFound = true;
		}
		return animationFound;
	}

}
