/*
 * Runs one play session as a state machine over the static state_current. process() advances game
 * logic once per frame by dt, and paint() draws the current state; several timed transitions
 * (fades, completion screens, berserker and weapon swaps) also advance inside paint(). set_state()
 * runs each state's entry actions, clears key_buffer and refreshes the viewport. Game and level
 * loading are spread over frames: load_game and load_level each run one phase per call, keyed by
 * load_elements_progress, and then switch state. The level map, its trigger areas, decorations and
 * entities are read from a binary resource. area_check fires triggers as the player's fixed-point
 * x passes them, and viewport_update clamps the camera and rebuilds the y-sorted draw stack that
 * paint uses.
 */
package com.talritia.vikings.google;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The one live instance is kept in the static game field. Much of the state is static so that
 * Entity code and the static key handlers can reach it without holding a reference.
 */
final class Game {
	/**
	 * Set by initialize and cleared by destroy; key_pressed ignores every key while it is null.
	 */
	public static Game game;

	// Maps
	private static final int FRAME_INDEX_GOGO_ARROW                           = 10; // index del frame que define la flecha de "continuar corriendo"

	// Estados del programa
	public final static byte STATE_LOADING_GAME                               = 0; // cargado de todos los sprites, sonidos no varientes a traves de un nivel, etc.
	/**
	 * The STATE_* values are the case labels of the switches in process, paint and set_state.
	 * state_current holds one of them, and state_next holds the state a transition moves to when
	 * it finishes.
	 */
	public final static byte STATE_LOADING_LEVEL                              = 1; // se pueden cargar el mapa si hay alguno y los enemigos que se utilizaran en el nivel
	public final static byte STATE_FADE_OUT                                   = 2; // salida del cinema frame
	public final static byte STATE_BRIEFING                                   = 3; // pantalla de briefing del nivel
	public final static byte STATE_END_LEVEL                                  = 4; // fin del nivel, se pasa al siguiente
	public final static byte STATE_MENU_RETRY                                 = 5; // menú gameover
	public final static byte STATE_PAUSED                                     = 6; // pausado en el campo
	public final static byte STATE_PAUSED_HELP                                = 7; // ayuda in-game
	public final static byte STATE_PAUSED_EXIT                                = 8; // menú de pausa para salir
	public final static byte STATE_FADE_IN                                    = 9; // entrada al cinema frame
	public final static byte STATE_STAGE_COMPLETED                            = 10; // terminó misión exitosa
	public final static byte STATE_PRINT_DEBUG                                = 11; // entra en el modo impresión de las excepciones y termina el programa
	public final static byte STATE_PLAYING                                    = 12; // jugando, section
	/**
	 * In process, the LOADING and UNDO states swap the hero image and then jump to state_next. The
	 * SHOW states count a timer kept in load_elements_progress inside paint.
	 */
	public final static byte STATE_BERSERKER_SHOW                             = 13;
	public final static byte STATE_BERSERKER_UNDO                             = 14;
	public final static byte STATE_BERSERKER_LOADING                          = 15;
	public final static byte STATE_CHANGE_WEAPON_LOADING                      = 16;
	public final static byte STATE_CHANGE_WEAPON_SHOW                         = 17; // muestra el cambio de arma
	public final static byte STATE_DIALOG                                     = 18; // dialogo en medio del level
	public final static byte STATE_EXIT_TO_MENU                               = 19; // se va al menu principal
	public final static byte STATE_MODE_COMPLETED                             = 20; // for boss & survival mode
	public final static byte STATE_END_GAME_WITH_EMPTY_SCREEN                = 21; // fin del juego con pantalla vacía

	// ////////////////////////////

	public final static short KEY_MASK   = 0xFF;
	/**
	 * Bit flags combined in key_buffer. key_pressed ORs in the direction bits, while several
	 * command keys replace the whole buffer with a single flag.
	 */
	public final static short KEY_UP     = 1 << 0;
	public final static short KEY_DN     = 1 << 1;
	public final static short KEY_RT     = 1 << 2;
	public final static short KEY_LT     = 1 << 3;
	public final static short KEY_CERO   = 1 << 7;
	public final static short KEY_CMD_LEFT  = 1 << 6;
	public final static short KEY_CMD_RIGHT = 1 << 8;
	public final static short KEY_FIRE_SHORT = 1 << 4;
	public final static short KEY_FIRE_LONG = 1 << 5;

	// ////////////////////////////////////

	public final static int PRECISION = 10; // desplazamiento de las posiciones en punto fijo

	/**
	 * Owner of persistence, drawing helpers and the outer state; used for saving, for the command
	 * hints and for leaving to the main menu.
	 */
	public MainCanvas canvas; // instacia del madre que administra todo.

	/**
	 * Static so that key_pressed, key_released and checkCombos can test it without an instance.
	 */
	public static int state_current;
	/**
	 * Only set_state writes it, and only when its next argument is zero or more, so a -1 keeps the
	 * previous target.
	 */
	public int state_next;

	public static int key_buffer; // almacena la última tecla presionada y sostenida por el usuario.	
	/**
	 * Set when the center key goes down while playing, and again on entering STATE_PLAYING.
	 * key_released compares it with the current time to tell a short press from a long one.
	 */
	public static long key_fire_time_stamp;

	/**
	 * The frame's dt as passed to process. paint uses it to advance dialog, retry, berserker and
	 * cinema-bar timers.
	 */
	public int delta; // tiempo entre frames.
	/**
	 * The low 32 bits of the wall clock, taken once per process call. It is compared with
	 * key_fire_time_stamp and damaged_enemy_time.
	 */
	public int currentTimeMillis;

	/**
	 * Reused for several purposes: the phase index while loading, a countdown in milliseconds in
	 * the retry, berserker and weapon-show states, and the cinema bar height times 32 while
	 * playing.
	 */
	public static int load_elements_progress;
	/**
	 * Last phase number of the current loading pass: 5 for load_game and 12 for load_level.
	 * draw_loading also divides by it to scale the bar.
	 */
	public static int load_max_elements;

	/**
	 * Eleven combo-chain images indexed by Entity.combo_chain. draw_gui caps the index at 10.
	 */
	static SpriteGL[] center = new SpriteGL[0x0B];

	/**
	 * load_sprites and phases 1, 2 and 7 of load_level read it. load_map ORs in bit 18 plus the
	 * boss type for every boss area it reads.
	 */
	public int unit_to_load; // máscara de bits de las unidades a cargar

	public int mode; // 0 = adventure, 1 = survival, 2 = boss
	/**
	 * In boss mode it indexes LEVELS_BOSS_SURVIVAL. In survival it counts finished stages up to
	 * 12, and load_map may raise it by one while it reads entities.
	 */
	public int current_mode_stage;

	public static int level_score;

	public final static int STRING_COMBO        = 0;
	public final static int STRING_LIVES        = 1;

	public final static int STRING_CHAIN_COMBO  = 2;

	/**
	 * Slots are addressed by the STRING_* constants. draw_gui reads the LIVES, CHAIN_COMBO and
	 * COMBO slots, while set_state and load_level fill COMBO and SCORE.
	 */
	public final String[] string_buffer = new String[5];
	public final static int STRING_SCORE        = 3;
	public final static int STRING_SCORE_VALUE  = 4;

	/**
	 * Set to -1 just before the first survival wave is launched.
	 */
	public int enemies_doser;

	/**
	 * Starting value picked by resolution flags. setTileSize later replaces it, together with
	 * every static value derived from it.
	 */
	public static short TILE_SIZE = (short)( MainCanvas.HIGHRES ? 279 : ( MainCanvas.MIDRES ? 40 : 32 ) );
	public static short TILE_SIZE_HALF = (short)( TILE_SIZE >> 1 );

	/**
	 * Left edge of the view in plain pixels, not fixed point. viewport_update is the only code
	 * that moves it while playing.
	 */
	public int camera_posx;
	/**
	 * While true, viewport_update eases the camera right toward the player instead of snapping to
	 * it.
	 */
	public boolean state_repositing_camara;

	/**
	 * Index of the last area that area_check fired; area_restart sets it to -1 outside mode 1.
	 */
	public int area_current; // area actual del mapa
	/**
	 * Parallel with area_visited and area_value, one entry per area read by load_map.
	 */
	public int[] area_position_trigger; // guarda las posiciones iniciales ( punto fijo ) de cada área especificada en el mapa
	public boolean[] area_visited;

	/**
	 * True means free scrolling: the camera only follows the player to the right. False while a
	 * units or boss area keeps the camera between sector_limit_left and sector_limit_right.
	 */
	public boolean area_passing_tonext;
	/**
	 * Sector limits are in pixels. area_check sets them from a units or boss area, and
	 * viewport_update clamps the camera to them.
	 */
	public int sector_limit_left ;
	public int sector_limit_right ;

	// <VARIABLES DEL VIEWPORT>

	private static int VIEWPORT_CELL_WIDTH     = ( MainCanvas.view_width / TILE_SIZE ) + 1 + ( ( MainCanvas.view_width % TILE_SIZE ) > 0 ? 1 : 0 );
	/**
	 * viewport_update fills these three: the first tile column to draw, the column after the last
	 * one (capped at the map width), and the pixel offset of the camera inside the first tile.
	 */
	private int viewport_cell_init;
	private int viewport_cell_end;
	private int viewport_dx;

	// </VARIABLES DEL VIEWPORT>

	public int map_cell_width;
	/**
	 * Equals map_cell_width * TILE_SIZE. The camera is clamped so that camera_posx + view_width
	 * never passes it.
	 */
	public int map_pixel_width; // calculated after reading map_cell_width, for performance.
	public int   map_pixel_height;
	public int[] map_tile; // mapa de tiles
	public int[] map_collision_index;
	public int[] map_area;

	/**
	 * Scroll position of the text being shown, kept with 10 fraction bits; draw calls pass
	 * str_scroll >> 10. advance_text increases it each frame.
	 */
	private int str_scroll = 1;
	private boolean str_scroll_paused = false;

	/**
	 * The first value of each area_value row. area_check picks its branch by it.
	 */
	public final static int AREA_TYPE_UNITS   = 0;
	public final static int AREA_TYPE_END_LEVEL   = 1;
	public final static int AREA_TYPE_DIALOG   = 2;
	public final static int AREA_TYPE_ANIMATION   = 3;
	public final static int AREA_TYPE_BOSS   = 4;

	public static final int AREA_TYPE_TUTORIAL = 5;

	/**
	 * Column indexes into one area_value row. Column 0 is always the type, and what the later
	 * columns hold depends on that type.
	 */
	public final static int AREA_TAG_TYPE = 0;

	//AREA_TYPE_BOSS
	public final static int AREA_TAG_BOSS_TYPE = 4;

	//AREA_TYPE_ANIMATION
	public final static int AREA_TAG_ANIMATION = 1;

	//AREA_TYPE_DIALOG
	public final static int AREA_TAG_DIALOG_TO_SHOW   = 1;
	/**
	 * For a units area, column 1 is an id, columns 2 and 3 are the sector's left and right pixel
	 * limits, and column 4, when present, is an animation to start.
	 */
	public final static int AREA_TAG_DIALOG_COMBO_ACTIVATION   = 2;

	//AREA_TYPE_UNITS
	public final static int AREA_TAG_TRIGGER_UNITS_ID   = 1;
	public final static int AREA_TAG_TRIGGER_UNITS_INI   = 2;
	public final static int AREA_TAG_TRIGGER_UNITS_END   = 3;
	public final static int AREA_TAG_TRIGGER_ANIMATION   = 4;

	// ENTITIES
	public int damaged_entitity_health = -1;

	/**
	 * Type of the enemy shown in the GUI health box; zero or less hides the box. draw_gui sets it
	 * to -1 once damaged_enemy_time has passed.
	 */
	public int damaged_entitity_type = 0;

	public long damaged_enemy_time;
	/**
	 * The strip two tiles tall where entities stand. The SHIFTED variant is the same height in
	 * fixed point, since << 11 is << 1 followed by << 10.
	 */
	public static int PLAYABLE_AREA               = TILE_SIZE << 1;
	public static int PLAYABLE_AREA_SHIFTED       = TILE_SIZE << 11               ;

	/**
	 * Pixel padding used when laying out faces and text in draw_dialog.
	 */
	private final static int STEP  = MainCanvas.LOWRES ? 3 : 10; //

	/**
	 * Name prefixes of image resources, passed to load_image and the AnimatedSprite constructors.
	 */
	private final static String png_hero = "HERO"; // jugadores
	private final static String png_gui = "0GUI"; // menú, barras, etc..

	private final static String png_giant = "GANT"; // bichos que atacan
	private final static String png_goblin = "GOBL"; // bichos que atacan
	private final static String png_thrall = "TROL"; // bichos que atacan
	private final static String png_undead = "UNDE"; // bichos que atacan
	private final static String png_surtur = "SURT"; // bichos que atacan
	private final static String png_snake  = "DRAG"; // bichos que atacan
	private final static String png_garm  = "GARM"; // wolf boss
	private final static String png_volspa  = "HELL"; // hell boss

	private final static String png_briefing = "BRIE";
	private final static String png_orbs = "ORB0";

	/**
	 * On non-low-end devices load_level appends map_tileset to this name; on low-end it passes the
	 * tileset as a separate argument.
	 */
	private final static String png_gnd = MainCanvas.LOWEND ? "GRND" : "GND"; // tiles	
	private final static String png_fx = "EFXS"; // efectos de explosión, humo, fuego, etc.
	private final static String png_sky = "SKY"; // cielo

	// aquí se precargará la data de imágenes al tener bajos los requerimientos.
	byte[][] cache;
	/**
	 * Parallel to pngs. load_level phase 2 leaves an entry null when the level needs no image from
	 * that group, and cache holds the matching packed bytes until phase 11 drops them.
	 */
	String[] files;

	// DIALOGS
	public static int briefing_dialog_inner_state = 0;

	/**
	 * Two tiles in pixels. setTileSize recomputes it, and EYE_VIEW is derived from it.
	 */
	static int TILE_SIZE_DOUBLE = TILE_SIZE << 1;

	/**
	 * menu_item holds the string ids of the pause entries and menu_item_count how many are in use.
	 * process wraps menu_pos at both ends.
	 */
	private int[] menu_item = new int[7];
	private int menu_item_count;
	private int menu_pos;

	/**
	 * -1 until the first map is read, so the first load_level always builds the ground sprites.
	 * draw_map picks its sky colors by the values 0, 1 and 2.
	 */
	public byte map_tileset;

	/**
	 * X of the sliding COMBO label. It grows toward the width of the combo image and goes back to
	 * 0 when the chain ends.
	 */
	private int gui_combo_x;

	/**
	 * Default hero image kept on devices that are not LOWMEM, so that ending a weapon or berserker
	 * swap can restore it without loading it again.
	 */
	private TextureAtlas img_player_backup; // secuestro de imagen por temas de memoria.
	private TextureAtlas img_briefing;
	/**
	 * Cleared by load_level whenever the new tileset is not 1.
	 */
	private TextureAtlas img_tiled_grate;

	public AnimatedSprite sprite_ground;
	public AnimatedSprite sprite_background;
	public AnimatedSprite sprite_boss;
	public AnimatedSprite sprite_gui;
	public AnimatedSprite sprite_hero;
	public AnimatedSprite sprite_effects;
	/**
	 * Three orb sprites, slot = inventory type minus 4. Built lazily in load_level phase 9 and by
	 * the weapon tweak key.
	 */
	public AnimatedSprite[] sprite_orbs;

	private static int last_dir = -1; // necesaria para el control del wipe_attack con diferente dirección a la que se está presionando el joystick virtual.

	/**
	 * Slot 0 is the hero, 17 the GUI and 18 the boss. The other slots are unit sprites that
	 * load_sprites fills at type + i. draw_dialog and draw_gui index it by face number or enemy
	 * type.
	 */
	public AnimatedSprite[] sprites = new AnimatedSprite[32];
	/**
	 * Milliseconds since a non-player unit last entered the draw stack. After 3000 ms of free
	 * scrolling the advance arrow blinks. The completion screens reuse it as their timer.
	 */
	private int gogo_arrow_time = 0;
	/**
	 * Screen y where the playable strip starts. Entities are painted with it as their vertical
	 * offset.
	 */
	public static int VERTICAL_OFFSET = MainCanvas.view_height - PLAYABLE_AREA;

	/**
	 * Screen y of the ground line, two tiles above the bottom of the view. Sky gradients end here
	 * and ground tiles are drawn from here.
	 */
	public static int EYE_VIEW = MainCanvas.view_height - TILE_SIZE_DOUBLE;

	/**
	 * Levels used by boss mode, in order. current_mode_stage indexes this array, and a level is
	 * playable only if it is not above the furthest level reached (RECORDSET_MAP_MAX).
	 */
	private final static int LEVELS_BOSS_SURVIVAL[] = { 
		3, 6, 8, 10 
	};
	/**
	 * Two lines of title text. Loading, pause, retry and completion screens each put their own
	 * text here in set_state or paint.
	 */
	public static String []str_buffer_paused = new String[2]; // almacena los datos de STATE_PAUSE para impresión
	/**
	 * Pause menu overlay. initialize builds it hidden, and the pause states show it.
	 */
	public static GameMenuTouch Gamemenu;
	/**
	 * Unit image prefixes. load_sprites picks entry (type - 1) >> 2. The low-end list has 4
	 * entries, with the giant prefix in slots 1 and 2.
	 */
	private static String[] pngs;
	/**
	 * One row per area, read by load_map. Column 0 is the type, and the rest are the stored bytes
	 * minus 1, with some columns scaled to pixels.
	 */
	public int area_value[][];
	/**
	 * Width of the face drawn last, or 0 when no face is drawn. draw_dialog uses it to fit the
	 * text beside the face.
	 */
	private static int TILE_FACE_WIDTH = 0;

	/**
	 * Height of the dialog box at the bottom of the view; DIALOG_UPPER_LEFT_Y is its top edge.
	 */
	public static int DIALOG_HEIGHT = MainCanvas.LOWRES ? MainCanvas.view_height / 3 : MainCanvas.view_height >> 2;
	public static int DIALOG_UPPER_LEFT_Y = MainCanvas.view_height - DIALOG_HEIGHT;
	/**
	 * Top y of the briefing text when the briefing image is shown.
	 */
	public static int BRIEFING_START_Y = MainCanvas.LOWEND ? 15 : ( MainCanvas.LOWRES ? MainCanvas.view_height_half : ( MainCanvas.view_height << 1 ) / 3 );

	private static final int DRAWABLE_STACK_SIZE   = MainCanvas.LOWEND ? 16 : 32; // tamaño máximo de la pila interna de dibujado para las entidades en pantalla
	private static final int DRAWABLE_STACK_SIZE_BACKGROUND   = MainCanvas.LOWEND ? 2 : 4; // tamaño máximo de la pila de elementos de fondo

	/**
	 * Draw stack rebuilt by viewport_update each playing frame. Entries up to ents_on_view_trace
	 * are sorted by posy, and entities beyond capacity are not drawn.
	 */
	private Entity[] ents_on_screen;
	private int      ents_on_view_trace;

	/**
	 * Stack of entities with negative posy, painted by draw_map behind the ground tiles.
	 */
	private Entity[] ents_on_view_background;
	private int      ents_on_view_trace_background;

	/**
	 * Frame indexes inside sprite_gui. The low-end layout of the sheet uses different numbers.
	 */
	private final static int GUI_FRAME_PLAYER = 1;
	private final static int GUI_LIFE_INDEX = !MainCanvas.LOWEND ? 15 : 10;
	private final static int GUI_RAGE_INDEX = MainCanvas.LOWEND ? 11 : 16;
	private final static int GUI_SEID_INDEX = MainCanvas.LOWEND ? 12 : 17;
	private final static int GUI_COMBO_INDEX =  !MainCanvas.LOWEND ? 14 : 0;

	// GUI 
	private int GUI_SCORE_LEN;
	/**
	 * GUI layout values. load_game phase 0 computes them once from the view size and the GUI
	 * sprite.
	 */
	private int GUI_BAR_WIDTH;
	private int GUI_BAR_HEIGHT;
	private int GUI_BAR_OFFX;
	private int GUI_BAR_OFFY;
	private int GUI_BAR_SEPARATION;
	private int SEID_BARS_WIDTH;
	private int GUI_ENEMY_BAR_WIDTH;
	private int GUI_ENEMY_BAR_OFFX;
	private int GUI_ENEMY_BAR_OFFY;
	private int GUI_ENEMY_BOX_WIDTH;
	private int GUI_ENEMY_BOX_HEIGHT;
	private int GUI_ENEMY_BOX_OFFX;
	private int GUI_ENEMY_BOX_OFFY;

	// DIALOG
	private String[] dialog_str;
	/**
	 * Parallel arrays of up to 16 dialog lines and their face numbers, filled by dialog_parse.
	 * dialog_counter is the line being shown and dialog_cant the number of lines. dialog_time
	 * counts milliseconds for fades and for the end-of-dialog delay.
	 */
	private int[] dialog_face;
	private int dialog_counter;
	public int dialog_time;
	private int dialog_cant;

