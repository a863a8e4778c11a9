package com.midevo.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.UserHandle;

import com.midevo.flix.util.Utils;
import com.midevo.home.bitmap.BitmapUtils;
import com.midevo.home.util.HomeUtils;

import java.util.Objects;

/**
 * Represents a shortcut item inside a {@link Folder} or {@link PageView}.
 */
public class ShortcutItem extends Item {

    /**
     * Null labels are stored as "" by init().
     */
    private String mLabel;
    private String mPackageName;
    private Intent mIntent;
    /**
     * This is cached from the normalized intent in init(). equals() and hashCode() use this string
     * instead of the Intent, because Intent does not override equals().
     */
    private String mIntentUri;
    private String mPackageResourceName;
    private String mIconResourceName;
    private Bitmap mImage;
    /**
     * This stands in for the bitmap in equals() and hashCode(). It is 0 whenever mImage is null.
     */
    private long mImageChecksum;
    /**
     * This is set to the calling process's user in init(). Only the copy constructor carries over
     * another user.
     */
    private UserHandle mUser;

    /**
     * Constructor.
     *
     * @param packageName package name of the package the item belongs to.
     * @param label the application or shortcut label.
     * @param intent Reference to the intent of the application or shortcut.
     */
    public ShortcutItem(String packageName, String label, Intent intent) {
        init(packageName, label, intent);
    }

    /**
     * Copy constructor.
     *
     * @param other existing shortcut item.
     */
    public ShortcutItem(ShortcutItem other) {
        // init() runs the intent through createShortcutIntent again. This gives the same result
        // because the action and flags are already set. It also resets mUser, so the copy from
        // other must come after it.
        super(other);
        init(other.mPackageName, other.mLabel, other.mIntent);
        this.mIconResourceName = other.mIconResourceName;
        this.mPackageResourceName = other.mPackageResourceName;
        if (other.mImage != null) {
            // This is a separate, immutable copy, so later changes to the source bitmap do not
            // reach this item.
            this.mImage = other.mImage.copy(other.mImage.getConfig(), false);
        }
        this.mImageChecksum = other.mImageChecksum;
        this.mUser = other.mUser;
    }

