/*
 * Holds one process-wide record of Wi-Fi state, the local address and byte counters as public
 * fields, which NetServiceManager.updateNetStatus writes.
 */
package com.galrorex.android.net.fcd;

import java.net.InetAddress;

/**
 * Current FCD device network status.
 *
 */
public class NetworkStatus {

	// /////////////////
	// fields
	
	private static final String TAG = "NetworkStatus";
	
	public boolean wifi_enabled = false;
	
	public String BSSID = null;
	
	public String SSID = null;
	
	public InetAddress control_ip = null;
	public InetAddress device_ip = null;
	
	public long rxCmdBytes = 0;
	public long rxStatusBytes = 0;
	
	public long txCmdBytes = 0;
	public long txStatusBytes = 0;
	
	public long updated = 0;
	
	// /////////////////
	// singleton
	
	private static NetworkStatus _instance = null;
	
	public synchronized static NetworkStatus getInstance() {
		if (_instance != null) {
		    return _instance;
		} else {
		    return new NetworkStatus();
		}
	}
	
	/**
	 * The constructor registers itself as the singleton, so getInstance returns it on later calls.
	 */
	private NetworkStatus() {
		_instance = this;
	}
	
	/**
	 * Stores wall-clock milliseconds since the epoch.
	 */
	public void setUpdated() {
		updated = System.currentTimeMillis();
	}
	
}
