/*
 * Offers one button that downloads a fixed test archive, SERVER_URL plus DATA_FILE, into a
 * Downloads folder on external storage through the system DownloadManager, over Wi-Fi only. The
 * view is built and the button wired in onCreateView, and the download is started in onClick.
 */
package com.galrorex.fcdremote2;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

public class ServerTestFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "ServerTestFragment";
	static final String SERVER_URL = "http://sk.downloads.example/";
	static final String DATA_FILE = "TestData.zip";


	private Button btnDownload;
	private LayoutInflater layoutInflater;
	private DownloadManager dm;
	private long enqueue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		final View view = inflater.inflate(R.layout.layout_servertest, container, false);


		btnDownload = view.findViewById(R.id.btnDownload);
		btnDownload.setOnClickListener(this);

		return view;
		
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, " +++ onStart");
	}


	//----------------------------------------------------------------------------------------------------


	@Override
	public void onClick(View view) {
		// Clicks are matched by view identity against the button kept from onCreateView. The
		// target folder is built first, then the request is queued, and the id returned by enqueue
		// is kept in the enqueue field.
		if (view == btnDownload) {
			Toast.makeText(getActivity().getApplicationContext(), String.format(getString(R.string.toast_download), DATA_FILE), Toast.LENGTH_LONG).show();

			dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

			Log.d(TAG, "DOWNLOAD: " + SERVER_URL + DATA_FILE);
			Log.d(TAG, "TO: " + getLocalStoragePath() + "/" + DATA_FILE);

			buildLocalPath(getLocalStoragePath());

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(SERVER_URL + DATA_FILE));
			request.setDestinationUri(Uri.parse("file://" + getLocalStoragePath() + "/" + DATA_FILE));
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			enqueue = dm.enqueue(request);

		}
	}


	private void buildLocalPath(String path) {
		File dirs = new File(path);
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
	}



	//----------------------------------------------------------------------------------------------------
	String getLocalStoragePath() {
		// Returns the absolute path of the Downloads folder under external storage and creates it
		// if missing. The path has no trailing slash, so onClick adds "/" before the file name.
		File externalStorageDir = android.os.Environment.getExternalStorageDirectory();
		Log.d(TAG, "getLocalStoragePath externalStorageDir:" + externalStorageDir.getPath());
		String rootFolderName = "Downloads";

		File rootStorageDir = new File(externalStorageDir.getPath() + "/" + rootFolderName);

		if (!rootStorageDir.exists()) {
			Log.d(TAG, "NOT EXIST " + rootStorageDir.getPath() + " Creating...");
			rootStorageDir.mkdirs();
		}
		return rootStorageDir.getAbsolutePath();
	}


}
