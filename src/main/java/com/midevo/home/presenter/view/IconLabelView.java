package com.midevo.home.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.flix.components.accessibility.AccessibleButton;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Utils;
import com.midevo.home.DialogFactory;
import com.midevo.home.ExternalStoragePreferenceManager;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.Item;
import com.midevo.home.presenter.OnExternalStorageDialog;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.textview.TextViewUtilities;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.util.LayoutUtils;

/**
 * Manages the view of {@link Item}s which contains both an Icon and text label.
 */
public class IconLabelView extends PageItemView implements Component.TextComponent {
    protected Image mIconView;
    private boolean mCenterVertically;
    protected TextView mTextView;
    protected String mContentDescription = "";
    // Bit mask: 1 = visible in landscape, 2 = visible in portrait
    private int mLabelVisibility = 3;
    private float mTextMarginLand;
    private float mTextMarginPort;
    private int mTextSize;
    private int mMaxTextSize;
    private float mIconOffsetX;
    private float mIconOffsetY;
    private float mTextIconMargin;

    protected Image mLabelView;
    protected Bitmap mLabelBitmapLandscape;
    protected Bitmap mLabelBitmapPortrait;
    private static Paint.FontMetricsInt sFontMetricsInt;
    private int mMaxTextHeightLand;
    private int mMaxTextHeightPort;

    private static Typeface sFont;
    private int mNumberOfLines = 1;
    protected String mBadgeText;
    protected Bitmap mIcon;
    protected String mLabel;
    protected String mUninstallModeAccessibilityText;

    protected BadgeView mBadgeView;
    protected SimpleBadgeView mDeleteBadgeView;
    protected SimpleBadgeView mUnavailableBadgeView;
    private float mMaxIconWidth;
    private float mMaxIconHeight;

    /**
     * Creates a IconLabelView.
     *
     * @param scene The scene the IconLabelView will be added to.
     * @param item The item used to create the view.
     * @param icon The bitmap used to draw the icon.
     * @param label The text used to draw the label.
     * @param includeLabel True to include a label, false to exclude label.
     * @param maxTextLines The maximum number of text lines to be displayed.
     * @param listener The listener which will be notified when view events occur.
     */
    public IconLabelView(Scene scene, Item item, Bitmap icon, String label, boolean includeLabel,
            int maxTextLines, PageItemViewListener listener) {
        super(scene, item, listener);
        mIcon = icon;
        mLabel = label;
        mContentDescription = label;
        mNumberOfLines = maxTextLines;

        // Label visibility is a bit mask; 3 shows the label in both orientations (1 landscape, 2
        // portrait) and 0 hides it in both.
        mLabelVisibility = includeLabel ? 3 : 0;
        setName(label);
        // init() must run after mIcon and mNumberOfLines are set, since it hands the icon to the
        // image and the line count to the new TextView.
        init(scene);
    }

    /**
     * Creates a IconLabelView.
     *
     * @param scene The scene the IconLabelView will be added to.
     * @param item The item used to create the view.
     * @param includeLabel True to include a label, false to exclude label.
     * @param listener The listener which will be notified when view events occur.
     */
    public IconLabelView(Scene scene, Item item, boolean includeLabel, PageItemViewListener listener) {
        super(scene, item, listener);
        mLabelVisibility = includeLabel ? 3 : 0;
        // This constructor leaves mIcon and mLabel null, so the view stays empty until setIcon and
        // setLabel are called.
        init(scene);
    }

    private void init(Scene scene) {
        mIconView = new Image(scene);
        mIconView.setName("Icon view");
        mIconView.setBitmap(mIcon);
        addChild(mIconView);

        Context context = scene.getContext();
        ResourceManager resourceManager = HomeApplication.getResourceManager(context);

        TypedValue typedValue = new TypedValue();
        // Both margins are read as raw floats, not dimensions, and are used later as fractions of
        // the view height.
        resourceManager.getValue(R.dimen.all_apps_normal_label_margin, typedValue, true);
        mTextMarginLand = typedValue.getFloat();
        resourceManager.getValue(R.dimen.all_apps_large_label_margin, typedValue, true);
        mTextMarginPort = typedValue.getFloat();
        mTextSize = resourceManager.getDimensionPixelSize(R.dimen.item_view_text_size);

        mTextView = TextViewUtilities.createTextView(context, mTextSize, mNumberOfLines, false);
        // The typeface and font metrics are static and shared by every instance, so they are
        // created once, on first init.
        if (sFont == null) {
            String fontName = context.getResources().getString(R.string.normal_font);
            sFont = Typeface.create(fontName, Typeface.NORMAL);
        }
        if (sFontMetricsInt == null) {
            sFontMetricsInt = new Paint.FontMetricsInt();
        }
        mTextView.setTypeface(sFont);

        mLabelView = new Image(scene);
        mLabelView.setName("Label view");
        addChild(mLabelView);
    }

