/*
 * Holds a media item's name together with the drmid used to look it up.
 */
package com.galrorex.fcd;

public class LibraryMedia {
	public String name;
	public long drmid;
	
	LibraryMedia(String n, long id) {
		name = n;
		drmid = id;
	}
}
