package unnamed;

/**
 * Only declarations, all implicitly public and abstract, so an implementing class must supply
 * every method.
 */
public interface GameScreen {
    void selectMenu(int offset);

    void moveCursor(int position, int status);

    void drawSprite(int status, int y, int alpha);

    boolean isRunning();

    void setVolume(int volume);

    boolean isPaused();

    void drawText(int width, int count, int visibleCount, int startY, int endY, String textColor, int bgColor, int r);

    void drawRect(int x, int y, int width, int height, int rgb);

    void fillRect(int x, int y, int width, int height, int rgb, int r);

    void drawLine(int x1, int y1, int x2, int y2, int rgb, int r);

    void playSound(int soundId);

    void drawImage(int imageId, int x, int y, int flags);

    void drawTile(int tileId, int alpha, int rgb);

    void drawArea(int top, int bgColor, int startY, int endY);

    boolean hasFlag(int flag);

    void fillTile(int tileId, int alpha, int rgb);

    boolean isPressedKey(int keyIndex);

    void setPosition(int x, int y);

    boolean isSelected(int index);

    void setScroll(int start, int end);

    boolean isVisible(int index);

    void setSize(int width, int height);

    boolean isEnabled(int index);

    void setOffset(int h, int delta);

    boolean isLoaded();

    void setPalette(int[][] palette);

    boolean isFinished();

    void setState(int delay);

    void reset();

    void drawFrameRect(int offset, int type, int width, int height, int alpha);

    boolean isActive();

    void setSpeed(int delay);

    void loadResource(String name);

    void drawBox(int x, int y, int width, int height);

    void setDelay(int frames);

    void setLevel(int value);

    boolean canContinue();

    void setScore(int flag);

    void setLives(int volume);

    void setTimer(int delta);

    void setHealth(int index);

    boolean isGameOver();

    void moveTo(int x, int y);

    boolean hasNext();

    void stop();

    boolean isDone();

    void advance();

    boolean isBlocked();

    void setBounds(int offset, int category);

    boolean isReady();

    void flush();

    void setCamera(int startFrame, int type);

    void rewind();

    void clearScreen();
}
