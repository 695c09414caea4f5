/*
 * MainActivity is the driver's home screen and the hub for device status, navigation and hardware
 * links. Location callbacks become Messages for handlerLocation, which colours four static LED
 * views; broadcasts and setStatusLed also update them. A successful push-token update starts
 * Bluetooth connections to a taximeter thread and an OBD thread, which report back through
 * Handlers. Trips and other screens return through onActivityResult, which builds an income report
 * and opens InformeIngresos. onCreate builds views and reads credentials, onStart starts the
 * position service and GPS updates, onResume registers receivers once and runs a chain of
 * permission prompts, and onDestroy releases everything.
 */
package com.fenrolix.taxista.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Connector;
import com.fenrolix.taxista.Utils.DownloadImageTask;
import com.fenrolix.taxista.Utils.GuardadoCredenciales;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.MockLocationDetector;
import com.fenrolix.taxista.Utils.RoundedImageView;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.report.ReportActivity;
import com.fenrolix.taxista.alarma.DataConnectionStateListener;
import com.fenrolix.taxista.alarma.PositionTaxiService;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.fragments.MainFragment;
import com.fenrolix.taxista.fragments.MapaFenrolixFragment;
import com.fenrolix.taxista.fragments.MapaTarificadorFragment;
import com.fenrolix.taxista.items.Direccion;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.StringAddress;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;
import com.fenrolix.taxista.items.service.detail.NumericAmounts;
import com.fenrolix.taxista.login.LoginActivity;
import com.fenrolix.taxista.notifications.token_update.TokenUpdateContract;
import com.fenrolix.taxista.notifications.token_update.TokenUpdatePresenter;
import com.fenrolix.taxista.notifications.token_update.model.NotificationResponse;
import com.fenrolix.taxista.obd.BTOBDConnectTask;
import com.fenrolix.taxista.obd.ThreadOBD;
import com.fenrolix.taxista.position.PositionHelper;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.pulsar_taximeter.BTConnectTask;
import com.fenrolix.taxista.pulsar_taximeter.PulsarTaximeterThread;
import com.fenrolix.taxista.pulsar_taximeter.TripData;
import com.fenrolix.taxista.views.LedEsView;
import com.fenrolix.taxista.views.LedGpsView;
import com.fenrolix.taxista.views.LedSatView;
import com.fenrolix.taxista.views.LedSrvView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.thelittlefireman.appkillermanager.managers.DevicesManager;
import com.thelittlefireman.appkillermanager.managers.KillerManager;
import com.thelittlefireman.appkillermanager.utils.Manufacturer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as drawer listener, as the LocationListener that onStart registers for GPS, and as the
 * token-update view whose success callback starts the Bluetooth device connections.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LocationListener, TokenUpdateContract.TokenUpdateView {
    /**
     * Created and registered in onResume only while isRegister is false, and unregistered in
     * onDestroy; receiverErrorConexion is registered for two actions, so one unregister call
     * removes both.
     */
    private ReceiverLedsConfiguration receiverLedsConfiguration;
    private ReceiverErrorConexion receiverErrorConexion;
    private ReceiverSchedule receiverSchedule;
    private MainFragment mainFragment;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Keeps ReceiverErrorConexion to at most one error dialog at a time; it is set when a dialog
     * opens and cleared only by that dialog's OK button.
     */
    private boolean isErrorDialog = false;
    /**
     * Taken from intent extras, saved credentials or ValoresEstaticos in onCreate;
     * initPositionService writes the pair into default preferences and the history screen receives
     * them as extras.
     */
    private String login;
    private String pass;
    /**
     * True while the home fragment is shown; onBackPressed uses it to send the task to the
     * background instead of navigating.
     */
    private boolean atMainScreen = false;
    /**
     * Set in onResume and cleared only in onDestroy, not in onPause, so the address search in
     * searchAdress keeps rescheduling while the activity is in the background.
     */
    private boolean isActive = false;
    private boolean isRegister = false;
    private RoundedImageView user_image;
    private View header;
    private ActionBar actionBar;
    private ViewGroup actionBarLayout;
    private TextView txt_profile;
    private TelephonyManager mTelephonyManager;
    private DataConnectionStateListener mConnectionListener;
    private LocationManager mLocationManager;
    /**
     * Request codes that onActivityResult switches on; REQUEST_BATTERY_WHITE_LIST has no case
     * there, so its result is ignored.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_CHOOSE_PULSAR_DEVICE = 2;
    String _obdMac;
    String _taximeterMac;
    private static final int REQUEST_BATTERY_WHITE_LIST = 8;
    private static final int CALL_PULSAR_TAXIMETER = 3;
    private static final int CALL_TAXIMETRO = 4;
    private static final int CALL_OBD = 5;
    /**
     * Theme index read when the activity was created; onResume compares it with the saved
     * preference and restarts through ThemeUtils when they differ.
     */
    private int currentTheme;
    private static Bundle extras;
    private ProgressDialog _pulsarTaximeterPd;
    private boolean _pulsarTaximeterEnabled = false;
    /**
     * Static so other classes can reach the device threads as MainActivity fields; onCreate resets
     * both to null and the connect methods create them on demand.
     */
    public static ThreadOBD _obdThread;
    public static PulsarTaximeterThread _pulsarTaximeterThread;
    private ProgressDialog _obdPd;
    private boolean _obdEnabled = false;
    /**
     * Read by displayView: while a fare-calculation trip is running, the "Debe finalizar el
     * servicio" warning is shown only when this is false.
     */
    public static boolean configurationChanged;
    /**
     * Values of the "LED" extra in the configuration_led broadcast; setStatusLed maps each to one
     * of the four LED views.
     */
    public static final int LED_GPS = 0x00;
    public static final int LED_SAT = 0x01;
    public static final int LED_SRV = 0x02;
    public static final int LED_ES = 0x03;
    /**
     * Static so the static setStatusLed and the Handlers can reach the current instance's context
     * and views; each onCreate reassigns them.
     */
    private static Context mContext;
    private static LedGpsView ledGPS;
    private static LedSatView ledSAT;
    private static LedSrvView ledSRV;
    private static LedEsView ledES;
    /**
     * Values of Message.what that the LocationListener callbacks send to handlerLocation.
     */
    public static final int LOCATION_CHANGED = 0;
    public static final int PROVIDER_DISABLED = 1;
    public static final int PROVIDER_ENABLED = 2;
    public static final int STATUS_CHANGED = 3;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private TokenUpdatePresenter tokenUpdatePresenter;
    @SuppressLint("HandlerLeak")
    private Handler handlerLocation = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOCATION_CHANGED:
                    Log.i("onLocationChanged");
                    // Any fix turns the GPS LED green; the fix's accuracy then picks the satellite
                    // LED, and a reading equal to MaxAccuracy still counts as valid because the
                    // test is <=.
                    ledGPS.setStatusGps(LedGpsView.VERDE);
                    if (msg.obj instanceof Location) {
                        Location loc = (Location) msg.obj;
                        if (loc.getAccuracy() <= ValoresEstaticos.MaxAccuracy) {
                            ledSAT.setStatusSat(LedSatView.VERDE);
                            Log.i("Led interface: VALID PRECISION");
                        } else {
                            ledSAT.setStatusSat(LedSatView.NARANJA);
                            Log.i("Pantalla_Espera. Not enough accuracy. Location not updated: " + loc.getAccuracy() + " > " + ValoresEstaticos.MaxAccuracy);
                        }
                    }
                    break;
                case PROVIDER_DISABLED:
                    Log.i("onProviderDisabled");
                    // The warning dialog is skipped while the activity is finishing, so no dialog
                    // is attached to a closing window.
                    if (!isFinishing()) {
                        avisoGPSDesactivado();
                    }
                    String provider = msg.obj.toString();
                    // The service's stored last locations are cleared for whichever provider was
                    // disabled, but only the GPS provider changes the LEDs.
                    PositionTaxiService.myLastLocation = null;
                    PositionTaxiService.myLastLocationSaveForSensor = null;
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        ledGPS.setStatusGps(LedGpsView.ROJO);
                        ledSAT.setStatusSat(LedSatView.GRIS);
                    }
                    break;
                case PROVIDER_ENABLED:
                    Log.i("onProviderEnabled");
                    if (msg.obj.toString().equals(LocationManager.GPS_PROVIDER)) {
                        ledGPS.setStatusGps(LedGpsView.VERDE);
                        ledSAT.setStatusSat(LedSatView.NARANJA);
                    }
                    break;
                case STATUS_CHANGED:
                    Log.i("onStatusChanged");
                    int status = msg.arg1;
                    String locationProvider = msg.obj.toString();
                    if (locationProvider.equals(LocationManager.GPS_PROVIDER)) {
                        // AVAILABLE leaves the satellite LED as it is; the next fix sets it from
                        // its accuracy.
                        switch (status) {
                            case LocationProvider.OUT_OF_SERVICE:
                                ledGPS.setStatusGps(LedGpsView.ROJO);
                                ledSAT.setStatusSat(LedSatView.GRIS);
                                break;
                            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                                ledGPS.setStatusGps(LedGpsView.NARANJA);
                                ledSAT.setStatusSat(LedSatView.NARANJA);
                                break;
                            case LocationProvider.AVAILABLE:
                                ledGPS.setStatusGps(LedGpsView.VERDE);
                                break;
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Nuestro Handler para actualizar el interfaz cuando se conecta o desconecta el taximetro PULSAR.
     */
    public Handler _pulsarTaximeterConnectionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            /** Al recibir este mensaje desde el thread, el taximetro se habra conectado o desconectado. */
            _pulsarTaximeterPd.dismiss();

            /** Obtenemos los datos pasados al handler. */
            Bundle data = msg.getData();
            _pulsarTaximeterEnabled = data.getBoolean("STATUS");

            // Without a loaded taxistaNew nothing else happens: no toast, no saved MAC and no
            // retry.
            if (ValoresEstaticos.taxistaNew != null) {
                if (_pulsarTaximeterEnabled) {
                    Toast.makeText(MainActivity.mContext, getString(R.string.connected_to_pulsar_taximeter), Toast.LENGTH_LONG).show();

                    /** guardamos la direccion mac del taximetro en las preferencias de la aplicacion. */
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.mContext);
                    SharedPreferences.Editor editor = preferences.edit();
                    // An empty default means no MAC has been saved yet; the MAC is written only
                    // here, after a successful connection, so a device that never connects is not
                    // remembered.
                    String savedTaximeterMac = preferences.getString("pulsar_taximeter_mac", "");

                    if (!savedTaximeterMac.equals("")) {
                        //if the tablet should connect to a different taximeter, the mac might change.
                        //if there's a previous mac, and it's different than the new one, we update the mac on the preferences.
                        if (!savedTaximeterMac.equals(_taximeterMac)) {
                            editor.putString("pulsar_taximeter_mac", _taximeterMac);
                            editor.commit();
                        }
                    } else {
                        //it's the first time it's paired (or deleted) and we store it.
                        editor.putString("pulsar_taximeter_mac", _taximeterMac);
                        editor.commit();
                    }

                    //now we send the taximeter the current configuration.
                    _pulsarTaximeterThread.enableTaximeter();
                    if (ValoresEstaticos.taxistaNew.getTaximeter() != null && ValoresEstaticos.taxistaNew.getTaximeter().equals("pulsar")) {
                        _pulsarTaximeterThread.configMeter(1, 1);
                    } else {
                        _pulsarTaximeterThread.configMeter(0, 1);
                    }
                } else {
                    Toast.makeText(MainActivity.mContext, getString(R.string.could_not_connect_pulsar_taximeter), Toast.LENGTH_LONG).show();
                    // On failure the device list opens again; its result arrives as
                    // REQUEST_CHOOSE_PULSAR_DEVICE and triggers another connectPulsarTaximeter
                    // with the chosen MAC.
                    startActivityForResult(new Intent(mContext, BTDeviceList.class), REQUEST_CHOOSE_PULSAR_DEVICE);
                }
            }
        }
    };

    /**
     * Método Handler para actualizar el interfaz cuando se conecta el OBD via BT.
     */
    @SuppressLint("HandlerLeak")
    public Handler _obdConnectionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _obdPd.dismiss();
            if (_obdThread.isConnected()) {
                Toast.makeText(MainActivity.mContext, getString(R.string.connected_to_obd), Toast.LENGTH_LONG).show();
                _obdEnabled = true;
            } else {
                Toast.makeText(MainActivity.mContext, getString(R.string.error_connecting_to_obd), Toast.LENGTH_SHORT).show();
                _obdEnabled = false;
            }
        }
    };
    /**
     * Handles button-state bytes sent by the Pulsar thread; when no Libre toggle is in the current
     * layout, findViewById returns null and the whole message is ignored, including
     * ESTADO_TAXISTA.
     */
    public Handler _pulsarTaximeterStateChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("\n+ A Pulsarrr Received message");
            Bundle data = msg.getData();
            byte state = data.getByte("STATUS");

            ToggleButton libre = findViewById(R.id.Libre);
            if (libre != null) {
                // 0x30 sets the driver free; every other byte sets busy, and 0x31 also opens
                // PulsarTaximeterActivity.
                if (state == 0x30) {
                    //Setting the flag as free.
                    ValoresEstaticos.ESTADO_TAXISTA = Tags.LIBRE;
                } else {
                    //either button 2 or 3 were pressed. Either way, we set the flag as busy.
                    ValoresEstaticos.ESTADO_TAXISTA = Tags.OCUPADO;
                    if (state == 0x31) {
                        //meter button 2 pressed. We 'press' the Pulsar button from the app, starting the taximeter.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra("pulsar_taximeter_started_trip", true);
                        intent.setClass(mContext, PulsarTaximeterActivity.class);
                        // Started for result so onActivityResult can reattach this handler and
                        // build the income report from the returned trip data.
                        startActivityForResult(intent, CALL_PULSAR_TAXIMETER);
                    }
                }
                // In fare-calculator mode the toggle is left as it is, although ESTADO_TAXISTA has
                // already changed above.
                if (!SessionManager.getInstance(mContext).getFareCalculatorConfiguration().equals(Tags.FARE_CALCULATOR_MODE)) {
                    libre.setChecked(ValoresEstaticos.ESTADO_TAXISTA == Tags.LIBRE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // Read before ThemeUtils applies the theme and kept in currentTheme for onResume; default
        // theme index is 1.
        currentTheme = preferences.getInt("key_theme", 1);
        // Must run before setContentView so the layout is inflated with the chosen theme.
        ThemeUtils.onActivityCreateSetTheme(MainActivity.this);

        setContentView(R.layout.main);

        Utility.setKeepScreen(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Clears the static OBD thread, so the check further down that a thread already exists is
        // false in this method.
        _obdThread = null;

        tokenUpdatePresenter = new TokenUpdatePresenter(this);
        SessionManager sessionManager = SessionManager.getInstance(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and removed in onDestroy, so passenger notices arrive for the whole life
        // of the activity, including while it is paused.
        localBroadcastManager.registerReceiver(avisoReceiver, new IntentFilter(PositionHelper.AVISO_PASAJERO));

        /** Customizamos la activity */
        actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_imageview, null);

        // to specifically link/add the img on the action bar
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(actionBarLayout);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // displayView sets atMainScreen back to true for nav_inicio unless a fare-calculation trip
        // is running.
        atMainScreen = false;
        displayView(R.id.nav_inicio);

        LayoutInflater inflater = LayoutInflater.from(this);
        header = inflater.inflate(R.layout.nav_header_main, null);
        navigationView.addHeaderView(header);

        // The return value is ignored here; when Play Services are missing this may show a
        // resolution dialog or finish the activity, and onResume checks again before fetching the
        // push token.
        checkPlayServices();

        mConnectionListener = new DataConnectionStateListener();
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Assigned before the ProgressDialogs below, which are built with mContext, so this line
        // must stay above them.
        mContext = this;

        ledGPS = findViewById(R.id.l_gps);
        ledSRV = findViewById(R.id.l_srv);
        ledSAT = findViewById(R.id.l_sat);
        ledES = findViewById(R.id.l_es);

        extras = getIntent().getExtras();

        if (extras != null) {
            // A missing key reads as false, so the top-up item is hidden whenever extras exist
            // without the flag; with no extras its menu visibility is left unchanged.
            final boolean recharge = extras.getBoolean("service_recharge_enabled");
            if (!recharge) {
                if (navigationView.getMenu().findItem(R.id.nav_topping) != null)
                    navigationView.getMenu().findItem(R.id.nav_topping).setVisible(false);
            }
        }

        MenuItem taxi = navigationView.getMenu().findItem(R.id.nav_taximetro);
        MenuItem obd = navigationView.getMenu().findItem(R.id.nav_obd);

        if (taxi != null) {
            String currentTax = SessionManager.getInstance(this).getTaximeter();
            boolean showTax = SessionManager.getInstance(this).getHideTaximeter();

            // Both items show only for taximeter "software" or "obd", and the taximeter item is
            // hidden again when getHideTaximeter is true; for example "pulsar" hides both, while
            // "software" with the hide flag shows only OBD.
            if (!currentTax.equals("software") && !currentTax.equals("obd")) {
                taxi.setVisible(false);
                obd.setVisible(false);
            } else {
                if (!showTax) {
                    taxi.setVisible(true);
                } else {
                    taxi.setVisible(false);
                }
                obd.setVisible(true);
            }
        }

        boolean mapIsActive = SessionManager.getInstance(getApplicationContext()).getShowMap();
        navigationView.getMenu().findItem(R.id.nav_mapa).setVisible(mapIsActive);
        navigationView.getMenu().findItem(R.id.nav_history).setVisible(!SessionManager.getInstance(getApplicationContext()).getHideServiceList());
        navigationView.getMenu().findItem(R.id.nav_prepaid).setVisible(!SessionManager.getInstance(getApplicationContext()).getHidePrepaid());

        MenuItem help = navigationView.getMenu().findItem(R.id.nav_help);
        // The help item shows only when a help URL is stored; displayView opens that URL in a
        // browser.
        if (!SessionManager.getInstance(getApplicationContext()).getHelp().equals(""))
            help.setVisible(true);
        else
            help.setVisible(false);

        // Fixed text shown in the drawer header; it is not read from the package.
        String currentVersion = "1.7.5";

        TextView menuversion = header.findViewById(R.id.textVersion);
        menuversion.setText(currentVersion);
        txt_profile = header.findViewById(R.id.txt_profile);
        if (extras != null) {
            txt_profile.setText(extras.getString("nombre"));
            user_image = header.findViewById(R.id.user_image);
            String url = extras.getString("avatar");
            if (url != null) {
                if (!url.isEmpty()) {
                    // DownloadImageTask runs asynchronously, so the catch only covers errors
                    // thrown while starting it; a failed download later leaves the view visible.
                    try {
                        new DownloadImageTask(user_image).execute(url);
                        user_image.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        user_image.setVisibility(View.GONE);
                    }

                }
            }
        }

        // Credentials come from intent extras first, then the saved file, then ValoresEstaticos;
        // with none, CVersion is opened and finish() is called, but the rest of onCreate still
        // runs with login and pass null.
        if (extras == null) {
            GuardadoCredenciales credencialesGuardadas = new GuardadoCredenciales(getApplicationContext());

            if (credencialesGuardadas.hayDatosGuardados()) {
                String[] datosAValidar = credencialesGuardadas.getDatos();
                login = datosAValidar[0];
                pass = datosAValidar[1];
            } else {
                if (ValoresEstaticos.licencia != null && ValoresEstaticos.pin != null) {
                    login = ValoresEstaticos.licencia;
                    pass = ValoresEstaticos.pin;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(this, CVersion.class);
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            login = extras.getString("licencia");
            pass = extras.getString("pin");
        }
        isGPSEnabled(mContext);

        // Starts the first address search after the configured rate in minutes, for example rate 2
        // gives 2 × 60000 = 120000 ms; if the driver is busy or in service at that moment, no
        // search chain starts.
        if (ValoresEstaticos.taxistaNew != null && ValoresEstaticos.taxistaNew.getServices() != null && ValoresEstaticos.taxistaNew.getServices().getEnabled()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    double latitude = TaxiLocation.getTaxiLocation().getLatitude();
                    double longitude = TaxiLocation.getTaxiLocation().getLongitude();
                    if (ValoresEstaticos.ESTADO_TAXISTA == Tags.LIBRE && (!ValoresEstaticos.IN_SERVICE)) {
                        searchAdress(randomizeCoordinate(latitude), randomizeCoordinate(longitude));
                    }
                }
            }, ValoresEstaticos.taxistaNew.getServices().getRate() * 60000);
        }

        /** Leemos la direccion mac del taximetro guardada en las preferencias. */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string means no taximeter has been paired; onTokenUpdateeSuccess uses this to
        // choose between the device list and a direct connection.
        _taximeterMac = prefs.getString("pulsar_taximeter_mac", "");

        _pulsarTaximeterThread = null;

        _pulsarTaximeterEnabled = false;
        _pulsarTaximeterPd = new ProgressDialog(MainActivity.mContext);
        _pulsarTaximeterPd.setMessage(getString(R.string.connecting_pulsar_taximeter));

        _obdMac = prefs.getString("key_obd_mac", "");

        // OBD connects at start only with a saved MAC and an existing, enabled Bluetooth adapter;
        // the first branch only keeps _obdEnabled true when a thread is still present.
        if (_obdMac == null || _obdMac.equals("") || _obdThread != null) {
            if (_obdEnabled && _obdThread != null) {
                _obdEnabled = true;
            } else {
                _obdEnabled = false;
            }
        } else if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // With Bluetooth off, the push token's answer asks to turn it on and connects then.
            connectOBD();
        }

        // Created after connectOBD may already have run, which is why connectOBD tests _obdPd for
        // null; the connection handler runs later on the main thread, after this assignment.
        _obdPd = new ProgressDialog(MainActivity.mContext);
        _obdPd.setMessage(getString(R.string.connecting_obd));

        // Shown while the session's review flag is set; setPolicy clears the flag after the server
        // accepts.
        if (sessionManager.isAlertReview()) {
            showPrivacyDialog();
        }
        // Registered for data-connection changes for the life of the activity; onDestroy stops it
        // with LISTEN_NONE.
        mTelephonyManager.listen(mConnectionListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    /**
     * Entry of the permission chain run on every onResume: vendor permission check, then overlay
     * permission on Android Q and above, then battery settings, battery optimization and finally
     * notification policy. Flags stored in SessionManager skip steps already answered.
     */
    private void checkPermissionNeccesary() {
        boolean killerDeviceAlert = SessionManager.getInstance(this).getXiaomiPermission();
        if (!killerDeviceAlert) {
            alertWindowsDisableXiaomi();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean defaultPermission = Settings.canDrawOverlays(this);
                if (!defaultPermission) {
                    alertWindowsDisable();
                } else {
                    verifyBatteryPerfomance();
                }
            } else {
                verifyBatteryPerfomance();
            }
        }
    }

    /**
     * Reverse-geocodes a jittered position and, if the driver is still free, opens
     * Delayed_Servicio with the street. Callers already jitter the coordinates and this method
     * jitters them again, so each axis moves by up to 0.01 degrees in total.
     */
    private void searchAdress(double latitude, double longitude) {
        Call<StringAddress> stringAddressCall = ServiceFactory.getInstance().getApiService().getAdressFromLocation(randomizeCoordinate(latitude), randomizeCoordinate(longitude), "es");
        stringAddressCall.enqueue(new Callback<StringAddress>() {
            @Override
            public void onResponse(Call<StringAddress> call, Response<StringAddress> response) {
                if (response.code() == 200) {
                    StringAddress stringAddress = response.body();

                    String address = stringAddress.getAdress();
                    // Driver state and isActive are checked again when the response arrives,
                    // because it may come after the driver took a service.
                    if (address != null && !address.equals("") && (ValoresEstaticos.ESTADO_TAXISTA == Tags.LIBRE && (!ValoresEstaticos.IN_SERVICE)) && isActive) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra("calle", address);
                        intent.setClass(MainActivity.mContext, Delayed_Servicio.class);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<StringAddress> call, Throwable t) {

            }
        });
        // Rescheduling does not wait for the response and does not check driver state; only
        // onResponse does, so requests keep going while isActive is true.
        if (isActive) {
            Random random = new Random();
            int min = 50000;
            int max = 70000;
            int range = max - min;
            // nextInt(20000) + 50000 gives 50000 to 69999, multiplied by the rate; with rate 1 the
            // next search runs 50 to 70 seconds later.
            int result = random.nextInt(range) + min;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    double latitude = TaxiLocation.getTaxiLocation().getLatitude();
                    double longitude = TaxiLocation.getTaxiLocation().getLongitude();
                    searchAdress(randomizeCoordinate(latitude), randomizeCoordinate(longitude));
                }
            }, ValoresEstaticos.taxistaNew.getServices().getRate() * result);
        }
    }

    private void initPositionService() {
        Intent intent = new Intent(this, PositionTaxiService.class);
        // saving login
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Login and pin are stored in default preferences before the service starts, with each
        // value applied in its own edit.
        prefs.edit().putString("telefono", login).apply();
        prefs.edit().putString("pin", pass).apply();
        // Android O and above require startForegroundService for a service started while the app
        // may be in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (this.atMainScreen) {
                moveTaskToBack(true);
            } else {
                this.atMainScreen = false;
                displayView(R.id.nav_inicio);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        displayView(item.getItemId());
        return true;
    }

    public void displayView(int viewId) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem taxi = navigationView.getMenu().findItem(R.id.nav_taximetro);
        // While a fare-calculation trip runs, every menu choice is blocked; only a return home is
        // allowed, and only when not already there.
        if (!ValoresEstaticos.IN_TARIFICATOR) {
            if (viewId == R.id.nav_inicio) {
                atMainScreen = true;
                showMainScreen();
            } else if (viewId == R.id.nav_mapa) {
                showMapaScreen();
            } else if (viewId == R.id.nav_prepaid) {
                startActivity(new Intent(this, PrepaidBalanceActivity.class));
            } else if (viewId == R.id.nav_preferencias) {
                showPreferencesScreen();
            } else if (viewId == R.id.nav_taximetro) {
                showTaximetroScreen();
            } else if (viewId == R.id.nav_exit) {
                showExitDialog();
            } else if (viewId == R.id.nav_topping) {
                showToppingScreen();
            } else if (viewId == R.id.nav_obd) {
                showObdScreen();
            } else if (viewId == R.id.nav_history) {
                startActivity(new Intent(this, ServiceHistoryActivity.class).putExtra("login", login).putExtra("pass", pass));
            } else if (viewId == R.id.navit_incidencia) {
                showIncidenciaScreen();
            } else if (viewId == R.id.nav_help) {
                String url = SessionManager.getInstance(getApplicationContext()).getHelp();
                Utility.openBrowser(this, url, false);
            } else {
                atMainScreen = true;
                showMainScreen();
            }
        } else {
            if (viewId == R.id.nav_inicio && !atMainScreen) {
                atMainScreen = true;
                showMainScreen();
            }

            // The warning appears whenever configurationChanged is false, including after a
            // successful return home.
            if (!configurationChanged) {
                new AlertDialog.Builder(this)
                        .setTitle("Debe finalizar el servicio")
                        .setPositiveButton("OK", null)
                        .show();
                configurationChanged = false;
            }
        }

        // The drawer is closed after every selection, including the blocked ones.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    private void showIncidenciaScreen() {
        Intent intent = new Intent(this, ReportActivity.class);
        startActivity(intent);
    }

    public boolean isConfigurationChanged() {
        return configurationChanged;
    }

    /**
     * Keeps the fragment in mainFragment so ReceiverSchedule can update its badge; a commit that
     * throws, for example after state was saved, is logged instead of crashing.
     */
    private void showMainScreen() {
        try {
            this.mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_main, mainFragment).commit();
        } catch (Throwable e) {
            Log.e("MainActivity", e.getMessage());
        }
    }

    private void showMapaScreen() {
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new MapaFenrolixFragment()).commit();
        } catch (Throwable e) {
            Log.e("MainActivity", e.getMessage());
        }
    }

    private void showPreferencesScreen() {
        Intent intent = new Intent(this, Preferences.class);
        startActivity(intent);
    }

    private void showToppingScreen() {
        String license = SessionManager.getInstance(this).getLicense();
        // The token is the MD5 hash of the license joined to a fixed suffix, sent with the license
        // as query parameters and opened in a browser.
        String url = "http://portal.example/taxis/service_recharge" + "?license=" + license + "&token=" + Utility.getHashMD5(license + "_SALT_PLACEHOLDER");

        Utility.openBrowser(this, url, false);
    }

    private void showTaximetroScreen() {
        Intent taximetro_from_menu = new Intent(this, TaximetroActivity.class);
        taximetro_from_menu.putExtra("taximetro_from_menu", true);
        startActivityForResult(taximetro_from_menu, CALL_TAXIMETRO);
        // Marks that the taximeter was opened from the menu; its result returns as CALL_TAXIMETRO.
        ApplicationClass.taximeterFromNormalFlow = true;
    }

    private void showObdScreen() {
        Intent intent = new Intent(this, OBDActivity.class);
        startActivityForResult(intent, CALL_OBD);
    }

    /**
     * Confirmation for leaving: Yes stops PositionTaxiService, clears the login flag, deletes
     * saved credentials unless remember is checked, marks exit, disables the Pulsar meter when it
     * is the driver's taximeter and finishes; onDestroy then releases the rest.
     */
    private void showExitDialog() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.title_warning)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.ask_exit)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        calcelPostionService();
                        ApplicationClass.isLoggedIn = false;
                        final SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());

                        if(!sessionManager.isRememberCredentialsChecked()) {
                            new GuardadoCredenciales(getApplicationContext()).borrarArchivos();
                        }
                        sessionManager.setExit(true);

                        //disable the Pulsar taximeter.
                        if (_pulsarTaximeterThread != null) {
                            if (ValoresEstaticos.taxistaNew != null && ValoresEstaticos.taxistaNew.getTaximeter() != null && ValoresEstaticos.taxistaNew.getTaximeter().equals("pulsar")) {
                                _pulsarTaximeterThread.disableTaximeter();
                            }
                        }

                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
                    /* User clicked cancel. Do nothing */
                }).create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
        String token = sessionManager.getToken();
        if (!token.equals("")) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initPositionService();
                // Asks for GPS updates every 500 ms with no minimum distance; the callbacks feed
                // handlerLocation and stop in onDestroy.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
            } else {
                Utility.longToast(this, R.string.permission_location);
            }
        }
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed inside a catch-all so that super.onPause is still reached if
        // dismissing throws.
        try {
            if (dialogLocation != null) {
                if (dialogLocation.isShowing()) {
                    dialogLocation.dismiss();
                }
            }
        } catch (Throwable e) {
            Log.e("MainActivity", e.getMessage());
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        final SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
        // With no session token, LoginActivity replaces this task and the activity finishes;
        // checkPermissionNeccesary below still runs in that case.
        if (sessionManager.getToken().equals("")) {
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A theme changed in preferences since creation restarts the activity through
            // ThemeUtils with the current extras.
            if (currentTheme != preferences.getInt("key_theme", 1)) {
                Bundle b = getIntent().getExtras();
                ThemeUtils.changeToTheme(this, preferences.getInt("key_theme", 1), b);
            }

            // A mocked location shows a warning whose only button finishes the activity.
            if (MockLocationDetector.isMocking(mContext)) {
                AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).create();
                dialog.setTitle(R.string.title_warning);
                dialog.setMessage(mContext.getText(R.string.spoofing_warning));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.Salir), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
                dialog.show();
            }

            // Resets the LEDs from connectivity and provider state each time the screen returns.
            initLeds();
            if (checkPlayServices()) {
                System.out.println("++ TOKEN checkPlayServices 1");
                // The FCM token is sent with the session token; a successful answer reaches
                // onTokenUpdateeSuccess, which starts the Bluetooth connections, so device links
                // begin only after Play Services pass.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // Get new FCM registration token
                            tokenUpdatePresenter.tokenUpdate(sessionManager.getToken(), task.getResult());
                        });

            }

            if (MainActivity._pulsarTaximeterThread != null) {
                // Points the running Pulsar thread's button events back at this instance's handler
                // when the screen returns.
                MainActivity._pulsarTaximeterThread.setStateChangeHandler(_pulsarTaximeterStateChangeHandler);
            }
            // isRegister keeps registration to once per instance; the receivers are not exported,
            // so only broadcasts from this app reach them.
            if (!isRegister) {
                receiverLedsConfiguration = new ReceiverLedsConfiguration();
                receiverSchedule = new ReceiverSchedule();
                registerReceiver(receiverLedsConfiguration, new IntentFilter("configuration_led"), Context.RECEIVER_NOT_EXPORTED);
                receiverErrorConexion = new ReceiverErrorConexion();
                registerReceiver(receiverErrorConexion, new IntentFilter("error_conexion"), Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(receiverErrorConexion, new IntentFilter("error_location"), Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(receiverSchedule, new IntentFilter("SCHEDULE_SERVICES"), Context.RECEIVER_NOT_EXPORTED);
                isRegister = true;
            }
        }
        checkPermissionNeccesary();
    }


    /**
     * Asks for an exemption from battery optimization through the system dialog; only when the
     * exemption already exists does the chain move on to the notification check.
     */
    private void checkBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = mContext.getPackageName();
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
            if (!isIgnoringOptimizations) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_BATTERY_WHITE_LIST);
                }
            } else {
                checkNotificationManagerPermission();
            }
        }
    }

    private void checkNotificationManagerPermission() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean granted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Access counts as granted when the interruption filter is ALL, that is with Do Not
            // Disturb off.
            granted = notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL;
        } else {
            granted = false;
        }

        // The dialog shows only when Do Not Disturb is on and policy access is missing; with
        // access already granted nothing is asked.
        if (!granted && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !notificationManager.isNotificationPolicyAccessGranted())) {

            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.ask_notifications_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.ask_notifications_sound)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked cancel. Do nothing */
                        }
                    }).create().show();
        }
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        removeLocationUpdates();
        disableTaximeter();
        if (_obdThread != null) {
            // The link is disconnected before the thread is interrupted.
            _obdThread.disconnect();
            _obdThread.interrupt();
        }
        // receiverSchedule is not tested, but onResume creates and registers it together with the
        // other two.
        if (receiverLedsConfiguration != null && receiverErrorConexion != null && isRegister) {
            unregisterReceiver(receiverLedsConfiguration);
            unregisterReceiver(receiverErrorConexion);
            unregisterReceiver(receiverSchedule);
            isRegister = false;
        }
        mTelephonyManager.listen(mConnectionListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(avisoReceiver);
        }
    }

    private void removeLocationUpdates() {
        // Removes updates only when the GPS provider exists, which is the provider onStart
        // registered.
        if (mLocationManager != null && mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            mLocationManager.removeUpdates(this);
        }
    }

    private void calcelPostionService() {
        Intent positionService = new Intent(this, PositionTaxiService.class);
        stopService(positionService);
    }

    /**
     * With a Pulsar thread, a "pulsar" driver gets the meter disabled, while any other driver gets
     * the saved MAC cleared; with the MAC empty, onTokenUpdateeSuccess no longer connects a
     * non-pulsar driver to a Pulsar meter.
     */
    private void disableTaximeter() {
        if (MainActivity._pulsarTaximeterThread != null) {
            if (ValoresEstaticos.taxistaNew != null && ValoresEstaticos.taxistaNew.getTaximeter() != null && ValoresEstaticos.taxistaNew.getTaximeter().equals("pulsar")) {
                MainActivity._pulsarTaximeterThread.disableTaximeter();
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pulsar_taximeter_mac", "");
                editor.apply();
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        Message message = new Message();
        message.what = LOCATION_CHANGED;
        message.obj = location;
        handlerLocation.sendMessage(message);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Message message = new Message();
        message.what = PROVIDER_DISABLED;
        message.obj = provider;
        handlerLocation.sendMessage(message);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Message message = new Message();
        message.what = PROVIDER_ENABLED;
        message.obj = provider;
        handlerLocation.sendMessage(message);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Message message = new Message();
        message.what = STATUS_CHANGED;
        message.arg1 = status;
        message.obj = provider;
        handlerLocation.sendMessage(message);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * ES starts grey and SAT orange until a fix with known accuracy arrives; SRV follows network
     * connectivity and GPS follows whether the provider is enabled.
     */
    private void initLeds() {
        ledES.setStatusEs(LedEsView.GRIS);
        ledSAT.setStatusSat(LedSatView.NARANJA);

        if (Connector.isConnected(this))
            ledSRV.setStatusSrv(LedSrvView.VERDE);
        else {
            ledSRV.setStatusSrv(LedSrvView.ROJO);
        }

        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ledGPS.setStatusGps(LedGpsView.VERDE);
        } else {
            ledGPS.setStatusGps(LedGpsView.ROJO);
        }
    }


    private AlertDialog dialogLocation;

    /**
     * Offers to open the system location settings; No only closes the dialog.
     */
    private void avisoGPSDesactivado() {
        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.ask_gps).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.ask_gps_act).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked cancel. Do nothing */
            }
        }).create().show();
    }

    /**
     * Yes opens the overlay permission screen and ends the chain for now, while No continues with
     * the battery step; the next onResume enters the chain again.
     */
    private void alertWindowsDisable() {
        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).
                setTitle(R.string.message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.message_can_draw_overlays))
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        boolean canDraw = Settings.canDrawOverlays(this);
                        if (!canDraw) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    verifyBatteryPerfomance();
                })
                .create().show();
    }

    private void alertWindowsDisableXiaomi() {
        try {
            // Reads a vendor system property through the hidden SystemProperties class by
            // reflection; any failure lands in the catch below, which takes the same path as a
            // non-matching device.
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            boolean isMIUI = Utility.checkVersionIsMIUI((String) get.invoke(c, "ro.miui.ui.version.name"));
            if (isMIUI) {
                new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).
                        setTitle(R.string.message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.message_can_draw_overlays_xiaomi))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // The flag is stored only on Yes, so choosing No asks again on the
                            // next resume.
                            SessionManager sessionManager = SessionManager.getInstance(this);
                            sessionManager.setXiaomiPermission(true);
                            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                            intent.putExtra("extra_pkgname", getPackageName());
                            startActivity(intent);
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                boolean canDraw = Settings.canDrawOverlays(this);
                                if (!canDraw) {
                                    alertWindowsDisable();
                                } else {
                                    verifyBatteryPerfomance();
                                }
                            } else {
                                verifyBatteryPerfomance();
                            }
                        })
                        .create().show();
            } else {
                // Non-matching devices store the flag at once and go straight to the overlay and
                // battery steps.
                SessionManager sessionManager = SessionManager.getInstance(this);
                sessionManager.setXiaomiPermission(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    boolean canDraw = Settings.canDrawOverlays(this);
                    if (!canDraw) {
                        alertWindowsDisable();
                    } else {
                        verifyBatteryPerfomance();
                    }
                } else {
                    verifyBatteryPerfomance();
                }
            }
        } catch (Throwable e) {
            SessionManager sessionManager = SessionManager.getInstance(this);
            sessionManager.setXiaomiPermission(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean canDraw = Settings.canDrawOverlays(this);
                if (!canDraw) {
                    alertWindowsDisable();
                } else {
                    verifyBatteryPerfomance();
                }
            } else {
                verifyBatteryPerfomance();
            }
            Log.i("MainActivity", "no xiaomi detect");
        }
    }

    private void verifyBatteryPerfomance() {
        // Below Android M the chain ends here without any battery or notification step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean killerDeviceAlertPerfomance = SessionManager.getInstance(this).getBatteryPerfomance();
            if (!killerDeviceAlertPerfomance) {
                try {
                    // For one manufacturer the flag is stored and the system optimization request
                    // follows directly; other devices get the library's power-saving screen when
                    // it reports one.
                    if (DevicesManager.getDevice().getDeviceManufacturer() == Manufacturer.SAMSUNG) {
                        SessionManager.getInstance(this).setBatteryPerfomance(true);
                        checkBatteryOptimization();
                    } else {
                        if (KillerManager.isActionAvailable(this, KillerManager.Actions.ACTION_POWERSAVING)) {
                            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).
                                    setTitle(R.string.message)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.app_name) + " " + getString(R.string.message_permission_battery_perfomance))
                                    .setCancelable(true)
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                        SessionManager.getInstance(this).setBatteryPerfomance(true);
                                        KillerManager.doActionPowerSaving(this);
                                    })
                                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                                        checkBatteryOptimization();
                                    })
                                    .create().show();
                        } else {
                            SessionManager.getInstance(this).setBatteryPerfomance(true);
                            checkBatteryOptimization();
                        }
                    }
                } catch (Throwable e) {
                    // Any library failure is treated as having no power-saving screen.
                    SessionManager.getInstance(this).setBatteryPerfomance(true);
                    checkBatteryOptimization();
                    Log.i("MainActivity", "no perfomance battery detect");
                }
            } else {
                checkBatteryOptimization();
            }
        }
    }

    public boolean isGPSEnabled(Context mContext) {
        // Reads from the context passed in rather than the activity's own location manager.
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A resolvable error shows the Play Services dialog with request code 9000, and any other
        // error finishes the activity; both return false.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Conexion con el taximetro Pulsar.
     */
    private void connectPulsarTaximeter() {
        System.out.println("\n * connectPulsarTaximeter");

        // The progress dialog stays open until the connection handler receives the thread's
        // result.
        _pulsarTaximeterPd.show();
        // Only one thread is created per activity run; later calls only start a new BTConnectTask
        // with the current MAC.
        if (_pulsarTaximeterThread == null) {
            /** Se crea el thread (y los handler) Pulsar Taximeter. */
            _pulsarTaximeterThread = new PulsarTaximeterThread(_pulsarTaximeterConnectionHandler);
            _pulsarTaximeterThread.setStateChangeHandler(_pulsarTaximeterStateChangeHandler);
            _pulsarTaximeterThread.start();
        }
        /** Se ejecuta el AsyncTask para la conexion BT con el taximetro. */
        new BTConnectTask().execute(_taximeterMac);
    }

    /**
     * Conexion con el OBD.
     *
     * @see #connectPulsarTaximeter()
     */
    private void connectOBD() {
        // connectOBD may run from onCreate before _obdPd exists, so the dialog is optional here.
        if (_obdPd != null) {
            _obdPd.show();
        }
        if (_obdThread == null) {
            // The thread reports connection results to _obdConnectionHandler; BTOBDConnectTask
            // then connects it to the saved MAC.
            _obdThread = new ThreadOBD();
            _obdThread.setHandlerConnected(_obdConnectionHandler);
            _obdThread.start();
        }
        Toast.makeText(mContext, getString(R.string.loading_obd_data), Toast.LENGTH_SHORT).show();
        new BTOBDConnectTask().execute(_obdMac);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT: {
                /** The request code comes from BluetoothAdapter.ACTION_REQUEST_ENABLE, with the user's choice to start BT or not. */
                if (ValoresEstaticos.taxistaNew != null && ValoresEstaticos.taxistaNew.getTaximeter() != null && ValoresEstaticos.taxistaNew.getTaximeter().equals("pulsar")) {
                    if (resultCode == RESULT_OK) {
                        /** The user decided to enable Bluetooth. */
                        /** We can proceed to connect to a valid MAC. */
                        Intent bluetooth_device_list = new Intent(mContext, BTDeviceList.class);
                        startActivityForResult(bluetooth_device_list, REQUEST_CHOOSE_PULSAR_DEVICE);
                    }
                } else if (resultCode == RESULT_OK && _obdMac != null && !_obdMac.equals("") && _obdThread == null) {
                    connectOBD();
                }
                break;
            }
            case REQUEST_CHOOSE_PULSAR_DEVICE: {
                /** Once we got the device selected from the BTDeviceList. */
                if (data != null) {
                    Bundle extras = data.getExtras();
                    // The chosen MAC is only kept in memory here; it is saved to preferences after
                    // the connection succeeds.
                    String address = extras.getString("MAC");
                    _taximeterMac = address;
                    connectPulsarTaximeter();
                }
                break;
            }
            case CALL_PULSAR_TAXIMETER: {
                if (MainActivity._pulsarTaximeterThread != null) {
                    MainActivity._pulsarTaximeterThread.setStateChangeHandler(_pulsarTaximeterStateChangeHandler);
                }

                if (data != null) {
                    /** Cuando retornemos de la actividad especifica del Pulsar Taximeter. */
                    /** Revisamos si retorna con informacion de los datos del trip. */
                    Service service = new Service();
                    // Builds a Service with an empty id that only carries amounts and coordinates
                    // for the income report.
                    service.setId("");
                    NumericAmounts amounts = new NumericAmounts();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Bundle extras = data.getExtras();
                    TripData tripData = extras.getParcelable("pulsar_taximeter_trip_data");

                    // Without trip data the amounts stay unset on the service.
                    if (tripData != null) {
                        amounts.setNumericAmount((float) tripData.getFare());
                        amounts.setNumericGateway((float) tripData.getTotalTax());
                        amounts.setNumericOtherAmount((float) tripData.getExtras());

                        service.updateNumericAmounts(amounts);
                    }

                    Direccion dir = new Direccion();
                    try {
                        // Bundle.getDouble returns 0.0 for a missing key, so an absent origin
                        // gives coordinates 0,0 rather than an exception.
                        double origen_lat = extras.getDouble("orig_lat");
                        double origen_lng = extras.getDouble("orig_lng");

                        dir.setLatitud(origen_lat);
                        dir.setLongitud(origen_lng);

                        service.setDireccion(dir);
                    } catch (Exception e) {

                    }

                    try {
                        // Coordinates are stored as text by concatenation, for example 40.4168
                        // becomes "40.4168", and a missing key becomes "0.0".
                        service.setDestinationLatitude(extras.getDouble("destination_latitude") + "");
                        service.setDestinationLongitude(extras.getDouble("destination_longitude") + "");
                    } catch (Exception e) {

                    }

                    intent.putExtra("estadistica", service);
                    intent.putExtra("taximetro", "pulsar");
                    intent.putExtra("allow_skip_amounts", false);
                    intent.setClass(mContext, InformeIngresos.class);
                    startActivity(intent);
                }
                break;
            }
            case CALL_TAXIMETRO: {
                /** Cuando retornemos de la actividad del taximetro por soft. */
                /** Revisamos si retorna con informacion de los datos del trip. */
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Service service = new Service();
                        service.setId("");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(mContext, InformeIngresos.class);
                        NumericAmounts amounts = new NumericAmounts();
                        amounts.setNumericAmount((float) extras.getDouble("total_without_extras"));
                        amounts.setNumericGateway((float) extras.getDouble("supplement"));
                        // Other amount is the sum of three extras, each cast to float first; 1.5,
                        // 2.0 and 0.5 give 4.0.
                        amounts.setNumericOtherAmount((float) extras.getDouble("extras") + (float) extras.getDouble("holiday_extra") + (float) extras.getDouble("door_to_door_extra"));
                        service.updateNumericAmounts(amounts);
                        try {
                            Direccion dir = new Direccion();
                            double origen_lat = extras.getDouble("orig_lat");
                            double origen_lng = extras.getDouble("orig_lng");

                            dir.setLatitud(origen_lat);
                            dir.setLongitud(origen_lng);

                            service.setDireccion(dir);
                        } catch (Exception e) {

                        }

                        try {
                            service.setDestinationLatitude(extras.getDouble("destination_latitude") + "");
                            service.setDestinationLongitude(extras.getDouble("destination_longitude") + "");
                        } catch (Exception e) {

                        }

                        intent.putExtra("estadistica", service);
                        intent.putExtra("taximetro", "software");
                        intent.putExtra("allow_skip_amounts", false);
                        intent.setClass(mContext, InformeIngresos.class);
                        startActivity(intent);
                    }
                }
                break;
            }
            case CALL_OBD: {
                // Only sets the flag when the thread reports a connection; a lost connection is
                // not cleared here.
                if (_obdThread != null) {
                    if (_obdThread.isConnected()) {
                        _obdEnabled = true;
                    }
                }
                break;
            }
            case MapaTarificadorFragment.REQUEST_FINDER: {
                Fragment frag = getSupportFragmentManager()
                        .findFragmentById(R.id.content_main);
                if (frag != null) {
                    MapaTarificadorFragment mapaTarificadorFragment = (MapaTarificadorFragment) frag;
                    // The static flag is set before forwarding, so the fragment sees it while
                    // handling the finder's result.
                    MapaTarificadorFragment.changeDestinationFromFinder = true;
                    frag.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
        }
    }

    /**
     * Math.random() is in [0, 1), so the offset is in [-0.005, 0.005) degrees; 40.0 with a random
     * value of 0.8 becomes 40.003.
     */
    public static double randomizeCoordinate(double d) {
        return d + (Math.random() - 0.5) / 100;
    }

    @Override
    public void onTokenUpdateeSuccess(NotificationResponse data) {
        // Acts only on code "1"; onTokenUpdateError ignores failures, so no device connection
        // starts then.
        if (data.getCode().equals("1")) {
            if (ValoresEstaticos.taxistaNew != null) {
                if (MainActivity._pulsarTaximeterThread == null) {
                    // Connects a Pulsar meter when the driver's taximeter is "pulsar", or when it
                    // is another type but a MAC is saved, and in both cases only if Pulsar is not
                    // hidden; for example "software" with a saved MAC also connects.
                    if ((ValoresEstaticos.taxistaNew.getTaximeter() != null && ValoresEstaticos.taxistaNew.getTaximeter().equals("pulsar") && (!SessionManager.getInstance(this).getHidePulsar())) || (!"pulsar".equals(ValoresEstaticos.taxistaNew.getTaximeter())) && ((_taximeterMac != null && _taximeterMac.length() > 0) && (!SessionManager.getInstance(this).getHidePulsar()))) {
                        /**Hacemos las comprobaciones de conexion con al taximetro Pulsar. */
                        BluetoothAdapter _btAdapter = BluetoothAdapter.getDefaultAdapter();

                        if (_btAdapter != null) {
                            if (_btAdapter.isEnabled()) {
                                // An empty MAC is only possible here for a "pulsar" driver, and it
                                // sends them to the device list.
                                if (_taximeterMac == null || _taximeterMac.length() == 0) {
                                    /** Si aun no tenemos el taximetro registrado, o el ordenador esta siendo conectado a un taximetro distinto, seleccionamos un mac. */
                                    Intent bluetooth_device_list = new Intent(mContext, BTDeviceList.class);
                                    startActivityForResult(bluetooth_device_list, REQUEST_CHOOSE_PULSAR_DEVICE);
                                } else {
                                    /** Tenemos una direccion mac. Procedemos a conectar con el taximetro. */
                                    connectPulsarTaximeter();
                                }
                            } else {
                                /** El modulo BT esta desactivado. Solicitamos permiso para activar el BT. */
                                Intent enable_bt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // The user's answer returns as REQUEST_ENABLE_BT, which then
                                // continues with the device list or the OBD link.
                                startActivityForResult(enable_bt, REQUEST_ENABLE_BT);
                            }
                        }
                    }
                }
                // The OBD check runs independently of the Pulsar branch above.
                if (ValoresEstaticos.taxistaNew.getTaximeter() != null && (ValoresEstaticos.taxistaNew.getTaximeter().equals("software") || ValoresEstaticos.taxistaNew.getTaximeter().equals("obd"))) {
                    /** Comprobamos si hay conexion con el OBD antes de ejecutar la aplicacion si el OBD esta configurado. */
                    if (_obdMac != null && !_obdMac.equals("") && _obdThread == null) {
                        /**Hacemos las comprobaciones de conexion con el OBD. */
                        BluetoothAdapter _btAdapter = BluetoothAdapter.getDefaultAdapter();
                        // With no adapter at all, neither branch runs and OBD is not attempted.
                        if (_btAdapter != null && !_btAdapter.isEnabled()) {
                            /** Solicitamos permiso para activar el BT. */
                            Intent enable_bt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enable_bt, REQUEST_ENABLE_BT);
                        } else if (_btAdapter != null) {
                            //Start OBD Connection.
                            connectOBD();
                        }
                    }
                }
            }
        }
    }

    public void showPrivacyDialog() {
        // The privacy URL gets the device language as a locale parameter, for example
        // "?locale=es".
        String term = mContext.getString(R.string.url_privacy).concat("?locale=").concat(Locale.getDefault().getLanguage());
        Spanned message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            message = Html.fromHtml(term, Html.FROM_HTML_MODE_LEGACY);
        else
            message = Html.fromHtml(term);

        final TextView textView = new TextView(mContext);
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setPadding(16, 16, 8, 8);
        textView.setTextSize(18f);
        // Joining the Spanned with + keeps only its text, so Linkify adds the web links again.
        SpannableString s = new SpannableString(getString(R.string.alert_politic) + " " + message);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        textView.setText(s);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The dialog cannot be cancelled; the builder's button closes it on click, and setPolicy
        // records the acceptance in the background.
        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.title_alert_privacy)
                .setIcon(R.drawable.ic_warning_red_500_24dp)
                .setView(textView)
                .setCancelable(false)
                .setPositiveButton(R.string.button_alert_privacy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setPolicy(dialog);
                    }
                }).create().show();
    }

    /**
     * Sends the acceptance; only a 200 response clears the review flag in SessionManager, while
     * errors and failures show a connection toast.
     */
    private void setPolicy(final DialogInterface dialog) {
        Call<AcceptResponse> acceptResponseCall = ServiceFactory.getInstance().getApiService().setRenewPrivacy();
        acceptResponseCall.enqueue(new Callback<AcceptResponse>() {
            @Override
            public void onResponse(Call<AcceptResponse> call, Response<AcceptResponse> response) {
                if (response.code() == 200) {
                    dialog.dismiss();
                    final SessionManager sessionManager = SessionManager.getInstance(mContext);
                    sessionManager.setAlertReviewPolicy(false);
                } else {
                    // Not recorded: the policy is asked for again at the next start.
                    Utility.longToast(mContext, R.string.connection_error);
                }
            }

            @Override
            public void onFailure(Call<AcceptResponse> call, Throwable t) {
                Utility.longToast(mContext, R.string.connection_error);
            }
        });
    }

    public class ReceiverLedsConfiguration extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, which selects LED_GPS.
            int status = intent.getIntExtra("COLOR", 0);
            int led = intent.getIntExtra("LED", 0);
            setStatusLed(status, led);
        }
    }

    /**
     * Plays the default notification sound, shows the broadcast's title and body, and updates the
     * schedule badge when the home fragment has been created.
     */
    public class ReceiverSchedule extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("TITLE");
            String message = intent.getStringExtra("BODY");
            //playSound
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                // A failure to play the sound is printed and the dialog still appears.
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                    }).create().show();
            if (mainFragment != null)
                mainFragment.updateBadgetSchedule();
        }
    }

    public class ReceiverErrorConexion extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msgError;
            String title;
            String error = intent.getStringExtra("ERROR");
            // An "error_location" broadcast also turns the server LED green before the dialog
            // check.
            if (error != null && error.equals("error_location")) {
                msgError = MainActivity.this.getString(R.string.error_location_title);
                title = MainActivity.this.getString(R.string.error_location);
                setStatusLed(LedSrvView.VERDE, LED_SRV);
            } else {
                title = MainActivity.this.getString(R.string.error_check_conexion);
                msgError = MainActivity.this.getString(R.string.error_conexion);
            }
            // The dialog appears only when the activity is resumed, the receivers are registered
            // and no error dialog is open; otherwise the broadcast is dropped.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && isRegister && (!isErrorDialog)) {
                isErrorDialog = true;
                new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(msgError)
                        .setIcon(R.drawable.ic_warning_red_500_24dp)
                        .setMessage(title)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                isErrorDialog = false;
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Opens the given screen with the service and the current time in milliseconds.
     */
    private void avisoPasajero(Service object, Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("service_object", object);
        intent.putExtra("current_time", System.currentTimeMillis());
        startActivity(intent);
    }

    /**
     * Maps the broadcast's "code" to a screen: 2 new service, 6 service in progress, 7 passenger
     * on board, 10 and 11 passenger notice; any other code, including a missing one read as 0, is
     * ignored.
     */
    private BroadcastReceiver avisoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                Service object = intent.getParcelableExtra("service_object");
                int code = intent.getIntExtra("code", 0);
                switch (code) {
                    case 2:
                        avisoPasajero(object, Nuevo_Servicio.class);
                        break;
                    case 6:
                        avisoPasajero(object, Servicio_en_Curso.class);
                        break;
                    case 7:
                        avisoPasajero(object, Pasajero_Abordo.class);
                        break;
                    case 10:
                    case 11:
                        avisoPasajero(object, Aviso_Pasajero.class);
                        break;
                }
            }
        }
    };

    /**
     * An unknown LED id is ignored; the status value is passed to the view unchanged.
     */
    private static void setStatusLed(int status, int led) {
        switch (led) {
            case MainActivity.LED_GPS:
                ledGPS.setStatusGps(status);
                break;
            case MainActivity.LED_SAT:
                ledSAT.setStatusSat(status);
                break;
            case MainActivity.LED_SRV:
                ledSRV.setStatusSrv(status);
                break;
            case MainActivity.LED_ES:
                ledES.setStatusEs(status);
                break;
        }
    }

    @Override
    public void onTokenUpdateError(String error) {

    }
}
