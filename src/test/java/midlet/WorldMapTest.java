/*
 * Tests the world map, screen 1, by reading ChapterSelect's static chapterIndex. The engine's
 * unlockBits decide which chapters the '4', '6' and '8' keys can reach. The map ignores keys while
 * its moving flag is set, so slide waits for the flag to clear after each press. mapAt leaves a
 * scene for the map through setChapter, and enterChapterTwo presses '5' and waits for play.
 * Entering chapter 2 loads 020101.orz.
 */
package midlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldMapTest {

    private static int chapter(Emulator e) throws Exception {
        return ((Number) e.stat("midlet.ChapterSelect", "chapterIndex")).intValue();
    }

    @Test
    public void theMapMovesBetweenUnlockedChaptersAndEntersTheChosenOne() throws Exception {
        final Emulator e = Emulator.afterSplash(-7);
        e.await("the world map", 3000, () -> e.screenId() == 1);
        assertEquals(1, chapter(e));
        // 3 sets the two low bits; with it, chapters 1 and 2 are expected to be open.
        e.set(e.engine, "unlockBits", 3);
        e.press(52);
        // Chapter 4 lies left of chapter 1 but is locked, so the index stays 1.
        assertEquals("chapter 4, left of chapter 1, is locked", 1, chapter(e));
        e.press(54);
        assertEquals(2, chapter(e));
        // The map ignores keys while its camera slides to the chosen chapter.
        final Object map = e.get(e.engine, "chapterSelect");
        // Keys pressed before the slide ends would be ignored.
        e.await("the camera at chapter 2", 3000, () -> !((Boolean) e.get(map, "moving")));
        e.press(54);
        assertEquals("nothing lies right of chapter 2", 2, chapter(e));
        e.press(53);
        e.await("the scene to load", 3000, () -> "020101.orz".equals(e.get(e.engine, "sceneName")) && e.screenId() == 0);
        assertEquals("020101", e.stat("midlet.MapScreen", "mapName"));
    }

    /** Leaves a scene for the world map with the chapter selected, as an event's action 29 does. */
    private static void mapAt(Emulator e, int chapter) throws Exception {
        final Object stage = e.get(e.engine, "screen");
        stage.getClass().getMethod("setChapter", int.class).invoke(stage, chapter);
        e.await("the world map", 3000, () -> e.screenId() == 1);
    }

    /** Moves on the map, then waits while its camera slides there, as it ignores keys meanwhile. */
    private static void slide(Emulator e, int key) throws Exception {
        final Object map = e.get(e.engine, "chapterSelect");
        e.press(key);
        e.await("the camera to stop", 3000, () -> !((Boolean) e.get(map, "moving")));
    }

    /** Enters chapter 2's scene, selected on the map. */
    private static void enterChapterTwo(Emulator e) throws Exception {
        e.press(53);
        e.await("scene 020101", 3000, () -> e.screenId() == 0);
    }

    @Test
    public void theMapStartsOnTheCellOfTheSelectedChapter() throws Exception {
        final Emulator e = Emulator.afterSplash(-7);
        e.await("the world map", 3000, () -> e.screenId() == 1);
        // 0xFF sets the eight low bits, so every neighbour used below can be reached.
        e.set(e.engine, "unlockBits", 0xFF);
        slide(e, 54);
        enterChapterTwo(e);
        mapAt(e, 6);
        slide(e, 56);
        assertEquals("chapter 4 lies below chapter 6", 4, chapter(e));
        slide(e, 54);
        slide(e, 54);
        enterChapterTwo(e);
        mapAt(e, 7);
        // chapterIndex changes on the press itself, so no slide wait is needed before the check.
        e.press(56);
        assertEquals("chapter 1 lies below chapter 7", 1, chapter(e));
    }

    @Test
    public void theEndOfChapterOneUnlocksChapterTwoOnTheWorldMap() throws Exception {
        final Emulator e = StageTest.inScene();
        StageTest.throughDoor(e, 620, "010102.orz", 72);
        // x 620 in 010102 leads out of chapter 1 and back to the map.
        e.set(e.get(e.engine, "player"), "posX", 620);
        e.await("the world map", 3000, () -> e.screenId() == 1);
        // The end of chapter 1 leaves unlockBits at 3 and selects chapter 2.
        assertEquals(3, ((Number) e.get(e.engine, "unlockBits")).intValue());
        assertEquals("chapter 2 selected", 2, chapter(e));
        e.press(53);
        e.await("scene 020101", 3000, () -> "020101.orz".equals(e.get(e.engine, "sceneName")) && e.screenId() == 0);
    }
}
