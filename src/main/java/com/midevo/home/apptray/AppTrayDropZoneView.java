/*
 * Builds the drop zone component shown at the top of the AppTray: a background image, an
 * icon-and-text group, and a drop area larger than the zone. The constructor creates the children,
 * but they are only attached in onAddedTo. That method then calls updateConfiguration to size and
 * place everything from resources, and the layout runs again whenever the desktop-full state
 * flips. When a space callback is set, the zone asks it, each time it becomes visible, whether
 * desktop space remains. If none does, it switches the background and text to their desktop-full
 * variants, and the presenter reads that state to suppress drop notifications.
 */
package com.midevo.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentListeners;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.util.LayoutUtils;

/**
 * The component's own size is the visible zone, and updateConfiguration lays out all its children
 * relative to it.
 */
public final class AppTrayDropZoneView extends Component {

    /**
     * AppTrayDropZoneSpaceCallback informs the UI about available desktop space above the AppTray.
     */
    public interface AppTrayDropZoneSpaceCallback {
        /**
         * @return True if there is a space available above the AppTray drop zone, false otherwise.
         */
        boolean isSpaceAvailable();
    }

    private final Component mContent;
    /**
     * Three zone heights tall and sharing the zone's bottom edge, so it covers the zone plus two
     * further zone heights beyond its top edge. For a height of 100 it is 300 tall.
     */
    private final Component mDropArea;
    private final Image mBackground;
    private final Image mIcon;
    private final TextView mTextView;
    private final ViewWrapper mTextViewWrapper;
    private final int mIconTextMargin;

    /**
     * False until the space callback reports no room. It selects both the background and the text
     * variant.
     */
    private boolean mIsShowingDesktopFull;

    private AppTrayDropZoneSpaceCallback mAppTrayDropZoneSpaceCallback;
    /**
     * Read once at construction because the field is final, so every later layout uses this
     * direction.
     */
    private final boolean mUseLayoutDirectionRtl;

    public AppTrayDropZoneView(Scene scene, int id, int dropAreaId) {
        super(scene);
        setId(id);

        // Created here but only attached as children in onAddedTo.
        mDropArea = new Component(mScene);
        mDropArea.setId(dropAreaId);

        mBackground = new Image(mScene);
        mContent = new Component(mScene);
        mIcon = new Image(mScene);

        Context context = getScene().getContext();

        mTextView = new TextView(context);
        mTextViewWrapper = new ViewWrapper(mScene, mTextView);
        mTextViewWrapper.setOrder(1.0f);

        mIconTextMargin = context.getResources().getDimensionPixelSize(R.dimen.apptray_dropzone_icon_text_margin);

        mUseLayoutDirectionRtl = LayoutUtils.useRtlLayoutDirection(scene);
    }

