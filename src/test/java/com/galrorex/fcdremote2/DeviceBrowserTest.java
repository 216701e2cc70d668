/*
 * Tests the device browser that the main screen opens when there is no last device. It covers
 * discovery by mDNS with auto-connect and picking from the list. It also covers a typed address,
 * including one whose first connect attempt times out, a resolved service without an address, a
 * host name that does not resolve, and the wifi dialogs. openBrowser fills the fields main,
 * browserController and started, which returnToMain needs. returnToMain must therefore follow it:
 * it closes the browser, hands its result to the main screen and waits for the session.
 */
package com.galrorex.fcdremote2;

import static com.galrorex.fcdremote2.NowPlayingTest.text;
import static com.galrorex.fcdremote2.PlaybackControlsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galrorex.android.net.DeviceBrowser;
import com.galrorex.android.net.fcd.DeviceStatus;

import fcdstubs.FcdDevice;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 2 and 3: finding the device by mDNS, and by its address. */
public class DeviceBrowserTest extends AppTestSupport {

	/**
	 * Set by openBrowser and by the retry test, then read by returnToMain and by individual tests.
	 */
	private ActivityController<CDP2RemoteMainActivity> main;
	private ActivityController<DeviceBrowserActivity> browserController;
	private IntentForResult started;

	/** The first start has no last device: the main screen opens the device browser. */
	private DeviceBrowserActivity openBrowser(boolean advertised) throws Exception {
		startDevice(null);
		if (advertised) {
			// Without the announcement the device can only be reached by typing its address.
			device.advertise();
		}
		main = startMainBehindLicence();
		started = PlaylistAndSourcesTest.waitForStarted(main.get(), DeviceBrowserActivity.class);
		browserController = Robolectric.buildActivity(DeviceBrowserActivity.class, started.intent).setup();
		return browserController.get();
	}

