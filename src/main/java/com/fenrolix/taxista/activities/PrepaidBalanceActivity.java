/*
 * Lists prepaid balances as text rows and lets the driver create a service from a dialog form. Two
 * presenters report back through this activity's view callbacks. The balance presenter's replies
 * refill the one shared adapter and set whether the empty text shows. The new-service presenter's
 * success starts a fresh balance request. The balance is also fetched in every onResume, so the
 * list is renewed each time the screen comes back into view.
 */
package com.fenrolix.taxista.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.items.Saldo;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.new_service.NewServiceWrapper;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.services.new_service.NewServiceContract;
import com.fenrolix.taxista.services.new_service.NewServicePresenter;
import com.fenrolix.taxista.services.prepaid_balance.PrepaidBalanceContract;
import com.fenrolix.taxista.services.prepaid_balance.PrepaidBalancePresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The prepaid balance (GET services/prepaid_balance), opened from the drawer unless the server's
 * configuration hides it, one row per balance. Its "new service" button asks for street, number,
 * client and phone and creates the service at the taxi's position (POST services); the balance is
 * then loaded again.
 */
public class PrepaidBalanceActivity extends AppCompatActivity
        implements PrepaidBalanceContract.PrepaidBalanceView, NewServiceContract.NewServiceView {

    /**
     * Built once in onCreate with this activity as its view, then used by onResume and after a
     * service is created.
     */
    private PrepaidBalancePresenter balancePresenter;
    private NewServicePresenter newServicePresenter;
    /**
     * Starts empty, and each balance success clears and refills it, so it only ever holds the
     * latest reply.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Shown whenever the adapter has no row, after a success or an error alike.
     */
    private TextView textEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_prepaid_balance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        textEmpty = findViewById(R.id.text_no_balance);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.list_prepaid_balance)).setAdapter(adapter);
        findViewById(R.id.btn_new_service).setOnClickListener(v -> askNewService());

        // Both presenters take this activity as their view, so their replies arrive in the
        // on…Success and on…Error methods below.
        balancePresenter = new PrepaidBalancePresenter(this);
        newServicePresenter = new NewServicePresenter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on each return to the screen, so the balance is reloaded after
        // leaving it; the token comes from the stored session.
        balancePresenter.getPrepaidBalance(SessionManager.getInstance(this).getToken());
    }

    private void askNewService() {
        // Inflated without a parent as the dialog's view; its fields are read only when the
        // positive button is pressed.
        View form = getLayoutInflater().inflate(R.layout.dialog_new_service, null);
        // The position is read from TaxiLocation when Create is pressed, not when the dialog
        // opens, and the texts go as typed, empty ones included; Cancel only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.lists_new_service)
                .setView(form)
                .setPositiveButton(R.string.lists_create, (dialog, which) -> newServicePresenter.newService(
                        SessionManager.getInstance(this).getToken(),
                        new NewServiceWrapper(text(form, R.id.edt_street), text(form, R.id.edt_number),
                                TaxiLocation.getTaxiLocation().getLatitude(), TaxiLocation.getTaxiLocation().getLongitude(),
                                text(form, R.id.edt_client), text(form, R.id.edt_phone))))
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    /**
     * Returns the field's current text; an untouched field gives an empty string.
     */
    private static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    @Override
    public void onPrepaidBalanceSuccess(List<Saldo> response) {
        // Clearing first makes a reply replace the rows instead of adding to them.
        adapter.clear();
        // A 2xx reply without a body reaches here as null: no balance.
        if (response != null) {
            for (Saldo saldo : response) {
                // Each row joins the name and the balance with ": ", so name A and balance B show
                // as "A: B".
                adapter.add(saldo.getName() + ": " + saldo.getBalance());
            }
        }
        // A null or empty reply leaves the adapter empty, so the empty text shows.
        textEmpty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPrepaidBalanceError(String error) {
        Utility.longToast(this, error);
        // Rows from the last success stay on screen after an error, and the empty text shows only
        // if there were none.
        textEmpty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNewServiceSuccess(Service response) {
        Utility.longToast(this, R.string.lists_service_created);
        // The created Service is not shown; only the balance is requested again.
        balancePresenter.getPrepaidBalance(SessionManager.getInstance(this).getToken());
    }

    @Override
    public void onNewServiceError(String error) {
        // The dialog has already closed on its button, so the typed values are not kept after a
        // failure.
        Utility.longToast(this, error);
    }
}
