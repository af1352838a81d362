package com.talritia.vikings.google;

import java.io.DataInputStream;
import java.io.IOException;

final class Entity {
	public static short[][] TABLE_DATA;
	public int posx;
	public int posy;
	public final static int TAG_SECTOR;
	public final static int TAG_DIFICULTY;
	public AnimatedSprite sprite;
	public int type;
	public static final int ANIM_INDEX_HITTED_2;
	public static final int ANIM_INDEX_STAND_UP;
	public static final int ANIM_INDEX_ATTACK;
	public static final int ANIM_INDEX_GRABBED;
	public static final int ANIM_INDEX_RAMMING_GIANT;
	public static final int ANIM_INDEX_SUMMON_CREATURE_GOBLIN;
	public static final int ANIM_INDEX_SUMMON_CREATURE_UNDEAD;
	public static final int ANIM_INDEX_SUMMON_CREATURE_THRALL;
	public static final int ANIM_INDEX_SUMMON_CREATURE_GIANT;
	public static final int ANIM_INDEX_COMBO_1;
	public static final int ANIM_INDEX_SPECIAL_STUNNED;
	public byte anim_index;
	public byte anim_frame;
	public boolean alive;
	public boolean enabled;
	public boolean active;
	public int action;
	public int action_time;
	private int anim_time;
	private int action_index;
	private int[] action_list;
	public byte[] inventory;
	public int area;
	public int desty;
	private int destx;
	public int direction;
	public boolean hitted;
	private int vx;
	private int vy;
	public int doser;
	public short health;
	public static Game game;
	public static Entity player;
	public static Entity boss;
	public static Entity boss_arm_left;
	public static Entity boss_arm_right;
	public static int enemies_active;
	public static int combo_chain;
	public static int combo_chain_time;
	public static boolean animation_on;
	public static int player_seid_timer;
	public static int player_combo_bits;
	public static int player_rage;
	public static int player_action_next;
	public static boolean player_rage_mode;
	public static int summoned_count;
	public static int RANGE_CLOSE;
	public static int RANGE_CLOSE_ENEMY;
	private final static int EFFECT_SURTUR_WHIRLWIND;
	public static int ROOF_HEIGHT;
	public static int ARM_HEIGHT;
	public static int JUMP_AWAY_HEIGHT;
	public static int DECORATION_BARREL_WIDTH;
	public static int DECORATION_BARREL_HEIGHT;
	private static int[][] BEHAVIOUR_DEFAULT_TYPE;

	private final void knock_back() {
		// Types 17, entities already in action 13 and the player in rage mode are not knocked
		// back; vibration below still applies to the player.
		if (!((type == 17) || (action == 13) || ((type == 0) && player_rage_mode))) {
			if (type < 21) {
				action = 13;
				MainCanvas.snd_play(R.raw.seid, false);
				// Types 13 to 16 use animation 11 for the knock back, all others use 2.
				anim_set((type < 13) || (type > 16) ? 2 : 11);
			} else if ((MainCanvas.LOWEND == false) && (type < 22)) {
				MainCanvas.snd_play(R.raw.hit, false);
				anim_set(ANIM_INDEX_HITTED_2);
			}
			action_time = 900;
			hitted = false;
		}
		if (((MainCanvas.VIBRATION_UNSUPPORTED == false) && (MainCanvas.LOWEND == false)) && (type == 0))
			MainCanvas.vibrate(300);
	}

	private final void behaviour_restart() {
		if (enabled && (action_index > 0)) {
			while (--action_index >= 0 && action_list[action_index] != 2058);
		} else {
			action_index = -1;
		}
		enabled = true;
		if (type == 0) {
			action = 0;
			action_time = 0;
		} else {
			if (!active) {
				enemies_active++;
				active = true;
			}
			behaviour_next();
		}
	}

