/*
 * Hosts a five-page swipeable intro in which a background fragment and a footer fragment sit
 * around a ViewPager fed by SectionsPagerAdapter. As the user drags, the page listener turns the
 * pager's position and offset into calls that move the footer's current page and start or stop
 * background and per-page animations. While resumed, the activity registers itself as the
 * VWConnect application's current activity, and it withdraws that registration when paused or
 * destroyed.
 */
package com.daldazo.VWConnect.Intro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.daldazo.VWConnect.Intro.Fragments.BackgroundFragment;
import com.daldazo.VWConnect.Intro.Fragments.FooterFragment;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

public class IntroActivity extends AppCompatActivity {

    BackgroundFragment _backgroundFragment;
    FooterFragment _footerFragment;
    SectionsPagerAdapter _sectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager _viewPager;
    ViewGroup _rootLayout;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        getSupportActionBar().hide();

        // On a fresh start the fragment is created and added. After recreation the fragment
        // manager has already restored it, so it is looked up by its container rather than added a
        // second time.
        if (savedInstanceState == null) {
            _backgroundFragment = BackgroundFragment.newInstance( this );
            getSupportFragmentManager().beginTransaction().add(R.id.backgroundLayout, _backgroundFragment).commit();
        } else {
            _backgroundFragment = (BackgroundFragment) getSupportFragmentManager().findFragmentById(R.id.backgroundLayout);
        }

        // Create the adapter that will return a fragment for each intro page.
        _sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        _rootLayout = (ViewGroup) findViewById(R.id.layout_root);
        _viewPager = (ViewPager) findViewById(R.id.pager);


        if (savedInstanceState == null) {
            // The footer receives the page count, which the adapter fixes at 5.
            _footerFragment = FooterFragment.newInstance(_sectionsPagerAdapter.getCount());
            getSupportFragmentManager().beginTransaction().add(R.id.layout_footer, _footerFragment).commit();
        } else {
            _footerFragment = (FooterFragment) getSupportFragmentManager().findFragmentById(R.id.layout_footer);
        }


        _viewPager.setAdapter(_sectionsPagerAdapter);
        _viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

    }

    public int getCurrentPageNum() { return _viewPager.getCurrentItem(); }
    /**
     * After instantiateItem has run, the adapter's entry for a position is the fragment the pager
     * actually shows.
     */
    public Fragment getCurrentPageFragment() { return _sectionsPagerAdapter.getItem(getCurrentPageNum()); }


    @Override
    protected void onStart() {
        super.onStart();
        ((VWConnect)this.getApplication()).anyActivityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((VWConnect) this.getApplication()).anyActivityStopped();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((VWConnect)this.getApplication()).setCurrentActivity( this );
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
     * The current activity is cleared only when it is this instance, so another activity that
     * registered in between stays in place.
     */
    private void clearReferences(){
        Activity currActivity = ((VWConnect)this.getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((VWConnect) this.getApplication()).setCurrentActivity(null);

    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
            // The footer switches page once the drag passes halfway: at position 1, an offset of
            // 0.3 reports page 1 and an offset of 0.7 reports page 2.
            if (positionOffset < 0.5)
                _footerFragment.pageChangedTo(position);
            else
                _footerFragment.pageChangedTo(position+1);

            // Bubbles run on page 0, during the swipe from page 0 to page 1, and while resting
            // exactly on page 1. Position 1 with any positive offset stops them, as does any later
            // position.
            if (position <= 1 && !( position == 1 && positionOffset > 0.f ) )
                _backgroundFragment.restartBubblesAnimation();
            else
                _backgroundFragment.stopBubblesAnimation();

            // Between pages 1 and 2, the key ring follows the offset as it moves from 0 toward 1.
            if (position == 1)
                _backgroundFragment.setKeyRingPosition(positionOffset);

            // The page-3 and page-4 background animations run only while the pager rests exactly
            // on index 2 or 3, and any drag stops them.
            if (position == 2 && positionOffset == 0.f)
                _backgroundFragment.startPage3Animation();
            else
                _backgroundFragment.stopPage3Animation();

            if (position == 3 && positionOffset == 0.f)
                _backgroundFragment.startPage4Animation();
            else
                _backgroundFragment.stopPage4Animation();

            // An offset of 0 means one page is fully in view, so the adapter starts that page's
            // animations and stops those of every other page.
            if (positionOffset == 0.f)
                _sectionsPagerAdapter.startAnimationsForPage(position);
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
