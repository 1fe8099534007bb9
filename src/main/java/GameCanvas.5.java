/*
 * Runs a Nokia full-screen game canvas where a hero and several monsters walk a tile board, with
 * one small handler for each value of gameState3. Each handler advances one thing per tick: the
 * overlay's trackData animation, a popup or effect sprite, a slide counter, or one sub-step of a
 * move. When that thing finishes, the handler sets gameState3 to the next state, often the value
 * kept in background.kind or phase. Positions are stored as offsets from the board plus a shared
 * camera scroll (scrollX, scrollY). So whenever the scroll or an offset changes, the code rewrites
 * the hero sprite and the enemies' screen positions. The paint methods then draw the backdrop,
 * map, sprites, HUD and a row of five cards.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
  private Player player;
  public static boolean soundOn = false;
  private Vector messages = null;
  public boolean paused = false;
  public boolean dirty = false;
  /**
   * Default screen size; the paint and slide code measures positions against these two values.
   */
  public static int screenWidth = 176;
  public static int screenHeight = 208;
  /**
   * MIDP font constants: face 0 is system, style 0 is plain, size 8 is small; the large font uses
   * face 32 (proportional) and size 16 (large).
   */
  public static final Font smallFont = Font.getFont(0, 0, 8);
  public static final Font largeFont = Font.getFont(32, 0, 16);
  public static byte gameState = 1;
  public static boolean debugMode = false;
  public static byte gameState3 = 0;
  private Graphics graphics = null;
  private int digit;
  private int keyCode;
  private int timer;
  private int cursorX;
  public static byte battleMode;
  public static byte floorNumber;
  public static String message = "";
  private static boolean bossMode = false;
  public static byte battleStep;
  public static byte actionState;
  public static byte nextPhase;
  public ScriptScreen hero;
  private AnimatedSprite popup = null;
  private int baseX;
  private int effectDelay;
  public static AnimatedSprite chanceRecord;
  private Image writeBankImage = loadImage("/writeBank.png");
  public Image shadowImage = loadImage("/shadow.png");
  /**
   * Countdown used by updateTransitionIn: handleTileAction sets it to 10 before a floor change,
   * and prepareTurn sets it to -1.
   */
  private byte cursor2 = -1;
  /**
   * Four flags for the arrow buttons drawn around the hero; drawArrowButtons clears the one picked
   * by facing and never sets a flag back.
   */
  private boolean[] arrowVisible;
  public static byte attackDir;
  private byte cooldown2 = 0;
  private byte maxSteps = 6;
  private boolean collided = false;
  private byte lastTarget;
  private AnimatedSprite effect = null;
  public MapRenderer map;
  public TransmitOverlay background;
  private byte pathLength;
  private byte cardExtra;
  private byte[] moveDx;
  private byte[] moveDy;
  /**
   * Sprite drawn for the hero; its screenX/screenY are always recomputed as hero2.offset plus
   * scroll before use.
   */
  public static FrameAnimation cursorSprite = new FrameAnimation(heroImage, 49, 40);
  /**
   * Target scroll that the camera pans toward, while scrollX/scrollY hold the current scroll.
   */
  public static int cameraX;
  public static int cameraY;
  public static int scrollX;
  public static int scrollY;
  /**
   * Takes the values -1 to -4; advanceEffectPhase swaps -1 with -2 and -3 with -4, and selects the
   * sprite sequence numbered by the absolute value.
   */
  public static byte facing = -1;
  public static TransmitConfig hero2 = null;
  private static byte enemyCount;
  /**
   * Parallel to enemyHp, enemyTileX/Y and enemyOffsetX/Y, all indexed by monster number below
   * enemyCount.
   */
  private static TileSheet[] enemies = null;
  /**
   * Entries below zero are skipped when drawing.
   */
  private byte[] enemyHp = null;
  private byte activeMonster = -1;
  private boolean bossMode2 = false;
  private byte[] enemyTileX;
  private byte[] enemyTileY;
  private static int[] enemyOffsetX;
  private static int[] enemyOffsetY;
  private byte phase;
  private byte cooldown;
  /**
   * Painting order for the sprites; -1 is the hero, and any other entry is an index into enemies.
   */
  private byte[] drawOrder;
  private byte attackKind;
  private byte spawnCount;
  private byte cardIndex = -1;
  private byte hoverIndex = -1;
  private byte bonusPoints;
  private byte lastKey = (byte)-1;
  private static Image edgeImage = loadImage("/dungeonedge.png");
  private static Image systemImage = loadImage("/system.png");
  private static TileSheet arrowButton = new TileSheet(loadImage("/arrow.png"), 25, 23);
  private static Image cardImage = loadImage("/card.png");
  private byte maxMoves = 5;
  /**
   * Number of cards currently in hand; it starts full at maxMoves and is cut by one when a card is
   * played.
   */
  private byte choiceCount = maxMoves;
  private byte highlightIndex = -1;
  private byte confirmedSelection = -1;
  private Image backImage2 = null;
  private static boolean needsRedraw;
  /**
   * Shared static loop counter used by nearly every loop here, so none of these loops may call a
   * method that also loops on it.
   */
  private static byte loopIndex;
  private byte candidateCount;
  private int deltaX;
  private int deltaY;
  private static int velocityX;
  private static int velocityY;
  private boolean dismissed = false;

  /**
   * Returns a fixed pixel width for indices 0 to 8; any other index falls through the switch and
   * yields 0.
   */
  private static int getTileWidth(int index) {
    int width = 0;
    switch(index) {
      case 0:
        width = 14;
        break;
      case 1:
        width = 6;
        break;
      case 2:
        width = 15;
        break;
      case 3:
        width = 19;
        break;
      case 4:
        width = 20;
        break;
      case 5:
        width = 15;
        break;
      case 6:
        width = 18;
        break;
      case 7:
        width = 24;
        break;
      case 8:
        width = 14;
    }

    return width;
  }

  /**
   * Returns the matching fixed height for indices 0 to 8, and 0 for any other index.
   */
  private static int getTileHeight(int index) {
    int height = 0;
    switch(index) {
      case 0:
        height = 54;
        break;
      case 1:
        height = 50;
        break;
      case 2:
        height = 44;
        break;
      case 3:
        height = 56;
        break;
      case 4:
        height = 42;
        break;
      case 5:
        height = 64;
        break;
      case 6:
        height = 50;
        break;
      case 7:
        height = 56;
        break;
      case 8:
        height = 50;
    }

    return height;
  }

  /**
   * Needs a non-null trackData. It steps one frame per call, and on the last frame drops the
   * animation and moves to state 12.
   */
  private void waitForEffectEnd() {
    if(this.background.trackData.isLastFrame()) {
      gameState3 = 12;
      this.background.trackData = null;
    } else {
      this.background.trackData.nextFrame();
    }

  }

  /**
   * The animation, if any, plays alongside the healing but never gates it; pixelType alone counts
   * the ticks.
   */
  private void drainHealthTick() {
    if(this.background.trackData != null) {
      if(this.background.trackData.isLastFrame()) {
        this.background.trackData = null;
      } else {
        this.background.trackData.nextFrame();
      }
    }

    // Restores up to half of the maximum over 20 ticks
    if(this.background.pixelType > 20) {
      gameState3 = this.background.kind;
      this.background.trackData = null;
    } else {
      // tailType keeps the amount added last tick, so it is removed before the new running total
      // is added. The net gain per tick is the growth of the total. With epsilon 40, tick 10 gives
      // 20*10/20 = 10, and beta rises by 10 - 9 = 1 over tick 9.
      int healed = (hero2.epsilon >> 1) * this.background.pixelType / 20;
      hero2.beta -= this.background.tailType;
      hero2.beta += healed;
      this.background.tailType = (byte)healed;
      // A beta at or above the maximum, or at or below zero, is set to exactly epsilon.
      if(hero2.beta >= hero2.epsilon || hero2.beta <= 0) {
        hero2.beta = hero2.epsilon;
      }
    }

    this.background.pixelType++;
  }

  /**
   * First plays the overlay animation, then restores the full hand and deals cards. After that it
   * slides frameCount left by 4 each tick from the screen width. From 176 it takes 33 ticks to
   * reach 44 (below 45), and then it highlights the first card and enters state 2.
   */
  private void retreatEffect() {
    if(this.background.trackData != null) {
      if(this.background.trackData.isLastFrame()) {
        this.background.trackData = null;
        this.background.frameCount = screenWidth;
        this.choiceCount = maxMoves;
        dealCards(false);
      } else {
        this.background.trackData.nextFrame();
      }
    } else {
      this.background.frameCount -= 4;
      if(this.background.frameCount < 45) {
        this.highlightIndex = 0;
        gameState3 = 2;
      }
    }

  }

  /**
   * When the animation ends, it returns to the state stored in background.kind and flips the hero
   * to the other direction of its pair. restart() makes the newly selected sequence start from its
   * first frame.
   */
  private void advanceEffectPhase() {
    if(this.background.trackData.isLastFrame()) {
      this.background.trackData = null;
      gameState3 = this.background.kind;
      switch(facing) {
      case -4:
        facing = -3;
        cursorSprite.selectSequence((byte)3);
        break;
      case -3:
        facing = -4;
        cursorSprite.selectSequence((byte)4);
        break;
      case -2:
        facing = -1;
        cursorSprite.selectSequence((byte)1);
        break;
      case -1:
        facing = -2;
        cursorSprite.selectSequence((byte)2);
      }

      cursorSprite.restart();
    } else {
      this.background.trackData.nextFrame();
    }

  }

  /**
   * Same frame stepping as waitForEffectEnd, but on the last frame it returns to the state kept in
   * background.kind instead of 12.
   */
  private void waitForEffectThenExit() {
    if(this.background.trackData.isLastFrame()) {
      this.background.trackData = null;
      gameState3 = this.background.kind;
    } else {
      this.background.trackData.nextFrame();
    }

  }

  /**
   * Waits out the cursor2 countdown; from the 10 set by handleTileAction, the reload happens on
   * the 11th call, when the value drops to -1. It then starts the new floor with sound off, zeroes
   * the pan velocities and loads floor script 0.
   */
  private void updateTransitionIn() {
    this.cursor2--;
    if(this.cursor2 < 0) {
      this.hero.startFloor(floorNumber);
      soundOn = false;
      nextPhase = 4;
      gameState = 7;
      battleStep = 0;
      needsRedraw = true;
      this.dismissed = false;
      velocityY = 0;
      velocityX = 0;
      actionState = 0;
      this.hero.loadFloor((byte)0);
    }

  }

  /**
   * Plays the defeat effect to its end, then sets the active monster's HP to 0 and refreshes the
   * sprite positions.
   */
  private void updateEnemyDefeat() {
    if(this.effect.isLastFrame()) {
      this.enemyHp[this.activeMonster] = 0;
      this.bossMode2 = false;
      this.effect = null;
      positionSprites();
    } else {
      this.effect.nextFrame();
    }

  }

  /**
   * Same slide as retreatEffect, but driven by the popup sprite and baseX, and it returns to the
   * state held in phase.
   */
  private void retreatAndExit() {
    if(this.popup != null) {
      if(this.popup.isLastFrame()) {
        this.popup = null;
        this.baseX = screenWidth;
        dealCards(false);
      } else {
        this.popup.nextFrame();
      }
    } else {
      this.baseX -= 4;
      if(this.baseX < 45) {
        gameState3 = this.phase;
        switch(this.phase) {
        // Phase 2 also highlights the first card; the fall-through into default does nothing more.
        case 2:
          gameState3 = 2;
          this.highlightIndex = 0;
        default:
        }
      }
    }

  }

  /**
   * timer climbs by 7 per tick and is clamped at 26; from 5 it goes 12, 19, 26, and from then on
   * advanceChoice runs every tick.
   */
  private void advanceBattleState() {
    if(this.timer >= 26) {
      advanceChoice();
    } else {
      this.timer += 7;
      if(this.timer > 26) {
        this.timer = 26;
      }
    }

    switch(this.phase) {
    case 2:
      // In phase 2, a confirmed selection outside 0..choiceCount-1 ends the choice: it highlights
      // the first card, heals 1 point capped at epsilon and returns to the phase state.
      if(this.confirmedSelection >= this.choiceCount || this.confirmedSelection < 0) {
        this.highlightIndex = 0;
        hero2.beta++;
        if(hero2.beta > hero2.epsilon) {
          hero2.beta = hero2.epsilon;
        }

        gameState3 = this.phase;
        return;
      }
      break;
    case 3:
      // In phase 3 the test uses choiceCount - 1, so the played card leaves the hand before the
      // path is computed and the hero starts moving.
      if(this.confirmedSelection >= this.choiceCount - 1 || this.confirmedSelection < 0) {
        this.choiceCount--;
        gameState3 = this.phase;
        computeHeroPath();
        heroMove();
      }
      break;
    default:
    }
  }

  /**
   * cooldown 2 means the camera is panning back to the hero; any other value animates toward
   * lastTarget.
   */
  private void updatePlayerStep() {
    switch(this.cooldown) {
    case 2:
      updatePosition();
      // When updatePosition reports that the pan has arrived, it refills a used card, restores the
      // full hand, returns to phase 2 and snaps the scroll exactly onto the camera target.
      if(this.collided) {
        gameState3 = 13;
        if(this.choiceCount < this.maxMoves) {
          refillLastCard();
        }

        this.choiceCount = maxMoves;
        this.phase = 2;
        scrollX = cameraX;
        scrollY = cameraY;
      }

      cursorSprite.screenX = scrollX + hero2.offsetX;
      cursorSprite.screenY = hero2.offsetY + scrollY;

      for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
        enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
        enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
      }
      break;
    default:
      advanceFrame(this.lastTarget);
    }
  }

  /**
   * Counts 26 ticks in cooldown2, which is not reset here, then clears attackDir, sets timer to 5
   * and enters state 12.
   */
  private void updateIdleTimer() {
    ++this.cooldown2;
    if(this.cooldown2 > 25) {
      attackDir = (byte)-1;
      this.timer = 5;
      gameState3 = 12;
    }

  }

  private void resetPhase() {
    gameState = 7;
    nextPhase = 4;
    velocityX = 0;
    velocityY = 0;
    needsRedraw = true;
    battleStep = 5;
  }

  /**
   * The camera target puts the hero at screen point (66,142), or the active monster at (70,147).
   * Velocity is one eighth of the distance via an arithmetic shift: a delta of 34 gives 4, and -34
   * gives -5 because the shift rounds down.
   */
  private void prepareApproach() {
    updateMonsters();
    if(this.activeMonster < 0) {
      cameraX = 66 - hero2.offsetX;
      cameraY = 142 - hero2.offsetY;
      this.deltaX = scrollX - cameraX;
      this.deltaY = scrollY - cameraY;
      velocityX = this.deltaX >> 3;
      velocityY = this.deltaY >> 3;
      // lastTarget -1 with cooldown 2 sends updatePlayerStep into the hero pan, while a monster
      // index with cooldown -1 sends it to advanceFrame.
      this.lastTarget = (byte)-1;
      this.cooldown = 2;
      gameState3 = 9;
    } else {
      cameraX = 70 - enemyOffsetX[this.activeMonster];
      cameraY = 147 - enemyOffsetY[this.activeMonster];
      this.deltaX = scrollX - cameraX;
      this.deltaY = scrollY - cameraY;
      velocityX = this.deltaX >> 3;
      velocityY = this.deltaY >> 3;
      this.lastTarget = this.activeMonster;
      this.cooldown = (byte)-1;
      gameState3 = 9;
    }

    cursorSprite.screenX = scrollX + hero2.offsetX;
    cursorSprite.screenY = scrollY + hero2.offsetY;

    for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
      enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
      enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
    }

  }

  /**
   * Moves the active monster one sub-step per call. cardExtra counts the sub-steps left on the
   * current tile and pathLength counts the tiles left. When the last tile is done, the monster
   * updates the tile flags and triggers its tile action.
   */
  private void stepMoveAnimation() {
    if(this.pathLength > 0) {
      if(this.cardExtra <= 0) {
        --this.pathLength;
        if(this.pathLength <= 0) {
          updateTileCollected(this.activeMonster);
          handleTileAction(this.activeMonster);
          return;
        }

        applyEnemyMove();
        cursorSprite.screenX = scrollX + hero2.offsetX;
        cursorSprite.screenY = scrollY + hero2.offsetY;

        for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
          enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
          enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
        }
      } else {
        // The index moveDx.length - cardExtra walks the arrays from the front. With length 8,
        // cardExtra 8 reads entry 0 and cardExtra 1 reads entry 7. The scroll moves opposite to
        // the offset, so the monster holds still on screen while the board scrolls.
        scrollX -= this.moveDx[this.moveDx.length - this.cardExtra];
        scrollY -= this.moveDy[this.moveDy.length - this.cardExtra];
        enemyOffsetX[this.activeMonster] += this.moveDx[this.moveDx.length - this.cardExtra];
        enemyOffsetY[this.activeMonster] += this.moveDy[this.moveDy.length - this.cardExtra];
        --this.cardExtra;
        cursorSprite.screenX = scrollX + hero2.offsetX;
        cursorSprite.screenY = scrollY + hero2.offsetY;

        for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
          enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
          enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
        }
      }
    }

  }

  // A negative index stands for the hero, otherwise for the monster with that index
  private void updateTileCollected(int monster) {
    byte tileX;
    byte tileY;
    if(monster < 0) {
      tileX = hero2.eta;
      tileY = hero2.theta;
    } else {
      tileX = this.enemyTileX[monster];
      tileY = this.enemyTileY[monster];
    }

    for(byte i = 0; i < this.background.kindsBuffer.length; ++i) {
      if(this.background.kindsBuffer[i] == tileX && this.background.levelsBuffer[i] == tileY) {
        if(monster < 0) {
          // The hero clears the mark. active becomes true only when no mark is left anywhere, and
          // the floor exit in handleTileAction checks that.
          this.background.flipped[i] = false;
          this.background.active = true;

          for(byte j = 0; j < this.background.kindsBuffer.length; ++j) {
            if(this.background.flipped[j]) {
              this.background.active = false;
              break;
            }
          }

          return;
        }

        // A monster sets the mark again, so active goes back to false.
        this.background.flipped[i] = true;
        this.background.active = false;
        return;
      }
    }

  }

  /**
   * Any index other than -1 means a monster finished moving and goes straight to state 16. Every
   * hero arrival drops the current overlay animation first.
   */
  private void handleTileAction(int monster) {
    if(monster == -1) {
      gameState3 = 15;
      byte tileX = hero2.eta;
      byte tileY = hero2.theta;
      this.background.trackData = null;
      // Reaching the stored lastHead/lastTail tile leaves the board: it starts the floor, switches
      // to gameState 0 and loads the script for TransmitOverlay.phase.
      if(tileX == TransmitOverlay.lastHead && tileY == TransmitOverlay.lastTail) {
        this.hero.startFloor(floorNumber);
        soundOn = false;
        gameState = 0;
        actionState = 2;
        this.hero.loadFloor(TransmitOverlay.phase);
        TransmitOverlay.visible = true;
        ScriptScreen.active = true;
      } else {
        // The type of the tile the hero stopped on decides the event
        switch(this.background.typeAt(tileX, tileY)) {
        case 12:
        case 13:
          // Exit tiles work only once every mark is cleared; they start the 10-tick countdown that
          // updateTransitionIn runs down before loading the next floor.
          if(this.background.active) {
            gameState3 = 99;
            this.cursor2 = 10;
            ++floorNumber;
          }
          break;
        default:
          break;
        case 15:
          // Warp tiles move the hero to stored coordinates. The sprite sits 2 px left of and 28 px
          // above the tile's screen point, and the scroll puts that point at (68,170).
          hero2.eta = this.background.tailLevel;
          hero2.theta = this.background.arrowLevel;
          hero2.offsetX = toScreenX(hero2.eta, hero2.theta) - 2;
          hero2.offsetY = toScreenY(hero2.eta, hero2.theta) - 28;
          scrollX = 68 - toScreenX(hero2.eta, hero2.theta);
          scrollY = 170 - toScreenY(hero2.eta, hero2.theta);
          updateSpritePositions();
          break;
        case 16:
          hero2.eta = this.background.tailCode;
          hero2.theta = this.background.arrowCode;
          hero2.offsetX = toScreenX(hero2.eta, hero2.theta) - 2;
          hero2.offsetY = toScreenY(hero2.eta, hero2.theta) - 28;
          scrollX = 68 - toScreenX(hero2.eta, hero2.theta);
          scrollY = 170 - toScreenY(hero2.eta, hero2.theta);
          updateSpritePositions();
          break;
        case 20:
          // Shared chance animation, centred on the hero's sprite. It zeroes the tick and amount
          // counters that drainHealthTick steps and subtracts.
          this.background.trackData = chanceRecord;
          this.background.trackData.setSequence(10);
          this.background.trackData.resetFrame();
          this.background.trackData.posX = cursorSprite.screenX + (cursorSprite.frameWidth >> 1);
          this.background.trackData.posY = cursorSprite.screenY;
          this.background.tailType = 0;
          this.background.pixelType = 0;
          gameState3 = 19;
          this.background.kind = 15;
          break;
        case 21:
          // Sets bossMode and battleMode 2 and loads the smog animation from its image and data
          // file before entering state 22.
          bossMode = true;
          gameState3 = 22;
          this.background.trackData = new AnimatedSprite(loadImage("/smog.png"), "smog.bin");
          this.background.trackData.setSequence(0);
          this.background.trackData.resetFrame();
          this.background.trackData.posX = cursorSprite.screenX + (cursorSprite.frameWidth >> 1);
          this.background.trackData.posY = cursorSprite.screenY;
          battleMode = 2;
          this.background.kind = 15;
          break;
        case 22:
          this.background.trackData = new AnimatedSprite(cardImage, "card.bin");
          this.background.trackData.setSequence(0);
          this.background.trackData.resetFrame();
          this.background.trackData.posX = cursorSprite.screenX + (cursorSprite.frameWidth >> 1);
          this.background.trackData.posY = cursorSprite.screenY - cursorSprite.frameHeight;
          // Starts the card slide from the right edge and sets kind 2, so the sequence ends back
          // at the card-choosing state.
          this.background.frameCount = screenWidth;
          gameState3 = 18;
          this.background.kind = 2;
          break;
        case 23:
          this.background.trackData = chanceRecord;
          this.background.trackData.setSequence(5);
          this.background.trackData.resetFrame();
          this.background.trackData.posX = cursorSprite.screenX + (cursorSprite.frameWidth >> 1);
          this.background.trackData.posY = cursorSprite.screenY - cursorSprite.frameHeight;
          gameState3 = 23;
          this.background.kind = 15;
          break;
        case 24:
          this.background.trackData = chanceRecord;
          // Picks one of four changes: speed +1 or -1, or level +1 or -1. Sequences 6 to 9 show
          // which one was picked.
          switch(randomBelow(4)) {
          case 0:
            this.background.trackData.setSequence(6);
            ++hero2.speed;
            break;
          case 1:
            --hero2.speed;
            this.background.trackData.setSequence(7);
            break;
          case 2:
            this.background.trackData.setSequence(8);
            ++hero2.level;
            break;
          case 3:
            this.background.trackData.setSequence(9);
            --hero2.level;
          }

          this.background.trackData.resetFrame();
          gameState3 = 17;
          this.background.kind = 15;
        }
      }
    } else {
      gameState3 = 16;
    }

  }

  /**
   * If no monster is left to act, the hero's turn begins: a used card is refilled and the hand
   * restored. timer becomes -(5 - choiceCount) * 26, which is 0 while maxMoves is 5. Otherwise the
   * camera pans to the monster, as in prepareApproach.
   */
  private void prepareTurn() {
    updateMonsters();
    if(this.activeMonster < 0 || this.activeMonster >= enemyCount) {
      if(this.choiceCount < this.maxMoves) {
        refillLastCard();
      }

      this.choiceCount = maxMoves;
      this.timer = -(5 - this.choiceCount) * 26;
      gameState3 = 13;
      this.phase = 2;
      this.cursor2 = (byte)-1;
    } else {
      cameraX = 70 - enemyOffsetX[this.activeMonster];
      cameraY = 147 - enemyOffsetY[this.activeMonster];
      this.deltaX = scrollX - cameraX;
      this.deltaY = scrollY - cameraY;
      velocityX = this.deltaX >> 3;
      velocityY = this.deltaY >> 3;
      this.lastTarget = this.activeMonster;
      this.cooldown = (byte)-1;
      gameState3 = 9;
    }

  }

  /**
   * Static form of the position refresh repeated inline elsewhere; call it after any change to the
   * scroll or offsets.
   */
  public static void updateSpritePositions() {
    cursorSprite.screenX = hero2.offsetX + scrollX;
    cursorSprite.screenY = hero2.offsetY + scrollY;

    for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
      enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
      enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
    }

  }

  /**
   * Hero version of stepMoveAnimation. When a tile is done and more remain, heroMove sets up the
   * next one, and the last tile triggers the tile flags and action.
   */
  private void advanceMovePath() {
    if(this.pathLength > 0) {
      if(this.cardExtra <= 0) {
        --this.pathLength;
        if(this.pathLength > 0) {
          heroMove();
          return;
        }

        updateTileCollected(-1);
        handleTileAction(-1);
        return;
      }

      scrollX -= this.moveDx[this.moveDx.length - this.cardExtra];
      scrollY -= this.moveDy[this.moveDy.length - this.cardExtra];
      hero2.offsetX += this.moveDx[this.moveDx.length - this.cardExtra];
      hero2.offsetY += this.moveDy[this.moveDy.length - this.cardExtra];
      // The walk animation advances only on the last three sub-steps of each tile (cardExtra 3, 2,
      // 1).
      if(this.cardExtra < 4) {
        cursorSprite.nextFrame();
      }

      --this.cardExtra;

      for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
        enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
        enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
      }

      cursorSprite.screenX = hero2.offsetX + scrollX;
      cursorSprite.screenY = hero2.offsetY + scrollY;
    }

  }

  private void drawArrowButtons() {
    // The current facing clears one arrow's flag before the rest are drawn, and it stays hidden
    // afterwards because nothing here sets it back.
    switch(facing) {
    case -4:
      this.arrowVisible[2] = false;
      break;
    case -3:
      this.arrowVisible[3] = false;
      break;
    case -2:
      this.arrowVisible[0] = false;
      break;
    case -1:
      this.arrowVisible[1] = false;
    }

    // Flag 2 uses frame 0 at the upper left, flag 0 frame 1 at the upper right, flag 1 frame 2 at
    // the lower left and flag 3 frame 3 at the lower right, all placed relative to the hero.
    if(this.arrowVisible[2]) {
      arrowButton.setIndex(0);
      arrowButton.setPosition(scrollX + hero2.offsetX - 8, scrollY + hero2.offsetY - 22);
      arrowButton.draw(this.graphics);
    }

    if(this.arrowVisible[0]) {
      arrowButton.setIndex(1);
      arrowButton.setPosition(scrollX + hero2.offsetX + 35, scrollY + hero2.offsetY - 22);
      arrowButton.draw(this.graphics);
    }

    if(this.arrowVisible[1]) {
      arrowButton.setIndex(2);
      arrowButton.setPosition(scrollX + hero2.offsetX - 2, scrollY + hero2.offsetY - 6);
      arrowButton.draw(this.graphics);
    }

    if(this.arrowVisible[3]) {
      arrowButton.setIndex(3);
      arrowButton.setPosition(scrollX + hero2.offsetX + 29, scrollY + hero2.offsetY - 6);
      arrowButton.draw(this.graphics);
    }

  }

  private void paintGame() {
    // Anchor 3 is HCENTER|VCENTER, so the backdrop is centred on the screen.
    this.graphics.drawImage(this.backImage2, screenWidth >> 1, screenHeight >> 1, 3);
    this.map.drawCells(this.graphics);
    this.background.paint(this.graphics);

    // Enemy animations advance once per paint, before drawing, and the enemies are drawn without
    // the drawOrder sorting.
    for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
      enemies[loopIndex].advance();
    }

    for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
      if(this.enemyHp[loopIndex] >= 0) {
        enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
        enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
        enemies[loopIndex].drawBottom(this.graphics);
      }
    }

    cursorSprite.screenX = scrollX + hero2.offsetX;
    cursorSprite.screenY = scrollY + hero2.offsetY;
    cursorSprite.draw(this.graphics);
    // Anchor 24 is TOP|RIGHT, pinning the HUD image to the top-right corner.
    this.graphics.drawImage(this.writeBankImage, screenWidth, 0, 24);
    this.graphics.setColor(0);
    this.graphics.setFont(smallFont);
    this.graphics.drawString(message, 125, 15, 0);
    drawHud();
    this.graphics.drawImage(edgeImage, 0, screenHeight - 34, 0);
    this.graphics.drawImage(systemImage, 2, 180, 0);
    // Five card slots 26 px apart; the slot equal to highlightIndex is the one shown selected.
    drawCardWithName(45, 178, 0, this.highlightIndex);
    drawCardWithName(71, 178, 1, this.highlightIndex);
    drawCardWithName(97, 178, 2, this.highlightIndex);
    drawCardWithName(123, 178, 3, this.highlightIndex);
    drawCardWithName(149, 178, 4, this.highlightIndex);
    // Painting also reacts to the last key. The FullCanvas right soft key (-7) switches to
    // gameState 4 and starts a camera pan back to the hero. The arrow codes -1 to -4 draw the
    // matching arrow button at a fixed spot.
    switch(this.keyCode) {
    case -7:
      gameState = 4;
      this.cooldown = 2;
      gameState3 = 9;

      for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
        enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
        enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
      }

      cameraX = 66 - hero2.offsetX;
      cameraY = 142 - hero2.offsetY;
      // Same one-eighth pan velocity as prepareApproach, computed in place on the static fields.
      velocityX = scrollX - cameraX;
      velocityY = scrollY - cameraY;
      velocityX >>= 3;
      velocityY >>= 3;
      cursorSprite.screenX = scrollX + hero2.offsetX;
      cursorSprite.screenY = scrollY + hero2.offsetY;
      break;
    case -4:
      arrowButton.setIndex(3);
      arrowButton.setPosition(97, 164);
      arrowButton.draw(this.graphics);
      break;
    case -3:
      arrowButton.setIndex(0);
      arrowButton.setPosition(60, 148);
      arrowButton.draw(this.graphics);
      break;
    case -2:
      arrowButton.setIndex(2);
      arrowButton.setPosition(66, 164);
      arrowButton.draw(this.graphics);
      break;
    case -1:
      arrowButton.setIndex(1);
      arrowButton.setPosition(103, 148);
      arrowButton.draw(this.graphics);
    }
  }

  private void fillScreen(int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  private void drawBackdrop() {
    this.graphics.drawImage(this.backImage2, screenWidth >> 1, screenHeight >> 1, 3);
  }

  // An entry of -1 in the draw order stands for the hero
  private void drawShadowsAndSprites() {
    for(loopIndex = 0; loopIndex < this.drawOrder.length; ++loopIndex) {
      if(this.drawOrder[loopIndex] == -1) {
        this.graphics.drawImage(this.shadowImage, cursorSprite.screenX + 12, cursorSprite.screenY + 2, 36);
        cursorSprite.draw(this.graphics);
      } else if(this.enemyHp[this.drawOrder[loopIndex]] >= 0) {
        this.graphics.drawImage(this.shadowImage, enemies[this.drawOrder[loopIndex]].x + 8, enemies[this.drawOrder[loopIndex]].y - 3, 36);
        enemies[this.drawOrder[loopIndex]].drawBottom(this.graphics);
        enemies[this.drawOrder[loopIndex]].advance();
      }
    }

  }

  /**
   * Same as drawShadowsAndSprites except that the hero and its shadow are drawn only while
   * ScriptScreen.active is set.
   */
  private void drawShadowsIfUnlocked() {
    for(loopIndex = 0; loopIndex < this.drawOrder.length; ++loopIndex) {
      if(this.drawOrder[loopIndex] == -1) {
        if(ScriptScreen.active) {
          this.graphics.drawImage(this.shadowImage, cursorSprite.screenX + 12, cursorSprite.screenY + 2, 36);
          cursorSprite.draw(this.graphics);
        }
      } else if(this.enemyHp[this.drawOrder[loopIndex]] >= 0) {
        this.graphics.drawImage(this.shadowImage, enemies[this.drawOrder[loopIndex]].x + 8, enemies[this.drawOrder[loopIndex]].y - 3, 36);
        enemies[this.drawOrder[loopIndex]].drawBottom(this.graphics);
        enemies[this.drawOrder[loopIndex]].advance();
      }
    }

  }
}
