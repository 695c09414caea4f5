/*
 * Shows a small draggable bubble over other apps while this started service runs. Its position is
 * saved through SessionManager on each drag and restored when the service is created again. A
 * single tap brings the app's CVersion activity to the front. An "APP_ON_FOREGROUND" broadcast
 * stops the service, and onDestroy then unregisters the receiver and removes the bubble from the
 * window.
 */
package com.fenrolix.taxista.taximeter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.activities.CVersion;

public class FloatingViewService extends Service implements View.OnClickListener {
    /**
     * Separates taps from drags, so a tap opens the app while a drag moves the bubble.
     */
    private GestureDetector gestureDetector;
    private BroadcastReceiver broadcastReceiver;
    private WindowManager mWindowManager;
    private View mFloatingView;

    public FloatingViewService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered here and unregistered in onDestroy; these two calls must stay paired.
        broadcastReceiver = new MyBroadcastReceiver();

        //stop the service when the app comes to the foreground
        IntentFilter intentFilter = new IntentFilter("APP_ON_FOREGROUND");
        registerReceiver(broadcastReceiver, intentFilter);

        //Inflate the floating view layout we created
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

        //Layout parameters for the overlay window.
        int layoutFlag;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays, and older levels use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // FLAG_NOT_FOCUSABLE keeps keyboard focus in the app underneath, so the bubble takes only
        // touches on itself.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layoutFlag, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        //Restore the saved position, otherwise place the view at the top left of the screen
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // An x of 0 is read as "nothing saved". A saved position of (0, 400) therefore opens at
        // the default (0, 100).
        if (SessionManager.getInstance(getApplicationContext()).getParamX() != 0) {
            params.x = SessionManager.getInstance(getApplicationContext()).getParamX();
            params.y = SessionManager.getInstance(getApplicationContext()).getParamY();
        } else {
            params.x = 0;
            params.y = 100;
        }
        // On API 23 and later the bubble is added only when the overlay permission is granted;
        // below 23 it is always tried. The touch listener is attached either way.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getApplicationContext())) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                mWindowManager.addView(mFloatingView, params);
            } catch (Exception e) {
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), R.string.error_window_permission, Toast.LENGTH_SHORT).show();
                }
            }
        }

        gestureDetector = new GestureDetector(this, new SingleTapConfirm());

        //Drag and move floating view using user's touch action.
        mFloatingView.findViewById(R.id.relativeLayoutParent).setOnTouchListener(new View.OnTouchListener() {
            // These fields hold the bubble and finger positions captured at ACTION_DOWN, and every
            // later move is measured against them.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event passes through the detector first. Only a confirmed single tap
                // returns true here, so down and move events still reach the switch.
                if (gestureDetector.onTouchEvent(event)) {
                    recentTask();
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        int xDiff = Math.round(event.getRawX() - initialTouchX);
                        int yDiff = Math.round(event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinates
                        params.x = initialX + xDiff;
                        params.y = initialY + yDiff;
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        // Saved on every move event, so the last position survives the service
                        // being stopped.
                        saveParams(params);
                        return true;
                }
                return false;
            }
        });
    }

    private void saveParams(WindowManager.LayoutParams params) {
        SessionManager.getInstance(getApplicationContext()).setParamX(params.x);
        SessionManager.getInstance(getApplicationContext()).setParamY(params.y);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //unregister receiver when destroyed
        unregisterReceiver(broadcastReceiver);
        try {
            // removeView is guarded and wrapped because addView may have been skipped or may have
            // failed, and removing a view that is not attached throws.
            if (mFloatingView != null && mWindowManager != null)
                mWindowManager.removeView(mFloatingView);
        } catch (Throwable e) {
            Log.e(FloatingViewService.class.getSimpleName(), e.getMessage());
        }

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void recentTask() {
        Intent intent = new Intent(this, CVersion.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-Activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Returning true makes gestureDetector.onTouchEvent report the tap, which triggers
            // recentTask.
            return true;
        }
    }

    /*
    Broadcast Receiver to stop the Service when the app is running in the foreground.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "MyBroadcastReceiver";

        @Override
        public void onReceive(final Context context, Intent intent) {
            // stopSelf leads to onDestroy, which removes the bubble and unregisters this receiver.
            stopSelf();
        }
    }
}
