/*
 * Runs as a foreground service that reports the driver's GPS position to the server on a repeating
 * timer and warns when positions or the connection fail. GPS fixes arrive in onLocationChanged and
 * are stored in the static location fields. Each timer tick in setLocationUpdate sends the newest
 * fix through PositionPresenter, or resends the last saved one, then restarts the timer. The
 * presenter answers through onGetPositionSuccess, onGetPositionError and onGetPositionErrorToken,
 * which change the send interval, update the connection-failure count or end the session. A motion
 * sensor sets isSensor, which makes ticks without a fresh fix count faster toward the warning and
 * alert thresholds, and status reaches the UI through LED broadcasts and the foreground
 * notification, whose id switches between 677, 23 and 1.
 */
package com.fenrolix.taxista.alarma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Connector;
import com.fenrolix.taxista.Utils.GuardadoCredenciales;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.MockLocationDetector;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.AlertPositionsOff;
import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.items.Position;
import com.fenrolix.taxista.login.LoginActivity;
import com.fenrolix.taxista.position.PositionHelper;
import com.fenrolix.taxista.position.PositionPresenter;
import com.fenrolix.taxista.position.PositionReceived;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.receiver.PlugInControlReceiver;
import com.fenrolix.taxista.views.LedEsView;
import com.fenrolix.taxista.views.LedGpsView;
import com.fenrolix.taxista.views.LedSrvView;

/**
 * Implements PositionReceived to get the presenter's results and LocationListener to get GPS
 * fixes; both callbacks and the timer ticks read and write the same counters and location fields.
 */
public class PositionTaxiService extends Service implements PositionReceived, LocationListener {
    /**
     * Broadcast action sent by setLed, carrying the LED and COLOR extras.
     */
    public static final String LED_CONFIGUTARION = "configuration_led";
    public static final String ERROR_CONEXION = "error_conexion";
    public static final String ERROR_LOCATION = "error_location";

    /**
     * Newest fix not yet sent: onLocationChanged sets it and the tick that sends it clears it, so
     * a non-null value means a fresh fix arrived since the last send.
     */
    public static Location myLastLocation;
    private LocationManager locationManager;
    /**
     * Latest fix kept after sending; ticks without a fresh fix resend it, and only
     * onProviderDisabled clears it.
     */
    public static Location myLastLocationSaveForSensor;

    private PositionPresenter positionPresenter;
    private final IBinder binder = new LocalBinder();
    /**
     * Consecutive send failures, counting both offline ticks and presenter errors; any successful
     * send resets it to 0.
     */
    private int numberFailConexions = 0;

    private CountDownTimer timer;
    private PlugInControlReceiver receiver;
    private static final int FAIL_CONEXION_MAX = 9;
    private static final int FAIL_POSITION_MIN_SECONDS = 90;
    /**
     * Non-final because onStartCommand recomputes it from the session's stop limit.
     */
    private static int FAIL_POSITION_MAX_SECONDS = 120;

    /**
     * Grows by 10 or 20 on each tick without a fresh fix and returns to 0 when a fresh fix arrives
     * or is sent.
     */
    private int numberFailPostions = 0;
    /**
     * Period handed to Utility.getCountDownTimer; the server may change it on each successful
     * send.
     */
    private int timeSendPositionSeconds = 10;
    /**
     * Becomes true when motion is detected and false when a fresh fix is sent, so it marks motion
     * since the last send.
     */
    private boolean isSensor = false;
    private SensorManager sensorManager;
    private Sensor sensor;
    private TriggerEventListener triggerEventListener;
    private SensorEventListener sensorEventListener;

