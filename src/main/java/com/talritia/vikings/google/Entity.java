package com.talritia.vikings.google;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * Game actors: constants and the static and instance state used for their
 * actions and animations, items, effects, and combat timing.
 */
final class Entity {

	/**
	 * Result codes that is_colliding_with_box and collision_check return as plain literals: 0 when
	 * nothing overlaps, 1 when the X step caused the overlap, 2 when the Y step did or a top or
	 * bottom limit was reached.
	 */
	public static final int COLLISION_NONE = 0;
	public static final int COLLISION_HORIZONTAL = 1;
	public static final int COLLISION_VERTICAL = 2;

	/**
	 * Set by boss_init as 100 * (type - 18) + 500, so Surtur (18) gets 500, Garm (20) 700 and
	 * Volspa (21) 800; the snake (19) gets 600, halved to 300 on the full build, and on LOWEND
	 * every value is then cut to six tenths, for example 500 becomes 300.
	 */
	public static short HEALTH_BOSS_MAX;
	/**
	 * Player health is reset to this value on level start, respawn and retry; item_pickup caps
	 * healing at the literal 1000, which equals it.
	 */
	public static final int HEALTH_PLAYER_MAX = 1000;
	/**
	 * When player_rage reaches this value, player_process turns rage mode on; enemy kills add
	 * TABLE_DATA[1][type - 1] and are capped here.
	 */
	public static final int RAGE_PLAYER_MAX = 20000;
	/**
	 * Indices into the tag bytes that load reads for each map entity. On LOWEND the difficulty
	 * sits at index 0 and the sector at index 1; the full build swaps them. Index 2 always holds
	 * the survival wave.
	 */
	public static final int TAG_SURVIVAL = 0;
	public static final int TAG_SECTOR    = MainCanvas.LOWEND? 1 : 0;
	public static final int TAG_DIFICULTY = MainCanvas.LOWEND? 0 : 1;

	/**
	 * Holds ACTION_GRAB after the grab combo is entered; when the current attack animation ends,
	 * player_process starts the grab instead of chaining another hit. The grab code and the player
	 * constructor put it back to -1.
	 */
	public static int player_action_next;

	/**
	 * Both durations are in milliseconds, but the code uses the literals: super_power sets
	 * player_seid_timer to 2000 and paint divides by 2000 to shrink the beam, while combo_add_key
	 * sets combo_time to 300.
	 */
	private static final int SPECIAL_POWER_DURATION_TIME = 2000;
	private static final int COMBO_TIME = 300;
	/**
	 * Counts down in process each frame; once it goes negative combo_chain drops to 0. Every enemy
	 * hit in get_damage sets it back to COMBO_HIT_TIME, so hits must land within that time to keep
	 * the chain.
	 */
	public static int combo_chain_time;
	/**
	 * True right after a hit that makes combo_chain a multiple of 3, the same hit that adds the
	 * 100 point chain bonus.
	 */
	public static boolean combo_show;
	/** Damage display. */
	public static int combo_chain;
	// Combo related variables.
	private static int[] combo_buffer;
	/**
	 * combo_trace is how many keys combo_buffer holds (0 to 3, briefly -1 after a timeout);
	 * combo_time is the milliseconds left to finish the sequence, and a negative value makes
	 * combo_update drop the buffered keys.
	 */
	private static int combo_trace;
	private static int combo_time;
	/**
	 * player_weapon_time is the milliseconds left on an orb weapon (20000 at pickup);
	 * player_weapon multiplies the damage dealt to enemies by player_weapon + 1 and drops back to
	 * 0 when the time runs out.
	 */
	public static int player_weapon_time;
	public static int player_weapon;
	// Player level game variables.
	public static boolean player_rage_mode;
	/**
	 * player_rage fills from kills and drains at half a unit per millisecond in rage mode, so a
	 * full 20000 lasts 40 seconds. player_seid_timer counts down the current super power.
	 */
	public static int player_rage;
	public static int player_seid_timer;
	/**
	 * Stored potions, capped at 6 by pickups, which also choose the super power tier in
	 * super_power. On LOWEND a rage pickup adds 1024 on top, so the potions survive that free
	 * power; process subtracts the 1024 when it ends.
	 */
	public static int player_seid;
	public static short[] PLAYER_WEAPON_MULTIPLIER;
	/**
	 * Damage of the player's current strike, set from TABLE_DATA[4] whenever a new attack, combo,
	 * grab hit or power starts, and read by gets_hit when an enemy is struck.
	 */
	public static int player_damage;
	public static int player_lives;
	/**
	 * player_process compares anim_frame with this value every frame to set player_frame_changed,
	 * so per-frame events such as hit effects fire only on the frame where the animation steps.
	 */
	public static int player_frame_last;
	private static boolean player_frame_changed;
	/**
	 * The enemy the player has grabbed or locked onto by a normal hit; the grab code and scripted
	 * walks use it and clear it when they end.
	 */
	private static Entity player_target;

	/**
	 * animation_behaviours[id][slot] is a script for a scripted animation, slot 0 for the player
	 * and slot 1 for a second actor. BEHAVIOUR_DEFAULT_TYPE[type] is each type's default script.
	 */
	public static int[][][] animation_behaviours;
	private static int[][] BEHAVIOUR_DEFAULT_TYPE;
	// Globals tables:
	public static short[][] TABLE_DATA;
	/**
	 * Id of the running scripted animation, or -1 when none runs; animation_actors holds the
	 * player in slot 0 and the second actor in slot 1.
	 */
	private static int animation_current;
	private static Entity[] animation_actors = new Entity[2];

	/**
	 * Values of an entity's action field. Their order matters because the code tests ranges: input
	 * is accepted below ACTION_PICKUP, 12 to 17 cannot take damage, 30 to 34 shield bosses, and 36
	 * to 41 are the player's attacks.
	 */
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
	/**
	 * Script entries from 2048 up are commands read by behaviour_next. The families at 2560, 2688,
	 * 2816 and 2944 carry a value in the remainder: 2567 jumps to index 7, 2708 jumps to index 20
	 * on death, 2831 jumps to index 15 on a hit, and 2944 + n makes the player wait n ms. 2059 + n
	 * shows dialog n.
	 */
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
	public static final int ACTION_COMMAND_JUMP_TO = 2560;
	public static final int ACTION_COMMAND_ON_DEAD_JUMP_TO = 2688;
	public static final int ACTION_COMMAND_ON_HIT_JUMP_TO = 2816;
	public static final int ACTION_COMMAND_SLEEP_PLAYER = 2944;

	/**
	 * Animation indices into an entity's sprite. Many pick their value from MainCanvas.LOWEND when
	 * the class loads, and several places call anim_set with the literal (1, 20, 22) instead of
	 * the name, so a renumbering here has to be matched there.
	 */
	public static final int ANIM_NO_ANIMATION = -1;
	public static final int ANIM_INDEX_IDLE = 0;
	public static final int ANIM_INDEX_MOVE = 1;
	/**
	 * Carry-walk animation of the grab; key_handling and player_process test the literal 22 to let
	 * the player move while holding an enemy.
	 */
	public static final int ANIM_INDEX_GRAB_MOVE = 22;

	public static final int ANIM_INDEX_HITTED_1 = 3;
	// INDEX DE ANIMACIONES PARA PROGRAMAR
	public static final int ANIM_INDEX_HITTED_2 = MainCanvas.LOWEND? 3 : 4;
	public static final int ANIM_INDEX_DYING = 2;

	/**
	 * Played when a knocked or killed unit gets back up; knock_back_handle and
	 * behaviour_animation_set start it.
	 */
	public static final int ANIM_INDEX_STAND_UP = MainCanvas.LOWEND? 4 : 5;

	public static final int ANIM_INDEX_ATTACK   = MainCanvas.LOWEND? 5 : 6;
	public static final int ANIM_INDEX_RAMMING = MainCanvas.LOWEND? 6 : 9;
	public static final int ANIM_INDEX_RAMMING_GIANT = MainCanvas.LOWEND? 6 : 11;
	public static final int ANIM_INDEX_RAMMING_HIT = MainCanvas.LOWEND? 7 : 10;
	// influyen demasiado los valores utilizados aqui, trabajar tranquilo :P
	public static final int ANIM_INDEX_COMBO_1 = MainCanvas.LOWEND? 5 : 6;
	public static final int ANIM_INDEX_COMBO_2 = MainCanvas.LOWEND? 8 : 11;
	public static final int ANIM_INDEX_COMBO_3 = MainCanvas.LOWEND? 9 : 12;
	public static final int ANIM_INDEX_GRAB_HIT = 14;
	public static final int ANIM_INDEX_GRAB_LAUNCH = 15;
	/**
	 * Set on an enemy held by the player, and on the player held by a giant; get_damage checks it
	 * to release a grab when the player is hit while held.
	 */
	public static final int ANIM_INDEX_GRABBED  = MainCanvas.LOWEND? 3 : 7;
	public static final int ANIM_INDEX_GRABBED_HIT = MainCanvas.LOWEND? 3 : 8;
	public static final int ANIM_INDEX_GRABBED_HIT2 = MainCanvas.LOWEND? 3 : 9;
	public static final int ANIM_INDEX_PICKUP = MainCanvas.LOWEND? 10: 13;
	public static final int ANIM_INDEX_SPECIAL_1 = MainCanvas.LOWEND? 3 : 16;
	
	/**
	 * Shown by behaviour_animation_set for ACTION_STUNNED, which the player enters after a
	 * whirlwind and an undead enters when its shield blocks a head smash.
	 */
	public static final int ANIM_INDEX_SPECIAL_STUNNED = MainCanvas.LOWEND? 13: 21;
	public static final int ANIM_INDEX_DEFEND = 13;
	public static final int ANIM_INDEX_GRAB = 10;
	public static final int ANIM_INDEX_LEAP_OF_FAITH = MainCanvas.LOWEND? 11: 17;

	/**
	 * Surtur's spin uses anim 6 and its summon anim 7; the spin code restarts the literal 6
	 * whenever the spin animation ends.
	 */
	public static final int ANIM_SURTUR_SPIN_ATTK = 6;
	public static final int ANIM_SURTUR_SUMMON = 7;
	public static final int ANIM_INDEX_SPECIAL_LEG_SWEEPER = 20;
	/* Index of animation set for player's specific attack. */
	public static final int ANIM_INDEX_SPECIAL_LEAP_OF_FAITH = MainCanvas.LOWEND? 11: 17;

	/**
	 * Both specials start through combo_update; on LOWEND the whirlwind shares index 11 with the
	 * leap of faith.
	 */
	public static final int ANIM_INDEX_SPECIAL_WHIRLWIND = MainCanvas.LOWEND? 11: 18;
	public static final int ANIM_INDEX_SPECIAL_HEAD_SMASH = MainCanvas.LOWEND? 12: 19;

	/**
	 * behaviour_animation_set picks one of these by the summoner's type when ACTION_SUMMON starts,
	 * and takes the action time from that animation's duration.
	 */
	public static final int ANIM_INDEX_SUMMON_CREATURE_GOBLIN = MainCanvas.LOWEND? 1 : 10;
	public static final int ANIM_INDEX_SUMMON_CREATURE_THRALL = MainCanvas.LOWEND? 1 : 7;
	public static final int ANIM_INDEX_SUMMON_CREATURE_UNDEAD = MainCanvas.LOWEND? 1 : 12;
	public static final int ANIM_INDEX_SUMMON_CREATURE_GIANT  = MainCanvas.LOWEND? 5 : 12;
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
	public static final int ANIM_INDEX_PLAYER_AURA = 24;
	public static final int ANIM_INDEX_VOLSPA_BEGIN = 8;
	public static final int ANIM_INDEX_VOLSPA_BEGIN_ARMS = 9;
	public static final int ANIM_INDEX_VOLSPA_ARM = 7;
	public static final int ANIM_INDEX_VOLSPA_FIRE = 5;
	public static final int ANIM_INDEX_VOLSPA_ARM_VIBRATE = 10;
	public static final int ANIM_INDEX_DRAG_DIE = 9;
	public static final int ANIM_DRAG_SPIT_FIRE = 6;

	/**
	 * Index 23 of the player sprite; the aura effect from effect_drop uses the player sprite at
	 * index 24 instead.
	 */
	public static final int ANIM_RAGE_SHOW = 23;

	// Set true while a scripted animation is running.
	public static boolean animation_on;

	/**
	 * Tags naming the three kinds of data an entity can carry; the shown code uses the literals
	 * directly.
	 */
	public static final int TAG_ANIMATION = 0;
	public static final int TAG_ANIMATION_BEHAVIOUR = 1;
	public static final int TAG_DOSER = 2;

	/**
	 * Facing values; 2 appears only as the direction passed to effect_drop, where it aims a
	 * fireball at the player.
	 */
	public static final int DIRECTION_RIGHT = 0;
	public static final int DIRECTION_LEFT = 1;
	public static final int DIRECTION_PLAYER = 2;

	/**
	 * Types index game.sprites and BEHAVIOUR_DEFAULT_TYPE, while TABLE_DATA columns use type - 1.
	 * Units are 0 to 16 on the full build and bosses 18 to 21; TYPE_BOSS_ARM is 22, so checks such
	 * as type >= TYPE_BOSS && type <= TYPE_BOSS_VOLSPA leave the arm out.
	 */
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
	public static final int TYPE_BOSS = 18;
	public static final int TYPE_BOSS_SURTR = 18;
	public static final int TYPE_BOSS_SNAKE = 19;
	public static final int TYPE_BOSS_ARM = 22;
	public static final int TYPE_BOSS_GARM = 20;
	public static final int TYPE_BOSS_VOLSPA = 21;

	/**
	 * Types of the pooled helper entities: effects are built with 120, items with 119, and
	 * decorations are told apart by 121 when shadows and debug boxes are drawn.
	 */
	public static final int TYPE_CANT = 32;
	public static final int TYPE_EFFECT = 120;
	public static final int TYPE_DECORATION = 121;
	public static final int TYPE_ITEM = 119;

	/**
	 * Type numbering used when MainCanvas.LOWEND is set. The numbers overlap the TYPE_ values, so
	 * the same integer means a different creature in each build, and isUnit there accepts 0 to 12.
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

	/**
	 * Item kinds stored in the item's action field. Kinds 0 to 3 draw frame kind + 6 of the GUI
	 * sprite with no animation; kinds 4 to 6 are orbs that set player_weapon to kind - 4 on
	 * pickup.
	 */
	public static final int ITEM_RAGE = 0;
	public static final int ITEM_HEALTH_CHICKEN = 1;
	public static final int ITEM_POTIONS = 2;
	public static final int ITEM_GOLD = 3;
	public static final int ITEM_ORB0 = 4;
	public static final int ITEM_ORB1 = 5;
	public static final int ITEM_ORB2 = 6;
	private static final int FRAME_INDEX_ITEM_BASE = 6;
	/**
	 * Positions are fixed point, shifted by 10 bits. Pickup range is three quarters of a tile. For
	 * example, with a 16 pixel tile this is 12 << 10, which is 12288.
	 */
	// Range from which player can pickups items.
	private static final int RANGE_GET_ITEM = (Game.TILE_SIZE -(Game.TILE_SIZE >> 2)) << 10;
	/**
	 * Size of the item pool; on LOWEND item_drop wraps item_trace with & 3, which fits the 4
	 * slots.
	 */
	private static final int ITEM_MAX_COUNT   = MainCanvas.LOWEND? 4 : 8;

	/**
	 * Keys pushed into combo_buffer. combo_update reads the first two: UP UP is the head smash,
	 * DOWN DOWN the leg sweeper, BACKWARD FORWARD the whirlwind, FORWARD FORWARD a ram, and ATTACK
	 * FORWARD a grab.
	 */
	public static final int COMBO_FORWARD = 0;
	public static final int COMBO_BACKWARD = 1;
	public static final int COMBO_DOWN = 2;
	public static final int COMBO_UP = 3;
	public static final int COMBO_ATTACK = 4;

	/**
	 * Results combo_update returns; 0 means no combo matched.
	 */
	private static final int COMBO_NO_COMBO = 0;
	private static final int COMBO_LEG_SWEEPER = 1;
	private static final int COMBO_HEAD_SMASH = 2;
	private static final int COMBO_WHIRLWIND = 3;
	private static final int COMBO_GRAB = 4;
	private static final int COMBO_RAMM = 5;

	public static int player_combo_bits;
	/**
	 * Milliseconds a hit keeps the combo chain alive; get_damage copies it into combo_chain_time
	 * on every enemy hit.
	 */
	public static int COMBO_HIT_TIME = 1000;

	/**
	 * effect_drop and the LOWEND effect loop use the literal 23 for the aura, which follows the
	 * player and is drawn with the player's sprite.
	 */
	private static final int EFFECT_AURA = 23;
	private static final int EFFECT_MAX_COUNT = MainCanvas.LOWEND? 4 : 8;
	// RENDER - EFFECTS
	private static final int EFFECT_HERO_HIT_1    = MainCanvas.LOWEND? 3 :  0;
	private static final int EFFECT_HERO_HIT_2    = MainCanvas.LOWEND? 3 :  1;
	private static final int EFFECT_HERO_HIT_3    = MainCanvas.LOWEND? 3 :  2;
	/** Effect types dropped on hits. */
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
	/**
	 * On LOWEND the fireball has no animation (-1); effect_drop stops before choosing one and
	 * paint draws it as a yellow circle.
	 */
	private static final int EFFECT_FIREBALL      = MainCanvas.LOWEND? -1 : 13;
	private static final int EFFECT_FIREBALL_IMPACT = MainCanvas.LOWEND? 4 : 14;
	private static final int EFFECT_HEAD_SMASH    = MainCanvas.LOWEND? 3 : 15;
	private static final int EFFECT_LEG_SWEEPER   = MainCanvas.LOWEND? 3 : 16;
	private static final int EFFECT_HERO_WHIRLWIND = MainCanvas.LOWEND? 3 : 17;
	private static final int EFFECT_SURTUR_WHIRLWIND = MainCanvas.LOWEND? 3 : 18;
	private static final int EFFECT_THRALL_HIT    = MainCanvas.LOWEND? -7 : 19;
	private static final int EFFECT_THRALL_IMPACT = MainCanvas.LOWEND? -8 : 20;
	private static final int EFFECT_GIANT_HIT     = MainCanvas.LOWEND? 3 : 21;
	private static final int EFFECT_IMPACT_SHIELD = MainCanvas.LOWEND? 4 : 22;

	/**
	 * Speeds are fixed-point units per millisecond, multiplied by the frame time. With a 16 pixel
	 * tile the player has 32 units per ms, so a 32 ms frame moves it 1024 units, one pixel;
	 * enemies move a third of that.
	 */
	public static int SPEED_PLAYER = Game.TILE_SIZE << 1;
	public static int SPEED_ENEMY  = (Game.TILE_SIZE << 1) / 3;

