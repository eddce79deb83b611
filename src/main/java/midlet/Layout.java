/*
 * Holds public, mutable layout values: a default 150 by 230 screen size, plus offsets, origin,
 * line width, gap, padding, a tile and identifiers.
 */
package midlet;

import unnamed.AnimatedTile;

public final class Layout {
	
	public int screenWidth = 150;
	public int screenHeight = 230;
	
	public int offsetX;
	public int offsetY;
	
	public int originX;
	public int originY;
	
	public int lineWidth = 5;
	public int gap = 7;
	public int margin;
	
	public AnimatedTile settings;

	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;

	public int id;
	public int recordId;
	public int kind;
	public int key;

}
