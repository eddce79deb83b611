/*
 * Provides the start-and-poll steps that drive a scripted scene: each start method records a
 * target or a counter, and a matching done method is called once per tick until it returns true.
 * Camera scrolling, actor walks, timers, switch transitions, text display, player actions and the
 * light column each keep their own fields or ObjectList here, keyed by id where several can run at
 * once. A start call must come before its poll, for example walkTo before walkDone, turnSwitch
 * before switchTurned and showText before textDone. When game.fastForward is set, most polls jump
 * their counter or position to the end and return true on that call.
 */
package midlet;

import unnamed.GameDraw;
import unnamed.GameScreen;
import unnamed.ObjectList;

// 场景控制屏幕
public final class GameMenuScreen implements GameScreen {
    private GameEngine game;
    private int viewX;        // 镜头滚动目标X
    private int viewY;        // 镜头滚动目标Y
    private int scrollSpeed;     // 滚动到指定地点的移动速度
    /**
     * Integer.MIN_VALUE means no selection; follow sets an id here, while scrollTo, focusCamera
     * and startWait reset it.
     */
    public int selectedId = Integer.MIN_VALUE;   // 当前选定的NPC ID
    public boolean scrolling;     // 滚动未完成
    /**
     * walkTo appends here and walkDone removes the entry on arrival; lookups take the first entry
     * with a matching id, so a second walkTo for the same id waits behind the first.
     */
    public ObjectList movePoints = new ObjectList();     // 移动点集合  int[]{id,目标坐标,是否纵向移动}
    private int waitTicks;      // 等待刻度
    private int timeLeft;      // 显示对话提示窗口的等待刻度
    private int boxWidth = 200;     // 提示窗口的宽度
    private int boxHeight;		 // 提示窗口的高度
    /**
     * Worked from the initial width: (240 - 200) >> 1 = 20, so the box is centred in 240 pixels.
     */
    private int boxX = (240 - boxWidth) >> 1;		// 提示窗口的X坐标
    public String message;        // 当前显示的文本
    public boolean loadPending;      // 等待加载完成标志
    private int drawX;            // 绘制文本的X坐标
    private int drawY;        // 绘制文本的Y坐标
    private int lineWidth;		// 逐字显示时每行的最大宽度
    private int mode;           // 文本显示方式 0直接显示 1逐字显示
    private int counter;         //绘制完成后，文本等待的刻度
    private int charCount;		// 当前行已显示的字符数
    private int lineIndex; //自动换行时所需的行索引
    private int[][] lineRanges;// 每行的起始位置和长度
    private int typeDelay;   // 两个字符之间的等待刻度
    private String fullText;// 文本内容
    public boolean hasPending;	// 已设置待处理值
    public int pendingValue;		// 待处理值
    /**
     * startTimer adds entries here and timerDone counts the first entry with a matching id down,
     * removing it when it reaches 0.
     */
    public ObjectList timedEffects = new ObjectList();// 计时项 int[]{id,剩余刻度}
    /**
     * turnSwitch queues an entry here with GraphicsUtil.scaleFour ticks, and switchTurned counts
     * it down once the switch has settled.
     */
    public ObjectList activeTasks = new ObjectList();	// 状态切换等待项 int[]{id,剩余刻度}

    private int state;		// 当前动作类型
    private int repeats;		// 剩余重复次数
    /**
     * -1 is idle, 0 is growing (set by growLightColumn) and 1 is shrinking (set by
     * shrinkLightColumn); lightColumnGrown does nothing unless this is 0.
     */
    private int phase = -1;
    private int currentY;
    private int centerX;
    private int targetY;
    private int animStep;
    /**
     * The column widens over 15 steps once its height is reached, and it grows taller by 15 pixels
     * per tick until then.
     */
    private int animSteps = 15;
    private int stepSize = 15;
    /**
     * Cached ARGB fills for the two rectangles drawn by lightColumnGone, rebuilt only when size,
     * colour or alpha change.
     */
    private int[] fillBuffer;
    private int[] trailBuffer;
    private int fillBufferW;
    private int fillBufferH;
    private int trailBufferW;
    private int trailBufferH;
    private int frameTimer;

    public GameMenuScreen(GameEngine game) {
        this.game = game;
    }

    /***
     * 使镜头滚动到指定格子的位置
     * @param tileX 格子列
     * @param tileY 格子行
     * @param speed 滚动速度
     */
    public final void scrollTo(int tileX, int tileY, int speed) {
        // Unlike follow, the selection is cleared so no actor stays the camera's focus.
        this.setViewTarget(tileX, tileY, speed);
        this.selectedId = Integer.MIN_VALUE;
    }

    private void setViewTarget(int tileX, int tileY, int speed) {
        // The target is taken four rows above the requested tile before conversion to pixels.
        tileY -= 4;
        int column = tileX;
        // The tile's pixel position plus 8 is used as its centre and 120 is subtracted so that
        // centre lands 120 pixels from the left edge; if tileToPixel gives 400, viewX is 288.
        this.viewX = GraphicsUtil.tileToPixel(tileX) + 8 - 120;
        this.viewY = StageLogic.toScreenY(tileY) - 146;
        // Only the lower bound is clamped here; any limit at the far map edge is left to
        // moveCamera.
        this.viewX = this.viewX < 0 ? 0 : this.viewX;
        this.viewY = this.viewY < 0 ? 0 : this.viewY;
        this.scrollSpeed = speed;
        this.scrolling = true;
    }

