/*
 * Bridges story and stage scripts to a GameEngine through the Game interface: most methods take
 * tile coordinates and turn them into a pixel anchor (tileToPixel plus 8 for x, toScreenY for y)
 * before they create, move, animate or remove entities in the engine's lists. Query methods such
 * as isTouching, checkTouch, hasGoalState and the switch and scenery checks read engine and player
 * state back for the scripts. A story runs as startStory loading a script, then repeated
 * updateStory calls until the script finishes, which calls endStory. A timed message runs as
 * showMessage laying out dialogBox, then updateMessage drawing and paging it; the shared timer
 * field decides when showMessage may start again.
 */
package midlet;

import unnamed.Game;
import unnamed.GameDraw;

public final class StageLogic implements Game {

    /**
     * Player state values that isTouching compares against; order does not matter because the loop
     * only asks whether any entry equals the current state.
     */
    private int[] blockedStates;

    /**
     * Engine whose lists, player, camera and screen fields every method reads or changes; it is
     * set once in the constructor.
     */
    private GameEngine game;

    public StageLogic(GameEngine g) {
        blockedStates = new int[]{0x0, 0x14, 0x13, 0x8, 0x16, 0x9, 0xA, 0x1};
        // Integer.MIN_VALUE marks "no id" for lastTouched and selectedId.
        lastTouched = Integer.MIN_VALUE;
        // One dialog box is shared by setText, both showDialog overloads, updateMessage and
        // showHistory, so each load replaces whatever text the previous caller left in it.
        dialogBox = new EventRecord(HelpScreen.fontHeight, 0x0, 0x1);
        selectedId = Integer.MIN_VALUE;
        // Counter shared by keyFired modes 1 and 3.
        keyRepeat = 0;
        game = g;
        // Goal store that clearGoal, addGoal, removeGoal, setGoalState, hasGoalState and goalDone
        // all use.
        goals = new SaveData();
    }

    /**
     * drawCount is static, so calls on every instance add to one count; the engine receives the
     * converted pixel anchor and the other arguments as given.
     */
    public final void addUnit(int id, int recordId, int x, int y, int hp, int level) {
            ++drawCount;
            x = GraphicsUtil.tileToPixel(x);
            y = toScreenY(y);
            x += 8;
            game.spawnUnit(id, recordId, x, y, hp, level);
    }

    /**
     * Builds a Sprite and files it in one of four engine lists chosen by list. height stores kind,
     * which checkTouch later tests for 1 or 2. speed and width come from values 4 and 5 of the
     * sprite's first frame, with speed halved, and isTouching uses them as the half-width and
     * height of the actor's box.
     */
    public final void addActor(int id, int recordId, int x, int y, int frame, String label, int kind, int list) {
		Sprite actor;

        x = GraphicsUtil.tileToPixel(x);
        y = toScreenY(y);
        x += 8;

        // id -1 only places a label at the position
        if (id == -1) {
            game.showLabel(x, y);
            return;
        }

        actor = new Sprite();
        actor.posX = x;
        actor.posY = y;
        actor.height = kind;
        actor.id = id;
        // A null label falls back to a fixed default text.
        actor.label = label != null ? label : "未命名";

        // load the sprite named in the record
        String values[] = game.getRecord(recordId);

        // A sprite is loaded only for a real record, kind not 1, and a named image. With kind == 1,
        // frame becomes the state instead of a frame.
        if (recordId != -1 && kind != 1 && values[1] != null) {
                actor.sprite = GraphicsUtil.wrapTileSet(game.loadImageFor(values, true));
                actor.sprite.setIndex(frame, (byte) 0);

                // When getCurrentValue is not positive, speed and width are not read here, so the
                // actor's touch box in isTouching uses whatever a new Sprite starts with.
                if (actor.sprite.getCurrentValue() > 0) {
                	// Value 4 is halved: a value of 24 gives speed 12, so isTouching spans posX -
                	// 12 to posX + 12.
                	actor.speed = actor.sprite.getValue(0, 0, 0, (byte) 4) >> 1;
                	actor.width = actor.sprite.getValue(0, 0, 0, (byte) 5);
                }
        }

        if (kind == 1)
            actor.state = (byte) frame;

        // The name and index are taken from any non-null record, even when kind is 1 and no sprite
        // was loaded.
        if (values != null) {
        	actor.name = values[1];
        	// values[2] must parse as a decimal integer; otherwise parseInt throws
        	// NumberFormatException before the actor reaches any list.
        	actor.index = Integer.parseInt(values[2]);
        }

        // A list outside 0-3 builds the actor but adds it to no list.
        switch (list) {
        case 0:
			game.actors.add(actor);
			break;
        case 1:
        	game.enemies.add(actor);
        	break;
        case 2:
			game.props.add(actor);
			break;
        case 3:
			game.objects.add(actor);
			break;
        }
    }

    /**
     * Gives the y anchor that every placement method uses, tileOrigin(row) + 15; if tileOrigin(3)
     * were 48 the result would be 63.
     */
    public static int toScreenY(int row) {
        return GraphicsUtil.tileOrigin(row) + 16 - 1;
    }

