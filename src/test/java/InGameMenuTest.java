/*
 * One GameCanvas is shared by every test here, started once by the @Before method. newGame brings
 * the game from whatever state an earlier test left back to a fresh script menu. It closes open
 * pages, exits to the title if a game is running, and pages the dialog. Keys are spaced 250 ms
 * apart so that each one is seen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu (left soft key on the board or in a battle): entries, help, status, exit. */
public class InGameMenuTest {
    /**
     * The field is static because JUnit makes a new instance for each test, so an instance field
     * would start the game again every time.
     */
    private static GameCanvas screen;

    /**
     * Reads a byte field of the screen by reflection; a field that is not a byte fails the cast.
     */
    private static byte b(String name) throws Exception {
        return (Byte) Phone.field(screen, name);
    }

    private static void key(int code) throws Exception {
        Phone.press(code);
        Thread.sleep(250); // the game thread keeps one key at a time
    }

    /** From wherever the game is: Exit to the title, New game, then script menu entry (0 board, 1 battle). */
    @Before
    public void start() throws Exception {
        if (screen == null) {
            Phone.start(Main.class);
            screen = Main.instance.screen;
            Phone.until("title", () -> GameCanvas.gameState == 2 && (Boolean) Phone.field(screen, "collided"));
        }
    }

    private static void newGame(int entry) throws Exception {
        // While a page or menu sits over a scene, each right soft key closes one layer.
        while (GameCanvas.gameState == 2 && GameCanvas.stateUnderMenu != 0) {
            key(-7); // a page or the menu left open
        }
        // A nonzero stateUnderMenu here means a game is running: up from entry 8 reaches the exit
        // entry, 10, and select goes to the title.
        if (GameCanvas.stateUnderMenu != 0) {
            openMenu();
            key(-3);
            key(-5);
            Phone.until("title", () -> GameCanvas.menuItem == 1);
        }
        key(-5);
        // The wait also turns the dialog, pressing down whenever state 2 shows, until the script
        // menu (state 6) appears.
        Phone.until("script menu", () -> {
            if (GameCanvas.gameState == 0 && ScriptScreen.state == 2) {
                key(-2);
            }
            return GameCanvas.gameState == 0 && ScriptScreen.state == 6;
        });
        for (int i = 0; i < entry; i++) {
            key(-2);
        }
        key(-5);
        // The board is ready at boardState 2, a battle at phase 5, card choice.
        Phone.until("the scene", () -> entry == 0 ? GameCanvas.gameState == 4 && b("boardState") == 2
                : GameCanvas.gameState == 5 && b("battlePhase") == 5);
    }

    private static void openMenu() throws Exception {
        key(-6);
        Phone.until("menu", () -> GameCanvas.gameState == 2 && GameCanvas.menuItem == 8);
    }

    @Test
    public void menuEntriesWrapAndRightSoftKeyReturnsToTheBattleAsItWas() throws Exception {
        newGame(1);
        int card = 0;
        // The card type sits in bits 16 to 23; the loop stops at the first card of type 3 or
        // below.
        while ((GameCanvas.cardData[card] >> 16 & 0xff) > 3) {
            card++; // a card that goes on to target choice
        }
        for (int i = 0; i < card; i++) {
            key(-4);
        }
        key(-5);
        Phone.until("target choice", () -> b("battlePhase") == 4);
        // countdown is kept to prove the menu does not advance the battle.
        byte target = b("countdown");
        openMenu();
        assertEquals(5, GameCanvas.stateUnderMenu);
        // Pairs of key and expected entry: right goes 8 to 9 to 10 and wraps to 8, then left wraps
        // to 10 and goes on to 9.
        int[] walk = {-4, 9, -4, 10, -4, 8, -3, 10, -3, 9};
        for (int i = 0; i < walk.length; i += 2) {
            key(walk[i]);
            assertEquals(walk[i + 1], GameCanvas.menuItem);
        }
        // The right soft key leaves the menu straight back to target choice.
        key(-7);
        assertEquals(5, GameCanvas.gameState);
        assertEquals(4, b("battlePhase"));
        assertEquals(target, b("countdown"));
    }

