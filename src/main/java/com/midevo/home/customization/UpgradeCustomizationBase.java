package com.midevo.home.customization;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for customizations that take over data left by a previous Home version in a
 * gzipped XML file in the files directory.
 */
public abstract class UpgradeCustomizationBase implements Customization {

    protected final Context mContext;

    /**
     * The outcome of parsing one serialized object of the old version.
     */
    public static class ParseResult {
        /**
         * The item described, or null if it could not be read.
         */
        public Item item;
    }

    public UpgradeCustomizationBase(Context context) {
        mContext = context;
    }

    @Override
    public void preCustomization(int previousCustomizations) {
        // The count of previous customizations is ignored.
        preCustomization();
    }

    /**
     * Do anything needed before the upgrade file is read.
     */
    public abstract void preCustomization();

    /**
     * @return the name of the upgrade file in the files directory.
     */
    public abstract String getUpgradeFile(Context context);

    /**
     * @return true if a missing upgrade file counts as success.
     */
    protected abstract boolean isOptional();

    /**
     * Reads the upgrade file. The parser stands at the start of the document.
     *
     * @return true if the file was parsed without errors.
     */
    protected abstract boolean parse(XmlPullParser parser)
            throws XmlPullParserException, IOException;

    @Override
    public boolean applyCustomization() {
        File file = new File(mContext.getFilesDir(), getUpgradeFile(mContext));
        // A missing file is not read; it counts as success only for optional upgrades.
        if (!file.exists()) {
            return isOptional();
        }
        // try-with-resources closes the file on every path, including a parse that throws.
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding leaves the choice of encoding to the parser.
            parser.setInput(in, null);
            return parse(parser);
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            Log.w(getName(), "Failed to read upgrade file " + file, e);
            return false;
        }
    }

    /**
     * Reads an activity element of the old version, whose "packageName" and "className"
     * attributes name the activity, and leaves the parser on its end tag.
     */
    protected ParseResult parseInfo(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        ParseResult result = new ParseResult();
        // Without either attribute the result has no item, but the element is still skipped to its
        // end.
        String packageName = parser.getAttributeValue(null, "packageName");
        String className = parser.getAttributeValue(null, "className");
        if (packageName != null && className != null) {
            result.item = new ActivityItem(packageName, className);
        }
        // The parser must stand on the element's start tag. Nested elements are skipped until the
        // end tag at this depth, or the end of a truncated document. Example: a start tag at depth
        // 2 has children at depth 3 and its end tag at depth 2.
        int depth = parser.getDepth();
        int type = parser.next();
        while (type != XmlPullParser.END_DOCUMENT
                && !(type == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            type = parser.next();
        }
        return result;
    }
}
