/*
 * Runs the screens that follow a level's end or a character's death: score totals, prompts that
 * start SMS sends, a promotion page and a bottom-third upload panel. The static state field
 * selects both the key handler that update runs and the painter that paintScreen draws. Each
 * handler reads game.pollKey and then does one of three things: moves to another state, hands
 * control back to the game, or sets dialogState, sets state to -1 and starts an SmsManager send.
 * SmsManager reports back through onDialogResult, which uses dialogState to choose the follow-up
 * message and the next state. saveScreenState and restoreState bracket these screens by parking
 * game.screenState and putting it back.
 */
package game.engine;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import swordmansms.SmsListener;
import swordmansms.SmsManager;
import swordmansms.TextBox;

// Post-level panel and dialog-result handler.
public class PostLevelScreen implements SmsListener {

   private TextBox textBox;
   /**
    * Shared prompt texts, addressed by index from showDialog calls; index 8 is the text shown
    * after every failed send in onDialogResult.
    */
   public static final String[] messages;
   /**
    * Three entries, matched by index to promoTexts and chosen by promoIndex in loadPromoImage.
    */
   private final String[] downloadUrls;
   private final String[] promoTexts;
   private Image previewImage;
   /**
    * Static record of which SMS send is pending, so onDialogResult can tell the flows apart;
    * values 0 to 4, 200 and 201 each have a branch there. Value 3 is also set before any send in
    * handleContinuePrompt, and states 5 and 8 branch on it.
    */
   private static int dialogState = -1;
   /**
    * Static and replaced by each constructor call, so every instance and the static openWapPage
    * act on the last GameScreen passed in.
    */
   private static GameScreen game;
   /**
    * Static and public, so other code can switch this screen's mode. Any value without a case,
    * such as the -1 set while a send is pending, makes update ignore keys.
    */
   public static int state;
   private TextBox panelText;
   private String message;
   private String leftButton;
   private String rightButton;
   int borderColor;
   int textColor;
   /**
    * Holds game.screenState between saveScreenState and restoreState; -1 means nothing is held.
    */
   private int savedScreenState;
   private int promoIndex;
   /**
    * indexY, indexWidth and indexHeight are fixed array positions; with originX at 0 they address
    * bounds and innerBounds as x, y, width, height.
    */
   private final int indexY;
   private final int indexWidth;
   private final int indexHeight;
   private int originX;
   private int originY;
   private int sizeWidth;
   private int sizeHeight;
   int paddingX;
   int paddingY;
   /**
    * Outer panel rectangle in the order x, y, width, height, filled by layoutPanel; innerBounds is
    * the same rectangle shrunk by paddingX and paddingY.
    */
   public int[] bounds;
   public int[] innerBounds;
   /**
    * Forwarded unchanged to SmsManager.sendRankSms by the state 200 and 201 handlers.
    */
   private int anchorX;
   private int anchorY;
   private int resultCode;
   private int accentColor;

   public static Random random;

   /**
    * Read together by getElapsedMillis: while running, frozenDelta holds the start time; while
    * paused, it is recomputed on every read so that elapsedMillis stays fixed.
    */
   private long elapsedMillis;
   private boolean timerPaused;
   private long nowMillis;
   private long frozenDelta;
   private int timerMode;

   private int levelScore;
   private int totalScore;

   public PostLevelScreen(GameScreen gameScreen) {
      this.textBox = new TextBox();
      this.panelText = new TextBox();
      this.borderColor = 0;
      this.textColor = 15724504;
      // -1 means no screen state is saved; see saveScreenState and restoreState.
      this.savedScreenState = -1;
      this.downloadUrls = new String[]{"http://3g.sina.com.cn/game/w/downspec.php?id=101876&from=PARTNER_ID", "http://3g.sina.com.cn/game/w/downspec.php?id=101715&from=PARTNER_ID", "http://3g.sina.com.cn/game/w/downspec.php?id=101882&from=PARTNER_ID"};
      this.promoTexts = new String[]{"美丽野蛮的空姐突然闯入你的生活！", "神勇的盟军突击队员用鲜血捍卫正义与和平！", "楚香帅深入大沙漠激战最阴险的女人。"};
      this.indexY = 1;
      this.indexWidth = 2;
      this.indexHeight = 3;
      this.originX = 0;
      this.originY = this.indexY;
      this.sizeWidth = this.indexWidth;
      this.sizeHeight = this.indexHeight;
      this.paddingX = 20;
      this.paddingY = 10;
      this.bounds = new int[4];
      this.innerBounds = new int[4];
      game = gameScreen;
      // Leaves the timer paused at zero until startTimer runs.
      this.resetTimer();
   }

