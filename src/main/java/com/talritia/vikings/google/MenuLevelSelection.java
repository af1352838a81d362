/*
 * Builds the level-selection screen from the saved values in MainCanvas.recordset. Whether a save
 * exists, how far the player has got and whether the game was won decide which buttons show and
 * where they sit. Each listener writes the game-mode, difficulty, lives and score slots, plus the
 * static level and score, then switches the canvas state. Starting a new game over a save goes
 * through a confirmation dialog and then a difficulty dialog. With no save it goes straight to the
 * difficulty dialog.
 */
package com.talritia.vikings.google;

public class MenuLevelSelection extends AbsoluteLayerTouchView{


	TouchButton continueGame;
	TouchButton newgame;
	TouchButton boss;
	TouchButton survival;
	TouchButton back;

	FontGL text, title;
	TouchButton left, right;

	int currentStage = -1;


	/**
	 * Evaluated when the screen is created, before the constructor body runs; MainCanvas builds a
	 * new MenuLevelSelection after each game, so a win shows the next time it opens.
	 */
	boolean GAME_WON = MainCanvas.recordset[MainCanvas.RECORDSET_GAME_WON] != 0;


	/**
	 * The saved values are read only once, here. Button visibility and layout are fixed for the
	 * life of this screen, so later changes to recordset do not reveal or move any button.
	 */
	public MenuLevelSelection(final MainCanvas canvas, int ini_state) {
		super();
		this.canvas = canvas;
		text = FontGL.getFont(MainMIDlet.midlet, 56, "menuFnt.png");
		title = FontGL.getFont(MainMIDlet.midlet, 64, "vikingsFnt.png");
	
		// The boss entry opens once the furthest level exceeds 3, or always after the game has been won.
		boolean bossEnabled = (MainCanvas.recordset[MainCanvas.RECORDSET_MAP_MAX] > 3 || GAME_WON); 

		// Survival mode appears only after the game has been won, with no level threshold.
		boolean survivalEnabled = GAME_WON;
		
		// A save counts as present when the saved current level is above 0. This flag also chooses
		// the new-game listener and the vertical spread of the left column.
		boolean continueEnabled = (MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT] > 0); 

		newgame = new TouchButton(this, MainCanvas.lang_get(MainCanvas.str_NEWGAME), text);
		// With a save present, New Game first asks for confirmation, because resetting would wipe
		// it.
		newgame.setOnClickListener(continueEnabled ? newGameListenerDelete : newGameListener);
		// With the boss column shown, the left column moves 20 px left of centre and spreads ±150
		// px. Otherwise it stays centred at ±50 px. For example, with view_height 720 and a save,
		// New Game sits at y 210 and Continue at 510 when boss is enabled, or at 310 and 410 when
		// it is not.
		if (bossEnabled)
		newgame.setPosition(MainCanvas.view_width/2 - 20, MainCanvas.view_height/2 - (continueEnabled?150:0));
		else 
		newgame.setPosition(MainCanvas.view_width/2,MainCanvas.view_height/2 - (continueEnabled?50:0));
		
		if (bossEnabled)
		newgame.setAnchor(10);
		else if (continueEnabled)
		newgame.setAnchor(33);
		else
		newgame.setAnchor(3);
		addChild(newgame);
		
		continueGame = new TouchButton(this, MainCanvas.lang_get(MainCanvas.str_CONTINUE), text);
		continueGame.setOnClickListener(continueGameListener);
		if (bossEnabled)
		continueGame.setPosition(MainCanvas.view_width/2 - 20, MainCanvas.view_height/2 + 150);
		else
		continueGame.setPosition(MainCanvas.view_width/2, MainCanvas.view_height/2 + 50);
		
		if (bossEnabled)
		continueGame.setAnchor(10);
		else
		continueGame.setAnchor(17);
		// Continue is always created and added, but hidden when there is no save, so the child
		// list is the same in every case.
		continueGame.setVisible(continueEnabled);
		addChild(continueGame);
		
		boss = new TouchButton(this, MainCanvas.lang_get(MainCanvas.str_BOSSFIGHTMODE), text);
		boss.setOnClickListener(bossListener);
		// Boss and Survival share a right-hand column 20 px right of centre, with Survival 300 px
		// below Boss.
		boss.setPosition(MainCanvas.view_width/2 + 20, MainCanvas.view_height/2);
 		boss.setAnchor(6);
 		boss.setVisible(bossEnabled);
 		addChild(boss);
		
		survival = new TouchButton(this, MainCanvas.lang_get(MainCanvas.str_SURVIVALMODE), text);
		survival.setOnClickListener(survivalListener);
		survival.setPosition(MainCanvas.view_width/2 + 20, MainCanvas.view_height/2 + 300);
		survival.setAnchor(6);
		survival.setVisible(survivalEnabled);
 		addChild(survival);

