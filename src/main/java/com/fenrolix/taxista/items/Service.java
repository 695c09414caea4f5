/*
 * Holds one taxi service as Gson reads it from JSON through the @SerializedName keys, and lets it
 * pass between Android components as a Parcelable. Gson first runs the public no-argument
 * constructor and then injects the JSON values into the fields. Callers read the values, and
 * change some of them, through the accessors. writeToParcel flattens the object and the Parcel
 * constructor rebuilds it, and the two methods share one fixed field order and byte encoding that
 * must stay in step. updateNumericAmounts merges new values into the held state rather than
 * replacing it.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrolix.taxista.items.service.detail.Amounts;
import com.fenrolix.taxista.items.service.detail.NumericAmounts;
import com.fenrolix.taxista.tarificador.model.FareResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Agrupacion, Programacion, Comienzo, Cliente, Direccion, TimesAndDistances, Amounts,
 * NumericAmounts, Payment, Chat and FareResponse are all passed to writeParcelable and
 * readParcelable below, so each of them must itself implement Parcelable.
 */
public class Service implements Parcelable {

    /**
     * agrupation has a getter but no setter, so only Gson or the Parcel constructor can fill it.
     */
    @SerializedName("agrupation")
    private Agrupacion agrupation;
    @SerializedName("characteristics")
    private String characteristics;
    @SerializedName("started_at")
    private String startedAt;
    @SerializedName("permalink")
    private String permalink;
    @SerializedName("id")
    private String id;
    @SerializedName("color")
    private String color;
    @SerializedName("programacion")
    private Programacion programacion;
    @SerializedName("use_ivr_to_call_passenger")
    private boolean useIvrToCallPassenger;
    @SerializedName("show_timestamps")
    private boolean showTimestamps;
    @SerializedName("show_indications_button")
    private boolean showIndicationsButton;
    @SerializedName("comienzo")
    private Comienzo comienzo;
    @SerializedName("undisclosed_address")
    private boolean undisclosedAddress;
    @SerializedName("show_customer_telephone")
    private boolean showCustomerTelephone;
    @SerializedName("cliente")
    private Cliente cliente;
    @SerializedName("viajero")
    private String viajero;
    @SerializedName("viajero_telefono")
    private String viajeroTelefono;
    @SerializedName("direccion")
    private Direccion direccion;
    /**
     * Gson fills estado from either the "estado" or the "status_code" key. Because it is a
     * primitive int, a payload with neither key leaves it at 0, and a caller cannot tell that
     * apart from a real status of 0.
     */
    @SerializedName(value = "estado", alternate = {"status_code"})
    private int estado;
    @SerializedName("status_name")
    private String statusName;
    @SerializedName("type")
    private String type;
    @SerializedName("destination_address")
    private String destinationAddress;
    /**
     * The destination coordinates stay as the raw JSON strings, so callers must parse them and
     * must handle null or non-numeric text themselves.
     */
    @SerializedName("destination_latitude")
    private String destinationLatitude;
    @SerializedName("destination_longitude")
    private String destinationLongitude;
    /**
     * calculatedFare is replaced as a whole by setCalculatedFare, while numericAmounts can be
     * merged through updateNumericAmounts.
     */
    @SerializedName("calculated_fare")
    private FareResponse calculatedFare;
    @SerializedName("show_service_type")
    private boolean showServiceType;
    /**
     * The field is a boxed Integer, so a missing key stays null instead of becoming 0. The parcel
     * code keeps that null by using writeValue and readValue.
     */
    @SerializedName("tiempo_espera_respuesta_taxi_segundos")
    private Integer tiempoEsperaRespuestaTaxiSegundos;
    @SerializedName("times_and_distances")
    private TimesAndDistances timesAndDistances;
    @SerializedName("agrupation_name")
    private String agrupationName;
    /**
     * This is also boxed, so null means the JSON had no value for it, and the null survives
     * parcelling.
     */
    @SerializedName("tipo_aplicacion_cliente_id")
    private Integer tipoAplicacionClienteId;

