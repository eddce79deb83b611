/*
 * Runs a five-tab screen whose behaviour is driven by a byte state that update() changes from key
 * and touch input and paint() draws each frame. After a seven-frame tab animation, the tab menu
 * opens one of several views: a 5x5 purchase grid backed by skillGrid, a paged list over
 * levelProgress with stars and progress bars, a paged achievement list re-checked against engine
 * counters on entry, a paged ten-row grid backed by skillSlots, a settings menu with key chart and
 * help pages, or a list of skillNames. Every view first unrolls bgImage in quarter steps through
 * advanceReveal before taking input, and it refreshes the shared textPanel through showPanel only
 * when cursor, page or edit mode change. Purchases go through trySpend, which enforces buying
 * order and deducts gold or skill points on the shared GameEngine. loadImages must run before
 * update or paint, since both read bgImage.
 */
package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.GameDraw;

public final class HelpScreen {
    /**
     * Shared engine whose counters, arrays, prompts and save calls every view reads and writes;
     * assigned once in the constructor.
     */
    private GameEngine game;
    /**
     * 0 animates the tabs in, 1 is the tab menu, and 2 to 7 are the views opened from it; update
     * and paint both switch on this value.
     */
    private byte state;
    /**
     * Only read in state 6: 0 is the menu, 1 the key chart, 2 the paged help text. State 6 can
     * only be left from subState 0, so it reopens on the menu.
     */
    private byte subState;
    /**
     * Vertical offset of the tab column; paint adds 2 to it on every frame of state 0 and nothing
     * else in this class changes it.
     */
    private int offsetY;
    /**
     * Counts 0 to 7 during the opening animation; drawTabs scales tab spacing by it.
     */
    private int animFrame;
    /**
     * Height of bgImage drawn so far; set to 0 whenever a view opens, and the view ignores input
     * until it equals the image height.
     */
    private int revealY;
    /**
     * Static, so the selected tab survives across instances; the left and right keys in the tab
     * menu keep it within 0 to 4.
     */
    public static byte tabIndex;
    /**
     * Row within the current page, or the menu entry in states 6 and 7.
     */
    private int cursor;
    /**
     * Column inside the selected row while editing in states 2 and 5.
     */
    private int subCursor;
    /**
     * Despite its use as a count, this holds the number of pages of the state 3 list, rounded up.
     */
    private int listCursor;
    /**
     * Number of achievement pages, rounded up, used by state 4 paging and its page indicator.
     */
    private int achievePages;
    /**
     * Zero-based page in states 3 to 5; one-based page of the help text in state 6.
     */
    private int page;
    /**
     * Page count for the ten skill slots shown four per page.
     */
    private int skillPages;
    /**
     * Rows per page of the state 3 list.
     */
    private int visibleCount;
    /**
     * Achievements shown per page in state 4.
     */
    private int listOffset;
    /**
     * Title text of the unlocked achievement last confirmed in state 4, set just before the prompt
     * built from messages[5].
     */
    public String selectedTitle;
    /**
     * Rows of parsed achievement data: column 0 is the title drawn after titleLabel, column 1 the
     * description; parsed on the first opening of state 4.
     */
    private String[][] achieveInfo;
    /**
     * Prompt texts indexed by trySpend (0 to 3) and update (4 for quitting, 5 for changing the
     * title).
     */
    public String[] messages = new String[] {"黑色碳不足", "蓝色碳不足", "上一级还没加点", "还未学习该技能", "是否退出游戏?", "是否更改称号?", "设置成功！", "特定剧情才能学会"};
    /**
     * Static labels for the state 6 menu; entry 0 is rewritten with the current music setting each
     * time state 6 is opened.
     */
    public static String[] menuItems = new String[] {"声音", "读取游戏", "操作说明", "帮助说明", "退出"};
    /**
     * True while the selector sits on a single cell of a row in states 2 or 5 instead of the whole
     * row.
     */
    private boolean editing;
    /**
     * Pixel scroll of the selected achievement description that is too wide for its box.
     */
    private int textOffset;
    /**
     * Paint frames left before the selected description starts scrolling.
     */
    private int textTimer;
    private Image bgImage;
    private Image menuImage;
    private Image iconImage;
    private Image numberImage;
    private Image arrowImage;
    private Image titleImage;
    private Image itemImage;
    private Image bloodlineImage;
    private Image enemyIconImage;
    private Image grayEnemyImage;
    /**
     * Backdrop drawn under the tab menu in states 0 and 1; assigned outside this class and cleared
     * when the screen closes.
     */
    public Image screenImage;
    /**
     * Scratch buffer reused by paint to build truncated descriptions; static, so shared by all
     * instances.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    private static String titleLabel = "称号：";
    private static String ellipsis = "...";
    /**
     * Parsed on the first opening of state 3; column 0 of each row is the name drawn beside that
     * entry's icon.
     */
    private String[][] nameList;
    public static Font font;
    /**
     * Height of the shared font, the base of itemHeight and rowHeight.
     */
    public static final int fontHeight;
    private static final int titleLabelWidth;
    private static final int ellipsisWidth;
    /**
     * Single text panel shared by every view: showPanel fills it for states 2 to 5 and state 6
     * loads the help pages into it.
     */
    private EventRecord textPanel;
    public static int counter;
    /**
     * Labels listed in state 7, each drawn with the same fixed suffix.
     */
    private String[] skillNames;
    /**
     * Strip offsets into titleImage used by the state 5 label drawing, indexed by the remapped
     * slot number.
     */
    private byte[] rowIndexMap;
    /**
     * Height of one framed text box: font height plus 8 pixels.
     */
    public static final int itemHeight;
    /**
     * Vertical step between achievement rows: title line, the two rules, then a framed box plus 4
     * pixels gap; it equals the advance paint applies to rowY.
     */
    private static final int rowHeight;

    /**
     * Computes page geometry from font metrics and rounds item counts up to whole pages, so it
     * must run after the static block and needs game's levelProgress and achieveDone arrays to
     * exist.
     */
    public HelpScreen(GameEngine game) {
        this.textPanel = new EventRecord(fontHeight, 0, 1);
        this.skillNames = new String[] {"正版激活", "自然之力", "天赐神碳", "碳之结晶", "威力增幅"};
        this.rowIndexMap = new byte[] {0, 4, 1, 4, 2, 4, 3, 4};
        this.game = game;
        this.state = 0;
        this.animFrame = 0;
        this.editing = false;
        // With a 16-pixel font, itemHeight is 24 and this gives 200 / 44 = 4 rows per page.
        this.visibleCount = 200 / (HelpScreen.itemHeight + 20);
        // With a 16-pixel font, rowHeight is 54 and this gives 260 / 54 = 4 achievements per page.
        this.listOffset = 260 / HelpScreen.rowHeight;
        game.hud.reset(70, 165, 0xFF0000);
        // Ceiling division: with 10 entries and 4 per page, 10 / 4 = 2, and since 2 * 4 < 10 the
        // next line raises it to 3 pages.
        this.listCursor = game.levelProgress.length / this.visibleCount;
        this.listCursor = this.listCursor * this.visibleCount < game.levelProgress.length ? this.listCursor + 1 : this.listCursor;
        // Same ceiling division for achievements, so a partly filled last page still counts.
        this.achievePages = game.achieveDone.length / this.listOffset;
        this.achievePages = this.achievePages * this.listOffset < game.achieveDone.length ? this.achievePages + 1 : this.achievePages;
        // Ten slots at four per page: 2 << 2 = 8 is below 10, so this becomes 3 pages.
        this.skillPages = 2;
        this.skillPages = this.skillPages << 2 < 10 ? this.skillPages + 1 : this.skillPages;
    }

