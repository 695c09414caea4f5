/*
 * Double-tap toggle that starts and stops a server-side alert and, while one is active, periodic
 * photo capture. Touches arm and then check the button. The checked-change listener turns each
 * check into a create request and each uncheck into a stop request through the two presenters,
 * which answer through the contract callbacks. A successful create sets an AlarmaPeriodicaFoto, a
 * successful stop cancels it, and a failed create unchecks the button without asking for a stop. A
 * Handler registered with FotoService takes a picture for each message it receives.
 */
package com.fenrolix.taxista.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatToggleButton;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.TakePictureNoPreview;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.alarma.AlarmaPeriodicaFoto;
import com.fenrolix.taxista.alarma.FotoService;
import com.fenrolix.taxista.alerts.create.CreateAlertContract;
import com.fenrolix.taxista.alerts.create.CreateAlertPresenter;
import com.fenrolix.taxista.alerts.create.model.AlertResponse;
import com.fenrolix.taxista.alerts.stop.StopAlertContract;
import com.fenrolix.taxista.alerts.stop.StopAlertPresenter;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

public class AlertView extends AppCompatToggleButton implements CreateAlertContract.CreateAlertView
        , StopAlertContract.StopAlertView {


    /**
     * Used for the camera helper, preferences, alarm and stop toast; setContext can replace it
     * later, but takePicture keeps the context it was built with.
     */
    private Context button_context;
    private TakePictureNoPreview takePicture;
    /**
     * True while the button is armed: set by a first tap, cleared by the second tap or by the 2000
     * ms timeout.
     */
    private boolean checkable = false;
    // Set while a refused alert unchecks the button, so no stop is asked for.
    private boolean createRefused = false;
    /**
     * Created at field init, so it is bound to the constructing thread's looper; it only carries
     * the disarm timeout.
     */
    private Handler handlerDoubleClick = new Handler();
    private Handler handlerPhoto;
    /**
     * Null until the first successful create; onStopAlertSuccess relies on that to skip the cancel
     * and the toast.
     */
    private AlarmaPeriodicaFoto mAlarma;
    private CreateAlertPresenter createAlertPresenter;
    private StopAlertPresenter stopAlertPresenter;

    public AlertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Lets the layout editor draw the button without building presenters, the camera helper or
        // the FotoService hook.
        if (! this.isInEditMode())
            initialize(context);
    }

    public AlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (! this.isInEditMode())
            initialize(context);
    }

    public AlertView(Context context) {
        super(context);
        if (! this.isInEditMode())
            initialize(context);
    }

    private void initialize(Context context)
    {
        // The button starts armed only if it was created already checked.
        checkable = isChecked();
        button_context = context;
        takePicture = new TakePictureNoPreview(button_context);
        // A positive what becomes the service id as a decimal string (42 gives "42"), a non-empty
        // obj is passed to setUrl, and the capture method is read from default preferences on
        // every message, so a changed setting applies to the next picture.
        handlerPhoto = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what > 0)
                    takePicture.serviceId = Integer.toString(msg.what);

                if (!msg.obj.equals(""))
                    takePicture.setUrl(msg.obj.toString());

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(button_context);
                takePicture.takePictureMethod = sharedPreferences.getString("key_take_picture_method","");
                takePicture.takePicture();
                super.handleMessage(msg);
            }
        };

        createAlertPresenter = new CreateAlertPresenter(this);
        stopAlertPresenter = new StopAlertPresenter(this);

        // Lets FotoService post to this handler; onDestroy passes null to unhook it.
        FotoService.setHandlerPhoto(handlerPhoto);

        // This also fires for setChecked calls from onTouchEvent, so every tap-driven toggle hits
        // the server; unchecking after a refused alert does not.
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    createAlertPresenter.createAlert(SessionManager.getInstance(getContext()).getToken());
                } else if (!createRefused) {
                    stopAlertPresenter.stopAlert(SessionManager.getInstance(getContext()).getToken());
                }
            }
        });

    }


    public void setContext(Context context)
    {
        button_context = context;
    }

    public boolean isCheckable() {
        return checkable;
    }

    /**
     * Shows the armed state by setting the background drawable state to checkable, or by clearing
     * it; returns the value just stored.
     */
    public boolean setCheckable(boolean bCheck) {
        checkable = bCheck;
        if (checkable)
            getBackground().setState(new int[]{android.R.attr.state_checkable});
        else
            getBackground().setState(new int[]{});

        return checkable;
    }

    // A first tap arms the button; a second tap within 2 seconds turns the alert on.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP acts. Returning true for every event without calling super keeps the
        // toggle's own click-to-toggle from running, so all state changes come from here.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // A tap on a checked button unchecks it at once, which the listener turns into a stop
            // request.
            if (this.isChecked())
                this.setChecked(false);
            else if (checkable)
            {
                // Disarming first makes the pending timeout find checkable false and do nothing;
                // taps at 0 ms and 1500 ms check the button, and the runnable at 2000 ms is a
                // no-op.
                setCheckable(false);
                setChecked(true);
            }
            else
            {
                // If no second tap comes within 2000 ms, the button disarms. An earlier arming's
                // disarm is dropped first.
                handlerDoubleClick.removeCallbacksAndMessages(null);
                handlerDoubleClick.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          if (checkable)
                              setCheckable(false);
                      }
                  }, 2000L);
                  setCheckable(true);
            }
        }
        return true;
    }
    /**
     * View has no onDestroy callback, so this runs only when the owner calls it; it stops
     * FotoService posting to this view's handler.
     */
    protected void onDestroy() {
        FotoService.setHandlerPhoto(null);
    }

    @Override
    public void onCreateAlertSuccess(AlertResponse response) {

        // Starts periodic photos with the static licencia, pin and tiempo_res values and the
        // "alert/photo" argument; the reference is kept so a stop can cancel it.
        mAlarma = new AlarmaPeriodicaFoto(button_context, ValoresEstaticos.licencia
                , ValoresEstaticos.pin, "alert/photo");
        mAlarma.setAlarm(ValoresEstaticos.tiempo_res);

    }

    @Override
    public void onCreateAlertError(String error) {

        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        // No alert exists, so the button no longer shows one.
        createRefused = true;
        // The listener runs synchronously inside setChecked, so the flag must be raised before
        // this call and lowered right after.
        setChecked(false);
        createRefused = false;

    }

    @Override
    public void onStopAlertSuccess(PutServiceResponse response) {

        // Null if no create succeeded in this view; then neither the cancel nor the toast happens.
        if(mAlarma != null) {
            mAlarma.cancelAlarm();
            Toast.makeText(button_context, button_context.getString(R.string.alert_stopped), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onStopAlertError(String error) {

        // Only reports the error: the button stays unchecked and any photo alarm already set is
        // left running.
        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();

    }

}
