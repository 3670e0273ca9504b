/*
 * Turns EventBus events into work on a bound MediaPlayerService, into edits of the playlist kept
 * by StorageUtil, or into calls on EchoBridge.shared, and lets EchoBridge read playback progress
 * and state back. The player field, filled by serviceConnection after the asynchronous bind, is
 * the state every player handler checks first. Track edits load the stored playlist, change it and
 * store it again, without notifying the service. Every subscriber is delivered on the main thread.
 * onDestroy must be called to unregister from EventBus and release the binding.
 */
package taldevex.com.echo.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;

import taldevex.com.echo.event.ads.BannerDidHide;
import taldevex.com.echo.event.ads.BannerDidShow;
import taldevex.com.echo.event.ads.BannerReady;
import taldevex.com.echo.event.player.PlayerStateDidChangeEvent;
import taldevex.com.echo.event.player.ProgressDidChangeEvent;
import taldevex.com.echo.event.player.SplashVisibilityDidChangeEvent;
import taldevex.com.echo.event.player.StateDidChangeEvent;
import taldevex.com.echo.event.player.TrackDidChangeEvent;
import taldevex.com.echo.event.playlist.AppendPlaylistEvent;
import taldevex.com.echo.event.playlist.PlaylistAddTrackEvent;
import taldevex.com.echo.event.playlist.PlaylistDeleteTrackEvent;
import taldevex.com.echo.event.playlist.PlaylistDidChangeEvent;
import taldevex.com.echo.event.playlist.PlaylistMoveTrackEvent;
import taldevex.com.echo.event.user.UserDidMoveSliderEvent;
import taldevex.com.echo.event.user.UserDidPressButtonEvent;
import taldevex.com.echo.model.Playlist;
import taldevex.com.echo.model.Track;
import taldevex.com.echo.player.MediaPlayerService;
import taldevex.com.echo.util.StorageUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class serves as a mediator between {@link EchoBridge} and {@link MediaPlayerService}.
 */
public class EchoBridgeHandler  {

    /**
     * Used to bind the service, to build StorageUtil instances and to start the dial and SMS
     * activities.
     */
    private Context context;

    static String TAG = "TAG_ECHO_SERVICE";
    static String TAG2 = "ECHO_BRIDGE_HANDLER";

    /**
     * Registers for events before binding; binding is asynchronous, so player stays null until
     * onServiceConnected runs, and events that arrive first find no service: a playlist change is
     * reloaded once it connects, the others are dropped.
     */
    public EchoBridgeHandler(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
        bindService();
    }

    /**
     * The bound {@link MediaPlayerService}; null until the service is connected.
     */
    private MediaPlayerService player;