    /**
     * Loads every image the views draw except screenImage and titleImage; titleImage is loaded per
     * view when states 2 and 5 open.
     */
    public final void loadImages() {
        this.bgImage = GameDraw.loadImage("/ui/ui_bg");
        this.menuImage = GameDraw.loadImage("/ui/menu");
        this.iconImage = GameDraw.loadImage("/ui/type_icon");
        this.numberImage = GameDraw.loadImage("/ui/type_number");
        this.arrowImage = GameDraw.loadImage("/enemy/ui5");
        this.itemImage = GameDraw.loadImage("/role/item");
        this.bloodlineImage = GameDraw.loadImage("/ui/bloodline");
        this.enemyIconImage = GameDraw.loadImage("/ui/enemyicon");
        // Derived copy of the enemy icon strip, drawn in state 3 for entries whose progress is
        // still 0.
        this.grayEnemyImage = GraphicsUtil.silhouetteImage(this.enemyIconImage, 0);
    }

    /**
     * Advances the current state by one frame of input; each call acts on at most one key, and
     * every view returns to state 1 on key 8192 or its matching tap.
     */
    public final void update() {
        switch (this.state) {
        case 0: {
            // Runs for seven update calls before the menu accepts keys, while paint grows the tabs
            // with animFrame.
            if (this.animFrame < 7) {
                ++this.animFrame;
                return;
            }
            this.state = 1;
            return;
        }
        case 1: {
            int n = 0;
            // Key 8192 closes the whole screen: these image references are dropped, garbage
            // collection is requested if the engine asks for it, and the engine is stopped before
            // the save is flushed.
            if (GameEngine.keyPressed(8192)) {
                this.bgImage = null;
                this.menuImage = null;
                this.iconImage = null;
                this.screenImage = null;
                this.numberImage = null;
                this.arrowImage = null;
                if (GameEngine.gcRequested) {
                    System.gc();
                }
                this.game.setRunning(false);
                GameEngine.flushSave();
                return;
            } else if (GameEngine.keyPressed(4)) {
                // Wraps backward, so from tab 0 the selection goes to tab 4.
                tabIndex = (byte)(tabIndex == 0 ? 4 : tabIndex - 1);
                return;
            } else if (GameEngine.keyPressed(256)) {
                // Pre-increment then modulo, so tab 4 wraps to 0.
                tabIndex = (byte)(++tabIndex % 5);
                return;
            } else {
                if (!GameEngine.keyPressed(32) && n == 0) {
                    return;
                }
                // Every view starts with its background hidden and the selector on the first row
                // and column.
                this.revealY = 0;
                this.cursor = 0;
                this.subCursor = 0;
                // Tabs 0 to 4 open states 2, 6, 4, 5 and 6 in that order ... correction: tab 0
                // opens state 2, tab 1 state 3, tab 2 state 4, tab 3 state 5, tab 4 state 6, and a
                // tabIndex of 5 opens state 7.
                switch (tabIndex) {
                case 0: {
                    // state is assigned before showPanel because showPanel branches on it.
                    this.state = 2;
                    this.titleImage = GameDraw.loadImage("/ui/type_word");
                    this.showPanel("/data/point/miao_shu_role.txt", 175, 50, 1);
                    return;
                }
                case 1: {
                    this.page = 0;
                    this.state = 3;
                    // Called after state is set to 3, so showPanel appends the tier text for entry
                    // 0.
                    this.showPanel("/data/point/miao_zhong_zu.txt", 175, 50, 1);
                    if (this.nameList == null) {
                        this.nameList = GameDraw.parseCsv("/data/point/name_zu.txt");
                        return;
                    }
                    return;
                }
                case 2: {
                    this.page = 0;
                    this.resetTextScroll();
                    this.state = 4;
                    if (this.achieveInfo == null) {
                        this.achieveInfo = GameDraw.parseCsv("/data/point/chengjiu.txt");
                    }
                    // unlock every achievement whose condition is met
                    for (int i = 0; i < this.game.achieveDone.length; ++i) {
                        // Indices beyond 14 match no case, so met stays false and those
                        // achievements are never unlocked here.
                        boolean met = false;
                        switch (i) {
                        case 0: {
                            if (this.game.killCount >= 10) {
                                met = true;
                            }
                            break;
                        }
                        case 1: {
                            if (this.game.clearCount >= 5) {
                                met = true;
                            }
                            break;
                        }
                        case 2: {
                            if (this.game.hasAchievement(1)) {
                                met = true;
                            }
                            break;
                        }
                        case 3: {
                            if (this.game.hasAchievement(10)) {
                                met = true;
                            }
                            break;
                        }
                        case 4: {
                            if (this.game.skillPointsAvail > 0) {
                                met = true;
                            }
                            break;
                        }
                        case 5: {
                            if (this.game.skillPointsAvail > 1) {
                                met = true;
                            }
                            break;
                        }
                        case 6: {
                            if (this.game.bonusFlag != 0) {
                                met = true;
                            }
                            break;
                        }
                        case 7: {
                            if (this.game.hasAchievement(32)) {
                                met = true;
                            }
                            break;
                        }
                        case 8: {
                            if (this.game.skillPointsAvail == 5) {
                                met = true;
                            }
                            break;
                        }
                        case 9: {
                            met = true;
                            int index = 0;
                            // Met only when column 0 of every skillSlots row is bought; the first
                            // empty one ends the scan.
                            while (index < this.game.skillSlots.length) {
                                if (this.game.skillSlots[index][0] == 0) {
                                    met = false;
                                    break;
                                }
                                ++index;
                            }
                            break;
                        }
                        case 10: {
                            // A lastQuest of -1 skips the lookup entirely; otherwise the state one
                            // past it must reach 70.
                            if (this.game.lastQuest != -1 && this.game.levels.getState(this.game.lastQuest + 1) >= 70) {
                                met = true;
                            }
                            break;
                        }
                        case 11: {
                            if (this.game.gold >= 500) {
                                met = true;
                            }
                            break;
                        }
                        case 12: {
                            met = true;
                            int index = 0;
                            // Met only when no levelProgress entry is still 0.
                            while (index < this.game.levelProgress.length) {
                                if (this.game.levelProgress[index] == 0) {
                                    met = false;
                                    break;
                                }
                                ++index;
                            }
                            break;
                        }
                        case 13: {
                            met = true;
                            int index = 0;
                            // Met only when column 0 of every skillGrid row is bought.
                            while (index < this.game.skillGrid.length) {
                                if (this.game.skillGrid[index][0] == 0) {
                                    met = false;
                                    break;
                                }
                                ++index;
                            }
                            break;
                        }
                        case 14: {
                            met = true;
                            // The break leaves only the inner loop. Later columns never set met
                            // back to true, so one empty cell still fails the check. Every
                            // skillGrid row needs at least 5 entries.
                            for (int col = 0; col < this.game.skillGrid.length; ++col) {
                                for (int row = 0; row < 5; ++row) {
                                    if (this.game.skillGrid[col][row] != 0) continue;
                                    met = false;
                                    break;
                                }
                            }
                            break;
                        }
                        }
                        if (!met) continue;
                        // Raises only a 0 to 1; any other non-zero value already stored is kept.
                        this.game.achieveDone[i] = this.game.achieveDone[i] == 0 ? (byte) 1 : this.game.achieveDone[i];
                    }
                    return;
                }
                case 3: {
                    this.page = 0;
                    this.state = 5;
                    this.titleImage = GameDraw.loadImage("/ui/skill_word");
                    this.showPanel("/data/point/miao_shu_skill.txt", 175, 50, 1);
                    return;
                }
                case 4: {
                    this.cursor = 0;
                    this.state = 6;
                    if (GameEngine.musicOn) {
                        HelpScreen.menuItems[0] = "\u58f0\u97f3 \u5f00";
                        return;
                    }
                    HelpScreen.menuItems[0] = "\u58f0\u97f3 \u5173";
                    return;
                }
                case 5: {
                    this.cursor = 0;
                    this.state = 7;
                    return;
                }
                }
                return;
            }
        }
        case 2: {
            if (!this.advanceReveal()) {
                return;
            }
            // Snapshot of the selector so the text panel is reloaded only when something moved.
            int oldCursor = this.cursor;
            int oldSub = this.subCursor;
            boolean oldEdit = this.editing;
            if (this.editing) {
                if (!GameEngine.keyPressed(8192) && !GameCanvas.isBottomRightTap()) {
                    // Movement keys are tested first, so a frame that moves never buys; the cell
                    // must be empty before trySpend runs, so an owned cell is never charged again.
                    if (!this.moveCursor(true, 5) && !this.moveCursor(false, 5)
                            && (GameEngine.confirmPressed() || GameCanvas.isBottomLeftTap())
                            && (this.game.skillGrid[this.cursor][this.subCursor] == 0 && this.trySpend())) {
                        this.game.skillGrid[this.cursor][this.subCursor] = 1;
                        // Buying in row 0 adds 2 to current health and recomputes the cap from
                        // levelBonus(0).
                        if (this.cursor == 0) {
                            this.game.currentHp += 2;
                            // If levelBonus(0) returns 3, maxHp becomes 10 + 6 = 16 and currentHp
                            // is cut down to 16 when it exceeds that.
                            this.game.maxHp = (byte)(10 + (this.game.levelBonus(0) << 1));
                            this.game.currentHp = this.game.currentHp > this.game.maxHp ? this.game.maxHp : this.game.currentHp;
                        }
                    }
                } else {
                    this.editing = false;
                    this.subCursor = 0;
                }
            } else if (!GameEngine.keyPressed(8192) && !GameCanvas.isBottomRightTap()) {
                // Outside edit mode only row movement and confirm act; confirm puts the selector
                // on column 0 of that row.
                if (!this.moveCursor(true, 5) && (GameEngine.confirmPressed() || GameCanvas.isBottomLeftTap())) {
                    this.editing = true;
                    this.subCursor = 0;
                }
            } else {
                this.state = 1;
                this.titleImage = null;
            }
            if (oldEdit != this.editing || oldCursor != this.cursor || oldSub != this.subCursor) {
                // Each row owns six consecutive panel entries, one for the row and five for its
                // cells: row 2 gives 13, and editing column 3 of it gives 13 + 4 = 17.
                int entry = this.cursor + 1 + this.cursor * 5;
                if (this.editing) {
                    entry += 1 + this.subCursor;
                }
                this.showPanel("/data/point/miao_shu_role.txt", 175, 50, entry);
            }
            return;
        }
        case 3: {
            if (!this.advanceReveal()) {
                return;
            }
            int oldCursor = this.cursor;
            int oldSub = this.subCursor;
            int oldPage = this.page;
            // Absolute list index of the selection, used to stop the cursor at the last existing
            // entry.
            int combined = this.page * this.visibleCount + this.cursor;
            if (!GameEngine.keyPressed(8192) && !GameCanvas.isBottomRightTap()) {
                if (GameEngine.keyPressed(4)) {
                    if (this.cursor == 0) {
                        // Wrapping up from row 0 lands on the page's last real entry: with 10
                        // entries, 4 per page, on page 2 the remainder is 10 - 1 - 8 = 1, so the
                        // cursor goes to row 1; on page 0 it is capped at row 3.
                        int remaining = this.game.levelProgress.length - 1 - combined;
                        this.cursor = remaining < this.visibleCount ? remaining : this.visibleCount - 1;
                    } else {
                        --this.cursor;
                    }
                } else if (GameEngine.keyPressed(256)) {
                    // On the last entry of the list the cursor wraps to row 0 even when the page
                    // is not full.
                    if (combined != this.game.levelProgress.length - 1) {
                        this.cursor = this.cursor == this.visibleCount - 1 ? 0 : this.cursor + 1;
                    } else {
                        this.cursor = 0;
                    }
                } else if (this.movePage(this.listCursor)) {
                    this.cursor = 0;
                }
            } else {
                this.state = 1;
            }
            if (oldPage != this.page || oldCursor != this.cursor || oldSub != this.subCursor) {
                // Panel entries are numbered from 1 in list order.
                this.showPanel("/data/point/miao_zhong_zu.txt", 175, 50, this.page * this.visibleCount + this.cursor + 1);
            }
            return;
        }
        case 4: {
            if (!this.advanceReveal()) {
                return;
            }
            // Same paging rules as state 3, applied to achievements with listOffset rows per page.
            int combined = this.page * this.listOffset + this.cursor;
            if (GameEngine.keyPressed(8192) || GameCanvas.isBottomRightTap()) {
                this.state = 1;
            } else if (GameEngine.keyPressed(4)) {
                if (this.cursor == 0) {
                    int remaining = this.game.achieveDone.length - 1 - combined;
                    this.cursor = remaining < this.listOffset ? remaining : this.listOffset - 1;
                } else {
                    --this.cursor;
                }
                // Every selection change restarts the description scroll with its delay.
                this.resetTextScroll();
            } else if (GameEngine.keyPressed(256)) {
                if (combined != this.game.achieveDone.length - 1) {
                    this.cursor = this.cursor == this.listOffset - 1 ? 0 : this.cursor + 1;
                } else {
                    this.cursor = 0;
                }
                this.resetTextScroll();
            } else if (this.movePage(this.achievePages)) {
                this.cursor = 0;
                this.resetTextScroll();
            } else if (GameEngine.confirmPressed() || GameCanvas.isBottomLeftTap()) {
                // Only an unlocked achievement can be picked; locked ones ignore confirm.
                int idx = this.page * this.listOffset + this.cursor;
                if (this.game.achieveDone[idx] != 0) {
                    this.selectedTitle = this.achieveInfo[idx][0];
                    this.game.showPrompt(4, messages[5]);
                }
            }
            return;
        }
        case 5: {
            if (!this.advanceReveal()) {
                return;
            }
            int oldCursor = this.cursor;
            int oldSub = this.subCursor;
            int oldPage = this.page;
            boolean oldEdit = this.editing;
            if (this.editing) {
                if (!GameEngine.keyPressed(8192) && !GameCanvas.isBottomRightTap()) {
                    // Row count on the current page: pages 0 and 1 hold 4 rows, page 2 holds 10 -
                    // 8 = 2. Rows use keys 4 and 256, columns keys 16 and 64.
                    if (!this.moveCursor(true, (this.page << 2) + 4 > 10 ? 10 - (this.page << 2) : 4) && !this.moveCursor(false, 3)) {
                        if (GameEngine.keyPressed(64)) {
                            this.subCursor = this.subCursor == 2 ? 2 : this.subCursor + 1;
                        } else if ((GameEngine.confirmPressed() || GameCanvas.isBottomLeftTap())
                                && this.game.skillSlots[this.cursor + (this.page << 2)][this.subCursor] == 0 && this.trySpend()) {
                            // Slot index is the row plus four per page; refreshSkills runs after
                            // each purchase.
                            this.game.skillSlots[this.cursor + (this.page << 2)][this.subCursor] = 1;
                            this.game.refreshSkills();
                        }
                    }
                } else {
                    this.editing = false;
                    this.subCursor = 0;
                }
                this.computeSlot();
            } else {
                if (!GameEngine.keyPressed(8192) && !GameCanvas.isBottomRightTap()) {
                    if (!this.moveCursor(true, (this.page << 2) + 4 > 10 ? 10 - (this.page << 2) : 4)) {
                        if (!GameEngine.confirmPressed() && !GameCanvas.isBottomLeftTap()) {
                            // Outside edit mode, keys 16 and 64 turn pages instead of moving
                            // columns.
                            if (this.movePage(this.skillPages)) {
                                this.cursor = 0;
                            }
                        } else {
                            this.editing = true;
                            this.subCursor = 0;
                        }
                    }
                } else {
                    this.state = 1;
                    this.titleImage = null;
                }
                this.computeSlot();
            }
            if (oldPage != this.page || oldEdit != this.editing || oldCursor != this.cursor || oldSub != this.subCursor) {
                // Each slot owns four entries and each page sixteen: page 1, row 2 gives 2 + 1 + 6
                // + 16 = 25, and editing column 1 adds 2 for 27.
                int entry = this.cursor + 1 + this.cursor * 3 + (this.page << 4);
                if (this.editing) {
                    entry += 1 + this.subCursor;
                }
                this.showPanel("/data/point/miao_shu_skill.txt", 175, 50, entry);
            }
            return;
        }
        case 6: {
            switch (this.subState) {
            case 0: {
                if (!this.advanceReveal()) {
                    return;
                }
                if (GameEngine.keyPressed(8192) || GameCanvas.isBottomRightTap()) {
                    this.state = 1;
                    return;
                }
                if (!GameEngine.confirmPressed() && !GameCanvas.isBottomLeftTap()) {
                    this.moveCursor(true, menuItems.length);
                    return;
                }
                // Menu entries in order: music toggle prompt, a load request passed to the engine
                // through menuRequest, the key chart, the help text, and the quit prompt.
                switch (this.cursor) {
                case 0: {
                    if (GameEngine.musicOn) {
                        this.game.showPrompt(3, "是否关闭音乐?");
                        break;
                    }
                    this.game.showPrompt(3, "是否打开音乐?");
                    break;
                }
                case 1: {
                    this.game.menuRequest = 2;
                    break;
                }
                case 2: {
                    this.subState = 1;
                    break;
                }
                case 3: {
                    // Help text pages are one-based, so page starts at 1 and paint passes page - 1
                    // to the page indicator.
                    this.page = 1;
                    this.subState = 2;
                    String text = "/help/help_game_in.txt";
                    this.textPanel.load(text, 3, String.valueOf(1));
                    this.textPanel.layout(font, 2, 148, 195);
                    this.textPanel.setMode(0);
                    break;
                }
                default: {
                    this.game.showPrompt(1, messages[4]);
                    break;
                }
                }
                return;
            }
            case 1: {
                // Any of these inputs closes the key chart back to the menu.
                if (!GameEngine.keyPressed(12288) && !GameCanvas.isBottomLeftTap() && !GameCanvas.isBottomRightTap()) return;
                this.subState = 0;
                return;
            }
            case 2: {
                if (GameEngine.keyPressed(12288) || GameCanvas.isBottomLeftTap() || GameCanvas.isBottomRightTap()) {
                    this.subState = 0;
                    return;
                }
                if (GameEngine.keyPressed(16)) {
                    // Help pages clamp at 1 and at textPanel.getCount() instead of wrapping.
                    this.page = this.page != 1 ? this.page - 1 : this.page;
                    return;
                }
                if (!GameEngine.keyPressed(64)) return;
                this.page = this.page != this.textPanel.getCount() ? this.page + 1 : this.page;
                return;
            }
            default: {
                return;
            }
            }
        }
        case 7: {
            if (!this.advanceReveal()) return;
            if (!GameEngine.keyPressed(8192) && !GameCanvas.isUpperRightTap()) {
                if (!GameEngine.keyPressed(4096)) {
                    GameCanvas.isUpperLeftTap();
                }
                // Only moves the cursor; confirm does nothing in this view.
                this.moveCursor(true, this.skillNames.length);
                return;
            }
            this.state = 1;
            return;
        }
        default: {
            return;
        }
        }
    }

