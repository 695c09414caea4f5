package com.fenrolix.taxista.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrolix.taxista.api.ResponseConfiguration;
import com.fenrolix.taxista.items.RepliesChat;
import com.fenrolix.taxista.items.SoftwareTaximeterConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Central store for session and configuration values, kept in app-private SharedPreferences. Most
 * keys live in one file; selected-photo flags live in a separate file so they can be cleared on
 * their own.
 */
public class SessionManager {

    private static final String SESSION_PREFERENCES = "fenrolix_preferences";
    private static final String SESSION_ID = "session_id";
    private static final String SESSION_IS_LOGGED = "is_logged";
    public static final String SESSION_IS_PASSWORD_EXPIRED = "is_password_expired";
    public static final String PARAM_Y_WIDGET = "parama_y_widget";
    public static final String PARAM_X_WIDGET = "parama_x_widget";
    public static final String AGRUPACION_TAXIMETRO_ID = "taximeter_agrupation_id";
    public static final String AGRUPACION_ID = "agrupacion_id";
    public static final String REMEMBER_CREDENTIALS = "remember_credentials";
    public static final String CONFIG_BIOMETRICS = "config_biometrics";
    public static final String CONFIG_BIOMETRICS_NO_MORE = "config_biometrics_no_more";
    public static final String CUSTOM_URL = "custom_url";
    public static final String URL_BASE = "url_base";
    public static final String SIMULATION_URL = "simulation_url";
    public static final String HIDE_TAXIMETRO_SOFTWARE = "hide_software_taximeter_from_menu";
    public static final String HIDE_PULSAR_TAXIMETER = "hide_pulsar_taximeter_from_menu";
    public static final String HIDE_CALCULATION = "ts_hide_amount_calculation";
    public static final String LICENSE ="license";
    public static final String SESSION_TOKEN  ="token";
    public static final String FAKE_GPS  ="fake_gps";
    public static final String HIDEGATEWAY = "hide_gateway";
    public static final String HIDESTOPLIST = "hide_stops_list";
    public static final String HIDESERVICELIST= "hide_services_list";
    public static final String HIDEPREPAID= "hide_prepaid";
    public static final String SHOWCANCELONSERVICE ="show_cancel_on_service_in_progress";
    public static final String SHOWMAP ="show_map_menu";
    public static final String SHOWHELP="show_help_menu";
    public static final String PIN ="pin";
    public static final String FARE_CALCULATOR_CONFIG ="fare_calculator_config";
    private static final String CONFIGURATION_PASSENGERS ="configuration_number_of_passengers";
    public static final String EXIT_APP="exit_app";
    private static final String REPLIES_CHAT="replies_chat";
    public static final String TIMEMAXOFFSTOP="time_max_off_stop";
    private static  final String SELECTED_PHOTO = "selectedPhoto";
    private static SessionManager instance;
    private static final String FIRST_REPLIES_CHAT ="first_replies_chat";
    private static final String SHOW_BUTTON_PROOF ="buttonProof";
    private static final String DRIVER_STOP_REASON="driver_stop_reason";
    private static final String EDIT_AMOUNT="edit_amount";
    /**
     * Keeps the Context from the first call for the rest of the process. Later calls ignore their
     * argument and return that same instance.
     */
    public static SessionManager getInstance(Context context){
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    private Context context;

    /**
     * The constructor is public, so a direct instance bypasses the singleton. It still reads and
     * writes the same named preference files.
     */
    public SessionManager(Context context){
        this.context = context;
    }

    /**
     * This is a separate preferences file, so clearSelectedPhoto never touches the session keys.
     */
    private SharedPreferences getPreferencesPhoto(){
        return this.context.getSharedPreferences(SELECTED_PHOTO, Context.MODE_PRIVATE);
    }

    public void setSelectedPhoto(String key,boolean value){
        getPreferencesPhoto().edit().putBoolean(key, value).apply();
    }

    public boolean getSelectedPhoto(String key){
        return  getPreferencesPhoto().getBoolean(key,false);
    }

    /**
     * Removes every flag in the photo file at once. Afterwards getSelectedPhoto returns false for
     * every key.
     */
    public void clearSelectedPhoto(){
        getPreferencesPhoto().edit().clear().apply();
    }

    /**
     * The file is looked up on every call instead of cached. Each setter commits with apply(), so
     * the new value is visible in memory at once and written to disk later.
     */
    public SharedPreferences getPreferences(){
        return this.context.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
    }
    public void  setStopTime(long value){
        getPreferences().edit().putLong("stop_time", value).apply();
    }
    /**
     * Returns 0 when no stop time has been saved.
     */
    public long  getStopTime(){
        return  getPreferences().getLong("stop_time",0);
    }


    public void setXiaomiPermission(boolean value){
        getPreferences().edit().putBoolean("xiaomi_permission_background", value).apply();
    }
    public boolean getXiaomiPermission(){
        return  getPreferences().getBoolean("xiaomi_permission_background",false);
    }

    public void  setUrlPosition(String value){
        getPreferences().edit().putString(Tags.KEY_URL_POSITION, value).apply();
    }

    public boolean  getBatteryPerfomance(){
           return getPreferences().getBoolean("battery_perfomance",false);
    }
    public void  setBatteryPerfomance(boolean value){
         getPreferences().edit().putBoolean("battery_perfomance", value).apply();
    }

    public void setDriverStopReasonRequired(boolean value){
        getPreferences().edit().putBoolean(DRIVER_STOP_REASON, value).apply();
    }
    public boolean isDriverStopReasonRequired(){
        return getPreferences().getBoolean(DRIVER_STOP_REASON, false);
    }
    public void  setMessagePopUp(boolean value){
        getPreferences().edit().putBoolean("show_new_message_popup", value).apply();
    }

    public void setHideCalculation(boolean value){
        getPreferences().edit().putBoolean(HIDE_CALCULATION, value).apply();
    }

    public void setShowButtonProof(boolean value){
        getPreferences().edit().putBoolean(SHOW_BUTTON_PROOF, value).apply();
    }
    public boolean getShowButtonProof(){
        return getPreferences().getBoolean(SHOW_BUTTON_PROOF,false);
    }

    public void setHideTaximeter(boolean value){
        getPreferences().edit().putBoolean(HIDE_TAXIMETRO_SOFTWARE, value).apply();
    }
    public void setHidePulsar(boolean value){
        getPreferences().edit().putBoolean(HIDE_PULSAR_TAXIMETER, value).apply();
    }

    /**
     * Returns false until a value is stored.
     */
    public boolean getHideCalculation(){
        return getPreferences().getBoolean(HIDE_CALCULATION,false);
    }

    public boolean getHidePulsar(){
        return getPreferences().getBoolean(HIDE_PULSAR_TAXIMETER,false);
    }

    public boolean getHideTaximeter(){
        return getPreferences().getBoolean(HIDE_TAXIMETRO_SOFTWARE,false);
    }
    public String getToken(){
        return getPreferences().getString(SESSION_TOKEN,"");
    }

    public void setToken(String value){
        getPreferences().edit().putString(SESSION_TOKEN, value).apply();
    }

    /**
     * Returns 0 until a widget Y position is saved.
     */
    public int getParamY(){
        return getPreferences().getInt(PARAM_Y_WIDGET, 0);
    }

    public void setParamY(int y){
        getPreferences().edit().putInt(PARAM_Y_WIDGET, y).apply();
    }

    /**
     * Returns 0 until a widget X position is saved.
     */
    public int getParamX(){
        return getPreferences().getInt(PARAM_X_WIDGET, 0);
    }

    public void setParamX(int x){
        getPreferences().edit().putInt(PARAM_X_WIDGET, x).apply();
    }


    /**
     * The stored int is boxed, so this never returns null. It returns 0 when nothing has been
     * saved.
     */
    public Integer getAgrupationId(){
        return getPreferences().getInt(AGRUPACION_ID, 0);
    }

    /**
     * A null argument throws NullPointerException when it is unboxed for putInt.
     */
    public void setAgrupationId(Integer agrupationId){
        getPreferences().edit().putInt(AGRUPACION_ID, agrupationId).apply();
    }

    public Integer getAgrupationTaximetroId(){
        return getPreferences().getInt(AGRUPACION_TAXIMETRO_ID, 0);
    }

    /**
     * A null argument throws NullPointerException when it is unboxed for putInt.
     */
    public void setAgrupationTaximetroId(Integer agrupationId){
        getPreferences().edit().putInt(AGRUPACION_TAXIMETRO_ID, agrupationId).apply();
    }
    
    public boolean isRememberCredentialsChecked(){
        return getPreferences().getBoolean(REMEMBER_CREDENTIALS, false);
    }
    public void  setRememberCredentials(boolean value){
        getPreferences().edit().putBoolean(REMEMBER_CREDENTIALS, value).apply();
    }

    public boolean isConfigBiometric(){
        return getPreferences().getBoolean(CONFIG_BIOMETRICS, false);
    }
    public void  setConfigBiometric(boolean value){
        getPreferences().edit().putBoolean(CONFIG_BIOMETRICS,value).apply();
    }

    public boolean isConfigBiometricNoMore(){
        return getPreferences().getBoolean(CONFIG_BIOMETRICS_NO_MORE, false);
    }
    public void  setConfigBiometricNoMore(boolean value){
        getPreferences().edit().putBoolean(CONFIG_BIOMETRICS_NO_MORE,value).apply();
    }

    public boolean isExit(){
        return getPreferences().getBoolean(EXIT_APP, false);
    }
    public void  setExit(boolean value){
        getPreferences().edit().putBoolean(EXIT_APP,value).apply();
    }

    public void setPassengers(String value){
        getPreferences().edit().putString(CONFIGURATION_PASSENGERS,value).apply();
    }

    public String  getUrlPosition(){
        return getPreferences().getString(Tags.KEY_URL_POSITION, "");
    }

    public String getPassengers()
    {
        return getPreferences().getString(CONFIGURATION_PASSENGERS,"");
    }

    public Integer getFareCalculatorConfiguration()
    {
        return getPreferences().getInt(FARE_CALCULATOR_CONFIG,0);
    }

    /**
     * A null argument throws NullPointerException when it is unboxed for putInt.
     */
    public void setFareCalculatorConfiguration(Integer fareCalculatorConfiguration)
    {
        getPreferences().edit().putInt(FARE_CALCULATOR_CONFIG,fareCalculatorConfiguration).apply();
    }


    public void setPin(String value){
        getPreferences().edit().putString(PIN,value).apply();
    }

    public  String getPin(){
        return  getPreferences().getString(PIN,"");
    }

    public void setLicense(String  value){
        getPreferences().edit().putString(LICENSE,value).apply();
    }

    public String getLicense(){
        return  getPreferences().getString(LICENSE,"");
    }

    public void setAlertOnUnplug(boolean value){
        getPreferences().edit().putBoolean(Tags.KEY_ALERT_ON_UNPLUG, value).apply();
    }

    public void setWidget(boolean value){
        getPreferences().edit().putBoolean(Tags.KEY_WIDGET, value).apply();
    }

    public void setWidgetServiceOnly(boolean value)
    {
        getPreferences().edit().putBoolean(Tags.KEY_WIDGET_SERVICE_ONLY, value).apply();
    }

    public void setAlertReviewPolicy(boolean value)
    {
        getPreferences().edit().putBoolean(Tags.KEY_ALERT_REVIEW, value).apply();
    }

    public boolean isWidgetOn(){
        return  getPreferences().getBoolean(Tags.KEY_WIDGET,false);
    }

    public boolean isWidgetOnServiceOnly()
    {
        return getPreferences().getBoolean(Tags.KEY_WIDGET_SERVICE_ONLY,false);
    }

    public boolean isAlertReview(){
        return getPreferences().getBoolean(Tags.KEY_ALERT_REVIEW,false);
    }

    public boolean isAlertOnUnplug(){
        return  getPreferences().getBoolean(Tags.KEY_ALERT_ON_UNPLUG,false);
    }

    public void setTaximeter(String value){
        getPreferences().edit().putString("taximeter_preference", value).apply();
    }

    public  String getTaximeter(){
        return getPreferences().getString("taximeter_preference", "");
    }

    public  void setRecalculate(boolean recalculate){
        getPreferences().edit().putBoolean("recalculate", recalculate).apply();
    }

    /**
     * Defaults to true, unlike most flags here, so recalculation is on until it is explicitly
     * turned off.
     */
    public boolean  getRecalculate(){
        return  getPreferences().getBoolean("recalculate", true);
    }

    public  void setShowStopButton(boolean show){
        getPreferences().edit().putBoolean("show_stop", show).apply();
    }

    public   boolean   isShowStopButton(){
        return getPreferences().getBoolean("show_stop", false);
    }

    public  void setMapType(String type){
        getPreferences().edit().putString("map_type", type).apply();
    }

    public  String getMapType(){
        return getPreferences().getString("map_type","");
    }

    public   void setShowRecalculateButton(boolean show){
        getPreferences().edit().putBoolean("show_recalculate", show).apply();
    }

    public   boolean   isShowRecalculateButton(){
        return getPreferences().getBoolean("show_recalculate", false);
    }

    public void setSoftwareTaximeterAllowEditZeroAmounts(boolean allow) {
        getPreferences().edit().putBoolean("software_taximeter_allow_edit_zero_amounts", allow).apply();
    }

    public boolean getSoftwareTaximeterAllowEditZeroAmounts() {
        return getPreferences().getBoolean("software_taximeter_allow_edit_zero_amounts", false);
    }

    /**
     * A null config is ignored and leaves stored values as they were. All fields go through one
     * editor, so they are committed together in a single apply().
     */
    public void setSoftwareTaximeterConfig(SoftwareTaximeterConfig config) {
        if (config != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            String[] fields = config.getBooleanFields();
            for (int i = 0; i < fields.length; ++i) {
                String fieldName = fields[i];
                boolean value = config.getBooleanValue(fieldName);
                // The field name itself is the key, in the same file as every other key here. A
                // field named like an existing key would share its value.
                editor.putBoolean(fieldName, value);
            }
            editor.apply();
        }
    }

    /**
     * Never returns null. Each field missing from storage defaults to true, so a fresh install
     * gets every option enabled.
     */
    public SoftwareTaximeterConfig getSoftwareTaximeterConfig() {
        SharedPreferences prefs = getPreferences();
        SoftwareTaximeterConfig config = new SoftwareTaximeterConfig();
        String[] fields = config.getBooleanFields();
        for (int i = 0; i < fields.length; ++i) {
            String fieldName = fields[i];
            boolean value = prefs.getBoolean(fieldName, true);
            config.setBoolean(fieldName, value);
        }

        return config;
    }

    /**
     * Copies seven server values into preferences, each with its own apply(). A null response
     * throws NullPointerException on the first call.
     */
    public void saveConfiguration(ResponseConfiguration response){
        setHideGateway(response.isHideGateway());
        setHideStopList(response.isHideStopsList());
        setHideServiceList(response.isHideServicesList());
        setHidePREPAID(response.isHidePrepaid());
        setShowCancel(response.isShowCancelOnServiceProgress());
        setShowmap(response.isShowMapMenu());
        setTimeMaxOffStop(response.getTimeMaxOffStop());
    }


    public void setTimeMaxOffStop(int value) {
        getPreferences().edit().putInt(TIMEMAXOFFSTOP, value).apply();
    }
    /**
     * Returns 3 when the server value has never been saved.
     */
    public int getTimeMaxOffStop(){
        return  getPreferences().getInt(TIMEMAXOFFSTOP,3);
    }


    public void setHideGateway(boolean value){
        getPreferences().edit().putBoolean(HIDEGATEWAY, value).apply();
    }

    public boolean getHideGateway(){
        return getPreferences().getBoolean(HIDEGATEWAY,false);
    }

    public void setHideStopList(boolean value){
        getPreferences().edit().putBoolean(HIDESTOPLIST, value).apply();
    }

    public boolean getHideStopList(){
        return getPreferences().getBoolean(HIDESTOPLIST,false);
    }

    public void setHideServiceList(boolean value){
        getPreferences().edit().putBoolean(HIDESERVICELIST, value).apply();
    }

    public boolean getHideServiceList(){
        return getPreferences().getBoolean(HIDESERVICELIST,false);
    }

    public void setHidePREPAID(boolean value){
        getPreferences().edit().putBoolean(HIDEPREPAID, value).apply();
    }

    public boolean getHidePrepaid(){
        return getPreferences().getBoolean(HIDEPREPAID,false);
    }

    public void setShowCancel(boolean value){
        getPreferences().edit().putBoolean(SHOWCANCELONSERVICE, value).apply();
    }

    public boolean getShowCancelation(){
        return getPreferences().getBoolean(SHOWCANCELONSERVICE,false);
    }

    public void setShowmap(boolean value){
        getPreferences().edit().putBoolean(SHOWMAP, value).apply();
    }

    public boolean getShowMap(){
        return getPreferences().getBoolean(SHOWMAP,false);
    }
    public void sethelp(String value) {
        getPreferences().edit().putString(SHOWHELP, value).apply();
    }

    public String getHelp() {
        return getPreferences().getString(SHOWHELP, "");
    }

    public void setFakeGps(boolean value){
        getPreferences().edit().putBoolean(FAKE_GPS, value).apply();
    }
    public boolean getFakeGps(){
        return getPreferences().getBoolean(FAKE_GPS,false);
    }


    /**
     * The int is stored under the simulation URL key and defaults to 0.
     */
    public void setTypeUrl(int value){
        getPreferences().edit().putInt(SIMULATION_URL, value).apply();
    }

    public int getTypeUrl(){
        return getPreferences().getInt(SIMULATION_URL,0);
    }

    public void setCustomUrl(String value){
        getPreferences().edit().putString(CUSTOM_URL, value).apply();
    }

    public String getCustomUrl(){
        return  getPreferences().getString(CUSTOM_URL,"http://");
    }

    public void setUrlBase(String urlBase){
        getPreferences().edit().putString(URL_BASE, urlBase).apply();
    }

    public String getUrlBase(){
        return getPreferences().getString(URL_BASE,"");
    }
    /**
     * The default "[]" gives an empty list rather than null when nothing is stored.
     */
    public ArrayList<RepliesChat> getRepliesFast(){

        // If a null list was saved, Gson wrote the text "null", and this method then returns null.
        String json = getPreferences().getString(REPLIES_CHAT, "[]");
        Gson gson = new Gson();
        // TypeToken keeps the generic element type, so Gson builds RepliesChat objects instead of
        // maps.
        Type listType = new TypeToken<ArrayList<RepliesChat>>() {
        }.getType();
        return gson.fromJson(json, listType);
    }

    public void setRepliesChat(ArrayList<RepliesChat> listRepliesChats){
        Gson gson = new Gson();

        Type listType = new TypeToken<ArrayList<RepliesChat>>() {
        }.getType();
        // Uses the same TypeToken as the reader so the stored JSON round-trips to the same list
        // type.
        String json = gson.toJson(listRepliesChats, listType);
        getPreferences().edit().putString(REPLIES_CHAT,json).apply();
    }

    /**
     * Defaults to true until setFirstRepliesChat stores false.
     */
    public boolean getFirstRepliesFast(){
        return getPreferences().getBoolean(FIRST_REPLIES_CHAT,true);
     }

    public void setFirstRepliesChat(boolean value)
    {
        getPreferences().edit().putBoolean(FIRST_REPLIES_CHAT,value).apply();
    }

}
