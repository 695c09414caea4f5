// Stand-in for com.thelittlefireman.appkillermanager.utils.Manufacturer (AppKillerManager, not
// served by any registry): the device makers whose battery managers kill background apps.
package com.thelittlefireman.appkillermanager.utils;

public enum Manufacturer {
    XIAOMI,
    HUAWEI,
    SAMSUNG,
    OPPO,
    VIVO,
    ASUS,
    MEIZU,
    HTC,
    LETV,
    NOKIA,
    /** Any other maker. */
    OTHER
}
