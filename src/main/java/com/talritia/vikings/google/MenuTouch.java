package com.talritia.vikings.google;

import com.flurry.android.FlurryAgent;

/**
 * Main menu screen: background, title art, corner buttons, and the play, delete, help, exit and
 * sound dialogs, plus menu id tables for submenus.
 */
public class MenuTouch extends AbsoluteLayerTouchView {

    static String GMGSTRING = null;
    static boolean GMGASSET = false;
    TouchButton gmg;
    boolean draw_lightting = false;
    public static final int STATE_MAIN_MENU = 0;
    public static final int STATE_ADD_HIGHSCORE = 1;
    public static final int STATE_SHOW_HIGHSCORES = 2;
    public int state;
    public static final String PNG_BACK = "BACK";
    int currentStage = -1;
    /**
     * Read once when the menu is built; initialize() reads recordset[6] again into its own local,
     * so this field can lag behind a later win.
     */
    boolean GAME_WON = MainCanvas.recordset[6] != 0;

    TouchView.onClickListener playListener = new TouchView.onClickListener() {
        @Override
        public void onClick(TouchView dialog, TouchView view) {
            FlurryAgent.logEvent("GameStart");
            // With no saved progress in recordset[5] and the game not yet won, a choice dialog is
            // shown first; otherwise state 999 is entered directly.
            if (MainCanvas.recordset[5] <= 0 && !GAME_WON) {
                TouchDialog d = TouchDialog.Builder.create(MenuTouch.this)
                        .setBackground(0xff0000)
                        .setTitle(MainCanvas.lang_get(6), title)
                        .setButtonDirection(TouchDialog.Builder.VERTICAL)
                        .setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png")
                        .setPositiveButton(MainCanvas.lang_get(12), text, new TouchView.onClickListener() {
                            @Override
                            public void onClick(TouchView dialog, TouchView view) {
                                // Each of the three buttons stores its index (0, 1 or 2) in
                                // recordset[7] before switching to state 16, and persists it so
                                // the choice survives a restart.
                                MainCanvas.recordset[7] = 0;
                                canvas.set_state(16);
                                canvas.recordset_write(false);
                                ((TouchDialog) dialog).dismiss();
                            }
                        })
                        .setNeutralButton(MainCanvas.lang_get(13), text, new TouchView.onClickListener() {
                            @Override
                            public void onClick(TouchView dialog, TouchView view) {
                                MainCanvas.recordset[7] = 1;
                                canvas.set_state(16);
                                canvas.recordset_write(false);
                                ((TouchDialog) dialog).dismiss();
                            }
                        })
                        .setNegativeButton(MainCanvas.lang_get(14), text, new TouchView.onClickListener() {
                            @Override
                            public void onClick(TouchView dialog, TouchView view) {
                                MainCanvas.recordset[7] = 2;
                                canvas.set_state(16);
                                canvas.recordset_write(false);
                                ((TouchDialog) dialog).dismiss();
                            }
                        })
                        .setCloseButton("/no.png", "/no_pressed.png", new TouchView.onClickListener() {
                            @Override
                            public void onClick(TouchView dialog, TouchView view) {
                                ((TouchDialog) dialog).dismiss();
                            }
                        })
                        .build();
                d.show();
            } else {
                canvas.set_state(999);
            }
        }
    };
    TouchView.onClickListener deleteListener = new TouchView.onClickListener() {
        @Override
        public void onClick(TouchView dialog, TouchView view) {
            TouchDialog d = TouchDialog.Builder.create(MenuTouch.this)
                    .setBackground(0xff0000)
                    .setTitle(MainCanvas.lang_get(63), title)
                    .setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png")
                    .setMsg(MainCanvas.lang_get(61), text)
                    .setPositiveButton(MainCanvas.lang_get(50), text, new TouchView.onClickListener() {
                        @Override
                        public void onClick(TouchView dialog, TouchView view) {
                            ((TouchDialog) dialog).dismiss();
                            // Clears slots 0 to 4, then overrides individual slots; slot 0 ends at
                            // 3, not 0, because it is reassigned after the loop.
                            for (int r = 0; r < 5; r++) {
                                MainCanvas.recordset[r] = 0;
                            }
                            MainCanvas.recordset[8] = 0;
                            MainCanvas.recordset[5] = 0;
                            MainCanvas.recordset[7] = 0;
                            // Must follow the loop, or the loop would overwrite this 3 with 0.
                            MainCanvas.recordset[0] = 3;
                            MainCanvas.recordset[3] = 0;
                            MainCanvas.recordset[11] = 0;

                            MainCanvas.game_score = 0;
                            MainCanvas.current_level = 1;

                            // Written after the in-memory reset so the stored record matches the
                            // cleared values.
                            canvas.recordset_write(false);
                        }
                    })
                    .setNegativeButton(MainCanvas.lang_get(51), text, new TouchView.onClickListener() {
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
            TouchDialog d = TouchDialog.Builder.create(MenuTouch.this)
                    .setBackground(0xff0000)
                    .setTitle(MainCanvas.lang_get(21), title)
                    .setCloseButton("/no.png", "/no_pressed.png", new TouchView.onClickListener() {
                        @Override
                        public void onClick(TouchView dialog, TouchView view) {
                            ((TouchDialog) dialog).dismiss();
                        }
                    })
                    .setMsg(MainCanvas.lang_get(79) + "\n\n\n\n\n\n\n\n\n", text)
                    .setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png").setScrollableMsg(true)
                    .build();
            d.show();
        }
    };
    TouchView.onClickListener exitListener = new TouchView.onClickListener() {
        @Override
        public void onClick(TouchView dialog, TouchView view) {
            // Runs before the confirm dialog is built, so it fires even when the player then
            // cancels.
            MainMIDlet.displayInterstitial();
            TouchDialog d = TouchDialog.Builder.create(MenuTouch.this)
                    .setBackground(0xff0000)
                    .setTitle(MainCanvas.lang_get(17), title)
                    .setMsg(MainCanvas.lang_get(61), text)
                    .setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png")
                    .setPositiveButton(MainCanvas.lang_get(50), text, new TouchView.onClickListener() {
                        @Override
                        public void onClick(TouchView dialog, TouchView view) {
                            ((TouchDialog) dialog).dismiss();
                            canvas.exit_game();
                        }
                    })
                    .setNegativeButton(MainCanvas.lang_get(51), text, new TouchView.onClickListener() {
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
            // Flips between 1 and 0; this relies on the slot only ever holding 0 or 1.
            MainCanvas.recordset[13] = 1 - MainCanvas.recordset[13];
            canvas.recordset_write(false);
            if (MainCanvas.recordset[13] != 0) {
                // Under HARD_STOP the track is reloaded before playing again.
                if (MainCanvas.HARD_STOP) {
                    MainCanvas.snd_unload(com.talritia.vikings.google.R.raw.menu);
                    MainCanvas.snd_load(com.talritia.vikings.google.R.raw.menu, 0, 0);
                }
                MainCanvas.snd_play(com.talritia.vikings.google.R.raw.menu, true);
            } else {
                MainCanvas.snd_stop(com.talritia.vikings.google.R.raw.menu);
            }
            ((TouchButton) view).setOverlay(!((TouchButton) view).getOverlay());
        }
    };
    private static final int MENU_MAIN = 0;
    private static final int MENU_PLAY = 1;
    private static final int MENU_OPTIONS = 2;
    private static final int MENU_LANGUAGE = 3;
    private static final int MENU_EXIT = 4;
    private static final int MENU_DIFFICULTY = 5;
    private static final int MENU_CHAPTER_SELECT = 6;
    private static final int MENU_RESET_GAME = 7;
    private static final int MENU_STORY_MODE_SELECION = 8;
    public int menu_current;
    public int menu_title;
    private int[][] menu_titles;
    /**
     * Indexed by the MENU_ constants; order must match them.
     */
    private int[] menu_sub_titles = new int[]{
        // MENU_MAIN
        18,
        // MENU_PLAY
        19,
        // MENU_OPTIONS
        20,
        // MENU_LANGUAGE
        43,
        // MENU_EXIT
        17,
        // MENU_DIFFICULTY
        6,
        // MENU_CHAPTER_SELECT
        70,
        // MENU_RESET_GAME
        0,
        // MENU_STORY_MODE_SELECION
        67
    };
    /**
     * Gui images
     */
    public TextureAtlas[] img_back = new TextureAtlas[2];
    public SpriteGL[] img_titleBack;
    FontGL title;
    FontGL text;

    public MenuTouch(MainCanvas canvas, int ini_state) {
        // Slot 0 is the normal background, slot 1 the one drawn during the lightning flash in
        // paint().
        img_back[0] = MainCanvas.load_image("BACK", 0);
        img_back[0].WholeSprite.add(new SpriteGL("0", 0, 0, img_back[0].imageWidth, img_back[0].imageHeight, GLRenderer.ssu, img_back[0]));
        img_back[0].setupSprite();
        img_back[1] = MainCanvas.load_image("BACK", 1);
        img_back[1].WholeSprite.add(new SpriteGL("0", 0, 0, img_back[1].imageWidth, img_back[1].imageHeight, GLRenderer.ssu, img_back[1]));
        img_back[1].setupSprite();
        img_titleBack = new SpriteGL[2];
        img_titleBack[0] = TextureAtlas.createImage("MENUGUI.png", "TITL.png", Util.getShared().getGuiPos("TITL.png"));
        img_titleBack[1] = TextureAtlas.createImage("MENUGUI.png", "TITL1.png", Util.getShared().getGuiPos("TITL1.png"));
        title = FontGL.getFont(MainMIDlet.midlet, 64, "vikingsFnt.png");
        text = FontGL.getFont(MainMIDlet.midlet, 56, "menuFnt.png");
        // canvas must be set before initialize(), which reads canvas.lang_count.
        this.canvas = canvas;

        initialize(ini_state);
        play = new TouchButton(this, "/play.png", "/play_pressed.png");
        play.setOnClickListener(playListener);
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
        // Stacked below help; delete further below relies on both heights.
        sound.setPosition(10, help.getHeight() + 20);
        sound.setAnchor(20);
        sound.setOverlay(MainCanvas.recordset[13] == 0);
        addChild(sound);

        // The extra button exists only if GMGSTRING was set before this menu is built.
        if (GMGSTRING != null) {
            createGMG();
        }

        delete = new TouchButton(this, "/delete.png", "/delete_pressed.png");
        delete.setOnClickListener(deleteListener);
        delete.setPosition(10, help.getHeight() + 30 + sound.getHeight());
        delete.setAnchor(20);
        // Delete is shown only when there is saved progress to clear.
        if (MainCanvas.recordset[5] > 0) {
            delete.setVisible(true);
        } else {
            delete.setVisible(false);
        }
        addChild(delete);

        if (MainCanvas.recordset[5] > 0) {
            currentStage = MainCanvas.recordset[5];
        }
    }
    TouchButton play;
    TouchButton exit;
    TouchButton help;
    TouchButton sound;
    TouchButton delete;

    public void createGMG() {
        gmg = new TouchButton(this, GMGSTRING, GMGSTRING, true, GMGASSET);
        gmg.setOnClickListener(new TouchView.onClickListener() {
            @Override
            public void onClick(TouchView dialog, TouchView view) {
                MainMIDlet.midlet.azaGmg.onClick();
            }
        });
        // Placed using screen size, unlike the other buttons, which use view size.
        gmg.setPosition(MainCanvas.screen_width - 10, MainCanvas.screen_height - 10);
        gmg.setAnchor(40);
        addChild(gmg);
    }

    /**
     * Builds menu_titles, one array of text ids per MENU_ index, from saved progress, then enters
     * init_state.
     */
    public final void initialize(int init_state) {
        int[][] tmp_int = {
            // MENU_MAIN
            {19, 20, 49, 21, 22, 16},
            // MENU_PLAY
            {67},
            // MENU_OPTIONS
            {},
            // MENU_LANGUAGE
            {},
            // MENU_EXIT
            {51, 50},
            // MENU_DIFFICULTY
            {12, 13, 14},
            // MENU_CHAPTER_SELECT
            {},
            // MENU_RESET_GAME
            {63},
            // STORY MODE SELECTION
            {47, 23}
        };

        boolean GAME_WON = MainCanvas.recordset[6] != 0;

        if (MainCanvas.recordset[9] > 0 || GAME_WON) {

            menu_sub_titles[MENU_CHAPTER_SELECT] = 70;

            // One entry per chapter reached so far
            int chapterCount = MainCanvas.chapter(MainCanvas.recordset[9]) + 1;
            int[] tmp_int4 = new int[chapterCount];
            for (int i = 0; i < tmp_int4.length; i++) {
                tmp_int4[i] = 71 + i;
            }
            tmp_int[MENU_CHAPTER_SELECT] = tmp_int4;

            // Five slots is room for the at most four entries added below.
            int[] tmp_int2 = new int[5];
            int index = -1;
            tmp_int2[++index] = 67;

            // Always true here, since the enclosing condition is the same.
            if (MainCanvas.recordset[9] > 0 || GAME_WON) {
                tmp_int2[++index] = 70;
                if (MainCanvas.DEBUG_menu) {
                    System.out.println("Adding <CHAPTER SELECTION> option to menu. Option no. " + index);
                }

                // Boss fight unlocks once recordset[9] exceeds 3, or after a win.
                if (MainCanvas.recordset[9] > 3 || GAME_WON) {
                    tmp_int2[++index] = 69;
                    if (MainCanvas.DEBUG_menu) {
                        System.out.println("Adding <BOSS FIGHT> option to menu. Option no. " + index);
                    }
                }

                if (GAME_WON) {
                    tmp_int2[++index] = 68;
                    if (MainCanvas.DEBUG_menu) {
                        System.out.println("Adding <SURVIVAL> option to menu. Option no. " + index);
                    }
                }
            }

            if (MainCanvas.DEBUG_menu) {
                System.out.println("New Options: ");
            }
            // Trims to the entries actually added; example: index 2 gives length 3.
            int[] tmp_int3 = new int[index + 1];
            for (int i = 0; i <= index; i++) {
                tmp_int3[i] = tmp_int2[i];
                if (MainCanvas.DEBUG_menu) {
                    System.out.print(tmp_int2[i] + ", ");
                }
            }
            if (MainCanvas.DEBUG_menu) {
                System.out.println('.');
            }

            tmp_int[MENU_PLAY] = tmp_int3;

        }

        // Get languages
        tmp_int[MENU_LANGUAGE] = new int[canvas.lang_count];
        // Language ids run from 30; example: 3 languages give 30, 31, 32.
        for (int i = 0; i < canvas.lang_count; i++) {
            tmp_int[MENU_LANGUAGE][i] = i + 30;
        }

        // Reset to default
        if (menu_current == MENU_DIFFICULTY) {
            menu_title = MENU_MAIN;
        }

        // After a win with progress at or beyond LEVEL_MAX, story selection offers only id 23.
        if (GAME_WON && MainCanvas.recordset[5] >= MainCanvas.LEVEL_MAX) {
            tmp_int[MENU_STORY_MODE_SELECION] = new int[]{
                23
            };
        }

        menu_titles = tmp_int;

        // Called last so menu_titles is already set when a state is entered.
        set_state(init_state);

    }

    public final void set_state(int nstate) {
        switch (nstate) {
            case STATE_MAIN_MENU:
                if (MainCanvas.DEBUG_menu) {
                    System.out.println("- - - - STATE_MAIN_MENU - - - -");
                }
                break;
            case STATE_ADD_HIGHSCORE:
                // Low-end devices have no highscore entry and fall back to the main menu.
                if (MainCanvas.LOWEND == false) {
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

        // Flashes happen only in the part of each 16384 ms cycle past 15000 ms, about 1.4 s; the
        // masks then toggle every 64 ms.
        if ((0x3FFF & time) > 15 * 1000) {

            if ((time & 0xFF) < 128) {
                draw_lightting = ((time & 0x7F) <= 64) ? true : false;
            } else {
                draw_lightting = ((time & 0x7F) > 64) ? true : false;
            }

        } else {
            draw_lightting = false;
        }

        // Draw BG
        if (draw_lightting) {

            MainCanvas.draw_gradient_fill(g, true, 0, 0, MainCanvas.screen_width, MainCanvas.screen_height, 0xffffff, 0x56b8ce);
            if (MainCanvas.NO_VIBRA_LOGO == false) {
                // Vibrates on every frame a flash is drawn, not once per flash.
                MainCanvas.vibrate(30);
            }
        } else {
            MainCanvas.draw_with(g, 0);
        }

        // Clip is reset to the full screen before the sprites and children are drawn.
        g.setClip(0, 0, MainCanvas.screen_width, MainCanvas.screen_height);
        g.drawImage(img_back[draw_lightting ? 1 : 0], MainCanvas.screen_width / 2, MainCanvas.screen_height / 2, 3);
        g.drawImage(img_titleBack[draw_lightting ? 1 : 0], MainCanvas.screen_width / 2, 0, 17);

        // Children are painted last, over the background.
        super.paint(g);
    }

    public void unload() {
    }
}
