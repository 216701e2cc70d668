/*
 * Tests the menu that the device drives: the Menu button makes the device open a list screen, and
 * picking an item makes it open a value, text, date, time, question, progress or radio dialog.
 * Robolectric does not run the activities the app starts, so the helpers build each one from its
 * intent and pause, stop and restart the screens beneath it by hand. Tests call openMenu before
 * pick and end each dialog with backToMainScreen or closedByTheDevice. That step waits until the
 * device is back on its main screen and resumes the main activity. The fields main and list carry
 * the screens between the helpers.
 */
package com.galrorex.fcdremote2;

import static com.galrorex.fcdremote2.NowPlayingTest.text;
import static com.galrorex.fcdremote2.PlaybackControlsTest.click;
import static com.galrorex.fcdremote2.PlaybackControlsTest.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 8: the device's menu and dialogs; the device's main screen closes them. */
public class DeviceMenuTest extends AppTestSupport {

	/**
	 * main is set by each test; list is set by openMenu and used by pick and backToMainScreen.
	 */
	private ActivityController<CDP2RemoteMainActivity> main;
	private ActivityController<GenericListActivity> list;

	@Test
	public void aValueDialogOfTheMenuIsAcceptedAndTheMainScreenClosesThem() throws Exception {
		main = startConnectedMain();
		GenericListActivity menu = openMenu();
		assertEquals("Menu", text(menu, R.id.lbMenu));
		assertEquals(7, ((ListView) menu.findViewById(R.id.itemList)).getCount());

		GenericValueActivity value = pick(0, GenericValueActivity.class);
		assertEquals("Volume limit", text(value, R.id.lbTitle));
		assertEquals("20", text(value, R.id.lbValue));
		// The slider runs from 0 to 100 over a value range of 0 to 30. So 20 shows as 20 * 100 /
		// 30 = 66, and sliding to 50 gives 15.
		assertEquals(20 * 100 / 30, ((SeekBar) value.findViewById(R.id.valueSlider)).getProgress());
		slide(value, R.id.valueSlider, 50);
		assertEquals("15", text(value, R.id.lbValue));
		click(value, R.id.btnAccept);

		// Accepting sends the value, and the device returns to its main screen, which also closes
		// the list under the dialog.
		waitFor("the main screen", () -> menu.isFinishing() && "main".equals(device.screen));
		assertEquals("15", device.settings.get("volume_limit"));
		assertTrue(value.isFinishing());
	}

	@Test
	public void cancelLeavesTheValueAsItWas() throws Exception {
		main = startConnectedMain();
		openMenu();
		GenericValueActivity value = pick(0, GenericValueActivity.class);
		slide(value, R.id.valueSlider, 100);
		// Sliding to 100 has already sent 30 to the device, so Cancel must bring the stored value
		// back to 20.
		waitFor("the value on the device", () -> "30".equals(device.pendingValue));
		click(value, R.id.btnCancel);
		backToMainScreen();
		assertEquals("20", device.settings.get("volume_limit"));
	}

