/*
 * Shows the preferences screen by placing a PrefsFragment as the whole content view, titled with
 * the preferences string.
 */
package com.galrorex.fcdremote2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PrefsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.preferences);
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefsFragment())
				.commit();
	}
}
