/*
 * Loads a map from a path and a map type, picks that type's background images, and redraws the
 * scene each frame from back to front. The tile map, camera position and map size are static, so
 * other code can read them. setCameraTarget and moveCamera move the camera through clampCamera,
 * which also records the scroll direction that update uses to advance the two parallax offsets by
 * one step. Optional layers drawn over the scene are the dark-mode mask with off-view alert
 * markers, sparkles, rain, stars and a pulse image. setUnloaded(true) frees the tile map and
 * images, and setUnloaded(false) reloads them through loadMap without building new strip offsets.
 */
package midlet;

import javax.microedition.lcdui.Image;
import unnamed.GameDraw;
import unnamed.ObjectList;
import unnamed.TileMap;

/**
 * High-level map screen: loads, scrolls and draws a map.
 */
public final class MapScreen {

	/** Reference camera position for the shake effect. */
	public int targetX;

	/** Reference camera position for the shake effect. */
	public int targetY;

	/** Horizontal scroll offset of the near parallax layer. */
	public int parallaxX;

	/** Horizontal scroll offset of the far parallax layer. */
	public int scrollX;

	private int[] pathIds;

	/**
	 * Type of the current map, selecting its background images and layers.
	 */
	public int mapType;

	/** Whether the current map is the sky map. */
	public static boolean isSkyMap;

	/**
	 * Static tile map of the current map; it is null for map type 7, which has no tiles, and after
	 * setUnloaded(true) has run.
	 */
	public static TileMap tileMap;

	/** Horizontal camera position, in scene pixels. */
	public static int cameraX;

	/** Horizontal offset of the sky background. */
	public static int skyX;

	/** Vertical camera position, in scene pixels. */
	public static int cameraY;

	/** Current map width in pixels. */
	public static int mapWidth;

	/** Number of tile rows scanned for spots. */
	public static int gridCols;

	/** Number of tile columns scanned for spots. */
	public static int gridRows;

	/** Current map height in pixels. */
	public static int mapHeight;

	/** Position at which the shake overlay image is drawn. */
	public int avatarX;

	/** Position at which the shake overlay image is drawn. */
	public int avatarY;

	/**
	 * Static, so it is overwritten each time a MapScreen is constructed.
	 */
	public static String mapName;

	/**
	 * Each map type gives these indices a different meaning, so loadMap and render must agree per
	 * type; types 9 and 10 leave the array as it was.
	 */
	public Image[] backgrounds;

	/**
	 * Engine that receives load notifications and draws the actors between tile layers.
	 */
	private GameEngine game;

	/** Darkness mask drawn around the avatar in dark mode. */
	private Image blackView;

	/** Marker drawn for alerts outside the visible area. */
	private Image alertIcon;

	/**
	 * World-map atlas for types 9 and 10; render cuts fixed source rectangles out of it, and type
	 * 10 replaces it with a silhouette.
	 */
	private Image worldLayer1;

	/**
	 * World-map base image for types 9 and 10; its height marks where the dark fill below it
	 * begins.
	 */
	private Image worldLayer3;

	/**
	 * World-map piece drawn at y 178 for types 9 and 10.
	 */
	private Image worldLayer2;

	/**
	 * Three frames for drawPulse, which draws nothing while this is null.
	 */
	private Image[] pulseFrames;

	/**
	 * Two-frame sheet cut into a left and a right half; it is loaded only for type 0 while effects
	 * are enabled.
	 */
	private Image sparkleImage;

	/** Whether the rain drops have been created. */
	private boolean rainSettled;

	/** Whether it is raining. */
	private boolean rainActive = false;
	
	/** Alert spots, read as (row, column) string pairs. */
	private ObjectList alertSpots = new ObjectList();

	/** Sparkle spots as (row, column, frame counter) string triples. */
	private ObjectList sparkleSpots = new ObjectList();

	/**
	 * Bare file name without the "/map/" prefix, kept so a reload can add the prefix again.
	 */
	private String mapPath;

	/** Layer ids to load for the current map type. */
	private int[] layerIds;

	/**
	 * Number of drops moved and drawn; startRain sets it to 90, which stays within dropCapacity.
	 */
	private int dropCount = 120;

	/**
	 * Base value for each drop's starting speed.
	 */
	private int rainSpeed = 3;

	/**
	 * Parallel drop arrays, each allocated with dropCapacity entries on the first drawRain after
	 * startRain.
	 */
	private int[] dropX;

	private int[] dropY;

	private int[] dropSpeed;

	private int thunderTimer;

	private int thunderMin = 20;

	/**
	 * 0 marks a short, slow drop; any other value marks a long, fast streak.
	 */
	private byte[] dropSize;

	/**
	 * Length of the drop arrays.
	 */
	private int dropCapacity = 120;

	/**
	 * Static parallel star arrays of 120 entries; they are null until initStars runs and again
	 * after clearStars.
	 */
	private static int[] starX;

	private static int[] starY;

	private static int[] starSpeed;

	private static byte[] starKind;

	/**
	 * While false, stars stay in place and the flash timer does not change.
	 */
	private static boolean starsAnimated = true;

	private static int flashState;

	/**
	 * Counts down once per drawStars call; on reaching 1 it is reset and flashState is drawn
	 * again.
	 */
	private static int flashTimer;

	/** 2 when the camera moved left, 3 when it moved right. */
	private int scrollState;

	/** Random strip placement: (x, y offset, transform, unused) per strip. */
	private int[] stripOffsets;

