package com.fenrolix.taxista.items;

/**
 * Plain holder with public mutable fields. Each string starts as "", so a field is null only when
 * something assigns null.
 */
public class ServicioNuevo {
	/** The standard timeout. */
	public static final long STANDARD_TIMEOUT = 30000;
	/** El codigo del servicio. */
	public String codigo = "";
	/** El nombre del servicio. */
	public String descripcion = "";
	public String servicio_id = "";
	/** La fecha del servicio. */
	public String fecha = "";
	/** La hora del servicio. */
	public String hora = "";
	/** El nombre del cliente. */
	public String nombre = "";
	/** El telefono del cliente. */
	public String telefono = "";
	/** El nombre del viajero. */
	public String viajero = "";
	/** El telefono del viajero. */
	public String vtelefono = "";
	/** El nombre de la calle. */
	public String calle = "";
	/** El numero/esquina */
	public String numero = "";
	/** Piso y departamento. */
	public String piso = "";
	/** latitud */
	public String latitud = "";
	/** longitud */
	public String longitud = "";
	public String tiempoTaxi = "";
	public String tiempoGPS = "";
	/** datos extra. */
	public String datos_extra = "";
    /** precision */
    public String precision= "";
    public String undisclosed_address = "";
    public String viajero_telefono = "";
    /**
     * Flags are kept as text here, unlike the boolean fields in Service. Callers must interpret
     * the string themselves.
     */
    public String show_timestamps = "";
    public String fecha_comienzo = "";
    public String hora_comienzo = "";
    public String show_customer_telephone = "";
    public String show_indications_button = "";
    public String type= "";
    public String destination_address = "";
    public String agrupacion = "";
}
