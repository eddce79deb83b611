package midlet;

import unnamed.AnimatedTile;
import unnamed.ObjectList;

/**
 * A unit's projectile, built by UnitController and moved, drawn and expired by GameEngine. mode 0
 * flies straight, 1 arcs from startX to endX, 2 strikes at the player's spot, 3 is a shard that
 * circles its centre along labels.
 */
public final class Bullet {
    public int kind;
    public int lifetime;
    public int x;
    public int y;
    public int mode;
    public int facing;
    public int imageIndex;
    public AnimatedTile anim;
    public int frame;
    public int startX;
    public int startY;
    public int endX;
    public int distance;
    public int gravity;
    public ObjectList labels;
}
