/*
 * Reads one device endpoint from a JSON object into its ep, epType and epData strings, storing
 * null for any missing key.
 */
package cc.talletro.ihome.wan.entity;

import org.json.JSONObject;

/** One endpoint of a device. */
public class DeviceEPInfo {
	private String ep;
	private String epType;
	private String epData;

	public DeviceEPInfo(JSONObject json) {
		ep = json.optString("ep", null);
		epType = json.optString("epType", null);
		epData = json.optString("epData", null);
	}

	public String getEp() {
		return ep;
	}

	public String getEpType() {
		return epType;
	}

	public String getEpData() {
		return epData;
	}
}
