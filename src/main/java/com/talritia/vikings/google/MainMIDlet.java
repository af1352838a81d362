package com.talritia.vikings.google;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.dalvoria.azagmglib.AzaGmg;

import java.io.IOException;
import java.io.InputStream;

/**
 * The activity: shows the GL surface that draws the canvas, runs the game thread and feeds touches
 * to the canvas, the left half of the screen to pointerLeft and the right half to pointerRight.
 */
public class MainMIDlet extends Activity {
	/**
	 * Set first in onCreate; RecordStore and TextureHelper reach the assets and files through it.
	 */
	public static MainMIDlet midlet;
	public static MainCanvas canvas;
	public static GameThreadGL gameThread;
	public AzaGmg azaGmg;
	GLSurfaceView view;
	GLRenderer renderer;
	private final CustomPointer[] touched = new CustomPointer[16];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		midlet = this;
		gameThread = new GameThreadGL();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The game runs in landscape, so the longer side is taken as the width whatever the
		// current orientation.
		MainCanvas.trueScreenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		MainCanvas.trueScreenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
		GLRenderer.setOnRunningLoading(new GLRenderer.OnRunningLoading() {
			@Override
			public void onLoading() {
				// Needs canvas to be set by the time the renderer reports loading.
				canvas.drawAza(null);
			}
		});
		renderer = new GLRenderer(this, 1920, 1080);
		view = new GLSurfaceView(this);
		view.setEGLContextClientVersion(2);
		view.setRenderer(renderer);
		// Frames are drawn only when asked for, through GameThreadGL.requestRepaint.
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touch(event);
				// Every event is consumed so that the view keeps getting the moves and lifts of
				// each gesture.
				return true;
			}
		});
		setContentView(view);
	}

	/**
	 * Sets the pointer flags that MainCanvas.run() reads; a pointer keeps the half of the screen
	 * where it went down until it is lifted.
	 */
	private void touch(MotionEvent event) {
		int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++) {
			// Ids are folded into 0..15 to index touched, so ids 16 apart share a slot.
			int id = event.getPointerId(i) & 15;
			// For POINTER_DOWN and POINTER_UP only the pointer at the action index goes down or
			// up; the others just get their position updated.
			boolean down = action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_POINTER_DOWN && i == event.getActionIndex());
			boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex());
			if (down) {
				// The side is chosen by x against half of trueScreenWidth, in the view's pixels.
				touched[id] = event.getX(i) < MainCanvas.trueScreenWidth / 2 ? canvas.pointerLeft : canvas.pointerRight;
			}
			CustomPointer p = touched[id];
			// A pointer with no slot, such as one whose down was never seen, is ignored.
			if (p == null) {
				continue;
			}
			// The position is written before the flags, so a reader that sees pressed also sees
			// where.
			p.x = (int) event.getX(i);
			p.y = (int) event.getY(i);
			if (down) {
				p.timer = System.currentTimeMillis();
				p.alreadychecked = false;
				p.realpressed = true;
				p.pressed = true;
			} else if (up) {
				p.released = true;
				// Freeing the slot stops later moves from reaching this pointer until a new down.
				touched[id] = null;
			} else if (action == MotionEvent.ACTION_MOVE) {
				p.moved = true;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
		renderer.onPause();
		// onPause can come before any canvas exists.
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
		renderer.onResume();
		if (canvas != null) {
			canvas.showNotify();
		}
	}

	/**
	 * Shows the interstitial ad; called from the game thread, so it is posted to the UI thread.
	 */
	public static void displayInterstitial() {
		midlet.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InterstitialAd.show(midlet);
			}
		});
	}

	/**
	 * J2ME resource names start with '/'; they are files in the app's assets.
	 */
	public InputStream getResourceAsStream(String name) throws IOException {
		// "/img/a.png" opens the asset "img/a.png".
		return getAssets().open(name.startsWith("/") ? name.substring(1) : name);
	}

	/**
	 * Answers from the meta-data of the application in the manifest, or null.
	 */
	public String getAppProperty(String key) {
		try {
			Bundle data = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest has no meta-data at all.
			Object value = data == null ? null : data.get(key);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
