/*
 * Reads one boolean setting, whether STK USIM name display is enabled, from the default and custom
 * XML resources through the CustomizationBase parsing hooks, and saves it with
 * ApplicationPreferenceManager. supportsGroup accepts only the listed tag, handleSetting parses
 * its text into the field, and storeData writes it out.
 */
package com.midevo.home;

import android.content.Context;

import com.midevo.home.customization.CustomizationBase;
import com.midevo.home.util.HomeUtils;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Customization details for Home application. Loads application specific things, like whether stk
 * is enabled.
 */
public class ApplicationCustomization extends CustomizationBase {
    /**
     * supportsGroup accepts only tag names in this array.
     */
    private static final String[] SUPPORTED_TAGS = new String[] {
        "stk-usim-name-display-enabled"
    };
    /**
     * True if the STK USIM name display is enabled.
     */
    private boolean mIsStkUSIMNameDisplayEnabled = true;
    private final ApplicationPreferenceManager mPrefManager;

    public ApplicationCustomization(Context context) {
        super(context);

        mPrefManager = new ApplicationPreferenceManager(context);
    }

    public static int getCustomizationId(Context context) {
        return context.getResources().getInteger(R.integer.application_customization_id);
    }

    @Override
    public int getCustomizationIdentifier() {
        return getCustomizationId(mContext);
    }

    @Override
    public void clearData() {
        // This customization doesn't hold any settings data.
    }

    @Override
    public void storeData() {
        // Reading first loads the stored setup menu titles, so writing back the new flag keeps
        // them instead of overwriting them with the manager's initial null slots.
        mPrefManager.read();
        mPrefManager.setValues(mIsStkUSIMNameDisplayEnabled, mPrefManager.getStkSetupMenuTitles());
        mPrefManager.store();
    }

    @Override
    protected boolean supportsGroup(String tagName) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, tagName);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.application_default);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.application_custom);
    }

    @Override
    protected boolean handleSetting(String tagName, String text) {
        boolean settingSupported = false;
        if ("stk-usim-name-display-enabled".equals(tagName)) {
            // parseBoolean gives true only for the text "true" in any letter case; any other text,
            // including null, gives false.
            mIsStkUSIMNameDisplayEnabled = Boolean.parseBoolean(text);
            settingSupported = true;
        }
        return settingSupported;
    }

    @Override
    protected boolean handleSettingsGroup(String tagName, String text,
            HashMap<String, String> attributes) {
        // No settings groups are handled, so every group is reported as unsupported.
        return false;
    }
}
