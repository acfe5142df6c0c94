/*
 * Runs a full-screen back-camera preview, takes a picture and hands the saved file to the host
 * activity. Permission checks decide when the camera is built: createCameraSource runs straight
 * from onCreateView when storage and camera access are already held, and otherwise from
 * onRequestPermissionsResult. The capture button calls takePic, whose callback writes the raw JPEG
 * to a new file in the external Geoparking folder. resizeAndSavePicture then rereads that file,
 * applies its EXIF rotation through rotateImage and overwrites it before
 * MainActivity.geoEditCaptured receives it. The action bar is hidden on creation and shown again
 * on detach only when the close button started the exit.
 */
package com.daldazo.VWConnect.Geoparking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.daldazo.VWConnect.Geoparking.Utils.CameraSource;
import com.daldazo.VWConnect.Geoparking.Utils.CameraSourcePreview;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Must be hosted by a MainActivity that is also an AppCompatActivity, since the handlers and
 * callbacks cast getActivity() to both.
 */
public class GeoparkingCaptureFragment extends Fragment {

    View v;
    ImageView capturePicture,closeCapture;
    String TAG = "GEO CAPTURE";
    /**
     * Set only by the close button; onDetach reads it to decide whether to restore the action bar,
     * then resets it.
     */
    Boolean closingBtn = false;
    TextView actionBarTtl;

    public GeoparkingCaptureFragment() {}

    public static GeoparkingCaptureFragment newInstance() {
        GeoparkingCaptureFragment fragment = new GeoparkingCaptureFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_geoparking_capture, container, false);
        // Hides the action bar so the preview fills the screen; the null check covers activities
        // without a support action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }
        mPreview = (CameraSourcePreview) v.findViewById(R.id.preview);
        actionBarTtl = (TextView) v.findViewById(R.id.actionBarTitle); actionBarTtl.setTypeface(VWConnect.getVWNormal());
        //Manage runtime permission
        if (isStoragePermissionGranted()) {
            // When permission is missing, isStoragePermissionGranted has already sent the request,
            // and the camera is built later in onRequestPermissionsResult.
            createCameraSource();
        }

