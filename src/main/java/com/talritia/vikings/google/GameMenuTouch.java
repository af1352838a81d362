/*
 * In-game menu overlay. It loads two background atlases and two fonts, and places play, exit, help
 * and sound buttons, each wired to a listener. Play sets the game to the playing state and hides
 * the menu. Help and exit open tiled TouchDialogs, and exit asks for confirmation before switching
 * to the exit-to-menu state. Sound flips the stored sound setting and starts or stops the menu
 * music. paint dims the screen and draws a chapter-coloured title box from strTitle before the
 * superclass draws the children, so setTitle must have supplied at least two entries beforehand.
 */
package com.talritia.vikings.google;

public class GameMenuTouch extends AbsoluteLayerTouchView {
	TouchButton play;
	TouchButton exit;
	TouchButton help;
	TouchButton sound;
	
	public static final String PNG_BACK = "BACK";
	public TextureAtlas img_back[];
	FontGL title;
	FontGL text;
	
	public GameMenuTouch(MainCanvas canvas) {
		super();
		// Two variants of the BACK atlas. Each gets one sprite named "0" whose width and height
		// are both the image height, scaled by ssu, before setupSprite.
		img_back = new TextureAtlas[2];
		img_back[0] = MainCanvas.load_image(PNG_BACK,0);
		img_back[0].WholeSprite.add(new SpriteGL("0", 0, 0, 
				img_back[0].imageHeight, img_back[0].imageHeight, GLRenderer.ssu, img_back[0]));
		img_back[0].setupSprite();//sprite for this image
		
		img_back[1] = MainCanvas.load_image(PNG_BACK,1);
		img_back[1].WholeSprite.add(new SpriteGL("0", 0, 0, 
				img_back[1].imageHeight, img_back[1].imageHeight, GLRenderer.ssu, img_back[1]));
		img_back[1].setupSprite();//sprite for this image
		
		// Title and body fonts shared by both dialogs.
		title = FontGL.getFont(MainMIDlet.midlet, 64,"vikingsFnt.png");
		text = FontGL.getFont(MainMIDlet.midlet, 56,"menuFnt.png");
		
		this.canvas = canvas;
		play = new TouchButton(this, "/play.png", "/play_pressed.png");
		play.setOnClickListener(playListener);
		play.setPosition(MainCanvas.view_width/2, MainCanvas.view_height/2);
		play.setAnchor(Graphics.VCENTER|Graphics.HCENTER);
		addChild(play);
		
		exit = new TouchButton(this, "/exit.png", "/exit_pressed.png");
		exit.setOnClickListener(exitListener);
		// Exit sits 10 pixels in from the bottom-left corner; help sits 10 pixels in from the
		// top-left.
		exit.setPosition(10, MainCanvas.view_height-10);
		exit.setAnchor(Graphics.BOTTOM|Graphics.LEFT);
		addChild(exit);
		
		help = new TouchButton(this, "/help.png", "/help_pressed.png");
		help.setOnClickListener(helpListener);
		help.setPosition(10, 10);
		help.setAnchor(Graphics.TOP|Graphics.LEFT);
		addChild(help);
		
		sound = new TouchButton(this, "/sound.png", "/sound_pressed.png", "/deny.png", "/sound_off_pressed.png");
		sound.setOnClickListener(soundListener);
		// Placed below help: a 10-pixel top margin plus a 10-pixel gap plus help's height.
		sound.setPosition(10, 20+ help.getHeight());
		sound.setAnchor(Graphics.TOP|Graphics.LEFT);
		// The overlay (deny icon) shows when the sound setting is 0, meaning sound is off.
		sound.setOverlay(MainCanvas.recordset[MainCanvas.RECORDSET_SOUND] == 0);
		addChild(sound);
	}
	
	TouchView.onClickListener playListener = new TouchView.onClickListener() {
		
		@Override
		public void onClick(TouchView parent, TouchView child) {
			Game.game.set_state(Game.STATE_PLAYING, -1);
			setVisible(false);
		}
	};
	
