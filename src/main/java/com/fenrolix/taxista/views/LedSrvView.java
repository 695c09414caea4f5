/*
 * Status light for the Srv indicator: setStatusSrv turns a code from 0 to 3 into one of four
 * led_srv drawables and remembers it for getStatus. Each constructor sets GRIS first.
 */
package com.fenrolix.taxista.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenrolix.taxista.R;

public class LedSrvView extends ImageView {
    public static final int VERDE   = 0;
    public static final int NARANJA = 1;
    public static final int ROJO    = 2;
    public static final int GRIS    = 3;

    private int status;

    public LedSrvView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        inicializar();
    }

    public LedSrvView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        inicializar();
    }

    private void inicializar()
    {
        setStatusSrv(GRIS);
    }

    public void setStatusSrv(int statusSrv)
    {
        // Rejected codes, e.g. 4, return before status is written, so getStatus keeps reporting
        // the last valid code.
        if (statusSrv < VERDE || statusSrv > GRIS)
            return;

        status = statusSrv;

        switch (statusSrv)
        {
            case VERDE:
                setImageResource(R.drawable.led_srv_verde);
                break;
            case NARANJA:
                setImageResource(R.drawable.led_srv_amarillo);
                break;
            case ROJO:
                setImageResource(R.drawable.led_srv_rojo);
                break;
            // After the range check, GRIS is the only value left for this branch.
            default:
                setImageResource(R.drawable.led_srv);
                break;
        }
    }

    public int getStatus()
    {
        return status;
    }
}