	/**
	 * Ranges in fixed-point units for withing_range; they start at zero here.
	 */
	public static int RANGE_CLOSE = 0;
	public static int RANGE_MID = 0;
	public static int RANGE_CLOSE_ENEMY = 0;
	public static int RANGE_MID_ENEMY = 0;
	public static int RANGE_FAR = 0;

	/**
	 * Peak height for an enemy jump, given to MainCanvas.cuadratic_set with a 600 ms time in
	 * behaviour_animation_set.
	 */
	public static int ROOF_HEIGHT = (Game.TILE_SIZE << 10);
	/**
	 * Boss arm height in plain pixels, not shifted; the arm's desty is measured in the same pixels
	 * and paint lifts the arm by it.
	 */
	public static int ARM_HEIGHT  = (Game.TILE_SIZE >> 2) + Game.TILE_SIZE;
	public static int JUMP_AWAY_HEIGHT = (MainCanvas.view_height + Game.TILE_SIZE) << 10;
	/**
	 * Half width in pixels of the special-power beam at a full timer; with a 16 pixel tile it is
	 * 64 / 10 = 6.
	 */
	private static final int SPECIAL_WIDTH = ((Game.TILE_SIZE << 2) / 10);
	/**
	 * One tile in fixed-point units; the character, decoration and barrel boxes below are
	 * fractions or multiples of it.
	 */
	public static int TILE_SIZE_BIG = (Game.TILE_SIZE << 10);
	/** Entity width defined in world units. */
	public static int CHARACTER_WIDTH = ((TILE_SIZE_BIG << 1) / 9);
	/** Entity height defined in world units. */
	public static int CHARACTER_HEIGHT = (TILE_SIZE_BIG / 8);
	public static int DECORATIONS_WIDTH = ((TILE_SIZE_BIG * 6) / 4);
	public static int DECORATION_LITTLE_MONTAIN_WIDTH  = ((TILE_SIZE_BIG * 3) / 4) ;
	public static int DECORATION_LITTLE_MONTAIN_HEIGHT = CHARACTER_HEIGHT;
	public static int DECORATION_TREE_WOOD_WIDTH  = (TILE_SIZE_BIG >> 1) ;
	public static int DECORATION_TREE_WOOD_HEIGHT = DECORATION_TREE_WOOD_WIDTH << 1;
	public static int DECORATION_MASTIL_WIDTH  = (TILE_SIZE_BIG) ;
	public static int DECORATION_MASTIL_HEIGHT = (TILE_SIZE_BIG >> 1);
	public static int DECORATION_BARREL_WIDTH  = (DECORATIONS_WIDTH >> 1) ;
	public static int DECORATION_BARREL_HEIGHT = CHARACTER_HEIGHT;

	/**
	 * Window of decorations and barrel indices near the camera, filled by
	 * index_current_decorations_barrels, so collision_check tests only that window. The window
	 * search needs decorations and barrels_indexes ordered by posx.
	 */
	public static int barrel_first_index = 0;
	public static int decoration_first_index = 0;
	public static int decoration_last_index = 0;
	public static Entity[] decorations;

	public static int barrel_last_index = 0;
	public static int[] barrels_indexes;

	/** Entity references. */
	public static Game game;
	// Game entity representing player.
	public static Entity player;
	// Array of game entities, this includes item drop.
	public static Entity[] entities;
	/**
	 * Units of the current area, filled by area_stack_units; enemies_active counts those engaged
	 * with the player, at most MAX_ACTIVE_UNITS when units enter.
	 */
	public static Entity[] area_units;
	/**
	 * Fixed pools built in initialize; entities are reused by toggling enabled rather than created
	 * per drop.
	 */
	public static Entity[] effect;
	public static Entity[] item;
	// Number of items currently held in the item list.
	public static int item_trace;

	/**
	 * Set by load when the boss is read; boss_init configures it, and Volspa's two arms are kept
	 * here as well.
	 */
	public static Entity boss;
	public static Entity boss_arm_left;
	public static Entity boss_arm_right;
	public static Entity boss_hell_arm_in_use;

	/**
	 * Pool of SUMMON_MAX entities built in level_start; summoned_count is how many are enabled,
	 * recounted each frame by process.
	 */
	public static Entity[] summoned_creatures;
	public static int summoned_count;
	private static final int SUMMON_MAX = MainCanvas.LOWEND? 2 : 4;

	/**
	 * Number of units currently engaged with the player; behaviour_restart raises it, and
	 * area_stack_refresh lowers it when an engaged unit dies.
	 */
	public static int enemies_active;
	public static int enemies_stacked;
	/**
	 * At most this many units engage at once; action_process also uses the literal 2 when a
	 * waiting unit checks for a free place.
	 */
	private static final int MAX_ACTIVE_UNITS = 2;
	public static final int ACTIVE_UNITS_LIST_MAX = MainCanvas.LOWEND? 8 : 16;
	public static boolean CHEAT_INVENCIBILITY = false;

	/**
	 * action is one of the ACTION_ values; action_time is a countdown in milliseconds that most
	 * states read to time themselves out.
	 */
	public int action;
	public int action_time;
	// Current animation displaying.
	public byte anim_index;
	/** Animation time ellapsed since last tick. */
	private int anim_time;
	/**
	 * Reused by kind: a unit's area index, a barrel's box width, a fireball's start Y, or Garm's
	 * jump target X.
	 */
	public int area;
	/**
	 * Target or offset for the current action: scripted walk target in pixels, spin direction,
	 * jump-away distance, or for the boss arm its height in pixels.
	 */
	private int destx;
	public int desty;
	public int direction;
	/**
	 * Reused by kind: the player's invulnerability time in ms after a respawn, a unit's survival
	 * wave, a barrel's box height, a fireball's start X, Garm's jump target Y, or the snake's
	 * ramming shadow width.
	 */
	public int doser;
	/** Character movement and direction variables. */
	public boolean hitted;
	/**
	 * Item kinds dropped when the entity breaks; load fills it from the extra tag bytes.
	 */
	public byte[] inventory;
	/**
	 * Position after the last successful move step; action_process compares against it to notice
	 * that collision_check pushed the unit back.
	 */
	public int oldPosx;
	public int oldPosy;
	public int posx;
	public int posy;
	/** Entity's collision vector velocity. */
	private int vx;
	/**
	 * Velocity of the current frame in fixed-point units, already multiplied by the frame time.
	 */
	private int vy;
	public int type;
	// A reference to sprite showing entity (player).
	public AnimatedSprite sprite;
	public byte anim_frame;
	/**
	 * alive means the entity still takes part in the level; enabled means it is processed and
	 * drawn now and is also toggled to blink; active means it counts in enemies_active.
	 */
	public boolean alive;
	public boolean enabled;
	public boolean active;
	/**
	 * Index of the current entry in action_list; -1 before the first entry, so behaviour_next
	 * reads index 0 first.
	 */
	private int action_index;
	private int[] action_list;
	/**
	 * Remaining health; a short, so very large damage would wrap.
	 */
	public short health;


