/*
 * Caches per-page-view display settings for item icon views: text line counts, text sizes, colors,
 * label margins and icon sizes, read from the resource manager and user settings. It reapplies
 * them to icon label views on request. The constructor registers a settings listener that reruns
 * updateConfiguration whenever icon size or stage label visibility changes, so onDestroy must be
 * called to unregister it. Subclasses build views and then call updateIconLabelView,
 * updateViewParameters and updateViewUnavailabilityBadge to push icon, label, cached styling and
 * the unavailability badge onto them. Page views are told apart by name strings such as "apptray",
 * "desktop", "stage" and "folder".
 */
package com.midevo.home.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.midevo.flix.components.Scene;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.Item;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewFactory;

/**
 * A common stuff used by all ItemViewCreator:s.
 */
public abstract class ItemViewCreatorBase implements PageItemViewFactory.ItemViewCreator {

    /**
     * Kept so the settings listener and shouldUseDesktopMultiLineLabels can read resources after
     * construction; it is assigned first in the constructor because updateConfiguration already
     * depends on it.
     */
    protected final ResourceManager mResourceManager;

    private final UserSettings mUserSettings;

    /**
     * Held in a field so onDestroy can remove the same instance that the constructor registered.
     */
    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * App tray values, all refreshed together by updateConfiguration; the icon size is two more
     * than the user's setting.
     */
    private int mAppTrayTextLines;
    private float mAppTrayIconLabelMargin;
    private int mAppTrayTextSize;
    private int mAppTrayMaxTextSize;
    private int mAppTrayIconSize;
    private int mAppTrayTextColor;
    private int mAppTrayTextShadowColor;

    /**
     * Desktop values; the line count and maximum text size switch between a multi-line and a
     * single-line resource pair.
     */
    private int mDesktopTextLines;
    private int mDesktopTextSize;
    private int mDesktopMaxTextSize;
    private float mDesktopIconLabelMargin;
    private int mDesktopIconSize;
    private int mDesktopTextColor;
    private int mDesktopTextShadowColor;

    /**
     * Line count used for labels inside an open folder, which has no other cached styling here.
     */
    private int mOpenFolderTextLines;

    /**
     * Stage values, including the mirror size handed to setupMirroredIcon through
     * getStageMirrorSize.
     */
    private int mStageTextLines;
    private int mStageMirrorSize;
    private float mStageIconLabelMargin;
    private int mStageTextSize;
    private int mStageMaxTextSize;
    private int mStageIconSize;
    private int mStageTextColor;
    private int mStageTextShadowColor;

    public ItemViewCreatorBase(ResourceManager resources, UserSettings userSettings) {
        mResourceManager = resources;
        mUserSettings = userSettings;
        // Both callbacks reload every cached value from the resource manager given at
        // construction, since icon sizes and the stage-label setting feed several fields.
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                ItemViewCreatorBase.this.updateConfiguration(mResourceManager);
            }

