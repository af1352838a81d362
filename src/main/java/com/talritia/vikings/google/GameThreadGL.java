package com.talritia.vikings.google;

/**
 * The game-logic thread: runs the canvas loop, which asks for a frame after each logic step.
 */
public class GameThreadGL extends Thread {

	public void run() {
		MainMIDlet.canvas.run();
	}

	/**
	 * Starts the loop once; the canvas must exist by then.
	 */
	public void startNow() {
		// A thread can be started only once, so later calls do nothing.
		if (getState() == State.NEW) {
			start();
		}
	}

	public static void requestRepaint(MainCanvas c) {
		c.midlet.view.requestRender();
	}
}
