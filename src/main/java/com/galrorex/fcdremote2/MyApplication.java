/*
 * Runs at process start to set the storage helper's base folder and the app-wide logging. Logs go
 * to the Android log at trace level and to a file in the app's private files directory at info
 * level, with the global level letting all messages pass. _instance is assigned last.
 */
package com.galrorex.fcdremote2;

import android.app.Application;

import com.galrorex.android.StorageHelper;
import com.galrorex.android.log.Log;
import com.galrorex.android.log.LogLevel;
import com.galrorex.android.log.LogOutputAndroid;
import com.galrorex.android.log.LogOutputBase;
import com.galrorex.android.log.LogOutputFile;

import java.io.File;

public class MyApplication extends Application {
	
	public static MyApplication _instance;
	private static final String TAG = "Application";
	private StorageHelper storageHelper = null;
	
	@Override
	public void onCreate() {

		storageHelper = StorageHelper.getInstance()
			.setBasePath("Downloads");
		
		Log.getLogLevel().setLevel(LogLevel.LOG_ALL);
		
		LogOutputBase logAndroid = new LogOutputAndroid();
		logAndroid.getLogLevel().setLevel(LogLevel.LOG_TRACE);
		
		Log.addLogOutput(logAndroid);
		
		File logFileFile = new File(this.getFilesDir(),
				"fcdremote.log");
		// Logged before the file output is added, so this line reaches only the Android log.
		Log.v(TAG, "log file:" + logFileFile.getAbsolutePath() 
		+ " last_mod:" + logFileFile.lastModified()
		+ " size:" + logFileFile.length()
				);
		LogOutputBase logFile = new LogOutputFile(logFileFile);
		logFile.getLogLevel().setLevel(LogLevel.LOG_INFO);
		
		Log.addLogOutput(logFile);
		Log.i(TAG, "onCreate " + this.getPackageName());
		super.onCreate();
		_instance = this;
	}
	

}
