package com.talritia.vikings.google;

final class Entity
{
	
	public static final int ANIM_INDEX_HITTED_2;
	public static final int ANIM_INDEX_GRABBED;					

	public static int RANGE_CLOSE;

	/** Effect types dropped on hits. */
	private static final int EFFECT_HERO_IMPACT_1;
	private static final int EFFECT_HERO_IMPACT_2;
	private static final int EFFECT_HERO_IMPACT_3;
	private static final int EFFECT_GIANT_IMPACT;
	private static final int EFFECT_GOBLIN_IMPACT;
	private static final int EFFECT_SPEAR;
	private static final int EFFECT_FIREBALL;
	private static final int EFFECT_THRALL_IMPACT;
	private static final int EFFECT_IMPACT_SHIELD;
	
	private static final int SPECIAL_WIDTH;
	
	/** Entity references. */
	public static Game game;
	public static Entity[] entities;
	public static Entity[] decorations;
	public static int decoration_first_index = 0;
	public static int decoration_last_index = 0;
	
	public static int[] barrels_indexes;
	public static int barrel_first_index = 0;
	public static int barrel_last_index = 0;
	
	public int posx, posy;
	public int area;
	public int doser;

	/** Damage display. */
	public static int combo_chain;
	public static int combo_chain_time;
	public static boolean combo_show;
	public static int COMBO_HIT_TIME;

	public short health;

	public int type;
	public byte anim_index;
	public byte anim_frame;

	private static Entity player_target;
	public static Entity player;
	public static Entity boss;
	
	/** Character movement and direction variables. */
	public boolean hitted;
	public boolean enabled;
	public static boolean animation_on;
	public boolean alive;
	public boolean active;
	public int direction;
	/** Entity's collision vector velocity. */
	private int vx, vy;

	private int destx, desty;
	
	public int action;

	/** /////////////////////////////////// PLAYER ONLY START */
	public byte[] inventory;
	public static int player_weapon;
	public static int player_seid;

	public static int player_seid_timer;
	public static boolean player_rage_mode;
	/** /////////////////////////////////// PLAYER ONLY END */

	public com.talritia.vikings.google.AnimatedSprite sprite;

	/** Animation time ellapsed since last tick. */
	private int anim_time;

	/** Entity width defined in world units. */
	public static int CHARACTER_WIDTH;
	/** Entity height defined in world units. */
	public static int CHARACTER_HEIGHT;

	public static boolean CHEAT_INVENCIBILITY;