    /**
     * Moves the camera at most scrollSpeed pixels per axis toward viewX/viewY on each call. With
     * viewX - cameraX = 23 and speed 5, dx is 5; with a gap of 3, dx is 3. Completion is judged by
     * whether the camera actually moved, so a target the camera cannot reach still ends the scroll
     * once moveCamera stops changing cameraX and cameraY.
     */
    public final boolean scrollDone() {
        int dx = this.viewX - MapScreen.cameraX;
        if (dx < 0) {
            dx = dx < -this.scrollSpeed ? -this.scrollSpeed : dx;
        } else if (dx > 0) {
            dx = dx > this.scrollSpeed ? this.scrollSpeed : dx;
        }
        int dy = this.viewY - MapScreen.cameraY;
        if (dy < 0) {
            dy = dy < -this.scrollSpeed ? -this.scrollSpeed : dy;
        } else if (dy > 0) {
            dy = dy > this.scrollSpeed ? this.scrollSpeed : dy;
        }
        int oldX = MapScreen.cameraX;
        int oldY = MapScreen.cameraY;
        this.game.camera.moveCamera(dx, dy);
        this.scrolling = (oldX != MapScreen.cameraX) || (oldY != MapScreen.cameraY);
        if (!this.scrolling) {
            return true;
        }
        return false;
    }

    /**
     * Sets the camera target directly, using the tile centre with no four-row offset and no
     * scrolling through scrollDone.
     */
    public final void focusCamera(int tileX, int tileY) {
        this.selectedId = Integer.MIN_VALUE;
        MapScreen camera = this.game.camera;
        int column = tileX;
        camera.setCameraTarget(GraphicsUtil.tileToPixel(tileX) + 8, StageLogic.toScreenY(tileY));
    }

    /**
     * Queues a one-axis move toward a tile. Actors found by findActor are tried first, then units
     * from findSprite. An actor already in the target column moves vertically to the row's screen
     * Y, and any other actor moves horizontally to the column centre. Units always move
     * horizontally.
     */
    public final void walkTo(int id, int tileX, int tileY, int speed) {
        int vertical = 0;
        Sprite sprite = this.game.findActor(id);
        if (sprite != null) {
            int target;
            // Vertical motion is chosen only when the column already matches; a move that changes
            // both column and row needs two walkTo/walkDone rounds.
            if (GraphicsUtil.pixelToTileIndex(sprite.posX) == tileX) {
                vertical = 1;
                target = StageLogic.toScreenY(tileY);
            } else {
                int column = tileX;
                target = GraphicsUtil.tileToPixel(tileX) + 8;
            }
            int[] item = new int[]{id, target, vertical};
            this.movePoints.add(item);
            // The per-tick step is kept on the sprite itself, and walkDone adds or subtracts it
            // each tick.
            sprite.count = speed;
            if (vertical == 1) {
                this.game.setAvatarState(sprite, sprite.facing);
            } else if (sprite.posX < target) {
                this.game.setAvatarState(sprite, (byte) 3);
            } else {
                this.game.setAvatarState(sprite, (byte) 2);
            }
        } else {
            GameState2 unit = this.game.findSprite(id);
            if (unit != null) {
                int column = tileX;
                int target = GraphicsUtil.tileToPixel(tileX) + 8;
                int[] item = new int[]{id, target, 0};
                this.movePoints.add(item);
                // The unit's direction is fixed here and walkDone relies on it to choose which
                // bound to test, because it does not recompute the side.
                if (unit.maxX < target) {
                    unit.direction = 3;
                } else {
                    unit.direction = 2;
                }
                // No speed is stored for units; walkDone advances them with unit.speed.
                this.game.unitController.setState(unit, (byte) 5);
            }
        }
    }

