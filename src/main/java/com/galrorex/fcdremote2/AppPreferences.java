/*
 * Keeps the app's settings in one SharedPreferences file and mirrors them in public fields.
 * getInstance creates one shared instance, which opens the file and registers itself as a change
 * listener. Writes made through the store methods then fire the change callback, which runs
 * updateValues to reload every field with its default. storeAll works in the other direction,
 * writing the fields back to the file. Every write also records the current time under modified.
 */
package com.galrorex.fcdremote2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galrorex.android.log.Log;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "AppPreferences";

	protected static final String PREFS_FILE_NAME = "CDP2RemotePrefs";
	
	public PackageInfo packageInfo;
	public  SharedPreferences prefs;
	
	/*
	 * All preferences are as follows
	 */
	public long created = 0;
	public long modified = 0;
	public int app_version_code = 0;
	public boolean licence_agreement;
	public boolean keep_awake;
	public boolean auto_connect;
	public boolean device_discovery;
	public boolean check_update;
	public boolean test_mode;
	
	public String last_device_address;
	public Set<String> device_addresses;
	
	private Context context;
	
	
	private static AppPreferences _instance = null;
	
	/**
	 * Sets _instance before calling init so that getInstance returns this object from then on. The
	 * context passed first is kept for the life of the instance, and contexts passed later are
	 * ignored.
	 */
	private AppPreferences(Context ctx) {
		context = ctx;
		_instance = this;
		init();
	}
	
	public static synchronized AppPreferences getInstance(Context ctx) {
		if (_instance != null) {
			return _instance;
		} else {
			return new AppPreferences(ctx);
		}
	}

	
	/**
	 * Opens the file but loads no values, so the fields keep their Java defaults until
	 * updateValues runs, either directly or through the change callback. If the package is not
	 * found, packageInfo stays null, which storeAll checks for.
	 */
	public void init() {
		try {
			this.packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) { }
		this.prefs = context.getSharedPreferences(PREFS_FILE_NAME, 0);
		this.prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	
	public void updateValues() {
		this.created = prefs.getLong("created", 0);
		this.modified = prefs.getLong("modified", 0);
		this.app_version_code = prefs.getInt("app_version_code", 0);
		this.licence_agreement = prefs.getBoolean("licence_agreement", false);
		this.keep_awake = prefs.getBoolean("keep_awake", false);
		// Defaults differ by key: auto_connect, device_discovery and check_update default to true,
		// and the others to false, 0 or null. A missing device_addresses gives a new empty
		// LinkedHashSet.
		this.auto_connect = prefs.getBoolean("auto_connect", true);
		this.device_discovery = prefs.getBoolean("device_discovery", true);
		this.check_update = prefs.getBoolean("check_update", true);
		this.test_mode = prefs.getBoolean("test_mode", false);
		this.last_device_address = prefs.getString("last_device_address", null);
		this.device_addresses = prefs.getStringSet("device_addresses", new LinkedHashSet<String>());
	}
	
	/**
	 * Commits the value and the current modified time in one synchronous edit, which fires the
	 * change callback and reloads all fields.
	 */
	public void storeString(String key, String value) {
		long currentTime = System.currentTimeMillis();
		modified = currentTime;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.putLong("modified", modified);
		editor.commit();
	}
	
	public void storeBoolean(String key, boolean value) {
		long currentTime = System.currentTimeMillis();
		modified = currentTime;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.putLong("modified", modified);
		editor.commit();
	}
	
	public void remove(String key) {
		long currentTime = System.currentTimeMillis();
		modified = currentTime;
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.putLong("modified", modified);
		editor.commit();
	}
	
	public void storeAll() 
	{
		long currentTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefs.edit();
		
		// created is set only while it is still 0, so the first storeAll fixes it and later calls
		// keep it. app_version_code takes the installed version code whenever packageInfo is
		// available.
		if(this.created==0) this.created = currentTime;
		if(this.packageInfo!=null && this.packageInfo.versionCode != this.app_version_code) {
			this.app_version_code = this.packageInfo.versionCode;
		}
		this.modified = currentTime;
		
		editor.putLong("created", this.created);
		editor.putLong("modified", this.modified);
		editor.putInt("app_version_code", this.app_version_code);
		editor.putBoolean("licence_agreement", this.licence_agreement);
		editor.putBoolean("keep_awake", this.keep_awake);
		editor.putBoolean("auto_connect", this.auto_connect);
		editor.putBoolean("device_discovery", this.device_discovery);
		editor.putBoolean("check_update", this.check_update);
		editor.putBoolean("test_mode", this.test_mode);
		
		// A null address or an empty set is skipped rather than removed, so the value already in
		// the file stays. For example, emptying device_addresses and then calling storeAll leaves
		// the earlier set stored.
		if (this.last_device_address!=null) editor.putString("last_device_address", this.last_device_address);
		if(this.device_addresses!=null && !this.device_addresses.isEmpty()) editor.putStringSet("device_addresses", this.device_addresses);
		
		editor.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) 
	{
		Log.d(TAG, "onSharedPreferenceChanged key:" + key);
		this.updateValues();
	}

	/**
	 * Logs every key and value in the file, including keys that have no matching field.
	 */
	public void debug() 
	{
		Log.d(TAG, "Preferences: ");
		  Map<String,?> keys = prefs.getAll();

		  for(Map.Entry<String,?> entry : keys.entrySet()){
		    Log.d(TAG, "   (" + entry.getKey() + "," + entry.getValue() + ")");
		  }
	}
}
