/*
 * Shows an incoming message or alert as a popup dialog built from the launching intent's extras,
 * and has the presenter mark that message as read. While the dialog is up, the notification stream
 * is raised to its maximum, but only when notification policy access is granted, and notification
 * 1 is shown. The positive button opens the map for alerts, or the message screen otherwise,
 * passing the same data along. The negative button stores a preference that turns off new-message
 * popups. Every button and a cancel clear notification 1, put the saved volume back and finish the
 * activity.
 */
package com.fenrolix.taxista.activities.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.activities.MapaAlerta;
import com.fenrolix.taxista.alarma.Notificaciones;
import com.fenrolix.taxista.items.message.Message;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;
import com.fenrolix.taxista.messages.listing.read.MessageReadContract;
import com.fenrolix.taxista.messages.listing.read.MessageReadPresenter;

public class P_Mensaje_Emergente extends Activity
        implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener,
        MessageReadContract.MessageReadView {

    /**
     * Copied from the intent extras in onCreate and later forwarded to the next screen in onClick;
     * alert_id is read only in alert mode.
     */
    private String descripcion, fecha, hora, login, pass, titulo, mode, alert_id, sender;
    private Context mContext;
    private TextView desc, tituloView, fechaView, horaView;
    private Notificaciones mNotificaciones;
    private Integer id;
    /**
     * Level of mStream before it is raised to the maximum, so that onClick and onCancel can put it
     * back.
     */
    private int mDefaultVolume;
    private AudioManager manager;
    private NotificationManager notificationManager;
    private MessageReadPresenter messageReadPresenter;

    /**
     * isLeido stays false until onMessageReadSuccess runs, and its value at click time is what
     * gets forwarded as "leido".
     */
    private boolean canReply = false, isLeido = false;

    /**
     * Every volume read, change and restore in this class targets the notification stream.
     */
    private int mStream = AudioManager.STREAM_NOTIFICATION;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messageReadPresenter = new MessageReadPresenter(this);

        mContext = this;

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            descripcion = extras.getString("cuerpo_mensaje");
            titulo = extras.getString("titulo");
            fecha = extras.getString("fecha");
            hora = extras.getString("hora");
            login = extras.getString("login");
            pass = extras.getString("pass");
            mode = extras.getString("mode");
            // getInt yields 0 when the "id" key is absent.
            id = extras.getInt("id");
            canReply = extras.getBoolean("reply");
            sender = extras.getString("sender");
        }
        //Se inicializa clase de notificaciones
        mNotificaciones = Notificaciones.getInstance(this);

        LayoutInflater factory = LayoutInflater.from(this);
        // Se infla las diferentes vistas del mensaje emergente
        final View Lbody = factory.inflate(R.layout.mensaje_emergente_cuerpo, null);
        final View Ltitle = factory.inflate(R.layout.mensaje_emergente_titulo, null);

        // Only the exact mode "alert" gets the red theme and an alert_id; any other mode,
        // including null, gets the green theme.
        if (mode != null && mode.equals("alert")) {
            if (extras != null) {
                alert_id = extras.getString("alert_id");
            }
            Lbody.setBackgroundColor(Color.RED);
            Ltitle.setBackgroundColor(Color.RED);
        } else {
            Lbody.setBackgroundColor(getResources().getColor(R.color.custom_green));
            Ltitle.setBackgroundColor(getResources().getColor(R.color.custom_green));

        }

        // Se asigna valor a los TextView
        desc = Lbody.findViewById(R.id.descripcion);
        tituloView = Lbody.findViewById(R.id.Titulo);
        fechaView = Lbody.findViewById(R.id.d_Fecha);
        horaView = Lbody.findViewById(R.id.d_Hora);

        // Se asignan valores a las vistas
        desc.setText(descripcion);
        tituloView.setText(titulo);
        fechaView.setText(fecha);
        horaView.setText(hora);

        //se inicializa la clase AudioManager
        manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        //Se obtiene el volumen antes de modificar para regresarlo (cancel)
        mDefaultVolume = manager.getStreamVolume(mStream);
        //se inicializa el notificationManager
        notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The restore in onClick and onCancel is guarded by the same check, so the volume is left
        // untouched whenever access is not granted.
        if (Notificaciones.getInstance(getApplicationContext()).isNotificationPolicyAccessGranted()) {
            //Se setea el volumen al máximo
            manager.setStreamVolume(
                    mStream, manager.getStreamMaxVolume(mStream), 0);

        }

        //Se muestra la notificación
        mNotificaciones.show(1, getApplicationContext());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialog.setCustomTitle(Ltitle);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setView(Lbody);

        // onClick repeats this mode test to choose between the map and the message screen, so the
        // button label and its target stay in step.
        if (mode != null && mode.equals("alert")) {
            alertDialog.setPositiveButton(R.string.view_map, this);
        } else {
            alertDialog.setPositiveButton(R.string.read_messages, this);
        }

        // The activity itself handles the positive button, the negative button and the cancel.
        alertDialog.setNegativeButton(android.R.string.no, this);

        alertDialog.setOnCancelListener(this);


        // The activity sets no content view of its own; this dialog is everything the user sees.
        alertDialog.create().show();

        // The success callback of this request sets isLeido, which is forwarded only if it arrives
        // before the positive click.
        messageReadPresenter.readMessage(SessionManager.getInstance(this).getToken(), String.valueOf(id));


    }

    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface diag, int button) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        switch (button) {

            // Forwards the message data to the next screen and closes this one.
            case DialogInterface.BUTTON_POSITIVE:
                // Se crea nuevo Intent para abrir la ventana de mensajes
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("descripcion", descripcion);
                intent.putExtra("titulo", titulo);
                intent.putExtra("fecha", fecha);
                intent.putExtra("hora", hora);
                intent.putExtra("leido", isLeido);
                intent.putExtra("id", id);
                intent.putExtra("reply", canReply);
                intent.putExtra("sender", sender);

                // Alert mode goes to MapaAlerta with mode and alert_id added; any other mode goes
                // to P_Mensaje.
                if (mode != null && mode.equals("alert")) {
                    intent.setClassName(this.getApplicationContext(), MapaAlerta.class.getName());
                    intent.putExtra("mode", mode);
                    intent.putExtra("alert_id", alert_id);
                } else {
                    intent.setClassName(this.getApplicationContext(), P_Mensaje.class.getName());
                }

                // The login and pass values are forwarded under the keys "licencia" and "pin".
                intent.putExtra("licencia", login);
                intent.putExtra("pin", pass);
                startActivity(intent);
                finish();
                break;

            // Storing false under show_new_message_popup turns off further popups; commit writes
            // synchronously, and its result is only logged.
            case DialogInterface.BUTTON_NEGATIVE:
                // Guardar variable en preferencias
                SharedPreferences.Editor spe = sp.edit();
                spe.putBoolean("show_new_message_popup", false);

                if (spe.commit()) {
                    Log.i(getClass().getName() + ".onClick() button_negative: OK al guardar en sharedPreferences el valor false de show_new_message_popup");
                } else {
                    Log.i(getClass().getName() + ".onClick() button_negative: Error al guardar en sharedPreferences el valor false de show_new_message_popup");
                }

                finish();

                break;



        }

        // Runs after the switch for whichever button was pressed, since finish does not end this
        // method, so the notification is always cleared.
        mNotificaciones.cancel(1);

        if (Notificaciones.getInstance(getApplicationContext()).isNotificationPolicyAccessGranted()) {
            //Se regresa el volumen al estado inicial
            manager.setStreamVolume(mStream, mDefaultVolume, 0);
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mNotificaciones.cancel(1);
        if (Notificaciones.getInstance(getApplicationContext()).isNotificationPolicyAccessGranted()) {
            //Se regresa el volumen al estado inicial
            manager.setStreamVolume(mStream, mDefaultVolume, 0);
        }
        finish();
    }

    @Override
    public void onMessageReadError(String message) {
        //not implements
    }

    @Override
    public void onMessageReadSuccess(PutServiceResponse response) {
        Log.i("Timeout marking msg as readed\n"+response.getMessage());
        isLeido = true;
    }

    @Override
    public void onMessageDetailSuccess(Message message) {

    }

    @Override
    public void onMessageDetailFailed(String message) {

    }

}
