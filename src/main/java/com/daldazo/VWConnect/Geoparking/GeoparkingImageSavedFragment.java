/*
 * Displays the stored parking-spot picture with its place label and comment, and offers deletion
 * plus navigation to other screens. onCreateView reads the "geoImage" preference written by the
 * edit screen, splits it into path, place and comment, and shows or hides each part. Deleting asks
 * for confirmation, then removes both the file and the preference, and hands control to
 * MainActivity.
 */
package com.daldazo.VWConnect.Geoparking;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldazo.VWConnect.Main.Fragments.Camera.CameraActivity;
import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

import java.io.File;

public class GeoparkingImageSavedFragment extends Fragment {

    View v;
    ImageView imageReview;
    /**
     * Set from the stored path in onCreateView and stays null when nothing is stored, which
     * deleteImageFnc checks.
     */
    static File _img;
    Bitmap image;
    LinearLayout ocrLayout;
    RelativeLayout infoLayout;
    TextView cmnt, placeLabel, spotTtl;
    ImageView deleteImage;

    public GeoparkingImageSavedFragment() {}

    public static GeoparkingImageSavedFragment newInstance() {
        GeoparkingImageSavedFragment fragment = new GeoparkingImageSavedFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_geoparking_image_saved,container,false);
        ocrLayout = (LinearLayout) v.findViewById(R.id.ocrLayout);
        infoLayout = (RelativeLayout) v.findViewById(R.id.info);
        cmnt = (TextView) v.findViewById(R.id.commentTV); cmnt.setTypeface(VWConnect.getVWNormal());
        placeLabel = (TextView) v.findViewById(R.id.spotLabel);
        placeLabel.setTypeface(VWConnect.getVWNormal());
        spotTtl = (TextView) v.findViewById(R.id.spotTitle); spotTtl.setTypeface(VWConnect.getVWNormal());
        imageReview = (ImageView) v.findViewById(R.id.imageReview);

        deleteImage = (ImageView) v.findViewById(R.id.deleteGeo);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSavedImage();
            }
        });

        // WE GET THE IMAGE PATH AND TAGS!
        String geoImage = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("geoImage",null);
        Log.i("GEO", "GEO IMAGE: " + geoImage);

        // A null value means no spot is stored, so the layout keeps its default contents.
        if (geoImage != null) {
            // The limit of 3 keeps any semicolons after the second one inside the comment, so
            // "a.jpg;Level 2;left; near stairs" gives the comment "left; near stairs".
            String[] geoImageSplited = geoImage.split(";", 3);
            _img = new File(geoImageSplited[0]);
            // If the file no longer exists, nothing is shown and the stored string is left in
            // place.
            if (_img.exists()) {
                image = BitmapFactory.decodeFile(_img.getAbsolutePath());
                imageReview.setImageBitmap(image);

                // The edit screen writes the literal "null" for a missing value, so that word and
                // an empty string both hide the field, including a label typed as "null".
                if (geoImageSplited[1].length() > 0 && !geoImageSplited[1].equalsIgnoreCase("null")) {
                    placeLabel.setText(geoImageSplited[1]);
                } else {
                    ocrLayout.setVisibility(View.GONE);
                }

                if (geoImageSplited[2].length() > 0 && !geoImageSplited[2].equalsIgnoreCase("null")) {
                    cmnt.setText(geoImageSplited[2]);
                } else {
                    cmnt.setVisibility(View.GONE);
                }

                if (geoImageSplited[1].length() == 0 && geoImageSplited[2].length() == 0
                        && !geoImageSplited[1].equalsIgnoreCase("null") && !geoImageSplited[2].equalsIgnoreCase("null")) {
                }
            } else {
                Log.i("GEO", "IMAGE IS NULL");
            }
        }

        ImageButton findMobileButton = (ImageButton) v.findViewById(R.id.findMobileButton);
        findMobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).putFragment("find_mobile_fragment");
            }
        });

        ImageButton cameraButton = (ImageButton) v.findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CameraActivity starts only on devices that report a camera; on others the tap
                // does nothing.
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    startActivity(intent);
                }
            }
        });

        ImageButton radarButton = (ImageButton) v.findViewById(R.id.radarButton);
        radarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).putFragment("radar_fragment");
            }
        });

        return v;
    }

    /**
     * Non-cancelable confirmation: "no" only dismisses, "yes" runs the cleanup below.
     */
    private void removeSavedImage() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("");
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.geo_remove_dialog));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The file goes first, then the preference entry is removed with a synchronous
                // commit, so the screen MainActivity opens next no longer finds the spot.
                deleteImageFnc();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("geoImage").commit();
                ((MainActivity)getActivity()).geoCaptureClosing();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Null-checked because _img is set only when a stored path was found.
     */
    private void deleteImageFnc() {
        if (_img != null && _img.exists()) {
            _img.delete();
        }
    }

}
