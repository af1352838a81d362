package com.talritia.vikings.google;

final class Entity {

	// Globals tables:
	public static short [][] TABLE_DATA;

	// Array of game entities, this includes item drop.
	public static Entity [] entities;
	public static Entity [] effect;

	// Game entity representing player.
	public static Entity player;
	public static Entity boss;
	public static Game game;

	// Set true while a scripted animation is running.
	public static boolean animation_on;

	public static Entity [] area_units;

	public static Entity [] item;

	// Number of items currently held in the item list.
	public static int item_trace;

	// Combo related variables.
	private static int [] combo_buffer;
	private static int combo_time;
	private static int combo_trace;
	public static int combo_chain;
	public static int combo_chain_time;

	// Player level game variables.
	public static boolean player_rage_mode;
	public static int player_rage;

	private static boolean player_frame_changed;
	public static int player_seid;
	public static int player_seid_timer;
	public static int player_lives;
	public static int player_damage;
	private static Entity player_target;
	private static final int SUMMON_MAX;
	public static Entity[] summoned_creatures;
	public static int summoned_count;

	public static int player_action_next;
	public static int player_weapon_time;
	public static int player_weapon;

	public static int SPEED_PLAYER;
	public static int SPEED_ENEMY;


	public static final int ANIM_INDEX_HITTED_2;

	/* Index of animation set for player's specific attack. */
	public static final int ANIM_INDEX_SPECIAL_LEAP_OF_FAITH;
	public static final int ANIM_INDEX_LEAP_OF_FAITH;
	public static final int ANIM_INDEX_SPECIAL_HEAD_SMASH;
	public static final int ANIM_INDEX_STAND_UP;
	public static final int ANIM_INDEX_RAMMING_HIT;
	public static final int ANIM_INDEX_RAMMING;
	public static final int ANIM_INDEX_COMBO_1;

	public static final int ANIM_INDEX_PICKUP;

	public static final int ANIM_INDEX_SPECIAL_WHIRLWIND;
	public static final int ANIM_INDEX_SPECIAL_1;

	public static int RANGE_CLOSE_ENEMY;

	// Range from which player can pickups items.
	private static final int RANGE_GET_ITEM;

	public int action;
	public int action_time;

	// Current animation displaying.
	public byte anim_index;
	public int area;

	private int destx;
	public int desty;
	public int direction;
	public int doser;
	public boolean hitted;

	public int type;
	public int posx;
	public int posy;

	private int vx;
	private int vy;

	// A reference to sprite showing entity (player).
	public AnimatedSprite sprite;
	public byte anim_frame;
	public boolean alive;
	public boolean enabled;
	public boolean active;

	private static final int EFFECT_SPEAR;
	private static final int EFFECT_SPEAR_IMPACT;
	private static final int EFFECT_FIREBALL;
	private static final int EFFECT_FIREBALL_IMPACT;
	private static final int EFFECT_HERO_WHIRLWIND;
	private static final int EFFECT_SURTUR_WHIRLWIND;

	private int [] action_list;
	public short health;

