package com.fenrolix.taxista.services.detail;

import com.fenrolix.taxista.items.service.detail.ServiceStats;

/**
 * What the service detail and proof screens are told.
 */
public interface DetailContract {

    interface DetailView {

        void onGetServiceDetailSuccess(ServiceStats response);

        void onGetServiceDetailError(String error);

        void onUploadSuccess();

        void onUploadFailed(String error);
    }
}