		// Unlike the other buttons, the back button is built from a normal and a pressed image
		// instead of a text label.
		back = new TouchButton(this, "/exit.png", "/exit_pressed.png");
		back.setOnClickListener(backListener);
		// Placed 10 px in from the left edge and 10 px up from the bottom of the view.
		back.setPosition(10, MainCanvas.view_height - 10);
		back.setAnchor(36);
		addChild(back);


	}
	/**
	 * Two-stage flow: a confirmation dialog first, and only its Yes button wipes the save and
	 * opens the difficulty dialog. No only closes the confirmation and changes nothing.
	 */
	TouchView.onClickListener newGameListenerDelete= new onClickListener() {
		
		@Override
		public void onClick(TouchView dialog, TouchView view) {
			// MenuLevelSelection.this is needed because a bare this inside the anonymous listener
			// would refer to the listener, not the screen.
			TouchDialog d = TouchDialog.Builder.create(MenuLevelSelection.this)
					.setBackground(0xFF0000)
					.setTitle(MainCanvas.lang_get(MainCanvas.str_SAVEGAME_LOST), title)
					.setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png",  "centerright.png", "topcenter.png", "bottomcenter.png")
					.setMsg(MainCanvas.lang_get(MainCanvas.str_ARE_YOU_SURE), text)
					.setPositiveButton(MainCanvas.lang_get(MainCanvas.str_YES), text, new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
						((TouchDialog)dialog).dismiss();
							
							// reset the saved progress
							for(int r = 0; r < 5; r++) MainCanvas.recordset[r] = 0;
							// The loop clears the first five slots. The named slots below are then
							// set explicitly, whether or not they fall in that range.
							MainCanvas.recordset[MainCanvas.RECORDSET_GAME_MODE] = MainCanvas.GAME_MODE_NORMAL;
							MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT] = 0;
							MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 0;
							// The loop has just zeroed index 0, so this assignment must come after
							// it to leave the lives at PLAYER_LIVES_MAX.
							MainCanvas.recordset[MainCanvas.RECORDSET_LIVES] = MainCanvas.PLAYER_LIVES_MAX;
							MainCanvas.recordset[MainCanvas.RECORDSET_SEID] = 0;
							MainCanvas.recordset[MainCanvas.RECORDSET_SCORE] = 0;
							MainCanvas.game_score = 0;
							MainCanvas.current_level  = MainCanvas.LEVEL_FIRST;
							// The cleared record is written before a difficulty is picked, so the
							// old save is gone even if the difficulty dialog is closed.
							canvas.recordset_write(false);
							TouchDialog d = TouchDialog.Builder.create(MenuLevelSelection.this)
									.setBackground(0xFF0000)
									.setTitle(MainCanvas.lang_get(MainCanvas.str_DIFFICULT), title)
									.setButtonDirection(TouchDialog.Builder.VERTICAL)
									.setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png",  "centerright.png", "topcenter.png", "bottomcenter.png")
									.setPositiveButton(MainCanvas.lang_get(MainCanvas.str_EASY), text, new onClickListener() {
										
										@Override
										public void onClick(TouchView dialog, TouchView view) {
											// Each of the three buttons stores its own value in
											// the difficulty slot (0, 1 or 2) and then starts STATE_INGAME.
											MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 0;
											// The difficulty is stored in the array before the
											// state change and written out again afterwards, so
											// the saved record holds the chosen value.
											canvas.set_state(MainCanvas.STATE_INGAME);
											canvas.recordset_write(false);
											((TouchDialog)dialog).dismiss();
										}
									})
									.setNeutralButton(MainCanvas.lang_get(MainCanvas.str_MEDIUM), text, new onClickListener() {
										
										@Override
										public void onClick(TouchView dialog, TouchView view) {
											MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 1;
											canvas.set_state(MainCanvas.STATE_INGAME);
											canvas.recordset_write(false);
											((TouchDialog)dialog).dismiss();
										}
									})
									.setNegativeButton(MainCanvas.lang_get(MainCanvas.str_HARD), text, new onClickListener() {
										
										@Override
										public void onClick(TouchView dialog, TouchView view) {
											MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 2;
											canvas.set_state(MainCanvas.STATE_INGAME);
											canvas.recordset_write(false);
											((TouchDialog)dialog).dismiss();
										}
									})
									.setCloseButton("/no.png", "/no_pressed.png", new onClickListener() {
										
										@Override
										public void onClick(TouchView dialog, TouchView view) {
											// Closing here returns to STATE_MENU, because the save
											// has already been wiped and this screen was built
											// while it still existed.
											canvas.set_state(MainCanvas.STATE_MENU);
											((TouchDialog)dialog).dismiss();
										}
									})
									.build();
							d.show();
						}
					}).setNegativeButton(MainCanvas.lang_get(MainCanvas.str_NO), text, new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
							((TouchDialog)dialog).dismiss();
							
						}
					})
					.build();
			// Only the confirmation dialog is shown at this point; the reset waits for its Yes
			// button.
			d.show();
		}
	};
	/**
	 * Used only when no save exists (the saved level is 0), so resetting without asking loses
	 * nothing.
	 */
	TouchView.onClickListener newGameListener= new onClickListener() {

		@Override
		public void onClick(TouchView dialog, TouchView view) {
			// reset the saved progress
			for(int r = 0; r < 5; r++) MainCanvas.recordset[r] = 0;
			MainCanvas.recordset[MainCanvas.RECORDSET_GAME_MODE] = MainCanvas.GAME_MODE_NORMAL;
			MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT] = 0;
			MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 0;
			MainCanvas.recordset[MainCanvas.RECORDSET_LIVES] = MainCanvas.PLAYER_LIVES_MAX;
			MainCanvas.recordset[MainCanvas.RECORDSET_SEID] = 0;
			MainCanvas.recordset[MainCanvas.RECORDSET_SCORE] = 0;
			MainCanvas.game_score = 0;
			MainCanvas.current_level  = MainCanvas.LEVEL_FIRST;
			// As in the confirmed path, the reset is saved before any difficulty choice is made.
			canvas.recordset_write(false);
			
			TouchDialog d = TouchDialog.Builder.create(MenuLevelSelection.this)
					.setBackground(0xFF0000)
					.setTitle(MainCanvas.lang_get(MainCanvas.str_DIFFICULT), title)
					.setButtonDirection(TouchDialog.Builder.VERTICAL)
					.setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png",  "centerright.png", "topcenter.png", "bottomcenter.png")
					.setPositiveButton(MainCanvas.lang_get(MainCanvas.str_EASY), text, new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
							MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 0;
							canvas.set_state(MainCanvas.STATE_INGAME);
							canvas.recordset_write(false);
							((TouchDialog)dialog).dismiss();
						}
					})
					.setNeutralButton(MainCanvas.lang_get(MainCanvas.str_MEDIUM), text, new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
							MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 1;
							canvas.set_state(MainCanvas.STATE_INGAME);
							canvas.recordset_write(false);
							((TouchDialog)dialog).dismiss();
						}
					})
					.setNegativeButton(MainCanvas.lang_get(MainCanvas.str_HARD), text, new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
							MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 2;
							canvas.set_state(MainCanvas.STATE_INGAME);
							canvas.recordset_write(false);
							((TouchDialog)dialog).dismiss();
						}
					})
					.setCloseButton("/no.png", "/no_pressed.png", new onClickListener() {
						
						// Closing only dismisses the dialog and leaves this screen open. The
						// record is already reset, so the saved level stays at 0.
						@Override
						public void onClick(TouchView dialog, TouchView view) {
							((TouchDialog)dialog).dismiss();
						}
					})
					.build();
			d.show();
		}
	};
	/**
	 * Loads the saved level and score into the live fields. It keeps the saved difficulty and does
	 * not call recordset_write itself.
	 */
	TouchView.onClickListener continueGameListener = new onClickListener() {
		
		@Override
		public void onClick(TouchView dialog, TouchView view) {
			MainCanvas.recordset[MainCanvas.RECORDSET_GAME_MODE] = MainCanvas.GAME_MODE_NORMAL;
			// Resumes at the saved level and score; the game mode is set to GAME_MODE_NORMAL,
			// which is also the value the reset paths use.
			MainCanvas.current_level = MainCanvas.recordset[MainCanvas.RECORDSET_MAP_CURRENT];
			MainCanvas.game_score = MainCanvas.recordset[MainCanvas.RECORDSET_SCORE];
			canvas.set_state(MainCanvas.STATE_INGAME);
			
		}
	};
	
	TouchView.onClickListener bossListener = new onClickListener() {
		
		@Override
		public void onClick(TouchView dialog, TouchView view) {
			
			// Boss mode stores GAME_MODE_BOSS_SELECT and difficulty 1, and leaves current_level
			// unchanged.
			MainCanvas.recordset[MainCanvas.RECORDSET_GAME_MODE] = MainCanvas.GAME_MODE_BOSS_SELECT;
			MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 1;
			// Neither this nor the survival listener calls recordset_write. The new mode and
			// difficulty are changed only in the array when the state switches.
			canvas.set_state(MainCanvas.STATE_INGAME);
			
		}
	};
	
	TouchView.onClickListener survivalListener = new onClickListener() {
		
		@Override
		public void onClick(TouchView dialog, TouchView view) {
			// Survival mode stores GAME_MODE_SURVIVAL and forces current_level to LEVEL_SURVIVAL,
			// unlike boss mode.
			MainCanvas.recordset[MainCanvas.RECORDSET_GAME_MODE] = MainCanvas.GAME_MODE_SURVIVAL;
			MainCanvas.recordset[MainCanvas.RECORDSET_DIFICULTY] = 1;
			MainCanvas.current_level = MainCanvas.LEVEL_SURVIVAL;
			canvas.set_state(MainCanvas.STATE_INGAME);
			
		}
	};
	

	/**
	 * Returns to the main menu and leaves every saved value as it was.
	 */
	onClickListener backListener= new onClickListener() {

		@Override
		public void onClick(TouchView dialog, TouchView view) {
			canvas.set_state(MainCanvas.STATE_MENU);
		}
	};

	/**
	 * Adds nothing to the parent's drawing. All buttons are children added in the constructor.
	 */
	@Override
	public void paint(GraphicsGL g) {
		super.paint(g);
	}


}
