package com.midevo.home.customization;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class acts as the base class for Customization classes that read
 * their settings from XML.
 */
public abstract class CustomizationBase implements Customization {

    /**
     * Used to read the customization resources and, through Resources.getXml, to parse them.
     */
    protected final Context mContext;

    /**
     * Stack of open groups types: the innermost one is on top, so a closing groups tag restores
     * the enclosing type.
     */
    protected final ArrayDeque<String> mGroupTypes = new ArrayDeque<String>();

    /**
     * Stack of open group elements; settings inside a group go to the top one, and a closing group
     * tag hands it to handleSettingsGroup.
     */
    protected final ArrayDeque<SettingsGroup> mGroups = new ArrayDeque<SettingsGroup>();

    /**
     * Constructor.
     *
     * @param context The context needed for parsing customization xml.
     */
    public CustomizationBase(Context context) {
        mContext = context;
    }

    @Override
    public void preCustomization(int previousCustomizations) {

    }

    @Override
    public boolean applyCustomization() {
        // Both parsers are always applied, the default first, so the custom bundle can override
        // default settings; a failure in the default does not stop the custom one.
        boolean result = applyCustomization(getDefaultResource());
        boolean customResult = applyCustomization(getCustomSettingsResource());
        return result && customResult;
    }

    @Override
    public void postCustomization() {

    }

    @Override
    public void finalizeCustomization() {

    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
    
    /**
     * Not called by the parsing in this class; subclasses decide what it means.
     */
    protected abstract boolean supportsGroup(String groupType);

    /**
     * Retrieves an xml bundle which should include the default customizations.
     */
    protected abstract XmlPullParser getDefaultResource();

    /**
     * Retrieves an XML parser from the given Id or returns null if the file
     * couldn't be found. If it failed it will log it.
     *
     * @param xmlResource The Id of XML resource.
     * @return The parser or null.
     */
    protected XmlPullParser getXmlResource(int xmlResource) {
        XmlPullParser xmlParser = null;
        try {
            xmlParser = mContext.getResources().getXml(xmlResource);
        } catch (Resources.NotFoundException e) {
            Log.w(getName(), "Failed to find customization xml file", e);
        }
        return xmlParser;
    }

    /**
     * Returns an XmlPullParser for the device specific customization bundle.
     * If there is no such bundle or it shouldn't be used just let it return null.
     */
    protected abstract XmlPullParser getCustomSettingsResource();

    /**
     * Customizes using the given XML parser.
     *
     * @param bundle Resource bundle with customization data to be loaded.
     * @return True if customization bundle was applied or is null.
     */
    protected boolean applyCustomization(XmlPullParser bundle) {
        final String tag = getName();
        // A missing bundle counts as success, so an absent custom resource does not fail the
        // customization.
        if (bundle == null) {
            return true;
        }
        try {
            // The parser must be fresh: a parser that has already been advanced is rejected rather
            // than read from the middle.
            if (bundle.getEventType() != XmlPullParser.START_DOCUMENT) {
                Log.e(tag, "Error: Wrong XML parser state");
                return false;
            }
            int type = bundle.next();
            // Skips a second START_DOCUMENT event, so the root element is found in either case.
            if (type == XmlPullParser.START_DOCUMENT) {
                type = bundle.next();
            }
            // The first element must be settings; anything else fails the whole bundle.
            if ((type != XmlPullParser.START_TAG) || !bundle.getName().equals("settings")) {
                Log.e(tag, "Error: Missing expected <settings> tag in customization xml file");
                return false;
            }

            String currentGroupType = null;
            SettingsGroup currentGroup = null;
            while ((type = bundle.next()) != XmlPullParser.END_DOCUMENT) {
                String name;
                if (type == XmlPullParser.START_TAG) {
                    name = bundle.getName();
                    if ("setting".equals(name)) {
                        String key = bundle.getAttributeValue(null, "key");
                        // A setting without a key is skipped, but its end tag is still required
                        // below.
                        if (key != null) {
                            // nextText leaves the parser on the end tag, which the require call
                            // relies on; a setting with child elements throws and fails the
                            // bundle.
                            String value = bundle.nextText();
                            // Inside a group the setting is collected for the group; outside any
                            // group it is handled at once.
                            if (currentGroup != null) {
                                currentGroup.putSetting(key, value);
                            } else {
                                handleSetting(key, value);
                            }
                        }
                        bundle.require(XmlPullParser.END_TAG, null, "setting");
                    } else if ("group".equals(name)) {
                        String id = bundle.getAttributeValue(null, "id");
                        // A group outside any groups element gets a null type.
                        currentGroup = new SettingsGroup(currentGroupType, id);
                        mGroups.push(currentGroup);
                    } else if ("groups".equals(name)) {
                        currentGroupType = bundle.getAttributeValue(null, "type");
                        mGroupTypes.push(currentGroupType);
                    } else {
                        Log.w(tag, "Ignoring unknown tag: " + name);
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    name = bundle.getName();

                    if ("group".equals(name)) {
                        // A closing group without an open one means the XML is malformed, which
                        // ends parsing with failure.
                        SettingsGroup group = mGroups.poll();
                        if (group == null) {
                            throw new XmlPullParserException("Incorrect XML format");
                        }
                        // The group is handled only when it closes, after all its settings are
                        // collected; the enclosing group then becomes current again.
                        handleSettingsGroup(group.type, group.id, group.settings);
                        currentGroup = mGroups.peek();
                    } else if ("groups".equals(name)) {
                        mGroupTypes.poll();
                        // Pops the type and falls back to the enclosing one, or null at top level.
                        currentGroupType = mGroupTypes.peek();
                    }
                }
            }

        } catch (IOException e) {
            Log.w(tag, "Failed to read customization xml file " + e.toString(), e);

            return false;
        } catch (XmlPullParserException e) {
            Log.w(tag, "Customization XML parsing failed " + e.toString(), e);

            return false;
        } catch (Throwable t) {
            Log.w(tag, "Customization failed " + t.toString(), t);

            return false;
        }

        return true;
    }

    /**
     * Handler for a single setting outside of any group in settings xml.
     * Does nothing by default.
     *
     * @param key
     * @param value
     * @return True if the setting was handled.
     */
    protected boolean handleSetting(String key, String value){
        return false;
    }

    /**
     * Handler for whole settings groups in settings xml. This gives the
     * opportunity to perform bulk processing of the group's settings.
     * Does nothing by default.
     *
     * @param settingsGroupType Indicates what to customize.
     * @param settingsGroupId Id of this settings group, for logging purposes if needed.
     * @param settings
     * @return True if the settings group was handled.
     */
    protected boolean handleSettingsGroup(String settingsGroupType, String settingsGroupId,
            HashMap<String, String> settings) {
        return false;
    }

    /**
     * Used for handling the actual settings attached to this groupingType.
     * Does nothing by default.
     * @param groupingType A type of settings this group contains.
     * @param settings Settings for this group of types.
     * @return True if settings group was handled.
     */
    protected boolean handleKey(String groupingType, HashMap<String, String> settings){
        return false;
    }

    private static class SettingsGroup {
        public final String type;

        public final String id;

        public final HashMap<String, String> settings = new HashMap<String, String>();

        public SettingsGroup(String groupType, String groupId) {
            this.type = groupType;
            this.id = groupId;
        }

        public void putSetting(String key, String value) {
            settings.put(key, value);
        }
    }
}
