/*
 * Pins resource ids that the app's code uses as literal numbers. Each pinned id must still resolve
 * to the expected resource type, and the fraction id must read as a float. Certain named R fields
 * must also equal their numeric twins. The test runs with a plain Application, so the home app
 * itself does not start.
 */
package com.midevo.home;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The code uses some resource ids as numbers; values/public.xml keeps them at those values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    private final Resources mRes = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void numericIdsKeepTheirValueAndType() {
        // Each pair holds an id and the type name that getResourceTypeName must return for it.
        Object[][] pinned = {
                {2131165213, "fraction"}, {2131230827, "string"}, {2131296256, "array"},
                {2131361798, "dimen"}, {2131427503, "style"}, {2131492889, "bool"},
                {2131558400, "integer"}, {2131623951, "color"}, {2131689516, "id"}};
        for (Object[] p : pinned) {
            assertEquals(p[1], mRes.getResourceTypeName((Integer) p[0]));
        }
        // read as the code reads it: getValue(...).getFloat()
        TypedValue value = new TypedValue();
        // Passing true follows any reference to the final value before its type is checked.
        mRes.getValue(2131165213, value, true);
        assertEquals(TypedValue.TYPE_FLOAT, value.type);
    }

    @Test
    public void namedAndNumericTwinsAreOneResource() {
        // If a named field moved, code that uses the matching number would point at a different
        // resource.
        assertEquals(0x7f0f001a, R.id.view_id_delete_page_view);
        assertEquals(0x7f0f0009, R.id.apptray_view);
        assertEquals(0x7f080074, R.string.home_apptray_sorting_mode_alphabetical);
        assertEquals(0x7f080096, R.string.widget_load_error_title);
        assertEquals(0x7f0c0005, R.bool.portrait_only_mode_enabled_bool);
        assertEquals(0x7f0c0017, R.bool.default_auto_pack_items);
        assertEquals(0x7f0d0012, R.integer.stage_max_items);
    }
}
