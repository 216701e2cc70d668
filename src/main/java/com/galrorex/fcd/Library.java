/*
 * Holds an in-memory catalogue of playlists, groups and media items, with groups and media
 * identified by a long drmid. Callers fill it with the add methods and empty it with the reset
 * methods. Lookups scan the lists in order and return the first item with a matching drmid, or
 * null. A Playlist refers to media only through the drmid values in its pmedia list, and
 * getPlaylistMedia resolves those values against this catalogue.
 */
package com.galrorex.fcd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Library {
	public List<Playlist> playlists;
	public List<LibraryGroup> groups;
	public List<LibraryMedia> media;
	
	public Library() {
		super();
		
		playlists = new ArrayList<Playlist>();
		groups = new ArrayList<LibraryGroup>();
		media = new ArrayList<LibraryMedia>();
	}

	public void resetMedia() {
		media.clear();
	}
	public void resetGroups() {
		groups.clear();
	}

	public void resetPlaylists() {
		playlists.clear();
	}
	
	public void resetLibrary() {
		resetMedia();
		resetGroups();
		resetPlaylists();
	}

	/**
	 * Scans the groups in order and returns the first one whose drmid equals id, or null if none
	 * matches; when two groups share an id, the later one is never returned.
	 */
	public LibraryGroup findGroupById(long id) {
		for (LibraryGroup i : groups) {
			if (i.drmid == id)
				return i;
		}
		return null;
	}
	
	public void addGroup(String name, long drmid) {
		groups.add(new LibraryGroup(name, drmid));
	}

	public void addMedia(String name, long drmid) {
		media.add(new LibraryMedia(name, drmid));
	}
	
	public Playlist addPlaylist(String name, String spec, String spc, String link, long drmid, boolean lock, boolean copyright) {
		Playlist pls = new Playlist(name, spec, spc, link, drmid, lock, copyright);
		playlists.add(pls);
		return pls;
	}
	
	/**
	 * Sorts the library's own list in place on every call and returns that same list, so any
	 * change a caller makes to the result changes the library. Example: a USB playlist (8) and a
	 * CD playlist (2) sort with CD first, and two CD playlists then sort by name, with uppercase
	 * before lowercase under String.compareTo.
	 */
	public List<Playlist> getPlaylists() {
		// sort by spec, then by name
		Collections.sort(playlists, new Comparator<Playlist>() {
		    public int compare(Playlist o1, Playlist o2) {
		    	int s1 = o1.getSpec();
		    	int s2 = o2.getSpec();
		        if(s1 > s2)
		        	return 1;
		        else if (s1 < s2)
		        	return -1;
		        else
		        	return o1.name.compareTo(o2.name);
		    }
		});
		return playlists;
	}
	
	public LibraryMedia getMediaById(long drmid) {
		for(LibraryMedia i : media) {
			if (i.drmid == drmid) return i;
		}
		return null;
	}
	
	public LibraryGroup getGroupById(long drmid) {
		for(LibraryGroup i : groups) {
			if (i.drmid == drmid) return i;
		}
		return null;
	}

	/**
	 * Returns null, not an empty list, when the playlist has no media ids. Otherwise it returns
	 * the matching items in pmedia order and skips ids that have no media here, so the result can
	 * be empty or shorter than pmedia.
	 */
	public List<LibraryMedia> getPlaylistMedia(Playlist pls) {
		if(pls.pmedia.size() == 0) 
			return null;
		
		List<LibraryMedia> mlist = new ArrayList<LibraryMedia>();
		
		for(Long mediaId : pls.pmedia) {
			LibraryMedia item = this.getMediaById(mediaId);
			if (item != null)
				mlist.add(item);
		}
		
		return mlist;
	}

}
