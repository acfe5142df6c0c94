/*
 * Supplies the five intro pages to the ViewPager from a list built once in the constructor, where
 * each list index equals its pager position. It also starts and stops the animations of the third
 * and fourth pages, and its casts depend on that fixed order.
 */
package com.daldazo.VWConnect.Intro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.daldazo.VWConnect.Intro.Fragments.IntroPage1Fragment;
import com.daldazo.VWConnect.Intro.Fragments.IntroPage2Fragment;
import com.daldazo.VWConnect.Intro.Fragments.IntroPage3Fragment;
import com.daldazo.VWConnect.Intro.Fragments.IntroPage4Fragment;
import com.daldazo.VWConnect.Intro.Fragments.IntroPageStart;

import java.util.ArrayList;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds the fragments by pager position, and instantiateItem replaces entries with the
     * instances the pager displays.
     */
    ArrayList<Fragment> _fragments = new ArrayList<Fragment>();

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
        _fragments.add(IntroPage1Fragment.newInstance());
        _fragments.add(IntroPage2Fragment.newInstance());
        _fragments.add(IntroPage3Fragment.newInstance());
        _fragments.add(IntroPage4Fragment.newInstance());
        _fragments.add(IntroPageStart.newInstance());

    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 4 return null.
        if (position >= 0 && position < _fragments.size())
            return _fragments.get(position);
        else
            return null;
    }


    // The pager may hand back the fragment it restored instead of the one from getItem: keep the one it shows
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        _fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        // This count must match the five fragments added in the constructor.
        return 5;
    }

    /**
     * Only indices 2 and 3 have animations. For example, page 3 starts the fourth page's camera
     * animation, and the loop then stops the mobile and llave animations of page 2.
     */
    public void startAnimationsForPage(int page){
        if (page == 2){
            ((IntroPage3Fragment)_fragments.get(2)).startMobileAnimation();
            ((IntroPage3Fragment)_fragments.get(2)).startLlaveAnimation();
        }
        if (page == 3)
            ((IntroPage4Fragment)_fragments.get(3)).startCamaraAnimation();

        for (int i = 0; i < getCount(); i++)
            if (i != page)
                stopAnimationsForPage(i);
    }

    /**
     * Pages other than 2 and 3 have nothing to stop, so calls for them do nothing.
     */
    public void stopAnimationsForPage(int page){
        if (page == 2){
            ((IntroPage3Fragment)_fragments.get(2)).stopMobileAnimation();
            ((IntroPage3Fragment)_fragments.get(2)).stopLlaveAnimation();
        }
        if (page == 3)
            ((IntroPage4Fragment)_fragments.get(3)).stopCamaraAnimation();
    }
}
