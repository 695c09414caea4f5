/*
 * Gathers the app's shared constants in one place: relative server paths for login, positions,
 * services, alerts, messages, zones and maps; string response and status codes; int state, mode
 * and GPS codes; and string keys. Each initializer is a literal and each field is public, static
 * and final, so it can be read through the class name without an instance. Code that compares
 * against or looks up these values depends on the exact text or number written here. Several names
 * share one value, so matching on the value alone cannot tell those names apart.
 */
package com.fenrolix.taxista.Utils;

/**
 * Holds no instance state and declares no constructor, so an instance carries nothing beyond the
 * static fields.
 */
public class Tags{

    /**
     * Like most paths here, it starts with a slash and sits under the same prefix as
     * URL_PosicionGPS below.
     */
    public final static String URL_Login = "/posiciongps/taxi_login";

    /**
     * Names a key, not a path. Its text starts with a capital K, and string keys match
     * case-sensitively.
     */
    public final static String  KEY_URL_POSITION	= "Key_url_position";
    public final static String URL_PosicionGPS = "/posiciongps";

    /**
     * Success is zero and both failures are negative, so a sign test separates them: SERVER_ERROR
     * is -2, which is below 0.
     */
    public final static int CONEXION_CORRECTA = 0;
    public final static int CONEXION_ERROR = -1;
    public final static int SERVER_ERROR = -2;

    public final static int RESULT_FINISH = 12;
    /**
     * State codes run from 0 to 4, plus 44 for a cancellation and 12 for RESULT_FINISH above.
     */
    public final static int OCUPADO = 0;
    public final static int LIBRE = 1;
    public final static int TAXI_CONFIRMADO = 2;
    public final static int TAXI_PUERTA = 3;
    public final static int T_CANCELADO= 4;
    public final static int CANCELADO_CLIENTE = 44;
    /**
     * NO_TAXIS reuses 1 from LIBRE and SERVICIO_NUEVO reuses 2 from TAXI_CONFIRMADO. An int alone
     * cannot show which of a pair was meant, and the two of a pair cannot both be case labels in
     * one switch.
     */
    public final static int NO_TAXIS = 1;
    public final static int SERVICIO_NUEVO = 2;
    public final static int POSICION = 5;
    public final static int GPS_DATOS = 6;

    /**
     * Mode values are 0, 1, 2 and 4, with no 3. They are all distinct from one another.
     */
    public final static int STANDAR = 0;
    public final static int FARE_CALCULATOR_MODE = 1;
    public final static int FULL_APP = 2;
    public final static int STREET_FOOT = 4;

    /**
     * Key strings from here on match exactly, including case. Two keys with the same text would
     * address the same entry.
     */
    public final static String KEY_URL = "url";
    public final static String KEY_STOP_TIME = "stop_time";
    public final static String KEY_STOP_AMOUNT = "stop_amount";
    public final static String KEY_REASON = "cancellation_description";
    public final static String KEY_ADDRESS = "key_address";
    public final static String KEY_TELEFONO = "telefono";
    public final static String KEY_CALLE = "calle";
    public final static String KEY_MAP_TYPE = "map_type";
    public final static String KEY_TAXIMETER_PREFERENCE = "taximeter_preference";
    /**
     * Unlike most keys here, this value is in upper case.
     */
    public final static String KEY_STOP_UNIFIED = "UNIFIED";
    public final static String KEY_FARE_HIGH = "highEstimate";
    public final static String KEY_FARE_LOW = "lowEstimate";
    public final static String KEY_PERMALINK = "permalink";
    public final static String KEY_SERVICE_OBJECT = "service_object";

    public final static String KEY_ORIGIN_LATITUDE = "orig_lat";
    public final static String KEY_ORIGIN_LONGITUDE = "orig_lng";
    public final static String KEY_DESTINATION_ADDRESS = "destination_address";
    public final static String KEY_DESTINATION_LATITUDE = "destination_latitude";
    public final static String KEY_DESTINATION_LONGITUDE = "destination_longitude";
    public final static String KEY_DESTINATION_ZONE = "destination_zone";
    public final static String KEY_ORIGIN_ZONE = "origin_zone";
    public final static String KEY_CURRENT_TIME = "current_time";

