/*
 * Shows the playlists from the shared device status as a list and hands the tapped one back to the
 * activity that started this one. onCreate binds an adapter directly over the library's playlist
 * list and draws each row as the playlist name. A tap goes from onItemClick to
 * returnSelectedSource, which puts the name under "source" and the row position under "src_id"
 * into the launching intent, sets RESULT_OK and finishes.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.fcd.Playlist;

import java.util.List;

public class SourcesListActivity extends Activity implements OnItemClickListener {

	ListView sourcesList;
	
	private LayoutInflater layoutInflater;		
	/**
	 * getView is overridden so each row shows only the playlist name, not the item's toString.
	 */
	ArrayAdapter<Playlist> dataAdapter;
	DeviceStatus device;
	List<Playlist> sources;
	
	private static final String TAG = "SourcesListActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_sources_title);
		setContentView(R.layout.sources_list);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		device = DeviceStatus.getInstance();
		// The count is read from the playlists field directly, while the rows come from
		// getPlaylists below.
		Log.d(TAG, "Sources count: " + device.library.playlists.size());
		sourcesList = findViewById(R.id.sourcesList);
		sourcesList.setOnItemClickListener(this);
		
		sources = device.library.getPlaylists();
		
		dataAdapter = new ArrayAdapter<Playlist>(this, R.layout.sources_item, sources) 
		{
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	        	// A recycled row is reused when the list offers one, and the row layout is
	        	// inflated only when there is none.
	        	if (null == convertView)
	        		convertView = layoutInflater.inflate(R.layout.sources_item, null);
	        	
	        	Playlist src = getItem(position);
				TextView text1 = convertView.findViewById(R.id.textView1);
				text1.setText(src.name);
				return convertView;
	        }};
		sourcesList.setAdapter(dataAdapter);

	}

    @Override
    public void onResume() {
        super.onResume();
    }
    
	@Override
    public void onStart() {
        super.onStart();
    }
	
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For an ArrayAdapter the row id equals the position, so both logged numbers match.
		Log.d(TAG, "onItemClick " + position + " x:" + id + " item:" + parent.getItemAtPosition(position).toString());
		// Selected playlist
		Playlist src = (Playlist) parent.getItemAtPosition(position);
		// The caller receives the row position as src_id, not a playlist identifier, so it only
		// makes sense against this same list order.
		this.returnSelectedSource(src.name, position);
	}
	
	private void returnSelectedSource(String pl, int src_id) {
		// Return selected playlist to caller's activity
		Context context = getApplicationContext();
		Toast toast = Toast.makeText(context, "Selected \n#" + src_id+" " + pl, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();		
		// The launching intent is reused as the result, so any extras the caller put on it go back
		// along with the two added here.
		Intent intent = getIntent();
		Bundle dataPack = new Bundle();
		dataPack.putString("source", pl);
		dataPack.putInt("src_id", src_id);
		intent.putExtras(dataPack);
		setResult(RESULT_OK, intent);
		// setResult runs before finish so that the caller gets RESULT_OK with the extras.
		finish();
	}

}
