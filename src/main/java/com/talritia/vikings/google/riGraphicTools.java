package com.talritia.vikings.google;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shader handles shared by the renderer and the batch, and the helpers that build and use them.
 */
public class riGraphicTools {

	public static int sp_SolidColor;
	public static int sp_Image;

	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Draws x, y, z vertices in one colour with the solid-colour program; used by Line and Rect.
	 */
	static void drawSolid(float[] mvp, float[] coords, float[] color, int mode) {
		// glVertexAttribPointer needs a direct buffer in native order; each float takes 4 bytes.
		FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(coords).position(0);
		GLES20.glUseProgram(sp_SolidColor);
		int position = GLES20.glGetAttribLocation(sp_SolidColor, "vPosition");
		GLES20.glEnableVertexAttribArray(position);
		// Three floats per vertex, matching the x, y, z that Line and Rect store.
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, buffer);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(sp_SolidColor, "uMVPMatrix"), 1, false, mvp, 0);
		GLES20.glUniform4fv(GLES20.glGetUniformLocation(sp_SolidColor, "vColor"), 1, color, 0);
		// Rect's 12 floats draw 4 vertices; Line's 6 draw 2.
		GLES20.glDrawArrays(mode, 0, coords.length / 3);
		GLES20.glDisableVertexAttribArray(position);
		// Unbinds the program so the next draw must set its own.
		GLES20.glUseProgram(0);
	}
}
