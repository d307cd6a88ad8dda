/*
 * A map actor whose inherited state and kind values pick its role: the player, a cursor, a thrown
 * flex that patrols, held items, pushed blocks and attack emitters. Each frame updateBehavior
 * reads keys and moves the actor, update picks the next animation and applies recoil, gravity and
 * push forces, and endFrame clears the per-frame input. onBump and onTouch react to contacts, and
 * kill, setHp and damage remove actors. The player, the cursor and the flex coordinate through the
 * player's plannedAt, pursuing, lunging and waiting fields and through the two shared static
 * actors, which the player's action key queues.
 */
import javax.microedition.lcdui.Graphics;

public final class ChaserUnit extends MapActor {
   /**
    * Animation state wanted for this frame. update passes it to playAnim only when it differs from
    * sentState or when facing differs from sentFacing.
    */
   public int nextState;
   public int sentState;
   public int sentFacing;
   /**
    * State of the actor that copyStateTo copied from. isParked, isValidTarget and onTouch read it.
    */
   public int prevState;
   /**
    * 0 and 1 are the two horizontal sides; updateFacing sets 1 when the x direction is negative.
    */
   public int facing = 0;
   public boolean ready;
   public int pendingTarget;
   /**
    * -1 while the item is not held. The first kill call on a state-2 actor with a pendingTarget
    * stores the time here.
    */
   public long holdStart;
   public boolean attackPending;
   public int spareCounter;
   public int phase;
   public int bumpForce;
   public int hp;
   public int effectId;
   /**
    * pushX is rebuilt from pushStepX in applyPush and cleared in endFrame. pushY decays gradually
    * instead.
    */
   public int pushX;
   public int pushY;
   public int pushStepX;
   public int pushStepY;
   /**
    * Recoil set on a hit. update fades it over recoilTime and onBump trims it on contact.
    */
   public int recoilX;
   public int recoilY;
   public int recoilTime;
   public int recoilElapsed;
   public int abilityFlags;
   public int inputMask;
   public boolean turnPending;
   public boolean pathClear;
   public boolean pursuing;
   public boolean lunging;
   /**
    * Lunge endpoints are stored as fixedPos divided by 10000. The flex stores plain coordinates
    * here, and pushed blocks use targetX as a plain x to stop at.
    */
   public int homeX;
   public int homeY;
   public int targetX;
   public int targetY;
   public int lungeElapsed;
   public int lungeDuration;
   /**
    * -1 means nothing is planned, -2 asks update to reset the player's animation, and any other
    * value is the time throwFlex ran.
    */
   public long plannedAt;
   public boolean waiting;
   /**
    * Shared actors that the player's action key positions and queues. Both are cast to ChaserUnit
    * wherever they are used.
    */
   public static MapActor cursorEntity;
   public static MapActor flexEntity;
   public boolean followsTarget;
   public boolean autoFire;
   public int mode;
   public int spawnX;
   public int spawnY;
   public boolean blocking;

   public final void reset() {
      this.resetState();
   }

   /**
    * Clears motion, push, recoil, lunge and plan fields, then applies setup for the current state.
    * Case 5 falls through into the empty cases 1 and 4. The spawn point is recorded last so it
    * reflects any route step taken in cases 3 and 5.
    */
   private void resetState() {
      this.motionState = 1;
      this.solid = false;
      this.facing = 0;
      this.attackPending = false;
      this.nextState = 2;
      this.sentState = 2;
      this.playAnim(2, 0);
      this.recoilY = this.recoilX = this.pushStepY = this.pushStepX = this.pushY = this.pushX = 0;
      this.recoilElapsed = this.recoilTime = 0;
      this.pursuing = false;
      this.lunging = false;
      this.lungeElapsed = 0;
      this.lungeDuration = 0;
      this.abilityFlags = 0;
      this.plannedAt = -1L;
      this.waiting = false;
      this.pathClear = false;
      this.turnPending = false;
      switch(this.state) {
      case 0:
         this.startTime = 0L;
         this.solid = true;
         this.ready = true;
         // setHp writes only while hp is at most 1000, so an hp already above that is left
         // unchanged.
         this.setHp(1);
         this.mode = 1;
         break;
      case 2:
         this.ready = true;
         this.holdStart = -1L;
         break;
      case 3:
         this.attackFlag = 1;
         if (this.mode == 1) {
            this.setRoute(this.routeId, 2);
            this.followRoute();
         }
         break;
      case 5:
         if (this.mode == 1) {
            this.setRoute(this.routeId, 2);
            this.followRoute();
         }
         this.ready = true;
         if (this.kind == 5) {
            // An even random value gives facing 1; any other value gives 0.
            this.facing = GameUtils.nextRandom() % 2 == 0 ? 1 : 0;
         }
      case 1:
      case 4:
      }

      // Mode-0 actors are pinned back to this spawn point every update.
      this.spawnX = this.getX();
      this.spawnY = this.getY();
   }

