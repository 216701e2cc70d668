/*
 * Opens the playlist and sources pickers from the connected main screen and picks an item. Each
 * picker's result is handed back to the main screen, and the test waits for the device and the
 * labels to follow. The sources test first moves a library entry to a name beyond ASCII. It also
 * holds the main looper's queue while the result is handled, to check that the playlist is not
 * requested too early. waitForStarted and itemText are helpers shared with StorageTest.
 */
package com.galrorex.fcdremote2;

import static com.galrorex.fcdremote2.NowPlayingTest.text;
import static com.galrorex.fcdremote2.PlaybackControlsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.net.fcd.DeviceStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 and 7: the device's playlist and its sources. */
public class PlaylistAndSourcesTest extends AppTestSupport {

	/**
	 * A source name with a non-ASCII letter; it must arrive at the device and come back unchanged.
	 */
	private static final String PIANO = "Klavierstücke";

	@Test
	public void pickingASongOfThePlaylistSelectsItOnTheDevice() throws Exception {
		CDP2RemoteMainActivity main = startConnectedMain().get();
		click(main, R.id.btnPlaylist);
		IntentForResult started = waitForStarted(main, PlaylistActivity.class);

		PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, started.intent).setup().get();
		ListView songs = playlist.findViewById(R.id.songList);
		assertEquals("Jazz Classics", playlist.getTitle().toString());
		assertEquals(3, songs.getCount());
		assertEquals("Thelonious Monk", itemText(songs, 2, R.id.textSongInfo));
		shadowOf(songs).performItemClick(2);

		// The picker's result code and intent are passed to the main screen by hand, as
		// onActivityResult would receive them.
		shadowOf(main).receiveResult(started.intent, shadowOf(playlist).getResultCode(), shadowOf(playlist).getResultIntent());
		waitFor("song 3 on the device", () -> device.song == 3 && text(main, R.id.lbSong).equals("#3 Blue Monk"));
		assertEquals("Thelonious Monk", text(main, R.id.lbArtist));
	}

	@Test
	public void pickingASourceSelectsItAndThePlaylistReloads() throws Exception {
		// startDevice returns the device, and its "Piano Lessons" playlist is moved to the PIANO
		// key.
		startDevice(null).library.put(PIANO, device.library.remove("Piano Lessons")); // a name beyond ASCII
		CDP2RemoteMainActivity main = startConnectedMain().get();
		click(main, R.id.btnSources);
		IntentForResult started = waitForStarted(main, SourcesListActivity.class);

		SourcesListActivity sources = Robolectric.buildActivity(SourcesListActivity.class, started.intent).setup().get();
		ListView list = sources.findViewById(R.id.sourcesList);
		assertEquals(2, list.getCount());
		assertEquals(PIANO, itemText(list, 1, R.id.textView1));
		shadowOf(list).performItemClick(1);

		// while nothing can be posted to the main screen, the playlist is not requested: its "Please wait" goes first
		synchronized (Looper.getMainLooper().getQueue()) {
			shadowOf(main).receiveResult(started.intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
			// The one-second pause would give a playlist request time to complete; the unchanged
			// old name shows that none completed while the queue was held.
			Thread.sleep(1000);
			assertEquals("Jazz Classics", DeviceStatus.getInstance().playlist.name);
		}
		waitFor("the new source's playlist", () -> PIANO.equals(device.source)
				&& PIANO.equals(DeviceStatus.getInstance().playlist.name)
				&& DeviceStatus.getInstance().playlist.songs.size() == 2);
		waitFor("its first song", () -> text(main, R.id.lbSong).equals("#1 Minuet in G") && text(main, R.id.lbArtist).equals("J. S. Bach"));
		// The wait dialog shown for the reload has to be closed once the new playlist is in.
		assertFalse("Please wait", ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for the main screen to start the activity for a result. */
	static IntentForResult waitForStarted(Activity activity, Class<?> started) {
		// A one-element array lets the lambda keep the intent it found, since a lambda can only
		// capture effectively final locals.
		IntentForResult[] next = new IntentForResult[1];
		waitFor(started.getSimpleName(), () -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		assertEquals(started.getName(), next[0].intent.getComponent().getClassName());
		return next[0];
	}

	static String itemText(ListView list, int position, int id) {
		// Asks the adapter for a new row view with no view to recycle, so a row's text can be read
		// even when the ListView has not laid that row out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
