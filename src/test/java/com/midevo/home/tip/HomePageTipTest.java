package com.midevo.home.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.accessibility.AccessibleImageButton;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.data.TipItem;
import com.midevo.home.desktop.DesktopView;
import com.midevo.home.presenter.view.TipItemView;
import com.midevo.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** J32: the product asks for the tip on the home page; it shows there and goes when closed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomePageTipTest.TipConfigured.class)
public class HomePageTipTest {

    /** A product whose configuration turns the home page tip on; other values are as built. */
    @Implements(Resources.class)
    public static class TipConfigured extends ShadowResources {
        @RealObject
        private Resources mResources;

        @Implementation
        protected boolean getBoolean(int id) {
            return id == R.bool.configurable_show_spotlight_tip_on_homepage
                    || reflector(ResourcesReflector.class, mResources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);
        }
    }

    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            T found = find(component.getChild(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tipShowsOnHomePageAndCloses() throws Exception {
        HomeScreen home = HomeScreen.start();
        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        TipItemView tip = find(desktop, TipItemView.class);
        assertTrue(tip.isVisible());
        assertEquals(0, tip.getItem().getLocation().page);

        home.tap(find(tip, AccessibleImageButton.class));
        assertNull(find(desktop, TipItemView.class));
        for (Item item : StorageManager.getStorage(home.activity).getPageViewItems("desktop")) {
            assertFalse(item instanceof TipItem);
        }
    }
}
