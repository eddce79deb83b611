/*
 * Draws the in-game HUD (bottom status bar, map-name banner, avatar and enemy digit sprites) and
 * runs the chapter-select world map. For the map, enter loads the world images and makes a
 * white-recolored copy and a gray copy. It then puts the cursor on the 4x4 grid cell of
 * chapterIndex and centers the camera. Each frame, update either glides the camera toward the
 * selected chapter or reads keys to move the cursor, and on confirm frees the map images and
 * enters the chapter's scene file; render draws the map and the title box. chapterIndex (1 to 8)
 * is shared static state that enter, update and render index with chapterIndex - 1.
 */
package midlet;

import javax.microedition.lcdui.Image;
import unnamed.GameDraw;

public final class ChapterSelect {
	public Image uiImage;
	private Image avatarImage;
	private Image whiteNumberImage;
	private Image mapNameImage;
	public Image enemyNumberImage;
	private GameEngine game;
	private Image menuTipImage;
	public int progressX;
	private Image bigWorldImage;
	private Image grayBigWorldImage;
	private Image tintedBigWorldImage;
	private Image bottomWorldImage;
	private Image middleWorldImage;
	/**
	 * Cursor cell in unlockGrid; chapterAt turns it into a chapter number and enter sets it from
	 * chapterIndex.
	 */
	private byte row;
	private byte column;
	public static byte chapterIndex;
	/**
	 * Top-left of the 240-pixel-wide view on the map, kept by centerCamera between 0 and 128
	 * horizontally.
	 */
	private static int cameraX;
	private static int cameraY;
	/**
	 * While true, update only animates the camera and ignores keys.
	 */
	private boolean moving;
	/**
	 * Grows by one each animated frame, so the glide accelerates; reset to 1 on arrival.
	 */
	private byte moveSpeed = 1;
	/**
	 * Camera position being animated, compared each frame against clampX/clampY of the selected
	 * chapter's target.
	 */
	private int offsetX;
	private int offsetY;
	private int textScroll;
	private int titleWidth;
	private String tipText = "用方向键来选择想去的章节，用5键或确定键来进入章节。";
	private String[] chapterLabels = new String[]{"序章", "第一章", "第二章", "第三章", "第四章", "第五章", "第六章", "第七章"};
	private String[] bookTitles = new String[]{" 《世界之树底部》 ", " 《狩猎森林》 ", " 《地下迷宫》 ", " 《石头城》 ", " 《圣石山》 ", " 《白云间》 ", " 《世界之树中层》 ", " 《世界之树上层》 "};
	/**
	 * A 1 marks a cell that holds a chapter, laid out as chapterAt maps them; row 2 holds chapters
	 * 5, 4, 1, 2 from left to right.
	 */
	private byte[][] unlockGrid = new byte[][]{{0, 0, 1, 0}, {0, 1, 1, 0}, {1, 1, 1, 1}, {0, 0, 1, 0}};
	/**
	 * Top-left map position of each chapter's region, index chapter - 1; assigned in the static
	 * block, which runs before the instance initializer of tipPositions reads it.
	 */
	public static final int[][] mapPositions;
	/**
	 * Point each chapter centers the camera on, index chapter - 1; chapter 2's (255, 162) becomes
	 * camera (128, 0) in centerCamera.
	 */
	private int[][] targetPositions = new int[][]{{213, 153}, {255, 162}, {219, 210}, {110, 166}, {0, 120}, {82, 100}, {213, 68}, {213, 0}};
	public int tipIndex;
	/**
	 * Source x, y, width and height of each chapter's region in the world image, index chapter -
	 * 1, used when drawing the selected chapter and its halo.
	 */
	private final int[][] sourceRects = new int[][]{{0, 153, 89, 29}, {89, 90, 51, 24}, {141, 109, 43, 45}, {89, 76, 65, 14}, {89, 0, 110, 76}, {89, 153, 90, 29}, {0, 68, 89, 85}, {0, 0, 89, 68}};
	/**
	 * Read as tipPositions[tipIndex - 2]; entries after the first are offsets from the map
	 * positions of chapters 3 to 8.
	 */
	private int[][] tipPositions = new int[][]{{321, 130}, {mapPositions[2][0] + 20, mapPositions[2][1] - 10}, {mapPositions[3][0] + 30, mapPositions[3][1] - 20}, {mapPositions[4][0] + 45, mapPositions[4][1] - 30}, {mapPositions[5][0] + 40, mapPositions[5][1] - 20}, {mapPositions[6][0] + 45, mapPositions[6][1] - 5}, {mapPositions[7][0] + 45, mapPositions[7][1] + 25}};

