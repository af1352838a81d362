package com.talritia.vikings.google;

/*
 * Game actors: constants and the static and instance state used for their
 * actions and animations, items, effects, and combat timing.
 */
final class Entity {

	public static final int COLLISION_NONE = 0;
	public static final int COLLISION_HORIZONTAL = 1;
	public static final int COLLISION_VERTICAL = 2;

	public static short HEALTH_BOSS_MAX;
	/**
	 * health is a short, so this 1000 and HEALTH_BOSS_MAX must stay at or below 32767.
	 */
	public static final int HEALTH_PLAYER_MAX = 1000;
	/**
	 * Rage is capped at 20 times the player health cap (20000 against 1000). It is kept in an int
	 * and is not bounded by health's short range.
	 */
	public static final int RAGE_PLAYER_MAX = 20000;
	public static final int TAG_SURVIVAL = 0;
	public static final int TAG_SECTOR;
	public static final int TAG_DIFICULTY;

	public static int player_action_next;

	/**
	 * This uses the same time unit as COMBO_TIME below, so the special power lasts 2000 / 300, or
	 * about 6.7, combo windows.
	 */
	private static final int SPECIAL_POWER_DURATION_TIME = 2000;
	private static final int COMBO_TIME = 300;
	public static int combo_chain_time;
	public static boolean combo_show;
	public static int combo_chain;
	private static int[] combo_buffer;
	private static int combo_trace;
	private static int combo_time;
	public static int player_weapon_time;
	public static int player_weapon;
	public static boolean player_rage_mode;
	public static int player_rage;
	public static int player_seid_timer;
	public static int player_seid;
	public static short[] PLAYER_WEAPON_MULTIPLIER;
	public static int player_damage;
	public static int player_lives;
	public static int player_frame_last;
	private static boolean player_frame_changed;
	/**
	 * This is the static target the player's attacks are aimed at. It is shared by all entities
	 * because only one player exists.
	 */
	private static Entity player_target;

	public static int[][][] animation_behaviours;
	private static int[][] BEHAVIOUR_DEFAULT_TYPE;
	public static short[][] TABLE_DATA;
	private static int animation_current;
	private static Entity[] animation_actors;

	public static final int ACTION_IDLE = 0;
	public static final int ACTION_MOVE = 1;
	public static final int ACTION_PRE_RAMMING = 2;
	public static final int ACTION_RAMMING = 3;
	public static final int ACTION_RAMMHIT = 4;
	public static final int ACTION_HIT = 5;
	public static final int ACTION_HITTED = 6;
	public static final int ACTION_STAND_UP = 7;
	public static final int ACTION_SPECIAL = 8;
	public static final int ACTION_PICKUP = 9;
	public static final int ACTION_STUNNED = 10;
	public static final int ACTION_DEFEND = 11;
	public static final int ACTION_DYING = 12;
	public static final int ACTION_KNOCKED = 13;
	public static final int ACTION_JUMP = 14;
	public static final int ACTION_FALL = 15;
	public static final int ACTION_DISAPEARING = 16;
	public static final int ACTION_GRABBED = 17;
	public static final int ACTION_GRAB = 18;
	public static final int ACTION_GRAB_HIT_1 = 19;
	public static final int ACTION_GRAB_HIT_2 = 20;
	public static final int ACTION_GRAB_LAUNCH = 21;
	public static final int ACTION_WAIT = 22;
	public static final int ACTION_ENGAGE_FAR = 23;
	public static final int ACTION_ENGAGE_CLOSE = 24;
	public static final int ACTION_GOTO = 25;
	public static final int ACTION_SUMMON = 26;
	public static final int ACTION_NONE = 27;
	public static final int ACTION_SPIT_FIRE = 28;
	public static final int ACTION_SPIN_ATTACK = 29;
	public static final int ACTION_AIM = 30;
	public static final int ACTION_SKY_CRUSH = 31;
	public static final int ACTION_BEGIN = 32;
	public static final int ACTION_RAISE = 33;
	public static final int ACTION_JUMP_AWAY = 34;
	public static final int ACTION_ATTACK = 35;
	public static final int ACTION_COMBO_FIRST = 36;
	public static final int ACTION_COMBO_SECOND = 37;
	public static final int ACTION_COMBO_THIRD = 38;
	public static final int ACTION_SPECIAL_LEG_SWEEPER = 39;
	public static final int ACTION_SPECIAL_HEAD_SMASH = 40;
	public static final int ACTION_SPECIAL_WHIRLWIND = 41;