    /**
     * Sets the image data of the shortcut item.
     *
     * @param data byte array of the image pixels.
     * @param packageResourceName the resource name of the package (optional).
     * @param iconResourceName the resource name of the item (optional).
     */
    public void setShortcutData(
            byte[] data, String packageResourceName, String iconResourceName) {
        // BitmapFactory returns null for undecodable bytes. That leaves mImage null and the
        // checksum 0, the same as passing no data.
        this.mImage = (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        // Recompute this on every image change, because equals() and hashCode() compare the
        // checksum and never the pixels.
        this.mImageChecksum = mImage != null ? BitmapUtils.computeBitmapChecksum(mImage) : 0;
        this.mPackageResourceName = packageResourceName;
        this.mIconResourceName = iconResourceName;
    }

    /**
     * Sets the image data of the shortcut item.
     *
     * @param image bitmap to use.
     * @param packageResourceName the resource name of the package (optional).
     * @param iconResourceName the resource name of the item (optional).
     */
    public void setShortcutData(
            Bitmap image, String packageResourceName, String iconResourceName) {
        this.mImage = image;
        this.mImageChecksum = mImage != null ? BitmapUtils.computeBitmapChecksum(mImage) : 0;
        this.mPackageResourceName = packageResourceName;
        this.mIconResourceName = iconResourceName;
    }

    /**
     * Sets the name of the icon and sets the image data to null.
     *
     * @param packageResourceName the resource name of the package (optional).
     * @param iconResourceName the resource name of the item (optional).
     */
    public void setShortcutData(String packageResourceName, String iconResourceName) {
        // The cast selects the Bitmap overload. A bare null would be ambiguous with the byte[]
        // overload.
        setShortcutData((Bitmap)null, packageResourceName, iconResourceName);
    }

    /**
     * Returns the bitmap data.
     *
     * @return byte array of the bitmap data.
     */
    public byte[] getImageData() {
        // This re-encodes the bitmap on every call.
        return (mImage != null) ? BitmapUtils.convertBitmapToByteArray(mImage) : null;
    }

    /**
     * Returns the bitmap set for this item.
     *
     * @return the bitmap image for this item.
     */
    public Bitmap getBitmap() {
        return mImage;
    }

    /**
     * Return the resource package name for this item.
     *
     * @return resource package name.
     */
    public String getPackageResourceName() {
        return mPackageResourceName;
    }

    /**
     * Return the resource name for this item.
     *
     * @return resource name.
     */
    public String getIconResourceName() {
        return mIconResourceName;
    }

    /**
     * Returns the application or shortcut label.
     *
     * @return the application or shortcut label.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Returns whether this ShortcutItem represents an application node.
     *
     * @return true if the item is an application, otherwise false.
     */
    public boolean isLauncherShortcut() {
        // Both the MAIN action and the LAUNCHER category are required. A launcher category with
        // any other action does not count.
        return mIntent != null
                && mIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(mIntent.getAction());
    }

    public boolean isActivityShortcut() {
        return HomeUtils.isActivityIntent(mIntent);
    }

    @Override
    public Intent getIntent() {
        // This returns a copy so callers cannot change the stored intent that mIntentUri was built
        // from.
        return (mIntent != null) ? new Intent(mIntent) : null;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public UserHandle getUser() {
        return mUser;
    }

    public String getClassName() {
        return getClassName(mIntent);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This folds the 64-bit checksum into an int by XOR-ing its high and low halves.
        result = prime * result + (int) (mImageChecksum ^ (mImageChecksum >>> 32));
        result = prime * result + ((mLabel == null) ? 0 : mLabel.hashCode());
        result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
        result = prime * result + ((mIconResourceName == null) ? 0 : mIconResourceName.hashCode());
        result = prime * result + ((mIntentUri != null) ? mIntentUri.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ShortcutItem other = (ShortcutItem) obj;
        // Identity here is image checksum, label, package, icon resource name and intent URI. The
        // user, the package resource name and the location do not take part.
        if (mImageChecksum != other.mImageChecksum) {
            return false;
        }
        if (!Objects.equals(mLabel, other.mLabel)) {
            return false;
        }
        if (!Objects.equals(mPackageName, other.mPackageName)) {
            return false;
        }
        if (!Objects.equals(mIconResourceName, other.mIconResourceName)) {
            return false;
        }
        if (!Objects.equals(mIntentUri, other.mIntentUri)) {
            return false;
        }
        return true;
    }

    /**
     * Labels are compared ignoring case. The intents must match on everything except package and
     * component, and then on the component, or on the package when neither intent names a
     * component.
     */
    public boolean hasSameIntent(ShortcutItem otherItem) {
        if (otherItem == null) {
            return false;
        }

        Intent thisIntent = this.getIntent();
        Intent otherIntent = otherItem.getIntent();

        if (thisIntent == otherIntent) {
            return true; // Are both the same instance? Return quick!
        } else if (thisIntent == null || otherIntent == null) {
            return false; // One is not initialised at all? Can't be the same!
        }

        // Compare label
        String thisLabel = this.getLabel();
        String otherLabel = otherItem.getLabel();
        boolean equals = false;
        // Two null labels count as equal. A null label here against a non-null one never matches.
        if (thisLabel == null && otherLabel == null) {
            equals = true; // Fallback to compare string representation
        } else if (thisLabel != null) {
            equals = thisLabel.equalsIgnoreCase(otherLabel);
        }

        // Create copies for further tests
        Intent tempPac = null;
        // Package and component are cleared so the URI comparison covers only action, data,
        // categories, extras and flags. The target is compared separately below.
        if (equals) {
            tempPac = new Intent(thisIntent);
            tempPac.setPackage(null);
            tempPac.setComponent(null);
        }
        Intent tempOther = null;
        if (equals) {
            tempOther = new Intent(otherIntent);
            tempOther.setPackage(null);
            tempOther.setComponent(null);
        }
        // Compare string representation of intent with blank package/component
        if (equals) {
            equals = tempPac.toUri(0).equals(tempOther.toUri(0));
        }
        // Compare component and package if no component set
        if (equals) {
            if (thisIntent.getComponent() == null && otherIntent.getComponent() == null) {
                equals = Utils.equals(thisIntent.getPackage(), otherIntent.getPackage());
            } else {
                equals = Utils.equals(thisIntent.getComponent(), otherIntent.getComponent());
            }
        }

        return equals;
    }

    @Override
    public String toString() {
        return super.toString()
                + "\nlabel=" + mLabel + ", packageName=" + mPackageName
                + "\nintent=" + mIntent
                + "\npackageResourceName=" + mPackageResourceName
                + ", iconResourceName=" + mIconResourceName;
    }

    /**
     * Precedence is the component's package first, then the intent's package, then the packageName
     * argument.
     */
    private String getPackageName(String packageName, Intent intent) {
        String ret = packageName;

        if (intent != null) {
            ComponentName comp = intent.getComponent();
            if (comp != null && comp.getPackageName() != null) {
                ret = comp.getPackageName();
            } else {
                String intentPackageName = intent.getPackage();
                if (intentPackageName != null) {
                    ret = intentPackageName;
                }
            }
        }
        return ret;
    }

    /**
     * This is null when the intent has no explicit component.
     */
    private String getClassName(Intent intent) {
        String ret = null;
        if (intent != null) {
            ComponentName comp = intent.getComponent();
            if (comp != null) {
                ret = comp.getClassName();
            }
        }
        return ret;
    }

    private void init(String packageName, String label, Intent intent) {
        this.mPackageName = getPackageName(packageName, intent);
        this.mLabel = (label == null) ? "" : label;
        // With a null intent, mIntent and mIntentUri stay null.
        if (intent != null) {
            this.mIntent = createShortcutIntent(intent);
            // The URI is taken from the normalized copy, so a defaulted action or added flags are
            // part of equality.
            this.mIntentUri = mIntent.toUri(0);
        }
        this.mUser = android.os.Process.myUserHandle();
    }

    private static Intent createShortcutIntent(Intent intent) {
        Intent ret = new Intent(intent);
        // An intent with no action gets ACTION_VIEW. MAIN with the LAUNCHER category gets NEW_TASK
        // and RESET_TASK_IF_NEEDED. Any other action is left as it is.
        if (ret.getAction() == null) {
            ret.setAction(Intent.ACTION_VIEW);
        } else if (ret.getAction().equals(Intent.ACTION_MAIN)) {
            if (ret.getCategories() != null) {
                if (ret.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                    ret.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
            }
        }
        return ret;
    }

}