	/**
	 * Draws the entity's shadow.
	 * @param g the GraphicsGL reference.
	 * @param x X screen offset.
	 * @param y Y screen offset.
	 */
	public final void paint_shadow(GraphicsGL g, int x, int y)
	{
		x += (posx >> 10);
		y += (posy >> 10);
		
		if (!MainCanvas.LOWEND) {
			
			g.setColor((game.map_tileset == 1) ? 0x3245 : 0x4536);

		} else {
			
			g.setColor(game.map_tileset == 0 ? 0x3245 : (game.map_tileset == 1) ? 0x4c210d : 0x4c172a);
			
		}
		
		if ((type == 17)) {
			
			
			if(!MainCanvas.LOWRES)
				g.fillArc(x - (Game.TILE_SIZE >> 1), y - (Game.TILE_SIZE >> 3), Game.TILE_SIZE, Game.TILE_SIZE >> 2, 0, 360);
			else
				g.fillArc(x - ((Game.TILE_SIZE >> 1) - (Game.TILE_SIZE / 6)), y - (Game.TILE_SIZE >> 3), 2 * ((Game.TILE_SIZE >> 1) - (Game.TILE_SIZE / 6)), Game.TILE_SIZE >> 2, 0, 360);
			
		} else if ((type == 119)){
			
		} else if (type <= (MainCanvas.LOWEND ? 18 : 16) && action != 12 && action != 16 && action != 14) {		
			
			g.fillArc(x - (Game.TILE_SIZE >> 1), y - (Game.TILE_SIZE >> 3), Game.TILE_SIZE, Game.TILE_SIZE >> 2, 0, 360);

		} else if ((type == 120 && action == EFFECT_SPEAR)) {
			
			if (MainCanvas.LOWEND) {
				
				g.fillRect(x - (Game.TILE_SIZE >> 3), y - 4, Game.TILE_SIZE >> 2, 4);
			} else {
				g.fillRect(x - (Game.TILE_SIZE >> 1), y - (Game.TILE_SIZE >> 3), Game.TILE_SIZE, 4);
			}
			
		} else if (!MainCanvas.LOWEND && type < 18) {
			
		} else if ((type == 19 && action == 3)) {
			
			final int width = (doser >> 9);

			if(MainCanvas.LOWEND) {
				g.fillArc(x - (width >> 1), y - (Game.TILE_SIZE >> 3), (width), Game.TILE_SIZE >> 2, 0, 360);
			} else {
				final int offsetX = ((direction == 0 ? -width : width) >> 1);
				
				x += offsetX;
				
				g.fillArc(x - (width >> 1), y - (Game.TILE_SIZE >> 3), (width), Game.TILE_SIZE >> 2, 0, 360);
	
				x -= offsetX;
				
			}
			
		} else if (!MainCanvas.LOWEND ) {
			
			if( type <= 20 || type == 22 && action != 32){
				
				g.fillArc(x - (Game.TILE_SIZE >> 1), y - (Game.TILE_SIZE >> 3), Game.TILE_SIZE, Game.TILE_SIZE >> 2, 0, 360);
				
			}
			
		}

	}

