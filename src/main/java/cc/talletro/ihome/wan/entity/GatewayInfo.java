/*
 * Reads a gateway reply from a JSON object into gwID, gwSerIP and data strings, each null when its
 * key is missing.
 */
package cc.talletro.ihome.wan.entity;

import org.json.JSONObject;

public class GatewayInfo {
	private String gwID;
	private String gwSerIP;
	private String data;

	public GatewayInfo(JSONObject json) {
		gwID = json.optString("gwID", null);
		gwSerIP = json.optString("gwSerIP", null);
		data = json.optString("data", null);
	}

	public String getGwID() {
		return gwID;
	}

	public String getGwSerIP() {
		return gwSerIP;
	}

	/** The result code, as text. */
	public String getData() {
		return data;
	}
}
