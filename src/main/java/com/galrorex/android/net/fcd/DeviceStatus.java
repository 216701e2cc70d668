/*
 * Holds one process-wide snapshot of the remote device's state, reached through getInstance: its
 * source, playlist, GUI list, current song, playback mode and volumes. Setter methods turn raw
 * status strings and numbers into typed fields, and other code writes the remaining fields
 * directly. Only isConnected and needUIUpdate are volatile, so the other fields carry no
 * cross-thread visibility guarantee.
 */
package com.galrorex.android.net.fcd;

import com.galrorex.fcd.Library;
import com.galrorex.fcd.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements device status structure
 *
 */
public class DeviceStatus {
	
	// /////////////////////
	// singleton instance
	
	private static DeviceStatus _instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance; every later call
	 * returns the cached one.
	 */
	public synchronized static DeviceStatus getInstance() {
		if(_instance == null) {
			_instance = new DeviceStatus();
		}
		return _instance;
	}
	
	private DeviceStatus() {
	}
	
	// /////////////////////////////////
	// fields
	
	public volatile boolean isConnected = false;
	
	public Library library = new Library();
	
	public Playlist playlist = new Playlist();
	
	public String currentSource = null;
	boolean netRadioActive = false;
	
	public String guiListTitle = null;
	public long guiListDefaultItem = -1;
	public List<GuiListItem> guiListItems = new ArrayList<GuiListItem>();
	
	public int currentSongNum = 0;
	public String currentSongTime = "0:00";
	public String currentSongTitle = "";
	public String currentSongArtist = "";
		
	public static enum PLAYBACK_STATE {PLAYBACK_STOPPED,PLAYBACK_PAUSED,PLAYBACK_PLAYING};
	public PLAYBACK_STATE playbackStatus = PLAYBACK_STATE.PLAYBACK_STOPPED;
	
	public int repeatStatus = 0;
	public int shuffleStatus = 0;
	public int playbackExpression = 0;
	
	public int volumeMaster = 15;
	public int volumeMasterMax = 30;
	public int volumeAccompaniment = 15;
	public int volumeAccompanimentMax = 30;
	
	// control
	public volatile boolean needUIUpdate = false;
	public String name;
	
	// /////////////////////////////
	// methods
	
	public boolean isRadioActive() {
		return netRadioActive;
	}
	
	/**
	 * A null source leaves both currentSource and the radio flag unchanged. Text after the last
	 * colon is dropped, so "Radio:FM" gives currentSource "Radio" with netRadioActive false, while
	 * plain "Radio" sets it true. A colon at index 0 fails pos > 0, so ":x" is stored whole.
	 */
	public void updateSource(String source) {
		if(source == null)
			return;
		
		// we don't care about the subsource
		int pos = source.lastIndexOf(':');
		if(pos > 0)
			currentSource = source.substring(0, pos);
		else
			currentSource = source;
		
		// radio is active only when the source has no subsource part
		if(pos == -1 && "Radio".equals(currentSource)) {
	        netRadioActive = true;
		} else {
			netRadioActive = false;
		}
	}
	
	/**
	 * Matching ignores case, and any unrecognized value falls back to stopped; a null status
	 * throws NullPointerException.
	 */
	public void setPlaybackStatus(String status) {
		if(status.equalsIgnoreCase("playing")) {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_PLAYING;
		} else if(status.equalsIgnoreCase("paused")) {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_PAUSED;
		} else if(status.equalsIgnoreCase("stopped")) {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_STOPPED;
		} else {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_STOPPED;
		}
	}
	
	/**
	 * song_num is 1-based, so 3 reads playlist.songs index 2. An out-of-range number is still
	 * stored in currentSongNum but leaves the title and artist of the previous song in place.
	 */
	public void setCurrentSong(int song_num) {
		currentSongNum = song_num;
		if(song_num < 1 || song_num > playlist.songs.size())
			return;
		
		currentSongTitle = playlist.songs.get(song_num - 1).title;
		currentSongArtist = playlist.songs.get(song_num - 1).artist;
	}
	
	public void addGuiListItem(long id, String title) {
		guiListItems.add(new GuiListItem(id, title));
	}

	public void resetGuiListItems() {
		guiListItems.clear();
	}

	static public class GuiListItem {
	    public long id;
	    public String title;
	    GuiListItem(long id, String title) {
	    	this.id = id;
	    	this.title = title;
	    }
	}
	
}
