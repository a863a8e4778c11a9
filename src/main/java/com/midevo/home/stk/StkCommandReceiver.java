/*
 * Turns SIM Toolkit command broadcasts into work for StkCommandService. Only a set-up-menu command
 * that has a menu and a slot of 0 or 1 gets through; its menu title and slot go into an intent for
 * the service, and everything else is dropped here.
 */
package com.midevo.home.stk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.internal.telephony.cat.AppInterface;
import com.android.internal.telephony.cat.CatCmdMessage;
import com.android.internal.telephony.cat.Menu;
import com.midevo.home.util.HomeUtils;

/**
 * Receives SIM Toolkit application commands via broadcast intents and passes relevant commands to a
 * {@link StkCommandService}.
 */
public class StkCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Any other broadcast action reaching this receiver is ignored.
        if ("android.intent.action.stk.command".equals(action)) {
            handleCommandMessage(context, intent);
        }

    }

    private void handleCommandMessage(Context context, Intent intent) {
        // The command arrives as a parcelable under the "STK CMD" extra; a broadcast without it
        // ends here.
        final CatCmdMessage cmdMsg =
                (CatCmdMessage) intent.getParcelableExtra("STK CMD");
        if (cmdMsg == null) {
            return;
        }
        final AppInterface.CommandType command = cmdMsg.getCmdType();
        if (AppInterface.CommandType.SET_UP_MENU == command) {
            final Menu setupMenu = cmdMsg.getMenu();
            if (setupMenu != null) {
                // A missing slot extra counts as slot 0; any other value, such as 2, is dropped,
                // because StkManager only maps two launcher activities to slots 0 and 1.
                int simSlotId = intent.getIntExtra("SLOT_ID", 0);
                if (simSlotId != 0 && simSlotId != 1) {
                    return;
                }
                Intent serviceIntent = new Intent(context, StkCommandService.class);
                serviceIntent.putExtra("set_up_menu_title", setupMenu.title);
                serviceIntent.putExtra("SLOT_ID", simSlotId);
                // The service call goes through the HomeUtils helper rather than calling
                // context.startService directly.
                HomeUtils.startServiceSafely(context, serviceIntent);
            }
        }
    }
}
