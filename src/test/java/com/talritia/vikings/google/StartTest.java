/*
 * Runs the app frame by frame under Robolectric on a landscape screen, checking that startup shows
 * a logo and then a main menu whose four buttons are visible and drawn.
 */
package com.talritia.vikings.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class StartTest {
	Play app = new Play();

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void logoThenMainMenuWithItsButtons() {
		app.start();
		app.frame();
		assertEquals(MainCanvas.SUBSTATE_GFLOGO, MainCanvas.current_state);
		assertTrue(GLRenderer.batch.sprites.size() > 0);
		// The extra 500 past the default delay leaves margin for the logo state to end.
		app.frames(MainCanvas.DELAY_DEFAULT + 500);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.current_state);
		MenuTouch menu = MainMIDlet.canvas.menu;
		for (TouchButton b : new TouchButton[] { menu.play, menu.help, menu.exit, menu.sound }) {
			assertTrue(b.isVisible());
			// A button passes if either of its two images is in the sprite batch.
			assertTrue(GLRenderer.batch.sprites.contains(b.img) || GLRenderer.batch.sprites.contains(b.over));
		}
	}
}
