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

	static SpriteGL sprite(String atlas, int tile) {
		for (TextureAtlas a : GLRenderer.WholeTextureAtlas) {
			if (a.bitmap.equals(atlas + ".png")) return a.WholeSprite.get(tile);
		}
		return null;
	}

	static boolean drawn(SpriteGL s) {
		return GLRenderer.batch.sprites.contains(s);
	}

	/** The closest unit in play, or null. */
	static Entity nearestUnit() {
		Entity best = null;
		for (Entity e : Entity.entities) {
			if (e.type >= 1 && e.type <= 16 && e.enabled && e.alive && e.action != 12 && e.action != 16
					&& (best == null || Math.abs(e.posx - Entity.player.posx) < Math.abs(best.posx - Entity.player.posx))) best = e;
		}
		return best;
	}

	/** Walks up to the unit and strikes it once it is in reach and the player faces it. */
	void strike(Entity e) {
		Entity p = Entity.player;
		int dy = (e.posy - p.posy) >> 10;
		if (Math.abs(dy) > 30) {
			app.stick(0, dy > 0 ? 1 : -1);
			app.frames(350);
		} else if (Math.abs(e.posx - p.posx) > Entity.RANGE_CLOSE * 3 / 4 || p.direction != (e.posx < p.posx ? 1 : 0)) {
			app.stick(e.posx < p.posx ? -1 : 1, 0);
			app.frames(350);
		} else {
			if (app.fingers.containsKey(0)) app.lift(0);
			app.fire();
			return;
		}
		app.lift(0);
	}

	@Test
	public void startShowsTheBriefingThenTheIntroHandsControlToThePlayer() throws Exception {
		app.startInMenu();
		app.tap(MainMIDlet.canvas.menu.play);
		app.tap(Play.find(Play.dialog(MainMIDlet.canvas.menu), MainCanvas.lang_get(12)));
		assertTrue(app.until(() -> Game.state_current == Game.STATE_BRIEFING, 5000));
		app.frames(300);
		assertEquals(MainCanvas.lang_get(78).substring(2, 20), ((String[]) Play.field(Game.game, "dialog_str"))[0].substring(0, 18));
		assertTrue(drawn(sprite("BRIE", 0)));
		app.tap(1700, 70);
		assertTrue(app.until(() -> Game.state_current == Game.STATE_PLAYING, 5000));
		int start = Entity.player.posx;
		assertTrue(Entity.animation_on);
		assertTrue(app.until(() -> !Entity.animation_on, 3000));
		assertTrue(Entity.player.posx > start);
		int scripted = Entity.player.posx;
		app.stick(1, 0);
		app.frames(400);
		assertTrue(Entity.player.posx > scripted);
	}

	@Test
	public void theJoystickMovesAndFireStrikesInCombos() {
		app.startLevel(1, 0);
		app.warp(2);
		app.stick(1, 0);
		assertTrue(app.until(() -> Game.game.area_current == 2, 3000));
		assertEquals(1, Entity.player.anim_index);
		assertFalse(Game.game.area_passing_tonext);
		assertEquals(14 * Game.TILE_SIZE, Game.game.sector_limit_right);
		app.until(() -> (Entity.player.posx >> 10) >= Game.game.sector_limit_right - 200, 8000);
		app.frames(500);
		assertTrue((Entity.player.posx >> 10) <= Game.game.sector_limit_right);
		assertEquals(Game.game.sector_limit_right - MainCanvas.view_width, Game.game.camera_posx);
		app.lift(0);

		Entity goblin = nearestUnit();
		int health = goblin.health, score = MainCanvas.game_score, rage = Entity.player_rage;
		boolean[] anims = new boolean[32];
		assertTrue(app.until(() -> {
			anims[Entity.player.anim_index] = true;
			if (goblin.health < health || Entity.player.action >= 36) return goblin.health < health;
			strike(goblin);
			return false;
		}, 20000));
		assertEquals(health - Entity.TABLE_DATA[4][0], goblin.health);
		assertTrue(app.until(() -> {
			anims[Entity.player.anim_index] = true;
			if (goblin.action != 12 && goblin.action != 16 && goblin.alive) strike(goblin);
			return !goblin.alive;
		}, 30000));
		assertTrue(anims[6] && anims[11] && anims[12]);
		assertTrue(MainCanvas.game_score >= score + Entity.TABLE_DATA[2][goblin.type - 1] / 2);
		assertTrue(Entity.player_rage >= rage + Entity.TABLE_DATA[1][goblin.type - 1]);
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
		app.warp(2);
		app.stick(1, 0);
		assertTrue(app.until(() -> Game.game.area_current == 2, 3000));
		app.lift(0);
		assertFalse(Game.game.area_passing_tonext);
		java.util.List<Entity> units = new java.util.ArrayList<Entity>();
		for (Entity e : Entity.entities) {
			if (e.type >= 1 && e.type <= 16 && e.area == 2) {
				assertTrue(e.enabled);
				assertTrue(java.util.Arrays.asList(Entity.area_units).contains(e));
				e.health = 1;
				units.add(e);
			}
		}
		assertEquals(2, units.size());
		kill(units.get(0));
		assertFalse(java.util.Arrays.asList(Entity.area_units).contains(units.get(0)));
		assertFalse(Game.game.area_passing_tonext);
		kill(units.get(1));
		assertTrue(app.until(() -> Game.game.area_passing_tonext, 3000));
		SpriteGL arrow = Game.game.sprite_gui.img.WholeSprite.get(10);
		assertTrue(app.until(() -> drawn(arrow), 8000));
	}

	@Test
	public void dialogAndTutorialAreasShowTheirTextsPageByPage() throws Exception {
		app.startLevel(1, 0);
		app.stick(1, 0);
		assertTrue(app.until(() -> Game.state_current == Game.STATE_DIALOG, 5000));
		app.lift(0);
		String[] pages = (String[]) Play.field(Game.game, "dialog_str");
		assertEquals(MainCanvas.lang_get(84).substring(2, MainCanvas.lang_get(84).indexOf('\\')), pages[0]);
		assertEquals(0, ((int[]) Play.field(Game.game, "dialog_face"))[0]);
		assertTrue(app.until(() -> drawn(Game.game.sprite_gui.img.WholeSprite.get(1)), 2000));
		assertTrue(app.until(() -> {
			try {
				return (Integer) Play.field(Game.game, "dialog_counter") == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 12000));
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
		assertEquals(Game.AREA_TYPE_ANIMATION, Game.game.area_value[Game.game.area_current][0]);
		app.lift(0);
		boolean[] struck = new boolean[1];
		assertTrue(app.until(() -> (struck[0] |= Entity.player.action == 36) && !Entity.animation_on, 8000));
		int x = Entity.player.posx;
		app.stick(1, 0);
		app.frames(400);
		assertTrue(Entity.player.posx > x);
		app.lift(0);

		app.stop();
		app.startLevel(1, 0);
		app.warp(3);
		app.stick(1, 0);
		assertTrue(app.until(() -> Game.game.area_current == 3, 3000));
		app.lift(0);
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
}
