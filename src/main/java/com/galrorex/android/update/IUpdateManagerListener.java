/*
 * Receives update events: remote info was found, a package was downloaded to a file path, or an
 * error occurred.
 */
package com.galrorex.android.update;

public interface IUpdateManagerListener {

	public void onUpdateAvailable(UpdateManager manager, UpdateInfo remote_info);

	public void onUpdateDownloaded(UpdateManager manager, UpdateInfo remote_info, String filePath);

	public void onUpdateError(UpdateManager manager);
}