   /**
    * Any state without a case here, including -1 while a send is pending, does nothing, so key
    * presses are ignored.
    */
   public void update() {
      switch(state) {
         case 0:
            this.handleRetryPrompt();
            break;
         case 1:
            this.handleReviveOffer();
            break;
         case 2:
            this.handleContinuePrompt();
            break;
         case 3:
            this.handleRestartSetup();
            break;
         case 4:
            this.handleDownloadGame();
            break;
         case 5:
            this.handleLevelResume();
            break;
         case 6:
            this.handleRestartReturn();
            break;
         case 7:
            this.handleBackPress();
            break;
         case 8:
            this.handleLevelEndReturn();
            break;
         case 9:
            this.handleUploadResult();
            break;
         case 10:
            this.handleSubmitScore();
            break;
         case 11:
            this.handleUploadScoreDialog();
            break;
         case 101:
            this.handleLevelExit();
            break;
         case 102:
            this.handleScoreRoute();
            break;
         case 200:
            this.handleRankUpload();
            break;
         case 201:
            this.handleScoreUpload();
      }

   }

   /**
    * State 0. The 262144 code starts a revive send tagged with dialogState 0. The 524288 code
    * restores the parked screen state and opens the main menu.
    */
   private void handleRetryPrompt() {
      switch(game.pollKey()) {
         case 262144:
            dialogState = 0;
            // Setting state to -1 stops update from handling keys until onDialogResult picks the
            // next state.
            state = -1;
            SmsManager.sendReviveSms(game.getMidlet(), this);
            break;
         case 524288:
            this.restoreState();
            game.openMainMenu(0);
            game.clearKeys();
      }

   }

   /**
    * State 1. The 262144 code sends the running totalScore as dialogState 2; the 524288 code moves
    * the game on to the next level without restoring the parked screen state here.
    */
   private void handleReviveOffer() {
      switch(game.pollKey()) {
         case 262144:
            dialogState = 2;
            state = -1;
            SmsManager.sendScoreSms(game.getMidlet(), this, this.totalScore);
            break;
         case 524288:
            game.advanceLevel(GameScreen.graphicsRef);
      }

   }

   /**
    * State 2. The 262144 code starts a revive send as dialogState 1; the 524288 code moves to
    * state 11 and marks dialogState 3 before any send starts.
    */
   private void handleContinuePrompt() {
      switch(game.pollKey()) {
         case 262144:
            dialogState = 1;
            state = -1;
            SmsManager.sendReviveSms(game.getMidlet(), this);
            break;
         case 524288:
            setState(11);
            showDialog(messages[10], "继续", "返回");
            dialogState = 3;
      }

   }

   /**
    * State 3, reached after a confirmed revive. It clears swordmansCount and progress, saves them
    * with code 8, and sets screenState 23.
    */
   private void handleRestartSetup() {
      switch(game.pollKey()) {
         case 262144:
            this.restoreState();
            GameScreen.swordmansCount = 0;
            SmsManager.setProgress(0);
            SmsManager.save(8);
            game.screenState = 23;
      }

   }

   /**
    * State 6, reached after a failed revive send: restarts the frame counter and sets screenState
    * 18.
    */
   private void handleRestartReturn() {
      switch(game.pollKey()) {
         case 262144:
            this.restoreState();
            game.frameCounter = 0;
            game.screenState = 18;
            game.clearKeys();
      }

   }

   /**
    * State 4, reached after a confirmed unlock send. It resets the same values as state 3, but it
    * sets screenState 4 and clears the key state.
    */
   private void handleDownloadGame() {
      switch(game.pollKey()) {
         case 262144:
            this.restoreState();
            GameScreen.swordmansCount = 0;
            SmsManager.setProgress(0);
            SmsManager.save(8);
            game.screenState = 4;
            game.clearKeyState();
      }

   }

