/*
 * Runs a 240 by 320 SplashScreen. handleInput moves the splash on from state 1 when either of two
 * key masks or a bottom-corner tap arrives, and the first of these also starts a music track.
 * renderFrame blacks out the screen, then paints the splash and counts frames until the splash
 * reports finished.
 */
package midlet;

import javax.microedition.lcdui.Graphics;
import unnamed.KeyState;

public final class GameScreen
{
    SplashScreen screen;
    private int frameCount;
    
    public GameScreen(GameCanvas canvas)
    {
        GameCanvas canvas2 = canvas;
        GameScreen self = this;
        self.frameCount = 0;
        self.screen = new SplashScreen(canvas2, 240, 320);
    }

    public final void handleInput(KeyState keys)
    {
        SplashScreen screen = this.screen;
        KeyState input = keys;
        SplashScreen current = screen;
        switch (screen.state)
        {
        case 1:
            // Both checks run in the same call, so if both hold, the state rises by two.
            if (input.isKeyPressed(4096) || GameCanvas.isBottomLeftTap())
            {
                GameEngine.pendingMusic = true;
                GameEngine.musicId = 6;
                GameEngine.playTrack("/sound1", 1);
                current.state++;
            }

            if (input.isKeyPressed(8192) || GameCanvas.isBottomRightTap())
                current.state++;

            break;

        default:
            break;
        }
    }

    public final boolean renderFrame(Graphics g)
    {
    	g.setClip(0, 0, 240, 320);
    	g.setColor(0);
    	g.fillRect(0, 0, 240, 320);
        if (screen.finished) return true;
        screen.paint(g);
        frameCount++;
        return false;
    }
}
