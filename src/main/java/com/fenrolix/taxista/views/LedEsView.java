/*
 * Status light image for the Es indicator: an int code from 0 to 3 picks one of four drawables,
 * and the last accepted code is kept for getStatus. Construction starts it at GRIS.
 */
package com.fenrolix.taxista.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenrolix.taxista.R;

public class LedEsView extends ImageView {
    public static final int VERDE   = 0;
    public static final int NARANJA = 1;
    public static final int ROJO    = 2;
    public static final int GRIS    = 3;

    private int status;

    public LedEsView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        inicializar();
    }

    public LedEsView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        inicializar();
    }

    private void inicializar()
    {
        setStatusEs(GRIS);
    }

    public void setStatusEs(int statusEs)
    {
        // Codes outside 0–3 are ignored, leaving both the image and the stored status unchanged; 5
        // keeps whatever was shown.
        if (statusEs < VERDE || statusEs > GRIS)
            return;

        status = statusEs;

        switch (statusEs)
        {
            case VERDE:
                setImageResource(R.drawable.led_es_verde);
                break;
            case NARANJA:
                setImageResource(R.drawable.led_es_amarillo);
                break;
            case ROJO:
                setImageResource(R.drawable.led_es_rojo);
                break;
            // Only GRIS reaches here, since the guard rejects every other value.
            default:
                setImageResource(R.drawable.led_es);
                break;
        }
    }

    public int getStatus()
    {
        return status;
    }
}
