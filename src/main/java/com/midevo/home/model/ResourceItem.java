package com.midevo.home.model;

/**
 * The ResourceItem interface represents the visual representation of an {@link Item}.
 *
 * It contains information about the label and content description of an {@link Item}.
 */

public interface ResourceItem {

    /**
     * Returns the label set for an {@link Item} associated with {@code this}.
     *
     * This label is the text that will be rendered in a user interface, it is the visual text for
     * an {@link Item}.
     *
     * @return a String representation of the label set for an Item associated with {@code this}
     */
    public String getLabel();

    /**
     * Returns the content description associated with an {@link Item} associated with {@code this}.
     *
     * The content description is a textual representation designed for accessibility purposes.
     *
     * @return a String representation holding the content description of an Item associated with
     *         {@code this}.
     */
    public String getContentDescription();

    /**
     * Used to test if the item contains the default resource, in which case a new one will be requested.
     *
     * @return whether the resource is a default resource.
     */
    public boolean isDefault();
}