            @Override
            public void onShowLabelsInStageChanged() {
                ItemViewCreatorBase.this.updateConfiguration(mResourceManager);
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);
        // Runs while this constructor is still executing, so an override of updateConfiguration in
        // a subclass would see that subclass's fields before its own constructor has set them.
        updateConfiguration(resources);
    }

    @Override
    public void onDestroy() {
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public void updateConfiguration(ResourceManager resources) {
        // One TypedValue is reused for the three margin reads; each float is copied out before the
        // next getValue overwrites it.
        TypedValue outValue = new TypedValue();

        mAppTrayTextLines = resources.getInteger(R.integer.apptray_text_lines);

        mAppTrayTextSize = resources.getDimensionPixelSize(R.dimen.apptray_text_size);
        mAppTrayMaxTextSize = resources.getDimensionPixelSize(R.dimen.apptray_max_text_size);
        mAppTrayTextColor = resources.getColor(R.color.apptray_text_color);
        mAppTrayTextShadowColor = resources.getColor(R.color.apptray_text_shadow_color);
        resources.getValue(R.fraction.apptray_icon_label_margin, outValue, true);
        mAppTrayIconLabelMargin = outValue.getFloat();
        // Each icon size is the user setting for that icon type plus two, e.g. a setting of 96
        // gives a maximum icon size of 98.
        mAppTrayIconSize = mUserSettings.getIconSize(UserSettings.IconType.APPTRAY_ICON) + 2;

        mStageIconSize = mUserSettings.getIconSize(UserSettings.IconType.STAGE_ICON) + 2;

        mDesktopIconSize = mUserSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON) + 2;
        // Multi-line desktop labels apply when the resource flag is set or the icon mode is
        // "small"; the line count and maximum text size then both come from the multi-line
        // resources.
        if (shouldUseDesktopMultiLineLabels()) {
            mDesktopTextLines = resources.getInteger(R.integer.desktop_text_lines_multiline);
            mDesktopMaxTextSize = resources.getDimensionPixelSize(R.dimen.desktop_max_text_size_multiline);
        } else {
            mDesktopTextLines = resources.getInteger(R.integer.desktop_text_lines);
            mDesktopMaxTextSize = resources.getDimensionPixelSize(R.dimen.desktop_max_text_size);
        }

        mDesktopTextSize = resources.getDimensionPixelSize(R.dimen.desktop_text_size);
        mDesktopTextColor = resources.getColor(R.color.desktop_text_color);
        mDesktopTextShadowColor = resources.getColor(R.color.desktop_text_shadow_color);
        resources.getValue(R.fraction.desktop_icon_label_margin, outValue, true);
        mDesktopIconLabelMargin = outValue.getFloat();

        mStageTextLines = resources.getInteger(R.integer.stage_text_lines);
        mStageMirrorSize = resources.getDimensionPixelSize(R.dimen.stage_mirror_size);
        mStageTextSize = resources.getDimensionPixelSize(R.dimen.stage_text_size);
        mStageMaxTextSize = resources.getDimensionPixelSize(R.dimen.stage_max_text_size);
        mStageTextColor = resources.getColor(R.color.stage_text_color);
        mStageTextShadowColor = resources.getColor(R.color.stage_text_shadow_color);
        resources.getValue(R.fraction.stage_icon_label_margin, outValue, true);
        mStageIconLabelMargin = outValue.getFloat();

        mOpenFolderTextLines = resources.getInteger(R.integer.open_folder_text_lines);
    }

    /**
     * Reads through mResourceManager rather than the argument of updateConfiguration, so a
     * different manager passed there does not change this flag.
     */
    private boolean shouldUseDesktopMultiLineLabels() {
        return mResourceManager.getBoolean(R.bool.desktop_use_multiline_labels)
                || "small".equals(mUserSettings.getIconMode());
    }

    /**
     * && binds tighter than ||, so a label is included when stage labels are enabled, or else when
     * the item's page view is neither "stage" nor "stage_dynamic"; a desktop item always gets one,
     * a stage item only when the setting is on.
     */
    protected boolean includedLabel(Item item) {
        return mUserSettings.shouldShowLabelsInStage()
                || !"stage".equals(item.getPageViewName()) && !"stage_dynamic".equals(item.getPageViewName());
    }

    /**
     * Maps a page view name to its cached line count: "desktop_automatic" shares the desktop
     * count, "stage_dynamic" the stage count, "folder" the open folder count, and null or any
     * unrecognized name falls back to one line.
     */
    protected int getItemViewTextLines(String pageViewName) {
        int lines = 1;

        if (pageViewName == null) {
            return lines;
        }

        if ("apptray".equals(pageViewName))
            lines = mAppTrayTextLines;
        else if ("desktop".equals(pageViewName) || "desktop_automatic".equals(pageViewName))
            lines = mDesktopTextLines;
        else if ("stage".equals(pageViewName) || "stage_dynamic".equals(pageViewName))
            lines = mStageTextLines;
        else if ("folder".equals(pageViewName)) {
            lines = mOpenFolderTextLines;
        }
        return lines;
    }

    protected int getStageMirrorSize() {
        return mStageMirrorSize;
    }

    /**
     * Checks whether the icon mirror effect is allowed for the item in the stage.
     *
     * @param item The Item to check.
     * @return true if the item in stage may have mirrored icon, false otherwise.
     */
    protected boolean hasIconMirrorEffect(Item item) {
        // With this default updateIconLabelView never calls setupMirroredIcon; a subclass must
        // override it to enable mirroring.
        return false;
    }

    /**
     * Landscape is decided by the scene being wider than the height. In landscape the x offset is
     * half the width the bitmap gained, e.g. 96 growing to 120 gives 12, and the y offset a
     * quarter of mirrorSize. In portrait the y offset is the full mirrorSize, and the top touch
     * padding of the button and blocking area is set to minus a fifth of the view height.
     */
    protected Bitmap setupMirroredIcon(IconLabelView itemView, Bitmap icon, int mirrorSize) {
        Scene scene = itemView.getScene();
        Context context = scene.getContext();
        // Captured before the icon is replaced, because the landscape offset needs how much the
        // width grew.
        float previousWidth = icon.getWidth();

        final boolean landscape = scene.getWidth() > scene.getHeight();

        icon = IconUtilities.createMirrorBitmap(context, icon, mirrorSize, landscape);

        if (landscape) {
            itemView.setIconOffset((icon.getWidth() - previousWidth) * 0.5f, mirrorSize * 0.25f);
        } else {
            itemView.setIconOffset(0, mirrorSize);
            itemView.getButton().setTouchPadding(0, -itemView.getHeight() * 0.2f, 0, 0);
            itemView.getBlockingArea().setTouchPadding(0, -itemView.getHeight() * 0.2f, 0, 0);
        }
        return icon;
    }

    /**
     * Update icon label view parameters depending on its position.
     *
     * @param viewName The name of the view to get parameters for.
     * @param iconLabelView The icon label view to update.
     */
    protected void updateViewParameters(String viewName, IconLabelView iconLabelView) {
        // A Java switch on a String throws NullPointerException for a null viewName, so callers
        // must pass a non-null name; unknown names leave the view unchanged.
        switch (viewName) {
            case "apptray":
                iconLabelView.setMaxIconSize(mAppTrayIconSize);
                iconLabelView.setMaxTextSize(mAppTrayMaxTextSize);
                iconLabelView.setTextSize(mAppTrayTextSize);
                iconLabelView.setCenterVertically(true);
                iconLabelView.setTextColor(mAppTrayTextColor);
                setShadowColor(iconLabelView, mAppTrayTextShadowColor);
                iconLabelView.setTextIconMargin(mAppTrayIconLabelMargin);
                break;
            case "desktop":
            case "desktop_automatic":
                iconLabelView.setMaxIconSize(mDesktopIconSize);
                iconLabelView.setMaxTextSize(mDesktopMaxTextSize);
                iconLabelView.setTextSize(mDesktopTextSize);
                iconLabelView.setCenterVertically(true);
                iconLabelView.setTextColor(mDesktopTextColor);
                setShadowColor(iconLabelView, mDesktopTextShadowColor);
                iconLabelView.setTextIconMargin(mDesktopIconLabelMargin);
                break;
            case "stage":
            case "stage_dynamic":
                iconLabelView.setMaxIconSize(mStageIconSize);
                iconLabelView.setMaxTextSize(mStageMaxTextSize);
                iconLabelView.setTextSize(mStageTextSize);
                iconLabelView.setCenterVertically(true);
                iconLabelView.setTextColor(mStageTextColor);
                setShadowColor(iconLabelView, mStageTextShadowColor);
                iconLabelView.setTextIconMargin(mStageIconLabelMargin);
                // Only stage views set label visibility here: 3 with tablet layout and 2 otherwise
                // when stage labels are shown, 0 when they are not.
                int labelVisibility;
                if (mUserSettings.shouldShowLabelsInStage()) {
                    labelVisibility = HomeApplication.useTabletLayout()
                            ? 3
                            : 2;
                } else {
                    labelVisibility = 0;
                }
                iconLabelView.setLabelVisibility(labelVisibility);
        }
    }

    /**
     * A shadow color of 0 skips the call, so no shadow layer is set; any other color gets radius 2
     * with offset 1, 1.
     */
    private static void setShadowColor(IconLabelView iconLabelView, int shadowColor) {
        if (shadowColor != 0) {
            iconLabelView.setTextShadowLayer(2f, 1, 1, shadowColor);
        }
    }

    /**
     * Update icon label view parameters depending on current configuration.
     *
     * @param iconLabelView The icon label view to update.
     * @param item The item.
     * @param resourceItem The resource item.
     * @param iconBitmap The icon bitmap.
     */
    protected void updateIconLabelView(IconLabelView iconLabelView, Item item, ResourceItem resourceItem, Bitmap iconBitmap) {
        // The given bitmap is used unless hasIconMirrorEffect returns true, in which case the
        // mirrored copy replaces it and the view's offsets and touch padding change as well.
        Bitmap icon = iconBitmap;
        if (hasIconMirrorEffect(item)) {
            icon = setupMirroredIcon(iconLabelView, iconBitmap, getStageMirrorSize());
        }
        String viewName = item.getPageViewName();
        String label = resourceItem.getLabel();

        iconLabelView.setIcon(icon);
        // The line count follows the item's page view name, so a null name yields a single line.
        iconLabelView.setLabel(label, getItemViewTextLines(viewName));
        iconLabelView.setContentDescription(resourceItem.getContentDescription());
    }

    /**
     * A null package name counts as available and removes the badge; otherwise the package handler
     * decides for that package and the item's user.
     */
    protected void updateViewUnavailabilityBadge(PageItemView pageItemView, Item item, PackageHandler packageHandler) {
        String componentPackageName = item.getPackageName();
        boolean unavailable = componentPackageName != null
                && packageHandler.isPackageUnavailable(componentPackageName, item.getUser());
        if (unavailable) {
            pageItemView.addUnavailableBadge();
        } else {
            pageItemView.removeUnavailableBadge();
        }
    }
}
