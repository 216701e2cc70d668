/*
 * Shows the licence screen and returns its result to the caller, RESULT_OK for Accept or
 * RESULT_CANCELED for Exit.
 */
package com.galrorex.fcdremote2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class LicenceActivity extends AppCompatActivity implements  View.OnClickListener {

	Button btnExit ;
	Button btnAccept ;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.licence);
					
		btnExit =  (Button) findViewById(R.id.btnExit);
		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnExit.setOnClickListener(this);
		btnAccept.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View v)
	{
		// Both results carry the extra "module" set to "licence", which lets the caller tell this
		// result apart from others.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("module","licence");
		if (v.getId() == R.id.btnExit)
		{			
			setResult(RESULT_CANCELED, returnIntent);
			finish() ;			
		} else if (v.getId() == R.id.btnAccept)
		{
			setResult(RESULT_OK, returnIntent);
			finish() ;						
		}		
	}

}