	/**
	 * Applies the reward of item[index] to the player; the item's action field holds its reward
	 * type, and types from 4 up are weapons (type - 4 is the weapon number).
	 */
	public static final void item_pickup(int index) {
		int type = item[index].action;

		// The item will dissapear right away.
		item[index].enabled = false;

		// Here comes the player reward:
		switch (type) {
		// Rage power.
		case 0:
			if (MainCanvas.DEBUG_javo)
				System.out.println("Picked up RAGE");

			if (!MainCanvas.LOWEND) {
				player_rage = 20000;
			} else {
				// The low-end build has no rage meter, so a rage item fires the top super power at
				// once. The 1024 added here keeps the potion count in the low bits so it can be
				// restored afterwards: 3 potions become 1027.
				player.super_power(6);
				player_seid = (1024 + player_seid);
			}
			break;

			// Gain player LIFE points.
		case 1:
			if (MainCanvas.DEBUG_javo)
				System.out.println("Picked up HEALTH");

			// Capped at 1000, so 900 health plus 250 gives 1000, not 1150.
			player.health += 250;

			if (player.health > 1000)
				player.health = 1000;
			break;

		case 2:
			if (MainCanvas.DEBUG_javo)
				System.out.println("Picked up POTIONS");

			// Player can store up to 6 potions.
			if (player_seid < 6)
				++player_seid;
			break;

			// Populate players score.
		case 3:
			if (MainCanvas.DEBUG_javo)
				System.out.println("Picked up GOLD");

			MainCanvas.game_score += 500;

			if (MainCanvas.DEBUG_TESTING)
				System.out.println("Added score: " + 500);

			update_gui_strings();
			break;

		default:
			if (!MainCanvas.LOWEND) {
				player_weapon = type - 4;

				if (MainCanvas.DEBUG_javo)
					System.out.println("New WEAPON: " + player_weapon);

				player_weapon_time = 20000;

				if (!player_rage_mode) {
					// The state change is skipped while rage mode is active.
					game.set_state(17, 16);
				}
			}

			break;
		}

		// Sort items list removing the taken one.
		if (!MainCanvas.LOWEND) {
			// The last used slot is moved into the picked slot so that entries 0 to item_trace - 1
			// stay the live list. process() walks only that range on the full build, so this swap
			// and item_trace must change together.
			if(item_trace - 1 >= 0)
				item[index] = item[item_trace-1];

			--item_trace;
		}
	}

	public static final void update_gui_strings() {
		game.string_buffer[4] = Integer.toString(MainCanvas.game_score);
		// Shown as "x" followed by the lives left beyond the current one.
		game.string_buffer[1] = "x" + (player_lives - 1);
		game.string_buffer[2] = Integer.toString(combo_chain);
	}

	/**
	 * Takes the first disabled slot in effect[]; if none is free the effect is silently dropped.
	 * Positions are fixed point with 10 fraction bits, and the effect is placed 512 units (half a
	 * pixel step) below the given y.
	 */
	private static final void effect_drop(int effect_type, int posx, int posy, int direction) {
		Entity eff;
		int i;
		eff = null;
		i = -1;
		// Looks for a free effect slot.
		for ( ; ; ) {
			i++;
			if (i >= effect.length)
				return;
			if (!effect[i].enabled) {
				eff = effect[i];
				break;
			}
		}
		eff.enabled = true;
		eff.posx = posx;
		eff.posy = posy + 512;
		eff.direction = direction;
		eff.action = effect_type;
		eff.type = 120;

		if (effect_type == EFFECT_FIREBALL) {
			eff.action_time = 0;

			// Direction 2 aims at the player. Other directions fly horizontally half a screen
			// width, left for 1 and right otherwise, converted to fixed point by << 10.
			if (direction == 2) {
				eff.destx = player.posx - eff.posx;
				eff.desty = player.posy - eff.posy;
			} else {
				int Extra_to_invisibility =
					(direction == 1) ? -MainCanvas.game_width_half : MainCanvas.game_width_half;
				eff.destx = Extra_to_invisibility << 10;
				eff.desty = 0;
			}

			// Scales the aim vector to SPEED_PLAYER * 1000 length, then drops 10 bits so destx and
			// desty become per-millisecond steps used by process().
			int[] r = MainCanvas.vector_scale(eff.destx >> 10,
					eff.desty >> 10, SPEED_PLAYER * 1000);
			eff.destx = r[0] >> 10;
			eff.desty = r[1] >> 10;

			// doser and area hold the launch point, so process() can compute the position as start
			// + step * elapsed >> 10 instead of summing per frame.
			eff.doser = eff.posx;
			eff.area = eff.posy;
			if (MainCanvas.LOWEND) {
				eff.anim_set(-1);
				return;
			}
		}

		// Effect 23 plays player animation 24 on the player's own sprite; all others use the
		// shared effect sprite.
		if (effect_type == 23) {
			eff.anim_set(24);
			eff.sprite = player.sprite;
		} else {
			eff.anim_set(effect_type);
			eff.sprite = game.sprite_effects;
		}
	}

