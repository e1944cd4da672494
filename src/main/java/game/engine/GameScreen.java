package game.engine;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles drawing of screens and input handling.
 */
public final class GameScreen extends FullCanvas implements PointerListener {

	//----------------------------------------------------------------------
	//	Constants
	//----------------------------------------------------------------------
	// command labels

	public static final String menuLabels[] = {"返回游戏","声音 开","帮助","返回主菜单","声音 关"};
	public static final String buttonLabels[] = {"是","否","下页","返回", "首页", "继续", "确定"};
	public static final String titleLabels[] = {"恭喜您通关","游戏失败","加载数据中", "声音模式"};

	//----------------------------------------------------------------------
	//	Variables
	//----------------------------------------------------------------------
	// scrolling
	public int scrollX, scrollY; // current scroll position
	public int viewWidth, viewHeight; // viewport size, in pixels*1024
	public boolean autoScroll; // true if scroll updated automatically
	public int scrollStepX; // amount of scrolling to move each frame, in pixels*1024

	private int scrollStepY;
	private int targetX;
	private int targetY; // target scroll position

	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	private boolean followTarget;
	private boolean shaking;
	private int shakeTicks;

	// frame count
	public int frameCounter;

	// level index
	public int level;

	// key state
	private int keyState;
	public int keyHoldTicks;

	// screen state
	private boolean painting; // true if paint method is being executed
	private boolean sceneReady;
	private boolean loaded;
	public int screenState; // screen currently shown onscreen
	public int tickCount;
	private int menuIndex; // index number of selected menu item on menu screens
	private int gameMenuIndex;
	private int optionIndex;
	boolean fromMenu;

	// game data
	public GameMIDlet midlet; // application
	private Ticker levelLoader; // loader task
	public static int moveWaitCounter = 0;
	Sprite playerSprite=null;

	// game engine objects
	public GameScene gameWorld; // current scene
	private String storyText; // text shown on text pages
	private long startTime;
	private long lastTime;

	// static image resources shared between screens
	private static Image imageArr[] = new Image[4];
	private static Image bannerImage;
	private static Image splashImage; // splash image

	private static SpriteSheet menuSprites, titleSprites;

	// keyboard handling
	private static int[] keyQueue = new int[3];
	private static int keyTail=0;
	private static int keyHead = 0;
	static Font systemFont;
	static Graphics currentGraphics;

	int unusedPlaceholderR = 0;
	int moneyAnimStep = 0;
	int enemyAnimStep = 0;
	boolean moneyHint = false;
	boolean enemyHint = false;
	private static final int MAP_POINTS[][] = {{24, 30}, {24, 70}, {24, 110}, {24, 150}, {84, 30}, {84, 70}, {84, 110},};
	private static final int NODE_ICON_FRAMES[] = {0, 2, 4, 1, 3, 5, 6,};
	private static final int NODE_LABEL_FRAMES[] = {7, 8, 9, 12, 13, 10, 11,};
	public boolean unlockedExtra = false;
	private static int loadBarWidth = 0;

	static final String[][] stageNames = {{"姬无命暴打吕秀才","白展堂痛失佟湘玉"}, {"招救兵骑猪克险阻","莫小贝重返七侠镇"}, {"白展堂立誓救佳人","衡山派上阵父子兵"}, {"佟湘玉蒙难终获救","白展堂抱得美人归"}, {"李大嘴急中生妙计","乌鸡精传书探敌情"}, {"姬无命再打吕秀才","七侠镇上演珍珠港"}, {"争高下盗圣斗盗神","白展堂对决姬无命"}, {"抢答题分出真高下","双神盗常识拼输赢"}, {"白展堂义守七侠镇","众匪贼惨遭火炮轰"}, {"姬无命改行报天气","白展堂勇淋金钱雨"},};
	private int resultMoneyPercent;
	private int resultEnemyPercent;
	private String moneyComment = "";
	private String enemyComment = "";
	private boolean resultsDrawn;
	public static boolean musicOn = true;

	// Graphics instance used for paint method
	public static Graphics graphicsRef;
	public static int swordmansCount;

	public static PostLevelScreen dialog;

	private static String promoUrl = "http://push.example/push/g_1.do";
	private static String shareUrl   = "http://push.example/push/g_2.do";

	//----------------------------------------------------------------------
	//	Constructor
	//----------------------------------------------------------------------
	public GameScreen(GameMIDlet midlet_) {
		midlet = midlet_;
		painting = false;
		screenState = 0;
		// Scroll values are fixed point with 10 fractional bits (pixels*1024) on a 176 by 208
		// screen, and the view height leaves out Config.barHeight. Example: 176 << 10 = 180224.
		viewWidth = 176 << 10;

		viewHeight = ((208 - Config.barHeight) << 10);

		dialog = new PostLevelScreen(this);
		swordmansms.SmsManager.load(-1);
	}
	public int toWorldY(int y){
		// Adds the bar height in fixed point unless Config.offsetDisabled; with a 16-pixel bar it
		// adds 16 << 10 = 16384. It is applied to y values from scrollTo and the pointer.
		if(!Config.offsetDisabled){
			y = y+(Config.barHeight<<10);
		}
		return y;
	}
	//----------------------------------------------------------------------
	//	Loader callback
	//----------------------------------------------------------------------
	/**
	 * Called by the loader task with the type of load to run.
	 */
	public void onPress(int i, int arg) {
		// Mode 0 starts a new game and mode 1 loads the scene for the current level. Both leave
		// sceneReady true, which the progress screens watch.
		switch (i) {

			case 0:
				startNewGame();
				break;

			case 1:
				loadGameWorld(level);
				break;
		}

		// Remove thread since it is no longer needed
		levelLoader.stop();
		levelLoader = null;
	}

	//----------------------------------------------------------------------
	//	Scrolling methods
	//----------------------------------------------------------------------
	/**
	 * Holds the view at the current scroll position.
	 */
	public void saveScroll() {
		followTarget = true;
		targetX = scrollX;
		targetY = scrollY;
	}

	/**
	 * Scrolls towards the given position.
	 */
	public void scrollTo(int x, int y) {
		// Setting the bounds to -1 makes updateScroll take the fixed-target branch. Only y gets
		// the bar offset.
		followTarget = true;
		targetX = x;
		targetY = toWorldY(y);
		minX = -1;
		minY = -1;
		maxX = -1;
		maxY = -1;
	}

