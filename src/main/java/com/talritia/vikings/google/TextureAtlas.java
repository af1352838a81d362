/*
 * Keeps one GL texture and the sprites cut from it, and shares atlases through the global list
 * GLRenderer.WholeTextureAtlas so an image loaded once under a name is reused. Every static
 * factory first searches that list by name, tolerating a missing or extra ".png" suffix. Only on a
 * miss does it load the texture through TextureHelper and register the new atlas. Image factories
 * then append sprite regions and call setupSprite, which rebuilds quad geometry and direct buffers
 * for every sprite of the atlas. Font atlases fill a separate map of glyph sprites, and they do so
 * once.
 */
package com.talritia.vikings.google;

import com.talritia.vikings.google.util.TextureHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

public class TextureAtlas {
	/**
	 * Sprites rebuilt together by setupSprite and freed by release; entries are null-checked
	 * before use.
	 */
	ArrayList<SpriteGL> WholeSprite = new ArrayList<SpriteGL>();
	/**
	 * Glyph sprites keyed by character code written as a decimal string, so code 65 is stored
	 * under "65".
	 */
	HashMap<String,SpriteGL> WholeFontSprite = new HashMap<String, SpriteGL>();
	/**
	 * Name the atlas was registered under; the factories match against it.
	 */
	String bitmap;
	/**
	 * GL texture handle copied into every sprite during setup.
	 */
	int textureHandles;
	int imageWidth,imageHeight;
	
	
	/**
	 * Expects at least three elements: arr[0] texture handle, arr[1] width and arr[2] height in
	 * pixels, in the layout TextureHelper.loadTexture returns.
	 */
	public TextureAtlas(int[] arr,String name) {
		bitmap = name;
		textureHandles = arr[0];
		imageWidth = arr[1];
		imageHeight = arr[2];
	}
	
	
	/**
	 * Return width scaled to the screen
	 */

	public int getWidth(){
		// The cast truncates: a 256-pixel-wide image with ssu 1.5 gives 384, and with ssu 0.7
		// gives 179.
		return (int)(imageWidth*GLRenderer.ssu);
	}
	
	/**
	 * Return height scaled to the screen
	 */
	public int getHeight(){
		return (int)(imageHeight*GLRenderer.ssu);
	}
	
	public static TextureAtlas createImage(String name) {
		TextureAtlas thisAtlas=null;
		for(TextureAtlas atlas : GLRenderer.WholeTextureAtlas){
			// A request for "ui.png" matches an atlas named "ui.png" or "ui", and a request for
			// "ui" matches "ui" or "ui.png"; replace strips every ".png" occurrence, not just a
			// trailing one.
			if(atlas.bitmap.equals(name) || atlas.bitmap.equals(name.replace(".png", "")) || atlas.bitmap.equals(name+".png")){
				thisAtlas = atlas;
				break;
			}
		}
		if(thisAtlas == null){
			int[] id = TextureHelper.loadTexture(name);
			thisAtlas = createAtlas(id, name);
			GLRenderer.WholeTextureAtlas.add(thisAtlas);
		}
		// Each call appends another full-image sprite named "0", even when the atlas was found
		// already registered.
		thisAtlas.WholeSprite.add(new SpriteGL("0",0,0,thisAtlas.imageWidth,thisAtlas.imageHeight,GLRenderer.ssu, thisAtlas));
			
		thisAtlas.setupSprite();

		return thisAtlas;
	}
	
	
	public static TextureAtlas createImageFont(String name,HashMap<Integer, FontGL.pngChar> list) {
		TextureAtlas thisAtlas=null;
		for(TextureAtlas atlas : GLRenderer.WholeTextureAtlas){
			if(atlas.bitmap.equals(name) || atlas.bitmap.equals(name.replace(".png", "")) || atlas.bitmap.equals(name+".png")){
				thisAtlas = atlas;
				break;
			}
		}
		if(thisAtlas == null){
			int[] id = TextureHelper.loadTexture(name);
			thisAtlas = createAtlas(id, name);
			GLRenderer.WholeTextureAtlas.add(thisAtlas);
		}
		// Glyphs are built only by the first call; later calls for the same atlas return the
		// existing glyphs and ignore the list passed in.
		if(thisAtlas.WholeFontSprite.isEmpty()){
			for(int k : list.keySet()){
				FontGL.pngChar p = list.get(k);
				thisAtlas.WholeFontSprite.put(k+"", new SpriteGL(k+"",p.x,p.y,p.w,p.h,GLRenderer.ssu, thisAtlas));
			}
			thisAtlas.setupSpriteFont();
		}
		
		return thisAtlas;
	}
	