	private long tickCount;

	private int[] pathFlags;

	/**
	 * The map loads at once, with strip offsets built.
	 */
	public MapScreen(GameEngine game, String mapPath, String mapName, int unused,
			int mapType) {
		this.game = game;
		this.mapPath = mapPath;
		MapScreen.mapName = mapName;
		this.mapType = mapType;
		// Type 4 needs layer 4 as well, because render paints that layer for this type.
		if (mapType == 4) {
			layerIds = new int[] {0,1,2,3,4};
		}else{
			layerIds = new int[] {0,1,2,3};
		}
		loadMap(mapPath, true);
	}

	/**
	 * Loads the tile map and the background images of the current map type.
	 * 
	 * @param mapPath
	 *            the map file name below "/map/".
	 * @param build
	 *            whether to build new random strip offsets.
	 */
	private void loadMap(String mapPath, boolean build) {
		// The camera, sky offset and sky flag are reset on every load, including a reload through
		// setUnloaded(false), so a reloaded map always starts at the top-left.
		cameraX = skyX = 0;
		cameraY = 0;
		isSkyMap = false;
		// Both lists are refilled below from the grid, so clearing them keeps spots from an
		// earlier load from piling up.
		alertSpots.clear();
		sparkleSpots.clear();

		// Only the parameter gets the prefix; the field keeps the bare name, so reloading does not
		// double the prefix.
		mapPath = new StringBuffer().append("/map/").append(mapPath)
				.toString();
		tileMap = null;
		// The sky map has no tiles: its size is fixed at 5100 x 293 and tileMap stays null.
		if (mapType == 7) {
			mapWidth = 5100;
			mapHeight = 293;
		} else {
			tileMap = new TileMap(240, 293, 16, 16);
			tileMap.loadMap(mapPath, layerIds);
			// Shifting by 4 multiplies a tile count by the 16-pixel tile size: a count of 100
			// gives mapWidth 1600, and a count of 20 from getPosX(3) gives height 320 - 27 = 293,
			// exactly one screen.
			mapWidth = tileMap.getPosY(3) << 4;
			mapHeight = (tileMap.getPosX(3)) << 4;
			mapHeight -= 27;
			gridCols = tileMap.getPosX(3) - 2;
			gridRows = tileMap.getPosY(3);
		}
		// buildStrip must run after mapWidth is set above, because the number of strips is
		// mapWidth divided by the image width.
		switch (mapType) {
		case 0:
			backgrounds = new Image[3];
			backgrounds[0] = GameDraw.loadImage("/map/worldtree_1");
			if (build)
				buildStrip(backgrounds[0]);
			backgrounds[1] = GameDraw.loadImage("/map/forest_bg_01");
			backgrounds[2] = GameDraw.loadImage("/map/worldtreeup_1");
			// drawSparkles dereferences sparkleImage only under the same flag, so it can stay null
			// here.
			if (!GameEngine.effectsDisabled) {
				sparkleImage = GameDraw.loadImage("/map/worldtree_3");
			}
			// Grid cells whose tileValueAt is 4 become sparkle spots, each starting with a random
			// frame counter.
			collectSpawns(sparkleSpots, 4);
			break;
		case 1:
			backgrounds = new Image[3];
			backgrounds[0] = GameDraw.loadImage("/map/forest_bg_02");
			backgrounds[1] = GameDraw.loadImage("/map/forest_5");
			backgrounds[2] = GameDraw.loadImage("/map/forest_2");
			if (build) {
				buildStrip(backgrounds[2]);
			}
			break;
		case 2:
		case 3:
			backgrounds = new Image[1];
			backgrounds[0] = GameDraw.loadImage("/map/dungeons_1");
			break;
		case 4:
			backgrounds = new Image[3];
			backgrounds[0] = GameDraw.loadImage("/map/stonecity_1");
			backgrounds[1] = GameDraw.loadImage("/map/stonecity_3");
			backgrounds[2] = GameDraw.loadImage("/map/stonehill_1");
			if (build) {
				buildStrip(backgrounds[1]);
			}
			// Starts the far layer at a random offset.
			scrollX = GameDraw.randomInRange(0, 120);
			break;
		case 5:
		case 6:
			backgrounds = new Image[2];
			if (mapType == 6) {
				backgrounds[0] = GameDraw.loadImage("/map/stonehill_4");
			} else {
				backgrounds[0] = GameDraw.loadImage("/map/stonehill_1");
			}
			backgrounds[1] = GameDraw.loadImage("/map/stonecity_1");
			break;
		case 7:
			game.startSkyMap(100);
			isSkyMap = true;
			backgrounds = new Image[1];
			backgrounds[0] = GameDraw.loadImage("/map/sky");
			break;
		case 8:
			backgrounds = new Image[2];
			backgrounds[0] = GameDraw.loadImage("/map/worldtreeup_1");
			backgrounds[1] = GameDraw.loadImage("/map/worldtreeup_2");
			break;
		case 9:
			worldLayer1 = GameDraw.loadImage("/ui/bigworld_1");
			worldLayer2 = GameDraw.loadImage("/ui/bigworld_2");
			worldLayer3 = GameDraw.loadImage("/ui/bigworld_3");
			break;
		case 10:
			worldLayer1 = GameDraw.loadImage("/ui/bigworld_1");
			worldLayer2 = GameDraw.loadImage("/ui/bigworld_2");
			worldLayer1 = GraphicsUtil.silhouetteImage(worldLayer1, 0);
			worldLayer3 = GameDraw.loadImage("/ui/bigworld_4");
			break;
		// Loads no images; render fills the screen with white for this type.
		case -1:
			break;
		}

		// Must come after the lists are cleared and the grid size is set, because it fills
		// alertSpots from the grid; it does nothing unless darkMode is on and blackView is still
		// null.
		initAlerts();
		game.mapLoadCount++;
		game.onMapLoaded();

		if (GameEngine.gcRequested) {
			System.gc();
		}
	}