	// Script commands carried in an entity's action list
	public static final int ACTION_COMMAND_GO_TO_RELATIVE_POSITION = 2048;
	public static final int ACTION_COMMAND_GO_TO = 2049;
	public static final int ACTION_COMMAND_GET_CLOSE_MELEE = 2050;
	public static final int ACTION_COMMAND_GET_CLOSE_FAR = 2051;
	public static final int ACTION_COMMAND_FLEE = 2052;
	public static final int ACTION_COMMAND_ALIGN = 2053;
	public static final int ACTION_COMMAND_RELEASE_PLAYER_CONTROL = 2054;
	public static final int ACTION_COMMAND_RESTORE_PLAYER_CONTROL = 2055;
	public static final int ACTION_COMMAND_ANIMATION_END = 2056;
	public static final int ACTION_COMMAND_WAIT_ANIMATION_END = 2057;
	public static final int ACTION_COMMAND_BEHAVE_LOOP = 2058;
	public static final int ACTION_COMMAND_DIALOG = 2059;
	/**
	 * The branch commands are spaced 128 apart (2560, 2688, 2816, 2944), unlike the consecutive
	 * commands above. All command values are at least 2048, far above the ACTION_ states (0 to
	 * 41), so a list entry can always be told apart from a plain state.
	 */
	public static final int ACTION_COMMAND_JUMP_TO = 2560;
	public static final int ACTION_COMMAND_ON_DEAD_JUMP_TO = 2688;
	public static final int ACTION_COMMAND_ON_HIT_JUMP_TO = 2816;
	public static final int ACTION_COMMAND_SLEEP_PLAYER = 2944;

	/**
	 * anim_index is a byte, so every index, including -1 here, must stay within -128 to 127.
	 */
	public static final int ANIM_NO_ANIMATION = -1;
	/**
	 * Animation indices are per sprite and repeat across kinds. For example, 13 is DEFEND,
	 * GOBLIN_KNIFE and SURTUR_DEATH, and 8 is used by several bosses and PLAYER_GRAB. An index is
	 * only meaningful together with the entity's type.
	 */
	public static final int ANIM_INDEX_IDLE = 0;
	public static final int ANIM_INDEX_MOVE = 1;
	public static final int ANIM_INDEX_GRAB_MOVE = 22;

	public static final int ANIM_INDEX_HITTED_1 = 3;
	public static final int ANIM_INDEX_HITTED_2;
	public static final int ANIM_INDEX_DYING = 2;

	public static final int ANIM_INDEX_STAND_UP;

	public static final int ANIM_INDEX_ATTACK;
	public static final int ANIM_INDEX_RAMMING;
	public static final int ANIM_INDEX_RAMMING_GIANT;
	public static final int ANIM_INDEX_RAMMING_HIT;
	public static final int ANIM_INDEX_COMBO_1;
	public static final int ANIM_INDEX_COMBO_2;
	public static final int ANIM_INDEX_COMBO_3;
	public static final int ANIM_INDEX_GRAB_HIT = 14;
	public static final int ANIM_INDEX_GRAB_LAUNCH = 15;
	public static final int ANIM_INDEX_GRABBED;
	public static final int ANIM_INDEX_GRABBED_HIT;
	public static final int ANIM_INDEX_GRABBED_HIT2;
	public static final int ANIM_INDEX_PICKUP;
	public static final int ANIM_INDEX_SPECIAL_1;
	
	public static final int ANIM_INDEX_SPECIAL_STUNNED;
	public static final int ANIM_INDEX_DEFEND = 13;
	public static final int ANIM_INDEX_GRAB = 10;
	public static final int ANIM_INDEX_LEAP_OF_FAITH;

