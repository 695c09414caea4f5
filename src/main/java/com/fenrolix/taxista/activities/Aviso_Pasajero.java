/*
 * Screen for the driver waiting at pickup. It shows the client, the pickup address and trip
 * details taken from the Service parcelable in the "service_object" extra, with buttons for
 * absent, on board, chat, route sheet and scheduled services. The absent and on-board buttons go
 * through their presenters. On success these open the next screen with the same extras; on error
 * they mark the driver free and close. A StatusServiceModelView started with setTimer delivers
 * status updates: code 4 moves to the client-cancelled screen, and the other listed codes refresh
 * chat data and make the chat button blink while messages are pending. The absent screen runs for
 * a result, and request code 0 with a cancel result routes to the matching cancelled screen.
 */
package com.fenrolix.taxista.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.listscheduledservice.ListScheduledServiceActivity;
import com.fenrolix.taxista.chat.ChatListActivity;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.Status;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;
import com.fenrolix.taxista.services.absent_passenger.AbsentPassengerContract;
import com.fenrolix.taxista.services.absent_passenger.AbsentPassengerPresenter;
import com.fenrolix.taxista.services.passenger_on_board.PassengerOnBoardContract;
import com.fenrolix.taxista.services.passenger_on_board.PassengerOnBoardPresenter;

public class Aviso_Pasajero extends AppCompatActivity implements AbsentPassengerContract.ServiceAbsentPassengerView, PassengerOnBoardContract.ServicePassengerOnBoardView {


    private Context mContext;
    private Bundle mExtras;
    private Button ausente;
    private Button abordo;
    private AbsentPassengerPresenter absentPassengerPresenter;
    private PassengerOnBoardPresenter passengerOnBoardPresenter;
    private Service service;
    private Button llamar;
    /**
     * Source of the status updates observed in initModelView. Its callback is removed in
     * onDestroy.
     */
    private StatusServiceModelView modelView;
    /**
     * Last pending chat-message count seen, so the sound plays only when the count grows. Opening
     * the chat resets it to 0.
     */
    private int tempPending = 0;


