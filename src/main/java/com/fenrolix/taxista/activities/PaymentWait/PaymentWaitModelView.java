/*
 * Holds the polling loop and server calls for the payment wait screen, surviving rotation. A
 * Handler runs checkService, which requests the service detail and re-posts itself every 5 s; each
 * result is merged once into serviceStatsLiveData. The service id comes from the activity's
 * extras, and the cash payment request is forwarded unchanged to the repository.
 */
package com.fenrolix.taxista.activities.PaymentWait;

import android.os.Bundle;
import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.detail.ServiceStats;
import com.fenrolix.taxista.items.service.reject.RejectResponse;

public class PaymentWaitModelView extends ViewModel {

    private PaymentWayRepository paymentWayRepository;

    private String idService;
    private Bundle extras;

    final MediatorLiveData<ServiceStats> serviceStatsLiveData = new MediatorLiveData<>();

    private Handler handler;
    private int delay;


    public PaymentWaitModelView() {
        this.paymentWayRepository = new PaymentWayRepository();
        // The Handler binds to the looper of the thread that builds the view model, so
        // checkService runs on that thread.
        handler = new Handler();
        delay = 5000;//5 segundos
    }

    private Runnable checkService = this::getStatusService;

    /**
     * Removes every pending post of checkService, which ends the loop; a request already in flight
     * can still deliver its result.
     */
    void removeCallback() {
        handler.removeCallbacks(checkService);
    }

    void setTimer(int millis) {
        handler.postDelayed(checkService, millis);
    }

    private void getStatusService() {
        final LiveData<ServiceStats> source = paymentWayRepository.getServiceDetail(idService);
        // Each request gets its own source, which is removed after its first value so each
        // response is delivered once; a failed request (null) is removed without a value.
        serviceStatsLiveData.addSource(source, serviceStats -> {
            if (serviceStats != null) serviceStatsLiveData.setValue(serviceStats);
            serviceStatsLiveData.removeSource(source);
        });

        // Rescheduling does not wait for the response, so requests go out every 5 s while the loop
        // is running.
        handler.postDelayed(checkService, delay);
    }

    public LiveData<RejectResponse> setCashPayment() {
        return paymentWayRepository.serviceCashPayment(idService);
    }


    public void setExtras(Bundle extras) {
        this.extras = extras;
        // extras must be non-null; without a parcelled service, idService stays null and is passed
        // as is to the requests.
        Service service = extras.getParcelable("service_object");

        if (service != null) {
            idService = service.getId();
        }

    }
}
