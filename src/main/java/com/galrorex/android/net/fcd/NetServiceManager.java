/*
 * Opens and manages a two-socket session with a device. connectFcdDevice starts one connection
 * thread for the command port and one for the status port, and each thread posts its outcome to
 * uiHandler. Once both have reported, the handler either starts an FcdSessionThread with the two
 * sockets or reports a session init error. The tmp socket fields are the state shared between
 * those two reports, and only the handler's thread touches them. Listeners are called only through
 * notifyListeners, from the handler or the connectivity receiver. initialize sets up the managers
 * and the receiver, and destroy undoes it.
 */
package com.galrorex.android.net.fcd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.DeviceBrowser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * NetServiceManager interacts with the Android network manager and
 * maintains IP-connection with a device.
 */
public class NetServiceManager {
	
	private static final String TAG = "NetServiceManager";
	
	// UI events
	
	public static final int EVENT_SESSION_OPENED 	= 1;
	/**
	 * These codes are passed as actionType to listeners. The handler's default branch forwards any
	 * other message code unchanged, so codes from other senders of uiHandler messages also reach
	 * listeners as they are.
	 */
	public static final int EVENT_SESSION_CLOSED 	= 2;
	public static final int EVENT_SESSION_TERMINATED = 3;
	public static final int EVENT_SESSION_INIT_ERROR = 4;
	public static final int EVENT_SESSION_STATUS_UPDATE = 5;
	public static final int EVENT_SESSION_STATUS_UI_LIST_OPENED = 6;
	
	public static final int EVENT_CONNECTION_INIT_COMPLETED = 8;
	
	public static final int EVENT_HOST_RESOLUTION_STARTED = 20;
	public static final int EVENT_HOST_RESOLUTION_COMPLETED = 21;
	
	// Network events
	
	public static final int EVENT_CONNECTIVITY_CHANGED 	= 22;
	
	// Generic events
	
	public static final int EVENT_ERROR 			= 127;
		
	// dispatch types
	
	private static final int MSG_ACTION_CONNECTION_INIT_COMPLETED = 200;
	/**
	 * Internal message codes; the handler translates each of them into a listener event before
	 * forwarding.
	 */
	private static final int MSG_ACTION_HOST_RESOLUTION_STARTED = 209;
	private static final int MSG_ACTION_HOST_RESOLUTION_COMPLETED = 210;

	// we require the same IP-address for both connections
	
	private static final int CMD_PORT 	= 9001;
	/**
	 * A session needs both ports connected on the same host, and the handler sorts each connection
	 * result by these port numbers.
	 */
	private static final int STAT_PORT  = 9002;
	
	// helper constant
	private static final String INTERNET_CHECK_ADDR = "google.com";
		
	// the singleton instance
	private static NetServiceManager _instance = null;
	
	// singleton - get instance
	public synchronized static NetServiceManager getInstance() {
		// The constructor stores itself in _instance, so only the first call builds an object; the
		// method is synchronized so that concurrent first calls cannot build two.
		if (_instance != null) {
		    return _instance;
		} else {
		    return new NetServiceManager();
		}
	}
	
	private boolean initialized = false;
		
	private Context context;
	
	// Android components
	
	private ConnectivityManager networkManager;
	private WifiManager wifiManager;
	
	/** FCD discovery protocol component */
	private DeviceBrowser deviceBrowser;
		
	// sockets collected until both connections have completed
	private Socket tmpCmdSocket = null;
	/**
	 * uiHandler fills these in as each port's result arrives. The Init flags record that a port
	 * has reported, even when its socket is null after a failure.
	 */
	private Socket tmpStatSocket = null;
	private boolean tmpCmdSocketInit = false;
	private boolean tmpStatSocketInit = false;
	
	/** Current net status and device state */
	private NetworkStatus networkStatus;
	
	/** Current Session */
	private FcdSessionThread session;
		
	// Listeners for UI events
	
	/** UI listeners. */
	private Set<OnNetServiceEventListener> listeners = new LinkedHashSet<OnNetServiceEventListener>();
	
	public static interface OnNetServiceEventListener {
		public void onNetServiceEvent(NetServiceManager sessionManager, int actionType, Object data);
	}

