/*
 * Handles set-up-menu titles forwarded by StkCommandReceiver on the IntentService worker thread.
 * It passes each title and slot to the application's StkManager, which stores them.
 */
package com.midevo.home.stk;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.midevo.home.HomeApplication;

/**
 * Receives commands from {@link StkCommandReceiver} and handles them in background.
 */
public class StkCommandService extends IntentService {

    /**
     * Creates an IntentService for handling SIM Toolkit commands.
     */
    public StkCommandService() {
        this(StkCommandService.class.getName());
    }

    public StkCommandService(String name) {
        super(name);
        // With redelivery on, a start intent whose handling was cut short by the process dying is
        // delivered again, so a title is not lost.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        StkManager stkManager = ((HomeApplication) getApplication()).getStkManager();
        String setUpMenuTitle = intent.getStringExtra("set_up_menu_title");
        // The slot defaults to 0, the same default the receiver uses.
        int simSlotId = intent.getIntExtra("SLOT_ID", 0);
        stkManager.storeSetUpMenuTitle(setUpMenuTitle, simSlotId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so any bind attempt fails.
        throw new UnsupportedOperationException();
    }
}
