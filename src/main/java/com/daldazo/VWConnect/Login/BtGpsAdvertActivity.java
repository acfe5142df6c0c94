/*
 * Shows the notice asking the user to turn on Bluetooth and GPS, with both words in bold in the
 * description. Creating the screen clears stored beacon data, and the continue button opens
 * KeyfobModelActivity. The lifecycle callbacks report starts and stops to the VWConnect
 * application and keep it pointing at this activity while it is resumed.
 */
package com.daldazo.VWConnect.Login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldazo.VWConnect.BeaconBind.KeyfobModelActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.VWConnect;

public class BtGpsAdvertActivity extends AppCompatActivity {

    TextView t1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_gps_advert);

        // The theme must supply an action bar, since it is dereferenced right after to show the
        // centred logo layout.
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_centered_logo);

        UserDataManager usrMngr = new UserDataManager(BtGpsAdvertActivity.this);
        // Stored beacon info is reset every time this screen is created.
        usrMngr.resetBeaconInfo();

        Button continueButton = (Button) findViewById(R.id.continue_button);

        continueButton.setTypeface(VWConnect.getVWNormal());

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BtGpsAdvertActivity.this, KeyfobModelActivity.class);
                startActivity(intent);
            }
        });

        TextView btDescription = (TextView) findViewById(R.id.btDescription);
        t1 = (TextView) findViewById(R.id.t1);

        t1.setTypeface(VWConnect.getVWBold());
        btDescription.setTypeface(VWConnect.getVWNormal());
        final SpannableString tBold = new SpannableString(btDescription.getText());
        // Only the first occurrence of each word is bolded. 9 and 3 are the lengths of "Bluetooth"
        // and "GPS", so a match at index 12 gives the span 12..21. The text must contain both
        // words, because indexOf returns -1 otherwise and setSpan rejects that range.
        tBold.setSpan(new StyleSpan(Typeface.BOLD), btDescription.getText().toString().indexOf("Bluetooth"), btDescription.getText().toString().indexOf("Bluetooth") + 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tBold.setSpan(new StyleSpan(Typeface.BOLD), btDescription.getText().toString().indexOf("GPS"), btDescription.getText().toString().indexOf("GPS") + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        btDescription.setText(tBold);
    }

    /**
     * Left empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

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
        // Cleared before super.onPause, so the application stops referring to this activity as
        // soon as it leaves the foreground.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences(){
        // Clears the shared reference only when it still points here, so an activity resumed in
        // the meantime keeps its registration.
        Activity currActivity = ((VWConnect) getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((VWConnect) getApplication()).setCurrentActivity(null);
    }
}
