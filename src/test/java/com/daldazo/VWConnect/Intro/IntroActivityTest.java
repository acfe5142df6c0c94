package com.daldazo.VWConnect.Intro;

import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void fivePagesMoveTheFooterAndBackgroundAndTheLastOpensTheApp() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(5, intro._sectionsPagerAdapter.getCount());
        View wave = intro.findViewById(R.id.keychain_animation);
        View halo = intro.findViewById(R.id.keychain_degradate);
        // page 3 starts animations that repeat forever: from here on the looper is not idled
        for (int page = 0; page < 5; page++) {
            intro._viewPager.setCurrentItem(page, false);
            assertEquals(page, (int) ReflectionHelpers.getField(intro._footerFragment, "_selectedPage"));
            assertEquals("page " + page, page == 2, wave.getAnimation() != null);
            assertEquals("page " + page, page == 3 ? View.VISIBLE : View.INVISIBLE, halo.getVisibility());
        }
        intro.findViewById(R.id.start_button).performClick();
        assertEquals(".Main.MainActivity", nextScreen(intro));
        assertTrue(intro.isFinishing());
    }
}
