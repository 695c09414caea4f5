// Stand-in for com.tbruyelle.rxpermissions3.Permission (RxPermissions, served on JitPack only):
// the outcome of a permission request.
package com.tbruyelle.rxpermissions3;

public class Permission {
    /** Every permission asked for is granted. */
    public final boolean granted;
    /** Some denied permission can still be asked for again (the user did not block it). */
    public final boolean shouldShowRequestPermissionRationale;

    Permission(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
