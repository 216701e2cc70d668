/*
 * Describes one playlist: its name, directory, link and flags, plus a spec string mapped to a
 * numeric spcNum that Library uses for sorting. It also keeps lists of songs, group ids and media
 * ids. The constructors pass the spec through setSpecString so that spc and spcNum agree.
 * Assigning the public spc field directly leaves spcNum unchanged.
 */
package com.galrorex.fcd;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlist/current playlist
 */
public class Playlist {
	  public static final int SPC_NORMAL = 1;
	  public static final int SPC_CD = 2;
	  public static final int SPC_USB = 8;
	  public static final int SPC_QR = 9;
	  
	  public String name;
	  public String dir;
	  public String spc;
	  public String link;
	  public long drmid;
	  public boolean lock;
	  public boolean copyright;
	  
	  public int spcNum;
	  
	  public List<SongInfo> songs = new ArrayList<SongInfo>();

	/**
	 * Constructor
	 *
	 */
	public Playlist() {

	}
	
	/**
	 * Copies only the descriptive fields, so the new playlist starts with empty songs, pgroups and
	 * pmedia lists.
	 */
	public Playlist(Playlist pl) {
		this.name = pl.name;
		this.dir = pl.dir;
		setSpecString(pl.spc);	// update spcNum
		this.link = pl.link;
		this.drmid = pl.drmid;
		this.lock = pl.lock;
		this.copyright = pl.copyright;
	}

	public Playlist(String n, String s, String spec, String l, long did, boolean lo, boolean co) {
		this.name = n;
		this.dir = s;
		setSpecString(spec);	// update spcNum
		this.link = l;
		this.drmid = did;
		this.lock = lo;
		this.copyright = co;
	}
	
	public Playlist(String n, String s) {
		this(n, s, null, null, 0, false, false);
	}
	
	/**
	 * Maps the spec to spcNum. Null gives SPC_NORMAL; an unrecognised string also gives SPC_NORMAL
	 * and logs a warning. Matching is exact and case-sensitive, so "cd" yields 1, not 2. The given
	 * string is stored in spc even when it is null or unknown, and the resulting number is
	 * returned.
	 */
	public int setSpecString(String s) {
		if (s == null) 
			spcNum = SPC_NORMAL;
		else {
			if ("CD".equals(s))
				spcNum = SPC_CD;
			else if ("USB".equals(s))
				spcNum = SPC_USB;
			else if ("QR".equals(s))
				spcNum = SPC_QR;
			
			else {
				spcNum = SPC_NORMAL;
				Log.w("Playlist", "setSpecString:"+s);
			}
		}
			
		spc = s;
		return spcNum;
	}
	
	public int getSpec() {
		return spcNum;
	}
	
	/**
	 * Holds the ids of the groups and media that belong to this playlist; Library.getPlaylistMedia
	 * resolves the pmedia ids against its media list.
	 */
	public List<Long> pgroups = new ArrayList<Long>();
	public List<Long> pmedia = new ArrayList<Long>();
	
	public void resetSongList() {
		songs.clear();
	}
	

	//<ul>
	//<li>F1_filename</li>
	//<li>F4_type</li>
	//<li>F2_title</li>
	//<li>F2_artist</li>
	//<li>F2_album</li>
	//<li>Album artwork file name</li>
	//<li>F2_genre</li>
	//<li>F2_year</li>
	//<ul>
	//</li>
	public void addSong(String fileName,String type,String title, String artist, String album,String assoc, int genre,int year ) {
		 SongInfo s =new SongInfo(fileName, type, title, artist,album, assoc, genre, year);
		 songs.add(s);
	}
	
	
	public String toString() {
		 return "Playlist name:"+ name + " spc:"+ spc + " link:" + link + " dir:" + dir;
		
	}

}
