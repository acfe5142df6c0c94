/*
 * Success screen at the end of registration: it logs a REGISTRO OK step event as soon as it is
 * created, and its button moves on to BtGpsAdvertActivity.
 */
package com.daldazo.VWConnect.Register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldazo.VWConnect.Login.BtGpsAdvertActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

public class RegSuccessActivity extends AppCompatActivity {

    Button cont;
    TextView t1, msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_success);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_centered_logo);

        // Runs before the views are bound and on every onCreate, so a recreated activity logs the
        // success event again.
        ServiceLocator.getInstance().getProximityManager(this).registerKPIEvent("REGISTRATION_STEP", "", "", "REGISTRO OK");

        t1 = (TextView) findViewById(R.id.t1);
        t1.setTypeface(VWConnect.getVWBold());

        msg = (TextView) findViewById(R.id.btDescription);
        msg.setTypeface(VWConnect.getVWNormal());
        cont= (Button) findViewById(R.id.continue_button);
        cont.setTypeface(VWConnect.getVWNormal());

        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startpair = new Intent(RegSuccessActivity.this, BtGpsAdvertActivity.class);
                startActivity(startpair);
                // Finishing keeps this screen off the back stack, so Back from the next screen
                // does not show it again.
                finish();
            }
        });

    }
}