	/**
	 * Matches the first two buffered keys against the combo table while the 300 ms window is open.
	 * It returns the combo id, or 0 for none. A match resets the buffer, the timer and the pending
	 * keys.
	 */
	private static final int combo_update() {
		int combo = 0;
		if (combo_time >= 0) {
			if (combo_trace > 1) {
				if (combo_buffer[0] == 3 && combo_buffer[1] == 3) {
					if (MainCanvas.DEBUG_TESTING)
						System.out.println("COMBO_HEAD_SMASH");

					player_damage = TABLE_DATA[4][9];
					combo = 2;
					player.action = 40;
					MainCanvas.snd_play(R.raw.punch1, false);
					player.anim_set(ANIM_INDEX_SPECIAL_HEAD_SMASH);
				} else if (!MainCanvas.LOWEND && combo_buffer[0] == 2 && combo_buffer[1] == 2) {
					if (MainCanvas.DEBUG_TESTING)
						System.out.println("COMBO_LEG_SWEEPER");

					combo = 1;
					player_damage = TABLE_DATA[4][8];
					player.action = 39;
					MainCanvas.snd_play(R.raw.punch2, false);
					player.anim_set(20);
				} else if (combo_buffer[0] == 1 && combo_buffer[1] == 0) {
					if (MainCanvas.DEBUG_TESTING)
						System.out.println("COMBO_WHIRLWIND");

					player_damage = TABLE_DATA[4][10];
					combo = 3;
					player.action = 41;
					player.anim_set(ANIM_INDEX_SPECIAL_WHIRLWIND);
					MainCanvas.snd_play(R.raw.whirl, false);
					effect_drop(EFFECT_HERO_WHIRLWIND, player.posx, player.posy, 1);
					player.hitted = true;
				} else if (combo_buffer[0] == 0 && combo_buffer[1] == 0) {
					if (MainCanvas.DEBUG_TESTING)
						System.out.println("COMBO_RAMM");

					combo = 5;
					player.action = 3;
					player.anim_set(ANIM_INDEX_RAMMING);
				} else if (!MainCanvas.LOWEND && combo_buffer[0] == 4 && combo_buffer[1] == 0) {
					if (MainCanvas.DEBUG_TESTING)
						System.out.println("COMBO_GRAB");

					combo = 4;
					player_action_next = 18;
				}
			}
		} else {
			// Window expired: clears slots above 0 and leaves combo_trace at 0, so the next key
			// starts a fresh sequence.
			while (--combo_trace > 0)
				combo_buffer[combo_trace] = -1;
		}

		if (combo != 0) {
			combo_trace = 0;
			combo_time = 0;
			Game.key_buffer = 0;
		}

		return combo;
	}

	// So player may build up combo attacks.
	public static final void combo_add_key(int combo_key) {
		// Keys beyond the buffer length are ignored. A negative trace left by the expiry loop is
		// raised back to 0 first.
		if (combo_trace < combo_buffer.length) {
			if (combo_trace < 0)
				combo_trace = 0;

			combo_buffer[combo_trace] = combo_key;
			// Each key reopens a 300 ms window; process() counts it down by the frame time.
			combo_time = 300;
			combo_trace++;
		}
	}

