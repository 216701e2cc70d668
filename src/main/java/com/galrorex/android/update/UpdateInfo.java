package com.galrorex.android.update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest version, as the update info at the check URL describes it.
 */
public class UpdateInfo {

	public final int versionCode;
	public final String versionName;
	public final String packageName;
	public final int minApiLevel;
	public final String packageUrl;

	public UpdateInfo(JSONObject json) throws JSONException {
		versionCode = json.getInt("versionCode");
		versionName = json.getString("versionName");
		packageName = json.getString("packageName");
		minApiLevel = json.optInt("minApiLevel", 1);
		packageUrl = json.getString("packageUrl");
	}
}
