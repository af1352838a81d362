/*
 * Draws each frame through one shared static Batcher. onDrawFrame rebuilds an orthographic
 * projection-view matrix, opens the batch, and calls the registered OnRunningLoading listener. The
 * static render and clip methods feed that listener's draws into the batch, and batch.end then
 * flushes them. onSurfaceCreated builds a solid-colour shader program and a textured one, and
 * loads every atlas in textureLists into the static WholeTextureAtlas cache. On the first run it
 * also creates the game canvas and starts the game thread. Screen size, scale and the atlas cache
 * are static fields that the rest of the game reads.
 */
package com.talritia.vikings.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Environment;

import com.talritia.vikings.google.util.TextureHelper;
import com.dalvoria.azagmglib.AzaGmg;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer{

	/**
	 * Drawing size in pixels; onSurfaceChanged overwrites it with the larger side as width and the
	 * smaller as height.
	 */
	static float mScreenWidth = 1920;
	static float mScreenHeight = 1080;
	/**
	 * Uniform scale set by SetupScaling as the smaller of the two display-to-design ratios, e.g.
	 * 0.5 for a 960x540 display over a 1920x1080 design.
	 */
	static float ssu = 1.0f;
	/**
	 * Design resolution that display pixels are divided by; the constructor replaces it with sw
	 * and sh.
	 */
	static float scalewp = 1920;
	static float scalehp = 1080;
	static Batcher	batch = new Batcher();
	static  OnRunningLoading runninglistener;
	public static void setOnRunningLoading( OnRunningLoading listener){
		runninglistener = listener;
	}
	
	public abstract static class OnPreRenderListener{
		public abstract void onPreRender();
	}
	public abstract static class OnRunningLoading{
		public abstract void onLoading();
	}
	
	
	static String textureLists[] = new String[]{"0GUI.png","BACK.png","BACK1.png","BRIE.png","CMND.png","DRAG.png","EFXS.png",
		"EFXS1.png","EFXS2.png","EYES.png","FON0.png","FON1.png","GANT.png","GANT1.png","GANT2.png",
		"GANT3.png","GARM.png","GND0.png","GND1.png","GND2.png","GOBL.png","GOBL1.png","GOBL2.png",
		"GOBL3.png","HELL.png","HERO.png","HERO1.png","HERO2.png","HERO3.png","HERO4.png","LOGO.png",
		"MENUGUI.png","ORB0.png","ORB01.png","ORB02.png","SKY0.png","SKY1.png","SKY2.png","TROL.png",
		"TROL1.png","TROL2.png","TROL3.png","UNDE.png","UNDE1.png","UNDE2.png","UNDE3.png","menuFnt.png",
		"vikingsFnt.png"};
	
	/**
	 * Cache of loaded atlases keyed by name without ".png"; addTexture and loadAllTextures skip
	 * names already present, and freeNow releases and empties it.
	 */
	static ArrayList<TextureAtlas> WholeTextureAtlas = new ArrayList<TextureAtlas>();
    private final float[]	mtrxProjection = new float[16];
    private final float[]	mtrxView = new float[16];
    /**
     * Filled by onSurfaceChanged and again by every unpaused onDrawFrame, then handed to
     * batch.end.
     */
    private static final float[]	mtrxProjectionAndView = new float[16];
    
	Context mContext ;
	float ssx = 1.0f;
	float ssy = 1.0f;
	float swp = 480;
	float shp = 800;
	/**
	 * Set by onPause and cleared by onResume; while it is true, onDrawFrame neither clears nor
	 * draws.
	 */
	boolean paused = false;
	public GLRenderer(Context c,int sw,int sh)
	{	
		mContext = c;		

			scalewp = sw;
			scalehp = sh;
		
		SetupScaling();

		
	}
	public void onPause(){
		paused = true;
	}
	public void onResume(){
		paused = false;
	}
	/**
	 * Queues a ClipObject into the batch instead of setting the scissor at once, passing the same
	 * -1 dimension and colour values the one-argument renderSprite uses.
	 */
	public static void setClip(int x,int y,int w,int h){
		  batch.draw(new ClipObject(new Vec4(x,y,w,h)), new Vec4(-1,-1,-1,-1), false,new Vec4(-1,-1,-1,-1));
	}
	public void renderBegin(){
		batch.begin();
	}
	
	public static void renderSprite(SpriteGL sp,Vec4 dim,boolean flipped,Vec4 color){
		batch.draw(sp, dim, flipped, color);
	}
	public static void renderRect(Rect r,Vec4 dim,boolean flipped,Vec4 color){
		batch.draw(r, dim, flipped, color);
	}
	public static void renderLine(Line l,Vec4 dim,boolean flipped,Vec4 color){
		batch.draw(l, dim, flipped, color);
	}
	public static void renderSprite(SpriteGL sp){
		batch.draw(sp, new Vec4(-1,-1,-1,-1), false,new Vec4(-1,-1,-1,-1));
	}
	@Override
	public void onDrawFrame(GL10 unused) {

		if(!paused){
			  GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
	        	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	        	GLES20.glViewport(0, 0, (int)mScreenWidth,(int)mScreenHeight);			        
	    		// The matrices are zeroed and rebuilt every frame, so any change to mScreenWidth
	    		// or mScreenHeight shows up in the next frame.
	    		for (int ijk = 0; ijk < 16; ijk++) {
	    			mtrxProjection[ijk] = 0.0f;
	    			mtrxView[ijk] = 0.0f;
	    			mtrxProjectionAndView[ijk] = 0.0f;
	    		}
	    		// Sets frustra
	    		Matrix.orthoM(mtrxProjection, 0, 0f, mScreenWidth, 0.0f, mScreenHeight, 1f, 50f);
	    		// Sets camera direction
	    		Matrix.setLookAtM(mtrxView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
	    		// Multiply frustra by camera direction
	    		Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);
	    		
	    		// The clear uses the colour set earlier: onSurfaceCreated sets red, so the first
	    		// frame clears red, and the glClearColor call after it makes later frames clear
	    		// white.
	    		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	    		GLES20.glClearColor(1,1,1,1);    
			renderBegin();
				
			// The listener queues this frame's draws; with no listener set, the frame is only
			// cleared.
			if(runninglistener!=null)
				runninglistener.onLoading();
			batch.end(mtrxProjectionAndView);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}
		

	
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The larger side becomes the width, so a 1080x1920 portrait callback still gives a
		// 1920x1080 landscape projection.
		mScreenWidth =width>height?width:height;
		mScreenHeight = width>height?height:width;

		GLES20.glViewport(0, 0, (int)mScreenWidth,(int)mScreenHeight);
		for (int ijk = 0; ijk < 16; ijk++) {
			mtrxProjection[ijk] = 0.0f;
			mtrxView[ijk] = 0.0f;
			mtrxProjectionAndView[ijk] = 0.0f;
		}
		// Sets frustra
		Matrix.orthoM(mtrxProjection, 0, 0f, mScreenWidth, 0.0f, mScreenHeight, 1f, 50f);
		// Sets camera direction
		Matrix.setLookAtM(mtrxView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
		// Multiply frustra by camera direction
		Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);
		
		// The scale is recomputed after a resize, and this also passes the new size on to the
		// canvas if it exists.
		SetupScaling();
		
	}

	@Override
	public void onSurfaceCreated(GL10 arg0, EGLConfig arg1) {
		SetupScaling();
		GLES20.glClearColor(1,0,0,1);
		String vertexShaderCode = 
	            "uniform    mat4        uMVPMatrix;"+
	            "attribute  vec4        vPosition;"+
	            "void main() {"+
	            "  gl_Position = uMVPMatrix * vPosition;"+
	            "}";
	    String fragmentShaderCode =
	            "precision mediump float;"+
	            "uniform vec4 vColor;"+
	            "void main() {"+
	            "  gl_FragColor = vColor;"+
	            "}";
	    // Solid-colour program: outputs the colour in vColor and has no texture input.
	    int vertexShader = riGraphicTools.loadShader(GLES20.GL_VERTEX_SHADER,  vertexShaderCode);
	    int fragmentShader = riGraphicTools.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
	    
	    riGraphicTools.sp_SolidColor = GLES20.glCreateProgram();             // create empty OpenGL ES Program
	    GLES20.glAttachShader(riGraphicTools.sp_SolidColor, vertexShader);   // add the vertex shader to program
	    GLES20.glAttachShader(riGraphicTools.sp_SolidColor, fragmentShader); // add the fragment shader to program
	    GLES20.glLinkProgram(riGraphicTools.sp_SolidColor);                  // creates OpenGL ES program executables
	    
		 // Textured program: it passes a_texCoord through to the fragment stage, which samples
		 // s_texture; it is left as the active program after linking.
		 final String vertexShader1 = 
	                "uniform mat4 uMVPMatrix;" +    "attribute vec4 vPosition;"     +   "attribute vec2 a_texCoord;" + "varying vec2 v_texCoord;"+
	                "void main() {" +
	                "  gl_Position = uMVPMatrix * vPosition;"+
	                "  v_texCoord = a_texCoord;" +
	                "}";
	        
	        final String fragmentShader1 =
	                "precision mediump float;"                   +      "varying vec2 v_texCoord;"                            +
	                "uniform sampler2D s_texture;"               + 
	                "void main() {" +
	                "  gl_FragColor = texture2D( s_texture, v_texCoord );"       +
	                "}";  
	        
	        
	        int vertexShaderImage1 = riGraphicTools.loadShader(GLES20.GL_VERTEX_SHADER,  vertexShader1);
	    	int fragmentShaderImage1 = riGraphicTools.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader1);
	        
	        
	        
	     
	        riGraphicTools.sp_Image =  GLES20.glCreateProgram();             // create empty OpenGL Program
	        GLES20.glAttachShader(riGraphicTools.sp_Image, vertexShaderImage1);   // add the vertex shader to program
	        GLES20.glAttachShader(riGraphicTools.sp_Image, fragmentShaderImage1); // add the fragment shader to program
	        GLES20.glLinkProgram(riGraphicTools.sp_Image);                  // creates OpenGL program executables
	        GLES20.glUseProgram(riGraphicTools.sp_Image);
	        // Atlases load only when the cache is empty, which is the case on the first creation
	        // or after freeNow.
	        if(WholeTextureAtlas.isEmpty()){
	        	
	        	loadAllTextures();
	        }
	        // Runs only while no canvas exists. It creates the canvas, starts the game thread,
	        // sizes the canvas with the larger true-screen side as width, and builds the object
	        // configured from vik.json.
	        if(MainMIDlet.canvas==null){
				MainMIDlet.canvas = new MainCanvas(MainMIDlet.midlet);
				MainMIDlet.gameThread.startNow();
				MainMIDlet.canvas.sizeChanged((int)(MainCanvas.trueScreenWidth>MainCanvas.trueScreenHeight?MainCanvas.trueScreenWidth:MainCanvas.trueScreenHeight),(int)(MainCanvas.trueScreenWidth>MainCanvas.trueScreenHeight?MainCanvas.trueScreenHeight:MainCanvas.trueScreenWidth));
				MainMIDlet.midlet.azaGmg=new AzaGmg(MainMIDlet.midlet, "vik.json",new AzaGmg.GmgListener() {
		 			@Override
		 			public void onLoadListener() {
		 				// Picks the icon. With no saved icon path, it stores a default URL, uses a
		 				// bundled image name and sets GMGASSET true. Otherwise it loads the saved
		 				// file as a texture and sets GMGASSET false. It then asks the menu, if
		 				// present, to createGMG. Any Throwable is only printed.
		 				try {						
		 					String name="";
		 					SharedPreferences prefs = MainMIDlet.midlet.getSharedPreferences("AzaGMG", 0);
		 					String path = prefs.getString("Saved_Icon", null);
		 					if(path==null){
		 						prefs.edit().putString("Saved_Url", "market://details?id=com.example.promo").commit();
		 						name="icekingdom_new.png";
		 						MenuTouch.GMGASSET = true;
		 					}
		 					else{
		 						// Only the last path segment is kept, e.g. "a/b/icon.png" becomes
		 						// the app folder on external storage plus "icon.png".
		 						String split[] = path.split("/");
		 					
		 						String folder = Environment.getExternalStorageDirectory()+"/android/data/"+getClass().getPackage().getName()+"/";
		 						
		 					
		 						GLRenderer.addTexture(folder+split[split.length-1], true);
		 						name = folder+split[split.length-1];
		 						MenuTouch.GMGASSET = false;
		 					}
	 						
		 					MenuTouch.GMGSTRING=name;
		 					if (MainMIDlet.canvas.menu != null) {
		 						MainMIDlet.canvas.menu
		 								.createGMG();
		 					}
		 				} catch (Throwable e) {
		 					e.printStackTrace();
		 				}	
		 			}
		 		} );
	        }

	}
    
	/**
	 * Loads an image once per name. It scans the cache for the name without ".png", reads the
	 * bytes from a file path (withPath) or from an app resource, then builds the atlas from those
	 * bytes. For path names, the lookup compares against the full path without the extension.
	 */
	public static void addTexture(String bitmap,boolean withPath){
		TextureAtlas thisAtlas=null;
		for(TextureAtlas a:WholeTextureAtlas){
			
			if(a.bitmap.equals(bitmap.replace(".png", ""))){
				thisAtlas=a;
				break;
			}
		}
		if(thisAtlas==null){
			
			InputStream is=null;
			if(withPath){
				try {
					is = new FileInputStream(bitmap);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			else
			{
				try {
					is = MainMIDlet.midlet.getResourceAsStream(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Copies the stream in 2024-byte chunks until read returns 0 or less, then closes the
			// stream.
			byte[] buffer = new byte[2024];
			ByteArrayOutputStream temp = new ByteArrayOutputStream();

			   int read;
			  
			try {
				while ( (read = is.read(buffer)) > 0){
				      temp.write(buffer, 0, read);
					}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			TextureAtlas.createAtlas(temp.toByteArray(),0,temp.size(),bitmap);

		}
		
	}
	/**
	 * For each listed file with no cached atlas, loads a texture through TextureHelper, wraps it
	 * in an atlas and appends it, so a repeat call loads only what is missing.
	 */
	public static void loadAllTextures(){
		for(String namefile:textureLists){
			
			System.out.println("AZA loadAllTextures "+namefile);
			TextureAtlas thisAtlas=null;
			for(TextureAtlas a:WholeTextureAtlas){
				
				if(a.bitmap.equals(namefile.replace(".png", ""))){
					thisAtlas=a;
					break;
				}
			}

			if(thisAtlas==null){
				int id[] = TextureHelper.loadTexture(namefile);
			
				TextureAtlas textureAtlas=TextureAtlas.createAtlas(id,namefile);
				GLRenderer.WholeTextureAtlas.add(textureAtlas);
			}
		}
	}
	
	/**
	 * Releases every atlas and then empties the list, so the next onSurfaceCreated reloads them
	 * all.
	 */
	public static void freeNow(){
		for(TextureAtlas a:WholeTextureAtlas){
			a.release();
		}
		WholeTextureAtlas.clear();
	}
	/**
	 * Divides display pixels by the design size per axis and keeps the smaller ratio. For a
	 * 2400x1080 display over 1920x1080, ssx is 1.25 and ssy is 1.0, so ssu is 1.0 and content fits
	 * the tighter axis.
	 */
	public void SetupScaling()
	{
		swp = mContext.getResources().getDisplayMetrics().widthPixels;
		shp = mContext.getResources().getDisplayMetrics().heightPixels;
		ssx = swp/scalewp;		
		ssy = shp/scalehp;
		if(ssx>ssy)
			ssu = ssy;
		else
			ssu = ssx;
		if(MainMIDlet.canvas != null)
		MainMIDlet.canvas.sizeChanged(MainCanvas.trueScreenWidth,MainCanvas.trueScreenHeight);
		
	}


	
}
