/*
 * Follows the path from the Bluetooth/GPS advert through the keyfob model question to the help
 * video, and checks the video screen's controls. choose() drives that path: continue on the
 * advert, an answer on KeyfobModelActivity, the event that answer must send, and the VideoActivity
 * it opens. The yes answer stores key type "reset", plays video_en_3 and its start button opens
 * BindingActivity. The no answer stores "normal" and plays video_en_2. A video opened with
 * from=videoagain only closes on start.
 */
package com.daldazo.VWConnect.BeaconBind;

import static com.daldazo.VWConnect.AppTestSupport.follow;
import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static com.daldazo.VWConnect.AppTestSupport.sentEvent;
import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Login.BtGpsAdvertActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class KeyfobModelVideoTest {

    UserDataManager user;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        user = new UserDataManager(RuntimeEnvironment.getApplication());
        user.setLogged(true);
        user.setMail("ana@vw.es");
    }

    /** From the advert's continue, picks the model and returns the video screen it opens. */
    VideoActivity choose(int answer, String event) throws Exception {
        BtGpsAdvertActivity advert = Robolectric.buildActivity(BtGpsAdvertActivity.class).setup().get();
        advert.findViewById(R.id.continue_button).performClick();
        KeyfobModelActivity model = follow(advert, KeyfobModelActivity.class);
        model.findViewById(answer).performClick();
        waitFor(() -> sentEvent(event));
        return follow(model, VideoActivity.class);
    }

    static int visibility(VideoActivity video, int id) {
        return video.findViewById(id).getVisibility();
    }

    @Test
    public void resetKeyfobPlaysItsVideoAndStartOpensBinding() throws Exception {
        VideoActivity video = choose(R.id.yes_button, "BTN_KEY_RESET_PRESSED");
        assertEquals("reset", user.getKeyType());
        VideoView player = (VideoView) video.findViewById(R.id.helpvideo);
        ShadowVideoView shadow = shadowOf(player);
        // The player's URI ends in the raw resource id, so matching "/" plus the id tells which
        // video was loaded.
        assertTrue(shadow.getVideoURIString().endsWith("/" + R.raw.video_en_3));

        // Tapping the replay panel starts playback, removes the panel and hides start while
        // keeping its space (INVISIBLE, not GONE).
        video.findViewById(R.id.replay_panel).performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, visibility(video, R.id.replay_panel));
        assertEquals(View.INVISIBLE, visibility(video, R.id.start_button));

        long now = android.os.SystemClock.uptimeMillis();
        // A touch on the player, with down time and event time both set to now, pauses it and
        // shows both controls again.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(video, R.id.start_button));
        assertEquals(View.VISIBLE, visibility(video, R.id.replay_panel));

        video.findViewById(R.id.replay_panel).performClick();
        assertTrue(player.isPlaying());
        // Completion is raised by calling the listener the screen gave the player, through its
        // shadow. Afterwards both controls show again.
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, visibility(video, R.id.start_button));
        assertEquals(View.VISIBLE, visibility(video, R.id.replay_panel));

        AudioManager audio = (AudioManager) video.getSystemService(android.content.Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // From volume 0 the sound button sets half the maximum by integer division, so a maximum
        // of 15 would give 7. A second press mutes again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        video.findViewById(R.id.sound_button).performClick();
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        video.findViewById(R.id.sound_button).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        video.findViewById(R.id.start_button).performClick();
        // nextScreen gives the started screen's class name relative to the app package; start also
        // finishes the video.
        assertEquals(".BeaconBind.BindingActivity", nextScreen(video));
        assertTrue(video.isFinishing());
    }

    @Test
    public void normalKeyfobPlaysTheOtherVideoAndFromBindingStartJustCloses() throws Exception {
        VideoActivity video = choose(R.id.no_button, "BTN_KEY_NO_RESET_PRESSED");
        assertEquals("normal", user.getKeyType());
        assertTrue(shadowOf((VideoView) video.findViewById(R.id.helpvideo)).getVideoURIString().endsWith("/" + R.raw.video_en_2));

        // A video opened with from=videoagain is one reopened from the binding screen; there start
        // opens nothing.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("from", "videoagain");
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, again).setup();
        VideoActivity review = screen.get();
        review.findViewById(R.id.start_button).performClick();
        assertNull(nextScreen(review));
        assertTrue(review.isFinishing());
        // once closed it no longer follows the sound settings
        screen.pause().stop().destroy();
        // mSCO is the observer the screen registered on system settings; after destroy it must no
        // longer be among the resolver's observers.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI).contains(review.mSCO));
    }
}
