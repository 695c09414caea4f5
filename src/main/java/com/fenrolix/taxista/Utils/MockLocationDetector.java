package com.fenrolix.taxista.Utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;

import java.util.List;

/**
 * Detects fake GPS: a mock-location app in use on the device, or a fix that came from one.
 */
public class MockLocationDetector {

    private static final String ACCESS_MOCK_LOCATION = "android.permission.ACCESS_MOCK_LOCATION";

    /**
     * Another app asking for ACCESS_MOCK_LOCATION is selected as the mock location app.
     */
    public static boolean isMocking(Context context) {
        PackageManager pm = context.getPackageManager();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        for (ApplicationInfo app : apps) {
            if (app.packageName.equals(context.getPackageName()) || !requestsMockLocation(pm, app.packageName)) {
                continue;
            }
            try {
                if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, app.uid, app.packageName) == AppOpsManager.MODE_ALLOWED) {
                    return true;
                }
            } catch (SecurityException e) {
                // the system may refuse to report another app's op: not counted
            }
        }
        return false;
    }

    public static boolean isMockLocation(Location location) {
        return location != null && location.isFromMockProvider();
    }

    private static boolean requestsMockLocation(PackageManager pm, String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (ACCESS_MOCK_LOCATION.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // uninstalled meanwhile
        }
        return false;
    }
}
