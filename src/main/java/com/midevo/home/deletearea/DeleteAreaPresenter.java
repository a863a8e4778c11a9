/*
 * Wires the delete drop zone into drag and drop by attaching a DropTarget to the view's drop zone
 * component. Entering the zone tints the dragged image and highlights the view. Leaving undoes the
 * tint and dismisses any pending folder confirmation. A drop deletes at once, or for a folder item
 * asks for confirmation in a dialog first, and confirming takes the same finish path as a direct
 * delete. That path announces the removal, notifies the listener, plays the drop animation and
 * then the view's exit, and finally reports the drop as finished to the callback.
 */
package com.midevo.home.deletearea;

import android.graphics.Paint;
import android.view.accessibility.AccessibilityEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.flix.util.Animation;
import com.midevo.home.DialogFactory;
import com.midevo.home.DialogHandler;
import com.midevo.home.R;
import com.midevo.home.data.FolderItem;
import com.midevo.home.folder.FolderDeleteDialogFragment;
import com.midevo.home.transfer.DropEvent;
import com.midevo.home.transfer.DropTarget;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.ui.pageview.PageItemView;

/**
 * Presents delete area view mode and disposes dropped item
 * and or item delete confirmation dialog.
 */
public class DeleteAreaPresenter {

    /** The view containing a delete area from the current scene */
    private final DeleteDropZoneView mDeleteAreaView;
    /**
     * Told about each dropped PageItemView once its removal goes ahead; when null, the delete
     * still animates and finishes but no one is notified.
     */
    private DeleteAreaListener mDeleteAreaListener;

    /**
     * Non-null only while a folder confirmation dialog is showing; onOk, onCancel and exit each
     * clear it, so a later exit never dismisses the same dialog twice.
     */
    private FolderDeleteDialogFragment mFolderDeleteDialogFragment;
    /**
     * True from a drop until the next enter; exit reads it to decide whether to reset the view
     * itself, because after a drop the finish or cancel path calls the view's exit instead.
     */
    private boolean mIsDropped;

    /**
     * The dialog handler is only passed on to the folder confirmation dialog.
     */
    public DeleteAreaPresenter(DeleteDropZoneView view, final DialogHandler dialogHandler) {

        mDeleteAreaView = view;
        DropTarget dropTarget = new DropTarget() {

            @Override
            public boolean enter(Transferable transferable, Image transferImage, TransferEvent event) {
                // Makes the dragged image partly transparent (alpha 136 of 255) and tints it with
                // the view's shared filter, but keeps any filter the image already carries, then
                // highlights the icon and label.
                Paint imagePaint = transferImage.getPaint();
                imagePaint.setAlpha(136);
                if (imagePaint.getColorFilter() == null) {
                    imagePaint.setColorFilter(mDeleteAreaView.getColorFilter());
                }
                mDeleteAreaView.enter();
                // Each new entry clears the flag left by an earlier drop.
                mIsDropped = false;
                Scene scene = mDeleteAreaView.getScene();
                Accessibility accessibility = scene.getAccessibility();
                if (accessibility.isEnabled()) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            scene.getContext().getString(R.string.tts_delete_area_entered));
                }
                return true;
            }

            @Override
            public void over(Transferable transferable, TransferView transferView,
                    TransferEvent event) {
            }

            @Override
            public void exit(Transferable transferable, Image transferImage) {
                if (mFolderDeleteDialogFragment != null) {
                    // Dismiss a pending folder delete confirmation dialog.
                    mFolderDeleteDialogFragment.dismiss();
                    mFolderDeleteDialogFragment = null;
                }

                // Restores full opacity and removes the tint from enter; this also removes a
                // filter the image had before enter, since enter kept an existing one.
                Paint imagePaint = transferImage.getPaint();
                imagePaint.setAlpha(255);
                if (imagePaint.getColorFilter() != null) {
                    imagePaint.setColorFilter(null);
                }
                // After a drop, the reset is left to finishDeleteDrop or onCancel, so the
                // highlight stays through the confirmation dialog or the drop animation.
                if (!mIsDropped) {
                    mDeleteAreaView.exit(null);
                }
            }

            @Override
            public void drop(final Transferable transferable, int action,
                    final Image transferImage, final DropTarget.DropCallback dropCallback) {

                final Component dropped = transferable.getComponent();
                // Set before the folder check so that an exit during the open dialog leaves the
                // view highlighted.
                mIsDropped = true;
                // Only folder items are confirmed, and only when bit 8 of the action flags is
                // clear; any other item, or a folder with that bit set, is removed straight away.
                if ((transferable.getItem() instanceof FolderItem)
                        && (action & 8) != 8) {
                    // Ask the user to confirm removing the folder
                    FolderDeleteDialogFragment.DialogListener deleteDialogFragmentListener =
                            new FolderDeleteDialogFragment.DialogListener() {

                                @Override
                                public void onOk() {
                                    finishDeleteDrop(transferImage, dropCallback, dropped);
                                    mFolderDeleteDialogFragment = null;
                                }

                                @Override
                                public void onCancel() {
                                    // Cancelling reports the drop as finished with action 0 and a
                                    // null event, and clears the highlight itself because exit
                                    // skipped it.
                                    dropCallback.dropFinished(0, null);
                                    mDeleteAreaView.exit(null);
                                    mFolderDeleteDialogFragment = null;
                                }
                            };
                    // Kept in the field so exit can dismiss the dialog if the drag leaves the zone
                    // before the user answers.
                    mFolderDeleteDialogFragment =
                            FolderDeleteDialogFragment.newInstance(deleteDialogFragmentListener, dialogHandler);
                    DialogFactory.showDialog(DialogFactory.Action.DELETE_FOLDER.getTag(),
                            mFolderDeleteDialogFragment);
                } else {
                    // No confirmation needed
                    finishDeleteDrop(transferImage, dropCallback, dropped);
                }
            }

            private void finishDeleteDrop(Image transferImage,
                    final DropTarget.DropCallback dropCallback, Component dropped) {
                // Only PageItemView drops are announced and passed to the listener; any other
                // component still gets the animation and the finish callback.
                if (dropped instanceof PageItemView) {
                    // Accessibility event for deleting an icon.
                    Scene scene = mDeleteAreaView.getScene();
                    Accessibility accessibility = scene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        // The announcement formats the dropped component's name into the removal
                        // string.
                        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                String.format(scene.getContext().getString(
                                        R.string.tts_item_removed),
                                        dropped.getName()));
                    }

                    if (mDeleteAreaListener != null) {
                        mDeleteAreaListener.onDroppedOnDeleteArea((PageItemView) dropped);
                    }
                }
                // Chains completion: when the fade-out ends, the view's exit runs, and its finish
                // reports the drop with action 1 and DropEvent(false, 1). Because exit calls its
                // listener synchronously, the callback fires right after the fade.
                Animation.Listener dropAreaExitListener = new Animation.Listener() {
                    @Override
                    public void onStart(Animation animation) {
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        mDeleteAreaView.exit(new Animation.Listener() {
                            @Override
                            public void onStart(Animation animation) {
                            }

                            @Override
                            public void onFinish(Animation animation) {
                                dropCallback.dropFinished(1,
                                        new DropEvent(false, 1));
                            }
                        });
                    }
                };

                // If the image has no bitmap, no animation is queued and the listener runs at once.
                mDeleteAreaView.dropItem(transferImage, dropAreaExitListener);
            }
        };

        // The target is stored on the drop zone component under this property key, not on the
        // whole view.
        mDeleteAreaView.getDropZone().setProperty("DropTarget.DropTarget", dropTarget);

    }

}