    /**
     * Builds a GameState at the pixel anchor and adds it to game.dialogs, which removeById also
     * searches.
     */
    public final void addItem(int id, int recordId, int x, int y, int range, int style) {
    	GameState m;
        x = GraphicsUtil.tileToPixel(x);
        y = toScreenY(y);
        x += 8;
        m = new GameState();
        m.id = id;
        m.recordId = recordId;
        m.posX = x;
        m.posY = y;
        m.frame = (byte) style;
        // lives is set to the spawn x pixel, not to a count.
        m.lives = x;
        // range << 4 is range * 16, so range 5 gives a timer of 80.
        m.timer = range << 4;

        // With style 0 the item gets direction 0 and keeps the speed a new GameState starts with;
        // any other style gives direction 8 and speed 2.
        if (style == 0) {
            m.direction = 0;
        } else {
            m.direction = 8;
            m.speed = 2;
        }

        // Unlike addActor, the record is used without a recordId or null check, so it must hold an
        // image name at [1] and an integer at [2].
        String values[] = game.getRecord(recordId);

        m.animation = GraphicsUtil.wrapTileSet(game.loadImageFor(values, true));
        // Half of value 4 becomes the width and value 5 the height, read from the first frame.
        m.width = m.animation.getValue(0, 0, 0, (byte) 4) >> 1;
        m.height = m.animation.getValue(0, 0, 0, (byte) 5);
        m.label = values[1];
        m.index = Integer.parseInt(values[2]);
        game.dialogs.add(m);
    }

    /**
     * Only the position is converted; id, recordId and anim reach the engine unchanged.
     */
    public final void playEffect(int id, int recordId, int x, int y, int anim) {
        x = GraphicsUtil.tileToPixel(x);
        y = toScreenY(y);
        x += 8;
        game.playEffect(id, recordId, x, y, anim);
    }

    /**
     * Searches sprites, actors, enemies, props, objects, dialogs and labels in that order and
     * removes only the first entry with the id, then returns; an id found in no list removes
     * nothing. minDistance is reset to Integer.MAX_VALUE on every call, before the search.
     */
    public final void removeById(int id) {
        game.minDistance = Integer.MAX_VALUE;

        for (int l = 0; l < game.sprites.size(); l++) {
            GameState2 npc = (GameState2) game.sprites.get(l);

            if (npc.id != id)
                continue;

            // Returning right after removeAt means later elements shifted into slot l are never
            // visited.
            game.sprites.removeAt(l);
            return;
        }

        for (int i1 = 0; i1 < game.actors.size(); i1++) {
        	Sprite actor = (Sprite) game.actors.get(i1);
            if (actor.id != id) {
                continue;
            }
            game.actors.removeAt(i1);
            return;
        }
        for (int j1 = 0; j1 < game.enemies.size(); j1++) {
        	Sprite enemy = (Sprite) game.enemies.get(j1);
            if (enemy.id != id) {
                continue;
            }
            game.enemies.removeAt(j1);
            return;
        }
        for (int k1 = 0; k1 < game.props.size(); k1++) {
        	Sprite prop = (Sprite) game.props.get(k1);
            if (prop.id != id) {
                continue;
            }
            game.props.removeAt(k1);
            return;
        }
        for (int l1 = 0; l1 < game.objects.size(); l1++) {
        	Sprite bullet = (Sprite) game.objects.get(l1);
            if (bullet.id != id) {
                continue;
            }
            game.objects.removeAt(l1);
            return;
        }
        for (int i2 = 0; i2 < game.dialogs.size(); i2++) {
            GameState item = (GameState) game.dialogs.get(i2);
            if (item.id != id) {
                continue;
            }
            game.dialogs.removeAt(i2);
            return;
        }
        for (int j2 = 0; j2 < game.labels.size(); j2++) {
            Layout label = (Layout) game.labels.get(j2);
            if (label.id != id) {
                continue;
            }
            game.labels.removeAt(j2);
            return;
        }
    }

    /**
     * id -1 targets the player's sprite. Any other id is looked up in actors, then enemies, then
     * sprites, where the GameState2 animation is mapTile; props, objects and the rest are not
     * searched, and an unknown id changes nothing.
     */
    public final void setFrameOf(int id, int anim, int time, int mode) {
        if (id == -1) {
            game.player.sprite.set(anim, time, (byte) mode);
            return;
        }

        for (int j1 = 0; j1 < game.actors.size(); j1++) {
        	Sprite actor = (Sprite) game.actors.get(j1);

            if (actor.id == id) {
                actor.sprite.set(anim, time, (byte) mode);
                return;
            }
        }

        for (int k1 = 0; k1 < game.enemies.size(); k1++) {
        	Sprite enemy = (Sprite) game.enemies.get(k1);

            if (enemy.id == id) {
                enemy.sprite.set(anim, time, (byte) mode);
                return;
            }
        }

        for (int l1 = 0; l1 < game.sprites.size(); l1++) {
        	GameState2 npc = (GameState2) game.sprites.get(l1);

            if (npc.id == id) {
                npc.mapTile.set(anim, time, (byte) mode);
                return;
            }
        }
    }

    /**
     * Derives a key from the tile and kind with countAt; only when valueAt reports
     * Integer.MIN_VALUE for it is the key logged as a string in game.log and a mark started.
     */
    public final void spawnIfFree(int tileX, int tileY, int kind) {
        int key = game.countAt(tileX, tileY, kind);
        if (game.valueAt(key) != Integer.MIN_VALUE) {
            return;
        }
        game.log.add(String.valueOf(key));
        startPixy(tileX, tileY, kind, key);
    }

    /**
     * Creates a Layout mark at the pixel anchor and also keeps the raw tile column and row in
     * offsetX and offsetY.
     */
    public final void startPixy(int tileX, int tileY, int kind, int key) {
        int x;
        int y;
        x = GraphicsUtil.tileToPixel(tileX);
        y = toScreenY(tileY);

        x += 8;
        Layout mark;
        (mark = new Layout()).kind = kind;
        mark.screenWidth = x;
        mark.screenHeight = y;
        mark.offsetY = tileY;
        mark.offsetX = tileX;
        mark.key = key;
        // The origin is read from the player's sprite at index 59 + kind, value 4 halved and value
        // 5; kind 2, for example, reads index 61.
        mark.originX = game.player.sprite.getValue(59 + mark.kind, 0, 0, (byte) 4) >> 1;
        mark.originY = game.player.sprite.getValue(59 + mark.kind, 0, 0, (byte) 5);
        game.marks.add(mark);
    }