	static {
		int[] heights = new int[]{0, 25, 41, 61, 80, 100, 120, 140, 160, 180};
		byte[] rects = new byte[]{19, 10, 18, 18, 20, 20, 20, 20, 19, 20};
		mapPositions = new int[][]{{173, 153}, {255, 162}, {189, 210}, {110, 166}, {0, 120}, {82, 100}, {173, 68}, {173, 0}};
		int[][] tmp = new int[][]{{mapPositions[0][0], mapPositions[0][1], 100, 38}, {mapPositions[1][0], mapPositions[1][1], 113, 49}, {mapPositions[2][0], mapPositions[2][1], 58, 72}, {mapPositions[3][0], mapPositions[3][1], 71, 57}, {mapPositions[4][0], mapPositions[4][1], 106, 110}, {mapPositions[5][0], mapPositions[5][1], 113, 49}, {mapPositions[6][0], mapPositions[6][1], 113, 49}, {mapPositions[7][0], mapPositions[7][1], 113, 49}};
	}

	public ChapterSelect(GameEngine game) {
		this.game = game;
		GameDraw.loadImage("/effect/num_hit");
		this.mapNameImage = GameDraw.loadImage("/ui/mapname");
		this.menuTipImage = GameDraw.loadImage("/ui/menu_tip");
		this.uiImage = GameDraw.loadImage("/ui/ui");
		this.avatarImage = GameDraw.loadImage("/role/touxiang");
		this.whiteNumberImage = GameDraw.loadImage("/ui/wite_number");
	}