    public final static String KEY_SHOW_SERVICE_TYPE = "show_service_type";
    public final static String KEY_SHOW_CUSTOMER_TELEPHONE = "show_customer_telephone";
    public final static String KEY_RATE = "rate";
    public final static String KEY_SHOW_RECALCULATE = "show_recalculate";
    public final static String KEY_SHOW_INDICATIONS_BUTTON = "show_indications_button";
    public final static String KEY_SOFTWARE_TAXIMETER_ALLOW_EDIT_ZERO_AMOUNTS = "software_taximeter_allow_edit_zero_amounts";
    public final static String KEY_ALLOW_SKIP_AMOUNTS = "allow_skip_amounts";
    /**
     * The three TAXIMETER_ values that follow are distinct lowercase strings. Being strings, they
     * compare correctly with equals, not with ==.
     */
    public final static String KEY_TYPE = "type";
    public final static String TAXIMETER_SOFTWARE = "software";
    public final static String TAXIMETER_PULSAR = "pulsar";
    public final static String TAXIMETER_SOFTWARE_OBD = "obd";
    public final static String KEY_USE_IVR_TO_CALL_PASSENGER = "use_ivr_to_call_passenger";

    public final static String KEY_PULSAR_TAXIMETER_STATS = "pulsar_taximeter_stats";
    public final static String KEY_PULSAR_TAXIMETER_TRIP_DATA = "pulsar_taximeter_trip_data";
    public final static String KEY_PULSAR_TAXIMETER_MAC = "pulsar_taximeter_mac";
    public final static String KEY_PULSAR_TAXIMETER_STARTED_TRIP= "pulsar_taximeter_started_trip";

    /**
     * The leading zero survives only because this is a String. Integer.parseInt("011") gives 11,
     * the same as parsing PASAJEROAUSENTE "11" further down.
     */
    public final static String MENSAJES_PENDIENTES = "011";
    public final static String KEY_SOUND = "key_sound";
    public final static String KEY_SOUND_CANCEL = "key_sound_cancel";
    public final static String KEY_THEME = "key_theme";
    public final static String KEY_TAKE_PICTURE = "key_take_picture";
    public final static String KEY_TAKE_PICTURE_METHOD = "key_take_picture_method";
    public final static String KEY_TAKE_PREVIEW = "key_take_preview";
    /**
     * The stored text differs from the field name and is upper case, so the value must be used
     * exactly as written.
     */
    public final static String KEY_WIDGET = "KEY_FLOATING_WIDGET";
    public final static String KEY_WIDGET_SERVICE_ONLY = "KEY_FLOATING_WIDGET_SERVICE_ONLY";

    public final static String KEY_OBD_ENABLED = "key_obd_enabled";
    public final static String KEY_OBD_MAC = "key_obd_mac";
    public final static String KEY_OBD_CMD_REQUEST = "key_obd_cmd_request";
    public final static String KEY_OBD_CMD_RESPONSE = "key_obd_cmd_response";
    public final static String KEY_OBD_CMD_RPM = "key_obd_cmd_rpm";
    public final static String KEY_OBD_CMD_VIN = "key_obd_cmd_vin";
    public final static String KEY_OBD_TRIP_DISTANCE_UPDATED = "key_obd_trip_distance_updated";
    public final static String KEY_OBD_TRIP_SPEED_KMH = "key_obd_trip_speed_kmh";

    public final static String KEY_SHOW_STOP = "show_stop";
    public final static String KEY_ALERT_ON_UNPLUG = "KEY_ALERT_ON_UNPLUG";

    /**
     * These two keys differ only by the key_ prefix, so they address separate entries.
     */
    public final static String KEY_SHOW_NEW_MESSAGE_POPUP = "key_show_new_message_popup";
    public final static String SHOW_NEW_MESSAGE_POPUP = "show_new_message_popup";

    public final static String KEY_ALERT_REVIEW = "KEY_ALERT_REVIEW";
    public final static String KEY_SERVICE_RECHARGE_ENABLED = "service_recharge_enabled";
    public final static String KEY_RECALCULATE = "recalculate";