	/* --- Map/tile lifecycle: load, paint, rebuild ------------------------- */

	/**
	 * Places copies of the image across the map width at random spacing,
	 * height offset and transform.
	 */
	private void buildStrip(Image backgrounds) {
		// Four ints per strip. Example: mapWidth 1600 and a 200-pixel image give 8 strips and 32
		// ints; strip 0 keeps x 0, y offset 0 and transform 0.
		stripOffsets = new int[(mapWidth / backgrounds.getWidth()) << 2];
		int backgroundWidth = backgrounds.getWidth();
		// backgroundWidth acts as the running right edge. With a 200-pixel image, strip 1 lands at
		// x 220 to 230 (say 225), the edge becomes 425, and strip 2 lands at 445 to 455.
		for (int i = 0; i < (stripOffsets.length >> 2); i++) {
			if (i == 0) {
				continue;
			}
			stripOffsets[i << 2] = GameDraw.randomInRange(
					backgroundWidth + 20, backgroundWidth + 30);
			backgroundWidth = stripOffsets[i << 2] + backgrounds.getWidth();
			// The y offset is added to the draw y, and the transform is passed straight to
			// drawRegionDefault by drawStrip.
			stripOffsets[(i << 2) + 1] = GameDraw.randomInRange(0, 5);
			stripOffsets[(i << 2) + 2] = GameDraw.randomInRange(0, 1);
		}
	}

	/**
	 * Loads the mask and the marker image and collects alert spots. Calling it again after
	 * blackView is set returns at once, so nothing is reloaded.
	 */
	private void initAlerts() {
		if (!darkMode || blackView != null)
			return;

		pathIds = null;
		pathFlags = null;
		pulseFrames = null;

		blackView = GameDraw.loadImage("/map/black_view");
		alertIcon = GameDraw.loadImage("/map/alert");

		// Alert spots come from the same cell type 4 as sparkles.
		collectSpawns(alertSpots, 4);
		// Remove spots that have another spot directly below them.
		for (int i = 0; i < alertSpots.size() / 3; i++) {
			int x1 = Integer.parseInt((String) alertSpots.get(i * 3));
			int y1 = Integer.parseInt((String) alertSpots.get(i * 3 + 1));
			// collectSpawns adds spots in ascending order of the first value, so any match with
			// first value + 1 comes later in the list; starting j at i is enough, and a spot never
			// matches itself. Example: spots (3,5) and (4,5) leave only (4,5), so only the last
			// spot of a vertical run remains.
			for (int j = i; j < alertSpots.size() / 3; j++) {
				int x2 = Integer
						.parseInt((String) alertSpots.get(j * 3));
				int y2 = Integer.parseInt((String) alertSpots
						.get(j * 3 + 1));
				if (x2 == x1 + 1 && y2 == y1) {
					// Removing at the same index three times drops the whole triple, because the
					// list shifts down after each removal.
					alertSpots.removeAt(i * 3);
					alertSpots.removeAt(i * 3);
					alertSpots.removeAt(i * 3);
					// The next triple has shifted into slot i, so i is stepped back to check it on
					// the next pass.
					i--;
					break;
				}
			}
		}
	}

	/**
	 * Scans gridCols by gridRows cells and appends each matching cell as a string triple (tx, ty,
	 * random 0..30), ordered by tx and then ty. It reads the static grid sizes, so it must run
	 * after loadMap sets them.
	 */
	private static void collectSpawns(ObjectList outList, int cellType) {
		for (int tx = 0; tx < gridCols; tx += 1) {
			for (int ty = 0; ty < gridRows; ty += 1) {
				if (GraphicsUtil.tileValueAt(tx, ty) == cellType) {
					outList.add(String.valueOf(tx));
					outList.add(String.valueOf(ty));
					outList.add(String.valueOf(GameDraw.randomInRange(0, 30)));
				}
			}
		}
	}

	/* --- Per-frame update ------------------------------------------------- */

	public final void update() {
		tickCount += 1;
		// A direction set by clampCamera is used once and then cleared to MIN_VALUE, so each
		// camera move advances the layers by only one step. The far layer moves 1 pixel and the
		// near layer 2. Both are clamped to 0 .. mapWidth - 240, for example 0 .. 1360 for a
		// 1600-pixel map.
		switch (scrollState) {
		case 2:
			scrollX--;
			parallaxX -= 2;
			scrollX = scrollX < 0 ? 0 : scrollX;
			parallaxX = parallaxX < 0 ? 0 : parallaxX;
			scrollState = Integer.MIN_VALUE;
			break;
		case 3:
			scrollX++;
			parallaxX += 2;
			scrollX = scrollX > mapWidth - 240 ? mapWidth - 240 : scrollX;
			parallaxX = parallaxX > mapWidth - 240 ? mapWidth - 240 : parallaxX;
			scrollState = Integer.MIN_VALUE;
			break;
		}
		if (darkMode) {
			return;
		}
	}

