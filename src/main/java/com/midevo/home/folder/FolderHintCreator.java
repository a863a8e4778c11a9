package com.midevo.home.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityEvent;

import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.home.R;
import com.midevo.home.presenter.view.IconLabelView;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.util.FolderIconUtils;

import java.util.ArrayList;

/**
 * Builds the folder-shaped hint image shown when a dragged item hovers over an icon, and reports
 * icon offsets used to position it.
 */
public class FolderHintCreator {
    private final Context mContext;
    private final Image mHintImage;
    private final Scene mScene;
    private final FolderIconUtils mFolderIconUtils;
    private final UserSettings mUserSettings;

    public FolderHintCreator(Scene scene, UserSettings userSettings) {
        mContext = scene.getContext();
        mScene = scene;
        mUserSettings = userSettings;
        // One Image is reused for every hint, so each createHint call replaces the bitmap of the
        // previously returned image.
        mHintImage = new Image(scene);
        mFolderIconUtils = FolderIconUtils.getInstance(mContext, userSettings);
    }

    /**
     * Creates a folder hint image for the item view that a dragged item is
     * hovering over.
     *
     * @param overlappedView The item view over which the dragged item is hovering.
     * @return The hint image, or null if the view is not an {@link IconLabelView}.
     */
    public Image createHint(PageItemView overlappedView) {
        Image hintImage = null;
        if (overlappedView instanceof IconLabelView) {
            // Assumes an IconLabelView always has an image; unlike getIconX, there is no null
            // check here.
            Bitmap overlappedIcon = ((IconLabelView) overlappedView).getImage().getBitmap();
            Bitmap hintBitmap = createHintBitmap(overlappedIcon);
            mHintImage.setBitmap(hintBitmap);
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.accessibility_hint_showing_folder_opening));
            }
            hintImage = mHintImage;
        }
        return hintImage;
    }

    private Bitmap createHintBitmap(Bitmap miniatureBitmap) {
        ArrayList<Bitmap> miniatures = new ArrayList<Bitmap>(1);
        miniatures.add(miniatureBitmap);
        // A folder icon built from this single miniature previews what the merged folder would
        // look like.
        Bitmap folderBg = mFolderIconUtils.generateFolderIcon(mUserSettings, miniatures);
        // Falls back to a copy of the default folder background when generation yields nothing, so
        // the hint always has a bitmap.
        if (folderBg == null) {
            folderBg = mFolderIconUtils.getDefaultFolderBackgroundCopy();
        }
        return folderBg;
    }

    /**
     * Gets the icon's x position depending on its view type.
     *
     * @param itemView the view's main object.
     * @return the view's x position.
     */
    public float getIconX(PageItemView itemView) {
        // Views that are not an IconLabelView, or have no image, give an offset of 0.
        float xPosition = 0;
        if (itemView instanceof IconLabelView) {
            if (((IconLabelView) itemView).getImage() != null) {
                xPosition = ((IconLabelView) itemView).getImage().getX();
            }
        }

        return xPosition;
    }

    /**
     * Gets the icon's y position depending on its view type.
     *
     * @param itemView the view's main object.
     * @return the view's y position.
     */
    public float getIconY(PageItemView itemView) {
        float yPosition = 0;
        if (itemView instanceof IconLabelView) {
            if (((IconLabelView) itemView).getImage() != null) {
                yPosition = ((IconLabelView) itemView).getImage().getY();
            }
        }

        return yPosition;
    }

}
