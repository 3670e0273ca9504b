// Stand-in for the media player library's SimpleExoPlayer: plays one MediaSource at a time through
// android.media.MediaPlayer.
// prepare(source) opens a new MediaPlayer on the source (a local file by its path, anything else by
// its Uri with the source's User-Agent) and prepares it asynchronously: the state is BUFFERING until
// the MediaPlayer is prepared, then READY. A seek made before that is applied once prepared, and the
// MediaPlayer plays while playWhenReady is set and the state is READY. The end of the media makes the
// state ENDED. A MediaPlayer error, or a source that can't be opened (reported a moment later, as a
// failed load would be), makes the state IDLE and reaches listeners as onPlayerError; retry() then
// opens the same source again at the same position.
// Listeners hear onPlayerStateChanged whenever playWhenReady or the state changes, in order, on the
// thread that uses the player (the main thread), from the call that made the change or from the
// MediaPlayer's callbacks.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    /** Time value meaning "not known", e.g. the duration before the media is prepared. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** onPositionDiscontinuity reason for a seek. */
    private static final int DISCONTINUITY_REASON_SEEK = 1;
    /** How long after prepare a source that could not be opened is reported as an error. */
    private static final long SOURCE_ERROR_DELAY_MS = 1000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final MediaPlayerCallbacks callbacks = new MediaPlayerCallbacks();

    /** Events waiting to reach the listeners, so that events raised by a listener come in order. */
    private final ArrayDeque<Runnable> pendingEvents = new ArrayDeque<>();
    private boolean sendingEvents;

    private MediaSource mediaSource;
    private MediaPlayer mediaPlayer;
    /** True once mediaPlayer is prepared. */
    private boolean prepared;
    /** The error waiting to be reported for a source that could not be opened. */
    private Runnable pendingSourceError;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    /** The position while no MediaPlayer is prepared; applied when one is. */
    private long positionMs;
    /** The target of a seek sent to the prepared MediaPlayer until it completes, else -1. */
    private long seekingToMs = -1;
    /** The share of the media the MediaPlayer last reported buffered, in percent. */
    private int bufferedPercent;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(repeatMode != REPEAT_MODE_OFF);
        }
    }

    /**
     * Plays mediaSource from now on, starting at the current position (which a seekTo before this
     * call sets).
     */
    public void prepare(MediaSource mediaSource) {
        positionMs = getCurrentPosition();
        releaseMediaPlayer();
        this.mediaSource = mediaSource;
        openSource();
    }

    /** Opens the last prepared source again after an error or stop, at the same position. */
    public void retry() {
        if (mediaSource != null && playbackState == STATE_IDLE) {
            openSource();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        applyPlayWhenReady();
        sendStateChanged();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        long target = Math.max(0, positionMs);
        if (prepared) {
            seekingToMs = target;
            mediaPlayer.seekTo((int) target);
        } else {
            this.positionMs = target;
        }
        sendEvent(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
                }
            }
        });
        // Seeking back into ended media makes it playable again; playback resumes when the seek
        // completes.
        if (prepared && playbackState == STATE_ENDED) {
            setPlaybackState(STATE_READY);
        }
    }

    public long getCurrentPosition() {
        if (seekingToMs >= 0) {
            return seekingToMs;
        }
        if (prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return positionMs;
    }

    public long getDuration() {
        if (!prepared) {
            return TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? TIME_UNSET : duration;
    }

    /**
     * How far the media is available: all of a local file, as much of a stream as the MediaPlayer
     * reported buffered, and never less than the current position.
     */
    public long getBufferedPosition() {
        long position = getCurrentPosition();
        long duration = getDuration();
        if (duration == TIME_UNSET) {
            return position;
        }
        long buffered = isLocalFile(mediaSource.getUri()) ? duration : duration * bufferedPercent / 100;
        return Math.max(buffered, position);
    }

    public long getTotalBufferedDuration() {
        return getBufferedPosition() - getCurrentPosition();
    }

    /** Stops playback and lets the MediaPlayer go; the state becomes IDLE, the position is kept. */
    public void stop() {
        positionMs = getCurrentPosition();
        if (prepared) {
            mediaPlayer.stop();
        }
        releaseMediaPlayer();
        setPlaybackState(STATE_IDLE);
    }

    /** Lets the MediaPlayer go for good; listeners hear nothing more. */
    public void release() {
        positionMs = getCurrentPosition();
        releaseMediaPlayer();
        playbackState = STATE_IDLE;
        listeners.clear();
        pendingEvents.clear();
    }

    // Internal

    private void openSource() {
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        prepared = false;
        seekingToMs = -1;
        bufferedPercent = 0;
        player.setOnPreparedListener(callbacks);
        player.setOnSeekCompleteListener(callbacks);
        player.setOnCompletionListener(callbacks);
        player.setOnErrorListener(callbacks);
        player.setOnBufferingUpdateListener(callbacks);
        player.setLooping(repeatMode != REPEAT_MODE_OFF);
        try {
            Uri uri = mediaSource.getUri();
            if (isLocalFile(uri)) {
                player.setDataSource(uri.getPath());
            } else {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", mediaSource.getDataSourceFactory().getUserAgent());
                player.setDataSource(context, uri, headers);
            }
            player.prepareAsync();
        } catch (final Exception e) {
            releaseMediaPlayer();
            final Uri uri = mediaSource.getUri();
            pendingSourceError = new Runnable() {
                @Override
                public void run() {
                    if (pendingSourceError != this) {
                        return;
                    }
                    pendingSourceError = null;
                    fail(new ExoPlaybackException("Can't open " + uri + ": " + e, e));
                }
            };
            mainHandler.postDelayed(pendingSourceError, SOURCE_ERROR_DELAY_MS);
        }
        setPlaybackState(STATE_BUFFERING);
    }

    private static boolean isLocalFile(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme);
    }

    /** Starts or pauses the prepared MediaPlayer to match playWhenReady. */
    private void applyPlayWhenReady() {
        if (!prepared || playbackState == STATE_ENDED) {
            return;
        }
        if (playWhenReady) {
            // During a seek, playback starts when the seek completes.
            if (seekingToMs < 0 && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void releaseMediaPlayer() {
        pendingSourceError = null;
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        seekingToMs = -1;
        if (player != null) {
            player.release();
        }
    }

    private void fail(final ExoPlaybackException error) {
        setPlaybackState(STATE_IDLE);
        sendEvent(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState == playbackState) {
            return;
        }
        this.playbackState = playbackState;
        sendStateChanged();
    }

    private void sendStateChanged() {
        final boolean playWhenReady = this.playWhenReady;
        final int playbackState = this.playbackState;
        sendEvent(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    /**
     * Delivers event now, unless listeners are already hearing one: then it follows once that and
     * the ones before it are delivered.
     */
    private void sendEvent(Runnable event) {
        pendingEvents.add(event);
        if (sendingEvents) {
            return;
        }
        sendingEvents = true;
        try {
            Runnable next;
            while ((next = pendingEvents.poll()) != null) {
                next.run();
            }
        } finally {
            sendingEvents = false;
        }
    }

    private class MediaPlayerCallbacks implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            if (positionMs > 0) {
                seekingToMs = positionMs;
                mp.seekTo((int) positionMs);
            }
            applyPlayWhenReady();
            setPlaybackState(STATE_READY);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            seekingToMs = -1;
            applyPlayWhenReady();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            setPlaybackState(STATE_ENDED);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != mediaPlayer) {
                return true;
            }
            positionMs = getCurrentPosition();
            releaseMediaPlayer();
            fail(new ExoPlaybackException("MediaPlayer error " + what + " (extra " + extra + ")", null));
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mp == mediaPlayer) {
                bufferedPercent = percent;
            }
        }
    }
}
