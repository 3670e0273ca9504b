/*
 * Walks through a playlist's tracks while keeping the current index and a progress value in
 * seconds. getNextTrack and getPreviousTrack move the index according to mode, and each returns
 * the track at the new position through getCurrentTrack. An empty list, or moving past either end
 * in repeatNone, throws NullPointerException instead of returning null.
 */
package taldevex.com.echo.player;

import android.util.Log;

import taldevex.com.echo.model.Playlist;
import taldevex.com.echo.model.Track;

import java.util.ArrayList;

public class AudioPlaylist {

    private Playlist playlistInfo;
    private Integer currentTrackIndex;
    private Integer currentTrackProgress;
    private ArrayList<Track> tracks;

    /**
     * Starts as repeatAll, so next and previous wrap around unless a caller changes it.
     */
    public Mode mode = Mode.repeatAll;

    public AudioPlaylist(Playlist playlist, Integer startAtIndex, Integer startAtProgressSeconds) {
        this.playlistInfo = playlist;
        this.currentTrackIndex = startAtIndex;
        // The same list object as playlist.tracks, not a copy, so changes made through either one
        // show up in both. A null list is replaced with a new empty list that the playlist does
        // not see.
        this.tracks = playlist.tracks;
        currentTrackProgress = startAtProgressSeconds;

        if (this.tracks == null) this.tracks = new ArrayList<>();
    }

    public void setCurrentTrackIndex(Integer currentTrackIndex) {
        this.currentTrackIndex = currentTrackIndex;
    }

    public Integer getCurrentTrackIndex() {
        return currentTrackIndex;
    }

    public Integer getCurrentTrackProgress() {
        Log.v("TAG_ECHO_SERVICE", "getCurrentTrackProgress: " + currentTrackProgress);
        return currentTrackProgress;
    }

    public void setCurrentTrackProgress(Integer currentTrackProgress) {
        Log.v("TAG_ECHO_SERVICE", "setCurrentTrackProgress: " + currentTrackProgress);

        this.currentTrackProgress = currentTrackProgress;
    }

    /**
     * Throws NullPointerException when the list is empty or the index is at or past the end. A
     * negative index reaches ArrayList.get, which throws IndexOutOfBoundsException.
     */
    public Track getCurrentTrack() {
        if (tracks.size() > 0) {

            if (currentTrackIndex < tracks.size()) {
                return tracks.get(currentTrackIndex);
            } else {
                throw new NullPointerException();
            }
        }

        throw new NullPointerException();
    }

    public Playlist getPlaylistInfo() {
        return playlistInfo;
    }

    public Integer getCount() {
        return tracks.size();
    }

    public Track getNextTrack() {
        if (tracks.size() == 0) {
            throw new NullPointerException();
        }

        // repeatNone moves on and throws past the last track, and repeatOne returns the current
        // track without moving. repeatAll wraps, so index 2 of 3 tracks becomes 0.
        switch (mode) {
            case repeatNone:
                if (!isNextTrackAvailable()) throw new NullPointerException();
                this.currentTrackIndex++;
                return getCurrentTrack();
            case repeatOne:
                return getCurrentTrack();
            case repeatAll:
                this.currentTrackIndex++;
                if (this.currentTrackIndex == tracks.size()) this.currentTrackIndex = 0;
                return getCurrentTrack();
        }

        throw new NullPointerException();
    }

    /**
     * True only when at least one track follows: with 3 tracks, index 1 gives true and index 2
     * gives false.
     */
    public boolean isNextTrackAvailable() {
        Log.i("test", "count: " + currentTrackIndex + " " + tracks.size());
        if (currentTrackIndex < tracks.size()-1)
            return true;

        return false;
    }

    public Track getPreviousTrack() {
        if (tracks.size() == 0) {
            throw new NullPointerException();
        }

        switch (mode) {
            case repeatNone:
                // Moves back and throws before the first track.
                if (this.currentTrackIndex <= 0) throw new NullPointerException();
                this.currentTrackIndex--;
                return getCurrentTrack();
            case repeatOne:
                return getCurrentTrack();
            case repeatAll:
                // Wraps backwards, so index 0 of 3 tracks becomes -1 and then 2.
                this.currentTrackIndex--;
                if (this.currentTrackIndex < 0) currentTrackIndex = tracks.size() - 1;
                return getCurrentTrack();
        }

        throw new NullPointerException();
    }

    public void append(ArrayList<Track> newTracks) {
    }

    public enum Mode {
        repeatNone,
        repeatOne,
        repeatAll
    }
}
