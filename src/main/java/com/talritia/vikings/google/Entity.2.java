package com.talritia.vikings.google;

import java.io.DataInputStream;
import java.io.IOException;

final class Entity {
	/**
	 * Low end devices get half of every pool: summons, active units, items and effects.
	 */
	private static final int SUMMON_MAX = MainCanvas.LOWEND? 2 : 4;
	public static final int ACTIVE_UNITS_LIST_MAX = MainCanvas.LOWEND? 8 : 16;

	public static boolean CHEAT_INVENCIBILITY = false;

	public static Entity[] area_units;

	/**
	 * The sector and difficulty tags swap places on low end devices.
	 */
	public static final int TAG_SECTOR    = MainCanvas.LOWEND? 1 : 0;
	public static final int TAG_DIFICULTY = MainCanvas.LOWEND? 0 : 1;
	
	public static int SPEED_PLAYER = Game.TILE_SIZE << 1;
	public static int SPEED_ENEMY  = (Game.TILE_SIZE << 1) / 3;
	
	// INDEX DE ANIMACIONES PARA PROGRAMAR
	public static final int ANIM_INDEX_HITTED_2 = MainCanvas.LOWEND? 3 : 4;
	public static final int ANIM_INDEX_STAND_UP = MainCanvas.LOWEND? 4 : 5;
	public static final int ANIM_INDEX_ATTACK   = MainCanvas.LOWEND? 5 : 6;
	public static final int ANIM_INDEX_GRABBED  = MainCanvas.LOWEND? 3 : 7;
	public static final int ANIM_INDEX_GRABBED_HIT = MainCanvas.LOWEND? 3 : 8;
	public static final int ANIM_INDEX_GRABBED_HIT2 = MainCanvas.LOWEND? 3 : 9;
	public static final int ANIM_INDEX_RAMMING_GIANT = MainCanvas.LOWEND? 6 : 11;

	public static final int ANIM_INDEX_SUMMON_CREATURE_GOBLIN = MainCanvas.LOWEND? 1 : 10;
	public static final int ANIM_INDEX_SUMMON_CREATURE_THRALL = MainCanvas.LOWEND? 1 : 7;
	public static final int ANIM_INDEX_SUMMON_CREATURE_UNDEAD = MainCanvas.LOWEND? 1 : 12;
	public static final int ANIM_INDEX_SUMMON_CREATURE_GIANT  = MainCanvas.LOWEND? 5 : 12;
	
	public static final int ANIM_INDEX_RAMMING_HIT = MainCanvas.LOWEND? 7 : 10;
	public static final int ANIM_INDEX_RAMMING = MainCanvas.LOWEND? 6 : 9;
	
	// influyen demasiado los valores utilizados aqui, trabajar tranquilo :P
	public static final int ANIM_INDEX_COMBO_1 = MainCanvas.LOWEND? 5 : 6;
	public static final int ANIM_INDEX_COMBO_2 = MainCanvas.LOWEND? 8 : 11;
	public static final int ANIM_INDEX_COMBO_3 = MainCanvas.LOWEND? 9 : 12;
	
	public static final int ANIM_INDEX_PICKUP = MainCanvas.LOWEND? 10: 13;
	public static final int ANIM_INDEX_SPECIAL_1 = MainCanvas.LOWEND? 3 : 16;
	public static final int ANIM_INDEX_LEAP_OF_FAITH = MainCanvas.LOWEND? 11: 17;
	public static final int ANIM_INDEX_SPECIAL_WHIRLWIND = MainCanvas.LOWEND? 11: 18;
	public static final int ANIM_INDEX_SPECIAL_HEAD_SMASH = MainCanvas.LOWEND? 12: 19;
	
	public static final int ANIM_INDEX_SPECIAL_STUNNED = MainCanvas.LOWEND? 13: 21;
	
	public static final int ANIM_INDEX_SPECIAL_LEAP_OF_FAITH = MainCanvas.LOWEND? 11: 17;
	
	public static int[][][] animation_behaviours;
	private static int[][] BEHAVIOUR_DEFAULT_TYPE;
	public static short[][] TABLE_DATA;
	public static short[] PLAYER_WEAPON_MULTIPLIER;
	
	public static int RANGE_CLOSE = 0, RANGE_MID = 0;
	public static int RANGE_CLOSE_ENEMY = 0, RANGE_MID_ENEMY = 0;
	public static int RANGE_FAR = 0;
	/**
	 * Positions are fixed point, shifted by 10 bits. Pickup range is three quarters of a tile. For
	 * example, with a 16 pixel tile this is 12 << 10, which is 12288.
	 */
	private static final int RANGE_GET_ITEM = (Game.TILE_SIZE -(Game.TILE_SIZE >> 2)) << 10;
	
