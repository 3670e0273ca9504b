/*
 * Robolectric tests that drive the app's media player the way the page and the system do: named
 * handler calls through AppHost, the service's start commands, media button key events, audio
 * focus callbacks and broadcasts. Each test then checks what was sent back to the page
 * (player-state-did-change, state-did-change, progress-did-change) and what StorageUtil stored.
 * setUp starts the host, takes the service's platform session into the static field the two
 * shadows route to, and loads a three-track playlist. tearDown stops the host and resets the
 * static state that other tests would otherwise inherit.
 */
package taldevex.com.echo.player;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import taldevex.com.echo.AppHost;
import taldevex.com.echo.util.StorageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerTest.RoutedTransportControls.class, PlayerTest.RoutedController.class})
public class PlayerTest {

    /**
     * The host has no media session service: these shadows take its part, handing a controller's
     * commands and media buttons to the service's session as Android does.
     */
    private static MediaSession session;

    // Calls a hidden dispatch method of the session by reflection. A caller RemoteUserInfo
    // (package "android", this process's pid and uid) is put first, then the given arguments; for
    // example, route("dispatchMediaButton", intent) calls dispatchMediaButton(callerInfo, intent).
    // session must have been set by setUp.
    private static void route(String dispatch, ClassParameter<?>... args) {
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                new MediaSessionManager.RemoteUserInfo("android", Process.myPid(), Process.myUid()));
        System.arraycopy(args, 0, all, 1, args.length);
        ReflectionHelpers.callInstanceMethod(session, dispatch, all);
    }

    // Each transport command goes to the session's matching dispatch method, so the service's
    // session callback handles it as it would a real controller's command.
    @Implements(MediaController.TransportControls.class)
    public static class RoutedTransportControls {
        @Implementation
        protected void play() {
            route("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            route("dispatchPause");
        }

        @Implementation
        protected void stop() {
            route("dispatchStop");
        }

        @Implementation
        protected void skipToNext() {
            route("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            route("dispatchPrevious");
        }
    }

    // Wraps the key event in an ACTION_MEDIA_BUTTON intent for the session, and reports it handled
    // whatever the session does with it.
    @Implements(MediaController.class)
    public static class RoutedController extends ShadowMediaController {
        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            route("dispatchMediaButton", ClassParameter.from(Intent.class,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
            return true;
        }
    }

    private Context app;
    private StorageUtil storage;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        storage = new StorageUtil(app);
        // The service exists once AppHost.start returns; its mediaSession field holds a
        // MediaSessionCompat, and the framework session inside it is what route() dispatches to.
        session = (MediaSession) ((MediaSessionCompat) ReflectionHelpers.getField(service(), "mediaSession")).getMediaSession();
        // Three tracks, A, B and C, at indexes 0 to 2 in playlist 1; the index, title and track
        // assertions below all rely on this order.
        AppHost.call("playlist-did-change", "{\"playlist\":{\"id\":1,\"type\":\"x\",\"tracks\":["
                + "{\"id\":1,\"title\":\"A\",\"url\":\"http://backend.example/a.mp3\"},"
                + "{\"id\":2,\"title\":\"B\",\"url\":\"http://backend.example/b.mp3\"},"
                + "{\"id\":3,\"title\":\"C\",\"url\":\"http://backend.example/c.mp3\"}]}}");
    }

    @After
    public void tearDown() {
        AppHost.stop();
        // trackMillis is static and one test shortens it, so it is put back to 60000 for the tests
        // that follow.
        AppHost.trackMillis = 60000;
        session = null;
    }

    private static MediaPlayerService service() {
        return AppHost.service.get();
    }

    private static void press(String button) throws Exception {
        AppHost.call("user-did-press-button", "{\"button_type\":\"" + button + "\"}");
    }

    // Calls onStartCommand directly (flags 0, start id 1), then idles so the work the service
    // posts has run before the test asserts.
    private static void command(Intent intent) {
        service().onStartCommand(intent, 0, 1);
        AppHost.idle();
    }

    // Only an ACTION_DOWN event is sent.
    private static void key(int keyCode) {
        command(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    // Each recorded call keeps its payload as a JSON string under "data"; these are parsed and
    // returned in the order they were sent.
    private static List<JSONObject> sent(String handlerName) throws Exception {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject call : AppHost.calls(handlerName)) {
            data.add(new JSONObject(call.getString("data")));
        }
        return data;
    }

    // Throws if nothing was sent to that handler, so a missing update fails the test.
    private static JSONObject last(String handlerName) throws Exception {
        List<JSONObject> data = sent(handlerName);
        return data.get(data.size() - 1);
    }

    private static String playerState() throws Exception {
        return last("player-state-did-change").getJSONArray("player_states").getString(0);
    }

    private static double seconds() {
        return service().getProgress();
    }

    @Test
    public void playReachesThePageTicksEachSecondAndPauseStoresProgress() throws Exception {
        press("play");
        AppHost.idleFor(3500);
        assertEquals("playing", playerState());
        assertEquals(0, last("state-did-change").getJSONObject("current").getInt("track"));
        assertEquals(1, last("state-did-change").getJSONObject("playlist").getInt("id"));
        List<JSONObject> ticks = sent("progress-did-change");
        assertEquals(3, ticks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, ticks.get(i).getDouble("value"), 0.01);
        }

        press("pause");
        assertEquals("paused", playerState());
        assertEquals(3, storage.loadTrackProgress());
        AppHost.idleFor(3000);
        assertEquals(3, sent("progress-did-change").size());
    }

    // 1.5 s gives one tick, and the next 3 s after the skip give three more, 4 in all; a second
    // timer left running by the skip would push the count above 4.
    @Test
    public void skippingWhilePlayingKeepsOneTickASecond() throws Exception {
        press("play");
        AppHost.idleFor(1500);
        press("next");
        AppHost.idleFor(3000);
        assertEquals(4, sent("progress-did-change").size());
    }

    @Test
    public void unknownButtonIsAnsweredAndChangesNothing() throws Exception {
        // An unknown button type gets its own data back as the answer.
        assertEquals("{\"button_type\":\"rewind\"}", AppHost.call("user-did-press-button", "{\"button_type\":\"rewind\"}"));
        assertFalse(service().isPlaying());
    }

    @Test
    public void repeatNoneMovesThroughTheListAndStopsAtItsEnds() {
        // Starts at index 1 (B), so one next reaches C, the last track. In repeatNone, stepping
        // past either end throws NullPointerException, and the failed step leaves the position
        // where it was: previous after the throw at C gives B.
        AudioPlaylist playlist = new AudioPlaylist(storage.loadPlaylist(), 1, 0);
        playlist.mode = AudioPlaylist.Mode.repeatNone;
        assertEquals("C", playlist.getNextTrack().getTitle());
        assertThrows(NullPointerException.class, playlist::getNextTrack);
        assertEquals("B", playlist.getPreviousTrack().getTitle());
        assertEquals("A", playlist.getPreviousTrack().getTitle());
        assertThrows(NullPointerException.class, playlist::getPreviousTrack);
    }

    @Test
    public void nextAndBackStoreTheIndexWrappingAround() throws Exception {
        // From index 0: next gives 1, back gives 0, back wraps to 2, and next wraps to 0. The
        // buttons also leave the player playing.
        int[] expected = {1, 0, 2, 0};
        String[] buttons = {"next", "back", "back", "next"};
        for (int i = 0; i < buttons.length; i++) {
            press(buttons[i]);
            assertEquals(buttons[i], expected[i], storage.loadTrackIndex());
        }
        assertTrue(service().isPlaying());
    }

    @Test
    public void trackDidChangePlaysThatTrackFromThatSecond() throws Exception {
        // Sets track 2 and a start second of 30, which play then reports as the current state.
        AppHost.call("track-did-change", "{\"index\":2,\"progress\":30}");
        press("play");
        JSONObject current = last("state-did-change").getJSONObject("current");
        assertEquals(2, current.getInt("track"));
        assertEquals(30, current.getInt("progress"));
    }

    @Test
    public void sliderSeeksToTheWholeSecondAndStoresIt() throws Exception {
        press("play");
        // 42.9 is cut to 42 when stored; one second later the tick reads 43.
        AppHost.call("user-did-move-slider", "{\"value\":42.9}");
        assertEquals(42, storage.loadTrackProgress());
        AppHost.idleFor(1000);
        assertEquals(43, last("progress-did-change").getDouble("value"), 0.01);
    }

    @Test
    public void seekToTheStartIsNotUndoneByTheTrackStartProgress() throws Exception {
        // Track 0 starts at 30 s. After seeking to 0, half a second later the progress must read
        // 0.5, not 30.5, so the track's start second is not applied again.
        AppHost.call("track-did-change", "{\"index\":0,\"progress\":30}");
        press("play");
        AppHost.idleFor(1500);
        AppHost.call("user-did-move-slider", "{\"value\":0}");
        AppHost.idleFor(500);
        assertEquals(0.5, last("progress-did-change").getDouble("value"), 0.01);
        assertEquals(0, storage.loadTrackProgress());
    }

    @Test
    public void trackEndPlaysTheNextTrackUntilTheLastEnds() throws Exception {
        // Tracks end after 2 s. At 2.5 s track 1 plays. By 7.5 s track 2 has ended at about 6 s,
        // and the player stays on index 2 paused instead of wrapping to track 0.
        AppHost.trackMillis = 2000;
        press("play");
        AppHost.idleFor(2500);
        assertEquals(1, storage.loadTrackIndex());
        assertEquals(1, last("state-did-change").getJSONObject("current").getInt("track"));
        AppHost.idleFor(5000);
        assertEquals(2, storage.loadTrackIndex());
        assertEquals(2, last("state-did-change").getJSONObject("current").getInt("track"));
        assertEquals("paused", playerState());
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        // Forward adds 10 s (1 to 11), and replay takes them off again (11 to 1). A second
        // ACTION_PLAY while playing pauses, and ACTION_STOP reports "stopped".
        command(new Intent(MediaPlayerService.ACTION_PLAY));
        assertTrue(service().isPlaying());
        AppHost.idleFor(1000);
        command(new Intent(MediaPlayerService.ACTION_FORWARD));
        assertEquals(11, seconds(), 0.01);
        command(new Intent(MediaPlayerService.ACTION_REPLAY));
        assertEquals(1, seconds(), 0.01);
        command(new Intent(MediaPlayerService.ACTION_NEXT));
        assertEquals(1, storage.loadTrackIndex());
        command(new Intent(MediaPlayerService.ACTION_PREVIOUS));
        assertEquals(0, storage.loadTrackIndex());
        command(new Intent(MediaPlayerService.ACTION_PAUSE));
        assertFalse(service().isPlaying());
        assertEquals("paused", playerState());
        command(new Intent(MediaPlayerService.ACTION_PLAY));
        assertTrue(service().isPlaying());
        command(new Intent(MediaPlayerService.ACTION_PLAY));
        assertFalse(service().isPlaying());
        command(new Intent(MediaPlayerService.ACTION_STOP));
        assertEquals("stopped", playerState());
    }

    @Test
    public void notificationActionsStillWorkAfterTheActivityUnbinds() throws Exception {
        // Unbinding must not stop the service from handling the notification's commands.
        service().onUnbind(new Intent(app, MediaPlayerService.class));
        command(new Intent(MediaPlayerService.ACTION_PLAY));
        assertTrue(service().isPlaying());
    }

    @Test
    public void mediaButtonsToggleAndSeekTenSeconds() throws Exception {
        // The next and previous media keys seek by 10 s (1 to 11 and back to 1) and do not change
        // the track.
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service().isPlaying());
        AppHost.idleFor(1000);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(11, seconds(), 0.01);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, seconds(), 0.01);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service().isPlaying());
    }

    @Test
    public void focusLossPausesAndGainResumesOnlyWhatWasPlaying() throws Exception {
        press("play");
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is the one the service gave in its last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        AppHost.idle();
        assertFalse(service().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.idle();
        assertTrue(service().isPlaying());

        // After a pause by the user, a transient loss followed by a gain must not start playback
        // again.
        press("pause");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.idle();
        assertFalse(service().isPlaying());
    }

    @Test
    public void noisyHeadsetUnplugAndBluetoothDisconnectPause() throws Exception {
        // Unplugging a headset sends state 0 and plugging one in sends 1; only the unplug pauses.
        Intent[] pausing = {
                new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0),
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)};
        Intent[] harmless = {
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1),
                new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)};
        press("play");
        for (Intent intent : harmless) {
            app.sendBroadcast(intent);
            AppHost.idle();
            assertTrue(intent.getAction(), service().isPlaying());
        }
        // Playback is started again before each broadcast, so each of them is checked for pausing
        // on its own.
        for (Intent intent : pausing) {
            press("play");
            app.sendBroadcast(intent);
            AppHost.idle();
            assertFalse(intent.getAction(), service().isPlaying());
        }
    }

    @Test
    public void studioCallOpensTheDialerAndStudioSmsTheSmsApp() throws Exception {
        // The phone number in the button data becomes the data of the dial intent.
        AppHost.call("user-did-press-button", "{\"button_type\":\"studio_call\",\"phone_number\":\"tel:+74950000000\"}");
        Intent dial = shadowOf(AppHost.activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+74950000000"), dial.getData());

        press("studio_sms");
        Intent sms = shadowOf(AppHost.activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        // The button data gives no number here, so this address comes from the app itself.
        assertEquals("70000000001", sms.getStringExtra("address"));
    }
}