    @Test
    public void helpFromTheBoardTurnsTheTitlePagesAndClosesBackToTheMenu() throws Exception {
        newGame(0);
        openMenu();
        assertEquals(4, GameCanvas.stateUnderMenu);
        int page = (Integer) Phone.field(screen, "helpPage");
        key(-5);
        assertTrue(GameCanvas.pageShown);
        key(-4);
        // From page p, right gives (p+1)%6 and two lefts give (p+5)%6, so page 0 goes 1, 0, 5.
        assertEquals((page + 1) % 6, Phone.field(screen, "helpPage"));
        key(-3);
        key(-3);
        assertEquals((page + 5) % 6, Phone.field(screen, "helpPage"));
        assertNotNull(Phone.field(screen, "messages"));
        assertEquals(8, GameCanvas.menuItem); // the pages did not move the menu entry
        // The first right soft key closes the page but leaves the menu; the second returns to the
        // board.
        key(-7);
        assertEquals(false, GameCanvas.pageShown);
        assertEquals(2, GameCanvas.gameState);
        key(-7);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(2, b("boardState"));
    }

    /** The box around the pixels that differ: min x, min y, max x, max y. */
    private static int[] changed(BufferedImage before, BufferedImage after) {
        // 999 and -1 lie outside any pixel position, so a screen with no change keeps them and
        // fails the checks that follow.
        int[] box = {999, 999, -1, -1};
        for (int y = 0; y < after.getHeight(); y++) {
            for (int x = 0; x < after.getWidth(); x++) {
                if (before.getRGB(x, y) != after.getRGB(x, y)) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    /** Each stat the sheet lists is drawn from hero at its own place (x, y of the value). */
    @Test
    public void statusSheetShowsTheHerosCurrentStats() throws Exception {
        // A new game is needed only at the title or when no hero exists.
        if (GameCanvas.stateUnderMenu == 0 || GameCanvas.hero == null) {
            newGame(1);
        }
        openMenu();
        key(-4);
        key(-5);
        assertTrue(GameCanvas.pageShown);
        String[] stats = {"hp", "exp", "level", "attack", "attackBonus", "dodge", "dodgeBonus"};
        int[][] at = {{47, 64}, {47, 78}, {90, 30}, {115, 64}, {135, 64}, {115, 78}, {135, 78}};
        for (int s = 0; s < stats.length; s++) {
            BufferedImage before = Phone.screen();
            java.lang.reflect.Field f = TransmitConfig.class.getField(stats[s]);
            // Raising the public byte field by 7 changes its digits, so the changed box must start
            // within 24 by 16 px of that stat's point.
            f.setByte(GameCanvas.hero, (byte) (f.getByte(GameCanvas.hero) + 7)); // as a level up or hit would
            int[] box = changed(before, Phone.screen());
            String where = stats[s] + " changed at " + box[0] + "," + box[1] + ".." + box[3];
            assertTrue(where, box[0] >= at[s][0] && box[0] < at[s][0] + 24 && box[1] >= at[s][1] && box[3] < at[s][1] + 16);
        }

        // the task text wraps inside the sheet (x 18 to 158): a line one letter too long sends it to line 2 (y 156)
        Font f = Font.getDefaultFont();
        String text = GameCanvas.dialogText;
        String line = "m";
        // The line grows until it is wider than the sheet's 140 px, so it must wrap.
        while (f.stringWidth(line) <= 140) {
            line += "m";
        }
        // A blank text first, so that only the long line's pixels differ.
        GameCanvas.dialogText = "";
        BufferedImage before = Phone.screen();
        GameCanvas.dialogText = line;
        int[] box = changed(before, Phone.screen());
        GameCanvas.dialogText = text;
        assertTrue("text up to x " + box[2], box[2] < 158);
        assertTrue("no second line", box[3] >= 156);
        // One key closes the sheet, the next closes the menu.
        key(-7);
        key(-7);
    }

    @Test
    public void exitFromABattleReleasesTheFloorAndNewGameStartsAfresh() throws Exception {
        newGame(1);
        TransmitConfig old = GameCanvas.hero;
        GameCanvas.musicOn = true;
        openMenu();
        key(-3);
        key(-5);
        Phone.until("title", () -> GameCanvas.menuItem == 1);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(0, GameCanvas.stateUnderMenu);
        // Exit drops the script screen, map and overlay, so a new game cannot reuse them.
        assertNull(Phone.field(screen, "scriptScreen"));
        assertNull(Phone.field(screen, "map"));
        assertNull(Phone.field(screen, "overlay"));
        assertNotNull("title track", Phone.field(screen, "player"));
        key(-5);
        Phone.until("floor 1 script", () -> GameCanvas.gameState == 0);
        // A new hero object proves the new game does not carry over the old hero.
        assertNotSame(old, GameCanvas.hero);
        assertEquals(1, GameCanvas.hero.level);
        assertEquals(1, GameCanvas.floorNumber);
        assertEquals(5, b("choiceCount"));
    }
}
