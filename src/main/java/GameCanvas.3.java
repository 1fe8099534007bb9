/*
 * Runs a card-and-map game screen on a full-screen canvas. keyPressed only stores the key code,
 * and the per-state handlers (handleFirstKeys, handleSecondKeys, scrollMap, updateState) each read
 * that code, act on it and then set it to 0, so one press is used once. Progress lives in shared
 * static byte fields such as gameState, gameState3, actionPhase and cardMode; the handlers switch
 * on these fields and overwrite them to move between screens. Cards are packed ints in cardData.
 * Progress persists in one record store: openSaveData creates it, saveGame writes record 1 and
 * loadGame reads it back in the same field order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {
  private Player player;

  public static boolean soundOn = false;

  /**
   * Wrapped lines of the current text page, shown while debugMode is set; set to null when that
   * view closes.
   */
  private Vector messages = null;

  public boolean paused = false;
  public boolean active = false;
  public boolean dirty = false;

  public static int screenWidth = 176;

  public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
  public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
      Font.SIZE_LARGE);

  /**
   * Top-level screen selector: updateState copies gameState2 into it when leaving menu entries
   * 8–10, key 35 sets it to 6 and startGame sets it to 7.
   */
  public static byte gameState = 1;

  /**
   * Screen to return to from the menu opened with key -6: handleFirstKeys stores 4,
   * handleSecondKeys stores 5 and menu entry 10 stores 0. It also picks the music track when key
   * 42 turns sound on.
   */
  public static byte gameState2 = 0;

  /**
   * Menu entry shown. Left and right cycle 1, 3, 4 (with 2 between 1 and 3 only when finished is
   * true) and 8, 9, 10.
   */
  public static byte cardMode = 1;

  /**
   * True while a text page is open over the menu; left and right then turn pages instead of
   * changing cardMode.
   */
  public static boolean debugMode = false;

  /**
   * Sub-state read by handleFirstKeys: 2 is card choice, 8 is path direction and 10 is attack
   * direction; a choice moves it on to 12, 13 or 24.
   */
  public static byte gameState3 = 0;

  /**
   * Sub-state read by handleSecondKeys: 5 is card choice and 4 is target choice; 97 follows a
   * confirm and 16 follows a type-6 card. At 98 any key makes keyPressed call startGame.
   */
  public static byte actionPhase = 0;

  /**
   * Last key stored by keyPressed; every handler except scrollMap clears it after acting.
   */
  private int keyCode;

  private int timer;

  public static byte battleMode;

  public static byte floorNumber;

  public static byte battleStep = 0;
  /**
   * True when the save store already existed at openSaveData, or after saveGame; it makes menu
   * entry 2 reachable.
   */
  public static boolean finished = false;

  public static byte actionState = 0;

  public RecordStore recordStore = null;

  public static byte nextPhase;

  /**
   * Countdown for a confirmed menu choice, with -1 meaning idle; updateState runs the armed
   * cardMode entry when the countdown reaches 0.
   */
  public static byte selectedIndex = -1;

  /**
   * Progress through the 0, 1, 3 key sequence; any other key sets it back to 0.
   */
  private int cheatKeyStep = 0;

  public ScriptScreen scriptScreen;

  private AnimatedSprite cardSprite = null;

  private byte cursor2 = -1;

  /**
   * One flag per direction key -1 to -4, indexed 0–3; in gameState3 8 a direction is taken only if
   * its flag is true.
   */
  private boolean[] arrowVisible;

  /**
   * Index 0–3 of the expected attack direction. A different direction key sets it to -1 before
   * state 12 starts.
   */
  public static byte attackDir;

  private byte chosenAction;

  private byte lastTarget;

  /**
   * Horizontal cell step in moveHighlight and the divisor for gridX in scrollMap, so it must be
   * nonzero before scrolling.
   */
  private byte animFrame;

  /**
   * Vertical cell step and the divisor for gridY in scrollMap; like animFrame, it must be nonzero.
   */
  private byte cellHeight;

  public MapRenderer map;

  public TransmitOverlay background;

  /**
   * Taken from the top byte of the chosen card and doubled for type 5.
   */
  private byte pathLength;

  private byte cardExtra;

  public static FrameAnimation cursorSprite =
      new FrameAnimation(cursorImage, 49, 40);

  public static int scrollX;

  public static int scrollY;

  /**
   * Last direction key (-1 to -4) chosen in gameState3 8; computePath receives it.
   */
  public static byte facing = -1;

  /**
   * Holds the values stored in the save record. It is null until a game is started or loaded,
   * which is why keyPressed checks it.
   */
  public static TransmitConfig hero2 = null;

  private boolean cardFlipping = false;

  private byte phase;

  private AnimatedSprite activePanel = null;

  private Vector cardList;

  /**
   * Six slot flags. moveHighlight stops only on slots whose flag is true, and it counts the true
   * flags to index cardList.
   */
  private boolean[] deadFlags = null;

  /**
   * Target slot 0–5; slots 0–2 form one row and slots 3–5 the other.
   */
  private byte cardIndex = -1;

  /**
   * Number of flagged slots before cardIndex, or before its partner slot cardIndex+3 when that
   * slot is flagged.
   */
  private byte hoverIndex = -1;

  /**
   * Number of flagged slots before cardIndex, used as the cardList index of the selected entry.
   */
  private byte lastKey = -1;

  private TileSheet menuButton =
      new TileSheet(loadImage("/playingMenu.png"), 13, 16);

  private static Image cardImage = loadImage("/card.png");

  /**
   * Packed cards: bits 24–31 hold a length and bits 16–23 a type.
   */
  public static int[] cardData;

  private int currentCard;

  private byte maxMoves = 5;

  /**
   * Number of cards offered; handleFirstKeys wraps highlightIndex within 0 to choiceCount-1.
   */
  private byte choiceCount = 5;

  /**
   * Highlighted card, or -1 for none.
   */
  private byte highlightIndex = -1;

  private byte confirmedSelection = -1;

  private Image backImage2 = null;


  /**
   * Set to true by startGame and whenever a game begins.
   */
  private static boolean needsRedraw;

  private int deltaX;

  private int deltaY;

  private int gridX;

  private int gridY;

  private static int velocityX;


  private static int velocityY;

  private boolean dismissed = false;

  /**
   * Toggled by key 42. While it is true a music track plays, and turning it off releases the
   * player.
   */
  public static boolean autoSave = false;

  /**
   * Text stored in the save record; saveGame puts a fixed default in its place when it is null.
   */
  public static String dialogText;
  public static TileSheet selectSprite =
      new TileSheet(loadImage("/select.png"), 18, 14);

  /**
   * Handles the stored key for the gameState3 steps. Arrows move the card highlight or choose a
   * path or attack direction, keys -5 and 5 confirm a card, -6 opens the menu, 42 toggles music
   * and 35 sets gameState to 6; keyCode is always cleared at the end.
   */
  private void handleFirstKeys() {
    switch (this.keyCode) {
      case -1:
        switch (gameState3) {
          case 8:

            // Only a shown arrow is taken; facing keeps the key code and passes it to computePath.
            if (arrowVisible[0]) {
              facing = -1;
              computePath((int) facing);
            }
            break;
          case 10:
            // Only the direction matching index 0 keeps attackDir; any key here then starts state
            // 12 with a timer of 5.
            if (attackDir != 0) {
              attackDir = -1;
            }
            gameState3 = 12;
            timer = 5;
            break;
        }
        break;
      case -2:
        switch (gameState3) {
          case 8:

            if (arrowVisible[1]) {
              facing = -2;
              computePath((int) facing);
            }
            break;
          case 10:
            if (attackDir != 1) {
              attackDir = -1;
            }
            gameState3 = 12;
            timer = 5;
            break;
        }
        break;
      case -3:
        switch (gameState3) {
          case 2:
            // Wraps from the first card to the last; with choiceCount 5, index 0 goes to 4.
            if (highlightIndex > 0) {
              highlightIndex--;
            } else {
              highlightIndex = (byte) (choiceCount - 1);
            }
            break;
          case 8:

            if (arrowVisible[2]) {
              facing = -3;
              computePath((int) facing);
            }
            break;
          case 10:
            if (attackDir != 2) {
              attackDir = -1;
            }
            gameState3 = 12;
            timer = 5;
            break;
        }
        break;
      case -4:
        switch (gameState3) {
          case 2:

            if (highlightIndex < choiceCount - 1) {
              highlightIndex++;
            } else {
              highlightIndex = 0;
            }
            break;
          case 8:

            if (arrowVisible[3]) {
              facing = -4;
              computePath((int) facing);
            }
            break;
          case 10:
            if (attackDir != 3) {
              attackDir = -1;
            }
            timer = 5;
            gameState3 = 12;
            break;
        }
        break;
      case -5:
      case 53:
        switch (gameState3) {
          case 2:
            // An out-of-range highlight is forced to 0 before cardData is read, so a confirm with
            // nothing highlighted uses the first card.
            if (highlightIndex < 0) {
              highlightIndex = 0;
            } else if (highlightIndex > 4) {
              highlightIndex = 0;
            }
            timer = 0;
            gameState3 = 13;

            confirmedSelection = highlightIndex;
            phase = 3;
            // Worked example: card 0x03050000 gives length 3 and type 5, and type 5 doubles the
            // length to 6.
            pathLength = (byte) ((cardData[highlightIndex] >> 24) & 0xFF);
            switch ((cardData[highlightIndex] >> 16) & 0xFF) {
              case 5:
                pathLength = (byte) (pathLength << 1);
                break;
              case 6:
                // Type 6 skips state 13. It goes to 24 and starts a card animation centred above
                // the cursor sprite: x is cursor x plus half the frame width, and y is one frame
                // height above.
                gameState3 = 24;
                phase = 2;
                cardSprite = new AnimatedSprite(cardImage, "card.bin");
                cardSprite.posX = cursorSprite.screenX + (cursorSprite.frameWidth >> 1);
                cardSprite.posY = cursorSprite.screenY - cursorSprite.frameHeight;
                cardSprite.setSequence(0);
                cardSprite.resetFrame();
                break;
            }
            highlightIndex = -1;
            break;
        }
        break;
      case -6:
        switch (gameState3) {
          case 2:
            highlightIndex = -1;
            // gameState2 4 records the screen to return to, and cardMode 8 is the first entry of
            // this menu.
            this.menuButton.setPosition(15, 184);
            gameState = 2;
            cardMode = 8;
            gameState2 = 4;

            break;
        }
        break;
      case 42:
        autoSave = !autoSave;
        if (autoSave) {
          playMusic(true, 1);
        } else {
          releasePlayer();
        }
        break;
      case 35:
        switch (gameState3) {
          case 2:
            gameState = 6;
            break;
        }
        break;
    }
    this.keyCode = 0;
  }

  /**
   * Handles the stored key for the actionPhase steps. In step 5, left and right cycle
   * highlightIndex over five cards and a confirm picks one; in step 4, left and right move the
   * target cursor through moveHighlight, a confirm commits and -7 goes back to card choice.
   */
  private void handleSecondKeys() {
    switch (this.keyCode) {
      case -3:
        switch (actionPhase) {
          case 4:
            moveHighlight(-3);

            break;
          case 5:
            if (highlightIndex > 0) {
              highlightIndex--;
            } else {
              highlightIndex = 4;
            }
            break;
        }
        break;
      case -4:
        switch (actionPhase) {
          case 4:
            moveHighlight(-4);

            break;
          case 5:
            if (highlightIndex < 4) {
              highlightIndex++;
            } else {
              highlightIndex = 0;
            }
            break;
        }
        break;
      case -5:
      case 53:
        switch (actionPhase) {
          case 5:
            // The whole packed card is kept in currentCard for the steps that follow.
            currentCard = cardData[highlightIndex];
            confirmedSelection = highlightIndex;

            timer = 0;
            phase = 4;
            // Types 0–3 put the target cursor on the first flagged slot and go to target choice.
            // Types 4 and 5 skip target choice and go straight to step 97. Type 6 starts the card
            // animation above activePanel.
            switch ((currentCard >> 16) & 0xFF) {
              case 0:
                moveHighlight(0);
                actionPhase = 4;
                break;
              case 1:
                moveHighlight(0);
                actionPhase = 4;
                break;
              case 2:
                moveHighlight(0);
                actionPhase = 4;
                break;
              case 3:
                moveHighlight(0);
                actionPhase = 4;
                break;
              case 4:
                highlightIndex = -1;
                actionPhase = 97;
                phase = 96;
                break;
              case 5:
                highlightIndex = -1;
                actionPhase = 97;
                phase = 96;
                break;
              case 6:
                highlightIndex = -1;


                cardSprite = new AnimatedSprite(cardImage, "card.bin");

                cardSprite.posX = this.activePanel.posX + (cursorSprite.frameWidth >> 1);
                cardSprite.posY = this.activePanel.posY - cursorSprite.frameHeight;
                cardSprite.setSequence(0);
                cardSprite.resetFrame();
                actionPhase = 16;

                break;
            }
            break;
          case 4:
            // Committing a target also sets cardFlipping; this ends in the same 97/96 state that
            // types 4 and 5 reach.
            cardFlipping = true;
            highlightIndex = -1;
            actionPhase = 97;
            phase = 96;
            break;
        }
        break;
      case -6:
        switch (actionPhase) {
          case 4:
          case 5:
            this.menuButton.setPosition(15, 184);
            gameState = 2;
            cardMode = 8;
            // gameState2 5 makes the menu return to this handler's screen and pick track 2 for
            // music.
            gameState2 = 5;
            debugMode = false;
            break;
        }
        break;
      case 42:
        autoSave = !autoSave;
        if (autoSave) {
          playMusic(true, 2);
        } else {
          releasePlayer();
        }
        break;
      case -7:

        switch (actionPhase) {
          case 4:

            // Steps back from target choice to card choice, highlighting card 0 and clearing
            // cursor2.
            actionPhase = 5;

            highlightIndex = 0;
            cursor2 = -1;
            break;
        }
    }
    this.keyCode = 0;
  }

  /**
   * Moves cardIndex among six slots in two rows of three, then places selectSprite over the slot.
   * Directions -3 and -4 walk a ring of up to six steps and stop on the first flagged slot. Any
   * other direction jumps to the lowest flagged slot and leaves cardIndex unchanged if no slot is
   * flagged.
   */
  private void moveHighlight(int direction) {
    switch (direction) {
      case -3:
        for (byte b = 0; b < 6; b++) {

          // The -3 ring is 0→3→4→5→2→1→0 and -4 walks it in reverse, so six steps with no flagged
          // slot end where they began.
          if (cardIndex >= 3) {
            if (cardIndex == 5) {
              cardIndex = 2;
            } else {
              cardIndex++;
            }
          } else if (cardIndex == 0) {
            cardIndex = 3;
          } else {
            cardIndex--;
          }
          if (deadFlags[cardIndex]) {
            break;
          }
        }
        break;
      case -4:
        for (byte b = 0; b < 6; b++) {

          if (cardIndex >= 3) {
            if (cardIndex == 3) {
              cardIndex = 0;
            } else {
              cardIndex--;
            }
          } else if (cardIndex == 2) {
            cardIndex = 5;
          } else {
            cardIndex++;
          }
          if (deadFlags[cardIndex]) {
            break;
          }
        }
        break;
      default:
        for (byte b = 0; b < 6; b++) {
          if (deadFlags[b]) {
            cardIndex = b;
            break;
          }
        }
        break;
    }
    byte b1 = cardIndex;
    this.lastKey = 0;
    // Example: with flags at slots 0, 2 and 4 and cardIndex 4, lastKey is 2, the third entry in
    // cardList.
    for (byte b2 = 0; b2 < 6 && b2 < cardIndex; b2++) {
      if (deadFlags[b2]) {
        this.lastKey = (byte) (this.lastKey + 1);
      }
    }
    // When the paired slot in the second row is flagged, hoverIndex is counted up to that slot.
    // With flags at 1 and 4 and cardIndex 1, b1 is 4 and hoverIndex is 1.
    if (cardIndex < 3 && deadFlags[cardIndex + 3]) {
      b1 = (byte) (cardIndex + 3);
    }
    this.hoverIndex = 0;
    for (byte b2 = 0; b2 < 6 && b2 < b1; b2++) {
      if (deadFlags[b2]) {
        this.hoverIndex = (byte) (this.hoverIndex + 1);
      }
    }
    // Within the first row, each slot sits one animFrame further left and one cellHeight lower.
    // The second row is shifted one animFrame right and one cellHeight down. Both are offset by
    // getTileWidth and getTileHeight of the entry's count.
    int i = 92 + this.cellHeight;
    int j = 42 + this.animFrame;
    switch (cardIndex) {
      case 0:
      case 1:
      case 2:
        this.selectSprite.setPosition(
            j - this.animFrame * cardIndex + getTileWidth(((Entry) this.cardList.elementAt(this.lastKey)).count),
            i + this.cellHeight * cardIndex - getTileHeight(((Entry) this.cardList.elementAt(this.lastKey)).count));
        break;
      case 3:
      case 4:
      case 5:
        this.selectSprite.setPosition(
            j + this.animFrame - this.animFrame * (cardIndex - 3) + getTileWidth(((Entry) this.cardList.elementAt(this.lastKey)).count),
            i + this.cellHeight + this.cellHeight * (cardIndex - 3) - getTileHeight(((Entry) this.cardList.elementAt(this.lastKey)).count));
        break;
    }
  }

  // Converts the scroll offset to isometric grid coordinates and scrolls only while inside the map.
  private void scrollMap() {
    // Example: with animFrame 32, cellHeight 16, scrollX 4 and scrollY 154, gridX is 2 and gridY
    // is 1, so deltaX is (2+1)/2 = 1 and deltaY is (1-2)/2 = 0, because Java integer division
    // truncates toward zero.
    this.deltaX = 68 - scrollX;
    this.deltaY = 170 - scrollY;
    this.gridX = this.deltaX / this.animFrame;
    this.gridY = this.deltaY / this.cellHeight;
    this.deltaX = (this.gridX + this.gridY) / 2;
    this.deltaY = (this.gridY - this.gridX) / 2;
    // Keys -1 and -2 move along the deltaY axis and keys -3 and -4 along the deltaX axis, each by
    // 4 horizontally and 2 vertically; keyCode is not cleared here.
    switch (this.keyCode) {
      case -1:
        if (this.deltaY > 0) {
          scrollX -= 4;
          scrollY += 2;
        }
        break;
      case -2:
        if (this.deltaY < this.map.rows - 1) {
          scrollX += 4;
          scrollY -= 2;
        }
        break;
      case -3:
        if (this.deltaX > 0) {
          scrollX += 4;
          scrollY += 2;
        }
        break;
      case -4:
        if (this.deltaX < this.map.cols - 1) {
          scrollX -= 4;
          scrollY -= 2;
        }
        break;
    }
  }


  /**
   * The platform calls this for each key. It only records the code for the update methods, except
   * that at gameState 5 with actionPhase 98 it starts the game at once with nextPhase 5.
   */
  public final void keyPressed(int keyCode) {
    // Key sequence 0, 1, 3 restores the hero's value from its maximum.
    switch (keyCode) {
      case 48:
        this.cheatKeyStep = 1;
        break;
      case 49:
        if (this.cheatKeyStep == 1) {
          this.cheatKeyStep = 2;
          break;
        }
        this.cheatKeyStep = 0;
        break;
      case 51:
        if (this.cheatKeyStep == 2 && hero2 != null) {
          hero2.beta = hero2.epsilon;
        }
        this.cheatKeyStep = 0;
        break;
      default:
        this.cheatKeyStep = 0;
        break;
    }
    // Stored after the sequence check, so the digit keys 0, 1 and 3 still reach the state
    // handlers.
    this.keyCode = keyCode;
    switch (gameState) {
      case 5:
        switch (actionPhase) {
          case 98:
            nextPhase = 5;
            startGame();
            return;
        }
        break;
    }
  }

  /**
   * Switches to gameState 7 at battleStep 2 with both velocities zero and a redraw flagged; music
   * is released first when autoSave is on.
   */
  public final void startGame() {

    if (autoSave) releasePlayer();
    velocityY = 0;
    velocityX = 0;
    gameState = 7;
    battleStep = 2;

    velocityY = 0;
    velocityX = 0;
    needsRedraw = true;
  }

  public final void keyReleased(int keyCode) {}

  /**
   * Drops the background, map and script screen and asks for garbage collection; until they are
   * set again, code reading these fields sees null.
   */
  private void releaseResources() {
    this.background = null;
    this.map = null;
    this.scriptScreen = null;
    System.gc();
  }


  /**
   * Runs the title menu and is synchronized on this canvas. With no choice pending, the stored key
   * changes cardMode or turns text pages, and confirm keys either act at once or arm
   * selectedIndex. Once a choice is armed, later calls only count down until the chosen entry
   * runs.
   */
  private synchronized void updateState() {
    if (selectedIndex < 0) {
      switch (this.keyCode) {
        case -7:
          // In entries 8–10, -7 returns to gameState2 with the first card highlighted or, if a
          // page is open, closes it.
          switch (cardMode) {
            case 8:
              if (!debugMode) {
                gameState = gameState2;
                highlightIndex = 0;
              } else {
                debugMode = false;
                messages = null;
              }
              break;
            case 9:
            case 10:
              if (!debugMode) {
                gameState = gameState2;
                highlightIndex = 0;
              } else {
                debugMode = false;
                messages = null;
              }
              break;
            case 3:
              debugMode = false;
              break;
          }
          break;
        case -4:
          switch (cardMode) {
            case 2:
              if (!debugMode) {
                cardMode = 3;
              }
              break;
            case 3:
              if (!debugMode) {
                cardMode = 4;
              } else {
                nextPage();
                // The page is rewrapped to the screen width less 4 each time it changes.
                messages = wrapText(currentPageText(), screenWidth - 4, smallFont);
              }
              break;
            case 4:
              if (!debugMode) {
                cardMode = 1;
              }
              break;
            case 1:
              if (!debugMode) {
                if (finished) {
                  cardMode = 2;
                } else {
                  cardMode = 3;
                }
              }
              break;
            case 8:
              if (!debugMode) {
                cardMode = 9;
              } else {
                nextPage();
                messages = wrapText(currentPageText(), screenWidth - 4, smallFont);
              }
              break;
            case 9:
              if (!debugMode) {
                cardMode = 10;
              }
              break;
            case 10:
              if (!debugMode) {
                cardMode = 8;
              }
              break;
          }

          break;
        case -3:
          switch (cardMode) {
            case 2:
              if (!debugMode) {
                cardMode = 1;
              }
              break;
            case 3:
              if (!debugMode) {
                if (finished) {
                  cardMode = 2;
                } else {
                  cardMode = 1;
                }
              } else {
                previousPage();
                messages = wrapText(currentPageText(), screenWidth - 4, smallFont);
              }
              break;
            case 4:
              if (!debugMode) {
                cardMode = 3;
              }
              break;
            case 1:
              if (!debugMode) {
                cardMode = 4;
              }
              break;
            case 9:
              if (!debugMode) {
                cardMode = 8;
              }
              break;
            case 8:
              if (!debugMode) {
                cardMode = 10;
              } else {
                previousPage();
                messages = wrapText(currentPageText(), screenWidth - 4, smallFont);
              }
              break;
            case 10:
              if (!debugMode) {
                cardMode = 9;
              }
              break;
          }
          break;
        case -6:
        case -5:
        case 53:
          switch (cardMode) {
            case 9:
              debugMode = true;
              break;
            case 1:
            case 2:
            case 3:
              if (!debugMode) {
                // Arms the two-call countdown instead of starting the entry now.
                selectedIndex = 2;
              }
              break;
            case 4:
              if (autoSave) {
                releasePlayer();
              }
              if (!debugMode) {
                selectedIndex = 2;
              }
              break;
            case 8:
              if (!debugMode) {
                // Opens the text view at once, 4 narrower than the screen; the delayed path for
                // entries 8 and 3 wraps 24 narrower.
                messages = new Vector();
                messages =
                    wrapText(currentPageText(), screenWidth - 4, smallFont);
                debugMode = true;
              }
              break;
            case 10:
              // Entry 10 loads the logo, clears gameState2, frees the map, background and script
              // screen, restarts title music if it is on and returns to entry 1.
              this.backImage2 = null;
              this.backImage2 = loadImage("/logo.png");

              gameState2 = 0;

              releaseResources();

              debugMode = false;
              selectedIndex = -1;

              if (autoSave) {
                releasePlayer();
                playMusic(true, 0);
              }
              cardMode = 1;
              break;
          }
          break;

        case 42:
          // With sound on, every gameState2 just releases the player. With sound off, track 1
          // plays for 4, track 2 for 5 and track 0 otherwise.
          if (autoSave) {
            switch (gameState2) {
              case 4:


                releasePlayer();

                break;
              case 5:

                releasePlayer();

                break;
              default:
                releasePlayer();
                break;
            }
            autoSave = false;
          } else {
            switch (gameState2) {
              case 4:

                playMusic(true, 1);
                break;
              case 5:

                playMusic(true, 2);

                break;
              default:

                playMusic(true, 0);
                break;
            }
            autoSave = true;
          }
          break;
      }
    } else {
      // While a choice is pending, keys are ignored and each call counts down by one.
      selectedIndex = (byte) (selectedIndex - 1);
    }
    this.keyCode = 0;
    // Example: a confirm sets the countdown to 2, the next call makes it 1 and the call after that
    // runs the entry.
    if (selectedIndex == 0) {
      selectedIndex = -1;
      switch (cardMode) {
        case 1:
          // Entry 1 starts a new game on floor 1 with a new ScriptScreen, a fresh deal and a new
          // TransmitConfig, then enters gameState 7 at nextPhase 2.
          floorNumber = 1;
          this.scriptScreen = null;
          this.scriptScreen = new ScriptScreen();
          ScriptScreen.reset();

          maxMoves = 5;
          choiceCount = 5;
          dealCards(true);
          hero2 = new TransmitConfig();

          this.scriptScreen.startFloor(floorNumber);
          soundOn = false;
          this.scriptScreen.loadFloor((byte) 0);



          gameState = 7;
          nextPhase = 2;
          battleStep = 0;
          actionState = 0;
          needsRedraw = true;
          velocityX = 0;
          velocityY = 0;
          dismissed = false;
          if (autoSave) {
            releasePlayer();
          }
          break;
        case 2:


          hero2 = null;
          // hero2 must exist before loadGame, because loadGame writes its fields. Apart from the
          // floor and the values loaded, entry 2 repeats entry 1.
          hero2 = new TransmitConfig();
          this.scriptScreen = null;
          this.scriptScreen = new ScriptScreen();
          ScriptScreen.reset();
          loadGame();
          maxMoves = 5;
          choiceCount = 5;
          dealCards(true);

          this.scriptScreen.startFloor(floorNumber);
          soundOn = false;
          this.scriptScreen.loadFloor((byte) 0);
          gameState = 7;
          nextPhase = 2;
          battleStep = 0;
          actionState = 0;
          needsRedraw = true;
          velocityX = 0;
          velocityY = 0;
          dismissed = false;
          if (autoSave) {
            releasePlayer();
          }
          break;
        case 9:
          if (!debugMode) {
            debugMode = true;
          }
          break;
        case 8:
          if (!debugMode) {
            messages = new Vector();
            messages = wrapText(currentPageText(), screenWidth - 24, smallFont);
            debugMode = true;
          }
          break;
        case 10:
          this.backImage2 = null;
          this.backImage2 = loadImage("/logo.png");

          gameState2 = 0;

          releaseResources();


          cardMode = 1;
          break;
        case 3:
          if (!debugMode) {
            messages = new Vector();
            messages = wrapText(currentPageText(), screenWidth - 24, smallFont);
            debugMode = true;
          }
          break;
        case 4:
          // Entry 4 sets active and paused to false and dirty to true.
          this.active = false;
          this.paused = false;
          this.dirty = true;
          break;
      }
    }
  }

  /**
   * Opens myGameRecord without creating it. If it exists, finished becomes true; otherwise the
   * store is created with one default record and finished becomes false. The store is closed in
   * finally either way.
   */
  public final void openSaveData() {
    try {
      recordStore = RecordStore.openRecordStore("myGameRecord", false);
      finished = true;

    } catch (RecordStoreException caughtException) {
      finished = false;
      try {
        recordStore = RecordStore.openRecordStore("myGameRecord", true);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        // A UTF string and then eight bytes, seven 1s and a final 0. addRecord gives the first
        // record in a new store ID 1, which saveGame and loadGame address.
        dataOutputStream.writeUTF("");
        dataOutputStream.writeByte(1);
        dataOutputStream.writeByte(1);

        dataOutputStream.writeByte(1);

        dataOutputStream.writeByte(1);

        dataOutputStream.writeByte(1);
        dataOutputStream.writeByte(1);
        dataOutputStream.writeByte(1);
        dataOutputStream.writeByte(0);
        byte[] data = byteArrayOutputStream.toByteArray();
        recordStore.addRecord(data, 0, data.length);
        dataOutputStream.close();
        byteArrayOutputStream.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (Exception caughtException) {

      }
    }
  }

  /**
   * Replaces record 1 with hero2's six bytes, floorNumber, dialogText, then a byte count followed
   * by each ScriptScreen variable as a UTF name and an int. loadGame must read in exactly this
   * order. finished is set before writing, and any exception is caught without a message.
   */
  public final void saveGame() {
    try {
      finished = true;
      recordStore = RecordStore.openRecordStore("myGameRecord", true);
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      // writeByte keeps only the low 8 bits of each value.
      dataOutputStream.writeByte(hero2.zeta);
      dataOutputStream.writeByte(hero2.alpha);
      dataOutputStream.writeByte(hero2.beta);
      dataOutputStream.writeByte(hero2.epsilon);
      dataOutputStream.writeByte(hero2.gamma);
      dataOutputStream.writeByte(hero2.delta);
      dataOutputStream.writeByte(floorNumber);
      if (dialogText == null) {
        dialogText = "\u6d88\u706d\u9b54\u517d";
      }
      dataOutputStream.writeUTF(dialogText);

      dataOutputStream.writeByte(ScriptScreen.variables.size());
      // Pairs are written in the order keys() returns them, and loadGame reads back exactly as
      // many pairs as the count byte gives.
      Enumeration enumeration = ScriptScreen.variables.keys();
      while (enumeration.hasMoreElements()) {
        String str = (String) enumeration.nextElement();
        Integer integer = (Integer) ScriptScreen.variables.get(str);
        dataOutputStream.writeUTF(str);
        dataOutputStream.writeInt(integer.intValue());
      }
      byte[] arrayOfByte = byteArrayOutputStream.toByteArray();
      // setRecord overwrites record 1, the record openSaveData created.
      recordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      dataOutputStream.close();
      byteArrayOutputStream.close();
    } catch (Exception caughtException) {
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (Exception caughtException) {
      }
      System.gc();
    }
  }

  /**
   * Reads record 1 back in saveGame's order, filling hero2 and floorNumber, replacing dialogText
   * and rebuilding ScriptScreen.variables. hero2 must be non-null. On failure the exception is
   * caught, and fields read before it keep their new values.
   */
  public final void loadGame() {
    try {
      recordStore = RecordStore.openRecordStore("myGameRecord", true);
      byte[] arrayOfByte = recordStore.getRecord(1);
      DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
      hero2.zeta = dataInputStream.readByte();
      hero2.alpha = dataInputStream.readByte();
      hero2.beta = dataInputStream.readByte();
      hero2.epsilon = dataInputStream.readByte();
      hero2.gamma = dataInputStream.readByte();
      hero2.delta = dataInputStream.readByte();
      floorNumber = dataInputStream.readByte();
      dialogText = dataInputStream.readUTF();
      byte b = dataInputStream.readByte();

      int i = 0;
      Integer integer;
      String str = null;
      integer = null;

      // The table is cleared before refilling, so names missing from the save are gone afterwards.
      // No pairs are read when b is 0 or negative.
      for (ScriptScreen.variables.clear(); i < b; ) {
        str = dataInputStream.readUTF();
        int j = dataInputStream.readInt();
        integer = new Integer(j);
        ScriptScreen.variables.put(str, integer);
        i++;
      }
      dataInputStream.close();
    } catch (Exception caughtException) {
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (Exception caughtException) {
      }
      System.gc();
    }
  }
}
