/*
 * Lets the user edit a string on the device. The title comes from guiListTitle and the starting
 * text from the DeviceStatus item with id 0, both read once in onCreate. Accept queues the typed
 * text as the list-item-select argument followed by an enter press. Cancel queues an exit press.
 * Only the main-screen session event is acted on, and it closes the activity.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.GuiListItem;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

public class GenericStringActivity extends Activity implements OnClickListener,OnNetServiceEventListener {
	private static final String TAG="GenericStringActivity";
	/**
	 * Set in onCreate, and cleared in onDestroy and, if it still refers to this object, in
	 * finalize.
	 */
	public static GenericStringActivity _instance=null;
	TextView lbTitle;
	EditText txtEdit;
	Button btnAccept,btnCancel;

	NetServiceManager netServiceManager=null;
	DeviceStatus deviceStatus;

	int returnValue=-5;
	String title=null;
	String currentValue=null;
	String newValue=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_string);

		netServiceManager = NetServiceManager.getInstance();
		deviceStatus=DeviceStatus.getInstance();
		
		lbTitle=findViewById(R.id.textLabel);
		txtEdit=findViewById(R.id.editText);
		btnAccept=findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(this);
		btnCancel=findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		_instance=this;
		
		updateData();
		// updateData must run first because updateUI only copies title and currentValue into the
		// views.
		updateUI();
		
	}
	
	@Override
	public void onResume(){
		super.onResume();		
	}	    

	@Override
	public void onStart(){		
		super.onStart();		
		netServiceManager.registerListener(this);
	}	    

	@Override
	public void onStop(){
		super.onStop();
		netServiceManager.unregisterListener(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		_instance=null;
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(R.id.btnCancel==id){
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_EXIT,null);
			setResult(RESULT_CANCELED);
			finish();	
		} else 		
		if(R.id.btnAccept==id){
			// The text is sent as typed, an empty string included, and the select is queued before
			// enter so the device receives the value before confirming.
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_LIST_ITEM_SELECT,txtEdit.getText().toString());
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_ENTER,null);			
			finish();
		}
	}
	
	private void updateUI(){		
		lbTitle.setText(title);
		txtEdit.setText(currentValue);
	}
	
	private void updateData(){
		if(deviceStatus.guiListTitle!=null){
			title=deviceStatus.guiListTitle;
		}
		// The last id-0 item wins; if no id-0 item exists, currentValue stays null.
		for(GuiListItem item:deviceStatus.guiListItems){
			if(item.id==0){
				currentValue=item.title;
			} else {
				Log.w(TAG,"updateData Unexpected item in guiListItems id:"+item.id+" val:"+item.title);
			}
		}				
	}
	
	@Override
    protected void finalize() throws Throwable {
    	// The identity check keeps a newer activity's _instance from being cleared when an older
    	// object is collected.
    	if(_instance==this) {
    		_instance=null;
    	}
    	super.finalize();
    }

	@Override
	public void onNetServiceEvent(NetServiceManager netServiceManager, int action, Object extra) {
		switch (action) {
		case NetServiceManager.EVENT_SESSION_STATUS_UPDATE:
			FcdSessionEvent event = (FcdSessionEvent)extra;
			switch(event.eventType){
			// Every other session event is ignored, so later data is not reloaded into an open
			// editor.
			case STAT_UI_SCREEN_MAIN_OPENED:
				finish();
				break;
			default: break;			
			}
		}
	}
	
}
