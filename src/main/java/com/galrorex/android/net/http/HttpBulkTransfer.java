/*
 * Groups several HttpFileTransfer items with counters for overall progress. The counters change
 * only through their setters and adders, not from the items. getNextFileTransfer scans the items
 * in insertion order and returns the first one not yet finished, or null when there is none.
 */
package com.galrorex.android.net.http;

import java.util.ArrayList;
import java.util.List;

public class HttpBulkTransfer {

	private List<HttpFileTransfer> data = new ArrayList<HttpFileTransfer>();
	private long totalbytes = 0;
	private long transferedBytes = 0;
	private int transferedItemsCount = 0;

	public HttpBulkTransfer() {

	}

	public void setTotalBytes(long bytes) {
		this.totalbytes = bytes;
	}

	public long getTotalBytes() {
		return this.totalbytes;
	}

	public void addTransferedBytes(long bytes) {
		this.transferedBytes += bytes;
	}

	public long getTransferedBytes() {
		return this.transferedBytes;
	}

	public void incrementTransferedCount() {
		this.transferedItemsCount += 1;
	}

	public int getTransferedCount() {
		return this.transferedItemsCount;
	}

	public int getItemCount() {
		return data.size();
	}

	public boolean addFileTransfer(HttpFileTransfer httpFileTransfer) {
		return data.add(httpFileTransfer);
	}

	public HttpFileTransfer getNextFileTransfer() {
		for (HttpFileTransfer t : data) {
			if (t.finished == false) {
				return t;
			}
		}
		return null;
	}


}
