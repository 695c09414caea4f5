package com.fenrolix.taxista.items.service.finalize;

import com.fenrolix.taxista.items.Agrupacion;
import com.fenrolix.taxista.items.Service;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of PUT service/{id}/finalize: whether and how the driver fills the amounts next, the
 * service permalink, the finalized service and the agrupations the amounts may be assigned to.
 */
public class FinalizeResponse {

    @SerializedName("skip_amounts")
    private boolean skipAmounts;
    @SerializedName("amounts_editable")
    private boolean amountsEditable;
    @SerializedName("use_payment_gateway")
    private boolean usePaymentGateway;
    @SerializedName("allow_skip_amounts")
    private boolean allowSkipAmounts;
    @SerializedName("permalink")
    private String permalink;
    @SerializedName("service")
    private Service service;

    /** Gson fills it with an ArrayList, which Pasajero_Abordo casts to put it in an Intent. */
    @SerializedName("agrupations")
    public List<Agrupacion> agrupations;

    public boolean getSkipAmounts() {
        return skipAmounts;
    }

    public boolean isAmountsEditable() {
        return amountsEditable;
    }

    public boolean getUsePaymentGateway() {
        return usePaymentGateway;
    }

    public boolean getAllowSkipAmounts() {
        return allowSkipAmounts;
    }

    public String getPermalink() {
        return permalink;
    }

    public Service getService() {
        return service;
    }
}