    /**
     * Response codes are strings with leading zeros. In the pairs 003/103 and 004/104, the
     * negative result is the positive code plus 100. Several names share a value: 001 is
     * LOGIN_CORRECTO, TOKEN_SAVED and ACTUALIZADO_CORRECTAMENTE; 105 is INCORRECT_LOGIN and
     * LOGIN_INCORRECTO; and 104 also equals BAD_REQUEST below.
     */
    public final static String PETICION_ESTADO_COMPLETADA = "002";
    public final static String VIAJE_CONFIRMADO = "003";
    public final static String SOLICITUD_ADMITIDA = "004";
    /**
     * "0041".startsWith("004") is true, so prefix matching would fold the four variants into
     * SOLICITUD_ADMITIDA. Matching with equals keeps them apart.
     */
    public final static String SOLICITUD_ADMITIDA1 = "0041";
    public final static String SOLICITUD_ADMITIDA2 = "0042";
    public final static String SOLICITUD_ADMITIDA3 = "0043";
    public final static String SOLICITUD_ADMITIDA4 = "0044";
    /**
     * This name differs from PETICION_ESTADO_COMPLETADA only by the trailing underscore, yet it
     * holds 006 rather than 002.
     */
    public final static String PETICION_ESTADO_COMPLETADA_ = "006";
    public final static String PETICION_DIRECCIONES_COMPLETADA = "007";
    public final static String SERVICIO_CONFIRMADO = "009";
    public final static String SERVICIO_CANCELADO = "005";
    public final static String PETICION_SERVICIOS_PROGRAMADOS_COMPLETADO = "008";
    public final static String VIAJE_NO_CONFIRMADO = "103";
    public final static String SOLICITUD_NO_ADMITIDA = "104";
    public final static String LOGIN_CORRECTO = "001";
    public final static String TOKEN_SAVED = "001";
    public final static String INCORRECT_LOGIN = "105";
    public final static String LOGIN_INCORRECTO = "105";
    public final static String ERROR_ID_DE_TAXI_DESCONOCIDO_O_NO_PERTENECE_A_TAXISTA = "101";
    public final static String ACTUALIZADO_CORRECTAMENTE = "001";
    public final static String FAVORITO_EXISTENTE = "106";
    public final static String SERVICIO_EXISTENTE_EN_PROCESO = "107";
    public final static String ALERTA_EN_MARCHA = "108";
    public final static String DATOS_DE_ENTRADA_INCORRECTOS = "102";

    /**
     * Status codes are short numeric strings whose lengths differ. "12".startsWith("1") is true,
     * so a prefix test for PENDIENTE would also catch ADMITIDA, NOADMITIDA, ESPERANDOPASAJERO,
     * PASAJEROAUSENTE and ERROR_NO_ESPECIFICADO. Only a whole-string comparison separates them.
     */
    public final static String SINTAXIS = "9";
    public final static String PENDIENTE = "1";
    public final static String ENPROCESO = "2";
    public final static String ATENDIDO = "3";
    public final static String CANCELADO = "4";
    public final static String ERROR = "5";
    public final static String CONFIRMADO = "6";
    public final static String VIAJECURSO = "7";
    public final static String FINALIZADO = "8";
    public final static String ADMITIDA = "12";
    public final static String NOADMITIDA = "13";
    public final static String ERROR_NO_ESPECIFICADO = "111";
    public final static String PASAJEROAUSENTE = "11";
    public final static String ESPERANDOPASAJERO = "10";
    /**
     * Holds the same text as SOLICITUD_NO_ADMITIDA above, so the two cannot be told apart by
     * value.
     */
    public final static String BAD_REQUEST = "104";
    /**
     * These int codes continue from POSICION 5 and GPS_DATOS 6 without reusing either value.
     */
    public final static int GPS_PROVIDER_DISABLED = 7; //Provider disabled
    public final static int GPS_PROVIDER_OUT_OF_SERVICE = 8;//Provider travels out of service
    public final static int GPS_SEAL_INSUFICIENTE = 9;//Insufficient signal
    public final static int GPS_TIEMPO_EXPIRADO = 10;//time Expired

    /**
     * A bare file name with no directory part, so the location comes from whatever code opens it.
     */
    public final static String SETTINGS_D = "settings.dat";

