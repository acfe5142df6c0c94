/*
 * Full-screen activity that shows the back camera in a CameraSourcePreview and closes with the
 * closeCamera button. The CameraSource is built once in onCreate. Each onResume asks the preview
 * to start it, and the start happens once the surface exists. onPause stops it, and onDestroy
 * releases it.
 */
package com.daldazo.VWConnect.Main.Fragments.Camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.daldazo.VWConnect.Geoparking.Utils.CameraSource;
import com.daldazo.VWConnect.Geoparking.Utils.CameraSourcePreview;
import com.daldazo.VWConnect.R;

import java.io.IOException;

/**
 * Camara a pantalla completa (camara trasera) para buscar las llaves, con un boton para cerrarla.
 */
public class CameraActivity extends AppCompatActivity {

    CameraSource mCameraSource;
    CameraSourcePreview mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView, and the action bar is hidden, so the
        // preview fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mPreview = (CameraSourcePreview) findViewById(R.id.cameraPreview);

        findViewById(R.id.closeCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Built once per activity instance and reused across every pause and resume, because the
        // preview's stop does not release it.
        mCameraSource = new CameraSource.Builder(getApplicationContext())
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(30.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mPreview.start(mCameraSource);
        } catch (IOException e) {
            // A failed start is only logged; the activity stays open.
            Log.e("CAMERA", "Unable to start camera source.", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the preview no longer holds a source, so this instance cannot restart the
        // camera.
        mPreview.release();
    }
}
