package com.midevo.home.transfer;

import com.midevo.flix.components.Image;

/**
 * A interface class to be implemented by classes that want to act a DragAndDrop target.
 * Can delegate events between enter, over, drop and exit. Should follow this order.
 *
 * Not all methods will always be called. Think about possible state problems before implementing this interface.
 */
public interface DropTarget {

    /**
     * Called when an icon is dragged over a droppable area
     * @param transferable The object being transferred.
     * @return true if target is accepted by the view
     */
    boolean enter(Transferable transferable, Image transferIcon, TransferEvent transferContext);

    /**
     * Continuously called when an icon is being dragged on a droppable area
     * @param dragViewGroup ViewGroup where item resides at
     */
    void over(Transferable transferable, TransferView dragViewGroup, TransferEvent transferContext);

    /**
     * Called when an icon has been dropped in a droppable area (DropTarget). When successfully dropped, you are
     * responsible for calling transferFinished.
     * @param transferFinished Call when target drop is handled.
     * @see DropCallback
     */
    void drop(Transferable transferable, int action, Image transferIcon, DropCallback transferFinished);

    /**
     * Called when an icon has been dragged out of a droppable area
     */
    void exit(Transferable transferable, Image transferIcon);

    /**
     * This class is just to keep track of interesting info needed by drop target
     * to properly positioning a dragged item into the drop target, in our case
     * the layout manager of the destination drop target needs to know what is the
     * relative top left corner of the dragged item (not the touching point).
     *
     * All x,y are relative to the dropTarget the caller received for all drag command, cf {@link DropTarget}.
     */
    public class TransferEvent {
        /** The local position of the item overlay */
        public float xLocalItemPosition;
        public float yLocalItemPosition;

        /** The global position of the item overlay */
        public float xScreenItemPosition;
        public float yScreenItemPosition;

        /** The global position of the finger that is pressing the item overlay */
        public float xScreenTouchPosition;
        public float yScreenTouchPosition;


        /** Overriding so that we can get a good string **/
        @Override
        public String toString() {
            // Local values are relative to the drop target; the world and screen values are
            // global, as the field comments say.
            String builder = toShortString() + " [x=" + xLocalItemPosition + ", y=" + yLocalItemPosition + " x-world= " + xScreenItemPosition
                    + ", y-world=" + yScreenItemPosition + " x-screen=" + xScreenTouchPosition + ", y-screen=" + yScreenTouchPosition + " ]";
            return builder;
        }

        /**
         * Rebuilds Object.toString() but with the simple class name, for example
         * "TransferEvent@1a2b3c".
         */
        private String toShortString() {
            String fullClassName = this.getClass().getName();
            String result = fullClassName;
            int lastDotPosition = fullClassName.lastIndexOf('.');
            // Classes in the default package have no dot, so the full name is used as it stands.
            if (lastDotPosition != -1) {
                result = fullClassName.substring(lastDotPosition + 1);
            }

            return new StringBuilder().append(result).append('@').append(Integer.toHexString(hashCode())).toString();
        }
    }

    /**
     * A target calls this once its drop is handled; if it never calls it, the transfer does not
     * finish.
     */
    public interface DropCallback {
        void dropFinished(int action, DropEvent event);
    }
}
