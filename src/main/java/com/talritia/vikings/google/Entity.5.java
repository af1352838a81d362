package com.talritia.vikings.google;

final class Entity {
	public static short[][] TABLE_DATA;
	public static boolean animation_on;
	public static Entity[] area_units;
	public static Entity boss_arm_left;
	public static Entity boss_arm_right;
	public static int enemies_active;
	public static Entity[] entities;
	public static Game game;
	public static Entity player;
	public static int player_damage;
	private static boolean player_frame_changed;
	private static Entity player_target;
	public static int summoned_count;
	public static Entity[] summoned_creatures;
	private static final int SUMMON_MAX;
	public static final int ANIM_INDEX_GRABBED;
	public static final int ANIM_INDEX_LEAP_OF_FAITH;
	public static int RANGE_CLOSE;
	public static int RANGE_CLOSE_ENEMY;
	public static int RANGE_MID_ENEMY;
	public static int RANGE_FAR;
	private static final int EFFECT_GIANT_IMPACT_GRAB;
	private static final int EFFECT_IMPACT_GROUND;
	private static final int EFFECT_GOBLIN_HIT;
	private static final int EFFECT_SPEAR;
	private static final int EFFECT_FIREBALL;
	private static final int EFFECT_THRALL_HIT;
	private static final int EFFECT_GIANT_HIT;
	public static int ARM_HEIGHT;
	public int action;
	public int action_time;
	public byte anim_index;
	public int area;
	private int destx;
	public int desty;
	public int direction;
	public int doser;
	public boolean hitted;
	public int oldPosx;
	public int oldPosy;
	public int posx;
	public int posy;
	private int vx;
	private int vy;
	public int type;
	public AnimatedSprite sprite;
	public byte anim_frame;
	public boolean alive;
	public boolean enabled;
	public boolean active;
	private int action_index;
	private int[] action_list;
	public short health;

	private final void boss_arm_attack() {
		if (!MainCanvas.LOWEND) {
			action = 35;
			action_time = 0;
			desty = ARM_HEIGHT;
			MainCanvas.cuadratic_set(2000, ARM_HEIGHT);
		}
	}

	/**
	 * Applies the player's attack to this entity and returns true if it counted as a hit.
	 * player_dir is 1 when the player is left of this entity, 0 otherwise.
	 */
	private final boolean gets_hit(final int player_dir) {
		boolean hit = false;
		if (player.hitted) {
			if (player.action == 8) {

				// the leap of faith only hits from its 6th frame on, avoiding multiple hits
				if (!(player.anim_index == ANIM_INDEX_LEAP_OF_FAITH && player_frame_changed && player.anim_frame < 6)) {
					// if passed side of screen, dont get damage
					if ((posx >> 10) + Game.TILE_SIZE_HALF > game.camera_posx
							&& (posx >> 10) - Game.TILE_SIZE_HALF < game.camera_posx + MainCanvas.game_width) {
						get_damage(player_damage, player);
						if (action != 12 && !(type == 19 && action == 3)) {
							knock_back();
						}
					}
					// The hit still counts when the entity is off screen. Only the damage and
					// knock back are skipped.
					hit = true;
				}

			} else if (is_ready_to_get_damage()) {
				if (withing_range(player, RANGE_CLOSE)) {
					if (type != 21) {
						// A normal hit needs the player facing this entity, so the player's
						// direction differs from player_dir. Action 41 hits from either side.
						if (player.direction != player_dir || player.action == 41) {
							if (!hitted && withing_range(player, RANGE_CLOSE) && player.action == 4) {
								get_damage(player_damage, player);
								if (type != 17) {
									hitted = true;
									knock_back();
								}
								hit = true;
							} else if (player.action != 4) {
								get_damage(player_damage, player);
								if (type != 17 && player.action != 4) {
									if (player.action != 41 && player.action != 40 && player.action != 38) {
										if (player.action >= 36 && player.action < 2048 && player_target == null
												&& (type <= 8 || type >= 13) && type < 17) {
											// The first small unit hit by an action in 36 to 2047
											// becomes the player's target. Later units do not
											// replace it while it is set.
											player_target = this;
										}
									} else {
										if (player.action == 41 && type != 22) {
											direction = player_dir;
										}
										knock_back();
									}
								}
								hit = true;
							}
						}
					}
				}
			}
		}
		return hit;
	}

