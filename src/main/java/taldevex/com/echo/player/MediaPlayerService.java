/*
 * Plays audio in a background Android service built on ExoPlayer. A bound client first loads the
 * saved playlist with getDataFromMemory, then drives playback through public methods, while
 * notification buttons, media keys, headset, Bluetooth and audio-focus events reach the same
 * methods through onStartCommand, the session callback and broadcast receivers. runCurrentPlayer
 * picks a downloaded file or the stream URL for the current track and starts ExoPlayer.
 * ComponentListener turns player states into EventBus events, a once-a-second progress tick and
 * moving to the next track at the end. Progress is saved in whole seconds through StorageUtil, and
 * seeks read it back from there.
 */
package taldevex.com.echo.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import taldevex.com.echo.MainActivity;
import taldevex.com.echo.R;
import taldevex.com.echo.bridge.EchoBridge;
import taldevex.com.echo.event.player.PlayerStateDidChangeEvent;
import taldevex.com.echo.event.player.ProgressDidChangeEvent;
import taldevex.com.echo.event.player.StateDidChangeEvent;
import taldevex.com.echo.model.Download;
import taldevex.com.echo.model.Playlist;
import taldevex.com.echo.model.Track;
import taldevex.com.echo.util.AudioStorage;
import taldevex.com.echo.util.StorageUtil;

import org.greenrobot.eventbus.EventBus;

