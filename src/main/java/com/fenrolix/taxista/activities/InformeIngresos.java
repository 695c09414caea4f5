/*
 * Collects and sends the amounts of a service. onCreate reads the service and extras, prefills the
 * five amount fields, attaches one watcher that keeps the total up to date, and fills the
 * agrupation spinner. Send packs the fields and the chosen agrupation id into FillAmounts for the
 * presenter, which answers through onServiceFillAmountsSuccess or onServiceFillAmountsError.
 * Success and skip both end in next(), which decides from editing, the payment-gateway flag and
 * idService where to go. Back is consumed unless editing.
 */
package com.fenrolix.taxista.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.PaymentWait.PaymentWait;
import com.fenrolix.taxista.items.Agrupacion;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.amounts.FillAmounts;
import com.fenrolix.taxista.items.service.detail.NumericAmounts;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;
import com.fenrolix.taxista.services.amounts.ServiceFillAmountsContract;
import com.fenrolix.taxista.services.amounts.ServiceFillAmountsPresenter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Amounts of a finished service (extra "estadistica"), prefilled from its numeric amounts (the
 * taximeter's, when extra "taximetro" says one measured the trip), sent with PUT
 * service/{id}/amounts. After a trip, a service paid through the payment gateway goes on to
 * PaymentWait; otherwise the taxi is free again. With "editing" (from the service detail) it only
 * corrects the amounts. A trip measured from the menu taximeter has no service id: the amounts are
 * only shown.
 */
public class InformeIngresos extends AppCompatActivity implements ServiceFillAmountsContract.ServiceFillAmountsView {

    /**
     * Must be non-null: onCreate dereferences it at once for the id, the client name and the
     * amounts.
     */
    private Service service;
    /**
     * Null or empty means a menu-taximeter trip: sendAmounts then sends nothing, and next() never
     * opens PaymentWait.
     */
    private String idService;
    private boolean editing;
    /**
     * May be null or empty; then the spinner row is hidden and getAgrupationId falls back to the
     * service's own agrupation.
     */
    private ArrayList<Agrupacion> agrupations;

    private EditText amount, gateway, toll, otherAmount, tip;
    private TextView total;
    private Spinner agrupationSpinner;
    private ProgressDialog pDialog;
    private ServiceFillAmountsPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.informe_ingresos);
        Utility.setKeepScreen(this);

        presenter = new ServiceFillAmountsPresenter(this);

        Intent intent = getIntent();
        service = intent.getParcelableExtra("estadistica");
        editing = intent.getBooleanExtra("editing", false);
        // An explicit "id" extra takes precedence over the service's own id.
        idService = intent.getStringExtra("id") != null ? intent.getStringExtra("id") : service.getId();
        agrupations = intent.getParcelableArrayListExtra("agrupations_array");

        ((TextView) findViewById(R.id.ii_titulo)).setText(editing ? R.string.trip_ii_titulo_editar : R.string.trip_ii_titulo);
        TextView serviceData = findViewById(R.id.ii_servicio);
        String permalink = intent.getStringExtra(Tags.KEY_PERMALINK);
        // The permalink line comes first and the client name goes on the next line; with only one
        // of the two there is no newline, and with neither the text is empty.
        String data = TextUtils.isEmpty(permalink) ? "" : "Id: " + permalink;
        if (service.getCliente() != null && !TextUtils.isEmpty(service.getCliente().getNombre())) {
            data += (data.isEmpty() ? "" : "\n") + service.getCliente().getNombre();
        }
        serviceData.setText(data);

        amount = findViewById(R.id.ii_importe);
        gateway = findViewById(R.id.ii_portico);
        toll = findViewById(R.id.ii_peajes);
        otherAmount = findViewById(R.id.ii_otros);
        tip = findViewById(R.id.ii_propina);
        total = findViewById(R.id.ii_total);

        // Hiding the row also drops the gateway amount from the total and from what is sent,
        // because gatewayAmount checks this row's visibility.
        if (SessionManager.getInstance(this).getHideGateway()) {
            findViewById(R.id.ly_portico).setVisibility(View.GONE);
        }

        // Any non-null "taximetro" extra counts as a measured trip; its value is not read.
        fillAmounts(intent.getStringExtra("taximetro") != null);
        // A null "agrupation_name" extra makes initAgrupations use the service's own group name.
        initAgrupations(intent.getStringExtra("agrupation_name"));

        Button send = findViewById(R.id.ii_Boton_Enviar);
        send.setOnClickListener(v -> sendAmounts());

        Button skip = findViewById(R.id.ii_Boton_Omitir);
        // Without this extra the skip button is hidden, so the only way on after a trip is a
        // successful send.
        if (intent.getBooleanExtra(Tags.KEY_ALLOW_SKIP_AMOUNTS, false)) {
            skip.setOnClickListener(v -> next());
        } else {
            skip.setVisibility(View.GONE);
        }
    }

    /**
     * Amounts a taximeter measured stay as measured; those it left at zero can be typed only when
     * the server allows editing them (SessionManager, set at finalize). Toll and tip are always
     * the driver's.
     */
    private void fillAmounts(boolean fromTaximeter) {
        // A null object leaves all five fields empty, and the total starts at 0.00.
        NumericAmounts numericAmounts = service.getNumericAmounts();
        if (numericAmounts != null) {
            setAmount(amount, numericAmounts.getNumericAmount());
            setAmount(gateway, numericAmounts.getNumericGateway());
            setAmount(toll, numericAmounts.getNumericToll());
            setAmount(otherAmount, numericAmounts.getNumericOtherAmount());
            setAmount(tip, numericAmounts.getNumericTip());
        }
        if (fromTaximeter) {
            boolean allowEditZero = SessionManager.getInstance(this).getSoftwareTaximeterAllowEditZeroAmounts();
            for (EditText measured : new EditText[]{amount, gateway, otherAmount}) {
                // setAmount leaves a field empty only when its value is zero or below, so empty
                // here means not measured. For example, an amount of 12.5 shows "12.50" and is
                // locked, while an amount of 0 stays empty and is editable only when allowEditZero
                // is set.
                measured.setEnabled(measured.getText().length() == 0 && allowEditZero);
            }
        }

        // One watcher is shared by all five fields; any edit recomputes the total from every field
        // rather than applying the change alone.
        TextWatcher totalWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showTotal();
            }
        };
        for (EditText field : new EditText[]{amount, gateway, toll, otherAmount, tip}) {
            field.addTextChangedListener(totalWatcher);
        }
        // Runs once so that the prefilled values are summed before the first edit.
        showTotal();
    }

    private void setAmount(EditText field, float value) {
        // Zero or negative values leave the field empty rather than writing "0.00"; fillAmounts
        // depends on this to tell the unmeasured amounts apart.
        if (value > 0) {
            field.setText(String.format(Locale.US, "%.2f", value));
        }
    }

    /** Accepts a decimal comma; empty is 0. */
    private float getAmount(EditText field) {
        // "3,5" parses as 3.5, but "1.234,5" becomes "1.234.5", fails to parse and counts as 0, as
        // any unparseable text does.
        String text = field.getText().toString().trim().replace(',', '.');
        if (text.isEmpty()) return 0;
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The gateway amount counts only while its row is shown (hidden by the hide_gateway setting). */
    private float gatewayAmount() {
        // Checks the row rather than the field, so a prefilled gateway value counts as 0 while the
        // row is hidden.
        return findViewById(R.id.ly_portico).getVisibility() == View.VISIBLE ? getAmount(gateway) : 0;
    }

    private void showTotal() {
        // For example, amount 10, toll 2, others 0, tip 1 and a visible gateway of 3 show a total
        // of 16.00.
        float sum = getAmount(amount) + getAmount(toll) + getAmount(otherAmount) + getAmount(tip) + gatewayAmount();
        total.setText(getString(R.string.trip_importe_total) + ": " + String.format(Locale.US, "%.2f", sum));
    }

    /**
     * The agrupations the amounts may be assigned to; the service's own one is selected first.
     */
    private void initAgrupations(String agrupationName) {
        agrupationSpinner = findViewById(R.id.ii_agrupacion);
        if (agrupations == null || agrupations.isEmpty()) {
            findViewById(R.id.ly_agrupacion).setVisibility(View.GONE);
            return;
        }
        if (agrupationName == null) agrupationName = service.getAgrupationName();
        String agrupationId = service.getAgrupation() != null ? service.getAgrupation().getId() : null;
        ArrayList<String> names = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < agrupations.size(); i++) {
            Agrupacion agrupation = agrupations.get(i);
            names.add(agrupation.getNombre());
            // When the service has an agrupation id, only the id is compared and the name is
            // ignored; names are compared only when there is no id. The last match wins, and with
            // no match the first entry stays selected.
            if ((agrupationId != null && agrupationId.equals(agrupation.getId()))
                    || (agrupationId == null && agrupationName != null && agrupationName.equals(agrupation.getNombre()))) {
                selected = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        agrupationSpinner.setAdapter(adapter);
        agrupationSpinner.setSelection(selected);
    }

    private String getAgrupationId() {
        if (agrupations != null && !agrupations.isEmpty()) {
            // The spinner's position indexes agrupations directly, because the names were added in
            // the same order.
            return agrupations.get(agrupationSpinner.getSelectedItemPosition()).getId();
        }
        // With no list there is no spinner, so the service's own agrupation id is sent, or null
        // when it has none.
        return service.getAgrupation() != null ? service.getAgrupation().getId() : null;
    }

    private void sendAmounts() {
        if (TextUtils.isEmpty(idService)) {
            // Taximeter trip from the menu: there is no service to send the amounts to.
            next();
            return;
        }
        FillAmounts fillAmounts = new FillAmounts(getAmount(amount), gatewayAmount(), getAmount(toll),
                getAmount(otherAmount), getAmount(tip), getAgrupationId());
        // Kept in a field so that both presenter callbacks and onDestroy can dismiss it.
        pDialog = Utility.progressDialog(this, R.string.trip_sending_amounts);
        // The answer comes back asynchronously through onServiceFillAmountsSuccess or
        // onServiceFillAmountsError.
        presenter.fillAmounts(SessionManager.getInstance(this).getToken(), idService, fillAmounts);
    }

    /**
     * After a trip: wait for the gateway payment, or the taxi is free again. When editing: back to
     * the detail.
     */
    private void next() {
        if (!editing) {
            // Both conditions must hold; a gateway service without an id takes the freeTaxi path
            // instead.
            if (service.getUsePaymentGateway() && !TextUtils.isEmpty(idService)) {
                Intent intent = new Intent(this, PaymentWait.class);
                intent.putExtra(Tags.KEY_SERVICE_OBJECT, service);
                startActivity(intent);
            } else {
                // Clears the service state shared through ValoresEstaticos and marks the driver as
                // free.
                ValoresEstaticos.freeTaxi();
            }
        }
        // Reached on every path, including editing, where this closes the screen and returns to
        // the detail.
        finish();
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onServiceFillAmountsSuccess(PutServiceResponse response) {
        dismissProgressDialog();
        Toast.makeText(this, R.string.trip_amounts_sent, Toast.LENGTH_SHORT).show();
        next();
    }

    @Override
    public void onServiceFillAmountsError(String error) {
        dismissProgressDialog();
        // The screen stays open with the fields intact, so the driver can press send again.
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After a trip the amounts are sent (or skipped) with the buttons; editing may be left.
        if (keyCode == KeyEvent.KEYCODE_BACK && !editing) {
            // Returning true consumes the key, so the activity does not close.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so that a dialog still showing when the activity is destroyed closes with
        // it.
        dismissProgressDialog();
        super.onDestroy();
    }
}
