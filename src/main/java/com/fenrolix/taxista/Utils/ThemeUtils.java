package com.fenrolix.taxista.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenrolix.taxista.R;

/**
 * App themes chosen in the settings (default pref "key_theme"): 1 = light, any other value = dark.
 */
public class ThemeUtils {

    private static final int THEME_LIGHT = 1;
    private static final int THEME_NOT_READ = -1;

    private static int sTheme = THEME_NOT_READ;

    public static void setsTheme(int theme) {
        sTheme = theme;
    }

    /**
     * Closes the activity and starts it again with the given extras plus THEME=false, so that it
     * comes back with the new theme and does not restart itself once more (see CVersion).
     */
    public static void changeToTheme(Activity activity, int theme, Bundle extras) {
        sTheme = theme;
        activity.finish();
        Intent intent = new Intent(activity, activity.getClass());
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("THEME", false);
        activity.startActivity(intent);
    }

    /** Must be called before setContentView. */
    public static void onActivityCreateSetTheme(Activity activity) {
        if (sTheme == THEME_NOT_READ) {
            sTheme = PreferenceManager.getDefaultSharedPreferences(activity).getInt(Tags.KEY_THEME, THEME_LIGHT);
        }
        activity.setTheme(sTheme == THEME_LIGHT ? R.style.AppTheme_Light : R.style.AppTheme_Dark);
    }
}