	/**
	 * Redraws the scene shifted by the shake distance and draws the given image
	 * on top.
	 */
	public final void renderShaken(Image actorSprite) {
		// Only acts when shakeLevel is above 1. Example: targetX 100 and cameraX 90 shift the
		// scene 10 pixels left. The translate after drawing mirrors this one to restore the
		// origin.
		if (GameEngine.shakeLevel > 0 && GameEngine.shakeLevel > 1) {
			GameDraw.translate(-Math.abs(targetX - cameraX),
					-Math.abs(targetY - cameraY));
			render();
			GameDraw.resetClip();

			GameDraw.drawImageAligned(actorSprite, 0, 0, avatarX, avatarY, 500, 0, 2);
			GameDraw.translate(Math.abs(targetX - cameraX),
					Math.abs(targetY - cameraY));
		}
	}

	/**
	 * Each type draws its backgrounds, then tile layer 0, the actors, and the upper layers, so
	 * upper tiles cover the actors; types 4, 5, 6 and 8 draw the actors after all tile layers.
	 */
	public final void render() {
		GraphicsUtil.drawFrameBox(0, 0, 240, 293, 0);
		int offsetY = 0;
		switch (mapType) {
		case -1:
			GraphicsUtil.drawFrameBox(0, 0, 240, 320, 0xffffff);
			break;
		case 0:
			// Raises the bottom-aligned layers 32 pixels above the map bottom. Example: mapHeight
			// 293, cameraY 0 and a 100-pixel image give y = 293 - 32 - 0 - 100 = 161.
			offsetY = -32;
			// Bottom-aligned back layer, vertically shifted with camera Y.
			GraphicsUtil.tileImageRow(backgrounds[1], parallaxX, mapHeight + offsetY - cameraY - backgrounds[1].getHeight());
			drawStrip(backgrounds[0], parallaxX, -cameraY, stripOffsets, (byte) 0);
			tileMap.paint(GameCanvas.graphics, 0, 0, 0, cameraX, cameraY, 240, 293, 0);
			game.drawActors(game.actors, cameraX, cameraY);
			tileMap.paint(GameCanvas.graphics, 1, 0, 0, cameraX, cameraY, 240, 293, 0);// top

			break;
		case 1:
			offsetY = -32;
			GraphicsUtil.tileImageRow(backgrounds[0], scrollX, mapHeight + offsetY - cameraY - backgrounds[0].getHeight());
			drawStrip(backgrounds[2], parallaxX, mapHeight + offsetY - cameraY - backgrounds[2].getHeight(),
					stripOffsets, (byte) 0);
			tileMap.paint(GameCanvas.graphics, 0, 0, 0, cameraX, cameraY, 240, 293, 0);
			game.drawActors(game.actors, cameraX, cameraY);
			tileMap.paint(GameCanvas.graphics, 1, 0, 0, cameraX, cameraY, 240, 293, 0);// top
			break;
		case 2:
		case 3:// 洞穴模式
			GraphicsUtil.tileImageGrid(backgrounds[0], cameraX, cameraY);// bg
			tileMap.paint(GameCanvas.graphics, 0, 0, 0, cameraX, cameraY, 240, 293, 0);
			game.drawActors(game.actors, cameraX, cameraY);
			tileMap.paint(GameCanvas.graphics, 1, 0, 0, cameraX, cameraY, 240, 293, 2);// top
			break;
		case 4:
			offsetY = -32;
			GameDraw.drawImageAt(backgrounds[0], 0, -cameraY);// bg
			GraphicsUtil.tileImageRow(backgrounds[2], scrollX, mapHeight + offsetY - cameraY - backgrounds[2].getHeight());
			drawStrip(backgrounds[1], parallaxX, mapHeight + offsetY - cameraY
					- backgrounds[1].getHeight(), stripOffsets, (byte) 0);
			tileMap.paint(GameCanvas.graphics, 0, 0, 0, cameraX, cameraY, 240, 293, 0);
			tileMap.paint(GameCanvas.graphics, 1, 0, 0, cameraX, cameraY, 240, 293, 0);
			tileMap.paint(GameCanvas.graphics, 4, 0, 0, cameraX, cameraY, 240, 293, 2);
			game.drawActors(game.actors, cameraX, cameraY);
			break;
		case 5:
			GameDraw.drawImageAt(backgrounds[1], 0, 0);

			// The layer rises 20 pixels as the camera moves from top to bottom. With a 100-pixel
			// image it sits at y 207 when cameraY is 0 and at y 187 when cameraY is mapHeight -
			// 293.
			offsetY = 293 - backgrounds[0].getHeight() - 48 + 42
					+ 20 - 20 * cameraY / (mapHeight - 293);
			GraphicsUtil.tileImageRow(backgrounds[0], scrollX, offsetY);
			// tileMap is shared and static, so the tile size is set to 48x32 only for layers 0 and
			// 1 and then restored to 16x16 for layer 2 and for later frames.
			tileMap.tileWidth = 48;
			tileMap.tileHeight = 32;
			tileMap.paint(GameCanvas.graphics, 0, 0, 0, cameraX, cameraY, 240, 293, 0);
			tileMap.paint(GameCanvas.graphics, 1, 0, 0, cameraX, cameraY, 240, 293, 0);
			tileMap.tileWidth = 16;
			tileMap.tileHeight = 16;
			tileMap.paint(GameCanvas.graphics, 2, 0, 0, cameraX, cameraY, 240, 293, 0);
			game.drawActors(game.actors, cameraX, cameraY);
			break;
		case 6:
			GameDraw.drawImageAt(backgrounds[1], 0, 0);

			offsetY = 293 - backgrounds[0].getHeight() - 48 + 42
					+ 20 - 20 * cameraY / (mapHeight - 293);
			GraphicsUtil.tileImageRow(backgrounds[0], scrollX, offsetY);
			// Type 6 uses 48x48 tiles for layer 0 only.
			tileMap.tileWidth = 48;
			tileMap.tileHeight = 48;
			tileMap.paint(GameCanvas.graphics, 0, 0, 0, cameraX, cameraY, 240, 293, 0);
			tileMap.tileWidth = 16;
			tileMap.tileHeight = 16;
			tileMap.paint(GameCanvas.graphics, 1, 0, 0, cameraX, cameraY, 240, 293, 0);
			tileMap.paint(GameCanvas.graphics, 2, 0, 0, cameraX, cameraY, 240, 293, 0);
			game.drawActors(game.actors, cameraX, cameraY);
			break;
		case 7:
			// Subtraction binds tighter than the shift, so this is (293 - h) / 2, which centers
			// the sky vertically: h 193 gives 50. Solid color fills the space above and below the
			// image.
			offsetY = 293 - backgrounds[0].getHeight() >> 1;
			GraphicsUtil.drawFrameBox(0, 0, 240, offsetY, 0x72B1DE);
			GraphicsUtil.drawFrameBox(0, offsetY + backgrounds[0].getHeight(), 240,
					293 - (offsetY + backgrounds[0].getHeight()), 0xE1F1F9);
			GraphicsUtil.tileImageRow(backgrounds[0], skyX, offsetY);
			game.drawActors(game.actors, cameraX, cameraY);
			break;
		case 8:
			GraphicsUtil.tileImageGrid(backgrounds[1], cameraX, cameraY);
			tileMap.paint(GameCanvas.graphics, 0, 0, 0, cameraX, cameraY, 240, 293, 0);
			tileMap.paint(GameCanvas.graphics, 1, 0, 0, cameraX, cameraY, 240, 293, 0);
			tileMap.paint(GameCanvas.graphics, 2, 0, 0, cameraX, cameraY, 240, 293, 0);
			game.drawActors(game.actors, cameraX, cameraY);
			break;
		case 9:
		case 10:
			// World map: drawn from image pieces in map coordinates.
			GameDraw.resetClip();
			GameDraw.translate(-cameraX, -cameraY);
			int anchorY = worldLayer3.getHeight();
			GameDraw.drawImageAt(worldLayer3, 0, 0);
			GameDraw.drawImageAt(worldLayer2, 0, 178);
			GraphicsUtil.drawFrameBox(0, anchorY, 368, 320 - anchorY, 0x101010);// background
			GameDraw.drawImageAligned(worldLayer1, 89, 114, 18, 13, 360, 183, 1);
			GameDraw.drawImageDefault(worldLayer1, 89, 90, 51, 24,
					ChapterSelect.mapPositions[1][0], ChapterSelect.mapPositions[1][1]);
			GameDraw.drawImageAligned(worldLayer1, 90, 127, 42, 21, 346, 173, 1);
			GameDraw.drawImageDefault(worldLayer1, 89, 76, 65, 14,
					ChapterSelect.mapPositions[3][0], ChapterSelect.mapPositions[3][1]);
			GameDraw.drawImageDefault(worldLayer1, 0, worldLayer1.getHeight()
					- 29, 89, 29, ChapterSelect.mapPositions[0][0],
					ChapterSelect.mapPositions[0][1]);
			GameDraw.drawImageDefault(worldLayer1, 0, worldLayer1.getHeight()
					- 29 - 85, 89, 85, ChapterSelect.mapPositions[6][0],
					ChapterSelect.mapPositions[6][1]);
			GameDraw.drawImageDefault(worldLayer1, 0, 0, 89, worldLayer1
					.getHeight()
					- 29 - 85, ChapterSelect.mapPositions[7][0],
					ChapterSelect.mapPositions[7][1]);
			GameDraw.drawImageDefault(worldLayer1, 89, 0, 110, 76,
					ChapterSelect.mapPositions[4][0],
					ChapterSelect.mapPositions[4][1]);
			GameDraw.drawImageDefault(worldLayer1, 89, 153, 90, 29,
					ChapterSelect.mapPositions[5][0],
					ChapterSelect.mapPositions[5][1]);
			GameDraw.translate(cameraX, cameraY);
			game.drawActors(game.actors, cameraX, cameraY);
			break;
		}
	}

