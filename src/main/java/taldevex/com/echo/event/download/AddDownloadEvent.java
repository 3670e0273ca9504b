/*
 * Event that carries a url and a json string. The constructor stores both exactly as given, with
 * no parsing or validation.
 */
package taldevex.com.echo.event.download;

import taldevex.com.echo.event.BaseEvent;

public class AddDownloadEvent extends BaseEvent {
    public String url;
    public String json;

    public AddDownloadEvent(String url, String json) {
        this.url = url;
        this.json = json;
    }

    public static String handlerName() {
        return "add-download";
    }
}