    @SerializedName("amounts")
    private Amounts amounts;

    /**
     * The total is kept as the server's string, apart from the figures in numericAmounts, and
     * nothing in this class keeps the two in agreement.
     */
    @SerializedName("total_amount")
    private String totalAmount; //Total
    @SerializedName("numeric_amounts")
    private NumericAmounts numericAmounts;
    @SerializedName("payment_method")
    private Payment paymentMethod;
    @SerializedName("origin_zone")
    private String originZone;
    @SerializedName("use_payment_gateway")
    private boolean usePaymentGateway;

    @SerializedName("ticket_number")
    private String ticketNumber;
    @SerializedName("amounts_editable")
    private boolean amountEditable;
    @SerializedName("paid")
    private boolean paid;
    @SerializedName("rate")
    private String rate;
    @SerializedName("destination_zone")
    private String destinatioZone;

    /**
     * This flag comes from "fare_calculator_allow_edit_amounts" and is read through
     * getAllowEditAmoun. It is separate from amountEditable, which comes from "amounts_editable".
     */
    @SerializedName("fare_calculator_allow_edit_amounts")
    private boolean allowEditAmoun;

    @SerializedName("in_stop")
    private boolean in_stop;

    @SerializedName("in_pause")
    private boolean in_pause;

    /**
     * The initializer and the no-argument constructor both set false, which is also the default
     * for a boolean. A payload without "require_customer_identification" therefore yields false,
     * and the Parcel constructor overwrites the value from the stream.
     */
    @SerializedName("require_customer_identification")
    private boolean customerIdentificationRequired = false;

    @SerializedName("show_proof_button_at_taxi_app")
    private boolean showProofButton;

    @SerializedName("chat")
    private Chat chat;

    @SerializedName("assignable")
    private boolean assignable;

    @SerializedName("resignable")
    private boolean resignable;

    @SerializedName("fuec_roadmap_url")
    private String roadmapUrl;

    public String getCharacteristics() {
        return characteristics;
    }

    public boolean getAllowEditAmoun() {
        return allowEditAmoun;
    }

    /**
     * Gson can build the object through this constructor, so the field initializers and this
     * assignment take effect before any JSON value is injected.
     */
    public Service() {
        customerIdentificationRequired = false;
    }

    public boolean isCustomerIdentificationRequired() {
        return customerIdentificationRequired;
    }

    public void setCustomerIdentificationRequired(boolean customerIdentificationRequired) {
        this.customerIdentificationRequired = customerIdentificationRequired;
    }

    public String getRoadmapUrl() {
        return roadmapUrl;
    }

    public void setRoadmapUrl(String roadmapUrl) {
        this.roadmapUrl = roadmapUrl;
    }

