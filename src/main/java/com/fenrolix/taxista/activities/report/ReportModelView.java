package com.fenrolix.taxista.activities.report;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ErrorUtils;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.service.TicketResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends an incident report as a support ticket (POST support_ticket). Each call returns its own
 * LiveData, which gets exactly one Resource: SUCCESS with the ticket, or ERROR.
 */
public class ReportModelView extends ViewModel {

    /**
     * @param serviceId null for a report made outside a service (the part is then left out).
     */
    public LiveData<Resource<TicketResponse>> sendReport(RequestBody serviceId, RequestBody subject,
                                                         RequestBody content, MultipartBody.Part[] files) {
        final MutableLiveData<Resource<TicketResponse>> result = new MutableLiveData<>();

        ServiceFactory.getInstance().getApiService().sendReport(serviceId, subject, content, files).enqueue(new Callback<TicketResponse>() {
            @Override
            public void onResponse(Call<TicketResponse> call, Response<TicketResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    result.postValue(Resource.success(response.body()));
                } else {
                    result.postValue(Resource.error(new Resource.Error(ErrorUtils.validateError(response,
                            ApplicationClass.getInstance().getString(R.string.failed_sent_report)), response.code())));
                }
            }

            @Override
            public void onFailure(Call<TicketResponse> call, Throwable t) {
                // No HTTP status here, so the code is 0.
                result.postValue(Resource.error(new Resource.Error(t.getMessage(), 0)));
            }
        });

        return result;
    }
}