	/**
	 * Saves the range of pixel coordinates that the viewport is allowed to scroll to.
	 */
	public void setScrollBounds(int fromX, int fromY, int toX, int toY) {
		// Bounds arrive in whole pixels and are stored in fixed point. The target is cleared to -1
		// so updateScroll follows the current sprite, kept inside these bounds.
		followTarget = true;
		minX = fromX << 10;
		minY = fromY << 10;
		maxX = toX << 10;
		maxY = toY << 10;
		targetX = -1;
		targetY = -1;
	}

	/**
	 * Disables automatic scrolling.
	 */
	public void stopFollow() {
		followTarget = false;
	}

	/**
	 * Returns true if automatic scrolling is active.
	 */
	public boolean isFollowing() {
		return (followTarget == true);
	}
	//----------------------------------------------------------------------
	//	Screen shake and scroll state
	//----------------------------------------------------------------------
	/**
	 * Starts the screen shaking.
	 */
	public void startShake() {
		shaking = true;
		shakeTicks = 4;
	}

	/**
	 * Starts the screen shaking for a given number of frames.
	 */
	public void startShakeFor(int ticks) {
		shaking = true;
		shakeTicks = ticks;
	}

	/**
	 * Returns true if screen is currently shaking.
	 */
	public boolean isShaking() {
		return shaking;
	}

	/**
	 * Returns true if view is trying to scroll towards target position.
	 */
	public boolean hasFollowTarget() {
		return followTarget;
	}

	/**
	 * Returns true if view has fully scrolled towards the current sprite.
	 */
	public boolean isAtTarget() {
		// Find the view position for the current sprite
		Sprite goalSprite = gameWorld.getCurrent();
		int maxX_;
		int maxY_;
		int x = goalSprite.leftEdge(viewWidth);
		int y = goalSprite.topEdge(viewHeight);

		// snap to whole pixels
		x = x >> 10;
		y = y >> 10;

		// Adjust viewport if player is near edge of room
		// note: all x/y coordinates here are in whole (not fractional) pixels
		x = Math.max(Math.min(x, (gameWorld.getMapWidth() - 176) - 1), 0);

		// Same clamp as clampScroll, so the result can equal scrollX and scrollY exactly. Example:
		// a 400-pixel-wide view allows x from 0 to 223.
		y = Math.max(Math.min(y, (gameWorld.getMapHeight() - (208 - Config.barHeight)) - 1), 0);

		// convert to fractional pixel X,Y
		maxX_ = (x << 10);
		maxY_ = (y << 10);

		// Compares with the current sprite's position only; a scrollTo target is not considered.
		return ((maxX_ == scrollX) && (maxY_ == scrollY));
	}

