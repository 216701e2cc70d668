/*
 * Lets the user pick a date for a date setting on the remote device and sends it back as a list
 * selection. On creation it reads the list title and current value from DeviceStatus, parses year,
 * month, day, hour and minute from the value, and shows them in the title and DatePicker. Accept
 * sends the chosen date followed by an enter command, and Cancel sends an exit command. The
 * activity also closes itself when the session reports that the device's main screen is open.
 * While it exists, a static field refers to the current instance.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericDateActivity extends Activity implements View.OnClickListener, NetServiceManager.OnNetServiceEventListener {
	private static final String TAG = "GenericDateActivity";


	/**
	 * Set in onCreate and cleared in onDestroy or finalize, but only if it still refers to this
	 * instance.
	 */
	public static GenericDateActivity _instance;

	Button btnAccept, btnCancel;
	DatePicker datePicker;
	DeviceStatus deviceStatus;
	NetServiceManager netServiceManager = null;
	/**
	 * Matches values written as digits-digits-digits_digits-digits: year, month, day, hour and
	 * minute.
	 */
	private final Pattern dateTimePattern = Pattern.compile("(\\d+)-(\\d+)-(\\d+)_(\\d+)-(\\d+)");

	int returnValue = -5;
	String title = null;
	String currentValue = null;
	String newValue = null;
	int year = 0;
	int month = 0;
	int day = 0;
	int hour = 0;
	int minute = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_date);

		netServiceManager = NetServiceManager.getInstance();
		deviceStatus = DeviceStatus.getInstance();

		btnAccept = findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(this);
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		datePicker = findViewById(R.id.datePicker1);
		datePicker.setCalendarViewShown(false);
		_instance = this;
		updateData();
		updateUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		netServiceManager.registerListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		netServiceManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_instance = null;
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (R.id.btnCancel==id) {
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT,null);
			setResult(RESULT_CANCELED);
			finish();
		} else if (R.id.btnAccept==id) {
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT,getDateTimeString());
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_ENTER,null);
			finish();
		}
	}
	
	private String getDateTimeString() {
		year = datePicker.getYear();
		// DatePicker months run from 0 to 11, so 1 is added here and updateUI subtracts it again.
		month = datePicker.getMonth() + 1;
		day = datePicker.getDayOfMonth();
		// Hour and minute keep the values parsed from the device, while seconds and the last field
		// are always sent as 0.
		return String.format("%04d-%02d-%02d %02d:%02d:%02d %02d",year,month,day,hour,minute,0,0);
	}

	private void updateUI() {
		this.setTitle(title);
		datePicker.updateDate(year, month - 1, day);
	}
	
	private void updateData() {
		if (deviceStatus.guiListTitle!=null) {
			title = deviceStatus.guiListTitle;
		}
		
		// Only the item with id 1 holds the current value; any other item is logged and ignored.
		for (DeviceStatus.GuiListItem item : deviceStatus.guiListItems) {
			if (item.id==1) {
				currentValue = item.title;				
			} else {
				Log.w(TAG,"updateData Unexpected item in guiListItems id:"+item.id+" val:"+item.title);
			}
		}
		
		if (currentValue!=null) {
			Matcher m = dateTimePattern.matcher(currentValue);
			// If the text does not match, m.group throws IllegalStateException, which is logged,
			// and the fields keep their starting value of 0.
			m.find();
			try { 
				year = Integer.valueOf(m.group(1));
				month = Integer.valueOf(m.group(2));
				day = Integer.valueOf(m.group(3));
				hour = Integer.valueOf(m.group(4));
				minute = Integer.valueOf(m.group(5));
			} catch (NumberFormatException | IllegalStateException ex) {
				Log.e(TAG,ex.getMessage());
			}
		}

	}


	
	@Override
	protected void finalize() throws Throwable {
		if (_instance==this) _instance = null;
		super.finalize();
	}

	@Override
	public void onNetServiceEvent(NetServiceManager serviceManager,int type, Object arg) {
		switch (type) {
		case NetServiceManager.EVENT_SESSION_STATUS_UPDATE: { // session event
			FcdSessionThread.FcdSessionEvent event = (FcdSessionThread.FcdSessionEvent)arg;
			switch (event.eventType) {

			// The device going back to its main screen means this dialog is gone on the device, so
			// the activity closes without sending anything.
			case STAT_UI_SCREEN_MAIN_OPENED: {
				Log.d(TAG,"STAT_UI_SCREEN_MAIN_OPENED closing activity");
				finish();
				break;
			}

			}
			break;
		}
		}
	}


}
