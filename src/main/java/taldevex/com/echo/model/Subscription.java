package taldevex.com.echo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "content" list of api/subscriptions.json.
 */
public class Subscription {

    @Expose
    @SerializedName("id")
    private int id;

    /**
     * Идентификатор программы, на которую оформлена подписка
     */
    @Expose
    @SerializedName("sub_id")
    private int sub_id;

    /**
     * "Program" для подписки на программу
     */
    @Expose
    @SerializedName("sub_type")
    private String sub_type;

    @Expose
    @SerializedName("details")
    private Details details;

    public int getId() {
        return id;
    }

    public int getSubId() {
        return sub_id;
    }

    public String getSubType() {
        return sub_type;
    }

    public Details getDetails() {
        return details;
    }
}