	TouchView.onClickListener helpListener = new TouchView.onClickListener() {
		
		@Override
		public void onClick(TouchView parent, TouchView child) {
			// Help dialog with only a close button and a scrollable message.
			TouchDialog d = TouchDialog.Builder
					.create(GameMenuTouch.this)
					.setBackground(0xFF0000)
					.setTitle(MainCanvas.lang_get(MainCanvas.str_HELP), title)
					.setCloseButton("/no.png","/no_pressed.png",new TouchView.onClickListener() {
						
						@Override
						public void onClick(TouchView parent, TouchView child) {
							((TouchDialog)parent).dismiss();
						}
					})
					.setMsg(MainCanvas.lang_get(MainCanvas.str_INHELP_TEXT), text)
					.setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", 
							"center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png")
					.setScrollableMsg(true)
					.build();
			d.show();
		}
	};
	
	TouchView.onClickListener exitListener = new TouchView.onClickListener() {
		
		@Override
		public void onClick(TouchView parent, TouchView child) {
			// Confirmation dialog: yes dismisses it, changes the game state and hides this menu;
			// no only dismisses it.
			TouchDialog d = TouchDialog.Builder
					.create(GameMenuTouch.this)
					.setBackground(0xFF0000)
					.setTitle(MainCanvas.lang_get(MainCanvas.str_EXIT_TO_MAIN_MENU), title)
					.setMsg(MainCanvas.lang_get(MainCanvas.str_ARE_YOU_SURE), text)
					.setBackgroundTile("topleft.png", "topright.png", "bottomleft.png", "bottomright.png", 
							"center.png", "centerleft.png", "centerright.png", "topcenter.png", "bottomcenter.png")
					.setPositiveButton(MainCanvas.lang_get(MainCanvas.str_YES), text, new TouchView.onClickListener() {
						
						@Override
						public void onClick(TouchView parent, TouchView child) {
							((TouchDialog)parent).dismiss();
							Game.game.set_state(Game.STATE_EXIT_TO_MENU, -1);
							setVisible(false);
						}
					})
					.setNegativeButton(MainCanvas.lang_get(MainCanvas.str_NO), text, new TouchView.onClickListener() {
						
						@Override
						public void onClick(TouchView parent, TouchView child) {
							((TouchDialog)parent).dismiss();
						}
					})
					.build();
			d.show();
		}
	};
	
	TouchView.onClickListener soundListener = new TouchView.onClickListener() {
		
		@Override
		public void onClick(TouchView parent, TouchView child) {
			// 1 - x flips a 0/1 setting, e.g. 1 becomes 0, and the record is written before the
			// music changes.
			MainCanvas.recordset[MainCanvas.RECORDSET_SOUND] = 1 - MainCanvas.recordset[MainCanvas.RECORDSET_SOUND];
			canvas.recordset_write(false);
			
			if (MainCanvas.recordset[MainCanvas.RECORDSET_SOUND] != 0)
			{
				// When HARD_STOP is set, the track is unloaded and reloaded before it plays again.
				if (MainCanvas.HARD_STOP)
				{
					MainCanvas.snd_unload(R.raw.menu);
					MainCanvas.snd_load(R.raw.menu, 0, 0);
				}
				MainCanvas.snd_play(R.raw.menu, true);
			}
			else
				MainCanvas.snd_stop(R.raw.menu);
			
			((TouchButton)child).setOverlay(!((TouchButton)child).getOverlay());
		}
	};

	/**
	 * Title lines; paint draws the first two entries, skipping nulls.
	 */
	String strTitle[];
	int strTitleY;
	
	public void setTitle(String[] str, int y)
	{
		strTitle = str;
		strTitleY = y;
	}

	/**
	 * Nothing to release for this menu.
	 */
	public void unload() {}
	
	boolean draw_lightting = false;
	
	@Override
	public void paint(GraphicsGL g) {
		// 0xCC alpha, about 80% opaque black, dims the whole screen under the menu.
		g.setClip(0, 0, MainCanvas.screen_width, MainCanvas.screen_height);
		g.setColorARGB(0xCC000000);
		g.fillRect(0, 0, MainCanvas.screen_width, MainCanvas.screen_height);
		
		int y;
		// The chapter index picks the title box colour: 2 gives 0x20000a, 1 gives 0x1b02, and any
		// other value gives 0x2244.
		y = MainCanvas.chapter(MainCanvas.current_level);
		// The box is centred on the first title's width with 20 pixels on each side, starts at
		// y=10, and is strTitleY plus a line height plus 20 tall. It uses the strTitleY left by
		// setTitle or by the previous paint.
		g.setClip(MainCanvas.screen_width / 2 - 20 - MainCanvas.currentFont.stringWidth(strTitle[0]) / 2, 10, 
				MainCanvas.currentFont.stringWidth(strTitle[0]) + 40,
				strTitleY + MainCanvas.currentFont.getLineHeight() + 20);
		g.setColor(y == 2 ? 0x20000a : y == 1 ? 0x1b02 : 0x2244);
		g.fillRect(0, 0, MainCanvas.screen_width, MainCanvas.screen_height);
		MainCanvas.set_font(MainCanvas.FONT_TYPE_BIG);
		// Reset to 20 every paint; after the loop it holds 20 plus the drawn line heights, and the
		// next paint's clip uses that value.
		strTitleY = 20;
		for(int i = 0; i < 2; i++)
		{
			if(strTitle[i] != null)
			{
				MainCanvas.draw_string(g, strTitle[i], MainCanvas.screen_width / 2, strTitleY, Graphics.HCENTER);
				strTitleY += MainCanvas.currentFont.getLineHeight();
				// After the first drawn line the font switches to small, so a second line renders
				// smaller.
				MainCanvas.set_font(MainCanvas.FONT_TYPE_SMALL);
			}
		}
		// The full-screen clip is restored so the children are not cut to the title box.
		g.setClip(0, 0, MainCanvas.screen_width, MainCanvas.screen_height);
		super.paint(g);
	}
}
