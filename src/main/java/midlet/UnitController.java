/*
 * Runs the per-frame behaviour of AI-controlled units stored as GameState2 records. updateUnit
 * picks a branch from the unit's family in pending and its behaviour code in speed, applies
 * gravity through moveStep, moves the unit through getMoveDistance and computeStep, and changes
 * behaviour through setState, which chooses the matching animation in setAnimation. On ground
 * maps, steps are clipped against map tiles and against Layout blockers in the engine's effects
 * list. Attacks start through canFire and setAttackState, melee contact is tested with tryMoveTo
 * and checkHit, ranged attacks become Bullet entries, and applyDamage takes incoming hits.
 * waitTimer, cooldown, skillIndex, baseY, moveDir and the banner message are stored on the
 * controller, so all units share them.
 */
package midlet;

import unnamed.AnimatedTile;
import unnamed.GameDraw;
import unnamed.ObjectList;
import unnamed.TiledSprite;

public final class UnitController
{
    /**
     * Engine that owns the player, the actor, sprite, effect and bullet lists, the tile helpers
     * and the HUD; most methods here read or change it.
     */
    private GameEngine game;
    /**
     * Per-frame skip list. While the player is in state 12, 13 or 15, updateUnit skips any unit
     * found here; in every other player state updateUnit empties the list first.
     */
    public ObjectList units;
    /**
     * Created from a fixed resource on the first damage-over-time status and then reused, so each
     * unit's leftTile overlay wraps the same tile set.
     */
    private TiledSprite fireImage;
    /**
     * Uses the same lazy pattern for the slowing status: it is loaded on first use and then
     * wrapped into each unit's rightTile.
     */
    private TiledSprite iceImage;
    /**
     * Countdown for the summon phase of state 14. It is held at scaleThree while the cast
     * animation runs, and because it is stored on the controller, summoners in that phase share
     * one counter.
     */
    private int waitTimer;
    /**
     * Frames a vanished unit waits in state 20 before it reappears. setState(20) draws it from
     * randomInRange(12, 30), and updateUnit lowers it only on frames where the vanish animation
     * has finished.
     */
    private int cooldown;
    /**
     * Remaining draw calls for the banner. updateMessage sets it to scaleThree, and drawMessage
     * lowers it by one on each call that actually draws.
     */
    public int messageTimer;
    private String message;
    /**
     * Two banner texts. Entry 0 is shown when a hold-2 unit enters state 13, and entry 1 when such
     * a unit is hit during state 14 (see updateMessage).
     */
    private String[] messages;
    /**
     * Point in moveTable picked on entering state 24 and flown to by moveToPoint. Point 0 is
     * reserved for state 25, so this index is drawn from 1 upward.
     */
    private int skillIndex;
    /**
     * Vertical centre around which the four shards of the family-10 volley are placed, 50 px above
     * the unit's feet.
     */
    private int baseY;
    /**
     * Flight targets read in x,y pairs. Point p uses entries 2p and 2p+1, and each is shifted left
     * by 4 to turn a tile index into a pixel coordinate.
     */
    private static byte[] moveTable;
    /**
     * Records which attack box touched the hit box in the last successful tryMoveTo: 0 for tag 1,
     * 1 for tag 2. It is passed straight to spawnEffect.
     */
    private int moveDir;
    
    static {
        // The table has fourteen entries, which makes seven points; state 24 draws indices 1 to 6
        // from (length >> 1) - 1.
        UnitController.moveTable = new byte[] { 12, 14, 6, 10, 12, 10, 19, 10, 14, 7, 3, 14, 21, 14 };
    }
    
    /**
     * The engine reference must be set before any update; the skip list and banner texts are fixed
     * at construction.
     */
    public UnitController(final GameEngine game) {
        this.units = new ObjectList();
        this.messages = new String[] { "\u51c6\u5907\u53ec\u5524\u5c0f\u72fc", "\u53ec\u5524\u88ab\u6253\u65ad\u4e86" };
        this.game = game;
    }
    
    /**
     * Tests one tagged box of the unit's current animation frame against a rectangle. The frame
     * holds getCurrentValue() boxes; for box i, value 1 is its tag, values 2 and 3 its offset from
     * the unit's maxX/maxY, and values 4 and 5 its size. Only the first box with the wanted tag is
     * tested, and its overlap decides the result; if no box has the tag, the result is false.
     * Example: a box at offset (-10, -40) with size 20×30 on a unit at (100, 200) covers 90..110
     * by 160..190.
     */
    public final boolean checkHit(final GameState2 unit, final int part, final int x, final int y, final int width, final int height) {
        for (int i = 0; i < unit.mapTile.getCurrentValue(); ++i) {
            if (unit.mapTile.getFrameValue(i, (byte)1) == part) {
                // Boxes tagged 0 are ignored while the unit is in state 13.
                if (part == 0 && unit.speed == 13) {
                    return false;
                }
                return GameDraw.rectsOverlap(x, y, width, height, unit.maxX + unit.mapTile.getFrameValue(i, (byte)2), unit.maxY + unit.mapTile.getFrameValue(i, (byte)3), unit.mapTile.getFrameValue(i, (byte)4), unit.mapTile.getFrameValue(i, (byte)5));
            }
        }
        return false;
    }
    