	/**
	 * Bar frame widens with maxHp, then pips, an optional experience bar, gold and the menu hint;
	 * nothing is drawn while the HUD is hidden, a modal is open or on screen 33.
	 */
	public final void drawPanel() {
		if (this.game.hud.hidden || this.game.modalOpen || this.game.screenId == 33) {
			return;
		}
		int barX = 68;
		GameDraw.drawRegionAligned(this.uiImage, 0, 18, this.uiImage.getWidth(), 32, (byte)0, 0, 320, 2);
		GameDraw.drawRegionAligned(this.uiImage, 0, 0, 68, 18, (byte)0, 43, 303, 2);
		// One extra 12-pixel bar segment for every two slots beyond 10; maxHp 14 gives two
		// segments and barX ends at 92.
		for (int slot = 10; slot < this.game.maxHp; slot += 2) {
			GameDraw.drawRegionAligned(this.uiImage, 56, 0, 12, 18, (byte)0, barX + 43, 303, 2);
			barX += 12;
		}
		GameDraw.drawRegionAligned(this.uiImage, 68, 0, 45, 18, (byte)0, barX + 43, 303, 2);
		int i;
		// Each full pip stands for two slots; after the loop i is currentHp >> 1, the index of the
		// half pip drawn below for an odd total.
		for (i = 0; i < this.game.currentHp >> 1; ++i) {
			int slotX = 65 + i * 12;
			// A pip equal to emptySlot gets the empty graphic and -1 draws nothing. Any other
			// value is a frame number passed to paintFrame and bumped on each call; when it
			// reaches 3 it sets the next pip to 0 if that pip waits at -1, so the animation passes
			// along the row one pip at a time.
			if (this.game.slotStates[i] != this.game.emptySlot) {
				if (this.game.slotStates[i] != -1) {
					this.game.numbers.paintFrame(GameCanvas.graphics, slotX + 4, 295, 1, this.game.slotStates[i]);
					this.game.slotStates[i]++;
					if (this.game.slotStates[i] == 3 && i + 1 != this.game.slotStates.length && this.game.slotStates[i + 1] == -1) {
						this.game.slotStates[i + 1] = 0;
					}
				}
			} else {
				GameDraw.drawRegionAligned(this.uiImage, 224, 7, 9, 7, (byte)0, slotX, 298, 2);
			}
		}
		// An odd currentHp adds a half pip at index i: currentHp 5 draws full pips 0 and 1, then
		// the half at x 64 + 2 * 12 = 88 using the 5-pixel-wide piece.
		if (this.game.currentHp % 2 == 1) {
			int slotX = 64 + i * 12;
			if (this.game.slotStates[i] != this.game.emptySlot) {
				if (this.game.slotStates[i] != -1) {
					this.game.numbers.paintFrame(GameCanvas.graphics, slotX + 4, 295, 1, this.game.slotStates[i]);
					this.game.slotStates[i]++;
					if (this.game.slotStates[i] == 3 && i + 1 != this.game.slotStates.length && this.game.slotStates[i + 1] == -1) {
						this.game.slotStates[i + 1] = 0;
					}
				}
			} else {
				GameDraw.drawRegionAligned(this.uiImage, 234, 7, 5, 7, (byte)0, slotX, 298, 2);
			}
		}
		if (this.game.bonusFlags[2] != 0) {
			GameDraw.drawRegionAligned(this.uiImage, 116, 4, 88, 14, (byte)0, 46, 318, 2);
			// Fill maps expBar 0 to 96 onto 69 pixels: expBar 48 gives 34.
			GameDraw.drawRegionAligned(this.uiImage, 119, 0, this.game.expBar * 69 / 96, 4, (byte)0, 50, 313, 2);
			// Points above 96 widen a second piece by 18/4 pixels each: expBar 100 gives 4 * 18 /
			// 4 = 18.
			int overflow = this.game.expBar - 96;
			if (overflow < 0) {
				overflow = 0;
			}
			GameDraw.drawRegionAligned(this.uiImage, 206, 4, overflow * 18 / 4, 14, (byte)0, 116, 318, 2);
		}
		GameEngine.drawNumber(this.whiteNumberImage, this.game.gold, 195, 305, 1, 0);
		// Only the left half of the menu tip image is shown.
		GameDraw.drawRegionAligned(this.menuTipImage, 0, 0, this.menuTipImage.getWidth() >> 1, this.menuTipImage.getHeight(), (byte)0, 240, 320, 3);
	}

	/**
	 * Banner grows to progressX pixels with the name centered on it; only drawn outside screen 33,
	 * when loadingState is 0 and a map name is set.
	 */
	public final void drawMap() {
		if (this.game.screenId != 33 && GameEngine.loadingState == 0 && MapScreen.mapName != null) {
			// The banner is a left body, a copied middle run and a 20-pixel right cap: with a
			// 100-pixel image and progressX 150, the body is 80 wide, the middle run is 130 - 80 =
			// 50 wide from source x 20 at x 80, and the cap lands at 150.
			int leftWidth = this.mapNameImage.getWidth() - 20;
			GameDraw.drawImageDefault(this.mapNameImage, 0, 0, this.progressX - 20 < leftWidth ? this.progressX - 20 : leftWidth, this.mapNameImage.getHeight(), 0, 2);
			int middleWidth = this.progressX - 20 - (this.mapNameImage.getWidth() - 20);
			if (middleWidth > 0) {
				GameDraw.drawImageDefault(this.mapNameImage, 20, 0, middleWidth, this.mapNameImage.getHeight(), this.mapNameImage.getWidth() - 20, 2);
			}
			GameDraw.drawImageAligned(this.mapNameImage, this.mapNameImage.getWidth() - 20, 0, 20, this.mapNameImage.getHeight(), this.progressX, 2, 1);
			GameDraw.resetClip();
			GameDraw.setColor(0);
			GameDraw.drawString(MapScreen.mapName, this.progressX >> 1, 2, 5);
		}
	}

