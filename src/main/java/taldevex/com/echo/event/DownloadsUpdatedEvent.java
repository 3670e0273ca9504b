/*
 * Event that carries a downloads value as one plain string, along with a fixed handler name.
 */
package taldevex.com.echo.event;

public class DownloadsUpdatedEvent extends BaseEvent {
    public String downloads;

    public DownloadsUpdatedEvent(String downloads) {
        this.downloads = downloads;
    }

    public static String handlerName() {
        return "downloads-updated";
    }
}