	/**
	 * Draws the entity.
	 * @param g the GraphicsGL reference.
	 * @param off_x X screen offset.
	 * @param off_y Y screen offset.
	 */
	public final void paint(GraphicsGL g, int off_x, int off_y)
	{
		try {
			int x = (posx >> 10) + off_x;
			int y = (posy >> 10) + off_y;
			
			g.setClip(0, 0, MainCanvas.game_width, MainCanvas.view_height);
			
			if (!MainCanvas.LOWEND) {
				if (type == 21 && action == 32) {
					y += desty;
					x += destx;
				} else if (type == 22) {
					if (action == 14) {
						x += destx;
					}
					y -= desty;
				} else if (type == 19) {
					/** Drawn mirrored, restored after drawing. */
					direction ^= 1;
				} else if (type != 120 && (action == 34 || action == 14 || action == 15)) {
					y -= desty >> 10;
					if (y < -Game.TILE_SIZE) {
						return;
					}
				}
			} else if (type == 19) {
				direction ^= 1;
			} else if (type != 120 && (action == 34 || action == 14 || action == 15)) {
				y -= desty >> 10;
				if (y < -Game.TILE_SIZE) {
					return;
				}
			} else if (type == 120) {
				if (action == EFFECT_FIREBALL) {
					g.setColor(0xffff00);
					g.fillArc(x - 10, y - 10 - Game.TILE_SIZE_HALF, 20, 20, 0, 360);
					return;
				}
				if (action == EFFECT_SPEAR) {
					y -= Game.TILE_SIZE >> 1;
					sprite.draw_frame(g, x, y, 13, direction != 0);
					return;
				}
			}
			
			if (anim_index < 0) {
				sprite.draw_frame(g, x, y, anim_frame);
			} else {
				final short[] ox = sprite.ox[anim_index][anim_frame];
				final short[] oy = sprite.oy[anim_index][anim_frame];
				final byte[] tile_id = sprite.tile_id[anim_index][anim_frame];
				
				/** Special attack beam. */
				if (player != null && player.action == 8 && (type != 21 || MainCanvas.LOWEND)) {
					if (player_seid == 6) {
						final int w = SPECIAL_WIDTH * player_seid_timer / 2000;
						if (type == 0) {
							MainCanvas.draw_gradient_fill(g, false, x - w, 0, w, y, 0xffb419, 0xffffff);
							MainCanvas.draw_gradient_fill(g, false, x, 0, w, y, 0xffffff, 0xffb419);
							g.setColor(0xffed7f);
							g.fillRect(x - w - 4, 0, 2, y);
							g.drawLine(x - w - 7, 0, x - w - 7, y);
							g.fillRect(x + w, 0, MainCanvas.GRADIENT_STEP + 1, y);
							g.fillRect(x + w + 6, 0, 2, y);
							g.drawLine(x + w + 10, 0, x + w + 10, y);
						} else {
							MainCanvas.draw_gradient_fill(g, false, x - w, 0, w, y, 0x2193ff, 0xffffff);
							MainCanvas.draw_gradient_fill(g, false, x, 0, w, y, 0xffffff, 0x2193ff);
						}
					} else if (player_seid > 2 && type != 0 && !MainCanvas.LOWEND) {
						final int w = SPECIAL_WIDTH * player_seid_timer / 2000;
						MainCanvas.draw_gradient_fill(g, false, x - w, 0, w, y, 0x2193ff, 0xffffff);
						MainCanvas.draw_gradient_fill(g, false, x, 0, w, y, 0xffffff, 0x2193ff);
					}
				}
				
				if (!sprite.static_offsets[anim_index]) {
					if (!sprite.lerp[anim_index]) {
						for (int i = sprite.part_count[anim_index]; --i >= 0;) {
							sprite.draw_animation_frame(g, x, y, ox[i], oy[i], tile_id[i], direction != 0);
						}
					} else {
						/** Interpolate the part offsets towards the next frame. */
						int next_frame;
						if (anim_frame + 1 >= sprite.frame_count[anim_index]) {
							if (sprite.looped[anim_index]) {
								next_frame = 0;
							} else {
								next_frame = sprite.frame_count[anim_index] - 1;
							}
						} else {
							next_frame = anim_frame + 1;
						}
						for (int i = sprite.part_count[anim_index]; --i >= 0;) {
							sprite.draw_animation_frame(g, x, y,
									ox[i] + (sprite.ox[anim_index][next_frame][i] - ox[i]) * anim_time / sprite.tpf[anim_index],
									oy[i] + (sprite.oy[anim_index][next_frame][i] - oy[i]) * anim_time / sprite.tpf[anim_index],
									tile_id[i], direction != 0);
						}
					}
				} else {
					for (int i = sprite.part_count[anim_index]; --i >= 0;) {
						sprite.draw_static_animation_frame(g, x, y, tile_id[i], direction != 0);
					}
				}
			}
			
			if (type == 19) {
				direction ^= 1;
			}
			
			if (MainCanvas.DEBUG_COLLISIONS) {
				g.setClip(0, 0, MainCanvas.game_width, MainCanvas.view_height);
				g.setColor(0xffff00);
				if (type == 22) {
					y += desty;
				}
				if (type != 121 && type != 17) {
					if (type == 19) {
						if (action == 3) {
							final int width = doser >> 9;
							if (!MainCanvas.LOWEND) {
								x += (direction == 0 ? -width : width) >> 1;
							}
							g.setColor(0xff0308);
							g.drawRect(x - (width >> 1), y - (CHARACTER_HEIGHT >> 10), width, CHARACTER_HEIGHT >> 10);
						} else {
							g.drawRect(x - (CHARACTER_WIDTH >> 11), y - (CHARACTER_HEIGHT >> 10), CHARACTER_WIDTH >> 10,
									CHARACTER_HEIGHT >> 10);
						}
					} else if (type <= 20) {
						if (action != 35 && (action < 36 || action > 38) && action != 29 && action != 3) {
							g.drawRect(x - (CHARACTER_WIDTH >> 11), y - (CHARACTER_HEIGHT >> 10), CHARACTER_WIDTH >> 10,
									CHARACTER_HEIGHT >> 10);
						} else {
							g.setColor(0xff0308);
							g.drawRect(x - (RANGE_CLOSE >> 11), y - (CHARACTER_HEIGHT >> 10), RANGE_CLOSE >> 10,
									CHARACTER_HEIGHT >> 10);
						}
					}
				} else {
					g.drawRect(x - (area >> 11), y - (doser >> 10), area >> 10, doser >> 10);
				}
				g.setColor(0x000aff);
				g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
			}
		} catch (Exception e) {
			if (MainCanvas.DEBUG_systems) {
				StringBuffer sb = new StringBuffer();
				sb.append(e.getClass() + " with unit:\n" + toString() + "\n|<>| Sprite: " + sprite
						+ "\n|<>| Action: " + action + "\n|<>| Pos: " + (posx >> 10) + "\n|<>| Anim_index: "
						+ (int) anim_index + "\n|<>| Anim_frame: " + (int) anim_frame);
				System.out.println(sb.toString());
			}
		}
	}

