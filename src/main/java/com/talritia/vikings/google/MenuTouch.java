/*
 * Builds and draws the game's touch main menu: two full-screen backgrounds, a title banner, play,
 * exit, help, sound and delete buttons, and an optional extra button. Each button's listener
 * either changes the canvas state directly or opens a TouchDialog. The dialog's own buttons edit
 * MainCanvas.recordset, persist it with recordset_write and dismiss themselves. The constructor
 * loads images and fonts, stores the canvas, then calls initialize(), which rebuilds the table of
 * menu string IDs from saved progress and ends in set_state(). paint() picks a normal or lightning
 * frame from the clock, draws the backgrounds, then lets the parent view draw.
 */
package com.talritia.vikings.google;

import com.flurry.android.FlurryAgent;

public class MenuTouch extends AbsoluteLayerTouchView {

    /**
     * Image path for the optional extra button; the constructor calls createGMG() only when this
     * is non-null. Being static, a value set once applies to every MenuTouch built afterwards.
     */
    static String GMGSTRING = null;
    /**
     * Passed with GMGSTRING as the last argument of the extra button's TouchButton; shared by all
     * instances.
     */
    static boolean GMGASSET = false;
    TouchButton gmg;
    /**
     * Recomputed at the start of every paint() from the clock; when true, index 1 of img_back and
     * img_titleBack is drawn.
     */
    boolean draw_lightting = false;
    public static final int STATE_MAIN_MENU = 0;
    public static final int STATE_ADD_HIGHSCORE = 1;
    public static final int STATE_SHOW_HIGHSCORES = 2;
    /**
     * Holds the value stored by set_state(); on LOWEND devices the two highscore states are
     * replaced by STATE_MAIN_MENU before being stored.
     */
    public int state;
    public static final String PNG_BACK = "BACK";
    /**
     * Stays -1 unless the saved current level is above 0 at construction, in which case it copies
     * that level.
     */
    int currentStage = -1;
    /**
     * Read once when the menu is built; initialize() reads RECORDSET_GAME_WON again into its own local,
     * so this field can lag behind a later win.
     */
    boolean GAME_WON = MainCanvas.recordset[MainCanvas.RECORDSET_GAME_WON] != 0;

