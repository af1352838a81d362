/*
 * Runs the game's screen: it holds the global configuration flags and constants, loads fonts,
 * text, saved settings, high scores, images and sounds, and drives a loop that routes touch input,
 * advances the game and requests repaints. The constructor loads the touch-control sprites and
 * calls initialize, which reads the image table, the scores, the settings record and the language
 * file, and then enters the logo state. run and paint take turns through the paint_it flag: run
 * does one logic step and asks for a repaint, and paint draws the current state and clears the
 * flag. set_state moves between the logo, menu, level selection, transition, in-game and text
 * screens, while the static recordset array carries settings and progress between them and the
 * record store. The fixed-point math, text wrapping and key mapping that the game uses live here
 * too.
 */
package com.talritia.vikings.google;

import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class MainCanvas {

	// FORCE MENUS
	public static boolean VIBRATION_UNSUPPORTED = false;
	public static boolean NO_VIBRA_LOGO = false;
	public static boolean COMMAND_BAR = false;
	public static boolean NO_SERIAL_CALL = false;
	public static boolean PAUSE_BLACK_SCREEN = false;
	public static boolean FORCE_PLEASE_WAIT = false;
	public static boolean FORCE_DOUBLE_BUFFER = false;
	public static boolean TELSTRA_EDITION = false;
	public static boolean FORCE_160 = false;
	public static boolean NOJADVERSION = false;

	// EVENT BUG
	public static boolean NO_FLICKER = true;
	public static boolean NO_SCROLL = false;
	public static boolean SLOW_PHONE = false;
	public static boolean SLOW_REFRESH = false;
	public static boolean SLOW_SCROLL = false;
	public static boolean FAST_SCROLL = false;
	public static boolean EVENT_BUG = false;
	public static boolean NO_LIGHT = false;

	public static boolean NO_GF_SOUND = false;
	public static boolean NO_LOSE_SOUND = false;
	public static boolean ALWAYS_PROMPT_SOUND = false;
	public static boolean WRONG_RES = false;
	public static boolean LOWMEM = false;
	public static boolean NO_BRIEFING_IMG = false;
	public static boolean RELOAD_RESUME = false;
	public static boolean HARD_STOP = false;
	public static boolean DEFAULT_FONT = false;
	public static boolean PNG_PACK = false;

	// SPECIFIC MOBILES
	public static boolean NOKIA = false;
	public static boolean NOKIA_PRO = false;
	public static boolean ERICSSON = false;
	public static boolean MOTOROLA = false;
	public static boolean IDEN = false;
	public static boolean SHARP = false;
	public static boolean SIEMENS = false;
	public static boolean BENQ = false;
	public static boolean SAMSUNG = false;
	public static boolean SAGEM = false;
	public static boolean ALCATEL = false;
	public static boolean PANASONIC = false;
	public static boolean HTC = false;
	public static boolean LG = false;
	public static boolean LG_ISO = false;
	public static boolean NEC = false;

	// CAPABILITIES
	public static boolean WIDESCREEN = false;
	public static boolean JSRMIDI = false;
	public static boolean MMFSOUND = false;
	public static boolean RINGTONE = false;
	public static boolean VODAFONE = false;
	public static boolean MIDP1 = false;
	public static boolean MIDP1FS = false;
	public static boolean MIDP2 = false;
	public static boolean LOWEND = false;
	public static boolean NOSOUND = false;
	public static boolean LOWER_VOL = false;
	public static boolean SINGLE_FONT = false;
	public static boolean NO_PARALLAX = false;

	// SPECIFIC PROBLEMS
	public static boolean ERICSSON_Z600 = false;
	public static boolean Z600_OPTIMIZE = false;

	public static boolean A630 = false;
	public static boolean N95 = false;
	public static boolean N3650 = false;
	public static boolean M600 = false;

	// PLATFORM DEPENDENT
	public static boolean HIGHRES = true;

	public static boolean MIDRES = false;

	public static boolean LOWRES = false;

	public static boolean RESVERYLOW = false;

	public static boolean WRONGRES = false;

	public static int LOAD_BACK_COLOR = 0;

	/**
	 * Evaluated once when the class loads, from NOKIA_PRO's initial value. With that flag false
	 * the logo stays for 4000 ms, and changing NOKIA_PRO later does not change this delay.
	 * paint_others compares the time since the logo was loaded against it.
	 */
	public static int DELAY_DEFAULT = NOKIA_PRO ? 6000 : 4000;

	public static String PNG_LOGO = "LOGO";

	public static boolean SOUND_SINGLE = false;

	public static boolean NO_FAST_SOUNDS = false, LESS_SOUNDS = false;

	public static boolean NO_INGAME_SOUNDS = false;

	public static String STR_ERROR = "";

	public static final String IMGZ_BIN = "/IMGZ";

	public static final String MAPZ_BIN = "/MAPZ";

	public static final String IVANZ_BIN = "/data";

	// DEBUG
	public static final boolean LEVEL_EDITOR = false;

	public static boolean DEBUG_systems = false;
	public static boolean DEBUG_menu = false;
	public static boolean DEBUG_COLLISIONS = false;
	public static boolean DEBUG_javo = false;
	public static boolean DEBUG_STRING = false;
	public static boolean DEBUG_FRAMEWORK = false;
	public static boolean DEBUG_MEMORY_CONSTRAINS = false;
	public static boolean DEBUG_TESTING = false;
	public static boolean DEBUG_ANIMATIONS = false;
	public static boolean DEBUG_SOUNDS = false;
	public static boolean DEBUG_ON_SCREEN = false;
	public static boolean TWEAKING_ENABLED = true;
	public static boolean TRACE_EXCP = true;

	/**
	 * Ring buffer of eight on-screen debug lines. It is allocated only when DEBUG_ON_SCREEN is set
	 * at class load and is null otherwise, so debug_println and debug_clearScr both test the flag
	 * before touching it.
	 */
	public static String debug_string_list[] = DEBUG_ON_SCREEN ? new String[8]
			: null;

	/**
	 * Count of lines logged so far. debug_println masks it with 7 to pick a slot and puts the
	 * count in front of each line.
	 */
	public static int debug_string_list_cant = 0;

	// CONSTANTS
	public static final int ABORT_SCROLL = Integer.MAX_VALUE;

	/**
	 * Align values are bit masks combined with |: bit 1 centers, bit 2 right-aligns, bit 8
	 * bottom-aligns, bit 32 centers vertically in draw_multiline_string, and bit 4 marks that the
	 * x position was already shifted for centering.
	 */
	public static final int FONT_ALIGN_TOP = 0;

	public static final int FONT_ALIGN_LEFT = 0;

	public static final int FONT_ALIGN_CENTER = 1;

	public static final int FONT_ALIGN_RIGHT = 2;

	public static final int FONT_ALIGN_BOTTOM = 8;

	/**
	 * Has the same bit value 4 as FONT_USE_CLIP, so both names test the same bit of an align mask.
	 */
	public static final int FONT_ALIGN_USE_CURRRENT_CLIPPING = 4;

	public static final int FONT_OVERRIDE_FLICKER = 64;

	public static final int FONT_VCENTER_ALIGN = 32;

	public static final int FONT_SHADED = 0x10;
	public static final int FONT_USE_CLIP = 0x04;

	/**
	 * Negative action codes for the soft command keys. keyPressed maps raw codes -50 and -6 to
	 * KEY_CMD_LEFT and -51, -11 and -7 to KEY_CMD_RIGHT, so these values must stay apart from the
	 * positive direction actions 19 to 23.
	 */
	public static final byte KEY_CMD_LEFT = -50;

	public static final byte KEY_CMD_RIGHT = -51;

	/**
	 * Values of current_state. STATE_INGAME, STATE_MENU and STATE_TRANSITION are tested for
	 * equality, while the code for the text and logo screens tests bit 64 (STATE_OTHERS). Every
	 * SUBSTATE_ value from 64 to 73 has that bit, and so does STATE_SELECT_GAME, because 999
	 * includes 64.
	 */
	public static final int STATE_INGAME = 16;

	public static final int STATE_MENU = 32;

	public static final int STATE_OTHERS = 64;

	public static final int STATE_SELECT_GAME = 999;

	public static final int STATE_TRANSITION = 128;

	public static final int SUBSTATE_GFLOGO = 64;

	public static final int SUBSTATE_HELP = 65;

	public static final int SUBSTATE_ABOUT = 66;

	public static final int SUBSTATE_LEVEL_LOCKED = 69;

	public static final int SUBSTATE_FIRST_SCREEN = 70;

	public static final int SUBSTATE_FIRST_LOAD = 71;

	public static final int SUBSTATE_FIRST_SCREEN_LANG = 72;

	public static final int SUBSTATE_GET_MORE_GAMES = 73;

	public static final int ORIENTATION_PORTRAIT = 0;

	public static final int ORIENTATION_CLOCKWISE = 1;

	public static final int ORIENTATION_COUNTERCLOCKWISE = 2;

	public static final int SND_SINGLE = 1;

	public static final int GAME_MODE_NORMAL = 0;

	public static final int GAME_MODE_SURVIVAL = 1;

	public static final int GAME_MODE_STAGE_SELECT = 3;

	public static final int GAME_MODE_BOSS_SELECT = 2;

	public static final int PLTE = 0x504C5445;

	public static final int IDAT = 0x49444154;

	public static final int IEND = 0x49454E44;

	public static final int IHDR = 0x49484452;

	public static final int TRNS = 0x74524E53;

	public static final int JAVO = 0x6A41566F;

	// FIXED POINT ANGLES (10 BITS)
	public static final int PI = 3217;

	/**
	 * Angles for atan are radians scaled by 1024, so PI 3217 is about 3.1416 x 1024. PI_Q, PI_34
	 * and PI_DOUBLE are a quarter, three quarters and twice that value.
	 */
	public static final int PI_34 = 2412;

	public static final int PI_DOUBLE = 6434;

	public static final int PI_Q = 804;

	public static final int ICON_PLAY = 0;

	public static final int ICON_FAST = 1;

	public static final int ICON_CANCEL = 2;

	public static final int ICON_PAUSE = 3;

	public static final int ICON_BACK = 4;

	public static final int ICON_OK = 5;

	/**
	 * Number of strings kept decoded in LANG. lang_get reads ids at or above this count from
	 * slow_buffer.
	 */
	private static int fast_count;

	/**
	 * Number of slow strings. The file stores this count plus one, and lang_init subtracts the
	 * one.
	 */
	private int slow_count;

	/**
	 * Absolute byte offset in the language file where the selected language's data starts.
	 */
	private int lang_offset;

	private final static String LANG_BIN = "/LANG";

	/**
	 * Id of the slow string held in last_string, or -1 after lang_init.
	 */
	private static int last_id;

	/**
	 * Size of the high score table. scores_get and scores_set both read and write exactly this
	 * many entries.
	 */
	public static final int SCORE_ENTRY_COUNT = 5;

	public static final int RECORDSET_BOSS_MAX = 10;

	public static final int RECORDSET_LIVES = 0;

	public static final int RECORDSET_HEALTH = 1;

	public static final int RECORDSET_RAGE = 2;

	public static final int RECORDSET_SEID = 3;

	public static final int RECORDSET_WEAPON = 4;

	public static final int RECORDSET_MAP_CURRENT = 5;

	/**
	 * Has the same index 5 as RECORDSET_MAP_CURRENT, so both names address one slot of recordset.
	 */
	public static final int RECORDSET_GAME_VALUES_MARKER = 5;

	public static final int RECORDSET_MAP_MAX = 9;

	public static final int RECORDSET_SCORE = 11;

	public static final int RECORDSET_GAME_WON = 6;

	public static final int RECORDSET_DIFICULTY = 7;

	public static final int RECORDSET_GAME_MODE = 8;

	public static final int RECORDSET_LANGUAGE = 12;

	public static final int RECORDSET_SOUND = 13;

	public static final int RECORDSET_VIBRATION = 14;

	public static final int RECORDSET_ORIENTATION = 15;

	/**
	 * Length of recordset and the number of ints in the config record, so recordset_write writes
	 * 16 x 4 = 64 bytes.
	 */
	public static final int RECORDSET_CANT = 16;

	public static final int PLAYER_LIVES_MAX = 3;

	// INDEX SOUND
	public static final int SND_LOGO = R.raw.logo;

	public static final int SND_WIN = R.raw.win;

	public static final int SND_LOSE = R.raw.lose;

	public static final int SND_MENU = R.raw.menu;

	public static final int SND_HIT = R.raw.hit;

	public static final int SND_BERSERK = R.raw.berserk;

	public static final int SND_JUMP = R.raw.jump;

	public static final int SND_SPECIAL = R.raw.seid;

	public static final int SND_BARREL = R.raw.barrell;

	public static final int SND_PICKUP = R.raw.pickup;

	public static final int SND_SWORD1 = R.raw.sword1;

	public static final int SND_SWORD2 = R.raw.sword2;

	public static final int SND_SWORD3 = R.raw.sword3;

	public static final int SND_PUNCH1 = R.raw.punch1;

	public static final int SND_PUNCH2 = R.raw.punch2;

	public static final int SND_WHIRL = R.raw.whirl;

	public static final int START_SOUND = SND_MENU;

	public static final int str_NULL_STRING = 0;

	public static final int str_EXTRA_LIFE = 1;

	public static final int str_SKIP = 2;

	public static final int str_CHEATING_ENABLED = 3;

	public static final int str_CHEATING_DISABLED = 4;

	public static final int str_INTRO_LEVEL_TITLE_1 = 5;

	public static final int str_DIFFICULT = 6;

	public static final int str_GIVE_ME_EVERYTHING = 8;

	public static final int str_INVENCIBLE_MODE = 7;

	public static final int str_TOTAL = 9;

	public static final int str_GAME_OVER = 10;

	public static final int str_THE_END = 11;

	public static final int str_EASY = 12;

	public static final int str_MEDIUM = 13;

	public static final int str_HARD = 14;

	public static final int str_PRESS_KEY_TO_CONTINUE = 15;

	public static final int str_EXIT_CMD = 16;

	public static final int str_EXIT = 17;

	public static final int str_MAIN = 18;

	public static final int str_PLAY = 19;

	public static final int str_OPTIONS = 20;

	public static final int str_HELP = 21;

	public static final int str_ABOUT = 22;

	public static final int str_NEWGAME = 23;

	public static final int str_STAGE = 24;

	public static final int str_SOUND_ON = 25;

	public static final int str_SOUND_OFF = 26;

	public static final int str_VIBRATION = 27;

	public static final int str_VIBRATION_OFF = 28;

	public static final int str_VIBRATION_ON = 29;

	public static final int str_LANG1 = 30;

	public static final int str_LANG2 = 31;

	public static final int str_LANG3 = 32;

	public static final int str_LANG4 = 33;

	public static final int str_LANG5 = 34;

	public static final int str_YESQUIT = 35;

	public static final int str_GIVE_UP = 36;

	public static final int str_NOSTAY = 37;

	public static final int str_EXIT_TO_MAIN_MENU = 38;

	public static final int str_OK = 39;

	public static final int str_BACK = 40;

	public static final int str_LOADING = 41;

	public static final int str_SOUND = 42;

	public static final int str_LANGUAGE = 43;

	public static final int str_ENTER_NAME = 44;

	public static final int str_PAUSED = 45;

	public static final int str_PAUSE = 46;

	public static final int str_CONTINUE = 47;

	public static final int str_NAME = 48;

	public static final int str_HIGHSCORES = 49;

	public static final int str_YES = 50;

	public static final int str_NO = 51;

	public static final int str_ENTER = 52;

	public static final int str_SCORE = 53;

	public static final int str_LIFE = 54;

	public static final int str_RAGE = 55;

	public static final int str_SEID = 56;

	public static final int str_RESTART_LEVEL = 57;

	public static final int str_SELECT = 58;

	public static final int str_SELECT_LANGUAGE = 59;

	public static final int str_CHANGE = 60;

	public static final int str_ARE_YOU_SURE = 61;

	public static final int str_RESPAWN = 62;

	public static final int str_SAVEGAME_LOST = 63;

	public static final int str_UNPAUSE = 64;

	public static final int str_ITEM = 65;

	public static final int str_ORIENTATION = 66;

	public static final int str_STORYMODE = 67;

	public static final int str_SURVIVALMODE = 68;

	public static final int str_BOSSFIGHTMODE = 69;

	public static final int str_CHAPTER_SELECT = 70;

	public static final int str_CHAPTER_1 = 71;

	public static final int str_CHAPTER_2 = 72;

	public static final int str_CHAPTER_3 = 73;

	public static final int str_LEVEL = 74;

	public static final int str_LEVEL_COMPLETED = 75;

	public static final int str_SKIP_TIP = 76;

	/**
	 * Shares 76 with str_SKIP_TIP, and str_GET_MORE_GAMES shares 77 with str_REPEAT_TIP, so each
	 * pair resolves to one string in lang_get.
	 */
	public static final int str_BOSS_MODE_FINISH = 76;

	public static final int str_REPEAT_TIP = 77;

	public static final int str_GET_MORE_GAMES = 77;

	public static final int str_INTRO_LEVEL_1 = 78;

	public static final int str_HELP_TEXT = 79;

	public static final int str_INHELP_TEXT = 80;

	public static final int str_LOSE = 81;

	public static final int str_UNCOMPLETE_GOUNTLET = 82;

	public static final int str_HELP_GAUNTLET = 83;
	public static final int str_DIALOG_LEVEL_TEXT_0 = 84;

	public static final int str_DIALOG_LEVEL_TEXT_1 = 85;

	public static final int str_DIALOG_LEVEL_TEXT_2 = 86;

	public static final int str_DIALOG_LEVEL_TEXT_3 = 87;

	public static final int str_DIALOG_LEVEL_TEXT_4 = 88;

	public static final int str_DIALOG_LEVEL_TEXT_5 = 89;

	public static final int str_DIALOG_LEVEL_TEXT_6 = 90;

	public static final int str_DIALOG_LEVEL_TEXT_7 = 91;

	public static final int str_DIALOG_LEVEL_TEXT_8 = 92;

	public static final int str_DIALOG_LEVEL_TEXT_9 = 93;

	public static final int str_DIALOG_LEVEL_TEXT_10 = 94;

	public static final int str_DIALOG_LEVEL_TEXT_11 = 95;

	public static final int str_DIALOG_LEVEL_TEXT_12 = 96;

	public static final int str_DIALOG_LEVEL_TEXT_13 = 97;
	public static final int str_DIALOG_LEVEL_TEXT_14 = 98;
	public static final int str_DIALOG_LEVEL_TEXT_15 = 99;
	public static final int str_DIALOG_LEVEL_TEXT_16 = 100;
	public static final int str_DIALOG_LEVEL_TEXT_17 = 101;
	public static final int str_DIALOG_LEVEL_TEXT_18 = 102;
	public static final int str_DIALOG_LEVEL_TEXT_19 = 103;
	public static final int str_DIALOG_LEVEL_TEXT_20 = 104;
	public static final int str_DIALOG_LEVEL_TEXT_21 = 105;
	public static final int str_DIALOG_LEVEL_TEXT_22 = 106;
	public static final int str_DIALOG_LEVEL_TEXT_23 = 107;
	public static final int str_DIALOG_LEVEL_TEXT_24 = 108;
	public static final int str_TUTORIAL_HEAD_SMASH_0 = 109;
	public static final int str_TUTORIAL_WHIRLWIND_1 = 110;
	public static final int str_TUTORIAL_LEG_SWEEPER_2 = 111;
	public static final int str_TUTORIAL_RAMMING_3 = 112;
	public static final int str_TUTORIAL_GRABING_4 = 113;
	public static final int str_PRESS_FIRE_WHILE_RUNNING = 114;
	public static final int str_INTRO_LEVEL_6 = 115;

	/**
	 * Text scrolled on the about screen. The constructor builds it.
	 */
	public static String CREDITS_STRING;

	public static int FONT_SMALL = 1, FONT_BIG = 0;

	/**
	 * Language index from the default-lang application property, or -1 when the property is absent
	 * or not a number. recordset_read stores this value when no settings record exists.
	 */
	public static int LANG_DEFAULT = -1;

	/**
	 * Physical screen size. It must be set before the canvas is built, because initialize and
	 * sizeChanged in the constructor read it through getWidth and getHeight.
	 */
	public static int trueScreenWidth = 0;
	public static int trueScreenHeight = 0;

	/**
	 * Icons requested for the current frame through draw_inGamecommands. paint draws them and then
	 * resets both to -1, so the game has to request them again on every frame.
	 */
	static int touchIconLeft = -1, touchIconRight = -1;
	/**
	 * Joystick center x before scaling. sizeChanged multiplies it by GLRenderer.ssu.
	 */
	static int centerJoyXConst = 240, centerJoyX = centerJoyXConst;

	static SpriteGL touchJoy;
	static SpriteGL touchImage;
	static SpriteGL touchAction;
	static SpriteGL touchIconOk;
	static SpriteGL touchIconPlay;
	static SpriteGL touchIconPause;
	static SpriteGL touchIconBack;

	static public final int LEVEL_SURVIVAL = 0;

	static final public int LEVEL_FIRST = 1;

	public static final int LEVEL_GARM = 8;

	/**
	 * With LOWEND false these level values are 10, 3, 6 and 10. As static finals they are fixed
	 * when the class loads.
	 */
	static public final int LEVEL_MAX = LOWEND ? 11 : 10;

	static public final int LEVEL_SURTUR = LOWEND ? 6 : 3;

	static public final int LEVEL_SNAKE = LOWEND ? 11 : 6;

	static public final int LEVEL_VOLSPA = LOWEND ? 11 : 10;

	public static final int NUM_TELSTRA_IMGS = 1;

	public static int game_score = 0;

	static FontGL FONT_TYPE_BIG = null;

	static FontGL FONT_TYPE_SMALL = null;

	public static int FONT_COUNT = (SINGLE_FONT ? 1 : 2);

	public static int FONT_COLOR_COUNT = 1;

	public static int FONT_COLOR_COLOR1 = 0;

	public static int FONT_SIZE_BIG = (MIDP1 || MIDP1FS) ? 0 : 0;

	public static int FONT_SIZE_SMALL = (MIDP1 || MIDP1FS) ? 1 : 1;

	public static int FONT_SIZE_DEFAULT = FONT_SIZE_SMALL;

	private static int font_size = FONT_SIZE_DEFAULT;

	public static int font_color = 0;

	/**
	 * Pixel thickness of each band in the gradient routines: 4, or 2 on LOWRES.
	 */
	public static final int GRADIENT_STEP = LOWRES ? 2 : 4;

	/**
	 * Persisted settings and progress, indexed by the RECORDSET_ constants. recordset_read fills
	 * it and recordset_write stores it as one record.
	 */
	public static final int recordset[] = new int[RECORDSET_CANT];

	static public final int ICON_WIDTH;

	static public final int ICON_HEIGHT;
	static {
		// With HIGHRES set the icons are 18 by 15 pixels. When no resolution flag matches, the
		// nested conditions fall back to 16 by 13.
		ICON_WIDTH = (HIGHRES ? 18 : (MIDRES ? 16 : LOWRES ? 13 : 16));
		ICON_HEIGHT = (HIGHRES ? 15 : (MIDRES ? 13 : LOWRES ? 11 : 13));
	}

	public static int cursor_pos = 0;

	/**
	 * Last index of SINE. The table has 23 entries covering 0 to 90 degrees.
	 */
	private static final int SINE_COUNT = 22;

	// QUARTER SINE TABLE, 1024 = 1.0
	private static final int SINE[] = { 0, 73, 146, 218, 288, 358, 425, 491,
			554, 614, 671, 724, 774, 820, 861, 899, 931, 959, 983, 1001, 1014,
			1021, 1024 };

	/**
	 * Multiplier and increment of the linear congruential step in rand.
	 */
	private final static int QUICK_A = 0x0019660D;

	private final static int QUICK_B = 0x3C6EF35F;

	/**
	 * Random state. It starts at 0 and only rand advances it, so the sequence is the same on every
	 * run.
	 */
	private static long quick_seed;

	public static int key_raw;

	public static boolean draw_please_wait = false;

	/* Height of the screen */
	public static int screen_height;

	/* Width of the screen */
	public static int screen_width;

	/* Width of the game area */
	public static int game_width;

	/* Half of the game area width */
	public static int game_width_half;

	/* Height of the view */
	public static int view_height;

	/* Width of the view */
	public static int view_width;

	/* Half of the screen */
	public static int screen_height_half;

	/* Half of the screen */
	public static int view_height_half;

	/* Half of the screen */
	public static int view_width_half;

	/* Half of the screen */
	public static int screen_width_half;

	/* Actual state (Menu, game or others) */
	public static int current_state;

	/* Actual level of the game */
	public static int current_level;

	/**
	 * Created on first use in drawAza and reused for every frame.
	 */
	public static GraphicsGL graphics;

	public static FontGL currentFont;

	/**
	 * Height of the black part of the bottom area: the small font's line height plus an eighth of
	 * it. The constructor sets it.
	 */
	public static int black_height;

	/**
	 * ICON_HEIGHT plus 3. draw_bottom_bar paints a strip of this height.
	 */
	public static int red_height;

	/**
	 * Sum of black_height and red_height.
	 */
	public static int bars_height;

	public int current_lang;

	public Game game;

	public int lang_count;

	public int actionKey;

	public boolean paused;

	public boolean end_game;

	/**
	 * True between a menu press and its release. menuClickPressed treats a press that arrives
	 * while it is set as a release.
	 */
	boolean MenuIsPressed = false;

	/**
	 * Time of the previous loop step. run derives delta_time from it, and set_state and unPause
	 * reset it so the next delta does not include time spent switching states or paused.
	 */
	private long last_logic_call;

	public int left_cmd, right_cmd;

	private TextureAtlas img_logo;

	private long delay;

	public MenuTouch menu;

	public int menu_selection;

	public MenuLevelSelection select_game;

	/**
	 * Set to 2 in initialize for screens at most 128 pixels wide.
	 */
	public int multiline_fix;

	/**
	 * Handshake between run and paint: run does one logic step and sets it, and paint draws and
	 * clears it, so logic and drawing alternate one for one.
	 */
	private boolean paint_it = false;

	public boolean game_first_launch;

	/**
	 * Touch state for the left and right pointers. run polls their pressed, realpressed, moved and
	 * released flags on each loop and clears them as it handles them.
	 */
	CustomPointer pointerLeft = new CustomPointer();
	CustomPointer pointerRight = new CustomPointer();

	public boolean iconIsBack = false;

	/**
	 * Touch layout bases in unscaled pixels. sizeChanged converts them with GLRenderer.ssu into
	 * centerJoyY, fireX and fireY, which are measured from the bottom and right screen edges.
	 */
	int centerJoyYConst = 40;
	int fireXConst = 40;
	int fireYConst = 90;
	int centerJoyY = centerJoyYConst;
	/**
	 * Drawn position of the joystick knob. It follows the finger, and the pointer handlers pull it
	 * back to the pad's edge or to its center.
	 */
	int CurrentPointX = centerJoyXConst;
	int CurrentPointY = centerJoyYConst;
	int fireX = fireXConst;
	int fireY = fireYConst;
	/**
	 * Last joystick direction from Calculate_pos, or -1 when no direction key is held. It is used
	 * to release the old key when the direction changes.
	 */
	int OldPos = -1;
	/**
	 * Set while the right pointer holds the fire button. paint then draws the lower half of the
	 * button sprite.
	 */
	boolean fireIsPressed = false;

	public int telstraPage = 0;

	/**
	 * Maximum knob offset from the pad center, computed on first use from the two sprite widths.
	 * -1 means it has not been computed yet.
	 */
	int radius = -1;

	/**
	 * Shared result buffer of intersect, holding coordinates scaled by 1024.
	 */
	int[] fixedpos = {
			0,
			0
	};

	public final MainMIDlet midlet;

	public String game_version;

	public boolean finished;

	private boolean play;

	/**
	 * Text of the help or about screen, chosen in set_state.
	 */
	private String text_to_show;

	/**
	 * Creates the canvas
	 */
	public MainCanvas(MainMIDlet parent) {
		// GRAPHCIS
		Util u = Util.getShared();
		// Every touch-control sprite comes from the MENUGUI.png atlas, with its position looked up
		// by name. sizeChanged and paint read their sizes, so the sprites must exist before either
		// of them runs.
		touchJoy = TextureAtlas.createImage("MENUGUI.png", "/touchJoy.png",
				u.getGuiPos("/touchJoy.png"));
		touchImage = TextureAtlas.createImage("MENUGUI.png", "/touchImage.png",
				u.getGuiPos("/touchImage.png"));
		touchAction = TextureAtlas.createImage("MENUGUI.png", "/fire.png",
				u.getGuiPos("/fire.png"));
		touchIconOk = TextureAtlas.createImage("MENUGUI.png", "/yes.png",
				u.getGuiPos("/yes.png"));
		touchIconPlay = TextureAtlas.createImage("MENUGUI.png",
				"/cmndplay.png", u.getGuiPos("/cmndplay.png"));
		touchIconPause = TextureAtlas.createImage("MENUGUI.png",
				"/pause.png", u.getGuiPos("/pause.png"));
		touchIconBack = TextureAtlas.createImage("MENUGUI.png", "/no.png",
				u.getGuiPos("/no.png"));

		if (MIDP1FS) {
		}

		midlet = parent;

		// Credits text for the about screen, which paint_others scrolls.
		if (ERICSSON_Z600) {
			CREDITS_STRING = "Great Legends: Vikings\n"
					+ "v-GAME_VERSION- (c) 2008\n" + "info@studio.example\n"
					+ "studio.example\n\n\n\n" + "PRODUCER \n"
					+ "Alex Morgan\n\n"
					+ "LEAD PROGRAMMER \n"
					+ "Sam Carter\n\n"
					+ "PROGRAMMING \n"
					+ "Jordan Lee\n"
					+ "Taylor Reed\n"
					+ "Casey Brooks\n\n"
					+ "GAME DESIGN \n"
					+ "Riley Quinn\n\n"
					+ "ART \n"
					+ "Morgan Hale\n"
					+ "Jamie Fox\n\n"
					+ "PORTING \n"
					+ "Drew Parker\n\n"
					+ "COMPOSER \n"
					+ "Avery Stone\n\n"
					+ "QUALITY ASSURANCE \n"
					+ "Chris Lane\n\n"
					+ "EXECUTIVE\n"
					+ "PRODUCER \n"
					+ "Pat Young\n\n"
					+ "";
		} else {
			CREDITS_STRING = "Great Legends: Vikings\n"
					+ "v-GAME_VERSION- (c) 2008\n" + "info@studio.example\n"
					+ "studio.example\n\n\n\n" + "PRODUCER \n"
					+ "Alex Morgan\n\n"
					+ "LEAD PROGRAMMER \n"
					+ "Sam Carter\n\n"
					+ "PROGRAMMING \n"
					+ "Jordan Lee\n"
					+ "Taylor Reed\n"
					+ "Casey Brooks\n\n"
					+ "GAME DESIGN \n"
					+ "Riley Quinn\n\n"
					+ "ART \n"
					+ "Morgan Hale\n"
					+ "Jamie Fox\n\n"
					+ "PORTING \n"
					+ "Drew Parker\n\n"
					+ "COMPOSER \n"
					+ "Avery Stone\n\n"
					+ "QUALITY ASSURANCE \n"
					+ "Chris Lane\n\n"
					+ "EXECUTIVE\n"
					+ "PRODUCER \n"
					+ "Pat Young\n\n" + "";
		}

		// INITIALIZE DATA
		try {
			// A missing property leaves game_version null and LANG_DEFAULT at -1. A non-numeric
			// default-lang makes parseInt throw; the exception is only logged, so construction
			// continues.
			if (!NOJADVERSION) {
				if (midlet.getAppProperty("MIDlet-Version") != null) {
					game_version = midlet.getAppProperty("MIDlet-Version");
				}
			}

			if (midlet.getAppProperty("default-lang") != null) {
				LANG_DEFAULT = Integer.parseInt(midlet
						.getAppProperty("default-lang"));
			}
		} catch (Exception e) {
			if (TRACE_EXCP) {
				Err(new Exception("Load property exception -> "
						+ e.getMessage()));
			}
		}

		// Must run before the font heights below are read, because it loads FONT_TYPE_SMALL and
		// FONT_TYPE_BIG.
		initialize();

		set_font(FONT_TYPE_SMALL);
		// Example: a line height of 16 gives 16 + 2 = 18. The big font is then set back as the
		// current font.
		black_height = currentFont.getLineHeight()
				+ (currentFont.getLineHeight() >> 3);
		set_font(FONT_TYPE_BIG);
		red_height = ICON_HEIGHT + 3;
		bars_height = black_height + red_height;

		// Without a command bar the default soft commands are OK on the left and back on the
		// right.
		if (!COMMAND_BAR) {
			left_cmd = ICON_OK;
			right_cmd = ICON_BACK;
		}

		if (DEBUG_FRAMEWORK) {
			System.out
					.println("FIRST LAUNCH (and its not lunchtime what im talking about): "
							+ game_first_launch);
		}

		// 64 | 64 is 64, so this enters the logo state, which starts the logo sound and the logo
		// timer.
		set_state(STATE_OTHERS | SUBSTATE_GFLOGO);
		// Places the touch controls and sets the view sizes from the physical screen, using the
		// sprites loaded above.
		sizeChanged(getWidth(), getHeight());
	}

	/**
	 * Both getters return the static physical size, not a value held per instance.
	 */
	public int getHeight() {
		return trueScreenHeight;
	}

	public int getWidth() {
		return trueScreenWidth;
	}

	public static final void debug_println(String str) {
		if (DEBUG_ON_SCREEN) {
			debug_string_list[debug_string_list_cant & 7] = debug_string_list_cant
					+ ": " + str;
			debug_string_list_cant++;
		}
	}

	/**
	 * Resets the counter and empties all eight slots. Does nothing when on-screen debugging is
	 * off.
	 */
	public static final void debug_clearScr() {
		if (DEBUG_ON_SCREEN) {
			debug_string_list_cant = 0;
			for (int i = 0; i < debug_string_list.length; i++) {
				debug_string_list[i] = null;
			}
		}
	}

	/**
	 * Maps a global level number to its index inside its chapter. Without LOWEND, levels below 10
	 * cycle through 1 to 3 (level 5 gives ((5 - 1) % 3) + 1 = 2), and levels 10 and above give 4.
	 * With LOWEND, levels 1 to 3 stay as they are, 4 to 7 drop by 3, and 8 and up drop by 7, so
	 * level 9 gives 2.
	 */
	public static final int level(int current_level) {
		if (LOWEND) {
			if (current_level < 4) {

			} else if (current_level < 8) {
				current_level -= 3;
			} else {
				current_level -= 7;
			}
		} else {
			if (current_level < 10)
				current_level = ((current_level - 1) % 3) + 1;
			else {
				current_level = 4;
			}
		}
		return current_level;
	}

	/**
	 * Companion of level that gives the zero-based chapter. Without LOWEND, level 5 gives (5 - 1)
	 * / 3 = 1 and levels from 10 give 2. With LOWEND the chapter changes at levels 4 and 8.
	 */
	public static final int chapter(int current_level) {
		if (LOWEND) {
			if (current_level < 4) {
				return 0;
			} else if (current_level < 8) {
				return 1;
			} else {
				return 2;
			}
		} else {
			if (current_level < 10)
				return ((current_level - 1) / 3);
			else {
				return 2;
			}
		}

	}

	/**
	 * Loads resources in a fixed order: fonts and screen size first, then the image table, the
	 * score table, the sprite data and the settings record, and finally the language, which needs
	 * the language index stored in recordset.
	 */
	public final void initialize() {

		// LOAD FONTS
		FONT_TYPE_BIG = FontGL.getFont(MainMIDlet.midlet, 64,
				"vikingsFnt.png");
		FONT_TYPE_SMALL = FontGL.getFont(MainMIDlet.midlet, 56,
				"menuFnt.png");
		if (DEBUG_FRAMEWORK) {
			System.out.println("--- Initializing Utils . . ..");
		}
		// FORCE_160 fixes the logical height at 160 whatever the device size.
		screen_height = FORCE_160 ? 160 : (getHeight());
		screen_width = getWidth();
		screen_width_half = screen_width >> 1;
		screen_height_half = screen_height >> 1;

		if (screen_width <= 128) {
			multiline_fix = 2;
		}

		if (DEBUG_FRAMEWORK) {
			System.out
					.println("--- Initializing TextureAtlas Packer --- ");
		}
		// IMAGE PACKER
		image_packer_initialize();

		if (DEBUG_FRAMEWORK) {
			System.out.println("--- Initializing Fonts ---");
		}
		// LOAD FONT
		load_font();
		// INITIALIZE SCORES

		if (!LOWEND) {
			// The array must exist before scores_get fills it. With LOWEND it stays null, and both
			// score methods do nothing.
			score = new String[SCORE_ENTRY_COUNT][2];
		}
		if (DEBUG_FRAMEWORK) {
			System.out.println("--- Initializing Scores ---");
		}
		scores_get();

		if (DEBUG_FRAMEWORK) {
			System.out.println("--- Initializing IMGZ ---");
		}
		AnimatedSprite.imgz_init();

		// Fills recordset. When no record can be read it writes defaults and sets
		// game_first_launch instead.
		recordset_read();

		if (DEBUG_FRAMEWORK) {
			System.out.println("--- Initializing Lang ---");
		}
		// INITIALIZE LANGUAGE
		lang_init(recordset[RECORDSET_LANGUAGE]);
	}

	/**
	 * Clears the whole screen to one color. The clip is reset first so that earlier clipping
	 * cannot limit the fill.
	 */
	public static final void draw_with(GraphicsGL g, int color) {

		g.setColor(color);
		g.setClip(0, 0, screen_width, screen_height);
		g.fillRect(0, 0, screen_width, screen_height);

	}

	/**
	 * Load the language strings. The language is taken from the device locale.
	 */
	public final void lang_init(int lang) {
		// The language index comes from the device locale: it gives 4, es 1, de 2, fr 3 and
		// anything else 0. The index is then clamped to the count read from the file and saved in
		// recordset.
		try {
			// GET DEFAULT LANGUAGE
			int index;
			String language = Locale.getDefault().getLanguage();

			if (language.equals("it")) {
				index = 4;
			}

			else if (language.equals("es")) {
				index = 1;
			}

			else if (language.equals("de")) {
				index = 2;
			}

			else if (language.equals("fr")) {
				index = 3;
			} else {
				index = 0;
			}
			// OPEN LANG FILE
			InputStream is = MainMIDlet.midlet.getResourceAsStream(LANG_BIN);
			DataInputStream dis = new DataInputStream(is);

			// FIRST BYTE IS THE LANGUAGE COUNT
			lang_count = dis.readUnsignedByte();

			// An index at or above lang_count, for example 4 when the file holds three languages,
			// falls back to language 0.
			if (index < 0) {
				index = 0;
			} // INVALID LANGUAGE TAKE DEFAULT
			if (index >= lang_count) {
				index = 0;
			} // INVALID LANGUAGE TAKE DEFAULT
			this.current_lang = index;
			recordset[RECORDSET_LANGUAGE] = index;
			// GET THE OFFSET TO THE CURRENT SELECTED LANGUAGE
			for (int i = 0; i < lang_count; i++) {
				// The offset table has one unsigned short per language. Every entry is read so the
				// stream ends just past the table, but only the selected language's offset is
				// kept.
				int offset = dis.readUnsignedShort();
				if (i == index) {
					lang_offset = offset;
				}
			}

			// Three single-byte header fields follow the offsets: the fast string count, the byte
			// width (1 or 2) of each fast string's length prefix, and the slow string count plus
			// one.
			fast_count = dis.readUnsignedByte();
			int fast_lensize = dis.readUnsignedByte();
			slow_count = dis.readUnsignedByte() - 1;
			slow_buffer = new byte[slow_count + 1][];
			slow_offset = new int[slow_count + 1];

			LANG = new String[fast_count];
			// Reset so that a slow string cached for the previous language is not returned.
			last_id = -1;

			byte bs[];
			int bs_len = 0;
			// IGNORE THE OFFSETS
			int pos = (lang_count * 2) + 4;

			// pos counts the bytes read so far: 1 for the language count, two per offset and 3 for
			// the header bytes. With two languages pos is 8, so an offset of 8 means the data
			// starts right here. Offsets are measured from the start of the file.
			dis.skipBytes(lang_offset - pos);
			int c;
			// READ THE FILE WHILE THERE IS DATA
			for (c = 0; c < fast_count; c++) {
				// Each fast string is its length prefix followed by that many bytes.
				if (fast_lensize == 1)
					bs_len = dis.readUnsignedByte();
				else
					// 2
					bs_len = dis.readUnsignedShort();
				bs = new byte[bs_len];
				dis.readFully(bs);
				// Two encoding flags select the decoding: one uses the platform default charset,
				// and the others decode ISO-8859-1, where each byte becomes one char.
				if (LG) {
					LANG[c] = new String(bs, "ISO8859_1");
				} else if (LG_ISO) {
					LANG[c] = new String(bs);
				} else {
					LANG[c] = new String(bs, "ISO-8859-1");
				}
				pos += (bs_len + fast_lensize);
			}
			// The fast strings are followed by slow_count offsets and then the slow strings, each
			// with an unsigned short length. Slow strings are kept as raw bytes, and lang_get
			// decodes them on demand.
			for (c = 0; c < slow_count; c++) {
				slow_offset[c] = dis.readUnsignedShort();
				pos += 2;
			}
			for (c = 0; c < slow_count; c++) {
				bs_len = dis.readUnsignedShort();
				slow_buffer[c] = new byte[bs_len];
				dis.readFully(slow_buffer[c]);
			}
			dis.close();
		} catch (Exception e) {
			if (TRACE_EXCP) {
				Err(new Exception("lang_init" + e.getMessage()));
			}
		}
	}

	/**
	 * Decoded fast strings for the current language, indexed by string id.
	 */
	static private String[] LANG;

	static private String last_string;

	/**
	 * Raw bytes of the slow strings, indexed by id minus fast_count.
	 */
	static private byte[][] slow_buffer;

	static private int[] slow_offset;

	/**
	 * Ids below fast_count come straight from LANG, and higher ids are decoded from slow_buffer;
	 * with 60 fast strings, id 79 reads slow_buffer[19]. A decoding failure returns null.
	 * last_string is returned only when last_id equals the id.
	 */
	public static final String lang_get(int id) {
		String sl;
		if (id >= fast_count)// SLOW
		{
			if (last_id == id) {
				sl = last_string;
			} else {
				try {
					if (LG) {
						sl = (last_string = new String(slow_buffer[id
								- fast_count], "ISO8859_1"));
					} else if (LG_ISO) {
						sl = (last_string = new String(slow_buffer[id
								- fast_count]));
					} else {
						sl = (last_string = new String(slow_buffer[id
								- fast_count], "ISO-8859-1"));
					}

				} catch (Exception e) {
					if (TRACE_EXCP) {
						Err(new Exception("Lang get -> "
								+ e.getMessage()));
					}
					sl = null;
				}
			}
		} else// FAST
		{
			sl = LANG[id];
		}
		return sl;
	}

	/**
	 * Load Font
	 */
	private final void load_font() {
	}

	/**
	 * Set Current Font
	 * 
	 * @param f
	 *            The font
	 */
	public static final void set_font(FontGL f) {
		currentFont = f;
	}

	/**
	 * Fill a rectangle with a gradient
	 * 
	 * @param g
	 *            Graphics
	 * @param vertical
	 *            Create the gradient vertical or horizontal
	 * @param ini_x
	 *            Start X
	 * @param ini_y
	 *            Start Y
	 * @param width
	 * @param height
	 * @param ini_color
	 *            Initial color
	 * @param fin_color
	 *            Final color
	 */
	public static final void draw_gradient_fill(GraphicsGL g,
			boolean vertical, int ini_x, int ini_y, int width, int height,
			int ini_color, int fin_color) {
		// RGB CODE
		int ini_R = (ini_color >> 16);
		// Colors are taken as 0xRRGGBB. The red channel is the value shifted right 16 with no
		// mask, and every computed channel is masked with 255 before use.
		int ini_G = ((ini_color >> 8) & 0xff);
		int ini_B = (ini_color & 0xff);

		// CALCULATE DELTAS
		int delta_R = ini_R - (fin_color >> 16);
		int delta_G = ini_G - ((fin_color >> 8) & 0xff);
		int delta_B = ini_B - (fin_color & 0xff);
		// Each band's color moves from ini_color toward fin_color in proportion to i / amount.
		// Example: a 100 pixel tall vertical fill gives amount 101 and, with GRADIENT_STEP 4,
		// bands at i = 0, 4, ..., 100. The last band is 100/101 of the way, so the fill ends just
		// short of fin_color.
		int amount = (vertical ? height : width) + 1;
		for (int i = 0; i <= amount; i += GRADIENT_STEP) {
			// UPDATE COLOR
			g.setColor((((ini_R - ((delta_R * i) / amount)) & 255) << 16)
					| (((ini_G - ((delta_G * i) / amount)) & 255) << 8)
					| ((ini_B - ((delta_B * i) / amount)) & 255));
			if (vertical) {
				g.fillRect(ini_x, ini_y + i, width, GRADIENT_STEP);
			} else {
				g.fillRect(ini_x + i, ini_y, GRADIENT_STEP, height);
			}

		}
	}

	/**
	 * Draw a circle gradient
	 * 
	 * @param posx
	 *            Screen X
	 * @param posy
	 *            Screen Y
	 * @param width
	 * @param height
	 * @param opening
	 *            Draw or not on the center on the draw arc
	 * @param ini_color
	 *            Initial Color
	 * @param fin_color
	 *            Final Color
	 */
	public static final void draw_gradient_circle(GraphicsGL g, int posx,
			int posy, int width, int height, int opening, int ini_color,
			int fin_color) {
		// Does nothing on LOWEND. Otherwise it draws filled ellipses from the outside in, each
		// smaller one over the last, so the color runs from fin_color at the rim toward ini_color
		// at the center.
		if (!LOWEND) {
			// CALCULATE COLOR DELTAS
			int ini_R = (ini_color >> 16);
			int ini_G = ((ini_color >> 8) & 0xff);
			int ini_B = (ini_color & 0xff);
			int delta_R = ini_R - (fin_color >> 16);
			int delta_G = ini_G - ((fin_color >> 8) & 0xff);
			int delta_B = ini_B - (fin_color & 0xff);

			// CHECK OPENING VALUE
			if (opening < 0) {
				opening = 0;
			}
			// CHECK THE WIDTH - HEIGHT
			int radius_max;
			int radius_min;
			// radius_max is the larger of width and height. The other axis shrinks by
			// GRADIENT_STEP * radius_min / radius_max on each step, so the ellipses keep their
			// proportions.
			radius_max = !LOWEND && width < height ? height : width;
			radius_min = !LOWEND && width < height ? width : height;
			// CALCULATE RADIUS
			int inter_radius = radius_max - opening;
			// OPENING IS BIGGER THAN THE RADIUS?
			if (opening >= radius_max) {
				// When the opening covers the whole radius, a single filled ellipse in ini_color
				// is drawn.
				g.setColor(ini_color);
				if (radius_max != width)
					g.fillArc(posx - radius_min, posy - radius_max,
							radius_min << 1, radius_max << 1, 0, 360);
				else
					g.fillArc(posx - radius_max, posy - radius_min,
							radius_max << 1, radius_min << 1, 0, 360);

			} else {
				// GRADIENT LOOP TO THE OPENING
				for (int i = radius_max - opening, j = radius_min - opening; i >= 0; i -= GRADIENT_STEP, j -= (GRADIENT_STEP * radius_min)
						/ radius_max) {
					// UPDATE COLOR
					g.setColor((((ini_R - ((delta_R * i) / inter_radius)) & 255) << 16)
							| (((ini_G - ((delta_G * i) / inter_radius)) & 255) << 8)
							| ((ini_B - ((delta_B * i) / inter_radius)) & 255));
					// DRAW ARC
					if (!LOWEND && radius_max != width)
						g.fillArc(posx + (width >> 1) - (j + opening >> 1),
								posy + (height >> 1) - (i + opening >> 1), j
										+ opening, i + opening, 0, 360);
					else
						g.fillArc(posx + (width >> 1) - (i + opening >> 1),
								posy + (height >> 1) - (j + opening >> 1), i
										+ opening, j + opening, 0, 360);

				}
			}
		}
	}

	/**
	 * Draw a String
	 * 
	 * @param g
	 *            Graphics
	 * @param s
	 *            String
	 * @param x
	 *            Position X
	 * @param y
	 *            Position Y
	 * @param align
	 *            Draw align (FONT_RIGTH, FONT_CENTER, FONT_LEFT)
	 * @return the final X position, or -1 for an empty string
	 */
	public static final int draw_string(GraphicsGL g, String s, int x, int y, int align) {
		// Returns before touching the graphics. A null string throws here.
		if (s.length() == 0) {
			return -1;
		}
		char char_string;
		FontGL.pngChar p;
		int incX;
		int incY;

		// Glyphs are sprites of the font's atlas, looked up by the char code as a decimal string.
		// p gives each glyph's drawing offset, scaled by GLRenderer.ssu.
		g.setFont(currentFont);
		TextureAtlas atlas = currentFont.atlas;

		boolean ahead = true;
		int i = 0;
		int char_count = s.length();
		// Example: centering "AB" with widths 10 and 12 at x 100 starts at 100 - 22 / 2 = 89.
		// Right alignment walks the string from the last char instead: x 100 becomes 88 for "B",
		// then 78 for "A", and 78 is returned.
		if (align > 0) {
			if ((align & FONT_ALIGN_CENTER) != 0) {

				x -= (currentFont.stringWidth(s) >> 1);
			} else if ((align & FONT_ALIGN_RIGHT) != 0) {
				ahead = false;
				i = char_count - 1;
				x -= currentFont.charWidth(s.charAt(i));
			}
			if ((align & FONT_ALIGN_BOTTOM) != 0) {

				// Bottom alignment moves the text up by one line height, so y becomes its lower
				// edge.
				y -= (currentFont.getLineHeight());

			}

		}

		do {
			char_string = s.charAt(i);
			p = null;
			// A char missing from charList is drawn with no offset.
			if (currentFont.charList.containsKey((int) char_string)) {
				p = currentFont.charList.get((int) char_string);
			}
			incX = 0;
			incY = 0;
			if (p != null) {
				incX = (int) (p.ox * GLRenderer.ssu);
				incY = (int) (p.oy * GLRenderer.ssu);
			}

			int charWidth = currentFont.charWidth(s.charAt(i));

			SpriteGL spr = atlas.WholeFontSprite.get("" + (int)char_string);
			g.drawImage(spr, x + incX, y + incY, 0);

			// Left-to-right drawing returns the x just past the last char: 89 + 22 = 111 in the
			// centered example.
			if (ahead) {
				x += charWidth;
				if (++i >= char_count) {
					break;
				}
			} else {
				if (--i < 0) {
					break;
				}
				// When drawing right-aligned, the step back is the previous character's width.
				x -= currentFont.charWidth(s.charAt(i));
			}
		} while (true);
		return x;
	}

	/**
	 * Wrapped lines of the last laid-out string. At most 128 lines fit.
	 */
	private static String[] scroll_s = new String[128];

	private static StringBuffer line_buffer = new StringBuffer(),
			scroll_word = new StringBuffer();

	/**
	 * The string last wrapped. draw_fixed_string and draw_multiline_string compare it with !=, so
	 * only the same String object skips re-wrapping; equal text in a new object is wrapped again.
	 */
	private static String scroll_last_string;

	private static int scroll_lines;

	/**
	 * Scroll position of the help and about text in 1/1024 pixel units. -1 stops the scroll, and
	 * ABORT_SCROLL ends it on the next frame.
	 */
	public static int str_scroll;

	/**
	 * Clear the scroll string variables
	 */
	public final void scroll_string_clear() {

		// Clears the first 64 line slots as well as the buffers. scroll_last_string becomes null,
		// so the next draw wraps again.
		for (int i = 0; i < 64; i++) {
			scroll_s[i] = null;
		}
		line_buffer.delete(0, line_buffer.length());
		scroll_word.delete(0, scroll_word.length());
		scroll_last_string = null;
		scroll_lines = 0;

	}

	/**
	 * Initialize multiline the string scroll
	 * 
	 * @param s
	 *            String
	 * @param limit_x
	 *            X limit
	 */
	public static final void scroll_string_init(String s, int limit_x) {
		// The usable width is 50 pixels less than limit_x, so a 250 pixel limit wraps at 200.
		limit_x -= 50;
		char c;
		line_buffer.delete(0, line_buffer.length());
		scroll_word.delete(0, scroll_word.length());
		scroll_last_string = s;
		scroll_lines = 0;
		int char_count = s.length() - 1;
		int width_count = 0;
		int last_count = width_count;
		for (int char_index = 0; char_index <= char_count; char_index++) {
			c = s.charAt(char_index);

			// Chars above 0xFF are left out of the layout.
			if (c < 0 || c > 0xFF) {
				continue;
			}

			// width_count is the width of the finished words on the line (last_count) plus the
			// word being built. A newline is never added to a word.
			if (c != '\n') {
				scroll_word.append(c);
				width_count = last_count
						+ currentFont.stringWidth(scroll_word.toString());
			}
			// A space, comma, colon, newline or the last char ends a word, which then joins the
			// line. The separator stays at the end of the word.
			if ((c == ' ') || (c == '\n') || (c == ',') || (c == ':')
					|| (char_index == char_count)) {
				line_buffer.append(scroll_word);
				scroll_word.delete(0, scroll_word.length());
				last_count = width_count;
			}
			// A line is emitted on a newline, at the last char, or once the line plus the current
			// word reaches the limit. Words already joined are emitted and the unfinished word
			// stays in scroll_word, so the new line starts with that word's width.
			if ((c == '\n') || (width_count >= limit_x)
					|| (char_index == char_count)) {
				width_count = currentFont.stringWidth(scroll_word.toString());
				last_count = width_count;
				scroll_s[scroll_lines] = line_buffer.toString();
				scroll_lines++;
				line_buffer.delete(0, line_buffer.length());
			}
		}
	}

	/**
	 * Draw a dialog string
	 * 
	 * @param g
	 *            Graphics
	 * @param str
	 *            String
	 * @param fixed_x
	 *            Position X
	 * @param fixed_y
	 *            Position Y
	 * @param max_size
	 * @param align
	 *            Draw align (FONT_RIGTH, FONT_CENTER, FONT_LEFT)
	 * @param show_box
	 *            Passed through to draw_multiline_string
	 */
	public static final void draw_fixed_string(GraphicsGL g, String str,
			int fixed_x, int fixed_y, int max_size, int align,
			boolean show_box) {

		// Wraps again only when given a different String object than last time.
		if (scroll_last_string != str) {
			scroll_string_init(str, max_size);
		}
		// real_height and scroll are both (lines + 1) line heights, and y is raised by one line,
		// so draw_multiline_string puts the first row at fixed_y minus one line height and shows
		// the whole block without scrolling. Example: 3 lines of height 20 at fixed_y 100 pass y
		// 80, real_height 80 and scroll 80, giving rows at 80, 100 and 120.
		draw_multiline_string(g, str, fixed_x, fixed_y
				- currentFont.getLineHeight(), max_size,
				(scroll_lines * currentFont.getLineHeight())
						+ currentFont.getLineHeight(), (scroll_lines + 1)
						* currentFont.getLineHeight(), align | FONT_OVERRIDE_FLICKER,
				show_box);
	}

	/**
	 * Draw a multiline string
	 * 
	 * @param g
	 *            Graphics
	 * @param str
	 *            String
	 * @param fixed_x
	 *            Presentation Position X
	 * @param fixed_y
	 *            Presentation Position Y
	 * @param max_size
	 *            Maximum size of the multiline
	 * @param real_height
	 *            Real height of the multimine
	 * @param scroll
	 *            Scroll actual value
	 * @param align
	 *            Draw align (FONT_RIGTH, FONT_CENTER, FONT_LEFT)
	 * @param show_box
	 *            Not used
	 * @return string is draw completely
	 */
	public static final boolean draw_multiline_string(GraphicsGL g, String str,
			int fixed_x, int fixed_y, int max_size, int real_height,
			int scroll, int align, boolean show_box) {
		if (scroll_last_string != str) {
			scroll_string_init(str, max_size);
		}

		boolean out;
		out = true;
		// A scroll of 0x3FFFFFFF or more draws nothing and returns true, so a huge scroll value
		// ends the text at once.
		if (scroll < 0x3FFFFFFF) {
			g.setClip(0, fixed_y, screen_width, real_height);

			// When centering, x moves to the middle of max_size once, and bit 4 is set so that
			// draw_string gets an align mask that centers each line on that point.
			if ((align & FONT_USE_CLIP) == 0) {
				if ((align & FONT_ALIGN_CENTER) != 0) {
					fixed_x += (max_size >> 1);
				}
				align |= FONT_USE_CLIP;
			}

			// True once the scroll has moved past the box height plus all the text, meaning every
			// line has left the top. Example: 10 lines of 20 pixels in a 200 pixel box finish when
			// the scroll exceeds 400.
			out = scroll - real_height > (scroll_lines * currentFont
					.getLineHeight());
			int clip_limit = fixed_y + real_height + currentFont.getLineHeight();
			int clip_start_y = fixed_y - currentFont.getLineHeight();
			int total_height = scroll_lines * currentFont.getLineHeight();
			int i_scroll = 0;
			// The first row starts at the box bottom minus the scroll, so the text enters from
			// below and rises as the scroll grows. Rows above clip_start_y are skipped but still
			// counted in i_scroll, so each visible row shows the right line.
			for (int draw_y = real_height + fixed_y - scroll; draw_y < clip_limit; draw_y += currentFont
					.getLineHeight()) {
				if (draw_y >= clip_start_y && i_scroll < scroll_lines) {
					// Vertical centering ignores the scroll and stacks the lines around the middle
					// of the screen. The assignment also moves the loop's next row.
					if ((align & FONT_VCENTER_ALIGN) != 0) {
						draw_y = screen_height / 2 - total_height / 2
								+ (currentFont.getLineHeight() * i_scroll);
					}
					draw_string(g, scroll_s[i_scroll], fixed_x, draw_y, align);
				}
				i_scroll++;
			}


		}

		return out;
	}

	/**
	 * Reads the first record of the config store into recordset. Any failure, including an empty
	 * store where nextRecord throws, is taken as a first launch: difficulty 1 and LANG_DEFAULT are
	 * set, and the array is stored as a new record.
	 */
	public final void recordset_read() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(RECORD_CONFIG, true);
			RecordEnumeration records = r.enumerateRecords(null, null, false);
			ByteArrayInputStream bytes_in = new ByteArrayInputStream(records
					.nextRecord());
			DataInputStream data_in = new DataInputStream(bytes_in);
			// A record saved before settings were 32-bit holds 16-bit values.
			boolean shorts = bytes_in.available() < RECORDSET_CANT * 4;

			for (int i = 0; i < RECORDSET_CANT; i++) {
				// Each setting is stored as a 32-bit value, so a score above 32767 survives.
				recordset[i] = shorts ? data_in.readShort() : data_in.readInt();
			}
			// DEBUGS
			if (DEBUG_menu) {
				System.out
						.println("LIVES: " + recordset[RECORDSET_LIVES]
								+ "\nHEALTH: "
								+ recordset[RECORDSET_HEALTH] + "\nRAGE: "
								+ recordset[RECORDSET_RAGE] + "\nSEID: "
								+ recordset[RECORDSET_SEID] + "\nWEAPON: "
								+ recordset[RECORDSET_WEAPON]
								+ "\nMAP_CURRENT: "
								+ recordset[RECORDSET_MAP_CURRENT]
								+ "\nMAP_MAX: "
								+ recordset[RECORDSET_GAME_WON]
								+ "\nBOSS_MAX: "
								+ recordset[RECORDSET_DIFICULTY]
								+ "\nPLAYER_DATA: "
								+ recordset[RECORDSET_GAME_MODE]
								+ "\nSCORE: "
								+ recordset[RECORDSET_MAP_MAX]
								+ "\nGAME_WON: "
								+ (recordset[10] != 0 ? true
										: false)
								+ "\nDIFICULTY: "
								+ recordset[RECORDSET_SCORE]
								+ "\nGAME_MODE: "
								+ recordset[RECORDSET_LANGUAGE]
								+ "\nLANGUAGE: "
								+ recordset[RECORDSET_SOUND] + "\nSOUND: "
								+ recordset[RECORDSET_VIBRATION] + "\nVIBRATION: "
								+ recordset[RECORDSET_ORIENTATION]
								+ "\nORIENTATION: "
								+ (recordset[16]));
			}
		} catch (Exception e) {
			// set default values
			recordset[RECORDSET_DIFICULTY] = 1;
			// The other slots keep their current values, which are the array's zeros on a first
			// launch. The store is then created with this record as its first.
			recordset[RECORDSET_LANGUAGE] = LANG_DEFAULT;
			recordset_write(true);
			game_first_launch = true;

		}

		// release resources
		if (r != null)
			try {
				r.closeRecordStore();
			} catch (Exception e) {
			}
	}

	/**
	 * Writes all 16 ints big-endian. add creates a new record; otherwise record id 1 is
	 * overwritten, which is the id of the first record added to a new store.
	 */
	public final void recordset_write(boolean add) {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(RECORD_CONFIG, true);
			ByteArrayOutputStream bytes_out = new ByteArrayOutputStream();
			DataOutputStream data_out = new DataOutputStream(bytes_out);

			for (int i = 0; i < RECORDSET_CANT; i++) {
				data_out.writeInt(recordset[i]);
			}

			byte[] record = bytes_out.toByteArray();
			if (add) {
				r.addRecord(record, 0, record.length);
			} else {
				r.setRecord(1, record, 0, record.length);
			}
		} catch (Exception e) {
			if (TRACE_EXCP) {
				Err(new Exception("recordset_write" + e.getMessage()));
			}
		}
		// release resources
		if (r != null)
			try {
				r.closeRecordStore();
			} catch (Exception e) {
			}
	}

	/**
	 * High score table with one row per entry: the name, and the score as decimal text.
	 */
	public String score[][];

	public static final String[] SCORE_DEFAULT = { "Erik", "Bjorn", "Leif",
			"Olaf", "Sven" };

	private static final String RECORD_SCORES = "scores";

	private static final String RECORD_CONFIG = "config";

	/**
	 * Each entry in the scores record is a one-byte name length, the name bytes and a 4-byte
	 * score. When the store is empty or cannot be read, the table is reset to the defaults and
	 * saved.
	 */
	public final void scores_get() {
		if (!LOWEND) {
			RecordStore r = null;
			try {
				r = RecordStore.openRecordStore(RECORD_SCORES, true);
				RecordEnumeration records = r.enumerateRecords(null, null,
						false);
				byte[] record = records.nextRecord();
				DataInputStream data_in = new DataInputStream(
						new ByteArrayInputStream(record));

				for (int i = 0; i < SCORE_ENTRY_COUNT; i++) {
					byte bytes[] = new byte[data_in.readByte()];
					data_in.readFully(bytes);
					if (LG) {
						score[i][0] = new String(bytes, "ISO8859_1");
					} else if (LG) {
						score[i][0] = new String(bytes);
					} else {
						score[i][0] = new String(bytes);
					}

					score[i][1] = Integer.toString(data_in.readInt());
				}
			} catch (Exception e) {
				scores_set(null, null, true);
			}

			if (r != null)
				try {
					r.closeRecordStore();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Inserts a new score into the table and writes the table back. With default_values it resets
	 * the table to the five default names, scored 15000 down to 11000, and stores them as a new
	 * record. Returns true only when the new score entered the table.
	 */
	public final boolean scores_set(String name, int fields[], boolean default_values) {
		boolean result = false;
		if (!LOWEND) {
			try {
				ByteArrayOutputStream ba_out = new ByteArrayOutputStream();
				DataOutputStream da_out = new DataOutputStream(ba_out);

				if (!default_values) {
					for (int i = 0; i < SCORE_ENTRY_COUNT; i++) {
						// Entries are kept in descending order, and the new score goes above the
						// first smaller one; an equal score does not enter. Example: adding 13500
						// to 15000, 14000, 13000, 12000, 11000 stops at i = 2, moves 13000 and
						// 12000 down one place, drops 11000 and puts the new entry at position 2.
						if (fields[0] > Integer.parseInt(score[i][1])) {
							for (int j = SCORE_ENTRY_COUNT - 1; j > i; j--) {
								score[j][0] = score[j - 1][0];
								score[j][1] = score[j - 1][1];
							}
							score[i][0] = name;
							// Copies fields into the columns after the name. With two columns per
							// row, only fields[0] fits.
							for (int j = 0; j < (int) fields.length; j++) {
								score[i][j + 1] = Integer.toString(fields[j]);
							}
							result = true;
							break;
						}
					}
				} else {
					for (int i = 0; i < SCORE_ENTRY_COUNT; i++) {
						score[i][0] = new String(SCORE_DEFAULT[i]);
						if (LOWEND) {
							score[i][1] = Integer
									.toString(5000 + ((5 - i) * 1000));
						} else {
							// 10000 + (5 - i) * 1000 gives 15000 for the first row and 11000 for
							// the last.
							score[i][1] = Integer
									.toString(10000 + ((5 - i) * 1000));
						}
					}
					result = false;
				}
				// Names are written with getBytes, and their length is the char count, so a name
				// reads back correctly only when each of its chars is one byte.
				for (int i = 0; i < SCORE_ENTRY_COUNT; i++) {
					da_out.writeByte(score[i][0].length());
					da_out.write(score[i][0].getBytes());
					da_out.writeInt(Integer.parseInt(score[i][1]));
				}

				byte[] record;
				record = ba_out.toByteArray();

				RecordStore scores;
				scores = RecordStore.openRecordStore(RECORD_SCORES, true);

				// Saving the defaults adds the first record. Later saves overwrite record
				// SCORE_ENTRY_COUNT - 4, which is 1.
				if (default_values) {
					scores.addRecord(record, 0, record.length);
				} else {
					scores.setRecord(SCORE_ENTRY_COUNT - 4, record, 0,
							record.length);
				}

				if (scores != null) {
					scores.closeRecordStore();
				}

			} catch (Exception e) {
				if (TRACE_EXCP) {
					Err(new Exception("scores_set -> " + e.getMessage()));
				}
			}
		}
		return result;

	}

	/**
	 * Loaded sounds, keyed by the resource id as a decimal string. snd_unload stores null instead
	 * of removing the key, so callers test both containsKey and the value.
	 */
	private static final HashMap<String, SoundAPI> soundsBank = new HashMap<String, SoundAPI>();

	/**
	 * Time of the last playback attempt. NO_FAST_SOUNDS uses it to space sounds 300 ms apart.
	 */
	private static long lastStarted = -1;

	/**
	 * Sound queued by snd_play and started by snd_process on the next loop step. -1 means nothing
	 * is queued.
	 */
	private static int next_sound = -1;

	/**
	 * Compared in SOUND_SINGLE mode. RELOAD_RESUME resets it to -1.
	 */
	private static int last_sound_loaded = -1;

	private static boolean next_loop = false;

	/**
	 * Queues a sound rather than playing it: the sound is loaded if needed, then stored in
	 * next_sound and next_loop for snd_process. A later call before snd_process replaces the
	 * queued sound, so only the last request of a step plays. Nothing happens while sound is off.
	 */
	public static final void snd_play(int baseSoundID, boolean loop) {

		if (recordset[RECORDSET_SOUND] == 0) {
			if (DEBUG_SOUNDS) {
				System.out.println("SOUND OFF");
			}
			return;
		}

		// In SOUND_SINGLE mode the barrel sound is replaced by the hit sound, and only the listed
		// sounds can play; any other id returns without being queued.
		if (SOUND_SINGLE && baseSoundID == SND_BARREL) {
			baseSoundID = SND_HIT;
		}

		if (NO_GF_SOUND && baseSoundID == SND_LOGO) {
			return;
		}

		if (SOUND_SINGLE && last_sound_loaded != baseSoundID) {
			switch (baseSoundID) {
			case SND_HIT:
			case SND_MENU:
			case SND_BERSERK:
			case SND_SPECIAL:
			case SND_WIN:
			case SND_LOSE:
			case SND_LOGO:
				snd_load(baseSoundID, 0, 0);
				break;
			default:
				return;
			}
		} else if (soundsBank.get("" + baseSoundID) == null
				|| !soundsBank.containsKey("" + (int)baseSoundID)) {
			snd_load(baseSoundID, 0, 0);
		}
		next_sound = baseSoundID;
		next_loop = loop;
	}

	/**
	 * Plays a sound now. If NO_FAST_SOUNDS refuses it within 300 ms of the last attempt, it
	 * returns false and snd_process keeps the sound queued for the next step. It returns true even
	 * when sound is off or the id is not loaded, and that request is dropped.
	 */
	public final boolean snd_play_ex(int baseSoundID, boolean loop) {

		if (NO_FAST_SOUNDS
				&& (System.currentTimeMillis() - lastStarted) < 300) {
			return false;
		}

		// The time is recorded before the checks below, so a request that plays nothing still
		// starts a new 300 ms window.
		lastStarted = System.currentTimeMillis();

		if (baseSoundID >= 0 && recordset[RECORDSET_SOUND] != 0
				&& soundsBank.containsKey("" + (int)baseSoundID)
				&& soundsBank.get("" + (int)baseSoundID) != null) {

			soundsBank.get("" + (int)baseSoundID).play(-1, -1, loop);
		}

		return true;
	}

	/**
	 * False for negative ids and for sounds that were never loaded or have been unloaded.
	 */
	public static final boolean snd_is_playing(int baseSoundID) {

		if (baseSoundID >= 0 && soundsBank.containsKey("" + (int)baseSoundID)
				&& soundsBank.get("" + (int)baseSoundID) != null) {
			return soundsBank.get("" + (int)baseSoundID).is_playing();
		}

		return false;
	}

	public static final void snd_stop(int baseSoundID) {

		if (baseSoundID >= 0 && soundsBank.containsKey("" + (int)baseSoundID)
				&& soundsBank.get(""+(int) baseSoundID) != null) {
			soundsBank.get("" + (int)baseSoundID).stop();
		}
		return;
	}

	/**
	 * Stops each loaded sound. snd_stop skips unloaded keys, which hold null.
	 */
	public static final void snd_stop_all() {
		System.out.println("Sound: stop all");
		for (String key : soundsBank.keySet()) {
			snd_stop(Integer.parseInt(key));
		}
		return;
	}

	public final void snd_process() {
		// While the game is in STATE_MENU_RETRY, a finished load moves it to STATE_EXIT_TO_MENU,
		// and any key other than bits 0, 4 and 5 (or bit 4 itself) reloads the level; the key
		// buffer is then cleared.
		if (game != null && Game.state_current == Game.STATE_MENU_RETRY) {
			if (Game.load_elements_progress <= 0) {
				this.game.set_state(Game.STATE_EXIT_TO_MENU, -1);
			} else if ((Game.key_buffer & ~0x31) != 0
					|| (Game.key_buffer & 0x10) != 0) {
				this.game.set_state(Game.STATE_LOADING_LEVEL, Game.STATE_PLAYING);
			}
			Game.key_buffer = 0;
		}

		// next_sound is cleared only after snd_play_ex accepts it.
		if (next_sound >= 0) {
			if (this.snd_play_ex(next_sound, next_loop)) {
				next_sound = -1;
			}
		}
		return;

	}

	/**
	 * Creates and loads a SoundAPI for the id and returns 0. Returns 1 when sound is off or the id
	 * is already loaded; an unloaded id, which holds null, is loaded again.
	 */
	public static final int snd_load(int soundID, int dpaX, int dpaS) {

		if (recordset[RECORDSET_SOUND] == 0) {
			return 1;
		}

		if (soundsBank.get("" + (int)soundID) == null
				|| !soundsBank.containsKey("" + (int)soundID)) {
			soundsBank.put("" + (int)soundID, new SoundAPI());
			soundsBank.get("" + (int)soundID).load(dpaX, dpaS, soundID);
			return 0;
		}
		return 1;
	}

	/**
	 * Stops and unloads the sound, then keeps the key with a null value. Always returns 0.
	 */
	public static final int snd_unload(int soundID) {

		if (soundsBank.containsKey("" + (int)soundID)) {

			if (soundsBank.get("" + (int)soundID) != null) {
				snd_stop(soundID);
				soundsBank.get("" + (int)soundID).unload();
				// Replacing the value of an existing key is not a structural change to a HashMap,
				// so snd_unload_all can call this while iterating keySet.
				soundsBank.put("" + (int)soundID, null);

			}
		}
		return 0;
	}

	/**
	 * In SOUND_SINGLE mode only id SND_SINGLE (1) is unloaded. Otherwise every key in the bank is
	 * unloaded.
	 */
	public static final int snd_unload_all() {
		if (SOUND_SINGLE) {
			snd_unload(SND_SINGLE);
		} else {
			for (String key : soundsBank.keySet()) {
				snd_unload(Integer.parseInt(key));
			}
		}

		return 0;
	}

	/**
	 * Entry table of /res.dat read by image_packer_initialize: for each entry, a 4-char name, a
	 * size in bytes and a byte offset into the file.
	 */
	private static int imageAmount;

	private static String imageName[];

	private static int imageOffset[];

	private static int imageSize[];

	/**
	 * Runs only with PNG_PACK. Reads a one-byte entry count, then for each entry 4 bytes of name,
	 * an int size and an int offset, filling the three parallel arrays.
	 */
	public final void image_packer_initialize() {
		if (PNG_PACK) {
			DataInputStream data = null;

			try {
				data = new DataInputStream(MainMIDlet.midlet
						.getResourceAsStream("/res.dat"));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				imageAmount = data.read();
				imageName = new String[imageAmount];
				imageOffset = new int[imageAmount];
				imageSize = new int[imageAmount];

				byte buff[] = new byte[4];

				if (DEBUG_FRAMEWORK) {
					System.out.print("Packed images: ");
				}
				for (int i = 0; i < imageAmount; i++) {
					data.readFully(buff);
					if (LG) {
						imageName[i] = new String(buff, "ISO8859_1");
					} else if (LG_ISO) {
						imageName[i] = new String(buff, "ISO8859_1");
					} else {
						imageName[i] = new String(buff);
					}
					if (DEBUG_FRAMEWORK) {
						System.out.print(imageName[i] + ", ");
					}

					imageSize[i] = data.readInt();
					imageOffset[i] = data.readInt();
				}

				if (DEBUG_FRAMEWORK) {
					System.out.println();
				}
			} catch (IOException e) {
				if (TRACE_EXCP) {
					Err(new Exception("Scores set -> " + e.getMessage()));
				}
			}

			if (DEBUG_FRAMEWORK) {
				System.out.println("\n ---------------------- ");
			}

		}
	}

	/**
	 * Loads several images at once and returns their bytes at the same positions as in files;
	 * names that are not found stay null. From /res.dat it skips to the first entry's offset and
	 * reads the entries in table order, so the data must lie in that order with no gaps. Without
	 * PNG_PACK each name is read from /name.png.
	 */
	public final byte[][] load_packaged_image_data(String files[]) throws IOException {
		byte[][] images = new byte[files.length][];
		if (PNG_PACK) {
			InputStream is = MainMIDlet.midlet
					.getResourceAsStream("/res.dat");
			int name_index;
			// file_offset tracks how many bytes have been consumed.
			int file_offset = (int) is.skip(imageOffset[0]);

			for (int j = 0; j < imageName.length; j++) {

				name_index = -1;
				String name = imageName[j];
				for (int c = 0; c < files.length; c++) {
					if (files[c] != null && files[c].equals(name)) {
						name_index = c;
						break;
					}
				}

				if (name_index >= 0) {
					images[name_index] = new byte[imageSize[j]];
					file_offset += is.read(images[name_index]);
				} else {
					// SKIP WASTED SPACE FDATA DATA
					file_offset += is.skip(imageSize[j]);
	
				}
			}

		} else {
			// Load each image from its own file
			for (int j = 0; j < files.length; j++) {
				if (files[j] != null) {
					DataInputStream fdata = new DataInputStream(MainMIDlet.midlet
							.getResourceAsStream('/' + files[j] + ".png"));
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					int byt;
					while ((byt = fdata.read()) >= 0)
						bs.write(byt);
					fdata.close();
					images[j] = bs.toByteArray();
				}
			}
		}
		return images;
	}

	/**
	 * Single-image variant: looks up the name in the table and reads that entry from /res.dat, or
	 * reads /filename.png without PNG_PACK. Returns null when the name is not in the table or when
	 * filename is null.
	 */
	public final static byte[] load_packaged_image_data(String filename)
			throws IOException {
		int index;
		byte[] bData = null;

		if (PNG_PACK) {
			// busqueda en res
			index = 0;
			do {
				if (filename.equals(imageName[index])) {
					InputStream is = MainMIDlet.midlet
							.getResourceAsStream("/res.dat");
					bData = new byte[imageSize[index]];
					is.skip(imageOffset[index]);
					is.read(bData, 0, imageSize[index]);
					break;
				}
				index++;
			} while (index < imageAmount);

			if (DEBUG_systems) {
				if (index == imageAmount) {
					System.err.println("TextureAtlas not found on res.dat");
				}
			}
		} else {
			if (filename != null) {
				DataInputStream fdata = new DataInputStream(MainMIDlet.midlet
						.getResourceAsStream('/' + filename + ".png"));
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				int byt;
				while ((byt = fdata.read()) >= 0)
					bs.write(byt);
				fdata.close();
				bData = bs.toByteArray();
			}
		}
		return bData;
	}

	/**
	 * A positive palette number is appended to the name, so "HERO" with palette 2 loads "HERO2",
	 * and palette 0 loads the plain name. Any failure is logged and returns null.
	 */
	public final static TextureAtlas load_image(String filename, int palette) {
		TextureAtlas img;

		try {
			if (palette > 0)
				filename += palette;
			System.out.println("Loading image: " + filename
					+ " with palette: " + (palette - 1));
			img = TextureAtlas.createAtlas(filename);
		} catch (Exception e) {
			if (TRACE_EXCP) {
				Err(e);
			}
			img = null;
		}

		return img;

	}

	/**
	 * Returns the input bytes unchanged.
	 */
	public final static byte[] pallettize(byte[] b, int palette)
			throws Exception {
		return b;
	}

	/**
	 * Big-endian: {1, 2, 3, 4} gives 0x01020304. Negative bytes are raised by 256, so -1 counts as
	 * 255.
	 */
	public final static int castByteToInteger(byte[] b) {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			n |= ((b[i] >= 0 ? (int) b[i] : b[i] + 256)) << ((3 - i) * 8);
		}
		return n;

	}

	/**
	 * Scratch buffer reused by every call of castByteToInteger(byte[], int).
	 */
	private final static byte _MY_SECRET_VARIABLE_C[] = new byte[4];

	/**
	 * Reads four bytes starting at index, so b must hold at least index + 4 bytes.
	 */
	public final static int castByteToInteger(byte[] b, int index) {
		System.arraycopy(b, index, _MY_SECRET_VARIABLE_C, 0, 4);
		return castByteToInteger(_MY_SECRET_VARIABLE_C);
	}
	
	/**
	 * Does nothing unless DEBUG_systems is set. Then the stack trace is printed, the message is
	 * stored in STR_ERROR and written to the debug store, and it is shown on screen if that is
	 * enabled.
	 */
	public static final void Err(Throwable e) {
		if (DEBUG_systems) {
			e.printStackTrace();
			MainCanvas.STR_ERROR = e.getMessage();
			DebugFile(e.getMessage());
			if (MainCanvas.DEBUG_ON_SCREEN) {
				debug_println(e.getMessage());
			}
		}

	}

	public static String last_err;

	/**
	 * Returns the saved debug log and deletes its store, so the text is read only once. With every
	 * debug flag off it returns null; when the store is missing or cannot be read it returns an
	 * empty string. The record holds an int length followed by one byte per char.
	 */
	public final String DebugRead() {
		String str = null;
		if (DEBUG_javo || DEBUG_TESTING || DEBUG_systems || DEBUG_menu || TRACE_EXCP) {

			str = "";
			RecordStore r;
			try {
				r = RecordStore.openRecordStore("debug", false);
				RecordEnumeration records = r.enumerateRecords(null, null,
						false);
				ByteArrayInputStream bytes_in = new ByteArrayInputStream(
						records.nextRecord());
				DataInputStream data_in = new DataInputStream(bytes_in);
				try {
					int n = (int) data_in.readInt();
					StringBuffer strb = new StringBuffer(n);
					for (int i = 0; i < n; i++) {
						strb.append((char) data_in.readByte());
					}
					str = strb.toString();
				} catch (IOException e) {

					e.printStackTrace();
				}
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
				return str;
			} catch (Exception e) {
				e.printStackTrace();
				return str;
			}

			// release resources
			if (r != null) {
				try {
					r.closeRecordStore();
				} catch (Exception e) {
				}
			}

			try {
				RecordStore.deleteRecordStore("debug");
			} catch (RecordStoreNotFoundException e) {
				MainCanvas.Err(e);
			}

		}
		return str;
	}

	/**
	 * DEBUG AND SAVE TEXT IN RECORDSTORE O PRINT CONSOLE
	 * 
	 * @param e
	 *            Text to save
	 */
	public static final void DebugFile(String e) {
		// Appends a message to the debug log. Without DEBUG_systems it only prints to the console.
		// Otherwise it reads the old text, appends a tab and the new message, and writes the
		// result back, creating the store with a new record when it does not exist.
		if (DEBUG_javo || DEBUG_TESTING || DEBUG_systems || DEBUG_menu || TRACE_EXCP) {
			RecordStore r = null;
			boolean add = false;
			int n = 0;
			String str_in = "";
			last_err = e;

			if (!DEBUG_systems) {
				System.out.println(e);
			} else {
				try {
					r = RecordStore.openRecordStore("debug", false);
					RecordEnumeration records = r.enumerateRecords(null, null,
							false);
					ByteArrayInputStream bytes_in = new ByteArrayInputStream(
							records.nextRecord());
					DataInputStream data_in = new DataInputStream(bytes_in);
					try {
						n = (int) data_in.readInt();
						StringBuffer strb = new StringBuffer(n);
						for (int i = 0; i < n; i++) {
							strb.append((char) data_in.readByte());
						}
						str_in = strb.toString();
					} catch (IOException e2) {

						e2.printStackTrace();
					}
				} catch (RecordStoreNotFoundException rsnf) {

					try {
						r = RecordStore.openRecordStore("debug", true);
						add = true;
					} catch (Exception e2) {
						e2.printStackTrace();
					}

				} catch (Exception e2) {
					e2.printStackTrace();
				}

				try {
					ByteArrayOutputStream bytes_out = new ByteArrayOutputStream();
					DataOutputStream data_out = new DataOutputStream(bytes_out);
					String s = str_in + "\t" + e;

					// Each char is cut to its low byte, matching the one-byte-per-char read in
					// DebugRead.
					byte[] b = new byte[s.length()];
					for (int i = 0; i < s.length(); i++) {
						b[i] = (byte) s.charAt(i);
					}

					data_out.writeInt(b.length);
					data_out.write(b);

					byte[] bytes = bytes_out.toByteArray();
					if (add) {
						r.addRecord(bytes, 0, bytes.length);
					} else {
						r.setRecord(1, bytes, 0, bytes.length);
					}

				} catch (RecordStoreException rse) {
					if (DEBUG_systems) {
						System.out.println("err3 " + rse);
					}
				} catch (Exception e1) {
					if (DEBUG_systems) {
						System.out.println("err1 " + e1);
					}

				}

				// release resources
				if (r != null) {
					try {
						r.closeRecordStore();
					} catch (Exception ex) {
						if (TRACE_EXCP) {
							Err(ex);
						}
					}

				}
			}

		}
	}

	/**
	 * Draws two nested one-pixel frames just inside the view, each in its own color.
	 */
	public final void draw_borders(GraphicsGL g) {
		g.setClip(0, 0, view_width, view_height);
		int space = 1;
		g.setColor(14856716);
		g.drawRect(space, space, view_width - 2, view_height - 2);
		space = 2;
		g.setColor(6179331);
		g.drawRect(space, space, view_width - 4, view_height - 4);
	}

	/**
	 * Integer square root by Newton steps starting at x / 3, stopping when the value repeats or
	 * after ten steps. Example: 100 goes 33, 18, 11, 10, 10 and returns 10. For x below 3 the
	 * start is 0, which already equals temp, so the loop never divides and 0 is returned.
	 */
	public static final int sqrt(int x) {
		int temp = 0;
		int v0 = x / 3;
		for (int i = 0x0A; i > 0 && temp != v0; i--) {
			temp = v0;
			v0 = (x / v0 + v0) >> 1;
		}
		return v0;
	}

	/**
	 * Shared result of vector_scale. Callers must read it before the next call.
	 */
	private static final int _normalized_vector[] = new int[2];

	public static final int _orto_vector[] = new int[2];

	/**
	 * Scales (x, y) to length NORMAL, with both components multiplied by 1024. Example: (3, 4)
	 * with NORMAL 10 gives normal 5, cte 10240 / 5 = 2048 and (6144, 8192), which is (6, 8) after
	 * shifting right by 10. A zero vector gives (0, 0).
	 */
	public static final int[] vector_scale(int x, int y, int NORMAL) {
		int normal = sqrt(x * x + y * y);
		if (normal != 0) {
			int cte = (NORMAL << 10) / normal;
			_normalized_vector[0] = (x * cte);
			_normalized_vector[1] = (y * cte);
		} else {
			_normalized_vector[0] = 0;
			_normalized_vector[1] = 0;
		}
		return _normalized_vector;
	}

	/**
	 * Milliseconds between the last two loop steps. run sets it, passes it to game.process, and
	 * the text scrolling reads it.
	 */
	public static int delta_time = 1;

	/**
	 * Returns a vector perpendicular to (x, y): (|y|, -x) for y > 0 and (|y|, x) otherwise.
	 * Example: (3, 4) gives (4, -3), and 3 * 4 + 4 * -3 = 0.
	 */
	public static final int[] vector_orto(int x, int y) {
		_orto_vector[0] = Math.abs(y);
		_orto_vector[1] = (y > 0 ? 1 : -1) * -x;
		return _orto_vector;
	}

	/**
	 * Parameters of the parabola used by cuadratic, set by cuadratic_set.
	 */
	private static int height, rate_div;

	public static final void cuadratic_set(int TIME_INTERVAL, int HEIGHT) {
		height = HEIGHT;
		rate_div = TIME_INTERVAL;
	}

	/**
	 * Returns height - 4 * height * time^2 / interval^2: the full height at time 0 and 0 at half
	 * the interval. Example: height 100, interval 1000 and time 250 give 100 - 25 = 75. height <<
	 * 2 is computed in int before it is widened to long.
	 */
	public static final int cuadratic(int time) {
		long lng = (long) (height << 2) * time;
		return height - (((int) (lng / rate_div)) * time / rate_div);
	}

	private final synchronized void loadSounds() {
	}

	/**
	 * Does nothing on LOWEND. Otherwise it draws a jagged line toward the destination in 20-pixel
	 * steps, moving each joint sideways along the perpendicular and alternating the side by the
	 * parity of the previous x. The length changes by (time & 15) - 7, from -7 to +8 pixels, so
	 * the bolt flickers between frames.
	 */
	public static final void draw_lightning(GraphicsGL g, int fromx, int fromy,
			int dest_x, int dest_y, int thickness, int ini_color, int fin_color) {
		if (!LOWEND) {
			int ini_R = (ini_color >> 16);
			int ini_G = ((ini_color >> 8) & 0xff);
			int ini_B = (ini_color & 0xff);
			int delta_R = ini_R - (fin_color >> 16);
			int delta_G = ini_G - ((fin_color >> 8) & 0xff);
			int delta_B = ini_B - (fin_color & 0xff);
			int lenX = dest_x - fromx;
			int lenY = dest_y - fromy;
			int len_total = sqrt((lenX * lenX) + (lenY * lenY))
					+ ((int) System.currentTimeMillis() & 15) - 7;
			int lx = fromx;
			int ly = fromy;
			int cx, cy, ox, oy;
			int r[] = vector_orto(lenX, lenY);
			ox = r[0];
			oy = r[1];
			if (thickness < 0) {
				thickness = 0;
			}
			for (int i = 1; i < len_total; i += 20) {
				// The sideways offset is (len_total - i) & 9, which is 0, 1, 8 or 9 pixels after
				// the shift by 10.
				r = vector_scale(ox, oy, (len_total - i) & 9);
				cx = ((lenX * i) / len_total) + fromx
						+ ((((lx & 1) != 0) ? 1 : -1) * (r[0] >> 10));
				cy = ((lenY * i) / len_total) + fromy
						+ ((((lx & 1) != 0) ? 1 : -1) * (r[1] >> 10));
				for (int j = 0; j < 2; j++) {
					// For thickness above 0, pairs of lines are drawn k pixels left and right of
					// the center, with the color going from ini_color at k = 0 to fin_color at k =
					// thickness. The j loop draws each line twice.
					for (int k = 0; k <= thickness; k++) {
						if (thickness > 0) {
							g.setColor((((ini_R - (delta_R * k) / thickness) & 255) << 16)
									| (((ini_G - (delta_G * k) / thickness) & 255) << 8)
									| (((ini_B - (delta_B * k) / thickness)) & 255));
							g.drawLine(lx - k, ly, cx - k, cy);
							g.drawLine(lx + k, ly, cx + k, cy);
						} else if (thickness == 0) {
							g.setColor(ini_color);
							g.drawLine(lx, ly, cx, cy);
						}
					}
				}
				lx = cx;
				ly = cy;
			}
		}

	}

	/**
	 * Sets every element to null so the referenced objects can be collected. A null array is
	 * ignored.
	 */
	public static final void clear_references_safely(Object p[]) {
		if (p != null) {
			int i = p.length;
			while (--i >= 0) {
				p[i] = null;
			}
		}
	}

	/**
	 * finished ends the run loop. The settings are written with setRecord, so the config record
	 * must already exist.
	 */
	public final void exit_game() {
		snd_unload_all();
		recordset_write(false);
		finished = true;
		System.exit(0);
	}

	/**
	 * Places the touch controls and recomputes all screen and view sizes. Example: with
	 * GLRenderer.ssu 1.5 the joystick center lands at x 240 * 1.5 = 360. The fire button sits
	 * fireXConst * ssu from the right edge, and its top is half the sprite height plus fireYConst
	 * * ssu above the bottom.
	 */
	protected final void sizeChanged(int w, int h) {
		// PLACE THE TOUCH CONTROLS
		fireX = trueScreenWidth - touchAction.getWidth()
				- (int) (fireXConst * GLRenderer.ssu);
		fireY = trueScreenHeight - touchAction.getHeight() / 2
				- (int) (fireYConst * GLRenderer.ssu);
		centerJoyX = (int) (centerJoyXConst * GLRenderer.ssu);
		centerJoyY = trueScreenHeight - touchImage.getHeight() / 2
				- (int) (centerJoyYConst * GLRenderer.ssu);
		CurrentPointX = (int) (centerJoyXConst * GLRenderer.ssu);
		CurrentPointY = trueScreenHeight - touchImage.getHeight() / 2
				- (int) (centerJoyYConst * GLRenderer.ssu);

		screen_width = w;
		screen_height = FORCE_160 ? 160 : h;
		view_height = screen_height;
		view_width = screen_width;
		game_width = screen_width;
		game_width_half = game_width / 2;
		view_width_half = screen_width_half = screen_width >> 1;
		view_height_half = screen_height_half = screen_height >> 1;

		// In WIDESCREEN mode with a running game, Game's dialog and view layout values are
		// recomputed from the new view height.
		if (WIDESCREEN && game != null) {
			Game.EYE_VIEW = view_height - Game.TILE_SIZE_DOUBLE;
			Game.VERTICAL_OFFSET = view_height - Game.PLAYABLE_AREA;
			Game.DIALOG_HEIGHT = LOWRES ? view_height / 3 : view_height >> 2;
			Game.DIALOG_UPPER_LEFT_Y = view_height - Game.DIALOG_HEIGHT;
			Game.BRIEFING_START_Y = LOWEND ? 15 : LOWRES ? view_height_half
					: (view_height << 1) / 3;
		}
		Game.setTileSize();
	}

	/**
	 * Called when the canvas becomes visible again. Clears paused and restarts the menu music.
	 */
	protected final void showNotify() {
		paused = false;
		unPause();
	}

	private final void unPause() {
		Game.key_buffer = 0;
		// Resetting the clock keeps the first delta_time after a resume from including the time
		// spent hidden.
		last_logic_call = System.currentTimeMillis();
		// The menu music restarts only in the menu, help and about states and only with sound on.
		// RELOAD_RESUME forces the menu sound to load again first.
		if (recordset[RECORDSET_SOUND] != 0
				&& (current_state == STATE_MENU || current_state == SUBSTATE_HELP || current_state == SUBSTATE_ABOUT)) {
			if (RELOAD_RESUME) {
				last_sound_loaded = -1;
				snd_load(SND_MENU, 0, 0);
			}
			snd_play(SND_MENU, true);
		}
		paint_it = false;
	}

	/**
	 * Stops a running game when the canvas is hidden and requests one repaint. The key buffer is
	 * cleared in both cases.
	 */
	protected final void hideNotify() {
		if (!paused) {
			stop();
			GameThreadGL.requestRepaint(this);
		}
		Game.key_buffer = 0;
	}

	/**
	 * Pauses: stops the game and every loaded sound, then calls hideNotify. RELOAD_RESUME makes
	 * the menu sound load again later.
	 */
	public final void stop() {
		System.out.println("TRACE stop 1");
		// paused is set before hideNotify runs, so hideNotify's check keeps it from calling stop a
		// second time.
		paused = true;
		if (game != null) {
			game.stop();
		}
		snd_stop_all();
		hideNotify();
		if (RELOAD_RESUME) {
			last_sound_loaded = -1;
		}
	}

	/**
	 * Main loop until finished. It handles queued touch events for both pointers, measures
	 * delta_time, runs one logic step and one sound update once the last frame has been painted,
	 * and sleeps to hold a frame of about 60 ms. Touches go to the menu handlers in the menu,
	 * level selection and paused game states, and to the joystick and buttons otherwise.
	 */
	public final void run() {
		while (!finished) {
			// LEFT POINTER: JOYSTICK WHILE PLAYING, MENU OTHERWISE
			if (pointerLeft.released) {
				// A release takes priority over other flags set in the same loop and clears them
				// all.
				pointerLeft.realpressed = false;
				pointerLeft.released = false;
				pointerLeft.pressed = false;
				pointerLeft.moved = false;
				// The paused game states route touches to the menu handlers, as do the menu and
				// level-selection states.
				if (current_state != STATE_MENU && current_state != STATE_SELECT_GAME
						&& Game.state_current != Game.STATE_PAUSED && Game.state_current != Game.STATE_PAUSED_HELP
						&& Game.state_current != Game.STATE_PAUSED_EXIT) {
					pointerReleasedLeft(pointerLeft.x, pointerLeft.y);
				} else {
					menuClickRelesead(pointerLeft.x, pointerLeft.y);
				}
			} else if (pointerLeft.realpressed && current_state != STATE_MENU
					&& current_state != STATE_SELECT_GAME && Game.state_current != Game.STATE_PAUSED
					&& Game.state_current != Game.STATE_PAUSED_HELP && Game.state_current != Game.STATE_PAUSED_EXIT) {
				// While playing, a touch held under 100 ms is checked once as a combo; after
				// that it acts as a normal joystick press.
				if (Game.state_current == Game.STATE_PLAYING) {
					if (!pointerLeft.alreadychecked
							&& System.currentTimeMillis() - pointerLeft.timer < 100) {
						checkCombos(pointerLeft.x, pointerLeft.y);
						pointerLeft.alreadychecked = true;
					} else if (System.currentTimeMillis() - pointerLeft.timer > 100) {
						pointerPressedLeft(pointerLeft.x, pointerLeft.y);
					}
				} else {
					pointerPressedLeft(pointerLeft.x, pointerLeft.y);
				}
			} else if (pointerLeft.pressed) {
				if (current_state != STATE_MENU && current_state != STATE_SELECT_GAME
						&& Game.state_current != Game.STATE_PAUSED && Game.state_current != Game.STATE_PAUSED_HELP
						&& Game.state_current != Game.STATE_PAUSED_EXIT) {
					// While a game touch stays down, pointerPressedLeft is called on every loop;
					// it only sends keys when the direction changes.
					pointerPressedLeft(pointerLeft.x, pointerLeft.y);
				} else {
					menuClickPressed(pointerLeft.x, pointerLeft.y);
					// A menu press is delivered once: pressed is cleared so the next loop does not
					// repeat it.
					pointerLeft.pressed = false;
				}
			} else if (pointerLeft.moved
					&& (current_state == STATE_MENU || current_state == STATE_SELECT_GAME
							|| Game.state_current == Game.STATE_PAUSED || Game.state_current == Game.STATE_PAUSED_HELP
							|| Game.state_current == Game.STATE_PAUSED_EXIT)) {
				menuClickMoved(pointerLeft.x, pointerLeft.y);
				pointerLeft.moved = false;
			}

			// RIGHT POINTER: BUTTONS WHILE PLAYING, MENU OTHERWISE
			if (pointerRight.released) {
				// The right pointer has no combo check, and its pressed flag is cleared before
				// dispatch, so a held fire press is handled once.
				pointerRight.released = false;
				pointerRight.pressed = false;
				pointerRight.moved = false;
				if (current_state != STATE_MENU && current_state != STATE_SELECT_GAME
						&& Game.state_current != Game.STATE_PAUSED && Game.state_current != Game.STATE_PAUSED_HELP
						&& Game.state_current != Game.STATE_PAUSED_EXIT) {
					pointerReleasedRight(pointerRight.x, pointerRight.y);
				} else {
					menuClickRelesead(pointerRight.x, pointerRight.y);
				}
			} else if (pointerRight.pressed) {
				pointerRight.pressed = false;
				if (current_state != STATE_MENU && current_state != STATE_SELECT_GAME
						&& Game.state_current != Game.STATE_PAUSED && Game.state_current != Game.STATE_PAUSED_HELP
						&& Game.state_current != Game.STATE_PAUSED_EXIT) {
					pointerPressedRight(pointerRight.x, pointerRight.y);
				} else {
					menuClickPressed(pointerRight.x, pointerRight.y);
				}
			} else if (pointerRight.moved
					&& (current_state == STATE_MENU || current_state == STATE_SELECT_GAME
							|| Game.state_current == Game.STATE_PAUSED || Game.state_current == Game.STATE_PAUSED_HELP
							|| Game.state_current == Game.STATE_PAUSED_EXIT)) {
				menuClickMoved(pointerRight.x, pointerRight.y);
				pointerRight.moved = false;
			}

			// delta_time includes the previous sleep, so it is usually close to 60.
			delta_time = (int) (System.currentTimeMillis() - last_logic_call);
			last_logic_call = System.currentTimeMillis();
			// Logic runs only after paint has cleared paint_it. If painting lags, the loop keeps
			// polling input and sleeping without advancing the game.
			if (!paint_it) {
				if (!paused && current_state == STATE_INGAME && game != null) {
					game.process(delta_time);
				}
				snd_process();
				paint_it = true;
				GameThreadGL.requestRepaint(this);
			}
			GameThreadGL.yield();
			// When any of these three device flags is set, paint_it is cleared right after the
			// repaint request, so logic runs on every loop even if no frame was drawn.
			if (SIEMENS || SAMSUNG || SHARP) {
				paint_it = false;
			}
			try {
				// Sleeps for the rest of a 60 ms frame: a 20 ms step sleeps 40 ms, and any step of
				// 55 ms or more sleeps 5 ms.
				if (delta_time < 55) {
					GameThreadGL.sleep(60 - delta_time);
				} else {
					GameThreadGL.sleep(5L);
				}
			} catch (InterruptedException e) {
				if (TRACE_EXCP) {
					Err(new Exception("run not serially -> "
							+ e.getMessage()));
				}
			}
		}
	}

	/**
	 * Platform draw entry point: creates the shared GraphicsGL once, then paints.
	 */
	protected void drawAza(Canvas c) {
		if (graphics == null) {
			graphics = new GraphicsGL();
		}
		paint(graphics);
	}

	/**
	 * Clears an area 150 pixels larger than the screen, draws the current state only when run has
	 * finished a logic step, and then overlays the touch controls while in game.
	 */
	public final void paint(GraphicsGL g) {
		g.setColor(0);
		g.setClip(0, 0, screen_width + 150, screen_height + 150);
		g.fillRect(0, 0, screen_width + 150, screen_height + 150);
		int last_orientation = recordset[RECORDSET_ORIENTATION];
		if (paint_it) {
			// The transition shows the loading screen for 1000 ms from the time set_state stored
			// in delay, then switches to STATE_INGAME.
			if (current_state == STATE_TRANSITION) {
				Game.draw_loading(g, (int) (System.currentTimeMillis() - delay), 1000);
				if (System.currentTimeMillis() - delay > 1000) {
					set_state(STATE_INGAME);
				}
			} else if (current_state == STATE_INGAME) {
				try {
					game.paint(g);
				} catch (Exception e1) {
					if (TRACE_EXCP) {
						Err(new Exception("paint -> " + e1.getMessage()));
					}
				}
			} else {
				// The menu and level selection objects are created on first paint if set_state has
				// not already made them.
				if (current_state == STATE_MENU) {
					if (menu == null) {
						menu = new MenuTouch(this, 0);
					}
					menu.paint(g);
				}
				if (current_state == STATE_SELECT_GAME) {
					if (select_game == null) {
						select_game = new MenuLevelSelection(this, 0);
					}
					select_game.paint(g);
				} else if ((current_state & STATE_OTHERS) != 0) {
					paint_others(g);
				}
			}
			paint_it = false;
		}
		if (WIDESCREEN && last_orientation == recordset[RECORDSET_ORIENTATION]
				&& recordset[RECORDSET_ORIENTATION] != ORIENTATION_COUNTERCLOCKWISE
				&& recordset[RECORDSET_ORIENTATION] == ORIENTATION_PORTRAIT) {
		}
		if (FORCE_PLEASE_WAIT && draw_please_wait) {
			draw_loading(g);
		}
		g.setClip(0, 0, view_width, view_height);

		// TOUCH CONTROLS OVERLAY
		if (current_state == STATE_INGAME && Game.state_current != Game.STATE_PAUSED
				&& Game.state_current != Game.STATE_PAUSED_HELP && Game.state_current != Game.STATE_PAUSED_EXIT) {
			// Icons sit in two slots at the top right: the first at offx + 10 and the second one
			// icon width plus 10 further right. Example: view width 800 and icon width 40 give
			// offx 690, with slots at 700 and 750.
			int offx = view_width - 30 - touchIconBack.getWidth() * 2;
			g.drawImage(touchImage, centerJoyX - (touchImage.getWidth() >> 1),
					centerJoyY - (touchImage.getHeight() >> 1), 0);
			g.drawImage(touchJoy, CurrentPointX - (touchJoy.getWidth() >> 1),
					CurrentPointY - (touchJoy.getHeight() >> 1), 0);
			// Pause and play icons go in the second slot, and any other left icon goes in the
			// first.
			if (touchIconLeft != -1) {
				if (touchIconLeft != ICON_PAUSE && touchIconLeft != ICON_PLAY) {
					g.drawImage(touchIconLeft == ICON_OK ? touchIconOk
							: touchIconLeft == ICON_PAUSE ? touchIconPause : touchIconPlay,
							offx + 10, 10, 0);
				} else {
					g.drawImage(touchIconLeft == ICON_OK ? touchIconOk
							: touchIconLeft == ICON_PAUSE ? touchIconPause : touchIconPlay,
							offx + 10 + touchIconBack.getWidth() + 10, 10, 0);
				}
			}
			// A requested right icon shows back in the first slot and sets iconIsBack, which
			// pointerPressedRight reads to map taps. With no right icon, the pause icon goes in
			// the second slot.
			if (touchIconRight != -1) {
				iconIsBack = true;
				g.drawImage(touchIconBack, offx + 10, 10, 0);
			} else {
				iconIsBack = false;
				g.drawImage(touchIconPause, offx + 10 + touchIconBack.getWidth() + 10, 10, 0);
			}
			// The fire button is hidden while loading, during the briefing, and when the left icon
			// is pause or play. Its sprite holds the normal image in the top half and the pressed
			// image in the bottom half.
			if (touchIconLeft != ICON_PAUSE && touchIconLeft != ICON_PLAY
					&& Game.state_current != Game.STATE_LOADING_GAME && Game.state_current != Game.STATE_LOADING_LEVEL
					&& Game.state_current != Game.STATE_BRIEFING) {
				if (fireIsPressed) {
					g.drawRegion(touchAction, 0, touchAction.getHeight() / 2,
							touchAction.getWidth(), touchAction.getHeight() / 2, 0,
							fireX, fireY, 0);
				} else {
					g.drawRegion(touchAction, 0, 0, touchAction.getWidth(),
							touchAction.getHeight() / 2, 0, fireX, fireY, 0);
				}
			}
			// Requests are used up here, so the icons vanish on the next frame unless
			// draw_inGamecommands is called again.
			touchIconRight = -1;
			touchIconLeft = -1;
		}
	}

	/**
	 * Recenters the knob and releases the key for the last direction. With no direction held,
	 * getCorrectKeyCode(-1) gives -1, which keyReleased turns into action 0.
	 */
	public void pointerReleasedLeft(int x, int y) {
		MenuIsPressed = false;
		CurrentPointX = centerJoyX;
		CurrentPointY = centerJoyY;
		int pos = getCorrectKeyCode(OldPos);
		keyReleased(pos);
		OldPos = -1;
	}

	/**
	 * Approximates sqrt(dx^2 + dy^2) without a square root, using weights scaled by 1024 and a
	 * correction when the larger side is under 16 times the smaller. Example: (3, 4) gives 4028 +
	 * 1323 - 160 = 5191, and (5191 + 512) >> 10 = 5.
	 */
	public int approx_distance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int min;
		int max;
		if (dx < dy) {
			min = dx;
			max = dy;
		} else {
			min = dy;
			max = dx;
		}
		int approx = (max * 1007) + (min * 441);
		if (max < (min << 4)) {
			approx -= (max * 40);
		}
		return (approx + 512) >> 10;
	}

	/**
	 * Returns a point at distance r along angle a in degrees, with both coordinates scaled by 1024
	 * through the sine table. x and y do not affect the result. The result is the shared fixedpos
	 * array.
	 */
	public int[] intersect(int x, int y, int r, int a) {
		fixedpos[0] = cos(a) * r;
		fixedpos[1] = sin(a) * r;
		return fixedpos;
	}

	/**
	 * Sine of an angle in degrees from the quarter table, scaled by 1024, at 4-degree resolution.
	 * Example: 30 uses index 30 >> 2 = 7 and returns 491; 120 uses 22 - 7 = 15 and returns 899;
	 * 210 returns -491.
	 */
	public static final int sin(int angle) {
		angle %= 360;
		int ang = (angle % 90) >> 2;
		if (angle < 90) {
			return SINE[ang];
		} else if (angle < 180) {
			return SINE[SINE_COUNT - ang];
		} else if (angle < 270) {
			return -SINE[ang];
		} else {
			return -SINE[SINE_COUNT - ang];
		}
	}

	/**
	 * Returns a value from from up to but not including to, advancing quick_seed by one step. When
	 * from equals to it returns from without advancing.
	 */
	public static final int rand(int from, int to) {
		if (to - from != 0) {
			quick_seed = (long) QUICK_A * quick_seed + QUICK_B;
			long ans = (quick_seed << 16) / Integer.MAX_VALUE;
			if (ans < 0) {
				ans = -ans;
			}
			ans %= (long) (to - from);
			from = (int) (from + ans);
		}
		return from;
	}

	/**
	 * Angle of (x, y) in the 1024-scaled radians of the PI constants, from 0 up to about 2 * PI,
	 * interpolated linearly within each octant. Example: (-1, 0) gives 2412 + 804 = 3216, about
	 * PI. A negative y mirrors the angle into the lower half.
	 */
	public static final int atan(int x, int y) {
		int abs_y = y;
		if (y < 0) {
			abs_y = -y;
		}
		int p1;
		int p2;
		int angle;
		if (x >= 0) {
			p1 = x - abs_y;
			p2 = x + abs_y;
			// Octant approximation scaled by 1024: x=1, y=1 gives p1=0 and angle PI_Q, about π/4.
			// x=0, y=0 has no direction and gives 0.
			angle = (p2 == 0) ? 0 : PI_Q - ((((p1 << 10) / p2) * PI_Q) >> 10);
		} else {
			p1 = x + abs_y;
			p2 = abs_y - x;
			angle = PI_34 - ((((p1 << 10) / p2) * PI_Q) >> 10);
		}
		// Example: (1, -1) gives 804 first, then 3217 - 804 + 3217 = 5630.
		if (y < 0) {
			angle = PI - angle + PI;
		}
		return angle;
	}

	/**
	 * Cosine, by shifting the sine a quarter turn.
	 */
	public static final int cos(int angle) {
		return sin(angle + 90);
	}

	/**
	 * Releases go to the level selection in that state, otherwise to this canvas's menu, otherwise
	 * to Game's in-game menu. Each path clears the pressed flag and the game key buffer.
	 */
	public void menuClickRelesead(int x, int y) {
		System.out.println("TRACE menuClickRelesead 1");
		if (current_state == STATE_SELECT_GAME) {
			select_game.release(x, y);
			MenuIsPressed = false;
			Game.key_buffer = 0;
		} else if (menu != null) {
			menu.release(x, y);
			MenuIsPressed = false;
			Game.key_buffer = 0;
		} else if (Game.Gamemenu != null) {
			Game.Gamemenu.release(x, y);
			MenuIsPressed = false;
			Game.key_buffer = 0;
		}
	}

	public void menuClickMoved(int x, int y) {
		if (current_state == STATE_SELECT_GAME) {
			select_game.move(x, y);
		} else if (menu != null) {
			menu.move(x, y);
		} else if (Game.Gamemenu != null) {
			Game.Gamemenu.move(x, y);
		}
	}

	/**
	 * A press that arrives while MenuIsPressed is still set is treated as the release of the
	 * earlier press.
	 */
	public void menuClickPressed(int x, int y) {
		if (MenuIsPressed) {
			menuClickRelesead(x, y);
		} else if (current_state == STATE_SELECT_GAME) {
			select_game.press(x, y);
			MenuIsPressed = true;
		} else if (menu != null) {
			menu.press(x, y);
			MenuIsPressed = true;
		} else if (Game.Gamemenu != null) {
			Game.Gamemenu.press(x, y);
			MenuIsPressed = true;
		}
	}

	/**
	 * Quick-tap version of pointerPressedLeft: it moves the knob the same way but sends the
	 * direction once as a combo key. Left and right (codes 11 and 13) are not used for combos; for
	 * them the flags are cleared and a normal joystick press is made.
	 */
	public void checkCombos(int x, int y) {
		MenuIsPressed = false;
		if (radius == -1) {
			radius = (touchImage.getWidth() >> 1) - (touchJoy.getWidth() >> 1);
		}
		CurrentPointX = x;
		CurrentPointY = y;
		// Screen y grows downward, so y is flipped and made relative to the pad center, which
		// gives positive values above the center as atan expects.
		int fakeY = trueScreenHeight - y;
		int centerY = trueScreenHeight - centerJoyY;
		int relX = x - centerJoyX;
		fakeY -= centerY;
		// Converts atan's 1024-scaled radians to degrees: 804, a quarter of PI, gives 804 * 180 /
		// 314 = 460, then 460 * 100 >> 10 = 44.
		int angle = ((atan(relX, fakeY) * 180 / 314) * 100) >> 10;
		// KEEP THE STICK INSIDE THE PAD
		if (approx_distance(relX, fakeY) > radius) {
			fixedpos = intersect(relX, fakeY, radius, angle);
			CurrentPointX = (fixedpos[0] >> 10) + centerJoyX;
			CurrentPointY = centerJoyY - (fixedpos[1] >> 10);
		}
		int newPos = Calculate_pos(x, y, centerJoyX, centerJoyY);
		int pos = getCorrectKeyCode(newPos);
		if (pos != 11 && pos != 13) {
			keyPressed(pos, true);
		} else {
			pointerLeft.alreadychecked = false;
			pointerLeft.realpressed = false;
			pointerPressedLeft(pointerLeft.x, pointerLeft.y);
		}
	}

	public void pointerPressedLeft(int x, int y) {
		MenuIsPressed = false;
		if (radius == -1) {
			radius = (touchImage.getWidth() >> 1) - (touchJoy.getWidth() >> 1);
		}
		CurrentPointX = x;
		CurrentPointY = y;
		int fakeY = trueScreenHeight - y;
		int centerY = trueScreenHeight - centerJoyY;
		int relX = x - centerJoyX;
		fakeY -= centerY;
		int angle = ((atan(relX, fakeY) * 180 / 314) * 100) >> 10;
		// KEEP THE STICK INSIDE THE PAD
		if (approx_distance(relX, fakeY) > radius) {
			fixedpos = intersect(relX, fakeY, radius, angle);
			CurrentPointX = (fixedpos[0] >> 10) + centerJoyX;
			CurrentPointY = centerJoyY - (fixedpos[1] >> 10);
		}
		int newPos = Calculate_pos(x, y, centerJoyX, centerJoyY);
		// Keys are sent only when the direction changes. The old direction's key is released
		// before the new one is pressed, so at most one direction key is held.
		if (newPos != OldPos) {
			int pos = getCorrectKeyCode(newPos);
			if (OldPos != -1) {
				keyReleased(getCorrectKeyCode(OldPos));
			}
			keyPressed(pos);
			OldPos = newPos;
		}
	}

	/**
	 * Map a joystick direction to a key code
	 */
	public int getCorrectKeyCode(int i) {
		// Direction numbers from Calculate_pos map to key codes: 1 left 11, 2 up 9, 3 up-left 8, 4
		// right 13, 5 up-right 10, 6 down 15, 7 down-left 14, 8 down-right 16, and 0 or -1 to -1.
		// keyPressed turns only 9, 11, 13 and 15 into direction actions, so diagonals give action
		// 0.
		switch (i) {
		case 1:
			return 11;
		case 2:
			return 9;
		case 3:
			return 8;
		case 4:
			return 13;
		case 5:
			return 10;
		case 6:
			return 15;
		case 7:
			return 14;
		case 8:
			return 16;
		default:
			return -1;
		}
	}

	/**
	 * Get the joystick direction of a point relative to the pad center
	 */
	public int Calculate_pos(int x, int y, int px, int py) {
		// Classifies the touch by quadrant, then compares its distance to the horizontal and
		// vertical points at the same radius and to the diagonal point at half that radius. The
		// diagonal distance is counted double, so a diagonal wins only when clearly nearer.
		// Example: center (100, 100) and touch (60, 90) give distances 10, 50 and 44, so 1 is
		// returned.
		int pos;
		int posx = x - px;
		int posy = y - py;
		int distance = Distance_point_to_point(x, y, px, py);
		int d1;
		int d2;
		int d3;
		if (posx < 0 && posy < 0) {
			d1 = Distance_point_to_point(x, y, px - distance, py);
			d2 = Distance_point_to_point(x, y, px, py - distance);
			d3 = Distance_point_to_point(x, y, px - distance / 2, py - distance / 2) * 2;
			if (d1 < d2 && d1 < d3) {
				pos = 1;
			} else if (d2 < d1 && d2 < d3) {
				pos = 2;
			} else {
				pos = 3;
			}
		} else if (posx > 0 && posy < 0) {
			d1 = Distance_point_to_point(x, y, px + distance, py);
			d2 = Distance_point_to_point(x, y, px, py - distance);
			d3 = Distance_point_to_point(x, y, px + distance / 2, py - distance / 2) * 2;
			if (d1 < d2 && d1 < d3) {
				pos = 4;
			} else if (d2 < d1 && d2 < d3) {
				pos = 2;
			} else {
				pos = 5;
			}
		} else if (posx < 0 && posy > 0) {
			d1 = Distance_point_to_point(x, y, px - distance, py);
			d2 = Distance_point_to_point(x, y, px, py + distance);
			d3 = Distance_point_to_point(x, y, px - distance / 2, py + distance / 2) * 2;
			if (d1 < d2 && d1 < d3) {
				pos = 1;
			} else if (d2 < d1 && d2 < d3) {
				pos = 6;
			} else {
				pos = 7;
			}
		} else if (posx > 0 && posy > 0) {
			d1 = Distance_point_to_point(x, y, px + distance, py);
			d2 = Distance_point_to_point(x, y, px, py + distance);
			d3 = Distance_point_to_point(x, y, px + distance / 2, py + distance / 2) * 2;
			if (d1 < d2 && d1 < d3) {
				pos = 4;
			} else if (d2 < d1 && d2 < d3) {
				pos = 6;
			} else {
				pos = 8;
			}
		} else {
			// A touch exactly on either axis through the center, including the center itself,
			// gives 0, which maps to no key.
			pos = 0;
		}
		return pos;
	}

	/**
	 * Euclidean distance, truncated to an int.
	 */
	public int Distance_point_to_point(int x1, int y1, int x2, int y2) {
		int dx_q = Math.abs(x1 - x2) * Math.abs(x1 - x2);
		int dy_q = Math.abs(y1 - y2) * Math.abs(y1 - y2);
		return (int) Math.sqrt(dx_q + dy_q);
	}

	/**
	 * Releases fire (code 12, action 23) only if it was pressed.
	 */
	public void pointerReleasedRight(int x, int y) {
		MenuIsPressed = false;
		if (fireIsPressed) {
			keyReleased(12);
			fireIsPressed = false;
		}
	}

	public void pointerPressedRight(int x, int y) {
		MenuIsPressed = false;
		if (current_state == STATE_INGAME) {
			// The fire hit box spans one button width left and right of fireX and one width down
			// from fireY. During play it sends code 12 (action 23); in other game states it sends
			// the left command.
			if (x >= fireX - touchAction.getWidth()
					&& x <= fireX + touchAction.getWidth() && y >= fireY
					&& y <= fireY + touchAction.getWidth()) {
				fireIsPressed = true;
				if (Game.state_current == Game.STATE_PLAYING) {
					keyPressed(12);
				} else {
					keyPressed(-6);
				}
			} else {
				// Icon taps are sent as an immediate press and release of the soft command codes.
				// With the back icon shown, the second slot gives -6 (left command) and the first
				// gives -7 (right command); otherwise the first slot gives -6 and the second -7.
				int offx = view_width - 30 - touchIconBack.getWidth() * 2;
				if (iconIsBack) {
					if (x >= offx + 10 + touchIconBack.getWidth() + 10
							&& x <= offx + 10 + touchIconBack.getWidth() + 10 + touchIconBack.getWidth()
							&& y >= 10 && y <= touchIconBack.getHeight() + 10) {
						keyPressed(-6);
						keyReleased(-6);
					} else if (x >= offx && x <= touchIconBack.getWidth() + offx
							&& y >= 10 && y <= touchIconBack.getHeight() + 10) {
						keyPressed(-7);
						keyReleased(-7);
					}
				} else if (x >= offx && x <= touchIconBack.getWidth() + offx
						&& y >= 10 && y <= touchIconBack.getHeight() + 10) {
					keyPressed(-6);
					keyReleased(-6);
				} else if (x >= offx + 10 + touchIconBack.getWidth() + 10
						&& x <= offx + 10 + touchIconBack.getWidth() + 10 + touchIconBack.getWidth()
						&& y >= 10 && y <= touchIconBack.getHeight() + 10) {
					keyPressed(-7);
					keyReleased(-7);
				}
			}
		}
	}

	/**
	 * Clears the screen and writes the loading text centered in the small font, unless
	 * DEFAULT_FONT is set. It also clears draw_please_wait.
	 */
	public static final void draw_loading(GraphicsGL g) {
		draw_please_wait = false;
		draw_with(g, 0);
		String str = lang_get(str_LOADING);
		if (!DEFAULT_FONT) {
			set_font(FONT_TYPE_SMALL);
			draw_string(g, str, view_width_half, view_height_half, FONT_ALIGN_CENTER);
		}
	}

	/**
	 * Acts only with FORCE_PLEASE_WAIT: sets the flag and asks for a repaint, and paint then shows
	 * the loading screen once.
	 */
	public final void force_paint_loading() {
		if (FORCE_PLEASE_WAIT && !draw_please_wait) {
			draw_please_wait = true;
			GameThreadGL.requestRepaint(this);
		}
	}

	/**
	 * Switches the screen state, loading and releasing what each state needs. current_state is
	 * assigned only at the end, so code in between still sees the previous state. Every path
	 * except the LOWEND credits detour resets last_logic_call, actionKey and paint_it.
	 */
	public final void set_state(int state) {
		String s = null;
		if (DEBUG_FRAMEWORK) {
			System.out.print("MainCanvas.set_state( " + state + " )");
		}
		// A loading screen is requested when leaving any state other than the logo state and the
		// transition.
		if (current_state != STATE_OTHERS && current_state != STATE_TRANSITION) {
			force_paint_loading();
		}
		if (state == STATE_INGAME) {
			if (DEBUG_FRAMEWORK) {
				System.out.println("- - - - Setting state STATE_INGAME - - - -");
			}
			// Entering the game frees the menu and any previous game, collects garbage and builds
			// a new Game in the saved game mode.
			if (menu != null) {
				menu.unload();
				menu = null;
			}
			select_game = null;
			Game.destroy();
			System.gc();
			if (DEBUG_MEMORY_CONSTRAINS) {
				System.gc();
				long mem_available = Runtime.getRuntime().freeMemory();
				game = Game.initialize(this, recordset[RECORDSET_GAME_MODE]);
				System.gc();
				System.out.println("Memory used by Game instance = "
						+ (mem_available - Runtime.getRuntime().freeMemory())
						+ " bytes");
				System.out.println("....Memory ussage: "
						+ (Runtime.getRuntime().totalMemory() - Runtime
								.getRuntime().freeMemory()));
			} else {
				game = Game.initialize(this, recordset[RECORDSET_GAME_MODE]);
			}
		} else if (state == STATE_MENU) {
			if (DEBUG_FRAMEWORK) {
				System.out.println("- - - - About to load menu - - - -");
			}
			// The logo sound is no longer needed once the menu starts.
			if (!SOUND_SINGLE) {
				snd_unload(SND_LOGO);
			}
			Game.destroy();
			game = null;
			System.gc();
			try {
				if (!LOWEND && state == STATE_MENU) {
					end_game = false;
				}
				if (!LOWEND) {
					if (menu == null) {
						menu = new MenuTouch(this, 0);
					} else {
						menu.initialize(0);
					}
				} else {
					if (menu == null) {
						menu = new MenuTouch(this, 0);
					}
					// On LOWEND a won game goes to the credits instead. The nested call sets
					// current_state itself, and the return keeps this call from overwriting it
					// with STATE_MENU.
					if (end_game) {
						if (DEBUG_FRAMEWORK) {
							System.out
									.println("Ganaste el juego!!! -> ENTRANDO A LOS CREDITOS!!!");
						}
						set_state(SUBSTATE_ABOUT);
						end_game = false;
						return;
					}
				}
				snd_play(SND_MENU, true);
			} catch (Exception e) {
				if (TRACE_EXCP) {
					Err(new Exception("set_state(STATE_MENU) -> "
							+ e.getMessage()));
				}
			}
			left_cmd = ICON_OK;
			right_cmd = ICON_BACK;
		} else if (state == STATE_TRANSITION) {
			if (DEBUG_FRAMEWORK) {
				System.out.println("- - - - Setting state STATE_TRANSITION - - - -");
			}
			// delay marks the start of the 1000 ms loading display drawn by paint.
			delay = System.currentTimeMillis();
		} else if ((state & STATE_OTHERS) != 0) {
			// SUBSTATE_GFLOGO is 64, the same value as STATE_OTHERS. The logo is loaded once and
			// wrapped as a single sprite covering the whole image, and its timer starts at that
			// point; entering the state again while the logo is loaded keeps the old timer.
			if (state == SUBSTATE_GFLOGO) {
				if (DEBUG_FRAMEWORK) {
					System.out.println("- - - - Setting state SUBSTATE_GFLOGO - - - -");
				}
				if (recordset[RECORDSET_SOUND] != 0) {
					snd_play(SND_LOGO, false);
				}
				if (img_logo == null) {
					img_logo = load_image(PNG_LOGO, 0);
					img_logo.WholeSprite.add(new SpriteGL("0", 0, 0,
							img_logo.imageWidth, img_logo.imageHeight,
							GLRenderer.ssu, img_logo));
					img_logo.setupSprite();
					delay = System.currentTimeMillis();
				}
				draw_please_wait = false;
			} else if (state != SUBSTATE_FIRST_LOAD) {
				// Help and about, and any other state with bit 64 that is not a first-launch
				// prompt, get a menu object, the text to scroll, and the pause and back commands.
				// STATE_SELECT_GAME (999) also has bit 64, so it passes here with no text.
				if (state != SUBSTATE_FIRST_SCREEN && state != SUBSTATE_FIRST_SCREEN_LANG) {
					if (DEBUG_FRAMEWORK) {
						System.out.println("- - - - Setting state " + state + "- - - -");
					}
					if (menu == null) {
						menu = new MenuTouch(this, 0);
					}
					if (state == SUBSTATE_HELP) {
						s = lang_get(str_HELP_TEXT);
					} else if (state == SUBSTATE_ABOUT) {
						s = CREDITS_STRING;
					}
					text_to_show = s;
					left_cmd = ICON_PAUSE;
					right_cmd = ICON_BACK;
					play = true;
				} else if (state == SUBSTATE_FIRST_SCREEN && DEBUG_FRAMEWORK) {
					System.out.println("- - - - Setting state SUBSTATE_FIRST_SCREEN - - - -");
				}
				// The scroll restarts from 0 for every state that reaches this line, including the
				// prompts. SUBSTATE_FIRST_LOAD skips it.
				str_scroll = 0;
			}
		}
		last_logic_call = System.currentTimeMillis();
		current_state = state;
		actionKey = 0;
		paint_it = false;
	}

	/**
	 * Draws the logo, the first-launch sound and language prompts, and the scrolling help and
	 * about texts, and moves to the next state when each is done. It runs inside paint, so a state
	 * change made here takes effect on the next frame.
	 */
	public final void paint_others(GraphicsGL g) {
		set_font(FONT_TYPE_SMALL);
		if (current_state == SUBSTATE_GFLOGO) {
			draw_with(g, 0);
			g.drawImage(img_logo, screen_width_half - (img_logo.getWidth() >> 1),
					screen_height_half - (img_logo.getHeight() >> 1), 0);
			// After DELAY_DEFAULT ms the logo is dropped and the menu starts.
			if (System.currentTimeMillis() - delay > DELAY_DEFAULT) {
				img_logo = null;
				set_state(STATE_MENU);
			}
		} else if (current_state != SUBSTATE_ABOUT && current_state != SUBSTATE_HELP) {
			if (current_state == SUBSTATE_FIRST_SCREEN) {
				// SOUND ON / OFF PROMPT
				if (actionKey != 23) {
					draw_with(g, 0);
					draw_string(g, (cursor_pos == 0 ? "<" : "")
							+ lang_get(str_SOUND_ON) + (cursor_pos == 0 ? ">" : ""),
							view_width_half, view_height_half - 10, FONT_ALIGN_CENTER);
					draw_string(g, (cursor_pos == 1 ? "<" : "")
							+ lang_get(str_SOUND_OFF) + (cursor_pos == 1 ? ">" : ""),
							view_width_half, view_height_half + 10, FONT_ALIGN_CENTER);
					draw_commands(g, ICON_OK, -1);
				} else if (actionKey == 23) {
					// Choosing sound on loads the sounds and passes through SUBSTATE_FIRST_LOAD,
					// which draws one loading frame before the logo. Choosing sound off saves the
					// setting right away and goes straight to the logo.
					game_first_launch = false;
					if (cursor_pos == 0) {
						draw_loading(g);
						recordset[RECORDSET_SOUND] = 1;
						loadSounds();
						set_state(SUBSTATE_FIRST_LOAD);
					} else {
						recordset[RECORDSET_SOUND] = 0;
						recordset_write(false);
						set_state(SUBSTATE_GFLOGO);
					}
				}
			} else if (current_state == SUBSTATE_FIRST_SCREEN_LANG) {
				// LANGUAGE PROMPT
				if (actionKey != 23) {
					draw_with(g, 0);
					// The language names are stacked around the middle of the screen: with height
					// 480, line height 20 and five languages, the first is at (480 - 100) / 2 =
					// 190, then 210, and so on.
					for (int i = 0; i < lang_count; i++) {
						draw_string(g, (cursor_pos == i ? "<" : "")
								+ lang_get(i + str_LANG1) + (cursor_pos == i ? ">" : ""),
								screen_width_half,
								((screen_height - currentFont.getLineHeight() * lang_count) >> 1)
										+ currentFont.getLineHeight() * i, FONT_ALIGN_CENTER);
					}
					draw_commands(g, ICON_OK, -1);
				} else if (actionKey == 23) {
					// Loads the chosen language, saves the settings and opens the sound prompt
					// with the cursor on the second option.
					lang_init(cursor_pos);
					recordset_write(false);
					cursor_pos = 1;
					set_state(SUBSTATE_FIRST_SCREEN);
				}
			} else if (current_state == SUBSTATE_FIRST_LOAD) {
				if (DEBUG_FRAMEWORK) {
					System.out.println("- - - - SUBSTATE_FIRST_LOAD - - - -");
				}
				draw_loading(g);
				set_state(SUBSTATE_GFLOGO);
			}
		} else {
			// HELP AND ABOUT SCROLLING TEXT
			draw_with(g, 0);
			// str_scroll -1 marks the text as finished.
			if (this.text_to_show != null && str_scroll >= 0) {
				// The left command toggles play, and ABORT_SCROLL stops further increments.
				if (play && str_scroll < Integer.MAX_VALUE) {
					if (actionKey != 23 && actionKey != 20) {
						// Each frame adds delta_time * 16 to str_scroll, so a 60 ms frame moves
						// 960 / 1024 of a pixel. FAST_SCROLL divides the step by 4 and SLOW_SCROLL
						// doubles it. While action 23 or 20 is held, the step is delta_time * 128,
						// eight times faster.
						int real_delta = delta_time << 9;
						if (FAST_SCROLL) {
							real_delta >>= 2;
						} else if (SLOW_SCROLL) {
							real_delta <<= 1;
						}
						str_scroll += real_delta >> 5;
					} else {
						str_scroll += delta_time << 7;
					}
				}
				// The text box starts a quarter of the way down the view (at 43 on LOWRES) and
				// stops ICON_HEIGHT above the bottom.
				int posy = (view_height >> 2) + 3;
				if (LOWRES) {
					posy = 43;
				}
				// Returns true once the text has scrolled off. After the right command has set
				// ABORT_SCROLL, the value passed is Integer.MAX_VALUE >> 10 = 2097151, far beyond
				// the height of a normal box plus its text, so the screen closes at once.
				if (draw_multiline_string(g, text_to_show, screen_width >> 4, posy,
						screen_width - (screen_width >> 3), view_height - posy - ICON_HEIGHT,
						str_scroll >> 10, FONT_ALIGN_CENTER, false)) {
					// The state is set directly here rather than through set_state, so the menu is
					// re-initialized in place and none of set_state's sound or loading logic runs.
					draw_loading(g);
					menu.initialize(0);
					current_state = STATE_MENU;
					str_scroll = -1;
				}
			}
			draw_bottom_bar(g);
			draw_commands(g, left_cmd, right_cmd);
		}
	}

	/**
	 * Draws an upward chevron with a one-pixel shadow offset down and to the right, centered half
	 * a line above y. A device flag nudges it left by 1 and up by 2.
	 */
	public final void draw_up_arrow(GraphicsGL g, int x, int y, int w, int h, int c1, int c2) {
		int v_center = y - currentFont.getLineHeight() / 2;
		if (ERICSSON_Z600) {
			x--;
			v_center -= 2;
		}
		// SHADOW
		g.setColor(c2);
		g.drawLine(x + 1, v_center + 1 - h / 4, x + 1 + w / 2, v_center + 1 + h / 2);
		g.drawLine(x + 1, v_center + 1 - h / 4, x + 1 - w / 2, v_center + 1 + h / 2);
		g.setColor(c1);
		g.drawLine(x, v_center - h / 4, x + w / 2, v_center + h / 2);
		g.drawLine(x, v_center - h / 4, x - w / 2, v_center + h / 2);
	}

	/**
	 * Same as draw_up_arrow, with the chevron pointing down.
	 */
	public final void draw_down_arrow(GraphicsGL g, int x, int y, int w, int h, int c1, int c2) {
		int v_center = y - currentFont.getLineHeight() / 2;
		if (ERICSSON_Z600) {
			x--;
			v_center -= 2;
		}
		// SHADOW
		g.setColor(c2);
		g.drawLine(x + w / 2 + 1, v_center - h / 2 + 1, x + 1, v_center + h / 4 + 1);
		g.drawLine(x - w / 2 + 1, v_center - h / 2 + 1, x + 1, v_center + h / 4 + 1);
		g.setColor(c1);
		g.drawLine(x + w / 2, v_center - h / 2, x, v_center + h / 4);
		g.drawLine(x - w / 2, v_center - h / 2, x, v_center + h / 4);
	}

	/**
	 * Only records the icons for the touch overlay drawn at the end of paint.
	 */
	public final void draw_inGamecommands(GraphicsGL g, int left_ico, int right_ico) {
		touchIconRight = right_ico;
		touchIconLeft = left_ico;
	}

	/**
	 * Icons are placed in the bottom corners, 2 pixels from the edges, and a negative icon is
	 * skipped. One device flag swaps left and right.
	 */
	public final void draw_commands(GraphicsGL g, int left_ico, int right_ico) {
		if (MOTOROLA) {
			if (left_ico >= 0) {
				draw_icon(g, left_ico, view_width - ICON_WIDTH - 2, view_height - ICON_HEIGHT - 2);
			}
			if (right_ico >= 0) {
				draw_icon(g, right_ico, 2, view_height - ICON_HEIGHT - 2);
			}
		} else {
			if (left_ico >= 0) {
				draw_icon(g, left_ico, 2, view_height - ICON_HEIGHT - 2);
			}
			if (right_ico >= 0) {
				draw_icon(g, right_ico, view_width - ICON_WIDTH - 2, view_height - ICON_HEIGHT - 2);
			}
		}
	}

	/**
	 * Fills the red strip at the bottom. Because bars_height is black_height plus red_height, posy
	 * is screen_height - red_height: 480 - 18 = 462 on a 480 pixel screen with the default icon
	 * height.
	 */
	public static final void draw_bottom_bar(GraphicsGL g) {
		g.setClip(0, 0, screen_width, screen_height);
		int posy = screen_height - bars_height + black_height;
		g.setColor(11347490);
		g.fillRect(0, posy, screen_width, red_height);
	}

	/**
	 * Ordinary key press, not a combo.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		keyPressed(keyCode, false);
	}

	/**
	 * Translates a key code into an action and routes it by state; it is ignored while paused. It
	 * is synchronized with keyReleased, so both update actionKey under one lock. The action also
	 * ends up in actionKey, which the text and prompt screens read during paint.
	 */
	protected final synchronized void keyPressed(int keyCode, boolean justCombos) {
		if (!paused) {
			// Letter codes are also kept in key_raw.
			if ((keyCode >= 'A' && keyCode <= 'Z') || (keyCode >= 'a' && keyCode <= 'z')) {
				key_raw = keyCode;
			}
			int action = 0;
			// Codes 9, 11, 12, 13 and 15 from the touch joystick and fire button map to the same
			// actions as codes 19 to 23.
			switch (keyCode) {
			case -51:
			case -11:
			case -7:
				action = KEY_CMD_RIGHT;
				break;
			case -50:
			case -6:
				action = KEY_CMD_LEFT;
				break;
			case 9:
				action = 19;
				break;
			case 11:
				action = 21;
				break;
			case 12:
				action = 23;
				break;
			case 13:
				action = 22;
				break;
			case 15:
				action = 20;
				break;
			case 19:
				action = 19;
				break;
			case 20:
				action = 20;
				break;
			case 21:
				action = 21;
				break;
			case 22:
				action = 22;
				break;
			case 23:
				action = 23;
				break;
			default:
				break;
			}
			// In game the action goes to the game as a press or, for quick taps, as a combo check.
			if (current_state == STATE_INGAME) {
				if (justCombos) {
					Game.checkCombos(action);
				} else {
					Game.key_pressed(action);
				}
			} else if (current_state != STATE_MENU) {
				// The sound prompt has two rows. Actions 19 and 20 move the cursor, & 1 wraps it
				// (-1 becomes 1 and 2 becomes 0), and the left command confirms like action 23.
				if (current_state == SUBSTATE_FIRST_SCREEN) {
					if (action == 19) {
						cursor_pos--;
					} else if (action == 20) {
						cursor_pos++;
					} else if (action == KEY_CMD_LEFT) {
						action = 23;
					} else if (action == 23) {
						action = 23;
					}
					cursor_pos &= 1;
				} else if (current_state == SUBSTATE_FIRST_SCREEN_LANG) {
					if (action == 19) {
						cursor_pos--;
					} else if (action == 20) {
						cursor_pos++;
					} else if (action == KEY_CMD_LEFT) {
						action = 23;
					}
					// The language cursor wraps in both directions: with five languages, -1
					// becomes 4 and 5 becomes 0.
					if (cursor_pos < 0) {
						cursor_pos += lang_count;
					}
					cursor_pos %= lang_count;
				} else if (menu != null && (current_state & STATE_OTHERS) != 0) {
					if (action == KEY_CMD_RIGHT) {
						str_scroll = ABORT_SCROLL;
					} else if (action == KEY_CMD_LEFT) {
						play = !play;
						actionKey = 0;
						left_cmd = play ? ICON_PAUSE : ICON_PLAY;
					}
				}
			}
			actionKey = action;
		}
	}

	/**
	 * Releases are ignored while paused, for codes 1, 2, 5 and 6, on the sound prompt, and for
	 * code -8 in game outside active play. Clearing actionKey ends the fast scroll of the text
	 * screens. The action is forwarded only in game.
	 */
	protected final synchronized void keyReleased(int keyCode) {
		if (!paused && keyCode != 1 && keyCode != 2 && keyCode != 5 && keyCode != 6
				&& current_state != SUBSTATE_FIRST_SCREEN
				&& (current_state != STATE_INGAME || Game.state_current == Game.STATE_PLAYING || keyCode != -8)) {
			int action = 0;
			switch (keyCode) {
			case 9:
				action = 19;
				break;
			case 11:
				action = 21;
				break;
			case 12:
				action = 23;
				break;
			case 13:
				action = 22;
				break;
			case 15:
				action = 20;
				break;
			default:
				break;
			}
			actionKey = 0;
			if (current_state == STATE_INGAME) {
				Game.key_released(action);
			}
		}
	}

	public static final void vibrate(int time) {
		if (!VIBRATION_UNSUPPORTED && !LOWEND && recordset[RECORDSET_VIBRATION] == 0) {
		}
	}

	public final void flash(int time) {
		if (!VIBRATION_UNSUPPORTED && !LOWEND) {
		}
	}

	/**
	 * Stores progress. The highest level only rises, and only in normal mode. With no player
	 * object the lives are reset to PLAYER_LIVES_MAX and the health keeps its old value. The
	 * record is written with setRecord.
	 */
	public final void save_game() {
		if (game.mode == GAME_MODE_NORMAL && current_level > recordset[RECORDSET_MAP_MAX]) {
			recordset[RECORDSET_MAP_MAX] = current_level;
		}
		recordset[RECORDSET_MAP_CURRENT] = current_level;
		if (Entity.player != null) {
			recordset[RECORDSET_HEALTH] = Entity.player.health;
			recordset[RECORDSET_LIVES] = Entity.player_lives;
		} else {
			recordset[RECORDSET_LIVES] = PLAYER_LIVES_MAX;
		}
		recordset[RECORDSET_SCORE] = game_score;
		recordset[RECORDSET_SEID] = Entity.player_seid;
		recordset_write(false);
	}

	/**
	 * Sets the clip to the icon's rectangle.
	 */
	public static final void draw_icon(GraphicsGL g, int icon_type, int x, int y) {
		g.setClip(x, y, ICON_WIDTH, ICON_HEIGHT);
	}
}