	//----------------------------------------------------------------------
	//	Drawing methods for each screen type
	//----------------------------------------------------------------------
	public void paint(Graphics g) {
		tickCount++;
		painting = true;
		// set default font
		g.setFont(systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		currentGraphics = g;
		try {
			switch (screenState) {
				case 0: // show loading screen
					drawLoading(g);
					break;

				case 1: // loading progress
					drawLevelIntro(g);
					break;

				case 2: // main menu
					drawMainMenu(g);
					break;

				case 3: // level title and loading progress
					drawLevelTitle(g);
					break;

				case 4: // in game
					// Update game state
					gameWorld.update();
					gameWorld.paint(g);
					break;

				case 7: // save confirmation screen
					drawOverwritePrompt(g);
					break;

				case 9: // text pages
				case 10:
				case 24:
					drawText(g);
					break;

				case 13: // level cleared
					drawStoryPage(g, titleLabels[0]);
					break;

				case 15: // level debug menu
					drawLevelDebug(g);
					break;

				case 16: // level results
					// Percentages are computed only on the first paint after beginResults resets
					// resultsDrawn.
					if (!resultsDrawn) {
						computeResults();
						resultsDrawn = true;
					}
					if (drawResults(g)) {
						dialog.saveScreenState();
						dialog.showDialog(PostLevelScreen.messages[3], "上传积分", "继续");
						dialog.setState(1);
						clearKeys();
					}
					break;

				case 17: // splash image
					drawSplash(g);
					break;

				case 18: // game over
					drawStoryPage(g, titleLabels[1]);
					break;

				case 19: // in-game menu
					drawGameMenu(g);
					break;

				case 20: // options menu
					drawOptionsMenu(g);
					break;

				case 21: // audio prompt
					drawAudioPrompt(g);
					break;

				case 22: // end of game
					showGameCleared(g);
					break;

				case 23: // reset level (with no level intro screen)
					// Reloads and returns to play without drawing anything this frame.
					gameWorld.reloadLevel(true);
					screenState = 4;
					break;

				case 25: // post-level dialog
					dialog.paintScreen(g);
					dialog.update();
					break;

				case 72: // show "no saves yet" message
					drawEmptyRecords(g);
					break;
			}

			painting = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawEmptyRecords(Graphics g) {
		drawDialogFrame(g, buttonLabels[6], null);
		GameUtils.drawOutlinedString(g, "暂无记录", 88, 104, Graphics.HCENTER
				| Graphics.TOP, 0, 0xEFEFD8);
		// The left soft key returns to the main menu with "continue" selected.
		if (pollKey() == 262144) {
			openMainMenu(1);
		}
	}

	/**
	 * Prepares the results summary to display.
	 */
	private void computeResults() {
		// The result summary lists money and kill progress as a % complete.

		if (GameScene.bonusCount == 0 || GameScene.groundEnemyCount == 0) {
			// avoid divide by zero
			return;
		}

		// clamp to the level totals
		if (Collectible.coins > GameScene.bonusCount) {
			Collectible.coins = GameScene.bonusCount;
		}

		if (Collectible.lives > GameScene.groundEnemyCount) {
			Collectible.lives = GameScene.groundEnemyCount;
		}

		// level 5 always counts as a full score
		if (level == 5) {
			Collectible.lives = GameScene.groundEnemyCount;
		}

		// When a total is zero, the early return above keeps the previous percentages and
		// comments. The clamps keep both values at most 100. Example: 45 coins of 60 gives 75%,
		// which gets the below-80 comment.
		resultMoneyPercent = Collectible.coins * 100 / GameScene.bonusCount;
		resultEnemyPercent = Collectible.lives * 100 / GameScene.groundEnemyCount;

		// Set descriptions based on percentages
		moneyComment = "";
		enemyComment = "";

		if (resultMoneyPercent == 100) {
			moneyComment = "嗜财如命";
		} else {
			moneyHint = false;
			if (resultMoneyPercent < 80) {
				moneyComment = "仗义疏财";
			} else {
				moneyComment = "\u94e2\u9531\u5fc5\u8ba1";
			}
		}

		if (resultEnemyPercent == 100) {
			enemyComment = "嫉恶如仇";
		} else {
			enemyHint = false;
			if (resultEnemyPercent < 80) {
				enemyComment = "宅心仁厚";
			} else {
				enemyComment = "侠肝义胆";
			}
		}

		if (Collectible.iconIndex > 9) {
			Collectible.iconIndex = 9;
		}
	}

	/**
	 * Displays the results summary.
	 */
	private boolean drawResults(Graphics g) {

		// Levels above 6 skip the summary and report done at once, so the post-level dialog opens
		// immediately.
		if (level > 6) {
			return true;
		}

		boolean levelComplete = false;
		final int sTxtColor = 0x0;
		final int tTxtColor = 0xEFEFD8;

		// background
		drawBackdrop(g, null, null);

		g.setClip(0, 0, 176, 208);
		GameUtils.drawOutlinedString(g, "金钱百分比", 30, 25, 0, sTxtColor, tTxtColor);
		// Timeline by frameCounter: the money row appears from frame 2, the kill row from 16 and
		// the continue prompt from 31, after which the counter stops. Each percentage counts up in
		// tenths over ten paints. Example: 75% shows 0, 7, 15, 22 ... 67, then 75.
		if (frameCounter > 1) {
			if (moneyAnimStep < 10) {
				GameUtils.drawNumber(g, 130, 25, (moneyAnimStep++) * resultMoneyPercent / 10, false, false);
				this.drawMarker(g, 130, 26);
			} else {
				GameUtils.drawNumber(g, 130, 25, resultMoneyPercent, false, false);
				this.drawMarker(g, 130, 26);
				g.setClip(0, 0, 176, 208);
				GameUtils.drawOutlinedString(g, "评价:", 30, 45, 0, sTxtColor, tTxtColor);
				GameUtils.drawOutlinedString(g, moneyComment, 150, 45, Graphics.TOP | Graphics.RIGHT, sTxtColor, tTxtColor);

				if (moneyHint) {
					if (frameCounter > 15) {
						GameUtils.drawOutlinedString(g, "生命数加一", 88, 65, Graphics.TOP | Graphics.HCENTER, sTxtColor, tTxtColor);
					} else {
						// The bonus text blinks and plays a sound on even frames until frame 15,
						// then stays.
						if (frameCounter % 2 == 0) {
							GameUtils.playSound(1, 1);
							GameUtils.drawOutlinedString(g, "生命数加一", 88, 65, Graphics.TOP | Graphics.HCENTER, sTxtColor, tTxtColor);
						}
					}
				}

			}
		}
		if (frameCounter > 15) {
			GameUtils.drawOutlinedString(g, "杀敌百分比", 30, 95, 0, sTxtColor, tTxtColor);
			if (enemyAnimStep < 10) {
				GameUtils.drawNumber(g, 130, 95, (enemyAnimStep++) * resultEnemyPercent / 10, false, false);
				this.drawMarker(g, 130, 96);
			} else {
				GameUtils.drawNumber(g, 130, 95, resultEnemyPercent, false, false);
				this.drawMarker(g, 130, 96);
				g.setClip(0, 0, 176, 208);
				GameUtils.drawOutlinedString(g, "评价:", 30, 115, 0, sTxtColor, tTxtColor);
				GameUtils.drawOutlinedString(g, enemyComment, 150, 115, Graphics.TOP | Graphics.RIGHT,
						sTxtColor, tTxtColor);

				if (enemyHint) {
					if (frameCounter > 30) {
						GameUtils.drawOutlinedString(g, "生命数加一", 88, 140, Graphics.TOP | Graphics.HCENTER, sTxtColor, tTxtColor);
					} else {
						if (frameCounter % 2 == 0) {
							GameUtils.playSound(1, 1);
							GameUtils.drawOutlinedString(g, "生命数加一", 88, 140, Graphics.TOP | Graphics.HCENTER, sTxtColor, tTxtColor);
						}
					}
				}

			}
		}
		if (frameCounter > 30) {
			GameUtils.drawOutlinedString(g, "继续", 10, 185, 0, sTxtColor, tTxtColor);
			// Keys are polled only from frame 31. Presses made earlier stay queued (up to two) and
			// can end the summary at once.
			if (pollKey() == 262144) {
				levelComplete = true;
			}
		} else {
			frameCounter++;
		}
		return levelComplete;
	}

	/**
	 * Displays a marker next to a percentage during the results summary.
	 */
	private void drawMarker(Graphics g, int x, int y) {
		SpriteSheet.getCache(10).paint(g, x + 2, y, 1);
	}

	/**
	 * Shows the "getting ready" screen.
	 */
	private void drawLevelIntro(Graphics g) {
		drawDialogFrame(g, null, null);
		GameUtils.drawOutlinedString(g, titleLabels[2], 88, 104, Graphics.HCENTER
				| Graphics.TOP, 0, 0xEFEFD8);
		// The bar reaches 130 pixels when loadCounter reaches 15. Example: 6 gives 52.
		loadBarWidth = GameScene.loadCounter * 130 / 15;
		this.drawPowerBar(g, loadBarWidth);
		// sceneReady is set when loading finishes; the audio prompt follows.
		if (sceneReady) {
			screenState = 21;
			clearKeys();
		}
	}

	public void resetScene() {
		Sprite focusSprite = gameWorld.getCurrent();
		viewHeight = (208 - Config.barHeight << 10);
		scrollX = focusSprite.leftEdge(viewWidth);
		scrollY = focusSprite.topEdge(viewHeight);
		followTarget = false;
		scrollStepX = 0;
		scrollStepY = 0;
		clampScroll();
	}

	public void updateScroll() {
		Sprite actor = gameWorld.getCurrent();

		// If a target position is set, then scroll towards that
		int targetX_ = 0;
		int targetY_ = 0;
		if (followTarget) {
			if (targetX > -1) {
				targetX_ = targetX;
				targetY_ = targetY;
			} else {
				// Find target for centering on player
				targetX_ = actor.leftEdge(viewWidth);
				targetY_ = actor.topEdge(viewHeight);
				// Keeps the viewport's far edge inside the bounds. With maxX at 300 pixels, the
				// target x is at most 300 - 176 = 124 pixels.
				if (targetX_ < minX) {
					targetX_ = minX;
				} else if (maxX - targetX_ < viewWidth) {
					targetX_ = maxX - viewWidth;
				}
				if (targetY_ < minY) {
					targetY_ = minY;
				} else if (maxY - targetY_ < viewHeight) {
					targetY_ = maxY - viewHeight;
				}
			}
		} else {
			// Find target for centering on player
			targetX_ = actor.leftEdge(viewWidth);
			targetY_ = actor.topEdge(viewHeight);
		}

		// Shake nudges the target 4 pixels (1 << 12): up on even ticks, down on odd ones.
		// startShake's 4 ticks give -4, +4, -4, +4 and then stop.
		if (shaking) {
			int offset = -(1 << 12);
			if ((shakeTicks % 2) > 0) {
				offset = -offset;
			}
			targetY_ += offset;
			shakeTicks--;
			if (shakeTicks < 1) {
				shaking = false;
			}
		}
		// Move viewport towards target
		scrollStepY = scrollStepX = 0;
		if (scrollX < targetX_) {
			if (targetX_ - scrollX > 15 << 10) {
				scrollStepX = 15 << 10;
			} else {
				scrollX = targetX_;
			}
		} else if (scrollX > targetX_) {
			if (scrollX - targetX_ > 15 << 10) {
				scrollStepX = -(15 << 10);
			} else {
				scrollX = targetX_;
			}
		}
		if (scrollY < targetY_) {
			if (targetY_ - scrollY > 15 << 10) {
				scrollStepY = 15 << 10;
			} else {
				scrollY = targetY_;
			}
		} else if (scrollY > targetY_) {
			if (scrollY - targetY_ > 15 << 10) {
				scrollStepY = -(15 << 10);
			} else {
				scrollY = targetY_;
			}
		}

		// Automatic scrolling
		if (autoScroll) {
			// Auto scroll replaces any horizontal step with 5 pixels to the right. It applies even
			// when scrollX already snapped to the target this frame.
			scrollStepX = 5 << 10;
		}

		// Snap the view straight to the sprite for this sprite type
		if (gameWorld.getCurrent().type == 16) {
			scrollX = actor.leftEdge(viewWidth);
			scrollY = actor.topEdge(viewHeight);
		} else {
			scrollX += scrollStepX;
			scrollY += scrollStepY;
		}

		// Clamping also truncates to whole pixels, so fractional scroll never persists.
		clampScroll();
	}

	/**
	 * Keeps the top-left corner between 0 and the view size minus the screen size minus one, in
	 * whole pixels.
	 */
	private void clampScroll() {
		int x = scrollX >> 10;
		int y = scrollY >> 10;
		x = Math.max(Math.min(x, (gameWorld.getMapWidth() - 176) - 1), 0);
		y = Math.max(Math.min(y, (gameWorld.getMapHeight() - (208 - Config.barHeight)) - 1), 0);

		// convert to fractional pixel X,Y
		scrollX = (x << 10);
		scrollY = (y << 10);
	}

	public void initSaveDataAndSounds() {
		// init savedata
		GameUtils.initSaveData();
		GameUtils.loadSaveData();
		GameUtils.loadSounds(4);

	}

	private void drawLoading(Graphics g) {
		g.setClip(0, 0, 176, 208);
		// Loading runs over several paints. Frame 0 loads save data, sounds and shared images and
		// returns without drawing. Frame 1 clears to white, frames 2 and 3 only count, and frame 4
		// moves to the splash.
		if (frameCounter == 0) {
			initSaveDataAndSounds();

			// general graphics

			splashImage = GameUtils.loadImage("/res/apng.bin", 38);
			bannerImage = GameUtils.loadImage("/res/bpng.bin", 2);
			menuSprites = SpriteSheet.load(37, 1);
			titleSprites = SpriteSheet.load(36, 1);

			GameScene.loadFrameSprites();
			frameCounter++;
			lastTime = System.currentTimeMillis();
			return;
		} else if (frameCounter == 1) {
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, 176, 208);
			startTime = System.currentTimeMillis();
			frameCounter++;
			lastTime = System.currentTimeMillis();

		} else if (frameCounter == 2) {
			frameCounter++;
		} else if (frameCounter == 3) {
			frameCounter++;
		} else if (frameCounter == 4) {
			graphicsRef = g;
			showSplash();
		}
	}

	/**
	 * Moves on to the splash screen.
	 */
	private void showSplash() {
		frameCounter = 0;
		screenState = 17;
	}

	private void startNewGame() {
		GameScene.preloadResources();
		level = 0;
		frameCounter = 0;
		loaded = false;
		clearKeys();
		playerSprite =  GameScene.getPooledActor(44, 0);
		playerSprite.applyFlags(0);
		playerSprite.looping = true;

		// Tells drawLevelIntro that this load is done.
		sceneReady = true;
	}

	/**
	 * Paints the basic dialog layout used on many screens.
	 */
	private void drawDialogFrame(Graphics g, String menuLeft, String menuRight) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(bannerImage, 0, (208 - bannerImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

		//softkey label
		int fnMenuXL = 3;
		int fnMenuXR = 176 - 3;
		int fnMenuY = 208 - 15;

		if (menuLeft != null) { // soft button menu
			GameUtils.drawOutlinedString(g, menuLeft, fnMenuXL, fnMenuY, Graphics.LEFT
					| Graphics.TOP, 0, 0xEFEFD8);
		}
		if (menuRight != null) { // back / up menu
			GameUtils.drawOutlinedString(g, menuRight, fnMenuXR, fnMenuY, Graphics.RIGHT
					| Graphics.TOP, 0, 0xEFEFD8);
		}
	}

	/**
	 * Paints the basic back drop to story display and minor menu levels.
	 */
	public void drawBackdrop(Graphics g, String menuLeft, String menuRight) {
		SpriteSheet font = GameScene.frameSprite;
		int fnMenuY = 208 - font.getHeight(14);
		//后去一个背景色，用背景矩形填充。
		GameUtils.fillColorRect(g, 0, 0, 176, 208, 0x3449);

		for (int i = 0; i <= 208; i += font.getWidth(13)) {
			font.paint(g, i, 0, 13);
			font.paint(g, i, fnMenuY, 14);
		}
		int rightx = 176 - font.getWidth(12);
		for (int i = 0; i <= 208; i += font.getWidth(12)) {
			font.paint(g, 0, i, 11);
			font.paint(g, rightx, i, 12);
		}
		font.paint(g, 0, 0, 9);
		font.paint(g, 176 - font.getWidth(10), 208 - font.getHeight(10), 10);
		font.paint(g, 0, 208 - font.getHeight(15), 15);
		font.paint(g, 176 - font.getWidth(16), 0, 16);

		g.setClip(0, 0, 176, 208);

		//softkey label
		int fnMenuXL = 3 + 5;
		int fnMenuXR = 154;
		fnMenuY = 186;

		if (menuLeft != null) { // soft button menu
			GameUtils.drawOutlinedString(g, menuLeft, fnMenuXL, fnMenuY, Graphics.LEFT
					| Graphics.TOP, 0, 0xEFEFD8);
		}
		if (menuRight != null) { // back / up menu
			GameUtils.drawOutlinedString(g, menuRight, fnMenuXR, fnMenuY, Graphics.RIGHT
					| Graphics.TOP, 0, 0xEFEFD8);
		}
	}

	/**
	 * Moves the bottom power bar based on the progress through a task.
	 */
	private void drawPowerBar(Graphics g, int progress) {
		// powerbar position
		SpriteSheet font = GameScene.frameSprite;
		int x = 88 - font.getWidth(17) / 2;
		int y = (208 - font.getHeight(17)) - 20;
		font.paint(g, x, y, 17);

		// fill bar inside
		x += 11;
		y += 5;
		// The clip keeps the bar from running past the right screen edge.
		g.setClip(0, 0, 176 - x, 208);
		g.setColor(0x00FF9000);
		g.drawLine(x, y, x + progress, y);

		g.setColor(0x00FFD800);
		g.drawLine(x, y + 1, x + progress, y + 1);

		g.setColor(0x00BE6B00);
		g.drawLine(x, y + 2, x + progress, y + 2);
	}

	/**
	 * Returns to the main menu with the given item selected.
	 */
	public void openMainMenu(int item) {
		menuIndex = item;
		screenState = 2;
	}

	/**
	 * Opens the in-game menu with the given item selected.
	 */
	public void openGameMenu(int item) {
		gameMenuIndex = item;
		screenState = 19;
	}

	private void drawStagePanel(Graphics g) {
		// map and grid image
		int vertSeparator = 10;
		int horizSeparator = 20;
		g.clipRect(0, 0, 176, 208);
		titleSprites.paint(g, 0 + vertSeparator, horizSeparator, 0);
		for (int i = vertSeparator + titleSprites.getWidth(0); i < 176 - titleSprites.getWidth(2) - vertSeparator; i += titleSprites
				.getWidth(2)) {
			titleSprites.paint(g, i, horizSeparator + 10, 2);
		}
		int right = 176 - titleSprites.getWidth(1) - vertSeparator;
		titleSprites.paint(g, right, horizSeparator, 1);

		// map background
		int mapX = vertSeparator + titleSprites.getWidth(0) + 7;
		int mapY = horizSeparator + 10 + 7;
		int mapWidth = 120;
		int mapHeight = 72;

		g.setClip(0, 0, 176, 208);
		g.setColor(0x00EFEFD8);
		g.fillRect(mapX, mapY, mapWidth, mapHeight);
	}

	private void drawSplash(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0x00000000);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(splashImage, 20, 60, Graphics.TOP | Graphics.LEFT);

		// display for a number of frames, then start loading
		if (frameCounter++ > 20) {
			splashImage = null;
			enterLevel(0);
		}
	}

	// audio prompt
	private void drawAudioPrompt(Graphics g) {
		drawDialogFrame(g, buttonLabels[0], buttonLabels[1]);
		GameUtils.drawOutlinedString(g, "是否播放声音", 88, 104, Graphics.HCENTER
				| Graphics.TOP, 0, 0xEFEFD8);

		int key = pollKey();
		if (key == 262144) {
			clearKeys();
			// Save slot 0 is the sound setting (0 off, nonzero on). "Yes" turns it on only if it
			// was off, and "no" always clears it.
			if (GameUtils.getSaveValue(0) == 0) {
				GameUtils.setSaveValue(0, (byte) 1);
			}
			GameUtils.playSound(0, 1);
			openMainMenu(0);

		} else if (key == 524288) {
			clearKeys();
			GameUtils.setSaveValue(0, (byte) 0);
			openMainMenu(0);
		}
	}

	// options menu
	private void drawOptionsMenu(Graphics g) {
		drawDialogFrame(g, buttonLabels[6], buttonLabels[3]);
		GameUtils.drawOutlinedString(g, titleLabels[3], 88, 30, Graphics.HCENTER
				| Graphics.TOP, 0, 0xEFEFD8);

		// Options
		for (int i = 0; i < 2; i++) {
			String text = (i == 0) ? menuLabels[4] : menuLabels[1];

			// color of selected option
			int color;
			if (i == optionIndex) {
				color = 0xff;
			} else {
				color = 0;
			}

			GameUtils.drawOutlinedString(g, text, 88, 60 + (i * 20), Graphics.HCENTER
					| Graphics.TOP, color, 0xEFEFD8);
		}

		int keyPressed = pollKey();
		if (keyPressed == 262144) {
			GameUtils.setSaveValue(0, (byte) optionIndex);
			// Confirm is turned into the back key so both leave through the same exit below.
			keyPressed = 524288;
		} else if (keyPressed == 524288) {
			// closes the menu below
		} else if (keyPressed == 4) {
			optionIndex--;
			if (optionIndex < 0) {
				optionIndex = 0;
			}
		} else if (keyPressed == 8) {
			optionIndex++;
			if (optionIndex >= 2) {
				optionIndex = 2 - 1;
			}
		}

		if (keyPressed == 524288) {
			clearKeys();
			openMainMenu(0);
		}
	}

	// main menu
	private void drawMainMenu(Graphics g) {
		drawDialogFrame(g, null, null);
		drawMapNodes(g);
		int keyCode = pollKey();
		// The seven nodes sit in two columns (indexes 0-3 and 4-6, see MAP_POINTS). Up and down
		// step by one; left and right jump by four. Example: right from 2 goes to 6, while right
		// from 3 stays put.
		if (keyCode == 4) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
			}
		} else if (keyCode == 8) {
			menuIndex++;
			if (menuIndex >= 7) {
				menuIndex = 7 - 1;
			}
		} else if (keyCode == 1) {
			if (menuIndex - 4 >= 0) {
				menuIndex -= 4;
			}
		} else if (keyCode == 2) {
			if (menuIndex + 4 < 7) {
				menuIndex += 4;
			}
		}

		if (keyCode == 16 || keyCode == 262144) {
			clearKeys();
			switch (menuIndex) {
				case 0: // start a new game
					// Save slot 1 holds the saved level, and 0 counts as no save, so a game saved
					// at level 0 cannot be continued.
					if (GameUtils.getSaveValue(1) != 0) { // user may overwrite existing save
						screenState = 7;
						loadBarWidth = 0;
					} else {
						musicOn = true;
						dialog.resetScore();
						level = 0;
						frameCounter = 0;
						loadBarWidth = 0;
						sceneReady = false;
						GameScene.loadCounter = 0;
						if (levelLoader == null) {
							levelLoader = Ticker.create(this, 1);
						} else {
							levelLoader.setValue(1);
						}
						levelLoader.trigger();
						screenState = 3;
						Collectible.iconIndex = 0;
					}

					break;

				case 1: // continue an old game - start at current level number
					if (GameUtils.getSaveValue(1) == 0) {
						screenState = 72;
					} else {
						musicOn = true;
						level = GameUtils.getSaveValue(1);
						frameCounter = 0;
						loadBarWidth = 0;
						sceneReady = false;
						GameScene.loadCounter = 0;
						if (levelLoader == null) {
							levelLoader = Ticker.create(this, 1);
						} else {
							levelLoader.setValue(1);
						}
						levelLoader.trigger();
						screenState = 3;
						Collectible.iconIndex = 0;
						swordmansms.SmsManager.load(8);
						swordmansCount = swordmansms.SmsManager.getProgress();
						dialog.loadTotalScore();
					}

					break;

				case 2: // options menu
					screenState = 20;
					clearKeys();
					break;

				case 3: // text page 0
					storyText = GameUtils.loadText("/res/string.bin", 0);
					frameCounter = 0;
					screenState = 9;
					fromMenu = true;
					break;

				case 4: // text page 1
					storyText = GameUtils.loadText("/res/string.bin", 1);
					frameCounter = 0;
					screenState = 10;
					fromMenu = true;
					break;

				case 5: // text page 2
					storyText = GameUtils.loadText("/res/string.bin", 2);
					frameCounter = 0;
					screenState = 24;
					fromMenu = true;
					break;

				case 6: // exit
					midlet.notifyDestroyed();
					return;
			}
		}
	}