	private final void behaviour_on_event(int action_command_event) {
		int entity_action;
		int i = action_index;
		while (--i >= 0) {
			// A 2816 entry with a zero remainder means continue at the entry right after it;
			// otherwise the remainder is the target index. Finding a 2058 marker first ends the
			// search and resumes from that marker.
			if (action_command_event == 2816) {
				if (action_list[i] >= 2816) {
					entity_action = (action_list[i] - 2816);
					if (MainCanvas.DEBUG_javo) {
						System.out.println(toString() + " -<>- On hit! JUMPING TO {" + ((entity_action == 0) ? (i + 1) : entity_action) + "}: " + action_list[(entity_action == 0) ? (i + 1) : entity_action]);
					}
					if (entity_action == 0) {
						entity_action = (i + 1);
					}
					behaviour_jump_to(entity_action);
					return;
				} else if (action_list[i] == 2058) {
					action_index = i;
					behaviour_next();
					return;
				}
				continue;
			} else if ((action_command_event == 2688) && ((action_list[i] > 2688) && (action_list[i] < 2816))) {
				if (MainCanvas.DEBUG_javo) {
					System.out.println(toString() + " dealing with death... jumping to " + (action_list[i] - 2688));
				}
				behaviour_jump_to(action_list[i] - 2688);
				return;
			} else {
				continue;
			}
		}
		// No handler found scanning back from the current step, so the behaviour starts over.
		behaviour_restart();
	}

	private final void behaviour_jump_to(int action_list_index) {
		// Stores one less than the target because behaviour_next increments before reading.
		action_index = action_list_index - 1;
		behaviour_next();
	}

	private final void behaviour_next() {
		int action_number = 0;

		hitted = false;
		// While the player is knocked down, grabbed or dying and no scripted animation runs,
		// ordinary units pause instead of advancing, unless they are already dying or in action 6.
		if (!animation_on && ((type <= 18) && ((player.action == 12) || (player.action == 13) || (player.action == 16)))) {
			if ((action != 12) && (action != 6)) {
				wait(2500);
			}
		} else {
			// Dead units and units in action 16 or 12 never advance their list.
			if (alive && ((action != 16) && (action != 12))) {
				action_index++;
				if (action_index < action_list.length) {
					action_number = action_list[action_index];
					if (action_number < 2048) {
						// Types 13 to 16 replace any plain action with 11 while the player is in
						// action 3 or 4.
						if ((type >= 13) && (type <= 16)) {
							if ((player.action == 3) || (player.action == 4)) {
								action_number = 11;
							}
						}
						behaviour_animation_set(action_number);
					} else {
						switch (action_number) {
							// Clears the player's own behaviour so it stays idle while the
							// scripted animation runs.
							case 2054: // player gets ready, animation starts
								player.idle_set();
								player.action_index = -1;
								player.action_list = null;
								animation_on = true;
								behaviour_next();
								return;
							case 2055: // player can act again
								animation_on = false;
								behaviour_next();
								return;
							case 2056:
								if (MainCanvas.LOWEND == false) {
									animation_end();
								}
								behaviour_next();
								return;
							case 2057:
								action = 27;
								break;
							case 2058: // restart marker, skipped
								behaviour_next();
								return;
							default:
								break;
						}
						if (action_number >= 2944) {
							// wait command: the remainder is the delay
							player.wait(action_number - 2944);
						}
						// Any value above 2688 lands here, so the 2816 hit handlers and 2689 to
						// 2815 death handlers are skipped in normal flow and only read by
						// behaviour_on_event.
						if ((action_number >= 2816) || (action_number > 2688)) {
							behaviour_next();
						} else if ((action_number >= 2560) && ((action_number < 2816))) {
							behaviour_jump_to(action_number - 2560);
						} else if ((action_number >= 2050) && (action_number <= 2053)) {
							if (MainCanvas.DEBUG_TESTING) {
								System.out.println(toString() + " new_action: " + action_number);
								switch (action_number) {
									case 2050:
										System.out.println(toString() + " -<>- getting in MELEE RANGE to player");
										break;
									case 2051:
										System.out.println(toString() + " -<>- getting in FAR RANGE to player");
										break;
									case 2052:
										System.out.println(toString() + " -<>- getting AWAY from player");
										break;
									case 2053:
										System.out.println(toString() + " -<>- ALIGN with player");
										break;
								}
							}
							action = 1;
							anim_set(1);
						} else if ((action_number >= 2059) && (action_number < 2560)) {
							if (MainCanvas.DEBUG_TESTING) {
								System.out.println(toString() + " posted: ACTION_COMMAND_DIALOG " + (action_number - 2059));
							}
							game.display_dialog(action_number - 2059);
							behaviour_next();
						}
					}
				}
			}
		}
	}

