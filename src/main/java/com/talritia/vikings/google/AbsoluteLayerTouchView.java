package com.talritia.vikings.google;

/**
 * Root layer of a menu screen: placed at the top-left corner and as large as the screen, with
 * the screen's buttons and dialogs as its children.
 */
public class AbsoluteLayerTouchView extends TouchView {

	/**
	 * Takes the screen size as it is when the layer is built.
	 */
	public AbsoluteLayerTouchView() {
		setWidth(MainCanvas.screen_width);
		setHeight(MainCanvas.screen_height);
	}
}
