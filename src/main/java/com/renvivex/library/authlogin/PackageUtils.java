/*
 * Package-manager helpers. They check whether a package is installed by scanning the installed
 * list, read one manifest meta-data entry of the running app, and load another app's icon. Lookup
 * failures are caught and become false or null results instead of exceptions.
 */
package com.renvivex.library.authlogin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.List;

final class PackageUtils
{
	static boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstalled = false;
		// A null or empty name counts as not installed, and the PackageManager is never queried.
		if (!TextUtils.isEmpty(packageName)) {
			PackageManager pckManager = context.getPackageManager();
			// Flag 0 asks only for basic package info. The loop stops at the first exact name
			// match.
			List<PackageInfo> packageInfo = pckManager.getInstalledPackages(0);
			if (packageInfo != null) {
				for (PackageInfo pInfo : packageInfo) {
					if (packageName.equals(pInfo.packageName)) {
						isInstalled = true;
						break;
					}
				}
			}
		}
		return isInstalled;
	}

	static Object getMetaData(Context context, String name) {
		String pkg = context.getPackageName();
		PackageManager pm = context.getPackageManager();

		Object o = null;
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (ai != null && ai.metaData != null) {
			// The value's type follows the manifest entry (for example an Integer for a numeric
			// value), so callers should convert it and not cast it.
			o = ai.metaData.get(name);
		}
		return o;
	}


	/**
	 * Returns null below Lollipop or on any lookup failure. The largest (xxxhdpi) icon variant is
	 * requested.
	 */
	public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // Below Lollipop no icon is loaded and null is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = pm.getResourcesForApplication(info).getDrawableForDensity(info.icon, DisplayMetrics.DENSITY_XXXHIGH, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }
}
