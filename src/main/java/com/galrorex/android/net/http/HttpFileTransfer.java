/*
 * Holds one transfer's method, source, destination, HTTP status, sizes and timestamps, and
 * converts it to and from a JSONObject.
 */
package com.galrorex.android.net.http;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpFileTransfer {

	public long updated;
	public HttpFileTransferManager.HTTP_METHOD type;
	public String dst;
	public String src;
	public int httpStatus;
	public long contentSize;
	public long totalBytes;
	public long created, started, completed;
	boolean active, finished;

	public HttpFileTransfer(HttpFileTransferManager.HTTP_METHOD method, String srcPath, String dstPath) {
		this.type = method;
		this.dst = dstPath;
		this.src = srcPath;
		this.created = System.currentTimeMillis();
	}

	/**
	 * Restores the fields that toJSON writes, and a missing key throws JSONException. active,
	 * finished and updated are not stored, so a restored transfer starts as inactive and
	 * unfinished.
	 */
	public HttpFileTransfer(JSONObject args) throws JSONException {
		created = args.getLong("created");
		started = args.getLong("started");
		completed = args.getLong("completed");
		type = HttpFileTransferManager.HTTP_METHOD.fromInt(args.getInt("type"));
		src = args.getString("src");
		dst = args.getString("dst");
		httpStatus = args.getInt("httpStatus");
		contentSize = args.getLong("contentSize");
		totalBytes = args.getLong("totalBytes");
	}

	/**
	 * Returns the text after the last File.separator, or the whole src when there is none;
	 * "/sdcard/a/b.jpg" gives "b.jpg".
	 */
	public String getName() {
		return src.substring(src.lastIndexOf(File.separator) + 1);
	}

	/**
	 * A JSONException from put is printed, and the object built so far is returned.
	 */
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("type", type.toInt());
			ret.put("src", src);
			ret.put("dst", dst);
			ret.put("httpStatus", httpStatus);
			ret.put("contentSize", contentSize);
			ret.put("totalBytes", totalBytes);
			ret.put("created", created);
			ret.put("started", started);
			ret.put("completed", completed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
