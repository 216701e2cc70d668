/*
 * Holds a named group identified by drmid; the constructor sets only the name and drmid.
 */
package com.galrorex.fcd;

public class LibraryGroup {
	public String name;
	public long drmid;
	public long mgroup;
	
	public String exp;
	public boolean lock;
	public boolean copyright;
	
	LibraryGroup(String n, long id) {
		name = n;
		drmid = id;
	}
}
