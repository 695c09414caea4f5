/*
 * Turns a Fare parcel into readable lines for a single list. onCreate reads the fare and optional
 * service extras, shows the group row only when the service has a name, and stops at a placeholder
 * when there is no fare. Otherwise buildRules builds the lines in a fixed order. It uses three
 * formatters that share the fare's currency and unit symbols: amount for money, number for plain
 * quantities and distance for lengths.
 */
package com.fenrolix.taxista.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.items.Extra;
import com.fenrolix.taxista.items.Fare;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.Supplement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Explains the rules of the taximeter's current fare (extra "fare"), one rule per line: amounts,
 * what is included, how time and distance are charged, rounding, hours, supplements and extras.
 * The group of the service (extra "service_object", absent when opened from the menu) is shown
 * under the fare name.
 */
public class ExplainFareActivity extends AppCompatActivity {

    /**
     * Read once in onCreate; buildRules, amount and distance all dereference it, and they run only
     * after the null check there.
     */
    private Fare fare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain_fare);

        Toolbar toolbar = findViewById(R.id.toolbarExplainFare);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.explain_fare_title);

        fare = getIntent().getParcelableExtra("fare");
        Service service = getIntent().getParcelableExtra("service_object");

        TextView textFareName = findViewById(R.id.textExplainFareName);
        TextView textGroup = findViewById(R.id.textExplainFareGroup);
        ListView listRules = findViewById(R.id.listExplainFare);

        // The group row is hidden when there is no service, which is the case from the menu, or
        // when its group name is empty.
        if (service != null && !TextUtils.isEmpty(service.getAgrupationName())) {
            textGroup.setText(service.getAgrupationName());
        } else {
            textGroup.setVisibility(View.GONE);
        }
        // Without a fare the name row shows a placeholder and the list gets no adapter; the early
        // return also keeps buildRules from running with a null fare.
        if (fare == null) {
            textFareName.setText(R.string.explain_fare_none);
            return;
        }
        textFareName.setText(fare.getName());
        listRules.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, buildRules()));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Type, flag-down and base price are always listed; each other numeric rule appears only when
     * its value is above zero, so a zero field means the rule does not apply to this fare.
     */
    private List<String> buildRules() {
        List<String> rules = new ArrayList<>();
        rules.add(getString(R.string.explain_fare_type, fare.getType()));
        rules.add(getString(R.string.explain_fare_flag_down, amount(fare.getFlag_down())));
        rules.add(getString(R.string.explain_fare_base_price, amount(fare.getBase_price())));
        if (fare.getMaximum_rate() > 0) {
            rules.add(getString(R.string.explain_fare_maximum_rate, amount(fare.getMaximum_rate())));
        }
        if (fare.getTime_included() > 0) {
            rules.add(getString(R.string.explain_fare_time_included, number(fare.getTime_included())));
        }
        if (fare.getDistance_included() > 0) {
            rules.add(getString(R.string.explain_fare_distance_included, distance(fare.getDistance_included())));
        }
        if (fare.getExtra_time() > 0) {
            // The price and the time step go in as the first and second format arguments; for
            // example 0.5 and 60 are formatted as "0.50 <symbol>" and "60".
            rules.add(getString(R.string.explain_fare_time_price, amount(fare.getPrice_extra_time()), number(fare.getExtra_time())));
        }
        if (fare.getStep_distance() > 0) {
            rules.add(getString(R.string.explain_fare_distance_price, amount(fare.getStep_price()), distance(fare.getStep_distance())));
        }
        if (fare.getMinimum_speed_charge() > 0) {
            rules.add(getString(R.string.explain_fare_minimum_speed, number(fare.getMinimum_speed_charge())));
        }
        // Exactly one of these two lines is always added, chosen by the time-and-distance flag.
        rules.add(getString(fare.getRate_time_distance() ? R.string.explain_fare_rate_time_distance : R.string.explain_fare_rate_minimum));
        // The literal comes first in the comparison, so a null round value adds no line instead of
        // throwing.
        if ("SI".equalsIgnoreCase(fare.getRound())) {
            rules.add(getString(R.string.explain_fare_round));
        }
        // Day hours are listed only when both the start and the end are non-empty; night hours
        // below follow the same rule.
        if (!TextUtils.isEmpty(fare.getDay_fare_start_time()) && !TextUtils.isEmpty(fare.getDay_fare_end_time())) {
            rules.add(getString(R.string.explain_fare_day_hours, fare.getDay_fare_start_time(), fare.getDay_fare_end_time()));
        }
        if (!TextUtils.isEmpty(fare.getNight_fare_start_time()) && !TextUtils.isEmpty(fare.getNight_fare_end_time())) {
            rules.add(getString(R.string.explain_fare_night_hours, fare.getNight_fare_start_time(), fare.getNight_fare_end_time()));
        }
        if (fare.getSupplements() != null) {
            for (Supplement supplement : fare.getSupplements()) {
                rules.add(getString(R.string.explain_fare_supplement, supplement.getName(), amount(supplement.getPrice())));
            }
        }
        if (fare.getExtras() != null) {
            for (Extra extra : fare.getExtras()) {
                // Only the "doortodoor" and "holiday" extra types produce a line, matched
                // case-insensitively; extras of any other type are left out.
                if ("doortodoor".equalsIgnoreCase(extra.getExtra_type())) {
                    rules.add(getString(R.string.explain_fare_extra_door_to_door, amount(extra.getPrice())));
                } else if ("holiday".equalsIgnoreCase(extra.getExtra_type())) {
                    rules.add(getString(R.string.explain_fare_extra_holiday, amount(extra.getPrice())));
                }
            }
        }
        return rules;
    }

    private String amount(double value) {
        String symbol = fare.getCurrency_symbol() != null ? fare.getCurrency_symbol() : "";
        // Locale.US fixes the comma grouping and the dot decimal: 1234.5 with symbol "€" gives
        // "1,234.50 €". A null symbol leaves a trailing space, and trim removes it.
        return String.format(Locale.US, "%1$,.2f %2$s", value, symbol).trim();
    }

    private String number(double value) {
        // Drops only an exact ".00" ending: 60 gives "60", 1000 gives "1,000", and 2.5 stays
        // "2.50".
        return String.format(Locale.US, "%1$,.2f", value).replaceAll("\\.00$", "");
    }

    /**
     * Metres shown in the fare's unit, as the taximeter shows distance: km for METRO, miles for
     * MILLA, metres otherwise.
     */
    private String distance(double meters) {
        // A null symbol becomes empty, and trim removes the space left behind; the metres fallback
        // ignores the symbol, so 1500 gives "1,500 m".
        String unit = fare.getSymbol() != null ? fare.getSymbol() : "";
        if ("METRO".equalsIgnoreCase(fare.getMeasurement_name())) {
            return String.format(Locale.US, "%1$,.2f %2$s", Utility.meterToKm(meters), unit).trim();
        } else if ("MILLA".equalsIgnoreCase(fare.getMeasurement_name())) {
            return String.format(Locale.US, "%1$,.2f %2$s", Utility.meterToMile(meters), unit).trim();
        }
        return String.format(Locale.US, "%1$,.0f m", meters);
    }
}
