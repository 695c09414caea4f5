/*
 * Shows the settings screen from R.xml.preferences under a toolbar and connects some entries to
 * app behaviour. Switch entries mirror their new value into SessionManager. The theme entry
 * recolours the list and is saved as an int under "key_theme" in onPause. The sound entries open
 * SoundSelection and store the picked URI from onActivityResult. The camera entry checks
 * permissions, then runs a test through TakePictureNoPreview: first "key_take_picture" and, if the
 * user rejects the image, a retry with "key_take_preview". The accepted method is saved under
 * "key_take_picture_method". Deleting credentials stops PositionTaxiService, wipes saved files and
 * logs out.
 */
package com.fenrolix.taxista.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.GuardadoCredenciales;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.TakePictureNoPreview;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.alarma.PositionTaxiService;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener, DialogInterface.OnClickListener, TakePictureNoPreview.OnPictureTaken,
SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Request codes for SoundSelection. onActivityResult maps them to the "key_sound" and
	 * "key_sound_cancel" keys.
	 */
	private static final int REQ_CODE_PICK_SOUNDFILE = 0, REQ_CODE_PICK_CANCELSOUND = 1;
	/**
	 * alertSoundPreference and cancelSoundPreference stay null when the fare calculator
	 * configuration equals Tags.FARE_CALCULATOR_MODE.
	 */
	private Preference deleteCredentialsPreference, alertSoundPreference, cancelSoundPreference, photoPreference, alertOnUnplugPreference,
			widgetPreference, widgetPreferenceServiceOnly;
	private Context context;
	private ListPreference themePreference;
	private AlertDialog.Builder builder;
	/**
	 * Current camera test. Its takePictureMethod tells the dialog handler which step the user is
	 * answering.
	 */
	private TakePictureNoPreview tkPicture;
	/**
	 * Created in configCamera but shown only on the retry step. pictureTaken hides it once an
	 * image arrives.
	 */
	private ProgressDialog progress;
	/**
	 * Image view inside the camera dialog now shown. It is replaced on the retry so pictureTaken
	 * draws into the new dialog.
	 */
	private ImageView imageContent;
	private SharedPreferences mSharedPreferences;
	/**
	 * A single editor used by onPause and onActivityResult for writes to the default preferences.
	 */
	private SharedPreferences.Editor editorSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = Preferences.this;
		// Walks three levels up from the platform list view and inserts the app bar at index 0 so
		// it sits above the list. This depends on that ancestor being a LinearLayout.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		AppBarLayout bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.activity_settings, root, false);
		root.addView(bar, 0);
		Toolbar tb = (Toolbar) bar.getChildAt(0);
		tb.setBackgroundColor(ContextCompat.getColor(context, R.color.colormain));
		// The toolbar's navigation icon closes the screen.
		tb.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences.this.finish();
			}
		});

		// The XML must be loaded before the findPreference calls below, since a lookup of an
		// unknown key returns null.
		addPreferencesFromResource(R.xml.preferences);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editorSharedPreferences = mSharedPreferences.edit();

		photoPreference = getPreferenceManager().findPreference("KEY_TAKE_PICTURE_METHOD");
		photoPreference.setOnPreferenceClickListener(this);

		alertOnUnplugPreference = getPreferenceManager().findPreference("KEY_ALERT_ON_UNPLUG");
		// The new value's text is compared with "true", so any other value stores false. Returning
		// true lets the preference save the change. The two widget entries below use the same
		// pattern.
		alertOnUnplugPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().equals("true")){
					SessionManager.getInstance(context).setAlertOnUnplug(true);
				} else{
					SessionManager.getInstance(context).setAlertOnUnplug(false);
				}
				return true;
			}
		});

		widgetPreference = getPreferenceManager().findPreference("KEY_FLOATING_WIDGET");
		widgetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().equals("true")){
					SessionManager.getInstance(context).setWidget(true);
				} else{
					SessionManager.getInstance(context).setWidget(false);
				}
				return true;
			}
		});
		widgetPreferenceServiceOnly = getPreferenceManager().findPreference("KEY_FLOATING_WIDGET_SERVICE_ONLY");
		widgetPreferenceServiceOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().equals("true")){
					SessionManager.getInstance(context).setWidgetServiceOnly(true);
				} else{
					SessionManager.getInstance(context).setWidgetServiceOnly(false);
				}
				return true;
			}
		});


		deleteCredentialsPreference = getPreferenceManager().findPreference("KEY_DELETE_CREDENTIALS");
		deleteCredentialsPreference.setOnPreferenceClickListener(this);

		// Its string value is parsed as an int in onPause and onSharedPreferenceChanged.
		themePreference = (ListPreference) getPreferenceScreen().findPreference("KEY_THEME");

		if (!SessionManager.getInstance(context).getFareCalculatorConfiguration().equals(Tags.FARE_CALCULATOR_MODE)) {
			//Sound preferences are only wired when the fare calculator configuration is not 1
			alertSoundPreference = getPreferenceManager().findPreference("KEY_ALERT_SOUND");
			alertSoundPreference.setOnPreferenceClickListener(this);

			cancelSoundPreference = getPreferenceManager().findPreference("KEY_ALERT_SOUND_CANCEL");
			cancelSoundPreference.setOnPreferenceClickListener(this);
		}

		// Registered so a theme pick recolours the list at once through onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// general theme of the preferences
		int sTheme = mSharedPreferences.getInt("key_theme", 1);

		// Starts from the saved int, which defaults to 1, the white variant in setPreferenceTheme.
		setPreferenceTheme(sTheme);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys are ignored. The new theme is read from themePreference rather than from the
		// changed SharedPreferences.
		if (key.equals("KEY_THEME")) {
			setPreferenceTheme(Integer.parseInt(themePreference.getValue()));
		}
	}

	@Override
	protected void onPause() {
		// Copies the list value into the int key that onCreate reads and into ThemeUtils. apply
		// writes to disk asynchronously.
		editorSharedPreferences.putInt("key_theme", Integer.parseInt(themePreference.getValue()));
		editorSharedPreferences.apply();
		ThemeUtils.setsTheme(Integer.parseInt(themePreference.getValue()));
		super.onPause();
	}

	/**
	 * Permission request code, matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST = 1058;

	private void calcelPostionService() {
		Intent intent = new Intent(this, PositionTaxiService.class);
		stopService(intent);
	}

	/**
	 * If the ValoresEstaticos.PERMISSION set is already granted, the camera test starts at once.
	 * Otherwise permissions are requested when Utility.isAndroidM() is true and configCamera waits
	 * for the result callback. If it is false, nothing happens.
	 */
	public void checkPermission() {
		if (!TakePictureNoPreview.hasPermissions(this, ValoresEstaticos.PERMISSION)) {
			if (Utility.isAndroidM()) {
				requestPermissions(ValoresEstaticos.PERMISSION, REQUEST);
			}
		} else {
			configCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST) {
			if (grantResults.length > 0) {
				// The camera test needs the first two results granted. A denial that still allows
				// a rationale gets a toast. One that does not, as after a permanent refusal, gets
				// a dialog that opens the app settings.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					configCamera();
				} else {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Utility.longToast(this, R.string.toast_permission_config_camera_required);
					} else {
						// The app-label placeholder in the message is replaced with the app name
						// before the dialog is shown.
						Utility.showAlertDialog(this, getString(R.string.title_permissions_required),
								getString(R.string.permission_config_camera_required).replace(getString(R.string.label_app),
										getString(R.string.app_name)), getString(R.string.go_setting),
								true, (dialogInterface, i) -> {
							Utility.openAppSettings(this);
						});
					}
				}
			}
		}
	}

	/**
	 * First step of the camera test. It shows a dialog whose image pictureTaken fills, then takes
	 * a picture with method "key_take_picture" without uploading it. Both dialog buttons go to
	 * onClick(DialogInterface, int).
	 */
	public void configCamera() {

		// Only created here. The retry step in onClick is where it is shown.
		progress = new ProgressDialog(Preferences.this);

		LayoutInflater inflater = LayoutInflater.from(Preferences.this);
		View vwCameraContent = inflater.inflate(R.layout.camera_config, null);

		imageContent = vwCameraContent.findViewById(R.id.imageView1);

		View vwCameraTitle = inflater.inflate(R.layout.camera_config_title, null);

		builder = new AlertDialog.Builder(Preferences.this, AlertDialog.THEME_HOLO_LIGHT);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setView(vwCameraContent);
		builder.setCustomTitle(vwCameraTitle);
		builder.setPositiveButton(android.R.string.yes, this);
		builder.setNegativeButton(android.R.string.no, this);
		builder.create().show();

		tkPicture = new TakePictureNoPreview(Preferences.this);

		tkPicture.uploadToServer = false;
		tkPicture.takePictureMethod = "key_take_picture";
		tkPicture.setOnPictureTakenListener(Preferences.this);
		try {
			tkPicture.takePicture();
		} catch (Exception e) {
			// A failed capture only prints the stack trace. The dialog stays open, and the user's
			// answer decides the outcome.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Preferences are matched by identity against the fields set in onCreate. In fare
		// calculator mode the sound fields are null and never match a clicked preference.
		if (preference == deleteCredentialsPreference) {
			// The position service is stopped before the saved credentials are deleted. The screen
			// then closes with ApplicationClass.isLoggedIn cleared.
			calcelPostionService();
			GuardadoCredenciales gc = new GuardadoCredenciales(this);
			gc.borrarArchivos();
			Toast.makeText(this, getString(R.string.deleted_credentials), Toast.LENGTH_SHORT).show();
			ApplicationClass.isLoggedIn = false;
			finish();
		} else if (preference == photoPreference) {
			//Guardo el string en las preferencias vacio, para indicarle que desconfigure la camera
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("key_take_picture_method", "");
			// commit writes synchronously, so the method is cleared before the permission check
			// can start a new test.
			edit.commit();

			checkPermission();
		} else if (preference == alertSoundPreference) {
			Intent iSoundChecking = new Intent(Intent.ACTION_VIEW);
			iSoundChecking.setClass(this, SoundSelection.class);
			// The "type" extra tells SoundSelection which sound is being chosen. The request code
			// sends the result to the matching key.
			iSoundChecking.putExtra("type", "alert");
			startActivityForResult(iSoundChecking, REQ_CODE_PICK_SOUNDFILE);

		} else if (preference == cancelSoundPreference) {
			Intent iSoundChecking = new Intent(Intent.ACTION_VIEW);
			iSoundChecking.setClass(this, SoundSelection.class);
			iSoundChecking.putExtra("type", "cancel");
			startActivityForResult(iSoundChecking, REQ_CODE_PICK_CANCELSOUND);
		}

		// Returning true marks every click as handled.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Each branch needs RESULT_OK and a non-null Uri in the "key_sound" extra. A cancelled
		// pick or a missing extra leaves the stored value as it was.
		if (requestCode == REQ_CODE_PICK_SOUNDFILE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.getExtras() != null) {
						Uri uri = (Uri) data.getExtras().get("key_sound");

						if (uri != null) {
							editorSharedPreferences.putString("key_sound", uri.toString());
							editorSharedPreferences.commit();
						}
					}
				}
			}
		}

		if (requestCode == REQ_CODE_PICK_CANCELSOUND) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.getExtras() != null) {
						Uri uri = (Uri) data.getExtras().get("key_sound");

						if (uri != null) {
							// Same extra name as the alert sound, but stored under
							// "key_sound_cancel".
							editorSharedPreferences.putString("key_sound_cancel", uri.toString());
							editorSharedPreferences.commit();
						}
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Handles both camera dialogs. On the first dialog, run with "key_take_picture", Yes saves
	 * that method and No starts a second test with "key_take_preview". On that second dialog, Yes
	 * saves "key_take_preview" and No clears the method and shows the failure toast.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The system stream is unmuted on every button press, before the branch. Any failure there
		// is only logged.
		try {
			AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		} catch (Throwable e) {
			Log.e("Preferences", e.getMessage());
		}

		if (which == DialogInterface.BUTTON_POSITIVE) {
			//Guardo la forma como saco la foto camara o no
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			// Saves whichever step the user accepted, read from the current tkPicture.
			edit.putString("key_take_picture_method", tkPicture.takePictureMethod);
			edit.commit();

			Toast.makeText(this, R.string.preference_camera_config_ok, Toast.LENGTH_SHORT).show();

		} else {
			if (tkPicture.takePictureMethod == "key_take_picture") { //Si la foto la pudo sacar como con imagen de previsualizacion
				LayoutInflater inflater = LayoutInflater.from(this);
				View vwCameraContent = inflater.inflate(R.layout.camera_config, null);
				View vwCameraTitle = inflater.inflate(R.layout.camera_config_title, null);

				imageContent = vwCameraContent.findViewById(R.id.imageView1);

				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setView(vwCameraContent);
				builder.setCustomTitle(vwCameraTitle);
				builder.setPositiveButton(android.R.string.yes, this);
				builder.setNegativeButton(android.R.string.no, this);

				// A new instance replaces the first, so the next No sees "key_take_preview" and
				// falls into the else branch.
				tkPicture = new TakePictureNoPreview(Preferences.this);

				tkPicture.uploadToServer = false;
				tkPicture.takePictureMethod = "key_take_preview";
				tkPicture.setOnPictureTakenListener(Preferences.this);

				try {
					tkPicture.takePicture();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The dialog and progress are shown after the capture has started. pictureTaken
				// hides the progress when the image arrives.
				builder.create().show();
				progress.show();

			} else { //Si no pudo sacar la foto
				//Guardo el string en las preferencias vacio, para indicarle que desconfigure la camera
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("key_take_picture_method", "");
				edit.commit();

				Toast.makeText(this, R.string.preference_camera_config_nok, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void pictureTaken(File imageFile) {
		// Hidden before decoding, so the retry's progress goes away even when decoding fails.
		if (progress.isShowing()) {
			progress.hide();
		}

		try {
			// Nothing is drawn when no file arrived or no dialog image view exists.
			if (imageFile != null && imageContent != null) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 decodes at half width and height. For example, a 1920x1080
				// file becomes 960x540, a quarter of the pixels.
				options.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

				imageContent.setImageBitmap(bitmap);
			}
		} catch (Throwable e) {
			// Decode errors, out-of-memory included, are only logged.
			Log.e("FileImage", e.getMessage());
		}
	}

	/**
	 * Theme 1 gives a white list with black titles, and any other value gives a black list with
	 * white titles. The old title is joined into the font tag as plain text, so repeated calls
	 * replace the colour instead of nesting it.
	 */
	private void setPreferenceTheme(int theme) {
		if (theme == 1) {
			this.getListView().setBackgroundColor(Color.rgb(255, 255, 255));
			deleteCredentialsPreference.setTitle(Html.fromHtml("<font color='#000000'>" + deleteCredentialsPreference.getTitle() + "</font>"));
			photoPreference.setTitle(Html.fromHtml("<font color='#000000'>" + photoPreference.getTitle() + "</font>"));
			alertOnUnplugPreference.setTitle(Html.fromHtml("<font color='#000000'>" + alertOnUnplugPreference.getTitle() + "</font>"));
			widgetPreference.setTitle(Html.fromHtml("<font color='#000000'>" + widgetPreference.getTitle() + "</font>"));
			widgetPreferenceServiceOnly.setTitle(Html.fromHtml("<font color='#000000'>" + widgetPreferenceServiceOnly.getTitle() + "</font>"));
			themePreference.setTitle(Html.fromHtml("<font color='#000000'>" + themePreference.getTitle() + "</font>"));

			if (!SessionManager.getInstance(context).getFareCalculatorConfiguration().equals(Tags.FARE_CALCULATOR_MODE)) {
				//Sound preferences are only wired when the fare calculator configuration is not 1
				alertSoundPreference.setTitle(Html.fromHtml("<font color='#000000'>" + alertSoundPreference.getTitle() + "</font>"));
				cancelSoundPreference.setTitle(Html.fromHtml("<font color='#000000'>" + cancelSoundPreference.getTitle() + "</font>"));
			}

		} else {
			this.getListView().setBackgroundColor(Color.rgb(0, 0, 0));
			deleteCredentialsPreference.setTitle(Html.fromHtml("<font color='#ffffff'>" + deleteCredentialsPreference.getTitle() + "</font>"));
			photoPreference.setTitle(Html.fromHtml("<font color='#ffffff'>" + photoPreference.getTitle() + "</font>"));
			alertOnUnplugPreference.setTitle(Html.fromHtml("<font color='#ffffff'>" + alertOnUnplugPreference.getTitle() + "</font>"));
			widgetPreference.setTitle(Html.fromHtml("<font color='#ffffff'>" + widgetPreference.getTitle() + "</font>"));
			widgetPreferenceServiceOnly.setTitle(Html.fromHtml("<font color='#ffffff'>" + widgetPreferenceServiceOnly.getTitle() + "</font>"));
			themePreference.setTitle(Html.fromHtml("<font color='#ffffff'>" + themePreference.getTitle() + "</font>"));

			if (!SessionManager.getInstance(context).getFareCalculatorConfiguration().equals(Tags.FARE_CALCULATOR_MODE)) {
				//Sound preferences are only wired when the fare calculator configuration is not 1
				alertSoundPreference.setTitle(Html.fromHtml("<font color='#ffffff'>" + alertSoundPreference.getTitle() + "</font>"));
				cancelSoundPreference.setTitle(Html.fromHtml("<font color='#ffffff'>" + cancelSoundPreference.getTitle() + "</font>"));
			}
		}
	}
}