	public final void drawAvatar() {
		if (this.avatarImage != null && !this.game.hideAvatar) {
			GameDraw.drawImageAt(this.avatarImage, 0, 320 - this.avatarImage.getHeight());
		}
	}

	/**
	 * Draws one 18x18 digit from a sheet with 19-pixel cells, style picking the row; with relative
	 * set the point is in map space and is shifted by the map camera.
	 */
	public final void drawEnemyNumber(int x, int y, int digit, boolean relative, int style) {
		if (relative) {
			x = x - MapScreen.cameraX;
			y = y - MapScreen.cameraY;
		}
		// Column is digit - 1 with 0 wrapping to 9, so digit 1 uses column 0 and digit 0 column 9.
		if ((digit -= 1) < 0) {
			digit = 9;
		}
		// Loaded on first use, since toggleImages(true) drops it and toggleImages(false) does not
		// reload it.
		if (this.enemyNumberImage == null) {
			this.enemyNumberImage = GameDraw.loadImage("/enemy/number");
		}
		GameDraw.drawRegionDefault(this.enemyNumberImage, 19 * digit, 19 * style, 18, 18, (byte)0, x, y);
	}

	/**
	 * True drops the HUD image references; false loads them again.
	 */
	public final void toggleImages(boolean release) {
		if (release) {
			this.uiImage = null;
			this.avatarImage = null;
			this.whiteNumberImage = null;
			this.mapNameImage = null;
			this.enemyNumberImage = null;
			return;
		}
		this.uiImage = GameDraw.loadImage("/ui/ui");
		GameDraw.loadImage("/effect/num_hit");
		this.avatarImage = GameDraw.loadImage("/role/touxiang");
		this.whiteNumberImage = GameDraw.loadImage("/ui/wite_number");
		this.mapNameImage = GameDraw.loadImage("/ui/mapname");
	}

	/**
	 * Must run before update and render, which read the images, cursor and camera it sets;
	 * chapterIndex must already be 1 to 8.
	 */
	public final void enter() {
		this.bigWorldImage = GameDraw.loadImage("/ui/bigworld_1");
		// White copy for the selection halo and gray copy for locked chapters, as picked by
		// chapterImage.
		this.tintedBigWorldImage = GraphicsUtil.recolorImage(this.bigWorldImage, 0xFFFFFF);
		this.grayBigWorldImage = GraphicsUtil.grayscaleImage(this.bigWorldImage);
		this.bottomWorldImage = GameDraw.loadImage("/ui/bigworld_3");
		this.middleWorldImage = GameDraw.loadImage("/ui/bigworld_2");
		this.titleWidth = HelpScreen.font.stringWidth(bookTitles[chapterIndex - 1]);
		// Inverse of chapterAt: puts the cursor on the cell of the current chapter.
		switch (ChapterSelect.chapterIndex) {
			case 1: {
				this.row = 2;
				this.column = 2;
				break;
			}
			case 2: {
				this.row = 2;
				this.column = 3;
				break;
			}
			case 3: {
				this.row = 3;
				this.column = 2;
				break;
			}
			case 4: {
				this.row = 2;
				this.column = 1;
				break;
			}
			case 5: {
				this.row = 2;
				this.column = 0;
				break;
			}
			case 6: {
				this.row = 1;
				this.column = 1;
				break;
			}
			case 7: {
				this.row = 1;
				this.column = 2;
				break;
			}
			case 8: {
				this.row = 0;
				this.column = 2;
			}
		}
		ChapterSelect.centerCamera(this.targetPositions[chapterIndex - 1][0], this.targetPositions[chapterIndex - 1][1]);
		this.textScroll = 0;
		// Glide offsets start at the centered camera.
		this.offsetX = cameraX;
		this.offsetY = cameraY;
		// A nonzero tipIndex also loads the move-tip tiles that render paints.
		if (this.tipIndex != 0) {
			this.game.moveTip = GraphicsUtil.loadTileSet("/enemy/movetip");
			this.game.moveTip.setIndex(10, (byte)0);
		}
	}

