/*
 * Keeps playback controls for the current song outside the app: a notification with previous,
 * play/pause, next and close buttons, plus a MediaSession on API 21 and up, or a
 * RemoteControlClient for lock-screen controls below 21. The service reads the song and its state
 * from the MediaController singleton, not from its intents. Both onStartCommand and the
 * song-state-changed event from NotificationCenter lead to createNotification, which rebuilds the
 * notification and the session or client state. Notification buttons send broadcasts to
 * PlayerReceiver carrying the NOTIFY_ action strings. On API 21 and up the service is foreground
 * only while a song plays; when paused it leaves the foreground but keeps the notification.
 */
package com.ixbelor.pro.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixbelor.pro.App;
import com.ixbelor.pro.R;
import com.ixbelor.pro.components.NotificationManager;
import com.ixbelor.pro.data.SongItem;
import com.ixbelor.pro.receivers.PlayerReceiver;
import com.ixbelor.pro.ui.activities.MainActivity;
import com.ixbelor.pro.utils.Events;
import com.ixbelor.pro.utils.MediaController;

import team.androider.library.AppUtils;
import team.androider.library.NotificationCenter;

import timber.log.Timber;

/**
 *
 * func
 *        Allows Players to Perform Background Operation
 * used/reference
 *          NotificationCenter Delegate from team.androider.library.NotificationCenter
 *
 */


public class MusicPlayerService extends Service implements NotificationCenter.Delegate{

    /**
     * Created only when supportLockScreenControls is true, so it stays null on API 21 and up;
     * being non-null is what makes onDestroy unregister it and createNotification update it.
     */
    private RemoteControlClient remoteControlClient;
    private AudioManager audioManager;
    /**
     * Id of the song whose metadata was last written to remoteControlClient; it starts at 0, so
     * the first song with a non-zero id triggers a full metadata write.
     */
    private long notificationSongID;
    /**
     * Action strings that the notification's PendingIntents carry to PlayerReceiver.
     */
    public static final String NOTIFY_PREVIOUS="com.ixbelor.pro.previous";
    public static final String NOTIFY_CLOSE="com.ixbelor.pro.close";
    public static final String NOTIFY_PAUSE="com.ixbelor.pro.pause";
    public static final String NOTIFY_PLAY="com.ixbelor.pro.play";
    public static final String NOTIFY_NEXT="com.ixbelor.pro.next";
    public static final String NOTIFY_SEEK="com.ixbelor.pro.seek";
    /**
     * Reused builder: each createNotification call overwrites state, position and actions, then
     * publishes a fresh PlaybackState built from it.
     */
    private PlaybackState.Builder playbackState;
    private MediaSession mediaSession;
    /**
     * Fixed once at class load: true below API 21, where controls go through RemoteControlClient
     * instead of MediaSession.
     */
    private static boolean supportLockScreenControls = Build.VERSION.SDK_INT < 21;
    /**
     * The same id is used for startForeground and for NotificationManager.notify, so each new
     * notification replaces the previous one instead of stacking.
     */
    private static final int ID_NOTIFICATION = 5;

