package com.talritia.vikings.google;

public class CustomPointer {

	boolean realpressed = false;//pressed state as received from the touch events
	/**
	 * Presumably tracks whether realpressed has already been turned into a reported press.
	 */
	boolean alreadychecked = false;
	
	
	 boolean pressed = false;//pressed state reported to callers
	 boolean moved = false;//move event state 
	 boolean released = false;//released event state 
	
	 int x = 0;// X coord on screen.
	 int y = 0;// Y coord on screen. 
	
	 /**
	  * Time value tied to this pointer's events; its units are set by the caller.
	  */
	 long timer;
}