	public final int is_colliding_with_box (int this_width, int this_height, int box_x, int box_y, int area, int doser) {
		final int box_right_margin = box_x + (area >> 1);
		final int box_left_margin = box_x - (area >> 1);
		final int box_upper_margin = box_y - doser;

		final int entity_right_margin = posx + (this_width >> 1);
		final int entity_left_margin = posx - (this_width >> 1);
		final int entity_upper_margin = posy - this_height;

		if (entity_right_margin > box_left_margin && entity_left_margin < box_right_margin &&
		    posy > box_upper_margin && entity_upper_margin < box_y) {
				/** Collision detected. */
				if (entity_right_margin - vx > box_left_margin && entity_left_margin - vx < box_right_margin) {
					
					/** Already overlapping on X before this move: the collision came from Y. */
					return 2;
				}
				/** The overlap came from the X movement. */
				return 1;
		}
		return 0;
	}

	/**
	 * Checks the entity against decorations, barrels and the playable area limits.
	 * @return 0 when nothing was hit, 1 for a collision on X, 2 for a collision on Y.
	 */
	public final int collision_check(int bounds_offset_x)
	{
		if (type == 0 && animation_on == false && game.state_repositing_camara  && action != 0)
		{
			vy = 0;
			vx = 0;

			idle_set();
			return 0;
		}
		if (type == 22 || type == 21 || (action == 0 || action == 17)) {

			return 0;
		}
		/************* Collisions with static décors */
		int collision_result = 0;
		
		if (!MainCanvas.LOWEND) {
			if (decorations.length > 0) {
				for (int i = decoration_first_index; i <= decoration_last_index; ++i)
				{
					if (!decorations[i].active)
						continue;
					
					collision_result = is_colliding_with_box(CHARACTER_WIDTH, CHARACTER_HEIGHT, decorations[i].posx, decorations[i].posy,
							decorations[i].area, decorations[i].doser);
					if (collision_result != 0){
						/** Collision with a decoration, roll back. */
						if (action == 3 && isUnit())
						{
							behaviour_next();
						}

						posx -= vx;

						if (collision_result == 1) {
							posy += vy;
						} else {
							posy -= vy;
						}

						if (type == 0) {
							switch (action) {
								case 3: {
									idle_set();
								} return collision_result;
								case 4: {
									knock_back();
								} return collision_result;
							}
						}

					}
				}

			}
		}
		/************* Collisions with barrels */
		if (!MainCanvas.LOWEND) {
			if (type == 0 && barrels_indexes.length >= 1)
			{
				for (int i = barrel_first_index; i <= barrel_last_index; ++i) {
					Entity barrel = entities[barrels_indexes[i]];
					if (barrel.alive && barrel.enabled) {
						if (barrel.action != 12) {
							collision_result = is_colliding_with_box(CHARACTER_WIDTH, CHARACTER_HEIGHT, barrel.posx, barrel.posy,
									barrel.area, barrel.doser);
							if (collision_result != 0) {
								if (collision_result == 1) {
									posx -= vx;
								} else {
									posy -= vy;
								}
							}
						}
					}
				}
			}
		}
		
		/** Collision checks with playable area top/bottom limits */
		final int NEXT_LEFT_Y = ((posy + vy + 512) >> 10);
		
		if (NEXT_LEFT_Y > Game.PLAYABLE_AREA || NEXT_LEFT_Y <= 0) {
			if (NEXT_LEFT_Y <= 0)
			{
				posy = 1024;
			}
			else
			{
				posy = Game.PLAYABLE_AREA_SHIFTED;
			}
			vy = 0;
			collision_result = 2;

		}

		/** Collision checks with playable area left/right limits */
		if (type == 0)
		{
			final int NEXT_LEFT_X = (((posx + vx) + 512) >> 10);
			
			if (NEXT_LEFT_X > game.sector_limit_right
					|| NEXT_LEFT_X  < game.sector_limit_left) {

				if (NEXT_LEFT_X < game.sector_limit_left) {
					posx =  game.sector_limit_left << 10;
				} else {
					posx = game.sector_limit_right << 10;
				}
				vx = 0;
				collision_result = 1;

			}
			if (!MainCanvas.LOWEND && animation_on && collision_result != 0) {
				if(MainCanvas.DEBUG_javo)  System.out.println("PLAYER COLLIDED...turning ANIMATION OFF");

				animation_end();

			}
		}
		return collision_result;
	}

