/*
 * Checks how the main screen reacts when the session with the test device ends or fails, and what
 * the test-mode menu opens. Dropped or reset connections and malformed messages must each show the
 * lost-connection dialog, whose positive button connects again. Errors passed straight to
 * onNetServiceClose must show their own dialogs. shownMessage turns the latest showing dialog into
 * its string resource, so waitFor can poll for a given message.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread.NetErrorCode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: the connection lost and the other errors; jobs 14 and 15: the test screen and the device's web page. */
public class ConnectionTest extends AppTestSupport {

	@Test
	public void aLostConnectionOffersReconnect() throws Exception {
		CDP2RemoteMainActivity main = startConnectedMain().get();
		// The device side drops its clients while the app is connected, so the app must notice the
		// loss without an error of its own.
		device.dropClients();

		waitFor("the lost-connection dialog", () -> shownMessage() == R.string.dialog_connection_lost);
		assertFalse(DeviceStatus.getInstance().isConnected);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new session", () -> DeviceStatus.getInstance().isConnected && device.isConnected());
		// Pressing Next after reconnecting proves the new session carries commands to the device.
		main.findViewById(R.id.btnNext).performClick();
		waitFor("the next song", () -> device.song == 2);
	}

	@Test
	public void aBrokenConnectionOrABadMessageEndsTheSession() throws Exception {
		startConnectedMain();
		device.resetClients();
		waitFor("the lost-connection dialog after a reset", () -> shownMessage() == R.string.dialog_connection_lost);

		// The first message is not valid JSON, because it lacks a colon. The second is valid JSON
		// whose list item has the text "one" as its id. Each one must end the session.
		for (String bad : new String[]{"{\"song_no\" \"1\"}", "{\"guilist\":{\"items\":[{\"id\":\"one\",\"t\":\"x\"}]}}"}) {
			// Each round first reconnects from the dialog left by the previous case, so every bad
			// message hits a live session.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("the new session", () -> DeviceStatus.getInstance().isConnected && device.isConnected());
			device.sendRaw(bad);
			waitFor("the lost-connection dialog after " + bad, () -> shownMessage() == R.string.dialog_connection_lost);
		}
	}

	@Test
	public void noDeviceAtTheLastAddressOpensTheDeviceBrowser() {
		// The address is stored, but no device is started, so the connection fails and the main
		// screen turns to the device browser.
		AppPreferences.getInstance(app).storeString("last_device_address", DEVICE_HOST);
		ActivityController<CDP2RemoteMainActivity> main = startMainBehindLicence();

		PlaylistAndSourcesTest.waitForStarted(main.get(), DeviceBrowserActivity.class);
	}

	@Test
	public void eachErrorShowsItsDialog() {
		CDP2RemoteMainActivity main = startMainBehindLicence().get();
		// Taking this start off the queue lets waitForStarted later see only the browser that the
		// positive button opens.
		shadowOf(main).getNextStartedActivityForResult(); // the device browser of the first start

		main.onNetServiceClose(NetErrorCode.DEVICE_BAD_ADDRESS);
		assertEquals(R.string.dialog_connection_close, shownMessage());
		// The negative button dismisses this dialog, so the next error's dialog is the latest one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		main.onNetServiceClose(NetErrorCode.DEVICE_NO_CONNECTION);
		assertEquals(R.string.dialog_no_connection, shownMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlaylistAndSourcesTest.waitForStarted(main, DeviceBrowserActivity.class);
	}

	@Test
	public void theTestScreenAndTheWebPageInTestMode() throws Exception {
		// The flag is stored before the main screen starts, so the menu is built in test mode.
		AppPreferences.getInstance(app).storeBoolean("test_mode", true);
		CDP2RemoteMainActivity main = startConnectedMain().get();
		Menu menu = new RoboMenu(main);
		// The options menu is created and prepared by hand on a RoboMenu so the visibility of its
		// items can be read.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.itemTest).isVisible());
		assertTrue(menu.findItem(R.id.itemBrowser).isVisible());

		shadowOf(main).clickMenuItem(R.id.itemTest);
		Intent started = shadowOf(main).getNextStartedActivity();
		TestActivity test = Robolectric.buildActivity(TestActivity.class, started).setup().get();
		test.findViewById(R.id.btnPlay).performClick();
		waitFor("playing", () -> "playing".equals(device.playStat));
		test.findViewById(R.id.btnStop).performClick();
		waitFor("stopped", () -> "stopped".equals(device.playStat));

		shadowOf(main).clickMenuItem(R.id.itemBrowser);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The web page is opened as a plain VIEW intent for http at the device's address.
		assertEquals(Uri.parse("http://" + DEVICE_HOST), browser.getData());
	}

	/** The message of the dialog that shows, as its string resource. */
	private int shownMessage() {
		// Returns 0 when no dialog is showing and -1 when the message is none of the three, so a
		// wait keeps polling in both cases.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return 0;
		}
		String message = shadowOf(dialog).getMessage().toString();
		for (int id : new int[]{R.string.dialog_connection_lost, R.string.dialog_no_connection, R.string.dialog_connection_close}) {
			if (app.getString(id).equals(message)) {
				return id;
			}
		}
		return -1;
	}
}
