/*
 * Runs the taxi meter screen for one trip, from loading the fares of the trip's group to returning
 * the final amounts to the caller as an activity result. Two bound services report distance and
 * speed through pending results that arrive in onActivityResult, where GPS reports (code 333) and
 * OBD reports (code 334) are added to shared distance fields. A background thread calls updateUI
 * once a second while status is 1, and updateUI calls calculatePrice, which combines the loaded
 * fare's parameters with the accumulated time and distance. loadFare, loadDealFare and
 * setDayNightFare copy one Fare's parameters into the fields that pricing reads.
 * finishTaximeterCalculation then packs the results, sets RESULT_OK and finishes.
 */
package com.fenrolix.taxista.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ListCallback;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.LocationController;
import com.fenrolix.taxista.Utils.MapsUtils;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.api.TaximeterRepository;
import com.fenrolix.taxista.chat.ChatListActivity;
import com.fenrolix.taxista.items.Extra;
import com.fenrolix.taxista.items.Fare;
import com.fenrolix.taxista.items.FaresList;
import com.fenrolix.taxista.items.RecoverTaximeter;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.SoftwareTaximeterConfig;
import com.fenrolix.taxista.items.Supplement;
import com.fenrolix.taxista.items.service.Status;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.services.TaximetroLocationService;
import com.fenrolix.taxista.services.TaximetroOBDService;
import com.splunk.mint.Mint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * status is 0 when idle, 1 while the meter runs and 3 while paused. meter is 1 when GPS distance
 * is counted and 2 when OBD distance is counted. The background threads, the service result
 * handlers and the buttons all branch on these exact values, so any new state must fit that
 * scheme.
 */
public class TaximetroActivity extends AppCompatActivity {