    public final void startWait(int ticks) {
        game.setWaitState(ticks);
    }

    public final void startTimer(int on, int time) {
        // Integer division: time from 0 to 11 gives one scaleOne, and time = 30 gives 3 * scaleOne.
        delay = (time / 12 + 1) * GraphicsUtil.scaleOne;
        // timerStart keeps the starting length while tickTimer counts delay down.
        timerStart = delay;
        // Any nonzero on activates the timer; on does not affect delay.
        active = on != 0;
    }

    /**
     * Decrements delay on every call, even past zero, but reports expiry only while game.screenId
     * is 0. On another screen delay keeps dropping, so the first call back on screen 0 ends it at
     * once. On expiry it clears active and the engine's currentStory.
     */
    public final boolean tickTimer() {
        delay--;
        if (delay <= 0 && game.screenId == 0) {
            active = false;
            game.currentStory = null;
            return true;
        } else {
            return false;
        }
    }

    public final void showDialog(String file, String key, int speakerId, int face) {
        game.showDialog(file, key, speakerId, face);
    }

    /**
     * Remembers the current scene for isPreviousScene and copies the player's label into
     * prefixText, which the second showDialog puts in place of the 'X' marker; with no player the
     * old prefixText stays. It then switches to game state 29.
     */
    public final void enterScene(String name) {
        previousScene = game.sceneName;
        game.sceneName = name;
        paused = false;

        if (game.player != null) {
            game.prefixText = game.player.label;
        }

        game.setGameState((byte) 29);
    }

    /**
     * text is also the entry name that showMessage passes to showDialog and the name setTileData
     * sends to the engine, so changing it changes what those later load.
     */
    public final void setText(String message) {
        dialogBox.setText(message);
        text = message;
    }

    /**
     * Loads entry key from /dialog/dialog.wp and replaces only the first 'X' in the loaded chars
     * with the prefix text followed by the hero name, leaving out either one that equals a fixed
     * placeholder text.
     */
    public final void showDialog(String entry, int key, int width, int height, int lineGap) {
        dialogBox.load(entry, 3, String.valueOf(key), "/dialog/dialog.wp");
        int marker = -1;

        for (int pos = 0; pos < dialogBox.chars.length; pos++) {
            if (dialogBox.chars[pos] != 'X') {
                continue;
            }
            marker = pos;
            break;
        }
        // the 'X' placeholder is replaced by the prefix and suffix texts
        if (marker != -1) {
            String text = null;
            // prefixText and heroName are dereferenced by equals, so neither may be null when a
            // marker is present.
            if (!game.prefixText.equals("无")) {
                text = game.prefixText;
            }
            if (!GameEngine.heroName.equals("无")) {
                if (text == null) {
                    text = GameEngine.heroName;
                } else {
                    text = new StringBuffer().append(text).append(GameEngine.heroName).toString();
                }
            }
            if (text != null) {
                // The single 'X' is dropped, so the new length is old + text - 1: ten chars with
                // 'X' at 4 and a three-char text give 12, with the text at 4..6 and old chars 5..9
                // moved to 7..11.
                char[] chars = new char[dialogBox.chars.length + text.length() - 1];
                // Copying the whole old array first keeps chars 0..marker-1; the text and the
                // shifted tail then overwrite the rest.
                System.arraycopy(dialogBox.chars, 0, chars, 0, dialogBox.chars.length);
                for (int i3 = 0; i3 < text.length(); i3++) {
                    chars[marker + i3] = text.charAt(i3);
                }
                System.arraycopy(dialogBox.chars, marker + 1,
                        chars, marker + text.length(), dialogBox.chars.length - marker - 1);
                dialogBox.chars = null;
                dialogBox.chars = chars;
                // Each segment whose starts..ends range contains the marker has its end moved by
                // text.length() - 1; no start value changes.
                for (int k3 = 0; k3 < dialogBox.starts.length; k3++) {
                    if (dialogBox.starts[k3] <= marker && marker <= dialogBox.ends[k3]) {
                        dialogBox.ends[k3] += text.length() - 1;
                    }
                }
                // length must match the new chars before layout runs on the final text with the
                // given width, height and line gap.
                dialogBox.length = dialogBox.chars.length;
            }
        }
        dialogBox.layout(HelpScreen.font, lineGap, width, height);
    }

    /**
     * Stores the frame table on the first actor with the id, else on the first enemy with it; only
     * these two lists are searched, and the array reference itself is kept.
     */
    public final void setAnimFrames(int id, int frames[][][]) {
        for (int k = 0; k < game.actors.size(); k++) {
        	Sprite actor = (Sprite) game.actors.get(k);
            if (actor.id != id) {
                continue;
            }
            actor.frames = frames;
            return;
        }

        for (int l = 0; l < game.enemies.size(); l++) {
        	Sprite enemy = (Sprite) game.enemies.get(l);
            if (enemy.id != id) {
                continue;
            }
            enemy.frames = frames;
            return;
        }

    }

    public final void setTileData(int cells[][]) {
        game.setTileData(text, cells);
    }

    /**
     * Scene name before the last enterScene; null until enterScene runs.
     */
    public String previousScene;
    private boolean paused;
    /**
     * Incremented by each addUnit call and shared by all instances.
     */
    public static int drawCount;

	/**
	 * Calls left on the current message page. showMessage starts a message only while it is 0,
	 * updateMessage counts it down, and startStory and showHistory set it back to 0.
	 */
	public int timer;

