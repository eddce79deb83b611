/*
 * Animates a trail moving along a polyline of points, measuring length as the larger of the x and
 * y differences. Each advance call moves the head two units, tracked as a point index plus carry,
 * the distance covered from that point toward the next. drawPath walks backwards from the head,
 * drawing segment pieces until budget, the visible trail length, is used up. In mode 0 the path
 * loops and each step is a single pixel. In mode 1 each step paints the animated tile, and the
 * walk stops at the last point; advance then shrinks the budget to zero and sets state 2.
 */
package midlet;

import unnamed.AnimatedTile;
import unnamed.GameDraw;
import unnamed.TiledSprite;

/**
 * Class used to display an animated snake based on a path.
 * 
 */
public final class PathWalker
{
    /**
     * Point coordinates copied from the constructor data, unscaled; drawPath multiplies by scale
     * and adds the offset.
     */
    private short[] xs;
    private short[] ys;

    private int     index;
    private short   carry;

    private int     offsetX;
    private int     offsetY;
    private int     scale = 1;
    /**
     * Passed to GameDraw.setColor before drawing; fadeTimer, counted down once per drawPath,
     * restores it to 32768 on reaching zero.
     */
    private int     alpha = 32768;
    private int     fadeTimer = 0;

    private byte    mode;
    /**
     * States 0 and 2 make advance and drawPath return at once, so a caller must set another state
     * to start the walk.
     */
    private byte    state = 0;
    private int     budget;
    private boolean finished;

    private AnimatedTile painter;

    /**
     * Shared by every walker; when false, drawPath still walks the trail but plots nothing and
     * leaves the tile animation still.
     */
    public static boolean drawEnabled;

    /**
     * Each data row needs at least two entries, x then y; the tile set is wrapped in an
     * AnimatedTile that is used only in mode 1.
     */
    public PathWalker(short[][] data, byte mode, TiledSprite tileSet)
    {
        painter = new AnimatedTile(tileSet);

        xs = new short[data.length];
        ys = new short[data.length];
        for(int i = 0; i < data.length; i++)
        {
            xs[i] = data[i][0];
            ys[i] = data[i][1];
        }
        this.mode = mode;
        this.budget = 0;
    }

    public final void setState(byte s)
    {
        state = s;
    }

    public final byte getState()
    {
        return state;
    }

