/*
 * Shows the device's current menu as a list built from the shared DeviceStatus, and turns taps and
 * the back key into device commands. A tap queues a select with the item's id followed by an enter
 * press. Back queues an exit press. While started, it listens for session events. A list-open
 * event reloads the rows in place, and dialog events launch the matching value, string, date,
 * time, radio or progress activity. Radio and progress activities are refreshed through their
 * static _instance when one already exists. The main-screen event finishes it.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.GuiListItem;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

import java.util.ArrayList;
import java.util.List;

public class GenericListActivity extends Activity implements OnItemClickListener,OnNetServiceEventListener {
	private static final String TAG="GenericListActivity";
	private LayoutInflater layoutInflater;
	
	ListView listView;
	NetServiceManager netServiceManager;
	DeviceStatus deviceStatus;

	TextView lbMenu;
	/**
	 * The adapter is built over this same list object, so updateList must mutate it in place and
	 * then notify the adapter rather than assign a new list.
	 */
	List<GuiListItem> listItems=new ArrayList<GuiListItem>();
	ArrayAdapter<GuiListItem> dataAdapter;
	/**
	 * Set only by openRadioDialog; nothing in this class clears it.
	 */
	boolean radioDialogOpen=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing 0 for both animations opens the list without a transition.
		overridePendingTransition(0, 0); 
		
		setContentView(R.layout.generic_list);
		
		// Kept for the adapter's getView, which inflates row views itself.
		layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		netServiceManager = NetServiceManager.getInstance();
		deviceStatus=DeviceStatus.getInstance();

		listView=findViewById(R.id.itemList);
		listView.setOnItemClickListener(this);

		lbMenu=findViewById(R.id.lbMenu);
		lbMenu.setText("");
		
		// getView reuses a recycled convertView when given, otherwise it inflates sources_item,
		// and shows only the item's title in textView1.
		dataAdapter=new ArrayAdapter<GuiListItem>(this, R.layout.sources_item,listItems) {
			
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				if(convertView==null){
					convertView=layoutInflater.inflate(R.layout.sources_item, null);
				}
				GuiListItem listItem=getItem(position);
				TextView textLabel=convertView.findViewById(R.id.textView1);
				textLabel.setText(listItem.title);
				return convertView;
			}
		};
		
		listView.setAdapter(dataAdapter);

		// Loads the rows and heading stored before this activity was created.
		updateList();
	}
	
	@Override
	public void onResume(){
		Log.v(TAG,"onResume()");
		super.onResume();
	}	

	@Override
	public void onPause(){
		Log.v(TAG,"onPause()");
		super.onPause();
	}
	
	@Override
	public void onStart(){    	
		super.onStart();
		Log.v(TAG,"onStart()");
		netServiceManager.registerListener(this);
	}

	@Override
	public void onStop(){
		super.onStop();
		Log.v(TAG,"onStop()");
		netServiceManager.unregisterListener(this);
	}

	@Override
	public void onDestroy(){
		Log.v(TAG,"onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,long id) {
		//In this method should select the item
		
		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_LIST_ITEM_SELECT,
				String.valueOf(listItems.get(position).id));
		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_ENTER,null);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK: 
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_EXIT,null);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Replaces the rows with every DeviceStatus item, including ones with empty titles, which then
	 * show as blank rows.
	 */
	private void updateList(){
		if(!listItems.isEmpty()){
			listItems.clear();
		}
		// A null title keeps the heading already shown. For example, a submenu that sends no title
		// still displays the previous menu's heading.
		if(deviceStatus.guiListTitle!=null){
			lbMenu.setText(deviceStatus.guiListTitle);
		}
		for(GuiListItem item:deviceStatus.guiListItems){
			listItems.add(item);
		}
		dataAdapter.notifyDataSetChanged();
	}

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

	public void openRadioDialog(){
		Log.v(TAG,"+ openRadioDialog");
		radioDialogOpen=true;
		Intent intent = new Intent(getApplicationContext(),RadioActivity.class);
		startActivity(intent);    	
	}

	public void openStringDialog(){
		Log.v(TAG,"+ openStringDialog");
		Intent intent = new Intent(getApplicationContext(),GenericStringActivity.class);
		startActivity(intent);    	
	}

	public void openDateDialog(){
		Log.v(TAG,"+ openDateDialog");
		Intent intent = new Intent(getApplicationContext(),GenericDateActivity.class);
		startActivity(intent);    	
	}

	public void openTimeDialog(){
		Log.v(TAG,"+ openTimeDialog");
		Intent intent = new Intent(getApplicationContext(),GenericTimeActivity.class);
		startActivity(intent);    	
	}

	@Override
	public void onNetServiceEvent(NetServiceManager netServiceManager, int action, Object extra) {
		switch (action) {
		case NetServiceManager.EVENT_SESSION_STATUS_UPDATE:
			FcdSessionEvent event = (FcdSessionEvent)extra;
			switch(event.eventType){
			case STAT_UI_LIST_OPENED:
				updateList();
				break;
			case STAT_UI_DIALOG_OPENED:
				openDialog();
				break;
			case STAT_UI_DIALOG_VALUE_OPENED:
				openValueDialog();
				break;
			case STAT_UI_DIALOG_STRING_OPENED:
				openStringDialog();
				break;
			case STAT_UI_DIALOG_DATE_OPENED:
				openDateDialog();
				break;
			case STAT_UI_DIALOG_TIME_OPENED:
				openTimeDialog();
				break;
			case STAT_UI_DIALOG_RADIO_OPENED:
				// Reuses a running RadioActivity by refreshing its data, so repeated radio events
				// do not stack activities.
				if(RadioActivity._instance==null) {
					openRadioDialog();
				} else {
					RadioActivity._instance.updateProgressData();
				}
				break;
			case STAT_UI_DIALOG_PROGRESS_OPENED:
				if(GenericProgressActivity._instance==null) {
					openProgressDialog();
				} else {
					GenericProgressActivity._instance.updateProgressData();
				}
				break;
			case STAT_UI_SCREEN_MAIN_OPENED:
				Log.w(TAG,"STAT_UI_SCREEN_MAIN_OPENED val:"+event.value+" closing activity");
				finish();
				break;
			// Acceptance is only logged; the list waits for the next list or dialog event.
			case STAT_UI_DIALOG_ACCEPTED:
				Log.w(TAG,"STAT_UI_DIALOG_ACCEPTED val:"+event.value);
				break;
			default: break;
			}
		}
	}
}
