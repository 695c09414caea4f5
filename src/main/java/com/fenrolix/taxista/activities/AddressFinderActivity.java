/*
 * Searches addresses for the fare calculator and hands the chosen one back. The button or the
 * keyboard's search key sends the trimmed text to getAdresses. The reply refills two parallel
 * lists, the Origin objects in found and their address strings in the adapter. A tap on a row
 * looks up the Origin at the same position and returns it as the activity result. Callbacks that
 * arrive after the activity has started finishing are ignored.
 */
package com.fenrolix.taxista.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.Addresses;
import com.fenrolix.taxista.tarificador.model.Origin;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Address finder of the fare calculator: searches the typed address (GET /geocode/search) and
 * returns the chosen one as extras "address" (String), "latitude" and "longitude" (double).
 * MapaTarificadorFragment starts it from MainActivity with its REQUEST_FINDER code, and
 * MainActivity hands the result to the fragment.
 */
public class AddressFinderActivity extends AppCompatActivity {

    private EditText editAddress;
    private ProgressBar progress;
    private TextView textEmpty;
    /**
     * Kept in the same order as the adapter's strings, so a list position indexes straight into
     * this list; showAddresses is the only place that fills both.
     */
    private final List<Origin> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the theme is in place when the views are inflated.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_finder);

        Toolbar toolbar = findViewById(R.id.toolbarAddressFinder);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.tarificator_search_destination);

        editAddress = findViewById(R.id.edtAddressFinder);
        progress = findViewById(R.id.progressAddressFinder);
        textEmpty = findViewById(R.id.textAddressFinderEmpty);
        ListView listAddresses = findViewById(R.id.listAddressFinder);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listAddresses.setAdapter(adapter);
        // Relies on found and the adapter being filled in step; a position from the list view is
        // used directly as an index into found.
        listAddresses.setOnItemClickListener((parent, view, position, id) -> returnAddress(found.get(position)));

        findViewById(R.id.btnAddressFinderSearch).setOnClickListener(v -> search());
        // The keyboard's search action runs the same search as the button and returns true to
        // consume it; any other editor action returns false and keeps its default handling.
        editAddress.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void search() {
        String text = editAddress.getText().toString().trim();
        // Empty or whitespace-only input puts an error on the field and sends no request.
        if (TextUtils.isEmpty(text)) {
            editAddress.setError(getString(R.string.not_empty));
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // The empty-results message is hidden while a request is in flight and shown again only by
        // showAddresses.
        textEmpty.setVisibility(View.GONE);
        ServiceFactory.getInstance().getApiService().getAdresses(text).enqueue(new Callback<Addresses>() {
            @Override
            public void onResponse(Call<Addresses> call, Response<Addresses> response) {
                // The reply can arrive after finish(); returning early keeps it from touching
                // views or showing a toast.
                if (isFinishing()) {
                    return;
                }
                progress.setVisibility(View.GONE);
                // A non-2xx reply or a null body is reported as a connection error, and the list
                // from the previous search stays as it was.
                if (response.isSuccessful() && response.body() != null) {
                    showAddresses(response.body().getAddresses());
                } else {
                    Utility.longToast(AddressFinderActivity.this, R.string.connection_error);
                }
            }

            @Override
            public void onFailure(Call<Addresses> call, Throwable t) {
                if (isFinishing()) {
                    return;
                }
                progress.setVisibility(View.GONE);
                Utility.longToast(AddressFinderActivity.this, R.string.connection_error);
            }
        });
    }

    private void showAddresses(List<Origin> addresses) {
        // Both lists are cleared before refilling, so each search replaces the old results; a null
        // list leaves them empty and shows the empty text.
        found.clear();
        adapter.clear();
        if (addresses != null) {
            for (Origin address : addresses) {
                found.add(address);
                adapter.add(address.getAddress());
            }
        }
        textEmpty.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void returnAddress(Origin address) {
        Intent data = new Intent();
        data.putExtra("address", address.getAddress());
        data.putExtra("latitude", address.getLatitude());
        data.putExtra("longitude", address.getLongitude());
        // Only this path sets RESULT_OK; leaving with Up or Back finishes without a result, so the
        // caller gets RESULT_CANCELED.
        setResult(RESULT_OK, data);
        finish();
    }
}
