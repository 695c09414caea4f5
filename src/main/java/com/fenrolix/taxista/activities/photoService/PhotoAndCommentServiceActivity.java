/*
 * Collects photos and a comment for a service received as the parcelable "ServiceDetail" and
 * uploads them. Photos live as files that FileHelper lists by service id. The on-screen count is
 * recounted from those files after a camera capture, a gallery copy, or a return from the photo or
 * signature screens. Sending needs a non-empty comment and at least one stored photo. All files
 * then go in one multipart call, whose per-file progress feeds the progress dialog, and a
 * successful upload deletes the files and closes the screen.
 */
package com.fenrolix.taxista.activities.photoService;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.FileHelper;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.api.ProgressRequestBody;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.detail.ServiceStats;
import com.fenrolix.taxista.services.detail.DetailContract;
import com.fenrolix.taxista.services.detail.DetailPresenter;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PhotoAndCommentServiceActivity extends AppCompatActivity implements DetailContract.DetailView,
        ProgressRequestBody.UploadCallBacks {

    private Service service;
    private DetailPresenter presenter;
    private EditText comment;
    private TextView countPhotos;
    /**
     * The signature and photo viewer screens share request code 102, so returning with RESULT_OK
     * from either recounts the photos.
     */
    private static final int INTENT_CAMERA = 100;
    private static final int INTENT_GALLERY = 101;
    private static final int INTENT_PHOTO_ACTIVITY = 102;
    private File photoFile;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_photo_and_comment);
        presenter = new DetailPresenter(this);
        Utility.setBackToolbar(this);
        init();
    }

    private void init() {
        // getExtras must not be null here. A null service disables camera, viewer and signature,
        // and makes send just finish.
        service = getIntent().getExtras().getParcelable("ServiceDetail");
        comment = findViewById(R.id.edt_comment);
        countPhotos = findViewById(R.id.countPhotos);
        if (service != null) {
            // The count shown is the size of the file list FileHelper returns for this service id.
            countPhotos.setText(String.valueOf(FileHelper.getFilesPhoto(PhotoAndCommentServiceActivity.this, service.getId()).size()));
        } else {
            countPhotos.setText("0");
        }

        findViewById(R.id.btn_add_photos).setOnClickListener(v -> addPhotos());
        findViewById(R.id.btn_see_photos).setOnClickListener(v -> seePhotos());
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.btn_send).setOnClickListener(v -> validateData());
        findViewById(R.id.btn_signature).setOnClickListener(v -> addSignature());
    }

    private void addSignature(){
        if (service != null){
            Intent intent = new Intent(PhotoAndCommentServiceActivity.this, SignatureActivity.class);
            intent.putExtra("id", service.getId());
            startActivityForResult(intent, INTENT_PHOTO_ACTIVITY);
        }
    }

    private void addPhotos() {

        showDialogPhoto(new DialogPhotoClick() {
            @Override
            public void onCameraClick() {
                openCamera();
            }

            @Override
            public void onGalleryClick() {
                openGallery();
            }
        });

    }

    private void openCamera() {
        if (service != null) {
            // Kept in a field so onActivityResult can compress the same file after the camera
            // writes to it.
            photoFile = FileHelper.getFilePhoto(this, service.getId());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no app can take a picture, and a toast is shown
            // instead.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoUri = FileProvider.getUriForFile(this,
                        "com.fenrolix.taxista",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, INTENT_CAMERA);
            } else {
                Utility.longToast(this, R.string.failed_open_camera);
            }
        }
    }

    private void openGallery() {
        // Unlike the camera, this runs without a service; onActivityResult then ignores the chosen
        // image.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Seleccionar image"), INTENT_GALLERY);
    }

    private void seePhotos() {
        if (service != null) {
            Intent intent = new Intent(PhotoAndCommentServiceActivity.this, PhotoActivity.class);
            intent.putExtra("id", service.getId());
            startActivityForResult(intent, INTENT_PHOTO_ACTIVITY);
        }
    }

    private void validateData() {
        if (service != null) {
            // The comment is checked before the photos, so an empty comment is reported first;
            // only an exact empty string fails.
            if (comment.getText().toString().equals("")) {
                setErrorComment();
                comment.requestFocus();
            } else if (FileHelper.getFilesPhoto(this, service.getId()).size() == 0) {
                Utility.longToast(this, R.string.photos_empty);
            } else {
                sendPhotos();
            }
        } else {
            finish();
        }
    }

    private interface DialogPhotoClick {
        void onCameraClick();

        void onGalleryClick();
    }

    private void setErrorComment() {
        String message = getString(R.string.not_empty);
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.black));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
        ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
        comment.setError(ssbuilder);
    }

    private void sendPhotos() {
        showProgressDialog();
        // Files are listed again at send time, so photos added or removed since the last count are
        // included.
        List<File> files = FileHelper.getFilesPhoto(this, service.getId());
        RequestBody commentRequest = RequestBody.create(MediaType.parse("text/plain"), comment.getText().toString());
        MultipartBody.Part[] requestImagesArray = new MultipartBody.Part[files.size()];
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // The index is 1-based so progress reads naturally, for example "2/3" for the second
            // of three files.
            ProgressRequestBody image = new ProgressRequestBody(i + 1, MediaType.parse("image/*"), file, this);
            // Every image goes under the same form field "images[]", with the file path as its
            // filename.
            requestImagesArray[i] = MultipartBody.Part.createFormData("images[]", file.getPath(), image);
        }
        presenter.sendPhotos(service.getId(), commentRequest, requestImagesArray);
    }

    @Override
    public void onProgressUploadFile(int currentFile, int progressCurrentFile) {
        // The total is recounted on every callback; for the second of 3 files at 40% the message
        // ends with "2/3  40%".
        int totalFiles = FileHelper.getFilesPhoto(this, service.getId()).size();
        try {
            if (!isFinishing()) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.setMessage(getString(R.string.sent_photos) + "  " + currentFile + "/" + totalFiles + "  " + String.valueOf(progressCurrentFile) + "%");
                }
            }
        } catch (Throwable throwable) {
            Log.e("PhotoAndComment", throwable.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results are compressed first, and the count updates in the completion callback.
        if (requestCode == INTENT_CAMERA && resultCode == RESULT_OK) {
            if (service != null) {
                if (photoFile != null) {
                    FileHelper.compressImage(photoFile, () -> {
                        countPhotos.setText(String.valueOf(FileHelper.getFilesPhoto(PhotoAndCommentServiceActivity.this, service.getId()).size()));
                        return null;
                    });
                }
            }
        }

        if (requestCode == INTENT_PHOTO_ACTIVITY && resultCode == RESULT_OK) {
            if (service != null) {
                countPhotos.setText(String.valueOf(FileHelper.getFilesPhoto(PhotoAndCommentServiceActivity.this, service.getId()).size()));
            }
        }

        // A gallery result must carry a content URI, which FileHelper copies into the service's
        // photo files before recounting.
        if (requestCode == INTENT_GALLERY && resultCode == RESULT_OK && (data != null && data.getData() != null)) {
            if (service != null) {
                FileHelper.copyFilePhoto(this, data.getData(), service.getId(), () -> {
                    countPhotos.setText(String.valueOf(FileHelper.getFilesPhoto(PhotoAndCommentServiceActivity.this, service.getId()).size()));
                    return null;
                });
            }
        }
    }

    private void showDialogPhoto(final DialogPhotoClick click) {
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.view_add_photos, null, false);
        // Each option dismisses the dialog before running its callback, so the chooser never stays
        // open behind the next screen.
        final AlertDialog alertDialog = Utility.showAlertDialog(this, view, getString(R.string.add_photos));
        view.findViewById(R.id.open_camera).setOnClickListener(v -> {
            alertDialog.dismiss();
            click.onCameraClick();
        });
        view.findViewById(R.id.open_gallery).setOnClickListener(v -> {
            alertDialog.dismiss();
            click.onGalleryClick();
        });
        alertDialog.show();
    }

    private void showProgressDialog() {
        // Picks the Material dialog theme where Utility reports Android L, and the Holo light
        // theme otherwise.
        int type = (Utility.isAndroidL()) ? android.R.style.Theme_Material_Light_Dialog_Alert : AlertDialog.THEME_HOLO_LIGHT;
        pDialog = new ProgressDialog(this, type);
        // Not cancelable, so only onUploadSuccess or onUploadFailed can close it.
        pDialog.setCancelable(false);
        pDialog.setMessage(getString(R.string.sent_photos));
        pDialog.setIndeterminate(true);
        // Showing a dialog for a finishing activity is skipped.
        if (!isFinishing()) {
            pDialog.show();
        }

    }

    private void dismissProgressDialog() {

        try {
            if (!isFinishing()) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        } catch (Throwable throwable) {
            Log.e("PhotoAndComment", throwable.getMessage());
        }

    }

    @Override
    public void onGetServiceDetailSuccess(ServiceStats service) {

    }

    @Override
    public void onGetServiceDetailError(String message) {

    }

    @Override
    public void onUploadFailed(String message) {
        // The photos are kept on failure, so the user can retry sending them.
        dismissProgressDialog();
        Utility.longToast(this, message);
    }

    @Override
    public void onUploadSuccess() {
        // Sent photos are deleted so that the next session for this service starts with a count of
        // zero.
        if (service != null) {
            FileHelper.deleteAllFiles(this, FileHelper.getFilesPhoto(this, service.getId()));
        }
        dismissProgressDialog();
        Utility.longToast(this, R.string.send_photos_successfull);
        finish();
    }
}
