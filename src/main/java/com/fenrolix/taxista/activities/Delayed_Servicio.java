package com.fenrolix.taxista.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Tags;

/**
 * Delayed-service prompt that MainActivity opens from time to time while the taxi is free: it
 * shows the street (extra "calle", reverse-geocoded near the taxi) and closes with its button.
 */
public class Delayed_Servicio extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delayed_servicio);

        TextView calle = findViewById(R.id.txt_calle);
        calle.setText(getIntent().getStringExtra(Tags.KEY_CALLE));

        findViewById(R.id.btn_aceptar).setOnClickListener(view -> finish());
    }
}
