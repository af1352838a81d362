/*
 * Drives adventure mode through the same touch path a device uses, on a 1920 by 1080 pixel screen
 * (960 by 540 dp at xhdpi). Fingers left of x 960 reach pointerLeft, the joystick; fingers further
 * right, such as 1780, 890, reach pointerRight and fire. Helpers read game state straight from
 * Entity, Game and MainCanvas, private fields through Play.field, and tell what is on screen by
 * looking for a sprite in GLRenderer.batch.
 */
package com.talritia.vikings.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Adventure mode played on the touch screen: the joystick on the left half, the fire button and
 * the icons on the right half.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class AdventureTest {
	Play app = new Play();

	@After
	public void stop() {
		app.stop();
	}

	/**
	 * Finds the loaded atlas whose bitmap is the given name plus .png and returns its sprite at
	 * that index, or null when no such atlas is loaded.
	 */
	static SpriteGL sprite(String atlas, int tile) {
		for (TextureAtlas a : GLRenderer.WholeTextureAtlas) {
			if (a.bitmap.equals(atlas + ".png")) return a.WholeSprite.get(tile);
		}
		return null;
	}

	/**
	 * True when the sprite is queued in the renderer's current batch, which is how these tests
	 * tell that something is drawn.
	 */
	static boolean drawn(SpriteGL s) {
		return GLRenderer.batch.sprites.contains(s);
	}

	/** The closest unit in play, or null. */
	static Entity nearestUnit() {
		Entity best = null;
		// Types 1 to 16 are the units, and actions 12 and 16 count as dying, the same states
		// kill() stops at; nearness is measured along x alone.
		for (Entity e : Entity.entities) {
			if (e.type >= 1 && e.type <= 16 && e.enabled && e.alive && e.action != 12 && e.action != 16
					&& (best == null || Math.abs(e.posx - Entity.player.posx) < Math.abs(best.posx - Entity.player.posx))) best = e;
		}
		return best;
	}

	/**
	 * Walks up to the unit and strikes it once it is in reach and the player faces it. A move
	 * starts after the combo window of the last key has closed, so moves make no combo.
	 */
	void strike(Entity e) {
		Entity p = Entity.player;
		// Positions carry 10 fractional bits, so the shift gives whole units: a posy gap of 20480
		// gives dy 20, within the 30 that counts as the same line.
		int dy = (e.posy - p.posy) >> 10;
		boolean inLine = Math.abs(dy) <= 30;
		// direction 1 means facing left and 0 facing right, so the check asks that the player
		// faces the side the unit is on.
		if (inLine && Math.abs(e.posx - p.posx) <= Entity.RANGE_CLOSE * 3 / 4 && p.direction == (e.posx < p.posx ? 1 : 0)) {
			if (app.fingers.containsKey(0)) app.lift(0);
			app.fire();
			return;
		}
		// Otherwise the joystick is let go and the combo window allowed to close, then the stick
		// points along x toward the unit when in line, or along y when not.
		app.released(MainMIDlet.canvas.pointerLeft);
		comboWindowCloses();
		app.stick(inLine ? (e.posx < p.posx ? -1 : 1) : 0, inLine ? 0 : dy > 0 ? 1 : -1);
		app.frames(350);
		app.lift(0);
	}

	@Test
	public void startShowsTheBriefingThenTheIntroHandsControlToThePlayer() throws Exception {
		app.startInMenu();
		app.tap(MainMIDlet.canvas.menu.play);
		app.tap(Play.find(Play.dialog(MainMIDlet.canvas.menu), MainCanvas.lang_get(12)));
		assertTrue(app.until(() -> Game.state_current == Game.STATE_BRIEFING, 5000));
		app.frames(300);
		// Texts carry a two-character prefix, so characters 2 to 20 of text 78 are the first 18 of
		// the first briefing page.
		assertEquals(MainCanvas.lang_get(78).substring(2, 20), ((String[]) Play.field(Game.game, "dialog_str"))[0].substring(0, 18));
		assertTrue(drawn(sprite("BRIE", 0)));
		// The tap at 1700, 70 on the right half moves on from the briefing, as it also closes
		// dialogs in later tests.
		app.tap(1700, 70);
		assertTrue(app.until(() -> Game.state_current == Game.STATE_PLAYING, 5000));
		int start = Entity.player.posx;
		assertTrue(Entity.animation_on);
		assertTrue(app.until(() -> !Entity.animation_on, 3000));
		assertTrue(Entity.player.posx > start);
		int scripted = Entity.player.posx;
		// a touch on the very centre of the pad gives no direction, and the joystick still works
		app.finger(0, MainCanvas.centerJoyX, MainMIDlet.canvas.centerJoyY);
		app.frames(300);
		app.lift(0);
		app.released(MainMIDlet.canvas.pointerLeft);
		app.stick(1, 0);
		app.frames(400);
		assertTrue(Entity.player.posx > scripted);
	}

	@Test
	public void theJoystickMovesAndFireStrikesInCombos() {
		app.startLevel(1, 0);
		app.warp(2);
		app.stick(1, 0);
		// Crossing into area 2 locks it: area_passing_tonext stays false and the right limit sits
		// 14 tiles in.
		assertTrue(app.until(() -> Game.game.area_current == 2, 3000));
		assertEquals(1, Entity.player.anim_index);
		assertFalse(Game.game.area_passing_tonext);
		assertEquals(14 * Game.TILE_SIZE, Game.game.sector_limit_right);
		// After walking into the limit the hero stays at or left of it, and the camera is clamped
		// so the view ends exactly there.
		app.until(() -> (Entity.player.posx >> 10) >= Game.game.sector_limit_right - 200, 20000);
		app.frames(500);
		assertTrue((Entity.player.posx >> 10) <= Game.game.sector_limit_right);
		assertEquals(Game.game.sector_limit_right - MainCanvas.view_width, Game.game.camera_posx);
		app.lift(0);

		Entity goblin = nearestUnit();
		int health = goblin.health, score = MainCanvas.game_score, rage = Entity.player_rage;
		boolean[] anims = new boolean[32];
		// Once the player's action reaches 36 the loop only waits, returning false until the hit
		// lands, so one strike is not doubled; that hit must take exactly TABLE_DATA[4][0].
		assertTrue(app.until(() -> {
			anims[Entity.player.anim_index] = true;
			if (goblin.health < health || Entity.player.action >= 36) return goblin.health < health;
			strike(goblin);
			return false;
		}, 20000));
		assertEquals(health - Entity.TABLE_DATA[4][0], goblin.health);
		assertTrue(app.until(() -> {
			anims[Entity.player.anim_index] = true;
			// fire during the first or second strike queues the next strike of the combo
			if (goblin.action != 12 && goblin.action != 16 && goblin.alive) {
				if (Entity.player.action == 36 || Entity.player.action == 37) fireAtOnce();
				else strike(goblin);
			}
			return !goblin.alive;
		}, 30000));
		// Animations 6, 11 and 12 must each have shown at some poll; score and rage are lower
		// bounds taken from TABLE_DATA at the goblin's type.
		assertTrue(anims[6] && anims[11] && anims[12]);
		assertTrue(MainCanvas.game_score >= score + Entity.TABLE_DATA[2][goblin.type - 1] / 2);
		assertTrue(Entity.player_rage >= rage + Entity.TABLE_DATA[1][goblin.type - 1]);
	}

	/**
	 * Taps fire with no frame drawn meanwhile: the game thread takes the touch in its own passes,
	 * but its logic waits for a frame, so the tap takes no game time.
	 */
	void fireAtOnce() {
		CustomPointer p = MainMIDlet.canvas.pointerRight;
		app.finger(0, 1780, 890);
		// Each wait polls every 5 ms at most 200 times, about a second, and goes on without
		// failing: first until the press is taken, then the release, then until last_logic_call
		// changes.
		for (int i = 0; i < 200 && p.pressed; i++) Play.sleep(5);
		app.lift(0);
		for (int i = 0; i < 200 && p.released; i++) Play.sleep(5);
		Object pass = Play.field(MainMIDlet.canvas, "last_logic_call");
		for (int i = 0; i < 200 && pass.equals(Play.field(MainMIDlet.canvas, "last_logic_call")); i++) Play.sleep(5);
	}

	/** Waits until the last key's combo window has closed, so the next move starts no combo. */
	void comboWindowCloses() {
		app.until(() -> (Integer) Play.field(Entity.player, "combo_time") < 0, 5000);
	}

	/** Walks into the area from just before its trigger. */
	void enter(int area) {
		app.warp(area);
		app.stick(1, 0);
		assertTrue(app.until(() -> Game.game.area_current == area, 3000));
		app.lift(0);
	}

	/** Strikes the unit until it is dying. */
	void kill(Entity e) {
		assertTrue(app.until(() -> {
			if (e.action == 12 || e.action == 16 || !e.alive) return true;
			strike(e);
			return false;
		}, 30000));
	}

	@Test
	public void aUnitsAreaLocksStacksItsUnitsAndOpensWhenCleared() {
		app.startLevel(1, 0);
		enter(2);
		assertFalse(Game.game.area_passing_tonext);
		java.util.List<Entity> units = new java.util.ArrayList<Entity>();
		for (Entity e : Entity.entities) {
			if (e.type >= 1 && e.type <= 16 && e.area == 2) {
				assertTrue(e.enabled);
				assertTrue(java.util.Arrays.asList(Entity.area_units).contains(e));
				units.add(e);
			}
		}
		assertEquals(2, units.size());
		// Health 1 makes each unit fall to its first hit; the lock holds while one of the two is
		// left and opens only when both are down.
		units.get(0).health = 1;
		kill(units.get(0));
		assertFalse(java.util.Arrays.asList(Entity.area_units).contains(units.get(0)));
		assertFalse(Game.game.area_passing_tonext);
		units.get(1).health = 1;
		kill(units.get(1));
		assertTrue(app.until(() -> Game.game.area_passing_tonext, 3000));
		SpriteGL arrow = Game.game.sprite_gui.img.WholeSprite.get(10);
		assertTrue(app.until(() -> drawn(arrow), 15000));
	}

	@Test
	public void dialogAndTutorialAreasShowTheirTextsPageByPage() throws Exception {
		app.startLevel(1, 0);
		app.stick(1, 0);
		assertTrue(app.until(() -> Game.state_current == Game.STATE_DIALOG, 5000));
		app.lift(0);
		String[] pages = (String[]) Play.field(Game.game, "dialog_str");
		// The first page is text 84 after its two-character prefix, up to the backslash that
		// starts the next page.
		assertEquals(MainCanvas.lang_get(84).substring(2, MainCanvas.lang_get(84).indexOf('\\')), pages[0]);
		assertEquals(0, ((int[]) Play.field(Game.game, "dialog_face"))[0]);
		assertTrue(app.until(() -> drawn(Game.game.sprite_gui.img.WholeSprite.get(1)), 2000));
		assertTrue(app.until(() -> (Integer) Play.field(Game.game, "dialog_counter") == 1, 12000));
		app.tap(1700, 70);
		assertTrue(app.until(() -> Game.state_current == Game.STATE_PLAYING, 3000));
		app.stick(1, 0);
		assertTrue(app.until(() -> Game.state_current == Game.STATE_DIALOG, 5000));
		assertEquals(1, Game.game.area_current);
		assertEquals(MainCanvas.lang_get(109).substring(2), ((String[]) Play.field(Game.game, "dialog_str"))[0]);
	}

	@Test
	public void scriptedAnimationsTakeControlAndGiveItBack() throws Exception {
		app.startLevel(2, 0);
		app.warp(3);
		app.stick(1, 0);
		assertTrue(app.until(() -> Entity.animation_on, 3000));
		// Level 2, area 3 is an animation area; walking in starts the script, which makes the hero
		// strike by himself.
		assertEquals(Game.AREA_TYPE_ANIMATION, Game.game.area_value[Game.game.area_current][0]);
		app.lift(0);
		boolean[] struck = new boolean[1];
		// The |= keeps a strike seen at any poll, so the wait ends only once a strike has been
		// seen and the animation has finished.
		assertTrue(app.until(() -> (struck[0] |= Entity.player.action == 36) && !Entity.animation_on, 8000));
		int x = Entity.player.posx;
		app.stick(1, 0);
		app.frames(400);
		assertTrue(Entity.player.posx > x);
		app.lift(0);

		app.stop();
		app.startLevel(1, 0);
		enter(3);
		Entity chief = null;
		for (Entity e : Entity.entities) {
			if (e.type == 4) chief = e;
		}
		chief.health = 1;
		kill(chief);
		assertTrue(app.until(() -> Entity.animation_on, 3000));
		assertTrue(app.until(() -> Game.state_current == Game.STATE_DIALOG, 8000));
		assertEquals(MainCanvas.lang_get(87).substring(2), ((String[]) Play.field(Game.game, "dialog_str"))[0]);
		app.tap(1700, 70);
		assertTrue(app.until(() -> Game.state_current == Game.STATE_PLAYING && !Entity.animation_on, 8000));
	}

	/** Keys in the combo buffer, 0 once the combo window has run out. */
	static int comboKeys() {
		return (Integer) Play.field(Entity.player, "combo_trace");
	}

	void quickFire() {
		// Uses finger 1 so a joystick finger 0 can stay down, and lets one frame pass with fire
		// pressed and one after the lift.
		app.finger(1, 1780, 890);
		app.frame();
		app.lift(1);
		app.frame();
	}

	/** Plays the gesture from an idle player and says whether the player showed the animation. */
	boolean gesture(Runnable moves, int anim) {
		app.until(() -> Entity.player.action == 0, 5000);
		app.frames(400);
		moves.run();
		return app.until(() -> Entity.player.anim_index == anim, 2000);
	}

	@Test
	public void joystickGesturesGiveTheCombosAndALongFireTheSpecialPower() {
		app.startLevel(1, 0);
		java.util.Arrays.fill(Game.game.area_visited, true);
		// Two flicks up give the head smash and two down the leg sweeper; two flicks right give
		// ramming whichever way the hero faces.
		assertTrue(gesture(() -> { app.flick(0, -1); app.flick(0, -1); }, Entity.ANIM_INDEX_SPECIAL_HEAD_SMASH));
		assertTrue(gesture(() -> { app.flick(0, 1); app.flick(0, 1); }, Entity.ANIM_INDEX_SPECIAL_LEG_SWEEPER));
		assertTrue(gesture(() -> {
			// back and forward count from the way the hero faces, so they are flicked while he strikes
			quickFire();
			app.frames(120);
			quickFire();
			app.until(() -> comboKeys() <= 0, 2000);
			// Facing right (direction 0) makes back -1, to the left, so the gesture flicks away
			// from the facing and then toward it.
			int back = Entity.player.direction == 0 ? -1 : 1;
			app.flick(back, 0);
			app.flick(-back, 0);
		}, Entity.ANIM_INDEX_SPECIAL_WHIRLWIND));
		assertTrue(gesture(() -> { app.flick(1, 0); app.flick(1, 0); }, Entity.ANIM_INDEX_RAMMING));
		app.stick(0, 1);
		app.frames(300);
		app.lift(0);
		assertTrue(gesture(() -> {
			quickFire();
			app.flick(Entity.player.direction == 0 ? 1 : -1, 0);
		}, Entity.ANIM_INDEX_PLAYER_GRAB));
		// With seid 2 a held fire gives the leap of faith as action 8, which spends the seid: it
		// is 0 once the hero is idle again.
		Entity.player_seid = 2;
		assertTrue(gesture(() -> {
			app.finger(1, 1780, 890);
			app.frames(1000);
			app.lift(1);
		}, Entity.ANIM_INDEX_SPECIAL_LEAP_OF_FAITH));
		assertEquals(8, Entity.player.action);
		assertTrue(app.until(() -> Entity.player.action == 0, 5000));
		assertEquals(0, Entity.player_seid);
	}

	@Test
	public void aBrokenBarrelDropsItsItemsAndEachPickupHasItsEffect() {
		app.startLevel(1, 0);
		java.util.Arrays.fill(Game.game.area_visited, true);
		Entity barrel = null;
		for (Entity e : Entity.entities) {
			// item_trace counts the items lying out: the barrel with the lowest x among type 17 is
			// struck until it is 5, and pickup runs until it is 0.
			if (e.type == 17 && (barrel == null || e.posx < barrel.posx)) barrel = e;
		}
		Entity b = barrel;
		assertTrue(app.until(() -> {
			if (Entity.item_trace == 5) return true;
			strike(b);
			return false;
		}, 20000));
		// Health starts at 500 so the health item shows as exactly 750; the other pickups show as
		// seid 1, 500 more score and weapon 1.
		Entity.player.health = 500;
		int score = MainCanvas.game_score;
		boolean[] berserk = new boolean[1];
		boolean picked = app.until(() -> {
			berserk[0] |= Game.state_current == Game.STATE_BERSERKER_SHOW;
			if (Entity.item_trace == 0) return true;
			if (Game.state_current != Game.STATE_PLAYING || Entity.player.action != 0) return false;
			Entity item = Entity.item[0];
			// Each pass does one step: line up on y within 30, then close x within 100, letting
			// the combo window close before moving, and otherwise fire to pick up.
			int dx = (item.posx - Entity.player.posx) >> 10, dy = (item.posy - Entity.player.posy) >> 10;
			if (Math.abs(dx) > 100 || Math.abs(dy) > 30) comboWindowCloses();
			if (Math.abs(dy) > 30) {
				app.stick(0, dy > 0 ? 1 : -1);
				app.until(() -> Math.abs((item.posy - Entity.player.posy) >> 10) <= 30, 1500);
				app.lift(0);
			} else if (Math.abs(dx) > 100) {
				app.stick(dx > 0 ? 1 : -1, 0);
				app.until(() -> Math.abs((item.posx - Entity.player.posx) >> 10) <= 100, 1500);
				app.lift(0);
			} else {
				app.fire();
			}
			return false;
		}, 20000);
		assertTrue("items left " + Entity.item_trace + ", player at " + (Entity.player.posx >> 10) + "," + (Entity.player.posy >> 10) + " in action " + Entity.player.action, picked);
		assertEquals(750, Entity.player.health);
		assertEquals(1, Entity.player_seid);
		assertEquals(score + 500, MainCanvas.game_score);
		assertEquals(1, Entity.player_weapon);
		// the rage item may be the last one picked, and the game thread shows berserk right after
		app.until(() -> (berserk[0] |= Game.state_current == Game.STATE_BERSERKER_SHOW) && Entity.player_rage_mode, 5000);
		assertTrue(berserk[0] && Entity.player_rage_mode);
		assertEquals("HERO4", Entity.player.sprite.img.bitmap.replace(".png", ""));
		Entity.player_rage = 600;
		assertTrue(app.until(() -> !Entity.player_rage_mode && Game.state_current == Game.STATE_PLAYING, 15000));
		assertEquals("HERO", Entity.player.sprite.img.bitmap.replace(".png", ""));
	}

	@Test
	public void theEndOfALevelShowsLevelCompletedLoadsTheNextAndSaves() throws Exception {
		app.startLevel(1, 0);
		MainCanvas.game_score = 40000;
		app.warp(4);
		app.stick(1, 0);
		// Walking past area 4's trigger ends level 1: the completed screen shows text 75, then
		// level 2 loads and is saved with slots 5 and 9 at 2 and slot 11 at the score.
		assertTrue(app.until(() -> Game.state_current == Game.STATE_STAGE_COMPLETED, 3000));
		assertEquals(MainCanvas.lang_get(75), Game.str_buffer_paused[0]);
		app.lift(0);
		assertTrue(app.until(() -> Game.state_current == Game.STATE_PLAYING && MainCanvas.current_level == 2, 10000));
		int[] saved = Play.saved();
		assertEquals(2, saved[5]);
		assertEquals(2, saved[9]);
		assertEquals(MainCanvas.game_score, saved[11]);
	}

	@Test
	public void losingLivesStandsUpThenRetriesThenReturnsToTheMenu() {
		app.startLevel(1, 0);
		enter(2);
		Entity.player.health = 10;
		int lives = Entity.player_lives;
		// With health 10 the next hits cost a life, and the hero stands up with health back at
		// 1000.
		assertTrue(app.until(() -> Entity.player_lives == lives - 1, 30000));
		assertTrue(app.until(() -> Entity.player.action == Entity.ACTION_STAND_UP, 2000));
		assertEquals(1000, Entity.player.health);

		Entity.player_lives = 1;
		// The second loss is set up once the hero is idle and doser is below 0; with one life left
		// it leads to the retry menu.
		app.until(() -> Entity.player.action == 0 && Entity.player.doser < 0, 15000);
		Entity.player.health = 10;
		assertTrue(app.until(() -> Game.state_current == Game.STATE_MENU_RETRY, 30000));
		app.frames(300);
		// Font sprites are keyed by the character code as a decimal string, e.g. 'A' gives 65, so
		// this checks the first letter of text 81 is drawn.
		assertTrue(drawn(MainCanvas.FONT_TYPE_SMALL.atlas.WholeFontSprite.get("" + (int) MainCanvas.lang_get(81).charAt(0))));
		assertTrue(Integer.parseInt(Game.str_buffer_paused[0]) <= 10);
		app.fire();
		assertTrue(app.until(() -> Game.state_current == Game.STATE_PLAYING, 8000));
		assertEquals(1, MainCanvas.current_level);

		enter(2);
		Entity.player_lives = 1;
		Entity.player.health = 10;
		assertTrue(app.until(() -> Game.state_current == Game.STATE_MENU_RETRY, 30000));
		Game.load_elements_progress = 1000;
		assertTrue(app.until(() -> MainCanvas.current_state == MainCanvas.STATE_MENU, 10000));
	}

	@Test
	public void thePauseMenuResumesHelpsTogglesSoundAndExits() throws Exception {
		app.startLevel(1, 0);
		// Tapping 1846, 74 pauses; the second line is text 74 followed by 1, matching level 1
		// started here.
		app.tap(1846, 74);
		assertEquals(Game.STATE_PAUSED, Game.state_current);
		GameMenuTouch menu = Game.Gamemenu;
		assertTrue(menu.isVisible());
		assertEquals(MainCanvas.lang_get(71), Game.str_buffer_paused[0]);
		assertEquals(MainCanvas.lang_get(74) + 1, Game.str_buffer_paused[1]);
		app.tap(menu.play);
		assertEquals(Game.STATE_PLAYING, Game.state_current);
		assertFalse(menu.isVisible());

		app.tap(1846, 74);
		app.tap(menu.help);
		TouchDialog help = Play.dialog(menu);
		assertNotNull(Play.find(help, MainCanvas.lang_get(21)));
		boolean scrollable = false;
		for (TouchView v : help.child) {
			scrollable |= v instanceof TouchTextView && ((TouchTextView) v).text.equals(MainCanvas.lang_get(80)) && (Boolean) Play.field(v, "multiline");
		}
		assertTrue(scrollable);
		// The help dialog's view with no text is the one that closes it, leaving the menu with no
		// dialog.
		app.tap(Play.find(help, null));
		assertEquals(null, Play.dialog(menu));

		app.tap(menu.sound);
		assertEquals(1, Play.saved()[13]);

		app.tap(menu.exit);
		TouchDialog exit = Play.dialog(menu);
		assertNotNull(Play.find(exit, MainCanvas.lang_get(38)));
		assertNotNull(Play.find(exit, MainCanvas.lang_get(61)));
		// The exit dialog shows texts 38 and 61, and its button with text 50 goes back to the main
		// menu.
		app.tap(Play.find(exit, MainCanvas.lang_get(50)));
		assertTrue(app.until(() -> MainCanvas.current_state == MainCanvas.STATE_MENU, 5000));
	}

	/** Plays a boss level from the boss area to its end; returns the first page of each dialog shown. */
	java.util.Set<String> fightBoss(int level, int type) throws Exception {
		app.startLevel(level, 0);
		int area = 0;
		while (Game.game.area_value[area][0] != Game.AREA_TYPE_BOSS) area++;
		app.warp(area);
		app.stick(1, 0);
		assertTrue(app.until(() -> Entity.boss.enabled, 3000));
		app.lift(0);
		assertEquals(type, Entity.boss.type);
		java.util.Set<String> dialogs = new java.util.HashSet<String>();
		Entity boss = Entity.boss;
		// && binds tighter than ||, so the fight ends when the game leaves STATE_INGAME, or when
		// the level has changed and play has resumed.
		assertTrue(app.fight(() -> MainCanvas.current_state != MainCanvas.STATE_INGAME
				|| MainCanvas.current_level != level && Game.state_current == Game.STATE_PLAYING, dialogs, 90000));
		app.lift(0);
		assertFalse(boss.alive);
		return dialogs;
	}

	static String firstPage(int text) {
		String s = MainCanvas.lang_get(text);
		// Drops the prefix and keeps the first page: a backslash at index 4 leaves two characters,
		// and no backslash leaves all but the first two.
		return s.substring(2, s.indexOf('\\') < 0 ? s.length() : s.indexOf('\\'));
	}

	@Test
	public void theFourBossesFallToTheirScriptsAndTheLastEndsTheGameWon() throws Exception {
		// Bosses sit on levels 3, 6, 8 and 10; each win moves to the next level, and the last
		// returns to the menu with save slot 6 at 1 and survival shown.
		java.util.Set<String> dialogs = fightBoss(3, Entity.TYPE_BOSS_SURTR);
		assertTrue(dialogs.contains(firstPage(92)) && dialogs.contains(firstPage(93)));
		assertEquals(4, MainCanvas.current_level);
		app.stop();
		dialogs = fightBoss(6, Entity.TYPE_BOSS_SNAKE);
		assertTrue(dialogs.contains(firstPage(100)) && dialogs.contains(firstPage(101)));
		assertEquals(7, MainCanvas.current_level);
		app.stop();
		dialogs = fightBoss(8, Entity.TYPE_BOSS_GARM);
		assertTrue(dialogs.contains(firstPage(105)));
		assertEquals(9, MainCanvas.current_level);
		app.stop();
		dialogs = fightBoss(10, Entity.TYPE_BOSS_VOLSPA);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.current_state);
		assertTrue(dialogs.contains(firstPage(107)));
		assertEquals(1, Play.saved()[6]);
		assertTrue(MainMIDlet.canvas.menu.play.isVisible());
		app.tap(MainMIDlet.canvas.menu.play);
		assertTrue(MainMIDlet.canvas.select_game.survival.isVisible());
	}
}
