/*
 * Offers the version that UpdateManager reports, in a layout built in code with a line of text and
 * two buttons. With no manager or no remote info, the activity closes before showing anything.
 * Download enqueues the package URL with Android's DownloadManager, targets the app's external
 * folder and shows a toast. Either button then closes the screen.
 */
package com.galrorex.android.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.StorageHelper;
import com.galrorex.fcdremote2.R;

import java.io.File;

/**
 * Shows the new version; Download hands its package to Android's DownloadManager.
 */
public class UpdateActivity extends Activity implements View.OnClickListener {

	private UpdateInfo info;
	private Button btnDownload;
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null manager or null info both end here, before any view exists, so onClick can rely
		// on info being set.
		info = UpdateManager.getInstance() != null ? UpdateManager.getInstance().getRemoteInfo() : null;
		if (info == null) {
			finish();
			// finish() does not stop onCreate, so the return keeps the layout from being built.
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText("Version " + info.versionName + " is available.");
		layout.addView(text);
		btnDownload = new Button(this);
		btnDownload.setText(R.string.download);
		btnDownload.setOnClickListener(this);
		layout.addView(btnDownload);
		btnCancel = new Button(this);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(this);
		layout.addView(btnCancel);
		setContentView(layout);
	}

	@Override
	public void onClick(View view) {
		if (view == btnDownload) {
			StorageHelper storageHelper = StorageHelper.getInstance();
			storageHelper.checkAppExternalPath();
			Uri packageUri = Uri.parse(info.packageUrl);
			// The local file name is the URL's last path segment, so a URL ending in
			// "/pkg/app.apk" saves to "app.apk" in the external folder.
			File target = new File(storageHelper.getAppExternalPath(), packageUri.getLastPathSegment());

			DownloadManager.Request request = new DownloadManager.Request(packageUri);
			// The destination is given as a file URI, so the download lands in the app's folder
			// rather than in the default location.
			request.setDestinationUri(Uri.fromFile(target));
			DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			dm.enqueue(request);
			Toast.makeText(getApplicationContext(), getString(R.string.toast_download, target.getName()), Toast.LENGTH_SHORT).show();
		}
		// This runs for any clicked view, so Cancel only closes the screen and Download closes it
		// after enqueuing.
		finish();
	}
}