	public int timerStart;

	public boolean active;

	public String text;

	public EventRecord dialogBox;


	/**
	 * Counted down by tickTimer; startTimer sets its starting value.
	 */
	public int delay;

	/**
	 * Page length saved by showMessage so updateMessage can restart timer for each new page.
	 */
	private int delayReset;

	/**
	 * Message kind: 1 draws the panel at x 50, y 50, any other value at x 60 near the bottom; a
	 * nonzero kind also loads the pixy sprite.
	 */
	public int kind;

	/**
	 * Page number passed to dialogBox.draw; showMessage starts it at 1.
	 */
	private int frame;

	private boolean waiting;

	public SaveData goals;

	// player state remembered when a touch check last applied
	private byte savedState;

	public final boolean notInMenu() {
        return game.screenId != 0x23;
    }

    public final boolean isMode(int targetMode) {
        return (int) game.sceneId == targetMode;
    }

    /**
     * During a transition the mode is set at once and the player's animation data reloaded for it.
     * Otherwise a different mode only puts the player into state 36 without changing sceneId, and
     * callers poll modeChangeDone. Asking for the current mode outside a transition does nothing.
     */
    public final void setMode(int targetMode) {
        if (game.isTransition()) {
            game.sceneId = (byte) targetMode;
            game.player.sprite.setAnimData(game.getSceneMode());
        } else if (game.sceneId != targetMode) {
            game.setPlayerState((byte) 36);
        }
    }

    public final boolean modeChangeDone() {
        // Done once the player has left state 0x24, which is the 36 that setMode sets.
        return game.player.state != 0x24;
    }

    /**
     * The camera follows a moved object only when it is the story screen's selection. Id -1 with no
     * selection (-1 or MIN_VALUE) focuses on game.player's position.
     */
    public final void moveActor(int id, int x, int y) {
    	Sprite actor = null;
    	GameState2 npc = null;
        x = GraphicsUtil.tileToPixel(x);
        y = toScreenY(y);
        x += 8;

        // findActor is tried first, so an id held by both an actor and a GameState2 moves only the
        // actor.
        if ((actor = game.findActor(id)) != null) {
        	actor.posX = x;
        	actor.posY = y;
            if (id == -1 && (game.storyScreen.selectedId == -1 || game.storyScreen.selectedId == Integer.MIN_VALUE)) {
            	game.camera.setCameraTarget(game.player.posX, game.player.posY);
            } else if (game.storyScreen.selectedId == actor.id) {
            	game.camera.setCameraTarget(actor.posX, actor.posY);
            }
        } else if ((npc = game.findSprite(id)) != null) {
        	// A GameState2 keeps its position in maxX and maxY, the same fields isTouching reads
        	// for its box.
        	npc.maxX = x;
        	npc.maxY = y;
            if (game.storyScreen.selectedId == npc.id) {
            	game.camera.setCameraTarget(npc.maxX, npc.maxY);
            }
        }
    }

    /**
     * Unlike moveActor, there is no GameState2 fallback. Moving id -1 with no selection switches to game
     * state 45.
     */
    public final void setActorPos(int id, int x, int y) {
    	Sprite actor = null;
        x = GraphicsUtil.tileToPixel(x);
        y = toScreenY(y);
        x += 8;
        // An id that findActor does not return is ignored.
        if ((actor = game.findActor(id)) != null) {
        	actor.posX = x;
        	actor.posY = y;
            if (id == -1 && (game.storyScreen.selectedId == -1 || game.storyScreen.selectedId == Integer.MIN_VALUE)) {
            	game.setGameState((byte) 45);
            }
        }
    }

    /**
     * The portrait file /role/phiz is opened once and kept in game.portraitSrc; each call wraps it
     * again with wrapTileSet and selects face on that wrapper.
     */
    public final void setPortrait(int id, int face, int frame) {
        if (game.portraitSrc == null) {
        	game.portraitSrc = GraphicsUtil.openTileFile("/role/phiz");
        }

        Sprite actor = null;
        GameState2 npc = null;
        if ((actor = game.findActor(id)) != null) {
        	actor.icon = GraphicsUtil.wrapTileSet(game.portraitSrc);
        	actor.icon.setIndex(face, (byte) 0);
            // The frame goes to frame on a Sprite but to stepX on a GameState2.
            actor.frame = frame;
        } else if ((npc = game.findSprite(id)) != null) {
        	npc.topTile = GraphicsUtil.wrapTileSet(game.portraitSrc);
        	npc.topTile.setIndex(face, (byte) 0);
        	npc.stepX = frame;
        }
    }

    /**
     * Starts only when timer is 0 and screenId is neither 33 nor 35; a call made while a message
     * is running is dropped, not queued. time becomes each page's length, the text field names the
     * entry, key selects it, and the layout is 160 wide and panelHeight - 5 high with line gap 1.
     */
    public final void showMessage(int key, int time, int messageKind) {
        if (timer == 0 && game.screenId != 33 && game.screenId != 35) {
            timer = time;
            delayReset = time;
            kind = messageKind;
            if (messageKind != 0) {
                // Any nonzero kind reloads /enemy/pixy at index 1 for each message.
                game.pixySprite = GraphicsUtil.loadTileSet("/enemy/pixy");
                game.pixySprite.setIndex(1, (byte) 0);
            }
            showDialog(text, key, 160, GameEngine.panelHeight - 5, 1);
            frame = 1;
        }
    }

