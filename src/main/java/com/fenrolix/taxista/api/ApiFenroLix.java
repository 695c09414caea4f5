package com.fenrolix.taxista.api;

import com.fenrolix.taxista.alerts.create.model.AlertResponse;
import com.fenrolix.taxista.items.Addresses;
import com.fenrolix.taxista.items.Destination;
import com.fenrolix.taxista.items.Event;
import com.fenrolix.taxista.items.FaresList;
import com.fenrolix.taxista.items.Logs;
import com.fenrolix.taxista.items.Position;
import com.fenrolix.taxista.items.RecoverTaximeter;
import com.fenrolix.taxista.items.ResponseAudioChat;
import com.fenrolix.taxista.items.ResumeFare;
import com.fenrolix.taxista.items.Saldo;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.StringAddress;
import com.fenrolix.taxista.items.TaxistaNew;
import com.fenrolix.taxista.items.listing.ListingServices;
import com.fenrolix.taxista.items.message.Message;
import com.fenrolix.taxista.items.message.Reply;
import com.fenrolix.taxista.items.service.Status;
import com.fenrolix.taxista.items.service.TicketResponse;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;
import com.fenrolix.taxista.items.service.amounts.FillAmounts;
import com.fenrolix.taxista.items.service.cancel.CancelResponse;
import com.fenrolix.taxista.items.service.detail.ServiceStats;
import com.fenrolix.taxista.items.service.finalize.FinalizeResponse;
import com.fenrolix.taxista.items.service.from_tarificator.FromStreetFoot;
import com.fenrolix.taxista.items.service.from_tarificator.FromTarificatorResponse;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;
import com.fenrolix.taxista.items.service.model.ServiceScheduledResponse;
import com.fenrolix.taxista.items.service.model.SetNewDestinationResponse;
import com.fenrolix.taxista.items.service.new_service.NewServiceWrapper;
import com.fenrolix.taxista.items.service.reject.RejectResponse;
import com.fenrolix.taxista.items.stops.StopsResponse;
import com.fenrolix.taxista.login.model.AgrupationsResponse;
import com.fenrolix.taxista.login.model.LoginResponse;
import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;
import com.fenrolix.taxista.messages.listing.model.MessageListingResponse;
import com.fenrolix.taxista.notifications.token_update.model.NotificationResponse;
import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;
import com.fenrolix.taxista.tarificador.model.TarificadorResponse;
import com.fenrolix.taxista.zones.listing.model.GetZonesResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Clase que enumera todas los endpoints que se necesitan para trabajar con los WebServices.
 */

public interface ApiFenroLix {

    /************
     * Autentificación del taxista
     ************/

    @FormUrlEncoded
    @POST("authenticate")
    Call<LoginResponse> login(@Field("license") String licence,
                              @Field("password") String password,
                              @Field("remember") boolean remember);


    /**
     * Paths without a leading slash, like this one, resolve under the base URL path. Leading-slash
     * paths further down resolve from the host root.
     */
    @GET("taxi/agrupations")
    Call<AgrupationsResponse> getAgrupations();

    /**********
     * Posiciones del vehículo
     *********/

    @FormUrlEncoded
    @POST
    Call<Position> position(@Url String mUrl,
                            @Field("latitud") Double latitud,
                            @Field("longitud") Double longitud,
                            @Field("precision") Double precision,
                            @Field("libre") Integer libre);

    /***********
     * Mensajería
     ***********/

    @GET("messages")
    Call<MessageListingResponse> getMessagesListing(@Query("offset") String ofset);

    /**
     * The leading slash makes this path start at the host root and drop any path in the base URL.
     * A null idMessage makes Retrofit throw before sending.
     */
    @GET("/message/{id}")
    Call<Message> getMessageDetails(@Path("id") String idMessage);

    @PUT("/message/{id}/readed")
    Call<PutServiceResponse> putMessageReaded(@Path("id") String idMessage);

    /**
     * The list and the reply share the relative "messages" path, while a single message uses the
     * root-level "/message/{id}". Changing the base URL affects them differently.
     */
    @POST("messages")
    Call<Message> replyMessage(@Body Reply reply);


    /***********
     * Alertas
     ***********/

    @POST("alert")
    Call<AlertResponse> createAlert();

    /**
     * The alert map comes back as ObtainTaxisResponse, the same shape as obtainTaxis, so a change
     * to that model affects both calls.
     */
    @GET("alert/{id}/map")
    Call<ObtainTaxisResponse> getAlert(@Path("id") String idAlert);

    /**
     * This call takes no alert id and sends an empty PUT body.
     */
    @PUT("alert/stop")
    Call<PutServiceResponse> putAlertsStop();


    @Multipart
    @POST("/alert/photo")
    Call<AlertResponse> uploadFoto(@Part MultipartBody.Part file);

