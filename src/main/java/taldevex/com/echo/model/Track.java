/*
 * Holds one playable item: public id, url and image fields plus a private title and duration that
 * the getters clean. toJSONObject builds its output through those getters, so it always carries a
 * title string and a numeric duration even when they were never set. Playlist.toJSONObject
 * serializes each of its tracks through this method.
 */
package taldevex.com.echo.model;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Track implements JSONable {
    public Integer id;

    public String cover_url;

    /**
     * название интервью, трансляция, описание
     */
    private String title;

    /**
     * длительность
     */
    private Integer duration;

    private Random randomGenerator = new Random();
    private ArrayList<String> images = new ArrayList<>();

    public String image_url;

    public String url;

    public Track() {

        images.add("https://cdn.example/att/element-13187-picture-165.jpg");
        images.add("https://cdn.example/att/element-13053-picture-165.jpg");
        images.add("https://cdn.example/att/element-13073-picture-165.jpg");
        images.add("https://cdn.example/att/element-492518-picture-165.jpg");
        images.add("https://cdn.example/att/element-13202-picture-165.jpg");
    }

    public String getTitle() {

        // Null gives an empty string, and both line-break characters are removed without adding a
        // space, so "A\r\nB" becomes "AB".
        if (title == null) return "";
        String retValue = title.replace("\n", "");
        retValue = retValue.replace("\r", "");
        return retValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage_url() {
        return cover_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public Integer getDuration() {

        // An unset duration reads as 0 rather than null.
        if (duration == null) return 0;
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getFile() {

        return url;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so an unset id or url is simply missing
            // from the result. A JSONException only gets printed, and the object built up to that
            // point is still returned.
            json.put("id", id);
            json.put("url", url);
            json.put("title", getTitle());
            json.put("duration", getDuration());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