	public static SpriteGL createImage(String namefile,String nameframe,Vec4 v) {
		// Vec4 components are truncated to int: x and y give the region origin, z the width and w
		// the height.
		return createImage(namefile, nameframe, (int)v.x, (int)v.y, (int)v.z, (int)v.w);
	}
	
	public static SpriteGL createImage(String namefile,String nameframe,int x,int y,int w, int h) {
		TextureAtlas thisAtlas=null;
		for(TextureAtlas atlas : GLRenderer.WholeTextureAtlas){
			if(atlas.bitmap.equals(namefile) || atlas.bitmap.equals(namefile.replace(".png", "")) || atlas.bitmap.equals(namefile+".png")){
				thisAtlas = atlas;
				break;
			}
		}
		if(thisAtlas == null){
			int[] id = TextureHelper.loadTexture(namefile);
			thisAtlas = createAtlas(id, namefile);
			GLRenderer.WholeTextureAtlas.add(thisAtlas);
		}
		// The region is in image pixels; the sprite applies the current ssu scale.
		SpriteGL s = new SpriteGL(nameframe,x,y,w,h,GLRenderer.ssu, thisAtlas);
		thisAtlas.WholeSprite.add(s);	
		// Rebuilds buffers for every sprite in the atlas, not only the new one, so each added
		// frame costs more as the atlas grows.
		thisAtlas.setupSprite();

		return s;
	}
	

	
	/**
	 * Finds or loads the atlas without adding any sprite to it.
	 */
	public static TextureAtlas createAtlas(String name) {
		TextureAtlas thisAtlas=null;
		for(TextureAtlas atlas : GLRenderer.WholeTextureAtlas){
			if(atlas.bitmap.equals(name) || atlas.bitmap.equals(name.replace(".png", "")) || atlas.bitmap.equals(name+".png")){
				thisAtlas = atlas;
				break;
			}
		}
		if(thisAtlas == null){
			int[] id = TextureHelper.loadTexture(name);
			thisAtlas = createAtlas(id, name);
			GLRenderer.WholeTextureAtlas.add(thisAtlas);
		}
			
		return thisAtlas;
	}
	
	/**
	 * Decodes the texture from arr starting at ofs for size bytes only on a cache miss; on a hit
	 * the bytes are ignored.
	 */
	public static TextureAtlas createAtlas(byte[] arr,int ofs,int size,String name) {
		TextureAtlas thisAtlas=null;
		for(TextureAtlas atlas : GLRenderer.WholeTextureAtlas){
			if(atlas.bitmap.equals(name) || atlas.bitmap.equals(name.replace(".png", "")) || atlas.bitmap.equals(name+".png")){
				thisAtlas = atlas;
				break;
			}
		}
		if(thisAtlas == null){
			int[] id = TextureHelper.loadTexture(arr,ofs,size);
			thisAtlas = createAtlas(id, name);
			GLRenderer.WholeTextureAtlas.add(thisAtlas);
		}
			
		return thisAtlas;
	}


	
	/**
	 * Builds an atlas without registering it, so callers wanting shared lookup must add it to
	 * GLRenderer.WholeTextureAtlas themselves.
	 */
	public static TextureAtlas createAtlas(int[] id,String name) {
		return new TextureAtlas(id,name);
	}
	
	
	/**
	 * Copies references to the same SpriteGL objects and reparents them here, while from still
	 * lists them, so releasing either atlas releases sprites the other still holds.
	 */
	public void getSprites(TextureAtlas from) { 
		WholeSprite.clear();
		WholeSprite.addAll(from.WholeSprite);
		for(SpriteGL s : WholeSprite){
			if(s!=null)
			s.Parent = this;
		}
	}
	