	@Test
	public void stringDateAndTimeDialogsSendTheirAnswers() throws Exception {
		main = startConnectedMain();
		openMenu();
		GenericStringActivity name = pick(1, GenericStringActivity.class);
		assertEquals("FCD Player", text(name, R.id.editText));
		((EditText) name.findViewById(R.id.editText)).setText("Living room");
		click(name, R.id.btnAccept);
		backToMainScreen();
		assertEquals("Living room", device.settings.get("device_name"));
		openMenu();
		closedByTheDevice(pick(1, GenericStringActivity.class));

		openMenu();
		GenericDateActivity date = pick(2, GenericDateActivity.class);
		DatePicker datePicker = date.findViewById(R.id.datePicker1);
		assertEquals("Date", date.getTitle().toString());
		assertEquals(10, datePicker.getMonth()); // November
		datePicker.updateDate(2027, 0, 15);
		click(date, R.id.btnAccept);
		backToMainScreen();
		// Only the date part changes; the time of day kept by the device stays as it was. Month 0
		// from the picker is sent as "01".
		assertEquals("2027-01-15_18-30", device.settings.get("date"));
		openMenu();
		date = pick(2, GenericDateActivity.class);
		datePicker = date.findViewById(R.id.datePicker1);
		// The picker reopens with what the device now holds; the month is zero-based, as in
		// DatePicker.
		assertEquals("2027 0 15", datePicker.getYear() + " " + datePicker.getMonth() + " " + datePicker.getDayOfMonth());
		closedByTheDevice(date);

		openMenu();
		GenericTimeActivity time = pick(3, GenericTimeActivity.class);
		TimePicker timePicker = time.findViewById(R.id.TimePicker1);
		assertEquals(7, (int) timePicker.getCurrentHour());
		timePicker.setCurrentHour(6);
		timePicker.setCurrentMinute(45);
		click(time, R.id.btnAccept);
		backToMainScreen();
		// The time dialog replaces only the hours and minutes, keeping the date part.
		assertEquals("2026-11-05_06-45", device.settings.get("alarm"));
		openMenu();
		time = pick(3, GenericTimeActivity.class);
		timePicker = time.findViewById(R.id.TimePicker1);
		assertEquals("6:45", timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
		closedByTheDevice(time);
	}

	@Test
	public void respondProgressAndRadioDialogs() throws Exception {
		main = startConnectedMain();
		openMenu();
		GenericDialogActivity question = pick(4, GenericDialogActivity.class);
		LinearLayout buttons = question.findViewById(R.id.linearLayout1);
		assertEquals("Yes", ((Button) buttons.getChildAt(0)).getText().toString());
		// The device sends the question again while it is open; the dialog takes the new text and
		// rebuilds its buttons, so there are still exactly two.
		device.sendRaw("{\"guidialrespond\":{\"t\":\"Reset all?\",\"items\":[{\"id\":1,\"t\":\"Yes\"},{\"id\":2,\"t\":\"No\"}]}}");
		waitFor("the question asked again", () -> text(question, R.id.textMsg).equals("Reset all?"));
		assertEquals(2, buttons.getChildCount());
		// The first button answers with its item id, 1.
		buttons.getChildAt(0).performClick();
		backToMainScreen();
		assertEquals("1", device.settings.get("reset"));

		openMenu();
		GenericProgressActivity progress = pick(5, GenericProgressActivity.class);
		assertEquals("Update library", text(progress, R.id.lbTitle));
		// The progress dialog closes by itself once the device reports the end, with its bar at
		// 100.
		waitFor("the end of the update", progress::isFinishing);
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
		backToMainScreen();

		openMenu();
		RadioActivity radio = pick(6, RadioActivity.class);
		assertEquals("Internet radio", text(radio, R.id.textTitle));
		assertTrue(text(radio, R.id.lbSong).endsWith("Take Five"));
		click(radio, R.id.btnCancel);
		waitFor("the radio closes", radio::isFinishing);
		backToMainScreen();
	}

	@Test
	public void aDateOrTimeInAnotherFormStillOpensItsDialog() throws Exception {
		main = startConnectedMain();
		// Values in another form must still open the date and time dialogs, which the device then
		// closes.
		device.settings.put("date", "not set");
		device.settings.put("alarm", "not set");
		openMenu();
		closedByTheDevice(pick(2, GenericDateActivity.class));
		openMenu();
		closedByTheDevice(pick(3, GenericTimeActivity.class));
	}

	/** The Menu button: the device opens its list over the main screen. */
	private GenericListActivity openMenu() {
		// Earlier starts are drained, so the next started intent is the list this click causes.
		forgetStartedActivities();
		click(main.get(), R.id.btnMenu);
		Intent started = waitForStarted(GenericListActivity.class);
		// The list covers the whole screen, so the main screen is paused and stopped as Android
		// would do.
		main.pause().stop();
		list = Robolectric.buildActivity(GenericListActivity.class, started).setup();
		return list.get();
	}

	/** Picks an item of the device's list: the device opens its dialog over the list, which a full screen stops. */
	private <T extends Activity> T pick(int position, Class<T> dialog) {
		shadowOf((ListView) list.get().findViewById(R.id.itemList)).performItemClick(position);
		Intent started = waitForStarted(dialog);
		// A floating dialog leaves the list visible, so the list is only paused; a full-screen
		// dialog also stops it.
		list.pause();
		T opened = Robolectric.buildActivity(dialog, started).setup().get();
		if (!opened.getWindow().isFloating()) {
			list.stop();
		}
		return opened;
	}

	/** The device leaves the dialog by itself: the dialog and the list close. */
	private void closedByTheDevice(Activity dialog) {
		// The device goes back to its main screen by itself, which must close the open dialog and
		// the list.
		device.leaveToMainScreen();
		waitFor("the dialog closes", dialog::isFinishing);
		backToMainScreen();
	}

	private void backToMainScreen() {
		waitFor("the main screen", () -> list.get().isFinishing() && "main".equals(device.screen));
		list.stop().destroy();
		// The main screen comes back to the front, restarted and resumed.
		main.restart().resume();
	}

	private Intent waitForStarted(Class<?> activity) {
		Intent[] next = new Intent[1];
		// Each poll takes one started intent. The array carries it out of the lambda, and the
		// assert fails if the first start found is some other activity.
		waitFor(activity.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(activity.getName(), next[0].getComponent().getClassName());
		return next[0];
	}
}
