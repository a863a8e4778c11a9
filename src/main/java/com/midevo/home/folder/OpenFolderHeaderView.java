/*
 * Draws an open folder's title bar as a scene component made of a left and a right nine-patch
 * background, pressed variants of both, a label, an optional edit icon and an optional delete
 * button with a divider. The label text is set on a TextView that is never attached; it is
 * measured there and rendered into a bitmap shown by an Image. setLabel measures the text and
 * calls setSize, and setSize runs layout. Layout splits the width between the left and right areas
 * and places every child, mirroring them for right-to-left locales. The two button listeners swap
 * the pressed backgrounds and forward clicks to the listener set by setOnClickListener.
 */
package com.midevo.home.folder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.LayoutDirection;
import android.widget.TextView;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleButton;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Utils;
import com.midevo.home.R;
import com.midevo.home.runtimeskinning.ThemeUtils;
import com.midevo.home.textview.TextViewUtilities;

/**
 * View that represents the Open Folder Header
 */
public class OpenFolderHeaderView extends Component {

    /**
     * Takes all the width the right background leaves over, and always holds the label area.
     */
    private final NinePatchImage mBackgroundLeft;

    /**
     * Holds only the right border when there is no delete button, or the whole delete area when
     * there is one.
     */
    private final NinePatchImage mBackgroundRight;

    /**
     * Shows the bitmap rendered from mLabelTextView and is the only visible form of the label.
     */
    private final Image mLabelImage;

    /**
     * Separator between the label and the delete area; it is shown only while the delete button
     * exists.
     */
    private final NinePatchImage mDivider;

    private final TextView mLabelTextView;

    private final NinePatchImage mPressedBackgroundLeft;

    private final NinePatchImage mPressedBackgroundRight;

    /**
     * Touch target for the label; it spans the whole component without a delete button, or only
     * the left background with one.
     */
    private final Button mLabelButton;

    private final Image mEditIcon;

    /**
     * Colour taken in the constructor from the theme or from resources; the delete text also uses
     * it when that text is created.
     */
    private int mTextColor;

    /**
     * Label width used for the last rendered bitmap; layout compares it with the new width to skip
     * re-rendering, and setLabel measures against it.
     */
    private int mLabelMaxWidth;

    /**
     * Label height used for the last rendered bitmap, for the same cache check as mLabelMaxWidth.
     */
    private int mLabelHeight;

    private String mLabel;

    /**
     * Null whenever the delete button is hidden; it is created and removed together with
     * mDeleteImage, and layout branches on it.
     */
    private Button mDeleteButton;

    private Image mDeleteImage;

    private OpenFolderHeaderListener mClickListener;

    /**
     * Padding put on both sides of the label image, edit icon and delete image, and subtracted
     * twice from the label width in layout.
     */
    private final float mHorizontalComponentPadding;

    private boolean mIsRtlLanguage = false;

    /**
     * Set by setLabel so the next layout re-renders the bitmap even when the label bounds have not
     * changed.
     */
    private boolean mLabelDirty;

    /**
     * Natural text width from setLabel's measurement; layout uses it to decide whether the edit
     * icon still fits beside the label.
     */
    private int mLabelPreferredWidth;

