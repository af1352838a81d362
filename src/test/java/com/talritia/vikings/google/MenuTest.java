/*
 * Drives the main menu with real taps through the Play helper and checks the dialogs it opens, the
 * record it saves, the music it plays, and what survives pause, resume and a full restart. Most
 * tests start fresh through startInMenu with a short logo. The @After hook marks the canvas
 * finished once each test ends.
 */
package com.talritia.vikings.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The main menu as a player uses it, its saved settings and the app's pause and resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class MenuTest {
	Play app = new Play();

	@After
	public void stop() {
		app.stop();
	}

	MenuTouch menu() {
		return MainMIDlet.canvas.menu;
	}

	@Test
	public void playWithoutSaveAsksDifficultyThenStartsLevelOne() throws Exception {
		app.startInMenu();
		app.tap(menu().play);
		TouchDialog dialog = Play.dialog(menu());
		assertNotNull(Play.find(dialog, MainCanvas.lang_get(6)));
		// find with null text returns the first button that has no label, the dialog's close
		// button; closing keeps the menu state.
		app.tap(Play.find(dialog, null));
		assertNull(Play.dialog(menu()));
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.current_state);

		app.tap(menu().play);
		// The option labelled with text 14 stores difficulty 2 both in memory and in the saved
		// record, and the canvas's game becomes the shared Game.game.
		app.tap(Play.find(Play.dialog(menu()), MainCanvas.lang_get(14)));
		assertEquals(MainCanvas.STATE_INGAME, MainCanvas.current_state);
		assertEquals(2, MainCanvas.recordset[7]);
		assertEquals(2, Play.saved()[7]);
		assertEquals(1, MainCanvas.current_level);
		assertEquals(MainMIDlet.canvas.game, Game.game);
	}

	@Test
	public void playWithSaveOpensLevelSelection() {
		app.startInMenu();
		// A nonzero saved level at index 5 is what sends play to the level selection instead of
		// the difficulty dialog.
		MainCanvas.recordset[5] = 2;
		app.tap(menu().play);
		assertEquals(MainCanvas.STATE_SELECT_GAME, MainCanvas.current_state);
	}

	@Test
	public void helpScrollsAndCloses() {
		app.startInMenu();
		app.tap(menu().help);
		TouchDialog dialog = Play.dialog(menu());
		assertNotNull(Play.find(dialog, MainCanvas.lang_get(21)));
		TouchTextView text = null;
		for (TouchView v : dialog.child) {
			if (v instanceof TouchTextView && ((TouchTextView) v).text.startsWith(MainCanvas.lang_get(79))) text = (TouchTextView) v;
		}
		// Drags one finger from y 800 up to 400 in 40-pixel steps, playing two frames per step so
		// the game thread sees each move; after the lift, a negative offset shows the text
		// scrolled.
		app.finger(0, 960, 800);
		for (int y = 760; y >= 400; y -= 40) {
			app.finger(0, 960, y);
			app.frames(2 * Play.FRAME_MS);
		}
		app.lift(0);
		app.frames(3 * Play.FRAME_MS);
		assertTrue(text.offsetY < 0);
		app.tap(Play.find(dialog, null));
		assertNull(Play.dialog(menu()));
		// Closing the dialog must hand focus back to the menu, with the play button focused.
		assertTrue(menu().hasFocus() && menu().play.hasFocus());
	}

	@Test
	public void aDialogTakesItsSizeAndButtonsAndTextWrapsFullLines() {
		app.startInMenu();
		TouchDialog d = TouchDialog.Builder.create(menu()).setWidth(1000).setHeight(600)
				.setMsg("text", MainCanvas.FONT_TYPE_SMALL)
				.setPositiveButton("yes", MainCanvas.FONT_TYPE_SMALL, null)
				.setNegativeButton("no", MainCanvas.FONT_TYPE_SMALL, null).build();
		assertEquals(1000, d.getWidth());
		assertEquals(600, d.getHeight());
		TouchView yes = (TouchView) Play.field(d, "positive"), no = (TouchView) Play.field(d, "negative");
		// With width 1000 the centre is at 500: the positive button ends 100 left of it, at 400,
		// and the negative one starts 100 right of it, at 600.
		assertEquals(500 - 100, yes.getX() + yes.getWidth());
		assertEquals(500 + 100, no.getX());

		// each line holds as many words as fit, also after a word carried over from the line before
		FontGL font = MainCanvas.FONT_TYPE_SMALL;
		// The width of "abcd abcd ab" holds two words and part of a third, so the third abcd
		// cannot stay on the first line; sixteen one-letter words follow it.
		String text = "abcd abcd abcd" + " a".repeat(16);
		int width = font.stringWidth("abcd abcd ab");
		java.util.List<String> lines = com.talritia.vikings.google.util.TextUtils.sliceString(text, width, font);
		// Joining the lines must give back the text exactly, so slicing neither drops nor adds
		// characters.
		assertEquals(text, String.join("", lines));
		for (int i = 0; i + 1 < lines.size(); i++) {
			String next = lines.get(i + 1);
			// Appending the next line's text up to and including its first space must reach the
			// width, so no line could have taken one more word.
			assertTrue(font.stringWidth(lines.get(i) + next.substring(0, next.indexOf(' ') + 1)) >= width);
		}
	}

	@Test
	public void exitShowsAdThenAsksAndYesSavesAndEnds() throws Exception {
		app.startInMenu();
		app.tap(menu().exit);
		// Tapping exit logs under the InterstitialAd tag and opens a confirmation holding texts 17
		// and 61; text 51 dismisses it without ending the canvas.
		assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
		TouchDialog dialog = Play.dialog(menu());
		assertNotNull(Play.find(dialog, MainCanvas.lang_get(17)));
		assertNotNull(Play.find(dialog, MainCanvas.lang_get(61)));
		app.tap(Play.find(dialog, MainCanvas.lang_get(51)));
		assertNull(Play.dialog(menu()));
		assertFalse(MainMIDlet.canvas.finished);

		// Gives the shadow MediaPlayer a known 60-second length so the menu music can load; its
		// player is then read from the private soundsBank map, keyed by the resource id as a
		// string.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app.tap(menu().sound);
		Object music = Play.field(((java.util.Map<?, ?>) Play.field(MainMIDlet.canvas, "soundsBank")).get("" + R.raw.menu), "player");
		// Set just before the final exit, so the saved record can show that it was written while
		// exiting.
		MainCanvas.recordset[14] = 1;
		SecurityManager host = System.getSecurityManager();
		// checkExit throws so that a System.exit reached while ending the app cannot stop the test
		// JVM; the empty checkPermission allows everything else, and the finally puts the previous
		// manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("the host keeps running");
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			app.tap(menu().exit);
			app.tap(Play.find(Play.dialog(menu()), MainCanvas.lang_get(50)));
		} finally {
			System.setSecurityManager(host);
		}
		assertTrue(MainMIDlet.canvas.finished);
		assertEquals(1, Play.saved()[14]);
		// Ending the app must release the menu music's player, leaving it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((android.media.MediaPlayer) music).getState());
	}

	@Test
	public void soundTogglesSavesAndPlaysMenuMusic() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app.startInMenu();
		// The overlay is on while index 13 is 0 and the music is off; each tap flips it, saves
		// index 13 and starts or stops the menu music.
		assertTrue(menu().sound.getOverlay());
		app.tap(menu().sound);
		assertEquals(1, Play.saved()[13]);
		assertFalse(menu().sound.getOverlay());
		assertTrue(MainCanvas.snd_is_playing(R.raw.menu));
		app.tap(menu().sound);
		assertEquals(0, Play.saved()[13]);
		assertTrue(menu().sound.getOverlay());
		assertFalse(MainCanvas.snd_is_playing(R.raw.menu));
	}

	@Test
	public void deleteAsksAndYesClearsProgress() throws Exception {
		// Sets the short logo by hand rather than calling startInMenu, so the saved level and
		// score are in place before toMenu and delete is visible.
		MainCanvas.DELAY_DEFAULT = 300;
		app.start();
		MainCanvas.recordset[5] = 4;
		MainCanvas.recordset[11] = 900;
		app.toMenu();
		assertTrue(menu().delete.isVisible());
		app.tap(menu().delete);
		assertNotNull(Play.find(Play.dialog(menu()), MainCanvas.lang_get(63)));
		app.tap(Play.find(Play.dialog(menu()), MainCanvas.lang_get(51)));
		assertEquals(4, MainCanvas.recordset[5]);
		app.tap(menu().delete);
		app.tap(Play.find(Play.dialog(menu()), MainCanvas.lang_get(50)));
		int[] saved = Play.saved();
		assertEquals(0, saved[5]);
		assertEquals(0, saved[11]);
		// Deleting also writes 3 at index 0 of the saved record.
		assertEquals(3, saved[0]);
	}

	@Test
	public void moreGamesOpensTheStoreLink() {
		app.startInMenu();
		app.frames(5 * Play.FRAME_MS);
		TouchButton more = menu().gmg;
		// The button's image must be in the sprite batch, that is drawn, before the tap is checked
		// to start a view intent.
		assertTrue(GLRenderer.batch.sprites.contains(more.img));
		app.tap(more);
		Intent intent = shadowOf(app.midlet).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.example.promo", intent.getDataString());
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		app.startInMenu();
		app.tap(menu().sound);
		assertFalse(MainCanvas.snd_is_playing(R.raw.menu));
		app.tap(menu().play);
		app.tap(Play.find(Play.dialog(menu()), MainCanvas.lang_get(12)));
		app.controller.pause().stop().destroy();
		app.startInMenu();
		// start zeroes recordset, so the values checked after the restart must have been read back
		// from the saved record.
		assertEquals(1, MainCanvas.recordset[13]);
		assertEquals(0, MainCanvas.recordset[7]);
		assertFalse(menu().sound.getOverlay());
	}

	@Test
	public void pauseStopsTheCanvasAndResumeRestartsMenuMusic() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app.startInMenu();
		app.tap(menu().sound);
		app.controller.pause();
		// Pausing the activity sets the canvas's paused flag and stops the music; resuming clears
		// the flag within a few frames and restarts the music that was on.
		assertTrue(MainMIDlet.canvas.paused);
		assertFalse(MainCanvas.snd_is_playing(R.raw.menu));
		app.controller.resume();
		app.frames(3 * Play.FRAME_MS);
		assertFalse(MainMIDlet.canvas.paused);
		assertTrue(MainCanvas.snd_is_playing(R.raw.menu));
	}
}