    /**
     * Stored to check if the service is bound.
     */
    boolean serviceBound = false;
    /**
     * Set when the playlist changed before the service connected, so that it reloads it then.
     */
    private boolean playlistChangedUnbound = false;
    /**
     * Receives the {@link MediaPlayerService} instance once the service is bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to MediaPlayerService, cast the IBinder and get MediaPlayerService instance
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            // The cast holds because the binder handed back for this bind is MediaPlayerService's
            // LocalBinder.
            player = binder.getService();
            serviceBound = true;
            // The playlist writes were already made in onPlaylistDidChangeEvent, so the service
            // now reads the newest stored playlist.
            if (playlistChangedUnbound) {
                playlistChangedUnbound = false;
                player.getDataFromMemory();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; onDestroy reads it to decide whether to stop the
            // service.
            serviceBound = false;
        }
    };

    /**
     * BIND_AUTO_CREATE starts MediaPlayerService if it is not running, and the connection result
     * arrives later through serviceConnection.
     */
    private void bindService() {
        if (!serviceBound) {
            Intent playerIntent = new Intent(context.getApplicationContext(),
                    MediaPlayerService.class);
            context.bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unregisters first so no further event reaches the service while it is being unbound and
     * stopped. The binding is always released; stop happens only if the connection was established.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        context.unbindService(serviceConnection);
        if (serviceBound) {
            //service is active
            player.stopService(new Intent(context.getApplicationContext(),
                    MediaPlayerService.class));
        }
    }

    /**
     * Returns the live position when the service is bound, and otherwise the progress last stored
     * through StorageUtil. Any exception is swallowed, so the result is 0 or whatever was read
     * before the failure; intValue drops any fraction of the player's value.
     */
    public int getProgress() {
        Log.i(TAG2, "getProgress");
        int progress = 0;
        try {
            if (player == null) {
                if (context == null) return 0;
                StorageUtil storageUtil = new StorageUtil(context);
                progress = storageUtil.loadTrackProgress();
            } else {
                progress = player.getProgress().intValue();
            }
        } catch (Exception ignored) {

        }
        return progress;
    }

    /**
     * Posts the current state as a one-element PlayerStateDidChangeEvent, which this same object
     * receives in onPlayerStateDidChangeEvent and forwards to EchoBridge. Nothing is posted when
     * unbound, ended or idle. Example: STATE_READY with playWhenReady false posts "paused", with
     * true posts "playing".
     */
    public void callPlayerStateEvents() {
        Log.i(TAG2, "callPlayerStateEvents");
        if(player == null) {
            return;
        }

        int states = player.getPlaybackState();
        Boolean playWhenReady = player.getPlayWhenReady();
        switch (states) {
            case ExoPlayer.STATE_BUFFERING: {
                EventBus.getDefault().post(
                        new PlayerStateDidChangeEvent(new String[]{"buffering"}));
                break;
            }
            case ExoPlayer.STATE_ENDED: {
                break;
            }
            case ExoPlayer.STATE_IDLE: {
                break;
            }
            case ExoPlayer.STATE_READY: {
                if (playWhenReady) {
                    EventBus.getDefault().post(
                            new PlayerStateDidChangeEvent(new String[]{"playing"}));
                } else {
                    EventBus.getDefault().post(
                            new PlayerStateDidChangeEvent(new String[]{"paused"}));
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Stores the new playlist and resets the index and progress to 0 before asking the service to
     * reload from storage. The service must run after the writes, or it reloads the old data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistDidChangeEvent(PlaylistDidChangeEvent e) {
        Log.i(TAG2, "onPlaylistDidChangeEvent " + e.playlist.tracks.size());
        // Only the first title is logged; the check keeps get(0) from failing on an empty
        // playlist.
        if (!e.playlist.tracks.isEmpty()) {
            Log.i(TAG2, "onPlaylistDidChangeEvent " + e.playlist.tracks.get(0).getTitle());
        }
        StorageUtil storageUtil = new StorageUtil(context);
        storageUtil.storePlaylist(e.playlist);
        storageUtil.storeTrackIndex(0);
        storageUtil.storeTrackProgress(0);
        if (player == null) {
            playlistChangedUnbound = true;
            return;
        }
        player.getDataFromMemory();
    }

    /**
     * The track is inserted at e.position, which must lie from 0 to the list size inclusive, or
     * add throws. Example: with 3 stored tracks, position 3 appends at the end and position 0 puts
     * it first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistAddTrackEvent(PlaylistAddTrackEvent e) {
        Log.i(TAG2, "onPlaylistAddTrackEvent");
        StorageUtil storageUtil = new StorageUtil(context.getApplicationContext());
        Playlist playlist = storageUtil.loadPlaylist();
        playlist.tracks.add(e.position, e.track);
        storageUtil.storePlaylist(playlist);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistDeleteTrackEvent(PlaylistDeleteTrackEvent e) {
        Log.i(TAG2, "onPlaylistDeleteTrackEvent");
        StorageUtil storageUtil = new StorageUtil(context.getApplicationContext());
        Playlist playlist = storageUtil.loadPlaylist();
        // intValue selects remove(int), so the track at that index is removed; passing the boxed
        // value would call remove(Object) and match no track.
        playlist.tracks.remove(e.position.intValue());
        storageUtil.storePlaylist(playlist);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistMoveTrackEvent(PlaylistMoveTrackEvent e) {
        Log.i(TAG2, "onPlaylistMoveTrackEvent");
        StorageUtil storageUtil = new StorageUtil(context.getApplicationContext());
        Playlist playlist = storageUtil.loadPlaylist();
        // The first track with a matching id is removed and reinserted at e.position, counted in
        // the list after removal. The break leaves the for-each loop right after the list is
        // changed, before the iterator can throw ConcurrentModificationException. Example: [A, B,
        // C] with A moved to 2 becomes [B, C] and then [B, C, A]. With no match, the playlist is
        // stored unchanged.
        for (Track track : playlist.tracks) {
            if (track.id.equals(e.track.id)) {
                playlist.tracks.remove(track);
                playlist.tracks.add(e.position, track);
                break;
            }
        }
        storageUtil.storePlaylist(playlist);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackDidChangeEvent(TrackDidChangeEvent e) {
        Log.i(TAG2, "onTrackDidChangeEvent");
        if(player == null) {
            return;
        }
        // Index is set before progress, so the progress applies to the newly chosen track.
        player.setCurrentTrackIndex(e.index);
        player.setCurrentTrackProgress(e.progress);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserDidMoveSliderEvent(UserDidMoveSliderEvent e) {
        Log.i(TAG2, "onUserDidMoveSliderEvent " + e.value.intValue());
        if(player == null) {
            return;
        }
        // The slider value is truncated to an int and passed as the seek position.
        player.seekToPosition(e.value.intValue());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserDidPressButtonEvent(UserDidPressButtonEvent e) {
        Log.i(TAG2, "onUserDidPressButtonEvent " + e.playerButton);
        // Only the four playback buttons need the bound service, and they return when it is
        // missing; the studio buttons only start activities.
        switch (e.playerButton) {
            case play: {
                if(player == null) {
                    return;
                }
                player.playMedia();
                break;
            }
            case pause: {
                if(player == null) {
                    return;
                }
                player.pauseMedia();
                break;
            }
            case next: {
                if(player == null) {
                    return;
                }
                player.skipToNext();
                break;
            }
            case back: {
                if(player == null) {
                    return;
                }
                player.skipToPrevious();
                break;
            }
            case studio_call: {
                // The value is parsed as a URI, so it must carry the tel: scheme, as the fallback
                // does. ACTION_DIAL opens the dialer with the number filled in and does not place
                // the call.
                String phoneNumber = e.phoneNumber;
                if (e.phoneNumber == null) {
                    phoneNumber = "tel:70000000000";
                }

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(phoneNumber));
                context.startActivity(intent);
                break;
            }
            case studio_sms: {
                // Unlike the call case, the number goes into the "address" extra without a tel:
                // prefix.
                String phoneNumber = e.phoneNumber;
                if (e.phoneNumber == null) {
                    phoneNumber = "70000000001";
                }

                // From KitKat on, the send intent is aimed at the default SMS app when the system
                // reports one; with none, any app that handles text/plain ACTION_SEND may take it.
                // Older versions open the SMS screen through the mms-sms content type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra("address", phoneNumber);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                    if (defaultSmsPackageName != null) {
                        sendIntent.setPackage(defaultSmsPackageName);
                    }
                    context.startActivity(sendIntent);
                } else {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.putExtra("address", phoneNumber);
                    sendIntent.putExtra("sms_body", "message");
                    context.startActivity(sendIntent);
                }
                break;
            }
        }
    }

    /**
     * Appends the incoming tracks to the stored playlist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppendPlaylistEvent(AppendPlaylistEvent e) {
        Log.i(TAG2, "onAppendPlaylistEvent");
        StorageUtil storageUtil = new StorageUtil(context.getApplicationContext());
        Playlist playlist = storageUtil.loadPlaylist();
        // The new tracks go after the existing ones, in the order of e.tracks; as with the other
        // track edits, the service is not asked to reload.
        playlist.tracks.addAll(e.tracks);
        storageUtil.storePlaylist(playlist);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSplashVisibilityEvent(SplashVisibilityDidChangeEvent e) {
        // Splash, state, player state and banner events are passed on unchanged to the shared
        // EchoBridge.
        EchoBridge.shared.splashVisibilityChange(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStateDidChangeEvent(StateDidChangeEvent e) {
        Log.i(TAG2, "onStateDidChangeEvent ");
        EchoBridge.shared.stateDidChange(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressDidChangeEvent(ProgressDidChangeEvent e) {
        // Only logs the event; nothing is forwarded.
        Log.i(TAG2, "onProgressDidChangeEvent");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerStateDidChangeEvent(PlayerStateDidChangeEvent e) {
        // Reads playerStates[0], so the array must hold at least one entry; callPlayerStateEvents
        // always posts one.
        Log.i(TAG2, "onPlayerStateDidChangeEvent " + e.playerStates[0]);
        EchoBridge.shared.playerStateDidChange(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerReady(BannerReady e) {
        EchoBridge.shared.onBannerReady(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerDidHide(BannerDidHide e) {
        EchoBridge.shared.onBannerDidHide(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerDidShow(BannerDidShow e) {
        EchoBridge.shared.onBannerDidShow(e);
    }
}
