/*
 * Starts StorageActivity from a launcher intent and drives five of its action bar tabs: local
 * files, the device's storage, the server download, the transfers list and the server browser. A
 * tab is switched by selecting its navigation index and waiting for the fragment with the matching
 * tag to be resumed with a view. Context menu entries are chosen by calling onContextItemSelected
 * with a menu item that carries the long-pressed row. Files are written under the external
 * Downloads folder and a device storage folder. Results are checked on disk, in the lists, in
 * dialogs and toasts, and in the requests handed to the DownloadManager. The last test checks that
 * a name containing ".." leads to no file outside its folder.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrorex.android.net.http.HttpTransferHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16 to 20: the Transfer Manager, StorageActivity started as its launcher entry starts it. */
public class StorageTest extends AppTestSupport {

	/**
	 * Navigation indexes of the tabs in the action bar; the calls to tab pair each one with the
	 * tag of its fragment.
	 */
	private static final int TAB_LOCAL = 0, TAB_FCD = 1, TAB_SERVER = 2, TAB_TRANSFERS = 3, TAB_SERVER_BROWSER = 4;

	private ActivityController<StorageActivity> controller;
	private StorageActivity storage;
	/**
	 * Folder the local tab lists and the target of downloads from the device and the server;
	 * startStorage creates it.
	 */
	private final File downloads = new File(Environment.getExternalStorageDirectory(), "Downloads");

	private StorageActivity startStorage() {
		downloads.mkdirs();
		// The intent has the same action and category as a launcher start; the title check
		// confirms which screen opened.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, StorageActivity.class.getName());
		controller = Robolectric.buildActivity(StorageActivity.class, launcher).setup();
		storage = controller.get();
		assertEquals("FCD Transfer Manager", storage.getActionBar().getTitle().toString());
		return storage;
	}

	private <T extends Fragment> T tab(int index, String tag) {
		// The fragment may not be in place right after selection, so it is used only once it can
		// be found by tag, is resumed and has a view.
		storage.getActionBar().setSelectedNavigationItem(index);
		waitFor("the tab " + tag, () -> {
			Fragment f = storage.getFragmentManager().findFragmentByTag(tag);
			return f != null && f.isResumed() && f.getView() != null;
		});
		@SuppressWarnings("unchecked")
		T fragment = (T) storage.getFragmentManager().findFragmentByTag(tag);
		return fragment;
	}

	private static ListView list(Fragment fragment) {
		return fragment.getView().findViewById(R.id.listView1);
	}

