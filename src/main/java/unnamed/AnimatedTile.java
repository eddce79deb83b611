/*
 * Steps and draws one animation of a TiledSprite. frameIndex picks the animation, subIndex the
 * frame within it, and timer counts the ticks left on that frame. set or setIndex choose the
 * animation and load the timer from the frame's duration attribute. advance is called once per
 * tick to move through frames according to mode, and paint draws only while active is true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedTile {
	// animation data ( frames )
	private TiledSprite animData;
	// current animation index
	private int frameIndex;
	// current subFrame
	private int subIndex;
	// animation timer
	private short timer;
	/**
	 * Playback mode read by advance: 0 loops, 1 stops on the last frame, 2 plays once and then
	 * turns active off, 3 only runs the timer down without changing frame.
	 */
	private byte mode;
	
	/**
	 * Becomes false only when a mode 2 animation ends, and nothing is drawn while it is false;
	 * set, or a setIndex that changes the animation, turns it back on.
	 */
	private boolean active;
	   
	public AnimatedTile(final TiledSprite animation) {
		this.active = true;
		this.animData = animation;
	}
	
	public final TiledSprite getAnimData() {
		return animData;
	}
	
	public final void setAnimData( TiledSprite anim ) {
		animData = anim;
	}
	
	/**
	 * After this, animData is null and every method that reads it fails until setAnimData supplies
	 * a sprite.
	 */
	public final void release() {
		if ( animData != null ) {
			animData.release();
			animData = null;
		}
	}
	
	/**
	 * Returns the index of the last frame, the frame count minus one; a count of 3 gives 2.
	 */
	public final int getFrameDuration( int animIndex ) { 
		return animData.getFrameCount( animIndex ) - 1;
	}
	
	public final byte getMode() { return mode; } 
	public final void setMode(byte newMode)   { mode = newMode; } 
	
	public final void resetTimer() { timer = 0; }
      
	private short computeDuration() {
		return animData.getSubFrameInfo(frameIndex, this.subIndex, (byte) 5);
	}
	
	public final short getFrameValue(int a, byte b) { 
	    return this.getValue(this.frameIndex, this.subIndex, a, b);
	}
	
	public final short getValue(int a, int b, int c, byte d) { 
	    return this.animData.getPartAttribute(a, b, c, d);
	}
	
	
	/**
	 * Part count of the current frame; TileMap loops m below it when calling getFrameValue(m,
	 * attribute).
	 */
	public final short getCurrentValue() { 
	    return this.getRawValue( this.frameIndex, this.subIndex ); 
	}
	
	public final short getRawValue(int a, int b) { 
		return this.animData.getPartCount( a, b ); 
	}
	
	public final int getIndex() {
		return frameIndex;
	}
	
	public final int getSubIndex() { 
		return subIndex; 
	}
	
	public final int getOffsetX(int a) {
		return animData.getSubFrameInfo(a, this.subIndex, (byte) 1); 
	}
	
	public final int getOffsetY(int a) { 
		return animData.getSubFrameInfo(a, this.subIndex, (byte) 2); 
	}
	
	public final int getFlag(int a) {
		return animData.getSubFrameInfo(a, this.subIndex, (byte) 4); 
	}
	
	/**
	 * Does nothing when idx is already current, so calling it every tick never restarts the
	 * animation, and mode stays unchanged too.
	 */
	public final void setIndex(int idx, byte idx2)
	{
		if(idx != this.frameIndex) 
		{
			this.frameIndex = idx;
		    this.subIndex = 0;
		    this.timer = this.computeDuration();
		    this.mode = idx2;
		    this.active = true;
		}
	}
	
	/**
	 * Unlike setIndex, always restarts, even for the same animation, and starts at frame time
	 * instead of 0.
	 */
	public final void set(int idx, int time, byte mode) 
	{
		this.frameIndex = idx;
		this.subIndex = time;	
		this.timer = this.computeDuration();
		this.mode = mode;
		this.active = true;
	}
	
	public final boolean isFinished() 
	{
		if(this.timer != 0)
		{
			return false;
		}
		return true;
	}

	public final short getTimer() {
		return this.timer;
	}
      
    /**
     * Returns unchanged when the animation has no frames (count 0 or -1). In mode 0 with 3 frames
     * and subIndex 2, an expired timer wraps subIndex to 0 and reloads the timer with that frame's
     * duration minus one.
     */
    public final void advance() {
         short count;
         if ((count = this.animData.getFrameCount( this.frameIndex )) == -1 || count == 0) {
             return;
         }
      
         switch (mode) {
             case 0:
                 if (--this.timer < 0) {
                     this.subIndex = ++this.subIndex % count;
                     this.timer = (short)(this.computeDuration() - 1);
                 }
                 break;
             case 1:
                 // On the last frame the timer runs down to 0 and stays there; this mode never
                 // wraps.
                 if (this.subIndex == count - 1 && this.timer > 0) {
                     --this.timer;
                 } else if (this.subIndex != count - 1 && --this.timer < 0) {
                     this.subIndex = ++this.subIndex % count;
                     this.timer = (short)(this.computeDuration() - 1);
                 }
                 break;
             case 2:
                 if (this.active && --this.timer < 0) {
                     // Ending here leaves timer 0, so isFinished is true, and active false, so
                     // paint stops drawing.
                     if (this.subIndex == count - 1) {
                         this.timer = 0;
                         this.active = false;
                     } else {
                         ++this.subIndex;
                         this.timer = (short)(this.computeDuration() - 1);
                     }
                 }
                 break;
             case 3:
                 if(timer > 0)
                 {
                	 timer--;
                 }
                 break;
         }
     }
      
    public final void paint(final Graphics g, final int x, final int y) {
        this.paintFrame(g, x, y, this.frameIndex, this.subIndex);
    }
      
    public final void paintFrame(final Graphics g, final int x, final int y, final int animIndex, final int frame) {
        if (this.active) {
        	this.animData.drawFrame(x, y, animIndex, frame, 0,0,0,0);
        }
    }
      
	public final void paintScaled(final Graphics graphics, final int x, final int y, final int animIndex, final int frameIndex, final int opts, final int scaleX, final int scaleY, final int s) {
		if (this.active) {
			this.animData.drawFrame(x, y, animIndex, frameIndex, 0, scaleX, 0, s);
		}
	}
}
