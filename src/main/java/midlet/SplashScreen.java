/*
 * Runs the startup sequence on a fixed 240 by 320 screen as a state machine that moves forward on
 * paint calls. State 0 shows the logos until more than 25 paints have passed, and state 1 adds the
 * sound prompt. State 2 plays the logo animation script, one row per paint. State 3 restores the
 * frame delay, runs any pending engine task and drops the splash images. State 4 shows a loading
 * bar and then sets finished. The constructor saves Timing.delay and forces it to 40, and each
 * script row then sets its own delay.
 */
package midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.GameDraw;

final class SplashScreen {
   /**
    * Package-visible; states 0, 2, 3 and 4 advance it themselves, while state 1 never changes it
    * in this class.
    */
   int state = 0;
   /**
    * Index of the next script row to draw in state 2.
    */
   private int step = 0;
   /**
    * Timing.delay from before the constructor changed it, put back in state 3.
    */
   private int savedTiming;
   private int tick;
   public boolean finished = false;
   private Image logo;
   private Image soundAskImage;
   private Image soundYesImage;
   private Image soundNoImage;
   private Image logoTop = null;
   private Image logoBottom = null;
   private Image background = null;
   private Image[] logoImages;
   private int screenWidth;
   private int screenHeight;
   private Image logoSmall;
   private Image loadingImage;
   private int loadingFrame;
   /**
    * x positions of the three animation columns.
    */
   private int[] columnX = new int[]{48, 120, 190};
   /**
    * Vertical offsets added to 155 for ordinary images; offsets[6] = 2 places an image at y 157.
    */
   private int[] offsets = new int[]{16, 14, 5, 1, -3, -2, 2};
   /**
    * Marker values that replace the offset when a column's image is 5; codes[3] matches no branch,
    * so it draws nothing.
    */
   private int[] codes;
   // Per step: image and vertical offset for each of the three columns, then the frame delay.
   private int[][] script;