	private static final int ITEM_MAX_COUNT   = MainCanvas.LOWEND? 4 : 8;
	private static final int EFFECT_MAX_COUNT = MainCanvas.LOWEND? 4 : 8;
	// RENDER - EFFECTS
	private static final int EFFECT_HERO_HIT_1    = MainCanvas.LOWEND? 3 :  0;
	private static final int EFFECT_HERO_HIT_2    = MainCanvas.LOWEND? 3 :  1;
	private static final int EFFECT_HERO_HIT_3    = MainCanvas.LOWEND? 3 :  2;
	private static final int EFFECT_HERO_IMPACT_1 = MainCanvas.LOWEND? 4 :  3;
	private static final int EFFECT_HERO_IMPACT_2 = MainCanvas.LOWEND? 4 :  4;
	private static final int EFFECT_HERO_IMPACT_3 = MainCanvas.LOWEND? 4 :  5;
	private static final int EFFECT_GIANT_IMPACT  = MainCanvas.LOWEND? 4 :  6;
	private static final int EFFECT_GIANT_IMPACT_GRAB  = MainCanvas.LOWEND? 4 :  7;
	private static final int EFFECT_IMPACT_GROUND = MainCanvas.LOWEND? 4 :  8;
	private static final int EFFECT_GOBLIN_HIT    = MainCanvas.LOWEND? 3 :  9;
	private static final int EFFECT_GOBLIN_IMPACT = MainCanvas.LOWEND? 4 : 10;
	private static final int EFFECT_SPEAR         = MainCanvas.LOWEND? 2 : 11;
	private static final int EFFECT_SPEAR_IMPACT  = MainCanvas.LOWEND? 4 : 12;
	private static final int EFFECT_FIREBALL      = MainCanvas.LOWEND? -1 : 13;
	private static final int EFFECT_FIREBALL_IMPACT = MainCanvas.LOWEND? 4 : 14;
	private static final int EFFECT_HEAD_SMASH    = MainCanvas.LOWEND? 3 : 15;
	private static final int EFFECT_LEG_SWEEPER   = MainCanvas.LOWEND? 3 : 16;
	private static final int EFFECT_HERO_WHIRLWIND = MainCanvas.LOWEND? 3 : 17;
	private static final int EFFECT_SURTUR_WHIRLWIND = MainCanvas.LOWEND? 3 : 18;
	/**
	 * On low end devices these two thrall effects use negative indexes, unlike the other effect
	 * values.
	 */
	private static final int EFFECT_THRALL_HIT    = MainCanvas.LOWEND? -7 : 19;
	private static final int EFFECT_THRALL_IMPACT = MainCanvas.LOWEND? -8 : 20;
	private static final int EFFECT_GIANT_HIT     = MainCanvas.LOWEND? 3 : 21;
	private static final int EFFECT_IMPACT_SHIELD = MainCanvas.LOWEND? 4 : 22;
	
	
	public static int COMBO_HIT_TIME = 1000;
	private static int combo_time, combo_trace;
	private static int[] combo_buffer;

	/**
	 * This is one tile in fixed point.
	 */
	public static int ROOF_HEIGHT = (Game.TILE_SIZE << 10);
	public static int ARM_HEIGHT  = (Game.TILE_SIZE >> 2) + Game.TILE_SIZE;
	/**
	 * This height is one tile above the view, so a unit jumping away leaves the screen.
	 */
	public static int JUMP_AWAY_HEIGHT = (MainCanvas.view_height + Game.TILE_SIZE) << 10;
	private static final int SPECIAL_WIDTH = ((Game.TILE_SIZE << 2) / 10);

	public static int TILE_SIZE_BIG = (Game.TILE_SIZE << 10);
	/**
	 * This is two ninths of a fixed point tile. With a 16 pixel tile, TILE_SIZE_BIG is 16384, the
	 * width is 3640 and the height (16384 / 8) is 2048.
	 */
	public static int CHARACTER_WIDTH = ((TILE_SIZE_BIG << 1) / 9);
	public static int CHARACTER_HEIGHT = (TILE_SIZE_BIG / 8);


	/**
	 * Decorations are one and a half tiles wide. Barrels are half of that, which is three quarters
	 * of a tile.
	 */
	public static int DECORATIONS_WIDTH = ((TILE_SIZE_BIG * 6) / 4);

