/*
 * Registration step that collects name, surname, mail and password into public static fields,
 * which RegLastFragment reads when submitting. One TextWatcher shared by all four fields reruns
 * checkNextButton after every edit. checkNextButton shows an invalid-mail message and enables
 * continue only when every field is filled and the mail is valid. Continue logs a
 * REGISTRATION_STEP KPI event and moves RegisterActivity's pager to index 1.
 */
package com.daldazo.VWConnect.Register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

public class RegUserFragment extends Fragment {
    Button next;
    /**
     * Static so other fragments can read the text. Each onCreateView replaces them with the views
     * of the newest instance.
     */
    public static EditText name;
    public static EditText surname;
    public static EditText mail;
    public static EditText password;
    TextView errorText, title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reg_user, container, false);

        title = (TextView) v.findViewById(R.id.title);
        title.setTypeface(VWConnect.getVWBold());
        name = (EditText) v.findViewById(R.id.nameEditText);
        name.setTypeface(VWConnect.getVWNormal());
        surname = (EditText) v.findViewById(R.id.surnameEditText);
        surname.setTypeface(VWConnect.getVWNormal());
        mail = (EditText) v.findViewById(R.id.mailEditText);
        mail.setTypeface(VWConnect.getVWNormal());
        password = (EditText) v.findViewById(R.id.pwdEditText);
        password.setTypeface(VWConnect.getVWNormal());
        errorText = (TextView) v.findViewById(R.id.errorText);
        errorText.setTypeface(VWConnect.getVWNormal());

        next = (Button) v.findViewById(R.id.continue_button);
        next.setTypeface(VWConnect.getVWNormal());
        // Disabled until checkNextButton first runs, which happens only after an edit.
        next.setEnabled(false);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceLocator.getInstance().getProximityManager(getActivity()).registerKPIEvent("REGISTRATION_STEP", "", "", "FASE 2");
                // Moves the shared static pager to index 1, the page tagged FASE 2 in the KPI
                // event sent just before.
                RegisterActivity.mPager.setCurrentItem(1);
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkNextButton();
            }
        };
        name.addTextChangedListener(watcher);
        surname.addTextChangedListener(watcher);
        mail.addTextChangedListener(watcher);
        password.addTextChangedListener(watcher);

        return v;
    }

    private void checkNextButton() {
        boolean validMail = ServiceLocator.getInstance().getUtils().isValidMail(mail.getText().toString());
        // The message appears only for non-empty text that isValidMail rejects, so an empty mail
        // field never shows it.
        if (mail.getText().length() > 0 && !validMail) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getString(R.string.reg_user_mail_invalid));
        } else {
            errorText.setVisibility(View.INVISIBLE);
            errorText.setText("");
        }
        // These are length checks only, so a single space counts as filled; the mail must also
        // pass isValidMail.
        if (name.getText().length() > 0 && surname.getText().length() > 0 && password.getText().length() > 0 && validMail) {
            next.setEnabled(true);
        } else {
            next.setEnabled(false);
        }
    }
}
