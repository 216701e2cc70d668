/*
 * Checks a remote URL for a newer app version. requestRemoteInfo starts RemoteInfoTask, which
 * reads the response body on a background thread and parses it into UpdateInfo. The task returns
 * null on a non-200 status or on any I/O or JSON failure, and onPostExecute passes the result to
 * onRemoteInfo on the main thread. onRemoteInfo reports null or mismatching info through
 * onUpdateError. Otherwise it stores the info and either notifies the listener or, when there is
 * no listener and the remote version code is higher, starts UpdateActivity. Each constructor call
 * becomes the static instance.
 */
package com.galrorex.android.update;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.galrorex.android.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the update info from the check URL and reports whether a new version is available.
 */
public class UpdateManager {

	private static final String TAG = "UpdateManager";
	private static UpdateManager _instance = null;

	private final UpdateSettings settings;
	private IUpdateManagerListener listener = null;
	private UpdateInfo remoteInfo = null;

	public UpdateManager(UpdateSettings settings) {
		this.settings = settings;
		// Each construction replaces the shared instance, so getInstance returns the most recently
		// created manager, or null before any exists.
		_instance = this;
	}

	public static UpdateManager getInstance() {
		return _instance;
	}

	public UpdateSettings getUpdateSettings() {
		return settings;
	}

	/** The update info of the last successful check. */
	public UpdateInfo getRemoteInfo() {
		return remoteInfo;
	}

	public void setListener(IUpdateManagerListener listener) {
		this.listener = listener;
	}

	public void removeListener(IUpdateManagerListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public void requestRemoteInfo() {
		new RemoteInfoTask().execute(settings.checkUrl);
	}

	private void onRemoteInfo(UpdateInfo info) {
		// For example, with validateApiVersion set, info.minApiLevel 21 on a device at SDK 19 is
		// treated as invalid and goes to onUpdateError.
		if (info == null
				|| (settings.validatePackageName && !settings.packageName.equals(info.packageName))
				|| (settings.validateApiVersion && info.minApiLevel > Build.VERSION.SDK_INT)) {
			Log.w(TAG, "No valid update info from " + settings.checkUrl);
			if (listener != null) {
				listener.onUpdateError(this);
			}
			return;
		}
		remoteInfo = info;
		Log.i(TAG, "Remote version " + info.versionCode + " installed " + settings.appVersionCode);
		// A listener receives the info even when versionCode is not higher, so comparing versions
		// is then up to the listener.
		if (listener != null) {
			listener.onUpdateAvailable(this, info);
		} else if (info.versionCode > settings.appVersionCode) {
			Intent intent = new Intent(settings.context, UpdateActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("update_action_type", "update_available");
			settings.context.startActivity(intent);
		}
	}

	private class RemoteInfoTask extends AsyncTask<String, Void, UpdateInfo> {

		@Override
		protected UpdateInfo doInBackground(String... args) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(args[0]).openConnection();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "Update info request failed. Status:" + conn.getResponseCode());
					return null;
				}
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				InputStream in = conn.getInputStream();
				byte[] chunk = new byte[8192];
				int n;
				while ((n = in.read(chunk)) > 0) {
					buf.write(chunk, 0, n);
				}
				in.close();
				return new UpdateInfo(new JSONObject(buf.toString("UTF-8")));
			} catch (IOException | JSONException e) {
				Log.w(TAG, "Update info request failed. " + e);
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(UpdateInfo info) {
			onRemoteInfo(info);
		}
	}
}
