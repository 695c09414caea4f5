package com.fenrolix.taxista.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: toasts, dialogs, browser, device checks, view visibility,
 * map icons, timers and date/time formatting.
 */
public class Utility {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /** Tag the Maps SDK gives its compass button. */
    private static final String MAP_COMPASS_TAG = "GoogleMapCompass";
    private static final double METERS_PER_MILE = 1609.344;
    /** What may follow "yyyy-MM-dd HH:mm:ss" in a server date: fraction of a second, then a zone. */
    private static final Pattern DATE_SUFFIX = Pattern.compile("^(?:\\.\\d+)?(Z|[+-]\\d{2}(?::?\\d{2})?)?$");

    // ---- Android versions ----

    public static boolean isAndroidL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAndroidM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroidO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** MIUI sets the system property ro.miui.ui.version.name; other systems leave it empty. */
    public static boolean checkVersionIsMIUI(String miuiVersionName) {
        return !TextUtils.isEmpty(miuiVersionName);
    }

    /** True when the app's versionCode is at least the minimum the server asks for. */
    public static boolean checkMinimunVersion(int minVersion) {
        Context context = ApplicationClass.getInstance();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(info) >= minVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Utility", e.getMessage());
            return true;
        }
    }

    // ---- device ----

    public static void setKeepScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** True during a phone or VoIP call. */
    public static boolean isInCall(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        int mode = audioManager.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    public static void setVibrate(Context context, int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * The screen's @id/toolbar as its action bar, with a white title and a back arrow that closes
     * the screen.
     */
    public static void setBackToolbar(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.white));
            toolbar.setNavigationOnClickListener(v -> activity.finish());
        }
    }

    /**
     * Plays on the notification stream the sound chosen in the settings (default preferences, under
     * key), or else the app's default sound. The player is returned for {@link #stopSound}.
     */
    public static MediaPlayer playChosenSound(Context context, String key, int defaultSound) {
        String chosen = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        Uri sound = chosen != null ? Uri.parse(chosen)
                : Uri.parse("android.resource://" + context.getPackageName() + "/" + defaultSound);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context.getApplicationContext(), sound);
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.prepare();
            player.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.e("Utility", "Error al reproducir el sonido " + e.getMessage());
        }
        return player;
    }

    /** Stops and releases a player of {@link #playChosenSound}; null is ignored. */
    public static void stopSound(MediaPlayer player) {
        if (player != null) {
            try {
                if (player.isPlaying()) player.stop();
            } catch (IllegalStateException e) {
                Log.e("Utility", e.getMessage());
            }
            player.release();
        }
    }

    /** Opens the system page of this app (to grant permissions denied for good). */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens url in the browser. A url without a scheme gets http://.
     *
     * @param newTask open the page in its own task, apart from the app's screens
     */
    public static void openBrowser(Context context, String url, boolean newTask) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String address = url.trim();
        if (!address.contains("://")) {
            address = "http://" + address;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            longToast(context, R.string.utils_no_app_to_open);
        }
    }

    // ---- toasts and dialogs ----

    public static void longToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void longToast(Context context, String message) {
        Toast.makeText(context, message != null ? message : "", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a dialog whose positive button runs listener. A cancelable dialog also has a Cancel
     * button.
     */
    public static void showAlertDialog(Context context, String title, String message, String positive,
                                       boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, listener);
        if (cancelable) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    public static void showAlertDialog(Context context, int title, int message, int positive,
                                       boolean cancelable, DialogInterface.OnClickListener listener) {
        showAlertDialog(context, context.getString(title), context.getString(message), context.getString(positive),
                cancelable, listener);
    }

    /** Builds (does not show) a dialog with a title and a custom view. */
    public static AlertDialog showAlertDialog(Context context, View view, String title) {
        return new AlertDialog.Builder(context, dialogTheme())
                .setTitle(title)
                .setView(view)
                .create();
    }

    public static void errorDialog(Activity activity) {
        showMessageDialog(activity, R.string.utils_error_message);
    }

    public static void networkErrorDialog(Activity activity) {
        showMessageDialog(activity, R.string.utils_network_error_message);
    }

    /** Shows a non-cancelable spinner with the message; the caller dismisses it. */
    public static ProgressDialog progressDialog(Context context, int message) {
        ProgressDialog dialog = new ProgressDialog(context, dialogTheme());
        dialog.setMessage(context.getString(message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static void showMessageDialog(Activity activity, int message) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity, dialogTheme())
                .setTitle(R.string.utils_error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @SuppressWarnings("deprecation")
    private static int dialogTheme() {
        return android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    // ---- views ----

    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void inVisible(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    // ---- map ----

    /** Moves the map's compass below the buttons drawn over the map. */
    public static void setPaddingCompass(View mapView, LinearLayout buttons) {
        if (mapView == null || buttons == null) {
            return;
        }
        final View compass = mapView.findViewWithTag(MAP_COMPASS_TAG);
        if (compass == null) {
            return;
        }
        // After layout, when the buttons have their size.
        buttons.post(() -> {
            ViewGroup.LayoutParams params = compass.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).topMargin = buttons.getBottom();
                compass.setLayoutParams(params);
            }
        });
    }

    /** Icon generator that draws the given view (zone label). */
    public static IconGenerator getIconMarker(Context context, View content) {
        IconGenerator iconGenerator = new IconGenerator(context);
        iconGenerator.setContentView(content);
        return iconGenerator;
    }

    /** Icon generator for text in a bubble of the given colour (stop label). */
    public static IconGenerator getIconText(Context context, int color) {
        IconGenerator iconGenerator = new IconGenerator(context);
        iconGenerator.setColor(color);
        return iconGenerator;
    }

    /** Centre of the box around the points. */
    public static LatLng getPolygonCenterPoint(List<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        return builder.build().getCenter();
    }

    // ---- threads and timers ----

    /** Timer (not started) that runs onFinish once, after the given seconds. */
    public static CountDownTimer getCountDownTimer(long seconds, Runnable onFinish) {
        return new CountDownTimer(TimeUnit.SECONDS.toMillis(seconds), TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                onFinish.run();
            }
        };
    }

    /**
     * Thread (not started) that, until interrupted, runs block on the main thread every
     * milliseconds.
     */
    public static Thread runThread(long milliseconds, Runnable block) {
        return new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(milliseconds);
                } catch (InterruptedException e) {
                    return;
                }
                runOnUiThread(block);
            }
        });
    }

    public static void runOnUiThread(Runnable block) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block.run();
        } else {
            MAIN_HANDLER.post(block);
        }
    }

    // ---- units, hashes, times ----

    public static double meterToKm(double meters) {
        return meters / 1000d;
    }

    public static double meterToMile(double meters) {
        return meters / METERS_PER_MILE;
    }

    /** MD5 of the UTF-8 text, as 32 lower-case hex digits. */
    public static String getHashMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Elapsed milliseconds as HH:mm:ss (hours may pass 24). */
    public static String formatTime(long milliseconds) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(milliseconds, 0));
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /** Audio length or position, milliseconds as mm:ss. */
    public static String convertCurrentDuration(long milliseconds) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(milliseconds, 0));
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Server date as epoch milliseconds; now when it cannot be read. */
    public static long getTime(String date) {
        Date parsed = parseDate(date);
        return parsed != null ? parsed.getTime() : System.currentTimeMillis();
    }

    /** Server date as dd/MM/yyyy HH:mm; the text as it came when it cannot be read. */
    public static String getDateFormat(String date) {
        Date parsed = parseDate(date);
        if (parsed == null) {
            return date != null ? date : "";
        }
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(parsed);
    }

    /** Chat message time as HH:mm; the text as it came when it cannot be read. */
    public static String getTimeStamChat(String timestamp) {
        Date parsed = parseDate(timestamp);
        if (parsed == null) {
            return timestamp != null ? timestamp : "";
        }
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(parsed);
    }

    /**
     * Reads epoch seconds or milliseconds, or "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-ddTHH:mm:ss" with
     * optional fraction and zone (Z, +hh:mm); without a zone the time is local.
     */
    private static Date parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String text = value.trim();
        if (text.matches("\\d{9,}")) {
            long number = Long.parseLong(text);
            return new Date(text.length() <= 10 ? TimeUnit.SECONDS.toMillis(number) : number);
        }
        if (text.length() < 19) {
            return null;
        }
        Matcher suffix = DATE_SUFFIX.matcher(text.substring(19));
        if (!suffix.matches()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(
                text.charAt(10) == 'T' ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        String zone = suffix.group(1);
        if (zone != null) {
            format.setTimeZone(TimeZone.getTimeZone(zone.equals("Z") ? "UTC" : "GMT" + zone));
        }
        try {
            return format.parse(text.substring(0, 19));
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