	private static String[] names(ListView list) {
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = PlaylistAndSourcesTest.itemText(list, i, R.id.textPath);
		}
		return names;
	}

	/** Long press on an item of the list and choose an entry of its context menu. */
	private static void contextMenu(Fragment fragment, int position, int entry) {
		ListView list = list(fragment);
		// The row's view, position and id describe the long-pressed item; the id is given the same
		// value as the position.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
		// RoboMenuItem carries no menu info of its own, so this subclass returns the built info as
		// a real long press would.
		fragment.onContextItemSelected(new RoboMenuItem(entry) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private static void write(File file, String text) throws Exception {
		// Parent folders are created first, so nested paths such as music/sub/b.ogg can be written
		// in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The device with its storage and the main screen connected; the folder upload is transferred to the FCD tab. */
	private Fragment transferToFcd(File fcd) throws Exception {
		startDevice(fcd);
		startConnectedMain();
		startStorage();
		// Entry 2 on the first local row starts a transfer: it puts the row in the upload
		// selection and switches to the FCD tab.
		contextMenu(tab(TAB_LOCAL, "local"), 0, 2);
		waitFor("the FCD tab", () -> storage.getActionBar().getSelectedNavigationIndex() == TAB_FCD);
		return storage.getFragmentManager().findFragmentByTag("fcd");
	}

	/** What the web stand-in serves at the address handed to the DownloadManager last. */
	private String servedForLastDownload() throws Exception {
		// Opens the download's URI with java.net.URL and reads the whole body as UTF-8 text.
		try (java.io.InputStream served = new java.net.URL(lastDownload().getUri().toString()).openStream()) {
			return new String(served.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void localStorageBrowsesShowsInfoDeletesExtractsAndTransfers() throws Exception {
		write(new File(downloads, "music/a.ogg"), "0123456789");
		write(new File(downloads, "music/sub/b.ogg"), "01234");
		write(new File(downloads, "notes.txt"), "notes");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads, "archive.zip")))) {
			zip.putNextEntry(new ZipEntry("unpacked/readme.txt"));
			zip.write("from the zip".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		startStorage();
		Fragment local = tab(TAB_LOCAL, "local");
		ListView files = list(local);
		// Folders are listed before files, and each group is in name order: music, then
		// archive.zip and notes.txt.
		assertArrayEquals(new String[]{"music", "archive.zip", "notes.txt"}, names(files));

		// Opening a folder puts ".." at row 0, and clicking it goes back up.
		shadowOf(files).performItemClick(0);
		assertArrayEquals(new String[]{"..", "sub", "a.ogg"}, names(files));
		shadowOf(files).performItemClick(0);
		assertArrayEquals(new String[]{"music", "archive.zip", "notes.txt"}, names(files));

		contextMenu(local, 0, 1); // info
		waitFor("the info", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		// Info on music counts a.ogg and sub/b.ogg, 10 + 5 = 15 bytes, and two folders, music
		// itself and sub.
		assertEquals("Files: 2\nFolders: 2\nSize: 15 bytes", shadowOf(info).getMessage().toString());

		contextMenu(local, 2, 3); // delete notes.txt
		// The file is gone as soon as the call returns, and the list has already dropped its row.
		assertFalse(new File(downloads, "notes.txt").exists());
		assertArrayEquals(new String[]{"music", "archive.zip"}, names(files));

		contextMenu(local, 1, 9); // extract here
		// The archive is extracted in the background; the list grows to three rows once the
		// unpacked folder appears.
		waitFor("the archive extracted", () -> names(files).length == 3);
		assertEquals("from the zip", new String(Files.readAllBytes(new File(downloads, "unpacked/readme.txt").toPath()), StandardCharsets.UTF_8));

		// Random bytes do not compress, so the 8192-byte entry cannot fit in the first 2000 bytes
		// and extraction has to fail partway through.
		File broken = new File(downloads, "broken.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken))) {
			zip.putNextEntry(new ZipEntry("broken/data.bin"));
			byte[] data = new byte[8192];
			new java.util.Random(1).nextBytes(data);
			zip.write(data);
		}
		Files.write(broken.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(broken.toPath()), 2000)); // cut short
		storage = controller.recreate().get(); // as on a rotation
		local = tab(TAB_LOCAL, "local");
		// After recreation the manager must hold a single local fragment, not a restored one and a
		// newly added one.
		assertEquals(1, storage.getFragmentManager().getFragments().stream().filter(f -> "local".equals(f.getTag())).count());
		ListView listed = list(local);
		assertArrayEquals(new String[]{"music", "unpacked", "archive.zip", "broken.zip"}, names(listed));
		contextMenu(local, 3, 9); // extract here
		// The failure is reported by a toast that names the archive.
		waitFor("the failure", () -> "Extracting broken.zip failed".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertEquals("broken", names(listed)[0]); // what it got to

		contextMenu(local, 1, 2); // transfer music
		assertEquals(1, HttpTransferHelper.getInstance().getLocalSelectionCount());
		// The selection size is the music folder's 15 bytes, the same total the info dialog
		// showed.
		assertEquals(15, HttpTransferHelper.getInstance().getLocalSelectionSize());
		waitFor("the FCD tab", () -> storage.getActionBar().getSelectedNavigationIndex() == TAB_FCD);
	}

	@Test
	public void fcdStorageDownloadsAndUploadsAndTheTransfersTabListsTheTransfers() throws Exception {
		File fcd = tmp.newFolder("fcd");
		write(new File(fcd, "lib/Jazz/take5.ogg"), "take five");
		write(new File(fcd, "lib/readme.txt"), "readme");
		new File(fcd, "usb").mkdir();
		write(new File(downloads, "upload/one.ogg"), "one");
		write(new File(downloads, "upload/two.ogg"), "two!");
		Fragment remote = transferToFcd(fcd);
		ListView files = list(remote);
		// The spinner offers both media folders, lib and usb, and the list shows one of them, the
		// medium holding Jazz and readme.txt.
		waitFor("the media's files", () -> files.getCount() == 2);
		android.widget.Spinner media = remote.getView().findViewById(R.id.spinner1);
		assertEquals(2, media.getCount());
		assertArrayEquals(new String[]{"Jazz", "readme.txt"}, names(files));
		// The second line of a row is built from the file's mode on the device, so the folder
		// shows drwxr-xr-x.
		assertEquals("drwxr-xr-x", PlaylistAndSourcesTest.itemText(files, 0, R.id.textView2));

		shadowOf(files).performItemClick(0);
		waitFor("the folder Jazz", () -> NowPlayingTest.text(storage, R.id.textView1).equals("/Jazz"));
		assertArrayEquals(new String[]{"take5.ogg"}, names(files));
		// Clicking a file downloads it to the same relative path under Downloads, here
		// Jazz/take5.ogg with its 9 bytes.
		shadowOf(files).performItemClick(0);
		File downloaded = new File(downloads, "Jazz/take5.ogg");
		waitFor("the download", () -> downloaded.length() == 9);
		assertEquals("take five", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

		android.widget.Button paste = remote.getView().findViewById(R.id.btnPaste);
		assertTrue(paste.isEnabled());
		// The selection made before the switch is the upload folder, counted as one item of 3 + 4
		// = 7 bytes.
		assertEquals("Paste 1 item (7 bytes)", paste.getText().toString());
		paste.performClick();
		android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, progress.getMax()); // the folder ahead of its two files
		// The upload lands in the folder now shown, /Jazz, and the progress dialog closes when the
		// upload ends.
		waitFor("the upload", () -> new File(fcd, "lib/Jazz/upload/two.ogg").length() == 4 && !progress.isShowing());
		assertEquals(3, progress.getProgress());
		assertEquals("one", new String(Files.readAllBytes(new File(fcd, "lib/Jazz/upload/one.ogg").toPath()), StandardCharsets.UTF_8));
		// A finished upload empties the selection, so Paste is disabled again.
		assertFalse(paste.isEnabled());
		assertFalse(HttpTransferHelper.getInstance().hasLocalSelection());

		Fragment transfers = tab(TAB_TRANSFERS, "transfers");
		ListView made = list(transfers);
		// The one transfer listed is the download; its second line gives the bytes done over the
		// total.
		assertEquals(1, made.getCount());
		assertEquals("take5.ogg", PlaylistAndSourcesTest.itemText(made, 0, R.id.textPath));
		assertEquals("GET: 9/9", PlaylistAndSourcesTest.itemText(made, 0, R.id.textView2));
	}

	@Test
	public void anUploadGoesOnPastAnItemTheDeviceCannotTake() throws Exception {
		File fcd = tmp.newFolder("fcd");
		// A plain file already occupies lib/upload, the path that the uploaded folder needs.
		write(new File(fcd, "lib/upload"), "a file where the folder goes");
		write(new File(downloads, "upload/one.ogg"), "one");
		Fragment remote = transferToFcd(fcd);
		waitFor("the media's files", () -> list(remote).getCount() == 1);
		remote.getView().findViewById(R.id.btnPaste).performClick();
		android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
		// The two items are the folder and its single file.
		assertEquals(2, progress.getMax());
		waitFor("the end of the upload", () -> !progress.isShowing());
		assertEquals(1, progress.getProgress()); // the folder; its file had nowhere to go
	}

	@Test
	public void serverTabHandsTestDataToTheDownloadManager() throws Exception {
		// startWeb returns the web root; a folder named after a host serves that host's files,
		// here the TestData.zip archive.
		write(new File(startWeb(), "sk.downloads.example/TestData.zip"), "test data");
		startStorage();
		Fragment server = tab(TAB_SERVER, "server");
		server.getView().findViewById(R.id.btnDownload).performClick();

		// The request carries the server URL and a destination in Downloads, and a toast names the
		// file.
		assertEquals("http://sk.downloads.example/TestData.zip", lastDownload().getUri().toString());
		assertEquals("test data", servedForLastDownload());
		assertEquals(new File(downloads, "TestData.zip").getAbsolutePath(), lastDownload().getDestination().getPath());
		assertEquals("Downloading TestData.zip", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverBrowserListsTheServerAndDownloadsAFile() throws Exception {
		File site = new File(startWeb(), "dl.downloads.example");
		write(new File(site, "Lessons/lesson #1.ogg"), "lesson one");
		write(new File(site, "catalog.pdf"), "catalog");
		startStorage();
		Fragment browser = tab(TAB_SERVER_BROWSER, "serverbrowser");
		ListView files = browser.getView().findViewById(R.id.fileList);

		waitFor("the server's listing", () -> files.getCount() == 2);
		assertArrayEquals(new String[]{"Lessons", "catalog.pdf"}, names(files));
		shadowOf(files).performItemClick(0);
		waitFor("the folder", () -> NowPlayingTest.text(storage, R.id.textPath).equals("/Lessons"));
		assertArrayEquals(new String[]{"lesson #1.ogg"}, names(files));
		// The second line of a row is the file's size followed by its folder path.
		assertEquals("10 bytes /Lessons", PlaylistAndSourcesTest.itemText(files, 0, R.id.textView2));

		shadowOf(files).performItemClick(0);
		// Files are fetched through the p query parameter, with the space and the #
		// percent-encoded as %20 and %23. The file is saved under the Lib folder of external
		// storage with its server path kept.
		assertEquals("http://dl.downloads.example/?p=/Lessons/lesson%20%231.ogg", lastDownload().getUri().toString());
		assertEquals("lesson one", servedForLastDownload());
		File target = new File(Environment.getExternalStorageDirectory(), "Galrorex/Lib/Lessons/lesson #1.ogg");
		assertEquals(target.getPath(), lastDownload().getDestination().getPath());
	}

	@Test
	public void nothingIsWrittenOutsideItsFolder() throws Exception {
		downloads.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads, "evil.zip")))) {
			zip.putNextEntry(new ZipEntry("../escaped.txt"));
			zip.write(1);
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("kept.txt"));
			zip.write(2);
			zip.closeEntry();
		}
		write(new File(startWeb(), "dl.downloads.example/a.ogg"), "a");
		startStorage();
		Fragment local = tab(TAB_LOCAL, "local");
		contextMenu(local, 0, 9);
		waitFor("the archive extracted", () -> new File(downloads, "kept.txt").exists());
		assertFalse(new File(downloads.getParentFile(), "escaped.txt").exists());

		ServerBrowserFragment browser = tab(TAB_SERVER_BROWSER, "serverbrowser");
		waitFor("the server's listing", () -> ((ListView) browser.getView().findViewById(R.id.fileList)).getCount() == 1);
		// A reply whose only item has ".." segments in its name is fed in directly; clicking that
		// item must queue no DownloadManager request.
		browser.processReply("{\"reply\":{},\"path\":\"/\",\"items\":[{\"name\":\"../../escaped.ogg\",\"type\":\"file\",\"size\":1}]}");
		shadowOf((ListView) browser.getView().findViewById(R.id.fileList)).performItemClick(0);
		assertEquals(0, shadowOf((android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount());
	}
}
