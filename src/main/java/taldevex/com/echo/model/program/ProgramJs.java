/*
 * Stores one downloaded JSON document along with its bookkeeping, read and written by Gson: the
 * raw JSON text, the download time as text and in milliseconds, a fresh_at number, the owning
 * subscription id (JSON key "id_subscription"), a keep-forever flag and the source url. The
 * getters and setters read and write the fields with no checks. The boxed fields can be set to
 * null, and unboxing such a value into long or boolean would then throw.
 */
package taldevex.com.echo.model.program;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProgramJs {

    /**
     * Непосредственно сам json файл
     */

    @Expose
    @SerializedName("json")
    private String json;

    /**
     * Когда последний раз скачивался файл json
     */
    @Expose
    @SerializedName("downloaded_at")
    private String downloaded_at;

    /**
     * Starts at 0 and save_forever starts at false, so an object made through the no-arg
     * constructor keeps these values when the JSON has no such key.
     */
    @Expose
    @SerializedName("fresh_at")
    private Long fresh_at = 0L;

    /**
     * The JSON key is "download_at_millis", not the field name. Renaming the field keeps stored
     * JSON readable, but changing this annotation does not.
     */
    @Expose
    @SerializedName("download_at_millis")
    private Long downloaded_at_millis;

    /**
     * Идентификатор подписки, которой принадлежит данная программа.
     */
    @Expose
    @SerializedName("id_subscription")
    private int id_sub;
    /**
     * Этот js не нужно удалять
     */
    @Expose
    @SerializedName("save_forever")
    private Boolean save_forever = false;

    /**
     * Собственно, url json’а, с которого его скачали
     */
    @Expose
    @SerializedName("url")
    private String url;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getDownloaded_at() {
        return downloaded_at;
    }

    public void setDownloaded_at(String downloaded_at) {
        this.downloaded_at = downloaded_at;
    }

    public Boolean getSave_forever() {
        return save_forever;
    }

    public void setSave_forever(Boolean save_forever) {
        this.save_forever = save_forever;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDownloaded_at_millis() {
        return downloaded_at_millis;
    }

    public void setDownloaded_at_millis(Long downloaded_at_millis) {
        this.downloaded_at_millis = downloaded_at_millis;
    }

    public int getId_sub() {
        return id_sub;
    }

    public void setId_sub(int id_sub) {
        this.id_sub = id_sub;
    }

    public Long getFresh_at() {
        return fresh_at;
    }

    public void setFresh_at(Long fresh_at) {
        this.fresh_at = fresh_at;
    }
}
