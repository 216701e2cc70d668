/*
 * Reads the changelog bundled as a raw resource, line by line, into a TextView when the activity
 * is created.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ChangelogActivity extends Activity {
	
	TextView txtChangelog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changelog);

		txtChangelog = findViewById(R.id.txtChangeLog);
		txtChangelog.setText( readChangelogFile() );
    }

	private String readChangelogFile() 
	{
		InputStream inputStream = null;
		StringBuilder text = new StringBuilder();
		
		try 
		{
			inputStream = getResources().openRawResource(R.raw.changelog);
			// Decodes with InputStreamReader's default charset and adds a newline after each line,
			// including the last one.
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String line;
				while ((line = br.readLine()) != null) {
					text.append(line + "\n");
				}
		} 
		catch (Exception e) { 
			// keep whatever was read so far
		} 
		finally 
		{
			// Only the underlying resource stream is closed; the readers wrapped around it hold no
			// other resource.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		return text.toString();
	}
}