	/**
	 * Draws the in-game menu.
	 */
	private void drawGameMenu(Graphics g) {

		drawDialogFrame(g, null, null);

		// Shows every label except the last; the separate "sound off" label only serves as row 1's
		// alternate text.
		int size = menuLabels.length - 1;
		for (int i = 0; i < size; i++) {
			String name;

			if (i == 1) { // sound toggle shows the current setting
				name = (GameUtils.getSaveValue(0) > 0) ? menuLabels[1] : menuLabels[4];
			} else {
				name = menuLabels[i];
			}

			// draw the menu name
			GameUtils.drawOutlinedString(g, name, 88, 50 + i * 20, Graphics.HCENTER | Graphics.TOP,
					(i == gameMenuIndex) ? 0xff : 0, 0xEFEFD8);
		}

		// navigation
		switch (pollKey()) {

			case 4:
				// move up
				gameMenuIndex--;
				if (gameMenuIndex < 0) {
					gameMenuIndex = 0;
				}
				break;

			case 8:
				// move down
				gameMenuIndex++;
				if (gameMenuIndex >= size) {
					gameMenuIndex = size - 1;
				}
				break;

			case 16:
			case 262144:
				clearKeys();
				if (gameMenuIndex == 0) {
					screenState = 4;
				} else if (gameMenuIndex == 1) { // mute
					if (GameUtils.getSaveValue(0) == 0) {
						GameUtils.setSaveValue(0, (byte) 1);
					} else {
						GameUtils.setSaveValue(0, (byte) 0);
					}
				} else if (gameMenuIndex == 2) { // show help
					storyText = GameUtils.loadText("/res/string.bin", 0);
					frameCounter = 0;
					fromMenu = false;
					screenState = 9;
				} else if (gameMenuIndex == 3) {
					openMainMenu(0);
				}
				break;
		}
	}