    /**
     * Advances one walk started by walkTo and returns true on the tick it arrives, after removing
     * the move point and returning the mover to an idle state. Without a move point for the id,
     * both the target and the vertical flag read as 0. Example: posX 100, target 108, count 5
     * gives 105 (false), then 110, which is snapped to 108 and returns true.
     */
    public final boolean walkDone(int id) {
        Sprite sprite = this.game.findActor(id);
        if (sprite != null) {
            Sprite mover = sprite;
            GameMenuScreen menu = this;
            // Avatar move points are looked up and removed by the sprite's id.
            // An id of -1 marks a path where posX is not stepped here; walkPlayer runs instead and
            // the player idles on arrival.
            int target = menu.findMoveValue(mover.id, 1);
            int vertical;
            // A flag of 0 means horizontal motion on posX; any other value means vertical motion
            // on posY.
            if ((vertical = menu.findMoveValue(mover.id, 2)) == 0) {
                if (mover.posX < target) {
                    if (mover.id == -1) {
                        menu.game.walkPlayer(menu.game.walkStep, mover.facing);
                    } else {
                        mover.posX += mover.count;
                    }
                    // Snapping to the target avoids overshoot when the step does not divide the
                    // distance.
                    if (mover.posX >= target) {
                        mover.posX = target;
                        if (mover.id == -1) {
                            menu.game.setPlayerState((byte) 0);
                        } else {
                            menu.game.setAvatarAnim(mover, 0, mover.facing);
                        }
                        menu.removeMovePoint(mover.id);
                        return true;
                    }
                } else {
                    if (mover.id == -1) {
                        menu.game.walkPlayer(menu.game.walkStep, mover.facing);
                    } else {
                        mover.posX -= mover.count;
                    }
                    if (mover.posX <= target) {
                        mover.posX = target;
                        if (mover.id == -1) {
                            menu.game.setPlayerState((byte) 0);
                        } else {
                            menu.game.setAvatarAnim(mover, 0, mover.facing);
                        }
                        menu.removeMovePoint(mover.id);
                        return true;
                    }
                }
            } else if (mover.posY < target) {
                // Vertical moves have no player branch and always step posY by the stored count.
                mover.posY += mover.count;
                if (mover.posY >= target) {
                    mover.posY = target;
                    menu.game.setAvatarAnim(mover, 0, mover.facing);
                    menu.removeMovePoint(mover.id);
                    return true;
                }
            } else {
                mover.posY -= mover.count;
                if (mover.posY <= target) {
                    mover.posY = target;
                    menu.game.setAvatarAnim(mover, 0, mover.facing);
                    menu.removeMovePoint(mover.id);
                    return true;
                }
            }
            return false;
        } else {
            GameState2 unit = this.game.findSprite(id);
            if (unit != null) {
                int target = this.findMoveValue(id, 1);
                // Direction 3 is the larger-x side set by walkTo, so arrival is tested with >=;
                // otherwise it is tested with <=.
                if (unit.direction == 3) {
                    this.game.unitController.getMoveDistance(unit, unit.speed);
                    if (unit.maxX >= target) {
                        this.game.unitController.setState(unit, (byte) 0);
                        this.removeMovePoint(id);
                        return true;
                    }
                } else {
                    this.game.unitController.getMoveDistance(unit, unit.speed);
                    if (unit.maxX <= target) {
                        this.game.unitController.setState(unit, (byte) 0);
                        this.removeMovePoint(id);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns field index of the first move point whose id matches; index 1 is the target pixel
     * and index 2 is the vertical flag. When no entry matches it logs the id and returns 0.
     */
    private int findMoveValue(int id, int index) {
        for (int i = 0; i < this.movePoints.size(); ++i) {
            int[] point = (int[]) this.movePoints.get(i);
            if (point[0] == id) {
                return point[index];
            }
        }
        System.out.println("未找到指定NPC移动点   " + id);
        return 0;
    }

    /**
     * Removes only the first matching entry, which matches the one findMoveValue read.
     */
    private void removeMovePoint(int id) {
        for (int i = 0; i < this.movePoints.size(); ++i) {
            int[] point = (int[]) this.movePoints.get(i);
            if (point[0] == id) {
                this.movePoints.removeAt(i);
                return;
            }
        }
    }

    public final void setAnimation(int id, int anim, int time, int mode) {
        this.game.screen.setFrameOf(id, anim, time, mode);
    }

    public final void setOption(int option) {
        this.game.screen.setOption(option);
    }

    /**
     * Marks the id as selected and scrolls the camera toward it at speed 5, converting the pixel
     * position back to tiles. setViewTarget then applies its four-row offset. With no camera, only
     * the selection changes.
     */
    public final void follow(int id) {
        Sprite sprite = this.game.findActor(id);
        if (sprite != null) {
            this.selectedId = id;
            if (this.game.camera != null) {
                this.setViewTarget(GraphicsUtil.pixelToTileIndex(sprite.posX), GraphicsUtil.pixelToTile(sprite.posY), 5);
            }
        } else {
            GameState2 unit = this.game.findSprite(id);
            if (unit != null) {
                this.selectedId = id;
                if (this.game.camera != null) {
                    this.setViewTarget(GraphicsUtil.pixelToTileIndex(unit.maxX), GraphicsUtil.pixelToTile(unit.maxY), 5);
                }
            }
        }
    }

    /**
     * Clears queued keys so that a press made before the wait does not carry into it.
     */
    public final void startDelay(int ticks) {
        GameEngine.flushKeys();
        this.waitTicks = ticks;
    }

    /**
     * Counts waitTicks down to 0 and returns true on the call that reaches it; startDelay(3)
     * returns false, false, then true. A start value of 0 finishes on the first poll.
     */
    public final boolean delayDone() {
        this.waitTicks = this.waitTicks != 0 ? this.waitTicks - 1 : 0;
        // Keys keep being flushed while the wait runs, unless a key is pending.
        if (this.waitTicks != 0 && GameEngine.pendingKey == -1) {
            GameEngine.flushKeys();
        }
        if (this.game.fastForward) {
            this.waitTicks = 0;
        }
        if (this.waitTicks == 0) {
            return true;
        }
        return false;
    }

    public final void addActor(int id, int recordId, int tileX, int tileY, int frame, String label, int kind, int list) {
        this.game.screen.addActor(id, recordId, tileX, tileY, frame, label, kind, list);
    }

    public final void addItem(int id, int recordId, int tileX, int tileY, int range, int style) {
        this.game.screen.addItem(id, recordId, tileX, tileY, range, style);
    }

    public final void playEffect(int id, int recordId, int tileX, int tileY, int anim) {
        this.game.screen.playEffect(id, recordId, tileX, tileY, anim);
    }

    public final void addUnit(int id, int recordId, int tileX, int tileY, int hp, int level) {
        // StageLogic.drawCount is reset before the unit is added.
        StageLogic.drawCount = 0;
        this.game.screen.addUnit(id, recordId, tileX, tileY, hp, level);
    }

    /**
     * Clears both this class's selected id and the screen's selection before the wait starts.
     */
    public final void startWait(int ticks) {
        this.selectedId = Integer.MIN_VALUE;
        this.game.screen.clearSelection();
        this.game.screen.startWait(ticks);
    }

    /**
     * An actor is done when its frame is back to 0, and a unit when its stepX is 0. fastForward
     * forces that value. An id that matches neither stays false.
     */
    public final boolean portraitDone(int id) {
        Sprite sprite = this.game.findActor(id);
        if (sprite != null) {
            if (this.game.fastForward) {
                sprite.frame = 0;
            }
            if (sprite.frame == 0) {
                return true;
            }
            return false;
        } else {
            GameState2 unit = this.game.findSprite(id);
            if (unit != null) {
                if (this.game.fastForward) {
                    unit.stepX = 0;
                }
                if (unit.stepX == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Must be called every tick after showNotice, because the panel and text are drawn on each
     * call. Any key press ends the notice. Since the count is decremented before the test,
     * showNotice needs ticks of at least 1, or only a key or fastForward ends it.
     */
    public final boolean noticeDone() {
        this.timeLeft--;
        if (GameCanvas.input.anyKeyPressed()) {
            this.timeLeft = 0;
        }
        this.game.drawPanel(this.boxX, 100, this.boxWidth, this.boxHeight, 1);
        // The text sits 5 pixels inside the box, which matches the box width minus 10 used for
        // layout in showNotice.
        this.game.screen.dialogBox.draw(GameCanvas.graphics, 1, this.boxX + 5, 104);
        if (this.game.fastForward) {
            this.timeLeft = 0;
        }
        if (this.timeLeft == 0) {
            return true;
        }
        return false;
    }

    /**
     * Lays out the current message at 190 pixels wide (boxWidth - 10), and sizes the box to the
     * text height plus 10 for 5 pixels of padding above and below; setMessage must have set the
     * message first.
     */
    public final void showNotice(int index, int ticks) {
        this.timeLeft = ticks;
        this.game.screen.showDialog(this.message, index, boxWidth - 10, 240, 4);
        this.boxHeight = this.game.screen.dialogBox.getHeight() + 10;
        GameEngine.flushKeys();
    }

    /**
     * The text is set both on the dialog box and in message, which showNotice, showText and
     * loadTileData read later.
     */
    public final void setMessage(String text) {
        this.game.screen.dialogBox.setText(text);
        this.message = text;
    }

    /**
     * The current message is passed to setTileData with the cells. Nothing in this class clears
     * loadPending, so tileDataLoaded waits for other code to reset the public flag.
     */
    public final void loadTileData(int[][] cells) {
        this.loadPending = true;
        this.game.setTileData(this.message, cells);
    }

    /**
     * Each poll drives one step of the game's loader before the flag is checked.
     */
    public final boolean tileDataLoaded() {
        this.game.updateLoad();
        if (!this.loadPending) {
            return true;
        }
        return false;
    }


    public final void setDarkMode(int mode) {
        this.game.screen.setDarkMode(mode);
    }

    /**
     * Lays the message out at 220 pixels wide and stores where and how to draw it. Mode 0 draws
     * the whole dialog box every tick. Mode 1 reveals the text one character at a time, tracking
     * up to 20 lines in lineRanges.
     */
    public final void showText(int index, int x, int y, int textMode, int ticks) {
        this.lineWidth = 220;
        this.game.screen.showDialog(this.message, index, 220, 243, 2);
        this.drawX = x;
        this.drawY = y;
        this.mode = textMode;
        this.counter = ticks;
        switch (textMode) {
            case 1:
                this.lineRanges = new int[20][2];
                this.lineIndex = 0;
                this.charCount = 0;
                // The full text is copied from the dialog box so that the typewriter can measure
                // substrings of it.
                this.fullText = String.valueOf(this.game.screen.dialogBox.getText());
                break;
            default:
                break;
        }
        // The extra tick makes up for the decrement the immediate textDone call below makes in
        // mode 0. Without it one requested tick is lost.
        ++this.counter;
        this.textDone();
    }

    /**
     * Draws one frame of the text started by showText and returns true when its wait ends. In mode
     * 0 the counter runs from the first call and confirm ends it. In mode 1 the counter only
     * starts once every character is shown, and any key held down skips the per-character delay or
     * the remaining wait.
     */
    public final boolean textDone() {
        if (this.game.fastForward) {
            this.lineRanges = null;
            return true;
        } else {
            switch (this.mode) {
                case 0: {
                    this.game.screen.dialogBox.draw(GameCanvas.graphics, 1, this.drawX, this.drawY);
                    this.counter = this.counter == 0 ? 0 : this.counter - 1;
                    if (GameEngine.confirmPressed()) {
                        this.counter = 0;
                    }
                    break;
                }
                case 1: {
                    GameDraw.resetClip();
                    GameDraw.setColor(16777215);
                    // typeDelay of 4 leaves four idle ticks between characters unless a key is
                    // down.
                    if (this.typeDelay > 0) {
                        --this.typeDelay;
                    } else if (this.lineRanges[this.lineIndex][0] + this.charCount < this.fullText.length()) {
                        if (HelpScreen.font.substringWidth(this.fullText, this.lineRanges[this.lineIndex][0], this.charCount + 1) < this.lineWidth) {
                            ++this.charCount;
                        } else {
                            if (this.lineIndex == 0) {
                                this.lineRanges[this.lineIndex][0] = 0;
                            }
                            this.lineRanges[this.lineIndex][1] = this.charCount;
                            ++this.lineIndex;
                            this.lineRanges[this.lineIndex][0] = this.lineRanges[this.lineIndex - 1][0] + this.charCount;
                            this.charCount = 1;
                        }
                        this.typeDelay = 4;
                        if (GameCanvas.input.anyKeyDown()) {
                            this.typeDelay = 0;
                        }
                    } else {
                        // The post-typing wait only starts here, once the current line's start
                        // plus its shown characters reach the text length.
                        --this.counter;
                        if (GameCanvas.input.anyKeyDown()) {
                            this.counter = 0;
                        }
                    }
                    int lineHeight = HelpScreen.fontHeight + 2;
                    // Closed lines are drawn with their stored lengths and the current line with
                    // charCount, each offset by fontHeight + 2 per line; lines past lineIndex are
                    // not drawn.
                    for (int line = 0; line < this.lineRanges.length; ++line) {
                        if (line == this.lineIndex) {
                            GameDraw.drawSubstring(this.fullText, this.lineRanges[this.lineIndex][0], this.charCount, this.drawX, this.drawY + this.lineIndex * lineHeight, 0);
                        } else if (line < this.lineIndex) {
                            GameDraw.drawSubstring(this.fullText, this.lineRanges[line][0], this.lineRanges[line][1], this.drawX, this.drawY + line * lineHeight, 0);
                        }
                    }
                    if (this.counter == 0) {
                        // The ranges are dropped once the wait ends. Calling textDone again in
                        // mode 1 after it returned true would dereference null.
                        this.lineRanges = null;
                    }
                    break;
                }
            }
            if (this.counter == 0) {
                return true;
            }
            return false;
        }
    }

    public final void addMonster(int id, int recordId, int tileX, int tileY) {
        this.game.screen.addMonster(id, recordId, tileX, tileY);
    }

    /**
     * The flag and the value are kept apart; clearPendingValue drops only the flag and leaves the
     * last value in place.
     */
    public final void setPendingValue(int value) {
        this.hasPending = true;
        this.pendingValue = value;
    }

    public final void clearPendingValue() {
        this.hasPending = false;
    }

    public final void moveActor(int id, int tileX, int tileY) {
        this.game.screen.moveActor(id, tileX, tileY);
    }

    public final void showPortrait(int id, int face, int frame) {
        this.game.screen.setPortrait(id, face, frame);
    }

    /**
     * Adds a countdown entry without checking for an existing id, so repeated calls queue separate
     * entries that are served in order.
     */
    public final void startTimer(int id, int ticks) {
        int[] item = new int[]{id, ticks};
        this.timedEffects.add(item);
    }

    /**
     * Decrements the first entry with this id once per call and removes it on reaching 0.
     * startTimer(id, 2) gives false, then true. Only counts of 1 or more reach exactly 0 here
     * without fastForward, and an unknown id returns false.
     */
    public final boolean timerDone(int id) {
        for (int i = 0; i < this.timedEffects.size(); ++i) {
            int[] effect = (int[]) this.timedEffects.get(i);
            if (effect[0] == id) {
                effect[1] -= 1;
                if (this.game.fastForward) {
                    effect[1] = 0;
                }
                if (effect[1] == 0) {
                    this.timedEffects.removeAt(i);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Polls the transition queued by turnSwitch. While the switch is in state 2 or 3, its
     * animation is watched and the state is settled to 0 or 1 once it ends. A switch settled at 0
     * then counts the task down from scaleFour, while one settled at 1 ends the task at once. An
     * entry still in transition returns false.
     */
    public final boolean switchTurned(int id) {
        for (int i = 0; i < this.activeTasks.size(); ++i) {
            int[] task = (int[]) this.activeTasks.get(i);
            if (task[0] == id) {
                GameState entry = GameEngine.findById(id, this.game.switches);
                if (entry.direction == 2 || entry.direction == 3) {
                    if (this.game.fastForward) {
                        // Under fastForward the animation is stepped 200 times in one call so that
                        // animDone can see it finished.
                        for (int step = 0; step < 200; ++step) {
                            entry.animation.advance();
                        }
                    }
                    if (GameEngine.animDone(entry.animation)) {
                        // Finishing a transition maps direction 2 to 0 and 3 to 1, undoing the +2
                        // that turnSwitch applies when starting it.
                        GameEngine.setSwitchState(entry, entry.direction - 2);
                        // Only an entry that settles at 0 and has no owner gets particles placed.
                        if (entry.direction == 0 && entry.owner == null) {
                            this.game.screen.placeParticles(entry);
                        }
                    }
                }
                switch (entry.direction) {
                    case 0: {
                        task[1] -= 1;
                        if (task[1] == 0) {
                            this.activeTasks.removeAt(i);
                        }
                        break;
                    }
                    case 1: {
                        task[1] = 0;
                        this.activeTasks.removeAt(i);
                        break;
                    }
                }
                if (task[1] == 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Starts a switch toward direction 0 or 1 by setting the transitional state direction + 2, and
     * queues a task that switchTurned finishes.
     */
    public final void turnSwitch(int id, int direction) {
        for (int i = 0; i < this.game.switches.size(); ++i) {
            GameState entry = (GameState) this.game.switches.get(i);
            // Entries are matched on their id, and only the first match is changed.
            if (entry.id == id) {
                // If the entry already has the requested direction, no task is queued, so
                // switchTurned for this id keeps returning false.
                if (entry.direction != direction) {
                    GameEngine.setSwitchState(entry, direction + 2);
                    // The task counter starts at GraphicsUtil.scaleFour and is only counted down
                    // after the switch settles at 0.
                    int[] item = new int[]{id, GraphicsUtil.scaleFour};
                    this.activeTasks.add(item);
                }
                break;
            }
        }
    }

    public final boolean sceneModeDone() {
        return this.game.screen.modeChangeDone();
    }

    public final void setSwitchState(int id, int state) {
        this.game.screen.setSwitchState(id, state);
    }

    public final void setSceneMode(int mode) {
        this.game.screen.setMode(mode);
    }

    public final boolean switchSettled(int id) {
        return this.game.screen.isSwitchOff(id);
    }

    public final void setChapter(int chapter) {
        this.game.screen.setChapter(chapter);
    }

    /**
     * Polls the player action chosen by startPlayerAction, dispatching on state, and returns true
     * when the player is back at rest. fastForward resets the player to state 0 and finishes every
     * action at once.
     */
    public final boolean playerActionDone() {
        if (this.game.fastForward) {
            this.game.setPlayerState((byte) 0);
            return true;
        }
        Sprite sprite = this.game.player;
        ObjectList units = this.game.sprites;
        switch (this.state) {
            case 0: {
                // State 0 ends when the player animation finishes; until then each frame element
                // is tested for hits.
                if (GameEngine.animDone(sprite.sprite)) {
                    this.game.setPlayerState((byte) 0);
                    return true;
                }
                for (int i = 0; i < sprite.sprite.getCurrentValue(); ++i) {
                    short kind = sprite.sprite.getFrameValue(i, (byte) 1);
                    // Elements of type 1, 2 or 4 make hit boxes from fields 2 and 3 (offset from
                    // the player) and 4 and 5 (size). lastTouchedId records the sub-index after a
                    // hit, so later elements of the same sub-index are skipped, although every
                    // unit overlapping the element that hit is still damaged.
                    if (this.game.lastTouchedId != sprite.sprite.getSubIndex() && (kind == 1 || kind == 2 || kind == 4)) {
                        int posX = sprite.posX + sprite.sprite.getFrameValue(i, (byte) 2);
                        int posY = sprite.posY + sprite.sprite.getFrameValue(i, (byte) 3);
                        short hitW = sprite.sprite.getFrameValue(i, (byte) 4);
                        short hitH = sprite.sprite.getFrameValue(i, (byte) 5);
                        for (int j = 0; j < units.size(); ++j) {
                            GameState2 unit = (GameState2) units.get(j);
                            if (this.game.unitController.checkHit(unit, 0, posX, posY, hitW, hitH)) {
                                this.game.lastTouchedId = sprite.sprite.getSubIndex();
                                // The direction argument swaps the player's facing: 2 becomes 3
                                // and any other facing becomes 2.
                                this.game.unitController.applyDamage(unit, 0, 0, 100, kind, sprite.facing == 2 ? 3 : 2, 0, 0);
                            }
                        }
                    }
                }
                break;
            }
            case 1:
            case 2: {
                if (GameEngine.animDone(sprite.sprite)) {
                    this.game.setPlayerState((byte) 0);
                    return true;
                }
                // States 1 and 2 only look for hits when the animation reports isFinished, and
                // only elements of type 1 count, with no lastTouchedId guard.
                if (sprite.sprite.isFinished()) {
                    for (int i = 0; i < sprite.sprite.getCurrentValue(); ++i) {
                        short kind;
                        if ((kind = sprite.sprite.getFrameValue(i, (byte) 1)) != 1) {
                            continue;
                        }
                        int posX = sprite.posX + sprite.sprite.getFrameValue(i, (byte) 2);
                        int posY = sprite.posY + sprite.sprite.getFrameValue(i, (byte) 3);
                        short hitW = sprite.sprite.getFrameValue(i, (byte) 4);
                        short hitH = sprite.sprite.getFrameValue(i, (byte) 5);
                        for (int j = 0; j < units.size(); ++j) {
                            GameState2 unit = (GameState2) units.get(j);
                            if (this.game.unitController.checkHit(unit, 0, posX, posY, hitW, hitH)) {
                                // The impact point is the box's x and its vertical middle; the
                                // last argument is 2 for state 1 and 3 for state 2.
                                this.game.unitController.applyDamage(unit, posX, posY + (hitH >> 1), 100, -1, sprite.facing == 2 ? 3 : 2, 0, this.state == 1 ? 2 : 3);
                            }
                        }
                    }
                    // While repeats remain, field 2 of the last frame is reset to 0 when the
                    // frames type is 6 for state 1 or 5 for state 2. This allows at most 5 resets
                    // per startPlayerAction call.
                    if (this.repeats != 0 && sprite.sprite.getSubIndex() == (this.state == 1 ? 6 : 5)) {
                        sprite.sprite.set(sprite.sprite.getIndex(), 2, (byte) 0);
                        --this.repeats;
                    }
                }
                break;
            }
            case 8: {
                // While the player is in state 5 the level is refreshed each tick; the action ends
                // on the first tick the player is out of it with the animation done.
                if (this.game.player.state == 5) {
                    this.game.refreshLevel();
                } else if (GameEngine.animDone(sprite.sprite)) {
                    this.game.setPlayerState((byte) 0);
                    return true;
                }
                break;
            }
            case 5: {
                switch (this.game.player.state) {
                    case 13: {
                        this.game.refreshLevel();
                        return false;
                    }
                    case 15: {
                        this.game.refreshLevel();
                        return false;
                    }
                    // Any player state other than 13 or 15 finishes state 5 at once.
                    default: {
                        return true;
                    }
                }
            }
            case 6: {
                // States 6 and 7 refresh the level each tick until the player returns to state 0;
                // state 7 refreshes twice per call.
                this.game.refreshLevel();
                if (this.game.player.state == 0) {
                    return true;
                }
                return false;
            }
            case 4: {
                // While the player is in state 12 the level is refreshed; after that the player is
                // put into game.sceneKey, and the action is done only when that leaves it in state
                // 0.
                if (sprite.state == 12) {
                    this.game.refreshLevel();
                    break;
                }
                this.game.setPlayerState(this.game.sceneKey);
                if (sprite.state == 0) {
                    return true;
                }
                return false;
            }
            case 3: {
                // Two refreshes per call; the action ends as soon as the player leaves state 18,
                // which startPlayerAction set.
                this.game.refreshLevel();
                this.game.refreshLevel();
                if (this.game.player.state != 18) {
                    return true;
                }
                return false;
            }
            case 7: {
                this.game.refreshLevel();
                this.game.refreshLevel();
                if (this.game.player.state == 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Sets the state that playerActionDone polls and starts its phase. States 1 and 2 also reload the 5
     * repeats.
     */
    public final void startPlayerAction(int action) {
        // State 8 is the one start that sets phase frames instead of a player state.
        this.state = action;
        switch (action) {
            case 0: {
                this.game.setPlayerState((byte) 2);
                break;
            }
            case 1: {
                this.game.setPlayerState((byte) 43);
                this.repeats = 5;
                break;
            }
            case 2: {
                this.game.setPlayerState((byte) 44);
                this.repeats = 5;
                break;
            }
            case 3: {
                this.game.setPlayerState((byte) 18);
                break;
            }
            case 8: {
                this.game.setPhaseFrames(0, 1, (byte) 2);
                break;
            }
            case 4: {
                this.game.setPlayerState((byte) 12);
                break;
            }
            case 5: {
                for (int i = 0; i < this.game.sprites.size(); ++i) {
                    GameState2 unit = (GameState2) this.game.sprites.get(i);
                    // Only the first unit whose pending is 6 sets targetPortrait. If none has it,
                    // targetPortrait is left unchanged.
                    if (unit.pending == 6) {
                        // The unit's topTile is copied into targetPortrait before the player
                        // enters state 13.
                        this.game.targetPortrait = unit.topTile;
                        break;
                    }
                }
                this.game.setPlayerState((byte) 13);
                break;
            }
            case 6: {
                // The level is cleared before the player enters the state that states 6 and 7 wait
                // on.
                this.game.clearLevel();
                this.game.setPlayerState((byte) 16);
                break;
            }
            case 7: {
                this.game.clearLevel();
                this.game.setPlayerState((byte) 17);
                break;
            }
        }
    }

    public final void setRain(int on) {
        this.game.screen.setRain(on);
    }

    public final void setStars(int off) {
        this.game.screen.setStars(off);
    }

    /**
     * Grows a light column down to a tile. centerX is the tile centre in map pixels, while targetY
     * is measured on screen, using the camera Y at the moment of the call. The column starts with
     * zero height and no width step.
     */
    public final void growLightColumn(int tileX, int tileY) {
        this.currentY = 0;
        this.animStep = 0;
        int column = tileX;
        this.centerX = GraphicsUtil.tileToPixel(tileX) + 8;
        this.targetY = StageLogic.toScreenY(tileY) - MapScreen.cameraY;
        this.phase = 0;
    }

    /**
     * Returns true at once when the game is not ready, and false unless phase is 0. The column
     * first gets taller by 15 pixels per tick until it reaches targetY, then widens one step per
     * tick. Example with targetY 100: heights 15, 30, …, 90, then 100 on the seventh call, then
     * animStep 1 to 15 over calls 8 to 22, with true on call 22.
     */
    public final boolean lightColumnGrown() {
        if (!this.game.ready) {
            return true;
        }
        if (this.phase != 0) {
            return false;
        }
        if (this.game.fastForward) {
            this.currentY = this.targetY;
            this.animStep = this.animSteps;
        }
        if (this.currentY != this.targetY) {
            this.currentY = this.currentY + this.stepSize > this.targetY ? this.targetY : this.currentY + this.stepSize;
        } else {
            this.animStep = this.animStep != this.animSteps ? this.animStep + 1 : this.animStep;
        }
        int w = 2;
        int h = 2;
        // Both bars stay 2 pixels wide until widening starts, then scale toward 48 and 24; at
        // animStep 5, w is 16 and h is 8.
        if (this.animStep != 0) {
            w = 48 * this.animStep / this.animSteps;
            h = 24 * this.animStep / this.animSteps;
        }
        this.game.drawGauge(this.centerX - (w >> 1) - MapScreen.cameraX, this.game.gaugeTop, w, this.currentY - this.game.gaugeTop);
        this.game.drawGauge(this.centerX - (h >> 1) - MapScreen.cameraX, this.game.gaugeTop, h, this.currentY - this.game.gaugeTop);
        if (this.animStep == this.animSteps) {
            return true;
        }
        return false;
    }

    /**
     * Switches to the shrink phase, which makes lightColumnGrown return false, and drops the
     * game's bitmap cache.
     */
    public final void shrinkLightColumn() {
        this.phase = 1;
        this.game.bitmapCache = null;
    }

    /**
     * Narrows the column by 2 steps per call from wherever it stopped; from 15 that is 13, 11, …,
     * 1, 0, so true arrives on the eighth call. Both bars are drawn as filled rectangles with
     * alpha 80 in colour 16777215, and the buffers are released when it ends.
     */
    public final boolean lightColumnGone() {
        if (this.game.fastForward) {
            this.animStep = 0;
        }
        if (this.animStep != 0) {
            this.animStep = this.animStep - 2 < 0 ? 0 : this.animStep - 2;
        }
        int w = 48 * this.animStep / this.animSteps;
        int h = 24 * this.animStep / this.animSteps;
        this.drawGaugeRect(this.centerX - (w >> 1) - MapScreen.cameraX, -MapScreen.cameraY + this.game.gaugeTop, w, this.currentY - this.game.gaugeTop, 80, 16777215);
        this.drawGaugeRect2(this.centerX - (h >> 1) - MapScreen.cameraX, -MapScreen.cameraY + this.game.gaugeTop, h, this.currentY - this.game.gaugeTop, 80, 16777215);
        if (this.animStep == 0) {
            this.resetBuffers();
        }
        if (this.animStep == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws a w×h block from a cached pixel array whose entries are (alpha << 24) + color. The
     * cache is reused while size, colour (low 24 bits of the first pixel) and alpha (its top 8
     * bits) match. A negative height draws nothing.
     */
    private void drawGaugeRect(int x, int y, int w, int h, int alpha, int color) {
        if (h >= 0) {
            if (this.fillBuffer == null || w != this.fillBufferW || h != this.fillBufferH || color != (this.fillBuffer[0] & 16777215) || alpha != (this.fillBuffer[0] >>> 24)) {
                this.fillBuffer = new int[w * h];
                for (int i = 0; i < this.fillBuffer.length; ++i) {
                    this.fillBuffer[i] = (alpha << 24) + color;
                }
                this.fillBufferW = w;
                this.fillBufferH = h;
            }
            GameDraw.setClip(x, y, w, h);
            GameDraw.drawRgb(this.fillBuffer, 0, w, x, y, w, h, true);
        }
    }

    /**
     * Same as drawGaugeRect with its own buffer, so the two bar widths drawn each tick do not keep
     * rebuilding one shared cache.
     */
    private void drawGaugeRect2(int x, int y, int w, int h, int alpha, int color) {
        if (h >= 0) {
            if (this.trailBuffer == null || w != this.trailBufferW || h != this.trailBufferH || color != (this.trailBuffer[0] & 16777215) || alpha != (this.trailBuffer[0] >>> 24)) {
                this.trailBuffer = new int[w * h];
                for (int i = 0; i < this.trailBuffer.length; ++i) {
                    this.trailBuffer[i] = (alpha << 24) + color;
                }
                this.trailBufferW = w;
                this.trailBufferH = h;
            }
            GameDraw.setClip(x, y, w, h);
            GameDraw.drawRgb(this.trailBuffer, 0, w, x, y, w, h, true);
        }
    }

    /**
     * Returns phase to -1 so lightColumnGrown stays false until growLightColumn runs again.
     */
    public final void resetBuffers() {
        this.phase = -1;
        this.fillBuffer = null;
        this.trailBuffer = null;
    }

    public final void reloadMap() {
        this.game.unloadMap();
    }

    /**
     * Completes when the game's loader is gone. fastForward marks the loader as not unloaded and
     * drops it, so the wait ends on that call.
     */
    public final boolean mapReloaded() {
        if (this.game.fastForward && this.game.loader != null) {
            this.game.loader.setUnloaded(false);
            this.game.loader = null;
        }
        if (this.game.loader == null) {
            return true;
        }
        return false;
    }

    public final boolean orbitDone() {
        // Counts down from scaleFour set in showOrbit. The count must be at least 1, or only
        // fastForward ends it.
        this.frameTimer--;
        if (this.game.fastForward) {
            this.frameTimer = 0;
        }
        if (this.frameTimer == 0) {
            return true;
        }
        return false;
    }

    public final void showOrbit(int tileX, int tileY) {
        // Sets the countdown that orbitDone reads, then restarts the ring at the tile centre in
        // colour 16711680.
        this.frameTimer = GraphicsUtil.scaleFour;
        OrbitRing orbit = this.game.orbit;
        int column = tileX;
        orbit.reset(GraphicsUtil.tileToPixel(tileX) + 8, StageLogic.toScreenY(tileY), 16711680);
    }

    public final void flush() {
        this.game.flushRequested = true;
    }


    public final void setFacing(int id, int side) {
        // Side 0 maps to phase 2 and any other value to 3, the same pair walkTo uses for facing.
        int unitPhase = side == 0 ? 2 : 3;
        Sprite sprite = this.game.findActor(id);
        if (sprite != null) {
            // For an actor the phase goes to game.setUnitPhase without passing the sprite; units
            // get it through UnitController.setDirection.
            this.game.setUnitPhase((byte) unitPhase);
        } else {
            GameState2 unit = this.game.findSprite(id);
            if (unit != null) {
                UnitController.setDirection(unit, (byte) unitPhase);
            }
        }
    }

    public final void askHeroName() {
        // The name form opens only when heroName equals this fixed string, and nameInputOpen is
        // set before the form replaces the current display.
        if (GameEngine.heroName.equals("\u65e0")) {
            GameEngine.nameInputOpen = true;
            this.game.canvas.getDisplay().setCurrent(new NameInputForm(this.game.canvas, "请输入英雄的名字："));
        }
        GameEngine.flushKeys();
    }

    /**
     * Rain and stars are switched off before exitRequested is set, and queued keys are flushed.
     */
    public final void endGame() {
        this.game.screen.setRain(0);
        this.game.screen.setStars(0);
        this.game.exitRequested = true;
        GameEngine.flushKeys();
    }
}