   public final void update(long now) {
      // A dead actor keeps only a scripted vertical velocity: positive for the first 200 ms after
      // diedAt, then negative, the same sign as the gravity force applied below. State-5 actors
      // get no vertical velocity at all.
      if (this.diedAt != -1L) {
         this.velocity[0] = 0;
         if (this.state != 5) {
            long sinceLock = now - this.diedAt;
            this.velocity[1] = sinceLock < 200L ? 2000 : -2000;
         } else {
            this.velocity[1] = 0;
         }
      } else {
         switch(this.state) {
         case 0:
            this.steer();
            if (this.kind == 1) {
               this.nextState = this.pathClear ? 0 : 1;
            }
            break;
         case 2:
            // The first kill call only starts the hold and leaves diedAt at -1. This second call,
            // on the next update, finishes the kill when pendingTarget is still non-negative.
            if (this.holdStart != -1L) {
               this.kill(now);
            }
            break;
         case 3:
            this.nextState = 2;
            switch(this.phase) {
            case 0:
               // Mode 0 pins the actor to its spawn point, mode 2 stops it, and any other mode
               // follows its route and shows state 1 while moving horizontally.
               if (this.mode == 0) {
                  this.setX(this.spawnX);
                  this.setY(this.spawnY);
               } else if (this.mode == 2) {
                  this.moveX(0);
                  this.moveY(0);
               } else {
                  this.steer();
                  if (this.motionX() != 0) {
                     this.nextState = 1;
                  }
               }
            // Empty case, reached only by falling through from phase 0.
            case 1:
            }

            if (this.state == 3 && this.kind == 6 && PuzzleLevel.countdownStart != -1L) {
               this.nextState = 0;
            }
            break;
         case 5:
            if (this.kind == 5) {
               // Picks state 2 when falling while off the ground, or when inputMask has bit 4 set
               // with bits 8 and 16 clear.
               if (this.velocity[1] < 0 && !this.onGround || (this.inputMask & 28) == 4) {
                  this.nextState = 2;
               } else {
                  this.nextState = 1;
               }
            }

            this.moveX(0);
            this.moveY(0);
            if (this.mode == 1) {
               this.steer();
            } else if (this.mode == 0) {
               this.setX(this.spawnX);
               this.setY(this.spawnY);
            } else if (this.kind == 3 || this.kind == 4) {
               this.moveX(this.direction[0]);
               this.moveY(this.direction[1]);
            }
         }

         this.updateFacing();
         // attackPending is raised for one updateBehavior pass. In state 3 it plays state 4 once,
         // then goes back to sentState, and returns early, so this frame applies no forces and no
         // animation sync.
         if (this.attackPending && !this.stage.isInDialogue()) {
            switch(this.state) {
            case 3:
               this.playOnce(this.frameFor(this.nextState = 4, this.facing), this.sentState, this.facing);
               if (this.effectId >= 0) {
                  this.emitEffect(now, 1, this.effectId);
               }
               return;
            default:
               if (this.effectId >= 0) {
                  this.emitEffect(now, 1, this.effectId);
               }
            }
         }

         // The cursor and the flex (state 0, kinds 1 and 2) get no recoil, gravity or push.
         if (this.state != 0 || this.kind != 1 && this.kind != 2) {
            if (this.recoilTime > 0) {
               // x recoil falls linearly to half its start value and y recoil falls to zero. With
               // recoilX 500, recoilTime 500 and recoilElapsed 250, the x step is
               // 500*(1000-250)/1000 = 375.
               int recoilStepX = this.recoilX * (this.recoilTime * 2 - this.recoilElapsed) / (this.recoilTime * 2);
               int recoilStepY = this.recoilY * (this.recoilTime - this.recoilElapsed) / this.recoilTime;
               this.applyForce(recoilStepX, 0);
               this.applyForce(recoilStepY, 1);
               this.recoilElapsed += GameScreen.frameDelta;
               if (this.recoilElapsed >= this.recoilTime) {
                  this.recoilX = 0;
                  this.recoilY = 0;
                  this.recoilTime = 0;
                  this.recoilElapsed = 0;
               }
            }

            // gravity unless a lunge is carrying the unit
            if (!this.lunging) {
               this.applyForce(-2000, 1);
            }

            this.applyForce(this.pushX, 0);
            // Vertical push is held back while a recoil is running, so the two do not stack.
            if (this.recoilTime == 0) {
               this.applyForce(this.pushY, 1);
            }
         }

         // Player animation priority runs from pursuing, to lunging, to a planned throw, to rising
         // (4), to falling while off the ground (5).
         if (this.state == 0 && this.kind == 0) {
            if (this.pursuing) {
               this.nextState = 6;
            } else if (this.lunging) {
               this.nextState = 7;
            } else if (this.plannedAt != -1L) {
               long sincePlan;
               // The throw pose plays only on the tick whose time equals plannedAt, which is the
               // tick throwFlex ran on. -2 comes from abort and restores the idle state 2.
               if ((sincePlan = now - this.plannedAt) == 0L) {
                  this.playOnce(this.frameFor(8, this.facing), 9, this.facing);
               } else if (this.plannedAt == -2L) {
                  this.playAnim(this.nextState = 2, this.facing);
                  this.plannedAt = -1L;
               }
            } else if (this.velocity[1] > 0) {
               this.nextState = 4;
            } else if (this.velocity[1] < 0 && !this.onGround) {
               this.nextState = 5;
            }
         }

         if (this.syncEnabled && (this.nextState != this.sentState || this.facing != this.sentFacing)) {
            this.playAnim(this.nextState, this.facing);
            this.sentState = this.nextState;
            this.sentFacing = this.facing;
         }

      }
   }

   /**
    * Only a movement whose horizontal part is at least as large as its vertical part changes
    * facing. A zero or mostly vertical direction keeps the last facing.
    */
   private void updateFacing() {
      int absDirX = Math.abs(this.direction[0]);
      int absDirY = Math.abs(this.direction[1]);
      if (absDirX != 0 || absDirY != 0) {
         if (absDirX >= absDirY) {
            this.facing = this.direction[0] < 0 ? 1 : 0;
         }

      }
   }

   /**
    * Tests tile flag bits by role: bit 16 for states 0 and 3, and bit 4 or bit 8 for pushed kinds
    * 3 and 4. Kind 5 is pushed by any tile. Other state-5 kinds fall out of the inner switch into
    * default and return false.
    */
   public final boolean isPushedBy(int tileFlags) {
      switch(this.state) {
      case 0:
      case 3:
         if ((tileFlags & 16) != 0) {
            return true;
         }
         return false;
      case 5:
         switch(this.kind) {
         case 3:
            if ((tileFlags & 4) != 0) {
               return true;
            }
            return false;
         case 4:
            if ((tileFlags & 8) != 0) {
               return true;
            }
            return false;
         case 5:
            return true;
         }
      default:
         return false;
      }
   }

