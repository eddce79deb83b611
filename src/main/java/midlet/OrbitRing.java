/*
 * Animates twelve particles that drift toward a centre point and respawn on a ring when they reach
 * it. reset places them, and each render call draws every particle in one colour and steps it
 * inward.
 */
package midlet;

import unnamed.GameDraw;

public final class OrbitRing {

	/**
	 * Rows hold x, y, a size flag (0 draws 2x2, 1 draws 4x4) and a speed; the row index picks the
	 * spawn direction.
	 */
	private int[][] points = new int[12][4];
	public boolean hidden;
	private int centerX, centerY, phase;

	// Unit vectors at 30-degree steps, scaled by 1024 (fixed point, >> 10)
	private static final short[][] UNIT_VECTORS = {
			{0,1024},{512,886},{886,512},{1024,0},
			{886,-512},{512,-886},{0,-1024},{-512,-886},
			{-886,-512},{-1024,0},{-886,512},{-512,886}
	};

	public final void reset(int cx, int cy, int baseColor) {
		this.centerX = cx;
		this.centerY = cy;
		for (int i=0;i<points.length;i++) randomizePoint(points[i], i);
		this.phase = baseColor;
		this.hidden = false;
	}

	private void randomizePoint(int[] p, int i) {
		// With r 50 and vector (512,886), the point lands at the centre plus (25,43).
		int r = GameDraw.randomInRange(40,65);
		p[0] = centerX + ((r * UNIT_VECTORS[i][0]) >> 10);
		p[1] = centerY + ((r * UNIT_VECTORS[i][1]) >> 10);

		p[2] = (GameDraw.randomInRange(1,100) < 50) ? 0 : 1;
		p[3] = GameDraw.randomInRange(5,12);
	}

	public final void render() {
		GameDraw.resetClip();
		GameDraw.setColor(phase);

		for (int i=0;i<points.length;i++) {
			switch(points[i][2]) {
			case 0: GameDraw.fillRect(points[i][0],points[i][1],2,2); break;
			case 1: GameDraw.fillRect(points[i][0],points[i][1],4,4); break;
			}

			int[] p = points[i];
			int fx = axisScale(p[0],p[1],centerX,centerY,1);
			int fy = axisScale(p[0],p[1],centerX,centerY,2);

			// Gives the point's quadrant around the centre; -1 only when the point sits exactly on
			// the centre.
			int h = (centerX >= p[0] && centerY < p[1]) ? 20 : (centerX < p[0] && centerY <= p[1]) ? 21
					: (centerX <= p[0] && centerY > p[1]) ? 22 : (centerX > p[0] && centerY >= p[1]) ? 23 : -1;

			// Step at least one pixel while the scaled step is below one unit
			int dx = (p[3]*fy != 0 && (p[3]*fy) < 1024 ? 1 : (p[3]*fy)>>10);
			// The speed splits by axis: speed 8 at offset (30,40) with distance 50 gives fy 614
			// and fx 819, so steps of 4 and 6.
			int dy = (p[3]*fx != 0 && (p[3]*fx) < 1024 ? 1 : (p[3]*fx)>>10);

			switch (h) {
			// Clamping stops a step from overshooting the centre.
			case 20: p[0]+=dx; p[1]-=dy; if(p[0]>centerX) p[0]=centerX; else if(p[1]<centerY) p[1]=centerY; break;
			case 21: p[0]-=dx; p[1]-=dy; if(p[0]<centerX) p[0]=centerX; else if(p[1]<centerY) p[1]=centerY; break;
			case 22: p[0]-=dx; p[1]+=dy; if(p[0]<centerX) p[0]=centerX; else if(p[1]>centerY) p[1]=centerY; break;
			case 23: p[0]+=dx; p[1]+=dy; if(p[0]>centerX) p[0]=centerX; else if(p[1]>centerY) p[1]=centerY; break;
			}

			if (p[0]==centerX && p[1]==centerY) randomizePoint(points[i], i);
		}
	}

	/**
	 * Returns |dy|/dist for axis 1 or |dx|/dist for axis 2, scaled by 1024, and -1 when the point
	 * is on the centre.
	 */
	private static int axisScale(int x,int y,int cx,int cy,int axis) {
		int dist = GameDraw.distance(x,y,cx,cy);
		int dx = Math.abs(cx-x), dy = Math.abs(cy-y);
		if (dist==0) return -1;
		switch(axis) {
		case 1: if(dx==0) return 1024; if(dy==0) return 0; return (dy<<10)/dist;
		case 2: if(dx==0) return 0; if(dy==0) return 1024; return (dx<<10)/dist;
		default: return -1;
		}
	}
}
