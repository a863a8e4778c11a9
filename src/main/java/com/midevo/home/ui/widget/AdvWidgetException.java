/*
 * Unchecked exception that the default uncaught-exception handler passes straight to the previous
 * default handler, without notifying widget observers.
 */
package com.midevo.home.ui.widget;

public class AdvWidgetException extends RuntimeException {

	public AdvWidgetException() {
		super();
	}

	public AdvWidgetException(String detailMessage) {
		super(detailMessage);
	}

}
