package unnamed;

import midlet.AFantasyMidlet;

/**
 * The constructor ignores the midlet, and execute does nothing.
 */
public final class IdleTask {

    public IdleTask(AFantasyMidlet midlet) {
    }

    public final void execute() {
    }

    static {
        new StringBuffer();
    }
}