	/**
	 * Draws the animated sparkles and advances their frame counters.
	 */
	public final void drawSparkles(int pivotX, int pivotY) {
		// Steps by 3 over (first, second, counter) triples. The first value scales to the vertical
		// draw position against pivotY, and the second to the horizontal one against pivotX.
		// Example: spot (10, 20) with pivots 0 draws at x 320 + 8 - 29 = 299 and y 160 + 8 - 29 =
		// 139.
		for (int i = 0; i < sparkleSpots.size(); i += 3) {
			int x2 = Integer.parseInt((String) sparkleSpots.get(i));
			int y2 = Integer.parseInt((String) sparkleSpots.get(i + 1));
			int c = Integer.parseInt((String) sparkleSpots.get(i + 2));
			int x1 = (x2 << 4) - pivotY + 8;
			x1 -= 29;
			int y1 = (y2 << 4) - pivotX + 8;
			y1 -= 29;
			if (!GameEngine.effectsDisabled) {
				// Counter values with c % 30 below 14 show the left half and the rest show the
				// right half, so 13 shows the left half and 14 the right.
				GameDraw.drawImageAligned(sparkleImage,
						sparkleImage.getWidth() / 2
								* ((c % 30) < 14 ? 0 : 1),
						0,
						sparkleImage.getWidth() / 2,
						sparkleImage.getHeight(),
						y1,
						x1,
						0);
				// The counter is written back as a string, and it advances only while effects are
				// enabled.
				sparkleSpots.set(String.valueOf(c + 1), i + 2);
			}
		}
	}

