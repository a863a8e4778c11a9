/*
 * Wraps an advanced widget's content view and runs each layout, draw, focus and input call inside
 * try/catch, passing any exception to the shared handler together with the proxy's id. The
 * handler's synchronous update-state callback matches that id and sets the exception flag. From
 * then on the guarded calls do nothing or return false, and measuring yields 0 by 0. The view
 * registers as an observer in its constructor, and unregisterObservingCaughtException lets it
 * deregister. Snapshots come from the proxy, with the child's drawing cache as a fallback.
 */
package com.midevo.home.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericssonm.advancedwidget.framework.AdvWidgetProxy;

import java.util.UUID;

/**
 * A view that hosts the content view of an AdvWidget in the home app.
 * Exceptions thrown while laying out, drawing or handling events are passed to the
 * exception handler, and once the widget is in exception state it is hidden and no
 * longer receives these calls.
 */
public class AdvWidgetHostView extends FrameLayout implements AdvWidgetExceptionObserver {

	/**
	 * Supplies the content view, the snapshot, the widget type and the id that state updates are
	 * matched against.
	 */
	private final AdvWidgetProxy mProxy;

	private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

	/**
	 * Set only by onExceptionUpdateState and never cleared in this class; every guarded override
	 * checks it first.
	 */
	private boolean mInExceptionState;

	private final boolean mIsScrollable;

	/**
	 * Throws IllegalStateException when the proxy has no content view; otherwise the content gets
	 * the default widget padding and is added as the only child.
	 */
	public AdvWidgetHostView(Context context, AdvWidgetProxy proxy,
			AdvWidgetExceptionHandler advWidgetExceptionHandler, boolean isScrollable) {
		super(context);
		mProxy = proxy;
		mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
		mAdvWidgetExceptionHandler.addAdvWidgetExceptionObserver(this);
		mInExceptionState = false;
		mIsScrollable = isScrollable;

		View root = mProxy.getContentView();
		if (root == null) {
			throw new IllegalStateException("getContentView() must not return null.");
		}
		Rect padding = WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(context);
		root.setPadding(padding.left, padding.top, padding.right, padding.bottom);
		addView(root);
	}

	/**
	 * The proxy's own snapshot is preferred; when it is null, the drawing cache of the single
	 * child is turned on and its bitmap returned, and the result is null when there is not exactly
	 * one child.
	 */
	public Bitmap getSnapshot() {
		Bitmap ret = mProxy.getSnapshot();
		if (ret == null) {
			View child = getChild();
			if (child != null) {
				child.setDrawingCacheEnabled(true);
				ret = child.getDrawingCache();
			}
		}
		return ret;
	}

	public boolean isScrollable() {
		return mIsScrollable;
	}

	private View getChild() {
		return getChildCount() == 1 ? getChildAt(0) : null;
	}

	public int getWidgetType() {
		return mProxy.getType();
	}

	@Override
	public void setVisibility(int visibility) {
		if (!mInExceptionState) {
			try {
				super.setVisibility(visibility);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (!mInExceptionState) {
			try {
				super.onLayout(changed, left, top, right, bottom);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// In exception state the view measures as zero size, so it takes no space in its parent.
		if (mInExceptionState) {
			setMeasuredDimension(0, 0);
		} else {
			try {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mInExceptionState) {
			try {
				super.onDraw(canvas);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		if (!mInExceptionState) {
			try {
				super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays false when the view is in exception state or when the call throws, so the event is
		// reported as not consumed; the other event methods follow the same pattern.
		boolean propagateEvent = false;
		if (!mInExceptionState) {
			try {
				propagateEvent = super.onKeyDown(keyCode, event);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return propagateEvent;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean propagateEvent = false;
		if (!mInExceptionState) {
			try {
				propagateEvent = super.onKeyLongPress(keyCode, event);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return propagateEvent;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean propagateEvent = false;
		if (!mInExceptionState) {
			try {
				propagateEvent = super.onKeyUp(keyCode, event);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return propagateEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean propagateEvent = false;
		if (!mInExceptionState) {
			try {
				propagateEvent = super.onTouchEvent(event);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return propagateEvent;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!mInExceptionState) {
			try {
				super.dispatchDraw(canvas);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		boolean propagateEvent = false;
		if (!mInExceptionState) {
			try {
				propagateEvent = super.dispatchHoverEvent(event);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return propagateEvent;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean propagateEvent = false;
		if (!mInExceptionState) {
			try {
				propagateEvent = super.dispatchKeyEvent(event);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return propagateEvent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean propagateEvent = false;
		if (!mInExceptionState) {
			try {
				propagateEvent = super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return propagateEvent;
	}

	@Override
	public boolean onInterceptHoverEvent(MotionEvent event) {
		boolean propagateEvent = false;
		if (!mInExceptionState) {
			try {
				propagateEvent = super.onInterceptHoverEvent(event);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return propagateEvent;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean propagateEvent = false;
		if (!mInExceptionState) {
			try {
				propagateEvent = super.onInterceptTouchEvent(ev);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return propagateEvent;
	}

	/**
	 * While this view is registered and its proxy id is non-null, the first report sets the flag
	 * through onExceptionUpdateState before the report returns, so later exceptions from this view
	 * are no longer forwarded.
	 */
	protected void handleException(Exception e, UUID uuid) {
		if (!mInExceptionState) {
			mAdvWidgetExceptionHandler.handleException(e, uuid);
		}
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		boolean requestFocus = false;
		if (!mInExceptionState) {
			try {
				requestFocus = super.requestFocus(direction, previouslyFocusedRect);
			} catch (Exception e) {
				handleException(e, mProxy.getUuid());
			}
		}
		return requestFocus;
	}

	@Override
	public void onCaughtException(Exception e, UUID uuid) {
		// Nothing
	}

	@Override
	public void onUncaughtException(Exception e) {
		// Nothing
	}

	/**
	 * Matching is by id, so every registered host view whose proxy has the same id enters
	 * exception state, while a null id never matches.
	 */
	@Override
	public void onExceptionUpdateState(UUID uuid) {
		UUID id = mProxy.getUuid();
		if (id != null && id.equals(uuid)) {
			mInExceptionState = true;
			setVisibility(View.GONE);
		}
	}

	/**
	 * Once unregistered, the view no longer receives state updates, so its flag stays unset and
	 * each later exception is forwarded again.
	 */
	protected void unregisterObservingCaughtException() {
		mAdvWidgetExceptionHandler.removeAdvWidgetExceptionObserver(this);
	}
}
