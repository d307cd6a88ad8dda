/*
 * Plays the game's rooms on one phone, started with sound off. Each scene is set up inside
 * Phone.between by moving actors, killing them or changing static counters, and the test then
 * reads positions, flags, timers and scores as frames pass. Positions are integers with TILE units
 * per cell: x is an actor's centre, and y minus half the actor's height is its bottom edge. After
 * each test, @After leaves any room still being played, then resets and saves GameData so the next
 * test starts on the main menu with default saves.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The game's rooms, as the MIDlet runs them; scenes are set by placing actors between frames.
public class RoomTest {
    /**
     * Units per cell. For example, x = 7 * TILE + TILE / 2 = 1,875,000 gives column 7.
     */
    static final int TILE = 250000;

    @BeforeClass
    public static void startPhone() {
        Phone.start(false);
    }

    @After
    public void backToMainMenu() {
        if (GameScreen.screenState == 3)
            Phone.leaveRoom();
        GameData.reset();
        GameUtils.saveRecordStore();
    }

    /**
     * Every room up to room is unlocked and later rooms locked before choosing it. The opening
     * lines are then skipped, and clearing the dialogues stops new lines from interrupting the
     * scene.
     */
    static PuzzleLevel play(int room) {
        GameScreen.highestUnlocked = room;
        for (int i = 0; i < GameScreen.levelLocked.length; i++)
            GameScreen.levelLocked[i] = i > room;
        PuzzleLevel level = Phone.play(room);
        Phone.skipTalk();
        // no more lines: the scenes below place Leo where they would come
        Phone.between(() -> GameStage.dialogues = null);
        return level;
    }

    static ChaserUnit leo() {
        return PuzzleLevel.player;
    }

    /**
     * Column from the centre x.
     */
    static int column(MapActor actor) {
        return actor.position[0] / TILE;
    }

    /**
     * Row from the bottom edge. place puts y at row * TILE + h / 2, which reads back as row.
     */
    static int row(MapActor actor) {
        return (actor.position[1] - actor.size[1] / 2) / TILE;
    }

    // Puts the actor standing in a cell, facing right
    static void place(ChaserUnit actor, int column, int row) {
        Phone.between(() -> {
            // The actor is centred in the cell with its bottom on the cell's edge. Its vertical
            // speed is zeroed so an earlier fall does not carry on, and two frames let the game
            // apply the move.
            actor.setPosition(column * TILE + TILE / 2, row * TILE + actor.size[1] / 2);
            actor.velocity[1] = 0;
            actor.facing = 0;
        });
        Phone.frames(2);
    }

    /**
     * Returns the first actor that matches both state and kind, or null if none does.
     */
    static ChaserUnit find(int state, int kind) {
        for (int i = 0; i < GameStage.actorCount; i++)
            if (GameStage.actors[i].state == state && GameStage.actors[i].kind == kind)
                return (ChaserUnit) GameStage.actors[i];
        return null;
    }

    // Holds a key until the condition holds (at most `count` frames), reading the dialogue lines that come
    static boolean holdUntil(int key, int count, BooleanSupplier condition) {
        // The key stays down for the whole loop. Any dialogue line that shows is answered with
        // FIRE, because a line being shown stops elapsedTime.
        Phone.down(key);
        for (int i = 0; i < count && !condition.getAsBoolean(); i++)
            if (GameStage.inDialogue)
                Phone.press(Phone.FIRE);
            else
                Phone.frames(1);
        // The key is released only after the condition holds or count frames have passed, and the
        // result is read afterwards so callers can assert it.
        GameScreen.instance.keyReleased(key);
        Phone.frames(1);
        return condition.getAsBoolean();
    }

    @Test
    public void roomSelectRefusesLockedRoomsAndLoadsTheChosenOne() {
        // Only rooms 0 and 1 are open, so choosing room 2 changes nothing. Room 1 loads with title
        // id 31 and sets setting 0 to 1.
        GameScreen.highestUnlocked = 1;
        Phone.choose(0);
        assertEquals(6, GameScreen.menuMode);
        assertFalse(MenuList.disabledItems[1]);
        assertTrue(MenuList.disabledItems[2]);
        Phone.choose(2);
        assertEquals(2, GameScreen.screenState);
        Phone.choose(1);
        Phone.waitFor(() -> GameScreen.loading);
        assertEquals(31, GameStage.levelTitleIds[GameStage.stageInstance.selectedLevel]);
        Phone.waitFor(() -> GameStage.getInstance().phase == 0 && !GameScreen.loading);
        assertEquals(1, GameStage.getInstance().levelIndex);
        assertEquals(1, GameConfig.settings[0]);
    }

    @Test
    public void dialoguesComeInOrderWithTheirMarker() {
        GameScreen.highestUnlocked = 0;
        PuzzleLevel level = Phone.play(0);
        assertTrue(GameStage.inDialogue);
        assertEquals(42, GameData.screenConfigs[0][0]);
        Phone.press(Phone.FIRE);
        assertEquals(43, GameData.screenConfigs[0][0]);
        Phone.press(Phone.FIRE);
        assertFalse(GameStage.inDialogue);
        long frozen = level.elapsedTime;
        assertTrue(holdUntil(Phone.RIGHT, 200, () -> GameStage.inDialogue));
        assertTrue(level.elapsedTime > frozen);
        assertEquals(44, GameData.screenConfigs[0][0]);
        assertEquals(3, level.markerColumn);
        assertEquals(4, level.markerRow);
        long shown = level.elapsedTime;
        Phone.frames(5);
        assertEquals(shown, level.elapsedTime);
        Phone.press(Phone.FIRE);
        assertEquals(45, GameData.screenConfigs[0][0]);
    }

    @Test
    public void aMarkedLineBringsItsTileIntoViewAndTheTalkBackToLeo() {
        // Leo is placed at 8,2 and lines are pressed through until id 49. The marked cell's bottom
        // centre must lie inside the screen and below 4 + screenConfigs[0][2]. Once the talk ends,
        // the camera centres Leo horizontally.
        PuzzleLevel level = Phone.play(0);
        Phone.skipTalk();
        place(leo(), 8, 2);
        for (int i = 0; i < 20 && GameData.screenConfigs[0][0] != 49; i++)
            Phone.press(Phone.FIRE);
        assertTrue(GameStage.inDialogue);
        int x = GameStage.toScreenX(level.markerColumn * TILE + TILE / 2);
        int y = GameStage.toScreenY((level.markerRow + 1) * TILE);
        assertTrue(x >= 0 && x < GameStage.screenWidth);
        assertTrue(y > 4 + GameData.screenConfigs[0][2] && y <= GameStage.screenHeight);
        Phone.skipTalk();
        assertEquals(GameStage.screenWidth / 2, GameStage.toScreenX(leo().position[0]));
    }

    @Test
    public void aRoomPlayedAgainDrawsItsActorsFromTheFirstFrame() {
        // After room 1 has run for 50 frames, replaying it must not leave any actor with an
        // animTime ahead of the restarted elapsedTime.
        play(1);
        Phone.frames(50);
        Phone.leaveRoom();
        PuzzleLevel level = Phone.play(1);
        for (int i = 0; i < GameStage.actorCount; i++)
            assertTrue(GameStage.actors[i].animTime <= level.elapsedTime);
    }

    @Test
    public void leoWalksFallsAndLandsOnTheFloor() {
        play(0);
        int start = leo().position[0];
        // the wall of column 0 stops him
        assertTrue(holdUntil(Phone.LEFT, 100, () -> leo().position[0] == TILE + leo().size[0] / 2));
        assertTrue(start > leo().position[0]);
        // Placed at 7,6 he is in the air; he must land with his bottom at row 2.
        place(leo(), 7, 6);
        assertFalse(leo().onGround);
        assertTrue(Phone.within(100, () -> leo().onGround));
        assertEquals(2 * TILE + leo().size[1] / 2, leo().position[1]);
        assertEquals(7, column(leo()));
    }

    @Test
    public void springBouncesAndBeltCarries() {
        play(0);
        // Placed at 6,2 he must reach row 4 within 60 frames. In room 5 he must drift more than
        // half a cell left with no key pressed.
        place(leo(), 6, 2);
        assertTrue(Phone.within(60, () -> row(leo()) >= 4));
        Phone.leaveRoom();
        play(5);
        int start = leo().position[0];
        assertTrue(Phone.within(60, () -> leo().position[0] < start - TILE / 2));
    }

    @Test
    public void penguinsWalkTheirRoutesAndThrow() {
        // The actor of state 3 and kind 6 must move more than a cell. Within 250 frames an actor
        // of state 2 and kind 3 must appear, with prevState 3.
        play(3);
        ChaserUnit penguin = find(3, 6);
        int start = penguin.position[0];
        assertTrue(Phone.within(100, () -> Math.abs(penguin.position[0] - start) > TILE));
        assertTrue(Phone.within(250, () -> find(2, 3) != null));
        assertEquals(3, find(2, 3).prevState);
    }

    @Test
    public void longUpOrDownShiftsTheCamera() {
        // Ten frames of UP leave the camera where it was. Only then does it move by more than a
        // cell, and it snaps back within two frames of the release.
        play(7);
        int origin = GameStage.cameraOrigin[1];
        Phone.down(Phone.UP);
        Phone.frames(10);
        assertEquals(origin, GameStage.cameraOrigin[1]);
        assertTrue(Phone.within(60, () -> GameStage.cameraOrigin[1] > origin + TILE));
        GameScreen.instance.keyReleased(Phone.UP);
        Phone.frames(2);
        assertEquals(origin, GameStage.cameraOrigin[1]);
    }

    @Test
    public void whipSlapsThePenguinForACoin() {
        PuzzleLevel level = play(0);
        ChaserUnit penguin = find(3, 6);
        assertNotNull(penguin);
        // Flex is drawn as the line from Leo, his own actor hidden; he reaches to his head's edge and no further
        ChaserUnit flex = (ChaserUnit) ChaserUnit.flexEntity;
        assertFalse(flex.visible);
        Phone.between(() -> flex.setPosition(penguin.getStartEdge(0) - flex.size[0] / 2, penguin.position[1]));
        assertFalse(flex.isValidTarget(penguin));
        Phone.between(() -> flex.setPosition(flex.position[0] + 1, penguin.position[1]));
        assertTrue(flex.isValidTarget(penguin));
        place(leo(), 7, 2);
        // From 7,2, FIRE must kill the penguin and add one coin. plannedAt returning to -1 marks
        // the end of the whip action.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.within(60, () -> penguin.diedAt != -1L));
        assertEquals(1, level.coins);
        assertTrue(Phone.within(100, () -> leo().plannedAt == -1L));
        // Flex hit in flight comes back whole: the next throw reaches as far as ever and no further
        Phone.press(Phone.FIRE);
        assertTrue(Phone.within(60, () -> flex.position[0] > leo().position[0] + TILE));
        // Flex is killed in flight. Once the action has ended and it is no longer queued, a new
        // throw's greatest lead over Leo in 40 frames must lie between 2 and 4 cells.
        Phone.between(() -> flex.kill(level.elapsedTime));
        assertTrue(Phone.within(200, () -> leo().plannedAt == -1L && !flex.queued));
        Phone.press(Phone.FIRE);
        int farthest = 0;
        for (int i = 0; i < 40; i++) {
            Phone.frames(1);
            farthest = Math.max(farthest, flex.position[0] - leo().position[0]);
        }
        assertTrue(farthest > 2 * TILE && farthest < 4 * TILE);
    }

    @Test
    public void crateInThePipeOpensTheExitAndRunningOutLoses() {
        PuzzleLevel level = play(0);
        ChaserUnit crate = find(5, 3);
        ChaserUnit penguin = find(3, 6);
        // The penguin is killed first and 60 frames pass. From 9,2, FIRE pushes the crate until it
        // stops in column 11. A second FIRE starts the countdown, and the exit tile's id becomes
        // 229.
        Phone.between(() -> penguin.kill(level.elapsedTime));
        Phone.frames(60);
        place(leo(), 9, 2);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.within(60, () -> column(crate) == 11 && !crate.pursuing));
        assertTrue(Phone.within(60, () -> leo().plannedAt == -1L));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.within(60, () -> PuzzleLevel.countdownStart != -1L));
        assertEquals(229, GameStage.tileIds[GameStage.exitY][GameStage.exitX]);
        assertTrue(Phone.within(300, () -> PuzzleLevel.countdownActive));
        // the alarm runs out
        Phone.between(() -> PuzzleLevel.countdownStart = level.elapsedTime - GameConfig.settings[3] * 1000 + 100);
        assertTrue(Phone.within(30, () -> leo().diedAt != -1L));
        Phone.waitFor(() -> level.phase == 2);
        Phone.waitFor(() -> level.phase == 0 && leo().diedAt == -1L);
        assertEquals(-1L, PuzzleLevel.countdownStart);
    }

    @Test
    public void meterAtTheQuotaLosesTheRoom() {
        PuzzleLevel level = play(0);
        // The count is set one below the quota in settings[2]. Within 800 frames it must reach the
        // quota and kill Leo, and the restart puts it back to 0.
        Phone.between(() -> PuzzleLevel.scrapCount = GameConfig.settings[2] - 1);
        assertTrue(Phone.within(800, () -> leo().diedAt != -1L));
        assertEquals(GameConfig.settings[2], PuzzleLevel.scrapCount);
        Phone.waitFor(() -> level.phase == 2);
        Phone.waitFor(() -> level.phase == 0);
        assertEquals(0, PuzzleLevel.scrapCount);
    }

    @Test
    public void exitDuringTheAlarmDestroysTheRoomScoresAndUnlocksTheNext() {
        PuzzleLevel level = play(0);
        // Two coins, a count of 5 and a running alarm are set. Reaching the exit moves to phase 4
        // with score = 100 per coin + (quota - 5) * 100 + timeBonus; for example, a quota of 20
        // gives 200 + 1500 + timeBonus.
        Phone.between(() -> {
            level.coins = 2;
            PuzzleLevel.scrapCount = 5;
            PuzzleLevel.countdownStart = level.elapsedTime;
            PuzzleLevel.countdownActive = true;
        });
        place(leo(), GameStage.exitX, GameStage.exitY);
        Phone.waitFor(() -> level.phase == 4);
        int quota = GameConfig.settings[2];
        assertEquals(2, PuzzleLevel.collected);
        assertEquals(quota - 5, PuzzleLevel.bonus);
        assertTrue(PuzzleLevel.timeBonus > 2500);
        assertEquals(200 + (quota - 5) * 100 + PuzzleLevel.timeBonus, level.score);
        // FIRE moves on to room 1, and the unlock is saved at offset 15.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> level.phase == 0);
        assertEquals(1, level.levelIndex);
        assertEquals(1, GameScreen.highestUnlocked);
        assertEquals(1, GameData.readInt(Phone.savedRecord(), 15));
    }

    @Test
    public void afterTheLastRoomTheGameIsFinishedAndScored() {
        // Room 11 is the last one. Finishing it sets finished, and the high score recorded after
        // FIRE must be above the 12345 set here.
        PuzzleLevel level = play(11);
        Phone.between(() -> {
            level.score = 12345;
            PuzzleLevel.countdownStart = level.elapsedTime;
            PuzzleLevel.countdownActive = true;
        });
        place(leo(), GameStage.exitX, GameStage.exitY);
        Phone.waitFor(() -> level.phase == 4);
        assertTrue(PuzzleLevel.finished);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.screenState == 2);
        assertTrue(GameData.highScores[0] > 12345);
    }

    @Test
    public void grappleCursorAimsAndLeoLunges() {
        // At 4,2, FIRE gives the camera focus to the cursor and sets Leo pursuing. The cursor's
        // start cell cannot be reached, so it is moved right to column 6's centre, then up until
        // pathClear, at cell 6,6. It stays there, and FIRE makes Leo lunge and land at column 6,
        // row 5.
        play(1);
        place(leo(), 4, 2);
        Phone.press(Phone.FIRE);
        ChaserUnit cursor = (ChaserUnit) ChaserUnit.cursorEntity;
        assertSame(cursor, GameStage.getInstance().focusActor);
        assertTrue(leo().pursuing);
        // a cell that is no grapple tile cannot be reached
        assertFalse(cursor.pathClear);
        assertTrue(holdUntil(Phone.RIGHT, 100, () -> cursor.position[0] >= 6 * TILE + TILE / 2));
        assertTrue(holdUntil(Phone.UP, 200, () -> cursor.pathClear));
        assertEquals(6, cursor.tileCell[0]);
        assertEquals(6, cursor.tileCell[1]);
        int height = cursor.position[1];
        Phone.frames(5);
        assertEquals(height, cursor.position[1]);
        Phone.press(Phone.FIRE);
        assertTrue(leo().lunging);
        assertTrue(Phone.within(100, () -> !leo().lunging && leo().onGround));
        assertEquals(6, column(leo()));
        assertEquals(5, row(leo()));
    }

    @Test
    public void lookAroundScrollsOverTheRoomAndReturns() {
        PuzzleLevel level = play(0);
        // SOFT_LEFT starts scrolling. cursorX runs from 0 to scrollMax[0] - viewSize[0], and the
        // camera's x follows it; FIRE ends scrolling.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(level.scrolling);
        assertTrue(holdUntil(Phone.RIGHT, 200, () -> level.cursorX == GameStage.scrollMax[0] - GameStage.viewSize[0]));
        assertEquals(level.cursorX, GameStage.cameraOrigin[0]);
        assertTrue(holdUntil(Phone.LEFT, 200, () -> level.cursorX == 0));
        Phone.press(Phone.FIRE);
        assertFalse(level.scrolling);
    }

    @Test
    public void leavingAsksThenGoesToTheNewHighscore() {
        PuzzleLevel level = play(0);
        // SOFT_RIGHT opens the leave prompt (menuState 1), which stops elapsedTime, and a second
        // SOFT_RIGHT declines. With score 777 set, confirming goes to screen 4, where 777 is the
        // top entry.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, GameScreen.instance.menuState);
        long frozen = level.elapsedTime;
        Phone.frames(5);
        assertEquals(frozen, level.elapsedTime);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.instance.menuState);
        Phone.between(() -> level.score = 777);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> GameScreen.screenState == 4);
        assertTrue(MenuList.items[0].startsWith("New Highscore!"));
        assertEquals(777, GameData.highScores[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.screenState == 2);
    }
}
