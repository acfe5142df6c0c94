/*
 * Password-recovery screen. The recover button is enabled only while the mail field holds a valid
 * address. Tapping it shows a progress dialog, makes this activity the ProximityManager callback
 * and requests recovery for that mail. recoverPasswordCallback hides the dialog and shows either
 * the error or the response text. The lifecycle methods report starts and stops to the VWConnect
 * application and register this activity as current only while it is resumed.
 */
package com.daldazo.VWConnect.Login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ProximityManager;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

public class RecoverPasswordActivity extends AppCompatActivity implements ProximityManager.Callback {

    TextView t1;
    TextView desc;
    EditText mMail;
    Button recover;
    TextView mResult;
    ProgressDialog ringProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_centered_logo_back_button);

        ImageView back = (ImageView) findViewById(R.id.backBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        t1 = (TextView) findViewById(R.id.t1);
        desc = (TextView) findViewById(R.id.btDescription);
        mMail = (EditText) findViewById(R.id.mailEditText);
        recover = (Button) findViewById(R.id.recover_button);
        mResult = (TextView) findViewById(R.id.recoverResult);

        t1.setTypeface(VWConnect.getVWBold());
        desc.setTypeface(VWConnect.getVWNormal());
        mMail.setTypeface(VWConnect.getVWNormal());
        recover.setTypeface(VWConnect.getVWNormal());
        mResult.setTypeface(VWConnect.getVWNormal());

        // Starts disabled because the watcher below runs only after the first edit, so nothing
        // validates the field before then.
        recover.setEnabled(false);

        mMail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every edit by running isValidMail on the whole text, so the
                // button follows the current contents rather than the last change.
                recover.setEnabled(ServiceLocator.getInstance().getUtils().isValidMail(s.toString()));
            }
        });

        recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the previous result before the new request so an old message does not show
                // beside the dialog.
                mResult.setVisibility(View.INVISIBLE);
                showProgressDialog();
                // Callbacks are set before the request so the answer is delivered to this
                // activity. Both calls fetch the manager through ServiceLocator with this activity
                // as context.
                ServiceLocator.getInstance().getProximityManager(RecoverPasswordActivity.this).setCallbacks(RecoverPasswordActivity.this);
                ServiceLocator.getInstance().getProximityManager(RecoverPasswordActivity.this).proximityRecoverPassword(mMail.getText().toString());
            }
        });

        // Starts null so the first showProgressDialog call creates the dialog.
        ringProgressDialog = null;
    }

    private void showProgressDialog(){
        // The null check stops a second tap from opening a second dialog. The dialog can be
        // cancelled with back, but not by touching outside it.
        if (ringProgressDialog == null) {
            ringProgressDialog = ProgressDialog.show(this, getString(R.string.ws_dialog_title), getString(R.string.ws_dialog_msg), true);
            ringProgressDialog.setCanceledOnTouchOutside(false);
            ringProgressDialog.setCancelable(true);
        }
    }

    private void hideProgressDialog(){
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
            ringProgressDialog = null;
        }
    }

    @Override
    public void recoverPasswordCallback(String error, String response) {
        hideProgressDialog();
        mResult.setVisibility(View.VISIBLE);
        // A non-null error takes precedence; otherwise the server response text is shown as it is.
        if (error == null) {
            mResult.setText(response);
        } else {
            mResult.setText(error);
        }
    }

    @Override
    public void loginCallback(String error) {

    }

    @Override
    public void registerCallback(String error) {

    }

    @Override
    public void registerBeaconCallback(String error) {

    }

    @Override
    public void initSessionCallback(String error) {

    }

    @Override
    public void kpiCallback(String error, String response) {
        // KPI results are only logged; this screen shows nothing for them.
        if(error != null){
            Log.i("KPI", "ERROR: " + error);
        }else{
            Log.i("KPI", "RESPONSE: " + response);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((VWConnect)this.getApplication()).anyActivityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((VWConnect)this.getApplication()).anyActivityStopped();
    }

    /**
     * Registers this activity as the application's current one while resumed; clearReferences
     * undoes that on pause or destroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((VWConnect) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the application's reference only if it still points here, so an activity resumed in
     * the meantime keeps its registration.
     */
    private void clearReferences(){
        Activity currActivity = ((VWConnect) getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((VWConnect) getApplication()).setCurrentActivity(null);
    }
}