    @Override
    public void onLayout(int availableWidth, int availableHeight) {
        // Order matters: the label bitmap must exist and its height be measured before placement,
        // and badges are anchored to the icon, so they go last.
        setIcon(mIcon);
        createLabelBitmap();
        placeLabelAndIcon();
        if (hasDeleteBadge()) {
            layoutBadge(mDeleteBadgeView, false);
        }
        if (hasUnavailableBadge()) {
            layoutBadge(mUnavailableBadgeView, true);
        }
        layoutBadge(mBadgeView, true);
    }

    /**
     * Sets the icon to be displayed.
     *
     * @param icon The icon to be displayed.
     */
    public void setIcon(Bitmap icon) {
        // Updates only when the icon actually changes, including a change to null; setting the
        // same bitmap again does nothing.
        if (icon == null && mIcon != null || (icon != null && icon != mIcon)) {
            mIcon = icon;
            mIconView.setBitmap(mIcon);
            // Scaling must come before placement, because placement reads the icon's Y scaling.
            scaleIconToMaxSize();
            placeLabelAndIcon();
            mScene.invalidateComponent(mIconView);
        }
    }

    /**
     * Set the maximum width/height of the icon.
     *
     * @param width The maximum width of the icon.
     * @param height The maximum height of the icon.
     */
    public void setMaxIconSize(float width, float height) {
        mMaxIconWidth  = width;
        mMaxIconHeight = height;
        scaleIconToMaxSize();
    }

    /**
     * @param size The maximum width and height of the icon.
     */
    public void setMaxIconSize(float size) {
        setMaxIconSize(size, size);
    }