	/**
	 * Must be called before any unit is constructed, because the constructor reads
	 * BEHAVIOUR_DEFAULT_TYPE and TABLE_DATA; it also needs the game's GUI and effect sprites for
	 * the pools.
	 */
	public static void initialize(Game g) {
		if (MainCanvas.DEBUG_javo) {
			System.out.println("- - - - Entity::initialize - - - -");
		}
		if (!MainCanvas.LOWEND) {
			// Built-in default scripts, one per type, used on the full build; LOWEND reads 13 of
			// them from the data file below instead. Row 1 is {2050, 35, 2560}: walk into melee
			// range, attack, then jump back to index 0, which loops forever.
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
			// Scripted animations: each row holds the player's script in slot 0 and, when present,
			// the second actor's script in slot 1. scripted_handling reads the player's entries
			// 2048 and 2049 with two values after them.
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

		// Items are type 119 with anim_index -1, so paint draws the static frame picked by
		// anim_frame.
		item = new Entity[ITEM_MAX_COUNT];
		int i = ITEM_MAX_COUNT; while(--i >= 0) {
			item[i] = new Entity(119, game.sprite_gui);
			item[i].anim_index = -1;
		}
		effect = new Entity[EFFECT_MAX_COUNT];
		i = EFFECT_MAX_COUNT; while(--i >= 0) {
			effect[i] = new Entity(120, game.sprite_effects);
		}
		// Room for ACTIVE_UNITS_LIST_MAX units of one area; area_stack_units stops adding when it
		// is full.
		area_units = new Entity[ACTIVE_UNITS_LIST_MAX];

		combo_time = 0;
		combo_trace = 0;
		combo_buffer = new int[3];
		player_combo_bits = 0;

		// Normal mode carries lives and potions over from the saved record and refills the lives
		// when none are left; other modes start with full lives and no potions.
		if (g.mode == MainCanvas.GAME_MODE_NORMAL) {
			player_lives = MainCanvas.recordset[MainCanvas.RECORDSET_LIVES];
			player_seid = MainCanvas.recordset[MainCanvas.RECORDSET_SEID];
			if (player_lives <= 0) {
				MainCanvas.recordset[MainCanvas.RECORDSET_LIVES] = MainCanvas.PLAYER_LIVES_MAX;
				player_lives = MainCanvas.PLAYER_LIVES_MAX;
			}
		} else {
			player_lives = MainCanvas.PLAYER_LIVES_MAX;
			player_seid = 0;
		}
		if (!MainCanvas.LOWEND) {
			player_rage = 0;
		}
		// The level reset in level_start sets player_damage to 0 again; each attack then sets its
		// own value.
		player_damage = 1000;

		if (MainCanvas.DEBUG_javo) {
			System.out.println("player_lives: " + player_lives);
			System.out.println("Utils.game_score: " + MainCanvas.game_score);
			System.out.println("Utils.current_level: " + MainCanvas.current_level);
		}

		DataInputStream din = null;
		try {
			// The resource is read strictly in order, so the layout of the file and the loops
			// below must match exactly.
			din = new DataInputStream(MainMIDlet.midlet.getResourceAsStream("/data"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// rows 0..3: health, rage, score and damage per enemy type; row 4: other values
		TABLE_DATA = new short[5][];
		// Four per-type rows (health, rage, score, damage), with 12 columns on LOWEND and 16 on
		// the full build, read by type - 1. Row 4 holds shared values: 0 to 2 combo steps, 3 and 5
		// grab hits, 7 ram hit, 8 to 10 the three combos, 12 to 14 the power tiers, 16 Garm's
		// landing, 18 fireball, 21 enemy ram and 22 undead far strike.
		for (int j = 0; j < 4; j++) {
			TABLE_DATA[j] = new short[MainCanvas.LOWEND? 12 : 16];
		}
		TABLE_DATA[4] = new short[23];
		PLAYER_WEAPON_MULTIPLIER = new short[3];

		// The file stores the four values of each type together, so the first 8 shorts are health,
		// rage, score and damage of type 1, then those of type 2.
		int j = 0;
		try {
			for (; j < (MainCanvas.LOWEND? 12 : 16); j++) {
				for (i = 0; i < 4; i++) {
					TABLE_DATA[i][j] = din.readShort();
				}
			}
			for (i = 0; i < 23; i++) {
				TABLE_DATA[4][i] = din.readShort();
			}
			for (i = 0; i < 3; i++) {
				PLAYER_WEAPON_MULTIPLIER[i] = din.readShort();
			}
			// On LOWEND each of the 13 scripts is stored as a count followed by that many entries.
			if (MainCanvas.LOWEND) {
				BEHAVIOUR_DEFAULT_TYPE = new int[13][];
				for (i = 0; i < 13; i++) {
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
			// A read error is only reported; the tables keep whatever was read, with zeros in the
			// rest.
			if (MainCanvas.TRACE_EXCP) {
				MainCanvas.Err(e);
			}
		} finally {
			try {
				din.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Needs player, entities and the game sprites set, since it writes player fields and reassigns
	 * sprites by type; call it after the level is loaded.
	 */
	public static final void level_start() {
		combo_show = false;
		

		// The player returns to full health, and rage mode is cancelled along with its meter.
		player.health = HEALTH_PLAYER_MAX;
		if (!MainCanvas.LOWEND) {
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
			// All pool slots are disabled and item_trace is set to 0, so nothing from the last
			// level stays on screen.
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
				// Every entity takes its sprite from game.sprites by type, which needs a sprite
				// loaded for every type present.
				entities[i].sprite = game.sprites[entities[i].type];
			}
		}

		if (decorations != null) {
			int i = decorations.length; while(--i >= 0) {
				if (decorations[i] != null) {
					// Decorations draw a static frame of the ground sprite, so their animation is
					// switched off.
					decorations[i].sprite = game.sprite_ground;
					decorations[i].anim_index = -1;
				}
			}
		}

		// summoned_count works as a flag here: load adds 4 for each summoner or boss that needs
		// helpers, and any nonzero value builds a fresh pool of SUMMON_MAX entities. Without
		// summoners the old pool is dropped, which process checks for null.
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
		
		// In boss-select mode the player is placed at the area returned by game.area_goto(4, -1),
		// halfway down the playable height.
		if (game.mode == MainCanvas.GAME_MODE_BOSS_SELECT) {

			player.posx = game.area_goto(4, -1);
			player.posy = Game.PLAYABLE_AREA_SHIFTED >> 1;
		} else {
			// Otherwise the intro script runs. The player's default script {2048, TILE_SIZE_HALF,
			// 0, 2056} makes scripted_handling walk half a tile right, then 2056 calls
			// animation_end and hands control back.
			if (!MainCanvas.LOWEND) {
				animation_on = true;
				player.behaviour_restart();
			}
		}

		// No unit is engaged at level start; area_stack_units and behaviour_restart count them up
		// again.
		enemies_active = 0;

		if (MainCanvas.DEBUG_javo) {
			System.out.println("LEVEL STARTING. ..");
		}
	}

	/**
	 * Drops the map entities and the pools; initialize has to run again before another level uses
	 * them.
	 */
	public static final void destroy() {
		Entity.unload_map_entities();

		MainCanvas.clear_references_safely(summoned_creatures);

		combo_buffer = null;
		item = null;
		effect = null;

		return;
	}

	public static final void unload_map_entities() {
		if (entities   != null) {
			MainCanvas.clear_references_safely(entities);
		}
		entities   = null;

		if (summoned_creatures != null) {
			// Each summon's sprite reference is cleared before the slot is emptied, and
			// summoned_count goes back to 0.
			for (int i = 0; i < summoned_creatures.length; i++) {
				if(summoned_creatures[i] != null)
					summoned_creatures[i].sprite = null;
				summoned_creatures[i] = null;
			}
			summoned_count = 0;
		}
		
		// Boss, arm and target references are cleared together with the player, so nothing from
		// the old map stays reachable through the statics.
		boss = null;
		boss_arm_left = null;
		boss_arm_right = null;
		boss_hell_arm_in_use = null;

		player_target = null;
		player = null;
	}

	/**
	 * Returns the slot used, or -1 when nothing is dropped. On the full build a full list reuses
	 * the item farthest along X from the drop point and keeps item_trace at 8; on LOWEND the 4
	 * slots are a ring that overwrites the oldest drop.
	 */
	public static final int item_drop(int item_type, int px, int py) {
		int found = -1;
		do {
			// Negative kinds drop nothing, so a negative inventory byte yields no item.
			if (item_type <  0) break;
			// The low-end build has no orbs, so types from 4 up drop nothing there either.
			if (item_type >  3 && MainCanvas.LOWEND) break;
			
			found = item_trace;
			// si estan llenos..., deber a decidir que item sera sustituido
			if (!MainCanvas.LOWEND && item_trace >= item.length) {
				if (MainCanvas.DEBUG_javo) {
					System.out.println("Hay demasiados items...arreglando");
				}
				// replace the item farthest from the drop position
				int farthest = 0;
				int i;
				i = 0;
				// The scan starts at 1 because slot 0 is the first candidate.
				while (++i < item.length){
					if (Math.abs(item[i].posx - px) > Math.abs(item[farthest].posx - px)) {
						farthest = i;
					}
				}
				
				found = farthest;
				// Lowered here so the increment below brings item_trace back to the list length.
				item_trace--;
				
			}
			Entity it = item[found];
			it.action  = item_type;
			it.enabled = true;
			
			it.posx = px;
			it.posy = py;

			// Kinds 0 to 3 are still frames: kind 2 shows frame 8 of the GUI sprite.
			if (item_type < 4) {
				it.anim_frame = (byte)(item_type + 6);
				it.sprite = game.sprite_gui;
				it.anim_index = -1;
			} else if (!MainCanvas.LOWEND) {
				// Orbs animate from index 0 of their own sprite, chosen by kind - 4.
				it.anim_set(0);
				it.sprite = game.sprite_orbs[item_type - 4];
			}
			
			if (MainCanvas.LOWEND) {
				item_trace = (item_trace+1) & 3;
			}else{
				if (item_trace < item.length) {
					item_trace++;
				}
			}
		} while (false);
		return found;
	}

	public static final void item_pickup(int index) {
		// The slot's kind decides the reward; index must be a slot that holds an enabled item.
		int type = item[index].action;

		// The item will dissapear right away.
		item[index].enabled = false;

		// Here comes the player reward:
		switch (type) {
		// Rage power.
		case 0:
			// On the full build rage fills to its maximum and player_process turns rage mode on in
			// the same frame; on LOWEND the top power tier starts at once and 1024 is added to
			// keep the stored potions.
			if (MainCanvas.DEBUG_javo)
				System.out.println("Picked up RAGE");

			if (!MainCanvas.LOWEND) {
				player_rage = 20000;
			} else {
				player.super_power(6);
				player_seid = (1024 + player_seid);
			}
			break;

			// Gain player LIFE points.
		case 1:
			if (MainCanvas.DEBUG_javo)
				System.out.println("Picked up HEALTH");

			// Adds a quarter of the maximum and caps it: 900 becomes 1150, then 1000.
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

			// Gold adds 500 points and refreshes the score text at once.
			MainCanvas.game_score += 500;

			if (MainCanvas.DEBUG_TESTING)
				System.out.println("Added score: " + 500);

			update_gui_strings();
			break;

		default:
			// Orbs set player_weapon to kind - 4, so ORB2 multiplies enemy damage by 3 for 20
			// seconds; the weapon banner only shows outside rage mode.
			if (!MainCanvas.LOWEND) {
				player_weapon = type - 4;

				if (MainCanvas.DEBUG_javo)
					System.out.println("New WEAPON: " + player_weapon);

				player_weapon_time = 20000;

				if (!player_rage_mode) {
					game.set_state(Game.STATE_CHANGE_WEAPON_SHOW, Game.STATE_CHANGE_WEAPON_LOADING);
				}
			}

			break;
		}

		// Sort items list removing the taken one.
		if (!MainCanvas.LOWEND) {
			// The last item's reference is moved into the freed slot and item_trace shrinks, so
			// the process loop only walks slots below item_trace.
			if(item_trace - 1 >= 0)
				item[index] = item[item_trace-1];

			--item_trace;
		}
	}

	/**
	 * Lives are shown without the current one: with 3 lives the text is "x2".
	 */
	public static final void update_gui_strings() {
		game.string_buffer[Game.STRING_SCORE_VALUE] = Integer.toString(MainCanvas.game_score);
		game.string_buffer[Game.STRING_LIVES] = "x" + (player_lives - 1);
		game.string_buffer[Game.STRING_CHAIN_COMBO] = Integer.toString(combo_chain);
	}

	/**
	 * Takes the first disabled effect slot and silently drops the effect when all are busy. The
	 * effect is placed 512 units (half a pixel) below the given point and keeps the id as its
	 * action.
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

		// A fireball gets a per-ms velocity: toward the player when direction is 2, or half a
		// screen width left or right. process moves it as start plus velocity times elapsed time
		// shifted down by 10, with the start kept in doser (X) and area (Y).
		if (effect_type == EFFECT_FIREBALL) {
			eff.action_time = 0;

			if (direction == 2) {
				eff.destx = player.posx - eff.posx;
				eff.desty = player.posy - eff.posy;
			} else {
				int Extra_to_invisibility =
					(direction == 1) ? -MainCanvas.game_width_half : MainCanvas.game_width_half;
				eff.destx = Extra_to_invisibility << 10;
				eff.desty = 0;
			}

			int[] r = MainCanvas.vector_scale(eff.destx >> 10,
					eff.desty >> 10, SPEED_PLAYER * 1000);
			eff.destx = r[0] >> 10;
			eff.desty = r[1] >> 10;

			eff.doser = eff.posx;
			eff.area = eff.posy;
			if (MainCanvas.LOWEND) {
				eff.anim_set(-1);
				return;
			}
		}

		// The aura uses the player's sprite at index 24 so it follows the player's look; every
		// other effect uses the effects sprite.
		if (effect_type == 23) {
			eff.anim_set(24);
			eff.sprite = player.sprite;
		} else {
			eff.anim_set(effect_type);
			eff.sprite = game.sprite_effects;
		}
	}

	/**
	 * Reads the first two buffered keys while the combo window is open and returns the COMBO_ code
	 * it started. The tests run in order, so UP UP wins first, and LEG_SWEEPER and GRAB exist only
	 * on the full build. A grab only sets player_action_next; the grab starts when the current
	 * attack ends.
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
					player.action = ACTION_SPECIAL_HEAD_SMASH;
					MainCanvas.snd_play(R.raw.punch1, false);
					player.anim_set(ANIM_INDEX_SPECIAL_HEAD_SMASH);
				} else if (!MainCanvas.LOWEND && combo_buffer[0] == 2 && combo_buffer[1] == 2) {
					if (MainCanvas.DEBUG_TESTING)
						System.out.println("COMBO_LEG_SWEEPER");

					combo = 1;
					player_damage = TABLE_DATA[4][8];
					player.action = ACTION_SPECIAL_LEG_SWEEPER;
					MainCanvas.snd_play(R.raw.punch2, false);
					player.anim_set(20);
				} else if (combo_buffer[0] == 1 && combo_buffer[1] == 0) {
					if (MainCanvas.DEBUG_TESTING)
						System.out.println("COMBO_WHIRLWIND");

					player_damage = TABLE_DATA[4][10];
					combo = 3;
					player.action = ACTION_SPECIAL_WHIRLWIND;
					player.anim_set(ANIM_INDEX_SPECIAL_WHIRLWIND);
					MainCanvas.snd_play(R.raw.whirl, false);
					effect_drop(EFFECT_HERO_WHIRLWIND, player.posx, player.posy, 1);
					player.hitted = true;
				} else if (combo_buffer[0] == 0 && combo_buffer[1] == 0) {
					if (MainCanvas.DEBUG_TESTING)
						System.out.println("COMBO_RAMM");

					combo = 5;
					player.action = ACTION_RAMMING;
					player.anim_set(ANIM_INDEX_RAMMING);
				} else if (!MainCanvas.LOWEND && combo_buffer[0] == 4 && combo_buffer[1] == 0) {
					if (MainCanvas.DEBUG_TESTING)
						System.out.println("COMBO_GRAB");

					combo = 4;
					player_action_next = ACTION_GRAB;
				}
			}
		} else {
			// After a timeout this clears the keys and leaves combo_trace at 0, or at -1 when it
			// was already 0; combo_add_key treats a negative count as 0.
			while (--combo_trace > 0)
				combo_buffer[combo_trace] = -1;
		}

		// A matched combo empties the buffer and all held keys, so the same presses do not also
		// move or attack.
		if (combo != 0) {
			combo_trace = 0;
			combo_time = 0;
			Game.key_buffer = 0;
		}

		return combo;
	}

	// So player may build up combo attacks.
	public static final void combo_add_key(int combo_key) {
		if (combo_trace < combo_buffer.length) {
			if (combo_trace < 0)
				combo_trace = 0;

			combo_buffer[combo_trace] = combo_key;
			combo_time = 300;
			combo_trace++;
		}
	}

	// THIS HANDLES PLAYER KEYPAD INPUT
	private final void key_handling(int dt) {
		// Cancels stack of keys when player action not allows player interaction.
		if (action == ACTION_SPECIAL) {
			// During a super power (ACTION_SPECIAL) the power and attack bits are dropped so they do not
			// queue up for later. These masks also clear every bit above 0xffffff.
			Game.key_buffer &= 0xffffdf;
			Game.key_buffer &= 0xffffef;
		} else {
			// Attack and power start only from actions below ACTION_PICKUP, so a running attack,
			// pickup or knockdown ignores them until it ends.
			if (action < ACTION_PICKUP) {

				// Bonus / Special Power active.
				if ((Game.key_buffer & 0x20) != 0 && action < ACTION_COMBO_FIRST) {
					Game.key_buffer &= ~0x20;

					// The power bit is consumed even with no potions, and then nothing happens;
					// because of the else, an attack pressed in the same frame is handled on a
					// later frame.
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

					// Attack starts the first combo step, but an enabled item within pickup range
					// turns it into a pickup instead. While ramming, attack becomes a ram hit with
					// its own damage.
					if (action != ACTION_RAMMING) {
						action = ACTION_COMBO_FIRST;
						MainCanvas.snd_play(R.raw.sword1, false);
						anim_set(ANIM_INDEX_COMBO_1);
						player_damage = TABLE_DATA[4][0];

						for (int i = 0; i < item.length; i++) {
							Entity pickup = item[i];

							if (pickup.enabled) {
								if (withing_range(pickup, RANGE_GET_ITEM)) {
									MainCanvas.snd_play(R.raw.pickup, false);
									action = ACTION_PICKUP;
									anim_set(ANIM_INDEX_PICKUP);
									break;
								}
							}
						}
					} else {
						action = ACTION_RAMMHIT;
						anim_set(ANIM_INDEX_RAMMING_HIT);
						hitted = true;
						player_damage = TABLE_DATA[4][7];
					}

					player_target = null;
				}
			}

			// Any key cancels ramming.
			if (action == ACTION_RAMMING && Game.key_buffer != 0) {
				idle_set();
			}

			// Combos are only checked while the player has health left.
			if (health > 0)
				combo_update();

			// Movement is read when idle, walking, or carrying a grabbed enemy (animation 22);
			// velocity is the frame's step, for example 32 units per ms times 30 ms gives 960.
			if (action == ACTION_IDLE || action == ACTION_MOVE || anim_index == 22) {
				// Movement speed scales with elapsed time.
				int dv = dt * SPEED_PLAYER;

				vy = 0;
				vx = 0;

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

				// While carrying, the action stays a grab state, so the grab code in
				// player_process applies the move and drags the enemy along.
				if ((vx != 0 || vy != 0) && anim_index != 22)
					action = ACTION_MOVE;
			}
		}
	}

	/**
	 * Picks the tier from the potion count: below 3 the leap of faith, 3 to 5 and 6 and up share
	 * an animation with different damage. For the leap, action_time is the time to reach frame 6,
	 * the frame where process ends the power early.
	 */
	private final void super_power(int power_level) {
		player_seid_timer = 2000;
		action = ACTION_SPECIAL;
		hitted = false;

		if (power_level < 3) {
			anim_set(ANIM_INDEX_SPECIAL_LEAP_OF_FAITH);
			player_damage = TABLE_DATA[4][12];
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
	 * Runs one frame. The order matters: player_process runs before the enemies so the player's
	 * hitted flag, set on a strike frame, is seen by every enemy in the same frame. Returns true
	 * when no enemy, boss or summon was processed, after survival mode has tried the next wave.
	 */
	public static final boolean process(int delta_time) throws Exception {
		boolean area_cleared;
		combo_time -= delta_time;
		combo_chain_time -= delta_time;

		// The combo chain resets once COMBO_HIT_TIME has passed without a new hit.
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
		// The enemies' step for this frame, shared by every unit.
		int enemies_velocities = delta_time * SPEED_ENEMY;

		for (int i = 0; i < entities.length; i++) {
			Entity e = entities[i];

			// Dying units (ACTION_DYING and ACTION_DISAPEARING) keep animating even while disabled, because the
			// blink toggles enabled.
			if (!e.alive || e.type == TYPE_PLAYER)
				continue;

			// Dying units are handled before the enabled check because the death blink turns
			// enabled off and on.
			if (e.action == ACTION_DYING || e.action == ACTION_DISAPEARING) {
				e.dead_process(delta_time);
				e.anim_process(delta_time);
				continue;
			}

			if (!e.enabled)
				continue;

			// Bosses keep the area from being cleared; the snake moves at player speed, the others
			// at enemy speed.
			if (!MainCanvas.LOWEND && e.type >= TYPE_BOSS && e.type <= TYPE_BOSS_ARM) {
				area_cleared = false;

				// Type 19 moves at player speed.
				e.action_process(delta_time,
						(e.type == TYPE_BOSS_SNAKE) ? SPEED_PLAYER * delta_time
						: enemies_velocities);

				// During a super power enemies keep their frame, which freezes them on screen.
				if (player.action != ACTION_SPECIAL)
					e.anim_process(delta_time);
			} else {
				// Barrels do not hold the area open; they only check for the player's strikes,
				// passing 1 when the player is to their left.
				if(e.type != TYPE_BARREL) {
					area_cleared = false;
					e.action_process(delta_time, enemies_velocities);
				} else {
					int gotHit = ((player.posx - e.posx) < 0)? 1 : 0;
					e.gets_hit(gotHit);
				}

				if (player.action != ACTION_SPECIAL)
					e.anim_process(delta_time);
			}
		}

		// Summons pause while a scripted animation runs, and summoned_count is rebuilt each frame
		// from the enabled ones.
		if (summoned_creatures != null && !Entity.animation_on) {
			summoned_count = 0;
			// Reads every slot, so the pool must be complete, as level_start builds it.
			for (int i = SUMMON_MAX; --i >= 0; ) {
				Entity e = summoned_creatures[i];
				if (!e.alive)
					continue;

				if (e.action == ACTION_DYING || e.action == ACTION_DISAPEARING) {
					e.dead_process(delta_time);
					e.anim_process(delta_time);
					continue;
				}

				if (!e.enabled)
					continue;

				++summoned_count;
				area_cleared = false;

				if (!MainCanvas.LOWEND && e.type == TYPE_BOSS_ARM) {
					e.boss_arm_process(delta_time, enemies_velocities);
				} else {
					e.action_process(delta_time, enemies_velocities);
				}

				e.anim_process(delta_time);
			}
		}

		// Ending a power takes two frames: the first sets hitted so every enemy takes the power's
		// damage on the next frame, then the player goes idle. For the leap of faith, reaching
		// frame 6 zeroes the timer at once.
		if (player.action == ACTION_SPECIAL) {
			if (player.anim_index == ANIM_INDEX_LEAP_OF_FAITH && player_frame_changed && player.anim_frame >= 6) {
				player_seid_timer = 0;
			}

			if (player_seid_timer <= 0) {
				if (!player.hitted) {
					player.hitted = true;
				} else {
					player.idle_set();

					// The power spends all stored potions; on LOWEND a value above 1024 only loses
					// the 1024 added by the rage pickup.
					if (player_seid > 1024) {
						player_seid -= 1024;
					} else {
						player_seid = 0;
					}
				}
			}
		}

		// LOWEND scans every slot; the full build scans only the live items below item_trace. Only
		// orbs (kind 4 and up) animate.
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

			// A spear flies at player speed and, once the player is in close range and not already
			// reeling, deals goblin damage from column 0, shows an impact and disappears.
			if (e.action == EFFECT_SPEAR) {
				if(e.withing_range(player, RANGE_CLOSE_ENEMY) && player.action != ACTION_HITTED) {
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
				if (e.withing_range(player, RANGE_CLOSE_ENEMY >> 1) && player.action != ACTION_HITTED) {
					player.get_damage(TABLE_DATA[4][18], e);
					effect_drop(EFFECT_FIREBALL_IMPACT, player.posx, player.posy, e.direction);
					e.enabled = false;
				} else {
					e.anim_process(delta_time);

					e.action_time = e.action_time + delta_time;
					e.posx = e.doser + ((e.destx * e.action_time) >> 10);
					e.posy = e.area + ((e.desty * e.action_time) >> 10);
				}

				// A fireball leaving through the top explodes on the player's position; one
				// leaving through the bottom just vanishes.
				if (e.posy < 0) {
					e.enabled = false;
					effect_drop(EFFECT_FIREBALL_IMPACT, player.posx, player.posy,
							e.direction);
				} else if (e.posy > Game.PLAYABLE_AREA_SHIFTED) {
					e.enabled = false;
				}
			} else {
				// The boss whirlwind is matched by anim_index, because effect_drop starts the
				// animation with the effect's id. On LOWEND the aura effect follows the player.
				if (!MainCanvas.LOWEND) {
					if(e.anim_index == EFFECT_SURTUR_WHIRLWIND) {
						e.posx = boss.posx;
						e.posy = boss.posy + 1024;
						e.enabled = (boss.action != ACTION_SPIN_ATTACK);
					}
				} else if (e.action == EFFECT_AURA) {
					e.posx = player.posx;
					e.posy = player.posy + 1024;
				}

				e.anim_process(delta_time);
			}

			if (!MainCanvas.LOWEND) {
				// Effects disable themselves when their animation ends; LOWEND first skips effects
				// with no animation, such as the fireball.
				if(e.anim_ended()) {
					if(e.anim_index == EFFECT_SURTUR_WHIRLWIND) {
						// The boss whirlwind loops until the boss reaches ACTION_SPIN_ATTACK.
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
			if (game.mode == MainCanvas.GAME_MODE_SURVIVAL) {
				// In survival, area_cleared stays true only when no further wave was launched.
				area_cleared = launch_next_wave();
			}

			// Clears references to the previous area's units.
			MainCanvas.clear_references_safely(Entity.area_units);

			if (!game.area_passing_tonext) {
				// Screen starts moving to next area.
				game.area_passing_tonext = true;

				// The camera repositions only when the player is already right of the screen
				// centre.
				if (((player.posx >> 10) - MainCanvas.game_width_half) > game.camera_posx) {
					game.state_repositing_camara = true;
				}

				// A survival level ends when the last wave is beaten.
				if (game.mode == MainCanvas.GAME_MODE_SURVIVAL && area_cleared) {
					game.set_state(Game.STATE_END_LEVEL, Game.STATE_PLAYING);
				}
			}
		}

		// Camera repositioning - is release back control to player input.
		if (game.mode == MainCanvas.GAME_MODE_SURVIVAL) {
			// Survival never scrolls, so both camera flags are dropped every frame.
			game.state_repositing_camara = false;
			game.area_passing_tonext = false;
		}
		return area_cleared;
	}

	/**
	 * Launches at most three waves: wave n enables every living, disabled, non-player entity whose
	 * doser equals n. Returns true when nothing was enabled, meaning no wave was left.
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
	 * True when u is within range horizontally and within a quarter of it vertically, both
	 * inclusive; a range of 12288 allows 12 pixels across and 3 pixels up or down.
	 */
	private final boolean withing_range(Entity u, int range) {
		return((Math.abs(u.posx - this.posx) <= range) &&
				(Math.abs(u.posy - this.posy) <= range >> 2));
	}
	
	/**
	 * Frozen during a super power. A dying unit that finishes its animation kills its summons if
	 * it is a summoner, then blinks for 1000 ms as ACTION_DISAPEARING before it is removed or, for
	 * the player, respawns.
	 */
	private final void dead_process(int dt) {
		if (player.action == ACTION_SPECIAL) {
			return;
		}

		action_time -= dt;

		if (action == ACTION_DYING) {
			if (anim_ended()) {
				if (summoned_creatures != null) {
					if (isUnit()) {
						if (MainCanvas.LOWEND?
								(type == LOW_TYPE_GOBLIN_CHIEF || type == LOW_TYPE_GIANTS_DARK_SURTR)
								: ((type - 1 & 3) == 0)) {
							summons_die();
						}
					}
				}

				action = ACTION_DISAPEARING;
				action_time = 1000;

				// The goblin chief dying in level 1 starts scripted animation 1 and joins it as
				// the second actor.
				if (!MainCanvas.LOWEND) {
					if (!Entity.animation_on
							&& MainCanvas.current_level == 1 && type == TYPE_GOBLIN_CHIEF) {
						animation_start(1);
						setAnimationActor(1, this);
					}
				}
			}
		} else {
			if (!MainCanvas.LOWEND) {
				// While a script runs, a disappearing unit waits; the level 1 chief stays drawn so
				// it can play its part.
				if (Entity.animation_on) {
					// Keeps this unit shown while the scripted animation runs.
					if (MainCanvas.current_level == 1 && type == TYPE_GOBLIN_CHIEF) {
						enabled = true;
					}

					return;
				}
			}

			// Local action timer controls PLAYER & GENERIC death properties.
			if (action_time <= 0) {
				// The player loses a life after the blink. At zero lives the retry menu opens and
				// score, potions, weapon and rage reset; otherwise the player stands up with full
				// health and 2000 ms of invulnerability kept in doser.
				if (type == TYPE_PLAYER) {
					--player_lives;
					action_time = 900;

					if (!MainCanvas.LOWEND) {
						if (player_rage_mode) {
							game.set_state(Game.STATE_BERSERKER_SHOW, Game.STATE_BERSERKER_UNDO);
							player_rage_mode = false;

							player_weapon_time = 0;
						}
					}

					if (player_lives <= 0) {
						game.set_state(Game.STATE_MENU_RETRY, -1);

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

						player_lives = MainCanvas.PLAYER_LIVES_MAX;
						health = HEALTH_PLAYER_MAX;
					} else {
						// Player character was killed, but not game over yet.
						behaviour_animation_set(ACTION_STAND_UP);
						health = HEALTH_PLAYER_MAX;
						doser = 2 * 1000;
						alive = true;
						enabled = true;
					}

					update_gui_strings();
				} else {
					alive = false;
					enabled = false;

					// A boss leaving play ends the level in boss-select mode.
					if (type >= TYPE_BOSS && type <= TYPE_BOSS_VOLSPA) {
						if (game.mode == MainCanvas.GAME_MODE_BOSS_SELECT) {
							game.set_state(Game.STATE_END_LEVEL, -1);
						}
					}
				}
			} else {
				// Blinks while dying.
				enabled = (game.currentTimeMillis & 511) > 255;
			}
		}
	}
	
	/**
	 * Runs while an entity is knocked down; the snake skips the collision check. When the timer
	 * ends, a unit in a script that ends with ANIMATION_END just stops, a living one stands up,
	 * and a dead one starts disappearing.
	 */
	private final void knock_back_handle(int dt) {
		if (type != TYPE_BOSS_SNAKE) {
			posx += 0;
			collision_check(dt);
		}

		if (action_time <= 0) {
			if (!MainCanvas.LOWEND
					&& Entity.animation_on
					&& this.action_list != null
					&& this.action_list[action_list.length - 1] == ACTION_COMMAND_ANIMATION_END) {
				action = ACTION_NONE;
			}
			else if (health > 0) {
				action = ACTION_STAND_UP;
				anim_set(ANIM_INDEX_STAND_UP);

				// A regular unit knocked off screen walks back in with ACTION_ENGAGE_FAR after
				// standing up.
				if (type < TYPE_BOSS) {
					// Knocked off screen.
					if(this.posx >> 10 > game.camera_posx + MainCanvas.game_width
						|| this.posx >> 10 < game.camera_posx) {
						behaviour_animation_set(ACTION_ENGAGE_FAR);
					}
				}
			}
			else {
				action = ACTION_DISAPEARING;
				action_time = 1000;
				if (type == TYPE_BOSS_SNAKE) {
					anim_set(9);
					anim_frame = (byte)sprite.tile_id[anim_index].length;
				}
			}
		}
	}

	/**
	 * The idle animation is only restarted when another animation is showing, so idle keeps
	 * looping smoothly.
	 */
	public final void idle_set() {
		action = ACTION_IDLE;
		if (anim_index != 0) {
			anim_set(0);
		}
		hitted = false;
	}

	/**
	 * Puts a unit into ACTION_WAIT for time ms with the idle animation; ACTION_WAIT in
	 * action_process decides what follows.
	 */
	private final void wait(int time) {
		action = ACTION_WAIT;
		action_time = time;
		anim_set(0);
		hitted = false;
	}
	
	/**
	 * 0 faces right when the player is to the right; equal positions face left.
	 */
	private final void face_player() {
		direction = (player.posx - this.posx > 0) ? 0 : 1;
	}

	/**
	 * Alternates hit animations: from index 3 it plays HITTED_2, otherwise 3, so a second hit in a
	 * row can be told apart. get_damage knocks the player down on that second one.
	 */
	private final void set_hitted() {
		action = ACTION_HITTED;
		action_time = 350;
		anim_set((anim_index == 3)?
				ANIM_INDEX_HITTED_2
				: 3);
	}

	/**
	 * Units are the player and the regular enemy types: 0 to 12 on LOWEND, 0 to 16 on the full
	 * build. Barrels, bosses, effects and items are not units.
	 */
	public final boolean isUnit() {
		return(MainCanvas.LOWEND?
				(type >= TYPE_PLAYER && type <= LOW_TYPE_GIANTS_B) :
				(type >= TYPE_PLAYER && type <= TYPE_UNDEAD_KING));
	}

	/**
	 * False while standing up, while reeling from the player's ram hit, for a snake winding up or
	 * ramming, for bosses in actions 30 to 34, and for every entity dying, disappearing, knocked,
	 * jumping, falling or grabbed (12 to 17).
	 */
	public final boolean is_ready_to_get_damage(){
		if ((player.action == ACTION_RAMMHIT && action == ACTION_HITTED) || 
			action == ACTION_STAND_UP){ return false; } 
		if (type>=TYPE_BOSS){
			if (type==TYPE_BOSS_SNAKE){
				if ((action==ACTION_PRE_RAMMING || action==ACTION_RAMMING)){ 
					if(MainCanvas.DEBUG_javo)System.out.println(" false. Its the snake and its Ramming the player."); 
					return false;}
			}
			if (action>=ACTION_AIM && action<=ACTION_JUMP_AWAY){ return false; }
		}
		return !(action>=ACTION_DYING && action<=ACTION_GRABBED );
	}
	/**
	 * Pushes forward at four times enemy speed until the animation ends; the player then goes idle
	 * and an enemy moves to its next script entry.
	 */
	private final void ramm_hit_handle(int dt){
		vx  = ((direction==1)?-SPEED_ENEMY:SPEED_ENEMY)*dt << 2;
		posx+=vx;
		if (anim_ended()){
			if (type==TYPE_PLAYER){
				idle_set();	
			} else {
				behaviour_next();
			}//end if
		}//end if
	}//end
	/**
	 * Runs the player for one frame. Dying is handled first, then the invulnerability blink, then
	 * the action's state code, then collisions, animation and, on the full build, the rage and
	 * weapon timers.
	 */
	private final void player_process(int dt){
		// Determine if frame animation changed
		if (player_frame_last!=anim_frame){
			player_frame_changed=true;
			player_frame_last=anim_frame;
		}else {
			player_frame_changed=false;
		}// end if
		switch(action){
		case ACTION_DYING:
		case ACTION_DISAPEARING:
			dead_process(dt);
			anim_process(dt);
			return;
		}//end switch
		// doser counts the respawn invulnerability down; while it runs the player blinks with the
		// game clock and get_damage ignores hits.
		if (doser>=0){
			doser-=dt;
			enabled=((game.currentTimeMillis & 255)>100);
		} else {
			this.enabled=true;
		}
		action_time-=dt;		
		switch(action){
			case ACTION_KNOCKED:
				knock_back_handle(dt);
				break;	
			// Scripted walk to (destx, desty) in pixels: stops when within 20 pixels on both axes,
			// otherwise sets the velocity and falls through into the walking code.
			case ACTION_GOTO: {
				int[] o = MainCanvas.vector_scale( (this.destx-(this.posx>>10)) , (this.desty - (posy>>10)) , dt*SPEED_PLAYER);
				vx=o[0]>>10;
				vy=o[1]>>10;
				if (Math.abs((this.destx-(this.posx>>10)))<20 && Math.abs((this.desty - (posy>>10)))<20 ) {
					idle_set();
					break;
				}//end if
			}
			// Falls through into walking
			case ACTION_MOVE:
				// In the demo (animation_on) an ACTION_COMMAND_GET_CLOSE_MELEE entry in the behaviour list makes the player
				// walk toward player_target instead of following input.
				if ((!MainCanvas.LOWEND) && (animation_on) && (action_list[action_index] == ACTION_COMMAND_GET_CLOSE_MELEE) ){
					// Walk toward the targeted enemy
					if (withing_range(player_target, RANGE_CLOSE)){
						idle_set();
					} else {
						int[] o = MainCanvas.vector_scale( (player_target.posx-posx) >>11 , (player_target.posy - posy)>>10 , dt*SPEED_PLAYER);
						this.vx=o[0]>>10;
						this.vy=o[1]>>10;
					}//end if
				}//end if
				
				// No velocity means no input, so walking turns back into idle.
				if (vx==0 && vy==0){
					idle_set();
					break;
				}//end if
				posx+=vx;
				posy+=vy;
				//
				int temp_direction;
				if (vx < 0){
					temp_direction = 1;
				} else 	if (vx > 0){
					temp_direction = 0;
				} else {
					temp_direction = direction;
				}
				if (direction!=temp_direction || anim_index != 1){
					anim_set(1);
				}
				direction=temp_direction;
				game.area_check();
				break;
			// Ramming moves at three times enemy speed and ends on any key, a decoration, or in a
			// script at the X given by destx.
			case ACTION_RAMMING:
				vx = ((direction==1)?-SPEED_ENEMY:SPEED_ENEMY)*(dt*3);
				posx+=vx;
				game.area_check();
				// The scripted dash ends once the position in pixels reaches destx; key_buffer is
				// cleared so no input queued during it carries over.
				if (animation_on && (posx>>10)>=destx){
					action=ACTION_IDLE;
					hitted=false;
					Game.key_buffer=0;
				}//end if
				break;
			case ACTION_STAND_UP:
				if (anim_ended()){
					idle_set();
				}//end if
				break;
			case ACTION_GRABBED:
			case ACTION_NONE:
				break;
				
			// The leap of faith lands on frame 6 and drops two ground impacts facing both ways;
			// player_frame_changed keeps that to one pair.
			case ACTION_SPECIAL:
				player_seid_timer-=dt;
				if (action == ACTION_SPECIAL && anim_index == ANIM_INDEX_LEAP_OF_FAITH && 
				   (player_frame_changed && anim_frame == 6)){
					effect_drop(EFFECT_IMPACT_GROUND, posx,posy,1);		
					effect_drop(EFFECT_IMPACT_GROUND, posx,posy,0);		
				}//end if
				if (player_seid_timer<=0 ){
					this.hitted=true;
				}//end if
				break;
			case ACTION_RAMMHIT:
				ramm_hit_handle(dt);				
				game.area_check();
				break;
			// Items are collected on frame 2 of the pickup animation; only the first item in range
			// is taken.
			case ACTION_PICKUP:
				if (anim_frame==2){						
					// Now check if the player is in pick-up range.
					for (int i=0; i<item.length; i++){
						if (item[i].enabled){
						 if (withing_range(item[i], RANGE_GET_ITEM)){
							item_pickup(i);
							break;
						 }// end if
						}//end if
					}//end for
				}//end if
				if (anim_ended()){
					idle_set();
				}//end if
				break;
			// Grab states advance by action++ on an attack press or in a script: GRAB to HIT_1 and
			// HIT_2 (animation 14), then LAUNCH (animation 15). Each step refreshes action_time to
			// 1000, and the grab ends when it runs out or when the launch ends with action_time
			// set to 0.
			case ACTION_GRAB:
			case ACTION_GRAB_HIT_1:
			case ACTION_GRAB_HIT_2:
			case ACTION_GRAB_LAUNCH:
				// Grab combo
				if (!MainCanvas.LOWEND){
					player_action_next=-1;
					boolean ended = anim_ended();
					if (player_target!=null){
						// The player steps toward the target until within half the close range,
						// unless the target is already held or knocked.
						if (player_target.action!=ACTION_GRABBED && player_target.action!=ACTION_KNOCKED 
								&& Math.abs(player_target.posx-posx) > RANGE_CLOSE>>1){
							posx+=((direction==1)?-SPEED_PLAYER:SPEED_PLAYER)*dt;
						}//end if
						switch (anim_index){
							case 8:
								// On frame 2 of the grab animation the target is caught: it faces
								// the player, stops moving, and the grab timer starts.
								if (player_target.action!=ACTION_GRABBED){
									if (anim_frame==2 && !ended){
										player_target.anim_set(ANIM_INDEX_GRABBED);
										player_target.action=ACTION_GRABBED;
										player_target.action_time=1000;
										player_target.hitted=false;
										player_target.direction=(direction==0)?1:0;
										player_target.vy=0;
										player_target.vx=0;
										action_time=1000;
										action=ACTION_GRAB;
									}//end if
									break;
								}//end if
								// Once the grab animation has ended, any movement key switches to
								// the carry walk.
								if (ended && (Game.key_buffer & 0xf)!=0){
									anim_set(22);
								}//end if
								break;
							case 14:
								// Each hit animation deals its damage once at its end; the
								// target's hitted flag blocks a second hit until the next step
								// clears it.
								if (ended){
									if (!player_target.hitted){
										hitted=false;
										player_target.get_damage(player_damage, this);
										player_target.hitted=true;
										MainCanvas.snd_play((anim_index<ANIM_INDEX_GRABBED_HIT)?R.raw.punch1:R.raw.punch2,false);
										player_target.anim_set((anim_index<ANIM_INDEX_GRABBED_HIT)?ANIM_INDEX_GRABBED_HIT:ANIM_INDEX_GRABBED_HIT2);
										player_target.action=ACTION_GRABBED;
										player_target.action_time=1000;
									}//end if
									break;
								}//end if
								action_time=1000;
								break;
							case 15:
								// The launch knocks the target away on frame 1, once, because the
								// frame-change flag is only set on the frame the animation steps.
								if (anim_frame==1 && player_frame_changed){
									player_target.knock_back();
								}//end if
								if (ended){
									action_time=0;
									player_target=null;
								}//end if
								break;
							case 22:
								// Carry the grabbed enemy
								if (vx==0 && vy==0){
									anim_index=8;
									anim_time=sprite.anim_duration[8];
									anim_frame=(byte)(sprite.frame_count[8]-1);
									break;
								}//end if
								posx+=vx;
								posy+=vy;
								// The carried enemy is kept half the close range in front of the
								// player, at the same height, and its grab timer is refreshed.
								player_target.posx=posx+((direction==0)?RANGE_CLOSE>>1:-RANGE_CLOSE>>1);
								player_target.posy=posy;
								player_target.action_time=1000;
								action_time=1000;
								break;
						}//end switch
						if (((Game.key_buffer & 0x10)!=0 || animation_on) && ended && anim_index!=15){
							Game.key_buffer&= ~0x10;
							action++;
							player_target.hitted=false;
							action_time=1000;
							if (action!=ACTION_GRAB_HIT_2 && action!=ACTION_GRAB_HIT_1){
								MainCanvas.snd_play(R.raw.punch2,false);
								anim_set(15);
								// The launch deals TABLE_DATA[4][5] times 1.5: a value of 100
								// gives 150.
								player_damage = Entity.TABLE_DATA[4][5]*3/2;
							} else {
								anim_set(14);
								MainCanvas.snd_play(R.raw.punch1,false);
								player_damage = Entity.TABLE_DATA[4][3]*3/2;
							}//end if
						}//end if
					} else if (ended){
						idle_set();
					}//end if
					// Without a refresh the grab ends after 1000 ms, for example when the target
					// is lost.
					if (action_time<=0){
						idle_set();
					}//end if
				}//end if
				break;
			default:
				// Player attacks 36 to 41. The player's hitted flag is the live-hit flag: it is
				// set on the single frame where the strike lands, enemies take damage in that same
				// frame, and the next frame clears it again, except during the whirlwind, which
				// keeps it set.
				if (action >= ACTION_COMBO_FIRST && action <= ACTION_SPECIAL_WHIRLWIND){					
					if (player_frame_changed && !hitted){
						switch (action){
							case ACTION_COMBO_FIRST:
							case ACTION_SPECIAL_LEG_SWEEPER:
								// The first step and the leg sweeper strike on frame 1; the other
								// attacks strike on frame 2.
								if (anim_frame==1 ){
									if (action == ACTION_SPECIAL_LEG_SWEEPER){
										effect_drop(EFFECT_LEG_SWEEPER, posx,posy, direction);
									} else if (action != ACTION_SPECIAL_HEAD_SMASH){
										effect_drop((action==ACTION_COMBO_FIRST?EFFECT_HERO_HIT_1:(action==ACTION_COMBO_SECOND?EFFECT_HERO_HIT_2:EFFECT_HERO_HIT_3)), posx,posy, direction);
									}
									hitted=true;
								}//end if
								break;
							default:		
								if (action!=ACTION_SPECIAL_WHIRLWIND && anim_frame==2 ){										
									effect_drop((action==ACTION_SPECIAL_HEAD_SMASH?EFFECT_HEAD_SMASH:EFFECT_HERO_HIT_3), posx,posy, direction);
									hitted=true;
								}//end if
								break;
						}// end switch											
					} else {					
						if (action != ACTION_SPECIAL_WHIRLWIND){
							hitted=false;
						}
					}// end if
				
					if (anim_ended() ){ // <--- stvari, ki se zgodijo ob end-u.
						// The whirlwind leaves the player stunned for 2000 ms when it ends.
						if (action == ACTION_SPECIAL_WHIRLWIND){
							behaviour_animation_set(ACTION_STUNNED);
						}else if (player_action_next == ACTION_GRAB){
							behaviour_animation_set(ACTION_GRAB);
						} else {						
							// A queued attack key only chains up to ACTION_COMBO_THIRD. The new damage is
							// looked up by the combo step, action minus 36, and boosted 1.5x.
							if (!animation_on && (Game.key_buffer & 0x10)!= 0 && 
							     action<ACTION_COMBO_THIRD){ 
								action++; 
								// Set new damage							
								player_damage = Entity.TABLE_DATA[4][action-36]*3/2;
								
								if (action==ACTION_COMBO_SECOND ){
									MainCanvas.snd_play(R.raw.sword2,false);
									anim_set(ANIM_INDEX_COMBO_2);
								} else {
									anim_set(ANIM_INDEX_COMBO_3);
									MainCanvas.snd_play(R.raw.sword3,false);
								}// end if
								if (action!=ACTION_SPECIAL_HEAD_SMASH){
								effect_drop((action==ACTION_COMBO_SECOND)?EFFECT_HERO_HIT_2:EFFECT_HERO_HIT_3,posx,posy, direction);
								}//end if
							} else idle_set();					
						}// end if				
						// Attack and power bits are dropped when an attack ends, so a press during
						// the animation is used at most once.
						Game.key_buffer&= 0xffffef;
						Game.key_buffer&= 0xffffdf;
					}//end if
				} else if (action!=ACTION_IDLE  && (action_time<=0 || anim_ended())) {
					idle_set();
				}// end if
				break;				
		}//end switch		
		collision_check(Entity.SPEED_PLAYER*dt);
		
		
		anim_process(dt);
		// Rage and weapon timers only run on the full build and only while the player has health.
		if (MainCanvas.LOWEND || player.health <= 0){
			return;
		}// end if
		//
		if (Entity.player_rage_mode){
		  // Drains half a unit per ms, so a full meter of 20000 lasts 40 seconds.
		  player_rage-=(dt>>1);
		  // Turn off
		  if (player_rage<=0){
			game.set_state(Game.STATE_BERSERKER_SHOW, Game.STATE_BERSERKER_UNDO);			
			Entity.player_rage_mode=false;
		  }// end if
		} else
		if (player_rage>=RAGE_PLAYER_MAX){
	  	MainCanvas.snd_play(R.raw.berserk,false);
	   	game.set_state(Game.STATE_BERSERKER_SHOW, Game.STATE_BERSERKER_LOADING);
	  	Entity.player_rage_mode=true;
	  	if (MainCanvas.LOWEND){	if (MainCanvas.DEBUG_javo) System.out.println("DROPPING AURA EFFECT!!!");
	  		effect_drop(23, posx,posy,direction);	}
	  	}			
	  // Process seid
	  if (player_weapon_time>0){
		  player_weapon_time-=dt;
		  // Check if time expired. 
		  if (player_weapon_time<=0){
			  // Reset weapon
			  Entity.player_weapon = 0;		
			  // When the weapon runs out outside rage mode, the player plays the pickup animation
			  // and the weapon banner shows again.
			  if (!player_rage_mode){
			   player.anim_set(Entity.ANIM_INDEX_PICKUP);
			   game.set_state(Game.STATE_CHANGE_WEAPON_SHOW, Game.STATE_CHANGE_WEAPON_LOADING);
			  }// end if
		  }//end if
	  }//end if
	}//end
	
	/**
	 * Needs Entity.boss set by load and, for Volspa, the summon pool from level_start. It gives
	 * the boss its script, health, sprite and facing, then starts the script.
	 */
	public static void boss_init(){
		if (MainCanvas.DEBUG_javo)System.out.println("boss_init...(is there a boss instance to play with? "+(Entity.boss!=null)+')');
		Entity b = Entity.boss;
		b.sprite=game.sprite_boss;
		switch(b.type){
		case TYPE_BOSS_SURTR: 
			if (MainCanvas.DEBUG_javo)System.out.println("Its Surtur.");
			// Surtur's script: 2054 freezes the player, entries 1 to 4 engage, talk, summon and
			// wait, 2055 frees the player, 2708 sends death to index 20, 2058 marks the loop start
			// and 2831 sends hits to index 15. The attack part then jumps back with 2567 to index
			// 7.
			b.action_list= new int[]{
					2054,23,(MainCanvas.LOWEND?89:92)+2059,26,22,
					2055,2708,2058,2831,22,
					29,22,26,2567,2834,
					26,2052,2569,29,2568,
					(MainCanvas.LOWEND?90:93)+2059,12};
			
			break;
		case TYPE_BOSS_SNAKE:
			if (MainCanvas.DEBUG_javo)System.out.println("Its the snake.");
			b.action_list= new int[]{
				2054,2822,3,3,
				23,22,
				2159,2836,
				2053,2055,
				2715,2058,2836,28,22,
				2053,3,23,
				2053,2573,2839,28,2573,3,3,
				2053,2573,2160,12
			};			
			// The ramming shadow width is three times the width of sprite frame 3, in fixed point;
			// paint_shadow draws doser >> 9, which is six times that width in pixels.
			SpriteGL s = b.sprite.img.WholeSprite.get(3);
			b.doser=s.getWidth();
			b.doser*=3;
			b.doser <<=10;
			// Left
			game.sector_limit_left=game.camera_posx;
			// Right;
			game.sector_limit_right=game.camera_posx+MainCanvas.game_width;
			break;
		case TYPE_BOSS_GARM:
			if (MainCanvas.DEBUG_javo)System.out.println("Its Garm.");
			b.action_list= new int[]{
				2054,23,2164,26,34,2055,2058,2832,14,22,
				2052,23,26,3,2568,2836,2052,23,3,2568,34,14,2570
			};
			break;
		case TYPE_BOSS_VOLSPA:
			if (MainCanvas.DEBUG_javo)System.out.println("Its Volspa.");			
			int[] samo_za_vse_skupaj = new int[]{
					2054,32,2055,2705,2058,
					22,28,30,35,22,
					22,33,30,35,22,22,2566,12};
			Entity arm;
			if (MainCanvas.DEBUG_javo)System.out.println("Setting left arm reference");
			// Both arms are taken from the summon pool, the left one facing right and the right
			// one facing left, and each is placed one tile beside the boss.
			arm =b.summon_creature(22);
			arm.direction=0;
			Entity.boss_arm_left=arm;
			//
			if (MainCanvas.DEBUG_javo)System.out.println("Setting right arm reference");
			arm =b.summon_creature(22);
			arm.direction=1;
			Entity.boss_arm_right=arm;
			b.posx=(game.camera_posx+MainCanvas.game_width_half )<<10;
			boss_arm_right.boss_arm_init();
			boss_arm_left.boss_arm_init();			
			b.action_list=samo_za_vse_skupaj;
			b.posy=-10;
			System.out.println("AZA boss_arm_right "+Entity.boss_arm_right.posx+" "+Entity.boss_arm_right.posy+" "+b.posx);
			if (MainCanvas.DEBUG_javo)System.out.println("VOLSPA postition = ("+(b.posx>>10)+","+(b.posy>>10)+")");			
			// Left
			game.sector_limit_left=game.camera_posx;
			// Right;
			game.sector_limit_right=game.camera_posx+MainCanvas.game_width;
			break;			
		}//end switch
		Entity.HEALTH_BOSS_MAX=(short)(100*(b.type-18) +500);
		if (!MainCanvas.LOWEND){
			if (b.type==TYPE_BOSS_SNAKE){
				Entity.HEALTH_BOSS_MAX>>=1;
			}//end if	
		}
		game.sprites[b.type]=b.sprite;
		b.alive=true;
		if (MainCanvas.LOWEND){ Entity.HEALTH_BOSS_MAX=(short)((Entity.HEALTH_BOSS_MAX*6)/10); }
		b.health = Entity.HEALTH_BOSS_MAX;
		b.face_player();
		// The boss turns toward the player and starts its script at index 0.
		b.behaviour_restart();
													
	}//end 
	
	
	// MINIBOSS 'ARM OF ICE AND SHAME'
	private final void boss_arm_init(){
		if (MainCanvas.LOWEND){ return; }
		sprite=Entity.boss.sprite;
		posx=Entity.boss.posx+((((direction==1)?(int)Game.TILE_SIZE:-Game.TILE_SIZE)<<10));
		posy=Game.PLAYABLE_AREA_SHIFTED>>1;
		desty=Entity.ARM_HEIGHT;
		anim_set(9);
		this.action=ACTION_BEGIN;
		alive=true;
		this.enabled=true;
		type=TYPE_BOSS_ARM;
	}//end 
	//
	public final void boss_arm_process(int dt, int vel){
		if (MainCanvas.LOWEND){ return; }
		final int player_dir = (Entity.player.posx<posx?1:0);
		final int restart_position = Entity.boss.posx+( (  ((direction==0)? -Game.TILE_SIZE: (int)Game.TILE_SIZE )       <<10)       );
		final int player_relative_position = (Entity.player.posx>>10)-(game.camera_posx + MainCanvas.game_width_half);// <-- Player relative to the screen centre.
		// The arms freeze while the player is in ACTION_SPECIAL.
		if (Entity.player.action == ACTION_SPECIAL){ return; }
		action_time-=dt;
		vx=0;
		vy=0;
		switch(action){
		case ACTION_IDLE:   {
										int borderline =(Game.TILE_SIZE_HALF);
										// A low arm struck by the player jumps away; otherwise it
										// rises again when the idle timer runs out.
										if (desty <= borderline && Entity.player.action != ACTION_SPECIAL && gets_hit(player_dir)){
											if (action == ACTION_COMMAND_FLEE){ break; }
											action = ACTION_JUMP;
											action_time=0;
											anim_set(10);
										}
										if (action_time<=0){
											if (action != ACTION_JUMP){
												action = ACTION_RAISE;	
											}
											action_time=1000;
											MainCanvas.cuadratic_set(2000,Entity.ARM_HEIGHT);
											desty=0;
										}//end if
									}
									break;										
		case ACTION_MOVE:
		case ACTION_AIM:	
										if (action == ACTION_AIM){
											// The right arm (direction 1) aims only while the
											// player is in the right half of the screen, the left
											// arm only in the left half; otherwise it pulls back
											// toward its rest point beside the boss.
											if ((direction==1)?(player_relative_position>0):(player_relative_position<=0) ){												
												int[] d = MainCanvas.vector_scale( (Entity.player.posx-posx)>>10 , (Entity.player.posy -posy)>>10 , SPEED_ENEMY );
												vx=((d[0] >> 10)*dt );
												vy= ((d[1]>>11) *dt );												
											} else {
												// Pull-BACK
												int[] d = MainCanvas.vector_scale(((restart_position)-posx)>>10,( (Game.PLAYABLE_AREA>>1)-(posy>>10))+((game.currentTimeMillis & 2047)>>-52),(vel>>2));
												vx+=d[0]>>10;
												vy+=d[1]>>10;
											}// end if
										} else {
											// The wander flips between left and right every 1024
											// ms of the game clock; vertically it drifts down for
											// part of each 4096 ms and otherwise climbs only when
											// the player is above.
											vy = ((game.currentTimeMillis & 4095)-2048>0?vel:((Entity.player.posy-posy<0)?-vel:0))>>1;
											vx = ((game.currentTimeMillis & 2047)-1024 > 0)?vel:-vel;
										}//end if
										break;
										// A hit arm gets a small random horizontal offset (destx),
										// then falls through to rise like ACTION_RAISE.
										case ACTION_JUMP				: destx=(game.currentTimeMillis &7 )-4;
										case ACTION_RAISE	:   // <-- Fist raising in cuadratic mechanics.
																 desty=MainCanvas.cuadratic(-action_time);
																 if (action_time<=0){
																	desty=Entity.ARM_HEIGHT;
																	action=ACTION_MOVE;
																 }//end if
																 break;
										case ACTION_ATTACK:
																 // The slam hurts the player for 100 and knocks it
																 // back when the arm is within half a tile of the
																 // ground and the player is within half the close
																 // range; on reaching the ground it leaves two
																 // impacts and rests 2000 ms.
																 desty = Entity.ARM_HEIGHT - MainCanvas.cuadratic(-action_time);
																 boolean player_hit = desty <= Game.TILE_SIZE_HALF 
										&& withing_range(Entity.player,RANGE_CLOSE_ENEMY>>1);				 
																 if (player_hit){
																		Entity.player.get_damage(100,Entity.boss);
																		Entity.player.knock_back();												
																 } // end if													
																 
																 if (desty<=0){
																	 desty=0;
																	 effect_drop(EFFECT_IMPACT_GROUND,posx,posy,direction);
																	 effect_drop(EFFECT_IMPACT_GROUND,posx,posy,direction^1);
																	 action=ACTION_IDLE;
																	 action_time=2000;
																 }//end if
																 break;						
		// A fleeing arm moves at twice the speed and is removed once it passes half a tile beyond
		// either sector limit.
		case ACTION_COMMAND_FLEE:
																 vx=((direction==1?vel:-vel)<<1);
																 vy=0;
																 desty-=(vel>>10)>>2;
																 if ((posx)>>10<(game.sector_limit_left-Game.TILE_SIZE_HALF) || (posx)>>10>(game.sector_limit_right+Game.TILE_SIZE_HALF)){
																	 enabled=false;
																 	active=false;
																 	alive=false;
																 }				
																 break;
		case ACTION_COMMAND_ALIGN:  {												
											// Returns toward the rest point beside the boss, at
											// half the playable height.
											int[] result=MainCanvas.vector_scale( ((restart_position)-posx)>>10,((Game.PLAYABLE_AREA_SHIFTED>>1)-posy)>>10,vel);
											vx = (result[0]>>10) ;
											vy = (result[1]>>10) ;
					}						
							break;
		}// end switch
		if (desty<=0){ 
			desty=0;
		}//endif
		posx+=vx;
		posy+=vy;
		// Level borders.
		if (posy<0){
			posy = 0;
		}else if (posy>Game.PLAYABLE_AREA_SHIFTED){
			posy = Game.PLAYABLE_AREA_SHIFTED;
		}//end if		
		// One-shot arm animations fall back to animation 7 when they end.
		if (anim_ended()){ anim_set(7); }
	}//end 
	
	
	
	
	

	/**
	 * Full build only. Starts a slam from ARM_HEIGHT; boss_arm_process lowers desty along the
	 * curve set here.
	 */
	private final void boss_arm_attack() {
		if (!MainCanvas.LOWEND) {
			action = ACTION_ATTACK;
			action_time = 0;
			desty = ARM_HEIGHT;
			MainCanvas.cuadratic_set(2000, ARM_HEIGHT);
		}
	}

	/**
	 * Returns true when a player strike registered on this entity. During a power every enemy
	 * struck is damaged once the power is live (on screen) and knocked back; otherwise the player
	 * must be in close range and facing this entity, and Volspa itself is never hit by normal
	 * strikes.
	 */
	private final boolean gets_hit(final int player_dir) {
		boolean hit = false;
		if (player.hitted) {
			if (player.action == ACTION_SPECIAL) {

				// the leap of faith only hits from its 6th frame on, avoiding multiple hits
				if (!(player.anim_index == ANIM_INDEX_LEAP_OF_FAITH && player_frame_changed && player.anim_frame < 6)) {
					// if passed side of screen, dont get damage
					if ((posx >> 10) + Game.TILE_SIZE_HALF > game.camera_posx
							&& (posx >> 10) - Game.TILE_SIZE_HALF < game.camera_posx + MainCanvas.game_width) {
						get_damage(player_damage, player);
						if (action != ACTION_DYING && !(type == TYPE_BOSS_SNAKE && action == ACTION_RAMMING)) {
							knock_back();
						}
					}
					hit = true;
				}

			} else if (is_ready_to_get_damage()) {
				if (withing_range(player, RANGE_CLOSE)) {
					if (type != TYPE_BOSS_VOLSPA) {
						if (player.direction != player_dir || player.action == ACTION_SPECIAL_WHIRLWIND) {
							// A ram hit damages each unit once, with the unit's hitted flag as the
							// guard; barrels are not knocked back.
							if (!hitted && withing_range(player, RANGE_CLOSE) && player.action == ACTION_RAMMHIT) {
								get_damage(player_damage, player);
								if (type != TYPE_BARREL) {
									hitted = true;
									knock_back();
								}
								hit = true;
							} else if (player.action != ACTION_RAMMHIT) {
								get_damage(player_damage, player);
								if (type != TYPE_BARREL && player.action != ACTION_RAMMHIT) {
									if (player.action != ACTION_SPECIAL_WHIRLWIND && player.action != ACTION_SPECIAL_HEAD_SMASH && player.action != ACTION_COMBO_THIRD) {
										// A normal hit on a goblin, thrall or undead locks it as
										// player_target for a later grab. The finishers, the third
										// step, whirlwind and head smash, knock back instead, and
										// the whirlwind also turns the unit.
										if (player.action >= ACTION_COMBO_FIRST && player.action < ACTION_COMMAND_GO_TO_RELATIVE_POSITION && player_target == null
												&& (type <= TYPE_THRALL_DARK || type >= TYPE_UNDEAD_NORMAL) && type < TYPE_BARREL) {
											player_target = this;
										}
									} else {
										if (player.action == ACTION_SPECIAL_WHIRLWIND && type != TYPE_BOSS_ARM) {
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
	 * Runs one frame of an enemy: gets_hit runs first so a strike can change the action before the
	 * state code. During a power the timers stop. Exceptions are swallowed unless
	 * MainCanvas.DEBUG_systems is set, which prints a dump and throws.
	 */
	private final void action_process(final int dt, final int vel) throws Exception {
		int aux;
		int player_dir;
		try {
			player_dir = (player.posx < posx) ? 1 : 0;
			// While the player is held (ACTION_GRABBED), it cannot hit anything.
			if (player.action != ACTION_GRABBED) {
				gets_hit(player_dir);
			}
			// Whilst the player is in ACTION_SPECIAL, enemies freeze. Their timers do not run down.
			if (player.action != ACTION_SPECIAL) {
				action_time -= dt;
				switch (action) {
				// An idle unit leaps into play at once; load pins units placed above the top edge
				// as idle, so they drop in.
				case ACTION_IDLE:
					behaviour_animation_set(ACTION_JUMP);
					MainCanvas.snd_play(R.raw.jump,
							false);
					return;
				// The move mode comes from the current script entry: 2050 walks into close range,
				// 2051 into far range, 2052 backs away, and 2053 lines up vertically with the
				// player.
				case ACTION_MOVE: {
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
						if (Math.abs(player.posy - posy >> 10) <= Game.TILE_SIZE >> 2) {
							behaviour_next();
							return;
						}
					} else if (bh == 2052) {
						// Backing away ends one tile from either screen edge or at far range.
						if (posx <= (game.camera_posx + Game.TILE_SIZE) << 10
								|| posx >= (game.camera_posx + MainCanvas.game_width - Game.TILE_SIZE) << 10
								|| distance_to_player >= RANGE_FAR) {
							behaviour_next();
							return;
						}
						vy = (player.posy - posy > 0 ? -vel : player.posy - posy < 0 ? vel : 0) >> 1;
						vx = player_dir == 1 ? vel : player_dir == 0 ? -vel : 0;
					} else {
						// Approach moves vertically only within far range and horizontally until
						// half the close range.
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
					action = ACTION_MOVE;
					if (vx < 0) {
						aux = 1;
					} else if (vx > 0) {
						aux = 0;
					} else {
						aux = direction;
					}
					if (direction != aux || anim_index != 1) {
						anim_set(1);
					}
					direction = aux;
					return;
				}
				case ACTION_RAMMING: {
					// A ram damages the player once per charge with TABLE_DATA[4][21] when the
					// player is in front of it (the snake from any side, at mid range). Units stop
					// half a tile inside the screen edge, bosses a tile past it (the snake two).
					if (player.is_ready_to_get_damage() && !hitted
							&& withing_range(player, type == TYPE_BOSS_SNAKE ? RANGE_MID_ENEMY : RANGE_CLOSE_ENEMY)
							&& (player_dir == direction || type == TYPE_BOSS_SNAKE)) {
						player.get_damage(TABLE_DATA[4][21], this);
						player.knock_back();
						hitted = true;
					}
					int INCREMENT;
					if (MainCanvas.LOWEND) {
						INCREMENT = vel << 2;
					} else if (type == TYPE_BOSS_SNAKE) {
						INCREMENT = vel << 2;
					} else {
						INCREMENT = vel << 2;
					}
					if (direction == 1) {
						vx = -INCREMENT;
						if (type < TYPE_BOSS) {
							if (posx >> 10 < game.camera_posx + Game.TILE_SIZE_HALF) {
								behaviour_next();
							}
						} else if (posx >> 10 < game.camera_posx - Game.TILE_SIZE) {
							behaviour_next();
						}
					} else {
						vx = INCREMENT;
						if (type < TYPE_BOSS) {
							if (posx >> 10 > game.camera_posx + MainCanvas.game_width - Game.TILE_SIZE_HALF) {
								behaviour_next();
							}
						} else if (posx >> 10 > game.camera_posx + MainCanvas.game_width
								+ (type == TYPE_BOSS_SNAKE ? Game.TILE_SIZE << 1 : Game.TILE_SIZE)) {
							behaviour_next();
						}
					}
					posx += vx;
					collision_check(vel);
					return;
				}
				case ACTION_RAMMHIT:
					ramm_hit_handle(dt);
					return;
				// After standing up a unit resumes its script in a scripted animation, otherwise
				// it runs its on-hit handler.
				case ACTION_STAND_UP:
					if (anim_ended()) {
						if (animation_on) {
							behaviour_next();
							return;
						}
						behaviour_on_event(ACTION_COMMAND_ON_HIT_JUMP_TO);
					}
					return;
				case ACTION_KNOCKED:
					knock_back_handle(dt);
					// A unit still flying from a knockback bowls over the first hittable unit in
					// its path within mid range, then stops checking.
					if (action_time > 0 && !hitted) {
						Entity e;
						// Collide with other entities to pass the knockback on
						for (int i = 0; i < area_units.length; i++) {
							e = area_units[i];
							if (e != null && e != this && e.type != TYPE_PLAYER && !e.hitted && e.alive && e.enabled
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
				case ACTION_JUMP:
				case ACTION_FALL: {
					// Garm moves from its start (vx, vy) to the target (area, doser) in proportion
					// to elapsed time: with action_time starting at 500 it is halfway at 0 and
					// arrives at -500. Landing near the player hits for TABLE_DATA[4][16].
					desty = MainCanvas.cuadratic(action_time);
					final int FALL_TIME = (type == TYPE_BOSS_GARM) ? 500 : 300;
					if (!MainCanvas.LOWEND && type == TYPE_BOSS_GARM) {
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
					// Jumps end once the timer is past -FALL_TIME and the unit is below the ground
					// line; before that, a negative timer switches to falling.
					if (action_time < -FALL_TIME && desty < 0) {
						vx = vy = 0;
						collision_check(vel);
						behaviour_next();
						if (!MainCanvas.LOWEND && type == TYPE_BOSS_GARM) {
							effect_drop(EFFECT_IMPACT_GROUND, posx, posy, 1);
							effect_drop(EFFECT_IMPACT_GROUND, posx, posy, 0);
						}
						return;
					}
					if (action_time < 0) {
						action = ACTION_FALL;
					}
					return;
				}
				case ACTION_GRABBED:
					if (!MainCanvas.LOWEND) {
						// A grabbed enemy is held 100 units above the player; if the player left
						// the grab states, it dies when out of health or otherwise resumes its
						// script.
						posy = player.posy - 100;
						if (player.action >= ACTION_GRAB && player.action <= ACTION_GRAB_LAUNCH) {
							if (action_time <= 0) {
								behaviour_restart();
								player_target = null;
								if (player.action == ACTION_GRAB) {
									player.idle_set();
									return;
								}
							}
							return;
						}
						if (health <= 0) {
							behaviour_animation_set(ACTION_DYING);
							return;
						}
						behaviour_restart();
					}
					return;
				case ACTION_GRAB:
					if (!MainCanvas.LOWEND) {
						// A giant's grab: frame 2 catches the player and makes the other units
						// wait 1 s, frames 5 and 9 hit, frames 8 and 12 allow the next hit, and
						// the end throws the player away.
						switch (anim_frame) {
						case 2:
							// frame where the arm grabs the player
							if (player.action != ACTION_KNOCKED && player.anim_index != ANIM_INDEX_GRABBED) {
								player.action = ACTION_GRABBED;
								player.anim_set(ANIM_INDEX_GRABBED);
								player.posx = (direction == 0 ? 1 : -1) * (Game.TILE_SIZE << 10) + posx;
								for (int i = 0; i < entities.length; i++) {
									if (entities[i].type <= 16 && entities[i] != this && entities[i].type != 0) {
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
				case ACTION_WAIT:
					if (type != TYPE_BOSS_SNAKE) {
						direction = player_dir;
					}
					vx = vy = 0;
					// After the wait, and with the player able to fight, an inactive unit needs a
					// free engaged place (fewer than 2) to restart, otherwise it waits another 500
					// ms.
					if (player.action != ACTION_DYING && player.action != ACTION_KNOCKED && player.action != ACTION_STAND_UP && action_time <= 0) {
						if (!active && type < TYPE_BOSS) {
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
				case ACTION_ENGAGE_FAR: {
					// Walks toward the player until on screen; the snake is then placed just
					// outside the nearer edge. A unit with no free engaged place goes idle.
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
						if (type == TYPE_BOSS_SNAKE) {
							if (pos_unshifted >= game.camera_posx + (MainCanvas.game_width >> 1)) {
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
								&& action_list[action_index] == ACTION_ENGAGE_FAR) {
							behaviour_next();
							return;
						}
						behaviour_restart();
					}
					return;
				}
				case ACTION_SUMMON:
					direction = player_dir;
					if (anim_ended()) {
						// Summon types: Surtur calls type 1, Garm type 13, others type - 3 (goblin
						// chief 4 calls 1, thrall dark 8 calls 5, giants dark 12 calls 9). Nothing
						// is summoned when the pool is full.
						if (summoned_count < SUMMON_MAX) {
							if (MainCanvas.LOWEND) {
								summon_creature((type == TYPE_BOSS_SURTR) ? 1 : type - 3);
							} else {
								summon_creature((type == TYPE_BOSS_SURTR) ? 1 : ((type == TYPE_BOSS_GARM) ? 13 : type - 3));
							}
						} else if (MainCanvas.DEBUG_javo) {
							System.out.println("THERE ARE TOO MANY SUMMONERS...WONT CAST");
						}
						behaviour_next();
					}
					return;
				case ACTION_NONE:
					return;
				case ACTION_SPIT_FIRE:
					// The snake and Volspa spit one fireball on frame 6; Volspa's aims at the
					// player and sets both arms moving.
					if (!hitted) {
						if (type == TYPE_BOSS_SNAKE) {
							if (anim_frame == 6) {
								effect_drop(EFFECT_FIREBALL,
										posx + (((direction == 1) ? -Game.TILE_SIZE : Game.TILE_SIZE) << 10),
										posy, direction);
								hitted = true;
							}
						} else if (!MainCanvas.LOWEND && type == TYPE_BOSS_VOLSPA && anim_frame == 6) {
							effect_drop(EFFECT_FIREBALL, posx, posy, 2);
							boss_arm_left.action = ACTION_MOVE;
							boss_arm_right.action = ACTION_MOVE;
							hitted = true;
						}
					}
					if (anim_ended()) {
						behaviour_next();
					}
					return;
				case ACTION_SPIN_ATTACK: {
					// bounces around, turning on collisions
					vx = destx > 0 ? vel : -vel;
					vy = (desty > 0 ? vel : -vel) >> 1;
					final int r = collision_check(vel);
					if (r == 1) {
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
				case ACTION_BEGIN:
					if (!MainCanvas.LOWEND) {
						if (action_time < 0) {
							action_time = 0;
						}
						// Volspa descends: desty falls from the full playable height to 0 as the
						// timer runs down, and paint offsets the boss by it.
						desty = Game.PLAYABLE_AREA * action_time / sprite.anim_duration[anim_index];
						if (type == TYPE_BOSS_VOLSPA) {
							boss_arm_right.enabled = true;
							boss_arm_left.enabled = true;
						}
						if (action_time <= 0) {
							behaviour_next();
							return;
						}
					}
					return;
				case ACTION_JUMP_AWAY:
					if (!MainCanvas.LOWEND) {
						desty = MainCanvas.cuadratic(action_time);
						// The long product keeps the offset from overflowing; at a timer of -1000
						// the boss has covered 2000/2048 of destx and reappears at a height from
						// the game clock.
						posx = vx + (int) ((((long) destx) * (1000 - action_time)) >> 11);
						direction = player_dir;
						if (action_time < -1000) {
							posy = game.currentTimeMillis % Game.PLAYABLE_AREA;
							behaviour_next();
							return;
						}
					}
					return;
				case ACTION_COMBO_FIRST:
					// Undead strike on frame 2, other units on frame 1, with TABLE_DATA[3][type -
					// 1], once per attack. The break leads to the shared attack code below.
					if (!hitted && withing_range(player, RANGE_CLOSE_ENEMY) && player.is_ready_to_get_damage()) {
						if (!MainCanvas.LOWEND && type >= TYPE_UNDEAD_NORMAL && type <= TYPE_UNDEAD_KING) {
							if (anim_frame == 2) {
								player.get_damage(TABLE_DATA[3][type - 1], this);
								hitted = true;
							}
							break;
						}
						if (anim_frame == 1) {
							player.get_damage(TABLE_DATA[3][type - 1], this);
							hitted = true;
							if (!MainCanvas.LOWEND) {
								if (type >= TYPE_GOBLIN_NORMAL && type <= TYPE_GOBLIN_CHIEF) {
									effect_drop(EFFECT_GOBLIN_HIT, posx, posy, direction);
								} else if (type >= TYPE_GIANTS_NORMAL && type <= TYPE_GIANTS_DARK) {
									effect_drop(EFFECT_GIANT_HIT, posx, posy, direction);
								} else if (type >= TYPE_THRALL_NORMAL && type <= TYPE_THRALL_DARK) {
									effect_drop(EFFECT_THRALL_HIT, posx, posy, direction);
								}
							} else {
								if (type >= LOW_TYPE_GOBLIN_NORMAL && type <= LOW_TYPE_GOBLIN_B) {
									effect_drop(EFFECT_GOBLIN_HIT, posx, posy, direction);
								} else if (type >= LOW_TYPE_GIANTS_NORMAL && type <= LOW_TYPE_GIANTS_B) {
									effect_drop(EFFECT_GIANT_HIT, posx, posy, direction);
								}
							}
						}
					}
					break;
				case ACTION_COMBO_SECOND:
					break;
				default:
					if (action_time <= 0) {
						// Pre-ramming winds up for 500 ms, then the ram starts (the snake switches
						// to animation 7).
						if (action == ACTION_PRE_RAMMING) {
							if (type == TYPE_BOSS_SNAKE) {
								anim_set(7);
							}
							action = ACTION_RAMMING;
							return;
						}
						if (!MainCanvas.LOWEND && action == ACTION_AIM) {
							behaviour_next();
							return;
						}
						// A hit timeout outside scripts runs the on-hit handler, so scripts can
						// react to hits.
						if (action == ACTION_HITTED && !animation_on) {
							behaviour_on_event(ACTION_COMMAND_ON_HIT_JUMP_TO);
							return;
						}
						behaviour_next();
					}
					return;
				}
				// Only the attack actions (36, 37) reach this point
				if (type >= TYPE_UNDEAD_NORMAL && type <= TYPE_UNDEAD_KING) {
					if (!hitted && (anim_frame >= 3) && (anim_frame <= 6)) {
						if (player_dir == direction && withing_range(player, RANGE_FAR)) {
							player.get_damage(TABLE_DATA[4][22], this);
							player.knock_back();
						}
						hitted = true;
					}
				} else if (!hitted && anim_frame == 1 && type >= TYPE_GOBLIN_BLUE && type <= TYPE_GOBLIN_CHIEF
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

	/**
	 * Uses the first disabled slot of the pool and returns null when none is free. The creature
	 * appears a tile off the left or right edge, chosen by a bit of the game clock, and starts its
	 * script at once.
	 */
	private final Entity summon_creature(final int summon_type) {
		Entity entity = null;
		for (int i = 0; i < SUMMON_MAX; i++) {
			if (!summoned_creatures[i].enabled) {
				entity = summoned_creatures[i];
				// appear just outside one side of the screen
				if ((game.currentTimeMillis & 4) != 0) {
					entity.posx = (game.camera_posx + MainCanvas.game_width + Game.TILE_SIZE) << 10;
				} else {
					entity.posx = (game.camera_posx - Game.TILE_SIZE) << 10;
				}

				entity.posy = ((game.currentTimeMillis & 0x7ff) << 10);
				entity.type = (byte) summon_type;
				entity.enabled = true;
				entity.active = true;
				// An area of -1 keeps summons out of area_units handling when they die.
				entity.area = -1;
				entity.alive = true;
				entity.action = ACTION_IDLE;

				if (entity.isUnit()) {
					entity.health = TABLE_DATA[0][summon_type - 1];
					entity.sprite = game.sprites[summon_type];
				}
				break;
			}
		}
		if (entity != null) {
			entity.behaviour_restart();
		}
		return entity;

	}

	/**
	 * Kills every enabled summon that is not already dying.
	 */
	private final void summons_die() {

		// Units already in ACTION_DYING or ACTION_DISAPEARING are skipped, so a dying summon does not restart its
		// death animation.
		for (int i = 0; i < summoned_creatures.length; i++) {
			if (summoned_creatures[i].enabled
					&& summoned_creatures[i].action != ACTION_DYING && summoned_creatures[i].action != ACTION_DISAPEARING) {
				summoned_creatures[i].behaviour_animation_set(ACTION_DYING);
			}
		}
	}


	/**
	 * Types below Volspa fall (undead use animation 11, others 2) for 900 ms. Volspa only flinches
	 * and the arm only gets the timer. Barrels, entities already knocked and the player in rage
	 * mode are not knocked.
	 */
	private final void knock_back() {
		// Barrels, entities already in ACTION_KNOCKED and the player in rage mode are not knocked
		// back; vibration below still applies to the player.
		if (!((type == TYPE_BARREL) || (action == ACTION_KNOCKED) || ((type == TYPE_PLAYER) && player_rage_mode))) {
			if (type < TYPE_BOSS_VOLSPA) {
				action = ACTION_KNOCKED;
				MainCanvas.snd_play(R.raw.seid, false);
				anim_set((type < TYPE_UNDEAD_NORMAL) || (type > TYPE_UNDEAD_KING) ? 2 : 11);
			} else if ((MainCanvas.LOWEND == false) && (type < TYPE_BOSS_ARM)) {
				MainCanvas.snd_play(R.raw.hit, false);
				anim_set(ANIM_INDEX_HITTED_2);
			}
			action_time = 900;
			hitted = false;
		}
		if (((MainCanvas.VIBRATION_UNSUPPORTED == false) && (MainCanvas.LOWEND == false)) && (type == TYPE_PLAYER))
			MainCanvas.vibrate(300);
	}

	/**
	 * Resumes after the last ACTION_COMMAND_BEHAVE_LOOP marker at or before the current entry; for
	 * example, with a marker at index 7 and the unit at index 12, the next entry read is 8.
	 * Without a marker, or when disabled, it restarts at index 0. Enemies become engaged and
	 * counted; the player just goes idle.
	 */
	private final void behaviour_restart() {
		if (enabled && (action_index > 0)) {
			while (--action_index >= 0 && action_list[action_index] != ACTION_COMMAND_BEHAVE_LOOP);
		} else {
			action_index = -1;
		}
		enabled = true;
		if (type == TYPE_PLAYER) {
			action = ACTION_IDLE;
			action_time = 0;
		} else {
			if (!active) {
				enemies_active++;
				active = true;
			}
			behaviour_next();
		}
	}

	/**
	 * Searches backward from the current entry. For a hit, the first on-hit entry wins: remainder
	 * 0 continues after it, otherwise the remainder is the target, and a loop marker found first
	 * resumes there. For a death, an entry between 2689 and 2815 jumps to its remainder. With no
	 * match the script restarts.
	 */
	private final void behaviour_on_event(int action_command_event) {
		int entity_action;
		int i = action_index;
		while (--i >= 0) {
			// An ACTION_COMMAND_ON_HIT_JUMP_TO entry with a zero remainder means continue at the entry right after it;
			// otherwise the remainder is the target index. Finding an ACTION_COMMAND_BEHAVE_LOOP marker first ends the
			// search and resumes from that marker.
			if (action_command_event == ACTION_COMMAND_ON_HIT_JUMP_TO) {
				if (action_list[i] >= ACTION_COMMAND_ON_HIT_JUMP_TO) {
					entity_action = (action_list[i] - 2816);
					if (MainCanvas.DEBUG_javo) {
						System.out.println(toString() + " -<>- On hit! JUMPING TO {" + ((entity_action == 0) ? (i + 1) : entity_action) + "}: " + action_list[(entity_action == 0) ? (i + 1) : entity_action]);
					}
					if (entity_action == 0) {
						entity_action = (i + 1);
					}
					behaviour_jump_to(entity_action);
					return;
				} else if (action_list[i] == ACTION_COMMAND_BEHAVE_LOOP) {
					action_index = i;
					behaviour_next();
					return;
				}
				continue;
			} else if ((action_command_event == ACTION_COMMAND_ON_DEAD_JUMP_TO) && ((action_list[i] > ACTION_COMMAND_ON_DEAD_JUMP_TO) && (action_list[i] < ACTION_COMMAND_ON_HIT_JUMP_TO))) {
				if (MainCanvas.DEBUG_javo) {
					System.out.println(toString() + " dealing with death... jumping to " + (action_list[i] - 2688));
				}
				behaviour_jump_to(action_list[i] - 2688);
				return;
			} else {
				continue;
			}
		}
		behaviour_restart();
	}

	/**
	 * Sets the index one before the target so behaviour_next reads the target entry.
	 */
	private final void behaviour_jump_to(int action_list_index) {
		action_index = action_list_index - 1;
		behaviour_next();
	}

	/**
	 * Advances the script one entry and applies it. Entries below 2048 become actions. Commands
	 * chain by calling behaviour_next again, so several markers are passed in one call.
	 */
	private final void behaviour_next() {
		int action_number = 0;

		hitted = false;
		// While the player is knocked down, grabbed or dying and no scripted animation runs,
		// ordinary units pause instead of advancing, unless they are already dying or in ACTION_HITTED.
		if (!animation_on && ((type <= TYPE_BOSS) && ((player.action == ACTION_DYING) || (player.action == ACTION_KNOCKED) || (player.action == ACTION_DISAPEARING)))) {
			if ((action != ACTION_DYING) && (action != ACTION_HITTED)) {
				wait(2500);
			}
		} else {
			// Dead units and units in ACTION_DISAPEARING or ACTION_DYING never advance their list.
			if (alive && ((action != ACTION_DISAPEARING) && (action != ACTION_DYING))) {
				action_index++;
				if (action_index < action_list.length) {
					action_number = action_list[action_index];
					if (action_number < 2048) {
						// Types 13 to 16 replace any plain action with 11 while the player is in
						// ACTION_RAMMING or ACTION_RAMMHIT.
						if ((type >= TYPE_UNDEAD_NORMAL) && (type <= TYPE_UNDEAD_KING)) {
							if ((player.action == ACTION_RAMMING) || (player.action == ACTION_RAMMHIT)) {
								action_number = 11;
							}
						}
						behaviour_animation_set(action_number);
					} else {
						switch (action_number) {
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
								action = ACTION_NONE;
								break;
							case 2058: // restart marker, skipped
								behaviour_next();
								return;
							default:
								break;
						}
						// A wait command makes the player wait for the remainder in ms.
						if (action_number >= 2944) {
							// wait command: the remainder is the delay
							player.wait(action_number - 2944);
						}
						// Event markers are skipped in normal flow; they only act through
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
							action = ACTION_MOVE;
							anim_set(1);
						} else if ((action_number >= 2059) && (action_number < 2560)) {
							if (MainCanvas.DEBUG_TESTING) {
								System.out.println(toString() + " posted: ACTION_COMMAND_DIALOG " + (action_number - 2059));
							}
							// The dialog number is the remainder above 2059, so 2151 shows dialog
							// 92.
							game.display_dialog(action_number - 2059);
							behaviour_next();
						}
					}
				}
			}
		}
	}

	/**
	 * Turns an action into its animation, timer and side effects; some branches put the previous
	 * action back when the action cannot start.
	 */
	private final void behaviour_animation_set(int new_action) {
		int last_action = action;

		action = new_action;
		if (MainCanvas.DEBUG_javo && (type >= TYPE_BOSS)) {
			System.out.println(toString() + " action[" + action_index + "]: " + action);
		}
		switch (new_action) {
		// A ram starts with a 500 ms wind-up in ACTION_PRE_RAMMING; the snake turns toward the
		// player first.
		case ACTION_RAMMING:
						action = ACTION_PRE_RAMMING;
						action_time = 500;
						anim_set(type == TYPE_BOSS_GARM ? 1 : type == TYPE_BOSS_SNAKE ? 8 : ANIM_INDEX_RAMMING_GIANT);
						if (type == TYPE_BOSS_SNAKE) {
							direction = ((player.posx - posx) > 0) ? 0 : 1;
						}
						break;
		case ACTION_STAND_UP:
						anim_set(ANIM_INDEX_STAND_UP);
						break;
		case ACTION_STUNNED:
						wait(2000);
						anim_set(ANIM_INDEX_SPECIAL_STUNNED);
						break;
		case ACTION_DEFEND:
						if (MainCanvas.LOWEND == false) {
							action_time = 1000;
							anim_set(13);
						}
						break;
		// Dying clears health and the script. A unit's score is TABLE_DATA[2][type - 1] *
		// (combo_chain / 3 + 1) / 2: a value of 200 with a chain of 7 gives 300. Units also add
		// rage and free their area place; bosses play their death animation, and Volspa's arms
		// flee.
		case ACTION_DYING:
						health = 0;
						if (last_action != ACTION_DYING) {
							anim_set(2);
						}
						action_index = -1;
						if (type == TYPE_PLAYER) {
							Game.key_buffer = 0;
							Game.key_fire_time_stamp = 0;
							if ((MainCanvas.VIBRATION_UNSUPPORTED == false) && (MainCanvas.LOWEND == false)) {
								MainCanvas.vibrate(300);
							}
						} else if ((type <= TYPE_BOSS_VOLSPA) && (type != TYPE_BARREL)) {
							if (type < TYPE_BOSS) {
								MainCanvas.game_score += ((TABLE_DATA[2][type - 1] * ((combo_chain / 3) + 1)) >> 1);
								if (MainCanvas.DEBUG_TESTING) {
									System.out.println((new StringBuilder(String.valueOf(toString()))).append(" died. Added score: ").append(((TABLE_DATA[2][type - 1] * ((combo_chain / 3) + 1)) >> 1)).toString());
								}
								if (MainCanvas.LOWEND == false) {
									player_rage += TABLE_DATA[1][type - 1];
									if (player_rage > RAGE_PLAYER_MAX) {
										player_rage = RAGE_PLAYER_MAX;
									}
								}
								if (area >= 0) {
									area_stack_refresh();
								}
							} else {
								anim_set((type == TYPE_BOSS_SURTR) ? 13 : (type == TYPE_BOSS_SNAKE) ? 9 : 2);
								if ((MainCanvas.LOWEND == false) && (type == TYPE_BOSS_VOLSPA)) {
									boss_arm_left.action = ACTION_COMMAND_FLEE;
									boss_arm_right.action = ACTION_COMMAND_FLEE;
								}
							}
						}
						update_gui_strings();
						break;
		case ACTION_JUMP:
						if (MainCanvas.LOWEND == false) {
							anim_set(((type >= TYPE_THRALL_NORMAL) && (type <= TYPE_THRALL_DARK)) ? 11 : ANIM_INDEX_GRABBED);
						} else {
							anim_set(ANIM_INDEX_GRABBED);
						}
						direction = ((player.posx - posx) < 0) ? 1 : 0;
						// Garm jumps from its place to the player's position over 500 ms with a
						// JUMP_AWAY_HEIGHT arc; others jump for 300 ms to ROOF_HEIGHT and become
						// engaged.
						if (type == TYPE_BOSS_GARM) {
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
						if (!active) {
							enemies_active++;
						}
						active = true;
						break;
		case ACTION_GRAB:
					if (MainCanvas.LOWEND == false) {
						if (type == TYPE_PLAYER) {
							anim_set(8);
							action_time = 1000;
							break;
						}
						// A giant grabs only a player within close range and not in rage;
						// otherwise the old action comes back and the script restarts.
						if (player_rage_mode == false && withing_range(player, RANGE_CLOSE_ENEMY)) {
							player.action = ACTION_GRABBED;
							player.anim_set(3);
							player.posy = posy + 1025;
							anim_set(10);
							action_time = 1000;
							break;
						} else {
							action = last_action;
							behaviour_restart();
						}
					}
					break;
		case ACTION_WAIT:		//IDLE_LONG
						wait(1500);
						break;
		case ACTION_ENGAGE_FAR:		//WALK
						anim_set(1);
						break;
		case ACTION_SUMMON:
						// Summons only with fewer than 2 creatures out; otherwise it skips to the
						// next entry.
						if (summoned_count < 2) {
							MainCanvas.snd_play(R.raw.seid, false);
							anim_set((type == TYPE_GOBLIN_CHIEF) ? ANIM_INDEX_SUMMON_CREATURE_GOBLIN : (type == TYPE_GIANTS_DARK) ? ANIM_INDEX_SUMMON_CREATURE_GIANT : (type == TYPE_THRALL_DARK) ? ANIM_INDEX_SUMMON_CREATURE_THRALL : (type == TYPE_BOSS_SURTR) ? ANIM_INDEX_SUMMON_CREATURE_GIANT : (type == TYPE_BOSS_GARM) ? 7 : ANIM_INDEX_SUMMON_CREATURE_UNDEAD);
							action_time = sprite.anim_duration[anim_index];
						} else {
							action = last_action;
							if (MainCanvas.DEBUG_javo) {
								System.out.println((new StringBuilder("There are too many entities ACTIVE: ")).append(enemies_active).append(" I WILL NOT SUMMON!").toString());
							}
							behaviour_next();
						}
						break;
		case ACTION_SPIT_FIRE:		//Surtur_defense
						anim_set((type == TYPE_BOSS_SNAKE) ? 6 : 5);
						if ((MainCanvas.LOWEND == false) && (type == TYPE_BOSS_VOLSPA)) {
							boss_arm_left.action = ACTION_COMMAND_ALIGN;
							boss_arm_right.action = ACTION_COMMAND_ALIGN;
						}
						break;
		case ACTION_SPIN_ATTACK:		//Surtur_attack_disc
						anim_set(6);
						action_time = 4000;
						// The spin heads toward the player's position for 4 s, with the boss
						// whirlwind effect attached.
						destx = player.posx - posx;
						desty = player.posy - posy;
						effect_drop(EFFECT_SURTUR_WHIRLWIND, posx, posy, direction);
						break;
		// Sets both arms aiming from ARM_HEIGHT for 4 s.
		case ACTION_AIM:		//Surtur_attack_arms
						if (MainCanvas.LOWEND == false) {
							boss_arm_left.action = ACTION_AIM;
							boss_arm_right.action = ACTION_AIM;
							boss_arm_left.desty = ARM_HEIGHT;
							boss_arm_right.desty = ARM_HEIGHT;
							action_time = 4000;
						}
						break;
		case ACTION_BEGIN:		//Surtur_attack_falling
						if (MainCanvas.LOWEND == false) {
							anim_set(0);
							desty = Game.PLAYABLE_AREA;
							action_time = sprite.anim_duration[anim_index];
							boss_arm_right.boss_arm_init();
							boss_arm_left.boss_arm_init();
						}
						break;
		case ACTION_JUMP_AWAY:		// jump off the screen edge away from the player
						anim_set(8);
						MainCanvas.cuadratic_set(2000, MainCanvas.view_height_half << 10);
						action_time = 1000;
						// The target is just beyond the screen edge on the side away from the
						// player, stored as an offset from the start in vx.
						destx = (((((posx - player.posx) < 0) ? (game.camera_posx + MainCanvas.game_width + Game.TILE_SIZE) : (game.camera_posx - (Game.TILE_SIZE >> 1))) << 10) - posx);
						vx = posx;
						if (type == TYPE_BOSS_GARM) {
							direction ^= 1;
						}
						break;
		default:
						// For Volspa an attack starts a slam from the arm on the player's half
						// while the other arm aligns.
						if ((MainCanvas.LOWEND == false) && (type == TYPE_BOSS_VOLSPA)) {
							if ((action == ACTION_ATTACK) && (action_time <= 0)) {
								anim_set(ANIM_INDEX_ATTACK);
								action_time = 1000;
								// The arm on the player's half of the screen attacks and the other
								// one goes to ACTION_COMMAND_ALIGN.
								if ((((player.posx >> 10) - game.camera_posx) - MainCanvas.game_width_half) < 0) {
									boss_arm_left.boss_arm_attack();
									boss_arm_right.action = ACTION_COMMAND_ALIGN;
								} else {
									boss_arm_right.boss_arm_attack();
									boss_arm_left.action = ACTION_COMMAND_ALIGN;
								}
								break;
							} else if (action == ACTION_RAISE) {
								anim_set(1);
							}
							hitted = false;
							break;
						} else if (withing_range(player, RANGE_CLOSE) == false) {
							action = ACTION_COMBO_SECOND;
							anim_set(((type >= TYPE_UNDEAD_BLUE) && (type <= TYPE_UNDEAD_KING)) ? 10 : ANIM_INDEX_COMBO_1);
						} else {
							action = ACTION_COMBO_FIRST;
							anim_set(ANIM_INDEX_COMBO_1);
						}
						direction = (player.posx < posx) ? 1 : 0;
						hitted = false;
						break;
		}
	}

	/**
	 * Builds an entity of the given type. initialize must have run, because units take their
	 * script and health from the tables and start walking in with ACTION_ENGAGE_FAR. Building the
	 * player resets the static combo and power state.
	 */
	public Entity(int ent_type, AnimatedSprite ent_sprite) {
		type = ent_type;
		sprite = ent_sprite;
		anim_frame = 0;
		alive = true;
		enabled = false;
		active = false;

		switch (type) {
		case TYPE_PLAYER:
						health = HEALTH_PLAYER_MAX;
						enabled = true;
						player_action_next = -1;
						player_seid_timer = 0;
						combo_chain = 0;
						combo_chain_time = 0;
						if (MainCanvas.LOWEND == false) {
							// The LOWEND player has no script, so its intro walk is skipped.
							action_list = BEHAVIOUR_DEFAULT_TYPE[type];
						}
						break;
		case TYPE_BARREL: // decoration
						enabled = true;
						break;
		default: 
						action_index = -1;
						if (isUnit()) {
							action_list = BEHAVIOUR_DEFAULT_TYPE[type];
							health = TABLE_DATA[0][type - 1];
							behaviour_animation_set(ACTION_ENGAGE_FAR); // walk
						}
						break;
		}
		player_combo_bits = 0;
	}

	/**
	 * Reads one map entity and returns whether it belongs in the entity list. The stream holds the
	 * tag bytes, a 16-bit X and an 8-bit Y, where 56 units make one tile.
	 */
	public final boolean load(DataInputStream istream) throws IOException {
		boolean add_to_entities_array = false;
		if (type == TYPE_PLAYER) {
			player = this;
			add_to_entities_array = true;
		}
		byte[] tags = null;
		if (MainCanvas.LOWEND) {
			// LOWEND packs the tags in one byte: difficulty + 1 in the top two bits and sector + 1
			// in the low six. A byte of 69 gives difficulty 0 and sector 4.
			tags = new byte[(type < TYPE_BARREL) && (type != TYPE_PLAYER) ? 3 : 1];
			int val = istream.readUnsignedByte();
			if ((type < TYPE_BARREL) && (type != TYPE_PLAYER)) {
				tags[TAG_DIFICULTY] = (byte) ((val >> 6) - 1); 
				tags[TAG_SECTOR] = (byte) ((val & 0x3F) - 1); 
				tags[2] = 0;
			} else if (type >= TYPE_BARREL) {
				tags[TAG_DIFICULTY] = (byte) (val - 1);
			} else {
				tags[TAG_DIFICULTY] = (byte) ((val >> 6) - 1);
			}
		} else {
			// The full build stores a count and then the tags, each reduced by 1 except for items.
			tags = new byte[istream.readUnsignedByte()];
			for (int j = 0; j < tags.length; j++) {
				tags[j] = (byte) (istream.readByte() + ((type == TYPE_ITEM) ? 0 : -1));
			}
		}
		// With a 16 pixel tile, 112 means two tiles, 32 pixels; Y has 56 subtracted first, so
		// values below 56 place the entity above the top edge.
		posx = (istream.readUnsignedShort() * Game.TILE_SIZE / 56) << 10;
		posy = ((istream.readUnsignedByte() - 56) * Game.TILE_SIZE / 56) << 10;
		// A barrel's tags are its drops, and its box uses the barrel size.
		if (type == TYPE_BARREL) {
			add_to_entities_array = true;
			inventory = tags;
			area = DECORATION_BARREL_WIDTH;
			doser = DECORATION_BARREL_HEIGHT;
		} else if (type == TYPE_PLAYER) {
			add_to_entities_array = true;
		} else if (tags.length >= 3) {
			if (tags.length - 3 > 0) {
				inventory = new byte[tags.length - 3];
				System.arraycopy(tags, 3, inventory, 0, tags.length - 3);
			}
			// The unit is only added when its difficulty is at most the chosen one in
			// RECORDSET_DIFICULTY.
			if (tags[TAG_DIFICULTY] <= MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY]) {
				add_to_entities_array = true;
			}
			area = tags[TAG_SECTOR];
			doser = tags[2];
		} else if (MainCanvas.LOWEND == false && tags.length == 2) {
			add_to_entities_array = true;
			if (game.mode == MainCanvas.GAME_MODE_SURVIVAL) {
				area = tags[TAG_SECTOR];
				doser = tags[TAG_DIFICULTY];
			} else {
				inventory = new byte[2];
				doser = area = 47854215;
				System.arraycopy(tags, 0, inventory, 0, 2);
			}
		} else if (type >= TYPE_BOSS) {
			add_to_entities_array = true;
			if ((game.unit_to_load & (64 << 12)) != 0) {
				type = TYPE_BOSS_SURTR;
				summoned_count += 4;
				game.unit_to_load |= (64 << 12);
				if (MainCanvas.LOWEND) {
					game.unit_to_load |= (1 << 1);
				}
			} else if ((game.unit_to_load & (128 << 12)) != 0) {
				type = TYPE_BOSS_SNAKE;
				game.unit_to_load |= (128 << 12);
			} else if (MainCanvas.LOWEND == false) {
				if ((game.unit_to_load & (256 << 12)) != 0) {
					type = TYPE_BOSS_GARM;
					summoned_count += 4;
					game.unit_to_load |= (256 << 12);
				} else if ((game.unit_to_load & (512 << 12)) != 0) {
					type = TYPE_BOSS_VOLSPA;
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
		// Units placed above the top edge are pinned just above it at -1024 with ACTION_IDLE.
		if ((posy < 0) && isUnit()) {
			action = ACTION_IDLE;
			anim_set(0);
			posy = -1024;
		}
		if (add_to_entities_array) {
			if (isUnit()) {
				// Summoners on the full build also request a summon pool and mark the type they
				// call in game.unit_to_load.
				if ((MainCanvas.LOWEND == false) && ((type == TYPE_GOBLIN_CHIEF) || (type == TYPE_THRALL_DARK || type == TYPE_GIANTS_DARK || type == TYPE_UNDEAD_KING))) {
					summoned_count += 4;
					game.unit_to_load |= (1 << (type - 3));
				}
				// The sector number is replaced by the index of the matching entry in
				// game.area_value, so area_stack_units can compare it with the area index.
				for (int j = 0; j < game.area_value.length; j++) {
					if ((game.area_value[j][0] == 0) && (area == game.area_value[j][1])) {
						area = j;
						break;
					}
				}
			}
			if (MainCanvas.LOWEND) {
				if (type < TYPE_BARREL) {
					game.unit_to_load |= (1 << type);
				}
			} else if (type < TYPE_BARREL) {
				game.unit_to_load |= (1 << type);
			}
		}
		return add_to_entities_array;
	}

	/**
	 * Restarts from the first frame; pass -1 to draw a static frame chosen by anim_frame.
	 */
	public final void anim_set(int anim_number) {
		anim_frame = 0;
		anim_time = 0;
		anim_index = (byte) anim_number;
	}

	/**
	 * Looping animations never end. A one-shot ends on its last frame once a whole frame time has
	 * passed, and anim_process clamps it there, so the result stays true until another anim_set.
	 */
	private final boolean anim_ended() {
		return !sprite.looped[anim_index] && ((anim_time >= sprite.tpf[anim_index]) && (anim_frame == (sprite.frame_count[anim_index] - 1)));
	}

	/**
	 * Advances at most one frame per call and carries the leftover time: with 100 ms per frame and
	 * a 250 ms step, one frame passes and 150 ms carry over. One-shots stop on their last frame.
	 */
	public final void anim_process(int dt) {
		try {
			anim_time += dt;
			if ((anim_index >= 0) && (!sprite.static_frames[anim_index])) {
				if (anim_time >= sprite.tpf[anim_index]) {
					anim_time -= sprite.tpf[anim_index];
					if (++anim_frame >= sprite.frame_count[anim_index]) {
						if (sprite.looped[anim_index]) {
							anim_frame = 0;
						} else {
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

	/**
	 * Draws the entity's shadow.
	 * @param g the GraphicsGL reference.
	 * @param x X screen offset.
	 * @param y Y screen offset.
	 */
	public final void paint_shadow(GraphicsGL g, int x, int y)
	{
		// The shadow colour depends on the tileset, with a third colour on LOWEND.
		x += (posx >> 10);
		y += (posy >> 10);
		
		if (!MainCanvas.LOWEND) {
			
			g.setColor((game.map_tileset == 1) ? 0x3245 : 0x4536);

		} else {
			
			g.setColor(game.map_tileset == 0 ? 0x3245 : (game.map_tileset == 1) ? 0x4c210d : 0x4c172a);
			
		}
		
		if ((type == TYPE_BARREL)) {
			
			
			// Low resolution shrinks the barrel shadow by a sixth of a tile on each side.
			if(!MainCanvas.LOWRES)
				g.fillArc(x - (Game.TILE_SIZE >> 1), y - (Game.TILE_SIZE >> 3), Game.TILE_SIZE, Game.TILE_SIZE >> 2, 0, 360);
			else
				g.fillArc(x - ((Game.TILE_SIZE >> 1) - (Game.TILE_SIZE / 6)), y - (Game.TILE_SIZE >> 3), 2 * ((Game.TILE_SIZE >> 1) - (Game.TILE_SIZE / 6)), Game.TILE_SIZE >> 2, 0, 360);
			
		} else if ((type == TYPE_ITEM)){
			
		} else if (type <= (MainCanvas.LOWEND ? 18 : 16) && action != ACTION_DYING && action != ACTION_DISAPEARING && action != ACTION_JUMP) {		
			
			g.fillArc(x - (Game.TILE_SIZE >> 1), y - (Game.TILE_SIZE >> 3), Game.TILE_SIZE, Game.TILE_SIZE >> 2, 0, 360);

		} else if ((type == TYPE_EFFECT && action == EFFECT_SPEAR)) {
			
			if (MainCanvas.LOWEND) {
				
				g.fillRect(x - (Game.TILE_SIZE >> 3), y - 4, Game.TILE_SIZE >> 2, 4);
			} else {
				g.fillRect(x - (Game.TILE_SIZE >> 1), y - (Game.TILE_SIZE >> 3), Game.TILE_SIZE, 4);
			}
			
		} else if (!MainCanvas.LOWEND && type < TYPE_BOSS) {
			
		} else if ((type == TYPE_BOSS_SNAKE && action == ACTION_RAMMING)) {
			
			// The ramming snake's shadow is doser >> 9 pixels wide and, on the full build, shifted
			// half its width behind the head.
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
			
			// The full build also shades Surtur, the snake and Garm, and the arm except while it
			// begins.
			if( type <= TYPE_BOSS_GARM || type == TYPE_BOSS_ARM && action != ACTION_BEGIN){
				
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
		// Draws at the fixed-point position shifted to pixels plus the camera offset, clipped to
		// the view. Volspa begins offset by desty, arms are lifted by desty, and the snake is
		// drawn mirrored by flipping direction and restoring it after.
		try {
			int x = (posx >> 10) + off_x;
			int y = (posy >> 10) + off_y;
			
			g.setClip(0, 0, MainCanvas.game_width, MainCanvas.view_height);
			
			if (!MainCanvas.LOWEND) {
				if (type == TYPE_BOSS_VOLSPA && action == ACTION_BEGIN) {
					y += desty;
					x += destx;
				} else if (type == TYPE_BOSS_ARM) {
					if (action == ACTION_JUMP) {
						x += destx;
					}
					y -= desty;
				} else if (type == TYPE_BOSS_SNAKE) {
					/** Drawn mirrored, restored after drawing. */
					direction ^= 1;
				} else if (type != TYPE_EFFECT && (action == ACTION_JUMP_AWAY || action == ACTION_JUMP || action == ACTION_FALL)) {
					// Jumping and falling actors are lifted by desty; those more than a tile above
					// the screen are skipped.
					y -= desty >> 10;
					if (y < -Game.TILE_SIZE) {
						return;
					}
				}
			} else if (type == TYPE_BOSS_SNAKE) {
				direction ^= 1;
			} else if (type != TYPE_EFFECT && (action == ACTION_JUMP_AWAY || action == ACTION_JUMP || action == ACTION_FALL)) {
				y -= desty >> 10;
				if (y < -Game.TILE_SIZE) {
					return;
				}
			} else if (type == TYPE_EFFECT) {
				// LOWEND draws the fireball as a yellow circle and the spear as frame 13 half a
				// tile up.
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
			
			// Items and decorations with no animation draw the single frame in anim_frame.
			if (anim_index < 0) {
				sprite.draw_frame(g, x, y, anim_frame);
			} else {
				final short[] ox = sprite.ox[anim_index][anim_frame];
				final short[] oy = sprite.oy[anim_index][anim_frame];
				final byte[] tile_id = sprite.tile_id[anim_index][anim_frame];
				
				/** Special attack beam. */
				if (player != null && player.action == ACTION_SPECIAL && (type != TYPE_BOSS_VOLSPA || MainCanvas.LOWEND)) {
					// During a power every actor is lit by a beam whose width shrinks with the
					// timer: at 1000 ms left it is half of SPECIAL_WIDTH. Tier 6 draws gold on the
					// player and blue on others; tiers 3 to 5 light only enemies.
					if (player_seid == 6) {
						final int w = SPECIAL_WIDTH * player_seid_timer / 2000;
						if (type == TYPE_PLAYER) {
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
					} else if (player_seid > 2 && type != TYPE_PLAYER && !MainCanvas.LOWEND) {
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
						// Interpolated parts move toward the next frame by anim_time / tpf of the
						// way; a one-shot's last frame uses itself as the next frame, so it holds
						// still.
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
			
			if (type == TYPE_BOSS_SNAKE) {
				direction ^= 1;
			}
			
			if (MainCanvas.DEBUG_COLLISIONS) {
				g.setClip(0, 0, MainCanvas.game_width, MainCanvas.view_height);
				g.setColor(0xffff00);
				// Collision boxes are drawn with the same sizes collision_check uses.
				if (type == TYPE_BOSS_ARM) {
					y += desty;
				}
				if (type != TYPE_DECORATION && type != TYPE_BARREL) {
					if (type == TYPE_BOSS_SNAKE) {
						if (action == ACTION_RAMMING) {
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
					} else if (type <= TYPE_BOSS_GARM) {
						if (action != ACTION_ATTACK && (action < ACTION_COMBO_FIRST || action > ACTION_COMBO_THIRD) && action != ACTION_SPIN_ATTACK && action != ACTION_RAMMING) {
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

	/**
	 * Boxes are centred on X and rise from their Y: the box covers box_x ± area/2 and box_y -
	 * doser up to box_y. On overlap, if the X ranges already overlapped before this frame's vx,
	 * the Y move caused it (2), otherwise X did (1).
	 */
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
		// While the camera repositions outside a script, the player is stopped and made idle.
		if (type == TYPE_PLAYER && animation_on == false && game.state_repositing_camara  && action != ACTION_IDLE)
		{
			vy = 0;
			vx = 0;

			idle_set();
			return 0;
		}
		// Arms, Volspa and idle or grabbed entities never collide.
		if (type == TYPE_BOSS_ARM || type == TYPE_BOSS_VOLSPA || (action == ACTION_IDLE || action == ACTION_GRABBED)) {

			return 0;
		}
		/************* Collisions with static décors */
		int collision_result = 0;
		
		if (!MainCanvas.LOWEND) {
			if (decorations.length > 0) {
				// Only the decorations in the window near the camera are tested, so
				// index_current_decorations_barrels must run as the camera moves.
				for (int i = decoration_first_index; i <= decoration_last_index; ++i)
				{
					if (!decorations[i].active)
						continue;
					
					collision_result = is_colliding_with_box(CHARACTER_WIDTH, CHARACTER_HEIGHT, decorations[i].posx, decorations[i].posy,
							decorations[i].area, decorations[i].doser);
					if (collision_result != 0){
						/** Collision with a decoration, roll back. */
						if (action == ACTION_RAMMING && isUnit())
						{
							behaviour_next();
						}

						// The X step is undone on every decoration hit; the Y step only when Y
						// caused it.
						posx -= vx;

						// A collision on X keeps the vertical move, as with barrels below.
						if (collision_result == 2) {
							posy -= vy;
						}

						// A player ramming into a decoration stops, and a player ram hit is
						// knocked back.
						if (type == TYPE_PLAYER) {
							switch (action) {
								case ACTION_RAMMING: {
									idle_set();
								} return collision_result;
								case ACTION_RAMMHIT: {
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
			// Barrels only block the player, undoing the step on the axis that caused the overlap.
			if (type == TYPE_PLAYER && barrels_indexes.length >= 1)
			{
				for (int i = barrel_first_index; i <= barrel_last_index; ++i) {
					Entity barrel = entities[barrels_indexes[i]];
					if (barrel.alive && barrel.enabled) {
						if (barrel.action != ACTION_DYING) {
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
		if (type == TYPE_PLAYER)
		{
			// The player alone is kept between the sector limits, rounded to the nearest pixel.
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
			// The player hitting a limit ends a running script.
			if (!MainCanvas.LOWEND && animation_on && collision_result != 0) {
				if(MainCanvas.DEBUG_javo)  System.out.println("PLAYER COLLIDED...turning ANIMATION OFF");

				animation_end();

			}
		}
		return collision_result;
	}

	/**
	 * Finds the first decoration at or right of one tile left of the camera and the first at or
	 * past the right edge, then widens the window one step left; barrels get the same window. Both
	 * lists must be ordered by posx, and barrels_indexes must exist whenever decorations does.
	 */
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
		if (type == TYPE_PLAYER && doser > 0) {
			return;
		}
		if (type != TYPE_BOSS_ARM) {
			if (type != TYPE_PLAYER) {
				damage *= (player_weapon + 1);
				if (!MainCanvas.LOWEND && player_rage_mode) {
					damage <<= 1;
				}
			}
			
			health -= damage;
			
			// The victim turns to face the attacker, except during a power and for spears.
			if (Entity.player.action != ACTION_SPECIAL && !(from.type == TYPE_EFFECT && from.action == EFFECT_SPEAR)) {

				direction = ((from.posx - posx) < 0 ? 1 : 0);
			}
		}

		if (type == TYPE_BARREL) {
			
			/** Barrels. */
			behaviour_animation_set(ACTION_DYING);
			
			if (inventory != null) {
				for (int i = inventory.length; --i >= 0;) {
					// Barrel drops appear 100 units above the barrel.
					item_drop(inventory[i], posx, posy - 100);
				}
			}

			
			MainCanvas.snd_play(MainCanvas.LOWEND ? R.raw.pickup : R.raw.barrell, false);
			
		} else {

			/** HITTED */

			if (type == TYPE_PLAYER) {
				
				if(!MainCanvas.LOWEND){
					if ((from.type >= TYPE_GOBLIN_NORMAL && from.type <= TYPE_GOBLIN_CHIEF)) {
						/** Goblins. */

						effect_drop(EFFECT_GOBLIN_IMPACT, posx, posy, from.direction);

					} else if ((from.type >= TYPE_GIANTS_NORMAL && from.type <= TYPE_GIANTS_DARK)) {
						/** Giants. */
						effect_drop(EFFECT_GIANT_IMPACT, posx, posy, from.direction);

					} else if ((from.type >= TYPE_THRALL_NORMAL && from.type <= TYPE_THRALL_DARK)) {
						/** Thralls. */
						effect_drop(EFFECT_THRALL_IMPACT, posx, posy, from.direction);

					}

					if (animation_on) {

						animation_end();
					}
				} else {
					if ((from.type >= LOW_TYPE_GOBLIN_NORMAL && from.type <= LOW_TYPE_GOBLIN_B)) {
						/** Goblins. */

						effect_drop(EFFECT_GOBLIN_IMPACT, posx, posy, from.direction);

					} else if ((from.type >= LOW_TYPE_GIANTS_NORMAL && from.type <= LOW_TYPE_GIANTS_B)) {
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

				// A player hit while held by a giant breaks the hold: the giant resumes its
				// script.
				if (anim_index == ANIM_INDEX_GRABBED) {
					if (player_target != null) {
						player_target.behaviour_restart();
						player_target = null;
					}

					return;
				}

				// A hit on the player plays a reaction; the second in a row is HITTED_2, which on
				// the full build knocks the player down. Rage mode skips both.
				if (health > 0 && (MainCanvas.LOWEND || !player_rage_mode)) {

					if (action != ACTION_KNOCKED)
					{
						set_hitted();
					}

					if (!MainCanvas.LOWEND && anim_index == ANIM_INDEX_HITTED_2) {
						knock_back();
						return;
					}
				}
			} else {

				if (player.action != ACTION_SPECIAL) {

					/** Monster hitted */
					if (type >= TYPE_UNDEAD_NORMAL && type <= TYPE_UNDEAD_KING && action == ACTION_DEFEND) {

						/** Enemy is blocking with its shield. */
						effect_drop(EFFECT_IMPACT_SHIELD, posx, posy, direction);

						// An undead shield blocks the first two combo steps, ram hits and head
						// smashes, but not the third step, leg sweeper or whirlwind: the damage is
						// undone, a ram hit knocks the player back, and a head smash stuns the
						// blocker.
						if (player.action != ACTION_SPECIAL_LEG_SWEEPER && (player.action < ACTION_COMBO_THIRD || player.action == ACTION_SPECIAL_HEAD_SMASH)) {
							/** Blocked: the damage is undone. */

							health += damage;

							if (player.action == ACTION_RAMMHIT) {
								player.knock_back();
								return;
							}
							if (player.action == ACTION_SPECIAL_HEAD_SMASH) {
								behaviour_animation_set(ACTION_STUNNED);
							}

							return;
						}
					}

					/** Every monster hit and / or boss damage animation trigger. */

					if ((type != TYPE_BOSS_VOLSPA)) {
						effect_drop(
								player.action == ACTION_COMBO_FIRST ? EFFECT_HERO_IMPACT_1 : (
								player.action == ACTION_COMBO_SECOND ? EFFECT_HERO_IMPACT_2 : EFFECT_HERO_IMPACT_3), posx, posy,
										player.direction);
					}

					// An arm passes twice the damage to the boss.
					if (!MainCanvas.LOWEND && type == TYPE_BOSS_ARM) {

						boss.get_damage(damage * 2, from);
						return;
					}
				} else if (!MainCanvas.LOWEND && type == TYPE_BOSS_ARM) {

					// During a power only the right arm passes its damage on to the boss.
					if (direction == 1) {
						boss.get_damage(damage * 2, from);
					}
					return;
				}

				// Giants drop their hitted flag when struck, unless held.
				if (action != ACTION_GRABBED && type >= TYPE_GIANTS_NORMAL && type <= TYPE_GIANTS_DARK) {

					hitted = false;
				}
				
				// The HUD shows the last enemy hit and its health for one second.
				game.damaged_entitity_type = type;
				game.damaged_entitity_health = (health < 0 ? 0 : health);
				
				game.damaged_enemy_time = game.currentTimeMillis + 1000;
				
				// Every third hit in a chain adds 100 points: the chain going from 5 to 6 shows
				// the bonus.
				combo_chain++;
				combo_chain_time = COMBO_HIT_TIME;
				
				combo_show = (combo_chain % 3 == 0) ? true : false;
				
				if (combo_show) {
					
					MainCanvas.game_score += 100;
					
					if (MainCanvas.DEBUG_TESTING) System.out.println("Chain combo over " + toString() + ". Added score: " + (100));
					
				}
				
				update_gui_strings();
				
				if (type >= TYPE_BOSS) {
					/** Boss logic */
					if (MainCanvas.DEBUG_javo)  {
						System.out.println(toString() + " BOSS RECEIVING DAMAGE!!!: " + damage
								+ " by player when he was " + player.action);
					}

					// During a power Garm mid-jump, the ramming snake and Volspa outside waiting
					// or idle take the damage but show no reaction.
					if (player.action == ACTION_SPECIAL &&
							((type == TYPE_BOSS_GARM && (action == ACTION_JUMP || action == ACTION_FALL || action == ACTION_JUMP_AWAY) && !MainCanvas.LOWEND) || (type == TYPE_BOSS_SNAKE && action == ACTION_RAMMING) || (type == TYPE_BOSS_VOLSPA && action != ACTION_WAIT && action != ACTION_IDLE && !MainCanvas.LOWEND)) &&
							health >0) {

						return;
					}

				}

				set_hitted();
			}

			if(MainCanvas.DEBUG_TESTING) System.out.println(toString() + " the unit has " + health + " energy left");
			// Units and barrels die at once; bosses run their on-death script entry.
			if (health <= 0) {

				if (type <= TYPE_BARREL) {
					behaviour_animation_set(ACTION_DYING);
				} else {
					behaviour_on_event(ACTION_COMMAND_ON_DEAD_JUMP_TO);
				}

			}

		}

	}

	/**
	 * Starts scripted animation id: the player, actor 0, follows animation_behaviours[id][0]
	 * through scripted_handling until the script or animation_end stops it.
	 */
	public static final void animation_start(int id) {
		animation_current = id;
		animation_on = true;
		animation_actors[0] = player;
		player.idle_set();
		player.action_list = animation_behaviours[id][0];
		player.action_index = -1;
	}

	/**
	 * Gives e the current animation's script for the slot; the player walks to actor 1 when its
	 * script asks to get close.
	 */
	public static final void setAnimationActor(int slot, Entity e) {
		animation_actors[slot] = e;
		e.action_list = animation_behaviours[animation_current][slot];
		e.action_index = -1;
		// The actor starts its script at once; actor 1 also becomes the player's target for a
		// scripted approach.
		e.behaviour_next();
		if (slot == 1) {
			player_target = e;
		}
	}

	/**
	 * Ends the scripted animation and gives the player back to the keypad; a scripted walk stops.
	 */
	public static final void animation_end() {
		animation_on = false;
		animation_current = -1;
		MainCanvas.clear_references_safely(animation_actors);
		// A scripted walk stops at once when the script ends.
		if (player.action == ACTION_GOTO) {
			player.idle_set();
		}
	}

	/**
	 * Drives the player from its action list while an animation runs: each time the player is idle
	 * the next entry starts. GO_TO commands take two values, a pixel offset from the player
	 * (2048) or a screen position (2049); the rest run as in behaviour_next.
	 */
	private final void scripted_handling() {
		if (action != ACTION_IDLE || action_list == null || action_index + 1 >= action_list.length) {
			return;
		}
		int command = action_list[action_index + 1];
		// With the index at -1 and entries {2048, 8, 0}, the index moves to 2 and the target
		// becomes 8 pixels right of the player at its own height; for 2049 the values are screen
		// coordinates offset by the camera.
		if (command == 2048 || command == 2049) {
			action_index += 3;
			destx = action_list[action_index - 1] + ((command == 2048) ? posx >> 10 : game.camera_posx);
			desty = action_list[action_index] + ((command == 2048) ? posy >> 10 : 0);
			action = ACTION_GOTO;
		} else {
			behaviour_next();
		}
	}

	/**
	 * The units of area enter play: they are listed in area_units and enabled, and the first
	 * MAX_ACTIVE_UNITS of them engage the player while the rest walk in behind.
	 */
	public static final void area_stack_units(int area) {
		MainCanvas.clear_references_safely(area_units);
		int count = 0;
		// Enables every waiting unit of the area up to the list size; only while fewer than
		// MAX_ACTIVE_UNITS are engaged does a unit restart its script, the rest keep walking in as
		// set by the constructor.
		for (int i = 0; i < entities.length && count < ACTIVE_UNITS_LIST_MAX; i++) {
			Entity e = entities[i];
			if (e.alive && !e.enabled && e.type != TYPE_PLAYER && e.isUnit() && e.area == area) {
				area_units[count++] = e;
				e.enabled = true;
				if (enemies_active < MAX_ACTIVE_UNITS) {
					e.behaviour_restart();
				}
			}
		}
	}

	/**
	 * A unit of the area is dying: it leaves area_units and frees its place among the engaged
	 * units for the next one still waiting.
	 */
	private final void area_stack_refresh() {
		// Removes the dying unit and frees its engaged place, then restarts waiting units while
		// places are free.
		for (int i = 0; i < area_units.length; i++) {
			if (area_units[i] == this) {
				area_units[i] = null;
				if (active) {
					active = false;
					enemies_active--;
				}
			}
		}
		for (int i = 0; i < area_units.length; i++) {
			Entity e = area_units[i];
			if (e != null && e.alive && e.enabled && !e.active && enemies_active < MAX_ACTIVE_UNITS) {
				e.behaviour_restart();
			}
		}
	}

	/**
	 * Shows the tutorial text as a dialog.
	 */
	public static final void tutorial_start(int text_id) {
		// Shows a tutorial text through the same dialog path that scripts use.
		game.display_dialog(text_id);
	}
}
