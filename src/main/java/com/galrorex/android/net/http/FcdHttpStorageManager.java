/*
 * Fetches media and directory listings over plain HTTP from one configured host and keeps the
 * latest results in two in-memory lists. Callers set the host on the shared instance, then call
 * requestMediaList or requestDirList. Each request runs as an AsyncTask whose background step
 * downloads a JSON reply. On completion, onRequestCompleted parses the reply, replaces the
 * matching list and tells the single registered listener which list changed. The list to update is
 * chosen from the reply's keys, not from the request that was sent.
 */
package com.galrorex.android.net.http;

import android.os.AsyncTask;

import com.galrorex.android.log.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcdHttpStorageManager {

	private static final String TAG = "FcdHttpStorageManager";
	private static FcdHttpStorageManager _instance = null;
	public final static int EVENT_MEDIA_UPDATE = 1;
	public final static int EVENT_DIR_UPDATE = 2;
	/**
	 * Set by setHost and read each time a request URI is built, so a change affects only later
	 * requests.
	 */
	private String host;

	/**
	 * The getters return these same list objects. Each list is cleared and refilled in place when
	 * a matching reply arrives, so holders see the new entries.
	 */
	private List<NodeInfo> mediaList = new LinkedList<NodeInfo>();
	private List<NodeInfo> fileList = new LinkedList<NodeInfo>();
	private String fileListUrl;

	public interface OnFcdHttpStorageListener {

		public abstract void onFcdHttpStorageEvent(int eventId);
	}

	public static class MediaInfo implements NodeInfo {

		public String name;
		public long attr;
		public long size;
		public long freesize;
		public String hash;

		public MediaInfo(String name, long mode, long size, long freesize, String hash) {
			this.name = name;
			this.attr = mode;
			this.size = size;
			this.freesize = freesize;
			this.hash = hash;
		}

		public String getName() {
			return name;
		}

		/**
		 * Scales by powers of 1024 and uses strict greater-than. For example, 1536 gives "1.5 K",
		 * while exactly 1024 stays unscaled as "1024.0 " with an empty unit.
		 */
		public String getSizeString(long size) {
			String unit;
			float value = size;
			if (size > 1024 * 1024 * 1024) {
				unit = "G";
				value /= (1024 * 1024 * 1024);
			} else if (size > 1024 * 1024) {
				unit = "M";
				value /= (1024 * 1024);
			} else if (size > 1024) {
				unit = "K";
				value /= 1024;
			} else {
				unit = "";
			}

			return String.format("%.1f %s", value, unit);
		}

		/**
		 * A total size of 0 is reported as "No media" instead of a free/total pair.
		 */
		public String getSpaceString() {
			String s;
			if (size == 0) {
				s = "No media";
			} else {
				s = "Free " + getSizeString(freesize) + " of " + getSizeString(size);
			}
			return s;
		}
	}

	public static class FileInfo implements NodeInfo {
		public static final int ATTR_EXEC = 1;
		public static final int ATTR_WRITE = 2;
		public static final int ATTR_READ = 4;
		/**
		 * Has the same value as ATTR_READ, but isDir applies it to attr shifted right by 12, so it
		 * tests bit 14 (0x4000) of attr.
		 */
		public static final int ATTR_DIR = 4;

		public String name;
		public long attr;
		public long size;

		public FileInfo(String name, long mode, long size) {
			this.name = name;
			this.attr = mode;
			this.size = size;
		}

		public String getName() {
			return name;
		}

		/**
		 * mode is one three-bit group. Bits 4, 2 and 1 map to r, w and x in that order, and a
		 * clear bit gives "-".
		 */
		public String getAttribModeString(int mode) {
			StringBuilder sb = new StringBuilder();
			if (ATTR_READ == (mode & ATTR_READ)) {
				sb.append("r");
			} else {
				sb.append("-");
			}
			if (ATTR_WRITE == (mode & ATTR_WRITE)) {
				sb.append("w");
			} else {
				sb.append("-");
			}
			if (ATTR_EXEC == (mode & ATTR_EXEC)) {
				sb.append("x");
			} else {
				sb.append("-");
			}
			return sb.toString();
		}

		public boolean isDir() {
			return ((this.attr >> 12) & FileInfo.ATTR_DIR) == FileInfo.ATTR_DIR;
		}

		/**
		 * Builds a ten-character string: a type letter, then groups taken from bits 6-8, 3-5 and
		 * 0-2 of attr in that order. For example, attr 0x41ED gives "drwxr-xr-x".
		 */
		public String getAttribString() {
			StringBuilder sb = new StringBuilder();
			int m = (int) (this.attr & 0x7L);
			int g = (int) ((this.attr >> 3) & 0x7L);
			int o = (int) ((this.attr >> 6) & 0x7L);
			if (isDir()) {
				sb.append("d");
			} else {
				sb.append("-");
			}
			sb.append(getAttribModeString(o));
			sb.append(getAttribModeString(g));
			sb.append(getAttribModeString(m));
			return sb.toString();
		}
	}

	public interface NodeInfo {

		public abstract String getName();
	}

	/**
	 * Only one listener is held, so registering replaces any earlier one.
	 */
	public void registerListener(OnFcdHttpStorageListener l) {
		listener = l;
	}

	/**
	 * Clears the slot only when l is the listener currently held, so unregistering an old listener
	 * does not drop a newer one.
	 */
	public void unregisterListener(OnFcdHttpStorageListener l) {
		if (listener == l) {
			listener = null;
		}
	}

	public void notifyListener(int eventId) {
		if (listener != null) {
			listener.onFcdHttpStorageEvent(eventId);
		}
	}
	OnFcdHttpStorageListener listener;

	private FcdHttpStorageManager() {
	}

	/**
	 * Created lazily on first call; all callers then share the host, the lists and the listener.
	 */
	public static FcdHttpStorageManager getInstance() {
		if (_instance == null) {
			_instance = new FcdHttpStorageManager();
		}
		return _instance;
	}

	// getters

	public List<NodeInfo> getMediaList() {
		return mediaList;
	}

	public List<NodeInfo> getFileList() {
		return fileList;
	}

	public String getFileListUrl() {
		return fileListUrl;
	}

	// setters

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * The reply arrives later through onRequestCompleted; a URI error is only printed and nothing
	 * is sent.
	 */
	public void requestMediaList() {
		try {
			URI uri = new URI("http", host, "/media", null);
			HttpRequestTask task = new HttpRequestTask();
			task.execute(uri.toASCIIString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * path is appended directly after mediaId, so it needs its own leading slash. For example,
	 * "sd0" with "/DCIM" gives "/media/sd0/DCIM", and a null path requests "/media/sd0".
	 */
	public void requestDirList(String mediaId, String path) {
		try {
			if (path == null) {
				path = "";
			}
			URI uri = new URI("http", host, "/media/" + mediaId + path, null);
			HttpRequestTask task = new HttpRequestTask();
			task.execute(uri.toASCIIString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * url and responseCode are fields so that onPostExecute can pass them on after the background
	 * step ends.
	 */
	public class HttpRequestTask extends AsyncTask<String, Long, Object> {

		URL url = null;
		int responseCode = 0;
		int contentSize = 0;
		String contentType = null;

		/**
		 * Returns a JSONObject only for an HTTP 200 reply with an application/json type and a
		 * non-zero length. Any other status or type, an empty body, or an I/O or JSON error yields
		 * null.
		 */
		@Override
		protected Object doInBackground(String... args) {
			int bytesRead = 0;

			HttpURLConnection urlConnection = null;
			BufferedInputStream in = null;
			Object o = null;
			try {
				url = new URL(args[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();
				responseCode = urlConnection.getResponseCode();
				contentType = urlConnection.getContentType();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					contentSize = urlConnection.getContentLength();
					// the length is -1 for a chunked reply: it is read to its end
					if (contentType != null && contentType.startsWith("application/json") && contentSize != 0) {
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						byte[] chunk = new byte[8192];
						in = new BufferedInputStream(urlConnection.getInputStream());
						while (true) {
							// With a known length, reading stops once that many bytes have
							// arrived, and each read is capped at the remainder; 10000 bytes are
							// read as 8192 then 1808.
							if (contentSize > 0 && bytesRead >= contentSize) {
								break;
							}
							int n = in.read(chunk, 0, contentSize > 0 ? Math.min(chunk.length, contentSize - bytesRead) : chunk.length);
							if (n <= 0) {
								break;
							}
							buf.write(chunk, 0, n);
							bytesRead += n;
						}
						in.close();
						// A mismatch is only logged, and the bytes that were read are still
						// parsed.
						if (contentSize > 0 && bytesRead != contentSize) {
							Log.w(TAG, "Unexpected ContentSize:" + contentSize + " BytesRead:" + bytesRead);
						}

						String s = new String(buf.toByteArray(), "UTF8");
						o = new JSONObject(s);
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// in was already closed on the normal path; this close covers the exception paths.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return o;
		}

		/**
		 * AsyncTask runs this on the main thread, so the list changes and listener calls in
		 * onRequestCompleted happen there.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			onRequestCompleted(responseCode, url, result);
		}
	}

	private void onRequestCompleted(int responseCode, URL url, Object result) {
		Log.w(TAG, "onRequestCompleted status:" + responseCode + " url:" + url.toString());
		// A null result is only logged, and the lists and the listener are left untouched.
		if (result != null) {
			JSONObject o = (JSONObject) result;
			try {
				// The "media" key is checked first, so a reply with both keys updates only the
				// media list.
				if (o.has("media")) {
					// Clearing before parsing means a JSONException part-way leaves only the
					// entries before the bad one, and no event is sent.
					mediaList.clear();
					JSONArray a = o.getJSONArray("media");
					for (int i = 0; i < a.length(); i++) {
						o = a.getJSONObject(i);
						Log.d(TAG, "onRequestCompleted media:" + o.getString("name"));
						String name = o.getString("name");
						long size = o.getLong("size");
						long freesize = o.getLong("freesize");
						long mode = o.getLong("mode");
						String hash = o.getString("hash");
						mediaList.add(new MediaInfo(name, mode, size, freesize, hash));
					}
					notifyListener(EVENT_MEDIA_UPDATE);
				} else if (o.has("items")) {
					// The list is cleared before "url" is read, so a reply without "url" empties
					// it. fileListUrl changes only after every item has parsed.
					fileList.clear();
					String listUrl = o.getString("url");
					JSONArray a = o.getJSONArray("items");
					for (int i = 0; i < a.length(); i++) {
						o = a.getJSONObject(i);
						String name = o.getString("name");
						long size = o.getLong("size");
						long mode = o.getLong("mode");
						fileList.add(new FileInfo(name, mode, size));
					}
					fileListUrl = listUrl;
					notifyListener(EVENT_DIR_UPDATE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

}
