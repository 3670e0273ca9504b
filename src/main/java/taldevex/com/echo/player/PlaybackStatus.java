/*
 * Tells whether playback is running or paused.
 */
package taldevex.com.echo.player;

public enum  PlaybackStatus {
    PLAYING,
    PAUSED
}
