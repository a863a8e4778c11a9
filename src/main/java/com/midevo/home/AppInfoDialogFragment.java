package com.midevo.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base dialog fragment for app info dialogs.
 */
public class AppInfoDialogFragment extends HomeDialogFragment {
    /**
     * Returns an intent for app info.
     * @param packageName package name of the app.
     * @return app info intent.
     */
    protected static Intent getAppInfoIntent(String packageName) {
        // Opens the system settings page that shows details for the given package.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Settings expects a "package:" scheme URI holding only the package name.
        Uri uri = Uri.fromParts("package", packageName, null);
        intent.setData(uri);

        return intent;
    }

    /**
     * Returns bundle of application package name and app name.
     * @param appPackageName package name of the app.
     * @param appName name of the app.
     * @return bundle of package name and name of the app.
     */
    protected static Bundle getResponseBundle(String appPackageName, String appName) {
        Bundle bundle = new Bundle();
        // These keys match those in getDialogArgumentsBundle, so a response can be read with the
        // same keys as the arguments.
        bundle.putString("applicationPackageName", appPackageName);
        bundle.putString("appName", appName);
        return bundle;
    }

    /**
     * Returns application drawable of the application. Returns null if the application cannot be
     * found.
     * @param context Context to get package manager from.
     * @param packageName Package name of the application.
     * @return Drawable of the application. Null if the application is not found.
     */
    protected static Drawable getIconDrawable(Context context, String packageName) {
        Drawable drawable = null;
        // A missing package is not an error here; callers get null and createAppInfoTitle then
        // hides the icon.
        try {
            drawable = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return drawable;
    }

    /**
     * Returns arguments bundle for the dialog fragment.
     * @param actionId Action identifier.
     * @param appLabel Application label. Will be shown on the header.
     * @param appPackageName Package name of the application.
     * @param appName Name of the application. Passed back in the response bundle.
     * @return Argument bundle for the dialog fragment.
     */
    protected static Bundle getDialogArgumentsBundle(int actionId,
            String appLabel, String appPackageName, String appName) {
        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putString("appLabel", appLabel);
        args.putString("applicationPackageName", appPackageName);
        args.putString("appName", appName);
        return args;
    }

    /**
     * Inflates a custom title view for a dialog.
     * @param context Context for theme and layout inflation.
     * @param title Title of the dialog.
     * @param iconDrawable Icon drawable for the title.
     *  If null, the ImageView will be hidden.
     * @param infoIconOnClickListener Click listener for the info icon.
     * @return Inflated custom view for the dialog.
     */
    protected static View createAppInfoTitle(Context context, String title, Drawable iconDrawable,
            View.OnClickListener infoIconOnClickListener) {
        // The wrapper applies the dialog theme to the inflated title instead of the caller's
        // context theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.AppInfoDialogTitleTheme);
        // Inflated without a parent because the dialog attaches the view as its custom title.
        View customTitleLayout = LayoutInflater.from(ctw).inflate(R.layout.dialog_app_info_title, null);

        ImageView appIconView = (ImageView) customTitleLayout.findViewById(R.id.app_icon);
        if (iconDrawable != null) {
            appIconView.setImageDrawable(iconDrawable);
            // The title doubles as the icon's accessibility text, set only when an icon is shown.
            appIconView.setContentDescription(title);
        } else {
            // GONE rather than INVISIBLE, so the title takes the space of the missing icon.
            appIconView.setVisibility(View.GONE);
        }

        TextView appTitleView = (TextView) customTitleLayout.findViewById(R.id.app_title);
        appTitleView.setText(title);

        ImageView infoIconView = (ImageView) customTitleLayout.findViewById(R.id.app_info);
        infoIconView.setOnClickListener(infoIconOnClickListener);
        return customTitleLayout;
    }
}
