/*
 * Shows a PIN dialog that cannot be cancelled and starts a 20-second countdown. Entering the
 * session PIN before the countdown ends cancels the timer and closes the activity. Otherwise, when
 * the timer ends, an alert is sent through the presenter with the session token. The presenter
 * replies through onCreateAlertSuccess, which schedules a periodic photo upload and finishes, or
 * through onCreateAlertError, which closes the dialog, finishes and shows the message. The timer
 * is held in a static field, and a static flag keeps a second alert request from starting while
 * one is pending.
 */
package com.fenrolix.taxista.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.alarma.AlarmaPeriodicaFoto;
import com.fenrolix.taxista.alerts.create.CreateAlertContract;
import com.fenrolix.taxista.alerts.create.CreateAlertPresenter;
import com.fenrolix.taxista.alerts.create.model.AlertResponse;

public class AlertCountDown extends Activity implements DialogInterface.OnClickListener, CreateAlertContract.CreateAlertView {

    private EditText pin;
    /**
     * Static, so it outlives this instance. Each onCreate replaces it, and the PIN listener
     * cancels it.
     */
    public static CountDownTimer countDownTimer;
    private AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;
    private Context mContext;
    /**
     * Shared across instances. It is set true just before the alert request in onFinish, and reset
     * when the dialog is dismissed or the PIN is accepted.
     */
    private static boolean isAlarmStareted = false;
    private CreateAlertPresenter createAlertPresenter;

    /**
     * Runs only after the server confirms the alert. It builds a photo alarm from
     * ValoresEstaticos.licencia, ValoresEstaticos.pin and the "alert/photo" path, with the period
     * taken from ValoresEstaticos.tiempo_res.
     */
    public void takePictureAndUpload() {
        AlarmaPeriodicaFoto myAlarma = new AlarmaPeriodicaFoto(this,
                ValoresEstaticos.licencia,
                ValoresEstaticos.pin,
                "alert/photo");
        myAlarma.setAlarm(ValoresEstaticos.tiempo_res);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        mContext = this;
        System.out.println("\n** onCreate");

        // Created before the timer, because onFinish calls it.
        createAlertPresenter = new CreateAlertPresenter(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.alert_countdown, null);

        View customTitleView = inflater.inflate(R.layout.alert_countdown_title, null);

        pin = dialogView.findViewById(R.id.login_edit_pin);

        mBuilder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        mBuilder.setCustomTitle(customTitleView);
        mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        mBuilder.setView(dialogView);
        mBuilder.setPositiveButton(R.string.ns_Boton_Aceptar, this);
        mBuilder.setCancelable(false);

        mDialog = mBuilder.create();
        // The dialog must be shown before getButton can return the positive button.
        mDialog.show();

        // Replacing the button's own click listener keeps the dialog open on a wrong PIN. With
        // only the builder's listener, any press would dismiss it.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The typed text is compared as a plain string with the PIN stored in the session.
                if (pin.getText().toString().equals(SessionManager.getInstance(mContext).getPin())) {
                    countDownTimer.cancel();
                    Toast.makeText(mContext, "Alert cancelled", Toast.LENGTH_LONG).show();
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    isAlarmStareted = false;
                    AlertCountDown.this.finish();
                } else {
                    Toast.makeText(mContext, R.string.fail_login, Toast.LENGTH_LONG).show();
                }
            }

        });

        // 20000 ms counted in 1000 ms steps. onTick does nothing, so the only effect is onFinish
        // after 20 seconds.
        countDownTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onFinish() {

                if (!isAlarmStareted) {
                    isAlarmStareted = true;

                    createAlertPresenter.createAlert(SessionManager.getInstance(AlertCountDown.this).getToken());
                }

                // On timeout, the dialog closes and the flag clears while the activity is still
                // alive. The activity itself finishes only when the presenter answers.
                if (mDialog != null && !isFinishing()) {
                    mDialog.dismiss();
                    isAlarmStareted = false;
                }

            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // aceptar se trata en el listener propio del botón positivo
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the dialog and the timer keep running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // no hacemos nada al pulsar back
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing the dialog and dropping the reference means later null checks on mDialog skip
        // it.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onCreateAlertError(String message) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        finish();
        // The activity finishes first, then the message shows, using the stored context.
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateAlertSuccess(AlertResponse response) {
        takePictureAndUpload();
        finish();
    }
}