   /**
    * The first row, {2, 2, 0, 2, 1, 2, 500}, draws images 2, 0 and 1 at y 157 and sets the delay
    * to 500; the last row holds for 2000.
    */
   protected SplashScreen(GameCanvas canvas, int width, int height) {
      super();
      int[] offsetTable = new int[]{16, 12, 2, -8, -12};
      this.codes = new int[]{18, 15, -2, 0};
      this.script = new int[][]{{2, this.offsets[6], 0, this.offsets[6], 1, this.offsets[6], 500}, {2, this.offsets[2], 0, this.offsets[2], 1, this.offsets[2], 40}, {2, this.offsets[1], 0, this.offsets[1], 1, this.offsets[1], 40}, {2, this.offsets[0], 0, this.offsets[0], 1, this.offsets[0], 40}, {-1, this.codes[0], -1, this.codes[0], -1, this.codes[0], 40}, {-1, this.codes[0], 5, this.codes[0], -1, this.codes[0], 40}, {-1, this.codes[0], 5, this.codes[1], -1, this.codes[0], 40}, {-1, this.codes[0], 5, this.codes[2], -1, this.codes[0], 40}, {-1, this.codes[0], 5, this.codes[3], -1, this.codes[0], 40}, {-1, this.codes[0], 5, this.codes[0], -1, this.codes[0], 40}, {-1, this.codes[0], 5, this.codes[1], 5, this.codes[0], 40}, {-1, this.codes[0], 5, this.codes[2], 5, this.codes[1], 40}, {5, this.codes[0], 5, this.codes[3], 5, this.codes[2], 40}, {5, this.codes[1], 5, this.codes[0], 5, this.codes[3], 40}, {5, this.codes[2], 5, this.codes[1], 5, this.codes[0], 40}, {5, this.codes[3], 5, this.codes[2], 5, this.codes[1], 40}, {5, this.codes[0], 5, this.codes[3], 5, this.codes[2], 40}, {5, this.codes[1], 5, this.codes[0], 5, this.codes[3], 40}, {5, this.codes[2], 2, this.offsets[0], 5, this.codes[0], 40}, {5, this.codes[3], 2, this.offsets[1], 5, this.codes[1], 40}, {5, this.codes[0], 2, this.offsets[2], 5, this.codes[2], 40}, {5, this.codes[1], 2, this.offsets[3], 5, this.codes[3], 40}, {5, this.codes[2], 2, this.offsets[4], 5, this.codes[0], 40}, {5, this.codes[3], 2, this.offsets[5], 5, this.codes[1], 40}, {3, this.offsets[0], 2, this.offsets[6], 5, this.codes[2], 40}, {3, this.offsets[1], 2, this.offsets[6], 5, this.codes[3], 40}, {3, this.offsets[2], 2, this.offsets[6], 5, this.codes[0], 40}, {3, this.offsets[3], 2, this.offsets[6], 5, this.codes[1], 40}, {3, this.offsets[4], 2, this.offsets[6], 5, this.codes[2], 40}, {3, this.offsets[5], 2, this.offsets[6], 5, this.codes[3], 40}, {4, this.offsets[0], 2, this.offsets[6], 3, this.offsets[6], 40}, {4, this.offsets[1], 2, this.offsets[6], 3, this.offsets[6], 40}, {4, this.offsets[2], 2, this.offsets[6], 3, this.offsets[6], 40}, {4, this.offsets[6], 2, this.offsets[6], 3, this.offsets[6], 2000}};
      short[] easeTable = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231, 232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254, 254, 254, 254, 254, 255};
      this.screenWidth = 240;
      this.screenHeight = 320;
      this.savedTiming = Timing.delay;
      Timing.delay = 40;
      this.loadImages();
   }

   protected final void paint(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      switch(this.state) {
      case 0:
         graphics.drawImage(this.logo, this.screenWidth / 2, 6, 17);
         graphics.drawImage(this.logoSmall, this.screenWidth / 2, this.screenHeight / 3 + 60, 3);
         // tick counts paints from 0, so the switch happens on the 27th paint, which still draws
         // this screen.
         if (this.tick > 25) {
            ++this.state;
         }
         break;
      case 1:
         graphics.drawImage(this.logo, this.screenWidth / 2, 6, 17);
         graphics.drawImage(this.logoSmall, this.screenWidth / 2, this.screenHeight / 3 + 60, 3);
         // Anchors 36 and 40 pin these images by their bottom-left and bottom-right corners; 17 is
         // top-centre and 3 centres both ways.
         graphics.drawImage(this.soundAskImage, 0, this.screenHeight, 36);
         graphics.drawImage(this.soundYesImage, 10, this.screenHeight - 3, 36);
         graphics.drawImage(this.soundNoImage, this.screenWidth - 10, this.screenHeight - 3, 40);
         break;
      case 2:
         int[] topOffsets = new int[]{0, -1, -1};
         // Sets the clip to the size it already has, 240 by 320, then fills it with a solid colour
         // under the background.
         graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
         graphics.drawImage(this.background, 0, 0, 0);

         for(int column = 0; column < 3; ++column) {
            // column << 1 picks the column's image index and the next value its offset; an index
            // of -1 leaves the column empty.
            if (this.script[this.step][column << 1] != -1) {
               int x = this.columnX[column];
               // Images 3 and 4 always sit at the first and last column x, whichever column names
               // them.
               if (this.script[this.step][column << 1] == 3) {
                  x = this.columnX[0];
               } else if (this.script[this.step][column << 1] == 4) {
                  x = this.columnX[2];
               }

               // Image 5 treats the second value as a marker: codes[0] draws logoTop at y 128
               // nudged by topOffsets, codes[1] draws logoImages[5] centred at 155, and codes[2]
               // draws logoBottom at 127.
               if (this.script[this.step][column << 1] == 5) {
                  if (this.script[this.step][(column << 1) + 1] == this.codes[0]) {
                     graphics.drawImage(this.logoTop, x + topOffsets[column], 128, 17);
                  } else if (this.script[this.step][(column << 1) + 1] == this.codes[1]) {
                     graphics.drawImage(this.logoImages[this.script[this.step][column << 1]], x, 155, 3);
                  } else if (this.script[this.step][(column << 1) + 1] == this.codes[2]) {
                     graphics.drawImage(this.logoBottom, x, 127, 17);
                  }
               } else {
                  graphics.drawImage(this.logoImages[this.script[this.step][column << 1]], x, this.script[this.step][(column << 1) + 1] + 155, 3);
               }
            }
         }

         // Each row sets the shared delay from its seventh value; once all 34 rows are drawn, the
         // next paint enters state 3.
         Timing.delay = this.script[this.step][6];
         ++this.step;
         if (this.step >= this.script.length) {
            ++this.state;
         }
         break;
      case 3:
         // Runs for a single paint: it releases every splash image before loading the
         // loading-screen image.
         Timing.delay = this.savedTiming;
         if (GameEngine.pendingTask != null) {
            GameEngine.pendingTask.execute();
         }

         this.logo = null;
         this.soundAskImage = null;
         this.soundYesImage = null;
         this.soundNoImage = null;
         this.logoSmall = null;
         this.background = null;
         this.logoImages = null;
         this.logoTop = null;
         this.logoBottom = null;
         this.loadingFrame = 0;
         this.loadingImage = GameDraw.loadImage("/ui/load");
         ++this.state;
         break;
      case 4:
         if (this.loadingImage != null) {
            GraphicsUtil.drawFrameBox(0, 0, 240, 320, 0);
            // Subtraction binds before the shift, so an image 200 wide gives left = 20, which
            // centres it.
            int left = 240 - this.loadingImage.getWidth() >> 1;
            GraphicsUtil.clearScreen();
            GameDraw.setColor(2814496);
            GameDraw.drawImageAt(this.loadingImage, left, 140);
            // The bar width is 0 for frames 0 to 3 and 104 on frame 4; the frame count reaching 5
            // ends the splash.
            GameDraw.fillRect(left + 23, 198, (this.loadingFrame >> 2) * 104, 4);
         }

         ++this.loadingFrame;
         if (this.loadingFrame >= 5) {
            this.loadingImage = null;
            this.finished = true;
         }
         break;
      default:
         break;
      }

      ++this.tick;
   }

   /**
    * Also resets state and finished, so the sequence starts from state 0 once the images are
    * loaded.
    */
   private void loadImages() {
      this.logo = GameDraw.loadImage("/gameLogo");
      this.soundAskImage = GameDraw.loadImage("/soundAsk2");
      this.soundYesImage = GameDraw.loadImage("/soundAskYes");
      this.soundNoImage = GameDraw.loadImage("/soundAskNo");
      this.logoSmall = GameDraw.loadImage("/logo2.png");
      this.background = GameDraw.loadImage("/bg");
      this.logoImages = new Image[6];

      for(int index = 0; index < this.logoImages.length; ++index) {
         // Loads /logo0 to /logo5, indexed by a script row's image value.
         this.logoImages[index] = GameDraw.loadImage(new StringBuffer().append("/logo").append(index).toString());
      }

      this.logoTop = GameDraw.loadImage("/logo51");
      this.logoBottom = GameDraw.loadImage("/logo52");
      this.state = 0;
      this.finished = false;
   }
}
