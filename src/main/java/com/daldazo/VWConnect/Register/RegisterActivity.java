/*
 * Runs registration as three pages in a ViewPager, whose adapter creates the user, car and final
 * fragments. The back arrow and back key step to the previous page and leave only from the first.
 * Of the ProximityManager.Callback methods only registerCallback acts: it hides the progress
 * dialog, then opens the success screen (marking the user logged in) or the error screen with the
 * message, clears the proximity callbacks and finishes. kpiCallback only logs; the rest do
 * nothing.
 */
package com.daldazo.VWConnect.Register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ProximityManager;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

public class RegisterActivity extends AppCompatActivity implements ProximityManager.Callback {

    // Páginas del registro: 0 datos del usuario, 1 datos del coche, 2 confirmación
    public static ViewPager mPager;
    /**
     * Adapter set once in onCreate.
     */
    RegisterPagerAdapter mPagerAdapter;
    /**
     * null means no dialog is showing; showProgressDialog and hideProgressDialog keep that rule.
     */
    ProgressDialog ringProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_centered_logo_back_button);

        ImageView back = (ImageView) findViewById(R.id.backBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow goes through onBackPressed, so it steps back a page just like the back
                // key.
                onBackPressed();
            }
        });

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new RegisterPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        ringProgressDialog = null;
    }

    @Override
    public void onBackPressed() {
        // Leaves the activity only from page 0; e.g. on page 2, back moves to page 1, then to page
        // 0, and only then closes.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    public void showProgressDialog(){
        // A second call while a dialog is showing does nothing, so dialogs never stack.
        if (ringProgressDialog == null) {
            ringProgressDialog = ProgressDialog.show(this, getString(R.string.ws_dialog_title), getString(R.string.ws_dialog_msg), true);
            ringProgressDialog.setCanceledOnTouchOutside(false);
            // Closing by the back key is allowed; touches outside the dialog are ignored.
            ringProgressDialog.setCancelable(true);
        }
    }

    private void hideProgressDialog(){
        // Safe to call when nothing is showing; the field is reset so the next show creates a new
        // dialog.
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
            ringProgressDialog = null;
        }
    }

    @Override
    public void registerCallback(String error) {
        // The dialog is hidden before checking the outcome, so it never stays up after the answer
        // arrives.
        hideProgressDialog();
        // A null error means the registration succeeded.
        if (error == null) {
            ServiceLocator.getInstance().getUserDataManager(RegisterActivity.this).setLogged(true);
            Intent intent = new Intent(RegisterActivity.this, RegSuccessActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(RegisterActivity.this, RegErrorActivity.class);
            // The error text travels to RegErrorActivity under the extra "regError".
            intent.putExtra("regError", error);
            startActivity(intent);
        }
        // Callbacks are cleared before finishing, so the proximity manager no longer calls back
        // into this finished activity.
        ServiceLocator.getInstance().getProximityManager(this).setCallbacks(null);
        finish();
    }

    @Override
    public void loginCallback(String error) {

    }

    @Override
    public void registerBeaconCallback(String error) {

    }

    @Override
    public void initSessionCallback(String error) {

    }

    @Override
    public void recoverPasswordCallback(String error, String response) {

    }

    @Override
    public void kpiCallback(String error, String response) {
        // KPI answers are only logged, the error when present and the response otherwise.
        if(error != null){
            Log.i("KPI", "ERROR: " + error);
        }else{
            Log.i("KPI", "RESPONSE: " + response);
        }
    }

    @Override
    protected void onStart() {
        // Paired with onStop, which reports the matching anyActivityStopped.
        super.onStart();
        ((VWConnect)this.getApplication()).anyActivityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((VWConnect)this.getApplication()).anyActivityStopped();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((VWConnect) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // The reference is cleared before super.onPause, so the application never points at a
        // paused screen.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the application's current activity only if it is still this one, so a newer activity
     * registered in its own onResume is not erased.
     */
    private void clearReferences(){
        Activity currActivity = ((VWConnect) getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((VWConnect) getApplication()).setCurrentActivity(null);
    }

    /**
     * FragmentPagerAdapter calls getItem only when it has no fragment for that position yet, so
     * each page is built once per fragment manager.
     */
    private class RegisterPagerAdapter extends FragmentPagerAdapter {

        public RegisterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the user page, 1 the car page, and any other position the final page;
            // getCount limits positions to 0..2.
            if (position == 0)
                return new RegUserFragment();
            else if (position == 1)
                return new RegCarFragment();
            else
                return new RegLastFragment();
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
