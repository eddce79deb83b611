/*
 * Shared frame delay; the splash screen replaces it while it runs.
 */
package midlet;

public final class Timing {
   public static int delay = 80;
}
