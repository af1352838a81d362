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
	boolean GAME_WON = MainCanvas.recordset[6] != 0;


	public MenuLevelSelection(final MainCanvas canvas, int ini_state) {
		super();
		this.canvas = canvas;
		text = FontGL.getFont(MainMIDlet.midlet, 56, "menuFnt.png");
		title = FontGL.getFont(MainMIDlet.midlet, 64, "vikingsFnt.png");
	
		// The boss entry opens once recordset[9] exceeds 3, or always after the game has been won.
		boolean bossEnabled = (MainCanvas.recordset[9] > 3 || GAME_WON); 

		boolean survivalEnabled = GAME_WON;
		
		boolean continueEnabled = (MainCanvas.recordset[5] > 0); 

		newgame = new TouchButton(this, MainCanvas.lang_get(23), text);
		// With a saved game present, New Game first asks for confirmation, because it overwrites
		// that save; without one it resets straight away.
		newgame.setOnClickListener(continueEnabled ? newGameListenerDelete : newGameListener);
		// With boss enabled, the buttons form two columns 20 px either side of centre; new game
		// and continue sit 150 px above and below centre, otherwise 50 px.
		if (bossEnabled)
		newgame.setPosition(MainCanvas.view_width/2 - 20, MainCanvas.view_height/2 - (continueEnabled?150:0));
		else 
		newgame.setPosition(MainCanvas.view_width/2,MainCanvas.view_height/2 - (continueEnabled?50:0));
		
		// The anchor follows the same three layouts as the position above, so the two must be
		// changed together.
		if (bossEnabled)
		newgame.setAnchor(10);
		else if (continueEnabled)
		newgame.setAnchor(33);
		else
		newgame.setAnchor(3);
		addChild(newgame);
		
		continueGame = new TouchButton(this, MainCanvas.lang_get(47), text);
		continueGame.setOnClickListener(continueGameListener);
		if (bossEnabled)
		continueGame.setPosition(MainCanvas.view_width/2 - 20, MainCanvas.view_height/2 + 150);
		else
		continueGame.setPosition(MainCanvas.view_width/2, MainCanvas.view_height/2 + 50);
		
		if (bossEnabled)
		continueGame.setAnchor(10);
		else
		continueGame.setAnchor(17);
		// The button is always created and added, only hidden, so the continueGame field is never
		// null.
		continueGame.setVisible(continueEnabled);
		addChild(continueGame);
		
		boss = new TouchButton(this, MainCanvas.lang_get(69), text);
		boss.setOnClickListener(bossListener);
		boss.setPosition(MainCanvas.view_width/2 + 20, MainCanvas.view_height/2);
 		boss.setAnchor(6);
 		boss.setVisible(bossEnabled);
 		addChild(boss);
		
		survival = new TouchButton(this, MainCanvas.lang_get(68), text);
		survival.setOnClickListener(survivalListener);
		survival.setPosition(MainCanvas.view_width/2 + 20, MainCanvas.view_height/2 + 300);
		survival.setAnchor(6);
		survival.setVisible(survivalEnabled);
 		addChild(survival);

		back = new TouchButton(this, "/exit.png", "/exit_pressed.png");
		back.setOnClickListener(backListener);
		back.setPosition(10, MainCanvas.view_height - 10);
		back.setAnchor(36);
		addChild(back);


	}
	TouchView.onClickListener newGameListenerDelete= new onClickListener() {
		
		@Override
		public void onClick(TouchView dialog, TouchView view) {
			// Nothing is reset until the positive button is pressed; the negative button only
			// closes the dialog.
			TouchDialog d = TouchDialog.Builder.create(MenuLevelSelection.this)
					.setBackground(0xFF0000)
					.setTitle(MainCanvas.lang_get(63), title)
					.setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png",  "centerright.png", "topcenter.png", "bottomcenter.png")
					.setMsg(MainCanvas.lang_get(61), text)
					.setPositiveButton(MainCanvas.lang_get(50), text, new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
						((TouchDialog)dialog).dismiss();
							
							// reset the saved progress
							for(int r = 0; r < 5; r++) MainCanvas.recordset[r] = 0;
							MainCanvas.recordset[8] = 0;
							MainCanvas.recordset[5] = 0;
							MainCanvas.recordset[7] = 0;
							// The loop has just zeroed index 0, so this assignment must come after
							// it to leave recordset[0] at 3.
							MainCanvas.recordset[0] = 3;
							MainCanvas.recordset[3] = 0;
							MainCanvas.recordset[11] = 0;
							MainCanvas.game_score = 0;
							MainCanvas.current_level  = 1;
							// The reset is saved before the next dialog opens, so closing that
							// dialog still leaves the progress wiped.
							canvas.recordset_write(false);
							TouchDialog d = TouchDialog.Builder.create(MenuLevelSelection.this)
									.setBackground(0xFF0000)
									.setTitle(MainCanvas.lang_get(6), title)
									.setButtonDirection(TouchDialog.Builder.VERTICAL)
									.setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png",  "centerright.png", "topcenter.png", "bottomcenter.png")
									.setPositiveButton(MainCanvas.lang_get(12), text, new onClickListener() {
										
										@Override
										public void onClick(TouchView dialog, TouchView view) {
											// Each of the three buttons stores its own value in
											// recordset[7] (0, 1 or 2) and then starts state 16.
											MainCanvas.recordset[7] = 0;
											canvas.set_state(16);
											canvas.recordset_write(false);
											((TouchDialog)dialog).dismiss();
										}
									})
									.setNeutralButton(MainCanvas.lang_get(13), text, new onClickListener() {
										
										@Override
										public void onClick(TouchView dialog, TouchView view) {
											MainCanvas.recordset[7] = 1;
											canvas.set_state(16);
											canvas.recordset_write(false);
											((TouchDialog)dialog).dismiss();
										}
									})
									.setNegativeButton(MainCanvas.lang_get(14), text, new onClickListener() {
										
										@Override
										public void onClick(TouchView dialog, TouchView view) {
											MainCanvas.recordset[7] = 2;
											canvas.set_state(16);
											canvas.recordset_write(false);
											((TouchDialog)dialog).dismiss();
										}
									})
									.setCloseButton("/no.png", "/no_pressed.png", new onClickListener() {
										
										@Override
										public void onClick(TouchView dialog, TouchView view) {
											// In this flow the close button also switches to state
											// 32, the same state the back button uses; in
											// newGameListener the same close button only
											// dismisses.
											canvas.set_state(32);
											((TouchDialog)dialog).dismiss();
										}
									})
									.build();
							d.show();
						}
					}).setNegativeButton(MainCanvas.lang_get(51), text, new onClickListener() {
						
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
	 * Used only when no save exists (recordset[5] is 0), so resetting without asking loses
	 * nothing.
	 */
	TouchView.onClickListener newGameListener= new onClickListener() {

		@Override
		public void onClick(TouchView dialog, TouchView view) {
			// reset the saved progress
			for(int r = 0; r < 5; r++) MainCanvas.recordset[r] = 0;
			MainCanvas.recordset[8] = 0;
			MainCanvas.recordset[5] = 0;
			MainCanvas.recordset[7] = 0;
			MainCanvas.recordset[0] = 3;
			MainCanvas.recordset[3] = 0;
			MainCanvas.recordset[11] = 0;
			MainCanvas.game_score = 0;
			MainCanvas.current_level  = 1;
			canvas.recordset_write(false);
			
			// Same choice dialog as in the confirmed flow; only the close button behaves
			// differently.
			TouchDialog d = TouchDialog.Builder.create(MenuLevelSelection.this)
					.setBackground(0xFF0000)
					.setTitle(MainCanvas.lang_get(6), title)
					.setButtonDirection(TouchDialog.Builder.VERTICAL)
					.setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", "center.png", "centerleft.png",  "centerright.png", "topcenter.png", "bottomcenter.png")
					.setPositiveButton(MainCanvas.lang_get(12), text, new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
							MainCanvas.recordset[7] = 0;
							canvas.set_state(16);
							canvas.recordset_write(false);
							((TouchDialog)dialog).dismiss();
						}
					})
					.setNeutralButton(MainCanvas.lang_get(13), text, new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
							MainCanvas.recordset[7] = 1;
							canvas.set_state(16);
							canvas.recordset_write(false);
							((TouchDialog)dialog).dismiss();
						}
					})
					.setNegativeButton(MainCanvas.lang_get(14), text, new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
							MainCanvas.recordset[7] = 2;
							canvas.set_state(16);
							canvas.recordset_write(false);
							((TouchDialog)dialog).dismiss();
						}
					})
					.setCloseButton("/no.png", "/no_pressed.png", new onClickListener() {
						
						@Override
						public void onClick(TouchView dialog, TouchView view) {
							((TouchDialog)dialog).dismiss();
						}
					})
					.build();
			d.show();
		}
	};
	TouchView.onClickListener continueGameListener = new onClickListener() {
		
		@Override
		public void onClick(TouchView dialog, TouchView view) {
			MainCanvas.recordset[8] = 0;
			// Resumes at the level and score held in recordset[5] and recordset[11]; recordset[8]
			// is set to 0, which is also the value the reset paths use.
			MainCanvas.current_level = MainCanvas.recordset[5];
			MainCanvas.game_score = MainCanvas.recordset[11];
			canvas.set_state(16);
			
		}
	};
	
	TouchView.onClickListener bossListener = new onClickListener() {
		
		@Override
		public void onClick(TouchView dialog, TouchView view) {
			
			// Boss mode stores 2 in recordset[8] and 1 in recordset[7], and leaves current_level
			// unchanged.
			MainCanvas.recordset[8] = 2;
			MainCanvas.recordset[7] = 1;
			canvas.set_state(16);
			
		}
	};
	
	TouchView.onClickListener survivalListener = new onClickListener() {
		
		@Override
		public void onClick(TouchView dialog, TouchView view) {
			// Survival mode stores 1 in recordset[8] and forces current_level to 0, unlike boss
			// mode.
			MainCanvas.recordset[8] = 1;
			MainCanvas.recordset[7] = 1;
			MainCanvas.current_level = 0;
			canvas.set_state(16);
			
		}
	};
	

	onClickListener backListener= new onClickListener() {

		@Override
		public void onClick(TouchView dialog, TouchView view) {
			// Leaves this screen without saving anything.
			canvas.set_state(32);
		}
	};

	@Override
	public void paint(GraphicsGL g) {
		super.paint(g);
	}


}
