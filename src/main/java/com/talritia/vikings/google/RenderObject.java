/*
 * Abstract drawable that renders with an MVP matrix and reports clip, line or sprite.
 */
package com.talritia.vikings.google;

public abstract class RenderObject {

    public abstract void draw(float[] mvpMatrix);
    public abstract boolean isClip();

    public abstract boolean isLine();

    public abstract boolean isSprite();
}