        closeCapture = (ImageView) v.findViewById(R.id.closeCapture);
        closeCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the exit as user-initiated before MainActivity swaps fragments, so
                // onDetach shows the action bar again.
                closingBtn = true;
                ((MainActivity) getActivity()).geoCaptureClosing();
            }
        });

        capturePicture = (ImageView) v.findViewById(R.id.capturePicture);
        capturePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePic();
            }
        });

        return v;
    }

    //// CAMERA SURFACE!
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    /**
     * Request code handed to the Play services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;

    /**
     * Runs when takePicture delivers the JPEG bytes; a null array is ignored, and if the file
     * cannot be created the callback logs and stops.
     */
    CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data) {
            Log.i("GEO", "CAMERA PICTURE CALLBACK");
            if (data != null) {
                File pictureFile;

                try {
                    pictureFile = createImageFile();

                } catch (IOException e) {
                    Log.i(TAG, "ERROR CREATING IMAGE FILE: " + e.toString());
                    return;
                }

                if (pictureFile == null) {
                    Log.i(TAG, "Error creating media file, check storage permissions: ");
                } else {
                    try {
                        // The raw bytes go to disk first because resizeAndSavePicture decodes the
                        // bitmap and reads EXIF from the file path, not from the array.
                        FileOutputStream fos = new FileOutputStream(pictureFile);
                        try {
                            fos.write(data);
                        } finally {
                            fos.close();
                        }

                        // Overwrites the same file with the rotated, 1080-wide version; if that
                        // step throws, it logs internally and the file keeps the raw camera bytes,
                        // so the next screen still gets a picture.
                        resizeAndSavePicture(data, pictureFile);

                        Log.i("GEO", "IMAGE CREATED");
                        ((MainActivity) getActivity()).geoEditCaptured(pictureFile);

                    } catch (FileNotFoundException e) {
                        Log.i(TAG, "File not found: " + e.getMessage());
                    } catch (IOException e) {
                        Log.i(TAG, "Error accessing file: " + e.getMessage());
                    }
                }
            }
        }
    };

    /**
     * Returns true only when both storage-write and camera permissions are held on API 23 and
     * above. Otherwise it requests both under request code 1 and returns false, so callers must
     * wait for onRequestPermissionsResult instead of retrying at once. Below API 23 the
     * install-time grant is assumed.
     */
    public boolean isStoragePermissionGranted() {
        boolean granted;
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                granted = true;
            } else {
                Log.v(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
                granted = false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            granted = true;
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result decides, which is the storage permission given the order
        // requested; an empty array takes the error branch.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            //resume tasks needing this permission
            //Procedemos a crear la cámara!
            createCameraSource();
        } else {
            //Dialogo de error!
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.camera_permission_error_title));
            alertDialog.setMessage(getString(R.string.camera_permission_error_msg));
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.close_camera), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((MainActivity) getActivity()).geoCaptureClosing();
                }
            });
            alertDialog.show();
        }
    }

    @SuppressLint("InlinedApi")
    private void createCameraSource() {

        Context context = getActivity().getApplicationContext();

        // Back camera, 1280x1024 preview request, 30 fps and continuous-picture autofocus;
        // startCameraSource starts the preview straight after building.
        CameraSource.Builder builder = new CameraSource.Builder(getActivity().getApplicationContext())
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(30.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        mCameraSource = builder.build();
        startCameraSource();
    }

    /**
     * Creates any missing VWConnect/Geoparking folders under the external storage root, then a new
     * empty file there. createTempFile inserts a random number between the prefix and ".jpg",
     * giving names of the form VWConnect_yyyyMMdd_HHmmss_<number>.jpg, so two captures in the same
     * second still differ.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        File root = new File(Environment.getExternalStorageDirectory(), "VWConnect");
        if (!root.exists()) {
            // The result of mkdirs is not checked; if the folder is missing, createTempFile throws
            // IOException, which the callback logs.
            root.mkdirs();
        }
        File storageDir = new File(root, "Geoparking");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("es-ES")).format(new Date());
        String imageFileName = "VWConnect_" + timeStamp + "_";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {

        // Stops the preview on every detach, whichever way the fragment was left.
        if (mPreview != null) {
            mPreview.stop();
        }

        if (closingBtn) {
            closingBtn = false;
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            }
        }

        super.onDetach();
    }

    private void takePic() {
        Log.i("GEO", "TAKE PICTURE PRESSED");
        // mCameraSource is null before permission is granted or after startCameraSource failed, so
        // taps in those states do nothing.
        if (mCameraSource != null) {
            Log.i("GEO", "CAMERA SOURCE NOT NULL");
            // With a null first argument no shutter callback runs; only pictureCallback receives
            // the JPEG.
            mCameraSource.takePicture(null, pictureCallback);
        }
    }

    /**
     * Decodes the saved file, picks an angle from its EXIF orientation tag and passes it to
     * rotateImage, which also scales to 1080 pixels wide. The result is recompressed at JPEG
     * quality 90 over the same file. Any exception, including a null decode, is caught and logged,
     * leaving the file as the callback wrote it.
     */
    void resizeAndSavePicture(byte[] input, File picFile) {

        try {

            Bitmap original = BitmapFactory.decodeFile(picFile.getAbsolutePath());
            Log.i(TAG, "ORIGINAL SIZE - W: " + original.getWidth() + " H: " + original.getHeight());

            Bitmap rotatedResized;

            ExifInterface ei = new ExifInterface(picFile.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Undefined, normal and every other tag value, such as the mirrored ones, map to 0,
            // which still resizes but skips rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedResized = rotateImage(original, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedResized = rotateImage(original, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedResized = rotateImage(original, 270);
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                    rotatedResized = rotateImage(original, 0);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotatedResized = rotateImage(original, 0);
                    break;
            }

            /// GUARDAMOS LA FOTO!
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // The rotation is now in the pixels themselves, so the rewritten file displays upright
            // without relying on the orientation tag.
            rotatedResized.compress(Bitmap.CompressFormat.JPEG, 90, blob);
            FileOutputStream fos = new FileOutputStream(picFile);
            try {
                fos.write(blob.toByteArray());
            } finally {
                fos.close();
            }

        } catch (Exception ex) {
            Log.i("EXCEPTION", "FAILED TO GET EXIF FROM PHOTO\n" + ex.toString());
        }

    }

    /**
     * Scales first, then rotates. Width is fixed at 1080 and height keeps the aspect ratio,
     * truncated to int. A 1280x960 capture gives newHeight = 960 * (1080 / 1280) = 810, so
     * 1080x810, and an angle of 90 then yields 810x1080. Because 1080 is applied before rotation,
     * rotated pictures end up 1080 tall.
     */
    private Bitmap rotateImage(Bitmap source, float angle) {

        float newWidth = 1080;
        float newHeight = ((float)source.getHeight() * (newWidth / (float)source.getWidth()));
        Log.i("GEO","NEW HEIGHT: " + (int) newHeight);
        Bitmap resized = Bitmap.createScaledBitmap(source, (int) newWidth, (int) newHeight, true);

        Log.i(TAG, "RESIZED SIZE - W: " + resized.getWidth() + " H: " + resized.getHeight());

        Bitmap compose;
        // An angle of 0 returns the scaled bitmap itself, with no rotated copy.
        if (angle != 0f) {
            Log.i("ROTATION", angle + "");
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            compose = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(),
                    matrix, true);
        } else {
            compose = resized;
        }

        Log.i(TAG, "ROTATED SIZE - W: " + compose.getWidth() + " H: " + compose.getHeight());

        return compose;
    }

    /**
     * Starts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        // An unavailable Play services install only shows the platform's resolution dialog; the
        // preview is still started below.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
            dlg.show();
        }

        // If starting throws IOException, the source is released and nulled so takePic ignores
        // later taps.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

}
