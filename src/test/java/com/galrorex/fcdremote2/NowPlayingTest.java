/*
 * Starts the device with a chosen play state, repeat, shuffle, expression, volume and song, then
 * connects the main screen. It checks that the labels, button icons, expression button colours and
 * slider positions follow that status, including a song change made on the device and an artist
 * that changes after its song number. The text and icon helpers are shared with the other screen
 * tests.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;

import org.junit.Test;

/** Job 4: the connected main screen follows the device's status. */
public class NowPlayingTest extends AppTestSupport {

	@Test
	public void theMainScreenFollowsTheDeviceStatus() throws Exception {
		startDevice(null);
		device.playStat = "playing";
		device.repeat = 2;
		device.shuffle = 1;
		device.expression = 2;
		device.volMaster = 6;
		device.song = 2;
		CDP2RemoteMainActivity main = startConnectedMain().get();
		waitFor("song 2", () -> text(main, R.id.lbSong).equals("#2 So What") && text(main, R.id.lbArtist).equals("Miles Davis"));
		// The song changes on the device side only; the labels have to follow with no action on
		// the screen.
		device.selectSong(3);

		waitFor("song 3", () -> text(main, R.id.lbSong).equals("#3 Blue Monk"));
		assertEquals("Thelonious Monk", text(main, R.id.lbArtist));
		// a playlist that arrives after its song's number: the labels follow it
		DeviceStatus.getInstance().currentSongArtist = "The Thelonious Monk Quartet";
		// The event is delivered straight to the screen with a null payload, so the screen has to
		// read the new artist back from the DeviceStatus singleton.
		main.onNetServiceEvent(NetServiceManager.getInstance(), FcdSessionThread.MSG_ALBUM_READY, null);
		assertEquals("The Thelonious Monk Quartet", text(main, R.id.lbArtist));
		waitFor("the song's time", () -> text(main, R.id.lbTime).equals("0:01"));
		assertEquals(R.drawable.icon_play_1, icon(main, R.id.btnPlay));
		assertEquals(R.drawable.icon_stop, icon(main, R.id.btnStop));
		assertEquals(R.drawable.icon_repeat_2, icon(main, R.id.btnRepeat));
		assertEquals(R.drawable.icon_shuffle_1, icon(main, R.id.btnShuffle));
		assertEquals(main.getColor(R.color.text_active_color), ((Button) main.findViewById(R.id.btnPlayDeep)).getCurrentTextColor());
		assertEquals(main.getColor(R.color.text_color), ((Button) main.findViewById(R.id.btnPlaySoft)).getCurrentTextColor());
		// The sliders run inverted against the device level over 0 to 30. Master volume 6 gives
		// (30 - 6) * 100 / 30 = 80, and an accompaniment level of 20 gives 1000 / 30 = 33 by
		// integer division.
		assertEquals((30 - 6) * 100 / 30, ((SeekBar) main.findViewById(R.id.sliderVolume)).getProgress());
		assertEquals((30 - 20) * 100 / 30, ((SeekBar) main.findViewById(R.id.sliderAccompaniment)).getProgress());
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int icon(android.app.Activity activity, int id) {
		// Robolectric's shadow reports which resource the drawable was created from, so each icon
		// state is told apart by its drawable resource id.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