    /**
     * Muestra la pantalla de Aviso al pasajero.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.aviso_pasajero);
        Utility.setKeepScreen(this);
        absentPassengerPresenter = new AbsentPassengerPresenter(this);
        passengerOnBoardPresenter = new PassengerOnBoardPresenter(this);
        mContext = this;
        mExtras = getIntent().getExtras();

        // Every later step dereferences this service, so the launching intent must carry it.
        service = getIntent().getParcelableExtra("service_object");

        // Must run after service is set, because it reads the service id.
        initModelView();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        TextView tvCliente = findViewById(R.id.ns_cliente_dato);

        TextView tvDireccion = findViewById(R.id.ns_direccion_dato);
        Button buttonRuteSheet = findViewById(R.id.buttonRuteSheet);


        // The route-sheet button appears only for a non-empty roadmap URL, and opens that URL in
        // the browser.
        if (service.getRoadmapUrl() != null && !service.getRoadmapUrl().isEmpty()){
            buttonRuteSheet.setVisibility(View.VISIBLE);
            buttonRuteSheet.setOnClickListener(v -> Utility.openBrowser(this, service.getRoadmapUrl(), true));
        } else {
            buttonRuteSheet.setVisibility(View.GONE);
        }



        // One flag decides whether the client's and the traveller's phone numbers are shown.
        boolean permission = service.getShowCustomerTelephone();
        if (permission) {
            tvCliente.setText(service.getCliente().getNombre() + "\r\nTlf: " + service.getCliente().getTelefono());
        } else {
            tvCliente.setText(service.getCliente().getNombre());
        }

        String strCalle = service.getDireccion().getCalle();
        String strNumero = service.getDireccion().getNumero();
        String strDatosExtras = service.getDireccion().getDatosExtra();
        String strPiso = service.getDireccion().getPiso();
        String strViajero = service.getViajero();
        String strTelefono = service.getViajeroTelefono();
        String strTipoServicio = service.getType();
        String strDireccionDestino = service.getDestinationAddress();

        // Builds one multi-line text in this order: street (or the pending-address text when
        // empty), number, floor, extra data in brackets, destination, traveller, phone and type,
        // each part only if non-empty. Example: street "Mayor", number "5" and floor "2A" give
        // "Mayor,5, 2A".
        if (TextUtils.isEmpty(strCalle)) {
            strCalle = getString(R.string.pending_address);
        }

        if (strNumero != null && !strNumero.equals("")) {
            strCalle += "," + strNumero;
        }

        if (strPiso != null && !strPiso.equals("")) {
            strCalle += ", " + strPiso;
        }

        if (strDatosExtras != null && !strDatosExtras.equals("")) {
            strCalle = strCalle + "\n( " + strDatosExtras + " )";

        }

        // The destination is also skipped when it is the literal text "null".
        if (strDireccionDestino != null && !strDireccionDestino.equals("") && !strDireccionDestino.equals("null")) {
            strCalle = strCalle + "\n" + this.getString(R.string.destination) + ": " + strDireccionDestino;

        }

        if (strViajero != null && !strViajero.equals("")) {
            strCalle += "\n_________\nViajero: " + strViajero;

        }

        if (strTelefono != null && !strTelefono.equals("") && permission) {
            strCalle += "\nTlf: " + strTelefono;
        }

        if (strTipoServicio != null && !strTipoServicio.equals("")) {
            strCalle += "\nTipo: " + strTipoServicio;
        }

        tvDireccion.setText(strCalle);
        // Turns URLs and phone numbers in the address text into tappable links.
        Linkify.addLinks(tvDireccion, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);

        ausente      = findViewById(R.id.ap_Boton_Ausente);
        ausente.setKeepScreenOn(true);
        abordo       = findViewById(R.id.ap_Boton_Abordo);


        ausente.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Sends the session token and the service id. The next screen opens only from
                    // the success callback.
                    absentPassengerPresenter.setPassengerAbsent( SessionManager.getInstance(Aviso_Pasajero.this).getToken(),service.getId());
                }
            });

        // When the service requires customer identification, a dialog first asks for an ID.
        // Otherwise on-board is sent with an empty ID.
        abordo.setOnClickListener(view -> {
            if (service.isCustomerIdentificationRequired()) {
                setDialogDataPassenger();
            } else {
                passengerOnBoardPresenter.setPassengerOnBoard(service.getId(), "");
            }
        });

        // With the "ausente" extra set, or a trip reopened in the absent state (11), the absent
        // screen opens straight away. Its result comes back in onActivityResult under request code 0.
        if (mExtras.getBoolean("ausente", service.getEstado() == 11)) {
            Intent returnIntent = new Intent(Intent.ACTION_VIEW);
            returnIntent.setClassName(getApplicationContext(), Pasajero_Ausente.class.getName());
            returnIntent.putExtras(mExtras);
            startActivityForResult(returnIntent, 0);
        }

        llamar      = findViewById(R.id.pa_Boton_Llamar);
        // Opening the chat resets the pending count and stops the blink, so the next update with
        // any pending messages blinks and sounds again.
        llamar.setOnClickListener((v) -> {
             tempPending = 0;
             llamar.clearAnimation();
             Intent chatIntent = new Intent(this, ChatListActivity.class);
             chatIntent.putExtra("service_object", service);
             this.startActivity(chatIntent);
        });

        ImageButton scheduledButton = findViewById(R.id.btn_scheduled);
        scheduledButton.setOnClickListener((v) -> startActivity(new Intent(this, ListScheduledServiceActivity.class)));
    }

    /**
     * Builds a dialog that cannot be cancelled and hides its name field. Accept requires a
     * non-empty ID, sends it with on-board and closes the dialog. Cancel closes it without sending
     * anything.
     */
    private void setDialogDataPassenger() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_street_foot_data_passengers, null, false);
        builder.setView(layout);
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        EditText namePassengerEditText = layout.findViewById(R.id.edt_name_passenger);
        Utility.hide(namePassengerEditText);

        EditText idPassengerEditText = layout.findViewById(R.id.edt_id_passenger);

        View buttonAccept = layout.findViewById(R.id.btn_accept);
        buttonAccept.setOnClickListener(view -> {
            if (idPassengerEditText.getText().toString().equals("")) {
                setError(idPassengerEditText);
            } else {
                passengerOnBoardPresenter.setPassengerOnBoard(service.getId(), idPassengerEditText.getText().toString());
                dialog.dismiss();
            }
        });

        View buttonCancel = layout.findViewById(R.id.btn_cancel);
        buttonCancel.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Shows the not-empty error, with a black colour span covering the whole string, from 0 to its
     * length.
     */
    private void setError(EditText editText) {
        String error = getString(R.string.not_empty);
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.black));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(error);
        ssbuilder.setSpan(fgcspan, 0, error.length(), 0);
        editText.setError(ssbuilder);
    }

    /**
     * The id is given to the view model and its timer is started before observing. The observer
     * follows this activity's lifecycle.
     */
    private void initModelView() {
        modelView = new ViewModelProvider(this).get(StatusServiceModelView.class);

        modelView.serviceId = service.getId();
        modelView.setTimer();

        // Only successful resources that carry data are processed. Other states and null values
        // are ignored.
        modelView.getStatus().observe(this, status -> {
            if (status != null) {
                if (status.getStatus() == Resource.Status.SUCCESS) {
                    if (status.getData() != null) {
                        processStatus(status.getData());
                    }
                }
            }
        });
    }

    /**
     * Code 4 leaves for the client-cancelled screen. Codes 1 to 3 and 5 to 12 only refresh chat
     * state. Any other code is ignored.
     */
    private void processStatus(Status status) {
        switch (status.getStatusCode()) {
            case 4:
                startCancelServiceClient();
                break;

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
                checkChatMessages(status);
                break;
        }
    }

    private void checkChatMessages(Status status) {
        // Keeps the chat URL on the service when one arrives, so the chat screen opened later
        // receives it.
        if (status.getChat() != null && status.getChat().url != null) {
            service.setChat(status.getChat());
        }
        if (status.getChat() != null && status.getChat().pending_messages > 0) {
            // Blink: alpha goes from 1 to 0 over 500 ms, reversing with no end, until
            // clearAnimation is called.
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            llamar.startAnimation(anim);

            // The sound check compares against the previous count, so it must run before
            // tempPending is updated. Example: counts 2 then 2 play once; 2 then 3 play twice.
            playSound(status.getChat().pending_messages);
            tempPending = status.getChat().pending_messages;
        } else {
            llamar.clearAnimation();
        }
    }

    /**
     * Vibrates for 500 ms and plays the default notification tone. Any failure is logged and not
     * rethrown.
     */
    private void playSound(int num_pending) {
        if (num_pending > tempPending) {
            try {
                Utility.setVibrate(this, 500);
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Throwable e) {
                Log.e("AvisoPasajero", e.getMessage());
            }
        }
    }

    /**
     * Both cancel helpers forward the same extras and finish this screen, so the screen does not
     * stay in the back stack.
     */
    private void startCancelServiceClient() {
        Intent returnIntent = new Intent(Intent.ACTION_VIEW);
        returnIntent.setClass(mContext, Servicio_Cancelado.class);
        returnIntent.putExtras(mExtras);
        startActivity(returnIntent);
        finish();
    }

    /**
     * Opens the screen for a cancellation on the driver's side, reached only from the absent
     * screen's result.
     */
    private void startServicioCancelado() {
        Intent returnIntent = new Intent(Intent.ACTION_VIEW);
        returnIntent.setClass(mContext, Servicio_Cancelado_Taxista.class);
        returnIntent.putExtras(mExtras);
        startActivity(returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 results are handled: T_CANCELADO goes to the driver-cancelled screen
        // and CANCELADO_CLIENTE to the client-cancelled one. Other results leave this screen open.
        if (requestCode == 0 && resultCode == Tags.T_CANCELADO) {
            startServicioCancelado();
        } else if (requestCode == 0 && resultCode == Tags.CANCELADO_CLIENTE) {
            startCancelServiceClient();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // no hacemos nada al pulsar back
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the view model's callback, so status updates stop when the screen goes away.
        modelView.removeCallback();
    }

    @Override
    public void onServiceAbsentPassengerError(String error) {
        Toast.makeText(this, "Error on putting passenger in absent status", Toast.LENGTH_SHORT).show();
        // Marks the driver free before closing. The on-board error path does the same.
        ValoresEstaticos.ESTADO_TAXISTA = Tags.LIBRE;
        finish();
    }

    @Override
    public void onServiceAbsentPassengerSuccess(PutServiceResponse putServiceResponse) {
        // Uses the same request code 0 as the automatic launch in onCreate, so onActivityResult
        // handles both.
        Intent returnIntent = new Intent(Intent.ACTION_VIEW);
        returnIntent.setClassName(getApplicationContext(), Pasajero_Ausente.class.getName());
        returnIntent.putExtras(mExtras);
        startActivityForResult(returnIntent, 0);
    }

    @Override
    public void onServicePassengerOnBoardError(String error) {
        Toast.makeText(this, "Error al establecer el pasajero a bordo", Toast.LENGTH_SHORT).show();
        ValoresEstaticos.ESTADO_TAXISTA = Tags.LIBRE;
        finish();
    }

    @Override
    public void onServicePassengerOnBoardSuccess(PutServiceResponse putServiceResponse) {
        // Unlike the absent case, this screen finishes and no result is awaited.
        Intent returnIntent = new Intent(Intent.ACTION_VIEW);
        returnIntent.setClassName(getApplicationContext(), Pasajero_Abordo.class.getName());
        returnIntent.putExtras(mExtras);
        startActivity(returnIntent);
        finish();
    }
}