    /**
     * Restarts the description scroll at offset 0 with a delay of GraphicsUtil.scaleOne paint
     * frames.
     */
    private void resetTextScroll() {
        this.textOffset = 0;
        this.textTimer = GraphicsUtil.scaleOne;
    }

    /**
     * Moves cursor with keys 4 and 256 when the flag is true, otherwise subCursor with keys 16 and
     * 64, wrapping within 0 to maxIndex - 1. Returns true when a key was used so callers skip
     * their other checks that frame.
     */
    private boolean moveCursor(boolean horizontal, int maxIndex) {
        if (horizontal) {
            if (GameEngine.keyPressed(4)) {
                this.cursor = this.cursor == 0 ? maxIndex - 1 : this.cursor - 1;
                return true;
            }
            if (GameEngine.keyPressed(256)) {
                this.cursor = this.cursor == maxIndex - 1 ? 0 : this.cursor + 1;
                return true;
            }
            return false;
        }
        if (GameEngine.keyPressed(16)) {
            this.subCursor = this.subCursor == 0 ? maxIndex - 1 : this.subCursor - 1;
            return true;
        }
        if (GameEngine.keyPressed(64)) {
            this.subCursor = this.subCursor == maxIndex - 1 ? 0 : this.subCursor + 1;
            return true;
        }
        return false;
    }

