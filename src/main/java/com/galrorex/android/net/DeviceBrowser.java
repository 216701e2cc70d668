/*
 * Finds devices on the Wi-Fi network that advertise the "_pplayer-ctrl._tcp.local." mDNS service
 * and reports them to one listener. startDeviceSearch starts a daemon BrowserThread. It takes a
 * multicast lock, creates a JmDNS instance bound to the Wi-Fi address, listens for about two
 * seconds, then tears everything down. JmDNS callbacks and progress steps are posted as Message
 * codes through the static UIHandler, which calls handleMessage on the Looper thread of whoever
 * built the browser. handleMessage adds each new resolved service to devices and notifies the
 * listener; devices is cleared when a new search starts and on destroy.
 */
package com.galrorex.android.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.galrorex.android.log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DeviceBrowser {

    /**
     * Each listener callback gets one of these codes as its event; INIT and SEARCH pairs bracket
     * the phases of one thread run, and DEV codes carry a ServiceInfo in msg.obj.
     */
    public static final int MSG_SEARCH_START = 0x10;
    public static final int MSG_SEARCH_STOP = 0x11;

    public static final int MSG_INIT_START = 0x12;
    public static final int MSG_INIT_STOP = 0x13;

    public static final int MSG_DEV_ADDED = 0x01;
    public static final int MSG_DEV_RESOLVED = 0x02;
    public static final int MSG_DEV_REMOVED = 0x03;

    private static final String DEVICE_SERVICE_TYPE = "_pplayer-ctrl._tcp.local.";

    private static DeviceBrowser _instance;

    private Context context;
    private BrowserThread browserThread;
    private WifiManager wifi;
    private DeviceBrowserListener listener;
    /**
     * Static, so building a new browser replaces the handler that every BrowserThread posts to.
     */
    private static UIHandler uiHandler;
    public List<DeviceInfo> devices;

    public interface DeviceBrowserListener {

        public void onDeviceBrowserEvent(DeviceBrowser discoverer, int event, Object info);
    }

    public static class DeviceInfo {
        public String name;
        public InetAddress address;
        public int port;

        protected DeviceInfo(String name, InetAddress address, int port) {
            this.name = name;
            this.address = address;
            this.port = port;
        }

        /**
         * Also serves as the duplicate key in handleMessage, in the form "name host:port".
         */
        public String toString(){
            return this.name + " " + this.address.getHostAddress() + ":" + this.port;
        }
    }

    /**
     * MSG_DEV_ADDED and MSG_DEV_REMOVED are ignored, so devices never shrinks during a search. A
     * resolved service with no address is dropped; otherwise only its first address is kept.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DEV_ADDED:
                break;
            case MSG_DEV_RESOLVED:
                ServiceInfo serviceInfo = (ServiceInfo) msg.obj;
                if (serviceInfo.getInetAddresses().length == 0) {
                    break;
                }
                DeviceInfo info = new DeviceInfo(
                        serviceInfo.getName(),
                        serviceInfo.getInetAddresses()[0],
                        serviceInfo.getPort());
                // A service resolved again with the same name, first address and port returns
                // early without notifying the listener; a changed address or port is stored as a
                // new entry.
                for (DeviceInfo known : this.devices) {
                    if (known.toString().equals(info.toString())) {
                        return;
                    }
                }
                this.devices.add(info);
                if (listener != null) {
                    listener.onDeviceBrowserEvent(this, msg.what, info);
                }
                break;
            case MSG_DEV_REMOVED:
                break;

            case MSG_INIT_START:
                if (listener != null) {
                    listener.onDeviceBrowserEvent(this, msg.what, null);
                }
                break;

            case MSG_INIT_STOP:
                if (listener != null) {
                    listener.onDeviceBrowserEvent(this, msg.what, null);
                }
                break;

            case MSG_SEARCH_START:
                if (listener != null) {
                    listener.onDeviceBrowserEvent(this, msg.what, null);
                }
                break;
            case MSG_SEARCH_STOP:
                if (listener != null) {
                    listener.onDeviceBrowserEvent(this, msg.what, null);
                }
                break;
        }
    }

    static class UIHandler extends Handler {

        /**
         * Weak, so a queued message does not keep the browser alive; messages that arrive after it
         * has been collected are dropped.
         */
        private final WeakReference<DeviceBrowser> browser;

        public UIHandler(DeviceBrowser browser) {
            this.browser = new WeakReference<DeviceBrowser>(browser);
        }

        public void handleMessage(Message msg) {
            DeviceBrowser browser = this.browser.get();
            if (browser != null) {
                browser.handleMessage(msg);
            }
        }
    }

    private class BrowserThread extends Thread implements ServiceListener {

        private final static String TAG = "DeviceBrowser.BrowserThread";
        /**
         * volatile, so the flag that stopDeviceSearch sets from another thread is seen by the
         * polling loop.
         */
        volatile boolean terminate = false;
        private WifiManager.MulticastLock mLock;
        private JmDNS mDNS;

        public BrowserThread() {
            super();
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            Log.d(TAG, "serviceAdded " + event.getName() + " type:" + event.getType());
            // Starts resolution only; the resolved info arrives later through serviceResolved.
            mDNS.requestServiceInfo(event.getType(), event.getName(), 1);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_DEV_REMOVED, info));
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            Log.d(TAG, "serviceResolved: " + info.getName() + " | " + event.getType());
            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_DEV_RESOLVED, info));
        }

        /**
         * Wi-Fi passes the multicast packets mDNS needs only while a multicast lock is held;
         * turning off reference counting means one release frees it. On IOException the lock is
         * released and false is returned.
         */
        private boolean init() {
            Log.d(TAG, "init()");
            mLock = wifi.createMulticastLock("CDP2RemoteMCLock");
            mLock.setReferenceCounted(false);
            mLock.acquire();
            Log.d(TAG, "init() mDNS");
            try {
                mDNS = JmDNS.create(getWifiInterfaceAddress(), "localhost");
            } catch (IOException e) {
                if (mLock != null && mLock.isHeld()) {
                    mLock.release();
                    mLock = null;
                }
            }
            Log.d(TAG, "init() done");
            return (mDNS != null);
        }

        public void run() {
            Log.d(TAG, "run()");
            // MSG_INIT_START and MSG_INIT_STOP are sent on every run; the SEARCH pair is sent only
            // when init succeeds.
            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_INIT_START, null));
            boolean init = init();
            uiHandler.sendMessage(Message.obtain(uiHandler, MSG_INIT_STOP, null));
            if (init) {
                uiHandler.sendMessage(Message.obtain(uiHandler, MSG_SEARCH_START, null));
                mDNS.addServiceListener(DEVICE_SERVICE_TYPE, this);
                // Let it listen for two seconds
                int time = 10;
                // 10 rounds of 200 ms make 2000 ms. An interrupt from stopDeviceSearch cuts the
                // current sleep short; the exception is swallowed and the loop re-checks
                // terminate.
                while (!terminate && time > 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    time--;
                }
                // The listener is removed before JmDNS is closed, the lock is released after that,
                // and MSG_SEARCH_STOP is posted last.
                mDNS.removeServiceListener(DEVICE_SERVICE_TYPE, this);
                mDNS.unregisterAllServices();
                try {
                    mDNS.close();
                    mDNS = null;
                } catch (IOException e) {
                    Log.e(TAG, "Failure closing JmDNS instance. " + e.getMessage());
                }

                if (mLock != null && mLock.isHeld()) {
                    mLock.release();
                    mLock = null;
                }
                uiHandler.sendMessage(Message.obtain(uiHandler, MSG_SEARCH_STOP, null));
            } else {
                Log.e(TAG, "Failed preparing device browser.");
            }
        }
    }

    /**
     * Returns the existing instance when there is one and ignores the context; otherwise the
     * constructor stores the new browser in _instance.
     */
    public static DeviceBrowser getInstance(Context context) {
        if (_instance != null) return _instance;
        return new DeviceBrowser(context);
    }

    private DeviceBrowser(Context context) {
        this.context = context;
        // May be null; startDeviceSearch checks it before use.
        this.wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.devices = new ArrayList<DeviceInfo>();
        _instance = this;
        uiHandler = new UIHandler(this);

    }

    public void setListener(DeviceBrowserListener listener) {
        this.listener = listener;
    }

    public void unsetListener(DeviceBrowserListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Does nothing when Wi-Fi is unavailable or disabled, or while a search thread is still alive,
     * so at most one search runs per browser.
     */
    public void startDeviceSearch() {
        if (this.wifi == null || !wifi.isWifiEnabled()) {
            return;
        }
        if (this.browserThread == null || !this.browserThread.isAlive()) {
            this.devices.clear();
            this.browserThread = new BrowserThread();
            this.browserThread.setDaemon(true);
            this.browserThread.start();
        }
    }

    /**
     * Only signals the thread; its teardown and the final MSG_SEARCH_STOP still follow
     * asynchronously.
     */
    public void stopDeviceSearch() {
        if (this.browserThread != null && this.browserThread.isAlive()) {
            this.browserThread.terminate = true;
            this.browserThread.interrupt();
        }
    }

    public InetAddress getWifiInterfaceAddress() {
        WifiInfo wifiinfo = wifi.getConnectionInfo();
        int ip = wifiinfo.getIpAddress();
        byte[] b = {(byte) (ip & 0xff),
                (byte) ((ip >> 8) & 0xff),
                (byte) ((ip >> 16) & 0xff),
                (byte) ((ip >> 24) & 0xff)};
        try {
            return InetAddress.getByAddress(b);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Does not wait for the thread to end, so its teardown and final messages may arrive after
     * this call.
     */
    public void destroy() {
        this.stopDeviceSearch();
        this.browserThread = null;
        this.devices.clear();
    }
}
