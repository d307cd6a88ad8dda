/*
 * Runs one tile-map level type: the player-driven chaser actor, a timed countdown that kills the
 * player when it runs out, free camera scrolling, animated tile sparks and an end-of-room tally
 * screen. Level data reaches the actors through updateActor, which reads per-state fields in a
 * fixed order. Each frame, updateActors runs either the scroll-cursor loop or normal play.
 * onCellEntered turns tile properties into pushes, recoil, tile updates and level switches. Static
 * fields (countdownStart and countdownActive, scrapCount, and collected, bonus and timeBonus) link
 * the countdown, the HUD, drawing and scoring. nextLevel fills the tally that phase 4 of render
 * displays.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleLevel extends GameStage {

    /**
     * Set by updateActor when a state-0 record has kind 0. getPlayer returns it, and resetLevel
     * and the countdown act on it, so one such record must have been read first.
     */
    public static ChaserUnit player;
    /**
     * -1 means no countdown is running. Once countdownTimer reaches countdownLimit, it holds the
     * time the countdown began. Drawing and tile logic test it together with countdownActive.
     */
    public static long countdownStart = -1;
    public static boolean countdownActive;
    /**
     * Accumulates frame deltas while it is not -1. When it reaches countdownLimit it goes back to
     * -1 and the visible countdown starts. resetLevel sets it to -1.
     */
    public static long countdownTimer;
    public static int countdownLimit;
    /**
     * Compared against the limit in GameConfig.settings[2] by the HUD. nextLevel pays out a bonus
     * of the limit minus this count.
     */
    public static int scrapCount;
    public boolean levelEnded;
    public static boolean finished;
    public int coins;
    /**
     * resetLevel sets it to -1. updateActors moves it to -2 once it finishes counting. render
     * shows the blinking status image only while it is non-negative.
     */
    public long idleTimer = -1; // negative while not counting
    /**
     * Copied from the camera scale after setupCamera, so updateActors can snap the zoom back to
     * these values.
     */
    public static int baseScaleX;
    public static int baseScaleY;
    /**
     * True while the player pans a free cursor instead of following the player actor.
     */
    public boolean scrolling;
    public int cursorX, cursorY;
    /**
     * Integer.MAX_VALUE means no stored position. Otherwise resetLevel moves the player there
     * once.
     */
    public int pendingX, pendingY;
    /**
     * Vertical look offset and how long an up or down key has been held, both used by followActor.
     */
    public int cameraShift, holdTime;
    /**
     * Tally values written by nextLevel and shown by the phase-4 screen.
     */
    public static int collected;
    public static int bonus;
    public static int timeBonus;

    public final void setupCamera()
    {
        // super runs first so the scale copied below is the one it sets up.
        super.setupCamera();
        baseScaleX = GameStage.cameraScale[0];
        baseScaleY = GameStage.cameraScale[1];
    }

    public final MapActor createActor()
    {
        return new ChaserUnit();
    }

    /**
     * The readData calls in each case must stay in this order and count, because the level data is
     * a stream. The skipped reads in case 3 keep the later fields aligned.
     */
    public final void updateActor(MapActor pActor)
    {
        ChaserUnit actor = (ChaserUnit)pActor;
        readActorBase(actor);
        switch (actor.state) {
	    case 0:
		{
		    actor.moveStep = readData();
		    // Starting hp comes from settings[4], which setupWithDefaults sets to 100.
		    actor.setHp(GameConfig.settings[4]);
		    // Default value. A state-2 record replaces it with its first value times 10000, so a
		    // data value of 6 gives this same 60000.
		    actor.spareCounter = 60000;
		    if (actor.kind == 0)
			player = actor;
		    break;
		}
	    case 2:
		actor.spareCounter = readData() * 10000;
		// A state-2 record that follows a state-0 record also copies its value to the player, so
		// the player must already be set.
		if (actor.prevState == 0)
		    player.spareCounter = actor.spareCounter;
		actor.moveStep = readData();
		actor.pendingTarget = readData() * 10000;
		actor.bumpForce = readData();
		actor.waypoint[0] = readData() * 10000;
		actor.waypoint[1] = readData() * 10000;
		break;
	    case 5:
		{
		    actor.autoFire = readData() == 1;
		    actor.mode = readData();
		    actor.blocking = readData() == 1;
		    actor.followsTarget = readData() == 1;
		    actor.effectId = readData();
		    break;
		}
	    case 3:
		{
		    // Stored value is scaled by 100, so a data value of 15 gives a delay of 1500.
		    actor.spawnDelay = readData() * 100;
		    actor.hp = readData();
		    actor.moveStep = readData();
		    readData(); // skipped value
		    actor.effectId = readData();
		    readData(); // skipped values
		    readData();
		    actor.ready = readData() == 1;
		    actor.bumpForce = readData();
		    actor.mode = readData();
		    break;
		}
        }
    }

    public final MapActor getPlayer()
    {
        return player;
    }

    public final boolean isLevelComplete()
    {
        // Always false. The level ends through nextLevel setting levelEnded, which tick turns into
        // phase 4.
        return false;
    }

    public final void updateActors(long pTime, long pDelta)
    {
        // Scroll mode: the camera tracks the cursor on both axes. The cursor is clamped to the
        // range from scrollMin to scrollMax minus viewSize on each axis.
        if (scrolling) {
            moveCameraTo(cursorX, 0, -1, false);
            moveCameraTo(cursorY, 1, -1, false);
            // Cursor speed scales with the frame delta. For example, a delta of 50 moves the
            // cursor 300000 units in one frame.
            int step = (int)(6000L * pDelta);
            // Key bits 0x30 leave scroll mode and replace the top screen command with 12.
            if ((GameScreen.pressedKeys & 0x30) != 0) {
                scrolling = false;
                GameScreen.popCommand();
                GameScreen.pushCommand((byte)12);
            }
            // Each held direction bit moves the cursor by one step. If a full step would pass the
            // edge, the cursor lands exactly on the limit instead.
            if ((GameScreen.heldKeys & 0x4) != 0)
                if (cursorX > GameStage.scrollMin[0] + step)
                    cursorX -= step;
                else
                    cursorX = GameStage.scrollMin[0];
            if ((GameScreen.heldKeys & 0x2) != 0)
                if (cursorY > GameStage.scrollMin[1] + step)
                    cursorY -= step;
                else
                    cursorY = GameStage.scrollMin[1];
            if ((GameScreen.heldKeys & 0x8) != 0)
                if (cursorX < (GameStage.scrollMax[0] - GameStage
                                                            .viewSize[0]) - step)
                    cursorX += step;
                else
                    cursorX = GameStage.scrollMax[0] - GameStage.viewSize[0];
            if ((GameScreen.heldKeys & 0x1) != 0) {
                if (cursorY < (GameStage.scrollMax[1] - GameStage
                                                            .viewSize[1]) - step)
                    cursorY += step;
                else
                    cursorY = GameStage.scrollMax[1] - GameStage.viewSize[1];
            }
        } else {
            // Outside dialogue, normal play keeps command 12 on top of the command stack. During
            // dialogue the branch below swaps it for 7.
            if (!scrolling && !GameStage.inDialogue) {
                GameScreen.popCommand();
                GameScreen.pushCommand((byte)12);
            }
            super.updateActors(pTime, pDelta);
            if (!GameStage.inDialogue) {
                // Key bit 0x10 dismisses the shown dialogue line. It also clears flags[4],
                // releases the hold and sets flag 8 to 7.
                if (super.dialogueLine != -1 && (GameScreen.pressedKeys
                                                 & 0x10) != 0) {
                    super.dialogueLine = -1;
                    GameConfig.flags[4] = 0;
                    releaseHold();
		    GameConfig.setFlag((short)8, (short)7);
                }
                // The countdown only switches on when no dialogue line is showing. The timer can
                // therefore pass the limit while a line is open and start as soon as the line
                // closes.
                if (countdownTimer != -1L) {
                    countdownTimer += pDelta;
                    if (countdownTimer >= countdownLimit
                        && super.dialogueLine == -1)
                    {
                        countdownTimer = -1L;
                        countdownActive = true;
                        countdownStart = pTime;
                    }
                }
            } else if (GameStage.inDialogue) {
                GameScreen.popCommand();
                GameScreen.pushCommand((byte)7);
            }
            // Snaps the zoom to the base scale once it is within a tenth of it on both axes. For
            // example, with a base of 1000 and a current scale of 950, the difference is 50, which
            // is below 100, so the scale becomes 1000.
            int snapX = baseScaleX / 10;
            int snapY = baseScaleY / 10;
            if (Math.abs(GameStage.cameraScale[0] - GameStage.baseScale[0])
                    < snapX
                && Math.abs(GameStage.cameraScale[1] - GameStage.baseScale[1])
                       < snapY) {
                GameStage.cameraScale[0] = baseScaleX;
                GameStage.cameraScale[1] = baseScaleY;
            }
            if (!GameStage.inDialogue) {
                // Key bit 0x20 enters scroll mode from the current camera origin, but only while
                // the player is alive. Key bit 0x40 shows the wrapped main-menu prompt, sets
                // menuState to 1 and pushes command 2.
                if ((GameScreen.pressedKeys & 0x20) != 0
                    && getPlayer().diedAt == -1L) {
                    scrolling = true;
                    cursorX = GameStage.cameraOrigin[0];
                    cursorY = GameStage.cameraOrigin[1];
                    GameScreen.pushCommand((byte)7);
                } else if ((GameScreen.pressedKeys & 0x40) != 0) {
                    String[] lines
                        = MenuList.wrapText((GameUtils
                            .selectString
                            (GameData.mainMenuPrompts)),
                                            GameScreen.viewWidth,
                                            GameScreen.font);
                    GameScreen.instance.menuState = 1;
                    GameScreen.showCenteredText(lines);
                    GameScreen.pushCommand((byte)2);
                }
            }
            // Counts only during plain play. After 2000 units, or as soon as a dialogue line
            // appears, it parks at -2 and stops counting.
            if (!GameStage.inDialogue && !scrolling && idleTimer >= 0L) {
                idleTimer += pDelta;
                if (idleTimer >= 2000L || super.dialogueLine != -1)
                    idleTimer = -2L;
            }
        }
    }

    public final void setupWithDefaults()
    {
        super.setupWithDefaults();
        // Default player hp, read by updateActor for state-0 actors.
        GameConfig.settings[4] = 100;
    }

    public final void onLevelAdvance()
    {
        // Reloads stored data before resetting settings, so the reset applies on top of the loaded
        // record.
        GameUtils.loadRecordStore();
        GameConfig.resetSettings();
    }

    /**
     * Clears this level's countdown, coin and idle state before super.resetLevel, and scrapCount
     * after it. It then creates the two special actors and applies any stored player position.
     */
    public final void resetLevel()
    {
        GameConfig.settings[0] = (short)super.levelIndex;
        countdownStart = -1L;
        countdownActive = false;
        countdownTimer = -1L;
        levelEnded = false;
        finished = false;
        coins = 0;
        idleTimer = -1L;
        super.resetLevel();
        scrapCount = 0;
        // A null result means no actor slot was free. Both special actors are required, so that
        // case throws.
        ChaserUnit.flexEntity
            = addSpecialActor(2, 1, false);
        if (ChaserUnit.flexEntity == null)
            throw new RuntimeException("too many actors used");
        ChaserUnit.flexEntity.visible = false;
        ChaserUnit.cursorEntity
            = addSpecialActor(2, 2, false);
        if (ChaserUnit.cursorEntity == null)
            throw new RuntimeException("too many actors used");
        ChaserUnit.cursorEntity.visible = true;
        // Applies the position once, then clears pendingX so a later reset does not move the
        // player again.
        if (pendingX != Integer.MAX_VALUE) {
            player.setFixed(pendingX, 0);
            player.setFixed(pendingY, 1);
            pendingX = Integer.MAX_VALUE;
        }
	GameConfig.setFlag((short)2, (short)3);
    }

    public final void startGame()
    {
        // Cleared before super.startGame so no stale position from an earlier session can be
        // applied.
        pendingX = Integer.MAX_VALUE;
        super.startGame();
        GameConfig.settings[0] = (short)super.levelIndex;
        super.nextPhase = 2;
        GameConfig.setFlag((short)2, (short)1);
    }

    public final void advanceTimer()
    {
        if (!GameStage.inDialogue && !scrolling
            && (super.dialogueLine != 0
                || GameConfig.flags[4] != 4))
            super.advanceTimer();
    }

    public final byte tick()
    {
        byte result;
        // A non-zero result from super ends this tick at once and takes priority over the phase
        // logic below.
        if ((result = super.tick()) != 0)
            return result;
        switch (super.phase) {
	case 0:
	    {
		if (levelEnded)
		    super.nextPhase = 4;
		break;
	    }
	case 4:
	    // On the tally screen, key bits 0x30 continue. After the last level, the score is recorded
	    // and 2 is returned. Otherwise play resumes in phase 2.
	    if ((GameScreen.pressedKeys & 0x30) != 0) {
		if (finished) {
		    GameData.addHighScore(super.score);
		    return (byte)2;
		}
		super.nextPhase = 2;
	    }
	}
        return (byte)0;
    }

    public final void leavePhase()
    {
        // Releases the three images and pops the command that enterPhase acquired and pushed for
        // phase 4. The two methods must stay paired.
        super.leavePhase();
        switch (super.phase) {
	case 4:
	    GameUtils.releaseImage(18);
	    GameUtils.releaseImage(113);
	    GameUtils.releaseImage(187);
	    GameScreen.popCommand();
        }
    }

    public final void drawBackground(Graphics pGraphics, long pTime)
    {
        // During the countdown, the red channel cycles through 0 to 255 with time. Otherwise the
        // fill is a fixed color.
        if (countdownStart != -1L && countdownActive) {
            int shade = (int)(pTime % 256L);
            GameData.fillScreen(pGraphics, shade, 0, 0);
        } else {
            GameData.fillScreen(pGraphics, 32, 48, 47);
        }
    }

    public final void drawCountdown(Graphics pGraphics,
                                    long pTime)
    {
        // The countdown length is settings[3] times 1000, in the same units as pTime.
        int limit = GameConfig.settings[3] * 1000;
        if (countdownStart != -1L && countdownActive) {
            // The countdown neither draws nor expires while the player is dead or a dialogue is
            // open.
            if (player.diedAt != -1 || GameStage.inDialogue)
                return;
            long remaining;
            // When time runs out, the player is killed and passed to insertActor.
            if ((remaining
                 = countdownStart + limit - pTime) <= 0L) {
                player.kill(pTime);
                insertActor(player);
                return;
            }
            // jitter runs from 0 to 9, changing every 100 units. It widens the digit spacing and
            // the red box, so the display shakes.
            int jitter = (int)(pTime / 100L % 10L);
            int digitWidth = GameUtils.getImageWidth(19) + jitter;
            int digitHeight = GameUtils.getImageHeight(19);
            // Five equal slots are centered around the screen middle: two digits, the separator
            // and two fraction digits.
            int left
                = GameScreen.screenWidth / 2 - digitWidth * 2;
            int top = GameScreen.screenHeight / 3;
            // Splits the remaining time into digits. For example, 17655 remaining gives tens 1,
            // seconds 7, tenths 6 and hundredths 5. Each digit is drawn as image 19 plus its
            // value.
            int tens = (int)(remaining / 10000L);
            int seconds
                = (int)(remaining % 10000L / 1000L);
            int tenths
                = (int)(remaining % 1000L / 100L);
            int hundredths
                = (int)(remaining % 100L / 10L);
            GameUtils.setColorRgb
                (pGraphics,
                 255 - (int)(pTime % 256L), 0, 0);
            pGraphics.fillRect(left - jitter,
                               top - jitter, digitWidth * 5 + jitter,
                               digitHeight + 2 * jitter);
            GameUtils.drawImage(pGraphics, 19 + tens,
                                left, top);
            GameUtils.drawImage(pGraphics, 19 + seconds,
                                left + digitWidth, top);
            // image 32 separates seconds from the fraction
            GameUtils.drawImage(pGraphics, 32,
                                (left + digitWidth * 2), top);
            GameUtils.drawImage(pGraphics, 19 + tenths,
                                (left + digitWidth * 3), top);
            GameUtils.drawImage(pGraphics, 19 + hundredths,
                                (left + digitWidth * 4), top);
        } else {
            // Without a countdown, the HUD shows scrapCount over its limit as two-digit pairs,
            // using images 262 plus each digit.
            short limitCount = GameConfig.settings[2];
            int x = (GameScreen.screenWidth
                     - GameUtils.getImageWidth(104) - 2);
            int scrapTens = scrapCount / 10;
            int scrapOnes = scrapCount % 10;
            int limitTens = limitCount / 10;
            int limitOnes = limitCount % 10;
            int numberWidth
                = (GameUtils.getImageWidth(262));
            GameUtils.setColor(pGraphics, 2109487);
            // Past half the limit, the box blinks red, and the blinks come faster as scrapCount
            // nears the limit. With a limit of 10 and a count of 8, blinkRate is 2. The floor of 2
            // keeps the modulo divisor positive.
            if (scrapCount > limitCount / 2) {
                int blinkRate = Math.max(2,
                                         limitCount - scrapCount);
                if (pTime / 100L % blinkRate == 0L)
                    GameUtils.setColor(pGraphics, 16711680);
            }
            pGraphics.fillRect(3 + x, 5, 21, 21);
	    GameScreen.drawElement(pGraphics
		, GameScreen.frameDelta
		, 272, x,2 , pTime,true);
            GameUtils.drawImage
                (pGraphics,
                 262 + scrapTens,
                 x + 3, 6);
            GameUtils.drawImage
                (pGraphics,
                 262 + scrapOnes,
                 x + numberWidth + 3, 6);
            GameUtils.drawImage
                (pGraphics,
                 262 + limitTens,
                 x + 9, 14);
            GameUtils.drawImage
                (pGraphics,
                 262 + limitOnes,
                 x + numberWidth + 9, 14);
        }
    }

    public final void render(Graphics pGraphics)
    {
        // Nothing is drawn while a phase change is still pending.
        if (super.phase != super.nextPhase)
            return;

        super.render(pGraphics);
        switch (super.phase) {
	case 0:
	    {
		// Scroll arrows blink, shown for the first 500 of every 1000 frame-time units. Each arrow
		// is drawn twice, black at size 10 and then white at size 8 one pixel further in, to give
		// an outline. An arrow appears only while the cursor test for its side passes.
		if (scrolling) {
		    if (GameScreen.lastFrameTime % 1000L < 500L) {
			if (cursorX > GameStage.scrollMin[0]) {
			    GameUtils.setColor(pGraphics, 0);
			    MenuList.drawArrow(pGraphics, 0,
					       GameScreen.centerY, 10, 2);
			    GameUtils.setColorRgb(pGraphics, 255,
						  255, 255);
			    MenuList.drawArrow(pGraphics, 1,
					       GameScreen.centerY, 8, 2);
			}
			if (cursorX < (GameStage.scrollMax[0]
				       - GameStage.viewSize[0])) {
			    GameUtils.setColor(pGraphics, 0);
			    MenuList.drawArrow(pGraphics,
					       GameScreen.viewWidth - 1,
					       GameScreen.centerY, 10, 3);
			    GameUtils.setColorRgb(pGraphics, 255,
						  255, 255);
			    MenuList.drawArrow(pGraphics,
					       GameScreen.viewWidth - 1 - 1,
					       GameScreen.centerY, 8, 3);
			}
			if (cursorY < (GameStage.scrollMax[1]
				       - GameStage.viewSize[1])) {
			    GameUtils.setColor(pGraphics, 0);
			    MenuList.drawArrow(pGraphics,
					       GameScreen.centerX, 0, 10, 0);
			    GameUtils.setColorRgb(pGraphics, 255,
						  255, 255);
			    MenuList.drawArrow(pGraphics,
					       GameScreen.centerX, 1, 8, 0);
			}
			if (cursorY > GameStage.scrollMin[1]) {
			    GameUtils.setColor(pGraphics, 0);
			    MenuList.drawArrow(pGraphics,
					       GameScreen.centerX,
					       GameScreen.viewHeight - 1, 10,
					       1);
			    GameUtils.setColorRgb(pGraphics, 255,
						  255, 255);
			    MenuList.drawArrow(pGraphics,
					       GameScreen.centerX,
					       GameScreen.viewHeight - 1 - 1,
					       8, 1);
			}
		    }
		    // The room label and the one-based level number stay centered for as long as scroll
		    // mode lasts.
		    GameUtils.drawStyledStringCentered
			(pGraphics,
			 (GameUtils.selectString(GameData.roomLabel)
			  + (super.levelIndex + 1)),
			 GameStage.screenWidth >> 1,
			 (GameStage.screenHeight
			  - (GameUtils.getFontHeight
			     (pGraphics.getFont()))) >> 1,
			 16777215, 3);
		}
		if (GameStage.inDialogue || scrolling)
		    break;
		// Blinks the status image, hidden for the first 100 of each 500 units. The image chosen
		// depends on whether the player is alive.
		if (idleTimer >= 0L && idleTimer % 500L >= 100L) {
		    int imageId = (getPlayer().diedAt == -1L
				   ? 261 : 260);
		    GameUtils.drawImage
			(pGraphics, imageId,
			 ((GameStage.screenWidth
			   - (GameUtils.getImageWidth(imageId))) >> 1),
			 ((GameStage.screenHeight
			   - (GameUtils.getImageHeight(imageId))) >> 1));
		}
		break;
	    }
	case 4:
	    {
		// Each tally row is as tall as the tallest of the font and the two icons, so text and
		// icons fit on one line.
		int rowHeight
		    = Math.max((Math.max
				(GameUtils.getFontHeight
				 (pGraphics.getFont()),
				 GameUtils.getImageHeight(113))),
			       GameUtils.getImageHeight(187));
		GameUtils.setShadowColor(0, 0, 0);
		GameData.fillScreen(pGraphics, 0, 0, 0);
		int bannerWidth
		    = GameUtils.getImageWidth(18);
		int bannerHeight
		    = GameUtils.getImageHeight(18);
		int bannerX
		    = (GameStage.screenWidth - bannerWidth) >> 1;
		int bannerY
		    = GameStage.screenHeight - bannerHeight;
		// When the banner is shorter than the screen, the strip above it is filled with a matching
		// color.
		if (bannerY > 0) {
		    GameUtils.setColorRgb(pGraphics, 4, 138,
					  172);
		    pGraphics.fillRect(bannerX, 0, bannerWidth,
				       bannerY);
		}
		GameUtils.drawImage(pGraphics, 18, bannerX,
				    bannerY);
		int y;
		// Centers the block of two rows, four text lines and two 3-pixel gaps. With a screen
		// height of 320, rows of 20 and a font of 16, y is 105. The title goes at 44, in the
		// middle of the space above, and is drawn only when that space is taller than one line.
		if ((y = (((GameStage.screenHeight
			    - (rowHeight * 2 + ((GameUtils
						 .getFontHeight
						 (pGraphics
						      .getFont()))
						* 4)) - 3) - 3) >> 1))
		    > (GameUtils.getFontHeight
		       (pGraphics.getFont()))) {
		    int titleY
			= ((y - (GameUtils.getFontHeight
				 (pGraphics.getFont())))
			   / 2);
		    GameUtils.drawStyledStringCentered
			(pGraphics,
			 (MenuList.fillPlaceholder
			  ((GameUtils.selectString
			    (GameData.roomDestroyedFormat)),
			   previousLevel + 1)),
			 GameStage.screenWidth >> 1, titleY,
			 16777215, 3);
		}
		// Each row reads count, icon, then "= count*100", centered as a whole. Text sits on the
		// row bottom and the icon is vertically centered in the row.
		String countText = "" + collected + " ";
		String valueText = " = " + collected * 100;
		int x
		    = ((GameStage.screenWidth
			- (GameUtils.getTextWidth(pGraphics
						      .getFont(), countText))
			- (GameUtils.getImageWidth(113))
			- (GameUtils.getTextWidth(pGraphics
						      .getFont(),
						  valueText)))
		       >> 1);
		GameUtils.drawStyledString(pGraphics, countText,
					   x,
					   y + rowHeight - (GameUtils
							    .getFontHeight
							    (pGraphics
								 .getFont())),
					   16777215, 3);
		x
		    += GameUtils.getTextWidth(pGraphics.getFont(),
                                          countText);
		GameUtils.drawImage(pGraphics, 113, x,
				    y
					+ ((rowHeight
					    - (GameUtils.getImageHeight(113)))
					   / 2));
		GameUtils.drawStyledString(pGraphics, valueText,
					   x + (GameUtils
						    .getImageWidth(113)),
					   y + rowHeight - (GameUtils
							    .getFontHeight
							    (pGraphics
								 .getFont())),
					   16777215, 3);
		y += rowHeight;
		countText = "" + bonus + " ";
		valueText = " = " + bonus * 100;
		x = ((GameStage.screenWidth
		      - (GameUtils.getTextWidth(pGraphics
						    .getFont(),
						countText))
		      - (GameUtils.getImageWidth(187))
		      - (GameUtils.getTextWidth(pGraphics
						    .getFont(),
						valueText)))
		     >> 1);
		GameUtils.drawStyledString(pGraphics, countText,
					   x,
					   y + rowHeight - (GameUtils
							    .getFontHeight
							    (pGraphics
								 .getFont())),
					   16777215, 3);
		x
		    += GameUtils.getTextWidth(pGraphics.getFont(),
                                          countText);
		GameUtils.drawImage(pGraphics, 187, x,
				    y
					+ ((rowHeight
					    - (GameUtils.getImageHeight(187)))
					   / 2));
		GameUtils.drawStyledString(pGraphics, valueText,
					   x + (GameUtils
						    .getImageWidth(187)),
					   y + rowHeight - (GameUtils
							    .getFontHeight
							    (pGraphics
								 .getFont())),
					   16777215, 3);
		// Time bonus line, then a divider across the middle half of the screen, one pixel below
		// the next text line.
		y += rowHeight;
		GameUtils.drawStyledStringCentered
		    (pGraphics,
		     (GameUtils.selectString(GameData.alertBonusTitle)
		      + " = " + timeBonus),
		     GameStage.screenWidth >> 1, y,
		     16777215, 3);
		pGraphics.drawLine(GameStage.screenWidth / 4,
				   ((y
				     += (GameUtils.getFontHeight
					 (pGraphics.getFont())))
				    + 1),
				   (GameStage.screenWidth
				    - GameStage.screenWidth / 4),
				   y + 1);
		y += 3;
		// The same sum that nextLevel adds to the score.
		int totalScore = (collected * 100
				  + bonus * 100 + timeBonus);
		GameUtils.drawStyledStringCentered
		    (pGraphics,
		     (GameUtils.selectString(GameData.scoreLabel)
		      + " = " + totalScore),
		     GameStage.screenWidth >> 1, y,
		     16777215, 3);
		y
		    += (GameUtils.getFontHeight(pGraphics.getFont())
			+ 3);
		GameUtils.drawStyledStringCentered
		    (pGraphics,
		     GameUtils.selectString(GameData.combinedTotalLabel),
		     GameStage.screenWidth >> 1, y,
		     16777215, 3);
		// Shows the running total in super.score, one line below its label.
		GameUtils.drawStyledStringCentered
		    (pGraphics,
		     (new StringBuffer().append("").append(super.score)
		      .append(" ")
		      .append(GameUtils.selectString(GameData.pointsUnitLabel))
		      .toString()),
		     GameStage.screenWidth >> 1,
		     (y
		      + (GameUtils.getFontHeight(pGraphics.getFont()))),
		     16777215, 3);
	    }
        }
    }

    public final void enterPhase()
    {
        super.enterPhase();
        switch (super.phase) {
	case 4:
	    // Loads the tally images and pushes command 7. leavePhase undoes both.
	    GameUtils.acquireImage(18);
	    GameUtils.acquireImage(113);
	    GameUtils.acquireImage(187);
	    GameScreen.pushCommand((byte)7);
        }
    }

    public final void followActor(MapActor pActor, int pAxis, boolean pStretch, int pOffset)
    {
        // The look offset applies only on the vertical axis, for the living player, with no
        // dialogue line showing. All other cases use the default follow.
        if (pAxis == 1 && super.dialogueLine == -1
            && pActor == getPlayer() && pActor.diedAt == -1L) {
            // An up or down key must be held for 500 units before the view shifts. It then shifts
            // by 3000 per frame-delta unit toward at most four tile heights. The limit is checked
            // before each step, so the offset can pass it by at most one step.
            int step = 3000 * GameScreen.frameDelta;
            if ((GameScreen.heldKeys & 0x2) != 0) {
                if (holdTime < 500)
                    holdTime += GameScreen.frameDelta;
                else if (cameraShift > -(GameStage.tileHeight * 4))
                    cameraShift -= step;
            } else if ((GameScreen.heldKeys & 0x1) != 0) {
                if (holdTime < 500)
                    holdTime += GameScreen.frameDelta;
                else if (cameraShift < GameStage.tileHeight * 4)
                    cameraShift += step;
            } else {
                // Releasing both keys snaps the view back and restarts the hold delay.
                cameraShift = 0;
                holdTime = 0;
            }
            GameStage.updateViewport();
            GameStage.moveCameraTo((pActor.position[pAxis] + pOffset
                                    - GameStage.viewSize[pAxis] / 2
                                    + cameraShift),
                                   pAxis, -1, pStretch);
        } else
            super.followActor(pActor, pAxis, pStretch, pOffset);
    }

    public final void loadLevelActors()
    {
        // After super loads actors, each tile is scanned. The last tile of type 35 and the last of
        // type 31 are recorded, and every tile is passed through resetTile so countdown rules
        // apply.
        super.loadLevelActors();
        for (int row = 0;
             row < GameStage.tileTypes.length; row++) {
            for (int col = 0;
                 col < GameStage.tileTypes[0].length; col++) {
                if (GameStage.tileTypes[row][col] == 35) {
                    GameStage.exitX = col;
                    GameStage.exitY = row;
                } else if (GameStage.tileTypes[row][col] == 31) {
                    GameStage.pipeX = col;
                    GameStage.pipeY = row;
                }
                resetTile(col, row);
            }
        }
    }

    public final void drawMap(Graphics pGraphics,
			      int pColumn, int pRow)
    {
        super.drawMap(pGraphics, pColumn, pRow);
        long time = GameStage.stageInstance.elapsedTime;
        int tileType = GameStage.tileTypes[pRow][pColumn];
        int tileId = GameStage.tileIds[pRow][pColumn];
        int screenX
            = GameStage.toScreenX(pColumn * GameStage.tileWidth);
        int screenY = GameStage.toScreenY((pRow + 1)
					    * GameStage.tileHeight);
        // During the countdown, element 323 is drawn on one column per row. That column advances
        // every 1000 time units, shifts 5 columns per row away from cycleRow, and wraps within the
        // range from cycleStart to cycleEnd. With cycleStart 2, cycleEnd 12 and time 3500, the
        // step is 3, so the row after cycleRow uses column 2+(3+5)%10, which is 10. cycleEnd must
        // differ from cycleStart, or the modulo throws.
        if (tileId != -1 && (countdownStart
                             != -1L && countdownActive)) {
            int cycleStep
                = (int) (time / 1000L
			 % (GameStage.cycleEnd - GameStage.cycleStart));
            if (pColumn - GameStage.cycleStart == ((cycleStep
						  + (5 * (pRow
							  - GameStage.cycleRow)))
						 % (GameStage.cycleEnd
						    - GameStage
							  .cycleStart)))
		GameScreen.drawElement(pGraphics
		    , GameScreen.frameDelta
		    , 323, screenX,screenY , time,true);
        }
        int direction = -1;
        int sparkType = -1;
        int sparkSize = 1;
        // Each odd-listed case sets size 2 and then falls through to share the direction and spark
        // type of the case below it.
        switch (tileType) {
	case 19:
	    sparkSize = 2;
	case 18:
	    direction = 0;
	    sparkType = 0;
	    break;
	case 21:
	    sparkSize = 2;
	case 20:
	    direction = 1;
	    sparkType = 0;
	    break;
	case 26:
	    sparkSize = 2;
	case 25:
	    direction = 0;
	    sparkType = 1;
	    break;
	case 28:
	    sparkSize = 2;
	case 27:
	    direction = 1;
	    sparkType = 1;
	    break;
	case 30:
	    sparkSize = 2;
	case 29:
	    direction = 2;
	    sparkType = 1;
        }
        if (direction != -1) {
            // cellWidth and cellHeight are the tile size divided by the base scale. shift advances
            // one pixel every 15 units and wraps at the cell height on every axis. The random
            // offsets range from -2 to 2.
            int scale = GameStage.baseScale[0];
            int cellWidth = GameStage.tileWidth / scale;
            int cellHeight = GameStage.tileHeight / scale;
            int shift
                = (int) (GameStage.stageInstance.elapsedTime / 15L
			 % cellHeight);
            int x2 = 0;
            int y2 = 0;
            int x1 = screenX;
            int y1 = screenY + cellHeight / 5;
            int left = screenX;
            int right = screenX + cellWidth;
            int top = screenY;
            int bottom = screenY + cellHeight;
            switch (direction) {
	    case 0:
		x1 -= shift;
		y1 += (GameStage.random.nextInt() % 3);
		x2 = x1 + cellWidth;
		y2 = y1;
		break;
	    case 1:
		x1 += shift;
		y1 += (GameStage.random.nextInt() % 3);
		x2 = x1 - cellWidth;
		y2 = y1;
		break;
	    case 2:
		x1 = x1 + (GameStage.random.nextInt() % 3);
		y1 -= shift;
		x2 = x1;
		y2 = y1 + cellHeight;
            }
            // Six sparks are drawn: the two line ends plus two offset copies of each. spark drops
            // any that fall outside this cell's bounds.
            spark(pGraphics, x1, y1,
		  left, right, top, bottom,
		  sparkType, sparkSize);
            spark(pGraphics, x2, y2,
		  left, right, top, bottom,
		  sparkType, sparkSize);
            spark(pGraphics,
		  (x1 + cellWidth / 3),
		  (y1 + cellHeight / 2),
		  left, right, top, bottom,
		  sparkType, sparkSize);
            spark(pGraphics,
		  (x2 + cellWidth / 3),
		  (y2 + cellHeight / 2),
		  left, right, top, bottom,
		  sparkType, sparkSize);
            spark(pGraphics,
		  (x1 + cellWidth * 3 / 4),
		  (y1 + cellHeight / 4),
		  left, right, top, bottom,
		  sparkType, sparkSize);
            spark(pGraphics,
		  (x2 + cellWidth * 3 / 4),
		  (y2 + cellHeight / 4),
		  left, right, top, bottom,
		  sparkType, sparkSize);
        }
    }

    // Draws one spark piece, only when it lies inside the given cell bounds
    private static void spark
	(Graphics pGraphics, int pX, int pY,
	 int pLeft, int pRight, int pTop, int pBottom, int pType, int pSize)
    {
	if (pX >= pLeft && pX <= pRight
	    && pY >= pTop && pY <= pBottom) {
		// Type 0 is a three-segment zigzag. An offset of 0 is replaced by the size, so the bolt is
		// never flat.
		switch (pType) {
		case 0:
		    {
			GameUtils.setColor(pGraphics, 11240480);
			int offset;
			if ((offset
			     = (GameStage.random.nextInt() % 3)) == 0)
			    offset = pSize;
			pGraphics.drawLine(pX, pY, pX + pSize,
					   pY + offset);
			pGraphics.drawLine(pX + pSize, pY + offset,
					   pX + 3 * pSize,
					   pY - offset);
			pGraphics.drawLine(pX + 3 * pSize, pY - offset,
					   pX + 4 * pSize, pY);
			break;
		    }
		case 1:
		    GameUtils.setColor(pGraphics, 7113868);
		    // Type 1 is a filled square, twice the size on each side.
		    pGraphics.fillRect(pX, pY, 2 * pSize, 2 * pSize);
		}
	}
    }

    public final void drawMenu(Graphics pGraphics)
    {
        super.drawMenu(pGraphics);
	// The marker needs an open dialogue line and a set marker, and flags[5] must not be 3. It then
	// goes at the bottom center of the marker cell, in map coordinates.
	if (GameStage.stageInstance.dialogueLine == -1) return;
	if (GameStage.stageInstance.markerColumn == -1
	    	&& GameStage.stageInstance.markerRow == -1) return;
	if(GameConfig.flags[5] !=3)
	{
    	GameStage.drawMarker(pGraphics
                , (GameStage.stageInstance.markerColumn * GameStage.tileWidth
                        + (GameStage.tileWidth / 2))
                , (GameStage.stageInstance.markerRow * GameStage.tileHeight
                        + GameStage.tileHeight));
	}
    }

    public final int resetTile(int pColumn, int pRow)
    {
        // During the countdown, tile 31 has its timer set to -1 before the default reset runs.
        if (GameStage.tileTypes[pRow][pColumn] == 31
            && countdownStart != -1L)
            GameStage.tileTimers[pRow][pColumn] = -1L;
        return super.resetTile(pColumn, pRow);
    }

    public final int getTileVariant(int pTileType)
    {
        // Variant 1 is shown for tile 31 during the countdown, and for any tile whose linked flag
        // equals 5. A negative tileFlagIndex means the tile has no flag.
        if (pTileType == 31 && countdownStart != -1L)
            return 1;
        short actorType;
        if ((actorType = GameStage.tileFlagIndex[pTileType]) >= 0
            && GameConfig.flags[actorType] == 5)
            return 1;
        return 0;
    }

    public final int canEnter(MapActor pActor, int pAxis)
    {
        ChaserUnit actor = (ChaserUnit)pActor;
        // A waiting actor with time left cannot move. Otherwise the masks are cleared so that
        // onCellEntered rebuilds them from each cell this move touches.
        if (actor.waiting && actor.waitTime > 0)
            return 0;
        actor.inputMask = 0;
        actor.abilityFlags = 0;
        return super.canEnter(pActor, pAxis);
    }

    public final int onCellEntered(MapActor pActor, int pColumn, int pRow, int pAxis)
    {
        int force = 0;
        ChaserUnit actor = (ChaserUnit)pActor;
        int result
            = super.onCellEntered(pActor, pColumn, pRow, pAxis);
        int tileType = GameStage.tileTypes[pRow][pColumn];
        // Horizontal distance from the actor's center to the center of this cell.
        int distance
            = Math.abs(pActor.getCenter(0) - (pColumn * GameStage.tileWidth
					     + (GameStage.tileWidth / 2)));
        // Tile effects apply on solid cells, and on the foot row along the vertical axis while no
        // recoil is active. Only the center column adds to inputMask, while every such cell adds
        // to abilityFlags.
        if (!GameStage.isOpenTile(pColumn, pRow)
            || (pAxis == 1 && actor.recoilTime == 0
                && pRow == footRow)) {
            if (pColumn == centerColumn)
                actor.inputMask |= GameStage.tileFlags[tileType];
            actor.abilityFlags |= GameStage.tileFlags[tileType];
            if (actor
                    .isPushedBy(GameStage.tileFlags[tileType])) {
                short actorType = GameStage.tileFlagIndex[tileType];
                int sign = 1;
                // A linked flag equal to 5 reverses the tile's push, the same condition that gives
                // variant 1 in getTileVariant.
                if (actorType >= 0
                    && GameConfig.flags[actorType] == 5)
                    sign = -1;
                int damage;
                if ((damage
                     = sign * GameStage.tilePushX[tileType])
                    != 0) {
                    // Force is the tile value times 200, so a value of 3 gives 600. Positive
                    // values raise pushX to at least the force and negative values lower
                    // pushStepX. The strongest cell wins rather than the values adding up.
                    if ((force
                         = damage * 2000 / 10) > 0)
                        actor.pushX
                            = Math.max(actor.pushX, force);
                    else
                        actor.pushStepX
                            = Math.min(actor.pushStepX, force);
                }
                // Vertical push applies only when nothing weighs on the cell, or when the actor is
                // within a quarter tile of its center.
                if ((force
                     = sign * GameStage.tilePushY[tileType])
                        != 0
                    && ((GameStage.weightAbove(pColumn, pRow)
                         == 0)
                        || (distance < (GameStage.tileWidth
                                        / 4)))) {
                    int push;
                    if ((push = force * 2000 / 10)
                        > 0)
                        actor.pushY
                            = Math.max(actor.pushY, push);
                    else
                        actor.pushStepY
                            = Math.min(actor.pushStepY, push);
                }
            }
            // Foot-row tiles set recoil speed, replacing any earlier value. The recoil timer
            // starts only within half a tile of center, and it also resets timers[0] for state-5
            // actors of kind 3 or 4.
            if (pAxis == 1 && pRow == footRow) {
                byte recoil;
                if ((recoil = GameStage.tileKickX[tileType]) != 0)
                    actor.recoilX
                        = recoil * 2000 / 10;
                if ((recoil = GameStage.tileKickY[tileType]) != 0)
                    actor.recoilY
                        = recoil * 2000 / 10;
                short recoilValue;
                if ((recoilValue = GameStage.tileRecoil[tileType]) != 0
                    && distance < GameStage.tileWidth / 2) {
                    actor.recoilTime = recoilValue;
                    if (actor.state == 5
                        && (actor.kind == 3
                            || actor.kind == 4))
                        actor.timers[0] = 0;
                }
            }
        }
        // Tiles with flag 0x2 are updated together. When the player enters one from the center
        // column, every such tile on the map moves to touchedState.
        if ((GameStage.tileFlags[tileType] & 0x2) != 0) {
            if (pColumn == centerColumn
                && pActor == GameStage.stageInstance.getPlayer()) {
                for (int row = 0;
                     row < GameStage.tileTypes.length; row++)
                {
                    for (int col = 0;
                         col < GameStage.tileTypes[0].length;
                         col++) {
                        if ((GameStage.tileFlags[(GameStage.tileTypes
                                                  [row]
                                                  [col])]
                             & 0x2) != 0)
                            updateTile(col, row,
                                       GameStage.touchedState, false);
                    }
                }
            }
        } else if (GameStage.tileTypes[pRow][pColumn] != 35
		   &&(GameStage.tileTypes[pRow][pColumn] != 31
			|| (countdownStart == -1
			    && actor.state == 5))) {

		updateTile(pColumn, pRow,
                               GameStage.touchedState, false);
	}
	
        // Stepping onto the exact center cell of a tile with an action of 0 or more switches
        // level. This applies to any living actor not in state 0, or to kind 0. pendingX is
        // cleared on the new instance so no stored position is applied.
        short action = GameStage.tileAction[tileType];
        if (pColumn == centerColumn
            && pRow == centerRow
            && action != -1
            && (actor.state != 0
                || actor.kind == 0)
            && pActor.diedAt == -1L && action >= 0) {
            GameStage.getInstance().switchToLevel(action);
            ((PuzzleLevel)GameStage.getInstance()).pendingX
                = Integer.MAX_VALUE;
        }
        return result;
    }

    public final void nextLevel()
    {
        // Moves to the next index. Past the last level it marks the run finished and wraps to the
        // start index.
        levelEnded = true;
        previousLevel = super.levelIndex;
        super.levelIndex++;
        if (super.levelIndex >= super.levelCount) {
            finished = true;
            super.levelIndex = GameStage.getStartIndex();
        }
        GameConfig.settings[0] = (short)super.levelIndex;
        long remaining = 0L;
        short limitCount = GameConfig.settings[2];
        // Leftover countdown time counts only if a countdown started. Otherwise the time bonus is
        // 0.
        if (countdownStart != -1L) {
            int limit = (GameConfig.settings[3]
			 * 1000);
            remaining = (countdownStart
			 + limit - super.elapsedTime);
        }
        // With 4 coins, a limit of 10, a scrapCount of 3 and 12345 remaining, the tally is 4, 7
        // and 1234, so 400+700+1234 = 2334 is added.
        collected = coins;
        bonus = limitCount - scrapCount;
        timeBonus = (int)remaining / 10;
        addScore((collected * 100
                  + bonus * 100 + timeBonus));
    }

    public final void onStart()
    {
        super.onStart();
        // Zeroed after super.onStart, so the run always begins with no score.
        super.score = 0;
    }

    public final void onEnterLevel()
    {
        // Records the highest level reached before super runs, and saves it after.
        if (super.levelIndex > GameScreen.highestUnlocked)
            GameScreen.highestUnlocked = super.levelIndex;
        super.onEnterLevel();
        GameUtils.saveRecordStore();
    }

    public final void onLevelStarted()
    {
        super.onLevelStarted();
        // Loads and plays track 37 here. onLeaveLevel stops and unloads the same track, so the two
        // stay paired.
        GameUtils.loadSoundData(37);
        GameUtils.playMusic(37, false);
    }

    public final void onLeaveLevel()
    {
        super.onLeaveLevel();
        GameUtils.stopMusic();
        GameUtils.unloadSoundData(37);
    }
}
