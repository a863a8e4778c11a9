package com.midevo.home.transfer;

/**
 * A interface class to be implemented by classes that want to act a DragAndDrop source.
 */
public interface DragSource {
    /**
     * To be called by DropTarget when item was successfully dropped.
     * @param dragObject The object transferred.
     * @param dropEvent The DropEvent, #drop.
     */
    public void onTransferCompleted(Transferable dragObject, DropEvent dropEvent);

    /**
     * To be called by DropTarget when transfer succeeded, but transferable preferred
     * to be send back to its original source. Or when the Drag and drop operation is cancelled
     * @param transferable Object to transfer
     */
    public void onTransferCanceled(Transferable transferable);


}