	public static final int ANIM_SURTUR_SPIN_ATTK = 6;
	public static final int ANIM_SURTUR_SUMMON = 7;
	public static final int ANIM_INDEX_SPECIAL_LEG_SWEEPER = 20;
	public static final int ANIM_INDEX_SPECIAL_LEAP_OF_FAITH;

	public static final int ANIM_INDEX_SPECIAL_WHIRLWIND;
	public static final int ANIM_INDEX_SPECIAL_HEAD_SMASH;

	public static final int ANIM_INDEX_SUMMON_CREATURE_GOBLIN;
	public static final int ANIM_INDEX_SUMMON_CREATURE_THRALL;
	public static final int ANIM_INDEX_SUMMON_CREATURE_UNDEAD;
	public static final int ANIM_INDEX_SUMMON_CREATURE_GIANT;
	public static final int ANIM_INDEX_GOBLIN_KNIFE = 13;
	public static final int ANIM_INDEX_UNDEAD_CLOUDSMOKE = 10;
	public static final int ANIM_INDEX_UNDEAD_FALLING = 11;
	public static final int ANIM_INDEX_THRALL_JUMP = 11;

	public static final int ANIM_INDEX_SURTUR_DEATH = 13;
	public static final int ANIM_INDEX_GARM_JUMP = 8;
	public static final int ANIM_INDEX_GARM_RAM = 1;
	public static final int ANIM_INDEX_GARM_SUMMON = 7;
	public static final int ANIM_INDEX_DRAG_PRE_RAM = 8;
	public static final int ANIM_INDEX_DRAG_RAM = 7;
	public static final int ANIM_INDEX_PLAYER_GRAB = 8;
	/**
	 * The aura animation (24) and EFFECT_AURA (23) are different numbers. One indexes a sprite
	 * animation and the other an effect, so they are not interchangeable.
	 */
	public static final int ANIM_INDEX_PLAYER_AURA = 24;
	public static final int ANIM_INDEX_VOLSPA_BEGIN = 8;
	public static final int ANIM_INDEX_VOLSPA_BEGIN_ARMS = 9;
	public static final int ANIM_INDEX_VOLSPA_ARM = 7;
	public static final int ANIM_INDEX_VOLSPA_FIRE = 5;
	public static final int ANIM_INDEX_VOLSPA_ARM_VIBRATE = 10;
	public static final int ANIM_INDEX_DRAG_DIE = 9;
	public static final int ANIM_DRAG_SPIT_FIRE = 6;

	public static final int ANIM_RAGE_SHOW = 23;

	public static boolean animation_on;

	public static final int TAG_ANIMATION = 0;
	public static final int TAG_ANIMATION_BEHAVIOUR = 1;
	public static final int TAG_DOSER = 2;

	public static final int DIRECTION_RIGHT = 0;
	public static final int DIRECTION_LEFT = 1;
	/**
	 * This value is neither left nor right. It asks for the direction to be taken from the player,
	 * so code that expects only 0 or 1 must handle 2.
	 */
	public static final int DIRECTION_PLAYER = 2;

	public static final int TYPE_PLAYER = 0;
	public static final int TYPE_GOBLIN_NORMAL = 1;
	public static final int TYPE_GOBLIN_BLUE = 2;
	public static final int TYPE_GOBLIN_YELLOW = 3;
	public static final int TYPE_GOBLIN_CHIEF = 4;
	public static final int TYPE_THRALL_NORMAL = 5;
	public static final int TYPE_THRALL_BLUE = 6;
	public static final int TYPE_THRALL_RED = 7;
	public static final int TYPE_THRALL_DARK = 8;
	public static final int TYPE_GIANTS_NORMAL = 9;
	public static final int TYPE_GIANTS_FROST = 10;
	public static final int TYPE_GIANTS_FIRE = 11;
	public static final int TYPE_GIANTS_DARK = 12;
	public static final int TYPE_UNDEAD_NORMAL = 13;
	public static final int TYPE_UNDEAD_BLUE = 14;
	public static final int TYPE_UNDEAD_RED = 15;
	public static final int TYPE_UNDEAD_KING = 16;
	public static final int TYPE_BARREL = 17;
	/**
	 * TYPE_BOSS and TYPE_BOSS_SURTR are both 18, so a check for either one also matches the other.
	 * The boss types run 18 to 22, and the arm (22) is numbered after Volspa (21).
	 */
	public static final int TYPE_BOSS = 18;
	public static final int TYPE_BOSS_SURTR = 18;
	public static final int TYPE_BOSS_SNAKE = 19;
	public static final int TYPE_BOSS_ARM = 22;
	public static final int TYPE_BOSS_GARM = 20;
	public static final int TYPE_BOSS_VOLSPA = 21;

