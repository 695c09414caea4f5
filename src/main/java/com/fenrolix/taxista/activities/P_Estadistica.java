/*
 * Shows one service's details from the intent extras and refreshes them from the server each time
 * the screen resumes, with buttons that open the amounts, photo and report screens. onCreate fills
 * the views from the passed Service. onResume asks the DetailPresenter for fresh data with the
 * session token and shows a blocking progress dialog, which onGetServiceDetailSuccess or
 * onGetServiceDetailError closes. Four status leds are kept current: initLeds sets starting
 * colours, GPS callbacks are posted to a Handler that recolours the GPS and satellite leds, and a
 * receiver registered between onResume and onPause applies colours from broadcasts. Fine location
 * permission is requested with a request code for each lifecycle step, and a refusal ends the
 * process.
 */
package com.fenrolix.taxista.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Connector;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.photoService.PhotoAndCommentServiceActivity;
import com.fenrolix.taxista.activities.report.ReportActivity;
import com.fenrolix.taxista.items.Agrupacion;
import com.fenrolix.taxista.items.ExtraNumeric;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.detail.ServiceStats;
import com.fenrolix.taxista.services.detail.DetailContract;
import com.fenrolix.taxista.services.detail.DetailPresenter;
import com.fenrolix.taxista.views.LedEsView;
import com.fenrolix.taxista.views.LedGpsView;
import com.fenrolix.taxista.views.LedSatView;
import com.fenrolix.taxista.views.LedSrvView;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own LocationListener, so the instance onResume passes to
 * requestLocationUpdates is the same one onPause and detenerBusquedaGPS pass to removeUpdates. As
 * the DetailView, it receives the presenter's detail results.
 */
public class P_Estadistica extends AppCompatActivity implements LocationListener, DetailContract.DetailView{


