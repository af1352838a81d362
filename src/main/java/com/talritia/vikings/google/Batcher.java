/*
 * Queues render objects for one frame together with a position or extent, a flip flag and a color
 * held in parallel lists, then replays them in order in end. Calls go begin, then draw for each
 * object, then end with the combined projection-view matrix. end takes entries from the front of
 * the three side lists as it walks the sprites list, so each draw must add exactly one entry to
 * every list. begin clears only the sprites list.
 */
package com.talritia.vikings.google;

import android.opengl.GLES20;

import java.util.ArrayList;

public class Batcher {
	
	/**
	 * Parallel queues: entry i of transformation, color and flipped belongs to sprite i until end
	 * removes it.
	 */
	ArrayList<RenderObject> sprites = new ArrayList<RenderObject>();
	ArrayList<Vec4> transformation = new ArrayList<Vec4>();
	ArrayList<Vec4> color = new ArrayList<Vec4>();
	ArrayList<Boolean> flipped = new ArrayList<Boolean>();
	
	
	public void begin(){
		sprites.clear();
	}
	public void draw(RenderObject sprite,Vec4 dim, boolean f, Vec4 c)
	{
		transformation.add(dim);
		flipped.add(f);
		color.add(c);
		sprites.add(sprite);
		
	}
	
	/**
	 * Sprites are drawn with the sp_Image program and their bound texture, with the matrix set as
	 * uMVPMatrix. Clip objects only set the scissor box from their own rectangle. Lines and rects
	 * take their endpoints or bounds and their color from the queued values and then draw
	 * themselves.
	 */
	public void end(float[] mtrxProjectionAndView){
	    for (int i = 0; i < sprites.size(); i++)
		{
	    	RenderObject r = sprites.get(i);
	    	if(r.isSprite())
                {
                    GLES20.glUseProgram(riGraphicTools.sp_Image);
                    SpriteGL sp = (SpriteGL) r;
                    // Index 0 is always the current entry because each pass removes the front of
                    // the side lists.
                    Vec4 v = transformation.get(0);
                    sp.setPosition(v.x, v.y);
                    Boolean b = flipped.get(0);
                    // Negating scaleX around UpdateSprite mirrors only this draw; restoring it
                    // afterwards keeps the sprite's stored scale for later frames.
                    if (b) {
                        sp.setScaleX(-sp.getScaleX());
                    }

                    sp.UpdateSprite();


                    if (b) {
                        sp.setScaleX(-sp.getScaleX());

                    }

                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sp.textureHandles);
                    int mPositionHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Image, "vPosition");
                    GLES20.glEnableVertexAttribArray(mPositionHandle);
                    GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, sp.vertexBuffer);

                    int mTexCoordLoc = GLES20.glGetAttribLocation(riGraphicTools.sp_Image, "a_texCoord");
                    GLES20.glEnableVertexAttribArray(mTexCoordLoc);
                    GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, sp.uvBuffer);

                    int mtrxhandle = GLES20.glGetUniformLocation(riGraphicTools.sp_Image, "uMVPMatrix");
                //ViewProj
                    GLES20.glUniformMatrix4fv(mtrxhandle, 1, false, mtrxProjectionAndView, 0);

                    GLES20.glUniform1i(GLES20.glGetUniformLocation(riGraphicTools.sp_Image, "s_texture"), 0);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, sp.indices.length,
                                    GLES20.GL_UNSIGNED_SHORT, sp.drawListBuffer);

                    GLES20.glDisableVertexAttribArray(mPositionHandle);
                    GLES20.glDisableVertexAttribArray(mTexCoordLoc);
                    GLES20.glUseProgram(0);
	    	}else if(r.isClip()){
                    ClipObject c = (ClipObject)r;
                    GLES20.glScissor((int)c.clip.x, (int)c.clip.y, (int)c.clip.z, (int)c.clip.w);
                }else{
	    		if(r.isLine()){
                            Line l = (Line) r;
                                Vec4 v = transformation.get(0);
                                Vec4 c = color.get(0);
                            // For a line, the vector's x,y and z,w are the two endpoints at depth
                            // 0.
                            l.SetVerts(v.x, v.y, 0.0f, v.z, v.w, 0.0f);
                            l.SetColor(c.x, c.y, c.z, c.w);
	    		}
	    		else{
                            Vec4 v = transformation.get(0);
                            Vec4 c = color.get(0);
                            Rect f = (Rect) r;
                             f.SetVerts(v.x, v.y, v.z, v.w);
	    		      f.SetColor(c.x, c.y,c.z, c.w);
	    		}
	    		
                    r.draw(mtrxProjectionAndView);
	    	}
            color.remove(0);
            flipped.remove(0);
            transformation.remove(0);
		}

	 	// Leaves standard alpha blending enabled for whatever is drawn after the batch.
	 	GLES20.glEnable( GLES20.GL_BLEND );
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);

	}
}