	/**
	 * With null offsets a single image is wrapped across the view. Otherwise each strip is drawn
	 * at its stored x minus scroll, its y offset and its transform.
	 */
	private static void drawStrip(Image image, int scroll,
			int y, int[] offsets, byte mode) {
		if (image == null) {
			return;
		} else if (offsets == null) {
			// Example: a 300-pixel image and scroll 350 give shift 50, so columns 50 to 300 are
			// drawn at x 0 and columns 0 to 50 at x 250.
			int shift = Math.abs(scroll % image.getWidth());
			GameDraw.drawRegionDefault(
					image,
					shift,
					0,
					image.getWidth() - shift,
					image.getHeight(), (byte) 0, 0, y);
			// This holds only when shift is nonzero.
			if (240 - shift != 240) {
				GameDraw.drawRegionDefault(image, 0, 0, shift,
						image.getHeight(), (byte) 0,
						image.getWidth() - shift, y);
			}
		} else {
			for (int i = 0; i < offsets.length >> 2; i++) {
				// Strips that do not overlap the 240-pixel view starting at scroll are skipped.
				if (GraphicsUtil.rectOverlap(scroll, 240, offsets[i << 2], image.getWidth())) {
					GameDraw.drawRegionDefault(image, 0, 0, image
							.getWidth(), image.getHeight(),
							(byte) offsets[(i << 2) + 2],
							offsets[i << 2] - scroll, y
									+ offsets[(i << 2) + 1]);
				}
			}
		}
	}

	/**
	 * Centers the camera on the given point.
	 */
	public final void setCameraTarget(int x, int y) {
		// On the sky map the camera stays where loadMap put it, at 0,0.
		if (isSkyMap) {
			return;
		}

		// Aims 64 pixels above the point, so the point sits below the center. Example: (500, 400)
		// gives camera (380, 190) before clamping.
		y -= 64;

		int oldX = cameraX;// backup old camera x
		cameraX = x - (240 >> 1);
		cameraY = y - (293 >> 1);
		clampCamera(oldX);
	}

	/**
	 * A relative move with the same clamping; unlike setCameraTarget, it does not check isSkyMap.
	 */
	public final void moveCamera(int offsetX, int offsetY) {
		int oldX = cameraX;
		cameraX += offsetX;
		cameraY += offsetY;
		clampCamera(oldX);
	}

	/**
	 * Keeps the camera inside the map and records the horizontal scroll
	 * direction.
	 * 
	 * @param oldX
	 *            the old x
	 */
	private void clampCamera(int oldX) {
		// Example: mapWidth 1600 and cameraX 1500 give 1360. Only the horizontal change sets
		// scrollState, so vertical moves leave the parallax layers still.
		cameraX = cameraX < 0 ? 0 : cameraX;
		cameraX = cameraX > mapWidth - 240 ? mapWidth - 240 : cameraX;
		cameraY = cameraY < 0 ? 0 : cameraY;
		cameraY = cameraY + 293 > mapHeight ? mapHeight - 293
				: cameraY;

		if (oldX > cameraX) {
			scrollState = 2;
		} else if (oldX < cameraX) {
			scrollState = 3;
		} else {
			scrollState = Integer.MIN_VALUE;
		}
	}

