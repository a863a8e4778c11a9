package com.midevo.home.customization;

/**
 * Interface for configuring the Home desktop for the device and performing
 * whatever other customization operation is required. Implementations are
 * supplied by a {@link CustomizationFactory} and executed by
 * {@link CustomizationProcess}.
 * <p>
 * If you call the customizations yourself you need to follow the life cycle
 * of the customizations and call methods in the order they are listed.
 * </p>
 * <i>Life cycle:</i> <br>
 * 1. {@link #preCustomization(int)}<br>
 * 2. {@link #clearData()} {@link #applyCustomization()} {@link #storeData()}
 * <br>
 * 3. {@link #postCustomization()} <br>
 * 4. {@link #finalizeCustomization()}
 */
public interface Customization {

    /**
     * Do anything you need to before customization.
     * 
     * @param previousCustomizations Bit mask with status of which customizations that have been completed previously.
     */
    void preCustomization(int previousCustomizations);

    /**
     * Used to remove old customization data.
     */
    void clearData();

    /**
     * Implement the customization needed.
     * 
     * @return {@code true} if customization processed without errors.
     */
    boolean applyCustomization();

    /**
     * Used to store the customization data once it has been applied.
     */
    void storeData();

    /**
     * Do anything you need to after customization.
     */
    void postCustomization();

    /**
     * Do anything you need to after customization to finalize customization.
     * Can be used for things that need to be performed after all
     * customizations.
     */
    void finalizeCustomization();

    /**
     * @return The name of this Customization, used for logging.
     */
    String getName();
    
    /**
     * Should return a unique customization identifier. It is used as a bit
     * in a bit mask, such as 0x1.
     * 
     * @return A positive integer identifying this customization. 
     */
    int getCustomizationIdentifier();
}