public class MediaPlayerService extends Service
        implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Used both as the log tag and as the tag of the Wi-Fi lock created in holdWifiLock.
     */
    public static final String TAG_ECHO_SERVICE = "TAG_ECHO_SERVICE";
    /**
     * These action strings are set on the notification's PendingIntents in playbackAction and
     * matched in onStartCommand; changing a value changes which intents the service acts on.
     */
    public static final String ACTION_PREVIOUS = "com.taldevex.exoPlayer.ACTION_PREVIOUS";
    public static final String ACTION_PLAY = "com.taldevex.exoPlayer.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.taldevex.exoPlayer.ACTION_PAUSE";
    public static final String ACTION_NEXT = "com.taldevex.exoPlayer.ACTION_NEXT";
    public static final String ACTION_STOP = "com.taldevex.exoPlayer.ACTION_STOP";
    public static final String ACTION_REPLAY = "com.taldevex.exoPlayer.ACTION_REPLY";
    public static final String ACTION_FORWARD = "com.taldevex.exoPlayer.ACTION_FORWARD";
    /**
     * Set by focusLost from playWhenReady when focus is lost and cleared on focus gain, so only
     * playback that focus loss interrupted resumes by itself.
     */
    boolean wasPlaying = false;
    private SimpleExoPlayer exoPlayer;
    private AudioManager audioManager;
    private Bitmap echoLogo;
    private MediaSessionManager mediaSessionManager;

    private MediaControllerCompat.TransportControls transportControls;
    private StorageUtil storageUtil;
    /**
     * Null until getDataFromMemory runs; methods that use it without a null check need that call
     * first.
     */
    private AudioPlaylist playlist;

    private ComponentListener componentListener;

    private MediaSessionCompat mediaSession;
    private static final String CHANNEL_ID = "MediaPlayerService_channel_01";
    private static final int NOTIFICATION_ID = 101;
    /**
     * URL or file path last passed to the player by runCurrentPlayer; when the next resolved URL
     * matches it, the source is not prepared again and the player resumes where it stands.
     */
    private String currentUrl;

    private final IBinder iBinder = new LocalBinder();
    private HeadSetReceiver headSetReceiver = new HeadSetReceiver();
    private BtStateReceiver btStateReceiver = new BtStateReceiver();

    /**
     * Created while the service is constructed, so ticks run on that thread's looper.
     */
    private Handler progressHandler = new Handler();
    /**
     * Sends the current getProgress value to EchoBridge, then posts itself again 1,000 ms later;
     * the tick repeats until stopProgressHandler removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            EchoBridge.shared.progressDidChange(new ProgressDidChangeEvent(getProgress()));
            progressHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Compares the player position with the playlist's progress in whole seconds. Example: the
     * player at 42,700 ms gives 42; if the playlist holds 40, 40 is stored, the player seeks to
     * 40,000 ms and 40.0 is returned. Returns 0.0 with no player; otherwise the playlist must be
     * loaded.
     */
    public Double syncPlayback() {
        if (exoPlayer == null) return 0.0;

        Integer position = (int) exoPlayer.getCurrentPosition() / 1000;
        Integer playlistPosition = playlist.getCurrentTrackProgress();
        if (!position.equals(playlistPosition)) {
            storageUtil.storeTrackProgress(playlistPosition);
            seekToSavedPosition();
        }
        return (double) playlistPosition;
    }

    public Double getProgress() {
        double sec = exoPlayer != null ? exoPlayer.getCurrentPosition() / 1000.0 : 0;
        // Under one second, including no player (0), is taken as "not yet positioned", and the
        // saved playlist progress is reported instead of the player's position. A ready player is
        // positioned, e.g. after a seek to the start.
        if (sec < 1 && getPlaybackState() != Player.STATE_READY) {
            return syncPlayback();
        }

        return sec;
    }

    private void startProgressHandler() {
        // A runnable already posted is dropped first, so that one tick a second stays.
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.postDelayed(progressRunnable, 1000);
    }

    /**
     * removeCallbacksAndMessages(null) also drops every other message still pending on this
     * handler, not only the tick.
     */
    private void stopProgressHandler() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Gives -1 when there is no player, a value outside ExoPlayer's Player.STATE_* constants, so a
     * check for STATE_READY sees the player as not ready.
     */
    public int getPlaybackState() {
        return exoPlayer == null ? -1 : exoPlayer.getPlaybackState();
    }

    public Boolean getPlayWhenReady() {
        return exoPlayer == null ? false : exoPlayer.getPlayWhenReady();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The LocalBinder hands clients in the same process this service instance directly.
        return iBinder;
    }

    /**
     * The lock is created once and is not reference-counted, so one release frees it however many
     * times it was acquired; the isHeld check skips a repeat acquire.
     */
    private void holdWifiLock() {
        WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        if (null == mWifiLock) {
            mWifiLock = wifi.createWifiLock(getWifiLockMode(), TAG_ECHO_SERVICE);
        }
        mWifiLock.setReferenceCounted(false);
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    PowerManager.WakeLock wakeLock = null;

    WifiManager.WifiLock mWifiLock = null;

    /**
     * Uses high-performance mode from API 12 (HONEYCOMB_MR1) on and plain full mode below it.
     */
    private static int getWifiLockMode() {
        return Util.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ?
                WifiManager.WIFI_MODE_FULL :
                WifiManager.WIFI_MODE_FULL_HIGH_PERF;
    }

    /**
     * Only a held lock is released and set to null; a lock that exists but is not held stays in
     * mWifiLock for holdWifiLock to reuse.
     */
    private void releaseWifiLock() {
        if (mWifiLock == null) {
            Log.w(TAG_ECHO_SERVICE, "#releaseWifiLock mWifiLock was not created previously");
        }
        if (mWifiLock != null) {
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
                mWifiLock = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The partial wake lock keeps the CPU running with the screen off for the whole life of
        // the service; onDestroy releases it.
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myappa:tagforclassxyz");
        wakeLock.acquire();

        holdWifiLock();

        storageUtil = new StorageUtil(this);

        // The receivers are registered before the player exists; their handlers call pauseMedia,
        // which returns early while exoPlayer is null.
        registerBecomingNoisyReceiver();
        registerHeadphonesReceiver();
        registerBtReceiver();

        // The listener must exist before initExoPlayer, which attaches it to the new player.
        componentListener = new ComponentListener();
        initExoPlayer();
        // At this point no playlist is loaded yet, so the session's first updateMetaData call hits
        // a caught exception.
        initMediaSession();

        try {
            // If decoding fails, echoLogo stays null and the notifications are built without a
            // large icon.
            echoLogo = BitmapFactory.decodeResource(getResources(), R.drawable.track_placeholder);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action, such as a plain service start, only go to the superclass.
        if (intent == null || intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (mediaSession != null) {
            // handleIntent passes media-button intents to the session; the custom actions below
            // then go through transportControls into the session callback, so notification buttons
            // and session controls run the same code.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }

        String action = intent.getAction();

        Log.i("TEST PAUSE", "action" + action);
        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            // The session's onPlay toggles, so ACTION_PLAY pauses when playback is already on.
            transportControls.play();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
            transportControls.skipToNext();
        } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
            transportControls.skipToPrevious();
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            transportControls.stop();
        } else if (action.equalsIgnoreCase(ACTION_REPLAY)) {
            // Replay and forward skip the session and seek 10 seconds directly.
            replay();
        } else if (action.equalsIgnoreCase(ACTION_FORWARD)) {
            forward();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Must run before any playback method: it builds a new AudioPlaylist from the playlist, index
     * and progress saved by StorageUtil, and a second call replaces the playlist in memory along
     * with any position not yet stored.
     */
    public void getDataFromMemory() {
        int savedIndex = storageUtil.loadTrackIndex();
        int savedProgress = storageUtil.loadTrackProgress();
        Playlist savedPlaylist = storageUtil.loadPlaylist();
        Log.i("TEST PAUSE", "get data from memory " + savedIndex);
        playlist = new AudioPlaylist(savedPlaylist, savedIndex, savedProgress);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The session outlives the binding: notification actions and a later client still use it.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // This teardown also runs when the session's onStop callback calls onDestroy directly.
        if (becomingNoisyReceiver != null)
            unregisterReceiver(becomingNoisyReceiver);
        if (headSetReceiver != null)
            unregisterReceiver(headSetReceiver);
        if (btStateReceiver != null)
            unregisterReceiver(btStateReceiver);
        // stopMedia uses the player, so it has to run before releaseExoPlayer sets exoPlayer to
        // null.
        if (exoPlayer != null) {
            stopMedia();
            releaseExoPlayer();
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        stopProgressHandler();
        removeNotification();
        releaseExoPlayer();
        stopSelf();
        wakeLock.release();
        releaseWifiLock();
        mediaSession.release();

        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG_ECHO_SERVICE, "Focus state change " + focusChange);
        // Focus gain resumes only if wasPlaying is set; full and transient loss both pause and
        // record the state; ducking changes nothing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (wasPlaying) {
                    transportControls.play();
                    wasPlaying = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                focusLost();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusLost();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    /**
     * With FLAG_NO_CREATE, getActivity returns null unless a matching PendingIntent with request
     * code NOTIFICATION_ID already exists.
     */
    private boolean isNotificationVisible() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                NOTIFICATION_ID,
                notificationIntent,
                PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    /**
     * Records playWhenReady before pausing through the session, so a later AUDIOFOCUS_GAIN knows
     * whether to resume; any exception is ignored.
     */
    void focusLost() {
        try {
            if (exoPlayer != null) {
                wasPlaying = exoPlayer.getPlayWhenReady();
                transportControls.pause();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks for lasting focus on the music stream and returns true only when it is granted; the
     * AudioManager is kept so onDestroy can abandon focus.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this  ,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Returns false when playback could not start, e.g. with no playlist loaded.
     */
    private boolean runCurrentPlayer() {
        Log.i(TAG_ECHO_SERVICE, "run current player");
        try {
            requestAudioFocus();
            Track currentTrack = playlist.getCurrentTrack();
            // For a track with this fixed title, index and progress are forced to 0; currentTrack
            // is not looked up again, so the URL below still comes from the track fetched above.
            if (currentTrack.getTitle().equals("Прямой эфир")) {
                playlist.setCurrentTrackIndex(0);
                playlist.setCurrentTrackProgress(0);
            }
            Integer index = playlist.getCurrentTrackIndex();
            Integer progress = playlist.getCurrentTrackProgress();

            Log.i(TAG_ECHO_SERVICE, "run current player " + index + "|" + currentTrack.getTitle());
            // Prefer a downloaded local file over the stream URL
            String url = null;
            // The first download whose URL equals the track's URL wins, and its local file path
            // takes the place of the stream URL.
            for (Download download : AudioStorage.shared.getDownloads()) {
                if (download.getUrl().equals(currentTrack.url)) {
                    url = download.getFilePath();
                    break;
                }
            }
            if (url == null) {
                url = currentTrack.url;
            }

            if (currentTrack.getTitle().equals("Прямой эфир")) {
                // The seek to 0 for that title happens even when the source is not prepared again
                // below.
                exoPlayer.seekTo(0);
            }

            Log.i(TAG_ECHO_SERVICE,"url : " + url);
            // For a new URL the saved seconds become milliseconds before prepare, e.g. progress 75
            // seeks to 75,000 ms; for the same URL the source and position are left alone.
            if (!url.equals(currentUrl)) {
                MediaSource audioSource = buildMediaSource(Uri.parse(url));
                exoPlayer.seekTo(progress * 1000);
                exoPlayer.prepare(audioSource);
            }
            currentUrl = url;
            // The player starts once it reaches READY, and ComponentListener then starts the
            // progress tick.
            setPlayWhenReady(true);
            updateMetaData();
            return true;
        } catch (Exception e) {
            Log.i("ECHO_BRIDGE_HANDLER","error play");
            return false;
        }
    }

    /**
     * On failure nothing else happens: no notification and no playing event.
     */
    public void playMedia() {
        Log.i("TEST PAUSE", "onPlay" + currentUrl);
        if (!runCurrentPlayer()) {
            return;
        }
        buildNotification(PlaybackStatus.PLAYING);
        EventBus.getDefault().post(new PlayerStateDidChangeEvent("playing"));
    }

    /**
     * Acts only while playWhenReady is on; a paused player is left as it is.
     */
    public void stopMedia() {
        Log.i(TAG_ECHO_SERVICE, "stopMedia()");
        if (exoPlayer == null) return;
        if (exoPlayer.getPlayWhenReady()) {
            stopProgressHandler();
            exoPlayer.stop();
        }
    }

    /**
     * Seeks 10,000 ms back from the current position, e.g. from 25,000 ms to 15,000 ms; needs
     * exoPlayer to exist.
     */
    public void replay() {
        exoPlayer.seekTo(exoPlayer.getCurrentPosition() - 10000);
    }

    /**
     * Seeks 10,000 ms ahead, e.g. from 25,000 ms to 35,000 ms; needs exoPlayer to exist.
     */
    public void forward() {
        exoPlayer.seekTo(exoPlayer.getCurrentPosition() + 10000);
    }

    /**
     * The notification always switches to its paused form, but saving the position, stopping the
     * tick and clearing playWhenReady happen only while playing, so a second pause does not
     * overwrite the stored progress.
     */
    public void pauseMedia() {
        Log.i("TEST PAUSE", "onPause 2" + currentUrl);
        Log.i(TAG_ECHO_SERVICE, "pauseMedia()");
        if (exoPlayer == null) return;
        buildNotification(PlaybackStatus.PAUSED);
        if (exoPlayer.getPlayWhenReady()) {
            savePlayerPosition();
            stopProgressHandler();
            setPlayWhenReady(false);
        }
    }

    /**
     * Relies on getNextTrack to move the current index, then resets progress to 0 both in the
     * playlist and in storage, so the new track starts at its beginning; needs the playlist
     * loaded.
     */
    public void skipToNext() {
        Log.i(TAG_ECHO_SERVICE, "skipToNext()");

        playlist.getNextTrack();
        playlist.setCurrentTrackProgress(0);
        Integer index = playlist.getCurrentTrackIndex();

        storageUtil.storeTrackIndex(index);
        storageUtil.storeTrackProgress(0);

        runCurrentPlayer();
        buildNotification(PlaybackStatus.PLAYING);
    }

    /**
     * Works like skipToNext but moves through getPreviousTrack.
     */
    public void skipToPrevious() {
        playlist.getPreviousTrack();
        playlist.setCurrentTrackProgress(0);
        Integer index = playlist.getCurrentTrackIndex();

        storageUtil.storeTrackIndex(index);
        storageUtil.storeTrackProgress(0);
        runCurrentPlayer();
        buildNotification(PlaybackStatus.PLAYING);
    }

    /**
     * Stores truncated whole seconds, e.g. 83,900 ms becomes 83; needs exoPlayer to exist.
     */
    public void savePlayerPosition() {
        long position = exoPlayer.getCurrentPosition();

        Log.i(TAG_ECHO_SERVICE, "get data from memory 3 " + position);
        storageUtil.storeTrackProgress((int) (position / 1000));
    }

    /**
     * Reports playWhenReady, so it is also true while the player is buffering.
     */
    public boolean isPlaying() {
        if (exoPlayer == null) return false;

        return exoPlayer.getPlayWhenReady();
    }


    /**
     * Seeks always go through storage: the seconds are stored, then read back, e.g. 30 seeks to
     * 30,000 ms. The playlist's own progress is not changed here.
     */
    public void seekToPosition(int sec) {
        Log.i(TAG_ECHO_SERVICE, "seek to position");
        storageUtil.storeTrackProgress(sec);
        seekToSavedPosition();
    }

    public void seekToSavedPosition() {
        if (exoPlayer == null) return;
        exoPlayer.seekTo(storageUtil.loadTrackProgress() * 1000);
    }

    private void setPlayWhenReady(Boolean playWhenReady) {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Runs on ACTION_AUDIO_BECOMING_NOISY, sent when audio output is about to leave headphones for
     * the speaker.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseMedia();
        }
    };

    /**
     * In ACTION_HEADSET_PLUG the "state" extra is 0 for unplugged; plugging in (1) or a missing
     * extra (-1) leaves playback alone.
     */
    public class HeadSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                if (state == 0) {
                    pauseMedia();
                }
            }
        }
    }

    /**
     * The receiver is registered for both connect and disconnect, but only an ACL disconnect
     * pauses.
     */
    public class BtStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                pauseMedia();
            }
        }
    }

    /**
     * Turns player callbacks into EventBus state strings, the progress tick and moving on at the
     * end of a track.
     */
    private class ComponentListener implements Player.EventListener {
        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.i(TAG_ECHO_SERVICE, "position " + reason);
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.i(TAG_ECHO_SERVICE, "onError " + e.getMessage());
            // retry prepares the current source again, and listeners see "buffering" until READY
            // follows.
            exoPlayer.retry();
            EventBus.getDefault().post(new PlayerStateDidChangeEvent("buffering"));
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString = "UNKNOWN_STATE  -";
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case Player.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY     -";
                    // READY with playWhenReady is when sound actually starts, so the tick and the
                    // full state event are sent only here.
                    if (exoPlayer.getPlayWhenReady()) {
                        Log.i(TAG_ECHO_SERVICE,"end position "+ exoPlayer.getBufferedPosition() +" "+exoPlayer.getDuration()+" "+exoPlayer.getTotalBufferedDuration());
                        startProgressHandler();
                        // The event carries the playlist info, the current index and the position
                        // in whole seconds.
                        int totalSeconds = (int) exoPlayer.getCurrentPosition() / 1000;
                        EventBus.getDefault().post(new StateDidChangeEvent(playlist.getPlaylistInfo(), playlist.getCurrentTrackIndex(), totalSeconds));
                        EventBus.getDefault().post(new PlayerStateDidChangeEvent("playing"));
                    } else {
                        EventBus.getDefault().post(new PlayerStateDidChangeEvent("paused"));
                    }
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    EventBus.getDefault().post(new PlayerStateDidChangeEvent("buffering"));
                    break;
                case Player.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    // At the end of a track, playback moves on if a next track exists. Otherwise a
                    // paused event is posted and the foreground state is dropped while the
                    // notification is kept, which removeNotification then cancels.
                    if (playlist != null) {
                        if (playlist.isNextTrackAvailable()) {
                            skipToNext();
                            updateMetaData();
                            buildNotification(PlaybackStatus.PLAYING);
                        } else {
                            EventBus.getDefault().post(new PlayerStateDidChangeEvent("paused"));
                            stopForeground(false);
                            removeNotification();
                        }
                    }
                    break;
            }
            Log.i(TAG_ECHO_SERVICE, "state changed: " + stateString + " playWhenReady: " + playWhenReady);
        }
    }

    /**
     * Runs only once, because mediaSessionManager is set on the first call. The flags let the
     * session get media buttons and transport controls. transportControls comes from the session's
     * own controller, so its calls come back into the callback below.
     */
    private void initMediaSession() {
        if (mediaSessionManager != null) return;

        mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        mediaSession = new MediaSessionCompat(this, "AudioPlayer");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
                Log.i("Button event","event");
                final String intentAction = mediaButtonEvent.getAction();
                if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                } else {
                    final KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event == null || exoPlayer == null) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                    final int keycode = event.getKeyCode();
                    final int action = event.getAction();
                    // Only key-down is handled, so one press acts once instead of on both down and
                    // up.
                    if (action == KeyEvent.ACTION_DOWN) {
                        switch (keycode) {
                            // PLAY and PAUSE keys both toggle, based on playWhenReady.
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                                if (exoPlayer.getPlayWhenReady()) {
                                    pauseMedia();
                                } else {
                                    runCurrentPlayer();
                                    buildNotification(PlaybackStatus.PLAYING);
                                }
                                break;
                            // Hardware next and previous keys seek 10 seconds forward or back
                            // instead of changing tracks.
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                forward();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                replay();
                                break;
                        }
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                super.onPlay();
                if (exoPlayer != null) {
                    if (exoPlayer.getPlayWhenReady()) {
                        pauseMedia();
                    } else {
                        runCurrentPlayer();
                        buildNotification(PlaybackStatus.PLAYING);
                    }
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                Log.i("TEST PAUSE", "onPause " + currentUrl);
                pauseMedia();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                skipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                skipToPrevious();
            }

            @Override
            public void onStop() {
                super.onStop();
                stopMedia();
                EventBus.getDefault().post(new PlayerStateDidChangeEvent("stopped"));

                // When the binder is no longer alive, the bridge and this service are torn down
                // directly; stopForeground(true) removes the notification in either case.
                if (!iBinder.isBinderAlive()) {
                    EchoBridge.shared.onDestroy();
                    MediaPlayerService.this.onDestroy();
                }
                stopForeground(true);
            }

            @Override
            public void onSeekTo(long position) {
                Log.v(TAG_ECHO_SERVICE, "onSeekTo: " + position);
                super.onSeekTo(position);
            }
        });
        mediaSession.setActive(true);
        updateMetaData();
    }

    /**
     * Sets only the title, with duration -1 for unknown length; exceptions, for example with no
     * playlist loaded yet, are printed and ignored.
     */
    private void updateMetaData() {
        try {
            Track currentTrack = playlist.getCurrentTrack();
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.getTitle())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
                    .build());

            mediaSession.setActive(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns quietly when there is no playlist, track, session token or NotificationManager.
     * startForeground with the fixed NOTIFICATION_ID replaces the previous playback notification
     * each time.
     */
    private void buildNotification(PlaybackStatus playbackStatus) {
        AudioPlaylist playlist = this.playlist;
        if (playlist == null) return;
        Track currentTrack;
        try {
            currentTrack = playlist.getCurrentTrack();
            Log.i("TEST PAUSE", "onPause " + currentTrack.getTitle());
        } catch (Exception e) {
            return;
        }


        if (mediaSession == null) {
            initMediaSession();
        }
        if (currentTrack != null && mediaSession != null && mediaSession.getSessionToken() != null) {
            // PLAYING gives a pause icon with ACTION_PAUSE, PAUSED gives a play icon with
            // ACTION_PLAY, and any other status keeps the pause icon with no intent.
            PendingIntent playPauseAction = null;
            int notificationAction = R.drawable.ic_pause_black_28dp;
            if (playbackStatus == PlaybackStatus.PLAYING) {
                notificationAction = R.drawable.ic_pause_black_28dp;
                playPauseAction = playbackAction(1);
            } else if (playbackStatus == PlaybackStatus.PAUSED) {
                notificationAction = R.drawable.ic_play_arrow_black_28dp;
                playPauseAction = playbackAction(0);
            }

            Track track = playlist.getCurrentTrack();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                return;
            }
            // Channels exist from Android O; creating an existing channel again is allowed, and
            // the channel has no sound.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Радио Пример", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setShowBadge(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

            // The fixed-title track gets only the play/pause action, at compact index 0. Other
            // tracks get replay, previous, play/pause, next and forward, and compact indexes 0, 2
            // and 4 show replay, play/pause and forward.
            if (track.getTitle().equals("Прямой эфир")) {
                //Build a new notification according to the current state of the MediaPlayer
                notificationBuilder
                        .setShowWhen(false)
                        // Set the Notification style
                        .setStyle(new MediaStyle()
                                // Attach our MediaSession token
                                .setMediaSession(mediaSession.getSessionToken())

                                .setShowActionsInCompactView(0))
                        // Set the large and small icons
                        .setLargeIcon(echoLogo)
                        .setSmallIcon(R.drawable.ic_stat_headphones)
                        // Set Notification content information
                        .setContentText(track.getTitle())
                        .setColorized(false)
                        .setOnlyAlertOnce(true)
                        .setSound(null)
                        .setChannelId(CHANNEL_ID)
                        // Add playback actions
                        .setContentIntent(playbackAction(5))
                        .addAction(notificationAction, "pause", playPauseAction);
            } else {
                //Build a new notification according to the current state of the MediaPlayer
                notificationBuilder
                        .setShowWhen(false)
                        // Set the Notification style
                        .setStyle(new MediaStyle()
                                // Attach our MediaSession token
                                .setMediaSession(mediaSession.getSessionToken())
                                // Show our playback controls in the compact notification view.
                                .setShowActionsInCompactView(0, 2, 4))
                        // Set the large and small icons
                        .setLargeIcon(echoLogo)
                        .setSmallIcon(R.drawable.ic_stat_headphones)
                        // Set Notification content information
                        .setContentText(track.getTitle())
                        .setColorized(false)
                        .setOnlyAlertOnce(true)
                        .setSound(null)
                        .setChannelId(CHANNEL_ID)
                        // Add playback actions
                        .setContentIntent(playbackAction(5))
                        .addAction(R.drawable.ic_replay, "previous", playbackAction(6))
                        .addAction(R.drawable.ic_skip_previous_black_28dp, "previous", playbackAction(3))
                        .addAction(notificationAction, "pause", playPauseAction)
                        .addAction(R.drawable.ic_skip_next_black_28dp, "next", playbackAction(2))
                        .addAction(R.drawable.ic_forward, "next", playbackAction(7));
            }

            // Stop is added last, and only when paused: index 5 in the full layout and 1 in the
            // fixed-title one, so it never shows in the compact view.
            if (playbackStatus == PlaybackStatus.PAUSED) {
                notificationBuilder.addAction(R.drawable.ic_stop_black_24dp, "stop", playbackAction(4));
            }

            Notification notification = notificationBuilder.build();

            try {
                // A failure here is only logged.
                startForeground(NOTIFICATION_ID, notification);
            } catch (Exception e) {
                Log.i(TAG_ECHO_SERVICE, "msg error " + e.getMessage());
            }
        }
    }

    /**
     * Posts under its own notification id, not NOTIFICATION_ID, so it does not replace the
     * playback notification, and it plays the default notification sound; it uses the same
     * CHANNEL_ID as buildNotification.
     */
    private void createNotificationError(String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Error", NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            mChannel.setShowBadge(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);

        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder
                .setShowWhen(false)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_headphones)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setNumber(9)
                .setChannelId(CHANNEL_ID);
        notificationManager.notify(1984, notificationBuilder.build());
    }

    /**
     * Maps numbers 0 to 7 to intents; the number also serves as the request code, so each service
     * PendingIntent stays distinct. Number 5 opens MainActivity, reusing an instance already on
     * top, and any other number returns null.
     */
    private PendingIntent playbackAction(int actionNumber) {
        Intent playbackAction = new Intent(this, MediaPlayerService.class);
        switch (actionNumber) {
            case 0:
                // Play
                playbackAction.setAction(ACTION_PLAY);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 1:
                // Pause
                playbackAction.setAction(ACTION_PAUSE);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 2:
                // Next track
                playbackAction.setAction(ACTION_NEXT);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 3:
                // Previous track
                playbackAction.setAction(ACTION_PREVIOUS);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);

            case 4:
                // Stop
                playbackAction.setAction(ACTION_STOP);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 5:
                playbackAction = new Intent(this, MainActivity.class);
                playbackAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return PendingIntent.getActivity(this, 0, playbackAction, 0);
            case 6:
                // Replay
                playbackAction.setAction(ACTION_REPLAY);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 7:
                // Forward
                playbackAction.setAction(ACTION_FORWARD);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            default:
                break;
        }
        return null;
    }

    /**
     * Cancels the id that startForeground posts under in buildNotification.
     */
    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private void registerBecomingNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    private void registerHeadphonesReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headSetReceiver, intentFilter);
    }

    /**
     * Any exception during registration is ignored.
     */
    private void registerBtReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(btStateReceiver, filter);
        } catch (Exception e) {
        }
    }

    /**
     * Same-process clients call getService to reach the public playback methods.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * These change only the playlist in memory, not storage; runCurrentPlayer uses the progress
     * only when it prepares a new source for a changed URL.
     */
    public void setCurrentTrackIndex(Integer index) {
        playlist.setCurrentTrackIndex(index);
    }

    public void setCurrentTrackProgress(Integer progress) {
        playlist.setCurrentTrackProgress(progress);
    }


    // Internal methods

    private void initExoPlayer() {
        // The player is created only once; later calls do nothing until releaseExoPlayer sets
        // exoPlayer back to null.
        if (exoPlayer == null) {

            // The player buffers up to 7,200,000 ms (two hours) ahead, starts playback once
            // 2,500 ms are buffered, and resumes after a rebuffer once 5,000 ms are buffered.
            int BUFFER_DURATION = 7200000;
            int BUFFER_FOR_PLAYBACK = 2500;
            int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER = 5000;
            // Arguments: min buffer, max buffer, buffer for playback, buffer for playback after rebuffer
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                    BUFFER_DURATION,
                    BUFFER_DURATION,
                    BUFFER_FOR_PLAYBACK,
                    BUFFER_FOR_PLAYBACK_AFTER_REBUFFER)
                    .createDefaultLoadControl();


            exoPlayer = ExoPlayerFactory.newSimpleInstance(this,
                    new DefaultRenderersFactory(this),
                    new DefaultTrackSelector(), loadControl);
            exoPlayer.addListener(componentListener);

            // With repeat off, the player reaches ENDED at the end of a track, and
            // ComponentListener moves to the next track.
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);

            // Seeks to the stored progress before any source has been prepared.
            seekToSavedPosition();
        }
    }

    private void releaseExoPlayer() {
        // Removes the listener and sets the field to null, so null checks elsewhere treat the
        // player as gone and initExoPlayer can create a new one.
        if (exoPlayer != null) {
            seekToSavedPosition();
            exoPlayer.removeListener(componentListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Builds an extractor source, which runCurrentPlayer uses for both downloaded file paths and
     * stream URLs.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(getApplicationContext(), "ru");
        return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }
}