   /**
    * State 8, reached after a failed score send. When dialogState is 3 it returns to screenState
    * 18; otherwise it advances a level. Both paths restore the parked screen state first.
    */
   private void handleLevelEndReturn() {
      switch(game.pollKey()) {
         case 262144:
            if (dialogState == 3) {
               this.restoreState();
               game.frameCounter = 0;
               game.screenState = 18;
               game.clearKeys();
            } else {
               this.restoreState();
               game.advanceLevel(GameScreen.graphicsRef);
            }
         case 524288:
      }

   }

   /**
    * State 5, reached after a confirmed score send. When dialogState is 3 it shows message 0 under
    * state 2; otherwise it restores the parked screen state and advances a level.
    */
   private void handleLevelResume() {
      switch(game.pollKey()) {
         case 262144:
            if (dialogState == 3) {
               setState(2);
               showDialog(messages[0], "继续", "返回");
            } else {
               this.restoreState();
               if (dialogState != 3) {
                  game.advanceLevel(GameScreen.graphicsRef);
               } else {
                  this.saveScreenState();
                  if (game.level < 8) {
                     setState(0);
                     showDialog(messages[0], "本关复活", "返回");
                  } else {
                     setState(2);
                     showDialog(messages[5], "本关复活", "上传积分");
                  }
               }
            }
         case 524288:
      }

   }

   /**
    * States 9, 101, 102, 200 and 201 have their own painters. Every other value, including -1
    * while a send is pending, paints the score totals with any open dialog.
    */
   public void paintScreen(Graphics graphics) {
      switch(state) {
         case 9:
            this.paintDownloadPrompt(graphics);
            break;
         case 101:
            this.paintSendSuccess(graphics);
            break;
         case 102:
            this.paintSendFailure(graphics);
            break;
         case 200:
         case 201:
            this.paintUploadPrompt(graphics);
            break;
         default:
            this.paintLevelResult(graphics);
      }

   }

   private void paintLevelResult(Graphics graphics) {
      graphics.getFont().charWidth('汉');
      game.drawBackdrop(graphics, null, null);
      // Anchor 8|16 is RIGHT|TOP and 4|16 is LEFT|TOP, so each label ends and each value starts at
      // x 88, the screen's horizontal middle.
      GameUtils.drawOutlinedString(graphics, "本关积分：", 88, 15, 8 | 16, this.borderColor, this.textColor);
      GameUtils.drawOutlinedString(graphics, "" + this.levelScore, 88, 15, 4 | 16, this.borderColor, this.textColor);
      // The second row sits one font height plus 2 pixels below the first.
      GameUtils.drawOutlinedString(graphics, "累计积分：", 88, 15 + graphics.getFont().getHeight() + 2, 8 | 16, this.borderColor, this.textColor);
      GameUtils.drawOutlinedString(graphics, "" + this.totalScore, 88, 15 + graphics.getFont().getHeight() + 2, 4 | 16, this.borderColor, this.textColor);
      if(this.message != null) {
         this.textBox.paint(graphics, game.getKeyState(), graphics.getColor());
      }

      if(this.leftButton != null) {
         // Button labels are bottom-anchored at y 188, the left one at x 8 and the right one
         // right-aligned at x 168.
         GameUtils.drawOutlinedString(graphics, this.leftButton, 8, 208 - 20, 4 | 32, this.borderColor, this.textColor);
      }

      if(this.rightButton != null) {
         GameUtils.drawOutlinedString(graphics, this.rightButton, 176 - 8, 208 - 20, 8 | 32, this.borderColor, this.textColor);
      }

   }

   /**
    * State 9. The first frame with no image only loads one and draws nothing; later frames draw
    * it.
    */
   private void paintDownloadPrompt(Graphics graphics) {
      if(this.previewImage == null) {
         this.loadPromoImage();
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         int width = this.previewImage.getWidth();
         int height = this.previewImage.getHeight();
         // Centres the image horizontally: a 120-pixel-wide image gives left 28.
         int left = 88 - width / 2;
         int top = 10;
         Font font = graphics.getFont();
         graphics.setColor(255, 153, 0);
         // Filling a rectangle 2 pixels larger behind the image leaves a one-pixel border around
         // it.
         graphics.fillRect(left - 1, top - 1, width + 2, height + 2);
         graphics.drawImage(this.previewImage, left, top, 16 | 4);
         graphics.setColor(17, 221, 170);
         // The text starts half a font height below the image and wraps at 152 pixels.
         this.drawWrappedText(graphics, this.promoTexts[this.promoIndex], 8, top + height + font.getHeight() / 2, 152, false);
         graphics.setColor(255, 153, 0);
         graphics.drawString("下载游戏", 8, 200, 4 | 32);
         graphics.drawString("继续", 168, 200, 8 | 32);
      }

   }