	// Handler for callbacks
	
	private Handler uiHandler = new Handler() {
		// A Handler built with no arguments binds to the Looper of the thread that constructs this
		// manager. All message handling, and the listener calls it makes, therefore run on that
		// thread.
		@Override
		public void handleMessage(Message msg) {
			
			ConnectionInitiatorThread cit;
			
			switch (msg.what) {
			case MSG_ACTION_CONNECTION_INIT_COMPLETED:
				
				cit = (ConnectionInitiatorThread)msg.obj;
				
				// Test connections only report to listeners and then close their socket; they
				// never touch the pending session state.
				if(cit.test) {
					notifyListeners(EVENT_CONNECTION_INIT_COMPLETED, cit);
					try {
						if (cit.socket != null) cit.socket.close();
					} catch (IOException e) {
					}
					break;
				}
				
				if(cit.connectionResult) {
					Log.i(TAG, "Connection initiated successfuly. " + cit.hostname + ":" + cit.port);

					// A port other than these two sets neither flag, so its result is reported but
					// never completes a session.
					if (cit.port == CMD_PORT) {						
						tmpCmdSocket = cit.socket;
						tmpCmdSocketInit = true;
					} else if (cit.port == STAT_PORT) {						
						tmpStatSocket = cit.socket;
						tmpStatSocketInit = true; 
					}					
				} else {
					Log.w(TAG, "Connection failed. " + cit.hostname + ":" + cit.port);
					
					if (cit.port == CMD_PORT) {						
						tmpCmdSocket = null;
						tmpCmdSocketInit = true;
					} else if (cit.port == STAT_PORT) {						
						tmpStatSocket = null;
						tmpStatSocketInit = true; 
					}
					
				}
				
				notifyListeners(EVENT_CONNECTION_INIT_COMPLETED, cit);
				
				// if opened two tmpSockets then initialize session
				
				if(tmpCmdSocketInit && tmpStatSocketInit) {
					
					// if init-failed then let UI listeners know
					
					if(tmpStatSocket == null || tmpCmdSocket == null) {
						
						// Example: the command port succeeds and the status port fails. After the
						// second message both flags are true and tmpStatSocket is null, so
						// listeners get EVENT_SESSION_INIT_ERROR and the command socket is closed.
						notifyListeners(EVENT_SESSION_INIT_ERROR, cit);
						
						try {
							if (tmpCmdSocket != null && !tmpCmdSocket.isClosed())
								tmpCmdSocket.close();
							if (tmpStatSocket != null && !tmpStatSocket.isClosed())
								tmpStatSocket.close();
						} catch (IOException e) {
						}
					} else {
						// Any existing session is closed before a new one starts, and this is how
						// reconnect replaces the old session.
						if(session != null) {
							Log.w(TAG, "Session already active. Should disconnect!!!");
							session.requestClose(true);
						}
						
						session = new FcdSessionThread(tmpCmdSocket, tmpStatSocket);
						// A daemon thread does not keep the process alive.
						session.setDaemon(true);
						session.setHandler(uiHandler);
						session.start();
					}
					
					// Clearing the pending state lets the next pair of results start a fresh
					// session; without it, a later single result would complete a pair using stale
					// flags.
					tmpCmdSocket = null;
					tmpStatSocket = null;
					tmpCmdSocketInit = false;
					tmpStatSocketInit = false;
					
				}
				
				break;
					
			case MSG_ACTION_HOST_RESOLUTION_STARTED:
				notifyListeners(EVENT_HOST_RESOLUTION_STARTED, msg.obj);
				break;
			case MSG_ACTION_HOST_RESOLUTION_COMPLETED:
				notifyListeners(EVENT_HOST_RESOLUTION_COMPLETED, msg.obj);
				break;
				
			// Unknown codes go straight to listeners along with their payload.
			default:
				notifyListeners(msg.what, msg.obj);
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	protected NetServiceManager() {
		// using singleton
		_instance = this;
	}
	
	/**
	 * Initialize this application.
	 * @param context
	 * @return true on success
	 */
	public boolean initialize(Context context) {
		// Returns false and changes nothing if already initialized. Otherwise it registers the
		// connectivity receiver on the given context, which destroy later unregisters.
		if(initialized) {
			Log.w(TAG, "Already initialized.");
			return false;
		}
		
		this.context = context;
		
		// listener for network updates
		
        networkManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);

        networkStatus = NetworkStatus.getInstance();
        deviceBrowser = DeviceBrowser.getInstance(this.context);
		
        // log current net
        
        NetworkInfo networkInfo = networkManager.getActiveNetworkInfo();
    	if (networkInfo == null || ! networkInfo.isAvailable()) {
    		Log.d(TAG, "initialize No Active Network!");
    	} else {
	    	switch(networkInfo.getType()) {
	    	case ConnectivityManager.TYPE_MOBILE:
	    		Log.i(TAG, "ActiveNetwork MOBILE");
	    		break;
	    	case ConnectivityManager.TYPE_WIFI:
	    		Log.i(TAG, "ActiveNetwork WIFI");
	    		break;
	    	}
    	}
    	
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        initialized = true;
        return true;
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
	 * exception is swallowed so destroy can run more than once. The method closes the active
	 * session and lets initialize run again, and registered listeners are kept.
	 */
	public void destroy() {
		
		if(context != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException ex) {  }
		}
		
		if(session != null) {
			session.requestClose(true);
			session = null;
		}
		initialized = false;
	}
	
	public void registerListener(OnNetServiceEventListener listener) {
		listeners.add(listener);
	}
	
	public void unregisterListener(OnNetServiceEventListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Listeners run in registration order on the calling thread. The set is iterated directly, so
	 * a listener must not register or unregister during a callback.
	 */
	private void notifyListeners(int type, Object data) {
		if(listeners != null && !listeners.isEmpty()) {
			for (OnNetServiceEventListener listener : listeners) {
				listener.onNetServiceEvent(this, type, data);
			}
		}
	}
	
	/**
	 * Update network status
	 */
	public void updateNetStatus() {
		// Copies the Wi-Fi address and network names, plus the session's transmit byte counts,
		// into the shared NetworkStatus. When Wi-Fi is off only wifi_enabled changes, so earlier
		// values remain. Any exception is caught and logged.
		try {
			if(wifiManager.isWifiEnabled() == true) {
				
				DhcpInfo dhcp = wifiManager.getDhcpInfo();
				
				if(dhcp != null) {
					Log.d(TAG, "ip:"+dhcp.ipAddress + " mask:"+dhcp.netmask +" gw:"+dhcp.gateway);
				}
								
				networkStatus.wifi_enabled = true;
				
				WifiInfo info = wifiManager.getConnectionInfo();
				// The int holds the first octet in its lowest byte. For example, 0x0100A8C0 yields
				// the bytes C0, A8, 00, 01, which is 192.168.0.1.
				int ipAddress = info.getIpAddress();
				byte[] quads = new byte[4];
				quads[0] = (byte) (ipAddress & 0xFF);
				quads[1] = (byte) ((ipAddress >> 8) & 0xFF);
				quads[2] = (byte) ((ipAddress >> 16) & 0xFF);
				quads[3] = (byte) ((ipAddress >> 24) & 0xFF);
				InetAddress addr = InetAddress.getByAddress(quads);

				Log.d(TAG, "Wifi IP: " + addr.getHostAddress());

				networkStatus.control_ip = addr;
				networkStatus.BSSID = info.getBSSID();
				networkStatus.SSID = info.getSSID();
			} else {
				networkStatus.wifi_enabled = false;
			}
			
			if(session != null) {
				networkStatus.txCmdBytes = session.txCmdBytes;
				networkStatus.txStatusBytes = session.txStatusBytes;
				// TODO: rx
			}
			
		} catch(Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}
	
	/**
	 * Get open session (normal connect). Return null if no session is opened.
	 * @return
	 */
	public FcdSessionThread getSession() {
		return session;
	}
		
	/**
	 * Start a thread to initialize a connection to the given host and port.
	 * The socket is saved when done.
	 */
	public void initConnection(String hostname, int port) {
		// Returns at once. The socket is kept only when the handler receives the result and pairs
		// it with the other port.
		new ConnectionInitiatorThread(hostname, port, false).start();
	}
	
	/**
	 * Start a thread to test a connection to the given host and port.
	 * Results are passed through UI to listeners.
	 */
	public void testConnection(String hostname, int port) {
		// The handler closes the socket right after notifying listeners, so a listener can use it
		// only during its callback.
		new ConnectionInitiatorThread(hostname, port, true).start();
	}
	
	/**
	 * Search for FCD devices.
	 */
	public void searchFcdDevices() {
		deviceBrowser.startDeviceSearch();
	}
	
	/**
	 * Open device session by IP address. Results are passed through listeners.
	 *
	 */
	public void connectFcdDevice(String host) {
		// Both connections run in parallel threads, and the session starts only after both results
		// reach the handler, in either order.
		initConnection(host, CMD_PORT);
		initConnection(host, STAT_PORT);
	}
	
	/**
	 * Open device session with existing host information.
	 *
	 */
	public void reconnect() {
		// Does nothing without a session. Otherwise it dials the current session's host again, and
		// the handler closes the old session only if both new sockets connect.
		if(session == null)
			return;
		InetAddress host = session.deviceHost;
		initConnection(host.getHostAddress(), CMD_PORT);
		initConnection(host.getHostAddress(), STAT_PORT);
	}
	
	/**
	 * Get current session address. Returns NULL if no current session.
	 * 
	 * @return host connected session host address or NULL
	 */
	public String getSessionAddress() {
		return (session != null) ? session.deviceHost.getHostAddress() : null;
	}
	
	/**
	 * Enqueue command to current session
	 * 
	 * @param cmd enum FcdSessionThread.DeviceCommand
	 * @param data command parameter
	 */
	public void enqueueCommandRequest(FcdSessionThread.DeviceCommand cmd, String data) {
	    // Commands are dropped without notice when there is no session or its thread has finished.
	    if(session != null && session.isAlive()) {
	        session.enqueueCommandRequest(cmd, data);
	    }
	}
	
	public void resetWaitForData() {
	    if(session != null && session.isAlive()) {
	        session.resetWaitForData();
	    }
	}
	
	/**
	 * true only means a resolver thread was started. The outcome arrives later as
	 * EVENT_HOST_RESOLUTION_STARTED and EVENT_HOST_RESOLUTION_COMPLETED, each carrying the
	 * HostAddressResolver, whose result and addr fields hold the answer. A null or empty host
	 * returns false and sends no events.
	 */
	public boolean resolveHostAddress(String host) {
		if(host != null && !host.isEmpty()) {
			new Thread(new HostAddressResolver(host, uiHandler)).start();
			return true;
		} else {
			return false;
		}
	}
	
	//////////////////////////
	// Threads
	
	/**
	 * A Thread that tries to connect to the host. 
	 * 
	 * When this Thread finishes it saves the connection status result and the socket (if connection successful).
	 * 
	 */
	public class ConnectionInitiatorThread extends Thread {
		
		private final static String TAG = "ConnectionInitiatorThread";
		
		/** Connection parameters */
		private String hostname;
		/**
		 * Allows up to four connect attempts of 2000 ms each, so a host whose every attempt times
		 * out is given up after about eight seconds.
		 */
		private int retryCount = 4;
		private int port;
		private boolean test;
	
		private SocketAddress sa = null;
		private InetAddress hostAddr = null;
		
		/** Connection result values */
		private Socket socket = null; 
		private boolean connectionResult = false;
			
		public ConnectionInitiatorThread(String hostname, int port, boolean test) {
			this.test = test;
			this.hostname = hostname;
			this.port = port;
		}
	
		private void init() throws UnknownHostException {
			hostAddr = InetAddress.getByName(hostname);
			sa = new InetSocketAddress(hostAddr, port);
		}
		
		public Socket getSocket() { return socket; }
		public boolean getResult() { return connectionResult; }
		public boolean isTest() { return test; }
		public int getPort() { return port; }
		public InetAddress getHostAddress() { return hostAddr; }
		
		@Override
		public void run() {
			super.run();
			
			// If the host lookup fails, socket stays null, the retry loop is skipped and the
			// result is failure; the handler is still sent a message.
			try {
				init();
				
				socket = new Socket();
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				
			} catch (UnknownHostException e) {
				Log.w(TAG, "Failed creating socket - UnknownHostException");
			} catch (SocketException e) {
				Log.w(TAG, "Failed creating socket - SocketException");
			}
				
			while(socket != null && !socket.isConnected() && retryCount > 0) {
				
				try {
					socket.connect(sa, 2000);
				} catch (IOException e) {
					Log.d(TAG, "Failed establishing connection (retry:" + retryCount + ") with "
							+ sa.toString());
					// A fresh unconnected socket replaces the failed one before the next attempt.
					// After the last failed attempt it remains as this thread's socket, with
					// connectionResult false.
					try {
						socket = new Socket();
						socket.setTcpNoDelay(true);
						socket.setKeepAlive(true);
					} catch (SocketException ex) {
					}
				}
				
				retryCount--;
			}
			
			if(socket != null && socket.isConnected() ) {
				connectionResult = true;
			} else {
				Log.w(TAG, "Failed establishing connection with " + sa);
			}
				
			// The thread posts itself so that the handler, not this worker thread, reads the
			// result and updates the shared state.
			uiHandler.sendMessage(Message.obtain(uiHandler, MSG_ACTION_CONNECTION_INIT_COMPLETED, this));
		}
	}
	
	/**
	 * Resolve Host address of a DNS name.
	 *
	 */
	public static class HostAddressResolver implements Runnable {
		
		public final String hostStr;
		public final Handler handler;
		
		public boolean result = false;
		public InetAddress addr;
		
		public HostAddressResolver(String host, Handler handler) {
			this.hostStr = host;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			// result is reset at each run. Both messages are sent only when a handler is given,
			// and each carries this object so the receiver can read result and addr.
			result = false;
			if(handler != null) {
				handler.sendMessage(handler.obtainMessage(MSG_ACTION_HOST_RESOLUTION_STARTED, this));
			}
			try {
				addr = InetAddress.getByName(hostStr);
				if(addr != null && ! addr.equals(""))
					result = true;
			} catch (UnknownHostException e) {
			}
			if(handler != null) {
				handler.sendMessage(handler.obtainMessage(MSG_ACTION_HOST_RESOLUTION_COMPLETED, this));
			}
		}
	}
		
	/////////////////////////////////////////
	// android -- manager-related helpers

	/**
	 * Returns true if there is an active network.
	 */
	public static boolean isNetworkConnected(Context context) {
		// Checks only that an active network record exists; its connected state is not examined.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}
		
	/**
	 * Logs an overview of the network interfaces.
	 */
	public static void interfaceCheck() {
		// Used for diagnostics only: it logs each interface's name and up state, and logs a
		// warning when the list is empty.
		try {
			ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			if(interfaces == null || interfaces.size() <= 0) {
				Log.w(TAG, "interfaceCheck Failed getting interface list.");
				return;
			}
			
			for(NetworkInterface intf : interfaces) {
				Log.i(TAG, "IF:" + intf.getDisplayName() + " up:" + intf.isUp());
			}
			
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/** Receiver for android network updates */
	public BroadcastReceiver receiver = new BroadcastReceiver(){
        public void onReceive(final Context context, final Intent intent) {
        	
        	Log.d(TAG,"onReceive "+intent.getAction());
        	
    		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    			// -1 marks a missing network type, and in that case no NetworkInfo is looked up.
    			int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
    			
    			if (noConnectivity) {
    				Log.d(TAG, "NO CONNECTION");
    			} else {
    				Log.d(TAG, "CONNECTION");
    			}
    			
    			NetworkInfo info = (type != -1) ? networkManager.getNetworkInfo(type) : null;
    			if(info != null)
    				Log.d(TAG,"onReceive CONNECTIVITY_ACTION connected:" + info.isConnected());
    			else
    				Log.d(TAG, "missing EXTRA_NETWORK_TYPE");
    			
    			// Listeners get EVENT_CONNECTIVITY_CHANGED with null data for every connectivity
    			// broadcast, whether connected or not, and must query the state themselves.
    			notifyListeners(EVENT_CONNECTIVITY_CHANGED, null);
    		}
		}
	};
	
}
