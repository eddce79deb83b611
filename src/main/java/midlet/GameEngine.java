package midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.AnimatedTile;
import unnamed.ByteWriter;
import unnamed.DataReader;
import unnamed.GameDraw;
import unnamed.IdleTask;
import unnamed.ObjectList;
import unnamed.RecordStoreWrapper;
import unnamed.ScriptInterpreter;
import unnamed.SoundPlayer;
import unnamed.StoryScript;
import unnamed.TiledSprite;

/**
 * The game controller that GameCanvas builds and drives: render is called from paint, tick once
 * per painted frame. screenId holds the top-level state: -1 while the splash runs, 1 the world
 * map, 29 loading sceneName, 0 play, 33 a story, 38 opening the in-game menu, 35 the menu, 45
 * the camera snapping back to the player, 42 the system pause.
 */
public final class GameEngine {
    public GameCanvas canvas;
    private GameScreen splash;
    /** The engine the static save call works on. */
    private static GameEngine current;
    public byte screenId;
    public byte previousScreen;
    public static boolean exiting;
    /** The music player; hideNotify pauses it and leaving state 42 resumes it. */
    public static SoundPlayer soundPlayer;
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
    public ObjectList enemies = new ObjectList();
    public ObjectList props = new ObjectList();
    public ObjectList objects = new ObjectList();
    public ObjectList bullets = new ObjectList();
    public ObjectList dialogs = new ObjectList();
    public ObjectList labels = new ObjectList();
    public ObjectList sprites = new ObjectList();
    public ObjectList marks = new ObjectList();
    public ObjectList log = new ObjectList();
    public ObjectList scenery = new ObjectList();
    public ObjectList switches = new ObjectList();
    public ObjectList monsters = new ObjectList();
    public ObjectList animatedMonsters = new ObjectList();
    public ObjectList effects = new ObjectList();
    public ObjectList drawQueue = new ObjectList();
    public ObjectList textQueue = new ObjectList();
    public int mapLoadCount;
    public int alertMode;
    public StageLogic screen;
    public ScriptInterpreter eventScript;
    public MapScreen camera;
    public UnitController unitController;
    public StoryScript script;
    public GameMenuScreen storyScreen;
    public OrbitRing orbit = new OrbitRing();
    /** The player; its id is -1. */
    public Sprite player;
    public String sceneName;
    public byte sceneId;
    public byte sceneKey;
    /** The hero's title; "无" while it has none. */
    public String prefixText = "\u65e0";
    /** A chapter an event or a story has just unlocked; play then shows it on the world map. */
    public int chapter;
    public int cameraMode;
    public int selectedOption;
    public boolean storyDone;
    public boolean fastForward;
    public boolean ready = true;
    /** Set by the menu's quit and by a story's end of the game: the next tick ends the program. */
    public boolean exitRequested;
    public boolean flushRequested;
    public boolean holdInput;
    public boolean unlockAll;
    public int overlayCount;
    public byte overlayMode;
    public int minDistance = Integer.MAX_VALUE;
    public int cooldown;
    public int nextId;
    public int savedX;
    public boolean frozen;
    public int lastTouchedId;
    public int gaugeTop;
    public int hitFlash;
    public int pressCount;
    public int critChance = 5;
    public int statusKind;
    public String statusText;
    public int statusStep;
    /** Fall speeds by a unit's level. */
    public int[] speedTable = new int[] {4, 6, 8, 10, 12};
    public byte[] counts = new byte[4];
    public boolean hasFlags;
    public int flagTimer;
    public int lastUpdate;
    public int frameId;
    /** The player's walking step in pixels. */
    public int walkStep = 4;
    public Object floorTiles;
    public Object bitmapCache;
    public String currentStory;
    /** The map being reloaded after unloadMap; null when none is. */
    public MapScreen loader;
    public AnimatedTile targetPortrait;
    public Image historyImage;
    public TiledSprite portraitSrc;
    public AnimatedTile pixySprite;
    public TiledSprite arrowSprite;
    public TiledSprite boltSprite;
    public TiledSprite dustSprite;
    public TiledSprite effectSprite;
    public static boolean paused;
    public static int pauseCount;
    public static int hintMode;
    public static int panelHeight = 60;
    public static int pendingKey = -1;
    private TiledSprite heroSprite;
    private String[][] records;
    /** The player's vertical speed; 0 while standing. */
    private int fallSpeed;
    /** Units the running attack has struck; each is struck once per attack. */
    private ObjectList struck = new ObjectList();
    /** Damage digits on screen: x, y, value, style, frames left. */
    private ObjectList digits = new ObjectList();
    /** The attack box in front of the player, in pixels, and the damage of each attack key. */
    private static final int[][] ATTACKS = new int[][] {
        // key mask, animation (attack kind), hit type, damage, reach, status kind
        {32, 1, 1, 10, 40, 0}, {128, 18, 2, 20, 50, 3}, {512, 25, 3, 30, 60, 2}};
    private int[] attack;
    /** The glow of a burning (0) and a freezing (1) weapon. */
    private FireEffect[] glows = new FireEffect[] {new FireEffect((byte) 0), new FireEffect((byte) 1)};
    /** Frames the orbit ring has left once shown. */
    private int orbitFrames;
    /** The page of the open dialog, from 1; 0 while none is open. */
    private int dialogPage;
    /** The speaker of the open dialog and its portrait. */
    private Sprite speaker;
    /** True while a lore page is shown. */
    private boolean loreOpen;
    /** The in-game menu while it is open (state 35). */
    private HelpScreen help;
    public ChapterSelect chapterSelect;
    public OrbitRing hud = new OrbitRing();
    public SaveData levels = new SaveData();
    public AnimatedTile moveTip;
    public AnimatedTile numbers;
    public int unlockBits = 1;
    public int gold;
    public int expBar;
    /** Per-pip animation step of the HP bar; emptySlot draws the still pip. */
    public byte[] slotStates = new byte[] {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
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
        current = this;
        pendingTask = new IdleTask(app);
        soundPlayer = new SoundPlayer();
        this.screenId = -1;
        this.splash = new GameScreen(canvas);
    }

