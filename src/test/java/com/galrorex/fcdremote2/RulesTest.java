/*
 * Exercises the model rules with no screen involved. It covers DeviceStatus song numbering and its
 * source and play-state parsing, the Library's order of sources, and the mode and space strings of
 * FileInfo and MediaInfo. It also checks the upload plan that HttpTransferHelper builds from a
 * local selection. Each test fills the DeviceStatus singleton or builds its own objects, then
 * asserts the derived fields.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.PLAYBACK_STATE;
import com.galrorex.android.net.http.FcdHttpStorageManager.FileInfo;
import com.galrorex.android.net.http.FcdHttpStorageManager.MediaInfo;
import com.galrorex.android.net.http.HttpBulkTransfer;
import com.galrorex.android.net.http.HttpFileTransfer;
import com.galrorex.android.net.http.HttpTransferHelper;
import com.galrorex.fcd.Library;
import com.galrorex.fcd.Playlist;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on: song numbers, sources, play states, the library, storage modes and uploads. */
public class RulesTest extends AppTestSupport {

	@Test
	public void songNumbersAreOneBasedAndOutOfRangeWaitsForItsPlaylist() {
		DeviceStatus status = DeviceStatus.getInstance();
		status.playlist.addSong("a.ogg", "ogg", "A", "Artist A", null, null, 0, 0);
		status.playlist.addSong("b.ogg", "ogg", "B", "Artist B", null, null, 0, 0);

		// Song numbers start at 1, so number 2 selects the second song added, B by Artist B.
		status.setCurrentSong(2);
		assertEquals("B", status.currentSongTitle);
		assertEquals("Artist B", status.currentSongArtist);
		// Number 3 lies past the two songs. The number is kept, but the artist stays at the last
		// one set, until a third song exists and the same number is set again.
		status.setCurrentSong(3);
		assertEquals(3, status.currentSongNum);
		assertEquals("Artist B", status.currentSongArtist);
		status.playlist.addSong("c.ogg", "ogg", "C", "Artist C", null, null, 0, 0);
		status.setCurrentSong(status.currentSongNum);
		assertEquals("Artist C", status.currentSongArtist);
	}

	@Test
	public void sourceAndPlaybackStatusRules() {
		DeviceStatus status = DeviceStatus.getInstance();
		status.updateSource("Radio");
		assertTrue(status.isRadioActive());
		// Text after a colon is dropped from the source name, and only the bare "Radio" source
		// counts as the radio being active.
		status.updateSource("Radio:Jazz FM");
		assertEquals("Radio", status.currentSource);
		assertFalse(status.isRadioActive());
		status.updateSource("CD:3");
		assertEquals("CD", status.currentSource);

		// The play state is matched regardless of case, and an unknown state such as "recording"
		// falls back to stopped.
		status.setPlaybackStatus("PLAYING");
		assertEquals(PLAYBACK_STATE.PLAYBACK_PLAYING, status.playbackStatus);
		status.setPlaybackStatus("recording");
		assertEquals(PLAYBACK_STATE.PLAYBACK_STOPPED, status.playbackStatus);
	}

	@Test
	public void sourcesAreSortedBySpecThenName() {
		Library library = new Library();
		library.addPlaylist("Zebra", null, null, null, 1, false, false);
		library.addPlaylist("Disc", null, "CD", null, 2, false, false);
		library.addPlaylist("Alpha", null, null, null, 3, false, false);
		List<String> names = new ArrayList<>();
		for (Playlist p : library.getPlaylists()) {
			names.add(p.name);
		}
		// Alpha and Zebra, which have no spec, come before Disc, which has the spec CD; within the
		// first group the names are in alphabetical order.
		assertEquals(List.of("Alpha", "Zebra", "Disc"), names);
	}

	@Test
	public void storageModesAndSpace() {
		// The modes are octal Unix modes: 040755 is a directory with rwxr-xr-x, and 0100640 is a
		// regular file with rw-r-----.
		FileInfo dir = new FileInfo("Jazz", 040755, 0);
		FileInfo file = new FileInfo("take5.ogg", 0100640, 9);
		assertTrue(dir.isDir());
		assertEquals("drwxr-xr-x", dir.getAttribString());
		assertFalse(file.isDir());
		assertEquals("-rw-r-----", file.getAttribString());
		// A total of zero reads as "No media". A 2 MiB total with 1536 bytes free reads as "Free
		// 1.5 K of 2.0 M", in units of 1024.
		assertEquals("No media", new MediaInfo("usb", 040755, 0, 0, "").getSpaceString());
		assertEquals("Free 1.5 K of 2.0 M", new MediaInfo("lib", 040755, 2L * 1024 * 1024, 1536, "").getSpaceString());
	}

	@Test
	public void anUploadSendsEachFolderAheadOfItsContents() throws Exception {
		File folder = tmp.newFolder("My Songs");
		Files.write(new File(folder, "b side.ogg").toPath(), new byte[2048]);
		new File(folder, "live").mkdir();
		Files.write(new File(folder, "live/a.ogg").toPath(), new byte[1024]);
		HttpTransferHelper helper = HttpTransferHelper.getInstance();
		helper.addToLocalSelection(folder);
		// Adding the same folder a second time leaves one entry in the selection.
		helper.addToLocalSelection(folder);

		HttpBulkTransfer bulk = helper.prepareUpload(DEVICE_HOST, "lib", "/");
		assertEquals(1, helper.getLocalSelectionCount());
		// The total counts only the files' bytes, 2048 + 1024 = 3072, and this is shown as "3.0
		// KB".
		assertEquals(3072, bulk.getTotalBytes());
		assertEquals("3.0 KB", HttpTransferHelper.getSizeString(bulk.getTotalBytes()));
		// Each folder comes before its contents, and the subfolder comes before its own file.
		// Spaces are percent-encoded as %20 under /media/ followed by the medium.
		String[] expected = {"http://127.0.0.1/media/lib/My%20Songs", "http://127.0.0.1/media/lib/My%20Songs/b%20side.ogg",
				"http://127.0.0.1/media/lib/My%20Songs/live", "http://127.0.0.1/media/lib/My%20Songs/live/a.ogg"};
		assertEquals(expected.length, bulk.getItemCount());
		for (String url : expected) {
			HttpFileTransfer next = bulk.getNextFileTransfer();
			assertEquals(url, next.dst);
			// Each transfer is marked finished through reflection before the next one is asked
			// for.
			ReflectionHelpers.setField(next, "finished", true);
		}
		// A target folder other than "/" is placed between the medium and the uploaded folder's
		// name.
		assertEquals("http://127.0.0.1/media/lib/Jazz/My%20Songs", helper.prepareUpload(DEVICE_HOST, "lib", "/Jazz").getNextFileTransfer().dst);
	}
}
