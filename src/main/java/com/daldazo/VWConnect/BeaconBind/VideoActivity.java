/*
 * Plays a bundled help video and manages the overlays around it: a play/replay panel, a continue
 * button, a description text and a sound toggle. Which video plays depends on the stored key type.
 * The video_ended flag is shared by the completion, touch, pause and replay handlers, and decides
 * whether a tap on the panel restarts playback from the beginning. The sound toggle changes the
 * music stream volume, and a settings observer keeps its icon in step with volume changes made
 * elsewhere. The AudioManager is fetched in onResume, so the sound handlers rely on onResume
 * having run before they fire.
 */
package com.daldazo.VWConnect.BeaconBind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

public class VideoActivity extends AppCompatActivity {
    VideoView helpvid;
    TextView ind;
    Button startButton;
    ImageView silentBtn;
    ImageView replay_panel;
    /**
     * Starts true so the first tap on the panel starts playback from zero; it is set true again on
     * completion, on touch-pause and in onPause, and false only when playback is started.
     */
    boolean video_ended = true;
    /**
     * Assigned only in onResume and never cleared; the sound click handler and the observer read
     * it.
     */
    AudioManager am;
    TextView t1;
    SettingsContentObserver mSCO;
    /**
     * Set on the first touch and reset 100 ms later, so a burst of touch events pauses the video
     * only once.
     */
    boolean bVideoIsBeingTouched = false;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        assert getSupportActionBar() != null;   //null check
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_centered_logo);

        t1 = (TextView) findViewById(R.id.t1);
        t1.setTypeface(VWConnect.getVWBold());

//To listen to sound changes
        mSCO = new SettingsContentObserver(new Handler());

        // With notifyForDescendants true on the whole system settings URI, any system setting
        // change, including volume, triggers onChange; the registration is undone in onDestroy.
        getApplicationContext().getContentResolver()
                .registerContentObserver(
                        Settings.System.CONTENT_URI, true,
                        mSCO);

        ind = (TextView) findViewById(R.id.videoDescription);
        ind.setTypeface(VWConnect.getVWNormal());

        silentBtn = (ImageView) findViewById(R.id.sound_button);
        silentBtn.bringToFront();
        silentBtn.setVisibility(VideoView.VISIBLE);
        silentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If music is muted, sets it to half the maximum (integer division, e.g. a maximum
                // of 15 gives 7) and shows the sound-on icon; otherwise mutes it. Flag 0 asks for
                // no system volume UI.
                if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    silentBtn.setImageDrawable(getResources().getDrawable(R.drawable.video_sound_on));
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
                } else {

                    silentBtn.setImageDrawable(getResources().getDrawable(R.drawable.video_sound_off));
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
            }
        });


        replay_panel = (ImageView) findViewById(R.id.replay_panel);
        // The panel first shows the play image; the replay click handler switches it to the replay
        // image for later stops.
        replay_panel.setImageDrawable(getResources().getDrawable(R.drawable.play_screen));
        replay_panel.bringToFront();


        startButton = (Button) findViewById(R.id.start_button);
        startButton.setTypeface(VWConnect.getVWNormal());
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An extra "from" equal to "videoagain" (any case) means the screen was reopened,
                // so it only finishes; otherwise it opens BindingActivity and finishes so Back
                // does not return here. The null check comes first so equalsIgnoreCase is never
                // called on null.
                if (getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equalsIgnoreCase("videoagain")) {
                    finish();
                } else
                {

                    Intent nextScreen = new Intent(VideoActivity.this, BindingActivity.class);
                    startActivity(nextScreen);

                finish();


                }
            }
        });

        helpvid = (VideoView) findViewById(R.id.helpvideo);

        // A key type of "reset" selects video_en_3; null or any other value selects video_en_2.
        if (ServiceLocator.getInstance().getUserDataManager(this).getKeyType() != null && ServiceLocator.getInstance().getUserDataManager(this).getKeyType().equals("reset")) {
            helpvid.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_en_3));
        } else {

            helpvid.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_en_2));

        }
        // Puts the screen into the ended state: continue button and replay image shown,
        // description and sound toggle hidden.
        helpvid.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                startButton.setVisibility(VideoView.VISIBLE);
                ind.setVisibility(VideoView.INVISIBLE);
                video_ended = true;
                replay_panel.setImageResource(R.drawable.replay_screen);
                replay_panel.setVisibility(VideoView.VISIBLE);
                silentBtn.setVisibility(VideoView.INVISIBLE);
            }
        });


        helpvid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!bVideoIsBeingTouched) { // To not get multiple touch events.
                    bVideoIsBeingTouched = true;

                    // Pausing marks the video as ended, so the next panel tap seeks to 0 and
                    // restarts instead of resuming.
                    if (helpvid.isPlaying()) {
                        helpvid.pause();
                        startButton.setVisibility(VideoView.VISIBLE);
                        ind.setVisibility(VideoView.INVISIBLE);
                        video_ended = true;
                        replay_panel.setVisibility(VideoView.VISIBLE);
                        silentBtn.setVisibility(VideoView.INVISIBLE);
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bVideoIsBeingTouched = false;
                        }
                    }, 100);
                }
                // Returning true consumes every touch, so the VideoView's own touch handling never
                // receives it.
                return true;
            }
        });

        replay_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When video_ended is false the tap only hides the overlays and leaves playback as
                // it is.
                if (video_ended) {
                    video_ended = false;
                    helpvid.seekTo(0);
                    helpvid.start();
                }
                replay_panel.setVisibility(VideoView.GONE);
                replay_panel.setImageDrawable(getResources().getDrawable(R.drawable.replay_screen));
                startButton.setVisibility(VideoView.INVISIBLE);
                ind.setVisibility(VideoView.VISIBLE);
                silentBtn.setVisibility(VideoView.VISIBLE);
            }
        });

    }


    @Override
    protected void onStart() {
        super.onStart();
        ((VWConnect)getApplication()).anyActivityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((VWConnect)getApplication()).anyActivityStopped();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((VWConnect)getApplication()).setCurrentActivity(this);
        // Fetching only on the first resume keeps the icon from being reset on later resumes; a
        // muted stream switches the initial icon to sound-off.
        if (am == null) {

            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < 1) {
                silentBtn.setImageDrawable(getResources().getDrawable(R.drawable.video_sound_off));
            }
        }

    }

    @Override
    protected void onPause() {
        clearReferences();
        // Pausing here also marks the video as ended, so after returning the panel restarts it
        // from the beginning.
        if (helpvid != null && helpvid.isPlaying()) {
            helpvid.pause();
            video_ended = true;
            startButton.setVisibility(VideoView.VISIBLE);
            ind.setVisibility(VideoView.INVISIBLE);
            replay_panel.setVisibility(VideoView.VISIBLE);
            silentBtn.setVisibility(VideoView.INVISIBLE);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        getApplicationContext().getContentResolver().unregisterContentObserver(mSCO);
        super.onDestroy();
    }

    private void clearReferences(){
        Activity currActivity = ((VWConnect)getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)){
            ((VWConnect)getApplication()).setCurrentActivity(null);
        }
    }

    /**
     * Built with a Handler created in onCreate on the main thread, so onChange runs there and may
     * update views.
     */
    public class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any volume above 0 shows the sound-on icon, 0 shows sound-off.
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                silentBtn.setImageDrawable(getResources().getDrawable(R.drawable.video_sound_on));
            } else
                silentBtn.setImageDrawable(getResources().getDrawable(R.drawable.video_sound_off));

        }
    }
}
