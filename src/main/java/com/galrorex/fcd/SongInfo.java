/*
 * Stores one song's file name, type, title, artist, album, associated file name, genre code and
 * year. Playlist.addSong builds it with the arguments in the same order.
 */
package com.galrorex.fcd;

public class SongInfo {
	public String fileName;
	public String type;
	public String title;
	public String artist;
	public String album;
	public String assocFileName;
	public int genre;
	public int year;
	
	SongInfo(String fName, String t, String tl, String ar, String al, String assFN, int ge, int y) {
		fileName = fName;
		type = t;
		title = tl;
		artist = ar;
		album = al;
		assocFileName = assFN;
		genre = ge;
		year = y;
	}
}
