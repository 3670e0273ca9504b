/*
 * Lets model objects turn themselves into org.json objects.
 */
package taldevex.com.echo.model;

import org.json.JSONObject;

public interface JSONable {
	public JSONObject toJSONObject();
}
