/*
 * Keeps a screen open during a service, polling its status through StatusServiceModelView and
 * offering three actions: leave, open the chat, or cancel the service. The view model's status
 * LiveData drives processStatus. Code 4 closes the screen with Tags.CANCELADO_CLIENTE. The other
 * listed codes refresh the chat data and make the chat button blink and sound when unread messages
 * grow. Cancelling goes through a confirmation dialog, a blocking progress dialog and
 * ServiceCancelPresenter, whose callbacks close the screen. Every status or cancel outcome that
 * finishes the screen also sets ValoresEstaticos.ESTADO_TAXISTA to Tags.LIBRE.
 */
package com.fenrolix.taxista.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.chat.ChatListActivity;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.Status;
import com.fenrolix.taxista.items.service.cancel.CancelResponse;
import com.fenrolix.taxista.services.cancel.ServiceCancelContract;
import com.fenrolix.taxista.services.cancel.ServiceCancelPresenter;

public class Pasajero_Ausente extends AppCompatActivity implements ServiceCancelContract.ServiceCancelView{

    private Button volver, llamar, cancelar;
    private Context mContext;
    private StatusServiceModelView modelView;
    private Bundle extras;
    ServiceCancelPresenter serviceCancelPresenter;
    private ProgressDialog pDialog;
    /**
     * Last unread-message count that caused an alert. playSound alerts only when a new count is
     * higher, and opening the chat resets it to 0.
     */
    private int tempPending = 0;
    /**
     * Service object from the launching intent. The route-sheet button, the polling id, the chat
     * screen and the cancel request all read it.
     */
    private Service service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.pasajero_ausente);

        Utility.setKeepScreen(this);

        serviceCancelPresenter = new ServiceCancelPresenter(this);
        mContext = Pasajero_Ausente.this;

        extras = getIntent().getExtras();
        // The intent must carry this extra, because initModelView and the route-sheet check below
        // read it straight away.
        service = getIntent().getParcelableExtra("service_object");

        // Runs before the buttons are looked up. LiveData delivers values only once the activity
        // is started, so llamar is assigned by the time the observer runs.
        initModelView();

        volver = findViewById(R.id.pa_Boton_Volver);
        llamar = findViewById(R.id.pa_Boton_Llamar);
        cancelar = findViewById(R.id.pa_CancelarS);
        Button buttonRuteSheet = findViewById(R.id.buttonRuteSheet);
        // The route-sheet button is shown only for a non-null, non-empty roadmap URL, which it
        // opens in a browser.
        if(service.getRoadmapUrl()!=null &&
                !service.getRoadmapUrl().isEmpty()){
            buttonRuteSheet.setVisibility(View.VISIBLE);
            buttonRuteSheet.setOnClickListener(view -> {
                Utility.openBrowser(this, service.getRoadmapUrl(), true);
            });
        }else{
            buttonRuteSheet.setVisibility(View.GONE);
        }

        volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        llamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With the count reset to 0, the next poll that still reports unread messages
                // alerts again. For example, 2 pending before and 2 after opening the chat still
                // triggers a sound.
                tempPending = 0;
                llamar.clearAnimation();
                Intent intentChat = new Intent(Pasajero_Ausente.this, ChatListActivity.class);
                intentChat.putExtra("service_object", service);
                startActivity(intentChat);
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cancelarServicio();
            }
        });
    }

    private void initModelView(){
        // ViewModelProviders returns the same instance across configuration changes, so the id and
        // timer are set on the retained model.
        modelView = ViewModelProviders.of(this).get(StatusServiceModelView.class);
        modelView.serviceId = service.getId();
        modelView.setTimer();

        // Only successful resources that carry data reach processStatus. A null resource, any
        // other status or null data is ignored.
        modelView.getStatus().observe(this, resource -> {
            if(resource!=null && resource.getStatus()== Resource.Status.SUCCESS){
                if(resource.getData()!=null){
                    processStatus(resource.getData());
                }
            }
        });
    }

    /**
     * Codes 1–3 and 5–12 only refresh chat state, and 4 closes the screen. Any other code does
     * nothing, and polling goes on.
     */
    private void processStatus(Status data) {
        switch(data.getStatusCode()){
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                checkChatMessages(data);
                break;
            case 4:
                // A cancel request may still be in flight when this status arrives, so its
                // progress dialog is closed first.
                dismissProgressDialog();
                ValoresEstaticos.ESTADO_TAXISTA = Tags.LIBRE;
                // setResult has to come before finish so the calling activity receives
                // Tags.CANCELADO_CLIENTE.
                setResult(Tags.CANCELADO_CLIENTE);
                finish();
                break;
        }
    }

    /**
     * Chat data is copied into service only when it has a URL, so a chat screen opened later gets
     * the latest chat.
     */
    private void checkChatMessages(Status data) {
        if(data.getChat()!=null && data.getChat().url!=null)
            service.setChat(data.getChat());
        
        // With unread messages, the button fades from alpha 1 to 0 over 500 ms and back, repeating
        // until clearAnimation. Each poll starts the animation again.
        if(data.getChat()!=null && data.getChat().pending_messages>0){
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500); //You can manage the blinking time with this parameter
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            llamar.startAnimation(anim);
            playSound(data.getChat().pending_messages);
            // tempPending changes only here and on the chat tap, so a drop to zero keeps the old
            // value.
            tempPending = data.getChat().pending_messages;
        }else
            llamar.clearAnimation();
    }

    /**
     * Alerts only on growth. With tempPending at 1, a count of 3 vibrates for 500 ms and plays the
     * default notification sound, while 3 again on the next poll does nothing.
     */
    private void playSound(int pendingMessages) {
        if(pendingMessages>tempPending){
            try{
                //play vibrate and sound
                Utility.setVibrate(Pasajero_Ausente.this, 500);
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
                r.play();
            }catch(Throwable e){
                // Any Throwable from vibration or ringtone lookup is logged and swallowed, so
                // status handling keeps running.
                Log.e("PasajeroAusente", e.getMessage());
            }

        }
    }

    /**
     * Nothing is sent until the user confirms. The positive button shows a non-cancelable progress
     * dialog and sends the session token and service id to the presenter. The outcome arrives in
     * onServiceCancelSuccess or onServiceCancelError.
     */
    private void cancelarServicio() {
        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.title_warning)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.ask_cancelar)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        pDialog = new ProgressDialog(mContext);
                        pDialog.setCancelable(false);
                        pDialog.setMessage(getString(R.string.cancelling_service));
                        pDialog.setIndeterminate(true);
                        pDialog.show();
                        serviceCancelPresenter.cancelService(SessionManager.getInstance(Pasajero_Ausente.this).getToken(), service.getId());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        // Done before super.onDestroy so the view model callback and any open progress dialog are
        // released while the activity is still valid.
        modelView.removeCallback();
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * pDialog stays null until the confirm button is pressed, so this also handles the case where
     * no cancel was started.
     */
    private void dismissProgressDialog(){
        if(pDialog !=null && pDialog.isShowing()){
            pDialog.dismiss();
        }
    }

    /**
     * A failed cancel still sets ESTADO_TAXISTA to LIBRE and closes the screen after showing the
     * error text. No result code is set.
     */
    @Override
    public void onServiceCancelError(String errorMessage) {
        dismissProgressDialog();
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
        ValoresEstaticos.ESTADO_TAXISTA = Tags.LIBRE;
        finish();
    }

    /**
     * On success the caller gets Tags.T_CANCELADO, a different result from the CANCELADO_CLIENTE
     * used when a poll reports code 4.
     */
    @Override
    public void onServiceCancelSuccess(CancelResponse response) {
        dismissProgressDialog();
        ValoresEstaticos.ESTADO_TAXISTA = Tags.LIBRE;
        setResult(Tags.T_CANCELADO);
        finish();
    }

}
