/*
 * Plain mutable record of a sprite's position, animation tiles, frame tables and text; posX and
 * posY start at 90 and 150.
 */
package midlet;

import unnamed.AnimatedTile;

public final class Sprite {
   public byte facing;
   public int posX = 90;
   public int posY = 150;
   public AnimatedTile sprite;
   public AnimatedTile icon;
   public int[][][] frames;
   public int index;
   public int frame;
   public int count;
   public byte state;
   public int id;
   public int speed = 9;
   public String label;
   public String name;
   public int width;
   public int height;
}