    /**
     * WebService para enviar la foto al servicio
     * @param idService identificador del servicio
     * @param file foto a enviar
     * @return la respuesta del servidor con el resultado del envío
     */
    @Multipart
    @POST("/service/{id}/photo")
    Call<AlertResponse> uploadFotoToService(@Path("id") String idService, @Part MultipartBody.Part file);


    /**********
     * Servicios activos
     **********/
    @GET("services/in_process")
    Call<ServiceInProcessResponse> getServicesInProcess();

    /**********
     * Servicios programados
     **********/
    @GET("services/scheduled")
    Call<ServiceScheduledResponse> getScheduledServices();

    /**********
     * Estados del servicio
     **********/

    @PUT("service/{id}/accept")
    Call<AcceptResponse> putServiceAccept(@Path("id") String idService);

    /**
     * This state change sends an empty PUT body. The id is URL-encoded into the path, and a null
     * id throws before the request is made.
     */
    @PUT("service/{id}/waiting_for_passenger")
    Call<PutServiceResponse> putServiceWaitingForPassengerService(@Path("id") String idService);

    /**
     * Same form as waiting_for_passenger: the service id in the path, no body, and a shared
     * PutServiceResponse result.
     */
    @PUT("service/{id}/absent_passenger")
    Call<PutServiceResponse> putServiceAbsentPassengerService(@Path("id") String idService);

    //Service on air (pasajero a bordo)
    @FormUrlEncoded
    @PUT("service/{id}/passenger_on_board")
    Call<PutServiceResponse> putServicePassengerOnBoardService(@Path("id") String idService, @Field("customer_identification") String customerIdentification);

    //peticion para llamar al usuario.
    @POST("service/{id}/call_passenger")
    Call<PutServiceResponse> callPassenger(@Path("id") String idService);

    //Servicio rechazado
    @PUT("service/{id}/reject")
    Call<RejectResponse> putServiceReject(@Path("id") String idService);

    //Servicio cancelado definitivamente
    @PUT("service/{id}/cancel_permanently")
    Call<CancelResponse> putServiceCancelPermanently(@Path("id") String idService);

    //Servicio cancelado
    @PUT("service/{id}/cancel")
    Call<CancelResponse> putServiceCancel(@Path("id") String idService);

    //Servicio finalizado
    @PUT("service/{id}/finalize")
    Call<FinalizeResponse> putServiceFinalize(@Path("id") String idService);

    //Servicio pagado en efectivo
    @POST("service/{id}/paid_in_cash")
    Call<RejectResponse> cashPay(@Path("id") String idService);

    @GET("configuration")
    Call<ResponseConfiguration> getConfigurationApp(@Query("agrupation") String agrupation);


    /**
     * Servicios disponibles
     */
    @GET("services")
    Call<ListingServices> getServicesListing(@Query("month") String month,
                                             @Query("year") String year,
                                             @Query("page") String page);

    /**
     * Peticion de los servicios con la forma de pagos aplazados
     */
    @GET("services/prepaid_balance")
    Call<List<Saldo>> getPrepaidBalanceServices();



    /**
     * Peticion del estado del servicio
     * @param idService identificador del servicio por el que se pregunta
     * @return respuesta con el status del servicio
     */
    @GET("service/{id}")
    Call<Status> getStatusService(@Path("id")String idService);

    /**
     * Actualización del token de notificaciones
     * @param token el nuevo token de notificaciones para la sesión activa
     * @return respuesta del servidor
     */
    @FormUrlEncoded
    @POST("taxi/fcm_token")
    Call<NotificationResponse> tokenUpdate(@Field("token")String token);

    /**
     * Obtener la configuración del taxi
     * @param connectionMetadata metadatos de la conexión
     * @return respuesta con la configuración del taxi
     */
    @FormUrlEncoded
    @POST("taxi/configuration")
    Call<TaxistaNew> getTaxiConfiguration(@Field("connection_metadata") String connectionMetadata);

    /**
     * Actualizar el estado de privacidad
     */
    @PUT("/taxi/renew_privacy")
    Call<AcceptResponse> setRenewPrivacy();

    /**
     * Envío del reporte con o sin adjuntos
     * @param serviceId null o identificador del servicio
     * @param subject cabecera del mensaje
     * @param evolution cuerpo del mensaje
     * @param attachments adjuntos de cararter opcional
     * @return la respuesta del servidor con el resultado del envío
     */
    @Multipart
    @POST("support_ticket")
    Call<TicketResponse> sendReport(@Part("support_ticket[servicio_id]") RequestBody serviceId,
                                    @Part("support_ticket[subject]") RequestBody subject,
                                    @Part("support_ticket[content]") RequestBody evolution,
                                    @Part MultipartBody.Part[] attachments);

