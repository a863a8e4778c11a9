/*
 * Declares what every resident of the main view must handle: lifecycle callbacks, resource and
 * configuration refreshes, positioning from a scroll progress and velocity, focus, back and home
 * keys, touch input, layout relative to the resident on its left, and starting a search.
 */
package com.midevo.home.mainview;

import android.os.Bundle;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;

public interface MainViewResident {
    public void updateResources();

    public void updateConfiguration();

    public void refreshViewContent();

    public void onScreenOff();

    public void setPosition(float progress, float velocity);

    public Component getView();

    public void onStart();

    public void onStop();

    public boolean focusView();

    public boolean onBackButtonPressed();

    public void onHomeButtonPressed(boolean atLeaf);

    public void onResume();

    public void onPause();

    public void onCreate();

    public void onDestroy();

    public void onAttachedToWindow();

    public void onDetach();

    public boolean onTouchEvent(MotionEvent event);

    public void layout(MainViewResident leftResident);

    public void startSearch(String question, boolean globalSearch, Bundle options);

    public Component getSpecialCaseFocusComponent(int id);
}
