package com.fenrolix.taxista.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import com.fenrolix.taxista.alerts.create.model.AlertResponse;
import com.fenrolix.taxista.alerts.photo.AlertPhotoContract;
import com.fenrolix.taxista.alerts.photo.AlertPhotoPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Takes a photo without showing anything (the camera draws into a dummy texture) and silently,
 * saves the JPEG, hands the file to the listener and, when uploadToServer, sends it to the server:
 * as an alert photo, or as a photo of service serviceId when the url is a "service" one.
 * takePictureMethod is the capture method chosen in the settings camera test:
 * "key_take_picture" (capture at once), "key_take_preview" (start the preview first, for cameras
 * that need it); empty means the camera test failed, and no photo is taken.
 */
public class TakePictureNoPreview {

    public String serviceId;
    public String takePictureMethod;
    public boolean uploadToServer = true;

    private final Context context;
    private String url;
    private OnPictureTaken onPictureTaken;
    /** The camera's preview target while a photo is taken; released with the camera. */
    private SurfaceTexture preview;

    public interface OnPictureTaken {
        /** The saved photo, or null when none could be taken. */
        void pictureTaken(File imageFile);
    }

    public TakePictureNoPreview(Context context) {
        this.context = context;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOnPictureTakenListener(OnPictureTaken onPictureTaken) {
        this.onPictureTaken = onPictureTaken;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void takePicture() {
        if (takePictureMethod == null || takePictureMethod.isEmpty()) {
            Log.i("TakePictureNoPreview", "camera not configured, no photo taken");
            return;
        }
        Camera camera = null;
        try {
            camera = openCamera();
            preview = new SurfaceTexture(0);
            camera.setPreviewTexture(preview);
            camera.enableShutterSound(false);
            muteSystemSound(true);
            if (Tags.KEY_TAKE_PREVIEW.equals(takePictureMethod)) {
                camera.startPreview();
            }
            camera.takePicture(null, null, (data, takenBy) -> {
                release(takenBy);
                saved(save(data));
            });
        } catch (IOException | RuntimeException e) {
            Log.e("TakePictureNoPreview", e.getMessage());
            if (camera != null) {
                release(camera);
            }
            saved(null);
        }
    }

    /** The front camera, which sees the cab when the phone is mounted facing the driver. */
    private static Camera openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return Camera.open(i);
            }
        }
        return Camera.open(0);
    }

    private void release(Camera camera) {
        camera.stopPreview();
        camera.release();
        if (preview != null) {
            preview.release();
        }
        muteSystemSound(false);
    }

    /** The system stream carries the shutter sound where the camera cannot turn it off. */
    private void muteSystemSound(boolean mute) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
        } catch (Throwable e) {
            Log.e("TakePictureNoPreview", e.getMessage());
        }
    }

    private File save(byte[] jpeg) {
        File file = new File(context.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
            return file;
        } catch (IOException e) {
            Log.e("TakePictureNoPreview", e.getMessage());
            return null;
        }
    }

    private void saved(File file) {
        if (onPictureTaken != null) {
            onPictureTaken.pictureTaken(file);
        }
        if (file != null && uploadToServer) {
            upload(file);
        }
    }

    /** The file is deleted once the upload is reported done or failed. */
    private void upload(final File file) {
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("photo", file.getName(), body);
        AlertPhotoPresenter presenter = new AlertPhotoPresenter(new AlertPhotoContract.AlertPhotoView() {
            @Override
            public void onAlertPhotoSuccess(AlertResponse response) {
                file.delete();
            }

            @Override
            public void onAlertPhotoError(String error) {
                Log.e("TakePictureNoPreview", error);
                file.delete();
            }
        });
        if (url != null && url.startsWith("service")) {
            presenter.uploadPhotoService(serviceId, part);
        } else {
            presenter.uploadPhoto(part);
        }
    }
}
