import javax.microedition.lcdui.Graphics;

// Base of every actor of a room: position and size in world units (10000 a pixel, y up,
// position = centre), motion and forces, sprite animation through GameData.elementGroups,
// routes and spawned effects. GameStage moves the actors and calls their hooks each frame.
public abstract class MapActor {
    public int state;
    public int kind;
    public int[] position = new int[2];
    public int[] fixedPos = new int[2];
    public int[] size = new int[2];
    public int[] direction = new int[2];
    public int[] tileCell = new int[2];
    public int[] velocity = new int[2];
    public int[] waypoint = new int[2];
    public long[] timers = new long[1];
    public long diedAt = -1L; // time of death, -1 alive
    public long startTime;
    public long animTime;
    public long nextActionTime;
    public int currentFrame = -1;
    public int spriteIndex;
    public int motionState;
    public int attackFlag;
    public int routeId = -1;
    public int moveStep;
    public int spawnDelay;
    public int waitTime;
    public boolean solid;
    public boolean onGround; // standing on something
    public boolean syncEnabled = true; // false while a one-shot frame plays
    public boolean queued; // leaves the room at the end of the frame
    public boolean updated;
    public boolean visible = true;
    public GameStage stage;
    private int[] motion = new int[2];
    private int[] force = new int[2];
    private int nextAnim = -1;
    private int animFacing;
    private int routeMode;
    private int routeStep = 1;
    private int routePoint;
    private boolean steered;

    public abstract void reset();

    public abstract void update(long pNow);

    public abstract void copyStateTo(MapActor pTarget);

    public abstract void updateBehavior(long pNow, long pElapsed);

    public abstract boolean canCollide(MapActor pOther);

    public abstract boolean isActive();

    public abstract boolean canTarget(MapActor pTarget);

    public abstract int priority();

    public abstract boolean isLocked();

    public abstract boolean isControllable();

    public void applyForce(int pValue, int pAxis)
    {
        force[pAxis] += pValue;
    }

    public void moveX(int pValue)
    {
        motion[0] = pValue;
    }

    public void moveY(int pValue)
    {
        motion[1] = pValue;
    }

    public int motionX()
    {
        return motion[0];
    }

    public int motionY()
    {
        return motion[1];
    }

    public int getX()
    {
        return position[0];
    }

    public int getY()
    {
        return position[1];
    }

    public void setX(int pValue)
    {
        position[0] = pValue;
    }

    public void setY(int pValue)
    {
        position[1] = pValue;
    }

    public void setPosition(int pX, int pY)
    {
        setFixed(pX, 0);
        setFixed(pY, 1);
    }

    // Places the actor, its standing position included
    public void setFixed(int pValue, int pAxis)
    {
        position[pAxis] = pValue;
        fixedPos[pAxis] = pValue;
    }

    // Loops animation pAnim of the sprite
    public void playAnim(int pAnim, int pFacing)
    {
        currentFrame = frameFor(pAnim, pFacing);
        animTime = stage.frameTime;
        nextAnim = -1;
        syncEnabled = true;
    }

    // Plays pElement once (-1 shows nothing), then loops animation pThenAnim (-1 none)
    public void playOnce(int pElement, int pThenAnim, int pFacing)
    {
        currentFrame = pElement;
        animTime = stage.frameTime;
        nextAnim = pThenAnim;
        animFacing = pFacing;
        syncEnabled = false;
    }

    // Element of animation pAnim for a facing (0 right, 1 left), -1 none
    public int frameFor(int pAnim, int pFacing)
    {
        short[] anims = GameData.elementGroups[spriteIndex];
        if (pAnim < 0 || pAnim >= anims.length)
            return -1;
        int anim = anims[pAnim];
        // Ids 346 to 460 name a group of elements, one for each facing: 350 reads group 4.
        if (anim < 346 || anim >= 461)
            return anim;
        short[] facings = GameData.elementGroups[anim - 346];
        // A facing past the group falls back to facing 0.
        return facings[pFacing > 0 && pFacing < facings.length ? pFacing : 0];
    }

    public void setRoute(int pRoute, int pMode)
    {
        routeId = pRoute;
        routeMode = pMode;
    }

    public void followRoute()
    {
        routePoint = 0;
        routeStep = 1;
    }

    // Turns the wanted direction into motion; on a route, walks to its next column (mode 2: back and forth)
    public void steer()
    {
        short[] route = routeId >= 0 && GameStage.routes != null
            && routeId < GameStage.routes.length ? GameStage.routes[routeId] : null;
        if (route == null || routeMode == 0) {
            // the motion it gave stops with the direction; a motion set by moveX alone stays
            boolean steering = direction[0] != 0 || direction[1] != 0;
            if (steering || steered) {
                moveX(direction[0]);
                moveY(direction[1]);
            }
            steered = steering;
            return;
        }
        int points = route.length / 2;
        // Routes are pairs; only the first of each, a column, is read.
        int target = route[routePoint * 2] * GameStage.tileWidth + GameStage.tileWidth / 2;
        // Within one frame's step counts as arrived, so the actor does not overshoot and turn
        // back.
        if (Math.abs(target - position[0]) <= moveStep * GameScreen.frameDelta) {
            // Mode 2 turns back at an end. Other modes set -routeStep, which the next line turns
            // into point 0: the route starts over.
            if (routePoint + routeStep < 0 || routePoint + routeStep >= points) {
                if (routeMode == 2)
                    routeStep = -routeStep;
                else
                    routePoint = -routeStep;
            }
            routePoint = Math.max(0, Math.min(points - 1, routePoint + routeStep));
            target = route[routePoint * 2] * GameStage.tileWidth + GameStage.tileWidth / 2;
        }
        direction[0] = target > position[0] ? moveStep : -moveStep;
        moveX(direction[0]);
    }

