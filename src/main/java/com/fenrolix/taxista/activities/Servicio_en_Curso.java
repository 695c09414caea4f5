/*
 * Shows a taxi service the driver is handling, read from the "service_object" intent extra, and
 * lets the driver notify the passenger, return the service or cancel it permanently. Each action
 * shows a blocking progress dialog and calls one of three presenters. The activity implements
 * their view callbacks, which dismiss the dialog and then open another screen or finish.
 * Alongside, a StatusServiceModelView reports the service status: code 4 opens Servicio_Cancelado,
 * and other listed codes update the chat state, making the chat button blink and sound when unread
 * messages rise. When timestamps are enabled, one chronometer counts up from the service start and
 * a CountDownTimer counts down to the scheduled time. The original intent extras are forwarded to
 * every screen opened next.
 */
package com.fenrolix.taxista.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.MapsUtils;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.listscheduledservice.ListScheduledServiceActivity;
import com.fenrolix.taxista.chat.ChatListActivity;
import com.fenrolix.taxista.items.CancellationReason;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.Status;
import com.fenrolix.taxista.items.service.cancel.CancelResponse;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;
import com.fenrolix.taxista.services.cancel.ServiceCancelContract;
import com.fenrolix.taxista.services.cancel.ServiceCancelPresenter;
import com.fenrolix.taxista.services.cancel_permanently.ServiceCancelPermanentlyContract;
import com.fenrolix.taxista.services.cancel_permanently.ServiceCancelPermanentlyPresenter;
import com.fenrolix.taxista.services.waiting_for_passenger.ServiceWaitingForPassengerContract;
import com.fenrolix.taxista.services.waiting_for_passenger.ServiceWaitingForPassengerPresenter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Servicio en curso
 */
