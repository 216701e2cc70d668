/*
 * Shows the combined contents of every .log file in the app's private files directory. A menu lets
 * the user copy the text to the clipboard, send it by email, or delete the files and reload the
 * view. Copy and send both use whatever the view currently shows, including the placeholder text.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ApplogActivity extends Activity {

	TextView txtLog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applog);

		txtLog = findViewById(R.id.txtLog);
		
		txtLog.setText( readLogFiles() );
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returns false, so no menu is shown, if inflating the menu resource throws.
		try {
			getMenuInflater().inflate(R.menu.log_options, menu);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(R.id.itemCopy==id) {
			copyToClipboard();
			return true;
		}
		if(R.id.itemSend==id) {
			sendToDeveloper();
			return true;
		}
		if(R.id.itemClear==id) {
			removeLogFiles();
			txtLog.setText( readLogFiles() );
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	private void sendToDeveloper() 
	{
		String extra = txtLog.getText().toString();
		if(extra==null || extra.length()==0) return;
		
		// ACTION_SENDTO with a mailto URI offers only email apps in the chooser, and the shown log
		// text goes into the message body.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@remote-app.example", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, "[APPLOG] Remote App");
		intent.putExtra(Intent.EXTRA_TEXT, extra);
		startActivity(Intent.createChooser(intent, "Send via email..."));
	}
	
	private void copyToClipboard()
	{
		String data = txtLog.getText().toString();
		if(data==null || data.length()==0) return;
		
		ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("log data", data);
		cb.setPrimaryClip(clip);
	}
	
	private void removeLogFiles()
	{
		File dir = getFilesDir();
		File[] files = dir.listFiles();
		// Deletes only regular files whose names end in .log, and ignores the result of delete.
		for(File f : files) {
			if(f.isFile() && f.getName().endsWith(".log")) {
				f.delete();
			}
		}
	}
	
	

	private String readLogFiles() 
	{
		StringBuilder text = new StringBuilder();
		
		File dir = getFilesDir();
		File[] files = dir.listFiles();
		for(File f : files) {
			if(f.isFile() && f.getName().endsWith(".log")) {
				
				// Each file starts with a header giving its name and length in bytes; for example,
				// a 120-byte app.log gives "> app.log (120)".
				text.append("\n> " + f.getName() + " (" + f.length() + ")\n\n");
			
				BufferedReader br = null;			
				try {
					br = new BufferedReader(new FileReader(f));
					String line;
					while ((line = br.readLine()) != null) {
					   text.append(line + "\n");
					}
				}
				catch (FileNotFoundException fnf) {
					fnf.printStackTrace();
					// A read error is added to the text instead of stopping, so the remaining
					// files are still read.
					text.append(fnf.getMessage() + "\n");
				}
				catch (IOException e) {
					e.printStackTrace();
					text.append(e.getMessage() + "\n");
				} 
				finally {
					// Closes the reader whether or not reading failed, and ignores a failure to
					// close.
					if(br != null) {
						try {
							br.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		
		// If no .log files exist, nothing was appended and the placeholder is returned; an empty
		// .log file still adds its header.
		if(text.length() > 0) { 
			return text.toString();
		}
		else {
			return "No data.";
		}
	}
	

}
