/*
 * Status light for the Sat indicator: setStatusSat maps codes 0 to 3 onto four led_sat drawables
 * and stores the code for getStatus. It shows GRIS from construction on.
 */
package com.fenrolix.taxista.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenrolix.taxista.R;

public class LedSatView extends ImageView {
    public static final int VERDE   = 0;
    public static final int NARANJA = 1;
    public static final int ROJO    = 2;
    public static final int GRIS    = 3;

    private int status;

    public LedSatView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        inicializar();
    }

    public LedSatView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        inicializar();
    }

    private void inicializar()
    {
        setStatusSat(GRIS);
    }

    public void setStatusSat(int statusSat)
    {
        // Anything below VERDE or above GRIS is dropped silently, so a call with 7 leaves the
        // current image and status as they were.
        if (statusSat < VERDE || statusSat > GRIS)
            return;

        status = statusSat;

        switch (statusSat)
        {
            case VERDE:
                setImageResource(R.drawable.led_sat_verde);
                break;
            case NARANJA:
                setImageResource(R.drawable.led_sat_amarillo);
                break;
            case ROJO:
                setImageResource(R.drawable.led_sat_rojo);
                break;
            // Only GRIS can arrive here after the range check.
            default:
                setImageResource(R.drawable.led_sat);
                break;
        }
    }

    public int getStatus()
    {
        return status;
    }
}
