/*
 * A process-wide singleton that runs one AudioPlayer at a time for a SongItem. playSong picks a
 * local file or a stream URL, builds and prepares a fresh player, requests audio focus, and starts
 * a progress timer and MusicPlayerService. The timer polls position and duration on the UI thread,
 * writes progress into the song and posts progress events. Pause, resume, seek and isPlaying act
 * only when the given song's videoId matches the current one. cleanupPlayer and stopAudio release
 * the player and timer and clear the current song, while focus changes and a "player started"
 * notification from elsewhere adjust volume or pause and resume playback.
 */
package com.ixbelor.pro.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.ixbelor.pro.App;
import com.ixbelor.pro.components.AudioPlayer;
import com.ixbelor.pro.data.SongItem;
import com.ixbelor.pro.services.MusicPlayerService;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import team.androider.library.AppUtils;
import team.androider.library.NotificationCenter;

import timber.log.Timber;

public class MediaController implements AudioManager.OnAudioFocusChangeListener, NotificationCenter.Delegate {

    /**
     * Internal focus states kept in audioFocus, which starts at NO_FOCUS_NO_DUCK. setPlayerVolume
     * reads only whether it equals CAN_DUCK.
     */
    private final static int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private final static int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private final static int AUDIO_FOCUSED = 2;

    private SongItem playingSongObject;
    /**
     * Guards creating and cancelling progressTimer, so that start and stop calls from different
     * threads never leave two timers running.
     */
    private final Object progressTimerSync = new Object();
    private Timer progressTimer = null;
    private final Object sync = new Object();
    private AudioPlayer player;
    /**
     * Playback position in milliseconds, set by timer ticks and seeks, and reset to 0 by cleanup
     * and by each new song.
     */
    private long lastProgress = 0;
    /**
     * Read at the start of playSong to decide whether the previous song's progress is reset and
     * whether cleanup may notify, and cleared right after cleanup.
     */
    private boolean playMusicAgain = false;
    /**
     * Fraction of the duration to seek to once the duration is known; 0 means no seek is pending.
     * While it is non-zero, timer ticks skip their updates.
     */
    private float seekToProgressPending;
    /**
     * Set only when a transient focus loss paused playback, so that the next focus gain resumes
     * the song.
     */
    private boolean resumeAudioOnFocusGain;
    private int audioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    private boolean isPaused = false;
    private static final float VOLUME_DUCK = 0.2f;
    private static final float VOLUME_NORMAL = 1.0f;
    /**
     * 1 while focus is held and 0 otherwise; requestAudioFocus asks the AudioManager only when
     * this is 0.
     */
    private int hasAudioFocus;

    private AudioManager audioManager;


    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile MediaController Instance = null;

