/*
 * Shows the help screen opened from login, offering password recovery or contact with support.
 * Each of the two buttons starts its own activity, and this screen stays underneath it.
 */
package com.daldazo.VWConnect.Login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldazo.VWConnect.BeaconBind.SupportAttentionActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

public class NeedHelpActivity extends AppCompatActivity {

    TextView t1;
    TextView desc;
    Button recover;
    Button support;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_help);

        // The theme must supply an action bar, since it is dereferenced on the next lines.
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_centered_logo_back_button);

        ImageView back = (ImageView) findViewById(R.id.backBtn);
        // Replaces the layout's back icon with a close icon; tapping it finishes this activity and
        // returns to the screen below.
        back.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        t1 = (TextView)findViewById(R.id.t1);
        desc = (TextView) findViewById(R.id.btDescription);
        recover = (Button) findViewById(R.id.recover_button);
        support = (Button) findViewById(R.id.supp_button);

        t1.setTypeface(VWConnect.getVWBold());
        recover.setTypeface(VWConnect.getVWNormal());
        support.setTypeface(VWConnect.getVWNormal());
        desc.setTypeface(VWConnect.getVWNormal());

        recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent rec = new Intent(NeedHelpActivity.this, RecoverPasswordActivity.class);
                // Launches RecoverPasswordActivity with the boolean extra fromLogin set to true.
                rec.putExtra("fromLogin", true);
                startActivity(rec);
            }
        });

        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens SupportAttentionActivity without extras.
                Intent rec = new Intent(NeedHelpActivity.this, SupportAttentionActivity.class);
                startActivity(rec);
            }
        });
    }
}
