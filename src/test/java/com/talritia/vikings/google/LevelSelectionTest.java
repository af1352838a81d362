/*
 * Opens the level-selection screen with a chosen saved level, furthest level and won flag, taps
 * its buttons and checks the resulting state and saved record. Which of continue, boss and
 * survival show depends on those three values. New game asks for confirmation only when a saved
 * level exists, then asks for a difficulty before starting level one.
 */
package com.talritia.vikings.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The level-selection screen, reached from the main menu's play button with a saved or won game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class LevelSelectionTest {
	Play app = new Play();

	@After
	public void stop() {
		app.stop();
	}

	/** Starts with the given saved level, furthest level and won flag, and opens the screen. */
	MenuLevelSelection open(int level, int furthest, int won) {
		MenuLevelSelection select = app.levelSelection(level, furthest, won);
		// Written after the screen has opened, so the continue test can see this score carried
		// into the game as 1200.
		MainCanvas.recordset[11] = 1200;
		assertEquals(MainCanvas.STATE_SELECT_GAME, MainCanvas.current_state);
		return select;
	}

	@Test
	public void newGameWithoutSaveResetsThenDifficultyStartsLevelOne() throws Exception {
		MenuLevelSelection select = open(0, 10, 1);
		assertFalse(select.continueGame.isVisible());
		app.tap(select.newgame);
		// With nothing saved there is no confirmation: the saved score at index 11 is reset as
		// soon as new game is tapped.
		assertEquals(0, Play.saved()[11]);
		app.tap(Play.find(Play.dialog(select), MainCanvas.lang_get(13)));
		assertEquals(MainCanvas.STATE_INGAME, MainCanvas.current_state);
		assertEquals(1, MainCanvas.current_level);
		// Index 7 of the saved record holds the chosen difficulty, here 1.
		assertEquals(1, Play.saved()[7]);
	}

	@Test
	public void newGameWithSaveAsksFirstAndCloseReturnsToMenu() throws Exception {
		MenuLevelSelection select = open(3, 3, 0);
		app.tap(select.newgame);
		assertNotNull(Play.find(Play.dialog(select), MainCanvas.lang_get(63)));
		// Dismissing the confirmation must leave the saved level at 3.
		app.tap(Play.find(Play.dialog(select), MainCanvas.lang_get(51)));
		assertNull(Play.dialog(select));
		assertEquals(3, MainCanvas.recordset[5]);
		app.tap(select.newgame);
		app.tap(Play.find(Play.dialog(select), MainCanvas.lang_get(50)));
		assertEquals(0, Play.saved()[5]);
		TouchDialog difficulty = Play.dialog(select);
		assertNotNull(Play.find(difficulty, MainCanvas.lang_get(6)));
		// A null text finds the dialog's unlabelled button, its close button; closing the
		// difficulty choice leads to the main menu, not back to this screen.
		app.tap(Play.find(difficulty, null));
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.current_state);
	}

	@Test
	public void continueStartsTheSavedLevelWithTheSavedScore() {
		MenuLevelSelection select = open(4, 4, 0);
		app.tap(select.continueGame);
		assertEquals(MainCanvas.STATE_INGAME, MainCanvas.current_state);
		assertEquals(4, MainCanvas.current_level);
		assertEquals(1200, MainCanvas.game_score);
	}

	@Test
	public void bossModeShowsPastLevelThreeAndStartsAtTheFirstBoss() {
		MenuLevelSelection select = open(4, 4, 0);
		// Furthest level 4 is past level 3, so boss shows; survival stays hidden while the won
		// flag is 0.
		assertTrue(select.boss.isVisible());
		assertFalse(select.survival.isVisible());
		app.tap(select.boss);
		// Index 8 of the record keeps the chosen mode and matches Game.game.mode.
		assertEquals(2, MainCanvas.recordset[8]);
		assertEquals(2, Game.game.mode);
		assertEquals(3, MainCanvas.current_level);
	}

	@Test
	public void survivalShowsOnceWonAndStartsOnMapZero() {
		MenuLevelSelection select = open(0, 10, 1);
		app.tap(select.survival);
		assertEquals(1, MainCanvas.recordset[8]);
		assertEquals(1, Game.game.mode);
		assertEquals(0, MainCanvas.current_level);
	}

	@Test
	public void backReturnsToTheMainMenu() {
		MenuLevelSelection select = open(2, 2, 0);
		app.tap(select.back);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.current_state);
	}
}
