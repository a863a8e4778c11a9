package com.midevo.home.replacements;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.midevo.home.data.Item;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The ReplacementsXmlParser is the abstract base class for parsing
 * replacement XML files.
 *
 */
public abstract class ReplacementsXmlParser {
    private static final String LOG_TAG = ReplacementsXmlParser.class.getSimpleName();

    private final Context mContext;

    /**
     * Constructs a ReplacementsXmlParser with the supplied context.
     *
     * @param context the context.
     */
    public ReplacementsXmlParser(Context context) {
        mContext = context;
    }

    /**
     * Parses replacement item XML files using the supplied resource id. The supplied old items are
     * passed to subclasses as a hint.
     *
     * @param oldItems existing installed items.
     * @param replacementsResId replacing resource id.
     * @return a map of old items to new items.
     * @throws XmlPullParserException if a parsing error occurs.
     */
    public Map<Item, Item> parseReplacementsFromXML(List<Item> oldItems, int replacementsResId)
            throws XmlPullParserException {
        // Any failure in this method surfaces as XmlPullParserException, including a missing
        // resource and unexpected runtime errors.
        XmlPullParser xml;
        try {
            xml = mContext.getResources().getXml(replacementsResId);
        } catch (Resources.NotFoundException nfe) {
            throw new XmlPullParserException("Failed to find replacement xml file", null, nfe);
        }

        Map<Item, Item> replacementMap = new HashMap<Item, Item>();

        try {
            int event = xml.getEventType();
            /* START_DOCUMENT should already have happened. */
            if (event != XmlPullParser.START_DOCUMENT) {
                // getXml returns a parser positioned at START_DOCUMENT; any other state means it
                // was already advanced.
                throw new XmlPullParserException("Error: Wrong XML parser state", null, null);
            }

            /* Move to first tag of the document if not already there. */
            event = xml.next();
            // Skips a repeated START_DOCUMENT so the first real tag is checked against settings.
            if (event == XmlPullParser.START_DOCUMENT) {
                event = xml.next();
            }
            // The root element must be settings, otherwise nothing is parsed.
            if (event != XmlPullParser.START_TAG || !xml.getName().equals("settings")) {
                throw new XmlPullParserException(
                        "Error: Missing expected <settings> tag in replacement xml file",
                        null, null);
            }

            // groups elements may nest; the stack restores the enclosing type when an inner groups
            // element ends.
            final Stack<String> groupTypesStack = new Stack<String>();
            final Stack<SettingsGroup> settingsGroupStack = new Stack<SettingsGroup>();
            // The group that receives setting values, or null outside any group, where settings
            // are read but dropped.
            SettingsGroup currentGroupWithSetttings = null;
            String currentGroupType = null;
            /* Start processing <settings> subelements. */
            while ((event = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    final String name = xml.getName();
                    if ("setting".equals(name)) {
                        final String key = xml.getAttributeValue(null, "key");
                        if (key != null) {
                            // nextText leaves the parser on the closing tag, which the require
                            // call then checks.
                            final String value = xml.nextText();
                            if (currentGroupWithSetttings != null) {
                                currentGroupWithSetttings.putSetting(key, value);
                            }
                        }
                        // A setting without a key is not read past, so its body must be empty for
                        // this check to pass.
                        xml.require(XmlPullParser.END_TAG, null, "setting");
                    } else if ("group".equals(name)) {
                        // A group takes the type of the innermost groups element open at that
                        // moment, which may be null.
                        currentGroupWithSetttings = new SettingsGroup(currentGroupType);
                        settingsGroupStack.push(currentGroupWithSetttings);
                    } else if ("groups".equals(name)) {
                        currentGroupType = xml.getAttributeValue(null, "type");
                        groupTypesStack.push(currentGroupType);
                    } else {
                        Log.w(LOG_TAG, "Ignoring unknown tag: " + name);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    final String name = xml.getName();
                    if ("group".equals(name)) {
                        SettingsGroup group = null;
                        if (!settingsGroupStack.empty()) {
                            group = settingsGroupStack.pop();
                        }

                        if (group == null) {
                            // A closing group tag with no matching opening tag is a format error.
                            throw new XmlPullParserException("Incorrect XML format");
                        }

                        // Each group is handed to the subclass as soon as it closes, with settings
                        // from its own body only.
                        handleSettingsGroup(group, oldItems, replacementMap);

                        currentGroupWithSetttings = null;
                        if (!settingsGroupStack.empty()) {
                            // After a nested group closes, later settings go to the enclosing
                            // group again.
                            currentGroupWithSetttings = settingsGroupStack.peek();
                        }

                    } else if ("groups".equals(name)) {
                        // With groups elements nested as A inside B, closing A makes B the current
                        // type again; closing the outermost makes it null.
                        currentGroupType = null;
                        if (!groupTypesStack.empty()) {
                            groupTypesStack.pop();
                            if (!groupTypesStack.empty()) {
                                currentGroupType = groupTypesStack.peek();
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new XmlPullParserException("Failed to read replacement XML file "
                    + e.toString(), xml, e);
        } catch (XmlPullParserException e) {
            throw new XmlPullParserException("Replacement XML parsing failed "
                    + e.toString(), xml, e);
        } catch (Throwable throwable) {
            // Runtime errors from handleSettingsGroup are wrapped too, so callers only have to
            // catch XmlPullParserException.
            throw new XmlPullParserException("Replacement failed "
                    + throwable.toString(), xml, throwable);
        }
        return replacementMap;
    }

    /**
     * Handle the settings for the settings group. It should parse the contents of a group and use it to determine
     * what items will be exchanged.
     *
     * @param parsedGroup the parsed group.
     * @param oldItems the old items.
     * @param replacementMap the resulting map of items.
     */
    protected abstract void handleSettingsGroup(SettingsGroup parsedGroup, List<Item> oldItems,
            Map<Item, Item> replacementMap);

    /**
     * SettingsGroup is used to hold settings keys and values from a settings group in an XML file.
     *
     */
    protected static class SettingsGroup {
        public final String type;
        /**
         * Duplicate keys within a group keep the last value.
         */
        public final HashMap<String, String> settings = new HashMap<String, String>();

        public SettingsGroup(String type) {
            this.type = type;
        }

        public void putSetting(String key, String value) {
            settings.put(key, value);
        }
    }

}
