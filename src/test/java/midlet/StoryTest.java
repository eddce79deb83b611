package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

public class StoryTest {

    private static String text(Emulator e) throws Exception {
        return String.valueOf((char[]) e.get(e.get(e.get(e.engine, "screen"), "dialogBox"), "chars"));
    }

    private static int playerState(Emulator e) throws Exception {
        return ((Number) e.get(e.get(e.engine, "player"), "state")).intValue();
    }

    @Test
    public void theFirstSceneStoryRunsToItsEndAndPlayGoesOn() throws Exception {
        final Emulator e = StageTest.enterScene("Kay");
        e.await("the story", 3000, () -> e.screenId() == 33);
        // The boxed line comes first and the typed line second; each wait allows for the story's
        // timing.
        e.await("the boxed line", 3000, () -> text(e).equals("很久很久以前……"));
        e.await("the typed line", 6000, () -> text(e).equals("少年醒了过来。"));
        // The scripted walk ends at tile 6, x 104.
        e.await("the walk to tile 6", 12000, () -> ((Number) e.get(e.get(e.engine, "player"), "posX")).intValue() == 104);
        e.await("the line with the name", 8000, () -> text(e).equals("Kay，你的旅程开始了。"));
        // Player state 13 is the story's closing move; play then resumes with the state back at 0
        // and storyDone set.
        e.await("the closing move (player state 13)", 5000, () -> playerState(e) == 13);
        e.await("play", 5000, () -> e.screenId() == 0);
        assertEquals(0, playerState(e));
        assertTrue((Boolean) e.get(e.engine, "storyDone"));
    }

    @Test
    public void theNameFormRefusesBadNamesAndTheGoodOneReachesTheDialog() throws Exception {
        final Emulator e = StageTest.enterScene("\u65e0");
        final Display display = Display.getDisplay(e.midlet);
        // A long wait, since the form appears only after the story's earlier lines.
        e.await("the name form", 20000, () -> display.getCurrent().getClass().getName().equals("midlet.NameInputForm"));
        final Displayable form = display.getCurrent();
        assertEquals("请输入英雄的名字：", form.getTitle());
        // The story screen stays at 33 behind the form, not the pause screen.
        assertEquals("no pause behind the form", 33, e.screenId());
        // Each pair is an input and its alert text: empty, one letter (names must be 2 to 12
        // characters) and a backslash.
        String[][] cases = {{"", "名字不能为空！"}, {"A", "名字应为2-12个英文字符长度！"}, {"a\\b", "不能含有' \\ '字符！"}};
        for (String[] c : cases) {
            enter(e, form, c[0]);
            e.await("the alert", 2000, () -> display.getCurrent() instanceof Alert);
            assertEquals(c[1], ((Alert) display.getCurrent()).getString());
            // Putting the form back after each alert lets the next name be entered.
            display.setCurrent(form);
            e.await("the form again", 2000, () -> display.getCurrent() == form);
        }
        enter(e, form, "Lin");
        // The accepted name is stored in the static heroName and the form is closed.
        assertEquals("Lin", e.stat("midlet.GameEngine", "heroName"));
        assertFalse((Boolean) e.stat("midlet.GameEngine", "nameInputOpen"));
        e.await("the line with the name", 8000, () -> text(e).equals("Lin，你的旅程开始了。"));
    }

    @Test
    public void aSkippedStoryStillAsksForTheNameThatTheChiefThenSays() throws Exception {
        final Emulator e = StageTest.enterScene("\u65e0");
        final Display display = Display.getDisplay(e.midlet);
        e.await("the boxed line", 3000, () -> e.screenId() == 33 && text(e).equals("很久很久以前……"));
        // pressSkip repeats the right soft key until the skip is seen.
        StageTest.pressSkip(e);
        e.await("the name form", 5000, () -> display.getCurrent().getClass().getName().equals("midlet.NameInputForm"));
        enter(e, display.getCurrent(), "Lin");
        e.await("play", 5000, () -> e.screenId() == 0);
        // The chief stands at x 88; holding '8' there opens his dialog with the entered name.
        e.set(e.get(e.engine, "player"), "posX", 88);
        e.hold(56, 300);
        e.await("the chief's dialog", 3000, () -> text(e).startsWith("Lin，欢迎"));
    }

    @Test
    public void aStoryThatEndsTheGameEndsTheProgram() throws Exception {
        final Emulator e = StageTest.inScene();
        // Story command 21, as StoryScript hands it to the story's screen.
        Object screen = e.get(e.engine, "storyScreen");
        // endGame is called directly on the story screen by reflection.
        screen.getClass().getMethod("endGame").invoke(screen);
        e.await("the MIDlet to be destroyed", 5000, () -> e.stat("midlet.GameCanvas", "running").equals(Boolean.FALSE)
                && org.microemu.MIDletBridge.getMIDletContext(e.midlet) == null);
    }

    private static void enter(Emulator e, Displayable form, String name) throws Exception {
        ((TextField) e.get(form, "nameField")).setString(name);
        Object ok = e.get(form, "okCommand");
        form.getClass().getMethod("commandAction", javax.microedition.lcdui.Command.class, Displayable.class).invoke(form, ok, form);
    }

    @Test
    public void theSkipKeyEndsEveryWaitAtOnce() throws Exception {
        final Emulator e = StageTest.enterScene("Kay");
        e.await("the boxed line", 3000, () -> e.screenId() == 33 && text(e).equals("很久很久以前……"));
        StageTest.skipStory(e);
        // fastForward is cleared once play resumes.
        assertFalse((Boolean) e.get(e.engine, "fastForward"));
        // Still at the start position 56, not 104, so the walk never ran.
        assertEquals("the walk never ran", 56, ((Number) e.get(e.get(e.engine, "player"), "posX")).intValue());
    }
}
