/*
 * Shows the support-attention screen under a custom centered-logo action bar, and keeps the
 * application object's current-activity reference pointing at this screen only while it is in the
 * foreground: it is set in onResume and cleared in onPause and onDestroy.
 */
package com.daldazo.VWConnect.BeaconBind;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

public class SupportAttentionActivity extends ActionBarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_attention);
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_help_centered_logo);



    }


    @Override
    protected void onResume() {
        super.onResume();
        ((VWConnect)getApplication()).setCurrentActivity(this);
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
     * Clears the shared reference only when it still points at this instance, so another activity
     * that has already registered itself in its own onResume is left untouched.
     */
    private void clearReferences(){
        Activity currActivity = ((VWConnect)getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)){
            ((VWConnect)getApplication()).setCurrentActivity(null);
        }
    }
}
