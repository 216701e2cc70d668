/*
 * Lists the file transfers known to the shared transfer manager, one row per transfer, showing the
 * destination file name and byte progress. onCreate builds the adapter over a list owned by this
 * fragment, onCreateView binds it to the list view, and onStart refills it from the manager.
 * update only redraws the rows, so the text shows the byte counts as they are when it is called.
 * Taps on rows are received but ignored.
 */
package com.galrorex.fcdremote2;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.net.http.HttpFileTransfer;
import com.galrorex.android.net.http.HttpFileTransferManager;

import java.util.ArrayList;
import java.util.List;

public class TransfersFragment extends Fragment implements OnItemClickListener  {

	TextView textPath;
	Button btnTest;
	LayoutInflater layoutInflater;
	ListView listView;
	ArrayAdapter<HttpFileTransfer> dataAdapter;
	List<HttpFileTransfer> transfers = new ArrayList<HttpFileTransfer>();
	HttpFileTransferManager transferManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		transferManager = HttpFileTransferManager.getInstance();
		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dataAdapter = new ArrayAdapter<HttpFileTransfer>(getActivity(), R.layout.item_transfer, transfers) 
				{
			        @Override
			        public View getView(int position, View convertView, ViewGroup parent) 
			        {
			        	if (null == convertView)
			        		convertView = layoutInflater.inflate(R.layout.item_transfer, null);
			        		
			        	HttpFileTransfer item = getItem(position);
			        	// The line holds the type name, bytes so far and content size; a type X at
			        	// 512 of 2048 bytes reads "X: 512/2048".
			        	String stats = item.type.name() + ": " + item.totalBytes + "/" + item.contentSize;
			        	// The text after the last slash is kept, so "/sdcard/a.mp3" gives "a.mp3".
			        	// With no slash, lastIndexOf returns -1 and the whole dst is shown.
			        	int sep = item.dst.lastIndexOf('/');
			        	String filename = item.dst.substring(sep + 1, item.dst.length());
			        	TextView textPath = convertView.findViewById(R.id.textPath);
			        	textPath.setText(filename);
			        	TextView textStats = convertView.findViewById(R.id.textView2);
			        	textStats.setText(stats);
			        	return convertView;
			        }
			};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_transfers, container, false);
		listView = view.findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		// The fragment is itself a View.OnCreateContextMenuListener, so it handles long-press
		// menus on rows.
		listView.setOnCreateContextMenuListener(this);
		listView.setAdapter(dataAdapter);
		textPath = view.findViewById(R.id.textView1);
		textPath.setText("/");
		return view;
	}	

	@Override
	public void onStart() {
		super.onStart();
		// Reload the list so entries are not duplicated on every start
		dataAdapter.clear();
		// addAll also notifies the list by default, and update notifies it again.
		dataAdapter.addAll(transferManager.getTransfers());
		update();
	}

	/**
	 * Redraws from the adapter's current items without rereading the manager, so new transfers
	 * appear only after the next onStart.
	 */
	public void update() {
		dataAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
}
