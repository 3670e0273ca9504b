/*
 * Event that carries a single url string together with its fixed remove-download handler name.
 */
package taldevex.com.echo.event.download;

import taldevex.com.echo.event.BaseEvent;

public class RemoveDownloadEvent extends BaseEvent {
    public String url;

    public RemoveDownloadEvent(String url) {
        this.url = url;
    }

    public static String handlerName() {
        return "remove-download";
    }
}
