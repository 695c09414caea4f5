package com.fenrolix.taxista.position;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.activities.messages.P_Mensaje_Emergente;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.items.Position;
import com.fenrolix.taxista.items.Service;

/**
 * Broadcast actions of the position flow, and the hand-on of what a position reply carries:
 * <ul>
 * <li>a service offer (status 2) or a running trip (6 going to pickup, 7 on board, 10 waiting
 * at the door, 11 passenger absent) → local broadcast {@link #AVISO_PASAJERO} with
 * "service_object" and "code", which MainActivity turns into the matching screen;</li>
 * <li>an operator message → the message pop-up, unless the driver turned pop-ups off;</li>
 * <li>a scheduled-service reminder → broadcast "SCHEDULE_SERVICES" with "TITLE" and "BODY".</li>
 * </ul>
 * Replies repeat every few seconds, so each event is handed on once: an offer once per service, a
 * running trip only while it is not the trip already open (ValoresEstaticos.ID_SERVICE, cleared
 * by the trip screens when the trip ends), a message once per id, a reminder once per text.
 */
public final class PositionHelper {

    /** Local broadcast that opens a service screen; extras "service_object" (Service), "code" (int). */
    public static final String AVISO_PASAJERO = "com.fenrolix.taxista.AVISO_PASAJERO";
    /** Global broadcast sent when the position warnings change. */
    public static final String POSITION_UPDATE = "com.fenrolix.taxista.POSITION_UPDATE";

    private static final String SCHEDULE_SERVICES = "SCHEDULE_SERVICES";

    private static String lastOfferId;
    /** The id of the last message popped up (0 before the first), so each pops up once. */
    private static int lastMessageId;
    private static String lastReminder;

    private PositionHelper() {
    }

    /**
     * Hands on the events of one position reply.
     */
    static void handOn(Context context, Position position) {
        handOnService(context, position.getService());
        handOnMessage(context, position.getPendingMessage());
        handOnReminder(context, position.getScheduleReminder());
    }

    private static void handOnService(Context context, Service service) {
        if (service == null || service.getId() == null) return;
        String id = service.getId();
        int code = service.getEstado();
        switch (String.valueOf(code)) {
            case Tags.ENPROCESO:
                // Recorded only once a receiver took it, so an offer that arrives while no main
                // screen is listening is shown with a later reply.
                if (!id.equals(lastOfferId) && sendAviso(context, service, code)) {
                    lastOfferId = id;
                }
                break;
            case Tags.CONFIRMADO:
            case Tags.VIAJECURSO:
            case Tags.ESPERANDOPASAJERO:
            case Tags.PASAJEROAUSENTE:
                // The trip screens move through the later states themselves; this only opens a
                // trip that is not open yet (after an accept, or when the app comes back).
                if (!id.equals(ValoresEstaticos.ID_SERVICE) && sendAviso(context, service, code)) {
                    ValoresEstaticos.ID_SERVICE = id;
                    ValoresEstaticos.IN_SERVICE = true;
                    ValoresEstaticos.ESTADO_TAXISTA = Tags.OCUPADO;
                }
                break;
            default:
                break;
        }
    }

    private static boolean sendAviso(Context context, Service service, int code) {
        Intent intent = new Intent(AVISO_PASAJERO);
        intent.putExtra(Tags.KEY_SERVICE_OBJECT, service);
        intent.putExtra("code", code);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void handOnMessage(Context context, Position.PendingMessage message) {
        if (message == null || message.getId() == lastMessageId) return;
        lastMessageId = message.getId();
        // The pop-up's "No" stores this flag in the default preferences.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Tags.SHOW_NEW_MESSAGE_POPUP, true)) return;

        SessionManager sessionManager = SessionManager.getInstance(context);
        Intent intent = new Intent(context, P_Mensaje_Emergente.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", message.getId());
        intent.putExtra("titulo", message.getTitle());
        intent.putExtra("cuerpo_mensaje", message.getBody());
        intent.putExtra("fecha", message.getDate());
        intent.putExtra("hora", message.getTime());
        intent.putExtra("reply", message.getReply());
        intent.putExtra("sender", message.getSender());
        intent.putExtra("mode", message.getMode());
        intent.putExtra("alert_id", message.getAlertId());
        intent.putExtra("login", sessionManager.getLicense());
        intent.putExtra("pass", sessionManager.getPin());
        context.startActivity(intent);
    }

    private static void handOnReminder(Context context, Position.ScheduleReminder reminder) {
        if (reminder == null) return;
        String text = reminder.getTitle() + "\n" + reminder.getBody();
        if (text.equals(lastReminder)) return;
        lastReminder = text;
        Intent intent = new Intent(SCHEDULE_SERVICES);
        // MainActivity registers this receiver as not exported: only this app may reach it.
        intent.setPackage(context.getPackageName());
        intent.putExtra("TITLE", reminder.getTitle());
        intent.putExtra("BODY", reminder.getBody());
        context.sendBroadcast(intent);
    }
}
