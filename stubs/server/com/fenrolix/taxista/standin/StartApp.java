package com.fenrolix.taxista.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.activities.CVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's start command (not a test): starts the stand-in server, points the app at it
 * through its own setting (SessionManager's stored base URL) and opens the manifest's launcher
 * activity under Robolectric, as the launcher icon does; then prints what the screen shows and,
 * with -Dstart.png=FILE where the machine can draw, saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            SessionManager.getInstance(ApplicationClass.getInstance()).setUrlBase(server.baseUrl());
            Intent launcher = ApplicationClass.getInstance().getPackageManager()
                    .getLaunchIntentForPackage(ApplicationClass.getInstance().getPackageName());
            // The launcher activity first restarts itself with the chosen theme.
            Activity themed = Robolectric.buildActivity(CVersion.class, launcher).create().get();
            Activity screen = Robolectric.buildActivity(CVersion.class, shadowOf(themed).getNextStartedActivity()).setup().get();
            View shown = screen.findViewById(R.id.ButtonContinuar);
            for (long end = System.currentTimeMillis() + 10_000; shown.getVisibility() != View.VISIBLE
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
            print(screen.getWindow().getDecorView());
            String png = System.getProperty("start.png");
            if (png != null) {
                View root = screen.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + png);
            }
        } finally {
            server.shutdown();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
