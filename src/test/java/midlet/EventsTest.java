/*
 * Scene events of chapter 1's first scene are driven from outside the game. Each test starts from
 * StageTest.inScene, with the story skipped and play running. It then moves the player by writing
 * posX, presses or holds key codes, and polls engine fields with await until the event's effect
 * shows. The helpers read the dialog box's char buffer, teleport the player along x and read the
 * loreOpen flag.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventsTest {

    private static String text(Emulator e) throws Exception {
        // Follows engine.screen.dialogBox.chars and turns the whole char array into a String, so
        // tests compare or prefix-match the full buffer.
        return String.valueOf((char[]) e.get(e.get(e.get(e.engine, "screen"), "dialogBox"), "chars"));
    }

    private static void moveTo(Emulator e, int x) throws Exception {
        // Writing posX moves the player at once, so position-triggered events fire without a walk.
        e.set(e.get(e.engine, "player"), "posX", x);
    }

    private static boolean lore(Emulator e) throws Exception {
        return (Boolean) e.get(e.engine, "loreOpen");
    }

    @Test
    public void holdingEightByTheChiefOpensHisDialogWithTheHerosName() throws Exception {
        final Emulator e = StageTest.inScene();
        // heroName is static, so it is set with a null target and replaces the "Kay" given by
        // inScene.
        e.cls("midlet.GameEngine").getField("heroName").set(null, "阿明");
        moveTo(e, 88);
        // Key code 56 is the character '8'; it is held for 300 ms beside the chief, at x 88.
        e.hold(56, 300);
        e.await("the dialog", 3000, () -> ((Number) e.get(e.engine, "dialogPage")).intValue() == 1);
        assertTrue(text(e), text(e).startsWith("阿明，欢迎"));
        assertTrue((Boolean) e.get(e.engine, "modalOpen"));
        // Key code 53 is '5'; the check right after the press expects dialogPage back at 0.
        e.press(53);
        assertEquals("5 closes the one-page dialog", 0, ((Number) e.get(e.engine, "dialogPage")).intValue());
    }

    @Test
    public void theTabletShowsItsLorePageOnlyOnceEvenAfterTheSceneIsLeft() throws Exception {
        final Emulator e = StageTest.inScene();
        moveTo(e, 136);
        e.await("the lore page", 3000, () -> lore(e));
        // The text is only read once overlayMode is back to 0.
        e.await("its text", 5000, () -> ((Number) e.get(e.engine, "overlayMode")).intValue() == 0);
        assertEquals("远古之时，世界之树支撑着天空。", text(e));
        e.await("the text on the page beside the picture", 2000, () -> e.shows(false, 0x9B744A, 8, 52, 100, 10));
        e.press(53);
        assertFalse(lore(e));
        // Leaving and re-entering reloads the scene, so the once-only state must outlive the
        // reload.
        StageTest.throughDoor(e, 620, "010102.orz", 72);
        StageTest.throughDoor(e, 20, "010101.orz", 552);
        moveTo(e, 136);
        // A fixed sleep gives the tablet's event time to fire again; an await cannot prove that
        // something never happens.
        Thread.sleep(1000);
        assertFalse(lore(e));
    }

    @Test
    public void killingTheWolfCompletesTheGoalAndItsMessageShows() throws Exception {
        final Emulator e = StageTest.inScene();
        // The static paused flag holds the units still, so the wolf stays in reach.
        e.cls("midlet.GameEngine").getField("paused").set(null, true);
        e.set(e.get(e.engine, "player"), "facing", (byte) 3);
        moveTo(e, 520);
        final Object goals = e.get(e.get(e.engine, "screen"), "goals");
        // goals is reached by reflection; getState(1) reaching 2 marks goal 1 as set before the
        // slashes start.
        e.await("the goal set", 2000, () -> goals.getClass().getMethod("getState", int.class).invoke(goals, 1).equals(2));
        for (int i = 0; i < 3; i++) {
            // Waiting for player state 0 lets each '5' press start a new slash instead of landing
            // mid-swing.
            e.await("the end of the slash", 2000, () -> ((Number) e.get(e.get(e.engine, "player"), "state")).intValue() == 0);
            e.press(53);
        }
        e.await("the goal", 5000, () -> goals.getClass().getMethod("getState", int.class).invoke(goals, 1).equals(3));
        assertEquals("a completed goal is a clear", 1, ((Number) e.get(e.engine, "clearCount")).intValue());
        e.await("its message", 3000, () -> text(e).startsWith("你打倒了狼"));
    }

    @Test
    public void theSignpostEventOpensTheMenuAndTheRightSoftKeyClosesIt() throws Exception {
        final Emulator e = StageTest.inScene();
        moveTo(e, 296);
        // Screen id 35 is the menu, the same id MenuTest waits for.
        e.await("the menu", 3000, () -> e.screenId() == 35);
        Thread.sleep(800);
        // Key code -7 is the right soft key.
        e.press(-7);
        assertEquals(0, e.screenId());
    }

    @Test
    public void theSwitchTurnsOnWhenTouchedAndStaysOn() throws Exception {
        final Emulator e = StageTest.inScene();
        moveTo(e, 200);
        e.hold(56, 300);
        // The first entry of the engine's switches list, fetched through its get(int) by
        // reflection.
        final Object item = e.get(e.engine, "switches").getClass().getMethod("get", int.class).invoke(e.get(e.engine, "switches"), 0);
        e.await("the switch on", 4000, () -> ((Number) e.get(item, "direction")).intValue() == 1);
        e.hold(56, 300);
        // After the second hold, a sleep gives the switch time to turn back; a direction still at
        // 1 shows it stays on.
        Thread.sleep(1500);
        assertEquals(1, ((Number) e.get(item, "direction")).intValue());
    }
}
