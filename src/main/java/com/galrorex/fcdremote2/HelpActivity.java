/*
 * Shows the help layout under the help title in a plain activity.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.help);
		setContentView(R.layout.help);
	}
}
