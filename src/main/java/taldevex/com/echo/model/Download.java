/*
 * Pairs a source URL with a local file path and turns them into a JSON object.
 */
package taldevex.com.echo.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloaded audio file: the URL it came from and the local path it is stored at.
 */
public class Download implements JSONable {

    private String url;

    private String filePath;

    public Download() {
    }

    public Download(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("filePath", filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
