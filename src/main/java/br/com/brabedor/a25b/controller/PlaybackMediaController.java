/*
 * Turns the presentation events supplied by a schedule file service into an ExoPlayer playlist and
 * keeps it cycling. configurePlayer stores the player and service, registers this object as
 * listener and runs the first rebuild, so it must be called before run. Each rebuild queues only
 * events due now, with logo media queued only when nothing else is due, then prepares and plays.
 * Player callbacks set volume per item, record completed items and errors to the database, and
 * when the playlist ends, repost this Runnable on a main-looper handler to rebuild it.
 */
package br.com.brabedor.a25b.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import br.com.brabedor.a25b.model.LocalMedia;
import br.com.brabedor.a25b.model.PlaybackRegister;
import br.com.brabedor.a25b.model.PresentationEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaybackMediaController implements Runnable, Player.Listener {

    private static final String TAG = PlaybackMediaController.class.getSimpleName();

    private final ArrayList<PresentationEvent> playList = new ArrayList<>();
    private final Handler processHandler = new Handler(Looper.getMainLooper());
    private final boolean active = true;

    private ExoPlayer player;
    private final DataBaseStorage db;
    private final PlayerConfiguration pc;

    private IScheduleFileService scheduleFileService;
    private final Activity activity;
    /**
     * Start of the current item; reset on play, on READY and on each item transition, and used as
     * the start of every recorded playback.
     */
    private Date currentStartDatetime;

    public PlaybackMediaController(DataBaseStorage dataBaseStorage, Activity activity) {
        this.db =  dataBaseStorage;
        this.pc = PlayerConfiguration.getInstance(activity);
        this.activity = activity;
    }

    public void configurePlayer(ExoPlayer player, IScheduleFileService scheduleFileService) {
        this.scheduleFileService = scheduleFileService;
        this.player = player;
        this.player.setPlayWhenReady(true);
        this.player.setPauseAtEndOfMediaItems(false);
        this.player.addListener(this);
        this.run();
    }

    @Override
    public void run() {
        reload();
        play();
    }

    private void play() {
        Log.d(TAG, "Iniciando playback List");
        currentStartDatetime = new Date();
        player.prepare();
        player.play();
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        try {
            Player.Listener.super.onPlayerErrorChanged(error);
            MediaItem mi = player.getCurrentMediaItem();
            // Every queued item carries its PresentationEvent as tag, set in reload.
            PresentationEvent ppe = (PresentationEvent) mi.localConfiguration.tag;
            PlaybackRegister pr = new PlaybackRegister(ppe, ppe.getSequence(), currentStartDatetime);
            // error.toString() is evaluated before the call, so when the callback reports a
            // cleared error as null it throws, and the catch skips recording, blacklisting and
            // finishing.
            registerVideoPlayError(pr, error.toString());
            Log.e(TAG, String.format("ERROR: %s", error));
            // The failing media is blacklisted through the schedule service, then the hosting
            // activity is finished.
            scheduleFileService.addToBlackList(ppe.getLocalMedia());
            activity.finish();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        try {
            String status = "AVANÇANDO PLAYLIST";
            currentStartDatetime = new Date();
            PresentationEvent pe = (PresentationEvent) mediaItem.localConfiguration.tag;
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                status = "REINICIANDO PLAYLIST";
            }
            Log.d(TAG, String.format("STATUS: %s. Apresentando Arquivo: %s", status, pe.getLocalMedia().toString()));
            // Playlist-changed transitions come from setMediaItems in reload; only these set
            // volume here, as moves within the list reach changeVolume through
            // onPositionDiscontinuity.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                changeVolume(pe);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        try {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            MediaItem mi1 = oldPosition.mediaItem;
            MediaItem mi2 = newPosition.mediaItem;
            // Items without local configuration carry no tag and are skipped; a null media item on
            // either side throws and is only logged.
            if (mi1.localConfiguration != null && mi2.localConfiguration != null) {
                PresentationEvent pe1 = (PresentationEvent) mi1.localConfiguration.tag;
                PresentationEvent pe2 = (PresentationEvent) mi2.localConfiguration.tag;
                // The item being left is recorded from currentStartDatetime to now, before volume
                // is set for the item being entered.
                PlaybackRegister pr = new PlaybackRegister(pe1, pe1.getSequence(), currentStartDatetime);
                registerVideoPlayCompletation(pr);
                changeVolume(pe2);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("ERROR: %s", e));
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        if (playbackState == ExoPlayer.STATE_READY) {
            currentStartDatetime = new Date();
        }
        if (playbackState == ExoPlayer.STATE_ENDED) {
            Log.d(TAG, String.format("STATUS: %s. Reiniciando processo.", "PLAYLIST FINALIZADA"));
            if (player.getMediaItemCount() == 0) {
                // With nothing queued to show, the rebuild waits the configured reload interval, for
                // example 30 seconds = 30000 ms; otherwise it restarts almost at once.
                processHandler.postDelayed(this, pc.getReloadLocalFilesSeconds() * 1000);
            } else {
                processHandler.postDelayed(this, 100);
            }
        }
    }

    /**
     * True when no non-logo event in playList is due now; logo events never count.
     */
    public boolean isPlayListEmpty() {
        for (PresentationEvent pe : playList) {
            if (!pe.getLocalMedia().isLogoMedia() && isPresentationScheduledForNow(pe)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bounds are exclusive: with start 10:00 and finish 11:00, an event is due at 10:30 but not at
     * exactly 10:00 or 11:00. A missing bound is not checked, so an event with neither is always
     * due.
     */
    private boolean isPresentationScheduledForNow(PresentationEvent presentationEvent) {
        boolean approved = true;
        Date now = new Date();
        if (presentationEvent.getStart() == null && presentationEvent.getFinish() == null) {
            approved = true;
        }
        if (approved && presentationEvent.getStart() != null) {
            approved = now.after(presentationEvent.getStart());
        }
        if (approved && presentationEvent.getFinish() != null) {
            approved = now.before(presentationEvent.getFinish());
        }
        return approved;
    }

    /**
     * Non-logo events follow their own time window; a logo event is shown only when nothing else
     * is due, whatever its own window.
     */
    private boolean isReadyToShow(PresentationEvent presentationEvent) {
        if (!presentationEvent.getLocalMedia().isLogoMedia()) {
            return isPresentationScheduledForNow(presentationEvent);
        } else {
            return isPlayListEmpty();
        }
    }

    private void reload() {
        // playList is refilled before the loop, because isReadyToShow reads it through
        // isPlayListEmpty for logo events.
        playList.clear();
        playList.addAll(scheduleFileService.getPresentationEventList());
        List<MediaItem> newItems = new ArrayList<>();
        if (playList.size() > 0) {
            for (int i = 0; i < playList.size(); i++) {
                try {
                    PresentationEvent pe = playList.get(i);
                    if (isReadyToShow(pe)) {
                        LocalMedia media = pe.getLocalMedia();
                        if (pe.getLocalMedia().isVideo()) {
                            Uri videoUri = Uri.parse(String.format("%s/%s", media.getPath(), media.getName()));
                            MediaItem my_video = new MediaItem.Builder()
                                    .setTag(pe)
                                    .setUri(videoUri)
                                    .build();
                            newItems.add(my_video);
                        } else if (media.isImage()) {
                            Uri imageUri = Uri.parse(String.format("%s/%s", media.getPath(), media.getName()));
                            // Image display time comes from the duration in seconds, so 8 becomes
                            // 8000 ms; media that is neither video nor image is not queued.
                            long time = pe.getDuration() * 1000L;
                            MediaItem my_image = new MediaItem.Builder()
                                    .setTag(pe)
                                    .setUri(imageUri)
                                    .setImageDurationMs(time)
                                    .build();
                            newItems.add(my_image);
                        }
                    }
                } catch (Exception e) {
                    // A failing event is logged and skipped; the rest are still queued.
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        // Replaces the whole queue and resets the position to its first item.
        player.setMediaItems(newItems, true);
    }

    private void changeVolume(PresentationEvent pe) {
        if (pe.getLocalMedia().isVideo()){
            // Volume is a percentage scaled to the player's 0-to-1 range, so 80 becomes 0.8;
            // images play muted.
            player.setVolume((float) (0.01 * pe.getVolume()));
        }else{
            player.setVolume(0f);
        }
    }

    private void registerVideoPlayError(PlaybackRegister playbackRegister, String error) {
        // Logo media is never recorded, neither as an error nor as a completed playback; the
        // finish time is stamped when the record is made.
        if (!playbackRegister.getPresentationEvent().getLocalMedia().isLogoMedia()) {
            playbackRegister.setFinish(new Date());
            try {
                db.registerError(playbackRegister, pc.getDeviceConfiguration(),error);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void registerVideoPlayCompletation(PlaybackRegister playbackRegister) {
        if (!playbackRegister.getPresentationEvent().getLocalMedia().isLogoMedia()) {
            playbackRegister.setFinish(new Date());
            try {
                db.registerTicket(playbackRegister, pc.getDeviceConfiguration());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

}
