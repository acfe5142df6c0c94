/*
 * Drives the intro screen under Robolectric. One test walks all five pager pages, checking that
 * the footer fragment's selected page follows the pager and that two background views react to
 * particular pages, then taps the start button. The other test rebuilds the activity as a
 * configuration change does and checks that the background and footer are not added twice. Each
 * test starts from AppTestSupport.reset().
 */
package com.daldazo.VWConnect.Intro;

import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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
        // setup() runs create, start and resume, so the pager, adapter and footer fragment exist
        // before any page is chosen.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(5, intro._sectionsPagerAdapter.getCount());
        View wave = intro.findViewById(R.id.keychain_animation);
        View halo = intro.findViewById(R.id.keychain_degradate);
        // page 3 starts animations that repeat forever: from here on the looper is not idled
        for (int page = 0; page < 5; page++) {
            intro._viewPager.setCurrentItem(page, false);
            // _selectedPage is private to the footer fragment, so it is read by reflection;
            // renaming that field breaks this test at run time, not at compile time.
            assertEquals(page, (int) ReflectionHelpers.getField(intro._footerFragment, "_selectedPage"));
            // Only page index 2 may leave an animation on the wave view, so the check fails both
            // for a missing animation there and for a leftover one on later pages; the "page N"
            // message names the failing page.
            assertEquals("page " + page, page == 2, wave.getAnimation() != null);
            assertEquals("page " + page, page == 3 ? View.VISIBLE : View.INVISIBLE, halo.getVisibility());
        }
        intro.findViewById(R.id.start_button).performClick();
        // nextScreen gives the short name of the activity the intro started, and isFinishing shows
        // the intro closed itself after starting it.
        assertEquals(".Main.MainActivity", nextScreen(intro));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aTurnedScreenKeepsOneBackgroundAndFooterThatFollowThePages() {
        // recreate() destroys and rebuilds the activity, so views the first instance added twice
        // would show up in the child counts below.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle(); // the first layout starts the bubbles
        assertEquals(1, ((ViewGroup) intro.findViewById(R.id.backgroundLayout)).getChildCount());
        assertEquals(1, ((ViewGroup) intro.findViewById(R.id.layout_footer)).getChildCount());
        // Five footer children, one per pager page.
        assertEquals(5, ((ViewGroup) intro.findViewById(R.id.footerLayout)).getChildCount());
        intro._viewPager.setCurrentItem(3, false);
        assertEquals(3, (int) ReflectionHelpers.getField(intro._footerFragment, "_selectedPage"));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.camera).getVisibility());
    }
}