	private void drawMapNodes(Graphics g) {
		int x1 = 0;
		int y1 = 208 - menuSprites.getHeight(15);
		menuSprites.paint(g, x1, y1, 15);

		int y2 = 208 - menuSprites.getHeight(16);
		for (int i = menuSprites.getWidth(15); i < 176; i += menuSprites.getWidth(16)) {
			menuSprites.paint(g, i, y2, 16);
		}

		int right = 176 - menuSprites.getWidth(17);
		menuSprites.paint(g, right, y2, 17);

		//nodes labels
		for (int i = 0; i < MAP_POINTS.length; i++) {
			// Each icon is drawn 12 pixels up and left of its point, with its label centred 15
			// pixels below.
			menuSprites.paint(g, MAP_POINTS[i][0] - 12, MAP_POINTS[i][1] - 12, NODE_ICON_FRAMES[i]);
			menuSprites.paint(g, MAP_POINTS[i][0] - menuSprites.getWidth(NODE_LABEL_FRAMES[i]) / 2, MAP_POINTS[i][1] + 15, NODE_LABEL_FRAMES[i]);
		}
		//draw sel
		int step = (tickCount % 8) / 2;
		menuSprites.paint(g, MAP_POINTS[menuIndex][0] - step, MAP_POINTS[menuIndex][1] - step, 14);
	}

