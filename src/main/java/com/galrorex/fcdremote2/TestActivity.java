/*
 * A minimal play/stop screen that sends commands through the shared network service manager and
 * shows playback state from the shared device status. The buttons enqueue CMD_PLAY or CMD_STOP
 * with no parameters. The activity is registered for service events only between onStart and
 * onStop. onNetServiceEvent is empty, so updateUI, called once per onStart, is the only thing that
 * refreshes the icons and the song line.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

public class TestActivity extends Activity implements OnClickListener, OnNetServiceEventListener {
	
	private static final String TAG = "TestActivity";
	
	ImageButton btnPlay;
	ImageButton btnStop;
	TextView textSongInfo;
	
	NetServiceManager netServiceManager = null;
	DeviceStatus deviceStatus = null;
	
	final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_test);
		
    	netServiceManager = NetServiceManager.getInstance();
    	deviceStatus = DeviceStatus.getInstance();
    	
		btnPlay = findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);
		btnStop = findViewById(R.id.btnStop);
		btnStop.setOnClickListener(this);
		textSongInfo = findViewById(R.id.textSongInfo);		
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
    	// This pairs with unregisterListener in onStop, so the manager holds no reference to a
    	// stopped activity.
    	netServiceManager.registerListener(this);		
    	updateUI();
	}

    @Override
    protected void onStop() {
        super.onStop();
        netServiceManager.unregisterListener(this);        
    }
	
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		// Each button enqueues its command and returns; clicks from any other view match neither
		// test and do nothing.
		if (R.id.btnPlay == id) {
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PLAY, null);			
			return;
		}
		
		if (R.id.btnStop == id) {
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_STOP, null);			
			return;
		}			
		
	}

	@Override
	public void onNetServiceEvent(NetServiceManager svm, int eventType, Object params) {

	}

    private void updateUI() {
    	
    	// Each state pairs a main icon with an alternate one: paused shows play with pause_1,
    	// playing shows pause with play_1, and stopped shows play with stop_1. Any other status
    	// leaves the icons unchanged.
    	switch (deviceStatus.playbackStatus) {
    	
	    	case PLAYBACK_PAUSED:
	    		btnPlay.setImageResource(R.drawable.icon_play);
				btnStop.setImageResource(R.drawable.icon_pause_1);
				break;
				
	    	case PLAYBACK_PLAYING:
	    		btnStop.setImageResource(R.drawable.icon_pause);
	    		btnPlay.setImageResource(R.drawable.icon_play_1);
	    		break;
	    		
	    	case PLAYBACK_STOPPED:
	    		btnPlay.setImageResource(R.drawable.icon_play);
	    		btnStop.setImageResource(R.drawable.icon_stop_1);
	    		break;
    	}
    	
		// The number and title are joined by one space, so song 3 titled "Intro" shows as "3
		// Intro".
		textSongInfo.setText(deviceStatus.currentSongNum +" " + deviceStatus.currentSongTitle);
    }
}
