/*
 * Simulates up to 30 short-lived fire particles and rasterises them into a packed ARGB buffer.
 * Each frame, update(x, y) must run before render. update fills up to four free slots near (x, y),
 * moves and ages the live particles, and stores the padded bounding box of the survivors in
 * originX, originY, width and height. render then allocates a buffer of exactly that box and
 * stamps a random dot pattern for each live particle, coloured by its remaining life. It hands the
 * buffer to GameDraw.drawPackedRgb at the box origin.
 */
package midlet;

import unnamed.GameDraw;

/**
 * Particle fire effect.
 */
public final class FireEffect
{
    static private final int MAX_PARTICLES = 30;

    /**
     * Each row is one particle: [0] and [1] are x and y with 10 fraction bits, [2] and [3] the
     * per-update velocity in the same units, [4] the divisor applied to x velocity each update,
     * [5] the amount added to y velocity each update, and [6] the remaining life, where 0 or less
     * marks a free slot.
     */
    private int[][] particles = new int[MAX_PARTICLES][7];
    private int[]   palette;
    private int     originX, originY;
    private int     width, height;
    /**
     * Rebuilt by every render, with width and height in the first two entries and row-major pixels
     * from index 2.
     */
    private int[]   buffer;

    static private final int[] PALETTE_HOT = new int[]
    {
        0xff8000,
        0xffe800,
        0xf70008,
        0x770089,
        0xff0000,
    };

    static private final int[] PALETTE_COOL = new int[]
    {
        0xffffe0,
        0xd0e8ff,
        0x00ffff,
        0x64d0ff,
        0x326880
    };

    /**
     * Style 0 selects the warm palette and style 1 the cool one.
     */
    public FireEffect(byte style)
    {
        switch(style)
        {
        case 0:
            palette = PALETTE_HOT;
            break;

        case 1:
            palette = PALETTE_COOL;
            break;
        }
    }

    public final void render(int dx, int dy)
    {
        if(width <= 0 || height <= 0)
        {
            return;
        }

        buffer = new int[width * height + 2];
        buffer[0] = width;
        buffer[1] = height;

        for(int i = 0; i < MAX_PARTICLES; i++)
        {
            if(particles[i][6] <= 0) continue;

            // Dropping the 10 fraction bits gives the pixel position.
            int u  = particles[i][0] >> 10;
            int v  = particles[i][1] >> 10;
            int rgb;
            {
                // Interpolate the palette colour according to the particle's remaining life
                int life = particles[i][6];
                int maxLife = 7;
                int d  = maxLife - life;
	            // With five colours m is 7 / 4 = 1, so i2 = d % 1 is always 0 and i1 ends as d - 1
	            // clamped to 0..3: life 7 gives d = 0 and palette[0], life 3 gives d = 4 and
	            // palette[3], life 1 gives d = 6, clamped to palette[3]. The blend weight below is
	            // then zero, so colours step rather than fade.
	            int m  = maxLife / (palette.length - 1);
	            int i1 = d / m;
                int i2 = d % m;
                if(i2 == 0) i1--;
                int i1b = i1;
                i1 = Math.max(i1, 0);
                i1 = Math.min(i1, palette.length - 2);
                int i2b = i1 + 1;
                if(palette.length > 1)
                {
                    // Scales the remainder to a weight from 0 to 1024 between palette[i1] and the
                    // next entry.
                    i2 = (i2 << 10) / m;
                    int r1 = (palette[i1]  >> 16) & 0xff;
                    int r2 = (palette[i2b] >> 16) & 0xff;
                    int g1 = (palette[i1]  >>  8) & 0xff;
                    int g2 = (palette[i2b] >>  8) & 0xff;
                    int b1 = (palette[i1]       ) & 0xff;
                    int b2 = (palette[i2b]      ) & 0xff;
                    int r = (((r2 - r1) * i2) >> 10) + r1;
                    int g = (((g2 - g1) * i2) >> 10) + g1;
                    int b = (((b2 - b1) * i2) >> 10) + b1;
                    rgb = (r << 16) | (g << 8) | b;
                }
                else
                {
                    rgb = palette[0];
                }
            }
            // Opacity falls with life: 7 gives 250, 1 gives 250 / 7 = 35.
            int a = (particles[i][6] * 250) / 7;
            // After update these offsets are at least 2 and 3, because the box was padded by those
            // amounts around every live particle, so only the far edges need the check below.
            int obx = u - originX;
            int oby = v - originY;

            final int bw = width;
            final int bh = height;
            final int[] pixels = buffer;

            // A fresh random 5-row by 4-column stamp for each particle makes the flame flicker;
            // the bottom two rows use a smaller threshold, so they are set no more often than the
            // top three.
            byte[][] mask = new byte[5][4];
            for (int l = 0; l < mask.length; l++)
                for (int c = 0; c < mask[l].length; c++)
                    if (l < 3) {
                        if (GameDraw.randomInRange(0, 3) <= 2) {
                            mask[l][c] = 1;
                        } else {
                            mask[l][c] = 0;
                        }
                    } else {
                        if (GameDraw.randomInRange(0, 3) <= 1) {
                            mask[l][c] = 1;
                        } else {
                            mask[l][c] = 0;
                        }
                    }
            for (int l = 0; l < mask.length; l++)
            {
                for (int c = 0; c < mask[l].length; c++)
                {
                    if (mask[l][c] == 1 && oby + l < bh
                            && obx + c < bw)
                    {
                        // The added 2 skips the width and height header.
                        int idx = ((obx + c) + (oby + l) * bw) + 2;

                        int oldRgb = pixels[idx];
                        int oa = (oldRgb >>> 24);
                        int or = (oldRgb >> 16)&0xff;
                        int og = (oldRgb >> 8)&0xff;
                        int ob = oldRgb&0xff;

                        // Overlapping particles keep the higher opacity but add their colour
                        // channels, clamped at 255, so dense spots brighten.
                        int na = Math.max(a, oa);
                        int nr = or + ((rgb >> 16)&0xff);
                        int ng = og + ((rgb >> 8)&0xff);
                        int nb = ob + (rgb&0xff);

                        na = Math.min(255, na);
                        nr = Math.min(255, nr);
                        ng = Math.min(255, ng);
                        nb = Math.min(255, nb);
                        pixels[idx] = (na << 24) | (nr << 16) | (ng << 8) | (nb);
                    }
                }
            }
        }

        GameDraw.drawPackedRgb(buffer, originX, originY);
    }

