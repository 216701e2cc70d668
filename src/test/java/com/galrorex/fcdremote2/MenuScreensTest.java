/*
 * Drives the main screen's options menu to open the preferences, about and help screens, each
 * built from the intent the menu item started. The preferences test toggles five checkboxes and
 * sets the device address through the preference fragment. It then checks the stored
 * AppPreferences, and that a restarted main screen keeps the screen on and shows its Test item.
 * The about test follows its buttons into the changelog and the app log. The log's Copy, Send and
 * Clear items are checked against the clipboard, the started mail intent and the log file. The
 * help test looks the help paragraph up among the window's views.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 10, 11 and 13: preferences, about and help, each opened from the main screen's menu. */
public class MenuScreensTest extends AppTestSupport {

	/**
	 * Clicks the menu item and asserts that the next started intent names the expected activity
	 * class. It then builds that activity from the same intent, so the screen sees whatever extras
	 * the menu passed.
	 */
	private <T extends Activity> ActivityController<T> openFromMenu(Activity main, int item, Class<T> screen) {
		shadowOf(main).clickMenuItem(item);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup();
	}

	@Test
	public void eachPreferenceIsStoredAndKeepAwakeTakesEffect() {
		ActivityController<CDP2RemoteMainActivity> main = startMainBehindLicence();
		// The action bar's menu exists only some time after the activity starts, so the Test item
		// is awaited before its visibility is read; with test mode still off it starts hidden.
		waitFor("the main screen's menu", () -> testItem(main.get()) != null);
		assertFalse(testItem(main.get()).isVisible());
		PrefsActivity prefs = openFromMenu(main.get(), R.id.item1, PrefsActivity.class).get();
		PrefsFragment fragment = (PrefsFragment) prefs.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Each performClick toggles its checkbox exactly once; the assertions below give the state
		// each one ends in.
		for (String key : new String[]{"prefAutoConnect", "prefKeepAwake", "prefDeviceDiscovery", "prefCheckUpdate", "prefTestMode"}) {
			((CheckBoxPreference) fragment.findPreference(key)).performClick();
		}
		((EditTextPreference) fragment.findPreference("prefLastDeviceAddress")).performClick();
		// The EditTextPreference opens its dialog as a second fragment in the parent manager, so
		// index 1 of that manager's fragment list is the dialog.
		waitFor("the address dialog", () -> fragment.getParentFragmentManager().getFragments().size() > 1);
		DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().getFragments().get(1);
		((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("192.0.2.7");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The stored values are read only after the dialog has been removed, once its positive
		// button has taken effect.
		waitFor("the dialog closed", () -> !dialog.isAdded());

		AppPreferences stored = AppPreferences.getInstance(app);
		assertFalse(stored.auto_connect);
		assertTrue(stored.keep_awake);
		assertFalse(stored.device_discovery);
		assertFalse(stored.check_update);
		assertTrue(stored.test_mode);
		assertEquals("192.0.2.7", stored.last_device_address);

		// Taking the main screen through pause, stop, restart and resume makes it apply the new
		// preferences: keep-awake becomes the FLAG_KEEP_SCREEN_ON window flag and test mode makes
		// the Test item visible.
		main.pause().stop().restart().resume();
		int flags = main.get().getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		waitFor("the test items", () -> testItem(main.get()).isVisible());
	}

	/** The main screen's Test item, as its action bar shows it. */
	private static MenuItem testItem(Activity main) {
		// Menu.findItem returns null while the toolbar's menu has no such item, which the wait
		// above relies on.
		return ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.itemTest);
	}

	@Test
	public void aboutShowsTheNetworkTheChangelogAndTheAppLog() throws Exception {
		CDP2RemoteMainActivity main = startMainBehindLicence().get();
		AboutActivity about = openFromMenu(main, R.id.item3, AboutActivity.class).get();
		String info = NowPlayingTest.text(about, R.id.txtNetworkInfo);
		// The SSID is expected in double quotes, the way Android reports a Wi-Fi network name.
		assertTrue(info, info.contains("Controller IP: 127.0.0.1"));
		assertTrue(info, info.contains("Wifi SSID: \"testnet\""));

		about.findViewById(R.id.btnChangelog).performClick();
		ChangelogActivity changelog = Robolectric.buildActivity(ChangelogActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		assertTrue(NowPlayingTest.text(changelog, R.id.txtChangeLog).startsWith("FCD Remote changelog\n"));

		com.galrorex.android.log.Log.w("MenuScreensTest", null); // an exception's message can be null
		about.findViewById(R.id.btnApplog).performClick();
		ApplogActivity applog = Robolectric.buildActivity(ApplogActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		assertNotNull("the action bar that holds Copy, Send and Clear", applog.getActionBar());
		String log = NowPlayingTest.text(applog, R.id.txtLog);
		assertTrue(log, log.contains("> fcdremote.log"));
		assertTrue(log, log.contains("Application onCreate com.galrorex.fcdremote2"));
		// The null message logged above appears as the text "null" after the tag.
		assertTrue(log, log.contains("MenuScreensTest null"));

		// Copy must put exactly the shown log text into the clipboard's first item. Send starts an
		// intent that carries the mail intent in EXTRA_INTENT, with the log text as the mail body.
		shadowOf(applog).clickMenuItem(R.id.itemCopy);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(applog).clickMenuItem(R.id.itemSend);
		Intent mail = shadowOf(applog).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@remote-app.example", mail.getData().getSchemeSpecificPart());
		assertEquals(log, mail.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(applog).clickMenuItem(R.id.itemClear);
		File logFile = new File(app.getFilesDir(), "fcdremote.log");
		// After Clear the log file may be missing or rewritten; either passes, as long as the
		// earlier onCreate entry is no longer in it.
		assertFalse(logFile.exists() && new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).contains("onCreate com.galrorex"));
	}

	@Test
	public void helpShowsTheHelpText() {
		CDP2RemoteMainActivity main = startMainBehindLicence().get();
		HelpActivity help = openFromMenu(main, R.id.item4, HelpActivity.class).get();
		ArrayList<View> found = new ArrayList<>();
		// Counting the views whose text contains the help string checks that the paragraph appears
		// exactly once in the window.
		help.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.help_connecting_p), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}
}
