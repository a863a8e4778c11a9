package com.midevo.gagtmhelper;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Follows changes of the system setting that allows Google Analytics and keeps the helper's
 * on/off state in step with it. Changes are delivered on the main thread.
 */
public class GaGtmSubscriber extends ContentObserver {

    private final Context mContext;

    public GaGtmSubscriber(Context context) {
        // The handler on the main looper makes onChange run on the main thread.
        super(new Handler(Looper.getMainLooper()));
        mContext = context;
    }

    public void subscribeGaSettingChanges() {
        // False for descendants means that only changes to this exact setting URI are delivered.
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(GaGtmSystemSetting.SETTING_GA_ENABLED), false, this);
        // The setting may have changed while nobody was listening.
        GaGtmSystemSetting.readAndSetSomcGa(mContext);
    }

    public void unsubscribeGaSettingChanges() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored; every notification rereads the setting.
        GaGtmSystemSetting.readAndSetSomcGa(mContext);
    }
}