    /**
     * Time of the last accelerometer sample that was evaluated, used to skip samples closer
     * together than 250 ms.
     */
    private long mShakeTime = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stored limit of 3 gives 3 * 60 - 60 = 120, the field's starting value; 5 gives 240.
        // onCreate runs before this, so the first tick uses the value already held in the static
        // field.
        FAIL_POSITION_MAX_SECONDS = SessionManager.getInstance(this).getTimeMaxOffStop() * 60 - 60;
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void registerPlugInBroadcast() {
        receiver  = new PlugInControlReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Paired with unRegisterPlugInBroadcast in onDestroy.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onCreate() {
        // The notification is posted first; setLocationUpdate then runs the first tick at once,
        // and its startTimer begins the send loop.
        setNotification();
        setRequestLocation();
        initPositionPresenter();
        registerPlugInBroadcast();
        setLocationUpdate();
        initializeSensorAcelerometro();
    }

    private void initializeSensorAcelerometro() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Significant motion is a one-shot trigger sensor, so it is preferred to polling; the
        // accelerometer is used only when it is absent.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor != null && sensor.getType() == Sensor.TYPE_SIGNIFICANT_MOTION) {
            triggerEventListener = new TriggerEventListener() {
                @Override
                public void onTrigger(TriggerEvent event) {
                    isSensor = true;
                    Log.i("PositionTaxiService", "isSensor " + isSensor);
                    ApplicationClass.crashlytics.log("PositionTaxiService isSensor " + isSensor);
                    // A trigger sensor disables itself after firing, so the listener re-arms it to
                    // catch later motion.
                    sensorManager.requestTriggerSensor(triggerEventListener, sensor);
                }
            };
            sensorManager.requestTriggerSensor(triggerEventListener, sensor);
        }
        else {

            sensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    long curTime = System.currentTimeMillis();

                    // Samples arrive at the fastest rate; this check evaluates at most one every
                    // 250 ms.
                    if ((curTime - mShakeTime) > 250) {
                        
                        mShakeTime = curTime;

                        // Dividing by standard gravity gives each axis in g, so a phone at rest
                        // measures a magnitude near 1.
                        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
                        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
                        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;

                        // Make this higher or lower according to how much
                        // motion you want to detect
                        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                        // For example, axes of 3, 0 and 10.5 m/s² give sqrt(9 + 110.25) / 9.81 ≈
                        // 1.11, which counts as motion; a phone lying still at 0, 0 and 9.81 gives
                        // 1.0 and does not.
                        if (gForce > 1.1f) {
                            isSensor = true;
                            Log.i("PositionTaxiService", "isSensor " + isSensor + " gForce " + gForce);
                            ApplicationClass.crashlytics.log("PositionTaxiService isSensor " + isSensor + " gForce " + gForce);
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };

            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);

        }
    }

    /**
     * Nulling the field after cancel lets later calls see that no timer is pending.
     */
    private void stopTimer(){
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer(){
        // Each tick ends by calling this again, so the loop is a new timer per tick, built with
        // the current timeSendPositionSeconds; an interval changed by the server applies from the
        // next tick.
        timer = Utility.getCountDownTimer(timeSendPositionSeconds,()-> setLocationUpdate());
        timer.start();
    }

    private void showAlertFailPositionsMax() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, AlertPositionsOff.class);
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        // NEW_TASK is needed to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void initPositionPresenter(){
        // Built once; the presenter reports back to this service through PositionReceived.
        if (positionPresenter == null ){
            positionPresenter = new PositionPresenter(this,this);
        }
    }

    private void setNotification(){
        setmNotificaciones(getApplicationContext().getString(R.string.status_bar_message), 677);
    }

    /**
     * Used by the fake-location, token-error and destroy paths to stop the loop and the service
     * together.
     */
    public void cancelAlarm() {
        stopTimer();
        stopSelf();
    }

    /**
     * Only LED_ES is changed; the other LEDs keep their last colour.
     */
    private void setLedsOff(){
        setLed(MainActivity.LED_ES, LedEsView.GRIS);
    }

    private void setLocationUpdate(){
        try {
            // Offline ticks count as connection failures and schedule the next tick here, because
            // the return skips the startTimer after the try.
            if (!Connector.isConnected(getApplicationContext())){
                setLed(MainActivity.LED_SRV, LedSrvView.ROJO);
                setLed(MainActivity.LED_ES, LedEsView.GRIS);
                errorConexion();
                startTimer();
                return;
            }

            setLed(MainActivity.LED_ES, LedEsView.VERDE);

            // When the fare calculator configuration is 1, the state sent with every position is
            // forced to 0.
            if (SessionManager.getInstance(getApplicationContext()).getFareCalculatorConfiguration().equals(1))
                ValoresEstaticos.ESTADO_TAXISTA = 0;

            if (myLastLocation != null){
                float accuracy = myLastLocation.getAccuracy();
                positionPresenter.getPosition(
                        SessionManager.getInstance(getApplicationContext()).getToken(),
                        myLastLocation.getLatitude(),
                        myLastLocation.getLongitude(),
                        accuracy,
                        ValoresEstaticos.ESTADO_TAXISTA);
                    numberFailPostions = 0;
                // Clearing the fix sends the next tick to the else branch unless onLocationChanged
                // delivers a new one; resetting isSensor makes only later motion count.
                myLastLocation = null;
                isSensor = false;

            }
            else{
                    // The count before this tick lets the threshold checks below fire only on the
                    // tick that crosses them.
                    int failPositionsBefore = numberFailPostions;
                    // Resending the saved fix leaves the count as it is, so with a saved fix and
                    // no motion it never grows; with no saved fix each tick adds 10.
                    if (myLastLocationSaveForSensor != null){
                        float accuracy = myLastLocationSaveForSensor.getAccuracy();
                        positionPresenter.getPosition(
                                SessionManager.getInstance(getApplicationContext()).getToken(),
                                myLastLocationSaveForSensor.getLatitude(),
                                myLastLocationSaveForSensor.getLongitude(),
                                accuracy,
                                ValoresEstaticos.ESTADO_TAXISTA);

                    } else numberFailPostions += 10;

                // With no saved fix and motion the count goes 20, 40, 60, 80, 100, so the warning
                // fires on the fifth tick; with only one of the two it grows by 10 and reaches 90
                // on the ninth.
                if (isSensor) numberFailPostions += 10;

                // The count grows in steps of 10 or 20, so each threshold is met on the tick that
                // reaches or passes it, and this warning fires once, not on later ticks.
                if (failPositionsBefore < FAIL_POSITION_MIN_SECONDS && numberFailPostions >= FAIL_POSITION_MIN_SECONDS){
                    setLed(MainActivity.LED_GPS, LedGpsView.ROJO);
                    setLed(MainActivity.LED_SRV, LedSrvView.ROJO);
                    Intent intent = new Intent(ERROR_LOCATION);
                    intent.putExtra("ERROR",ERROR_LOCATION);
                    sendBroadcast(intent);
                    setmNotificaciones(getString(R.string.error_location),23);
                    sendBroadcastUpadateUI();
                }

                // With the default limit of 120 the alert screen opens on the tick that first
                // reaches 120; a larger stored limit delays it.
                if (failPositionsBefore < FAIL_POSITION_MAX_SECONDS && numberFailPostions >= FAIL_POSITION_MAX_SECONDS){
                    showAlertFailPositionsMax();
                }
            }
        } catch (Throwable throwable){
            ApplicationClass.crashlytics.recordException(throwable);
        }
        startTimer();
    }


    private void setLed(int led,int color){
        // LED colours are broadcast only while the app is in the foreground; changes made in the
        // background are not sent.
        if (ApplicationClass.isForeground){
            Intent intent = new Intent(LED_CONFIGUTARION);
            intent.putExtra("LED",led);
            intent.putExtra("COLOR",color);
            sendBroadcast(intent);
        }
    }

    public class LocalBinder extends Binder {
        public PositionTaxiService getService() {
            return PositionTaxiService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind if a client binds again.
        stopSelf();
        return true;
    }

    private void setRequestLocation() {
        // Without fine location permission no updates are requested and locationManager stays
        // null, so this listener supplies no fixes; with it, GPS fixes arrive at most every 2000
        // ms with no distance limit.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null){
            myLastLocation = location;
            myLastLocationSaveForSensor = location;
            // The warning notification is swapped back to the status one only if the count had
            // reached the warning threshold.
            if (numberFailPostions >= FAIL_POSITION_MIN_SECONDS){
                Notificaciones.getInstance(getApplicationContext()).cancel(23);
                setmNotificaciones(getApplicationContext().getString(R.string.status_bar_message),677);
            }
            numberFailPostions = 0;

            // When the fake GPS setting is on, any location is accepted; otherwise a mock location
            // ends the service and the process.
            if (SessionManager.getInstance(this).getFakeGps()){
                TaxiLocation.getTaxiLocation().setLatitude(location.getLatitude());
                TaxiLocation.getTaxiLocation().setLongitude(location.getLongitude());
            } else {
                if (!MockLocationDetector.isMockLocation(location)){
                    TaxiLocation.getTaxiLocation().setLatitude(location.getLatitude());
                    TaxiLocation.getTaxiLocation().setLongitude(location.getLongitude());
                }else {
                    setIsFakeLocation();
                }
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        // With both fields cleared, each following tick has no fix and counts toward the
        // thresholds.
        myLastLocation = null;
        myLastLocationSaveForSensor = null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void setIsFakeLocation(){
        Notificaciones.getInstance(getApplicationContext()).cancel(677);
        setLed(MainActivity.LED_SRV, LedSrvView.ROJO);
        setLed(MainActivity.LED_ES, LedEsView.GRIS);
        setmNotificaciones(getString(R.string.not_fake_locations_allowed),1);
        cancelAlarm();
        // The process is killed after the service stops, so nothing of the app keeps running.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onGetPositionSuccess(Position value) {
        // A returned interval of 0 falls back to 10; the new value takes effect at the next
        // startTimer.
        if (value.getTimeSendPositionSeconds() != 0 )
            timeSendPositionSeconds = value.getTimeSendPositionSeconds();
        else
            timeSendPositionSeconds = 10;
        setLedsOff();
        // If errorConexion had raised notification 23, it is replaced by the status notification.
        if (numberFailConexions >= FAIL_CONEXION_MAX){
            Notificaciones.getInstance(getApplicationContext()).cancel(23);
            setmNotificaciones(getApplicationContext().getString(R.string.status_bar_message),677);
        }
        numberFailConexions = 0;
    }

    @Override
    public void onGetPositionError(String error) {
        System.out.print("+ onGetPositionError");
        errorConexion();
    }

    private void errorConexion(){
        numberFailConexions ++ ;
        setLedsOff();
        // Testing with == raises the error once per run of failures, on the ninth in a row; later
        // failures add nothing until a success resets the count.
        if (numberFailConexions == FAIL_CONEXION_MAX ){
            sendBroadcast(new Intent(ERROR_CONEXION));
            setmNotificaciones(getApplicationContext().getResources().getString(R.string.error_conexion),23);
            sendBroadcastUpadateUI();
        }
    }

    private void sendBroadcastUpadateUI(){
        Intent intentUpdate = new Intent(PositionHelper.POSITION_UPDATE);
        sendBroadcast(intentUpdate);
    }

    @Override
    public void onGetPositionErrorToken() {
        System.out.print("+ onGetPositionErrorToken");
        // The stored credentials are deleted and remembering is turned off before the login screen
        // opens, so the user must sign in again.
        new GuardadoCredenciales(this).borrarArchivos();
        SessionManager.getInstance(this).setRememberCredentials(false);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Notificaciones.getInstance(getApplicationContext()).cancel(677);
        cancelAlarm();
    }

    @Override
    public void onDestroy() {
        // Sensor and GPS listeners are released before the timer is cancelled and the receiver
        // unregistered.
        removeListenerSensor();
        if (locationManager != null){
            locationManager.removeUpdates(this);
        }
        Notificaciones.getInstance(getApplicationContext()).cancel(677);
        cancelAlarm();
        unRegisterPlugInBroadcast();
        super.onDestroy();
    }

    private void removeListenerSensor(){
        if (sensorManager != null && triggerEventListener != null && sensor != null)
            sensorManager.cancelTriggerSensor(triggerEventListener,sensor);
        if (sensorManager != null && sensorEventListener != null)
            sensorManager.unregisterListener(sensorEventListener, sensor);
    }


    private void unRegisterPlugInBroadcast(){
        if (receiver != null){
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is logged and the field stays set.
                unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e){
                Log.e("PositionTaxiService",e.getMessage());
            }
        }
    }

    /**
     * Builds an ongoing notification for contentText and makes it the service's foreground
     * notification under notification_id; id 23 gets the warning icon and sound.
     */
    public void setmNotificaciones(String contentText, int notification_id) {
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        notificationIntent.setClassName(ApplicationClass.getInstance().getPackageName(),
                "com.fenrolix.taxista.activities.CVersion"
        );

        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and updates the same
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), Notificaciones.CHANNEL_ID);
        mNotifyBuilder.setAutoCancel(false);
        mNotifyBuilder.setContentTitle(getApplicationContext().getString(R.string.app_name));
        mNotifyBuilder.setContentText(contentText);
        mNotifyBuilder.setSmallIcon(R.drawable.ic_taxi);
        mNotifyBuilder.setContentIntent(contentIntent);
        mNotifyBuilder.setOngoing(true);

        mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNotifyBuilder.setColor(0xFFFF0000);
        }

        if (notification_id == 23)
        {
            mNotifyBuilder.setSmallIcon(R.drawable.ic_warning_white_18dp);
            mNotifyBuilder.setSound( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ) );
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = Notificaciones.createChannel(getBaseContext());
            mNotifyBuilder.setChannelId(notificationChannel.getId());
            //Evitar puntos rojos en icono de aplicaciones
            notificationChannel.setShowBadge(false);
        }

        Notification mNotifications = mNotifyBuilder.build();

        mNotifications.flags = Notification.FLAG_NO_CLEAR;

        if (notification_id == 23)
        {
            // The warning id also gets the high-priority flag and the default notification sound
            // set on the built notification.
            mNotifications.flags = Notification.FLAG_HIGH_PRIORITY | Notification.FLAG_NO_CLEAR;
            mNotifications.sound = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
        }
        System.out.print("+1 0 startForeground");
        // Callers switch between the status (677), warning (23) and fake-location (1)
        // notifications by calling this with a different id.
        startForeground(notification_id, mNotifications);
    }
}
