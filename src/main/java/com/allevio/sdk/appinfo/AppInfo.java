package com.allevio.sdk.appinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.allevio.sdk.util.Logger;

/**
 * Stores various information about the host package like package name and version
 **/

public final class AppInfo {

    /**
     * Gets the icon of the application to show
     *
     * @param context Context
     * @return Drawable
     */
    public static Drawable getAppIcon(final Context context) {

        // Reads the cached name, so it is empty until storeAppInfo has run.
        final String packageName = AppInfo.getPackageName(context);
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info("App", "getAppLauncherIcon", e);
        }

        return null;
    }

    /**
     * Get the application version
     *
     * @param context Context
     * @return String
     */
    public static String getVersionName(final Context context) {

        // Empty string when nothing has been cached yet.
        SharedPreferences sharedPreferences = context.getSharedPreferences("AuroraSDK.AppInfo", Context.MODE_PRIVATE);
        return sharedPreferences.getString("version_name", "");
    }

    /**
     * Get the package name of the current application
     *
     * @param context Context
     * @return String
     */
    public static String getPackageName(final Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("AuroraSDK.AppInfo", Context.MODE_PRIVATE);
        return sharedPreferences.getString("package_name", "");
    }

    /**
     * Cache the necessary client details to a preference file
     *
     * @param context Context
     */
    public static void storeAppInfo(final Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("AuroraSDK.AppInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        final String packageName = context.getApplicationContext().getPackageName();

        try {
            // Flags 0 ask for basic package info only, which is enough for the name and version.
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            editor.putString("package_name", packageName);
            editor.putString("version_name", pi.versionName);
            editor.putInt("version_code", pi.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("App", "storeClientApp: ", e);
        } finally {
            // apply writes asynchronously; reads in this process see the new values at once.
            editor.apply();
        }
    }
}
