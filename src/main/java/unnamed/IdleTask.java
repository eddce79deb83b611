package unnamed;

import midlet.AFantasyMidlet;

/**
 * The constructor ignores the midlet, and run does nothing.
 */
public final class IdleTask implements Runnable {

    public IdleTask(AFantasyMidlet midlet) {
    }

    public final void run() {
    }

    static {
        new StringBuffer();
    }
}