	// show the current level number
	private void drawLevelDebug(Graphics g) {
		GameUtils.drawPageButtons(g, false, false);
		g.setColor(0x00FF0000);
		g.drawString("Level: " + level, 88, 104, Graphics.TOP | Graphics.HCENTER);
		switch (pollKey()) {
			case 4:
				// move one level
				level--;
				if (level < 0) {
					level = 0;
				}
				break;
			case 8:
				// move one level down
				level++;
				break;
			case 16:
				enterLevel(1);
				Collectible.iconIndex = 0;
				break;
		}
	}

	/**
	 * Advances to the next level, or to the ending after the last one.
	 */
	public void advanceLevel(Graphics g) {
		// Levels 8 and above end the game. From level 7 the next level is 8, or 9 when
		// unlockedExtra is set.
		if (level >= 8) {
			screenState = 22;
		} else {
			if (level == 7 && unlockedExtra) {
				level++;
			}
			level++;
			enterLevel(1);
		}
	}

	/**
	 * Starts a loader task and shows its progress screen.
	 */
	public void enterLevel(int loadMode) {
		// loadCounter is reset so the progress bar starts empty. Mode 1 shows the level title
		// screen (3) and mode 0 the intro screen (1).
		sceneReady = false;
		frameCounter = 0;
		GameScene.loadCounter = 0;
		if (levelLoader == null) {
			levelLoader = Ticker.create(this, loadMode);
		} else {
			levelLoader.setValue(loadMode);
		}
		levelLoader.trigger();

		if (loadMode == 1) {
			screenState = 3;
		} else {
			screenState = 1;
		}
	}