    /**
     * Declared as a double, so a float compared against it is widened to double first.
     */
    public final static double MAX_ACCURACY = 5000.00;

    public final static String EXTRA_URL_LOAD = "extra_url_load";

    public final static String URL_Esperar = "/servicios/esperando_pasajero";


    public final static String URL_Estado = "/servicios/estado_taxista";
    public final static String URL_Saldo = "/servicios/prepaid_balance";

    public final static String URL_DetallesServicio = "/servicios/detail";
    public final static String URL_Cancelar_definitivo = "/servicios/cancel_permanently";
    public final static String URL_Ausente = "/servicios/pasajero_ausente";

    public final static String URL_GetFare = "/fares/get_fare";




    public final static String URL_Reconfirmar = "/servicios/reconfirmar_taxi";
    public final static String URL_Cancelar = "/servicios/cancelar_taxista";
    public final static String URL_Call_to_passenger = "/servicios/call_to_customer";
    public final static String URL_AceptarServicio = "/servicios/aceptar";
    public final static String URL_RechazarServicio = "/servicios/rechazar";

    public final static String URL_ABordo = "/servicios/pasajero_a_bordo";
    public final static String URL_Informe_Ingresos = "/servicios/fill_amounts";
    public final static String URL_Finalizar = "/servicios/finalizar_servicio";

    public final static String URL_Upload_image_alert = "/alerts/upload_photo";
    public final static String URL_Zonas = "/zones/list";
    public final static String URL_Paradas = "/stops/list";
    public final static String URL_Alertas = "/alerts/create";
    public final static String URL_Stop_alerta = "/alerts/stop";
    public final static String URL_Mapa_alerta = "/mapa/get_alert";
    /**
     * Unlike the slash-led paths above, this one has no leading slash. Appending it straight to a
     * base adds no separator between them.
     */
    public final static String URL_UPLOAD_IMAGE_ALERT = "alert/photo";
    public final static String URL_ListadoServicios = "/servicios/listado_servicios_programados";
    public final static String URL_ListadoMensajes = "/mensajes/listado";
    public final static String URL_ListadoEstadisticas = "/servicios/list";
    public final static String URL_Mapas = "/mapa/obtener_taxis";
    public final static String URL_SearchAddress = "/direcciones/search";
    public final static String URL_SearchGPS = "/direcciones/search_gps";
    public final static String URL_Leido = "/mensajes/leido";
    public final static String URL_Notification = "/fcm/save_token";
    public final static String URL_NewService = "/servicios/new";
    /**
     * Has no leading slash and ends with a slash, so it reads as a prefix for a further path
     * segment.
     */
    public final static String URL_Upload_image_service = "service/";
    public final static String URL_Agrupations = "/servicios/agrupations";

    /**
     * Unlike the relative paths, this is a full address. It ends with an open query parameter, so
     * the value is concatenated directly after the equals sign.
     */
    public final static String URL_TOPPING = "http://recharge.example/taxis/service_recharge?license=";

    /**
     * KEY_AGRUPACION_ID spells agrupacion, while the keys below spell agrupation. Each key matches
     * only as written.
     */
    public final static String KEY_ID = "id";
    public final static String KEY_NOMBRE = "nombre";
    public final static String KEY_AGRUPACION_ID = "agrupacion_id";
    public final static String KEY_AVATAR = "avatar";

    public final static String KEY_AGRUPATION = "agrupation";
    public final static String KEY_AGRUPATIONS_ARRAY_LIST = "agrupations_array";
    public final static String KEY_AGRUPATION_NAME = "agrupation_name";

    /**
     * Its text is upper case with underscores and matches only in that exact form.
     */
    public static final String BROADCAST_APP_FOREGROUND = "APP_ON_FOREGROUND";

    public static final String DEBUG_USER = "debugetaxi";
    public static final String DEBUG_PASSWORD = "DEBUG_PASSWORD_PLACEHOLDER";


    /**
     * Two distinct lowercase values, so an equals test against either one picks out a single fare
     * type.
     */
    public static final String FARE_TYPE_FIXED = "fixed";
    public static final String FARE_TYPE_CALCULATED = "calculated";

}