	private final void behaviour_animation_set(int new_action) {
		int last_action = action;

		action = new_action;
		if (MainCanvas.DEBUG_javo && (type >= 18)) {
			System.out.println(toString() + " action[" + action_index + "]: " + action);
		}
		switch (new_action) {
		case 3:			//RAMMING
						action = 2;
						action_time = 500;
						anim_set(type == 20 ? 1 : type == 19 ? 8 : ANIM_INDEX_RAMMING_GIANT);
						if (type == 19) {
							direction = ((player.posx - posx) > 0) ? 0 : 1;
						}
						break;
		case 7:			//STANDING_UP
						anim_set(ANIM_INDEX_STAND_UP);
						break;
		case 10: 		//STUNNED
						wait(2000);
						anim_set(ANIM_INDEX_SPECIAL_STUNNED);
						break;
		case 11: 		//HITTED
						if (MainCanvas.LOWEND == false) {
							action_time = 1000;
							anim_set(13);
						}
						break;
		case 12:		//DEATH
						health = 0;
						// Avoids restarting the death animation when death is applied again.
						if (last_action != 12) {
							anim_set(2);
						}
						// Resetting the index means a later restart reads the list from the top.
						action_index = -1;
						if (type == 0) {
							Game.key_buffer = 0;
							Game.key_fire_time_stamp = 0;
							if ((MainCanvas.VIBRATION_UNSUPPORTED == false) && (MainCanvas.LOWEND == false)) {
								MainCanvas.vibrate(300);
							}
						} else if ((type <= 21) && (type != 17)) {
							if (type < 18) {
								// Score is half the table value times a multiplier growing every 3
								// combo hits, e.g. a value of 100 with combo_chain 7 adds (100 *
								// 3) >> 1 = 150.
								MainCanvas.game_score += ((TABLE_DATA[2][type - 1] * ((combo_chain / 3) + 1)) >> 1);
								if (MainCanvas.DEBUG_TESTING) {
									System.out.println((new StringBuilder(String.valueOf(toString()))).append(" died. Added score: ").append(((TABLE_DATA[2][type - 1] * ((combo_chain / 3) + 1)) >> 1)).toString());
								}
								if (MainCanvas.LOWEND == false) {
									player_rage += TABLE_DATA[1][type - 1];
									// Rage is capped at 20000.
									if (player_rage > 20000) {
										player_rage = 20000;
									}
								}
								if (area >= 0) {
									area_stack_refresh();
								}
							} else {
								anim_set((type == 18) ? 13 : (type == 19) ? 9 : 2);
								if ((MainCanvas.LOWEND == false) && (type == 21)) {
									boss_arm_left.action = 2052;
									boss_arm_right.action = 2052;
								}
							}
						}
						update_gui_strings();
						break;
		case 14: 		//GRABBED
						if (MainCanvas.LOWEND == false) {
							anim_set(((type >= 5) && (type <= 8)) ? 11 : ANIM_INDEX_GRABBED);
						} else {
							anim_set(ANIM_INDEX_GRABBED);
						}
						direction = ((player.posx - posx) < 0) ? 1 : 0;
						if (type == 20) {
							vx = posx;
							vy = posy;
							area = player.posx;
							doser = player.posy;
							MainCanvas.cuadratic_set(1000, JUMP_AWAY_HEIGHT);
							action_time = 500;
							break;
						}
						MainCanvas.cuadratic_set(600, ROOF_HEIGHT);
						action_time = 300;
						enemies_active++;
						active = true;
						break;
		case 18:
					if (MainCanvas.LOWEND == false) {
						if (type == 0) {
							anim_set(8);
							action_time = 1000;
							break;
						}
						if (player_rage_mode == false && withing_range(player, RANGE_CLOSE_ENEMY)) {
							player.action = 17;
							player.anim_set(3);
							player.posy = posy + 1025;
							anim_set(10);
							action_time = 1000;
							break;
						} else {
							// Out of range or in rage mode, the previous action is restored and
							// the list restarts.
							action = last_action;
							behaviour_restart();
						}
					}
					break;
		case 22:		//IDLE_LONG
						wait(1500);
						break;
		case 23:		//WALK
						anim_set(1);
						break;
		case 26:		//SUMMON
						// At most two summons are allowed; summoned_count also gets 4 added while
						// loading some units, which blocks summoning for them.
						if (summoned_count < 2) {
							MainCanvas.snd_play(R.raw.seid, false);
							anim_set((type == 4) ? ANIM_INDEX_SUMMON_CREATURE_GOBLIN : (type == 12) ? ANIM_INDEX_SUMMON_CREATURE_GIANT : (type == 8) ? ANIM_INDEX_SUMMON_CREATURE_THRALL : (type == 18) ? ANIM_INDEX_SUMMON_CREATURE_GIANT : (type == 20) ? 7 : ANIM_INDEX_SUMMON_CREATURE_UNDEAD);
							action_time = sprite.anim_duration[anim_index];
						} else {
							action = last_action;
							if (MainCanvas.DEBUG_javo) {
								System.out.println((new StringBuilder("There are too many entities ACTIVE: ")).append(enemies_active).append(" I WILL NOT SUMMON!").toString());
							}
							behaviour_next();
						}
						break;
		case 28:		//Surtur_defense
						anim_set((type == 19) ? 6 : 5);
						if ((MainCanvas.LOWEND == false) && (type == 21)) {
							boss_arm_left.action = 2053;
							boss_arm_right.action = 2053;
						}
						break;
		case 29:		//Surtur_attack_disc
						anim_set(6);
						action_time = 4000;
						destx = player.posx - posx;
						desty = player.posy - posy;
						effect_drop(EFFECT_SURTUR_WHIRLWIND, posx, posy, direction);
						break;
		case 30:		//Surtur_attack_arms
						if (MainCanvas.LOWEND == false) {
							boss_arm_left.action = 30;
							boss_arm_right.action = 30;
							boss_arm_left.desty = ARM_HEIGHT;
							boss_arm_right.desty = ARM_HEIGHT;
							action_time = 4000;
						}
						break;
		case 32:		//Surtur_attack_falling
						if (MainCanvas.LOWEND == false) {
							anim_set(0);
							desty = Game.PLAYABLE_AREA;
							action_time = sprite.anim_duration[anim_index];
							boss_arm_right.boss_arm_init();
							boss_arm_left.boss_arm_init();
						}
						break;
		case 34:		// jump off the screen edge away from the player
						anim_set(8);
						MainCanvas.cuadratic_set(2000, MainCanvas.view_height_half << 10);
						action_time = 1000;
						// Target x is just past the camera edge on the side away from the player,
						// converted to fixed point and stored as an offset from posx.
						destx = (((((posx - player.posx) < 0) ? (game.camera_posx + MainCanvas.game_width + Game.TILE_SIZE) : (game.camera_posx - (Game.TILE_SIZE >> 1))) << 10) - posx);
						vx = posx;
						if (type == 20) {
							direction ^= 1;
						}
						break;
		default:
						if ((MainCanvas.LOWEND == false) && (type == 21)) {
							if ((action == 35) && (action_time <= 0)) {
								anim_set(ANIM_INDEX_ATTACK);
								action_time = 1000;
								// The arm on the player's half of the screen attacks and the other
								// one goes to action 2053.
								if ((((player.posx >> 10) - game.camera_posx) - MainCanvas.game_width_half) < 0) {
									boss_arm_left.boss_arm_attack();
									boss_arm_right.action = 2053;
								} else {
									boss_arm_right.boss_arm_attack();
									boss_arm_left.action = 2053;
								}
								break;
							} else if (action == 33) {
								anim_set(1);
							}
							hitted = false;
							break;
						} else if (withing_range(player, RANGE_CLOSE) == false) {
							action = 37;
							anim_set(((type >= 14) && (type <= 16)) ? 10 : ANIM_INDEX_COMBO_1);
						} else {
							action = 36;
							anim_set(ANIM_INDEX_COMBO_1);
						}
						direction = (player.posx < posx) ? 1 : 0;
						hitted = false;
						break;
		}
	}