    /**
     * Sets the maximum size of the text.
     * @param size The maximum text size. Will be bound by the configured text size.
     */
    public void setMaxTextSize(int size){
        if (size != mMaxTextSize) {
            mMaxTextSize = size;
            // The effective size is the smaller of the two limits; for example, a max of 30 with a
            // configured 36 gives 30 px.
            int mTextViewSize = Math.min(mMaxTextSize, mTextSize);
            if (!Utils.equals(mTextView.getTextSize(), mTextViewSize)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextViewSize);
                // Clearing both cached label bitmaps forces them to be rendered again at the new
                // text size on the next layout.
                mLabelBitmapLandscape = null;
                mLabelBitmapPortrait = null;
            }
        }
    }

    /**
     * Sets the label text size.
     *
     * @param size The label text size.
     */
    public void setTextSize(int size) {
        if (size != mTextSize) {
            mTextSize = size;
            if (!Utils.equals(mTextView.getTextSize(), size)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mLabelBitmapLandscape = null;
                mLabelBitmapPortrait = null;
            }
        }
    }

    /**
     * Sets the label text color.
     *
     * @param color The color to use on the label.
     */
    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    /**
     * Sets the text shadow.
     *
     * @param radius The radius of the shadow.
     * @param dx Horizontal offset of the shadow.
     * @param dy Vertical offset of the shadow.
     * @param color The shadow color.
     */
    public void setTextShadowLayer(float radius, float dx, float dy, int color) {
        mTextView.setShadowLayer(radius, dx, dy, color);
    }

    private void scaleIconToMaxSize() {
        if (mIconView != null) {
            float mIconScale = 1;
            // The maximum only applies when both dimensions are positive; otherwise the scale is
            // reset to 1.
            if (mMaxIconWidth > 0 && mMaxIconHeight > 0) {
                Bitmap bitmap = mIconView.getBitmap();
                if (bitmap != null && (bitmap.getWidth() > mMaxIconWidth
                        || bitmap.getHeight() > mMaxIconHeight)) {

                    // Keeps the aspect ratio by using the tighter axis; for example, a 200x100
                    // bitmap with a 100x100 maximum scales to 0.5.
                    float scaleX = mMaxIconWidth / bitmap.getWidth();
                    float scaleY = mMaxIconHeight / bitmap.getHeight();
                    mIconScale = Math.min(scaleX, scaleY);
                }
            }
            // Scaling is only ever reduced, never enlarged; icons within the limit are shown at
            // scale 1.
            mIconView.setScaling(mIconScale);
        }
    }

    public Image getImage() {
        return mIconView;
    }

    @Override
    public String getText() {
        return getLabel();
    }

    /**
     * Changes the label visibility.
     *
     * @param newVisibility The new visibility for the label, a bit mask where 1 means visible in
     *        landscape and 2 means visible in portrait.
     */
    public void setLabelVisibility(int newVisibility) {
        mLabelVisibility = newVisibility;
    }

    /**
     * Changes the label text.
     *
     * @param newLabel The new label text.
     *
     */
    public void setLabel(String newLabel) {
        setLabel(newLabel, mNumberOfLines);
    }

    /**
     * Changes the label text.
     *
     * @param newLabel The new label text.
     * @param maxTextLines The maximum number of text lines to be displayed.
     */
    public void setLabel(String newLabel, int maxTextLines) {
        // A null label keeps the previous text but still clears the cached bitmaps below, forcing
        // them to be redrawn.
        if (newLabel != null) {
            mLabel = newLabel;
            setName(mLabel);
        }

        boolean numberOfLinesChanged = updateNumberOfTextViewLines(maxTextLines);

        // Compares with the TextView text, which createLabelBitmap updates during layout, not with
        // mLabel.
        if (newLabel == null || !newLabel.equals(mTextView.getText()) || numberOfLinesChanged) {
            mLabelBitmapLandscape = null;
            mLabelBitmapPortrait = null;
        }
        invalidate();
        mNumberOfLines = maxTextLines;
    }

    public void setNumberOfTextLines(int maxTextLines) {
        boolean numberOfLinesChanged = updateNumberOfTextViewLines(maxTextLines);
        if (numberOfLinesChanged) {
            mLabelBitmapLandscape = null;
            mLabelBitmapPortrait = null;
        }
        invalidate();
        mNumberOfLines = maxTextLines;
    }

    private boolean updateNumberOfTextViewLines(int maxTextLines) {
        // Compares with the TextView's current maximum, so passing an unchanged count does not
        // clear the cached bitmaps.
        boolean numberOfLinesChanged = maxTextLines != mTextView.getMaxLines();
        if (numberOfLinesChanged) {
            if (maxTextLines > 1) {
                mTextView.setSingleLine(false);
                mTextView.setMaxLines(maxTextLines);
                mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                // A single line is left-aligned; several lines are centered horizontally.
                mTextView.setSingleLine(true);
                mTextView.setGravity(Gravity.LEFT);
            }
        }
        return numberOfLinesChanged;
    }

    public void setContentDescription(String description) {
        if (description != null) {
            mContentDescription = description;
            getButton().setDescription(mContentDescription);
        }
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public void addDeleteBadge() {
        if (!hasDeleteBadge()) {
            Scene scene = getScene();
            mDeleteBadgeView = new SimpleBadgeView(scene, R.drawable.pageview_delete_icon_on_tile);
            mDeleteBadgeView.setVisible(false);
            addChild(mDeleteBadgeView);
            layoutBadge(mDeleteBadgeView, false);
            mDeleteBadgeView.show();

            // The uninstall description is built once from the content description at that moment
            // and then reused.
            if (mUninstallModeAccessibilityText == null) {
                mUninstallModeAccessibilityText = String.format(
                        scene.getContext().getString(R.string.main_menu_accessibility_uninstall),
                        mContentDescription);
            }
            getButton().setDescription(mUninstallModeAccessibilityText);
        }
    }

    @Override
    public void removeDeleteBadge() {
        if (hasDeleteBadge()) {
            // The badge is hidden rather than removed as a child here, unlike the unavailable
            // badge.
            mDeleteBadgeView.hide();
            getButton().setDescription(mContentDescription);
            mDeleteBadgeView = null;
        }
    }

    private boolean hasDeleteBadge() {
        return mDeleteBadgeView != null;
    }

    @Override
    public void addUnavailableBadge() {
        if (!hasUnavailableBadge()) {
            Scene scene = getScene();
            mUnavailableBadgeView = new SimpleBadgeView(scene,
                    R.drawable.pageview_unavailable_item_on_tile);
            addChild(mUnavailableBadgeView);
            layoutBadge(mUnavailableBadgeView, true);
        }
    }

    @Override
    public void removeUnavailableBadge() {
        if (hasUnavailableBadge()) {
            removeChild(mUnavailableBadgeView);
            mUnavailableBadgeView = null;
        }
    }

    private boolean hasUnavailableBadge() {
        return mUnavailableBadgeView != null;
    }

    /**
     * Sets the badge numbers on the view.
     *
     * @param badgeText The badge numbers to be set.
     */
    public void setBadge(String badgeText) {
        Scene scene = getScene();
        AccessibleButton button = getButton();

        // Limit numeric badge texts to the maximum badge count.
        mBadgeText = badgeText;
        try {
            // A number above the maximum badge count is replaced with the maximum badge text; any
            // other text, including null, is kept unchanged.
            int badgeCount = Integer.parseInt(badgeText);
            if (badgeCount > BadgeManager.getMaximumBadgeCount()) {
                mBadgeText = BadgeManager.getMaximumBadgeText();
            }
        } catch (NumberFormatException ignore) {
            // A non-number is fine...
        }

        if (mBadgeText != null) {
            int badgePadding = scene.getContext().getResources().getDimensionPixelSize(
                    R.dimen.badge_view_padding);
            setInnerMargin(badgePadding);

            if (mBadgeView == null) {
                mBadgeView = new BadgeView(scene);
                addChild(mBadgeView);
            }
            mBadgeView.setBadgeText(mBadgeText);

            Accessibility accessibility = scene.getAccessibility();

            if (accessibility.isEnabled()) {
                int formatResId;
                // Only the exact text "1" uses the singular wording, so a capped badge text uses
                // the plural.
                if (mBadgeText.equals("1")) {
                    formatResId = R.string.main_menu_accessibility_notify_singular;
                } else {
                    formatResId = R.string.main_menu_accessibility_notify_plural;
                }
                button.setDescription(String.format(scene.getContext().getString(formatResId),
                        getName(), mBadgeText));
            }
            layoutBadge(mBadgeView, true);
            scene.invalidate();

        } else if (mBadgeView != null) {
            button.setDescription(mContentDescription);
            mBadgeView.setBadgeText(null);
            removeChild(mBadgeView);
            mBadgeView = null;
            scene.invalidate();
        }
    }

    @Override
    public void setClickColorFilter(ColorFilter colorFilter) {
        mIconView.getPaint().setColorFilter(colorFilter);
        if (mBadgeView != null) {
            mBadgeView.getPaint().setColorFilter(colorFilter);
        }
        if (mDeleteBadgeView != null) {
            mDeleteBadgeView.getPaint().setColorFilter(colorFilter);
        }
    }

    @Override
    public void onRelease() {
    }

    /**
     * Sets whether or not the view should be centered vertically.
     *
     * @param centerVertically True for centering the view vertically, false otherwise.
     */
    public void setCenterVertically(boolean centerVertically) {
        mCenterVertically = centerVertically;
    }

    /**
     * Sets an optional offset for the icon view.
     *
     * @param offsetX The horizontal offset of the icon view.
     * @param offsetY The vertical offset of the icon view.
     */
    public void setIconOffset(float offsetX, float offsetY) {
        mIconOffsetX = offsetX;
        mIconOffsetY = offsetY;
    }

    /**
     * Sets the margin between the text and the icon.
     *
     * @param margin The margin between the text and the icon.
     */
    public void setTextIconMargin(float margin) {
        mTextIconMargin = margin;
    }

    protected void handleActivityNotFoundOnItemClick(Context context, final Item item) {
        boolean isOnExternalStorage = false;
        String packageName = item.getPackageName();
        if (packageName != null) {
            ExternalStoragePreferenceManager esp = ExternalStoragePreferenceManager
                    .getInstance(context);
            isOnExternalStorage = esp.isOnExternalStorage(packageName);
        }

        if (isOnExternalStorage) {
            // Falls back to the package name when no label is set.
            final String appName = String.format(context.getString(R.string.app_on_external_storage_app_name), mLabel != null ? mLabel : packageName);
            DialogFactory.showDialog(DialogFactory.Action.APP_ON_EXTERNAL_STORAGE.getTag(),
                    OnExternalStorageDialog.newInstance(appName));
        } else {
            Toast.makeText(context, R.string.afw_dialog_application_not_exist, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private boolean isVisibleForOrientation(boolean isLandscape) {
        int selector = isLandscape ? 1 : 2;
        return (mLabelVisibility & selector) != 0;
    }

    private void createLabelBitmap() {
        boolean isLandscape = LayoutUtils.isLandscape(getScene());
        boolean isLabelVisible = isVisibleForOrientation(isLandscape);
        mTextView.setText(mLabel);

        if (mLabel != null) {
            Bitmap bitmap;
            if (isLandscape) {
                if (!isLabelVisible) {
                    mLabelBitmapLandscape = null;
                    mMaxTextHeightLand = 0;
                } else if (mLabelBitmapLandscape == null) {
                    // The label is rendered at 95% of the view width, so getWidth() must already
                    // be valid, which is why this runs during layout.
                    mLabelBitmapLandscape = Utils.createBitmapFromView(mTextView,
                            (int) (getWidth() * 0.95f), -1,
                            1, Bitmap.Config.ARGB_4444);
                    // The measured height is kept per orientation so placeLabelAndIcon can center
                    // the icon and text together.
                    mMaxTextHeightLand = calculateMaxTextHeight(mTextView);
                }
                bitmap = mLabelBitmapLandscape;
            } else {
                if (!isLabelVisible) {
                    mLabelBitmapPortrait = null;
                    mMaxTextHeightPort = 0;
                } else if (mLabelBitmapPortrait == null) {
                    mLabelBitmapPortrait = Utils.createBitmapFromView(mTextView,
                            (int) (getWidth() * 0.95f), -1,
                            1, Bitmap.Config.ARGB_4444);
                    mMaxTextHeightPort = calculateMaxTextHeight(mTextView);
                }
                bitmap = mLabelBitmapPortrait;
            }
            mLabelView.setBitmap(bitmap);
            mLabelView.setVisible(isLabelVisible);
        } else {
            mLabelView.setBitmap(null);
            mLabelView.setVisible(false);
        }
        mScene.invalidateComponent(mLabelView);
    }

    private int calculateMaxTextHeight(TextView textView) {
        // A single-line view uses its measured height directly.
        if (textView.getMaxLines() == 1) {
            return textView.getHeight();
        }

        textView.getPaint().getFontMetricsInt(sFontMetricsInt);
        int aboveLine = sFontMetricsInt.top - sFontMetricsInt.ascent;
        int belowLine = sFontMetricsInt.bottom - sFontMetricsInt.descent;
        // Adds the extra room above and below the glyphs (top/bottom beyond ascent/descent) to the
        // height of the allowed lines.
        return belowLine - aboveLine + mTextView.getLineHeight() * mNumberOfLines;
    }

    /**
     * Place label and icon depending on whether the label should be shown or not, and whether it
     * should be aligned vertically or not.
     */
    private void placeLabelAndIcon() {
        boolean isLandscape = LayoutUtils.isLandscape(getScene());
        boolean showLabel = isVisibleForOrientation(isLandscape);

        if (showLabel) {
            if (mCenterVertically) {
                int maxTextHeight = isLandscape ? mMaxTextHeightLand : mMaxTextHeightPort;
                float containerSize = getHeight();
                // The icon-to-text margin is a fraction of the maximum icon height.
                float adjustedIconHeight = mMaxIconHeight + mMaxIconHeight * mTextIconMargin;
                // The positions are fractions of the container height; icon and label together are
                // centered around 0.5.
                float labelY = 0.5f + (adjustedIconHeight - maxTextHeight) / (2 * containerSize);
                float iconY = 0.5f - (maxTextHeight + mMaxIconHeight * mTextIconMargin) / (2 * containerSize);
                Layouter.place(mLabelView, 0.5f, 0.0f, this, 0.5f, labelY);
                Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, iconY);
            } else {
                float textMargin = isLandscape ? mTextMarginLand : mTextMarginPort;
                Layouter.place(mLabelView, 0.5f, 0.0f, this, 0.5f, 1 - textMargin);
                // The icon is placed above the label, using its Y scaling so a scaled-down icon
                // still sits against the label.
                Layouter.place(mIconView, 0.5f,
                        1 + mTextIconMargin - 0.5f + mIconView.getScalingY() * 0.5f, mLabelView,
                        0.5f, 0.f);
                mIconView.move(mIconOffsetX, mIconOffsetY);
            }
        } else {
            Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

    private void layoutBadge(Component badge, boolean topRight) {
        if (badge != null) {
            if (topRight) {
                // The first placement gives the badge's bounds inside the view, and the second
                // anchors it to the icon corner.
                Layouter.place(badge, 1, 0, this, 1, 0, 2);
            } else {
                Layouter.place(badge, 0, 0, this, 0, 0, 2);
            }
            float boundingX = badge.getX();
            float boundingY = badge.getY();

            if (topRight) {
                Layouter.place(badge, 0.7f, 0.3f, mIconView, 1, 0);
            } else {
                Layouter.place(badge, 0.3f, 0.3f, mIconView, 0, 0);
            }

            float anchorX = badge.getX();
            float anchorY = badge.getY();

            if (topRight) {
                // Clamping keeps the badge inside the view's bounds while staying as close to the
                // icon as possible.
                badge.setX(Math.min(boundingX, anchorX));
            } else {
                badge.setX(Math.max(boundingX, anchorX));
            }
            badge.setY(Math.max(boundingY, anchorY));
        }
    }
}