    /**
     * Moves page with keys 16 and 64, wrapping within 0 to pageCount - 1; returns true when a key
     * was used.
     */
    private boolean movePage(int pageCount) {
        if (GameEngine.keyPressed(16)) {
            this.page = this.page == 0 ? pageCount - 1 : this.page - 1;
            return true;
        }
        if (GameEngine.keyPressed(64)) {
            this.page = this.page == pageCount - 1 ? 0 : this.page + 1;
            return true;
        }
        return false;
    }

    private void computeSlot() {
        int slot;
        int group = ((slot = (this.page << 2) + this.cursor) >> 1) + 1;
    }

    /**
     * Loads the numbered entry from the given text file into textPanel, lays it out inside the 163
     * by 45 box, and in state 3 appends tier text for the selected entry.
     */
    private void showPanel(String file, int x, int y, int entry) {
        this.textPanel.load(file, 3, String.valueOf(entry));
        if (this.state == 3) {
            int idx = this.page * this.visibleCount + this.cursor;
            // append the text of the highest tier reached
            for (int tier = 3; tier > 0; --tier) {
                if (this.game.levelProgress[idx] >= tier * 100) {
                    String first = String.valueOf(this.textPanel.getText());
                    this.textPanel.load(file, 3, String.valueOf(tier + this.game.levelProgress.length));
                    String combined = new StringBuffer().append(first).append(String.valueOf(this.textPanel.getText())).toString();
                    this.textPanel.setText(combined);
                    break;
                }
            }
        }
        this.textPanel.layout(font, 4, 163, 45);
        // Text taller than the 45-pixel box is switched to scrolling.
        if (this.textPanel.getHeight() >= 45) {
            this.textPanel.scrollLines(8);
            this.textPanel.reset();
        }
    }