   /**
    * Seeds target as a copy of this actor. It gets the same place and facing, and its motion is
    * one moveStep toward that facing. A facing other than 0 or 1 leaves it motionless with facing
    * 0.
    */
   public final void copyStateTo(MapActor target) {
      ChaserUnit copy = (ChaserUnit)target;
      copy.facing = this.facing;
      copy.setPosition(this.getX(), this.getY());
      copy.prevState = this.state;
      copy.moveX(0);
      copy.moveY(0);
      int step = copy.moveStep;
      switch(this.facing) {
      case 0:
         copy.moveX(step);
         break;
      case 1:
         copy.moveX(-step);
         break;
      default:
         copy.facing = 0;
      }

      copy.direction[0] = copy.motionX();
      copy.direction[1] = copy.motionY();
      // A state-2 copy made from a state-5 actor is marked as coming from state 0, which makes
      // isParked true for it.
      if (this.state == 5 && copy.state == 2) {
         copy.prevState = 0;
      }

   }

   /**
    * Starts a 500 ms lunge from lungeElapsed 0. updateBehavior interpolates the player between
    * home and target over that time.
    */
   private static void startLunge() {
      ChaserUnit player;
      (player = (ChaserUnit)GameStage.getInstance().getPlayer()).lunging = true;
      player.lungeElapsed = 0;
      player.lungeDuration = 500;
   }

