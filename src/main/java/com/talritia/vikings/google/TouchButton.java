/*
 * Draws a pressable GUI button from sprite frames cut out of MENUGUI.png, with frame rectangles
 * looked up through Util.getGuiPos. One constructor builds a stretched button from left, center
 * and right pieces with a centered text child. The others use a single normal and pressed pair, an
 * optional overlay pair, or a 128x128 region of a separate texture. paint picks the pressed or
 * normal frame from the inherited pressed flag, offsets by the parent's absolute position, and
 * then defers to TouchView.paint.
 */
package com.talritia.vikings.google;

public class TouchButton extends TouchView{
	/**
	 * When true and both overlay sprites exist, paint draws the overlay frames instead of img and
	 * imgP.
	 */
	boolean overlay = false;
	/**
	 * Set only by the text constructor; it switches paint and getWidth to the three-piece layout.
	 */
	boolean stretched = false;
	int ox=0,oy=0;
	String defaultButtonL = "/buttonL.png";
	String defaultButtonC = "/buttonC.png";
	String defaultButtonR = "/buttonR.png";
	String defaultButtonLP = "/buttonL_pressed.png";
	String defaultButtonCP = "/buttonC_pressed.png";
	String defaultButtonRP = "/buttonR_pressed.png";
	
	SpriteGL imgL;
	SpriteGL imgLP;
	SpriteGL imgC;
	SpriteGL imgCP;
	SpriteGL imgR;
	SpriteGL imgRP;
	TouchTextView tchild;
	SpriteGL img;
	SpriteGL imgP;
	SpriteGL over;
	SpriteGL overP;
	
	TouchButton(TouchView p,String s,FontGL f){
		parent = p;
		stretched = true;
		Util u = Util.getShared();
		// Each call adds a sprite to the shared MENUGUI atlas and rebuilds all of its buffers; all
		// six pieces get the frame name defaultButtonL but their own rectangles.
		imgL = TextureAtlas.createImage("MENUGUI.png", defaultButtonL, u.getGuiPos(defaultButtonL));
		imgLP = TextureAtlas.createImage("MENUGUI.png", defaultButtonL, u.getGuiPos(defaultButtonLP));
		imgC = TextureAtlas.createImage("MENUGUI.png", defaultButtonL, u.getGuiPos(defaultButtonC));
		imgCP = TextureAtlas.createImage("MENUGUI.png", defaultButtonL, u.getGuiPos(defaultButtonCP));
		imgR = TextureAtlas.createImage("MENUGUI.png", defaultButtonL, u.getGuiPos(defaultButtonR));
		imgRP = TextureAtlas.createImage("MENUGUI.png", defaultButtonL, u.getGuiPos(defaultButtonRP));
		// Width is the sum of the pieces, for example 20 + 100 + 20 = 140.
		setWidth(imgL.getWidth()+imgC.getWidth()+imgR.getWidth());
		setHeight(imgL.getHeight());
		tchild = new TouchTextView(this, s, f);
		// Places the text at the horizontal middle and 20 above the vertical middle; anchor 3 sets
		// both centering flags.
		tchild.setPosition(getWidth()/2, imgL.getHeight()/2-20);
		tchild.setAnchor(3);
		addChild(tchild);
		this.setOnDirtyCallback(new onDirtyCallback() {
			
			@Override
			public void onDirty() {
			}
		});
	}
	
	 TouchButton(TouchView p,String img,String imgPressed){
		 parent = p;
		Util u = Util.getShared();
		this.img = TextureAtlas.createImage("MENUGUI.png", img, u.getGuiPos(img));
		this.imgP = TextureAtlas.createImage("MENUGUI.png", imgPressed, u.getGuiPos(imgPressed));
		setWidth(imgP.getWidth());
		setHeight(imgP.getHeight());
	}
	
