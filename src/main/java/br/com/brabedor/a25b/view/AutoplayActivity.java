/*
 * Plays scheduled media fullscreen. onCreate shows a black or configured-colour player view,
 * creates an ExoPlayer, binds the schedule file service and, when the configuration is online,
 * also binds the platform service. Binding is asynchronous, so the real wiring happens in the two
 * ServiceConnection callbacks. The schedule connection starts its service and hands it, with the
 * player, to PlaybackMediaController. Whichever of the two services connects second passes the
 * schedule's track list and blacklist to the platform service. The bound flags let onStart restart
 * services that are already connected, and onDestroy unbinds them and releases the player.
 */
package br.com.brabedor.a25b.view;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import br.com.brabedor.a25b.controller.DataBaseStorage;
import br.com.brabedor.a25b.controller.IPlatformService;
import br.com.brabedor.a25b.controller.IScheduleFileService;
import br.com.brabedor.a25b.controller.PlatformService;
import br.com.brabedor.a25b.controller.PlaybackMediaController;
import br.com.brabedor.a25b.controller.PlayerConfiguration;
import br.com.brabedor.a25b.controller.ScheduleFileService;
import br.com.brabedor.a25b.controller.TouchableVewController;
import br.com.brabedor.a25b.databinding.ActivityAutoplayBinding;

public class AutoplayActivity extends AppCompatActivity {

    public static final String TAG = AutoplayActivity.class.getSimpleName();
    private PlaybackMediaController pb;
    private PlayerView videoContentView;
    private View autoplayContainerView;
    private View mainContainer;
    private ExoPlayer player;
    private DataBaseStorage db;
    private PlayerConfiguration pc;
    private TouchableVewController tc;
    private IPlatformService IPlatformService;
    private IScheduleFileService scheduleFileService = null;
    private IPlatformService platformService = null;
    /**
     * These are set only once a connection callback has run, so onStart skips services that are
     * still connecting.
     */
    private boolean scbound;
    private boolean psbound;
    private ActivityAutoplayBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        binding = ActivityAutoplayBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        mainContainer = binding.videoContent;

        db = DataBaseStorage.getInstance(this);
        db.open();

        pc = PlayerConfiguration.getInstance(this);

        tc = new TouchableVewController(this,pc,mainContainer);

        // Touch controls start hidden during playback
        tc.hide();

        player = new ExoPlayer.Builder(this).build();

        videoContentView = binding.videoContent;

        autoplayContainerView  = binding.autoplayContainer;

        videoContentView.setBackgroundColor(Color.BLACK);
        autoplayContainerView.setBackgroundColor(Color.BLACK);

        // The black set just above stays unless the configuration asks for its own colour, which
        // then replaces it on both views.
        if(pc.isColoredVideoBackground()){
            videoContentView.setBackgroundColor(pc.getDefaultVideoBackgroundColor());
            autoplayContainerView.setBackgroundColor(pc.getDefaultVideoBackgroundColor());
        }

        // These flags dim the system bars and hide the status and navigation bars.
        // Immersive-sticky lets a swipe bring them back only briefly.
        videoContentView.setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE
                | SYSTEM_UI_FLAG_FULLSCREEN
                | SYSTEM_UI_FLAG_LAYOUT_STABLE
                | SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        videoContentView.setPlayer(player);

        Intent scIntents = new Intent(this, ScheduleFileService.class);

        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
        // arrives later on the main thread, after onCreate returns, so pb, created below, is
        // already set when the callback uses it.
        this.bindService(scIntents, scConnection, Context.BIND_AUTO_CREATE);

        pb = new PlaybackMediaController(db,this);

        if(pc.isOnline()) {

            Intent psIntents = new Intent(this, PlatformService.class);

            this.bindService(psIntents, psConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Each service that onCreate bound is unbound, whether or not it has connected yet.
        super.onDestroy();
        // Disconnect services and things
        unbindService(scConnection);
        scbound = false;

        if (pc.isOnline()) {
            unbindService(psConnection);
            psbound = false;
        }

        // The player is not used again after release, since the activity is being destroyed.
        player.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start the bindings have not connected yet, so these flags are false and
        // onServiceConnected starts the services instead. Later starts, such as returning from
        // another screen, restart them here.
        if (scbound) {
            scheduleFileService.start();
        }

        if (psbound) {
            platformService.start();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final ServiceConnection scConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is cast straight to the interface, so the service must return a binder
            // that implements IScheduleFileService.
            scheduleFileService = (IScheduleFileService) service;

            scheduleFileService.start();

            // pb receives the player and the running schedule service together, so playback setup
            // waits until this connection exists.
            pb.configurePlayer(player, scheduleFileService);

            // A platform service that connected first gets the lists now.
            if (platformService != null) {
                platformService.setPresentationEventList(scheduleFileService.getScheduledTrackFileList());
                platformService.setBlacklist(scheduleFileService.getBlackList());
            }

            scbound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes the platform connection skip the list handoff until the
            // schedule service reconnects.
            scheduleFileService = null;
            scbound = false;
        }

    };

    private final ServiceConnection psConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            platformService = (IPlatformService) service;
            platformService.start();

            // If the platform service connects first, the schedule connection hands the lists on.
            if (scheduleFileService != null) {
                platformService.setPresentationEventList(scheduleFileService.getScheduledTrackFileList());
                platformService.setBlacklist(scheduleFileService.getBlackList());
            }

            psbound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service is stopped while the reference is still set. It is then cleared so the
            // schedule connection no longer hands it lists.
            platformService.stop();
            platformService = null;

            psbound = false;
        }
    };

}