    /**
     * Runs one frame for one unit. Skipped units, invisible units and a paused game do nothing;
     * otherwise speed is adjusted for status effects, and then either the sky-map branch or the
     * family branch on pending runs one behaviour step. Most branches test conditions in priority
     * order and return on the first state change, so the order of the if-blocks decides which
     * reaction wins.
     */
    public final void updateUnit(final GameState2 unit) {
        boolean found = false;
        // During player states 12, 13 and 15 the skip list is scanned for this unit, and a match
        // means no update at all this frame.
        if (this.game.player.state == 12 || this.game.player.state == 13 || this.game.player.state == 15) {
            for (int i = 0; i < this.units.size(); ++i) {
                final GameState2 other = (GameState2)this.units.get(i);
                // This block runs inside the scan, once for each entry visited before the match,
                // so a unit in state 6 loses one pivotX per entry scanned. With an empty list it
                // does not run.
                if (unit.speed == 6) {
                    if (unit.mapTile.getSubIndex() == 1 && unit.mapTile.isFinished()) {
                        unit.mapTile.setMode((byte)3);
                    }
                    --unit.pivotX;
                    if (unit.pivotX <= 0) {
                        unit.mapTile.setMode((byte)1);
                    }
                }
                if (other == unit) {
                    found = true;
                    break;
                }
            }
        }
        else {
            // Outside those player states the skip list is dropped. A unit already at zero gridX
            // that is not in family 7 and not in state 9 or 10 is sent through checkDead.
            this.units.clear();
            if (unit.pending != 7 && unit.gridX <= 0 && unit.speed != 9 && unit.speed != 10) {
                this.checkDead(unit);
            }
        }
        if (!found && unit.visible && !GameEngine.paused) {
            // Base walking speed for this frame, taken from the unit's lives field.
            int step = unit.lives;
            if (unit.speed != 21 && unit.speed != 20) {
                // The slowing status halves speed with a floor of 1: lives 5 gives 2, and lives 1
                // gives 0, which is raised to 1. Each frame spends one count of missCount. States
                // 20 and 21 are exempt.
                if (unit.missCount != 0) {
                    step = unit.lives >> 1;
                    if (step == 0) {
                        step = 1;
                    }
                    --unit.missCount;
                }
                // Damage over time: each frame spends one hitCount, and whenever the remainder is
                // a multiple of 6 the unit loses 19 gridX. Starting from 12, the ticks land at 6
                // and at 0, for 38 damage in total.
                if (unit.hitCount != 0) {
                    --unit.hitCount;
                    if (unit.hitCount % 6 == 0) {
                        unit.gridX -= 19;
                        this.checkDead(unit);
                    }
                }
            }
            // Counts down the short immunity that applyDamage sets after a MIN_VALUE hit;
            // applyDamage ignores hits while it is nonzero.
            if (unit.pivotZ != 0) {
                --unit.pivotZ;
            }
            // Sky maps have no gravity and no family logic. offsetY records the current height as
            // the floor limit used by computeStep, only states 0, 2, 4/11 and 6 react, and state 0
            // drifts left by lives each frame.
            if (MapScreen.isSkyMap) {
                if (unit.speed != 6) {
                    unit.offsetY = unit.maxY;
                }
                switch (unit.speed) {
                    case 0: {
                        if (isColliding(unit)) {
                            this.setState(unit, (byte)2);
                            return;
                        }
                        break;
                    }
                    case 2: {
                        this.updateGuard(unit);
                        break;
                    }
                    case 4:
                    case 11: {
                        if (unit.timer-- == 0) {
                            if (isColliding(unit)) {
                                this.setState(unit, (byte)2);
                                return;
                            }
                            unit.score = 0;
                            this.setState(unit, (byte)0);
                        }
                        break;
                    }
                    case 6: {
                        this.updateAttacking(unit);
                        break;
                    }
                }
                if (unit.speed == 0) {
                    unit.maxX -= unit.lives;
                }
                return;
            }
            // On ground maps, pending selects the family and speed selects the behaviour within
            // it.
            switch (unit.pending) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                // Ground walkers. moveStep applies gravity first, so every check below sees the
                // unit after falling.
                case 14: {
                    this.moveStep(unit);
                    switch (unit.speed) {
                        // Patrol. Touching the player leads to state 2, a ready attack to its
                        // attack state, and seeing the player to a chase; the patrol timer in
                        // score runs only when none of these apply.
                        case 0: {
                            if (isColliding(unit)) {
                                this.setState(unit, (byte)2);
                                return;
                            }
                            if (this.canFire(unit)) {
                                this.setAttackState(unit);
                                return;
                            }
                            if (this.isNearPlayer(unit)) {
                                this.setState(unit, (byte)1);
                                return;
                            }
                            // When score reaches 0 a leg ends. A queued bestValue direction is
                            // used once, otherwise a coin flip decides, and the leash and ledge
                            // checks can still override it before the unit walks in state 5.
                            if (unit.score == 0) {
                                unit.score = GraphicsUtil.scaleFour;
                                if (unit.bestValue != Integer.MIN_VALUE) {
                                    setDirection(unit, unit.bestValue);
                                    unit.bestValue = Integer.MIN_VALUE;
                                }
                                else {
                                    setDirection(unit, (GameDraw.randomInRange(0, 1) == 0) ? 2 : 3);
                                    // Leash around the home x in frame. With frame 200 and
                                    // worldWidth 80, a unit at 100 is left of 120 and is turned
                                    // right; a unit at 300 is right of 280 and is turned left.
                                    if (unit.maxX < unit.frame - unit.worldWidth) {
                                        setDirection(unit, 3);
                                    }
                                    else if (unit.maxX > unit.frame + unit.worldWidth) {
                                        setDirection(unit, 2);
                                    }
                                    // A drop ahead in the chosen direction turns the unit the
                                    // other way so it does not walk off.
                                    if (isBlockedAhead(unit)) {
                                        if (unit.mapCol == 2) {
                                            setDirection(unit, 3);
                                        }
                                        else {
                                            setDirection(unit, 2);
                                        }
                                    }
                                }
                                this.setState(unit, (byte)5);
                            }
                            --unit.score;
                            return;
                        }
                        // Chase. Losing sight sends the unit back to patrol, leaving the leash
                        // sends it to state 8, and touching sends it to state 2; a ready attack
                        // wins over moving.
                        case 1: {
                            if (!this.isNearPlayer(unit)) {
                                unit.score = 0;
                                this.setState(unit, (byte)0);
                                return;
                            }
                            if (isOutOfRange(unit)) {
                                this.setState(unit, (byte)8);
                                return;
                            }
                            if (isColliding(unit)) {
                                this.setState(unit, (byte)2);
                                return;
                            }
                            if (this.canFire(unit)) {
                                this.setAttackState(unit);
                                return;
                            }
                            // The step is taken inside this test. A drop ahead or a zero-length
                            // step turns the unit: facing 2 becomes 3, and anything else becomes
                            // 2.
                            if (isBlockedAhead(unit) || this.getMoveDistance(unit, step) == 0) {
                                if (unit.mapCol == 2) {
                                    this.setAnimation(unit, unit.speed, 3);
                                    return;
                                }
                                this.setAnimation(unit, unit.speed, 2);
                            }
                            return;
                        }
                        case 2: {
                            this.updateGuard(unit);
                            return;
                        }
                        // Idle. The unit keeps turning to face the player and can attack at any
                        // time; when timer runs out, the usual order of touch, leash, sight and
                        // patrol picks the next state.
                        case 4:
                        case 11: {
                            this.alignFacing(unit);
                            if (this.canFire(unit)) {
                                this.setAttackState(unit);
                                return;
                            }
                            if (unit.timer-- == 0) {
                                if (isColliding(unit)) {
                                    this.setState(unit, (byte)2);
                                    return;
                                }
                                if (isOutOfRange(unit)) {
                                    this.setState(unit, (byte)8);
                                    return;
                                }
                                if (this.isNearPlayer(unit)) {
                                    this.setState(unit, (byte)1);
                                    return;
                                }
                                unit.score = 0;
                                this.setState(unit, (byte)0);
                                return;
                            }
                            return;
                        }
                        case 5: {
                            if (isColliding(unit)) {
                                this.setState(unit, (byte)2);
                                return;
                            }
                            if (this.canFire(unit)) {
                                this.setAttackState(unit);
                                return;
                            }
                            if (this.isNearPlayer(unit)) {
                                this.setState(unit, (byte)1);
                                return;
                            }
                            // oldX is read before getMoveDistance moves the unit, so oldX == maxX
                            // afterwards means the step went nowhere.
                            final int oldX = unit.maxX;
                            final int moveDistance = this.getMoveDistance(unit, step);
                            // Once the walk animation has finished and the unit has stalled, run
                            // out of score or left the leash, it returns to patrol only if it is
                            // on the near side of the far bound in its walking direction. A unit
                            // walking left from beyond frame + worldWidth keeps walking.
                            if (unit.mapTile.isFinished() && (oldX == unit.maxX || unit.score == 0 || moveDistance == 0 || isOutOfRange(unit))) {
                                if (unit.mapCol == 2) {
                                    if (unit.maxX < unit.frame + unit.worldWidth) {
                                        this.setState(unit, (byte)0);
                                        return;
                                    }
                                }
                                else if (unit.maxX > unit.frame - unit.worldWidth) {
                                    this.setState(unit, (byte)0);
                                    return;
                                }
                            }
                            return;
                        }
                        case 6: {
                            this.updateAttacking(unit);
                            return;
                        }
                        // Return home. The unit walks toward frame (setState(8) faced it that way)
                        // and resumes patrol with a fresh leg once it reaches or passes frame.
                        case 8: {
                            if (isColliding(unit)) {
                                this.setState(unit, (byte)2);
                                return;
                            }
                            this.getMoveDistance(unit, step);
                            if (unit.mapCol == 2) {
                                if (unit.maxX <= unit.frame) {
                                    unit.score = 0;
                                    this.setState(unit, (byte)0);
                                    return;
                                }
                            }
                            else if (unit.maxX >= unit.frame) {
                                unit.score = 0;
                                this.setState(unit, (byte)0);
                                return;
                            }
                            return;
                        }
                        // When the animation ends, the unit leaves both the actor and sprite
                        // lists, and its last animation stays behind as a Layout with margin 1 at
                        // the unit's feet height. getClearDistance treats such entries as blockers
                        // 2 × originX = 46 px wide starting at screenWidth - originX, so the
                        // remains stop other units walking at the same height.
                        case 12: {
                            if (GameEngine.animDone(unit.mapTile)) {
                                this.game.removeById(this.game.actors, unit.id);
                                this.game.removeById(this.game.sprites, unit.id);
                                // leave the finished animation behind as a scenery effect
                                final Layout remains = new Layout();
                                remains.screenWidth = unit.maxX;
                                remains.screenHeight = unit.maxY;
                                remains.settings = unit.mapTile;
                                remains.originX = 23;
                                remains.originY = 46;
                                remains.margin = 1;
                                this.game.effects.add(remains);
                            }
                            return;
                        }
                        // Units in state 13 without hold 2 (summoned units start here) rush at
                        // normal speed and stop when stalled or more than 150 px from frame.
                        case 13: {
                            if (unit.hold != 2) {
                                final int oldX = unit.maxX;
                                final int moveDistance = this.getMoveDistance(unit, step);
                                if (unit.mapTile.isFinished() && (moveDistance == 0 || oldX == unit.maxX || Math.abs(unit.maxX - unit.frame) > 150)) {
                                    this.setState(unit, (byte)0);
                                }
                                return;
                            }
                            final int oldX = unit.maxX;
                            // The summoner moves at double speed, so lives 4 gives 8 px steps;
                            // stalling turns it around.
                            final int moveDistance = this.getMoveDistance(unit, step << 1);
                            if (unit.mapTile.isFinished() && (moveDistance == 0 || oldX == unit.maxX)) {
                                this.setAnimation(unit, unit.speed, (unit.mapCol == 2) ? 3 : 2);
                            }
                            // index was set to scaleOne by setState(13); when it runs out the unit
                            // starts casting in state 14.
                            --unit.index;
                            if (unit.index == 0) {
                                unit.index = GraphicsUtil.scaleThree;
                                this.setState(unit, (byte)14);
                            }
                            return;
                        }
                        // Casting runs in two phases kept in retries. Phase 0 waits for the cast
                        // animation while holding waitTimer at scaleThree, and phase 1 counts
                        // waitTimer down.
                        case 14: {
                            switch (unit.retries) {
                                case 0: {
                                    if (GameEngine.animDone(unit.mapTile)) {
                                        unit.retries = 1;
                                    }
                                    this.waitTimer = GraphicsUtil.scaleThree;
                                    return;
                                }
                                case 1: {
                                    --this.waitTimer;
                                    // A helper is summoned at two points of the countdown, when
                                    // waitTimer reaches scaleOne and when it reaches 0, and each
                                    // time only while fewer than three sprites exist. Reaching 0
                                    // also ends the cast.
                                    if (this.waitTimer != GraphicsUtil.scaleOne && this.waitTimer != 0) {
                                        break;
                                    }
                                    // summon a helper, at most three units at a time
                                    if (this.game.sprites.size() < 3) {
                                        final GameState2 summoned;
                                        (summoned = this.game.spawnUnit(++this.game.nextId, 2004, unit.maxX, unit.maxY, 50, 1)).mapCol = unit.mapCol;
                                        this.setState(summoned, (byte)13);
                                        this.game.refreshHud();
                                    }
                                    if (this.waitTimer == 0) {
                                        this.setState(unit, (byte)0);
                                    }
                                    break;
                                }
                            }
                            return;
                        }
                        // Special attack. While the current frame has an attack box tagged 1 or 2
                        // and no key is pending, queued keys are flushed. Contact spawns a hit
                        // effect, and the end of the animation resets multiplier and picks an idle
                        // state.
                        case 15: {
                            for (int i = 0; i < unit.mapTile.getCurrentValue(); ++i) {
                                if ((unit.mapTile.getFrameValue(i, (byte)1) == 1 || unit.mapTile.getFrameValue(i, (byte)1) == 2) && GameEngine.pendingKey == -1) {
                                    GameEngine.flushKeys();
                                }
                            }
                            if (this.tryMoveTo(unit)) {
                                this.game.spawnEffect(this.getImageIndex(unit), this.moveDir, (unit.mapCol == 2) ? ((byte)3) : ((byte)2));
                            }
                            if (GameEngine.animDone(unit.mapTile)) {
                                unit.multiplier = 1;
                                this.setRandomIdle(unit);
                            }
                            return;
                        }
                        case 16: {
                            // Movement begins only from this animation frame on: frame 10 for hold
                            // 1, frame 6 otherwise.
                            final int startFrame = (unit.hold == 1) ? 10 : 6;
                            if (isAnimationDone(unit)) {
                                unit.multiplier = 1;
                                this.setRandomIdle(unit);
                                return;
                            }
                            if (unit.mapTile.getSubIndex() >= startFrame) {
                                final int oldX = unit.maxX;
                                // charge forward, slower while frozen
                                this.computeStep(unit, (unit.missCount != 0) ? 5 : 20, unit.mapCol);
                                if (this.tryMoveTo(unit)) {
                                    this.game.spawnEffect(this.getImageIndex(unit), this.moveDir, (unit.mapCol == 2) ? ((byte)3) : ((byte)2));
                                }
                                // Running out of index or hitting a wall switches the animation to
                                // mode 0; otherwise mode 3 is kept and one count of index is
                                // spent.
                                if (unit.index == 0 || oldX == unit.maxX) {
                                    unit.mapTile.setMode((byte)0);
                                    return;
                                }
                                unit.mapTile.setMode((byte)3);
                                --unit.index;
                            }
                            return;
                        }
                    }
                    return;
                }
                // Family 7 is not removed at zero gridX: checkDead sends it to state 17, after
                // which it walks in state 18 and returns to patrol.
                case 7: {
                    this.moveStep(unit);
                    switch (unit.speed) {
                        case 17: {
                            if (isAnimationDone(unit)) {
                                this.setState(unit, (byte)18);
                                return;
                            }
                            break;
                        }
                        case 18: {
                            --unit.score;
                            final int oldX = unit.maxX;
                            final int moveDistance = this.getMoveDistance(unit, step);
                            if (unit.mapTile.isFinished() && (oldX == unit.maxX || unit.score == 0 || moveDistance == 0)) {
                                // gridX is restored to gridY when the walk ends, either after
                                // score frames or on a stall.
                                unit.gridX = unit.gridY;
                                this.setState(unit, (byte)0);
                            }
                            break;
                        }
                    }
                    return;
                }
                // Spawners count down only while their point lies inside the 240×293 view measured
                // from the camera.
                case 8:
                case 9: {
                    // spawner: counts down only while on screen, then emits a unit
                    if (unit.maxX - MapScreen.cameraX >= 0 && unit.maxX - MapScreen.cameraX <= 240 && unit.maxY - MapScreen.cameraY >= 0 && unit.maxY - MapScreen.cameraY <= 293 && unit.cursor != 0) {
                        --unit.cursor;
                    }
                    // At zero, a unit of type typeId - 1 appears at the spawner and the countdown
                    // reloads from elapsed; with elapsed 50 that is one unit per 50 on-screen
                    // frames.
                    if (unit.cursor == 0) {
                        this.game.spawnUnit(this.game.nextId++, unit.typeId - 1, unit.maxX, unit.maxY, 10, 1);
                        unit.cursor = unit.elapsed;
                        return;
                    }
                    return;
                }
                // Family 10 cycle. From idle, each expired timer sends the unit to a random table
                // point (state 24) and into an attack (state 2), while cursor counts the remaining
                // flights. At cursor 0 it flies to point 0 (25), waits (27), fires once (28) and
                // reloads.
                case 10: {
                    switch (unit.speed) {
                        case 0:
                        case 4:
                        case 6:
                        case 7:
                        case 11: {
                            if (unit.cursor == 0) {
                                this.setState(unit, (byte)25);
                                // A new flight count of 3 to 5 is chosen here and copied into
                                // cursor after the volley.
                                unit.elapsed = GameDraw.randomInRange(3, 5);
                                return;
                            }
                            this.alignFacing(unit);
                            if (unit.timer == 0) {
                                this.setState(unit, (byte)24);
                                --unit.cursor;
                            }
                            // The decrement happens after the zero test, so timer goes negative
                            // once a flight starts, until an idle state reloads it.
                            --unit.timer;
                            return;
                        }
                        case 2: {
                            this.updateGuard(unit);
                            return;
                        }
                        case 24: {
                            if (moveToPoint(unit, this.skillIndex)) {
                                this.setState(unit, (byte)2);
                                return;
                            }
                            break;
                        }
                        case 25: {
                            if (moveToPoint(unit, 0)) {
                                this.setState(unit, (byte)27);
                                return;
                            }
                            break;
                        }
                        case 27: {
                            // A pause of index frames, set to scaleTwo by setState(27), before
                            // firing.
                            if (--unit.index == 0) {
                                this.setState(unit, (byte)28);
                                return;
                            }
                            break;
                        }
                        case 28: {
                            // multiplier is 1 on entry, so exactly one volley is fired; the cycle
                            // restarts only once the engine's bullets list is empty.
                            if (unit.multiplier != 0) {
                                this.spawnProjectiles(unit);
                                --unit.multiplier;
                                return;
                            }
                            if (this.game.bullets.size() == 0) {
                                unit.cursor = (unit.elapsed = GameDraw.randomInRange(3, 5));
                                this.setRandomIdle(unit);
                            }
                            break;
                        }
                    }
                    return;
                }
                // Families 11 to 13 blink. After timer runs out they vanish (20), reappear next to
                // the player (21) and attack (2); states 22 and 23 are the rise-and-drop attack.
                case 11:
                case 12:
                case 13: {
                    // States 2 and 20 to 23 position the unit themselves, so gravity is skipped
                    // for them.
                    if (unit.speed != 21 && unit.speed != 20 && unit.speed != 2 && unit.speed != 22 && unit.speed != 23) {
                        this.moveStep(unit);
                    }
                    switch (unit.speed) {
                        case 0:
                        case 4:
                        case 6:
                        case 11:
                        case 19: {
                            if (this.canFire(unit)) {
                                this.setAttackState(unit);
                            }
                            if (unit.speed != 6) {
                                this.alignFacing(unit);
                            }
                            // Post-decrement: timer 2 is tested as 2, 1, 0 and then -1, so the
                            // unit vanishes on the fourth frame.
                            if (unit.timer-- < 0) {
                                this.setState(unit, (byte)20);
                            }
                            if (unit.speed == 6 && isAnimationDone(unit)) {
                                this.setState(unit, (byte)0);
                            }
                            // Checked every frame, so a unit emptied by damage over time still
                            // dies in these states.
                            this.checkDead(unit);
                            return;
                        }
                        case 2: {
                            this.updateGuard(unit);
                            return;
                        }
                        case 20: {
                            if (isAnimationDone(unit)) {
                                --this.cooldown;
                                if (this.cooldown == 0) {
                                    // reappear beside the player, behind them for type 13
                                    byte facing = this.game.player.facing;
                                    // Family 13 appears on the side opposite the player's facing.
                                    if (unit.pending == 13) {
                                        facing = ((facing == 2) ? ((byte)3) : ((byte)2));
                                    }
                                    if (facing == 2) {
                                        setDirection(unit, 2);
                                        // Example: a player at 300 with tileX 10 gives 350, which
                                        // is then clamped so the right edge maxX + tileX stays
                                        // within mapWidth. The left case mirrors this at 0.
                                        unit.maxX = this.game.player.posX + unit.tileX + 40;
                                        unit.maxX = ((unit.maxX + unit.tileX > MapScreen.mapWidth) ? (MapScreen.mapWidth - unit.tileX) : unit.maxX);
                                    }
                                    else {
                                        setDirection(unit, 3);
                                        unit.maxX = this.game.player.posX - unit.tileX - 40;
                                        unit.maxX = ((unit.maxX - unit.tileX < 0) ? unit.tileX : unit.maxX);
                                    }
                                    // Scans tile rows from the top at the new x and places the
                                    // unit one pixel above the first tile of value 1; if none is
                                    // found, maxY keeps its old value.
                                    for (int i = 0; i < MapScreen.gridCols - 1; ++i) {
                                        if (GraphicsUtil.tileValueAtPixel(unit.maxX, i << 4) == 1) {
                                            unit.maxY = (i << 4) - 1;
                                            break;
                                        }
                                    }
                                    this.setState(unit, (byte)21);
                                    return;
                                }
                            }
                            return;
                        }
                        case 21: {
                            if (isAnimationDone(unit)) {
                                this.setState(unit, (byte)2);
                                return;
                            }
                            return;
                        }
                        // index -1 marks the rising phase, in which the unit moves up 30 px per
                        // frame until it is above the map or the camera top.
                        case 22: {
                            switch (unit.index) {
                                case -1: {
                                    unit.maxY -= 30;
                                    if (unit.maxY >= 0 && unit.maxY - MapScreen.cameraY >= 0) {
                                        return;
                                    }
                                    // The unit then hides for a random scaleThree to scaleFive
                                    // frames, with animation 20 set directly (so speed stays 22)
                                    // and its x saved on the engine.
                                    unit.index = GameDraw.randomInRange(GraphicsUtil.scaleThree, GraphicsUtil.scaleFive);
                                    unit.mapTile.set(20, 0, (byte)0);
                                    this.game.savedX = unit.maxX;
                                    break;
                                }
                                default: {
                                    // The engine's frozen flag is set on every hidden frame and
                                    // cleared on the last one. On that frame the unit is placed at
                                    // the saved x at height 0, clamped to both map edges, and
                                    // starts falling in state 23.
                                    this.game.frozen = true;
                                    --unit.index;
                                    if (unit.index == 0) {
                                        this.game.frozen = false;
                                        unit.maxX = this.game.savedX;
                                        unit.maxY = 0;
                                        unit.maxX = ((unit.maxX + unit.tileX > MapScreen.mapWidth) ? (MapScreen.mapWidth - unit.tileX) : unit.maxX);
                                        unit.maxX = ((unit.maxX - unit.tileX < 0) ? unit.tileX : unit.maxX);
                                        this.setState(unit, (byte)23);
                                        break;
                                    }
                                    return;
                                }
                            }
                            return;
                        }
                        case 23: {
                            this.updateGuard(unit);
                            // While the animation is in mode 3, which setAnimation(23) sets, the
                            // unit falls 60 px per frame and lands by switching it to mode 0.
                            if (unit.mapTile.getMode() == 3) {
                                // drop down onto the first open tile from the bottom
                                int groundY = 0;
                                // Ground is searched from the bottom row upward for the first tile
                                // whose value is not 1. Shift binds after subtraction, so row r
                                // gives pixel r × 16. With gridCols 15 and a match in row 14 (i =
                                // 0), groundY is 15 × 16 - 1 = 239; if nothing matches, groundY
                                // ends at -1.
                                for (int i = 0; i < MapScreen.gridCols - 1; ++i) {
                                    if (GraphicsUtil.tileValueAtPixel(unit.maxX, MapScreen.gridCols - 1 - i << 4) != 1) {
                                        groundY = MapScreen.gridCols - i << 4;
                                        break;
                                    }
                                }
                                --groundY;
                                unit.maxY += 60;
                                unit.maxY = ((unit.maxY > groundY) ? groundY : unit.maxY);
                                if (unit.maxY == groundY) {
                                    unit.mapTile.setMode((byte)0);
                                    GameEngine.flushKeys();
                                    // Landing dust goes into drawQueue as three entries (the tile,
                                    // then its x and y as strings), so the consumer reads it in
                                    // triples.
                                    final AnimatedTile dust = GraphicsUtil.wrapTileSet(this.game.dustSprite);
                                    final int dustX = unit.maxX;
                                    final int dustY = unit.maxY - 7;
                                    dust.setIndex(2, (byte)1);
                                    this.game.drawQueue.add(dust);
                                    this.game.drawQueue.add(String.valueOf(dustX));
                                    this.game.drawQueue.add(String.valueOf(dustY));
                                }
                                return;
                            }
                            // After landing, the rest of the animation plays and the unit then
                            // moves to state 19.
                            if (isAnimationDone(unit)) {
                                GameEngine.flushKeys();
                                this.setState(unit, (byte)19);
                            }
                            return;
                        }
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
    
    /**
     * Moves the unit up to lives pixels per axis toward the table point with the given index,
     * without overshooting, and reports arrival on both axes. Example: with lives 6, x 100 and
     * target 112, x becomes 106 and then 112 after clamping; y is handled the same way in the same
     * frame.
     */
    private static boolean moveToPoint(final GameState2 unit, final int point) {
        final int targetX = UnitController.moveTable[point << 1] << 4;
        if (unit.maxX < targetX) {
            unit.maxX += unit.lives;
            unit.maxX = ((unit.maxX > targetX) ? targetX : unit.maxX);
        }
        else if (unit.maxX > targetX) {
            unit.maxX -= unit.lives;
            unit.maxX = ((unit.maxX < targetX) ? targetX : unit.maxX);
        }
        final int targetY = UnitController.moveTable[(point << 1) + 1] << 4;
        if (unit.maxY < targetY) {
            unit.maxY += unit.lives;
            unit.maxY = ((unit.maxY > targetY) ? targetY : unit.maxY);
        }
        else if (unit.maxY > targetY) {
            unit.maxY -= unit.lives;
            unit.maxY = ((unit.maxY < targetY) ? targetY : unit.maxY);
        }
        return unit.maxX == UnitController.moveTable[point << 1] << 4 && unit.maxY == targetY;
    }
    
    /**
     * Advances the hit reaction of family-6 units in state 6, taken from the engine's sprite list;
     * the family switch in updateUnit has no case for family 6.
     */
    public final void updateFrozen() {
        for (int i = 0; i < this.game.sprites.size(); ++i) {
            final GameState2 unit;
            if ((unit = (GameState2)this.game.sprites.get(i)).pending == 6 && unit.speed == 6) {
                this.updateAttacking(unit);
            }
        }
    }
    
    /**
     * Maps the unit's hold value to its attack state: 1 and 4 charge (16), 2 summons (13), 3 uses
     * state 15, and 5 uses the rise-and-drop state 22. Any other hold gives state 0.
     */
    private void setAttackState(final GameState2 unit) {
        int state = 0;
        switch (unit.hold) {
            case 1:
            case 4: {
                state = 16;
                break;
            }
            case 2: {
                state = 13;
                break;
            }
            case 3: {
                state = 15;
                break;
            }
            case 5: {
                state = 22;
                break;
            }
        }
        this.setState(unit, (byte)state);
    }
    
    /**
     * Turns the unit toward the player only when it faces away. It goes through setAnimation, so
     * the current state's animation is kept with the new facing.
     */
    private void alignFacing(final GameState2 unit) {
        if (unit.mapCol == 2) {
            if (this.game.player.posX > unit.maxX) {
                this.setAnimation(unit, unit.speed, 3);
            }
            return;
        }
        if (this.game.player.posX < unit.maxX) {
            this.setAnimation(unit, unit.speed, 2);
        }
    }
    
    /**
     * Hit reaction, state 6. pivotX holds the stun frames from applyDamage: once sub-frame 1 has
     * finished the animation is put in mode 3, and when pivotX reaches zero it goes back to mode
     * 0. When the animation ends, the unit returns to patrol, may attack at once and is checked
     * for death.
     */
    private void updateAttacking(final GameState2 unit) {
        if (unit.mapTile.getSubIndex() == 1 && unit.mapTile.isFinished()) {
            unit.mapTile.setMode((byte)3);
        }
        --unit.pivotX;
        if (unit.pivotX <= 0) {
            unit.mapTile.setMode((byte)0);
        }
        if (isAnimationDone(unit)) {
            this.setState(unit, (byte)0);
            if (this.canFire(unit)) {
                this.setAttackState(unit);
            }
            this.checkDead(unit);
            return;
        }
        // The result is unused; the call still counts down the cursor cooldown during the
        // reaction.
        this.canFire(unit);
    }
    
    /**
     * Attack state 2. targetY, set to scaleOne by setState(2) for most families, is a wind-up
     * counted down before anything happens. Each family then does its part, and the end of the
     * animation resets multiplier and picks an idle state.
     */
    private void updateGuard(final GameState2 unit) {
        if (unit.targetY != 0) {
            --unit.targetY;
            return;
        }
        switch (unit.pending) {
            case 0:
            case 4:
            case 11:
            case 12:
            case 13: {
                // Melee families deal contact through tryMoveTo, at most once per animation frame.
                if (this.tryMoveTo(unit)) {
                    this.game.spawnEffect(this.getImageIndex(unit), this.moveDir, (unit.mapCol == 2) ? ((byte)3) : ((byte)2));
                }
                break;
            }
            case 1:
            case 2:
            case 14: {
                // Ranged families fire once at the end of the animation; multiplier, set to 1 on
                // entering state 2, blocks a second shot.
                if (unit.multiplier != 0 && isAnimationDone(unit)) {
                    this.spawnProjectiles(unit);
                    --unit.multiplier;
                }
                break;
            }
            case 3: {
                // Family 3 lunges. From frame 3, or the end of frame 2, it moves 10 px per frame
                // and spends index (4 from setState(2)) until index runs out or it hits a wall,
                // then switches to mode 0.
                if (unit.mapTile.getSubIndex() == 3 || (unit.mapTile.getSubIndex() == 2 && unit.mapTile.isFinished())) {
                    if (unit.mapTile.getSubIndex() == 3) {
                        unit.mapTile.setMode((byte)3);
                    }
                    --unit.index;
                    final int oldX = unit.maxX;
                    this.getMoveDistance(unit, 10);
                    if (unit.index == 0 || oldX == unit.maxX) {
                        unit.mapTile.setMode((byte)0);
                    }
                }
                if (this.tryMoveTo(unit)) {
                    this.game.spawnEffect(this.getImageIndex(unit), this.moveDir, (unit.mapCol == 2) ? ((byte)3) : ((byte)2));
                }
                break;
            }
            case 10: {
                if (isAnimationDone(unit)) {
                    this.spawnProjectiles(unit);
                }
                break;
            }
        }
        if (isAnimationDone(unit)) {
            unit.multiplier = 1;
            this.setRandomIdle(unit);
        }
    }
    
    /**
     * Builds the ranged attack for the unit's family and adds it to the engine's bullets list.
     * Each Bullet starts with kind 1 and lifetime scaleThree.
     */
    private void spawnProjectiles(final GameState2 unit) {
        final Bullet bullet = new Bullet();
        bullet.kind = 1;
        bullet.lifetime = GraphicsUtil.scaleThree;
        switch (unit.pending) {
            // Family 1 fires a straight shot (mode 0) from 20 px in front of the unit and 10 px
            // below its maxY; facing 3 also flips the arrow animation.
            case 1: {
                bullet.y = unit.maxY + 10;
                bullet.mode = 0;
                bullet.facing = unit.mapCol;
                bullet.imageIndex = this.getImageIndex(unit);
                bullet.anim = GraphicsUtil.wrapTileSet(this.game.arrowSprite);
                if (unit.mapCol == 3) {
                    bullet.anim.setIndex(1, (byte)0);
                    bullet.x = unit.maxX + 20;
                }
                else {
                    bullet.x = unit.maxX - 20;
                }
                bullet.frame = 0;
                break;
            }
            // Families 2 and 14 fire a lobbed shot (mode 1) from 25 px in front, aimed 30 px past
            // cameraX, which setState(2) stored as the player's x.
            case 2:
            case 14: {
                bullet.y = unit.maxY - unit.tileY;
                bullet.mode = 1;
                bullet.facing = unit.mapCol;
                bullet.imageIndex = this.getImageIndex(unit);
                bullet.anim = GraphicsUtil.wrapTileSet(this.game.boltSprite);
                if (unit.mapCol == 3) {
                    bullet.anim.setIndex(1, (byte)0);
                    bullet.x = unit.maxX + 25;
                }
                else {
                    bullet.x = unit.maxX - 25;
                }
                bullet.startX = bullet.x;
                bullet.endX = ((bullet.facing == 2) ? (unit.cameraX - 30) : (unit.cameraX + 30));
                bullet.startY = bullet.y;
                bullet.distance = Math.abs(bullet.startX - bullet.endX);
                // Arc steepness falls with the square of the distance: 200 px gives 800000 / 40000
                // = 20, and 400 px gives 5.
                bullet.gravity = 800000 / (bullet.distance * bullet.distance);
                bullet.frame = 0;
                break;
            }
            case 10: {
                // Family 10 in state 2 drops a mode-2 bullet right at the player's position.
                if (unit.speed == 2) {
                    final int playerY = this.game.player.posY;
                    bullet.x = this.game.player.posX;
                    bullet.y = playerY;
                    bullet.mode = 2;
                    bullet.anim = GraphicsUtil.wrapTileSet(this.game.arrowSprite);
                    bullet.frame = 0;
                    bullet.imageIndex = this.getImageIndex(unit);
                    break;
                }
                // Otherwise four mode-3 shards are placed around baseY: 30 px above and below, and
                // 20 px to the left and right. Each faces its own index, carries three direction
                // labels and has no time limit. The method returns before the shared add, so only
                // the shards are queued.
                this.baseY = unit.maxY - 50;
                for (int i = 0; i < 4; ++i) {
                    final Bullet shard = new Bullet();
                    shard.kind = 1;
                    shard.mode = 3;
                    shard.anim = GraphicsUtil.wrapTileSet(this.game.boltSprite);
                    shard.anim.setIndex(i, (byte)0);
                    shard.frame = 0;
                    shard.lifetime = Integer.MAX_VALUE;
                    shard.imageIndex = this.getImageIndex(unit);
                    shard.labels = new ObjectList();
                    switch (i) {
                        case 0: {
                            shard.x = unit.maxX;
                            shard.y = this.baseY - 30;
                            shard.labels.add(String.valueOf(2));
                            shard.labels.add(String.valueOf(1));
                            shard.labels.add(String.valueOf(3));
                            break;
                        }
                        case 1: {
                            shard.x = unit.maxX;
                            shard.y = this.baseY + 30;
                            shard.labels.add(String.valueOf(3));
                            shard.labels.add(String.valueOf(0));
                            shard.labels.add(String.valueOf(2));
                            break;
                        }
                        case 2: {
                            shard.x = unit.maxX - 20;
                            shard.y = this.baseY;
                            shard.labels.add(String.valueOf(1));
                            shard.labels.add(String.valueOf(3));
                            shard.labels.add(String.valueOf(0));
                            break;
                        }
                        default: {
                            shard.x = unit.maxX + 20;
                            shard.y = this.baseY;
                            shard.labels.add(String.valueOf(0));
                            shard.labels.add(String.valueOf(2));
                            shard.labels.add(String.valueOf(1));
                            break;
                        }
                    }
                    shard.facing = i;
                    this.game.bullets.add(shard);
                }
                return;
            }
            default: {
                break;
            }
        }
        this.game.bullets.add(bullet);
    }
    
    /**
     * Image index for effects and bullets, read from the unit's targetX.
     */
    private int getImageIndex(final GameState2 unit) {
        return unit.targetX;
    }
    
    /**
     * Picks idle state 4 or 11 by comparing a randomInRange(0, 100) roll with 50.
     */
    private void setRandomIdle(final GameState2 unit) {
        if (GameDraw.randomInRange(0, 100) < 50) {
            this.setState(unit, (byte)4);
            return;
        }
        this.setState(unit, (byte)11);
    }
    
    /**
     * Melee contact, at most one hit per animation frame: startX stores the frame index that last
     * hit, and setState sets it to -1 on entering attack states. Player states 4 and 5 are not
     * hit. Tag 1 is tested before tag 2, and the tag that hit is left in moveDir.
     */
    private boolean tryMoveTo(final GameState2 unit) {
        if (unit.startX != unit.mapTile.getSubIndex() && this.game.player.state != 4 && this.game.player.state != 5) {
            if (this.checkHit(unit, 1, GameEngine.hitBox[0], GameEngine.hitBox[1], GameEngine.hitBox[2], GameEngine.hitBox[3])) {
                this.moveDir = 0;
                unit.startX = unit.mapTile.getSubIndex();
                return true;
            }
            if (this.checkHit(unit, 2, GameEngine.hitBox[0], GameEngine.hitBox[1], GameEngine.hitBox[2], GameEngine.hitBox[3])) {
                this.moveDir = 1;
                unit.startX = unit.mapTile.getSubIndex();
                return true;
            }
        }
        return false;
    }
    
    /**
     * gridX at or below 0 ends the unit's normal behaviour: family 7 goes to state 17, which later
     * restores gridX, and other families go to state 9 with status effects cleared. Returns
     * whether this happened.
     */
    private boolean checkDead(final GameState2 unit) {
        if (unit.gridX <= 0) {
            if (unit.pending == 7) {
                this.setState(unit, (byte)17);
            }
            else {
                this.setState(unit, (byte)9);
                clearStatus(unit);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Drops the spark and marker overlays and ends both status effects; hitCount drives damage
     * over time and missCount the slowing.
     */
    public static void clearStatus(final GameState2 unit) {
        unit.layerA.clear();
        unit.layerC.clear();
        unit.hitCount = 0;
        unit.missCount = 0;
    }
    
    /**
     * While the unit's state field is 1 and its animation is not finished, no step is taken and
     * the requested distance is returned as if it had been moved. Otherwise computeStep moves the
     * unit and returns the real distance.
     */
    public final int getMoveDistance(final GameState2 unit, final int distance) {
        if (unit.state == 1) {
            if (unit.mapTile.isFinished()) {
                return this.computeStep(unit, distance, unit.mapCol);
            }
            return distance;
        }
        return this.computeStep(unit, distance, unit.mapCol);
    }
    
    /**
     * Moves the unit by up to distance in a direction (0 up, 1 down, 2 left, 3 right) and returns
     * the distance allowed. Up, left and right change maxY or maxX here; down only returns the
     * fall distance, which the caller adds.
     */
    public final int computeStep(final GameState2 unit, int distance, final int direction) {
        boolean airborne = false;
        // airborne is set true when a fall of speedTable[level] would be blocked at once, meaning
        // the unit stands on something before the step. Family 1 and sky maps leave it false.
        if (!MapScreen.isSkyMap && unit.pending != 1) {
            airborne = (GraphicsUtil.nearestHorizontalCollision(unit.maxX, unit.maxY, unit.tileX, this.game.speedTable[unit.level], 1) == 0);
        }
        switch (direction) {
            case 0: {
                // Measured from the head (maxY - tileY), so a ceiling limits the rise.
                distance = GraphicsUtil.nearestHorizontalCollision(unit.maxX, unit.maxY - unit.tileY, unit.tileX, distance, 0);
                unit.maxY -= distance;
                break;
            }
            case 1: {
                final int fall = GraphicsUtil.nearestHorizontalCollision(unit.maxX, unit.maxY, unit.tileX, distance, 1);
                // Width tileX << 1 covers the full body. On maps with floorTiles the fall is also
                // capped at offsetY.
                distance = this.game.clipMove(unit.maxX, unit.maxY, unit.tileX << 1, fall);
                if (this.game.floorTiles != null && unit.maxY + distance > unit.offsetY) {
                    distance = unit.offsetY - unit.maxY;
                }
                break;
            }
            case 2: {
                if (MapScreen.isSkyMap) {
                    unit.maxX -= distance;
                }
                else {
                    // Ground maps clip the step three times: against tile walls from the leading
                    // edge, then against Layout blockers via getClearDistance, then through the
                    // engine's clampStep.
                    final int clear = this.getClearDistance(unit, GraphicsUtil.nearestVerticalCollision(unit.maxX - unit.tileX, unit.maxY, unit.tileY, distance, direction, 1), direction);
                    distance = this.game.clampStep(unit.maxX - unit.tileX, clear, direction);
                    unit.maxX -= distance;
                }
                // A unit that stood on ground before the step is pulled back by snapToTile so it
                // stays over solid tiles instead of walking off a ledge.
                if (airborne) {
                    snapToTile(unit, 2);
                }
                break;
            }
            case 3: {
                if (MapScreen.isSkyMap) {
                    unit.maxX += distance;
                    // Sky maps only clamp the right edge to the map width; the later check also
                    // leaves room for skyX.
                    unit.maxX = ((unit.maxX + unit.tileX > MapScreen.mapWidth) ? (MapScreen.mapWidth - unit.tileX) : unit.maxX);
                }
                else {
                    final int clear = this.getClearDistance(unit, GraphicsUtil.nearestVerticalCollision(unit.maxX + unit.tileX, unit.maxY, unit.tileY, distance, direction, 1), direction);
                    distance = this.game.clampStep(unit.maxX + unit.tileX, clear, direction);
                    unit.maxX += distance;
                }
                if (airborne) {
                    snapToTile(unit, 3);
                }
                if (MapScreen.isSkyMap && unit.maxX + unit.tileX + MapScreen.skyX > MapScreen.mapWidth) {
                    unit.maxX = MapScreen.mapWidth - unit.tileX - MapScreen.skyX;
                }
                break;
            }
        }
        return distance;
    }
    
    /**
     * Ledge probe: looks at the tile one pixel beyond the leading edge and one pixel below the
     * feet, and returns true when that tile is not solid. Family 1 is exempt and always gets
     * false.
     */
    private static boolean isBlockedAhead(final GameState2 unit) {
        if (unit.pending == 1) {
            return false;
        }
        int aheadX;
        if (unit.mapCol == 2) {
            aheadX = unit.maxX - unit.tileX - 1;
        }
        else {
            aheadX = unit.maxX + unit.tileX + 1;
        }
        if (GraphicsUtil.isSolidTile(GraphicsUtil.tileValueAtPixel(aheadX, unit.maxY + 1), -1)) {
            return false;
        }
        return true;
    }
    
    /**
     * After a step left (2), while the tile under the left edge is not solid, the edge moves one
     * tile right and maxX is set so the left edge sits on that tile's first pixel. Example: tileX
     * 8 and maxX 105 give an edge at 97 in column 6; if that is open, the edge moves to 113 in
     * column 7 and maxX = 112 + 8 = 120.
     */
    private static void snapToTile(final GameState2 unit, final int direction) {
        if (direction == 2) {
            for (int edgeX = unit.maxX - unit.tileX; !GraphicsUtil.isSolidTile(GraphicsUtil.tileValueAtPixel(edgeX, unit.maxY + 1), -1); edgeX = unit.maxX - unit.tileX) {
                edgeX += 16;
                unit.maxX = (GraphicsUtil.pixelToTileIndex(edgeX) << 4) + unit.tileX;
            }
        }
        else {
            int edgeX = unit.maxX + unit.tileX;
            while (!GraphicsUtil.isSolidTile(GraphicsUtil.tileValueAtPixel(edgeX, unit.maxY + 1), -1)) {
                edgeX -= 16;
                // The 16 - 1 puts the right edge on the column's last pixel. Example: maxX 110 and
                // tileX 8 give an edge at 118; if that is open, the edge moves to 102 in column 6,
                // maxX = 96 + 16 - 8 - 1 = 103, and the right edge lands at 111.
                unit.maxX = (GraphicsUtil.pixelToTileIndex(edgeX) << 4) + 16 - unit.tileX - 1;
            }
        }
    }
    
    /**
     * Leash test: true unless maxX overlaps the span that starts at frame - worldWidth and is 2 ×
     * worldWidth wide, as GraphicsUtil.rectOverlap measures it. Frame 200 and worldWidth 80 give a
     * span starting at 120 and 160 px wide.
     */
    private static boolean isOutOfRange(final GameState2 unit) {
        return !GraphicsUtil.rectOverlap(unit.maxX, 1, unit.frame - unit.worldWidth, unit.worldWidth << 1);
    }
    
    /**
     * Sight box: 2 × worldHeight wide, centred on the unit, shifted 30 px toward its facing, and
     * tileY tall above the feet. It is matched against the player's box, which is 2 × speed wide
     * and width tall above posY. Example: worldHeight 60 facing left spans maxX - 90 to maxX + 30.
     */
    private boolean isNearPlayer(final GameState2 unit) {
        int rangeX;
        if (unit.mapCol == 2) {
            rangeX = unit.maxX - unit.worldHeight;
            rangeX -= 30;
        }
        else {
            rangeX = unit.maxX - unit.worldHeight;
            rangeX += 30;
        }
        return GameDraw.rectsOverlap(this.game.player.posX - this.game.player.speed, this.game.player.posY - this.game.player.width, this.game.player.speed << 1, this.game.player.width, rangeX, unit.maxY - unit.tileY, unit.worldHeight << 1, unit.tileY);
    }
    
    /**
     * Touch test: two boxes of the unit, both offset from maxX/maxY, are passed to
     * GameEngine.intersects. The first starts half of maxXSeen further right and is narrowed by
     * that half; the second is also narrowed by half of maxXSeen, not by half of maxRight.
     */
    public static boolean isColliding(final GameState2 unit) {
        final int half = unit.maxXSeen >> 1;
        return GameEngine.intersects(unit.maxX + unit.minX + half, unit.maxY + unit.minY, unit.maxXSeen - half, unit.maxYSeen) || GameEngine.intersects(unit.maxX + unit.minLeft, unit.maxY + unit.minTop, unit.maxRight - half, unit.maxBottom);
    }
    
    /**
     * cursor is the attack cooldown and is lowered on each call, so calling this every frame
     * drives it. A summoner (hold 2) cools down only while fewer than three sprites exist and
     * gridX is at most half of gridY, so with gridY 100 that is from 50 down. A ready attack
     * returns true on the same call that reaches 0.
     */
    private boolean canFire(final GameState2 unit) {
        if (unit.hold == 0) {
            return false;
        }
        switch (unit.hold) {
            case 2: {
                if (this.game.sprites.size() < 3 && unit.gridX <= unit.gridY >> 1) {
                    unit.cursor = ((unit.cursor != 0) ? (unit.cursor - 1) : unit.cursor);
                }
                break;
            }
            default: {
                unit.cursor = ((unit.cursor != 0) ? (unit.cursor - 1) : unit.cursor);
                break;
            }
        }
        if (unit.cursor != 0) {
            return false;
        }
        switch (unit.hold) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Finished when the sub-frame counter equals the current animation's frame duration and the
     * animation also reports finished.
     */
    private static boolean isAnimationDone(final GameState2 unit) {
        return unit.mapTile.getSubIndex() == unit.mapTile.getFrameDuration(unit.mapTile.getIndex()) && unit.mapTile.isFinished();
    }
    
    /**
     * Shortens a step so it stops at the nearest Layout blocker in the effects list. Only entries
     * with margin 1, gap other than 7 and screenHeight exactly equal to the unit's maxY count, and
     * each covers 2 × originX from screenWidth - originX. Example: moving right from edge 100 by
     * 10 toward a blocker at 130 with originX 23 (span from 107) returns 130 - 23 - 100 = 7.
     */
    private int getClearDistance(final GameState2 unit, final int distance, final int direction) {
        final int edgeX = (direction == 2) ? (unit.maxX - unit.tileX) : (unit.maxX + unit.tileX);
        final int unitY = unit.maxY;
        Layout nearest = null;
        int nearestGap = Integer.MAX_VALUE;
        int left = 0;
        for (int i = 0; i < this.game.effects.size(); ++i) {
            final Layout layout;
            if ((layout = (Layout)this.game.effects.get(i)).margin == 1 && layout.gap != 7 && unitY == layout.screenHeight) {
                left = layout.screenWidth - layout.originX;
                if (direction == 2) {
                    // Leftward steps sweep from edgeX - distance up to edgeX.
                    if (GraphicsUtil.rectOverlap(edgeX - distance, distance, left, layout.originX << 1)) {
                        final int gap = Math.abs(edgeX - left);
                        // Nearness is judged by the gap from the unit's edge to the blocker's left
                        // side, whichever way the unit moves.
                        if (nearestGap > gap) {
                            nearest = layout;
                            nearestGap = gap;
                        }
                    }
                }
                else if (GraphicsUtil.rectOverlap(edgeX, distance, left, layout.originX << 1)) {
                    final int gap = Math.abs(edgeX - left);
                    if (nearestGap > gap) {
                        nearest = layout;
                        nearestGap = gap;
                    }
                }
            }
        }
        if (nearestGap != Integer.MAX_VALUE) {
            if (direction == 2) {
                // A leftward step stops at the blocker's right side, screenWidth + originX.
                return edgeX - (nearest.screenWidth + nearest.originX);
            }
            return nearest.screenWidth - nearest.originX - edgeX;
        }
        return distance;
    }
    
    /**
     * Enters a behaviour state: clears the attack wind-up, does the state's setup and calls
     * setAnimation, which stores the state in speed. States 2, 25 and 27 set their animation
     * themselves and return. Unknown states return having changed only targetY.
     */
    public final void setState(final GameState2 unit, final byte state) {
        if (state != 2) {
            unit.targetY = 0;
        }
        int facing;
        switch (state) {
            case 0: {
                switch (unit.pending) {
                    case 0: {
                        // Patrol leg length: scaleFour for family 0 and scaleTwo for family 1;
                        // other families keep their current score.
                        unit.score = GraphicsUtil.scaleFour;
                        break;
                    }
                    case 1: {
                        unit.score = GraphicsUtil.scaleTwo;
                        break;
                    }
                }
                facing = unit.mapCol;
                break;
            }
            case 1: {
                if (this.game.player.posX < unit.maxX) {
                    this.setAnimation(unit, state, 2);
                }
                else {
                    this.setAnimation(unit, state, 3);
                }
                facing = unit.mapCol;
                break;
            }
            case 2: {
                // multiplier 1 allows one shot, startX -1 re-arms melee contact, and families
                // other than 11 to 13 turn to face the player.
                unit.multiplier = 1;
                unit.startX = -1;
                if (unit.pending != 11 && unit.pending != 12 && unit.pending != 13) {
                    if (this.game.player.posX < unit.maxX) {
                        this.setAnimation(unit, state, 2);
                    }
                    else {
                        this.setAnimation(unit, state, 3);
                    }
                }
                else {
                    this.setAnimation(unit, state, unit.mapCol);
                }
                if (unit.pending == 3) {
                    unit.index = 4;
                }
                if (unit.pending == 2 || unit.pending == 14) {
                    // The lob target is fixed at the player's x when the attack starts.
                    unit.cameraX = this.game.player.posX;
                }
                // Other families get a wind-up of scaleOne frames, counted down in updateGuard;
                // families 1 and 11 to 13 keep whatever targetY they had.
                if (unit.pending != 1 && unit.pending != 11 && unit.pending != 12 && unit.pending != 13) {
                    unit.targetY = GraphicsUtil.scaleOne;
                    return;
                }
                return;
            }
            case 4:
            case 11: {
                // Idle length; family 13 waits scaleNine instead.
                unit.timer = GraphicsUtil.scaleThree;
                if (unit.pending == 13) {
                    unit.timer = GraphicsUtil.scaleNine;
                }
                facing = unit.mapCol;
                break;
            }
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 17:
            case 21: {
                facing = unit.mapCol;
                break;
            }
            case 8: {
                // Faces toward home: left when frame lies left of maxX.
                if (unit.frame < unit.maxX) {
                    facing = 2;
                    break;
                }
                facing = 3;
                break;
            }
            case 12: {
                // Clears both status counters without touching the overlays.
                unit.missCount = 0;
                unit.hitCount = 0;
                facing = unit.mapCol;
                break;
            }
            case 13: {
                // Only a summoner (hold 2) sets up the rush: melee is re-armed, the rush lasts
                // scaleOne frames, the unit faces the player, and the banner shows entry 0 because
                // speed is already 13 when updateMessage runs.
                if (unit.hold == 2) {
                    unit.startX = -1;
                    unit.index = GraphicsUtil.scaleOne;
                    if (this.game.player.posX < unit.maxX) {
                        this.setAnimation(unit, state, 2);
                    }
                    else {
                        this.setAnimation(unit, state, 3);
                    }
                    this.updateMessage(unit);
                }
                facing = unit.mapCol;
                break;
            }
            case 14: {
                unit.cursor = unit.elapsed;
                unit.index = GraphicsUtil.scaleTwo;
                unit.retries = 0;
                // The cast faces away from the player: right when the player is to the left.
                if (this.game.player.posX < unit.maxX) {
                    this.setAnimation(unit, state, 3);
                }
                else {
                    this.setAnimation(unit, state, 2);
                }
                facing = unit.mapCol;
                break;
            }
            case 15: {
                unit.startX = -1;
                unit.cursor = unit.elapsed;
                if (this.game.player.posX < unit.maxX) {
                    this.setAnimation(unit, state, 2);
                }
                else {
                    this.setAnimation(unit, state, 3);
                }
                facing = unit.mapCol;
                break;
            }
            case 16: {
                unit.startX = -1;
                // Charge attacks reload the cooldown from elapsed. index gives halfScale moving
                // frames for hold 1 and scaleTwo for others.
                unit.cursor = unit.elapsed;
                if (unit.hold == 1) {
                    unit.index = GraphicsUtil.halfScale;
                }
                else {
                    unit.index = GraphicsUtil.scaleTwo;
                }
                facing = unit.mapCol;
                break;
            }
            case 18: {
                unit.score = GraphicsUtil.scaleTwo;
                facing = unit.mapCol;
                break;
            }
            case 19: {
                unit.timer = GraphicsUtil.scaleThree;
                facing = unit.mapCol;
                break;
            }
            case 20: {
                // Held on the controller, so it counts for whichever unit entered state 20 last.
                this.cooldown = GameDraw.randomInRange(12, 30);
                facing = unit.mapCol;
                break;
            }
            case 22: {
                unit.index = -1;
                unit.cursor = unit.elapsed;
                facing = unit.mapCol;
                break;
            }
            case 23: {
                unit.startX = -1;
                facing = unit.mapCol;
                break;
            }
            case 24: {
                // Picks a random point between 1 and 6 of moveTable; the unit faces right if that
                // point lies to its right.
                this.skillIndex = GameDraw.randomInRange(1, (UnitController.moveTable.length >> 1) - 1);
                if (unit.maxX < UnitController.moveTable[this.skillIndex << 1] << 4) {
                    facing = 3;
                    break;
                }
                facing = 2;
                break;
            }
            case 25: {
                unit.startX = -1;
                // Flight to point 0, facing toward its x.
                this.setAnimation(unit, state, (unit.maxX < UnitController.moveTable[0] << 4) ? 3 : 2);
                return;
            }
            case 27: {
                unit.index = GraphicsUtil.scaleTwo;
                // Pause before the volley, facing the player.
                this.setAnimation(unit, state, (unit.maxX < this.game.player.posX) ? 3 : 2);
                return;
            }
            case 28: {
                unit.multiplier = 1;
                facing = unit.mapCol;
                break;
            }
            default: {
                return;
            }
        }
        this.setAnimation(unit, state, facing);
    }
    
    /**
     * Gravity for one frame. pivotY, set by launching hits, suspends gravity for that many frames.
     * Otherwise the fall speed comes from speedTable[level], and level grows by one per frame up
     * to the last entry, so falls speed up. Family 1 has no gravity.
     */
    public final void moveStep(final GameState2 unit) {
        if (unit.pending != 1 && unit.pivotY == 0) {
            final int fall = this.computeStep(unit, this.game.speedTable[unit.level], 1);
            unit.level = ((unit.level != this.game.speedTable.length - 1) ? (unit.level + 1) : unit.level);
            unit.maxY += fall;
            // Any fall switches the unit to the falling state 7, except during a hit reaction (6)
            // or state 10.
            if (fall != 0 && unit.speed != 6 && unit.speed != 10) {
                this.setState(unit, (byte)7);
            }
            // paused, set by the knockback-50 hit, drifts the unit 5 px per frame opposite to its
            // facing until it lands.
            if (unit.paused) {
                this.computeStep(unit, 5, (unit.mapCol == 2) ? 3 : 2);
                if (fall == 0) {
                    unit.paused = false;
                }
            }
            // Landing from a fall resumes patrol.
            if (fall == 0 && unit.speed == 7) {
                this.setState(unit, (byte)0);
            }
            return;
        }
        if (unit.pivotY != 0) {
            --unit.pivotY;
        }
    }
    
    /**
     * Stores the state in speed and the direction in mapCol, and picks the animation pair for the
     * state: the even index for facing 2, the odd index for 3. mode is passed to setIndex. Nothing
     * changes if both already match, except state 6, which restarts on every hit. Sky maps always
     * use the facing-2 animation.
     */
    public final void setAnimation(final GameState2 unit, final int state, int direction) {
        if (unit.speed != state || unit.mapCol != direction || state == 6) {
            unit.speed = (byte)state;
            setDirection(unit, direction);
            // The default keeps the current animation, which is what state 10 and unlisted states
            // end up with.
            int anim = unit.mapTile.getIndex();
            int mode = 0;
            if (MapScreen.isSkyMap) {
                direction = 2;
            }
            switch (state) {
                case 0: {
                    anim = (direction == 2) ? 0 : 1;
                    break;
                }
                case 1:
                case 5:
                case 8:
                case 13:
                case 18:
                case 24:
                case 25: {
                    anim = (direction == 2) ? 4 : 5;
                    break;
                }
                case 2: {
                    anim = (direction == 2) ? 12 : 13;
                    break;
                }
                case 4:
                case 7:
                case 19: {
                    anim = (direction == 2) ? 2 : 3;
                    break;
                }
                case 6: {
                    // The hit reaction restarts from its first frame through set instead of
                    // setIndex, and returns at once.
                    unit.mapTile.set((direction == 2) ? 8 : 9, 0, (byte)0);
                    return;
                }
                case 9: {
                    anim = (direction == 2) ? 10 : 11;
                    mode = 1;
                    break;
                }
                case 10: {
                    unit.mapTile.setMode((byte)3);
                    break;
                }
                case 11:
                case 17: {
                    anim = (direction == 2) ? 6 : 7;
                    break;
                }
                case 12:
                case 20: {
                    anim = (direction == 2) ? 16 : 17;
                    mode = 1;
                    break;
                }
                case 14:
                case 15:
                case 16:
                case 27: {
                    anim = (direction == 2) ? 14 : 15;
                    break;
                }
                case 21: {
                    anim = (direction == 2) ? 18 : 19;
                    mode = 1;
                    break;
                }
                case 22: {
                    anim = (direction == 2) ? 14 : 15;
                    mode = 1;
                    break;
                }
                case 23: {
                    anim = (direction == 2) ? 22 : 23;
                    mode = 3;
                    break;
                }
                case 28: {
                    anim = (direction == 2) ? 16 : 17;
                    break;
                }
            }
            unit.mapTile.setIndex(anim, (byte)mode);
        }
    }
    
    /**
     * The facing is written only when it differs.
     */
    public static void setDirection(final GameState2 unit, final int direction) {
        if (unit.mapCol != direction) {
            unit.mapCol = (byte)direction;
        }
    }
    
    /**
     * Chooses the banner: entry 1 when a hold-2 unit's speed is not 13 (the hit during state 14 in
     * applyDamage), entry 0 otherwise. The banner is shown for scaleThree draws.
     */
    private void updateMessage(final GameState2 unit) {
        int index = 0;
        switch (unit.hold) {
            case 2: {
                if (unit.speed != 13) {
                    index = 1;
                }
                break;
            }
        }
        this.messageTimer = GraphicsUtil.scaleThree;
        this.message = this.messages[index];
    }
    
    /**
     * Draws the banner panel centred on a 240-px-wide screen: text 100 px wide gives a 120-px
     * panel at x 60. Nothing is drawn in hint mode or during player states 16 and 17, and the
     * timer is not spent then.
     */
    public final void drawMessage() {
        if (GameEngine.hintMode != 0) {
            return;
        }
        if (this.game.player.state != 16 && this.game.player.state != 17) {
            final int width = HelpScreen.font.stringWidth(this.message) + 20;
            this.game.drawPanel(240 - width >> 1, 20, width, HelpScreen.itemHeight, 1);
            GameDraw.setColor(0);
            GameDraw.resetClip();
            GameDraw.drawString(this.message, 120, 22, 5);
            --this.messageTimer;
        }
    }
    
    /**
     * Applies one hit, and the order matters. Immunity and MIN_VALUE are checked before any
     * damage, the critical roll doubles damage before gridX is lowered, and the reaction state is
     * chosen before knockback. Stun length applies only if the unit is in state 6 by then. Gold,
     * status effects, sparks, HUD refresh and the damage number follow.
     */
    public final void applyDamage(final GameState2 unit, final int x, final int y, int damage, final int hitType, int direction, int knockback, final int attackKind) {
        if (unit.pivotZ != 0) {
            return;
        }
        // MIN_VALUE is not damage: it gives 3 frames of immunity, adds a marker to layerC, starts
        // hitFlash and counts pressCount.
        if (damage == Integer.MIN_VALUE) {
            unit.pivotZ = 3;
            unit.layerC.add("0");
            this.game.hitFlash = GraphicsUtil.scaleTwo;
            ++this.game.pressCount;
            return;
        }
        // Units in state 12 take no further hits.
        if (unit.speed == 12) {
            return;
        }
        // Family 14 hit by attack kind 3 goes straight to state 12 without taking damage.
        if (unit.pending == 14 && attackKind == 3) {
            this.setState(unit, (byte)12);
            return;
        }
        if (MapScreen.isSkyMap) {
            direction = 2;
        }
        boolean critical = false;
        // The hit is critical when randomInRange(0, 100) is at most critChance; damage 30 then
        // becomes 60.
        if (GameDraw.randomInRange(0, 100) <= this.game.critChance) {
            damage <<= 1;
            critical = true;
        }
        // onHit is skipped during player states 30 and 31 and when the unit already has 0 gridX.
        if (this.game.player.state != 30 && this.game.player.state != 31 && unit.gridX != 0) {
            this.game.onHit();
        }
        unit.gridX -= damage;
        // gridX floors at 0, so overkill is not carried over.
        unit.gridX = ((unit.gridX < 0) ? 0 : unit.gridX);
        // Position before knockback; it is reported with the unit id in textQueue when a spark is
        // drawn.
        final int oldX = unit.maxX;
        if (hitType == 7) {
            this.setState(unit, (byte)10);
        }
        else {
            switch (unit.pending) {
                // Family 7 at 0 gridX turns away from direction and starts state 17.
                case 7: {
                    if (unit.gridX == 0) {
                        setDirection(unit, (direction == 2) ? 3 : 2);
                        this.setState(unit, (byte)17);
                    }
                    break;
                }
                case 8:
                case 9: {
                    this.checkDead(unit);
                    break;
                }
                case 10: {
                    switch (unit.speed) {
                        case 0:
                        case 7: {
                            if (this.game.player.state != 12 && this.game.player.state != 13 && this.game.player.state != 15) {
                                // Family 10 flinches from states 0 and 7 on a roll above 20 or at
                                // 0 gridX; during player states 12, 13 and 15 it always flinches.
                                if ((canBeHit(unit) && GameDraw.randomInRange(0, 100) > 20) || unit.gridX == 0) {
                                    this.setState(unit, (byte)6);
                                }
                                break;
                            }
                            this.setState(unit, (byte)6);
                            break;
                        }
                        case 27: {
                            if (hitType == 4 || hitType == 2) {
                                this.setState(unit, (byte)6);
                            }
                            break;
                        }
                    }
                    this.checkDead(unit);
                    break;
                }
                default: {
                    // Units not in a protected attack state (see canBeHit) turn to direction.
                    if (canBeHit(unit)) {
                        setDirection(unit, direction);
                    }
                    if (hitType == 7) {
                        this.setState(unit, (byte)10);
                        break;
                    }
                    boolean react = true;
                    switch (unit.hold) {
                        // A summoner in state 14 does not flinch. Hit types 2 and 4 break the
                        // cast, showing banner entry 1 and starting a hit reaction.
                        case 2: {
                            if (unit.speed == 14) {
                                react = false;
                                if ((hitType == 4 || hitType == 2) && unit.speed == 14) {
                                    this.updateMessage(unit);
                                    this.setState(unit, (byte)6);
                                }
                            }
                            break;
                        }
                        case 6: {
                            // Hold 6 flinches only from patrol or falling.
                            if (unit.speed != 0 && unit.speed != 7) {
                                react = false;
                            }
                            break;
                        }
                    }
                    if (react) {
                        if (this.game.player.state != 12 && this.game.player.state != 13 && this.game.player.state != 15) {
                            // Outside player states 12, 13 and 15, a flinch needs canBeHit
                            // together with lastTick 0 and hold 0, or else 0 gridX.
                            if ((canBeHit(unit) && ((unit.lastTick == 0 && unit.hold == 0) || GameDraw.randomInRange(0, 100) > 100)) || unit.gridX == 0) {
                                this.setState(unit, (byte)6);
                            }
                            break;
                        }
                        this.setState(unit, (byte)6);
                    }
                    break;
                }
            }
            // Stun and knockback depend on the player's current sprite animation when the player
            // is in state 2. Otherwise the stun is 3 frames and the caller's knockback is used.
            int stun = 3;
            switch (this.game.player.state) {
                case 2: {
                    switch (this.game.player.sprite.getIndex()) {
                        case 1: {
                            knockback = 6;
                            break;
                        }
                        case 5: {
                            knockback = 8;
                            stun = 4;
                            break;
                        }
                        case 9: {
                            knockback = 6;
                            break;
                        }
                        case 13: {
                            knockback = 8;
                            stun = 4;
                            break;
                        }
                        case 18:
                        case 19:
                        case 20: {
                            knockback = 10;
                            stun = 4;
                            // These hits suspend gravity for 5 frames. A unit that is reacting and
                            // eligible is also lifted 10 px, and level 0 restarts its fall from
                            // the first speedTable entry.
                            unit.pivotY = 5;
                            if (unit.speed == 6 && GameEngine.isEligible(unit)) {
                                this.computeStep(unit, 10, 0);
                                unit.level = 0;
                            }
                            break;
                        }
                        case 25: {
                            knockback = 50;
                            stun = 6;
                            // A 50 px push plus the drift handled in moveStep.
                            unit.paused = true;
                            break;
                        }
                    }
                    break;
                }
            }
            // Knockback pushes against direction: direction 2 pushes right (3), anything else
            // pushes left.
            if (GameEngine.isEligible(unit)) {
                if (direction == 2) {
                    this.computeStep(unit, knockback, 3);
                }
                else {
                    this.computeStep(unit, knockback, 2);
                }
            }
            switch (unit.pending) {
                case 10:
                case 11:
                case 12:
                case 13: {
                    // Stun frames apply only to a unit that is now in its hit reaction;
                    // updateAttacking reads them from pivotX.
                    if (unit.speed == 6) {
                        unit.pivotX = stun;
                    }
                    break;
                }
                default: {
                    if (unit.speed == 6) {
                        if (unit.lastTick == 0) {
                            final int hold = unit.hold;
                        }
                        unit.pivotX = stun;
                    }
                    break;
                }
            }
        }
        // Each hit type passes a fixed amount to the engine's spendGold; hit type 8 passes -100.
        switch (hitType) {
            case 1: {
                this.game.spendGold(4);
                break;
            }
            case 2: {
                this.game.spendGold(5);
                break;
            }
            case 3: {
                this.game.spendGold(2);
                break;
            }
            case 4: {
                this.game.spendGold(4);
                break;
            }
            case 6: {
                this.game.spendGold(1);
                break;
            }
            case 8: {
                this.game.spendGold(-100);
                break;
            }
        }
        // Status roll: succeeds at most 10 on randomInRange(0, 100) outside player states 16 and
        // 17, and always in player states 30 and 31. statusKind 2 starts damage over time and 3
        // the slowing, each with its overlay created once per unit.
        if ((this.game.player.state != 16 && this.game.player.state != 17 && GameDraw.randomInRange(0, 100) <= 10) || this.game.player.state == 30 || this.game.player.state == 31) {
            switch (this.game.statusKind) {
                case 2: {
                    unit.hitCount = GraphicsUtil.scaleFive;
                    if (this.fireImage == null) {
                        this.fireImage = GraphicsUtil.openTileFile("/effect/ef_zhuoshao");
                    }
                    if (unit.leftTile == null) {
                        unit.leftTile = GraphicsUtil.wrapTileSet(this.fireImage);
                    }
                    break;
                }
                case 3: {
                    unit.missCount = GraphicsUtil.scaleFive;
                    if (this.iceImage == null) {
                        this.iceImage = GraphicsUtil.openTileFile("/effect/ef_bingdong");
                    }
                    if (unit.rightTile == null) {
                        unit.rightTile = GraphicsUtil.wrapTileSet(this.iceImage);
                    }
                    break;
                }
            }
        }
        if (hitType != -1 && this.game.effectSprite != null) {
            final AnimatedTile spark = GraphicsUtil.wrapTileSet(this.game.effectSprite);
            int sparkFrame = 0;
            switch (this.game.player.state) {
                case 2:
                case 12:
                case 17: {
                    switch (hitType) {
                        case 2: {
                            sparkFrame = ((direction == 2) ? 7 : 6);
                            break;
                        }
                        case 4: {
                            sparkFrame = 8;
                            break;
                        }
                        default: {
                            sparkFrame = ((direction == 2) ? 0 : 1);
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    sparkFrame = ((direction == 2) ? 2 : 3);
                    break;
                }
                case 15:
                case 18: {
                    sparkFrame = ((direction == 2) ? 4 : 5);
                    break;
                }
            }
            spark.setIndex(sparkFrame, (byte)0);
            unit.layerA.add(spark);
            // Each spark adds four entries to layerA: the tile, x, y and "0". x falls within
            // ±tileX of the hit point, and y within 5 px of the current frame's middle, offsetY +
            // getFlag / 2; offset 20 and flag 40 give 40 ± 5 added to y.
            final int sparkX = x + GameDraw.randomInRange(-unit.tileX, unit.tileX);
            unit.layerA.add(String.valueOf(sparkX));
            final int middle = unit.mapTile.getOffsetY(unit.mapTile.getIndex()) + (unit.mapTile.getFlag(unit.mapTile.getIndex()) >> 1);
            final int sparkY = y + GameDraw.randomInRange(middle - 5, middle + 5);
            unit.layerA.add(String.valueOf(sparkY));
            unit.layerA.add(String.valueOf(0));
            this.game.textQueue.add(String.valueOf(unit.id));
            this.game.textQueue.add(String.valueOf(oldX));
        }
        // The HUD refresh is skipped for hit type 4.
        if (hitType != 4) {
            this.game.refreshHud();
        }
        // Normal hits are shown with flag 1 and style 0, critical and type-7 hits with flag 0 and
        // style 2. The number is passed the facing opposite to direction and is skipped while the
        // engine is busy.
        final int hitFlag = (!critical && hitType != 7) ? 1 : 0;
        final int style = (!critical && hitType != 7) ? 0 : 2;
        if (!this.game.isBusy()) {
            this.game.damageUnit(unit, damage, (byte)hitFlag, (direction == 2) ? ((byte)3) : ((byte)2), (byte)style);
        }
    }
    
    /**
     * A hit neither turns a unit nor, in most families, makes it flinch while the unit is in state
     * 14, 15 or 16, or in state 2 once its wind-up has run out.
     */
    private static boolean canBeHit(final GameState2 unit) {
        if ((unit.speed == 2 && unit.targetY == 0) || unit.speed == 14 || unit.speed == 15 || unit.speed == 16) {
            return false;
        }
        return true;
    }
}