	private void showGameCleared(Graphics g) {
		frameCounter = 0;
		splashImage = null;
		screenState = 13;
	}

	private void drawStoryPage(Graphics g, String title) {
		drawDialogFrame(g, buttonLabels[5], null);
		GameUtils.drawOutlinedString(g, title, 88, 104, Graphics.HCENTER
				| Graphics.TOP, 0, 0xEFEFD8);

		if (pollKey() == 262144) {
			openMainMenu(0);
			clearKeys();
		}
	}

	public void drawLevelTitle(Graphics g) {
		drawDialogFrame(g, null, null);
		drawStagePanel(g);
		drawLevelNumber(g, level);
		g.setClip(0, 0, 176, 208);
		// stageNames has ten rows, so level must be 0 to 9 while this screen is shown.
		GameUtils.drawOutlinedString(g, stageNames[level][0], 88, 65, Graphics.HCENTER
				| Graphics.TOP, 0xffffff, 0x669966);
		GameUtils.drawOutlinedString(g, stageNames[level][1], 88, 85, Graphics.HCENTER
				| Graphics.TOP, 0xffffff, 0x669966);
		GameUtils.drawOutlinedString(g, titleLabels[2], 88, 148, Graphics.HCENTER
				| Graphics.TOP, 0, 0xEFEFD8);

		// Here the full 130 pixels corresponds to a loadCounter of 58. Example: 29 gives 65.
		loadBarWidth = GameScene.loadCounter * 130 / 58;
		this.drawPowerBar(g, loadBarWidth);
		// Play starts on the paint after loading finishes. The timer is started and any held key
		// state is dropped.
		if (sceneReady) {
			dialog.startTimer();
			screenState = 4;
			clearKeyState();

			if (swordmansCount == 1) {
				dialog.saveScreenState();
				if (level<8) {
					dialog.setState(0);
					dialog.showDialog(PostLevelScreen.messages[0], "继续", "返回");
				}else {
					dialog.setState(2);
					dialog.showDialog(PostLevelScreen.messages[5], "继续", "返回");
				}

				clearKeys();
			}
		}
	}

	private void drawLevelNumber(Graphics g, int level_) {
		int x = 47;
		int y = 40;

		g.setClip(0, 0, 176, 208);

		titleSprites.paint(g, x, y, 3);
		// Level 9 shares level 8's number tile; the digit tile is level + 5.
		if (level_ == 9) {
			level_--;
		}
		titleSprites.paint(g, x += 30, y, level_ + 5);
		titleSprites.paint(g, x += 30, y, 4);
	}

	/**
	 * Loads a new screen, or restarts the current screen if the same one is selected.
	 */
	public void loadGameWorld(int igw) {
		sceneReady = false;

		// Reloading the current level only refreshes the view. A different level disposes the old
		// scene and frees unused sprite sets before the new scene is loaded.
		if (loaded) {
			if (GameScene.loadedLevel == igw) {
				gameWorld.refreshView();
			} else {
				SpriteSet.clearUsage();
				gameWorld.dispose();
				SpriteSet.freeUnused();
				System.gc();
				try {
					wait();
				} catch (Exception ignored) {
				}
				gameWorld = GameScene.loadScene(this, igw);
			}
		} else {
			gameWorld = GameScene.loadScene(this, igw);
		}

		// Both paths reset the level state. sceneReady is raised last, so the progress screen
		// switches only after the scene is complete.
		gameWorld.reloadLevel(false);
		loaded = true;
		sceneReady = true;
	}

	/**
	 * Prompts before overwriting saved data.
	 */
	private void drawOverwritePrompt(Graphics g) {
		drawDialogFrame(g, buttonLabels[0], buttonLabels[1]);
		GameUtils.drawOutlinedString(g, "是否覆盖存档", 88, 104, Graphics.HCENTER
				| Graphics.TOP, 0, 0xEFEFD8);

		int key = pollKey();
		if (key == 262144) {
			level = 0;
			musicOn = true;
			GameScene.setStatusValues(0, 0, 0);
			dialog.resetScore();

			sceneReady = false;
			GameScene.loadCounter = 0;
			if (levelLoader == null) {
				levelLoader = Ticker.create(this, 1);
			} else {
				levelLoader.setValue(1);
			}
			levelLoader.trigger();
			screenState = 3;
			Collectible.iconIndex = 0;

		} else if (key == 524288) {
			openMainMenu(0);
		}
	}

	/**
	 * Displays the strip of story text.
	 */
	private void drawText(Graphics g) {
		boolean advance = false;
		String leftLabel = null;

		// add menu buttons
		if (GameUtils.textLineCount > GameUtils.textLinesPerPage) {
			leftLabel = buttonLabels[2];
		}
		drawBackdrop(g, leftLabel, buttonLabels[3]);

		// handle text scroll
		g.setColor(0x00877053);
		g.setClip(0, 0, 176, 208);

		advance = GameUtils.drawWrappedLines(g, storyText, frameCounter, GameUtils.textLinesPerPage,
				GameUtils.textX, GameUtils.textY, GameUtils.textLineHeight,
				Graphics.LEFT | Graphics.TOP);

		int keyPressed = pollKey();
		// frameCounter is the first line shown. Next page advances by textLinesPerPage lines, or returns
		// to the start when drawWrappedLines reports the end.
		if (keyPressed == 262144) {//next page
			if (advance) {
				frameCounter = 0;
			} else {
				frameCounter += GameUtils.textLinesPerPage;
			}
			clearKeys();
		} else if (keyPressed == 524288) {//back
			frameCounter = 0;
			// Back returns to where the text was opened: the main menu item or the in-game menu.
			if (fromMenu) {
				openMainMenu(menuIndex);
			} else {
				openGameMenu(gameMenuIndex);
			}
			storyText = null;
			clearKeys();
		}
	}

