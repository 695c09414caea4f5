// Stand-in for com.thelittlefireman.appkillermanager.managers.DevicesManager (AppKillerManager, not
// served by any registry): tells the device's maker from Build.MANUFACTURER.
package com.thelittlefireman.appkillermanager.managers;

import android.os.Build;

import com.thelittlefireman.appkillermanager.utils.Manufacturer;

import java.util.Locale;

public final class DevicesManager {

    private DevicesManager() {
    }

    public static Device getDevice() {
        return new Device(manufacturerOf(Build.MANUFACTURER));
    }

    private static Manufacturer manufacturerOf(String name) {
        String maker = name == null ? "" : name.toLowerCase(Locale.ROOT);
        switch (maker) {
            case "xiaomi":
            case "redmi":
            case "poco":
                return Manufacturer.XIAOMI;
            case "huawei":
            case "honor":
                return Manufacturer.HUAWEI;
            case "samsung":
                return Manufacturer.SAMSUNG;
            case "oppo":
            case "realme":
                return Manufacturer.OPPO;
            case "vivo":
                return Manufacturer.VIVO;
            case "asus":
                return Manufacturer.ASUS;
            case "meizu":
                return Manufacturer.MEIZU;
            case "htc":
                return Manufacturer.HTC;
            case "letv":
            case "leeco":
                return Manufacturer.LETV;
            case "hmd global":
            case "nokia":
                return Manufacturer.NOKIA;
            default:
                return Manufacturer.OTHER;
        }
    }

    /** The running device. */
    public static final class Device {
        private final Manufacturer manufacturer;

        Device(Manufacturer manufacturer) {
            this.manufacturer = manufacturer;
        }

        public Manufacturer getDeviceManufacturer() {
            return manufacturer;
        }
    }
}
