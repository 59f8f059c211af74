/*
 * Runs a capture screen with two camera paths that never run together: CameraX preview and still
 * capture while idle, and the legacy Camera API feeding MediaRecorder while a video is being held.
 * startRecord() unbinds CameraX before opening the legacy camera, and stopRecord() or a recording
 * failure releases it and rebinds CameraX. resultFile and resultType describe the current result.
 * retake() deletes that file and hides the previews, and a click on a preview returns it to the
 * caller.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.cjt2325.cameralibrary.CaptureLayout;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.databinding.ActivityTakephotoBinding;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera screen: tap for a photo, hold for a video. The result is shown; tapping it returns
 * RESULT_OK with "fileType" (1 image, 2 video) and "path", the back button retakes or leaves.
 * Photos go through CameraX (preview + image capture); a video is recorded with MediaRecorder on the camera while CameraX
 * is unbound.
 */
public class TakePhotoE3DActivity extends BaseActivity<ActivityTakephotoBinding> {

    /**
     * Null until the provider future completes, and bindCamera() does nothing before then.
     */
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    /**
     * These three fields are non-null only during a recording, and releaseRecorder() clears them.
     */
    private Camera recordCamera;
    private SurfaceTexture recordTexture;
    private MediaRecorder mediaRecorder;
    /**
     * Set when a photo is saved or as soon as recording starts, and cleared by retake or a failed
     * stop. The left button retakes while it is non-null.
     */
    private File resultFile;
    /**
     * 1 for an image and 2 for a video. retake() does not reset it, so it keeps the last value
     * until the next result.
     */
    private int resultType;

    @Override
    protected boolean useSystemBarsPadding() {
        return false;
    }

    @Override
    protected void initView() {
        binding.captureLayout.setTip(getString(R.string.media_take_photo_tip));
        binding.captureLayout.setCaptureLisenter(new CaptureLayout.CaptureListener() {
            @Override
            public void takePictures() {
                takePhoto();
            }

            @Override
            public void recordStart() {
                startRecord();
            }

            @Override
            public void recordEnd(long time) {
                stopRecord();
            }
        });
        binding.captureLayout.setLeftClickListener(v -> {
            if (resultFile != null) {
                retake();
            } else {
                finish();
            }
        });
        // Both previews share this handler. It reads resultFile, so it relies on a result being
        // shown when a preview is clicked.
        View.OnClickListener useResult = v -> {
            Intent data = new Intent();
            data.putExtra("fileType", resultType);
            data.putExtra("path", resultFile.getAbsolutePath());
            setResult(RESULT_OK, data);
            finish();
        };
        binding.imagePhoto.setOnClickListener(useResult);
        binding.videoPreview.setOnClickListener(useResult);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // Runs on the main thread. A failure only logs and leaves imageCapture null, so photo taps
        // then do nothing.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                bindCamera();
            } catch (Exception e) {
                LogUtil.e("camera unavailable: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera() {
        if (cameraProvider == null) {
            return;
        }
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(binding.previewView.getSurfaceProvider());
        imageCapture = new ImageCapture.Builder().build();
        // Unbinding first lets bindCamera() be called again after each recording without stacking
        // use cases.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture);
    }

    private void unbindCamera() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    private File newFile(String folder, String prefix, String suffix) {
        // Folders are created on demand.
        File dir = new File(E3DConstant.BASE_PATH + "/e3d/" + folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Names carry the time to the second, so two captures in the same second get the same
        // path. Locale.US keeps the digits ASCII whatever the device language.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, prefix + date + suffix);
    }

    private void takePhoto() {
        if (imageCapture == null) {
            return;
        }
        final File file = newFile("image", "image_", ".jpg");
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(file).build();
        // Callbacks run on the main executor, so they may update the views directly.
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                resultFile = file;
                resultType = 1;
                binding.imagePhoto.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                binding.imagePhoto.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                LogUtil.e("takePicture failed: " + exception.getMessage());
                ToastUtil.showShortTimeMsg(getString(R.string.play_error_hint));
            }
        });
    }

    private void startRecord() {
        final File file = newFile("video", "video_", ".mp4");
        // CameraX has to give up the camera before Camera.open() can take it.
        unbindCamera();
        try {
            recordCamera = Camera.open();
            // An offscreen SurfaceTexture gives the legacy camera a preview target, so
            // startPreview() can run without a view.
            recordTexture = new SurfaceTexture(0);
            recordCamera.setPreviewTexture(recordTexture);
            recordCamera.startPreview();
            // unlock() hands the camera to MediaRecorder, and releaseRecorder() locks it back
            // before releasing it.
            recordCamera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(recordCamera);
            // MediaRecorder needs the sources set before setProfile(), and the output file set
            // before prepare().
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            mediaRecorder.setOutputFile(file.getPath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Set only once recording has started, so stopRecord() has a file to show or delete.
            resultFile = file;
        } catch (Exception e) {
            LogUtil.e("record failed: " + e.getMessage());
            // Releases whatever was opened before the failure and returns to CameraX preview.
            releaseRecorder();
            bindCamera();
        }
    }

    private void stopRecord() {
        // onPause also calls this, so with no recording in progress it returns at once.
        if (mediaRecorder == null) {
            return;
        }
        boolean ok = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded (released too early).
            ok = false;
        }
        // Release and rebind happen before the outcome is checked, so CameraX comes back whether
        // or not the stop succeeded.
        releaseRecorder();
        bindCamera();
        if (!ok) {
            // A failed stop deletes the unusable file and leaves no result shown.
            resultFile.delete();
            resultFile = null;
            return;
        }
        resultType = 2;
        binding.videoPreview.setVisibility(View.VISIBLE);
        binding.videoPreview.setVideoURI(Uri.fromFile(resultFile));
        // The video preview loops until retake or the screen closes.
        binding.videoPreview.setOnPreparedListener(mp -> mp.setLooping(true));
        binding.videoPreview.start();
    }

    private void releaseRecorder() {
        // Each part is released only if it exists and is then nulled, so this works after a
        // partial startRecord() failure and when called twice.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (recordCamera != null) {
            recordCamera.lock();
            recordCamera.release();
            recordCamera = null;
        }
        if (recordTexture != null) {
            recordTexture.release();
            recordTexture = null;
        }
    }

    private void retake() {
        // resultType tells which preview is active, and only the video needs its playback stopped.
        if (resultType == 2) {
            binding.videoPreview.stopPlayback();
        }
        resultFile.delete();
        resultFile = null;
        binding.imagePhoto.setVisibility(View.GONE);
        binding.videoPreview.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording in progress is finished as a normal stop, which releases the legacy camera
        // and the recorder when the screen loses focus.
        stopRecord();
    }
}
