/*
 * Runs the screen shown while a passenger is on board, reading the service from the launching
 * intent to fill labels and hide buttons according to session settings. It also starts a periodic
 * photo alarm and observes a status poll from StatusServiceModelView that drives chat alerts and
 * client cancellation. Stop, pause and recalculate send events carrying the taxi's current
 * position and open follow-up screens. Sliding the finish control, or an OK result from either
 * taximeter screen, calls finalizeService. The presenter then answers through
 * onServiceFinalizeSuccess, which frees the taxi or opens InformeIngresos with computed amounts
 * before finishing, or through onServiceFinalizeError.
 */
package com.fenrolix.taxista.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Connector;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.MapsUtils;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.listscheduledservice.ListScheduledServiceActivity;
import com.fenrolix.taxista.alarma.AlarmaPeriodicaFoto;
import com.fenrolix.taxista.chat.ChatListActivity;
import com.fenrolix.taxista.items.Destination;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.Status;
import com.fenrolix.taxista.items.service.detail.NumericAmounts;
import com.fenrolix.taxista.items.service.finalize.FinalizeResponse;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.pulsar_taximeter.TripData;
import com.fenrolix.taxista.services.finalize.ServiceFinalizeContract;
import com.fenrolix.taxista.services.finalize.ServiceFinalizePresenter;
import com.ncorti.slidetoact.SlideToActView;

import java.util.ArrayList;

/**
 * Acts as the presenter's view for finalization callbacks and as the listener of the finish
 * slider.
 */
