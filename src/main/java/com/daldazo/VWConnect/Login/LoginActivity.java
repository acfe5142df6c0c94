/*
 * Runs the login screen, where the login button is enabled only while the mail passes the
 * utility's mail check and the password is non-empty. tryLogin shows a progress dialog, registers
 * this activity as the ProximityManager's callback target and starts the proximity login. A
 * successful loginCallback asks for key data. A successful initSessionCallback marks the user
 * logged in and opens MainActivity when the account is linked, or BtGpsAdvertActivity otherwise.
 * Any error hides the dialog, shows the message and records a USER_LOGIN_ERROR KPI event, whose
 * result kpiCallback only logs.
 */
package com.daldazo.VWConnect.Login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Register.RegisterActivity;
import com.daldazo.VWConnect.Services.ProximityManager;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.VWConnect;

public class LoginActivity extends AppCompatActivity implements ProximityManager.Callback {

    EditText mMail;
    EditText mPassword;
    Button mNotRegisteredButton;
    ProgressDialog ringProgressDialog;
    Button needHelpBtn;
    TextView mErrorText;
    TextView instr;
    String userPassword;
    String userMail;
    /**
     * Created in onCreate and used to set the logged flag once the session starts.
     */
    UserDataManager usrMngr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.getSupportActionBar().hide();
        usrMngr = new UserDataManager(LoginActivity.this);

