/*
 * Holds the list Gson fills from the JSON key "content"; getContent returns null when that key was
 * absent.
 */
package taldevex.com.echo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Subscriptions {

    @Expose
    @SerializedName("content")
    private List<Subscription> content = null;

    public List<Subscription> getContent() {
        return content;
    }

    public void setContent(List<Subscription> content) {
        this.content = content;
    }

}
