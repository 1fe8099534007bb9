/*
 * Runs floor scripts: loadFloor positions a stream in the "/SC_floor" resource for the static
 * floorIndex, and each update in state 1 reads one opcode with its operands and acts on it. Some
 * opcodes switch state so the script waits: 2 dialog, 3 timed caption, 4 fade-in, 5 camera pause,
 * 6 choice menu, 7 end message. draw renders that state, and onKey, a timer or the fade brings it
 * back to 1. conditionFailed is a skip flag: opcodes 7, 8 and 28 set it, 9 clears it, and while it
 * is set other opcodes read their operands but do nothing.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptScreen {
    public String taskText;
    /**
     * Index of the first of the two dialog lines shown; onKey advances it and resets it to 0 when
     * the dialog closes.
     */
    public byte lineIndex;
    public String[] menuItems = null;
    /**
     * Selected row in menuItems; onKey keeps it between 0 and menuItems.length - 1.
     */
    public byte menuIndex;
    /**
     * Script entry to load for each menu row, same length as menuItems.
     */
    public byte[] menuTargets = null;
    /**
     * Wrapped dialog text from opcode 14, shown two lines at a time.
     */
    public Vector lines = null;
    /**
     * When true, drawFade grows black squares until they cover the screen; when false it shrinks
     * them and, once they are gone, sets state back to 1.
     */
    public boolean fading = false;
    public Image dialogImage = GameCanvas.loadImage("/talkReck.png");
    
    /**
     * Enemy sprite placed by opcode 26 and drawn on every draw until opcode 17 clears it.
     */
    private TileSheet sprite = null;
    /**
     * Set by placeSprite for type 0, and cleared by a dir above 10, startFloor and reset.
     */
    public static boolean heroShown;
    /**
     * While true, every opcode except 9 reads its operands but takes no action.
     */
    public boolean conditionFailed = false;
    /**
     * Interpreter state; update reads opcodes only in state 1, and draw and onKey act on the other
     * states.
     */
    public static int state;
    /**
     * Countdown for states 3 and 5 in update and for state 7 in drawEndMessage.
     */
    private byte timer;
    private String caption = null;
    /**
     * Stream the interpreter reads from; closeScript sets it to null.
     */
    private InputStream script = null;
    /**
     * Script variables mapping names to Integer values, set by opcode 6 and tested by opcodes 7, 8
     * and 28; static, so they outlive a floor until reset.
     */
    public static Hashtable variables = new Hashtable();
    public byte mode;
    /**
     * Picks which "/SC_floor" resource loadFloor opens; reset sets it to 1.
     */
    public static byte floorIndex;
    public byte wonEntry;
    private Image moreMarker = GameCanvas.loadImage("/thumbroungh.png");
    public byte lostEntry;
    /**
     * Side length of each black square in drawFade, clamped to 0..16.
     */
    private int fadeW;
    private int fadeH;

    private static void centerOnTile(byte tileX, byte tileY) {
        // The scroll is chosen so the tile's screen point lands at (68, 170), and
        // updateSpritePositions is called afterwards so the sprites use the new scroll.
        GameCanvas.scrollX = 68 - GameCanvas.toScreenX(tileX, tileY);
        GameCanvas.scrollY = 170 - GameCanvas.toScreenY(tileX, tileY);
        GameCanvas.updateSpritePositions();
    }

    /**
     * Only target 0 (hero) has an effect, and only stats 1 to 8. amount is cast to byte first, so
     * only its low 8 bits count: 300 becomes 44 and 200 becomes -56.
     */
    private static void applyStatChange(byte target, byte stat, int amount, boolean add) {
        if (target == 0) {
            switch (stat) {
                case 1:
                    if (add) {
                        GameCanvas.hero.attack += (byte) amount;
                    } else {
                        GameCanvas.hero.attack = (byte) amount;
                    }
                    break;
                case 2:
                    if (add) {
                        GameCanvas.hero.defense += (byte) amount;
                    } else {
                        GameCanvas.hero.defense = (byte) amount;
                    }
                    break;
                case 3:
                    if (add) {
                        GameCanvas.hero.hp += (byte) amount;
                    } else {
                        GameCanvas.hero.hp = (byte) amount;
                    }
                    // Only stat 3 is clamped to maxHp; lowering maxHp with stat 4 does not lower
                    // hp.
                    if (GameCanvas.hero.hp > GameCanvas.hero.maxHp) {
                        GameCanvas.hero.hp = GameCanvas.hero.maxHp;
                    }
                    break;
                case 4:
                    if (add) {
                        GameCanvas.hero.maxHp += (byte) amount;
                    } else {
                        GameCanvas.hero.maxHp = (byte) amount;
                    }
                    break;
                case 5:
                    if (add) {
                        GameCanvas.hero.attackBonus += (byte) amount;
                    } else {
                        GameCanvas.hero.attackBonus = (byte) amount;
                    }
                    break;
                case 6:
                    if (add) {
                        GameCanvas.hero.magic += (byte) amount;
                    } else {
                        GameCanvas.hero.magic = (byte) amount;
                    }
                    break;
                case 7:
                    if (add) {
                        GameCanvas.hero.level += (byte) amount;
                    } else {
                        GameCanvas.hero.level = (byte) amount;
                    }
                    break;
                case 8:
                    if (add) {
                        GameCanvas.hero.gold += (byte) amount;
                    } else {
                        GameCanvas.hero.gold = (byte) amount;
                    }
                    break;
            }
        }
    }

    private static void setVariable(String name, int value, boolean add) {
        // On an existing name, add sums and otherwise assigns; a missing name gets value either
        // way. Example: x = 5, add 3 gives 8; a missing y with add 3 gives 3.
        int newValue = 0;
        if (variables.containsKey(name)) {
            if (add) {
                newValue = (Integer) variables.get(name);
                newValue += value;
            } else {
                newValue = value;
            }
            variables.remove(name);
            variables.put(name, new Integer(newValue));
        } else {
            variables.put(name, new Integer(value));
        }
    }

    private static void placeSprite(byte type, byte col, byte row, byte dir) {
        // Type 0 moves the hero; any other type is an NPC kept in TransmitOverlay. A dir above 10
        // hides that sprite and changes nothing else.
        if (type == 0) {
            if (dir > 10) {
                heroShown = false;
                return;
            }
            heroShown = true;
            GameCanvas.hero.tileX = col;
            GameCanvas.hero.tileY = row;
            GameCanvas.hero.pixelX = GameCanvas.toScreenX(GameCanvas.hero.tileX, GameCanvas.hero.tileY) - 2;
            GameCanvas.hero.pixelY = GameCanvas.toScreenY(GameCanvas.hero.tileX, GameCanvas.hero.tileY) - 28;
            // The scroll is chosen so the hero sprite lands at screen (66, 142) whatever the tile:
            // screenX = pixelX + 68 - pixelX - 2 = 66 and screenY = pixelY + 170 - pixelY - 28 =
            // 142.
            GameCanvas.scrollX = 68 - GameCanvas.hero.pixelX - 2;
            GameCanvas.scrollY = 170 - GameCanvas.hero.pixelY - 28;
            GameCanvas.heroSprite.screenX = GameCanvas.hero.pixelX + GameCanvas.scrollX;
            GameCanvas.heroSprite.screenY = GameCanvas.hero.pixelY + GameCanvas.scrollY;
            // dir 1 to 4 sets facing to its negative and picks the matching sequence; any other
            // dir keeps the current sequence, which is still restarted.
            switch (dir) {
                case 1:
                    GameCanvas.facing = -1;
                    GameCanvas.heroSprite.selectSequence((byte) 1);
                    break;
                case 2:
                    GameCanvas.facing = -2;
                    GameCanvas.heroSprite.selectSequence((byte) 2);
                    break;
                case 3:
                    GameCanvas.facing = -3;
                    GameCanvas.heroSprite.selectSequence((byte) 3);
                    break;
                case 4:
                    GameCanvas.facing = -4;
                    GameCanvas.heroSprite.selectSequence((byte) 4);
                    break;
            }
            GameCanvas.heroSprite.restart();
        } else if (dir > 10) {
            TransmitOverlay.npcVisible = false;
        } else {
            // The image is loaded again on each call for an NPC type.
            TransmitOverlay.npcImage = GameCanvas.loadImage("/NPC_" + type + ".png");
            TransmitOverlay.npcVisible = true;
            TransmitOverlay.npcCol = col;
            TransmitOverlay.npcRow = row;
            // The NPC position is kept in map pixels without scroll. Opcode 14 adds the scroll
            // when it places the dialog.
            TransmitOverlay.npcX = GameCanvas.toScreenX(TransmitOverlay.npcCol, TransmitOverlay.npcRow) + 8;
            TransmitOverlay.npcY = GameCanvas.toScreenY(TransmitOverlay.npcCol, TransmitOverlay.npcRow) - 27;
        }
    }

    private void compareVariables(String name1, String name2, boolean greater) {
        int value1 = ((Integer) variables.get(name1)).intValue();
        int value2 = ((Integer) variables.get(name2)).intValue();
        // Opcode 7 calls this only while conditionFailed is false, so consecutive tests act as an
        // AND until opcode 9 clears the flag. greater false makes this an equality test.
        if (greater) {
            if (value1 > value2) {
                conditionFailed = false;
            } else {
                conditionFailed = true;
            }
        } else if (value1 == value2) {
            conditionFailed = false;
        } else {
            conditionFailed = true;
        }
    }

    private void compareVariable(String name, int value, boolean greater) {
        int varValue = ((Integer) variables.get(name)).intValue();
        // Same rule as compareVariables, against a constant: greater tests varValue > value,
        // otherwise varValue == value. Example: 5 against 5 passes only the equality form.
        if (greater) {
            if (varValue > value) {
                conditionFailed = false;
            } else {
                conditionFailed = true;
            }
        } else if (varValue == value) {
            conditionFailed = false;
        } else {
            conditionFailed = true;
        }
    }

    /**
     * Only sets state and floorIndex; loadFloor must still be called to open the script stream
     * before update reads from it.
     */
    public final void startFloor(byte floor) {
        heroShown = false;
        TransmitOverlay.npcVisible = false;
        state = 1;
        floorIndex = floor;
    }

    /**
     * Clears every script variable and returns to floor 1; unlike startFloor, it leaves NPC
     * visibility alone.
     */
    public static void reset() {
        heroShown = false;
        state = 1;
        variables.clear();
        floorIndex = 1;
    }

    public final void loadFloor(byte floor) {
        // The resource is chosen by floorIndex and the entry by floor. After skipping floor * 2
        // bytes and reading the 2-byte offset, the stream sits at floor * 2 + 2 and pos is skipped
        // from there; for floor 3 that is byte 8 + pos. Any exception is swallowed, leaving the
        // stream wherever it stopped.
        script = getClass().getResourceAsStream("/SC_floor" + floorIndex);
        try {
            // the file starts with a table of 2-byte offsets, one per entry
            new DataInputStream(script).skipBytes(floor * 2);
            int pos = GameCanvas.readInt(script, 2);
            new DataInputStream(script).skipBytes(pos);
        } catch (Exception e) {}
    }

    private void closeScript() {
        // Ends the script and hands control back with gameState 4 and startTurn. If close throws,
        // the catch skips the rest, so script stays set and gameState is unchanged.
        try {
            script.close();
            script = null;
            GameCanvas.gameState = 4;
            Main.instance.screen.startTurn();
        } catch (Exception e) {}
        System.gc();
    }

    public final void update() {
        int cmd;
        switch (state) {
            case 1:
                // Exactly one opcode is handled per call; an unrecognised opcode consumes only its
                // own byte and does nothing.
                switch (cmd = GameCanvas.readInt(script, 1)) {
                    case 1: {
                        byte floor = GameCanvas.readByte(script);
                        String msg = GameCanvas.readString(script);
                        // Starts loading floor floor with msg as the message; actionState becomes
                        // 2 if it was already positive, else 1.
                        if (!conditionFailed) {
                            if (GameCanvas.actionState > 0) {
                                GameCanvas.actionState = 2;
                            } else {
                                GameCanvas.actionState = 1;
                            }
                            GameCanvas.gameState = 3;
                            GameCanvas.loadPhase = 1;
                            GameCanvas.floorNumber = floor;
                            GameCanvas.afterLoading = 0;
                            GameCanvas.message = msg;
                        }
                        break;
                    }
                    case 2:
                        if (!conditionFailed) {
                            Main.instance.screen.saveGame();
                        }
                        break;
                    case 3: {
                        // The operand byte is read and ignored.
                        GameCanvas.readByte(script);
                        if (!conditionFailed) {
                            Main.instance.screen.loadGame();
                        }
                        break;
                    }
                    case 4: {
                        byte floor = GameCanvas.readByte(script);
                        // Jumps to another entry of the same floor file: the stream is closed and
                        // loadFloor opens a new one positioned at entry floor.
                        if (!conditionFailed) {
                            try {
                                script.close();
                            } catch (Exception e) {}
                            loadFloor(floor);
                        }
                        break;
                    }
                    case 6: {
                        // In every opcode the operands are read before the conditionFailed test,
                        // so a skipped opcode still leaves the stream at the next opcode.
                        String name = GameCanvas.readString(script);
                        int value = GameCanvas.readInt(script, 4);
                        boolean flag = GameCanvas.readBoolean(script);
                        if (!conditionFailed) {
                            setVariable(name, value, flag);
                        }
                        break;
                    }
                    case 7: {
                        String name1 = GameCanvas.readString(script);
                        String name2 = GameCanvas.readString(script);
                        boolean gt = GameCanvas.readBoolean(script);
                        if (!conditionFailed) {
                            compareVariables(name1, name2, gt);
                        }
                        break;
                    }
                    case 8: {
                        String name = GameCanvas.readString(script);
                        boolean exists = GameCanvas.readBoolean(script);
                        if (!conditionFailed) {
                            // exists true fails the condition when name is missing; exists false
                            // fails it when name is present.
                            if (exists) {
                                if (!variables.containsKey(name)) {
                                    conditionFailed = true;
                                }
                            } else if (variables.containsKey(name)) {
                                conditionFailed = true;
                            }
                        }
                        break;
                    }
                    case 9:
                        // The only opcode that clears the skip flag, so it ends a conditional
                        // block whether or not the flag was set.
                        conditionFailed = false;
                        break;
                    // Opcodes 10, 99 and 101 all end the script through closeScript.
                    case 10:
                        if (!conditionFailed) {
                            closeScript();
                        }
                        break;
                    case 11: {
                        String name = GameCanvas.readString(script);
                        String text = GameCanvas.readString(script);
                        if (!conditionFailed) {
                            taskText = name;
                            GameCanvas.dialogText = text;
                        }
                        break;
                    }
                    case 12: {
                        byte type = GameCanvas.readByte(script);
                        byte col = GameCanvas.readByte(script);
                        byte row = GameCanvas.readByte(script);
                        byte dir = GameCanvas.readByte(script);
                        if (!conditionFailed) {
                            placeSprite(type, col, row, dir);
                        }
                        break;
                    }
                    case 13: {
                        byte entry = GameCanvas.readByte(script);
                        byte col = GameCanvas.readByte(script);
                        byte row = GameCanvas.readByte(script);
                        GameCanvas.readByte(script);
                        if (!conditionFailed) {
                            setScriptTile(entry, col, row);
                        }
                        break;
                    }
                    case 14: {
                        byte side = GameCanvas.readByte(script);
                        String text = GameCanvas.readString(script);
                        if (!conditionFailed) {
                            // State 2 holds the script until onKey has paged through the dialog.
                            state = 2;
                            // Wrapped to 164 pixels. The dialog is placed relative to the overlay
                            // NPC plus the current scroll, with a different offset for side 0.
                            lines = GameCanvas.wrapText(text + "\n", 164, GameCanvas.smallFont);
                            GameCanvas.chanceSprite.setSequence(0);
                            GameCanvas.chanceSprite.resetFrame();
                            if (side == 0) {
                                GameCanvas.chanceSprite.posX = GameCanvas.scrollX + TransmitOverlay.npcX + 31;
                                GameCanvas.chanceSprite.posY = GameCanvas.scrollY + TransmitOverlay.npcY - 32;
                            } else {
                                GameCanvas.chanceSprite.posX = GameCanvas.scrollX + TransmitOverlay.npcX + 7;
                                GameCanvas.chanceSprite.posY = GameCanvas.scrollY + TransmitOverlay.npcY - 36;
                            }
                        }
                        break;
                    }
                    case 15: {
                        GameCanvas.readString(script);
                        String options = GameCanvas.readString(script);
                        // The first string is read and dropped, and all five target bytes are
                        // always read so the stream stays aligned.
                        byte t1 = GameCanvas.readByte(script);
                        byte t2 = GameCanvas.readByte(script);
                        byte t3 = GameCanvas.readByte(script);
                        byte t4 = GameCanvas.readByte(script);
                        byte t5 = GameCanvas.readByte(script);
                        if (!conditionFailed) {
                            state = 6;
                            menuIndex = 0;
                            menuItems = GameCanvas.splitString(options, '|');
                            menuTargets = new byte[menuItems.length];
                            // The cases fall through: three items fill menuTargets[2], [1] and [0]
                            // from t3, t2 and t1, and t4 and t5 go unused. Any other count leaves
                            // every target at 0 and returns before the trailing System.gc.
                            switch (menuItems.length) {
                                case 5: menuTargets[4] = t5;
                                case 4: menuTargets[3] = t4;
                                case 3: menuTargets[2] = t3;
                                case 2: menuTargets[1] = t2;
                                case 1: menuTargets[0] = t1;
                                    break;
                                default:
                                    System.gc();
                                    return;
                            }
                        }
                        break;
                    }
                    case 16: {
                        byte px = GameCanvas.readByte(script);
                        byte py = GameCanvas.readByte(script);
                        GameCanvas.readByte(script);
                        if (!conditionFailed) {
                            // The camera moves to the tile, then state 5 holds the script for 11
                            // update calls while timer runs from 10 down to -1.
                            centerOnTile(px, py);
                            state = 5;
                            timer = 10;
                        }
                        break;
                    }
                    case 17: {
                        GameCanvas.readByte(script);
                        byte won = GameCanvas.readByte(script);
                        byte lost = GameCanvas.readByte(script);
                        if (!conditionFailed) {
                            // The first byte is discarded, and the next two are kept in wonEntry
                            // and lostEntry.
                            wonEntry = won;
                            lostEntry = lost;
                            // Hands control to GameCanvas with gameState 7, transitionTarget 5 and
                            // battleMode 3; the enemy sprite is dropped here.
                            GameCanvas.gameState = 7;
                            GameCanvas.transitionTarget = 5;
                            GameCanvas.resetScroll();
                            GameCanvas.afterLoading = 0;
                            GameCanvas.battleMode = 3;
                            sprite = null;
                        }
                        break;
                    }
                    case 18:
                        if (!conditionFailed) {
                            // State 7 shows the end message; drawEndMessage counts timer down from
                            // 10 before onKey accepts a key.
                            state = 7;
                            timer = 10;
                            if (GameCanvas.musicOn == true) {
                                Main.instance.screen.playMusic(false, 3);
                            }
                            GameCanvas.soundOn = true;
                        }
                        break;
                    case 19: {
                        byte target = GameCanvas.readByte(script);
                        byte stat = GameCanvas.readByte(script);
                        int amount = GameCanvas.readInt(script, 4);
                        boolean add = GameCanvas.readBoolean(script);
                        if (!conditionFailed) {
                            applyStatChange(target, stat, amount, add);
                        }
                        break;
                    }
                    case 20: {
                        byte r = GameCanvas.readByte(script);
                        byte g = GameCanvas.readByte(script);
                        byte b = GameCanvas.readByte(script);
                        if (!conditionFailed) {
                            // Only the low 8 bits of b and r survive the masks, and g is the
                            // cardData index. Example: r = -1 and b = 2 give 0x02000000 +
                            // 0x00FF0000 + 1 = 0x02FF0001.
                            int alpha = b << 24 & -16777216;
                            int red = r << 16 & 0x00ff0000;
                            GameCanvas.cardData[g] = alpha + red + 1;
                        }
                        break;
                    }
                    case 21: {
                        // Both operands are read and ignored.
                        GameCanvas.readByte(script);
                        GameCanvas.readBoolean(script);
                        if (!conditionFailed) {
                        }
                        break;
                    }
                    case 22:
                        if (!conditionFailed) {
                            // Fade-in from black: squares start at full size 16 and drawFade
                            // shrinks them one pixel per draw, returning to state 1 after 16
                            // draws.
                            state = 4;
                            fadeW = 16;
                            fadeH = 16;
                            fading = false;
                            if (GameCanvas.actionState > 0) {
                                GameCanvas.actionState = 2;
                            } else {
                                GameCanvas.actionState = 1;
                            }
                        }
                        break;
                    case 23:
                        if (!conditionFailed) {
                            // Squares start at 0 and grow during draws in states 1 to 3 until
                            // clamped at 16, covering the screen; the script keeps running
                            // meanwhile.
                            fading = true;
                            fadeW = 0;
                            fadeH = 0;
                        }
                        break;
                    case 24:
                        // The music opcodes 18, 24 and 25 act on the player only when musicOn is
                        // true.
                        if (!conditionFailed && GameCanvas.musicOn == true) {
                            Main.instance.screen.playMusic(true, 1);
                        }
                        break;
                    case 25:
                        if (!conditionFailed && GameCanvas.musicOn == true) {
                            Main.instance.screen.releasePlayer();
                        }
                        break;
                    case 26: {
                        byte px = GameCanvas.readByte(script);
                        byte py = GameCanvas.readByte(script);
                        GameCanvas.readByte(script);
                        if (!conditionFailed) {
                            // The 40 by 40 enemy sprite is placed at the tile's screen point with
                            // scroll applied, then raised by its cell height so its bottom edge
                            // sits 23 pixels above that point.
                            sprite = new TileSheet(Main.instance.screen.enemyImage, 40, 40);
                            sprite.x = GameCanvas.toScreenX(px, py) + GameCanvas.scrollX - 2;
                            sprite.y = GameCanvas.toScreenY(px, py) + GameCanvas.scrollY - 23;
                            sprite.y -= sprite.cellHeight;
                        }
                        break;
                    }
                    case 27: {
                        String text = GameCanvas.readString(script);
                        byte delay = GameCanvas.readByte(script);
                        if (!conditionFailed) {
                            // State 3 shows caption in the title bar, and update resumes after
                            // delay + 2 calls: delay 2 runs 2, 1, 0, -1 and switches on the call
                            // that sees -1.
                            state = 3;
                            timer = delay;
                            caption = text;
                        }
                        break;
                    }
                    case 28: {
                        String name = GameCanvas.readString(script);
                        int value = GameCanvas.readInt(script, 4);
                        boolean gt = GameCanvas.readBoolean(script);
                        if (!conditionFailed) {
                            compareVariable(name, value, gt);
                        }
                        break;
                    }
                    case 99:
                        if (!conditionFailed) {
                            closeScript();
                        }
                        break;
                    case 100:
                        // Opcode 100 skips a 2-byte operand and has no other effect.
                        GameCanvas.readInt(script, 2);
                        break;
                    case 101:
                        if (!conditionFailed) {
                            closeScript();
                        }
                        break;
                }
                System.gc();
                break;
            case 3:
                if (timer < 0) {
                    state = 1;
                }
                timer--;
                break;
            case 5:
                // Here the decrement comes before the test, unlike state 3, so timer 10 returns to
                // state 1 on the 11th call.
                timer--;
                if (timer < 0) {
                    state = 1;
                }
                break;
        }
    }

    private void drawDialog(Graphics g) {
        Image img = null;
        // The sprite frame advances on each draw, so it keeps animating while the dialog stays
        // open.
        GameCanvas.chanceSprite.draw(g, Graphics.BOTTOM | Graphics.LEFT);
        GameCanvas.chanceSprite.nextFrame();
        g.setFont(GameCanvas.smallFont);
        g.setColor(0);
        g.drawImage(dialogImage, 0, 34, Graphics.TOP | Graphics.LEFT);
        // Shows lineIndex and the line after it; onKey keeps lineIndex + 1 inside lines when there
        // are more than two lines.
        g.drawString((String) lines.elementAt(lineIndex), 6, 48, Graphics.TOP | Graphics.LEFT);
        if (lines.size() > 1) {
            g.drawString((String) lines.elementAt(lineIndex + 1), 6, 73, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void draw(Graphics g) {
        // The enemy sprite is drawn before the state's overlay, so dialogs and fades paint over
        // it.
        if (sprite != null) {
            sprite.draw(g);
            sprite.advance();
        }
        switch (state) {
            case 1:
                if (fading) {
                    drawFade(g);
                }
                break;
            case 2:
                if (fading) {
                    drawFade(g);
                }
                drawDialogWithThumb(g);
                break;
            case 3:
                if (fading) {
                    drawFade(g);
                }
                drawTitleBar(g);
                break;
            case 4:
                // State 4 always draws the fade, while the other states draw it only while fading
                // is true.
                drawFade(g);
                break;
            case 6:
                drawMenu(g);
                break;
            case 7:
                drawEndMessage(g);
                break;
        }
    }

    private void drawFade(Graphics g) {
        if (fading) {
            fadeW++;
            fadeH++;
            if (fadeW > 16) fadeW = 16;
            if (fadeH > 16) fadeH = 16;
        } else {
            fadeW--;
            fadeH--;
            if (fadeW < 0) fadeW = 0;
            if (fadeH < 0) fadeH = 0;
            if (fadeW == 0 && fadeH == 0) {
                state = 1;
            }
        }
        int x = 0;
        int y = 0;
        // One extra column and row cover any remainder: a 176-pixel width gives 11 + 1 = 12
        // columns.
        int cols = GameCanvas.screenWidth >> 4;
        int rows = GameCanvas.screenHeight >> 4;
        cols++;
        rows++;
        g.setColor(0);
        for (byte i = 0; i < cols; i++) {
            for (byte j = 0; j < rows; j++) {
                // Squares sit on a 16-pixel grid, so at size 16 they tile the screen with no gaps.
                g.fillRect(x, y, fadeW, fadeH);
                y += 16;
            }
            x += 16;
            y = 0;
        }
    }

    private void drawEndMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 80, GameCanvas.screenWidth, 20);
        g.setColor(181, 190, 247);
        g.fillRect(0, 82, GameCanvas.screenWidth, 1);
        g.fillRect(0, 97, GameCanvas.screenWidth, 1);
        g.setColor(16777215);
        String str = null;
        // Each draw counts timer down, and after 10 draws the second text appears and onKey starts
        // accepting keys.
        if (timer > 0) {
            timer--;
            str = "\u6e38\u620f\u7ed3\u675f";
        } else {
            str = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
        }
        int w = GameCanvas.smallFont.stringWidth(str);
        g.setFont(GameCanvas.smallFont);
        // (screenWidth - w) >> 1 centres the text: a width of 176 and w of 64 give x = 56.
        g.drawString(str, GameCanvas.screenWidth - w >> 1, 84, 0);
    }

    private void drawTitleBar(Graphics g) {
        // A 20-pixel bar centred vertically, with 1-pixel rules at rows 1 and 19 inside it.
        int top = (GameCanvas.screenHeight >> 1) - 10;
        g.setColor(0);
        g.fillRect(0, top, GameCanvas.screenWidth, 20);
        g.setColor(181, 190, 247);
        g.fillRect(0, top + 1, GameCanvas.screenWidth, 1);
        g.fillRect(0, top + 19, GameCanvas.screenWidth, 1);
        g.setColor(16777215);
        int w = GameCanvas.smallFont.stringWidth(caption);
        g.setFont(GameCanvas.smallFont);
        g.drawString(caption, GameCanvas.screenWidth - w >> 1, top + 4, 0);
    }

    private void drawDialogWithThumb(Graphics g) {
        drawDialog(g);
        g.drawImage(moreMarker, GameCanvas.screenWidth, 78, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawMenu(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int savedFont = 0;
        int h = GameCanvas.smallFont.getHeight();
        // top starts n rows above centre and is advanced before each row, so the first row sits at
        // centre - (n - 1) * h. Example: 3 items, h 12, height 208 give rows at 80, 92 and 104.
        int top = (GameCanvas.screenHeight >> 1) - menuItems.length * h;
        for (int i = 0; i < menuItems.length; i++) {
            int w = GameCanvas.smallFont.stringWidth(menuItems[i]);
            int x = GameCanvas.screenWidth - w >> 1;
            top += h;
            // The selected row gets a grey fill; the others get black.
            if (i == menuIndex) {
                g.setColor(155, 155, 155);
            } else {
                g.setColor(0);
            }
            g.fillRect(x, top, w, h);
            g.setColor(16777215);
            g.drawRect(x, top, w, h);
            g.setColor(16777215);
            g.drawString(menuItems[i], x, top, 0);
        }
    }

    public final void onKey(int key) {
        switch (state) {
            case 2:
                switch (key) {
                    // With more than two lines, -2 scrolls one line until lineIndex reaches size -
                    // 2, and the next press closes: with 4 lines it goes 0, 1, 2, then closes. Two
                    // lines or fewer close on the first press.
                    case -2:
                        if (lines.size() > 2) {
                            if (lineIndex >= lines.size() - 2) {
                                state = 1;
                                lineIndex = 0;
                            } else {
                                lineIndex++;
                            }
                        } else {
                            state = 1;
                            lineIndex = 0;
                        }
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case -1:
                        // -1 moves the selection up and -2 moves it down, each stopping at the
                        // ends of the menu.
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                        break;
                    case -2:
                        if (menuIndex < menuItems.length - 1) {
                            menuIndex++;
                        }
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Choosing a row closes the stream and reopens it at that row's entry in
                        // the current floor file.
                        try {
                            script.close();
                        } catch (Exception e) {}
                        state = 1;
                        loadFloor(menuTargets[menuIndex]);
                        break;
                }
                break;
            case 7:
                // Key 0 is ignored, and keys count only after drawEndMessage has run timer down to
                // 0.
                if (key != 0 && timer <= 0) {
                    GameCanvas.nextPhase = 0;
                    Main.instance.screen.startGame();
                }
                break;
        }
    }

    private static void setScriptTile(byte entry, byte col, byte row) {
        // Opcode 13 stores the tile and entry in TransmitOverlay's static fields; the opcode's
        // fourth operand is discarded before this.
        TransmitOverlay.scriptTileCol = col;
        TransmitOverlay.scriptTileRow = row;
        TransmitOverlay.scriptEntry = entry;
    }
}
