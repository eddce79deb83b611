/*
 * Turns key events into per-frame bit masks for game code. pressKey and releaseKey update the set
 * of held flags and push a snapshot of that set into a small ring buffer. update is called once
 * per frame; it pops at most one snapshot and derives the held, newly pressed and double-tapped
 * masks from it. Queries such as isKeyDown and isKeyPressed then test bits of those masks until
 * the next update. Each key maps to a single flag bit through mapKeyToFlag, so several keys can be
 * tested together in one mask.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * 按鍵輸入的狀態管理類
 */
public final class KeyState {
    //目前按住的按鍵
    private int keyState = 0x00000000;
    //在這影格剛按的
    private int justPressed = 0x00000000;
    //短時間內再次按下同一按鍵時設定
    private int justReleased = 0x00000000;
    /**
     * Mask newly pressed on the last first tap; it is cleared once a second tap is recognised, so
     * a third tap starts a new pair.
     */
    private int lastPressed = 0x00000000;
    /**
     * Counts frames since that first tap; a second tap only counts while this is below 6.
     */
    private int repeatCount = 0;
    //按鍵狀態緩衝佇列
    private int[] keyQueue = new int[4];
    //按鍵緩衝的啟始、結束指示
    private int queueHead = 0;
    private int queueTail = 0;
    /**
     * Flags of keys held according to the raw events; update falls back to this when the queue is
     * empty.
     */
    private int heldKeys = 0;

    //左軟體按鍵
    private int[] leftSoftKeys = {-6, 21, -21};

    //右軟體按鍵
    private int[] rightSoftKeys = {-7, 22, -22};

    static {
        int[][] key2SpecialMap = {
            {30, 175, 30, 30}, {30, 235, 30, 30}, {0, 205, 30, 30}, {60, 205, 30, 30}, {0, 27, 240, 266}, {120, 293, 120, 27}, {0, 0, 240, 285}, {0, 0, 240, 320}
        };
    }

    private Canvas canvas;

    public KeyState(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * True when any bit of key is held in this frame's snapshot, so a combined mask asks whether
     * at least one of those keys is down.
     */
    public final boolean isKeyDown(int key) {
        return (this.keyState & key) != 0 ? true : false;
    }

    /**
     * Tests only bits that were off in the previous snapshot and on in this one.
     */
    public final boolean isKeyPressed(int key) {
        return (this.justPressed & key) != 0 ? true : false;
    }

    public final boolean anyKeyPressed() {
        return this.justPressed != 0 ? true : false;
    }

    public final boolean anyKeyDown() {
        return this.keyState != 0 ? true : false;
    }

    /**
     * 重置按鍵狀態
     */
    public final void reset() {
        this.keyState = 0;
        this.justPressed = 0;
        this.justReleased = 0;
        this.lastPressed = 0;
        this.repeatCount = 0;
        this.heldKeys = 0;

        // Queued snapshots are dropped too, so events that arrived before the reset never show up
        // in later frames.
        for (int i = 0; i < this.keyQueue.length; ++i) {
            this.keyQueue[i] = 0;
        }

        this.queueHead = 0;
        this.queueTail = 0;
    }


    /**
     * 將目前按鍵狀態儲存入這個影格的按鍵狀態
     */
    public final void update() {
        int keys;
        // Consuming one queued snapshot per frame means a press and a release arriving between two
        // updates still show the key as pressed for one frame; with the queue empty the live held
        // flags are used.
        if (this.queueTail == this.queueHead) {
            keys = this.heldKeys;
        } else {
            keys = this.keyQueue[this.queueHead];
            this.queueHead = (this.queueHead + 1) % this.keyQueue.length;
        }

        this.justPressed = (~this.keyState) & keys;//這影格剛按的
        this.keyState = keys;//這個影格的按鍵狀態
        // repeatCount grows every frame and is set back to 0 on a first tap, so it measures frames
        // since that tap.
        ++this.repeatCount;
        //如果按鍵被按下
        if (this.justPressed != 0) {
            //如果在6影格內再次按下同一按鍵
            if (this.lastPressed != 0 && this.repeatCount < 6 && this.lastPressed == this.justPressed) {
                // Example: a first tap of mask 4 sets lastPressed to 4 and repeatCount to 0; if
                // mask 4 is newly pressed again three updates later, repeatCount is 3, so
                // justReleased becomes 4 for that one frame. The mask must match exactly, so a
                // second tap that adds another key counts as a new first tap.
                this.justReleased = this.justPressed;
                this.lastPressed = 0;
                //第一次按下
            } else {
                this.repeatCount = 0;
                this.justReleased = 0;
                this.lastPressed = this.justPressed;
            }
            //沒有新按下的按鍵時，justReleased設定成0
        } else if (this.justReleased != 0) {
            this.justReleased = 0;
        }

    }

    /**
     * 事件處理
     * @param keyCode 按鍵唯一識別碼
     */
    public final void pressKey(int keyCode) {
        // A snapshot is queued after every event, so update replays changes that happen between
        // frames in their order.
        this.heldKeys |= mapKeyToFlag(keyCode);
        this.enqueue(this.heldKeys);
    }

    public final void releaseKey(int keyCode) {
        this.heldKeys &= ~mapKeyToFlag(keyCode);
        this.enqueue(this.heldKeys);
    }

    private final boolean enqueue(int keyMask) {
        // One slot always stays empty to tell a full buffer from an empty one, so at most 3
        // snapshots wait; when full, the new snapshot is dropped and false is returned, though
        // heldKeys still records the change.
        if ((this.queueTail + 1) % this.keyQueue.length == this.queueHead) {
            return false;
        } else {
            this.keyQueue[this.queueTail] = keyMask;
            this.queueTail = (this.queueTail + 1) % this.keyQueue.length;
            return true;
        }
    }

    /**
     * Each key maps to one bit so masks can be combined, and soft keys are checked before
     * getGameAction. Unknown codes give 0, so pressing or releasing them changes no flag.
     */
    private int mapKeyToFlag(int keyCode) {
        int i;
        for (i = 0; i < this.leftSoftKeys.length; ++i) {
            if (keyCode == this.leftSoftKeys[i]) {
                return 4096;
            }
        }

        for (i = 0; i < this.rightSoftKeys.length; ++i) {
            if (keyCode == this.rightSoftKeys[i]) {
                return 8192;
            }
        }

        // The game action is looked up for every code, so the direction and fire checks below
        // accept a key by its action as well as by its digit code.
        int gameAction = this.canvas.getGameAction(keyCode);
        if (keyCode == 48) {
            return 1;
        } else if (keyCode == 49) {
            return 2;
        } else if (keyCode == 51) {
            return 8;
        } else if (!(keyCode == 53 || gameAction == 8)) {
            if (keyCode == 55) {
                return 128;
            } else if (keyCode == 57) {
                return 512;
            } else if (keyCode == 42) {
                return 1024;
            } else if (keyCode == 35) {
                return 2048;
            } else if (keyCode == 50 || gameAction == Canvas.UP) {
                return 4;
            } else if (keyCode == 56 || gameAction == Canvas.DOWN) {
                return 256;
            } else if (keyCode == 52 || gameAction == Canvas.LEFT) {
                return 16;
            } else if (keyCode != 54 && gameAction != Canvas.RIGHT) {
                return 0;
            } else {
                return 64;
            }
        } else {
            return 32;
        }
    }
}
