/*
 * Full-screen canvas that runs the game loop on its own thread: it creates the engine and key
 * state, then alternates one painted frame with one input update and engine tick, sleeping out the
 * rest of Timing.delay. Paint and tick hand off through paintPending, so a tick follows only a
 * completed paint. Touches are kept as the last pressed point, which the tap tests read and
 * consume.
 */
package midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import unnamed.KeyState;

public final class GameCanvas extends Canvas implements Runnable {
	private AFantasyMidlet app;
	public static KeyState input;
	/**
	 * paint does nothing while this is false.
	 */
	private static boolean ready;
	private boolean paintPending;
	public static boolean running;
	private long frameStart;
	private long frameTime;
	public static long frameCount;
	public static Graphics graphics;
	private GameEngine gameState;
	public static int pointerX = 0;
	public static int pointerY = 0;

	public GameCanvas(AFantasyMidlet app) {
		this.paintPending = true;
		setFullScreenMode(true);
		this.app = app;
		GameCanvas.running = true;
		ready = true;
		this.gameState = new GameEngine(this, app);
		GameCanvas.input = new KeyState(this);
		new Thread(this).start();
	}

	public final void showScreen() {
		this.app.showDisplayable(this);
	}

	public final Display getDisplay() {
		return Display.getDisplay(this.app);
	}

	public final void paint(Graphics graphics) {
		if (ready) {
			GameCanvas.graphics = graphics;
			graphics.setFont(HelpScreen.font);
			this.gameState.render();
			this.paintPending = false;
		}
	}

	public final void run() {
		Thread.yield();
		while (GameCanvas.running) {
			this.frameStart = System.currentTimeMillis();
			GameCanvas.frameCount += 1;
			// Paint is forced synchronously; paint clears paintPending only when ready is set.
			if (this.paintPending) {
				this.repaint();
				this.serviceRepaints();
			}
			// No tick when the paint did not happen, so each tick pairs with one drawn frame.
			if (!this.paintPending) {
				GameCanvas.input.update();
				this.gameState.tick();
				this.paintPending = true;
			}
			// With a 50 ms delay and a 20 ms frame the thread sleeps 30 ms; a slower frame starts
			// the next at once.
			this.frameTime = System.currentTimeMillis() - this.frameStart;
			if (this.frameTime >= Timing.delay) continue;
			try {
				Thread.sleep(Timing.delay - this.frameTime);
				continue;
			} catch (Exception exception) {
				continue;
			}
		}
		AFantasyMidlet.instance.destroyApp(true);
	}

	public static void clearDisplay() {
		Display.getDisplay(AFantasyMidlet.instance).setCurrent(null);
	}

	public final void keyPressed(int key) {
		input.pressKey(key);
	}

	public final void keyReleased(int key) {
		input.releaseKey(key);
	}

	/**
	 * A hit resets the point to 0,0, which lies outside every tap area, so one press satisfies one
	 * test once.
	 */
	public static boolean isBottomLeftTap() {
		if (pointerX >= 0 && pointerX <= 60 && pointerY >= 280 && pointerY <= 320) {
			pointerY = 0;
			pointerX = 0;
			return true;
		}
		return false;
	}

	public static boolean isBottomRightTap() {
		if (pointerX >= 180 && pointerX <= 240 && pointerY >= 280 && pointerY <= 320) {
			pointerY = 0;
			pointerX = 0;
			return true;
		}
		return false;
	}

	public static boolean isCornerTap() {
		if (pointerX >= 190 && pointerX <= 240 && pointerY >= 290 && pointerY <= 320) {
			pointerY = 0;
			pointerX = 0;
			return true;
		}
		return false;
	}

	public static boolean isUpperLeftTap() {
		if (pointerX >= 0 && pointerX <= 60 && pointerY >= 260 && pointerY <= 320) {
			pointerY = 0;
			pointerX = 0;
			return true;
		}
		return false;
	}

	public static boolean isUpperRightTap() {
		if (pointerX >= 180 && pointerX <= 240 && pointerY >= 260 && pointerY <= 320) {
			pointerY = 0;
			pointerX = 0;
			return true;
		}
		return false;
	}

	public final void pointerPressed(int x, int y) {
		GameCanvas.pointerX = x;
		GameCanvas.pointerY = y;
	}

	public final void pointerReleased(int x, int y) {
		// Release clears the point, so only a held press can match.
		GameCanvas.pointerY = 0;
		GameCanvas.pointerX = 0;
	}

	public final void hideNotify() {
		if (GameEngine.exiting) {
			return;
		}
		if (!GameCanvas.running) {
			return;
		}
		// Not while a scene loads, nor while the name form covers the canvas in a story.
		if (this.gameState.screenId == 29 || GameEngine.nameInputOpen) {
			return;
		}
		if (this.gameState.screenId == 42) {
			return;
		}
		// Otherwise switches to screen 42, keeping the replaced screen in previousScreen, and
		// pauses sound.
		this.gameState.previousScreen = this.gameState.screenId;
		this.gameState.screenId = 42;
		if (GameEngine.soundPlayer != null) {
			GameEngine.soundPlayer.pause();
		}
	}

	protected final void showNotify() {
	}
}