	/**
	 * Draws the darkness mask around the avatar and blinking alert markers for
	 * sprites and spots outside the visible area.
	 */
	public final void drawScene(Sprite avatar, ObjectList sparkLayer, int x, int y) {
		// Reads blackView and alertIcon without checks, so it needs dark mode to have loaded them.
		// viewY places the window one mask height plus 30 pixels above the avatar's feet.
		int viewX = avatar.posX - x;
		int viewY = avatar.posY - blackView.getHeight() - y - 30;

		// Black out the borders uncovered by the screen offset.
		if (GameEngine.shakeType != -1) {
			GraphicsUtil.drawFrameBox(-GameDraw.getOffsetX(), -GameDraw
					.getOffsetY(), 240,
					Math.abs(GameDraw.getOffsetY()), 0);
			GraphicsUtil.drawFrameBox(-GameDraw.getOffsetX(), -GameDraw
					.getOffsetY(), Math.abs(GameDraw.getOffsetX()), 293, 0);
			GraphicsUtil.drawFrameBox(-GameDraw.getOffsetX()
					+ 240 - Math.abs(GameDraw.getOffsetX()), -GameDraw
					.getOffsetY(), Math.abs(GameDraw.getOffsetX()), 293, 0);
			GraphicsUtil.drawFrameBox(-GameDraw.getOffsetX(), -GameDraw
					.getOffsetY() + 293
					- Math.abs(GameDraw.getOffsetY()), 240,
					Math.abs(GameDraw.getOffsetY()), 0);
		}
		// States 9 and 10 cancel the extra 30-pixel lift.
		if (avatar.state == 9
				|| avatar.state == 10)
			viewY += 30;
		int viewTop = viewY;
		GameDraw.drawRegionAligned(blackView, 0, 0, blackView.getWidth(),
				blackView.getHeight(), (byte) 0, viewX, viewY, 1);
		GameDraw.drawRegionAligned(blackView, 0, 0, blackView.getWidth(),
				blackView.getHeight(), (byte) 1, viewX, viewY, 0);
		// The four mask copies cover the window from viewX - width to viewX + width and from
		// viewTop down two mask heights. These boxes and the two side boxes below black out
		// everything else, and the same rectangle is used for the visibility tests.
		GraphicsUtil.drawFrameBox(0, 0, 240, viewY, 0);
		viewY += blackView.getHeight();
		GameDraw.drawRegionAligned(blackView, 0, 0, blackView.getWidth(),
				blackView.getHeight(), (byte) 2, viewX, viewY, 1);
		GameDraw.drawRegionAligned(blackView, 0, 0, blackView.getWidth(),
				blackView.getHeight(), (byte) 3, viewX, viewY, 0);
		viewY = viewY + blackView.getHeight();
		GraphicsUtil.drawFrameBox(0, viewY, 240, 293 - viewY, 0);

		GraphicsUtil.drawFrameBox(0, viewTop, viewX -
				blackView.getWidth(), viewY - viewTop, 0);
		int viewRight = viewX + blackView.getWidth();
		GraphicsUtil.drawFrameBox(viewX + blackView.getWidth(), viewTop, 240 - viewRight,
				viewY - viewTop, 0);
		// Markers are drawn only when alertMode is 1.
		if (game.alertMode != 1)
			return;

		for (int i = 0; i < sparkLayer.size(); i++) {
			Sprite sprite = (Sprite) sparkLayer.get(i);
			if (!GameDraw.rectsOverlap(sprite.posX - (sprite.width >> 1) - x,
					sprite.posY - sprite.height - y,
					sprite.width,
					sprite.height,
					viewX - blackView.getWidth(),
					viewTop,
					blackView.getWidth() << 1,
					blackView.getHeight() << 1)) {
				// Sprites fully outside the window get a marker that is hidden on frames divisible
				// by blinkPeriod; with a period of 4, frames 0, 4 and 8 hide it.
				if (GameCanvas.frameCount % GraphicsUtil.blinkPeriod != 0) {
					GameDraw.drawImageAt(alertIcon, sprite.posX - x,
							sprite.posY - (sprite.height >> 1) - y);
				}
			}
		}

		for (int i = 0; i < alertSpots.size() / 3; i++) {
			int x1 = Integer.parseInt((String) alertSpots.get(i * 3));
			int y1 = Integer.parseInt((String) alertSpots.get(i * 3 + 1));
			// Uses the same swap as drawSparkles: the first stored value gives the vertical
			// position against y, and the second gives the horizontal position against x, for a
			// 16x16 cell.
			int x2 = (x1 << 4) - y;
			int y2 = (y1 << 4) - x;
			if (!GameDraw.rectsOverlap(y2,
					x2,
					16,
					16,
					viewX - blackView.getWidth(),
					viewTop,
					blackView.getWidth() << 1,
					blackView.getHeight() << 1)) {
				if (GameCanvas.frameCount % GraphicsUtil.blinkPeriod != 0) {
					GameDraw.drawImageAt(alertIcon, y2, x2);
				}
			}
		}
	}

	public final void setUnloaded(boolean unloaded) {
		// Frees only while a tile map exists, so a second call, or a call on the sky map, keeps
		// the images. A reload passes false, so it reuses the earlier strip offsets, and it
		// reloads the mask through initAlerts because blackView was cleared.
		if (unloaded) {
			if (MapScreen.tileMap != null) {
				MapScreen.tileMap.unload();
				MapScreen.tileMap = null;
				backgrounds = null;
				blackView = null;
				alertIcon = null;
				pathFlags = null;
				pulseFrames = null;
				sparkleImage = null;
			}
		} else {
			loadMap(mapPath, false);
		}
	}

	public final void startRain(int unused) {
		// A call while rain is already active changes nothing; clearing rainSettled makes the next
		// drawRain allocate new drops.
		if (!rainActive) {
			rainActive = true;
			rainSettled = false;
			dropX = null;
			dropY = null;
			dropSpeed = null;
			dropSize = null;

			dropCount = 90;
		}
	}

	public final void stopRain() {
		rainActive = false;
		rainSettled = true;
		dropX = null;
		dropY = null;
		dropSpeed = null;
		dropSize = null;
	}