public class Servicio_en_Curso extends AppCompatActivity implements
		ServiceCancelContract.ServiceCancelView,
		ServiceWaitingForPassengerContract.ServiceWaitingForPassengerView,
		ServiceCancelPermanentlyContract.ServiceCancelPermanentlyView {

	/**
	 * Set true just before the notify-passenger request and false before a cancel or return.
	 * onServiceWaitingForPassengerSuccess picks its destination screen from this flag.
	 */
	private boolean pasajero_avisado = false;
	private Context mContext;
	private Bundle mExtras;
	private ProgressDialog pDialog;
	private Service service;

	private Chronometer countDownChronometer;
	private CountDownTimer countDownTimer;
	private TextView countDownText;
	private Date scheduledAt;
	private MediaPlayer mPlayer;
	/**
	 * Shared by the start-time and scheduled-time parsing. Each date string and time string is
	 * joined with one space, so they must together match "dd/MM/yyyy HH:mm".
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	private StatusServiceModelView modelView;
	/**
	 * Last unread chat count that triggered a sound. playSound only sounds when a new count is
	 * higher, and opening the chat resets it to 0 so the next unread message sounds again.
	 */
	private int tempPending = 0;
	private ServiceCancelPresenter serviceCancelPresenter;
	private ServiceWaitingForPassengerPresenter serviceWatingForPassengerPresenter;
	private ServiceCancelPermanentlyPresenter serviceCancelPermanentlyPresenter;
	/**
	 * Filled only when the indications button is shown. A value of 0 in either coordinate makes
	 * the navigation button do nothing.
	 */
	private double latitude;
	private double longitude;
	private Button llamar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.servicio_en_curso);

		Utility.setKeepScreen(this);

		// Each presenter gets this activity as its view, so results come back through the
		// on...Success and on...Error methods below.
		serviceCancelPresenter = new ServiceCancelPresenter(this);
		serviceCancelPermanentlyPresenter = new ServiceCancelPermanentlyPresenter(this);
		serviceWatingForPassengerPresenter = new ServiceWaitingForPassengerPresenter(this);
		mContext = this;
		mExtras = this.getIntent().getExtras();
		// The rest of onCreate dereferences service without a null check, so the launching intent
		// must carry this extra.
		service = getIntent().getParcelableExtra("service_object");
		// Must run after service is read, because the view model needs the service id to start its
		// status timer.
		initModelView();

		  llamar = findViewById(R.id.pa_Boton_Llamar);
		llamar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opening the chat clears the blink and the count. A later status with unread
				// messages will blink again and, since any count exceeds 0, also sound.
				tempPending = 0;
				llamar.clearAnimation();
				Intent intent = new Intent(Servicio_en_Curso.this, ChatListActivity.class);
				intent.putExtra("service_object",service);
				startActivity(intent);
			}
		});

		TextView cliente = findViewById(R.id.ns_cliente_dato);
		TextView direccion = findViewById(R.id.ns_direccion_dato);
		TextView paymentOption = findViewById(R.id.ns_pay_method);

		Button routesheet = findViewById(R.id.buttonRuteSheet);
		// The route sheet button is only shown for a non-null, non-empty URL, which opens in the
		// browser.
		if (service.getRoadmapUrl() != null && ! service.getRoadmapUrl().isEmpty()) {
			routesheet.setVisibility(View.VISIBLE);
			routesheet.setOnClickListener(view -> Utility.openBrowser(Servicio_en_Curso.this, service.getRoadmapUrl(), true));
		} else {
			routesheet.setVisibility(View.GONE);
		}

		// A missing payment method is shown as cash.
		if (service.getPaymentMethod() != null && service.getPaymentMethod().isElectronicPayment()){
			paymentOption.setText(getString(R.string.pago_electronico));
		}else{
			paymentOption.setText(getText(R.string.pago_en_efectivo));
		}

		cliente.setKeepScreenOn(true);

		boolean showIndicationsButton = service.getShowIndicationsButton();
		LinearLayout linearLayout = findViewById(R.id.linear_navigator);
		ImageButton navigatorIntent = findViewById(R.id.navigatorIntent);
		if (showIndicationsButton){
			latitude = service.getDireccion().getLatitud();
			longitude = service.getDireccion().getLongitud();
			linearLayout.setVisibility(View.VISIBLE);
			navigatorIntent.setOnClickListener(view -> {
				// Coordinates are passed to the navigator as strings built by concatenation.
				if (latitude!= 0 && longitude!=0 ){
					MapsUtils.startNavegation(latitude + "", longitude + "",getApplicationContext());
				}
			});
		}else{
			linearLayout.setVisibility(View.GONE);
		}

		ImageButton scheduledService = findViewById(R.id.btn_scheduled);
		scheduledService.setOnClickListener(view -> startActivity(new Intent(this,ListScheduledServiceActivity.class)));


		// The customer phone goes on a second line only when the service allows showing it.
		if (service.getShowCustomerTelephone()) {
			cliente.setText(service.getCliente().getNombre() + "\r\nTlf: " + service.getCliente().getTelefono());

		} else {
			cliente.setText(service.getCliente().getNombre());

		}

		LinearLayout elapsedLayout = findViewById(R.id.layoutElapsedTime);
		LinearLayout countDownLayout = findViewById(R.id.layoutCountDown);

        String hora = null;

        // The countdown area is hidden when there is no schedule or the scheduled time is empty. A
        // non-empty time keeps it as laid out.
        if (service.getProgramacion() != null){
            hora  = service.getProgramacion().getHora();
        }
        if (hora != null){
            if (hora.equals("")){
                countDownLayout.setVisibility(View.GONE);
            }
        }else{
            countDownLayout.setVisibility(View.GONE);
        }

		// When timestamps are off, both the elapsed-time and countdown areas are hidden.
		if (service.getShowTimestamps()) {
            String startDate = service.getComienzo().getFechaComienzo();
            String startTime = service.getComienzo().getHoraComienzo();
			Date startDateTime=null;
            try {
                // If parsing fails, the elapsed area is hidden and the failure is logged to
                // Crashlytics. The countdown below is still attempted.
                startDateTime = dateFormat.parse(startDate+" "+startTime);
                Date now = new Date();
                // Example: a start 90 seconds ago gives difference 90000, so the base is set 90000
                // ms before now and the chronometer shows 01:30. A start in the future is clamped
                // to 0, which shows 00:00.
                Long difference = now.getTime() - startDateTime.getTime();
                if (difference < 0){
                    difference = 0L;
                }
                Chronometer elapsedChronometer = findViewById(R.id.elapsedTime);
                elapsedChronometer.setBase(SystemClock.elapsedRealtime() - difference);
                elapsedChronometer.start();
            } catch (ParseException e) {
                ApplicationClass.crashlytics.log("4 SERVICIO_EN_CURSO  Error al parsear la fecha de comienzo" + startDate + " " + startTime + " - " + e.getMessage());
                ApplicationClass.crashlytics.recordException(e);
                elapsedLayout.setVisibility(View.GONE);
            }

            // The countdown only starts when a non-empty scheduled time exists. Otherwise the area
            // is hidden and the case is logged.
            if (hora != null && !hora.equals("") && service.getProgramacion() != null) {
                String fechaPlanificada = service.getProgramacion().getFecha();
                try {
                    scheduledAt = dateFormat.parse(fechaPlanificada+" "+hora);
                    Date now = new Date();
                    // Milliseconds until the scheduled time. A time already past gives a
                    // non-positive duration, so the CountDownTimer finishes at once and goes
                    // straight to the overdue display.
                    Long countDown = scheduledAt.getTime() - now.getTime();
                    countDownText = findViewById(R.id.countDown);

                    countDownChronometer =  findViewById(R.id.countDownChronometer);
                    countDownChronometer.setVisibility(View.GONE);
                    // Created here and released in onDestroy. onFinish loads the ringtone into it.
                    mPlayer = new MediaPlayer();
                    countDownTimer = new CountDownTimer(countDown, 1000) {

                        public void onTick(long millisUntilFinished) {
                            // Example: 125000 ms left gives 125 seconds, 2 minutes and 5 seconds,
                            // shown as "02:05". Minutes are not wrapped at 60, so 90 minutes shows
                            // "90:00".
                            Long totalSeconds = millisUntilFinished / 1000;
                            Long minutesLeft = totalSeconds / 60;
                            Long secondsLeft = (totalSeconds - (minutesLeft * 60));
                            countDownText.setText(String.format("%02d", minutesLeft) + ":" + String.format("%02d", secondsLeft));
                        }

                        public void onFinish() {
                            // Plays the bundled ringtone resource once on the notification stream.
                            // Setup errors are only logged.
                            if (mPlayer!= null && !mPlayer.isPlaying()){
                                try {
                                    Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringtone);
                                    mPlayer.setDataSource(getApplicationContext(), sound);

                                    mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                                    mPlayer.prepare();
                                    mPlayer.start();
                                } catch (IllegalStateException e) {
                                    Log.e("Error al reproducir el ringtone\n"+e.getMessage());
                                } catch (IOException e) {
                                    Log.e("Error al reproducir el ringtone\n"+e.getMessage());
                                }
                            }
                            // Swaps the mm:ss text for a red chronometer counting time past the
                            // schedule. Its base is computed the same way as the elapsed
                            // chronometer.
                            countDownChronometer.setTextColor(Color.RED);

                            countDownText.setVisibility(View.GONE);
                            countDownChronometer.setVisibility(View.VISIBLE);

                            Long diff = new Date().getTime() - scheduledAt.getTime();
                            countDownChronometer.setBase(SystemClock.elapsedRealtime() - diff);
                            countDownChronometer.start();
                        }
                    }.start();
                } catch (ParseException e) {
                    // A bad scheduled date or time hides the countdown area and is logged to
                    // Crashlytics.
                    Log.e(getClass().getName()," Error al parsear la fecha de programacion ",e.getMessage());
                    countDownLayout.setVisibility(View.GONE);
                    ApplicationClass.crashlytics.log("4 SERVICIO_EN_CURSO Error al parsear la fecha de programacion" + fechaPlanificada + " " + hora + " - " + e.getMessage());
                    ApplicationClass.crashlytics.recordException(e);
                }
            } else {
                countDownLayout.setVisibility(View.GONE);
                ApplicationClass.crashlytics.log("4 SERVICIO_EN_CURSO  Hora programada = null " +hora);
            }
		} else {
            elapsedLayout.setVisibility(View.GONE);
            countDownLayout.setVisibility(View.GONE);
		}
		String calle;
		String numero;
		String datosExtra;
		String piso;

		// Each address part falls back to an empty string when the address or that field is null,
		// so the concatenation below never adds "null".
		if (service.getDireccion()!=null){
			if (service.getDireccion().getCalle() != null) {
				calle = service.getDireccion().getCalle();
			} else {
				calle = "";
			}

			if (service.getDireccion().getNumero() != null) {
				numero = service.getDireccion().getNumero();
			} else {
				numero = "";
			}

			if (service.getDireccion().getDatosExtra() != null) {
				datosExtra = service.getDireccion().getDatosExtra();
			} else {
				datosExtra = "";
			}

			if (service.getDireccion().getPiso() != null) {
				piso = service.getDireccion().getPiso();
			} else {
				piso = "";
			}
		}else{
			calle = "";
			numero = "";
			datosExtra = "";
			piso = "";
		}

		String viajero = service.getViajero();
		String viajeroTelefono = service.getViajeroTelefono();
		String type = service.getType();
		String destino = service.getDestinationAddress();

		// Builds one multi-line text. Example: street "Main", number "5", floor "2B" gives
		// "Main,5, 2B", and the extra data follows on its own line in parentheses. An empty street
		// is replaced by the pending-address string.
		if (TextUtils.isEmpty(calle)) {
			calle = getString(R.string.pending_address);
		}
		if (numero != null && !numero.equals("")) {
			calle = calle + "," + numero;
		}
		if (piso != null && !piso.equals("")) {
			calle = calle + ", " + piso;
		}
		if (datosExtra != null && !datosExtra.equals("")) {
			calle = calle + "\n( " + datosExtra + " )";
		}
		// The destination is also skipped when it is the literal text "null".
		if (destino != null && !destino.equals("") && !destino.equals("null")) {
			calle = calle + "\n" + getString(R.string.destination) + ": " + destino;
		}
		// The traveller name, phone and type are added below a separator line when present.
		if (viajero != null && !viajero.equals(""))
			calle += ("\n_________\n" + "Viajero: " + viajero);
		if (viajeroTelefono != null && !viajeroTelefono.equals(""))
			calle += ("\n" + "Tlf: " + viajeroTelefono);
		if (type != null && !type.equals(""))
			calle += ("\n" + "Tipo: " + type);

		direccion.setText(calle);
		// Makes web URLs and phone numbers in the composed text tappable, including the traveller
		// phone.
		Linkify.addLinks(direccion, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);

		String agrupation = service.getAgrupationName();
		TextView textViewAgrupation = findViewById(R.id.agrupation);

		// A null group name only logs and leaves the view as laid out. An empty name hides it.
		if (agrupation == null) {
			Log.d("NullPointerException", "el variable agrupation es nulo");
		}else if(agrupation.equals("")){
			textViewAgrupation.setVisibility(View.GONE);
		} else {
			textViewAgrupation.setText(agrupation);
			textViewAgrupation.setVisibility(View.VISIBLE);
		}

		Button cancelar = findViewById(R.id.sc_Boton_Cancelar);
		Button devolver = findViewById(R.id.sc_Boton_Devolver);
		Button avisar = findViewById(R.id.sc_Boton_Avisar);

		// The cancel button is hidden unless the session allows cancellation.
		if (SessionManager.getInstance(getApplicationContext()).getShowCancelation()){
			cancelar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					cancelarServicio();
				}
			});
		}else{
			cancelar.setVisibility(View.GONE);
		}

		devolver.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				devolverServicio();
			}
		});

		avisar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				avisarPasajero();
			}
		});

		TextView extraOptionsText = findViewById(R.id.text_extras);
		// The characteristics text is appended after the extras label. A null or empty value hides
		// the view.
		if (!TextUtils.isEmpty(service.getCharacteristics())){
			extraOptionsText.setVisibility(View.VISIBLE);
			extraOptionsText.setText(getString(R.string.new_service_extra_options).concat(service.getCharacteristics()));
		} else  {
			extraOptionsText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not close the screen. It opens the return dialog and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			devolverServicio();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void cancelarServicio() {

		// Asks for confirmation. Only "yes" sends the permanent cancellation.
		android.app.AlertDialog.Builder alert_box = new android.app.AlertDialog.Builder(mContext);
		alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		alert_box.setTitle(getString(R.string.title_warning));
		alert_box.setMessage(getString(R.string.ask_cancelar));

		alert_box.setNegativeButton(getString(R.string.cv_no),new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert_box.setPositiveButton(getString(R.string.cv_si),new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The non-cancelable dialog stays up until a cancel-permanently callback dismisses
				// it.
				pDialog = new ProgressDialog(mContext);
				pDialog.setCancelable(false);
				pDialog.setMessage(getString(R.string.cancelling_service));
				pDialog.setIndeterminate(true);
				pDialog.show();
				pasajero_avisado = false;

				// Uses the session token and the service id. The result arrives at
				// onServiceCancelPermanentlySuccess or onServiceCancelPermanentlyError.
				serviceCancelPermanentlyPresenter.cancelServicePermanently(SessionManager.getInstance(Servicio_en_Curso.this).getToken(),service.getId());
			}
		});

		android.app.AlertDialog alertDialog = alert_box.create(); //Obtenemos un AlertDialog
		alertDialog.show();
	}

	private void devolverServicio() {

		android.app.AlertDialog.Builder alert_box = new android.app.AlertDialog.Builder(mContext);
		alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		alert_box.setTitle(getString(R.string.ask_devolver));
		// The list of reasons shown in the return dialog. It stays empty when
		// ValoresEstaticos.taxistaNew is null.
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mContext,
				android.R.layout.select_dialog_singlechoice);

		if (ValoresEstaticos.taxistaNew!=null){
			for (CancellationReason cancellationReason : ValoresEstaticos.taxistaNew.getCancellationReasons()){
				arrayAdapter.add(cancellationReason.getDescription());
			}
		}

		alert_box.setNegativeButton(getString(R.string.cv_no),new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert_box.setPositiveButton(getString(R.string.cv_si),new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				pDialog = new ProgressDialog(mContext);
				pDialog.setCancelable(false);
				pDialog.setMessage(getString(R.string.returning_service));
				pDialog.setIndeterminate(true);
				pDialog.show();

				pasajero_avisado = false;
				// Marks the forwarded extras as returned before the request, so the screen opened
				// on success receives the flag.
				mExtras.putBoolean("returned", true);

				// The result arrives at onServiceCancelSuccess or onServiceCancelError.
				serviceCancelPresenter.cancelService(SessionManager.getInstance(Servicio_en_Curso.this).getToken(),
						service.getId());
			}
		});

		alert_box.setAdapter(arrayAdapter, null);
		android.app.AlertDialog alertDialog = alert_box.create(); //Obtenemos un AlertDialog
		// The reasons are shown as a single-choice list next to the yes and no buttons.
		alertDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				String strName = arrayAdapter.getItem(i);
				for (CancellationReason cancellationReason: ValoresEstaticos.taxistaNew.getCancellationReasons()) {
					if (strName.equals(cancellationReason.getDescription())){
					}
				}
			}
		});
		alertDialog.show();
	}

	private void avisarPasajero() {
		pDialog = new ProgressDialog(mContext);
		pDialog.setCancelable(false);
		pDialog.setMessage(getString(R.string.notifying_passenger));
		pDialog.setIndeterminate(true);
		pDialog.show();

		// Set before the request so the success callback goes to Aviso_Pasajero.
		pasajero_avisado = true;

		serviceWatingForPassengerPresenter.setPassengerWaiting(SessionManager.getInstance(this).getToken(),
				service.getId());
	}

	private void initModelView(){
		// The view model is scoped to this activity. serviceId must be set before setTimer, and
		// removeCallback in onDestroy stops it.
		modelView = ViewModelProviders.of(this).get(StatusServiceModelView.class);
		modelView.serviceId = service.getId();
		modelView.setTimer();
		// Only successful results with data reach processStatus. Loading and error results are
		// ignored.
		modelView.getStatus().observe(this, (Resource<Status> dataResource) -> {
			if (dataResource != null && dataResource.getStatus() == Resource.Status.SUCCESS) {
				if (dataResource.getData() != null){
					processStatus(dataResource.getData());
				}
			}
		});
	}

	/**
	 *	Processes the status
	 * @param status
	 */
	private void processStatus(Status status){
		// Code 4 leaves for Servicio_Cancelado. Codes 1–3 and 5–12 only refresh the chat state,
		// and any other code is ignored.
		switch (status.getStatusCode()){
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
				checkChatMessages(status);
				break;
			case 4:
				startCancelServiceClient();
				break;
			default:
				break;
		}
	}

	private void startCancelServiceClient(){
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.setClass(mContext, Servicio_Cancelado.class);
		// Forwards the original extras unchanged and closes this screen so back does not return
		// here.
		mIntent.putExtras(mExtras);
		startActivity(mIntent);
		finish();
	}

	private void checkChatMessages(Status status) {
		// Keeps the latest chat info on service, which is what the chat button passes to
		// ChatListActivity.
		if ((status.getChat()!=null && status.getChat().url !=null)){
			service.setChat(status.getChat());
		}

		// While any message is unread, each status update restarts the blink. playSound must run
		// before tempPending is updated: previous 2, now 3 sounds once and stores 3; a next update
		// still at 3 blinks silently.
		if (status.getChat()!=null && status.getChat().pending_messages > 0 ){
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500); //You can manage the blinking time with this parameter
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			llamar.startAnimation(anim);
			playSound(status.getChat().pending_messages);
			tempPending = status.getChat().pending_messages;
		}else{
			llamar.clearAnimation();
		}
	}

	private void playSound(int pending) {
		// Vibrates for 500 ms and plays the default notification sound. Any error, including a
		// null ringtone, is caught and logged.
		if (pending > tempPending) {
			try {
				Utility.setVibrate(this, 500);
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();
			} catch (Throwable t) {
				Log.e("ServicioEnCurso", t.getMessage());
			}
		}
	}

	private void startServicioCancelado() {
			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			// Used by the return and cancel success paths. The extras include "returned" when
			// coming from the return dialog.
			mIntent.setClass(mContext, Servicio_Cancelado_Taxista.class);
			mIntent.putExtras(mExtras);
			startActivity(mIntent);
			finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		// removeCallback stops the status polling. Dismissing the progress dialog here avoids
		// leaking its window when the activity is destroyed; the countdown of a scheduled service
		// is cancelled and its ringtone player released, whatever closed the screen.
		modelView.removeCallback();
		dismissProgressDialog();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		super.onDestroy();
	}

	private void dismissProgressDialog() {
		// Null-safe, so callbacks and onDestroy can call it even when no dialog was ever shown.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	@Override
	public void onServiceCancelError(String msg) {
		dismissProgressDialog();
	}

	@Override
	public void onServiceCancelSuccess(CancelResponse cancelResponse) {
		// The countdown is cancelled before leaving so its onFinish cannot ring after the screen
		// is replaced.
		dismissProgressDialog();
		pasajero_avisado = true;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		startServicioCancelado();
	}

	@Override
	public void onServiceWaitingForPassengerError(String message) {
		// On failure the static driver state is set to 1 and the screen closes without opening
		// another.
		dismissProgressDialog();
		ValoresEstaticos.ESTADO_TAXISTA = 1;
		finish();
	}

	@Override
	public void onServiceWaitingForPassengerSuccess(PutServiceResponse putServiceResponse) {
		dismissProgressDialog();
		// With the flag set, the driver moves to Aviso_Pasajero. Otherwise this goes to the
		// cancelled screen, like the cancel callbacks.
		if (pasajero_avisado) {
			Log.i("Pasajero avisado");
			pasajero_avisado = true;

			if (countDownTimer != null) {
				countDownTimer.cancel();
			}

			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.setClass(mContext, Aviso_Pasajero.class);
			mIntent.putExtras(mExtras);
			startActivity(mIntent);
			finish();
		} else {
			pasajero_avisado = true;
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			startServicioCancelado();
		}
	}

	@Override
	public void onServiceCancelPermanentlyError(String message) {
		dismissProgressDialog();
		// Shows the server message, sets the static driver state to 1 and closes the screen.
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		ValoresEstaticos.ESTADO_TAXISTA = 1;
		finish();
	}

	@Override
	public void onServiceCancelPermanentlySuccess(CancelResponse putServiceResponse) {
		// Same exit as a return: stop the countdown and open Servicio_Cancelado_Taxista.
		dismissProgressDialog();
		pasajero_avisado = true;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		startServicioCancelado();
	}
}
