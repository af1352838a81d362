package com.talritia.vikings.google;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Plays the app on the host: Robolectric starts the activity but runs no GL thread and has no
 * touch screen, so this drives the renderer frame by frame and turns taps into MotionEvents on the
 * view. Run with mvn -q test -Dtest=Play [-Dplay.seconds=N] [-Dplay.taps="ms:x,y;..."]
 * [-Dplay.level=N], the last as if the game had been saved at level N.
 * The tests use the same driving code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class Play {
	static final int FRAME_MS = 60;
	static final String[] GAME_STATES = { "loading game", "loading level", "fade out", "briefing", "end level", "retry", "paused",
			"paused help", "paused exit", "fade in", "stage completed", "debug", "playing", "berserker show", "berserker undo",
			"berserker loading", "weapon loading", "weapon show", "dialog", "exit to menu", "mode completed", "end game" };

	ActivityController<MainMIDlet> controller;
	MainMIDlet midlet;
	final TreeMap<Integer, int[]> fingers = new TreeMap<Integer, int[]>();
	long startedAt;
	int lastCanvasState = -1, lastGameState = -1;

	/** Starts the app as a fresh install, the surface created and sized 1920x1080. */
	void start() {
		// The old canvas is finished and dropped so its loop ends and state shared with the next
		// start is not reused.
		if (MainMIDlet.canvas != null) {
			MainMIDlet.canvas.finished = true;
			MainMIDlet.canvas = null;
		}
		// Records are static, so zeroing them stands for a fresh install.
		Arrays.fill(MainCanvas.recordset, 0);
		MainCanvas.snd_unload_all();
		controller = Robolectric.buildActivity(MainMIDlet.class).setup();
		midlet = controller.get();
		// No GL thread here, so the surface callbacks are called by hand; all tap coordinates
		// assume 1920x1080.
		midlet.renderer.onSurfaceCreated(null, null);
		midlet.renderer.onSurfaceChanged(null, 1920, 1080);
		startedAt = System.currentTimeMillis();
	}

	/** One frame: the renderer draws, the main looper runs what was posted to it. */
	void frame() {
		midlet.renderer.onDrawFrame(null);
		// Real sleep gives the game thread one frame of wall time; frames() counts wall time, so
		// 300 ms makes at most five frames.
		sleep(FRAME_MS);
		// Advances the main looper's clock so what was posted to it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		report();
	}

	void frames(int ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			frame();
		}
	}

	/** Puts finger id down at x, y, or moves it there when it is already down. */
	void finger(int id, int x, int y) {
		// The first finger sends ACTION_DOWN, any further finger ACTION_POINTER_DOWN.
		boolean down = !fingers.containsKey(id);
		fingers.put(id, new int[] { x, y });
		send(down ? (fingers.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN) : MotionEvent.ACTION_MOVE, id);
	}

	void lift(int id) {
		// Removed only after sending, so the up event still lists the lifted finger.
		send(fingers.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, id);
		fingers.remove(id);
	}

	private void send(int action, int id) {
		int n = fingers.size(), i = 0;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		// TreeMap keeps pointer indexes in ascending id order.
		for (Map.Entry<Integer, int[]> f : fingers.entrySet()) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = f.getKey();
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = f.getValue()[0];
			coords[i].y = f.getValue()[1];
			if (f.getKey() == id && action != MotionEvent.ACTION_MOVE) {
				// Down and up carry the pointer's index: the second of two fingers put down gives
				// ACTION_POINTER_DOWN (5) | 1 << 8 = 261.
				action |= i << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			}
			i++;
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		midlet.view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap with a free finger: down until the game thread has seen it, then lifted. */
	void tap(int x, int y) {
		// The screen's left half belongs to pointerLeft, the right half to pointerRight.
		CustomPointer p = x < MainCanvas.trueScreenWidth / 2 ? MainMIDlet.canvas.pointerLeft : MainMIDlet.canvas.pointerRight;
		// One above the highest held id, so a held joystick finger 0 stays down.
		int id = fingers.isEmpty() ? 0 : fingers.lastKey() + 1;
		finger(id, x, y);
		// Up to 20 frames for the game thread to check the press, then one more frame before
		// lifting.
		for (int i = 0; i < 20 && p.pressed && p.realpressed && !p.alreadychecked; i++) {
			frame();
		}
		frame();
		lift(id);
		released(p);
		frames(2 * FRAME_MS);
	}

	/** Plays frames until the game thread has handled the pointer's release. */
	void released(CustomPointer p) {
		for (int i = 0; i < 20 && p.released; i++) {
			frame();
		}
		// the release is handled in the loop pass that cleared the flag: wait for the next pass
		Object handled = field(MainMIDlet.canvas, "last_logic_call");
		// Waits until last_logic_call changes, at most 20 frames.
		for (int i = 0; i < 20 && handled.equals(field(MainMIDlet.canvas, "last_logic_call")); i++) {
			frame();
		}
	}

	/**
	 * Starts a game the way a menu button does, with the game loop held meanwhile, and plays until
	 * the level is loaded and in play; a briefing is skipped with the back icon.
	 */
	void startFrom(TouchView.onClickListener button) {
		// Holding the loop and sleeping two frames lets the current pass finish, so onClick does
		// not run alongside it.
		MainMIDlet.canvas.paused = true;
		sleep(2 * FRAME_MS);
		button.onClick(null, null);
		MainMIDlet.canvas.paused = false;
		// At most 200 frames; the back icon at 1700, 70 skips a briefing.
		for (int i = 0; i < 200 && Game.state_current != Game.STATE_PLAYING; i++) {
			if (Game.state_current == Game.STATE_BRIEFING) {
				tap(1700, 70);
			}
			frame();
		}
	}

	/** Starts with a short logo and plays until the main menu shows. */
	void startInMenu() {
		MainCanvas.DELAY_DEFAULT = 300;
		start();
		toMenu();
	}

	void toMenu() {
		// The menu may be null just after the state changes; there is no frame limit here.
		while (MainCanvas.current_state != MainCanvas.STATE_MENU || MainMIDlet.canvas.menu == null) {
			frame();
		}
	}

	/** Taps the middle of where the view is drawn. */
	void tap(TouchView v) {
		int x = v.getAbsoluteX() + v.getWidth() / 2, y = v.getAbsoluteY() + v.getHeight() / 2;
		// Anchor bits 1 and 2 centre the view on its position, 8 and 0x20 align its right or
		// bottom edge there; subtracting finds the real middle.
		x -= ((v.anchor & 1) != 0 ? v.getWidth() / 2 : 0) + ((v.anchor & 8) != 0 ? v.getWidth() : 0);
		y -= ((v.anchor & 2) != 0 ? v.getHeight() / 2 : 0) + ((v.anchor & 0x20) != 0 ? v.getHeight() : 0);
		tap(x, y);
	}

	/** The dialog the layer shows, or null. */
	static TouchDialog dialog(TouchView layer) {
		for (TouchView v : layer.child) {
			if (v instanceof TouchDialog) return (TouchDialog) v;
		}
		return null;
	}

	/** The child that shows the text, a text button's label included; null text finds the close button. */
	static TouchView find(TouchView parent, String text) {
		for (TouchView v : parent.child) {
			String shown = v instanceof TouchTextView ? ((TouchTextView) v).text : v instanceof TouchButton && ((TouchButton) v).tchild != null ? ((TouchButton) v).tchild.text : null;
			// Null text matches only a button without a label.
			if (text == null ? v instanceof TouchButton && shown == null : text.equals(shown)) return v;
		}
		return null;
	}

	/** Holds the joystick toward dx, dy, each -1, 0 or 1. */
	void stick(int dx, int dy) {
		// The stick is centred at 240, 905; stick(1, 0) holds 400, 905, stick(0, -1) holds 235,
		// 755.
		finger(0, 240 + (dx == 0 ? -5 : dx * 160), 905 + dy * 150);
	}

	void fire() {
		tap(1780, 890);
	}

	/** A quick touch, lifted as soon as the game thread has seen it, as in a joystick gesture. */
	void flick(int dx, int dy) {
		stick(dx, dy);
		CustomPointer p = MainMIDlet.canvas.pointerLeft;
		for (int i = 0; i < 10 && p.pressed && p.realpressed && !p.alreadychecked; i++) {
			frame();
		}
		lift(0);
		for (int i = 0; i < 10 && p.released; i++) {
			frame();
		}
	}

	/** Plays frames until the condition holds, at most ms long; says whether it held. */
	boolean until(java.util.function.BooleanSupplier condition, int ms) {
		// The condition is checked before each frame; if it already holds, no frame runs.
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); frame()) {
			if (System.currentTimeMillis() > end) return false;
		}
		return true;
	}

	/** Starts with the saved level, the furthest level reached and the won flag, and opens the level selection. */
	MenuLevelSelection levelSelection(int saved, int furthest, int won) {
		MainCanvas.DELAY_DEFAULT = 300;
		start();
		// Set after start(), which zeroes the records, and before the menu is built.
		MainCanvas.recordset[5] = saved;
		MainCanvas.recordset[9] = furthest;
		MainCanvas.recordset[6] = won;
		toMenu();
		tap(MainMIDlet.canvas.menu.play);
		return MainMIDlet.canvas.select_game;
	}

	/** Continues a game saved at the level, then plays past the briefing and the intro. */
	void startLevel(int level, int difficulty) {
		MenuLevelSelection select = levelSelection(level, level, 0);
		MainCanvas.recordset[7] = difficulty;
		tap(select.continueGame);
		until(() -> {
			if (Game.state_current == Game.STATE_BRIEFING) tap(1700, 70);
			return Game.state_current == Game.STATE_PLAYING && !Entity.animation_on;
		}, 20000);
	}

	/** Puts the player just before the area's trigger, the areas before it passed. */
	void warp(int area) {
		for (int i = 0; i < area; i++) {
			Game.game.area_visited[i] = true;
		}
		// Positions are pixels << 10, so TILE_SIZE << 9 is half a tile before the trigger; the
		// camera is clamped at 0.
		Entity.player.posx = Game.game.area_position_trigger[area] - (Game.TILE_SIZE << 9);
		Game.game.camera_posx = Game.game.sector_limit_left = Math.max(0, (Entity.player.posx >> 10) - MainCanvas.view_width_half);
		Game.game.sector_limit_right = Game.game.camera_posx + MainCanvas.view_width;
	}

	/**
	 * Plays until done: dialogs are skipped, an open sector is walked through, and enemies in play
	 * are weakened to one hit and struck with the special power; a boss only once its script has
	 * handed control back. The dialogs shown are collected in dialogs.
	 */
	boolean fight(java.util.function.BooleanSupplier done, java.util.Set<String> dialogs, int ms) {
		java.util.Set<Entity> weakened = new java.util.HashSet<Entity>();
		return until(() -> {
			if (done.getAsBoolean()) return true;
			if (Game.state_current == Game.STATE_DIALOG || Game.state_current == Game.STATE_BRIEFING) {
				dialogs.add(((String[]) field(Game.game, "dialog_str"))[0]);
				tap(1700, 70);
			} else if (Game.state_current == Game.STATE_PLAYING && Game.game.area_passing_tonext && Game.game.mode != 1) {
				stick(1, 0);
			} else if (Game.state_current == Game.STATE_PLAYING && Entity.player.action == 0 && !Entity.animation_on) {
				boolean target = false;
				java.util.List<Entity> enemies = new java.util.ArrayList<Entity>(Arrays.asList(Entity.entities));
				if (Entity.summoned_creatures != null) enemies.addAll(Arrays.asList(Entity.summoned_creatures));
				for (Entity e : enemies) {
					// Entries outside these types, disabled, dead or in these actions are neither
					// targeted nor weakened.
					if (e.type < 1 || e.type > 22 || e.type == 17 || !e.enabled || !e.alive || e.action == 12 || e.action == 16 || e.action == 13) continue;
					if (e == Entity.boss) {
						int[] script = (int[]) field(e, "action_list");
						int control = 0;
						while (script[control] != Entity.ACTION_COMMAND_RESTORE_PLAYER_CONTROL) control++;
						// A boss counts only once its script has passed that command.
						if ((Integer) field(e, "action_index") < control) continue;
					}
					// Health is set to 1 only the first time an entity is seen, so the damage it
					// takes later is real.
					if (weakened.add(e)) e.health = 1;
					target = true;
				}
				if (target) {
					// player_seid is set to 1 before finger 1 holds the fire spot for one second.
					Entity.player_seid = 1;
					finger(1, 1780, 890);
					frames(1000);
					lift(1);
				}
			}
			return false;
		}, ms);
	}

	/** The value of a field that the target's class declares; a static one is read through any instance. */
	static Object field(Object target, String name) {
		try {
			// Only fields declared by the runtime class are found; an inherited one throws.
			java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The settings as the app last saved them. */
	static int[] saved() throws Exception {
		RecordStore r = RecordStore.openRecordStore("config", false);
		// Only the first record is read, as RECORDSET_CANT ints; a shorter record throws
		// EOFException.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.enumerateRecords(null, null, false).nextRecord()));
		r.closeRecordStore();
		int[] values = new int[MainCanvas.RECORDSET_CANT];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}


	void stop() {
		// Ends the canvas loop so no game thread carries on into the next test.
		MainMIDlet.canvas.finished = true;
	}

	void report() {
		if (MainCanvas.current_state != lastCanvasState) {
			lastCanvasState = MainCanvas.current_state;
			System.out.println(at() + "canvas state " + lastCanvasState + " (" + (lastCanvasState == MainCanvas.SUBSTATE_GFLOGO ? "logo"
					: lastCanvasState == MainCanvas.STATE_MENU ? "main menu" : lastCanvasState == MainCanvas.STATE_SELECT_GAME
					? "level selection" : lastCanvasState == MainCanvas.STATE_INGAME ? "in game" : "other") + ")");
		}
		if (MainMIDlet.canvas.game != null && Game.state_current != lastGameState) {
			lastGameState = Game.state_current;
			// A state without an entry in GAME_STATES throws here.
			System.out.println(at() + "game state " + lastGameState + " (" + GAME_STATES[lastGameState] + ")");
		}
	}

	String at() {
		return String.format("%6d ms  ", System.currentTimeMillis() - startedAt);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void play() {
		int seconds = Integer.getInteger("play.seconds", 6);
		String[] taps = System.getProperty("play.taps", "").split(";");
		start();
		// play.level sets both the saved and the furthest level.
		MainCanvas.recordset[5] = MainCanvas.recordset[9] = Integer.getInteger("play.level", 0);
		int next = 0;
		long lastCount = 0;
		while (System.currentTimeMillis() - startedAt < seconds * 1000L) {
			long now = System.currentTimeMillis() - startedAt;
			// Taps must be listed in time order, at most one per frame; an empty property gives
			// one empty entry, which is skipped.
			if (next < taps.length && !taps[next].isEmpty() && now >= Long.parseLong(taps[next].split(":")[0])) {
				String[] xy = taps[next++].split(":")[1].split(",");
				System.out.println(at() + "tap " + xy[0] + "," + xy[1]);
				tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			}
			frame();
			if (now - lastCount >= 1000) {
				lastCount = now;
				int sprites = 0, rects = 0, lines = 0;
				for (RenderObject r : GLRenderer.batch.sprites) {
					if (r instanceof SpriteGL) sprites++;
					else if (r instanceof Rect) rects++;
					else if (r instanceof Line) lines++;
				}
				System.out.println(at() + "frame: " + sprites + " sprites, " + rects + " rects, " + lines + " lines");
			}
		}
		stop();
	}
}
