/*
 * Event that holds a list of Download models and can turn them into a JSON object stored under a
 * downloads key.
 */
package taldevex.com.echo.event.download;

import taldevex.com.echo.event.BaseEvent;
import taldevex.com.echo.model.Download;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDownloadsEvent extends BaseEvent {
    public ArrayList<Download> downloads;

    public GetDownloadsEvent(ArrayList<Download> downloads) {
        this.downloads = downloads;
    }

    /**
     * Builds an object of the form {"downloads": [...]}, with one toJSONObject entry per download
     * in list order. An empty list gives an empty array, and a null list throws
     * NullPointerException.
     */
    public JSONObject downloadsJSON() {
        JSONArray array = new JSONArray();
        for (Download download : this.downloads) {
            array.put(download.toJSONObject());
        }

        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("downloads", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObject;
    }

    public static String handlerName() {
        return "get-downloads";
    }
}
