/*
 * Checks how playlist commands from the page change the playlist, track index and progress kept in
 * StorageUtil, and what the player then reports in state-did-change. Each test starts from
 * playlist 1 with tracks 1, 2 and 3, built as JSON by track() and changePlaylist(). Edits by
 * position (add, delete, move, append) are verified by reading the stored track ids back. One test
 * sends events straight to a fresh EchoBridgeHandler before its service connects: the track and
 * slider events are expected to be dropped, while the new playlist still reaches the player.
 */
package taldevex.com.echo.bridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import taldevex.com.echo.AppHost;
import taldevex.com.echo.event.player.TrackDidChangeEvent;
import taldevex.com.echo.event.playlist.PlaylistDidChangeEvent;
import taldevex.com.echo.event.user.UserDidMoveSliderEvent;
import taldevex.com.echo.model.Playlist;
import taldevex.com.echo.model.Track;
import taldevex.com.echo.util.StorageUtil;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private StorageUtil storage;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        storage = new StorageUtil(RuntimeEnvironment.getApplication());
        changePlaylist(1, 1, 2, 3);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static String track(int id) {
        // Each track gets title T<id> and a URL ending <id>.mp3, so a test can tell tracks apart
        // by id, title or URL.
        return "{\"id\":" + id + ",\"title\":\"T" + id + "\",\"url\":\"http://backend.example/" + id + ".mp3\"}";
    }

    /**
     * With no trackIds the tracks array is empty, which emptyPlaylistIsStored relies on.
     */
    private static void changePlaylist(int id, int... trackIds) throws Exception {
        StringBuilder tracks = new StringBuilder();
        for (int trackId : trackIds) {
            tracks.append(tracks.length() == 0 ? "" : ",").append(track(trackId));
        }
        AppHost.call("playlist-did-change",
                "{\"playlist\":{\"id\":" + id + ",\"type\":\"x\",\"tracks\":[" + tracks + "]}}");
    }

    private List<Integer> storedIds() {
        List<Integer> ids = new ArrayList<>();
        for (Track track : storage.loadPlaylist().tracks) {
            ids.add(track.id);
        }
        return ids;
    }

    @Test
    public void playlistDidChangeStoresItResetsIndexAndProgressAndTheServiceReloads() throws Exception {
        // "next" moves the index from 0 to 1 and the slider sets progress 20, so the reset after
        // changing playlists is visible.
        AppHost.call("user-did-press-button", "{\"button_type\":\"next\"}");
        AppHost.call("user-did-move-slider", "{\"value\":20}");
        assertEquals(1, storage.loadTrackIndex());
        assertEquals(20, storage.loadTrackProgress());

        changePlaylist(2, 7, 8);
        assertEquals(Arrays.asList(7, 8), storedIds());
        assertEquals("T7", storage.loadPlaylist().tracks.get(0).getTitle());
        assertEquals(0, storage.loadTrackIndex());
        assertEquals(0, storage.loadTrackProgress());

        // Pressing play makes the player report its state. The latest state must show playlist 2
        // at track 0, which shows the service reloaded the stored playlist.
        AppHost.call("user-did-press-button", "{\"button_type\":\"play\"}");
        List<JSONObject> states = AppHost.calls("state-did-change");
        JSONObject state = new JSONObject(states.get(states.size() - 1).getString("data"));
        assertEquals(2, state.getJSONObject("playlist").getInt("id"));
        assertEquals(0, state.getJSONObject("current").getInt("track"));
    }

    @Test
    public void emptyPlaylistIsStored() throws Exception {
        changePlaylist(3);
        assertEquals(new ArrayList<Integer>(), storedIds());
        assertEquals(3, (int) storage.loadPlaylist().id);
    }

    @Test
    public void eventsBeforeTheServiceConnectsAreDroppedButTheNewPlaylistIsLoadedOnConnecting() throws Exception {
        Playlist playlist = storage.loadPlaylist();
        // The playlist is renumbered to 2 before being sent, so a later state showing 2 tells it
        // apart from stored playlist 1.
        playlist.id = 2;
        EchoBridgeHandler handler = new EchoBridgeHandler(RuntimeEnvironment.getApplication());
        // Track index 5 and slider value 5.0 are sent before the connection; track 0 in the final
        // state shows they were dropped.
        handler.onTrackDidChangeEvent(new TrackDidChangeEvent(1, 5));
        handler.onUserDidMoveSliderEvent(new UserDidMoveSliderEvent(5.0));
        handler.onPlaylistDidChangeEvent(new PlaylistDidChangeEvent(playlist));
        AppHost.idle();

        AppHost.call("user-did-press-button", "{\"button_type\":\"play\"}");
        List<JSONObject> states = AppHost.calls("state-did-change");
        JSONObject state = new JSONObject(states.get(states.size() - 1).getString("data"));
        assertEquals(2, state.getJSONObject("playlist").getInt("id"));
        assertEquals(0, state.getJSONObject("current").getInt("track"));
        // Destroys the extra handler this test made.
        handler.onDestroy();
    }

    @Test
    public void addTrackInsertsItAtThePosition() throws Exception {
        // Position 1 inserts before track 2, so [1,2,3] becomes [1,4,2,3].
        AppHost.call("playlist-add-track", "{\"track\":" + track(4) + ",\"position\":1}");
        assertEquals(Arrays.asList(1, 4, 2, 3), storedIds());
        assertEquals("http://backend.example/4.mp3", storage.loadPlaylist().tracks.get(1).url);
    }

    @Test
    public void deleteTrackRemovesThePosition() throws Exception {
        // Deletion goes by position: removing index 1 from [1,2,3] leaves [1,3].
        AppHost.call("playlist-delete-track", "{\"track\":" + track(2) + ",\"position\":1}");
        assertEquals(Arrays.asList(1, 3), storedIds());
    }

    @Test
    public void moveTrackMovesThatTrackToThePosition() throws Exception {
        // Only the id is sent; track 3 moves to index 0, giving [3,1,2].
        AppHost.call("playlist-move-track", "{\"track\":{\"id\":3},\"position\":0}");
        assertEquals(Arrays.asList(3, 1, 2), storedIds());
    }

    @Test
    public void appendPlaylistAddsTheTracksAtTheEnd() throws Exception {
        AppHost.call("append-playlist", "{\"tracks\":[" + track(5) + "," + track(6) + "]}");
        assertEquals(Arrays.asList(1, 2, 3, 5, 6), storedIds());
    }
}
