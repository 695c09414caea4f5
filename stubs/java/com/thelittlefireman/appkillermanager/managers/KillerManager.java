// Stand-in for com.thelittlefireman.appkillermanager.managers.KillerManager (AppKillerManager, not
// served by any registry): opens the maker's own battery (power saving) settings, where the user
// can exempt the app from being killed in the background.
package com.thelittlefireman.appkillermanager.managers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class KillerManager {

    public enum Actions {
        ACTION_POWERSAVING
    }

    private KillerManager() {
    }

    /** True when the maker's screen for the action exists on this device. */
    public static boolean isActionAvailable(Context context, Actions action) {
        Intent intent = intentFor(context, action);
        return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens the maker's power-saving screen; where there is none, the system list of battery
     * optimisations (Android 6+).
     */
    public static void doActionPowerSaving(Context context) {
        Intent intent = intentFor(context, Actions.ACTION_POWERSAVING);
        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return;
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Intent intentFor(Context context, Actions action) {
        if (action != Actions.ACTION_POWERSAVING) {
            return null;
        }
        ComponentName component = powerSavingScreen();
        if (component == null) {
            return null;
        }
        Intent intent = new Intent().setComponent(component);
        // MIUI's screen opens on the app it is given.
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", context.getApplicationInfo().loadLabel(context.getPackageManager()));
        return intent;
    }

    /** The maker's power-saving screen, null for makers without one. */
    private static ComponentName powerSavingScreen() {
        switch (DevicesManager.getDevice().getDeviceManufacturer()) {
            case XIAOMI:
                return new ComponentName("com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
            case HUAWEI:
                return new ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity");
            case SAMSUNG:
                return new ComponentName("com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity");
            case OPPO:
                return new ComponentName("com.coloros.oppoguardelf",
                        "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
            case VIVO:
                return new ComponentName("com.vivo.abe",
                        "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
            case ASUS:
                return new ComponentName("com.asus.mobilemanager",
                        "com.asus.mobilemanager.powersaver.PowerSaverSettings");
            case MEIZU:
                return new ComponentName("com.meizu.safe",
                        "com.meizu.safe.powerui.PowerAppPermissionActivity");
            case HTC:
                return new ComponentName("com.htc.pitroad",
                        "com.htc.pitroad.landingpage.activity.LandingPageActivity");
            case LETV:
                return new ComponentName("com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.BackgroundAppManageActivity");
            case NOKIA:
                return new ComponentName("com.evenwell.powersaving.g3",
                        "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity");
            default:
                return null;
        }
    }
}
