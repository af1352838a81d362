/*
 * Render object that carries only a scissor rectangle; Batcher.end applies it with glScissor, and
 * its draw does nothing.
 */
package com.talritia.vikings.google;

public class ClipObject extends RenderObject{
	Vec4 clip;
	ClipObject(Vec4 dim){
		clip=dim;
	}
	public boolean isSprite(){
		return false;
	}
    public void draw(float[] arr){
	}
    public boolean isLine(){
        return false;
    }
    public boolean isClip(){
        return true;
    }
    
}
