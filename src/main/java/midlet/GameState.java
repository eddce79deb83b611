/*
 * Plain mutable record of one object's position, direction, frame, size, speed, ids, animation,
 * lives, timer and owning LightGrid, with no behaviour.
 */
package midlet;

import unnamed.AnimatedTile;

public final class GameState {
	public int posX;

	public int posY;

	public byte direction;

	public byte frame;

	public int width;

	public int height;

	public int speed;

	public int id;

	public int recordId;

	public AnimatedTile animation;

	public int lives;

	public int timer;

	public LightGrid owner;

	String label;

	int index;
}
