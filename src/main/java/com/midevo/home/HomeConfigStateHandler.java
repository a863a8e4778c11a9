package com.midevo.home;

/**
 * Handler of the state of the current grid size configuration.
 */
public final class HomeConfigStateHandler {

    /**
     * This enum specifies possible configuration states.
     */
    public enum ConfigState {
        /**
         * State specifying that the configuration is being changed.
         */
        ONGOING_CHANGE,
        /**
         * State specifying that the configuration data is being created at first Home launch.
         */
        ONGOING_FIRST_INITIALIZATION,
        /**
         * State specifying that the configuration is unchanged.
         */
        UNCHANGED
    }

    /**
     * Process-wide state. It is only honoured while sIsEnabled is true.
     */
    private static ConfigState sConfigState = ConfigState.UNCHANGED;
    private static boolean sIsEnabled = false;

    /**
     * Sets the internal state to the provided state.
     *
     * @param configState The current configuration state.
     */
    public static synchronized void setState(ConfigState configState) {
        sConfigState = configState;
    }

    /**
     * Gets the current configuration state.
     *
     * @return The current configuration state.
     */
    public static synchronized ConfigState getState() {
        // While disabled this always reports UNCHANGED, so a state set earlier takes effect only
        // when enabling follows.
        return sIsEnabled ? sConfigState : ConfigState.UNCHANGED;
    }

    /**
     * Checks if the configuration is being changed.
     *
     * @return true if the configuration is being changed, otherwise false.
     */
    public static synchronized boolean hasConfigChanged() {
        // True only when enabled and the state is ONGOING_CHANGE. The first-initialization state
        // does not count as a change.
        return sIsEnabled && ConfigState.ONGOING_CHANGE == sConfigState;
    }

    /**
     * Sets if reading of the configuration setup is enabled.
     *
     * @param isEnabled true if reading of the configuration setup should be enabled, otherwise
     *                  false.
     */
    public static synchronized void setEnabled(boolean isEnabled) {
        sIsEnabled = isEnabled;
    }
}
