/*
 * Installs a SIM Toolkit launcher activity, starts Home, then delivers a SET_UP_MENU command
 * through the STK command broadcast and runs StkCommandService. Afterwards the icon is found by
 * the menu title and no longer by its installed label. The command message is assembled through
 * ReflectionHelpers and Class.forName rather than plain constructor calls.
 */
package com.midevo.home.stk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import android.app.Application;
import android.content.Intent;

import com.android.internal.telephony.cat.AppInterface;
import com.android.internal.telephony.cat.CatCmdMessage;
import com.android.internal.telephony.cat.CommandDetails;
import com.android.internal.telephony.cat.CommandParams;
import com.android.internal.telephony.cat.Menu;
import com.midevo.home.DeviceApps;
import com.midevo.home.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The SIM's set-up menu title relabels the SIM Toolkit icon. */
@RunWith(RobolectricTestRunner.class)
public class StkJobTest {

    @Test
    public void setUpMenuTitleRelabelsStkIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceApps.install(app, "com.android.stk", "com.android.stk.StkLauncherActivity",
                "SIM Toolkit", 0xff455a64);
        HomeScreen home = HomeScreen.start();
        assertNotNull(home.find("SIM Toolkit"));

        // The message travels in the STK CMD extra, together with SLOT_ID 0.
        app.sendBroadcast(new Intent("android.intent.action.stk.command")
                .putExtra("STK CMD", setUpMenu("Operator Services")).putExtra("SLOT_ID", 0));
        // The relabel is checked only after the helper has run StkCommandService.
        home.runStartedService(StkCommandService.class);
        assertNotNull(home.find("Operator Services"));
        assertNull(home.find("SIM Toolkit"));
    }

    /** The telephony's part: a SET_UP_MENU command from the SIM. */
    private static CatCmdMessage setUpMenu(String title) throws Exception {
        CommandDetails details = ReflectionHelpers.callConstructor(CommandDetails.class);
        details.typeOfCommand = AppInterface.CommandType.SET_UP_MENU.value();
        Menu menu = new Menu();
        menu.title = title;
        // SelectItemParams is looked up by name and narrowed to CommandParams. Its constructor
        // takes the details, the menu and a boolean, here false.
        CommandParams params = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.telephony.cat.SelectItemParams")
                        .asSubclass(CommandParams.class),
                ClassParameter.from(CommandDetails.class, details),
                ClassParameter.from(Menu.class, menu), ClassParameter.from(boolean.class, false));
        // CatCmdMessage is built from the params alone and carries the SET_UP_MENU type set above.
        return ReflectionHelpers.callConstructor(CatCmdMessage.class,
                ClassParameter.from(CommandParams.class, params));
    }
}
