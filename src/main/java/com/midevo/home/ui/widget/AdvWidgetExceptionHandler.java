/*
 * Installs itself as the process-wide default uncaught-exception handler and sorts crashes by
 * where they came from. A crash whose stack trace holds an advancedwidget class is handed to the
 * observers on the handler's thread before the previous handler runs. Other crashes are tracked
 * and then forwarded. An AdvWidgetException goes straight to the previous handler. Host views
 * report caught exceptions through handleException, and static helpers build a comma-joined
 * description for logging and tracking. Every branch of uncaughtException ends in the saved
 * previous handler.
 */
package com.midevo.home.ui.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.midevo.flix.debug.Logx;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.util.HomeDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdvWidgetExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Handler that was the default before this one was installed; onDestroy reinstates it and each
	 * crash path ends by calling it.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

	/**
	 * Observers in the order they were added; duplicates are kept, so an observer added twice is
	 * notified twice, and each remove call drops only one entry.
	 */
	private final List<AdvWidgetExceptionObserver> mAdvWidgetExceptionObservers = new ArrayList<AdvWidgetExceptionObserver>();

	/**
	 * Its looper thread is where observers receive caught-exception notices and uncaught widget
	 * crashes.
	 */
	private final Handler mHandler;

	public AdvWidgetExceptionHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The current default is saved only on the first call, because a later call would find this
	 * object already installed and would record it as its own previous handler.
	 */
	public void setDefaultUncaughtExceptionHandler() {
		if (mDefaultUncaughtExceptionHandler == null) {
			mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void onDestroy() {
		mAdvWidgetExceptionObservers.clear();
		Thread.setDefaultUncaughtExceptionHandler(mDefaultUncaughtExceptionHandler);
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		boolean isAdvWidgetSource = getExceptionSource(thread, ex).equals("AdvWidget");

		// An AdvWidgetException skips the observers even when widget code threw it.
		if (ex instanceof AdvWidgetException) {
			mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
		} else if (isAdvWidgetSource) {
			// Observers are notified on the handler's thread, and the default handler runs only
			// after they have been notified. An Error is wrapped before it is passed to observers.
			Runnable notifyAndForward = new Runnable() {

				@Override
				public void run() {
					Exception exception = ex instanceof Exception ? (Exception) ex : new RuntimeException(ex);
					// Observers find the failing widget in the trace, so a wrapper carries the error's.
					exception.setStackTrace(ex.getStackTrace());
					notifyUncaughtException(exception);
					mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			};
			// A crash on the looper's own thread has already unwound that thread's loop, so a
			// posted message would never run there, and the work is done inline instead.
			if (mHandler.getLooper().getThread() == thread) {
				notifyAndForward.run();
			} else {
				// From any other thread the post returns at once, and the previous handler runs
				// later on the looper thread.
				mHandler.post(notifyAndForward);
			}
		} else {
			// Still crash, but tracking the exception for other packages than the own.
			TrackingUtil.trackException(thread, ex);
			mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Frames are scanned from the top, and the search stops at the first class name that starts
	 * with either advancedwidget package prefix; a trace with no such frame, including an empty
	 * one, gives "unknown_source".
	 */
	public static String getExceptionSource(Thread thread, Throwable ex) {
		String source = "unknown_source";
		for (StackTraceElement stackTraceElement : ex.getStackTrace()) {
			String className = stackTraceElement.getClassName();
			if (className != null
					&& (className.startsWith("com.midevo.advancedwidget") || className
							.startsWith("com.sonyericssonm.advancedwidget"))) {
				source = "AdvWidget";
				break;
			}
		}
		return source;
	}

	/**
	 * The version is looked up for wpPackageName. For example, context "load", class "Foo" and
	 * package "p" at version 1.2 give "load,Version:1.2,class:Foo,package:p," followed by the
	 * stack trace text.
	 */
	public static String buildExceptionDescription(String context, Context theThmContext, String wpPackageName,
			String className, Throwable throwable) {
		String contextPattern = buildContextPattern(context);
		String versionPattern = buildVersionPattern(theThmContext, wpPackageName, ":");
		String classNamePattern = buildElementPattern("class", className, ":");
		String packageNamePattern = buildElementPattern("package", wpPackageName, ":");
		return contextPattern + "," + versionPattern + "," + classNamePattern + "," + packageNamePattern + ","
				+ HomeDebug.getStackTrace(throwable);
	}

	/**
	 * Observers update their state synchronously on the caller's thread, so a host view can enter
	 * exception state before its failing call returns, while the caught-exception notice arrives
	 * later on the handler's thread.
	 */
	public void handleException(final Exception e, final UUID uuid) {
		notifyUpdateState(uuid);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				notifyCaughtException(e, uuid);
			}
		});
	}

	/**
	 * Falls back to "Version_unknown" only when the package is not installed; otherwise the
	 * package's versionName is returned as it is.
	 */
	private static String buildVersion(Context context, String wpPackageName) {
		String version = "Version_unknown";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(wpPackageName, 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// nothing
		}
		return version;
	}

	private static String buildVersionPattern(Context context, String wpPackageName, String delimiter) {
		String buildVersion = buildVersion(context, wpPackageName);
		return "Version" + delimiter + buildVersion;
	}

	private static String buildElementPattern(String elementPattern, String elementName, String delimiter) {
		return elementPattern + delimiter + elementName;
	}

	private static String buildContextPattern(String contextPattern) {
		return contextPattern;
	}

	/**
	 * The description is built once and used both for the short warning log, where logInfo is put
	 * in front of it, and for the deep-exception tracking push.
	 */
	public static void logTrackAndPushExceptionToGA(String exceptionContext, Context context, String wpPackageName,
			String className, String logInfo, Throwable throwable) {
		String customExceptionDescription = AdvWidgetExceptionHandler.buildExceptionDescription(exceptionContext,
				context, wpPackageName, className, throwable);
		Logx.Short.w(logInfo + customExceptionDescription);
		TrackingUtil.pushDeepException(customExceptionDescription);
	}

	public void addAdvWidgetExceptionObserver(AdvWidgetExceptionObserver advWidgetExceptionObserver) {
		mAdvWidgetExceptionObservers.add(advWidgetExceptionObserver);
	}

	public void removeAdvWidgetExceptionObserver(AdvWidgetExceptionObserver advWidgetExceptionObserver) {
		mAdvWidgetExceptionObservers.remove(advWidgetExceptionObserver);
	}

	/**
	 * Each notify method loops over a copy of the list, so an observer may add or remove
	 * observers, itself included, while it is being notified.
	 */
	private void notifyCaughtException(Exception e, UUID uuid) {
		List<AdvWidgetExceptionObserver> exceptionObservers = new ArrayList<AdvWidgetExceptionObserver>(
				mAdvWidgetExceptionObservers);
		for (AdvWidgetExceptionObserver advWidgetExceptionObserver : exceptionObservers) {
			advWidgetExceptionObserver.onCaughtException(e, uuid);
		}
	}

	private void notifyUpdateState(UUID uuid) {
		List<AdvWidgetExceptionObserver> exceptionObservers = new ArrayList<AdvWidgetExceptionObserver>(
				mAdvWidgetExceptionObservers);
		for (AdvWidgetExceptionObserver advWidgetExceptionObserver : exceptionObservers) {
			advWidgetExceptionObserver.onExceptionUpdateState(uuid);
		}
	}

	private void notifyUncaughtException(Exception e) {
		List<AdvWidgetExceptionObserver> exceptionObservers = new ArrayList<AdvWidgetExceptionObserver>(
				mAdvWidgetExceptionObservers);
		for (AdvWidgetExceptionObserver advWidgetExceptionObserver : exceptionObservers) {
			advWidgetExceptionObserver.onUncaughtException(e);
		}
	}
}