    /**
     * Rebuilds a Service by reading the fields in exactly the order writeToParcel writes them,
     * with each read consuming the next value. Adding, removing or reordering a read here without
     * the same change there shifts every later field, which corrupts the object or throws. Each
     * boolean comes back from a single byte, and any non-zero byte means true.
     */
    protected Service(Parcel in) {
        // Each nested object is read with its own class's loader so that the Parcel can create the
        // concrete class. A null that writeParcelable wrote comes back as null.
        agrupation = in.readParcelable(Agrupacion.class.getClassLoader());
        characteristics = in.readString();
        startedAt = in.readString();
        permalink = in.readString();
        id = in.readString();
        color = in.readString();
        programacion = in.readParcelable(Programacion.class.getClassLoader());
        useIvrToCallPassenger = in.readByte() != 0;
        showTimestamps = in.readByte() != 0;
        showIndicationsButton = in.readByte() != 0;
        comienzo = in.readParcelable(Comienzo.class.getClassLoader());
        undisclosedAddress = in.readByte() != 0;
        showCustomerTelephone = in.readByte() != 0;
        cliente = in.readParcelable(Cliente.class.getClassLoader());
        viajero = in.readString();
        viajeroTelefono = in.readString();
        direccion = in.readParcelable(Direccion.class.getClassLoader());
        estado = in.readInt();
        statusName = in.readString();
        type = in.readString();
        destinationAddress = in.readString();
        destinationLatitude = in.readString();
        destinationLongitude = in.readString();
        calculatedFare = in.readParcelable(FareResponse.class.getClassLoader());
        showServiceType = in.readByte() != 0;
        // readValue pairs with writeValue and returns null where null was written, which keeps
        // "absent" distinct from 0. The cast relies on this slot holding an Integer.
        tiempoEsperaRespuestaTaxiSegundos = (Integer) in.readValue(Integer.class.getClassLoader());
        timesAndDistances = in.readParcelable(TimesAndDistances.class.getClassLoader());
        agrupationName = in.readString();
        tipoAplicacionClienteId = (Integer) in.readValue(Integer.class.getClassLoader());
        amounts = in.readParcelable(Amounts.class.getClassLoader());
        totalAmount = in.readString();
        numericAmounts = in.readParcelable(NumericAmounts.class.getClassLoader());
        paymentMethod = in.readParcelable(Payment.class.getClassLoader());
        originZone = in.readString();

        usePaymentGateway = in.readByte() != 0;
        ticketNumber = in.readString();

        amountEditable = in.readByte() != 0;
        paid = in.readByte() != 0;
        rate = in.readString();
        destinatioZone = in.readString();
        allowEditAmoun = in.readByte() != 0;
        in_stop = in.readByte() != 0;
        in_pause = in.readByte() != 0;
        customerIdentificationRequired = in.readByte() != 0;
        showProofButton = in.readByte() != 0;
        chat = in.readParcelable(Chat.class.getClassLoader());
        assignable = in.readByte() != 0;
        resignable = in.readByte() != 0;
        // roadmapUrl is the last value read. The read for any field appended to writeToParcel must
        // follow it, at the same position.
        roadmapUrl = in.readString();
    }

    /**
     * Android finds this field by name when it unmarshals Service objects, so it must stay public,
     * static, final and named CREATOR. createFromParcel hands the work to the protected
     * constructor, and newArray only allocates an array of the requested size with every slot
     * null.
     */
    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    /**
     * Gson and the setters fill stopAmount, stopTime, stopTimeString and stopAmountString, but
     * writeToParcel does not write them and the Parcel constructor does not read them. A Service
     * rebuilt from a Parcel therefore holds 0, 0, null and null for these four.
     */
    @SerializedName("stop_amount")
    private float stopAmount;

    public int getStopTime() {
        return stopTime;
    }

    public void setStopTime(int stopTime) {
        this.stopTime = stopTime;
    }

    @SerializedName("stop_time")
    private int stopTime;

    public float getStopAmount() {
        return stopAmount;
    }

    public void setStopAmount(float stopAmount) {
        this.stopAmount = stopAmount;
    }

    @SerializedName("stop_time_string")
    private String stopTimeString;

    public String getStopTimeString() {
        return stopTimeString;
    }

    public void setStopTimeString(String stopTimeString) {
        this.stopTimeString = stopTimeString;
    }

    public String getStopAmountString() {
        return stopAmountString;
    }

    public void setStopAmountString(String stopAmountString) {
        this.stopAmountString = stopAmountString;
    }

    @SerializedName("stop_amount_string")
    private String stopAmountString;