	// THIS HANDLES PLAYER KEYPAD INPUT
	private final void key_handling(int dt) {
		// Cancels stack of keys when player action not allows player interaction.
		if (action == 8) {
			// During a super power (action 8) the power and attack bits are dropped so they do not
			// queue up for later. These masks also clear every bit above 0xffffff.
			Game.key_buffer &= 0xffffdf;
			Game.key_buffer &= 0xffffef;
		} else {
			if (action < 9) {

				// Bonus / Special Power active.
				if ((Game.key_buffer & 0x20) != 0 && action < 36) {
					Game.key_buffer &= ~0x20;

					if (player_seid > 0) {
						if (MainCanvas.DEBUG_javo)
							System.out.println("Special POWER thingie!!!");

						super_power(player_seid);
						return;
					}
				}

				// ATTACK
				else if ((Game.key_buffer & 0x10) != 0) {
					Game.key_buffer &= ~0x10;

					if (action != 3) {
						action = 36;
						MainCanvas.snd_play(R.raw.sword1, false);
						anim_set(ANIM_INDEX_COMBO_1);
						player_damage = TABLE_DATA[4][0];

						// An attack next to an enabled item turns into a pickup instead,
						// overriding the attack set just above.
						for (int i = 0; i < item.length; i++) {
							Entity pickup = item[i];

							if (pickup.enabled) {
								if (withing_range(pickup, RANGE_GET_ITEM)) {
									MainCanvas.snd_play(R.raw.pickup, false);
									action = 9;
									anim_set(ANIM_INDEX_PICKUP);
									break;
								}
							}
						}
					} else {
						action = 4;
						anim_set(ANIM_INDEX_RAMMING_HIT);
						hitted = true;
						player_damage = TABLE_DATA[4][7];
					}

					player_target = null;
				}
			}

			// Any key cancels ramming.
			if (action == 3 && Game.key_buffer != 0) {
				idle_set();
			}

			if (health > 0)
				combo_update();

			// Animation 22 lets the player steer without switching the action to walking.
			if (action == 0 || action == 1 || anim_index == 22) {
				// Movement speed scales with elapsed time.
				int dv = dt * SPEED_PLAYER;

				vy = 0;
				vx = 0;

				// Up beats down and right beats left when both are held.
				if ((Game.key_buffer & 1) != 0) {
					vy = -dv;
				} else if ((Game.key_buffer & 2) != 0) {
					vy = dv;
				}

				if ((Game.key_buffer & 4) != 0) {
					vx = dv;
				} else if ((Game.key_buffer & 8) != 0) {
					vx = -dv;
				}

				if ((vx != 0 || vy != 0) && anim_index != 22)
					action = 1;
			}
		}
	}

	private final void super_power(int power_level) {
		player_seid_timer = 2000;
		action = 8;
		hitted = false;

		if (power_level < 3) {
			anim_set(ANIM_INDEX_SPECIAL_LEAP_OF_FAITH);
			player_damage = TABLE_DATA[4][12];
			// Sets the timer to the time needed to reach frame 6 of the leap. process() also ends
			// the power early once frame 6 is shown.
			action_time = (this.sprite.anim_duration[ANIM_INDEX_SPECIAL_LEAP_OF_FAITH] * 6)
					/ this.sprite.frame_count[ANIM_INDEX_SPECIAL_LEAP_OF_FAITH];
		} else if (power_level < 6) {
			player_damage = TABLE_DATA[4][13];
			anim_set(ANIM_INDEX_SPECIAL_1);
			action_time = 2000;
		} else {
			player_damage = TABLE_DATA[4][14];
			anim_set(ANIM_INDEX_SPECIAL_1);
			action_time = 2000;
		}

		if (!MainCanvas.VIBRATION_UNSUPPORTED && !MainCanvas.LOWEND)
				MainCanvas.vibrate(1000);

		MainCanvas.snd_play(MainCanvas.LOWEND? R.raw.berserk : R.raw.seid, false);
	}

