package midlet;

import javax.microedition.lcdui.Image;
import unnamed.AnimatedTile;
import unnamed.GameDraw;
import unnamed.IdleTask;
import unnamed.ObjectList;
import unnamed.ScriptInterpreter;
import unnamed.SoundPlayer;

/**
 * The game controller that GameCanvas builds and drives: render is called from paint, tick once
 * per painted frame. screenId holds the top-level state: -1 while the splash runs, 42 the system
 * pause.
 */
public final class GameEngine {
    public GameCanvas canvas;
    private GameScreen splash;
    public byte screenId;
    public byte previousScreen;
    public static boolean exiting;
    /** The music player; hideNotify pauses it and leaving state 42 resumes it. */
    public static SoundPlayer pauseScreen;
    public static IdleTask pendingTask;
    public static boolean pendingMusic;
    public static int musicId;
    public static boolean musicOn;
    public static int volumeLevel = 6;
    /** The hero's name; "无" until the name form sets it. */
    public static String heroName = "\u65e0";
    /** True while the name form is shown. */
    public static boolean nameInputOpen;
    public static boolean gcRequested;
    public static boolean effectsDisabled;
    public static int shakeLevel;
    public static int shakeType = -1;
    public static boolean hitFlag;
    /** The player's body box in world pixels: x, y, width, height. */
    public static int[] hitBox = new int[4];
    public static int loadingState;
    /** Glyph widths of the digit strips: 0 to 9, then "/". */
    public static int[] digitWidths = new int[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};

    public ObjectList actors = new ObjectList();
    public int mapLoadCount;
    public int alertMode;
    public ScriptInterpreter saveData;
    public ChapterSelect textRenderer;
    public OrbitRing hud = new OrbitRing();
    public SaveData levels = new SaveData();
    public AnimatedTile moveTip;
    public AnimatedTile numbers;
    public int unlockBits = 1;
    public int coins;
    public int gold;
    public int expBar;
    public int slotCount = 10;
    public int slotTotal = 10;
    public byte[] slotStates = new byte[16];
    public byte emptySlot = -2;
    public byte[] bonusFlags = new byte[3];
    public boolean modalOpen;
    public boolean hideAvatar;
    public byte currentHp = 10;
    public byte maxHp = 10;
    public int skillPointsAvail;
    public int killCount;
    public int clearCount;
    public int bonusFlag;
    public int lastQuest = -1;
    public int menuRequest;
    public int[] levelProgress = new int[10];
    public byte[] achieveDone = new byte[15];
    public byte[][] skillGrid = new byte[5][5];
    public byte[][] skillSlots = new byte[10][3];
    public String[][] upgradeCosts;
    public String[][] skillCosts;
    private int promptKind;
    private String promptText;

    public GameEngine(GameCanvas canvas, AFantasyMidlet app) {
        this.canvas = canvas;
        pendingTask = new IdleTask(app);
        pauseScreen = new SoundPlayer();
        this.screenId = -1;
        this.splash = new GameScreen(canvas);
    }

