// Stand-in for com.tbruyelle.rxpermissions3.RxPermissions (RxPermissions, served on JitPack only):
// requests runtime permissions through the activity's result registry and emits the outcome
// through RxJava 3.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.core.Observable;

public class RxPermissions {

    private static final AtomicInteger nextKey = new AtomicInteger();

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Unless all are granted already, asks for the permissions (on subscription, from the main
     * thread) and emits one combined Permission, then completes: granted if all are granted;
     * otherwise shouldShowRequestPermissionRationale if any denied one may still be asked for.
     */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.create(emitter -> {
            if (allGranted(permissions)) {
                emitter.onNext(new Permission(true, false));
                emitter.onComplete();
                return;
            }
            String key = "rxpermissions#" + nextKey.getAndIncrement();
            AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
            launcher.set(activity.getActivityResultRegistry().register(key,
                    new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> results) -> {
                        launcher.get().unregister();
                        emitter.onNext(combine(permissions, results));
                        emitter.onComplete();
                    }));
            launcher.get().launch(permissions);
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** results is empty when the request was cancelled: every permission counts as denied. */
    private Permission combine(String[] permissions, Map<String, Boolean> results) {
        boolean granted = true;
        boolean rationale = false;
        for (String permission : permissions) {
            if (!Boolean.TRUE.equals(results.get(permission))) {
                granted = false;
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        return new Permission(granted, rationale);
    }
}
