/*
 * A registration page where the user picks a car model from a spinner and types a plate number;
 * the continue button is enabled only when both are set and the plate passes checkPlateFormat.
 * Spinner selections and plate edits both lead to checkNextButton, which calls checkPlateFormat,
 * and that method also shows or hides errorText as a side effect. All views are bound in
 * onCreateView, so the listeners and checks depend on it having run first. Pressing continue logs
 * a step event and moves RegisterActivity's pager to page index 2.
 */
package com.daldazo.VWConnect.Register;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegCarFragment extends Fragment {
    Button next;
    /**
     * Spinner entries: index 0 is not a model but the hint shown before a choice, and the adapter
     * and the checks below treat position 0 as no model chosen.
     */
    String[] cars = {"MODELO",
            "Beetle",
            "Beetle Cabriolet",
            "CC",
            "Eos",
            "Polo",
            "Golf",
            "Golf Cabrio",
            "Golf Variant",
            "Golf GTI",
            "Golf R",
            "Golf Sportsvan",
            "e-Golf",
            "Jetta",
            "Passat",
            "Passat Variant",
            "Passat CC",
            "Scirocco",
            "Scirocco R",
            "Sharan",
            "Tiguan",
            "Touareg",
            "Touran",
            "e-Up!",
            "up!",
            "Otro"};
    /**
     * Static, so they hold the views of the most recently created view hierarchy, are shared by
     * all instances of this fragment, and are null until onCreateView runs.
     */
    public static EditText plate;
    public static Spinner model;
    /**
     * Only checkPlateFormat sets errorText's visibility and text; title only gets a typeface.
     */
    TextView errorText, title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reg_car, container, false);
        model = (Spinner) v.findViewById(R.id.modelDropDown);

        plate = (EditText) v.findViewById(R.id.plateEditText);
        plate.setTypeface(VWConnect.getVWNormal());
        errorText = (TextView) v.findViewById(R.id.errorText);
        errorText.setTypeface(VWConnect.getVWNormal());
        title = (TextView) v.findViewById(R.id.title);
        title.setTypeface(VWConnect.getVWBold());

        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, on which
        // ArrayAdapter's add or remove would fail.
        List<String> carsList = new ArrayList<>(Arrays.asList(cars));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.dropdown_item, carsList) {
            @Override
            public boolean isEnabled(int position) {
                // Disable the first item from Spinner
                // First item will be use for hint
                return position != 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // This is the closed spinner's view. The cast relies on dropdown_item's root being
                // a TextView, which ArrayAdapter also needs when given only a layout resource.
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(VWConnect.getVWNormal());

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTypeface(VWConnect.getVWNormal());

                // The hint row is drawn gray in the open list, and every model row is drawn dark
                // blue.
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                } else {
                    //Set item text color
                    tv.setTextColor(getResources().getColor(R.color.vw_dark_blue));
                }

                //Change color of the background on list view
                if (position != -1 && position % 2 == 0) {
                    // Rows alternate shades by parity: positions 0, 2 and 4 get this shade and 1,
                    // 3 and 5 get the other, so the hint row shares the even shade.
                    tv.setBackgroundColor(Color.parseColor("#d8d8d8"));
                } else {
                    tv.setBackgroundColor(Color.parseColor("#dedede"));
                }
                return view;
            }
        };

        // Uses the same layout as the closed view, so both views go through the TextView casts
        // above.
        spinnerArrayAdapter.setDropDownViewResource(R.layout.dropdown_item);
        model.setAdapter(spinnerArrayAdapter);
        // getChildAt(0) is the view the closed spinner currently shows; it can be null before
        // layout, hence the null checks.
        model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If user change the default selection
                // First item is disabled and it is used for hint
                if(position == 0){
                    // Set the hint text color gray
                    if(parent.getChildAt(0)!=null) {
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.vw_disabled_grey));
                    }
                }
                else {
                    if(parent.getChildAt(0)!=null) {
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.vw_dark_blue));
                    }
                    // Only a real model selection re-runs the button check; position 0 leaves the
                    // button state unchanged.
                    checkNextButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Hides the soft keyboard left open by the plate field when the spinner is touched.
        // Returning false lets the spinner still handle the touch and open its list.
        model.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                return false;
            }
        });

        // Starts on the hint entry, so checkNextButton sees position 0 until the user picks a
        // model.
        model.setSelection(0);

        next = (Button) v.findViewById(R.id.continue_button);
        next.setTypeface(VWConnect.getVWNormal());

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceLocator.getInstance().getProximityManager(getActivity()).registerKPIEvent("REGISTRATION_STEP", "", "", "FASE 3");
                // Index 2 of the static pager in RegisterActivity, so the page order there must
                // keep the next step at that index.
                RegisterActivity.mPager.setCurrentItem(2);
            }
        });

        plate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field skips the check, so the button and errorText keep whatever
                // state the last non-empty text left them in.
                if (plate.getText().length() > 0) {
                    checkNextButton();
                }

            }
        });


        return v;
    }

    /**
     * All three conditions must hold. Because && short-circuits, checkPlateFormat (and any change
     * to errorText) runs only when the plate is non-empty and a model other than the hint is
     * chosen. For example, a bad plate typed before a model is picked shows no error until a model
     * is chosen.
     */
    private void checkNextButton() {
        if (plate.getText().length() > 0 && model.getSelectedItemPosition() != 0 && checkPlateFormat()) {
            next.setEnabled(true);
        } else {
            next.setEnabled(false);
        }
    }

    /**
     * Accepts exactly three lengths and returns true only if every check for that length passes.
     * Each failing check shows errorText with a message and returns at once, while success hides
     * and clears it. Character.isAlphabetic and isDigit also accept non-ASCII letters and digits.
     */
    private boolean checkPlateFormat() {
        String pl = plate.getText().toString();
        // Length 7: four digits, then three letters not in the vowel list, in either case. For
        // example, 1234BCD and 1234bcd pass, 1234ABC fails at index 4, and 123ABCD fails at index
        // 3.
        if (pl.length() == 7) {
            //new format: 4 digits followed by 3 consonants
            String vocals = "aeiouAEIOU";
            if (!Character.isDigit(pl.charAt(0))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isDigit(pl.charAt(1))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isDigit(pl.charAt(2))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isDigit(pl.charAt(3))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            // The vowel list holds only unaccented a, e, i, o and u, so any other letter, accented
            // ones included, passes as a consonant here.
            if ((!Character.isAlphabetic(pl.charAt(4)))||(vocals.contains(String.valueOf(pl.charAt(4))))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if ((!Character.isAlphabetic(pl.charAt(5)))||(vocals.contains(String.valueOf(pl.charAt(5))))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if ((!Character.isAlphabetic(pl.charAt(6)))||(vocals.contains(String.valueOf(pl.charAt(6))))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
        } else if(pl.length()==9){
            // provincial format with a one-letter province code, e.g. X-1234-AB

            if (!pl.contains("-")) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            // Needs exactly two separating dashes; for example, M-1234-AB splits into M, 1234 and
            // AB.
            if (pl.split("-").length != 3) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            String[] parts = pl.split("-");
            String prov = parts[0].toLowerCase();
            // The list is comma-terminated and the lookup appends a comma to prov, so a
            // one-character prov matches only a whole entry. For example, m finds "m," while q
            // fails with the province message.
            String provs = "a,b,c,h,j,l,m,o,p,s,t,v,z,";
            // MA-123-AB is also 9 characters long, but its two-letter prefix is rejected here, not
            // by the 10-character branch.
            if(prov.length()!=1){
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if(!provs.contains(prov+",")){
                errorText.setVisibility(View.VISIBLE);
                // Province errors name the rejected code in upper case; for example, q gives the
                // message followed by (Q).
                errorText.setText(getString(R.string.cars_province_wrong_format) + " (" +prov.toUpperCase()+")");
                return false;
            }
            // A one-character prefix and two dashes leave 6 characters, so these minimums force
            // exactly 4 in the middle and 2 at the end. They also keep the charAt calls below in
            // range for inputs such as M-12-ABCD.
            if (parts[1].length() < 4 || parts[2].length() < 2) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }

            if (!Character.isDigit(parts[1].charAt(0))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isDigit(parts[1].charAt(1))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isDigit(parts[1].charAt(2))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isDigit(parts[1].charAt(3))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isAlphabetic(parts[2].charAt(0))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isAlphabetic(parts[2].charAt(1))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
        }
        else if(pl.length()==10){
            // provincial format with a two-letter province code, e.g. XX-1234-AB

            if (!pl.contains("-")) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (pl.split("-").length != 3) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            String[] parts = pl.split("-");
            String prov = parts[0].toLowerCase();
            // Same comma-terminated lookup as the 9-character branch. Every entry is two letters,
            // so a two-letter prov followed by a comma can only match a whole entry.
            String provs = "vi,ab,al,av,ba,pm,ib,bu,cc,ca,cs,cr,co,cu,ge,gi,gr,gu,ss,hu,le,lu,lo,ma,mu,pa,na,or,ou,gc,po,sa,tf,sg,se,so,te,to,va,bi,za,ce,ml,";
            // Ten characters with two dashes can still carry a prefix of another length, such as
            // M-12345-AB, which is rejected here.
            if(prov.length()!=2){
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if(!provs.contains(prov+",")){
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_province_wrong_format) + " (" +prov.toUpperCase()+")");
                return false;
            }
            // A two-character prefix and two dashes leave 6 characters, so again the middle must
            // be exactly 4 and the end exactly 2.
            if (parts[1].length() < 4 || parts[2].length() < 2) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }

            if (!Character.isDigit(parts[1].charAt(0))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isDigit(parts[1].charAt(1))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isDigit(parts[1].charAt(2))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isDigit(parts[1].charAt(3))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isAlphabetic(parts[2].charAt(0))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
            if (!Character.isAlphabetic(parts[2].charAt(1))) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.cars_plate_invalid));
                return false;
            }
        }
        else if((pl.length() != 7) &&(pl.length() != 9) &&(pl.length() != 10)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getString(R.string.cars_plate_invalid));
            return false;
        }
        // Reached only when the length was 7, 9 or 10 and no check returned early; this clears any
        // message left from an earlier attempt.
        errorText.setVisibility(View.INVISIBLE);
        errorText.setText("");
        return true;
    }
}