    public final void updateMessage() {
        // Nothing happens while pauseCount is nonzero or the player is in state 16 or 17, so the
        // page timer is frozen then.
        if (GameEngine.pauseCount == 0 && game.player.state != 16 && game.player.state != 17) {
            // With time 30 a page stays for 30 drawing calls. After the last page no reset
            // happens, so further calls push timer below zero, and showMessage then waits until
            // startStory or showHistory sets it to 0.
            timer--;
            int x = 60;
            int y = kind == 1 ? 50 : 320 - GameEngine.panelHeight;
            if (kind == 1) {
                x -= 10;
            }
            game.drawPanel(x, y, 180, GameEngine.panelHeight, 2);
            dialogBox.draw(GameCanvas.graphics, frame, x + 5, y + 4 + 1);
            // advance to the next page when the timer runs out
            if (timer == 0 && frame < dialogBox.getCount()) {
                frame++;
                timer = delayReset;
            }
        }
    }

    public final void clearWaiting() {
        waiting = false;
    }

    public final boolean isBlocked() {
        return false;
    }

    public final void resume() {
        game.resume();
    }

    public final void clearGoal(int id) {
        goals.resetLevel(id);
    }

    /**
     * Keys 1 and 2 are both recorded as key 1 and leave goals.trackingEnabled true; any other key
     * is recorded as given and leaves trackingEnabled alone.
     */
    public final void addGoal(int id, int key, int subKey, int required) {
        if (key != 1 && key != 2) {
            goals.recordLevel(id, key, subKey, required);
        } else {
            goals.recordLevel(id, 1, subKey, required);
        }
        if (key == 1 || key == 2) {
            if (key == 1) {
                goals.trackingEnabled = false;
            }
            goals.trackingEnabled = true;
        }
    }

    public final void removeGoal(int id) {
        goals.removeLevel(id);
    }

    public final void setGoalState(int id, int state) {
        goals.setState(id, state);
    }