	public static final void index_current_decorations_barrels() {
		if ((decorations != null))
		{
			
			for (int i = 0; i < decorations.length; ++i) {
				if (decorations[i].posx >= (game.camera_posx - Game.TILE_SIZE) << 10) {
					decoration_first_index = i;
					break;
				}
			}
			for (int i = decoration_first_index; i < (decorations.length); ++i) {
				decoration_last_index = i;
				if (decorations[i].posx >= (game.camera_posx + MainCanvas.game_width) << 10) {
					break;
				}
			}
			
			if (decoration_first_index != 0) {
				/** Keep one for the left inner step. */
				decoration_first_index--;
			}
			
			for (int i = 0; i < barrels_indexes.length; ++i) {
				if (entities[barrels_indexes[i]].posx >= (game.camera_posx - Game.TILE_SIZE) << 10) {
					barrel_first_index = i;
					break;
				}
			}
			for (int i = barrel_first_index; i < (barrels_indexes.length); ++i) {
				barrel_last_index = i;
				if (entities[barrels_indexes[i]].posx >= (game.camera_posx + MainCanvas.game_width) << 10) {
					break;
				}
			}
			if (barrel_first_index != 0) {
				/** Keep one for the left inner step. */
				barrel_first_index--;
			}
			
		}
	}

