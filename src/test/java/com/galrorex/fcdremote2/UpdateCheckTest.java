/*
 * Tests the app's update check against a local web server, started either by About's check button
 * or by the main screen in a fresh process. serveUpdate writes the JSON info file that the server
 * returns. openAbout reaches About through the main menu. waitForUpdateActivity polls for
 * UpdateActivity's intent. A newer version opens UpdateActivity, whose button queues the package
 * with the download manager. Other info files show a toast or nothing, an unreachable server
 * reports an error, and UpdateActivity without info closes.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrorex.android.update.IUpdateManagerListener;
import com.galrorex.android.update.UpdateActivity;
import com.galrorex.android.update.UpdateInfo;
import com.galrorex.android.update.UpdateManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the update check, from About and on the first start. */
public class UpdateCheckTest extends AppTestSupport {

	private File updateInfo;

	private void serveUpdate(int versionCode, String packageName, int minApiLevel) throws Exception {
		// versionName is derived from versionCode, so 21 gives "2.1" and 22 gives "2.2". The
		// package URL is the same for every case.
		String json = "{\"versionCode\":" + versionCode + ",\"versionName\":\"2." + (versionCode - 20) + "\","
				+ "\"packageName\":\"" + packageName + "\",\"minApiLevel\":" + minApiLevel + ","
				+ "\"packageUrl\":\"http://updates.example/fcd_remote2.apk\"}";
		Files.write(updateInfo.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private AboutActivity openAbout() throws Exception {
		// The info file lives in the updates.example folder under the web root that startWeb
		// returns, which is the folder served for that host name.
		updateInfo = new File(startWeb(), "updates.example/fcd_remote2.json");
		CDP2RemoteMainActivity main = startMainBehindLicence().get();
		shadowOf(main).clickMenuItem(R.id.item3);
		// Builds About from the intent that the menu click started on the main activity.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Clears the started activities, so that a later poll does not pick up the About intent.
		forgetStartedActivities();
		return about;
	}

	private Intent waitForUpdateActivity() {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] started = new Intent[1];
		// Each poll takes the next started intent, so intents for other activities are consumed
		// and skipped until one names UpdateActivity.
		waitFor("UpdateActivity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(UpdateActivity.class.getName()));
		return started[0];
	}

	@Test
	public void aNewerVersionOpensUpdateActivityWhoseDownloadGoesToTheDownloadManager() throws Exception {
		AboutActivity about = openAbout();
		serveUpdate(21, "com.galrorex.fcdremote2", 21);
		about.findViewById(R.id.btnCheckUpdate).performClick();

		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, waitForUpdateActivity()).setup().get();
		// UpdateActivity's content is a LinearLayout whose child 0 is the message and child 1 is
		// the download button.
		LinearLayout view = (LinearLayout) ((ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Version 2.1 is available.", ((TextView) view.getChildAt(0)).getText().toString());
		((Button) view.getChildAt(1)).performClick();

		ShadowDownloadManager.ShadowRequest request = lastDownload();
		assertEquals(Uri.parse("http://updates.example/fcd_remote2.apk"), request.getUri());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Downloads/fcd_remote2.apk").getPath(),
				request.getDestination().getPath());
		assertTrue(update.isFinishing());
	}

	@Test
	public void theSameVersionSaysNoUpdateAndABadInfoIsAnErrorNotAnUpdate() throws Exception {
		AboutActivity about = openAbout();
		serveUpdate(21, "com.example.other", 21);
		about.findViewById(R.id.btnCheckUpdate).performClick();
		// Waits on the server's request count, so that each check is answered before the info file
		// is rewritten for the next one.
		waitFor("the first check", () -> web.served() == 1);
		serveUpdate(21, "com.galrorex.fcdremote2", 99);
		about.findViewById(R.id.btnCheckUpdate).performClick();
		waitFor("the second check", () -> web.served() == 2);
		serveUpdate(20, "com.galrorex.fcdremote2", 21);
		about.findViewById(R.id.btnCheckUpdate).performClick();

		waitFor("the answer", () -> ShadowToast.shownToastCount() > 0);
		// Only the third check, with the same versionCode 20 as the app, shows a toast. The wrong
		// package name and the minApiLevel of 99 show none.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("No update available.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void updateActivityWithoutAnUpdateInfoCloses() {
		// started anew by the system after the process was gone: no check was made in this process
		assertTrue(Robolectric.buildActivity(UpdateActivity.class).setup().get().isFinishing());
	}

	@Test
	public void anUnreachableUpdateServerIsAnError() {
		// No web server is started here, so the request for the update info fails.
		startMainBehindLicence();
		UpdateManager updater = UpdateManager.getInstance();
		boolean[] error = new boolean[1];
		updater.setListener(new IUpdateManagerListener() {
			public void onUpdateAvailable(UpdateManager manager, UpdateInfo info) {
			}

			public void onUpdateDownloaded(UpdateManager manager, UpdateInfo info, String filePath) {
			}

			public void onUpdateError(UpdateManager manager) {
				error[0] = true;
			}
		});
		updater.requestRemoteInfo();
		waitFor("the error", () -> error[0]);
		assertNull(updater.getRemoteInfo());
	}

	@Test
	public void theFirstStartWithTheCheckOnOpensUpdateActivity() throws Exception {
		updateInfo = new File(startWeb(), "updates.example/fcd_remote2.json");
		serveUpdate(22, "com.galrorex.fcdremote2", 21);
		// The first start runs in one process. The check is expected on the start made in the new
		// process.
		startMainBehindLicence().pause().stop().destroy();
		newProcess();
		forgetStartedActivities();

		Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		Robolectric.buildActivity(UpdateActivity.class, waitForUpdateActivity()).setup();
		// The remote info kept by the new process is the served version 22.
		assertEquals(22, UpdateManager.getInstance().getRemoteInfo().versionCode);
	}
}
