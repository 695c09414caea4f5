// Stand-in for com.splunk.mint.Mint (Splunk MINT crash reporting, not served by any registry):
// records that a session started, in the log; nothing is reported anywhere.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("Mint", "Session started for " + context.getPackageName());
    }
}
