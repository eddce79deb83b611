/*
 * Tests the in-play menu, screen 35, whose HelpScreen has five tabs. inMenu opens it with the
 * right soft key and waits until help.state is 1. openTab steps the static tabIndex with DOWN
 * until it matches, enters with FIVE, and waits until revealY equals the background image's
 * height, meaning the page has fully drawn in. The tests then press keys and check engine fields
 * and the prompt; prompt returns null while promptKind is 0 and promptText otherwise. The keys are
 * the phone characters '2', '8', '4', '6' and '5', plus the soft keys -6 and -7.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    /**
     * The character codes of '2', '8', '4', '6' and '5', with -6 for the left soft key (yes) and
     * -7 for the right (back).
     */
    private static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIVE = 53, YES = -6, BACK = -7;

    private static int num(Emulator e, Object o, String field) throws Exception {
        return ((Number) e.get(o, field)).intValue();
    }

    /** Play in chapter 1's first scene, then the menu opened with the right soft key. */
    private static Emulator inMenu() throws Exception {
        final Emulator e = StageTest.inScene();
        e.press(BACK);
        // Both conditions are needed: the screen id can switch before the tabs are ready for keys.
        e.await("the menu's tabs", 3000, () -> e.screenId() == 35 && num(e, e.get(e.engine, "help"), "state") == 1);
        return e;
    }

    /** Opens tab n (0 attributes .. 4 system) and waits for its page to be drawn in. */
    private static Object openTab(final Emulator e, int n) throws Exception {
        // tabIndex is static, so it is read with stat; DOWN wraps from 4 to 0, so the loop reaches
        // any tab from 0 to 4.
        while (((Number) e.stat("midlet.HelpScreen", "tabIndex")).intValue() != n) {
            e.press(DOWN);
        }
        e.press(FIVE);
        final Object help = e.get(e.engine, "help");
        // The page counts as drawn once revealY reaches bgImage's full height.
        e.await("the page", 2000, () -> num(e, help, "revealY") == ((javax.microedition.lcdui.Image) e.get(help, "bgImage")).getHeight());
        return help;
    }

    private static String prompt(Emulator e) throws Exception {
        // promptKind 0 means no prompt is open, so stale promptText is not returned.
        return num(e, e.engine, "promptKind") == 0 ? null : (String) e.get(e.engine, "promptText");
    }

    @Test
    public void upAndDownCycleTheTabsAndTheRightSoftKeyCloses() throws Exception {
        final Emulator e = inMenu();
        Object help = e.get(e.engine, "help");
        e.press(UP);
        assertEquals("up from the first tab wraps to the last", 4, ((Number) e.stat("midlet.HelpScreen", "tabIndex")).intValue());
        e.press(DOWN);
        assertEquals(0, ((Number) e.stat("midlet.HelpScreen", "tabIndex")).intValue());
        e.press(BACK);
        assertEquals(0, e.screenId());
    }

    @Test
    public void attributeCellsAreBoughtInOrderWithEnoughGold() throws Exception {
        final Emulator e = inMenu();
        // 15 gold pays for the first cell (10) and leaves 5, too little for the second.
        e.set(e.engine, "gold", 15);
        Object help = openTab(e, 0);
        e.press(FIVE);
        // Moving right to the second cell before the first is bought is expected to bring a
        // refusal prompt.
        e.press(RIGHT);
        e.press(FIVE);
        assertEquals("上一级还没加点", prompt(e));
        // BACK dismisses the prompt; LEFT then returns to the first cell.
        e.press(BACK);
        e.press(LEFT);
        e.press(FIVE);
        assertEquals(1, ((byte[][]) e.get(e.engine, "skillGrid"))[0][0]);
        assertEquals("the first cell costs 10", 5, num(e, e.engine, "gold"));
        // Buying a row 0 cell raises maxHp from 10 to 12.
        assertEquals("row 0 adds two half-pips", 12, num(e, e.engine, "maxHp"));
        e.press(RIGHT);
        e.press(FIVE);
        // With 5 gold left, the second cell is refused; the grid is unchanged and the cursor stays
        // on cell 1.
        assertEquals("黑色碳不足", prompt(e));
        assertEquals(0, ((byte[][]) e.get(e.engine, "skillGrid"))[0][1]);
        assertEquals(1, num(e, help, "subCursor"));
    }

    @Test
    public void theBestiaryRowShowsTheRaceAndTheTierReached() throws Exception {
        final Emulator e = inMenu();
        ((int[]) e.get(e.engine, "levelProgress"))[0] = 150;
        Object help = openTab(e, 1);
        assertEquals("种族1，已研究1成", String.valueOf((char[]) e.get(e.get(help, "textPanel"), "chars")));
        assertEquals("狼族", ((String[][]) e.get(help, "nameList"))[0][0]);
    }

    @Test
    public void anUnlockedAchievementsTitleBecomesTheHerosTitle() throws Exception {
        final Emulator e = inMenu();
        // Ten kills are set before the tab opens; opening tab 2 is expected to unlock achievement
        // 0.
        e.set(e.engine, "killCount", 10);
        openTab(e, 2);
        assertEquals("ten kills unlock achievement 0", 1, ((byte[]) e.get(e.engine, "achieveDone"))[0]);
        e.press(FIVE);
        assertEquals("是否更改称号?", prompt(e));
        // Yes accepts the prompt, and the achievement's title becomes prefixText.
        e.press(YES);
        assertEquals("称号1", e.get(e.engine, "prefixText"));
        // Two BACKs leave the prompt and then the menu, so the door can be walked through in play.
        e.press(BACK);
        e.press(BACK);
        StageTest.throughDoor(e, 620, "010102.orz", 72);
        assertEquals("the title goes through the door", "称号1", e.get(e.engine, "prefixText"));
    }

    @Test
    public void aSkillLevelIsLearnedForGold() throws Exception {
        final Emulator e = inMenu();
        e.set(e.engine, "gold", 100);
        openTab(e, 3);
        // After two FIVE presses, skill slot [0][0] is at level 1 and 20 gold is spent, leaving 80
        // of the 100.
        e.press(FIVE);
        e.press(FIVE);
        assertEquals(1, ((byte[][]) e.get(e.engine, "skillSlots"))[0][0]);
        assertEquals(80, num(e, e.engine, "gold"));
    }

    @Test
    public void theSoundItemTogglesTheMusicThroughItsPrompt() throws Exception {
        final Emulator e = inMenu();
        // musicOn is static; the expected prompt wording depends on its value before the press.
        boolean before = (Boolean) e.stat("midlet.GameEngine", "musicOn");
        openTab(e, 4);
        e.press(FIVE);
        assertEquals(before ? "是否关闭音乐?" : "是否打开音乐?", prompt(e));
        e.press(YES);
        assertEquals(!before, e.stat("midlet.GameEngine", "musicOn"));
    }

    @Test
    public void theHelpPagesAndTheControlsGuideShow() throws Exception {
        final Emulator e = inMenu();
        Object help = openTab(e, 4);
        // Two DOWNs from the system tab's first item reach the controls guide, which sets subState
        // to 1.
        e.press(DOWN);
        e.press(DOWN);
        e.press(FIVE);
        assertEquals("the controls guide", 1, num(e, help, "subState"));
        e.press(BACK);
        // After BACK, one more DOWN reaches the help pages, which set subState to 2 and show their
        // text in textPanel.
        e.press(DOWN);
        e.press(FIVE);
        assertEquals("the help pages", 2, num(e, help, "subState"));
        assertTrue(String.valueOf((char[]) e.get(e.get(help, "textPanel"), "chars")).startsWith("4、6键移动"));
    }

    @Test
    public void quitAsksAndEndsTheProgramOnYes() throws Exception {
        final Emulator e = inMenu();
        openTab(e, 4);
        // Four DOWNs reach the quit item of the system tab.
        for (int i = 0; i < 4; i++) {
            e.press(DOWN);
        }
        e.press(FIVE);
        assertEquals("是否退出游戏?", prompt(e));
        e.await("its text in its box", 2000, () -> e.shows(false, 0x9B744A, 90, 150, 60, 6));
        e.press(YES);
        // The MIDlet counts as destroyed once GameCanvas.running is false and MIDletBridge holds
        // no context for it.
        e.await("the MIDlet to be destroyed", 5000, () -> e.stat("midlet.GameCanvas", "running").equals(Boolean.FALSE)
                && org.microemu.MIDletBridge.getMIDletContext(e.midlet) == null);
    }
}
