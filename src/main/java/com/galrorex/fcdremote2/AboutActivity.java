/*
 * Shows a screen with network details and three buttons. On creation it reads the shared
 * NetworkStatus instance, puts the not-available string in place of any missing address, SSID or
 * BSSID, and formats these together with the byte counters into HTML text. The update button asks
 * the UpdateManager instance for remote info and registers this activity as its listener. onStop
 * removes that listener. onUpdateAvailable either shows a toast saying no update exists or opens
 * UpdateActivity.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.net.fcd.NetworkStatus;
import com.galrorex.android.update.IUpdateManagerListener;
import com.galrorex.android.update.UpdateActivity;
import com.galrorex.android.update.UpdateInfo;
import com.galrorex.android.update.UpdateManager;

public class AboutActivity extends Activity implements View.OnClickListener, IUpdateManagerListener {

	private static final String TAG = "AboutActivity";
	
	TextView txtNetworkInfo;
	
	NetworkStatus netStatus;
	
	Button btnChangelog;
	Button btnCheckUpdate;
	Button btnApplog;
	
	private UpdateManager updater;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		Log.v(TAG, "onCreate");
		
		this.netStatus = NetworkStatus.getInstance();
		this.updater = UpdateManager.getInstance();
		
		Log.d(TAG, "netStatus instance");
		
		String ctrlIp = null;
		String deviceIp = null;
		String bssid = null;
		String ssid = null;
		
		if(this.netStatus.control_ip!=null)
			ctrlIp = this.netStatus.control_ip.getHostAddress();
		else
			ctrlIp = getString(R.string.not_available);
		
		if(this.netStatus.device_ip!=null) 
			deviceIp = this.netStatus.device_ip.getHostAddress();
		else
			deviceIp = getString(R.string.not_available);
		
		if(this.netStatus.BSSID!=null)
			bssid = this.netStatus.BSSID;
		else
			bssid = getString(R.string.not_available);
		
		if(this.netStatus.SSID!=null)
			ssid = this.netStatus.SSID;
		else
			ssid = getString(R.string.not_available);

		txtNetworkInfo = findViewById(R.id.txtNetworkInfo);
		// The format resource must take its arguments in this order: control address, SSID, BSSID,
		// device address, then rxCmdBytes, txCmdBytes, rxStatusBytes and txStatusBytes.
		String info = String.format(getString(R.string.about_network_info), 
				ctrlIp,
				ssid,
				bssid,
				deviceIp,
				this.netStatus.rxCmdBytes,
				this.netStatus.txCmdBytes,
				this.netStatus.rxStatusBytes,
				this.netStatus.txStatusBytes
				);
		// The formatted text is parsed as HTML, so tags in the resource string show as formatting
		// in the view.
		txtNetworkInfo.setText(Html.fromHtml(info));
		
		btnChangelog = findViewById(R.id.btnChangelog);
		btnChangelog.setOnClickListener(this);
		btnApplog = findViewById(R.id.btnApplog);
		btnApplog.setOnClickListener(this);
		btnCheckUpdate = findViewById(R.id.btnCheckUpdate);
		btnCheckUpdate.setOnClickListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Unregisters so the manager stops calling back into a stopped activity; the next click on
		// the update button registers it again.
		if(this.updater!=null) {
			this.updater.removeListener(this);
		}
	}
	
	@Override
	public void onClick(View view) {
		
		if(view==btnChangelog) {
			Intent ic = new Intent(this, ChangelogActivity.class);
			startActivity(ic);
		}
		
		if(view==btnApplog) {
			Intent ic = new Intent(this, ApplogActivity.class);
			startActivity(ic);
		}
		
		if(view==btnCheckUpdate) {
			// A click does nothing if UpdateManager.getInstance returned null.
			if(this.updater!=null) {
				this.updater.requestRemoteInfo();
				this.updater.setListener(this);
			}
		}
	}

	@Override
	public void onUpdateAvailable(UpdateManager manager, UpdateInfo remote_info) {
		
		// A toast is shown when the manager is null or the installed version code is at least the
		// remote one. Example: installed 12 against remote 12 shows the toast, while installed 12
		// against remote 13 opens UpdateActivity.
		if (manager==null || manager.getUpdateSettings().appVersionCode >= remote_info.versionCode) {
			Toast toast = Toast.makeText(getApplicationContext(), "No update available.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		Intent intent = new Intent(getApplicationContext(), UpdateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("update_action_type", "update_available");
		startActivity(intent);
		
	}

	/**
	 * Download results and errors are ignored here; this screen reacts only to availability.
	 */
	@Override
	public void onUpdateDownloaded(UpdateManager manager,
			UpdateInfo remote_info, String filePath) {
		
	}

	@Override
	public void onUpdateError(UpdateManager manager) {
		
	}
	
	
}
