/*
 * Status light for the GPS indicator, built on AppCompatImageView: codes 0 to 3 select one of four
 * led_gps drawables, and the last accepted code is returned by getStatus. Both constructors start
 * it at GRIS.
 */
package com.fenrolix.taxista.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.fenrolix.taxista.R;

public class LedGpsView extends AppCompatImageView {
    public static final int VERDE   = 0;
    public static final int NARANJA = 1;
    public static final int ROJO    = 2;
    public static final int GRIS    = 3;

    private int status;

    public LedGpsView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        inicializar();
    }

    public LedGpsView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        inicializar();
    }

    private void inicializar()
    {
        setStatusGps(GRIS);
    }

    public void setStatusGps(int statusGps)
    {
        // An out-of-range code such as -1 or 4 returns early, so neither the drawable nor status
        // changes.
        if (statusGps < VERDE || statusGps > GRIS)
            return;

        status = statusGps;

        switch (statusGps)
        {
            case VERDE:
                setImageResource(R.drawable.led_gps_verde);
                break;
            case NARANJA:
                setImageResource(R.drawable.led_gps_amarillo);
                break;
            case ROJO:
                setImageResource(R.drawable.led_gps_rojo);
                break;
            // Reached only by GRIS once the range check has passed.
            default:
                setImageResource(R.drawable.led_gps);
                break;
        }
    }

    public int getStatus()
    {
        return status;
    }
}