	/**
	 * Puts (x, y) at the middle of the 240x320 view and clamps to the map: x 255 gives 135, past
	 * 128, so 128. Any positive cameraY fails the +320 > 320 test, so cameraY always ends at 0.
	 */
	private static void centerCamera(int x, int y) {
		cameraX = x - 120;
		cameraY = y - 160;
		cameraX = cameraX < 0 ? 0 : cameraX;
		cameraY = cameraY < 0 ? 0 : cameraY;
		cameraX = cameraX + 240 > 368 ? 128 : cameraX;
		cameraY = cameraY + 320 > 320 ? 0 : cameraY;
	}

	public final void update() {
		if (this.moving) {
			if (this.offsetX < ChapterSelect.clampX(this.targetPositions[chapterIndex - 1][0])) {
				this.offsetX += this.moveSpeed;
				this.offsetX = this.offsetX > ChapterSelect.clampX(this.targetPositions[chapterIndex - 1][0]) ? ChapterSelect.clampX(this.targetPositions[chapterIndex - 1][0]) : this.offsetX;
			} else if (this.offsetX > ChapterSelect.clampX(this.targetPositions[chapterIndex - 1][0])) {
				this.offsetX -= this.moveSpeed;
				this.offsetX = this.offsetX < ChapterSelect.clampX(this.targetPositions[chapterIndex - 1][0]) ? ChapterSelect.clampX(this.targetPositions[chapterIndex - 1][0]) : this.offsetX;
			}
			if (this.offsetY < ChapterSelect.clampY(this.targetPositions[chapterIndex - 1][1])) {
				this.offsetY += this.moveSpeed;
				this.offsetY = this.offsetY > ChapterSelect.clampY(this.targetPositions[chapterIndex - 1][1]) ? ChapterSelect.clampY(this.targetPositions[chapterIndex - 1][1]) : this.offsetY;
			} else if (this.offsetY > ChapterSelect.clampY(this.targetPositions[chapterIndex - 1][1])) {
				this.offsetY -= this.moveSpeed;
				this.offsetY = this.offsetY < ChapterSelect.clampY(this.targetPositions[chapterIndex - 1][1]) ? ChapterSelect.clampY(this.targetPositions[chapterIndex - 1][1]) : this.offsetY;
			}
			// A 10-pixel glide takes steps 1, 2, 3 and 4 and arrives on the fourth frame.
			++this.moveSpeed;
			if (this.offsetX == ChapterSelect.clampX(this.targetPositions[chapterIndex - 1][0]) && this.offsetY == ChapterSelect.clampY(this.targetPositions[chapterIndex - 1][1])) {
				this.moving = false;
				this.moveSpeed = 1;
			}
			// Adding back 120 and 160 makes centerCamera yield the offsets themselves, clamped to
			// the map.
			ChapterSelect.centerCamera(this.offsetX + 120, this.offsetY + 160);
			return;
		}
		// Moves one column left, column 0 being the edge; findNextChapter picks the row in the new
		// column, and the cursor stays put when it returns -1.
		if (GameEngine.keyHeld(16)) {
			if (this.column == 0) {
				return;
			}
			byte next = this.findNextChapter(true, this.row, this.column - 1, 1);
			if (next != -1) {
				this.row = next;
				this.column = (byte)(this.column - 1);
				ChapterSelect.chapterIndex = ChapterSelect.chapterAt(this.row, this.column);
				this.titleWidth = HelpScreen.font.stringWidth(bookTitles[chapterIndex - 1]);
				this.moving = true;
				return;
			}
		} else if (GameEngine.keyHeld(64)) {
			if (this.column == 3) {
				return;
			}
			byte next = this.findNextChapter(true, this.row, this.column + 1, 1);
			if (next != -1) {
				this.row = next;
				this.column = (byte)(this.column + 1);
				ChapterSelect.chapterIndex = ChapterSelect.chapterAt(this.row, this.column);
				this.titleWidth = HelpScreen.font.stringWidth(bookTitles[chapterIndex - 1]);
				this.moving = true;
				return;
			}
		} else if (GameEngine.keyHeld(4)) {
			if (this.row == 0) {
				return;
			}
			byte next = this.findNextChapter(false, this.row - 1, this.column, 1);
			if (next != -1) {
				this.column = next;
				this.row = (byte)(this.row - 1);
				ChapterSelect.chapterIndex = ChapterSelect.chapterAt(this.row, this.column);
				this.titleWidth = HelpScreen.font.stringWidth(bookTitles[chapterIndex - 1]);
				this.moving = true;
				return;
			}
		} else if (GameEngine.keyHeld(256)) {
			if (this.row == 3) {
				return;
			}
			byte next = this.findNextChapter(false, this.row + 1, this.column, 1);
			if (next != -1) {
				this.column = next;
				this.row = (byte)(this.row + 1);
				ChapterSelect.chapterIndex = ChapterSelect.chapterAt(this.row, this.column);
				this.titleWidth = HelpScreen.font.stringWidth(bookTitles[chapterIndex - 1]);
				this.moving = true;
				return;
			}
		} else if (GameEngine.confirmPressed()) {
			// Frees the map images before the scene loads; enter loads them again.
			this.bigWorldImage = null;
			this.tintedBigWorldImage = null;
			this.grayBigWorldImage = null;
			this.bottomWorldImage = null;
			this.middleWorldImage = null;
			this.tipIndex = 0;
			// Chapter 3 gives "030101.orz".
			String fileName = "0" + String.valueOf(ChapterSelect.chapterIndex) + "0101" + ".orz";
			this.game.screen.enterScene(fileName);
		}
	}