	/**
	 * Runs one frame of input, player, enemies, summons, items and effects. It returns true when
	 * no enemy remains active in the area.
	 */
	public static final boolean process(int delta_time) throws Exception {
		boolean area_cleared;
		combo_time -= delta_time;
		combo_chain_time -= delta_time;

		if (combo_chain_time < 0)
			combo_chain = 0;

		if (!MainCanvas.LOWEND) {
			if (!animation_on) {
				if (!game.state_repositing_camara)
					// Player keypad input is blocked while the camera repositions.
					player.key_handling(delta_time);
			} else {
				// Scripted sequence drives the player.
				player.scripted_handling();
			}
		} else if (!game.state_repositing_camara) {
			player.key_handling(delta_time);
		}

		player.player_process(delta_time);

		// ENTITIES
		area_cleared = true;
		int enemies_velocities = delta_time * SPEED_ENEMY;

		for (int i = 0; i < entities.length; i++) {
			Entity e = entities[i];

			// Dying units (actions 12 and 16) keep animating even while disabled, because the
			// blink toggles enabled.
			if (!e.alive || e.type == 0)
				continue;

			if (e.action == 12 || e.action == 16) {
				e.dead_process(delta_time);
				e.anim_process(delta_time);
				continue;
			}

			if (!e.enabled)
				continue;

			if (!MainCanvas.LOWEND && e.type >= 18 && e.type <= 22) {
				area_cleared = false;

				// Type 19 moves at player speed.
				e.action_process(delta_time,
						(e.type == 19) ? SPEED_PLAYER * delta_time
						: enemies_velocities);

				// Enemies freeze their animation while the player's super power plays.
				if (player.action != 8)
					e.anim_process(delta_time);
			} else {
				if(e.type != 17) {
					area_cleared = false;
					e.action_process(delta_time, enemies_velocities);
				} else {
					// Type 17 takes a hit every frame, pushed away from the side the player is on.
					int gotHit = ((player.posx - e.posx) < 0)? 1 : 0;
					e.gets_hit(gotHit);
				}

				if (player.action != 8)
					e.anim_process(delta_time);
			}
		}

		if (summoned_creatures != null && !Entity.animation_on) {
			summoned_count = 0;
			for (int i = SUMMON_MAX; --i >= 0; ) {
				Entity e = summoned_creatures[i];
				if (!e.alive)
					continue;

				if (e.action == 12 || e.action == 16) {
					e.dead_process(delta_time);
					e.anim_process(delta_time);
					continue;
				}

				if (!e.enabled)
					continue;

				++summoned_count;
				area_cleared = false;

				if (!MainCanvas.LOWEND && e.type == 22) {
					e.boss_arm_process(delta_time, enemies_velocities);
				} else {
					e.action_process(delta_time, enemies_velocities);
				}

				e.anim_process(delta_time);
			}
		}

		if (player.action == 8) {
			if (player.anim_index == ANIM_INDEX_LEAP_OF_FAITH && player_frame_changed && player.anim_frame >= 6) {
				player_seid_timer = 0;
			}

			// Ending takes two frames: the first sets hitted, and the next returns to idle and
			// restores the potion count stored below the 1024 marker.
			if (player_seid_timer <= 0) {
				if (!player.hitted) {
					player.hitted = true;
				} else {
					player.idle_set();

					if (player_seid > 1024) {
						player_seid -= 1024;
					} else {
						player_seid = 0;
					}
				}
			}
		}

		// The low-end build keeps items in place, so it scans the whole array instead of the first
		// item_trace entries.
		for (int i = ((MainCanvas.LOWEND)? item.length : item_trace); --i >= 0;) {
			Entity e = item[i];

			if (!e.enabled || e.action < 4)
				continue;

			e.anim_process(delta_time);
		}

		// Note: Effects.
		for (int i = effect.length; --i >= 0;) {
			Entity e = effect[i];

			if(!e.enabled) {
				continue;
			}

			if (e.action == EFFECT_SPEAR) {
				if(e.withing_range(player, RANGE_CLOSE_ENEMY) && player.action != 6) {
					e.posx = player.posx;
					e.posy = player.posy;

					player.get_damage(TABLE_DATA[3][0], e);
					effect_drop(EFFECT_SPEAR_IMPACT, player.posx, player.posy, e.direction);
					e.enabled = false;
				}

				int posx = e.posx;
				posx += ((e.direction == 1) ? -SPEED_PLAYER : SPEED_PLAYER) * delta_time;
				e.posx = posx;
			} else if (e.action == EFFECT_FIREBALL) {
				// The fireball needs to come twice as close as a spear before it hits.
				if (e.withing_range(player, RANGE_CLOSE_ENEMY >> 1) && player.action != 6) {
					player.get_damage(TABLE_DATA[4][18], e);
					effect_drop(EFFECT_FIREBALL_IMPACT, player.posx, player.posy, e.direction);
					e.enabled = false;
				} else {
					e.anim_process(delta_time);

					e.action_time = e.action_time + delta_time;
					e.posx = e.doser + ((e.destx * e.action_time) >> 10);
					e.posy = e.area + ((e.desty * e.action_time) >> 10);
				}

				// Leaving the top of the area bursts the fireball at the player; leaving the
				// bottom just removes it.
				if (e.posy < 0) {
					e.enabled = false;
					effect_drop(EFFECT_FIREBALL_IMPACT, player.posx, player.posy,
							e.direction);
				} else if (e.posy > Game.PLAYABLE_AREA_SHIFTED) {
					e.enabled = false;
				}
			} else {
				if (!MainCanvas.LOWEND) {
					if(e.anim_index == EFFECT_SURTUR_WHIRLWIND) {
						e.posx = boss.posx;
						e.posy = boss.posy + 1024;
						e.enabled = (boss.action != 29);
					}
				} else if (e.action == 23) {
					e.posx = player.posx;
					e.posy = player.posy + 1024;
				}

				e.anim_process(delta_time);
			}

			if (!MainCanvas.LOWEND) {
				if(e.anim_ended()) {
					if(e.anim_index == EFFECT_SURTUR_WHIRLWIND) {
						// The boss whirlwind loops until the boss reaches action 29.
						e.anim_set(EFFECT_SURTUR_WHIRLWIND);
					} else {
						e.enabled = false;
					}
				}
			} else {
				if (e.anim_index >= 0 && e.anim_ended())
					e.enabled = false;

			}

			// If it leave screen.
			if ((e.posx >> 10) < game.camera_posx || (e.posx >> 10) > (game.camera_posx + MainCanvas.game_width)) {
				e.enabled = false;
				continue;
			}
		}

		// Wave is over for features after, as aplicable.
		if (area_cleared) {
			// Spawns more enemies.
			if (game.mode == 1) {
				area_cleared = launch_next_wave();
			}

			// Clears references to the previous area's units.
			MainCanvas.clear_references_safely(Entity.area_units);

			if (!game.area_passing_tonext) {
				// Screen starts moving to next area.
				game.area_passing_tonext = true;

				// The camera only needs to scroll when the player is past the screen centre.
				if (((player.posx >> 10) - MainCanvas.game_width_half) > game.camera_posx) {
					game.state_repositing_camara = true;
				}

				if (game.mode == 1 && area_cleared) {
					game.set_state(4, 12);
				}
			}
		}

		// Camera repositioning - is release back control to player input.
		if (game.mode == 1) {
			game.state_repositing_camara = false;
			game.area_passing_tonext = false;
		}
		return area_cleared;
	}