    /**
     * This is always false while the player is in state 12, 13, 15, 16 or 17. The state is
     * compared after a byte cast, so 200 matches a stored -56.
     */
    public final boolean hasGoalState(int id, int state) {
        if (game.player.state != 16 && game.player.state != 17 && game.player.state != 12 && game.player.state != 13 && game.player.state != 15) {
            if (goals.getState(id) == (byte) state) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean goalDone(int id) {
        return goals.isDone(id);
    }

    /**
     * Two nulls match. A null name never matches a set previousScene.
     */
    public final boolean isPreviousScene(String name) {
        if (name == null && previousScene == null) {
            return true;
        }
        if (previousScene != null && previousScene.equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * The two-argument form checks a script value by id; the three-argument form checks a named
     * global value.
     */
    public final boolean checkProgress(int id, int value) {
        return game.eventScript.matchesValue(id, value);
    }

    public final boolean checkProgress(String name, int id, int value) {
        return game.eventScript.hasGlobalValue(name, id, value);
    }

    /**
     * The actor box runs from posX - speed to posX + speed and from posY - width up to posY. The
     * actor is tested only with no overlay and with the player in one of blockedStates. Otherwise
     * the lookup falls through to an GameState2 with the same id.
     */
    public final boolean isTouching(int id, int left, int top, int right, int bottom) {
        // The query rectangle runs from the anchor of (left, top) to the anchor of (right,
        // bottom); if right < left or bottom < top, rectsOverlap gets a negative width or height.
        int x1 = GraphicsUtil.tileToPixel(left) + 8;
        int y1 = toScreenY(top);
        int x2 = GraphicsUtil.tileToPixel(right) + 8;
        int y2 = toScreenY(bottom);
        Sprite actor;
        if ((actor = game.findActor(id)) != null) {
            byte state = game.player.state;
            boolean allowed;
            if (game.overlayCount == 0 && game.overlayMode == 0) {
                allowed = false;
                for (int n = 0; n < blockedStates.length; n++) {
                    if (state == blockedStates[n]) {
                        allowed = true;
                        break;
                    }
                }
            } else {
                allowed = false;
            }
            if (allowed) {
                // savedState changes only when the actor test runs; startStory reads it to choose
                // player state 20 or 0.
                savedState = game.player.state;
                return GameDraw.rectsOverlap(actor.posX - actor.speed, actor.posY - actor.width, actor.speed << 1, actor.width, x1, y1, x2 - x1, y2 - y1);
            }
        }
        GameState2 npc;
        if ((npc = game.findSprite(id)) != null) {
            // For a GameState2, tileX is the half-width and tileY the height of its box, which
            // ends at maxY.
            return GameDraw.rectsOverlap(npc.maxX - npc.tileX, npc.maxY - npc.tileY, npc.tileX << 1, npc.tileY, x1, y1, x2 - x1, y2 - y1);
        }
        return false;
    }

    /**
     * Only the current selectedId can report true, and only while selected is set; selectedId
     * starts as Integer.MIN_VALUE.
     */
    public final boolean isSelected(int id) {
        if (id == selectedId) {
            return selected;
        }
        return false;
    }

    public final void clearSelection() {
        // With selected false, selectedId is left unchanged.
        if (selected) {
            selected = false;
            selectedId = Integer.MIN_VALUE;
        }
    }

    /**
     * GameState2s of kind 9 keep their behaviour. Resetting timer lets showMessage run again.
     */
    public final void startStory(String name) {
        skipped = false;
        game.setGameState((byte) 33);
        // A saved state of 0, 8 or 1, including the starting 0, gives player state 0; any other
        // gives 20.
        if (savedState != 0 && savedState != 8 && savedState != 1) {
            game.setPlayerState((byte) 20);
        } else {
            game.setPlayerState((byte) 0);
        }
        for (int i = 0; i < game.sprites.size(); i++) {
            GameState2 npc;
            if ((npc = (GameState2) game.sprites.get(i)).pending != 9) {
                game.unitController.setState(npc, (byte) 0);
            }
        }
        // The script path is /story/ followed by name.
        game.script.load(new StringBuffer().append("/story/").append(name).toString());
        timer = 0;
        clearSelection();
        game.updateView();
    }

    /**
     * Returns true at once after startRandomStory picked the no-story entry, until startStory
     * clears skipped. When the script has finished it ends the story, clears the selection, sets
     * storyDone and resumes the engine, returning true; otherwise it advances the script one step
     * and returns false.
     */
    public final boolean updateStory() {
        if (skipped) {
            return true;
        }
        if (game.script.isFinished()) {
            endStory();
            clearSelection();
            game.updateView();
            game.storyDone = true;
            game.resume();
            return true;
        }
        game.script.update();
        return false;
    }

    /**
     * Flushes keys, sets camera mode 2 and passes the story screen's pendingValue to
     * dialogBox.setMode.
     */
    public final void endStory() {
        GameEngine.flushKeys();
        game.cameraMode = 2;
        dialogBox.setMode(game.storyScreen.pendingValue);
    }

    public final void startRandomStory(String[] names) {
        GameEngine.flushKeys();
        // a "null" entry stands for playing no story
        int nullIndex = -1;
        for (int i = 0; i < names.length; i++) {
            // equals is called on every entry before the first "null", so those entries must not
            // be null references.
            if (names[i].equals("null")) {
                nullIndex = i;
                break;
            }
        }
        int pick;
        // The random value is taken as an index. With {"a", "null", "b"}, a pick of 1 sets skipped
        // and updateStory then returns true at once; a pick of 0 or 2 starts that story.
        if ((pick = GameDraw.randomInRange(0, names.length - 1)) == nullIndex) {
            skipped = true;
            return;
        }
        startStory(names[pick]);
    }

    public final void setOption(int option) {
        // On screen 0x1d, which is 29, the option is stored directly; other screens go through the
        // engine.
        if (game.screenId == 0x1d) {
        	game.selectedOption = option;
        } else {
        	game.setOption(option);
        }
    }

    public final void setDarkMode(int mode) {
        game.camera.setDarkMode(mode);
    }

    public final boolean chance(int percent) {
        if (GameDraw.randomInRange(0, 100) <= percent) {
            return true;
        }
        return false;
    }

    /**
     * Works in two calls. The first finds the player in state 0 or 19, key 256 held and the engine
     * not busy, overlapping an enemy with this id whose height (the kind from addActor) is 1 or 2;
     * it records lastTouched and returns false. A later call returns true once game.cooldown is 0
     * or less and clears lastTouched.
     */
    public final boolean checkTouch(int id) {
        if (lastTouched == id && game.cooldown <= 0) {
            lastTouched = Integer.MIN_VALUE;
            return true;
        }
        if (game.player.state != 0 && game.player.state != 19 || !GameEngine.keyHeld(256) || game.isBusy()) {
            return false;
        }
        for (int j = 0; j < game.enemies.size(); j++) {
            Sprite enemy = (Sprite) game.enemies.get(j);
            if ((enemy.height == 1 || enemy.height == 2) && enemy.id == id && GameEngine.intersects(enemy.posX, enemy.posY, 16, 16)) {
                game.sceneName.startsWith("020101");
                // Only kind 1 puts the player into state 34, sets the cooldown to scaleOne and
                // resets the orbit 35 pixels above the player's screen position; kind 2 just
                // records the touch.
                if (enemy.height == 1) {
                    game.setPlayerState((byte) 34);
                    game.cooldown = GraphicsUtil.scaleOne;
                    game.orbit.reset(game.player.posX - MapScreen.cameraX, game.player.posY - MapScreen.cameraY - 35, 16777215);
                }
                lastTouched = enemy.id;
                return false;
            }
        }
        return false;
    }

    public final void setChapter(int chapter) {
        game.chapter = chapter;
        // Chapter n sets bit n - 1: chapter 3 ORs in 1 << 2 = 4. Bits are only added here. Chapter
        // 0 shifts by -1, which Java masks to 31.
        game.unlockBits |= 1 << chapter - 1;
        ChapterSelect.chapterIndex = (byte) chapter;
    }

    public final void openMenu() {
        game.setGameState((byte) 38);
    }

    public final void showHistory(int id) {
        game.clearEffects();
        timer = 0;
        game.overlayMode = (byte) GraphicsUtil.scaleOne;
        game.statusText = "\u89e3\u8bfb\u4fe1\u606f\u4e2d\u3002\u3002\u3002";
        game.statusStep = 0;
        game.loadHistory(id);
        // five entries per history file
        int page = (id - 1) % 1000 / 5;
        String path = new StringBuffer().append("/data/history/history_0").append(page + 1).append(".txt").toString();
        dialogBox.load(path, 3, String.valueOf(id));
        // The text width shrinks by however much the history image is narrower than 240: an image
        // 200 wide gives a margin of 40 and a width of 120.
        int margin = 240 - game.historyImage.getWidth();
        dialogBox.layout(HelpScreen.font, 4, 160 - margin, 200);
        // A laid-out height of 195 or more is scrolled by 8 and reset.
        if (dialogBox.getHeight() >= 195) {
            dialogBox.scrollLines(8);
            dialogBox.reset();
        }
    }

    public final boolean hasGold(int amount) {
        if (game.gold >= amount) {
            return true;
        }
        return false;
    }

    /**
     * width is fixed at 16 rather than read from the image. State 0 also builds the particle
     * column through placeParticles and, when one was made, runs its update 270 times with
     * PathWalker drawing off.
     */
    public final void addScenery(int id, int recordId, int tileX, int tileY, int state) {
        int x = GraphicsUtil.tileToPixel(tileX) + 8;
        int y = toScreenY(tileY);
        GameState item;
        (item = new GameState()).id = id;
        item.recordId = recordId;
        item.posX = x;
        item.posY = y;
        item.width = 16;
        String values[] = game.getRecord(recordId);
        item.animation = GraphicsUtil.wrapTileSet(game.loadImageFor(values, true));
        GameEngine.setSwitchState(item, state);
        if (state == 0) {
            placeParticles(item);
            PathWalker.drawEnabled = false;
            // let the particles settle before the first frame
            if (item.owner != null) {
                for (int n = 0; n < 270; n++) {
                    item.owner.update();
                }
            }
        }
        // Set after the if so drawing is enabled again on every path, for all states.
        PathWalker.drawEnabled = true;
        game.scenery.add(item);
    }

    /**
     * Starting at the row of the pixel 76 above the base, walks up while the tile in column x is
     * solid. With y in row 10, rows 10 and 9 solid and row 8 not, depth is 2, steps is 32 / 5 = 6
     * and height is 76 + 30 = 106. Walking past row 0 instead uses the row of y plus 2.
     */
    public final void placeParticles(GameState item) {
        int x = item.posX - item.width;
        int y = item.posY - 76;
        int row = GraphicsUtil.pixelToTile(y);
        int depth;
        // walk up until a non-solid tile is found
        while (true) {
            if (row < 0) {
                depth = GraphicsUtil.pixelToTile(y) + 2;
                break;
            }
            if (!GraphicsUtil.isSolidTile(GraphicsUtil.tileValueAt(row, GraphicsUtil.pixelToTileIndex(x)), -1)) {
                depth = GraphicsUtil.pixelToTile(y) - row;
                break;
            }
            row--;
        }
        int steps = (depth << 4) / 5;
        item.height = 76 + steps * 5;
        // With effects disabled, owner is not assigned here, and addScenery skips the warm-up when
        // it is null.
        if (!GameEngine.effectsDisabled) {
            item.owner = new LightGrid(item.posX - (item.width >> 1) + 1, item.posY - 76 - 10, steps);
        }
    }

    /**
     * Only the first scenery item with the id is checked; its direction is compared with state.
     */
    public final boolean hasSceneryState(int id, int state) {
        for (int k = 0; k < game.scenery.size(); k++) {
            GameState entry;
            if ((entry = (GameState) game.scenery.get(k)).id == id) {
                if (entry.direction == state) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final void addSwitch(int id, int recordId, int tileX, int tileY, int state) {
        int x = GraphicsUtil.tileToPixel(tileX) + 8;
        int y = toScreenY(tileY);
        GameState item;
        (item = new GameState()).id = id;
        item.recordId = recordId;
        item.posX = x;
        item.posY = y;
        String values[] = game.getRecord(recordId);
        item.animation = GraphicsUtil.wrapTileSet(game.loadImageFor(values, true));
        GameEngine.setSwitchState(item, state);
        // Unlike addScenery, width and height come from the image: half of value 4 and value 5.
        item.width = item.animation.getValue(0, 0, 0, (byte) 4) >> 1;
        item.height = item.animation.getValue(0, 0, 0, (byte) 5);
        game.switches.add(item);
    }

    /**
     * The image is /enemy/ followed by the record's name field; no index is selected, so the
     * origin reads index 0.
     */
    public final void addMonster(int id, int recordId, int tileX, int tileY) {
        int x = GraphicsUtil.tileToPixel(tileX) + 8;
        int y = toScreenY(tileY);
        Layout monster;
        (monster = new Layout()).screenWidth = x;
        monster.screenHeight = y;
        monster.id = id;
        monster.recordId = recordId;
        String values[] = game.getRecord(recordId);
        monster.settings = GraphicsUtil.loadTileSet(new StringBuffer().append("/enemy/").append(values[1]).toString());
        monster.originX = monster.settings.getValue(0, 0, 0, (byte) 4) >> 1;
        monster.originY = monster.settings.getValue(0, 0, 0, (byte) 5);
        game.monsters.add(monster);
    }

    /**
     * Same as addMonster except that animFrame is selected first, the origin is read at that
     * index, and the result goes to animatedMonsters.
     */
    public final void addAnimatedMonster(int id, int recordId, int tileX, int tileY, int animFrame) {
        int x = GraphicsUtil.tileToPixel(tileX) + 8;
        int y = toScreenY(tileY);
        Layout monster;
        (monster = new Layout()).screenWidth = x;
        monster.screenHeight = y;
        monster.id = id;
        monster.recordId = recordId;
        String values[] = game.getRecord(recordId);
        monster.settings = GraphicsUtil.loadTileSet(new StringBuffer().append("/enemy/").append(values[1]).toString());
        monster.settings.setIndex(animFrame, (byte) 0);
        monster.originX = monster.settings.getValue(monster.settings.getIndex(), 0, 0, (byte) 4) >> 1;
        monster.originY = monster.settings.getValue(monster.settings.getIndex(), 0, 0, (byte) 5);
        game.animatedMonsters.add(monster);
    }

    public final boolean isSwitchState(int id, int state) {
        GameState item;
        if ((item = GameEngine.findById(id, game.switches)).direction == state) {
            return true;
        }
        return false;
    }

    public final void setSwitchState(int id, int state) {
        GameState item = GameEngine.findById(id, game.switches);
        // State 2 is kept only on screen 29; on any other screen it becomes 3.
        if (game.screenId != 29 && state == 2) {
            state = 3;
        }
        GameEngine.setSwitchState(item, state);
    }

    public final boolean isSwitchOff(int id) {
        // With unlockAll set, every switch counts as off.
        if (game.unlockAll) {
            return true;
        }
        GameState item;
        if ((item = GameEngine.findById(id, game.switches)).direction != 3) {
            return true;
        }
        return false;
    }

    /**
     * A nonzero value starts the rain with 90 drops. Zero stops it.
     */
    public final void setRain(int on) {
        if (on == 0) {
            game.camera.stopRain();
            return;
        }
        game.camera.startRain(90);
    }

    /**
     * Zero scatters the stars. Any other value clears them.
     */
    public final void setStars(int off) {
        if (off == 0) {
            MapScreen.initStars();
            return;
        }
        MapScreen.clearStars();
    }

    public final void follow(int id) {
    	game.storyScreen.follow(id);
    }

    public final void clearPendingValue() {
    	GameMenuScreen storyScreen;
        (storyScreen = game.storyScreen).hasPending = false;
    }

    /**
     * An index outside counts throws ArrayIndexOutOfBoundsException. counts[3] is capped at 3
     * whatever the index is. It sets flags[6][0] at 2 and flags[8][0] at 3.
     */
    public final void increaseCount(int index) {
    	game.counts[index]++;
    	game.counts[3] = game.counts[3] <= 3 ? game.counts[3] : (byte) 3;
    	game.lastUpdate = game.frameId;

        switch (index) {
        case 3:
            switch (game.counts[3]) {
            case 2:
            	game.skillSlots[6][0] = 1;
                break;
            case 3:
            	game.skillSlots[8][0] = 1;
                break;
            }
            break;
        case 2:
        	game.skillSlots[2][0] = 1;
            break;
        case 0:
        case 1:
        default:
            break;
        }
    }

    public final void lockInput() {
    	game.holdInput = true;
    }

    public final void unlockInput() {
    	game.holdInput = false;
    }

    /**
     * True only on exact equality; a skyX beyond mapWidth - 240 reports false.
     */
    public final boolean isAtEnd() {
        return MapScreen.skyX == MapScreen.mapWidth - 240;
    }

    /**
     * Mode 0 clears the skill grids and counts, then grants skillSlots[0][0] again. Any other mode
     * raises counts 0 and 2 through increaseCount, which also sets skillSlots[2][0], and sets
     * every skillGrid cell to 1. Both modes then refresh skills, apply counts and stamp
     * lastUpdate.
     */
    public final void resetProgress(int mode) {
        if (0 == mode) {
        	GraphicsUtil.clearByteGrid(game.skillGrid);
        	GraphicsUtil.clearByteGrid(game.skillSlots);
        	GraphicsUtil.clearByteArray(game.counts);
        	game.skillSlots[0][0] = 1;
        	game.hasFlags = false;
        	game.refreshSkills();
        	game.applyCounts();
        	game.lastUpdate = game.frameId;
        	game.flagTimer = 0;
        } else {
            increaseCount(0);
            increaseCount(2);
            game.hasFlags = true;
            for (int j = 0; j < game.skillGrid.length; j++) {
                // Each row is filled to the length of row 0.
                for (int k = 0; k < game.skillGrid[0].length; k++) {
                	game.skillGrid[j][k] = 1;
                }
            }
            game.refreshSkills();
            game.applyCounts();
            game.lastUpdate = game.frameId;
        }
    }

    public final void clearStoryDone() {
    	game.storyDone = false;
    }

    /**
     * Modes 0 and 2 fire on a press of key 32 or key 1, and modes 1 and 3 on a hold. Any other
     * mode returns false. keyRepeat is not reset when the key is released, so two held calls, a
     * release and one more held call fire.
     */
    public final boolean keyFired(int mode) {
        switch (mode) {
        case 0: // '\0'
            if (GameCanvas.input.isKeyPressed(32))
                return true;
            break;
        case 1: // '\001'
            // a held key fires on every third call
            if (GameCanvas.input.isKeyDown(32)) {
                keyRepeat++;
                if (keyRepeat == 3) {
                    keyRepeat = 0;
                    return true;
                }
            }
            break;
        case 2: // '\002'
            if (GameCanvas.input.isKeyPressed(1))
                return true;
            break;
        case 3: // '\003'
            if (GameCanvas.input.isKeyDown(1)) {
            	keyRepeat++;
                if (keyRepeat == 3) {
                	keyRepeat = 0;
                	return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * True when some key is pressed but not the one keyFired checks for that mode: 0x20 for modes
     * 0 and 1, 1 for modes 2 and 3.
     */
    public final boolean otherKeyPressed(int mode) {
        switch (mode) {
        case 0: // '\0'
            if (GameCanvas.input.anyKeyPressed())
                if (!GameCanvas.input.isKeyPressed(0x20))
                    return true;
            break;
        case 1: // '\001'
            if (GameCanvas.input.anyKeyPressed())
                if (!GameCanvas.input.isKeyPressed(32))
                    return true;
            break;
        case 2: // '\002'
            if (GameCanvas.input.anyKeyPressed())
                if (!GameCanvas.input.isKeyPressed(1))
                    return true;
            break;
        case 3: // '\003'
            if (GameCanvas.input.anyKeyPressed())
                if (!GameCanvas.input.isKeyPressed(1))
                    return true;
            break;
        }
        return false;
    }

    /**
     * Id of the enemy that checkTouch found, waiting for the cooldown; Integer.MIN_VALUE when
     * there is none.
     */
    private int lastTouched;
    /**
     * Read by isSelected; moveActor and setActorPos read the story screen's selectedId instead.
     */
    public int selectedId;

	public boolean selected;
    /**
     * Set by startRandomStory when it picks the no-story entry, and cleared by startStory.
     */
    private boolean skipped;
    private byte keyRepeat;
    public boolean visible;
    public final void setVisible(int value) {
    	// 0 & 2 is 0, so only value == 0 makes this visible.
    	visible = value == (0 & 2);
    }
}
