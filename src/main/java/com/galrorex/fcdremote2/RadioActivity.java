/*
 * Shows a remote device's current song, volume and playback-expression state, and sends user
 * actions back to the device as queued commands. Device state is read from the shared DeviceStatus
 * singleton. Commands go out through NetServiceManager.enqueueCommandRequest, and device changes
 * return as session events in onNetServiceEvent, which redraw the screen through updateUI. Events
 * arrive only between onStart and onStop, while the listener is registered. Back and cancel do not
 * close the activity themselves: they send an exit command, and the activity finishes when the
 * device reports the main screen or an accepted 0:0 dialog.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;

public class RadioActivity extends Activity implements View.OnClickListener, NetServiceManager.OnNetServiceEventListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "RadioActivity";

	/**
	 * Static handle to the live activity. It is set at the end of onCreate and cleared in
	 * onDestroy, so it is null whenever no instance exists.
	 */
	public static RadioActivity _instance;

	NetServiceManager netServiceManager;
	DeviceStatus deviceStatus;

	ProgressBar progressBar;
	Button btnCancel;
	private Button btnPlaySoft, btnPlayMedium, btnPlayDeep;
	TextView lbTitle;
	private TextView lbTime, lbSong, lbArtist;
	private SeekBar sliderVolume, sliderAccompaniment;
	private FrameLayout frameOptions;

	int minValue = 0;
	int maxValue = 100;
	int currentValue = 0;
	int returnValue = -5;
	String title = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio);

		netServiceManager = NetServiceManager.getInstance();
		deviceStatus = DeviceStatus.getInstance();

		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnPlaySoft = findViewById(R.id.btnPlaySoft);
		btnPlaySoft.setOnClickListener(this);
		btnPlayMedium = findViewById(R.id.btnPlayMedium);
		btnPlayMedium.setOnClickListener(this);
		btnPlayDeep = findViewById(R.id.btnPlayDeep);
		btnPlayDeep.setOnClickListener(this);

		lbTitle = findViewById(R.id.textTitle);
		lbTime = findViewById(R.id.lbTime);
		lbSong = findViewById(R.id.lbSong);
		lbArtist = findViewById(R.id.lbArtist);

		sliderVolume = findViewById(R.id.sliderVolume);
		sliderVolume.setOnSeekBarChangeListener(this);
		sliderAccompaniment = findViewById(R.id.sliderAccompaniment);
		sliderAccompaniment.setOnSeekBarChangeListener(this);


		_instance = this;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.v(TAG, "+onStart");
		super.onStart();
		netServiceManager.registerListener(this);
		// Setting this before the first redraw makes updateUI push button colors and slider
		// positions once, because those are refreshed only while the flag is true.
		deviceStatus.needUIUpdate = true;
		updateProgressData();
	}

	@Override
	public void onStop() {
		Log.v(TAG, "+onStop");
		super.onStop();
		netServiceManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "+onDestroy");
		_instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed and turned into the device's exit command. The activity stays open
			// until the device answers with STAT_UI_SCREEN_MAIN_OPENED or an accepted 0:0 dialog.
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (R.id.btnCancel == id) {
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
			return;
		}

		if (R.id.btnPlaySoft == id) {
			setPlaybackExpression(0);
			return;
		}
		if (R.id.btnPlayMedium == id) {
			setPlaybackExpression(1);
			return;
		}
		if (R.id.btnPlayDeep == id) {
			setPlaybackExpression(2);
			return;
		}
	}

	/**
	 * Moves the device from its current expression (0 soft, 1 medium, 2 deep, as updateUI
	 * highlights them) to expr by sending one keypress per step. Cases -2 and 2 have no break, so
	 * they fall into -1 and 1 and send the same key twice. For example, current 0 and target 2
	 * give diff -2, which queues two "63" presses. A diff of 0, or any diff outside -2..2, sends
	 * nothing.
	 */
	void setPlaybackExpression(int expr) {
		int diff = deviceStatus.playbackExpression - expr;
		Log.d(TAG, "Set playback expression from " + deviceStatus.playbackExpression + " to " + expr);
		// Each keypress moves the expression by one step
		switch (diff) {
			case -2:
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "63");
			case -1:
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "63");
			break;
			case 2:
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "64");
			case 1:
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "64");
			break;
		}
	}

	/**
	 * Text labels are refreshed on every call. The button highlight and slider positions are
	 * refreshed only while needUIUpdate is set, and the flag is cleared afterwards, so later calls
	 * leave the sliders where the user put them.
	 */
	private void updateUI() {



		int progress = (currentValue - minValue) * 100 / (maxValue-minValue);

		lbTitle.setText(title);


		if (deviceStatus.isConnected) {

			String songText = "";
			// A song number of 0 or less is left out; number 3 with title "Intro" shows "#3
			// Intro".
			if (deviceStatus.currentSongNum > 0) {
				songText = "#" + deviceStatus.currentSongNum + " ";
			}
			songText += deviceStatus.currentSongTitle;
			lbTime.setText(deviceStatus.currentSongTime);
			lbSong.setText(songText);
			lbArtist.setText(deviceStatus.currentSongArtist);

			// Sliders run opposite to the device volume. With volumeMasterMax 80 and volumeMaster
			// 20, the slider gets (80-20)*100/80 = 75; onProgressChanged applies the inverse
			// mapping.
			int mvol = (deviceStatus.volumeMasterMax - deviceStatus.volumeMaster) * 100 / deviceStatus.volumeMasterMax;
			int avol = (deviceStatus.volumeAccompanimentMax - deviceStatus.volumeAccompaniment) * 100 / deviceStatus.volumeAccompanimentMax;

			if (deviceStatus.needUIUpdate) {
				Resources resources = getResources();
				int activeColor = resources.getColor(R.color.text_active_color);
				int inactiveColor = resources.getColor(R.color.text_color);

				switch (deviceStatus.playbackExpression) {
					case 0:
						btnPlaySoft.setTextColor(activeColor);
						btnPlayMedium.setTextColor(inactiveColor);
						btnPlayDeep.setTextColor(inactiveColor);
						break;
					case 1:
						btnPlaySoft.setTextColor(inactiveColor);
						btnPlayMedium.setTextColor(activeColor);
						btnPlayDeep.setTextColor(inactiveColor);
						break;
					case 2:
						btnPlaySoft.setTextColor(inactiveColor);
						btnPlayMedium.setTextColor(inactiveColor);
						btnPlayDeep.setTextColor(activeColor);
						break;
				}

				sliderVolume.setProgress(mvol);
				sliderAccompaniment.setProgress(avol);

				deviceStatus.needUIUpdate = false;
			}

		} else {
			lbTime.setText("-:--");
			lbSong.setText(R.string.no_connection);
			lbArtist.setText("");
		}
	}

	/**
	 * Takes the dialog title, when one is set, and the numeric value of the guiListItems entry
	 * with id 0 into currentValue, then redraws. A value that does not parse as an integer leaves
	 * currentValue unchanged, and items with other ids are only logged.
	 */
	public void updateProgressData () {
		if (deviceStatus.guiListTitle != null) {
			title = deviceStatus.guiListTitle;
		}
		for (DeviceStatus.GuiListItem item: deviceStatus.guiListItems) {
			Log.i(TAG, "updateProgressData id:" + item.id + " val:" + item.title);
			if (item.id == 0) {
				try {
					currentValue = Integer.valueOf(item.title);
				} catch (NumberFormatException e0) {
				}
			} else {
				Log.w(TAG, "updateProgressData Unexpected item in guiListItems id:" + item.id + " val:" + item.title);
			}

		}
		updateUI();
	}

	@Override
	public void onNetServiceEvent(NetServiceManager serviceManager, int type, Object payload) {
		switch (type) {
			case NetServiceManager.EVENT_SESSION_STATUS_UPDATE: {
				final FcdSessionThread.FcdSessionEvent event = (FcdSessionThread.FcdSessionEvent) payload;

				switch (event.eventType) {
					case STAT_UI_SCREEN_MAIN_OPENED:
						Log.d(TAG, "STAT_UI_SCREEN_MAIN_OPENED closing activity");
						finish();
						return;
					case STAT_UI_DIALOG_RADIO_OPENED: {
						updateProgressData();
						return;
					}
					case STAT_UI_DIALOG_ACCEPTED: {
						String values = (String) (event.value);
						Log.v(TAG, "STAT_UI_DIALOG_ACCEPTED " + values);
						// Value has the form "<type>:<value>"
						if (values != null && values.contains(":")) {
							// Only the first colon splits the value. "1:42" sets currentValue to
							// 42 and redraws, and "0:0" closes the activity. "1:2:3" fails to
							// parse the value "2:3" and is ignored, like any other non-numeric or
							// unmatched pair.
							int endId = values.indexOf(":");
							String typeStr = values.substring(0, endId);
							String value = values.substring(endId + 1);
							try {
								int typeI = Integer.valueOf(typeStr);
								int valueI = Integer.valueOf(value);
								if (typeI == 1) {
									currentValue = valueI;
									updateUI();
								} else if (typeI == 0 && valueI == 0) {
									Log.d(TAG, "STAT_UI_DIALOG_ACCEPTED 0:0 closing activity");
									finish();
								}
							} catch (NumberFormatException nfe) {
							}
						}
						break;
					}
					case STAT_SOURCESTAT_CHANGED:
					case STAT_SOURCE_CHANGED:
					case STAT_SONGNAME_CHANGED:
					case STAT_SONGNUMBER_CHANGED:
					case STAT_SONGTIME_CHANGED:
					case STAT_REPEAT_CHANGED:
					case STAT_SHUFFLE_CHANGED:
					case STAT_PLAYLIST_CHANGED:
					case STAT_PLAYSTAT_CHANGED:
					case STAT_VOLUME_MASTER_CHANGED:
					case STAT_VOLUME_ACCOMP_CHANGED:
					case STAT_MUTED_CHANGED:
					case STAT_PLAY_EXPRESS_CHANGED:
					case STAT_POWER_STAT_CHANGED: {
						// Playback, source and volume changes only redraw; sliders and buttons
						// move only if needUIUpdate is set.
						updateUI();
						return;
					}
				}
			}
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
		// Only user drags send commands, so setProgress calls in updateUI do not echo the device's
		// own volume back to it. With volumeMasterMax 80, progress 75 sends (100-75)*80/100 = 20.
		if (fromUser) {
			if (slider.getId() == R.id.sliderVolume) {
				int value = (100 - progress) * deviceStatus.volumeMasterMax / 100;
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_SET_VOLUME_MASTER, Integer.toString(value));
			}
			if (slider.getId() == R.id.sliderAccompaniment) {
				int value = (100 - progress) * deviceStatus.volumeAccompanimentMax / 100;
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_SET_VOLUME_ACCOMP, Integer.toString(value));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar slider) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar slider) {

	}
}