    /**
     * Runs at click time, so the title and text fonts loaded in the constructor are ready when the
     * dialog is built.
     */
    TouchView.onClickListener playListener = new TouchView.onClickListener() {
        @Override
        public void onClick(TouchView dialog, TouchView view) {
            // Logs a GameStart event through the Flurry analytics agent on every press, before
            // either path is taken.
            FlurryAgent.logEvent("GameStart");
            // With no saved level and the game not yet won, a choice dialog is shown first;
            // otherwise STATE_SELECT_GAME is entered directly.
            if (MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT] <= 0 && !GAME_WON) {
                // The difficulty dialog stacks its three choices vertically, using the title and
                // text fonts for heading and buttons.
                TouchDialog d = TouchDialog.Builder.create(MenuTouch.this)
                        .setBackground(0xff0000)
                        .setTitle(MainCanvas.lang_get(MainCanvas.str_DIFFICULT), title)
                        .setButtonDirection(TouchDialog.Builder.VERTICAL)
                        .setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png")
                        .setPositiveButton(MainCanvas.lang_get(MainCanvas.str_EASY), text, new TouchView.onClickListener() {
                            @Override
                            public void onClick(TouchView dialog, TouchView view) {
                                // Each of the three buttons stores its index (0, 1 or 2) as the
                                // difficulty before switching to STATE_INGAME, and persists it so
                                // the choice survives a restart.
                                MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 0;
                                canvas.set_state(MainCanvas.STATE_INGAME);
                                canvas.recordset_write(false);
                                ((TouchDialog) dialog).dismiss();
                            }
                        })
                        .setNeutralButton(MainCanvas.lang_get(MainCanvas.str_MEDIUM), text, new TouchView.onClickListener() {
                            @Override
                            public void onClick(TouchView dialog, TouchView view) {
                                MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 1;
                                canvas.set_state(MainCanvas.STATE_INGAME);
                                canvas.recordset_write(false);
                                ((TouchDialog) dialog).dismiss();
                            }
                        })
                        .setNegativeButton(MainCanvas.lang_get(MainCanvas.str_HARD), text, new TouchView.onClickListener() {
                            @Override
                            public void onClick(TouchView dialog, TouchView view) {
                                MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 2;
                                canvas.set_state(MainCanvas.STATE_INGAME);
                                canvas.recordset_write(false);
                                ((TouchDialog) dialog).dismiss();
                            }
                        })
                        .setCloseButton("/no.png", "/no_pressed.png", new TouchView.onClickListener() {
                            // The corner close button only dismisses the dialog, storing no
                            // difficulty and leaving the menu state as it was.
                            @Override
                            public void onClick(TouchView dialog, TouchView view) {
                                ((TouchDialog) dialog).dismiss();
                            }
                        })
                        .build();
                d.show();
            } else {
                // A saved level or a finished game skips the difficulty choice, so the difficulty
                // already in recordset is kept.
                canvas.set_state(MainCanvas.STATE_SELECT_GAME);
            }
        }
    };
    /**
     * Asks for confirmation before wiping saved progress; only the Yes button changes anything.
     */
    TouchView.onClickListener deleteListener = new TouchView.onClickListener() {
        @Override
        public void onClick(TouchView dialog, TouchView view) {
            TouchDialog d = TouchDialog.Builder.create(MenuTouch.this)
                    .setBackground(0xff0000)
                    .setTitle(MainCanvas.lang_get(MainCanvas.str_SAVEGAME_LOST), title)
                    .setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png")
                    .setMsg(MainCanvas.lang_get(MainCanvas.str_ARE_YOU_SURE), text)
                    .setPositiveButton(MainCanvas.lang_get(MainCanvas.str_YES), text, new TouchView.onClickListener() {
                        @Override
                        public void onClick(TouchView dialog, TouchView view) {
                            ((TouchDialog) dialog).dismiss();
                            // Slots 0 to 4 are zeroed by position first; the named slots below are
                            // then set explicitly, so their values hold even if some lie in that
                            // range.
                            for (int r = 0; r < 5; r++) {
                                MainCanvas.recordset[r] = 0;
                            }
                            MainCanvas.recordset[MainCanvas.RECORDSET_GAME_MODE] = MainCanvas.GAME_MODE_NORMAL;
                            MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT] = 0;
                            MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 0;
                            // Lives go back to the maximum rather than zero, so a fresh game
                            // starts with full lives.
                            MainCanvas.recordset[MainCanvas.RECORDSET_LIVES] = MainCanvas.PLAYER_LIVES_MAX;
                            MainCanvas.recordset[MainCanvas.RECORDSET_SEID] = 0;
                            MainCanvas.recordset[MainCanvas.RECORDSET_SCORE] = 0;

                            // The in-memory score and level are reset as well, so the running
                            // session matches the cleared record before it is written.
                            MainCanvas.game_score = 0;
                            MainCanvas.current_level = MainCanvas.LEVEL_FIRST;

                            // The record is written once, after all the resets above.
                            canvas.recordset_write(false);
                        }
                    })
                    .setNegativeButton(MainCanvas.lang_get(MainCanvas.str_NO), text, new TouchView.onClickListener() {
                        @Override
                        public void onClick(TouchView dialog, TouchView view) {
                            ((TouchDialog) dialog).dismiss();
                        }
                    })
                    .build();
            d.show();
        }
    };
    TouchView.onClickListener helpListener = new TouchView.onClickListener() {
        @Override
        public void onClick(TouchView dialog, TouchView view) {
            // Help is a close-only dialog; nine newlines are appended to the help text, which is
            // shown as a scrollable message.
            TouchDialog d = TouchDialog.Builder.create(MenuTouch.this)
                    .setBackground(0xff0000)
                    .setTitle(MainCanvas.lang_get(MainCanvas.str_HELP), title)
                    .setCloseButton("/no.png", "/no_pressed.png", new TouchView.onClickListener() {
                        @Override
                        public void onClick(TouchView dialog, TouchView view) {
                            ((TouchDialog) dialog).dismiss();
                        }
                    })
                    .setMsg(MainCanvas.lang_get(MainCanvas.str_HELP_TEXT) + "\n\n\n\n\n\n\n\n\n", text)
                    .setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png").setScrollableMsg(true)
                    .build();
            d.show();
        }
    };
    TouchView.onClickListener exitListener = new TouchView.onClickListener() {
        @Override
        public void onClick(TouchView dialog, TouchView view) {
            // An interstitial is requested on every exit press, before the confirmation dialog and
            // whether or not the player then confirms.
            MainMIDlet.displayInterstitial();
            TouchDialog d = TouchDialog.Builder.create(MenuTouch.this)
                    .setBackground(0xff0000)
                    .setTitle(MainCanvas.lang_get(MainCanvas.str_EXIT), title)
                    .setMsg(MainCanvas.lang_get(MainCanvas.str_ARE_YOU_SURE), text)
                    .setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png")
                    .setPositiveButton(MainCanvas.lang_get(MainCanvas.str_YES), text, new TouchView.onClickListener() {
                        @Override
                        public void onClick(TouchView dialog, TouchView view) {
                            ((TouchDialog) dialog).dismiss();
                            // The dialog is dismissed before exit_game() runs.
                            canvas.exit_game();
                        }
                    })
                    .setNegativeButton(MainCanvas.lang_get(MainCanvas.str_NO), text, new TouchView.onClickListener() {
                        @Override
                        public void onClick(TouchView dialog, TouchView view) {
                            ((TouchDialog) dialog).dismiss();
                        }
                    })
                    .build();
            d.show();
        }
    };
    TouchView.onClickListener soundListener = new TouchView.onClickListener() {
        @Override
        public void onClick(TouchView dialog, TouchView view) {
            // Flips between 0 and 1 and saves at once; the button overlay is flipped at the end so
            // it keeps marking the muted state set in the constructor.
            MainCanvas.recordset[MainCanvas.RECORDSET_SOUND] = 1 - MainCanvas.recordset[MainCanvas.RECORDSET_SOUND];
            canvas.recordset_write(false);
            if (MainCanvas.recordset[MainCanvas.RECORDSET_SOUND] != 0) {
                // With HARD_STOP set, the menu track is unloaded and loaded again before it is
                // played.
                if (MainCanvas.HARD_STOP) {
                    MainCanvas.snd_unload(R.raw.menu);
                    MainCanvas.snd_load(R.raw.menu, 0, 0);
                }
                MainCanvas.snd_play(R.raw.menu, true);
            } else {
                MainCanvas.snd_stop(R.raw.menu);
            }
            ((TouchButton) view).setOverlay(!((TouchButton) view).getOverlay());
        }
    };
    /**
     * Row indexes into menu_titles and menu_sub_titles; the row order in initialize() follows
     * these values 0 to 8.
     */
    private static final int MENU_MAIN = 0;
    private static final int MENU_PLAY = 1;
    private static final int MENU_OPTIONS = 2;
    private static final int MENU_LANGUAGE = 3;
    private static final int MENU_EXIT = 4;
    private static final int MENU_DIFFICULTY = 5;
    private static final int MENU_CHAPTER_SELECT = 6;
    private static final int MENU_RESET_GAME = 7;
    private static final int MENU_STORY_MODE_SELECION = 8;
    /**
     * initialize() reads menu_current and, on the difficulty screen, resets menu_title.
     */
    public int menu_current;
    public int menu_title;
    /**
     * Built by initialize(); each row lists the string IDs for one MENU_* screen, and some rows
     * may be empty.
     */
    private int[][] menu_titles;
    /**
     * Heading string ID for each MENU_* screen, indexed like menu_titles; being an instance array,
     * initialize() edits only this menu's copy.
     */
    private int[] menu_sub_titles = new int[]{
        // MENU_MAIN
        MainCanvas.str_MAIN,
        // MENU_PLAY
        MainCanvas.str_PLAY,
        // MENU_OPTIONS
        MainCanvas.str_OPTIONS,
        // MENU_LANGUAGE
        MainCanvas.str_LANGUAGE,
        // MENU_EXIT
        MainCanvas.str_EXIT,
        // MENU_DIFFICULTY
        MainCanvas.str_DIFFICULT,
        // MENU_CHAPTER_SELECT
        MainCanvas.str_CHAPTER_SELECT,
        // MENU_RESET_GAME
        MainCanvas.str_NULL_STRING,
        // MENU_STORY_MODE_SELECION
        MainCanvas.str_STORYMODE
    };
    /**
     * Gui images
     */
    public TextureAtlas[] img_back = new TextureAtlas[2];
    /**
     * Title banners; index 1 is drawn during a lightning flash, index 0 otherwise.
     */
    public SpriteGL[] img_titleBack;
    FontGL title;
    FontGL text;

    /**
     * Loads every image and font before initialize() and the button setup, so the listeners and
     * paint() can rely on them.
     */
    public MenuTouch(MainCanvas canvas, int ini_state) {
        // Two variants of the BACK image are loaded, each given one sprite covering the whole
        // image before setupSprite(); index 1 is the lightning frame.
        img_back[0] = MainCanvas.load_image("BACK", 0);
        img_back[0].WholeSprite.add(new SpriteGL("0", 0, 0, img_back[0].imageWidth, img_back[0].imageHeight, GLRenderer.ssu, img_back[0]));
        img_back[0].setupSprite();
        img_back[1] = MainCanvas.load_image("BACK", 1);
        img_back[1].WholeSprite.add(new SpriteGL("0", 0, 0, img_back[1].imageWidth, img_back[1].imageHeight, GLRenderer.ssu, img_back[1]));
        img_back[1].setupSprite();
        img_titleBack = new SpriteGL[2];
        // Both banners are cut from the MENUGUI.png atlas at positions looked up by name.
        img_titleBack[0] = TextureAtlas.createImage("MENUGUI.png", "TITL.png", Util.getShared().getGuiPos("TITL.png"));
        img_titleBack[1] = TextureAtlas.createImage("MENUGUI.png", "TITL1.png", Util.getShared().getGuiPos("TITL1.png"));
        // The title font at size 64 and the text font at 56 are shared by all dialogs opened from
        // this menu.
        title = FontGL.getFont(MainMIDlet.midlet, 64, "vikingsFnt.png");
        text = FontGL.getFont(MainMIDlet.midlet, 56, "menuFnt.png");
        // Must be assigned before initialize(), which reads canvas.lang_count.
        this.canvas = canvas;

        initialize(ini_state);
        // Buttons are created only after initialize(); each is placed by a point plus an anchor
        // code.
        play = new TouchButton(this, "/play.png", "/play_pressed.png");
        play.setOnClickListener(playListener);
        // Play sits 10 px in from the right edge of the view, at half its height.
        play.setPosition(MainCanvas.view_width - 10, MainCanvas.view_height / 2);
        play.setAnchor(10);
        addChild(play);

        exit = new TouchButton(this, "/exit.png", "/exit_pressed.png");
        exit.setOnClickListener(exitListener);
        exit.setPosition(10, MainCanvas.view_height - 10);
        exit.setAnchor(36);
        addChild(exit);

        help = new TouchButton(this, "/help.png", "/help_pressed.png");
        help.setOnClickListener(helpListener);
        help.setPosition(10, 10);
        help.setAnchor(20);
        addChild(help);

        sound = new TouchButton(this, "/sound.png", "/sound_pressed.png", "/deny.png", "/sound_off_pressed.png");
        sound.setOnClickListener(soundListener);
        // y is help's height plus 20, e.g. 70 for a 50 px tall help button.
        sound.setPosition(10, help.getHeight() + 20);
        sound.setAnchor(20);
        // The overlay is on exactly when sound is off in the record; soundListener flips both
        // together.
        sound.setOverlay(MainCanvas.recordset[MainCanvas.RECORDSET_SOUND] == 0);
        addChild(sound);

        // The extra button goes into the child list between sound and delete, and only when
        // GMGSTRING is set.
        if (GMGSTRING != null) {
            createGMG();
        }

        delete = new TouchButton(this, "/delete.png", "/delete_pressed.png");
        delete.setOnClickListener(deleteListener);
        // Stacks below sound: with help and sound each 50 px tall, y is 50 + 30 + 50 = 130.
        delete.setPosition(10, help.getHeight() + 30 + sound.getHeight());
        delete.setAnchor(20);
        // Delete is visible only when a saved level above 0 exists; it is added as a child either
        // way.
        if (MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT] > 0) {
            delete.setVisible(true);
        } else {
            delete.setVisible(false);
        }
        addChild(delete);

        if (MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT] > 0) {
            currentStage = MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT];
        }
    }
    TouchButton play;
    TouchButton exit;
    TouchButton help;
    TouchButton sound;
    TouchButton delete;

    /**
     * Adds the extra button, passing GMGSTRING for both image arguments, and forwards its clicks
     * to azaGmg.onClick() on the midlet; it is public, so it can run after construction.
     */
    public void createGMG() {
        gmg = new TouchButton(this, GMGSTRING, GMGSTRING, true, GMGASSET);
        gmg.setOnClickListener(new TouchView.onClickListener() {
            @Override
            public void onClick(TouchView dialog, TouchView view) {
                MainMIDlet.midlet.azaGmg.onClick();
            }
        });
        // Placed from the screen size rather than the view size, 10 px in from each value.
        gmg.setPosition(MainCanvas.screen_width - 10, MainCanvas.screen_height - 10);
        gmg.setAnchor(40);
        addChild(gmg);
    }

    /**
     * Rebuilds menu_titles from saved progress and the language count, then enters init_state;
     * being public, it can be called again to refresh the table.
     */
    public final void initialize(int init_state) {
        int[][] titles = {
            // MENU_MAIN
            {MainCanvas.str_PLAY, MainCanvas.str_OPTIONS, MainCanvas.str_HIGHSCORES, MainCanvas.str_HELP, MainCanvas.str_ABOUT, MainCanvas.str_EXIT_CMD},
            // MENU_PLAY
            {MainCanvas.str_STORYMODE},
            // MENU_OPTIONS
            {},
            // MENU_LANGUAGE
            {},
            // MENU_EXIT
            {MainCanvas.str_NO, MainCanvas.str_YES},
            // MENU_DIFFICULTY
            {MainCanvas.str_EASY, MainCanvas.str_MEDIUM, MainCanvas.str_HARD},
            // MENU_CHAPTER_SELECT
            {},
            // MENU_RESET_GAME
            {MainCanvas.str_SAVEGAME_LOST},
            // STORY MODE SELECTION
            {MainCanvas.str_CONTINUE, MainCanvas.str_NEWGAME}
        };

        // Read fresh here, shadowing the field, so this build reflects the current record.
        boolean GAME_WON = MainCanvas.recordset[MainCanvas.RECORDSET_GAME_WON] != 0;

        // With no furthest level above 0 and no win, MENU_PLAY keeps only story mode and the
        // chapter row stays empty.
        if (MainCanvas.recordset[MainCanvas.RECORDSET_MAP_MAX] > 0 || GAME_WON) {

            menu_sub_titles[MENU_CHAPTER_SELECT] = MainCanvas.str_CHAPTER_SELECT;

            // One entry per chapter reached so far
            int chapterCount = MainCanvas.chapter(MainCanvas.recordset[MainCanvas.RECORDSET_MAP_MAX]) + 1;
            // Uses consecutive IDs from str_CHAPTER_1; e.g. if chapter() returns 2, the row holds
            // str_CHAPTER_1, +1 and +2.
            int[] chapters = new int[chapterCount];
            for (int i = 0; i < chapters.length; i++) {
                chapters[i] = MainCanvas.str_CHAPTER_1 + i;
            }
            titles[MENU_CHAPTER_SELECT] = chapters;

            // Room for five entries, though at most four are added; index marks the last filled
            // slot and starts before slot 0.
            int[] play_options = new int[5];
            int index = -1;
            play_options[++index] = MainCanvas.str_STORYMODE;

            // Example: furthest level 5 and not won gives story, chapter select and boss fight,
            // leaving index at 2.
            if (MainCanvas.recordset[MainCanvas.RECORDSET_MAP_MAX] > 0 || GAME_WON) {
                play_options[++index] = MainCanvas.str_CHAPTER_SELECT;
                if (MainCanvas.DEBUG_menu) {
                    System.out.println("Adding <CHAPTER SELECTION> option to menu. Option no. " + index);
                }

                // Boss fight unlocks once the furthest level exceeds 3, or after a win.
                if (MainCanvas.recordset[MainCanvas.RECORDSET_MAP_MAX] > 3 || GAME_WON) {
                    play_options[++index] = MainCanvas.str_BOSSFIGHTMODE;
                    if (MainCanvas.DEBUG_menu) {
                        System.out.println("Adding <BOSS FIGHT> option to menu. Option no. " + index);
                    }
                }

                if (GAME_WON) {
                    play_options[++index] = MainCanvas.str_SURVIVALMODE;
                    if (MainCanvas.DEBUG_menu) {
                        System.out.println("Adding <SURVIVAL> option to menu. Option no. " + index);
                    }
                }
            }

            if (MainCanvas.DEBUG_menu) {
                System.out.println("New Options: ");
            }
            // Copies only the filled slots, so the example above yields a row of length 3.
            int[] play_titles = new int[index + 1];
            for (int i = 0; i <= index; i++) {
                play_titles[i] = play_options[i];
                if (MainCanvas.DEBUG_menu) {
                    System.out.print(play_options[i] + ", ");
                }
            }
            if (MainCanvas.DEBUG_menu) {
                System.out.println('.');
            }

            titles[MENU_PLAY] = play_titles;

        }

        // Get languages
        titles[MENU_LANGUAGE] = new int[canvas.lang_count];
        // One entry per language, IDs consecutive from str_LANG1; a zero count leaves the row
        // empty.
        for (int i = 0; i < canvas.lang_count; i++) {
            titles[MENU_LANGUAGE][i] = i + MainCanvas.str_LANG1;
        }

        // Reset to default
        if (menu_current == MENU_DIFFICULTY) {
            // Only the difficulty screen sends the title index back to MENU_MAIN; other screens
            // keep theirs.
            menu_title = MENU_MAIN;
        }

        // After a win with progress at or beyond LEVEL_MAX, story selection offers only a new game.
        if (GAME_WON && MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT] >= MainCanvas.LEVEL_MAX) {
            titles[MENU_STORY_MODE_SELECION] = new int[]{
                MainCanvas.str_NEWGAME
            };
        }

        // The whole table is swapped in at once, after every row is built.
        menu_titles = titles;

        // The state is applied last, once the table is ready.
        set_state(init_state);

    }

    /**
     * Stores nstate, except on LOWEND devices, where both highscore states redirect to
     * STATE_MAIN_MENU through a recursive call and return early, skipping the outer store; values
     * outside the three cases are stored unchanged.
     */
    public final void set_state(int nstate) {
        switch (nstate) {
            case STATE_MAIN_MENU:
                if (MainCanvas.DEBUG_menu) {
                    System.out.println("- - - - STATE_MAIN_MENU - - - -");
                }
                break;
            case STATE_ADD_HIGHSCORE:
                if (MainCanvas.LOWEND == false) {
                    // Entering highscore entry resets the shared cursor to position 0.
                    MainCanvas.cursor_pos = 0;
                    if (MainCanvas.DEBUG_menu) {
                        System.out.println("- - - - STATE_ADD_HIGHSCORE - - - -");
                    }
                } else {
                    set_state(STATE_MAIN_MENU);
                    return;
                }
                break;
            case STATE_SHOW_HIGHSCORES:
                if (MainCanvas.DEBUG_menu) {
                    System.out.println("- - - - STATE_SHOW_HIGHSCORES - - - -");
                }
                if (MainCanvas.LOWEND) {
                    set_state(STATE_MAIN_MENU);
                    return;
                }
                break;
        }

        state = nstate;
    }

    @Override
    public void paint(GraphicsGL g) {

        long time = System.currentTimeMillis();

        // The low 14 bits of the clock repeat every 16384 ms, and flashes happen only above 15000,
        // the last 1383 ms of each cycle.
        if ((0x3FFF & time) > 15 * 1000) {

            // Bit 7 of the time picks which half of each 128 ms window is lit, so the flash
            // flickers; e.g. 15100 has low byte 252, bit 7 set, and 252 & 0x7F = 124 > 64 gives a
            // lit frame.
            if ((time & 0xFF) < 128) {
                draw_lightting = (time & 0x7F) <= 64;
            } else {
                draw_lightting = (time & 0x7F) > 64;
            }

        } else {
            draw_lightting = false;
        }

        // Draw BG
        if (draw_lightting) {

            // A lit frame fills the screen with a gradient and, unless NO_VIBRA_LOGO is set,
            // vibrates with 30 on every such frame.
            MainCanvas.draw_gradient_fill(g, true, 0, 0, MainCanvas.screen_width, MainCanvas.screen_height, 0xffffff, 0x56b8ce);
            if (MainCanvas.NO_VIBRA_LOGO == false) {
                MainCanvas.vibrate(30);
            }
        } else {
            MainCanvas.draw_with(g, 0);
        }

        // The clip is reset to the full screen before the backgrounds, so no clip left from
        // earlier drawing cuts them.
        g.setClip(0, 0, MainCanvas.screen_width, MainCanvas.screen_height);
        // Background at the screen's centre point, banner at the top middle; both switch to their
        // lit variants while draw_lightting is true.
        g.drawImage(img_back[draw_lightting ? 1 : 0], MainCanvas.screen_width / 2, MainCanvas.screen_height / 2, 3);
        g.drawImage(img_titleBack[draw_lightting ? 1 : 0], MainCanvas.screen_width / 2, 0, 17);

        // Called last, so anything the parent draws lands on top of the backgrounds and banner.
        super.paint(g);
    }

    public void unload() {
    }
}
