/*
 * Starts boss mode or survival from the level-selection screen and lets Play.fight play each mode
 * out. It then checks which levels were played, which dialogs appeared and the text on the mode's
 * end screen. playToTheEnd samples the current level and that text on every frame until the canvas
 * is back in the main menu.
 */
package com.talritia.vikings.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Boss mode and survival, started from the level-selection screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ModesTest {
	Play app = new Play();

	@After
	public void stop() {
		app.stop();
	}

	/** With the furthest level reached and the won flag, taps the mode's button and plays until the game is on. */
	void startMode(int furthest, int won, boolean boss) {
		MenuLevelSelection select = app.levelSelection(furthest, furthest, won);
		app.tap(boss ? select.boss : select.survival);
		// Allows up to 10 seconds of frames for loading before play must have begun.
		assertTrue(app.until(() -> Game.state_current == Game.STATE_PLAYING, 10000));
	}

	/** Fights until the mode is over and back in the main menu; returns the levels played. */
	Set<Integer> playToTheEnd(Set<String> dialogs, String[] end) {
		Set<Integer> levels = new HashSet<Integer>();
		assertTrue(app.fight(() -> {
			levels.add(MainCanvas.current_level);
			// The end text is read while the mode-completed state lasts, because by the time the
			// main menu is reached that state is gone.
			if (Game.state_current == Game.STATE_MODE_COMPLETED) end[0] = Game.str_buffer_paused[0];
			return MainCanvas.current_state == MainCanvas.STATE_MENU;
		}, dialogs, 240000));
		return levels;
	}

	@Test
	public void bossModeFightsTheReachedBossesWithoutDialogsAndStopsAtOneNotReached() {
		// Furthest level 6 reaches the bosses of levels 3 and 6 but not the one at 8, so the mode
		// ends with text 82 rather than 75, and no dialog is shown on the way.
		startMode(6, 0, true);
		assertEquals(2, Game.game.mode);
		assertEquals(3, MainCanvas.current_level);
		assertEquals(Game.AREA_TYPE_BOSS, Game.game.area_value[Game.game.area_current][0]);
		assertTrue(Entity.boss.enabled);
		Set<String> dialogs = new HashSet<String>();
		String[] end = new String[1];
		Set<Integer> levels = playToTheEnd(dialogs, end);
		assertTrue(levels.contains(3) && levels.contains(6));
		assertTrue(dialogs.isEmpty());
		assertEquals(MainCanvas.lang_get(82), end[0]);
	}

	@Test
	public void bossModeEndsCompletedAfterTheLastBoss() {
		startMode(10, 0, true);
		String[] end = new String[1];
		Set<Integer> levels = playToTheEnd(new HashSet<String>(), end);
		// With level 10 reached, exactly the four boss levels are played and no other.
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(3, 6, 8, 10)), levels);
		assertEquals(MainCanvas.lang_get(75), end[0]);
	}

	int[] unitTypes() {
		int[] types = new int[Entity.entities.length];
		for (int i = 0; i < types.length; i++) types[i] = Entity.entities[i].type;
		return types;
	}

	@Test
	public void survivalLaunchesWavesAndRoundsOfStrongerTypesUntilCompleted() {
		startMode(10, 1, false);
		assertEquals(1, Game.game.mode);
		assertEquals(0, MainCanvas.current_level);
		// Survival opens the whole map at once: the right sector limit equals the map width.
		assertEquals(Game.game.map_pixel_width, Game.game.sector_limit_right);
		assertEquals(0, Game.game.enemies_doser);
		for (Entity e : Entity.entities) {
			// Only entities of type 0 or with doser 0 start enabled; the rest wait until
			// enemies_doser moves on to their wave.
			assertEquals(e.type == 0 || e.doser == 0, e.enabled);
		}
		int[] first = unitTypes();
		Set<String> dialogs = new HashSet<String>();
		assertTrue(app.fight(() -> Game.game.enemies_doser == 1, dialogs, 60000));
		assertTrue(app.fight(() -> Game.game.current_mode_stage == 2 && Game.state_current == Game.STATE_PLAYING, dialogs, 120000));
		int[] second = unitTypes();
		for (int i = 0; i < first.length; i++) {
			// In round 2 each unit's type is one above its round-1 type, for example 3 becomes 4,
			// while type 0 stays 0.
			assertEquals(first[i] == 0 ? 0 : first[i] + 1, second[i]);
		}

		// A tap at the top right opens the pause screen, whose buffer holds text 68 and text 24
		// followed by the stage, here 2.
		app.tap(1846, 74);
		assertEquals(MainCanvas.lang_get(68), Game.str_buffer_paused[0]);
		assertEquals(MainCanvas.lang_get(24) + " 2", Game.str_buffer_paused[1]);
		app.tap(Game.Gamemenu.play);

		// Jumps the stage counter to 11 to shorten the run to the end, which must show text 75.
		Game.game.current_mode_stage = 11;
		String[] end = new String[1];
		playToTheEnd(dialogs, end);
		assertEquals(MainCanvas.lang_get(75), end[0]);
	}

	@Test
	public void dyingEndsTheModeWithTheLostText() {
		startMode(10, 1, false);
		// One life and 10 health let the enemies end the run quickly; losing shows text 81.
		Entity.player_lives = 1;
		Entity.player.health = 10;
		String[] end = new String[1];
		assertTrue(app.until(() -> {
			if (Game.state_current == Game.STATE_MODE_COMPLETED) end[0] = Game.str_buffer_paused[0];
			return MainCanvas.current_state == MainCanvas.STATE_MENU;
		}, 60000));
		assertEquals(MainCanvas.lang_get(81), end[0]);
	}
}