	/**
	 * Runs one update of the current action. dt is the elapsed time subtracted from action_time,
	 * and vel is the per-update step. Any exception is swallowed unless MainCanvas.DEBUG_systems
	 * is set; then the entity state is printed and rethrown.
	 */
	private final void action_process(final int dt, final int vel) throws Exception {
		int aux;
		int player_dir;
		try {
			// Computed once per update and reused by every branch below.
			player_dir = (player.posx < posx) ? 1 : 0;
			// While the player is held (action 17), it cannot hit anything.
			if (player.action != 17) {
				gets_hit(player_dir);
			}
			// Whilst the player is in action 8, enemies freeze. Their timers do not run down.
			if (player.action != 8) {
				action_time -= dt;
				switch (action) {
				case 0:
					behaviour_animation_set(14);
					MainCanvas.snd_play(R.raw.jump,
							false);
					return;
				case 1: {
					// movement towards or away from the player, mode taken from the behaviour list
					final int distance_to_player = Math.abs(player.posx - posx);
					final int bh = action_list[action_index];
					if (bh == 2050 && withing_range(player, RANGE_CLOSE_ENEMY)
							|| bh == 2051 && distance_to_player <= RANGE_FAR) {
						behaviour_next();
						return;
					}
					if (bh == 2053) {
						vy = (player.posy - posy > 0 ? vel : player.posy - posy < 0 ? -vel : 0) >> 1;
						vx = 0;
						direction = player_dir;
						// Vertical alignment is reached within a quarter tile, in pixels.
						if (Math.abs(player.posy - posy >> 10) <= Game.TILE_SIZE >> 2) {
							behaviour_next();
							return;
						}
					} else if (bh == 2052) {
						// The flee mode ends at a tile from either screen edge, compared in fixed
						// point, or once far enough away.
						if (posx <= (game.camera_posx + Game.TILE_SIZE) << 10
								|| posx >= (game.camera_posx + MainCanvas.game_width - Game.TILE_SIZE) << 10
								|| distance_to_player >= RANGE_FAR) {
							behaviour_next();
							return;
						}
						vy = (player.posy - posy > 0 ? -vel : player.posy - posy < 0 ? vel : 0) >> 1;
						vx = player_dir == 1 ? vel : player_dir == 0 ? -vel : 0;
					} else {
						if (distance_to_player <= RANGE_FAR) {
							vy = (player.posy - posy > 0 ? vel : player.posy - posy < 0 ? -vel : 0) >> 1;
						}
						if (distance_to_player >= RANGE_CLOSE_ENEMY >> 1) {
							vx = player_dir == 1 ? -vel : player_dir == 0 ? vel : 0;
						}
					}
					if (vx == 0 && vy == 0) {
						behaviour_next();
						return;
					}
					// collision_check returns 1 when the x step is blocked and 2 when the y step
					// is blocked, as the switch below uses it. An unchanged position on an axis is
					// treated the same way.
					aux = collision_check(vel);
					// stuck on an axis since the last step
					if (posx + vx == oldPosx) {
						aux = 1;
					}
					if (posy + vy == oldPosy) {
						aux = 2;
					}
					switch (aux) {
					case 0:
						posx += vx;
						posy += vy;
						break;
					case 1:
						posy += vy;
						break;
					case 2:
						posx += vx;
						break;
					default:
						break;
					}
					oldPosx = posx;
					oldPosy = posy;
					action = 1;
					if (vx < 0) {
						aux = 1;
					} else if (vx > 0) {
						aux = 0;
					} else {
						aux = direction;
					}
					// The walk animation restarts only on a turn or when another animation was
					// playing, so it keeps looping otherwise.
					if (direction != aux || anim_index != 1) {
						anim_set(1);
					}
					direction = aux;
					return;
				}
				case 3: {
					// hitted limits a charge to one contact. Type 19 hits from either side and at
					// mid range.
					if (player.is_ready_to_get_damage() && !hitted
							&& withing_range(player, type == 19 ? RANGE_MID_ENEMY : RANGE_CLOSE_ENEMY)
							&& (player_dir == direction || type == 19)) {
						player.get_damage(TABLE_DATA[4][21], this);
						player.knock_back();
						hitted = true;
					}
					int INCREMENT;
					if (MainCanvas.LOWEND) {
						INCREMENT = vel << 2;
					} else if (type == 19) {
						INCREMENT = vel << 2;
					} else {
						INCREMENT = vel << 2;
					}
					if (direction == 1) {
						vx = -INCREMENT;
						// Types below 18 stop half a tile inside the screen edge. Larger types run
						// fully off screen first, and type 19 goes two tiles past the right edge.
						if (type < 18) {
							if (posx >> 10 < game.camera_posx + Game.TILE_SIZE_HALF) {
								behaviour_next();
							}
						} else if (posx >> 10 < game.camera_posx - Game.TILE_SIZE) {
							behaviour_next();
						}
					} else {
						vx = INCREMENT;
						if (type < 18) {
							if (posx >> 10 > game.camera_posx + MainCanvas.game_width - Game.TILE_SIZE_HALF) {
								behaviour_next();
							}
						} else if (posx >> 10 > game.camera_posx + MainCanvas.game_width
								+ (type == 19 ? Game.TILE_SIZE << 1 : Game.TILE_SIZE)) {
							behaviour_next();
						}
					}
					posx += vx;
					collision_check(vel);
					return;
				}
				case 4:
					ramm_hit_handle(dt);
					return;
				case 7:
					if (anim_ended()) {
						if (animation_on) {
							behaviour_next();
							return;
						}
						behaviour_on_event(2816);
					}
					return;
				case 13:
					knock_back_handle(dt);
					// A knocked-back unit passes the knock back to the first eligible unit in
					// front of it. hitted keeps this to one unit per knock back.
					if (action_time > 0 && !hitted) {
						Entity e;
						// Collide with other entities to pass the knockback on
						for (int i = 0; i < area_units.length; i++) {
							e = area_units[i];
							if (e != null && e != this && e.type != 0 && !e.hitted && e.alive && e.enabled
									&& ((posx - e.posx > 0) ? 1 : 0) == direction && e.is_ready_to_get_damage()
									&& e.withing_range(this, RANGE_MID_ENEMY)) {
								hitted = true;
								e.direction = direction;
								e.knock_back();
								return;
							}
						}
					}
					return;
				case 14:
				case 15: {
					desty = MainCanvas.cuadratic(action_time);
					final int FALL_TIME = (type == 20) ? 500 : 300;
					if (!MainCanvas.LOWEND && type == 20) {
						// This is a linear interpolation over 1000 ms from the start (vx, vy) to
						// the target (area, doser). For example, with FALL_TIME 500 and
						// action_time 0, it has moved half the way.
						posx = vx + (area - vx) * (FALL_TIME - action_time) / 1000;
						posy = vy + (doser - vy) * (FALL_TIME - action_time) / 1000;
						if (posy < 0) {
							posy = 0;
						}
						if (action_time < 0 && desty < Game.TILE_SIZE_HALF && player.is_ready_to_get_damage()
								&& withing_range(player, RANGE_CLOSE_ENEMY)) {
							player.knock_back();
							if (MainCanvas.DEBUG_javo) {
								System.out.println(new StringBuilder("Garm doing ").append(TABLE_DATA[4][16])
										.append(" damage...").toString());
							}
							player.get_damage(TABLE_DATA[4][16], this);
						}
					}
					// The landing waits until a further FALL_TIME has passed below zero and the
					// arc height is negative.
					if (action_time < -FALL_TIME && desty < 0) {
						vx = vy = 0;
						collision_check(vel);
						behaviour_next();
						if (!MainCanvas.LOWEND && type == 20) {
							effect_drop(EFFECT_IMPACT_GROUND, posx, posy, 1);
							effect_drop(EFFECT_IMPACT_GROUND, posx, posy, 0);
						}
						return;
					}
					if (action_time < 0) {
						action = 15;
					}
					return;
				}
				case 17:
					if (!MainCanvas.LOWEND) {
						posy = player.posy - 100;
						if (player.action >= 18 && player.action <= 21) {
							if (action_time <= 0) {
								behaviour_restart();
								player_target = null;
								if (player.action == 18) {
									player.idle_set();
									return;
								}
							}
							return;
						}
						if (health <= 0) {
							behaviour_animation_set(12);
							return;
						}
						behaviour_restart();
					}
					return;
				case 18:
					if (!MainCanvas.LOWEND) {
						switch (anim_frame) {
						case 2:
							// frame where the arm grabs the player
							if (player.action != 13 && player.anim_index != ANIM_INDEX_GRABBED) {
								player.action = 17;
								player.anim_set(ANIM_INDEX_GRABBED);
								// The player is placed one tile in front of the arm, on the side
								// it faces.
								player.posx = (direction == 0 ? 1 : -1) * (Game.TILE_SIZE << 10) + posx;
								for (int i = 0; i < entities.length; i++) {
									if (entities[i].type <= 16 && entities[i] != this && entities[i].type != 0) {
										// Other ordinary units pause for a second so they do not
										// attack during the grab.
										entities[i].wait(1000);
									}
								}
							}
							break;
						case 5:
						case 9:
							// Dont let multiple hits
							if (!player.hitted) {
								player.get_damage(TABLE_DATA[3][type - 1], this);
								player.hitted = true;
							}
							break;
						case 8:
						case 12:
							player.hitted = false;
							break;
						default:
							break;
						}
						// This is refreshed every update so the player's own timer never runs out
						// while held.
						player.action_time = 1000;
						if (anim_ended()) {
							player.direction = (direction == 0) ? 1 : 0;
							player.get_damage(TABLE_DATA[3][type - 1], this);
							effect_drop(EFFECT_GIANT_IMPACT_GRAB, posx, posy, direction);
							player.knock_back();
							behaviour_next();
							return;
						}
					}
					return;
				case 22:
					if (type != 19) {
						direction = player_dir;
					}
					vx = vy = 0;
					if (player.action != 12 && player.action != 13 && player.action != 7 && action_time <= 0) {
						if (!active && type < 18) {
							// Only two enemies engage at once. An inactive unit re-checks every
							// 500 ms.
							if (enemies_active < 2) {
								behaviour_restart();
								return;
							}
							action_time = 500;
							return;
						}
						behaviour_next();
					}
					return;
				case 23: {
					direction = player_dir;
					if (player_dir == 1) {
						vx = -vel;
					} else if (player_dir == 0) {
						vx = vel;
					} else {
						vx = 0;
					}
					vy = 0;
					posx += vx;
					final int pos_unshifted = posx >> 10;
					if (pos_unshifted >= game.camera_posx && pos_unshifted <= game.camera_posx + MainCanvas.game_width) {
						if (type == 19) {
							if (pos_unshifted >= game.camera_posx + (MainCanvas.game_width >> 1)) {
								// Type 19 is moved just outside the nearer screen edge instead of
								// staying in view.
								posx = (game.camera_posx + MainCanvas.game_width + 1) << 10;
							} else {
								posx = (game.camera_posx - 1) << 10;
							}
						}
						if (enemies_active >= 2 && !active) {
							idle_set();
							return;
						}
						if (action_index >= 0 && action_index < action_list.length
								&& action_list[action_index] == 23) {
							behaviour_next();
							return;
						}
						behaviour_restart();
					}
					return;
				}
				case 26:
					direction = player_dir;
					if (anim_ended()) {
						if (summoned_count < SUMMON_MAX) {
							if (MainCanvas.LOWEND) {
								summon_creature((type == 18) ? 1 : type - 3);
							} else {
								summon_creature((type == 18) ? 1 : ((type == 20) ? 13 : type - 3));
							}
						} else if (MainCanvas.DEBUG_javo) {
							System.out.println("THERE ARE TOO MANY SUMMONERS...WONT CAST");
						}
						behaviour_next();
					}
					return;
				case 27:
					return;
				case 28:
					if (!hitted) {
						if (type == 19) {
							if (anim_frame == 6) {
								effect_drop(EFFECT_FIREBALL,
										posx + (((direction == 1) ? -Game.TILE_SIZE : Game.TILE_SIZE) << 10),
										posy, direction);
								hitted = true;
							}
						} else if (!MainCanvas.LOWEND && type == 21 && anim_frame == 6) {
							effect_drop(EFFECT_FIREBALL, posx, posy, 2);
							boss_arm_left.action = 1;
							boss_arm_right.action = 1;
							hitted = true;
						}
					}
					if (anim_ended()) {
						behaviour_next();
					}
					return;
				case 29: {
					// bounces around, turning on collisions
					vx = destx > 0 ? vel : -vel;
					vy = (desty > 0 ? vel : -vel) >> 1;
					final int r = collision_check(vel);
					if (r == 1) {
						// Bouncing off a side wall flips the horizontal target and the facing.
						// Hitting a floor or ceiling flips only the vertical target.
						destx = -destx;
						direction ^= 1;
					} else if (r == 2) {
						desty = -desty;
					} else {
						posx += vx;
						posy += vy;
					}
					if (!hitted && withing_range(player, RANGE_CLOSE_ENEMY)) {
						player.get_damage(166, this);
						player.knock_back();
						hitted = true;
					}
					if (action_time < 0) {
						behaviour_next();
						direction = player_dir;
					}
					if (anim_ended()) {
						direction ^= 1;
						anim_set(6);
					}
					return;
				}
				case 32:
					if (!MainCanvas.LOWEND) {
						if (action_time < 0) {
							action_time = 0;
						}
						// desty falls linearly from PLAYABLE_AREA to 0 over the animation length.
						// action_time is clamped at 0 so it never goes negative.
						desty = Game.PLAYABLE_AREA * action_time / sprite.anim_duration[anim_index];
						if (type == 21) {
							boss_arm_right.enabled = true;
							boss_arm_left.enabled = true;
						}
						if (action_time <= 0) {
							behaviour_next();
							return;
						}
					}
					return;
				case 34:
					if (!MainCanvas.LOWEND) {
						desty = MainCanvas.cuadratic(action_time);
						// The divide by 2048 (>> 11) makes the offset reach about 0.49 of destx at
						// action_time 0. For example, destx 2048 gives an offset of 1000. The long
						// cast keeps the product from overflowing int.
						posx = vx + (int) ((((long) destx) * (1000 - action_time)) >> 11);
						direction = player_dir;
						if (action_time < -1000) {
							// The clock modulo PLAYABLE_AREA gives a varying new row for the next
							// behaviour.
							posy = game.currentTimeMillis % Game.PLAYABLE_AREA;
							behaviour_next();
							return;
						}
					}
					return;
				case 36:
					if (!hitted && withing_range(player, RANGE_CLOSE_ENEMY) && player.is_ready_to_get_damage()) {
						if (!MainCanvas.LOWEND && type >= 13 && type <= 16) {
							if (anim_frame == 2) {
								player.get_damage(TABLE_DATA[3][type - 1], this);
								hitted = true;
							}
							// break, not return, so these types also run the wide-hit check after
							// the switch.
							break;
						}
						if (anim_frame == 1) {
							player.get_damage(TABLE_DATA[3][type - 1], this);
							hitted = true;
							if (!MainCanvas.LOWEND) {
								if (type >= 1 && type <= 4) {
									effect_drop(EFFECT_GOBLIN_HIT, posx, posy, direction);
								} else if (type >= 9 && type <= 12) {
									effect_drop(EFFECT_GIANT_HIT, posx, posy, direction);
								} else if (type >= 5 && type <= 8) {
									effect_drop(EFFECT_THRALL_HIT, posx, posy, direction);
								}
							} else {
								if (type >= 1 && type <= 6) {
									effect_drop(EFFECT_GOBLIN_HIT, posx, posy, direction);
								} else if (type >= 7 && type <= 12) {
									effect_drop(EFFECT_GIANT_HIT, posx, posy, direction);
								}
							}
						}
					}
					break;
				case 37:
					break;
				default:
					if (action_time <= 0) {
						if (action == 2) {
							if (type == 19) {
								anim_set(7);
							}
							action = 3;
							return;
						}
						if (!MainCanvas.LOWEND && action == 30) {
							behaviour_next();
							return;
						}
						if (action == 6 && !animation_on) {
							behaviour_on_event(2816);
							return;
						}
						behaviour_next();
					}
					return;
				}
				// Only the attack actions (36, 37) reach this point
				if (type >= 13 && type <= 16) {
					if (!hitted && (anim_frame >= 3) && (anim_frame <= 6)) {
						if (player_dir == direction && withing_range(player, RANGE_FAR)) {
							player.get_damage(TABLE_DATA[4][22], this);
							player.knock_back();
						}
						hitted = true;
					}
				} else if (!hitted && anim_frame == 1 && type >= 2 && type <= 4
						&& !withing_range(player, RANGE_CLOSE_ENEMY)) {
					effect_drop(EFFECT_SPEAR, posx, posy, direction);
					hitted = true;
				}

				if (anim_ended()) {
					behaviour_next();
				}
			}
		} catch (Exception e) {
			if (MainCanvas.DEBUG_systems) {
				final StringBuffer sb = new StringBuffer();
				sb.append(new StringBuilder().append(e.getClass())
                        .append(" in action_process()").toString());
				sb.append("\n----------------------------------------------------");
				sb.append("\n----------------------------------------------------");
				sb.append(new StringBuilder().append("\nSome HUGHE DEBUG info:\n").append(this.toString())
                        .append("\n|<>|<>| Action ").append(action)
                        .append("\n|<>|<>| Action_time ").append(action_time)
                        .append("\n|<>|<>| Anim_index ").append(anim_index)
                        .append("\n|<>|<>| Anim_frame ").append(anim_frame)
                        .append("\n|<>|<>| Position = (").append(posx).append(", ")
                        .append(posy).append(")")
                        .append("\n|<>|<>| Dest = (").append(destx).append(", ").append(desty)
                        .append(")")
                        .toString());
				sb.append("\n----------------------------------------------------");
				sb.append("\n----------------------------------------------------");
				System.out.println(sb.toString());

				throw new Exception(sb.toString());

			}

		}

	}