	public static int DECORATION_LITTLE_MONTAIN_WIDTH  = ((TILE_SIZE_BIG * 3) / 4) ;
	public static int DECORATION_LITTLE_MONTAIN_HEIGHT = CHARACTER_HEIGHT;

	public static int DECORATION_TREE_WOOD_WIDTH  = (TILE_SIZE_BIG >> 1) ;
	public static int DECORATION_TREE_WOOD_HEIGHT = DECORATION_TREE_WOOD_WIDTH << 1;

	public static int DECORATION_MASTIL_WIDTH  = (TILE_SIZE_BIG) ;
	public static int DECORATION_MASTIL_HEIGHT = (TILE_SIZE_BIG >> 1);
	
	public static int DECORATION_BARREL_WIDTH  = (DECORATIONS_WIDTH >> 1) ;
	public static int DECORATION_BARREL_HEIGHT = CHARACTER_HEIGHT;

	
	private static Entity[] animation_actors = new Entity[2];
	public static int decoration_first_index = 0;
	public static int barrel_first_index = 0;

	public static void initialize(Game g) {
		if (MainCanvas.DEBUG_javo) {
			System.out.println("- - - - Entity::initialize - - - -");
		}
		if (!MainCanvas.LOWEND) {
			BEHAVIOUR_DEFAULT_TYPE = new int[][] {
				{2048, Game.TILE_SIZE_HALF, 0, 2056},
				{2050, 35, 2560},
				{2052, 2051, 2053, 35, 22, 2560},
				{2052, 2053, 35, 2050, 35, 2560},
				{2050, 35, 2052, 26, 2053, 35, 2560},
				{2050, 35, 2560},
				{2050, 35, 2560},
				{2050, 35, 2560},
				{2052, 26, 2050, 35, 2560},
				{2050, 35, 18, 22, 2560},
				{2052, 2053, 3, 22, 2560},
				{2052, 2053, 3, 2050, 35, 18, 22, 2560},
				{2052, 26, 2050, 35, 35, 2052, 2053, 3, 2560},
				{2050, 35, 11, 2560},
				{2052, 2053, 2051, 11, 35, 2560},
				{2052, 2053, 2051, 11, 35, 2050, 35, 11, 2560},
				{2052, 2053, 2051, 35, 11, 26, 11, 2560}
			};
			animation_behaviours = new int[][][] {
				{{2049, 44520 / Game.TILE_SIZE, 9184 / Game.TILE_SIZE, 35, 2056}},
				{{2050, 39, 2146, 18, 22, 2056}, {7, 2057}},
				{{2050, 2152, 39, 2048, MainCanvas.game_width_half >> 1, 0, 2056}, {2057}},
				{{22, 22, 22, 2095, 41, 22, 2056}, {2050, 22, 12, 2057}},
				{{2098, 22, 2056}, {22, 12, 2057}},
				{{2120, 22, 22, 2056}, {7, 2052, 2057}},
				{{2172, 2048, MainCanvas.game_width_half >> 2, 0, 35, 18, 2056}, {2050, 22, 22, 12, 2057}}
			};
		}
		game = g;

		item = new Entity[ITEM_MAX_COUNT];
		// Item slots start with anim_index -1, which means they draw a single GUI frame and do not
		// play an animation.
		int i = ITEM_MAX_COUNT; while(--i >= 0) {
			item[i] = new Entity(119, game.sprite_gui);
			item[i].anim_index = -1;
		}
		effect = new Entity[EFFECT_MAX_COUNT];
		i = EFFECT_MAX_COUNT; while(--i >= 0) {
			effect[i] = new Entity(120, game.sprite_effects);
		}
		area_units = new Entity[ACTIVE_UNITS_LIST_MAX];

		combo_time = 0;
		combo_trace = 0;
		combo_buffer = new int[3];
		player_combo_bits = 0;

		// In mode 0 lives and the seid value come from the saved record. A saved count of zero or
		// less is reset to 3 in both the record and the game, so a new run never starts with no
		// lives.
		if (g.mode == 0) {
			player_lives = MainCanvas.recordset[0];
			player_seid = MainCanvas.recordset[3];
			if (player_lives <= 0) {
				MainCanvas.recordset[0] = 3;
				player_lives = 3;
			}
		} else {
			player_lives = 3;
			player_seid = 0;
		}
		if (!MainCanvas.LOWEND) {
			player_rage = 0;
		}
		player_damage = 1000;

		if (MainCanvas.DEBUG_javo) {
			System.out.println("player_lives: " + player_lives);
			System.out.println("Utils.game_score: " + MainCanvas.game_score);
			System.out.println("Utils.current_level: " + MainCanvas.current_level);
		}

		DataInputStream din = null;
		try {
			din = new DataInputStream(MainMIDlet.midlet.getResourceAsStream("/data"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// rows 0..3: health, rage, score and damage per enemy type; row 4: other values
		TABLE_DATA = new short[5][];
		for (int j = 0; j < 4; j++) {
			TABLE_DATA[j] = new short[MainCanvas.LOWEND? 12 : 16];
		}
		TABLE_DATA[4] = new short[23];
		PLAYER_WEAPON_MULTIPLIER = new short[3];

		int j = 0;
		try {
			// The data file stores the enemy table one enemy at a time, as four shorts each:
			// health, rage, score and damage. So the inner loop walks the rows and the outer loop
			// walks the enemies, and swapping them would scramble the table.
			for (; j < (MainCanvas.LOWEND? 12 : 16); j++) {
				for (i = 0; i < 4; i++) {
					TABLE_DATA[i][j] = din.readShort();
				}
			}
			// This reading order must match the file layout exactly. The enemy block comes first,
			// then the 23 other values, then the 3 weapon multipliers, and on low end devices the
			// behaviours follow.
			for (i = 0; i < 23; i++) {
				TABLE_DATA[4][i] = din.readShort();
			}
			for (i = 0; i < 3; i++) {
				PLAYER_WEAPON_MULTIPLIER[i] = din.readShort();
			}
			if (MainCanvas.LOWEND) {
				BEHAVIOUR_DEFAULT_TYPE = new int[13][];
				for (i = 0; i < 13; i++) {
					// Each low end behaviour is stored as a length prefix followed by that many
					// shorts. The behaviours are read in order, so a wrong count shifts every
					// later read.
					int count = din.readShort();
					BEHAVIOUR_DEFAULT_TYPE[i] = new int[count];
					for (j = 0; j < count; j++) {
						BEHAVIOUR_DEFAULT_TYPE[i][j] = din.readShort();
					}
				}
			}
			if (MainCanvas.DEBUG_TESTING) {
				System.out.println("enemies. . ..");
				for (i = 0; i < (MainCanvas.LOWEND? 12 : 16); i++) {
					System.out.println(i + ": HEALTH: " + TABLE_DATA[0][i] + " RAGE: " + TABLE_DATA[1][i]
							+ " SCORE: " + TABLE_DATA[2][i] + " DAMAGE: " + TABLE_DATA[3][i]);
				}
				System.out.println("other. . ..");
				for (i = 0; i < 23; i++) {
					System.out.println("TABLE_DATA[4][" + i + "]: " + TABLE_DATA[4][i]);
				}
				System.out.println("weapons. . ..");
				for (i = 0; i < 3; i++) {
					System.out.println("PLAYER_WEAPON_MULTIPLIER[" + i + "]: " + PLAYER_WEAPON_MULTIPLIER[i]);
				}
			}
		} catch (IOException e) {
			if (MainCanvas.TRACE_EXCP) {
				MainCanvas.Err(e);
			}
		}
	}

	public static final void level_start() {
		combo_show = false;
		

		// Health runs on a scale of 1000, the same scale player_damage is set to in initialize.
		player.health = 1000;
		if (!MainCanvas.LOWEND) {
			// Leaving rage mode also empties the rage meter. A level never starts with rage mode
			// still active.
			if (player_rage_mode) {
				player_rage_mode = false;
				player_rage = 0;
			}
		}

		player_weapon_time = 0;
		player_damage = 0;
		if (!MainCanvas.LOWEND) {
			animation_current = -1;
			animation_on = false;
		}

		{
			item_trace = 0;
			Entity ent;
			if (item != null) {
				int i = item.length; while(--i >= 0) {
					ent = item[i];
					ent.enabled = false;
				}
			}
			if (effect != null) {
				int i = effect.length; while(--i >= 0) {
					ent = effect[i];
					ent.enabled = false;
				}
			}
		}
		MainCanvas.clear_references_safely(area_units);

		if (entities   != null) {
			int i = entities.length; while(--i >= 0) {
				// Entity sprites are rebound from the game sprite table by type each level, so a
				// type outside that table would fail here.
				entities[i].sprite = game.sprites[entities[i].type];
			}
		}

		if (decorations != null) {
			int i = decorations.length; while(--i >= 0) {
				if (decorations[i] != null) {
					decorations[i].sprite = game.sprite_ground;
					decorations[i].anim_index = -1;
				}
			}
		}

		// If creatures were summoned in the last level, a fresh set of SUMMON_MAX empty entities
		// is built and the count goes back to zero. Otherwise any old array is dropped.
		if (summoned_count != 0) {
			summoned_creatures = new Entity[Entity.SUMMON_MAX];
			for (int i = 0; i < Entity.SUMMON_MAX; i++) {
				summoned_creatures[i] = new Entity(1, null);
			}
			summoned_count = 0;
			
		}else if (summoned_creatures != null) {
			for (int i = 0; i < Entity.SUMMON_MAX; i++) {
				if(summoned_creatures[i] != null)
					summoned_creatures[i] = null;
			}
			summoned_creatures = null;
		}


		update_gui_strings();
		
		// In mode 2 the player is placed at area 4, halfway down the playable height. Other modes
		// restart the player's behaviour with the intro animation on, which happens only on
		// devices that are not low end.
		if (game.mode == 2) {

			player.posx = game.area_goto(4, -1);
			player.posy = Game.PLAYABLE_AREA_SHIFTED >> 1;
		} else {
			if (!MainCanvas.LOWEND) {
				animation_on = true;
				player.behaviour_restart();
			}
		}

		enemies_active = 0;

		if (MainCanvas.DEBUG_javo) {
			System.out.println("LEVEL STARTING. ..");
		}
	}

	public static final void destroy() {
		Entity.unload_map_entities();

		MainCanvas.clear_references_safely(summoned_creatures);

		combo_buffer = null;
		item = null;
		effect = null;

		return;
	}

	/**
	 * This clears the map entities, the summoned creatures, the boss parts and the player
	 * references. The item and effect pools are left alone; destroy releases those.
	 */
	public static final void unload_map_entities() {
		if (entities   != null) {
			MainCanvas.clear_references_safely(entities);
		}
		entities   = null;

		if (summoned_creatures != null) {
			for (int i = 0; i < summoned_creatures.length; i++) {
				if(summoned_creatures[i] != null)
					summoned_creatures[i].sprite = null;
				summoned_creatures[i] = null;
			}
			summoned_count = 0;
		}
		
		boss = null;
		boss_arm_left = null;
		boss_arm_right = null;
		boss_hell_arm_in_use = null;

		player_target = null;
		player = null;
	}

	public static final int item_drop(int item_type, int px, int py) {
		int found = -1;
		do {
			// A negative type drops nothing and returns -1.
			if (item_type <  0) break;
			
			found = item_trace;
			if (item_type >  3) break;
			// si estan llenos..., deber a decidir que item sera sustituido
			if (!MainCanvas.LOWEND && item_trace >= item.length) {
				if (MainCanvas.DEBUG_javo) {
					System.out.println("Hay demasiados items...arreglando");
				}
				// replace the item farthest from the drop position
				int farthest = 0;
				int i;
				i = 0;
				// Only the x distance counts here. The loop starts at slot 1 because slot 0 is the
				// starting candidate. If two slots are equally far, the lower index wins.
				while (++i < item.length){
					if (Math.abs(item[i].posx - px) > Math.abs(item[farthest].posx - px)) {
						farthest = i;
					}
				}
				
				found = farthest;
				// The counter goes down here and back up below, so it stays at item.length while
				// the list is full. Every later drop then goes through this replacement path
				// again.
				item_trace--;
				
			}
			Entity it = item[found];
			it.action  = item_type;
			it.enabled = true;
			
			it.posx = px;
			it.posy = py;

			if (item_type < 4) {
				// Types 0 to 3 use GUI sprite frames 6 to 9. For example, type 2 shows frame 8.
				it.anim_frame = (byte)(item_type + 6);
				it.sprite = game.sprite_gui;
				it.anim_index = -1;
			} else if (!MainCanvas.LOWEND) {
				it.anim_set(0);
				// Types from 4 upward pick an orb sprite, starting at sprite_orbs[0] for type 4.
				it.sprite = game.sprite_orbs[item_type - 4];
			}
			
			if (MainCanvas.LOWEND) {
				// On low end devices ITEM_MAX_COUNT is 4, so the mask makes the slot cycle 0, 1,
				// 2, 3, 0. Once all four are used, the oldest drop is overwritten.
				item_trace = (item_trace+1) & 3;
			}else{
				if (item_trace < item.length) {
					item_trace++;
				}
			}
		} while (false);
		return found;
	}
}