public class Pasajero_Abordo extends AppCompatActivity implements ServiceFinalizeContract.ServiceFinalizeView,
		SlideToActView.OnSlideCompleteListener {

	private Context mContext;
	private Bundle extras;
	private Button stop;
	private Button recalculate;
	/**
	 * True only when the indications button is enabled and both destination coordinates are
	 * present; it decides whether the navigator button is shown and is passed to the software
	 * taximeter.
	 */
	boolean isDestination = false;
	private ImageButton navigator;
	private ImageButton pause;
	private StatusServiceModelView modelView;
	private Service service;
	
	private ImageButton llamar;
	private TextView textExtra;
		
	/**
	 * Taximeter mode from the session: "software" and "pulsar" keep the taximeter button visible
	 * and pick which screen it opens, while any other value hides the button.
	 */
	private String isTaximetro;
	private Button taximetro;
	private Bundle extrasTaximetro;
	
	private boolean enableRecalculate = true;

	/**
	 * Request codes matched in onActivityResult to tell the stop screen and the two taximeter
	 * screens apart.
	 */
	private final int CALL_TAXIMETRO = 2;
	private final int CALL_STOP_REQUEST = 1;
	private final int CALL_PULSAR_TAXIMETER = 3;

	/**
	 * Destination coordinates kept as strings, as the service returns them, and passed unchanged
	 * to navigation and the software taximeter.
	 */
	private String latitude, longitude;

	private TextView group;
	private TextView client;
	private TextView paymentMethod;
	
	private boolean allow_skip_amounts;
	private boolean skip_amounts;
	private String permalink;
	/**
	 * Filled only when the pulsar screen returns OK. onServiceFinalizeSuccess checks
	 * extrasTaximetro first, so software results win if both are set.
	 */
	private Bundle extrasPulsarTaximeter;

	private ProgressDialog pDialog;
	private ServiceFinalizePresenter finalizePresenter;
	private SlideToActView finishTrip;
	private Button buttonRuteSheet;

	/**
	 * Last pending chat count seen. The sound plays only when a new count is higher, and opening
	 * the chat resets it to 0.
	 */
	private int tempPending = 0;
	private AlarmaPeriodicaFoto mAlarma;
	private TextView underButton;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Detaches the shared pulsar taximeter thread's state handler while this screen is active.
		if (MainActivity._pulsarTaximeterThread != null)
			MainActivity._pulsarTaximeterThread.setStateChangeHandler(null);

		finalizePresenter = new ServiceFinalizePresenter(this);

		// The theme is applied before setContentView so the inflated layout uses it.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.pasajero_abordo);
		Utility.setKeepScreen(this);
		mContext = this;

		finishTrip = findViewById(R.id.slide_finish_trip);
		finishTrip.setOnSlideCompleteListener(this);

		stop = findViewById(R.id.pab_stop);
		recalculate = findViewById(R.id.pab_recalculate);
		pause = findViewById(R.id.btn_pause);
		taximetro = findViewById(R.id.pab_taximetro);
		paymentMethod = findViewById(R.id.paymentMethodText);
		llamar = findViewById(R.id.pa_Boton_Llamar);
		textExtra = findViewById(R.id.textExtraData);

		group = findViewById(R.id.txt_group);
		client = findViewById(R.id.txt_client);
		navigator = findViewById(R.id.navigatorIntent);
		buttonRuteSheet = findViewById(R.id.buttonRuteSheet);

		// The service has to be read before initModelView and getInfo, which both use it. The
		// extras bundle is later forwarded to the cancel and income screens.
		extras = getIntent().getExtras();
		service = getIntent().getParcelableExtra("service_object");
		initModelView();
		getInfo();

		onClicks();

		// Periodic photo alarm tied to this service's id. It is cancelled when finalizing or on
		// client cancellation, and set again if finalizing fails.
		mAlarma = new AlarmaPeriodicaFoto(mContext, ValoresEstaticos.licencia, ValoresEstaticos.pin, "service/", service.getId());
		mAlarma.setAlarm(ValoresEstaticos.tiempo_res);
	}


	@Override
	public void onSlideComplete(final SlideToActView slideToActView) {
		finalizeService();
	}


	/**
	 * Finalizes only when connected. When offline, the slider is reset so the driver can slide
	 * again, and the alarm keeps running.
	 */
	private void finalizeService() {
		if (Connector.isConnected(getApplicationContext())) {
			showProgressDialog(R.string.ending_service);
			// The alarm is stopped before the request is sent; onServiceFinalizeError sets it
			// again if the server refuses.
			if(mAlarma != null)
				mAlarma.cancelAlarm();

			finalizePresenter.finalizeService(SessionManager.getInstance(this).
					getToken(), service.getId());
		} else {
			finishTrip.resetSlider();
			Utility.longToast(this, R.string.error_check_conexion);
		}
	}


	private void getInfo() {
		if (service != null) {

			// If the service already arrives stopped or paused, the matching screen is opened at
			// once on top of this one; both can open if both flags are set.
			isInStop();

			isInPause();

			String group = service.getAgrupationName();
			if (group != null)
				this.group.setText(group);

			this.client.setText(service.getCliente().getNombre());

			String underText = service.getDestinationAddress();
			// The text "null" is treated as missing, just like null or empty, so no destination
			// label is written.
			if (underText != null && !underText.equals("") && !underText.equals("null")) {
				underButton = findViewById(R.id.pab_next_amount_screen);
				underButton.setText(getString(R.string.destination) + ": " + underText);
			}

			// Links in the extra address data are made clickable for web URLs and phone numbers.
			if(!TextUtils.isEmpty(service.getDireccion().getDatosExtra())){
				textExtra.setText(service.getDireccion().getDatosExtra());
				Linkify.addLinks(textExtra, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
			}else{
				textExtra.setText(R.string.not_data_extra);
			}

			// A missing payment method is shown as cash.
			if(service.getPaymentMethod() != null && service.getPaymentMethod().isElectronicPayment()){
				paymentMethod.setText(getString(R.string.passenger_board_payment)+": "+getString(R.string.pago_electronico));
			} else {
				paymentMethod.setText(getString(R.string.passenger_board_payment)+": "+getString(R.string.pago_en_efectivo));
			}

			boolean isDestinationNavigator = service.getShowIndicationsButton();

			latitude =  service.getDestinationLatitude();
			longitude = service.getDestinationLongitude();

			// Example: indications enabled, latitude "40.4" and longitude "null" gives false, so
			// the navigator button is hidden.
			isDestination = isDestinationNavigator && latitude != null && !latitude.equals("") && !latitude.equals("null") && longitude != null && !longitude.equals("") && !longitude.equals("null");

			if(!isDestination){
				navigator.setVisibility(View.GONE);
			}

			isTaximetro = SessionManager.getInstance(this).getTaximeter();

			if(!SessionManager.getInstance(this).isShowStopButton()){
				stop.setVisibility(View.GONE);
			}

			if(!SessionManager.getInstance(this).isShowRecalculateButton()){
				recalculate.setVisibility(View.GONE);
			}

			// The recalculate state lives in the session, so a button disabled after a successful
			// recalculation stays disabled when the screen is reopened; finalize success sets it
			// back to true.
			enableRecalculate = SessionManager.getInstance(this).getRecalculate();
			enableRecalculate(enableRecalculate);

			if(!isTaximetro.equals("software") && !isTaximetro.equals("pulsar"))
				taximetro.setVisibility(View.GONE);

			// With hidden calculation and the software taximeter, the taximeter opens immediately
			// without the driver pressing its button.
			if(SessionManager.getInstance(this).getHideCalculation() && isTaximetro.equals("software")){
				initTaximetroActivity(isDestination);
			}

			if(service.getRoadmapUrl() != null && !service.getRoadmapUrl().isEmpty()){
				buttonRuteSheet.setVisibility(View.VISIBLE);
				buttonRuteSheet.setOnClickListener(view -> Utility.openBrowser(this, service.getRoadmapUrl(),true));
			}else{
				buttonRuteSheet.setVisibility(View.GONE);
			}

		}
	}

	/**botones**/
	private void onClicks() {
		// Resetting tempPending to 0 means the next poll with any pending message blinks and
		// sounds again.
		llamar.setOnClickListener(view -> {
			tempPending = 0;
			llamar.clearAnimation();
			Intent intent = new Intent(Pasajero_Abordo.this, ChatListActivity.class);
			intent.putExtra("service_object", service);
			startActivity(intent);
		});

		navigator.setOnClickListener(view -> MapsUtils.startNavegation(latitude, longitude, Pasajero_Abordo.this));

		// After confirmation, the screen matching the taximeter mode opens; both screens report
		// back through onActivityResult and lead to finalizeService on OK.
		taximetro.setOnClickListener(view -> Utility.showAlertDialog(Pasajero_Abordo.this, R.string.message,R.string.message_taximetre, android.R.string.ok, true, (dialog, which) -> {

                if(isTaximetro.equals("software")){
                    initTaximetroActivity(isDestination);
                } else if(isTaximetro.equals("pulsar")){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("pulsar_taximeter_started_trip", false);
                    intent.setClass(mContext, PulsarTaximeterActivity.class);
                    startActivityForResult(intent, CALL_PULSAR_TAXIMETER);
                }
		}));

		
		recalculate.setOnClickListener(view -> Utility.showAlertDialog(Pasajero_Abordo.this, R.string.message,R.string.message_recalculate,android.R.string.ok, true, (dialog, which) -> sendRecalculateFare()));
		
		stop.setOnClickListener(view -> Utility.showAlertDialog(Pasajero_Abordo.this, R.string.message,R.string.message_parada,android.R.string.ok, true, (dialog, which) -> sendStop()));
		
		pause.setOnClickListener(view -> Utility.showAlertDialog(Pasajero_Abordo.this, R.string.message,R.string.message_pausa,android.R.string.ok, true, (dialog, which) ->{
			sendPause();
		}));

		ImageButton listScheduledService = findViewById(R.id.btn_scheduled);
		listScheduledService.setOnClickListener(view -> {
			startActivity(new Intent(Pasajero_Abordo.this, ListScheduledServiceActivity.class));
		});

	}

	/**
	 * Sends "recalculate_fare" with the taxi's current position. On success the button is disabled
	 * and the state is saved. Any failure, including a null resource or error, ends in a toast
	 * through the catch.
	 */
	private void sendRecalculateFare() {
		showProgressDialog(R.string.msg_progress_recalculating_rate);

		double tLatitude = TaxiLocation.getTaxiLocation().getLatitude();
		double tLongitude = TaxiLocation.getTaxiLocation().getLongitude();
		Destination destination = new Destination(tLatitude, tLongitude);

		modelView.sendEvent(this, service.getId(), "recalculate_fare",
				destination).observe(this, serviceResource -> {
			dismissProgressDialog();
			try {
				if (serviceResource != null && serviceResource
						.getStatus() == Resource.Status.SUCCESS &&
						serviceResource.getData() != null) {
					enableRecalculate(false);
				} else {
					Utility.longToast(
							Pasajero_Abordo.this,
							serviceResource.getError().getMessage());
				}

			} catch (Throwable t) {
				Utility.longToast(Pasajero_Abordo.this, t.getMessage());
			}
		});
	}

	/**
	 * Sends "stop" with the current position. On success it stores the server's stop time in the
	 * session and opens the stop screen for a result.
	 */
	private void sendStop() {
		showProgressDialog(R.string.msg_progress_requesting_stop);

		double tLatitude = TaxiLocation.getTaxiLocation().getLatitude();
		double tLongitude = TaxiLocation.getTaxiLocation().getLongitude();
		Destination destination = new Destination(tLatitude, tLongitude);

		modelView.sendEvent(this, service.getId(), "stop",
				destination).observe(this, serviceResource -> {
			dismissProgressDialog();
			try {
				if (serviceResource != null && serviceResource
						.getStatus() == Resource.Status.SUCCESS &&
						serviceResource.getData() != null) {

					SessionManager.getInstance(Pasajero_Abordo.this).setStopTime(
							serviceResource.getData().getService().getStopTime());
					openStopActivity();
				} else {
					Utility.longToast(
							Pasajero_Abordo.this,
							serviceResource.getError().getMessage());
				}

			} catch (Throwable t) {
				Utility.longToast(Pasajero_Abordo.this, t.getMessage());
			}
		});
	}


	/**
	 * Sends "pause" with the current position and, on success, opens the paused-service screen
	 * without waiting for a result.
	 */
	private void sendPause() {
		showProgressDialog(R.string.msg_progress_requesting_pause);

		double tLatitude = TaxiLocation.getTaxiLocation().getLatitude();
		double tLongitude = TaxiLocation.getTaxiLocation().getLongitude();
		Destination destination = new Destination(tLatitude, tLongitude);

		modelView.sendEvent(this, service.getId(), "pause",
				destination).observe(this, serviceResource -> {
			dismissProgressDialog();
			try {
				if (serviceResource != null && serviceResource
						.getStatus() == Resource.Status.SUCCESS &&
						serviceResource.getData() != null) {
					openPauseActivity();
				} else {
					Utility.longToast(
							Pasajero_Abordo.this,
							serviceResource.getError().getMessage());
				}

			} catch (Throwable t) {
				Utility.longToast(Pasajero_Abordo.this, t.getMessage());
			}
		});
	}
	
	/**
	 * Keeps icon, text colour, clickability and the saved session flag in step for the recalculate
	 * button.
	 */
	private void enableRecalculate(boolean enabled){
		int img = enabled ? R.drawable.ic_recalculate : R.drawable.ic_recalculate_disabled;
		recalculate.setCompoundDrawablesWithIntrinsicBounds(img,0,0,0);
		int color = (enabled ? R.color.black : R.color.gris_disabled);
		recalculate.setTextColor(getResources().getColor(color));
		recalculate.setEnabled(enabled);
		SessionManager.getInstance(this).setRecalculate(enabled);
	}
	
	private void isInStop(){
		if(service.getInStop()){
			openStopActivity();
		}
	}
	
	/**
	 * Started for a result so that an OK return can show the stop time and amount dialog.
	 */
	private void openStopActivity(){
		Intent intent = new Intent(Pasajero_Abordo.this, ParadaSolicitadaActivity.class)
				.putExtra("service_object", service);
		startActivityForResult(intent, CALL_STOP_REQUEST);
	}

	private void isInPause(){
		if(service.getInPause()){
			openPauseActivity();
		}
	}
	private void openPauseActivity(){
		Intent intent =  new Intent(Pasajero_Abordo.this, ServicioPausadoActivity.class)
				.putExtra("service_object", service);
		startActivity(intent);
	}
	
	
	/**
	 * Passes the destination and service to the software taximeter and raises the global
	 * taximeterFromNormalFlow flag. An OK result triggers finalization.
	 */
	private void initTaximetroActivity(boolean isDestination) {
		Intent taximetro_intent = new Intent(this,TaximetroActivity.class);
		taximetro_intent.putExtra("taximetro_from_menu", false);
		taximetro_intent.putExtra("taximetro_show_destination",isDestination);
		taximetro_intent.putExtra("destination_longitude", longitude);
		taximetro_intent.putExtra("destination_latitude", latitude);
		taximetro_intent.putExtra("service_object", service);
		ApplicationClass.taximeterFromNormalFlow = true;
		startActivityForResult(taximetro_intent, CALL_TAXIMETRO);
	}


	/* MODEL VIEW */
	private void initModelView() {
		modelView = ViewModelProviders.of(this).get(StatusServiceModelView.class);
		if (service != null) {
			modelView.serviceId = service.getId();
			modelView.setTimer();
			modelView.getStatus().observe(this, statusResource -> {
				if (statusResource != null && statusResource
						.getStatus() == Resource.Status.SUCCESS &&
						statusResource.getData() != null) {
					processStatus(statusResource.getData());
				}
			});
		}
	}

	private void processStatus(Status serviceStatus) {
		// Code 4 ends this screen. Codes 1 to 3 and 5 to 12 only refresh chat state, and any other
		// code is ignored.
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
			// the client cancelled the service
			case 4:
				startCancelServiceClient();
				break;
		}
	}

	/**
	 * Forwards the original launch extras, stops the photo alarm and finishes, so the driver can't
	 * return to this screen.
	 */
	private void startCancelServiceClient() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(mContext, Servicio_Cancelado.class);
		intent.putExtras(extras);
		mAlarma.cancelAlarm();
		startActivity(intent);
		finish();
	}

	private void checkChatMessages(Status serviceStatus) {
		// The service's chat is replaced only when the poll brings a chat with a URL.
		if(serviceStatus.getChat() != null && serviceStatus.getChat().url != null)
			service.setChat(serviceStatus.getChat());

		if(serviceStatus.getChat() != null && serviceStatus.getChat().pending_messages > 0) {

			// Alpha goes from 1 to 0 over 500 ms and then reverses without end, so the button
			// fades out and back in every second until cleared.
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			llamar.startAnimation(anim);

			playSound(serviceStatus.getChat().pending_messages);

			// Updated after playSound so the comparison uses the previous count. Example: 2 then 3
			// sounds once, and a further 3 stays silent.
			tempPending = serviceStatus.getChat().pending_messages;
		}else{
			llamar.clearAnimation();
		}
	}

	private void playSound(int pending_messages){
		if(pending_messages>tempPending){
			try {
				Utility.setVibrate(Pasajero_Abordo.this, 500);
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();
			} catch (Throwable t) {
				// Vibration or ringtone failures are only logged and never reach the driver.
				Log.e("PasajeroAbordo", t.getMessage());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case (CALL_STOP_REQUEST):
				if (resultCode == Activity.RESULT_OK) {
					if (intent != null) {
						showDialogStopTime(intent);
					}
				}
				break;
			case (CALL_TAXIMETRO):
				if (resultCode == Activity.RESULT_OK) {
					// Missing result extras still lead to finalization. If neither bundle is then
					// set, the income screen gets the amounts from the server response alone.
					if (intent != null && intent.getExtras() != null) {
						this.extrasTaximetro = intent.getExtras();
					}
					finalizeService();
				}
				break;
			case (CALL_PULSAR_TAXIMETER):
				if (resultCode == Activity.RESULT_OK) {
					if (intent != null && intent.getExtras() != null) {
						this.extrasPulsarTaximeter = intent.getExtras();
					}
					finalizeService();
				}
				break;
		}
	}

	private void showDialogStopTime(Intent intent) {
		// Both values are shown as the stop screen returned them, without formatting.
		String stopTime = intent.getStringExtra("stop_time");
		String stopAmount = intent.getStringExtra("stop_amount");
		View view = LayoutInflater.from(this).inflate(R.layout.view_stop_time, null, false);
		TextView tvStopTime = view.findViewById(R.id.stop_time);
		tvStopTime.setText(stopTime);
		TextView tvStopAmount = view.findViewById(R.id.stop_amount);
		tvStopAmount.setText(stopAmount);
		// The dialog can't be dismissed by back or outside touch; only the accept button closes
		// it.
		new MaterialDialog.Builder(this)
				.customView(view, true)
				.cancelable(false)
				.positiveColor(getResources().getColor(R.color.colorAccent))
				.positiveText(R.string.accept_button)
				.onPositive((dialog, which) -> dialog.dismiss())
				.show();
	}

	/**
	 * Evita el botón retroceder
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the driver here until the trip is finalized or cancelled;
		// other keys get default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onDestroy() {
		// Releases the view model callback and closes any open progress dialog before the window
		// is destroyed.
		modelView.removeCallback();
		dismissProgressDialog();
		super.onDestroy();
	}

	// ___SHOW PROGRESS DIAALOG____
	private void showProgressDialog(int msg) {
		try {
			if (!isFinishing()) {
				pDialog = new ProgressDialog(mContext);
				pDialog.setCancelable(false);
				pDialog.setMessage(getString(msg));
				pDialog.setIndeterminate(true);
				pDialog.show();
			}
		} catch (Throwable t) {
			Log.e("PasajerAbordo", t.getMessage());
		}
	}

	/**
	 * Safe to call when no dialog was ever created or it is already closed.
	 */
	private void dismissProgressDialog() {
		try {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		} catch (Throwable t) {
			Log.e("PasajerAbordo", t.getMessage());
		}
	}

	@Override
	public void onServiceFinalizeError(String errorMsg) {
		dismissProgressDialog();
		Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
		// After an error the slider is reset so the driver can try again, and the photo alarm
		// cancelled by finalizeService is set again.
		if(!isFinishing() && finishTrip != null){
			finishTrip.resetSlider();
			mAlarma.setAlarm(ValoresEstaticos.tiempo_res);
		}
	}

	@Override
	public void onServiceFinalizeSuccess(FinalizeResponse response) {
		// Recalculation is re-enabled for the next service. When the server skips amounts, the
		// taxi is freed and the screen finishes without the income screen.
		dismissProgressDialog();
		SessionManager.getInstance(this).setRecalculate(true);
		skip_amounts = response.getSkipAmounts();
		permalink = response.getPermalink();
		if(skip_amounts){
			ValoresEstaticos.freeTaxi();
		}else{
			Intent intent = new Intent(mContext, InformeIngresos.class);
			SessionManager.getInstance(this).setSoftwareTaximeterAllowEditZeroAmounts(
					response.isAmountsEditable());
			// The service is refreshed from the response so the income screen sees the server's
			// fare, amounts, client and payment gateway choice.
			service.setUsePaymentGateway(response.getUsePaymentGateway());
			service.setPermalink(permalink);
			service.setNumericAmounts(response.getService().getNumericAmounts());
			service.setCalculatedFare(response.getService().getCalculatedFare());
			service.setCliente(response.getService().getCliente());
			if(extrasTaximetro!=null){
				// Bundle.getDouble yields 0 for absent keys. Example: interurban 5.0 and total
				// 12.5 gives 17.5, while interurban 0 gives 12.5.
				float totalAmount = (float)extrasTaximetro.getDouble("before_interurban_amount") > 0.0 ?
						(float)extrasTaximetro.getDouble("total_without_extras") + (float)extrasTaximetro.getDouble("before_interurban_amount")  : (float)extrasTaximetro.getDouble("total_without_extras");
				NumericAmounts numericAmounts = new NumericAmounts();
				// Supplement is stored as the gateway amount, and other amount sums extras,
				// door-to-door and holiday extras, e.g. 1 + 2 + 0.5 = 3.5.
				numericAmounts.setNumericGateway((float)extrasTaximetro.getDouble("supplement"));
				numericAmounts.setNumericOtherAmount((float)extrasTaximetro.getDouble("extras") + (float)extrasTaximetro.getDouble("door_to_door_extra") + (float)extrasTaximetro.getDouble("holiday_extra"));
				numericAmounts.setNumericAmount(totalAmount);
				// An existing positive tip is carried over because the new amounts object starts
				// without one.
				if(service.getNumericAmounts() != null && service.getNumericAmounts().getNumericTip() > 0){
					numericAmounts.setNumericTip(service.getNumericAmounts().getNumericTip());
				}
				service.updateNumericAmounts(numericAmounts);
				intent.putExtra("estadistica", service);
				intent.putExtra("taximetro","software");
			}else if(extrasPulsarTaximeter!=null){
				intent.putExtra("taximetro","pulsar");
				// Pulsar trip data maps fare to amount, total tax to gateway and extras to other
				// amount, keeping any positive tip as above.
				TripData data = extrasPulsarTaximeter.getParcelable("pulsar_taximeter_trip_data");
				NumericAmounts numericAmounts = new NumericAmounts();
				numericAmounts.setNumericAmount((float)data.getFare());
				numericAmounts.setNumericGateway((float)data.getTotalTax());
				numericAmounts.setNumericOtherAmount((float)data.getExtras());
				if(service.getNumericAmounts() != null && service.getNumericAmounts().getNumericTip() > 0){
					numericAmounts.setNumericTip(service.getNumericAmounts().getNumericTip());
				}
				service.updateNumericAmounts(numericAmounts);
			}
			intent.putExtra("estadistica", service);
			allow_skip_amounts = response.getAllowSkipAmounts();
			intent.putExtra("allow_skip_amounts", allow_skip_amounts);
			intent.putExtra("permalink", permalink);
			// The original launch extras are merged in, so the income screen receives everything
			// this screen was started with.
			intent.putExtras(extras);
			intent.putParcelableArrayListExtra("agrupations_array",
					(ArrayList) response.agrupations);
			startActivity(intent);
		}
		// Finishing in both branches means the app never returns to this trip screen after a
		// successful finalize.
		finish();
	}
}
