/*
 * Reads a device from a JSON object: gwID and devID as strings, and data as the array itself. Each
 * is null when its key is missing, and data is also null when its value is not an array.
 */
package cc.talletro.ihome.wan.entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfo {
	private String gwID;
	private String devID;
	private JSONArray data;

	public DeviceInfo(JSONObject json) {
		gwID = json.optString("gwID", null);
		devID = json.optString("devID", null);
		data = json.optJSONArray("data");
	}

	public String getGwID() {
		return gwID;
	}

	public String getDevID() {
		return devID;
	}

	/** The device's endpoint objects. */
	public JSONArray getData() {
		return data;
	}
}