	/**
	 * This sits above every actor type (0 to 22) and below the item, effect and decoration types
	 * (119 to 121), which keeps those categories from colliding.
	 */
	public static final int TYPE_CANT = 32;
	public static final int TYPE_EFFECT = 120;
	public static final int TYPE_DECORATION = 121;
	public static final int TYPE_ITEM = 119;

	/**
	 * This numbering is separate from TYPE_. The same number means different units in each scheme,
	 * for example 5 is LOW_TYPE_GOBLIN_A but TYPE_THRALL_NORMAL, so the two must not be mixed.
	 */
	public static final int LOW_TYPE_GOBLIN_NORMAL = 1;
	public static final int LOW_TYPE_GOBLIN_BLUE = 2;
	public static final int LOW_TYPE_GOBLIN_YELLOW = 3;
	public static final int LOW_TYPE_GOBLIN_CHIEF = 4;
	public static final int LOW_TYPE_GOBLIN_A = 5;
	public static final int LOW_TYPE_GOBLIN_B = 6;
	public static final int LOW_TYPE_GIANTS_NORMAL = 7;
	public static final int LOW_TYPE_GIANTS_FROST = 8;
	public static final int LOW_TYPE_GIANTS_FIRE = 9;
	public static final int LOW_TYPE_GIANTS_DARK_SURTR = 10;
	public static final int LOW_TYPE_GIANTS_A = 11;
	public static final int LOW_TYPE_GIANTS_B = 12;

	public static final int ITEM_RAGE = 0;
	public static final int ITEM_HEALTH_CHICKEN = 1;
	public static final int ITEM_POTIONS = 2;
	public static final int ITEM_GOLD = 3;
	public static final int ITEM_ORB0 = 4;
	public static final int ITEM_ORB1 = 5;
	public static final int ITEM_ORB2 = 6;
	/**
	 * Item frames start at this offset. With ITEM_RAGE through ITEM_ORB2 (0 to 6), the frames run
	 * from 6 to 12.
	 */
	private static final int FRAME_INDEX_ITEM_BASE = 6;
	private static final int RANGE_GET_ITEM;
	private static final int ITEM_MAX_COUNT;

	/**
	 * These are input codes held in combo_buffer. The COMBO_NO_COMBO to COMBO_RAMM values below
	 * are the moves they resolve to, which is a separate range that also starts at 0.
	 */
	public static final int COMBO_FORWARD = 0;
	public static final int COMBO_BACKWARD = 1;
	public static final int COMBO_DOWN = 2;
	public static final int COMBO_UP = 3;
	public static final int COMBO_ATTACK = 4;

	private static final int COMBO_NO_COMBO = 0;
	private static final int COMBO_LEG_SWEEPER = 1;
	private static final int COMBO_HEAD_SMASH = 2;
	private static final int COMBO_WHIRLWIND = 3;
	private static final int COMBO_GRAB = 4;
	private static final int COMBO_RAMM = 5;

	public static int player_combo_bits;
	public static int COMBO_HIT_TIME;