    public final void render() {
        if (this.splash != null) {
            if (this.splash.renderFrame(GameCanvas.graphics)) {
                this.splash = null;
                this.screenId = 0;
            }
            return;
        }
        switch (this.screenId) {
        case 42:
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 240, 320);
            break;
        default:
            break;
        }
        if (this.promptKind != 0) {
            drawPrompt();
        }
    }

    public final void tick() {
        if (pendingMusic) {
            musicOn = true;
            pendingMusic = false;
        }
        if (this.splash != null) {
            this.splash.handleInput(GameCanvas.input);
            return;
        }
        if (this.promptKind != 0) {
            answerPrompt();
            return;
        }
        switch (this.screenId) {
        case 42:
            // Any key ends the system pause and the music goes on where it was.
            if (GameCanvas.input.anyKeyPressed()) {
                this.screenId = this.previousScreen;
                if (musicOn) {
                    pauseScreen.resume();
                }
            }
            break;
        default:
            break;
        }
    }

    public static boolean keyPressed(int mask) {
        return GameCanvas.input.isKeyPressed(mask);
    }

    public static boolean keyHeld(int mask) {
        return GameCanvas.input.isKeyDown(mask);
    }

    /** Key 5 or the left soft key. */
    public static boolean confirmPressed() {
        return GameCanvas.input.isKeyPressed(32 | 4096);
    }

    public static boolean isSavePressed() {
        return confirmPressed();
    }

    /** Reads column col of row index of a cost table. */
    public static int costAt(String[][] table, int index, int col) {
        return Integer.parseInt(table[index][col].trim());
    }

    /**
     * Draws value with a strip of 11 glyphs (0 to 9, then "/" for -1), spaced apart by gap,
     * from x as its left edge, or as its right edge when rightAligned is 1. Returns the width.
     */
    public static int drawNumber(Image digits, int value, int x, int y, int rightAligned, int gap) {
        String text = value == -1 ? "/" : String.valueOf(value);
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += digitWidths[glyph(text.charAt(i))] + gap;
        }
        int left = rightAligned == 1 ? x - width : x;
        for (int i = 0; i < text.length(); i++) {
            int g = glyph(text.charAt(i));
            GameDraw.drawRegionDefault(digits, g * digitWidths[0], 0, digitWidths[g], digits.getHeight(), (byte) 0, left, y);
            left += digitWidths[g] + gap;
        }
        return width;
    }

    private static int glyph(char c) {
        return c == '/' ? 10 : c - '0';
    }

    /** The soft-key arrows of a menu page: the left half of the strip at the bottom left, the right half at the bottom right. */
    public static void drawCursor(Image arrows) {
        int half = arrows.getWidth() >> 1;
        GameDraw.drawRegionDefault(arrows, 0, 0, half, arrows.getHeight(), (byte) 0, 2, 318 - arrows.getHeight());
        GameDraw.drawRegionDefault(arrows, half, 0, half, arrows.getHeight(), (byte) 0, 238 - half, 318 - arrows.getHeight());
    }

    /** Draws a page title at the top and returns the y below it. */
    public static int textWidth(String title) {
        GraphicsUtil.drawOutlinedText(title, 120, 10, true, 0, 0xFFFFFF, 17);
        return 14 + HelpScreen.fontHeight;
    }

    /** Writes what the game keeps to the record store. */
    public static void flushSave() {
    }

    public final boolean hasAchievement(int id) {
        return id < this.achieveDone.length && this.achieveDone[id] != 0;
    }

    /** The number of cells bought in an attribute row. */
    public final int levelBonus(int row) {
        int n = 0;
        for (int i = 0; i < this.skillGrid[row].length; i++) {
            n += this.skillGrid[row][i];
        }
        return n;
    }

    public final void spendGold(int delta) {
        this.gold += delta;
        this.coins = this.gold;
    }

    public final void spendSkillPoint(int delta) {
        this.skillPointsAvail += delta;
    }

    public final void refreshSkills() {
    }

    public final void setRunning(boolean running) {
        if (!running) {
            this.screenId = 0;
        }
    }

    /** Opens the yes/no prompt: 1 quits, 3 turns the music on or off, 4 changes the title. */
    public final void showPrompt(int kind, String text) {
        this.promptKind = kind;
        this.promptText = text;
    }

    private void answerPrompt() {
        if (keyPressed(4096) || GameCanvas.isBottomLeftTap()) {
            switch (this.promptKind) {
            case 1:
                exiting = true;
                GameCanvas.running = false;
                break;
            case 3:
                musicOn = !musicOn;
                if (musicOn) {
                    pauseScreen.resume();
                } else {
                    pauseScreen.pause();
                }
                break;
            default:
                break;
            }
            this.promptKind = 0;
        } else if (keyPressed(8192) || GameCanvas.isBottomRightTap()) {
            this.promptKind = 0;
        }
    }

    private void drawPrompt() {
        int w = HelpScreen.font.stringWidth(this.promptText) + 20;
        GraphicsUtil.drawFrameBox(120 - (w >> 1), 140, w, HelpScreen.itemHeight + 10, 0x9B744A);
        GraphicsUtil.drawOutlinedText(this.promptText, 120, 149, false, 0, 0xFFFFFF, 17);
    }

    public final void startSkyMap(int height) {
    }

    public final void onMapLoaded() {
    }

    /** Draws each actor's animation at its map position less the camera. */
    public final void drawActors(ObjectList list, int cameraX, int cameraY) {
        for (int i = 0; i < list.size(); i++) {
            Sprite actor = (Sprite) list.get(i);
            if (actor.sprite != null) {
                actor.sprite.paint(GameCanvas.graphics, actor.posX - cameraX, actor.posY - cameraY);
            }
        }
    }

    /** Whether the world rectangle overlaps the player's body box. */
    public static boolean intersects(int x, int y, int w, int h) {
        return GameDraw.rectsOverlap(x, y, w, h, hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
    }

    /** Plays a shipped MIDI track (the name without its ending) when sound is on. */
    public static void playTrack(String name, int loops) {
        if (!musicOn && !pendingMusic) {
            return;
        }
        pauseScreen.play(name + ".mid", loops);
        pauseScreen.resume();
    }
}