	public Entity(int ent_type, AnimatedSprite ent_sprite) {
		type = ent_type;
		sprite = ent_sprite;
		anim_frame = 0;
		alive = true;
		enabled = false;
		active = false;

		switch (type) {
		case 0: // PLAYER
						health = 1000;
						enabled = true;
						player_action_next = -1;
						player_seid_timer = 0;
						combo_chain = 0;
						combo_chain_time = 0;
						if (MainCanvas.LOWEND == false) {
							action_list = BEHAVIOUR_DEFAULT_TYPE[type];
						}
						break;
		case 17: // decoration
						enabled = true;
						break;
		default: 
						action_index = -1;
						if (isUnit()) {
							action_list = BEHAVIOUR_DEFAULT_TYPE[type];
							// TABLE_DATA rows are indexed by type - 1 because type 0 is the
							// player.
							health = TABLE_DATA[0][type - 1];
							behaviour_animation_set(23); // walk
						}
						break;
		}
		// Reset on every construction, so creating any entity clears the player's combo bits.
		player_combo_bits = 0;
	}

	public final boolean load(DataInputStream istream) throws IOException {
		boolean add_to_entities_array = false;
		if (type == 0) {
			player = this;
			add_to_entities_array = true;
		}
		byte[] tags = null;
		if (MainCanvas.LOWEND) {
			// Low end data packs difficulty in the top 2 bits and sector in the low 6 bits of one
			// byte, each stored plus one, so a stored 0 becomes -1.
			tags = new byte[(type < 17) && (type != 0) ? 3 : 1];
			int val = istream.readUnsignedByte();
			if ((type < 17) && (type != 0)) {
				tags[TAG_DIFICULTY] = (byte) ((val >> 6) - 1); 
				tags[TAG_SECTOR] = (byte) ((val & 0x3F) - 1); 
				tags[2] = 0;
			} else if (type >= 17) {
				tags[TAG_DIFICULTY] = (byte) (val - 1);
			} else {
				tags[TAG_DIFICULTY] = (byte) ((val >> 6) - 1);
			}
		} else {
			tags = new byte[istream.readUnsignedByte()];
			for (int j = 0; j < tags.length; j++) {
				// Each stored tag is one higher than its value, except for type 119.
				tags[j] = (byte) (istream.readByte() + ((type == 119) ? 0 : -1));
			}
		}
		// Positions are fixed point with 10 fractional bits; the stored coordinate is in 56-unit
		// steps scaled to Game.TILE_SIZE, e.g. 112 with a TILE_SIZE of 56 gives 112 << 10 =
		// 114688.
		posx = (istream.readUnsignedShort() * Game.TILE_SIZE / 56) << 10;
		// The stored y byte is offset by 56, so bytes below 56 give a negative posy, which is
		// caught further down for units.
		posy = ((istream.readUnsignedByte() - 56) * Game.TILE_SIZE / 56) << 10;
		if (type == 17) {
			add_to_entities_array = true;
			inventory = tags;
			area = DECORATION_BARREL_WIDTH;
			doser = DECORATION_BARREL_HEIGHT;
		} else if (type == 0) {
			add_to_entities_array = true;
		} else if (tags.length >= 3) {
			if (tags.length - 3 > 0) {
				inventory = new byte[tags.length - 3];
				System.arraycopy(tags, 3, inventory, 0, tags.length - 3);
			}
			// The unit is only added when its difficulty is at most the chosen one in
			// recordset[7].
			if (tags[TAG_DIFICULTY] <= MainCanvas.recordset[7]) {
				add_to_entities_array = true;
			}
			area = tags[TAG_SECTOR];
			doser = tags[2];
		} else if (MainCanvas.LOWEND == false && tags.length == 2) {
			add_to_entities_array = true;
			if (game.mode == 1) {
				area = tags[TAG_SECTOR];
				doser = tags[TAG_DIFICULTY];
			} else {
				inventory = new byte[2];
				doser = area = 47854215;
				System.arraycopy(tags, 0, inventory, 0, 2);
			}
		} else if (type >= 18) {
			add_to_entities_array = true;
			// The first set boss flag picks the boss type; with none set on low end, or none of
			// the four set otherwise, the entity is not added, yet boss still refers to it.
			if ((game.unit_to_load & (64 << 12)) != 0) {
				type = 18;
				summoned_count += 4;
				game.unit_to_load |= (64 << 12);
				if (MainCanvas.LOWEND) {
					game.unit_to_load |= (1 << 1);
				}
			} else if ((game.unit_to_load & (128 << 12)) != 0) {
				type = 19;
				game.unit_to_load |= (128 << 12);
			} else if (MainCanvas.LOWEND == false) {
				if ((game.unit_to_load & (256 << 12)) != 0) {
					type = 20;
					summoned_count += 4;
					game.unit_to_load |= (256 << 12);
				} else if ((game.unit_to_load & (512 << 12)) != 0) {
					type = 21;
					game.unit_to_load |= (512 << 12);
					summoned_count += 4;
				} else {
					add_to_entities_array = false;
				}
			} else {
				add_to_entities_array = false;
			}
			boss = this;
		}
		// Units placed above the top edge are pinned just above it at -1024 with action 0.
		if ((posy < 0) && isUnit()) {
			action = 0;
			anim_set(0);
			posy = -1024;
		}
		if (add_to_entities_array) {
			if (isUnit()) {
				if ((MainCanvas.LOWEND == false) && ((type == 4) || (type == 8 || type == 12 || type == 16))) {
					summoned_count += 4;
					game.unit_to_load |= (1 << (type - 3));
				}
				for (int j = 0; j < game.area_value.length; j++) {
					// Maps the stored sector number to the index of the first area_value row with
					// a zero first column and that number.
					if ((game.area_value[j][0] == 0) && (area == game.area_value[j][1])) {
						area = j;
						break;
					}
				}
			}
			if (MainCanvas.LOWEND) {
				if (type < 17) {
					game.unit_to_load |= (1 << type);
				}
			} else if (type < 17) {
				game.unit_to_load |= (1 << type);
			}
		}
		return add_to_entities_array;
	}

