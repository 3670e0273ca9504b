/*
 * Builds an org.json object for a playlist with its id, type and the serialized form of each of
 * its tracks, in list order.
 */
package taldevex.com.echo.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist implements JSONable {

    public Integer id;

    public String type;

    public ArrayList<Track> tracks;

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("type", type);
            // When tracks is null the "tracks" key is left out entirely, and org.json's put drops
            // the "id" or "type" key when that value is null.
            if (tracks != null) {
                JSONArray items = new JSONArray();
                for (Track track : tracks) {
                    items.put(track.toJSONObject());
                }
                json.put("tracks", items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
