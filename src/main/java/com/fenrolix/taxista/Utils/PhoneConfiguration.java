package com.fenrolix.taxista.Utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.fenrolix.taxista.items.ParameterConfigurarion;

/**
 * Reads the device settings that matter to the app (for logs and incident reports).
 */
public class PhoneConfiguration {

    private final Context context;

    public PhoneConfiguration(Context context) {
        this.context = context;
    }

    public ParameterConfigurarion getParameterConfiguration() {
        ParameterConfigurarion parameters = new ParameterConfigurarion();

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PhoneConfiguration", e.getMessage());
        }
        parameters.setVersion(appVersion);
        parameters.setSistema("Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        parameters.setModelo(Build.MANUFACTURER + " " + Build.MODEL);

        parameters.setNotificacionesActivada(NotificationManagerCompat.from(context).areNotificationsEnabled());
        parameters.setLocalizacionActivada(LocationController.isGpsOrNetworkEnabled(context)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (Utility.isAndroidQ()) {
            parameters.setLocalizacionEnSegundoPlanoActivada(ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            parameters.setAhorroDeBateria(powerManager.isPowerSaveMode());
            parameters.setIgnorarOptimizacionBateria(powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        }
        parameters.setMostrarSobreOtrasApps(Settings.canDrawOverlays(context));

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        parameters.setSensorAcelerometroActivado(sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            parameters.setMemoriaRamTotal(memoryInfo.totalMem);
            parameters.setMemoriaRamLibre(memoryInfo.availMem);
        }
        return parameters;
    }
}
