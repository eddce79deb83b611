/*
 * Builds a stack of light pairs and lights them one pair at a time. The constructor adds count
 * rows upward from (x, y). Each row adds two PathWalker objects that share one tile texture, so
 * pair p sits at list indices 2p and 2p+1. Only pair 0 is switched on at the start. Each update
 * call advances and draws every walker. When both walkers of a pair report state 2, that pair goes
 * to state 0 and the next pair, wrapping to 0, is switched on.
 */
package midlet;

import unnamed.ObjectList;
import unnamed.TiledSprite;

public final class LightGrid {
   private ObjectList lights;
   private TiledSprite lightTexture;
   /**
    * Each pattern is one two-value row of the short[][] given to a PathWalker. G to L repeat A to
    * F except for the second value in H, I, K and L.
    */
   private static final short[] patternA = new short[]{7, 17};
   private static final short[] patternB = new short[]{13, 14};
   private static final short[] patternC = new short[]{12, 11};
   private static final short[] patternD = new short[]{7, 7};
   private static final short[] patternE = new short[]{3, 9};
   private static final short[] patternF = new short[]{2, 12};
   private static final short[] patternG = new short[]{7, 17};
   private static final short[] patternH = new short[]{13, 12};
   private static final short[] patternI = new short[]{12, 9};
   private static final short[] patternJ = new short[]{7, 7};
   private static final short[] patternK = new short[]{3, 11};
   private static final short[] patternL = new short[]{2, 14};

   public LightGrid(int x, int y, int count) {
      super();
      this.lights = new ObjectList();
      this.lightTexture = GraphicsUtil.openTileFile("/effect/light");

      // Each row adds a pair of lights; even and odd rows use different paths.
      for(int index = 0; index < count; ++index) {
         if (index % 2 == 0) {
            // Rows climb 5 pixels each, so with y = 200, row 2 sits at 190.
            int rowY = y - index * 5;
            PathWalker first;
            (first = new PathWalker(new short[][]{patternA, patternB, patternC, patternD}, (byte)1, this.lightTexture)).setOffset(x, rowY);
            this.lights.add(first);
            PathWalker second;
            (second = new PathWalker(new short[][]{patternA, patternF, patternE, patternD}, (byte)1, this.lightTexture)).setOffset(x, rowY);
            this.lights.add(second);
         } else {
            int rowY = y - index * 5;
            PathWalker first;
            (first = new PathWalker(new short[][]{patternG, patternH, patternI, patternJ}, (byte)1, this.lightTexture)).setOffset(x, rowY);
            this.lights.add(first);
            PathWalker second;
            (second = new PathWalker(new short[][]{patternG, patternL, patternK, patternJ}, (byte)1, this.lightTexture)).setOffset(x, rowY);
            this.lights.add(second);
         }
      }

      this.setPairOn(0);
   }

   /**
    * Pair p owns slots 2p and 2p+1 because the constructor adds each row's two walkers back to
    * back.
    */
   private void setPairOn(int pair) {
      ((PathWalker)this.lights.get(pair << 1)).setState((byte)1);
      ((PathWalker)this.lights.get((pair << 1) + 1)).setState((byte)1);
   }

   public final void update() {
      int pairCount = this.lights.size() / 2;

      for(int pair = 0; pair < pairCount; ++pair) {
         ((PathWalker)this.lights.get(pair << 1)).advance();
         ((PathWalker)this.lights.get(pair << 1)).drawPath();
         ((PathWalker)this.lights.get((pair << 1) + 1)).advance();
         ((PathWalker)this.lights.get((pair << 1) + 1)).drawPath();
         if (((PathWalker)this.lights.get(pair << 1)).getState() == 2 && ((PathWalker)this.lights.get((pair << 1) + 1)).getState() == 2) {
            ((PathWalker)this.lights.get(pair << 1)).setState((byte)0);
            ((PathWalker)this.lights.get((pair << 1) + 1)).setState((byte)0);
            // With three pairs, pair 1 finishing turns on pair 2 and, being odd, pair 0 again;
            // pair 2 finishing wraps to pair 0 only.
            this.setPairOn((pair + 1) % pairCount);
            if (pair % 2 != 0) {
               this.setPairOn(pair - 1);
            }
         }
      }

   }
}