	private static final int EFFECT_AURA = 23;
	private static final int EFFECT_MAX_COUNT;
	private static final int EFFECT_HERO_HIT_1;
	private static final int EFFECT_HERO_HIT_2;
	private static final int EFFECT_HERO_HIT_3;
	private static final int EFFECT_HERO_IMPACT_1;
	private static final int EFFECT_HERO_IMPACT_2;
	private static final int EFFECT_HERO_IMPACT_3;
	private static final int EFFECT_GIANT_IMPACT;
	private static final int EFFECT_GIANT_IMPACT_GRAB;
	private static final int EFFECT_IMPACT_GROUND;
	private static final int EFFECT_GOBLIN_HIT;
	private static final int EFFECT_GOBLIN_IMPACT;
	private static final int EFFECT_SPEAR;
	private static final int EFFECT_SPEAR_IMPACT;
	private static final int EFFECT_FIREBALL;
	private static final int EFFECT_FIREBALL_IMPACT;
	private static final int EFFECT_HEAD_SMASH;
	private static final int EFFECT_LEG_SWEEPER;
	private static final int EFFECT_HERO_WHIRLWIND;
	private static final int EFFECT_SURTUR_WHIRLWIND;
	private static final int EFFECT_THRALL_HIT;
	private static final int EFFECT_THRALL_IMPACT;
	private static final int EFFECT_GIANT_HIT;
	private static final int EFFECT_IMPACT_SHIELD;

	public static int SPEED_PLAYER;
	public static int SPEED_ENEMY;

	public static int RANGE_CLOSE;
	public static int RANGE_MID;
	public static int RANGE_CLOSE_ENEMY;
	public static int RANGE_MID_ENEMY;
	public static int RANGE_FAR;

	public static int ROOF_HEIGHT;
	public static int ARM_HEIGHT;
	public static int JUMP_AWAY_HEIGHT;
	private static final int SPECIAL_WIDTH;
	public static int TILE_SIZE_BIG;
	public static int CHARACTER_WIDTH;
	public static int CHARACTER_HEIGHT;
	public static int DECORATIONS_WIDTH;
	public static int DECORATION_LITTLE_MONTAIN_WIDTH;
	public static int DECORATION_LITTLE_MONTAIN_HEIGHT;
	public static int DECORATION_TREE_WOOD_WIDTH;
	public static int DECORATION_TREE_WOOD_HEIGHT;
	public static int DECORATION_MASTIL_WIDTH;
	public static int DECORATION_MASTIL_HEIGHT;
	public static int DECORATION_BARREL_WIDTH;
	public static int DECORATION_BARREL_HEIGHT;

	/**
	 * These indices mark ranges inside the shared entity arrays, with decorations and barrels kept
	 * as contiguous blocks.
	 */
	public static int barrel_first_index;
	public static int decoration_first_index;
	public static int decoration_last_index;
	public static Entity[] decorations;

	public static int barrel_last_index;
	public static int[] barrels_indexes;

	public static Game game;
	public static Entity player;
	public static Entity[] entities;
	public static Entity[] area_units;
	public static Entity[] effect;
	public static Entity[] item;
	public static int item_trace;

	public static Entity boss;
	public static Entity boss_arm_left;
	public static Entity boss_arm_right;
	public static Entity boss_hell_arm_in_use;

	public static Entity[] summoned_creatures;
	public static int summoned_count;
	private static final int SUMMON_MAX;

	public static int enemies_active;
	public static int enemies_stacked;
	/**
	 * Only this many units are treated as active at once. enemies_stacked counts those that are
	 * held back.
	 */
	private static final int MAX_ACTIVE_UNITS = 2;
	public static final int ACTIVE_UNITS_LIST_MAX;
	public static boolean CHEAT_INVENCIBILITY;

	/**
	 * This holds either an ACTION_ state or, while a script runs, a value taken from action_list.
	 */
	public int action;
	public int action_time;
	public byte anim_index;
	private int anim_time;
	public int area;
	private int destx;
	public int desty;
	public int direction;
	public int doser;
	public boolean hitted;
	public byte[] inventory;
	public int oldPosx;
	public int oldPosy;
	public int posx;
	public int posy;
	private int vx;
	private int vy;
	public int type;
	public AnimatedSprite sprite;
	/**
	 * Like anim_index, this is a byte, so the frame number must stay within -128 to 127.
	 */
	public byte anim_frame;
	public boolean alive;
	public boolean enabled;
	public boolean active;
	/**
	 * This is the read position inside action_list. The command values above decide how it
	 * advances or jumps.
	 */
	private int action_index;
	private int[] action_list;
	/**
	 * This is a short, so it can hold at most 32767. Damage that takes it below its minimum wraps
	 * around instead of stopping.
	 */
	public short health;

}
