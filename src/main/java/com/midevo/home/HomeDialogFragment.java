/*
 * Abstract dialog fragment that reports its lifecycle and button clicks to a listener. The
 * listener is resolved on each event: an explicitly set one first, otherwise the hosting activity,
 * otherwise the target fragment, each only if it implements the interface. When an explicit
 * listener is set, the activity also receives the created and destroyed events.
 */
package com.midevo.home;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public abstract class HomeDialogFragment extends DialogFragment {

    private HomeDialogFragmentEventListener mListener;

    public interface HomeDialogFragmentEventListener {
        void onDialogFragmentCreated(HomeDialogFragment dialogFragment);
        void onDialogFragmentDestroyed(HomeDialogFragment dialogFragment);
        void onDialogButtonClicked(int actionCode, Bundle information);
    }

    /**
     * No-op base class, so listeners override only the callbacks they need.
     */
    public static class HomeDialogFragmentEventListenerBase
            implements HomeDialogFragmentEventListener {

        @Override
        public void onDialogFragmentCreated(HomeDialogFragment dialogFragment) {
        }

        @Override
        public void onDialogFragmentDestroyed(HomeDialogFragment dialogFragment) {
        }

        @Override
        public void onDialogButtonClicked(int actionCode, Bundle information) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HomeDialogFragmentEventListener listener = getEventListener();
        if (listener != null) {
            listener.onDialogFragmentCreated(this);
        }
        // A dialog with its own listener is reported to the activity too, so Home can close it.
        if (mListener != null && getActivity() instanceof HomeDialogFragmentEventListener) {
            ((HomeDialogFragmentEventListener) getActivity()).onDialogFragmentCreated(this);
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are notified before super.onDestroy runs.
        HomeDialogFragmentEventListener listener = getEventListener();
        if (listener != null) {
            listener.onDialogFragmentDestroyed(this);
        }
        if (mListener != null && getActivity() instanceof HomeDialogFragmentEventListener) {
            ((HomeDialogFragmentEventListener) getActivity()).onDialogFragmentDestroyed(this);
        }
        super.onDestroy();
    }

    /**
     * getDialog can return null, for example before the dialog is created, and cancel is skipped
     * in that case.
     */
    public void cancelDialog() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    public void setEventListener(HomeDialogFragmentEventListener listener) {
        mListener = listener;
    }

    /**
     * Checked in this order on every call, so a listener set later, or a changed activity or
     * target, is picked up; it returns null when none applies, and callers then skip notifying.
     */
    private HomeDialogFragmentEventListener getEventListener() {
        HomeDialogFragmentEventListener listener = null;
        if (mListener != null) {
            listener = mListener;
        } else if (getActivity() instanceof HomeDialogFragmentEventListener) {
            listener = (HomeDialogFragmentEventListener) getActivity();
        } else if (getTargetFragment() instanceof HomeDialogFragmentEventListener) {
            listener = (HomeDialogFragmentEventListener) getTargetFragment();
        }
        return listener;
    }

    /**
     * Subclasses call this for their buttons; the action code and bundle are passed through
     * unchanged, and nothing happens without a listener.
     */
    protected void notifyDialogButtonClicked(int actionCode, Bundle information) {
        HomeDialogFragmentEventListener listener = getEventListener();
        if (listener != null) {
            listener.onDialogButtonClicked(actionCode, information);
        }
    }
}