    /**
     * Checks buying order for the selected cell, deducts its cost and returns true; on any failure
     * it shows a prompt and returns false with nothing spent.
     */
    private boolean trySpend() {
        switch (this.state) {
        case 2: {
            // Cells in a row must be bought left to right; an empty cell before the selected one
            // blocks the purchase with messages[2].
            for (int n = 0; n < this.subCursor; ++n) {
                if (this.game.skillGrid[this.cursor][n] == 0) {
                    this.game.showPrompt(5, messages[2]);
                    return false;
                }
            }
            // Costs are stored row by row, five per row: row 1, column 4 reads index 9.
            int cost = GameEngine.costAt(this.game.upgradeCosts, this.cursor * 5 + this.subCursor, 1);
            // The last column of a row costs skill points; the other columns cost gold. The spend
            // calls receive the negated cost.
            if (this.subCursor == 4) {
                if (cost <= this.game.skillPointsAvail) {
                    this.game.spendSkillPoint(-cost);
                    return true;
                }
                break;
            }
            if (cost <= this.game.gold) {
                this.game.spendGold(-cost);
                return true;
            }
            break;
        }
        case 5: {
            int pos = this.cursor + (this.page << 2);
            for (int n = 0; n < this.subCursor; ++n) {
                if (this.game.skillSlots[pos][n] == 0) {
                    this.game.showPrompt(5, messages[2]);
                    return false;
                }
            }
            // Odd slots also need column 0 of the even slot before them; otherwise messages[3] is
            // shown.
            if (pos % 2 != 0 && this.game.skillSlots[pos - 1][0] == 0) {
                this.game.showPrompt(5, messages[3]);
                return false;
            }
            int cost;
            // The cost index equals slot * 3 + column: slot 5, column 2 reads index 17.
            if ((cost = GameEngine.costAt(this.game.skillCosts, this.cursor * 3 + (this.page << 2) * 3 + this.subCursor, 1)) <= this.game.gold) {
                this.game.spendGold(-cost);
                return true;
            }
            break;
        }
        default:
            break;
        }
        // Reached only when the cost was not affordable: the last column in state 2 reports
        // messages[1], every other case messages[0].
        int msg = 0;
        switch (this.state) {
        case 2: {
            msg = this.subCursor == 4 ? 1 : 0;
            break;
        }
        case 5: {
            msg = 0;
            break;
        }
        default:
            break;
        }
        this.game.showPrompt(5, messages[msg]);
        return false;
    }

    /**
     * Grows revealY by a quarter of the background height per call and returns true once it equals
     * that height. A 200-pixel image goes 50, 100, 150, 200, so input is taken on the fifth call;
     * reaching the height exactly needs a height divisible by 4.
     */
    private boolean advanceReveal() {
        if (this.revealY != this.bgImage.getHeight()) {
            this.revealY += this.bgImage.getHeight() >> 2;
            return false;
        }
        return true;
    }

