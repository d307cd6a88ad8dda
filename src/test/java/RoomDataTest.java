/*
 * Enters room 0, then switches the running level to each of the 12 rooms in turn, between frames,
 * and waits until it is playing and loading is done. Each room must have a player actor with state
 * 0 and kind 0, tile types 35 at the exit cell and 31 at the pipe cell, an actor of state 5 with
 * kind 3 or 4, positive settings 2 and 3, and a title id of 30 plus its index.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The 12 rooms, each loaded by the engine's loader as play loads it: what play needs is there.
public class RoomDataTest {
    @Test
    public void everyRoomHoldsLeoTheExitThePipeACrateAndAQuota() {
        Phone.start(false);
        PuzzleLevel level = RoomTest.play(0);
        assertEquals(12, level.levelCount);
        for (int room = 0; room < level.levelCount; room++) {
            int number = room;
            // The room number is copied to an effectively final local so the lambda can use it.
            Phone.between(() -> level.switchToLevel(number));
            Phone.waitFor(() -> level.phase == 0 && level.levelIndex == number && !GameScreen.loading);
            String name = "room " + room;
            assertEquals(name, 0, PuzzleLevel.player.state);
            assertEquals(name, 0, PuzzleLevel.player.kind);
            assertEquals(name, 35, GameStage.tileTypes[GameStage.exitY][GameStage.exitX]);
            assertEquals(name, 31, GameStage.tileTypes[GameStage.pipeY][GameStage.pipeX]);
            assertTrue(name, RoomTest.find(5, 3) != null || RoomTest.find(5, 4) != null);
            assertTrue(name, GameConfig.settings[2] > 0 && GameConfig.settings[3] > 0);
            assertEquals(name, 30 + room, GameStage.levelTitleIds[room]);
        }
    }
}
