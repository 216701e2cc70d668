/*
 * Shows the songs of the playlist held by the DeviceStatus singleton, titled with the playlist
 * name when one is set, and returns the tapped song to the calling activity. The adapter is built
 * over device.playlist.songs itself, so its rows come straight from that list. A tap shows a
 * centred toast, puts the title, artist and a song number into the result intent, and finishes the
 * activity.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.fcd.SongInfo;

import java.util.List;

public class PlaylistActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "PlaylistActivity";
	private LayoutInflater layoutInflater;
	ListView songList;
	DeviceStatus device;
	List<SongInfo> songs;
	ArrayAdapter<SongInfo> dataAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.app_playlist_title);
		this.setContentView(R.layout.playlist);
		layoutInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		device = DeviceStatus.getInstance();

		if (device.playlist.name != null) {
			this.setTitle(device.playlist.name);
		}
		
		songList = findViewById(R.id.songList);
		songList.setOnItemClickListener(this);
		songs = device.playlist.songs;
		
		this.dataAdapter = new ArrayAdapter<SongInfo>(this, R.layout.playlist_item, this.songs){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = layoutInflater
						.inflate(R.layout.playlist_item, null);
				}
				SongInfo song = this.getItem(position);
				TextView textView;
			
				textView = view.findViewById(R.id.textView1);
				textView.setText(song.title);
				
				textView = view.findViewById(R.id.textSongInfo);
				textView.setText(song.artist);

				return view;
			}
			};

			songList.setAdapter(this.dataAdapter);
		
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SongInfo song = (SongInfo) parent.getItemAtPosition(position);
		// Positions are zero-based; adding 1 makes the first row song number 1.
		returnSelectedSong(song.title, song.artist, position+1);
	}
    
	private void returnSelectedSong(String title, String artist, int songId) {

		String msg = "Selected\n#"+songId+" " + title;
		// The "by" line is left out when the artist is null or empty.
		if (artist != null && !artist.equals("")){
			msg += "\nby\n" + artist;
		}
		Toast toast = Toast.makeText(getApplicationContext(),
				msg, Toast.LENGTH_SHORT);
		
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		// Reuses the launching intent as the result, so any extras it already carried go back
		// along with the new ones.
		Intent result = getIntent();
		Bundle resultBundle = new Bundle();
		resultBundle.putString("title", title);
		resultBundle.putString("artist", artist);
		resultBundle.putInt("song_id", songId);
		result.putExtras(resultBundle);
		
		// RESULT_OK together with finish hands the extras "title", "artist" and "song_id" to the
		// caller.
		setResult(Activity.RESULT_OK,result);
		
		finish();		
	}

}
