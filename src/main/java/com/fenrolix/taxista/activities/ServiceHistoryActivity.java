/*
 * Pages through one month's services with a ListingPresenter and appends each page to the list
 * behind the adapter. Three fields steer the paging: loading blocks a second request while one is
 * pending, page counts the pages received, and lastPage stops further requests after an empty or
 * null page. changeMonth resets all three and clears the list before asking for page 1. The scroll
 * listener asks for the next page whenever the last row is in view. A single Calendar holds the
 * shown month and is moved in place.
 */
package com.fenrolix.taxista.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.listing.ListingServices;
import com.fenrolix.taxista.services.listing.ListingContract;
import com.fenrolix.taxista.services.listing.ListingPresenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The driver's past services, one month at a time (GET services?month&year&page), newest first.
 * Pages are fetched while the end of the list is in view, until one comes back empty. A tap opens
 * the service's detail (P_Estadistica) with this screen's extras ("login", "pass").
 */
public class ServiceHistoryActivity extends AppCompatActivity implements ListingContract.ListingView {

    private ListingPresenter presenter;
    /**
     * Backs the adapter directly, so each change to it needs notifyDataSetChanged; taps read it by
     * position.
     */
    private final List<Service> services = new ArrayList<>();
    private ArrayAdapter<Service> adapter;
    private TextView monthText;
    /**
     * Starts at the current month, and changeMonth moves it in place.
     */
    private final Calendar month = Calendar.getInstance();
    /** Pages of the month received so far. */
    private int page;
    /**
     * loading is true from a request until its reply or error; lastPage is true from an empty page
     * until the month changes.
     */
    private boolean loading, lastPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_service_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar was just set from the toolbar, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        presenter = new ListingPresenter(this);

        monthText = findViewById(R.id.txt_month);
        ListView list = findViewById(R.id.list_services);
        list.setEmptyView(findViewById(R.id.txt_empty));
        // Uses the two-line layout with text1 as ArrayAdapter's own field; getView then overwrites
        // both lines.
        adapter = new ArrayAdapter<Service>(this, android.R.layout.simple_list_item_2, android.R.id.text1, services) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Line one shows the start date, the hour and the status; line two shows the
                // street and the number.
                Service service = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(P_Estadistica.getDateFromString(service.getStartedAt())
                        + "  " + P_Estadistica.getHourFromDate(service.getStartedAt()) + "  " + service.getStatusName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(service.getDireccion().getCalle() + " " + service.getDireccion().getNumero());
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, P_Estadistica.class);
            // Forwards this screen's extras to the detail screen.
            intent.putExtras(getIntent());
            // The row position is the list index, since no header rows are added.
            intent.putExtra("ServiceDetail", services.get(position));
            startActivity(intent);
        });
        findViewById(R.id.btn_previous_month).setOnClickListener(v -> changeMonth(-1));
        findViewById(R.id.btn_next_month).setOnClickListener(v -> changeMonth(1));
        // Shows the current month and loads its first page, before the scroll listener is set.
        changeMonth(0);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Also fires for a short or empty list, where every row is visible, so pages keep
                // loading until one comes back empty; calls while loading are ignored.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) loadNextPage();
            }
        });
    }

    /** Shows the month that many months away; not while a page is on its way (it is the shown month's). */
    private void changeMonth(int months) {
        // A month change is ignored while a request is pending, so each reply belongs to the month
        // shown; that button press does nothing.
        if (loading) return;
        // Calendar.add rolls the year, so January plus -1 gives December of the previous year.
        month.add(Calendar.MONTH, months);
        monthText.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        page = 0;
        lastPage = false;
        services.clear();
        adapter.notifyDataSetChanged();
        loadNextPage();
    }

    private void loadNextPage() {
        if (loading || lastPage) return;
        loading = true;
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; the page asked for is one past
        // the pages received, starting at 1.
        presenter.getServicesListing(SessionManager.getInstance(this).getToken(), String.valueOf(month.get(Calendar.MONTH) + 1),
                String.valueOf(month.get(Calendar.YEAR)), String.valueOf(page + 1));
    }

    @Override
    public void onGetServiceListingSuccess(ListingServices response) {
        loading = false;
        // A null reply, a null list or an empty list ends the month's paging without counting a
        // page.
        if (response == null || response.getServices() == null || response.getServices().isEmpty()) {
            lastPage = true;
            return;
        }
        // Counts only pages that brought services, so the next request asks for the following
        // page.
        page++;
        services.addAll(response.getServices());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onGetServiceListingError(String error) {
        // loading clears but lastPage does not, so the next scroll asks for the same page again.
        loading = false;
        Utility.longToast(this, error);
    }
}
