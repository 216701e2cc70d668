/*
 * Checks both answers to the licence prompt over the main screen. Accepting stores the
 * licence_agreement flag and leaves the main screen running with its "No connection" label.
 * Exiting leaves the flag unset and finishes the main screen.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the licence agreement. */
public class LicenceTest extends AppTestSupport {

	@Test
	public void acceptStoresTheAgreementAndTheMainScreenStays() {
		ActivityController<CDP2RemoteMainActivity> main = startMainBehindLicence();

		// The flag is read from the shared preferences with a false default, so an entry that was
		// never written counts as not accepted.
		assertTrue(AppPreferences.getInstance(app).prefs.getBoolean("licence_agreement", false));
		assertFalse(main.get().isFinishing());
		assertEquals("No connection", ((TextView) main.get().findViewById(R.id.lbSong)).getText().toString());
	}

	@Test
	public void exitEndsTheApp() {
		ActivityController<CDP2RemoteMainActivity> main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		answerLicence(main, R.id.btnExit);
		// isFinishing is read only after this restart of the main screen, which follows the Exit
		// answer.
		main.restart();

		assertTrue(main.get().isFinishing());
		assertFalse(AppPreferences.getInstance(app).prefs.getBoolean("licence_agreement", false));
	}
}
