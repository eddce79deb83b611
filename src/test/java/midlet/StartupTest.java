/*
 * Checks startup and lifecycle. Emulator.afterSplash takes the key that answers the splash's sound
 * question, -6 for on and -7 for off, and the tests read static GameEngine fields. With sound on,
 * musicId is 6, the sound player has a player object and Timing.delay is 80. hideNotify switches
 * to pause screen 42 and remembers previousScreen. A quit prompt opened with showPrompt(1, ...)
 * and answered with -6 sets exiting, and the loop ends with the MIDlet destroyed.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void splashWithSoundOnStartsTheTrackAndEnds() throws Exception {
        Emulator e = Emulator.afterSplash(-6);
        assertTrue((Boolean) e.stat("midlet.GameEngine", "musicOn"));
        assertEquals(6, e.stat("midlet.GameEngine", "musicId"));
        Object player = e.stat("midlet.GameEngine", "soundPlayer");
        assertNotNull("/sound1.mid gives a player", e.get(player, "player"));
        assertEquals(80, e.stat("midlet.Timing", "delay"));
    }

    @Test
    public void splashWithSoundOffPlaysNothing() throws Exception {
        Emulator e = Emulator.afterSplash(-7);
        assertFalse((Boolean) e.stat("midlet.GameEngine", "musicOn"));
        assertEquals(null, e.get(e.stat("midlet.GameEngine", "soundPlayer"), "player"));
    }

    @Test
    public void hideNotifyPausesAndAKeyResumes() throws Exception {
        final Emulator e = Emulator.afterSplash(-7);
        int before = e.screenId();
        // The prompt is opened before the pause, so the test can check that the key which resumes
        // does not also answer it.
        e.engine.getClass().getMethod("showPrompt", int.class, String.class).invoke(e.engine, 1, "quit?");
        e.canvas.getClass().getMethod("hideNotify").invoke(e.canvas);
        assertEquals(42, e.screenId());
        assertEquals(before, ((Number) e.get(e.engine, "previousScreen")).intValue());
        // -6 resumes the game from the pause screen; the prompt stays open with promptKind 1 and
        // exiting still false.
        e.press(-6);
        e.await("the game to resume", 3000, () -> e.screenId() == before);
        assertFalse("the prompt's yes is not taken by the pause", (Boolean) e.stat("midlet.GameEngine", "exiting"));
        assertEquals("the prompt waits", 1, ((Number) e.get(e.engine, "promptKind")).intValue());
    }

    @Test
    public void quitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        final Emulator e = Emulator.afterSplash(-7);
        e.engine.getClass().getMethod("showPrompt", int.class, String.class).invoke(e.engine, 1, "quit?");
        e.press(-6);
        assertTrue((Boolean) e.stat("midlet.GameEngine", "exiting"));
        // The MIDlet counts as destroyed once GameCanvas.running is false and MIDletBridge has no
        // context for it.
        e.await("the MIDlet to be destroyed", 5000, () -> e.stat("midlet.GameCanvas", "running").equals(Boolean.FALSE)
                && org.microemu.MIDletBridge.getMIDletContext(e.midlet) == null);
    }
}