	/**
	 * Maps device key codes to the single-bit flags the screens test: up 4, down 8, left 1, right
	 * 2, fire 16, left soft 262144, right soft 524288. The small positive codes are the Canvas
	 * game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6) and the characters are keypad digits. Unknown
	 * codes give 0.
	 */
	private int mapKeyCode(int k) {
		int key = 0;
		switch (k) {
			case -7: // right soft key
				key = 524288;
				break;

			case -6: // left soft key
				key = 262144;
				break;

			case -5:
			case '5':
				key = 16;
				break;

			case -4:
			case 5:
			case '6':
				key = 2;
				break;

			case -3:
			case 2:
			case '4':
				key = 1;
				break;

			case -2:
			case 6:
			case '8':
				key = 8;
				break;

			case -1:
			case 1:
			case '2':
				key = 4;
				break;

			case '#':
				key = 32768;
				break;

			case '*':
				key = 8192;
				break;

			case '0':
				key = 16384;
				break;

			case '1':
				key = 32;
				break;

			case '3':
				key = 128;
				break;

			case '7':
				key = 1024;
				break;

			case '9':
				key = 4096;
				break;
		}
		return key;
	}
	/**
	 * 手机按键消息处理触发函数
	 */
	public void keyPressed(int k) {
		// During play the left soft key opens the in-game menu at once instead of being queued.
		keyState = mapKeyCode(k);
		if (keyState == 262144) {
			if (screenState == 4) {
				openGameMenu(0);
				clearKeys();
				return;
			}
		}
		queueKey(keyState);
	}

	/**
	 * Records the key release.
	 */
	public void keyReleased(int k) {
		// Release clears only the held state; queued presses remain.
		keyHoldTicks = keyState = 0;
	}

	protected void clearKeys() {
		// Discards both the held key and every queued press.
		keyState = keyHead = keyTail = 0;
	}
	/**
	 *
	 * 记录按键消息.
     */
	protected void queueKey(int key) {
		// Ring buffer of three slots that holds at most two unread keys. head == tail means empty,
		// so when a write makes tail catch up with head, head moves on and the oldest unread key
		// is dropped. Example: three presses with no poll leave only the last two.
		keyQueue[keyTail // put key in queue and increment pointer
		] = key;
		keyTail++;
		if (keyTail >= 3) {
			keyTail = 0;//清零
		}
		if (keyTail == keyHead) {
			keyHead++;
			if (keyHead >= 3) {
				keyHead = 0;//清零
			}
		}
	}
	/**
	 * Checks for recorded key presses.
	 */
	public int pollKey() {
		// Unmapped keys are queued as 0, so a caller cannot tell them apart from an empty queue.
		if (keyTail == keyHead) {
			return 0;
		} // return 0 if there are no keys in buffer

		int key = keyQueue[keyHead];
		keyHead++;
		if (keyHead == 3) {
			keyHead = 0;//清零
		}
		return key;
	}
	/**
	 * Returns the current key state.
	 */
	public int getKeyState() {
		return keyState;
	}

	/**
	 * Immediately clears the key state.
	 */
	public void clearKeyState() {
		keyState = 0;
	}
	/*
	 * (non-Javadoc)
     *
	 * @see javax.microedition.lcdui.Displayable#hideNotify()
	 */
	protected void hideNotify() {

		// Hiding the canvas during play opens the in-game menu and stops sound.
		if (screenState == 4) {
			openGameMenu(0);
			clearKeys();
			GameUtils.stopSound();
		}
	}
	/**
	 * 是否正在绘制
	 * Returns false if screen is currently being drawn.
	 */
	public boolean isNotPainting() {
		return !painting;
	}

	protected void onPointerPressed(int x, int y) {
		x <<= 10;
		y <<= 10;
		scrollTo(x, y);
	}

	protected boolean onPointerReleased(int x, int y) {
		x <<= 10;
		// Uses the same conversion as scrollTo, so a release at the pressed point matches once the
		// view has reached it.
		y = toWorldY(y << 10);
		if (scrollX == x && scrollY == y) {
			stopFollow();
			return true;
		} else {
			return false;
		}
	}

	protected void onPointerDragged(int x, int y) {
		onPointerPressed(x, y);
	}

	protected boolean isAtPoint(int x, int y) {
		x <<= 10;
		y = toWorldY(y << 10);
		if (scrollX == x && scrollY == y) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the view has reached its target position.
	 */
	protected boolean canAdvanceScroll() {
		return (isAtTarget());
	}

	public void beginResults() {
		moneyAnimStep = 0;
		enemyAnimStep = 0;
		screenState = 16;
		resultsDrawn = false;
		// The timer is paused and the score submitted before the summary appears; the count-up
		// animations restart from zero.
		dialog.pauseTimer();
		dialog.submitLevelScore();

	}

	public void drawSpriteAt(Graphics g, int x, int y, int state_) {
		g.setClip(0, 0, 176, 208);
		playerSprite.advanceFrame();
		playerSprite.atlas.draw(g, x, y, playerSprite.flags, playerSprite.frame,
				playerSprite.palette);

		GameUtils.drawNumber(g, x + 9, y - 28, state_, false, true);
	}

	public void drawProgressBar(Graphics g, int x, int y, int val, int max, boolean flip) {
		GameScene.frameSprite.paint(g, x, y, 44);

		x += 3;
		y += 3;
		int w = GameScene.frameSprite.getWidth(44) - 2;
		int h = 3;
		// max must be nonzero. Example: with a width of 30, val 5 and max 10 draw 15 pixels, and
		// flip draws the remaining 15. An empty bar returns before the clip is changed.
		int p = (val * w) / max;
		if (flip) {
			p = w - p;
		}
		if (p == 0) {
			return;
		} // don't display empty bar
		g.setClip(x, y, w, h);

		g.setColor(0x00FF9000);
		g.drawLine(x, y, p + x, y);

		g.setColor(0x00FFD800);
		g.drawLine(x, y + 1, p + x, y + 1);

		g.setColor(0x00BE6B00);
		g.drawLine(x, y + 2, p + x, y + 2);
	}

	public GameMIDlet getMidlet() {
		return midlet;
	}

	public void resumePlay() {
		frameCounter = 0;
		screenState = 4;
		// Clears both the held key and the queue so no press carries into play.
		clearKeyState();
		clearKeys();
	}

	public void returnToMenu() {
		screenState = 2;
		menuIndex = 0;
		clearKeys();
	}
}
