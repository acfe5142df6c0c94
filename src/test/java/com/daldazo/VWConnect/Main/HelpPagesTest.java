/*
 * Walks MainActivity's help items with a stored user who is logged in, linked and has key type
 * "normal". click taps a view, idles the main looper so the fragment transaction completes, and
 * returns the fragment then in content_frame; title reads a text view from the action bar's custom
 * view. One test opens each tutorial page, checks its action-bar title and follows two tutorials'
 * continue buttons into their feature; the other visits FAQs, customer attention and terms, then
 * returns to the radar.
 */
package com.daldazo.VWConnect.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Geoparking.Tutorial.GeoparkingMainTutorialFragment;
import com.daldazo.VWConnect.Main.Fragments.FaqsFragment;
import com.daldazo.VWConnect.Main.Fragments.FindMobileFragment;
import com.daldazo.VWConnect.Main.Fragments.Radar.RadarFragment;
import com.daldazo.VWConnect.Main.Fragments.TermsAndConditionsFragment;
import com.daldazo.VWConnect.Main.Fragments.Tutorial.TutorialPageCameraFragment;
import com.daldazo.VWConnect.Main.Fragments.Tutorial.TutorialPageFindMobileFragment;
import com.daldazo.VWConnect.Main.Fragments.Tutorial.TutorialPageGeoFragment;
import com.daldazo.VWConnect.Main.Fragments.Tutorial.TutorialPageKeysFragment;
import com.daldazo.VWConnect.Main.Fragments.UserAttentionFragment;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    MainActivity main;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // Camera and storage permissions are granted before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The user state is written before MainActivity is built, so the activity reads it when it
        // is created.
        UserDataManager user = new UserDataManager(RuntimeEnvironment.getApplication());
        user.setLogged(true);
        user.setKeyType("normal");
        user.setLinked(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks a view of the main screen and returns the page that fills its content. */
    Fragment click(int id) {
        main.findViewById(id).performClick();
        // Without idling, the transaction is still pending and findFragmentById returns the
        // previous page.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    String title(int id) {
        // The title view id differs per tutorial, so each check passes the id of its own title
        // view.
        return ((TextView) main.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    @Test
    public void tutorialsShowTheirTitleAndOpenTheirFeature() {
        assertTrue(click(R.id.tutorial_keys_layout) instanceof TutorialPageKeysFragment);
        assertEquals(main.getString(R.string.actionbar_find_keys), title(R.id.actionBarKeys));
        assertTrue(click(R.id.tutorial_camera_layout) instanceof TutorialPageCameraFragment);
        assertEquals(main.getString(R.string.actionbar_find_camera), title(R.id.actionBarCamera));

        assertTrue(click(R.id.tutorial_mobile_layout) instanceof TutorialPageFindMobileFragment);
        assertEquals(main.getString(R.string.actionbar_find_mobile), title(R.id.actionBarMobile));
        // continue_button belongs to the page now shown: here it opens FindMobileFragment, on the
        // geo tutorial GeoparkingMainTutorialFragment.
        assertTrue(click(R.id.continue_button) instanceof FindMobileFragment);

        assertTrue(click(R.id.tutorial_geo_layout) instanceof TutorialPageGeoFragment);
        assertEquals(main.getString(R.string.actionbar_geo_help), title(R.id.actionBarGeo));
        assertTrue(click(R.id.continue_button) instanceof GeoparkingMainTutorialFragment);
    }

    @Test
    public void faqsCustomerAttentionTermsAndBackToTheRadar() {
        assertTrue(click(R.id.faqs_layout) instanceof FaqsFragment);
        assertTrue(click(R.id.att_cliente_layout) instanceof UserAttentionFragment);
        assertTrue(click(R.id.terms_use_layout) instanceof TermsAndConditionsFragment);
        // main_layout brings back RadarFragment after the other pages.
        assertTrue(click(R.id.main_layout) instanceof RadarFragment);
    }
}
