/*
 * Holds the list Gson fills from the JSON key "content"; the list stays null when that key is
 * absent.
 */
package taldevex.com.echo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import taldevex.com.echo.model.program.Program;

import java.util.List;

public class Programs {

    @Expose
    @SerializedName("content")
    private List<Program> content = null;

    public List<Program> getContent() {
        return content;
    }

    public void setContent(List<Program> content) {
        this.content = content;
    }

}
