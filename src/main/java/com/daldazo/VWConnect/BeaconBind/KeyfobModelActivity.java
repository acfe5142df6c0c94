/*
 * Asks whether the user's key fob is the reset model before linking. Each answer stores a key
 * type, "reset" or "normal", logs a matching KPI event and opens VideoActivity. "reset" is the
 * same string BindingActivity compares its key type against to pick its instructions.
 */
package com.daldazo.VWConnect.BeaconBind;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.VWConnect;

public class KeyfobModelActivity extends AppCompatActivity {

    TextView t1;

    Button no, yes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyfob_model);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_centered_logo);

        t1 = (TextView) findViewById(R.id.t1);
        t1.setTypeface(VWConnect.getVWBold());

        // A single manager instance is created in onCreate and captured by both click handlers,
        // which is why it is final.
        final UserDataManager usrMngr = new UserDataManager(KeyfobModelActivity.this);

        yes = (Button)findViewById(R.id.yes_button);
        yes.setTypeface(VWConnect.getVWNormal());
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key type is stored before the KPI event, which reads the mail and password
                // from the same manager.
                usrMngr.setKeyType("reset");
                ServiceLocator.getInstance().getProximityManager(KeyfobModelActivity.this)
                        .registerKPIEvent("BTN_KEY_RESET_PRESSED",usrMngr.getMail(), usrMngr.getUserPassword(),"");
                Intent intent = new Intent(KeyfobModelActivity.this, VideoActivity.class);
                startActivity(intent);
            }
        });
        no = (Button)findViewById(R.id.no_button);
        no.setTypeface(VWConnect.getVWNormal());
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any answer other than "reset" leads BindingActivity to show the normal
                // instructions with the coloured sequence.
                usrMngr.setKeyType("normal");
                ServiceLocator.getInstance().getProximityManager(KeyfobModelActivity.this)
                        .registerKPIEvent("BTN_KEY_NO_RESET_PRESSED",usrMngr.getMail(), usrMngr.getUserPassword(),"");
                Intent intent = new Intent(KeyfobModelActivity.this, VideoActivity.class);
                startActivity(intent);
            }
        });

    }
}
