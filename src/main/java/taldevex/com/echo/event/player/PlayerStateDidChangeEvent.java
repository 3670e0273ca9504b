/*
 * Event that carries zero or more player state strings in an array.
 */
package taldevex.com.echo.event.player;

import taldevex.com.echo.event.BaseEvent;

public class PlayerStateDidChangeEvent extends BaseEvent {
    public String[] playerStates;

    /**
     * This constructor takes varargs. A call with no arguments stores an empty array, and passing
     * an existing array stores that same array, not a copy.
     */
    public PlayerStateDidChangeEvent(String... playerStates) {
        this.playerStates = playerStates;
    }

    public static String handlerName() {
        return "player-state-did-change";
    }
}