    public final void update(int x, int y)
    {
        int minX =  Integer.MAX_VALUE;
        int minY =  Integer.MAX_VALUE;
        int maxX =  Integer.MIN_VALUE;
        int maxY =  Integer.MIN_VALUE;
        // At most four free slots are refilled per call; while all 30 are live, no new particle
        // appears.
        int numNewParticles = 4;

        for(int i = 0; i < MAX_PARTICLES; i++)
        {
            if(particles[i][6] <= 0)
            {
                if(numNewParticles-- > 0)
                {
                    particles[i][0] = (x + GameDraw.randomInRange(-2, 2)) << 10;
                    particles[i][1] = (y + GameDraw.randomInRange(-4, 6)) << 10;
                    particles[i][2] = GameDraw.randomInRange(-4000,  4000);
                    particles[i][3] = GameDraw.randomInRange(-2000, -5000);
                    // The x velocity is integer-divided by 2 each update, while a y increment of 0
                    // leaves y velocity unchanged apart from the clamp below.
                    particles[i][4] = 2;
                    particles[i][5] = 0;
                    particles[i][6] = 7;
                }
            }
            else
            {
                particles[i][0] += particles[i][2];
                particles[i][1] += particles[i][3];
                particles[i][2] /= particles[i][4];
                particles[i][3] += particles[i][5];
                // From here on the y velocity is zero or below.
                if(particles[i][3] > 0) particles[i][3] = 0;
                // Life reaches 0 seven updates after spawning, which frees the slot.
                particles[i][6]--;
            }

            // Newly spawned particles count toward the box; ones that died in this update do not.
            if(particles[i][6] > 0)
            {
                int u = particles[i][0] >> 10;
                int v = particles[i][1] >> 10;
                // A lone particle at pixel (10, 20) gives a box from (8, 17) with width 4 and
                // height 6.
                minX = Math.min(minX, u - 2);
                minY = Math.min(minY, v - 3);
                maxX = Math.max(maxX, u + 2);
                maxY = Math.max(maxY, v + 3);
            }
        }

        originX = minX;
        originY = minY;
        width   = maxX - minX;
        height  = maxY - minY;
    }
}