    @Override
    public void onCreate() {
        Timber.d("onCreate");
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        //settings playing notifications from NotificationCenter Class
        NotificationCenter.INSTANCE.addObserver(this, Events.INSTANCE.getSongPlayingDidSeek());
        // onDestroy removes both observers with the same event ids.
        NotificationCenter.INSTANCE.addObserver(this, Events.INSTANCE.getSongPlayingStateChanged());

        if (Build.VERSION.SDK_INT >= 21) {
            // The session and playbackState builder exist only on API 21 and up;
            // createNotification uses them only inside its own API 21 branch.
            mediaSession = new MediaSession(this, "audioPlayer");
            playbackState = new PlaybackState.Builder();
            // Play and pause requests from the session go straight to MediaController for whatever
            // song it currently holds.
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    MediaController.getInstance().playSong(MediaController.getInstance().getPlayingSongObject());
                }

                @Override
                public void onPause() {
                    MediaController.getInstance().pauseSong(MediaController.getInstance().getPlayingSongObject());
                }

                @Override
                public void onStop() {

                }

                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);

                }
            });
            // Activated once here and kept active until onDestroy releases it.
            mediaSession.setActive(true);

        }
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents and
        // NotificationCenter events.
        return null;
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        NotificationCenter.INSTANCE.removeObserver(this, Events.INSTANCE.getSongPlayingDidSeek());
        NotificationCenter.INSTANCE.removeObserver(this, Events.INSTANCE.getSongPlayingStateChanged());
        // mediaSession is null below API 21, hence the check.
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (remoteControlClient != null) {
            // Undoes both registrations made in onStartCommand; the ComponentName is rebuilt from
            // the same receiver class so it matches the registered one.
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getApplicationContext(), PlayerReceiver.class.getName()));
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        Timber.d("hi");
        try {
            // An action of the package name plus .STOP_PLAYER tears the player down and asks not
            // to be restarted; a null intent, as on a sticky restart, falls through to the normal
            // path.
            if (intent != null && (getPackageName() + ".STOP_PLAYER").equals(intent.getAction())) {

                MediaController.getInstance().cleanupPlayer(true, true);
                return START_NOT_STICKY;
            }

            SongItem songItem=MediaController.getInstance().getPlayingSongObject();
            // With no current song there is nothing to show, so the service stops itself on the UI
            // thread, though START_STICKY is still returned.
            if (songItem == null) {
                AppUtils.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                });
                return START_STICKY;
            }
            // Below API 21 only: the media button receiver and RemoteControlClient are registered
            // once and reused, because remoteControlClient stays non-null until the service is
            // destroyed.
            if (supportLockScreenControls) {
                ComponentName remoteComponentName = new ComponentName(getApplicationContext(), PlayerReceiver.class.getName());
                try {
                    if (remoteControlClient == null) {
                        audioManager.registerMediaButtonEventReceiver(remoteComponentName);
                        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        mediaButtonIntent.setComponent(remoteComponentName);
                        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                        remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                        audioManager.registerRemoteControlClient(remoteControlClient);
                    }
                    // Transport flags are reapplied on every start command, including when the
                    // client already existed.
                    remoteControlClient.setTransportControlFlags(
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                                    RemoteControlClient.FLAG_KEY_MEDIA_STOP);


                } catch (Exception e) {
                    // A failure in the lock-screen setup is only logged, and the notification is
                    // still created below.
                    Timber.e(e);
                }
            }
            createNotification(songItem);
        } catch (Exception e) {
            // Any exception from the whole start path, createNotification included, is only
            // logged; the method still returns START_STICKY.
            Timber.e(e);


        }

        return START_STICKY;

    }

    /**
     * songItem supplies title, artist, duration and thumbnail, but progress, paused state and song
     * id are read again from MediaController, so both are expected to refer to the same current
     * song.
     */
    private void createNotification(SongItem songItem ) {

        String name = songItem.getTitle();
        String author = songItem.getArtistName();

        Intent intent = new Intent(App.appContext, MainActivity.class);
        intent.setAction("com.best.mp3downloaderkotlin.openPlayer");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification body launches MainActivity with this custom action.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.appContext, 0, intent, 0);

        // getDuration is treated as seconds: a 200 s song becomes 200000 ms for the session
        // metadata.
        long trackDuration = songItem.getDuration() * 1000;
        if (Build.VERSION.SDK_INT >= 21) {

            boolean isPlaying = !MediaController.getInstance().isSongPaused();
            Timber.d("isPlaying: %b", isPlaying);
            PendingIntent pendingPrevious;
            PendingIntent pendingStop;
            PendingIntent pendingPause;
            PendingIntent pendingSeek;
            PendingIntent pendingNext;

            // All five broadcasts share request code 0 but differ in action, so they stay separate
            // PendingIntents; FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
            pendingStop = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_CLOSE).setComponent(new ComponentName(this, PlayerReceiver.class)), PendingIntent.FLAG_CANCEL_CURRENT);
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            // The middle button carries NOTIFY_PAUSE while playing and NOTIFY_PLAY while paused,
            // so PlayerReceiver is asked for the opposite of the current state.
            pendingPause = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(isPlaying ? NOTIFY_PAUSE : NOTIFY_PLAY).setComponent(new ComponentName(this, PlayerReceiver.class)), flags);
            pendingSeek = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_SEEK).setComponent(new ComponentName(this, PlayerReceiver.class)), flags);
            pendingPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PREVIOUS).setComponent(new ComponentName(this, PlayerReceiver.class)), flags);
            pendingNext = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_NEXT).setComponent(new ComponentName(this, PlayerReceiver.class)), flags);

            final Notification.Builder builder = new Notification.Builder(this);
            // setOngoing(isPlaying) keeps the notification from being swiped away only while
            // playing; when paused, a swipe fires the same close broadcast as the X button. The
            // compact view shows actions 0, 1 and 2 in the order added below: previous, play/pause
            // and next.
            builder.setSmallIcon(R.drawable.book).setOngoing(isPlaying).setContentTitle(name).setContentText(author)
                    .setContentIntent(pendingIntent).setDeleteIntent(pendingStop).setShowWhen(false)
                    .setCategory(Notification.CATEGORY_TRANSPORT).setPriority(Notification.PRIORITY_MAX)
                    .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2));

            // On API 26 and up a notification must name a channel, so the helper runs before the
            // player channel id is set.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager.Companion.informSystemNotificationManager();
                builder.setChannelId(NotificationManager.Companion.getPlayerChannelId());
            }
            // Position is the song's progress in seconds times 1000, and speed is 1 while playing
            // and 0 while paused; a song paused at 42 s reports 42000 ms at speed 0.
            playbackState.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    MediaController.getInstance().getPlayingSongObject().getAudioProgressSec() * 1000L, isPlaying ? 1 : 0)
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SEEK_TO);
            builder.addAction(new Notification.Action.Builder(R.drawable.ic_skip_previous_white_24dp, "", pendingPrevious).build());
            builder.addAction(new Notification.Action.Builder(isPlaying ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp, "", pendingPause).build());
            builder.addAction(new Notification.Action.Builder(R.drawable.ic_skip_next_white_24dp, "", pendingNext).build());
            builder.addAction(new Notification.Action.Builder(R.drawable.ic_close_white_24dp, "", pendingStop).build());
            mediaSession.setPlaybackState(playbackState.build());

            // Session metadata carries artist, duration in ms and title; the thumbnail goes only
            // into the notification.
            MediaMetadata.Builder metaData = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, author)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, trackDuration)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, name);
            mediaSession.setMetadata(metaData.build());

            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            final android.app.NotificationManager systemNotificationManager = (android.app.NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // The notification is built and posted once the thumbnail bitmap has loaded, or without
            // it when there is none or it fails to load.
            Glide.with(App.appContext).asBitmap().load(songItem.getThumbnailURL()).into(new SimpleTarget<Bitmap>() {
                // builder and isPlaying are captured from the enclosing call, so a load that
                // finishes late still posts the state as it was when createNotification ran.
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    builder.setLargeIcon(bitmap);
                    Notification notification = builder.build();

                    if (isPlaying) {
                        // While playing the service enters the foreground with this notification;
                        // when paused it leaves the foreground but keeps the notification
                        // (stopForeground(false)) and reposts it under the same id.
                        startForeground(ID_NOTIFICATION, notification);
                        Timber.d("Starting From startForeground");
                    } else {
                        stopForeground(false);
                        Timber.d("Starting From NM");
                        systemNotificationManager.notify(ID_NOTIFICATION, notification);
                    }
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // Passing null keeps a single posting path for success and failure.
                    onResourceReady(null, null);
                }
            });
        }
        // Runs below API 21 only, because remoteControlClient is set nowhere else, so this block
        // and the API 21 branch above never both run.
        if (remoteControlClient != null) {
            long id = MediaController.getInstance().getPlayingSongObject().getSongId();
            // Title and artist are rewritten, with editMetadata(true) clearing earlier entries,
            // only when the song id changes; a pause on the same song skips this block and only
            // refreshes duration and state below.
            if (notificationSongID  != id) {
                notificationSongID  = id;
                RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, author);
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, name);

                metadataEditor.apply();

                // Writes the duration and play state again after 1000 ms on the UI thread.
                AppUtils.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteControlClient == null || MediaController.getInstance().getPlayingSongObject() == null) {
                            return;
                        }
                        long duration = MediaController.getInstance().getPlayingSongObject().getAudioPlayerDuration();
                        // duration not known yet, try again shortly
                        if (duration == Long.MIN_VALUE + 1) {
                            // Reschedules this same Runnable 500 ms later, and keeps doing so
                            // until the duration changes or the song or client is gone.
                            AppUtils.INSTANCE.runOnUIThread(this, 500);
                            return;
                        }
                        RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(false);
                        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, MediaController.getInstance().getPlayingSongObject().getAudioPlayerDuration() * 1000L);
                        editor.apply();
                        if (Build.VERSION.SDK_INT >= 18) {
                            // Position is clamped to at least 100 ms, so progress of 0 s is sent
                            // as 100; speed is 0 when paused and 1.0 when playing. Below API 18
                            // only the state is sent.
                            remoteControlClient.setPlaybackState(MediaController.getInstance().isSongPaused() ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING, Math.max(MediaController.getInstance().getPlayingSongObject().getAudioProgressSec() * 1000l, 100l), MediaController.getInstance().isSongPaused() ? 0 : 1.0f);
                        } else {
                            remoteControlClient.setPlaybackState(MediaController.getInstance().isSongPaused() ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING);
                        }
                    }
                }, 1000);
            }

            // Runs on every call whether or not the song changed, so duration and play state
            // update at once; for a new song the delayed runnable writes them again.
            final RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(false);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, MediaController.getInstance().getPlayingSongObject().getAudioPlayerDuration() * 1000L);
            editor.apply();
            if (Build.VERSION.SDK_INT >= 18) {
                remoteControlClient.setPlaybackState(MediaController.getInstance().isSongPaused() ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING, Math.max(MediaController.getInstance().getPlayingSongObject().getAudioProgressSec() * 1000l, 100l), MediaController.getInstance().isSongPaused() ? 0 : 1.0f);
            } else {
                remoteControlClient.setPlaybackState(MediaController.getInstance().isSongPaused() ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING);
            }

        }
    }



    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Any other event id, including the registered seek event, is ignored here.
        if (id == Events.INSTANCE.getSongPlayingStateChanged()) {
            SongItem playingAudio = MediaController.getInstance().getPlayingSongObject();
            if(playingAudio != null) {
                Timber.d("createNotification is called from here");
                createNotification(playingAudio);
            } else {
                // A state change with no current song stops the service; onDestroy then
                // unregisters the observers and releases the session.
                stopSelf();
            }
        }
    }
}
