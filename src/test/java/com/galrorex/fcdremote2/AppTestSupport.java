package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.DeviceBrowser;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetworkStatus;
import com.galrorex.android.net.http.FcdHttpStorageManager;
import com.galrorex.android.net.http.HttpFileTransferManager;
import com.galrorex.android.net.http.HttpTransferHelper;
import com.galrorex.android.update.UpdateManager;

import fcdstubs.FcdDevice;
import fcdstubs.WebServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test is a fresh start of the app in Robolectric: the app's singletons are emptied, wifi is on
 * with the address 127.0.0.1 (where the stand-ins listen), and the app is started behind its licence.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected static final String DEVICE_HOST = "127.0.0.1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Application app;
	protected FcdDevice device;
	protected WebServer web;

	@Before
	public void freshProcess() throws Exception {
		// Emptied before each test as well as after it, so a test starts from empty singletons
		// whatever ran earlier in the same JVM.
		newProcess();
		app = RuntimeEnvironment.getApplication();
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(DEVICE_HOST));
		shadowOf(wifiInfo).setNetworkId(1);
		shadowOf(wifiInfo).setSSID("testnet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
	}

	@After
	public void stopAll() throws Exception {
		newProcess();
		if (device != null) {
			device.stop();
		}
		if (web != null) {
			web.stop();
		}
		((Collection<?>) staticField(Log.class, "outputs").get(null)).clear();
	}

	/** The app's process ends: its session closes and its singletons are gone. */
	protected static void newProcess() throws Exception {
		// Destroyed before the field is emptied, because emptying the field alone would leave its
		// work running.
		NetServiceManager manager = (NetServiceManager) staticField(NetServiceManager.class, "_instance").get(null);
		if (manager != null) {
			manager.destroy();
		}
		DeviceBrowser browser = (DeviceBrowser) staticField(DeviceBrowser.class, "_instance").get(null);
		if (browser != null) {
			browser.destroy();
		}
		// Each class here must have a static field named "_instance", or getDeclaredField throws.
		// The session thread's static command queue is emptied afterwards, so commands left by one
		// test are not sent in the next.
		for (Class<?> c : new Class<?>[]{NetServiceManager.class, DeviceStatus.class, NetworkStatus.class,
				DeviceBrowser.class, AppPreferences.class, UpdateManager.class, HttpFileTransferManager.class,
				FcdHttpStorageManager.class, HttpTransferHelper.class, CDP2RemoteMainActivity.class}) {
			staticField(c, "_instance").set(null, null);
		}
		((List<?>) staticField(FcdSessionThread.class, "commandRequestQueue").get(null)).clear();
	}

	private static Field staticField(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		// The fields are private, so they can only be read and set once made accessible.
		f.setAccessible(true);
		return f;
	}

	/** Forgets the activities started so far. */
	protected void forgetStartedActivities() {
		// Each call removes one started intent, so the loop ends when none is left.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// started before
		}
	}

	/** The last request handed to Android's DownloadManager. */
	protected ShadowDownloadManager.ShadowRequest lastDownload() {
		ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		// Fails when nothing was handed to the DownloadManager.
		assertTrue(dm.getRequestCount() > 0);
		// The shadow's static id counter is taken as the id of the last request queued.
		long lastId = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
		return shadowOf(dm.getRequest(lastId));
	}

	/** Runs the main looper, as time passes, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 15 s of wall-clock time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// idleFor moves the paused main looper on by 20 ms and runs what is due. The sleep
			// below gives the socket threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked before the deadline, so a condition that holds on the last
			// pass still passes.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The launcher starts the main screen; the licence screen comes up and is accepted. */
	protected ActivityController<CDP2RemoteMainActivity> startMainBehindLicence() {
		// setup runs create, start and resume; on the first start the main screen opens the
		// licence screen for a result.
		ActivityController<CDP2RemoteMainActivity> main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		answerLicence(main, R.id.btnAccept);
		// The main screen was stopped behind the licence, so it has to come back to the front.
		main.restart().resume();
		return main;
	}

	/** Opens the licence screen the main screen started and clicks one of its buttons. */
	protected void answerLicence(ActivityController<CDP2RemoteMainActivity> main, int button) {
		IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(LicenceActivity.class.getName(), started.intent.getComponent().getClassName());
		// Paused and stopped first, as Android does when the licence screen covers it.
		main.pause().stop();
		LicenceActivity licence = Robolectric.buildActivity(LicenceActivity.class, started.intent).setup().get();
		licence.findViewById(button).performClick();
		// The licence screen's result is handed to the main screen by hand; Robolectric does not
		// pass results between activities built separately.
		shadowOf(main.get()).receiveResult(started.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
	}

	/** Switches the device stand-in on, at 127.0.0.1, with its storage in the folder when it is not null. */
	protected FcdDevice startDevice(File storage) throws Exception {
		device = new FcdDevice(InetAddress.getByName(DEVICE_HOST)).start(storage);
		return device;
	}

	/** Switches the maker's web servers on; the folder of each host name is made. */
	protected File startWeb() throws Exception {
		File root = tmp.newFolder("web");
		new File(root, "dl.downloads.example").mkdir();
		new File(root, "sk.downloads.example").mkdir();
		new File(root, "updates.example").mkdir();
		web = new WebServer(InetAddress.getByName("127.0.0.2"), root).start();
		return root;
	}

	/** The device stand-in is on; the main screen starts behind the licence and connects to its last device. */
	protected ActivityController<CDP2RemoteMainActivity> startConnectedMain() throws Exception {
		if (device == null) {
			startDevice(null);
		}
		// Stored before the start, so the main screen connects to this address instead of opening
		// the device browser.
		AppPreferences.getInstance(app).storeString("last_device_address", DEVICE_HOST);
		ActivityController<CDP2RemoteMainActivity> main = startMainBehindLicence();
		waitFor("the session with the device", () -> DeviceStatus.getInstance().isConnected && device.isConnected());
		waitFor("the device's playlist", () -> DeviceStatus.getInstance().playlist.songs.size() == 3);
		return main;
	}
}
