/*
 * Runs login as two chained requests. login() checks the form and posts the credentials. A reply
 * with a non-empty token is written to SessionManager, the static fields and the saved-credentials
 * store, and only then is the taxi configuration requested; its success opens the main screen.
 * Both requests share setLoading and showError, so any failed step re-enables the button and shows
 * a message.
 */
package com.fenrolix.taxista.login;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.GuardadoCredenciales;
import com.fenrolix.taxista.Utils.PhoneConfiguration;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.TakePictureNoPreview;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.api.ErrorUtils;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.TaxistaNew;
import com.fenrolix.taxista.login.model.LoginResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login screen (licence, password, "remember"). On success it stores the session the rest of the
 * app reads, rebuilds ServiceFactory so the token goes in the Authorization header, loads the
 * taxi configuration and opens MainActivity. A failed step shows the server's message and the
 * form stays.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Request code for the permission dialog; no result callback is overridden here, so the code
     * is only passed through.
     */
    private static final int LOCATION_REQUEST = 1;
    /** MainActivity starts the position service only with both granted. */
    private static final String[] LOCATION_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private EditText editLicence;
    private EditText editPassword;
    private CheckBox checkRemember;
    private Button buttonLogin;
    private ProgressBar progressLogin;
    private TextView textError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_login);

        editLicence = findViewById(R.id.edit_licence);
        editPassword = findViewById(R.id.edit_password);
        checkRemember = findViewById(R.id.check_remember);
        buttonLogin = findViewById(R.id.button_login);
        progressLogin = findViewById(R.id.progress_login);
        textError = findViewById(R.id.text_login_error);

        // Prefills the form from the stored pair, with index 0 the licence and index 1 the
        // password; a null array leaves the fields empty and the box unticked.
        GuardadoCredenciales credenciales = new GuardadoCredenciales(this);
        String[] datos = credenciales.getDatos();
        if (datos != null) {
            editLicence.setText(datos[0]);
            editPassword.setText(datos[1]);
            checkRemember.setChecked(true);
        }

        buttonLogin.setOnClickListener(view -> login());

        // Asks for location at launch only if it is missing; login does not wait for the answer,
        // so a driver can log in with it denied.
        if (!TakePictureNoPreview.hasPermissions(this, LOCATION_PERMS)) {
            ActivityCompat.requestPermissions(this, LOCATION_PERMS, LOCATION_REQUEST);
        }
    }

    private void login() {
        // Only the licence is trimmed; the password is sent exactly as typed, and the same strings
        // are later saved and passed to MainActivity.
        final String licence = editLicence.getText().toString().trim();
        final String password = editPassword.getText().toString();
        final boolean remember = checkRemember.isChecked();
        // Blank fields never reach the server. For example, a licence of "  " trims to empty and
        // is rejected here.
        if (licence.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_empty_fields));
            return;
        }
        // Disables the button so that a second tap cannot start a parallel login; every path below
        // ends in showError or in finish().
        setLoading(true);
        ServiceFactory.getInstance().getApiService().login(licence, password, remember)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        LoginResponse body = response.body();
                        // A 2xx reply alone is not accepted: a missing body or an empty token
                        // counts as a failure, since every later request needs the token.
                        if (response.isSuccessful() && body != null && body.getToken() != null && !body.getToken().isEmpty()) {
                            // Must run before the factory rebuild below, or the rebuilt factory
                            // would have no token to read.
                            saveSession(body, licence, password, remember);
                            // The factory reads the token only when it is built (it may have been
                            // built before login, by CVersion).
                            ServiceFactory.changeApiBaseUrl();
                            loadTaxiConfiguration(body, licence, password);
                        } else {
                            showError(ErrorUtils.validateError(response, getString(R.string.login_error)));
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // Both network failures and unreadable bodies end here; nothing has been
                        // stored yet, so the driver can simply retry.
                        showError(getString(R.string.connection_error));
                    }
                });
    }

    /**
     * Copies each setting of the reply into SessionManager and mirrors the licence and PIN in
     * ValoresEstaticos. ApplicationClass.isLoggedIn is set here, ahead of the configuration
     * request.
     */
    private void saveSession(LoginResponse body, String licence, String password, boolean remember) {
        SessionManager sessionManager = SessionManager.getInstance(this);
        sessionManager.setToken(body.getToken());
        sessionManager.setLicense(licence);
        sessionManager.setPin(password);
        sessionManager.setFakeGps(body.isFakeGps());
        sessionManager.setFareCalculatorConfiguration(body.getFareCalculatorConfig());
        sessionManager.setMapType(body.getMapType());
        sessionManager.sethelp(body.getHelpUrl());
        sessionManager.setHideTaximeter(body.isHideSoftwareTaximeter());
        sessionManager.setHidePulsar(body.isHidePulsarTaximeter());
        sessionManager.setShowStopButton(body.isShowStopButton());
        sessionManager.setShowRecalculateButton(body.isShowRecalculateButton());
        sessionManager.setAgrupationId(body.getAgrupationId());
        sessionManager.setAgrupationTaximetroId(body.getTaximeterAgrupationId());
        sessionManager.setAlertReviewPolicy(body.isAlertReviewPolicy());
        sessionManager.setRememberCredentials(remember);

        ValoresEstaticos.licencia = licence;
        ValoresEstaticos.pin = password;
        ApplicationClass.isLoggedIn = true;

        // The stored pair is refreshed on each successful token: it is saved when the box is
        // ticked, and otherwise borrarArchivos is called.
        GuardadoCredenciales credenciales = new GuardadoCredenciales(this);
        if (remember) {
            credenciales.guardarDatos(licence, password);
        } else {
            credenciales.borrarArchivos();
        }
    }

    /**
     * Second step, sent through the rebuilt factory with the token in place. On a 2xx reply with a
     * body, it keeps the configuration in ValoresEstaticos and the taximeter settings in
     * SessionManager, then opens the main screen. The arguments are carried only so they can reach
     * openMain.
     */
    private void loadTaxiConfiguration(final LoginResponse login, final String licence, final String password) {
        String connectionMetadata = new PhoneConfiguration(this).getParameterConfiguration().toString();
        ServiceFactory.getInstance().getApiService().getTaxiConfiguration(connectionMetadata)
                .enqueue(new Callback<TaxistaNew>() {
                    @Override
                    public void onResponse(Call<TaxistaNew> call, Response<TaxistaNew> response) {
                        TaxistaNew taxistaNew = response.body();
                        if (response.isSuccessful() && taxistaNew != null) {
                            ValoresEstaticos.taxistaNew = taxistaNew;
                            SessionManager sessionManager = SessionManager.getInstance(LoginActivity.this);
                            sessionManager.setTaximeter(taxistaNew.getTaximeter());
                            sessionManager.setSoftwareTaximeterConfig(taxistaNew.getSoftwareTaximeterConfig());
                            openMain(login, licence, password);
                        } else {
                            // The session from the first step stays stored; only the form comes
                            // back, so pressing login again repeats both requests.
                            showError(ErrorUtils.validateError(response, getString(R.string.login_error_configuration)));
                        }
                    }

                    @Override
                    public void onFailure(Call<TaxistaNew> call, Throwable t) {
                        showError(getString(R.string.connection_error));
                    }
                });
    }

    private void openMain(LoginResponse login, String licence, String password) {
        Intent intent = new Intent(this, MainActivity.class);
        // The licence and PIN go under literal keys and the rest under Tags constants; the
        // receiving screen must use the same keys.
        intent.putExtra("licencia", licence);
        intent.putExtra("pin", password);
        intent.putExtra(Tags.KEY_NOMBRE, login.getNombre());
        intent.putExtra(Tags.KEY_AVATAR, login.getAvatar());
        intent.putExtra(Tags.KEY_SERVICE_RECHARGE_ENABLED, login.isServiceRechargeEnabled());
        // Replaces a MainActivity left in the task by an earlier session (login reopened by the
        // position service or the GPS-off alarm).
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finished so that Back from the main screen does not return to the login form.
        finish();
    }

    /**
     * Hides an old error only when a request starts; turning loading off leaves the error text to
     * showError.
     */
    private void setLoading(boolean loading) {
        buttonLogin.setEnabled(!loading);
        progressLogin.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            textError.setVisibility(View.GONE);
        }
    }

    /**
     * Each failure path comes through here, so the button is re-enabled before the message
     * appears.
     */
    private void showError(String message) {
        setLoading(false);
        textError.setText(message);
        textError.setVisibility(View.VISIBLE);
    }
}
