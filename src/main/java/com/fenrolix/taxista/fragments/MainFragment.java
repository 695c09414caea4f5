package com.fenrolix.taxista.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.listscheduledservice.ListScheduledServiceActivity;
import com.fenrolix.taxista.items.service.model.ServiceScheduledResponse;
import com.fenrolix.taxista.services.scheduled.ScheduledContract;
import com.fenrolix.taxista.services.scheduled.ScheduledPresenter;

/**
 * Home page of MainActivity: the free/busy toggle (@id/Libre, the status sent with each position),
 * the panic button (views.AlertView), the fare calculator in fare-calculator mode, and the entry to
 * the scheduled services and messages, with a badge counting the scheduled services.
 */
public class MainFragment extends Fragment implements ScheduledContract.ScheduledView {

    private ToggleButton libre;
    private TextView badgeScheduled;
    private ScheduledPresenter scheduledPresenter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        libre = view.findViewById(R.id.Libre);
        libre.setOnCheckedChangeListener((button, isChecked) ->
                ValoresEstaticos.ESTADO_TAXISTA = isChecked ? Tags.LIBRE : Tags.OCUPADO);

        // In fare-calculator mode the calculator takes this page's place in content_main.
        View fareCalculator = view.findViewById(R.id.btn_fare_calculator);
        if (SessionManager.getInstance(getActivity()).getFareCalculatorConfiguration() == Tags.FARE_CALCULATOR_MODE) {
            fareCalculator.setVisibility(View.VISIBLE);
            fareCalculator.setOnClickListener(v -> getParentFragmentManager().beginTransaction()
                    .replace(R.id.content_main, new MapaTarificadorFragment()).commit());
        }

        badgeScheduled = view.findViewById(R.id.badge_scheduled);
        view.findViewById(R.id.btn_scheduled).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), ListScheduledServiceActivity.class)));

        scheduledPresenter = new ScheduledPresenter(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status may have changed elsewhere (a trip ended, the Pulsar meter, the fare calculator).
        libre.setChecked(ValoresEstaticos.ESTADO_TAXISTA == Tags.LIBRE);
        updateBadgetSchedule();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        libre = null;
        badgeScheduled = null;
    }

    /** Asks the server for the scheduled services again and shows their number on the badge. */
    public void updateBadgetSchedule() {
        if (scheduledPresenter != null) {
            scheduledPresenter.getServicesScheduled();
        }
    }

    @Override
    public void onGetServiceScheduledSuccess(ServiceScheduledResponse response) {
        if (badgeScheduled == null) {
            return;
        }
        int count = response != null && response.getServices() != null ? response.getServices().size() : 0;
        badgeScheduled.setText(String.valueOf(count));
        badgeScheduled.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onGetServiceScheduledError(String error) {
        // The badge keeps its last count.
    }
}