    /**
     * Enviar una nota de registro
     * @param log peso con los datos a enviar
     * @return la respuesta del servidor con el resultado del envío
     */
    @POST("/taxi/log")
    Call<AcceptResponse> sendLog(@Body Logs log);

    /**
     * Envío de la información final de detalles para un servicio
     * @param serviceId identificador del servicio al que se desea enviar la foto
     * @param comment comentarios adicionales aportados por el usuario para un servicio
     * @param attachments adjuntos de cararter opcional
     * @return la respuesta del servidor con el resultado del envío
     */
    @Multipart
    @POST("service/{id}/proof")
    Call<AcceptResponse> uploadPhotoAndComment(@Path("id") String serviceId,
                                               @Part("comment") RequestBody comment,
                                               @Part MultipartBody.Part[] attachments);

    /**
     * Envío de los adicionales y recargos de un servicio
     * @param idService identificador del servicio
     * @param fillAmounts adicionales y recargos
     * @return la respuesta del servidor con el resultado del envío
     */
    @PUT("service/{id}/amounts")
    Call<PutServiceResponse> putServiceAmounts(@Path("id")String idService, @Body FillAmounts fillAmounts);

    /**
     * Petición de las paradas existentes en el sistema
     * @return la lista de las paradas existentes en el sistema
     */
    @GET("stops")
    Call<StopsResponse> getStops();

    /**
     * Petición de las zonas existentes en el sistema
     * @return la lista de las zonas existentes en un sistema
     */
    @GET("zones")
    Call<GetZonesResponse> getZones(@Query("include_coords")boolean includeCoords);

    /*********
     * GETAPIS
     *********/
    /**
     * Petición de la información necesaria para habilitar el tarificador
     * @return respuesta con las tarifas
     */
    @GET("fares/get")
    @Headers({
            "CONNECT_TIMEOUT:30000",
            "READ_TIMEOUT:60000",
            "WRITE_TIMEOUT:30000"
    })
    Call<TarificadorResponse> getFares(@Query("agrupacion_id")int agrupationId,
                                       @Query("door_to_door")Boolean door_to_door,
                                       @Query("origin[latitude]")Double origin_lat,
                                       @Query("origin[longitude]")Double origin_lng,
                                       @Query("destination[latitude]")Double destination_lat,
                                       @Query("destination[longitude]")Double destination_lng,
                                       @Query("add_to")Integer addTo,
                                       @Query("max")Integer max,
                                       @Query("redirect_service_id")Integer id_service_partial,
                                       @Query("store_in_service")Integer store_service);

    /**
     * Creación de un nuevo servicio en este sistema
     * @param newService la petición con todos los campos necesarios para crearlo
     * @return un servicio creado
     */
    @POST("services")
    Call<Service> newService(@Body NewServiceWrapper newService);

    /**
     * Obtener la lista de taxis del mapa
     */
    @GET("map/taxis")
    Call<ObtainTaxisResponse> obtainTaxis();

    /**
     * Obtener resumen de la tarifa del servicio
     */
    @GET("/service/{id}/fare_in_client")
    Call<ResumeFare> getFareResume(@Path("id")Integer idService);

    /***
     * Asignación de un servicio
     */
    @PUT("service/{id}/assign")
    Call<AcceptResponse> assignService(@Path("id") String idService);

    /***
     * Desasignación de un servicio
     */
    @PUT("service/{id}/resign")
    Call<AcceptResponse> resignService(@Path("id") String idService);

    /********************
     * GEOCODE_API
     * ******************/
    /**
     * Peticion de las direcciones a la web service pasandole una calle
     * @param calle nombre de la calle
     * @return paquete ya tratado con las direcciones existentes
     */
    @GET("/geocode/search")
    Call<Addresses> getAdresses(@Query("address")String calle);

    /**
     * This overload shares the path with the single-string search. Each null argument is left out
     * of the query, so callers can send only the address parts they know.
     */
    @GET("/geocode/search")
    Call<Addresses> getAdresses(@Query("address[nr]") String numero,
                                @Query("address[street]")String calle,
                                @Query("address[locality]")String localidad,
                                @Query("address[county]") String provincia,
                                @Query("address[country]")String pais);

    /**
     * Petición del nombre de una calle a partir de las coordenadas
     * @param latitude latitud en cuestión
     * @param longitude longitud en cuestión
     * @return resultado de la dirección a partir de las coordenadas
     */
    @GET("/geocode/reverse")
    Call<StringAddress> getAdressFromLocation(@Query("latitude") double latitude,@Query("longitude") double longitude,
                                              @Query("locale") String locale);

    /********************
     * ADJUSTMENT_API
     * ******************/

