/*
 * Keeps a list of local files and folders picked for a transfer, measures their total size and
 * turns them into one bulk transfer of HTTP PUT requests. The single instance is created lazily by
 * getInstance. Its selection is filled through addToLocalSelection and read by prepareUpload.
 * prepareUpload walks each selected entry recursively, so the remote tree mirrors the local one
 * under "/media/" plus the media name and path. The total byte count is set from the same
 * recursive sum that getLocalSelectionSize uses.
 */
package com.galrorex.android.net.http;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the local files selected for a transfer and prepares their upload to the FCD storage.
 */
public class HttpTransferHelper {

	/**
	 * Created on the first getInstance call; the synchronized getter keeps two threads from each
	 * creating an instance.
	 */
	private static HttpTransferHelper _instance = null;

	/**
	 * Kept in insertion order; addToLocalSelection skips a file already present, comparing by
	 * File.equals, which compares path names.
	 */
	private final List<File> localSelection = new ArrayList<File>();

	public static synchronized HttpTransferHelper getInstance() {
		if (_instance == null) {
			_instance = new HttpTransferHelper();
		}
		return _instance;
	}

	private HttpTransferHelper() {
	}

	/**
	 * Below 1024 the raw count is shown; otherwise the value is divided by 1024 until it is under
	 * 1024 or GB is reached. For example, 1536 gives "1.5 KB" and 5242880 gives "5.0 MB", while
	 * anything past GB stays in GB. Locale.US keeps the decimal point a dot.
	 */
	public static String getSizeString(long bytes) {
		String[] units = {"KB", "MB", "GB"};
		if (bytes < 1024) {
			return bytes + " bytes";
		}
		double value = bytes / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	public void addToLocalSelection(File file) {
		if (!localSelection.contains(file)) {
			localSelection.add(file);
		}
	}

	public void clearLocalSelection() {
		localSelection.clear();
	}

	public boolean hasLocalSelection() {
		return !localSelection.isEmpty();
	}

	public int getLocalSelectionCount() {
		return localSelection.size();
	}

	/** Bytes of the selection, folders counted with their contents. */
	public long getLocalSelectionSize() {
		long size = 0;
		for (File file : localSelection) {
			size += getSize(file);
		}
		return size;
	}

	/**
	 * A plain file counts its length; a folder adds up its children recursively. A folder whose
	 * listing returns null counts as 0.
	 */
	private static long getSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children == null) {
			return 0;
		}
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}

	/**
	 * One PUT transfer for each selected file into the folder path of the media on the host;
	 * a folder is sent as its own PUT ahead of its contents.
	 */
	public HttpBulkTransfer prepareUpload(String host, String media, String path) throws MalformedURLException, URISyntaxException {
		HttpBulkTransfer bulkTransfer = new HttpBulkTransfer();
		// With media "usb" and path "/music" this gives "/media/usb/music"; a null path gives
		// "/media/usb". The path is appended unchanged.
		String remoteDir = "/media/" + media + (path == null ? "" : path);
		for (File file : localSelection) {
			addUpload(bulkTransfer, host, remoteDir, file);
		}
		bulkTransfer.setTotalBytes(getLocalSelectionSize());
		return bulkTransfer;
	}

	private void addUpload(HttpBulkTransfer bulkTransfer, String host, String remoteDir, File file) throws MalformedURLException, URISyntaxException {
		// A slash is added only when missing, so "/media/usb" and file "a.mp3" give
		// "/media/usb/a.mp3".
		String remotePath = (remoteDir.endsWith("/") ? remoteDir : remoteDir + "/") + file.getName();
		// The multi-argument URI constructor quotes characters illegal in a path, such as a space
		// becoming %20. toASCIIString also encodes non-ASCII characters before the URL is built.
		URL url = new URL(new URI("http", host, remotePath, null).toASCIIString());
		// The entry's own PUT is added before its children are visited, so a folder always
		// precedes its contents.
		bulkTransfer.addFileTransfer(new HttpFileTransfer(HttpFileTransferManager.HTTP_METHOD.PUT, file.getPath(), url.toString()));
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null) {
				return;
			}
			// listFiles gives no fixed order; sorting by path name makes the order of the
			// transfers repeatable.
			Arrays.sort(children);
			for (File child : children) {
				// Each child is placed under this entry's remote path, which nests the remote tree
				// like the local one.
				addUpload(bulkTransfer, host, remotePath, child);
			}
		}
	}
}
