/*
 * Starts a new game from the title and samples the screen while the short loading state 3 lasts:
 * the bottom corners are white while the top is not. Once the floor is read, it checks the map and
 * tile sizes, pages the intro dialog to the four-entry script menu, and picks the first entry to
 * reach the board with the hero and NPC in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** New game: floor 1 loads behind the side bars, the intro script runs and ends on the board. */
public class FloorOneIntroTest {
    @Test
    public void loadingFillsTheBarsAndTheIntroEndsOnTheBoard() throws Exception {
        Play.title();
        GameCanvas g = Play.g;
        Play.press(-5, "new game", () -> GameCanvas.gameState != 2);
        // The 20-second deadline bounds the spin, and yield rather than sleep keeps the brief
        // loading state from being missed.
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.gameState != 3) { // loading is quick: catch its first frames
            assertTrue("loading", System.currentTimeMillis() < end);
            Thread.yield();
        }
        BufferedImage s = Phone.screen();
        assertEquals(0xffffff, s.getRGB(2, 219) & 0xffffff);
        assertEquals(0xffffff, s.getRGB(173, 219) & 0xffffff);
        assertNotEquals(0xffffff, s.getRGB(2, 10) & 0xffffff);
        Phone.until("floor 1 read", () -> GameCanvas.gameState != 3);
        // Equal counts mean every byte of the floor was read, so the bars are drawn full.
        assertEquals(Phone.field(g, "mapSize"), Phone.field(g, "mapBytesRead")); // bars full
        assertEquals(11, g.map.cols);
        assertEquals(10, g.overlay.tileTypes.length);

        Phone.until("intro dialog", () -> GameCanvas.gameState == 0 && ScriptScreen.state == 2);
        assertEquals(3, Play.pageDialog()); // 4 lines, 2 shown, Down moves one
        Phone.until("menu", () -> ScriptScreen.state == 6);
        assertEquals(4, g.scriptScreen.menuItems.length);
        assertEquals("出口在这里", Phone.field(g.scriptScreen, "caption"));
        assertEquals("清除巢穴", g.scriptScreen.taskText);
        assertEquals(20, GameCanvas.hero.hp);
        Play.choose(0); // explore
        Play.untilBoard();
        // Choosing the entry replaces the menu's caption, so a changed caption shows the choice
        // was handled.
        assertEquals("已存档", Phone.field(g.scriptScreen, "caption"));
        // The hero starts on column 0, row 2, the tile the board tests also place him on.
        assertEquals(0, GameCanvas.hero.tileX);
        assertEquals(2, GameCanvas.hero.tileY);
        assertTrue(TransmitOverlay.npcVisible); // the NPC beside the hero
        assertEquals(1, TransmitOverlay.npcCol);
        assertEquals(0x01000001, GameCanvas.cardData[0]); // walk 1
    }
}
