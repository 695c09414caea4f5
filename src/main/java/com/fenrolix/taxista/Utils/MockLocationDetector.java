package com.fenrolix.taxista.Utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * Detects fake GPS: a mock-location app in use on the device, or a fix that came from one.
 */
public class MockLocationDetector {

    private static final String ACCESS_MOCK_LOCATION = "android.permission.ACCESS_MOCK_LOCATION";

    /**
     * Before Android 6: "allow mock locations" is on and another app asks for ACCESS_MOCK_LOCATION.
     * From Android 6: another app asking for it is selected as the mock location app.
     */
    public static boolean isMocking(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String allowMock = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            if (allowMock == null || allowMock.equals("0")) {
                return false;
            }
        }
        PackageManager pm = context.getPackageManager();
        AppOpsManager appOps = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE) : null;
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        for (ApplicationInfo app : apps) {
            if (app.packageName.equals(context.getPackageName()) || !requestsMockLocation(pm, app.packageName)) {
                continue;
            }
            if (appOps == null) {
                return true;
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