	/**
	 * Opens waves 1 to 3 in turn, enabling waiting units whose doser equals the new wave number.
	 * It returns true when no unit joined.
	 */
	public static final boolean launch_next_wave() {
		Entity ent;
		boolean cleared;
		cleared = true;

		// May launch more enemies.
		if (game.enemies_doser < 3) {
			game.enemies_doser++;

			for (int c = 0; c < entities.length; c++) {
				ent = entities[c];

				if (ent.alive && !ent.enabled) {
					// Activates spawn wave.
					if (ent.type != 0) {
						if (game.enemies_doser == ent.doser) {
							ent.enabled = true;
							ent.active = true;
							cleared = false;
						}
					}
				}
			}
		}
		return cleared;
	}

	/**
	 * The vertical tolerance is a quarter of the horizontal: range 400 accepts a y gap of up to
	 * 100.
	 */
	private final boolean withing_range(Entity u, int range) {
		return((Math.abs(u.posx - this.posx) <= range) &&
				(Math.abs(u.posy - this.posy) <= range >> 2));
	}
	
	private final void dead_process(int dt) {
		if (player.action == 8) {
			return;
		}

		action_time -= dt;

		if (action == 12) {
			if (anim_ended()) {
				if (summoned_creatures != null) {
					if (isUnit()) {
						// On the full build this matches types 1, 5, 9, 13 and so on.
						if (MainCanvas.LOWEND?
								(type == 4 || type == 10)
								: ((type - 1 & 3) == 0)) {
							summons_die();
						}
					}
				}

				action = 16;
				action_time = 1000;

				if (!MainCanvas.LOWEND) {
					if (!Entity.animation_on
							&& MainCanvas.current_level == 1 && type == 4) {
						animation_start(1);
						setAnimationActor(1, this);
					}
				}
			}
		} else {
			if (!MainCanvas.LOWEND) {
				if (Entity.animation_on) {
					// Keeps this unit shown while the scripted animation runs.
					if (MainCanvas.current_level == 1 && type == 4) {
						enabled = true;
					}

					return;
				}
			}

			// Local action timer controls PLAYER & GENERIC death properties.
			if (action_time <= 0) {
				if (type == 0) {
					--player_lives;
					action_time = 900;

					if (!MainCanvas.LOWEND) {
						if (player_rage_mode) {
							game.set_state(13, 14);
							player_rage_mode = false;

							player_weapon_time = 0;
						}
					}

					if (player_lives <= 0) {
						game.set_state(5, -1);

						if (!MainCanvas.LOWEND) {
							player_rage_mode = false;
							player_rage = 0;
						}
						player_seid = 0;
						player_damage = 1000;
						player_weapon = 0;
						MainCanvas.game_score = 0;

						if (MainCanvas.DEBUG_TESTING)
							System.out.println("Player dead -> Retry. Score cleared");

						player_lives = 3;
						health = 1000;
					} else {
						// Player character was killed, but not game over yet.
						behaviour_animation_set(7);
						health = 1000;
						// Holds 2000, used as a post-respawn timer.
						doser = 2 * 1000;
						alive = true;
						enabled = true;
					}

					update_gui_strings();
				} else {
					alive = false;
					enabled = false;

					if (type >= 18 && type <= 21) {
						if (game.mode == 2) {
							game.set_state(4, -1);
						}
					}
				}
			} else {
				// Blinks while dying.
				enabled = (game.currentTimeMillis & 511) > 255;
			}
		}
	}
	