	/**
	 * Only initialize calls this. In normal mode the level is clamped to the range 1 to LEVEL_MAX,
	 * and any other mode clears the score and picks its start level. It ends in
	 * STATE_LOADING_GAME, so the first process call runs load_game phase 0.
	 */
	private Game( MainCanvas can, int mode ) {

		this.canvas = can;

		this.mode = mode;

		current_mode_stage = 0; // stage_linear.

		load_elements_progress = 0;

		map_tileset = -1;

		if ( ents_on_screen == null ) {
			ents_on_screen   = new Entity[ DRAWABLE_STACK_SIZE ];
		}

		ents_on_view_trace = 0;

		if ( ents_on_view_background == null ) {
			ents_on_view_background   = new Entity[ DRAWABLE_STACK_SIZE_BACKGROUND ];
		}
		ents_on_view_trace_background = 0;

		dialog_str = new String[16];
		dialog_face = new int[16];

		if ( mode == MainCanvas.GAME_MODE_NORMAL ) {
			if ( MainCanvas.current_level < 1 ) {
				MainCanvas.current_level = 1;
			}
			else if ( MainCanvas.current_level > MainCanvas.LEVEL_MAX ) {
				MainCanvas.current_level = MainCanvas.LEVEL_MAX;
			}
		}
		else {
			MainCanvas.game_score = 0;
			if ( MainCanvas.DEBUG_TESTING ) {
				System.out.println("Starting with a different game mode. Score cleared");
			}
			// Boss mode starts at LEVELS_BOSS_SURVIVAL[0], which is level 3. Survival starts at
			// LEVEL_SURVIVAL, and stage select keeps the chosen current_level.
			MainCanvas.current_level = ( mode == MainCanvas.GAME_MODE_BOSS_SELECT ? LEVELS_BOSS_SURVIVAL[0] : mode == MainCanvas.GAME_MODE_SURVIVAL ? MainCanvas.LEVEL_SURVIVAL : MainCanvas.current_level );
		}

		// No map is loaded yet, so the viewport refresh inside set_state only works out tile
		// columns.
		set_state( STATE_LOADING_GAME, -1 );
	}

	/**
	 * Builds the session and stores it in game. It then loads the eleven combo circle images from
	 * the menu GUI atlas, creates the hidden pause menu and fills the unit prefix list used by
	 * load_sprites and load_level.
	 */
	public static final Game initialize( MainCanvas can, int mode )
	{
		game = new Game( can, mode );
		
		Util u = Util.getShared();
		
		center[0] = TextureAtlas.createImage("MENUGUI.png", "/circle00.png", u.getGuiPos("/circle00.png") );
		center[1] = TextureAtlas.createImage("MENUGUI.png", "/circle01.png", u.getGuiPos("/circle01.png") );
		center[2] = TextureAtlas.createImage("MENUGUI.png", "/circle02.png", u.getGuiPos("/circle02.png") );
		center[3] = TextureAtlas.createImage("MENUGUI.png", "/circle03.png", u.getGuiPos("/circle03.png") );
		center[4] = TextureAtlas.createImage("MENUGUI.png", "/circle04.png", u.getGuiPos("/circle04.png") );
		center[5] = TextureAtlas.createImage("MENUGUI.png", "/circle05.png", u.getGuiPos("/circle05.png") );
		center[6] = TextureAtlas.createImage("MENUGUI.png", "/circle06.png", u.getGuiPos("/circle06.png") );
		center[7] = TextureAtlas.createImage("MENUGUI.png", "/circle07.png", u.getGuiPos("/circle07.png") );
		center[8] = TextureAtlas.createImage("MENUGUI.png", "/circle08.png", u.getGuiPos("/circle08.png") );
		center[9] = TextureAtlas.createImage("MENUGUI.png", "/circle09.png", u.getGuiPos("/circle09.png") );
		center[10] = TextureAtlas.createImage("MENUGUI.png", "/circle10.png", u.getGuiPos("/circle10.png") );

		// 8 entries: four unit groups followed by four bosses. Low-end gets 4.
		pngs = new String[ MainCanvas.LOWEND ? 4 : 8 ];

		Gamemenu = new GameMenuTouch( can );
		Gamemenu.setVisible(false);

		if ( !MainCanvas.LOWEND ) {
			pngs[0] = png_goblin;
			pngs[1] = png_thrall;
			pngs[2] = png_giant;
			pngs[3] = png_undead;
			pngs[4] = png_surtur;
			pngs[5] = png_snake;
			pngs[6] = png_garm;
			pngs[7] = png_volspa;
		}
		else {
			// With this list, load_level phase 5 reads files[1] for giants, and phase 7 maps the
			// snake boss to slot 3.
			pngs[0] = png_goblin;
			pngs[1] = png_giant;
			pngs[2] = png_giant;
			pngs[3] = png_snake;
		}

		return game;
	}

	/**
	 * Derives the tile size from the renderer scale and recomputes every static that depends on
	 * it, both here and in Entity. For example, ssu = 1.0 gives (short)(224 - 0.5) = 223. Entity
	 * ranges and sizes are stored in fixed point (<< 10), so they move with the tile.
	 */
	public static void setTileSize()
	{
		TILE_SIZE = (short)( (224.0f * GLRenderer.ssu) - 0.5f ); // esta variable se deriva desde game, porque otras clases la necesitan
		TILE_SIZE_DOUBLE = TILE_SIZE << 1;
		EYE_VIEW = MainCanvas.view_height - TILE_SIZE_DOUBLE;
		TILE_SIZE_HALF   = (short)( TILE_SIZE >> 1 );

		PLAYABLE_AREA               = TILE_SIZE << 1;
		PLAYABLE_AREA_SHIFTED       = TILE_SIZE << 11;
		VERTICAL_OFFSET             = MainCanvas.view_height - PLAYABLE_AREA;
		// Tile columns needed to cover the view, plus one for the partly scrolled first tile. For
		// example, view 800 and tile 223: 800 / 223 = 3, plus 1, plus 1 for the remainder 131,
		// gives 5.
		VIEWPORT_CELL_WIDTH         = ( MainCanvas.view_width / TILE_SIZE ) + 1 + ( ( MainCanvas.view_width % TILE_SIZE ) > 0 ? 1 : 0 );

		// Entity variables
		Entity.SPEED_PLAYER = TILE_SIZE << 1;
		Entity.SPEED_ENEMY = ( TILE_SIZE << 1 ) / 3;
		// One and a half tiles in fixed point. With tile 224: (224 + 112) << 10 = 344064.
		Entity.RANGE_CLOSE        = ( TILE_SIZE + ( TILE_SIZE >> 1 ) ) << 10; // rangos de ataque
		Entity.RANGE_CLOSE_ENEMY  = ( ( TILE_SIZE / 2 ) << 10 );
		Entity.RANGE_MID          = ( TILE_SIZE + ( TILE_SIZE >> 1 ) + ( TILE_SIZE >> 2 ) ) << 10;
		Entity.RANGE_MID_ENEMY    = ( TILE_SIZE + ( TILE_SIZE >> 1 ) ) << 10;
		Entity.RANGE_FAR          = TILE_SIZE << 11;
		Entity.ROOF_HEIGHT        = TILE_SIZE << 10;
		Entity.ARM_HEIGHT         = ( TILE_SIZE >> 2 ) + TILE_SIZE;

		Entity.TILE_SIZE_BIG = TILE_SIZE << 10;
		// Two sevenths of a tile, and one fifth of a tile for the height, both in fixed point
		// because TILE_SIZE_BIG already is.
		Entity.CHARACTER_WIDTH = ( Entity.TILE_SIZE_BIG << 1 ) / 7;
		Entity.CHARACTER_HEIGHT = ( Entity.TILE_SIZE_BIG / 5 );

		// DECORATION SIZE DEFINITIONS
		Entity.DECORATIONS_WIDTH                  = ( Entity.TILE_SIZE_BIG  * 6 ) / 4; // boxes
		Entity.DECORATION_LITTLE_MONTAIN_WIDTH    = ( Entity.TILE_SIZE_BIG  * 3 ) / 4;
		Entity.DECORATION_LITTLE_MONTAIN_HEIGHT   = ( Entity.CHARACTER_HEIGHT );
		Entity.DECORATION_TREE_WOOD_WIDTH         = ( Entity.TILE_SIZE_BIG >> 1 );
		Entity.DECORATION_TREE_WOOD_HEIGHT        = ( Entity.DECORATION_TREE_WOOD_WIDTH * 2 );
		Entity.DECORATION_MASTIL_WIDTH            = ( Entity.TILE_SIZE_BIG );
		Entity.DECORATION_MASTIL_HEIGHT           = ( Entity.TILE_SIZE_BIG >> 1 );
		Entity.DECORATION_BARREL_WIDTH            = ( Entity.DECORATIONS_WIDTH >> 1 );
		Entity.DECORATION_BARREL_HEIGHT           = Entity.CHARACTER_HEIGHT;
	}

	/**
	 * Drops the sprite and image references of the current session, clears game so that
	 * key_pressed stops acting, and lets Entity release its own statics.
	 */
	public static void destroy() {
		// clears critic references, because game is created too much times.
		if ( game != null ) {
			MainCanvas.clear_references_safely( game.sprites );
			MainCanvas.clear_references_safely( game.sprite_orbs );
			game.sprites 		= null;
			game.img_briefing 	= null;
			game.img_tiled_grate = null;
			game.img_player_backup = null;
			game.sprite_background = null;

			game.sprite_ground 	= null;
			game.sprite_boss 	= null;
			game.sprite_gui    = null;
			game.sprite_hero   = null;
			game.sprite_effects = null;
		}

		game = null;

		Entity.destroy();
	}

	/**
	 * Resolves the text id through lang_get. Outside normal mode no dialog is shown at all.
	 */
	public final void display_dialog( int text_id ) {
		if ( game.mode == MainCanvas.GAME_MODE_NORMAL ) {
			display_dialog( MainCanvas.lang_get( text_id ) );
		}
	}

	/**
	 * Outside the briefing, shows the text through a fade-in that then enters STATE_DIALOG. During
	 * the briefing the state is kept and the same text is simply parsed. dialog_time is zeroed so
	 * the fade, or the briefing delay, starts from the beginning.
	 */
	public final void display_dialog( String str ) {

		if ( game.mode == MainCanvas.GAME_MODE_NORMAL ) {

			if ( state_current != STATE_BRIEFING ) {
				set_state( STATE_FADE_IN, STATE_DIALOG );
			} 

			// Parsing happens after the state change, but before the next paint reads dialog_str.
			dialog_parse( str );

			dialog_time = 0;
		}
	}

	/**
	 * Fires the first unvisited area whose trigger x the player has reached, marks it visited, and
	 * acts on its type. Returns true only when an area fired in this call. At most one area fires
	 * per call because of the break, so areas passed together fire on consecutive frames. In
	 * survival no area fires while enemies are still active.
	 */
	public final boolean area_check() {

		if ( area_value == null || ( mode == MainCanvas.GAME_MODE_SURVIVAL && Entity.enemies_active > 0 ) ) {
			return false;
		}

		int i = -1; // indice para ciclo for

		boolean result = false;
		try {
			// Pre-increment loop: i starts at -1, so the body sees 0 through length - 1.
			for( ; ++i < area_position_trigger.length; ) {

				// Both values are fixed point. An area at cell 10 with tile 224 triggers at 10 *
				// 224 << 10 = 2293760.
				if ( Entity.player.posx >= area_position_trigger[i] && !area_visited[i] ) {

					result = true;

					area_visited[i] = true;
					area_current    = i;

					// area_current is set before this read, so the debug output in the catch block
					// describes the same row.
					int type = area_value[ area_current ][ AREA_TAG_TYPE ];

					if ( type == AREA_TYPE_END_LEVEL ) {
						if ( MainCanvas.DEBUG_systems ) {
							System.out.println( "- - - - - AREA END LEVEL - - - - -");
						}
						set_state( STATE_STAGE_COMPLETED, STATE_END_LEVEL );
						key_buffer = 0; // reset key buffer
					}
					else if ( type == AREA_TYPE_DIALOG ) { // new cinema frame.
						if ( MainCanvas.DEBUG_systems ) {
							System.out.println( "- - - - - AREA TRIGGER DIALOG - - - - -");
						}

						// The stored value plus 84 is a language text id. Stored values are
						// already the file byte minus 1.
						display_dialog( ( area_value[ area_current ][ AREA_TAG_DIALOG_TO_SHOW ] + 84 ) );
						briefing_dialog_inner_state = 0;
					}
					else if ( type == AREA_TYPE_UNITS ) {

						if ( MainCanvas.DEBUG_systems ) {
							System.out.println( "- - - - - AREA_TYPE_UNITS (" + area_current + " of " + area_value.length + ") - - - - -" );
						}

						area_passing_tonext = false;

						// The left limit is pulled back to the camera so the view never jumps
						// forward. The right limit is widened to at least one view width: left
						// 1000, right 1500 and view 800 give right 1800.
						sector_limit_left  = area_value[ area_current ][ AREA_TAG_TRIGGER_UNITS_INI ];
						sector_limit_right = area_value[ area_current ][ AREA_TAG_TRIGGER_UNITS_END ];

						if ( sector_limit_left > camera_posx ) {
							sector_limit_left = camera_posx;
						}

						if ( sector_limit_right - sector_limit_left < MainCanvas.view_width ) {
							sector_limit_right = sector_limit_left + MainCanvas.view_width;
						}

						// Starts the units of this area before any optional animation in column 4.
						// A row with 4 or fewer columns has no animation.
						Entity.area_stack_units( area_current );

						if ( !MainCanvas.LOWEND && area_value[ area_current ].length > 4  ) { // checa si tiene animación para el area
							Entity.animation_start( area_value[ area_current ][ AREA_TAG_TRIGGER_ANIMATION ] + 0 );
						}
					}
					else if ( type == AREA_TYPE_BOSS ) {

						// The boss area uses the same limit rules as a units area, with
						// Entity.boss_init called between setting the two limits.
						area_passing_tonext = false;
						sector_limit_left   = area_value[ area_current ][ AREA_TAG_TRIGGER_UNITS_INI ];

						if ( sector_limit_left > camera_posx ) {
							sector_limit_left = camera_posx;
						}

						sector_limit_right  = area_value[ area_current ][ AREA_TAG_TRIGGER_UNITS_END ];

						// boss initialization
						Entity.boss_init();

						if ( sector_limit_right - sector_limit_left < MainCanvas.view_width ) {
							sector_limit_right = sector_limit_left + MainCanvas.view_width;
						}

						if ( MainCanvas.DEBUG_systems ) {
							System.out.println( "- - - - - AREA_TYPE_BOSS - - - - - sector_boundries = (" + sector_limit_left + "," + sector_limit_right + ")" );
						}
					}
					else if ( !MainCanvas.LOWEND && type == AREA_TYPE_TUTORIAL ) {
						if ( MainCanvas.DEBUG_systems ) {
							System.out.println( "- - - - - AREA_TYPE_TUTORIAL - - - - -" );
						}
						// set the dialog
						Entity.tutorial_start( area_value[ area_current ][ 1 ] + 109 );
						// now, activate the combo
						if ( area_value[area_current].length > 2 && area_value[area_current][2] != 0 ) {
							// Column 2 is a bit number in the player's combo mask. A value of 3
							// ORs in 1 << 3 = 8. A value of 0 leaves the mask unchanged.
							Entity.player_combo_bits |= 1 << area_value[area_current][2];
							if ( MainCanvas.DEBUG_javo ) {
								System.out.println( "ACABAA ESSSS>>>>COMBO ACTIVATION NBR> " + ( 1 << area_value[area_current][2] ) );
							}
						}
					}
					else if ( !MainCanvas.LOWEND && type == AREA_TYPE_ANIMATION ) { // new cinema frame
						if ( MainCanvas.DEBUG_systems ) {
							System.out.println( "- - - - - AREA_TYPE_ANIMATION (" + area_value[ area_current ][ 1 ] + ") - - - - -");
						}
						Entity.animation_start( area_value[ area_current ][ 1 ] );
					}
					// Stops after the first fired area.
					break;
				}
			}

		} catch ( Exception e ) {

			// An exception inside the loop reports false. The area may already be marked visited,
			// so it will not fire again.
			result = false;

			if ( MainCanvas.DEBUG_systems ) { 
				System.out.println( "Excepcion en area_check:: area type " + area_value[ area_current ][ AREA_TAG_TYPE ] );

				for( int k = 0; k < area_value[ area_current ].length; k++ ) {
					System.out.println( "area_value[area_current][" + k + "]: " + area_value[ area_current ][ k ] );
				} 
			}

			if ( MainCanvas.TRACE_EXCP ) {
				MainCanvas.Err( e );
			}
		}

		return ( result );
	}


	/**
	 * Returns a fixed-point x half a tile past an area's trigger. With a non-negative index it
	 * uses that area directly. With a negative index it looks for the first area of area_type and
	 * marks every earlier area visited, so they will not fire. For example, types [0, 2, 4]
	 * searched for 4 mark areas 0 and 1 and return trigger[2] + (TILE_SIZE_HALF << 10).
	 */
	public final int area_goto( int area_type, int area_index ) {

		if ( area_index < 0 ) {
			int i = -1; // indice para ciclo for
			for( ; ++i < area_value.length; ) {
				if ( area_value[i][ AREA_TAG_TYPE ] == area_type ) {
					return( area_position_trigger[ i ] + ( TILE_SIZE_HALF << 10 ) );
				}
				// Runs only for areas before the match, because the return leaves the loop first.
				area_visited[i] = true;
			}
		}

		if ( MainCanvas.DEBUG_systems ) {
			if ( area_index < 0 ) {
				System.out.println( "The area your looking for its not here." );
			}
			else if ( area_index >= area_value.length ) {
				System.out.println( "Wrong area!!!" );
			}
		}

		return ( area_position_trigger[ area_index ] + ( TILE_SIZE_HALF << 10 ) );
	}

	/**
	 * Sets up a level start: no area visited, free scrolling, and a sector exactly one screen wide
	 * at the map's left edge. In mode 1, area_current keeps its value.
	 */
	private void area_restart() {

		if ( area_visited != null ) {
			for( int i = 0; i < area_visited.length; i++ ) {
				area_visited[i] = false;
			}
		}

		if ( game.mode != 1 ) {
			area_current = -1;
		}
		area_passing_tonext = true;
		sector_limit_left  = 0;
		sector_limit_right = MainCanvas.view_width;
	}