	/**
	 * Applies damage dealt by another entity.
	 */
	public final void get_damage(int damage, Entity from)
	{
		if (type == 0 && doser > 0) {
			return;
		}
		if (type != 22) {
			if (type != 0) {
				damage *= (player_weapon + 1);
				if (!MainCanvas.LOWEND && player_rage_mode) {
					damage <<= 1;
				}
			}
			
			health -= damage;
			
			if (Entity.player.action != 8 && !(from.type == 120 && from.action == EFFECT_SPEAR)) {

				direction = ((from.posx - posx) < 0 ? 1 : 0);
			}
		}

		if (type == 17) {
			
			/** Barrels. */
			behaviour_animation_set(12);
			
			if (inventory != null) {
				for (int i = inventory.length; --i >= 0;) {
					item_drop(inventory[i], posx, posy - 100);
				}
			}

			
			MainCanvas.snd_play(MainCanvas.LOWEND ? R.raw.pickup : R.raw.barrell, false);
			
		} else {

			/** HITTED */

			if (type == 0) {
				
				if(!MainCanvas.LOWEND){
					if ((from.type >= 1 && from.type <= 4)) {
						/** Goblins. */

						effect_drop(EFFECT_GOBLIN_IMPACT, posx, posy, from.direction);

					} else if ((from.type >= 9 && from.type <= 12)) {
						/** Giants. */
						effect_drop(EFFECT_GIANT_IMPACT, posx, posy, from.direction);

					} else if ((from.type >= 5 && from.type <= 8)) {
						/** Thralls. */
						effect_drop(EFFECT_THRALL_IMPACT, posx, posy, from.direction);

					}

					if (animation_on) {

						animation_end();
					}
				} else {
					if ((from.type >= 1 && from.type <= 6)) {
						/** Goblins. */

						effect_drop(EFFECT_GOBLIN_IMPACT, posx, posy, from.direction);

					} else if ((from.type >= 7 && from.type <= 12)) {
						/** Giants. */
						effect_drop(EFFECT_GIANT_IMPACT, posx, posy, from.direction);

					}
				}
				/** Player hitted. */
				if (MainCanvas.TWEAKING_ENABLED) {
					if (CHEAT_INVENCIBILITY) {

						health += damage;
						return;
					}
				}

				if (anim_index == ANIM_INDEX_GRABBED) {
					if (player_target != null) {
						player_target.behaviour_restart();
						player_target = null;
					}

					return;
				}

				if (health > 0 && (MainCanvas.LOWEND || !player_rage_mode)) {

					if (action != 13)
					{
						set_hitted();
					}

					if (!MainCanvas.LOWEND && anim_index == ANIM_INDEX_HITTED_2) {
						knock_back();
						return;
					}
				}
			} else {

				if (player.action != 8) {

					/** Monster hitted */
					if (type >= 13 && type <= 16 && action == 11) {

						/** Enemy is blocking with its shield. */
						effect_drop(EFFECT_IMPACT_SHIELD, posx, posy, direction);

						if (player.action != 39 && (player.action < 38 || player.action == 4)) {
							/** Blocked: the damage is undone. */

							health += damage;

							if (player.action == 4) {
								player.knock_back();
								return;
							}
							if (player.action == 40) {
								behaviour_animation_set(10);
							}

							return;
						}
					}

					/** Every monster hit and / or boss damage animation trigger. */

					if ((type != 21)) {
						effect_drop(
								player.action == 36 ? EFFECT_HERO_IMPACT_1 : (
								player.action == 37 ? EFFECT_HERO_IMPACT_2 : EFFECT_HERO_IMPACT_3), posx, posy,
										player.direction);
					}

					if (!MainCanvas.LOWEND && type == 22) {

						boss.get_damage(damage * 2, from);
						return;
					}
				} else if (!MainCanvas.LOWEND && type == 22) {

					if (direction == 1) {
						boss.get_damage(damage * 2, from);
					}
					return;
				}

				if (action != 17 && type >= 9 && type <= 12) {

					hitted = false;
				}
				
				game.damaged_entitity_type = type;
				game.damaged_entitity_health = (health < 0 ? 0 : health);
				
				game.damaged_enemy_time = game.currentTimeMillis + 1000;
				
				combo_chain++;
				combo_chain_time = COMBO_HIT_TIME;
				
				combo_show = (combo_chain % 3 == 0) ? true : false;
				
				if (combo_show) {
					
					MainCanvas.game_score += 100;
					
					if (MainCanvas.DEBUG_TESTING) System.out.println("Chain combo over " + toString() + ". Added score: " + (100));
					
				}
				
				update_gui_strings();
				
				if (type >= 18) {
					/** Boss logic */
					if (MainCanvas.DEBUG_javo)  {
						System.out.println(toString() + " BOSS RECEIVING DAMAGE!!!: " + damage
								+ " by player when he was " + player.action);
					}

					if (player.action == 8 &&
							((type == 20 && (action == 14 || action == 15 || action == 34) && !MainCanvas.LOWEND) || (type == 19 && action == 3) || (type == 21 && action != 22 && action != 0 && !MainCanvas.LOWEND)) &&
							health >0) {

						return;
					}

				}

				set_hitted();
			}

			if(MainCanvas.DEBUG_TESTING) System.out.println(toString() + " the unit has " + health + " energy left");
			if (health <= 0) {

				if (type <= 17) {
					behaviour_animation_set(12);
				} else {
					behaviour_on_event(2688);
				}

			}

		}

	}

}
