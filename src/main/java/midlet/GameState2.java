/*
 * A mutable set of public game fields with no behaviour. The constructor sets the non-zero
 * defaults, and every other field keeps Java's 0, false or null until a caller assigns it.
 */
package midlet;

import unnamed.AnimatedTile;
import unnamed.ObjectList;

public final class GameState2 {
    public int maxX;
    public int maxY;
    public int cameraX;
    public int id;
    public int offsetX;
    public int offsetY;
    public int speed;
    public AnimatedTile mapTile;
    public int tileX;
    public int tileY;
    public int mapRow;
    public int mapCol;
    public int bestValue;
    public int lives;
    public int level;
    public boolean paused;
    public byte state;
    public int score;
    public int timer;
    public int frame;
    public int moveDelay;
    public int worldWidth;
    public int worldHeight;
    public int startX;
    public boolean active;
    public byte mode;
    public boolean visible;
    public int gridX;
    public int gridY;
    public int spawnX;
    public String title;
    public int targetX;
    public int targetY;
    public int bonus;
    public int combo;
    public int hitCount;
    public int missCount;
    public AnimatedTile leftTile;
    public AnimatedTile rightTile;
    public int rowCount;
    public int colCount;
    public short[][] tileData;
    public byte direction;
    public ObjectList layerA;
    public int pivotX;
    public int pivotY;
    public int pivotZ;
    public ObjectList layerB;
    public ObjectList layerC;
    public int minX;
    public int minY;
    public int maxXSeen;
    public int maxYSeen;
    public int minLeft;
    public int minTop;
    public int maxRight;
    public int maxBottom;
    public int rangeStart;
    public int rangeEnd;
    public AnimatedTile topTile;
    public AnimatedTile bottomTile;
    public int stepX;
    public int stepY;
    public int pending;
    public int multiplier;
    public short[] slots;
    public int hold;
    public int cursor;
    public int index;
    public int retries;
    public int elapsed;
    public int lastTick;
    public String name;
    public int typeId;

    /**
     * Sets a 200 by 119 range, speed 7, two lives, an 800 by 200 world, visibility on, a
     * multiplier of 1 and three empty object lists.
     */
    public GameState2() {
        maxX = 200;
        maxY = 119;
        speed = 7;
        // Starts at the lowest int, so any real value compared with it by a maximum replaces it.
        bestValue = Integer.MIN_VALUE;
        lives = 2;
        worldWidth = 800;
        worldHeight = 200;
        visible = true;
        layerA = new ObjectList();
        layerB = new ObjectList();
        layerC = new ObjectList();
        // Each minimum starts at Integer.MAX_VALUE and each maximum at Integer.MIN_VALUE, so the
        // first point folded in by min or max sets both sides of the box.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxXSeen = Integer.MIN_VALUE;
        maxYSeen = Integer.MIN_VALUE;
        minLeft = Integer.MAX_VALUE;
        minTop = Integer.MAX_VALUE;
        maxRight = Integer.MIN_VALUE;
        maxBottom = Integer.MIN_VALUE;
        multiplier = 1;
        // Six zeroed slots, so indexes 0 to 5 are valid.
        slots = new short[6];
    }
}
