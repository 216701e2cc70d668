/*
 * Shows a device-driven choice dialog, with one button for each titled entry in the shared
 * DeviceStatus list. A tap finishes the activity and, 100 ms later, queues a list-item-select
 * command carrying that entry's id. While started, the activity listens to NetServiceManager
 * session events. A dialog event rebuilds the buttons, and the main-screen event closes it. Value,
 * string and progress events launch those activities, or refresh the existing progress one. The
 * title and entries are whatever the session last stored in the DeviceStatus singleton.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.GuiListItem;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

public class GenericDialogActivity extends Activity implements OnNetServiceEventListener {
	private static final String TAG="GenericDialogActivity";
	LinearLayout buttonsLayout;	
	TextView textMsg;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the activity; it is used only to delay the select commands.
	 */
	Handler handler=new Handler();

	NetServiceManager netServiceManager;
	DeviceStatus deviceStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.generic_dialog);
		
		buttonsLayout=findViewById(R.id.linearLayout1);
		textMsg=findViewById(R.id.textMsg);
		
		netServiceManager = NetServiceManager.getInstance();
		deviceStatus=DeviceStatus.getInstance();

		// Fills the buttons from DeviceStatus before onStart registers for events, so the first
		// screen reflects the data already stored.
		updateDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with onStop, so this activity reacts only to events that arrive
		// between onStart and onStop.
		netServiceManager.registerListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		netServiceManager.unregisterListener(this);
	}
	
	/**
	 * Rebuilds the message and the buttons from DeviceStatus; it runs from onCreate and again on
	 * each STAT_UI_DIALOG_OPENED event.
	 */
	private void updateDialog(){
		textMsg.setText(deviceStatus.guiListTitle);
		// Clearing first makes a repeated call replace the buttons rather than append a second
		// set.
		buttonsLayout.removeAllViews();
		int buttonCount=0;
		for(GuiListItem item:deviceStatus.guiListItems){
			// Entries with a null or empty title get no button and are not counted. For example,
			// three entries of which two have empty titles give one button.
			if(item.title==null || item.title.isEmpty()){
				continue;
			}
			// Copied into a final local so each anonymous listener captures its own entry's id.
			final long itemId=item.id;
			Button button=new Button(this);
			buttonCount++;
			button.setText(item.title);
			button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The command runs 100 ms after the click, while finish() is called
					// immediately below.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_LIST_ITEM_SELECT,String.valueOf(itemId));
						}
					},100);
					finish();
				}
				
			});
			buttonsLayout.addView(button);
		}

		// No selectable items: offer a single close button
		if(buttonCount==0){
			// Reached when every entry was skipped or the list is empty, so the dialog always has
			// at least one way out.
			Button btnCancel=new Button(this);
			btnCancel.setText(R.string.close);
			btnCancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							// Sends -1 as the selected id, in place of any entry id.
							netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_LIST_ITEM_SELECT,String.valueOf(-1));
						}
					},100);
					finish();
				}
				
			});
			buttonsLayout.addView(btnCancel);
		}
		
	}

	/**
	 * Starts a new GenericDialogActivity from the application context.
	 */
	public void openDialog(){
		Log.v(TAG,"+ openDialog");
		Intent intent = new Intent(getApplicationContext(),GenericDialogActivity.class);
		startActivity(intent);    	
	}
	
	public void openValueDialog(){
		Log.v(TAG,"+ openValueDialog");
		Intent intent = new Intent(getApplicationContext(),GenericValueActivity.class);
		startActivity(intent);    	
	}

	public void openProgressDialog(){
		Log.v(TAG,"+ openProgressDialog");
		Intent intent = new Intent(getApplicationContext(),GenericProgressActivity.class);
		startActivity(intent); 		
	}

	public void openStringDialog(){
		Log.v(TAG,"+ openStringDialog");
		Intent intent = new Intent(getApplicationContext(),GenericStringActivity.class);
		startActivity(intent);
	}

	private void closeActivity(){
		finish();
	}


	@Override
	public void onNetServiceEvent(NetServiceManager netServiceManager, int action, Object extra) {
		switch (action) {
		case NetServiceManager.EVENT_SESSION_STATUS_UPDATE:
			FcdSessionEvent event = (FcdSessionEvent)extra;
			switch(event.eventType){
			case STAT_UI_SCREEN_MAIN_OPENED:
				closeActivity();
				break;
			case STAT_UI_LIST_OPENED:
				// A list-open event is only logged here; this activity opens no list.
				Log.w(TAG,"GenericList should not be called from here!!!");
				break;
			case STAT_UI_DIALOG_OPENED:
				updateDialog();
				break;
			case STAT_UI_DIALOG_VALUE_OPENED:
				openValueDialog();
				break;
			case STAT_UI_DIALOG_STRING_OPENED:
				openStringDialog();
				break;
			case STAT_UI_DIALOG_PROGRESS_OPENED:
				// At most one progress activity is launched through here: if its static _instance
				// is set, that activity rereads DeviceStatus instead.
				if(GenericProgressActivity._instance==null) {
					openProgressDialog();
				} else {
					GenericProgressActivity._instance.updateProgressData();
				}
				break;
			default: break;
			}
		}
	}
}