	/**
	 * Floored at 0 but not capped at 128: 255 gives 135, so the glide target can differ from the
	 * camera centerCamera keeps.
	 */
	private static int clampX(int x) {
		if (x - 120 < 0) {
			return 0;
		}
		return x - 120;
	}

	private static int clampY(int y) {
		if (y - 160 < 0) {
			return 0;
		}
		return y - 160;
	}

	// Walks the grid to the next chapter cell; -1 once a locked chapter is reached
	private byte findNextChapter(boolean horizontal, int row, int column, int delta) {
		// Scans rows (horizontal) or columns from the start cell in steps of delta and returns the
		// first chapter cell whose chapter is unlocked. Example: moving left from row 3 into
		// column 1, row 3 is empty, delta flips to -1, row 2 holds chapter 4, and 2 is returned if
		// chapter 4 is unlocked.
		while (this.unlockGrid[row][column] == 0 || this.unlocked(ChapterSelect.chapterAt(row, column))) {
			if (horizontal) {
				// Flipping delta without moving rechecks the same cell, after which the scan runs
				// upward.
				if (row == 3 && delta == 1) {
					delta = -1;
					continue;
				}
				if (this.unlockGrid[row][column] != 0) {
					return (byte)row;
				}
				row += delta;
				continue;
			}
			if (column == 3 && delta == 1) {
				delta = -1;
				continue;
			}
			if (this.unlockGrid[row][column] != 0) {
				return (byte)column;
			}
			column += delta;
		}
		return -1;
	}

