package com.midevo.home.transfer;

/**
 * Interface for handling transfers between a DragSource and a DropTarget.
 */
public interface TransferHandler {

    /**
     * Initiate a transfer process for a given transferable object.
     * @param source the DragSource that originating the call.
     * @param id the unique id that the source chose for the transferable.
     * @param transferable the object to transfer. NOTE: Might not support all automatic
     * strategies to return data to the original source in case of a failed transfer;
     * in this case it may be up to the DragSource receiving the onTransferCanceled()
     * call back to rebuild the proper states.
     * @param xOffset see {@link DropTarget.TransferEvent#xLocalItemPosition}
     * @param yOffset see {@link DropTarget.TransferEvent#yLocalItemPosition}
     */
    void startTransfer(DragSource source, int id, Transferable transferable, float xOffset, float yOffset);

    /**
     * Determine if this DragSource is originator of ongoing transfer.
     * @param source to be evaluated if it is current transfer originator.
     * @return true if this source is originator of current transfer.
     */
    boolean isOurTransfer(DragSource source);

    /**
     * Determine if this DropTarget is target of ongoing transfer.
     * @param target to be evaluated if it is current transfer target.
     * @return true if this drop target is target of current transfer.
     */
    boolean isOurTransfer(DropTarget target);

    /**
     * @return true if a transfer is currently being handled.
     */
    boolean isInTransfer();

    /**
     * If a transfer to handle is in progress, cancel it.
     */
    void cancelTransfer();
}