    /**
     * Only index 0 is ever checked, so fine location alone decides whether the location code paths
     * run.
     */
    private static final String[] LOCATION_PERMS = {
        Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Each code records which step asked for permission, so onRequestPermissionsResult can finish
     * that step's work after a grant: nothing more for start, start updates for resume, remove
     * updates for pause and stop.
     */
    private static final int LOCATION_REQUEST = 3258;
    private static final int LOCATION_REQUEST_RESUME = 3259;
    private static final int LOCATION_REQUEST_PAUSE = 3260;
    private static final int LOCATION_REQUEST_STOP = 3261;

    /**
     * The launching intent's extras, forwarded whole to every screen opened from here; onCreate
     * reads them directly, so the activity must be started with extras holding a ServiceDetail
     * parcelable.
     */
    private Bundle extras;
    /**
     * Starts as the Service from the extras and is replaced by the presenter's fresh copy on each
     * successful fetch, so button clicks send the latest detail.
     */
    private Service myServiceDetail;
    private Button ep_Ingresos,  btnAddPhotos, btnReport;
    /**
     * Identificadores de los leds
     */
    public final static int LED_SAT = 1;
    public final static int LED_SRV = 2;
    public final static int LED_ES = 3;

    /**
     * These are the values of the LED int extra in the configuration_led broadcast. GPS is 0,
     * which is also the receiver's default, so a broadcast without an LED extra recolours the GPS
     * led.
     */
    public final static int LED_GPS = 0;

    //Para el manejador
    public final static int LOCATION_CHANGED = 0;
    /**
     * Values for Message.what sent to handlerLocation; they share numbers with the LED ids, but
     * the two sets are never compared with each other.
     */
    public final static int PROVIDER_DISABLED = 1;
    public final static int PROVIDER_ENABLED = 2;
    public final static int STATUS_CHANGED = 3;

    private TextView tv_amounts;
    private TextView tv_tipo;
    private TextView tv_id;
    private TextView tv_fecha;
    private TextView tv_hora;
    private TextView tv_calle;
    private TextView tv_agrupacion;

    private TextView ticketNumber;
    private TextView tv_estado;
    private RatingBar ratingBar;
    private String login;
    private String pass;
    /**
     * Sent as agrupations_array; the cast to an ArrayList in the Ingresos click listener holds
     * because the field is created as an ArrayList.
     */
    private List<Agrupacion> agrupaciones = new ArrayList<>();

    private LinearLayout linearTicket;

    private LocationManager mLocationManager;
    /**
     * Set to true by any granted location request in onRequestPermissionsResult; once true,
     * onStart skips its check and the other lifecycle steps go straight to starting or stopping
     * GPS updates.
     */
    private boolean access = false;
    private Context mContext;
    private ViewGroup actionBarLayout;
    private ActionBar actionBar;
    private LedEsView ledES;
    private LedGpsView ledGPS;
    private LedSatView ledSAT;
    private LedSrvView ledSRV;
    /**
     * A new receiver is created and registered on every onResume and unregistered in onPause, so
     * led broadcasts are only applied while the screen is in the foreground.
     */
    private ReceiverLedsConfiguration receiverLedsConfiguration;
    private RxPermissions rxPermissions;
    /**
     * Replaced by a new dialog on every resume; dismissProgressDialog closes whichever one is
     * current.
     */
    private ProgressDialog pDialog;
    private DetailPresenter presenter;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.info_servicio);
        Utility.setKeepScreen(this);
        rxPermissions = new RxPermissions(this);
        presenter = new DetailPresenter(this);
        Toolbar toolbar = findViewById(R.id.toolbar_2);
        setSupportActionBar(toolbar);
        actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_imageview, null);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setDisplayShowTitleEnabled(false);

        //Enable Home Button
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setCustomView(actionBarLayout);
        // The back arrow is tinted before it is set as the up indicator, so the toolbar shows the
        // coloured version.
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.negro), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        ledGPS = findViewById(R.id.l_gps);
        ledSRV = findViewById(R.id.l_srv);
        ledSAT = findViewById(R.id.l_sat);
        ledES = findViewById(R.id.l_es);


        mContext = this;

        extras = getIntent().getExtras();

            myServiceDetail = extras.getParcelable("ServiceDetail");

            login = extras.getString("login");
            pass = extras.getString("pass");

        // Must run after myServiceDetail is read, because it fills the views from it, and before
        // the listeners below, because it looks up the buttons they are attached to.
        initViewElements();

        // The detail is sent under both Servicio and estadistica. The original extras are merged
        // in last, so any key in them with the same name replaces the explicit value set before
        // it.
        ep_Ingresos.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(mContext, InformeIngresos.class);
                intent.putExtra("editing", true);
                intent.putExtra("Servicio", myServiceDetail);
                intent.putExtra("allow_skip_amounts", true);
                intent.putExtra("permalink", myServiceDetail.getPermalink());
                intent.putExtra("id", myServiceDetail.getId());
                intent.putExtra("estadistica", myServiceDetail);
                intent.putExtra("agrupation_name", myServiceDetail.getAgrupationName());
                intent.putExtras(extras);
                intent.putParcelableArrayListExtra("agrupations_array", (ArrayList<? extends Parcelable>) agrupaciones);
                startActivity(intent);
            }
        });

        // The photo screen opens only after checkPermissions reports a combined grant; the view
        // argument is ignored, so the null that checkPermissions passes does no harm.
        btnAddPhotos.setOnClickListener(v -> checkPermissions(view ->{
            Intent intent = new Intent(this, PhotoAndCommentServiceActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }));

        btnReport.setOnClickListener(v -> {
            Intent intent = new Intent(this, ReportActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        });

    }

    /**
     * requestEachCombined emits one result for the whole permission list. It is granted only if
     * every permission is granted. Otherwise, a pending rationale shows a toast, and a denial that
     * can no longer be asked again shows a dialog whose button opens the app settings.
     */
    private void checkPermissions(View.OnClickListener listener) {
        rxPermissions.requestEachCombined(ValoresEstaticos.PERMISSION).subscribe(permission -> {
            if (permission.granted) {
                listener.onClick(null);
            }

            else if (permission.shouldShowRequestPermissionRationale)
                Utility.longToast(
                    this, R.string.toast_permission_send_photo_camera_required);
            else
                Utility.showAlertDialog(this, getString(R.string.title_permissions_required),
                    getString(R.string.permission_send_photo_camera_required).replace(
                        getString(R.string.label_app), getString(R.string.app_name)),
                    getString(R.string.go_setting), true,
                    ((dialog, which) -> Utility.openAppSettings(this)));
        });
    }

    /**
     * The date and time come from the schedule when the service has one; otherwise both are
     * derived from the start timestamp with the static helpers below.
     */
    private void initViewElements(){
        ep_Ingresos= findViewById(R.id.ep_Ingresos);
        btnAddPhotos=findViewById(R.id.btn_send_photos);
        btnReport=findViewById(R.id.btn_report);
        tv_fecha= findViewById(R.id.d_Fecha);
        tv_hora= findViewById(R.id.d_Hora);
        tv_calle= findViewById(R.id.d_Calle);
        tv_agrupacion= findViewById(R.id.d_NombreAgrupacion);
        tv_estado= findViewById(R.id.d_Estado);
        ratingBar= findViewById(R.id.ratingBar1);
        tv_tipo= findViewById(R.id.d_Tipo);
        tv_id= findViewById(R.id.d_IDServicio);
        tv_amounts= findViewById(R.id.d_Amounts);
        ticketNumber = findViewById(R.id.d_ticketServicio);
        linearTicket = findViewById(R.id.linear_ticket);

        if(myServiceDetail.getProgramacion() != null) {
            tv_fecha.setText(myServiceDetail.getProgramacion().getFecha());
            tv_hora.setText(myServiceDetail.getProgramacion().getHora());
        }else{
            // A start value not in yyyy-MM-dd HH:mm:ss form makes both helpers return an empty
            // string, so the date and time fields show blank.
            tv_hora.setText(getHourFromDate(myServiceDetail.getStartedAt()));
            tv_fecha.setText(getDateFromString(myServiceDetail.getStartedAt()));
        }
        // Shown as street, space, number, comma, floor, in a single line.
        tv_calle.setText(myServiceDetail.getDireccion().getCalle() + " " + myServiceDetail.getDireccion().getNumero() + ", " + 		myServiceDetail.getDireccion().getPiso());
        tv_agrupacion.setText(myServiceDetail.getAgrupationName());
        tv_estado.setText(myServiceDetail.getStatusName());
        tv_id.setText(myServiceDetail.getPermalink());

        // The ticket row shows only when a non-empty number exists; onGetServiceDetailSuccess
        // repeats the same check with the refreshed service.
        if (myServiceDetail.getTicketNumber() != null && !myServiceDetail.getTicketNumber().equals("")) {
            linearTicket.setVisibility(View.VISIBLE);
            ticketNumber.setText(myServiceDetail.getTicketNumber());
        } else {
            linearTicket.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the full timestamp, then reformats only hours and minutes, so text ending in 14:05:30
     * yields 14:05. A parse failure prints the stack trace and returns an empty string.
     */
    public static String getHourFromDate(String dateString) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }
    /**
     * Uses the same parse as getHourFromDate, but formats only the date in the default locale's
     * medium style and drops the time of day; a parse failure returns an empty string.
     */
    public static String getDateFromString(String dateString) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }


    /**
     * Up navigation just finishes this activity and returns to whatever screen is below it in the
     * back stack.
     */
    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Asks for fine location only when it is not already held; the answer comes back in
     * onRequestPermissionsResult under LOCATION_REQUEST.
     */
    @Override protected void onStart() {

        if (!access) {
            if (ContextCompat.checkSelfPermission(this,
                    LOCATION_PERMS[0]
            ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, LOCATION_PERMS, LOCATION_REQUEST);
            }
        }
        super.onStart();
    }

    @Override protected void onPause() {
        // Nothing is removed on devices without a GPS provider, matching onResume, which registers
        // only in that case. Without permission, the removal is deferred to the
        // LOCATION_REQUEST_PAUSE result.
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            if (!access) {
                if (ContextCompat.checkSelfPermission(this,
                        LOCATION_PERMS[0]
                ) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, LOCATION_PERMS, LOCATION_REQUEST_PAUSE);
                } else {
                    mLocationManager.removeUpdates(this);
                }
            } else {
                mLocationManager.removeUpdates(this);
            }
        }

        // Pairs with the registerReceiver call in onResume; each resume registers a new instance,
        // so this unregisters the one that is current.
        if (receiverLedsConfiguration != null) unregisterReceiver(receiverLedsConfiguration);
        // onResume shows a new progress dialog with the detail it fetches again.
        dismissProgressDialog();
        super.onPause();
    }

    @Override protected void onResume() {
        // The fetch is started before the progress dialog is shown below; the presenter reports
        // back through onGetServiceDetailSuccess or onGetServiceDetailError.
        presenter.getServiceDetail(SessionManager.getInstance(this).getToken(), myServiceDetail.getId());
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            if (!access) {
                if (ContextCompat.checkSelfPermission(this,
                        LOCATION_PERMS[0]
                ) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, LOCATION_PERMS, LOCATION_REQUEST_RESUME);
                } else {
                    // Asks for GPS fixes at most every 500 ms, with no minimum distance, delivered
                    // to this activity as the listener.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, P_Estadistica.this);
                }
            } else {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, P_Estadistica.this);
            }
        }
        // Starting colours are set before the receiver is registered, so any later broadcast
        // overrides them rather than being overwritten.
        initLeds();

        //Set configuration for the leds from broadcasts
        receiverLedsConfiguration = new ReceiverLedsConfiguration();
        registerReceiver(receiverLedsConfiguration, new IntentFilter("configuration_led"));

        showProgressDialog();
        super.onResume();
    }

    private void showProgressDialog() {
        // Skipped while the activity is finishing, as it is after a permission refusal, so no
        // dialog is attached to a closing window.
        if (!isFinishing()) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.please_wait));
            pDialog.setIndeterminate(true);
            // The dialog cannot be cancelled and stays until a detail callback or onPause closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Closes the current dialog only if it is showing and the activity is not finishing; any
     * Throwable from dismiss is caught and logged.
     */
    private void dismissProgressDialog() {
        try {
            if (pDialog != null && !isFinishing() && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Throwable e) {
            Log.e("LoginActivity", e.getMessage());
        }
    }

    /**
     * Sets the starting led states; broadcasts received later can override them.
     */
    private void initLeds() {
        // ES starts grey and SAT orange until a fix arrives; SRV reflects network connectivity and
        // GPS reflects whether the GPS provider is enabled.
        Log.i("Init leds");
        ledES.setStatusEs(LedEsView.GRIS);
        ledSAT.setStatusSat(LedSatView.NARANJA);
        if (Connector.isConnected(this)) {
            ledSRV.setStatusSrv(LedSrvView.VERDE);
            Log.i("initLeds pone led SRV verde");
        } else {
            ledSRV.setStatusSrv(LedSrvView.ROJO);
            Log.i("initLeds pone led SRV rojo");
        }
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ledGPS.setStatusGps(LedGpsView.VERDE);
            Log.i("initLeds pone led GPS verde");
        } else {
            ledGPS.setStatusGps(LedGpsView.ROJO);
            Log.i("initLeds pone led GPS verde");
        }
    }

    /**
     * Yes opens the system location settings; No stops GPS updates through detenerBusquedaGPS.
     */
    private void avisoGPSDesactivado() {
        new AlertDialog.Builder(P_Estadistica.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.ask_gps)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.ask_gps_act)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        detenerBusquedaGPS();
                    }
                })
                .create()
                .show();
    }

    /**
     * Stops GPS updates using the same checks as onPause; without permission, the removal waits
     * for the LOCATION_REQUEST_STOP result.
     */
    private void detenerBusquedaGPS(){
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            if (!access) {
                if (ContextCompat.checkSelfPermission(this,
                        LOCATION_PERMS[0]
                ) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, LOCATION_PERMS, LOCATION_REQUEST_STOP);
                } else {
                    mLocationManager.removeUpdates(this);
                }
            } else {
                mLocationManager.removeUpdates(this);
            }
        }
    }

    //Handler para procesar el posicionamiento
    private Handler handlerLocation = new Handler() {

        // Location callbacks are posted here so led changes run on the thread that built the
        // Handler. The field is created during construction, on the main thread.
        @Override public void handleMessage(Message msg) {

            switch (msg.what) {
                case LOCATION_CHANGED:
                    Log.i("onLocationChanged");
                    ledGPS.setStatusGps(LedGpsView.VERDE);

                    if (msg.obj instanceof Location) {
                        Location loc = (Location) msg.obj;

                       // Any fix turns the GPS led green, and its accuracy sets SAT: an accuracy
                       // of 30 against a limit of 20 keeps SAT orange and logs 30 > 20, while 15
                       // turns it green.
                       if (loc.getAccuracy() <= ValoresEstaticos.MaxAccuracy) {
                            ledSAT.setStatusSat(LedSatView.VERDE);
                            Log.i("Led interface: VALID PRECISION");
                        } else {
                            ledSAT.setStatusSat(LedSatView.NARANJA);
                            Log.i("Pantalla_Espera. Not enough accuracy. Location not updated: "
                                    + loc.getAccuracy()
                                    + " > "
                                    + ValoresEstaticos.MaxAccuracy);
                        }
                    }
                    break;
                case PROVIDER_DISABLED:
                    Log.i("onProviderDisabled");
                    // The warning dialog appears for any disabled provider, but the leds change
                    // only when the provider is GPS.
                    avisoGPSDesactivado();
                    // obj holds the provider name set by onProviderDisabled or onProviderEnabled,
                    // so toString gives that name for comparison.
                    if (msg.obj.toString().equals(LocationManager.GPS_PROVIDER)) {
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

                // The status arrives in arg1. Out of service gives GPS red and SAT grey,
                // temporarily unavailable gives both orange, and available turns only GPS green.
                case STATUS_CHANGED:
                    Log.i("onStatusChanged");
                    int status = msg.arg1;
                    if (msg.obj.toString().equals(LocationManager.GPS_PROVIDER)) {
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

            // Passes the message on to the base Handler after the leds are updated.
            super.handleMessage(msg);
        }
    };

    @Override public void onLocationChanged(Location location) {

    }

    /**
     * Packs the status into arg1 and the provider name into obj, the fields the STATUS_CHANGED
     * case reads.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
        Message m = new Message();
        m.what = STATUS_CHANGED;
        m.arg1 = status;
        m.obj = provider;
        handlerLocation.sendMessage(m);
    }

    @Override public void onProviderEnabled(String provider) {
        Message m = new Message();
        m.what = PROVIDER_ENABLED;
        m.obj = provider;
        handlerLocation.sendMessage(m);
    }

    @Override public void onProviderDisabled(String provider) {
        Message m = new Message();
        m.what = PROVIDER_DISABLED;
        m.obj = provider;
        handlerLocation.sendMessage(m);
    }

    /**
     * Every location code treats an empty result array, meaning the request was cancelled, the
     * same as a denial: a toast, finish, then System.exit(0), which ends the whole process.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[], int[] grantResults) {
        switch (requestCode) {

            case LOCATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    access = true;
                } else {
                    Toast.makeText(this, "you have to accept Permission !", Toast.LENGTH_LONG).show();
                    finish();
                    System.exit(0);
                }

                return;
            }

            case LOCATION_REQUEST_RESUME:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    access = true;

                    // requestLocationUpdates is reached only when fine or coarse location is
                    // actually held at this point.
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0,
                            P_Estadistica.this);
                } else {
                    Toast.makeText(this, "you have to accept Permission !", Toast.LENGTH_LONG).show();
                    finish();
                    System.exit(0);
                }

                return;
            }
            case LOCATION_REQUEST_PAUSE:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    access = true;
                    mLocationManager.removeUpdates(this);
                } else {
                    Toast.makeText(this, "you have to accept Permission !", Toast.LENGTH_LONG).show();
                    finish();
                    System.exit(0);
                }

                return;
            }
            case LOCATION_REQUEST_STOP:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    access = true;

                    mLocationManager.removeUpdates(this);
                } else {
                    Toast.makeText(this, "you have to accept Permission !", Toast.LENGTH_LONG).show();
                    finish();
                    System.exit(0);
                }

                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }



    /**
     * Reads COLOR and LED int extras, both defaulting to 0, and passes the colour to the matching
     * led; an LED value outside 0 to 3 is ignored.
     */
    public class ReceiverLedsConfiguration extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            int color = intent.getIntExtra("COLOR", 0);
            int led = intent.getIntExtra("LED", 0);

            switch (led) {
                case LED_SRV:
                    ledSRV.setStatusSrv(color);
                    break;

                case LED_ES:
                    ledES.setStatusEs(color);
                    break;

                case LED_SAT:
                    ledSAT.setStatusSat(color);
                    break;

                case LED_GPS:
                    ledGPS.setStatusGps(color);
                    break;
            }
        }
    }

    /**
     * The views keep the data from the intent extras; only the dialog is closed and a toast shown.
     */
    @Override
    public void onGetServiceDetailError(String errorMessage) {
        dismissProgressDialog();
        Toast.makeText(this, "No se ha podido obtener la inforacion detallada del servicio", Toast.LENGTH_SHORT).show();
    }

    /**
     * Storing the fresh service means the Ingresos click listener sends this copy, not the one
     * from the extras.
     */
    @Override
    public void onGetServiceDetailSuccess(ServiceStats responseStats) {
        dismissProgressDialog();
        Service service = responseStats.getService();
        myServiceDetail = service;

        // A rate that fails to parse is caught silently and leaves the bar at its previous rating;
        // a null rate resets it to 0.
        ratingBar.setMax(5);
        if (service.getRate() != null) {
            try {
                ratingBar.setRating(Float.parseFloat(service.getRate()));
            } catch (Exception e) {
            }
        } else {
            ratingBar.setRating(0);
        }
        // The Tipo label and its value are shown or hidden together, so an empty type leaves no
        // orphan label.
        if (service.getType() != null && !service.getType().equals("")) {
            findViewById(R.id.Tipo).setVisibility(View.VISIBLE);
            tv_tipo.setVisibility(View.VISIBLE);
            tv_tipo.setText(service.getType());
        } else {
            findViewById(R.id.Tipo).setVisibility(View.GONE);
            tv_tipo.setVisibility(View.GONE);
        }
        // Each non-empty amount adds a line in the form label: value, with a blank line between
        // the totals and the paid and pending lines. With only the amount and the total set, the
        // text is two lines, a blank line, then nothing else.
        String amount = "";
        if (!service.getAmounts().getAmount().equals("")) {
            amount += getString(R.string.ii_importe_servicio) + ": " + service.getAmounts().getAmount() + "\n";
        }
        if (!service.getAmounts().getGateway().equals("")) {
            amount += getString(R.string.ii_importe_portico) + ": " + service.getAmounts().getGateway() + "\n";
        }
        if (!service.getAmounts().getToll().equals("")) {
            amount += getString(R.string.ii_importe_peajes) + ": " + service.getAmounts().getToll() + "\n";
        }
        if (!service.getAmounts().getOtherAmount().equals("")) {
            amount += getString(R.string.ii_otros_importes) + ": " + service.getAmounts().getOtherAmount() + "\n";

        }
        if (!service.getAmounts().getTotalAmountWithoutTip().equals("")) {
            amount += getString(R.string.ii_importe_total_sin_propina) + ": " + service.getAmounts().getTotalAmountWithoutTip() + "\n";

        }
        if (!service.getAmounts().getTip().equals("")) {
            amount += getString(R.string.ii_importe_propina) + ": " + service.getAmounts().getTip() + "\n";

        }
        if (!service.getAmounts().getTotal().equals("")) {
            amount += getString(R.string.ii_importe_total) + ": " + service.getAmounts().getTotal() + "\n";

        }

        amount += "\n";

        if (!service.getAmounts().getPaid().equals("")) {
            amount += getString(R.string.ii_importe_pagado) + ": " + service.getAmounts().getPaid() + "\n";

        }
        if (!service.getAmounts().getPending().equals("")) {
            amount += getString(R.string.ii_importe_pendiente) + ": " + service.getAmounts().getPending() + "\n";

        }
        tv_amounts.setText(amount);
        ((LinearLayout) findViewById(R.id.lyExtra)).removeAllViews();

        // lyExtra was emptied just above, so each resume rebuilds these rows instead of appending
        // duplicates; extras with an empty value get no row.
        if(service.getAmounts() != null && service.getAmounts().getExtras()!= null && !service.getAmounts().getExtras().isEmpty() ) {
            for (ExtraNumeric.ExtraAmount extra : service.getAmounts().getExtras()) {
                if (!extra.getValue().isEmpty()) {
                    // Each row is inflated from the item layout, given the extra's label and
                    // value, and appended to lyExtra.
                    final View viewEx = View.inflate(getApplicationContext(), R.layout.item_numeric_extra_detail, null);
                    TextView textLabel = viewEx.findViewById(R.id.textLabel);
                    textLabel.setText(extra.getLabel());
                    TextView textValue = viewEx.findViewById(R.id.textValue);
                    textValue.setText(extra.getValue());
                    ((LinearLayout) findViewById(R.id.lyExtra)).addView(viewEx);
                }
            }
        }

        // This only ever makes the button visible, so when the flag is false the button keeps the
        // visibility it already had.
        if (service.isAmountEditable()) {
            ep_Ingresos.setVisibility(View.VISIBLE);
        }
        // The photo button follows the flag both ways, unlike the Ingresos button above.
        if (service.isShowProofButton()) {
            btnAddPhotos.setVisibility(View.VISIBLE);
        } else {
            btnAddPhotos.setVisibility(View.GONE);
        }
        if (service.getTicketNumber() != null && !service.getTicketNumber().equals("")) {
            linearTicket.setVisibility(View.VISIBLE);
            ticketNumber.setText(service.getTicketNumber());
        } else {
            linearTicket.setVisibility(View.GONE);
        }
    }

    /**
     * Upload results are part of the DetailView contract, but this screen takes no action on them.
     */
    @Override
    public void onUploadSuccess() {
    }

    @Override
    public void onUploadFailed(String errorMessage) {
    }
}
