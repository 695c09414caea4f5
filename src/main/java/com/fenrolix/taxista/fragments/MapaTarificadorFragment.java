/*
 * Keeps the calculator's state in two points, origin and destination, plus a fare list that
 * clearFares empties whenever either point changes. An estimate therefore never outlives the
 * points it was computed for. Each point change runs showPoints to redraw the labels and markers.
 * For map points it also starts a reverse geocode, which names the point only if it has not moved
 * since. calculate sends both points through TarificadorPresenter, and showFares fills the
 * single-choice list; service creation and street hails go through FromTarificatorPresenter. Every
 * presenter callback checks isAdded before it touches views.
 */
package com.fenrolix.taxista.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.AddressFinderActivity;
import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.activities.Pasajero_Abordo;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.StringAddress;
import com.fenrolix.taxista.items.service.from_tarificator.FromStreetFoot;
import com.fenrolix.taxista.items.service.from_tarificator.FromTarificatorResponse;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;
import com.fenrolix.taxista.tarificador.TarificadorContract;
import com.fenrolix.taxista.tarificador.TarificadorPresenter;
import com.fenrolix.taxista.tarificador.finalize.FromTarificatorContract;
import com.fenrolix.taxista.tarificador.finalize.FromTarificatorPresenter;
import com.fenrolix.taxista.tarificador.model.DestinationFare;
import com.fenrolix.taxista.tarificador.model.FareResponse;
import com.fenrolix.taxista.tarificador.model.Origin;
import com.fenrolix.taxista.tarificador.model.TarificadorResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fare calculator (tarificador), shown in MainActivity's content_main. The origin is the taxi's
 * position or a long press on the map; the destination is a tap on the map or an address from
 * {@link AddressFinderActivity} (request {@link #REQUEST_FINDER}, which MainActivity forwards here
 * after setting {@link #changeDestinationFromFinder}). It estimates the fares between both points
 * (GET fares/get), creates a service from the chosen estimate (POST service/from_tarificator) and
 * registers a street-hail service at the origin (POST /service/from_dispatch_at_street), which
 * opens the passenger-on-board screen. ValoresEstaticos.IN_TARIFICATOR is true while it is shown,
 * so the drawer asks to finish first; "Salir" goes back to the main screen.
 */
public class MapaTarificadorFragment extends Fragment implements OnMapReadyCallback,
        TarificadorContract.TarificadorView, FromTarificatorContract.FromTarificatorView {

    /**
     * The finder is started from the activity, not the fragment, so its result reaches
     * MainActivity first; this code lets onActivityResult recognise it once it is forwarded.
     */
    public static final int REQUEST_FINDER = 102;

    /** Set by MainActivity before it forwards a finder result: keeps the map on that destination. */
    public static boolean changeDestinationFromFinder = false;

    private static final float MAP_ZOOM = 15f;

    /**
     * The host activity, captured in onCreate and used for toasts, dialogs, adapters and session
     * access.
     */
    private Context mContext;
    private TarificadorPresenter tarificadorPresenter;
    private FromTarificatorPresenter fromTarificatorPresenter;

    private GoogleMap googleMap;
    private TextView textOrigin, textDestination;
    private Spinner spinnerPassengers;
    private ListView listFares;
    private ProgressBar progress;
    private ArrayAdapter<String> faresAdapter;

    /**
     * Null until set. calculate and the street-hail dialog refuse to continue without an origin,
     * and calculate also needs the destination.
     */
    private Origin origin;
    private DestinationFare destination;
    /**
     * Runs parallel to faresAdapter's rows: row i of the list view is fares.get(i), which the item
     * click relies on.
     */
    private final List<FareResponse> fares = new ArrayList<>();
    /**
     * Set to null whenever the fares are cleared; confirmCreateService stops with a toast while it
     * is null.
     */
    private FareResponse selectedFare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        tarificadorPresenter = new TarificadorPresenter(this);
        fromTarificatorPresenter = new FromTarificatorPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mapa_tarificador, container, false);
        // True from here until onDestroyView or close sets it false again.
        ValoresEstaticos.IN_TARIFICATOR = true;

        textOrigin = v.findViewById(R.id.textOriginTarificator);
        textDestination = v.findViewById(R.id.textDestinationTarificator);
        spinnerPassengers = v.findViewById(R.id.spinnerPassengers);
        listFares = v.findViewById(R.id.listFaresTarificator);
        progress = v.findViewById(R.id.progressTarificator);

        // Starts empty; the rows are formatted strings, while fares keeps the matching objects.
        faresAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, new ArrayList<>());
        listFares.setAdapter(faresAdapter);
        listFares.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listFares.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> selectedFare = fares.get(position));

        setPassengersChoice();

        v.findViewById(R.id.btnMyPositionTarificator).setOnClickListener(view -> setOriginFromTaxi());
        v.findViewById(R.id.btnSearchDestination).setOnClickListener(view ->
                requireActivity().startActivityForResult(new Intent(mContext, AddressFinderActivity.class), REQUEST_FINDER));
        v.findViewById(R.id.btnCalculateFare).setOnClickListener(view -> calculate());
        v.findViewById(R.id.btnCreateServiceTarificator).setOnClickListener(view -> confirmCreateService());
        v.findViewById(R.id.btnStreetFoot).setOnClickListener(view -> showStreetFootDialog());
        v.findViewById(R.id.btnCloseTarificator).setOnClickListener(view -> close());

        // If map setup fails, the error is logged and the calculator still works without markers,
        // because every map use checks googleMap for null.
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapTarificador);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        } catch (Throwable e) {
            Log.e("MapaTarificadorFragment", e.getMessage());
        }

        // The taxi's position becomes the default origin. showPoints then fills the labels even
        // when no position is known yet.
        setOriginFromTaxi();
        showPoints();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the finder, the camera goes to the new destination.
        if (changeDestinationFromFinder) {
            // Reset before use, so later resumes leave the camera where the driver put it.
            changeDestinationFromFinder = false;
            if (destination != null) {
                moveCamera(destination.getLatitude(), destination.getLongitude());
            }
        }
    }

    @Override
    public void onDestroyView() {
        ValoresEstaticos.IN_TARIFICATOR = false;
        super.onDestroyView();
    }

    /**
     * The finder's answer, forwarded by MainActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FINDER && resultCode == Activity.RESULT_OK && data != null) {
            // Missing extras give a null address and 0 coordinates; describe shows a null address
            // as the coordinates.
            destination = new DestinationFare(data.getStringExtra("address"),
                    data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
            // Any fares shown were computed for the old destination.
            clearFares();
            showPoints();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // A tap sets the destination and a long press sets the origin; both clear the fares and
        // then ask for an address.
        googleMap.setOnMapClickListener(latLng -> {
            destination = new DestinationFare(null, latLng.latitude, latLng.longitude);
            clearFares();
            showPoints();
            reverseGeocode(false, latLng.latitude, latLng.longitude);
        });
        googleMap.setOnMapLongClickListener(latLng -> {
            origin = new Origin(null, latLng.latitude, latLng.longitude);
            clearFares();
            showPoints();
            reverseGeocode(true, latLng.latitude, latLng.longitude);
        });
        // Points chosen before the map was ready are drawn now. The camera goes to the destination
        // if there is one, otherwise to the origin.
        showPoints();
        if (destination != null) {
            moveCamera(destination.getLatitude(), destination.getLongitude());
        } else if (origin != null) {
            moveCamera(origin.getLatitude(), origin.getLongitude());
        }
    }

    /**
     * Offers 1..N passengers when the session holds a maximum N above 1; otherwise 1 is sent.
     */
    private void setPassengersChoice() {
        int max = 1;
        try {
            // Example: a stored "4" offers 1, 2, 3 and 4; an unparsable value keeps max at 1 and
            // hides the spinner.
            max = Integer.parseInt(SessionManager.getInstance(mContext).getPassengers().trim());
        } catch (NumberFormatException e) {
            Log.i("MapaTarificadorFragment", "no passengers configured");
        }
        if (max <= 1) {
            spinnerPassengers.setVisibility(View.GONE);
            return;
        }
        List<Integer> numbers = new ArrayList<>();
        for (int i = 1; i <= max; i++) {
            numbers.add(i);
        }
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, numbers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPassengers.setAdapter(adapter);
    }

    private int getPassengers() {
        // A hidden spinner, or one with no selection, counts as one passenger.
        if (spinnerPassengers.getVisibility() != View.VISIBLE || spinnerPassengers.getSelectedItem() == null) {
            return 1;
        }
        return (Integer) spinnerPassengers.getSelectedItem();
    }

    private void setOriginFromTaxi() {
        double latitude = TaxiLocation.getTaxiLocation().getLatitude();
        double longitude = TaxiLocation.getTaxiLocation().getLongitude();
        // (0, 0) is read as no position yet, so the previous origin and fares stay as they were.
        if (latitude == 0 && longitude == 0) {
            return;
        }
        origin = new Origin(null, latitude, longitude);
        clearFares();
        showPoints();
        moveCamera(latitude, longitude);
        reverseGeocode(true, latitude, longitude);
    }

    /**
     * Names the point set on the map (GET /geocode/reverse); until then it shows its coordinates.
     */
    private void reverseGeocode(final boolean isOrigin, final double latitude, final double longitude) {
        ServiceFactory.getInstance().getApiService().getAdressFromLocation(latitude, longitude, "es")
                .enqueue(new Callback<StringAddress>() {
                    @Override
                    public void onResponse(Call<StringAddress> call, Response<StringAddress> response) {
                        // A failed or empty answer leaves the point shown as coordinates.
                        if (!response.isSuccessful() || response.body() == null || TextUtils.isEmpty(response.body().getAdress())) {
                            return;
                        }
                        String address = response.body().getAdress();
                        // The point may have changed while the address was on its way.
                        if (isOrigin && origin != null && origin.getLatitude() == latitude && origin.getLongitude() == longitude) {
                            // Exact double comparison works here because the callback holds the
                            // very values that built the point.
                            origin = new Origin(address, latitude, longitude);
                        } else if (!isOrigin && destination != null && destination.getLatitude() == latitude && destination.getLongitude() == longitude) {
                            destination = new DestinationFare(address, latitude, longitude);
                        }
                        showPoints();
                    }

                    @Override
                    public void onFailure(Call<StringAddress> call, Throwable t) {
                        Log.e("MapaTarificadorFragment", t.getMessage());
                    }
                });
    }

    private void showPoints() {
        // The labels are null before onCreateView, so an early call does nothing.
        if (textOrigin == null) {
            return;
        }
        textOrigin.setText(getString(R.string.tarificator_origin, describe(origin)));
        textDestination.setText(getString(R.string.tarificator_destination, describe(destination)));
        if (googleMap != null) {
            // clear removes every marker, then both are added again, so each call shows only the
            // current points.
            googleMap.clear();
            if (origin != null) {
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(origin.getLatitude(), origin.getLongitude()))
                        .title(getString(R.string.tarificator_origin_marker))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            }
            if (destination != null) {
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(destination.getLatitude(), destination.getLongitude()))
                        .title(getString(R.string.tarificator_destination_marker))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            }
        }
    }

    /**
     * Also receives the destination, which compiles only because DestinationFare is an Origin.
     * Without an address, 19.4326, -99.1332 shows as "19.43260, -99.13320"; Locale.US keeps the
     * decimal point.
     */
    private String describe(Origin point) {
        if (point == null) {
            return getString(R.string.tarificator_no_point);
        }
        if (!TextUtils.isEmpty(point.getAddress())) {
            return point.getAddress();
        }
        return String.format(Locale.US, "%.5f, %.5f", point.getLatitude(), point.getLongitude());
    }

    private void moveCamera(double latitude, double longitude) {
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), MAP_ZOOM));
        }
    }

    /**
     * faresAdapter is null before onCreateView; clearChoices also drops the checked row, not only
     * the rows themselves.
     */
    private void clearFares() {
        fares.clear();
        selectedFare = null;
        if (faresAdapter != null) {
            faresAdapter.clear();
            listFares.clearChoices();
        }
    }

    private void calculate() {
        if (origin == null) {
            Toast.makeText(mContext, R.string.tarificator_need_origin, Toast.LENGTH_SHORT).show();
            return;
        }
        if (destination == null) {
            Toast.makeText(mContext, R.string.tarificator_need_destination, Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared before the request, so no old estimates stay on screen while the new ones load.
        clearFares();
        progress.setVisibility(View.VISIBLE);
        SessionManager session = SessionManager.getInstance(mContext);
        tarificadorPresenter.getNewFares(session.getToken(), session.getAgrupationId(), false,
                origin.getLatitude(), origin.getLongitude(), destination.getLatitude(), destination.getLongitude(), null, null);
    }

    private void showFares(TarificadorResponse response) {
        // Answers that arrive after the fragment has left its activity are dropped, since
        // getString and the views need it.
        if (!isAdded()) {
            return;
        }
        progress.setVisibility(View.GONE);
        // Cleared again, so a repeated answer replaces the list instead of adding to it.
        clearFares();
        if (response != null && response.getFares() != null) {
            for (FareResponse fare : response.getFares()) {
                fares.add(fare);
                faresAdapter.add(getString(R.string.tarificator_fare_line, fare.getType(),
                        amount(fare.getEstimate(), fare.getCurrency()),
                        amount(fare.getLow_estimate(), fare.getCurrency()),
                        amount(fare.getHigh_estimate(), fare.getCurrency())));
            }
        }
        if (fares.isEmpty()) {
            Toast.makeText(mContext, R.string.tarificator_no_fares, Toast.LENGTH_SHORT).show();
        } else {
            // The first fare is preselected, so a service can be created without tapping a row.
            listFares.setItemChecked(0, true);
            selectedFare = fares.get(0);
        }
    }

    private String amount(double value, String currency) {
        // Example: 1234.5 with "EUR" gives "1,234.50 EUR"; a null currency leaves a trailing space
        // that trim removes, giving "1,234.50".
        return String.format(Locale.US, "%1$,.2f %2$s", value, currency != null ? currency : "").trim();
    }

    private void confirmCreateService() {
        if (selectedFare == null) {
            Toast.makeText(mContext, R.string.tarificator_need_fare, Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept in a final local for the lambda, so the fare named in the message is the one that
        // gets sent.
        final FareResponse fare = selectedFare;
        new AlertDialog.Builder(mContext)
                .setMessage(getString(R.string.tarificator_confirm_service, amount(fare.getEstimate(), fare.getCurrency())))
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.accept_button, (dialog, which) -> createService(fare))
                .show();
    }

    /**
     * Bundles both points, the chosen estimate and the passenger count. The origin's address is
     * passed on its own and is still null if geocoding has not answered.
     */
    private void createService(FareResponse fare) {
        FromTarificatorResponse tarificator = new FromTarificatorResponse();
        tarificator.setOrigin(origin);
        tarificator.setDestination(destination);
        tarificator.setAmount(fare.getEstimate());
        tarificator.setCurrency(fare.getCurrency());
        tarificator.setAgrupationId(SessionManager.getInstance(mContext).getAgrupationId());
        tarificator.setCalculatedFare(fare);
        tarificator.setNumberPassengers(getPassengers());
        progress.setVisibility(View.VISIBLE);
        fromTarificatorPresenter.sendTarificator(origin.getAddress(), tarificator);
    }

    /**
     * Street hail at the origin: the passenger's name and identification, both optional.
     */
    private void showStreetFootDialog() {
        if (origin == null) {
            Toast.makeText(mContext, R.string.tarificator_need_origin, Toast.LENGTH_SHORT).show();
            return;
        }
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_street_foot_data_passengers, null, false);
        final Dialog dialog = new AlertDialog.Builder(mContext).setView(layout).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final EditText editName = layout.findViewById(R.id.edt_name_passenger);
        final EditText editId = layout.findViewById(R.id.edt_id_passenger);
        // Name and identification are trimmed and may be empty; the dialog closes as soon as the
        // request is sent.
        layout.findViewById(R.id.btn_accept).setOnClickListener(view -> {
            progress.setVisibility(View.VISIBLE);
            fromTarificatorPresenter.sendStreetFoot(new FromStreetFoot(origin,
                    editName.getText().toString().trim(), editId.getText().toString().trim()));
            dialog.dismiss();
        });
        layout.findViewById(R.id.btn_cancel).setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Leaves the calculator for the main screen.
     */
    private void close() {
        // Cleared here as well as in onDestroyView. If the host is not MainActivity, only the flag
        // changes.
        ValoresEstaticos.IN_TARIFICATOR = false;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).displayView(R.id.nav_inicio);
        }
    }

    @Override
    public void onGetNewFaresSuccess(TarificadorResponse response) {
        // New estimates and stored ones are shown the same way.
        showFares(response);
    }

    @Override
    public void onGetFaresSuccess(TarificadorResponse response) {
        showFares(response);
    }

    @Override
    public void onGetFaresError(String error) {
        showError(error);
    }

    @Override
    public void onFromTarificatorSuccess(FromTarificatorResponse response) {
        if (!isAdded()) {
            return;
        }
        progress.setVisibility(View.GONE);
        Toast.makeText(mContext, R.string.tarificator_service_created, Toast.LENGTH_LONG).show();
        // Only the destination is reset; the origin stays for the next estimate.
        destination = null;
        clearFares();
        showPoints();
    }

    @Override
    public void onFromTarificatorError(String error) {
        showError(error);
    }

    /**
     * The street-hail passenger is already on board: the trip goes on in Pasajero_Abordo.
     */
    @Override
    public void onFromStreetFootSuccess(ServiceInProcessResponse response) {
        if (!isAdded()) {
            return;
        }
        progress.setVisibility(View.GONE);
        // Without a service in the answer, the trip screen has nothing to open, so only an error
        // is shown.
        if (response == null || response.getService() == null) {
            Toast.makeText(mContext, R.string.error_ws_detail_service, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(mContext, Pasajero_Abordo.class);
        intent.putExtra("service_object", response.getService());
        // current_time gives the trip screen the start moment in epoch milliseconds.
        intent.putExtra("current_time", System.currentTimeMillis());
        startActivity(intent);
    }

    @Override
    public void onFromStreetFootError(String error) {
        showError(error);
    }

    private void showError(String error) {
        if (!isAdded()) {
            return;
        }
        // Every failure ends the progress bar and shows the presenter's text as given.
        progress.setVisibility(View.GONE);
        Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
    }
}
