/*
 * Screen with two buttons: one opens the system location settings and the other just closes the
 * screen. Both finish this activity, so leaving the settings screen does not return here. Starts
 * and stops are reported to the VWConnect application. While resumed, this activity is registered
 * there as the current one.
 */
package com.daldazo.VWConnect.Main.Fragments.Radar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

public class NeedGPSActivity extends AppCompatActivity {

    TextView t1, msg;
    Button activate, cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_gps);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_centered_logo);

        t1 = (TextView) findViewById(R.id.t1);
        t1.setTypeface(VWConnect.getVWBold());

        msg = (TextView) findViewById(R.id.btDescription);
        msg.setTypeface(VWConnect.getVWNormal());

        // Abre los ajustes de ubicación del sistema
        activate = (Button) findViewById(R.id.continue_button);
        activate.setTypeface(VWConnect.getVWNormal());
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Finishing right after opening the settings means back from the settings screen
                // returns to the activity below this one.
                startActivity(intent);
                finish();
            }
        });

        cancel = (Button) findViewById(R.id.cancel_button);
        cancel.setTypeface(VWConnect.getVWNormal());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel simply closes the screen without changing any location setting.
                finish();
            }
        });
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
     * Registers this activity as the application's current one only while resumed; onPause and
     * onDestroy undo it through clearReferences.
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
     * Unsets the application's current activity only when it is still this one, so an activity
     * resumed later keeps its own registration.
     */
    private void clearReferences(){
        Activity currActivity = ((VWConnect) getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((VWConnect) getApplication()).setCurrentActivity(null);
    }
}
