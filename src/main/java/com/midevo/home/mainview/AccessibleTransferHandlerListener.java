/*
 * Gives a 50 ms vibration whenever a transfer starts. When accessibility is on and the picked-up
 * component is a page item view, it also sends a spoken announcement built from a localized format
 * string and the item's button description. The end of a transfer triggers nothing.
 */
package com.midevo.home.mainview;

import android.content.Context;
import android.os.Vibrator;
import android.view.accessibility.AccessibilityEvent;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.home.R;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.ui.pageview.PageItemView;

/**
 * Custom events for the {@link com.midevo.home.transfer.TransferHandler},
 * for accessibility purpose
 */
public class AccessibleTransferHandlerListener implements TransferView.TransferViewListener {

    private final Scene mScene;
    private final Vibrator mVibrator;

    public AccessibleTransferHandlerListener(Scene scene) {
        mScene = scene;
        // The vibrator is looked up once from the scene's context, so the scene must already have
        // a usable context when it is passed in.
        mVibrator = (Vibrator)scene.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onTransferStart(Transferable transferable) {
        // Vibrates on every start, even when accessibility is off or the transferable is null.
        mVibrator.vibrate(50L);

        Accessibility accessibility = mScene.getAccessibility();
        // The null check and the type check both guard the cast below; any other component type
        // gets only the vibration.
        if (accessibility.isEnabled() && (transferable != null)
                && transferable.getComponent() instanceof PageItemView) {
            PageItemView pageItemView = (PageItemView)transferable.getComponent();
            // The format string is expected to hold one placeholder, which is filled with the
            // picked-up item's button description.
            String text = String.format(mScene.getContext()
                    .getString(R.string.tts_item_picked_up), pageItemView.getButton().getDescription());
            accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, text);
        }
    }

    @Override
    public void onTransferEnd() {
    }
}
