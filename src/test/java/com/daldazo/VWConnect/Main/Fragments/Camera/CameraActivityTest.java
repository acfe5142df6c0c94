/*
 * Checks that the camera button on four MainActivity pages starts CameraActivity only when the
 * package manager reports a camera, and that the camera screen opens a back-facing camera and
 * closes. Permissions, the camera feature and the list of cameras are set through Robolectric
 * shadows. openCameraScreen builds the activity, fires the surface-created callbacks by hand, and
 * reads the private mCamera of the activity's camera source by reflection to see which camera, if
 * any, was opened.
 */
package com.daldazo.VWConnect.Main.Fragments.Camera;

import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    Application app;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Location, camera and storage permissions are granted before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera info is held statically by ShadowCamera, so it is cleared before each test so no
        // earlier cameras remain.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Registers a camera id with the given facing, so camera lookups see it.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Opens the camera screen and makes its preview surface ready; returns the camera it opened, or null. */
    private static Camera openCameraScreen(CameraActivity[] screen) throws Exception {
        // The one-element array hands the activity back to the caller while the method returns the
        // camera.
        screen[0] = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ViewGroup preview = (ViewGroup) screen[0].findViewById(R.id.cameraPreview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview.getChildAt(0))).getFakeSurfaceHolder();
        // Robolectric's holder does not announce a created surface on its own, so each registered
        // callback is called directly; the preview only starts after this.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // mCamera is private, so this test depends on that field name in the camera source's
        // class.
        Field camera = screen[0].mCameraSource.getClass().getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(screen[0].mCameraSource);
    }

    @Test
    public void theCameraButtonsOpenTheCameraOnlyOnADeviceWithOne() {
        // The geoStarted preference is committed before MainActivity is built, so the activity
        // sees it when created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("geoStarted", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String screen : new String[]{MainActivity.RADAR_FRAGMENT_KEY, MainActivity.FIND_MOBILE_FRAGMENT_KEY,
                MainActivity.GEOPARKING_MAP_FRAGMENT_KEY, MainActivity.GEOPARKING_IMAGE_SAVED_FRAGMENT_KEY}) {
            // For each page: with the camera feature off a click starts nothing, with it on the
            // click starts CameraActivity; the page key is the assertion message.
            main.putFragment(screen);
            // Idling completes the fragment transaction, so cameraButton is found on the page just
            // put.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
            main.findViewById(R.id.cameraButton).performClick();
            assertNull(screen, nextScreen(main));
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            main.findViewById(R.id.cameraButton).performClick();
            assertEquals(screen, ".Main.Fragments.Camera.CameraActivity", nextScreen(main));
        }
    }

    @Test
    public void theCameraScreenShowsTheBackCameraAndCloses() throws Exception {
        CameraActivity[] screen = new CameraActivity[1];
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Only a front camera, id 0, exists, so mCamera stays null.
        assertNull(openCameraScreen(screen));  // no back camera: nothing opens

        // With id 1 added as a back camera, the screen opens id 1, not 0, and its preview is
        // running.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera camera = openCameraScreen(screen);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        screen[0].findViewById(R.id.closeCamera).performClick();
        assertTrue(screen[0].isFinishing());
    }
}
