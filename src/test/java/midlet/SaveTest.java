/*
 * Tests saving and loading through the emulator's record store. @Before deletes the .microemulator
 * directory under the user's home and sets Emulator.rms to "file", so a second emulator run sees
 * what the first wrote; @After sets it back to "memory". One test changes state, saves by closing
 * the menu, then starts a new run with another hero name and loads. The other loads with nothing
 * saved. chooseLoad opens the menu, wraps UP to the system tab, enters it, moves one DOWN and
 * presses '5'.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SaveTest {

    @Before
    public void emptyFileStore() {
        // Clearing the store first keeps saves from earlier runs out of the test.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Emulator.rms = "file";
    }

    @After
    public void memoryStore() {
        Emulator.rms = "memory";
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children are deleted before their directory.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    private static int num(Emulator e, Object o, String field) throws Exception {
        return ((Number) e.get(o, field)).intValue();
    }

    /** Opens the menu in play and chooses "读取游戏" on the system tab. */
    private static void chooseLoad(final Emulator e) throws Exception {
        e.press(-7);
        e.await("the menu's tabs", 3000, () -> e.screenId() == 35 && num(e, e.get(e.engine, "help"), "state") == 1);
        // UP from the first tab wraps to the system tab.
        e.press(50);
        e.press(53);
        final Object help = e.get(e.engine, "help");
        e.await("the system tab", 2000, () -> num(e, help, "revealY") == ((javax.microedition.lcdui.Image) e.get(help, "bgImage")).getHeight());
        // One DOWN moves to the system tab's second item, the load entry.
        e.press(56);
        e.press(53);
    }

    @Test
    public void aGameSavedOnClosingTheMenuComesBackInTheNextRun() throws Exception {
        final Emulator first = StageTest.inScene();
        first.set(first.engine, "gold", 77);
        first.set(first.engine, "unlockBits", 3);
        first.set(first.engine, "prefixText", "称号1");
        first.set(first.get(first.engine, "player"), "posX", 136);
        // The tablet is read before saving, so its read state goes into the save.
        first.await("the lore page", 3000, () -> (Boolean) first.get(first.engine, "loreOpen"));
        first.await("its text", 5000, () -> num(first, first.engine, "overlayMode") == 0);
        first.press(53);
        first.press(-7);
        first.await("the menu", 3000, () -> first.screenId() == 35 && num(first, first.get(first.engine, "help"), "state") == 1);
        // The second right soft key closes the menu, which is the step that saves.
        first.press(-7);
        assertEquals("closing the menu saves", 0, first.screenId());

        // A different hero name shows that heroName comes back from the save as "Kay".
        final Emulator e = StageTest.enterScene("Zed");
        e.await("the story", 3000, () -> e.screenId() == 33);
        StageTest.skipStory(e);
        chooseLoad(e);
        e.await("the saved scene", 3000, () -> e.screenId() == 0 && "010101.orz".equals(e.get(e.engine, "sceneName")));
        assertEquals("Kay", e.stat("midlet.GameEngine", "heroName"));
        assertEquals(77, num(e, e.engine, "gold"));
        assertEquals(3, num(e, e.engine, "unlockBits"));
        assertEquals("the title", "称号1", e.get(e.engine, "prefixText"));
        e.set(e.get(e.engine, "player"), "posX", 136);
        // A fixed wait lets the tablet's event fire if it is going to; loreOpen must stay false.
        Thread.sleep(1000);
        assertFalse("the tablet, read before the save, stays read", (Boolean) e.get(e.engine, "loreOpen"));
    }

    @Test
    public void withNothingSavedLoadingLeavesTheNewGameAsItIs() throws Exception {
        final Emulator e = StageTest.inScene();
        e.set(e.engine, "gold", 5);
        chooseLoad(e);
        Thread.sleep(500);
        // With no save, the menu stays open on screen 35 and the new game's gold and name are
        // unchanged.
        assertEquals(35, e.screenId());
        assertEquals(5, num(e, e.engine, "gold"));
        assertEquals("Kay", e.stat("midlet.GameEngine", "heroName"));
    }
}
