/*
 * Builds a room engine that tick() drives once a frame. A phase change requested through nextPhase
 * runs at the start of the next tick: leavePhase, then enterPhase. Phase 2 preloads the room's
 * graphic elements one per tick and then builds the room; phase 0 advances the room clock and runs
 * the actors. The map, tile tables, camera and actor list are static and shared with MapActor and
 * the subclass, so only the last stage constructed is in use. Actors are built from short records
 * through createFromRecord, which points dataRecord and dataPos at the record that readData then
 * walks.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// The game engine: the game and room data (.dat resources), the tile map (row 0 at the bottom),
// the actors and their moves against the map and each other, the camera (world units,
// 10000 a pixel, y up), the room phases (2 loading, 0 play, 4 room destroyed), the room
// clock and score, and the scripted dialogues. PuzzleLevel is the one game built on it.
public abstract class GameStage {
    /**
     * Set by the constructor, so it holds the last stage built.
     */
    public static GameStage stageInstance;
    public static int tileWidth;
    public static int tileHeight;
    public static byte[][] tileTypes;
    public static short[][] tileIds;
    /**
     * The room time at which a tile's current state began; -1 means the tile loops its idle
     * graphic on the room clock.
     */
    public static long[][] tileTimers;
    /**
     * True when a tile's one-shot state holds its last frame instead of ending.
     */
    private static boolean[][] tileKept;
    /**
     * Each updateViewport moves this an eighth of the way to baseScale: from 12000 toward 10000 it
     * becomes 12000 + (-2000)/8 = 11750.
     */
    public static int[] cameraScale = new int[2]; // world units a pixel, now
    public static int[] baseScale = new int[2]; // world units a pixel
    public static int[] cameraOrigin = new int[2]; // left, bottom
    public static int[] scrollMin = new int[2];
    public static int[] scrollMax = new int[2];
    public static int[] viewSize = new int[2];
    public static boolean inDialogue; // a dialogue box waits for FIRE or Ok
    public static Random random = new Random();
    public static short[] levelTitleIds;
    public static short[] roomResources;
    public static int exitX, exitY; // EXIT door
    public static int pipeX, pipeY; // pipe
    public static int cycleStart, cycleEnd, cycleRow;
    public static int touchedState;
    public static int openState;
    public static short[] tileFlags, tileWeights, tilePushX, tilePushY;
    public static byte[] tileKickX, tileKickY;
    public static short[] tileFlagIndex, tileRecoil, tileAction;
    public static short[][] tileGraphics;
    public static short[][] specials;
    public static short[][] effects;
    public static short[][] routes;
    public static short[][] dialogues;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean debugMode;
    /**
     * The record that readData walks; because it is static, only one record can be read at a time.
     */
    public static short[] dataRecord;
    public static int dataPos;
    /**
     * The first actorCount entries are live, in draw order within a priority. The capacity comes
     * from game.dat and is fixed for the game.
     */
    public static MapActor[] actors;
    public static int actorCount;

    public int score;
    public int levelIndex;
    public int levelCount;
    public int previousLevel;
    /**
     * -1 is no phase. tick switches phase whenever this differs from nextPhase.
     */
    public int phase = -1;
    public int nextPhase = -1;
    public int selectedLevel;
    public boolean newGamePending;
    public long elapsedTime;
    public long frameTime;
    public int dialogueLine = -1; // dialogue line shown, -1 none
    /**
     * Start time of the dialogue box animation, -1 when no box is shown.
     */
    public long modalTime = -1L;
    public int modalState = -1;
    public int markerColumn = -1;
    public int markerRow = -1;
    public MapActor focusActor;
    public int centerColumn;
    public int centerRow;
    public int footRow;
    private short[][] roomActors;
    private short[] roomSettings;
    private byte[] roomFlags;
    private short[] elements; // preloaded for the room
    /**
     * The number of elements preloaded so far, and so the number closeRoom must unload; -1 when no
     * room is loading.
     */
    private int loadStep = -1;
    /**
     * Index of the next dialogue line to trigger.
     */
    private int dialogueIndex;

    public GameStage()
    {
        stageInstance = this;
        // Reads the static tables here, so an unreadable resource stops construction with a
        // RuntimeException.
        loadLevelData();
    }

    public static GameStage getInstance()
    {
        return stageInstance;
    }

    public abstract MapActor createActor();

    public abstract void updateActor(MapActor pActor);

    public abstract MapActor getPlayer();

    public abstract void onLevelAdvance();

    public abstract void drawBackground(Graphics pGraphics, long pTime);

    public abstract void drawCountdown(Graphics pGraphics, long pTime);

    public abstract int getTileVariant(int pTileType);

    public abstract void nextLevel();

    // Room titles and files (adventure.dat), tile tables, special actors and effects (game.dat)
    public void loadLevelData()
    {
        try {
            // The arrays are read in the order they are stored: moving one read misparses every
            // array after it.
            GameUtils.openResource(40);
            levelTitleIds = GameUtils.readShortArray();
            roomResources = GameUtils.readShortArray();
            GameUtils.closeStream();
            levelCount = roomResources.length;
            GameUtils.openResource(53);
            short[] constants = GameUtils.readShortArray();
            tileFlags = GameUtils.readShortArray();
            tileWeights = GameUtils.readShortArray();
            tilePushX = GameUtils.readShortArray();
            tilePushY = GameUtils.readShortArray();
            tileKickX = GameUtils.readByteArray();
            tileKickY = GameUtils.readByteArray();
            tileRecoil = GameUtils.readShortArray();
            tileAction = GameUtils.readShortArray();
            tileFlagIndex = GameUtils.readShortArray();
            tileGraphics = GameUtils.readShortArray2D();
            specials = GameUtils.readShortArray2D();
            effects = GameUtils.readShortArray2D();
            GameUtils.closeStream();
            // Tiles are square. constants[0] is their size in pixels, so a value of 16 gives 16 *
            // 10000 = 160000 world units.
            tileWidth = constants[0] * 10000;
            tileHeight = tileWidth;
            touchedState = constants[1];
            openState = constants[2];
            actors = new MapActor[constants[3]];
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // The room of levelIndex: settings, flags, map, actors, routes, dialogues
    private void loadRoom()
    {
        try {
            // Resource id of the room is taken from the adventure.dat list by levelIndex.
            GameUtils.openResource(roomResources[levelIndex]);
            roomSettings = GameUtils.readShortArray();
            roomFlags = GameUtils.readByteArray();
            tileTypes = GameUtils.readByteArray2D();
            roomActors = GameUtils.readShortArray2D();
            routes = GameUtils.readShortArray2D();
            dialogues = GameUtils.readShortArray2D();
            GameUtils.closeStream();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static int readData()
    {
        // Returns the next value and advances the cursor. It throws if the record is shorter than
        // the reader expects.
        return dataRecord[dataPos++];
    }

    // {state, kind, column, row, sprite group, width px, height px, route}
    public void readActorBase(MapActor pActor)
    {
        pActor.state = readData();
        pActor.kind = readData();
        int column = readData();
        int row = readData();
        pActor.spriteIndex = readData();
        // Sizes are scaled by baseScale, which is zero until setupCamera runs, so setupCamera must
        // come first.
        pActor.size[0] = readData() * baseScale[0];
        pActor.size[1] = readData() * baseScale[1];
        pActor.routeId = readData();
        // Centres the actor on its column and stands it on the floor of its row. With tileWidth
        // 160000, column 3, row 2 and a height of 20 px: x = 480000 + 80000 = 560000, y = 320000 +
        // 100000 = 420000.
        pActor.setPosition(column * tileWidth + tileWidth / 2, row * tileHeight + pActor.size[1] / 2);
    }

    // reset() needs the record and the record outlives reset(): read, reset, read again
    public MapActor createFromRecord(short[] pRecord)
    {
        // The subclass's updateActor is expected to read the record, so dataPos goes back to 0
        // before each read.
        MapActor actor = createActor();
        actor.stage = this;
        dataRecord = pRecord;
        dataPos = 0;
        updateActor(actor);
        actor.reset();
        dataPos = 0;
        updateActor(actor);
        return actor;
    }

    // Special actor pTemplate of game.dat, if pReserve places stay free
    public MapActor addSpecialActor(int pReserve, int pTemplate, boolean pQueue)
    {
        // Refuses before creating anything. With 20 places, 18 used and pReserve 3, 18 + 3 > 20
        // gives null.
        if (actorCount + pReserve > actors.length)
            return null;
        MapActor actor = createFromRecord(specials[pTemplate]);
        // Without pQueue the caller must queue the actor itself or it never takes part in the
        // room.
        if (pQueue)
            queueActor(actor);
        return actor;
    }

    public void queueActor(MapActor pActor)
    {
        // Clears the leaving mark even when the actor is already listed, which takes back a
        // dequeue made this frame. Duplicates are not added, and an actor is dropped silently when
        // the list is full.
        pActor.queued = false;
        for (int i = 0; i < actorCount; i++)
            if (actors[i] == pActor)
                return;
        if (actorCount < actors.length)
            actors[actorCount++] = pActor;
    }

    public void dequeueActor(MapActor pActor)
    {
        // The actor stays in the list for the rest of the frame; removeActors drops it, and render
        // already skips it.
        pActor.queued = true;
    }

    // Puts the actor last, drawn over the others
    public void insertActor(MapActor pActor)
    {
        for (int i = 0; i < actorCount; i++)
            if (actors[i] == pActor) {
                // Shifts the later actors left one place and puts this one at the end. The loop
                // then meets it again at the last index, where the copy has length 0.
                System.arraycopy(actors, i + 1, actors, i, actorCount - i - 1);
                actors[actorCount - 1] = pActor;
            }
    }

    // Drops the dequeued actors, and the dead a second after their death; those come back reset
    private void removeActors()
    {
        MapActor player = getPlayer();
        int kept = 0;
        for (int i = 0; i < actorCount; i++) {
            MapActor actor = actors[i];
            // The player is never dropped for dying, since the room restarts instead, but it can
            // still be dequeued.
            if (actor.queued || (actor != player && actor.diedAt != -1L
                                 && frameTime - actor.diedAt > 1000L)) {
                actor.queued = false;
                actor.diedAt = -1L;
                for (int axis = 0; axis < 2; axis++) {
                    actor.direction[axis] = 0;
                    actor.velocity[axis] = 0;
                }
                // Motion, velocity and direction are cleared before reset, so a removed actor can
                // be queued again from rest.
                actor.moveX(0);
                actor.moveY(0);
                actor.reset();
            } else
                actors[kept++] = actor;
        }
        // Clears the freed places so no stale actors stay referenced beyond actorCount.
        for (int i = kept; i < actorCount; i++)
            actors[i] = null;
        actorCount = kept;
    }

    public void setupCamera()
    {
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
        for (int axis = 0; axis < 2; axis++) {
            // One pixel is 10000 world units. scrollMax is set per room in loadLevelActors.
            baseScale[axis] = 10000;
            cameraScale[axis] = baseScale[axis];
            scrollMin[axis] = 0;
        }
        updateViewport();
    }

    // Eases the scale back to baseScale; the view in world units
    public static void updateViewport()
    {
        for (int axis = 0; axis < 2; axis++) {
            // The step rounds toward zero, so a gap smaller than 8 units is never closed.
            cameraScale[axis] += (baseScale[axis] - cameraScale[axis]) / 8;
            // The view in world units: 240 px * 10000 = 2400000.
            viewSize[axis] = (axis == 0 ? screenWidth : screenHeight) * cameraScale[axis];
        }
    }

    // Camera origin on pAxis; pSpeed -1 jumps there; pStretch lets the view leave the room
    public static void moveCameraTo(int pOrigin, int pAxis, int pSpeed, boolean pStretch)
    {
        if (!pStretch) {
            // The highest origin keeps the view's far edge on scrollMax. A room smaller than the
            // view is centred instead: scrollMax 1600000 against a view of 2400000 gives highest
            // -800000, so the origin is (0 - 800000) / 2 = -400000.
            int highest = scrollMax[pAxis] - viewSize[pAxis];
            if (highest < scrollMin[pAxis])
                pOrigin = (scrollMin[pAxis] + highest) / 2;
            else
                pOrigin = Math.max(scrollMin[pAxis], Math.min(highest, pOrigin));
        }
        // Limits the change to pSpeed units per call, in either direction.
        if (pSpeed >= 0)
            pOrigin = Math.max(cameraOrigin[pAxis] - pSpeed, Math.min(cameraOrigin[pAxis] + pSpeed, pOrigin));
        cameraOrigin[pAxis] = pOrigin;
    }

    // Centres the camera on the actor, pOffset further on
    public void followActor(MapActor pActor, int pAxis, boolean pStretch, int pOffset)
    {
        moveCameraTo(pActor.position[pAxis] + pOffset - viewSize[pAxis] / 2, pAxis, -1, pStretch);
    }

    public static int toScreenX(int pX)
    {
        return (pX - cameraOrigin[0]) / cameraScale[0];
    }

    public static int toScreenY(int pY)
    {
        // Flips y, because world y grows upward and screen y grows downward. With origin 0, scale
        // 10000 and a screen height of 320, the world y 1600000 maps to 320 - 160 = 160.
        return screenHeight - (pY - cameraOrigin[1]) / cameraScale[1];
    }

    public static int getStartIndex()
    {
        return 0;
    }

    // Weight of a cell: 0 passable, 2 and more solid, 99 the pipe; outside the room is solid
    public static int tileCost(int pColumn, int pRow)
    {
        // Rows and columns outside the map return 2, a solid weight, so actors cannot leave the
        // room. The map is assumed rectangular.
        if (pRow < 0 || pRow >= tileTypes.length || pColumn < 0 || pColumn >= tileTypes[0].length)
            return 2;
        return tileWeights[tileTypes[pRow][pColumn]];
    }

    public static boolean isOpenTile(int pColumn, int pRow)
    {
        if (pRow < 0 || pRow >= tileTypes.length || pColumn < 0 || pColumn >= tileTypes[0].length)
            return false;
        // Bit 1 of the type's flags marks the tile as open.
        return (tileFlags[tileTypes[pRow][pColumn]] & 1) != 0;
    }

    // Weight of the cell above: 0 when free
    public static int weightAbove(int pColumn, int pRow)
    {
        return tileCost(pColumn, pRow + 1);
    }

    public void startGame()
    {
        // Only picks the room and resets the settings; the room loads once the caller sets
        // nextPhase to 2.
        levelIndex = selectedLevel;
        setupWithDefaults();
    }

    public void setupWithDefaults()
    {
        GameConfig.resetSettings();
    }

    public void onStart()
    {
        phase = -1;
        nextPhase = -1;
    }

    public void stopGame()
    {
        // Runs onLeaveLevel if a room is being played, then unloads its elements and empties the
        // actor list.
        leavePhase();
        phase = -1;
        nextPhase = -1;
        closeRoom();
    }

    public void switchToLevel(int pLevel)
    {
        levelIndex = pLevel;
        // Loading starts at the next tick's phase change, which fires onLeaveLevel first when play
        // was running.
        nextPhase = 2;
    }

    public void addScore(int pPoints)
    {
        score += pPoints;
    }

    public boolean isInDialogue()
    {
        return inDialogue || dialogueLine != -1;
    }

    // Keys are read from GameScreen each frame: nothing is left to undo on a release
    public void releaseKey(int pMask)
    {
    }

    public byte tick()
    {
        if (newGamePending) {
            newGamePending = false;
            startGame();
        }
        // A phase requested during a frame takes effect only at the start of the next tick.
        if (phase != nextPhase) {
            leavePhase();
            phase = nextPhase;
            enterPhase();
        }
        switch (phase) {
        case 2:
            // Play begins on the tick after the last load step.
            if (loadNext())
                nextPhase = 0;
            break;
        case 0:
            advanceTimer();
            updateActors(elapsedTime, GameScreen.frameDelta);
            MapActor player = getPlayer();
            // a lost room starts again
            if (nextPhase == 0 && player.diedAt != -1L && elapsedTime - player.diedAt > 2000L)
                nextPhase = 2;
        }
        return (byte) 0;
    }

    public void advanceTimer()
    {
        // Room time grows only during play, so it stands still while loading and during phase
        // changes.
        elapsedTime += GameScreen.frameDelta;
    }

    public void leavePhase()
    {
        if (phase == 0)
            onLeaveLevel();
    }

    public void enterPhase()
    {
        // Only loading has entry work.
        if (phase != 2)
            return;
        // Remembers the room so that startGame can restart it.
        selectedLevel = levelIndex;
        closeRoom();
        loadRoom();
        // the HUD, the tiles, the sprites of the actors
        short[] list = new short[468];
        int count = 0;
        short[] hud = {272, 273, 323, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271,
                       19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 32};
        // The HUD and tile tables add every entry of each row. Special, effect and room actor
        // records add only 346 + their sprite group (field 4), which is the element id that
        // frameFor maps back to GameData.elementGroups.
        short[][][] tables = {{hud}, tileGraphics, specials, effects, roomActors};
        for (int t = 0; t < tables.length; t++)
            for (int i = 0; i < tables[t].length; i++) {
                short[] row = tables[t][i];
                for (int j = 0; row != null && j < (t < 2 ? row.length : 1); j++) {
                    short id = (short) (t < 2 ? row[j] : 346 + row[4]);
                    // Negative ids (-1 marks an empty tile state) and duplicates are skipped,
                    // using a linear search of the list so far.
                    boolean known = id < 0;
                    for (int k = 0; k < count; k++)
                        known |= list[k] == id;
                    if (!known)
                        list[count++] = id;
                }
            }
        elements = new short[count];
        System.arraycopy(list, 0, elements, 0, count);
        loadStep = 0;
        // One loading step per element, plus one for building the room.
        GameScreen.startLoading(count + 1);
    }

    // One element a frame, then the room: true when done
    private boolean loadNext()
    {
        if (loadStep < elements.length) {
            // One element a tick, so the loading screen is redrawn between them.
            GameScreen.preload(elements[loadStep++]);
            return false;
        }
        onLevelAdvance();
        // Room settings overwrite GameConfig.settings from index 2 on, in order. {15, 45} sets the
        // scrap quota to 15 and the alarm to 45 seconds.
        for (int i = 0; i < roomSettings.length; i++)
            GameConfig.settings[2 + i] = roomSettings[i];
        // Only the first roomFlags.length flags are overwritten; the rest keep their values.
        if (roomFlags != null)
            System.arraycopy(roomFlags, 0, GameConfig.flags, 0, roomFlags.length);
        // the room's clock starts before its actors, which are stamped with it
        elapsedTime = 0L;
        frameTime = 0L;
        loadLevelActors();
        // Actors exist before resetLevel and the hooks run, so the hooks can find them.
        resetLevel();
        onEnterLevel();
        onLevelStarted();
        GameScreen.stopLoading();
        return true;
    }

    private void closeRoom()
    {
        if (elements != null) {
            // Unloads only what was preloaded, so a room left in the middle of loading is unwound
            // correctly.
            for (int i = 0; i < loadStep; i++)
                GameScreen.unload(elements[i]);
            elements = null;
            // onFinishLevel runs only when a room's elements were loaded.
            onFinishLevel();
        }
        loadStep = -1;
        // Actors are dropped without reset, unlike in removeActors.
        for (int i = 0; i < actorCount; i++)
            actors[i] = null;
        actorCount = 0;
    }

    public void loadLevelActors()
    {
        int rows = tileTypes.length;
        int columns = tileTypes[0].length;
        // Fresh per-room tile state, sized to the map.
        tileIds = new short[rows][columns];
        tileTimers = new long[rows][columns];
        tileKept = new boolean[rows][columns];
        scrollMax[0] = columns * tileWidth;
        scrollMax[1] = rows * tileHeight;
        cycleStart = 0;
        cycleEnd = columns;
        cycleRow = rows / 2;
        for (int i = 0; i < roomActors.length; i++)
            queueActor(createFromRecord(roomActors[i]));
    }

    public void resetLevel()
    {
        inDialogue = false;
        dialogueLine = -1;
        modalTime = -1L;
        modalState = -1;
        markerColumn = -1;
        markerRow = -1;
        focusActor = null;
        dialogueIndex = 0;
        updateViewport();
    }

    public void onEnterLevel()
    {
    }

    public void onLevelStarted()
    {
    }

    public void onLeaveLevel()
    {
    }

    public void onFinishLevel()
    {
    }

    // Tile graphics: idle (or its variant), then the states that updateTile shows
    public int resetTile(int pColumn, int pRow)
    {
        int type = tileTypes[pRow][pColumn];
        short[] graphics = tileGraphics[type];
        // The subclass picks the variant; an index outside the list falls back to entry 0, and a
        // type without graphics draws nothing.
        int variant = getTileVariant(type);
        tileIds[pRow][pColumn] = graphics == null ? -1 : graphics[variant < graphics.length ? variant : 0];
        // Back to the idle loop on the room clock.
        tileTimers[pRow][pColumn] = -1L;
        tileKept[pRow][pColumn] = false;
        return tileIds[pRow][pColumn];
    }

    // Shows state pValue of a tile from now on; pKeep holds its last frame: the element, or -1
    public int updateTile(int pColumn, int pRow, int pValue, boolean pKeep)
    {
        short[] graphics = tileGraphics[tileTypes[pRow][pColumn]];
        // A missing or -1 state leaves the tile as it is.
        if (graphics == null || pValue >= graphics.length || graphics[pValue] == -1)
            return -1;
        // The animation restarts only from idle or on a new element. Calling every frame with the
        // same state lets it run, and pKeep is taken only when it restarts.
        if (tileTimers[pRow][pColumn] == -1L || tileIds[pRow][pColumn] != graphics[pValue]) {
            tileIds[pRow][pColumn] = graphics[pValue];
            tileTimers[pRow][pColumn] = elapsedTime;
            tileKept[pRow][pColumn] = pKeep;
        }
        return graphics[pValue];
    }

    public int canEnter(MapActor pActor, int pAxis)
    {
        // 1 lets the actor enter cells, when it is alive and not leaving; the axis is not used
        // here.
        return pActor.diedAt == -1L && !pActor.queued ? 1 : 0;
    }

    public int onCellEntered(MapActor pActor, int pColumn, int pRow, int pAxis)
    {
        // The default only reports the tile type; subclasses react to the cell.
        return tileTypes[pRow][pColumn];
    }

    // The cells the actor covers, and the row under its feet when it stands (axis 1)
    private void enterCells(MapActor pActor)
    {
        if (!pActor.isControllable() || canEnter(pActor, 0) == 0)
            return;
        centerColumn = pActor.getCenter(0) / tileWidth;
        centerRow = pActor.getCenter(1) / tileHeight;
        // The -1 makes feet resting exactly on a tile boundary count the row below. With
        // tileHeight 160000 and the feet at 320000, 319999 / 160000 gives row 1, the floor under
        // an actor standing in row 2.
        footRow = (pActor.getAnchor(1) - 1) / tileHeight;
        int left = (pActor.position[0] - pActor.size[0] / 2) / tileWidth;
        int right = (pActor.position[0] + pActor.size[0] / 2 - 1) / tileWidth;
        int top = (pActor.position[1] + pActor.size[1] / 2 - 1) / tileHeight;
        // The floor row is visited only while standing; it is reported on axis 1, and the other
        // rows on axis 0.
        for (int row = pActor.onGround ? footRow : footRow + 1; row <= top; row++)
            for (int column = left; column <= right; column++)
                if (row >= 0 && row < tileTypes.length && column >= 0 && column < tileTypes[0].length)
                    onCellEntered(pActor, column, row, row == footRow ? 1 : 0);
    }

    // Moves pDelta on pAxis, stopped by solid cells; the actor hears of the cell it bumps into
    public void moveActor(MapActor pActor, int pDelta, int pAxis, long pTime)
    {
        if (pDelta == 0)
            return;
        int other = 1 - pAxis;
        int cell = pAxis == 0 ? tileWidth : tileHeight;
        int low = pActor.position[other] - pActor.size[other] / 2;
        int high = low + pActor.size[other] - 1;
        int half = pActor.size[pAxis] / 2;
        // The leading edge after the move: the end edge plus pDelta when moving forward, the start
        // edge plus pDelta when moving back.
        int edge = pDelta > 0 ? pActor.position[pAxis] + pActor.size[pAxis] - half - 1 + pDelta
            : pActor.position[pAxis] - half + pDelta;
        // Negative positions map to -1 because Java division truncates toward zero: -5 / cell
        // would otherwise give cell 0, inside the room.
        int line = edge >= 0 ? edge / cell : -1;
        int otherCell = pAxis == 0 ? tileHeight : tileWidth;
        int weight = 0;
        // Scans every cell the actor spans across the move, on the line its edge would reach, and
        // keeps the heaviest weight.
        for (int i = low >= 0 ? low / otherCell : -1; i <= high / otherCell; i++)
            weight = Math.max(weight, pAxis == 0 ? tileCost(line, i) : tileCost(i, line));
        // Weights 0 and 1 let the whole move through.
        if (weight < 2) {
            pActor.position[pAxis] += pDelta;
            return;
        }
        pActor.position[pAxis] = pDelta > 0 ? line * cell - (pActor.size[pAxis] - half)
            : (line + 1) * cell + half;
        pActor.onBump(weight, pTime, pDelta, pAxis);
    }

    public void updateActors(long pTime, long pDelta)
    {
        // Nothing moves and the clock of actors stands still while a box waits.
        if (inDialogue) {
            // Ok or FIRE goes on, as FIRE
            if ((GameScreen.pressedKeys & 0x30) != 0) {
                inDialogue = false;
                // The press is replaced by FIRE alone, so the game sees a single key.
                GameScreen.pressedKeys = 0x10;
            }
            return;
        }
        MapActor player = getPlayer();
        // A line triggers when the living player's column reaches the line's trigger column and no
        // line is shown; that frame is spent showing it.
        if (dialogueLine == -1 && dialogues != null && dialogueIndex < dialogues.length
            && player.diedAt == -1L
            && player.position[0] / tileWidth >= dialogues[dialogueIndex][1]) {
            showLine();
            return;
        }
        // Recorded only when actors run; death timers in removeActors compare against it.
        frameTime = pTime;
        // Actors queued during this loop, such as effects, skip their update this frame but still
        // take part in touches and endFrame below.
        int count = actorCount;
        for (int i = 0; i < count; i++) {
            MapActor actor = actors[i];
            enterCells(actor);
            actor.applyPush(pTime);
            // The order per actor: cell events, friction, behaviour, update, then the move against
            // the map.
            actor.updateBehavior(pTime, pDelta);
            actor.update(pTime);
            actor.tick(pTime, pDelta);
        }
        // Each unordered pair is tested once.
        for (int i = 0; i < actorCount; i++)
            for (int j = i + 1; j < actorCount; j++)
                touch(actors[i], actors[j], pTime, pDelta);
        for (int i = 0; i < actorCount; i++)
            actors[i].endFrame(pTime, pDelta);
        removeActors();
        MapActor focus = focusActor != null ? focusActor : player;
        updateViewport();
        // The camera jumps to the focus each frame, clamped to the room.
        followActor(focus, 0, false, 0);
        followActor(focus, 1, false, 0);
    }

    private static void touch(MapActor pFirst, MapActor pSecond, long pTime, long pDelta)
    {
        // Both sides hear the touch when either is active, the first accepts the collision, and at
        // least one of them can target the other while they overlap.
        if ((pFirst.isActive() || pSecond.isActive()) && pFirst.canCollide(pSecond)
            && ((pFirst.canTarget(pSecond) && pFirst.isValidTarget(pSecond))
                || (pSecond.canTarget(pFirst) && pSecond.isValidTarget(pFirst)))) {
            pFirst.onTouch(pSecond, pTime, pDelta);
            pSecond.onTouch(pFirst, pTime, pDelta);
        }
    }

    // Dialogue line dialogueIndex: {text id, trigger column, marked column, marked row}
    private void showLine()
    {
        short[] line = dialogues[dialogueIndex];
        dialogueLine = dialogueIndex;
        inDialogue = true;
        modalTime = elapsedTime;
        // Element 461 is the dialogue box.
        modalState = 461;
        markerColumn = line[2];
        markerRow = line[3];
        int[] box = GameData.screenConfigs[0];
        box[0] = line[0];
        // The box is drawn at (4, 4), so this width leaves 4 px on each side.
        box[1] = screenWidth - 8;
        // Cleared so that preloading the box rebuilds the text. The height below depends on
        // preload filling roomTexts[0] again, at the font height per line plus 5.
        GameData.roomTexts[0] = null;
        GameScreen.preload(modalState);
        box[2] = GameData.roomTexts[0].length * GameUtils.getFontHeight(GameScreen.font) + 5;
        // the view shows the marked tile, below the box where the room allows; else Leo
        MapActor player = getPlayer();
        boolean marked = markerColumn != -1;
        followActor(player, 0, false, marked ? markerColumn * tileWidth + tileWidth / 2 - player.position[0] : 0);
        // Centres the view on the top of the marked tile raised by half of the box height plus 4
        // px, so the tile shows below the box.
        followActor(player, 1, false, marked ? (markerRow + 1) * tileHeight + (box[2] + 4) * cameraScale[1] / 2
                    - player.position[1] : 0);
    }

    // The line is read: the next one of the same conversation, or the end of it
    public void releaseHold()
    {
        dialogueIndex++;
        // Consecutive lines with the same trigger column form one conversation and are shown in
        // turn.
        if (dialogueIndex < dialogues.length
            && dialogues[dialogueIndex][1] == dialogues[dialogueIndex - 1][1]) {
            showLine();
            return;
        }
        modalTime = -1L;
        modalState = -1;
        markerColumn = -1;
        markerRow = -1;
    }

    public void render(Graphics pGraphics)
    {
        if (phase != 0)
            return;
        drawBackground(pGraphics, elapsedTime);
        // The visible tiles, clamped to the map.
        int firstColumn = Math.max(0, cameraOrigin[0] / tileWidth);
        int lastColumn = Math.min(tileTypes[0].length - 1, (cameraOrigin[0] + viewSize[0]) / tileWidth);
        int firstRow = Math.max(0, cameraOrigin[1] / tileHeight);
        int lastRow = Math.min(tileTypes.length - 1, (cameraOrigin[1] + viewSize[1]) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++)
            for (int column = firstColumn; column <= lastColumn; column++)
                drawMap(pGraphics, column, row);
        // Two passes: priority 0 first, so priority 1 is drawn over it. Actors of other priorities
        // are not drawn.
        for (int priority = 0; priority < 2; priority++)
            for (int i = 0; i < actorCount; i++)
                if (actors[i].priority() == priority && !actors[i].queued)
                    actors[i].render(pGraphics, elapsedTime);
        drawCountdown(pGraphics, elapsedTime);
        drawMenu(pGraphics);
    }

    public void drawMap(Graphics pGraphics, int pColumn, int pRow)
    {
        int id = tileIds[pRow][pColumn];
        if (id == -1)
            return;
        int x = toScreenX(pColumn * tileWidth);
        // The tile's top-left corner; the top of row r lies at (r + 1) * tileHeight.
        int y = toScreenY((pRow + 1) * tileHeight);
        long timer = tileTimers[pRow][pColumn];
        if (timer == -1L) {
            // Idle tiles run on the room clock, so all of them animate in step.
            GameScreen.drawElement(pGraphics, GameScreen.frameDelta, id, x, y, elapsedTime, true);
            return;
        }
        long time = elapsedTime - timer;
        if (tileKept[pRow][pColumn])
            time = Math.min(time, Math.max(0L, GameScreen.computeDuration(id) - 1L));
        if (GameScreen.drawElement(pGraphics, GameScreen.frameDelta, id, x, y, time, false) == -1L)
            resetTile(pColumn, pRow);
    }

    public void drawMenu(Graphics pGraphics)
    {
        // The box shows only while the game waits for a key.
        if (inDialogue && modalState != -1)
            GameScreen.drawElement(pGraphics, GameScreen.frameDelta, modalState, 4, 4,
                                   elapsedTime - modalTime, true);
    }

    // A marker pointing down at a world point
    public static void drawMarker(Graphics pGraphics, int pX, int pY)
    {
        // Rises from 0 to 3 px in steps of 100 ms, repeating every 400 ms.
        int bounce = (int) (GameScreen.lastFrameTime / 100L % 4L);
        GameUtils.setColorRgb(pGraphics, 255, 255, 0);
        // The arrow's tip sits 2 px plus the bounce above the point.
        MenuList.drawArrow(pGraphics, toScreenX(pX), toScreenY(pY) - 2 - bounce, 6, 1);
    }
}