   private void loadPromoImage() {
      // The unsigned shift clears the sign bit, so the remainder is always 0, 1 or 2, a valid
      // index into both three-entry arrays.
      this.promoIndex = (random.nextInt() >>> 1) % 3;
      this.previewImage = GameUtils.loadImage("/res/moreGame.bin", this.promoIndex);
   }

   /**
    * State 9 keys. The 262144 code opens the chosen download address. The 524288 code moves to
    * state 1 with message 3, then drops the image so a later visit to state 9 picks a new random
    * promotion.
    */
   private void handleUploadResult() {
      switch(game.pollKey()) {
         case 262144:
            openWapPage(this.downloadUrls[this.promoIndex]);
            break;
         case 524288:
            showDialog(messages[3], "上传积分", "继续");
            setState(1);
            this.previewImage = null;
            System.gc();
      }

   }

   /**
    * platformRequest returns true when the MIDlet must exit before the request can be served, so
    * the MIDlet then destroys itself. Any exception is only printed.
    */
   public static void openWapPage(String url) {
      try {
         MIDlet midlet = game.getMidlet();
         if(midlet.platformRequest(url)) {
            midlet.notifyDestroyed();
         }
      } catch (Exception ex) {
         System.out.println("Open Wap Err: " + ex);
      }

   }

   /**
    * Sizes the dialog box from the width of a wide glyph (cw) and the font height (fh). For cw 12
    * and fh 14 it gets x 18, y 57, width 140 and height 129. This needs GameScreen.graphicsRef to
    * be set.
    */
   public void showDialog(String text, String left, String right) {
      if(this.textBox == null) {
         this.textBox = new TextBox();
      }

      int charWidth = GameScreen.graphicsRef.getFont().charWidth('汉');
      this.message = text;
      System.out.println(208 - GameScreen.graphicsRef.getFont().getHeight() * 2 - charWidth - charWidth / 2);
      this.textBox.setup(charWidth + charWidth / 2, 208 / 4 + 5, 176 - 3 * charWidth, 208 - GameScreen.graphicsRef.getFont().getHeight() * 4 - charWidth - charWidth / 2 - 5, text, GameScreen.systemFont);
      this.leftButton = left;
      this.rightButton = right;
   }