	/**
	 * One logic step per frame. dt is stored for paint, and the arrow timer grows in every state.
	 * The viewport refresh runs after the switch for every state, including paused ones.
	 */
	public final void process( int dt ) {

		try {

			delta = dt;

			// Narrowed to int; the other timestamps compared with it are taken from this field, so
			// they share the same truncation.
			currentTimeMillis = (int)System.currentTimeMillis();

			gogo_arrow_time += dt;

			switch ( state_current ) {

			case STATE_LOADING_GAME:       // carga inicial
				load_game(); 	
				break;

			case STATE_LOADING_LEVEL:       // carga del nivel
				load_level(); 	
				break;

			case STATE_END_LEVEL:

				if ( MainCanvas.DEBUG_javo || MainCanvas.DEBUG_TESTING ) {
					System.out.println( "- - - - ENDING LEVEL - - - -");
				}

				// All sounds are unloaded before the win jingle. With SOUND_SINGLE the jingle is
				// loaded first, because nothing else stays loaded.
				MainCanvas.snd_unload_all();
				if ( MainCanvas.SOUND_SINGLE ) {
					MainCanvas.snd_load( R.raw.win, 0, 0 );
				}
				MainCanvas.snd_play( R.raw.win, false );

				load_elements_progress = 0;
				area_passing_tonext = false;

				if ( mode == MainCanvas.GAME_MODE_NORMAL || mode == MainCanvas.GAME_MODE_STAGE_SELECT ) {
					// Normal and stage-select runs move to the next level. briefing_level decides
					// whether a briefing screen comes before it.
					MainCanvas.current_level++;

					if ( MainCanvas.DEBUG_TESTING ) {
						System.out.println( "briefing_level(" + MainCanvas.current_level + ")? " + briefing_level( MainCanvas.current_level ) );
					}

					if ( MainCanvas.LOWEND ) {
						// Low-end builds skip briefings except after the last level, where
						// current_level is raised once more and the briefing exits to the menu.
						if ( MainCanvas.current_level > MainCanvas.LEVEL_MAX ) {

							MainCanvas.current_level++;

							set_state( STATE_BRIEFING, STATE_EXIT_TO_MENU );
						}
						else {
							set_state( STATE_LOADING_LEVEL, STATE_PLAYING );
						}
					}
					else {
						if ( briefing_level( MainCanvas.current_level ) ) {
							if ( MainCanvas.DEBUG_javo ) {
								System.out.println( "Utils.current_level > Utils.LEVEL_MAX? STATE_EXIT_TO_MENU : STATE_LOADING_LEVEL" + ( MainCanvas.current_level > MainCanvas.LEVEL_MAX ? STATE_EXIT_TO_MENU : STATE_LOADING_LEVEL ) );	
							}
							set_state( STATE_BRIEFING, MainCanvas.current_level > MainCanvas.LEVEL_MAX ? STATE_EXIT_TO_MENU : STATE_LOADING_LEVEL ); // si es mayor que el limite, se sale al menú.
						}
						else {
							set_state( STATE_LOADING_LEVEL, STATE_PLAYING );
						}
					}
				}
				else if ( mode == MainCanvas.GAME_MODE_SURVIVAL ) {
					// Survival plays stages 0 to 11. Finishing stage 11 raises it to 12, which is
					// not below 12, so the mode ends.
					current_mode_stage++;

					if ( current_mode_stage < 12 ) { 	
						set_state( STATE_LOADING_LEVEL, STATE_PLAYING );
					}
					else {
						set_state( STATE_MODE_COMPLETED, STATE_EXIT_TO_MENU );
					}
				}
				else if ( mode == MainCanvas.GAME_MODE_BOSS_SELECT ) {
					// Example: at stage 0 it rises to 1, which selects level 6. If
					// RECORDSET_MAP_MAX is 5, then 6 > 5 and the mode ends. Past the array end,
					// current_level is left unchanged.
					current_mode_stage++;

					// The assignment inside the condition runs only when the stage index is in
					// range (short-circuit). It sets the next boss level before checking that it
					// is unlocked in RECORDSET_MAP_MAX.
					if ( current_mode_stage < LEVELS_BOSS_SURVIVAL.length && ( MainCanvas.current_level = LEVELS_BOSS_SURVIVAL[ current_mode_stage ] ) <= MainCanvas.recordset[MainCanvas.RECORDSET_MAP_MAX] ) {
						// Loading the next boss level reuses the normal level loader with PLAYING
						// as its target.
						set_state( STATE_LOADING_LEVEL, STATE_PLAYING );
					}
					else {
						set_state( STATE_MODE_COMPLETED, STATE_EXIT_TO_MENU );
					}
				}

				break;

			case STATE_PAUSED:
			case STATE_PAUSED_EXIT:
				// Down and up move the selection with wraparound, so with 4 items, down from item
				// 3 selects item 0.
				if ( ( key_buffer & KEY_DN ) != 0 ) { // abajo.
					menu_pos++;
					if ( menu_pos >= menu_item_count ) {
						menu_pos = 0;
					}
				}
				else if ( ( key_buffer & KEY_UP ) != 0 ) { // arriba.
					menu_pos--;
					if ( menu_pos < 0 ) {
						menu_pos = menu_item_count - 1;
					}
				}
				else if ( ( key_buffer & KEY_FIRE_SHORT ) != 0 || ( key_buffer & KEY_CMD_LEFT ) != 0) { // presiona cualquier tecla

					// Items are string ids, so each menu choice is recognised by the id it
					// displays.
					if ( menu_item[ menu_pos ] == MainCanvas.str_CONTINUE ) { // CONTINUAR
						set_state( STATE_PLAYING , -1 );
					}
					else if ( menu_item[ menu_pos ] == MainCanvas.str_SOUND_ON || menu_item[ menu_pos ] == MainCanvas.str_SOUND_OFF ) { // SONIDO
						// The sound and vibration flags are each written out right away.
						MainCanvas.recordset[ MainCanvas.RECORDSET_SOUND ] = MainCanvas.recordset[ MainCanvas.RECORDSET_SOUND ] != 0 ? 0 : 1;
						// After toggling, the entry's label switches to the matching ON or OFF
						// text, so the menu shows the new value at once.
						canvas.recordset_write( false );

						menu_item[menu_pos] = MainCanvas.recordset[ MainCanvas.RECORDSET_SOUND ] != 0 ? MainCanvas.str_SOUND_ON : MainCanvas.str_SOUND_OFF;					
						if ( MainCanvas.recordset[ MainCanvas.RECORDSET_SOUND ] != 0 ) {
							// When sound is switched on, HARD_STOP devices reload the menu tune
							// first, and the hit sound then confirms the change.
							if ( MainCanvas.HARD_STOP  ) {
								MainCanvas.snd_unload( R.raw.menu  ); // tune
								MainCanvas.snd_load( R.raw.menu, 0, 0 );
							}
							MainCanvas.snd_play( R.raw.hit, false  ); // activate
						}
					}
					else if ( !MainCanvas.VIBRATION_UNSUPPORTED && ( menu_item[ menu_pos ] == MainCanvas.str_VIBRATION_ON || menu_item[ menu_pos ] == MainCanvas.str_VIBRATION_OFF ) ) { // VIBRATION
						MainCanvas.recordset[ MainCanvas.RECORDSET_VIBRATION ] = MainCanvas.recordset[ MainCanvas.RECORDSET_VIBRATION ] != 0 ? 0 : 1;
						canvas.recordset_write( false );

						menu_item[menu_pos] = MainCanvas.recordset[ MainCanvas.RECORDSET_VIBRATION ] != 0 ? MainCanvas.str_VIBRATION_ON : MainCanvas.str_VIBRATION_OFF;
						if ( !MainCanvas.VIBRATION_UNSUPPORTED && !MainCanvas.LOWEND ) {
							MainCanvas.vibrate( 300 );
						}
					}
					else if ( menu_item[ menu_pos ] == MainCanvas.str_HELP ) { // HELP
						set_state( STATE_PAUSED_HELP , -1 );
					}
					else if ( menu_item[ menu_pos ] == MainCanvas.str_EXIT_TO_MAIN_MENU ) { // EXIT !?
						set_state( STATE_PAUSED_EXIT, -1 );
					}
					else if ( menu_item[ menu_pos ] == MainCanvas.str_NOSTAY || menu_item[ menu_pos ] == MainCanvas.str_NO ) { // volver
						set_state( STATE_PAUSED , -1 );
					}
					else if ( menu_item[ menu_pos ] == MainCanvas.str_YESQUIT || menu_item[ menu_pos ] == MainCanvas.str_YES || menu_item[ menu_pos ] == MainCanvas.str_GIVE_UP ) { // salir al menú
						set_state( STATE_EXIT_TO_MENU , -1 );
					}
				}
				else if ( key_buffer == KEY_CMD_RIGHT ) {
					// continua el juego
					set_state( STATE_PLAYING , -1 );
				}

				// Cleared on every pass, so a key acts for one frame only, and held direction keys
				// step the selection once per frame.
				key_buffer = 0;

				break;

			case STATE_PAUSED_HELP:

				// CMD_RIGHT leaves the help and returns to the pause menu. CMD_LEFT toggles the
				// pause of the text scrolling. In both cases the key is consumed.
				if ( ( key_buffer & KEY_CMD_RIGHT ) != 0 ) {
					// Returns to the pause menu.
					set_state( STATE_PAUSED, STATE_PAUSED ); 
					key_buffer = 0;
				}
				else if ( ( key_buffer & KEY_CMD_LEFT ) != 0 ) {
					str_scroll_paused = str_scroll_paused ? false : true;
					key_buffer = 0;
				}

				advance_text();
				break;

			case STATE_PLAYING:             // juego activo

				// Pause needs exactly CMD_RIGHT and nothing else in the buffer. The break skips
				// Entity.process, so the world does not advance during the frame that pauses.
				if ( key_buffer == KEY_CMD_RIGHT ) {
					key_buffer = 0;
					set_state( STATE_PAUSED, STATE_PAUSED );
					break;
				}

				if( MainCanvas.DEBUG_systems || MainCanvas.DEBUG_TESTING ) {
					// The debug builds check the value returned by Entity.process against
					// area_passing_tonext.
					if ( Entity.process( dt ) && !area_passing_tonext ) {
						System.out.println( "ERROR!!!: area_passing_to_next should be true." );
					}
				}
				else {
					Entity.process( dt );
				}

				break;

			case STATE_CHANGE_WEAPON_LOADING:
			case STATE_BERSERKER_LOADING:
			case STATE_BERSERKER_UNDO:

				if ( MainCanvas.DEBUG_javo ) {
					if ( state_current == STATE_CHANGE_WEAPON_LOADING ) {
						System.out.println( "CHANGEING TO WEAPON: " + (Entity.player_weapon + 1)  );
					}
					else if ( state_current == STATE_BERSERKER_LOADING ) {
						System.out.println( "state_current: STATE_BERSERKER_LOADING" + "\nstate_next: " + state_next );
					}
					else if ( state_current == STATE_BERSERKER_UNDO ) {
						System.out.println( "state_current: STATE_BERSERKER_UNDO" + "\nstate_next: " + state_next );
					}
				}

				// LOWMEM devices release the current hero image and collect garbage before loading
				// the new one, so the two images are never held together.
				if ( MainCanvas.LOWMEM ) {

					if ( MainCanvas.DEBUG_javo ) {
						System.out.print( "LOWMEM MOBILE ");
					}

					if ( !MainCanvas.LOWEND ) {

						if ( MainCanvas.DEBUG_javo ) {
							System.out.println( " HIGH PERFORMANCE (or not as low as to be called low) EXCHANGING IMAGE " );
						}

						Entity.player.sprite.setImage( null );
						System.gc();
						// Image index: 4 for berserker, weapon + 1 while a weapon timer runs,
						// otherwise 0. For example, weapon 1 with time left gives index 2.
						Entity.player.sprite.setImage( MainCanvas.load_image( png_hero, ( state_current == STATE_BERSERKER_LOADING ? 4 : ( Entity.player_weapon_time > 0 ? ( 1 + Entity.player_weapon ) : 0 ) ) ) );
					}
				}
				else {
					if ( MainCanvas.DEBUG_javo ) {
						System.out.print( "HIGH MEM MOBILE!!! AWESOME" );
					}

					// With enough memory, a new sprite object takes the berserker or weapon image,
					// and img_player_backup restores the default without reading storage.
					if ( state_current == STATE_BERSERKER_LOADING ) {
						Entity.player.sprite = new AnimatedSprite( png_hero, MainCanvas.load_image( png_hero, 4 ) );
					}
					else if( state_current == STATE_BERSERKER_UNDO ) {
						Entity.player.sprite.setImage( img_player_backup );
					}
					else {

						if ( Entity.player_weapon_time > 0 ) { // obtuvo un nuevo weapon
							Entity.player.sprite = new AnimatedSprite( png_hero, MainCanvas.load_image(png_hero, Entity.player_weapon + 1 ) );
						}
						else {
							Entity.player.sprite.setImage( img_player_backup ); // le regresa la imagen
						}
					}
				}

				// Ending berserker empties the rage meter.
				if ( state_current == Game.STATE_BERSERKER_UNDO ) {
					Entity.player_rage = 0;
				}

				// Moves to the target chosen by whoever entered this state, which is PLAYING or
				// BERSERKER_SHOW in the shown callers.
				set_state( state_next, -1 ); // se propaga el nuevo estado.
				break;

			case STATE_EXIT_TO_MENU:

				if ( !MainCanvas.LOWEND ) {

					boolean enterHighScore = false;

					int i = -1;
					// Scans the 5 ranking entries, whose scores are stored as strings, and flags a
					// record if the score beats any one of them.
					for( ; ++i < 5; ) { // 5 = maximo numero de puntos en el ranking

						if ( MainCanvas.game_score > Integer.parseInt( canvas.score[i][1] ) ) {
							enterHighScore = true;
						}
					}

					// A game that ended without a record and before finishing the last level just
					// ends. Adventure runs with a record also set RECORDSET_GAME_WON and save before
					// leaving.
					if ( !enterHighScore && MainCanvas.current_level <= MainCanvas.LEVEL_MAX ) {

						// Every branch unloads the map before handing control back to the canvas
						// menu state.
						unload_map();
						canvas.set_state( MainCanvas.STATE_MENU ); // fin del juego
					}
					else {
						// HIGHSCORE MENU
						if ( mode == MainCanvas.GAME_MODE_NORMAL ) {
							MainCanvas.recordset[ MainCanvas.RECORDSET_GAME_WON ] = 1;
							canvas.save_game();
						}

						unload_map();

						// Tells the canvas whether the run went past the last level.
						canvas.end_game = ( MainCanvas.current_level > MainCanvas.LEVEL_MAX ? true : false );

						canvas.set_state( MainCanvas.STATE_MENU ); // fin del juego
					}
				}
				else {

					if ( MainCanvas.DEBUG_javo ) {
						System.out.println( "EXITTING TO MENU" );
					}

					unload_map();
					canvas.end_game = ( MainCanvas.current_level > MainCanvas.LEVEL_MAX ? true : false );
					canvas.set_state( MainCanvas.STATE_MENU ); // fin del juego


					if ( MainCanvas.DEBUG_javo ) {
						System.out.println( "se fini game...=)" );
					}

				}

				break;
			}

			// update del viewport en cada estado
			viewport_update();

		} catch ( Exception e ) {

			// Only debug builds react, by switching to the error screen. In other builds the
			// exception is dropped and the next frame runs as usual.
			if ( MainCanvas.DEBUG_systems ) {

				if ( MainCanvas.TRACE_EXCP ) {
					MainCanvas.Err( e );
				}

				MainCanvas.STR_ERROR = "Exception on process(): " + e.toString();
				System.out.println("<<<<<<<<<<<<<EXCEPTION THROWN>>>>>>>>>>>>>>>>");
				MainCanvas.debug_println( MainCanvas.STR_ERROR );
				e.printStackTrace();

				key_buffer = 0;

				set_state( STATE_PRINT_DEBUG, STATE_EXIT_TO_MENU );
			}

		}
	}

	/**
	 * Advances str_scroll by delta scaled into its 10 fraction bits. The fast path adds delta << 8
	 * and the normal path adds delta << 6, so holding down or CMD_LEFT scrolls 4 times faster.
	 * With delta 16, that is 4096 against 1024, or 4 and 1 whole units.
	 */
	private final void advance_text() {

		// While paused, the scroll position stays where it is.
		if (  str_scroll_paused ) {
			return;
		}

		// advance text
		if ( ( key_buffer & KEY_DN ) != 0  || ( key_buffer & KEY_CMD_LEFT ) != 0 ) { // ADELANTAR
			str_scroll += ( delta << 1 ) << 7; // delta es el tiempo en milisegundos entre frames
		}
		else {
			str_scroll +=( ( delta << 9 ) << 1 ) >> 4;
		}
	}

	/**
	 * Tests bit `level` of the mask 0xC82. Level 7: 1 << 7 = 0x80, and 0x80 & 0xC82 = 0x80, so
	 * true. Level 2: 0x4 & 0xC82 = 0, so false. Low-end builds never show a briefing.
	 */
	private final static boolean briefing_level( int level ) {

		boolean result = false;

		if ( !MainCanvas.LOWEND ) {

			if ( MainCanvas.DEBUG_javo ) {

				System.out.println( "LEVEL: " + level );

				// Debug dump: three rows of 12 bits, high bit first, showing the digit index, the
				// level's bit and the briefing mask.
				for( int i = 12; --i >= 0; ) {

					if ( ( i + 1 & 3 ) == 0 ) {
						System.out.print( ' ');
					}

					System.out.print( i % 10 );
				}
				System.out.println( );


				for( int i = 12; --i >= 0; ) {

					if ( ( i + 1 & 3 ) == 0 ) {
						System.out.print( ' ');
					}

					System.out.print( ( i == level ? '1' : '0' ) );
				}
				System.out.println( );

				for( int i = 12; --i >= 0; ) {

					if ( ( i + 1 & 3 ) == 0 ) {
						System.out.print( ' ');
					}

					System.out.print(  ( ( ( 1 << i ) & 0xC82 ) != 0 ? '1' : '0' ) );
				}
				System.out.println( );
			}

			result = ( ( 1 << level ) & 0xC82 ) != 0; // niveles con briefing: 1, 7, 10 y 11
		}

		return( result );
	}

	/**
	 * Game-over screen text. str_buffer_paused[0] holds the seconds left, written by the retry
	 * case of paint.
	 */
	private final void draw_dead_menu( GraphicsGL g ) {

		MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );

		// pinta el string game over
		MainCanvas.draw_string( g, MainCanvas.lang_get( MainCanvas.str_LOSE ), MainCanvas.view_width_half, ( MainCanvas.view_height_half >> 1 ), MainCanvas.FONT_ALIGN_CENTER );

		if ( str_buffer_paused[0] != null ) {
			MainCanvas.draw_string( g, str_buffer_paused[0], MainCanvas.view_width_half, ( MainCanvas.view_height_half >> 1 ) + ( MainCanvas.currentFont.getLineHeight() << 1 ), MainCanvas.FONT_ALIGN_CENTER );
		}

