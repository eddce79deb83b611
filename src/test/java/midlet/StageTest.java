package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

    /** Starts the game and enters chapter 1's first scene from the world map, its story not yet begun. */
    static Emulator enterScene(String heroName) throws Exception {
        final Emulator e = Emulator.afterSplash(-7);
        e.cls("midlet.GameEngine").getField("heroName").set(null, heroName);
        e.await("the world map", 3000, () -> e.screenId() == 1);
        e.press(53);
        e.await("scene 010101", 3000, () -> "010101".equals(e.stat("midlet.MapScreen", "mapName")));
        return e;
    }

    /** Chapter 1's first scene with a named hero, its story skipped. */
    static Emulator inScene() throws Exception {
        final Emulator e = enterScene("Kay");
        e.await("the story", 3000, () -> e.screenId() == 33);
        skipStory(e);
        return e;
    }

    /**
     * Presses the right soft key until the running story's skip is seen. Keys reach KeyState from
     * another thread than the one that reads them, so a press now and then goes unseen; it is then
     * repeated.
     */
    static void pressSkip(Emulator e) throws Exception {
        for (int i = 0; i < 3 && e.screenId() == 33 && !(Boolean) e.get(e.engine, "fastForward"); i++) {
            e.press(-7);
            long end = System.currentTimeMillis() + 1500;
            while (e.screenId() == 33 && !(Boolean) e.get(e.engine, "fastForward") && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    /** Skips the running story of a named hero, back to play. */
    static void skipStory(Emulator e) throws Exception {
        pressSkip(e);
        e.await("play after the story", 3000, () -> e.screenId() == 0);
    }

    /**
     * Moves the player to x, into the door there, and waits for the scene it leads to with the
     * player placed at placedX by the scene's load event.
     */
    static void throughDoor(final Emulator e, int x, final String scene, final int placedX) throws Exception {
        e.set(e.get(e.engine, "player"), "posX", x);
        e.await("scene " + scene, 3000, () -> scene.equals(e.get(e.engine, "sceneName")) && e.screenId() == 0 && at(e, "posX") == placedX);
    }

    private static int at(Emulator e, String field) throws Exception {
        return ((Number) e.get(e.get(e.engine, "player"), field)).intValue();
    }

    @Test
    public void theSceneEventPlacesThePlayerWhoWalksJumpsAndLands() throws Exception {
        final Emulator e = inScene();
        assertEquals("tile 3 of the start event", 56, at(e, "posX"));
        e.await("the player on the floor", 2000, () -> at(e, "posY") == 271);
        // His feet stand before the dark band the map leaves above its floor, beside the band.
        int x = 56 - ((Number) e.stat("midlet.MapScreen", "cameraX")).intValue();
        int y = 271 - ((Number) e.stat("midlet.MapScreen", "cameraY")).intValue() - 2;
        e.await("the player drawn at his feet", 2000, () -> e.shows(false, 0, x, y, 1, 1));
        assertTrue("the band beside him", e.shows(true, 0, x + 14, y, 1, 1));
        e.press(54);
        assertTrue("walked to " + at(e, "posX") + " in state " + e.screenId(), at(e, "posX") > 56);
        e.press(50);
        assertTrue("in the air at " + at(e, "posY"), at(e, "posY") < 271);
        e.await("the landing", 3000, () -> at(e, "posY") == 271);
        e.press(97);
        assertEquals("a key the game does not map does nothing", 0, e.screenId());
        assertEquals(271, at(e, "posY"));
        int[] box = (int[]) e.stat("midlet.GameEngine", "hitBox");
        assertEquals("the box ends on the feet row", at(e, "posY") - box[3] + 1, box[1]);
    }

    @Test
    public void theDoorsLeadToTheNextSceneAndBack() throws Exception {
        final Emulator e = inScene();
        throughDoor(e, 620, "010102.orz", 72);
        assertEquals("010102", e.stat("midlet.MapScreen", "mapName"));
        // placed beside the door it came through
        throughDoor(e, 20, "010101.orz", 552);
    }

    @Test
    public void wallsStopTheWalkAndOnlyEightDropsThroughAPlatform() throws Exception {
        final Emulator e = inScene();
        Object player = e.get(e.engine, "player");
        e.set(player, "posX", 440);
        for (int i = 0; i < 12 && at(e, "posX") < 469; i++) {
            e.press(54);
        }
        e.press(54);
        assertEquals("against the wall at column 30", 469, at(e, "posX"));
        e.set(player, "posX", 190);
        e.set(player, "posY", 150);
        e.await("a landing on the platform", 3000, () -> at(e, "posY") == 207);
        e.press(56);
        e.await("a drop through it to the floor", 3000, () -> at(e, "posY") == 271);
    }
}
