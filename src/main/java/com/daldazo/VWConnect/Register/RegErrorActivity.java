/*
 * Failure screen at the end of registration: it shows an error message taken from the launching
 * Intent, logs that text as a registration step event, and its button sends the user to
 * LoginActivity.
 */
package com.daldazo.VWConnect.Register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldazo.VWConnect.Login.LoginActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

public class RegErrorActivity extends AppCompatActivity {

    Button cont;
    TextView t1, msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_error);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_centered_logo);

        t1 = (TextView) findViewById(R.id.t1);
        t1.setTypeface(VWConnect.getVWBold());

        msg = (TextView) findViewById(R.id.btDescription);
        msg.setTypeface(VWConnect.getVWNormal());

        cont= (Button) findViewById(R.id.continue_button);
        cont.setTypeface(VWConnect.getVWNormal());

        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startpair = new Intent(RegErrorActivity.this, LoginActivity.class);
                startActivity(startpair);
                // Finishing removes this screen from the back stack, so Back from the login screen
                // does not return to the error.
                finish();
            }
        });

        String error;

        // The mail flag wins, then a regError string, then UNKNOWN ERROR, which is also used when
        // the Intent carries no extras.
        if(getIntent()!=null&&getIntent().getExtras()!=null){
            if(getIntent().getBooleanExtra("mail", false)){
                msg.setText(getString(R.string.reg_error_message_mail));
                error=getString(R.string.reg_error_message_mail);
            }
            else if(getIntent().getExtras().getString("regError", null)!=null) {
                error=getIntent().getExtras().getString("regError",null);
                msg.setText(error);
            } else{
                error="UNKNOWN ERROR";
                msg.setText(error);
            }
        }else{
            error="UNKNOWN ERROR";
            msg.setText(error);
        }

        // Logs the same text shown on screen, appended to REGISTRO KO. It runs on every onCreate,
        // so a recreated activity logs the event again.
        ServiceLocator.getInstance().getProximityManager(this).registerKPIEvent("REGISTRATION_STEP", "", "", "REGISTRO KO - "+ error);

    }
}
