/*
 * Carries one string read from or written to JSON under the key "fresh_at", through Gson
 * annotations.
 */
package taldevex.com.echo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details {
    @Expose
    @SerializedName("fresh_at")
    private String fresh_at;

    public String getFresh_at() {
        return fresh_at;
    }

    public void setFresh_at(String fresh_at) {
        this.fresh_at = fresh_at;
    }
}