        final Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setTypeface(VWConnect.getVWNormal());
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error from a previous attempt before retrying.
                mErrorText.setVisibility(View.INVISIBLE);
                tryLogin();
            }
        });

        // Starts disabled; the two text watchers below enable it once both fields are valid.
        loginButton.setEnabled(false);

        mMail = (EditText) findViewById(R.id.mailEditText);
        mPassword = (EditText) findViewById(R.id.pwdEditText);
        mErrorText = (TextView) findViewById(R.id.errorText);
        instr = (TextView) findViewById(R.id.instrLogin);

        mMail.setTypeface(VWConnect.getVWNormal());
        mPassword.setTypeface(VWConnect.getVWNormal());
        mErrorText.setTypeface(VWConnect.getVWNormal());
        instr.setTypeface(VWConnect.getVWNormal());


        // Reads the device's ANDROID_ID and only logs it under the tag ID.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("ID", "UNIQUE ID: " + android_id);

        mMail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A valid mail alone is not enough: the button is enabled only if the password
                // already has text, and an invalid mail always disables it.
                if(ServiceLocator.getInstance().getUtils().isValidMail(s.toString())) {
                    if (mPassword.getText().toString().length() > 0) {
                        loginButton.setEnabled(true);
                    }
                }else{
                    loginButton.setEnabled(false);
                }
            }
        });

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the button on every keystroke; afterTextChanged runs right after and
                // sets the final state from both fields.
                loginButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

                if(s.length() > 0 && ServiceLocator.getInstance().getUtils().isValidMail(mMail.getText().toString())) {
                    loginButton.setEnabled(true);
                }else{
                    loginButton.setEnabled(false);
                }
            }
        });

        mNotRegisteredButton = (Button) findViewById(R.id.notRegisteredButton);
        mNotRegisteredButton.setTypeface(VWConnect.getVWNormal());
        mNotRegisteredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        needHelpBtn = (Button) findViewById(R.id.needHelpButton);
        needHelpBtn.setTypeface(VWConnect.getVWNormal());
        needHelpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent hlp = new Intent(LoginActivity.this, NeedHelpActivity.class);
                startActivity(hlp);
            }
        });
        // No dialog exists yet, so the first showProgressDialog call creates one.
        ringProgressDialog = null;
    }

    private void showProgressDialog(){
        // The null check keeps a second call from opening another dialog on top of the first.
        if (ringProgressDialog == null) {
            ringProgressDialog = ProgressDialog.show(this, getString(R.string.ws_dialog_title), getString(R.string.ws_dialog_msg), true);
            ringProgressDialog.setCanceledOnTouchOutside(false);
            // The user can cancel with back but not by touching outside the dialog.
            ringProgressDialog.setCancelable(true);
        }
    }

    private void hideProgressDialog(){
        if (ringProgressDialog != null) {
        ringProgressDialog.dismiss();
        // Reset to null so the next showProgressDialog builds a fresh dialog.
        ringProgressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the fade animation to the transition that finishing this activity starts.
        overridePendingTransition(R.anim.login_animation_fade_in, R.anim.login_animation_fade_out);
    }

    public void tryLogin() {

        showProgressDialog();
        // Mail and password are kept in fields so the callbacks can send them with KPI events.
        userMail = mMail.getText().toString();
        userPassword = mPassword.getText().toString();
        // Callbacks are set before the login starts, so its results reach this activity's
        // loginCallback and initSessionCallback.
        ServiceLocator.getInstance().getProximityManager(LoginActivity.this).setCallbacks(this);
        ServiceLocator.getInstance().getProximityManager(LoginActivity.this).proximityLogin(userMail, userPassword);
    }

    /**
     * Left empty: this screen acts only on login, session and KPI results.
     */
    @Override
    public void registerCallback(String error) {
    }

    @Override
    public void loginCallback(String error) {

        // Success does not leave the screen yet; it requests key data, and in this class
        // navigation happens only in initSessionCallback.
        if(error == null) {
            hideProgressDialog();
            ServiceLocator.getInstance().getProximityManager(LoginActivity.this).getKeyData();
        } else {
            hideProgressDialog();
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setText(error);
            // Records the failure as USER_LOGIN_ERROR with the entered mail and password.
            ServiceLocator.getInstance().getProximityManager(LoginActivity.this).registerKPIEvent("USER_LOGIN_ERROR", userMail, userPassword, "");
        }
    }

    @Override
    public void initSessionCallback(String error) {

        if(error == null) {
            hideProgressDialog();
            usrMngr.setLogged(true);
            ServiceLocator.getInstance().getProximityManager(LoginActivity.this).registerKPIEvent("USER_LOGIN_OK", userMail, userPassword, "");
            // The linked flag picks the next screen: linked users go straight to MainActivity,
            // others to the Bluetooth/GPS notice.
            if(ServiceLocator.getInstance().getUserDataManager(LoginActivity.this).getLinked()) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
            }else{
                Intent intent = new Intent(LoginActivity.this, BtGpsAdvertActivity.class);
                startActivity(intent);
            }
        } else {
            hideProgressDialog();
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setText(error);
            ServiceLocator.getInstance().getProximityManager(LoginActivity.this).registerKPIEvent("USER_LOGIN_ERROR", userMail, userPassword, "");
        }
    }

    @Override
    public void registerBeaconCallback(String error) {

    }

    @Override
    public void recoverPasswordCallback(String error, String response) {

    }

    /**
     * Reports each start and stop to the VWConnect application, the same way BtGpsAdvertActivity
     * does.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ((VWConnect)this.getApplication()).anyActivityStarted();  // Call your Application class
    }

    @Override
    protected void onStop() {
        super.onStop();

        ((VWConnect)this.getApplication()).anyActivityStopped();  // Call your Application class
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((VWConnect) getApplication()).setCurrentActivity(this);

    }

    @Override
    protected void onPause() {
        // Clears the application's current-activity reference before pausing, but only if it still
        // points here.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences(){
        Activity currActivity = ((VWConnect) getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((VWConnect) getApplication()).setCurrentActivity(null);
    }

    @Override
    public void kpiCallback(String error, String response) {
        // KPI results are only logged; neither an error nor a response changes the screen.
        if(error != null){
            Log.i("KPI", "ERROR: " + error);
        }else{
            Log.i("KPI", "RESPONSE: " + response);
        }
    }
}