    public final void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }

    private int nextIndex(int i)
    {
        // Pre-increments before the modulo, so the last index wraps to 0.
        return ++i % xs.length;
    }

    private int prevIndex(int i)
    {
        int nl = xs.length;
        // Adding the length keeps the operand non-negative, so 0 maps to the last index.
        return (i + nl - 1) % nl;
    }

    private static int distance(int ax, int ay, int bx, int by)
    {
        // From (0, 0) to (3, 5) this gives 5, which is also the number of pixel steps drawPath
        // takes along that segment.
        return GameDraw.max
        (
            GameDraw.abs(bx - ax),
            GameDraw.abs(by - ay)
        );
    }

    public final void advance()
    {
        if(state == 0 || state == 2) return;

        // Once the end is reached, the trail shrinks by 2 per call; at zero the walker rewinds to
        // the first point and enters state 2.
        if(finished)
        {
            if(budget > 0)
            {
                budget -= 2;
                if(budget < 0) budget = 0;
            }

            if(budget == 0)
            {
                budget   = 0;
                carry    = 0;
                index    = 0;
                finished = false;
                state    = 2;
            }
            return;
        }
        else if(budget <= 0)
        {
            // Starting from 0 this gives 2, capped to 1; since the branch runs only while budget
            // is at most 0, budget then stays at 1.
            budget += 2;
            if(budget > 1) budget = 1;
        }

        int ni = this.nextIndex(index);
        int segmentLength = distance(xs[index], ys[index], xs[ni], ys[ni]);

        // With segments of length 5, carry goes 2, 4, then 6, so the head moves to the next point
        // with carry 1. A zero-length segment is passed in the same call, since any carry covers
        // it.
        carry += 2;
        while(carry >= segmentLength)
        {
            carry -= segmentLength;
            index = ni;

            if(mode == 1)
            {
                // Stop once the last point of the path is reached
                if(index == (xs.length - 1))
                {
                    finished = true;
                    // Any overshoot past the last point is taken out of the trail.
                    budget -= carry;
                    if(budget < 0) 
                    {
                        budget = 0;
                    }
                    carry = 0;
                    return;
                }
            }

            ni = nextIndex(index);
            segmentLength = distance(xs[index], ys[index], xs[ni], ys[ni]);
        }
    }

    public final void drawPath()
    {
        if(state == 0 || state == 2) return;

        int oLen;
        int pi;
        int x, y;
        int ni;
        int x3, y3;

        // pi is the back point of the first piece and ni its front, x trims length from the pi end
        // and y from the ni end, and oLen is the trail length covered so far.
        if(carry != 0) // Partway along the current segment
        {
            pi = index;
            ni = nextIndex(pi);
            oLen = distance(xs[pi], ys[pi], xs[ni], ys[ni]);

            if(carry <= budget)
            {
                x      = 0;
                y      = oLen - carry;
                oLen   = carry;
            }
            else
            {
                // The trail is shorter than the distance covered, so only the budget-long piece
                // just behind the head is kept.
                x = carry - budget;
                y = oLen - carry;
                oLen = budget;
            }
        }

        else // On a path point: start with the segment leading to it
        {
            pi = prevIndex(index);
            ni = index;
            oLen = distance(xs[pi], ys[pi], xs[ni], ys[ni]);

            // With budget 1 and a previous segment of length 5, x becomes 4, so only the last unit
            // before the head point is drawn.
            if(oLen <= budget)
            {
                x = 0;
                y = 0;
            }
            else
            {
                x = oLen - budget;
                y = 0;
                oLen = budget;
            }
        }

        if(fadeTimer > 0)
        {
            if(--fadeTimer == 0)
            {
                alpha = 32768;
            }
        }

        GameDraw.setColor(alpha);

        // Walk backwards along the path until the budget is used up
        while(oLen <= budget)
        {
            if(drawEnabled)
            {
                int ax = xs[ni] * scale + offsetX;
                int ay = ys[ni] * scale + offsetY;
                int bx = xs[pi] * scale + offsetX;
                int by = ys[pi] * scale + offsetY;

                {
                    int t0  = x * scale;
                    int t1  = y * scale;

                    int x0  = bx;
                    int y0  = by;
                    int x1  = ax;
                    int y1  = ay;

                    int x2  = x1 - x0;
                    int y2  = y1 - y0;
                    // Zero-length segments use 1, which keeps the division below defined.
                    int len = GameDraw.max(GameDraw.abs(x2), GameDraw.abs(y2));
                    if (len == 0) len = 1;

                    // t * m / 10000 approximates t / len in fixed point; for len 3, m is 3333 and
                    // step 2 lands at 0.6666 of the way.
                    int m   = 10000 / len;
                    // Steps skip x pixels at the pi end and y pixels at the ni end, both scaled.
                    for(int t = t0; t < len - t1; t++)
                    {
                        int ox  = (x0 * 10000 + t * m * x2) / 10000;
                        int oy  = (y0 * 10000 + t * m * y2) / 10000;

                        x3 = ox;
                        y3 = oy;

                        switch(mode)
                        {
                            case 0:
                            {
                                GameDraw.drawLine(x3, y3, x3, y3);
                                break;
                            }

                            case 1:
                            {
                                // Each plotted step also advances the tile's animation, so frames
                                // follow the drawn pixels.
                                painter.paint(GameCanvas.graphics, x3, y3);
                                painter.advance();
                                break;
                            }
                        }
                    }
                }
            }

            // The budget is met exactly, so the trail ends on this segment.
            if(oLen == budget) break;

            ni = pi;
            // Moves one segment back, wrapping from the first point to the last one, in either
            // mode.
            pi = prevIndex(pi);

            int d = distance(xs[pi], ys[pi], xs[ni], ys[ni]);
            if((oLen + d) <= budget)
            {
                oLen += d;
                x = 0;
                y = 0;
            }
            else
            {
                // Only budget - oLen of this segment fits, so the rest, at the pi end, is trimmed.
                x = d - (budget - oLen);
                y = 0;
                oLen  = budget;
            }
        }
    }
};
