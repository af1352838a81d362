/*
 * Starts the app once, then for every level and each of three difficulties launches a saved game
 * through the level-selection continue listener and checks what loaded: player, decorations, end
 * and unit areas, a boss only on levels 3, 6, 8 and 10, and unit counts that never drop as
 * difficulty rises. The unit types seen on the hardest runs must cover 1 to 16. Boss mode and
 * survival are then started from the same screen.
 */
package com.talritia.vikings.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every level of every mode loads from the level-selection state and reaches play with its
 * content in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ContentTest {
	Play app = new Play();

	@After
	public void stop() {
		app.stop();
	}

	/**
	 * Counts entities whose type lies in 1..16, the range this test treats as units; type 0 and
	 * anything above 16 are left out.
	 */
	int units() {
		int n = 0;
		for (Entity e : Entity.entities) {
			if (e.type >= 1 && e.type <= 16) n++;
		}
		return n;
	}

	boolean hasArea(int type) {
		for (int[] a : Game.game.area_value) {
			if (a[0] == type) return true;
		}
		return false;
	}

	@Test
	public void everyLevelOfEveryModeLoadsAndReachesPlay() {
		app.start();
		// Plays past the logo delay, with 300 ms to spare, before the selection screen is built on
		// the canvas.
		app.frames(MainCanvas.DELAY_DEFAULT + 300);
		MenuLevelSelection select = new MenuLevelSelection(MainMIDlet.canvas, 0);
		Set<Integer> types = new HashSet<Integer>();
		int easyUnits = 0, hardUnits = 0;
		for (int level = 1; level <= MainCanvas.LEVEL_MAX; level++) {
			int last = 0;
			for (int difficulty = 0; difficulty <= 2; difficulty++) {
				MainCanvas.recordset[5] = level;
				MainCanvas.recordset[7] = difficulty;
				app.startFrom(select.continueGameListener);
				assertEquals(level, MainCanvas.current_level);
				assertNotNull(Entity.player);
				assertTrue(Entity.decorations.length > 0);
				assertTrue("level " + level, hasArea(Game.AREA_TYPE_END_LEVEL) && hasArea(Game.AREA_TYPE_UNITS));
				assertEquals(level == 3 || level == 6 || level == 8 || level == 10, hasArea(Game.AREA_TYPE_BOSS) && Entity.boss != null);
				int n = units();
				// Within one level the count may stay equal but never shrink as difficulty goes
				// from 0 to 2; last restarts at 0 for each level.
				assertTrue(n > 0 && n >= last);
				last = n;
				if (difficulty == 0) easyUnits += n;
				if (difficulty == 2) {
					hardUnits += n;
					for (Entity e : Entity.entities) types.add(e.type);
				}
			}
		}
		// Summed over all levels, the hardest setting must place more units than the easiest, so
		// equal counts on every level would fail.
		assertTrue(hardUnits > easyUnits);
		for (int type = 1; type <= 16; type++) {
			assertTrue("type " + type, types.contains(type));
		}

		app.startFrom(select.bossListener);
		assertEquals(3, MainCanvas.current_level);
		assertTrue(Entity.boss.enabled);

		app.startFrom(select.survivalListener);
		assertEquals(0, MainCanvas.current_level);
		assertTrue(units() > 0);
		for (Entity e : Entity.entities) {
			assertTrue(e.type <= 16);
		}
	}
}
