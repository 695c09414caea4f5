/*
 * Runs the screen where a user writes a report subject and comment, attaches photos taken with the
 * camera or picked from the gallery, and submits everything as one multipart request. Photos live
 * as files under a folder keyed by id, and after every add, replace or delete validateItems
 * reloads listFiles from disk and rebuilds the rows, so the shown list always mirrors the folder.
 * onCreate must set the id and service before init reads them, and build the views before
 * validateItems uses them. Sending reports per-file upload progress into a progress dialog, and a
 * confirmed success or going back deletes the stored photos and closes the screen.
 */
package com.fenrolix.taxista.activities.report;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.FileHelper;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.PhoneConfiguration;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.api.ProgressRequestBody;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.Service;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ReportActivity extends AppCompatActivity implements ProgressRequestBody.UploadCallBacks {

    /**
     * Owns the report request; it is obtained from ViewModelProvider, so it is tied to this
     * activity's ViewModel store.
     */
    private ReportModelView modelView;
    private String id;
    /**
     * Request codes that tell onActivityResult which flow returned: a new camera photo, a new
     * gallery photo, or a gallery photo that overwrites an existing one.
     */
    private final int INTENT_CAMERA = 100;
    private final int INTENT_GALLERY = 101;
    private final int INTENT_REPLACE = 102;
    private Button addOtherImage;
    private CardView cardImage;
    private TextView limitSubject, limitComment;
    private EditText subject, comment;
    private LinearLayout linearItems;
    private ProgressDialog pDialog;
    /**
     * Photo files currently stored for id, refreshed by validateItems and read by onBack,
     * sendReport and the progress messages.
     */
    private List<File> listFiles;
    /**
     * File that a gallery replacement will overwrite; it is kept here because the picker result
     * only carries the chosen content URI.
     */
    private File oldPath;
    /**
     * Target file handed to the camera; onActivityResult compresses it, since with EXTRA_OUTPUT
     * the camera writes into this file rather than returning it.
     */
    private File photoFile;
    /**
     * Service being reported, or null when the screen opened without a ServiceDetail extra, which
     * switches to a free-form report.
     */
    private Service service;
    private RxPermissions rxPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        rxPermissions = new RxPermissions(this);

        initId();
        // Initialize model view
        initializeModelView();
        initToolbar();
        init();
        validateItems();
    }

    /**
     * Asks for every permission in ValoresEstaticos.PERMISSION as one combined result and runs
     * listener only when all are granted. A denial that can still be explained gives a toast, and
     * a permanent denial offers a dialog that opens the app settings.
     */
    private void checkPermissions(View.OnClickListener listener) {
        rxPermissions
                .requestEachCombined(ValoresEstaticos.PERMISSION)
                .subscribe(permission -> {
                    if (permission.granted) {
                        // Passes a null view; every listener given here ignores its argument.
                        listener.onClick(null);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        Utility.longToast(this, R.string.toast_permission_report_camera_required);
                    } else {
                        // Puts the app name in place of the label placeholder in the permission
                        // message.
                        String message = getString(R.string.permission_report_camera_required).replace(getString(R.string.label_app), getString(R.string.app_name));
                        Utility.showAlertDialog(this, getString(R.string.title_permissions_required), message, getString(R.string.go_setting), true, (dialog, which) -> Utility.openAppSettings(this));
                    }
                });
    }


    /**
     * For a service report the id is named after the service, so its photos are grouped under it,
     * apart from the service's proof photos. With no extras, a null service or any failure, a
     * random id is used instead.
     */
    private void initId() {
        try {
            if (getIntent().getExtras() != null) {
                service = getIntent().getExtras().getParcelable("ServiceDetail");
                if (service != null) {
                    id = "report_" + service.getId();
                } else {
                    id = FileHelper.getTimestamp();
                }
            } else {
                id = FileHelper.getTimestamp();
            }
        } catch (Throwable ex) {
            Log.e("ReportActivity", ex.getMessage());
            ApplicationClass.crashlytics.recordException(ex);
            id = FileHelper.getTimestamp();
        }
    }

    /**
     * Initializes the custom Toolbar; the navigation button goes back.
     */
    private void initToolbar() {
        // Get a support ActionBar corresponding to this toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        // The Toolbar must become the support ActionBar before getSupportActionBar can return it.
        setSupportActionBar(mToolbar);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

            mToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

            // Navigation button behaves like back
            mToolbar.setNavigationOnClickListener(view -> onBack());
        }
    }

    /**
     * Deletes the stored photos before finishing, so an abandoned report leaves no files behind
     * for the next report with the same id.
     */
    private void onBack() {
        if (listFiles.size() > 0) {
            //Delete All Files if user press back
            FileHelper.deleteAllFiles(this, listFiles);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Binds the views and sets the subject mode: a service report gets a fixed, non-focusable
     * subject built from the permalink, and a free report gets an editable one.
     */
    private void init() {
        addOtherImage = findViewById(R.id.btnAddOtherImage);
        Button addImage = findViewById(R.id.btnAdd);
        ImageView imageItem = findViewById(R.id.imageItem);
        TextView textMessage = findViewById(R.id.text_message_report);
        comment = findViewById(R.id.edtCommentReport);
        subject = findViewById(R.id.edtSubjectReport);
        linearItems = findViewById(R.id.linearItemsReport);
        cardImage = findViewById(R.id.cardImage);
        limitSubject = findViewById(R.id.limitSubjectReport);
        limitComment = findViewById(R.id.limitCommentReport);
        if (service != null) {
            subject.setText("Incidencia servicio " + service.getPermalink());
            subject.setFocusable(false);
            textMessage.setText(R.string.message_report);
        } else {
            subject.setFocusable(true);
            textMessage.setText(R.string.message_report_menu);
        }

        // All three add controls open the same chooser for a new photo; only the rows built in
        // addFiles replace an existing one.
        addOtherImage.setOnClickListener(v -> checkPermissions(clickedView -> captureImage(false, null)));

        addImage.setOnClickListener(v -> checkPermissions(clickedView -> captureImage(false, null)));

        imageItem.setOnClickListener(v -> checkPermissions(clickedView -> captureImage(false, null)));

        textWatcher();
    }

    /**
     * Keeps a live "length/255" counter under the subject and the comment, red once the text is
     * longer than 255. For example, 256 characters shows "256/255" in red. Typing is never blocked
     * here; validateData enforces the limit when sending.
     */
    private void textWatcher() {
        // Sets the starting count because a prefilled subject, such as the service one, is already
        // present before any change fires the watcher.
        limitSubject.setText(subject.getText().toString().length() + "/255");
        subject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 255)
                    limitSubject.setTextColor(Color.RED);
                else
                    limitSubject.setTextColor(Color.BLACK);

                limitSubject.setText(s.length() + "/255");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        limitComment.setText(comment.getText().toString().length() + "/255");
        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 255)
                    limitComment.setTextColor(Color.RED);
                else
                    limitComment.setTextColor(Color.BLACK);

                limitComment.setText(s.length() + "/255");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initializeModelView() {
        modelView = new ViewModelProvider(this).get(ReportModelView.class);
    }

    /**
     * Reloads the photos for id and picks which add control to show. With 0 files the add button
     * is hidden and the empty-image card is shown; with 1 or 2 the add button is shown and the
     * card hidden; with 3 or more the add button is hidden, so no further photo can be added from
     * it.
     */
    private void validateItems() {
        if (id != null) {
            listFiles = FileHelper.getFilesPhoto(this, id);
        }
        if (listFiles.isEmpty()) {
            addOtherImage.setVisibility(View.GONE);
            cardImage.setVisibility(View.VISIBLE);
        }
        if (listFiles.size() > 0 && listFiles.size() < 3) {
            addOtherImage.setVisibility(View.VISIBLE);
            cardImage.setVisibility(View.GONE);
        } else {
            addOtherImage.setVisibility(View.GONE);
        }
        addFiles();
    }

    private void addFiles() {
        // Clears the old rows first, because this runs after every change and would otherwise
        // append duplicates.
        linearItems.removeAllViews();
        for (int i = 0; i < listFiles.size(); i++) {
            File file = listFiles.get(i);
            @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.item_image_report, null, false);
            Button btnItemReplace = view.findViewById(R.id.btnItemReplace);
            Button btnItemDelete = view.findViewById(R.id.btnItemDelete);
            ImageView imgTrip = view.findViewById(R.id.imageItem);

            // A replaced photo keeps its path, so the memory cache would show the old picture.
            Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE).into(imgTrip);

            // Each lambda captures its own file, so tapping, replacing or deleting acts on that
            // row's photo.
            imgTrip.setOnClickListener(v -> openImage(file));

            btnItemReplace.setOnClickListener(v -> checkPermissions(clickedView -> captureImage(true, file)));

            btnItemDelete.setOnClickListener(v -> {
                // Deletes from disk and then reruns validateItems, which reloads the list and
                // redraws the rows and the add controls.
                FileHelper.deleteFile(this, file);
                validateItems();
            });
            linearItems.addView(view);
        }
    }

    /**
     * isReplace with a file overwrites that photo; false with null creates a new one. The choice
     * is carried through the camera or gallery dialog.
     */
    private void captureImage(boolean isReplace, File file) {
        showDialogPhoto(new DialogPhotoClick() {
            @Override
            public void onCameraClick() {
                openCamera(isReplace, file);
            }

            @Override
            public void onGalleryClick() {
                openGallery(isReplace, file);
            }
        });
    }

    private void openImage(File file) {
        Intent openGallery = new Intent(Intent.ACTION_VIEW, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The authority must match a FileProvider declared for it, and the file must sit in one of
        // its configured paths, or getUriForFile throws.
        Uri photoURI = FileProvider.getUriForFile(this, "com.fenrolix.taxista", file);
        openGallery.setDataAndType(photoURI, "image/*");
        // Lets the viewer app read the content URI, which it could not open without this grant.
        openGallery.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(openGallery);
    }

    private void showDialogPhoto(DialogPhotoClick listener) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.view_add_photos, null, false);
        // The dialog body is inflated first so its buttons can be wired before the dialog is
        // shown.
        AlertDialog alertDialog = Utility.showAlertDialog(this, view, getString(R.string.add_photos));

        View cameraButton = view.findViewById(R.id.open_camera);
        cameraButton.setOnClickListener(v -> {
            // The dialog is dismissed before the chosen action starts, so it does not stay open
            // behind the camera or the picker.
            alertDialog.dismiss();
            listener.onCameraClick();
        });

        View galleryButton = view.findViewById(R.id.open_gallery);
        galleryButton.setOnClickListener(v -> {
            alertDialog.dismiss();
            listener.onGalleryClick();
        });
        alertDialog.show();
    }

    private void openCamera(boolean isReplace, File file) {
        // Nothing happens without an id, because new photo files are named under it.
        if (id != null) {
            if (isReplace && file != null) {
                // A replacement reuses the existing path, so the camera overwrites the photo in
                // place and the list order stays the same.
                this.photoFile = file;
            } else {
                this.photoFile = FileHelper.getFilePhoto(this, id);
            }
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                Uri photoURI = FileProvider.getUriForFile(this, "com.fenrolix.taxista", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, INTENT_CAMERA);
            } else {
                Utility.longToast(this, R.string.failed_open_camera);
            }
        }
    }

    private void openGallery(boolean isReplace, File file) {
        // oldPath is only updated for a replacement; a new photo leaves any earlier value in
        // place, and the request code decides which branch reads it.
        if (isReplace) {
            this.oldPath = file;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(
                Intent.createChooser(intent, "Seleccionar image"),
                isReplace ? ReportActivity.this.INTENT_REPLACE : ReportActivity.this.INTENT_GALLERY);
    }

    /**
     * Each branch needs RESULT_OK, so a cancelled camera or picker adds nothing. The branches only
     * reload the list once FileHelper calls back, after the file is written.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_CAMERA && resultCode == RESULT_OK) {
            if (photoFile != null) {
                // The camera already wrote into photoFile, so that file is compressed and then the
                // list is reloaded.
                FileHelper.compressImage(photoFile, () -> {
                    validateItems();
                    return null;
                });
            }
        }

        if (requestCode == INTENT_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null && id != null) {
            // The picked content is copied into a new file under id, because the URI belongs to
            // another app.
            FileHelper.copyFilePhoto(this, data.getData(), id, () -> {
                validateItems();
                return null;
            });
        }

        if (requestCode == INTENT_REPLACE && resultCode == RESULT_OK && data != null && data.getData() != null && id != null && oldPath != null) {
            // The picked content is written over oldPath, keeping the replaced photo's name and
            // position.
            FileHelper.copyAndReplacePhoto(this, data.getData(), oldPath, () -> {
                validateItems();
                return null;
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the send item is handled here; returning false leaves any other item, such as the
        // toolbar up button, to its own handling.
        if (item.getItemId() == R.id.nav_send) {
            validateData();
            return true;
        }
        return false;
    }

    /**
     * Checks run in order (empty subject, empty comment, subject over 255, comment over 255), and
     * only the first failure is marked. For example, an empty subject with a 300-character comment
     * flags only the subject.
     */
    private void validateData() {
        if (subject.getText().toString().equals("")) {
            subject.setError(getString(R.string.not_empty));
            subject.requestFocus();
        } else if (comment.getText().toString().equals("")) {
            comment.setError(getString(R.string.not_empty));
            comment.requestFocus();
        } else if (subject.getText().toString().length() > 255) {
            subject.setError(getString(R.string.limit_character));
            subject.requestFocus();
        } else if (comment.getText().toString().length() > 255) {
            comment.setError(getString(R.string.limit_character));
            comment.requestFocus();
        } else {
            sendReport();
        }
    }

    private void sendReport() {
        showProgressDialog();
        // Without a service the service id part is null and only subject, message and files are
        // sent.
        RequestBody serviceId = service != null ? RequestBody.create(MediaType.parse("text/plain"), service.getId()) : null;
        RequestBody subjectReport = RequestBody.create(MediaType.parse("text/plain"), subject.getText().toString());
        String report = new PhoneConfiguration(this).getParameterConfiguration().toString();
        // Device configuration is appended to the comment with HTML line breaks and a bold label,
        // so it travels inside the message field.
        RequestBody message = RequestBody.create(MediaType.parse("text/plain"), comment.getText().toString() + "<br><br><b>Datos del dispositivo:</b> " + report);

        // One part per stored photo; with no photos the array is empty and the report goes without
        // attachments.
        MultipartBody.Part[] files = new MultipartBody.Part[listFiles.size()];
        for (int i = 0; i < listFiles.size(); i++) {
            File file = listFiles.get(i);
            // Positions start at 1 so the dialog reads like "2/3 40%" for the second of three
            // files.
            ProgressRequestBody requestFile = new ProgressRequestBody(i + 1, MediaType.parse("image/*"), file, this);
            // Every photo uses the same "attachments[]" field name, which sends them as a list,
            // and the file path is given as the file name.
            files[i] = MultipartBody.Part.createFormData("attachments[]", file.getPath(), requestFile);
        }

        // A success with data shows a confirmation; any other status, or success without data,
        // closes the progress dialog and shows a failure toast.
        modelView.sendReport(serviceId, subjectReport, message, files).observe(this, resource -> {
            if (resource.getStatus() == Resource.Status.SUCCESS && resource.getData() != null) {
                dismissProgressDialog();
                Utility.showAlertDialog(ReportActivity.this, R.string.report_sent, R.string.message_report_sent, android.R.string.ok, false, (dialog, which) -> {
                    dialog.dismiss();
                    // Photos are deleted only once the user confirms the success dialog, so a
                    // failed send keeps them for another try.
                    FileHelper.deleteAllFiles(ReportActivity.this, listFiles);
                    finish();
                });
            } else {
                dismissProgressDialog();
                Utility.longToast(this, R.string.failed_sent_report);
            }
        });
    }

    @Override
    public void onProgressUploadFile(int position, int percentage) {
        try {
            if (!isFinishing() && pDialog != null && pDialog.isShowing()) {
                pDialog.setMessage(getString(R.string.sent_files) + " " + position + "/" + listFiles.size() + " " + percentage + "%");
            }
        } catch (Throwable ex) {
            Log.e("ReportActivity", ex.getMessage());
        }
    }

    /**
     * Shows progress dialog while performing background task
     */
    private void showProgressDialog() {
        // Picks the Material dialog theme when Utility.isAndroidL allows it and falls back to the
        // Holo light theme otherwise.
        int style = Utility.isAndroidL() ? android.R.style.Theme_Material_Light_Dialog_Alert : ProgressDialog.THEME_HOLO_LIGHT;
        pDialog = new ProgressDialog(this, style);
        // Not cancelable, so the user cannot dismiss it while the request is still running.
        pDialog.setCancelable(false);
        pDialog.setMessage(getString(R.string.sent_report));
        pDialog.setIndeterminate(true);
        // Showing a dialog for a finishing activity can fail, so it is created but left unshown in
        // that case.
        if (!isFinishing()) {
            pDialog.show();
        }
    }

    /**
     * Dismiss progress dialog
     */
    private void dismissProgressDialog() {
        try {
            // The same guards as when showing, so a late response after the screen closes does not
            // try to dismiss a dialog that is not there.
            if (!isFinishing() && pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Throwable ex) {
            Log.e("ReportActivity", ex.getMessage());
        }
    }

    /**
     * Callback for the photo-source dialog, letting captureImage route the choice to the camera or
     * the gallery while keeping its replace arguments.
     */
    private interface DialogPhotoClick {
        void onCameraClick();

        void onGalleryClick();
    }
}