    public void setAppTrayDropZoneSpaceCallback(AppTrayDropZoneSpaceCallback appTrayDropZoneSpaceCallback) {
        mAppTrayDropZoneSpaceCallback = appTrayDropZoneSpaceCallback;

        if (appTrayDropZoneSpaceCallback != null) {
            // Each call with a non-null callback adds another listener. The listener reads the
            // field when the event fires, so it always asks the most recently set callback.
            getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {
                @Override
                public void onVisibilityChanged(Component component, boolean isVisible) {
                    // Only becoming visible triggers the check; hiding leaves the current state
                    // unchanged.
                    if (isVisible) {
                        boolean isSpaceAvailable = mAppTrayDropZoneSpaceCallback.isSpaceAvailable();
                        // No space means desktop-full. setShowDesktopFull relays out the zone only
                        // when this value differs from the current state.
                        setShowDesktopFull(!isSpaceAvailable);
                    }
                }

                @Override
                public void onCullingChanged(Component component, boolean isCulledNow) {
                }
            });
        }
    }

    @Override
    public void onAddedTo(Component scene) {
        // Attaching and then laying out here means the first layout runs once the zone has been
        // added to a parent.
        addChild(mDropArea);
        addChild(mBackground);
        addChild(mContent);
        mContent.addChild(mIcon);
        mContent.addChild(mTextViewWrapper);
        updateConfiguration();
    }

    /**
     * @return returns the drop area, the area which responds to drop interactions.
     */
    public Component getDropArea() {
        return mDropArea;
    }

    /**
     * Updates the drop zone depending on the current configuration.
     */
    public void updateConfiguration() {
        Scene scene = getScene();

        Resources resources = scene.getContext().getResources();
        ResourceManager resourceManager = HomeApplication.getResourceManager(scene.getContext());

        final float dropZoneHeight =
                resourceManager.getDimension(R.dimen.apptray_dropzone_height);
        // The width follows the scene width; the height comes from resources.
        setSize(scene.getWidth(), dropZoneHeight);
        mDropArea.setSize(scene.getWidth(), 3 * dropZoneHeight);

        // Set the drop zone background

        final int backgroundResourceId = (mIsShowingDesktopFull)
                ? R.drawable.apptray_dropzone_background_desktop_full
                : R.drawable.apptray_dropzone_background;
        // May return null; the branch below handles that by hiding the background.
        final Bitmap backgroundBitmap = ResourceManager.getBitmapFromPotentialNullResource(resources, backgroundResourceId);
        mBackground.setBitmap(backgroundBitmap);

        // Set the content of the drop zone

        TypedValue typedValue = new TypedValue();
        resourceManager.getValue(R.fraction.apptray_dropzone_icon_offset, typedValue, true);
        // Shifts the content's vertical anchor away from the centre: an offset of 0.1 places it at
        // 0.6.
        float iconOffset = typedValue.getFloat();

        mIcon.setBitmap(R.drawable.apptray_dropzone_icon);
        // The right padding makes the gap between icon and text, because the text is pinned
        // against the icon's right edge.
        mIcon.setPadding(0, 0, mIconTextMargin, 0);

        // Set the size of the text in the drop zone

        int textWidth;
        int maxTextHeight;
        // With a background bitmap, its height bounds the text; without one, the resource zone
        // height does, and the empty background is hidden.
        if (backgroundBitmap != null) {
            // Stretches the background to the scene width while keeping its height.
            mBackground.setScalingToSize(getScene().getWidth(), mBackground.getHeight());
            // The text gets whatever width the icon leaves: for a scene 1080 wide and an icon 96
            // wide, that is 984 px.
            textWidth = (int) (getScene().getWidth() - mIcon.getWidth());
            maxTextHeight = (int) mBackground.getHeight();
            mBackground.setVisible(true);
        } else {
            textWidth = (int) (scene.getWidth() - mIcon.getWidth());
            maxTextHeight = (int) dropZoneHeight;
            mBackground.setVisible(false);
        }

        int textResourceId = mIsShowingDesktopFull ? R.string.apptray_dropzone_text_desktop_full
                : R.string.apptray_dropzone_text;
        int textColor = resourceManager.getColor(R.color.apptray_dropzone_text_color);
        int textShadowColor = resourceManager.getColor(R.color.apptray_dropzone_text_shadow_color);

        mTextView.setMaxLines(2);
        mTextView.setSingleLine(false);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setText(textResourceId);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.apptray_dropzone_text_size));
        mTextView.setTextColor(textColor);
        // Adds a shadow only when a non-transparent colour is configured.
        if (textShadowColor != Color.TRANSPARENT) {
            mTextView.setShadowLayer(2.0f, 1.0f, 1.0f, textShadowColor);
        }
        mTextView.setMaxWidth(textWidth);
        mTextView.setMaxHeight(maxTextHeight);

        mTextViewWrapper.setSize(-1.0f, -1.0f);
        mTextViewWrapper.setPivotPoint(0, 0.5f);

        final float contentHorizontalPosition = 0.5f;
        final float contentVerticalPosition = 0.5f + iconOffset;

        // Pins the text's left-middle point to the icon's right side, just below the icon's
        // vertical middle.
        Layouter.place(mTextViewWrapper, 0.0f, 0.5f, mIcon, 1.0f, 0.525f);
        // Resizes the content to enclose the icon and text, so centring the content centres the
        // pair.
        Layouter.envelopDescendants(mContent);
        Layouter.place(mContent, 0.5f, 0.5f, this, contentHorizontalPosition, contentVerticalPosition);
        Layouter.place(mBackground, 0.5f, 1.0f, this, 0.5f, 1.0f);
        Layouter.place(mDropArea, 0.5f, 1.0f, this, 0.5f, 1.0f);

        if (mUseLayoutDirectionRtl) {
            // Mirrors only after all placement is done, so the finished layout is flipped as a
            // whole.
            mirrorLayout();
        }
    }

    /**
     * Called when AppTrayDropZoneView is about to get destroyed.
     */
    public void onDestroy() {
        // After this, the visibility listener no longer has a callback to ask.
        mAppTrayDropZoneSpaceCallback = null;
    }

    /**
     * Sets the view to show that the desktop is full or not.
     *
     * @param showDesktopFull True if the desktop is full, false otherwise.
     */
    private void setShowDesktopFull(boolean showDesktopFull) {
        // Avoids a full relayout each time the zone is shown in the same state.
        if (mIsShowingDesktopFull != showDesktopFull) {
            mIsShowingDesktopFull = showDesktopFull;
            updateConfiguration();
        }
    }

    /**
     * @return True if the view is showing that the desktop is full, false otherwise.
     */
    public boolean isShowingDesktopFull() {
        // The presenter's drop target checks this to skip notifying while the desktop is full.
        return mIsShowingDesktopFull;
    }
}