	private final void knock_back_handle(int dt) {
		if (type != 19) {
			posx += 0;
			collision_check(dt);
		}

		if (action_time <= 0) {
			if (!MainCanvas.LOWEND
					&& Entity.animation_on
					&& this.action_list != null
					&& this.action_list[action_list.length - 1] == 2056) {
				action = 27;
			}
			else if (health > 0) {
				action = 7;
				anim_set(ANIM_INDEX_STAND_UP);

				if (type < 18) {
					// Knocked off screen.
					if(this.posx >> 10 > game.camera_posx + MainCanvas.game_width
						|| this.posx >> 10 < game.camera_posx) {
						behaviour_animation_set(23);
					}
				}
			}
			else {
				action = 16;
				action_time = 1000;
				if (type == 19) {
					anim_set(9);
					// Sets the frame index to the frame count, which leaves the animation on its
					// end.
					anim_frame = (byte)sprite.tile_id[anim_index].length;
				}
			}
		}
	}

	public final void idle_set() {
		action = 0;
		if (anim_index != 0) {
			anim_set(0);
		}
		hitted = false;
	}

	private final void wait(int time) {
		action = 22;
		action_time = time;
		anim_set(0);
		hitted = false;
	}
	
	private final void face_player() {
		// Direction 0 faces right, 1 faces left. When both x values are equal it turns left.
		direction = (player.posx - this.posx > 0) ? 0 : 1;
	}

	private final void set_hitted() {
		action = 6;
		action_time = 350;
		// Alternates between the two hit animations so repeated hits do not restart the same one.
		anim_set((anim_index == 3)?
				ANIM_INDEX_HITTED_2
				: 3);
	}

	/**
	 * Unit types start at 0 and end at 12 on the low-end build, or 16 otherwise, so the player
	 * counts as a unit.
	 */
	public final boolean isUnit() {
		return(MainCanvas.LOWEND?
				(type >= 0 && type <= 12) :
				(type >= 0 && type <= 16));
	}
}