    /**
     * Double-checked locking: the volatile field is read once into a local, and the class lock is
     * taken only while no instance exists yet.
     */
    public static MediaController getInstance() {
        MediaController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MediaController();

                }
            }
        }
        return localInstance;
    }

    /**
     * Observer registration is posted to the UI thread, so it can happen after the constructor
     * returns. App.appContext must already be set, because the AudioManager is fetched from it
     * here.
     */
    public MediaController() {


        AppUtils.INSTANCE.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.INSTANCE.addObserver(MediaController.this, Events.INSTANCE.getPlayerDidStartPlaying());
            }
        });

        audioManager = (AudioManager) App.appContext.getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * Returns true when the same song is already loaded or a new player was started, and false for
     * a null song or when building or starting the player throws.
     */
    public boolean playSong(SongItem song) {

         if(song == null){
             return  false;
         }


        // Same song with a live player: nothing is rebuilt, and a paused song is resumed at its
        // current position.
        if (player != null && isSamePlayingSong(song)) {
            Timber.d("same");
            if (isPaused) {
                resumeAudio(song);
            }
            return true;
        }



        // next becomes the notify flag for cleanup. With no previous song it stays true, but
        // cleanup then has no song to report. With a previous song it is forced to false, so
        // switching tracks posts no reset and keeps audio focus.
        boolean next = !playMusicAgain;

        Timber.d("playerSongObject : %s", playingSongObject);

        SongItem previousSong = playingSongObject;
        if (playingSongObject != null) {
            if (!playMusicAgain) {
                playingSongObject.resetPlayingProgress();
            }
            next = false;
        }

        // Releases the old player and timer and clears playingSongObject. stopService is false so
        // the running service survives the switch.
        cleanupPlayer(next, false);
        playMusicAgain = false;

        // Drops any seek that was still pending for the previous song.
        seekToProgressPending = 0;

        File file = null;
        boolean isLocalFile = false;
        boolean isStream = false;


        // A stream is used when there is no path or the file at the path is missing. With neither a
        // file nor a URL, no source is prepared.
        if (song.getPath() == null && song.getMediaURL() != null) {
            isStream = true;
        } else if (song.getPath() != null) {
            file = new File(song.getPath());
            isLocalFile = file.exists();
            if (!isLocalFile) {
                file = null;
                isStream = song.getMediaURL() != null;
            }
        }


        Timber.d("audio player is being initialized...");
        try {

            // A new AudioPlayer is built for every song. Its delegate closes over this song and
            // reads the player field at call time.
            player = new AudioPlayer();
            player.setDelegate(new AudioPlayer.AudioPlayerDelegate() {
                @Override
                public boolean onSurfaceDestroyed(SurfaceTexture surfaceTexture) {
                    return false;
                }


                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }

                @Override
                public void onStateChanged(boolean playWhenReady, int playbackState) {
                    Timber.d("playerState: %d", playbackState);

                    if (playbackState == Player.STATE_ENDED || (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_BUFFERING) && playWhenReady && song.getAudioProgress() > 0.999f) {

                        // STATE_ENDED alone is enough here because && binds tighter than ||. Idle or
                        // buffering counts as finished only while playWhenReady is set and
                        // progress is above 0.999. Cleanup then posts the reset, gives up audio
                        // focus and stops the service.
                        cleanupPlayer(true, true);
                    } else if (seekToProgressPending != 0 && (playbackState == Player.STATE_READY || playbackState == Player.STATE_IDLE) && player.getDuration() != C.TIME_UNSET) {
                        // Example: duration 200000 ms with 0.25 pending gives seekTo 50000. The
                        // position is also stored in lastProgress and the pending value is
                        // cleared, so the seek runs once.
                        int seekTo = (int) (player.getDuration() * seekToProgressPending);
                        player.seekTo(seekTo);
                        lastProgress = seekTo;
                        seekToProgressPending = 0;
                    }
                }

                @Override
                public void onError(Exception error) {
                    Timber.e(error);
                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                }

                @Override
                public void onRenderedFirstFrame() {

                }
            });

            // FileLoaded is posted, on the UI thread, only when a source is prepared below.
            if (isLocalFile || isStream) {
                AppUtils.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.INSTANCE.post(Events.INSTANCE.getFileLoaded(), song);
                    }
                });
                if (isLocalFile) {
                    player.preParePlayer(Uri.fromFile(file));
                } else if (isStream) {
                    player.preParePlayer(Uri.parse(song.getMediaURL()));

                }
            }
            Timber.d("player.play()");
            Timber.d("url: %s", song.getMediaURL());
            player.setStreamType(AudioManager.STREAM_MUSIC);
            player.play();

        } catch (Exception e) {
            Timber.e(e);
            // previousSong was captured before cleanup cleared the field, so the event carries the
            // old id, or 0L when nothing was playing. The half-built player is then released and
            // the state is cleared.
            NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingStateChanged(), previousSong != null ? previousSong.getSongId() : 0L);
            if (player != null) {
                player.releasePlayer();
                player = null;
                isPaused = false;
                playingSongObject = null;

            }
            return false;
        }

        // Focus is requested before the volume is set so that the volume reflects the focus state
        // just obtained.
        requestAudioFocus();
        setPlayerVolume();
        isPaused = false;
        lastProgress = 0;
        playingSongObject = song;

        // The timer is bound to this song object and writes its progress fields on every tick.
        startProgressTimer(song);
        NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingDidStarted(), song);

        if (player != null) {
            try {
                // Restores saved progress. Example: duration still unknown and a 180 s song at 0.5
                // progress gives 180000 * 0.5 = 90000 ms.
                if (playingSongObject.getAudioProgress() != 0) {
                    long duration = player.getDuration();
                    // duration not known yet: fall back to the song's own duration in seconds
                    if (duration == C.TIME_UNSET) {
                        duration = playingSongObject.getDuration() * 1000L;
                    }
                    int seekTo = (int) (duration * playingSongObject.getAudioProgress());
                    player.seekTo(seekTo);
                }

            } catch (Exception e) {

                Timber.e(e);
                // If the restoring seek throws, the song starts from zero and listeners get a 0
                // progress event.
                playingSongObject.resetPlayingProgress();
                NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingProgressDidChanged(), playingSongObject.getSongId(), 0);
            }
        }

        // playingSongObject was just set to the non-null song, so the service is started here. Any
        // Throwable from startService is logged and does not fail the call.
        if (playingSongObject != null) {

            Intent intent = new Intent(App.appContext, MusicPlayerService.class);
            try {
                App.appContext.startService(intent);
            } catch (Throwable e) {

                Timber.e(e);
            }
        } else {
            Intent intent = new Intent(App.appContext, MusicPlayerService.class);
            App.appContext.stopService(intent);
        }

        return true;
    }

    /**
     * A no-op unless both a player and a song are present. Unlike cleanupPlayer with notify set,
     * it neither abandons focus nor posts events, and it leaves lastProgress and any pending seek
     * untouched.
     */
    public void stopAudio() {
        if (player == null || playingSongObject == null) {


            return;
        }
        try {
            if (player != null) {
                player.pause();
            }
        } catch (Exception e) {

            Timber.e(e);
        }

        try {
            if (player != null) {
                player.releasePlayer();
                player = null;
            }
        } catch (Exception e) {

            Timber.e(e);
        }

        stopProgressTimer();
        playingSongObject = null;
        isPaused = false;

        Intent intent = new Intent(App.appContext, MusicPlayerService.class);
        App.appContext.stopService(intent);
    }





    /**
     * Shorthand for the three-argument form with byError set to false.
     */
    public void cleanupPlayer(boolean notify, boolean stopService) {
        cleanupPlayer(notify, stopService, false);
    }

    /**
     * Releases the player and timer and resets state. With notify set and a current song, it posts
     * progress 0, abandons focus and posts a reset carrying stopService. stopService stops the
     * service even when no song was playing.
     */
    public void cleanupPlayer(boolean notify, boolean stopService, boolean byError) {
        Timber.d("cleanupPlayer");

        if (player != null) {
            try {
                player.releasePlayer();
            } catch (Exception e) {

                Timber.e(e);
            }
            player = null;
        }
        stopProgressTimer();
        lastProgress = 0;
        isPaused = false;

        if (playingSongObject != null) {
            if (notify) {
                NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingProgressDidChanged(), playingSongObject.getSongId(), 0.0f);
            }
            SongItem lastSong = playingSongObject;
            playingSongObject = null;
            if (notify) {

                // Clearing hasAudioFocus lets the next requestAudioFocus ask the AudioManager
                // again.
                audioManager.abandonAudioFocus(this);
                hasAudioFocus = 0;

                NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingDidReset(), lastSong.getSongId(), stopService);
            }


        }

        if (stopService) {
            Intent intent = new Intent(App.appContext, MusicPlayerService.class);
            App.appContext.stopService(intent);
        }
    }


    private void setPlayerVolume() {
        try {
            float volume;
            // Only CAN_DUCK lowers the volume to VOLUME_DUCK. A permanent loss also sets CAN_DUCK,
            // until a song starts or resumes and focus is requested again.
            volume = audioFocus != AUDIO_NO_FOCUS_CAN_DUCK ? VOLUME_NORMAL : VOLUME_DUCK;

            if (player != null) {
                player.setVolume(volume);
            }
        } catch (Exception e) {

            Timber.e(e);
        }
    }


    /**
     * If the request is denied, neither flag changes, so audioFocus keeps its earlier value.
     */
    private void requestAudioFocus() {
        if (hasAudioFocus == 0 && audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = 1;
            audioFocus = AUDIO_FOCUSED;
        }
    }

    /**
     * Cancels any earlier timer, then schedules ticks every 17 ms from time zero. Each tick only
     * posts a runnable, so all reads of player and song state happen on the UI thread.
     */
    private void startProgressTimer(final SongItem currentPlayingSong) {
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {

                    Timber.e(e);
                }
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (sync) {
                        AppUtils.INSTANCE.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Ticks that land after pause, cleanup or a switch to another
                                // player do nothing, because isPaused and player are read when the
                                // runnable runs.
                                if (currentPlayingSong != null && player != null && !isPaused) {
                                    try {
                                        long duration = player.getDuration();
                                        long position = player.getCurrentPosition();

                                        float progress;
                                        if (duration == C.TIME_UNSET || duration < 0 || position < 0) {
                                            progress = 0.0f;
                                        } else {
                                            progress = (float) position / (float) duration;

                                        }

                                        float bufferProgress = (float) player.getBufferedPosition() / (float) duration;

                                        // When the duration is unknown or the position is
                                        // negative, the song's fields are left untouched.
                                        if (duration == C.TIME_UNSET || position < 0) {
                                            return;
                                        }

                                        // While a seek is pending, the old position would
                                        // overwrite the target, so the tick is skipped.
                                        if (seekToProgressPending != 0) {
                                            return;
                                        } else {
                                            lastProgress = position;

                                        }
                                        // Example: position 30000 ms of 120000 ms gives progress
                                        // 0.25, 30 s elapsed and a 120 s duration.
                                        currentPlayingSong.setAudioPlayerDuration((int) (duration / 1000));
                                        currentPlayingSong.setAudioProgress(progress);
                                        currentPlayingSong.setAudioProgressSec((int) (lastProgress / 1000));
                                        currentPlayingSong.setBufferedProgress(bufferProgress);
                                        NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingProgressDidChanged(), currentPlayingSong.getSongId(), progress);
                                    } catch (Exception e) {

                                        Timber.e(e);
                                    }
                                }
                            }
                        });
                    }
                }
            }, 0, 17);
        }
    }

    /**
     * Safe to call repeatedly: it does nothing when no timer is running.
     */
    public void stopProgressTimer() {
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {

                    Timber.e(e);
                }
            }
        }
    }


    /**
     * The timer is stopped before pausing. If pause throws, isPaused is cleared and false is
     * returned, but the timer stays stopped.
     */
    public boolean pauseSong(SongItem song) {
        if (player == null || song == null || playingSongObject == null || !isSamePlayingSong(song)) {
            return false;
        }
        stopProgressTimer();
        try {
            if (player != null) {
                player.pause();

            }
            isPaused = true;
            NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingStateChanged(), playingSongObject.getSongId());
        } catch (Exception e) {

            Timber.e(e);
            isPaused = false;
            return false;
        }
        return true;
    }

    /**
     * Restarts the timer for the current song, then asks for focus again, since a loss may have
     * cleared hasAudioFocus while paused.
     */
    public boolean resumeAudio(SongItem song) {
        if (player == null || song == null || playingSongObject == null || !isSamePlayingSong(song)) {
            return false;
        }
        try {
            startProgressTimer(playingSongObject);
            if (player != null) {
                player.play();
            }
            requestAudioFocus();
            setPlayerVolume();

            isPaused = false;
            NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingStateChanged(), playingSongObject.getSongId());
        } catch (Exception e) {

            Timber.e(e);
            return false;
        }
        return true;
    }


    /**
     * progress is a fraction of the duration. Example: 240000 ms at 0.5 seeks to 120000. With the
     * duration unknown, the value is stored for the state callback, and the DidSeek event is still
     * posted.
     */
    public boolean seekToProgress(SongItem song, float progress) {
        if (player == null || song == null || playingSongObject == null || !isSamePlayingSong(song)) {
            return false;
        }
        try {
            if (player != null) {
                long duration = player.getDuration();
                // duration not known yet: seek once the player is ready
                if (duration == C.TIME_UNSET) {
                    seekToProgressPending = progress;
                } else {
                    int seekTo = (int) (duration * progress);
                    player.seekTo(seekTo);
                    lastProgress = seekTo;
                }
            }

        } catch (Exception e) {

            Timber.e(e);
            return false;
        }
        NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingDidSeek(), song.getSongId(), progress);
        return true;
    }


    /**
     * Songs match by videoId. equals is called on the playing song's id, so that id must not be
     * null.
     */
    private boolean isSamePlayingSong(SongItem song) {
        return playingSongObject != null && playingSongObject.getVideoId().equals(song.getVideoId());
    }

    public boolean isPlaying(SongItem song) {
        if (player == null || song == null || playingSongObject == null || !isSamePlayingSong(song)) {
            return false;
        }

        // Reports the player's own state once the song check passes.
        return player.isPlaying();
    }

    public boolean isPlaying() {
        return isPlaying(playingSongObject);
    }

    public boolean isSongPaused() {
        return isPaused;
    }

    public SongItem getPlayingSongObject() {
        return playingSongObject;
    }


    /**
     * Identity comparison, used to tell this controller's player apart from players posted by
     * others.
     */
    public boolean isCurrentPlayer(AudioPlayer track) {
        return player == track;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A permanent loss pauses playback without setting resumeAudioOnFocusGain, so a later gain
        // does not restart it.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (isPlaying(getPlayingSongObject()) && !isSongPaused()) {
                pauseSong(playingSongObject);
            }
            hasAudioFocus = 0;
            audioFocus = AUDIO_NO_FOCUS_CAN_DUCK;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AUDIO_FOCUSED;

            if (resumeAudioOnFocusGain) {
                resumeAudioOnFocusGain = false;
                if (getPlayingSongObject() != null && isSongPaused()) {
                    // For the same paused song, playSong finds a live player and calls
                    // resumeAudio, so playback continues where it stopped.
                    playSong(getPlayingSongObject());
                }
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = AUDIO_NO_FOCUS_CAN_DUCK;

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
            if (isPlaying(getPlayingSongObject()) && !isSongPaused()) {
                pauseSong(playingSongObject);
                resumeAudioOnFocusGain = true;
            }
        }
        // Runs after every focus change so ducking or normal volume takes effect at once.
        setPlayerVolume();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // args[0] must be the AudioPlayer that started. Any player other than the current one
        // pauses this controller's song, and pauseSong returns false when nothing is loaded.
        if (id == Events.INSTANCE.getPlayerDidStartPlaying()) {
            AudioPlayer audioPlayer = (AudioPlayer) args[0];
            if (!getInstance().isCurrentPlayer(audioPlayer)) {

                getInstance().pauseSong(getInstance().getPlayingSongObject());
            }
        }
    }
}
