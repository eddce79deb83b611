package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class AFantasyMidlet extends MIDlet {

	/** The primary game controller. */
	private GameCanvas controller;

	/**
        * Constructs the midlet instance.
        */
	public AFantasyMidlet() {
		// Assigned before the controller is built, so the static instance is already set while
		// GameCanvas is constructed.
		AFantasyMidlet.instance = this;
		this.controller = new GameCanvas(this);
	}

	/**
        * Destroys the game.
        */
	public void destroyApp(boolean force) {
		GameCanvas.clearDisplay();
		this.notifyDestroyed();
	}

	public void pauseApp() {
	}
	
	private boolean started;

	/**
        * Starts the game on the first call only.
        */
	public void startApp() {
		// startApp can run again after a pause; the flag stops the screen being shown twice.
		if (!started) {
			this.controller.showScreen();
			started = true;
		}
	}

	/**
       * Shows the given screen on the display.
       * 
       * @param name
       *              The Displayable to show in the display
       */
	public void showDisplayable(Displayable name) {
		Display.getDisplay(this).setCurrent(name);
	}
	
	static AFantasyMidlet instance;
}
