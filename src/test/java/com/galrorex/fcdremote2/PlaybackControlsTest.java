/*
 * Presses each control of the connected main screen in turn and waits for its effect on both
 * sides: the test device's fields and the screen's icons, song labels or DeviceStatus fields.
 * Transport buttons are checked through their icons and labels. The buttons in the options panel
 * are checked through the device's fields, and the two sliders through the levels they produce.
 * The click and slide helpers are reused by the other tests.
 */
package com.galrorex.fcdremote2;

import static com.galrorex.fcdremote2.NowPlayingTest.icon;
import static com.galrorex.fcdremote2.NowPlayingTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;

/** Job 5: each control of the main screen sends its command and the device's status comes back. */
public class PlaybackControlsTest extends AppTestSupport {

	@Test
	public void eachControlReachesTheDevice() throws Exception {
		CDP2RemoteMainActivity main = startConnectedMain().get();

		click(main, R.id.btnPlay);
		waitFor("playing", () -> icon(main, R.id.btnPlay) == R.drawable.icon_play_1);
		click(main, R.id.btnPause);
		waitFor("paused", () -> icon(main, R.id.btnPause) == R.drawable.icon_pause_1);
		click(main, R.id.btnStop);
		waitFor("stopped", () -> icon(main, R.id.btnStop) == R.drawable.icon_stop_1);
		click(main, R.id.btnNext);
		waitFor("the next song", () -> text(main, R.id.lbSong).equals("#2 So What"));
		click(main, R.id.btnPrev);
		waitFor("the previous song", () -> text(main, R.id.lbSong).equals("#1 Take Five"));
		click(main, R.id.btnRepeat);
		waitFor("repeat", () -> icon(main, R.id.btnRepeat) == R.drawable.icon_repeat_1);
		click(main, R.id.btnShuffle);
		waitFor("shuffle", () -> icon(main, R.id.btnShuffle) == R.drawable.icon_shuffle_1);

		// The expression, lock, radio and eject buttons sit in the options panel, which has to be
		// opened first; after Eject the panel is hidden again.
		click(main, R.id.btnOptions);
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameOptions).getVisibility());
		click(main, R.id.btnPlayDeep);
		waitFor("deep expression", () -> device.expression == 2 && main.device.playbackExpression == 2);
		click(main, R.id.btnPlaySoft);
		waitFor("soft expression", () -> device.expression == 0 && main.device.playbackExpression == 0);
		click(main, R.id.btnLock);
		waitFor("lock", () -> device.muted);
		click(main, R.id.btnRadio);
		waitFor("the radio", () -> "Radio".equals(device.source) && main.device.isRadioActive());
		click(main, R.id.btnEject);
		waitFor("eject", () -> "ejected".equals(device.sourceStat));
		assertEquals(View.GONE, main.findViewById(R.id.frameOptions).getVisibility());

		// The slider mapping is inverted: 50 on the volume slider gives level (100 - 50) * 30 /
		// 100 = 15, and 100 on the accompaniment slider gives level 0.
		slide(main, R.id.sliderVolume, 50);
		waitFor("the volume", () -> device.volMaster == 15 && main.device.volumeMaster == 15);
		slide(main, R.id.sliderAccompaniment, 100);
		waitFor("the accompaniment", () -> device.volAccomp == 0 && main.device.volumeAccompaniment == 0);
	}

	static void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The user drags a slider. */
	static void slide(android.app.Activity activity, int id, int progress) {
		SeekBar seekBar = activity.findViewById(id);
		// setProgress reports fromUser as false, so the registered listener is also called
		// directly with true, as a drag by the user would call it.
		seekBar.setProgress(progress);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
	}
}
