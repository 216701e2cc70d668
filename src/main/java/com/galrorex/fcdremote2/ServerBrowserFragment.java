/*
 * Lists folders on a download server and saves chosen files under a folder on external storage. A
 * background ServerRequestTask fetches SERVER_QUERY_URL plus the URL-encoded path, then hands the
 * text on the UI thread to processReply. processReply parses the JSON into ListItemDescriptor
 * entries held in the list behind the adapter. Tapping a folder fetches that folder. Tapping a
 * file checks that its local target stays inside the storage root, then queues it with the system
 * DownloadManager, Wi-Fi only. Every onStart and every refresh tap start again from "/".
 */
package com.galrorex.fcdremote2;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerBrowserFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "ServerBrowserFragment";
	static final String SERVER_QUERY_URL = "http://dl.downloads.example/?p=";
	static final String SERVER_URL = "http://dl.downloads.example";


	private Button btnRefresh;
	private ListView fileList;
	private TextView textPath;
	private LayoutInflater layoutInflater;
	private DownloadManager dm;
	private long enqueue;

	/**
	 * Backing list for dataAdapter. processReply adds to it directly and then calls
	 * notifyDataSetChanged, because the ArrayAdapter was built on this same list, and
	 * dataAdapter.clear() empties it too.
	 */
	ArrayList<ListItemDescriptor> listItems;
	ArrayAdapter<ListItemDescriptor> dataAdapter;
	private OkHttpClient okHttpClient;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		listItems = new ArrayList<ListItemDescriptor>();

		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		okHttpClient = new OkHttpClient();

		//Adapter to update ListView
		dataAdapter = new ArrayAdapter<ListItemDescriptor>(getActivity(), R.layout.item_file, listItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Reuses a recycled row when one is given. Folders show their parent path. Files
				// show a US-grouped size before that path, so a 1234567-byte file in "/music"
				// reads "1,234,567 bytes /music", while a size of 0 leaves only the path. Any type
				// other than a folder, including an unknown one, gets the file icon.
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.item_file, null);
				}

				NumberFormat nf = NumberFormat.getInstance(Locale.US);

				ListItemDescriptor listItem = getItem(position);
				String text = "";
				ImageView image = convertView.findViewById(R.id.ImageView1);
				if (listItem.type == ListItemDescriptor.ITEM_TYPE_DIR) {
					text = listItem.path;
					image.setImageResource(android.R.drawable.ic_input_get);
				} else {
					image.setImageResource(android.R.drawable.ic_media_ff);
					if (listItem.size > 0)
						text = nf.format(listItem.size) + " bytes ";

					text += listItem.path;
				}

				TextView textPath = convertView.findViewById(R.id.textPath);
				textPath.setText(listItem.title);
				TextView textInfo = convertView.findViewById(R.id.textView2);
				textInfo.setText(text);

				return convertView;
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.layout_serverbrowser, container, false);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, " +++ onStart");

		btnRefresh = getView().findViewById(R.id.btnScan);
		btnRefresh.setOnClickListener(this);

		fileList = getView().findViewById(R.id.fileList);
		fileList.setOnItemClickListener(this);
		fileList.setAdapter(dataAdapter);

		textPath = getView().findViewById(R.id.textPath);


		// Each start reloads the root listing, so returning to the fragment shows "/" rather than
		// the last folder opened.
		String path = "/";
		ServerRequestTask task = new ServerRequestTask();
		task.execute(path);
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int itemPos, long itemId) {
		Log.d(TAG, "onItemClick " + itemPos + " x:" + itemId + " item:" + adapterView.getItemAtPosition(itemPos).toString());
		ListItemDescriptor item = (ListItemDescriptor)adapterView.getItemAtPosition(itemPos);
		if (item != null) {
			if (item.type == ListItemDescriptor.ITEM_TYPE_DIR) {
				new ServerRequestTask().execute(item.getFullPath());
			} else {
				String localStoragePath = getLocalStoragePath();
				File localStorageDir = new File(localStoragePath);
				// Both the folder to create and the file target are resolved canonically against
				// the root, so a name that climbs with ".." is refused. For example, under a root
				// ending in /Galrorex/Lib, path "/a" with title "../../x" resolves to /Galrorex/x,
				// which lies outside the root, so nothing is created or queued.
				if (!isInsideFolder(localStorageDir, new File(localStoragePath + item.getPath()))
						|| !isInsideFolder(localStorageDir, new File(localStoragePath + item.getFullPath()))) {
					Log.e(TAG, "Download target outside of local storage: " + item.getFullPath());
					return;
				}

				Toast.makeText(getActivity().getApplicationContext(), String.format(getString(R.string.toast_download), item.getFullPath()), Toast.LENGTH_SHORT).show();

				//Do download
				dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

				Log.d(TAG, "DOWNLOAD: " + SERVER_QUERY_URL + item.getFullPath());
				Log.d(TAG, "TO: " + getLocalStoragePath() + item.getFullPath());

				// Creates the item's parent folder under the root before queuing, so the
				// destination file's directory exists.
				buildLocalPath(getLocalStoragePath() + item.getPath());

				// Uri.encode with "/" allowed escapes characters such as spaces but keeps the
				// separators, so "/my dir/a b.mp3" is requested as "/my%20dir/a%20b.mp3".
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(SERVER_QUERY_URL + Uri.encode(item.getFullPath(), "/")));
				request.setDestinationUri(Uri.fromFile(new File(getLocalStoragePath() + item.getFullPath())));
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
				enqueue = dm.enqueue(request);
			}
		}
	}

	//----------------------------------------------------------------------------------------------------


	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnScan) {
			String path = "/";
			ServerRequestTask task = new ServerRequestTask();
			task.execute(path);

			return;
		}
		Log.d(TAG, "onClick id:" + id);
	}

	private void buildLocalPath(String path) {
		File dirs = new File(path);
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Appending the separator keeps a sibling
	 * such as ".../Lib2" from matching base ".../Lib", and the base itself counts as inside. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	//=================================================================================================================================================================================

	private class ServerRequestTask extends AsyncTask<String, Void, String> {
		/**
		 * Returns the reply body with its line breaks dropped. When the status is not 200 or the
		 * call throws, it returns an empty string, which processReply fails to parse, so the
		 * current list is kept. A null path is requested as "/".
		 */
		protected String doInBackground(String... strParam) {
			String path = strParam[0];
			if (path == null) path = "/";

			StringBuilder sb = new StringBuilder();
			Log.d(TAG, "ServerRequestTask " + path);
			Request request = new Request.Builder()
					.url(SERVER_QUERY_URL + Uri.encode(path, "/"))
					.build();

			try (Response response = okHttpClient.newCall(request).execute()) {
				int responseCode = response.code();

				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream in = response.body().byteStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();
				} else {
					Log.e(TAG, "Failed to download file. Status:" + responseCode);
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sb.toString();
		}

		protected void onPostExecute(String result) {
			Log.d(TAG, "REPLY: \n" + result);
			processReply(result);
		}
	}

	//----------------------------------------------------------------------------------------------------
	public void processReply(String reply) {

		// Expects an object holding a "reply" object, a "path" string and an "items" array. If any
		// of these is missing, or the text is not JSON, it returns before touching the list. Array
		// elements that are not objects are logged and skipped; the rest replace the old entries,
		// and the path label shows the folder now listed.
		String path;
		JSONArray jsonItems;
		try {
			JSONObject jsonObject = new JSONObject(reply);
			JSONObject jsonReplyObject = jsonObject.getJSONObject("reply");
			path = jsonObject.getString("path");
			jsonItems = jsonObject.getJSONArray("items");

			Log.d(TAG, "processReply path:" + path);

			if (path == null) path = "/";

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		dataAdapter.clear();
		fileList.clearChoices();

		if (jsonItems != null && jsonItems.length() > 0) {
			for (int i = 0; i < jsonItems.length(); ++i) {
				try {
					JSONObject jsonObject = jsonItems.getJSONObject(i);
					ListItemDescriptor item = new ListItemDescriptor(jsonObject, path);
					listItems.add(item);
				} catch (JSONException e) {
					Log.e(TAG, "processReply item:" + i + " " + e.getMessage());
				}
			}
		}
		dataAdapter.notifyDataSetChanged();
		textPath.setText(path);
	}

	//----------------------------------------------------------------------------------------------------
	String getLocalStoragePath() {
		// The download root is "/Galrorex/Lib" under external storage and is created on first use.
		// It is returned without a trailing separator, so item paths are joined to it by plain
		// concatenation.
		File externalStorageDir = android.os.Environment.getExternalStorageDirectory();
		Log.d(TAG, "getLocalStoragePath externalStorageDir:" + externalStorageDir.getPath());
		String rootFolderName = "/Galrorex/Lib";

		File rootStorageDir = new File(externalStorageDir.getPath() + rootFolderName);

		if (!rootStorageDir.exists()) {
			Log.d(TAG, "NOT EXIST " + rootStorageDir.getPath() + " Creating...");
			rootStorageDir.mkdirs();
		}
		return rootStorageDir.getPath();
	}

	//====================================================================================================
	protected class ListItemDescriptor {
		/**
		 * A descriptor whose JSON type is neither "dir" nor "file" keeps type 0, and both the list
		 * and clicks handle it as a file.
		 */
		static final int ITEM_TYPE_DIR = 1;
		static final int ITEM_TYPE_FILE = 2;

		String title;
		String path;
		int type;
		long size;

		ListItemDescriptor(String aTitle, String aPath, int aType) {
			title = aTitle;
			path = aPath;
			type = aType;
		}

		/**
		 * aPath is the parent folder from the reply. A missing "name" is caught and leaves title
		 * and type unset, and a missing "type" leaves type 0. Size is read only for files, so a
		 * file without "size" keeps type FILE with size 0.
		 */
		ListItemDescriptor(JSONObject jsonObject, String aPath) {
			path = aPath;
			try {
				String aTitle = jsonObject.getString("name");
				String aType = jsonObject.getString("type");
				if (aTitle != null) title = aTitle;
				if (aType != null) {
					if (aType.equals("dir")) {
						type = ITEM_TYPE_DIR;
					} else if (aType.equals("file")) {
						type = ITEM_TYPE_FILE;
						size = jsonObject.getLong("size");
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		String getPath() {
			return path;
		}

		String getFullPath() {

			// Joins parent path and title with exactly one slash: "/" with "a.mp3" gives "/a.mp3",
			// and "/music" gives "/music/a.mp3". The path must be non-empty, because its last
			// character is read.
			char lastChar = path.charAt(path.length() - 1);
			String ffPath = path;
			if (lastChar != '/') {
				ffPath += "/";
			}
			ffPath += title;

			return ffPath;
		}
	}
}
