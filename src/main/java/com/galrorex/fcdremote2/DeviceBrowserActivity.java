/*
 * Lets the user pick a remote device, either from a list filled by the shared DeviceBrowser search
 * or by typing a host that NetServiceManager resolves and test-connects on port 9001. onStart
 * registers this activity as listener on both singletons and starts a search only when the shared
 * device list is empty, and onStop unregisters them. Browser and service events drive the progress
 * bar, retry button and info text. A list tap, an auto-connect on a resolved device, or a
 * successful test connection all end in returnFoundDevice, which finishes with RESULT_OK, while
 * Cancel finishes with RESULT_CANCELED.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.DeviceBrowser;
import com.galrorex.android.net.DeviceBrowser.DeviceBrowserListener;
import com.galrorex.android.net.DeviceBrowser.DeviceInfo;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.ConnectionInitiatorThread;
import com.galrorex.android.net.fcd.NetServiceManager.HostAddressResolver;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * One onClick handles every registered button and the checkbox by view id, and the two event
 * callbacks receive search and connection events only between onStart and onStop.
 */
public class DeviceBrowserActivity extends Activity implements OnClickListener, OnItemClickListener, DeviceBrowserListener, OnNetServiceEventListener {
	private final static String TAG="DeviceBrowserActivity";

	/**
	 * Ids passed to showDialog and matched in onCreateDialog to build the matching alert.
	 */
	private static final int DIALOG_WIFIDISABLED_ID = 2;
    private static final int DIALOG_WIFIERROR_ID = 3;

	AppPreferences appPrefs;
	/**
	 * Taken from the launching intent and offered as the first auto-complete hint.
	 */
	String last_device_address=null;
	String last_device_user_entry=null;
	/**
	 * Set by startDeviceSearch from the Wi-Fi address; while it is null, returnFoundDevice leaves
	 * controller_ip out of the result.
	 */
	InetAddress my_ip=null;
	
	private LayoutInflater layoutInflater;
	LinearLayout layoutBrowser;
	LinearLayout layoutManualEntry;
	
	private NetServiceManager netServiceManager;
	private DeviceBrowser devBrowser = null;
	ListView deviceList = null;
	/**
	 * Holds the very list object owned by the browser, so the adapter shows browser results
	 * directly once notifyDataSetChanged is called.
	 */
	List<DeviceInfo> devices = null;
	ArrayAdapter<DeviceInfo> dataAdapter = null;
	TextView txtInfo;
	TextView txtManualEntryLabel;
	TextView txtNetworkInfo;
	CheckBox cbAutoConnect;
	Button btnCancel;
	Button btnRetry;
	Button btnManual;
	Button btnManualConnect;
	AutoCompleteTextView txtHostAddress;
	ProgressBar progressBar;
	/**
	 * Static, but reassigned on every onCreate before any method here reads it.
	 */
	private static WifiManager wifi;
	ArrayList<String> listAutoComplete;
	ArrayAdapter<String> adapterAutoComplete;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		appPrefs = AppPreferences.getInstance(getApplicationContext());
        
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	netServiceManager = NetServiceManager.getInstance();
    	devBrowser = DeviceBrowser.getInstance(getApplicationContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// The launching intent must carry an extras bundle; a missing key just leaves the value
		// null, which updateHostHints skips.
		last_device_address = getIntent().getExtras().getString("last_device_address");

        setContentView(R.layout.browser);
        
        layoutManualEntry = this.findViewById(R.id.linearLayoutManualEntry);
        layoutManualEntry.setVisibility(View.GONE);
        layoutBrowser = this.findViewById(R.id.linearLayoutBrowser);
        layoutBrowser.setVisibility(View.VISIBLE);
        
        listAutoComplete = new ArrayList<String>();
        
        adapterAutoComplete = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, listAutoComplete);
        txtHostAddress = findViewById(R.id.textHostAddress);
        txtHostAddress.setAdapter(adapterAutoComplete);
        