	/**
	 * Rows 0 and 3 give 8 and 3 for any column, and row 1 gives 7 for any column but 1; row 2
	 * gives -1 outside columns 0 to 3.
	 */
	private static byte chapterAt(int row, int column) {
		byte chapter = -1;
		switch (row) {
			case 0: {
				chapter = 8;
				break;
			}
			case 1: {
				chapter = column == 1 ? (byte)6 : 7;
				break;
			}
			case 2: {
				switch (column) {
					case 0: {
						chapter = 5;
						break;
					}
					case 1: {
						chapter = 4;
						break;
					}
					case 2: {
						chapter = 1;
						break;
					}
					case 3: {
						chapter = 2;
					}
				}
				break;
			}
			case 3: {
				chapter = 3;
				break;
			}
		}
		return chapter;
	}

	/**
	 * Draws in map space shifted by the camera: background, each unselected chapter region, then
	 * the selected one with a blinking halo; then in screen space the title box and the scrolling
	 * tip line.
	 */
	public final void render() {
		GameDraw.translate(-cameraX, -cameraY);
		int height = this.bottomWorldImage.getHeight();
		GameDraw.drawImageAt(this.bottomWorldImage, 0, 0);
		GameDraw.drawImageAt(this.middleWorldImage, 0, 178);
		GraphicsUtil.drawFrameBox(0, height, 368, 320 - height, 0x101010);
		// Chapter 2 is drawn from three regions, so each chapter 2 step below draws all three.
		if (chapterIndex != 2) {
			GameDraw.drawImageAligned(this.chapterImage(2), 89, 114, 18, 13, 360, 182, 1);
			GameDraw.drawImageDefault(this.chapterImage(2), 89, 90, 51, 24, mapPositions[1][0], mapPositions[1][1]);
			GameDraw.drawImageAligned(this.chapterImage(2), 90, 127, 42, 21, 346, 172, 1);
		}
		if (chapterIndex != 4) {
			GameDraw.drawImageDefault(this.chapterImage(4), 89, 76, 65, 14, mapPositions[3][0], mapPositions[3][1]);
		}
		if (chapterIndex != 1) {
			GameDraw.drawImageDefault(this.chapterImage(1), 0, this.bigWorldImage.getHeight() - 29, 89, 29, mapPositions[0][0], mapPositions[0][1]);
		}
		if (chapterIndex != 7) {
			GameDraw.drawImageDefault(this.chapterImage(7), 0, this.bigWorldImage.getHeight() - 29 - 85, 89, 85, mapPositions[6][0], mapPositions[6][1]);
		}
		if (chapterIndex != 8) {
			GameDraw.drawImageDefault(this.chapterImage(8), 0, 0, 89, this.bigWorldImage.getHeight() - 29 - 85, mapPositions[7][0], mapPositions[7][1]);
		}
		if (chapterIndex != 3) {
			GameDraw.drawImageDefault(this.chapterImage(3), 141, 109, 43, 45, mapPositions[2][0], mapPositions[2][1]);
		}
		if (chapterIndex != 5) {
			GameDraw.drawImageDefault(this.chapterImage(5), 89, 0, 110, 76, mapPositions[4][0], mapPositions[4][1]);
		}
		if (chapterIndex != 6) {
			GameDraw.drawImageDefault(this.chapterImage(6), 89, 153, 90, 29, mapPositions[5][0], mapPositions[5][1]);
		}
		// Halo shows on 7 of every 8 frames, so it blinks: the white copy is drawn at each of the
		// 24 offsets within two pixels, then the region itself covers the middle.
		if (GameCanvas.frameCount % 8L < 7L) {
			for (int dx = -2; dx <= 2; dx++) {
				for (int dy = -2; dy <= 2; dy++) {
					if (!(dx == 0 && dy == 0)) {
						if (chapterIndex == 2) {
							GameDraw.drawImageAligned(this.chapterImage(-chapterIndex), 89, 114, 18, 13, dx + 360, dy + 182, 1);
						}
						GameDraw.drawImageDefault(this.chapterImage(-chapterIndex), this.sourceRects[chapterIndex - 1][0], this.sourceRects[chapterIndex - 1][1], this.sourceRects[chapterIndex - 1][2], this.sourceRects[chapterIndex - 1][3], dx + mapPositions[chapterIndex - 1][0], dy + mapPositions[chapterIndex - 1][1]);
						if (chapterIndex == 2) {
							GameDraw.drawImageAligned(this.chapterImage(-chapterIndex), 90, 127, 42, 21, dx + 346, dy + 172, 1);
						}
					}
				}
			}
		}
		if (chapterIndex == 2) {
			GameDraw.drawImageAligned(this.chapterImage(2), 89, 114, 18, 13, 360, 182, 1);
		}
		GameDraw.drawImageDefault(this.chapterImage(1), this.sourceRects[chapterIndex - 1][0], this.sourceRects[chapterIndex - 1][1], this.sourceRects[chapterIndex - 1][2], this.sourceRects[chapterIndex - 1][3], mapPositions[chapterIndex - 1][0], mapPositions[chapterIndex - 1][1]);
		if (chapterIndex == 2) {
			GameDraw.drawImageAligned(this.chapterImage(2), 90, 127, 42, 21, 346, 172, 1);
		}
		if (this.game.moveTip != null) {
			// tipIndex 2 maps to the first tipPositions entry.
			this.game.moveTip.paint(GameCanvas.graphics, this.tipPositions[this.tipIndex - 2][0], this.tipPositions[this.tipIndex - 2][1]);
			this.game.moveTip.advance();
		}
		// Reset camera offset
		GameDraw.translate(cameraX, cameraY);
		GraphicsUtil.clearScreen();
		// Shift binds weaker than minus, so this is (240 - titleWidth) / 2: a 100-pixel title
		// starts at x 70.
		int textX = 240 - this.titleWidth >> 1;
		int textY = 320 - (HelpScreen.itemHeight << 1);
		// Box two text rows tall on the bottom edge of the screen.
		GraphicsUtil.drawFrameBox(0, 320 - (HelpScreen.itemHeight << 1), 240, HelpScreen.itemHeight << 1, 0x9B744A);
		GameDraw.translate(textX, textY);
		GameDraw.setClip(0, 0, 240, 320);
		GraphicsUtil.drawOutlinedText(this.chapterLabels[chapterIndex - 1], 8 + (this.titleWidth >> 1), 4, false, 0xFD9567, 0, 5);
		GraphicsUtil.drawOutlinedText(this.bookTitles[chapterIndex - 1], 8 + (this.titleWidth >> 1), 4 + HelpScreen.itemHeight, false, 0xFD9567, 0, 5);
		GameDraw.translate(-textX, -textY);
		// White strip at alpha 150 behind the tip line.
		GraphicsUtil.fillTintRect(0, 0, 240, HelpScreen.fontHeight + 5, 0xFFFFFF, 150);
		GraphicsUtil.clearScreen();
		GameDraw.setColor(0);
		GameDraw.drawString(this.tipText, 30 - this.textScroll, 2, 0);
		// The line restarts once it has scrolled past its full width.
		if (this.textScroll > HelpScreen.font.stringWidth(this.tipText)) {
			this.textScroll = 0;
			return;
		}
		this.textScroll += 2;
	}

	/**
	 * A negative chapter picks the white halo copy; the selected chapter and unlocked ones get the
	 * full-color image, locked ones the gray copy.
	 */
	private Image chapterImage(int chapter) {
		if (chapter < 0) {
			return this.tintedBigWorldImage;
		}
		if (chapterIndex != chapter) {
			if (this.unlocked(chapter)) {
				return this.bigWorldImage;
			}
			return this.grayBigWorldImage;
		}
		return this.bigWorldImage;
	}

	/**
	 * Tests bit chapter - 1 of unlockBits: chapter 3 tests mask 4.
	 */
	private boolean unlocked(int chapter) {
		if ((this.game.unlockBits & 1 << chapter - 1) != 0) {
			return true;
		}
		return false;
	}
}