   // Checks that the player can reach the tile in tileCell along a straight line of tiles.
   private boolean isPathClear(boolean recompute) {
      // With recompute, tileCell becomes the tile under the centre of the bounding box. Otherwise
      // the tileCell already stored is used.
      if (recompute) {
         int startX = this.getStartEdge(0);
         int endX = this.getEndEdge(0);
         int startY = this.getStartEdge(1);
         int endY = this.getEndEdge(1);
         this.tileCell[0] = (startX + endX) / GameStage.tileWidth / 2;
         this.tileCell[1] = (startY + endY) / GameStage.tileHeight / 2;
      }

      // Row 0 is rejected because the check at the end reads the row tileCell[1] - 1.
      if (this.tileCell[0] >= 0 && this.tileCell[0] < GameStage.tileTypes[0].length && this.tileCell[1] >= 1 && this.tileCell[1] < GameStage.tileTypes.length) {
         ChaserUnit player = (ChaserUnit)GameStage.getInstance().getPlayer();
         int tile = GameStage.tileTypes[this.tileCell[1]][this.tileCell[0]];
         if ((GameStage.tileFlags[tile] & 2) != 0) {
            player.homeX = player.fixedPos[0] / 10000;
            player.homeY = player.fixedPos[1] / 10000;
            // The target x is the tile's left edge plus half the player's width, and the target y
            // is the tile's top row line minus half the player's height. Both are stored divided
            // by 10000, like home.
            player.targetX = (this.tileCell[0] * GameStage.tileWidth + player.size[0] / 2) / 10000;
            player.targetY = (this.tileCell[1] * GameStage.tileHeight - player.size[1] / 2) / 10000;
            int fromX = player.homeX * 10000 / GameStage.tileWidth;
            int fromY = player.homeY * 10000 / GameStage.tileHeight;
            int toX = player.targetX * 10000 / GameStage.tileWidth;
            int toY = 1 + player.targetY * 10000 / GameStage.tileHeight;
            // A target in the same column that is not past the player's row is rejected.
            if (fromX == toX && fromY >= toY) {
               return false;
            } else {
               boolean horizontal;
               int span;
               // Walks one tile at a time along the longer axis and interpolates the other axis
               // with integer division, stopping before the target tile. From (2,5) to (6,3), the
               // span is 4 and the tiles checked are (2,5), (3,5), (4,4) and (5,4).
               if (horizontal = Math.abs(toX - fromX) >= Math.abs(toY - fromY)) {
                  if ((span = Math.abs(toX - fromX)) > 0) {
                     int row;
                     int column;
                     if (toX > fromX) {
                        for(column = fromX; column < toX; ++column) {
                           row = fromY + (toY - fromY) * (column - fromX) / span;
                           if (GameStage.tileCost(column, row) >= 2 && !GameStage.isOpenTile(column, row)) {
                              return false;
                           }
                        }
                     } else {
                        for(column = fromX; column > toX; --column) {
                           row = fromY + (toY - fromY) * (fromX - column) / span;
                           if (GameStage.tileCost(column, row) >= 2 && !GameStage.isOpenTile(column, row)) {
                              return false;
                           }
                        }
                     }
                  }
               } else if ((span = Math.abs(toY - fromY)) > 0) {
                  int column;
                  int row;
                  if (toY > fromY) {
                     for(row = fromY; row < toY; ++row) {
                        column = fromX + (toX - fromX) * (row - fromY) / span;
                        if (GameStage.tileCost(column, row) >= 2 && !GameStage.isOpenTile(column, row)) {
                           return false;
                        }
                     }
                  } else {
                     for(row = fromY; row > toY; --row) {
                        column = fromX + (toX - fromX) * (fromY - row) / span;
                        if (GameStage.tileCost(column, row) >= 2 && !GameStage.isOpenTile(column, row)) {
                           return false;
                        }
                     }
                  }
               }

               // The tile in the row next to the target, on the lower-index side, must also have a
               // weight below 2.
               int tileBelow = GameStage.tileTypes[this.tileCell[1] - 1][this.tileCell[0]];
               if (GameStage.tileWeights[tileBelow] >= 2) {
                  return false;
               } else {
                  return true;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Clears waiting and stamps the player's plannedAt so update plays the throw pose on this exact
    * tick. It then queues the flex at the player with the same facing, and its home there is where
    * its three-tile patrol is measured from.
    */
   private void throwFlex(long planTime) {
      this.waiting = false;
      ChaserUnit player;
      (player = (ChaserUnit)GameStage.getInstance().getPlayer()).plannedAt = planTime;
      ChaserUnit flex = (ChaserUnit)flexEntity;
      int x = player.getX();
      int y = player.getY();
      flex.homeX = x;
      flex.homeY = y;
      flex.setPosition(x, y);
      flex.facing = player.facing;
      GameStage.getInstance().queueActor(flex);
   }

   public final void updateBehavior(long now, long elapsed) {
      switch(this.state) {
      case 0:
         switch(this.kind) {
         case 0:
            // Direction and attackPending are cleared on each call, so walking lasts only while a
            // key is held.
            this.direction[0] = 0;
            this.direction[1] = 0;
            this.attackPending = false;
            if (this.syncEnabled) {
               this.nextState = 2;
               if (this.lunging) {
                  // Position is interpolated as home + (target - home) * elapsed / duration and
                  // scaled back by 10000. tileCell follows so tile checks stay current during the
                  // lunge.
                  this.lungeElapsed = (int)(this.lungeElapsed + elapsed);
                  if (this.lungeElapsed < this.lungeDuration) {
                     int lungeX = (this.homeX + (this.targetX - this.homeX) * this.lungeElapsed / this.lungeDuration) * 10000;
                     int lungeY = (this.homeY + (this.targetY - this.homeY) * this.lungeElapsed / this.lungeDuration) * 10000;
                     this.setFixed(lungeX, 0);
                     this.setFixed(lungeY, 1);
                     this.moveX(0);
                     this.moveY(0);
                     this.tileCell[0] = this.position[0] / GameStage.tileWidth;
                     this.tileCell[1] = this.position[1] / GameStage.tileHeight;
                  } else {
                     // After the duration the player is held at the target until five quarters of
                     // it have passed, e.g. 625 ms for 500, and only then is lunging cleared.
                     // canMove refuses movement for that whole span.
                     if (this.lungeElapsed >= this.lungeDuration * 5 / 4) {
                        this.lungeDuration = 0;
                        this.lungeElapsed = 0;
                        this.lunging = false;
                     }

                     this.setFixed(this.targetX * 10000, 0);
                     this.setFixed(this.targetY * 10000, 1);
                     this.moveX(0);
                     this.moveY(0);
                     this.tileCell[0] = this.position[0] / GameStage.tileWidth;
                     this.tileCell[1] = this.position[1] / GameStage.tileHeight;
                  }
               }

               // Input is read only when no pursuit, lunge or modal is running. When both
               // direction keys are held, the later check for bit 8 wins.
               if (!this.pursuing && !this.lunging && GameStage.getInstance().modalTime == -1L && GameStage.getInstance().modalState == -1) {
                  if (((PuzzleLevel)GameStage.getInstance()).idleTimer == -1L) {
                     ((PuzzleLevel)GameStage.getInstance()).idleTimer = 0L;
                  }

                  if ((GameScreen.heldKeys & 4) != 0) {
                     ((PuzzleLevel)GameStage.getInstance()).idleTimer = -2L;
                     this.direction[0] = -this.moveStep;
                     this.facing = 1;
                     this.nextState = 1;
                  }

                  if ((GameScreen.heldKeys & 8) != 0) {
                     ((PuzzleLevel)GameStage.getInstance()).idleTimer = -2L;
                     this.direction[0] = this.moveStep;
                     this.facing = 0;
                     this.nextState = 1;
                  }

                  // The action key either places the cursor, when ability bit 2 is set, or marks a
                  // throw that runs in the same pass. A throw is blocked while one is waiting or
                  // planned.
                  if (!this.waiting && this.plannedAt == -1L && (GameScreen.pressedKeys & 16) != 0) {
                     ((PuzzleLevel)GameStage.getInstance()).idleTimer = -2L;
                     if ((this.abilityFlags & 2) != 0) {
                        this.pursuing = true;
                        int dropX = GameStage.getInstance().getPlayer().getX();
                        if (this.facing == 1) {
                           --dropX;
                        }

                        int dropY = GameStage.getInstance().getPlayer().getY();
                        // The cursor starts one tile off the player on the y axis and one unit
                        // left when facing 1. Its pursuing flag is cleared so it can record
                        // whether it has been moved.
                        cursorEntity.setPosition(dropX, dropY + GameStage.tileHeight);
                        GameStage.getInstance().queueActor(cursorEntity);
                        GameStage.getInstance().focusActor = cursorEntity;
                        ((ChaserUnit)cursorEntity).pursuing = false;
                     } else {
                        this.waiting = true;
                     }
                  }

                  // waiting can also be set by the cursor, which makes the throw run on the
                  // player's next pass.
                  if (this.waiting) {
                     this.throwFlex(now);
                  }
               }

               // Set only when syncEnabled; otherwise this case returns without marking the actor
               // updated.
               this.updated = true;
            }
            return;
         case 1: {
            ChaserUnit player;
            // Cancels the cursor as soon as the player is dead, pushed or recoiling, and hands
            // focus back.
            if ((player = (ChaserUnit)GameStage.getInstance().getPlayer()).diedAt != -1L || player.pushX != 0 || player.pushY != 0 || player.recoilX != 0 || player.recoilY != 0 || player.diedAt != -1L) {
               player.pursuing = false;
               GameStage.getInstance().dequeueActor(this);
               GameStage.getInstance().focusActor = null;
               return;
            }

            this.moveX(0);
            this.moveY(0);
            int playerX = player.fixedPos[0];
            int playerY = player.fixedPos[1];
            // The player turns to face the cursor, and the path to the cursor's tile is re-checked
            // each frame.
            player.facing = playerX > this.getX() ? 1 : 0;
            this.pathClear = this.isPathClear(true);
            int step = this.moveStep;
            // Horizontal movement keeps the cursor inside the map by half a tile plus one step and
            // within six tiles of the player. Vertical movement keeps its y between the player's y
            // and six tiles past it.
            if ((GameScreen.heldKeys & 4) != 0 && this.getX() > GameStage.tileWidth / 2 + step && playerX - this.getX() <= GameStage.tileWidth * 6) {
               this.pursuing = true;
               this.facing = 1;
               this.nextState = 1;
               this.velocity[0] = -step;
            }

            if ((GameScreen.heldKeys & 8) != 0 && this.getX() < GameStage.tileTypes[0].length * GameStage.tileWidth - GameStage.tileWidth / 2 - step && this.getX() - playerX <= GameStage.tileWidth * 6) {
               this.pursuing = true;
               this.facing = 0;
               this.nextState = 1;
               this.velocity[0] = step;
            }

            if ((GameScreen.heldKeys & 2) != 0 && this.getY() > GameStage.tileHeight / 2 + step && playerY - this.getY() <= 0) {
               this.pursuing = true;
               this.facing = 0;
               this.nextState = 1;
               this.velocity[1] = -step;
            }

            if ((GameScreen.heldKeys & 1) != 0 && this.getY() < GameStage.tileTypes.length * GameStage.tileHeight - GameStage.tileHeight / 2 - step && this.getY() - playerY <= GameStage.tileHeight * 6) {
               this.pursuing = true;
               this.facing = 1;
               this.nextState = 1;
               this.velocity[1] = step;
            }

            if ((GameScreen.pressedKeys & 16) != 0) {
               // Bit 16 is removed from both key sets, so the player's own pass does not also act
               // on this press.
               GameScreen.pressedKeys &= -17;
               GameScreen.heldKeys &= -17;
               // A clear path starts the lunge. An unmoved cursor with no clear path asks the
               // player to throw the flex instead. Either way the cursor is removed.
               if (this.pathClear) {
                  startLunge();
               } else if (!this.pursuing) {
                  player.waiting = true;
               }

               player.pursuing = false;
               GameStage.getInstance().dequeueActor(this);
               GameStage.getInstance().focusActor = null;
            }
            break;
         }
         case 2: {
            ChaserUnit player;
            if ((player = (ChaserUnit)GameStage.getInstance().getPlayer()).diedAt != -1L) {
               this.abort();
               return;
            }

            // A turn requested last frame, by a patrol limit, a bump or a touch, is applied here,
            // before moving.
            if (this.turnPending) {
               this.turnAround();
            }

            // The flex stays on the player's row. It walks up to three tiles from home, turns
            // around (which sets pursuing), and on the way back is aborted once it reaches or
            // passes the player's x.
            this.setY(player.getY());
            this.moveY(0);
            this.tileCell[1] = this.position[1] / GameStage.tileHeight;
            switch(this.facing) {
            case 0:
               if (this.pursuing && this.getX() >= player.getX()) {
                  break;
               }

               this.moveX(this.moveStep);
               if (this.getX() >= this.homeX + GameStage.tileWidth * 3) {
                  if (!this.pursuing) {
                     this.requestTurn();
                     return;
                  }
                  break;
               }
               return;
            case 1:
               if (this.pursuing && this.getX() <= player.getX()) {
                  break;
               }

               this.moveX(-this.moveStep);
               if (this.getX() <= this.homeX - GameStage.tileWidth * 3) {
                  if (!this.pursuing) {
                     this.requestTurn();
                     return;
                  }

                  this.abort();
                  return;
               }
               return;
            default:
               return;
            }

            this.abort();
            return;
         }
         }
         break;
      case 3:
         this.attackPending = false;
         // Without an attack flag and an effect, the emitter is held in phase 0. attackPending is
         // cleared at the top of each pass, so it stays true only until the next one.
         boolean canAttack = this.attackFlag != 0 && this.effectId >= 0;
         if (!canAttack) {
            this.phase = 0;
         }

         switch(this.phase) {
         case 0:
            if (this.mode == 1) {
               this.alignToGrid();
            }

            // Once nextActionTime has passed, the attack is flagged and the phase goes to 2, which
            // drops back to 0 on the next pass.
            if (canAttack && this.nextActionTime < now) {
               this.attackPending = true;
               this.phase = 2;
               return;
            }
            break;
         case 2:
            this.phase = 0;
         }
         break;
      case 5:
         if (this.mode == 1) {
            this.alignToGrid();
         }

         // A pushed block stops and ends its slide when it reaches or passes targetX in the
         // direction it is moving.
         if ((this.kind == 3 || this.kind == 4) && this.pursuing && (this.direction[0] < 0 && this.getX() <= this.targetX || this.direction[0] > 0 && this.getX() >= this.targetX)) {
            this.pursuing = false;
            this.direction[0] = 0;
         }
      }

      return;
   }

   public final boolean canCollide(MapActor other) {
      ChaserUnit unit = (ChaserUnit)other;
      return this.solid || unit.solid || this.isParked() || unit.isParked();
   }

   public final boolean isBlocking() {
      return this.solid || this.isParked();
   }

   /**
    * Parked means a state-2 copy made from state 0, or the flex itself. Both block and collide
    * like solid actors.
    */
   private boolean isParked() {
      return this.state == 2 && this.prevState == 0 || this.state == 0 && this.kind == 2;
   }

   public final boolean isActive() {
      return this.state == 0 && this.kind != 1 || this.state == 2;
   }

   public final boolean canMove() {
      if (this.diedAt != -1L) {
         return false;
      } else {
         boolean movable = super.canMove();
         if (movable && this.state == 0) {
            switch(this.kind) {
            case 0:
               // lungeDuration stays positive through the five-quarters hold, so the player cannot
               // move for the whole lunge.
               if (this.lungeDuration > 0) {
                  return false;
               }
               break;
            case 1:
               return false;
            }
         }

         return movable;
      }
   }

   public final boolean canTarget(MapActor target) {
      ChaserUnit other = (ChaserUnit)target;
      switch(this.state) {
      case 0:
         if (this.kind != 1) {
            return true;
         }

         return false;
      case 2:
         if (other.state != 0) {
            return true;
         }

         return false;
      default:
         return false;
      }
   }

   public final boolean isValidTarget(MapActor target) {
      if (!super.isValidTarget(target)) {
         return false;
      } else {
         ChaserUnit other = (ChaserUnit)target;
         switch(this.state) {
         case 0:
            switch(this.kind) {
            case 0:
               // The player targets any state-3 actor, and any state-2 actor not copied from state
               // 0 unless it is held with a non-negative pendingTarget.
               if ((other.state != 2 || other.prevState == this.state && (other.holdStart == -1L || other.pendingTarget < 0)) && other.state != 3) {
                  return false;
               }

               return true;
            case 2:
               // A returning flex targets only the player. An outgoing one targets what the player
               // would, plus pushed blocks of kinds 3 and 4.
               if ((!this.pursuing || other.state != 0 || other.kind != 0) && (this.pursuing || (other.state != 2 || other.prevState == this.state && (other.holdStart == -1L || other.pendingTarget < 0)) && other.state != 3 && (other.state != 5 || other.kind != 3 && other.kind != 4))) {
                  return false;
               }

               return true;
            default:
               return false;
            }
         case 2:
            // A state-2 actor copied from state 0 targets ready state-3 actors, and state-5 actors
            // that follow targets when its bumpForce is positive.
            if ((other.state != 3 || !other.ready || this.prevState != 0) && (other.state != 5 || !other.followsTarget || this.prevState != 0 || this.bumpForce <= 0)) {
               return false;
            }

            return true;
         default:
            return false;
         }
      }
   }

   public final int priority() {
      return this.state == 3 && this.kind == 6 || this.state == 0 && this.kind != 2 ? 1 : 0;
   }

   private void requestTurn() {
      this.turnPending = true;
   }

   private void turnAround() {
      this.turnPending = false;
      this.pursuing = true;
      if (this.facing == 1) {
         this.facing = 0;
      } else {
         this.facing = 1;
      }

   }

   /**
    * When the queued flag is clear, removes this actor and sets the player's plannedAt to -2,
    * which update uses to reset the player's animation.
    */
   private void abort() {
      if (!this.queued) {
         ChaserUnit player = (ChaserUnit)GameStage.getInstance().getPlayer();
         GameStage.getInstance().dequeueActor(this);
         player.plannedAt = -2L;
      }

   }

   public final void onBump(int eventCode, long time, int delta, int axis) {
      // A vertical bump with negative delta and an event code of 2 or more stops vertical motion.
      if (axis == 1 && delta < 0 && eventCode >= 2) {
         this.moveY(0);
      }

      dispatch:
      switch(this.state) {
      case 0:
         switch(this.kind) {
         case 0:
            if (PuzzleLevel.countdownStart != -1L) {
               int cellX = this.fixedPos[0] / GameStage.tileWidth;
               int cellY = this.fixedPos[1] / GameStage.tileHeight;
               // During the countdown, the player reaching the exit, judged by its stored tile or
               // by fixedPos, advances the level.
               if (this.tileCell[0] == GameStage.exitX && this.tileCell[1] == GameStage.exitY || cellX == GameStage.exitX && cellY == GameStage.exitY) {
                  GameStage.getInstance().nextLevel();
               }
            }
            break dispatch;
         case 2:
            // A returning flex that bumps something is removed. An outgoing one lunges the player
            // there when input bit 2 is set and the path is clear, and turns around otherwise.
            // Both paths return before super.onBump.
            if (this.pursuing) {
               this.abort();
               return;
            } else {
               boolean lunged = false;
               if ((this.inputMask & 2) != 0) {
                  if (this.pathClear = this.isPathClear(false)) {
                     ChaserUnit player = (ChaserUnit)GameStage.getInstance().getPlayer();
                     startLunge();
                     player.plannedAt = -1L;
                     lunged = true;
                     this.abort();
                  }
               }

               if (!lunged) {
                  this.requestTurn();
               }

               return;
            }
         default:
            break dispatch;
         }
      case 2:
         if (this.diedAt == -1L) {
            this.kill(time);
         }
         break;
      case 5:
         switch(this.kind) {
         case 3:
         case 4:
            // Event 99 on a pushed block opens the exit tile, starts the countdown, takes its
            // limit from the pipe tile update, centres the block on the pipe tile and kills it.
            if (this.diedAt == -1L && eventCode == 99) {
               this.stage.updateTile(GameStage.exitX, GameStage.exitY, GameStage.openState, true);
               PuzzleLevel.countdownStart = time;
               PuzzleLevel.countdownTimer = 0L;
               PuzzleLevel.countdownLimit = (int)GameScreen.computeDuration(this.stage.updateTile(GameStage.pipeX, GameStage.pipeY, 3, true));
               int pipePixelX = GameStage.pipeX * GameStage.tileWidth + this.size[0] / 2;
               int pipePixelY = GameStage.pipeY * GameStage.tileHeight + this.size[1] / 2;
               this.setFixed(pipePixelX, 0);
               this.setFixed(pipePixelY, 1);
               this.moveX(0);
               this.moveY(0);
               this.tileCell[0] = this.position[0] / GameStage.tileWidth;
               this.tileCell[1] = this.position[1] / GameStage.tileHeight;
               this.kill(time);
               return;
            }

            if (axis == 0) {
               this.direction[0] = 0;
               this.pursuing = false;
            }
            break;
         case 5:
            // Event codes are passed on as 0 while the countdown runs.
            if (PuzzleLevel.countdownStart != -1L) {
               eventCode = 0;
            } else if (this.diedAt == -1L && eventCode == 99) {
               short limit = GameConfig.settings[2];
               // Each event 99 adds one scrap, up to the limit in settings[2], and the one that
               // reaches the limit kills the player. With a limit of 3, the third scrap does it,
               // and later ones no longer count.
               if (PuzzleLevel.scrapCount < limit) {
                  ++PuzzleLevel.scrapCount;
                  if (PuzzleLevel.scrapCount >= limit) {
                     ChaserUnit player = (ChaserUnit)GameStage.getInstance().getPlayer();
                     if (player.diedAt == -1L) {
                        player.kill(time);
                        GameStage.getInstance().insertActor(player);
                     }
                  }
               }

               this.kill(time);
               return;
            }
         }
      }

      super.onBump(eventCode, time, delta, axis);
      // A horizontal bump ends x recoil. A vertical one clears y recoil, unless the recoil began
      // this frame, and on negative delta halves x recoil (500, 250, 125 … 1, 0), ending the
      // recoil once it reaches 0.
      if (axis == 0) {
         this.recoilX = 0;
      }

      if (axis == 1 && (this.recoilTime == 0 || this.recoilElapsed != 0)) {
         this.recoilY = 0;
         if (delta < 0) {
            this.recoilX /= 2;
            if (this.recoilX == 0) {
               this.recoilTime = 0;
               this.recoilElapsed = 0;
            }
         }
      }

   }

   public final void setHp(int value) {
      // Once hp is above 1000 it is never changed here again. Reaching 0 or less kills the actor
      // at the stage's frame time.
      if (this.hp <= 1000) {
         this.hp = value;
         if (this.hp <= 0) {
            this.kill(this.stage.frameTime);
         }

      }
   }

   private void damage(int amount) {
      // Negative amounts play the hurt frame once, unless it is already showing, and then return
      // to nextState. For the player they also set the camera scale to six fifths of the level's
      // base scale.
      if (amount < 0) {
         int hurtFrame;
         if (this.currentFrame != (hurtFrame = this.frameFor(3, this.facing))) {
            this.playOnce(hurtFrame, this.nextState, this.facing);
         }

         if (this.state == 0 && this.kind == 0) {
            GameStage.cameraScale[0] = PuzzleLevel.baseScaleX * 6 / 5;
            GameStage.cameraScale[1] = PuzzleLevel.baseScaleY * 6 / 5;
         }
      }

      this.setHp(this.hp + amount);
   }

   public final void onTouch(MapActor other, long now, long elapsed) {
      super.onTouch(other, now, elapsed);
      ChaserUnit unit = (ChaserUnit)other;
      switch(this.state) {
      case 0:
         // Checks run from the receiving actor's side, so the player aborts a flex that touches
         // it.
         if (this.kind == 2 && unit.kind == 0) {
            this.abort();
            return;
         }
         switch(unit.state) {
         case 2:
            // A state-2 actor hurts the player by its bumpForce only if it was copied from state 3
            // or is held with a positive pendingTarget.
            if (unit.prevState != 3 && (unit.pendingTarget <= 0 || unit.holdStart == -1L)) {
               return;
            }

            this.damage(-unit.bumpForce);
            return;
         case 3:
            if (this.kind == 0) {
               this.kill(now);
            }

            return;
         default:
            return;
         }
      case 2:
         this.kill(now);
         return;
      case 3:
         // A ready emitter touched by the flex loses one hp and recoils ±500 for 500 ms. The sign
         // follows whether the flex is right or left of the player. The flex is snapped onto the
         // emitter and turns if it was outgoing.
         if (!this.ready) {
            return;
         }

         if (unit.state != 0 || unit.kind != 2) {
            return;
         }

         this.damage(-1);
         this.recoilX = 500 * (unit.getX() - this.stage.getPlayer().getX() > 0 ? 1 : -1);
         this.recoilTime = 500;
         unit.setX(this.getX());
         unit.setY(this.getY());
         if (!unit.pursuing) {
            unit.requestTurn();
            return;
         }
         break;
      case 5:
         if (other.solid) {
            // A solid contact kills an autoFire actor. An outgoing flex instead launches the block
            // at 1500 in the flex's facing direction, with a stop point one tile over from its
            // current tile, centred.
            if (this.autoFire) {
               this.kill(now);
            }

            if (unit.state == 0 && unit.kind == 2 && !unit.pursuing) {
               this.direction[0] = unit.facing == 1 ? -1500 : 1500;
               unit.requestTurn();
               this.targetX = (this.tileCell[0] + (this.direction[0] > 0 ? 1 : -1)) * GameStage.tileWidth + this.size[0] / 2;
               this.pursuing = true;
               return;
            }
         } else if (other.state == 2 && this.followsTarget) {
            this.kill(now);
            if (this.effectId >= 0) {
               int savedFacing = this.facing;
               // facing is set to -1 only for the duration of this emitEffect call and is restored
               // right after.
               this.facing = -1;
               this.emitEffect(now, 0, this.effectId);
               this.facing = savedFacing;
            }
         }
      }

   }

   public final void emitEffect(long time, int slot, int effect) {
      // Effects are suppressed only for state-3 kind-8 actors while the countdown runs.
      if (PuzzleLevel.countdownStart == -1L || this.state != 3 || this.kind != 8) {
         super.emitEffect(time, slot, effect);
      }

   }

   public final void kill(long time) {
      // Runs only while diedAt is -1. A state-2 actor with a pendingTarget first enters a hold
      // without dying, and its next kill call finishes it if syncEnabled.
      if (this.diedAt == -1L) {
         boolean hasTarget = this.state == 2 && this.pendingTarget >= 0;
         boolean startHold;
         if (hasTarget && this.holdStart == -1L) {
            startHold = true;
         } else {
            startHold = false;
         }

         if (this.kind == 0) {
            ((PuzzleLevel)GameStage.getInstance()).idleTimer = 0L;
         }

         // Each kill call that reaches this point on a state-3 actor adds one coin.
         if (this.state == 3) {
            ++((PuzzleLevel)GameStage.getInstance()).coins;
         }

         if (startHold) {
            this.holdStart = time;
            this.ready = false;
            this.applyTarget(this.pendingTarget);
            this.lockTarget(this.pendingTarget);
            this.playOnce(this.frameFor(0, this.facing), -1, this.facing);
         } else if (hasTarget) {
            if (this.syncEnabled) {
               super.kill(time);
               this.playOnce(-1, -1, this.facing);
            }
         } else {
            this.playOnce(this.frameFor(0, this.facing), -1, this.facing);
            // The death position is kept in direction, and render draws the death effect there.
            this.direction[0] = this.getX();
            this.direction[1] = this.getY();
            super.kill(time);
         }

         this.moveX(0);
         this.moveY(0);
      }
   }

   public final boolean isLocked() {
      if (this.diedAt != -1L) {
         return true;
      } else if (this.kind == 1) {
         return true;
      } else if (this.state == 2 && this.holdStart != -1L) {
         return true;
      } else {
         if (this.state == 5) {
            return this.blocking;
         }

         return false;
      }
   }

   public final void render(Graphics graphics, long now) {
      if (this.kind == 2) {
         GameUtils.setColorRgb(graphics, 255, 140, 94);
         int playerScreenX = GameStage.toScreenX(PuzzleLevel.player.position[0]);
         int playerScreenY = GameStage.toScreenY(PuzzleLevel.player.position[1]);
         int screenX = GameStage.toScreenX(this.position[0]);
         int screenY = GameStage.toScreenY(this.position[1]);
         int distance;
         if ((distance = Math.abs(screenX - playerScreenX)) != 0) {
            int ratio = 400 / distance;
            int thickness = Math.min(ratio, 3);

            for(int offset = -thickness / 2; offset < thickness / 2 + 1; ++offset) {
               graphics.drawLine(playerScreenX, playerScreenY + offset, screenX, screenY + offset);
            }
         }
      }

      if (this.lunging) {
         // The lunge guide starts 18 px toward the facing side and ends 36 px above the target
         // point. It is drawn three times on each axis for thickness.
         int sideOffset = this.facing == 0 ? 18 : -18;
         int targetScreenX = GameStage.toScreenX(this.targetX * 10000);
         int targetScreenY = GameStage.toScreenY(this.targetY * 10000) - 36;
         int startX = GameStage.toScreenX(this.position[0]) + sideOffset;
         int startY = GameStage.toScreenY(this.position[1]);
         GameUtils.setColorRgb(graphics, 255, 140, 94);

         for(int offset = 0; offset < 3; ++offset) {
            graphics.drawLine(startX, startY + offset, targetScreenX, targetScreenY + offset);
            graphics.drawLine(startX + offset, startY, targetScreenX + offset, targetScreenY);
         }
      }

      boolean savedSync;
      long savedAnimTime;
      int savedFrame;
      // In debug mode the idle frame is drawn with forced sync, and the sync, time and frame
      // fields are restored afterwards so animation carries on unchanged.
      if (GameStage.debugMode && GameData.elementGroups[this.spriteIndex].length > 2 && this.diedAt == -1L) {
         savedSync = this.syncEnabled;
         savedAnimTime = this.animTime;
         savedFrame = this.currentFrame;
         this.syncEnabled = true;
         this.animTime = 0L;
         this.currentFrame = this.frameFor(2, this.facing);
         super.render(graphics, now);
         this.syncEnabled = savedSync;
         this.animTime = savedAnimTime;
         this.currentFrame = savedFrame;
      } else {
         super.render(graphics, now);
      }

      if (this.diedAt != -1L) {
         int effectX = GameStage.toScreenX(this.direction[0]);
         int effectY = GameStage.toScreenY(this.direction[1]);
         // Effect 273 is drawn at the stored death position for 300 ms after death. While a modal
         // is shown, the focused actor gets a marker unless settings[5] is 3.
         if (this.stage.frameTime - this.diedAt < 300L) {
            GameScreen.drawElement(graphics, GameScreen.frameDelta, 273, effectX, effectY, this.stage.frameTime, true);
         }
      } else if (GameStage.getInstance().modalTime != -1L && GameStage.getInstance().focusActor == this && GameConfig.settings[5] != 3) {
         GameStage.drawMarker(graphics, this.position[0], this.position[1] + this.size[1] / 2);
      }

   }

   public final void tick(long now, long elapsed) {
      // Mode-0 emitters skip the base tick entirely.
      if (this.state == 3 && this.mode == 0) {
         return;
      }
      if (this.state == 0 && this.kind == 2) {
         long playerPlan;
         // The flex ticks only once 200 ms have passed since the player's plannedAt, and never
         // while plannedAt is 0.
         if ((playerPlan = PuzzleLevel.player.plannedAt) != 0L && now > playerPlan + 200L) {
            super.tick(now, elapsed);
         }

      } else {
         super.tick(now, elapsed);
      }
   }

   public final boolean isControllable() {
      if (this.state == 0) {
         return true;
      } else if (this.mode != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final void endFrame(long now, long elapsed) {
      super.endFrame(now, elapsed);
      // Input and, for state 0, ability flags last only one frame. pushY decays by 1200 per 100 ms
      // of elapsed time, e.g. 600 for 50 ms, and snaps to 0 once it is within that amount.
      this.inputMask = 0;
      if (this.state == 0) {
         this.abilityFlags = 0;
      }

      this.pushStepX = 0;
      this.pushStepY = 0;
      this.pushX = 0;
      int decay = 1200 * (int)elapsed / 100;
      if (this.pushY > decay) {
         this.pushY -= decay;
      } else if (this.pushY < -decay) {
         this.pushY += decay;
      } else {
         this.pushY = 0;
      }

   }

   public final void applyPush(long now) {
      this.pushX += this.pushStepX;
      this.pushY += this.pushStepY;
      super.applyPush(now);
   }

   public final int getStartEdge(int axis) {
      if (this.state == 0 && this.kind == 2) {
         // For the flex the box covers both position and fixedPos, so it spans the whole sweep
         // between them. With position 100, fixedPos 140 and size 20, the edges are 90 and 149.
         int low = Math.min(this.position[axis], this.fixedPos[axis]);
         return low - this.size[axis] / 2;
      } else {
         return super.getStartEdge(axis);
      }
   }

   public final int getEndEdge(int axis) {
      if (this.state == 0 && this.kind == 2) {
         int high = Math.max(this.position[axis], this.fixedPos[axis]);
         return high + this.size[axis] - this.size[axis] / 2 - 1;
      } else {
         return super.getEndEdge(axis);
      }
   }

   public final int getAnchor(int axis) {
      return this.state == 0 && this.kind == 2 ? this.position[axis] : super.getAnchor(axis);
   }

   public final int getCenter(int axis) {
      return this.state == 0 && this.kind == 2 ? this.position[axis] : super.getCenter(axis);
   }
}