    public OpenFolderHeaderView(Scene scene) {
        super(scene);

        Resources resources = scene.getContext().getResources();
        mHorizontalComponentPadding = resources
                .getDimensionPixelSize(R.dimen.open_folder_header_component_padding);
        float topMargin = resources.getDimensionPixelSize(R.dimen.open_folder_header_margin_top);
        float bottomMargin = resources
                .getDimensionPixelSize(R.dimen.open_folder_header_margin_bottom);
        float horizontalMargin = resources
                .getDimensionPixelSize(R.dimen.open_folder_header_margin_left_right);
        // These margins add to the height in setLabel and reduce the label width in layout.
        setInnerMargin(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
        // Picks one of two drawable sets; only the first set takes its text colour through the
        // theme lookup.
        if (FolderUtil.hasAllFolderResourcesVersion1(resources)) {
            mBackgroundLeft = new NinePatchImage(scene, R.drawable.folder_title_left_normal);
            mBackgroundRight = new NinePatchImage(scene, R.drawable.folder_title_right_normal);
            mPressedBackgroundLeft = new NinePatchImage(scene, R.drawable.folder_title_left_pressed);
            mPressedBackgroundRight = new NinePatchImage(scene, R.drawable.folder_title_right_pressed);
            int textColorResId = resources
                    .getColor(R.color.open_folder_header_text_color);
            mTextColor = ThemeUtils.getThemeColor(getScene().getContext(), textColorResId);
        } else {
            mBackgroundLeft = new NinePatchImage(scene, R.drawable.background_title_folder_open_left);
            mBackgroundRight = new NinePatchImage(scene, R.drawable.background_title_folder_open_right);
            mPressedBackgroundLeft = new NinePatchImage(scene,
                    R.drawable.background_title_folder_open_left_pressed);
            mPressedBackgroundRight = new NinePatchImage(scene,
                    R.drawable.background_title_folder_open_right_pressed);
            mTextColor = resources.getColor(R.color.open_folder_header_text_color);
        }
        addChild(mBackgroundLeft);
        addChild(mBackgroundRight);
        // Pressed backgrounds start hidden; setLabelPressed and setDeletePressed swap them with
        // the normal ones.
        mPressedBackgroundLeft.setVisible(false);
        mPressedBackgroundRight.setVisible(false);
        addChild(mPressedBackgroundLeft);
        addChild(mPressedBackgroundRight);

        float verticalMarginTop = resources
                .getDimensionPixelSize(R.dimen.open_folder_header_divider_margin_top);
        float verticalMarginBottom = resources
                .getDimensionPixelSize(R.dimen.open_folder_header_divider_margin_bottom);
        mDivider = new NinePatchImage(scene,
                R.drawable.background_title_folder_open_delete_separator);
        // Layout subtracts this vertical padding from the divider's height, so the divider stops
        // short of the top and bottom edges.
        mDivider.setPadding(0.0f, verticalMarginTop, 0.0f, verticalMarginBottom);
        mDivider.setVisible(false);
        addChild(mDivider);

        mLabelTextView = TextViewUtilities.createTextView(scene.getContext(), resources
                .getDimension(R.dimen.open_folder_label_text_size),
                1, false);
        mLabelTextView.setLayoutDirection(LayoutDirection.LOCALE);
        mLabelImage = new Image(scene);
        mLabelImage.setPadding(mHorizontalComponentPadding, 0.0f,
                mHorizontalComponentPadding, 0.0f);
        addChild(mLabelImage);

        mLabelButton = new AccessibleButton(scene);
        mLabelButton.setId(R.id.open_folder_label);
        mLabelButton.addButtonListener(new LabelButtonListener());
        addChild(mLabelButton);

        mEditIcon = new Image(scene, R.drawable.background_title_folder_open_tool_rename);
        mEditIcon.setPadding(mHorizontalComponentPadding, 0.0f, mHorizontalComponentPadding, 0.0f);
        mEditIcon.setVisible(false);
        addChild(mEditIcon);

        // Read once at construction; the background and edit icon drawings are flipped here, and
        // their positions are mirrored at the end of each layout.
        mIsRtlLanguage = (resources.getConfiguration().getLayoutDirection() == LayoutDirection.RTL);
        if (mIsRtlLanguage) {
            mBackgroundLeft.setScaling(-1.0f, 1.0f);
            mBackgroundRight.setScaling(-1.0f, 1.0f);
            mPressedBackgroundLeft.setScaling(-1.0f, 1.0f);
            mPressedBackgroundRight.setScaling(-1.0f, 1.0f);
            mEditIcon.setScaling(-1.0f, 1.0f);
        }
        // The label image has no bitmap yet, so this only colours the text view and tints the edit
        // icon.
        setTextColor(mTextColor);
    }

    public void setLabel(String newLabel) {
        // Null or unchanged text returns early, which skips re-measuring and resizing.
        if (newLabel == null || newLabel.equals(mLabel)) {
            return;
        }
        mLabel = newLabel;
        mLabelTextView.setText(mLabel);
        RectF margin = getInnerMargin();
        Utils.measureView(mLabelTextView, mLabelMaxWidth, -1);
        int height = mLabelTextView.getMeasuredHeight();
        mLabelPreferredWidth = mLabelTextView.getMeasuredWidth();

        // Forces the next layout to re-render the bitmap even if the width and height stay the
        // same.
        mLabelDirty = true;

        // Height is the text height plus the top and bottom margins; for example, text 40 high
        // with margins 8 and 10 gives 58. Width stays the same, so layout runs again only if the
        // component already has a positive width.
        setSize(getWidth(), height + margin.top + margin.bottom);
    }

    public void setTextColor(int textColor) {
        mLabelTextView.setTextColor(textColor);
        // Only an existing bitmap is re-rendered, at the image's current size; before the first
        // layout the colour only waits on the text view.
        if (mLabelImage.getBitmap() != null) {
            Bitmap bitmap = Utils.createBitmapFromView(mLabelTextView, (int) mLabelImage.getWidth(),
                    (int) mLabelImage.getHeight(), 1,
                    Bitmap.Config.ARGB_4444);
            mLabelImage.setBitmap(bitmap);
            mScene.invalidateComponent(mLabelImage);
        }
        // MULTIPLY scales each icon pixel's channels by the text colour, so the icon takes the
        // colour of the text.
        mEditIcon.getPaint().setColorFilter(
                new PorterDuffColorFilter(textColor, PorterDuff.Mode.MULTIPLY));
    }

    public void setShowDeleteButton(boolean show) {
        if (show) {
            // The button is created only once; calling again with true while it exists changes
            // nothing.
            if (mDeleteButton == null) {
                // Create Button
                mDeleteButton = new AccessibleButton(mScene);
                mDeleteButton.addButtonListener(new DeleteButtonListener());

                // Create Label
                mDeleteImage = new Image(mScene);
                TextView deleteTextView = TextViewUtilities.createTextView(mScene.getContext(),
                        mScene.getContext().getResources()
                                .getDimension(R.dimen.open_folder_delete_text_size),
                        1, false);
                deleteTextView.setText(R.string.folder_title_close_menu);
                deleteTextView.setTextColor(mTextColor);
                deleteTextView.setLayoutDirection(LayoutDirection.LOCALE);
                // The delete text is rendered once at its natural size (-1, -1) and in the colour
                // current at that moment.
                Bitmap bitmap = Utils.createBitmapFromView(deleteTextView, -1, -1,
                        1, Bitmap.Config.ARGB_4444);
                mDeleteImage.setBitmap(bitmap);
                mDeleteImage.setPadding(mHorizontalComponentPadding, 0.0f,
                        mHorizontalComponentPadding, 0.0f);

                addChild(mDeleteImage);
                addChild(mDeleteButton);

                // Nothing here calls layout; the delete area takes its place at the next setSize
                // or setShowEditIcon.
                mDivider.setVisible(true);
            }
        } else if (mDeleteButton != null) {
            removeChild(mDeleteButton);
            mDeleteButton = null;
            removeChild(mDeleteImage);
            mDeleteImage = null;

            mDivider.setVisible(false);
        }
    }

    public void setShowEditIcon(boolean show) {
        boolean needsLayout = false;
        // Layout runs only when visibility really changes and the header is visible.
        if (show && !mEditIcon.isSetToVisible()) {
            mEditIcon.setVisible(true);
            needsLayout = true;
        } else if (!show && mEditIcon.isSetToVisible()) {
            mEditIcon.setVisible(false);
            needsLayout = true;
        }
        if (needsLayout && isVisible()) {
            layout(getWidth(), getHeight());
            mScene.invalidateComponent(this);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);

        // Zero or negative sizes only store the size, with no layout or redraw.
        if (width > 0 && height > 0) {
            layout(width, height);
            mScene.invalidateComponent(this);
        }
    }

    private void layout(float componentWidth, float componentHeight) {
        if (componentWidth <= 0 || componentHeight <= 0) {
            return;
        }
        RectF margin = getInnerMargin();
        // Example: width 400 with side margins 16 gives 368. With an 80-wide delete image this
        // drops to 288 and the right background is 16 + 80 = 96 wide. Without one, the right
        // background takes its bitmap width, say 20, and the left gets 380.
        int labelMaxWidth = (int) (componentWidth - margin.left - margin.right);
        float rightBackgroundWidth = 0;
        if (mDeleteButton != null) {
            // labelMaxWidth is reduced by the size of the deleteImage
            labelMaxWidth -= mDeleteImage.getWidth();

            // the rightBackground will contain the delete button
            rightBackgroundWidth = margin.right + mDeleteImage.getWidth();
        } else {
            // rightBackground is just showing the right border
            Bitmap rightBitmap = mBackgroundRight.getBitmap();
            rightBackgroundWidth = rightBitmap.getWidth();
        }

        // Check if there is room for the editIcon
        if (mEditIcon.isSetToVisible()) {
            // Example: preferred width 200, icon 32 and padding 8 need 248. That fits in 288, so
            // the label shrinks to 256. If it does not fit, the label keeps its width while the
            // icon is still placed.
            float neededWidth = mLabelPreferredWidth
                    + mEditIcon.getWidth() + (int) (2 * mHorizontalComponentPadding);
            if (labelMaxWidth >= neededWidth) {
                // labelMaxWidth is reduced by the size of the editIcon
                labelMaxWidth -= mEditIcon.getWidth();
            }
        }

        // The left area takes whatever width the right area leaves.
        float leftBackgroundWidth = componentWidth - rightBackgroundWidth;
        // only the text needs vertical margins
        int labelMaxHeight = (int) (componentHeight - margin.top - margin.bottom);

        // the leftBackground takes all the width not used by the rightBackground
        mBackgroundLeft.setSize(leftBackgroundWidth, componentHeight);
        mBackgroundRight.setSize(rightBackgroundWidth, componentHeight);
        mPressedBackgroundLeft.setSize(leftBackgroundWidth, componentHeight);
        mPressedBackgroundRight.setSize(rightBackgroundWidth, componentHeight);
        Layouter.place(mBackgroundLeft, 0.0f, 0.5f, this,
                0.0f, 0.5f);
        Layouter.place(mPressedBackgroundLeft, 0.0f, 0.5f, this,
                0.0f, 0.5f);
        Layouter.place(mBackgroundRight, 0.0f, 0.5f, mBackgroundLeft,
                1.0f, 0.5f);
        Layouter.place(mPressedBackgroundRight, 0.0f, 0.5f,
                mPressedBackgroundLeft, 1.0f, 0.5f);

        // the label button is contained within the leftBackground, the
        // deleteButton if exist within the rightBackground
        if (mDeleteButton != null) {
            mLabelButton.setSize(leftBackgroundWidth, componentHeight);
        } else {
            mLabelButton.setSize(componentWidth, componentHeight);
        }

        // Only re-create the label bitmap if we have to
        if (labelMaxWidth != mLabelMaxWidth || labelMaxHeight != mLabelHeight || mLabelDirty) {
            // Padding comes off both sides; from the 256 example this leaves 240 pixels for the
            // text.
            int remainingWidth = labelMaxWidth - (int) (2 * mHorizontalComponentPadding);
            mLabelTextView.setMaxWidth(remainingWidth);
            Bitmap bitmap = Utils.createBitmapFromView(mLabelTextView, remainingWidth,
                    labelMaxHeight, 1, Bitmap.Config.ARGB_4444);

            mLabelImage.setBitmap(bitmap);

            // remember the size we used
            mLabelMaxWidth = labelMaxWidth;
            mLabelHeight = labelMaxHeight;
            mLabelDirty = false;
        }

        // Without a delete button the label image is centred on the whole component; with one it
        // is left-aligned.
        if (mDeleteButton == null) {
            // button inside leftBackground
            Layouter.place(mLabelButton, 0.0f, 0.5f, this,
                    0.0f, 0.5f);
            // Note the image is always centered compared to the full component
            Layouter.place(mLabelImage, 0.5f, 0.5f, this,
                    0.5f, 0.5f, 2);
        } else {
            // button inside leftBackground
            Layouter.place(mLabelButton, 0.0f, 0.5f, this,
                    0.0f, 0.5f);
            // Note the image is left-aligned
            Layouter.place(mLabelImage, 0.0f, 0.5f, this,
                    0.0f, 0.5f, 2);
        }

        if (mDeleteButton != null) {
            // the delete button is in the rightBackground
            mDeleteButton.setSize(rightBackgroundWidth, componentHeight);
            Layouter.place(mDeleteButton, 1.0f, 0.5f, this,
                    1.0f, 0.5f);
            Layouter.place(mDeleteImage, 1.0f, 0.5f, this,
                    1.0f, 0.5f, 2);

            RectF dividerMargin = mDivider.getPadding();
            // The divider keeps its width, and its height is the component height minus its top
            // and bottom padding.
            mDivider.setSize(mDivider.getWidth(), componentHeight - dividerMargin.top
                    - dividerMargin.bottom);

            // Puts the divider at the top-left corner of the right background, on the edge between
            // label and delete areas.
            Layouter.place(mDivider, 0.0f, 0.0f, mBackgroundRight, 0.0f,
                    0.0f);
        }

        if (mEditIcon.isSetToVisible()) {
            if (mDeleteButton != null) {
                // The edit icon sits just left of the delete text, or at the component's right
                // edge when there is none.
                Layouter.place(mEditIcon, 1.0f, 0.5f, mDeleteImage,
                        0.0f, 0.5f);
            } else {
                Layouter.place(mEditIcon, 1.0f, 0.5f, this,
                        1.0f, 0.5f, 2);
            }
        }

        if (mIsRtlLanguage) {
            // Children are first placed in left-to-right terms, then their positions are mirrored
            // in one pass.
            mirrorLayout();
        }
    }

    public void setOnClickListener(OpenFolderHeaderListener headerListener) {
        mClickListener = headerListener;
    }

    /**
     * Restores both normal backgrounds, for example when a press never got its release.
     */
    public void resetState() {
        setLabelPressed(false);
        setDeletePressed(false);
    }

    /**
     * Swaps the left backgrounds, and the right ones too when the right area is only the border,
     * so the whole bar looks pressed.
     */
    private void setLabelPressed(boolean pressed) {
        if (pressed) {
            mBackgroundLeft.setVisible(false);
            mPressedBackgroundLeft.setVisible(true);
            // Only hide the right when it is just the right border, when the
            // delete button is shown the right background belongs to it
            if (mDeleteButton == null) {
                mBackgroundRight.setVisible(false);
                mPressedBackgroundRight.setVisible(true);
            }
        } else {
            mBackgroundLeft.setVisible(true);
            mPressedBackgroundLeft.setVisible(false);
            // Only reshow the right when it is just the right border, when the
            // delete button is shown the right background belongs to it
            if (mDeleteButton == null) {
                mBackgroundRight.setVisible(true);
                mPressedBackgroundRight.setVisible(false);
            }
        }
        mScene.invalidateComponent(this);
    }

    /**
     * Swaps only the right backgrounds, which hold the delete area, and redraws just that child.
     */
    private void setDeletePressed(boolean pressed) {
        if (pressed) {
            mBackgroundRight.setVisible(false);
            mPressedBackgroundRight.setVisible(true);
        } else {
            mBackgroundRight.setVisible(true);
            mPressedBackgroundRight.setVisible(false);
        }
        mScene.invalidateComponent(mBackgroundRight);
    }

    public interface OpenFolderHeaderListener {

        public void onLabelClicked();

        public void onDeleteClicked();
    }

    /**
     * A long press is handled the same as a click, so both report onLabelClicked.
     */
    private class LabelButtonListener implements ButtonListener {

        @Override
        public void onDrag(Button button, float x, float y) {
        }

        @Override
        public void onHoverEnter(Button button) {
        }

        @Override
        public void onPress(Button button, float x, float y) {
            setLabelPressed(true);
        }

        @Override
        public void onRelease(Button button, float x, float y) {
            setLabelPressed(false);
        }

        @Override
        public void onHoverExit(Button button) {
        }

        @Override
        public void onClick(Button button, float x, float y) {
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public void onLongPress(Button button, float x, float y) {
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

    }

    /**
     * Extends the adapter, so only press, release and click are handled; other events do nothing.
     */
    private class DeleteButtonListener extends ButtonListener.Adapter {

        @Override
        public void onPress(Button button, float x, float y) {
            setDeletePressed(true);
        }

        @Override
        public void onRelease(Button button, float x, float y) {
            setDeletePressed(false);
        }

        @Override
        public void onClick(Button button, float x, float y) {
            if (mClickListener != null) {
                mClickListener.onDeleteClicked();
            }
        }

    }
}