    public final void render() {
        if (this.splash != null) {
            if (this.splash.renderFrame(GameCanvas.graphics)) {
                enterWorldMap();
                this.splash = null;
            }
            return;
        }
        switch (this.screenId) {
        case 1:
            this.chapterSelect.render();
            break;
        case 0:
        case 33:
        case 45:
            drawStage();
            break;
        case 35:
            this.help.paint();
            break;
        case 42:
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 240, 320);
            break;
        default:
            break;
        }
        // The system pause hides a waiting prompt and takes the keys.
        if (this.promptKind != 0 && this.screenId != 42) {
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
        if (this.exitRequested) {
            exiting = true;
            GameCanvas.running = false;
            return;
        }
        if (this.promptKind != 0 && this.screenId != 42) {
            answerPrompt();
            return;
        }
        switch (this.screenId) {
        case 1:
            this.chapterSelect.update();
            break;
        case 29:
            loadScene();
            break;
        case 0:
            play();
            break;
        case 45:
            updateView();
            this.screenId = 0;
            break;
        case 38:
            openMenu();
            break;
        case 33:
            // The right soft key skips the story: its end section runs and every wait ends.
            if (keyPressed(8192)) {
                this.fastForward = true;
                this.script.resume();
            }
            break;
        case 35:
            this.help.update();
            if (this.menuRequest == 2) {
                this.menuRequest = 0;
                loadGame();
            }
            break;
        case 42:
            // Any key ends the system pause and the music goes on where it was.
            if (GameCanvas.input.anyKeyPressed()) {
                this.screenId = this.previousScreen;
                if (musicOn) {
                    soundPlayer.resume();
                }
            }
            break;
        default:
            break;
        }
    }

