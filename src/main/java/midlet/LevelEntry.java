/*
 * Holds one level's id, its counter rows and a completion flag.
 */
package midlet;

public final class LevelEntry {
   public int levelId;
   public int[][] rows;
   public boolean completed;
}