    // Eases a standing actor to the centre of its column
    public void alignToGrid()
    {
        if (motion[0] != 0)
            return;
        int centre = position[0] / GameStage.tileWidth * GameStage.tileWidth + GameStage.tileWidth / 2;
        // Moves at least 100 units a ms, capped so it stops exactly on the centre.
        int step = Math.max(moveStep, 100) * GameScreen.frameDelta;
        position[0] += Math.max(-step, Math.min(step, centre - position[0]));
    }

    // A holding shot spreads to a pTarget wide blast
    public void applyTarget(int pTarget)
    {
        size[0] = pTarget;
        size[1] = pTarget;
    }

    // A holding shot stops where it is
    public void lockTarget(int pTarget)
    {
        moveX(0);
        moveY(0);
        velocity[0] = 0;
        velocity[1] = 0;
    }

    public int getCenter(int pAxis)
    {
        return position[pAxis];
    }

    public int getStartEdge(int pAxis)
    {
        return position[pAxis] - size[pAxis] / 2;
    }

    public int getEndEdge(int pAxis)
    {
        // Start and end edges hold size units even for odd sizes: size 5 at 0 spans -2 to 2.
        return position[pAxis] + size[pAxis] - size[pAxis] / 2 - 1;
    }

    // The feet on the vertical axis
    public int getAnchor(int pAxis)
    {
        return pAxis == 1 ? getStartEdge(1) : position[0];
    }

    public boolean canMove()
    {
        return diedAt == -1L;
    }

    // Another actor that overlaps this one and is still in the room
    public boolean isValidTarget(MapActor pTarget)
    {
        if (pTarget == this || pTarget.queued || !pTarget.visible
            || pTarget.diedAt != -1L || diedAt != -1L)
            return false;
        // Overlap is inclusive: touching edges count.
        for (int axis = 0; axis < 2; axis++)
            if (pTarget.getStartEdge(axis) > getEndEdge(axis)
                || getStartEdge(axis) > pTarget.getEndEdge(axis))
                return false;
        return true;
    }

    // Bumped into a tile of weight pCode (99 = the pipe) while moving pDelta on pAxis
    public void onBump(int pCode, long pTime, int pDelta, int pAxis)
    {
        velocity[pAxis] = 0;
        if (pAxis == 1 && pDelta < 0) {
            // A downward bump is a landing, which also records the standing position.
            onGround = true;
            fixedPos[0] = position[0];
            fixedPos[1] = position[1];
        }
    }

    // Touches pOther
    public void onTouch(MapActor pOther, long pNow, long pElapsed)
    {
    }

    // Dies
    public void kill(long pTime)
    {
        diedAt = pTime;
    }

    // Spawns effect template pTemplate from this actor (slot 1: at its front)
    public void emitEffect(long pTime, int pSlot, int pTemplate)
    {
        nextActionTime = pTime + spawnDelay;
        MapActor effect = stage.createFromRecord(GameStage.effects[pTemplate]);
        copyStateTo(effect);
        int side = effect.motionX() < 0 ? -1 : 1;
        // The offset goes out on the side the effect moves toward; slot 1 adds half this actor's
        // width.
        effect.setPosition(effect.position[0] + side * (effect.waypoint[0] + pSlot * size[0] / 2),
                        effect.position[1] + effect.waypoint[1]);
        stage.queueActor(effect);
    }

    public void render(Graphics pGraphics, long pNow)
    {
        if (visible)
            GameScreen.drawElement(pGraphics, GameScreen.frameDelta, currentFrame,
                                   GameStage.toScreenX(position[0]),
                                   GameStage.toScreenY(position[1]),
                                   pNow - animTime, syncEnabled);
    }

    // Moves by motion and velocity over pElapsed ms; against the map unless canMove() is false
    public void tick(long pNow, long pElapsed)
    {
        int time = (int) pElapsed;
        // Forces are in units per second: force 2000 over 16 ms adds 32 to the velocity.
        velocity[0] += force[0] * time / 1000;
        // Falling speed is capped at 3000 units a ms.
        velocity[1] = Math.max(velocity[1] + force[1] * time / 1000, -3000);
        if (!canMove()) {
            // a free move lasts a frame: what moves freely sets its velocity each frame
            position[0] += (motion[0] + velocity[0]) * time;
            position[1] += (motion[1] + velocity[1]) * time;
            velocity[0] = 0;
            velocity[1] = 0;
            return;
        }
        if (isLocked())
            return;
        // onGround holds only if a downward move hits a floor this frame, so standing needs a
        // downward push each frame.
        onGround = false;
        // x moves before y, each checked against the map on its own.
        stage.moveActor(this, (motion[0] + velocity[0]) * time, 0, pNow);
        stage.moveActor(this, (motion[1] + velocity[1]) * time, 1, pNow);
        tileCell[0] = position[0] / GameStage.tileWidth;
        tileCell[1] = position[1] / GameStage.tileHeight;
    }

    // Friction, before the frame's pushes act
    public void applyPush(long pNow)
    {
        // Only horizontal speed slows, a quarter a frame: 1000 goes to 750.
        velocity[0] = velocity[0] * 3 / 4;
    }

    public void endFrame(long pNow, long pElapsed)
    {
        // Forces last a single frame; they are applied again each frame.
        force[0] = 0;
        force[1] = 0;
        updated = false;
        if (!syncEnabled
            && pNow - animTime >= GameScreen.computeDuration(currentFrame)) {
            if (nextAnim >= 0)
                playAnim(nextAnim, animFacing);
            else
                currentFrame = -1;
            syncEnabled = true;
        }
    }
}
