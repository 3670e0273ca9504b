/*
 * Event that wraps an InternalCommand with optional page, url, token and expiration values, and
 * supplies a fixed handler name.
 */
package taldevex.com.echo.event;

import taldevex.com.echo.model.InternalCommand;

public class InternalCommandEvent extends BaseEvent {

    public InternalCommand command;
    public String page;
    public String url;
    public String token;
    /**
     * This is a boxed Long, so it stays null whenever the one-argument constructor is used.
     */
    public Long expirationTime;

    /**
     * Sets only the command. The page, url, token and expirationTime fields all stay null.
     */
    public InternalCommandEvent(InternalCommand command) {
        this.command = command;
    }

    public InternalCommandEvent(InternalCommand command, String page, String url, String token, Long expirationTime) {
        this.command = command;
        this.page = page;
        this.url = url;
        this.token = token;
        this.expirationTime = expirationTime;
    }

    public static String handlerName() {
        return "internal-command";
    }
}
