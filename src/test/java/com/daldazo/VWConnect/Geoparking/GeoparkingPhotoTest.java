/*
 * Tests the parking-photo path inside MainActivity: capture from the camera, the edit screen for
 * label and comment, the saved-picture screen and deletion. It also checks how the capture code
 * handles EXIF rotation, empty or unreadable input, a rebuilt process and a camera that rejects
 * its settings. The class-wide JpegCamera shadow makes a capture yield a real JPEG and records the
 * last camera and whether setParameters throws. setUp registers one back-facing camera, grants
 * permissions, sets geoStarted so the map rather than the tutorial opens, and builds MainActivity.
 * shown() idles the main looper before reading the fragment in content_frame.
 */
package com.daldazo.VWConnect.Geoparking;

import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Geoparking.Utils.CameraSource;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoparkingPhotoTest.JpegCamera.class)
public class GeoparkingPhotoTest {

    /** Robolectric's camera hands over an empty picture: this one a real 400 x 300 JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Answers at once through the jpeg callback with a 400 x 300 picture; the shutter and
            // raw callbacks are never called.
            jpeg.onPictureTaken(jpeg(400, 300), null);
        }

        /**
         * Static so a test can set it before CameraSource opens the camera; setUp resets it
         * because it outlives each test.
         */
        static boolean reject; // the device rejects the parameters asked for
        static JpegCamera last;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Recorded before the throw, so a test can check that a camera whose settings failed
            // was released.
            last = this;
            if (reject) throw new RuntimeException("setParameters failed");
            super.setParameters(parameters);
        }
    }

    /**
     * A bitmap of the given size compressed as JPEG at quality 90; only its size matters to the
     * tests.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    StandInServer server;
    SharedPreferences prefs;
    MainActivity main;

    @Before
    public void setUp() {
        server = AppTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("geoStarted", true).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is the one back-facing camera the capture screen can find.
        ShadowCamera.addCameraInfo(0, back);
        JpegCamera.reject = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPictureOfTheSpotIsSavedWithItsLabelAndCommentShownAndDeleted() throws Exception {
        main.findViewById(R.id.lastLocationButton).performClick();
        shown();
        main.findViewById(R.id.photoGeo).performClick();
        assertTrue(shown() instanceof GeoparkingCaptureFragment);
        // the surface of the preview is ready: the camera starts
        ViewGroup preview = (ViewGroup) main.findViewById(R.id.preview);
        // Robolectric never creates the preview surface itself, so the holder's callbacks are
        // called by hand to start the camera.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview.getChildAt(0))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);

        // Capture goes through JpegCamera, saves the file and opens the edit screen.
        main.findViewById(R.id.capturePicture).performClick();
        assertTrue(shown() instanceof GeoparkingEditCapturedFragment);
        File folder = new File(Environment.getExternalStorageDirectory(), "VWConnect/Geoparking");
        // One .jpg in VWConnect/Geoparking on external storage, scaled from 400 to 1080 pixels
        // wide.
        File[] pictures = folder.listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg"));
        assertEquals(1080, BitmapFactory.decodeFile(pictures[0].getPath()).getWidth());

        ((TextView) main.findViewById(R.id.spotLabel)).setText("Planta -2, plaza 14");
        ((TextView) main.findViewById(R.id.commentET)).setText("Junto al ascensor");
        main.findViewById(R.id.save_button).performClick();
        // geoImage holds "path;label;comment".
        assertEquals(pictures[0].getPath() + ";Planta -2, plaza 14;Junto al ascensor", prefs.getString("geoImage", null));
        waitFor(() -> AppTestSupport.sentEvent("GEOPARKING_PHOTO_SAVED"));
        assertTrue(shown() instanceof GeoparkingImageSavedFragment);

        // a later visit opens the saved picture directly
        main.putFragment(MainActivity.RADAR_FRAGMENT_KEY);
        shown();
        main.findViewById(R.id.lastLocationButton).performClick();
        assertTrue(shown() instanceof GeoparkingImageSavedFragment);
        assertNotNull(((ImageView) main.findViewById(R.id.imageReview)).getDrawable());
        assertEquals("Planta -2, plaza 14", text(R.id.spotLabel));
        assertEquals("Junto al ascensor", text(R.id.commentTV));

        // Confirmed deletion clears geoImage, deletes the file and returns to the map.
        main.findViewById(R.id.deleteGeo).performClick();
        confirm();
        assertTrue(shown() instanceof GeoparkingMapFragment);
        assertNull(prefs.getString("geoImage", null));
        assertFalse(pictures[0].exists());

        // closing the capture screen returns to the map
        main.findViewById(R.id.photoGeo).performClick();
        assertTrue(shown() instanceof GeoparkingCaptureFragment);
        main.findViewById(R.id.closeCapture).performClick();
        assertTrue(shown() instanceof GeoparkingMapFragment);
    }

    @Test
    public void thePictureIsScaledTo1080WideAndTurnedAsItsExifSays() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spot.jpg");
        // A 400 x 300 picture scaled to 1080 wide keeps 4:3 and becomes 1080 x 810; a turn of 90
        // or 270 swaps it to 810 x 1080.
        int[][] cases = {{0, 1080, 810}, {ExifInterface.ORIENTATION_NORMAL, 1080, 810}, // EXIF orientation (0: none), size
                {ExifInterface.ORIENTATION_ROTATE_90, 810, 1080}, {ExifInterface.ORIENTATION_ROTATE_180, 1080, 810},
                {ExifInterface.ORIENTATION_ROTATE_270, 810, 1080}};
        for (int[] c : cases) {
            // The file is written again each round, so the previous round's EXIF and scaling do
            // not carry over.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg(400, 300));
            }
            // Case 0 writes no orientation tag at all, unlike ORIENTATION_NORMAL.
            if (c[0] != 0) {
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
                exif.saveAttributes();
            }
            // Called on a fragment that was never attached, with null first; the result replaces
            // the same file.
            new GeoparkingCaptureFragment().resizeAndSavePicture(null, file);
            Bitmap saved = BitmapFactory.decodeFile(file.getPath());
            assertEquals("orientation " + c[0], c[1] + "x" + c[2], saved.getWidth() + "x" + saved.getHeight());
        }
    }

    @Test
    public void emptyPartsAnUnreadablePictureOrANewProcessCrashNoScreen() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(400, 300));
        }
        // Empty label and comment after the path hide both the label and the comment views.
        prefs.edit().putString("geoImage", file.getPath() + ";;").commit();
        main.findViewById(R.id.lastLocationButton).performClick();
        assertTrue(shown() instanceof GeoparkingImageSavedFragment);
        assertEquals(View.GONE, main.findViewById(R.id.ocrLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.commentTV).getVisibility());

        File empty = new File(file.getParent(), "empty.jpg");
        new FileOutputStream(empty).close();
        // By default Robolectric decodes any bytes, even none, into a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as Android's decoder: no picture from an empty file
        // An empty file still opens the edit screen without a crash.
        main.geoEditCaptured(empty);
        assertTrue(shown() instanceof GeoparkingEditCapturedFragment);

        // a new process has no static fields: the screen is made again from the saved state
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().geoEditCaptured(file);
        shadowOf(Looper.getMainLooper()).idle();
        // _img is static; clearing it after the screen is shown leaves recreate() only the saved
        // state to rebuild from.
        GeoparkingEditCapturedFragment._img = null;
        main = controller.recreate().get();
        assertNotNull(shown());
    }

    @Test
    public void theCaptureScreenAsksForTheCameraAndACameraThatRejectsItsSettingsIsReleased() throws Exception {
        // With the camera denied, the capture screen still opens and asks for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.lastLocationButton).performClick();
        shown();
        main.findViewById(R.id.photoGeo).performClick();
        assertTrue(shown() instanceof GeoparkingCaptureFragment);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        JpegCamera.reject = true;
        // A camera that rejects its parameters makes start fail with IOException, and the camera
        // opened for it must be released.
        assertThrows(IOException.class, () -> new CameraSource.Builder(main).build().start(null));
        assertTrue(JpegCamera.last.isReleased());
    }
}
