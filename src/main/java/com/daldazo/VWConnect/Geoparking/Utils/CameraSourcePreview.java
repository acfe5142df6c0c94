/*
 * Hosts a full-size SurfaceView and starts a CameraSource on it once two things are true: a start
 * was requested and the surface exists, whichever comes last. start records the source and the
 * request. The surface callback updates availability and retries startIfReady. stop cancels a
 * pending request and stops the source. release frees the source and drops the reference, so start
 * must be given a source again afterwards.
 */
package com.daldazo.VWConnect.Geoparking.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Vista previa de la camara: una SurfaceView sobre la que arranca la CameraSource en cuanto la superficie esta lista.
 */
public class CameraSourcePreview extends FrameLayout {

    private static final String TAG = "CameraSourcePreview";

    private SurfaceView mSurfaceView;
    /**
     * Set by start and cleared once the camera really starts or stop is called. Because of this, a
     * surface that is recreated later does not restart the camera by itself.
     */
    private boolean mStartRequested = false;
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void start(CameraSource cameraSource) throws IOException {
        mCameraSource = cameraSource;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            // Cleared only after a successful start. If start throws IOException, the request
            // stays pending and the next surfaceCreated retries it.
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "No se pudo arrancar la cámara", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only marks the surface as gone; the camera source is not stopped here.
            mSurfaceAvailable = false;
        }
    }
}
