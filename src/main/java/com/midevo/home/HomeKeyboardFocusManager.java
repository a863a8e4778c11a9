/*
 * Bridges Android view focus and D-pad key events to keyboard focus among the scene's components.
 * onKey turns key presses into directional moves, select or activate. It then redraws the scene
 * and sends a sampled tracking event. onFocusChange allows component focus when the host view
 * gains focus outside touch mode, and clears it otherwise. The default focus handler set in the
 * constructor does three things: it notifies the nearest ComponentFocusListener ancestor, it
 * passes focus to a wrapped Android view or moves the one shared highlight onto the component, and
 * it attaches the listeners that keep that highlight in step. onChangeDistance blocks certain
 * moves across focus groups.
 */
package com.midevo.home;

import android.view.KeyEvent;
import android.view.View;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentListeners;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.flix.components.viewwrapper.ViewWrappersRoot;
import com.midevo.home.presenter.view.HasViewWrapper;
import com.midevo.home.statistics.TrackingUtil;

public class HomeKeyboardFocusManager extends KeyboardFocusManager implements View.OnFocusChangeListener,
        View.OnKeyListener {

    /**
     * Host-side hooks: the touch mode check, a way to focus a view when no component is focused,
     * and a component to jump to when a normal directional move finds nothing.
     */
    public interface ViewInteractionConnector {

        public boolean isInTouchMode();

        public boolean focusView();

        public Component getSpecialCaseFocusComponent(int direction);
    }

    /**
     * Keeps the highlight the same size as the focused component it sits in; it is added on gain
     * of focus and removed on loss, so only the current component drives it.
     */
    private final ComponentListeners.BoundsChangeListener mBoundsChangeListener = new ComponentListeners.BoundsChangeListener() {
        @Override
        public void onSizeChanged(Component component, float width, float height) {
            mFocusHighlight.setSize(width, height);
        }
    };
    /**
     * Registered only on focused components that implement HasViewWrapper. When a ViewWrapper
     * appears anywhere beneath one, the highlight is taken down and the wrapper is focused with
     * direction 0. The flag stays true during the focus call, so onFocusChange skips clearing
     * focus in that time.
     */
    private final ComponentListeners.HierarchyChangeListener mHierarchyChangeListener = new ComponentListeners.HierarchyChangeListener.Recursive() {

        @Override
        public void onComponentAdded(Component component, Component parent) {
            if (component instanceof ViewWrapper) {
                mFocusHighlight.removeFromScene();
                mIsFocusingViewWrapper = true;
                ViewWrappersRoot viewWrappersRoot = mScene.getViewWrappersRoot();
                // With no wrappers root nothing is focused, but the flag is still reset below.
                if (viewWrappersRoot != null) {
                    viewWrappersRoot.focus((ViewWrapper)component, 0);
                }
                mIsFocusingViewWrapper = false;
            }
        }

        @Override
        public void onComponentRemoved(Component component, Component parent) {
        }
    };
    /**
     * A single highlight image, moved into whichever non-wrapper component has focus.
     */
    private final NinePatchImage mFocusHighlight;
    private final Scene mScene;
    protected boolean mIsFocusingViewWrapper;
    private final ViewInteractionConnector mViewInteractionConnector;
    /**
     * Cache of the last from component and its group, so consecutive onChangeDistance calls from
     * the same origin read the property only once; the empty start value matches the property
     * default.
     */
    private Component mPrevFrom;
    private String mPrevGroup = "";
    /**
     * Chooses which axis is blocked when a move enters or leaves the grid group; set only through
     * setLandscape.
     */
    private boolean mLandscape;
    /**
     * Static, so all instances share one count of consumed key events.
     */
    private static int sKeyboardEventCount = 0;

    public HomeKeyboardFocusManager(final Scene scene, ViewInteractionConnector viewInteractionConnector) {
        mScene = scene;
        mViewInteractionConnector = viewInteractionConnector;

        mFocusHighlight = new NinePatchImage(scene, R.drawable.highlight);
        // Component focus stays disallowed until onFocusChange sees the host view gain focus
        // outside touch mode.
        setAllowFocus(false);
        setDefaultFocusHandler(new FocusHandler() {

            @Override
            public void onKeyboardFocusEvent(KeyboardFocusManager manager, int event, Component component, int direction) {
                // Walks up from the parent and stops at the first ancestor that implements
                // ComponentFocusListener; only that nearest one is told, and nobody is told if
                // none is found.
                if (event == KEY_EVENT_GAIN_FOCUS) {
                    Component listener = component.getParent();
                    while (null != listener) {
                        if (listener instanceof ComponentFocusListener) {
                            break;
                        }
                        listener = listener.getParent();
                    }
                    if (null != listener) {
                        ((ComponentFocusListener)listener).onComponentFocused(component);
                    }
                }

                // Add and remove are paired on gain and loss, so a component that has lost focus
                // no longer resizes the highlight or reacts to added wrappers.
                if (event == KEY_EVENT_GAIN_FOCUS) {
                    component.getListeners().addListener(mBoundsChangeListener);
                    if (component instanceof HasViewWrapper) {
                        component.getListeners().addListener(mHierarchyChangeListener);
                    }
                } else if (event == KEY_EVENT_LOST_FOCUS) {
                    component.getListeners().removeListener(mBoundsChangeListener);
                    if (component instanceof HasViewWrapper) {
                        component.getListeners().removeListener(mHierarchyChangeListener);
                    }
                }

                // Components with a non-null view wrapper hand focus to the real Android view
                // instead of showing the highlight, and on loss they clear that view's focus; if
                // the wrapper is null, neither branch runs.
                if (component instanceof HasViewWrapper) {
                    if (null != ((HasViewWrapper)component).getViewWrapper()) {
                        switch (event) {
                            case KEY_EVENT_GAIN_FOCUS:
                                mIsFocusingViewWrapper = true;
                                mScene.getViewWrappersRoot().focus(((HasViewWrapper)component).getViewWrapper(), direction);
                                mIsFocusingViewWrapper = false;
                                break;
                            case KEY_EVENT_LOST_FOCUS:
                                ((HasViewWrapper)component).getViewWrapper().getView().clearFocus();
                                break;
                        }
                    }
                } else {
                    switch (event) {
                        case KEY_EVENT_GAIN_FOCUS:
                            // Detaches the shared highlight from its previous owner before adding
                            // it here, then makes it the component's size and centers it at (0.5,
                            // 0.5).
                            mFocusHighlight.removeFromScene();
                            component.addChild(mFocusHighlight);
                            mFocusHighlight.setSizeToParent();
                            Layouter.place(mFocusHighlight, component, 0.5f, 0.5f);
                            break;
                        case KEY_EVENT_LOST_FOCUS:
                            component.removeChild(mFocusHighlight);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Changes the distance only for moves that cross KeyboardFocusGroup values. Leaving
     * OpenFolderViewGroup gets infinity in every direction. Entering or leaving CuiGridViewGroup
     * gets infinity for up/down in landscape, or for left/right in portrait. Example: in portrait,
     * a move from group "" to CuiGridViewGroup returns infinity with FOCUS_LEFT and the normal
     * distance with FOCUS_DOWN. A null from leaves the distance unchanged.
     */
    @Override
    protected float onChangeDistance(int dir, Component from, Component to, float normalDistance) {
        if (from != null) {
            String fromGroup;
            if (from == mPrevFrom) {
                fromGroup = mPrevGroup;
            } else {
                fromGroup = from.getProperty("KeyboardFocusGroup", "");
                mPrevFrom = from;
                mPrevGroup = fromGroup;
            }
            String toGroup = to.getProperty("KeyboardFocusGroup", "");

            if (!fromGroup.equals(toGroup)) {
                if (fromGroup.equals("OpenFolderViewGroup")) {
                    normalDistance = Float.POSITIVE_INFINITY;
                }
                else if (fromGroup.equals("CuiGridViewGroup")
                        || toGroup.equals("CuiGridViewGroup")) {
                    if (mLandscape) {
                        if (dir == View.FOCUS_UP || dir == View.FOCUS_DOWN) {
                            normalDistance = Float.POSITIVE_INFINITY;
                        }
                    }
                    else {
                        if (dir == View.FOCUS_LEFT || dir == View.FOCUS_RIGHT) {
                            normalDistance = Float.POSITIVE_INFINITY;
                        }
                    }
                }
            }
        }
        return normalDistance;
    }

    /**
     * Only ACTION_DOWN moves focus or selects. Center and Enter are always consumed on down, but
     * direction keys are consumed only if focus actually changed. ACTION_UP of Center or Enter
     * calls activate yet returns false, and any other key returns false.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    consumed = true;
                    select();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    consumed = focusNextComponent(View.FOCUS_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    consumed = focusNextComponent(View.FOCUS_RIGHT);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    consumed = focusNextComponent(View.FOCUS_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    consumed = focusNextComponent(View.FOCUS_DOWN);
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activate();
            }
        }

        if (consumed) {
            mScene.invalidate();

            // Tracked once every 20 keyboard events
            sKeyboardEventCount++;
            // The count % 20 == 1 check fires on events 1, 21, 41 and so on. The first send
            // reports 1, and each later send reports 20, the number of events since the previous
            // send.
            if (sKeyboardEventCount % 20 == 1) {
                TrackingUtil.sendEvent("General",
                        "HighlightNavigation",
                        "",
                        sKeyboardEventCount > 1 ?
                        20L : 1L);
            }
        }

        return consumed;
    }

    /**
     * With nothing focused, the connector's focusView result is returned directly. Otherwise the
     * inherited focusNext is tried, and only if it reports no change is the special-case component
     * used.
     */
    public boolean focusNextComponent(int direction) {
        boolean selectionChanged = false;
        boolean hasFocusedComponentChanged = false;
        if (getFocused() != null) {
            hasFocusedComponentChanged = focusNext(direction);
            selectionChanged = hasFocusedComponentChanged;
            if (!selectionChanged) {
                selectionChanged = focusSpecialCaseComponent(direction);
            }
        } else {
            return mViewInteractionConnector.focusView();
        }
        return selectionChanged;
    }

    /**
     * Skipped when focus is inside OpenFolderViewGroup, in line with onChangeDistance, which also
     * blocks every move out of that group.
     */
    private boolean focusSpecialCaseComponent(int direction) {
        boolean selectionChanged = false;
        Component focusedComponent = getFocused();
        if (focusedComponent == null || !focusedComponent.getProperty("KeyboardFocusGroup", "")
                .equals("OpenFolderViewGroup")) {
            Component nextComponent = mViewInteractionConnector.getSpecialCaseFocusComponent(direction);
            if (nextComponent != null) {
                selectionChanged = focus(nextComponent, direction);
            }
        }
        return selectionChanged;
    }

    /**
     * Gaining focus outside touch mode allows component focus and restores the last focused
     * component, or else asks the connector to focus a view. Losing focus, or gaining it in touch
     * mode, clears and disables component focus unless a view wrapper is being focused right now.
     * The scene is redrawn in every case.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && !mViewInteractionConnector.isInTouchMode()) {
            setAllowFocus(true);
            if (getFocused() == null) {
                Component lastFocused = getLastFocused();
                if (lastFocused != null) {
                    focus(lastFocused);
                } else {
                    mViewInteractionConnector.focusView();
                }
            }
        } else {
            if (!mIsFocusingViewWrapper) {
                clearFocus();
                setAllowFocus(false);
            }
        }
        mScene.invalidate();
    }

    public void setLandscape(boolean landscape) {
        mLandscape = landscape;
    }
}