	public void setupSprite() {
		for(SpriteGL spr: WholeSprite){ 
			if(spr!=null){
				spr.Parent = this;
				spr.textureHandles = textureHandles;
				// Vertex data comes from the sprite's transform as it stands when setup runs.
				spr.vertices = spr.getTransformedVertices();

				// Two triangles, 0-1-2 and 0-2-3, together cover the four-corner quad.
				spr.indices[0] = 0;
				spr.indices[1] = 1;
				spr.indices[2] = 2;
				spr.indices[3] = 0;
				spr.indices[4] = 2;
				spr.indices[5] = 3;

				// UVs per corner: 0 at (uxpos,uypos), 1 at (uxpos,uhpos), 2 at (uwpos,uhpos) and 3
				// at (uwpos,uypos).
				spr.uvs[0] = spr.uxpos;
				spr.uvs[1] = spr.uypos;
				spr.uvs[2] = spr.uxpos;
				spr.uvs[3] = spr.uhpos;
				spr.uvs[4] = spr.uwpos;
				spr.uvs[5] = spr.uhpos;
				spr.uvs[6] = spr.uwpos;
				spr.uvs[7] = spr.uypos;
				
				
				// Direct buffer at 4 bytes per float in native byte order for GL; after put the
				// position is reset to 0 so reads start at the first element.
				ByteBuffer bb = ByteBuffer.allocateDirect(spr.vertices.length * 4);
				bb.order(ByteOrder.nativeOrder());
				spr.vertexBuffer = bb.asFloatBuffer();
				spr.vertexBuffer.put(spr.vertices);
				((Buffer) spr.vertexBuffer).position(0);

				ByteBuffer bfb = ByteBuffer.allocateDirect(spr.uvs.length * 4);
				bfb.order(ByteOrder.nativeOrder());
				spr.uvBuffer = bfb.asFloatBuffer();
				spr.uvBuffer.put(spr.uvs);
				((Buffer) spr.uvBuffer).position(0);

				// Index buffer uses 2 bytes per short.
				ByteBuffer dlb = ByteBuffer.allocateDirect(spr.indices.length * 2);
				dlb.order(ByteOrder.nativeOrder());
				spr.drawListBuffer = dlb.asShortBuffer();
				spr.drawListBuffer.put(spr.indices);
				((Buffer) spr.drawListBuffer).position(0);

			}
		} 
	
	}
	
	public void setupSpriteFont() {
		// No null check here, unlike setupSprite; createImageFont puts only non-null sprites in
		// the map.
		for(SpriteGL spr:WholeFontSprite.values()){
			spr.Parent = this;
			spr.textureHandles = textureHandles;
			spr.vertices = spr.getTransformedVertices();

			spr.indices[0] = 0;
			spr.indices[1] = 1;
			spr.indices[2] = 2;
			spr.indices[3] = 0;
			spr.indices[4] = 2;
			spr.indices[5] = 3;
			

			spr.uvs[0] = spr.uxpos;
			spr.uvs[1] = spr.uypos;
			spr.uvs[2] = spr.uxpos;
			spr.uvs[3] = spr.uhpos;
			spr.uvs[4] = spr.uwpos;
			spr.uvs[5] = spr.uhpos;
			spr.uvs[6] = spr.uwpos;
			spr.uvs[7] = spr.uypos;
			
			
			ByteBuffer bb = ByteBuffer.allocateDirect(spr.vertices.length * 4);
			bb.order(ByteOrder.nativeOrder());
			spr.vertexBuffer = bb.asFloatBuffer();
			spr.vertexBuffer.put(spr.vertices);
			((Buffer) spr.vertexBuffer).position(0);

			ByteBuffer bfb = ByteBuffer.allocateDirect(spr.uvs.length * 4);
			bfb.order(ByteOrder.nativeOrder());
			spr.uvBuffer = bfb.asFloatBuffer();
			spr.uvBuffer.put(spr.uvs);
			((Buffer) spr.uvBuffer).position(0);

			ByteBuffer dlb = ByteBuffer.allocateDirect(spr.indices.length * 2);
			dlb.order(ByteOrder.nativeOrder());
			spr.drawListBuffer = dlb.asShortBuffer();
			spr.drawListBuffer.put(spr.indices);
			((Buffer) spr.drawListBuffer).position(0);

		
		} 
	
	}
	

	public void release() {
		// Only WholeSprite is released; font glyphs and the texture handle are left as they are.
		for(SpriteGL spr: WholeSprite){ if(spr!=null) spr.release(); }
		WholeSprite.clear();
	}
	
		
}
