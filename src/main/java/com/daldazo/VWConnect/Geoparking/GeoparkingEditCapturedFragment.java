/*
 * Shows the just-captured picture with two optional text fields, then either discards it or
 * records it for the saved-spot screen. newInstance puts the file in the static _img, so
 * onCreateView loads whichever image the latest newInstance call passed. Discard deletes that file
 * and sends MainActivity back to the camera. Save writes one preference string holding path, place
 * label and comment, reports a KPI event with the label and comment, restores the action bar and
 * moves on.
 */
package com.daldazo.VWConnect.Geoparking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

import java.io.File;

public class GeoparkingEditCapturedFragment extends Fragment {

    View v;
    ImageView imageReview, closeBtn, saveBtn;
    /**
     * Static, so shared by every instance of this fragment rather than held per instance.
     */
    static File _img;
    Bitmap image;
    static String _ocr = "";
    LinearLayout ocrLayout;
    EditText cmnt, placeLabel;
    TextView spotTtl;
    String allCmnt = "";

    public GeoparkingEditCapturedFragment() {}

    public static GeoparkingEditCapturedFragment newInstance(File img) {
        GeoparkingEditCapturedFragment fragment = new GeoparkingEditCapturedFragment();
        _img = img;
        _ocr = "";
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_geoparking_edit_captured,container,false);
        ocrLayout = (LinearLayout) v.findViewById(R.id.ocrLayout);
        cmnt = (EditText) v.findViewById(R.id.commentET); cmnt.setTypeface(VWConnect.getVWNormal());
        placeLabel = (EditText) v.findViewById(R.id.spotLabel); placeLabel.setTypeface(VWConnect.getVWNormal());
        spotTtl = (TextView) v.findViewById(R.id.spotTitle); spotTtl.setTypeface(VWConnect.getVWNormal());
        if (((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        }
        imageReview = (ImageView) v.findViewById(R.id.imageReview);
        // A missing file leaves the preview empty, and a failed decode leaves image null, which
        // only skips the size log.
        if (_img != null && _img.exists()) {
            Log.i("GEO", "IMG EXISTS!");
            image = BitmapFactory.decodeFile(_img.getAbsolutePath());
            if (image != null) Log.i("GEO CAPTURE","LOADED SIZE - W: " + image.getWidth() + " H: " + image.getHeight());
            imageReview.setImageBitmap(image);
        } else {
            Log.i("GEO", "IMAGE IS NULL");
        }
        closeBtn = (ImageView) v.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting before returning to the camera keeps discarded captures out of the
                // Geoparking folder.
                deleteImage();
                ((MainActivity)getActivity()).geoCapturePressed();
            }
        });
        saveBtn = (ImageView) v.findViewById(R.id.save_button);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveImage must run first because it fills allCmnt, which the KPI event sends as
                // its last argument.
                saveImage();
                ServiceLocator.getInstance().getProximityManager(getActivity()).registerKPIEvent("GEOPARKING_PHOTO_SAVED", ServiceLocator.getInstance().getUserDataManager(getActivity()).getMail(), ServiceLocator.getInstance().getUserDataManager(getActivity()).getUserPassword(), allCmnt);
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
                ((MainActivity)getActivity()).geoImageSaved();
            }
        });

        placeLabel.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and moves focus to the image. Any exception, for example
                // when there is no focused view, is caught so focus still moves. Returning true
                // consumes Done; other actions go to default handling.
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    try{
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception ex) {
                        Log.i("TAG", "FAILED TO CLOSE KEYBOARD: " + ex.toString());
                    }
                    placeLabel.clearFocus();
                    imageReview.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        cmnt.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done handling as the place label.
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    try{
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception ex) {
                        Log.i("TAG", "FAILED TO CLOSE KEYBOARD: " + ex.toString());
                    }
                    cmnt.clearFocus();
                    imageReview.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        return v;
    }

    private void deleteImage() {
        if (_img.exists()) {
            _img.delete();
        }
    }

    /**
     * Builds "path;place;comment" and writes the literal "null" for an empty comment, or for the
     * place when it is empty or its row is hidden. An empty label with comment "near exit" gives
     * "<path>;null;near exit", and allCmnt becomes "null;near exit". The saved-spot screen splits
     * on the first two semicolons, so this field order must stay.
     */
    private void saveImage() {

        String place = "null";
        String cment = "null";

        if (ocrLayout.getVisibility() == View.VISIBLE && placeLabel.getText().length() > 0) {
            place = placeLabel.getText().toString();
        }

        if (cmnt.getText().toString().length() > 0) {
            cment = cmnt.getText().toString();
        }

        allCmnt = place + ";" + cment;

        // commit writes synchronously, so the saved-spot screen MainActivity shows next already
        // reads the new value.
        String imageToSave = _img.getAbsolutePath() + ";" + place + ";" + cment;

        // SAVED IMAGE WITH PLACE AND CMNT!
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("geoImage",imageToSave).commit();
    }

}
