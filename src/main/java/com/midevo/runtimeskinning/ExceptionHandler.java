/*
 * Keeps the Throwable reported to it as an uncaught-exception handler so reThrow can raise it
 * later as a RemoteException.
 */
package com.midevo.runtimeskinning;

import android.os.RemoteException;

class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Throwable mCause;

    @Override
    public void uncaughtException(Thread thread, Throwable cause) {
        mCause = cause;
    }

    void reThrow() throws RemoteException {
        // Returns normally if nothing was recorded; other Throwable types become the cause of a
        // new RemoteException.
        if (mCause != null) {
            RemoteException re;
            if (mCause instanceof RemoteException) {
                re = (RemoteException) mCause;
            } else {
                re = new RemoteException();
                re.initCause(mCause);
            }
            throw re;
        }
    }
}
