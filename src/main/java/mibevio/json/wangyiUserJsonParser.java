/*
 * Pulls the account's id out of a JSON reply as text and turns any parse failure or null input
 * into a null result.
 */
package mibevio.json;

import org.json.JSONException;
import org.json.JSONObject;

public class wangyiUserJsonParser {

	/**
	 * The account's own id from verify_credentials' JSON; null when the text is missing or has no
	 * id.
	 */
	public String getMyId(String jsonStr) {
		try {
			// get returns the value whatever its JSON type, so a numeric id comes back as its
			// decimal text.
			return new JSONObject(jsonStr).get("id").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}
}
