/*
 * Declares the operations that game code calls to drive the screen: camera following and
 * scrolling, placing actors, items, units, monsters and effects, animations, portraits, switches,
 * timers, notices, text, and weather, light or scene modes. Many actions come in pairs, where one
 * method starts the action and a matching boolean method reports whether it has finished, such as
 * scrollTo with scrollDone, walkTo with walkDone or startTimer with timerDone. A caller therefore
 * starts such an action and keeps polling its matching method, rather than assuming the action
 * completes within the call.
 */
package unnamed;

public interface GameScreen {
    void follow(int id);

    void focusCamera(int tileX, int tileY);

    void scrollTo(int tileX, int tileY, int speed);

    boolean scrollDone();

    void startDelay(int ticks);

    boolean delayDone();

    void addActor(int id, int recordId, int tileX, int tileY, int frame, String label, int kind, int list);

    void playEffect(int id, int recordId, int tileX, int tileY, int anim);

    void addItem(int id, int recordId, int tileX, int tileY, int range, int style);

    void addUnit(int id, int recordId, int tileX, int tileY, int hp, int level);

    void setOption(int option);

    void setAnimation(int id, int anim, int time, int mode);

    void moveActor(int id, int tileX, int tileY);

    void walkTo(int id, int tileX, int tileY, int speed);

    boolean walkDone(int id);

    void showPortrait(int id, int face, int frame);

    boolean portraitDone(int id);

    void turnSwitch(int id, int state);

    boolean switchTurned(int id);

    void setSwitchState(int id, int state);

    boolean switchSettled(int id);

    void startTimer(int id, int ticks);

    boolean timerDone(int id);

    void showNotice(int index, int ticks);

    boolean noticeDone();

    void loadTileData(int[][] cells);

    boolean tileDataLoaded();

    void setPendingValue(int value);

    void clearPendingValue();

    void showText(int index, int x, int y, int textMode, int ticks);

    boolean textDone();

    void setDarkMode(int mode);

    void setMessage(String text);

    void addMonster(int id, int recordId, int tileX, int tileY);

    void startWait(int ticks);

    void setSceneMode(int mode);

    boolean sceneModeDone();

    void setRain(int on);

    void setStars(int off);

    void setChapter(int chapter);

    void startPlayerAction(int action);

    boolean playerActionDone();

    void growLightColumn(int tileX, int tileY);

    boolean lightColumnGrown();

    void shrinkLightColumn();

    boolean lightColumnGone();

    void reloadMap();

    boolean mapReloaded();

    void showOrbit(int tileX, int tileY);

    boolean orbitDone();

    void flush();

    void setFacing(int id, int side);

    void askHeroName();

    void endGame();
}
