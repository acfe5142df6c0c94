/*
 * Wraps android.hardware.Camera for a preview-then-photo flow. The Builder fills in facing,
 * preview size, fps and focus mode on one private instance. start() opens the first camera with
 * that facing, picks the closest supported preview size and fps range, applies the focus mode only
 * if the device lists it, and sets the display orientation before starting the preview.
 * takePicture() acts only between start() and stop() and restarts the preview after each JPEG.
 * mCamera is the shared state: non-null means open and previewing.
 */
package com.daldazo.VWConnect.Geoparking.Utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Camara (android.hardware.Camera) con la configuracion pedida en el Builder:
 * start() abre la camara y arranca la vista previa sobre una superficie, takePicture() hace la foto en JPEG.
 */
public class CameraSource {

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private Context mContext;
    /**
     * Defaults below apply when the matching Builder setter is not called.
     */
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private float mRequestedFps = 30.0f;
    /**
     * null keeps the device's own focus mode.
     */
    private String mFocusMode = null;

    /**
     * Set only at the very end of a successful start() and cleared by stop(); every other method
     * checks it first.
     */
    private Camera mCamera = null;

    private CameraSource() {
    }

    public static class Builder {

        /**
         * Setters change this one instance, and build() returns it as is, so a second build()
         * gives the same object and setters called after build() still change it.
         */
        private CameraSource mCameraSource = new CameraSource();

        public Builder(Context context) {
            mCameraSource.mContext = context;
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            mCameraSource.mFocusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Abre la camara y arranca la vista previa en la superficie dada.
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        // Already started: returns without binding the new surface.
        if (mCamera != null) {
            return;
        }

        int cameraId = getCameraId();
        if (cameraId == -1) {
            throw new IOException("No se encontró la cámara pedida");
        }

        // An exception from Camera.open is raised before the try, so it reaches the caller as is
        // and not wrapped in IOException.
        Camera camera = Camera.open(cameraId);
        try {
            Camera.Parameters parameters = camera.getParameters();

            Camera.Size previewSize = getBestPreviewSize(parameters);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            int[] fpsRange = getBestFpsRange(parameters);
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

            List<String> focusModes = parameters.getSupportedFocusModes();
            if (mFocusMode != null && focusModes != null && focusModes.contains(mFocusMode)) {
                parameters.setFocusMode(mFocusMode);
            }

            camera.setParameters(parameters);
            camera.setDisplayOrientation(getDisplayOrientation(cameraId));
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            camera.release();
            throw e;
        } catch (RuntimeException e) {
            // parametros que el dispositivo rechaza: se suelta la camara y start() falla con IOException, como arriba
            camera.release();
            throw new IOException(e);
        }

        // Assigned only after the preview has started, so any failure above leaves the source
        // closed and start() can be called again.
        mCamera = camera;
    }

    /**
     * Para la vista previa y suelta la camara; start() la puede volver a abrir.
     */
    public void stop() {
        // Does nothing when not started, so stop() and release() can be called more than once.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void release() {
        stop();
    }

    /**
     * Hace una foto; pictureCallback recibe el JPEG. Despues sigue la vista previa.
     */
    public void takePicture(final ShutterCallback shutterCallback, final PictureCallback pictureCallback) {
        // Not started: returns, and neither callback fires.
        if (mCamera == null) {
            return;
        }

        // A null shutter callback is passed to Camera unchanged, so no shutter event is reported.
        Camera.ShutterCallback shutter = null;
        if (shutterCallback != null) {
            shutter = new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    shutterCallback.onShutter();
                }
            };
        }

        // Raw data is not requested; only the JPEG callback is given. The Camera API stops the
        // preview after a picture, so it is restarted here unless stop() ran before the JPEG
        // arrived.
        mCamera.takePicture(shutter, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                pictureCallback.onPictureTaken(data);
                if (mCamera != null) {
                    mCamera.startPreview();
                }
            }
        });
    }

    /**
     * Returns the lowest index whose facing matches, e.g. a back camera at 0 and a front one at 1
     * with front requested gives 1; -1 when none matches.
     */
    private int getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                return i;
            }
        }
        return -1;
    }

    // El tamaño soportado mas parecido al pedido
    private Camera.Size getBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - mRequestedPreviewWidth) + Math.abs(size.height - mRequestedPreviewHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    // El rango de fps soportado mas parecido al pedido (los rangos van en fps * 1000)
    private int[] getBestFpsRange(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        // Camera ranges are in fps * 1000, e.g. 30 fps becomes 30000. Then [15000,30000] scores
        // 15000 and [30000,30000] scores 0, so the fixed 30 fps range wins.
        int requested = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    // Giro de la vista previa para que se vea derecha con la pantalla como esta
    private int getDisplayOrientation(int cameraId) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // ROTATION_0 and any value not listed keep 0 degrees.
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