        txtManualEntryLabel = findViewById(R.id.textManualEntry);
        txtNetworkInfo = findViewById(R.id.textNetworkInfo);
        btnManualConnect = findViewById(R.id.btnManualConnect);
        btnManualConnect.setOnClickListener(this);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnRetry = findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);
        btnManual = findViewById(R.id.btnManual);
        btnManual.setOnClickListener(this);
        txtInfo = findViewById(R.id.textView1);
        txtInfo.setText("");
        txtInfo.setVisibility(View.GONE);
        cbAutoConnect = findViewById(R.id.checkBoxAutoConnect);
        cbAutoConnect.setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
        
        deviceList = findViewById(R.id.container);
		deviceList.setOnItemClickListener(this);

		devices = devBrowser.devices;
		// Adapter over the browser's list that fills each row with the device name and an
		// address:port line.
		dataAdapter = new ArrayAdapter<DeviceInfo>(this, R.layout.device_item, devices) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView txtDeviceName;
				TextView txtDeviceAddress;

				DeviceInfo di = getItem(position);
				View v = convertView;
				// Inflates a row only when no recycled view is offered, otherwise reuses
				// convertView.
				if (v == null) {
					v = layoutInflater.inflate(R.layout.device_item, null);
				}
				txtDeviceName = v.findViewById(R.id.textView1);
				txtDeviceAddress = v.findViewById(R.id.textSongInfo);
				
				if (di != null) {
					txtDeviceName.setText(di.name);
					txtDeviceAddress.setText(di.address.toString().substring(1) + ":" + di.port);
				} else {
					txtDeviceName.setText("Unknown");
					Log.d(TAG, "adapter getView " + position + " = null");
				}
				return v;
			}
		};
		deviceList.setAdapter(dataAdapter);

        updateHostHints();
        updateNetworkInfo();
	}
	
	private void updateNetworkInfo() {
		if(wifi.isWifiEnabled()) {
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			// A network id of -1 means Wi-Fi is on but not associated with any network.
			if(wifiInfo == null || wifiInfo.getNetworkId() == -1) {
				txtNetworkInfo.setText("WIFI: Not connected");
			} else {
				int ip = wifiInfo.getIpAddress();

				String ssid = "N/A";
				String ip_str = "";

				// The SSID can come wrapped in double quotes, which are stripped for display.
				if (wifiInfo.getSSID() != null)
					ssid = wifiInfo.getSSID().replace("\"", "");

				ip_str=(ip & 0xFF) + "." +
						((ip >> 8 ) & 0xFF) + "." +
            			((ip >> 16 ) & 0xFF) + "." +
            			(ip >> 24  & 0xFF) ;
			

				txtNetworkInfo.setText("wifi: " + ssid + " ip: " + ip_str);
			}
		} else {
			txtNetworkInfo.setText("WIFI: Disabled");
		}
		
	}
	
	/**
	 * Rebuilds the hints from scratch: the last device address first when non-empty, then two
	 * fixed addresses; the adapter wraps this list, so it must be told of the change.
	 */
	private void updateHostHints() {
		if (listAutoComplete.size() > 0)
			listAutoComplete.clear();
		
		if (last_device_address != null && !last_device_address.isEmpty())
			listAutoComplete.add(last_device_address);
		
		listAutoComplete.add("192.168.100.100");
		listAutoComplete.add("172.22.10.244");
		
		adapterAutoComplete.notifyDataSetChanged();
	}
	
	/**
	 * Starts a search only when Wi-Fi is enabled and has a non-zero address; otherwise it shows
	 * the matching dialog and returns without searching.
	 */
	private void startDeviceSearch() {
		Log.d(TAG, "startDeviceSearch");
        if(wifi.isWifiEnabled()) {
        	int ip = 0;
            try {
            	ip = wifi.getConnectionInfo().getIpAddress();
            	// Same low-byte-first unpacking as updateNetworkInfo, turned into an InetAddress
            	// that is later sent back as controller_ip.
            	my_ip = InetAddress.getByAddress(new byte[]{(byte) (ip & 0xFF),(byte) ((ip >> 8 ) & 0xFF),(byte) ((ip >> 16 ) & 0xFF),(byte) (ip >> 24 & 0xFF)});
            	Log.d(TAG, "Wifi IP: " + my_ip.getHostAddress());
            } catch (Exception e) {
            	Log.e(TAG, e.getMessage() );
            }
            // Zero means no address is assigned, and ip also stays zero when getConnectionInfo
            // throws before the assignment.
            if(ip == 0) {
        		Log.e(TAG, "Wifi connection error!");
            	showDialog(DIALOG_WIFIERROR_ID);
            	return;
            }
        } else {
        	Log.e(TAG, "Wifi is disabled!");
        	showDialog(DIALOG_WIFIDISABLED_ID);
        	return;
        }

		Log.d(TAG, "startDeviceSearch devBrowser starting");
		devBrowser.startDeviceSearch();
    	// Refreshes the list right away, since the search may already have changed the shared
    	// device list.
    	dataAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");
		/*
         * The activity is about to become visible.
         */
		appPrefs.updateValues();
		if (appPrefs.auto_connect)
			cbAutoConnect.setChecked(true);
		
		// Listeners are attached here and detached in onStop, so events from the shared singletons
		// never reach a stopped activity.
		netServiceManager.registerListener(this);
		devBrowser.setListener(this);
		
        // Skips a new search when the shared list still holds devices found earlier.
        if (devBrowser.devices.size() == 0)
        	startDeviceSearch();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");
		/*
         * The activity is no longer visible (it is now "stopped")
         */
		devBrowser.unsetListener(this);
		netServiceManager.unregisterListener(this);
		// Persists the auto-connect choice that onClick only writes in memory.
		appPrefs.storeAll();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		/*
		 * The activity is about to be destroyed.
		 */
		if(devBrowser!= null) {
			// Tears down the shared browser and clears the field so this activity holds no
			// reference after destruction.
			devBrowser.destroy();
			devBrowser= null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// getId identifies which registered View was clicked.
		int id = v.getId();

		if(R.id.checkBoxAutoConnect == id) {
			if(cbAutoConnect.isChecked()) {
				// Only updates the in-memory preference; it is saved to storage when onStop calls
				// storeAll.
				appPrefs.auto_connect = true;
			} else {
				appPrefs.auto_connect = false;
			}
			return;
		}
		
		if(R.id.btnRetry == id) {
			startDeviceSearch();
			return;
		}
		if(R.id.btnManual == id) {
			toggleHostEntryBox(null);
			return;
		}
		if(R.id.btnManualConnect == id) {
			txtManualEntryLabel.setText(R.string.manual_host_entry);
        	// Resolution runs through NetServiceManager, and its progress and outcome arrive in
        	// onNetServiceEvent.
        	netServiceManager.resolveHostAddress(txtHostAddress.getText().toString());
        	return;
		}
		if(R.id.btnCancel == id) {
			Toast toast=Toast.makeText(getApplicationContext(), "Closing device browser." ,Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
	}

	private void toggleHostEntryBox(String message) {
		int visibility = layoutManualEntry.getVisibility();
		// Swaps between the browser pane and the manual-entry pane, labeling the button with the
		// pane it would switch to next.
		if(View.GONE != visibility) {
			layoutManualEntry.setVisibility(View.GONE);
			layoutBrowser.setVisibility(View.VISIBLE);
			btnManual.setText(R.string.manual_host_entry);
		} else {
			layoutManualEntry.setVisibility(View.VISIBLE);
			layoutBrowser.setVisibility(View.GONE);
			btnManual.setText(R.string.device_browser);
		}
		
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	AlertDialog.Builder builder;
    	switch(id) {
    	case DIALOG_WIFIDISABLED_ID:
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.dialog_wifi_disabled)
    		       .setCancelable(false)
    		       .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
    		           public void onClick(final DialogInterface dialog, final int id) {
    	           		Log.d(TAG, "Try to enable wifi");
    	           		try {
    	           			// Any exception from enabling Wi-Fi is only logged, and the dialog is
    	           			// not shown again by this code.
    	           			wifi.setWifiEnabled(true);
    	           		}  catch (Exception e) {
    	           			Log.e(TAG, "ERROR: " + e.getMessage());
    	           		}
    		           }
    		       })
    		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		           public void onClick(final DialogInterface dialog, final int id) {
    		                dialog.cancel();
    		           }
    		       });
    		dialog = builder.create();
    		break;
    	case DIALOG_WIFIERROR_ID:
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.dialog_wifi_error)
    		       .setCancelable(false)
    		       .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
    		           public void onClick(final DialogInterface dialog, final int id) {
    		                dialog.cancel();
    		           }
    		       });
    		dialog = builder.create();
    		break;
    	default:
    		dialog = null;
    	}
    	return dialog;
   }

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		// The clicked row's DeviceInfo supplies the name, address and port returned to the caller.
		DeviceInfo di = (DeviceInfo) listView.getItemAtPosition(position);
		
		returnFoundDevice(di.name, di.address, di.port);
	}
	private void returnFoundDevice(String dev_name, InetAddress addr, int port) {
		// Uses the same leading-slash trim as the list rows to show the bare address.
		Toast toast=Toast.makeText(getApplicationContext(), getString(R.string.dialog_connecting_to, dev_name, addr.toString().substring(1)) ,Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		// Reuses the launching intent, so its original extras travel back alongside the new ones.
		Intent result = getIntent();
		Bundle b = new Bundle();
		
		b.putString("dev_name", dev_name);
		b.putString("dev_addr", addr.getHostAddress());
		// The controller address is present only after startDeviceSearch has resolved the Wi-Fi
		// IP.
		if (my_ip != null)
			b.putString("controller_ip", my_ip.getHostAddress());
		b.putInt("dev_port", port);
		result.putExtras(b);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onDeviceBrowserEvent(DeviceBrowser db, int what, Object obj) {
		
		// A newly resolved device is returned at once when auto-connect is on, unless the current
		// session is already connected to that exact host address.
		if (what == DeviceBrowser.MSG_DEV_RESOLVED) {
			DeviceInfo di = (DeviceInfo) obj;
			if (appPrefs.auto_connect && di!=null) {
				String session_addr = netServiceManager.getSessionAddress();
				// Compares the session address string with the device's getHostAddress text, so
				// both must use the same literal form to match.
				if(session_addr != null && netServiceManager.getSession().isConnected && session_addr.equals(di.address.getHostAddress())) {
					Toast toast = Toast.makeText(getApplicationContext(), "Already connected to " + session_addr ,Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				} else {
					returnFoundDevice(di.name, di.address, di.port);
				}
			}
	    	// Every resolved device refreshes the list, whether or not auto-connect returned it.
	    	dataAdapter.notifyDataSetChanged();
		}
    	if (what == DeviceBrowser.MSG_SEARCH_START) {
    		progressBar.setVisibility(View.VISIBLE);
    		btnRetry.setEnabled(false);
    		txtInfo.setText("Searching for devices.");
    		txtInfo.setVisibility(View.VISIBLE);
    	}
    	if (what == DeviceBrowser.MSG_SEARCH_STOP) {
    		progressBar.setVisibility(View.GONE);
    		btnRetry.setEnabled(true);
    		// With no devices the info text stays visible showing the empty result; otherwise it
    		// is hidden.
    		if (devices.size() == 0) {
    			txtInfo.setText("No devices found.");
    		} else {
    			txtInfo.setVisibility(View.GONE);
    		}
    	}
    	if (what == DeviceBrowser.MSG_INIT_START) {
    		btnRetry.setEnabled(false);
    		txtInfo.setText("Searching for devices.");
    		txtInfo.setVisibility(View.VISIBLE);
    		progressBar.setVisibility(View.VISIBLE);
    	}
    	// Only hides the progress bar, leaving the retry button and info text as MSG_INIT_START
    	// left them.
    	if (what == DeviceBrowser.MSG_INIT_STOP) {
    		progressBar.setVisibility(View.GONE);
    	}
	}
	
	@Override
	public void onNetServiceEvent(NetServiceManager sm, int what, Object info) {
		Log.v(TAG, "onNetServiceEvent what:" + what);
		// Resolution start blocks another manual connect until resolution fails or the connection
		// attempt completes.
		if (what == NetServiceManager.EVENT_HOST_RESOLUTION_STARTED) {
			btnManualConnect.setEnabled(false);
			txtInfo.setText("Resolving host address");
			txtInfo.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		if (what == NetServiceManager.EVENT_HOST_RESOLUTION_COMPLETED) {
			HostAddressResolver resolver = (HostAddressResolver) info;
			if (resolver != null && resolver.result) {
				txtInfo.setText("Connecting");
				// A resolved host is tested on fixed port 9001, the same port returned for manual
				// entries.
				netServiceManager.testConnection(resolver.hostStr, 9001);
			} else {
				txtManualEntryLabel.setText("Could not resolve device address.\nPlease try again.");
				btnManualConnect.setEnabled(true);
				progressBar.setVisibility(View.GONE);
			}
		}
		if (what == NetServiceManager.EVENT_CONNECTION_INIT_COMPLETED) {
			ConnectionInitiatorThread cit = (ConnectionInitiatorThread) info;
        	btnManualConnect.setEnabled(true);
			// Only test connections are acted on; for any other completion only the manual connect
			// button is re-enabled.
			if (cit.getResult() && cit.isTest()) {
				// A manual entry has no device name, so an empty string is returned with the
				// tested address.
				returnFoundDevice("", cit.getHostAddress(), 9001);
			} else if (!cit.getResult() && cit.isTest()) {
        		txtManualEntryLabel.setText("Failed connecting device.\nPlease try again.");
        		progressBar.setVisibility(View.GONE);
        		txtInfo.setVisibility(View.GONE);
        	}
		}
		if (what == NetServiceManager.EVENT_CONNECTIVITY_CHANGED) {
			// Refreshes the Wi-Fi label whenever the service reports a connectivity change.
			updateNetworkInfo();
		}
	}
}