    public boolean isAssignable() {
        return assignable;
    }

    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }

    public boolean isResignable() {
        return resignable;
    }

    public void setResignable(boolean resignable) {
        this.resignable = resignable;
    }

    public boolean isShowProofButton() {
        return showProofButton;
    }

    public void setShowProofButton(boolean showProofButton) {
        this.showProofButton = showProofButton;
    }

    /**
     * in_stop and in_pause are separate flags, and nothing in this class stops both of them from
     * being true at the same time.
     */
    public boolean getInStop() {
        return in_stop;
    }

    public void setInStop(boolean stopped) {
        this.in_stop = stopped;
    }

    public boolean getInPause() {
        return in_pause;
    }

    public void setInPause(boolean paused) {
        this.in_pause = paused;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public Chat getChat() {
        return chat;
    }

    public void setNumericAmounts(NumericAmounts numericAmounts) {
        this.numericAmounts = numericAmounts;
    }

    /**
     * Merges newly received amounts. If numericAmounts already holds an object, the work passes to
     * that object's own updateNumericAmounts and the field keeps that same instance. Otherwise the
     * argument itself is stored, so a null argument leaves the field null. Example: a first call
     * with A stores A; a second call with B runs A.updateNumericAmounts(B), and the field still
     * refers to A.
     */
    public void updateNumericAmounts(NumericAmounts numericAmounts) {
        if (this.numericAmounts != null) {
            this.numericAmounts.updateNumericAmounts(numericAmounts);
        } else {
            // setNumericAmounts is the plain replacement, and callers that must discard the old
            // amounts entirely use it instead of this method.
            setNumericAmounts(numericAmounts);
        }
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public String getPermalink() {
        return permalink;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public NumericAmounts getNumericAmounts() {
        return numericAmounts;
    }

    public boolean getUsePaymentGateway() {
        return usePaymentGateway;
    }

    public void setUsePaymentGateway(boolean usePaymentGateway) {
        this.usePaymentGateway = usePaymentGateway;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public boolean isAmountEditable() {
        return amountEditable;
    }

    public boolean isPaid() {
        return paid;
    }

    public String getRate() {
        return rate;
    }

    public String getOriginZone() {
        return originZone;
    }

    public String getDestinatioZone() {
        return destinatioZone;
    }

    public Payment getPaymentMethod() {
        return paymentMethod;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getUseIvrToCallPassenger() {
        return useIvrToCallPassenger;
    }

    public void setUseIvrToCallPassenger(boolean useIvrToCallPassenger) {
        this.useIvrToCallPassenger = useIvrToCallPassenger;
    }

    public boolean getShowTimestamps() {
        return showTimestamps;
    }

    public void setShowTimestamps(boolean showTimestamps) {
        this.showTimestamps = showTimestamps;
    }

    public boolean getShowIndicationsButton() {
        return showIndicationsButton;
    }

    public void setShowIndicationsButton(boolean showIndicationsButton) {
        this.showIndicationsButton = showIndicationsButton;
    }

    public Comienzo getComienzo() {
        return comienzo;
    }

    public void setComienzo(Comienzo comienzo) {
        this.comienzo = comienzo;
    }

    public boolean getUndisclosedAddress() {
        return undisclosedAddress;
    }

    public void setUndisclosedAddress(boolean undisclosedAddress) {
        this.undisclosedAddress = undisclosedAddress;
    }

    public boolean getShowCustomerTelephone() {
        return showCustomerTelephone;
    }

    public void setShowCustomerTelephone(boolean showCustomerTelephone) {
        this.showCustomerTelephone = showCustomerTelephone;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public String getViajero() {
        return viajero;
    }

    public void setViajero(String viajero) {
        this.viajero = viajero;
    }

    public String getViajeroTelefono() {
        return viajeroTelefono;
    }

    public void setViajeroTelefono(String viajeroTelefono) {
        this.viajeroTelefono = viajeroTelefono;
    }

    public Direccion getDireccion() {
        return direccion;
    }

    public void setDireccion(Direccion direccion) {
        this.direccion = direccion;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public String getDestinationLatitude() {
        return destinationLatitude;
    }

    public void setDestinationLatitude(String destinationLatitude) {
        this.destinationLatitude = destinationLatitude;
    }

    public String getDestinationLongitude() {
        return destinationLongitude;
    }

    public void setDestinationLongitude(String destinationLongitude) {
        this.destinationLongitude = destinationLongitude;
    }

    public Agrupacion getAgrupation() {
        return agrupation;
    }

    public FareResponse getCalculatedFare() {
        return calculatedFare;
    }

    public void setCalculatedFare(FareResponse calculatedFare) {
        this.calculatedFare = calculatedFare;
    }

    public boolean getShowServiceType() {
        return showServiceType;
    }

    public void setShowServiceType(boolean showServiceType) {
        this.showServiceType = showServiceType;
    }

    public Integer getTiempoEsperaRespuestaTaxiSegundos() {
        return tiempoEsperaRespuestaTaxiSegundos;
    }

    public void setTiempoEsperaRespuestaTaxiSegundos(Integer tiempoEsperaRespuestaTaxiSegundos) {
        this.tiempoEsperaRespuestaTaxiSegundos = tiempoEsperaRespuestaTaxiSegundos;
    }

    public TimesAndDistances getTimesAndDistances() {
        return timesAndDistances;
    }

    public void setTimesAndDistances(TimesAndDistances timesAndDistances) {
        this.timesAndDistances = timesAndDistances;
    }

    public String getAgrupationName() {
        return agrupationName;
    }

    public void setAgrupationName(String agrupationName) {
        this.agrupationName = agrupationName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Programacion getProgramacion() {
        return programacion;
    }

    public void setProgramacion(Programacion programacion) {
        this.programacion = programacion;
    }

    public Integer getTipoAplicacionClienteId() {
        return tipoAplicacionClienteId;
    }

    public void setTipoAplicacionClienteId(Integer tipoAplicacionClienteId) {
        this.tipoAplicacionClienteId = tipoAplicacionClienteId;
    }

    public Amounts getAmounts() {
        return amounts;
    }

    public void setAmounts(Amounts amounts) {
        this.amounts = amounts;
    }

    /**
     * Builds a one-line debug string from most of the fields. String values are wrapped in single
     * quotes, so a null prints as 'null', and nested objects print through their own toString.
     * Some labels use the JSON key names, such as fuec_roadmap_url and in_stop, rather than the
     * field names.
     */
    @Override
    public String toString() {
        return "Service{" +
                "characteristics='" + characteristics + '\'' +
                ", startedAt='" + startedAt + '\'' +
                ", permalink='" + permalink + '\'' +
                ", id='" + id + '\'' +
                ", color='" + color + '\'' +
                ", programacion=" + programacion +
                ", useIvrToCallPassenger=" + useIvrToCallPassenger +
                ", showTimestamps=" + showTimestamps +
                ", showIndicationsButton=" + showIndicationsButton +
                ", comienzo=" + comienzo +
                ", undisclosedAddress=" + undisclosedAddress +
                ", showCustomerTelephone=" + showCustomerTelephone +
                ", cliente=" + cliente +
                ", viajero='" + viajero + '\'' +
                ", viajeroTelefono='" + viajeroTelefono + '\'' +
                ", direccion=" + direccion +
                ", estado=" + estado +
                ", statusName='" + statusName + '\'' +
                ", type='" + type + '\'' +
                ", destinationAddress='" + destinationAddress + '\'' +
                ", destinationLatitude='" + destinationLatitude + '\'' +
                ", destinationLongitude='" + destinationLongitude + '\'' +
                ", calculatedFare=" + calculatedFare +
                ", showServiceType=" + showServiceType +
                ", tiempoEsperaRespuestaTaxiSegundos=" + tiempoEsperaRespuestaTaxiSegundos +
                ", timesAndDistances=" + timesAndDistances +
                ", agrupationName='" + agrupationName + '\'' +
                ", tipoAplicacionClienteId=" + tipoAplicacionClienteId +
                ", amounts=" + amounts +
                ", totalAmount='" + totalAmount + '\'' +
                ", numericAmounts=" + numericAmounts +
                ", paymentMethod=" + paymentMethod +
                ", originZone='" + originZone + '\'' +
                ", usePaymentGateway=" + usePaymentGateway +
                ", ticketNumber='" + ticketNumber + '\'' +
                ", amountEditable=" + amountEditable +
                ", paid=" + paid +
                ", rate='" + rate + '\'' +
                ", destinatioZone='" + destinatioZone + '\'' +
                ", fuec_roadmap_url='" + roadmapUrl + '\'' +
                ", allowEditAmoun=" + allowEditAmoun +
                ", in_stop=" + in_stop +
                ", in_pause=" + in_pause +
                ", require_customer_identification=" + customerIdentificationRequired +
                ", show_proof_button_at_taxi_app=" + showProofButton +
                ", chat=" + chat +
                '}';
    }

    /**
     * Returns 0 because this object's own fields hold no special contents such as file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flattens the object in the fixed order that the Parcel constructor expects. Each boolean
     * becomes byte 1 or 0, the nullable Integers go through writeValue so that null survives, and
     * every nested object receives the same flags. Example: paid = true writes byte 1, which the
     * constructor reads back as 1 != 0, which is true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null and records it as null. For a non-null object it writes the
        // class name followed by the object's own contents, which readParcelable needs in order to
        // rebuild the object.
        dest.writeParcelable(agrupation, flags);
        dest.writeString(characteristics);
        dest.writeString(startedAt);
        dest.writeString(permalink);
        dest.writeString(id);
        dest.writeString(color);
        dest.writeParcelable(programacion, flags);
        dest.writeByte((byte) (useIvrToCallPassenger ? 1 : 0));
        dest.writeByte((byte) (showTimestamps ? 1 : 0));
        dest.writeByte((byte) (showIndicationsButton ? 1 : 0));
        dest.writeParcelable(comienzo, flags);
        dest.writeByte((byte) (undisclosedAddress ? 1 : 0));
        dest.writeByte((byte) (showCustomerTelephone ? 1 : 0));
        dest.writeParcelable(cliente, flags);
        dest.writeString(viajero);
        dest.writeString(viajeroTelefono);
        dest.writeParcelable(direccion, flags);
        dest.writeInt(estado);
        dest.writeString(statusName);
        dest.writeString(type);
        dest.writeString(destinationAddress);
        dest.writeString(destinationLatitude);
        dest.writeString(destinationLongitude);
        dest.writeParcelable(calculatedFare, flags);
        dest.writeByte((byte) (showServiceType ? 1 : 0));
        // writeValue writes a type tag before the value, so both null and a number such as 30 come
        // back exactly through the matching readValue in the constructor.
        dest.writeValue(tiempoEsperaRespuestaTaxiSegundos);
        dest.writeParcelable(timesAndDistances, flags);
        dest.writeString(agrupationName);
        dest.writeValue(tipoAplicacionClienteId);
        dest.writeParcelable(amounts, flags);
        dest.writeString(totalAmount);
        dest.writeParcelable(numericAmounts, flags);
        dest.writeParcelable(paymentMethod, flags);
        dest.writeString(originZone);

        dest.writeByte((byte) (usePaymentGateway ? 1 : 0));
        dest.writeString(ticketNumber);

        dest.writeByte((byte) (amountEditable ? 1 : 0));
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeString(rate);
        dest.writeString(destinatioZone);
        dest.writeByte((byte) (allowEditAmoun ? 1 : 0));
        dest.writeByte((byte) (in_stop ? 1 : 0));
        dest.writeByte((byte) (in_pause ? 1 : 0));
        dest.writeByte((byte) (customerIdentificationRequired ? 1 : 0));
        dest.writeByte((byte) (showProofButton ? 1 : 0));
        dest.writeParcelable(chat, flags);
        dest.writeByte((byte) (assignable ? 1 : 0));
        dest.writeByte((byte) (resignable ? 1 : 0));
        // This is the last value in the stream. Any new field that is parcelled must be written
        // after it and read after roadmapUrl in the constructor.
        dest.writeString(roadmapUrl);
    }
}