	 TouchButton(TouchView p,String img,String imgPressed,String overlay,String overlaypressed){
		 parent = p;
		Util u = Util.getShared();
		this.img = TextureAtlas.createImage("MENUGUI.png", img, u.getGuiPos(img));
		this.imgP = TextureAtlas.createImage("MENUGUI.png", imgPressed, u.getGuiPos(imgPressed));
		this.over = TextureAtlas.createImage("MENUGUI.png", overlay, u.getGuiPos(overlay));
		this.overP = TextureAtlas.createImage("MENUGUI.png", overlaypressed, u.getGuiPos(overlaypressed));
		setWidth(this.imgP.getWidth());
		setHeight(this.imgP.getHeight());
		this.setOnDirtyCallback(new onDirtyCallback() {
			
			@Override
			public void onDirty() {
			}
		});
	}
	
	 TouchButton(TouchView p,String img,String imgPressed, boolean fromTexture, boolean isInAsset){
		 parent = p;
		Util u = Util.getShared();
			if(fromTexture){
				// Uses a fixed 128x128 region at the origin of the texture named img, drawn at
				// double scale; the pressed frame is the same sprite, so a press shows no change.
				this.img = TextureAtlas.createImage(img, img, 0,0,128,128);
				this.img.setScale(2.0f);
				this.img.forceScale();
				this.imgP = this.img;
			}
			else{
			this.img = TextureAtlas.createImage("MENUGUI.png", img, u.getGuiPos(img));
			this.imgP = TextureAtlas.createImage("MENUGUI.png", imgPressed, u.getGuiPos(imgPressed));
			}
		setWidth(this.imgP.getWidth());
		setHeight(this.imgP.getHeight());
	}

	public void setText(String s){
		tchild.setText(s);
	}
	
	@Override
	public int getWidth(){
		// A stretched button always reports the summed piece widths, whatever setWidth stored.
		return stretched?imgL.getWidth()+imgC.getWidth()+imgR.getWidth():super.getWidth();
	}

	@Override
 	public void paint(GraphicsGL g){
		if(!isVisible()) return;
		// Widens the clip to a 10000x10000 area from the origin so an earlier clip does not cut
		// the button.
		g.setClip(0, 0, 10000, 10000);
		int ofx = 0,ofy= 0; 
		if(parent!=null){
				ofx = parent.getAbsoluteX();
				ofy = parent.getAbsoluteY();
		}
		if(stretched){
			int ox=0,oy=0;
			// anchor flags: 1 = horizontal center, 8 = right, 2 = vertical center, 0x20 = bottom
			if((anchor & 1) != 0) ox=-(imgC.getWidth()+imgL.getWidth()+imgR.getWidth())/2;
			if((anchor & 8) != 0) ox=-(imgC.getWidth()+imgL.getWidth()+imgR.getWidth());
			if((anchor & 2) != 0) oy=-imgC.getHeight()/2;
			if((anchor & 0x20) != 0) oy=-imgC.getHeight();
			// With anchor 3, pieces 20 + 100 + 20 wide and a center 40 high, ox is -70 and oy is
			// -20, so the button's center lands on its old position.
			setPosition(getX()+ox, getY()+oy);
			// Clearing the anchor applies the shift only on the first paint; otherwise every frame
			// would move the button again.
			anchor = 0;
			// The center is drawn one left-piece width in, and the right piece after the left and
			// center widths.
			g.drawImage(pressed?imgCP:imgC, getX()+ofx+imgLP.getWidth(), getY()+ofy,0);
			g.drawImage(pressed?imgLP:imgL, getX()+ofx, getY()+ofy,0);
			g.drawImage(pressed?imgRP:imgR, getX()+ofx+imgLP.getWidth()+imgCP.getWidth(), getY()+ofy,0);
		}
		else{
			// Non-stretched buttons pass the anchor to drawImage instead of converting it into a
			// position shift.
			if(over !=null && overP!=null && overlay)g.drawImage(pressed?overP:over, getX()+ofx, getY()+ofy,anchor);
			else g.drawImage(pressed?imgP:img, getX()+ofx, getY()+ofy,anchor);
		}
		// TouchView.paint runs after the frames, so whatever it draws lands on top of them.
		super.paint(g);
	};
	
	public void setOverlay (boolean o){
		overlay =o;
	}
	
	public boolean getOverlay(){
		return overlay;
	}

}