	public final void anim_set(int anim_number) {
		anim_frame = 0;
		anim_time = 0;
		anim_index = (byte) anim_number;
	}

	private final boolean anim_ended() {
		// Looping animations never end; a one-shot ends once its last frame has been held a full
		// frame time.
		return !sprite.looped[anim_index] && ((anim_time >= sprite.tpf[anim_index]) && (anim_frame == (sprite.frame_count[anim_index] - 1)));
	}

	public final void anim_process(int dt) {
		try {
			anim_time += dt;
			if ((anim_index >= 0) && (!sprite.static_frames[anim_index])) {
				if (anim_time >= sprite.tpf[anim_index]) {
					// Only one frame advances per call even when dt covers several frame times.
					anim_time -= sprite.tpf[anim_index];
					if (++anim_frame >= sprite.frame_count[anim_index]) {
						if (sprite.looped[anim_index]) {
							anim_frame = 0;
						} else {
							// One-shot animations stay on their last frame with anim_time at a
							// full frame time, so anim_ended stays true.
							anim_frame = (byte) (sprite.frame_count[anim_index] - 1);
							anim_time = sprite.tpf[anim_index];
						}
					}
				}
			}
		} catch (Exception e) {
			if (MainCanvas.DEBUG_systems) {
				StringBuffer sb = new StringBuffer();
				sb.append(e.getClass() + " with unit:\n" + toString() + "\n|<>| Sprite: " + sprite + "\n|<>| Action: " + action + "\n|<>| Pos: " + (posx >> 10) + "\n|<>| Anim_index: " + anim_index + "\n|<>| Anim_time: " + anim_time + "\n|<>| Anim_frame: " + anim_frame);
				System.out.println(sb.toString());
			}
		}
	}
}
