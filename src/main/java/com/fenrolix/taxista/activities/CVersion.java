/*
 * Entry activity that exits, applies the theme, or checks the app version against the server. When
 * neither EXIT nor a repeated launcher start applies and THEME is true (its default), it hands off
 * to ThemeUtils.changeToTheme with the saved theme. Only with THEME false does it show the version
 * layout and fetch the configuration. A successful fetch saves the configuration in the session,
 * then either reveals Continue, which opens login, or opens the store page and closes when the
 * version is below the minimum. Network failures show a dialog whose OK retries, and onResume
 * warns and offers exit when mock locations are detected.
 */
package com.fenrolix.taxista.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.MockLocationDetector;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.api.ResponseConfiguration;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.login.LoginActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CVersion extends Activity  {
	private Context mContext;
	private ProgressBar progressBarTaxi;
	private TextView textView1;
	private Button btn_continue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra("EXIT", false)) {
			// EXIT true only closes the activity; no layout is set.
			finish();
		} else if (!isTaskRoot()
			&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
			&& getIntent().getAction() != null
			&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {

			// A launcher start into a task that already has activities closes this extra copy at
			// once.
			finish();
			return;
		} else if (getIntent().getBooleanExtra("THEME", true)) {
			// The theme key defaults to 1 when none is saved, and an empty Bundle is passed as
			// params.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			Bundle params = new Bundle();
			ThemeUtils.changeToTheme(this, prefs.getInt("key_theme",
					1), params);
		} else {
			setContentView(R.layout.comp_version);
			progressBarTaxi = findViewById(R.id.ProgressBarTaxi);
			textView1 = findViewById(R.id.textView1);
			btn_continue = findViewById(R.id.ButtonContinuar);
			btn_continue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity( new Intent(mContext,LoginActivity.class));
					finish();
				}
			});
			// Set after the listener is attached but before any click can happen, so the click
			// sees it.
			mContext=this;

			// The version name stays empty if the package lookup fails.
			String versionName = "";
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			TextView tvVersionName = findViewById(R.id.versionName);

			tvVersionName.setText(versionName);


			checkVersion();
		}
	}


	private void checkVersion() {

		ServiceFactory factory = ServiceFactory.getInstance();
		Call<ResponseConfiguration> call = factory.getApiService().getConfigurationApp("");
		call.enqueue(new Callback<ResponseConfiguration>() {
			@Override
			public void onResponse(Call<ResponseConfiguration> call, Response<ResponseConfiguration> response) {
				// Unsuccessful or empty responses do nothing, so the progress bar stays visible
				// and Continue stays hidden.
				if (response.isSuccessful() && response.body() != null) {
					saveConfiguration(response.body());
					if (Utility.checkMinimunVersion(response.body().getMinVersion())) {
						progressBarTaxi.setVisibility(View.INVISIBLE);
						textView1.setVisibility(View.INVISIBLE);
						btn_continue.setVisibility(View.VISIBLE);
					}
					else {
						Toast.makeText(mContext, getString(R.string.wrong_version),Toast.LENGTH_LONG).show();
						try {
							// Opens this package's store page through a market: URI. If that
							// fails, the exception is printed and the activity still finishes.
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + getPackageName())));
						} catch (Exception e) {
							e.printStackTrace();
						}
						finish();
					}
				}
				else {
				}
			}

			@Override
			public void onFailure(Call<ResponseConfiguration> call, Throwable t) {
				// No network or no server: the driver is told, and OK asks again.
				if (!isFinishing()) {
					Utility.showAlertDialog(mContext, R.string.utils_error_title, R.string.utils_network_error_message,
							android.R.string.ok, false, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									checkVersion();
								}
							});
				}
			}
		});
	}

	private void saveConfiguration(ResponseConfiguration response) {
		// The position tracker URL is stored on its own before the whole configuration is saved.
		SessionManager sm = new SessionManager(this.getBaseContext());
		sm.setUrlPosition(response.getPositionTrackerUrl());
		sm.saveConfiguration(response);
	}


	@Override
	public void onResume(){
		// Checked on every resume. The warning's only button closes the activity.
		if(MockLocationDetector.isMocking(mContext)){

			AlertDialog mDialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).create();
			mDialog.setTitle(R.string.title_warning);

			mDialog.setMessage(mContext.getText(R.string.spoofing_warning));
			mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.Salir), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	finish();
                }
            });

			mDialog.show();
		}
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
