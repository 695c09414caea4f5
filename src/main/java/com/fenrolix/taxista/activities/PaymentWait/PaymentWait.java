/*
 * Shows the fare breakdown of a finished service and waits for its payment, closing only through
 * the continue button. Polling comes from PaymentWaitModelView: each resume without a payment
 * error schedules a request after 1 s, then one every 5 s until onStop or the error broadcast
 * removes the callback. Each non-null poll result replaces the service field, builds the amount
 * rows on the first result only, and picks one of four view states from payment type and paid
 * flag. Continue then closes the screen directly if the latest result is paid, or first reports a
 * cash payment and closes once the server answers.
 */
package com.fenrolix.taxista.activities.PaymentWait;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.items.ExtraNumeric;
import com.fenrolix.taxista.items.Payment;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.detail.NumericAmounts;
import com.fenrolix.taxista.items.service.detail.ServiceStats;

public class PaymentWait extends AppCompatActivity {
    private PaymentWaitModelView modelView;

    private Service service;

    private Button continueButton;
    private Group groupProgress, groupInfo;
    private TextView clientName, textFare,dataService, textId,cashPaimentText,errorPayment ,textServicePayed, textInfo, textImport, textToll, textExtra, textOtherImports, textIncentivator, textReservation;
    private ProgressBar progressPay;
    private LinearLayout lyExtras;
    private CountDownTimer timer;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * isFirtstime guards initImports, which appends extra rows to lyExtras, so a second call would
     * duplicate them. isErrorPayment is set by the error broadcast and stops onResume from
     * restarting polling.
     */
    private boolean isFirtstime = true, isErrorPayment = false;
    /**
     * Only the first unpaid electronic result hides the continue button and starts the 30 s timer;
     * later polls leave the button as the timer set it.
     */
    private boolean isNoPaid = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.payment_wait);
        Utility.setKeepScreen(this);
        // The observer is registered before the views are looked up, which works because LiveData
        // dispatches only once the activity is started, after onCreate has finished.
        initModelView();
        initView();
        initializeReceiver();
    }

    private void initializeReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only this exact action string reaches the receiver; it is registered with the local
        // manager, so only broadcasts sent inside this app arrive.
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("com.fenrolix.taxista.PaymentWait.Payment_ko"));
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast arriving while the activity is finishing is ignored, so its views are
            // not changed on the way out.
            if (!isFinishing()) showErrorPayment();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled so its onFinish cannot touch views after destruction, and the
        // receiver is unregistered so the manager drops its reference to this activity.
        if (timer != null) timer.cancel();
        if (localBroadcastManager != null)
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void initView() {
        initToolbar();

        continueButton = findViewById(R.id.buttonContinue);
        groupProgress = findViewById(R.id.groupWait);
        groupInfo = findViewById(R.id.groupInfo);

        //------ textview --------
        clientName = findViewById(R.id.textClientName);
        textFare = findViewById(R.id.textFare);
        textId = findViewById(R.id.textIdService);
        dataService = findViewById(R.id.textDataService);
        cashPaimentText = findViewById(R.id.buttonCahsPay);
        textServicePayed = findViewById(R.id.buttonPayed);
        textInfo = findViewById(R.id.textInfo);

        textImport = findViewById(R.id.textView9);
        textToll = findViewById(R.id.textToll);
        textExtra = findViewById(R.id.textExtra);
        textOtherImports = findViewById(R.id.textOtherImports);
        textIncentivator = findViewById(R.id.textIncentivator);
        textReservation = findViewById(R.id.textReservation);
        progressPay = findViewById(R.id.progress_payment);
        lyExtras = findViewById(R.id.linearLayout6);
        errorPayment = findViewById(R.id.txt_error_payment);

        continueButton.setOnClickListener(view -> clickContinue());
    }

    /**
     * Does nothing until the first poll has set service. Every branch ends in verifyPaid, so the
     * payment method does not change the outcome.
     */
    private void clickContinue() {
        if (service != null) {
            Payment payment = service.getPaymentMethod();
            if (payment != null) {
                if (payment.isElectronicPayment()) verifyPaid();
                else verifyPaid();
            } else verifyPaid();

        }
    }

    /**
     * Uses the paid flag from the most recent poll result: paid closes at once, unpaid first
     * reports a cash payment.
     */
    private void verifyPaid() {
        if (service.isPaid()) {
            setStateTaxi();
        } else collectCash();
    }

    /**
     * Each of the five amount rows is shown only when its numeric value is above zero and then
     * shows the formatted string; for example a numeric toll of 0 hides ly_toll. The reservation
     * row is always hidden. Nothing happens if the numeric amounts are null.
     */
    private void initImports(Service service) {
        NumericAmounts amounts = service.getNumericAmounts();
        if (amounts != null) {
            if (amounts.getNumericAmount() > 0) {
                findViewById(R.id.ly_total).setVisibility(View.VISIBLE);
                textImport.setText(service.getAmounts().getAmount());
            } else findViewById(R.id.ly_total).setVisibility(View.GONE);

            if (amounts.getNumericToll() > 0) {
                findViewById(R.id.ly_toll).setVisibility(View.VISIBLE);
                textToll.setText(service.getAmounts().getToll());
            } else findViewById(R.id.ly_toll).setVisibility(View.GONE);

            if (amounts.getNumericGateway() > 0) {
                findViewById(R.id.lyExtras).setVisibility(View.VISIBLE);
                textExtra.setText(service.getAmounts().getGateway());
            } else findViewById(R.id.lyExtras).setVisibility(View.GONE);

            if (amounts.getNumericOtherAmount() > 0) {
                findViewById(R.id.lyOther).setVisibility(View.VISIBLE);
                textOtherImports.setText(service.getAmounts().getOtherAmount());
            } else findViewById(R.id.lyOther).setVisibility(View.GONE);

            if (amounts.getNumericTip() > 0) {
                findViewById(R.id.lyIncentivator).setVisibility(View.VISIBLE);
                textIncentivator.setText(service.getAmounts().getTip());
            } else findViewById(R.id.lyIncentivator).setVisibility(View.GONE);

            findViewById(R.id.lyR).setVisibility(View.GONE);

            if (service.getAmounts().getExtras() != null && !service.getAmounts().getExtras().isEmpty()) {
                for (ExtraNumeric.ExtraAmount item : service.getAmounts().getExtras()) {
                    // Extras with an empty value get no row; every other extra is appended, which
                    // is why this method must run once.
                    if (!item.getValue().isEmpty()) {
                        View view = View.inflate(getApplicationContext(), R.layout.item_numeric_extra, null);
                        TextView textLabel = view.findViewById(R.id.textLabel);
                        TextView textValue = view.findViewById(R.id.textValue);
                        textLabel.setText(item.getLabel());
                        textValue.setText(item.getValue());
                        lyExtras.addView(view);
                    }
                }
            }
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * The back key is swallowed; the screen leaves only through setStateTaxi.
     */
    @Override
    public void onBackPressed() {
    }

    private void initModelView() {
        // The view model outlives rotation, but setExtras runs on every creation and re-reads the
        // service id from the "service_object" extra.
        modelView = ViewModelProviders.of(this).get(PaymentWaitModelView.class);
        modelView.setExtras(getIntent().getExtras());

        // Called on the main thread once per non-null poll result.
        modelView.serviceStatsLiveData.observe(this, this::updateView);
    }

    private void updateView(ServiceStats serviceStats) {
        service = serviceStats.getService();
        if (isFirtstime) {
            initImports(serviceStats.getService());
            isFirtstime = false;
        }

        // The wait spinner group gives way to the info group once data has arrived.
        groupProgress.setVisibility(View.INVISIBLE);
        groupInfo.setVisibility(View.VISIBLE);
        //---- Parte de la vista
        if (!TextUtils.isEmpty(serviceStats.getService().getCliente().getNombre())) {
            clientName.setText(serviceStats.getService().getCliente().getNombre());
        }

        if (!TextUtils.isEmpty(serviceStats.getService().getAmounts().getTotal()))
            textFare.setText(serviceStats.getService().getAmounts().getTotal());


        textId.setText("Id: " + serviceStats.getService().getPermalink());
        dataService.setText(Utility.getDateFormat(serviceStats.getService().getStartedAt()));

        Payment payment = serviceStats.getService().getPaymentMethod();

        // Chooses the view state: electronic and paid shows showIsPaidElectronic, electronic and
        // unpaid shows showNoPaidElectronic; a cash method or no method at all is treated as cash.
        if (payment != null) {
            if (payment.isElectronicPayment()) {
                if (serviceStats.getService().isPaid()) {
                    showIsPaidElectronic();
                } else {
                    showNoPaidElectronic();
                }
            } else {
                if (serviceStats.getService().isPaid()) {
                    showIsPaidCash();
                } else {
                    showNoPaidCash();
                }
            }
        } else {
            if (serviceStats.getService().isPaid()) {
                showIsPaidCash();
            } else {
                showNoPaidCash();
            }
        }
    }

    /**
     * Each state sets the visibility of the same status views so a later poll fully overrides an
     * earlier state.
     */
    private void showIsPaidCash() {
        continueButton.setVisibility(View.VISIBLE);
        textInfo.setVisibility(View.GONE);
        textServicePayed.setVisibility(View.VISIBLE);
        progressPay.setVisibility(View.GONE);
        cashPaimentText.setVisibility(View.GONE);
        errorPayment.setVisibility(View.GONE);
    }

    private void showNoPaidCash() {
        continueButton.setVisibility(View.VISIBLE);
        cashPaimentText.setVisibility(View.VISIBLE);
        textServicePayed.setVisibility(View.GONE);
        progressPay.setVisibility(View.GONE);
        textInfo.setVisibility(View.GONE);
        errorPayment.setVisibility(View.GONE);
    }

    private void showIsPaidElectronic() {
        continueButton.setVisibility(View.VISIBLE);
        textInfo.setVisibility(View.GONE);
        textServicePayed.setVisibility(View.VISIBLE);
        progressPay.setVisibility(View.GONE);
        errorPayment.setVisibility(View.GONE);
        cashPaimentText.setVisibility(View.GONE);
        // Cancelling the timer stops its onFinish from running later; the button is already
        // visible here.
        if (timer != null) timer.cancel();
    }

    /**
     * Continue is hidden only on the first entry; afterwards the 30 s timer is what brings it
     * back.
     */
    private void showNoPaidElectronic() {
        textServicePayed.setVisibility(View.GONE);
        progressPay.setVisibility(View.VISIBLE);
        textInfo.setVisibility(View.VISIBLE);
        cashPaimentText.setVisibility(View.GONE);
        errorPayment.setVisibility(View.GONE);
        if (isNoPaid) {
            continueButton.setVisibility(View.GONE);
            isNoPaid = false;
            setCountTimer();
        }
    }

    /**
     * Stops polling and offers cash payment with the error message; the flag keeps onResume from
     * starting polling again.
     */
    private void showErrorPayment() {
        isErrorPayment = true;
        modelView.removeCallback();
        continueButton.setVisibility(View.VISIBLE);
        cashPaimentText.setVisibility(View.VISIBLE);
        errorPayment.setVisibility(View.VISIBLE);
        textServicePayed.setVisibility(View.GONE);
        progressPay.setVisibility(View.GONE);
        textInfo.setVisibility(View.GONE);
    }

    private void setCountTimer() {
        // Runs 30000 ms with 1000 ms ticks; the ticks do nothing and only onFinish, which reveals
        // continue, matters.
        timer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                continueButton.setVisibility(View.VISIBLE);
            }
        };
        timer.start();
    }

    private void collectCash() {
        // The screen closes only on a non-null response. A null response (network failure or HTTP
        // error) leaves it open.
        modelView.setCashPayment().observe(this, rejectResponse -> {
            if (rejectResponse != null) setStateTaxi();
        });
    }

    private void setStateTaxi() {
        // The taxi is marked free before the activity finishes.
        ValoresEstaticos.freeTaxi();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground clears the global in-process flag and stops the polling loop.
        ApplicationClass.isServiceInprocess = false;
        modelView.removeCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first poll runs 1 s after resume; getStatusService then reschedules itself every 5
        // s.
        if (!isErrorPayment) modelView.setTimer(1000);
    }

}