    /**
     * Draws the current state. States 2 to 7 draw the background clipped to revealY and add their
     * content only once it is fully revealed.
     */
    public final void paint() {
        switch (this.state) {
        case 0: {
            GameDraw.drawImage(this.screenImage, 0, 0);
            this.drawTabs(this.animFrame, this.offsetY);
            // The tab column slides down 2 pixels per frame while the animation runs.
            this.offsetY += 2;
            return;
        }
        case 1: {
            GameDraw.drawImage(this.screenImage, 0, 0);
            this.drawTabs(7, this.offsetY);
            return;
        }
        case 2: {
            int bgWidth = this.bgImage.getWidth();
            int bgHeight = this.bgImage.getHeight();
            // Subtraction binds tighter than the shift, so this is (240 - bgWidth) / 2, centering
            // the background on the 240-pixel screen.
            int drawX = 240 - bgWidth >> 1;
            GameDraw.drawRegionDefault(this.bgImage, 0, 0, bgWidth, this.revealY, (byte)0, drawX, 0);
            int labelX = drawX + 38;
            int gridX = labelX + 64 + 10;
            if (this.revealY == bgHeight) {
                for (int row = 0; row < 5; ++row) {
                    drawFrame(labelX, 38 + row * 22, 64, 19);
                    int iconY = 38 + row * 22 - 1;
                    int iconX = labelX - 4;
                    // Row 4 takes its icon from a different cell of the icon sheet; rows 0 to 3
                    // read 21-pixel cells down the first column.
                    if (row == 4) {
                        GameDraw.drawRegionDefault(this.iconImage, 21, 63, 21, 21, (byte)0, iconX, iconY);
                    } else {
                        GameDraw.drawRegionDefault(this.iconImage, 0, row * 21, 21, 21, (byte)0, iconX, iconY);
                    }
                    GameDraw.resetClip();
                    // titleImage is cut into five equal-width pieces, one label per row.
                    GameDraw.drawRegionDefault(this.titleImage, row * this.titleImage.getWidth() / 5, 0, this.titleImage.getWidth() / 5,
                            this.titleImage.getHeight(), (byte)0, labelX + 32 - 10, 38 + row * 22 + 4);
                    for (int col = 0; col < 5; ++col) {
                        this.drawIcon(gridX + col * 19, 38 + row * 22, this.game.skillGrid[row][col]);
                    }
                }
                // In edit mode the selector frames a single cell; otherwise it frames the row
                // label.
                if (this.editing) {
                    this.drawSelector(gridX - 3 + this.subCursor * 19, 35 + this.cursor * 22, 25, 25);
                } else {
                    this.drawSelector(labelX - 2, 35 + this.cursor * 22, 68, 24);
                }
                // Shows gold and available skill points, the two currencies trySpend uses here.
                this.drawItemSlot(146, 153, true);
                this.drawItemSlot(146, 173, false);
                GraphicsUtil.drawFrameBox(35, 220, 120, 2, 10187850);
                GraphicsUtil.drawFrameBox(35, 223, 120, 1, 10187850);
                drawFrame(32, 230, 175, 50);
                this.textPanel.draw(GameCanvas.graphics, 1, 36, 232);
                GameEngine.drawCursor(this.arrowImage);
            }
            return;
        }
        case 3: {
            int bgWidth = this.bgImage.getWidth();
            int bgHeight = this.bgImage.getHeight();
            int drawX = 240 - bgWidth >> 1;
            GameDraw.drawRegionDefault(this.bgImage, 0, 0, bgWidth, this.revealY, (byte)0, drawX, 0);
            if (this.revealY == bgHeight) {
                int nameX = drawX + 59;
                int countRight = nameX + 64 + 20 + 57;
                int rowStep = itemHeight + 20;
                int barY = 30 + itemHeight + 5;
                // The icon sheet holds one equal-width frame per list entry, indexed by entry.
                int iconW = this.enemyIconImage.getWidth() / this.game.levelProgress.length;
                for (int row = 0; row < this.visibleCount; ++row) {
                    int idx;
                    // Rows past the end of the list are skipped on the last page.
                    if ((idx = this.page * this.visibleCount + row) <= this.game.levelProgress.length - 1) {
                        if (this.game.levelProgress[idx] > 0) {
                            GameDraw.drawRegionDefault(this.enemyIconImage, idx * iconW, 0, iconW, this.enemyIconImage.getHeight(), (byte)0,
                                    nameX - 30, 30 + row * rowStep);
                        } else {
                            GameDraw.drawRegionDefault(this.grayEnemyImage, idx * iconW, 0, iconW, this.enemyIconImage.getHeight(), (byte)0,
                                    nameX - 30, 30 + row * rowStep);
                        }
                        drawFrame(nameX, 30 + row * rowStep, 64, itemHeight);
                        GraphicsUtil.drawOutlinedText(this.nameList[idx][0], nameX + 32, 30 + row * rowStep + 2, false, 16618855, 0, 5);
                        for (int star = 0; star < 3; ++star) {
                            int lit;
                            // Star n lights at 100, 200 or 300 progress.
                            if (this.game.levelProgress[idx] >= star * 100 + 100) {
                                lit = 1;
                            } else {
                                lit = 0;
                            }
                            this.drawIcon(nameX + 64 + 20 + star * 19, 30 + row * rowStep, lit);
                        }
                        GameDraw.resetClip();
                        GraphicsUtil.drawSideMarker(nameX - 25, barY, 114, 8, 2, 10187850);
                        GraphicsUtil.drawAlertBar(nameX - 25, barY + 1, 112, 5, 1, 13938560);
                        // Progress within the current hundred, filled completely from 300 on;
                        // exactly 100 or 200 shows an empty bar.
                        int percent = this.game.levelProgress[idx] >= 300 ? 100 : this.game.levelProgress[idx] % 100;
                        int barTop = barY + 2;
                        int barLeft = nameX - 25 + 3;
                        // the bar image is 69 pixels wide and is tiled
                        int segments = percent * 107 / 100 / 69 + 1;
                        for (int seg = 0; seg < segments; ++seg) {
                            if (seg == segments - 1) {
                                GameDraw.drawRegionAligned(this.bloodlineImage, 0, 0, percent * 107 / 100 % 69, 4, (byte)0,
                                        barLeft + seg * 69, barTop, 0);
                            } else {
                                GameDraw.drawRegionAligned(this.bloodlineImage, 0, 0, 69, 4, (byte)0, barLeft + seg * 69, barTop, 0);
                            }
                        }
                        int tier;
                        // Counts thresholds passed; the next line turns that into the next target,
                        // capped at 300. Progress 150 shows 200; progress 320 counts 3, steps to 4
                        // and is capped at 3.
                        for (tier = 0; tier < 3 && this.game.levelProgress[idx] >= 100 + tier * 100; ++tier) {}
                        int nextTier = ++tier > 3 ? 3 : tier;
                        int maxWidth;
                        // Numbers are laid out right to left from countRight: the target, then the
                        // separator glyph, then the current value, each shifted by the returned
                        // width plus 2.
                        int totalWidth = (maxWidth = GameEngine.drawNumber(this.numberImage, nextTier * 100, countRight, barY, 1, 1) + 2)
                                + (GameEngine.drawNumber(this.numberImage, -1, countRight - maxWidth, barY, 1, 1) + 2);
                        GameEngine.drawNumber(this.numberImage, this.game.levelProgress[idx], countRight - totalWidth, barY, 1, 1);
                        // Only advances for rows actually drawn, keeping bars aligned with their
                        // rows.
                        barY += rowStep;
                    }
                }
                this.drawSelector(nameX - 2, 27 + this.cursor * rowStep, 68, itemHeight + 6);
                drawFrame(32, 230, 175, 50);
                this.textPanel.draw(GameCanvas.graphics, 1, 36, 232);
                this.drawStats(122, 283, this.page, this.listCursor);
                GameEngine.drawCursor(this.arrowImage);
            }
            return;
        }
        case 4: {
            int bgWidth = this.bgImage.getWidth();
            int bgHeight = this.bgImage.getHeight();
            int drawX = 240 - bgWidth >> 1;
            GameDraw.drawRegionDefault(this.bgImage, 0, 0, bgWidth, this.revealY, (byte)0, drawX, 0);
            if (this.revealY == bgHeight) {
                int iconX = drawX + 40;
                int textX = iconX + 19 + 10;
                int rowY = 30;
                // Box width left after margins on both sides, the icon and a 10-pixel gap.
                int textW = 240 - (iconX << 1) - 19 - 10;
                for (int row = 0; row < this.listOffset; ++row) {
                    int idx;
                    if ((idx = this.page * this.listOffset + row) <= this.achieveInfo.length - 1) {
                        GameDraw.resetClip();
                        GameDraw.setColor(0);
                        GameDraw.drawString(titleLabel, iconX, rowY, 0);
                        // Unlocked titles are drawn in black, locked ones in gray.
                        if (this.game.achieveDone[idx] != 0) {
                            GameDraw.setColor(0);
                        } else {
                            GameDraw.setColor(10328985);
                        }
                        GameDraw.drawString(this.achieveInfo[idx][0], iconX + titleLabelWidth, rowY, 0);
                        int lineY = rowY + (fontHeight + 2);
                        GraphicsUtil.drawFrameBox(iconX, lineY, 100, 2, 10187850);
                        GraphicsUtil.drawFrameBox(iconX, lineY + 3, 100, 1, 10187850);
                        lineY += 8;
                        if (this.game.achieveDone[idx] != 0) {
                            this.drawIcon(iconX, lineY, 1);
                        } else {
                            this.drawIcon(iconX, lineY, 0);
                        }
                        drawFrame(textX, lineY, textW, itemHeight);
                        String info = this.achieveInfo[idx][1];
                        int clipW = textW;
                        int textY = lineY - 2;
                        int infoX = textX + 2;
                        int infoWidth = font.stringWidth(info);
                        textY += 2;
                        infoX += 2;
                        clipW -= 10;
                        GameDraw.setColor(0);
                        GameDraw.setClip(infoX, textY, clipW, fontHeight);
                        // Short descriptions are drawn as is; long ones either scroll if the row
                        // is selected or are cut with an ellipsis.
                        if (infoWidth < clipW) {
                            GameDraw.drawString(info, infoX, textY, 0);
                        } else if (idx % this.listOffset == this.cursor) {
                            // the selected row scrolls its text after a delay
                            GameDraw.drawString(info, infoX - this.textOffset, textY + 2, 0);
                            if (this.textTimer == 0) {
                                // After the delay runs out, the offset grows one pixel per paint
                                // until it passes the text width, then restarts at 0 with no new
                                // delay.
                                this.textOffset = this.textOffset > infoWidth ? 0 : this.textOffset + 1;
                            } else {
                                --this.textTimer;
                            }
                        } else {
                            // The ellipsis is drawn right-aligned at the clip edge, and the text
                            // is cut to fit before it.
                            GameDraw.drawString(ellipsis, infoX + clipW, textY + 2, 1);
                            textBuffer.setLength(0);
                            int fitWidth = clipW - ellipsisWidth;
                            int ch = 0;
                            // Characters are added until the prefix reaches the space left by the
                            // ellipsis; the whole text is at least clipW wide, so the loop stops
                            // before running out of characters. The last character is dropped so
                            // the prefix fits.
                            while (font.stringWidth(textBuffer.toString()) < fitWidth) {
                                textBuffer.append(info.charAt(ch));
                                ++ch;
                            }
                            GameDraw.drawString(textBuffer.toString().substring(0, textBuffer.length() - 1), infoX, textY + 2, 0);
                        }
                        rowY = lineY + (itemHeight + 4);
                    }
                }
                // Offset so the selector lines up with the icon row of the selected achievement,
                // stepping rowHeight per row.
                this.drawSelector(iconX - 2, 30 + fontHeight + 10 - 3 + this.cursor * rowHeight, 23, 25);
                this.drawStats(122, 283, this.page, this.achievePages);
                GameEngine.drawCursor(this.arrowImage);
            }
            return;
        }
        case 5: {
            int bgWidth = this.bgImage.getWidth();
            int bgHeight = this.bgImage.getHeight();
            int drawX = 240 - bgWidth >> 1;
            GameDraw.drawRegionDefault(this.bgImage, 0, 0, bgWidth, this.revealY, (byte)0, drawX, 0);
            if (this.revealY == bgHeight) {
                int labelX = drawX + 38;
                int gridX = labelX + 106 + 10;
                int srcX = 0;
                int lastRow = 0;
                for (int row = 0; row < 4; ++row) {
                    int slot;
                    // Only slots 0 to 9 exist; lastRow ends on the last row drawn so the page
                    // indicator sits below it.
                    if ((slot = (this.page << 2) + row) <= 9) {
                        lastRow = row;
                        drawFrame(labelX, 38 + row * 22, 106, 19);
                        // Slots 2 and 3 use strips 0 and 1; other slots from 4 on shift down by 2
                        // before the rowIndexMap lookup.
                        if (slot != 2 && slot != 3) {
                            if (slot % 2 == 0) {
                                if (slot != 0 && slot != 1) {
                                    slot -= 2;
                                }
                                GameDraw.drawRegionDefault(this.titleImage, 0, 13 * (this.rowIndexMap[slot] + 2), this.titleImage.getWidth(), 13,
                                        (byte)0, labelX + 16, 41 + row * 22);
                            } else {
                                if (slot != 0 && slot != 1) {
                                    slot -= 2;
                                }
                                GameDraw.drawRegionDefault(this.titleImage, 0, 13 * (this.rowIndexMap[slot] + 2), 53, 13, (byte)0, labelX + 16,
                                        41 + row * 22);
                                switch (slot) {
                                case 1:
                                    srcX = 53;
                                    break;
                                case 3:
                                    srcX = 0;
                                    break;
                                case 5:
                                    srcX = 25;
                                    break;
                                case 7:
                                    srcX = 50;
                                    break;
                                default:
                                    break;
                                }
                                // Odd slots join a 53-pixel piece with a 25-pixel piece. Slot 9
                                // becomes 7, rowIndexMap[7] is 4, so it draws strip 6 then the
                                // piece at x 50 of strip 4 + 3 = 7.
                                GameDraw.drawRegionDefault(this.titleImage, srcX, 13 * (this.rowIndexMap[slot] + (slot >> 1 > 0 ? 3 : 2)), 25, 13,
                                        (byte)0, labelX + 16 + 53, 41 + row * 22);
                            }
                        } else {
                            GameDraw.drawRegionDefault(this.titleImage, 0, 13 * (slot - 2), this.titleImage.getWidth(), 13, (byte)0,
                                    labelX + 16, 41 + row * 22);
                        }
                        for (int col = 0; col < 3; ++col) {
                            this.drawIcon(gridX + col * 19, 38 + row * 22, this.game.skillSlots[row + (this.page << 2)][col]);
                        }
                    }
                }
                if (this.editing) {
                    this.drawSelector(gridX - 2 + this.subCursor * 19, 36 + this.cursor * 22, 23, 23);
                } else {
                    this.drawSelector(labelX - 2, 36 + this.cursor * 22, 110, 23);
                }
                // Page indicator is placed just under the last row drawn.
                this.drawStats(122, 38 + 22 * (lastRow + 1), this.page, this.skillPages);
                this.drawItemSlot(76, 272, true);
                this.drawItemSlot(146, 272, false);
                drawFrame(32, 215, 175, 50);
                // The temporary translation shifts only the two rules; it is undone before the
                // text is drawn.
                GameDraw.translate(drawX + 10, 0);
                GraphicsUtil.drawFrameBox(40, 209, 120, 2, 10187850);
                GraphicsUtil.drawFrameBox(40, 212, 120, 1, 10187850);
                GameDraw.translate(-drawX - 10, 0);
                this.textPanel.draw(GameCanvas.graphics, 1, 36, 217);
                GameEngine.drawCursor(this.arrowImage);
            }
            return;
        }
        case 6: {
            int bgWidth = this.bgImage.getWidth();
            int bgHeight = this.bgImage.getHeight();
            int drawX = 240 - bgWidth >> 1;
            GameDraw.drawRegionDefault(this.bgImage, 0, 0, bgWidth, this.revealY, (byte)0, drawX, 0);
            if (this.revealY == bgHeight) {
                switch (this.subState) {
                case 0: {
                    int boxW = font.stringWidth(menuItems[1]) + 10;
                    int boxX = 240 - boxW >> 1;
                    // Centers the menu boxes in 293 pixels: with a 16-pixel font, five 24-pixel
                    // boxes and four 10-pixel gaps give (293 - 120 - 40) / 2 = 66.
                    int boxY = 293 - itemHeight * menuItems.length - 10 * (menuItems.length - 1) >> 1;
                    for (int i = 0; i < menuItems.length; ++i) {
                        drawFrame(boxX, boxY, boxW, itemHeight);
                        GameDraw.setColor(0);
                        GameDraw.drawString(menuItems[i], 120, boxY + 4, 5);
                        if (i == this.cursor) {
                            this.drawSelector(boxX - 2, boxY - 2, boxW + 4, itemHeight + 4);
                        }
                        boxY += 10 + itemHeight;
                    }
                    break;
                }
                case 1: {
                    GameDraw.resetClip();
                    GameDraw.translate(drawX, 0);
                    // drawTitle returns the y below the title, and the key rows step 25 pixels
                    // from there, each pairing one or two key glyphs with a label.
                    int y = GameEngine.drawTitle("\u64cd\u4f5c\u8bf4\u660e");
                    GameDraw.translate(-drawX, 0);
                    int keyX = drawX + 45;
                    y += 5;
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15, y, 2, false, 0);
                    GameDraw.resetClip();
                    GraphicsUtil.drawOutlinedText("\u8df3\u8dc3", keyX + 70, y, false, 16618855, 0, 0);
                    y += 25;
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15, y, 8, false, 0);
                    GameDraw.resetClip();
                    GraphicsUtil.drawOutlinedText("\u722c\u4e0b", keyX + 70, y, false, 16618855, 0, 0);
                    y += 25;
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15, y, 4, false, 0);
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15 + 25, y, 6, false, 0);
                    GameDraw.resetClip();
                    GraphicsUtil.drawOutlinedText("\u5de6\u53f3\u79fb\u52a8", keyX + 70, y, false, 16618855, 0, 0);
                    y += 25;
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15, y, 1, false, 0);
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15 + 25, y, 3, false, 0);
                    GameDraw.resetClip();
                    GraphicsUtil.drawOutlinedText("\u659c\u8df3", keyX + 70, y, false, 16618855, 0, 0);
                    y += 25;
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15, y, 5, false, 0);
                    GameDraw.resetClip();
                    GraphicsUtil.drawOutlinedText("\u653b\u51fb/\u5bf9\u8bdd", keyX + 70, y, false, 16618855, 0, 0);
                    y += 25;
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15, y, 7, false, 0);
                    GameDraw.resetClip();
                    GraphicsUtil.drawOutlinedText("\u5de8\u9524\u653b\u51fb", keyX + 70, y, false, 16618855, 0, 0);
                    y += 25;
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15, y, 9, false, 0);
                    GameDraw.resetClip();
                    GraphicsUtil.drawOutlinedText("\u5de8\u5251\u653b\u51fb", keyX + 70, y, false, 16618855, 0, 0);
                    y += 25;
                    this.game.chapterSelect.drawEnemyNumber(keyX + 15, y, 0, false, 0);
                    // The final row sets a full-screen clip directly instead of calling resetClip.
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GraphicsUtil.drawOutlinedText("\u4f7f\u7528\u6280\u80fd", keyX + 70, y, false, 16618855, 0, 0);
                    break;
                }
                case 2: {
                    GameDraw.translate(drawX, 0);
                    GameEngine.drawTitle("\u5e2e\u52a9\u8bf4\u660e");
                    GameDraw.translate(-drawX, 0);
                    // Draws the current help page at the one-based page; the indicator gets page -
                    // 1 because drawStats adds 1.
                    this.textPanel.draw(GameCanvas.graphics, this.page, drawX + 40, 75);
                    this.drawStats(122, 283, this.page - 1, this.textPanel.getCount());
                    break;
                }
                default:
                    break;
                }
                GameEngine.drawCursor(this.arrowImage);
            }
            return;
        }
        case 7: {
            int bgWidth = this.bgImage.getWidth();
            int bgHeight = this.bgImage.getHeight();
            GameDraw.drawRegionDefault(this.bgImage, 0, 0, bgWidth, this.revealY, (byte)0, 240 - bgWidth >> 1, 0);
            if (this.revealY == bgHeight) {
                font.stringWidth(menuItems[1]);
                // Box width is the width of menuItems[1] plus the same suffix and 10 pixels of
                // padding, shared by every entry.
                int boxW = font.stringWidth(new StringBuffer().append(menuItems[1]).append("(\u672a\u5f00\u542f)").toString()) + 10;
                int boxX = 240 - boxW >> 1;
                int boxY = 293 - itemHeight * this.skillNames.length - 10 * (this.skillNames.length - 1) >> 1;
                for (int i = 0; i < this.skillNames.length; ++i) {
                    drawFrame(boxX, boxY, boxW, itemHeight);
                    GameDraw.setColor(0);
                    GameDraw.drawString(new StringBuffer().append(this.skillNames[i]).append("(\u672a\u5f00\u542f)").toString(), 120, boxY + 6, 5);
                    if (i == this.cursor) {
                        this.drawSelector(boxX - 2, boxY - 2, boxW + 4, itemHeight + 4);
                    }
                    boxY += 10 + itemHeight;
                }
                GameEngine.drawCursor(this.arrowImage);
            }
            return;
        }
        default: {
            return;
        }
        }
    }

    /**
     * Draws a framed counter with its icon: gold when the flag is true, available skill points
     * otherwise.
     */
    private void drawItemSlot(int x, int y, boolean isGold) {
        drawFrame(x + 23, y, 38, 14);
        if (isGold) {
            GameDraw.drawRegionDefault(this.itemImage, 18, 20, 16, 15, (byte)0, x, y - 2);
            GameEngine.drawNumber(this.numberImage, this.game.gold, x + 58, y + 3, 1, 0);
            return;
        }
        GameDraw.drawRegionDefault(this.itemImage, 0, 0, 18, 19, (byte)0, x, y - 4);
        GameEngine.drawNumber(this.numberImage, this.game.skillPointsAvail, x + 58, y + 3, 1, 0);
    }

    /**
     * Draws a page indicator centered near x 122: separator glyph, the one-based page on its left,
     * the page count on its right, and a pulsing arrow on each side.
     */
    private void drawStats(int x, int y, int innerTier, int maxTier) {
        GameEngine.drawNumber(this.numberImage, -1, 122 - (GameEngine.digitWidths[GameEngine.digitWidths.length - 1] >> 1), y, 0, 0);
        GameEngine.drawNumber(this.numberImage, innerTier + 1, 122 - (GameEngine.digitWidths[GameEngine.digitWidths.length - 1] >> 1) - 5, y, 1, 0);
        // Two-digit totals start 3 pixels further left so they stay next to the separator.
        if (maxTier >= 10) {
            GameEngine.drawNumber(this.numberImage, maxTier, 122 - (GameEngine.digitWidths[GameEngine.digitWidths.length - 1] >> 1) + 7, y, 0, 0);
        } else {
            GameEngine.drawNumber(this.numberImage, maxTier, 122 - (GameEngine.digitWidths[GameEngine.digitWidths.length - 1] >> 1) + 10, y, 0, 0);
        }
        int n = 0;
        // Every fifth frame the arrows step 2 pixels outward, giving a pulse.
        if (GameCanvas.frameCount % 5L == 0L) {
            n = 2;
        }
        this.drawArrow(122 - (n + 25), y - 1, (byte)2);
        this.drawArrow(122 + (n + 15), y - 1, (byte)3);
    }

    /**
     * Left arrow (dir 2) comes from x 0 of the arrow sheet, dir 3 from x 11.
     */
    private void drawArrow(int x, int y, byte dir) {
        int n = 0;
        if (dir == 3) {
            n += 11;
        }
        GameDraw.drawRegionDefault(arrowImage, n, 21, 10, 10, (byte)0, x, y);
        GameDraw.drawRegionDefault(arrowImage, n, 21, 10, 10, (byte)0, x, y);
    }

    /**
     * Framed box used by every view: outline in one color, inner fill inset by 1 pixel and 3
     * pixels narrower and shorter.
     */
    private static void drawFrame(int x, int y, int w, int h) {
        GraphicsUtil.drawFrameBox(x, y, w, h, 10187850);
        GraphicsUtil.drawShadowBox(x + 1, y + 1, w - 3, h - 3, 13938560);
    }

    /**
     * Picks a 19-pixel cell from column 22 of the icon sheet: type 1 reads y 0, type 0 reads y 19.
     */
    private void drawIcon(int x, int y, int type) {
        GameDraw.drawRegionDefault(iconImage, 22, 19 - type* 19, 19, 19, (byte)0, x, y);
    }

    /**
     * Draws the five tabs spaced by animFrame * 48 / 7 pixels: frame 3 gives 20, frame 7 gives 48.
     * The selected tab uses the larger frame and the shifted label cell.
     */
    private void drawTabs(int animFrame, int offsetY) {
        int tabHeight = animFrame * 48/7;
        this.drawBar(73, 0, tabHeight * 5, (byte) 0);
        this.drawBar(160, 0, tabHeight * 5, (byte) 1);
        for (int i = 0; i < 5; ++i) {
            boolean isSelected = i == tabIndex;
            if (isSelected) {
                GameDraw.drawRegionDefault(this.menuImage, 0, 0, 126, 36, (byte) 0, 58, offsetY + i * tabHeight);
            } else {
                GameDraw.drawRegionDefault(this.menuImage, 0, 35, 123, 33, (byte) 0, 58, offsetY + i * tabHeight);
            }
            int srcX = 0;
            if (i == tabIndex) {
                srcX += 64;
            }
            GameDraw.drawRegionDefault(this.menuImage, srcX, 68 + i * 21, 64, 21, (byte) 0, 88, offsetY + 5 + i * tabHeight);
        }
    }

    /**
     * Tiles a 7-pixel strip of menuImage down the screen to the given length: with a 100-pixel
     * image and length 240, it draws 100, 100 and 40.
     */
    private void drawBar(int x, int offsetY, int length, byte flip) {
        if (length == 0) {
            return;
        }
        int times = length/this.menuImage.getHeight() + 1;
        for (int i = 0; i < times; ++i) {
            if (i == times - 1) {
                GameDraw.drawRegionDefault(this.menuImage, 129, 0, 7, length % this.menuImage.getHeight(), flip, x, 0 + i * this.menuImage.getHeight());
                continue;
            }
            GameDraw.drawRegionDefault(this.menuImage, 129, 0, 7, this.menuImage.getHeight(), flip, x, 0 + i * this.menuImage.getHeight());
        }
    }

    /**
     * Draws four corner brackets from one 7-pixel sprite using transforms 0 to 3 and matching
     * anchors; every fifth frame they spread 1 pixel outward.
     */
    private void drawSelector(int x, int y, int width, int height) {
        int spreadY = 0;
        int spreadX = 0;
        if (GameCanvas.frameCount % 5L == 0L) {
            spreadX = 1;
            spreadY = 1;
        }
        GameDraw.drawRegionDefault(this.iconImage, 22, 38, 7, 7, (byte)0, x - spreadX, y - spreadY);
        GameDraw.drawRegionAligned(this.iconImage, 22, 38, 7, 7, (byte)1, x + width + spreadX, y - spreadY, 1);
        GameDraw.drawRegionAligned(this.iconImage, 22, 38, 7, 7, (byte)2, x - spreadX, y + height + spreadY, 2);
        GameDraw.drawRegionAligned(this.iconImage, 22, 38, 7, 7, (byte)3, x + width + spreadX, y + height + spreadY, 3);
    }

    static {
        // MIDP proportional face (32), plain style (0), small size (8); static initializers run in
        // source order, so titleLabel and ellipsis are already set when measured here.
        font = Font.getFont(32, 0, 8);
        fontHeight = HelpScreen.font.getHeight();
        titleLabelWidth = HelpScreen.font.stringWidth(titleLabel);
        ellipsisWidth = HelpScreen.font.stringWidth(ellipsis);
        itemHeight = fontHeight + 8;
        // Matches the per-row advance of the achievement list in paint.
        rowHeight = itemHeight + 4 + fontHeight + 2 + 8;
    }
}