   /**
    * Adds one character at a time and draws the line once its width passes maxWidth. Each drawn
    * line therefore includes the character that crossed the limit. The last character always
    * flushes the remainder, and empty text draws nothing.
    */
   private void drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, boolean outlined) {
      Font font = graphics.getFont();
      int length = text.length();
      String line = "";
      int lineIndex = 0;

      for(int i = 0; i < length; ++i) {
         line = line + text.substring(i, i + 1);
         if(font.stringWidth(line) > maxWidth || i == length - 1) {
            if(outlined) {
               GameUtils.drawOutlinedString(graphics, line, x, y + lineIndex * (font.getHeight() + 2), 4 | 16, this.borderColor, this.textColor);
            } else {
               graphics.drawString(line, x, y + lineIndex * (font.getHeight() + 2), 4 | 16);
            }

            line = "";
            ++lineIndex;
         }
      }

   }

   /**
    * A second call before restoreState overwrites the held value, so the first parked state is
    * lost.
    */
   public void saveScreenState() {
      this.savedScreenState = game.screenState;
      game.screenState = 25;
   }

   public void setState(int newState) {
      state = newState;
   }

   /**
    * Restores at most once. Later calls do nothing until saveScreenState runs again.
    */
   public void restoreState() {
      if(this.savedScreenState != -1) {
         game.screenState = this.savedScreenState;
         this.savedScreenState = -1;
      }

   }

   /**
    * Called back by SmsManager. Confirmed revives (0, 1) go to state 3 and reset
    * Collectible.iconIndex. Score sends (2, 3) go to 5 on success or 8 on failure, and unlock (4)
    * goes to 4 or 7. Rank sends go to 201 or 101 on success and 102 on failure. An unmatched
    * dialogState leaves state unchanged.
    */
   public void onDialogResult(String title, String detail, String extra, boolean confirmed) {
      switch(dialogState) {
         case 0:
            if(confirmed) {
               showDialog(messages[1], "确定", null);
               Collectible.iconIndex = 0;
               state = 3;
            } else {
               showDialog(messages[8], "确定", null);
               state = 6;
            }
            break;
         case 1:
            if(confirmed) {
               showDialog(messages[6], "确定", null);
               Collectible.iconIndex = 0;
               state = 3;
            } else {
               showDialog(messages[8], "确定", null);
               state = 6;
            }
            break;
         case 2:
            if(confirmed) {
               showDialog(messages[4], "确定", null);
               state = 5;
            } else {
               showDialog(messages[8], "确定", null);
               state = 8;
            }
            break;
         case 3:
            if(confirmed) {
               showDialog(messages[7], "确定", null);
               state = 5;
            } else {
               showDialog(messages[8], "确定", null);
               state = 8;
            }
            break;
         case 4:
            if(confirmed) {
               showDialog(messages[2], "确定", null);
               state = 4;
               SmsManager.save(-1);
            } else {
               showDialog(messages[8], "确定", null);
               state = 7;
            }
            break;
         case 200:
            if(confirmed) {
               // Records the completed rank send so later uploads start at state 201 instead of
               // 200.
               SmsManager.setRankState(1);
               SmsManager.save(-1);
               state = 201;
            } else {
               state = 102;
            }
            break;
         case 201:
            if(confirmed) {
               state = 101;
            } else {
               state = 102;
            }
      }

   }

   /**
    * Full 10000 up to 120 seconds, then 200 less for each whole 10 seconds over, with a floor of
    * 2800. For 185 seconds: 65 / 10 = 6 steps, giving 8800. From 480 seconds onward the result is
    * 2800.
    */
   public static int calcScoreForTime(int seconds) {
      if(seconds <= 120) {
         return 10000;
      } else {
         int score = 10000 - (seconds - 120) / 10 * 200;
         return score < 2800?2800:score;
      }
   }

   /**
    * Scores the level from the running timer, then adds it to the total stored under code 4 and
    * saves it back. 185 seconds on a stored 20000 gives 28800.
    */
   public void submitLevelScore() {
      this.levelScore = calcScoreForTime((int)this.getElapsedMillis() / 1000);
      SmsManager.load(4);
      this.totalScore = SmsManager.getScore();
      this.totalScore += this.levelScore;
      SmsManager.setScore(this.totalScore);
      SmsManager.save(4);
   }

   public void loadTotalScore() {
      SmsManager.load(-1);
      this.totalScore = SmsManager.getScore();
   }

   public void resetScore() {
      GameScreen.swordmansCount = 0;
      SmsManager.setProgress(0);
      SmsManager.setScore(0);
      SmsManager.save(-1);
   }

   public void resetTimer() {
      this.elapsedMillis = 0L;
      this.timerPaused = true;
   }

   /**
    * While paused, frozenDelta is reset to now minus the held value, so the result stays fixed.
    * While running, it returns now minus the start time: started at 1000 and read at 6000, it
    * gives 5000.
    */
   public long getElapsedMillis() {
      this.nowMillis = System.currentTimeMillis();
      if(this.timerPaused) {
         this.frozenDelta = this.nowMillis - this.elapsedMillis;
      }

      this.elapsedMillis = this.nowMillis - this.frozenDelta;
      return this.elapsedMillis;
   }

   public void startTimer() {
      this.timerPaused = false;
      this.timerMode = 1;
      // Stores the start time in frozenDelta, which getElapsedMillis subtracts while the timer
      // runs.
      this.nowMillis = this.frozenDelta = System.currentTimeMillis();
      this.elapsedMillis = 0L;
   }

   public void pauseTimer() {
      // Captures the running value before pausing, so later reads return it unchanged.
      this.elapsedMillis = this.getElapsedMillis();
      this.timerPaused = true;
      this.timerMode = 3;
   }

   /**
    * States 200 and 201: draws the world, then the bottom panel and its text. Two labels are
    * bottom-anchored 5 pixels inside the panel's lower corners.
    */
   public void paintUploadPrompt(Graphics graphics) {
      game.gameWorld.paint(graphics);
      this.paintPanelBackground(graphics);
      this.panelText.paint(graphics, game.getKeyState(), this.accentColor);
      GameUtils.drawOutlinedString(graphics, "继续", this.bounds[this.originX] + 5, this.bounds[this.originY] + this.bounds[this.sizeHeight] - 5, 4 | 32, -13412018, -8393267);
      GameUtils.drawOutlinedString(graphics, "返回", this.bounds[this.originX] + this.bounds[this.sizeWidth] - 5, this.bounds[this.originY] + this.bounds[this.sizeHeight] - 5, 8 | 32, -13412018, -8393267);
   }

   public void paintPanelBackground(Graphics graphics) {
      // Resets the clip to the full 176 by 208 screen so the panel is not cut by an earlier clip.
      graphics.setClip(0, 0, 176, 208);
      this.fillPanel(graphics, this.bounds[this.originX], this.bounds[this.originY], this.bounds[this.sizeWidth], this.bounds[this.sizeHeight], -16768478);
   }

   public void fillPanel(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * State 200. The 262144 code starts the rank send as dialogState 200, without setting state to
    * -1, so keys stay live. The 524288 code restores the parked screen state and returns to the
    * menu.
    */
   public void handleRankUpload() {
      switch(game.pollKey()) {
         case 262144:
            dialogState = 200;
            SmsManager.sendRankSms(game.midlet, this, this.anchorX, this.anchorY);
            break;
         case 524288:
            this.restoreState();
            game.returnToMenu();
      }

   }

   /**
    * State 201: the same as state 200, but tagged dialogState 201 so a success leads to state 101.
    */
   public void handleScoreUpload() {
      switch(game.pollKey()) {
         case 262144:
            dialogState = 201;
            SmsManager.sendRankSms(game.midlet, this, this.anchorX, this.anchorY);
            break;
         case 524288:
            this.restoreState();
            game.returnToMenu();
      }

   }

   /**
    * Parks the current screen state, then picks state 200 or 201 from the stored rank state. The
    * anchors and colour it keeps are used by the upload handlers and painters.
    */
   public void showUploadPanel(String text, int resultCode, int anchorX, int anchorY, Font font, int accentColor) {
      this.saveScreenState();
      if(SmsManager.getRankState() == 0) {
         this.setState(200);
      } else {
         this.setState(201);
      }

      this.layoutPanel(176, 208, text, font);
      this.resultCode = resultCode;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
      this.accentColor = accentColor;
   }

   /**
    * The panel takes the bottom third: for height 208, y is 208/3*2 = 138 and height is 70. The
    * inner box is x 20, y 148 and width 136, with height 70 minus font height plus 10, so 46 for a
    * 14-pixel font.
    */
   public void layoutPanel(int width, int height, String text, Font font) {
      this.bounds[this.originX] = 0;
      this.bounds[this.originY] = height / 3 * 2;
      this.bounds[this.sizeWidth] = width;
      this.bounds[this.sizeHeight] = height - this.bounds[this.originY];
      this.innerBounds[this.originX] = this.bounds[this.originX] + this.paddingX;
      this.innerBounds[this.originY] = this.bounds[this.originY] + this.paddingY;
      this.innerBounds[this.sizeWidth] = this.bounds[this.sizeWidth] - this.paddingX * 2;
      this.innerBounds[this.sizeHeight] = this.bounds[this.sizeHeight] - (font.getHeight() + this.paddingY);
      this.panelText.setup(this.innerBounds[this.originX], this.innerBounds[this.originY], this.innerBounds[this.sizeWidth], this.innerBounds[this.sizeHeight], text, GameScreen.systemFont);
   }

   /**
    * State 101, after a successful send. It restores the screen state, resumes play and saves rank
    * state 2.
    */
   public void handleLevelExit() {
      switch(game.pollKey()) {
         case 262144:
            this.restoreState();
            game.resumePlay();
            SmsManager.setRankState(2);
            SmsManager.save(-1);
         case 524288:
      }

   }

   /**
    * State 102, after a failed send: returns to state 200 or 201, using the same rank-state test
    * as showUploadPanel.
    */
   public void handleScoreRoute() {
      switch(game.pollKey()) {
         case 262144:
            if(SmsManager.getRankState() == 0) {
               this.setState(200);
            } else {
               this.setState(201);
            }
         case 524288:
      }

   }

   /**
    * State 10. The 262144 code starts an unlock send as dialogState 4; the 524288 code restores
    * the parked screen state and opens the main menu.
    */
   private void handleSubmitScore() {
      switch(game.pollKey()) {
         case 262144:
            dialogState = 4;
            state = -1;
            SmsManager.sendUnlockSms(game.getMidlet(), this);
            break;
         case 524288:
            this.restoreState();
            game.openMainMenu(0);
      }

   }

   public void paintSendSuccess(Graphics graphics) {
      game.gameWorld.paint(graphics);
      this.paintPanelBackground(graphics);
      graphics.setColor(this.accentColor);
      graphics.drawString("发送成功", this.innerBounds[this.originX], this.innerBounds[this.originY], 4 | 16);
      GameUtils.drawOutlinedString(graphics, "确定", this.bounds[this.originX] + 5, this.bounds[this.originY] + this.bounds[this.sizeHeight] - 5, 4 | 32, -13412018, -8393267);
   }

   public void paintSendFailure(Graphics graphics) {
      game.gameWorld.paint(graphics);
      this.paintPanelBackground(graphics);
      graphics.setColor(this.accentColor);
      graphics.drawString("发送失败", this.innerBounds[this.originX], this.innerBounds[this.originY], 4 | 16);
      GameUtils.drawOutlinedString(graphics, "确定", this.bounds[this.originX] + 5, this.bounds[this.originY] + this.bounds[this.sizeHeight] - 5, 4 | 32, -13412018, -8393267);
   }

   /**
    * State 7, after a failed unlock send: opens the main menu without restoring the parked screen
    * state.
    */
   private void handleBackPress() {
      switch(game.pollKey()) {
         case 262144:
            game.openMainMenu(0);
         default:
      }
   }

   /**
    * State 11. The 262144 code sends totalScore as dialogState 3; the 524288 code restores the
    * screen state and returns to screenState 18, the same as state 6.
    */
   private void handleUploadScoreDialog() {
      switch(game.pollKey()) {
         case 262144:
            dialogState = 3;
            state = -1;
            SmsManager.sendScoreSms(game.getMidlet(), this, this.totalScore);
            break;
         case 524288:
            this.restoreState();
            game.frameCounter = 0;
            game.screenState = 18;
            game.clearKeys();
      }
   }

   static {
      messages = new String[]{"    别气馁，您距离成功只有一步之遥，您可以选择在原地复活继续挑战，角色复活短信每条1元，不含通讯费。", "    祝贺您已成功复活，现在可以继续游戏，祝您好运！", "    你现在可以体验下一关的精彩内容了，祝您好运！", "    选择‘上传积分’，您的成绩可以参加排名，即可赢得每月或年度玩家俱乐部大奖哦；选择‘继续’，您就可以进入下一关了,精彩内容等着您，试试吧!每条1元。不含通讯费。", "    祝贺您，您在江湖侠客龙虎榜上排名将会发到您的手机中！", "    别气馁，您距离成功只有一步之遥，您可以选择原地复活继续挑战。角色复活每条1元。不含通讯费。", "    您的角色已经复活，现在可以继续游戏，努力拚搏吧！", "    向侠士致敬！您的成绩已经作为武林传奇在江湖中广为流传，您在江湖侠客龙虎榜上排名将会发到您的手机中！", "    发送失败！", "    下一关内容更加精彩，定能带给您全新的游戏感觉！续关短信每条1元，不含通讯费。", "    发送您的成绩积分，参加排名，即可赢得每月及年度玩家俱乐部大奖。上传积分短信每条1元，不含通讯费。"};
      // One static generator, shared by every instance and used for promotion picks.
      random = new Random();
   }

}