	private final Entity summon_creature(final int summon_type) {
		Entity entity = null;
		// Takes the first disabled slot. If all SUMMON_MAX slots are enabled, nothing is spawned
		// and null is returned.
		for (int i = 0; i < SUMMON_MAX; i++) {
			if (!summoned_creatures[i].enabled) {
				entity = summoned_creatures[i];
				// appear just outside one side of the screen
				if ((game.currentTimeMillis & 4) != 0) {
					entity.posx = (game.camera_posx + MainCanvas.game_width + Game.TILE_SIZE) << 10;
				} else {
					entity.posx = (game.camera_posx - Game.TILE_SIZE) << 10;
				}

				// The low 11 bits of the clock, 0 to 2047, become the pixel row. They are shifted
				// into the same 10-bit fixed point as posx.
				entity.posy = ((game.currentTimeMillis & 0x7ff) << 10);
				// The byte cast keeps only the low 8 bits of summon_type.
				entity.type = (byte) summon_type;
				entity.enabled = true;
				entity.active = true;
				entity.area = -1;
				entity.alive = true;
				entity.action = 0;

				// health and sprite are set only for units. For other types, the values left in
				// the reused slot remain.
				if (entity.isUnit()) {
					entity.health = TABLE_DATA[0][summon_type - 1];
					entity.sprite = game.sprites[summon_type];
				}
				break;
			}
		}
		if (entity != null) {
			// Runs after the loop, so only a slot that was actually claimed gets its behaviour
			// list reset.
			entity.behaviour_restart();
		}
		return entity;

	}

	private final void summons_die() {

		// Units already in action 12 or 16 are skipped, so a dying summon does not restart its
		// death animation.
		for (int i = 0; i < summoned_creatures.length; i++) {
			if (summoned_creatures[i].enabled
					&& summoned_creatures[i].action != 12 && summoned_creatures[i].action != 16) {
				summoned_creatures[i].behaviour_animation_set(12);
			}
		}
	}

}
