/*
 * Plays a calibration tutorial video in an ExoPlayer kept for the activity's lifetime. initData
 * builds the player, attaches it to the player view and prepares the media paused at the start.
 * onPause stops playback, onDestroy releases the player, and a configuration change reattaches the
 * same player to the rebuilt view. Either back control closes the screen.
 */
package com.e3d.e3dplayer.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.databinding.ActivityCalitionTutorialsBinding;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;

public class CalibrationTutorialsActivity extends BaseActivity<ActivityCalitionTutorialsBinding> implements View.OnClickListener {


    /**
     * Created in initData and shared by the lifecycle callbacks. The null checks guard calls made
     * before it is set.
     */
    private ExoPlayer player;

    @Override
    protected void initView() {

        binding.btBack.setOnClickListener(this);
        binding.ivBack.setOnClickListener(this);
    }

    @Override
    protected void onEventBus(EventModel event) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // create a player instance
        player =
                new ExoPlayer.Builder(this)
                        .build();
                binding.playerview.setPlayer(player);
                // create a media item.
                MediaItem mediaItem =
                        MediaItem.fromUri(System.getProperty("e3d.tutorialVideo", "https://cdn.example/release/video/calibrate_tutorials.mp4"));
                player.setMediaItem(mediaItem);
                // The player is prepared but not started, so it waits at position 0 until the user
                // presses play.
                player.setPlayWhenReady(false);
                player.seekTo(0);
                player.prepare();

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initViewBinding();
        initView();
        // The rebuilt binding holds a new player view, so the existing player must be attached to
        // it again.
        binding.playerview.setPlayer(player);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Both back controls share one exit path.
            case R.id.bt_back:
            case R.id.iv_back:
                finish();
                break;
        }
    }


    public void onPause(){
        super.onPause();
        if(player!=null){
            // Pauses without releasing, so the player and its position remain when the activity
            // resumes.
            player.setPlayWhenReady(false);
        }
    }

    public void onResume() {
        super.onResume();
    }

    protected void onDestroy(){
        super.onDestroy();
        if(player!=null) {
            // After release the player cannot be used again.
            player.release();
        }
    }
}
