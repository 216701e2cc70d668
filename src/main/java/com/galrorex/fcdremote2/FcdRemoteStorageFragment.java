/*
 * Browses and fills storage media on the remote device over HTTP. The storage manager sends back
 * media and directory lists. Events from it update the path shown for each medium and refresh two
 * adapters, which show the manager's own lists. Tapping a folder asks for that folder's listing,
 * tapping a file downloads it into the app's external folder, and Paste uploads the local
 * selection as one bulk transfer. A progress dialog follows that transfer. Listeners are
 * registered in onStart and removed in onStop, so events only reach the fragment while it is
 * started.
 */
package com.galrorex.fcdremote2;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.StorageHelper;
import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.http.FcdHttpStorageManager;
import com.galrorex.android.net.http.FcdHttpStorageManager.FileInfo;
import com.galrorex.android.net.http.FcdHttpStorageManager.MediaInfo;
import com.galrorex.android.net.http.FcdHttpStorageManager.NodeInfo;
import com.galrorex.android.net.http.HttpBulkTransfer;
import com.galrorex.android.net.http.HttpFileTransfer;
import com.galrorex.android.net.http.HttpFileTransferManager;
import com.galrorex.android.net.http.HttpTransferHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FcdRemoteStorageFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, FcdHttpStorageManager.OnFcdHttpStorageListener, AdapterView.OnItemSelectedListener, HttpFileTransferManager.OnHttpTransferEventListener {
	private static final String TAG = "RemoteStorageFragment";

	Button btnTest, btnDirUp, btnPaste;
	TextView textPath;
	
	LayoutInflater layoutInflater;
	ListView listView;
	Spinner spinner;
	/**
	 * Both adapters hold the storage manager's lists themselves, so notifyDataSetChanged shows
	 * whatever the manager last wrote into them.
	 */
	ArrayAdapter<NodeInfo> dataAdapter, mediaAdapter;
	NetServiceManager netServiceManager;
	FcdHttpStorageManager fcdHttpStorageManager;
	StorageHelper storageHelper;
	HttpFileTransferManager httpTransferManager;
	HttpTransferHelper transferHelper;
	
	List<NodeInfo> fileList;
	List<NodeInfo> mediaList;

	final Handler handler = new Handler();

	private MediaInfo activeMedia = null;
	/**
	 * Remembers the last browsed path of each medium by name, so switching media in the spinner
	 * comes back to where the user left off.
	 */
	private Map<String, String> mediaPaths = new LinkedHashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		netServiceManager = NetServiceManager.getInstance();
		fcdHttpStorageManager = FcdHttpStorageManager.getInstance();
		storageHelper = StorageHelper.getInstance();
		httpTransferManager = HttpFileTransferManager.getInstance();
		transferHelper = HttpTransferHelper.getInstance();


		Log.w(TAG, "StorageHelper path:"+storageHelper.getAppExternalPath()+" check:"+storageHelper.checkAppExternalPath());
		// Downloads and the saved transfer list both go under the app's external folder; the
		// relative local paths built in onItemClick resolve against this folder.
		httpTransferManager.setDownloadDir(storageHelper.getAppExternalPath());
		httpTransferManager.setTransfersFile(new File(storageHelper.getAppExternalPath(),".transfers"));
		
		layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		fileList = fcdHttpStorageManager.getFileList();
		mediaList = fcdHttpStorageManager.getMediaList();
		// The closed spinner and its drop-down draw each medium the same way, as its name over its
		// space text, and each entry is cast to MediaInfo.
		mediaAdapter = new ArrayAdapter<NodeInfo>(getActivity(),R.layout.item_media,mediaList) {
			@Override
			public View getView (int position, View convertView, ViewGroup viewGroup) {
				View v=convertView;
				if (v==null) {
					v = layoutInflater.inflate(R.layout.item_media,null);
				}
				MediaInfo entry = (MediaInfo)getItem(position);
				((TextView)v.findViewById(R.id.textTitle)).setText(entry.getName());
				((TextView)v.findViewById(R.id.textDesc)).setText(entry.getSpaceString());
				return v;
			}
			@Override
			public View getDropDownView (int position, View convertView, ViewGroup viewGroup) {
				View v=convertView;
				if (v==null) {
					v = layoutInflater.inflate(R.layout.item_media,null);
				}
				MediaInfo entry = (MediaInfo)getItem(position);
				((TextView)v.findViewById(R.id.textTitle)).setText(entry.getName());
				((TextView)v.findViewById(R.id.textDesc)).setText(entry.getSpaceString());
				return v;
			}
		};
		// Only FileInfo entries get an attribute line; other NodeInfo entries show just their
		// name.
		dataAdapter = new ArrayAdapter<NodeInfo>(getActivity(),R.layout.item_file,fileList) {

			@Override
			public View getView (int position, View convertView, ViewGroup viewGroup) {
				View v=convertView;
				if (v==null) {
					v = layoutInflater.inflate(R.layout.item_file,null);
				}
				NodeInfo entry = getItem(position);

				TextView textPath = v.findViewById(R.id.textPath);
				TextView textAttrib = v.findViewById(R.id.textView2);

				textPath.setText(entry.getName());
				if (entry instanceof FileInfo) {
					textAttrib.setText(((FileInfo)entry).getAttribString());
				}
				return v;
			}
		};


	}
	
	/**
	 * Returns null for a null or empty name and for a medium with no stored path;
	 * updateMediaStatus stores "/" for every listed medium so that later lookups find a path.
	 */
	private String getMediaPath(String name)
	{
		if (name==null||name.isEmpty()||!mediaPaths.containsKey(name)) {
			return null;
		}
		return mediaPaths.get(name);
	}
	private void setMediaPath(String name, String path) {
		// Removing before putting moves the name to the end of the LinkedHashMap's order, since a
		// plain put of an existing key keeps its old place.
		if (mediaPaths.containsKey(name)) mediaPaths.remove(name);
		mediaPaths.put(name, path);
		
		textPath.setText(path);
		
		// At the root there is no parent to go to, so Up is disabled only when the path is exactly
		// "/".
		btnDirUp.setEnabled(!"/".equals(path));
	}
	private void updateMediaStatus() {
		Log.d(TAG,"updateMediaStatus media:"+mediaList.size()+" paths:"+mediaPaths.size());
		for (NodeInfo item : mediaList) {
			if (!mediaPaths.containsKey(item.getName())) {
				mediaPaths.put(item.getName(), "/");
			}
		}
	}
	/**
	 * Turns the URL of the last listing into a path inside the active medium, records it and
	 * updates the Paste button. A listing that is not under /media, or that belongs to another
	 * medium than the spinner's choice, is ignored.
	 */
	private void updateFileList() {
		String path = fcdHttpStorageManager.getFileListUrl();
		Log.d(TAG,"updateFileList url:"+path);
		if (path==null) return;
		String[] parts = path.split(File.separator); // 0: empty, 1: "media", 2: media name, ...
		if (!"media".equals(parts[1])) {
			Log.w(TAG,"updateFileList Invalid path:"+path);
			return;
		}
		if (!activeMedia.getName().equals(parts[2])) {
			Log.w(TAG,"updateFileList Media name don't match. active:"+activeMedia.getName()+" url:"+parts[2]);
			return;
		}
		StringBuilder fsPath = new StringBuilder();
		// Parts from index 3 onward form the path and empty parts are skipped. For example,
		// "/media/lib/music/rock" gives parts "", "media", "lib", "music", "rock", and the path
		// becomes "/music/rock"; "/media/lib" alone gives "/".
		for(int i=3; i<parts.length; i++) {
			if (parts[i].isEmpty()) continue;
			Log.d(TAG,"-"+parts[i]);
			fsPath.append(File.separator+parts[i]);
		}
		String p = fsPath.toString();
		if (p.isEmpty()) p = File.separator;
		
		Log.d(TAG, "updateFileList media:"+activeMedia.getName()+" path:"+p);
		
		setMediaPath(activeMedia.getName(),p);
		
		// Paste is offered only when there is a local selection and its total size is strictly
		// less than the medium's free space; the label uses the singular for a count of one.
		if (transferHelper.hasLocalSelection() && (transferHelper.getLocalSelectionSize()<activeMedia.freesize)) {
			btnPaste.setEnabled(true);
			if (transferHelper.getLocalSelectionCount()>1)
				btnPaste.setText(String.format("Paste %d items (%s)", transferHelper.getLocalSelectionCount(), HttpTransferHelper.getSizeString(transferHelper.getLocalSelectionSize())));
			else
				btnPaste.setText(String.format("Paste %d item (%s)", transferHelper.getLocalSelectionCount(), HttpTransferHelper.getSizeString(transferHelper.getLocalSelectionSize())));
		} else {
			btnPaste.setEnabled(false);
			btnPaste.setText("Paste");
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.layout_remotestorage, container, false);

		
		listView = view.findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		// The fragment itself is passed as the context-menu listener of the list.
		listView.setOnCreateContextMenuListener(this);
		listView.setAdapter(dataAdapter);

		spinner = view.findViewById(R.id.spinner1);
		spinner.setAdapter(mediaAdapter);
		spinner.setOnItemSelectedListener(this);
		
		btnTest = view.findViewById(R.id.button1);
		btnTest.setOnClickListener(this);
		// The test button is wired up but hidden, so its handler in onClick runs only if it is
		// made visible.
		btnTest.setVisibility(View.GONE);
		
		btnPaste = view.findViewById(R.id.btnPaste);
		btnPaste.setOnClickListener(this);
		// Paste and Up start disabled; updateFileList and setMediaPath enable them once a listing
		// arrives.
		btnPaste.setEnabled(false);
		btnDirUp = view.findViewById(R.id.btnUp);
		btnDirUp.setOnClickListener(this);
		btnDirUp.setEnabled(false);
		textPath = view.findViewById(R.id.textView1);
		textPath.setText("/");
		return view;
	}
	
	@Override
	public void onStart() {
		Log.v(TAG, "+ onStart");
		super.onStart();
		
		
		
		// register on events
		fcdHttpStorageManager.registerListener(this);
		httpTransferManager.registerListener(this);
		// Without a session address no host is set and no media are requested, so the spinner
		// stays empty until the fragment is started again with a session.
		String sessionAddress = netServiceManager.getSessionAddress();
		if (sessionAddress!=null) {
			fcdHttpStorageManager.setHost(sessionAddress);
			fcdHttpStorageManager.requestMediaList();
			showToast("Retrieving media...",Toast.LENGTH_SHORT,0);
		}
		
	}
	
	@Override
	public void onStop() {
		Log.v(TAG, "+ onStop");
		super.onStop();
		httpTransferManager.unregisterListener(this);
		fcdHttpStorageManager.unregisterListener(this);
	}
	

	// click handler for all buttons
	@Override
	public void onClick(View view) {
		if (view==btnDirUp) {
			Log.d(TAG,"DIR UP!!!");
			String currentPath = getMediaPath(activeMedia.getName());
			// Cuts the path at its last slash: "/music/rock" becomes "/music".
			String newPath = currentPath.substring(0,currentPath.lastIndexOf("/"));
			fcdHttpStorageManager.requestDirList(activeMedia.getName(),newPath);
		}
		if (view==btnPaste) {

			HttpBulkTransfer transfer = null;
			try {
				// Uploads go to the medium and folder the user is currently viewing.
				transfer = transferHelper.prepareUpload(netServiceManager.getSessionAddress(),activeMedia.getName(),getMediaPath(activeMedia.getName()));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// If preparing failed, transfer stays null and nothing is cleared or started.
			// Otherwise the selection is cleared and Paste is reset before the transfer starts, so
			// the same files cannot be pasted twice.
			if (transfer!=null) {
				transferHelper.clearLocalSelection();
				btnPaste.setText("Paste");
				btnPaste.setEnabled(false);
				httpTransferManager.startBulkTransfer(transfer);
			}
		}
		if (view==btnTest) {

			String address = netServiceManager.getSessionAddress();
			if (address!=null) {
				try {
					httpTransferManager.initTransfers();
					httpTransferManager.downloadFile(address,"/img/controls.png","img/controls.png");
					httpTransferManager.downloadFile(address,"/index.html","index.html");
					httpTransferManager.downloadFile(address,"/media","media.json");
					httpTransferManager.downloadFile(address,"/media/lib","lib_root.json");
					httpTransferManager.downloadFile(address,"/media/lib/library","lib/library");
					httpTransferManager.downloadFile(address,"/media/lib/0010 Lipa Jazz S2","0010 Lipa Jazz S2.json");
					httpTransferManager.downloadFile(address,"/media/lib/0010 Lipa Jazz S2/lola.ogg","lola.ogg");
					httpTransferManager.uploadFile(address,"/media/lib/media.json","media.json");
					httpTransferManager.uploadFile(address,"/media/lib/lola.ogg","lola.ogg");
					httpTransferManager.storeTransfers();
				} catch (MalformedURLException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}

    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    	// Items are cast to FileInfo, so every entry of the file list is expected to be one.
    	FileInfo item = (FileInfo)dataAdapter.getItem(position);

    	Log.d(TAG,"onItemClick item:"+item.getName()+" dir:"+item.isDir());

    	// directories are opened, files are downloaded
    	if (item.isDir()) {

			String newPath = getMediaPath(activeMedia.getName());
			// Adds a slash only when needed, so "/" plus "rock" gives "/rock" and "/music" plus
			// "rock" gives "/music/rock".
			if (!newPath.endsWith("/")) newPath+="/";
			newPath += item.getName();
    		fcdHttpStorageManager.requestDirList(activeMedia.getName(), newPath);

    	} else {
    		String address = netServiceManager.getSessionAddress();
    		String currentPath = getMediaPath(activeMedia.getName());
			if (!currentPath.endsWith("/")) currentPath+="/";
			currentPath += item.getName();
			
			try {
				// For file "song.ogg" in "/music" on medium "lib", this fetches
				// "/media/lib/music/song.ogg" and saves it as "music/song.ogg" under the download
				// folder; substring(1) drops the leading slash to make the path relative.
				httpTransferManager.downloadFile(address, "/media/"+activeMedia.getName()+currentPath, currentPath.substring(1));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

    	}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		Log.d(TAG, "onItemSelected");
		if (parent == spinner) {			
			NodeInfo item = mediaList.get(position);
			
			Log.d(TAG, "SPINNER item:"+position+":"+item.getName());
			
			// The chosen medium becomes the target for later directory requests, downloads and
			// uploads.
			activeMedia =  (MediaInfo)item;
			
			fcdHttpStorageManager.requestDirList(item.getName(),getMediaPath(item.getName()));

			showToast("Retrieving data...",Toast.LENGTH_SHORT,100);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Log.d(TAG, "onNothingSelected");
	}
	
	void showToast(String message, int duration, int margin) {
		Toast toast = Toast.makeText(getActivity(),message,duration);
		// The margin is the vertical offset from the centre.
		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, margin);
		toast.show();
	}

	ProgressDialog progressDialog;
	/**
	 * Only one dialog is held at a time: while one is open, later calls do nothing. A positive
	 * maxValue gives a horizontal bar with that maximum, for example 3 for a three-item transfer;
	 * zero or less gives an indeterminate spinner.
	 */
	void showProgressDialog(String title,String message, int maxValue) {
		if (progressDialog!=null) return;

		progressDialog = new ProgressDialog(getActivity());
		if (maxValue>0) { progressDialog.setIndeterminate(false);progressDialog.setMax(maxValue); progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); } else progressDialog.setIndeterminate(true);
		progressDialog.setTitle(title);  
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);  
		progressDialog.show();   
	}

	@Override
	public void onFcdHttpStorageEvent(int what) {
		Log.w(TAG, "onFcdHttpStorageEvent what:"+what);
		// file list updated
		if (what == FcdHttpStorageManager.EVENT_DIR_UPDATE) {
			// The path and buttons are updated before the list is redrawn, so the new listing and
			// its path appear together.
			updateFileList();
			dataAdapter.notifyDataSetChanged();
		}
		// media list updated
		if (what == FcdHttpStorageManager.EVENT_MEDIA_UPDATE) {
			// New media get "/" as their path before the spinner redraws; paths of media already
			// known are kept.
			updateMediaStatus();
			mediaAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBulkTransferError(int what, HttpBulkTransfer transfer) {
		
	}

	@Override
	public void onBulkTransferEvent(int what, HttpBulkTransfer transfer, HttpFileTransfer file) {
		
		switch (what) {
		case HttpFileTransferManager.EVENT_BULK_START: { // bulk transfer started
			Log.d(TAG, "Bulk Transfer START");
			// The dialog's maximum is the transfer's item count, and EVENT_ITEM_COMPLETE later
			// sets progress to the transferred count, so the bar fills one step per item.
			showProgressDialog("Transfer", "initializing", transfer.getItemCount());
			break;
		}
		case HttpFileTransferManager.EVENT_BULK_COMPLETE: { // bulk transfer completed
			Log.d(TAG, "Bulk Transfer COMPLETE");
			if (progressDialog!=null) {
				progressDialog.setMessage("completed");
				// a new transfer gets a dialog of its own while this one is still shown
				final ProgressDialog completedDialog = progressDialog;
				progressDialog = null;
				// The 600 ms delay keeps "completed" visible briefly before the dialog closes.
				handler.postDelayed(new Runnable() {
		    		@Override
		    		public void run() {
		    			completedDialog.dismiss();
		    		}
		    	}, 600); 
				
			}
			break;
		}
		case HttpFileTransferManager.EVENT_ITEM_START: { // item transfer started
			Log.d(TAG, "Item Transfer START "+file.getName());
			if (progressDialog!=null) {
				// Shows the source of the item now being transferred.
				progressDialog.setMessage(file.src);
			}
			break;
		}	
		case HttpFileTransferManager.EVENT_ITEM_COMPLETE: { // item transfer completed
			Log.d(TAG, "Item Transfer COMPLETE "+file.getName());
			if (progressDialog!=null) {
				progressDialog.setMessage("-");
				progressDialog.setProgress(transfer.getTransferedCount());
			}
			break;
		}
		}
	}
}