	private void returnToMain(DeviceBrowserActivity browser) {
		assertTrue(browser.isFinishing());
		// The browser is torn down before its result reaches the main screen, as Android does when
		// returning.
		browserController.pause().stop().destroy();
		// The main screen gets the browser's code and intent as its activity result, which should
		// start the session awaited next.
		shadowOf(main.get()).receiveResult(started.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		waitFor("the session with the device", () -> DeviceStatus.getInstance().isConnected && device.isConnected());
	}

	@Test
	public void theBrowserFindsTheDeviceAndAutoConnects() throws Exception {
		DeviceBrowserActivity browser = openBrowser(true);
		// Auto-connect is ticked by default.
		assertTrue(((CheckBox) browser.findViewById(R.id.checkBoxAutoConnect)).isChecked());

		// With auto-connect, the first device found ends the browser with RESULT_OK and the
		// address in "dev_addr".
		waitFor("the device found", browser::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(DEVICE_HOST, shadowOf(browser).getResultIntent().getStringExtra("dev_addr"));
		returnToMain(browser);
	}

	@Test
	public void theUserPicksTheDeviceFromTheList() throws Exception {
		DeviceBrowserActivity browser = openBrowser(true);
		// Unticking auto-connect keeps the browser open, so the found device only appears in the
		// list.
		click(browser, R.id.checkBoxAutoConnect);
		ListView devices = browser.findViewById(R.id.container);

		waitFor("the device listed", () -> devices.getCount() > 0);
		assertEquals("FCD Player", PlaylistAndSourcesTest.itemText(devices, 0, R.id.textView1));
		// The second line shows host and port, here the command port 9001.
		assertEquals(DEVICE_HOST + ":9001", PlaylistAndSourcesTest.itemText(devices, 0, R.id.textSongInfo));
		assertFalse(browser.isFinishing());
		shadowOf(devices).performItemClick(0);
		returnToMain(browser);
		// The default given here is true, so reading false proves the app stored the unticked box.
		assertFalse(AppPreferences.getInstance(app).prefs.getBoolean("auto_connect", true));
	}

	@Test
	public void aManualAddressIsTestedAndConnected() throws Exception {
		DeviceBrowserActivity browser = openBrowser(false);
		click(browser, R.id.btnManual);
		((AutoCompleteTextView) browser.findViewById(R.id.textHostAddress)).setText(DEVICE_HOST);
		click(browser, R.id.btnManualConnect);

		waitFor("the address tested", browser::isFinishing);
		assertEquals(DEVICE_HOST, shadowOf(browser).getResultIntent().getStringExtra("dev_addr"));
		returnToMain(browser);
	}

	@Test
	public void aDeviceThatDoesNotAnswerAtFirstIsTriedAgain() throws Exception {
		// the device's command port is there, but its queue of new connections is full: the first try times out
		try (ServerSocket busy = new ServerSocket()) {
			// No device is started; only this socket listens, with a backlog of 1.
			busy.bind(new InetSocketAddress(DEVICE_HOST, FcdDevice.CMD_PORT), 1);
			// These two connections are never accepted for now, so they fill the socket's queue.
			Socket queued1 = new Socket(DEVICE_HOST, FcdDevice.CMD_PORT);
			Socket queued2 = new Socket(DEVICE_HOST, FcdDevice.CMD_PORT);
			main = startMainBehindLicence();
			started = PlaylistAndSourcesTest.waitForStarted(main.get(), DeviceBrowserActivity.class);
			DeviceBrowserActivity browser = Robolectric.buildActivity(DeviceBrowserActivity.class, started.intent).setup().get();
			click(browser, R.id.btnManual);
			((AutoCompleteTextView) browser.findViewById(R.id.textHostAddress)).setText(DEVICE_HOST);
			click(browser, R.id.btnManualConnect);
			waitFor("the connect", () -> text(browser, R.id.textView1).equals("Connecting"));

			// Waiting 2.5 s lets the app's first try time out before any room is made.
			Thread.sleep(2500);
			// Accepting and closing the two queued connections frees the queue, so the app's next
			// try can connect even though nothing reads from it.
			busy.accept().close();
			busy.accept().close();
			waitFor("the address tested", browser::isFinishing);
			assertEquals(DEVICE_HOST, shadowOf(browser).getResultIntent().getStringExtra("dev_addr"));
			// The queued sockets are closed by hand; the listening socket closes at the end of the
			// try block.
			queued1.close();
			queued2.close();
		}
	}

	@Test
	public void aServiceResolvedWithoutAnAddressIsLeftOut() throws Exception {
		DeviceBrowserActivity browser = openBrowser(false);
		DeviceBrowser deviceBrowser = DeviceBrowser.getInstance(app);
		// The resolved message goes straight to the browser's handler with a service that has no
		// addresses; the list must stay empty.
		deviceBrowser.handleMessage(android.os.Message.obtain(null, DeviceBrowser.MSG_DEV_RESOLVED,
				ServiceInfo.create(FcdDevice.SERVICE_TYPE, "No address yet", FcdDevice.CMD_PORT, "")));
		assertEquals(0, ((ListView) browser.findViewById(R.id.container)).getCount());
	}

	@Test
	public void aManualAddressThatDoesNotResolveSaysSo() throws Exception {
		DeviceBrowserActivity browser = openBrowser(false);
		click(browser, R.id.btnManual);
		((AutoCompleteTextView) browser.findViewById(R.id.textHostAddress)).setText("no-such-device.example");
		click(browser, R.id.btnManualConnect);

		waitFor("the answer", () -> text(browser, R.id.textManualEntry).startsWith("Could not resolve device address."));
		// The browser stays open with the connect button enabled, so another address can be tried.
		assertTrue(browser.findViewById(R.id.btnManualConnect).isEnabled());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void wifiOffOrWithoutAddressShowsItsDialog() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wifi is off before the browser opens, so its dialog is the first one shown.
		wifi.setWifiEnabled(false);
		openBrowser(false);
		assertEquals(app.getString(R.string.dialog_wifi_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button of the wifi dialog switches wifi on.
		waitFor("wifi on", wifi::isWifiEnabled);

		// A fresh WifiInfo carries no address, so Retry now shows the wifi error dialog.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		click(browserController.get(), R.id.btnRetry);
		assertEquals(app.getString(R.string.dialog_wifi_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
