/*
 * Event that pairs a PlayerButton with a phone number string. The constructor stores both without
 * checks, so either field may be null, and it also supplies a fixed handler name.
 */
package taldevex.com.echo.event.user;

import taldevex.com.echo.event.BaseEvent;
import taldevex.com.echo.model.PlayerButton;

public class UserDidPressButtonEvent extends BaseEvent {

    public PlayerButton playerButton;
    public String phoneNumber;

    public UserDidPressButtonEvent(PlayerButton playerButton, String phoneNumber) {
        this.playerButton = playerButton;
        this.phoneNumber = phoneNumber;
    }

    public static String handlerName() {
        return "user-did-press-button";
    }
}