    /** Builds what the game runs on once the splash is done, then shows the world map at chapter 1. */
    private void enterWorldMap() {
        this.chapterSelect = new ChapterSelect(this);
        this.orbit.hidden = true;
        this.screen = new StageLogic(this);
        this.eventScript = new ScriptInterpreter(0, ".orz");
        this.eventScript.setGame(this.screen);
        this.unitController = new UnitController(this);
        this.script = new StoryScript();
        this.storyScreen = new GameMenuScreen(this);
        this.script.setScreen(this.storyScreen);
        this.arrowSprite = GraphicsUtil.openTileFile("/enemy/arrow");
        this.boltSprite = GraphicsUtil.openTileFile("/enemy/bolt");
        this.dustSprite = GraphicsUtil.openTileFile("/effect/dust");
        this.effectSprite = GraphicsUtil.openTileFile("/effect/spark");
        ChapterSelect.chapterIndex = 1;
        this.chapterSelect.tipIndex = 0;
        this.upgradeCosts = GameDraw.parseCsv("/data/point/cost_role.txt");
        this.skillCosts = GameDraw.parseCsv("/data/point/cost_skill.txt");
        this.chapterSelect.enter();
        this.screenId = 1;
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
    public static int drawTitle(String title) {
        GraphicsUtil.drawOutlinedText(title, 120, 10, true, 0, 0xFFFFFF, 5);
        return 14 + HelpScreen.fontHeight;
    }

    /**
     * Saves the game in slot 1 of the script store: the event flags as ScriptInterpreter keeps
     * them, followed by what the engine holds and the goals.
     */
    public static void flushSave() {
        current.eventScript.saveGame(1);
        RecordStoreWrapper store = new RecordStoreWrapper("fantasy_script_rms");
        ByteWriter writer = new ByteWriter();
        writer.writeBytes(store.getRecord(1));
        current.writeState(writer);
        store.setRecord(writer.toByteArray(), 1);
        store.close();
        writer.release();
    }

    private void writeState(ByteWriter writer) {
        writer.writeUtf(heroName);
        writer.writeUtf(this.prefixText);
        writer.writeUtf(this.sceneName);
        writer.writeBoolean(musicOn);
        writer.writeInt(this.gold);
        writer.writeInt(this.unlockBits);
        writer.writeByte(this.currentHp);
        writer.writeByte(this.maxHp);
        writer.writeInt(this.skillPointsAvail);
        writer.writeInt(this.killCount);
        writer.writeInt(this.clearCount);
        for (int i = 0; i < this.levelProgress.length; i++) {
            writer.writeInt(this.levelProgress[i]);
        }
        for (int i = 0; i < this.skillGrid.length; i++) {
            writer.writeBytes(this.skillGrid[i]);
        }
        for (int i = 0; i < this.skillSlots.length; i++) {
            writer.writeBytes(this.skillSlots[i]);
        }
        writer.writeBytes(this.achieveDone);
        writer.writeBytes(this.counts);
        this.screen.goals.save(writer);
    }

    /**
     * Loads the game saved in slot 1 and enters its scene. A slot with only the flags list (or
     * none) holds no game, and play goes on as it is.
     */
    private void loadGame() {
        RecordStoreWrapper store = new RecordStoreWrapper("fantasy_script_rms");
        byte[] data = store.getRecord(1);
        store.close();
        if (data == null) {
            return;
        }
        DataReader reader = new DataReader(data);
        // The flags list: per script its name, n event ids and n flags.
        for (int count = reader.readShort(); count > 0; count--) {
            reader.readUTF();
            reader.skip(reader.readShort() * 3);
        }
        if (reader.available() == 0) {
            return;
        }
        heroName = reader.readUTF();
        // The title is the player's; entering the scene copies it to prefixText.
        this.player.label = reader.readUTF();
        this.sceneName = reader.readUTF();
        musicOn = reader.readBoolean();
        this.gold = reader.readInt();
        this.unlockBits = reader.readInt();
        this.currentHp = reader.readByte();
        this.maxHp = reader.readByte();
        this.skillPointsAvail = reader.readInt();
        this.killCount = reader.readInt();
        this.clearCount = reader.readInt();
        for (int i = 0; i < this.levelProgress.length; i++) {
            this.levelProgress[i] = reader.readInt();
        }
        for (int i = 0; i < this.skillGrid.length; i++) {
            reader.readFully(this.skillGrid[i]);
        }
        for (int i = 0; i < this.skillSlots.length; i++) {
            reader.readFully(this.skillSlots[i]);
        }
        reader.readFully(this.achieveDone);
        reader.readFully(this.counts);
        this.screen.goals.load(reader);
        reader.release();
        this.eventScript.setBackupSlot(1);
        this.help = null;
        this.screen.enterScene(this.sceneName);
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
    }

    public final void spendSkillPoint(int delta) {
        this.skillPointsAvail += delta;
    }

    /** Applies the attribute grid: each cell bought in row 0 adds two half-pips of HP. */
    public final void refreshSkills() {
        this.maxHp = (byte) (10 + 2 * levelBonus(0));
        this.currentHp = (byte) Math.min(this.currentHp, this.maxHp);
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
                this.exitRequested = true;
                break;
            case 4:
                this.prefixText = this.player.label = this.help.selectedTitle;
                break;
            case 3:
                musicOn = !musicOn;
                if (musicOn && soundPlayer.player == null) {
                    // Refused at the splash: the game's music starts as the splash's yes starts it.
                    musicId = 6;
                    playTrack("/sound1", 1);
                } else if (musicOn) {
                    soundPlayer.resume();
                } else {
                    soundPlayer.pause();
                }
                HelpScreen.menuItems[0] = musicOn ? "\u58f0\u97f3 \u5f00" : "\u58f0\u97f3 \u5173";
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
        GraphicsUtil.drawOutlinedText(this.promptText, 120, 149, false, 0, 0xFFFFFF, 5);
    }

    /** A sky map scrolls by itself from its left end; the player flies at height. */
    public final void startSkyMap(int height) {
        if (this.player != null) {
            this.player.posY = height;
        }
    }

    /** A new map's name banner slides in again. */
    public final void onMapLoaded() {
        this.chapterSelect.progressX = 0;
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
        soundPlayer.play(name + ".mid", loops);
        soundPlayer.resume();
    }

    public final void setGameState(byte state) {
        this.screenId = state;
    }

    /**
     * Loads sceneName ("010101.orz"): the map of the same name, of the chapter's map type, then
     * its event script, whose load-time events place the player and what the scene holds.
     */
    private void loadScene() {
        String name = this.sceneName.substring(0, this.sceneName.indexOf('.'));
        this.actors.clear();
        this.enemies.clear();
        this.props.clear();
        this.objects.clear();
        this.bullets.clear();
        this.dialogs.clear();
        this.labels.clear();
        this.sprites.clear();
        this.marks.clear();
        this.scenery.clear();
        this.switches.clear();
        this.monsters.clear();
        this.animatedMonsters.clear();
        this.effects.clear();
        this.drawQueue.clear();
        this.textQueue.clear();
        if (this.player == null) {
            this.player = new Sprite();
            this.player.id = -1;
            this.player.facing = 3;
            this.player.label = this.prefixText;
            this.player.sprite = GraphicsUtil.wrapTileSet(getSceneMode());
            this.player.speed = this.player.sprite.getValue(0, 0, 0, (byte) 4) >> 1;
            this.player.width = this.player.sprite.getValue(0, 0, 0, (byte) 5);
        }
        this.camera = new MapScreen(this, name, name, 0, MAP_TYPES[name.charAt(1) - '1']);
        this.screenId = 0;
        this.eventScript.loadScript(this.sceneName);
        this.camera.setCameraTarget(this.player.posX, this.player.posY);
    }

    /** The map type of each chapter's scenes, chapter 1 first. */
    private static final int[] MAP_TYPES = new int[] {0, 1, 2, 4, 5, 7, 8, 8};

    /** One frame of play: the player, the units and their shots, the event script. */
    private void play() {
        if (this.chapter != 0) {
            this.chapter = 0;
            this.chapterSelect.enter();
            this.screenId = 1;
            return;
        }
        if (this.dialogPage != 0 || this.loreOpen) {
            readPages();
            return;
        }
        this.frameId++;
        if (keyPressed(8192)) {
            this.screen.openMenu();
            return;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.loader != null) {
            this.loader.setUnloaded(false);
            this.loader = null;
        }
        movePlayer();
        if (hitFlag) {
            hitFlag = false;
            spawnEffect(0, 0, this.player.facing);
        }
        for (int i = 0; i < this.sprites.size(); i++) {
            GameState2 unit = (GameState2) this.sprites.get(i);
            this.unitController.updateUnit(unit);
            // A unit whose death animation (state 9) has played leaves the map and counts as a
            // kill of its race.
            if (unit.speed == 9 && animDone(unit.mapTile)) {
                removeById(this.sprites, unit.id);
                removeById(this.actors, unit.id);
                i--;
                this.killCount++;
                // A kill counts toward the goals of its race (goal key 1); each goal it completes
                // is a clear.
                int race = Integer.parseInt(getRecord(unit.typeId)[3].trim());
                this.levelProgress[race]++;
                int done = goalsDone();
                this.screen.goals.markCompleted(1, race, 0);
                this.clearCount += goalsDone() - done;
            }
        }
        this.unitController.updateFrozen();
        // Switches and doors in a transition (state 2 or 3) end in state 0 or 1 once it has played.
        for (int i = 0; i < this.switches.size(); i++) {
            GameState item = (GameState) this.switches.get(i);
            if (item.direction >= 2 && animDone(item.animation)) {
                setSwitchState(item, item.direction - 2);
            }
        }
        moveBullets();
        if (this.currentHp <= 0) {
            // Out of HP: the scene starts again with the HP bar full.
            this.currentHp = this.maxHp;
            this.screen.enterScene(this.sceneName);
            return;
        }
        this.camera.update();
        this.camera.setCameraTarget(this.player.posX, this.player.posY);
        if (MapScreen.isSkyMap && MapScreen.skyX < MapScreen.mapWidth - 240) {
            MapScreen.skyX++;
        }
        // The banner grows 8 pixels a frame to the name's width plus its caps.
        this.chapterSelect.progressX = Math.min(this.chapterSelect.progressX + 8, HelpScreen.font.stringWidth(MapScreen.mapName) + 40);
        if (this.screen.active) {
            this.screen.tickTimer();
        }
        this.eventScript.tick();
    }

    /**
     * Walks with 4 and 6, jumps with 2 (1 and 3 to the side), drops through a one-way platform
     * (collision value 2) with 8, and falls onto the collision layer.
     */
    private void movePlayer() {
        Sprite p = this.player;
        if (!this.holdInput && (p.state == 0 || p.state == 1 || p.state == 19)) {
            boolean walking = true;
            if (keyHeld(16 | 2)) {
                p.facing = 2;
                walkPlayer(this.walkStep, (byte) 2);
            } else if (keyHeld(64 | 8)) {
                p.facing = 3;
                walkPlayer(this.walkStep, (byte) 3);
            } else {
                walking = false;
            }
            if (walking != (p.state == 1)) {
                setPlayerState(walking ? (byte) 1 : (byte) 0);
            }
            for (int i = 0; i < ATTACKS.length; i++) {
                if (keyPressed(ATTACKS[i][0])) {
                    startAttack(ATTACKS[i], (byte) 2);
                }
            }
            if (keyPressed(1) && this.skillSlots[0][0] != 0) {
                startAttack(new int[] {1, 12, 4, 40, 120, 0}, (byte) 12);
            }
            boolean standing = this.fallSpeed == 0 && GraphicsUtil.nearestHorizontalCollision(p.posX, p.posY, p.speed, 1, 1) == 0;
            if (standing && keyPressed(4 | 2 | 8)) {
                this.fallSpeed = -12;
            } else if (standing && keyHeld(256) && GraphicsUtil.tileValueAtPixel(p.posX, p.posY + 1) == 2) {
                p.posY++;
            }
        } else if (p.state != 0) {
            if (this.attack != null) {
                strike();
            }
            refreshLevel();
        }
        if (this.fallSpeed < 0) {
            int room = GraphicsUtil.nearestHorizontalCollision(p.posX, p.posY - p.width, p.speed, -this.fallSpeed, 0);
            p.posY -= room;
            this.fallSpeed = room < -this.fallSpeed ? 0 : this.fallSpeed + 1;
        } else {
            int fall = GraphicsUtil.nearestHorizontalCollision(p.posX, p.posY, p.speed, this.fallSpeed + 1, 1);
            p.posY += fall;
            this.fallSpeed = fall == 0 ? 0 : Math.min(this.fallSpeed + 1, 12);
        }
        p.posY = Math.min(p.posY, MapScreen.mapHeight);
        hitBox[0] = p.posX - p.speed;
        hitBox[1] = p.posY - p.width + 1;
        hitBox[2] = p.speed << 1;
        hitBox[3] = p.width;
    }

    /**
     * Turns the pages of the open dialog with 5 or the left soft key and closes it after the
     * last; closes a lore page once its text shows.
     */
    private void readPages() {
        if (this.overlayMode > 0) {
            this.overlayMode--;
            this.statusStep++;
            return;
        }
        if (confirmPressed()) {
            if (this.loreOpen) {
                this.loreOpen = false;
            } else if (this.dialogPage < this.screen.dialogBox.getCount()) {
                this.dialogPage++;
            } else {
                this.dialogPage = 0;
                this.modalOpen = false;
            }
        }
    }

    /** The number of goals in state 3, completed. */
    private int goalsDone() {
        int n = 0;
        for (int i = 0; i < 1000; i++) {
            if (this.screen.goals.getState(i) == 3) {
                n++;
            }
        }
        return n;
    }

    /** Opens the in-game menu over a picture of the stage as it stands. */
    private void openMenu() {
        Image shot = Image.createImage(240, 320);
        Graphics screenGraphics = GameCanvas.graphics;
        GameCanvas.graphics = shot.getGraphics();
        GameCanvas.graphics.setFont(HelpScreen.font);
        drawStage();
        GameCanvas.graphics = screenGraphics;
        this.help = new HelpScreen(this);
        this.help.loadImages();
        this.help.screenImage = shot;
        this.screenId = 35;
    }

    /** Starts an attack: {key, animation, hit type, damage, reach, status kind}. */
    private void startAttack(int[] a, byte state) {
        this.attack = a;
        this.struck.clear();
        this.statusKind = a[5];
        setPhaseFrames(a[1], 0, state);
    }

    /** Applies the running attack to each unit its box reaches, once per unit. */
    private void strike() {
        Sprite p = this.player;
        int reach = this.attack[4];
        int x = p.state == 12 ? p.posX - (reach >> 1) : p.facing == 2 ? p.posX - reach : p.posX;
        for (int i = 0; i < this.sprites.size(); i++) {
            GameState2 unit = (GameState2) this.sprites.get(i);
            if (this.struck.indexOf(unit) < 0 && this.unitController.checkHit(unit, 0, x, p.posY - p.width, reach, p.width)) {
                this.struck.add(unit);
                this.unitController.applyDamage(unit, unit.maxX, p.posY - (p.width >> 1), this.attack[3], this.attack[2], p.facing == 2 ? 3 : 2, 0, 0);
            }
        }
        if (animDone(p.sprite)) {
            this.attack = null;
        }
    }

    /**
     * Moves the units' shots: arrows (mode 0) fly straight, bolts (1) arc from startX to endX 20
     * pixels high, strikes (2) stand where the player was, shards (3) fly 12 frames in each
     * direction of their labels (0 up, 1 down, 2 left, 3 right). A shot that reaches the player's
     * box hurts it and is gone.
     */
    private void moveBullets() {
        for (int i = 0; i < this.bullets.size(); i++) {
            Bullet b = (Bullet) this.bullets.get(i);
            b.frame++;
            b.lifetime--;
            switch (b.mode) {
            case 0:
                b.x += b.facing == 2 ? -6 : 6;
                break;
            case 1:
                b.x += b.endX < b.startX ? -6 : 6;
                int dx = Math.abs(b.x - b.startX);
                b.y = b.startY - b.gravity * dx * (b.distance - dx) / 10000;
                if (dx >= b.distance) {
                    b.lifetime = 0;
                }
                break;
            case 3:
                if (b.frame % 12 == 0) {
                    b.labels.removeAt(0);
                }
                if (b.labels.size() == 0) {
                    b.lifetime = 0;
                    break;
                }
                int dir = Integer.parseInt((String) b.labels.get(0));
                b.x += dir == 2 ? -4 : dir == 3 ? 4 : 0;
                b.y += dir == 0 ? -4 : dir == 1 ? 4 : 0;
                break;
            default:
                break;
            }
            // The shot's own box, box 0 of its sprite's frame, placed from the shot's point.
            AnimatedTile a = b.anim;
            boolean hit = intersects(b.x + a.getFrameValue(0, (byte) 2), b.y + a.getFrameValue(0, (byte) 3), a.getFrameValue(0, (byte) 4), a.getFrameValue(0, (byte) 5));
            if (hit) {
                spawnEffect(b.imageIndex, b.kind, b.x < this.player.posX ? (byte) 2 : (byte) 3);
            }
            if (hit || b.lifetime <= 0 || b.x < 0 || b.x > MapScreen.mapWidth) {
                this.bullets.removeAt(i--);
            }
        }
    }

    /** Draws the map with everything on it, the player, the HUD and the running message or story. */
    private void drawStage() {
        if (this.loader != null) {
            return;
        }
        this.camera.render();
        drawActors(this.enemies, MapScreen.cameraX, MapScreen.cameraY);
        drawActors(this.props, MapScreen.cameraX, MapScreen.cameraY);
        drawActors(this.objects, MapScreen.cameraX, MapScreen.cameraY);
        int cx = MapScreen.cameraX;
        int cy = MapScreen.cameraY;
        ObjectList[] items = new ObjectList[] {this.dialogs, this.scenery, this.switches};
        for (int n = 0; n < items.length; n++) {
            for (int i = 0; i < items[n].size(); i++) {
                GameState item = (GameState) items[n].get(i);
                paintOnce(item.animation, item.posX - cx, item.posY - cy);
                if (item.owner != null) {
                    // The lights of scenery are drawn at map positions.
                    GameDraw.translate(-cx, -cy);
                    item.owner.update();
                    GameDraw.translate(cx, cy);
                }
            }
        }
        for (int i = 0; i < this.effects.size(); i++) {
            Layout remains = (Layout) this.effects.get(i);
            remains.settings.paint(GameCanvas.graphics, remains.screenWidth - cx, remains.screenHeight - cy);
        }
        for (int i = 0; i < this.sprites.size(); i++) {
            GameState2 unit = (GameState2) this.sprites.get(i);
            paintOnce(unit.mapTile, unit.maxX - cx, unit.maxY - cy);
            if (unit.hitCount != 0 && unit.leftTile != null) {
                paintOnce(unit.leftTile, unit.maxX - cx, unit.maxY - cy);
            }
            if (unit.missCount != 0 && unit.rightTile != null) {
                paintOnce(unit.rightTile, unit.maxX - cx, unit.maxY - cy);
            }
            // Sparks come in fours: tile, x, y and a spare field.
            for (int j = 0; j < unit.layerA.size(); j += 4) {
                AnimatedTile spark = (AnimatedTile) unit.layerA.get(j);
                paintOnce(spark, Integer.parseInt((String) unit.layerA.get(j + 1)) - cx, Integer.parseInt((String) unit.layerA.get(j + 2)) - cy);
                if (animDone(spark)) {
                    for (int k = 0; k < 4; k++) {
                        unit.layerA.removeAt(j);
                    }
                    j -= 4;
                }
            }
        }
        for (int i = 0; i < this.bullets.size(); i++) {
            Bullet b = (Bullet) this.bullets.get(i);
            paintOnce(b.anim, b.x - cx, b.y - cy);
        }
        // Dust and other one-off effects come in threes: tile, x, y.
        for (int i = 0; i < this.drawQueue.size(); i += 3) {
            AnimatedTile effect = (AnimatedTile) this.drawQueue.get(i);
            paintOnce(effect, Integer.parseInt((String) this.drawQueue.get(i + 1)) - cx, Integer.parseInt((String) this.drawQueue.get(i + 2)) - cy);
            if (animDone(effect)) {
                for (int k = 0; k < 3; k++) {
                    this.drawQueue.removeAt(i);
                }
                i -= 3;
            }
        }
        paintOnce(this.player.sprite, this.player.posX - cx, this.player.posY - cy);
        GameDraw.resetClip();
        if (this.attack != null && this.statusKind != 0) {
            FireEffect glow = this.glows[this.statusKind == 2 ? 0 : 1];
            glow.update(this.player.posX - cx + (this.player.facing == 2 ? -20 : 20), this.player.posY - cy - (this.player.width >> 1));
            glow.render(0, 0);
        }
        if (!this.orbit.hidden) {
            // The ring shows for scaleFour frames after each reset.
            this.orbitFrames = this.orbitFrames == 0 ? GraphicsUtil.scaleFour : this.orbitFrames;
            this.orbit.render();
            if (--this.orbitFrames == 0) {
                this.orbit.hidden = true;
            }
        }
        for (int i = 0; i < this.digits.size(); i++) {
            int[] d = (int[]) this.digits.get(i);
            String text = String.valueOf(d[2]);
            for (int k = 0; k < text.length(); k++) {
                this.chapterSelect.drawEnemyNumber(d[0] + k * 19 - text.length() * 19 / 2, d[1] - (GraphicsUtil.scaleOne - d[4]), text.charAt(k) - '0', true, d[3] == 2 ? 1 : 0);
            }
            if (--d[4] == 0) {
                this.digits.removeAt(i--);
            }
        }
        this.chapterSelect.drawPanel();
        this.chapterSelect.drawMap();
        this.chapterSelect.drawAvatar();
        if (this.screen.timer != 0) {
            this.screen.updateMessage();
            if (this.screen.kind != 0) {
                paintOnce(this.pixySprite, 30, 320 - 10);
            }
        }
        if (this.dialogPage != 0) {
            drawPanel(0, 230, 240, 90, 2);
            if (this.speaker != null && this.speaker.icon != null) {
                paintOnce(this.speaker.icon, 32, 316);
            }
            this.screen.dialogBox.draw(GameCanvas.graphics, this.dialogPage, 66, 236);
        }
        if (this.loreOpen) {
            drawPanel(0, 40, 240, 220, 2);
            GameDraw.drawImageAt(this.historyImage, 240 - this.historyImage.getWidth(), 50);
            // The picture leaves the clip on itself.
            GameDraw.setClip(0, 0, 240, 320);
            if (this.overlayMode > 0) {
                GraphicsUtil.drawOutlinedText(this.statusText.substring(0, 6 + this.statusStep / 4 % 3), 8, 50, false, 0, 0xFFFFFF, 0);
            } else {
                this.screen.dialogBox.draw(GameCanvas.graphics, 1, 8, 50);
            }
        }
        if (this.unitController.messageTimer > 0) {
            this.unitController.drawMessage();
        }
        if (this.screenId == 33) {
            this.screen.updateStory();
        }
    }

    private static void paintOnce(AnimatedTile anim, int x, int y) {
        anim.paint(GameCanvas.graphics, x, y);
        anim.advance();
    }

    /** The tile set of the player's sprite. */
    public final TiledSprite getSceneMode() {
        if (this.heroSprite == null) {
            this.heroSprite = GraphicsUtil.openTileFile("/role/hero");
        }
        return this.heroSprite;
    }

    /** A new scene mode may be set at once only while a scene loads. */
    public final boolean isTransition() {
        return this.screenId == 29;
    }

    /** Puts the player (actor id -1) at a scene's start point. */
    public final void showLabel(int x, int y) {
        this.player.posX = x;
        this.player.posY = y;
    }

    public final Sprite findActor(int id) {
        if (id == -1) {
            return this.player;
        }
        for (int i = 0; i < this.actors.size(); i++) {
            Sprite actor = (Sprite) this.actors.get(i);
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    public final GameState2 findSprite(int id) {
        for (int i = 0; i < this.sprites.size(); i++) {
            GameState2 unit = (GameState2) this.sprites.get(i);
            if (unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    /** The first item of list with that id. */
    public static GameState findById(int id, ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            GameState item = (GameState) list.get(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** Sets the player's state and starts the animation of that number. */
    public final void setPlayerState(byte state) {
        this.player.state = state;
        this.player.sprite.setIndex(state, state <= 1 ? (byte) 0 : (byte) 1);
    }

    public final void setPhaseFrames(int anim, int time, byte state) {
        this.player.state = state;
        this.player.sprite.set(anim, time, (byte) 0);
    }

    public final void setUnitPhase(byte facing) {
        this.player.facing = facing;
    }

    /** Moves the player step pixels toward facing (2 left, 3 right), up to the first wall. */
    public final void walkPlayer(int step, byte facing) {
        Sprite p = this.player;
        int edge = facing == 2 ? p.posX - p.speed : p.posX + p.speed;
        int room = GraphicsUtil.nearestVerticalCollision(edge, p.posY - 1, p.width - 2, step, facing, 1);
        p.posX += facing == 2 ? -room : room;
        p.posX = Math.max(p.speed, Math.min(p.posX, MapScreen.mapWidth - p.speed));
    }

    public final void setAvatarState(Sprite actor, byte facing) {
        setAvatarAnim(actor, 1, facing);
    }

    public final void setAvatarAnim(Sprite actor, int anim, byte facing) {
        actor.facing = facing;
        if (actor.sprite != null) {
            actor.sprite.setIndex(anim, (byte) 0);
        }
    }

    public static void flushKeys() {
        GameCanvas.input.reset();
    }

    /** Ends a story: back to play. */
    public final void resume() {
        this.screenId = 0;
        this.fastForward = false;
    }

    public final void updateView() {
        this.camera.setCameraTarget(this.player.posX, this.player.posY);
    }

    /** Whether a once-through animation has reached its last sub-frame and its time there ran out. */
    public static boolean animDone(AnimatedTile anim) {
        int count = anim.getAnimData().getFrameCount(anim.getIndex());
        return count <= 0 || anim.isFinished() && anim.getSubIndex() == count - 1;
    }

    /** Sets an item's state and shows the animation of that number. */
    public static void setSwitchState(GameState item, int state) {
        item.direction = (byte) state;
        item.animation.setIndex(state, (byte) 1);
    }

    /** Ends the player's scripted action once its animation has played. */
    public final void refreshLevel() {
        if (animDone(this.player.sprite)) {
            setPlayerState((byte) 0);
        }
    }

    /** Drops the units' shots before the player's finishing moves. */
    public final void clearLevel() {
        this.bullets.clear();
    }

    /** Shows the counters' effects: a nonzero count opens the bonus of the same number. */
    public final void applyCounts() {
        System.arraycopy(this.counts, 0, this.bonusFlags, 0, this.bonusFlags.length);
    }

    /** Limits a step of clear pixels from edge x toward dir (2 left, 3 right) to the map. */
    public final int clampStep(int x, int clear, int dir) {
        return Math.max(0, Math.min(clear, dir == 2 ? x : MapScreen.mapWidth - x));
    }

    /** Limits a fall from y to the bottom of the map. */
    public final int clipMove(int x, int y, int width, int fall) {
        return Math.max(0, Math.min(fall, MapScreen.mapHeight - y));
    }

    /** Clears the effects queued on screen before a lore page opens. */
    public final void clearEffects() {
        this.drawQueue.clear();
        this.textQueue.clear();
    }

    /** Opens lore page id with its picture; the text shows once the decoding line has run. */
    public final void loadHistory(int id) {
        this.historyImage = GameDraw.loadImage("/data/history/history_" + id);
        this.loreOpen = true;
    }

    /** The key of a spot for spawnIfFree. */
    public final int countAt(int x, int y, int kind) {
        return (x * 1000 + y) * 100 + kind;
    }

    /** key when the log holds it, else Integer.MIN_VALUE. */
    public final int valueAt(int key) {
        for (int i = 0; i < this.log.size(); i++) {
            if (String.valueOf(key).equals(this.log.get(i))) {
                return key;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Shows damage done to a unit as digits that rise above it for a second, from the x it had
     * before the knockback (the pair of id and x that the hit put on textQueue), style 2 (a
     * critical) in the second row of digits.
     */
    public final void damageUnit(GameState2 unit, int damage, byte flag, byte dir, byte style) {
        int x = unit.maxX;
        for (int i = 0; i + 1 < this.textQueue.size(); i += 2) {
            if (String.valueOf(unit.id).equals(this.textQueue.get(i))) {
                x = Integer.parseInt((String) this.textQueue.get(i + 1));
                this.textQueue.removeAt(i);
                this.textQueue.removeAt(i);
                break;
            }
        }
        this.digits.add(new int[] {x, unit.maxY - unit.tileY, damage, style, GraphicsUtil.scaleOne});
    }

    public final void drawGauge(int x, int y, int w, int h) {
        GraphicsUtil.fillTintRect(x, y, w, h, 0xFFFFFF, 150);
    }

    /** A framed panel; style 1 is light, others dark. */
    public final void drawPanel(int x, int y, int w, int h, int style) {
        GraphicsUtil.drawFrameBox(x, y, w, h, style == 1 ? 0xFFFFFF : 0x9B744A);
        GraphicsUtil.drawBorder(x, y, w, h, 0);
    }

    /** The row of /data/record.txt whose first cell is id: [1] the sprite name, [2] its index. */
    public final String[] getRecord(int id) {
        if (this.records == null) {
            this.records = GameDraw.parseCsv("/data/record.txt");
        }
        for (int i = 0; i < this.records.length; i++) {
            if (this.records[i][0].trim().equals(String.valueOf(id))) {
                return this.records[i];
            }
        }
        return null;
    }

    /** The tile set of a record's sprite under /role/. */
    public final TiledSprite loadImageFor(String[] row, boolean shared) {
        return GraphicsUtil.openTileFile("/role/" + row[1].trim());
    }

    /** Busy while anything but play runs or a lore page is up. */
    public final boolean isBusy() {
        return this.screenId != 0 || this.overlayMode != 0;
    }

    /** Spawners and bosses are not thrown about by hits. */
    public static boolean isEligible(GameState2 unit) {
        return unit.pending != 8 && unit.pending != 9 && unit.pending != 7;
    }

    /** Unloads the map; the next frame loads it again, and stories wait for that. */
    public final void unloadMap() {
        this.loader = this.camera;
        this.loader.setUnloaded(true);
    }

    public final void updateLoad() {
        this.storyScreen.loadPending = false;
    }

    /** Rows of {column, row, value} set cells of the collision layer; name is kept as the scene's. */
    public final void setTileData(String name, int[][] data) {
        for (int i = 0; i < data.length; i++) {
            MapScreen.tileMap.setLayerValue(data[i][1], data[i][0], data[i][2]);
        }
    }

    /** A landed hit charges the power bar. */
    public final void onHit() {
        this.expBar = Math.min(100, this.expBar + 2);
    }

    /** Starts the flash of the HUD after a hit or a summon. */
    public final void refreshHud() {
        this.hitFlash = GraphicsUtil.scaleTwo;
    }

    /** Applies a chosen option: it is the scene mode. */
    public final void setOption(int option) {
        this.sceneId = (byte) option;
    }

    /** The event script waits ticks frames: input is held that long. */
    public final void setWaitState(int ticks) {
        this.cooldown = ticks;
    }

    /**
     * Opens a dialog: entry key of the table file in /dialog/dialog.wp, said by actor speakerId
     * (-1 the player) with portrait face of /role/phiz. Play holds until it is read.
     */
    public final void showDialog(String file, String key, int speakerId, int face) {
        this.screen.showDialog(file, Integer.parseInt(key), 170, 80, 1);
        this.speaker = findActor(speakerId);
        if (this.speaker != null) {
            this.screen.setPortrait(speakerId, face, 0);
        }
        this.dialogPage = 1;
        this.modalOpen = true;
    }

    /** A sprite effect at a map position: an animation of a record's tile set. */
    public final void playEffect(int id, int recordId, int x, int y, int anim) {
        AnimatedTile effect = GraphicsUtil.wrapTileSet(loadImageFor(getRecord(recordId), true));
        effect.set(anim, 0, (byte) 2);
        this.drawQueue.add(effect);
        this.drawQueue.add(String.valueOf(x));
        this.drawQueue.add(String.valueOf(y));
    }

    /** Makes a unit from record recordId at x, y and adds it to the units. */
    public final GameState2 spawnUnit(int id, int recordId, int x, int y, int hp, int level) {
        GameState2 unit = new GameState2();
        unit.id = id;
        unit.typeId = recordId;
        unit.maxX = x;
        unit.maxY = y;
        unit.gridX = hp;
        unit.level = level;
        String[] row = getRecord(recordId);
        unit.gridY = hp;
        unit.mapTile = GraphicsUtil.loadTileSet("/enemy/" + row[1].trim());
        unit.pending = Integer.parseInt(row[2].trim());
        unit.tileX = unit.mapTile.getValue(0, 0, 0, (byte) 4) >> 1;
        unit.tileY = unit.mapTile.getValue(0, 0, 0, (byte) 5);
        // It patrols 48 pixels either side of where it starts, sees 60 pixels ahead, walks 2 a
        // frame and attacks when its body box touches the player's.
        unit.frame = x;
        unit.worldWidth = 48;
        unit.worldHeight = 60;
        unit.lives = 2;
        unit.mapCol = 2;
        unit.visible = true;
        unit.bestValue = Integer.MIN_VALUE;
        unit.layerA = new ObjectList();
        unit.layerB = new ObjectList();
        unit.layerC = new ObjectList();
        unit.minX = unit.minLeft = -unit.tileX;
        unit.minY = unit.minTop = -unit.tileY;
        unit.maxXSeen = unit.maxRight = unit.tileX << 1;
        unit.maxYSeen = unit.maxBottom = unit.tileY;
        this.unitController.setState(unit, (byte) 0);
        this.sprites.add(unit);
        return unit;
    }

    /** Removes the entry with that id: units and actors by their id. */
    public final void removeById(ObjectList list, int id) {
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof GameState2 ? ((GameState2) o).id == id : o instanceof Sprite && ((Sprite) o).id == id) {
                list.removeAt(i);
                return;
            }
        }
    }

    /** An attack reached the player: it loses a half-pip, turns to face dir and is thrown back. */
    public final void spawnEffect(int image, int kind, byte dir) {
        if (this.player.state == 4 || this.player.state == 5) {
            return;
        }
        this.currentHp = (byte) Math.max(0, this.currentHp - 1);
        this.player.facing = dir;
        walkPlayer(8, dir == 2 ? (byte) 3 : (byte) 2);
        setPlayerState((byte) 4);
    }
}
