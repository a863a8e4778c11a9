package com.midevo.home.customization;

import java.util.List;

/**
 * Interface class for creating {@link Customization} instances.
 */
public interface CustomizationFactory {

    /**
     * Order of the returned list is the order customizations run in.
     */
    public List<Customization> getCustomizations();
}
