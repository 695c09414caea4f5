package com.fenrolix.taxista.Utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenrolix.taxista.R;

/**
 * Opens turn-by-turn navigation to a point in the device's navigation app.
 */
public class MapsUtils {

    /**
     * Starts navigation to lat,lng (google.navigation:). Without an app for that, the point is
     * opened in any map app (geo:). The context may be an application context.
     */
    public static void startNavegation(String lat, String lng, Context context) {
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
            return;
        }
        String point = lat.trim() + "," + lng.trim();
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + point));
        navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(navigation);
        } catch (ActivityNotFoundException e) {
            Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
            geo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(geo);
            } catch (ActivityNotFoundException e2) {
                Utility.longToast(context, R.string.utils_no_app_to_open);
            }
        }
    }
}