    /**
     * Ajustar una tarificacion segun el destino manual introducido por el usuario
     * @param id identificador del servicio por el que se actualiza los datos
     * @param lat latitud del destino
     * @param lng longitud del destino
     * @param amount el importe final
     * @return el identificador del servicio y la descripcion del resultado traido del servidor
     */
    @FormUrlEncoded
    @Headers({
            "CONNECT_TIMEOUT:30000",
            "READ_TIMEOUT:60000",
            "WRITE_TIMEOUT:30000"
    })
    @PUT("/service/{id}/finalize_with_destination")
    Call<AcceptResponse>finaliceWithNewDestination(@Path("id")Integer id,
                                                   @Field("destination[latitude]")double lat,
                                                   @Field("destination[longitude]")double lng,
                                                   @Field("amount") double amount);

    /**
     * Ajustar una tarificacion segun el destino
     * @param id identificador del servicio por el que se actualiza los datos
     * @param params objeto con todos los parametros necesarios
     * @return el identificador del servicio y la descripcion del resultado traido del servidor
     */
    @Headers({
            "CONNECT_TIMEOUT:30000",
            "READ_TIMEOUT:60000",
            "WRITE_TIMEOUT:30000"
    })
    @PUT("/service/{id}/finalize_with_destination")
    Call<AcceptResponse>finaliceWithNewDestination(@Path("id")Integer id,@Body ParametersTaximeter params);

    /**
     * Establecer un nuevo destino
     * @param id del servicio con el que se trabajará
     * @param params con todos los datos en una peticion
     * @return respuesta con el resultado del nuevo destino
     */
    @Headers({
            "CONNECT_TIMEOUT:30000",
            "READ_TIMEOUT:60000",
            "WRITE_TIMEOUT:30000"
    })
    @PUT("/service/{id}/set_new_destination")
    Call<SetNewDestinationResponse> setNewDestination(@Path("id")Integer id,@Body ParametersSetNewDestination params);

    /**
     * Establecer un nuevo destino con los parametros del taximetro
     * @param id del servicio con el que se trabajará
     * @param params con todos los datos en una peticion
     * @return el identificador del servicio y la descripcion del resultado traido del servidor
     */
    @PUT("/service/{id}/set_new_destination")
    Call<AcceptResponse> setNewDestination(@Path("id")Integer id,@Body ParametersTaximeter params);

    /******************************
     * GESTION DEL SERVICO PARCIAL
     * ***************************/

    /**
     * Permite el envío del formulario con los datos del tarificador
     */
    @Headers({
            "CONNECT_TIMEOUT:30000",
            "READ_TIMEOUT:60000",
            "WRITE_TIMEOUT:30000"
    })
    @POST("service/from_tarificator")
    Call<FromTarificatorResponse> sendTarificator(@Body FromTarificatorResponse tarificador);

    /**
     * The leading slash resolves from the host root. The same FromTarificatorResponse type is also
     * the request body of sendTarificator, so a field change there affects both.
     */
    @GET("/fares/inclient")
    Call<FromTarificatorResponse> getInfoFaresFromTablet();

    /**
     * Recuperar el servicio iniciado en el taximetro
     */
    @GET("/software_taximeter/recover_service")
    Call<RecoverTaximeter> getRecoverService();

    /**
     * The Integer goes into the path via toString, and a null agrupationId throws before the
     * request is made.
     */
    @GET("/software_taximeter/fares/{agrupation_id}")
    Call<FaresList> getSoftwareTaximeterFares(@Path("agrupation_id") Integer agrupationId);

    /**
     * Obtener los detalles de un servicio concreto
     */
    @GET("service/{id}/detail")
    Call<ServiceStats> getDetailService(@Path("id") String idService);

    /**
     * Enviar Evento sin destino.
     */
    @PUT("service/{id}/event/{message}")
    Call<AcceptResponse> sendEvent(@Path("id") String idService, @Path("message") String nameMessageEvent);

    /**
     * Enviar Evento con destino
     */
    @PUT("service/{id}/event/{message}")
    Call<AcceptResponse> sendEvent(@Path("id") String idService, @Path("message") String nameMessageEvent, @Body Destination destination);

    /**
     * Enviar Evento en el cuerpo de la petición
     */
    @PUT("service/{id}/event")
    Call<AcceptResponse> sendEvent(@Path("id") String idService, @Body Event event);

    /**
     * Envio de un servicio recogido en la calle desde el dispositivo
     */
    @POST("/service/from_dispatch_at_street")
    Call<ServiceInProcessResponse> sendStreetFoot(@Body FromStreetFoot fromStreetFoot);

    /**
     *  Confirmar (ack) un servicio
     */
    @PUT("/service/{id}/ack")
    Call<AcceptResponse> putAck(@Path("id")String idFromService);


    /**************************
     * URL de subida de audio del chat
     **************************/

    @GET("/chat/audio/{id}/upload_url")
    Call<ResponseAudioChat> getUrlAudioChat(@Path("id") String idService);

}