	/**
	 * Draws the rain falling diagonally across the screen, creating the drops
	 * on first use.
	 */
	public final void drawRain() {
		if (!rainActive)
			return;
		int i, random;

		if (!rainSettled) {
			// The arrays take dropCapacity entries but only the first dropCount are used.
			dropX = new int[dropCapacity];

			dropY = new int[dropCapacity];

			dropSpeed = new int[dropCapacity];

			dropSize = new byte[dropCapacity];

			for (i = 0; i < dropCount; i++) {
				// Drops start at x 0, 8, ... and are wrapped into the screen on their first move.
				// Their y is a percentage scaled to the screen height: 50 gives 146.
				dropX[i] = i * 8;
				dropY[i] = GameDraw.randomInRange(0, 100)
						* 293 / 100;
				dropSpeed[i] = Math.abs(rainSpeed + GameDraw
						.randomInRange(0, 5));
				dropSize[i] = (byte) GameDraw.randomInRange(0, 6);
			}
			rainSettled = true;
		}
		GameDraw.setColor(0xe1e1e1);
		GameDraw.resetClip();

		// Restarts the thunder timer at thunderMin plus randomInRange(0, 80) once it reaches 1 or
		// less.
		if (rainActive && thunderTimer <= 1) {
			thunderTimer = thunderMin
					+ GameDraw.randomInRange(0, 80);
			random = Math.abs(GameDraw.randomInRange(0, 5));
		}

		for (i = 0; i < dropCount; i++) {
			if (rainActive) {
				// The wraps below add the screen size before %, so a position pushed just past 0
				// reappears at the far edge: x -3 becomes 237.
				if (this.dropSize[i] == 0) {
					this.dropY[i] += 5;
					this.dropX[i] -= 3;
				} else {
					this.dropY[i] += 7;
					this.dropX[i] -= 5;
				}
				// wrap around the screen
				this.dropY[i] = (this.dropY[i] + 293) % 293;
				// wrap around the screen
				this.dropX[i] = (this.dropX[i] + 240) % 240;

				// adjust the speed
				random = GameDraw.randomInRange(0, 10);
				// A random walk on the speed: values above 8 add one and values below 2 subtract
				// one. The result is clamped at 0, and anything above 5 drops to 4.
				if (random > 8)
					this.dropSpeed[i]++;
				if (random < 2)
					this.dropSpeed[i]--;
				if (this.dropSpeed[i] < 0)
					this.dropSpeed[i] = 0;
				if (this.dropSpeed[i] > 5)
					this.dropSpeed[i] = 4;
			}
			// Size 0 draws a 2-pixel dot, and other sizes draw a streak 7 left and 13 down.
			if (this.dropSize[i] == 0) {
				GameDraw.drawLine(this.dropX[i],
						this.dropY[i],
						this.dropX[i] - 1,
						this.dropY[i] + 1);
			} else {
				GameDraw.drawLine(this.dropX[i],
						this.dropY[i],
						this.dropX[i] - 7,
						this.dropY[i] + 13);
			}
		}
	}

	public static void clearStars() {
		starX = null;
		starY = null;
		starSpeed = null;
		starKind = null;
	}

	/**
	 * Creates the stars at random positions.
	 */
	public static void initStars() {
		starX = new int[120];
		starY = new int[120];
		starSpeed = new int[120];
		starKind = new byte[120];
		for (int i = 0; i < 120; i++) {
			// Positions are percentages scaled to the 240x293 screen. Kind 0 is drawn as a 1x1
			// rectangle and other kinds as a single point.
			starX[i] = GameDraw.randomInRange(0, 100) * 240 / 100;
			starY[i] = GameDraw.randomInRange(0, 100) * 293 / 100;
			starSpeed[i] = GameDraw.randomInRange(0, 2);
			starKind[i] = (byte) GameDraw.randomInRange(0, 2);
		}
	}

	/**
	 * Moves and draws the stars.
	 */
	public static void drawStars() {
		// Does nothing until initStars has run.
		if (starX == null) {
			return;
		}
		GameDraw.setColor(0xffffff);
		GameDraw.resetClip();

		if (starsAnimated) {
			if (flashTimer > 1) {
				flashTimer--;
			} else {
				// The timer restarts at 20 plus randomInRange(0, 8), and flashState is drawn again
				// until it is nonzero.
				flashTimer = 20 + GameDraw
						.randomInRange(0, 8);
				flashState = GameDraw.randomInRange(0, 2);
				while (flashState == 0) {
					flashState = GameDraw.randomInRange(0, 2);
				}
			}
		}

		for (int i = 0; i < 120; i++) {

			if (starsAnimated) {
				// Each star drifts right by its speed and down by 1, wrapping at the screen edges.
				starX[i] += starSpeed[i];
				starY[i]++;
				starX[i] = (starX[i] + 240) % 240;
				starY[i] = (starY[i] + 293) % 293;
			}
			if (starKind[i] != 0) {
				GameDraw.drawLine(starX[i], starY[i], starX[i], starY[i]);
			} else {
				GameDraw.drawRect(starX[i], starY[i], 1, 1);
			}
		}
	}

	public final void drawPulse() {
		if (pulseFrames == null) {
			return;
		}
		// The cycle is 60 frames: frames 0 to 19 show pulseFrames[2], 20 to 39 show [1], and 40 to
		// 59 show [0].
		int value = (int) GameCanvas.frameCount % 60;
		if (value >= 20 * 2) {
			GameDraw.drawImageAt(pulseFrames[0], 0, 20);
		} else if (value >= 20) {
			GameDraw.drawImageAt(pulseFrames[1], 0, 20);
		} else {
			GameDraw.drawImageAt(pulseFrames[2], 0, 20);
		}
	}

	public final void setDarkMode(int darkMode) {
		// Turning dark mode on loads the mask through initAlerts. Turning it off drops the mask
		// and marker, so the next turn-on reloads them and collects alert spots again.
		this.darkMode = darkMode != 0;
		initAlerts();
		
		if (!this.darkMode) {
			blackView = null;
			alertIcon = null;
		}
	}

	/**
	 * Read by initAlerts and update; setDarkMode sets it from a nonzero int.
	 */
	public boolean darkMode;
}
