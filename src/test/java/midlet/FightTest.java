/*
 * Combat is tested beside chapter 1's wolf and against the archer of the second scene. call
 * invokes a public method chosen by name and argument count, which is how the engine's findSprite
 * is reached, and num reads a numeric field as an int. besideTheWolf pauses the units and places
 * the player at x 520 facing the wolf. The tests press '5' to slash and read the wolf's gridX as
 * its hit points, as well as the engine's gold, killCount, levelProgress and currentHp.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

    /**
     * Boxed arguments such as Integer are unboxed by Method.invoke for int parameters.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            // Takes the first method in getMethods order that matches by name and arity; parameter
            // types are not compared.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        // Reached only when no public method has that name and arity.
        throw new NoSuchMethodException(method);
    }

    private static int num(Emulator e, Object o, String field) throws Exception {
        return ((Number) e.get(o, field)).intValue();
    }

    /** Chapter 1's first scene with the player facing its wolf (unit 100, 30 HP) and the units held still. */
    private static Emulator besideTheWolf() throws Exception {
        Emulator e = StageTest.inScene();
        e.cls("midlet.GameEngine").getField("paused").set(null, true);
        Object player = e.get(e.engine, "player");
        e.set(player, "posX", 520);
        e.set(player, "facing", (byte) 3);
        return e;
    }

    private static Object wolf(Emulator e) throws Exception {
        // findSprite returns null once unit 100 is gone, which the death wait relies on.
        return call(e.engine, "findSprite", 100);
    }

    @Test
    public void theWolfDiesAfterTheSlashesItsHitPointsNeed() throws Exception {
        final Emulator e = besideTheWolf();
        Object wolf = wolf(e);
        int hits = 0;
        // Loops until the wolf's hit points reach 0 or below; from 30 at 10 a slash, that takes
        // three passes.
        while (num(e, wolf, "gridX") > 0) {
            int before = num(e, wolf, "gridX");
            e.await("the end of the slash", 2000, () -> num(e, e.get(e.engine, "player"), "state") == 0);
            e.press(53);
            // The drop per slash is at least 10, e.g. 30 to 20, or 30 to 10 on a critical.
            assertTrue("each slash takes 10, or 20 on a critical", before - num(e, wolf, "gridX") >= 10);
            // Gold grows by 4 a slash: 4 after the first, 8 after the second, 12 after the third.
            assertEquals("a slash pays 4 gold", 4 * ++hits, num(e, e.engine, "gold"));
        }
        assertTrue(hits <= 3);
        e.await("the wolf's death", 5000, () -> wolf(e) == null);
        assertEquals(1, num(e, e.engine, "killCount"));
        assertEquals(1, ((int[]) e.get(e.engine, "levelProgress"))[0]);
    }

    @Test
    public void aHitDuringTheInvulnerableTicksDoesNothing() throws Exception {
        Emulator e = besideTheWolf();
        Object wolf = wolf(e);
        // A large pivotZ is set right before the press; the assert expects the slash to leave the
        // wolf at 30.
        e.set(wolf, "pivotZ", 1000);
        e.press(53);
        assertEquals(30, num(e, wolf, "gridX"));
    }

    @Test
    public void theArchersArrowHurtsThePlayerBesideIt() throws Exception {
        final Emulator e = StageTest.inScene();
        StageTest.throughDoor(e, 620, "010102.orz", 72);
        e.await("the archer", 2000, () -> call(e.engine, "findSprite", 101) != null);
        // The archer's pending field is expected to be 1.
        assertEquals("the archer's behaviour", 1, num(e, call(e.engine, "findSprite", 101), "pending"));
        e.set(e.get(e.engine, "player"), "posX", 300);
        // The full bar is 10, so 9 means one arrow has hit.
        e.await("an arrow's hit", 8000, () -> num(e, e.engine, "currentHp") == 9);
    }

    @Test
    public void atNoHitPointsTheSceneStartsAgainWithAFullBar() throws Exception {
        final Emulator e = besideTheWolf();
        // Hit points are forced to 0, which is expected to restart the scene.
        e.set(e.engine, "currentHp", (byte) 0);
        // posX 56 is where the scene's start event places the player.
        e.await("the scene's start", 3000, () -> num(e, e.get(e.engine, "player"), "posX") == 56);
        assertEquals(10, num(e, e.engine, "currentHp"));
        assertEquals("010101.orz", e.get(e.engine, "sceneName"));
    }
}
