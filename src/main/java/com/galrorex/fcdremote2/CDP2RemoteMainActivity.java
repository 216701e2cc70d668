/*
 * Main remote-control screen for a networked player. It turns taps and slider moves into commands
 * queued on the shared NetServiceManager, and redraws its labels, icons and sliders from the
 * shared DeviceStatus object. onCreate wires the views and services. onStart registers this
 * activity for network events and reloads preferences. onResume either asks for the licence or
 * reconnects to the last device, and onStop unregisters and saves the last device address. Device
 * events arrive in onNetServiceEvent, which opens list and dialog activities, while
 * pendingUserAction links a playlist or sources tap to the later data-ready event that opens its
 * list.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.FcdSessionThread.NetErrorCode;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.ConnectionInitiatorThread;
import com.galrorex.android.net.fcd.NetworkStatus;
import com.galrorex.android.update.UpdateManager;
import com.galrorex.android.update.UpdateSettings;

/**
 * One object handles clicks for every button, changes on both sliders, and network events; it
 * receives network events only between registerListener in onStart and unregisterListener in
 * onStop.
 */
public class CDP2RemoteMainActivity extends AppCompatActivity implements OnClickListener, OnSeekBarChangeListener,
		NetServiceManager.OnNetServiceEventListener {

	private static final String TAG = "CDP2RemoteMainActivity";

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance. The
	 * licence callback uses it to finish the screen, and the event handler uses it to start list
	 * activities.
	 */
	public static CDP2RemoteMainActivity _instance;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * the returning activities apart.
	 */
	private static final int ACTIVITY_DEVICEBROWSER_ID = 11;
	private static final int ACTIVITY_PLAYLIST_ID = 12;
	private static final int ACTIVITY_SOURCES_ID = 13;
	private static final int ACTIVITY_LICENCE_ID = 99;

	/**
	 * Ids handed to showDialog by onNetServiceClose; onCreateDialog builds the matching alert for
	 * each one.
	 */
	private static final int DIALOG_NO_CONNECTION_ID = 100;
	private static final int DIALOG_CONNECTION_LOST_ID = 111;
	private static final int DIALOG_CONNECTION_ERROR_ID = 112;

	/**
	 * Handles the results of activities started with startActivityForResult, checking each request
	 * code in turn. A device picked in the browser is stored and connected. A song picked from the
	 * playlist is sent as CMD_SELECT_SONG. A picked source is sent and then followed by an album
	 * refresh. Cancelled results only set browser_canceled or do nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.v(TAG, "onActivityResult requestCode:" + requestCode + " result:" + resultCode);

		// DEVICE BROWSER
		if (requestCode == ACTIVITY_DEVICEBROWSER_ID) {
			Log.d(TAG, "Returned from browser activity");
			// A Device was selected
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, intent.getStringExtra("dev_name"));
				deviceFound = true;
				deviceName = intent.getStringExtra("dev_name");
				deviceAddr = intent.getStringExtra("dev_addr");
				controller_ip = intent.getStringExtra("controller_ip");

				browser_canceled = false;

				// Check if already connected to the device
				if (netServiceManager.getSessionAddress() != null) {
					if (netServiceManager.getSessionAddress().equals(deviceAddr)) {
						Log.i(TAG, "Already connected to " + deviceAddr);
					} else {
						netServiceManager.connectFcdDevice(deviceAddr);
					}
				} else// Not connected
				{
					netServiceManager.connectFcdDevice(deviceAddr);
				}
			} else {
				// Device not selected
				Log.d(TAG, "cancelled");
				browser_canceled = true;
			}
		}

		// Playlist
		if (requestCode == ACTIVITY_PLAYLIST_ID) {
			Log.d(TAG, "Returned from playlist activity");
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, intent.getStringExtra("title"));
				// A missing song_id extra becomes 0, which is sent to the device as the decimal
				// string "0".
				int selectedSong = intent.getIntExtra("song_id", 0);
				netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_SELECT_SONG,
						Integer.toString(selectedSong));
			}
		}

		// Sources List
		if (requestCode == ACTIVITY_SOURCES_ID) {
			Log.d(TAG, "Returned from sources list activity");
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, intent.getStringExtra("source"));
				netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_SELECT_SOURCE,
						intent.getStringExtra("source"));
				// The album refresh is queued right after the source change. Its MSG_ALBUM_READY
				// only redraws the UI here, because pendingUserAction is not ACT_PLAYLIST on this
				// path.
				netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_REFRESH_ALBUM, null);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first, so the result callback and the event handler can reach this instance as
		// soon as they run.
		_instance = this;
		Log.v(TAG, "onCreate");
		// The id is read only to be logged, and any exception is caught and logged so that startup
		// continues.
		try {
			android_id = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			Log.d(TAG, "Settings.Secure ANDROID_ID:" + android_id);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

		// The androidx result API requires the launcher to be registered before the activity is
		// started, so this runs in onCreate. A result without data is ignored and nothing is
		// stored. A licence result stores the agreement on RESULT_OK and finishes this screen on
		// any other code.
		resultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					Intent data = result.getData();
					if (data == null) return;
					String module = data.getStringExtra("module");
					if ("licence".equals(module)) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							appPrefs.storeBoolean("licence_agreement", true);
							Log.d(TAG, "Licence agreement confirmed.");
						} else {
							Log.d(TAG, "Licence agreement denied. Exiting...");
							_instance.finish();
						}
					}
				}
		);

		appPrefs = AppPreferences.getInstance(getApplicationContext());
		netServiceManager = NetServiceManager.getInstance();
		// A failed initialization or a missing network is only logged. The screen still starts and
		// shows its no-connection labels through updateUI.
		if (!netServiceManager.initialize(this.getApplicationContext())) {
			Log.w(TAG, "NetServiceManager initialization failed.");
		}
		if (!NetServiceManager.isNetworkConnected(this.getApplicationContext())) {
			Log.w(TAG, "No network connection!");
		}

		UpdateSettings updateSettings = new UpdateSettings.Builder()
				.autoInit(this.getApplicationContext())
				.setCheckUrl("https://updates.example/fcd_remote2.json")
				.setValidatePackageName(true)
				.setValidateApiVersion(true)
				.build();

		// The updater is built on every create, but a remote check is requested only from
		// checkForUpdate during the first start of this instance.
		updater = new UpdateManager(updateSettings);

		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.main);

		btnPlay = findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);

		btnPause = findViewById(R.id.btnPause);
		btnPause.setOnClickListener(this);

		btnStop = findViewById(R.id.btnStop);
		btnStop.setOnClickListener(this);

		btnPrev = findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);

		btnNext = findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);

		btnRepeat = findViewById(R.id.btnRepeat);
		btnRepeat.setOnClickListener(this);

		btnShuffle = findViewById(R.id.btnShuffle);
		btnShuffle.setOnClickListener(this);

		btnMenu = findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(this);

		btnOptions = findViewById(R.id.btnOptions);
		btnOptions.setOnClickListener(this);

		btnPlaylist = findViewById(R.id.btnPlaylist);
		btnPlaylist.setOnClickListener(this);

		btnSources = findViewById(R.id.btnSources);
		btnSources.setOnClickListener(this);

		frameOptions = findViewById(R.id.frameOptions);
		// The options frame starts hidden. Because the frame has its own click listener, a tap on
		// its background hides it again in onClick.
		frameOptions.setVisibility(View.GONE);
		frameOptions.setOnClickListener(this);

		btnEject = findViewById(R.id.btnEject);
		btnEject.setOnClickListener(this);
		btnLock = findViewById(R.id.btnLock);
		btnLock.setOnClickListener(this);
		btnRecord = findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(this);
		btnRadio = findViewById(R.id.btnRadio);
		btnRadio.setOnClickListener(this);
		btnPlaySoft = findViewById(R.id.btnPlaySoft);
		btnPlaySoft.setOnClickListener(this);
		btnPlayMedium = findViewById(R.id.btnPlayMedium);
		btnPlayMedium.setOnClickListener(this);
		btnPlayDeep = findViewById(R.id.btnPlayDeep);
		btnPlayDeep.setOnClickListener(this);

		lbTime = findViewById(R.id.lbTime);
		lbSong = findViewById(R.id.lbSong);
		lbArtist = findViewById(R.id.lbArtist);

		sliderVolume = findViewById(R.id.sliderVolume);
		sliderVolume.setOnSeekBarChangeListener(this);
		sliderAccompaniment = findViewById(R.id.sliderAccompaniment);
		sliderAccompaniment.setOnSeekBarChangeListener(this);

		// Shown on MSG_WAIT_FOR_DATA and dismissed when sources or album data are ready. If the
		// user cancels it, the manager is told to stop waiting through resetWaitForData.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				netServiceManager.resetWaitForData();
			}

		});
		progressDialog.setTitle(null);
		progressDialog.setIcon(null);
		progressDialog.setMessage(getString(R.string.dialog_please_wait));

		// Shared status object read by updateUI, setPlaybackExpression and the slider handler. It
		// is set to null in onDestroy.
		device = DeviceStatus.getInstance();

	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.v(TAG, "onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		
		// Until the licence is agreed, the licence screen is launched and the update check and
		// reconnect below are skipped. updateUI still runs, so the labels show the no-connection
		// state.
		if (!appPrefs.licence_agreement) {
			// Licence check
			Intent i = new Intent(this, LicenceActivity.class);
			resultLauncher.launch(i);
		}
		else {
			// Set created date if not set
			if (appPrefs.created == 0) {
				appPrefs.storeAll();
			}

			// Run only once on first start
			if (onStartCounter == 1) {
				Log.d(TAG, "first start");
				if (appPrefs.check_update) {
					checkForUpdate(false);
				}
			} else {
				Log.d(TAG, "onStartCounter:" + onStartCounter);
			}

			// Reconnect on Resume
			if (netServiceManager.getSession() == null) {
				if (last_device_address != null) {
					netServiceManager.connectFcdDevice(last_device_address);
				} else {
					if (appPrefs.device_discovery && browser_autostart) {
						browser_autostart = false; // don't autostart until
						// started again
						browseNetDevices();
					}
				}
			}
		}

		// Passing true forces icons and sliders to redraw even when device.needUIUpdate is not
		// set, so the screen is current after every resume.
		updateUI(true);

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read by onResume to detect the first start of this instance.
		onStartCounter++;
		Log.v(TAG, "onStart");
		// Preferences are re-read on every start. The menu is then invalidated so that
		// onPrepareOptionsMenu checks test_mode again.
		appPrefs.updateValues();
		invalidateOptionsMenu();
		netServiceManager.registerListener(this);

		// An address learned from a session in this instance takes priority over the stored
		// preference, which is used only while the field is still null.
		if (last_device_address == null) {
			last_device_address = appPrefs.last_device_address;
		}
		
		// Keep screen ON if "Keep awake" option is On.
		if (appPrefs.keep_awake) {
			Log.d(TAG, "Keep screen bright ON.");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			Log.d(TAG, "Keep screen bright OFF.");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Asks the updater for remote info only when a network is connected. success means the request
	 * was issued, not that any answer arrived. reportFail only adds an error log when no request
	 * could be made.
	 */
	private void checkForUpdate(boolean reportFail) {

		boolean success = false;
		if (NetServiceManager.isNetworkConnected(this.getApplicationContext())) {
			Log.d(TAG, "request remote update info");
			updater.requestRemoteInfo();
			success = true;
		} else {
			Log.w(TAG, "No network connected.");
			success = false;
		}

		if (reportFail && !success) {
			Log.e(TAG, "checkForUpdate REQUEST FAILED.");
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");
		// Stops event delivery while the screen is not visible. The address saved next is read
		// back by onStart, also in a later instance.
		netServiceManager.unregisterListener(this);

		// store last device address
		if (last_device_address != null) {
			appPrefs.storeString("last_device_address", last_device_address);
		}
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		// The static reference is cleared only if it still names this activity, so a newer
		// instance that has already registered itself keeps its reference.
		synchronized (_instance) {
			if (_instance == this) {
				_instance = null;
			}
		}
		if (netServiceManager != null) {
			netServiceManager.destroy();
		}

		// From here on, onCreateDialog returns null, so no connection alert is built for a screen
		// that is going away.
		terminating = true;

		// Removes any pending runs of the refresh task from the shared handler before the status
		// reference is dropped.
		handler.removeCallbacks(updateUIStatusTask);
		device = null;

		super.onDestroy();
		Log.d(TAG, "onDestroy finished");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.v(TAG, "onCreateDialog " + id);
		Dialog dialog = null;
		// No dialogs till terminating
		if (terminating) {
			return null;
		}
		
		switch (id) {
			case DIALOG_NO_CONNECTION_ID:
				dialog = null;
				Log.d(TAG, "DIALOG No Connection. START");
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The alert cannot be dismissed by back or an outside tap, so the user must
					// choose. Reconnect opens the device browser instead of retrying the old
					// address.
					builder.setMessage(R.string.dialog_no_connection)
						.setCancelable(false)
						.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								browseNetDevices();
							}
						})
						.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					dialog = builder.create();
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
				}

				break;
			case DIALOG_CONNECTION_LOST_ID:
				dialog = null;
				Log.d(TAG, "DIALOG Connection Lost. START");
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.dialog_connection_lost)
						.setCancelable(false)
						.setPositiveButton(R.string.reconnect,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// Unlike the no-connection alert, this one asks the
										// manager to reconnect instead of opening the browser.
										netServiceManager.reconnect();
									}
								})
						.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					dialog = builder.create();
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
				}
				Log.d(TAG, "DIALOG Connection Lost.");
				break;
			case DIALOG_CONNECTION_ERROR_ID:
				// This generic error alert offers only a close button.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_connection_close)
					.setCancelable(false)
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				dialog = builder.create();
				break;
		}
		
		return dialog;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			MenuInflater inflater = getMenuInflater();
			// If inflation throws, false is returned and no options menu is shown.
			inflater.inflate(R.menu.main_options, menu);
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "ERROR: " + ex.getMessage());
			return false;
		}
	}

	// Prepare option menu
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Find menu item
		MenuItem itemTest = menu.findItem(R.id.itemTest);
		// The test and browser items are visible only while the test_mode preference is on.
		// onStart invalidates the menu so this runs again after the preferences are reloaded.
		MenuItem itemBrowser = menu.findItem(R.id.itemBrowser);

		// Setting it's visibility
		if (appPrefs.test_mode) {
			itemTest.setVisible(true);
			itemBrowser.setVisible(true);
		} else {
			itemTest.setVisible(false);
			itemBrowser.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items are matched by id one after another. Every handled item returns true, and
		// unknown ids go to the superclass.
		int id = item.getItemId();

		if (R.id.item1 == id) {
			try {
				Intent myIntent = new Intent(this, PrefsActivity.class);
				startActivity(myIntent);
			} catch (Exception e) {
				Log.w(TAG, "error: " + e.toString());
			}
			return true;
		} else if (R.id.item2 == id) {
			browseNetDevices();
			return true;
		} else if (R.id.item3 == id) {
			try {
				netServiceManager.updateNetStatus();
				Intent myIntent = new Intent(this, AboutActivity.class);
				startActivity(myIntent);
			} catch (Exception ex) {
				Log.w(TAG, "Error: " + ex.toString());
			}

			return true;
		} else if (R.id.item4 == id) {
			try {
				Intent myIntent = new Intent(this, HelpActivity.class);
				startActivity(myIntent);
			} catch (Exception ex) {
				Log.w(TAG, "error: " + ex.toString());
			}
			return true;
		} else if (R.id.itemTest == id) {
			Intent myIntent = new Intent(this, TestActivity.class);
			startActivity(myIntent);
			return true;
		} else if (R.id.itemBrowser == id) {
			// Opens the connected device's address as a plain http URL in a viewer. With no
			// session or an empty address, nothing happens and the item still counts as handled.
			String addr = netServiceManager.getSessionAddress(); 
			if (addr != null && !addr.isEmpty()) { 
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + addr));
				startActivity(i);
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the device picker and passes the last address along. The picked device comes back in
	 * onActivityResult under ACTIVITY_DEVICEBROWSER_ID. It is called from the menu, the
	 * no-connection alert, the first resume without an address, and a failed connection to the
	 * last device.
	 */
	public void browseNetDevices() {
		Log.d(TAG, "browseNetDevices()");
		Intent myIntent = new Intent(this, DeviceBrowserActivity.class);
		myIntent.putExtra("last_device_address", last_device_address);
		startActivityForResult(myIntent, ACTIVITY_DEVICEBROWSER_ID);
	}
	
	/**
	 * Opened when the device reports that a list screen is shown (STAT_UI_LIST_OPENED). Like the
	 * other open methods here, it starts the activity from the application context.
	 */
	public void openListDialog() {
		Log.v(TAG, "+ openListDialog");
		Intent myIntent = new Intent(getApplicationContext(), GenericListActivity.class);
		startActivity(myIntent);
	}
	
	public void openDialog() {
		Log.v(TAG, "+ openDialog");
		Intent myIntent = new Intent(getApplicationContext(), GenericDialogActivity.class);
		// NEW_TASK combined with MULTIPLE_TASK makes Android start this dialog activity in a new
		// task on each call.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		startActivity(myIntent);
	}
	
	public void openValueDialog() {
		Log.v(TAG, "+ openValueDialog");
		Intent myIntent = new Intent(getApplicationContext(), GenericValueActivity.class);
		startActivity(myIntent);
	}
	
	public void openProgressDialog() {
		Log.v(TAG, "+ openProgressDialog");
		Intent myIntent = new Intent(getApplicationContext(), GenericProgressActivity.class);
		startActivity(myIntent);
	}

	public void openStringDialog() {
		Log.v(TAG, "+ openStringDialog");
		Intent myIntent = new Intent(getApplicationContext(), GenericStringActivity.class);
		startActivity(myIntent);
	}

	public void openDateDialog() {
		Log.v(TAG, "+ openDateDialog");
		Intent myIntent = new Intent(getApplicationContext(), GenericDateActivity.class);
		startActivity(myIntent);
	}

	public void openTimeDialog() {
		Log.v(TAG, "+ openTimeDialog");
		Intent myIntent = new Intent(getApplicationContext(), GenericTimeActivity.class);
		startActivity(myIntent);
	}

	/**
	 * Turns the close error into one of the three connection alerts. pendingUserAction is then
	 * cleared, so a late sources or album event no longer opens a list.
	 */
	public void onNetServiceClose(NetErrorCode error) {

		switch (error) {
			case DEVICE_NO_CONNECTION: {
				// No connection
				showDialog(DIALOG_NO_CONNECTION_ID);
			}
			break;
			case DEVICE_LOST_CONNECTION: {
				// Lost connection
				showDialog(DIALOG_CONNECTION_LOST_ID);
			}
			break;
			default: {
				// Generic connection error
				showDialog(DIALOG_CONNECTION_ERROR_ID);
			}
		}
		pendingUserAction = UserAction.ACT_NONE;
	}

	// ############## USER ACTIONS ################

	@Override
	public void onClick(View v) {
		// Play / Pause
		if (R.id.btnPlay == v.getId()) {
			// Every branch queues device commands on the manager or toggles the options frame, and
			// then returns. Nothing here waits for an answer from the device.
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PLAY, null);
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PLAY, null);
			return;
		}

		if (R.id.btnPause == v.getId()) {
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PAUSE, null);
			return;
		}

		if (R.id.btnStop == v.getId()) {
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_STOP, null);
			return;
		}

		// Navigation
		if (R.id.btnNext == v.getId()) {
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_NEXT_SONG, null);
			return;
		}
		if (R.id.btnPrev == v.getId()) {
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PREV_SONG, null);
			return;
		}
		if (R.id.btnMenu == v.getId()) {
			// Both commands are queued in this order, so the exit press goes out ahead of the menu
			// request.
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_EXIT, null);
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_OPEN_MENU, null);
			return;
		}

		// Modes
		if (R.id.btnRepeat == v.getId()) {
			// Repeat and shuffle send raw key codes as strings. The new mode comes back as
			// STAT_REPEAT_CHANGED or STAT_SHUFFLE_CHANGED, and updateUI then swaps the icon.
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "24");
			return;
		}
		if (R.id.btnShuffle == v.getId()) {
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "23");
			return;
		}

		// Playlist
		if (R.id.btnPlaylist == v.getId()) {
			Log.d(TAG, "Show playlist");
			// The playlist does not open yet. The album is refreshed and ACT_PLAYLIST is
			// remembered, and onNetServiceEvent starts PlaylistActivity when MSG_ALBUM_READY
			// arrives, then resets the action.
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_REFRESH_ALBUM, null);
			pendingUserAction = UserAction.ACT_PLAYLIST;
			return;
		}

		// Sources
		if (R.id.btnSources == v.getId()) {
			Log.d(TAG, "Show sources list");
			// Same deferred pattern as the playlist. SourcesListActivity opens on
			// MSG_SOURCES_READY, and its choice returns under ACTIVITY_SOURCES_ID.
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_REFRESH_SOURCES, null);
			pendingUserAction = UserAction.ACT_SOURCES;
			return;
		}

		// Player options
		if (R.id.btnOptions == v.getId()) {
			Log.d(TAG, "Show player options");
			frameOptions.setVisibility(View.VISIBLE);
			return;
		}
		if (R.id.frameOptions == v.getId()) {
			frameOptions.setVisibility(View.GONE);
			return;
		}
		if (R.id.btnEject == v.getId()) {
			Log.d(TAG, "Eject CD.");
			// Eject, lock and radio hide the options frame before sending their key codes. Record
			// leaves the frame open.
			frameOptions.setVisibility(View.GONE);
			// eject the CD
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "11");
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "30");
			return;
		}
		if (R.id.btnLock == v.getId()) {
			Log.d(TAG, "Lock");
			frameOptions.setVisibility(View.GONE);
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "50");
			return;
		}
		if (R.id.btnRadio == v.getId()) {
			frameOptions.setVisibility(View.GONE);
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "87");
			return;
		}
		if (R.id.btnRecord == v.getId()) {
			Log.d(TAG, "Record");
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "29");
			return;
		}
		if (R.id.btnPlaySoft == v.getId()) {
			// Levels 0, 1 and 2 belong to the soft, medium and deep buttons, the same mapping
			// updateUI uses to highlight the active one.
			setPlaybackExpression(0);
			return;
		}
		if (R.id.btnPlayMedium == v.getId()) {
			setPlaybackExpression(1);
			return;
		}
		if (R.id.btnPlayDeep == v.getId()) {
			setPlaybackExpression(2);
		}
	}
	
	void setPlaybackExpression(int val) {
		// Steps the device from its current expression to the target with one key press per level.
		// A negative delta means the target is higher and uses "63", and a positive delta uses
		// "64".
		int delta = device.playbackExpression - val;
		Log.d(TAG, "Set playback expression from " + device.playbackExpression + " to " + val);

		// The missing breaks are deliberate: a delta of ±2 falls into the ±1 case and sends the
		// key twice. For example, current 0 and target 2 give delta -2, so "63" is sent twice,
		// while current 1 and target 0 give delta 1, so "64" is sent once. A delta of 0, or any
		// other value, sends nothing.
		switch (delta) {
			// soft -> deep
			case -2:
				netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "63");
			// soft -> medium / medium -> deep
			case -1:
				netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "63");
				break;

			// deep -> soft
			case 2:
				netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "64");
			// medium -> soft / deep -> medium
			case 1:
				netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "64");
				break;
		}		
	}

	// Volume Sliders
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are sent. The setProgress calls in updateUI also fire this callback, and
		// without this check they would send the current volume back to the device.
		if (fromUser) {
			if (seekBar.getId() == R.id.sliderVolume) {
				// The slider is inverted relative to the device value. With volumeMasterMax 80,
				// progress 30 gives (100-30)*80/100 = 56. Integer division rounds down.
				int level = (100 - progress) * device.volumeMasterMax / 100;
				netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_SET_VOLUME_MASTER, Integer.toString(level));
			}

			if (seekBar.getId() == R.id.sliderAccompaniment) {
				int level2 = (100 - progress) * device.volumeAccompanimentMax / 100;
				netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_SET_VOLUME_ACCOMP, Integer.toString(level2));
			}
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {	}

	// ############## HANDLER ################

	void updateUI() {
		// Without the force flag, icons and sliders are redrawn only when device.needUIUpdate is
		// set. The text labels are refreshed on every call.
		updateUI(false);
	}

	void updateUI(boolean update) {
		// While connected, the song labels are rewritten on every call. When disconnected, fixed
		// placeholders are shown and the flag-driven redraw is skipped.
		if (device.isConnected) {
			String songstr = "";
			// The number prefix is added only for positive numbers. Song 5 titled Intro shows as
			// "#5 Intro", and song 0 shows the title alone.
			if (device.currentSongNum > 0) {
				songstr += "#" + device.currentSongNum + " ";
			}
			songstr += device.currentSongTitle;
			lbTime.setText(device.currentSongTime);
			lbSong.setText(songstr);
			lbArtist.setText(device.currentSongArtist);

			// Calculate percentage
			int vol_perc = (device.volumeMasterMax - device.volumeMaster) * 100
					/ device.volumeMasterMax;
			// Inverse of the slider mapping. volumeMaster 56 with max 80 gives (80-56)*100/80 =
			// 30, the progress that produced it. Both percentages are computed on every connected
			// call but applied only inside the redraw block.
			int vol_acc_perc = (device.volumeAccompanimentMax - device.volumeAccompaniment) * 100
					/ device.volumeAccompanimentMax;

			// UI update needed ?
			if (device.needUIUpdate || update) {

				// Shuffle
				switch (device.shuffleStatus) {
				case 1:
					btnShuffle.setImageResource(R.drawable.icon_shuffle_1);
					break;

				default:
					btnShuffle.setImageResource(R.drawable.icon_shuffle);
					break;
				}

				// Repeat
				switch (device.repeatStatus) {
				// Repeat values outside 0 to 2 leave the current icon unchanged, while shuffle
				// falls back to the plain icon for any value other than 1.
				case 0:
					btnRepeat.setImageResource(R.drawable.icon_repeat);
					break;
				case 1:
					btnRepeat.setImageResource(R.drawable.icon_repeat_1);
					break;
				case 2:
					btnRepeat.setImageResource(R.drawable.icon_repeat_2);
					break;
				}

				// Playback buttons
				switch (device.playbackStatus) {
					case PLAYBACK_STOPPED:
						btnPlay.setImageResource(R.drawable.icon_play);
						btnPause.setImageResource(R.drawable.icon_pause);
						btnStop.setImageResource(R.drawable.icon_stop_1);
						break;

					case PLAYBACK_PAUSED:
						btnPlay.setImageResource(R.drawable.icon_play);
						btnPause.setImageResource(R.drawable.icon_pause_1);
						btnStop.setImageResource(R.drawable.icon_stop);
						break;

					case PLAYBACK_PLAYING:
						btnPlay.setImageResource(R.drawable.icon_play_1);
						btnPause.setImageResource(R.drawable.icon_pause);
						btnStop.setImageResource(R.drawable.icon_stop);
						break;

					default:
						break;
				}

				// Playback Expression
				int color = getResources().getColor(R.color.text_color);
				int active_color = getResources().getColor(R.color.text_active_color);
				// Exactly one of the three expression buttons gets the active color. Values
				// outside 0 to 2 leave all three colors as they were.
				switch (device.playbackExpression) {
					case 0:
						btnPlaySoft.setTextColor(active_color);
						btnPlayMedium.setTextColor(color);
						btnPlayDeep.setTextColor(color);
						break;
					case 1:
						btnPlaySoft.setTextColor(color);
						btnPlayMedium.setTextColor(active_color);
						btnPlayDeep.setTextColor(color);
						break;
					case 2:
						btnPlaySoft.setTextColor(color);
						btnPlayMedium.setTextColor(color);
						btnPlayDeep.setTextColor(active_color);
						break;
					default:
						break;
				}

				// Volume
				sliderVolume.setProgress(vol_perc);
				sliderAccompaniment.setProgress(vol_acc_perc);
				// The flag is cleared only after a full redraw, so later updateUI() calls skip the
				// icons until the status is marked as changed again.
				device.needUIUpdate = false;
			}

		} else {
			lbTime.setText("-:--");
			lbSong.setText(R.string.no_connection);
			lbArtist.setText("");
		}
	}

	@Override
	public void onNetServiceEvent(NetServiceManager manager, int event, Object info) {

		// ################## CONNECTION ###################
		// session error
		if (event == NetServiceManager.EVENT_SESSION_INIT_ERROR) {
			// The failed attempt arrives as the initiator thread. Test connections are ignored. If
			// there is still no session and the failing host is the last used device, the browser
			// opens so the user can pick another one.
			ConnectionInitiatorThread cit = (ConnectionInitiatorThread)info;  
			if (cit != null && !cit.isTest()) {
				if (netServiceManager.getSession() == null) {
					Log.w(TAG, "EVENT_SESSION_ERROR host:" + cit.getHostAddress().getHostAddress());
					if (last_device_address != null && last_device_address.equals(cit.getHostAddress().getHostAddress())) {
						browseNetDevices();
					}
				}
			}
		}
		// session opened
		if (event == NetServiceManager.EVENT_SESSION_OPENED) {
			Log.i(TAG, "EVENT_SESSION_OPENED");
			// The opened session's address becomes the reconnect target for onResume, and onStop
			// saves it to preferences.
			last_device_address = manager.getSessionAddress(); 
		}
		// session closed
		if (event == NetServiceManager.EVENT_SESSION_CLOSED) {
			// Do nothing
			Log.i(TAG, "EVENT_SESSION_CLOSED");
		}
		// connection closed with an error code
		if (event == NetServiceManager.EVENT_SESSION_TERMINATED) {
			// For this event the info carries the NetErrorCode that selects the alert.
			onNetServiceClose((NetErrorCode)info);
		}

		// sources ready
		if (event == FcdSessionThread.MSG_SOURCES_READY) {
			Log.d(TAG, "Handler handleMessage: MSG_SOURCES_READY");
			// The wait dialog is closed whether or not a sources list was requested.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (pendingUserAction == UserAction.ACT_SOURCES) {
				// The action is reset after launching, so a second MSG_SOURCES_READY does not open
				// the list again.
				Intent myIntent = new Intent(_instance, SourcesListActivity.class);
	            _instance.startActivityForResult(myIntent, ACTIVITY_SOURCES_ID);
                pendingUserAction = UserAction.ACT_NONE;
			}
		}
		// album ready
		if (event == FcdSessionThread.MSG_ALBUM_READY) {
			Log.d(TAG, "Handler handleMessage: MSG_ALBUM_READY");			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The labels are refreshed first. The playlist then opens only if the album refresh
			// came from a playlist tap.
			updateUI();
			if (pendingUserAction == UserAction.ACT_PLAYLIST) {
				Intent myIntent = new Intent(_instance, PlaylistActivity.class);
				_instance.startActivityForResult(myIntent, ACTIVITY_PLAYLIST_ID);
                pendingUserAction = UserAction.ACT_NONE;
			}
		}
		// waiting for data
		if (event == FcdSessionThread.MSG_WAIT_FOR_DATA) {
			Log.d(TAG, "Handler handleMessage: MSG_WAIT_FOR_DATA");			
			if (progressDialog != null) {
				// Shown every time the event arrives; cancelling it resets the manager's wait.
				progressDialog.show();
			}
		}
		// session status update
		if (event == NetServiceManager.EVENT_SESSION_STATUS_UPDATE) {
			FcdSessionEvent fcdEvent = (FcdSessionEvent)info;
			// Screen events open the matching generic activity, and the main-screen event closes
			// the progress activity. All state-change events call updateUI(), which redraws icons
			// and sliders only when the status is marked as needing it.
			switch (fcdEvent.eventType) {
				case STAT_UI_SCREEN_MAIN_OPENED:
					if (GenericProgressActivity._instance != null) {
						GenericProgressActivity._instance.finish();
					}
					break;
				case STAT_UI_LIST_OPENED:
					Log.d(TAG, "EVENT_SESSION_STATUS_UPDATE - STAT_UI_LIST_OPENED");
					openListDialog();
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
				case STAT_UI_DIALOG_PROGRESS_OPENED:
					Log.w(TAG, "STAT_UI_DIALOG_PROGRESS_OPENED");
					// The static instance check keeps a single progress screen. Later progress
					// events refresh the open screen instead of starting another one.
					if (GenericProgressActivity._instance == null) {
						openProgressDialog();
					} else {
						GenericProgressActivity._instance.updateProgressData();
					}
					break;
				case STAT_SONGNAME_CHANGED:
				case STAT_SONGTIME_CHANGED:
					updateUI();
					break;
				case STAT_SONGNUMBER_CHANGED:
					updateUI();
					break;
				case STAT_SOURCESTAT_CHANGED:
					updateUI();
					break;
				case STAT_SOURCE_CHANGED:
					updateUI();
					break;
				case STAT_PLAYLIST_CHANGED:
					updateUI();
					break;
				case STAT_PLAYSTAT_CHANGED:
					updateUI();
					break;
				case STAT_PLAY_EXPRESS_CHANGED:
					updateUI();
					break;
				case STAT_VOLUME_MASTER_CHANGED:
					updateUI();
					break;
				case STAT_VOLUME_ACCOMP_CHANGED:
					updateUI();
					break;
				case STAT_MUTED_CHANGED:
					updateUI();
					break;
				case STAT_POWER_STAT_CHANGED:
					updateUI();
					break;
				case STAT_REPEAT_CHANGED:
					updateUI();
					break;
				case STAT_SHUFFLE_CHANGED:
					updateUI();
					break;
				default:
					Log.d(TAG, "EVENT_SESSION_STATUS_UPDATE eventType:" + fcdEvent.eventType );
			}
		}

	}

	/**
	 * Each run redraws and then schedules itself at start+100 ms of uptime, so the period stays
	 * near 100 ms even when updateUI is slow. onDestroy removes it from the handler.
	 */
	private Runnable updateUIStatusTask = new Runnable() {
		public void run() {
			long start = SystemClock.uptimeMillis();
			updateUI();
			handler.postAtTime(this, start + 100);
		}
	};
    // #################### MEMBERS ##################

	private static Handler handler = new Handler();
	private String android_id = null;
	protected AppPreferences appPrefs = null;
	protected boolean browser_canceled = false;
	/**
	 * True for each new instance and cleared after the first automatic browser launch in onResume.
	 */
	protected boolean browser_autostart = true;
	/**
	 * Reconnect target. It is loaded from preferences in onStart, replaced when a session opens,
	 * and saved in onStop.
	 */
	protected String last_device_address = null;
	public boolean isConnected = false;
	public boolean deviceFound = false;
	private ProgressDialog progressDialog; 
	/**
	 * Set by the playlist and sources buttons, consumed by the matching data-ready event, and
	 * cleared when the connection closes.
	 */
	private UserAction pendingUserAction = UserAction.ACT_NONE;
	String controller_ip = null;
	/**
	 * Records which list activity to open once the data requested by a tap has arrived.
	 */
	enum UserAction {
		ACT_NONE,
		ACT_SOURCES,
		ACT_PLAYLIST,
		ACT_MENU
	}

	private ActivityResultLauncher<Intent> resultLauncher;

	// Devices
	private NetServiceManager netServiceManager;
	private UpdateManager updater;
	private String deviceName;
	private String deviceAddr;

	// GUI
	private boolean terminating = false;
	private int onStartCounter = 0; // only run certain code first time on start

	// UI Components
	private TextView lbTime;
	private TextView lbSong;
	private TextView lbArtist;
	private Button btnOptions;
	private Button btnPlaylist;
	private Button btnSources;
	private Button btnMenu;
	private Button btnEject;
	private Button btnLock;
	private Button btnRadio;
	private Button btnRecord;
	private Button btnPlaySoft;
	private Button btnPlayMedium;
	private Button btnPlayDeep;
	private ImageButton btnPlay;
	private ImageButton btnPause;
	private ImageButton btnStop;
	private ImageButton btnNext;
	private ImageButton btnPrev;
	private ImageButton btnShuffle;
	private ImageButton btnRepeat;
	private SeekBar sliderVolume;
	private SeekBar sliderAccompaniment;
	private FrameLayout frameOptions;
	DeviceStatus device;
	NetworkStatus netStatus;

}
