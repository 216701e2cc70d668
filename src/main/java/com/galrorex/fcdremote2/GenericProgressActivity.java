/*
 * Shows a progress bar for a device progress dialog. A single instance is published through the
 * static _instance, so the list and dialog activities refresh it instead of launching another. The
 * value comes from DeviceStatus item id 0 on create or refresh, and later from
 * STAT_UI_DIALOG_ACCEPTED events of the form "1:<value>". "0:0" or the main-screen event closes
 * it. Cancel queues an exit press and finishes without waiting for the device.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.GuiListItem;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

public class GenericProgressActivity extends Activity implements OnClickListener, OnNetServiceEventListener{
	private static final String TAG = "GenericProgressActivity";
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so it still refers to a finishing
	 * activity until onDestroy runs.
	 */
	public static GenericProgressActivity _instance=null;
	NetServiceManager netServiceManager;
	DeviceStatus deviceStatus;

	/**
	 * With minValue 0 and maxValue 100, which this class never changes, the percentage equals
	 * currentValue.
	 */
	int minValue=0;
	int maxValue=100;
	int currentValue=0;

	int returnValue=-5;
	
	Button btnCancel;
	TextView lbTitle;
	ProgressBar progressBar;
	
	String title=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.generic_progress);
		netServiceManager = NetServiceManager.getInstance();
		deviceStatus=DeviceStatus.getInstance();

		lbTitle=findViewById(R.id.lbTitle);
		btnCancel=findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		progressBar=findViewById(R.id.progressBar);

		updateProgressData();
		// Published only after the views are found and filled, so callers using _instance reach an
		// initialised activity.
		_instance=this;
	}

	@Override
	public void onResume(){
		super.onResume();
	}	

	@Override
	public void onStart(){
		Log.v(TAG,"+onStart");
		super.onStart();
		netServiceManager.registerListener(this);
	}

	@Override    
	public void onStop(){
		Log.v(TAG,"+onStop");
		super.onStop();
		netServiceManager.unregisterListener(this);
	}

	@Override    	
	public void onDestroy(){
		_instance = null;
		super.onDestroy();    		    		
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(R.id.btnCancel==id){
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_EXIT,null);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void updateUI(){		
		// Multiplying before the integer division keeps precision. For example, current 55 with a
		// range of 0 to 200 gives 5500/200 = 27.
		int percent=(100*(currentValue-minValue))/(maxValue-minValue);		
		Log.d(TAG,"updateUI title:"+title+" progress:"+percent);
		lbTitle.setText(title);
		progressBar.setProgress(percent);
	}

	public void updateProgressData(){
		// A null title keeps the previously shown title.
		if(deviceStatus.guiListTitle!=null){
			title=deviceStatus.guiListTitle;
		}
		for(GuiListItem item:deviceStatus.guiListItems){
			Log.i(TAG,"updateProgressData id:"+item.id+" val:"+item.title);
			// Item id 0 carries the value as decimal text. Non-numeric text leaves currentValue
			// unchanged, and if several id-0 items exist the last one wins.
			if(item.id==0){
				try{
					currentValue=Integer.valueOf(item.title);
				}catch(NumberFormatException ex){
				}
			} else {
				Log.w(TAG,"updateProgressData Unexpected item in guiListItems id:"+item.id+" val:"+item.title);
			}
		}
		// The UI is refreshed even when no item parsed, reusing the last value.
		updateUI();
	}

	@Override
	public void onNetServiceEvent(NetServiceManager netServiceManager, int action, Object extra) {
		switch (action) {
		case NetServiceManager.EVENT_SESSION_STATUS_UPDATE:
			FcdSessionEvent event = (FcdSessionEvent)extra;
			switch(event.eventType){
			case STAT_UI_DIALOG_ACCEPTED:
				// Value has the form "<id>:<value>"
				String text = (String)event.value;
				// The text is split at the first colon. "1:42" moves the bar to 42, and "0:0"
				// finishes the activity. "0:5" or "2:7" are ignored, and "1:x" is dropped in the
				// catch.
				Log.v(TAG,"STAT_UI_DIALOG_ACCEPTED "+text);
				if(text!=null && text.contains(":")){
					int i=text.indexOf(":");
					String idText=text.substring(0, i);
					String valueText=text.substring(i+1);
					try{
						int id=Integer.valueOf(idText);
						int val=Integer.valueOf(valueText);
						if(id==1){
							currentValue=val;
							updateUI();
						} else if(id==0 && val==0){
							Log.d(TAG,"STAT_UI_DIALOG_ACCEPTED 0:0 closing activity");
							finish();
						}
					}catch(NumberFormatException ex){
					}
				}
				break;
			// Returning to the main screen closes the progress display whatever its value.
			case STAT_UI_SCREEN_MAIN_OPENED:
				Log.d(TAG,"STAT_UI_SCREEN_MAIN_OPENED closing activity");
				finish();
				break;
			default: break;			
			}
		}
	}
}
