/*
 * Shows the driver's scheduled services and lets a row be assigned or resigned. The list comes
 * from the presenter and is fetched again on every onResume, each reply replacing the whole list.
 * Assign and resign go through ScheduleRepository, which returns LiveData that observeChange
 * watches under a progress dialog. A successful change asks the presenter for the list again, so
 * the rows and their buttons reflect the server's new state. Callbacks that arrive with no view
 * are ignored.
 */
package com.fenrolix.taxista.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.api.ScheduleRepository;
import com.fenrolix.taxista.items.Direccion;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;
import com.fenrolix.taxista.items.service.model.ServiceScheduledResponse;
import com.fenrolix.taxista.services.scheduled.ScheduledContract;
import com.fenrolix.taxista.services.scheduled.ScheduledPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The scheduled services tab (GET services/scheduled): date, time, address and group of each
 * service, with "assign" when the service is assignable and "resign" when it is resignable
 * (PUT service/{id}/assign and service/{id}/resign). After either succeeds the list is loaded again.
 */
public class ServiciosProgramadosFragment extends Fragment implements ScheduledContract.ScheduledView {

    private ScheduledPresenter presenter;
    /**
     * Created with the fragment and used only for the assign and resign calls; listing goes
     * through the presenter.
     */
    private final ScheduleRepository scheduleRepository = new ScheduleRepository();
    private final List<Service> services = new ArrayList<>();
    private ServicesAdapter adapter;
    private TextView textEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ScheduledPresenter(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_servicios_programados, container, false);
        textEmpty = view.findViewById(R.id.text_no_services);

        RecyclerView list = view.findViewById(R.id.list_scheduled_services);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ServicesAdapter();
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate means every return to the tab, for example after
        // opening another screen, reloads the list, and the view already exists when the call is
        // made.
        presenter.getServicesScheduled();
    }

    @Override
    public void onGetServiceScheduledSuccess(ServiceScheduledResponse response) {
        if (getView() == null) {
            return;
        }
        // Clearing before adding makes each reply a full replacement, so services dropped by the
        // server disappear from the rows.
        services.clear();
        // A 2xx reply without a body reaches here as null: no services.
        if (response != null && response.getServices() != null) {
            services.addAll(response.getServices());
        }
        adapter.notifyDataSetChanged();
        textEmpty.setVisibility(services.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onGetServiceScheduledError(String error) {
        if (getView() == null) {
            return;
        }
        Utility.longToast(requireContext(), error);
        // A failed load keeps the rows from the last success; the empty text shows only if there
        // were none.
        textEmpty.setVisibility(services.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void assign(Service service) {
        // Both actions send only the service id; the success message resource is passed along so
        // observeChange can serve either action.
        observeChange(scheduleRepository.assignService(service.getId()), R.string.lists_service_assigned);
    }

    private void resign(Service service) {
        observeChange(scheduleRepository.resignService(service.getId()), R.string.lists_service_resigned);
    }

    private void observeChange(LiveData<Resource<AcceptResponse>> change, int successMessage) {
        // The dialog is shown before observing and is dismissed inside the observer, so it stays
        // up until the LiveData delivers a value.
        ProgressDialog dialog = Utility.progressDialog(requireContext(), R.string.please_wait);
        // Observing with the view's lifecycle owner stops delivery once the view is destroyed, so
        // the toasts and the reload never run without a view.
        change.observe(getViewLifecycleOwner(), resource -> {
            dialog.dismiss();
            // Any status other than SUCCESS is reported as a failure.
            if (resource.getStatus() == Resource.Status.SUCCESS) {
                Utility.longToast(requireContext(), successMessage);
                presenter.getServicesScheduled();
            } else {
                // The text shown falls back in two steps: the error's own message, otherwise the
                // generic connection_error string when there is no error or it has no message.
                String message = resource.getError() != null ? resource.getError().getMessage() : null;
                Utility.longToast(requireContext(), message != null ? message : getString(R.string.connection_error));
            }
        });
    }

    /**
     * Builds the one-line address: calle "Mayor" with numero "12" gives "Mayor 12"; a null or
     * empty numero gives just "Mayor"; a null address or calle gives "".
     */
    private static String address(Direccion direccion) {
        if (direccion == null || direccion.getCalle() == null) {
            return "";
        }
        return direccion.getNumero() != null && !direccion.getNumero().isEmpty()
                ? direccion.getCalle() + " " + direccion.getNumero()
                : direccion.getCalle();
    }

    private class ServicesAdapter extends RecyclerView.Adapter<ServiceHolder> {

        @NonNull
        @Override
        public ServiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ServiceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_servicio_programado, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ServiceHolder holder, int position) {
            Service service = services.get(position);
            // A service without programacion shows a blank date, which also clears text left by a
            // recycled holder.
            if (service.getProgramacion() != null) {
                holder.date.setText(service.getProgramacion().getFecha() + " " + service.getProgramacion().getHora());
            } else {
                holder.date.setText("");
            }
            holder.address.setText(address(service.getDireccion()));
            holder.group.setText(service.getAgrupationName());

            // Visibility is set on every bind because holders are reused; each button is shown or
            // hidden only by its own flag, and listeners are attached even to hidden buttons.
            holder.assign.setVisibility(service.isAssignable() ? View.VISIBLE : View.GONE);
            holder.assign.setOnClickListener(v -> assign(service));
            holder.resign.setVisibility(service.isResignable() ? View.VISIBLE : View.GONE);
            holder.resign.setOnClickListener(v -> resign(service));
        }

        @Override
        public int getItemCount() {
            return services.size();
        }
    }

    private static class ServiceHolder extends RecyclerView.ViewHolder {
        final TextView date, address, group;
        /**
         * Both buttons belong to every row; the bind decides which of them the driver sees.
         */
        final Button assign, resign;

        ServiceHolder(View view) {
            super(view);
            date = view.findViewById(R.id.text_date_service);
            address = view.findViewById(R.id.text_address_service);
            group = view.findViewById(R.id.text_group_service);
            assign = view.findViewById(R.id.btn_assign_service);
            resign = view.findViewById(R.id.btn_resign_service);
        }
    }
}
