/*
 * Abstracts the platform calls for checking skin support, reading a user's runtime skin and
 * getting the current user id.
 */
package com.midevo.runtimeskinning;

import android.content.Context;
import android.os.RemoteException;

interface SkinGlue {
    /**
     * Shared fallback whose isApplicable is false, whose getSkin returns null and whose myUserId
     * returns 0.
     */
    final SkinGlue DISABLED = new GlueStub();

    boolean isApplicable(Context c);

    String getSkin(Context c, int userId) throws RemoteException;

    int myUserId(Context c);

    final class GlueStub implements SkinGlue {
        private GlueStub() {
        }

        @Override
        public int myUserId(Context c) {
            return 0;
        }

        @Override
        public boolean isApplicable(Context c) {
            return false;

        }

        @Override
        public String getSkin(Context c, int userId) {
            return null;
        }
    }
}
