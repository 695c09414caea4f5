/*
 * The request is queued, so getServicesListing returns at once and the listener hears back through
 * exactly one callback when the reply or a failure arrives.
 */
package com.fenrolix.taxista.services.listing;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.listing.ListingServices;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists one page of the services of a month and year, sending the three values to the server as
 * given.
 */
public class ListingInteractorImpl implements ListingInteractor {

    @Override
    public void getServicesListing(final OnGetServiceListingListener serviceListingListener, String token, String month, String year, String page) {
        ServiceFactory.getInstance().getApiService().getServicesListing(month,year,page).enqueue(new Callback<ListingServices>() {
            @Override
            public void onResponse(Call<ListingServices> call, Response<ListingServices> response) {
                // A 2xx status passes the ListingServices body on; other statuses report the
                // localized error_ws_servicelist text.
                if (response.isSuccessful()){
                    serviceListingListener.onGetServiceListingSuccess(response.body());
                }else {
                    serviceListingListener.onGetServiceListingError(ApplicationClass.getInstance().getString(R.string.error_ws_servicelist));
                }
            }

            @Override
            public void onFailure(Call<ListingServices> call, Throwable t) {
                // Unlike the rejected-reply branch, a failure forwards the throwable's own
                // message, which is not localized and may be null since Throwable.getMessage can
                // return null.
                serviceListingListener.onGetServiceListingError(t.getMessage());
            }
        });
    }
}