		canvas.draw_inGamecommands( g, 5, -1 );
	}

	/**
	 * Animates the bottom cinema bar over 750 ms and returns true once the time is reached.
	 * Entering grows the bar and leaving shrinks it: at dialog_time 375 with bar height 120, both
	 * directions give 60. dialog_time is clamped so the height never goes past the full bar.
	 */
	private final boolean draw_changing_cinema_state( GraphicsGL g, int nBarHeight, boolean isEntering )
	{
		final int TIME_TO_CHANGE_CINEMA_MODE = 750;

		final boolean bFull = ( dialog_time >= TIME_TO_CHANGE_CINEMA_MODE  );

		if ( dialog_time >= TIME_TO_CHANGE_CINEMA_MODE ) {
			dialog_time = TIME_TO_CHANGE_CINEMA_MODE;
		}

		int drawBarHeight = isEntering ? ( ( dialog_time * nBarHeight ) / TIME_TO_CHANGE_CINEMA_MODE ) : ( ( ( TIME_TO_CHANGE_CINEMA_MODE - dialog_time ) * nBarHeight ) / TIME_TO_CHANGE_CINEMA_MODE );

		// Draw the transition
		g.setColor( 0x080847 ); // semi black
		// The top bar is given height 0, so only the bottom bar and its separator line are drawn.
		draw_black_bars( g, 0, drawBarHeight );
		draw_line_separator( g, MainCanvas.view_height - drawBarHeight );

		return (bFull);
	}

	/**
	 * Splits text into up to 16 lines with a face per line. "<X" ends the current line and sets
	 * the next line's face to X - 'A'. A backslash followed by n ends the line and carries the
	 * face forward. For example, "<BHello\nBye" gives "Hello" and "Bye", both with face 1. A line
	 * without a tag keeps face -1, so no face is drawn for it.
	 */
	public void dialog_parse( String str_to_parse ) {

		for ( int i = 0; i < 16; i++ ) {
			dialog_face[i] = -1;
		}

		// Clears the previous dialog's strings and resets the counters before any new line is
		// stored.
		MainCanvas.clear_references_safely( dialog_str );

		dialog_cant = dialog_counter = 0;
		StringBuffer sb = new StringBuffer( 30 );

		for ( int i = 0; i < str_to_parse.length(); i++ ) {
			char c = str_to_parse.charAt( i );

			if ( c == '<' ) {
				if ( sb.length() != 0 ) {
					dialog_str[dialog_cant] = sb.toString();
					dialog_cant++;
					sb.delete( 0, sb.length() );
				}
				i++;
				c = str_to_parse.charAt( i );
				// The face is written at index dialog_cant, which is the index the next stored
				// line will get.
				dialog_face[dialog_cant] = c - 'A';
			}
			else if ( c == '\\' ) {
				if ( str_to_parse.charAt( i + 1 ) == 'n' ) {
					i++;
					dialog_str[dialog_cant++] = sb.toString();

					sb.delete(0, sb.length());

					// A new line copies the face of the line before it.
					dialog_face[dialog_cant] = dialog_face[dialog_cant-1];
				}
			}
			else {
				sb.append( c );
			}
		}

		// Whatever follows the last break becomes the final line, even when it is empty.
		dialog_str[ dialog_cant++ ] = sb.toString();
	}

	/**
	 * Draws the current state. FADE, BERSERKER_SHOW, CHANGE_WEAPON_SHOW and the completion screens
	 * also change state from here, because their timing is tied to drawn frames. Each frame starts
	 * clipped to the view.
	 */
	public final void paint( GraphicsGL g )
	{
		g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );

		try {

			switch ( state_current ) {

			case STATE_LOADING_GAME:        // carga inicial

				Game.draw_loading( g, load_elements_progress, load_max_elements );
				drawBlueBorder(g);
				break;

			case STATE_LOADING_LEVEL:        // carga del nivel

				Game.draw_loading( g, load_elements_progress, load_max_elements );
				drawBlueBorder(g);
				break;

			case STATE_FADE_OUT:        // saliendo del cinema frame
			case STATE_FADE_IN:         // entrando al cinema frame

				// The fade timer grows in paint. A dialog goes FADE_IN, then STATE_DIALOG with
				// FADE_OUT stored as next, then FADE_OUT with PLAYING as next, then PLAYING.
				dialog_time += delta;

				// draw the sector
				draw_map( g );
				draw_entities( g );

				draw_cinema_frame( g );
				// True for FADE_IN, so the bar grows; FADE_OUT shrinks it.
				if ( draw_changing_cinema_state( g, DIALOG_HEIGHT, state_current != STATE_FADE_OUT ) ) {
					// On a finished fade-in, the timer and the text scroll are reset before the
					// target state shows its text.
					if ( state_current == STATE_FADE_IN ) {
						dialog_time = 0;
						str_scroll = 0;
						str_scroll_paused = false;
						set_state( state_next, STATE_FADE_OUT );
					}
					else {
						// Pass to next state.
						set_state( state_next, -1 );
					}
				}

				// Keys pressed during a fade are dropped.
				key_buffer = 0;
				drawBlueBorder(g);
				break;

			case STATE_BRIEFING:     

				dialog_time += delta;

				draw_dialog( g );
				drawBlueBorder(g);
				break;

			case STATE_MENU_RETRY:

				// Counts the 10000 ms set on entry down toward zero. The hero switches between
				// animations 2 and 3 every 700 ms, and the countdown is shown in whole seconds:
				// 9500 shows "9". Negative values show 0.
				load_elements_progress -= delta;

				// fondo
				MainCanvas.draw_with( g, 0 );

				// jugador
				if ( !MainCanvas.LOWRES ) {
					Entity e = Entity.player;
					e.posx = ( MainCanvas.view_width_half ) << 10;
					e.posy = 0;
					e.anim_set( load_elements_progress % 1400 > 700 ? 2 : 3 );
					e.paint( g, 0, ( MainCanvas.view_height ) - ( MainCanvas.view_height >> 2 ) + (int)TILE_SIZE_HALF );
				}

				str_buffer_paused[0] = Integer.toString( load_elements_progress > 0 ? load_elements_progress / 1000 : 0 );

				// Widened to the full screen so the game-over text and the command hints can use
				// the whole display.
				g.setClip( 0, 0, MainCanvas.screen_width, MainCanvas.screen_height );
				draw_dead_menu( g );

				drawBlueBorder(g);
				break;

			case STATE_CHANGE_WEAPON_SHOW:

				// Counts the weapon-show timer down. At zero it hands over to the image swap in
				// process; until then it falls through and draws like the PLAYING state.
				load_elements_progress -= delta;

				if ( load_elements_progress <= 0 ) {
					if ( MainCanvas.DEBUG_javo ) {
						System.out.println( "- - - - STATE_CHANGE_WEAPON_LOADING - - - -" );
					}

					set_state( STATE_CHANGE_WEAPON_LOADING, STATE_PLAYING );
					break;
				}
				// mientras dura se pinta como en el juego
			case STATE_PLAYING:

				draw_map( g );
				draw_entities( g );

				// The advance arrow appears during free scrolling once 3 seconds pass with no
				// enemy on screen. It blinks on the 1024 ms cycle: at 3600 ms, 3600 & 1023 = 528 >
				// 512, so it is drawn.
				if ( area_passing_tonext && gogo_arrow_time >= 3000 ) { // 3 seconds

					if ( ( gogo_arrow_time & 1023 ) > 512 ) {
						if ( !MainCanvas.LOWEND ) {
							// flecha de aviso para avanzar
							SpriteGL s =  sprite_gui.img.WholeSprite.get( FRAME_INDEX_GOGO_ARROW );

							// On short screens the arrow may sit as high as two tiles from the
							// top, on others one and a half tiles. Math.max keeps it no higher
							// than that.
							if ( MainCanvas.screen_height < 120 ) {
								sprite_gui.draw_frame( g, 
										MainCanvas.view_width - s.getWidth() - 3, 
										Math.max( 
												MainCanvas.view_height - ( MainCanvas.LOWRES ? ( TILE_SIZE << 1 ) : ( TILE_SIZE << 2 ) ), 
												( TILE_SIZE * 2 ) ), 
												FRAME_INDEX_GOGO_ARROW );
							}
							else {
								sprite_gui.draw_frame( g, 
										MainCanvas.view_width - s.getWidth() - 3,
										Math.max( 
												MainCanvas.view_height - ( MainCanvas.LOWRES ? ( TILE_SIZE << 1 ) : ( TILE_SIZE << 2 ) ), 
												( TILE_SIZE * 3 ) / 2 ),
												FRAME_INDEX_GOGO_ARROW );
							}
						}
						else {
							// Low-end draws a red "Go!" box over a black box shifted 2 pixels,
							// instead of the arrow frame.
							final int w = MainCanvas.currentFont.stringWidth( "Go!" ) + 1;

							g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );
							g.setColor( 0x000000 );
							g.fillRect( MainCanvas.view_width - 2 - w, TILE_SIZE + 2, w + 1, MainCanvas.currentFont.getLineHeight() );

							g.setColor( 0xDD1600 );
							g.fillRect( MainCanvas.view_width - 4 - w, TILE_SIZE, w + 1, MainCanvas.currentFont.getLineHeight() );

							MainCanvas.draw_string( g, "Go!", MainCanvas.view_width - 4, TILE_SIZE, MainCanvas.FONT_ALIGN_RIGHT );
						}
					}
				}

				// The GUI is hidden while an Entity animation runs.
				if ( !Entity.animation_on ) {
					draw_gui( g );
				}

				// animación de las lineas negras durante el cinema mode
				if ( state_current != STATE_CHANGE_WEAPON_SHOW ) {
					// Not drawn during the weapon show.
					draw_cinema_frame( g );
				}

				if ( Entity.animation_on ) {
					drawBlueBorder(g);
				}

				if ( MainCanvas.DEBUG_TESTING ) {
					MainCanvas.draw_string( g, "Pos: " + camera_posx, 3, 85, MainCanvas.FONT_ALIGN_LEFT );
				}

				break;

			case STATE_STAGE_COMPLETED: // fallthrough
			case STATE_MODE_COMPLETED: // fallthrough

				g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );

				MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, MainCanvas.view_height, 0x9B1300, 0x000000 );

				g.setColor( 0x9A5421 );
				g.drawRect( 1, 1, MainCanvas.view_width - 2, MainCanvas.view_height - 2 );

				// The mode-complete screen only shows its message. The stage-complete screen also
				// plays the hero's special animation.
				if ( state_current != STATE_STAGE_COMPLETED ) {
					MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );
					MainCanvas.draw_fixed_string( g, str_buffer_paused[ 0 ], 10, MainCanvas.LOWRES ? ( MainCanvas.view_height_half >> 1 ) : MainCanvas.view_height_half, MainCanvas.view_width - 20, 1, true );
				}
				else {
					// The animation is set only once, so later frames keep advancing it instead of
					// restarting it.
					final Entity p = Entity.player;
					if ( p.anim_index != Entity.ANIM_INDEX_SPECIAL_1 ) {
						p.anim_set( Entity.ANIM_INDEX_SPECIAL_1 );
					}
					p.anim_process( delta );
					p.paint( g, -camera_posx, VERTICAL_OFFSET );

					MainCanvas.set_font( MainCanvas.FONT_TYPE_BIG );

					MainCanvas.draw_fixed_string( g, str_buffer_paused[ 0 ], 20, ( MainCanvas.view_height_half >> 1 ), MainCanvas.view_width - 40, 1, true );

					// After 3 seconds a synthetic up key is stored, so the check below moves on as
					// if a key had been pressed.
					if ( gogo_arrow_time > 3000 ) { // auto-progress

						key_buffer = Game.KEY_UP;
					}
				}

				// Any key, or 6 seconds since entry, moves to state_next. set_state zeroed the
				// timer on entry.
				if ( gogo_arrow_time > 6000 || key_buffer != 0 ) {
					set_state( state_next, -1 );
				}

				drawBlueBorder(g);
				break;

			case STATE_PAUSED:      // paused
			case STATE_PAUSED_HELP:
			case STATE_PAUSED_EXIT:
			{
				// The world is drawn frozen under the menu; only the viewport refresh in process
				// still runs.
				draw_map( g );
				draw_entities( g );

				draw_cinema_frame( g );

				int y = 3; 

				MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );

				if ( !MainCanvas.LOWRES ) {
					y += MainCanvas.currentFont.getLineHeight();
				}

				// PAUSA, NOMBRE DEL MAPA Y CHAPTER
				MainCanvas.set_font( MainCanvas.FONT_TYPE_BIG );

				// Title lines come from set_state's pause entry: chapter and level, or the mode
				// name.
				Gamemenu.setTitle( str_buffer_paused, y );
				Gamemenu.paint( g );
				break;
			}

			case STATE_BERSERKER_SHOW:

				// Red gradients above and below the ground line, sized by the player's height,
				// form the backdrop for the berserker pose.
				MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, ( MainCanvas.view_height - EYE_VIEW ), 0xFF0000, 0x000000 );

				// 3 colores para el default berserker
				MainCanvas.draw_gradient_fill( g, true, 0, EYE_VIEW, MainCanvas.view_width, ( Entity.player.posy >> 10 ), 0x000000, 0xFF0000 );
				MainCanvas.draw_gradient_fill( g, true, 0, ( EYE_VIEW + ( Entity.player.posy >> 10 ) ), MainCanvas.view_width, ( EYE_VIEW - ( Entity.player.posy >> 10 ) ), 0xFF0000, 0x000000 );

				// Forces the player's animation to index 23 for the whole screen.
				Entity.player.anim_set( 23 );
				Entity.player.paint( g, -camera_posx, VERTICAL_OFFSET );

				// Exactly 1000 only on the first frame after a fresh entry. It jumps to
				// BERSERKER_LOADING, which swaps the image and comes back here. Because it came
				// back from LOADING, set_state keeps the timer, and the rest of this case still
				// subtracts delta.
				if ( load_elements_progress == 1000 ) {
					set_state( state_next, STATE_BERSERKER_SHOW );
				}

				// Once the timer runs out, play resumes and the player returns to idle.
				if ( load_elements_progress <= 0 ) {
					set_state( STATE_PLAYING , -1 );

					Entity.player.idle_set();
				}

				// The decrement follows the checks, so the first frame still sees exactly 1000.
				load_elements_progress -= delta;

				drawBlueBorder(g);
				break;

			case STATE_PRINT_DEBUG: // volcado de datos del stack de error.

				// The error text stays up until any key is pressed, and then the game exits.
				if ( MainCanvas.DEBUG_systems ) {
					// muestra mensaje
					MainCanvas.draw_with( g, 0 );
					MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );

					MainCanvas.draw_fixed_string( g, MainCanvas.STR_ERROR, 5, 10, MainCanvas.view_width - 10, 0, true );

					// se sale del juego.
					if ( key_buffer != 0 ) {
						// Runs only in debug builds, because the whole case is guarded by
						// DEBUG_systems.
						canvas.exit_game();
					}
				}

				break;

			case STATE_EXIT_TO_MENU:

				// Shows a loading message while process unloads the map and hands control to the
				// menu.
				MainCanvas.draw_with( g, 0 );

				MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );
				MainCanvas.draw_string( g, MainCanvas.lang_get( MainCanvas.str_LOADING ), MainCanvas.view_width_half, ( MainCanvas.view_height_half >> 1 ) + ( MainCanvas.currentFont.getLineHeight() << 1 ), MainCanvas.FONT_ALIGN_CENTER );

				drawBlueBorder(g);
				break;

			case STATE_DIALOG:
			{
				draw_map( g );
				draw_entities( g );

				// The dialog timer grows only in paint, so it follows the frames actually drawn.
				dialog_time += delta;

				draw_cinema_frame( g );

				draw_dialog( g );

				drawBlueBorder(g);
				break;
			}

			case STATE_END_GAME_WITH_EMPTY_SCREEN:

				MainCanvas.draw_with( g, 0 );

				// str_buffer_paused[0] holds the ending text, set on entry for low-end builds.
				// When draw_multiline_string returns true, the level moves past the last one and
				// the game exits to the menu.
				if( MainCanvas.draw_multiline_string( g, str_buffer_paused[0], 10, 15, MainCanvas.view_width - 80, MainCanvas.view_height - 120, str_scroll >> 10, 0, true ) ) {
					MainCanvas.current_level++;

					set_state( STATE_EXIT_TO_MENU, -1 );
					break;
				}

				advance_text();

				drawBlueBorder(g);
				break;
			}

		} catch ( Exception e ) {
			if ( MainCanvas.DEBUG_systems ) {

				if ( MainCanvas.TRACE_EXCP ) {
					MainCanvas.Err( e );
				}

				MainCanvas.STR_ERROR = "Exception on paint: " + e.toString();
				System.out.println("<<<<<<<<<<<<<<<<EXCEPTION THROWN>>>>>>>>>>>>>>>>");

				key_buffer = 0;

				set_state( STATE_PRINT_DEBUG, STATE_EXIT_TO_MENU );
			}
		}
	}

	/**
	 * Animates the letterbox bars using load_elements_progress as the height times 32. Without an
	 * Entity animation they shrink to zero; with one they grow up to TILE_SIZE_HALF pixels. With
	 * tile 224, the cap is 112 << 5 = 3584, and at 16 ms per frame the bars grow half a pixel per
	 * frame.
	 */
	private void draw_cinema_frame( GraphicsGL g ) {

		if ( !Entity.animation_on ) {
			load_elements_progress -= delta;
			if ( load_elements_progress < 0 ) {
				load_elements_progress = 0;
			}
		}
		else {
			load_elements_progress += delta;
			// Compared in whole pixels (>> 5) and clamped back to the fixed-point cap.
			if ( load_elements_progress >> 5 > TILE_SIZE_HALF ) {
				load_elements_progress = (int)( TILE_SIZE_HALF ) << 5; // maximo
			}
		}

		// Both bars have the same height.
		if ( load_elements_progress > 0 ) {
			g.setColor( 0x000000 );
			draw_black_bars( g, load_elements_progress >> 5, load_elements_progress >> 5 );
		}
	}

    /**
     * Five one-pixel horizontal lines starting at y, used as the border above a dialog box or
     * cinema bar.
     */
    private void draw_line_separator(GraphicsGL g, final int y) {

        g.setColor( 0x815B1C );
        g.drawLine( 0, y, MainCanvas.view_width, y );

        g.setColor( 0xFFFFFF );
        g.drawLine( 0, y + 1, MainCanvas.view_width, y + 1 );

        g.setColor( 0xB3A260 );
        g.drawLine( 0, y + 2, MainCanvas.view_width, y + 2 );

        g.setColor( 0x815B1C );
        g.drawLine( 0, y + 3, MainCanvas.view_width, y + 3 );

        g.setColor( 0x000000 );
        g.drawLine( 0, y + 4, MainCanvas.view_width, y + 4 );

    }


    /**
     * Draws a dialog page: a background chosen by state, a face chosen by the current line's face
     * number, then the text. It advances lines as their text finishes, and at the end leaves for
     * state_next during the briefing or for FADE_OUT otherwise.
     */
    private final void draw_dialog( GraphicsGL g ) {

		// The face belongs to the current line; -1 means no face and 0 means the player.
		int face_number = dialog_face[ dialog_counter ]; // id del rostro del dialogo

		if ( state_current == Game.STATE_BRIEFING ) {

			// Without a briefing image, or on low-end, a plain gradient fills the screen instead.
			if ( MainCanvas.LOWEND || img_briefing == null ) {
				g.setClip( 0, 0, MainCanvas.screen_width, MainCanvas.screen_height );

				MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, MainCanvas.view_height, 0xCCFFCC, 0x0000CC );
			}
			else {

				MainCanvas.draw_with( g, 0 );

				g.drawImage( img_briefing, MainCanvas.view_width_half - ( img_briefing.getWidth() >> 1 ), ( MainCanvas.view_height / 3 ) - ( img_briefing.getHeight() >> 1 ), 0 );

				g.setColor( 0xFFFFCC );
				g.drawRect( 1, 1, MainCanvas.view_width - 2, MainCanvas.view_height - 2 );
			}
		}
		else {

			if ( MainCanvas.DEBUG_javo ) {
				if ( dialog_time <= 50 ) {
					System.out.println( "dialog_face[" + dialog_counter + "]" + dialog_face[dialog_counter] );
				}
			}

			g.setColor( 0x080847 );
			draw_black_bars( g, 0, DIALOG_HEIGHT );
            draw_line_separator(g, DIALOG_UPPER_LEFT_Y);
		}

		// Positive faces are unit or boss portraits drawn at the right edge. Zero and negative
		// faces take the else branch.
		if ( face_number > 0 ) {

			if ( face_number <= 16 ) {

				if ( !MainCanvas.LOWEND ) {
					int current_frame;
					// The frame is picked by groups of four: faces 1-4 use frame 1, 5-8 use 29,
					// 9-12 use 35 or 47 by resolution, and 13-16 use 44.
					if ( face_number <= 4 ) {
						current_frame = 1;
					}
					else if ( face_number <= 8 ) {
						current_frame = 29;
					}
					else if ( face_number <= 12 ) {
						current_frame = ( ( MainCanvas.LOWRES || MainCanvas.WRONGRES ) ? 35 : 47 );
					}
					else {
						current_frame = 44;
					}

					// Face 12 keeps the frame chosen for its group but is drawn from sprite slot
					// 18, where load_level puts the boss sprite.
					if ( face_number == 12 ) {
						face_number = 18;
					}

					SpriteGL s = sprites[ face_number ].img.WholeSprite.get( current_frame );
					TILE_FACE_WIDTH = s.getWidth();
					// Right-aligned 3 pixels from the edge, adjusted by the frame's center
					// offsets.
					sprites[ face_number ].draw_frame( g, ( MainCanvas.view_width + sprites[ face_number ].center_x [ current_frame ] - TILE_FACE_WIDTH ) - 3, ( DIALOG_UPPER_LEFT_Y + STEP ) + sprites[ face_number ].center_y [ current_frame ], current_frame );
				}
				else {
					int current_frame;
					// Low-end uses frame 21 for faces 7 to 12 and frame 1 otherwise. Faces 13 and
					// 14 are drawn from slots 19 and 18.
					if ( face_number >= 7 && face_number <= 12 ) {
						current_frame = 21;
					}
					else {
						current_frame = 1; // ENEMIGOS
					}

					if ( face_number == 13 ) {
						face_number = 19;
					}
					else if ( face_number == 14 ) {
						face_number = 18;
					}

					SpriteGL s = sprites[ face_number ].img.WholeSprite.get( current_frame );
					TILE_FACE_WIDTH = s.getWidth();
					sprites[ face_number ].draw_frame( g, ( MainCanvas.view_width + sprites[ face_number ].center_x [ current_frame ] - TILE_FACE_WIDTH ) - 3, ( DIALOG_UPPER_LEFT_Y + STEP ) + sprites[ face_number ].center_y [ current_frame ], current_frame );
				}
			}
			else if ( !MainCanvas.LOWEND && face_number == 17 ) { // Boss
				// Face 17 uses frame 1 of the current boss sprite; other faces above 16 draw
				// nothing.
				SpriteGL s = sprite_boss.img.WholeSprite.get( 1 );
				TILE_FACE_WIDTH = s.getWidth();
				sprite_boss.draw_frame( g, MainCanvas.view_width - TILE_FACE_WIDTH - ( STEP >> 1 ) + sprite_boss.center_x[ 1 ], DIALOG_UPPER_LEFT_Y + sprite_boss.center_y[ 1 ] + STEP, 1 );
			}
			else {
				TILE_FACE_WIDTH = 0;
			}
		}
		else {

			// The player's portrait sits on the left, to the right of the virtual joystick area.
			if ( face_number == 0 ) { // 0 es el jugador
				SpriteGL s =  sprite_gui.img.WholeSprite.get( GUI_FRAME_PLAYER );
				TILE_FACE_WIDTH = s.getWidth();

				sprite_gui.draw_frame( g, STEP + sprite_gui.center_x [ GUI_FRAME_PLAYER ] + ( MainCanvas.centerJoyX + ( MainCanvas.touchImage.getWidth() >> 1 ) ) + 10, DIALOG_UPPER_LEFT_Y + sprite_gui.center_y [ GUI_FRAME_PLAYER ] + STEP, GUI_FRAME_PLAYER );
			}
			else {
				TILE_FACE_WIDTH = 0;
			}
		}

		MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );

		// Horizontal space kept free for the touch joystick image plus 10 pixels; text starts
		// after it.
		final int refWidth = ( MainCanvas.centerJoyX + ( MainCanvas.touchImage.getWidth() >> 1 ) ) + 10;

		// State 2 means every line has been shown; then only the exit check below runs.
		if ( briefing_dialog_inner_state != 2 ) { // in transition.

			// CMD_RIGHT skips the rest of the dialog through the else branch.
			if ( dialog_counter < dialog_cant && ( key_buffer & KEY_CMD_RIGHT ) == 0 ) {

				final String s = dialog_str[ dialog_counter ];

				// With the player's face the text follows the portrait. Otherwise it starts 150
				// pixels past the step margin and leaves the right side for the portrait.
				int text_x = refWidth + ( face_number == 0 ? ( STEP + TILE_FACE_WIDTH + 3 ) : ( STEP + 150 ) );

				int text_y = ( state_current == Game.STATE_BRIEFING ? ( img_briefing != null ? BRIEFING_START_Y : MainCanvas.ICON_HEIGHT ) : ( DIALOG_UPPER_LEFT_Y + ( MainCanvas.currentFont.getLineHeight() >> 1 ) + 1 ) );

				// Room left for text after the joystick area, the face, and padding on both sides.
				int text_width = ( MainCanvas.view_width - refWidth - TILE_FACE_WIDTH - ( STEP << 1 ) );

				text_width -= 12;

				// The box passed to the drawer is 300 pixels narrower than text_width.
				int text_box_width = text_width - 300;

				// Briefing with an image: from BRIEFING_START_Y down to above the icons. Briefing
				// without an image: the view minus three icon heights. In-game: the dialog box
				// minus padding and one icon.
				int text_box_height = ( state_current == Game.STATE_BRIEFING ? ( img_briefing != null ? ( ( MainCanvas.view_height - BRIEFING_START_Y ) - MainCanvas.ICON_HEIGHT - ( MainCanvas.currentFont.getLineHeight() >> 1 ) ) : ( MainCanvas.view_height - ( MainCanvas.ICON_HEIGHT * 3 ) ) ) : DIALOG_HEIGHT - STEP - MainCanvas.ICON_HEIGHT );

				int text_scroll = str_scroll >> 10;

				// A true result moves to the next line and restarts its scroll.
				if ( MainCanvas.draw_multiline_string( g, 
						s,
						text_x,
						text_y,
						text_box_width,
						text_box_height,
						text_scroll, 
						1, 
						state_current != Game.STATE_BRIEFING ) ) {

					key_buffer = 0;
					dialog_counter++;
					str_scroll = 0;

					// After the last in-game line, dialog_time is set to 1000 and the state to 2,
					// so the exit check below passes at once.
					if ( dialog_counter >= dialog_cant && state_current != Game.STATE_BRIEFING ) {
						dialog_time = 1000;
						briefing_dialog_inner_state = 2;
					}
				}
			}
			else {
				// In the briefing, 500 makes the exit wait until dialog_time passes 900, which is
				// about 400 more milliseconds of frames.
				dialog_time = state_current == Game.STATE_BRIEFING ? 500 : 1000; // para avanzar rápido
				briefing_dialog_inner_state = 2;
			}

			// CMD_LEFT switches between state 0 and 1 and pauses or resumes the scrolling.
			if ( ( key_buffer & KEY_CMD_LEFT ) != 0 ) {
				// cambia el estado de la pausa
				briefing_dialog_inner_state = briefing_dialog_inner_state == 1 ? 0 : 1;

				str_scroll_paused = !str_scroll_paused;
				key_buffer = 0;
			}

			// Scrolls even on the frame a line finishes.
			advance_text();
		}

		// si no alcanza un tiempo, se demora un poco más. avanzar.
		if ( briefing_dialog_inner_state == 2 && dialog_time > 900 ) {

			// The briefing goes to its stored target, and an in-game dialog fades out toward
			// PLAYING. The dialog buffers and counters are cleared.
			set_state( state_current == Game.STATE_BRIEFING ? state_next : Game.STATE_FADE_OUT, STATE_PLAYING );
			MainCanvas.clear_references_safely( dialog_str );
			dialog_counter = dialog_cant = 0;
			briefing_dialog_inner_state = 0; // reset for next nodes
		}
		else {
			// Command hints are drawn only while the dialog continues; the first argument depends
			// on whether scrolling is paused.
			canvas.draw_inGamecommands( g, str_scroll_paused ? 0 : 3, 4 );
		}
	}

	/**
	 * Draws a full-screen menu over a gradient chosen by chapter. In the help state it shows the
	 * scrolling help text; otherwise it shows the title lines and the item list with the selected
	 * row highlighted.
	 */
	private void draw_ingame_menu( GraphicsGL g ) {

		// The chapter number picks the gradient colors below, out of three color pairs.
		int y = MainCanvas.chapter( MainCanvas.current_level );

		g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );
		g.setColor( 0x002244 );

		MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, MainCanvas.view_height, ( y == 2 ? 0x20000A : ( y == 1 ? 0x001B02 : 0x002244 ) ), ( y == 0 ? 0xCCCCCC : ( y == 1 ? 0x177239 : 0x7F2746 ) ) );

		g.setColor( 0xCCCCFF );
		g.drawRect( 1, 1, MainCanvas.view_width - 2, MainCanvas.view_height - 2 );

		if ( state_current == Game.STATE_PAUSED_HELP ) { // utiliza las bases del texto para poder mostrar la ayuda.

			MainCanvas.set_font( MainCanvas.FONT_TYPE_BIG );

			MainCanvas.draw_string( g, MainCanvas.lang_get( MainCanvas.str_HELP ), MainCanvas.view_width_half, 3, MainCanvas.FONT_ALIGN_CENTER ); // obtiene el título

			MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );

			final String s = MainCanvas.lang_get( MainCanvas.str_INHELP_TEXT );

			// When the help text has scrolled to its end, CMD_RIGHT is stored, which the help case
			// in process reads as a return to the pause menu.
			if ( MainCanvas.draw_multiline_string( g, 
					s, 
					MainCanvas.view_width >> 4, 
					MainCanvas.view_height / 5 ,
					MainCanvas.view_width - ( MainCanvas.view_width >> 3 ),
					MainCanvas.view_height_half + ( MainCanvas.view_height >> 2 ),
					str_scroll >> 10, 
					1, 
					true ) ) {

				key_buffer = Game.KEY_CMD_RIGHT;
			}

			canvas.draw_inGamecommands( g, str_scroll_paused ? 0 : 3, 4 );
		}
		else { // game menu

			canvas.draw_inGamecommands( g, 5, 4 );

			y = 3;

			MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );

			if ( !MainCanvas.LOWRES ) {
				y += MainCanvas.currentFont.getLineHeight();
			}

			// PAUSA, NOMBRE DEL MAPA Y CHAPTER
			MainCanvas.set_font( MainCanvas.FONT_TYPE_BIG );

			int i = 0;
			for( ; i < 2; i++ ) {
				if ( str_buffer_paused[ i ] != null ) {
					MainCanvas.draw_string( g, str_buffer_paused[ i ], MainCanvas.view_width_half, y, MainCanvas.FONT_ALIGN_CENTER );
					y += MainCanvas.currentFont.getLineHeight();
					MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );
				}
			}

			// resalta la opción seleccionada
			final int selected_y = y + ( ( menu_pos + 1 ) * MainCanvas.currentFont.getLineHeight() );
			g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );
			g.setColor( 0xAA0000 );
			// The highlight sits at y + (menu_pos + 1) line heights, matching the item loop, which
			// adds one line before drawing each item.
			g.fillRect( 2, selected_y, MainCanvas.view_width - 3, MainCanvas.currentFont.getLineHeight() );

			final int maxItems = menu_item_count;
			for( i = 0; i < maxItems; i++ ) {
				y += MainCanvas.currentFont.getLineHeight();
				MainCanvas.draw_string( g, MainCanvas.lang_get( menu_item[ i ] ), MainCanvas.view_width_half, y, MainCanvas.FONT_ALIGN_CENTER );
			}
		}
	}

	public void drawBlueBorder(GraphicsGL g) {}

	/**
	 * While playing, places the camera on the player and applies the sector and map limits. In
	 * every state it then works out the tile columns to draw and, while playing, rebuilds both
	 * draw stacks.
	 */
	private final void viewport_update() {

		if ( state_current == Game.STATE_PLAYING ) {

			// Target x: player pixel minus half the view, so the player is centered.
			int x = ( Entity.player.posx >> 10 ) - MainCanvas.view_width_half;

			// The camera stays still during animations, except on low-end.
			if ( MainCanvas.LOWEND || !Entity.animation_on ) {

				if ( state_repositing_camara ) { // fluidiza el movimiento
					if ( x > camera_posx ) {
						// Moves a quarter of the gap each frame, with at least 2 pixels. A gap of
						// 100 moves 25, and a gap of 3 gives 0, so it moves 2. Easing stops once
						// the camera is at or past the target.
						final int dx = ( x - camera_posx ) >> 2;
						camera_posx += dx <= 0 ? 2 : dx;
					}
					else {
						state_repositing_camara = false;
					}
				}
				else {
					// In free scrolling the left limit follows the camera, except in mode 1, so
					// the player cannot scroll back. The camera only moves right.
					if ( area_passing_tonext ) {

						if ( mode != 1 && sector_limit_left < camera_posx ) {
							sector_limit_left = camera_posx;
						}
						sector_limit_right = sector_limit_left + MainCanvas.view_width;

						if ( x > camera_posx ) {
							camera_posx = x;
						}
					}
					else {
						// Inside a locked sector the camera follows the player but is clamped to
						// both limits.
						camera_posx = x;

						if ( camera_posx < sector_limit_left ) {
							camera_posx = sector_limit_left;
						}
						else if ( camera_posx + MainCanvas.view_width > sector_limit_right ) { // right
							camera_posx = sector_limit_right - MainCanvas.view_width;
						}
					}
				}

				// Never shows past the map's end. Reaching the end also stops the easing and moves
				// the right limit to the map edge.
				if ( camera_posx + MainCanvas.view_width > map_pixel_width ) {

					if ( sector_limit_left > camera_posx ) {
						sector_limit_left = camera_posx;
					}

					camera_posx = map_pixel_width - MainCanvas.view_width;
					state_repositing_camara = false;
					sector_limit_right = map_pixel_width;
				}

			}
		}

		// Example: camera 500 with tile 224 gives first column 2 and offset 500 - 448 = 52.
		viewport_cell_init = camera_posx / TILE_SIZE; // celda inicial a dibujar

		viewport_cell_end = viewport_cell_init + VIEWPORT_CELL_WIDTH; // celda final a dibujar.
		if ( viewport_cell_end >= map_cell_width ) {
			viewport_cell_end = map_cell_width;
		}

		// For non-negative positions, & 31 gives the same value as % 32.
		if( MainCanvas.LOWRES ) {
			viewport_dx  = camera_posx & 31;
		}
		else {
			viewport_dx  = camera_posx % TILE_SIZE; // determina el dx a eliminar a la izq y der de la camara.
		}

		if ( state_current == Game.STATE_PLAYING ) {

			// The stacks are rebuilt from scratch each playing frame, in this order: entities,
			// items, effects, decorations, summoned creatures.
			Entity.index_current_decorations_barrels();

			// contador para reindexar cada entidad
			ents_on_view_trace = 0;
			ents_on_view_trace_background = 0;

			// guarda en un array local que entidades está dentro de la camera
			// para que solo pinte ese array adicional
			add_entity_array( Entity.entities );

			// Items are scanned only when some exist, or always on low-end.
			if ( Entity.item_trace > 0 || MainCanvas.LOWEND ) {
				add_entity_array( Entity.item );
			}

			add_entity_array( Entity.effect );
			add_entity_array( Entity.decorations );

			if ( Entity.summoned_creatures != null ) {
				add_entity_array( Entity.summoned_creatures );
			}
		}
	}

	/**
	 * Adds every enabled entity within one tile beyond either edge of the view; boss types are
	 * always added. Entities with negative posy that are not falling go to the background stack,
	 * and the rest go to the sorted stack.
	 */
	private void add_entity_array( final Entity[] arr ) {

		Entity e;

		final int lastIndex = arr.length;
		for( int i = 0; i < lastIndex; i++ ) {

			e = arr[ i ];

			if ( e.enabled ) {
				final int px = e.posx >> 10;
				if ( ( px >= ( camera_posx - TILE_SIZE ) && px <= ( camera_posx + MainCanvas.view_width + TILE_SIZE ) ) || ( e.type >= Entity.TYPE_BOSS && e.type <= Entity.TYPE_BOSS_ARM ) ) {
					if ( e.posy < 0 && e.action != Entity.ACTION_FALL ) {
						drawable_entity_background_stack_ADD( e );
					}
					else {
						drawable_entity_stack_ADD( e );
					}
				}
			}
		}
	}

	/**
	 * Appends while there is room; extra background entities are not drawn.
	 */
	private final void drawable_entity_background_stack_ADD( final Entity e ) {

		if ( ents_on_view_trace_background < ents_on_view_background.length ) {
			ents_on_view_background[ ents_on_view_trace_background ] = e;
			ents_on_view_trace_background++;
		}
	}

	/**
	 * Inserts an entity so the stack stays ordered by posy, lowest first. An enemy or other unit
	 * that is not the player resets the arrow timer, even if the stack is full. Example: [10, 30]
	 * plus 20 swaps past 30 and stops at 10, giving [10, 20, 30].
	 */
	private final void drawable_entity_stack_ADD( Entity e ) {

		if ( e.isUnit() && e.type != Entity.TYPE_PLAYER ) {
			gogo_arrow_time = 0;
		}

		// Checked before insertion, so the write to i + 1 during the shift stays inside the array.
		if ( ents_on_view_trace >= ents_on_screen.length ) {
			return;
		}

		// inserción ordenada por posy
		if ( ents_on_view_trace > 0 && e.posy < ents_on_screen[ ents_on_view_trace - 1 ].posy ) {

			int i = ents_on_view_trace - 1;

			// Each step moves the larger entry up one slot and keeps the new entity in slot i.
			for( ; i >= 0 && e.posy < ents_on_screen[i].posy; i-- ) {
				Entity te = ents_on_screen[ i ];
				ents_on_screen[ i ] = e;
				ents_on_screen[ i + 1 ] = te;
				e = ents_on_screen[ i ];
			}
		}
		else {
			ents_on_screen[ ents_on_view_trace ] = e;
		}

		ents_on_view_trace++;
	}

	/**
	 * Paints all shadows first and then all bodies, so no shadow is drawn over an entity.
	 * Exceptions are only logged.
	 */
	private final void draw_entities( GraphicsGL g )
	{
		try {

			g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );

			int i = -1; 
			for( ; ++i < ents_on_view_trace; ) {
				ents_on_screen[ i ].paint_shadow( g, -camera_posx, VERTICAL_OFFSET );
			}

			i = -1; 
			for( ; ++i < ents_on_view_trace; ) {
				ents_on_screen[ i ].paint( g, -camera_posx, VERTICAL_OFFSET );
			}

		} catch( Exception e ) {

			if ( MainCanvas.DEBUG_systems ) {

				if ( Entity.effect != null ) {
					System.out.println( "Entity.effect.length: " + Entity.effect.length );
				}
				else {
					System.out.println( ">>> <<< THERE ARE NO EFFECTS >>> <<<" );
				}

				System.out.println( "ents_on_view_trace: " + ents_on_view_trace );
				System.out.println( "ents_on_screen: " + ents_on_screen );
			}

			if ( MainCanvas.TRACE_EXCP ) {
				MainCanvas.Err( e );
			}
		}
	}

	/**
	 * Paints the background stack. The Hel boss is painted twice, once with its direction bit
	 * flipped and then restored, which gives a mirrored pair.
	 */
	private final void draw_entities_background( GraphicsGL g )
	{
		int i = -1; 
		for( ; ++i < ents_on_view_trace_background; ) {

			final Entity e = ents_on_view_background[ i ];

			if ( e.type != Entity.TYPE_BOSS_VOLSPA ) {
				e.paint( g, -camera_posx, VERTICAL_OFFSET );
			}
			else { // se pinta en ambas direcciones
				e.paint( g, -camera_posx, VERTICAL_OFFSET );
				e.direction ^= 1;
				e.paint( g, -camera_posx, VERTICAL_OFFSET );
				e.direction ^= 1;
			}
		}
	}

	/**
	 * Draws the sky by tileset and device class, the parallax layers, the background entities,
	 * then one ground tile per visible column.
	 */
	private final void draw_map( GraphicsGL g )
	{
		// The horizon sits one tile above the ground line; tileset 1 raises it further.
		int HORIZON = EYE_VIEW - TILE_SIZE;

		g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );

		if ( !MainCanvas.LOWEND && !MainCanvas.SLOW_PHONE ) {
			if ( map_tileset < 2 ) {
				if ( map_tileset == 0 ) {
					MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, HORIZON, 0x003245, 0x006381 );
					MainCanvas.draw_gradient_fill( g, true, 0, HORIZON, MainCanvas.view_width, EYE_VIEW - HORIZON, 0x052E5B, 0x7BACD4 );
				}
				else {
					HORIZON -= MainCanvas.LOWRES ? TILE_SIZE >> 1 : (int)TILE_SIZE;
					MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, HORIZON, 0x2973AA, 0x87E2FF );
					MainCanvas.draw_gradient_fill( g, true, 0, HORIZON, MainCanvas.view_width, EYE_VIEW - HORIZON, 0x2A76AB, 0x3488C3 );
				}
			}
			else {
				MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, HORIZON, 0xD9501A, 0xE10D22 );
				MainCanvas.draw_gradient_fill( g, true, 0, HORIZON, MainCanvas.view_width, EYE_VIEW - HORIZON, 0x2D0B17, 0x4C172A );
			}
		}
		else {
			if ( !MainCanvas.LOWRES ) {

				int sky_line = (int)(EYE_VIEW - TILE_SIZE_HALF);

				if ( map_tileset == 1 ) {
					sky_line -= TILE_SIZE + (int)( TILE_SIZE_HALF );
					HORIZON -= TILE_SIZE;
				}

				MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, sky_line, map_tileset == 2 ? 0xF64F60 : ( map_tileset == 0  ? 0x6BF1 : 0x254980 ), map_tileset == 2 ? 0x000000 : ( map_tileset == 0  ? 0x2F65 : 0x183D ) );
				MainCanvas.draw_gradient_fill( g, true, 0, sky_line, MainCanvas.view_width, map_tileset == 1 ? TILE_SIZE + (int)(TILE_SIZE_HALF) : (int)(TILE_SIZE_HALF), map_tileset == 2 ? 0x000000 : ( map_tileset == 1 ? 0x5DCC : 0x183D ), map_tileset == 2 ? 0x000000 : ( map_tileset == 1 ? 0x6BF1 : 0x254980 ) );
			}
			else {
				MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, (int)(EYE_VIEW - TILE_SIZE_HALF), map_tileset == 2 ? 0xF64F60 : ( map_tileset == 0 ? 0x6BF1 : 0x254980 ), map_tileset == 2 ? 0x000000 : ( map_tileset == 0  ? 0x2F65 : 0x183D ) );
				MainCanvas.draw_gradient_fill( g, true, 0, EYE_VIEW - (int)(TILE_SIZE_HALF), MainCanvas.view_width, (int)(TILE_SIZE_HALF), map_tileset == 2 ? 0x000000 : ( map_tileset == 1 ? 0x5DCC : 0x183D ), map_tileset == 2 ? 0x000000 : ( map_tileset == 1 ? 0x6BF1 : 0x254980 ) );
			}

			// On low-end or slow devices, tileset 0 adds a 20-pixel filled circle in the sky.
			if ( map_tileset == 0 ) {
				g.setColor( 0xFEFFC8 );
				g.fillArc( TILE_SIZE * 5 / 2, TILE_SIZE_HALF >> 1, 20, 20, 0, 360 );
			}
		}

		// A fixed background frame is drawn only on devices that are not low-end or slow and that
		// allow parallax.
		if ( !MainCanvas.LOWEND && !MainCanvas.SLOW_PHONE && !MainCanvas.NO_PARALLAX ) {
			sprite_background.draw_frame( g, 0, HORIZON, 1 ); // no alignment
		}

		if ( !MainCanvas.LOWEND && !MainCanvas.NO_PARALLAX ) {
			int dx = 0;

			// fondo , capa 0
			dx = -( camera_posx >> 2 ) % MainCanvas.view_width ;
			// This layer scrolls at a quarter of camera speed and wraps every view width. Camera
			// 1000 with width 800 gives dx = -250, and a second copy at 550 fills the gap.
			sprite_background.draw_frame( g, dx, HORIZON, 2 ); // no alignment
			if ( dx != 0 ) {
				sprite_background.draw_frame( g, MainCanvas.view_width + dx, HORIZON, 2 ); // no alignment
			}
		}

		//entities in background.
		if ( !MainCanvas.LOWEND ) {
			// Background entities are drawn before the ground so the tiles cover them.
			draw_entities_background( g );
		}
		else {
			int i = -1;
			for ( ; ++i < ents_on_view_trace_background ; ) {
				ents_on_view_background[ i ].paint( g, -camera_posx, VERTICAL_OFFSET );
			}
		}

		// Low-end and slow devices fill the ground band with flat color under the tiles.
		if ( MainCanvas.LOWEND || MainCanvas.SLOW_PHONE ) {
			g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );
			//color principal + degradado
			MainCanvas.draw_gradient_fill( g, true, 0, EYE_VIEW, MainCanvas.view_width, (int)(TILE_SIZE_HALF), map_tileset == 2 ? 0x702540 : ( map_tileset == 1 ? !MainCanvas.LOWEND ? 0x4A1B07 : 0x000000 : 0x4788E9 ), map_tileset == 2 ? 0xBA4A72 : ( map_tileset == 1 ? !MainCanvas.LOWEND ? 0x975C3E : 0x188763 : 0xAACCFF ) );
			g.setColor( map_tileset == 2 ? 0xBA4A72 : ( map_tileset == 1 ? !MainCanvas.LOWEND ? 0x975C3E : 0x188763 : 0xAACCFF ) );
			g.fillRect( 0, (int)( (EYE_VIEW) + TILE_SIZE_HALF ), MainCanvas.view_width, (int)( (TILE_SIZE + (int)( TILE_SIZE_HALF )) ) );
		}


		// Starts one partial tile to the left and draws one column per tile until the right edge
		// is passed.
		int cell_index = viewport_cell_init;
		int x = -viewport_dx;

		// pinta el ground segun los tiles
		while ( x < MainCanvas.view_width ) {

			// The map_tile value is used directly as the frame index.
			sprite_ground.draw_frame( g, x, EYE_VIEW, map_tile[ cell_index ] );

			if ( !MainCanvas.LOWEND ) {
				if ( !MainCanvas.SLOW_PHONE ) {
					sprite_ground.draw_frame( g, x, MainCanvas.view_height, 1 );
					// the soft grass
					if ( map_tileset == 1 && ( ( cell_index  - 1 ) & 15 ) != 0 && !MainCanvas.NO_PARALLAX ) {

						// Snow overlay for tileset 1, skipped on every 16th cell (cells 1, 17, 33
						// and so on) and when parallax is off.
						sprite_ground.draw_frame( g, ( TILE_SIZE + x ), ( EYE_VIEW + TILE_SIZE ) << 1, 1 );
						sprite_ground.draw_frame( g, ( TILE_SIZE + x ) + TILE_SIZE, ( EYE_VIEW + TILE_SIZE ) << 1, 1 );
						sprite_ground.draw_frame( g, ( TILE_SIZE + x ), ( EYE_VIEW + TILE_SIZE ) << 1, 10 ); // the light snow.
						sprite_ground.draw_frame( g, x, ( EYE_VIEW + TILE_SIZE ) << 1, 1 ); // the hard and powderly snow.
						sprite_ground.draw_frame( g, ( TILE_SIZE + x ), ( EYE_VIEW + TILE_SIZE ) << 1, 1 ); // the hard and powderly snow.
						sprite_ground.draw_frame( g, x, ( EYE_VIEW + TILE_SIZE ) << 1, 10 ); // the light snow.

						g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );
					}
				}
			}
			else {
				// Frame 12 gets a second piece drawn just to its right.
				if ( map_tile[ cell_index ] == 12 ) {
					final SpriteGL s = sprite_ground.img.WholeSprite.get( 12 );
					sprite_ground.draw_frame( g, s.getWidth() + x, EYE_VIEW, 12 );
				}
			}

			// salto al siguiente frame de manera secuencial
			cell_index++; 
			// When the loop ends, x is the first position past the view and cell_index the column
			// after the last drawn.
			x += TILE_SIZE;
		}

		if ( MainCanvas.LOWEND ) {
			// Low-end draws one more column if it starts within half a tile of the edge and the
			// next index is inside the map.
			if ( x < MainCanvas.view_width + (int)(TILE_SIZE_HALF) && (cell_index+1) < map_tile.length ) {

				sprite_ground.draw_frame( g, x, EYE_VIEW, map_tile[ cell_index ] );

				if ( map_tile[ cell_index ] == 12 ) {
					final SpriteGL s = sprite_ground.img.WholeSprite.get( 12 );
					sprite_ground.draw_frame( g, s.getWidth() + x, EYE_VIEW, 12 );
				}
			}
		}

		if ( !MainCanvas.LOWEND ) {
			// Other devices draw one more column unless it is the last one.
			if ( cell_index < map_cell_width - 1 ) {
				sprite_ground.draw_frame( g, x, EYE_VIEW, map_tile[ cell_index ] );
			}
		}
	}

	/**
	 * Draws the heads-up display: lives, the health bar, the rage bar (not on low-end), a
	 * three-part seid bar, the boss bar and name, the damaged-enemy box, and the combo counter
	 * with its sliding label.
	 */
	private final void draw_gui( GraphicsGL g )
	{
		MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );

		// Lives icon and count at the top left.
		sprite_gui.draw_frame( g, ( 2 + sprite_gui.center_x[1] ), 0, 1 );
		MainCanvas.draw_string( g, string_buffer[STRING_LIVES], sprite_gui.center_x[1], 1, MainCanvas.FONT_ALIGN_LEFT );

		int offy = 4;
		int screen_right = MainCanvas.screen_width - 1;

		offy += MainCanvas.currentFont.getLineHeight();  

		int offy1 = 12; // margen superior

		// BARRA VIDA

		sprite_gui.draw_frame( g, GUI_BAR_OFFX - 2, GUI_BAR_OFFY + offy1, GUI_LIFE_INDEX );
		// Health is measured against 1000, and values at or below zero are drawn as 1, so a sliver
		// stays.
		draw_bar( g, GUI_BAR_OFFX, GUI_BAR_OFFY + offy1, GUI_BAR_WIDTH, GUI_BAR_HEIGHT, 0xFFFF00, 0xFF0000, 1000, Entity.player.health <= 0 ? 1 : (int)( Entity.player.health ) );

		if ( !MainCanvas.LOWEND ) {
			offy1 += GUI_BAR_SEPARATION;
			// BARRA RAGE
			sprite_gui.draw_frame( g, GUI_BAR_OFFX - 2, GUI_BAR_OFFY + offy1, GUI_RAGE_INDEX );
			draw_bar( g, GUI_BAR_OFFX, GUI_BAR_OFFY + offy1, GUI_BAR_WIDTH, GUI_BAR_HEIGHT, 0xFF0000, 0x770000, Entity.RAGE_PLAYER_MAX, Entity.player_rage );
		}

		// BARRA SEID
		final int p = Entity.player_seid;
		// offy1 steps down one bar plus icon per row.
		offy1 += GUI_BAR_SEPARATION;

		sprite_gui.draw_frame( g, GUI_BAR_OFFX - 2, GUI_BAR_OFFY + offy1, GUI_SEID_INDEX );

		// From here offy1 is an absolute y, because GUI_BAR_OFFY has been added to it.
		offy1 += GUI_BAR_OFFY;

		// The seid meter is split into parts with maxima 1, 2 and 3. For example, p = 4 fills 1 of
		// 1, 2 of 2 and 1 of 3.
		draw_bar( g, GUI_BAR_OFFX, offy1, SEID_BARS_WIDTH, GUI_BAR_HEIGHT, 0x00DDFF, 0x0000EE, 1, p > 0 ? 1 : 0 );

		final int width = ( SEID_BARS_WIDTH << 1) + 2;
		draw_bar( g, GUI_BAR_OFFX + SEID_BARS_WIDTH + 1, offy1, SEID_BARS_WIDTH, GUI_BAR_HEIGHT, 0x00DDFF, 0x0000EE, 2, p > 2 ? 2 : ( p > 1 ? 1 : 0 ) );

		draw_bar( g, GUI_BAR_OFFX + width, offy1, GUI_BAR_WIDTH - width, GUI_BAR_HEIGHT, 0x00DDFF, 0x0000EE, 3, p > 5 ? 3 : ( p > 4 ? 2 : ( p > 3 ? 1 : 0 ) ) );

		// White dividers split the second part in half and the third part in thirds.
		g.setColor( 0xFFFFFF );
		g.drawLine( GUI_BAR_OFFX + SEID_BARS_WIDTH + ( SEID_BARS_WIDTH >> 1 ) + 1, offy1, 
				   GUI_BAR_OFFX + SEID_BARS_WIDTH + ( SEID_BARS_WIDTH >> 1 ) + 1, offy1 + GUI_BAR_HEIGHT );

		g.drawLine( GUI_BAR_OFFX + width + ( ( GUI_BAR_WIDTH - width ) / 3 ), offy1, 
				GUI_BAR_OFFX + width + ( ( GUI_BAR_WIDTH - width ) / 3 ), offy1 + GUI_BAR_HEIGHT );

		g.drawLine( GUI_BAR_OFFX + width + ( ( ( GUI_BAR_WIDTH - width ) / 3 ) << 1 ), offy1, 
				GUI_BAR_OFFX + width + ( ( ( GUI_BAR_WIDTH - width ) / 3 ) << 1 ), offy1 + GUI_BAR_HEIGHT );

		// The boss bar and name appear only while a boss is enabled and alive.
		if ( Entity.boss != null && Entity.boss.enabled && Entity.boss.alive ) {

			if ( !MainCanvas.LOWRES ) {
				// The wide boss bar leaves half a tile of margin on each side.
				final int width1 = ( MainCanvas.view_width - TILE_SIZE );
				offy1 += GUI_BAR_HEIGHT << 1;
				draw_bar( g, ( MainCanvas.view_width - width1 ) >> 1, offy1, width1, GUI_BAR_HEIGHT << 1, 0xFFFF00, 0xFF0000, Entity.HEALTH_BOSS_MAX, ( Entity.boss.health < 0 ? 1 : (int)( Entity.boss.health ) ) );
			}

			String boss_name;

			if ( Entity.boss.type == Entity.TYPE_BOSS_SNAKE ) {
				boss_name = "Jormungandr";
			}
			else if ( !MainCanvas.LOWEND && Entity.boss.type == Entity.TYPE_BOSS_GARM ) {
				boss_name = "Garm";
			}
			else if ( !MainCanvas.LOWEND && Entity.boss.type == Entity.TYPE_BOSS_VOLSPA ) {
				boss_name = "Hel";
			}
			else {
				boss_name = "Surtr"; 
			}

			// Low-res puts the name at the bottom left with a thin bar beside it.
			if ( MainCanvas.LOWRES ) {
				MainCanvas.draw_string( g, boss_name, 5, MainCanvas.view_height, MainCanvas.FONT_ALIGN_BOTTOM );
				final int width1 = MainCanvas.currentFont.stringWidth( boss_name ) + 10;
				draw_bar( g, width1, MainCanvas.view_height - GUI_BAR_HEIGHT - 5, MainCanvas.view_width - width1 - 5, GUI_BAR_HEIGHT - 3, 0xFFFF00, 0xFF0000, Entity.HEALTH_BOSS_MAX, ( Entity.boss.health < 0 ? 1 : (int)( Entity.boss.health ) ) );
			}
			else {
				MainCanvas.draw_string( g, boss_name, MainCanvas.LOWRES ? 5 : MainCanvas.view_width_half, offy1, MainCanvas.LOWRES ? MainCanvas.FONT_ALIGN_LEFT : MainCanvas.FONT_ALIGN_CENTER );
			}

			offy1 -= GUI_BAR_HEIGHT << 1;
		}

		// The enemy box appears for types 1 to 16, or 1 to 12 on low-end. The maximum health comes
		// from Entity.TABLE_DATA[0][type - 1].
		if ( damaged_entitity_type > 0 &&  ( MainCanvas.LOWEND ? ( damaged_entitity_type <= 12 ) : ( damaged_entitity_type <= 16 ) ) ) {

			g.setClip( 0, 0, MainCanvas.screen_width, MainCanvas.screen_height  );

			// BARRA VIDA ENEMIGO DAÑADO
			final int energy = Entity.TABLE_DATA[ 0 ][ damaged_entitity_type - 1 ];

			// fondo
			draw_bar( g, GUI_ENEMY_BOX_OFFX, GUI_ENEMY_BOX_OFFY, GUI_ENEMY_BOX_WIDTH, GUI_ENEMY_BOX_HEIGHT, 0x996600, 0x996600, 1, 1 );

			// A negative maximum is drawn against 1, and negative health as 1.
			draw_bar( g, GUI_ENEMY_BAR_OFFX, GUI_ENEMY_BAR_OFFY, GUI_ENEMY_BAR_WIDTH, 10, 0xFFFF00, 0xFF0000, energy < 0 ? 1 : energy, ( damaged_entitity_health < 0 ? 1 : damaged_entitity_health ) );

			if( MainCanvas.LOWEND ) {
				sprites[ damaged_entitity_type ].draw_frame( g, GUI_ENEMY_BOX_OFFX, GUI_ENEMY_BOX_OFFY, 1 );
			}
			else {
				// The portrait frame uses the same groups of four as draw_dialog.
				sprites[ damaged_entitity_type  ].draw_frame( g, GUI_ENEMY_BOX_OFFX, GUI_ENEMY_BOX_OFFY, ( damaged_entitity_type >= 1 && damaged_entitity_type <= 4 ) ? 1 : ( ( damaged_entitity_type >= 5 && damaged_entitity_type <= 8 )  ? 29 : ( ( damaged_entitity_type >= 9 && damaged_entitity_type <= 12 ) ? ( ( MainCanvas.LOWRES || MainCanvas.WRONGRES ) ? 35 : 47 ) : 44 ) ) );
			}

			// Once the time passes damaged_enemy_time the box hides, because -1 fails the check
			// above.
			if ( damaged_enemy_time < game.currentTimeMillis ) {
				damaged_entitity_type = -1;
			}
		}

		if ( Entity.combo_chain_time > 0 ) {

			// The circle width positions the combo image, and it is also the target x of the
			// sliding label.
			final int size = center[0].getWidth();

			offy1 += 305;

			int c = Entity.combo_chain;

			// Chains longer than 10 show the last image.
			if ( c > 10 ) {
				c =  10;
			}

			g.drawImage( center[ c ], ( size >> 1 ) + 1, offy1, 3 );

			offy1 -= 20;

			MainCanvas.set_font( MainCanvas.FONT_TYPE_BIG );

			MainCanvas.draw_string( g, string_buffer[ STRING_CHAIN_COMBO ], ( size >> 1 ) + 1, offy1, MainCanvas.FONT_ALIGN_CENTER );

			MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );

			// imagen de COMBO
			if ( Entity.combo_show ) {

				offy1 += 20;

				// Closes 1/256 of the gap per millisecond of delta. Size 100, x 0 and delta 16
				// give 1600 >> 8 = 6; at least 1 pixel is added.
				int inc = ( ( size - gui_combo_x ) * delta ) >> 8;

				if ( gui_combo_x < size ) {
					gui_combo_x += inc <= 0 ? 1 : inc;
				}

				if ( !MainCanvas.LOWRES ) {
					sprite_gui.draw_frame( g, gui_combo_x, offy1, GUI_COMBO_INDEX );
				}
				else {
					MainCanvas.draw_string( g, string_buffer[STRING_COMBO], gui_combo_x, MainCanvas.view_height - 5, MainCanvas.FONT_ALIGN_BOTTOM );
				}
			}
		}
		else {
			// The label resets when the chain timer ends, so the next combo slides in again.
			Entity.combo_show = false;
			gui_combo_x = 0;
		}
	}

	// barras
	private final void draw_bar( GraphicsGL g, int x, int y, int width, int height, final int fill_color, final int back_color, final int max_value, final int value )
	{
		// Draws a bar with a white and two black outlines, filled in proportion to value /
		// max_value. It divides by max_value, so callers must pass a non-zero maximum. The drawn
		// height is height + 4. Example: width 100, value 500 of 1000: inner width 98, usable 94,
		// filled 47 and empty 47.
		final int inner_width = width - 2;
		final int inner_height = height + 4;

		// Integer division, so a value below one unit's share of the bar fills nothing.
		final int bar_filled_size = ( ( inner_width - 4 ) * value ) / max_value;
		final int bar_empty_size = ( inner_width - 4 ) - bar_filled_size;

		g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );

		g.setColor( 0xFFFFFF ); // white
		g.drawRect( x, y, inner_width + 1, inner_height + 1 );
		g.setColor( 0x000000 ); // black		
		g.drawRect( x + 1, y + 1, inner_width - 1, inner_height - 1 );
		g.drawRect( x + 2, y + 2, inner_width - 3, inner_height - 3 );

		g.setColor( fill_color );

		g.fillRect( x + 3, y + 3, bar_filled_size, inner_height - 4 );

		g.setColor( back_color );

		g.fillRect( x + 3 + bar_filled_size, y + 3, bar_empty_size, inner_height - 4 );
	}

	/**
	 * Loading screen. The background's red and green shades and the bar's length scale with step /
	 * max_step. Step 6 of 12 gives red 77, green 9 and half the bar. Both loading states set
	 * max_step to 5 or 12, so it is never zero here.
	 */
	public static final void draw_loading(GraphicsGL g, int step, int max_step)
	{
		final int bar_length = MainCanvas.view_width_half;

		g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );

		MainCanvas.draw_gradient_fill( g, true, 0, 0, MainCanvas.view_width, MainCanvas.view_height, ( step  * 155 / max_step ) << 16 | ( step * 19 / max_step ) << 8 | ( step * 0 / max_step ) << 0, 0 );

		g.setColor( 0xFFFFCC );
		g.drawRect( 1, 1, MainCanvas.view_width - 2, MainCanvas.view_height - 2 );

		MainCanvas.set_font( MainCanvas.FONT_TYPE_BIG );

		g.setColor( 0x9A5421 );

		g.drawRect( ( ( MainCanvas.view_width - bar_length ) >> 1 ) - 2, MainCanvas.view_height_half + 8 + MainCanvas.currentFont.getLineHeight(), bar_length + 16, 20 );
		g.setColor( 0xF3AD31 );
		// Bar fill width is bar_length * step / max_step.
		g.fillRect( ( MainCanvas.view_width - bar_length ) >> 1, MainCanvas.view_height_half + 16 + MainCanvas.currentFont.getLineHeight(), ( bar_length * step / max_step ), 16 );

		if ( str_buffer_paused[0] != null ) {
			MainCanvas.draw_string( g, str_buffer_paused[0], MainCanvas.view_width_half, MainCanvas.view_height_half, MainCanvas.FONT_ALIGN_CENTER );
		}
		if ( str_buffer_paused[1] != null ) {
			MainCanvas.draw_string( g, str_buffer_paused[1], MainCanvas.view_width_half, MainCanvas.view_height_half - MainCanvas.currentFont.getLineHeight(), MainCanvas.FONT_ALIGN_CENTER );
		}
	}

	/**
	 * Called from outside; pauses only when the game is being played.
	 */
	public final void stop() { // called while in state game

		if ( state_current == STATE_PLAYING ) {
			game.set_state( STATE_PAUSED, -1 );
		}
	}

	/**
	 * Switches state and runs the new state's entry actions. The previous state is saved first, so
	 * some cases can act differently depending on where play came from. state_next changes only
	 * when next is zero or more. Afterwards key_buffer is cleared and the viewport is refreshed.
	 * STATE_MENU_RETRY may call this method again before returning.
	 */
	public final void set_state( int state, int next ) {

		try {

			final int state_previous = state_current;

			state_current = state;

			// A negative next keeps the earlier target, which is how states that resume play keep
			// their chain.
			if ( next >= 0 ) {
				state_next = next;
			}

			switch( state_current ) {

			case STATE_LOADING_GAME:

				if ( MainCanvas.DEBUG_javo ) {
					System.out.println( "- - - - - STATE LOADING GAME - - - - -" );
				}
				// load_game runs phases 0 to 5 and ends at 5.
				load_elements_progress = 0;
				load_max_elements = 5;
				str_buffer_paused[0] = MainCanvas.lang_get( MainCanvas.str_LOADING );
				str_buffer_paused[1] = null;

				break;

			case STATE_LOADING_LEVEL:

				if ( MainCanvas.DEBUG_javo ) {
					System.out.println( "- - - - - STATE_LOADING_LEVEL - - - - -" );
				}
				str_buffer_paused[0] = MainCanvas.lang_get( MainCanvas.str_LOADING );
				// Only normal and stage-select runs show the level number under the loading text.
				str_buffer_paused[1] = ( mode == MainCanvas.GAME_MODE_NORMAL || mode == MainCanvas.GAME_MODE_STAGE_SELECT ) ? ( MainCanvas.lang_get( MainCanvas.str_LEVEL ) + MainCanvas.current_level ) : null;

				// load_level runs phases 0 to 12; phase 12 finishes the loading.
				load_elements_progress = 0; // fase actual de la carga
				load_max_elements = 12;
				// Resets areas, the arrow timer, the camera and the draw stacks before the first
				// loading frame, so nothing from the old level is drawn.
				area_restart();
				gogo_arrow_time = 0;
				camera_posx = 0;

				ents_on_view_trace = 0;
				ents_on_view_trace_background = 0;

				break;

			case STATE_BRIEFING:

				if ( MainCanvas.DEBUG_javo ) {
					System.out.println( "- - - - - STATE_BRIEFING - - - - -" );
				}

				if ( MainCanvas.DEBUG_ON_SCREEN ) {
					MainCanvas.debug_println( " - STATE_BRIEFING - " );
				}
				// Loads the briefing image and adds one sprite covering the whole image so it can
				// be drawn at full size.
				if ( !MainCanvas.NO_BRIEFING_IMG ) {
					img_briefing = MainCanvas.load_image( png_briefing, 0 );
					img_briefing.WholeSprite.add( new SpriteGL("0", 0, 0, img_briefing.imageWidth, img_briefing.imageHeight, GLRenderer.ssu, img_briefing) );
					img_briefing.setupSprite();
				}

				// Text id picked by level: one each for levels 1, 7 and 10, and a shared one for
				// every other level. Because the state is already BRIEFING, display_dialog only
				// parses it.
				display_dialog( MainCanvas.current_level == 1 ? 78 : ( MainCanvas.current_level == 7 ? 115 : ( MainCanvas.current_level == 10 ? 106 : 107 ) ) );
				briefing_dialog_inner_state = 0; // reset
				str_scroll = 0;

				break;

			// Help resets the scroll and then falls through to the shared pause setup.
			case STATE_PAUSED_HELP:
				str_scroll = 0;
				str_scroll_paused = false;
			case STATE_PAUSED:
			case STATE_PAUSED_EXIT:

				Gamemenu.setVisible( true );

				if ( mode == MainCanvas.GAME_MODE_SURVIVAL ) { // survival mode. current_mode_stage starts by zero.
					str_buffer_paused[0] = MainCanvas.lang_get( MainCanvas.str_SURVIVALMODE );
					// Stage label is current_mode_stage - current_mode_stage / 4. Stage 5 shows 5
					// - 1 = 4.
					str_buffer_paused[1] = MainCanvas.lang_get( MainCanvas.str_STAGE ) + " " + Integer.toString( current_mode_stage - ( current_mode_stage >> 2 ) );
				}
				else if ( mode == MainCanvas.GAME_MODE_BOSS_SELECT ) { // boss mode. current_mode_stage starts by zero.
					str_buffer_paused[0] = MainCanvas.lang_get( MainCanvas.str_BOSSFIGHTMODE );
					str_buffer_paused[1] = null;
				}
				else {
					// Title text id is 71 plus the chapter of the current level.
					str_buffer_paused[0] = MainCanvas.lang_get( 71 + MainCanvas.chapter( MainCanvas.current_level ) );
					str_buffer_paused[1] = MainCanvas.lang_get( MainCanvas.str_LEVEL ) + MainCanvas.current_level;
				}

				break;

			case STATE_STAGE_COMPLETED:

				if ( MainCanvas.DEBUG_javo ) {
					System.out.println( "- - - - - STATE STAGE COMPLETED - - - - -" );
				}
			case STATE_MODE_COMPLETED:

				if ( MainCanvas.DEBUG_javo && state_current != STATE_STAGE_COMPLETED ) {
					System.out.println( "- - - - - STATE_BOSS_NOT_AVAILABLE - - - - -" );
				}

				// In boss mode, if the next boss level is past the furthest level reached, the
				// message says the gauntlet is incomplete. The condition also assigns
				// current_level.
				if ( mode == MainCanvas.GAME_MODE_BOSS_SELECT && current_mode_stage >= 0 && current_mode_stage < LEVELS_BOSS_SURVIVAL.length && ( MainCanvas.current_level = LEVELS_BOSS_SURVIVAL[ current_mode_stage ] ) > MainCanvas.recordset[ MainCanvas.RECORDSET_MAP_MAX ] ) { // boss aún no disponible
					str_buffer_paused[0] = MainCanvas.lang_get( MainCanvas.str_UNCOMPLETE_GOUNTLET );
				}
				else {
					str_buffer_paused[0] = MainCanvas.lang_get( MainCanvas.str_LEVEL_COMPLETED ); // stage complete
				}

				// Starts the timer that paint uses for the 3 second and 6 second moves.
				gogo_arrow_time = 0;

				break;

			case STATE_END_GAME_WITH_EMPTY_SCREEN:

				if ( MainCanvas.LOWEND ) {
					str_buffer_paused[0] = MainCanvas.lang_get( MainCanvas.str_DIALOG_LEVEL_TEXT_11 );
					str_scroll = 0;
				}

				break;

			case STATE_PLAYING:

				if ( MainCanvas.DEBUG_javo ) {
					System.out.println( "- - - - - STATE_PLAYING - - - - -" );
				}

				// Resets the press timestamp so a held center key does not count as a long press
				// on resuming.
				key_fire_time_stamp = currentTimeMillis;
				string_buffer[STRING_COMBO] = "COMBO";
				// Coming straight from loading, the cinema bars start fully drawn and then
				// retract.
				if ( state_previous == STATE_LOADING_LEVEL ) {
					load_elements_progress = (int)( TILE_SIZE_HALF ) << 5; // animación de las lineas negras durante el cinema mode
				}

				break;

			case STATE_BERSERKER_SHOW:

				if ( MainCanvas.DEBUG_javo ) {
					System.out.println( "- - - - - STATE_BERSERKER_SHOW - - - - -" );
				}

				// Only a fresh entry starts the 1000 ms timer; coming back from the image swap
				// keeps the running count.
				if ( state_previous != STATE_BERSERKER_LOADING && state_previous != STATE_BERSERKER_UNDO ) {
					load_elements_progress = 1000;
				}
				break;

			case STATE_MENU_RETRY:

				// Retry waits 10 seconds, shown as a countdown.
				load_elements_progress = 10000; // time to wait
				str_buffer_paused[0] = "10";
				MainCanvas.snd_play(  R.raw.lose, false  );

				// Lowered in every mode before the survival or boss check below.
				current_mode_stage--;

				// Survival and boss runs go straight to the mode-complete screen with a lose
				// message. The nested call sets its own message first, and this line then replaces
				// it.
				if ( mode == MainCanvas.GAME_MODE_SURVIVAL || mode == MainCanvas.GAME_MODE_BOSS_SELECT ) {
					set_state( STATE_MODE_COMPLETED, STATE_EXIT_TO_MENU );

					// YOU'VE DIED
					str_buffer_paused[0] = MainCanvas.lang_get( MainCanvas.str_LOSE );
				}

				break;
			}

			// Drops the key that caused the change, so it does not act again in the new state.
			key_buffer = 0;

			// inicializa posición del viewport
			viewport_update();

		} catch ( Exception e ) {

			// In DEBUG_TESTING builds a failure here exits the game.
			if ( MainCanvas.TRACE_EXCP ) {
				MainCanvas.Err( e );
			}

			if ( MainCanvas.DEBUG_TESTING ) {
				canvas.exit_game();
			}
		}
	}

	/**
	 * Loads one group of session assets per call. The phase number is load_elements_progress, and
	 * it is raised after each phase. Phase 5 jumps to the end value and returns before the
	 * increment, so no later phase runs.
	 */
	private final void load_game()
	{
		switch ( load_elements_progress ) {

		case 0:
			int marginW; // margen para el ancho de las barras

			sprite_gui = new AnimatedSprite( png_gui, 0  ); // solo se carga 1 vez el GUI ( no cambia ).

			// Half of nine tenths of the view width. View 1280 gives (1280 - 128) / 2 = 576, so
			// the bar is 456 wide and each seid part is 149.
			marginW = ( MainCanvas.view_width - ( MainCanvas.view_width / 10 ) ) / 2;
			MainCanvas.set_font( MainCanvas.FONT_TYPE_SMALL );


			GUI_SCORE_LEN = MainCanvas.currentFont.stringWidth( MainCanvas.lang_get( MainCanvas.str_SCORE ) );

			GUI_BAR_WIDTH = marginW - 120;
			GUI_BAR_HEIGHT = 20;

			SpriteGL s = sprite_gui.img.WholeSprite.get(GUI_LIFE_INDEX);
			// Rows of bars are spaced by the life icon's height plus 1.
			GUI_BAR_SEPARATION = s.getHeight()  + 1;

			GUI_BAR_OFFX = 100;
			GUI_BAR_OFFY = 100;

			SEID_BARS_WIDTH = ( GUI_BAR_WIDTH / 3 ) - 3;

			GUI_ENEMY_BAR_WIDTH = MainCanvas.view_width / 10;
			GUI_ENEMY_BOX_WIDTH = MainCanvas.view_width / 12 ;
			GUI_ENEMY_BOX_HEIGHT = MainCanvas.view_width / 14 ;
			// The enemy box sits left of the enemy bar, which ends 2 pixels from the right edge;
			// both are placed at half the view height.
			GUI_ENEMY_BOX_OFFX = MainCanvas.view_width - GUI_ENEMY_BAR_WIDTH - GUI_ENEMY_BOX_WIDTH - 16;
			GUI_ENEMY_BOX_OFFY = MainCanvas.view_height / 2;

			GUI_ENEMY_BAR_OFFX = MainCanvas.view_width - GUI_ENEMY_BAR_WIDTH - 2;
			GUI_ENEMY_BAR_OFFY = GUI_ENEMY_BOX_OFFY + (GUI_ENEMY_BOX_HEIGHT >> 1);

			if ( MainCanvas.DEBUG_ON_SCREEN ) {
				MainCanvas.debug_println( "Load phase 0. Finished" );
			}

			break;

		case 1:

			if ( !MainCanvas.LOWMEM ) {
				img_player_backup = MainCanvas.load_image( png_hero, 0 ); // precarga de la imagen default del usuario
				sprite_hero = new AnimatedSprite( png_hero, img_player_backup ); // cree el sprite con su imagen base
			}
			else {
				sprite_hero = new AnimatedSprite( png_hero, 0 ); // cree el sprite con su imagen base
			}

			if ( MainCanvas.DEBUG_ON_SCREEN ) {
				MainCanvas.debug_println( "Load phase 1. Finished" );
			}

			break;

		case 2:

			if ( !MainCanvas.LOWEND ) {
				sprite_effects  = new AnimatedSprite( png_fx, 0  );
			}
			else {

				// Low-end has no separate effects sheet and reuses the GUI sprite for effects.
				sprite_effects = sprite_gui;

			}

			if ( MainCanvas.DEBUG_ON_SCREEN ) {
				MainCanvas.debug_println( "Load phase 2. Finished" );
			}

			break;

		case 3:

			if ( !MainCanvas.LOWEND ) {
				MainCanvas.snd_load( R.raw.hit, 0, 0 );
			}

			if ( MainCanvas.DEBUG_ON_SCREEN ) {
				MainCanvas.debug_println( "Load phase 3. Finished" );
			}

			break;

		case 4:

			if ( !MainCanvas.LOWEND ) {
				if ( !MainCanvas.SOUND_SINGLE ) {
					MainCanvas.snd_load( R.raw.seid, 0, 0 );
					MainCanvas.snd_load( R.raw.pickup, 0, 0 );
				}
			}

			if ( MainCanvas.DEBUG_ON_SCREEN ) {
				MainCanvas.debug_println( "Load phase 4. Finished" );
			}

			break;

		case 5:

			// inicializacion de las entidades
			Entity.initialize( game );

			// Set before set_state, which in the level branch resets it to 0 for load_level.
			load_elements_progress = load_max_elements; // fuerza abandono de loop

			if ( mode == MainCanvas.GAME_MODE_NORMAL ) { 
				if ( !MainCanvas.LOWEND ) {
					if ( briefing_level( MainCanvas.current_level ) ) {
						set_state( Game.STATE_BRIEFING, STATE_LOADING_LEVEL );
					}
					else {
						set_state( STATE_LOADING_LEVEL, Game.STATE_PLAYING );
					}
				}
				else {
					set_state( STATE_LOADING_LEVEL, Game.STATE_PLAYING );
				}
			}
			else {
				set_state( Game.STATE_LOADING_LEVEL, Game.STATE_PLAYING );
			}

			if ( MainCanvas.DEBUG_ON_SCREEN ) {
				MainCanvas.debug_clearScr();
			}

			return;
		}

		// Runs after every phase except the last, so the next frame runs the next phase.
		load_elements_progress++;
	}

	/**
	 * Loads the sprites of one unit group. Slots type to type + 3 (type + 5 on low-end) are loaded
	 * when their bit is set in unit_to_load and they are still empty, so sprites kept from the
	 * last level are reused. Example: type 5 reads the prefix pngs[1] and fills slots 5 to 8 from
	 * image indexes -1 to 2.
	 */
	private final void load_sprites( String data, int type ) throws Exception {

		for( int i = 0; i < ( MainCanvas.LOWEND ? 6 : 4 ); i++ ) {
			if ( ( unit_to_load & ( 1 << ( i + type ) ) ) != 0 && sprites[ type + i ] == null ) {
				sprites[ type + i ] = new AnimatedSprite( pngs[ ( ( type - 1 ) >> 2 ) ], MainCanvas.load_image( data, i - 1 ) );
				if ( MainCanvas.DEBUG_javo ) {
					System.out.println( "sprite " + ( type + i ) + " ->LOADED....whatever it is you'r loading" );
				}
			}
		}
	}

	/**
	 * Loads a level over 13 frames, one phase per call. An exception skips the increment, so the
	 * same phase runs again next frame.
	 */
	private final void load_level() {

		try {

			switch ( load_elements_progress ) {      			

			case 0:

				// LOWMEM devices drop the hero image before the map is read, and phase 8 loads it
				// again.
				if ( MainCanvas.LOWMEM && !MainCanvas.LOWEND ) {
					sprite_hero.setImage( null ); // limpia la referencia
					img_player_backup = null;
					System.gc();
				}

				if ( MainCanvas.DEBUG_systems ) {
					System.out.println( "loading map..." );
				}

				unit_to_load = 0;

				// Remembered so the ground and sky sprites are rebuilt only when the tileset
				// changes.
				int tileset_last = map_tileset;
				unload_map();

				// Reads tiles, areas, decorations and entities, and sets the boss bits of
				// unit_to_load.
				load_map( MainCanvas.current_level ); // carga el mapa y todo lo relativo a este

				if ( MainCanvas.DEBUG_javo || MainCanvas.DEBUG_MEMORY_CONSTRAINS ) {
					System.out.println( "<<< Unit to load code >>>" );
					System.out.print( "<<< " );
					for ( int i = 32; --i >= 0; ) {
						System.out.print( ( unit_to_load & ( 1 << i ) ) != 0 ? '1' : '0' );
						if( ( i & 3 ) == 0 ) {
							System.out.print( ' ' );
						}
					}
					System.out.println( " >>>" );
				}

				if ( MainCanvas.DEBUG_TESTING || MainCanvas.DEBUG_javo ) {
					System.out.println( "MAP LOADED!!!" );
				}

				if ( tileset_last != map_tileset ) {
					if ( MainCanvas.DEBUG_TESTING || MainCanvas.DEBUG_javo ) {
						System.out.println( "SWITCHING TILE SET to " + png_gnd + ( (int) map_tileset ) );
					}

					if ( !MainCanvas.LOWEND ) {
						sprite_ground = new AnimatedSprite( png_gnd + map_tileset );
					}
					else {
						sprite_ground = new AnimatedSprite( png_gnd, map_tileset );
					}

					if ( !MainCanvas.LOWEND && !MainCanvas.NO_PARALLAX ) {
						sprite_background = new AnimatedSprite( png_sky + map_tileset );

						if ( map_tileset == 1 ) {
							if ( MainCanvas.DEBUG_systems ) {
								System.out.println( "creating new tiles" );
							}
						}
						else {
							img_tiled_grate = null;
						}
					}
				}

				break;
			case 1:

				if ( MainCanvas.DEBUG_systems ) {
					System.out.println( "unloading previously loaded thing..." );
				}

				// descarga las unidades que no se van a usar en este nivel
				for( int i = 1; i < ( MainCanvas.LOWEND ? 32 : 22 ); i++ ) {
					// Frees unit sprites this level does not use. Slot 0, the hero, is never
					// freed.
					if ( sprites[i] != null && ( unit_to_load & ( 1 << i ) ) == 0 ) {
						sprites[i] = null;
					}
				}

				// Clears the state of areas read from the previous map before this level's first
				// frame.
				area_restart(); // force reset of area vars.

				System.gc();

				break;

			case 2:

				if ( MainCanvas.DEBUG_systems ) {
					System.out.println( "Precatching image data..." );
				}

				// Decides which image groups to cache. On non-low-end, group i (0 to 3) is needed
				// if any of bits 1 + 4i to 4 + 4i is set; i = 1 checks (unit_to_load >> 5) % 16.
				// Groups 4 to 7 follow boss bits 18 to 21.
				files = new String[ pngs.length ];

				// archivos a cargar según las unidades del nivel
				for ( int i = 0; i < pngs.length; i++ ) {

					if ( !MainCanvas.LOWEND ) {
						if ( i < 4 ) {
							if ( MainCanvas.DEBUG_javo ) {
								System.out.println( "((unit_to_load >> " + ( 1 + ( i << 2 ) ) + ") % 16)" + ( ( ( unit_to_load >> ( 1 + ( i << 2 ) ) ) & 0xF ) ) );
							}
							if ( ( ( ( unit_to_load >> ( 1 + ( i << 2 ) ) ) % 16 ) ) != 0 ) {
								files[i] = pngs[ i ];
							}
						}
						else {
							if ( i == 4 && ( unit_to_load & ( 1 << 18 ) ) != 0 ) {
								files[i] = png_surtur;
							}
							else if ( ( unit_to_load & ( 1 << ( 18 + ( i - 4 ) ) ) ) != 0 ) {
								files[i] = pngs[i];
							}
						}
					}
					else {
						if ( i < 2 ) {
							if ( MainCanvas.DEBUG_javo ) {
								System.out.println( "((unit_to_load >> " + ( 1 + ( i * 6 ) ) + ") % 64)" + ( ( ( unit_to_load >> ( 1 + ( i * 6 ) ) ) & 0x3F ) ) );
							}
							// Low-end has two groups of 6 bits, starting at bits 1 and 7, followed
							// by the two boss bits.
							if ( ( ( ( unit_to_load >> ( 1 + ( i * 6 ) ) ) % 64 ) ) != 0 ) {
								files[i] = pngs[ i ];
							}
						}
						else if ( i == 2 && ( unit_to_load & ( 1 << 18 ) ) != 0 ) {
							files[ i ] = png_giant;
						}
						else if ( i == 3 && ( unit_to_load & ( 1 << 19 ) ) != 0 ) {
							files[ i ] = png_snake;
						}
					}
				}

				if ( MainCanvas.DEBUG_javo ) {
					for ( int i = 0; i < pngs.length; i++ ) {
						if ( files[i] != null ) {
							System.out.println( "Cache list[" + i + "] " + files[i] );
						}
					}
				}

				if ( MainCanvas.PNG_PACK ) {
					// Only PNG_PACK builds fill the cache; phase 7 reads from it in those builds.
					cache = canvas.load_packaged_image_data( files ); // 1 imagen por entidad
				}

				if ( MainCanvas.DEBUG_javo ) {
					for ( int i = 0; i < pngs.length; i++ ) {
						if ( cache[i] != null ) {
							System.out.println( "Cache size[" + i + "] " + cache[i].length );
						}
					}
				}

				break;

			case 3: // GOBLINS

				if ( MainCanvas.DEBUG_systems ) {
					System.out.println( "loading goblins..." );
				}

				// Group bases are slot 1 for goblins, 5 for thralls, 9 for giants (7 on low-end)
				// and 13 for undead.
				load_sprites( files[0], 1 );

				break;

			case 4: // TROLLS

				if ( !MainCanvas.LOWEND ) {
					if ( MainCanvas.DEBUG_systems ) {
						System.out.println( "loading thralls..." );
					}

					load_sprites( files[1], 5 );
				}

				break;

			case 5: // GIANT

				if ( MainCanvas.DEBUG_systems ) {
					System.out.println( "loading giants..." );
				}

				load_sprites( files[ ( MainCanvas.LOWEND ? 1 : 2 ) ], ( MainCanvas.LOWEND ? 7 : 9 ) );

				break;

			case 6: // UNDEAD

				if ( !MainCanvas.LOWEND ) {
					if ( MainCanvas.DEBUG_systems ) {
						System.out.println( "loading undeads..." );
					}

					load_sprites( files[3], 13 );
				}

				break;

			case 7: // BOSS sprite

				if ( MainCanvas.DEBUG_systems ) {
					System.out.print( "loading bosses..." );
				}

				// Picks the boss image group from bits 18 to 21. With no boss bit set, the boss
				// sprite stays null.
				int boss_cached = 0; // indice del png que debe ser cargado.
				int boss_palette = -1; // paleta que debe ser aplicada.

				if ( ( unit_to_load & ( 1 << 18 ) ) != 0 ) {

					if ( MainCanvas.DEBUG_javo ) {
						System.out.println( "SURTUR" );
					}

					// The Surtur boss uses palette 2; the other bosses pass -1.
					boss_palette = 2; // paleta a utilizar en los sprites.
					boss_cached = ( MainCanvas.LOWEND ? 2 : 4 );
				}
				// boss snake
				else if ( ( unit_to_load & ( 1 << 19 ) ) != 0 ) {

					if ( MainCanvas.DEBUG_javo ) {
						System.out.println( "SNAKE" );
					}

					boss_cached = ( MainCanvas.LOWEND ? 3 : 5 );
				}
				// from this point it's only for HD & D version
				else {
					if ( !MainCanvas.LOWEND ) {
						// boss wolf
						if ( ( unit_to_load & ( 1 << 20 ) ) != 0 ) {

							if ( MainCanvas.DEBUG_javo ) {
								System.out.println( "GARM" );
							}

							boss_cached = 6;
						}
						else if ( ( unit_to_load & ( 1 << 21 ) ) != 0 ) {

							if ( MainCanvas.DEBUG_javo ) {
								System.out.println( "VOLSPA" );
							}

							boss_cached = 7;
						}
						else {
							sprite_boss = null; // no hay boss
						}
					}
				}

				if ( MainCanvas.DEBUG_systems ) {
					System.out.println();
				}

				if ( boss_cached != 0 ) {

					if ( MainCanvas.DEBUG_javo  ) {

						if ( MainCanvas.LOWEND ) {
							System.out.println( "img = Utils.pallettize( cache[" + boss_cached + "], " + boss_palette+ " );" );
						}
						else {
							System.out.println( "img = Utils.pallettize( cache[" +( boss_cached  == 4 ? 2 : boss_cached ) + "], " + boss_palette+ " );" );
						}

						System.out.println( "sprite_boss = new AnimatedSprite( " + pngs[ boss_cached ] + ", Image.createImage( img, 0, img.length ));" );
					}
					// Index 4 reads the giant data at index 2 and applies palette 2; every other
					// boss reads its own index.
					byte []img = MainCanvas.pallettize( MainCanvas.PNG_PACK ? cache[ boss_cached  == 4 ? 2 : boss_cached ] : MainCanvas.load_packaged_image_data( files[ boss_cached  == 4 ? 2 : boss_cached ] ), boss_palette );
					sprite_boss = new AnimatedSprite( pngs[ boss_cached ], TextureAtlas.createAtlas( img, 0, img.length, files[ boss_cached  != 4 ? boss_cached : 2 ] ) );
				}

				// Slot 18 is where draw_dialog looks for face 12 and the low-end face 14.
				sprites[18] = sprite_boss;

				if ( MainCanvas.DEBUG_javo ) {
					System.out.println( "THE BOSS SPRITE " + ( sprite_boss != null ? "IS LOADED!!!" : "is NOT loaded" ) );
				}

				break;

			case 8:

				if ( MainCanvas.DEBUG_javo  ) {
					System.out.println( "restoring player image..." );
				}

				// Brings back the hero image taken away in phase 0, or uses the kept copy.
				if ( !MainCanvas.LOWMEM ) {
					sprite_hero.setImage( img_player_backup );
				}
				else {
					if ( !MainCanvas.LOWEND ) {
						sprite_hero.setImage( MainCanvas.load_image( png_hero, 0 ) );
					}
				}

				sprites[0] = sprite_hero;

				break;
			case 9:

				if ( MainCanvas.DEBUG_systems ) {
					System.out.println( "loading orbs..." );
				}

				if ( !MainCanvas.LOWEND ) {
					Entity e;

					int type;
					int j;
					// preload de las imagenes del orbe que contienen los barriles
					for ( int i = 0; i < Entity.entities.length; i++ ) {
						// Preloads orb sprites for barrels whose inventory holds types 4 or
						// higher, into slot type - 4.
						e = Entity.entities[ i ];
						if ( e.type == Entity.TYPE_BARREL ) {

							for( j = 0; j < e.inventory.length; j++ ) {

								type = e.inventory[j];

								if ( type >= 4 )
								{
									if ( sprite_orbs == null ) {
										sprite_orbs = new AnimatedSprite[ 3 ] ;
									}

									sprite_orbs[ type - 4 ] = new AnimatedSprite( png_orbs, type - 4 );
								}
							}
						}
					}
				}

				break;

			case 10:

				if ( MainCanvas.DEBUG_javo ) {
					System.out.println( "starting level..or something like that..." );
				}

				// Slot 17 is the GUI sheet.
				sprites[17] = sprite_gui;

				damaged_entitity_type = 0;

				string_buffer[ STRING_SCORE ]  = MainCanvas.lang_get( MainCanvas.str_SCORE );

				// Runs after all sprites are loaded, so the level starts with every sprite ready.
				Entity.level_start();

				if ( mode == MainCanvas.GAME_MODE_NORMAL ) { // guarda el record del usuario para el modo aventura
					if ( MainCanvas.DEBUG_javo || MainCanvas.DEBUG_TESTING ) {
						System.out.println( "SAVING GAME STATE" );
					}

					// Adventure progress is saved from level 2 onwards.
					if ( MainCanvas.current_level > 1 ) {
						canvas.save_game();
					}
				}

				break;

			case 11:

				if ( MainCanvas.DEBUG_systems ) {
					System.out.println( "dropping cache..." );
				}

				if ( MainCanvas.PNG_PACK ) {
					for ( int i = 0; i < pngs.length; i++ ) {
						cache[i] = null;
					}
				}

				// The packed image bytes are freed once every sprite has been built.
				cache = null;
				System.gc();

				break;

			case 12:

				if ( MainCanvas.DEBUG_systems ) {
					System.out.println( "Launching game..." );
				}

				// Last phase: it sets the end value, starts play and returns without the
				// increment.
				load_elements_progress = load_max_elements; // fuerza abandono de loop

				// Survival launches its first wave and allows free scrolling across the whole map.
				if ( mode == MainCanvas.GAME_MODE_SURVIVAL ) {
					enemies_doser = -1;
					Entity.launch_next_wave();  // primera wave

					state_repositing_camara = false;
					area_passing_tonext = true;
					sector_limit_left  = 0;
					sector_limit_right = ( map_pixel_width );
				}

				set_state( STATE_PLAYING , -1 );

				if ( mode == MainCanvas.GAME_MODE_BOSS_SELECT ) {
					// Boss runs check areas at once, so an area whose trigger is already at or
					// behind the player's start fires before the first playing frame.
					area_check();
				}

				return;
			}

			load_elements_progress++;
		}
		catch ( Exception e )
		{
			// Loading errors are printed only in debug builds.
			if ( MainCanvas.DEBUG_systems ) {
				e.printStackTrace();
				System.out.println( "Loading level progress when exception: " +load_elements_progress  );
			}
		}
	}

	/**
	 * Draws the top and bottom bars with the current color. Used for cinemas.
	 *
	 * @param g the graphics
	 * @param nTopBarHeight the top rectangle's height
	 * @param nBottomBarHeight the bottom rectangle's height
	 */
	private final void draw_black_bars(GraphicsGL g, int nTopBarHeight, int nBottomBarHeight)
	{
		// Fills both bars with the color already set by the caller; the top bar starts at 0 and
		// the bottom bar ends at the view height.
		g.setClip( 0, 0, MainCanvas.view_width, MainCanvas.view_height );

		// Draw the top black bar
		g.fillRect( 0, 0, MainCanvas.view_width, nTopBarHeight );

		// Draw the bottom black bar
		g.fillRect( 0, MainCanvas.view_height - nBottomBarHeight, MainCanvas.view_width, nBottomBarHeight);
	}

	/**
	 * Reads one level from the resource "/MAPZ". A table of 4-byte offsets is indexed by level,
	 * and each offset counts from the end of its own entry. Level 2 skips 8 bytes, reads the int
	 * at bytes 8 to 11, and skips that many bytes from byte 12. The level then gives its width,
	 * tileset, tiles, areas, decorations and entities, in that order.
	 */
	private final void load_map( int level ) throws Exception
	{
		if ( MainCanvas.DEBUG_TESTING || MainCanvas.DEBUG_javo ) {
			System.out.println( "LOADING LEVEL: " + level );
		}

		// variable del mapa actual
		MainCanvas.current_level = level;

		//////// lee el mapa ///////////

		InputStream is = MainMIDlet.midlet.getResourceAsStream( "/MAPZ" ); 

		// DataInputStream reads big-endian values for readInt and readUnsignedShort.
		DataInputStream istream = new DataInputStream( is );

		// salta hasta llegar al mapa actual
		istream.skipBytes( level << 2 ); // level * 4

		// After this skip the stream sits at the start of the level.
		final int skip_length = istream.readInt();
		istream.skipBytes( skip_length ); // salta hasta llegar al inicio del mapa

		// recibe el tamaño en cantidad de casillas / cells
		map_cell_width = istream.readUnsignedByte(); 

		if ( MainCanvas.DEBUG_TESTING ) { 
			System.out.println( "Game Dificulty: " + MainCanvas.recordset[ MainCanvas.RECORDSET_DIFICULTY ] + "\nMap: " + level + "\nMap cells: " + map_cell_width );
		}

		// The tileset byte decides whether load_level rebuilds the ground and sky sprites.
		map_tileset = istream.readByte();

		if ( MainCanvas.DEBUG_TESTING ) { 
			System.out.println( "MAP TILESET TO USE: " + map_tileset );
		}

		// recibe el tamaño en cantidad de pixeles
		map_pixel_width = map_cell_width * TILE_SIZE;

		// tilemap
		map_tile      = new int[ map_cell_width ];

		// One signed byte per column, used later as the ground frame index.
		for( int x = 0; x < map_cell_width; x++ ) {
			map_tile[x] = istream.readByte();
		}

		// At most 255 areas, since a single unsigned byte holds the count.
		final int area_count = (short)istream.readUnsignedByte();

		if ( MainCanvas.DEBUG_TESTING ) { 
			System.out.println( "<<< CARGA-DE-AREAS >>>" );
			System.out.println( "Areas to load: " + area_count );
		}

		area_position_trigger = new int[ area_count ]; 
		area_visited = new boolean[ area_count ]; 

		int area_type;    // tipo de área
		int area_len;     // cantidad de valores del área
		area_value = new int[ area_count ][]; 

		for( int i = 0; i < area_count; i++ ) {

			// Each area stores type, trigger cell and value count, followed by that many values.
			area_type = (byte)istream.readUnsignedByte();
			// The trigger cell becomes a fixed-point pixel x: cell 10 with tile 224 gives 2240 <<
			// 10.
			area_position_trigger[ i ] = ( ( short )istream.readUnsignedByte() * TILE_SIZE ) << 10;
			area_len = istream.readUnsignedByte();
			// One extra column, because column 0 holds the type.
			area_value[ i ] = new int[ area_len + 1 ];
			area_value[ i ] [ AREA_TAG_TYPE ] = ( area_type );

			for( int h = 1; h < area_value[ i ].length; h++ ) {

				// Values are stored plus 1, so a stored 0 reads as -1.
				area_value[ i ] [ h ] = ( short )( istream.readUnsignedByte() - 1 );

				if ( ( area_type == AREA_TYPE_UNITS || area_type == AREA_TYPE_BOSS ) 
					&&	( 	h == AREA_TAG_TRIGGER_UNITS_INI || h == AREA_TAG_TRIGGER_UNITS_END ) ) {
					// Sector limits of units and boss areas are stored in cells and scaled here to
					// pixels.
					area_value[ i ] [ h ] *= TILE_SIZE;
				}
				else if ( area_type == AREA_TYPE_BOSS && h == AREA_TAG_BOSS_TYPE ) {
					// The boss column is already minus 1, so boss 0 sets bit 18 and boss 1 sets
					// bit 19.
					unit_to_load |= ( 1 << ( 18 + area_value[ i ] [ h ]  ) );
					if ( MainCanvas.DEBUG_javo ) {
						System.out.println( "trying to load boss: " + ( 18 + area_value[ i ] [ h ] ) );
					}
				}
			}
		}

		if ( MainCanvas.DEBUG_TESTING ) { 
			for( int i = 0; i < area_count; i++ ) {
				System.out.println( "Area(" + i + ")" + " position: " + ( ( (int)area_position_trigger[i]) >> 10 ) / TILE_SIZE  + "\n....area_type: " + (area_value[i][ AREA_TAG_TYPE ] == AREA_TYPE_BOSS ? "AREA_BOSS" : ( area_value[i][ AREA_TAG_TYPE ] == AREA_TYPE_DIALOG ? "AREA_DIALOG" : ( area_value[i][ AREA_TAG_TYPE ] == AREA_TYPE_END_LEVEL ? "AREA_END_LEVEL" : ( area_value[i][ AREA_TAG_TYPE ] == AREA_TYPE_ANIMATION ? "AREA_ANIMATION" : "AREA_UNITS" ) ) ) ) );

				// units
				if ( area_value[i][ AREA_TAG_TYPE ] == AREA_TYPE_UNITS || area_value[i][ AREA_TAG_TYPE ] == AREA_TYPE_BOSS ) {

					System.out.println( "Area range: from " + area_value[i][ AREA_TAG_TRIGGER_UNITS_INI] + " to " + area_value[i][ AREA_TAG_TRIGGER_UNITS_END] ); 

					if ( area_value[i][ AREA_TAG_TYPE ] == AREA_TYPE_BOSS ) {
						System.out.println( ":::::::::AREA with BOSS " + area_value[i][ AREA_TAG_BOSS_TYPE ] ) ;
					}
				}

				System.out.print( "{" ) ;

				int h = 0;

				for( h = 1; h < area_value[i].length - 1; h++ ) {
					System.out.print( area_value[i][h] + ", " );
				}

				h++;
				if( h < area_value[i].length ) {
					System.out.print( area_value[i][h] + " }\n\n" );
				}
				else {
					System.out.print( "}\n\n" );
				}
			}
			System.out.println( "<<< FIN CARGA-DE-AREAS >>>" );
		}

		// Each decoration takes 4 bytes: type, a 16-bit x, and a y byte.
		final int decoration_count = istream.readUnsignedByte(); // cantidad de decoraciones existentes

		Entity decos[] = new Entity[ decoration_count ];

		byte decoration_type_aux[] = new byte[ decoration_count ];
		int  decoration_posx_aux[] = new int[ decoration_count ];
		int decoration_posy_aux[] = new int[ decoration_count ];
		boolean decoration_assigned[] = new boolean[ decoration_count ];

		if ( MainCanvas.DEBUG_TESTING ) { 
			System.out.println( "decoration_count: " + decoration_count );
		}

		for ( int i = 0; i < decoration_count; i++ )  {

			decoration_type_aux[i] = (byte)istream.readUnsignedByte();
			// Coordinates are in 56ths of a tile. x = 112 with tile 224 gives 448 pixels. Division
			// runs before the shift, so the result is then put in fixed point.
			decoration_posx_aux[i] = ( istream.readUnsignedShort() * TILE_SIZE ) / 56 << 10;
			// y counts from 56, so a stored 0 gives -224 pixels with tile 224, meaning above the
			// ground line.
			decoration_posy_aux[i] = ( ( istream.readUnsignedByte() - 56 ) * TILE_SIZE ) / 56 << 10;
			decoration_assigned[i] = false;
		}

		// ordena las decoraciones por posición x
		for ( int i = 0, min_posx = 1000000000, min_index = 0; i < decoration_count; i++, min_posx = 1000000000, min_index = 0 ) {

			// busca el elemento no asignado con la menor posición x
			for( int j = 0; j < decoration_count; j++ ) {
				// Selection sort by x: each pass takes the smallest unassigned entry, and equal x
				// keeps file order because the comparison is strict.
				if ( decoration_posx_aux[j] < min_posx && !decoration_assigned[j] ) {
					min_posx = decoration_posx_aux[j];
					min_index = j;
				}
			}

			decoration_assigned[min_index] = true;

			// creando la decoration
			Entity deco = new Entity( 121, null );
			// Every decoration is created with entity type 121 and starts enabled and active.
			decos[i] = deco;
			deco.anim_frame          = decoration_type_aux[ min_index ];
			deco.posx             = decoration_posx_aux[min_index];
			deco.posy             = decoration_posy_aux[min_index];
			deco.enabled            = true;
			deco.active           = true;

			// In levels 4 to 6 only frames 7 and 8 are obstacles. Elsewhere frames 6, 11, 7 and 8
			// are obstacles. The area and doser fields hold width and height, and all other frames
			// are set inactive.
			if ( level >= 4 && level <= 6 ) {
				if ( deco.anim_frame == 7 || deco.anim_frame == 8 ) {
					deco.area = Entity.DECORATION_MASTIL_WIDTH;
					deco.doser = Entity.DECORATION_MASTIL_HEIGHT;
				}
				else {
					deco.active           = false;
				}
			}
			else {
				// colisionable
				if ( deco.anim_frame == 6 ) {
					deco.area = Entity.DECORATION_LITTLE_MONTAIN_WIDTH;
					deco.doser = Entity.DECORATION_LITTLE_MONTAIN_HEIGHT;
				}
				else if ( deco.anim_frame == 11 ) {
					deco.area = Entity.DECORATION_TREE_WOOD_WIDTH;
					deco.doser = Entity.DECORATION_TREE_WOOD_HEIGHT;
				}
				else if ( deco.anim_frame == 7 || deco.anim_frame == 8 ) {
					deco.area = Entity.DECORATION_MASTIL_WIDTH;
					deco.doser = Entity.DECORATION_MASTIL_HEIGHT;
				}
				else {
					deco.active           = false;
				}
			}
		}

		// decoraciones cargadas
		Entity.decorations = decos;

		//ASIGNACION DE ENTIDADES

		if ( MainCanvas.DEBUG_TESTING || MainCanvas.DEBUG_javo )  {
			System.out.println( "<<< CARGA-DE-ENTIDADES >>>" );
		}

		// Clears the count of summoned creatures, so no entries from the previous level remain.
		Entity.summoned_count = 0; // se reinicia la lista de creaturas invocadas

		final int cant_entities = istream.readUnsignedByte();

		if ( MainCanvas.DEBUG_TESTING || MainCanvas.DEBUG_javo ) {
			System.out.println( "Amount of entities loaded " + cant_entities );

			if ( Entity.game.mode == MainCanvas.GAME_MODE_SURVIVAL ) {
				System.out.println( "En modo survival!!! STAGE: " + Entity.game.current_mode_stage );
			}
		}

		byte type; // tipo de entidad
		int	ent_index = 0;
		Entity [] ents = new Entity[ cant_entities ];
		final int []barrrels_indexes = new int[cant_entities];
		int barrels_count = 0;

		for( int i = 0; i < cant_entities; i++ ) {
			// obtiene el tipo de entidad
			type = istream.readByte()  ;

			// Survival raises entity types by stage - 1. The stage is bumped first when it is a
			// multiple of 4, and after the bump it is not, so at most one bump happens per load.
			// Stage 4 becomes 5 and adds 4; stage 2 adds 1. Type 0 is never raised.
			if ( Entity.game.mode == MainCanvas.GAME_MODE_SURVIVAL && type != 0 ) {

				if ( ( Entity.game.current_mode_stage & 3 ) == 0 ) { // un aumento de dificultad por cada 4 niveles
					Entity.game.current_mode_stage++;
				}

				type += Entity.game.current_mode_stage - 1;
			}

			// ent_index only advances when load succeeds, so a failed entity's slot is reused by
			// the next one.
			ents[ ent_index ] = new Entity( type, null );
			if ( ents[ ent_index ].load( istream ) ) {
				// Checked after the survival offset, so only an entity that ends up with type 17
				// counts as a barrel.
				if ( type == 17 ) { // barriles
					barrrels_indexes[ barrels_count ] = ent_index;
					barrels_count++;
				}
				// solo se agregan las entidades validas
				ent_index++;
			}
		}
		// The stream is closed only when every read succeeds; an exception leaves it to the
		// caller's catch block.
		istream.close();

		if ( MainCanvas.DEBUG_javo ) {
			System.out.println( "Entities loaded: " + ( ent_index - barrels_count ) + ". And barrels: " + barrels_count );
		}

		int []barrels = new int[ barrels_count ];

		// Trims the index list to the number of barrels found.
		System.arraycopy( barrrels_indexes, 0, barrels, 0, barrels_count );

		// ordena el array barrels según x
		boolean bSorting;
		// Sorts barrel indexes by x. Each swap restarts the scan from the start, which repeats
		// until a full pass makes no swap.
		do {
			bSorting = false;
			for( int i = 0; i < barrels.length - 1; i++ ) {
				if ( ents[ barrels[ i ] ].posx > ents[ barrels[ i + 1 ] ].posx ) {
					final int nbr_lo = barrels[ i + 1 ];
					final int nbr_hi = barrels[ i ];
					barrels[ i ] = nbr_lo;
					barrels[ i + 1 ] = nbr_hi;
					bSorting = true;
					break;
				}
			}
		} while ( bSorting );

		Entity.barrels_indexes = ( barrels );

		if ( MainCanvas.DEBUG_TESTING ) {
			System.out.println( "Total entities added:" + ent_index);
		}

		// A trimmed copy, so Entity.entities holds only the entities that loaded.
		Entity.entities =  new Entity[ ent_index ];
		System.arraycopy( ents, 0, Entity.entities, 0, ent_index );

		if ( MainCanvas.DEBUG_TESTING ) {
			System.out.println( "<<<<< FIN CARGA DE ENTIDADES" );
		}

		if ( MainCanvas.DEBUG_TESTING && Entity.player == null ) {
			System.out.println( "Player Reference NOT SET" );
		}
	}

	// unload a map and its entities
	private final void unload_map()
	{
		// Drops the boss sprite and every map entity, and empties both draw stacks, so no old
		// references stay between levels.
		sprite_boss = null;

		System.gc();

		// acá se limpia todo el estrado de entidades
		Entity.unload_map_entities();

		// Emptied here; viewport_update fills them again for the next level.
		MainCanvas.clear_references_safely( ents_on_screen );
		MainCanvas.clear_references_safely( ents_on_view_background );

		System.gc();
	}

	/**
	 * Adds the up and down keys to the combo queue while playing.
	 *
	 * @param action the key code
	 */
	public final static void checkCombos( int action ) {

		// Down (20) and up (19) add combo keys 2 and 3, but only while playing. Codes 19 to 23
		// match the Android D-pad key codes.
		if ( action == 20 ) { // abajo
			if ( state_current == STATE_PLAYING ) {
				Entity.combo_add_key( 2 );
			}
		}
		else if ( action == 19 ) { // arriba

			if ( state_current == STATE_PLAYING ) {
				Entity.combo_add_key( 3 ) ;
			}
		}
	}

	/**
	 * Sets the key_buffer bits for the pressed key.
	 *
	 * @param action The key code which is actually pressed
	 */
	public final static void key_pressed( int action )
	{
		// Turns a key code into key_buffer bits. Direction keys OR in their bit. The center key
		// adds combo key 4 and stamps the time while playing, sets FIRE_SHORT in a dialog, and
		// sets CMD_LEFT elsewhere. The soft keys give CMD_LEFT or FIRE_SHORT and CMD_RIGHT, and
		// the tweak keys work only when TWEAKING_ENABLED.
		boolean on = true;

		// Nothing happens before initialize or after destroy.
		if ( game != null ) {
			if ( action == 21 ) { // izquierda
				key_buffer |= KEY_LT;
			}
			else if ( action == 22 ) { // derecha
				key_buffer |= KEY_RT;
			}
			else if ( action == 20 ) { // abajo
				key_buffer |= KEY_DN;
			}
			else if ( action == 19 ) { // arriba
				key_buffer |= KEY_UP;
			}
			else if ( action == 23 ) { // centro

				// Pressing the center key only queues the combo key and records the time; the
				// short or long fire bit is set on release.
				if ( state_current == STATE_PLAYING ) {
					Entity.combo_add_key( 4 );

					key_fire_time_stamp = game.currentTimeMillis;
				}
				else if ( state_current == STATE_DIALOG ) {
					key_buffer = KEY_FIRE_SHORT;
				}
				else {
					// Replaces the buffer, so menus see a single clean command.
					key_buffer = KEY_CMD_LEFT;
				}
			}
			else if ( action == 7 ) { // tecla 0
				// The zero key sets KEY_CERO, bit 7.
				key_buffer |= KEY_CERO;
			}
			else if ( action == -50 ) { // soft izquierdo
				// While playing, the left soft key fires; elsewhere it acts as the left command.
				if ( state_current == STATE_PLAYING ) {
					key_buffer |= KEY_FIRE_SHORT ;
				}
				else {
					key_buffer = KEY_CMD_LEFT;
				}
			}
			else if ( action == -51 ) { // soft derecho
				// Replaces the buffer; only an exact CMD_RIGHT pauses in process.
				key_buffer = KEY_CMD_RIGHT;
			}
			else if ( MainCanvas.TWEAKING_ENABLED && state_current == STATE_PLAYING ) {
				switch( action ) {

				case 8: // terminar nivel

					if ( game.mode != 1 ) { // if it's not survival
						// END_LEVEL's process step picks its own next state, so the target given
						// here is replaced.
						game.set_state( STATE_END_LEVEL, STATE_LOADING_LEVEL );
					}
					else {
						game.set_state( STATE_END_LEVEL, -1 );
					}

					break;

				case 10:  // invincibility

					game.display_dialog( 7 );

					// Toggles invincibility; on is always true.
					Entity.CHEAT_INVENCIBILITY = Entity.CHEAT_INVENCIBILITY ? false : on;

					break;

				case 17: // berserker mode on!

					game.display_dialog( 8 );

					MainCanvas.snd_play(  R.raw.berserk, false  ); // activate

					if ( !MainCanvas.LOWEND ) {
						Entity.player_rage = Entity.RAGE_PLAYER_MAX;
					}
					// Fills health and seid to full, and rage except on low-end.
					Entity.player.health = Entity.HEALTH_PLAYER_MAX;
					Entity.player_seid = 6;

					break;

				case 18: // cambio de arma

					if ( !MainCanvas.LOWEND ) {
						// Cycles weapons 0, 1, 2: weapon 2 goes to 0.
						int wep = ( Entity.player_weapon + 1) % 3;

						if ( MainCanvas.DEBUG_TESTING ) {
							System.out.println( "New weapon: " + wep );
						}

						game.display_dialog( "New weapon: " + wep );

						if ( game.sprite_orbs == null ) {
							game.sprite_orbs = new AnimatedSprite[ 3 ] ;
						}

						// Builds the orb sprite first, then drops the matching item at 0, 0 and
						// picks it up at once.
						game.sprite_orbs[ wep ] = new AnimatedSprite( png_orbs, wep );

						Entity.item_pickup( Entity.item_drop( 4 + wep, 0, 0 ) );
					}

					break;
				}
			}
		}
	}

	/**
	 * Unsets the pressed bit and adds the movement to the combo queue.
	 *
	 * @param action The key code which is already released.
	 */
	public final static void key_released( int action ) {

		// Left and right releases while playing add a combo key for direction. For left, the key
		// is 0 when the reference direction is 1 and 1 otherwise; right mirrors this with 0. The
		// reference is last_dir when set, otherwise the player's facing. Up, down and center
		// releases set last_dir to -1.
		if ( action == 21 ) { // izquierda

			if ( state_current == STATE_PLAYING ) {
				if ( last_dir != -1 ) {
					Entity.combo_add_key( last_dir != 1 ? 1 : 0 );
					last_dir = -1;
				}
				else {
					Entity.combo_add_key( Entity.player.direction != 1 ? 1 : 0 );
				}

				// After every horizontal release while playing, last_dir holds the player's
				// facing.
				last_dir = Entity.player.direction;
			}

			// Clears only this key's bit, so other held directions stay set.
			key_buffer &= ~KEY_LT;
		}
		else if ( action == 22 ) { // derecha

			if ( state_current == STATE_PLAYING ) {
				if ( last_dir != -1 ) {
					Entity.combo_add_key( last_dir != 0 ? 1 : 0 );
					last_dir = -1;
				}
				else {
					Entity.combo_add_key( Entity.player.direction != 0 ? 1 : 0 );
				}

				last_dir = Entity.player.direction;
			}

			key_buffer &= ~KEY_RT;
		}
		else if ( action == 20 ) { // abajo

			last_dir = -1;

			key_buffer &= ~KEY_DN;
		}
		else if ( action == 19 ) { // arriba

			last_dir = -1;

			key_buffer &= ~KEY_UP;
		}
		else if ( action == 23 ) { // centro

			last_dir = -1;

			// Center while playing: a release within 800 ms of the press ORs in FIRE_SHORT; a
			// longer hold replaces the buffer with FIRE_LONG. Pressed at 1000 and released at 1500
			// gives 500, a short press.
			if ( game != null && state_current == STATE_PLAYING ) {
				// pulsación corta o larga
				if ( game.currentTimeMillis - key_fire_time_stamp <= 800 ) {
					key_buffer |= KEY_FIRE_SHORT;
				}
				else {
					key_buffer = KEY_FIRE_LONG;
				}
			}
			else {
				// Outside play, releasing center clears every bit, including the command bit the
				// press set.
				key_buffer = 0;
			}
		}
	}
}