    /**
     * Requested each time startGpsService runs on API 23 or later, with INITIAL_REQUEST as the
     * request code.
     */
    final String[] INITIAL_PERMS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS
    };
    private static final int INITIAL_REQUEST = 1337;
    /**
     * Request code whose RESULT_OK result is passed on unchanged to this activity's caller. The
     * other codes handled in onActivityResult, 333 and 334, come from the service pending results.
     */
    private final int CALL_TAXIMETRO = 2;
    private static final double INITIALIZE_DOUBLE_VALUES = 0.0;
    /**
     * Dim-screen wake lock that is not reference counted, so one release frees it however many
     * times onCreate and onResume acquired it.
     */
    protected PowerManager.WakeLock wakelock;
    TextView txtDistance, txtTime, txtPrice, lblSupSelected, lblDistanceMeasure,
            lblCurSymbol, tvCountry, tvMeter, tvSpeed, tvLocationChanged;
    ImageButton btnByTimeFares, btnSpecialFares, btnInterurbanFare,
            btnAirportFare, btnDoorToDoorExtra, btnHolidayExtra,
            btnPause, btnExplainCurFare, btnToll, btnShowDestination;
    Button btnStartOrStop;
    /**
     * Milliseconds of the current pause, refreshed once a second by the pause thread.
     * replayCalculation adds it to startTime so the pause is not counted as trip time.
     */
    long elapsedPauseTime;
    long startPauseTime;
    /**
     * Distance added only while speed is above a positive minimum_speed_charge. It is returned to
     * the caller, but pricing and the display use counterDistanceTraveledInMeters instead.
     */
    double distanceTraveledInMeters = 0;
    double obdDistanceTraveledInMeters = 0;
    /**
     * Distance added whenever speed is above 0.5, from GPS or OBD reports, accumulated service
     * counters, the OBD fallback in updateUI, or the recovered server value. It drives both the
     * distance shown and the distance amount.
     */
    double counterDistanceTraveledInMeters;
    /**
     * Distance of the latest OBD report while running; updateUI adds it once when it moves the
     * meter from GPS to OBD.
     */
    double obdLastDistanceTraveledInMeters = 0;
    /**
     * Amounts from calculateDistanceAmount and calculateTimeAmount; each keeps its last value when
     * calculatePrice skips recomputing it.
     */
    double priceExtraDistance;
    double priceExtraMinutes;
    private double lastTimeDiff;
    double totalprice;
    private double speed;
    /**
     * Elapsed milliseconds at the previous updateUI tick. Zero means no tick yet, so the first
     * tick adds a gap of zero to pricingElapsedTime.
     */
    private double lastPricingElapsedTime;
    double extra_expenses;
    /**
     * Price without extras reached just before switching to the INTERURBANA fare. calculatePrice
     * adds it as an extra, so the earlier part of the trip keeps its amount under the new fare.
     */
    double before_interurban_amount;
    double lastPriceExtraDistance;
    /**
     * Speed at or above which time stops being charged; zero means time is always charged. It is
     * compared with speed, which is -1 until the first reading.
     */
    private double minimum_speed_charge;
    double airport_supplement;
    /**
     * Milliseconds of running time that are charged as time. updateUI grows it only while time is
     * charged, and calculateTimeAmount turns it into priceExtraMinutes.
     */
    private double pricingElapsedTime;
    private double obdLastTimeUpdated;
    private double lastTimeUpdated;
    /**
     * The distance amount is (counterDistanceTraveledInMeters - distancia_incluida) /
     * step_distance * step_price.
     */
    double step_distance;
    double step_price;
    /**
     * When true, calculatePrice adds time and distance on top of flag-down plus minimum. When
     * false, it uses the larger of the minimum and time plus distance.
     */
    boolean rate_time_distance;
    /**
     * Once set, the airport and toll buttons stop opening their dialogs until clearInfo clears
     * these flags.
     */
    boolean airport_supplement_set;
    boolean extras_supplement_set;
    private Bundle extras;
    private Service service;
    /**
     * Shared by both service connections: it becomes true when either service connects and false
     * when either disconnects. It guards rebinding in onResume, startGpsService and
     * startOBDService.
     */
    private boolean isServiceBound;
    private boolean isGPSActive;
    long startTime = 0;
    long stopTime = 0;
    /**
     * Set by updateUI from startTime. calculateDistanceAmount uses the seconds for its 10-second
     * refresh, and they are returned when finishing.
     */
    int elapsed_time_seconds, elapsed_time_minutes;
    int status;
    /**
     * Set just before the final pricing in finishTaximeterCalculation, so calculateDistanceAmount
     * recomputes the distance amount instead of reusing the value from the last 10-second refresh.
     */
    boolean finished_service;
    private int meter;
    private boolean obd_enabled;
    /**
     * The one-second loops of startMainThread and startPauseTime. onDestroy interrupts both, which
     * ends each loop.
     */
    Thread thread;
    Thread pauseThread;
    /**
     * Every fare of the group, appended by getTaximeterFares. Empty means the fares have not
     * loaded, which keeps the main thread from calling updateUI.
     */
    List<Fare> faresList = new ArrayList<>();
    List<Supplement> supplementList = new ArrayList<>();
    /**
     * Names shown in the airport list: index 0 is NINGUNO, and index i is supplementList.get(i -
     * 1).
     */
    List<String> arr_airport = new ArrayList<>();
    List<Extra> extrasList = new ArrayList<>();
    /**
     * Fare whose parameters were last copied into the pricing fields below; null until a fare is
     * loaded.
     */
    Fare currentFares;
    /**
     * Parameters copied from the chosen fare by loadFare, loadDealFare and loadDefaultFare.
     * calculatePrice and its helpers read only these copies.
     */
    Double bajada_bandera = 0.0;
    Double tarifa_minima = 0.0;
    Double maximum_rate = 0.0, minutos_incluidos = 0.0;
    /**
     * Time in ms of the last stop event the server accepted. The stop button refuses another stop
     * within 60 s of it.
     */
    double timeLastStop = 0;
    Double distancia_incluida = 0.0;
    Integer metros_precio_adicional = 0;
    Double precio_metros_adicional = 0.0, precio_minuto_adicional = 0.0,
            tiempo_precio_adicional = 0.0;
    ProgressDialog extras_dialog;
    ProgressDialog idialog;
    ImageButton llamar;
    /**
     * HH:mm:ss window strings of the fare loaded last. setDayNightFare reads them right after
     * loading REGULAR or NOCHE.
     */
    String day_fare_start_time, day_fare_end_time, night_fare_start_time,
            night_fare_end_time;
    boolean dealFare = false;
    final String initFare = "REGULAR";
    /**
     * Extras found by type in the current fare's list. The matching _enabled flag is set by its
     * button and makes calculatePrice add the extra's price.
     */
    Extra doortodoor_extra, holiday_extra;
    boolean doortodoor_extra_enabled = false, holiday_extra_enabled = false;
    /**
     * Pending chat count seen at the last status update. A higher count plays a sound, and opening
     * the chat sets it back to 0.
     */
    private int tempPending = 0;
    /**
     * True while OBD reports a speed of -1. It also decides whether the back button is allowed to
     * close the screen.
     */
    private boolean obd_read_error_shown;
    private TaximetroLocationService taximetroLocationService;
    private TaximetroOBDService taximetroOBDService;
    private Context mContext;
    private TaximeterRepository repository = new TaximeterRepository();
    /**
     * ModelView
     */
    private StatusServiceModelView modelView;
    /**
     * Taxi position when the meter starts, returned as orig_lat and orig_lng.
     */
    private double latitudeOrigen = 0;
    private double longitudeOrigen = 0;

    /**
     * Resets the meter state, keeps the screen on and binds the services before anything can start
     * the meter. The starting intent must carry extras, because they are read directly here and in
     * initWidgets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_taximetro);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        status = 0;
        airport_supplement = 0;
        speed = -1;
        lastTimeUpdated = 0;
        minimum_speed_charge = 0.0;
        counterDistanceTraveledInMeters = 0;
        totalprice = 0;
        priceExtraMinutes = 0;
        priceExtraDistance = 0;
        lastPriceExtraDistance = 0;
        lastTimeDiff = 0;
        pricingElapsedTime = 0;
        lastPricingElapsedTime = 0;
        obd_read_error_shown = false;
        obdLastTimeUpdated = 0;
        rate_time_distance = false;
        elapsed_time_seconds = 0;
        elapsed_time_minutes = 0;
        obd_enabled = false;
        finished_service = false;
        airport_supplement_set = false;
        extras_supplement_set = false;
        maximum_rate = 0.0;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "taximetro");
        wakelock.setReferenceCounted(false);
        wakelock.acquire();
        extras = getIntent().getExtras();
        // service_object may be absent. A null service hides the chat button and skips status
        // polling, and the fares then come from the session's group id.
        service = extras.getParcelable("service_object");
        initModelView();
        View relativeLayout = findViewById(R.id.relativeLayout);
        relativeLayout.setKeepScreenOn(true);
        meter = 1;
        // Starts the asynchronous fare load. Its LiveData observer fires only once the activity is
        // started, so the widgets found by initWidgets below exist by the time the result is
        // applied.
        getParameters();
        initWidgets();
        // With hidden calculation, a masked view replaces the meter display, and getTaximeterFares
        // starts the meter by itself once the fares arrive.
        if (SessionManager.getInstance(this).getHideCalculation()) {
            findViewById(R.id.groupMascara).setVisibility(View.VISIBLE);
            findViewById(R.id.groupTaximeterView).setVisibility(View.INVISIBLE);
            initMascaraView();
        } else {
            findViewById(R.id.groupMascara).setVisibility(View.INVISIBLE);
            findViewById(R.id.groupTaximeterView).setVisibility(View.VISIBLE);
        }
        // OBD support is turned on only when the shared OBD thread is already connected at this
        // point. Nothing in this activity changes obd_enabled later.
        if (MainActivity._obdThread != null && MainActivity._obdThread.isConnected()) {
            obd_enabled = true;
            initTaximetroOBDService();
            Toast.makeText(mContext, "Esperando datos OBD", Toast.LENGTH_SHORT)
                    .show();
        }

        initTaximetroLocationService();
        // clearInfo needs the widgets from initWidgets. It runs before the threads start, so they
        // begin from zeroed counters.
        clearInfo();
        startMainThread();
        startPauseTime();
        // currentFares is still null here, so downloadExtras and the loadFare below change no fare
        // data. Both run again through loadFare once getTaximeterFares has the fares.
        downloadExtras();
        loadFare(initFare);

    }

    /**
     * Sets up the masked view: client name, group and extra address data, plus buttons that
     * finish, navigate, resume from a pause and send a stop event. The finalize button here calls
     * finishTaximeterCalculation with no confirmation dialog.
     */
    private void initMascaraView() {
        Toolbar toolbar = findViewById(R.id.toolbarTaximeter);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setTitle(R.string.taximetro_title_started);
        TextView textViewName = findViewById(R.id.textNameClient);
        TextView textExtra = findViewById(R.id.textExtraData);
        TextView textViewAgrupation = findViewById(R.id.textAgrupationName);
        if (service != null) {
            if (service.getCliente() != null) {
                textViewName.setText(service.getCliente().getNombre());
            }
            textViewAgrupation.setText(service.getAgrupationName());
            if (service.getDireccion() != null && !TextUtils.isEmpty(service.getDireccion().getDatosExtra())) {
                textExtra.setText(service.getDireccion().getDatosExtra());
            } else {
                textExtra.setVisibility(View.GONE);
            }
        }
        Linkify.addLinks(textExtra, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        findViewById(R.id.btnFinalize).setOnClickListener(view -> finishTaximeterCalculation());

        findViewById(R.id.btnNavegation)
                .setOnClickListener(view -> launchDirection());
        // Resuming hides the pause panel and shifts startTime past the pause.
        findViewById(R.id.buttonReplay).setOnClickListener(view -> {
            findViewById(R.id.groupPause).setVisibility(View.GONE);
            replayCalculation();
            setTitle(R.string.taximetro_title_started);
        });
        findViewById(R.id.btnTaxiStop).setOnClickListener(view -> {
            // Example: a stop accepted at t = 100,000 ms and a tap at 130,000 ms give a gap of
            // 30,000 ms, below 60,000, so only the wait message shows.
            if ((System.currentTimeMillis() - timeLastStop) < (60 * 1000)) {
                Toast.makeText(getApplicationContext(), R.string.taximetro_wait_send_stop, Toast.LENGTH_SHORT).show();
            } else {
                sendStop();
            }
        });

    }

    /**
     * Endpoint para enviar el evento stop
     */
    private void sendStop() {

        // Nothing is sent without a service id. Only a successful response sets timeLastStop, so a
        // failed send does not start the 60-second wait. An unsuccessful HTTP response neither
        // shows a message nor updates the time.
        if (service != null && !TextUtils.isEmpty(service.getId())) {
            ServiceFactory.getInstance().getApiService().sendEvent(service.getId(), "stop").enqueue(new Callback<AcceptResponse>() {
                @Override
                public void onResponse(Call<AcceptResponse> call, Response<AcceptResponse> response) {
                    if (response.isSuccessful()) {
                        timeLastStop = System.currentTimeMillis();
                    }
                }

                @Override
                public void onFailure(Call<AcceptResponse> call, Throwable t) {
                    Toast.makeText(TaximetroActivity.this, R.string.taximeter_error_send_stop, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * True when there is no threshold or the current speed reaches it. Before the first reading
     * speed is -1, so with a threshold of 5 this returns false and time is charged.
     */
    private boolean minimumSpeedChargeReached() {
        if (minimum_speed_charge == 0) return true;
        if (minimum_speed_charge > 0 && speed >= this.minimum_speed_charge)
            return true;
        else
            return false;
    }

    /**
     * meter 1 counts GPS distance and meter 2 counts OBD distance. updateUI and the GPS status
     * report switch between the two.
     */
    private boolean meterGPS() {
        return (meter == 1);
    }

    private boolean meterOBD() {
        return (meter == 2);
    }

    /**
     * Finds the views and wires every button. Fare and supplement buttons change the fields that
     * calculatePrice reads, so a click affects the next price shown. This must run after service
     * and extras are set in onCreate.
     */
    private void initWidgets() {

        txtDistance = findViewById(R.id.tvDistance);
        txtTime = findViewById(R.id.tvTime);
        btnStartOrStop = findViewById(R.id.btnStartOrStop);
        txtPrice = findViewById(R.id.tvPrice);
        lblCurSymbol = findViewById(R.id.lblCurSymbol);
        lblDistanceMeasure = findViewById(R.id.lblDistanceMeasure);
        lblSupSelected = findViewById(R.id.lblSupSelected);
        tvCountry = findViewById(R.id.tvCountry);
        btnDoorToDoorExtra = findViewById(R.id.btnDoorToDoor);
        btnHolidayExtra = findViewById(R.id.btnHolidayExtra);
        btnAirportFare = findViewById(R.id.btnAirportFare);
        btnSpecialFares = findViewById(R.id.btnSpecialFares);
        btnByTimeFares = findViewById(R.id.btnByTimeFares);
        btnInterurbanFare = findViewById(R.id.btnInterurbanFare);
        btnPause = findViewById(R.id.btnPause);
        btnExplainCurFare = findViewById(R.id.btnExplainCurFare);
        btnToll = findViewById(R.id.btnToll);
        tvMeter = findViewById(R.id.tvMeter);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvLocationChanged = findViewById(R.id.tvLocationChanged);
        btnShowDestination = findViewById(R.id.btnTaximeterShowDestination);
        llamar = findViewById(R.id.button);
        if (service == null) {
            llamar.setVisibility(View.GONE);
        }
        // The chat opens only once status polling has supplied a chat. Opening it resets the
        // pending count and stops the blinking.
        llamar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service.getChat() != null) {
                    tempPending = 0;
                    llamar.clearAnimation();
                    Intent intent = new Intent(TaximetroActivity.this, ChatListActivity.class);
                    intent.putExtra("service_object", service);
                    startActivity(intent);
                }
            }
        });
        // The destination coordinates are read as strings from the intent extras each time the
        // button is pressed.
        boolean showLocation = extras.getBoolean("taximetro_show_destination");
        if (showLocation) {
            btnShowDestination.setVisibility(View.VISIBLE);
            btnShowDestination.setOnClickListener(view -> {
                MapsUtils.startNavegation(extras.getString("destination_latitude"),
                        extras.getString("destination_longitude"), getApplicationContext());
            });
        }

        if (showLocation)
            btnShowDestination.setVisibility(View.VISIBLE);
        tvMeter.setText("GPS");
        // Confirms a start when idle (status 0) and a finish when running (status 1). While paused
        // (status 3) this button does nothing, so a trip must be resumed before it can be finished
        // here.
        btnStartOrStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.print("++++CLICK FINIS  " + status);
                switch (status) {
                    case 0:
                        new MaterialDialog.Builder(TaximetroActivity.this)
                                .content(R.string.start_service)
                                .cancelable(false)
                                .negativeText(R.string.cancel_button)
                                .positiveText(R.string.accept_button)
                                .onPositive((dialog, which) -> startTaximeterCalculation())
                                .onNegative((dialog, which) -> {
                                }).show();
                        break;
                    case 1:
                        new MaterialDialog.Builder(TaximetroActivity.this)
                                .content(R.string.stop_service)
                                .cancelable(false)
                                .negativeText(R.string.cancel_button)
                                .positiveText(R.string.accept_button)
                                .onPositive((dialog, which) -> finishTaximeterCalculation())
                                .onNegative((dialog, which) -> {
                                }).show();
                        break;
                    default:
                        break;
                }
            }

        });
        // Pausing records startPauseTime and sets status 3. That stops the pricing ticks and lets
        // the pause thread blink the time. Resuming calls replayCalculation.
        btnPause.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (status) {
                    case 1:

                        new MaterialDialog.Builder(TaximetroActivity.this)
                                .content(R.string.pause_service)
                                .cancelable(false)
                                .negativeText(R.string.cancel_button)
                                .positiveText(R.string.accept_button)
                                .onPositive(new SingleButtonCallback() {

                                    @Override
                                    public void onClick(MaterialDialog dialog,
                                                        DialogAction which) {

                                        startPauseTime = System.currentTimeMillis();
                                        status = 3;
                                        btnPause.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                                        if (SessionManager.getInstance(TaximetroActivity.this).getHideCalculation()) {
                                            findViewById(R.id.groupPause).setVisibility(View.VISIBLE);
                                            setTitle(R.string.taximetro_title_pause);
                                        }
                                    }
                                }).show();

                        break;
                    case 3:
                        new MaterialDialog.Builder(TaximetroActivity.this)
                                .content(R.string.resume_service)
                                .cancelable(false)
                                .negativeText(R.string.cancel_button)
                                .positiveText(R.string.accept_button)
                                .onPositive(new SingleButtonCallback() {

                                    @Override
                                    public void onClick(MaterialDialog dialog,
                                                        DialogAction which) {

                                        replayCalculation();

                                    }
                                }).show();
                        break;
                    default:
                        break;
                }
            }
        });

        // The list opens only until a supplement other than NINGUNO has been picked.
        btnAirportFare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!airport_supplement_set) {
                    showSupplementList(arr_airport);
                }
            }
        });

        btnSpecialFares.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDealsList();
            }
        });

        btnByTimeFares.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadFare("TIEMPO");
            }
        });

        btnInterurbanFare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadFare("INTERURBANA");

            }
        });

        // With no fares loaded, this button retries the fare download instead of showing the
        // explanation.
        btnExplainCurFare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (faresList.isEmpty()) {
                    getParameters();
                } else {
                    Intent intent = new Intent(TaximetroActivity.this,
                            ExplainFareActivity.class);
                    intent.putExtra("fare", getCurrentFare());
                    intent.putExtra("service_object", service);
                    startActivity(intent);
                }
            }
        });

        btnToll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!extras_supplement_set) {
                    showExtrasDialog();
                }

            }
        });

        // Enabling is one-way: the button is disabled after the first press, and calculatePrice
        // adds the extra's price from then on. Nothing happens when the current fare has no
        // door-to-door extra.
        btnDoorToDoorExtra.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (doortodoor_extra != null) {
                    doortodoor_extra_enabled = true;
                    btnDoorToDoorExtra.setBackgroundResource(R.drawable.button_selector_pressed);
                    btnDoorToDoorExtra.setEnabled(false);
                }

            }
        });

        btnHolidayExtra.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (holiday_extra != null) {
                    holiday_extra_enabled = true;
                    btnHolidayExtra.setBackgroundResource(R.drawable.button_selector_pressed);
                    btnHolidayExtra.setEnabled(false);
                }

            }
        });


        // Each hidden supplement button lowers countView from 4, and the Supplements label is
        // hidden only when all four are hidden. With no config, every button keeps its layout
        // visibility and the label shows.
        if (ValoresEstaticos.taxistaNew != null) {
            SoftwareTaximeterConfig softwareTaximeterConfig = ValoresEstaticos.taxistaNew.getSoftwareTaximeterConfig();
            int countView = 4;
            if (softwareTaximeterConfig != null) {
                if (softwareTaximeterConfig.get_ts_show_door_to_door()) {
                    btnDoorToDoorExtra.setVisibility(View.VISIBLE);
                } else {
                    btnDoorToDoorExtra.setVisibility(View.GONE);
                    countView--;
                }
                if (softwareTaximeterConfig.get_ts_show_holiday_extra()) {
                    btnHolidayExtra.setVisibility(View.VISIBLE);
                } else {
                    btnHolidayExtra.setVisibility(View.GONE);
                    countView--;
                }
                if (softwareTaximeterConfig.get_ts_show_airport_fare()) {
                    btnAirportFare.setVisibility(View.VISIBLE);
                } else {
                    btnAirportFare.setVisibility(View.GONE);
                    countView--;
                }
                if (softwareTaximeterConfig.get_ts_show_toll()) {
                    btnToll.setVisibility(View.VISIBLE);
                } else {
                    btnToll.setVisibility(View.GONE);
                    countView--;
                }
            }
            TextView textViewSupplement = findViewById(R.id.lblSupplements);
            if (countView == 0) {
                textViewSupplement.setVisibility(View.GONE);
            } else {
                textViewSupplement.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resumes after a pause by moving startTime forward by the pause length, so elapsed time skips
     * it. Example: a startTime of 1,000,000 ms and a 120,000 ms pause give 1,120,000, and the
     * shown time drops back by two minutes. elapsedPauseTime is refreshed only once a second, so
     * up to about a second of pause can still be counted.
     */
    private void replayCalculation() {
        status = 1;
        btnPause.setImageResource(R.drawable.ic_pause_white_24dp);
        startTime = startTime + elapsedPauseTime;
        txtTime.setVisibility(View.VISIBLE);
    }

    /**
     * Stops both counters, packs the trip into the result intent and finishes. The intent is
     * filled before clearInfo runs, because clearInfo zeroes startTime and calculatePrice returns
     * 0 when startTime is 0. finished_service is set first so that the final calculatePrice call
     * recomputes the distance amount.
     */
    private void finishTaximeterCalculation() {
        ApplicationClass.isServiceInprocess = false;
        btnStartOrStop.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.btn_selector_start));
        if (taximetroLocationService != null) {
            taximetroLocationService.stopCounter();
        }
        if (taximetroOBDService != null) {
            taximetroOBDService.stopCounter();
        }
        status = 0;
        stopTime = System.currentTimeMillis();
        btnStartOrStop.setText(R.string.label_btn_start);
        finished_service = true;
        Intent intent = new Intent();
        intent.putExtra("fare", getCurrentFare());
        intent.putExtra("distanceTraveledInMeters", distanceTraveledInMeters);
        intent.putExtra("counterDistanceTraveledInMeters",
                counterDistanceTraveledInMeters);
        intent.putExtra("startTime", startTime);
        intent.putExtra("stopTime", stopTime);
        intent.putExtra("extras", extra_expenses);
        intent.putExtra("supplement", airport_supplement);
        intent.putExtra("before_interurban_amount", before_interurban_amount);
        // door_to_door_extra and holiday_extra carry the extra's price only when its button was
        // pressed; otherwise they carry 0.0.
        if (doortodoor_extra_enabled) {
            intent.putExtra("door_to_door_extra", doortodoor_extra.getPrice());
        } else {
            intent.putExtra("door_to_door_extra", 0.0);
        }
        if (holiday_extra_enabled) {
            intent.putExtra("holiday_extra", holiday_extra.getPrice());
        } else {
            intent.putExtra("holiday_extra", 0.0);
        }
        // Price without supplements, extras or the pre-interurban amount, computed now rather than
        // read from the display.
        intent.putExtra("total_without_extras", calculatePrice(true));
        intent.putExtra("orig_lat", latitudeOrigen);
        intent.putExtra("orig_lng", longitudeOrigen);
        // The destination sent back is the taxi's position at finish time.
        intent.putExtra("destination_latitude", TaxiLocation.getTaxiLocation().getLatitude());
        intent.putExtra("destination_longitude", TaxiLocation.getTaxiLocation().getLongitude());
        intent.putExtra("taximetro_elapsed_time_seconds", elapsed_time_seconds);
        // The shown price is read without its grouping commas; this falls back to 0.0 when the
        // text does not parse as a number.
        try {
            // This total is the last price shown by updateUI, not a fresh calculation.
            intent.putExtra("total", Double.parseDouble(txtPrice.getText().toString().replace(",", "")));
        } catch (Exception e) {
            intent.putExtra("total", 0.0);
        }
        try {
            // taximetro_from_menu is echoed back only when the starting intent set it.
            if (extras.getBoolean("taximetro_from_menu")) {
                intent.putExtra("taximetro_from_menu", true);
            }
        } catch (Exception ignored) {
        }
        setResult(RESULT_OK, intent);
        finish();
        clearInfo();
        initStateAllButtonSupplement();
    }

    /**
     * Starts the meter when GPS or network location is on. It retries the fares if none are
     * loaded, sets startTime and status 1, starts the counters and locks the fare buttons.
     * Otherwise it asks the user to enable location. Cancelling returns to idle and clears the
     * display, while accepting opens the settings and leaves status as it was.
     */
    private void startTaximeterCalculation() {
        ApplicationClass.isServiceInprocess = true;
        if (LocationController.isGpsOrNetworkEnabled(TaximetroActivity.this)) {
            if (faresList.isEmpty()) {
                getParameters();
            }

            startTime = System.currentTimeMillis();
            this.status = 1;
            ValoresEstaticos.ESTADO_TAXISTA = 0;
            btnStartOrStop.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.btn_selector_stop));
            btnStartOrStop.setText(R.string.label_btn_stop);
            startGpsService();
            if (obd_enabled) {
                startOBDService();
            }
            checkStateFareButton();
            // The origin is the taxi position at the moment of starting, returned when finishing.
            latitudeOrigen = TaxiLocation.getTaxiLocation().getLatitude();
            longitudeOrigen = TaxiLocation.getTaxiLocation().getLongitude();
        } else {
            new MaterialDialog.Builder(TaximetroActivity.this)
                    .content(R.string.location_services_not_enabled_ask_for_enable)
                    .cancelable(false).negativeText(R.string.cancel_button)
                    .positiveText(R.string.accept_button)
                    .onPositive(new SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            LocationController.launchIntentEnableGPS(TaximetroActivity.this);
                        }
                    }).onNegative(new SingleButtonCallback() {

                @Override
                public void onClick(MaterialDialog dialog,
                                    DialogAction which) {
                    btnStartOrStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector_start));
                    status = 0;
                    btnStartOrStop.setText(R.string.label_btn_start);
                    clearInfo();
                }
            }).show();

        }
    }

    /**
     * Chooses REGULAR when the time of day is inside that fare's day window, otherwise NOCHE when
     * inside the NOCHE fare's night window, and otherwise returns to the fare active before the
     * call. Each window is read right after its fare is loaded, because loadFare overwrites the
     * window fields with the loaded fare's values. Every Date is pinned to the same calendar day,
     * so only the time of day is compared.
     */
    private void setDayNightFare() {
        Date my_date = Calendar.getInstance().getTime();
        // Deprecated Date setters move now onto the same fixed day as the parsed window times.
        my_date.setDate(1);
        my_date.setMonth(01);
        my_date.setYear(1979);
        Fare previousFare = currentFares;
        loadFare(initFare);
        Date day_start_time = null;
        Date day_end_time = null;
        Date night_start_time = null;
        Date night_end_time = null;
        // A missing or empty day window skips straight to the night check. A day time that fails
        // to parse returns with REGULAR loaded.
        if ((day_fare_start_time != null)
                && (day_fare_end_time != null)
                && (!day_fare_start_time.equals("") & !day_fare_end_time
                .equals(""))) {


            try {
                day_start_time = new SimpleDateFormat("HH:mm:ss")
                        .parse(day_fare_start_time);
            } catch (Exception e) {
                e.printStackTrace();

            }
            if (day_start_time == null) {
                return;
            }
            day_start_time.setDate(1);
            day_start_time.setMonth(01);
            day_start_time.setYear(1979);



            try {
                day_end_time = new SimpleDateFormat("HH:mm:ss")
                        .parse(day_fare_end_time);
            } catch (Exception e) {
                e.printStackTrace();

            }
            if (day_end_time == null) {
                return;
            }
            day_end_time.setDate(1);
            day_end_time.setMonth(01);
            day_end_time.setYear(1979);

            // When the end time is earlier than the start time, the end is moved one day later so
            // that it falls after the start; a current time after midnight is then tried on day 2.
            if (day_end_time.before(day_start_time)) {
                day_end_time.setDate(2);
            }
            if ((day_start_time != null) && (day_end_time != null)) {
                if (inWindow(my_date, day_start_time, day_end_time)) {
                    return;
                }
            }
        }


        // Not inside the day window, so NOCHE is tried. If no fare has type NOCHE, loadFare leaves
        // the REGULAR parameters in place, and the night window is then read from that fare.
        loadFare("NOCHE");

        if ((night_fare_start_time != null)
                && (night_fare_end_time != null)
                && (!night_fare_start_time.equals("") & !night_fare_end_time
                .equals(""))) {


            try {
                night_start_time = new SimpleDateFormat("HH:mm:ss")
                        .parse(night_fare_start_time);
            } catch (Exception e) {
                e.printStackTrace();

            }
            // A night time that fails to parse returns with NOCHE loaded.
            if (night_start_time == null) {
                return;
            }
            night_start_time.setDate(1);
            night_start_time.setMonth(01);
            night_start_time.setYear(1979);


            try {
                night_end_time = new SimpleDateFormat("HH:mm:ss")
                        .parse(night_fare_end_time);
            } catch (Exception e) {
                e.printStackTrace();

            }
            if (night_end_time == null) {
                return;
            }
            night_end_time.setDate(1);
            night_end_time.setMonth(01);
            night_end_time.setYear(1979);

            if (night_end_time.before(night_start_time)) {
                night_end_time.setDate(2);
            }
            if ((night_start_time != null) && (night_end_time != null)) {
                if (inWindow(my_date, night_start_time, night_end_time)) {
                    return;
                }
            }
        }
        // Outside both windows, the earlier fare is reloaded by its type. When called from
        // getTaximeterFares, the loadFare call just before this method has already set that fare,
        // so previousFare is non-null there.
        currentFares = previousFare;
        loadFare(currentFares.getType());
    }

    /**
     * Whether now falls strictly inside the window of setDayNightFare; when the end was moved to day
     * 2 (a window across midnight), a time after midnight is tried on day 2 too.
     */
    private static boolean inWindow(Date now, Date start, Date end) {
        // Example: for 22:00:00 to 06:00:00 the end moves to day 2. Then 23:00 passes the first
        // test, 02:00 fails it but 02:00 on day 2 is before 06:00 on day 2, and 21:00 fails both.
        // A time exactly at start is outside the window.
        return now.after(start) && now.before(end)
                || end.getDate() == 2 && new Date(now.getTime() + TimeUnit.DAYS.toMillis(1)).before(end);
    }

    private void initTaximetroLocationService() {
        // The location service reports through this pending result, which arrives in
        // onActivityResult with request code 333. Binding creates the service if needed, and
        // connectionGPS receives the binder.
        PendingIntent pendingIntent = createPendingResult(333, new Intent(), 0);
        bindService(new Intent(this.getApplicationContext(),
                TaximetroLocationService.class).putExtra("pendingIntent", pendingIntent),
                connectionGPS, Context.BIND_AUTO_CREATE);
    }

    private void initTaximetroOBDService() {
        // Same as the GPS binding, but OBD reports arrive with request code 334 and connectionOBD
        // receives the binder.
        PendingIntent pendingIntent = createPendingResult(334, new Intent(), 0);
        bindService(new Intent(this.getApplicationContext(),
                TaximetroOBDService.class).putExtra("pendingIntent", pendingIntent),
                connectionOBD, Context.BIND_AUTO_CREATE);
    }

    /**
     * Null until a fare has been loaded.
     */
    private Fare getCurrentFare() {
        return currentFares;
    }

    /**
     * Rebuilds the airport list from the current fare: NINGUNO first, then each supplement of type
     * AEROPUERTO, with supplementList holding the same supplements one index lower. With no
     * current fare, both lists keep their old contents.
     */
    private void downloadSupplements() {
        if (getCurrentFare() != null) {
            arr_airport = new ArrayList<>();
            arr_airport.add("NINGUNO");
            supplementList = new ArrayList<>();
            if (getCurrentFare().getSupplements() != null) {
                for (Supplement airport : getCurrentFare().getSupplements()) {
                    if (airport.getType().equalsIgnoreCase(
                            "AEROPUERTO")) {
                        arr_airport.add(airport.getName());
                        supplementList.add(airport);
                    }
                }
            }
        }
    }

    /**
     * Takes the door-to-door and holiday extras from the current fare by type, ignoring case; a
     * later extra of the same type replaces an earlier one. An empty or missing list disables both
     * buttons. When the fare has extras but none of one type, that field keeps its previous value.
     */
    private void downloadExtras() {

        if (getCurrentFare() != null) {
            extrasList = getCurrentFare().getExtras();
            if (extrasList != null && extrasList.size() > 0) {
                List<String> arr_extras = new ArrayList<>();
                for (Extra extra : extrasList) {
                    if (extra.getExtra_type().equalsIgnoreCase("doortodoor")) {
                        doortodoor_extra = extra;
                        continue;
                    }
                    if (extra.getExtra_type().equalsIgnoreCase("holiday")) {
                        holiday_extra = extra;
                        continue;
                    }
                }
            } else {
                btnDoorToDoorExtra.setEnabled(false);
                btnHolidayExtra.setEnabled(false);
            }
        }


    }

    /**
     * Choosing NINGUNO clears the amount but leaves airport_supplement_set false, so the list can
     * be opened again. Choosing a supplement sets the flag, and the button then stops opening the
     * list.
     */
    private void showSupplementList(final List<String> arr_items) {

        final MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .title(R.string.title_msg_airport).items(arr_items)
                .itemsCallback(new ListCallback() {

                    @Override
                    public void onSelection(MaterialDialog dialog, View view,
                                            int which, CharSequence text) {
                        // Item 0 is the NINGUNO entry added in downloadSupplements. The other
                        // items are the airport supplements kept in supplementList, at which - 1.
                        if (which == 0) {
                            btnAirportFare
                                    .setBackgroundResource(R.drawable.button_selector);
                            airport_supplement = 0;
                        } else {
                            btnAirportFare
                                    .setBackgroundResource(R.drawable.button_selector_pressed);
                            airport_supplement = supplementList.get(which - 1).getPrice();
                            airport_supplement_set = true;
                        }
                    }
                }).show();
    }

    /**
     * Lists the names of the OFERTA fares; choosing one loads the OFERTA fare with that name
     * through loadDealFare.
     */
    private void showDealsList() {
        List<String> arr_deals = new ArrayList<>();
        for (Fare fare : faresList) {
            if (fare.getType().equalsIgnoreCase("OFERTA")) {
                arr_deals.add(fare.getName());
            }
        }
        new MaterialDialog.Builder(this).title(R.string.title_msg_deals)
                .items(arr_deals)
                .itemsCallback(new ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view,
                                            int which, CharSequence text) {
                        loadDealFare(text.toString());
                    }
                }).show();
    }

    /**
     * Asks for a toll or other extra amount, filled in with the current value. An amount above 0
     * sets extras_supplement_set, after which the toll button stops opening the dialog. An amount
     * of 0 clears extra_expenses, and empty text leaves it unchanged.
     */
    private void showExtrasDialog() {


        MaterialDialog mDialog = new MaterialDialog.Builder(this).title(R.string.lbl_extras)
                .customView(R.layout.custom_input_view, true)
                .positiveText(R.string.accept_button)
                .onPositive(new SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        EditText myText = (EditText) dialog.findViewById(R.id.txtAmount);
                        if (!myText.getText().toString().isEmpty()) {
                            extra_expenses = Double.parseDouble(myText.getText().toString());
                            if (extra_expenses > 0) {
                                btnToll.setBackgroundResource(R.drawable.button_selector_pressed);
                                extras_supplement_set = true;
                            } else {
                                btnToll.setBackgroundResource(R.drawable.button_selector);
                            }
                        } else {
                            btnToll.setBackgroundResource(R.drawable.button_selector);
                        }

                    }
                }).build();
        // The dialog is shown only when its custom layout was inflated.
        if (mDialog.getCustomView() != null) {
            EditText myText = mDialog.getCustomView().findViewById(
                    R.id.txtAmount);
            myText.setText(String.valueOf(extra_expenses));
            mDialog.show();
        }
    }

    /**
     * Asks for permissions on API 23 and later, then starts the GPS counter if location is on. The
     * counter starts here only when connectionGPS has already set the service reference, because a
     * bind started here completes later.
     */
    private void startGpsService() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        }
        if (!LocationController.isGpsOrNetworkEnabled(TaximetroActivity.this)) {
            new MaterialDialog.Builder(TaximetroActivity.this)
                    .content(R.string.location_services_not_enabled_ask_for_enable)
                    .cancelable(false).negativeText(R.string.cancel_button)
                    .positiveText(R.string.accept_button)
                    .onPositive(new SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            LocationController.launchIntentEnableGPS(TaximetroActivity.this);
                        }
                    }).onNegative(new SingleButtonCallback() {

                @Override
                public void onClick(MaterialDialog dialog,
                                    DialogAction which) {
                    btnStartOrStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector_start));
                    status = 0;
                    btnStartOrStop.setText(R.string.label_btn_start);
                    clearInfo();
                }
            }).show();

        } else {

            if (!isServiceBound) {
                initTaximetroLocationService();
            }
            if (taximetroLocationService != null) {
                taximetroLocationService.startCounter();
            }
        }
    }

    /**
     * Passes the fare's minimum speed to the OBD service before starting its counter. Binding is
     * attempted only when neither service is bound, since isServiceBound is shared by both
     * connections.
     */
    private void startOBDService() {
        if (!isServiceBound) {
            if (obd_enabled) {
                initTaximetroOBDService();
            }
        }
        if (taximetroOBDService != null) {
            taximetroOBDService.setMinimumSpeed(minimum_speed_charge);
            taximetroOBDService.startCounter();
        }
    }

    /**
     * Reacquires the wake lock released in onPause and rebinds the services when the shared flag
     * says none is bound.
     */
    @Override
    protected void onResume() {
        super.onResume();
        wakelock.acquire();
        if (!isServiceBound) {
            initTaximetroLocationService();
            if (obd_enabled) {
                initTaximetroOBDService();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (wakelock.isHeld()) {
            wakelock.release();
        }
    }

    /**
     * Releases the lock, unbinds the services, dismisses the fare dialog and interrupts both
     * threads so their loops end. Both connections are unbound when OBD is enabled, because one
     * flag covers both.
     */
    @Override
    protected void onDestroy() {
        if (wakelock.isHeld()) {
            wakelock.release();
        }
        if (isServiceBound) {
            if (connectionGPS != null) {
                unbindService(connectionGPS);
            }
            if (obd_enabled) {
                if (connectionOBD != null) {
                    unbindService(connectionOBD);
                }
            }
            isServiceBound = false;
        }
        dismissProgressDialog();
        thread.interrupt();
        pauseThread.interrupt();
        ApplicationClass.taximeterFromNormalFlow = false;
        super.onDestroy();
    }

    /**
     * Restores the trip counters and the fare saved by onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        distanceTraveledInMeters = savedInstanceState
                .getDouble("distanceTraveledInMeters");
        counterDistanceTraveledInMeters = savedInstanceState
                .getDouble("counterDistanceTraveledInMeters");
        before_interurban_amount = savedInstanceState.getDouble("before_interurban_amount");
        extra_expenses = savedInstanceState.getDouble("extras");
        airport_supplement = savedInstanceState.getDouble("supplement");
        startTime = savedInstanceState.getLong("startTime");
        status = savedInstanceState.getInt("status");
        extras = savedInstanceState.getBundle("bundle_extras");
        currentFares = savedInstanceState.getParcelable("current_fares");
        priceExtraDistance = savedInstanceState.getDouble("priceExtraDistance");
        priceExtraMinutes = savedInstanceState.getDouble("priceExtraMinutes");
        startPauseTime = savedInstanceState.getLong("startPauseTime");
        pricingElapsedTime = savedInstanceState.getDouble("pricingElapsedTime");
        // If the trip was running, the counters and the fare-button lock are started again as in
        // startTaximeterCalculation, but startTime keeps its saved value.
        if (status == 1) {
            btnStartOrStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector_stop));
            btnStartOrStop.setText(R.string.label_btn_stop);
            startGpsService();
            if (obd_enabled) {
                startOBDService();
            }
            checkStateFareButton();
        }
    }

    /**
     * Saves the trip state and starts the accumulated distance counter, from zero, in the service
     * for the meter in use. The service then collects distance while the activity is away, and the
     * connection callbacks add it to both distance fields on the next bind. The calculatePrice
     * call here also refreshes totalprice and the amount fields.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (wakelock.isHeld()) {
            wakelock.release();
        }
        savedInstanceState.putBundle("bundle_extras", extras);
        savedInstanceState.putParcelable("current_fares", getCurrentFare());
        savedInstanceState.putDouble("distanceTraveledInMeters",
                distanceTraveledInMeters);
        savedInstanceState.putDouble("counterDistanceTraveledInMeters",
                counterDistanceTraveledInMeters);
        savedInstanceState.putLong("startTime", startTime);
        savedInstanceState.putInt("status", status);
        savedInstanceState.putDouble("extras", extra_expenses);
        savedInstanceState.putDouble("supplement", airport_supplement);
        savedInstanceState.putDouble("before_interurban_amount", before_interurban_amount);
        savedInstanceState.putDouble("total_without_extras", calculatePrice(true));
        savedInstanceState.putParcelable("current_fares", currentFares);
        savedInstanceState.putDouble("priceExtraDistance", priceExtraDistance);
        savedInstanceState.putDouble("priceExtraMinutes", priceExtraMinutes);
        savedInstanceState.putLong("startPauseTime", startPauseTime);
        savedInstanceState.putDouble("pricingElapsedTime", pricingElapsedTime);
        if (meterGPS() && taximetroLocationService != null) {
            taximetroLocationService.resetAccumulatedDistanceCounter();
            taximetroLocationService.startAccumulatedDistanceCounter();
        } else if (meterOBD() && taximetroOBDService != null) {
            taximetroOBDService.resetAccumulatedDistanceCounter();
            taximetroOBDService.startAccumulatedDistanceCounter();
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CALL_TAXIMETRO:
                // A RESULT_OK with extras from the called screen is passed on unchanged and this
                // screen closes. Any other result is ignored.
                if (resultCode == RESULT_OK && data != null
                        && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case 333:
                // A location report counts only while running. speed is replaced only when GPS is
                // the meter, so while OBD is the meter these GPS distances are not added.
                isGPSActive = data.getBooleanExtra("gps_status", false);
                if (resultCode == TaximetroLocationService.RESULT_LOCATION) {
                    if (status == 1) {
                        lastTimeUpdated = System.currentTimeMillis();
                        if (meterGPS() && data.hasExtra("taximetro_speed")) {
                            speed = data.getDoubleExtra("taximetro_speed", 0);
                            tvSpeed.setText(getString(R.string.obd_speed) + String.valueOf(speed));

                        }
                        // Example: with a threshold of 5 and speed 8, a 12 m step adds 12 to both
                        // distances. With speed 3 it adds only to the counter, and with speed 0.4
                        // it adds to neither.
                        if (meterGPS()) {
                            if (minimum_speed_charge > 0
                                    && speed > minimum_speed_charge) {
                                distanceTraveledInMeters += data.getDoubleExtra("distance", 0);
                            }
                            if (speed > 0.5) {
                                counterDistanceTraveledInMeters += data.getDoubleExtra("distance", 0);
                            }
                        }
                    }
                }

                if (resultCode == TaximetroLocationService.RESULT_GPS_STATUS) {
                    // When the extra is absent, the value defaults to GPS_STATUS_LOST. If it is
                    // GPS_STATUS_LOST and the OBD link is connected, the meter moves to OBD. Any
                    // other value returns it to GPS.
                    int gps_status = data.getIntExtra("gps_status", TaximetroLocationService.GPS_STATUS_LOST);
                    if (gps_status == TaximetroLocationService.GPS_STATUS_LOST && MainActivity._obdThread != null
                            && MainActivity._obdThread.isConnected()) {
                        tvMeter.setText("OBD");
                        meter = 2;
                    } else {
                        tvMeter.setText("GPS");
                        meter = 1;
                    }
                }
                break;
            // OBD reports always update the read-error state. While running, the report's distance
            // is kept for updateUI's GPS-to-OBD switch. When OBD is the meter, the distance is
            // added with the same speed rules as GPS, and also to obdDistanceTraveledInMeters.
            case 334:
                isGPSActive = data.getBooleanExtra("gps_status", false);
                updateOBDSpeed(data.getDoubleExtra("taximetro_speed", 0));
                if (status == 1) {
                    if (meterOBD() && data.hasExtra("taximetro_speed")) {
                        speed = data.getDoubleExtra("taximetro_speed", 0);
                        tvSpeed.setText(getString(R.string.obd_speed)
                                + String.valueOf(speed));
                    }
                    obdLastDistanceTraveledInMeters = data.getDoubleExtra(
                            "distance", 0);
                    if (meterOBD()) {
                        if (minimum_speed_charge > 0
                                && speed > minimum_speed_charge) {
                            obdDistanceTraveledInMeters += data.getDoubleExtra(
                                    "distance", 0);
                            distanceTraveledInMeters += data.getDoubleExtra(
                                    "distance", 0);
                        }
                        if (speed > 0.5) {
                            counterDistanceTraveledInMeters += data
                                    .getDoubleExtra("distance", 0);
                        }
                        // The text shows the counter distance and obdLastTimeUpdated minus now in
                        // seconds. That reads as a negative time since the previous OBD report, or
                        // as minus the current epoch seconds on the first report.
                        double nowSeconds = System.currentTimeMillis() / 1000.0;
                        tvLocationChanged.setText(getString(R.string.obd_last_read)
                                + String.format(Locale.US, "%1$,.2f",
                                counterDistanceTraveledInMeters)
                                + " "
                                + (obdLastTimeUpdated - nowSeconds));
                        obdLastTimeUpdated = System.currentTimeMillis() / 1000.0;
                    }
                }
                break;
            default:
                break;

        }

    }

    /**
     * Ticks once a second; while status is 1 and fares exist, it runs updateUI on the UI thread.
     * An interrupt from onDestroy ends the loop.
     */
    private void startMainThread() {
        thread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        sleep(1000);
                        if (status == 1) {
                            if (!faresList.isEmpty()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUI();
                                    }
                                });
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Ticks once a second while status is 3, updating elapsedPauseTime and toggling the time
     * display so it blinks. replayCalculation makes the time visible again, since a tick may have
     * hidden it.
     */
    private void startPauseTime() {
        pauseThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        sleep(1000);
                        if (status == 3) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    elapsedPauseTime = System
                                            .currentTimeMillis()
                                            - startPauseTime;
                                    if (txtTime.getVisibility() == View.VISIBLE) {
                                        txtTime.setVisibility(View.INVISIBLE);
                                    } else {
                                        txtTime.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        };
        pauseThread.start();
    }

    /**
     * Loads the fares for the service's group, falling back to the group id stored in the session.
     * With neither id, no request is made and faresList stays empty. The progress dialog shows
     * only when the activity is resumed, so the call from onCreate shows none.
     */
    private void getParameters() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            idialog = ProgressDialog.show(this,
                    getString(R.string.loading_fare),
                    getString(R.string.please_wait));
            idialog.setCancelable(false);
        }
        int id = 0;
        if (service != null && service.getAgrupation() != null && service.getAgrupation().getId() != null) {
            // The group id is stored as a string and must parse as an int.
            id = Integer.parseInt(service.getAgrupation().getId());
            getTaximeterFares(id);
        } else if (SessionManager.getInstance(getApplicationContext()).getAgrupationTaximetroId() != 0) {
            id = SessionManager.getInstance(getApplicationContext()).getAgrupationTaximetroId();
            getTaximeterFares(id);
        }

    }

    /**
     * Applies the fare list. It appends every fare, makes the first one marked X the current fare
     * if none is set, and loads that fare or the first fare. setDayNightFare then chooses by time
     * of day. With hidden calculation the meter starts at once. A failed request returns to idle
     * with a network error. The recovered trip is fetched afterwards unless the screen came from
     * the normal flow.
     */
    private void getTaximeterFares(int id) {
        repository.getTaximeterFares(id).observe(this, resource -> {
            if (resource.getStatus() == Resource.Status.SUCCESS && resource.getData() != null) {
                FaresList fares = resource.getData();
                for (Fare fare : fares.getFares()) {
                    faresList.add(fare);
                    // The null check keeps a fare that was already set, such as one restored from
                    // saved state.
                    if (fare.getDefault_fare() != null && fare.getDefault_fare().equalsIgnoreCase("X") && (currentFares == null)) {
                        currentFares = fare;
                    }
                }
                if (fares.getFares().size() > 0) {
                    if (getCurrentFare() != null) {
                        loadFare(getCurrentFare().getType());
                    } else {
                        loadFare(faresList.get(0).getType());
                    }
                    setDayNightFare();
                } else if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    Utility.errorDialog(this);
                }
                if (SessionManager.getInstance(this).getHideCalculation()) {
                    startTaximeterCalculation();
                }
            } else {
                btnStartOrStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector_start));
                status = 0;
                btnStartOrStop.setText(R.string.label_btn_start);
                Utility.networkErrorDialog(this);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!isDestroyed()) {
                    dismissProgressDialog();
                }
            } else {
                dismissProgressDialog();
            }

            System.out.print("+++fromNormalFlow B -    " + ApplicationClass.taximeterFromNormalFlow);
            // taximeterFromNormalFlow is cleared in onDestroy. While it is false, the server's
            // recovered trip is applied over the local counters.
            if (!ApplicationClass.taximeterFromNormalFlow) {
                getServiceRecovered();
            }
        });
    }

    /**
     * Restores a trip known to the server. A positive distance replaces the counter, onboard_time
     * becomes startTime through Utility.getTime, and a positive timeElapsed puts the meter in the
     * running state before the display is refreshed.
     */
    private void getServiceRecovered() {
        repository.getServiceRecoverTaximeter().observe(this, resourceRecoverTaximeter -> {
            if (resourceRecoverTaximeter.getStatus() == Resource.Status.SUCCESS && resourceRecoverTaximeter.getData() != null) {
                RecoverTaximeter recoverTaximeter = resourceRecoverTaximeter.getData();
                if (recoverTaximeter.distance > 0) {
                    counterDistanceTraveledInMeters = recoverTaximeter.distance;
                }
                if (recoverTaximeter.onboard_time != null && !recoverTaximeter.onboard_time.isEmpty()) {
                    startTime = Utility.getTime(recoverTaximeter.onboard_time);
                }
                if (recoverTaximeter.timeElapsed > 0) {
                    status = 1;
                    btnStartOrStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector_stop));
                    btnStartOrStop.setText(R.string.label_btn_stop);
                }
                updateUI();
            }
        });
    }

    /**
     * Navigates to the service destination only when its latitude is set.
     */
    private void launchDirection() {
        if (service != null && !TextUtils.isEmpty(service.getDestinationLatitude())) {
            MapsUtils.startNavegation(service.getDestinationLatitude(), service.getDestinationLongitude(), getBaseContext());
        }
    }

    /**
     * Counts whole time steps in the charged time, minus the steps covered by the included
     * minutes. Example: 600,000 ms charged is 600 s, and a step of 1 minute is 60 s, giving 10
     * steps. Three included minutes cover 3 steps, so 7 steps at 0.2 give 1.4. A negative result
     * becomes 0.
     */
    private void calculateTimeAmount() {

        int elapsed_time = (int) TimeUnit.SECONDS.convert((long) pricingElapsedTime,
                TimeUnit.MILLISECONDS);
        int time_for_amount = (int) (tiempo_precio_adicional * 60.0);

        // The integer divisions truncate, so a partly elapsed step is not charged.
        int post_time_count = ((time_for_amount != 0) ? (elapsed_time / time_for_amount)
                : 0)
                - ((int) (minutos_incluidos * 60 / time_for_amount));

        priceExtraMinutes = (post_time_count * precio_minuto_adicional);

        if (priceExtraMinutes < 0) {
            priceExtraMinutes = 0.0;
        }
    }

    /**
     * Charges the distance beyond the included distance at step_price per step_distance, without
     * rounding to whole steps. Example: 3,500 m with 1,000 m included and 250 m steps at 0.5 gives
     * 10 steps, so 5.0.
     */
    private void calculateDistanceAmount() {
        double post_distance_count = (counterDistanceTraveledInMeters - distancia_incluida) / step_distance;

        // While running, the distance amount is only refreshed every 10 seconds
        if (finished_service
                || (elapsed_time_seconds > 0 && elapsed_time_seconds % 10 == 0)) {
            lastPriceExtraDistance = (post_distance_count * step_price);
            priceExtraDistance = lastPriceExtraDistance;
        } else {
            priceExtraDistance = lastPriceExtraDistance;
        }
    }

    /**
     * Returns 0 before the meter has a startTime. Otherwise it starts from flag-down plus minimum,
     * adds or compares the time and distance amounts, caps the result at maximum_rate and rounds
     * it when the fare says SI. Extras are added last, so they are neither capped nor rounded. It
     * writes totalprice and the amount fields, so every call also changes that state.
     */
    private double calculatePrice(boolean withoutExtras) {
        double extra_amount = 0;
        if (!withoutExtras) {
            extra_amount = airport_supplement + extra_expenses + before_interurban_amount;
            if (doortodoor_extra_enabled && doortodoor_extra != null) {
                extra_amount += doortodoor_extra.getPrice();
            }
            if (holiday_extra_enabled && holiday_extra != null) {
                extra_amount += holiday_extra.getPrice();
            }
        }
        if (startTime == 0) {
            return 0;
        }
        totalprice = bajada_bandera + tarifa_minima;

        if (rate_time_distance) {
            calculateTimeAmount();
            totalprice += priceExtraMinutes;
            if (counterDistanceTraveledInMeters >= distancia_incluida) {
                calculateDistanceAmount();
                totalprice += priceExtraDistance;
            }
        } else {
            // Time is charged only when there is no speed threshold or the speed is under it;
            // otherwise priceExtraMinutes keeps its last value.
            if (minimum_speed_charge == 0) {
                calculateTimeAmount();
            } else if (minimumSpeedChargeReached()) {
            } else {
                calculateTimeAmount();
            }

            // Below the included distance, the distance amount keeps its previous value.
            if (counterDistanceTraveledInMeters >= distancia_incluida) {
                calculateDistanceAmount();
            }
            // Example: flag-down 1.5, minimum 3, time 1.4 and distance 5.0 give amounts of 6.4,
            // above 3, so the total is 1.5 + 6.4 = 7.9. With only 2.0 in amounts, the total stays
            // 1.5 + 3 = 4.5.
            if (priceExtraDistance + priceExtraMinutes > tarifa_minima) {
                totalprice = bajada_bandera + priceExtraMinutes + priceExtraDistance;
            }
        }

        // Example: a cap of 20 turns 23.4 into 20 before rounding and extras.
        if (maximum_rate != null && maximum_rate > 0
                && totalprice >= maximum_rate) {
            totalprice = maximum_rate;
        }


        // Math.round rounds halves up, so 7.5 becomes 8.
        if ((getCurrentFare() != null && getCurrentFare().getRound().equalsIgnoreCase("SI"))) {
            totalprice = Math.round(totalprice);
        }
        totalprice += extra_amount;
        return totalprice;
    }

    /**
     * Recomputes elapsed time from startTime, chooses between GPS and OBD, grows the charged time,
     * and shows distance, time and price. It runs on the UI thread once a second from
     * startMainThread and once from getServiceRecovered.
     */
    private void updateUI() {
        long elapsedMillis = System.currentTimeMillis() - startTime;
        String caltime = Utility.formatTime(elapsedMillis);
        double sinceLastGpsMillis = System.currentTimeMillis() - lastTimeUpdated;
        elapsed_time_seconds = (int) TimeUnit.SECONDS.convert(elapsedMillis,
                TimeUnit.MILLISECONDS);
        elapsed_time_minutes = (int) TimeUnit.MINUTES.convert(elapsedMillis,
                TimeUnit.MILLISECONDS);
        // The GPS check runs only after a GPS report since lastTimeUpdated was last cleared.
        // Switching to OBD clears it, so the switch and its one-off distance addition happen once
        // until the next GPS report.
        if (lastTimeUpdated > 0) {
            tvLocationChanged.setText(getString(R.string.obd_lastgps)
                    + String.valueOf(sinceLastGpsMillis));
            // Switch to OBD distance when GPS updates are stale or inaccurate
            if ((sinceLastGpsMillis > 1500 || TaxiLocation.getAccuracy() > 10)
                    && meterGPS() && obd_enabled && MainActivity._obdThread != null && MainActivity._obdThread.isConnected()) {
                if (speed > 0.5) {
                    distanceTraveledInMeters += obdLastDistanceTraveledInMeters;
                    counterDistanceTraveledInMeters += obdLastDistanceTraveledInMeters;
                }
                meter = 2;
                lastTimeUpdated = 0.0;
                tvMeter.setText("OBD");
            } else {
                meter = 1;
                tvMeter.setText("GPS");
            }
            lastTimeDiff = sinceLastGpsMillis;
        }
        // Charged time grows only while time is charged. Example: ticks at 5,000 and 6,020 ms add
        // 1,020 ms.
        if (minimum_speed_charge == 0 || !minimumSpeedChargeReached()) {
            if (lastPricingElapsedTime == 0) {
                lastPricingElapsedTime = elapsedMillis;
            }

            // Each tick adds the real elapsed gap. Normally that gap is about 1,000 ms.
            pricingElapsedTime = pricingElapsedTime + (elapsedMillis - lastPricingElapsedTime);
        }
        lastPricingElapsedTime = elapsedMillis;
        if (getCurrentFare() != null) {
            lblDistanceMeasure.setText(getCurrentFare().getSymbol());
            lblCurSymbol.setText(getCurrentFare().getCurrency_symbol());

            // METRO fares show kilometres and MILLA fares show miles; any other measurement shows
            // 0.0.
            double distance_to_show = 0;
            if (getCurrentFare().getMeasurement_name().equalsIgnoreCase(
                    "METRO")) {
                distance_to_show = Utility
                        .meterToKm(counterDistanceTraveledInMeters);
            } else if (getCurrentFare().getMeasurement_name()
                    .equalsIgnoreCase("MILLA")) {
                distance_to_show = Utility
                        .meterToMile(counterDistanceTraveledInMeters);
            }
            txtDistance.setText(String.format(Locale.US, "%1$,.1f",
                    distance_to_show));
        } else if (minimum_speed_charge > 0 && speed >= minimum_speed_charge) {
            txtDistance.setText(String.format(Locale.US, "%1$,.1f", 0.0));
        }


        txtTime.setText(caltime);

        // Rounded fares show no decimals. Others show two decimals with grouping commas, which
        // finishTaximeterCalculation strips before parsing.
        if (getCurrentFare() != null) {
            if (getCurrentFare().getRound().equalsIgnoreCase("SI")) {
                txtPrice.setText(String.format(Locale.US, "%.0f", calculatePrice(false)));
            } else {
                txtPrice.setText(String.format(Locale.US, "%1$,.2f", calculatePrice(false)));
            }
        }

    }

    /**
     * Locks fare changes once the meter runs. The special-fares button is always disabled, and the
     * time and interurban buttons stay enabled only when they match the current fare type.
     * enableAllButton, called from clearInfo, undoes this.
     */
    public void checkStateFareButton() {
        if (getCurrentFare() != null) {
            btnSpecialFares.setEnabled(false);
            if (!getCurrentFare().getType().equalsIgnoreCase("TIEMPO")) {
                btnByTimeFares.setEnabled(false);
            }
            if (!getCurrentFare().getType().equalsIgnoreCase("INTERURBANA")) {
                btnInterurbanFare.setEnabled(false);
            }
        }
    }

    public void enableAllButton() {
        btnByTimeFares.setEnabled(true);
        btnSpecialFares.setEnabled(true);
        btnInterurbanFare.setEnabled(true);
    }

    /**
     * Zeroes the counters, times, amounts and supplement flags, and resets the display and fare
     * buttons. The door-to-door and holiday flags and the button backgrounds stay as they are.
     */
    private void clearInfo() {

        distanceTraveledInMeters = 0;
        counterDistanceTraveledInMeters = 0;
        txtTime.setText(getString(R.string.initialized_time));
        txtDistance.setText(String.format(Locale.US, "%1$,.2f",
                counterDistanceTraveledInMeters));
        txtPrice.setText(String.format(Locale.US, "%1$,.2f", 0.0));
        before_interurban_amount = 0;
        extra_expenses = 0;
        airport_supplement = 0;
        startTime = 0;
        stopTime = 0;
        elapsedPauseTime = 0;
        startPauseTime = 0;
        speed = -1;
        lastTimeUpdated = 0;
        counterDistanceTraveledInMeters = 0;
        totalprice = 0;
        priceExtraMinutes = 0;
        priceExtraDistance = 0;
        lastPriceExtraDistance = 0;
        lastTimeDiff = 0;
        pricingElapsedTime = 0;
        lastPricingElapsedTime = 0;
        obd_read_error_shown = false;
        obdLastTimeUpdated = 0;
        elapsed_time_seconds = 0;
        elapsed_time_minutes = 0;
        finished_service = false;
        airport_supplement_set = false;
        extras_supplement_set = false;
        enableAllButton();
    }

    /**
     * Restores the unselected background of the three fare buttons before loadFare highlights one.
     */
    public void initStateAllButtonFare() {
        btnByTimeFares
                .setBackgroundResource(R.drawable.btn_sup_background);
        btnSpecialFares
                .setBackgroundResource(R.drawable.btn_sup_background);
        btnInterurbanFare
                .setBackgroundResource(R.drawable.btn_sup_background);
    }

    /**
     * Restores the toll and airport backgrounds; called after the result is set when finishing.
     */
    public void initStateAllButtonSupplement() {
        btnToll
                .setBackgroundResource(R.drawable.btn_sup_background);
        btnAirportFare
                .setBackgroundResource(R.drawable.btn_sup_background);
    }

    /**
     * Copies every parameter of the fare marked X into the pricing fields; if several fares are
     * marked, the last one wins.
     */
    private void loadDefaultFare() {
        for (Fare fare : faresList) {
            if (fare.getDefault_fare() != null && fare.getDefault_fare().equalsIgnoreCase("X")) {
                bajada_bandera = fare.getFlag_down();
                tarifa_minima = fare.getBase_price();
                maximum_rate = fare.getMaximum_rate();
                minutos_incluidos = fare.getTime_included();
                distancia_incluida = fare.getDistance_included();
                metros_precio_adicional = fare.getExtra_distance();
                precio_metros_adicional = fare.getPrice_extra_distance();
                tiempo_precio_adicional = fare.getExtra_time();
                precio_minuto_adicional = fare.getPrice_extra_time();
                minimum_speed_charge = fare.getMinimum_speed_charge();
                step_distance = fare.getStep_distance();
                step_price = fare.getStep_price();
                rate_time_distance = fare.getRate_time_distance();
                day_fare_start_time = fare.getDay_fare_start_time();
                day_fare_end_time = fare.getDay_fare_end_time();
                night_fare_start_time = fare.getNight_fare_start_time();
                night_fare_end_time = fare.getNight_fare_end_time();
                currentFares = fare;
                lblSupSelected.setText(fare.getName());
            }

        }
    }

    /**
     * Switches pricing to the fare whose type equals item, ignoring case. When several match, the
     * last one wins; when none match, the pricing fields keep their values. Extras and airport
     * supplements are then rebuilt for whichever fare is now current.
     */
    private void loadFare(String item) {
        dealFare = false;
        before_interurban_amount = 0;
        switch (item) {
            case "REGULAR":
            case "NOCHE":
                before_interurban_amount = 0;
                initStateAllButtonFare();
                break;
            case "INTERURBANA":
                // Computed with the old fare's fields before they are replaced. Example: a price
                // of 12.0 without extras is kept as 12.0, and calculatePrice adds it to the
                // interurban fare's own price.
                before_interurban_amount = calculatePrice(true);
                initStateAllButtonFare();
                btnInterurbanFare
                        .setBackgroundResource(R.drawable.button_selector_pressed);
                break;
            case "TIEMPO":
                before_interurban_amount = 0;
                initStateAllButtonFare();
                btnByTimeFares
                        .setBackgroundResource(R.drawable.button_selector_pressed);
                break;
        }
        if (faresList != null) {
            for (Fare fare : faresList) {
                if (fare.getType().equalsIgnoreCase(item)) {
                    bajada_bandera = fare.getFlag_down();
                    tarifa_minima = fare.getBase_price();
                    maximum_rate = fare.getMaximum_rate();
                    minutos_incluidos = fare.getTime_included();
                    distancia_incluida = fare.getDistance_included();
                    metros_precio_adicional = fare.getExtra_distance();
                    precio_metros_adicional = fare.getPrice_extra_distance();
                    tiempo_precio_adicional = fare.getExtra_time();
                    precio_minuto_adicional = fare.getPrice_extra_time();
                    minimum_speed_charge = fare.getMinimum_speed_charge();
                    step_distance = fare.getStep_distance();
                    step_price = fare.getStep_price();
                    rate_time_distance = fare.getRate_time_distance();
                    day_fare_start_time = fare.getDay_fare_start_time();
                    day_fare_end_time = fare.getDay_fare_end_time();
                    night_fare_start_time = fare.getNight_fare_start_time();
                    night_fare_end_time = fare.getNight_fare_end_time();
                    currentFares = fare;
                    lblSupSelected.setText(fare.getName());
                }
            }
        }
        downloadExtras();
        downloadSupplements();
    }

    /**
     * Loads the OFERTA fare with the chosen name and marks the special-fares button. Unlike
     * loadFare, it does not rebuild extras and supplements or reset before_interurban_amount.
     */
    private void loadDealFare(String item) {
        dealFare = true;
        if (faresList != null) {
            for (Fare fare : faresList) {
                if (fare.getType().equalsIgnoreCase("OFERTA") && fare.getName().equalsIgnoreCase(item)) {
                    bajada_bandera = fare.getFlag_down();
                    tarifa_minima = fare.getBase_price();
                    maximum_rate = fare.getMaximum_rate();
                    minutos_incluidos = fare.getTime_included();
                    distancia_incluida = fare.getDistance_included();
                    metros_precio_adicional = fare.getExtra_distance();
                    precio_metros_adicional = fare.getPrice_extra_distance();
                    tiempo_precio_adicional = fare.getExtra_time();
                    precio_minuto_adicional = fare.getPrice_extra_time();
                    minimum_speed_charge = fare.getMinimum_speed_charge();
                    step_distance = fare.getStep_distance();
                    step_price = fare.getStep_price();
                    rate_time_distance = fare.getRate_time_distance();
                    day_fare_start_time = fare.getDay_fare_start_time();
                    day_fare_end_time = fare.getDay_fare_end_time();
                    night_fare_start_time = fare.getNight_fare_start_time();
                    night_fare_end_time = fare.getNight_fare_end_time();
                    currentFares = fare;
                    lblSupSelected.setText(fare.getName());
                }
            }
            btnSpecialFares
                    .setBackgroundResource(R.drawable.button_selector_pressed);
            btnByTimeFares
                    .setBackgroundResource(R.drawable.btn_sup_background);

        }
    }

    /**
     * On connect, stores the service and moves any distance collected while the activity was away,
     * started in onSaveInstanceState, into both distance fields. It then stops and resets that
     * counter, so the distance is added only once.
     */
    private ServiceConnection connectionGPS = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            final TaximetroLocationService.LocalBinder localBinder = (TaximetroLocationService.LocalBinder) binder;
            taximetroLocationService = localBinder.getService();

            if (taximetroLocationService.isAccumulatedDistanceCounterEnabled()) {
                distanceTraveledInMeters += taximetroLocationService.getAccumulatedDistanceCounter();
                counterDistanceTraveledInMeters += taximetroLocationService.getAccumulatedDistanceCounter();
                taximetroLocationService.stopAccumulatedDistanceCounter();
                taximetroLocationService.resetAccumulatedDistanceCounter();
            }
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isServiceBound = false;
        }
    };

    /**
     * Same as connectionGPS for the OBD service, and it also sets the shared isServiceBound.
     */
    private ServiceConnection connectionOBD = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            final TaximetroOBDService.LocalBinder localBinder = (TaximetroOBDService.LocalBinder) binder;
            taximetroOBDService = localBinder.getService();
            isServiceBound = true;

            if (taximetroOBDService.isAccumulatedDistanceCounterEnabled()) {
                distanceTraveledInMeters += taximetroOBDService.getAccumulatedDistanceCounter();
                counterDistanceTraveledInMeters += taximetroOBDService.getAccumulatedDistanceCounter();
                taximetroOBDService.stopAccumulatedDistanceCounter();
                taximetroOBDService.resetAccumulatedDistanceCounter();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isServiceBound = false;
        }
    };

    /**
     * Back closes the screen only while an OBD read error is flagged; otherwise the press is
     * ignored, and the screen closes through finishing the trip.
     */
    @Override
    public void onBackPressed() {
        if (obd_read_error_shown) {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing when the activity is destroyed or finishing, or when the dialog is not showing.
     */
    private void dismissProgressDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        if (idialog != null && idialog.isShowing() && !isFinishing()) {
            System.out.println("+++TARIFAS dismis 4");
            idialog.dismiss();
        }
    }

    private void dismissExtrasProgressDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        if (extras_dialog != null && extras_dialog.isShowing()
                && !isFinishing()) {
            extras_dialog.dismiss();
        }
    }

    /**
     * A speed of -1 marks a failed OBD read. The first one shows a long warning and sets the flag,
     * and the first valid read after it clears the flag and shows a short notice, so each change
     * is announced once.
     */
    private void updateOBDSpeed(double speed) {
        if (speed == -1) {
            if (!obd_read_error_shown) {
                obd_read_error_shown = true;
                Toast.makeText(mContext, R.string.wrong_obd_read,
                        Toast.LENGTH_LONG).show();
            }
        } else {

            if (obd_read_error_shown) {
                obd_read_error_shown = false;
                Toast.makeText(mContext, R.string.correct_obd_read,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Works only with a service. The ViewModel gets the service id and its timer is set, and each
     * successful status update goes to processStatus.
     */
    private void initModelView() {
        if (service != null) {
            modelView = ViewModelProviders.of(this).get(StatusServiceModelView.class);
            modelView.serviceId = service.getId();
            modelView.setTimer();
            modelView.getStatus().observe(this, status -> {
                if (status != null && status.getStatus() == Resource.Status.SUCCESS && status.getData() != null) {
                    Status serviceStatus = status.getData();
                    processStatus(serviceStatus);
                }
            });
        }
    }

    /**
     * Status 4 opens the cancelled screen and closes this one. Codes 1 to 3 and 5 to 12 only
     * refresh the chat state, and any other code is ignored.
     */
    private void processStatus(Status serviceStatus) {
        switch (serviceStatus.getStatusCode()) {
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
                checkChatMessages(serviceStatus);
                break;
            case 4:
                startServicioCancelado();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the service's chat when a URL is present, so the chat button can open it. Pending
     * messages make the button blink, play a sound when the count rose, and set tempPending to the
     * count. Example: with tempPending 0, counts of 2, 3 and 3 play a sound for 2 and for the
     * first 3, but not for the second 3.
     */
    private void checkChatMessages(Status serviceStatus) {
        if (serviceStatus.getChat() != null && serviceStatus.getChat().url != null) {
            service.setChat(serviceStatus.getChat());
        }
        if (serviceStatus.getChat() != null && serviceStatus.getChat().pending_messages > 0) {

            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            llamar.startAnimation(anim);
            playSound(serviceStatus.getChat().pending_messages);
            tempPending = serviceStatus.getChat().pending_messages;
        } else {
            llamar.clearAnimation();
        }
    }

    /**
     * Plays the default notification sound only when the count is above tempPending. Errors from
     * the ringtone are printed and otherwise ignored.
     */
    private void playSound(int chat) {
        if (chat > tempPending) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);

                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the cancellation screen and closes the meter screen.
     */
    private void startServicioCancelado() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(mContext, Servicio_Cancelado_Taxista.class);
        startActivity(intent);
        finish();
    }


}
