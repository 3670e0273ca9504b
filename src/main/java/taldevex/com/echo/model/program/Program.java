package taldevex.com.echo.model.program;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of the "content" list of api/bcasts.json. Fields whose shape the app never reads are
 * kept as JsonElement so that the program's JSON survives a round trip through Gson.
 */
public class Program {

    @Expose
    @SerializedName("announce")
    private String announce;

    /**
     * Дата выхода в формате yyyy-MM-dd'T'HH:mm:ss
     */
    @Expose
    @SerializedName("approved_at")
    private String approved_at;

    @Expose
    @SerializedName("avatar")
    private JsonElement avatar;

    /**
     * The server sends false when there are no guests; AutoDownloadsService turns it into [].
     */
    @Expose
    @SerializedName("guests")
    private List<JsonElement> guests;

    @Expose
    @SerializedName("has_audio")
    private Boolean has_audio;

    @Expose
    @SerializedName("has_text")
    private Boolean has_text;

    @Expose
    @SerializedName("has_video")
    private Boolean has_video;

    @Expose
    @SerializedName("hosts")
    private JsonElement hosts;

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("n_comments")
    private Integer n_comments;

    @Expose
    @SerializedName("n_likes")
    private Integer n_likes;

    @Expose
    @SerializedName("n_views")
    private Integer n_views;

    @Expose
    @SerializedName("program")
    private JsonElement program;

    @Expose
    @SerializedName("sound")
    private List<Sound> sound;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("url")
    private String url;

    public String getApprovedAt() {
        return approved_at;
    }

    public List<Sound> getSound() {
        return sound;
    }
}
