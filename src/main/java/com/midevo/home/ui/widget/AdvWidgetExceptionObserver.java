/*
 * Callbacks that the widget exception handler sends for caught exceptions, state updates and
 * uncaught widget crashes.
 */
package com.midevo.home.ui.widget;

import java.util.UUID;

public interface AdvWidgetExceptionObserver {

	void onCaughtException(Exception e, UUID uuid);

	void onExceptionUpdateState(UUID uuid);

	void onUncaughtException(Exception e);

}
